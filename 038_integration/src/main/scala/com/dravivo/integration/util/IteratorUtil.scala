package com.dravivo.integration.util

object IteratorUtil {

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
     * The first defined result of f, trying the elements in order and stopping there.
     */
    def firstDefined[B](f: A => Option[B]): Option[B] = iterable.iterator.map(f).collectFirst { case Some(b) => b }
  }
}
