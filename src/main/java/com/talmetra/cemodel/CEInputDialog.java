/*
 * A JFace dialog that asks for a name and, depending on the requested Field set, a value, a value
 * type and parameter and local-variable counts. createDialogArea builds only the requested rows,
 * and createButtonsForButtonBar then pushes any initial name and value into them and focuses the
 * name. Edits to the value text re-guess the type and select it in the combo, while edits to the
 * name run the verifier and enable or disable OK. On OK, buttonPressed captures the texts and
 * okPressed turns the value text into typedValue according to the current type and reads the
 * spinners, all before the widgets go away.
 */
package com.talmetra.cemodel;

import com.esri.lang.cga.CGABackendInfo.Type;
import com.talmetra.lang.cga.CGAFunctionBuiltins;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.corebounce.caf.ControlDecorations;
import org.corebounce.ui.InputVerifiers.AbstractVerifier;
import org.corebounce.ui.Managed;
import org.corebounce.util.EnumUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class CEInputDialog extends Dialog {

	private String title;
	private String message;
	/**
	 * Hold the initial texts until the widgets exist, then the final texts after close;
	 * buttonPressed sets both to null for any button other than OK.
	 */
	private String nameField = "";
	private String valueField = "";
	Button okButton;
	/**
	 * Widgets are created only for the requested rows, so every access is guarded by isDisposed().
	 */
	final Managed<Text> nameFieldUI = new Managed<Text>();
	private String errorMessage;
	
	
	final Managed<Combo> typeUI = new Managed<>();
	/**
	 * Combo items are selected by ordinal, so their order must match Type.values().
	 */
	private Type type = Type.STR;

	final Managed<Spinner> paramsUI = new Managed<>();
	final Managed<Spinner> localsUI = new Managed<>();
	/**
	 * Set only in okPressed, and only for spinners that exist; otherwise they stay 0.
	 */
	int params, locals;
	final Managed<Text> valueFieldUI = new Managed<>();
	/**
	 * Null until OK is pressed with a value row; after that it holds a scalar, a primitive array
	 * or a String[], depending on type.
	 */
	private Object typedValue;
	private EnumSet<Field> fields;
	AbstractVerifier verifier;

	public enum Field {
		VALUE,
		TYPE,
		PARAMCOUNT,
		LOCALCOUNT
	}
	
	public CEInputDialog(Shell parentShell, String title, String message,
			AbstractVerifier verifier, Field... fields) {
		super(parentShell);
		this.title = title;
		this.message = message;
		// The set decides which rows createDialogArea adds; the name row depends on message
		// instead.
		this.fields = EnumUtilities.setOf(Field.class, fields);
		this.verifier = verifier;
	}

	public CEInputDialog(
			Shell parentShell,
			AbstractVerifier verifier) {
		// Defaults to the TYPE and VALUE rows.
		this(parentShell, I18N.CREATE_ATTRIBUTE.value(), I18N.ATTRIBUTE_NAME
				.value(), verifier, Field.TYPE, Field.VALUE);
	}

	public CEInputDialog(
			Shell parentShell, String title,
			AbstractVerifier verifier) {
		this(parentShell, title, I18N.ATTRIBUTE_NAME
				.value(), verifier, Field.TYPE, Field.VALUE);
	}
	
	/**
	 * Works before or after the dialog opens; before, the text is kept and applied in
	 * createButtonsForButtonBar.
	 */
	public void setInitialName(String value) {
		this.nameField = value;
		if (!nameFieldUI.isDisposed()) {
			nameFieldUI.get().setText(value);
		}
	}

	public void setInitialValue(String value) {
		this.valueField = value;
		if (!valueFieldUI.isDisposed()) {
			valueFieldUI.get().setText(value);
		}
	}
	
	public String getTitle() {
		return title;
	}

	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	protected void buttonPressed(int buttonId) {
		// Texts are copied here because super.buttonPressed runs okPressed and closes the dialog,
		// after which the widgets can no longer be read.
		if (buttonId == Dialog.OK) {
			if (!nameFieldUI.isDisposed()) {
				nameField = nameFieldUI.get().getText();
			}
			if (!valueFieldUI.isDisposed()) {
				valueField = valueFieldUI.get().getText();
			}
		} else {
			nameField = null;
			valueField = null;
		}
		super.buttonPressed(buttonId);
	}

	/*
	 * (non-Javadoc) Method declared on Window.
	 */
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null) {
			shell.setText(title);
		}		
	}
	
	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK and Cancel buttons by default
		okButton = createButton(parent, Dialog.OK, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, Dialog.CANCEL, IDialogConstants.CANCEL_LABEL,
				false);

		// Text is set only after okButton is assigned, because setting it fires the name listener,
		// which uses okButton; setting the value text likewise re-guesses the type, replacing any
		// type set earlier.
		if (nameField != null && !nameFieldUI.isDisposed()) {
			nameFieldUI.get().setText(nameField);
		}
		
		if (valueField != null && !valueFieldUI.isDisposed()) {
			valueFieldUI.get().setText(valueField);
		}

		if (!nameFieldUI.isDisposed()) {
			nameFieldUI.get().setFocus();
			nameFieldUI.get().selectAll();
		}
	}

	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	protected Control createDialogArea(Composite parent) {
		// create composite
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(3, false);
		layout.horizontalSpacing = 12;
		composite.setLayout(layout);
		// Runs before the name field exists, so for now only the stored message is used.
		setErrorMessage(errorMessage);
		// The name row exists only when message is non-null; without it the verifier never runs
		// and the name stays at its initial value.
		if (message != null) {
			Label label = new Label(composite, SWT.WRAP);
			label.setText(message);
			GridData data = new GridData(SWT.FILL);
			label.setLayoutData(data);
			label.setFont(parent.getFont());

			nameFieldUI.set(new Text(composite, getInputTextStyle()));
			data = new GridData(GridData.FILL_HORIZONTAL);
			data.widthHint = convertHorizontalDLUsToPixels(150);
			data.horizontalSpan = 2;
			nameFieldUI.get().setLayoutData(data);
			
			// Each edit re-validates; an invalid name shows the verifier's message and disables
			// OK, and a valid one clears it.
			nameFieldUI.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					boolean valid = true;
					if (verifier != null
							&& !verifier.isValid(nameFieldUI.get().getText())) {
						valid = false;
						setErrorMessage(verifier.getErrorMessage());
					}
					if (valid) {
						setErrorMessage(null);
					}
					okButton.setEnabled(valid);
				}
			});
			
		}
		if (fields.contains(Field.PARAMCOUNT)) {
			Label label = new Label(composite, SWT.WRAP);
			label.setText(I18N.NUMBER_OF_PARAMETERS.value());
			GridData data = new GridData(SWT.FILL);
			label.setLayoutData(data);
			label.setFont(parent.getFont());

			paramsUI.set(new Spinner(composite, SWT.NONE));
			data = new GridData(SWT.FILL | GridData.FILL_HORIZONTAL);
			data.horizontalSpan = 2;
			data.widthHint = convertHorizontalDLUsToPixels(150);
			paramsUI.get().setLayoutData(data);
			paramsUI.get().setMinimum(0);
		}
		if (fields.contains(Field.LOCALCOUNT)) {
			Label label = new Label(composite, SWT.WRAP);
			label.setText(I18N.NUMBER_OF_LOCAL_VARIABLES.value());
			GridData data = new GridData(SWT.FILL);
			label.setLayoutData(data);
			label.setFont(parent.getFont());

			localsUI.set(new Spinner(composite, SWT.NONE));
			data = new GridData(SWT.FILL | GridData.FILL_HORIZONTAL);
			data.horizontalSpan = 2;
			data.widthHint = convertHorizontalDLUsToPixels(150);
			localsUI.get().setLayoutData(data);
			localsUI.get().setMinimum(0);
		}
		if (fields.contains(Field.VALUE)) {
			Label label = new Label(composite, SWT.WRAP);
			label.setText(I18N.VALUE.value());
			GridData data = new GridData(SWT.FILL);
			label.setLayoutData(data);
			label.setFont(parent.getFont());

			valueFieldUI.set(new Text(composite, getInputTextStyle()));
			data = new GridData(GridData.FILL_HORIZONTAL);
			data.horizontalSpan = 2;
			valueFieldUI.get().setLayoutData(data);
						
			valueFieldUI.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					// Every edit overrides the combo choice, e.g. typing "1,2" selects FLOATA and
					// "true" selects BOOL.
					setType(guessType(valueFieldUI.get().getText()));
				}
			});
		}
		if (fields.contains(Field.TYPE)) {
			Label label = new Label(composite, SWT.WRAP);
			label.setText(I18N.TYPE.value());
			GridData data = new GridData(SWT.FILL);
			label.setLayoutData(data);
			label.setFont(parent.getFont());

			typeUI.set(new Combo(composite, SWT.READ_ONLY));
			data = new GridData(SWT.FILL | GridData.FILL_HORIZONTAL);
			data.widthHint = convertHorizontalDLUsToPixels(150);
			data.horizontalSpan = 2;
			typeUI.get().setLayoutData(data);
			// Items follow Type.values() order so a combo index equals the ordinal; array types
			// get a comma-separated hint.
			Type[] types = Type.values();
			String[] items = new String[types.length];
			for (int i = 0; i < types.length; i++) {
				items[i] = types[i].toString().toUpperCase();
				if (types[i].isArray()) {
					items[i] += " ("+I18N.COMMA_SEPARATED.value()+')';
				}
			}
			typeUI.get().setItems(items);
			typeUI.get().select(type.ordinal());
			typeUI.get().addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					// Maps the selection index back to a Type by ordinal.
					type = Type.values()[typeUI.get().getSelectionIndex()];
				}
			});
		}
		applyDialogFont(composite);
		return composite;
	}
	
	/**
	 * "true"/"FALSE" give BOOL; "NaN" is tested ignoring case because Double.parseDouble accepts
	 * only that exact spelling; any other parseable number, e.g. "1e3", gives FLOAT; everything
	 * else, including "", gives STR.
	 */
	private static Type guessSimpleType(String s) {
		s = s.trim();
		if (Boolean.TRUE.toString().equalsIgnoreCase(s) ||
			Boolean.FALSE.toString().equalsIgnoreCase(s)) {
			return Type.BOOL;
		}
		if (s.equalsIgnoreCase("NaN")) {
			return Type.FLOAT;
		}
		try {
			Double.parseDouble(s);
			return Type.FLOAT;
		} catch (NumberFormatException e1) {
		}
		return Type.STR;
	}
	
	/**
	 * Treats the text as an array when it is bracketed at both ends, or has no brackets but more
	 * than one unquoted comma field; "[1" therefore falls through as STR.
	 */
	private static Type guessType(String s) {
		s = s.trim();
		
		boolean openBrace = s.startsWith("[");
		boolean closeBrace = s.endsWith("]");
		if (openBrace && closeBrace) {
			s = s.substring(1, s.length()-1);
		}
		
		String[] strings = splitStringArray(s);
		// splitStringArray always returns at least one field, so type is never null after the
		// loop; "[]" yields one empty STR field and so the STR array type.
		if ((openBrace && closeBrace) || (openBrace==closeBrace && strings.length > 1)) {
			Type type = null;
			for (String string : strings) {
				Type guessType = guessSimpleType(string);
				if (type == null) {
					type = guessType;
				} else if (type != guessType) {
					// Mixed element types fall back to a string array, e.g. "[1, true]".
					return Type.STRA;
				}
			}
			return type.toArrayType();
		} else {
			return guessSimpleType(s);
		}
	}

	protected Button getOkButton() {
		return okButton;
	}
	
	protected Text getNameFieldUI() {
		return nameFieldUI.get();
	}

	public String getNameField() {
		return nameField;
	}

	public int getParamCount() {
		return params;
	}

	public int getLocalCount() {
		return locals;
	}

	/**
	 * A non-blank message puts a warning on the name field; OK is enabled only for null, so a
	 * whitespace-only message removes the warning but still disables OK.
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
		if (!nameFieldUI.isDisposed()) {
			boolean warning = errorMessage != null && StringConverter.removeWhiteSpaces(errorMessage).length() > 0;
			if (warning) {
				ControlDecorations.setWarningDecoration(nameFieldUI.get(), errorMessage);
			} else {
				ControlDecorations.removeControlDecoration(nameFieldUI.get(), true);
			}
	
			Button okButton = getButton(IDialogConstants.OK_ID);
			if (okButton != null) {
				okButton.setEnabled(errorMessage == null);
			}
		}
	}

	/**
	 * Returns the style bits that should be used for the input text field.
	 * Defaults to a single line entry. Subclasses may override.
	 * 
	 * @return the integer style bits that should be used when creating the
	 *         input text
	 */
	protected int getInputTextStyle() {
		return SWT.SINGLE | SWT.BORDER;
	}
	
	/**
	 * Conversion happens before super.okPressed closes the dialog, while the widgets can still be
	 * read; Type values not listed leave typedValue unchanged.
	 */
	protected void okPressed() {
		if (!valueFieldUI.isDisposed()) {
			switch (type) {
			case BOOL:
				typedValue = CGAFunctionBuiltins.bool(valueFieldUI.get().getText().trim());			
				break;
			case FLOAT:
				typedValue = CGAFunctionBuiltins._$float(valueFieldUI.get().getText().trim());			
				break;
			case STR:
				typedValue = decodeSingleString(valueFieldUI.get().getText());
				break;
			case BOOLA: {
				// Boolean and float arrays split on every comma without quote handling; limit -1
				// keeps trailing empties, so "[1,2,]" gives three fields, the last "".
				String[] fields = extractArrayFields(valueFieldUI.get().getText());
				boolean[] array = new boolean[fields.length];
				for (int i=0; i < fields.length; i++) {
					array[i] = CGAFunctionBuiltins.bool(fields[i].trim());
				}
				typedValue = array;
				break;	
			}
			case FLOATA: {
				String[] fields = extractArrayFields(valueFieldUI.get().getText());
				double[] array = new double[fields.length];
				for (int i=0; i < fields.length; i++) {
					array[i] = CGAFunctionBuiltins._$float(fields[i].trim());
				}
				typedValue = array;
				break;	
			}
			case STRA: {
				// String arrays use the quote-aware split, so "[\"a,b\", c]" yields "a,b" and "c".
				String[] fields = extractStringArrayFields(valueFieldUI.get().getText());
				typedValue = fields;
				break;
			}
			default:
				break;
			}
		}
		if (!paramsUI.isDisposed()) {
			params = paramsUI.get().getSelection();
		}
		if (!localsUI.isDisposed()) {
			locals = localsUI.get().getSelection();
		}
		super.okPressed();
	}

	public String getName() {
		return getNameField();
	}

	public Object getTypedValue() {
		return typedValue;
	}

	public void setType(Type type) {
		this.type = type;
		if (!typeUI.isDisposed()) {
			typeUI.get().select(type.ordinal());			
		}
	}

	public Type getType() {
		return type;
	}

	private static String[] extractArrayFields(String arrayString) {
		return trimArrayBrackets(arrayString).split(",", -1);
	}

	/**
	 * Strips the brackets only when the trimmed text starts with '[' and ends with ']'; otherwise
	 * the untrimmed input is returned unchanged.
	 */
	private static String trimArrayBrackets(String arrayString) {
		String trimmed = arrayString.trim();
		int length = trimmed.length();
		if (length >= 2 && trimmed.charAt(0) == '[' && trimmed.charAt(length - 1) == ']') {
			return trimmed.substring(1, trimmed.length() - 1);
		}
		return arrayString;
	}

	/**
	 * Quoting is detected by the length change from trimStringQuote; quoted text is unescaped, and
	 * only an unquoted NULL, in any case, becomes the placeholder.
	 */
	private static String decodeSingleString(String value) {
		String strippedValue;
		strippedValue = trimStringQuote(value);
		if (value.length() != strippedValue.length()) { // quoted
			return TextUtilities.unescapeAsSourceString(strippedValue);
		} else {
			if (strippedValue.equalsIgnoreCase("NULL")) {
				strippedValue = "\ue000"; // replace NULL with the placeholder character
			}
			return strippedValue;
		}
	}

	/**
	 * Returns true when the character at pos is preceded by an odd number of backslashes: one
	 * gives true, two give false, three give true. Needs pos >= 1.
	 */
	private static boolean isEscapedChar(String value, int pos) {
		pos = pos-1;
		if (value.charAt(pos) == '\\') {
			boolean escaped = true;
			for (int i=pos-1; i >= 0; i--) {
				if (value.charAt(i) != '\\') {
					return escaped;
				} else {
					escaped = !escaped;
				}
			}
			return escaped;
		} 
		return false;
	}
	
	private static String trimStringQuote(String value) {
		String trimmed = value.trim();
		int length = trimmed.length();
		// The closing quote must not be escaped, so "\"a\\\"" with a single backslash before the
		// last quote keeps its quotes.
		if (length >= 2 && trimmed.charAt(0) == '"' && trimmed.charAt(length - 1) == '"' && !isEscapedChar(trimmed, trimmed.length()-1)) {
			return trimmed.substring(1, trimmed.length() - 1);
		}
		// Like trimArrayBrackets, a failed match returns the original untrimmed value, which
		// decodeSingleString relies on to see "not quoted".
		return value;
	}

	public static String[] extractStringArrayFields(String arrayString) {
		// Brackets are removed first, then each raw field is decoded on its own.
		String[] strings = splitStringArray(trimArrayBrackets(arrayString));
		
		for (int i = 0; i < strings.length; i++) {
			strings[i] = decodeSingleString(strings[i]);
		}
		
		return strings;
	}

	/**
	 * Splits on commas outside quotes. A quote opens quoting only while the field so far is blank,
	 * and a later unescaped quote closes it; inside quotes each backslash toggles escaping. Quotes
	 * and backslashes are kept in the fields for decodeSingleString, and empty input yields one
	 * empty field.
	 */
	private static String[] splitStringArray(String listString) {
		List<String> strings = new ArrayList<>();
		char[] chars = listString.toCharArray();
		boolean inQuote = false;
		boolean escaped = false;
		StringBuilder field = new StringBuilder();
		for (char c : chars) {
			if (c == '"') {
				if (field.toString().trim().isEmpty()) {
					inQuote = true;
				} else if (!escaped) {
					inQuote = false;
				}
			}
			if (c == ',' && !inQuote) {
				strings.add(field.toString());
				field.setLength(0);
			} else {
				if (c == '\\' && inQuote) {
					escaped = !escaped;
				} else {
					escaped = false;
				}
				field.append(c);
			}
		}
		// The last field is added even when empty, so "a," gives "a" and "".
		strings.add(field.toString());
		return strings.toArray(new String[0]);
	}

}
