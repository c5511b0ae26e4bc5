/*
 * Turns a domain model entity and its remote OData source description into an immutable OData
 * entity record. The companion apply builds the key from the source key and local component, keeps
 * only attributes with mapped values, and looks up navigation properties in the remote entities by
 * the entity's qualified name. It takes capabilities from the source; fields left unset default to
 * empty vectors and default capabilities.
 */
package com.dravivo.integration.data.odata

import com.dravivo.basis.component.LocalComponent
import com.dravivo.integration.model.rest.{ModelODataMappedValue, ModelODataRemoteEntitySource}
import com.dravivo.integration.util.CastExtensions.SafeCast
import com.dravivo.model.domainmodels.{ModelAttribute, ModelEntity}

import java.util.UUID
import scala.jdk.CollectionConverters.ListHasAsScala

case class ODataEntity(entity: String,
                       entityTypeName: String,
                       entitySet: String,
                       dataStorageGuid: UUID,
                       key: ODataKey,
                       attributes: Vector[ODataAttribute] = Vector.empty,
                       navigationProperties: Vector[ODataNavigationProperty] = Vector.empty,
                       capabilities: EntityCapabilities = EntityCapabilities.default) {
}

object ODataEntity {
    def apply(modelEntity: ModelEntity,
              source: ModelODataRemoteEntitySource,
              remoteEntities: RemoteEntities,
              localComponent: LocalComponent): ODataEntity = {

        // Only attributes whose value is mapped to an OData property become OData attributes
        def oDataAttribute(attr: ModelAttribute): Option[ODataAttribute] = {
            // The SafeCast result is an Option, so an attribute whose value is not a mapped value
            // gives None, which the flatMap below drops.
            val mappedValueOption: Option[ModelODataMappedValue] = attr.value.as[ModelODataMappedValue]

            mappedValueOption map {
                // The name joins the qualified entity name and the attribute name with a dot, e.g.
                // entity Sales.Order and attribute total give Sales.Order.total.
                value => ODataAttribute(value, s"${modelEntity.getQualifiedName}.${attr.name}")
            }
        }

        val entityKey = ODataKey(source.key, localComponent)

        val attributes: Vector[ODataAttribute] = {
            val entityAttributes = modelEntity.getAttributes.asScala

            // Model attribute order is kept, and the view avoids an intermediate collection before
            // the single Vector is built.
            entityAttributes.view.flatMap(oDataAttribute).toVector
        }

        val navigationProperties: Vector[ODataNavigationProperty] = remoteEntities findNavigationProperties modelEntity.getQualifiedName

        val capabilities = EntityCapabilities(source)

        ODataEntity(
            modelEntity.getQualifiedName,
            source.entityTypeName,
            source.entitySetName,
            dataStorageGuid = modelEntity.getDataStorageGuid,
            key = entityKey,
            attributes = attributes,
            navigationProperties = navigationProperties,
            capabilities = capabilities,
        )
    }
}
