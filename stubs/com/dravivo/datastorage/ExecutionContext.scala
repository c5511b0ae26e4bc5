// Host stand-in: the context a query runs in (see README, "Host stand-in").
package com.dravivo.datastorage

import com.dravivo.systemwideinterfaces.core.IContext

class ExecutionContext(val context: IContext)
