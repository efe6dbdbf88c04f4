// Replacement for outside code (org.corebounce.adapters): adapter selecting the display unit among the available coordinate formatters, written from the plug-in's callers.
package org.corebounce.adapters;

import org.corebounce.caf.AbstractAdapter;

public class MeasurementUnitAdapter extends AbstractAdapter<ICoordsFormatter> {
	private ICoordsFormatter[] units = new ICoordsFormatter[0];
	private ICoordsFormatter current;

	public MeasurementUnitAdapter() {
		super(ICoordsFormatter.class);
	}

	/** Replaces the available units; the current one stays if it is still available. */
	public void setUnits(ICoordsFormatter[] units) {
		this.units = units.clone();
		if (current == null || find(current.getId()) == null) {
			current = this.units.length > 0 ? this.units[0] : null;
		}
		update();
	}

	/** Selects the unit with the given id. */
	public void set(String id, Object origin) {
		trySet(id, origin);
	}

	@Override
	protected ICoordsFormatter getFromModel() {
		return current;
	}

	@Override
	protected void setModelTo(ICoordsFormatter unit) {
		current = unit;
	}

	@Override
	protected ICoordsFormatter convert(Object value) {
		if (value instanceof String) {
			ICoordsFormatter unit = find((String) value);
			if (unit == null) {
				throw new IllegalArgumentException("unknown unit " + value);
			}
			return unit;
		}
		return super.convert(value);
	}

	private ICoordsFormatter find(String id) {
		for (ICoordsFormatter u : units) {
			if (u.getId().equals(id)) {
				return u;
			}
		}
		return null;
	}
}
