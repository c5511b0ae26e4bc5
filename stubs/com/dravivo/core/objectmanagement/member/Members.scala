// Host stand-in: the kinds of object members: a reference, a reference set with its changes, and
// binary content (see README, "Host stand-in").
package com.dravivo.core.objectmanagement.member

import java.io.{InputStream, OutputStream}

import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObjectMember}

/** An association member that holds one reference. */
trait DravivoObjectReference {
  def getName: String
  def getValue(context: IContext): IDravivoIdentifier
  def referenceType(): String
}

/** An association member that holds a set of references. */
trait DravivoObjectReferenceSet {
  def getName: String
  def getValue(context: IContext): java.util.List[IDravivoIdentifier]
  def referenceType(): String
  def addValue(context: IContext, id: IDravivoIdentifier): Unit
}

trait DravivoObjectReferenceSetExt extends DravivoObjectReferenceSet {
  def changes(): DravivoObjectReferenceSetExt.Changes
}

object DravivoObjectReferenceSetExt {
  sealed trait Changes
  /** The ids added and removed since the object was last committed. */
  class Differences(added: Seq[IDravivoIdentifier], removed: Seq[IDravivoIdentifier]) extends Changes {
    def addedIds(): Seq[IDravivoIdentifier] = added
    def removedIds(): Seq[IDravivoIdentifier] = removed
  }
  /** All ids, for a new object. */
  class NewValues(values: Seq[IDravivoIdentifier]) extends Changes {
    def ids(): Seq[IDravivoIdentifier] = values
  }
}

trait DravivoBinary {
  def getValue(context: IContext, start: Long, length: Long): InputStream
  def getLength(context: IContext): java.lang.Long
  def getContentType(context: IContext): String
  def retrieveValue(context: IContext, output: OutputStream): Unit
  def getFileName(context: IContext): String
  def getETag(context: IContext): String
  def storeValue(context: IContext, value: InputStream, length: Long): Unit
}
