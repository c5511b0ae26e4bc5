/*
 * Gives syntax tree nodes a source position by mixing in Positional.
 */
package com.dravivo.integration.model.odata

import scala.util.parsing.input.Positional

abstract class SourceNode extends Positional
