// Host stand-in: whether a context asks not to refresh objects in the client (see README, "Host stand-in").
package com.dravivo.modules.microflowengine.actions

import com.dravivo.systemwideinterfaces.core.IContext

package object mxobject {
  /** A context without a user session (a system context) has no client to refresh. */
  def ignoreRefreshInClient(context: IContext): Boolean = context.getSession == null || context.getSession.getUserName == "System"
}
