/*
 * Lazily creates one ActorSystem on first access and terminates it when the OSGi component
 * deactivates.
 */
package com.dravivo.integration.internal

import akka.actor.ActorSystem
import org.osgi.service.component.annotations.{Component, Deactivate}

@Component(immediate = true, service = Array(classOf[ActorSystemWrapper]))
class ActorSystemWrapper {
  lazy val system: ActorSystem = {
    val s = ActorSystem()
    started = true
    s
  }

  /**
   * Lets deactivate skip terminating a system that was never created.
   */
  @volatile private var started = false

  @Deactivate
  def deactivate(): Unit = if (started) system.terminate()
}
