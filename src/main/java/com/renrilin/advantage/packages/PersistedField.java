package com.renrilin.advantage.packages;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/* Flags on a field:
    - whether it is exported
    - whether it is saved.
 */

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PersistedField {
    /**
     * Both flags default to true; runtime retention lets reflection read them.
     */
    boolean export() default true;
    boolean saveThis() default true;
}
