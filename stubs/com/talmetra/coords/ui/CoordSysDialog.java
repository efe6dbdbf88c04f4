// Replacement for outside code (com.talmetra.coords.ui): small JFace dialog asking for a coordinate system (PROJ4 description), written from the plug-in's callers.
package com.talmetra.coords.ui;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.talmetra.coords.CoordSys;
import com.talmetra.coords.CoordSysFactory;
import com.talmetra.coords.ProjectionException;

public class CoordSysDialog extends Dialog {
	private String title;
	private String description = "";
	private Text text;
	private CoordSys result;

	/** The two flags' meaning is not visible from the callers (both pass true); they are kept but unused. */
	public CoordSysDialog(Shell parentShell, boolean flag1, boolean flag2) {
		super(parentShell);
	}

	/** Opens the dialog (suggested system preset) and returns the chosen system, or null if cancelled. */
	public CoordSys openAndGetResult(String title, CoordSys suggested) {
		this.title = title;
		this.description = suggested == null ? "" : suggested.getPROJ4Description();
		result = null;
		return open() == OK ? result : null;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null)
			shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		new Label(area, SWT.NONE).setText("PROJ4 description:");
		text = new Text(area, SWT.BORDER);
		text.setText(description);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.widthHint = convertWidthInCharsToPixels(60);
		text.setLayoutData(gd);
		text.addModifyListener(e -> updateOk());
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		updateOk();
	}

	/** OK is enabled while the text is a valid description. */
	private void updateOk() {
		if (getButton(IDialogConstants.OK_ID) == null || text == null)
			return;
		try {
			result = CoordSysFactory.getCoordinateSystem(CoordSysFactory.Format.PROJ4, text.getText());
		} catch (ProjectionException e) {
			result = null;
		}
		getButton(IDialogConstants.OK_ID).setEnabled(result != null);
	}
}
