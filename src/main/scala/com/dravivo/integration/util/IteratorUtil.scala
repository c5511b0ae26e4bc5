package com.dravivo.integration.util

import com.dravivo.integration.model.collection.IteratorWithCurrent

object IteratorUtil {

  implicit class RichIterator[A](val iterator: Iterator[A]) extends AnyVal {
    /**
     * The same elements, remembering the one returned last.
     */
    def withCurrent: IteratorWithCurrent[A] = IteratorWithCurrent(iterator)
  }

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

    /**
     * Maps straight into a list.
     */
    def toBreakoutList[B](f: A => B): List[B] = iterable.iterator.map(f).toList

    /**
     * Walks the elements with a state: each step gives a result and the state of the next step.
     */
    def chain[S, B](start: S, f: (S, A) => (B, S)): List[B] =
      iterable.foldLeft((List.empty[B], start)) { case ((results, state), a) =>
        val (b, next) = f(state, a)
        (b :: results, next)
      }._1.reverse

    /**
     * The first defined result of f over the elements, computing no further.
     */
    def firstDefined[B](f: A => Option[B]): Option[B] = iterable.iterator.map(f).collectFirst { case Some(b) => b }
  }
}
