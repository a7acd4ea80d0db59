/*
 * Shows a dialog for picking a smart name from the model: a category table on the left, the names
 * of the selected category on the right, a description area below and a search field that filters
 * the names. buildSmartNames copies the model's names into a CategoryBag, which sorts them into
 * translated categories plus a combined bucket. Selecting a category loads that bucket into the
 * name table, and selecting a name shows its description and enables the yes button. A model
 * listener rebuilds or re-checks the lists when the model changes. Non-modal dialogs are kept in a
 * static table per owner window, and their yes button inserts the chosen name into the model.
 */
package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TMatcher;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSourceListTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.BG_TTableCopyTextTransferHandler;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_IRuleEvaluator;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class SN_TDlg extends BG_TOptionDialog {
	//=== Module global data ================================================
	static {
		Loc.addDatabase ("templates"); //$NON-NLS-1$
		Loc.addDatabase ("xml"); //$NON-NLS-1$
	}	
	/**
	 * Label of the combined bucket that holds every smart name; CategoryBag inserts it at index 0
	 * and CategoryComparator sorts it ahead of every other label.
	 */
	private static final String ALL_CATEGORIES = Loc.translate ("templates.categories.all");
	/**
	 * Holds one non-modal dialog per owner window: showDialog puts the entry, WindowClosedHandler
	 * removes it when the dialog closes, and getDialog looks it up.
	 */
	private static Hashtable<Window, SN_TDlg> sDialogs = new Hashtable<Window, SN_TDlg>();
	
	//=== Instance data =====================================================
	private SN_TModel iModel;
	private BG_TSearchField iSearchField;
	private BG_TTable iCategoryList;
	private BG_TListTable<SmartName> iSmartNameList;
	private CategoryListModel iCategoryListModel;
	private SmartNameListModel iSmartNameListModel;
	private CategoryBag iCategoryBag;
	private JTextArea iTADescription;
	private ListSelectionHandler iLSL;
	private SmartNameModelHandler iSNML;
	/**
	 * The currently selected smart name. It is reset to null on a category change, on cancel and
	 * when the name selection is empty, and it is read by yes() and getSmartName().
	 */
	private SmartName iSmartName;
	/**
	 * Shared by all instances. When it is null, build() adds no create button and
	 * CreateSmartNameAction returns at once.
	 */
	private static SN_ISmartNameEditor sEditor;
	
	//=== Inner classes =====================================================
	private static class WindowClosedHandler extends WindowAdapter {
		private WindowClosedHandler () {
		}
		public void windowClosed (WindowEvent e) {
			if (e.getSource() instanceof SN_TDlg dlg) {
				sDialogs.remove (dlg.getOwner());
			}
		}
	}
	
	/**
	 * One listener serves both tables' selection models and mouse clicks in the name table; it
	 * tells the sources apart by comparing the event source with each selection model.
	 */
	private class ListSelectionHandler extends MouseAdapter implements ListSelectionListener {
		private ListSelectionHandler () {
		}
		public void valueChanged (ListSelectionEvent ev) {
			// Skips the intermediate events fired during a drag, so each finished selection change
			// is handled once.
			if (ev.getValueIsAdjusting()) return;
			
			Object src = ev.getSource ();
			
			// A category change swaps the name table's data to that category's vector, or to none
			// when no row is selected, and then clears the name selection and the description.
			if (src == iCategoryList.getSelectionModel()) {
				String category = null;
				
				int row = iCategoryList.getSelectedRow ();
				if (row >= 0) category = (String)iCategoryListModel.getValueAt (row, 0);
				
				if (category == null)
					iSmartNameListModel.setData (null);
				else
					iSmartNameListModel.setData (iCategoryBag.getCategory (category));
				// setData alone does not notify the table; changed() fires a full data change so
				// the rows are read again.
				iSmartNameListModel.changed ();
				
				// If a name was selected, clearing it fires the smart-name branch below, which
				// disables the yes button.
				iSmartNameList.clearSelection ();
				iSmartName = null;
				iTADescription.setText ("");
				
			} else if (src == iSmartNameList.getSelectionModel ()) {
				iSmartName = null;
				
				int row = iSmartNameList.getSelectedRow ();
				if (row >= 0) iSmartName = (SmartName)iSmartNameList.getModel().getValueAt (row, 0);

				if (iSmartName != null) {
					boolean active;

					// URL-type names are usable only while the model allows URLs; every other type
					// enables yes. For example, a URL entry with IsURLAllowed() false still shows
					// its description, but yes stays disabled.
					if (iSmartName.getType() == T_TName.sURL) active = iModel.IsURLAllowed();
					else active = true;

					String desc;

					desc = iSmartName.getDescription ();
					// A null description empties the area instead of leaving the previous name's
					// text.
					if (desc != null) iTADescription.setText (desc);
					else iTADescription.setText ("");
					
					getYesButton().setEnabled (active);

				} else {
					getYesButton().setEnabled (false);
					iTADescription.setText ("");
				}
			}
		}
		
		/**
		 * A double-click with the primary button presses yes, but only while yes is enabled, so a
		 * URL entry that is not allowed cannot be inserted this way.
		 */
		public void mouseClicked (MouseEvent ev) {
			if (ev.getButton() != MouseEvent.BUTTON1) return;
			
			if (ev.getClickCount() == 2 && getYesButton().isEnabled()) {
				getYesButton().doClick ();
				
			}
		}		
	}
	
	/**
	 * Groups smart names into vectors keyed by translated category label. iCategoriesSorted keeps
	 * the labels in display order and iCategories maps each label to its entries. Each added name
	 * goes into its own category and also into the ALL_CATEGORIES bucket.
	 */
	private class CategoryBag {
		private Vector<String> iCategoriesSorted;
		private Hashtable<String,Vector<SmartName>> iCategories;
		
		
		public CategoryBag () {
			iCategoriesSorted = new Vector<String>();
			iCategories = new Hashtable<String, Vector<SmartName>>();
		}
		
		public void addCategory (SmartName smartName) {
			String category = smartName.getCategory();
			// Names without a category use the misc key, so each name gets exactly one translated
			// category besides the combined bucket.
			if (category == null) category = "misc"; //$NON-NLS-1$
			category = SN_TLoc.translate ("templates.categories."+category); //$NON-NLS-1$
			
			// The check uses the ordered vector, which always holds the same labels as the map
			// keys because both are added to and cleared together.
			if (iCategoriesSorted.contains (category)) {
				iCategories.get (category).addElement (smartName);
			} else {
				Vector<SmartName> newCat = new Vector<SmartName>();
				newCat.addElement (smartName);
				iCategories.put (category, newCat);
				iCategoriesSorted.add (category);
			}
			
			// The combined bucket is created on the first add and inserted at index 0. For
			// example, a first name in category X gives [X], then [all, X].
			if (iCategoriesSorted.contains (ALL_CATEGORIES))
				iCategories.get (ALL_CATEGORIES).addElement (smartName);
			else {
				Vector<SmartName> newCat = new Vector<SmartName>();
				newCat.addElement (smartName);
				iCategoriesSorted.add (0, ALL_CATEGORIES);
				iCategories.put (ALL_CATEGORIES, newCat);
			}
		}
		
		/**
		 * Puts ALL_CATEGORIES first and the other labels in case-insensitive order, then sorts
		 * each bucket by SmartName's natural order. buildSmartNames calls this after every name
		 * has been added.
		 */
		public void sort() {
			Collections.sort (iCategoriesSorted, new CategoryComparator());
			
			Enumeration<Vector<SmartName>> enumeration = iCategories.elements();
			
			while (enumeration.hasMoreElements()) {
				Vector<SmartName> category = enumeration.nextElement ();
				Collections.sort (category);
			}
		}
		
		/**
		 * Returns null for a row outside the list, which CategoryListModel passes on as an empty
		 * cell.
		 */
		public String getElementAt (int row) {
			if (row < 0 || row >= iCategoriesSorted.size()) return null;
			return iCategoriesSorted.get (row);
		}
		
		public Vector<SmartName> getCategory (String category) {
			return iCategories.get (category);
		}
		
		public int size() {
			return iCategoriesSorted.size();		
		}
		
		/**
		 * Empties both collections but keeps them for the next rebuild, while BGFree also drops
		 * them so the bag cannot be used again.
		 */
		public void clear() {
			iCategoriesSorted.clear();
			iCategories.clear();
		}
		
		public void BGFree() {
			iCategoriesSorted.clear ();
			iCategoriesSorted = null;
			
			iCategories.clear ();
			iCategories = null;
		}
	}
	
	/**
	 * Compares labels case-insensitively but always keeps ALL_CATEGORIES ahead. For example, beta
	 * and Alpha sort as Alpha, beta, and both come after ALL_CATEGORIES.
	 */
	private class CategoryComparator implements Comparator<String> {
		public int compare (String o1, String o2) {
			if (ALL_CATEGORIES.equals (o1)) {
				if (ALL_CATEGORIES.equals (o2))
					return 0;
				else 
					return -1;
			} else if (ALL_CATEGORIES.equals (o2))
				return 1;
			
			return String.CASE_INSENSITIVE_ORDER.compare (o1, o2);
		}
	}
	
	/**
	 * Category labels are already translated by CategoryBag, so they are shown as stored.
	 */
	private class CategoryFormatter implements BG_IFormatter<String> {
		public String getString (String name) {
			return name;
		}		
	}
	
	private class CategoryRenderer extends BG_TSourceListTableCellRenderer<String> {
		public CategoryRenderer () {
			super (new CategoryFormatter ());
		}

		
		public Component getTableCellRendererComponent (JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			Component src = super.getTableCellRendererComponent (table, value, isSelected, hasFocus, row, column);
			// Greys out the category rows while the table itself is disabled.
			src.setEnabled (table.isEnabled());
			return src;
		}
	}

	/**
	 * Used for type-ahead matching in the name table; it returns the same translated label that
	 * the renderer draws, so matching follows the visible text.
	 */
	private class SmartNameFormatter implements BG_IFormatter<SmartName> {
		public String getString (SmartName smartName) {
			if (smartName == null) return ""; //$NON-NLS-1$
			return SN_TLoc.translate (smartName.getLoc());
		}		
	}
		
	/**
	 * Draws each smart name as its translated label and dims URL-type rows while the model
	 * disallows URLs.
	 */
	private class SmartNameRenderer extends BG_TDefaultTableCellRenderer {
		public Component getTableCellRendererComponent (JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			boolean active;
			SmartName sn = (SmartName)value;
			
			String str = null;
			if (sn == null) str = ""; //$NON-NLS-1$
			else str = SN_TLoc.translate (sn.getLoc ());
			
			super.getTableCellRendererComponent (table, str, isSelected, hasFocus, row, column);
			
			// Selected rows are always drawn enabled, whatever their type.
			if (isSelected) {
				setEnabled (true);	
			} else {
				if (sn != null && sn.getType() == T_TName.sURL) {
					active = iModel.IsURLAllowed();
				} else {
					active = true;
				}	
				setEnabled (active);	
			}
			return this;
		}
	}
	
	/**
	 * Reads straight from iCategoryBag, so after the bag changes, changed() must be called to
	 * refresh the table. A null bag shows zero rows.
	 */
	private class CategoryListModel extends AbstractTableModel {
		public void changed() {
			fireTableDataChanged ();
		}
		
		public int getRowCount () {
			if (iCategoryBag == null) return 0;
			return iCategoryBag.size ();
		}
		public int getColumnCount () {
			return 1;
		}
		public Object getValueAt (int row, int col) {
			if (iCategoryBag == null) return null;
			return iCategoryBag.getElementAt (row);
		}
	}
	
	/**
	 * Shows the vector given to setData, which is the bag's own category vector and not a copy.
	 */
	private class SmartNameListModel extends AbstractTableModel {
		private Vector<SmartName> iData;
		
		public SmartNameListModel () {
			iData = null;
		}
		
		public void setData (Vector<SmartName> list) {
			iData = list;
		}
		
		/**
		 * Returns the model index of the first entry equal to sm, or -1 when nothing matches or no
		 * data is set; selectSmartName converts it to a view row.
		 */
		public int contains (SmartName sm) {
			if (iData == null) return -1;
			
			int row = -1;
			
			for (int i=0; i<iData.size(); i++) {
				if (iData.elementAt (i).equals (sm)) {
					row = i;
					break;
				}
			}
			return row;
		}
		
		public void changed() {
			fireTableDataChanged ();
		}
		
		/**
		 * Clears the held vector, which is the bag's own category vector, and then drops the
		 * reference.
		 */
		public void BGFree() {
			if (iData != null) iData.clear ();
			iData = null;
		}
		
		public int getRowCount () {
			if (iData == null) return 0;
			return iData.size ();
		}
		
		public int getColumnCount () {
			return 1;
		}
		
		public Object getValueAt (int row, int col) {
			if (iData == null) return null;
			
			if (row >= 0 && row < iData.size()) {
				return iData.elementAt (row);
			}
			return null;
		}
	}
	
	/**
	 * Reloads the model's template name from the config server. Its menu-key+R shortcut is bound
	 * in build() on the name table, and F5 is bound as well outside Mac OS X.
	 */
	private class RefreshAction extends AbstractAction {
		public RefreshAction () {
			super();
			putValue (Action.NAME, Loc.translate ("templates.button.refresh"));
			putValue (Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke (KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}
		public void actionPerformed (ActionEvent ev) {
			refresh ();
		}
	}
	
	/**
	 * Moves focus to the search field and empties its text.
	 */
	private class FindAction extends AbstractAction {
		public void actionPerformed (ActionEvent ev) {
		    iSearchField.requestFocusInWindow();
		    iSearchField.setText ("");
		}
	}
	
	/**
	 * Focuses the search field and selects its text, so typing replaces the current query.
	 */
	private class SearchAction extends AbstractAction {
		public void actionPerformed (ActionEvent ev) {
		    iSearchField.requestFocusInWindow();
		    iSearchField.selectAll();
		}
	}

	/**
	 * Hides this dialog and opens the shared editor; SnEditOb shows the dialog again when editing
	 * stops or is cancelled.
	 */
	private class CreateSmartNameAction extends AbstractAction {
		public CreateSmartNameAction () {
			super ();
			putValue (Action.NAME, Loc.translate ("templates.button.newsmartname"));
		}
		
		public void actionPerformed (ActionEvent ev) {
			
			if (sEditor == null) {
				return;
			}
			if (!sEditor.isEditable (iModel)) return;
			
			// Hiding is queued with invokeLater, so the editor call below starts before the dialog
			// disappears.
			Runnable doSetVisible = new Runnable () {
				public void run () {
					setVisible (false);
				}
			};
			SwingUtilities.invokeLater (doSetVisible);
			
			// Passes this dialog's owner as the parent, because this dialog is about to be hidden,
			// and null as the uid.
			sEditor.editSmartName (getOwner(), null, iModel, new SnEditOb());
		}
	}
	
	/**
	 * Brings the dialog back after editing. When a uid is returned, it refreshes from the config
	 * server and then selects that name if it is in the current category.
	 */
	private class SnEditOb implements SN_ISmartNameEditorObserver {
		public void editingStopped (String uid) {
			setVisible (true);
			if (uid != null) {
				refresh ();
				SmartName sm = iModel.RetrieveSmartName (uid);
				if (sm != null) {
					selectSmartName (sm);
				}
			}
		}
		
		public void editingCanceled () {
			setVisible (true);
		}
	}
	
	
	/**
	 * Keeps the dialog in step with the model. Any template-name change rebuilds all categories,
	 * and a change in URL permission re-checks the yes button and repaints so URL rows redraw
	 * dimmed or active.
	 */
	private class SmartNameModelHandler implements SN_IModelListener {
		public void TNameChanged (T_TName entry) {
			buildSmartNames ();
		}
		/**
		 * Ignores b and asks the model again, using the same enable rule as the selection handler.
		 */
		public void URLAllowed (boolean b) {
			boolean active;
			iSmartName = null;
			
			int row = iSmartNameList.getSelectedRow ();
			if (row >= 0) iSmartName = (SmartName)iSmartNameList.getModel().getValueAt (row, 0);
			
			if (iSmartName != null) {
				if (iSmartName.getType() == T_TName.sURL) active = iModel.IsURLAllowed();
				else active = true;	
				
				getYesButton().setEnabled (active);
			
			} else getYesButton().setEnabled (false); 
			iSmartNameList.repaint ();
		}
		public void SmartNameSelected (SmartName smartName) {
			selectSmartName (smartName);
		}
		
		public void SmartNameInserted (SmartName smartName, int position) {
			//we do nothing right now
		}
	}
	/**
	 * Applies the search field's predicate to each smart name. A null predicate, or one the
	 * evaluator cannot handle, lets every name through.
	 */
	private class SmartNameFilter implements BG_IFilter<SmartName> {
        private BG_IPredicate mPredicate;
        private BG_TPredicateEvaluator<SmartName> mPredicateEvaluator;

        public SmartNameFilter(BG_IPredicate predicate) {
            mPredicate = predicate;
            
    
            // Property lookups go through SmartNameDictionary, and the tags property gets its own
            // evaluator because its value is a string array.
            mPredicateEvaluator = new BG_TPredicateEvaluator<SmartName>();
            mPredicateEvaluator.setDictionary(new SmartNameDictionary());
            mPredicateEvaluator.setRuleEvaluator("tags", new TagsEvaluator());
        }

        public boolean include(SmartName smartName) {
            if (mPredicate == null) {
                return true;
            }
            else if (!mPredicateEvaluator.canEvaluate(mPredicate)) {
                return true;
            }
            return mPredicateEvaluator.evaluate(smartName,mPredicate);
        }
        
        
        /**
         * Maps the scope keys offered in build() (name, id, description and tags) to SmartName
         * getters. An unknown key or a null object gives null.
         */
        private class SmartNameDictionary implements BG_IDictionary<SmartName> {
            public SmartNameDictionary () {
            }

            public Object get(SmartName object, String key) {
                if (object != null) {
                    if ("id".equals(key)) {
                        return object.getModelString();
                    }
                    else if ("name".equals(key)) {
                        return object.getGUIString();
                    }
                    else if ("description".equals(key)) {
                        return object.getDescription();
                    }
                    else if ("tags".equals(key)) {
                        return object.getTags();
                    }
                }
                return null;
            }
        }        
    }
	
	/**
	 * Matches a string rule against a tag array. A missing or empty array matches only the EMPTY
	 * operator, CONTAINS tests the comma-joined tags, and every other operator matches when any
	 * single tag does. For example, tags web and mail match CONTAINS b,m through the joined
	 * web,mail.
	 */
	private class TagsEvaluator implements BG_IRuleEvaluator<SmartName> {
        public boolean evaluate(SmartName object,
                                BG_IRule rule,
                                String propertyName,
                                BG_IDictionary<? super SmartName> dictionary) {
            BG_TStringRule stringRule = null;
            if (rule instanceof BG_TStringRule) {
                stringRule = (BG_TStringRule) rule;
            }
            else {
                // A rule that is not a string rule never matches a tag property.
                return false;
            }
            // The cast expects the dictionary to return a String array for this property, as
            // SmartNameDictionary does for tags.
            String[] tags = (String[]) dictionary.get(object, propertyName);
            if (tags == null || tags.length == 0) {
            	if (BG_TStringRule.Operator.EMPTY.equals (stringRule.getOperator())) {
            		return true;
            	} else {
            		return false;
            	}
            }
            
            if (BG_TStringRule.Operator.CONTAINS.equals (stringRule.getOperator())){
            	if (stringRule.evaluate (toString (tags))) {
            		return true;
            	}
            } else {
            	for (String tag : tags) {
            		if (stringRule.evaluate (tag)) {
            			return true;
            		}
            	}
            }

            return false;
 
        }         
        //joins the tags, comma separated
        private String toString (String[] tags) {
            // A single tag is returned unchanged without building a buffer; more tags are joined
            // with commas and no spaces.
            if (tags.length == 1) {
                return tags[0];
            }
            StringBuffer buffer = new StringBuffer();
            boolean first = true;
            for (String tag: tags) {
                if (first) {
                    buffer.append(tag);
                    first = false;
                }
                else {
                    buffer.append(",").append(tag);
                }
            }
            return buffer.toString();
        }
    }
	
	private class PredicateChangeHandler implements PropertyChangeListener {
        /**
         * {@inheritDoc}
         */
        public void propertyChange (PropertyChangeEvent event) {
            BG_IPredicate predicate = (BG_IPredicate) event.getNewValue();
            // Each new predicate from the scope editor, null included, replaces the table's filter
            // with a new SmartNameFilter.
            iSmartNameList.setFilter(new SmartNameFilter (predicate));
        }

    }
	
	/**
	 * Bound to Escape, and to menu-key+W when non-modal. A modal dialog closes only through a
	 * visible, enabled cancel button, while a non-modal one cancels directly.
	 */
	private class CloseWindowAction extends AbstractAction {
		public void actionPerformed (ActionEvent ev) {
			if (isModal()) {
				if (getCancelButton().isVisible() && getCancelButton ().isEnabled ()) {
					// doClick(100) shows the button pressed for 100 ms before it fires.
					getCancelButton().doClick (100);
				}
			} else {
				cancel ();
			}
		}
	}
	
	//=== Construction ======================================================
	public static void setDefaultEditor (SN_ISmartNameEditor editor) {
		// Must be set before a dialog is built for the create button to appear, since build()
		// checks it only once.
		sEditor = editor;
	}
	
	public static SN_ISmartNameEditor getDefaultEditor () {
		return sEditor;
	}
	
	/**
	 * Returns the open non-modal dialog for owner, or null once it has closed.
	 */
	public static SN_TDlg getDialog (Window owner) {
		return sDialogs.get (owner);
	}
	
	/**
	 * Always creates a non-modal dialog, registers it for owner in place of any earlier entry, and
	 * places it left of the owner with a 10-pixel gap, kept inside the screen's left edge. For
	 * example, owner x=500 and width 400 give x=90, while owner x=200 would give -210 and is
	 * raised to the screen's x.
	 */
	public static SN_TDlg showDialog (Window owner, SN_TModel model) {
		
		SN_TDlg dlg = new SN_TDlg (owner, false, model);
		sDialogs.put (owner, dlg);
		dlg.addWindowListener (new WindowClosedHandler());
		
		
		Dimension dim = dlg.getPreferredSize();
		
		Point pt = owner.getLocation();
		pt.x -= dim.width + 10;
		
		// The dialog has not been shown yet, so getScreenBounds may fall back to the owner's
		// screen or the default screen size.
		Rectangle rc = getScreenBounds (dlg);
		if (pt.x < rc.x) pt.x = rc.x;
		dlg.setLocation (pt); 
		
		dlg.setVisible (true);
		
		return dlg;
	}
	
	/**
	 * Adds the model listener before build(), which fills the lists. model must not be null
	 * because it is used right away.
	 */
	public SN_TDlg (Window owner, boolean modal, SN_TModel model) {
		super (owner, Loc.translate ("templates.title")); //$NON-NLS-1$
		
		setModal (modal);
		setDefaultCloseOperation (WindowConstants.DISPOSE_ON_CLOSE);
		
		// Non-modal dialogs get the small window style, and build() also shrinks their buttons.
		if (!modal) getRootPane().putClientProperty ("Window.style", "small"); //$NON-NLS-1$ //$NON-NLS-2$
		
		iLSL = new ListSelectionHandler ();
		iSNML = new SmartNameModelHandler ();
		iModel = null;
		iSmartName = null;
		
		iModel = model;
		iModel.addSNModelListener (iSNML);
		
		build();
	}
	
	public SmartName getSmartName () {
		return iSmartName;
	}
	
	//=== Functionality =====================================================
	public void setModel (SN_TModel model) {
		if (model == iModel) return;
		
		Object value = getSelectedCategoryValue();
		if (iModel != null) iModel.removeSNModelListener (iSNML);
		iModel = model;
		if (iModel != null) iModel.addSNModelListener (iSNML);
		
		buildSmartNames ();
		selectCategoryValue (value);
	}
	
	//=== Overridden Methods ================================================
	public Dimension getPreferredSize () {
		if (isModal()) {
			return new Dimension (600, 640);
		} else {
			int width = 400;
			int height = 503;
			Number scale = (Number)UIManager.get ("Desktop.scale"); //$NON-NLS-1$
			if (scale != null) {
				width = (int)(width*scale.doubleValue());
				height = (int)(height*scale.doubleValue());
			}
			return new Dimension (width, height);
		}
	}
	
	public void setEnabled (boolean b) {
		super.setEnabled (b);
		getYesButton().setEnabled (b);
	}
	
	public void clearselection(){
		if(iSmartNameList!=null) iSmartNameList.clearSelection();
		if(iCategoryList!=null) iCategoryList.clearSelection();
	}
	
	/**
	 * A modal dialog shows the cancel button and removes the small size variant from yes before it
	 * appears.
	 */
	public void show () {
		
		if (isModal())  {
			getCancelButton().setVisible (true);
			getYesButton().putClientProperty ("JComponent.sizeVariant", null); //$NON-NLS-1$
		}
		
		
		super.show ();
	}
	
	/**
	 * With no selection an error is shown; otherwise validate runs, which inserts the name when
	 * non-modal. A non-modal dialog then closes through super.yes() unless the root pane's
	 * Window.alternate property is TRUE, in which case it stays open. A modal one always calls
	 * super.yes(), leaving the choice in getSmartName().
	 */
	public void yes () {
		if (iSmartName == null) {
			Msg.error (this, Loc.translate ("templates.warning.select")); //$NON-NLS-1$
			
		} else {
			validate (iSmartName);			
		}
		if(!isModal()){
			if (!Boolean.TRUE.equals (getRootPane().getClientProperty ("Window.alternate"))) { //$NON-NLS-1$
				super.yes();
			}
		}
		else super.yes();
	}
	
	/**
	 * Clears the selection first, so a cancelled dialog reports null through getSmartName().
	 */
	public void cancel () {
		iSmartName = null;		
		super.cancel();		
	}
	
	/**
	 * Detaches the listeners from the model and both tables, frees the content pane, then frees
	 * the bag and the name list model and drops the component references.
	 */
	public void BGFree () {
		if (iModel != null) iModel.removeSNModelListener (iSNML);
		BG_TFree.BGFree (getContentPane());
		if (iSmartNameList != null) {
			iSmartNameList.getSelectionModel().removeListSelectionListener (iLSL);
			iSmartNameList.removeMouseListener (iLSL);
			iSmartNameList = null;
		}
		
		if (iCategoryBag != null) {
			iCategoryBag.BGFree ();
			iCategoryBag = null;
		}
		
		if (iSmartNameListModel != null) {
			iSmartNameListModel.BGFree ();
			iSmartNameListModel = null;
		}
		
		if (iCategoryList != null) {
			iCategoryList.getSelectionModel ().removeListSelectionListener (iLSL);
			iCategoryList = null;
		}
		if (iCategoryListModel != null) {
			iCategoryListModel = null;
		}
		
		iTADescription = null;
		iSmartName = null;
	}
	//=== Private Methods ===================================================
	
	private void build () {
		iCategoryListModel = new CategoryListModel ();
		iSmartNameListModel = new SmartNameListModel ();
		
		iSearchField = new BG_TSearchField();
		// The same keys serve as labels and values in the scope editor, and they match the keys
		// SmartNameDictionary understands.
		String[] loc = {"name","id","description","tags"};	
		BG_TScopeEditor editor = new BG_TScopeEditor (loc, loc);	
		editor.setSearchField(iSearchField);
		
		iCategoryList = new BG_TTable (iCategoryListModel);
		iCategoryList.getSelectionModel().addListSelectionListener (iLSL);
		iCategoryList.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
		iCategoryList.setRowHeight (iCategoryList.getRowHeight()+2);
		iCategoryList.getColumnModel ().getColumn (0).setCellRenderer (new CategoryRenderer());
		iCategoryList.getColumnModel ().getColumn (0).setHeaderValue (Loc.translate ("templates.header.category"));
		iCategoryList.putClientProperty ("paintInactiveSelectionBackground", Boolean.TRUE); //$NON-NLS-1$
		iCategoryList.setSortable (0, false);
		// The category table never takes focus, so keyboard input goes to the name table or the
		// search field.
		iCategoryList.setFocusable (false);
		
		iSmartNameList = new BG_TListTable<SmartName> (iSmartNameListModel);
		if (BG_TSystem.MAC_OS_X) iSmartNameList.setFont (iSmartNameList.getFont().deriveFont(11f));
		iSmartNameList.selectColumnHeader (0);
		iSmartNameList.getColumnModel().getColumn (0).setCellRenderer (new SmartNameRenderer());
		iSmartNameList.getColumnModel().getColumn (0).setHeaderValue (Loc.translate ("templates.header.smartname"));
		iSmartNameList.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
		iSmartNameList.getSelectionModel().addListSelectionListener (iLSL);
		iSmartNameList.putClientProperty ("paintInactiveSelectionBackground", Boolean.TRUE); //$NON-NLS-1$
		// Type-ahead in column 0 compares the translated labels case-insensitively.
		iSmartNameList.setMatcher (0, new BG_TMatcher<SmartName> (new SmartNameFormatter(), String.CASE_INSENSITIVE_ORDER));
		// Copy and drag export a smart name as its model string; a null entry exports null.
		iSmartNameList.setTransferHandler (new BG_TTableCopyTextTransferHandler<SmartName> (
				  mysmartname -> mysmartname == null ? null : mysmartname.getModelString()));
		iSmartNameList.setDragEnabled(true);
		
		iSmartNameList.addMouseListener (iLSL);
		
		RefreshAction refreshAction = new RefreshAction ();
		// WHEN_IN_FOCUSED_WINDOW lets the refresh keys work whichever component in the dialog has
		// focus.
		InputMap inputMap = iSmartNameList.getInputMap (JComponent.WHEN_IN_FOCUSED_WINDOW);
		inputMap.put ((KeyStroke)refreshAction.getValue (AbstractAction.ACCELERATOR_KEY), "refresh"); //$NON-NLS-1$
		if (!BG_TSystem.MAC_OS_X) {
			inputMap.put (KeyStroke.getKeyStroke (KeyEvent.VK_F5, 0), "refresh");
		}
		iSmartNameList.getActionMap().put ("refresh", refreshAction); //$NON-NLS-1$
		
		
		BG_TScrollPane pane0 = new BG_TScrollPane (iCategoryList);
		pane0.setPreferredWidth (150);
		pane0.setHorizontalScrollBarPolicy (ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
		BG_TScrollPane pane1 = new BG_TScrollPane (iSmartNameList);
		
		iTADescription = new JTextArea(3,20);
		iTADescription.setOpaque (false);
		iTADescription.setLineWrap (true);
		iTADescription.setWrapStyleWord (true);
		iTADescription.setEditable (false);
		iTADescription.putClientProperty ("JComponent.sizeVariant", "small"); //$NON-NLS-1$ //$NON-NLS-2$
		JScrollPane pane2 = new JScrollPane (iTADescription);
		pane2.getViewport().setOpaque (false);
		pane2.setOpaque (false);
		
		JPanel panel = new JPanel();
		panel.setLayout (new BorderLayout (7, 7));
		panel.add (pane0, BorderLayout.WEST);
		panel.add (pane1, BorderLayout.CENTER);
		
		JPanel top = new JPanel();
		top.setLayout(new BorderLayout());
		top.add(iSearchField, BorderLayout.EAST);
		
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());
		topPanel.add(top, BorderLayout.NORTH);
		topPanel.add(panel, BorderLayout.CENTER);
		topPanel.add(pane2, BorderLayout.SOUTH);
		
		setContent (topPanel);
		
		BG_TButton button = new BG_TButton (refreshAction);
		if (!isModal ()) {
			button.putClientProperty ("JComponent.sizeVariant", "small"); //$NON-NLS-1$ //$NON-NLS-2$
			getYesButton().putClientProperty ("JComponent.sizeVariant", "small"); //$NON-NLS-1$ //$NON-NLS-2$
			getYesButton().setText (Loc.translate ("templates.button.insert")); //$NON-NLS-1$
		}	
		// Yes starts disabled until a usable name is selected.
		getYesButton().setEnabled (false);
		getYesButton().setVisible (true);
		addActionButton (button);
		
		// The create button is added only when the model allows editing and a shared editor exists
		// and accepts this model.
		if (iModel.isEditingAllowed() && sEditor != null && sEditor.isEditable (iModel)) {
			button = new BG_TButton (new CreateSmartNameAction());
			if (!isModal ()) {
				button.putClientProperty ("JComponent.sizeVariant", "small"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			addActionButton (button);
		}
		
		if (isModal()) {
			getCancelButton().setVisible (true);
		}
		
		if (BG_TSystem.MAC_OS_X) {
			panel.setBorder (new EmptyBorder (0,10,0,10));
			pane2.setBorder(new CompoundBorder(
					new EmptyBorder (3,10,7,10),
					new CompoundBorder(BG_TBorderFactory.createTitledBorder(Loc.translate("templates.title.description")), new EmptyBorder (4,6,2,6))));
		} else {
			panel.setBorder (new EmptyBorder (0, 7, 0, 7));
			pane2.setBorder (new CompoundBorder (new EmptyBorder (2,5,5,5), BG_TBorderFactory.createTitledBorder(Loc.translate("templates.title.description"))));
		}
		
		// Modal dialogs drop the content's top and bottom insets and set its sides 5 pixels inside
		// the option pane's; for example, an option pane left inset of 20 gives a content left
		// inset of 15.
		if(isModal()){
			Insets contentInsets = getContentInsets();
			Insets optionPanelsInsets = getOptionPaneInsets();
			
			top.setBorder (new EmptyBorder (10,0,9,7));
			
			contentInsets.top = 0;
			contentInsets.left = optionPanelsInsets.left - 5;
			contentInsets.bottom = 0;
			contentInsets.right = optionPanelsInsets.right - 5;
			setContentInsets (contentInsets);
		}
		else{
			top.setBorder (new EmptyBorder (3,0,3,7));
			setContentInsets (new Insets (0,0,0,0));
			setOptionPaneInsets (new Insets (0,5, 5, 5));
		}
		
		// pack() takes its size from the fixed getPreferredSize, so it does not depend on the data
		// loaded next.
		pack ();
		// Filling the lists here selects the first category row, which loads its names.
		buildSmartNames ();
		
		if (!isModal()) {
	        // Menu-key+W closes only non-modal dialogs; the Escape binding below closes both
	        // kinds.
	        getRootPane().getInputMap (JComponent.WHEN_IN_FOCUSED_WINDOW).put (KeyStroke.getKeyStroke (KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "close");
		}
        getRootPane().getInputMap (JComponent.WHEN_IN_FOCUSED_WINDOW).put (KeyStroke.getKeyStroke (KeyEvent.VK_ESCAPE, 0), "close");
        getRootPane().getActionMap().put ("close", new CloseWindowAction()); //$NON-NLS-1$
		
		getRootPane().getInputMap (JComponent.WHEN_IN_FOCUSED_WINDOW).put (KeyStroke.getKeyStroke (KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "find");
		getRootPane().getActionMap().put ("find", new FindAction()); 
		getRootPane().getInputMap (JComponent.WHEN_IN_FOCUSED_WINDOW).put (KeyStroke.getKeyStroke (KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_DOWN_MASK), "search");
		getRootPane().getActionMap().put ("search", new SearchAction());
		
		// Rebinds Enter away from the table's default next-row action, so pressing it does not
		// move the name selection.
		iSmartNameList.getInputMap (JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put (KeyStroke.getKeyStroke (KeyEvent.VK_ENTER, 0, false), "nop");

		// Filter changes flow from the scope editor's predicate property into
		// PredicateChangeHandler.
		editor.addPropertyChangeListener("predicate", new PredicateChangeHandler());
		iSmartNameList.requestFocusInWindow();
			
	} 
	
	/**
	 * Only non-modal dialogs insert into the model here; a modal caller reads the choice through
	 * getSmartName().
	 */
	private void validate (SmartName sm) {
		if (sm == null) {
			Msg.error (this, Loc.translate ("templates.error.select"));
			
		} else if (!isModal()){
			iModel.InsertSN (sm);
		}
	}
	
	/**
	 * Rebuilds the bag from the model, refreshes both tables and selects category row 0, which
	 * after sorting is ALL_CATEGORIES whenever the model has any names. A null list from the model
	 * leaves the current content unchanged.
	 */
	private void buildSmartNames () {
		Vector<SmartName> smartNames = iModel.GetSmartNames();
		if (smartNames != null) {
			int row;
			SmartName sm;
			Enumeration<SmartName> enumeration;
			if (iCategoryBag == null) {
				iCategoryBag = new CategoryBag();
			} else {
				iCategoryBag.clear();
			}
			
			enumeration = smartNames.elements();
			while (enumeration.hasMoreElements()) {
				sm = enumeration.nextElement();
				iCategoryBag.addCategory (sm);
			}
			
			iCategoryBag.sort();
			
			iSmartNameListModel.changed();
			iCategoryListModel.changed();
			
			row = 0;
			iCategoryList.getSelectionModel().setSelectionInterval (row, row);
		}
	}
	
	/**
	 * Returns the label of the selected category, or null when none is selected; refresh and
	 * setModel use it to restore the selection.
	 */
	private Object getSelectedCategoryValue () {
		Object ret = null;
		
		int row = iCategoryList.getSelectedRow();
		if (row >= 0) {
			ret = iCategoryList.getModel().getValueAt (row, 0);
		}
		
		return ret;
	}
	
	/**
	 * Selects and scrolls to smartName only when it is in the current category's list and
	 * convertToView gives it a row; otherwise nothing changes.
	 */
	private void selectSmartName (SmartName smartName) {
		
		int row, viewRow;
		row = iSmartNameListModel.contains (smartName);
		if (row == -1) return;
		
		viewRow = iSmartNameList.convertToView (row);
		
		if (viewRow == -1) {
			return;
		}
		
		iSmartNameList.getSelectionModel().setSelectionInterval (viewRow, viewRow);
		iSmartNameList.ensureRowIsVisible (viewRow);
	}
	
	/**
	 * Finds value by equals among the category labels and selects that row, or clears the
	 * selection when value is null or not found.
	 */
	private void selectCategoryValue (Object value) {
		int row = -1;
		
		if (value != null) {
			int count;
			
			count = iCategoryListModel.getRowCount();
			for (int i=0; i<count; i++) {
				if (iCategoryListModel.getValueAt (i, 0).equals (value)) {
					row = i;
					break;
				}
			}
		}
		
		if (row >= 0) {
			iCategoryList.getSelectionModel().setSelectionInterval (row, row);
			iCategoryList.ensureRowIsVisible (row);
		} else iCategoryList.clearSelection(); 
	}
	
	/**
	 * Saves the selected category, reloads the template name's variable sets from the config
	 * server and gives it back to the model, then restores the category, all inside the global
	 * busy state.
	 */
	private void refresh () {
		BGUtilities.setGlobalBusyOn (this);
		
		Object category = getSelectedCategoryValue();
		
		T_TName tName = iModel.GetTName();
		tName.RecallVariableSets (Finder.getConfigServer());
		iModel.SetTName (tName);
		
		selectCategoryValue (category);
		
		BGUtilities.setGlobalBusyOff (this);
	}
		
	/**
	 * Uses the window's screen configuration, then its owner's, then the toolkit's screen size
	 * placed at 0,0.
	 */
	private static Rectangle getScreenBounds (Window window) {
		GraphicsConfiguration gc = window.getGraphicsConfiguration();
		if (gc == null) {
			Window owner = window.getOwner();
			if (owner != null) gc = owner.getGraphicsConfiguration();
		}
		if (gc != null) return gc.getBounds();
		
		Dimension dim = window.getToolkit().getScreenSize();
		
		return new Rectangle (dim);
	}
	
	/**
	 * Editing callbacks keyed by uid: whether a model is editable, whether one name can be edited,
	 * and an edit call that returns a String.
	 */
	public interface Editor {
		public boolean isEditable (SN_TModel model);
		public boolean canEditSmartName (String uid, SN_TModel model);
		public String editSmartName (Window owner, String uid, SN_TModel model);
	}
}
