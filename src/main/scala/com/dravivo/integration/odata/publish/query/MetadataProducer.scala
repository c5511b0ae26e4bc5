package com.dravivo.integration.odata.publish.query

import akka.http.scaladsl.model.{ContentType, HttpCharsets, MediaTypes}
import com.dravivo.basis.action.Context
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.data.odata.HttpResponse.HttpResponse
import com.dravivo.integration.data.odata.{HttpResponse => Response}
import com.dravivo.integration.model.odata.{DataAttribute, DataEntity, PublishedODataService}
import com.dravivo.integration.model.rest.ModelPublishedODataVersion
import com.dravivo.integration.odata.publish.{HttpRequest, ODataModule}
import com.dravivo.integration.rest.publish.{ResponseType, StringContentResponse}
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType

import scala.xml.{Elem, Node}

/** $metadata: the CSDL of the entity sets, members and navigations that the user may see. */
class MetadataProducer(module: ODataModule, request: HttpRequest, service: PublishedODataService) extends RestResultProducer {

  private val odata4 = service.model.oDataVersion() == ModelPublishedODataVersion.ODATA4

  def produce(context: Context): HttpResponse[ResponseType] = Response {
    val entities = service.entities.filter(_.hasMetaDataAccess(context))
    val namespace = service.model.namespace
    val schema =
      <Schema Namespace={namespace} xmlns={if (odata4) "http://docs.oasis-open.org/odata/ns/edm" else "http://schemas.microsoft.com/ado/2009/11/edm"}>
        {entities.map(entityType(context, _))}
        <EntityContainer Name={service.name}>
          {entities.map(e => <EntitySet Name={e.model.path} EntityType={s"$namespace.${e.exposedName}"}/>)}
        </EntityContainer>
      </Schema>
    val edmx: Elem =
      if (odata4) <edmx:Edmx Version="4.0" xmlns:edmx="http://docs.oasis-open.org/odata/ns/edmx"><edmx:DataServices>{schema}</edmx:DataServices></edmx:Edmx>
      else <edmx:Edmx Version="1.0" xmlns:edmx="http://schemas.microsoft.com/ado/2007/06/edmx">
        <edmx:DataServices m:DataServiceVersion="3.0" xmlns:m="http://schemas.microsoft.com/ado/2007/08/dataservices/metadata">{schema}</edmx:DataServices>
      </edmx:Edmx>
    val version = if (odata4) "OData-Version" -> "4.0" else "DataServiceVersion" -> "3.0"
    StringContentResponse("""<?xml version="1.0" encoding="utf-8"?>""" + edmx.toString,
      ContentType(MediaTypes.`application/xml`, HttpCharsets.`UTF-8`), HttpHeaders(version))
  }

  private def entityType(context: Context, entity: DataEntity): Node = {
    val attributes = entity.attributes.filter(_.hasReadAccess(context))
    val keys = entity.keyMembers.fold(id => Seq(id.exposedName), _.map(_.exposedName))
    val idProperty = entity.keyMembers.left.toOption.map(id => <Property Name={id.exposedName} Type="Edm.Int64" Nullable="false"/>)
    val navigations = entity.associations.filter(_.hasReadAccess(context)).flatMap { a =>
      service.entities.find(_.internalName == a.associatedEntityName).filter(_.hasMetaDataAccess(context)).map { target =>
        val typeName = s"${service.model.namespace}.${target.exposedName}"
        if (a.isSingleResult(target.metaObject())) <NavigationProperty Name={a.exposedName} Type={typeName}/>
        else <NavigationProperty Name={a.exposedName} Type={s"Collection($typeName)"}/>
      }
    }
    <EntityType Name={entity.exposedName}>
      <Key>{keys.map(k => <PropertyRef Name={k}/>)}</Key>
      {idProperty.toSeq}
      {attributes.map(a => <Property Name={a.exposedName} Type={edmType(a)} Nullable={(!a.model.isKey).toString}/>)}
      {if (odata4) navigations else Nil}
    </EntityType>
  }

  private def edmType(attribute: DataAttribute): String = attribute.primitiveType match {
    case PrimitiveType.Integer => "Edm.Int32"
    case PrimitiveType.Long | PrimitiveType.AutoNumber => "Edm.Int64"
    case PrimitiveType.Decimal => "Edm.Decimal"
    case PrimitiveType.Boolean => "Edm.Boolean"
    case PrimitiveType.DateTime => if (odata4) "Edm.DateTimeOffset" else "Edm.DateTime"
    case PrimitiveType.Binary => "Edm.Binary"
    case _ => "Edm.String"
  }
}
