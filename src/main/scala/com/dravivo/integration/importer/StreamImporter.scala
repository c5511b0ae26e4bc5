/*
 * Reads an input stream under the given import parameters and yields the imported objects, or a
 * failure, as a Try.
 */
package com.dravivo.integration.importer

import java.io.InputStream

import com.dravivo.systemwideinterfaces.core.IDravivoObject

import scala.util.Try

trait StreamImporter {
  def importStream(stream: InputStream, parameter: ImportParameter): Try[List[IDravivoObject]]
}
