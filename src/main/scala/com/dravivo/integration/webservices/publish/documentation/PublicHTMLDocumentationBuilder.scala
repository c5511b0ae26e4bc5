/*
 * Generates HTML documentation for published web services by collecting named values and
 * substituting them into ${name} placeholders of an HTML template when build is called. The write
 * methods each store entries in a shared mutable map, so they may run in any order before build,
 * and a later write of the same key replaces the earlier one. writeServices renders a name-sorted
 * index of services with WSDL, XSD and operation links. writeSoapRequest and writeSoapResponse
 * render example SOAP envelopes for one operation, looking up microflow parameters, return types
 * and model metadata through the core. Example data comes from fixed per-type sample values, with
 * lists and reference sets shown as three repeated entries.
 */
package com.dravivo.integration.webservices.publish.documentation

import java.util.Date
import java.math.BigDecimal
import com.dravivo.basis.component.{InternalCore => ICore}
import com.dravivo.core.util.DataType
import com.dravivo.integration.model.webservices.{ModelPublishedParameter, ModelHeaderAuthentication, ModelDataMember, ModelDataAttribute, ModelDataAssociation, ModelVersionedService, ModelPublishedOperation}
import com.dravivo.integration.util.ResourceUtil
import com.dravivo.integration.xml.{XmlBuilder, XmlNamespaces}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation
import com.dravivo.systemwideinterfaces.core.IDataType
import com.dravivo.util.paths.Paths

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.util.matching.Regex

/**
 * outputHTML is the template whose placeholders build fills, by default the service index page.
 * The core is consulted by the SOAP example methods for microflow signatures, entity types and
 * associations, and is also handed to each XmlBuilder.
 */
class PublicHTMLDocumentationBuilder(core : ICore, outputHTML: String = PublicHTMLDocumentationBuilder.IndexTemplate) {
  /**
   * Leaves core null, so instances made this way suit the methods that do not consult it, such as
   * the title, body and service writers and build.
   */
  def this(outputHTML : String) {
    this(null, outputHTML)
  }
  // Values substituted into the output HTML by build
  private val variableMap : mutable.Map[String, String] = mutable.Map()

  def writeTitle(title : String) {
    variableMap.put("title", title)
  }

  /**
   * Shares the "description" key with writeOperationMetaInfo, so whichever runs last decides the
   * value.
   */
  def writeDescription(description : String) {
    variableMap.put("description", description)
  }
  def writeBody(body : String) {
    variableMap.put("body", body)
  }
  /**
   * Returns a new string on each call without clearing the map, so build can be repeated and later
   * writes show up in later results. Placeholders with no stored value come out empty.
   */
  def build : String = {
    substituteVariableMap(variableMap.toMap, outputHTML)
  }

  /**
   * Each service becomes one section, ordered by name. A service is listed only when serviceTypes
   * maps its name to false; a name absent from serviceTypes or mapped to true is skipped. The
   * result replaces any earlier "services" value.
   */
  def writeServices (serviceTypes: Map[String, Boolean], services : Map[String, java.util.Map[Integer, ModelVersionedService]], webserviceDocHandlerURL : String) {
    val orderedServices = services.toSeq.sortBy(_._1)
    val servicesBuilder = new mutable.StringBuilder()

    orderedServices.foreach { case (name, versionedServices) =>
      // only services that are known and not app services are listed
      serviceTypes.get(name) match {
        case Some(isAppService) if !isAppService =>
          servicesBuilder.append(writeService(webserviceDocHandlerURL, name, versionedServices.asScala.toMap))
        case _ =>
      }
    }
    variableMap.put("services", servicesBuilder.toString)

  }

  /**
   * Emits the service heading, then for each version a location block and one link per operation.
   * Versions follow the map's iteration order, and because neither URL includes the version, every
   * version repeats the same location text.
   */
  private def writeService(webserviceDocHandlerURL : String, serviceName : String, servicesByVersion : scala.collection.immutable.Map[Integer, ModelVersionedService]) : String = {
    val serviceBuilder = new mutable.StringBuilder()
    serviceBuilder.append(substituteVariable("serviceName",  serviceName, PublicHTMLDocumentationBuilder.ServiceNameTemplate))

    servicesByVersion.foreach { case (_, modelVersionedService) =>
      // Example: handler URL "docs/" and service "Orders" give "docs/Orders", so the WSDL link is
      // "docs/Orders?wsdl" and operation "Create" links to "docs/Orders/Create". The handler URL
      // must therefore carry its own trailing separator.
      var serviceURL = webserviceDocHandlerURL + serviceName
      serviceBuilder.append(substituteVariable("serviceURL", serviceURL, PublicHTMLDocumentationBuilder.ServiceLocationTemplate))

      for (operation <- modelVersionedService.getOperations.asScala) {
        var url = serviceURL + '/' + operation.getName
          serviceBuilder.append(substituteVariableMap(Map(("URL", url), ("operationName", operation.getName)), PublicHTMLDocumentationBuilder.OperationLinkTemplate))
      }
    }

    return serviceBuilder.toString()
  }

