/*
 * Rewrites an imaging option table in place so its ink choice becomes a predicate. Each selected
 * ink in the "InkSelection" rows becomes a name-and-book condition, and all of them are ORed into
 * "SelectionCriteria". When asked, each selected ink is also compared with its original entry, and
 * any change in angle, ruling or dot shape becomes a separation exception row merged into
 * "SeparationsExceptionsCriteria". The CMS proxy only turns stored book names into their display
 * form, and the raw name is kept when that fails.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.Hashtable;
import java.util.Vector;

public class ImagingPublicOptionsUpdater
{
	/**
	 * Option key under which a ready-made list of original inks may already sit. When present, it
	 * is used as is, ahead of the originalInks argument.
	 */
	private static String sOriginalInksKey = "OriginalInks";

	private static String INK = "GUIInkName";
	private static String BOOK = "InkBook";
	private static String SELECTED = "Selected";
	private static String RULING = "LPI";
	private static String ANGLE = "Angle";
	private static String DOT = "Dotshape";

	/**
	 * Field names tested by the generated predicates, as opposed to the GUI keys above, which are
	 * read from the ink tables.
	 */
	private static String INK_NAME = "INK_NAME";
	private static String INK_BOOK = "INK_BOOK";

	private static String ManualInkselection = "Manually";
	private static String AllInksSelected = "All";

	private static String AdjustScreenRuling = "ADJUST_SCREEN_RULING";
	private static String AdjustScreenAngle = "ADJUST_SCREEN_ANGLE";
	private static String AdjustDot = "ADJUST_DOTSHAPE";
	private static String ScreenAngle = "SCREEN_ANGLE";
	private static String DotShape = "DOTSHAPE";
	private static String ScreenRuling = "SCREEN_RULING";
	private static String ExceptionCondition = "CONDITION";
	private static String ExceptionName = "NAME";

	private static String AdjustPressCurve = "ADJUST_PRESS_CURVE";
	private static String PressSyncSeries = "PressSyncSeries";
	private static String PressSyncMidpoint = "PressSyncMidPoint";
	private static String PressCurve = "PRESS_CURVE";

	/**
	 * Does nothing unless "InkSelection" holds a Vector of rows or the string "*". Exception rows
	 * are built only when addRulingAngleException is set and an original ink list is found.
	 */
	@SuppressWarnings("unchecked")
	public static void updateOptions(Hashtable<String, Object> inOptions, CMS_TProxy iCMSProxy, boolean addRulingAngleException, Vector<Hashtable<String, Object>> originalInks)
	{
		Object couleurs = inOptions.get("InkSelection");

		Vector<Hashtable<String, Object>> originalCouleurs = null;
		Vector<Hashtable<String, Object>> exceptions = new Vector<Hashtable<String, Object>>();

		if (addRulingAngleException)
		{
			Object listOfInks = inOptions.get(sOriginalInksKey);

			if (listOfInks instanceof Vector<?>)
			{
				originalCouleurs = (Vector<Hashtable<String, Object>>) listOfInks;
			}
			else
			{
				if (originalInks != null)
				{
					// Vector.clone copies only the list, so the "LPI" entry added below for tables
					// that carry only "Ruling" also appears in the caller's ink tables.
					originalCouleurs = (Vector<Hashtable<String, Object>>) originalInks.clone();

					for (Hashtable<String, Object> originalCouleur : originalCouleurs)
					{
						if (!originalCouleur.containsKey(RULING) && originalCouleur.containsKey("Ruling"))
						{
							originalCouleur.put(RULING, originalCouleur.get("Ruling"));
						}
					}
				}
			}
		}

		if (couleurs instanceof Vector<?>)
		{
			Vector<Object> rows = (Vector<Object>) couleurs;
			Vector<BG_IPredicate> exceptionFilters = new Vector<BG_IPredicate>();

			int rowNumber = rows.size();
			// Counts entries past the first in earlier rows and in the current row, so i +
			// extraLineCount is the ink's position in a flat list; rows [[A],[B,C],[D]] give 0, 1,
			// 2 and 3.
			int extraLineCount = 0;
			for (int i = 0; i < rowNumber; i++)
			{
				Object rowObject = rows.get(i);

				if (rowObject instanceof Vector<?>)
				{
					Vector<Object> row = (Vector<Object>) rowObject;

					for (int j = 0; j < row.size(); j++)
					{
						if (j > 0)
						{
							extraLineCount++;
						}

						Object couleur = row.get(j);
						if (couleur instanceof Hashtable<?, ?>)
						{
							Hashtable<String, Object> ink = (Hashtable<String, Object>) couleur;

							// Only entries whose "Selected" value is the Integer 1 take part; the
							// others add neither a filter nor an exception.
							Integer select = (Integer) ink.get(SELECTED);
							if (select != null && select.intValue() == 1)
							{
								String inkName = (String) ink.get(INK);
								String inkBook = (String) ink.get(BOOK);
								try
								{
									inkBook = iCMSProxy.BGNameToGUINameOfBook(inkBook);
								}
								catch (Exception e)
								{
									// keep the unconverted book name
								}
								// Process inks stored by a single letter get full names, so both
								// the predicate and the original-ink lookup use, for example, Cyan
								// rather than C.
								if (inkBook.equalsIgnoreCase("process"))
								{
									if (inkName.equalsIgnoreCase("C"))
									{
										inkName = "Cyan";
									}
									else if (inkName.equalsIgnoreCase("M"))
									{
										inkName = "Magenta";
									}
									else if (inkName.equalsIgnoreCase("Y"))
									{
										inkName = "Yellow";
									}
									else if (inkName.equalsIgnoreCase("K"))
									{
										inkName = "Black";
									}
								}

								BG_TComparisonPredicate name = new BG_TComparisonPredicate(INK_NAME, new BG_TStringRule(BG_TStringRule.Operator.IS, "\"" + inkName + "\""));
								BG_TComparisonPredicate book = new BG_TComparisonPredicate(INK_BOOK, new BG_TStringRule(BG_TStringRule.Operator.IS, "\"" + inkBook + "\""));

								BG_TComparisonPredicate[] array =
								{
										name, book
								};
								// The same compound predicate serves as the selection filter and,
								// below, as the condition of this ink's exception row.
								BG_TCompoundPredicate compoundpredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, array);
								exceptionFilters.add(compoundpredicate);

								if (addRulingAngleException && originalCouleurs != null)
								{
									// Looks up by flat position first and falls back to a search
									// by name and book. Without a match, no exception is
									// considered for this ink.
									Hashtable<String, Object> originalInk = getOriginalInk(originalCouleurs, inkName, inkBook, i + extraLineCount, iCMSProxy);

									if (originalInk != null)
									{
										boolean usedExceptionRows = false;
										boolean adjustRuling = false;
										boolean adjustAngle = false;
										boolean adjustDotshape = false;
										boolean adjustInkcurve = false;

										// Both tables must hold a Double under this key; a missing
										// value or another type throws and aborts the whole
										// update.
										double angle = ((Double) ink.get(ANGLE));
										double originalAngle = ((Double) originalInk.get(ANGLE)).doubleValue();
										if (angle != originalAngle)
										{
											adjustAngle = true;
										}

										double ruling = ((Double) ink.get(RULING));
										double originalRuling = ((Double) originalInk.get(RULING)).doubleValue();
										// A ruling of 0.0 counts as unset and never triggers an
										// adjustment, whatever the original value.
										if (ruling != 0.0 && ruling != originalRuling)
										{
											adjustRuling = true;
										}

										String dotshape = (String) ink.get(DOT);
										String originalDotshape = (String) originalInk.get(DOT);
										
										// An empty dot shape counts as unset, while a missing
										// original dot shape counts as different.
										if (!dotshape.isEmpty() && !dotshape.equalsIgnoreCase(originalDotshape))
										{
											adjustDotshape= true;
										}

										if (adjustAngle || adjustRuling || adjustDotshape)
											usedExceptionRows = true;

										// Unchanged settings still get fixed fallback values
										// (angle "45", ruling "120", dot "R") with their adjust
										// flag false. The press-curve fields are always filled the
										// same way, with the adjust flag false.
										if (usedExceptionRows)
										{
											Hashtable<String, Object> exceptionTable = new Hashtable<String, Object>();

											exceptionTable.put(ExceptionCondition, compoundpredicate);
											exceptionTable.put(ExceptionName, inkName + " (" + inkBook + ")");
											exceptionTable.put(AdjustScreenAngle, adjustAngle);
											if (adjustAngle) 
											{
												exceptionTable.put(ScreenAngle, String.valueOf(angle));
											} 
											else 
											{
												exceptionTable.put(ScreenAngle, "45");
											}
											exceptionTable.put(AdjustScreenRuling, adjustRuling);
											if (adjustRuling) 
											{
												exceptionTable.put(ScreenRuling, String.valueOf(ruling));
											} 
											else 
											{
												exceptionTable.put(ScreenRuling, "120");
											}
											exceptionTable.put(AdjustDot, adjustDotshape);
											if (adjustDotshape) 
											{
												exceptionTable.put(DotShape, dotshape);
											} 
											else 
											{
												exceptionTable.put(DotShape, "R");
											}
											
											exceptionTable.put(PressSyncSeries, "E");
											exceptionTable.put(PressSyncMidpoint, "50");
											exceptionTable.put(PressCurve, "none");
											exceptionTable.put(AdjustPressCurve, adjustInkcurve);
											
											exceptions.add(exceptionTable);
										}
									}
								}
							}
						}
					}
				}
			}
			BG_TCompoundPredicate finalcondition;
			// With no selected ink, the criteria test for an empty ink name instead. Otherwise
			// they are an AND wrapping one OR of all ink conditions, so an ink matches when its
			// name and book equal any selected pair.
			if (exceptionFilters.size() == 0)
			{
				finalcondition = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[]
				{
					new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[]
					{
						new BG_TComparisonPredicate(INK_NAME, new BG_TStringRule(BG_TStringRule.Operator.EMPTY, ""))
					})
				});
			}
			else
			{
				BG_TCompoundPredicate[] montest = exceptionFilters.toArray(new BG_TCompoundPredicate[exceptionFilters.size()]);
				finalcondition = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[]
				{
					new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.OR, montest)
				});
			}

			// The row data is replaced by the mode string, so a second call on the same table
			// finds a String other than "*" and changes nothing.
			inOptions.put("InkSelection", ManualInkselection);
			inOptions.put("SelectionCriteria", finalcondition);

			// New rows come first, followed by any Hashtable rows already stored. When no new row
			// was made, the stored list is left untouched.
			if (exceptions.size() > 0)
			{
				Object oldexceptions = inOptions.get("SeparationsExceptionsCriteria");
				if (oldexceptions instanceof Vector<?>)
				{
					for (Object ex : (Vector<?>) oldexceptions)
					{
						if (ex instanceof Hashtable<?, ?>)
						exceptions.add((Hashtable<String, Object>) ex);
					}
				}
				inOptions.put("SeparationsExceptionsCriteria", exceptions);
			}
		}
		else if (couleurs instanceof String)
		{
			// Any string other than "*" is left as it is.
			if (((String) couleurs).equals("*"))
			{
				inOptions.put("InkSelection", AllInksSelected);
			}
		}
	}

	/**
	 * Checks the entry at index i first and scans the whole list only when that entry does not
	 * match. Names and books are compared ignoring case, and null is returned when nothing
	 * matches.
	 */
	private static Hashtable<String, Object> getOriginalInk(Vector<Hashtable<String, Object>> originalColours, String inkName, String inkBook, int i, CMS_TProxy iCMSProxy)
	{
		Hashtable<String, Object> originalInk = null;
		boolean found = false;
		String originalInkName;
		String originalInkBook;
		if (originalColours.size() > i)
		{
			Hashtable<String, Object> table = originalColours.get(i);
			originalInkName = getInkName(table);
			originalInkBook = getInkBook(table, iCMSProxy);
			if (inkName.equalsIgnoreCase(originalInkName) && inkBook.equalsIgnoreCase(originalInkBook))
			{
				originalInk = table;
				found = true;
			}
		}
		if (!found)
		{
			for (Hashtable<String, Object> table : originalColours)
			{
				originalInkName = getInkName(table);
				originalInkBook = getInkBook(table, iCMSProxy);
				if (inkName.equalsIgnoreCase(originalInkName) && inkBook.equalsIgnoreCase(originalInkBook))
				{
					originalInk = table;
					found = true;
					break;
				}
			}
		}
		return originalInk;
	}

	/**
	 * Falls back through three keys in order and returns null when none is present, which the
	 * caller's equalsIgnoreCase treats as no match.
	 */
	private static String getInkName(Hashtable<String, Object> table)
	{
		String inkName = (String) table.get("colorBookEntry");
		if (inkName == null)
		{
			inkName = (String) table.get("ColorUI");
		}
		if (inkName == null)
		{
			inkName = (String) table.get("OriginalName");
		}
		return inkName;
	}

	private static String getInkBook(Hashtable<String, Object> table, CMS_TProxy iCMSProxy)
	{
		String inkBook = (String) table.get("colorBook");
		if (inkBook == null)
		{
			inkBook = (String) table.get("BookUI");
		}
		if (inkBook == null)
		{
			inkBook = (String) table.get("Type");
		}
		// Converted the same way as the selected ink's book, so both sides compare in the same
		// form.
		try
		{
			inkBook = iCMSProxy.BGNameToGUINameOfBook(inkBook);
		}
		catch (Exception e)
		{
			// keep the unconverted book name
		}
		return inkBook;
	}

}
