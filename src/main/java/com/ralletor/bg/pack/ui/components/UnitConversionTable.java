/*
 * Keeps a conversion for each ordered pair of units in a nested map keyed by source unit and then
 * target unit. addConversion stores the conversion, its inverse and identities, then composes it
 * with the conversions already known for either unit, so units linked through a shared unit become
 * directly convertible. convert looks up a pair and returns null when none is stored.
 * getSortedUnits orders the units by how large one unit step is in a common reference unit.
 */
package com.ralletor.bg.pack.ui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Constructs a matrix of conversions.
 */
public class UnitConversionTable {

	/**
	 * One directed conversion that turns a value in unit a into unit b.
	 */
	private static class Entry {
		public final Unit a;
		public final UnitConversion conversion;
		public final Unit b;
		Entry(Unit a, UnitConversion conversion, Unit b) {
			this.a = a;
			this.b = b;
			this.conversion = conversion;
		}
	}

	/**
	 * conv.get(a).get(b) converts from a to b; the outer keys are every unit that is the source of
	 * some conversion.
	 */
	private HashMap<Unit, HashMap<Unit, UnitConversion>> conv = new HashMap<Unit, HashMap<Unit, UnitConversion>>();

	/**
	 * @param conversion Returns a value from a in b.
	 */
	public void addConversion(Unit a, UnitConversion conversion, Unit b) {
		UnitConversion inverse = conversion.inverse();

		addConversionImpl(a, conversion, b);
		addConversionImpl(b, inverse, a);
		// The identity rows make each unit convert to itself and guarantee conv has a row for a,
		// which getEntriesWithTarget reads.
		addConversionImpl(a, identity, a);
		addConversionImpl(b, identity, b);

		// Build all conversion permutations
		ArrayList<Entry> addList = new ArrayList<Entry>();
		// For each known conversion from a to some unit c, b to c and c to b are added, built from
		// the new conversion or its inverse and the a-to-c conversion; with km to m added and km
		// to mile known, m to mile and mile to m appear.
		for (Entry e : getEntriesWithTarget(a)) {
			addList.add(new Entry(b, compose(inverse, e.conversion), e.b));
			addList.add(new Entry(e.b, compose(e.conversion.inverse(), conversion), b));
		}
		// Symmetrical to above
		for (Entry e : getEntriesWithSource(b)) {
			addList.add(new Entry(e.a, compose(e.conversion, inverse), a));
			addList.add(new Entry(a, compose(conversion, e.conversion.inverse()), e.a));
		}

		// The new entries are stored only after both scans, so they do not feed into this round of
		// composition.
		for (Entry e : addList)
			addConversionImpl(e.a, e.conversion, e.b);
	}

	private void addConversionImpl(Unit a, UnitConversion conversion, Unit b) {
		HashMap<Unit, UnitConversion> row = conv.get(a);
		if (row == null) {
			row = new HashMap<Unit, UnitConversion>();
			conv.put(a, row);
		}
		// A later conversion for the same pair replaces the earlier one.
		row.put(b, conversion);
	}

	/** Returns a conversion from a unit to another, or null. */
	public UnitConversion getConversion(Unit a, Unit b) {
		HashMap<Unit, UnitConversion> row = conv.get(a);
		UnitConversion c = null;
		if (row != null)
			c = row.get(b);
		return c;
	}

	/** Returns a value converted, or null. */
	public Double convert(double value, Unit a, Unit b) {
		Double ret = null;
		UnitConversion conv = getConversion(a, b);
		if (conv != null)
			ret = new Double(conv.convert(value));
		return ret;
	}

	/**
	 * Returns null when the table has no conversion from the value's unit to b.
	 */
	public Quantity convert(Quantity value, Unit b) {
		Double d = convert(value.getMagnitude(), value.getUnit(), b);
		if (d == null)
			return null;
		else
			return b.quantity(d.doubleValue());
	}

	public Enumeration<Unit> getUnits() {
		return Collections.enumeration(conv.keySet());
	}

	/** Returns a sorted list of units. */
	public ArrayList<Unit> getSortedUnits() {
		ArrayList<Unit> list = new ArrayList<Unit>(conv.keySet());
		if (list.isEmpty())
			return list;

		// The anchor is the first unit in the map's iteration order, and each unit is ranked by
		// the magnitude of 1 minus 0 of that unit in the anchor, which cancels any offset; with cm
		// as anchor, m gives 100 and km 100000, giving cm, m, km.
		final Unit anchor = list.get(0);
		Collections.sort(list, new Comparator<Unit>() {
			public int compare(Unit a, Unit b) {
				if (a.equals(b))
					return 0;
				double a1 = convert(a.quantity(1), anchor).getMagnitude() -
					convert(a.quantity(0), anchor).getMagnitude();
				double a2 = convert(b.quantity(1), anchor).getMagnitude() -
					convert(b.quantity(0), anchor).getMagnitude();
				if (Math.abs(a1) < Math.abs(a2))
					return -1;
				else
					return 1;
			}
		});

		return list;
	}

	public boolean hasUnit(Unit unit) {
		return conv.keySet().contains(unit);
	}

	private ArrayList<Entry> getEntriesWithSource(Unit a) {
		ArrayList<Entry> list = new ArrayList<Entry>();
		for (Map.Entry<Unit, HashMap<Unit, UnitConversion>> e : conv.entrySet()) {
			Unit key = e.getKey();
			for (Map.Entry<Unit, UnitConversion> f : e.getValue().entrySet()) {
				Unit key2 = f.getKey();
				// Unit hash codes are derived from the unit name, so this matches entries whose
				// target has the same name hash as a.
				if (key2.hashCode() == a.hashCode()) {
					Entry entry = new Entry(key, f.getValue(), key2);
					list.add(entry);
				}
			}
		}
		return list;
	}

	private ArrayList<Entry> getEntriesWithTarget(Unit a) {
		ArrayList<Entry> list = new ArrayList<Entry>();
		for (Map.Entry<Unit, UnitConversion> e : conv.get(a).entrySet()) {
			Entry entry = new Entry(a, e.getValue(), e.getKey());
			list.add(entry);
		}
		return list;
	}

	private final static UnitConversion identity = new IdentityConversion();

	private static UnitConversion compose(UnitConversion a, UnitConversion b) {
		return new ComposedConversion(a, b);
	}
}
