/*
 * Picks the value to store in a variable from a list of result objects, as set by a
 * result-handling model. When storing is off, the result is null. Otherwise a list data type
 * yields the whole list, and any other type yields the first element or null.
 */
package com.dravivo.integration

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.microflows.ModelResultHandling
import com.dravivo.systemwideinterfaces.core.IDravivoObject

import scala.collection.JavaConverters._

class ResultHandler(integration: InternalIntegration) {

  def handleResult(resultHandling: ModelResultHandling, results: java.util.List[IDravivoObject]): Any = {
    (resultHandling.getStoreInVariable, isListResultsExpected(resultHandling)) match {
      case (true, true) =>
        results
      case (true, false) =>
        if (results.size > 0) results.get(0) else null
      case _ =>
        null
    }
  }

  def handleResult(resultHandling: ModelResultHandling, results: List[IDravivoObject]): Any = {
    (resultHandling.getStoreInVariable, isListResultsExpected(resultHandling)) match {
      case (true, true) =>
        // Converted to a Java list, so both overloads return the same list type.
        results.asJava
      case (true, false) =>
        results.headOption.orNull
      case _ =>
        null
    }
  }

  private def isListResultsExpected(resultHandling: ModelResultHandling) = {
    // Short-circuits, so createDataType runs only for a non-empty data type.
    !resultHandling.getDataType.isEmpty && integration.core.createDataType(resultHandling.getDataType).isList
  }
}
