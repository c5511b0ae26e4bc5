package com.dravivo.integration.rest.odata.uriparser

import com.dravivo.integration.model.odata.Expression

//Constants
case class NullLiteral() extends Expression
