/*
 * Serves HTML documentation and WSDL or XSD downloads for published SOAP services, choosing what
 * to send from the request path and query parameters. processRequest splits the path, looks up a
 * versioned service in the map handed in at construction, and passes control to one writer: the
 * overview page of services, a single operation page, or the raw WSDL or XSD text. A path it
 * cannot resolve, such as an unknown name, a bad version or too many parts, falls back to the
 * overview page instead of an error. Page markup comes from the documentation builder, and URLs
 * placed in pages and in the WSDL come from the webservice module for the current request.
 */
package com.dravivo.integration.webservices.publish.documentation;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.integration.Integration;
import com.dravivo.integration.IntegrationConstants;
import com.dravivo.integration.model.webservices.ModelPublishedOperation;
import com.dravivo.integration.model.webservices.ModelVersionedService;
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

public class WebserviceDocHandler
extends WebserviceHandler {
    /**
     * Maps a service name to its versions by number; only read here, through getVersionedService.
     */
    private final Map<String, Map<Integer, ModelVersionedService>> publishedServices;
    private final WebserviceModule webserviceModule;
    private final PublicHTMLDocumentationBuilder publicHTMLDocumentationBuilder;
    private final Integration integration;
    private final ILogNode logger;

    public WebserviceDocHandler(Integration integration, LocalComponent component, Map<String, Map<Integer, ModelVersionedService>> publishedServices, WebserviceModule webserviceModule) {
        this.integration = integration;
        this.publishedServices = publishedServices;
        this.webserviceModule = webserviceModule;
        this.publicHTMLDocumentationBuilder = new PublicHTMLDocumentationBuilder(component);
        this.logger = component.core().getLogger(IntegrationConstants.WebServicesLogNodeName());
    }

    @Override
    public void processRequest(IMxRuntimeRequest request, IMxRuntimeResponse response, String path) {
        // Set before any writer is taken, so every branch, fallbacks included, writes UTF-8.
        response.setCharacterEncoding(StandardCharsets.UTF_8.toString());
        if (StringUtils.isBlank(path) || "/".equals(path)) {
            this.writeDefaultReply(response, request);
            return;
        }
        // Path layout: service[/version]/[operation]; a version is only present with 3 or 4 parts
        String[] pathParts = path.split("/");
        // Zero parts happens when the path holds only slashes: "//" splits to an empty array
        // because split drops trailing empty strings.
        if (pathParts.length == 0 || pathParts.length > 4) {
            this.writeDefaultReply(response, request);
            return;
        }
        // With one or two parts the version is taken as 0, so "Orders/GetAll" looks up version 0
        // of "Orders". A non-numeric version part falls back to the overview.
        int version = 0;
        if (pathParts.length >= 3) {
            try {
                // For "Orders/2/GetAll" this gives version 2; the third part of a three-part path
                // is never read.
                version = Integer.parseInt(pathParts[1]);
            }
            catch (NumberFormatException e) {
                this.writeDefaultReply(response, request);
                return;
            }
        }
        ModelVersionedService versionedService = this.getVersionedService(pathParts[0], version);
        if (versionedService == null) {
            this.writeDefaultReply(response, request);
            return;
        }
        // One or three parts address the service itself; when both "wsdl" and "xsd" are present,
        // the WSDL wins, and with neither the overview is shown.
        if (pathParts.length == 1 || pathParts.length == 3) {
            if (this.hasWSDLParameter(request)) {
                this.writeWSDL(request, response, versionedService);
            } else if (this.hasXSDParameter(request)) {
                this.writeXSD(response, versionedService);
            } else {
                this.writeDefaultReply(response, request);
            }
            return;
        }
        if (pathParts.length == 2 || pathParts.length == 4) {
            // The last part names the operation, so in a four-part path the third part is not
            // consulted.
            this.writeOperation(request, response, versionedService, pathParts[pathParts.length - 1]);
        }
    }

    /**
     * Returns null after logging a warning when either the name or the version is unknown;
     * processRequest treats null as a cue to show the overview.
     */
    private ModelVersionedService getVersionedService(String serviceName, int version) {
        Map<Integer, ModelVersionedService> versions = this.publishedServices.get(serviceName);
        if (versions == null) {
            this.logger.warn("Could not find web service '" + serviceName + "'.");
            return null;
        }
        ModelVersionedService service = versions.get(version);
        if (service == null) {
            this.logger.warn("Could not find version " + version + " of web service '" + serviceName + "'.");
            return null;
        }
        return service;
    }

    private boolean hasWSDLParameter(IMxRuntimeRequest request) {
        // Only the presence of the parameter is tested; its value is never read.
        return request.getParameter("wsdl") != null;
    }

    private boolean hasXSDParameter(IMxRuntimeRequest request) {
        return request.getParameter("xsd") != null;
    }

    private void writeWSDL(IMxRuntimeRequest request, IMxRuntimeResponse response, ModelVersionedService service) {
        try {
            response.setContentType("text/xml");
            // The stored WSDL is rewritten so that its endpoint address points at this server's
            // handler URL as seen by this request.
            String actualWsdl = this.putActualLocationInWsdl(request, service.getWsdl());
            response.getWriter().write(actualWsdl);
        }
        catch (IOException e) {
            response.setContentType("text/html");
            writeMessage(response, "Error retrieving WSDL\n", e, this.logger);
        }
    }

    // Replaces the address location up to and including "/ws/" with the handler URL of this request
    private String putActualLocationInWsdl(IMxRuntimeRequest request, String wsdl) {
        String prefix = ":address location=\"";
        String suffix = "/ws/";
        int locationStart = wsdl.indexOf(prefix) + prefix.length();
        // The search for "/ws/" starts at the location itself, so an earlier "/ws/" elsewhere in
        // the WSDL is not matched.
        int locationEnd = wsdl.indexOf(suffix, locationStart) + suffix.length();
        String firstPart = wsdl.substring(0, locationStart);
        String lastPart = wsdl.substring(locationEnd);
        String webserviceHandlerURL = this.webserviceModule.getWebserviceHandlerURL(request);
        String modifiedWsdl = firstPart + webserviceHandlerURL + lastPart;
        return modifiedWsdl;
    }

    private void writeXSD(IMxRuntimeResponse response, ModelVersionedService service) {
        try {
            response.setContentType("text/xml");
            response.getWriter().write(service.getXsd());
        }
        catch (IOException e) {
            response.setContentType("text/html");
            writeMessage(response, "Error retrieving XSD\n", e, this.logger);
        }
    }

    private void writeDefaultReply(IMxRuntimeResponse response, IMxRuntimeRequest request) {
        response.setContentType("text/html");
        // try-with-resources closes the writer once the page is done, so nothing further can be
        // written to this response afterwards.
        try (Writer writer = response.getWriter();){
            String pageTitle = "Published services";
            String pageSubTitle = "Published services available for this server. If authentication is required for an operation, header fields containing authentication information are defined for the SOAP request.";
            this.publicHTMLDocumentationBuilder.writeHeader(writer, pageTitle);
            this.publicHTMLDocumentationBuilder.writeMetaInfo(writer, pageSubTitle);
            Map<String, Boolean> publishedServiceTypes = this.integration.getPublishedServiceTypes();
            // The listing comes from integration, not from the map field used for lookups, so the
            // two sources can differ.
            Map<String, Map<Integer, ModelVersionedService>> publishedServices = this.integration.getPublishedServices();
            for (Map.Entry<String, Map<Integer, ModelVersionedService>> service : publishedServices.entrySet()) {
                Boolean hasAuth = publishedServiceTypes.get(service.getKey());
                // Services whose type entry is true are left off the page. The Boolean is unboxed
                // directly, so every listed service must have an entry in the type map.
                if (hasAuth.booleanValue()) continue;
                String documentationHandlerURL = this.webserviceModule.getWebserviceDocHandlerURL(request);
                this.publicHTMLDocumentationBuilder.writeService(writer, documentationHandlerURL, service.getKey(), service.getValue());
            }
            this.publicHTMLDocumentationBuilder.writeFooter(writer);
            writer.flush();
        }
        catch (IOException e) {
            this.logger.error("Could not write WSDL start page", e);
        }
    }

    private void writeOperation(IMxRuntimeRequest request, IMxRuntimeResponse response, ModelVersionedService service, String operationName) {
        // Operation names must match map keys exactly; an unknown name returns without writing a
        // body.
        Map<String, ModelPublishedOperation> operations = service.getOperationsByName();
        ModelPublishedOperation operation = operations.get(operationName);
        if (operation == null) {
            return;
        }
        this.writeOperationReply(request, response, operation);
    }

    private void writeOperationReply(IMxRuntimeRequest request, IMxRuntimeResponse response, ModelPublishedOperation operation) {
        response.setContentType("text/html");
        try {
            String pageTitle = "Published operation";
            Writer writer = response.getWriter();
            this.publicHTMLDocumentationBuilder.writeHeader(writer, pageTitle);
            this.publicHTMLDocumentationBuilder.writeOperationMetaInfo(writer, operation.getName(), operation.getDocumentation());
            this.publicHTMLDocumentationBuilder.writeSoapStart(writer);
            // The request sample and the response sample both embed the handler URL of the current
            // request.
            this.publicHTMLDocumentationBuilder.writeSoapRequest(writer, operation, this.webserviceModule.getWebserviceHandlerURL(request));
            this.publicHTMLDocumentationBuilder.writeSoapResponse(writer, operation, this.webserviceModule.getWebserviceHandlerURL(request));
            this.publicHTMLDocumentationBuilder.writeFooter(writer);
            writer.flush();
            writer.close();
        }
        catch (IOException e) {
            this.logger.error("Could not write WSDL service page for service '" + operation.getName() + "'", e);
        }
    }
}
