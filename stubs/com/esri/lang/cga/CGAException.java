// Replacement for outside code (com.esri.lang.cga): the checked exceptions of CGA compilation and evaluation, written from the plug-in's callers.
package com.esri.lang.cga;

@SuppressWarnings("serial")
public class CGAException extends Exception {

	public static class CannotEvaluate extends CGAException {
	}

	public static class ClassFormatError extends CGAException {
	}

	public static class IllegalParameter extends CGAException {
	}

	public static class IllegalType extends CGAException {
	}

	public static class UnexpectedToken extends CGAException {
	}
}
