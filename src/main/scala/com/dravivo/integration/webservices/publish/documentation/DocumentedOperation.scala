package com.dravivo.integration.webservices.publish.documentation

import scala.jdk.CollectionConverters._
import scala.xml.Elem
import scala.xml.Node
import scala.xml.PrettyPrinter

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.webservices.ModelDataAssociation
import com.dravivo.integration.model.webservices.ModelDataAttribute
import com.dravivo.integration.model.webservices.ModelDataMember
import com.dravivo.integration.model.webservices.ModelHeaderAuthentication
import com.dravivo.integration.model.webservices.ModelPublishedOperation
import com.dravivo.integration.model.webservices.ModelPublishedParameter
import com.dravivo.integration.model.webservices.ModelVersionedService
import com.dravivo.integration.util.IteratorUtil.RichIterable
import com.dravivo.integration.xml.XmlNamespaces
import com.dravivo.shared.util.DateUtils
import com.dravivo.systemwideinterfaces.core.IDataType
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.AssociationType
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.util.paths.Paths

case class DocumentedOperation(operation: ModelPublishedOperation, integration: InternalIntegration) {
  private val defaultDocumentation: String = "Not specified in the model"

  private val publishedService: ModelVersionedService = operation.getContainer.asInstanceOf[ModelVersionedService]

  val name: String = operation.getName

  val documentation: String = if (operation.getDocumentation.isEmpty) defaultDocumentation else operation.getDocumentation

  private val printerWidth = 80

  private val printerStep = 4

  private val prettyPrinter = new PrettyPrinter(printerWidth, printerStep)

  def soapRequest: String = {
    val request =
      <soap:Envelope xmlns:xsd={XmlNamespaces.XSD_SCHEMA_NAMESPACE} xmlns:soap={XmlNamespaces.SOAP_1_1_ENVELOPE_SCHEMA_NAMESPACE} xmlns:xsi={XmlNamespaces.XSI_2001_SCHEMA_NAMESPACE} xmlns:tns={publishedService.getTargetNamespace}>
        {
          if (publishedService.getHeaderAuthentication == ModelHeaderAuthentication.USERNAMEPASSWORD) {
            // Add example header authentication values
            <soap:Header>
              <tns:authentication>
                <username>exampleUser</username>
                <password>examplePassword</password>
              </tns:authentication>
            </soap:Header>
          } else {
            <soap:Header/>
          }
        }<soap:Body>
          {operationElement}
        </soap:Body>
      </soap:Envelope>

    prettyPrinter.format(request)
  }

  private def operationElement: Elem = {
    val microflowName = operation.getMicroflow
    val inputParameters = integration.core.getInputParameters(microflowName).asScala.toVector
    val operationParameters = operation.getParameters.asScala.toBreakoutMap(p => (p.getParameter, p))

    <tns:operationName>
      {
      inputParameters.flatMap {
        case (parameterName, dataType) =>
          operationParameters
            .get(s"$microflowName.$parameterName")
            .map { parameter =>
              parameterElement(dataType, parameter)
            }
      }
      }
    </tns:operationName>.copy(label = operation.getName)
  }

  def parameterElement(dataType: IDataType, parameter: ModelPublishedParameter): Elem = {
    <parameterName>{
      // Lists are documented with three example items
      if (dataType.isList) {
        (1 to 3).map { _ =>
          <parameterItemName>
          {
            dataMemberElements(dataType, parameter.getDataEntity.getChildMembers.asScala.toVector)
          }
          </parameterItemName>.copy(label = parameter.getEntityExposedItemName)
        }
      } else if (dataType.isDravivoObject) {
        dataMemberElements(dataType, parameter.getDataEntity.getChildMembers.asScala.toVector)
      } else if (dataType.isNothing) {
        ()
      } else {
        primitiveExampleValue(dataType)
      }
    }</parameterName>.copy(label = parameter.getEntityExposedName)
  }

  private def dataMemberElements(dataType: IDataType, dataMembers: Vector[ModelDataMember]): Vector[Node] = {
    dataMembers.collect {
      case member: ModelDataAttribute =>
        dataAttributeElement(dataType, member)
      case member: ModelDataAssociation =>
        dataAssociationElement(dataType, member)
    }.flatten
  }

  def dataAttributeElement(dataType: IDataType, dataAttribute: ModelDataAttribute): Elem = {
    val attributeType =
      if (dataType.isDravivoObject) {
        val attributeName = Paths.getAttributeName(dataAttribute.getAttribute)

        integration.core.createDataType(dataType.getObjectType, attributeName)
      } else {
        dataType
      }

    <memberName>{primitiveExampleValue(attributeType)}</memberName>.copy(label = dataAttribute.getExposedName)
  }

  private def dataAssociationElement(dataType: IDataType, dataAssociation: ModelDataAssociation): Seq[Node] = {
    val association = integration.core.getMetaAssociation(dataAssociation.getAssociation)
    val referredType =
      if (integration.core.isSubClassOf(association.getParent, integration.core.getMetaObject(dataType.getObjectType)))
        association.getChild.getName
      else
        association.getParent.getName

    def associationElement =
      <exposedItemName>
        {
        dataMemberElements(
          integration.core.createDataType(referredType),
          dataAssociation.getChildMembers.asScala.toVector
        )
        }
      </exposedItemName>.copy(label = dataAssociation.getExposedItemName)

    def contents = {
      if (association.getType == AssociationType.REFERENCESET) {
        (1 to 3).map { _ =>
          associationElement
        }
      } else {
        associationElement
      }
    }

    if (publishedService.getOptimizedXml) {
      contents
    } else {
      <memberName>{contents}</memberName>.copy(label = dataAssociation.getExposedName)
    }
  }

  private def primitiveExampleValue(dataType: IDataType): String = {
    val numeric: BigDecimal = BigDecimal(1234.5678)

    dataType.getType match {
      case DataTypeEnum.AutoNumber =>
        ""
      case DataTypeEnum.Long =>
        numeric.longValue.toString
      case DataTypeEnum.Binary =>
        "[Binary data]"
      case DataTypeEnum.Boolean =>
        false.toString
      case DataTypeEnum.Datetime =>
        DateUtils.convertDate(new java.util.Date(), DateUtils.YYYY_MM_DD_T_HH_MM_SS_SSS_Z, "UTC")
      case DataTypeEnum.Decimal =>
        numeric.toString
      case DataTypeEnum.Enumeration =>
        "[key]"
      case DataTypeEnum.HashString =>
        "[hash]"
      case DataTypeEnum.Integer =>
        numeric.intValue.toString
      case DataTypeEnum.String =>
        "exampleString"
      case DataTypeEnum.Nothing =>
        ""
      case DataTypeEnum.Unknown =>
        ""
      case DataTypeEnum.Object =>
        ""
      case _ =>
        throw new DravivoRuntimeException("Encountered unknown data type while trying to generate WSDL documentation.")
    }
  }

  def soapResponse: String = {
    val response =
      <soap:Envelope xmlns:xsd={XmlNamespaces.XSD_SCHEMA_NAMESPACE} xmlns:xsi={XmlNamespaces.XSI_2001_SCHEMA_NAMESPACE} xmlns:soap={XmlNamespaces.SOAP_1_1_ENVELOPE_SCHEMA_NAMESPACE} xmlns:tns={publishedService.getTargetNamespace}>
      <soap:Body>
        {soapResponseOperationBody}
      </soap:Body>
    </soap:Envelope>

    prettyPrinter.format(response)
  }

  private def soapResponseOperationBody: Elem = {
    val returnType = integration.core.getReturnType(operation.getMicroflow)

    def dravivoObjectElement =
      <ReturnElementName>
        {dataMemberElements(returnType, operation.getDataEntity.getChildMembers.asScala.toVector)}
      </ReturnElementName>.copy(label = operation.getEntityExposedName)

    def primitiveElement =
      <ReturnElementName>{primitiveExampleValue(returnType)}</ReturnElementName>.copy(label = operation.getEntityExposedName)

    def operationValue =
      if (returnType.isList) {
        (1 to 3).map { _ =>
          dravivoObjectElement
        }
      } else if (returnType.isDravivoObject) {
        dravivoObjectElement
      } else if (returnType.isNothing) {
        xml.NodeSeq.Empty
      } else {
        primitiveElement
      }

    <tns:operationName>
      {operationValue}
    </tns:operationName>.copy(label = operation.getName + "Response")
  }
}
