package com.dravivo.integration.service

import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

/**
 * Bundles an IDravivoObject response, a vector of header objects and an IContext into a single
 * ResponseType.
 */
case class HttpResponseObjectResponse(httpResponse: IDravivoObject,
                                      httpHeaders: Vector[IDravivoObject],
                                      context: IContext) extends ResponseType
