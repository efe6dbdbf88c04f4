/*
 * Drives CEInputDialog through TestHost.answer: the callback gets the dialog's shell, fills the
 * fields through nameFieldUI and valueFieldUI, and presses OK or closes the shell. The test then
 * checks what open returns and the name, type and typed value the dialog gives back.
 */
package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.lang.cga.CGABackendInfo.Type;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.ui.InputVerifiers.AbstractVerifier;
import org.eclipse.jface.window.Window;
import org.junit.jupiter.api.Test;

class CEInputDialogTest {
	private static final AbstractVerifier IDENTIFIER = new AbstractVerifier("not a name") {
		@Override
		public boolean isValid(String text) {
			// A name starts with a letter or underscore and goes on with word characters, so "ok"
			// passes and "2nd" fails.
			return text.matches("[A-Za-z_]\\w*");
		}
	};

	@Test
	void givesBackTheNameAndTypedValue() {
		CEInputDialog dialog = new CEInputDialog(null, IDENTIFIER);
		TestHost.answer(shell -> {
			dialog.nameFieldUI.get().setText("heights");
			// Three numbers, one of them nan, give the type FLOATA and a double[];
			// assertArrayEquals counts NaN as equal to NaN.
			dialog.valueFieldUI.get().setText("[1, 2.5, nan]");
			TestHost.ok(shell);
		});
		assertEquals(Window.OK, dialog.open());
		assertEquals("heights", dialog.getName());
		assertEquals(Type.FLOATA, dialog.getType());
		assertArrayEquals(new double[] { 1, 2.5, Double.NaN }, (double[]) dialog.getTypedValue());
	}

	@Test
	void refusesNamesItsVerifierRejects() {
		CEInputDialog dialog = new CEInputDialog(null, "Create", IDENTIFIER);
		List<Boolean> okEnabled = new ArrayList<>();
		TestHost.answer(shell -> {
			for (String name : new String[] { "ok", "2nd" }) {
				dialog.nameFieldUI.get().setText(name);
				// Reads the OK button's state after each name: true after "ok", false after "2nd".
				okEnabled.add(dialog.okButton.isEnabled());
			}
			// Closing the shell without OK makes open return CANCEL.
			shell.close();
		});
		assertEquals(Window.CANCEL, dialog.open());
		assertEquals(List.of(true, false), okEnabled);
	}

	@Test
	void valueOnlyDialogGivesBackTheValue() {
		// Only the value field is shown; "TRUE" comes back as Boolean.TRUE.
		CEInputDialog dialog = new CEInputDialog(null, "Value", null, null, CEInputDialog.Field.VALUE);
		TestHost.answer(shell -> {
			dialog.valueFieldUI.get().setText("TRUE");
			TestHost.ok(shell);
		});
		dialog.open();
		assertEquals(Boolean.TRUE, dialog.getTypedValue());
	}
}
