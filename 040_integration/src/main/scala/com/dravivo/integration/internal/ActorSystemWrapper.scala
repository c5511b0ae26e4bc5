package com.dravivo.integration.internal

import akka.actor.ActorSystem
import org.osgi.service.component.annotations.Component

@Component(immediate = true, service = Array(classOf[ActorSystemWrapper]))
class ActorSystemWrapper {
  /**
   * Created on first access, not when the immediate component activates.
   */
  lazy val system: ActorSystem = ActorSystem()
}
