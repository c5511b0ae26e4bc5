// Library stand-in: the XML parse events of the streaming XML library, only the members that the
// code builds and writes. The library is not on the package registry this build reaches, so its
// subset is written here (see README, "Host stand-in").
package akka.stream.alpakka.xml

sealed trait ParseEvent

case object StartDocument extends ParseEvent

case object EndDocument extends ParseEvent

final case class Namespace(uri: String, prefix: Option[String] = None)

final case class Attribute(name: String, value: String, prefix: Option[String] = None, namespace: Option[String] = None)

final case class StartElement(localName: String,
                              attributesList: List[Attribute] = List.empty,
                              prefix: Option[String] = None,
                              namespace: Option[String] = None,
                              namespaceCtx: List[Namespace] = List.empty) extends ParseEvent

final case class EndElement(localName: String) extends ParseEvent

final case class Characters(text: String) extends ParseEvent
