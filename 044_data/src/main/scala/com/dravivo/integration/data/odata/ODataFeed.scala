/*
 * Turns a feed's raw string rows into a FeedDataTable for one model entity type. parse builds a
 * parser for each attribute except the first, and parseRow applies them column by column. Each
 * parsed row starts with a key built from the entity id through MyCore.
 */
package com.dravivo.integration.data.odata

import com.dravivo.datastorage.model.Model
import com.dravivo.integration.data.internal.MyCore
import com.dravivo.integration.model.PrimitiveValue

case class ODataFeed(rows: Vector[Vector[String]], totalRowCount: Option[Long]) {
  def parse(entityType: Model.ModelEntityType, myCore: MyCore): FeedDataTable = {
    val entityId = myCore.getEntityId(entityType.name)

    val attributeNames = entityType.attributeTypesByName.keys.toVector
    // The first attribute gets no parser because parseRow fills its slot with the generated key
    // rather than reading it from the row.
    val attributeNamesWithoutId = attributeNames.tail
    val valueParsers = attributeNamesWithoutId.map(createValueParser(entityType, _, myCore))
    val schema = FeedDataTableSchema(entityType.name, attributeNames, myCore)

    // table and rows refer to each other, so both are lazy
    lazy val table: FeedDataTable = FeedDataTable(schema, parsedRows, totalRowCount)

    lazy val parsedRows = rows map { r =>
      FeedDataRow(table, parseRow(entityId, r, valueParsers, myCore))
    }

    table
  }

  private def createValueParser(entityType: Model.ModelEntityType,
                                attributeName: String,
                                myCore: MyCore): (String) => Option[PrimitiveValue] = {
    val dataType = myCore.createDataType(entityType.name, attributeName)
    PrimitiveValue.fromString(_)(dataType).get
  }

  private def parseRow(entityId: Short,
                       row: Vector[String],
                       valueParsers: Vector[String => Option[PrimitiveValue]],
                       myCore: MyCore): Vector[Option[DataRowValue]] = {
    // Parser i reads column i: for attributes [id, a, b], row column 0 becomes a and column 1
    // becomes b.
    val values = for (i <- valueParsers.indices) yield {
      val value = valueParsers(i).apply(row(i))
      value map PrimitiveDataRowValue
    }

    // The key comes from the entity id through MyCore, never from the row's strings.
    val keyValue = Some(KeyDataRowValue(myCore.createDravivoIdentifier(GenerateIdentifier(entityId))))
    (keyValue +: values).toVector
  }
}
