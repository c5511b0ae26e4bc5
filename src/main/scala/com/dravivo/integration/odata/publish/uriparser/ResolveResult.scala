package com.dravivo.integration.odata.publish.uriparser

/**
 * Its cases are Resolved, Unresolved and OutOfScope; covariance lets ResolveResult[Nothing] fit any A.
 */
abstract class ResolveResult[+A]
