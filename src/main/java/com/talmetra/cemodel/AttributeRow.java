/*
 * Adapts one named attribute of CE objects into a table row that reads, formats, parses and writes
 * its value through a shared CEObjectAttributeMap, with nested subclasses for string, float,
 * boolean and array types. Display runs getValue, then formatValue and value2string, which
 * shortens long arrays; input runs parse, then setValue into setValueInternal, or addAttribute.
 * Every write first calls isEditable, which consults the owning layer's sync data so that a field
 * that is synced but not editable is left untouched. Rows also keep per-column foreground colors
 * for the table view.
 */
package com.talmetra.cemodel;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.CGABackendInfo.Type;
import com.esri.lang.cga.ast.Annotation.EnumRange;
import com.esri.lang.cga.ast.Annotation.FloatRange;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IAttributesRow;
import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.attributes.Array2D;

import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.corebounce.ui.IColorTable;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.IntPair;
import org.corebounce.util.NumberUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.swt.graphics.Color;

public abstract class AttributeRow implements Comparable<AttributeRow>, IAttributesRow<IAttributeObject>, IColorTable
{

	/**
	 * Used by value2string for every Double value it renders.
	 */
	public final static DecimalFormat FLOAT_FMT = TextUtilities.decimalFormat(6, "NaN");


	/**
	 * Max number of array elements (columns) to display
	 */
	private static final int MAX_ARRAY_DISPLAY_ELEMENTS = 16;
	/**
	 * Max number of characters to display for an array value
	 */
	private static final int MAX_ARRAY_DISPLAY_CHARACTERS = 32;

	protected final Map<String, UUID> name2layer = new HashMap<String, UUID>();

	protected final String name;
	protected final String uiName;
	protected final CGABackendInfo.Type type;
	/**
	 * Starts true and is recomputed by setFieldInfo; the write methods check isEditable per object
	 * instead of reading this flag.
	 */
	private boolean mutable = true;

	protected final CEObjectAttributeMap attributeMap;

	/**
	 * Set only through setFieldInfo, which also updates mutable; null means no sync info and
	 * counts as editable.
	 */
	protected LayerSyncData.FSField fieldInfo;

	/**
	 * The foreground color of value depending attributes
	 */
	public final static Color oneObjectForeground = SWTUtilities.BLACK;

	/**
	 * The foreground color of value depending attributes
	 */
	public final static Color manyObjectsForeground = SWTUtilities.DARK_GRAY;

	/**
	 * Returned for column index 1.
	 */
	private Color valueForeground = oneObjectForeground;

	/**
	 * Returned for every column index other than 1.
	 */
	private Color defaultForeground = oneObjectForeground;

	/**
	 * Uses the attribute name as the UI name as well.
	 */
	public AttributeRow(final CEObjectAttributeMap attributeMap, final String name, final Type type)
	{
		this(attributeMap, name, name, type);
	}

	protected AttributeRow(final CEObjectAttributeMap attributeMap, final String name, final String uiName, final Type type)
	{
		this.attributeMap = attributeMap;
		this.name = name;
		this.uiName = uiName;
		this.type = type;
	}

	/**
	 * Orders by name alone, so two rows with the same name but different types compare as 0 while
	 * equals is false.
	 */
	@Override
	public int compareTo(final AttributeRow rhs)
	{
		return this.name.compareTo(rhs.name);
	}

	/**
	 * Requires both name and type to match; hashCode uses only the name, which still agrees
	 * because equal rows share a name.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof AttributeRow rhs)
		{
			return this.name.compareTo(rhs.name)==0 && this.type == rhs.type;
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return name.hashCode();
	}

	public String getName()
	{
		return name;
	}

	public Type getType()
	{
		return type;
	}

	public String getUIName()
	{
		return uiName;
	}

	/**
	 * The base row has no annotation and returns null; StringRow overrides this and getEnumRange.
	 */
	public String[] getTypeOfStringAnnotation()
	{
		return null;
	}

	public EnumRange getEnumRange()
	{
		return null;
	}

	public FloatRange getAnnotationFloatRange()
	{
		return null;
	}

	public final boolean isMutable()
	{
		return mutable;
	}

