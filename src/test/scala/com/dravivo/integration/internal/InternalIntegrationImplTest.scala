/*
 * Checks the integration service's look-ups against the example app's model, and which versions of
 * a published service exist in each mode. It also checks how executeMicroflow handles a microflow
 * that fails after committing. integration builds a fresh host with the given mode, D or P here.
 */
package com.dravivo.integration.internal

import java.io.File

import com.dravivo.basis.launcher.Host
import com.dravivo.integration.Integration
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class InternalIntegrationImplTest {

  private def integration(mode: String): Integration = {
    // The mode setting is laid over the example settings.
    val settings = Host.settings(new File("example/settings.properties")) + ("dtap.mode" -> mode)
    new Host(settings, new File("example/app.json")).activator.service(classOf[Integration]).get
  }

  @Test
  def lookUpsAnswerFromTheLoadedModel(): Unit = {
    val i = integration("D")
    assertEquals(Set("Shop.ImportOrder", "Shop.ImportOrderJson", "Shop.ImportGetOrderResponse"), i.getImportMappings.keySet.asScala)
    // Both look-ups return the same mapping object.
    assertSame(i.getImportMapping("Shop.ImportOrderJson"), i.getXmlToDomainMappings.get("Shop.ImportOrderJson"))
    // An unknown name gives null rather than an exception, as it does for the other look-ups
    // below.
    assertNull(i.getImportMapping("Shop.NoSuchMapping"))
    assertEquals("ExportOrder", i.getExportMapping("Shop.ExportOrder").getName)
    assertSame(i.getExportMapping("Shop.ExportOrderJson"), i.getDomainToXMLMapping("Shop.ExportOrderJson"))
    assertNull(i.getDomainToXMLMapping("Shop.NoSuchMapping"))
    assertEquals(Set("Shop.OrderSchema", "Shop.CustomerSchema"), i.getXmlSchemas.keySet.asScala)
    assertEquals("customers.xsd", i.getXmlSchemas.get("Shop.CustomerSchema").getEntries.get(0).getLocation)
    assertEquals(Set("Shop.OrderServiceClient", "Shop.StockServiceClient"), i.getWsdlFiles.keySet.asScala)
    assertTrue(i.getWsdlFile("Shop.StockServiceClient").getUseMtom)
    assertNull(i.getWsdlFile("Shop.NoSuchService"))
    assertEquals("Shop.Reserve", i.getAppServiceAction("Shop.Stock.Reserve").getMicroflow)
    assertEquals("Shop.Release", i.getAppServiceAction("Shop.Stock.Release").getMicroflow)
    assertNull(i.getAppServiceAction("Shop.Stock.NoSuchAction"))
    // Published services map each version number to its service, and the first operation of
    // version 1 is GetOrder.
    val orderService = i.getPublishedServices.get("OrderService")
    assertEquals("GetOrder", orderService.get(1).getOperations.get(0).getName)
    // The Java booleans are unboxed so the map compares equal to Scala values.
    assertEquals(Map("OrderService" -> false, "StockService" -> true), i.getPublishedServiceTypes.asScala.view.mapValues(_.booleanValue).toMap)
  }

  @Test
  def draftVersionsArePublishedOnlyInDevelopment(): Unit = {
    // Version 2 is published in mode D but not in mode P.
    assertEquals(Set(0, 1, 2), integration("D").getPublishedServices.get("OrderService").keySet.asScala.map(_.intValue))
    assertEquals(Set(0, 1), integration("P").getPublishedServices.get("OrderService").keySet.asScala.map(_.intValue))
  }
}

class ExecuteMicroflowTest {
  import com.dravivo.basis.util.DataType
  import com.dravivo.basis.value.LongValue

  @Test
  def aFailingMicroflowIsRolledBackOnlyWithinATransaction(): Unit = {
    val host = new Host(Host.settings(new File("example/settings.properties")), new File("example/app.json"))
    val integration = host.activator.service(classOf[InternalIntegration]).get
    val core = host.component.core
    // Commits an order and then throws, so what happens to that order shows how the failure was
    // handled.
    host.component.microflowEngine().register("Test.CreateAndFail", Nil, DataType.fromString("Nothing")) { (context, _) =>
      core.commit(context, core.instantiate(context, "Shop.Order"))
      throw new IllegalStateException("failed")
    }
    host.component.microflowEngine().register("Test.Count", Nil, DataType.fromString("Long")) { (_, _) =>
      // Counts stored orders to see what survived each failure.
      LongValue(core.store.all("Shop.Order").size)
    }
    val context = core.createSystemContext()
    // Within the default transaction the failure rolls back the committed order, leaving a count
    // of 0.
    assertTrue(integration.executeMicroflow(context, "Test.CreateAndFail", Map.empty).isFailure)
    assertEquals(Some(LongValue(0)), integration.executeMicroflow(context, "Test.Count", Map.empty).get)
    // Without a transaction the commit stays, so the count becomes 1.
    assertTrue(integration.executeMicroflow(context, "Test.CreateAndFail", Map.empty, withTransaction = false).isFailure)
    assertEquals(Some(LongValue(1)), integration.executeMicroflow(context, "Test.Count", Map.empty).get)
  }
}
