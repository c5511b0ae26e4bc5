/*
 * Expression node that holds no data, so case-class equality makes all instances interchangeable.
 */
package com.dravivo.integration.rest.odata.uriparser

import com.dravivo.integration.model.odata.Expression

case class EmptyExp() extends Expression
