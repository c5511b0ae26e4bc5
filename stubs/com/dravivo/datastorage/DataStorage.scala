// Host stand-in: the data storage services the integration's components are given: the execution
// context of a query, and the storage and value converters (see README, "Host stand-in").
package com.dravivo.datastorage

import com.dravivo.systemwideinterfaces.core.IContext

/** The context a query runs in. */
class ExecutionContext(val context: IContext)

class DataStorageExt

package utils {
  class Converters
}
