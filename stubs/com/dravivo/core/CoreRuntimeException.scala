// Host stand-in: the exception the core throws, with the cause that tells why (see README, "Host stand-in").
package com.dravivo.core

class CoreRuntimeException(message: String, cause: Throwable) extends RuntimeException(message, cause)
