package com.dravivo.integration.model.collection

case class IteratorWithCurrent[T](iter: Iterator[T]) extends Iterator[T] {
  private var value: T = _

  // Last element returned by next(); the default value before the first call
  def current: T = value

  override def hasNext = iter.hasNext

  override def next() = {
    // If iter.next() throws, current keeps the previous element.
    value = iter.next()
    value
  }
}
