/*
 * Posts SOAP envelopes to the served host's ws/ endpoint and checks what comes back. A good
 * GetOrder call answers the order, with text members wrapped in CDATA and a Total the operation
 * adds. Caller mistakes come back as 400 Client faults. Failures inside the operation or its
 * result mapping come back as 500 Server faults, and what the call committed is rolled back. The
 * small builders below assemble envelope, body and header from fragments, so each case changes one
 * piece and keeps the rest known to be valid.
 */
package com.dravivo.integration.webservices.publish

import java.net.http.HttpResponse

import com.dravivo.integration.ServedHost
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class WebserviceCallTest extends ServedHost {

  /**
   * The namespace alone selects SOAP 1.1 or 1.2. The header is spliced in raw before Body, so an
   * empty string sends no Header element at all, while "<soap:Header/>" sends an empty one.
   */
  private def envelope(namespace: String, header: String, body: String): String =
    s"""<soap:Envelope xmlns:soap="$namespace" xmlns:tns="http://example.com/shop/OrderService">$header<soap:Body>$body</soap:Body></soap:Envelope>"""

  /**
   * Number is fixed at 7. The customer and line are raw element fragments, and passing "" drops
   * that element entirely, which is how the fault tests build requests missing a customer or a
   * line.
   */
  private def getOrder(customer: String, line: String): String =
    s"<tns:GetOrder><Number>7</Number>$customer$line</tns:GetOrder>"

  private val soap11 = "http://schemas.xmlsoap.org/soap/envelope/"
  private val ann = "<Customer>Ann</Customer>"
  private val tea = "<Line><Product>Tea</Product><Quantity>3</Quantity></Line>"

  /**
   * The user defaults to shopws, which the version 2 tests treat as the web service user. Only the
   * password, or a different user, is varied.
   */
  private def header(password: String, user: String = "shopws") =
    s"<soap:Header><tns:authentication><username>$user</username><password>$password</password></tns:authentication></soap:Header>"

  /**
   * Fault strings are matched in their XML-escaped form (&apos;), with faultcode directly followed
   * by faultstring. The whole body is the assertion message, so a failure shows the actual
   * response.
   */
  private def assertFault(response: HttpResponse[String], status: Int, code: String, string: String): Unit = {
    assertEquals(status, response.statusCode)
    assertTrue(response.body.contains(s"<faultcode>$code</faultcode><faultstring>$string</faultstring>"), response.body)
  }

  @Test
  def soapCallsRunTheOperationsMicroflowAndAnswerItsResult(): Unit = {
    // Both envelope namespaces must give the same 200 answer.
    Seq(soap11, "http://www.w3.org/2003/05/soap-envelope").foreach { namespace =>
      val response = post("ws/OrderService", envelope(namespace, "", getOrder(ann, tea)))
      assertEquals(200, response.statusCode)
      assertTrue(response.body.contains("<tns:GetOrderResponse><Order><Number>7</Number><Customer><![CDATA[Ann]]></Customer>" +
        "<Total>9.95</Total><Lines><OrderLine><Product><![CDATA[Tea]]></Product><Quantity>3</Quantity></OrderLine></Lines></Order>"), response.body)
    }
    // Each close marker in a value is split across two sections.
    val marker = post("ws/OrderService", envelope(soap11, "", getOrder("<Customer>A]]&gt;]]&gt;</Customer>", tea)))
    // The value parses to A]]>]]>. Each ]]> ends one section with ]] and opens the next with >,
    // giving the three sections A]], >]] and >. Joined, they read back as the original value.
    assertTrue(marker.body.contains("<Customer><![CDATA[A]]]]><![CDATA[>]]]]><![CDATA[>]]></Customer>"), marker.body)
  }

  @Test
  def callerErrorsAreClientFaults(): Unit = {
    // A body element naming no operation of the service is a Client fault, not a Server one.
    assertFault(post("ws/OrderService", envelope(soap11, "", "<tns:Cancel/>")), 400, "Client",
      "Unknown operation &apos;Cancel&apos; for service &apos;OrderService&apos;")
    // A truncated envelope fails while parsing, before any service lookup.
    assertFault(post("ws/OrderService", s"""<soap:Envelope xmlns:soap="$soap11"><soap:Body>"""), 400, "Client", "Error parsing SOAP request")
    assertFault(post("ws/NoSuchService", envelope(soap11, "", getOrder(ann, tea))), 400, "Client", "Unknown service &apos;NoSuchService&apos;")
    // A path segment after the service name is read as a version. A non-numeric one is rejected,
    // while ws/OrderService/2 selects version 2.
    assertFault(post("ws/OrderService/abc", envelope(soap11, "", getOrder(ann, tea))), 400, "Client", "Unknown service version &apos;abc&apos;")
    // Version 0 validates requests against its schema.
    assertFault(post("ws/OrderService", envelope(soap11, "", getOrder(ann, tea).replace(">7<", ">seven<"))), 400, "Client",
      "cvc-type.3.1.3: The value &apos;seven&apos; of element &apos;Number&apos; is not valid.")
  }

  @Test
  def aFailingOperationIsAServerFaultAndRollsBack(): Unit = {
    // Without a line the microflow fails (version 2 does not validate), and what the call committed
    // (the order) is rolled back.
    assertFault(post("ws/OrderService/2", envelope(soap11, header("secret"), getOrder(ann, ""))), 500, "Server", "Internal server error")
    assertEquals(0, host.component.core.store.all("Shop.Order").size)
    // Without a customer the result breaks a non-nillable member.
    assertFault(post("ws/OrderService", envelope(soap11, "", getOrder("", tea))), 500, "Server",
      "Attribute &apos;Customer&apos; is neither optional nor nillable but mapped value &apos;Shop.Order.Shop.Order.Customer&apos; is null for operation &apos;GetOrder&apos;")
  }

  @Test
  def usernamePasswordServicesLogTheUserIn(): Unit = {
    // Version 2 logs the header's user in. This successful call also stores order 7, which the
    // GetOrders call below depends on, so these calls must stay in this order.
    assertEquals(200, post("ws/OrderService/2", envelope(soap11, header("secret"), getOrder(ann, tea))).statusCode)
    // A list result answers each object.
    val orders = post("ws/OrderService/2", envelope(soap11, header("secret"), "<tns:GetOrders/>"))
    // The list result carries only Number and Customer per order. One Order element is expected
    // for the single order stored above.
    assertTrue(orders.body.contains("<tns:GetOrdersResponse><Order><Number>7</Number><Customer><![CDATA[Ann]]></Customer></Order></tns:GetOrdersResponse>"), orders.body)
    // A wrong password and a user who is not a web service user give the same Client fault.
    assertFault(post("ws/OrderService/2", envelope(soap11, header("wrong"), getOrder(ann, tea))), 400, "Client", "Login failed")
    // ann is not a web service user.
    assertFault(post("ws/OrderService/2", envelope(soap11, header("secret", "ann"), getOrder(ann, tea))), 400, "Client", "Login failed")
    // A missing header is a 500 Server fault, while an empty Header element is a 400 Client fault.
    assertFault(post("ws/OrderService/2", envelope(soap11, "", getOrder(ann, tea))), 500, "Server",
      "Could not authenticate user, no header provided")
    assertFault(post("ws/OrderService/2", envelope(soap11, "<soap:Header/>", getOrder(ann, tea))), 400, "Client",
      "No username and password found in the request header")
  }
}
