package com.dravivo.integration.actions.microflow

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, IOException, InputStream}
import javax.xml.namespace.QName
import javax.xml.stream.XMLStreamException
import javax.xml.transform.TransformerFactory
import javax.xml.transform.stream.StreamResult
import javax.xml.ws.soap.SOAPFaultException

import com.dravivo.basis.value.{DravivoValue, EmptyValue}
import com.dravivo.http.{HttpHeaders, HttpLocation}
import com.dravivo.integration.{IntegrationConstants, WebserviceException}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.mapping.Path
import com.dravivo.integration.model.microflow.TypedActionFactory
import com.dravivo.integration.model.microflows.{ModelResultHandling, ModelWebServiceCallAction}
import com.dravivo.integration.model.webservices.{ModelOperationInfo, ModelServiceInfo}
import com.dravivo.integration.util.DravivoValueUtil
import com.dravivo.integration.util.PrivilegedUtil.withPrivileged
import com.dravivo.integration.webservices.call.{ConsumedWebserviceModule, SoapRequestInfo, UsingAddressing, WebserviceHttpPost, WebserviceValidator, WebserviceResponse => CallResponse}
import com.dravivo.integration.xml.{XmlNamespaces, XmlUtil}
import com.dravivo.languages.LanguageParser
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.util.{Success, Try, Using}

object WebServiceCallAction {

  /**
   * The module is taken by name and looked at only when an action is created, after the model has
   * loaded.
   */
  def apply(integration: InternalIntegration, webserviceModule: => Option[ConsumedWebserviceModule]): TypedActionFactory[ModelWebServiceCallAction] = {
    new TypedActionFactory[ModelWebServiceCallAction] {
      override def doCreate(model: ModelWebServiceCallAction) = {
        new WebServiceCallAction(integration, model,
          webserviceModule.getOrElse(throw new DravivoRuntimeException("The app imports no web services")))
      }
    }
  }
}

/**
 * Calls an operation of an imported web service: builds the request from the request handlings,
 * sends it to the location the action's expression gives, checks the answer and stores its result
 * (through an import mapping or as a simple value) in the output variable.
 */
class WebServiceCallAction(integration: InternalIntegration, webserviceAction: ModelWebServiceCallAction, module: ConsumedWebserviceModule) extends MicroflowAction {

  private val logger = integration.core.getLogger(IntegrationConstants.WebServicesLogNodeName)
  // The definitions are keyed by "Module.Service", the qualified name the action refers to.
  private val definition = module.importedWebserviceDefinitions(webserviceAction.getImportedWebService)
  private val importedService = definition.services(webserviceAction.getServiceName)

  /**
   * Resolved when the action is created, so an unknown service or operation fails then rather than
   * on the first call.
   */
  private val serviceInfo: ModelServiceInfo =
    integration.model.consumedWebServices(webserviceAction.getImportedWebService).getWsdlDescription.getServices.asScala
      .find(_.getName == webserviceAction.getServiceName)
      .getOrElse(throw new DravivoRuntimeException(s"Unknown service '${webserviceAction.getServiceName}'"))

  private val operationInfo: ModelOperationInfo =
    serviceInfo.getOperations.asScala.find(_.getName == webserviceAction.getOperationName)
      .getOrElse(throw new DravivoRuntimeException(s"Unknown operation '${webserviceAction.getOperationName}' of service '${webserviceAction.getServiceName}'"))

  private val resultHandling: Option[ModelResultHandling] = Option(webserviceAction.getResultHandling)
  private val importMappingCall = resultHandling.flatMap(r => Option(r.getImportMappingCall))

  override def name: String = "CallWebservice"

  override def inputVariableNames: Set[String] = importMappingCall.map(_.getParameterVariableName).filter(_.nonEmpty).toSet

