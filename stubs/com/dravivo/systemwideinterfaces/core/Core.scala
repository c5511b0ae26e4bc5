// Host stand-in: the host's context, object and web service response types (see README,
// "Host stand-in").
package com.dravivo.systemwideinterfaces.core

trait IContext

trait IDravivoObject
