/*
 * Exports an order with two lines through the example app's mappings. It does this through
 * microflows that write JSON to a string or XML to a file document, and through the integration
 * service directly. order builds and commits the test data, while run and export wrap the two
 * entry points.
 */
package com.dravivo.integration.exporter

import java.io.File

import com.dravivo.basis.launcher.Host
import com.dravivo.basis.value.{DravivoValue, ObjectValue, StringValue}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.util.InputStreamUtil.RichInputStream
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ExportTest {
  /**
   * JUnit creates a test instance for each test, so each test starts its own host.
   */
  private val host = new Host(Host.settings(new File("example/settings.properties")), new File("example/app.json"))
  private val integration = host.activator.service(classOf[InternalIntegration]).get
  private val core = host.component.core
  private val context: IContext = core.createSystemContext()

  private def order(customer: String): IDravivoObject = {
    val o = core.instantiate(context, "Shop.Order")
    // Number 3 and a Total of scale two, whose trailing zero the exports keep.
    Seq("Number" -> Integer.valueOf(3), "Customer" -> customer, "Total" -> new java.math.BigDecimal("9.90")).foreach { case (m, v) => o.setValue(context, m, v) }
    core.commit(context, o)
    Seq("Pen", "Ink").foreach { p =>
      val line = core.instantiate(context, "Shop.OrderLine")
      line.setValue(context, "Product", p)
      line.setValue(context, "Quantity", Integer.valueOf(1))
      // Setting the association member links the line to its order.
      line.setValue(context, "Shop.OrderLine_Order", o)
      core.commit(context, line)
    }
    o
  }

  private def export(mapping: String, o: IDravivoObject) =
    // Exports the object with the named mapping and collects the streamed output into one string.
    integration.doExportToStream(context, mapping, Some(ObjectValue(o)), false, None).mkString

  private def run(microflow: String, arguments: (String, DravivoValue)*) =
    // The outer get unwraps the Try, failing the test on error, and the inner get unwraps the
    // Option, failing if the microflow returned nothing.
    integration.executeMicroflow(context, microflow, arguments.toMap.map { case (k, v) => k -> Some(v) }).get.get

  @Test
  def theExportActionWritesAStringVariableOrAFileDocument(): Unit = {
    val o = order("Ann")
    // Lines come out in the order they were created.
    assertEquals(StringValue("""{"Number":3,"Customer":"Ann","Total":9.90,"Lines":[{"Product":"Pen","Quantity":1},{"Product":"Ink","Quantity":1}]}"""),
      run("Shop.ExportOrderToJson", "Order" -> ObjectValue(o)))
    val document = DravivoValue.toObject(run("Shop.ExportOrderToXmlFile", "Order" -> ObjectValue(o))).get
    assertEquals("""<?xml version="1.0" encoding="utf-8"?><ns1:Order xmlns:ns1="http://example.com/shop/orders"><ns1:Number>3</ns1:Number>""" +
      "<ns1:Customer>Ann</ns1:Customer><ns1:Total>9.90</ns1:Total><ns1:Line><ns1:Product>Pen</ns1:Product><ns1:Quantity>1</ns1:Quantity></ns1:Line>" +
      "<ns1:Line><ns1:Product>Ink</ns1:Product><ns1:Quantity>1</ns1:Quantity></ns1:Line></ns1:Order>", core.getFileDocumentContent(context, document).mkString)
  }

  @Test
  def anEmptyRequiredValueIsAnError(): Unit = {
    // A null Customer breaks the mapping's rule for a required element, so the export throws with
    // that member named in the message.
    val e = assertThrows(classOf[DravivoRuntimeException], () => export("Shop.ExportOrderJson", order(null)))
    assertEquals("Exporting an empty object is not allowed when element is neither optional nor nillable ((Object)|Customer attribute: Shop.Order.Customer)", e.getMessage)
  }
}
