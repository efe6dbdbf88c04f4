/*
 * Reads and writes typed attributes for CGA rule evaluation, looking them up either on the current
 * object obj or on a derived object found at the current (u, v) position in the model. Each public
 * getter resets a shared converter to a default value. It then calls a private getAttr overload,
 * which finds the name in the model's attribute map and passes the stored scalar or array to the
 * converter, and it returns whatever value the converter ended with. Handles are small numbers
 * that index a name table, so callers can pass doubles instead of strings. getMethod finds and
 * caches no-argument default methods by a naming convention and their return type.
 */
package com.talmetra.cemodel;

import com.esri.gc.BoolArray;
import com.esri.gc.FloatArray;
import com.esri.gc.StringArray;
import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.ast.CGACommon;
import com.esri.lang.cga.backend.ByteCodeGenerator;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.lang.cga.CGAFunctionBuiltins;
import com.talmetra.lang.cga.FunctionEvaluation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.collections.RefList;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.NumberUtilities;

/**
 * Evaluate Attributes of {@link AbstractDerivableSource} and its {@link IDerivable}s
 */
public class CEAttributeEvaluation extends FunctionEvaluation {
	/**
	 * The six converters are static, so every instance shares them; a getter must read the value
	 * right after its own lookup, before any other lookup through the same converter runs.
	 */
	static final TypeConverter.BooleanConverter BOOLEAN_CONV = new TypeConverter.BooleanConverter();
	static final TypeConverter.FloatConverter FLOAT_CONV = new TypeConverter.FloatConverter();
	static final TypeConverter.StringConverter STRING_CONV = new TypeConverter.StringConverter();
	static final TypeConverter.BooleanArrayConverter BOOLEAN_ARRAY_CONV = new TypeConverter.BooleanArrayConverter();
	static final TypeConverter.FloatArrayConverter FLOAT_ARRAY_CONV = new TypeConverter.FloatArrayConverter();
	static final TypeConverter.StringArrayConverter STRING_ARRAY_CONV = new TypeConverter.StringArrayConverter();

	/**
	 * Source of the attribute map and of the lookup of objects by position; it is set from the
	 * layer or from an object that provides its own model.
	 */
	private CEModel model;
	private CELayer layer;
	/**
	 * Handle table: a handle is the index of its name in this list, so entries are only appended
	 * and never removed or reordered.
	 */
	private RefList<String> handles = new RefList<>(ClassUtilities.CLS_String, 64);
	/**
	 * Reverse of handles; its size equals the list's length, which makes the size the next free
	 * handle.
	 */
	private Map<String, Double> name2h = new HashMap<>();

	static int count = 0;

	/**
	 * Reserves handle 0 for the empty name, so the first real name gets handle 1 and a returned 0
	 * always resolves to the empty name.
	 */
	public CEAttributeEvaluation() {
		name2h.put("", NumberUtilities.D0);
		handles.add("");
	}

	/**
	 * The layer is taken from the object's container only when none is set yet, and the cast
	 * assumes that container is a CELayer. A model supplied by the object itself wins over the
	 * layer's model because it is assigned afterwards.
	 */
	public void setObject(IAttributeObject obj) {
		this.obj = obj;
		if (layer == null) {
			setLayer((CELayer) obj.getContainer());
		}
		if (obj instanceof ICEModelProvider) {
			model = ((ICEModelProvider) obj).getModel();
		}
	}

	/**
	 * A null layer leaves the current model unchanged.
	 */
	public void setLayer(CELayer layer) {
		this.layer = layer;
		if (layer != null) {
			model = layer.getModel();
		}
	}

	/**
	 * Handle reads try obj first and fall back to the derived object whenever the first attempt
	 * returns false. That happens both when obj lacks the attribute and when its value had to be
	 * converted. Example: obj stores height as a float and peekStr is called;
	 * StringConverter.convert(double) sets the text and returns false. A derived object at the
	 * same position that also has height then overwrites that text; without one, the converted
	 * text stays.
	 */
	private void getAttr(double handle, TypeConverter converter) {
		if (!getAttr(handle, converter, obj)) {
			getAttr(handle, converter, getObject());
		}
	}