  // Initial HTML for a single operation, replace with SOAP and other data
  def writeOperationMetaInfo (operationName : String, description : String) {
    variableMap.put("operation", operationName)

    // Only the exact empty string gets the placeholder text; any other value, whitespace included,
    // is stored as given.
    if ("" == description) {
      variableMap.put("description", "Not specified in the model")
    }
    else {
      variableMap.put("description", description)
    }
  }

  /**
   * Builds the example request: an optional credential header, then a Body holding one element
   * named after the operation with one child per microflow input parameter. The XML is stored
   * HTML-encoded under "soapRequestXML" so the page shows it as text.
   */
  def writeSoapRequest (targetNamespace : String, publishedOperation : ModelPublishedOperation) {
    // Create a request template based on the request wrapper
    val requestBuilder = new java.lang.StringBuilder()
    val xmlBuilder = new XmlBuilder(requestBuilder, true, core)

    xmlBuilder.header("soap", "Envelope")
      .addNamespace("xsd", XmlNamespaces.XSD_SCHEMA_NAMESPACE)
      .addNamespace("soap", XmlNamespaces.SOAP_ENVELOPE_SCHEMA_NAMESPACE)
      .addNamespace("xsi", XmlNamespaces.XSI_2001_SCHEMA_NAMESPACE)
      .addNamespace("tns", targetNamespace)
      .closeHeader()

    // Only username/password header authentication adds a header, filled with fixed sample
    // credentials. Its four opens are matched by four closes, leaving the builder at envelope
    // level before Body is opened.
    if (publishedOperation.getPublishedService.getHeaderAuthentication == ModelHeaderAuthentication.USERNAMEPASSWORD) {
      xmlBuilder.open("soap", "Header")
          .open("tns:authentication")
          .open("username")
          .writeText("exampleUser")
          .close()
          .open("password")
          .writeText("examplePassword")
          .close()
          .close()
        .close()
    }

    // Write the document part
    xmlBuilder.open("soap", "Body")
      .open("tns", publishedOperation.getName)

    buildSoapRequestInputParameters(xmlBuilder, publishedOperation)
    // These three closes end the operation element, Body and Envelope in that order, matching the
    // opens above.
    xmlBuilder.close()
      .close()
      .close()

    variableMap.put("soapRequestXML", encodeHTML(requestBuilder.toString))
  }

  /**
   * Mirrors writeSoapRequest for the reply, without a header: Envelope, Body and an element named
   * after the operation plus "Response", e.g. "tns:CreateResponse" for Create, holding the example
   * return value.
   */
  def writeSoapResponse (targetNamespace : String, publishedOperation : ModelPublishedOperation) {
    // Create a response template based on the response wrapper
    val responseBuilder = new java.lang.StringBuilder()
    val xmlBuilder =  new XmlBuilder(responseBuilder, true, core)

    xmlBuilder.open("soap:Envelope")
      .addNamespace("xsd", XmlNamespaces.XSD_SCHEMA_NAMESPACE)
      .addNamespace("xsi", XmlNamespaces.XSI_2001_SCHEMA_NAMESPACE)
      .addNamespace("soap", XmlNamespaces.SOAP_ENVELOPE_SCHEMA_NAMESPACE)
      .addNamespace("tns", targetNamespace)

    // Write the document part
    xmlBuilder.open("soap:Body")

    // Write the response element
    xmlBuilder.open("tns:" + publishedOperation.getName + "Response")

    // Build the return value
    buildSoapResponseReturnValue(xmlBuilder, publishedOperation)

    // Closes the response element, Body and Envelope; the count must equal the opens above for the
    // envelope to be well formed.
    xmlBuilder.close()
      .close()
      .close()

    variableMap.put("soapResponseXML", encodeHTML(responseBuilder.toString))
  }

