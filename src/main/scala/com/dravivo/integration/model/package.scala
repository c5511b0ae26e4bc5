/*
 * Defines NullLiteral as the type of the singleton object NullLiteral.
 */
package com.dravivo.integration.model

package object odata {
  type NullLiteral = NullLiteral.type
}
