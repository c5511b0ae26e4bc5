/*
 * Holds a location string, built from an evaluated microflow expression, and parses it into a URI.
 */
package com.dravivo.integration.http

import java.net.URI

import com.dravivo.integration.util.MicroflowExpression

class HttpLocation(location: String) {

  /**
   * URI.create throws IllegalArgumentException on malformed syntax.
   */
  def toUri: URI = URI.create(location)

  override def toString(): String = location

}

object HttpLocation {

  def apply(locationExpression: MicroflowExpression): HttpLocation = {
    new HttpLocation(locationExpression.evaluate[String]())
  }

}
