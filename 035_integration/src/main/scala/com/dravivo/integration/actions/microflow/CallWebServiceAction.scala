/*
 * Calls one SOAP operation from an imported WSDL as a microflow step and turns the reply into the
 * step's result. Building the action looks up the named service and then the named operation, and
 * throws if either is missing. execute evaluates the endpoint, the message parts, the credentials
 * and the custom headers, then sends the call through the integration. The reply then goes through
 * the import mapping, is parsed as a single primitive value, or is dropped. A response that was
 * obtained is closed before execute ends, and SOAP faults and I/O or XML stream errors are
 * rethrown as engine exceptions.
 */
package com.dravivo.integration.actions.microflow

import java.io._
import java.util

import com.dravivo.core.util.DataType
import com.dravivo.integration.importer.xml.XmlImporter
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.microflows.{ModelWebServiceCallAction, ModelResultHandling}
import com.dravivo.integration.model.webservices.{ModelOperationInfo, ModelServiceInfo, ModelWsdlDescription}
import com.dravivo.integration.webservices.call.{RequestInfo, SoapRequestInfo}
import com.dravivo.integration.xml.{XmlNamespaces, XmlUtil}
import com.dravivo.integration.{WebserviceException}
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.modules.microflowengine.{Limitable, MicroflowException, MicroflowUtil}
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.{IWebserviceResponse, DravivoRuntimeException}
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import javax.xml.namespace.QName
import javax.xml.stream.XMLStreamException
import javax.xml.transform.TransformerFactory
import javax.xml.transform.stream.StreamResult
import javax.xml.ws.soap.SOAPFaultException

import org.apache.axiom.om.OMElement
import org.apache.axiom.om.impl.builder.StAXOMBuilder

import scala.collection.JavaConverters._

