/*
 * Creates object members for binary primitives whose model attribute is mapped to an OData value
 * that represents a stream. The OSGi component gets integration data through its reference setter,
 * which also builds the HTTP feed provider from it. createMember is built at construction, before
 * the setter runs, so it receives both as functions that read the current fields when a member
 * uses them.
 */
package com.dravivo.integration.data.odata

import com.dravivo.basis.objectmanagement.DravivoObjectMember
import com.dravivo.basis.objectmanagement.meta.metamodel.{MetaObject, ObjectMemberFactory}
import com.dravivo.integration.data.internal.InternalIntegrationData
import com.dravivo.integration.model.rest.ModelODataMappedValue
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import org.osgi.service.component.annotations.{Component, Reference}

import scala.jdk.CollectionConverters._

@Component(immediate = true)
class ODataBinaryMemberFactory extends ObjectMemberFactory {
  private var integrationData: InternalIntegrationData = _
  private var providesFeedFactory: ServiceProvidesFeed = _

  @Reference
  def setIntegrationData(integrationData: InternalIntegrationData): Unit = {
    this.integrationData = integrationData
    this.providesFeedFactory = new HttpServiceProvidesFeed(integrationData)
  }

  override val createMember: PartialFunction[IMetaPrimitive, DravivoObjectMember[_]] = ODataBinaryMember.create(() => providesFeedFactory, () => integrationData)

  override val primitiveType: IMetaPrimitive.PrimitiveType = PrimitiveType.Binary
}

object ODataBinaryMember {
  private[odata] def create(providesFeedFactory: () => ServiceProvidesFeed, integrationData: () => InternalIntegrationData): PartialFunction[IMetaPrimitive, DravivoObjectMember[_]] = {
    // The partial function is undefined for other primitives, so callers can test isDefinedAt
    // before creating a member.
    case metaPrimitive if isStreamableOData(metaPrimitive) =>
      // Each member gets its own retry helper.
      new ODataDravivoBinaryImpl(metaPrimitive, providesFeedFactory, integrationData, new CallWithRetryImpl())
  }

  private def isStreamableOData(metaPrimitive: IMetaPrimitive): Boolean = {
    // The primitive is matched to an attribute of its parent's model entity by name; a parent that
    // is not a MetaObject, a missing attribute or a non-OData value gives false.
    metaPrimitive.getParent match {
      case metaObject: MetaObject =>
        metaObject.getModelEntity.getAttributes.asScala
          .find(_.name == metaPrimitive.getName)
          .exists(
            _.value match {
              case mappedValue: ModelODataMappedValue => mappedValue.representsStream
              case _ => false
            }
          )
      case _ => false
    }
  }
}
