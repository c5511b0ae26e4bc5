/*
 * Association holding just a name, visible only inside the joins package; it differs from
 * RefToMany only by type.
 */
package com.dravivo.integration.data.odata.transformer.joins

private[joins] final case class RefToSingle(name: String) extends Association
