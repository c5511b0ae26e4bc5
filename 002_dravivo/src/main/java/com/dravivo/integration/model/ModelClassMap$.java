/*
 * Maps model type names, each written as a group and a type joined by '$', to the Java classes
 * that represent those model elements. The single instance is created once by the static
 * initializer, which reaches it through MODULE$. The table is filled in the constructor and never
 * rebuilt afterwards. Callers use MODULE$.classes() and look a class up by its exact,
 * case-sensitive name. A type part can occur in two groups, such as ObjectMappingElement under
 * ExportMappings and under ImportMappings; the two names resolve to different classes in different
 * packages.
 */
package com.dravivo.integration.model;

import com.dravivo.integration.model.appservices.ModelAppServiceAction;
import com.dravivo.integration.model.appservices.ModelAppServiceActionParameterMapping;
import com.dravivo.integration.model.exportmappings.ModelChoiceMappingElement;
import com.dravivo.integration.model.exportmappings.ModelExportMapping;
import com.dravivo.integration.model.exportmappings.ModelObjectMappingElement;
import com.dravivo.integration.model.exportmappings.ModelValueMappingElement;
import com.dravivo.integration.model.exportxmlaction.ModelFileDocumentExport;
import com.dravivo.integration.model.exportxmlaction.ModelStringExport;
import com.dravivo.integration.model.importmappings.ModelImportMapping;
import com.dravivo.integration.model.mappings.ModelMappingMicroflowCallImpl;
import com.dravivo.integration.model.mappings.ModelMicroflowCallParameterMappingImpl;
import com.dravivo.integration.model.microflows.ModelAppServiceCallAction;
import com.dravivo.integration.model.microflows.ModelCallWebServiceAction;
import com.dravivo.integration.model.microflows.ModelComplexRequestHandling;
import com.dravivo.integration.model.microflows.ModelCustomRequestHandling;
import com.dravivo.integration.model.microflows.ModelExportXmlAction;
import com.dravivo.integration.model.microflows.ModelHttpConfiguration;
import com.dravivo.integration.model.microflows.ModelHttpHeaderEntry;
import com.dravivo.integration.model.microflows.ModelImportMappingCall;
import com.dravivo.integration.model.microflows.ModelImportXmlAction;
import com.dravivo.integration.model.microflows.ModelMappingRequestHandling;
import com.dravivo.integration.model.microflows.ModelResultHandling;
import com.dravivo.integration.model.microflows.ModelSimpleRequestHandling;
import com.dravivo.integration.model.microflows.ModelWebServiceOperationComplexParameterMapping;
import com.dravivo.integration.model.microflows.ModelWebServiceOperationSimpleParameterMapping;
import com.dravivo.integration.model.projects.ModelImportedComponent;
import com.dravivo.integration.model.webservices.ModelDataAssociation;
import com.dravivo.integration.model.webservices.ModelDataAttribute;
import com.dravivo.integration.model.webservices.ModelImportedService;
import com.dravivo.integration.model.webservices.ModelOperationInfo;
import com.dravivo.integration.model.webservices.ModelPartEncoding;
import com.dravivo.integration.model.webservices.ModelProvidedService;
import com.dravivo.integration.model.webservices.ModelPublishedNewService;
import com.dravivo.integration.model.webservices.ModelPublishedOperation;
import com.dravivo.integration.model.webservices.ModelPublishedParameter;
import com.dravivo.integration.model.webservices.ModelPublishedService;
import com.dravivo.integration.model.webservices.ModelPublishedServiceBase;
import com.dravivo.integration.model.webservices.ModelRpcMessagePartElement;
import com.dravivo.integration.model.webservices.ModelRpcOperationElement;
import com.dravivo.integration.model.webservices.ModelServiceInfo;
import com.dravivo.integration.model.webservices.ModelVersionedService;
import com.dravivo.integration.model.webservices.ModelWsdlDescription;
import com.dravivo.integration.model.xmlschemas.ModelXmlSchema;
import com.dravivo.integration.model.xmlschemas.ModelXmlSchemaContents;
import com.dravivo.modelstorage.ModelElement;

import java.util.Map;

import scala.Predef;
import scala.Predef$;
import scala.Tuple2;
import scala.collection.JavaConversions$;

public final class ModelClassMap$ {
  /**
   * Holds the one instance. Reading this field from another class first triggers class
   * initialization, which runs the static block and so the constructor that sets it.
   */
  public static ModelClassMap$ MODULE$;
  /**
   * Name-to-class table, final and assigned once in the constructor; its declared values are Class
   * objects bounded by ModelElement.
   */
  private final Map<String, Class<? extends ModelElement>> classes;
  
  static {
    // This block does not keep the new instance itself; the constructor publishes it by assigning
    // MODULE$.
    new ModelClassMap$();
  }
  