    /**
     * Clears the old value without triggering an update, then stores a Boolean, Double or String;
     * any other type leaves the attribute removed. The text NULL in any letter case is stored as a
     * fixed marker string instead of the literal text. Returns without change when isEditable
     * rejects the object.
     */
    public void addAttribute(IAttributeObject object, Object value)
    {
        if (!isEditable(object))
            return;

        attributeMap.removeNoUpdate(object, name);
        if (value instanceof Boolean b)
            attributeMap.put(object, name, b.booleanValue());
        else if (value instanceof Double d) {
            attributeMap.put(object, name, d.doubleValue());
        }
        else if (value instanceof String str)
        {
            if (str.equalsIgnoreCase("NULL"))
                attributeMap.put(object, name, "\ue000");
            else
                attributeMap.put(object, name, str);
        }
    }

    /**
     * Uses remove, which does update, unlike the removeNoUpdate step in addAttribute.
     */
    public void removeValue(IAttributeObject object)
    {
        if (!isEditable(object))
            return;

        attributeMap.remove(object, name);
    }

	@Override
	public String getValueString(IAttributeObject object)
	{
		return formatValue(this.getValue(object));
	}

	/**
	 * Overridable hook; the base delegates to value2string.
	 */
	public String formatValue(Object v)
	{
		return value2string(v);
	}

	/**
	 * Doubles go through FLOAT_FMT, an Array2D through formatArray with its row count, any other
	 * Java array as one row, null becomes "?", and anything else uses toString.
	 */
	public static String value2string(Object v)
	{
		if (v instanceof Double d)
		{
			v = AttributeRow.FLOAT_FMT.format(d);
		}
		else if (v instanceof Array2D a2d)
		{
			return formatArray(a2d.getValues(), a2d.getNumRows());
		}
		else if (v != null && v.getClass().isArray())
		{
			return formatArray(v, 1);
		}
		return (v == null) ? "?" : v.toString();
	}

	/**
	 * Shows at most 16 elements and stops adding once the text reaches 32 characters. Elements in
	 * a row are joined by ", " and each new row starts with "; ". Example: four values with rows 2
	 * give cols 2, so index 2 takes ';' and the text reads "[a, b; c, d]", each element as
	 * value2string renders it.
	 */
	private static String formatArray(Object array, int rows)
	{
		int length = Array.getLength(array);
		if (rows <= 0 || length <= 0)
			return "[]";

		// Integer division; each row holds cols elements when rows divides length evenly.
		int cols = length / rows;
		StringBuilder s = new StringBuilder();
		s.append('[');

		Object o;
		for (int i = 0; (i < Math.min(length, MAX_ARRAY_DISPLAY_ELEMENTS)) && s.length() < MAX_ARRAY_DISPLAY_CHARACTERS; i++)
		{
			o = ArrayUtilities.get(array, i);
			if (i > 0)
			{
				s.append((i % cols == 0) ? ';' : ',');
				s.append(' ');
			}
			s.append(value2string(o));
		}
		// Marks more than 16 elements; the truncation below may cut this marker off.
		if (length > MAX_ARRAY_DISPLAY_ELEMENTS)
		{
			s.append(", ...");
		}
		// Keeps 28 characters, then adds "..." and the closing bracket, so a shortened result is
		// exactly 32 characters long.
		if (s.length() >= MAX_ARRAY_DISPLAY_CHARACTERS)
		{
			s.setLength(MAX_ARRAY_DISPLAY_CHARACTERS - 4);
			s.append("...");
		}
		s.append(']');
		return s.toString();
	}

    /**
     * True only when the object is IDerivable, the row has a type, and the map holds no value of
     * that simple type for this name on the object.
     */
    public boolean isValueInherited(IAttributeObject object)
    {
        if (!(object instanceof IDerivable))
            return false;
        if (type == null)
            return false;
        return !this.attributeMap.hasValue(this.type.toSimpleType(), object, this.name);
    }

    /**
     * Subclasses turn user text into the value type their setValueInternal expects.
     */
    public abstract Object parse(String valueS);

    /**
     * Parses one element; ArrayRow overrides this, and the other rows treat one element as the
     * whole value.
     */
    public Object parseSingleValue(String valueS)
    {
        return parse(valueS);
    }

	public int getIndentationLevel()
	{
		return 0;
	}

	/**
	 * "nan" or "!" in any letter case gives NaN, and any other unparseable text gives
	 * NumberUtilities.D0 instead of an exception; for example "1e3" gives 1000.0. valueS must be
	 * non-null, because equalsIgnoreCase is called on it before the try.
	 */
	public static Double parseFloat(String valueS)
	{
		if (valueS.equalsIgnoreCase("nan") ||  valueS.equalsIgnoreCase("!"))
		{
			return Double.NaN;
		}
		try
		{
			return Double.valueOf(valueS);
		}
		catch (Throwable ex)
		{
			return NumberUtilities.D0;
		}
	}

