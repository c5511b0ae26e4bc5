/*
 * Builds the argument map for a microflow from an incoming REST request. Each apply reads the
 * microflow's input parameter types, reads the request body once into bytes and builds one
 * OperationMicroflowContext per parameter. It then traverses that map through operationArgument.
 * operationArgument sends object-typed parameters to the object extractors and the rest to the
 * path, query and header extractors, which are tried in order.
 */
package com.dravivo.integration.service.rest.microflowarguments

import com.dravivo.integration.http.HttpMicroflowParameterBundle
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.importmappings.ModelImportMapping
import com.dravivo.integration.model.mappings.ModelObjectHandlingBackupEnum
import com.dravivo.integration.model.rest.ModelRestOperationParameter
import com.dravivo.integration.model.{DravivoValue, PrimitiveValue}
import com.dravivo.integration.util.InputStreamUtil._
import com.dravivo.integration.util.IteratorUtil._
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.model.microflows.ModelCommitEnum
import com.dravivo.systemwideinterfaces.core.{IContext, IDataType}
import com.dravivo.modules.microflowengine.MicroflowException

import scala.util.{Failure, Success, Try}
import scala.collection.JavaConverters._

case class RestMicroflowArguments(integration: InternalIntegration,
                                  context: IContext,
                                  logger: ILogNode) {

  /**
    * Generates the parameters to a REST microflow based on an incoming REST request.
    *
    * @param pathArguments            the request path arguments
    * @param mfParamToOperationParam  the mapping from microflow parameters to operation parameters
    * @param httpBundle               optional HTTP metadata
    * @param microflowName            the name of the microflow
    * @return                         A Successful Map of microflow parameter names
    *                                 to an optional Dravivo value; or Failure,
    *                                 if any argument could not be parsed successfully.
    */
  def apply(pathArguments: Map[String, String],
            mfParamToOperationParam: String => Option[ModelRestOperationParameter],
            httpBundle: Option[HttpMicroflowParameterBundle] = None,
            microflowName: String,
            importMapping: Option[ModelImportMapping],
            objectHandlingBackup: ModelObjectHandlingBackupEnum,
            commitType: ModelCommitEnum,
            request: IMxRuntimeRequest): Try[Map[String, Option[DravivoValue]]] = {
    val mfParameters: Map[String, IDataType] = integration.microflowEngine.getMicroflowInputParameterTypes(microflowName).asScala.toMap
    // Read once up front because reading consumes the input stream; every parameter's context then
    // shares these bytes.
    val requestContent = request.getInputStream.toByteArray

    // Closes over the request, the body bytes and the full parameter map, so each context also
    // sees its sibling parameters.
    def microflowContext(paramName: String, dataType: IDataType) = OperationMicroflowContext(
      paramName,
      mfParamToOperationParam(paramName),
      dataType,
      request,
      requestContent,
      httpBundle,
      mfParameters,
      pathArguments,
      context,
      integration,
      importMapping,
      objectHandlingBackup,
      commitType,
      logger)

    mfParameters.traverseValues({ case (paramName, dataType) =>
      operationArgument(microflowContext(paramName, dataType))
    })
  }

  /**
   * Convenience overload with no path arguments, no HTTP bundle, no import mapping and IGNORE as
   * backup handling. The .get rethrows any argument failure instead of returning it.
   */
  def apply(microflowName: String,
            mfParamToOperationParam: String => Option[ModelRestOperationParameter],
            commitType: ModelCommitEnum,
            request: IMxRuntimeRequest): Map[String, Option[DravivoValue]] =
    apply(Map.empty, mfParamToOperationParam, microflowName=microflowName, importMapping=None, objectHandlingBackup=ModelObjectHandlingBackupEnum.IGNORE, commitType=commitType, request=request).get

  /**
   * Builds every context with no operation parameter, so PrimitiveArgument.unapply never matches
   * here. A primitive microflow parameter therefore ends as "Invalid primitive parameter type",
   * which .get throws.
   */
  def apply(microflowName: String,
            importMapping: Option[ModelImportMapping],
            commitType: ModelCommitEnum,
            request: IMxRuntimeRequest): Map[String, Option[DravivoValue]] = {
    val mfParameters: Map[String, IDataType] = integration.microflowEngine.getMicroflowInputParameterTypes(microflowName).asScala.toMap
    val requestContent = request.getInputStream.toByteArray

    def microflowContext(paramName: String, dataType: IDataType) = OperationMicroflowContext(
      paramName,
      None,
      dataType,
      request,
      requestContent,
      None,
      mfParameters,
      Map.empty,
      context,
      integration,
      importMapping,
      ModelObjectHandlingBackupEnum.IGNORE,
      commitType,
      logger)

    mfParameters.traverseValues({ case (paramName, dataType) =>
      operationArgument(microflowContext(paramName, dataType))
    }).get
  }

  /**
   * The data type alone picks the branch; for example a Boolean parameter goes to the primitive
   * extractors.
   */
  private def operationArgument(operationMicroflowContext: OperationMicroflowContext): Try[Option[DravivoValue]] =
    if (operationMicroflowContext.dataType.isDravivoObject) {
      objectOperationArgument(operationMicroflowContext)
    } else {
      primitiveOperationArgument(operationMicroflowContext)
    }

  /**
   * The first matching extractor wins. HTTP request and response objects always succeed, the
   * object/list handler runs only when its case is chosen, and a file document passes on its own
   * Try.
   */
  private def objectOperationArgument(operationMicroflowContext: OperationMicroflowContext): Try[Option[DravivoValue]] = operationMicroflowContext match {
    case HttpRequestArgument(result) =>
      Success(Some(result))
    case HttpResponseArgument(result) =>
      Success(Some(result))
    case ObjectOrListArgument(handler) =>
      handler()
    case FileDocumentArgument(result) =>
      result
    case _ =>
      // An object parameter that no extractor claims fails instead of being passed as empty.
      Failure(new MicroflowException(operationMicroflowContext.context, "Invalid parameter type"))
  }

  /**
   * QueryArgument claims only query-type parameters. Once an extractor matches, its result,
   * including a parse Failure, is returned without trying the rest.
   */
  private def primitiveOperationArgument(operationMicroflowContext: OperationMicroflowContext): Try[Option[PrimitiveValue]] = operationMicroflowContext match {
    case PathArgument(result) =>
      result
    case QueryArgument(result) =>
      result
    case HeaderArgument(result) =>
      result
    case _ =>
      Failure(new MicroflowException(operationMicroflowContext.context, "Invalid primitive parameter type"))
  }
}