class CallWebServiceAction(integration: InternalIntegration,
                           webserviceAction: ModelWebServiceCallAction,
                           wsdlInfo: ModelWsdlDescription,
                           wsdlFileName: String,
                           useHttpAuthentication: java.lang.Boolean,
                           resultHandling: ModelResultHandling)
  extends MicroflowAction with Limitable {

  private val wsdlTargetNamespace = wsdlInfo.getTargetNamespace
  /**
   * Matches on the exact service name and keeps the first match, so a bad service name fails when
   * the action is built, not when it runs.
   */
  private val serviceInfo: ModelServiceInfo = { // find the correct serviceInfo
    wsdlInfo.getServices.asScala.find(si => si.getName == webserviceAction.getServiceName) match {
      case Some(serviceInfo) => serviceInfo
      case None => throw new DravivoRuntimeException("Unknown service '" + webserviceAction.getServiceName + "'")
    }
  }
  /**
   * Searches only the operations of the service resolved above, so the same operation name under
   * another service is never picked.
   */
  private val operationInfo: ModelOperationInfo = { // find the correct operationInfo
    serviceInfo.getOperations.asScala.find(oi => oi.getName == webserviceAction.getOperationName) match {
      case Some(operationInfo) => operationInfo
      case None => throw new DravivoRuntimeException("Unknown operation '" + webserviceAction.getOperationName +
        "' of service '" + webserviceAction.getServiceName + "'")
    }
  }
  /**
   * All three are null when no import mapping is configured; execute checks importMappingCall for
   * null before it touches the other two.
   */
  val importMappingCall = resultHandling.getImportMappingCall
  val parameterVariableName = if (importMappingCall == null) null else importMappingCall.getMappingArgumentVariableName
  val returnValueMapping = if (importMappingCall == null) null else importMappingCall.getMapping

  override def getName = "CallWebservice"

  override def getInputConstants: util.Map[String, Object] = {
    val res = new util.HashMap[String,Object]
    res.put("wsdlFileName", wsdlFileName)
    res.put("wsdlTargetNamespace", wsdlTargetNamespace)
    res.put("useHttpAuthentication", useHttpAuthentication)
    res.put("returnValueMapping", returnValueMapping)
    res
  }

  override def getInputVariableNames =
    Set(parameterVariableName).asJava

  /**
   * An empty name tells the engine that the action stores no result.
   */
  override def getOutputVariableName: String = if (resultHandling.getStoreInVariable) resultHandling.getOutputVariableName else ""

  override def execute(microflow: Microflow): Any = {
    val soapRequestInfo = new SoapRequestInfo(integration, operationInfo, webserviceAction)
    val context = microflow.getContext
    val microflowVariables: util.Map[String, Object] = microflow.getScopeVariables
    // The endpoint is an expression evaluated against the current scope on each run, and the cast
    // fails if it yields anything other than a String.
    val location = soapRequestInfo.location.evaluate(microflow.getContext,microflowVariables).asInstanceOf[String]
    val requestInfo = createRequestInfo(microflow, soapRequestInfo)

    var response: IWebserviceResponse = null
    try {
      response = integration.callWebservice(
        integration.configuration,
        location,
        soapRequestInfo.soapAction,
        requestInfo
      )
      // The import mapping takes precedence over storing a primitive value; with neither, control
      // falls through to the final null.
      if (importMappingCall != null) {
        return mapSoapResponse(context, microflowVariables.asScala.toMap, response, resultHandling)
      }
      else if (resultHandling.getStoreInVariable) {
        return storeSoapResponse(soapRequestInfo, response)
      }
    }
    catch {
      case e: IOException =>
        throw new MicroflowException(context, "Error calling webservice", e)
      case e: XMLStreamException =>
        throw new MicroflowException(context, "Error calling webservice", e)
      case e: SOAPFaultException =>
        handleSoapFault(e, microflow)
    }
    finally {
      if (response != null) {
        response.close()
      }
    }
    null
  }

  private def createRequestInfo(microflow: Microflow, soapRequestInfo: SoapRequestInfo): RequestInfo = {
    // Reads the scope variables afresh on each call, so every expression sees the current variable
    // values.
    def eval(expr: MxExpression): Object = expr.evaluate(microflow.getContext, microflow.getScopeVariables)

    val headerPart = soapRequestInfo.headerPart
    val bodyPart = soapRequestInfo.bodyPart
    //evaluate function parameters
    headerPart.evaluate(this, microflow)
    bodyPart.evaluate(this, microflow)

    // Credential expressions are evaluated only when HTTP authentication is on; otherwise both
    // values are empty strings.
    val httpAuthenticationPassword = if (useHttpAuthentication) eval(soapRequestInfo.authenticationPasswordExpression).asInstanceOf[String] else ""
    val httpAuthenticationUserName = if (useHttpAuthentication) eval(soapRequestInfo.authenticationUsernameExpression).asInstanceOf[String] else ""
    // Each header keeps its name and takes the evaluated value of its expression.
    val customHttpHeaders = soapRequestInfo.customHttpHeaders.asScala map {
      case (name, expression) => (name, eval(expression))
    }

    new RequestInfo(
      headerPart,
      bodyPart,
      wsdlFileName,
      wsdlTargetNamespace,
      soapRequestInfo.getServiceName,
      useHttpAuthentication,
      httpAuthenticationUserName,
      httpAuthenticationPassword,
      customHttpHeaders.asJava,
      webserviceAction.getIsValidationRequired,
      webserviceAction.getRequestTimeOut,
      webserviceAction.getOneWay,
      webserviceAction.getSendNullValueChoice
    )
  }

  private def storeSoapResponse(soapRequestInfo: SoapRequestInfo, response: IWebserviceResponse): Object = {
    val body = extractBodyElement(response)
    val element = XmlUtil.addAndGetElementByPath(soapRequestInfo.primitiveReturnPath, body)
    // The match on "true" is exact. An element with nil="true" in the 2001 schema namespace, or
    // null="true" in the 1999 one, gives null, but nil="1" falls through to parsing its text.
    if ("true" == element.getAttributeValue(new QName(XmlNamespaces.XSI_2001_SCHEMA_NAMESPACE, "nil"))) {
      return null
    }
    else if ("true" == element.getAttributeValue(new QName(XmlNamespaces.XSI_1999_SCHEMA_NAMESPACE, "null"))) {
      return null
    }
    val dataType = integration.core.createDataType(soapRequestInfo.primitiveReturnType)
    dataType.getType match {
      // Datetime values go through DataType.parseDate; every other type parses the element text
      // with its own parser.
      case DataTypeEnum.Datetime => DataType.parseDate(element.getText)
      case _ => dataType.parseValueFromString(element.getText)
    }
  }

  private def extractBodyElement(response: IWebserviceResponse): OMElement = {
    var in: InputStream = null
    // With no raw stream, an identity transform writes the SAX source into an in-memory buffer, so
    // the whole reply is held in memory before it is parsed.
    if (response.getStream == null) {
      val bos = new ByteArrayOutputStream
      val streamResult = new StreamResult(bos)
      val trans = TransformerFactory.newInstance.newTransformer
      trans.transform(response.getSaxSource, streamResult)
      bos.close()
      in = new ByteArrayInputStream(bos.toByteArray)
    }
    else {
      in = response.getStream
    }
    // Returns the root element of the reply; storeSoapResponse then walks from it along the
    // primitive return path.
    new StAXOMBuilder(in).getDocumentElement
  }

  private def mapSoapResponse(context: IContext, microflowVariables: Map[String, Object],
                              response: IWebserviceResponse, resultHandling: ModelResultHandling): AnyRef = {
    // An empty variable name means the mapping takes no parameter. Otherwise the variable must
    // resolve to an object, or the call fails with a MicroflowException.
    val parameterObject = parameterVariableName match {
      case param if param.isEmpty => null
      case _ =>
        val obj: IDravivoObject = MicroflowUtil.translateVariableValueToObj(microflowVariables.get(parameterVariableName).orNull)
        if (obj == null) {
          throw new MicroflowException(context, "Parameter object '" + parameterVariableName + "' should not be null.")
        }
        obj
    }

    // The Limitable trait works out the object limit from the range set on the import mapping
    // call.
    val limit = this.getLimitValue(
      integration.component, context, microflowVariables.asJava, resultHandling.getImportMappingCall.getRange
    )

    // An empty data type counts as not a list; otherwise the created data type decides.
    val hasListReturnValue = resultHandling.getDataType match {
      case empty if empty.isEmpty => false
      case dataType => integration.core.createDataType(resultHandling.getDataType).isList
    }

    val importer = new XmlImporter(integration, context)

    // Imports from the SAX source when there is one and from the raw stream otherwise, with the
    // same mapping settings in both branches.
    if (response.getSaxSource == null) {
      importer.importStream(
        response.getStream,
        returnValueMapping,
        parameterObject,
        resultHandling.getStoreInVariable,
        limit,
        hasListReturnValue,
        false
      )
    } else {
      importer.importStream(
        response.getSaxSource,
        returnValueMapping,
        parameterObject,
        resultHandling.getStoreInVariable,
        limit,
        hasListReturnValue,
        false
      )
    }
  }

  private def handleSoapFault(sfe: SOAPFaultException, microflow: Microflow): Nothing = {
    val fault = sfe.getFault
    // Always throws. The fault code and fault string go into the message, and the original
    // exception is kept as the cause.
    throw new WebserviceException(WebserviceException.serverFaultCode, s"Received SOAP fault, code: ${fault.getFaultCode}, reason: ${fault.getFaultString}", sfe)
  }
}
