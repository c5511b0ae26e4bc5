/*
 * Serves the public web service documentation pages, WSDL and XSD over HTTP for the published
 * services. processRequest splits the relative URI into a service name, an optional version and an
 * optional operation, looks the versioned service up, and then chooses between the WSDL, the XSD,
 * an operation page or the default service list. HTML pages are written through the shared
 * PublicHTMLDocumentationBuilder, and problems are logged to the web services log node. Unmatched
 * paths and unknown services fall back to the default service list.
 */
package com.dravivo.integration.webservices.publish.documentation;

import com.dravivo.integration.Integration;
import com.dravivo.integration.IntegrationConstants;
import com.dravivo.integration.internal.InternalIntegration;
import com.dravivo.integration.model.integration.ModelPublishedOperation;
import com.dravivo.integration.model.integration.ModelVersionedService;
import com.dravivo.integration.webservices.WebserviceModule;
import com.dravivo.integration.webservices.publish.WebserviceHandler;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WebserviceDocHandler extends WebserviceHandler {

  /**
   * Maps each service name to its versions keyed by version number; used here to resolve the
   * service named in the URI.
   */
  private final Map<String, Map<Integer, ModelVersionedService>> publishedServices;
  private final WebserviceModule webserviceModule;
  private final PublicHTMLDocumentationBuilder publicHTMLDocumentationBuilder;
  private final Integration integration;
  private final ILogNode logger;

  public WebserviceDocHandler(
      InternalIntegration integration,
      Map<String, Map<Integer, ModelVersionedService>> publishedServices,
      WebserviceModule webserviceModule) {
    this.integration = integration;
    this.publishedServices = publishedServices;
    this.webserviceModule = webserviceModule;
    this.publicHTMLDocumentationBuilder = new PublicHTMLDocumentationBuilder(integration.core());
    this.logger = integration.core().getLogger(IntegrationConstants.WebServicesLogNodeName());
  }

  @Override
  public void processRequest(
      IMxRuntimeRequest request, IMxRuntimeResponse response, String relativeUri) {
    // Set before any branch, so every reply is declared as UTF-8, including an empty one.
    response.setCharacterEncoding(StandardCharsets.UTF_8.toString());
    if (StringUtils.isBlank(relativeUri) || "/".equals(relativeUri)) {
      writeDefaultReply(response, request);
      return;
    }

    // Accepted paths: "name" or "name/op" map to version 0; "name/ver/x" or "name/ver/op" use an
    // explicit version. With three or four segments the middle value must be numeric, or the
    // default page is served.
    final String[] pathArray = relativeUri.split("/");
    if (pathArray.length == 0 || pathArray.length > 4) {
      writeDefaultReply(response, request);
      return;
    }

    final String name = pathArray[0];
    final int version;
    try {
      // With one or two segments the version is 0, so "Orders/2" is read as operation "2" of
      // version 0, not as version 2.
      version = pathArray.length < 3 ? 0 : Integer.parseInt(pathArray[1]);
    } catch (NumberFormatException e) {
      writeDefaultReply(response, request);
      return;
    }

    final ModelVersionedService service = getVersionedService(name, version);

    if (service == null) {
      writeDefaultReply(response, request);
      return;
    }

    // One or three segments address the service itself, and a "wsdl" or "xsd" query parameter
    // picks the schema; otherwise the service list is shown.
    if (pathArray.length == 1 || pathArray.length == 3) {
      if (hasWSDLParameter(request)) {
        writeWSDL(request, response, service);
      } else if (hasXSDParameter(request)) {
        writeXSD(response, service);
      } else {
        writeDefaultReply(response, request);
      }
    } else if (pathArray.length == 2 || pathArray.length == 4) {
      // The last segment names the operation, so in "Orders/2/GetOrder" the version is 2 and the
      // operation is "GetOrder".
      writeOperation(request, response, service, pathArray[pathArray.length - 1]);
    }
  }

  /**
   * Returns null both for an unknown service name and for an unknown version, and logs a separate
   * warning for each case.
   */
  private ModelVersionedService getVersionedService(String service, int version) {
    final Map<Integer, ModelVersionedService> versionMap = publishedServices.get(service);
    if (versionMap == null) {
      logger.warn("Could not find web service '" + service + "'.");
      return null;
    }
    final ModelVersionedService versionedService = versionMap.get(version);
    if (versionedService == null) {
      logger.warn("Could not find version " + version + " of web service '" + service + "'.");
    }
    return versionedService;
  }

  private boolean hasWSDLParameter(IMxRuntimeRequest request) {
    // Only the presence of the parameter counts, so "?wsdl" with no value matches.
    return request.getParameter("wsdl") != null;
  }

  private boolean hasXSDParameter(IMxRuntimeRequest request) {
    return request.getParameter("xsd") != null;
  }

  private void writeWSDL(
      IMxRuntimeRequest request, IMxRuntimeResponse response, ModelVersionedService service) {
    try {
      response.setContentType("text/xml");
      String wsdl = service.getWsdl();
      // The stored WSDL has its service address replaced with the URL this request came in on
      // before it is sent.
      wsdl = putActualLocationInWsdl(request, wsdl);
      response.getWriter().write(wsdl);
    } catch (IOException e) {
      response.setContentType("text/html");
      writeMessage(response, "Error retrieving WSDL\n", e, logger);
    }
  }

  /**
   * Replaces everything from just after the first address location=" up to and including the next
   * "/ws/" with the handler URL, for example location="HOST/ws/Orders" becomes location=" plus the
   * handler URL plus Orders".
   */
  private String putActualLocationInWsdl(IMxRuntimeRequest request, String wsdl) {
    String magicalInitializationString1 = ":address location=\"";
    String magicalInitializationString2 = "/ws/";

    // The offsets mark the end of each marker, so the text before keeps the opening quote and the
    // text after starts at the service name.
    int off1 = wsdl.indexOf(magicalInitializationString1) + magicalInitializationString1.length();
    int off2 = wsdl.indexOf(magicalInitializationString2, off1) + magicalInitializationString2.length();

    String before = wsdl.substring(0, off1);
    String after = wsdl.substring(off2);
    wsdl = before + webserviceModule.getWebserviceHandlerURL(request) + after;
    return wsdl;
  }
  
  private void writeXSD( IMxRuntimeResponse response, ModelVersionedService service ) {
    try {
      response.setContentType("text/xml");
      response.getWriter().write(service.getXsd());
    } catch (IOException e) {
      response.setContentType("text/html");
      writeMessage(response, "Error retrieving XSD\n", e, logger);
    }
  }

  private void writeDefaultReply(IMxRuntimeResponse response, IMxRuntimeRequest request) {
    response.setContentType("text/html");
    // The try-with-resources closes the writer once the page is written or fails.
    try (Writer writer = response.getWriter()) {

      final String title = "Published services";
      final String info =
          "Published services available for this server. "
              + "If authentication is required for an operation, header fields containing authentication information are defined for the SOAP request.";

      publicHTMLDocumentationBuilder.writeHeader(writer, title);

      publicHTMLDocumentationBuilder.writeMetaInfo(writer, info);

      // Services whose type flag is true are left out of the public list; the list itself comes
      // from the integration, not from the map this handler was given.
      final Map<String, Boolean> publishedServiceTypes = integration.getPublishedServiceTypes();
      for (final Map.Entry<String, Map<Integer, ModelVersionedService>> entry :
          integration.getPublishedServices().entrySet()) {
        if (publishedServiceTypes.get(entry.getKey())) {
          continue;
        }

        // Computed for each listed service from the current request; every service link starts
        // with this URL.
        final String webserviceDocHandlerURL =
            webserviceModule.getWebserviceDocHandlerURL(request);
        publicHTMLDocumentationBuilder.writeService(
            writer, webserviceDocHandlerURL, entry.getKey(), entry.getValue());
      }

      publicHTMLDocumentationBuilder.writeFooter(writer);
      writer.flush();
    } catch (IOException e) {
      logger.error("Could not write WSDL start page", e);
    }
  }

  private void writeOperation(
      IMxRuntimeRequest request,
      IMxRuntimeResponse response,
      ModelVersionedService service,
      String operationName) {
    final ModelPublishedOperation operation =
        (ModelPublishedOperation) service.getOperationsByName().get(operationName);
    // An unknown operation name writes nothing, so the reply is an empty body.
    if (operation != null) {
      writeOperationReply(request, response, operation);
    }
  }

  private void writeOperationReply(
      IMxRuntimeRequest request, IMxRuntimeResponse response, ModelPublishedOperation operation) {
    response.setContentType("text/html");
    try {
      final String title = "Published operation";
      final Writer writer = response.getWriter();

      publicHTMLDocumentationBuilder.writeHeader(writer, title);

      publicHTMLDocumentationBuilder.writeOperationMetaInfo(
          writer, operation.getName(), operation.getDocumentation());

      publicHTMLDocumentationBuilder.writeSoapStart(writer);
      // The handler URL is passed as the namespace, so the samples bind the tns prefix to it.
      publicHTMLDocumentationBuilder.writeSoapRequest(
          writer, operation, webserviceModule.getWebserviceHandlerURL(request));
      publicHTMLDocumentationBuilder.writeSoapResponse(
          writer, operation, webserviceModule.getWebserviceHandlerURL(request));

      publicHTMLDocumentationBuilder.writeFooter(writer);

      writer.flush();
      // The writer is flushed and closed here because, unlike writeDefaultReply, this method uses
      // no try-with-resources.
      writer.close();
    } catch (IOException e) {
      logger.error(
          "Could not write WSDL service page for service '" + operation.getName() + "'", e);
    }
  }
}
