/*
 * Checks that saving the location of a created remote object records its composite key against the
 * local id. It also checks that a feed entry with the same key values later maps back to that id.
 * The key has a string part and a long part, in that declared order.
 */
package com.dravivo.integration.data.microflow

import java.util.UUID

import com.dravivo.basis.connectionbus.handler.{LongKeyPart, StringKeyPart}
import com.dravivo.basis.objectmanagement.DravivoIdentifier
import com.dravivo.basis.util.DataType
import com.dravivo.connectionbus.InMemoryRemoteKeyMapping
import com.dravivo.datastorage.model.MemberDataType
import com.dravivo.integration.data.odata.{ODataEntity, ODataKey, ODataKeyPart}
import com.dravivo.integration.data.odata.reader.{EntryKeyProperty, EntryValueProperty, FeedEntry}
import com.dravivo.integration.data.odata.transformer.RemoteToLocalFeed
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SaveRemoteKeyTest {
  @Test
  def theKeyInTheLocationOfACreatedObjectIsMappedToItsIdInTheKeysOrder(): Unit = {
    val entity = ODataEntity("M.Car", "Car", "Cars", UUID.randomUUID(), ODataKey(IndexedSeq(
      ODataKeyPart("Plate", DataType(DataTypeEnum.String), MemberDataType.String(None), "Edm.String"),
      ODataKeyPart("Year", DataType(DataTypeEnum.Long), MemberDataType.Long(), "Edm.Int64"))))
    val keys = new InMemoryRemoteKeyMapping(() => 0L)
    val id = new DravivoIdentifier(5, null)
    val save = new SaveRemoteKeyImpl(keys)
    // The location names its parts out of order and quotes a value that holds a doubled quote and
    // a comma. The mapping stores the parts in key order, with the quote undoubled.
    assertTrue(save("http://h/svc/Cars(Year=2020,Plate='O''Neil,1')", id, entity).isSuccess)
    assertEquals(Seq(Seq(StringKeyPart("O'Neil,1"), LongKeyPart(2020))), keys.getPKFromDravivoIds(entity.dataStorageGuid, id))
    // a feed entry with the key's parts in another order maps to the same object
    val entry = FeedEntry(Vector(EntryValueProperty("Year", Some("2020")), EntryValueProperty("Plate", Some("O'Neil,1"))))
    // The entry's values map back to local id 5 through the saved key.
    assertEquals(Vector(FeedEntry(Vector(EntryKeyProperty("ID", Some(5L))))), RemoteToLocalFeed(null, keys, entity)(Vector(entry)))
    // A single unnamed part for a two-part key fails, and so does a location with no key at all.
    assertTrue(save("http://h/svc/Cars('AB')", id, entity).isFailure)
    assertTrue(save("http://h/svc/Cars", id, entity).isFailure)
  }
}
