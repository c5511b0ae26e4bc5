package com.dravivo.integration.data.odata

object GenerateIdentifier {

  /**
    * Highest 16 bits reserved to store the entity type identifier
    */
  private val IDENTIFIER_ENTITY_ID_BITMASK: Long = -281474976710656L
  private val IDENTIFIER_OBJECT_SEQUENCE_NUMBER_BITMASK: Long = 281474976710655L
  private var current: Long = 0

  /**
    * Generate a new guid
    */
  def apply(entityId: Short): Long = {
    val objectId = createId()

    // Set entityID in objectID
    val objectIdWithEntityBitsSet = (GenerateIdentifier.IDENTIFIER_ENTITY_ID_BITMASK | objectId)
    // Entity id fills bits 48-63 and the sequence fills bits 0-47: id 3 with sequence 5 gives (3
    // << 48) | 5.
    ((entityId.toLong << 48 | GenerateIdentifier.IDENTIFIER_OBJECT_SEQUENCE_NUMBER_BITMASK) & objectIdWithEntityBitsSet)
  }

  private def createId(): Long = {
    // Locked so concurrent callers never get the same sequence number.
    synchronized {
      current = current + 1
      current
    }
  }
}
