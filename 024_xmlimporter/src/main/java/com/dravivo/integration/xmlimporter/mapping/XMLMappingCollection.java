package com.dravivo.integration.xmlimporter.mapping;

import com.google.common.collect.Maps;
import com.dravivo.integration.model.importmappings.ModelImportMapping;
import com.dravivo.integration.model.importmappings.ModelObjectHandlingEnum;
import com.dravivo.integration.model.integration.ModelElementType;
import com.dravivo.integration.model.mappings.ModelMappingElement;
import com.dravivo.integration.model.mappings.ModelMappingMicroflowCall;
import com.dravivo.integration.model.mappings.ModelMappingMicroflowCallParameter;
import com.dravivo.integration.model.mappings.ModelObjectMappingElement;
import com.dravivo.integration.model.mappings.ModelValueMappingElement;
import com.dravivo.util.paths.Paths;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Interprets and keeps track of the parts of an import mapping, indexed by their (optionally lower-cased) XML path.
 */
public class XMLMappingCollection {
    /**
     * Object and value elements share a single map keyed by their normalized path; a value element
     * stored at the same path as an object replaces it.
     */
    private final Map<String, Element> mappingElementsByPath = Maps.newHashMap();
    private final boolean isWSDLMapping;
    private final boolean useTransaction;
    private final Map<String, String> baseTypesByElementPath = Maps.newHashMap();
    private final boolean isCaseSensitive;

    /**
     * Loops through the definitions that are supplied within the mapping and stores them as Elements that have the key used to refer to those elements (we use a String path). In
     * order to get those we:
     * - start with the elements that describe objects (like 'user') and are children of the root element
     * - if those elements have microflow calls or various other mappings, we map these as parameters of the object
     * - we then map all the elements within that element (like 'username'), treating it as an attribute.
     */
    public XMLMappingCollection(final ModelImportMapping mapping, boolean caseSensitive) {
        this.isCaseSensitive = caseSensitive;
        // Any non-empty WSDL file reference marks the mapping as a WSDL mapping.
        isWSDLMapping = StringUtils.isNotEmpty(mapping.getWsdlFile());
        useTransaction = mapping.getUseSubtransactionsForMicroflows();

        fillBaseTypeMap(mapping.getBaseTypeTable());

        // For each mapping element, store the things we're interested in for faster and more focused saving.
        for (final ModelObjectMappingElement mappingElement : mapping.getElements()) {
            storeMappingElement(mappingElement);
        }
    }

    private void fillBaseTypeMap(String baseTypes) {
        // Each line is expected to be "path||baseType". A line without "||" makes splitElement[1]
        // throw ArrayIndexOutOfBoundsException. Only the path half is case-normalized.
        String[] split = StringUtils.split(StringUtils.defaultString(baseTypes), '\n');

        for (String element : split) {
            String[] splitElement = StringUtils.splitByWholeSeparator(element, "||");
            baseTypesByElementPath.put(getPath(splitElement[0]), splitElement[1]);
        }
    }

