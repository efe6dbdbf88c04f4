// Replacement for outside code (org.corebounce.caf): marks a field, getter or setter as an adaptable property, written from the plug-in's callers.
package org.corebounce.caf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface AdaptableField {
	/** Property name; a getter and a setter with the same name form one property. */
	String name();

	Flags.Flag[] flags() default {};

	/** Sort key prefix: properties are ordered by prefix + name. */
	String prefix() default "";

	String tooltip() default "";
}
