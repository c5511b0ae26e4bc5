/*
 * One join step from one named entity to another through an association.
 */
package com.dravivo.integration.data.odata.transformer.joins

final private [joins] case class SimpleJoin(from: String, to: String, by: Association)