	/**
	 * Boolean.valueOf yields true only for "true" in any letter case, so "yes" or "1" give false.
	 */
	public static Boolean parseBool(String valueS)
	{
		try
		{
			return Boolean.valueOf(valueS);
		}
		catch (Throwable ex)
		{
			return Boolean.FALSE;
		}
	}


	/**
	 * Set the foreground color for the cell with the given columnIndex
	 *
	 * @param color
	 *            the foreground color of the cell with the given columnIndex
	 * @param columnIndex
	 *            the column index of the cell with the given the color
	 */
	public void setForeground(Color color, int columnIndex)
	{
		// Index 1 sets valueForeground; any other index, including 0 or a negative one, sets the
		// shared defaultForeground.
		if (columnIndex == 1)
		{
			valueForeground = color;
		}
		else
		{
			defaultForeground = color;
		}
	}

	public Color getForeground(int columnIndex)
	{
		if (columnIndex == 1)
		{
			return valueForeground;
		}
		else
		{
			return defaultForeground;
		}
	}

	public LayerSyncData.FSField getFieldInfo()
	{
		return fieldInfo;
	}

	/**
	 * Also recomputes mutable, so a null field makes the row mutable.
	 */
	public void setFieldInfo(LayerSyncData.FSField fieldInfo)
	{
		this.fieldInfo = fieldInfo;
		setMutable(isEditable(fieldInfo));
	}

	public void setMutable(boolean mutable)
	{
		this.mutable = mutable;
	}

	/**
	 * False only when the field exists, is synced and is not editable; a missing or unsynced field
	 * is editable.
	 */
	private boolean isEditable(LayerSyncData.FSField fsField)
	{
		return !(fsField != null && fsField.isSynced() && !fsField.isEditable());
	}

    /**
     * Objects outside a CELayer, or in a layer without sync data, are editable; otherwise this
     * row's name selects the field in the layer's sync data.
     */
    protected boolean isEditable(IAttributeObject object)
    {
        if 	(object.getContainer() instanceof CELayer cel && cel.getSyncData() != null)
                 return isEditable(cel.getSyncData().getField(this.name));

        return true;
    }

	protected abstract void setValueInternal(final IAttributeObject attributeObject, final Object value);

	/**
	 * Does nothing when the object is not editable, so setValueInternal implementations need not
	 * check again.
	 */
	@Override
	public void setValue(final IAttributeObject attributeObject, final Object value)
	{
		if (isEditable(attributeObject))
			setValueInternal(attributeObject, value);
	}

	public static final class StringRow extends AttributeRow
	{
		private final EnumRange enumRange;
		private final String[] typeOfStringAnnotation;

		public StringRow(final CEObjectAttributeMap attributeMap, final String name, final String[] values,
				final String[] typeOf)
		{
			super(attributeMap, name, CGABackendInfo.Type.STR);
			// A null or empty value list means no enum range; the given values fill both arguments
			// of EnumRange.
			this.enumRange = (values == null || values.length == 0) ? null : new EnumRange(values, values);
			this.typeOfStringAnnotation = typeOf;
		}

		public StringRow(final CEObjectAttributeMap attributeMap, final String name)
		{
			super(attributeMap, name, CGABackendInfo.Type.STR);
			this.enumRange = null;
			this.typeOfStringAnnotation = null;
		}

		@Override
		public void setValueInternal(final IAttributeObject attributeObject, final Object value)
		{
			// value must be non-null, since toString is called on it.
			attributeMap.put(attributeObject, name, value.toString());
		}

		@Override
		public Object getValue(final IAttributeObject objectAttributes)
		{
			String value = attributeMap.getString(objectAttributes, name);
			// An absent string shows as the text "NULL"; addAttribute maps that same text back to
			// the stored marker.
			if (value == null)
			{
				value = "NULL";
			}
			else
			{
				value = CEObjectAttributeMap.formatStringValueForDisplay(value);
			}
			return value;
		}

		@Override
		public Object parse(final String valueS)
		{
			return valueS;
		}

		@Override
		public EnumRange getEnumRange()
		{
			return this.enumRange;
		}

		@Override
		public String[] getTypeOfStringAnnotation()
		{
			return this.typeOfStringAnnotation;
		}
	}

	public static final class FloatRow extends AttributeRow
	{
		public FloatRow(final CEObjectAttributeMap attributeMap, final String name)
		{
			super(attributeMap, name, CGABackendInfo.Type.FLOAT);
		}