  /**
   * Returns the same map on every call. It wraps an immutable Scala map, so a missing name yields
   * null and changing the map through put is not supported. Example:
   * classes().get("XmlSchemas$XmlSchema") returns ModelXmlSchema.class, while "XmlSchema" alone
   * returns null because every key carries its group prefix.
   */
  public Map<String, Class<? extends ModelElement>> classes() {
	return this.classes;
  }
  
  /**
   * Private, so the static initializer is the only place an instance is created.
   */
  private ModelClassMap$()
  {
    // Set before the table is built; nothing later in the constructor reads it.
    MODULE$ = this;
    
    // Each ArrowAssoc(name) -> class call yields a Tuple2 of the name and the class. The tuples
    // fill an array that wrapRefArray turns into a sequence for Predef.Map().apply, which builds
    // an immutable Scala map. mapAsJavaMap then presents that map as a java.util.Map. If a name
    // appeared twice, Map.apply would keep the later pair; every name listed here is distinct.
    // With this many entries the Scala map is hash based, so iteration order does not follow the
    // order written here.
    this.classes = JavaConversions$.MODULE$.mapAsJavaMap((scala.collection.Map)Predef$.MODULE$.Map().apply(Predef$.MODULE$.wrapRefArray((Object[])new Tuple2[] { Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("AppServices$AppServiceAction"), ModelAppServiceAction.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("AppServices$AppServiceActionParameterMapping"), ModelAppServiceActionParameterMapping.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("ExportMappings$ChoiceMappingElement"), ModelChoiceMappingElement.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("ExportMappings$ExportMapping"), ModelExportMapping.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("ExportMappings$ObjectMappingElement"), ModelObjectMappingElement.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("ExportMappings$ValueMappingElement"), ModelValueMappingElement.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("ExportXmlAction$FileDocumentExport"), ModelFileDocumentExport.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("ExportXmlAction$StringExport"), ModelStringExport.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("ImportMappings$ImportMapping"), ModelImportMapping.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("ImportMappings$ObjectMappingElement"), com.dravivo.integration.model.importmappings.ModelObjectMappingElement.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("ImportMappings$ValueMappingElement"), com.dravivo.integration.model.importmappings.ModelValueMappingElement.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("Mappings$MappingMicroflowCallImpl"), ModelMappingMicroflowCallImpl.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("Mappings$MicroflowCallParameterMappingImpl"), ModelMicroflowCallParameterMappingImpl.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("Microflows$AppServiceCallAction"), ModelAppServiceCallAction.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("Microflows$CallWebServiceAction"), ModelCallWebServiceAction.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("Microflows$ComplexRequestHandling"), ModelComplexRequestHandling.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("Microflows$CustomRequestHandling"), ModelCustomRequestHandling.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("Microflows$ExportXmlAction"), ModelExportXmlAction.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("Microflows$HttpConfiguration"), ModelHttpConfiguration.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("Microflows$HttpHeaderEntry"), ModelHttpHeaderEntry.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("Microflows$ImportMappingCall"), ModelImportMappingCall.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("Microflows$ImportXmlAction"), ModelImportXmlAction.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("Microflows$MappingRequestHandling"), ModelMappingRequestHandling.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("Microflows$ResultHandling"), ModelResultHandling.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("Microflows$SimpleRequestHandling"), ModelSimpleRequestHandling.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("Microflows$WebServiceOperationComplexParameterMapping"), ModelWebServiceOperationComplexParameterMapping.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("Microflows$WebServiceOperationSimpleParameterMapping"), ModelWebServiceOperationSimpleParameterMapping.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("Projects$ImportedComponent"), ModelImportedComponent.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("WebServices$DataAssociation"), ModelDataAssociation.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("WebServices$DataAttribute"), ModelDataAttribute.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("WebServices$ImportedService"), ModelImportedService.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("WebServices$OperationInfo"), ModelOperationInfo.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("WebServices$PartEncoding"), ModelPartEncoding.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("WebServices$ProvidedService"), ModelProvidedService.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("WebServices$PublishedNewService"), ModelPublishedNewService.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("WebServices$PublishedOperation"), ModelPublishedOperation.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("WebServices$PublishedParameter"), ModelPublishedParameter.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("WebServices$PublishedService"), ModelPublishedService.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("WebServices$PublishedServiceBase"), ModelPublishedServiceBase.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("WebServices$RpcMessagePartElement"), ModelRpcMessagePartElement.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("WebServices$RpcOperationElement"), ModelRpcOperationElement.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("WebServices$ServiceInfo"), ModelServiceInfo.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("WebServices$VersionedService"), ModelVersionedService.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("WebServices$WsdlDescription"), ModelWsdlDescription.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("XmlSchemas$XmlSchema"), ModelXmlSchema.class), 
      Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc("XmlSchemas$XmlSchemaContents"), ModelXmlSchemaContents.class) })));
  }
}
