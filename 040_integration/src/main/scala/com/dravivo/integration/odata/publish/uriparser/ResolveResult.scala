package com.dravivo.integration.odata.publish.uriparser

/**
 * Sealed, so all cases live in this file; covariance lets ResolveResult[Nothing] fit any A.
 */
sealed abstract class ResolveResult[+A]
