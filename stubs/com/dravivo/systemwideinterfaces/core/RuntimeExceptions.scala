// Host stand-in: exceptions of data validation and security (see README, "Host stand-in").
package com.dravivo.systemwideinterfaces.core

class DataValidationRuntimeException(message: String) extends RuntimeException(message)

class SecurityRuntimeException(message: String) extends RuntimeException(message)
