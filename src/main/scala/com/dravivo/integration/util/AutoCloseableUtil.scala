/*
 * Runs a function on a resource and releases the resource in a finally block, so release happens
 * even when the function throws. Overloads take one closeable, an array of closeables, a Source,
 * or an optional value; a null resource is not closed. The optional value is released only when it
 * is a BinaryValue, by closing its stream.
 */
package com.dravivo.integration.util

import com.dravivo.basis.value.{DravivoValue, BinaryValue}

import scala.io.Source

object AutoCloseableUtil {
  def using[T <: AutoCloseable, U](closeable: T)(func: T => U): U = {
    try {
      func(closeable)
    } finally {
      Option(closeable).foreach(_.close)
    }
  }

  def using[T <: AutoCloseable, V](closeables: Array[T])(func: Array[T] => V): V = {
    try {
      func(closeables)
    } finally {
      // Null entries are skipped, and the rest close in array order.
      closeables.iterator.flatMap(Option(_)).foreach(_.close)
    }
  }

  def using[U](closeable: Source)(func: Source => U): U = {
    try {
      func(closeable)
    } finally {
      Option(closeable).foreach(_.close)
    }
  }

  def using[T <: DravivoValue, U](dravivoValue: Option[T])(func: Option[T] => U): U = {
    try {
      func(dravivoValue)
    }
    finally {
      dravivoValue match {
        case Some(value: BinaryValue) => value.value().close() // close the underlying stream
        case _ => // other cases are ignored
      }
    }
  }
}
