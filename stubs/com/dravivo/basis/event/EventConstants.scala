// Host stand-in: the topics of the runtime's life-cycle events (see README, "Host stand-in").
package com.dravivo.basis.event

object EventConstants {
  final val ModelLoadedTopic = "com/dravivo/events/model/loaded"
  final val RuntimeBeforeRunningTopic = "com/dravivo/events/runtime/beforeRunning"
  final val ModelStore = "modelStore"
  final val RefreshClassTopic = "com/dravivo/events/client/refreshClass"
  final val RefreshObjectTopic = "com/dravivo/events/client/refreshObject"
  final val Context = "context"
  final val EntityName = "entityName"
  final val Guid = "guid"
}
