/*
 * Checks the host's consumed OData service against the host's own published one. The setting
 * points the remote location at this host, so each external read or write goes out over HTTP and
 * comes back in. One test creates orders through the published API and reads them back as the
 * external entity, and one sends and deletes an order with microflows. Another checks how many
 * objects a read returns under each licence and what the metric counts, and the last runs a
 * published action.
 */
package com.dravivo.integration.data

import java.net.URI
import java.net.http.HttpRequest
import java.util.UUID

import com.dravivo.basis.value.{EmptyValue, ObjectValue}
import com.dravivo.integration.ServedHost
import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.systemwideinterfaces.core.UserException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._
import spray.json._

/** The external entity Shop.RemoteOrder read through the consumed service from the host's own published OData service. */
class OwnODataServiceTest extends ServedHost {
  /**
   * Adds to the host settings so the constant for the remote location resolves to the published
   * path under root.
   */
  override def extraSettings: Map[String, String] = Map("constants.Shop.OrdersODataLocation" -> s"${root}odata/orders/v1/")

  @Test
  def aRetrieveOfTheExternalEntityReadsTheOrdersOfTheOwnService(): Unit = {
    // Of these four, only 1003 and 1004 match the filter below; sorted by Total descending they
    // give 1004, then 1003.
    Seq(1001 -> ("Ann", "12.5"), 1002 -> ("Bob", "30.5"), 1003 -> ("Ann", "40.5"), 1004 -> ("Ann", "60.5")).foreach {
      case (number, (customer, total)) =>
        val created = send(HttpRequest.newBuilder(URI.create(s"${root}odata/orders/v1/Orders"))
          .header("Authorization", "Basic ZGVtbzpkZW1v").header("Content-Type", "application/json")
          .POST(HttpRequest.BodyPublishers.ofString(s"""{"Number":$number,"Customer":"$customer","Total":$total}""")))
        assertEquals(201, created.statusCode, created.body)
    }
    val core = host.component.core
    // With both amount and offset set to 1, the second match, 1003, is the only one returned.
    val page = core.retrieveXPathQuery(core.createSystemContext(), "//Shop.RemoteOrder[Total > 20 and Customer = 'Ann']",
      1, 1, Map("Total" -> "desc").asJava).asScala.toSeq
    assertEquals(Seq(("1003", "40.5")), page.map(o => (o.getValue(null, "Number").toString, o.getValue(null, "Total").toString)))
  }

  /**
   * Reads one order straight from the published service rather than through the external entity,
   * so tests see what the remote side holds.
   */
  private def published(number: Int) =
    send(HttpRequest.newBuilder(URI.create(s"${root}odata/orders/v1/Orders($number)")).header("Authorization", "Basic ZGVtbzpkZW1v"))

  @Test
  def sendCreatesAndChangesThePublishedOrderAndDeleteDeletesIt(): Unit = {
    val core = host.component.core
    val context = core.createSystemContext()
    val engine = host.component.microflowEngine()
    val order = core.instantiate(context, "Shop.RemoteOrder")
    order.setValue(context, "Number", Integer.valueOf(7))
    order.setValue(context, "Customer", "Cy")
    // The first send creates the remote order, after which the local object is no longer new. The
    // second send therefore changes that order rather than creating another.
    engine.execute(context, "Shop.SendRemoteOrder", Map("Order" -> ObjectValue(order)))
    assertEquals(JsString("Cy"), published(7).body.parseJson.asJsObject.fields("Customer"))
    assertFalse(order.isNew)

    order.setValue(context, "Customer", "Dee")
    engine.execute(context, "Shop.SendRemoteOrder", Map("Order" -> ObjectValue(order)))
    assertEquals(JsString("Dee"), published(7).body.parseJson.asJsObject.fields("Customer"))

    engine.execute(context, "Shop.DeleteRemoteOrder", Map("Order" -> ObjectValue(order)))
    // Once the order is deleted, the published service answers 404 for that key.
    assertEquals(404, published(7).statusCode)
  }

  @Test
  def anUnlicensedAppReadsAtMost1000ObjectsAndTheLicenceIsAskedOnEveryQuery(): Unit = {
    val core = host.component.core
    val context = core.createSystemContext()
    (1 to 1300).foreach { n =>
      val order = core.instantiate(context, "Shop.Order")
      order.setValue(context, "Number", Integer.valueOf(n))
      core.commit(context, order)
    }
    // An amount of 0 sets no amount, so the count shows the licence cap.
    def retrieve(amount: Int) = core.retrieveXPathQuery(context, "//Shop.RemoteOrder", amount, 0, Map.empty[String, String].asJava).size
    assertEquals(1000, retrieve(0))
    assertEquals(10, retrieve(10))
    host.component.licenseUtil().set("DataHub-OData", Map("type" -> "Limited", "limit" -> Integer.valueOf(1200)))
    assertEquals(1200, retrieve(0))
    host.component.licenseUtil().set("DataHub-OData", Map("type" -> "Unlimited"))
    assertEquals(1300, retrieve(0))
    val guid = UUID.nameUUIDFromBytes("Shop.RemoteOrder".getBytes("UTF-8")).toString.toUpperCase
    // The metric is keyed by the entity's name-based UUID in upper case and sums the objects read:
    // 1000 + 10 + 1200 + 1300 = 3510.
    assertEquals(3510, host.metrics.count("mx.odata.retrieve", "entity" -> guid))
  }

  @Test
  def callExternalActionRunsThePublishedActionAndItsErrorFailsTheCallWithItsMessage(): Unit = {
    val context = host.component.core.createSystemContext()
    val engine = host.component.microflowEngine()
    var calls = 0
    // The registered handler plays the microflow that the published action runs, and the counter
    // shows it ran once.
    engine.register("Shop.CloseOrders", Nil, null) { (_, _) => calls += 1; EmptyValue }
    engine.execute(context, "Shop.CloseRemoteOrders", Map.empty)
    assertEquals(1, calls)
    engine.register("Shop.CloseOrders", Nil, null) { (_, _) =>
      throw new UserException(UserException.ExceptionCategory.DataValidation, "Orders are locked")
    }
    // A user error thrown on the published side surfaces as a MicroflowException with the same
    // message.
    val e = assertThrows(classOf[MicroflowException], () => engine.execute(context, "Shop.CloseRemoteOrders", Map.empty))
    assertEquals("Orders are locked", e.getMessage)
  }
}
