package com.dravivo.integration.rest.publish

import java.net.URI
import java.net.http.HttpRequest
import java.nio.charset.StandardCharsets
import java.util.Base64

import com.dravivo.basis.util.DataType
import com.dravivo.basis.value.{EmptyValue, ObjectValue}
import com.dravivo.integration.ServedHost
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * The example's AccountApi (authentication microflow Shop.RestAuthenticate, basic, session) over
 * HTTP: GET rest/account/v1/me answers the name of the user the request is authenticated as.
 */
class RestAuthenticationTest extends ServedHost {
  private def me(headers: (String, String)*) = {
    val b = HttpRequest.newBuilder(URI.create(root + "rest/account/v1/me"))
    headers.foreach { case (k, v) => b.header(k, v) }
    send(b)
  }

  private def basic(user: String, password: String) =
    "Authorization" -> ("Basic " + Base64.getEncoder.encodeToString(s"$user:$password".getBytes(StandardCharsets.UTF_8)))

  private def login(user: String, password: String) =
    post("login", s"""{"username": "$user", "password": "$password"}""")

  @Test
  def theAuthenticationMicroflowAcceptsTheUserItAnswers(): Unit = {
    val accepted = me("X-Api-User" -> "alice")
    assertEquals(200, accepted.statusCode)
    assertEquals("alice", accepted.body)
    // No user of that name: the microflow answers none, and no other type applies.
    assertEquals(401, me("X-Api-User" -> "nobody").statusCode)
    // A user it answers who lacks the service's role is not found.
    assertEquals(404, me("X-Api-User" -> "victor").statusCode)
  }

  @Test
  def theSessionOfALoggedInUserAuthenticatesItsRequests(): Unit = {
    assertEquals(401, login("ann", "wrong").statusCode)
    val cookie = login("ann", "secret").headers.firstValue("Set-Cookie").get.split(';')(0)
    assertEquals("ann", me("Cookie" -> cookie).body)
    // The session stays open after a request.
    assertEquals("ann", me("Cookie" -> cookie).body)
    assertEquals(401, me("Cookie" -> "SESSIONID=unknown").statusCode)
  }

  @Test
  def theMicroflowComesFirstThenBasicThenTheSession(): Unit = {
    val cookie = "Cookie" -> login("ann", "secret").headers.firstValue("Set-Cookie").get.split(';')(0)
    assertEquals("ann", me("X-Api-User" -> "ann", basic("alice", "secret")).body)
    assertEquals("alice", me("X-Api-User" -> "nobody", basic("alice", "secret"), cookie).body)
    assertEquals("ann", me("X-Api-User" -> "nobody", cookie).body)
    // Wrong basic credentials answer 401 at once; the session is not tried.
    assertEquals(401, me(basic("alice", "wrong"), cookie).statusCode)
  }

  @Test
  def aResponseTheMicroflowChangesIsTheAnswer(): Unit = {
    // In place of the example's microflow: one that refuses by changing its HttpResponse.
    host.component.microflowEngine().register("Shop.RestAuthenticate", Seq("UserName" -> DataType.fromString("String"),
      "Response" -> DataType.fromString("System.HttpResponse")), DataType.fromString("System.User")) { (context, arguments) =>
      val ObjectValue(response, _) = arguments("Response")
      response.setValue(context, "StatusCode", Integer.valueOf(403))
      response.setValue(context, "Content", "Blocked")
      EmptyValue
    }
    val refused = me("X-Api-User" -> "alice", basic("alice", "secret"))
    assertEquals(403, refused.statusCode)
    assertEquals("Blocked", refused.body)
  }
}
