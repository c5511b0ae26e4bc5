/*
 * Runs the service's authentication microflow in a new system context and turns its outcome into
 * an optional user plus an HTTP parameter bundle. apply creates the context and passes it to
 * onContextCreated. It then builds the microflow's arguments from the request with
 * RestMicroflowArguments and executes the microflow. Finally it collects the HttpRequest, the
 * HttpResponse and every object argument into the bundle. A returned object's Name selects the
 * user, and any other result yields no user. The request body sits in one lazy Eval shared by
 * argument generation and the bundle.
 */
package com.dravivo.integration.authentication

import cats.Eval
import com.dravivo.basis.action.Context
import com.dravivo.basis.session.User
import com.dravivo.basis.value.{DravivoValue, ObjectValue}
import com.dravivo.integration.http.HttpMicroflowParameterBundle
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.constants.SystemModuleConstants
import com.dravivo.integration.rest.publish.HttpResponse
import com.dravivo.integration.rest.publish.microflowarguments.RestMicroflowArguments
import com.dravivo.integration.util.InputStreamUtil.RichInputStream
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, IUser}

object MicroflowAuthentication {
  def apply(p: AuthenticationParameters): (Option[IUser], HttpMicroflowParameterBundle) = {
    implicit val systemContext: Context = p.integration.core.createSystemContext()
    p.onContextCreated(systemContext)
    // The body is read at most once: the operation's arguments take it from the bundle.
    val content = Eval.later(p.request.getInputStream.toByteArray)

    // apply expects a microflow definition: with None this match throws a MatchError.
    p.authMicroflowAndParams match {
      case Some(definition) =>

        val arguments = generateArgs(p, content).get

        val value = p.integration.executeMicroflow(
          systemContext,
          definition.microflowName,
          arguments,
          removeDispatchMessage = false).get

        val parameter = getHttpParams(arguments.values, p.integration, content)

        value match {
          // The returned object's Name attribute is looked up as a user name, and a lookup that
          // returns null becomes None.
          case Some(ObjectValue(userObject, _)) =>
            (getUser(userObject, p.integration.core), parameter)

          case _ =>
            (None, parameter)
        }
    }
  }

  private def getByType(microflowParameters: Iterable[Option[DravivoValue]], dravivoObjectType: String) = {
    // Gives the first object argument of the given entity type, so with several arguments of one
    // type only the first is used.
    microflowParameters.collectFirst {
      case Some(ObjectValue(dravivoObject, _)) if dravivoObject.getType == dravivoObjectType => dravivoObject
    }
  }

  private def getUser(dravivoObject: IDravivoObject, core: com.dravivo.basis.component.InternalCore)(implicit context: IContext): Option[User] = {
    val username = dravivoObject.getValue(context, "Name").asInstanceOf[String]
    Option(core.getUser(context, username))
  }

  private def getParams(microflowParameters: Iterable[Option[DravivoValue]]): Iterable[IDravivoObject] = {
      microflowParameters.collect {
        case Some(ObjectValue(dravivoObject, _)) => dravivoObject
    }
  }

  private def getHttpParams(microflowParameters: Iterable[Option[DravivoValue]],
                            integration: InternalIntegration, content: Eval[Array[Byte]])(implicit context: IContext) = {
    val httpResponse = getByType(microflowParameters, SystemModuleConstants.HTTP_RESPONSE).
      map(HttpResponse(_, context, integration))

    val httpRequest = getByType(microflowParameters, SystemModuleConstants.HTTP_REQUEST)

    val params = getParams(microflowParameters)

    HttpMicroflowParameterBundle(httpRequest, httpResponse, params, context, content)
  }

  private def generateArgs(p: AuthenticationParameters, content: Eval[Array[Byte]])(implicit context: Context) = {
    val generateMicroflowArguments = new RestMicroflowArguments(context, p.integration, p.logger)

    p.authMicroflowAndParams match {
      case Some(definition) =>
        // The service's parameters hold no path parameters, so there are no path arguments.
        generateMicroflowArguments(definition, p.request, content, None, Map.empty)
    }
  }
}