	/**
	 * With useDerived the derived object is asked first and obj only when that returns false,
	 * which is the reverse of the order for handle reads; without useDerived only obj is read.
	 */
	private void getAttr(String name, TypeConverter converter, boolean useDerived) {
		if (useDerived) {
			IAttributeObject object = getObject();
			if (object == null) {
				getAttr(name, converter, obj);
			} else {
				if (!getAttr(name, converter, object)) {
					getAttr(name, converter, obj);
				}
			}
		} else {
			getAttr(name, converter, obj);
		}
	}

	/**
	 * Returns the first derivable at the current position that is neither obj itself nor derived
	 * from obj and whose source belongs to this layer, or null. The cast assumes every derivable
	 * source met here is an AbstractDerivableSource.
	 */
	private IAttributeObject getObject() {
		for (IC3DIntersectableObject object : findObjects()) {
			if (object instanceof IDerivable) {
				IDerivable derivable = (IDerivable) object;
				if (object == obj || derivable.getDerivableSource() == obj
						|| ((AbstractDerivableSource) derivable.getDerivableSource()).getLayer() != layer) {
					continue;
				}
				return derivable;
			}
		}
		return null;
	}

	/**
	 * The handle is truncated to an int index, so it must be a value that getHandle of this same
	 * instance returned.
	 */
	private boolean getAttr(double handle, TypeConverter converter, IAttributeObject object) {
		return getAttr(handles.get((int) handle), converter, object);
	}

	/**
	 * Returns false when there is no object or the attribute map has no type for the name, which
	 * leaves the converter's default in place. Otherwise it returns the converter's result, which
	 * is true only when the stored type is the converter's own type.
	 */
	private boolean getAttr(String name, TypeConverter converter, IAttributeObject object) {
		if (object == null) {
			return false;
		}
		// model must already be set through setObject or setLayer.
		CEObjectAttributeMap attributeMap = model.getAttributeMap();
		CGABackendInfo.SimpleType type = attributeMap.getType(object, name);
		if (type == null) {
			return false;
		}
		// Array-valued attributes go through the array getters and scalars through the scalar
		// getters, so the converter overload chosen matches how the value is stored.
		if (attributeMap.hasArray(object, name)) {
			switch (type) {
				case BOOL:
					return converter.convert(attributeMap.getBooleanArray(object, name));
				case FLOAT:
					return converter.convert(attributeMap.getFloatArray(object, name));
				case STR:
					return converter.convert(attributeMap.getStringArray(object, name));
			}
		} else {
			switch (type) {
				case BOOL:
					return converter.convert(attributeMap.getBooleanVal(object, name));
				case FLOAT:
					return converter.convert(attributeMap.getFloatVal(object, name));
				case STR:
					return converter.convert(attributeMap.getStringVal(object, name));
			}

		}
		// Reached only for a type outside BOOL, FLOAT and STR.
		return false;
	}

	/**
	 * Reused by findObjects so that no list is allocated per lookup.
	 */
	List<IC3DIntersectableObject> tmpObjList = new ArrayList<>();

	/**
	 * Clears and refills the shared list with the model's objects at (u, v). The returned list is
	 * the same instance each time, so its contents change on the next call.
	 */
	protected List<IC3DIntersectableObject> findObjects() {
		tmpObjList.clear();
		model.findObjects(u, v, tmpObjList);
		return tmpObjList;
	}

	/**
	 * Writes go only to the derived object at the current position; when there is none the value
	 * is dropped, and obj itself is never written.
	 */
	public void setBool(String name, boolean value) {
		IAttributeObject object = getObject();
		if (object != null) {
			model.getAttributeMap().put(object, name, value);
		}
	}

	public void setFloat(String name, double value) {
		IAttributeObject object = getObject();
		if (object != null) {
			model.getAttributeMap().put(object, name, value);
		}
	}

	public void setStr(String name, String value) {
		IAttributeObject object = getObject();
		if (object != null) {
			model.getAttributeMap().put(object, name, value);
		}
	}



	/**
	 * When there is no object but a layer is set, every name maps to handle 0, the empty name, and
	 * nothing is registered. Otherwise a new name gets the current map size as its handle: after
	 * the constructor the size is 1, so the first name gets 1.0 and is appended at index 1 of
	 * handles, keeping both tables in step. A repeated name returns its existing handle.
	 */
	public double getHandle(String name) {
		if (obj == null && layer != null) {
			return 0;
		}
		Double handleValue = name2h.get(name);
		if (handleValue == null) {
			handleValue = NumberUtilities.valueOf((double)name2h.size());
			name2h.put(name, handleValue);
			handles.add(name);
		}
		return handleValue;
	}

