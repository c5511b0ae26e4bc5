package com.dravivo.integration.rest.odata.uriparser

//Constants
case class NullLiteral() extends Expression
