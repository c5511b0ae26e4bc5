/*
 * Expression node with no fields; as a case class, any two instances compare equal.
 */
package com.dravivo.integration.rest.odata.uriparser

import com.dravivo.integration.model.odata.Expression

case class Count() extends Expression
