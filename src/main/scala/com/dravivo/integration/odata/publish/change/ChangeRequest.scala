/*
 * Pairs a method (Patch, Post or Delete) with a map of string-keyed change elements.
 */
package com.dravivo.integration.odata.publish.change

import com.dravivo.integration.data.odata.change.ChangeRequestElement

case class ChangeRequest (method: ChangeRequest.Method, changes: Map[String, ChangeRequestElement])

object ChangeRequest {
  /**
   * Each method carries a fixed capability string: updatable for Patch, insertable for Post,
   * deletable for Delete.
   */
  sealed abstract class Method (val capability: String)

  object Method {
    case object Patch extends Method("updatable")

    case object Post extends Method("insertable")

    case object Delete extends Method("deletable")
  }
}
