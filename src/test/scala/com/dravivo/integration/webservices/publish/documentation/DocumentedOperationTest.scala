/*
 * Loads the example app through Host without serving any HTTP, takes the InternalIntegration
 * service from the activator, and builds DocumentedOperation for GetOrder in versions 0 and 2. It
 * checks that the generated example request has an authentication header only for version 2, and
 * that the example response is filled with placeholder values of each member's type.
 */
package com.dravivo.integration.webservices.publish.documentation

import java.io.File

import com.dravivo.basis.launcher.Host
import com.dravivo.integration.internal.InternalIntegration
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DocumentedOperationTest {

  @Test
  def examplesCarryTheAuthenticationHeaderOnlyWhereTheServiceAsksForIt(): Unit = {
    val host = new Host(Host.settings(new File("example/settings.properties")), new File("example/app.json"))
    val integration = host.activator.service(classOf[InternalIntegration]).get
    def getOrder(version: Int) =
      // The inner map is indexed by version number, matching the 0 and 2 used by the
      // ws/OrderService paths in the call tests.
      DocumentedOperation(integration.model.publishedVersionsByService("OrderService")(version).getOperationsByName.get("GetOrder"), integration)
    assertTrue(getOrder(0).soapRequest.contains("<soap:Header/>"))
    assertTrue(getOrder(2).soapRequest.contains("<tns:authentication>"))
    // Whitespace is stripped first, so the example's indentation does not affect the match.
    // Number, Customer and Total show the placeholders for an integer, a string and a decimal.
    assertTrue(getOrder(0).soapResponse.replaceAll("\\s", "").contains(
      "<tns:GetOrderResponse><Order><Number>1234</Number><Customer>exampleString</Customer><Total>1234.5678</Total><Lines><OrderLine>"))
  }
}
