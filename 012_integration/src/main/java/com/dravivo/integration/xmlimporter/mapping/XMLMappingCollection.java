/*
 * Builds an index of an XML import mapping, keyed by element path, for use during XML import. The
 * constructor records the mapping's flags, parses the base type table, then walks the object
 * mapping tree recursively. Each object element is stored before its children, so that nested
 * value mappings can attach to their container. Every path used as a key first passes through
 * getPath, which lowercases it unless matching is case sensitive.
 */
package com.dravivo.integration.xmlimporter.mapping;

import com.google.common.collect.Maps;
import com.dravivo.integration.model.importmappings.ModelImportMapping;
import com.dravivo.integration.model.importmappings.ModelObjectHandlingEnum;
import com.dravivo.integration.model.mappings.ModelMappingElement;
import com.dravivo.integration.model.mappings.ModelMappingMicroflowCall;
import com.dravivo.integration.model.mappings.ModelMappingMicroflowCallParameter;
import com.dravivo.integration.model.mappings.ModelObjectMappingElement;
import com.dravivo.integration.model.mappings.ModelValueMappingElement;
import com.dravivo.util.paths.Paths;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class XMLMappingCollection
{
  private final Map<String, Element> mappingElementsByPath = Maps.newHashMap();
  
  private final boolean isWSDLMapping;

  private final boolean useSubtransactionsForMicroflows;
  private final Map<String, String> baseTypesByElementPath = Maps.newHashMap();
  private final boolean isCaseSensitive;

  public XMLMappingCollection(ModelImportMapping modelMapping, final boolean isCaseSensitive)
  {
    this.isCaseSensitive = isCaseSensitive;
    // True for any WSDL file value other than the exact empty string, including null.
    this.isWSDLMapping = ! "".equals(modelMapping.getWsdlFile());
    this.useSubtransactionsForMicroflows = modelMapping.getUseSubtransactionsForMicroflows();
    this.fillBaseTypeMap(modelMapping.getBaseTypeTable());
        
    for (ModelObjectMappingElement meoe : modelMapping.getElements())
    {
      this.storeMappingElement(meoe);
    }
  }

  // Each line of the table has the form "elementPath||baseType"
  private void fillBaseTypeMap(String baseTypeTable)
  {
    // defaultString turns a null table into an empty one, and the char split yields no empty
    // tokens, so blank lines are skipped. For example, "Root/Item||string" stores the key
    // "root/item" (when case-insensitive) with the value "string". Base type values are not
    // normalized.
    String[] split = StringUtils.split(StringUtils.defaultString(baseTypeTable), '\n');
    for (String line : split)
    {
      String[] split2 = StringUtils.splitByWholeSeparator(line, "||");
      baseTypesByElementPath.put(getPath(split2[0]), split2[1]);
    }
  }
  
  private void storeMappingElement(ModelMappingElement element)
  {
    if (element instanceof ModelObjectMappingElement) {
      ModelObjectMappingElement objectMapping = (ModelObjectMappingElement)element;
      Map<String, String> pathMappings = Maps.newHashMap();
      ModelMappingMicroflowCall customHandlerCall = objectMapping.getCustomHandlerCall();
      if (customHandlerCall != null) {
        for (ModelMappingMicroflowCallParameter parameter : customHandlerCall.getParameterMappings()) {
          String parameterName = parameter.getParameter();
          String valueElementPath = parameter.getValueElementPath();
          // Already known paths are keyed by parameter, others by value path with the short parameter name
          if (mappingElementsByPath.containsKey(getPath(valueElementPath))) {
            pathMappings.put(getPath(parameterName), valueElementPath);
          } else {
            // The short name is the text after the last dot, so "Module.Flow.Param" becomes
            // "Param". A name with no dot is kept whole, because lastIndexOf gives -1 and the
            // substring starts at 0.
            pathMappings.put(getPath(valueElementPath), parameterName.substring(parameterName.lastIndexOf(".") + 1));
          }
        }
      }
      String path = getPath(element.getPath());
      // A minOccurs of 0 marks the element as optional, and any other value makes it required.
      boolean required = (objectMapping.getMinOccurs() != 0);
      // Only CUSTOM handling carries a microflow name. Every other handling mode gets the empty
      // string.
      String microflowName = (objectMapping.getObjectHandling() == ModelObjectHandlingEnum.CUSTOM)?objectMapping.getCustomHandlerCall().getMicroflow():"";
      ObjectElement objectElement = new ObjectElement(path, required , objectMapping.getEntity(), objectMapping.getAssociation(), microflowName, pathMappings, objectMapping.getObjectHandling(), objectMapping.getObjectHandlingBackup());
      
      // The element must be stored before recursing, because each child value mapping looks up
      // this object by its container path.
      this.mappingElementsByPath.put(path, objectElement);
      for (ModelMappingElement child : objectMapping.getChildren()) {
        this.storeMappingElement(child);
      }
    } else if (element instanceof ModelValueMappingElement) {
      ModelValueMappingElement valueMapping = (ModelValueMappingElement)element;
      String attributeName = Paths.getAttributeName(valueMapping.getAttribute());
      
      String path = getPath(valueMapping.getContainerAsObjectMappingElement().getPath());
      // The container is expected to be in the map already, since its object mapping was stored
      // before its children were visited.
      ObjectElement objectElement = (ObjectElement) this.mappingElementsByPath.get(path);
      
      String valuePath = getPath(element.getPath());
      boolean required = (valueMapping.getMinOccurs() != 0);
      
      ValueElement valueElement;
      // A content value is kept only as the object's contents element. It is never indexed by its
      // own path and is never a key.
      if (valueMapping.getIsContent()) {
        valueElement = new ValueElement(valuePath, required, attributeName, false, valueMapping.getConverter());
        objectElement.contentsValueElement_$eq(valueElement);
      } else {
        valueElement = new ValueElement(valuePath, required, attributeName, valueMapping.getIsKey(), valueMapping.getConverter());
        this.mappingElementsByPath.put(valuePath, valueElement);
      }
      // Content and non-content values alike are registered in the object's value map under their
      // XML path.
      objectElement.valueElementsByXmlPath().put(valueElement.xmlPath(), valueElement);
      if (valueElement.isKey()) {
        objectElement.keysByXmlPath().put(valueElement.xmlPath(), valueElement.connectedTo());
      }
    }
  }

  /**
   * The lookup does not normalize its argument, so callers should pass a path already run through
   * getPath.
   */
  public boolean hasPathElement(String path) {
    return this.mappingElementsByPath.containsKey(path);
  }

  public Element getMappingByPath(String path) {
    return this.mappingElementsByPath.get(path);
  }

  /**
   * Returns the internal map itself, so any change made by a caller alters this collection.
   */
  public Map<String, Element> getMappingElements() {
    return this.mappingElementsByPath;
  }

  public boolean isWSDLMapping() {
    return this.isWSDLMapping;
  }

  public final boolean mustUseSubtransactionsForMicroflows() {
    return this.useSubtransactionsForMicroflows;
  }
  

  public Map<String, String> getBaseTypesByElementPath() {
    return this.baseTypesByElementPath;
  }
  
  public String getPath(String path)
  {
    // A fixed English locale keeps lowercasing independent of the platform default. For example,
    // "Root/Item" becomes "root/item".
    return this.isCaseSensitive?path:path.toLowerCase(Locale.ENGLISH);
  }
  
}
