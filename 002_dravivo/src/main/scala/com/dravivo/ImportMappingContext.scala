/*
 * Records the results of applying an import mapping to one object. applyMapping finds the entry
 * for an input path in the mapping's cache. It then takes the input value as it is, or runs the
 * entry's path through the component core with converted parameters, and stores the result under
 * that input path. hasValue and getValue read those stored results back.
 */
package com.dravivo

import com.dravivo.core.component.LocalComponent
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.collection.JavaConversions.{mutableMapAsJavaMap,mapAsScalaMap}

class ImportMappingContext(private val component: LocalComponent,
						private val dravivoObject: IDravivoObject,
						private val retain: Boolean,
                           private val mapping: ImportMapping) {
	private val values = scala.collection.mutable.Map[String, Object]()

	def getDravivoObject: IDravivoObject = this.dravivoObject
	def isRetain: Boolean = this.retain
	def getMapping: ImportMapping = this.mapping
	def getValues: scala.collection.mutable.Map[String, Object] = this.values

	def applyMapping(context: IContext, initialPath: String, initialValue: String, isNil: Boolean,
	                 internalObjects: Boolean): Any = {
    val entry = this.mapping.getMappingCache.get(initialPath)

    // When the cache has no entry for the path, nothing is stored and the method returns Unit.
    if (entry == null) {
    	return
    }

		val value = {
			if (entry.getPath.isEmpty) {
				initialValue
      } else {
				val inputParameterTypes = this.component.microflowEngine.getMicroflowInputParameterTypes(entry.getPath)
        // Each declared input parameter of the path gets the same initial value, converted to that
        // parameter's type, and isNil goes to every conversion.
        val parameters = mapAsScalaMap(inputParameterTypes).map{ case(name, dataType) => Tuple2(name, ImportValueConverter.convert(dataType, initialValue, isNil))}

        this.component.core.execute(context, entry.getPath, internalObjects, mutableMapAsJavaMap(parameters))
      }
		}

    this.values += (initialPath -> value)
  }

  def hasValue(key: String): Boolean =
    this.values.contains(key)

  // Returns null, not an Option, for a key that was never stored.
  def getValue(key: String) : Object =
	  this.values.get(key) match {
		  case None => null
		  case Some(something) => something
	  }
}
