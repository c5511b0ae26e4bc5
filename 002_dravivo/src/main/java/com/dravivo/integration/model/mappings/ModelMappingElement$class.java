package com.dravivo.integration.model.mappings;

import com.dravivo.modelstorage.ModelElement;

public abstract class ModelMappingElement$class {
    public static void $init$(ModelMappingElement $this) {
    }

    /** Returns the mappingelement containing
      this elements. Works like a 'getParentMappingElement',
      Returns a ModelObjectMappingElement from this element.
      @return the ModelObjectMappingElement containing this element */
    public static ModelObjectMappingElement getContainerAsObjectMappingElement(ModelMappingElement $this) {
        // Yields null both when the container is absent and when it is not an object mapping
        // element, so callers cannot tell these apart.
        ModelElement _container = $this.getContainer();
        ModelObjectMappingElement _result = null;
        if (_container instanceof ModelObjectMappingElement) {
            _result = (ModelObjectMappingElement) _container;
        } else {
            _result = null;
        }
        return _result;
    }
}