	/**
	 * Each peek resets the shared converter to its default first, so a missing attribute reads as
	 * false, 0 or the empty string rather than a value left over from an earlier lookup.
	 */
	public boolean peekBool(double handle) {
		BOOLEAN_CONV.value = false;
		getAttr(handle, BOOLEAN_CONV);
		return BOOLEAN_CONV.value;
	}

	public double peekFloat(double handle) {
		FLOAT_CONV.value = 0;
		getAttr(handle, FLOAT_CONV);
		return FLOAT_CONV.value;
	}

	public String peekStr(double handle) {
		STRING_CONV.value = "";
		getAttr(handle, STRING_CONV);
		return STRING_CONV.value;
	}

	/**
	 * Looked up by name rather than by handle, so no handle has to be registered first.
	 */
	public boolean getBoolObjectAttr(String name, boolean useDerived) {
		BOOLEAN_CONV.value = false;
		getAttr(name, BOOLEAN_CONV, useDerived);
		return BOOLEAN_CONV.value;
	}

	public double getFloatObjectAttr(String name, boolean useDerived) {
		FLOAT_CONV.value = 0;
		getAttr(name, FLOAT_CONV, useDerived);
		return FLOAT_CONV.value;
	}

	public String getStrObjectAttr(String name, boolean useDerived) {
		STRING_CONV.value = "";
		getAttr(name, STRING_CONV, useDerived);
		return STRING_CONV.value;
	}



	/**
	 * A missing attribute yields the shared empty array; a stored array of the matching type comes
	 * back as the reference the attribute map returned, because the matching converter stores it
	 * without copying.
	 */
	public boolean[] getBoolArrayObjectAttr(String name, boolean useDerived) {
		BOOLEAN_ARRAY_CONV.value = ClassUtilities.EMPTY_booleanA;
		getAttr(name, BOOLEAN_ARRAY_CONV, useDerived);
		return BOOLEAN_ARRAY_CONV.value;
	}

	public double[] getFloatArrayObjectAttr(String name, boolean useDerived) {
		FLOAT_ARRAY_CONV.value = ClassUtilities.EMPTY_doubleA;
		getAttr(name, FLOAT_ARRAY_CONV, useDerived);
		return FLOAT_ARRAY_CONV.value;

	}

	public String[] getStrArrayObjectAttr(String name, boolean useDerived) {
		STRING_ARRAY_CONV.value = ClassUtilities.EMPTY_StringA;
		getAttr(name, STRING_ARRAY_CONV, useDerived);
		return STRING_ARRAY_CONV.value;

	}

	/**
	 * Per-type caches from attribute name to the default method found for it. Only hits are
	 * stored, so a name with no matching method is searched again on every call.
	 */
	private final Map<String, Method> boolM = new HashMap<>();
	private final Map<String, Method> floatM = new HashMap<>();
	private final Map<String, Method> strM = new HashMap<>();
	private final Map<String, Method> boolAM = new HashMap<>();
	private final Map<String, Method> floatAM = new HashMap<>();
	private final Map<String, Method> strAM = new HashMap<>();


	/**
	 * Picks the cache and the required return type for the given type. It then scans the methods
	 * declared by the runtime class itself, not inherited ones, for a no-argument method with an
	 * exactly matching return type whose name is the Java form of Default, the style separator and
	 * the attribute name. Returns null when none matches.
	 */
	public Method getMethod(CGABackendInfo.Type type, String name) {
		Map<String, Method> methods = null;
		Class<?> returnType = null;

		switch (type) {
			case BOOL:
				methods = boolM;
				returnType = ClassUtilities.CLS_boolean;
				break;

			case FLOAT:
				methods = floatM;
				returnType = ClassUtilities.CLS_double;
				break;

			case STR:
				methods = strM;
				returnType = ClassUtilities.CLS_String;
				break;

			case BOOLA:
				methods = boolAM;
				returnType = BoolArray.class;
				break;

			case FLOATA:
				methods = floatAM;
				returnType = FloatArray.class;
				break;


			case STRA:
				methods = strAM;
				returnType = StringArray.class;
				break;

			default:
				break;
		}

		Method method = methods.get(name);
		if (method == null) {
			String javaName = ByteCodeGenerator.toJavaName("Default" + CGACommon.STYLE_SEP + name);
			for (Method candidate : getClass().getDeclaredMethods()) {
				if (candidate.getReturnType() == returnType && candidate.getName().equals(javaName)
						&& candidate.getParameterTypes().length == 0) {
					method = candidate;
					methods.put(name, candidate);
					break;
				}
			}
		}

		return method;
	}

