package com.ralletor.bg.pack.trapkernel.panel;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class T2K_TTools
{

	/**
	 * In-place case-insensitive quicksort of the inclusive range left..right, using the first
	 * element as the pivot. Ranges of zero or one element return at once.
	 */
	static void alphaSort(Vector v, int left, int right)
	{
		if (right <= left) return;

		String sortValue = (String)v.elementAt(left);
		int i = left, j = right+1;

		for (;;)
		{
			while (++i < right && compareStrings((String)v.elementAt(i), sortValue) < 0);
			while (--j > left && compareStrings((String)v.elementAt(j), sortValue) > 0);
			if (j <= i) break;
			Object temp = v.elementAt(i);
			v.setElementAt(v.elementAt(j), i);
			v.setElementAt(temp, j);
		}
		// The pivot is moved to j. The recursion then sorts the two sides of j, and j itself is
		// excluded.
		v.setElementAt(v.elementAt(j), left);
		v.setElementAt(sortValue, j);
		alphaSort(v, left, j-1);
		alphaSort(v, j+1, right);
	}

	/**
	 * Upper-cases using the default locale. "abc" and "ABC" compare as equal, so their relative
	 * order is not fixed.
	 */
	static int compareStrings(String s1, String s2)
	{
	    return s1.toUpperCase().compareTo(s2.toUpperCase());
	}

	static void alphaSort(Vector v)
	{
		// For an empty vector right is -1, so nothing happens.
		alphaSort(v, 0, v.size()-1);
	}

	/**
	 * This function will compare if two hashtables are containing the
	 * same data. The keys of both hashtables need not be in the same order.
	 * Nested hashtables are compared the same way, nested vectors are
	 * compared element by element in identical order, and all other
	 * values are compared by their string representation.
	 * @param c1 one Hashtable to be compared with sibling
	 * @param c2 the second Hashtable to be compared with sibling
	 * @return true if contents are identically enough
	 */
	static boolean sameContents(Hashtable c1, Hashtable c2)
	{
		Object v1, v2;
		Class c;

		if (c1 == null || c2 == null)
			return (c1 == null && c2 == null); // if only one of them is null, they are not the same

		if (c1.size() != c2.size())
			return false; // if number of elements differs -> not the same

		Enumeration keys = c1.keys();
		while (keys.hasMoreElements())
		{
			// Every key is expected to be a String.
			String key = (String)keys.nextElement();
			if (!c2.containsKey(key))
				return false; // if key was not found in second hashtable, they are not the same
			v1 = c1.get(key);
			v2 = c2.get(key);
			if ((v1 == null || v2 == null) && v1 == null ^ v2 == null)
				return false; // something was null but not both -> not the same
			// Classes must match exactly. For example, Integer 1 and Long 1 are different, and a
			// Hashtable subclass is compared through toString instead of recursively.
			c = v1.getClass();
			if (!c.equals(v2.getClass()))
				return false; // if class is different -> not the same
			if (c == Hashtable.class)
			{
				if (!sameContents((Hashtable)v1, (Hashtable)v2))
					return false;
			}
			else if (c == Vector.class)
			{
				if (!sameVectors((Vector)v1, (Vector)v2))
					return false;
			}
			else if (!sameObjects(v1,v2))
				return false;
		}
		return true;
	}

	/**
	 * Values count as equal when their toString results match, even if equals would say otherwise.
	 */
	static boolean sameObjects(Object o1, Object o2)
	{
		// we assume all other objects have a meaningful toString method
		return o1.toString().equals(o2.toString());
	}

	static boolean sameVectors(Vector v1, Vector v2)
	{
		// the order of the elements in the vectors needs to be identical
		Object o1, o2;
		Class c;

		if (v1.size() != v2.size())
			return false; // if number of elements differs -> not the same

		for (int i = 0; i < v1.size(); i++)
		{
			o1 = v1.elementAt(i);
			o2 = v2.elementAt(i);
			if ((o1 == null || o2 == null) && o1 == null ^ o2 == null)
				return false; // something was null but not both -> not the same
			if (o1 == null && o2 == null)
				continue; // both null -> the same
			c = o1.getClass();
			if (!c.equals(o2.getClass()))
				return false; // if class is different -> not the same
			if (c == Hashtable.class)
			{
				if (!sameContents((Hashtable)o1, (Hashtable)o2))
					return false;
			}
			else if (c == Vector.class)
			{
				if (!sameVectors((Vector)o1, (Vector)o2))
					return false;
			}
			else if (!sameObjects(o1,o2))
				return false;
		}
		return true;
	}
}
