/*
 * Calls one SOAP web service operation from a microflow and turns the reply into the action's
 * result. Construction resolves the configured service and operation from the WSDL model into an
 * OperationDescriptor. execute evaluates the endpoint location, builds a WebserviceRequest from
 * the prepared SOAP header and body and evaluated expressions, and sends it through
 * IntegrationImpl. The reply is then imported through the import mapping, dropped when the result
 * is not bound, or parsed from a single result element into a typed value. Once a response exists
 * it is closed on every path; IO and XML stream errors become MicroflowException, and SOAP faults
 * become WebserviceException.
 */
package com.dravivo

import java.io._
import javax.xml.transform.TransformerFactory
import javax.xml.transform.stream.StreamResult
import javax.xml.ws.soap.SOAPFaultException
import org.apache.axiom.om.impl.builder.StAXOMBuilder
import com.dravivo.modelstorage.ComponentModelStore
import scala.collection.JavaConverters._
import com.dravivo.core.util.DataType
import javax.xml.stream.XMLStreamException
import org.apache.axiom.om.OMElement
import javax.xml.namespace.QName
import com.dravivo.integration.{Integration, WebserviceException}
import com.dravivo.integration.internal.IntegrationImpl
import com.dravivo.core.component.LocalComponent
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, IDataType}
import com.dravivo.modules.microflowengine.MicroflowUtil._
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.integration.model.webservices.{ModelServiceInfo, ModelOperationInfo, ModelWsdlDescription}
import com.dravivo.integration.model.microflows.{ModelImportMappingCall, ModelResultHandling, ModelCallWebServiceAction}
import com.dravivo.systemwideinterfaces.{DravivoRuntimeException, IWebserviceResponse}
import com.dravivo.modules.microflowengine.{Limitable, MicroflowEngineModule, MicroflowException}
import com.dravivo.modules.microflowengine.microflow.Microflow

/**
 * useHttpAuthentication is a boxed java.lang.Boolean and is unboxed in createRequest, so it must
 * not be null there.
 */
