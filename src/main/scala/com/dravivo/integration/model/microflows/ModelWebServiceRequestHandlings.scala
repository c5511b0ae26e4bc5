/*
 * Models the request side of a web service call as data read from the model store. Four
 * ModelRequestHandling kinds cover simple parameters, advanced parameters, one export mapping and
 * a custom template; the two parameter kinds hold lists of mappings that share
 * ModelWebServiceOperationParameterMapping. Each companion apply builds an instance from ModelData
 * by the property names in the constructor's annotations, with list properties read as the
 * annotation's elementType. The getters turn optional digit limits into -1 and an absent mapping
 * name into an empty string, so they hand Java callers no Option.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType
import com.dravivo.model.microflows.ModelStringTemplate
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

import scala.jdk.CollectionConverters._

/**
 * The request handlings of a web service call: simple parameters, advanced parameters (with
 * expressions or export mappings), one export mapping, or a custom template.
 */
case class ModelSimpleRequestHandling(id: UUID,
                                      @ModelProperty(name = "ParameterMappings", elementType = classOf[ModelWebServiceOperationSimpleParameterMapping])
                                      parameterMappings: IndexedSeq[ModelWebServiceOperationSimpleParameterMapping],
                                      @ModelProperty(name = "NullValueOption") nullValueOption: ModelNullValueOption,
                                      container: LazyContainer)
  extends ModelRequestHandling {
  /**
   * java.util.List is invariant, so a list of simple mappings is not a list of the trait; mapping
   * each element to the trait first gives the wider element type. The result wraps a new sequence,
   * and changes to it throw UnsupportedOperationException.
   */
  def getParameterMappings: java.util.List[ModelWebServiceOperationParameterMapping] =
    parameterMappings.map(m => m: ModelWebServiceOperationParameterMapping).asJava
  def getNullValueOption: ModelNullValueOption = nullValueOption
}

object ModelSimpleRequestHandling {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelSimpleRequestHandling =
    // ParameterMappings is read as ModelWebServiceOperationSimpleParameterMapping elements, the
    // class named in its annotation.
    new ModelSimpleRequestHandling(id, data("ParameterMappings"), data("NullValueOption"), container)
}

/**
 * Like simple handling, but each parameter may be filled by an export mapping instead of an
 * expression.
 */
case class ModelAdvancedRequestHandling(id: UUID,
                                        @ModelProperty(name = "ParameterMappings", elementType = classOf[ModelWebServiceOperationAdvancedParameterMapping])
                                        parameterMappings: IndexedSeq[ModelWebServiceOperationAdvancedParameterMapping],
                                        @ModelProperty(name = "NullValueOption") nullValueOption: ModelNullValueOption,
                                        container: LazyContainer)
  extends ModelRequestHandling {
  /**
   * Keeps the advanced element type, so callers reach getParameterName and getMapping without a
   * cast; no copy is made before wrapping.
   */
  def getParameterMappings: java.util.List[ModelWebServiceOperationAdvancedParameterMapping] = parameterMappings.asJava
  def getNullValueOption: ModelNullValueOption = nullValueOption
}

object ModelAdvancedRequestHandling {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelAdvancedRequestHandling =
    new ModelAdvancedRequestHandling(id, data("ParameterMappings"), data("NullValueOption"), container)
}

/**
 * The whole request part comes from one export mapping applied to the named variable, with no
 * per-parameter mappings.
 */
case class ModelMappingRequestHandling(id: UUID,
                                       @ModelProperty(name = "Mapping") mapping: String,
                                       @ModelProperty(name = "MappingArgumentVariableName") mappingArgumentVariableName: String,
                                       container: LazyContainer)
  extends ModelRequestHandling {
  def getMapping: String = mapping
  def getMappingArgumentVariableName: String = mappingArgumentVariableName
}

object ModelMappingRequestHandling {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelMappingRequestHandling =
    new ModelMappingRequestHandling(id, data("Mapping"), data("MappingArgumentVariableName"), container)
}

/**
 * The request part is the text the string template gives, with no mappings.
 */
case class ModelCustomRequestHandling(id: UUID,
                                      @ModelProperty(name = "Template") template: ModelStringTemplate,
                                      container: LazyContainer)
  extends ModelRequestHandling {
  def getTemplate: ModelStringTemplate = template
}

object ModelCustomRequestHandling {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelCustomRequestHandling =
    new ModelCustomRequestHandling(id, data("Template"), container)
}

/**
 * Which value goes where in the request: Argument is an expression, ParameterPath the full path of
 * the element (or attribute) it fills.
 */
trait ModelWebServiceOperationParameterMapping extends ModelElement {
  /**
   * Each case class implements these through its constructor fields of the same names.
   */
  def isChecked: Boolean
  def argument: String
  def parameterPath: String
  def isOptional: Boolean
  def nillable: Boolean
  def fractionDigits: Option[Int]
  def totalDigits: Option[Int]
  def xmlPrimitiveType: ModelXmlPrimitiveType
  def isXmlAttribute: Boolean

