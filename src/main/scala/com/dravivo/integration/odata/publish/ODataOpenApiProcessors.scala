/*
 * Produces the OpenAPI 3 document of each published OData service for the OpenApiProcessors base.
 * servicesByPath matches a request path made of the service path plus "/openapi.json" to its
 * service. schema renders that service's entity sets as JSON text with the RootUrl placeholder in
 * its server URL, and parameters supplies the request's root URL under that placeholder's name.
 */
package com.dravivo.integration.odata.publish

import com.dravivo.integration.IntegrationConstants
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata.{DataAttribute, DataEntity, PublishedODataService}
import com.dravivo.integration.model.rest.ModelPublishedODataVersion
import com.dravivo.integration.rest.publish.OpenApiProcessors
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import spray.json._

import scala.util.matching.Regex

/**
 * odata-doc/{service}/openapi.json: an OpenAPI 3 description of the service's entity sets, their
 * query options and changes, for the requested root URL.
 */
class ODataOpenApiProcessors(integration: InternalIntegration)(val logger: ILogNode) extends OpenApiProcessors[PublishedODataService] {

  /**
   * A def, so the service list and its wrappers are rebuilt on each call.
   */
  private def services: List[PublishedODataService] = integration.model.oDataServicesByPath.values.toList
    .map(PublishedODataService(_, (entity: String) => integration.core.getMetaObject(entity)))

  protected def servicesByPath: Vector[(Regex, PublishedODataService)] =
    // Regex.quote makes dots and other regex characters in the service path match literally; ^ and
    // $ stop a path "a/b" from matching "xa/b/openapi.json".
    services.toVector.map(s => ("^" + Regex.quote(s.model.path) + "/" + Regex.quote(ODataOpenApiProcessors.FileName) + "$").r -> s)

  protected def parameters(request: IMxRuntimeRequest): Map[String, String] =
    Map(ODataOpenApiProcessors.RootUrl -> integration.http.getRootUrl(request))

  protected def schema(service: PublishedODataService): String = {
    // The version decides the count option: $count for OData 4, $inlinecount otherwise.
    val odata4 = service.model.oDataVersion() == ModelPublishedODataVersion.ODATA4
    def str(s: String) = JsString(s)
    def param(name: String, description: String) =
      JsObject("name" -> str(name), "in" -> str("query"), "description" -> str(description), "schema" -> JsObject("type" -> str("string")))
    def response(description: String) = JsObject("description" -> str(description))
    def properties(entity: DataEntity) = JsObject("type" -> str("object"), "properties" -> JsObject(
      entity.attributes.map(a => a.exposedName -> JsObject("type" -> str(jsonType(a)))).toMap))
    val queryOptions = Seq(param("$filter", "Filter the entities"), param("$orderby", "Order the entities"),
      param("$top", "Number of entities to answer"), param("$skip", "Number of entities to skip"),
      param("$select", "Members to answer"), param("$expand", "Associated entities to include"),
      if (odata4) param("$count", "Include the count (true or false)") else param("$inlinecount", "Include the count (allpages or none)"))
    val keyParameter = JsObject("name" -> str("key"), "in" -> str("path"), "required" -> JsTrue, "schema" -> JsObject("type" -> str("string")))
    // Each entity set yields two paths, the set and set({key}). The verbs follow the entity's
    // flags: post only when insertable, patch when updatable, delete when deletable, while both
    // get operations are always listed.
    val paths = service.entities.flatMap { entity =>
      val set = "/" + entity.model.path
      val body = JsObject("content" -> JsObject("application/json" -> JsObject("schema" -> JsObject("$ref" -> str(s"#/components/schemas/${entity.exposedName}")))))
      Seq(
        set -> JsObject(Seq(
          Some("get" -> JsObject("summary" -> str(s"Get entities from ${entity.model.path}"), "parameters" -> JsArray(queryOptions.toVector),
            "responses" -> JsObject("200" -> response("The entities")))),
          Option.when(entity.insertable)("post" -> JsObject("summary" -> str(s"Add an entity to ${entity.model.path}"), "requestBody" -> body,
            "responses" -> JsObject("201" -> response("Created"))))).flatten: _*),
        s"$set({key})" -> JsObject(Seq(
          Some("parameters" -> JsArray(keyParameter)),
          Some("get" -> JsObject("summary" -> str(s"Get an entity from ${entity.model.path} by key"), "responses" -> JsObject("200" -> response("The entity")))),
          Option.when(entity.updatable)("patch" -> JsObject("summary" -> str("Update the entity"), "requestBody" -> body,
            "responses" -> JsObject("204" -> response("Updated")))),
          Option.when(entity.deletable)("delete" -> JsObject("summary" -> str("Delete the entity"),
            "responses" -> JsObject("204" -> response("Deleted"))))).flatten: _*))
    }
    JsObject(
      "openapi" -> str("3.0.1"),
      "info" -> JsObject("title" -> str(service.name), "version" -> str(service.model.oDataVersion().stringValue)),
      "servers" -> JsArray(JsObject("url" -> str(ODataOpenApiProcessors.RootUrl + IntegrationConstants.ODataHandler + service.model.path))),
      "paths" -> JsObject(paths.toMap),
      "components" -> JsObject("schemas" -> JsObject(service.entities.map(e => e.exposedName -> properties(e)).toMap))
    ).prettyPrint
  }

  /**
   * Integer, Long and AutoNumber map to integer, Decimal to number and Boolean to boolean; every
   * other primitive type falls back to string.
   */
  private def jsonType(attribute: DataAttribute): String = attribute.primitiveType match {
    case PrimitiveType.Integer | PrimitiveType.Long | PrimitiveType.AutoNumber => "integer"
    case PrimitiveType.Decimal => "number"
    case PrimitiveType.Boolean => "boolean"
    case _ => "string"
  }
}

object ODataOpenApiProcessors {
  val FileName = "openapi.json"

  /** Stands for the root URL of the request in the schema. */
  val RootUrl = "{rootUrl}"
}
