package com.dravivo.integration.authentication

import com.dravivo.basis.session.User
import com.dravivo.integration.http.HttpMicroflowParameterBundle
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.{DravivoValue, ObjectValue}
import com.dravivo.integration.model.constants.SystemModuleConstants
import com.dravivo.integration.service.rest.HttpResponse
import com.dravivo.integration.service.rest.microflowarguments.RestMicroflowArguments
import com.dravivo.model.microflows.ModelCommitEnum
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, IUser}

object MicroflowAuthentication {
  /**
   * Returns the user named by the object the microflow returns, together with the HTTP objects
   * from its arguments. Callers must pass authMicroflowAndParams set, because there is no None
   * case.
   */
  def apply(p: AuthenticationParameters): (Option[IUser], HttpMicroflowParameterBundle) = {
    implicit val systemContext: IContext = p.integration.core.createSystemContext()

    p.authMicroflowAndParams match {
      case Some((microflowName, parameters)) =>

        val arguments = generateArgs(p)

        val value = p.integration.executeMicroflow(
          systemContext,
          microflowName,
          arguments,
          removeDispatchMessage = false)

        // Built whatever the outcome, because the failure path needs the microflow's HttpResponse.
        val parameter = getHttpParams(arguments.values, p.integration)

        value match {
          // Only an object result identifies a user. Any other result, or none, gives no user, and
          // the caller treats that as a failed login.
          case Some(value: ObjectValue) =>
            val userObject = value.dravivoObject
            (getUser(userObject, p.integration.core), parameter)

          case _ =>
            (None, parameter)
        }
    }
  }

  /**
   * Picks the first argument object of the given entity type. Later ones are ignored, and the
   * result is None if none exists.
   */
  private def getByType(microflowParameters: Iterable[Option[DravivoValue]], dravivoObjectType: String) = {
    microflowParameters.collectFirst {
      case Some(value: ObjectValue) if value.dravivoObject.getType == dravivoObjectType => value.dravivoObject
    }
  }

  private def getUser(dravivoObject: IDravivoObject, core: com.dravivo.basis.component.InternalCore)(implicit context: IContext): Option[User] = {
    // The user is looked up by the Name attribute. Option turns a null lookup result into None.
    val username = dravivoObject.getValue(context, "Name").asInstanceOf[String]
    Option(core.getUser(context, username))
  }

  /**
   * Keeps every object argument in order and drops empty and non-object ones.
   */
  private def getParams(microflowParameters: Iterable[Option[DravivoValue]]): Iterable[IDravivoObject] = {
      microflowParameters.collect {
        case Some(value: ObjectValue) => value.dravivoObject
    }
  }

  private def getHttpParams(microflowParameters: Iterable[Option[DravivoValue]],
                            integration: InternalIntegration)(implicit context: IContext) = {
    val httpResponse = getByType(microflowParameters, SystemModuleConstants.HTTP_RESPONSE).
      map(new HttpResponse(_)(context, integration))

    val httpRequest = getByType(microflowParameters, SystemModuleConstants.HTTP_REQUEST)

    val params = getParams(microflowParameters)

    HttpMicroflowParameterBundle(httpRequest, httpResponse, params, context)
  }

  private def generateArgs(p: AuthenticationParameters)(implicit context: IContext) = {
    val generateMicroflowArguments = RestMicroflowArguments(p.integration, context, p.logger)

    p.authMicroflowAndParams match {
      case Some((mfName, parameters)) =>
        // Arguments are generated with ModelCommitEnum.NO.
        generateMicroflowArguments(mfName, parameters, ModelCommitEnum.NO, p.request)
    }
  }
}