  override def execute(microflow: Microflow): Result = {
    val request = new SoapRequestInfo(integration, operationInfo, webserviceAction)

    val result = for {
      _ <- Try {
        request.headerPart.evaluate(microflow)
        request.bodyPart.evaluate(microflow)
      }
      envelope <- SOAPEnvelope(request, webserviceAction, definition, logger)
      location <- Try(LanguageParser.parseMxExpression(integration.component, webserviceAction.getLocation)
        .evaluate(microflow.getContext, microflow.getScope.getVariables).get())
      uri <- URI(HttpLocation(Option(location).fold("")(_.toString)))
      _ = UsingAddressing(serviceInfo, operationInfo, uri).foreach(_.apply(importedService.soapVersion.factory, envelope))
      client <- withPrivileged(module.httpClientCache.get((uri.getHost, webserviceAction.getRequestTimeOut, importedService.sslContext, None)))
      value <- WebserviceHttpPost.soapRequest[Option[DravivoValue]](client, importedService, uri, new HttpHeaders(Vector.empty), request.soapAction, envelope) { response =>
        WebserviceValidator.validate(response, importedService.soapVersion).flatMap { _ =>
          // A one-way operation has no answer to handle.
          if (webserviceAction.getOneWay) Success(None)
          else Using(WebserviceResponse(response, importedService))(handleResult(microflow, request, _)).flatten
        }
      }
    } yield value

    val value = result.recover {
      case e: SOAPFaultException =>
        val fault = e.getFault
        throw new WebserviceException("Server", s"Received SOAP fault, code: ${fault.getFaultCode}, reason: ${fault.getFaultString}", e)
      case e @ (_: IOException | _: XMLStreamException) =>
        throw new MicroflowException(microflow.getContext, "Error calling webservice", e)
    }.get

    // An empty result (a nil value) is stored as empty.
    for (handling <- resultHandling if handling.getStoreInVariable)
      microflow.getScope.setVariable(handling.getOutputVariableName, value.getOrElse(EmptyValue))
    new Result(value)
  }

  /**
   * The import mapping takes precedence over a simple value; without either the answer is
   * dropped.
   */
  private def handleResult(microflow: Microflow, request: SoapRequestInfo, response: CallResponse): Try[Option[DravivoValue]] =
    (resultHandling, importMappingCall) match {
      case (Some(handling), Some(call)) => Try(mapResponse(microflow, handling, call.getMapping, call.getParameterVariableName, response))
      case (Some(handling), None) if handling.getStoreInVariable => simpleValue(request, response)
      case _ => Success(None)
    }

  private def mapResponse(microflow: Microflow, handling: ModelResultHandling, mapping: String, parameterName: String,
                          response: CallResponse): Option[DravivoValue] = {
    // An empty variable name means the mapping takes no parameter; a named one must hold an object.
    val parameter = if (parameterName.isEmpty) null else microflow.getScope.getVariable(parameterName).flatMap(DravivoValue.toObject)
      .getOrElse(throw new MicroflowException(microflow.getContext, s"Parameter object '$parameterName' should not be null."))
    val hasListReturnValue = handling.getDataType.nonEmpty && integration.core.createDataType(handling.getDataType).isList
    val imported = integration.importXmlStream(microflow.getContext, stream(response), mapping, parameter,
      handling.getStoreInVariable, -1, hasListReturnValue, false)
    Option(imported).map(DravivoValue(_))
  }

  /**
   * The primitive at the operation's return path, None when it is nil.
   */
  private def simpleValue(request: SoapRequestInfo, response: CallResponse): Try[Option[DravivoValue]] = {
    val body = response.bodyElement(stripEnvelope = true)
    XmlUtil.getElementByPath(Path.fromFullPath(request.primitiveReturnPath), body, mutable.Map.empty) match {
      case Left(missing) => scala.util.Failure(new WebserviceException("Server", s"The answer has no element '${missing.fullPath}'"))
      case Right(element) =>
        val isNil = "true" == element.getAttributeValue(new QName(XmlNamespaces.XSI_2001_SCHEMA_NAMESPACE, "nil")) ||
          "true" == element.getAttributeValue(new QName(XmlNamespaces.XSI_1999_SCHEMA_NAMESPACE, "null"))
        if (isNil) Success(None)
        else DravivoValueUtil.fromString(Some(element.getText), integration.core.createDataType(request.primitiveReturnType))
    }
  }

  /** The answer as a stream; a SAX source (an MTOM answer) is written out first. */
  private def stream(response: CallResponse): InputStream = Option(response.getStream()).getOrElse {
    val out = new ByteArrayOutputStream
    TransformerFactory.newInstance.newTransformer.transform(response.getSaxSource(), new StreamResult(out))
    new ByteArrayInputStream(out.toByteArray)
  }
}