		@Override
		public void setValueInternal(final IAttributeObject attributeObject, final Object value)
		{
			// Expects a Double, as parse returns; any other type throws ClassCastException.
			attributeMap.put(attributeObject, name, ((Double) value).doubleValue());
		}

		@Override
		public Object getValue(final IAttributeObject attributeObject)
		{
			return attributeMap.getFloat(attributeObject, name);
		}

		@Override
		public Object parse(final String valueS)
		{
			return parseFloat(valueS);
		}
	}

	public static final class BoolRow extends AttributeRow
	{
		public BoolRow(final CEObjectAttributeMap attributeMap, final String name)
		{
			super(attributeMap, name, CGABackendInfo.Type.BOOL);
		}

		@Override
		public void setValueInternal(final IAttributeObject attributeObject, final Object value)
		{
			attributeMap.put(attributeObject, name, ((Boolean) value).booleanValue());
		}

		@Override
		public Object getValue(final IAttributeObject attributeObject)
		{
			return attributeMap.getBoolean(attributeObject, name);
		}

		@Override
		public Object parse(final String valueS)
		{
			return parseBool(valueS);
		}
	}

	public static final class ArrayRow extends AttributeRow
	{
		public ArrayRow(final CEObjectAttributeMap attributeMap, final String name, final Type arrayType)
		{
			super(attributeMap, name,  arrayType);
		}

		/**
		 * Bypasses the base remove-then-put and writes through setValueInternal, which resizes the
		 * stored array when needed.
		 */
		@Override
		public void addAttribute(IAttributeObject object, Object value)
		{
			if (!isEditable(object))
				return;
			setValueInternal(object, value);
		}

		/**
		 * Accepts an Array2D or a plain Java array, which is treated as one row. Each cast below
		 * requires the array's component type to match the row's simple type; other simple types
		 * store nothing beyond any resize.
		 */
		@Override
		protected void setValueInternal(final IAttributeObject attributeObject, Object value)
		{
			Object values;
			int numrows = 1;
			int numcols;
			if (value instanceof Array2D a2d)
			{
				values = a2d.getValues();
				numrows = a2d.getNumRows();
				numcols = a2d.getNumColumns();
			}
			else
			{
				values = value;
				numrows = 1;
				numcols = Array.getLength(values);
			}

			IntPair realSize = attributeMap.getArraySize2D(attributeObject, name);
			// Resizes only when no size is stored or either dimension differs; for example, a
			// six-element double[] stored into a 2x3 attribute gives numrows 1, so the array is
			// resized to 1x6 before the values are written.
			if (realSize == null || realSize.i1 != numrows || realSize.i2 != numcols)
			{
				attributeMap.resizeArray(type.toSimpleType(), attributeObject.getUUID(), attributeObject.getSubObjId(), name, numrows, numcols);
			}

			switch (type.toSimpleType())
			{
				case BOOL:
					attributeMap.addBooleanAttributeArray(attributeObject, name, (boolean[])values);
					break;
				case FLOAT:
					attributeMap.addFloatAttributeArray(attributeObject, name, (double[])values);
					break;
				case STR:
					attributeMap.addStringAttributeArray(attributeObject, name, (String[])values);
					break;
				default:
					break;
			}
		}

		@Override
		public Object getValue(final IAttributeObject attributeObject)
		{
			return attributeMap.getArray2D(attributeObject, name);
		}

		@Override
		public Object parse(String stringValue)
		{
			return parse(stringValue, this.type);
		}

		/**
		 * Parses one element by the row's simple type; unknown types give null.
		 */
		@Override
		public Object parseSingleValue(String stringValue)
		{
			switch (type.toSimpleType())
			{
				case BOOL:
					return parseBool(stringValue);
				case FLOAT:
					return parseFloat(stringValue);
				case STR:
					return stringValue;
				default:
					return null;
			}
		}

		/**
		 * Turns a list string into an array of the simple type's element kind; any other type
		 * gives null.
		 */
		public static Object parse(String stringValue, Type arrayType)
		{
			switch (arrayType.toSimpleType())
			{
				case BOOL:
					return CEObjectAttributeMap.convertStringListToBoolArray(stringValue);
				case FLOAT:
					return CEObjectAttributeMap.convertStringListToFloatArray(stringValue);
				case STR:
					return CEObjectAttributeMap.convertStringListToStringArray(stringValue);
				default:
					return null;
			}
		}

	}

}
