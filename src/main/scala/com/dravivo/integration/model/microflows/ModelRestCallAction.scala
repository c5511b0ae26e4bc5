package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.model.microflows.{ModelErrorHandlingType, ModelMicroflowAction}
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

/**
 * Calls a REST service: the HTTP configuration gives the location template, method and headers;
 * the request handling the body (custom template, export mapping or form data; none when absent);
 * the result handling what becomes of the answer (import mapping, string, file document or
 * nothing). A non-2xx answer fails the action unless ErrorResultHandlingType is HttpResponse.
 * UpdateLatestHttpResponseContent says when $latestHttpResponse gets the answer's content. TimeOut
 * is in seconds (0: none).
 */
case class ModelRestCallAction(id: UUID,
                               @ModelProperty(name = "HttpConfiguration") httpConfiguration: ModelHttpConfiguration,
                               @ModelProperty(name = "RequestHandling") requestHandling: Option[ModelRequestHandling],
                               @ModelProperty(name = "ResultHandling") resultHandling: ModelResultHandling,
                               @ModelProperty(name = "ErrorResultHandlingType") errorResultHandlingType: ModelErrorResultHandlingType,
                               @ModelProperty(name = "UpdateLatestHttpResponseContent") updateLatestHttpResponseContent: ModelUpdateLatestHttpResponseContent,
                               @ModelProperty(name = "TimeOut") timeOut: Int,
                               @ModelProperty(name = "ProxyType") proxyType: ModelRequestProxyType,
                               @ModelProperty(name = "ProxyConfiguration") proxyConfiguration: ModelProxyConfiguration,
                               @ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
                               container: LazyContainer)
  extends ModelMicroflowAction

object ModelRestCallAction {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelRestCallAction =
    new ModelRestCallAction(
      id,
      data[ModelHttpConfiguration]("HttpConfiguration"),
      data[Option[ModelRequestHandling]]("RequestHandling"),
      data[ModelResultHandling]("ResultHandling"),
      data[ModelErrorResultHandlingType]("ErrorResultHandlingType"),
      data[ModelUpdateLatestHttpResponseContent]("UpdateLatestHttpResponseContent"),
      data[Int]("TimeOut"),
      data[ModelRequestProxyType]("ProxyType"),
      data[ModelProxyConfiguration]("ProxyConfiguration"),
      data[ModelErrorHandlingType]("ErrorHandlingType"),
      container
    )
}
