/*
 * Association holding just a name, visible only inside the joins package; it differs from
 * RefToSingle only by type.
 */
package com.dravivo.integration.data.odata.transformer.joins

private[joins] final case class RefToMany(name: String) extends Association
