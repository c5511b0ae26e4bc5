/*
 * Builds a lookup index over an import mapping tree, keyed by element path, plus a table of base
 * type names parsed from text. The constructor walks each top-level object element depth-first. It
 * turns object elements into ObjectMapping entries and attaches value elements to their
 * container's ObjectMapping, which must already be indexed. Keys pass through normalizeName, so
 * with a case-insensitive index callers must normalize paths before lookups.
 */
package com.dravivo;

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

public class ImportMappingIndex {

	/**
	 * Elements by normalized path
	 */
	private final Map<String, MappingElement> elements;

	// Whether an XML schema is given
	private final boolean xmlSchemaSet;

	// Whether the import mapping uses subtransactions for microflows
	private final boolean subtransactions;

	/**
	 * Base type table entries, keyed by normalized name
	 */
	private final Map<String, String> baseTypes;

	/**
	 * Whether the element paths are case sensitive
	 */
	private final boolean caseSensitive;

	public ImportMappingIndex(ModelImportMapping mapping, boolean caseSensitive)
	{
		// caseSensitive is assigned before the table is parsed and the elements are added, because
		// both steps key their maps through normalizeName.
		this.elements = Maps.newHashMap();
		this.baseTypes = Maps.newHashMap();
		this.caseSensitive = caseSensitive;

		// Only an exact empty string means no schema; a null from xmlSchema() counts as set.
		this.xmlSchemaSet = !"".equals(mapping.xmlSchema());
		this.subtransactions = mapping.getUseSubtransactionsForMicroflows();

		parseBaseTypeTable(mapping.getBaseTypeTable());

		for (ModelObjectMappingElement element : mapping.getElements()) {
			addElement(element);
		}
	}

	/**
	 * Parse the basetype table from a string
	 */
	private void parseBaseTypeTable(String table)
	{
		// StringUtils.split merges adjacent newlines, so blank lines are skipped; for example
		// "Text||String" yields key "text" (case-insensitive index) mapped to "String".
		for (String line : StringUtils.split(table, '\n'))
		{
			// Each line holds two names separated by ||
			String[] parts = StringUtils.splitByWholeSeparator(line, "||");
			// Each line must contain the separator, or parts[1] is out of range; parts after the
			// second are ignored, and a repeated name keeps the last line's value.
			baseTypes.put(this.normalizeName(parts[0]), parts[1]);
		}
	}

	private void addElement(ModelMappingElement element)
	{
		if (element instanceof ModelObjectMappingElement)
		{
			ModelObjectMappingElement objectElement = (ModelObjectMappingElement)element;

			Map<String, String> paramMap = Maps.newHashMap();

			ModelMappingMicroflowCall call = objectElement.getCustomHandlerCall();
			if (call != null) {
				// The containsKey test sees only elements added before this one, such as ancestors
				// and earlier siblings, never this element's children. Example, case-insensitive:
				// parameter "M.Flow.Name" with value path "/A/B" not yet indexed gives key "/a/b"
				// mapped to "Name"; with "/A/B" indexed it gives key "m.flow.name" mapped to
				// "/A/B".
				for (ModelMappingMicroflowCallParameter parameter : call.getParameterMappings())
				{
					String paramName = parameter.getParameter();
					String valuePath = parameter.getValueElementPath();

					// If the value element is itself mapped, map the parameter to its path;
					// otherwise map the path to the bare parameter name.
					if (elements.containsKey(this.normalizeName(valuePath)))
					{
						paramMap.put(this.normalizeName(paramName), valuePath);
					} else {
						paramMap.put(this.normalizeName(valuePath), paramName.substring(paramName.lastIndexOf(".")+1));
					}
				}
			}

			String path = this.normalizeName(element.getPath());
			boolean exists =  objectElement.getMinOccurs() != 0;
			// With CUSTOM handling the custom handler call must be present; other handling modes
			// store an empty microflow name.
			String microflowName = objectElement.getObjectHandling() == ModelObjectHandlingEnum.CUSTOM
					? objectElement.getCustomHandlerCall().getMicroflow() : "";
			ObjectMapping mapped = new ObjectMapping(
					path, exists,
					objectElement.getEntity(), objectElement.getAssociation(),
					microflowName,
					paramMap,
					objectElement.getObjectHandling(),
					objectElement.getObjectHandlingBackup());

			// Stored before the children are visited, because a child value element finds its
			// container by path; an already indexed path is replaced.
			elements.put(path, mapped);

			// Recursively add the children as well
			for (ModelMappingElement child : objectElement.getChildren()) {
				addElement(child);
			}
		}
		else if (element instanceof ModelValueMappingElement)
		{
			ModelValueMappingElement valueElement = (ModelValueMappingElement)element;

			String attributeName = Paths.getAttributeName(valueElement.getAttribute());
			String containerPath = this.normalizeName(valueElement.getContainerAsObjectMappingElement().getPath());

			// The container must already be indexed as an ObjectMapping, or the cast fails or
			// objectMapping is null.
			ObjectMapping objectMapping = (ObjectMapping)elements.get(containerPath);

			String path = this.normalizeName(element.getPath());
			boolean exists = valueElement.getMinOccurs() != 0;

			ValueMapping mapped;
			// A content value is never a key and is not indexed under its own path; it is
			// reachable only through its container.
			if (valueElement.getIsContent()) {
				mapped = new ValueMapping(path, exists, attributeName, false, valueElement.getConverter());
				objectMapping.setContentMapping(mapped);
			} else {
				mapped = new ValueMapping(path, exists, attributeName, valueElement.getIsKey(), valueElement.getConverter());
				elements.put(path, mapped);
			}

			objectMapping.getValueMappings().put(mapped.getPath(), mapped);
			if (mapped.isKey())
				objectMapping.getKeyAttributes().put(mapped.getPath(), mapped.getAttributeName());
		}
	}

	/**
	 * Looks the path up as given; with a case-insensitive index pass it through normalizeName
	 * first, since "/Root" is stored as "/root".
	 */
	public boolean hasElement(String path)
	{
		return elements.containsKey(path);
	}

	public MappingElement getElement(String path)
	{
		return this.elements.get(path);
	}

	/**
	 * Returns the index's own map, so changes made by callers alter the index.
	 */
	public Map<String, MappingElement> getElements()
	{
		return this.elements;
	}

	public boolean hasXmlSchema()
	{
		return xmlSchemaSet;
	}

	public final boolean usesSubtransactions()
	{
		return subtransactions;
	}

	public Map<String, String> getBaseTypes()
	{
		return this.baseTypes;
	}

	public String normalizeName(String name)
	{
		// Locale.ENGLISH keeps lowercasing independent of the default locale.
		return this.caseSensitive ? name : name.toLowerCase(Locale.ENGLISH);
	}
}
