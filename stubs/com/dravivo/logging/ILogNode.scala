// Host stand-in: the host's log nodes, writing to standard output (see README, "Host stand-in").
package com.dravivo.logging

trait ILogNode {
  def name: String
  def isTraceEnabled(): Boolean
  def isDebugEnabled(): Boolean
  def trace(message: Any): Unit
  def trace(message: Any, e: Throwable): Unit
  def debug(message: Any): Unit
  def debug(message: Any, e: Throwable): Unit
  def info(message: Any): Unit
  def info(message: Any, e: Throwable): Unit
  def warn(message: Any): Unit
  def warn(message: Any, e: Throwable): Unit
  def error(message: Any): Unit
  def error(message: Any, e: Throwable): Unit
  def critical(message: Any): Unit
  def critical(message: Any, e: Throwable): Unit
}

trait ILogManager {
  def getLogNode(name: String): ILogNode
}

/** Levels: 0 trace, 1 debug, 2 info, 3 warning, 4 error, 5 critical; the log level setting picks the lowest shown. */
class LogNode(val name: String, level: Int) extends ILogNode {
  private def log(l: Int, label: String, message: Any, e: Throwable): Unit = if (l >= level) {
    println(s"$label - $name: $message")
    if (e != null) e.printStackTrace(System.out)
  }
  def isTraceEnabled(): Boolean = level <= 0
  def isDebugEnabled(): Boolean = level <= 1
  def trace(message: Any): Unit = log(0, "TRACE", message, null)
  def trace(message: Any, e: Throwable): Unit = log(0, "TRACE", message, e)
  def debug(message: Any): Unit = log(1, "DEBUG", message, null)
  def debug(message: Any, e: Throwable): Unit = log(1, "DEBUG", message, e)
  def info(message: Any): Unit = log(2, "INFO", message, null)
  def info(message: Any, e: Throwable): Unit = log(2, "INFO", message, e)
  def warn(message: Any): Unit = log(3, "WARNING", message, null)
  def warn(message: Any, e: Throwable): Unit = log(3, "WARNING", message, e)
  def error(message: Any): Unit = log(4, "ERROR", message, null)
  def error(message: Any, e: Throwable): Unit = log(4, "ERROR", message, e)
  def critical(message: Any): Unit = log(5, "CRITICAL", message, null)
  def critical(message: Any, e: Throwable): Unit = log(5, "CRITICAL", message, e)
}

class LogManager(level: Int) extends ILogManager {
  private val nodes = scala.collection.concurrent.TrieMap.empty[String, ILogNode]
  def getLogNode(name: String): ILogNode = nodes.getOrElseUpdate(name, new LogNode(name, level))
}
