// Replacement for outside code (org.corebounce.script): describes a parameter of a script method, written from the plug-in's callers.
package org.corebounce.script;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ScriptArgument {
	enum Value {
		NULL
	}

	String name();

	String description() default "";

	Value defaultValue();
}
