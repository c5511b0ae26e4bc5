/*
 * Extends RequestType with the runtime context, passing the path match and request straight to its
 * constructor.
 */
package com.dravivo.integration.service.rest

import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.systemwideinterfaces.core.IContext

import scala.util.matching.Regex

case class RequestTypeWithContext(override val pathMatch: Regex.Match, override val request: IMxRuntimeRequest, context: IContext)
  extends RequestType(pathMatch, request)
