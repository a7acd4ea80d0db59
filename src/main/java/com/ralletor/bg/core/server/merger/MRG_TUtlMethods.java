/*
 * Computes job dimensions, page intervals, ink groupings and readable descriptions for merging,
 * from ticket parameters and file-server data. Methods that read a file call GetFileInfoQuick. It
 * requests the fixed keys in sFileInfoKeys and keeps only the latest file's answer in a one-entry
 * cache, so several queries on the same file in a row share one fetch. Sizes are integers equal to
 * the file-server value times 10000, in a six-slot layout that a ticket's Sizes entry can also
 * supply. Inks are Hashtables keyed by Color, Type and Attribute; the Expose path splits them into
 * one group per color and Type, while the Proof path keeps a single group. Fitting tests, interval
 * converters and a byte-level object comparison complete the set.
 */
package com.ralletor.bg.core.server.merger;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.ByteArrayOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public abstract class MRG_TUtlMethods {

	/**
	 * Builds the nine-slot job size for the ticket's first input file. Order matters. The
	 * auto-rotate check runs first, so a non-merging device fails before any size work. The
	 * unscaled six-value size, from the ticket's Sizes or the file server, is copied to slots 3..8
	 * before a select area crops it, so those slots keep the uncropped values. Only then are H and
	 * V scaled and possibly swapped. Params must hold VScale and HScale as Double, or the casts
	 * fail.
	 */
	public static int[] CalculateJobSize(AT_TTicket ticket) throws Exception {

		int jobsize[] = new int[3 + 6]; // 0: H size, 1: V size, 2: auto-rotate,
										// 3..8: unscaled sizes and margins

		BG_TURL fileURL = ticket.Inputs().elementAt(0); 
		Hashtable params = ticket.Parameters(); 
		boolean autoRotateNotSupported = false; 
		String autorotateStr = (String) params.get(sRotate);
		// Only the Auto value triggers the device check; a ticket without DeviceName skips it, and
		// auto-rotate is accepted.
		if (autorotateStr != null && autorotateStr.equalsIgnoreCase(sRotateAuto)) { // if
																				// auto-rotate
			String proxyName = (String) params.get("DeviceName");
			if (proxyName != null) {
				String cfsVariable = "Devices/Instances/" + proxyName + "/MergeParameters/Algorithm/";
				CFS_TProxy cfsProxy = null;
				// Any failure in the lookup is printed and swallowed, leaving auto-rotate allowed.
				// This includes a missing value, which makes the equalsIgnoreCase call throw.
				try {
					cfsProxy = new CFS_TProxy(System.getProperty("bg.server", "localhost"));
					String algorithm = (String) cfsProxy.Get(cfsVariable);
					// A device whose configured merge algorithm is the sNoMerge class cannot
					// auto-rotate; the flag delays the throw until the proxy has been released in
					// finally.
					if (algorithm.equalsIgnoreCase(sNoMerge)) { 
						autoRotateNotSupported = true;
					}
				} catch (Throwable th) {
					th.printStackTrace();
				} finally {
					if (cfsProxy != null) {
						// Releases the configuration server connection on every path, including
						// when Get throws.
						cfsProxy.CancelConnection();
					}
					cfsProxy = null;
				}
			}
		}
		if (autoRotateNotSupported) {
			throw new Exception("Auto-rotate is set in the ticket, but cannot be applied because the selected device is not a merging device!");
		}
		double vScale = ((Double) params.get(sVScale)).doubleValue();
		double hScale = ((Double) params.get(sHScale)).doubleValue();

		int size[] = null;	// Reuse
							// CalculateJobSize
		Vector sizes = (Vector) params.get(sSizes); 
		// Ticket sizes take precedence over file-server data. The first entry of Sizes must hold
		// at least six Integer values in the layout CalculateJobSize(BG_TURL) returns; an absent
		// or empty Sizes falls back to the file server.
		if ((sizes != null) && (sizes.size() > 0)) {

			Vector sizesTime0 = (Vector) sizes.elementAt(0); 
			if ((sizesTime0 != null) && (sizesTime0.size() > 0)) {
				size = new int[6];
				for (int i = 0; i < size.length; i++) {
					size[i] = ((Integer) sizesTime0.elementAt(i)).intValue();
				}
			}
		}
		if (size == null) {
			// Both branches yield a freshly built array, so the crop below alters only this call's
			// copy.
			size = CalculateJobSize(fileURL);
		}

		for (int i = 0; i < size.length; i++) {
			jobsize[3 + i] = size[i];
		}


		int selectArea[] = IsSelectArea(params.get(sSelectArea));
		// The crop uses area slots 1 and 3 for width and slots 0 and 2 for height. Example: width
		// 1000 with area [0, 200, 0, 700] becomes 700 - 200 = 500.
		if (selectArea != null) { 
			// 0 is page width & 1 is page height for CalcSelectAreaSize()
			size[0] = CalcSelectAreaSize(size[0], selectArea[1], selectArea[3]);
			size[1] = CalcSelectAreaSize(size[1], selectArea[0], selectArea[2]);
		}

		// Scaling truncates toward zero: 215000 at HScale 0.5 gives 107500, and 3 at 0.5 gives 1.
		jobsize[0] = (int) (size[0] * hScale); 
		jobsize[1] = (int) (size[1] * vScale);

		// auto-rotate management
		if (autorotateStr == null || !sRotateAuto.equalsIgnoreCase(autorotateStr)) {
			// Any present value other than "Auto", in any case, must parse as an integer; an absent
			// value means no rotation. Odd multiples of 90 swap width
			// and height: "90" and "270" swap, "180" and "360" do not. jobsize[2] is 1 only for
			// auto-rotate.
			if (autorotateStr != null && Integer.parseInt(autorotateStr.trim()) % 180 != 0) { // if
																	// not
																	// multiple
																	// of 180
																	// (360 =
																	// 180 !)
				int h = jobsize[0];
				// The swap happens after scaling, so slot 0 then holds the scaled V size and slot
				// 1 the scaled H size.
				jobsize[0] = jobsize[1];
				jobsize[1] = h;
			}
			jobsize[2] = 0; 
		} else {
			jobsize[2] = 1; 
		}

		return jobsize;
	}

	/**
	 * Returns the file's scale pair as [vertical, horizontal]; both must be present as Double. If
	 * either is at or below 0.0001, both become 1.0. For example, VScale 0 with HScale 2.0 yields
	 * [1.0, 1.0].
	 */
	public static double[] CalculateDistortions(BG_TURL fileURL) throws Exception {
		
		Hashtable settings = GetFileInfoQuick(fileURL);

		Object verticalScale = settings.get(sVScale);
		if ((verticalScale != null) && (verticalScale instanceof Double)) {
		} else {
			throw new Exception("fileserver:" + fileURL + ":bad answer:VScale:" + verticalScale);
		}

		Object horizontalScale = settings.get(sHScale);
		if ((horizontalScale != null) && (horizontalScale instanceof Double)) {
		} else {
			throw new Exception("fileserver:" + fileURL + ":bad answer:VScale:" + horizontalScale);
		}

		double s[] = new double[2];
		s[0] = ((Double) verticalScale).doubleValue();
		s[1] = ((Double) horizontalScale).doubleValue();

		if ((s[0] <= 0.0001) || (s[1] <= 0.0001)) {
			s[0] = 1.0;
			s[1] = 1.0;
		}

		return s;
	}

	/**
	 * Returns page intervals as {first, last} rows. The file's Pages vector is first collapsed
	 * into runs of consecutive numbers. The per-page loop below runs only if that collapse returns
	 * null; it gives one single-page row for each non-null element and trims the rows left unused
	 * by null elements.
	 */
	public static int[][] CalculatePages(BG_TURL fileURL) throws Exception {
		Hashtable settings = GetFileInfoQuick(fileURL);
		Object pages = settings.get(sPages);

		if ((pages == null) || !(pages instanceof Vector)) {
			throw new Exception("fileserver:" + fileURL + ":bad answer:Pages:" + pages);
		}
		int[][] lintervals = ExhVect2intMatrix((Vector) pages);
		if (lintervals != null) {
			return lintervals;
		}

		Vector vect = (Vector) pages;
		lintervals = new int[vect.size()][2];
		int j = 0;
		for (int i = 0; i < lintervals.length; i++) {
			BG_TUInt32 pg = (BG_TUInt32) vect.elementAt(i);
			if (pg != null) {
				lintervals[j][0] = pg.intValue();
				lintervals[j][1] = lintervals[j][0];
				j++;
			}
		}

		if (j == lintervals.length) {
			return lintervals;
		}

		// Copies only the filled rows; the row arrays themselves are shared, not duplicated.
		int[][] cpy = new int[j][2];
		System.arraycopy(lintervals, 0, cpy, 0, j);
		return cpy;
	}

	/**
	 * Groups the file's inks into one Vector per color and Type, each group becoming one
	 * separation. Inks with no Color or with the color None are dropped, and so are knife inks
	 * unless knifeless is set. When that check runs, Attribute must be present because toString is
	 * called on it. The map key is Color, then the separator, then Type if non-empty, so a C ink
	 * with a Type and a plain C ink form different groups.
	 */
	public static Vector ExpandInkSelectionExpose(BG_TURL fileURL, boolean knifeless, boolean cmykFirst) throws Exception {

		Hashtable settings = GetFileInfoQuick(fileURL);
		Object inks = settings.get(sInks);

		if ((inks == null) || !(inks instanceof Vector)) {
			throw new Exception("fileserver:" + fileURL + ":bad answer:Inks:" + inks);
		}
		Vector ink_list = (Vector) inks;

		Hashtable gathererV = new Hashtable(1 + ink_list.size());
		Enumeration e1 = ink_list.elements();
		while (e1.hasMoreElements()) {
			Hashtable ink = (Hashtable) e1.nextElement();
			String inkColor = (String) ink.get(sColor);
			if (inkColor == null) {
				continue;
			}
			if (inkColor.equals("None")) {
				continue;
			}
			if (!knifeless) {
				String inkAttribute = ink.get(sAttribute).toString().toLowerCase();
				if ("Knife".toLowerCase().equals(inkAttribute)) { 

					continue;
				}
			}
			String inkColorBook = (String) ink.get(sColorBook);
			String key = inkColor + sColorBookSep;
			if ((inkColorBook != null) && (inkColorBook.length() > 0)) {
				key += inkColorBook;
			}
			Vector v = (Vector) gathererV.get(key);
			if (v == null) {
				v = new Vector(2);
				gathererV.put(key, v);
			}
			v.addElement(ink);
		}

		Vector result = new Vector(gathererV.size());
		synchronized (result) {
			// With cmykFirst, the groups for C, M, Y and K come first in that order, and each
			// color brings all its Type variants. The remaining groups follow in Hashtable order,
			// which is not defined.
			if (cmykFirst) { 
                // first the CMYK inks, then the rest of the gatherer
				for (int i = 0; i < sCMYK.length; i++) {

					ArrayList allIBs_for_one_color = ExtractInksAllIBs(gathererV, sCMYK[i]);
					if (allIBs_for_one_color != null) {
						result.addAll(allIBs_for_one_color);
					}
				}
				// ExtractInksAllIBs has removed the CMYK groups from the map, so this pass adds
				// only the others.
				Enumeration e = gathererV.elements();
				while (e.hasMoreElements()) {
					Object nonCMYK = e.nextElement();
					result.addElement(nonCMYK);
				}
			} else { // keep the original ink order
				// Walks the original list so each group lands at the position of its first ink.
				// The remove call makes later inks of the same group find nothing, and inks
				// filtered out above never had a group.
				Enumeration e = ink_list.elements();
				while (e.hasMoreElements()) {
					Hashtable ink = (Hashtable) e.nextElement();
					String inkColor = (String) ink.get(sColor);
					if (inkColor == null) {
						continue;
					}

					String inkColorBook = (String) ink.get(sColorBook);
					String key = inkColor + sColorBookSep;
					if ((inkColorBook != null) && (inkColorBook.length() > 0)) {
						key += inkColorBook;
					}

					Object v = gathererV.remove(key);
					if (v != null) {
						result.addElement(v);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Removes and returns every group whose key starts with the prefix followed by the separator,
	 * or null when none does. The separator stops a prefix such as C from matching a color like
	 * Cyan. Removing through the iterator avoids a ConcurrentModificationException during the
	 * walk.
	 */
	private static ArrayList ExtractInksAllIBs(Hashtable ht, String prefix_str) {
		ArrayList resultAL = null;
		String target = prefix_str + sColorBookSep;

		Iterator iter = ht.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			if (((String) entry.getKey()).startsWith(target)) {

				if (resultAL == null) {
					resultAL = new ArrayList(5);
				}

				resultAL.add(entry.getValue());

				iter.remove();
			}
		}
		return resultAL;
	}

	public static Vector ExpandInkSelectionProof(BG_TURL fileURL, boolean knifeless, boolean cmykFirst) throws Exception {
		// Same as the four-argument form with noVarnish false.
		return ExpandInkSelectionProof(fileURL, knifeless, cmykFirst, false);
	}

	/**
	 * Unlike the Expose variant, returns a single group: a one-element Vector whose only element
	 * is the filtered, ordered ink list, so all inks go into one proof.
	 */
	public static Vector ExpandInkSelectionProof(BG_TURL fileURL, boolean knifeless, boolean cmykFirst, boolean noVarnish) throws Exception {
		Hashtable settings = GetFileInfoQuick(fileURL);
		Object inks = settings.get(sInks);

		if ((inks == null) || !(inks instanceof Vector)) {
			throw new Exception("fileserver:" + fileURL + ":bad answer:Inks:" + inks);
		}
		Vector ink_list = ArrangeOrderForInks((Vector) inks, knifeless, cmykFirst, noVarnish);

		Vector result = new Vector(1);
		result.addElement(ink_list);

		return result;
	}

	/**
	 * Filters inks the same way as the Expose path and, when noVarnish is set, also drops inks
	 * whose Attribute is Background in any letter case. Kept inks go into buckets: slots 0..3 take
	 * inks named exactly C, M, Y or K, and the last slot takes all others. Each bucket keeps input
	 * order.
	 */
	private static Vector ArrangeOrderForInks(Vector ink_list, boolean knifeless, boolean cmykFirst, boolean noVarnish) {

		Vector[] gathererV = new Vector[sCMYK.length + 1]; // one slot per CMYK ink, the last one for all other inks

		Enumeration e1 = ink_list.elements();
		while (e1.hasMoreElements()) {
			Hashtable ink = (Hashtable) e1.nextElement();
			String inkColor = (String) ink.get(sColor);
			if (inkColor == null) {
				continue;
			}
			if (inkColor.equals("None")) {
				continue;
			}
			boolean passFilter = true;
			if (!knifeless) { 
				String inkAttribute = ink.get(sAttribute).toString().toLowerCase();
				if ("Knife".toLowerCase().equals(inkAttribute)) { 

					passFilter = false;
				}
			}
			if (passFilter == true) { 
				if (noVarnish && "Background".equalsIgnoreCase(ink.get(sAttribute).toString())) {
					passFilter = false;
				}
			}
			if (passFilter) {
				int index = gathererV.length - 1;
				for (int i = 0; i < sCMYK.length; i++) {
					if (sCMYK[i].equals(inkColor)) {
						index = i;
						break;
					}
				}
				if (gathererV[index] == null) {
					gathererV[index] = new Vector(ink_list.size());
				}
				gathererV[index].addElement(ink);
			}
		}

		Vector result = new Vector(ink_list.size());
		synchronized (result) {
			// Concatenates the buckets in order; for example, input [Spot1, K, C] gives [C, K,
			// Spot1].
			if (cmykFirst) { 
				for (int i = 0; i < gathererV.length; i++) {
					if (gathererV[i] != null) {
						Enumeration e = gathererV[i].elements();
						while (e.hasMoreElements()) {
							Object v = e.nextElement();
							result.addElement(v);
						}
					}
				}
			} else { // keep the original ink order
				// Re-applies the same filters to the original list. Here the Attribute check runs
				// before the Color check, so an ink with no Color still needs an Attribute when
				// knifeless is false.
				Enumeration e = ink_list.elements();
				while (e.hasMoreElements()) {
					Hashtable ink = (Hashtable) e.nextElement();
					boolean passFilter = true;
					if (!knifeless) { 
						String inkAttribute = ink.get(sAttribute).toString().toLowerCase();
						if ("Knife".toLowerCase().equals(inkAttribute)) {
							passFilter = false;
						}
					}
					if (passFilter == true) { 
						if (noVarnish && "Background".equalsIgnoreCase(ink.get(sAttribute).toString())) {
							passFilter = false;
						}
					}
					if (passFilter == false) {
						continue;
					}
					String color = (String) ink.get(sColor);
					if (color == null || color.equals("None")) {
						continue;
					}
					result.addElement(ink);
				}
			}
		}
		return result;
	}

	/**
	 * Accepts two shapes. If the list is non-empty and its first element non-null, the input is a
	 * list of ink groups. When the first group's first ink has no Selected key, the input is
	 * returned as is. Otherwise each group keeps only inks whose Selected is a non-zero Integer,
	 * and groups left empty are dropped. If the list is empty or starts with null, the groups from
	 * index 1 on are rebuilt from the file's inks by color.
	 */
	public static Vector ApplyInkSelection(Vector selected_inks, BG_TURL fileURL) throws Exception {


		int totalSelectedItems = selected_inks.size();
		if ((totalSelectedItems > 0) && (selected_inks.elementAt(0) != null)) {

			Object firstSelectedItem = selected_inks.elementAt(0);
			if ((firstSelectedItem instanceof Vector) && ((Vector) firstSelectedItem).size() > 0) {
				firstSelectedItem = ((Vector) firstSelectedItem).elementAt(0);
				if ((firstSelectedItem instanceof Hashtable) && ((Hashtable) firstSelectedItem).containsKey("Selected") == false) {
					return selected_inks; 
				}
			}
			Vector output = new Vector(totalSelectedItems);
			for (int i = 0; i < totalSelectedItems; i++) {
				Object inkSelectionItem = selected_inks.elementAt(i);
				// Items that are not Vectors are left out of the output.
				if (inkSelectionItem instanceof Vector) {
					int inkSelection_Size = ((Vector) inkSelectionItem).size();
					Vector output_item = new Vector(inkSelection_Size);

					boolean searching = true;
					for (int j = 0; j < inkSelection_Size; j++) {
						Object inkDataItem = ((Vector) inkSelectionItem).elementAt(j);
						if (inkDataItem instanceof Hashtable) {
							if (((Hashtable) inkDataItem).containsKey("Selected")) {
								Object selected = ((Hashtable) inkDataItem).get("Selected");
								if ((selected instanceof Integer) && ((Integer) selected).intValue() != 0) {
									output_item.addElement(inkDataItem);
									searching = false;
								}
							}
						}
					}
					// searching stays true when nothing in the group was selected, so that group
					// is omitted.
					if (!searching) {
						output.addElement(output_item);
					}
				}
			}
			return output;
		}

		Hashtable settings = GetFileInfoQuick(fileURL);
		Object oinks = settings.get(sInks);

		if ((oinks == null) || !(oinks instanceof Vector)) {
			throw new Exception("fileserver:" + fileURL + ":bad answer:Inks:" + oinks);
		}
		Vector ink_list = (Vector) oinks;

		Vector output = new Vector(selected_inks.size());
		// Index 0 is skipped because this branch is reached only when it is null or absent.
		// Example: [null, [{Color C}]] becomes one group holding every file ink whose Color is C,
		// Type variants included.
		for (int i = 1; i < selected_inks.size(); i++) {

			Vector tmpvect = (Vector) selected_inks.elementAt(i);
			Vector tmpout = new Vector(4);
			for (int j = 0; j < tmpvect.size(); j++) {

				String color = (String) ((Hashtable) tmpvect.elementAt(j)).get(sColor);
				Vector items = FindInksByColor(color, ink_list);
				if (items != null) {
					for (int k = 0; k < items.size(); k++) {
						tmpout.addElement(items.elementAt(k));
					}
				}
			}
			if (tmpout.size() > 0) {
				output.addElement(tmpout);
			}
		}
		return output;
	}

	/**
	 * Returns every ink whose Color equals color exactly, in list order. It returns null when
	 * color is null or nothing matches, so callers must handle null.
	 */
	public static Vector FindInksByColor(String color, Vector ink_list) {
		Vector v = null;
		if (color == null) {
			return v;
		}
		for (int i = 0; i < ink_list.size(); i++) {
			Hashtable ink = (Hashtable) ink_list.elementAt(i);
			if (color.equals((String) ink.get(sColor))) {
				if (v == null) {
					v = new Vector(5);
				}
				v.addElement(ink);
			}
		}
		return v;
	}

	/**
	 * Reads HSize, VSize and the four margins and converts each to value times 10000. Values round
	 * half up unless the bgm.rounding property is "false", in which case they truncate. Slots are:
	 * 0 width plus left and right margins, 1 height plus top and bottom margins, 2 top, 3 left, 4
	 * bottom, 5 right. Example: HSize 21.0 and LeftMargin 0.05 give 210000 and 500, so slot 0 is
	 * 210500 and slot 3 is 500.
	 */
	public static int[] CalculateJobSize(BG_TURL fileURL) throws Exception {
		Hashtable settings = GetFileInfoQuick(fileURL);

		double ii = 0.5;


		if (System.getProperty("bgm.rounding", "true").equals("false")) {
			ii = 0.;
		}

		int[] size = new int[6];

		for (int i = 0; i < 2; i++) {
			Object o;
			if (i == 0) {
				o = settings.get(sHSize);
			} else {
				o = settings.get(sVSize);
			}

			// HSize and VSize are required as Double; margins are optional and count as 0 when
			// absent or not a Double.
			if ((o != null) && (o instanceof Double)) {
			} else {
				throw new Exception("fileserver:" + fileURL + ":bad answer:H/VSize:" + o);
			}

			// Adding 0.5 before the int cast rounds positive values: 1.23456 times 10000 is
			// 12345.6, which becomes 12346, while truncation would give 12345.
			size[i] = (int) (((Double) o).doubleValue() * 10000. + ii);
		}

		Object value = settings.get(sLeftMargin);
		int leftMarginInt = 0;
		if ((value != null) && (value instanceof Double)) {
			leftMarginInt = (int) (((Double) value).doubleValue() * 10000. + ii);
			size[0] += leftMarginInt;
		}
		size[3] = leftMarginInt;

		value = settings.get(sRightMargin);
		int rightMarginInt = 0;
		if ((value != null) && (value instanceof Double)) {
			rightMarginInt = (int) (((Double) value).doubleValue() * 10000. + ii);
			size[0] += rightMarginInt;
		}
		size[5] = rightMarginInt;

		value = settings.get(sTopMargin);
		int topMarginInt = 0;
		if ((value != null) && (value instanceof Double)) {
			topMarginInt = (int) (((Double) value).doubleValue() * 10000. + ii);
			size[1] += topMarginInt;
		}
		size[2] = topMarginInt;

		value = settings.get(sBottomMargin);
		int bottomMarginInt = 0;
		if ((value != null) && (value instanceof Double)) {
			bottomMarginInt = (int) (((Double) value).doubleValue() * 10000. + ii);
			size[1] += bottomMarginInt;
		}
		size[4] = bottomMarginInt;

		return size;
	}

	/**
	 * Fetches the keys in sFileInfoKeys from the file server for a URL and caches the answer by
	 * URL string. The cache is cleared before each store, so it holds only the last file fetched;
	 * alternating between two files fetches every time. Callers must treat the returned Hashtable
	 * as read-only, since it is the cached instance.
	 */
	public static Hashtable GetFileInfoQuick(BG_TURL fileURL) throws Exception {
		String uurl = fileURL.toString();

		Hashtable h = (Hashtable) sFileInfoCache.get(uurl);
		if (h != null) {
			return h;
		}

		h = MRG_TFS.GetFSData(fileURL, sFileInfoKeys);
		// A null answer throws and leaves the previous cache entry in place.
		if (h == null) {
			throw new Exception("fileserver:null answer for " + fileURL);
		}
		ClearFileInfoCache();
		sFileInfoCache.put(uurl, h);
		return h;
	}

	static void ClearFileInfoCache() {
		sFileInfoCache.clear();
	}

	/**
	 * Formats inks without Type suffixes.
	 */
	public static String InkAsString(Vector ink_list) {
		return InkAsString(ink_list, false);
	}

	/**
	 * Joins nested Vectors with commas and inks within a Vector with plus signs. When with_book is
	 * set and a Type exists, it appends the Type in parentheses. Example: [[C, M], [K]] gives
	 * "C+M,K"; with with_book and a Type of x on K, it gives "C+M,K(x)".
	 */
	private static String InkAsString(Vector ink_list, boolean with_book) {
		StringBuffer buff = new StringBuffer(100);
		for (int i = 0; i < ink_list.size(); i++) {
			Object obj = ink_list.elementAt(i);
			if (obj instanceof Vector) {
				if (i > 0) {
					buff.append(",");
				}
				buff.append(InkAsString((Vector) obj, with_book));
				continue;
			}
			if (obj instanceof Hashtable == false) {
				continue;
			}
			Hashtable ink = (Hashtable) obj;
			if (i > 0) {
				buff.append("+");
			}
			buff.append((String) ink.get(sColor));
			if (with_book) {
				String type_value = (String) ink.get(sColorBook);
				if (type_value != null) {
					buff.append("(");
					buff.append(type_value);
					buff.append(")");
				}
			}
		}
		return buff.toString();
	}

	/**
	 * Example: version 3 and revision 1 give "3.1".
	 */
	public static String TicketVersionAsString(AT_TTicket ticket) {
		int major = ticket.Version();
		int minor = ticket.Revision();
		return String.valueOf(major) + "." + String.valueOf(minor);
	}

	/**
	 * Keys of the margin values in file-server answers.
	 */
	public static final String sLeftMargin = new String("LeftMargin");
	public static final String sRightMargin = new String("RightMargin");
	public static final String sTopMargin = new String("TopMargin");
	public static final String sBottomMargin = new String("BottomMargin");

	/**
	 * Set of keys requested from the file server, each mapped to the shared BG_TAnyNull instance;
	 * it is filled in the static initializer.
	 */
	private static Hashtable sFileInfoKeys = null;
	/**
	 * One-entry cache of file-server answers keyed by URL string.
	 */
	private static Hashtable sFileInfoCache = null;

	/**
	 * CalculateJobSize compares Auto without regard to case, and ScaleToFitHelper also returns it
	 * when both orientations score equally.
	 */
	public static final String sRotateAuto = new String("Auto").intern();
	public static final String sRotate0 = new String("0");
	public static final String sRotate90 = new String("90");

	private static final String sRotate = new String("Rotate").intern();
	public static final String sHScale = new String("HScale").intern();
	public static final String sVScale = new String("VScale").intern();

	private static final String sSizes = new String("Sizes").intern();
	public static final String sVSize = new String("VSize").intern();
	public static final String sHSize = new String("HSize").intern();

	public static final String sPages = new String("Pages").intern();

	public static final String sInks = new String("Inks").intern();
	private static final String sColor = new String("Color").intern();
	/**
	 * Ink key read as the color book; it forms part of the grouping key.
	 */
	private static final String sColorBook = new String("Type").intern();

	private static final String sAttribute = new String("Attribute").intern();
	private static final String sSelectArea = new String("SelectArea").intern();

	private static final String sTechnicalInkAtt = "Knife";

	private static final String sVarnishInkAtt = "Background";  

	/**
	 * Sits between color and Type in grouping keys; a prefix match on a color plus this separator
	 * finds all Type variants of that color.
	 */
	static final String sColorBookSep = "__@CB@__";

    /**
     * Order in which process inks lead when cmykFirst is set, and in master descriptions.
     */
    private static final String[] sCMYK = { "C", "M", "Y", "K" };

	/**
	 * MessageFormat pattern whose arguments are the job name, the page or page intervals, and the
	 * ink string.
	 */
	private final static String sMessage1 = "{0}, page {1}, {2}";

    /**
     * Fully qualified class name compared against the device's configured merge algorithm; a match
     * means auto-rotate cannot be applied.
     */
    private static String sNoMerge = "com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm";

    static {
		// Lists the ten keys requested by GetFileInfoQuick; the initial capacity of 4 only sizes
		// the table, which grows as needed.
		BG_TAnyNull sInstance = BG_TAnyNull.sInstance;
		sFileInfoKeys = new Hashtable(4); 
		sFileInfoKeys.put(sVSize, sInstance);
		sFileInfoKeys.put(sHSize, sInstance);
		sFileInfoKeys.put(sHScale, sInstance);
		sFileInfoKeys.put(sVScale, sInstance);
		sFileInfoKeys.put(sPages, sInstance);
		sFileInfoKeys.put(sInks, sInstance);
		sFileInfoKeys.put(sRightMargin, sInstance);
		sFileInfoKeys.put(sLeftMargin, sInstance);
		sFileInfoKeys.put(sTopMargin, sInstance);
		sFileInfoKeys.put(sBottomMargin, sInstance);

		sFileInfoCache = new Hashtable(1);
	}

	/**
	 * Reports whether an object fits a container, allowing 4 units of slack per side. It returns 1
	 * if the object fits as given, 2 if it fits only when rotated and rotation is allowed, and 0
	 * otherwise. Example: a 502×1003 object in a 1000×500 container fails as given (1003 > 504)
	 * but fits rotated (1003 ≤ 1004, 502 ≤ 504), so the result is 2.
	 */
	public static final byte BoxInBox(int container_h, int container_v, int object_h, int object_v, boolean allow_rotate) {
		int retVal = 0;

		if ((object_h <= (container_h + 4)) && (object_v <= (container_v + 4))) {
			retVal = 1;
		} else if (allow_rotate) {
			if ((object_v <= (container_h + 4)) && (object_h <= (container_v + 4))) {
				retVal = 2;
			}
        }
        return (byte) retVal;
	}

	/**
	 * Same test along one side: 1 when the default side fits within container_side + 4, 2 when
	 * only the rotated side fits and rotation is allowed, otherwise 0.
	 */
	public static final byte LineInLine(int container_side, int object_side_default, int object_side_rotated, boolean allow_rotate) {
		int retVal = 0;

		if (object_side_default <= (container_side + 4)) {
			retVal = 1;
		} else if (allow_rotate) {
			if (object_side_rotated <= (container_side + 4)) {
				retVal = 2;
			}
        }
        return (byte) retVal;
	}

	/**
	 * Returns {rotation, scale}. With rotation allowed, whichever orientation needs less shrinking
	 * wins, and a tie gives Auto; without rotation, the rotation slot is null. Example: 2000×1000
	 * into 1000×2000 scores 0.5 as given and 1.0 rotated, so the result is {"90", 1.0}.
	 */
	public static Object[] ScaleToFitHelper(int h, int v, boolean allow_rotation, int max_h, int max_v) {
		Object[] result = new Object[2];
		if (allow_rotation) {
			double score1 = ScaleToFitHelper2(h, v, max_h, max_v);
			double score2 = ScaleToFitHelper2(v, h, max_h, max_v);
			if (score1 > score2) {
				result[0] = sRotate0;
				result[1] = new Double(score1);
			} else if (score2 > score1) {
				result[0] = sRotate90;
				result[1] = new Double(score2);
			} else {
				result[0] = sRotateAuto; 
				result[1] = new Double(score1);
			}
		} else {
			result[0] = null;
			result[1] = new Double(ScaleToFitHelper2(h, v, max_h, max_v));
		}
		return result;
	}

	/**
	 * Returns the scale needed to fit, never above 1; a limit of 0 or less leaves that axis
	 * unconstrained. The smaller axis factor wins, so 3000×1000 into 1500×800 gives min(0.5, 0.8)
	 * = 0.5.
	 */
	private static double ScaleToFitHelper2(int h, int v, int max_h, int max_v) {
		double scale_h = 1;
		double scale_v = 1;
		if (max_h > 0 && h > max_h) { 
			scale_h = (double) max_h / (double) h;
        }
		if (max_v > 0 && v > max_v) { 
			scale_v = (double) max_v / (double) v;
        }
		return scale_h < scale_v ? scale_h : scale_v;
	}

	/**
	 * Returns the four select-area values when the object is a Vector of exactly four elements
	 * with a positive sum, otherwise null; all zeros means no selection. Each element must be a
	 * BG_TUInt32, or the cast fails.
	 */
	public static final int[] IsSelectArea(Object selAreaObj) {
		int[] retVal = null;
		if (selAreaObj == null) {
			return retVal;
        }
		if ((selAreaObj instanceof Vector) == false) {
			return retVal;
        }
		Vector selArea = (Vector) selAreaObj;
		if (selArea.size() != 4) {
			return retVal;
        }
		retVal = new int[4];
		for (int i = 0; i < retVal.length; i++) {
			retVal[i] = ((BG_TUInt32) selArea.elementAt(i)).intValue();
        }
		if ((retVal[0] + retVal[1] + retVal[2] + retVal[3]) > 0) {
			return retVal;
        }
        return null;
	}

	/**
	 * Crops one dimension to a selected span, where size1 is the start and size2 the end. A start
	 * of 0 or at or beyond size_ref counts as unset, and so does an end of 0 or beyond size_ref.
	 * Examples with size_ref 1000: (200, 700) gives 500, (200, 0) gives 800, (0, 700) gives 700,
	 * and (0, 0) keeps 1000.
	 */
	static int CalcSelectAreaSize(int size_ref, int size1, int size2) 
	{
		int tmp_size = size_ref;
		if (size1 > 0 && size1 < size_ref) {
			if (size2 > 0 && size2 <= size_ref) {
				tmp_size = size2 - size1;
            } else
				tmp_size = size_ref - size1;
		} else {
			if (size2 > 0 && size2 <= size_ref) {
				tmp_size = size2;
            }

        }
        return tmp_size;
	}

	/**
	 * Fills sMessage1 with the job name, the page range (as a Vector of intervals) or the single
	 * page (as an Integer), and the ink string. MessageFormat formats the Integer by locale, so
	 * page 1234 may print with a grouping separator.
	 */
	public static String MakeEntryDescription(MRG_TEntry entry) {
		Object[] prmtrs = new Object[3];
		prmtrs[0] = entry.GetJobName();
		prmtrs[2] = InkAsString(entry.GetInk());

		int[][] intervals = entry.GetPageRange();
		if (intervals != null) {
			prmtrs[1] = intMatrix2Vect(intervals);
		} else {
			prmtrs[1] = new Integer(entry.GetPage());
		}

		return MessageFormat.format(sMessage1, prmtrs);
	}

	/**
	 * Builds a master description without Type suffixes.
	 */
	public static String MakeMasterDescription(MRG_TMergerResult mres, MRG_IMergeDB mgdb) {
		return MakeMasterDescription(mres, mgdb, false);
	}

	/**
	 * Builds a nested description. Entries are grouped by job name cut at the first dot, then by
	 * page key, then by ink string, and are printed as job(pages,inks) blocks in Hashtable order.
	 * Entries the database does not know, or that are internal, are left out. Any exception while
	 * building the text yields "film?".
	 */
	private static String MakeMasterDescription(MRG_TMergerResult mres, MRG_IMergeDB mgdb, boolean priorityToIB) {
		Hashtable entries = mres.GetEntries();

		Hashtable groups1 = new Hashtable(1 + entries.size());

		int entryCount = 0;
		Enumeration e1 = entries.keys();

		while (e1.hasMoreElements()) {
			String IBName = (String) e1.nextElement();
			MRG_TEntry entry = mgdb.GetEntry(IBName);
			if (entry == null) {
				entryCount++;
				continue;
			}
			if (entry.IsInternal()) {
				entryCount++;
				continue;
			}
			String jobName = entry.GetJobName();
			int li = jobName.indexOf('.');
			if (li > 0) {
				jobName = jobName.substring(0, li);
            }
			Hashtable groups2 = (Hashtable) groups1.get(jobName);
			if (groups2 == null) {
				groups2 = new Hashtable(5);
				groups1.put(jobName, groups2);
			}

			int[][] intervals = entry.GetPageRange();
			Object pagesKey;
			if (intervals != null) {
				// An int[][] key compares by identity, so each entry with a page range forms its
				// own page group even when the ranges are equal; Integer pages with the same value
				// merge.
				pagesKey = intervals;
			} else {
				pagesKey = new Integer(entry.GetPage());
			}
			Hashtable groups3 = (Hashtable) groups2.get(pagesKey);
			if (groups3 == null) {
				groups3 = new Hashtable(5);
				groups2.put(pagesKey, groups3);
			}
			groups3.put(InkAsString(entry.GetInk(), priorityToIB), Boolean.TRUE);
			entryCount++;
		}
		String retVal = null;
		try {
			StringBuffer buf = new StringBuffer(200);
			Enumeration e1a = groups1.keys();
			while (e1a.hasMoreElements()) {
				String jn = (String) e1a.nextElement();
				Hashtable groups2 = (Hashtable) groups1.get(jn);
				buf.append(jn);
				Enumeration e2a = groups2.keys();
				while (e2a.hasMoreElements()) {
					Object key = e2a.nextElement();
					Hashtable groups3 = (Hashtable) groups2.get(key);
					buf.append("(");
					if (key instanceof Integer) {
						buf.append(String.valueOf(((Integer) key).intValue()));
					} else {
						buf.append(IntervalAsString((int[][]) key));
					}
					buf.append(",");
					// Ink strings that are exactly C, M, Y or K are written first in that order
					// and removed, so the loop below adds only the remaining ink strings.
					for (int a = 0; a < sCMYK.length; a++) {
						if (groups3.remove(sCMYK[a]) != null) {
							buf.append(sCMYK[a]);
                        }
                    }
					Enumeration e3a = groups3.keys();
					while (e3a.hasMoreElements()) {
						String spotName = (String) e3a.nextElement();
						buf.append(spotName);
					}
					buf.append(")");
				}
			}
			retVal = buf.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (retVal == null) {
				retVal = "film?";
            }
        }
		return retVal;
	}

	/**
	 * Gives new descriptions to merger results that share one. When at least two results have the
	 * same description, each result in that set is described again with Type suffixes on its inks.
	 * With fewer than two results, or no shared description, nothing changes.
	 */
	static void ResolveMultipleUsedMasterNames(MRG_TRipRequest req, MRG_IMergeDBS mgdbroot) {
		MRG_TMergerResult[] mres = req.GetMergerResults();

		if (mres == null) {
			return;
        }

		if (mres.length <= 1) {
			return;
        }

		ArrayList collect = null;

		Hashtable uniq_desc = new Hashtable(10);
		for (int a = 0; a < mres.length; a++) {

			String desc = mres[a].GetDescription();
			if (desc == null) {
				continue;
            }

			Object obj = uniq_desc.get(desc);

			if (obj == null) {
				uniq_desc.put(desc, mres[a]);
				continue;
			}

			if (collect == null) {
				collect = new ArrayList(mres.length + 1);
            }

			// On the second hit, the first holder is moved to collect and replaced by
			// Boolean.TRUE, so later duplicates add only themselves. Example: descriptions A, A,
			// B, A collect results 0, 1 and 3.
			if (obj instanceof MRG_TMergerResult) {
				collect.add(obj);
				uniq_desc.put(desc, Boolean.TRUE);
			}
			collect.add(mres[a]);
		}

		if (collect == null) {
			return;
        }

		for (Iterator iter = collect.iterator(); iter.hasNext();) {
			MRG_TMergerResult mmres = (MRG_TMergerResult) iter.next();
			mmres.SetDescription(MakeMasterDescription(mmres, mgdbroot, true));
		}

		return;
	}

	/**
	 * Writes each row as first-last, or as first alone when both ends match. Example:
	 * [[1,3],[5,5],[7,8]] gives "1-3,5,7-8"; null gives an empty string.
	 */
	private static String IntervalAsString(int[][] intervals) {
		String retval = "";
		if (intervals != null) {
			StringBuffer buf = new StringBuffer(40);
			for (int a = 0; a < intervals.length; a++) {
				if (a > 0) {
					buf.append(",");
                }
				buf.append(String.valueOf(intervals[a][0]));
				if (intervals[a][0] != intervals[a][1]) {
					buf.append("-");
					buf.append(String.valueOf(intervals[a][1]));
                }
            }
			retval = buf.toString();
		}
		return retval;
	}

	/**
	 * Produces the same output as IntervalAsString, but from a Vector of two-element BG_TUInt32
	 * Vectors.
	 */
	public static String PageRangeAsString(Vector vect_intervals) {
		String retval = "";
		int[] intervals = new int[2];
		if (vect_intervals != null) {
			StringBuffer buf = new StringBuffer(40);
			for (int a = 0; a < vect_intervals.size(); a++) {
				if (a > 0) {
					buf.append(",");
                }
				Vector v1 = (Vector) vect_intervals.elementAt(a);
				for (int b = 0; b < 2; b++) {
					intervals[b] = ((BG_TUInt32) v1.elementAt(b)).intValue();
                }
				buf.append(String.valueOf(intervals[0]));
				if (intervals[0] != intervals[1]) {
					buf.append("-");
					buf.append(String.valueOf(intervals[1]));
                }
            }
			retval = buf.toString();
		}
		return retval;
	}

	/**
	 * Converts a Vector of two-element BG_TUInt32 Vectors into rows of {first, last}; null gives
	 * null.
	 */
	public static int[][] Vect2intMatrix(Vector vect) {
		int[][] output = (int[][]) null;
		if (vect != null) {
			output = new int[vect.size()][2];
			int counter = 0;
			Enumeration enumx = vect.elements();
			while (enumx.hasMoreElements()) {
				Vector v1 = (Vector) enumx.nextElement();
				for (int b = 0; b < 2; b++) {
					output[counter][b] = ((BG_TUInt32) v1.elementAt(b)).intValue();
                }
				counter++;
            }
        }
        return output;
	}

	/**
	 * Inverse of Vect2intMatrix; it reads only the first two columns of each row.
	 */
	public static Vector intMatrix2Vect(int[][] matrix) {
		Vector output = null;
		if (matrix != null) {
			output = new Vector(matrix.length);
			for (int a1 = 0; a1 < matrix.length; a1++) {
				Vector v1 = new Vector(2);
				for (int a2 = 0; a2 < 2; a2++) {
					v1.addElement(new BG_TUInt32(matrix[a1][a2]));
                }
				output.addElement(v1);
            }
        }
        return output;
	}

	/**
	 * Collapses a page list into runs of consecutive ascending pages, skipping null entries.
	 * Example: [1, 2, 3, 5, 7, 8] gives [[1,3],[5,5],[7,8]]. A repeat or a step down starts a new
	 * run, so [3, 2] gives two rows, and an empty list gives an empty array. Any failure, such as
	 * an element of another type, is printed and yields null.
	 */
	private static int[][] ExhVect2intMatrix(Vector vect) {
		int[][] retval = (int[][]) null;
		if (vect != null) {
			try {
				int[][] intervals = new int[vect.size()][2];
				int last = -1;

				Enumeration enumx = vect.elements();
				while (enumx.hasMoreElements()) {
					BG_TUInt32 i32 = (BG_TUInt32) enumx.nextElement();
					if (i32 == null) {
						continue;
                    }
					int i = i32.intValue();


					// last stays -1 until the first non-null page opens the first run.
					if (last == -1) {
						last++;
						intervals[last][0] = i;
						intervals[last][1] = i;
						continue;
					}

					if (i == (intervals[last][1] + 1)) {
						intervals[last][1] = i;
						continue;
					}

					last++;
					intervals[last][0] = i;
					intervals[last][1] = i;
				}


				// Trims unused rows when runs were merged or nulls skipped.
				if ((last + 1) == intervals.length) {
					retval = intervals;
				} else {
					retval = new int[last + 1][2];
					System.arraycopy(intervals, 0, retval, 0, retval.length);
				}
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}
		return retval;
	}


	/**
	 * Compares objects by serialized form. Null equals only null, the same reference is equal, and
	 * different classes are not. Otherwise both objects are written with BG_TOutputStream and
	 * their bytes are compared, and any failure while writing counts as not equal.
	 */
	static boolean CompareBGObjects(Object x1, Object x2) {
		if (x1 == null) {
			return x2 == null;
		}
		if (x2 == null) {
			return false;
		}
		if (x1 == x2) {
			return true;
		}
		if (x1.getClass() != x2.getClass()) {
			return false;
		}

		boolean retval = true;
		try {
			MRG_TByteArrayOutputStream mbaos1 = BGStream(x1, 2048);
			// The first stream's length serves only as the initial buffer size for the second.
			MRG_TByteArrayOutputStream mbaos2 = BGStream(x2, mbaos1.size());

			if (mbaos1.size() != mbaos2.size()) {
				return false;
            }

			// The raw buffers can be longer than the written data, so the comparison stops at
			// size().
			byte[] buf1 = mbaos1.GetBuf();
			byte[] buf2 = mbaos2.GetBuf();
			for (int i = 0; i < mbaos1.size(); i++) {
				if (buf1[i] != buf2[i]) {
					return false;
                }
            }

		} catch (Throwable th) {
			retval = false;
		}
		return retval;
	}


	/**
	 * Exposes ByteArrayOutputStream's internal buffer without the copy that toByteArray makes.
	 */
	static final class MRG_TByteArrayOutputStream extends ByteArrayOutputStream {
		public MRG_TByteArrayOutputStream(int size) {
			super(size);
		}

		public byte[] GetBuf() {
			return buf;
		}
	}

	/**
	 * Writes one object with BG_TOutputStream into a new buffer of the given initial capacity.
	 */
	private static MRG_TByteArrayOutputStream BGStream(Object x, int size) throws Exception{
		MRG_TByteArrayOutputStream mbaos = new MRG_TByteArrayOutputStream(size);
		BG_TOutputStream oos = new BG_TOutputStream(mbaos);
		oos.WriteObject(x);
		return mbaos;
	}
}
