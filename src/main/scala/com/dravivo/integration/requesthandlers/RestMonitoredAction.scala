/*
 * Satisfies IMonitoredAction[Unit] purely through its constructor parameters for context, action
 * name and execution type, adding no behaviour.
 */
package com.dravivo.integration.requesthandlers

import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IContext.ExecutionType
import com.dravivo.basis.actionmanagement.IMonitoredAction

/**
 * If executionType is omitted, it defaults to UNKNOWN.
 */
class RestMonitoredAction(override val monitorContext: IContext,
                          override val monitorActionName: String,
                          override val executionType: ExecutionType = IContext.ExecutionType.UNKNOWN) extends IMonitoredAction[Unit]
