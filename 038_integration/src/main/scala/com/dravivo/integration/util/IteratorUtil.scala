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
     * Maps straight into a list.
     */
    def toBreakoutList[B](f: A => B): List[B] = iterable.iterator.map(f).toList
  }
}
