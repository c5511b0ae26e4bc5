// Host stand-in: activates components as the OSGi container would. The DS annotations are kept in
// the class files only, so they are read there: @Component (services, event.topics), @Reference on
// setter methods (a Scala `@(Reference @setter) var` puts it on the setter), then @Activate.
package com.dravivo.basis.launcher

import org.objectweb.asm.{AnnotationVisitor, ClassReader, ClassVisitor, MethodVisitor, Opcodes}
import org.osgi.service.event.{Event, EventHandler}

import scala.collection.mutable
import scala.jdk.CollectionConverters._

class ComponentActivator {
  private val services = mutable.ArrayBuffer.empty[AnyRef]
  private val topics = mutable.ArrayBuffer.empty[(EventHandler, Set[String])]

  def register(service: AnyRef): Unit = services += service

  def service[T](clazz: Class[T]): Option[T] = services.collectFirst { case s if clazz.isInstance(s) => clazz.cast(s) }

  private class Description(clazz: Class[_]) extends ClassVisitor(Opcodes.ASM9) {
    val references = mutable.ArrayBuffer.empty[String]
    val activate = mutable.ArrayBuffer.empty[String]
    val properties = mutable.ArrayBuffer.empty[String]
    private val ds = "Lorg/osgi/service/component/annotations/"
    override def visitAnnotation(desc: String, visible: Boolean): AnnotationVisitor =
      if (desc == ds + "Component;") new AnnotationVisitor(Opcodes.ASM9) {
        override def visitArray(name: String): AnnotationVisitor =
          if (name != "property") null else new AnnotationVisitor(Opcodes.ASM9) {
            override def visit(n: String, value: Any): Unit = properties += value.toString
          }
      } else null
    override def visitMethod(access: Int, name: String, desc: String, sig: String, ex: Array[String]): MethodVisitor =
      new MethodVisitor(Opcodes.ASM9) {
        override def visitAnnotation(d: String, visible: Boolean): AnnotationVisitor = {
          if (d == ds + "Reference;") references += name
          if (d == ds + "Activate;") activate += name
          null
        }
      }
    new ClassReader(clazz.getClassLoader.getResourceAsStream(clazz.getName.replace('.', '/') + ".class")).accept(this, ClassReader.SKIP_CODE)
  }

  /** Activates the components once all their references can be given, in that order. */
  def activate(classes: Seq[Class[_]]): Seq[AnyRef] = {
    val pending = mutable.ArrayBuffer.from(classes.map(c => c -> new Description(c)))
    val done = mutable.ArrayBuffer.empty[AnyRef]
    def setters(c: Class[_], d: Description) = c.getMethods.toSeq.filter(m => d.references.contains(m.getName) && m.getParameterCount == 1)
    while (pending.nonEmpty) {
      // Every reference counts as mandatory: a component waits for an instance of each setter's
      // parameter type, and a stall throws; OSGi DS also allows optional references.
      val ready = pending.find { case (c, d) => setters(c, d).forall(m => service(m.getParameterTypes.head).isDefined) }
        .getOrElse(throw new IllegalStateException("Unsatisfied references of " + pending.map(_._1.getName).mkString(", ")))
      pending -= ready
      val (clazz, description) = ready
      val component = clazz.getConstructor().newInstance().asInstanceOf[AnyRef]
      setters(clazz, description).foreach(m => m.invoke(component, service(m.getParameterTypes.head).get))
      // Only public activate methods without parameters run; OSGi DS can also pass
      // ComponentContext, BundleContext or a property map.
      clazz.getMethods.filter(m => description.activate.contains(m.getName) && m.getParameterCount == 0).foreach(_.invoke(component))
      component match {
        case handler: EventHandler =>
          topics += handler -> description.properties.collect {
            case p if p.startsWith("event.topics") => p.substring(p.indexOf('=') + 1).split('|').toSeq
          }.flatten.toSet
        case _ =>
      }
      register(component)
      done += component
    }
    done.toSeq
  }

  def post(topic: String, properties: Map[String, AnyRef]): Unit = {
    val event = new Event(topic, properties.asJava)
    topics.foreach { case (handler, ts) => if (ts.contains(topic)) handler.handleEvent(event) }
  }
}
