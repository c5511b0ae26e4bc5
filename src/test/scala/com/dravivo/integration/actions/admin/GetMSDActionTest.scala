/*
 * Checks the admin get_msd action over HTTP on the served example host. The posted JSON names a
 * service and a version. The answer carries a result code and, on success, a Base64 zip whose
 * entries the test unpacks and inspects.
 */
package com.dravivo.integration.actions.admin

import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.zip.ZipInputStream

import com.dravivo.integration.ServedHost
import org.json.JSONObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class GetMSDActionTest extends ServedHost {

  private def getMsd(service: String, version: Int): JSONObject =
    new JSONObject(post("admin", s"""{"action": "get_msd", "params": {"service_name": "$service", "version": $version}}""").body)

  @Test
  def getMsdAnswersTheServicesPackageWithTheWsdlPointingHere(): Unit = {
    val answer = getMsd("StockService", 1)
    assertEquals(0, answer.getInt("result"))
    val zip = new ZipInputStream(new ByteArrayInputStream(Base64.getDecoder.decode(answer.getJSONObject("feedback").getString("msd"))))
    // Entries are read until getNextEntry gives null. readAllBytes stops at the end of the current
    // entry, so each name is paired with its own content.
    val entries = Iterator.continually(zip.getNextEntry).takeWhile(_ != null).map(e => e.getName -> new String(zip.readAllBytes(), "UTF-8")).toMap
    assertEquals(Set("wsdl.wsdl", "metadata.json", "domainmodel.json", "enumerations.json", "version.json"), entries.keySet)
    assertTrue(entries("wsdl.wsdl").contains(s"""<soap:address location="${root}ws/StockService/1"/>"""), entries("wsdl.wsdl"))
    assertEquals("{\"msdVersion\": 1}", entries("version.json"))
  }

  @Test
  def anUnknownServiceOrVersionIsRefusedWithItsCode(): Unit = {
    // The expected result is 2 for an unknown service and 3 for an unknown version of a known
    // service.
    assertEquals(2, getMsd("NoSuchService", 1).getInt("result"))
    assertEquals(3, getMsd("StockService", 7).getInt("result"))
  }
}
