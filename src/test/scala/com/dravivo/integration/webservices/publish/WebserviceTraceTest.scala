/*
 * Runs one full GetOrder call with the log level set to 0, where the request text is logged and
 * then parsed from that text. The call must still answer 200 with the customer in CDATA, so
 * logging does not change what the operation receives.
 */
package com.dravivo.integration.webservices.publish

import com.dravivo.integration.ServedHost
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** ws/ with trace logging on, where it logs the request text and parses that. */
class WebserviceTraceTest extends ServedHost {
  /**
   * These settings are added to the served host's own, which is what turns the trace path on for
   * this class only.
   */
  override def extraSettings: Map[String, String] = Map("log.level" -> "0")

  @Test
  def aTracedSoapCallIsAnswered(): Unit = {
    val response = post("ws/OrderService", """<soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/" xmlns:tns="http://example.com/shop/OrderService">""" +
      "<soap:Body><tns:GetOrder><Number>7</Number><Customer>Ann</Customer><Line><Product>Tea</Product><Quantity>3</Quantity></Line></tns:GetOrder></soap:Body></soap:Envelope>")
    assertEquals(200, response.statusCode, response.body)
    assertTrue(response.body.contains("<Customer><![CDATA[Ann]]></Customer>"), response.body)
  }
}
