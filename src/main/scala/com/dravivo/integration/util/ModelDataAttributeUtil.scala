/*
 * Adds attributeName to ModelDataAttribute, taken from its getAttribute string through
 * splitTakeLast on the '.' separator.
 */
package com.dravivo.integration.util

import com.dravivo.integration.model.webservices.ModelDataAttribute
import com.dravivo.integration.util.StringUtil.RichString

object ModelDataAttributeUtil {

  final implicit class RichModelDataAttribute(val modelDataAttribute: ModelDataAttribute) extends AnyVal {

    def attributeName: String =
      modelDataAttribute.getAttribute.splitTakeLast('.')
  }
}
