package com.dravivo.integration.rest.odata.uriparser

/**
 * Has no fields, so every Count() equals any other and matches Count().
 */
case class Count() extends Expression
