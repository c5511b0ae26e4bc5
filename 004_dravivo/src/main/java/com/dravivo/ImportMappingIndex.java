/*
 * Indexes an import mapping by element path for lookup while XML is imported. The constructor
 * records the schema and subtransaction settings, parses the base type table, then walks the
 * object mapping tree depth-first, storing object definitions and non-content value definitions
 * under their paths. Every stored key goes through normalizeKey, so when caseSensitive is false
 * keys are lowercased. hasElement and getElement look the path up unchanged, so callers must
 * normalize it first.
 */
package com.dravivo;

import com.google.common.collect.Maps;
import com.dravivo.integration.model.importmappings.ModelImportMapping;
import com.dravivo.integration.model.importmappings.ModelImportMappingWsdlRef;
import com.dravivo.integration.model.importmappings.ModelMappingElement;
import com.dravivo.integration.model.importmappings.ModelMicroflowCall;
import com.dravivo.integration.model.importmappings.ModelMicroflowCallParameterMapping;
import com.dravivo.integration.model.importmappings.ModelObjectHandlingEnum;
import com.dravivo.integration.model.importmappings.ModelObjectMappingElement;
import com.dravivo.integration.model.importmappings.ModelValueMappingElement;
import com.dravivo.util.paths.Paths;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ImportMappingIndex
{

	private final Map<String, ObjectMapping> elements = Maps.newHashMap();
	private final boolean wsdlSchema;
	private final boolean useSubtransactions;
	private final Map<String, String> baseTypes = Maps.newHashMap();
	private final boolean caseSensitive;

	public ImportMappingIndex(ModelImportMapping importMapping,
			boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
		this.wsdlSchema = importMapping.getSchemaRef() instanceof ModelImportMappingWsdlRef;
		this.useSubtransactions = importMapping
				.getUseSubtransactionsForMicroflows();
		String baseTypeTable = importMapping.getBaseTypeTable();
		parseBaseTypeTable(baseTypeTable);
		for (ModelObjectMappingElement element : importMapping.getElements()) {
			addElement(element);
		}
	}

	private void parseBaseTypeTable(String baseTypeTable) {
		// Runs of newlines count as one separator, so blank lines add no entries; each line is
		// then split on "||" into key and value, e.g. "A||b" maps key a to b when the index is not
		// case sensitive.
		String[] split = StringUtils.split(baseTypeTable, '\n');
		for (String string : split) {
			String[] typeMapping = StringUtils
					.splitByWholeSeparator(string, "||");
			baseTypes.put(normalizeKey(typeMapping[0]), typeMapping[1]);
		}
	}

	private void addElement(ModelMappingElement child) {
		if (child instanceof ModelObjectMappingElement) {
			ModelObjectMappingElement element = (ModelObjectMappingElement) child;
			Map<String, String> handlerParameters = Maps.newHashMap();
			ModelMicroflowCall customHandlerCall = element
					.getCustomHandlerCall();
			if (customHandlerCall != null) {
				for (ModelMicroflowCallParameterMapping param : customHandlerCall
						.getParameterMappings()) {
					String parameter = param.getParameter();
					String valueElementPath = param.getValueElementPath();
					// A parameter whose value path is already indexed is keyed by its normalized
					// parameter name, with the raw path as value; otherwise the normalized value
					// path maps to the parameter name after its last dot, e.g. X.Y gives Y, and a
					// name without a dot is kept whole.
					if (elements.containsKey(normalizeKey(valueElementPath))) {
						handlerParameters.put(normalizeKey(parameter),
								valueElementPath);
					} else {
						handlerParameters.put(normalizeKey(valueElementPath),
								parameter.substring(parameter.lastIndexOf(".")+1));
					}
				}
			}
			String objectKey = normalizeKey(element.getPath());
			// Occurrence text starting with 0 yields false here; any other text yields true.
			boolean optional = !element.getOccurrence().startsWith("0");
			// Only CUSTOM handling names a microflow; every other handling stores an empty string.
			String mf = element.getObjectHandling() == ModelObjectHandlingEnum.CUSTOM ? element
					.getCustomHandlerCall().getMicroflow() : "";
			ObjectMappingDefinition objectDef = new ObjectMappingDefinition(
					objectKey, optional, element.getEntity(),
					element.getAssociation(), mf, handlerParameters,
					element.getObjectHandling(), element.getObjectHandlingBackup());
			// The object is stored before its children are visited, so value children can find it
			// under their container path.
			elements.put(objectKey, objectDef);
			for (ModelMappingElement c : element.getChildren()) {
				// recursively resolve the children
				addElement(c);
			}
		} else if (child instanceof ModelValueMappingElement) {
			ModelValueMappingElement val = (ModelValueMappingElement) child;
			String memberName = Paths.getAttributeName(val.getAttribute());
			String parentPath = normalizeKey(val.getContainerAsObjectMappingElement().getPath());
			ObjectMappingDefinition parentElement = (ObjectMappingDefinition) elements.get(parentPath);
			String key = normalizeKey(child.getPath());
			boolean optional = !val.getOccurrence().startsWith("0");
			ValueMappingDefinition valMapping;
			// Content values are attached to the parent, never indexed by path and never keys;
			// other values are indexed under their own path and keep their key flag.
			if (val.getIsContent()) {
				valMapping = new ValueMappingDefinition(key, optional, memberName, false, val.getConverter());
				parentElement.addContent(valMapping);
			} else {
				valMapping = new ValueMappingDefinition(key, optional, memberName, val.getIsKey(), val.getConverter());
				elements.put(key, valMapping);
			}
			// Every value is also listed in its parent by name, and key values additionally
			// register their converter there.
			parentElement.getValues().put(valMapping.getName(), valMapping);
			if (valMapping.isKey()) {
				parentElement.getConverters().put(valMapping.getName(),
						valMapping.getConverter());
			}
		}
	}

	public boolean hasElement(String path) {
		return elements.containsKey(path);
	}

	public ObjectMapping getElement(String key) {
		return elements.get(key);
	}

	public Map<String, ObjectMapping> getElements() {
		return elements;
	}

	public boolean isWsdl() {
		return wsdlSchema;
	}

	public final boolean isUseSubtransactions() {
		return useSubtransactions;
	}

	public Map<String, String> getBaseTypes() {
		return baseTypes;
	}

	/**
	 * Lowercases with the English locale so the key does not depend on the default locale.
	 */
	public String normalizeKey(String pathpart) {
		return caseSensitive ? pathpart : pathpart.toLowerCase(Locale.ENGLISH);
	}

}
