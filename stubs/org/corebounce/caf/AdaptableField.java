// Stand-in for the host's adaptable-field framework: marks a field shown and edited in the GUI.
package org.corebounce.caf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AdaptableField {
	String name();
	String prefix();
	String tooltip() default "";
	Flags.Flag[] flags() default {};
}
