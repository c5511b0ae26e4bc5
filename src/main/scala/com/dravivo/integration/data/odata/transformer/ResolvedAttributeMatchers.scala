/*
 * Boolean extractors let match cases test whether a ResolvedAttribute's member is the id or has a
 * given name.
 */
package com.dravivo.integration.data.odata.transformer

import com.dravivo.datastorage.query.resolved.ResolvedAttribute

object ResolvedAttributeMatchers {

  object IdAttribute {
    def unapply(arg: ResolvedAttribute): Boolean = arg.member.isIdAttribute()
  }
  
  /**
   * Bind an instance to a stable val before matching, e.g. val Code = NamedAttribute("code"); case
   * Code() =>; comparison is exact and case-sensitive.
   */
  case class NamedAttribute(name: String) {
    def unapply(attr: ResolvedAttribute): Boolean = attr.member.name == name
  }
}
