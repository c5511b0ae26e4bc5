/*
 * Builds a lookup table from model element type names, each written as a group name and an element
 * name joined by a dollar sign, to the Java classes in the integration model packages that
 * represent them. One instance is made when the class is initialized and published through the
 * static MODULE$ field, and callers reach the table through MODULE$.classes(). The table is
 * assembled once from Scala pairs with the Predef helpers and then handed to Java code through
 * JavaConversions. Nothing in the class changes it after construction. A lookup by a name that is
 * not among the 51 entries yields null.
 */
package com.dravivo.integration.model;

import com.dravivo.integration.model.appservices.ModelAppServiceAction;
import com.dravivo.integration.model.appservices.ModelAppServiceActionParameterMapping;
import com.dravivo.integration.model.exportmappings.ModelChoiceMappingElement;
import com.dravivo.integration.model.exportmappings.ModelEntitySource;
import com.dravivo.integration.model.exportmappings.ModelExportMapping;
import com.dravivo.integration.model.exportmappings.ModelMicroflowCall;
import com.dravivo.integration.model.exportmappings.ModelMicroflowCallParameterMapping;
import com.dravivo.integration.model.exportmappings.ModelObjectMappingElement;
import com.dravivo.integration.model.exportmappings.ModelValueMappingElement;
import com.dravivo.integration.model.exportxmlaction.ModelFileDocumentExport;
import com.dravivo.integration.model.exportxmlaction.ModelStringExport;
import com.dravivo.integration.model.importmappings.ModelImportMapping;
import com.dravivo.integration.model.importmappings.ModelImportMappingWsdlRef;
import com.dravivo.integration.model.importmappings.ModelImportMappingXmlSchemaRef;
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

/**
 * Holds the single table and the static reference to its owning instance. The class is final and
 * its constructor private, so the static initializer is the only place in this code where an
 * instance is created.
 */
public final class ModelClassMap$ {

  // Singleton instance, created when the class is loaded
  static {
    // The result of new needs no variable, because the constructor itself assigns MODULE$. The JVM
    // runs this block once per class loader, under its initialization lock, so one instance is
    // built even when several threads touch the class at the same moment.
    new ModelClassMap$();
  }

