package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.UI.IE_LabelTableCellRenderer;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TPredicateEditor;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TStringRule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

public class IE_SelectableInkTable extends IE_SimpleInkTable implements
		BG_IFreeable {

	private static final long serialVersionUID = 1L;
	private Vector<Hashtable<String, Object>> iInks = null;
	private boolean iAllSelected = false;
	private boolean iForcedUpdate = false;
	// iModel holds the selected plugin options
	private IE_OptionsModel iModel;
	private TGC_TPredicateEditor iInkRules;
	private static String sSelected = "Selected";
	private static String sInkName = "ColorUI";
	private static String sInkBook = "BookUI";
	private static String sAttribute = "Attribute";
	private static String sPrintingMethod = "PrintingMethod";
	private static int sSelectionColumn = 0;
	private IE_InkSelectionPublishable iPublishable;
	private BG_TButton iAllSelectedButton;

	private class SelectAllAction extends AbstractAction {
		public void actionPerformed(ActionEvent event) {
			try {
				if (iInks != null) {
					iAllSelected = !iAllSelected;
					// now 'synchronize' vector
                    for (Hashtable hashTable : iInks) {
                        hashTable.put(sSelected, Boolean.valueOf(iAllSelected));
                    }

					// The forced flag silences the table listener while updateInks refreshes rows.
					// updateInks can lower iAllSelected through prepareRowForAdding, and
					// updateRules then reads the resulting value, so this order must stay.
					iForcedUpdate = true;
					updateInks(iInks); // will process table and rules
					updateRules();
					updateSelectAllButtonState();
					iForcedUpdate = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public IE_SelectableInkTable(IE_OptionsModel aModel,
			TGC_TPredicateEditor aInkRules) {
		super();
		iModel = aModel;
		iInkRules = aInkRules;
		// This uses iInkTable, so that table must already be set when super() returns.
		iPublishable = new IE_InkSelectionPublishable(iInkTable, iModel);
	}

	/**
	 * @see com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_SimpleInkTable#init()
	 */
	protected void init() {

		// The Selected column is added before setupColumns so that it sits at model index 0, which
		// sSelectionColumn, isCellEditable and getColumnClass all assume.
		iInkTableModel = new SelectableInkTableModel();
		iInkTableModel.addTableColumn(sSelected, Loc.translate("ie.documentInks.column.on"));
		setupColumns();
		setupInkTable();

		// add an extra select all ink button
		JPanel panel = new JPanel(new BorderLayout());
		panel.setPreferredSize(new Dimension(640, 240));
		panel.add(iInkTableScrollPane, BorderLayout.CENTER);
		add(panel, BorderLayout.NORTH);

		iAllSelectedButton = new BG_TButton(new SelectAllAction());

		BG_TLineBox bottomPanel = new BG_TLineBox();
		bottomPanel.add(iAllSelectedButton);
		add(Box.createVerticalStrut(4));
		add(bottomPanel, BorderLayout.SOUTH);

		// updates the select all/deselect all button
		updateSelectAllButtonState();

		TableColumn column = iInkTable.getColumnModel().getColumn(sSelectionColumn);
		column.setMaxWidth(33);
		column.setResizable(false);
		iInkTable.setColumnHeaderAlignment(sSelectionColumn, SwingConstants.CENTER);

		// The listener is attached after setup, so filling the table in init does not reach it.
		iInkTableModel.addTableModelListener(new SelectableInkTableModelListener());
		
		formatColumns(new IE_LabelTableCellRenderer());
	}

    /* (non-Javadoc)
    * @see com.ralletor.bg.core.server.ui.general.BG_IFreeable#BGFree()
    */
    public void BGFree() {
        // The null check makes repeated BGFree calls harmless.
        if (iPublishable != null) {
            iPublishable.deactivate(false);
            iPublishable = null;
        }
    }
    
	/**
	 * @see com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_SimpleInkTable#setInks(java.util.Vector)
	 */
	public void setInks(Vector<Hashtable<String, Object>> aInks) {

		iForcedUpdate = true;
		iInks = aInks;

		// Assume everything is selected; prepareRowForAdding, run per row by updateInks, clears
		// this as soon as one row is unselected, so it must be set before updateInks. The rules
		// are not rebuilt here.
		iAllSelected = true;

		// this will do the job
		updateInks(iInks);
		updateSelectAllButtonState();

		// ask the model to update his values (when new vector)
		updateUI();

		iForcedUpdate = false;
	}

	/**
	 * method updates the select all button
	 * takes into account if there are inks
	 * and if all inks are selected
	 */
	private void updateSelectAllButtonState() {

		// The text is the same in both branches; only the enabled state depends on whether inks
		// were set.
		if (iInks != null) {
			// change the text of the button
			iAllSelectedButton.setText((iAllSelected ? Loc
					.translate("applications.caption.DESELECT_ALL")
					: Loc.translate("applications.caption.SELECT_ALL")));
			iAllSelectedButton.setEnabled(true);
		} else {
			iAllSelectedButton.setText((iAllSelected ? Loc
					.translate("applications.caption.DESELECT_ALL")
					: Loc.translate("applications.caption.SELECT_ALL")));
			iAllSelectedButton.setEnabled(false);
		}
	}

	/**
	 * @see com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_SimpleInkTable#prepareRowForAdding(java.util.HashMap,
	 *      java.util.Hashtable)
	 */
	protected void prepareRowForAdding(
			HashMap<String, IE_InkTableModel.DataEntry> aRowValues,
			Hashtable<String,Object> aInkEntry) {

		Object value = null;
		// A missing or non-Boolean Selected value shows the row as checked and is stored as TRUE
		// in the ink entry, so updateRules, which counts only Boolean TRUE entries, includes
		// that ink.
		Boolean selectFlag = Boolean.TRUE;

		value = aInkEntry.get(sSelected);
		if (value instanceof Boolean) {
			selectFlag = (Boolean) value;
		} else {
			aInkEntry.put(sSelected, selectFlag);
		}

		aRowValues.put(sSelected, new IE_InkTableModel.DataEntry(selectFlag, selectFlag));

		// if we add a disabled value then it's
		// clear we don't select all
		if (!selectFlag.booleanValue()) {
			iAllSelected = false;
		}
	}

	// builds the selection criteria from the selected inks and passes it to
	// the options model
	private void updateRules() {
		BG_IPredicate predicate = null;

		// the inktoner options are placed in a predicate
		if (iAllSelected) {
			// we select all, so clear all criteria
			// negate the emptyname predicate
			BG_TStringRule rule = new BG_TStringRule(
					BG_TStringRule.Operator.EMPTY, "");
			// Everything selected: AND(NOT(INK_NAME EMPTY)) matches every ink whose name is not
			// empty.
			BG_TComparisonPredicate nameRule = null;
			nameRule = new BG_TComparisonPredicate("INK_NAME",
					rule);
			BG_TCompoundPredicate not = null;
			not = new BG_TCompoundPredicate(
					BG_TCompoundPredicate.Operator.NOT, new BG_IPredicate[] {
							nameRule });
			predicate = new BG_TCompoundPredicate(
					BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[] {
							not });
		} else {
			// we have a selection of inks and thus a selection criteria . List
			// all inks
			// we only need remember ink names
			Vector<BG_IPredicate> rules = new Vector<BG_IPredicate>();
			Vector<String> inkNames = new Vector<String>();
			Vector<String> inkBooks = new Vector<String>();
			Vector<String> inkTypes = new Vector<String>();
			Vector<String> inkPrintingMethods = new Vector<String>();
			// flag to keep track of empty Inkbooks
			boolean emptyInkbook = false;

            for (Hashtable inkTable : iInks) {
                String name, book, type, printingMethod;
                Object value = inkTable.get(sSelected);
                if (value instanceof Boolean) {
                    if (((Boolean) value).booleanValue()) {
                        // Names are escaped before the duplicate check, so duplicates are detected
                        // on the escaped, case-sensitive form.
                        name = (String) inkTable.get(sInkName);
                        // escape it, to be sure we're not processing those
                        // special characters
                        name = BG_TStringRule.escape(name);
                        if (!inkNames.contains(name)) {
                            inkNames.add(name);
                        }
                        // if the inkbook name is empty
                        // the ink has an empty inkbook
                        book = (String) inkTable.get(sInkBook);
                        // An empty book is not listed; it only sets the flag that later adds an
                        // INK_BOOK EMPTY alternative.
                        if (book.equalsIgnoreCase("")) {
                            emptyInkbook = true;
                        } else {
                            book = BG_TStringRule.escape(book);
                            if (!inkBooks.contains(book)) {
                                inkBooks.add(book);
                            }
                        }

                        type = (String) inkTable.get(sAttribute);
                        if (!inkTypes.contains(type)) {
                            inkTypes.add(type);
                        }

                        // printing methods are collected here
                        Object printingMethodValue = inkTable.get(sPrintingMethod);
                        // An ink without a String printing method is filed under "unknown".
                        printingMethod = "unknown";
                        if (printingMethodValue instanceof String) {
                            printingMethod = (String) printingMethodValue;
                            // find the printing method in the printingMethods table
                            String[] printingMethods = iInkTableModel.getPrintingMethods();
                            if (printingMethods != null) {
                                for (int i = 0; i < printingMethods.length; i++) {
                                    if (printingMethod
                                            .equalsIgnoreCase(printingMethods[i])) {
                                        printingMethod = printingMethods[i];
                                        break;
                                    }
                                }
                            }
                        }
                        if (!inkPrintingMethods.contains(printingMethod)) {
                            inkPrintingMethods.add(printingMethod);
                        }
                    }
                }
            }
			// Values are joined with ";" and quoted only when they contain a space or ";". For
			// example, names A and Red 1 give A;"Red 1".
			if (inkNames.size() > 0) {
				String criteria = "";
				String name = "";

				for (int i = 0; i < inkNames.size(); i++) {
					if (i != 0) {
						criteria = criteria + ";";
					}
					name = inkNames.elementAt(i);
					if (name.contains(" ") || name.contains(";")) {
						name = "\"" + name + "\"";
					}
					criteria = criteria + name;
				}

				BG_TStringRule rule = new BG_TStringRule(
						BG_TStringRule.Operator.IS, criteria);
				BG_TComparisonPredicate inknamePredicate = null;
				inknamePredicate = new BG_TComparisonPredicate("INK_NAME",
						rule);
				rules.add(inknamePredicate);
			}

			if (inkBooks.size() > 0) {
				String criteria = "";
				String inkBookName = "";

				for (int i = 0; i < inkBooks.size(); i++) {
					if (i != 0) {
						criteria = criteria + ";";
					}
					inkBookName = inkBooks.elementAt(i);
					if (inkBookName.contains(" ")
							|| inkBookName.contains(";")) {
						inkBookName = "\"" + inkBookName + "\"";
					}
					criteria = criteria + inkBookName;
				}
				// if an empty inkbook was found then we
				// need to add one more ink book predicate empty to the or list
				if (emptyInkbook == true) {
					BG_IPredicate emptyInkBookPredicate[] = new BG_IPredicate[2];
					BG_TStringRule orRule = new BG_TStringRule(
							BG_TStringRule.Operator.IS, criteria);
					emptyInkBookPredicate[0] = new BG_TComparisonPredicate(
							"INK_BOOK", orRule);
					orRule = new BG_TStringRule(
							BG_TStringRule.Operator.EMPTY, "");
					emptyInkBookPredicate[1] = new BG_TComparisonPredicate(
							"INK_BOOK", orRule);
					BG_TCompoundPredicate orPredicate = new BG_TCompoundPredicate(
							BG_TCompoundPredicate.Operator.OR,
							emptyInkBookPredicate);
					rules.add(orPredicate);
				} else {
					BG_TStringRule rule = new BG_TStringRule(
							BG_TStringRule.Operator.IS, criteria);
					BG_TComparisonPredicate inkBookPredicate = null;
					inkBookPredicate = new BG_TComparisonPredicate(
							"INK_BOOK", rule);
					rules.add(inkBookPredicate);
				}
			}

			if (inkTypes.size() > 0) {
				String criteria = "";

				// Types are always quoted. For example, T1 and T2 give "T1";"T2".
				for (int i = 0; i < inkTypes.size(); i++) {
					if (i != 0) {
						criteria = criteria + ";";
					}
					// enforce search on spot or process color
					criteria = criteria + "\""
							+ inkTypes.elementAt(i) + "\"";
				}

				BG_TStringRule rule = new BG_TStringRule(
						BG_TStringRule.Operator.IS, criteria);
				BG_TComparisonPredicate inktypePredicate = null;
				inktypePredicate = new BG_TComparisonPredicate("INK_TYPE",
						rule);
				rules.add(inktypePredicate);
			}

			// printing methods
			if (inkPrintingMethods.size() > 0) {
				String criteria = "";

				for (int i = 0; i < inkPrintingMethods.size(); i++) {
					if (i != 0) {
						criteria = criteria + ";";
					}
					criteria = criteria + "\""
							+ inkPrintingMethods.elementAt(i)
							+ "\"";
				}

				BG_TStringRule rule = new BG_TStringRule(
						BG_TStringRule.Operator.IS, criteria);
				BG_TComparisonPredicate printingMethodPredicate = null;
				printingMethodPredicate = new BG_TComparisonPredicate(
						"PRINTING_METHOD", rule);
				rules.add(printingMethodPredicate);
			}

			// The rules are combined as AND(AND(name, book, type, method)), keeping the same outer
			// AND shape as the all-selected case.
			if (rules.size() > 0) {
				BG_IPredicate[] predicateArr = rules
						.toArray(new BG_IPredicate[rules.size()]);
				predicate = new BG_TCompoundPredicate(
						BG_TCompoundPredicate.Operator.AND,
						new BG_IPredicate[] { new BG_TCompoundPredicate(
								BG_TCompoundPredicate.Operator.AND,
								predicateArr) });
			} else {
				// we added inkbook, inkname or inktype, but none were selected
				// so we add a dummy predicate
				BG_TStringRule rule = new BG_TStringRule(
						BG_TStringRule.Operator.EMPTY, "");
				// Nothing selected: INK_NAME EMPTY matches only inks without a name.
				BG_TComparisonPredicate nameRule = null;
				nameRule = new BG_TComparisonPredicate("INK_NAME",
						rule);
				BG_IPredicate predicateArr[] = new BG_IPredicate[] { nameRule };
				predicate = new BG_TCompoundPredicate(
						BG_TCompoundPredicate.Operator.AND,
						new BG_IPredicate[] { new BG_TCompoundPredicate(
								BG_TCompoundPredicate.Operator.AND,
								predicateArr) });
			}

		}

		// give resulting predicate to the model
		iModel
				.setOption("SelectionCriteria", predicate);
		// inform rule editor about new rules
		iInkRules.update();
	}

	// returns the ink hashtable from the vector in the model associated with
	// this table row
	private Hashtable<String,Object> getSelectedModelInk(int aRow) {
		Hashtable<String,Object> selectedInk = null;

		String inkName = (String) iInkTableModel.getDataValue(aRow,
				IE_InkTableModel.InkTableHeader.INKNAME.toString());
		String inkBookName = (String) iInkTableModel.getDataValue(aRow,
				IE_InkTableModel.InkTableHeader.INKBOOK.toString());
		String inkType = (String) iInkTableModel.getDataValue(aRow,
				IE_InkTableModel.InkTableHeader.INKTYPE.toString());
		String inkPrintingMethod = (String) iInkTableModel.getDataValue(
				aRow, IE_InkTableModel.InkTableHeader.PRINTINGMETHOD
						.toString());

        // This matches on name, book, type and printing method, all ignoring case. It returns the
        // first match, or null when none matches.
        for (Hashtable currentInk : iInks) {
            String inkNameModel = (String) currentInk.get(sInkName);
            String inkBookModel = (String) currentInk.get(sInkBook);
            String inkTypeModel = (String) currentInk.get(sAttribute);
            String inkPrintingMethodModel = (String) currentInk
                    .get(sPrintingMethod);
            if (inkName.equalsIgnoreCase(inkNameModel)
                    && inkBookName.equalsIgnoreCase(inkBookModel)
                    && inkType.equalsIgnoreCase(inkTypeModel)
                    && inkPrintingMethod
                            .equalsIgnoreCase(inkPrintingMethodModel)) {
                selectedInk = currentInk;
                break;
            }
        }
		return selectedInk;
	}

    private class SelectableInkTableModel extends IE_InkTableModel {

        private static final long serialVersionUID = 1L;

        /**
         * check if cell is editable
         * 
         * @param rowIndex
         * @param columnIndex
         * @return true of cell is editable
         * @see javax.swing.table.TableModel#isCellEditable(int, int)
         */
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // only selection column is editable
            if (columnIndex == 0)

                return true;

            return false;
        }

        /**
         * @see com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_InkTableModel#getColumnClass(int)
         */
        public Class<?> getColumnClass(int columnIndex) {
            if (columnIndex == 0)
                return Boolean.class;
            if (columnIndex == 1) {
                // The class of column 1 is taken from the value in row 0.
                return getValueAt(0, columnIndex).getClass();
            } else {
                return super.getColumnClass(columnIndex);
            }
        }
    }

    private class SelectableInkTableModelListener implements
            TableModelListener {
        /**
         * @see javax.swing.event.TableModelListener#tableChanged(javax.swing.event.TableModelEvent)
         */
        public void tableChanged(TableModelEvent anEvent) {
            // Programmatic refreshes (setInks, SelectAllAction) set iForcedUpdate, so the events
            // updateInks raises are not taken as user clicks that would rewrite the ink entries
            // and rebuild the rules row by row.
            if (!iForcedUpdate) {
                int row = anEvent.getFirstRow();
                Object value = iInkTableModel.getValueAt(row, 0);

                if (value instanceof Boolean) {
                    // retrieve corresponding model entry
                    Hashtable<String,Object> modelInk = getSelectedModelInk(row);
                    boolean selectInk = ((Boolean) value).booleanValue();
                    // update iAllSelected
                    iAllSelected = iAllSelected && selectInk;
                    updateSelectAllButtonState();
                    // update model of selected
                    modelInk.put(sSelected, selectInk);
                    String inkName = (String) modelInk.get(sInkName);
                    // find all entries with same name, and update selection
                    // value
                    // so that selectAll button doesn't disappear if a color
                    // with same name appears in table
                    // (but which was not in the selection)
                    for (Hashtable ink: iInks) {
                        // Names are compared ignoring case, so inks that differ only in case share
                        // one selection state.
                        if (((String) ink.get(sInkName))
                                .equalsIgnoreCase(inkName)) {
                            ink.put(sSelected, selectInk);
                        }
                    }

                }
                // Rules are rebuilt for every non-forced change, even when column 0 of the first
                // changed row holds no Boolean.
                updateRules();
            }
        }

    }


}
