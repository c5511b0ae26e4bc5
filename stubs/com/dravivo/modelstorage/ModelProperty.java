// Host stand-in: the model property annotation of the host's model store, kept at run time so that
// the stand-in model loader can read it.
package com.dravivo.modelstorage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
public @interface ModelProperty {
  String name();

  Class<?> elementType() default Object.class;
}
