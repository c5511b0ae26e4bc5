package com.dravivo.integration.data

/**
 * Parses the key of an OData entity as it stands between the parentheses of its URL: a single
 * value ("5", "'abc'") or name=value pairs ("Id=5,Code='x'"). Quoted values lose their quotes
 * (a doubled quote is one quote); a guid'...' value gives its text.
 */
object ODataIdentifierParser {
  sealed trait ODataIdentifier
  object ODataIdentifier {
    case class SimpleKey(value: String) extends ODataIdentifier
    case class CompositeKey(parts: Iterable[(String, String)]) extends ODataIdentifier
  }

  def apply(key: String): Either[String, ODataIdentifier] = {
    val parts = split(key)
    if (parts.isEmpty || parts.exists(_.isEmpty)) Left(s"Wrong format for id: $key")
    else parts match {
      case List(single) if !isPair(single) => value(single).map(ODataIdentifier.SimpleKey)
      case pairs if pairs.forall(isPair) =>
        val kvs = pairs.map { p => val i = p.indexOf('='); p.substring(0, i).trim -> value(p.substring(i + 1)) }
        kvs.collectFirst { case (_, Left(e)) => Left(e) }
          .getOrElse(Right(ODataIdentifier.CompositeKey(kvs.collect { case (k, Right(v)) => k -> v })))
      case _ => Left(s"Wrong format for id: $key")
    }
  }

  private def isPair(part: String): Boolean = {
    val i = part.indexOf('=')
    i > 0 && !part.substring(0, i).contains('\'')
  }

  /** Splits on the commas outside quotes. */
  private def split(key: String): List[String] = {
    val parts = scala.collection.mutable.ListBuffer.empty[String]
    val current = new StringBuilder
    var quoted = false
    key.foreach {
      case '\'' => quoted = !quoted; current += '\''
      case ',' if !quoted => parts += current.toString.trim; current.clear()
      case c => current += c
    }
    parts += current.toString.trim
    parts.toList
  }

  private def value(v: String): Either[String, String] = {
    val t = v.trim
    val unprefixed = if (t.matches("(?i)guid'.*'")) t.substring(4) else t
    if (unprefixed.startsWith("'"))
      if (unprefixed.length >= 2 && unprefixed.endsWith("'")) Right(unprefixed.substring(1, unprefixed.length - 1).replace("''", "'"))
      else Left(s"Wrong format for id: $v")
    else Right(unprefixed.stripSuffix("L").stripSuffix("M"))
  }
}