    /**
     * Stores all the mappings from a ModelMappingElement into one or more of the Element items, depending on what kind
     * of element it is. These contain all the information that is needed to interpret and process the items later, in a
     * way that is as efficient as possible.
     */
    private void storeMappingElement(final ModelMappingElement mappingElement) {
        if (mappingElement instanceof ModelObjectMappingElement) {
            final ModelObjectMappingElement mappingObjectElement = (ModelObjectMappingElement) mappingElement;
            // CHOICE and INHERITANCE elements are not stored themselves, but their children are
            // still walked below.
            if (mappingElement.getElementType() != ModelElementType.CHOICE
                    && mappingElement.getElementType() != ModelElementType.INHERITANCE) {
                final Map<String, String> paramMapping = Maps.newHashMap();
                final ModelMappingMicroflowCall customHandlerCall = mappingObjectElement.getCustomHandlerCall();
                if (customHandlerCall != null) {
                    for (final ModelMappingMicroflowCallParameter paramMappingElement : customHandlerCall
                            .getParameterMappings()) {
                        final String paramElementName = paramMappingElement.getParameter();
                        final String paramMicroflowName = paramMappingElement.getValueElementPath();
                        // The direction of the mapping depends on whether the value element path
                        // is already a known element. Because of this, parents must be stored
                        // before children for the lookup to be meaningful.
                        if (mappingElementsByPath.containsKey(getPath(paramMicroflowName))) {
                            paramMapping.put(getPath(paramElementName), paramMicroflowName);
                        } else {
                            // Only the last dotted segment is kept: for example
                            // "Module.Flow.Param" becomes "Param".
                            paramMapping.put(getPath(paramMicroflowName), paramElementName.substring(paramElementName.lastIndexOf(".") + 1));
                        }
                    }
                }
                final String path = getPath(mappingElement.getPath());
                final boolean required = mappingObjectElement.getMinOccurs() != 0;

                String microflow = "";

                if (mappingObjectElement.getObjectHandling() == ModelObjectHandlingEnum.CUSTOM) {
                    // getCustomHandlerCall is read without a null check, so a CUSTOM element must
                    // always have a handler call.
                    microflow = mappingObjectElement.getCustomHandlerCall().getMicroflow();
                }

                String associationName = mappingObjectElement.getAssociation();

                final ObjectElement objectMappingElement = new ObjectElement(path, required,
                        mappingObjectElement.getEntity(), associationName, microflow, paramMapping,
                        mappingObjectElement.getObjectHandling(), mappingObjectElement.getObjectHandlingBackup());

                // The first object element registered at a path wins, and later duplicates are
                // ignored.
                if (!mappingElementsByPath.containsKey(path)) {
                    mappingElementsByPath.put(path, objectMappingElement);
                }
            }
            for (final ModelMappingElement element : mappingObjectElement.getChildren()) {
                storeMappingElement(element);
            }
        } else if (mappingElement instanceof ModelValueMappingElement) {
            final ModelValueMappingElement mappingValueElement = (ModelValueMappingElement) mappingElement;
            final String attribute = Paths.getAttributeName(mappingValueElement.getAttribute());

            final ModelObjectMappingElement containerElement = mappingValueElement
                    .getContainerAsObjectMappingElement();
            final String containerPath = getPath(containerElement.getPath());
            // This relies on the containing object element having been stored before its value
            // children. The loop over children runs after the put, which guarantees that order.
            final ObjectElement container = (ObjectElement) mappingElementsByPath.get(containerPath);
            final String xmlPath = getPath(mappingElement.getPath());
            final boolean required = mappingValueElement.getMinOccurs() != 0;
            final ValueElement valueElement;

            if (mappingValueElement.getIsContent()) {
                // A content value is never a key and is not put into the path map; it is only
                // attached to its container.
                valueElement = new ValueElement(xmlPath, required, attribute, false, mappingValueElement.getConverter());
                container.contentsValueElement_$eq(valueElement);
            } else {
                valueElement = new ValueElement(xmlPath, required, attribute, mappingValueElement.getIsKey(), mappingValueElement.getConverter());
                mappingElementsByPath.put(xmlPath, valueElement);
            }

            container.valueElementsByXmlPath().put(valueElement.xmlPath(), valueElement);

            if (valueElement.isKey()) {
                container.keysByXmlPath().put(valueElement.xmlPath(), valueElement.connectedTo());
            }
        }
    }

    public boolean hasPathElement(String path) {
        return mappingElementsByPath.containsKey(path);
    }

    public Element getMappingByPath(String path) {
        return mappingElementsByPath.get(path);
    }

    public Map<String, Element> getMappingElements() {
        return mappingElementsByPath;
    }

    public boolean isWSDLMapping() {
        return isWSDLMapping;
    }

    public final boolean useTransaction() {
        return useTransaction;
    }

    public Map<String, String> getBaseTypesByElementPath() {
        return baseTypesByElementPath;
    }

    public String getPath(String path) {
        // Locale.ENGLISH keeps lower-casing independent of the default locale; for example, "ITEM"
        // becomes "item" even under a Turkish locale.
        return isCaseSensitive ? path : path.toLowerCase(Locale.ENGLISH);
    }

}
