// Host stand-in: the runtime's metrics: counters by name and tags, kept in memory
// (see README, "Host stand-in").
package com.dravivo.metrics

import java.util.concurrent.atomic.AtomicLong

import scala.collection.concurrent.TrieMap

class Counter {
  private val count = new AtomicLong
  def increment(): Unit = count.incrementAndGet()
  def increment(n: Long): Unit = count.addAndGet(n)
  def value: Long = count.get()
}

class InternalMetrics {
  val counters: TrieMap[(String, Map[String, String]), Counter] = TrieMap.empty

  def createCounter(name: String): InternalMetrics.CounterBuilder = new InternalMetrics.CounterBuilder(this, name, Map.empty)

  def increment(name: String, tags: Map[String, String] = Map.empty): Unit =
    counters.getOrElseUpdate(name -> tags, new Counter).increment()

  /** The count of a counter, 0 if it was never made. */
  def count(name: String, tags: (String, String)*): Long = counters.get(name -> tags.toMap).fold(0L)(_.value)
}

object InternalMetrics {
  class CounterBuilder(metrics: InternalMetrics, name: String, tags: Map[String, String]) {
    def withTag(key: String, value: String): CounterBuilder = new CounterBuilder(metrics, name, tags + (key -> value))
    def build(): Counter = metrics.counters.getOrElseUpdate(name -> tags, new Counter)
  }

  type Tagged = CounterBuilder

  object NameCheck {
    implicit val internalPrefixCheck: String => Boolean = _.startsWith("mx.")
  }
}
