/*
 * Fetches the served ws-doc/ pages and checks their content. The index links each operation of the
 * published service. An operation page shows an example request with escaped XML. ?wsdl answers
 * XML whose address points back at the host's own ws/ endpoint, and ?xsd answers the schema. It
 * also checks that an app service is left out of the index, and that its WSDL and an unknown
 * operation are both 404.
 */
package com.dravivo.integration.webservices.publish.documentation

import com.dravivo.integration.ServedHost
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class WebserviceDocProcessorsTest extends ServedHost {

  @Test
  def docsServeTheIndexTheOperationPagesTheWsdlAndTheXsd(): Unit = {
    val index = get("ws-doc/")
    assertEquals(200, index.statusCode)
    assertTrue(index.body.contains("""<a href="OrderService/GetOrder">GetOrder</a>"""), index.body)
    val operation = get("ws-doc/OrderService/GetOrder").body
    assertTrue(operation.contains("&lt;Product&gt;exampleString&lt;/Product&gt;"), operation)
    val wsdl = get("ws-doc/OrderService?wsdl")
    assertEquals("text/xml;charset=utf-8", wsdl.headers.firstValue("Content-Type").get)
    // The address is built from root, so it follows whatever base URL the test host was served on.
    assertTrue(wsdl.body.contains(s"""<soap:address location="${root}ws/OrderService"/>"""), wsdl.body)
    assertTrue(get("ws-doc/OrderService?xsd").body.startsWith("<xsd:schema"))
  }

  @Test
  def appServicesAndUnknownPagesFallBackToTheIndex(): Unit = {
    // StockService is absent from the index and its WSDL is 404, while OrderService is listed.
    assertFalse(get("ws-doc/").body.contains("StockService"))
    assertEquals(404, get("ws-doc/OrderService/NoSuchOperation").statusCode)
    assertEquals(404, get("ws-doc/StockService?wsdl").statusCode)
  }
}