	/**
	 * Each convert stores its input in the converter's value, converted to the converter's type.
	 * It returns true only when no conversion was needed, and getAttr's callers treat false as a
	 * reason to try another object.
	 */
	interface TypeConverter {

		boolean convert(String value);

		boolean convert(boolean value);

		boolean convert(double value);

		boolean convert(boolean[] value);

		boolean convert(double[] value);

		boolean convert(String[] value);

		/**
		 * Arrays become the text of the matching CGA array type; an empty array uses the text of
		 * that type's empty constant.
		 */
		static class StringConverter implements TypeConverter {
			public String value;

			@Override
			public boolean convert(String value) {
				this.value = value;
				return true;
			}

			@Override
			public boolean convert(boolean value) {
				this.value = CGAFunctionBuiltins.str(value);
				return false;
			}

			@Override
			public boolean convert(double value) {
				this.value = Double.toString(value);
				return false;
			}

			@Override
			public boolean convert(boolean[] value) {
				if (value.length == 0) {
					this.value = BoolArray.EMPTY_ARRAY.toString();
				} else {
					this.value = new BoolArray(value, 1).toString();
				}
				return false;
			}

			@Override
			public boolean convert(double[] value) {
				if (value.length == 0) {
					this.value = FloatArray.EMPTY_ARRAY.toString();
				} else {
					this.value = new FloatArray(value, 1).toString();
				}
				return false;
			}

			@Override
			public boolean convert(String[] value) {
				if (value.length == 0) {
					this.value = StringArray.EMPTY_ARRAY.toString();
				} else {
					this.value = new StringArray(value, 1).toString();
				}
				return false;
			}
		}

		/**
		 * Scalars are converted and arrays are reduced to the sum of their converted elements, so
		 * an empty array gives 0 and {1.5, 2.0} gives 3.5.
		 */
		static class FloatConverter implements TypeConverter {
			public double value;

			@Override
			public boolean convert(String value) {
				this.value = CGAFunctionBuiltins._$float(value);
				return false;
			}

			@Override
			public boolean convert(boolean value) {
				this.value = CGAFunctionBuiltins._$float(value);
				return false;
			}

			@Override
			public boolean convert(double value) {
				this.value = value;
				return true;
			}

			@Override
			public boolean convert(boolean[] value) {
				//sum
				this.value = 0;
				for (boolean b : value) {
					this.value += CGAFunctionBuiltins._$float(b);
				}
				return false;
			}

			@Override
			public boolean convert(double[] value) {
				//sum
				this.value = 0;
				for (double d : value) {
					this.value += d;
				}
				return false;
			}

			@Override
			public boolean convert(String[] value) {
				//sum
				this.value = 0;
				for (String s : value) {
					this.value += CGAFunctionBuiltins._$float(s);
				}
				return false;
			}
		}

		/**
		 * Arrays give true only when they are non-empty and every element converts to true: {true,
		 * true} gives true, while {true, false} and {} give false.
		 */
		static class BooleanConverter implements TypeConverter {
			public boolean value;

			@Override
			public boolean convert(String value) {
				this.value = isTrue(value);
				return false;
			}

			@Override
			public boolean convert(boolean value) {
				this.value = value;
				return true;
			}

			@Override
			public boolean convert(double value) {
				this.value = CGAFunctionBuiltins.bool(value);
				return false;
			}

			@Override
			public boolean convert(boolean[] value) {
				// true only if every element is true
				if (value.length == 0) {
					this.value = false;
				} else {
					for (boolean b : value) {
						if (!b) {
							this.value = false;
							return false;
						}
					}
					this.value = true;
				}
				return false;
			}

			@Override
			public boolean convert(double[] value) {
				// true only if every element is true
				if (value.length == 0) {
					this.value = false;
				} else {
					for (double d : value) {
						if (!CGAFunctionBuiltins.bool(d)) {
							this.value = false;
							return false;
						}
					}
					this.value = true;
				}
				return false;
			}

