// Replacement for outside code (org.corebounce.script): marks a method exported to the scripting interface, written from the plug-in's callers.
package org.corebounce.script;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ScriptMethod {
	String name();

	String description() default "";

	String returnDescription() default "";

	boolean isThreadSave() default false;
}