class CallWebserviceMicroflowAction(integration: Integration, 
                                    component: LocalComponent, 
                                    val callWebServiceAction: ModelCallWebServiceAction, 
                                    description: ModelWsdlDescription, 
                                    wsdlFileName: String, 
                                    useHttpAuthentication: java.lang.Boolean, 
                                    resultHandling: ModelResultHandling) extends Limitable with MicroflowAction[AnyRef] {

  private val microflowEngine = component.microflowEngine
  private val modelStore: ComponentModelStore = component.store
  private val targetNamespace: String = description.getTargetNamespace()
  private val importMappingCall: ModelImportMappingCall = resultHandling.getImportMappingCall
  /**
   * Both stay null when there is no import mapping call. execute checks getImportMappingCall
   * against null to choose between importing through a mapping and extracting a plain value.
   */
  private val parameterVariableName = if (importMappingCall == null) null else importMappingCall.getParameterVariableName
  private val returnValueMapping = if (importMappingCall == null) null else importMappingCall.getReturnValueMapping
  /**
   * Resolved eagerly in the constructor, so an unknown service or operation name fails when the
   * action is created, not when it first runs. Names are matched by exact equality, and the first
   * matching service and operation are used.
   */
  private val operationDescriptor = {
    val serviceInfo: ModelServiceInfo = description.getServices.asScala.find(serviceInfo => 
      serviceInfo.getName == callWebServiceAction.getServiceName)
      .getOrElse(throw new DravivoRuntimeException(s"Unknown service '${callWebServiceAction.getServiceName}'"))
    val operationInfo: ModelOperationInfo = serviceInfo.getOperations.asScala.find(operationInfo => 
      operationInfo.getName == callWebServiceAction.getOperationName)
      .getOrElse(throw new DravivoRuntimeException(s"Unknown operation '${callWebServiceAction.getOperationName}' of service '${callWebServiceAction.getServiceName}'"))
    new OperationDescriptor(integration, component, operationInfo, callWebServiceAction)
  }

  def getMicroflowEngine: MicroflowEngineModule = microflowEngine

  def getModelStore: ComponentModelStore = modelStore

  def getTargetNamespace: String = targetNamespace

  def getImportMappingCall: ModelImportMappingCall = importMappingCall

  def getParameterVariableName: String = parameterVariableName

  def getReturnValueMapping: String = returnValueMapping

  def getOperationDescriptor: OperationDescriptor = operationDescriptor

  def getName: String = "CallWebservice"

  override def getInputConstants: java.util.Map[String, AnyRef] = Map[String, AnyRef]("wsdlTargetNamespace" -> getOperationDescriptor, "wsdlFileName" -> wsdlFileName, "wsdlTargetNamespace" -> getTargetNamespace, "useHttpAuthentication" -> useHttpAuthentication, "returnValueMapping" -> getReturnValueMapping).asJava

  override def getInputVariableNames: java.util.Set[String] = Set(getParameterVariableName).asJava

  /**
   * An empty name means the result is not bound to any variable.
   */
  override def getOutputVariableName: String = if (resultHandling.getBind) resultHandling.getResultVariableName else ""

  override def execute(microflow: Microflow): AnyRef = {
    val context: IContext = microflow.getContext
    val scopeVariables = microflow.getScopeVariables
    // The location expression is evaluated before the request is built; a result that is not a
    // String fails the cast.
    val location = getOperationDescriptor.locationExpression.evaluate(microflow.getContext, scopeVariables).asInstanceOf[String]

    def createRequest: WebserviceRequest = {
      val soapHeader = getOperationDescriptor.soapHeader
      val soapBody = getOperationDescriptor.soapBody
      // The header and body are prepared with this action and the current microflow before being
      // placed in the request.
      soapHeader.prepare(this, microflow)
      soapBody.prepare(this, microflow)
      // With HTTP authentication off, both credentials are empty strings; otherwise both
      // expressions are evaluated against the current scope.
      val username = if (useHttpAuthentication) evaluateExpression(getOperationDescriptor.usernameExpression, microflow) else ""
      val password = if (useHttpAuthentication) evaluateExpression(getOperationDescriptor.passwordExpression, microflow) else ""
      // Header values are evaluated again on every execution, and the configured header names are
      // kept.
      val headers = getOperationDescriptor.headerExpressions.asScala.map { case (name, expression) => (name, evaluateExpression(expression, microflow))}
      // Schema validation is on only when there is an import mapping call and the named
      // XML-to-domain mapping is registered with validation enabled. If the mapping is not found,
      // the result is false.
      val validateAgainstSchema: Boolean = resultHandling.getImportMappingCall match {
        case null => false
        case importMappingCall =>
          val returnValueMapping = resultHandling.getImportMappingCall.getReturnValueMapping
          val xmlToDomainMapping = integration.getXmlToDomainMappings.asScala.get(returnValueMapping)
          xmlToDomainMapping.exists(_.getValidateAgainstSchema)
      }
      new WebserviceRequest(soapHeader, soapBody, wsdlFileName, getTargetNamespace, getOperationDescriptor.operationName(), useHttpAuthentication, password.asInstanceOf[String], username.asInstanceOf[String], headers.asJava, validateAgainstSchema)
    }

    def readResponseElement(response: IWebserviceResponse): OMElement = {
      // When the response has no stream, its SAX source is serialized through an identity
      // transformer into memory, so StAXOMBuilder can read either form.
      val stream = if (response.getStream == null) {
        val byteArrayOutputStream = new ByteArrayOutputStream()
        val result = new StreamResult(byteArrayOutputStream)
        TransformerFactory.newInstance.newTransformer.transform(response.getSaxSource, result)
        byteArrayOutputStream.close
        new ByteArrayInputStream(byteArrayOutputStream.toByteArray)
      } else {
        response.getStream
      }

      (new StAXOMBuilder(stream)).getDocumentElement
    }

    def extractResultValue(response: IWebserviceResponse): AnyRef = {
      val childElement = XmlElements.findChild(getOperationDescriptor.resultElementName, readResponseElement(response))
      // A result element is treated as null only when xsi:nil or the null attribute is exactly the
      // string "true"; any other value falls through to parsing.
      if ("true".equals(childElement.getAttributeValue(new QName(XmlNamespaces.xsiNamespace, "nil")))) return null 
      else {
        if ("true".equals(childElement.getAttributeValue(new QName(XmlNamespaces.nullAttributeNamespace, "null")))) return null else {
          // The element text is parsed by the declared result type: Datetime goes through
          // DataType.parseDate, and every other type goes through parseValueFromString.
          val dataType = component.core.createDataType(getOperationDescriptor.resultType)
          return dataType.getType match {
              case IDataType.DataTypeEnum.Datetime => DataType.parseDate(childElement.getText)
              case _ => dataType.parseValueFromString(childElement.getText)

          }
        }
      }
    }
    
    def processResponse(context: IContext, map: Map[String, AnyRef], response: IWebserviceResponse): AnyRef = {
      // When a parameter variable is named, its scope value must translate to a non-null object,
      // or the microflow fails with a message naming the variable.
      val parameterObject: IDravivoObject = if (parameterVariableName.isEmpty) {
        null
      } else {
        val obj = translateVariableValueToObj(map.get(parameterVariableName).orNull)
        if (obj == null) {
          throw new MicroflowException(context, "Parameter object '" + parameterVariableName + "' should not be null.")
        }
        obj
      }

      val xmlToDravivoObjectConverter = new XmlToDravivoObjectConverter(integration, component, context)
      // The import range limit is computed from the mapping call's range, with scope variables
      // available to it.
      val range = getLimitValue(component, context, map.asJava, resultHandling.getImportMappingCall.getRange)
      // An empty result type means a single result; otherwise the created data type decides
      // whether a list is imported.
      val isList: Boolean = {
        if (resultHandling.getResultType.isEmpty) false
        else component.core.createDataType(resultHandling.getResultType).isList
      }

      // The importer reads whichever form the response carries: the stream when there is no SAX
      // source, and the SAX source otherwise.
      if (response.getSaxSource == null) {
        xmlToDravivoObjectConverter.importFromStream(response.getStream, getReturnValueMapping, parameterObject, resultHandling.getBind, range, isList)
      } else {
        xmlToDravivoObjectConverter.importFromSaxSource(response.getSaxSource(), getReturnValueMapping, parameterObject, resultHandling.getBind, range, isList)
      }
    }

    val webserviceRequest = createRequest
    // Starts as null so the finally block closes only a response the call actually returned.
    var response: IWebserviceResponse = null
    try {
      response = integration.asInstanceOf[IntegrationImpl].callWebservice(component.configuration, location, getOperationDescriptor.soapAction, webserviceRequest)
      // With an import mapping the mapped objects are returned. Without one, an unbound result
      // returns null, and a bound result is parsed from the result element.
      if (getImportMappingCall != null) {
        return processResponse(context, scopeVariables.asScala.toMap, response)
      } else {
        if (!resultHandling.getBind()) {
          return null
        } else {
          return extractResultValue(response)
        }
      }
    } catch {
      case ex: IOException =>
        throw new MicroflowException(context, "Error calling webservice", ex)
      case ex: XMLStreamException =>
        throw new MicroflowException(context, "Error calling webservice", ex)
      // toSoapFaultException returns Nothing, so this branch type-checks as AnyRef while always
      // throwing.
      case e: SOAPFaultException =>
        toSoapFaultException(e, microflow)
    } finally {
      if (response != null) {
        response.close()
      }
    }
  }

  /**
   * Rethrows with the server fault code and a message of the form "Received SOAP fault, code:
   * <faultcode>, reason: <faultstring>", keeping the original exception as the cause.
   */
  private def toSoapFaultException(e1: SOAPFaultException, microflow: Microflow): Nothing = {
    val fault = e1.getFault
    throw new WebserviceException(WebserviceException.serverFaultCode, "Received SOAP fault, code: " + fault.getFaultCode + ", reason: " + fault.getFaultString, e1)
  }

  /**
   * Every expression is evaluated against the microflow's current context and scope variables, so
   * values reflect the state at call time.
   */
  final def evaluateExpression(expression: MxExpression, microflow: Microflow): AnyRef =
    expression.evaluate(microflow.getContext, microflow.getScopeVariables)

}
