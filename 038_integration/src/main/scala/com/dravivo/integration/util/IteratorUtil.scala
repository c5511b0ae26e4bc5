package com.dravivo.integration.util

object IteratorUtil {

  /**
   * The elements of the iterator that are of the given class.
   */
  def ofType[T](c: Class[T], iterator: java.util.Iterator[_]): java.util.Iterator[T] = {
    import scala.jdk.CollectionConverters._
    iterator.asScala.collect { case t if c.isInstance(t) => c.cast(t) }.asJava
  }

  implicit class RichIterable[A](val iterable: Iterable[A]) extends AnyVal {

    /**
     * Builds a map straight from the pairs, without an intermediate collection; a later duplicate
     * key wins.
     */
    def toBreakoutMap[K, V](f: A => (K, V)): Map[K, V] = iterable.iterator.map(f).toMap

    /**
     * Keys each element by f.
     */
    def toBreakoutMap[K](f: A => K)(implicit d: DummyImplicit): Map[K, A] = iterable.iterator.map(a => f(a) -> a).toMap
  }
}