  /**
   * Walks the parameters core reports for the operation's microflow, each a name and data type
   * pair, writing one element per parameter.
   */
  private def buildSoapRequestInputParameters (builder : XmlBuilder, publishedOperation : ModelPublishedOperation) {
    val microflowName = publishedOperation.getMicroflow
    val inputParameters = core.getInputParameters(microflowName).asScala

    inputParameters.foreach(parameter => {
      var parameterName: String = parameter._1
      var dataType: IDataType = parameter._2
      // Published parameters are keyed by qualified name, e.g. microflow "Shop.CreateOrder" and
      // parameter "order" give "Shop.CreateOrder.order".
      var publishedParameter: ModelPublishedParameter = publishedOperation.getParametersByMicroflowName.get(microflowName + "." + parameterName)
      builder.open(publishedParameter.getElementName)
      // List parameters contain three entries
      if (dataType.isList()) {
        for (i <- 1 to 3) {
          builder.open(publishedParameter.getObjectElementName)
          buildDataMembers(builder, dataType, publishedParameter.getDataEntity.getChildMembers.asScala.toList)
          builder.close()
        }
      }
      else if (dataType.isDravivoObject()) {
        buildDataMembers(builder, dataType, publishedParameter.getDataEntity.getChildMembers.asScala.toList)
      }
      else {
        builder.writeText(getPrimitiveExampleValue(dataType))
      }
      builder.close()
    })
  }

  /**
   * Writes one element per data member and recurses through associations, so nesting depth follows
   * the data entity tree in the model. dataType is the type owning these members and is used to
   * resolve attribute types.
   */
  private def buildDataMembers (builder : XmlBuilder, dataType : IDataType, dataMembers : List[ModelDataMember]) {
    dataMembers.foreach(dataMember => {
      builder.open(dataMember.getElementName)
      dataMember match {
        // Attribute
        case dataAttribute : ModelDataAttribute => {
          // For an object owner the attribute's type is looked up by its short name on the owner's
          // entity; otherwise the owner's type itself supplies the sample.
          val attributeType = if (dataType.isDravivoObject()) {
            var attributeName = Paths.getAttributeName(dataAttribute.getAttribute)
            core.createDataType( dataType.getObjectType(), attributeName)
          }
          else dataType
          builder.writeText(getPrimitiveExampleValue(attributeType))
        }

        // Association - reference
        case dataAssociation : ModelDataAssociation => {
          var association = core.getMetaAssociation(dataAssociation.getAssociation)
          // Reference sets show three sample referenced objects, plain references one.
          if (association.getType() == IMetaAssociation.AssociationType.REFERENCESET) {
            for (i <- 1 to 3) {
              buildDataAssociation(builder, dataType, dataAssociation, association)
            }
          }
          else {
            buildDataAssociation(builder,dataType, dataAssociation, association)
          }
        }
          // Ignore all other cases
        case _ => // Do nothing
      }
      // Every member's element is closed here, so member kinds matched by no case still appear as
      // empty elements.
      builder.close()
    })
  }

  /**
   * Wraps one referenced object in its object element and fills it from the association's child
   * members, typed as the entity at the other end: when core.isSubClassOf holds for the
   * association's parent and the current entity, the child's name is used, otherwise the parent's.
   */
  private def buildDataAssociation(builder : XmlBuilder, dataType : IDataType, dataAssociation : ModelDataAssociation, association : IMetaAssociation ){
    builder.open(dataAssociation.getObjectElementName)
    val referredType : String =
      if (core.isSubClassOf(association.getParent(), core.getMetaObject(dataType.getObjectType()))) association.getChild().getName()
      else association.getParent().getName()
    buildDataMembers(builder, core.createDataType(referredType), dataAssociation.getChildMembers.asScala.toList)
    builder.close()
  }

  // Builds an example return value for a SOAP response
  private def buildSoapResponseReturnValue (builder : XmlBuilder, publishedOperation : ModelPublishedOperation) {
    val returnType = core. getReturnType(publishedOperation.getMicroflow)
    // A microflow returning Nothing leaves the response element empty.
    if (returnType.getType() != DataTypeEnum.Nothing) {
      // List parameters contain three entries
      if (returnType.isList()) {
        // A list return repeats the return element itself three times, unlike request parameters,
        // which nest three object elements inside one parameter element.
        for (i <- 1 to 3) {

          // Write the return value element
          builder.open(publishedOperation.getReturnElementName)
          buildDataMembers(builder, returnType, publishedOperation.getDataEntity.getChildMembers.asScala.toList)
          builder.close()
        }
      }
      else {
        // Write the return value element
        builder.open(publishedOperation.getReturnElementName)
        if (returnType.isDravivoObject()) {
          buildDataMembers(builder, returnType, publishedOperation.getDataEntity.getChildMembers.asScala.toList)
        }
        else {
          builder.writeText(getPrimitiveExampleValue(returnType))
        }
        builder.close()
      }
    }
  }