  // Maps model element type names to the classes that represent them
  private ModelClassMap$() {
    // MODULE$ is set before classes is filled. Until the next statement completes,
    // MODULE$.classes() would return null, though nothing else runs in between inside this
    // constructor.
    MODULE$ = this;
    // Each pair is built with the Scala arrow helper as name -> class, wrapped into a sequence and
    // given to Predef Map.apply, which yields an immutable Scala map. mapAsJavaMap then wraps that
    // map as a java.util.Map view instead of copying it. The group prefix keeps same-named classes
    // apart: ExportMappings$MicroflowCall and ImportMappings$MicroflowCall map to different
    // packages, as do MicroflowCallParameterMapping, ObjectMappingElement and ValueMappingElement.
    // No key repeats here; if one did, Map.apply would keep the later pair.
    classes = JavaConversions$.MODULE$.mapAsJavaMap((scala.collection.Map)Predef$.MODULE$.Map().apply(Predef$.MODULE$.wrapRefArray((Object[])new Tuple2[] {Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("AppServices$AppServiceAction"), ModelAppServiceAction.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("AppServices$AppServiceActionParameterMapping"), ModelAppServiceActionParameterMapping.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("ExportMappings$ChoiceMappingElement"), ModelChoiceMappingElement.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("ExportMappings$EntitySource"), ModelEntitySource.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("ExportMappings$ExportMapping"), ModelExportMapping.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("ExportMappings$MicroflowCall"), ModelMicroflowCall.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("ExportMappings$MicroflowCallParameterMapping"), ModelMicroflowCallParameterMapping.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("ExportMappings$ObjectMappingElement"), ModelObjectMappingElement.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("ExportMappings$ValueMappingElement"), ModelValueMappingElement.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("ExportXmlAction$FileDocumentExport"), ModelFileDocumentExport.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("ExportXmlAction$StringExport"), ModelStringExport.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("ImportMappings$ImportMapping"), ModelImportMapping.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("ImportMappings$ImportMappingWsdlRef"), ModelImportMappingWsdlRef.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("ImportMappings$ImportMappingXmlSchemaRef"), ModelImportMappingXmlSchemaRef.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("ImportMappings$MicroflowCall"), com.dravivo.integration.model.importmappings.ModelMicroflowCall.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("ImportMappings$MicroflowCallParameterMapping"), com.dravivo.integration.model.importmappings.ModelMicroflowCallParameterMapping.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("ImportMappings$ObjectMappingElement"), com.dravivo.integration.model.importmappings.ModelObjectMappingElement.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("ImportMappings$ValueMappingElement"), com.dravivo.integration.model.importmappings.ModelValueMappingElement.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("Microflows$AppServiceCallAction"), ModelAppServiceCallAction.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("Microflows$CallWebServiceAction"), ModelCallWebServiceAction.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("Microflows$ComplexRequestHandling"), ModelComplexRequestHandling.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("Microflows$CustomRequestHandling"), ModelCustomRequestHandling.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("Microflows$ExportXmlAction"), ModelExportXmlAction.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("Microflows$HttpConfiguration"), ModelHttpConfiguration.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("Microflows$HttpHeaderEntry"), ModelHttpHeaderEntry.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("Microflows$ImportMappingCall"), ModelImportMappingCall.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("Microflows$ImportXmlAction"), ModelImportXmlAction.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("Microflows$MappingRequestHandling"), ModelMappingRequestHandling.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("Microflows$ResultHandling"), ModelResultHandling.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("Microflows$SimpleRequestHandling"), ModelSimpleRequestHandling.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("Microflows$WebServiceOperationComplexParameterMapping"), ModelWebServiceOperationComplexParameterMapping.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("Microflows$WebServiceOperationSimpleParameterMapping"), ModelWebServiceOperationSimpleParameterMapping.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("Projects$ImportedComponent"), ModelImportedComponent.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("WebServices$DataAssociation"), ModelDataAssociation.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("WebServices$DataAttribute"), ModelDataAttribute.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("WebServices$ImportedService"), ModelImportedService.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("WebServices$OperationInfo"), ModelOperationInfo.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("WebServices$PartEncoding"), ModelPartEncoding.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("WebServices$ProvidedService"), ModelProvidedService.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("WebServices$PublishedNewService"), ModelPublishedNewService.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("WebServices$PublishedOperation"), ModelPublishedOperation.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("WebServices$PublishedParameter"), ModelPublishedParameter.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("WebServices$PublishedService"), ModelPublishedService.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("WebServices$PublishedServiceBase"), ModelPublishedServiceBase.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("WebServices$RpcMessagePartElement"), ModelRpcMessagePartElement.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("WebServices$RpcOperationElement"), ModelRpcOperationElement.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("WebServices$ServiceInfo"), ModelServiceInfo.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("WebServices$VersionedService"), ModelVersionedService.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("WebServices$WsdlDescription"), ModelWsdlDescription.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("XmlSchemas$XmlSchema"), ModelXmlSchema.class), Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc("XmlSchemas$XmlSchemaContents"), ModelXmlSchemaContents.class)})));
  }

  /**
   * Final and assigned once, in the constructor. Its value type bounds every entry to a subclass
   * of ModelElement, so callers can use a looked-up class as Class<? extends ModelElement> without
   * a further cast.
   */
  private final Map<String, Class<? extends ModelElement>> classes;
  /**
   * Returns the same map object on every call, not a copy, so all callers share one table. For
   * example, the key "XmlSchemas$XmlSchema" gives ModelXmlSchema.class, while a bare "XmlSchema"
   * without its group prefix matches no entry and gives null.
   */
  public Map<String, Class<? extends ModelElement>> classes() { return classes; }

  /**
   * Written only by the constructor. It has no initializer of its own, so it keeps the instance
   * that the static block assigned even though it is declared after that block. Code outside the
   * class that reads it first triggers class initialization and then sees the finished instance
   * with its table already built.
   */
  public static ModelClassMap$ MODULE$;
}
