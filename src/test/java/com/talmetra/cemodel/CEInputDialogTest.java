package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.lang.cga.CGABackendInfo.Type;
import com.talmetra.cemodel.example.HostExample;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.corebounce.ui.InputVerifiers.AbstractVerifier;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.Test;

class CEInputDialogTest {
	private static final AbstractVerifier IDENTIFIER = new AbstractVerifier("not a name") {
		@Override
		public boolean isValid(String text) {
			return text.matches("[A-Za-z_]\\w*");
		}
	};

	/** Opens the dialog, lets <code>user</code> work on it, then closes it if it is still open. */
	private static int open(CEInputDialog dialog, Consumer<CEInputDialog> user) {
		HostExample.startHost().asyncExec(() -> {
			try {
				user.accept(dialog);
			} finally {
				if (dialog.getShell() != null && !dialog.getShell().isDisposed())
					dialog.close();
			}
		});
		return dialog.open();
	}

	private static void ok(CEInputDialog dialog) {
		dialog.okButton.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	void givesBackTheNameAndTypedValue() {
		CEInputDialog dialog = new CEInputDialog(null, IDENTIFIER);
		assertEquals(Window.OK, open(dialog, d -> {
			d.nameFieldUI.get().setText("heights");
			d.valueFieldUI.get().setText("[1, 2.5, nan]");
			ok(d);
		}));
		assertEquals("heights", dialog.getName());
		assertEquals(Type.FLOATA, dialog.getType());
		assertArrayEquals(new double[] { 1, 2.5, Double.NaN }, (double[]) dialog.getTypedValue());
	}

	@Test
	void refusesNamesItsVerifierRejects() {
		CEInputDialog dialog = new CEInputDialog(null, "Create", IDENTIFIER);
		List<Boolean> okEnabled = new ArrayList<>();
		assertEquals(Window.CANCEL, open(dialog, d -> {
			for (String name : new String[] { "ok", "", "2nd" }) {
				d.nameFieldUI.get().setText(name);
				okEnabled.add(d.okButton.isEnabled());
			}
			d.getShell().close();
		}));
		assertEquals(List.of(true, false, false), okEnabled);
	}

	@Test
	void valueOnlyDialogGivesBackTheValue() {
		CEInputDialog dialog = new CEInputDialog(null, "Value", null, null, CEInputDialog.Field.VALUE);
		open(dialog, d -> {
			d.valueFieldUI.get().setText("TRUE");
			ok(d);
		});
		assertEquals(Boolean.TRUE, dialog.getTypedValue());
	}
}
