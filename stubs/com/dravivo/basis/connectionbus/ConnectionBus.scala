// Host stand-in: the connection bus, through which the data storage hands queries on external
// entities to the registered data sources, with the mapping of local object ids to remote keys
// (see README, "Host stand-in").
package com.dravivo.basis.connectionbus

import com.dravivo.basis.connectionbus.handler.{DataSourceQueryHandler, RemoteKeyMapping}

trait ConnectionBus {
  def addDataSourceQueryHandler(handler: DataSourceQueryHandler): Unit
  def getRemoteKeyMapping: RemoteKeyMapping
}

package data {
  /** The rows of a query result, each a map of column name to value. */
  class DataTable(val columns: Seq[String], val rows: Seq[Map[String, Any]]) {
    def getRowCount: Long = rows.size.toLong
  }

  /** A query result: its rows, or for a count query a single row with the count. */
  class DataQueryResult(table: DataTable, val totalCount: Option[Long] = None) {
    def result(): DataTable = table
  }
}

package handler {
  import java.util.UUID

  import com.dravivo.basis.connectionbus.data.DataQueryResult
  import com.dravivo.datastorage.ExecutionContext
  import com.dravivo.datastorage.query.QueryDef
  import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

  import scala.concurrent.duration.Deadline

  trait DataSourceQueryHandler {
    def name(): String
    def handle(deadline: Option[Deadline], executionContext: ExecutionContext, queryDef: QueryDef): DataQueryResult
  }

  /** One part of a remote key. */
  sealed trait KeyPart {
    def value: Any
  }
  case class BooleanKeyPart(value: Boolean) extends KeyPart
  case class DecimalKeyPart(value: BigDecimal) extends KeyPart
  case class IntegerKeyPart(value: Int) extends KeyPart
  case class LongKeyPart(value: Long) extends KeyPart
  case class StringKeyPart(value: String) extends KeyPart

  object DecimalKeyPart {
    def apply(value: java.math.BigDecimal): DecimalKeyPart = new DecimalKeyPart(BigDecimal(value))
  }

  trait RemoteKeyMapping {
    /** The remote keys of the given objects, in their order; an id without a key is left out. */
    def getPKFromDravivoIds(entity: UUID, ids: IDravivoIdentifier*): Seq[RemoteKeyMapping.RemoteKey]
    /** The local ids of the given remote keys, in their order; a key seen first gets a new id. */
    def getDravivoIdFromPKs(entity: UUID, keys: Seq[RemoteKeyMapping.RemoteKey]): Seq[IDravivoIdentifier]
    def saveRemotePKs(entity: UUID, mappings: (IDravivoIdentifier, RemoteKeyMapping.RemoteKey)*): Unit
    def deleteRemotePKs(entity: UUID, ids: Seq[IDravivoIdentifier]): Unit
  }

  object RemoteKeyMapping {
    type RemoteKey = Seq[KeyPart]
  }
}