  // Encode special characters in HTML
  private def encodeHTML (s : String) : String = {
    // Escapes character by character: every char above 127, the double quote, '<' and '>' become
    // decimal references, e.g. '<' (60) gives "&#60;" and 'é' (233) gives "&#233;"; all other
    // characters are copied.
    val out = new StringBuffer()
    var i = 0
    while (i < s.length) {
      val c = s.charAt(i)
      if (c > 127 || c == '"' || c == '<' || c == '>')
        out.append("&#" + c.toInt + ";")
      else
        out.append(c)
      i += 1
    }
    out.toString

  }

  /**
   * Maps each data type to a fixed sample, e.g. Integer gives "123", Float "1234.5677" and Decimal
   * "10". Datetime uses the current time in UTC, so that sample differs per call. Types without a
   * textual sample give an empty string, and any other enum value throws.
   */
  private def getPrimitiveExampleValue (dataType : IDataType) : String = {
    dataType.getType() match {
      case IDataType.DataTypeEnum.AutoNumber => ""
      case IDataType.DataTypeEnum.Long => 123L.toString
      case IDataType.DataTypeEnum.Binary => "[Binary data]"
      case IDataType.DataTypeEnum.Boolean => false.toString
      case IDataType.DataTypeEnum.Currency => 1234.5678.toString
      case IDataType.DataTypeEnum.Datetime => DataType.convertDate(new Date(),"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC")
      case IDataType.DataTypeEnum.Decimal => (new BigDecimal(10)).toString
      case IDataType.DataTypeEnum.Enumeration => "[key]"
      case IDataType.DataTypeEnum.Float => 1234.5677f.toString
      case IDataType.DataTypeEnum.HashString=> "[hash]"
      case IDataType.DataTypeEnum.Integer => 123.toString
      case IDataType.DataTypeEnum.String => "exampleString"
      case IDataType.DataTypeEnum.Nothing => ""
      case IDataType.DataTypeEnum.Unknown => "" // do nothing
      case IDataType.DataTypeEnum.Object => "" // child elements handle this
      case _ => throw new DravivoRuntimeException("Encountered unknown data type while trying to generate WSDL documentation.")
    }
  }

  /**
   * Fills a single placeholder; any other placeholder in text is removed, since interpolate
   * replaces unknown names with the empty string.
   */
  private def substituteVariable( variable : String,  substitute : String, text : String ) : String = {
    PublicHTMLDocumentationBuilder.interpolate(text, Map(variable -> substitute))
  }

  private def substituteVariableMap ( variableSubstituteMap : Map[String, String], text : String ) : String = {
    PublicHTMLDocumentationBuilder.interpolate(text, variableSubstituteMap)
  }
}

/**
 * Holds the page templates, loaded from classpath resources once when the object is first used,
 * plus the inline fragments used per service and operation, and interpolate. interpolate matches
 * ${name} where name has no closing brace, and quoteReplacement keeps '$' and '\' in values
 * literal; inserted values are not rescanned. Example: "<h2>${serviceName}</h2>" with serviceName
 * "Orders" gives "<h2>Orders</h2>".
 */
object PublicHTMLDocumentationBuilder {
  val IndexTemplate = ResourceUtil.fromResource("/com/dravivo/integration/webservices/publish/documentation/wsdoc-index.html")
  val OperationTemplate = ResourceUtil.fromResource("/com/dravivo/integration/webservices/publish/documentation/wsdoc-operation.html")
  val ApiDocTemplate = ResourceUtil.fromResource("/com/dravivo/integration/documentation/apidoc-index.html")
  private val ServiceNameTemplate = "<h2>${serviceName}</h2>"
  private val OperationNameTemplate = "<h2>${operationName}</h2>"
  /**
   * Both placeholders are filled in one interpolate pass from the map built in writeService.
   */
  private val OperationLinkTemplate = "<div><a href=\"${URL}\">${operationName}</a></div>"
  /**
   * All four serviceURL occurrences are replaced, with "?wsdl" and "?xsd" appended to select the
   * schema.
   */
  private val ServiceLocationTemplate = "<p>The WSDL schema is located at <a href=\"${serviceURL}?wsdl\">${serviceURL}?wsdl</a></p>\n" +
                        "       <p>The XSD schema definition is located at <a href=\"${serviceURL}?xsd\">${serviceURL}?xsd</a></p>\n" +
                        "       <h4>Available operations</h4>"

  // Replaces each ${name} in text by its value in vars, or by an empty string if absent
  // scalastyle:off
  def interpolate(text: String, vars: Map[String, String]): String =
    """\$\{([^}]+)\}""".r.replaceAllIn(text, { case Regex.Groups(v) => Regex.quoteReplacement(vars.getOrElse(v, "")) })
  // scalastyle:on
}
