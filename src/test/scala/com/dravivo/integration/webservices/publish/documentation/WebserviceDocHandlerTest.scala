package com.dravivo.integration.webservices.publish.documentation

import com.dravivo.integration.ServedHost
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class WebserviceDocHandlerTest extends ServedHost {

  @Test
  def docsServeTheIndexTheOperationPagesTheWsdlAndTheXsd(): Unit = {
    val index = get("ws-doc/")
    assertEquals(200, index.statusCode)
    assertTrue(index.body.contains(s"""<a href="${root}ws-doc/OrderService/GetOrder">GetOrder</a>"""), index.body)
    assertTrue(get("ws-doc/OrderService/GetOrder").body.contains("&#60;Product&#62;exampleString&#60;/Product&#62;"))
    val wsdl = get("ws-doc/OrderService?wsdl")
    assertEquals("text/xml;charset=utf-8", wsdl.headers.firstValue("Content-Type").get)
    assertTrue(wsdl.body.contains(s"""<soap:address location="${root}ws/OrderService"/>"""), wsdl.body)
    assertTrue(get("ws-doc/OrderService?xsd").body.startsWith("<xsd:schema"))
  }

  @Test
  def appServicesAndUnknownPagesFallBackToTheIndex(): Unit = {
    assertFalse(get("ws-doc/").body.contains("StockService"))
    assertTrue(get("ws-doc/OrderService/NoSuchOperation").body.contains("<h1>Published services</h1>"))
    assertTrue(get("ws-doc/StockService?wsdl").body.contains("<h1>Published services</h1>"))
  }
}
