// Replacement for outside code (com.talmetra.cejournal.annotation): marks a class whose instances the journal serialises, written from the plug-in's callers.
package com.talmetra.cejournal.annotation;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CEContainer {
	Class<? extends Annotation> CLS_CEContainer = CEContainer.class;
}
