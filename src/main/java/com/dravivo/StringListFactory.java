/*
 * Singleton, reached through MODULE$ after class initialization, that returns a new empty Scala
 * ListBuffer of strings per call.
 */
package com.dravivo;

import scala.collection.mutable.ListBuffer;

public final class StringListFactory {
	public static StringListFactory MODULE$;

	public ListBuffer<String> createStringList() {
		return new ListBuffer<String>();
	}

	private StringListFactory() {
		MODULE$ = this;
	}

	static {
		new StringListFactory();
	}
}