			@Override
			public boolean convert(String[] value) {
				// true only if every element is true
				if (value.length == 0) {
					this.value = false;
				} else {
					for (String s : value) {
						if (!isTrue(s)) {
							this.value = false;
							return false;
						}
					}
					this.value = true;
				}
				return false;
			}

		}

		/**
		 * Scalars become one-element arrays and other arrays are converted element by element; an
		 * empty input gives the shared empty array.
		 */
		static class BooleanArrayConverter implements TypeConverter {
			public boolean value[];

			@Override
			public boolean convert(String value) {
				this.value = new boolean[] { isTrue(value) };
				return false;
			}

			@Override
			public boolean convert(boolean value) {
				this.value = new boolean[] { value };
				return false;
			}

			@Override
			public boolean convert(double value) {
				this.value = new boolean[] { CGAFunctionBuiltins.bool(value) };
				return false;
			}

			@Override
			public boolean convert(boolean[] value) {
				// Keeps the given array reference without copying it.
				this.value = value;
				return true;
			}

			@Override
			public boolean convert(double[] value) {
				if (value.length == 0) {
					this.value = ClassUtilities.EMPTY_booleanA;
				} else {
					this.value = new boolean[value.length];
					for (int i = 0; i < value.length; i++) {
						this.value[i] = CGAFunctionBuiltins.bool(value[i]);
					}
				}
				return false;
			}

			@Override
			public boolean convert(String[] value) {
				if (value.length == 0) {
					this.value = ClassUtilities.EMPTY_booleanA;
				} else {
					this.value = new boolean[value.length];
					for (int i = 0; i < value.length; i++) {
						this.value[i] = isTrue(value[i]);
					}
				}
				return false;
			}

		}

		/**
		 * Follows the same shape rules as the boolean array converter, with each element converted
		 * by the CGA float builtin.
		 */
		static class FloatArrayConverter implements TypeConverter {


			public double value[];

			@Override
			public boolean convert(String value) {
				this.value = new double[] { CGAFunctionBuiltins._$float(value) };
				return false;
			}

			@Override
			public boolean convert(boolean value) {
				this.value = new double[] { CGAFunctionBuiltins._$float(value) };
				return false;
			}

			@Override
			public boolean convert(double value) {
				this.value = new double[] { value };
				return false;
			}

			@Override
			public boolean convert(boolean[] value) {
				if (value.length == 0) {
					this.value = ClassUtilities.EMPTY_doubleA;
				} else {
					this.value = new double[value.length];
					for (int i = 0; i < value.length; i++) {
						this.value[i] = CGAFunctionBuiltins._$float(value[i]);
					}
				}
				return false;
			}

			@Override
			public boolean convert(double[] value) {
				this.value = value;
				return true;
			}

			@Override
			public boolean convert(String[] value) {
				if (value.length == 0) {
					this.value = ClassUtilities.EMPTY_doubleA;
				} else {
					this.value = new double[value.length];
					for (int i = 0; i < value.length; i++) {
						this.value[i] = CGAFunctionBuiltins._$float(value[i]);
					}
				}
				return false;
			}

		}

		/**
		 * Numbers become text through Double.toString, so 2 becomes "2.0", while booleans use the
		 * CGA str builtin.
		 */
		static class StringArrayConverter implements TypeConverter {


			public String value[];

			@Override
			public boolean convert(String value) {
				this.value = new String[] { value };
				return false;
			}

			@Override
			public boolean convert(boolean value) {
				this.value = new String[] { CGAFunctionBuiltins.str(value) };
				return false;
			}

			@Override
			public boolean convert(double value) {
				this.value = new String[] { Double.toString(value) };
				return false;
			}

			@Override
			public boolean convert(boolean[] value) {
				if (value.length == 0) {
					this.value = ClassUtilities.EMPTY_StringA;
				} else {
					this.value = new String[value.length];
					for (int i = 0; i < value.length; i++) {
						this.value[i] = CGAFunctionBuiltins.str(value[i]);
					}
				}
				return false;
			}

			@Override
			public boolean convert(double[] value) {

				if (value.length == 0) {
					this.value = ClassUtilities.EMPTY_StringA;
				} else {
					this.value = new String[value.length];
					for (int i = 0; i < value.length; i++) {
						this.value[i] = Double.toString(value[i]);
					}
				}
				return false;
			}

			@Override
			public boolean convert(String[] value) {
				this.value = value;
				return true;
			}

		}





	}


}