  /**
   * Java-style getters over the abstract members, shared by both mapping kinds so callers can
   * treat them alike.
   */
  def getIsChecked: Boolean = isChecked
  def getArgument: String = argument
  def getParameterPath: String = parameterPath
  def getIsOptional: Boolean = isOptional
  def getNillable: Boolean = nillable
  /** -1 when not limited. */
  def getFractionDigits: Int = fractionDigits.getOrElse(-1)
  /**
   * Same rule as the fraction digits: Some(10) gives 10, None gives -1.
   */
  def getTotalDigits: Int = totalDigits.getOrElse(-1)
  def getXmlPrimitiveType: ModelXmlPrimitiveType = xmlPrimitiveType
  def getIsXmlAttribute: Boolean = isXmlAttribute
}

/**
 * The simple kind: the fields of the trait and nothing more, always filled from the Argument
 * expression.
 */
case class ModelWebServiceOperationSimpleParameterMapping(id: UUID,
                                                          @ModelProperty(name = "IsChecked") isChecked: Boolean,
                                                          @ModelProperty(name = "Argument") argument: String,
                                                          @ModelProperty(name = "ParameterPath") parameterPath: String,
                                                          @ModelProperty(name = "IsOptional") isOptional: Boolean,
                                                          @ModelProperty(name = "Nillable") nillable: Boolean,
                                                          @ModelProperty(name = "FractionDigits") fractionDigits: Option[Int],
                                                          @ModelProperty(name = "TotalDigits") totalDigits: Option[Int],
                                                          @ModelProperty(name = "XmlPrimitiveType") xmlPrimitiveType: ModelXmlPrimitiveType,
                                                          @ModelProperty(name = "IsXmlAttribute") isXmlAttribute: Boolean,
                                                          container: LazyContainer)
  extends ModelWebServiceOperationParameterMapping

object ModelWebServiceOperationSimpleParameterMapping {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelWebServiceOperationSimpleParameterMapping =
    // Reads the nine annotated properties in constructor order; FractionDigits and TotalDigits
    // land as Option[Int].
    new ModelWebServiceOperationSimpleParameterMapping(id, data("IsChecked"), data("Argument"), data("ParameterPath"), data("IsOptional"),
      data("Nillable"), data("FractionDigits"), data("TotalDigits"), data("XmlPrimitiveType"), data("IsXmlAttribute"), container)
}

/**
 * A parameter of advanced request handling: filled from the Argument expression, or, when Mapping
 * is set, by that export mapping from the variable MappingArgumentVariableName. ParameterName is
 * the full path of the parameter's element.
 */
case class ModelWebServiceOperationAdvancedParameterMapping(id: UUID,
                                                            @ModelProperty(name = "IsChecked") isChecked: Boolean,
                                                            @ModelProperty(name = "Argument") argument: String,
                                                            @ModelProperty(name = "ParameterPath") parameterPath: String,
                                                            @ModelProperty(name = "ParameterName") parameterName: String,
                                                            @ModelProperty(name = "Mapping") mapping: String,
                                                            @ModelProperty(name = "MappingArgumentVariableName") mappingArgumentVariableName: String,
                                                            @ModelProperty(name = "IsOptional") isOptional: Boolean,
                                                            @ModelProperty(name = "Nillable") nillable: Boolean,
                                                            @ModelProperty(name = "FractionDigits") fractionDigits: Option[Int],
                                                            @ModelProperty(name = "TotalDigits") totalDigits: Option[Int],
                                                            @ModelProperty(name = "XmlPrimitiveType") xmlPrimitiveType: ModelXmlPrimitiveType,
                                                            @ModelProperty(name = "IsXmlAttribute") isXmlAttribute: Boolean,
                                                            container: LazyContainer)
  extends ModelWebServiceOperationParameterMapping {
  /**
   * Returned as stored, with no default.
   */
  def getParameterName: String = parameterName
  /** Empty when the parameter is filled from its expression. */
  def getMapping: String = Option(mapping).getOrElse("")
  /**
   * Returned as stored, without the empty-string default getMapping applies.
   */
  def getMappingArgumentVariableName: String = mappingArgumentVariableName
}

object ModelWebServiceOperationAdvancedParameterMapping {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelWebServiceOperationAdvancedParameterMapping =
    // Reads the twelve annotated properties in constructor order; Mapping may come back null,
    // which getMapping turns into an empty string.
    new ModelWebServiceOperationAdvancedParameterMapping(id, data("IsChecked"), data("Argument"), data("ParameterPath"), data("ParameterName"),
      data("Mapping"), data("MappingArgumentVariableName"), data("IsOptional"), data("Nillable"), data("FractionDigits"),
      data("TotalDigits"), data("XmlPrimitiveType"), data("IsXmlAttribute"), container)
}
