package com.dravivo.integration.util

object FunctionUtil {

  /**
   * Importing FunctionUtil._ gives every one-argument function the |> method.
   */
  implicit class RichFunction1[A, B](f: A => B) {
    // Forward composition: applies f first, then g
    def |>[C](g: B => C) = f andThen g
  }

}
