// Host stand-in: the core as the web service code names it (see README, "Host stand-in");
// basis.component.InternalCore implements it.
package com.dravivo.core

import com.dravivo.basis.conf.Configuration
import com.dravivo.basis.session.User
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.{IContext, IDataType}

trait ICore {
  def getLogger(name: String): ILogNode
  def createSystemContext(): IContext
  def authenticate(context: IContext, user: User, password: String): Boolean
  def isInDevelopment: Boolean
  def getConfiguration: Configuration
  def getNumberConcurrentSessions: Int
  @throws[CoreException]
  def execute(context: IContext, microflow: String, withTransaction: Boolean, parameters: java.util.Map[String, Object]): Object
  def getInputParameters(microflow: String): java.util.Map[String, IDataType]
}

