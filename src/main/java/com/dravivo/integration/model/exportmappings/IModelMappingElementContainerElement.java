/*
 * Gives a mapping element's entity source and its container as an object mapping element.
 */
package com.dravivo.integration.model.exportmappings;

public abstract interface IModelMappingElementContainerElement
{
  public abstract ModelEntitySource getEntitySource();
  
  public abstract ModelObjectMappingElement getContainerAsObjectMappingElement();
}
