// Replacement for outside code (org.corebounce.ui): text input verifiers and a JFace input validator built from them, written from the plug-in's callers.
package org.corebounce.ui;

import java.util.Arrays;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;

public final class InputVerifiers {
	private InputVerifiers() {
	}

	/** A verifier with an error message; as VerifyListener it rejects edits whose resulting text is invalid. */
	public abstract static class AbstractVerifier implements VerifyListener {
		private final String errorMessage;

		protected AbstractVerifier(String errorMessage) {
			this.errorMessage = errorMessage;
		}

		public abstract boolean isValid(String text);

		public String getErrorMessage() {
			return errorMessage;
		}

		@Override
		public void verifyText(VerifyEvent e) {
			String current;
			if (e.widget instanceof Text)
				current = ((Text) e.widget).getText();
			else if (e.widget instanceof Combo)
				current = ((Combo) e.widget).getText();
			else
				return;
			int start = Math.max(0, Math.min(e.start, current.length()));
			int end = Math.max(start, Math.min(e.end, current.length()));
			String result = current.substring(0, start) + e.text + current.substring(end);
			e.doit = isValid(result);
		}
	}

	public static VerifyListener nonEmpty(String errorMessage) {
		return new AbstractVerifier(errorMessage) {
			@Override
			public boolean isValid(String text) {
				return text != null && !text.trim().isEmpty();
			}
		};
	}

	public static VerifyListener isUnique(String errorMessage, String[] existing) {
		return new AbstractVerifier(errorMessage) {
			@Override
			public boolean isValid(String text) {
				return existing == null || !Arrays.asList(existing).contains(text);
			}
		};
	}

	/** Validator answering the error message of the first verifier that rejects the text, or null when all accept it. */
	public static IInputValidator newValidator(VerifyListener[] verifiers) {
		return text -> {
			for (VerifyListener verifier : verifiers)
				if (verifier instanceof AbstractVerifier && !((AbstractVerifier) verifier).isValid(text))
					return ((AbstractVerifier) verifier).getErrorMessage();
			return null;
		};
	}
}
