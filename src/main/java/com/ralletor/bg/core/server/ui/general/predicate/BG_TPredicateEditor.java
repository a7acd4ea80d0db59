/*
 * Edits a predicate tree as an indented list of rows. Each compound, exists or comparison
 * predicate gets one Row, one level deeper than its parent's row, and mRows keeps the rows in
 * depth-first order. Every edit builds new predicates through with... calls, and
 * updateRowPredicate swaps each new object into its ancestors by identity, up to the root held in
 * mPredicate. The add and remove handlers first derive a Path (parent row, child slot) from the
 * row depths and change the predicate through PredicateUtilities. They then insert, drop or
 * rebuild rows and fire a "predicate" property change. TemplatesListModel is shared by every
 * attribute combobox and lists favorites, used attributes and an Other entry that opens a
 * searchable TemplatesDialog.
 */
package com.ralletor.bg.core.server.ui.general.predicate;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IBooleanConverter;
import com.ralletor.bg.core.server.ui.general.BG_IBooleanProvider;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBoxCellEditor;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBoxTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultKeySelectionManager;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TMatcher;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TRoundRectCircularButton;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSeparatorRendererComponent;
import com.ralletor.bg.core.server.ui.general.BG_TSquareGradientButton;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundChoiceRule;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TExistsPredicate;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.core.predicate.BG_TURLRule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Visual component to edit a predicate.
 * 
 * Each row is displayed as follows:
 * [. . . .] [-] [+]
 * 
 * The dots represent the predicate under investigation.
 * For comparison predicates:
 * 		The dots consist in an attribute combobox followed by the component of the rule renderer. The rule editor changes when another attribute is selected in the combobox.
 * 		The [+] adds a new comparison row after this one.
 * For compound predicates:
 * 		The dots are displayed as <condition> OF THE FOLLOWING ARE TRUE
 * 		The [+] adds a new row as first child.
 * For existence predicates:
 * 		The dots are displayed as <condition> followed by a sentence naming the collection of the relationship.
 * 		The [+] adds a new row as first child.
 * If an empty predicate is not allowed, the [-] button of the only remaining row is disabled.
 * 
 */
@SuppressWarnings("serial")
public class BG_TPredicateEditor extends BG_TScrollablePanel {
	
	static {
		// Runs once at class load, so the "predicate" database is added before any instance
		// translates its "predicate." keys.
		Loc.addDatabase("predicate");
	}
	
	/**
	 * Creates a label for the predicate editor.
	 * 
	 * @param text the label's text.
	 * @return the label.
	 */
	public static JLabel createLabel(String text) {
		JLabel label = new JLabel(text);

		// Requests the small size variant through a client property; look-and-feels that do not
		// read it ignore it.
		label.putClientProperty("JComponent.sizeVariant", "small");
		if(BG_TTheme.WINDOWS_7) {
			// Copying into a plain Color keeps it from being a UIResource, which a look-and-feel
			// update would replace.
			label.setForeground(new Color(UIManager.getColor("textInactiveText").getRGB()));
		}
		return label;
	}
	
	/**
	 * Fallback renderers keyed by exact rule class. Lookups use the rule's getClass() or the
	 * template's rule class, so a subclass never picks up its parent's entry.
	 */
	private Map<Class<? extends BG_IRule>, BG_IRuleRenderer> mRenderers = new HashMap<Class<? extends BG_IRule>, BG_IRuleRenderer>();
	/**
	 * Single source of menu entries. Every ComparisonRow's combobox adapter listens to it, so
	 * changes to favorites and used attributes reach all rows at once.
	 */
	private TemplatesListModel mTemplatesListModel;
	/**
	 * Root predicate after normalization in updatePredicate; it may be an AND wrapper rather than
	 * the object passed to setPredicate, and it is null when the editor is empty.
	 */
	private BG_IPredicate mPredicate;
	private boolean mEmptyAllowed = true;
	private boolean mRootVisible = false;
	private boolean mTopRowBorderPainted = true;
	private boolean mFavoritesEditable = true;
	/**
	 * Rows in depth-first order; a row's parent is the nearest earlier row whose depth is one
	 * less, which is how getPathTo recovers the tree from this flat list.
	 */
	private List<Row> mRows = new ArrayList<Row>();
	/**
	 * Read when a row installs its border, so a change applies only to rows built or re-bordered
	 * afterwards.
	 */
	private Insets mRowInsets;
	/**
	 * When set, RowBorder fills rows with it and draws a single top line; RowBorder is installed
	 * only on Mac OS X.
	 */
	private Color mRowBackground;
	/**
	 * Used to find the collections an attribute needs and to name the collection in an exists row;
	 * null turns both off.
	 */
	private BG_TRelationship[] mRelationShips;
	private boolean mAutoValidateWindow = true;
	
	public BG_TPredicateEditor() {
		mTemplatesListModel = new TemplatesListModel();
		// Default renderers for the four rule types; a template's own renderer still takes
		// precedence over these.
		setRenderer(BG_TStringRule.class, new BG_TStringRuleRenderer());
		setRenderer(BG_TDateRule.class, new BG_TDateRuleRenderer());
		setRenderer(BG_TURLRule.class, new BG_TURLRuleRenderer());
		setRenderer(BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(new Unit()));
		
		mRowInsets = new Insets(0, 5, 0, 5);
		// Non-opaque on Windows so the parent's background shows behind the rows.
		if (BG_TSystem.WINDOWS)
			setOpaque(false);
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
	}
	
	/**
	 * Sets the insets of the predicate rows.
	 * 
	 * @param insets the insets of the predicate rows.
	 */
	public void setRowInsets(Insets insets) {
		mRowInsets = insets;
	}
	
	public void setRowBackground(Color background) {
		mRowBackground = background;
	}
	
	/**
	 * Defines a renderer for a certain rule class.
	 * This renderer will be used if another one is not provided by an attribute template.
	 *
	 * @param ruleClass the class of rule.
	 * @param renderer the renderer for the rule class.
	 */
	public void setRenderer(Class<? extends BG_IRule> ruleClass, BG_IRuleRenderer renderer) {
		// Replaces any renderer stored for the class; rows already shown keep the components from
		// the old renderer until they are rebuilt.
		mRenderers.put(ruleClass, renderer);
	}
	
	/**
	 * Sets the available templates.
	 * 
	 * @param templates a list of templates, one for each attribute.
	 */
	public void setTemplates(BG_TTemplate[] templates) {
		// Rebuilds every row, because each ComparisonRow looks up its template by attribute; a
		// current predicate whose attribute is missing from the new templates makes that lookup
		// throw.
		updateTemplates(templates);
	}
	
	/**
	 * Sets the list of relationships.
	 * When an attribute in a collection is chosen, its parent collection(s) must be recursively added automatically.
	 * 
	 * @param relationships the list of relationships.
	 */
	public void setRelationships(BG_TRelationship[] relationships) {
		mRelationShips = relationships;
	}
	
	/**
	 * Chooses which attributes should be selectable.
	 * A <code>null</code> array passed as argument will make all templates available.
	 * If an empty (length = 0) array is passed, only the attributes previously used will be available.
	 * 
	 * @param favorites the attributes that should be displayed in the menu as a favorite.
	 */
	public void setFavorites(String[] favorites) {
		// The names are copied into a set, so duplicates collapse; the model fires "favorites"
		// with array snapshots of the old and new sets.
		if (favorites == null) {
			mTemplatesListModel.setFavorites(null);
		} else {
			mTemplatesListModel.setFavorites(new HashSet<String>(Arrays.asList(favorites)));
		}
	}
	
	/**
	 * Enables or disables the editing of the attribute templates in favorites.
	 * @param editable <code>false</code> to disable editing of the favorites.
	 */
	public void setFavoritesEditable(boolean editable) {
		mFavoritesEditable = editable;
	}
	
	/**
	 * Selects all the attributes that have already been used with the dialog previously.
	 * 
	 * @param attributes the attributes that have been used.
	 */
	public void setUsedAttributes(String[] attributes) {
		// Each name goes through setUsed, which ignores it while favorites are null, so
		// setFavorites must be called first for these names to be kept.
		if (attributes != null) {
			for (String attribute : attributes) {
				mTemplatesListModel.setUsed(attribute);
			}
		}
	}
	
	/**
	 * Updates the predicate of this editor.
	 * 
	 * @param newPredicate the new predicate.
	 */
	public void setPredicate(BG_IPredicate newPredicate) {
		BG_IPredicate oldPredicate = mPredicate;
		
		// The property change carries mPredicate as rebuilt here, which may be an AND wrapper
		// around newPredicate rather than newPredicate itself.
		updatePredicate(newPredicate);
		validateWindow();
		firePropertyChange("predicate", oldPredicate, mPredicate);
	}
	
	/**
	 * Defines if the predicate editor can be 'empty'.
	 * An empty predicate editor is an editor that does not define a single criterion, thus choosing all items.
	 * 
	 * @param allowEmpty <code>false</code> if the predicate editor cannot be empty.
	 */
	public void setAllowEmpty(boolean allowEmpty) {
		// Read by insertRow and the remove handler, so it affects remove buttons only from the
		// next insertion or rebuild.
		mEmptyAllowed = allowEmpty;
	}
	
	/**
	 * Controls if the root predicate must appear as a row.
	 * If <code>false</code>, only the child predicates of the root AND compound predicate are shown.
	 * 
	 * @param visible <code>false</code> to hide the root predicate
	 */
	public void setRootVisible(boolean visible) {
		// Read by updatePredicate and the path helpers; set it before setPredicate, as rows
		// already shown keep their structure.
		mRootVisible = visible;
	}
	
	/**
	 * Sets whether the border should be painted on the first row.
	 * 
	 * @param paint <code>true</code> to paint the border of the first row.
	 */
	public void setTopRowBorderPainted(boolean paint) {
		// Read when rows are inserted and each time updateLayout lays them out again.
		mTopRowBorderPainted =  paint;
	}

	/**
	 * Returns the rows insets.
	 * 
	 * @return rows insets.
	 */
	public Insets getRowInsets() {
		return mRowInsets;
	}
	
	/**
	 * Returns the templates of this predicate editor.
	 * 
	 * @return the list of templates.
	 */
	public BG_TTemplate[] getTemplates() {
		return mTemplatesListModel.getTemplates();
	}
	
	/**
	 * Returns the predicate defined in this editor.
	 * 
	 * @return the predicate.
	 */
	public BG_IPredicate getPredicate() {
		return mPredicate;
	}
	
	/**
	 * Returns the list of favorites.
	 * 
	 * @return the list of favorites.
	 */
	public String[] getFavorites() {
		// Null while no favorites are set; the array order follows the HashSet and is unspecified.
		Set<String> favorites = mTemplatesListModel.getFavorites();
		
		if (favorites == null) {
			return null;
		}
		String[] array = new String[favorites.size()];
		favorites.toArray(array);
		return array;
	}
	
	/**
	 * Returns the list of used attributes so far.
	 * 
	 * @return the used attributes.
	 */
	public String[] getUsedAttributes() {
		// Null until an attribute has been marked used with favorites active; the order is
		// unspecified.
		Set<String> used = mTemplatesListModel.getUsed();
		
		if (used == null) {
			return null;
		}
		String[] array = new String[used.size()];
		used.toArray(array);
		return array;
	}
	
	/**
	 * Returns the height of each row.
	 * 
	 * @return the height of each row.
	 */
	public int getRowHeight() {
		// Averages the preferred height over the rows: a preferred height of 120 with 4 rows gives
		// 30. The empty case returns 0 instead of dividing by zero.
		if (getRowCount() == 0) {
			return 0;
		}
		
		return getPreferredSize().height / getRowCount();
	}
	
	/**
	 * Returns the number of rows.
	 * A row is required for each criterion of a predicate.
	 * 
	 * @return the number of rows.
	 */
	public int getRowCount() {
		return mRows.size();
	}
	
	/**
	 * Sets whether the predicate editor should revalidate its window when a row is inserted or removed. 
	 * Defaults to <code>true</code>.
	 * 
	 * @param isAutoValidating <code>true</code> if the predicate editor should revalidate window when rows are inserted or removed.
	 */
	public void setAutoValidateWindow(boolean isAutoValidating) {
		mAutoValidateWindow = isAutoValidating;
	}
	
	/**
	 * Sets the state of this predicate editor.
	 * 
	 * @param enabled <code>false</code> to disable the predicate editor.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		boolean oldEnabled = super.isEnabled();
		
		super.setEnabled(enabled);
		// Rows are rebuilt only on a real change. updateLayout disables every row recursively
		// while the editor is disabled and nothing re-enables them, so enabling needs fresh rows.
		if (oldEnabled != enabled) {
			updatePredicate(getPredicate());
			validate();
		}
	}
	
	private void addRow(BG_IPredicate predicate, int depth) {
		// Appends at the end of mRows; the returned position is not needed here.
		insertRow(mRows.size(), predicate, depth);
	}
	
	/**
	 * Adds the row for predicate at position row and, recursively, rows for its children one level
	 * deeper. It returns the position just past the last row added, so the next sibling goes after
	 * the whole subtree. For example, a compound with two comparisons inserted at 0 fills
	 * positions 0, 1 and 2 and returns 3. Rows enter mRows only, and updateLayout must run to show
	 * them.
	 */
	private int insertRow(int row, BG_IPredicate predicate, int depth) {
		int index = row;
		
		// With the root hidden and empties forbidden, a lone row has its remove button disabled;
		// it is enabled here because there will be at least two rows after this insertion.
		if (!mRootVisible && !mEmptyAllowed && mRows.size() == 1) {
			mRows.get(0).getRemoveButton().setEnabled(true);
		}
		// Only position 0 can go without a top border, and only when mTopRowBorderPainted is
		// false.
		boolean border = mTopRowBorderPainted || row > 0;
		if (predicate instanceof BG_TCompoundPredicate) {
			Row rowComponent = new Row(predicate, depth, border);
			
			rowComponent.getAddButton().addActionListener(new AddRowHandler(rowComponent));
			rowComponent.getRemoveButton().addActionListener(new RemoveRowHandler(rowComponent));
			mRows.add(index++, rowComponent);
			
			// A compound row is followed by one child row per sub-predicate, in order.
			BG_IPredicate[] predicates = ((BG_TCompoundPredicate)predicate).getPredicates();
			for (BG_IPredicate pred : predicates) {
				index = insertRow(index, pred, depth + 1);
			}
		} else if (predicate instanceof BG_TExistsPredicate) {
			Row rowComponent = new Row(predicate, depth, border);
			
			rowComponent.getAddButton().addActionListener(new AddRowHandler(rowComponent));
			rowComponent.getRemoveButton().addActionListener(new RemoveRowHandler(rowComponent));
			mRows.add(index++, rowComponent);
			
			// A compound where clause gets no row of its own: its sub-predicates appear directly
			// under the exists row. Any other where clause becomes a single child row.
			BG_IPredicate exists = ((BG_TExistsPredicate)predicate).getPredicate();
			
			if (exists instanceof BG_TCompoundPredicate) {
				BG_IPredicate[] predicates = ((BG_TCompoundPredicate)exists).getPredicates();
				for (BG_IPredicate pred : predicates) {
					index = insertRow(index, pred, depth + 1);
				}
			} else {
				index = insertRow(index, exists, depth + 1);
			}
		} else {
			Row rowComponent = new Row(predicate, depth, border);
			
			rowComponent.getAddButton().addActionListener(new AddRowHandler(rowComponent));
			rowComponent.getRemoveButton().addActionListener(new RemoveRowHandler(rowComponent));
			mRows.add(index++, rowComponent);
		}
		// With the root visible, row 0 is the root compound, and its remove button is hidden when
		// empties are forbidden. With the root hidden, a lone top row's button is disabled
		// instead.
		if (mRootVisible) {
			if (!mEmptyAllowed) {
				if (!mRows.isEmpty()) {
					mRows.get(0).getRemoveButton().setVisible(false);
				}
			}
		} else {
			if (!mEmptyAllowed && mRows.size() == 1) {
				mRows.get(0).getRemoveButton().setEnabled(false);
			}
		}
		
		return index;
	}
	
	/**
	 * Throws all rows away and rebuilds them from newPredicate, normalized so that mPredicate ends
	 * up a compound or null.
	 */
	private void updatePredicate(BG_IPredicate newPredicate) {
		BG_TCompoundPredicate predicate = null;
		
		removeAll();
		// Rows are disposed before they are dropped, so their button handlers and combobox model
		// listeners no longer reference them.
		for (Row row : mRows) {
			row.dispose();
		}
		mRows.clear();
		
		if (newPredicate != null) {
			// Normalization keeps a compound as is when the root is visible, and keeps only an AND
			// compound when it is hidden; anything else is wrapped in AND[newPredicate]. A lone
			// comparison with a hidden root thus becomes AND[comparison] and shows as one row at
			// depth 0.
			boolean isCompoundAnd = newPredicate instanceof BG_TCompoundPredicate && ((BG_TCompoundPredicate)newPredicate).getOperator().equals(BG_TCompoundPredicate.Operator.AND);
			
			if (newPredicate instanceof BG_TCompoundPredicate && (mRootVisible || isCompoundAnd)) {
				predicate = (BG_TCompoundPredicate)newPredicate;
			} else {
				predicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[]{newPredicate});
			}
		}
		
		if (predicate != null) {
			// With a visible root, the root compound is row 0 at depth 0. Otherwise its children
			// are the depth-0 rows and the root has no row.
			if (mRootVisible) {
				addRow(predicate, 0);
			} else {
				BG_IPredicate[] predicates = predicate.getPredicates();
				
				for (BG_IPredicate pred : predicates) {
					addRow(pred, 0);
				}
			}
		}
		mPredicate = predicate;
		updateLayout();
	}
	
	/**
	 * Stores predicate in the given row and pushes the change upward. The parent's predicate is
	 * rebuilt with the old child object replaced by identity, then stored the same way, until the
	 * root is reached. Index -1 stands for the root and replaces mPredicate directly. Each row
	 * must hold the very object that sits in its parent's predicate, or the swap finds nothing.
	 */
	private void updateRowPredicate(int rowIndex, BG_IPredicate predicate) {
		if (rowIndex == -1) {
			mPredicate = predicate;
		} else {
			Row row = mRows.get(rowIndex);
			// Captured before the row is overwritten, because the parent lookup matches on this
			// exact object.
			BG_IPredicate oldPredicate = row.getPredicate();
			
			row.setPredicate(predicate);
			
			// Iterate up to assure that the container is updated.
			int parentIndex = getParentRowIndex(rowIndex);
			
			if (parentIndex >= 0) {
				updateRowPredicate(parentIndex, PredicateUtilities.updatePredicate(mRows.get(parentIndex).getPredicate(), oldPredicate, predicate));
			} else {
				// A top-level row: with a visible root this row is the root itself, otherwise its
				// old predicate is swapped among the root compound's children.
				if (mPredicate instanceof BG_TCompoundPredicate) {
					if (mRootVisible) {
						mPredicate = predicate;
					} else {
						BG_IPredicate[] predicates = ((BG_TCompoundPredicate)mPredicate).getPredicates();
						int index = indexOfIdentity(predicates, oldPredicate);
						
						// If the old object is not a direct child of the root, mPredicate stays as
						// it was.
						if (index >= 0) {
							BG_IPredicate[] newPredicates = predicates.clone();
							
							newPredicates[index] = predicate;
							mPredicate = ((BG_TCompoundPredicate)mPredicate).withPredicates(newPredicates);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Scans upward for the first row one level shallower, counting same-depth siblings on the way
	 * and skipping deeper rows of their subtrees. The child index is the row's position among its
	 * siblings plus one, the slot right after it. Example: depths [0, 1, 2, 1] with rowIndex 3
	 * skip row 2, count row 1 and stop at row 0, giving Path(0, 2). At depth 0 no row has depth
	 * -1, so the parent stays -1.
	 */
	private Path getPathTo(int rowIndex) {
		int depth = mRows.get(rowIndex).getDepth();
		int parentIndex = -1;
		int predicateIndex = 1;
		
		for (int lowerIndex = rowIndex - 1; lowerIndex >= 0; lowerIndex--) {
			if (mRows.get(lowerIndex).getDepth() == depth - 1) {
				parentIndex = lowerIndex;
				break;
			} else if (mRows.get(lowerIndex).getDepth() == depth) {
				predicateIndex++;
			}
		}
		return new Path(parentIndex, predicateIndex);
	}
	
	private BG_IPredicate getParentPredicateFromPath(Path path) {
		// Parent index -1 means a top-level row. With a hidden root its parent is the root
		// compound in mPredicate; with a visible root the row is the root and has no parent,
		// signalled by null.
		if (path.getParentRowIndex() >= 0) {
			return mRows.get(path.getParentRowIndex()).getPredicate();
		} else {
			if (mRootVisible) {
				return null;
			} else {
				return mPredicate;
			}
		}
	}
	
	private int getParentRowIndex(int rowIndex) {
		Path path = getPathTo(rowIndex);
		
		return path.getParentRowIndex();
	}
	
	private void updateLayout() {
		// Re-adds the rows in mRows order without revalidating, so callers follow this with
		// validateWindow or validate.
		removeAll();
		
		// The per-row border flags are reset only when the top border is suppressed, since rows
		// may have changed position since they were built.
		if (!mTopRowBorderPainted) {
			boolean first = true;
			
			for (Row row : mRows) {
				if (first) {
					row.setBorderPainted(false);
					first = false;
				} else {
					row.setBorderPainted(true);
				}
			}
		}
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		for (Row row : mRows) {
			add(row);
			
			// A disabled editor disables each row and every component inside it, buttons and
			// comboboxes included.
			if (!isEnabled()) {
				setEnabledRecursive(row, false);
			}
		}
	}

	/**
	 * Validating the whole window lets a changed row count resize the surrounding layout; a
	 * component not yet in a window is left alone.
	 */
	private void validateWindow() {
		if (!mAutoValidateWindow) {
			return;
		}
		
		Window window = SwingUtilities.getWindowAncestor(this);
		
		if (window != null) {
			window.validate();
		}
	}
	
	private void updateTemplates(BG_TTemplate[] newTemplates) {
		// The model is updated first because rebuilding the rows resolves every comparison's
		// template through it.
		mTemplatesListModel.setTemplates(newTemplates);
		updatePredicate(getPredicate());
		validateWindow();
	}

	/**
	 * Matches by ==, not equals, because rows are tied to predicate objects by identity; a null
	 * array or a null object yields -1.
	 */
	private static int indexOfIdentity(Object[] array, Object object) {
		if (array == null) {
			return -1;
		}
		if (object == null) {
			return -1;
		}
		for (int i = 0; i < array.length; i++) {
			if (array[i] == object) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Applies the state to the component and then, depth first, to all components beneath it.
	 */
	private static void setEnabledRecursive(Component component, boolean enabled) {
		component.setEnabled(enabled);
		
		if (component instanceof Container container) {
			Component[] children = container.getComponents();
			
			for (Component child : children) {
				setEnabledRecursive(child, enabled);
			}
		}
	}
	
	// This handles both Favorites and used attributes.
	private class TemplatesListModel extends DefaultListModel<BG_TTemplate> {
		/**
		 * Full template array in the order given; update rebuilds the list entries from it.
		 */
		private BG_TTemplate[] mTemplates;
		/**
		 * Null means the menu lists every template. A non-null set, even an empty one, switches to
		 * the favorites, used attributes and Other layout.
		 */
		private Set<String> mFavorites;
		/**
		 * Attributes the user has picked; created in setUsed and only filled while favorites are
		 * set.
		 */
		private Set<String> mUsed;
		
		public TemplatesListModel() {
		}
		
		public void setTemplates(BG_TTemplate[] templates) {
			mTemplates = templates;
			update();
		}
		
		public void setFavorites(Set<String> favorites) {
			String[] oldArray = null;
			
			// The "favorites" event carries array snapshots of the old and new sets, either of
			// which may be null.
			if (mFavorites != null) {
				oldArray = new String[mFavorites.size()];
				mFavorites.toArray(oldArray);
			}
			mFavorites = favorites;
			String[] newArray = null;
			if (mFavorites != null) {
				newArray = new String[mFavorites.size()];
				mFavorites.toArray(newArray);
			}
			update();
			BG_TPredicateEditor.this.firePropertyChange("favorites", oldArray, newArray);
		}
		
		public Set<String> getFavorites() {
			return mFavorites;
		}
		
		public Set<String> getUsed() {
			return mUsed;
		}
		
		public BG_TTemplate[] getTemplates() {
			return mTemplates;
		}
		
		public BG_TTemplate getTemplate(String attribute) {
			// Searches the full template array, not only the listed entries, so a template hidden
			// from the menu is still found; null when no attribute matches.
			for (BG_TTemplate template : mTemplates) {
				if (template.getAttribute().equals(attribute)) {
					return template;
				}
			}
			return null;
		}
		
		public BG_TTemplate getDefaultTemplate() {
			BG_TTemplate template = get(0); // In case there are favorites, the first one should always be a favorite. If there are no favorites use recently used or the first one available.
			
			// The Other entry is never a default. A null first entry is a separator, which comes
			// first when no favorite matches a template. Both cases fall through to the first used
			// template and then to the first template, so null is returned only when there are no
			// templates.
			if (template != null && "other".equals(template.getAttribute())) {
				template = null;
			}
			if (template == null && mUsed != null && !mUsed.isEmpty()) {
				for (BG_TTemplate template2 : mTemplates) {
					if (mUsed.contains(template2.getAttribute())) {
						template = template2;
						break;
					}
				}
			}
			if (template == null && mTemplates.length > 0) {
				template = mTemplates[0];
			}
			return template;
		}
		
		/**
		 * Records attribute as used and fires "usedAttributes"; it does nothing while favorites
		 * are null or when the attribute is already recorded.
		 */
		private void setUsed(String attribute) {
			if (mFavorites == null) {
				return;
			}
			if (mUsed == null) {
				mUsed = new HashSet<String>();
			}
			if (mUsed.contains(attribute)) {
				return;
			}

			String[] oldArray = new String[mUsed.size()];
			mUsed.toArray(oldArray);
			mUsed.add(attribute);
			if (!mFavorites.contains(attribute)) { // Otherwise it has already been updated.
				update();
			}
			String[] newArray = new String[mUsed.size()];
			mUsed.toArray(newArray);
			BG_TPredicateEditor.this.firePropertyChange("usedAttributes", oldArray, newArray);
		}
		
		/**
		 * Rebuilds the entries from scratch; null entries are separators, drawn as such by
		 * DelegateRenderer. Templates [a, b, c] with favorites {a} and used {b} give a, separator,
		 * b, separator, Other. An empty favorites set with nothing used gives only Other.
		 */
		private void update() {
			if (mFavorites == null) {
				removeAllElements();
				if (mTemplates != null) {
					for (BG_TTemplate template : mTemplates) {
						addElement(template);
					}
				}
			} else {
				removeAllElements();
				if (mTemplates != null) {
					if (!mFavorites.isEmpty()) {
						for (BG_TTemplate template : mTemplates) {
							if (mFavorites.contains(template.getAttribute())) {
								addElement(template);
							}
						}
						addElement(null);
					}
					
					boolean addSeparator = false;
					
					if (mUsed != null) {
						for (BG_TTemplate template : mTemplates) {
							if (!mFavorites.contains(template.getAttribute()) && mUsed.contains(template.getAttribute())) {
								addElement(template);
								addSeparator = true;
							}
						}
					}
					if (addSeparator) {
						addElement(null);
					}
					// Other is a template with attribute "other" and no rule class;
					// AttributeChangeHandler and getDefaultTemplate recognise it by that
					// attribute.
					addElement(new BG_TTemplate("other", Loc.translate("predicate.menuitem.OTHER"), null, null));
				}
			}
		}
	}

	/**
	 * One line of the editor: an indent set by depth on the left, the predicate's component in the
	 * centre, and the remove and add buttons on the right.
	 */
	private class Row extends JPanel {
		private int mDepth;
		private boolean mBorderPainted;
		private Component mComponent;
		private JButton mAddButton;
		private JButton mRemoveButton;
		private BG_IPredicate mPredicate;
		/**
		 * Swaps the add button's icon whenever the root pane's "Window.alternate" property
		 * changes; while it is true, the add handler inserts an OR group.
		 */
		private AlternateStateHandler mAlternateStateHandler = new AlternateStateHandler();
		
		public Row(BG_IPredicate predicate, int depth, boolean borderPainted) {
			mPredicate = predicate;
			mDepth = depth;
			mBorderPainted = borderPainted;
			
			if (BG_TSystem.MAC_OS_X) {
				mAddButton = new BG_TRoundRectCircularButton(BG_TImageIcon.LoadImageFor("mac_plus"));
			} else {
				mAddButton = new BG_TSquareGradientButton(BG_TImageIcon.LoadImageFor("scope_button_add"));
			}
			mAddButton.setToolTipText(Loc.translate("predicate.tooltip.ADD_PREDICATE", InputEvent.getModifiersExText(MouseEvent.ALT_DOWN_MASK)));

			if (BG_TSystem.MAC_OS_X) {
				mRemoveButton = new BG_TRoundRectCircularButton(BG_TImageIcon.LoadImageFor("mac_min"));
			} else {
				mRemoveButton = new BG_TSquareGradientButton(BG_TImageIcon.LoadImageFor("scope_button_remove"));
			}
			mRemoveButton.setToolTipText(Loc.translate("predicate.tooltip.REMOVE_PREDICATE"));
			
			// Any predicate that is neither a comparison nor an exists is cast to a compound, and
			// CompoundRow accepts null.
			if (predicate instanceof BG_TComparisonPredicate) {
				mComponent = new ComparisonRow((BG_TComparisonPredicate)predicate);
			} else if (predicate instanceof BG_TExistsPredicate) {
				mComponent = new ExistsRow((BG_TExistsPredicate)predicate);
			} else {
				mComponent = new CompoundRow((BG_TCompoundPredicate)predicate);
			}
			
			JPanel buttonPane = null;
			
			// On Mac OS X the two buttons sit at opposite edges of a border layout; elsewhere they
			// sit side by side with small struts.
			if (BG_TSystem.MAC_OS_X) {
				JPanel pane = new JPanel();
				
				pane.setOpaque(false);
				pane.setLayout(new BorderLayout());
				pane.add(mRemoveButton, BorderLayout.WEST);
				pane.add(mAddButton, BorderLayout.EAST);
				buttonPane = pane;
			} else {
				JPanel pane = new JPanel();
				pane.setOpaque(false);
				pane.setLayout(new BoxLayout(pane, BoxLayout.LINE_AXIS));
				
				pane.add(Box.createHorizontalStrut(5));
				pane.add(mRemoveButton);
				pane.add(Box.createHorizontalStrut(3));
				pane.add(mAddButton);
				buttonPane = pane;
			}
			
			setLayout(new BorderLayout());
			// The indent is 25 pixels per level, so a row at depth 2 starts 50 pixels in.
			add(Box.createHorizontalStrut(depth * 25), BorderLayout.WEST);
			add(mComponent, BorderLayout.CENTER);
			add(buttonPane, BorderLayout.EAST);
			
			installBorder(mBorderPainted);
		}
		
		public void setBorderPainted(boolean paint) {
			// Skips reinstalling when nothing changes, as installBorder builds new border objects
			// each time.
			if (mBorderPainted == paint) {
				return;
			}
			mBorderPainted = paint;
			installBorder(mBorderPainted);
		}
		
		public int getDepth() {
			return mDepth;
		}
		
		public JButton getAddButton() {
			return mAddButton;
		}
		
		public JButton getRemoveButton() {
			return mRemoveButton;
		}
		
		public BG_IPredicate getPredicate() {
			return mPredicate;
		}
		
		public void setPredicate(BG_IPredicate predicate) {
			// Only stores the value; the row's components are left as they are.
			mPredicate = predicate;
		}
		
		@Override
		public void addNotify() {
			// Once the row is in a displayed hierarchy, the add icon matches the root pane's
			// current "Window.alternate" value and then follows its changes; removeNotify detaches
			// the listener, so the root pane no longer refers to a removed row.
			super.addNotify();
			
			if(Boolean.TRUE.equals(getRootPane().getClientProperty("Window.alternate"))) {
				mAddButton.setIcon(BG_TImageIcon.LoadImageFor(BG_TSystem.MAC_OS_X ? "mac_alt_plus" : "scope_button_alt_add"));
			} else {
				mAddButton.setIcon(BG_TImageIcon.LoadImageFor(BG_TSystem.MAC_OS_X ? "mac_plus" : "scope_button_add"));
			}
			getRootPane().addPropertyChangeListener("Window.alternate",mAlternateStateHandler);
		}
		
		@Override
		public void removeNotify() {
			getRootPane().removePropertyChangeListener("Window.alternate",mAlternateStateHandler);
			super.removeNotify();
		}

		/**
		 * Drops every action listener on both buttons, including the add and remove handlers that
		 * refer to this row, and detaches a comparison row from the shared templates model.
		 */
		public void dispose() {
			for (ActionListener listener : getAddButton().getActionListeners()) {
				getAddButton().removeActionListener(listener);
			}
			for (ActionListener listener : getRemoveButton().getActionListeners()) {
				getRemoveButton().removeActionListener(listener);
			}
			if (mComponent instanceof ComparisonRow) {
				((ComparisonRow)mComponent).dispose();
			}
		}
		
		/**
		 * On Mac OS X, RowBorder paints the row background and top line; elsewhere the row is
		 * transparent with a 1 pixel top gap. Both add the editor's row insets inside as they
		 * stand now.
		 */
		private void installBorder(Boolean borderPainted) {
			if(BG_TSystem.MAC_OS_X) {
				setBorder(new CompoundBorder(new RowBorder(borderPainted), new EmptyBorder(mRowInsets)));
			} else {
				setOpaque(false);
				setBorder(new CompoundBorder(new EmptyBorder(1, 0, 0, 0), new EmptyBorder(mRowInsets)));
			}
		}

		private class AlternateStateHandler implements PropertyChangeListener {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (Boolean.TRUE.equals(evt.getNewValue())) {
					mAddButton.setIcon(BG_TImageIcon.LoadImageFor(BG_TSystem.MAC_OS_X ? "mac_alt_plus" : "scope_button_alt_add"));
				} else {
					mAddButton.setIcon(BG_TImageIcon.LoadImageFor(BG_TSystem.MAC_OS_X ? "mac_plus" : "scope_button_add"));
				}
			}
		}
		
		/**
		 * Paints the whole row, not just its edges: the fill covers the full area, then one or two
		 * lines are drawn along the top when painted is true.
		 */
		private class RowBorder implements Border {
			private Color mFill;
			private Color mBorderLine1;
			private Color mBorderLine2;
			private boolean mPainted;
			
			public RowBorder(boolean painted) {
				mPainted = painted;
				// A custom row background gets a single line; otherwise the panel background is
				// used, with a darker line above a lighter one, shaded differently under Quartz
				// rendering.
				if (mRowBackground != null) {
					mFill = mRowBackground;
					mBorderLine1 = new Color(230, 230, 230);
					mBorderLine2 = null;
				} else {
					mFill = new Color(UIManager.getColor("Panel.background").getRGB());
					mBorderLine1 = BG_TSystem.QUARTZ_RENDERING ? new Color(186, 186, 186) : new Color(198, 198, 198);
					mBorderLine2 = BG_TSystem.QUARTZ_RENDERING ? new Color(248, 248, 248) : new Color(249, 249, 249);
				}
			}
			
			@Override
			public void paintBorder(Component component, Graphics graphics, int x, int y, int width, int height) {
				Graphics2D g2 = (Graphics2D)graphics;

				g2.setColor(mFill);
				// Draws from 0 rather than from x and y, so the fill and lines assume the border
				// is painted at the component's origin.
				g2.fillRect(0, 0, width, height);
				
				if (!mPainted) {
					return;
				}
				
				g2.setColor(mBorderLine1);
				g2.fillRect(0, 0, width, 1);

				if (mBorderLine2 != null) {
					g2.setColor(mBorderLine2);
					g2.fillRect(0, 1, width, 1);
				}
			}
			
			@Override
			public Insets getBorderInsets(Component component) {
				// Mac OS X gets a negative bottom inset, elsewhere a 2 pixel top inset.
				if (BG_TSystem.MAC_OS_X) {
					return new Insets(0, 0, -2, 0);
				} else {
					return new Insets(2, 0, 0, 0);
				}
			}

			@Override
			public boolean isBorderOpaque() {
				// True because paintBorder fills its entire area before drawing lines.
				return true;
			}
		}
		
		/**
		 * Attribute combobox followed by the component built by the chosen template's rule
		 * renderer; a change in either rebuilds this row's comparison predicate.
		 */
		private class ComparisonRow extends BG_TParameterBox {
			private BG_TComboBox<BG_TTemplate> mAttributeCombobox;
			private ComboBoxModelAdapter<BG_TTemplate> mComboboxModelAdapter;
			private Component mComponent;
			private AttributeChangeHandler mAttributeChangeHandler;
			private RuleChangeHandler mRuleChangeHandler;
			
			public ComparisonRow(BG_TComparisonPredicate predicate) {
				// Each row wraps the shared model in its own adapter, so all rows show the same
				// entries but keep separate selections.
				mComboboxModelAdapter = new ComboBoxModelAdapter<BG_TTemplate>(mTemplatesListModel);
				mAttributeCombobox = new BG_TComboBox<BG_TTemplate>(mComboboxModelAdapter);
				
				@SuppressWarnings("rawtypes")
				ListCellRenderer renderer = mAttributeCombobox.getRenderer();
				
				mAttributeCombobox.putClientProperty("JComboBox.buttonType","roundRect");
				mAttributeCombobox.putClientProperty("JComponent.sizeVariant","small");
				mAttributeCombobox.setRenderer(new DelegateRenderer(renderer));
				// Capping the maximum size at the preferred size keeps the combobox from
				// stretching across the row.
				mAttributeCombobox.setMaximumSize(mAttributeCombobox.getPreferredSize());
				mAttributeCombobox.setMaximumRowCount(40);
				// Typing selects entries by template name rather than by toString.
				mAttributeCombobox.setKeySelectionManager(new BG_TDefaultKeySelectionManager<BG_TTemplate>(new NameFormatter()));
				
				add(mAttributeCombobox, "None");
				if (!BG_TSystem.MAC_OS_X) {
					add(Box.createHorizontalStrut(5), "None");
				}

				if (predicate != null) {
					BG_TTemplate template = mTemplatesListModel.getTemplate(predicate.getAttribute());
					
					if (template == null) {
						// A comparison whose attribute has no template cannot be shown, so
						// construction fails with a RuntimeException.
						throw new RuntimeException("No template installed for attribute " + predicate.getAttribute());
					}
					// Showing an attribute also marks it used, so it stays in the menu while
					// favorites are active.
					mTemplatesListModel.setUsed(template.getAttribute());
					mAttributeCombobox.setSelectedItem(template);
					
					BG_IRuleRenderer renderer2 = template.getRuleRenderer();
					
					// The template's own renderer comes first; otherwise the registry is consulted
					// with the rule's exact class.
					if (renderer2 == null) {
						renderer2 = mRenderers.get(predicate.getRule().getClass());
						if (renderer2 == null) {
							throw new RuntimeException("No renderer installed for rule " + predicate.getRule().getClass().getName());
						}
					}
					mComponent = renderer2.createRuleRendererComponent(BG_TPredicateEditor.this, predicate.getRule());
					
					add(mComponent);
					validate();
				}
				// Listeners are attached after the initial selection, so that selection does not
				// reach AttributeChangeHandler.
				mRuleChangeHandler = new RuleChangeHandler();
				mAttributeChangeHandler = new AttributeChangeHandler();
				mAttributeCombobox.addActionListener(mAttributeChangeHandler);
				if (mComponent != null) {
					mComponent.addPropertyChangeListener("rule", mRuleChangeHandler);
				}
			}
			
			public void dispose() {
				// Detaching the adapter stops the shared model from notifying a discarded row.
				mComboboxModelAdapter.setListModel(null);
				if (mComponent != null) {
					mComponent.removePropertyChangeListener("rule", mRuleChangeHandler);
				}
			}

			/**
			 * Draws null entries as separators and passes other templates to the combobox's
			 * original renderer as their name.
			 */
			private class DelegateRenderer implements ListCellRenderer<BG_TTemplate> {
				private ListCellRenderer<Object> mDelegate;
				private BG_TSeparatorRendererComponent mSeparator;
				
				public DelegateRenderer(ListCellRenderer<Object> renderer) {
					mDelegate = renderer;
					mSeparator = new BG_TSeparatorRendererComponent();
				}
				
				@Override
				public Component getListCellRendererComponent(JList<? extends BG_TTemplate> list, BG_TTemplate value, int index, boolean isSelected, boolean cellHasFocus) {
					BG_TTemplate template = value;
					
					if (value == null) {
						mSeparator.setFont(list.getFont());
						return mSeparator;
					}
					return mDelegate.getListCellRendererComponent(list, template.getName(), index, isSelected, cellHasFocus);
				}
			}
			
			/**
			 * Presents a plain list model as a combobox model by forwarding size, elements and
			 * change events, while holding its own selected item.
			 */
			private class ComboBoxModelAdapter<E> extends AbstractListModel<E> implements ComboBoxModel<E> {
				private Object mSelectedItem;
				private ListModel<E> mListModel;
				private ListDataHandler mListDataHandler = new ListDataHandler();
				
				public ComboBoxModelAdapter(ListModel<E> listModel) {
					setListModel(listModel);
				}
				
				/**
				 * Moves the forwarding listener from the old model to the new one. On attach, the
				 * first element becomes the selection when there is one; null only detaches.
				 */
				public void setListModel(ListModel<E> listModel) {
					if (mListModel != null) {
						mListModel.removeListDataListener(mListDataHandler);
					}
					mListModel = listModel;
					if (mListModel != null) {
						if (getSize() > 0) {
							mSelectedItem = getElementAt(0);
						}
						mListModel.addListDataListener(mListDataHandler);
					}
				}

				@Override
				public int getSize() {
					return mListModel.getSize();
				}
				
				@Override
				public E getElementAt(int index) {
					return mListModel.getElementAt(index);
				}
				
				@Override
				public void setSelectedItem(Object anItem) {
					// Fires only on a real change, compared with equals; the -1, -1 range is how a
					// combobox model reports that the selection changed.
					if (mSelectedItem != null && !mSelectedItem.equals(anItem) || mSelectedItem == null && anItem != null) {
						mSelectedItem = anItem;
						fireContentsChanged(this, -1, -1);
					}
				}
				
				@Override
				public Object getSelectedItem() {
					return mSelectedItem;
				}
				
				/**
				 * Re-fires each event from the wrapped model with the adapter as source and the
				 * same index range.
				 */
				private class ListDataHandler implements ListDataListener {
					@Override
					public void intervalAdded(ListDataEvent event) {
						fireIntervalAdded(ComboBoxModelAdapter.this, event.getIndex0(), event.getIndex1());
					}
					
					@Override
					public void intervalRemoved(ListDataEvent event) {
						fireIntervalRemoved(ComboBoxModelAdapter.this, event.getIndex0(), event.getIndex1());
					}
					
					@Override
					public void contentsChanged(ListDataEvent event) {
						fireContentsChanged(ComboBoxModelAdapter.this, event.getIndex0(), event.getIndex1());
					}
				}
			}
			
			private class NameFormatter implements BG_IFormatter<BG_TTemplate> {
				@Override
				public String getString(BG_TTemplate object) {
					BG_TTemplate template = object;
					
					return template.getName();
				}
			}
			
			/**
			 * A separator restores the current attribute, Other opens the templates dialog, and a
			 * real template replaces this row's comparison.
			 */
			private class AttributeChangeHandler implements ActionListener {
				@Override
				public void actionPerformed(ActionEvent event) {
					BG_TTemplate template = (BG_TTemplate)mAttributeCombobox.getSelectedItem();
					
					if (template == null) {
						// Separators cannot be chosen, so the current predicate's attribute is
						// selected again.
						mAttributeCombobox.setSelectedItem(mTemplatesListModel.getTemplate(((BG_TComparisonPredicate)mPredicate).getAttribute()));
					} else if (template.getAttribute().equals("other")) {
						// The combobox returns to the current attribute before the dialog opens,
						// so a cancelled dialog leaves the row unchanged.
						mAttributeCombobox.setSelectedItem(mTemplatesListModel.getTemplate(((BG_TComparisonPredicate)mPredicate).getAttribute()));
						mAttributeCombobox.setPopupVisible(false);
						
						Window window = SwingUtilities.getWindowAncestor(ComparisonRow.this);
						// Favorites are passed only when editable; with null, the dialog shows no
						// In menu column and returns no favorites.
						TemplatesDialog dialog = new TemplatesDialog(window, mTemplatesListModel.getTemplates(), mFavoritesEditable ? mTemplatesListModel.getFavorites() : null);
						
						dialog.setLocationRelativeTo(null); // Centered on the screen.
						// The dialog is modal, so this call returns only once it has closed.
						dialog.setVisible(true);
						// Favorites and the chosen template are applied only on Yes; with no table
						// row selected, the current attribute is restored.
						if (dialog.getOption().equals(BG_TOptionPane.Option.YES)) {
							if (mFavoritesEditable) {
								mTemplatesListModel.setFavorites(dialog.getFavorites());
							}
							template = dialog.getTemplate();
							if (template != null) {
								mTemplatesListModel.setUsed(template.getAttribute());
								mAttributeCombobox.setSelectedItem(template);
								setTemplateSelected(template);
							} else {
								mAttributeCombobox.setSelectedItem(mTemplatesListModel.getTemplate(((BG_TComparisonPredicate)mPredicate).getAttribute()));
							}
						}
					} else {
						setTemplateSelected(template);
					}
					ComparisonRow.this.revalidate();
					ComparisonRow.this.repaint();
				}
				
				private void setTemplateSelected(BG_TTemplate template) {

					// Relationships whose collection has no enclosing exists row decide between a
					// plain update and inserting exists rows.
					BG_TRelationship[] relationships = getMissingRelationships(template);
					
					if (relationships != null) {
						// In this case, we must replace the only row that is shown to the user by a series of exists rows, for all missing relationships.
						replaceByExistsRows(template, relationships);
					} else {
						updateWithTemplate(template);
					}
				}
				
				
				/**
				 * Installs the component of template's renderer and replaces this row's comparison
				 * with one on the template's attribute.
				 */
				private void updateWithTemplate(BG_TTemplate template) {
					BG_IPredicate oldPredicate = BG_TPredicateEditor.this.mPredicate;
					
					// The old component stops reporting rule changes before it is removed, so it
					// can no longer change the predicate.
					if (mComponent != null) {
						mComponent.removePropertyChangeListener("rule", mRuleChangeHandler);
						remove(mComponent);
					}
					
					BG_IRuleRenderer renderer = template.getRuleRenderer();
					
					if (renderer == null) {
						renderer = mRenderers.get(template.getRuleClass());
						if (renderer == null) {
							throw new RuntimeException("No renderer installed for rule " + template.getRuleClass().getName());
						}
					}
					
					BG_IRule rule = BG_IRule.createDefaultRule(template.getRuleClass());
					BG_IRule oldRule = ((BG_TComparisonPredicate)mPredicate).getRule();
					
					// The current rule is kept when the new attribute uses the same rule class, so
					// switching between two string attributes keeps what was typed; choice rules
					// always restart from a default rule.
					if (oldRule.getClass().equals(template.getRuleClass())) {
						boolean keepRule = true;
						
						// This is a hack to make sure that the choice rules correctly reset
						if (template.getRuleClass().equals(BG_TChoiceRule.class) || template.getRuleClass().equals(BG_TCompoundChoiceRule.class)) {
							keepRule = false;
						}
						if (keepRule) {
							rule = oldRule;
						}
					}
					mComponent = renderer.createRuleRendererComponent(BG_TPredicateEditor.this, rule);
					rule = renderer.getRule(mComponent); // Make sure that the rule created by the renderer is actually used in the renderer.
					// When the renderer yields no rule for its component, a fresh default rule and
					// a new component are used instead.
					if (rule == null) {
						rule = BG_IRule.createDefaultRule(template.getRuleClass());
						mComponent = renderer.createRuleRendererComponent(BG_TPredicateEditor.this, rule);
					}
					add(mComponent);
					Row.this.validate();
					mComponent.addPropertyChangeListener("rule", mRuleChangeHandler);
					
					BG_IPredicate newPredicate = new BG_TComparisonPredicate(template.getAttribute(), rule);
					
					// The row index is looked up now, as rows may have moved since this row was
					// built.
					updateRowPredicate(mRows.indexOf(Row.this),  newPredicate);
					BG_TPredicateEditor.this.firePropertyChange("predicate", oldPredicate, BG_TPredicateEditor.this.mPredicate);
				}
				
				/**
				 * Replaces this comparison row with a chain of exists predicates, one per missing
				 * relationship, ending in a comparison on the template's attribute with a default
				 * rule.
				 */
				private void replaceByExistsRows(BG_TTemplate template, BG_TRelationship[] relationships) {
					BG_IPredicate oldRoot = BG_TPredicateEditor.this.mPredicate;
					
					int index = mRows.indexOf(Row.this);
					// The path is taken before inserting: the new rows go below this one and do
					// not shift the parent's index.
					Path path = getPathTo(index);
					BG_IPredicate parent = getParentPredicateFromPath(path);
					BG_IPredicate old = Row.this.getPredicate();
					
					BG_IPredicate predicate = null;
					BG_TExistsPredicate exists = null;
					List<BG_IPredicate> predicates = new ArrayList<BG_IPredicate>();
					
					// Built from the innermost level: the last relationship wraps the comparison
					// and each earlier one wraps the result. With relationships [r0, r1] this
					// gives EXISTS(r0 child, EXISTS(r1 child, comparison)), and the outermost
					// exists takes this row's place.
					for (int i = relationships.length - 1; i >= 0; i--) {
						if (i == relationships.length - 1) {
							exists = new BG_TExistsPredicate(BG_TExistsPredicate.Operator.EXISTS, relationships[i].getChild(), new BG_TComparisonPredicate(template.getAttribute(), BG_IRule.createDefaultRule(template.getRuleClass())));
						} else {
							exists = new BG_TExistsPredicate(BG_TExistsPredicate.Operator.EXISTS, relationships[i].getChild(), exists);
						}
						predicates.add(0, exists);
					}
					predicate = exists;

					// Swaps the old comparison for the chain inside the parent by identity, while
					// this row is still in mRows.
					BG_IPredicate updated = PredicateUtilities.updatePredicate(parent, old, predicate);

					// Rows for the chain go right after this row at the same depth, and insertRow
					// adds the nested rows beneath them.
					insertRow(index + 1, predicate, getDepth());

					// Parent index -1 means the parent is the hidden root, so updateRowPredicate
					// stores the updated compound directly in mPredicate.
					updateRowPredicate(path.getParentRowIndex(), updated);

					// Only now is this row detached and dropped; dropping it earlier would shift
					// the indexes used above.
					Row.this.dispose();

					mRows.remove(Row.this);
					updateLayout();
					validateWindow();
					BG_TPredicateEditor.this.firePropertyChange("predicate", oldRoot, BG_TPredicateEditor.this.mPredicate);
				}
				
				// Scans up the parent rows for the exists row of the referenced collection.
				private int getRowForCollection(String collection) {
					// Starts at this row and climbs parent by parent until the top level, where
					// getParentRowIndex gives -1 and ends the loop.
					int index = mRows.indexOf(Row.this);
					
					while (index != -1) {
						BG_IPredicate predicate = mRows.get(index).getPredicate();
						
						if (predicate instanceof BG_TExistsPredicate) {
							if(collection.equals(((BG_TExistsPredicate)predicate).getCollection())) {
								return index;
							}
						} 
						index = getParentRowIndex(index);
					}
					return -1;
				}
				
				/**
				 * Returns, in their given order, the relationships of the template's attribute
				 * whose collection has no exists row among this row's ancestors. Returns null when
				 * no relationships are configured, none apply, or all are already present.
				 */
				private BG_TRelationship[] getMissingRelationships(BG_TTemplate template) {
					if (mRelationShips == null) {
						return null;
					}
					
					BG_TRelationship[] relationships = BG_TTemplateUtilities.getRelationships(template.getAttribute(), mRelationShips);
					
					if (relationships == null) {
						return null;
					}
					List<BG_TRelationship> result = new ArrayList<BG_TRelationship>(relationships.length);
					for (BG_TRelationship relationship : relationships) {
						int rowForCollection = getRowForCollection(relationship.getChild());
						
						if (rowForCollection == -1) {
							result.add(relationship);
						}
					}
					if (result.isEmpty()) {
						return null;
					}
					relationships = new BG_TRelationship[result.size()];
					result.toArray(relationships);
					return relationships;
				}
			}
			
			private class RuleChangeHandler implements PropertyChangeListener {
				@Override
				public void propertyChange(PropertyChangeEvent event) {
					// Builds a new comparison from the rule carried by the renderer component's
					// "rule" event and pushes it up the tree.
					BG_IPredicate oldPredicate = BG_TPredicateEditor.this.mPredicate;
					BG_IPredicate newPredicate = ((BG_TComparisonPredicate)Row.this.mPredicate).withRule((BG_IRule)event.getNewValue());
					
					updateRowPredicate(mRows.indexOf(Row.this), newPredicate);
					BG_TPredicateEditor.this.firePropertyChange("predicate", oldPredicate, BG_TPredicateEditor.this.mPredicate);
				}
			}
		}
		
		private class ExistsRow extends JPanel {
			private BG_TComboBox<String> mOperatorCombobox;
			
			public ExistsRow(BG_TExistsPredicate predicate) {
				setOpaque(false);
				// Operator combobox followed by a sentence naming the collection.
				mOperatorCombobox = new BG_TComboBox<String>(new String[] {Loc.translate("predicate.existsoperator.EXISTS"), Loc.translate("predicate.existsoperator.NOT_EXISTS")});

				mOperatorCombobox.putClientProperty("JComboBox.buttonType", "roundRect");
				mOperatorCombobox.putClientProperty("JComponent.sizeVariant", "small");

				JLabel label = BG_TPredicateEditor.createLabel(Loc.translate("predicate.sentence.EXISTS_A_COLLECTION_WHERE", getLocalizedCollection(predicate.getCollection())));

				JPanel panel = new JPanel();
				panel.setOpaque(false);
				panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
				panel.add(mOperatorCombobox);
				if (!BG_TSystem.MAC_OS_X) {
					panel.add(Box.createHorizontalStrut(5));
				}
				panel.add(label);
				setLayout(new BorderLayout());
				add(panel, BorderLayout.WEST);
				// The combobox index is the operator's ordinal, so its entries must follow the
				// declaration order of BG_TExistsPredicate.Operator; the listener is added
				// afterwards, so this selection fires no change.
				mOperatorCombobox.setSelectedIndex(predicate.getOperator().ordinal());
				mOperatorCombobox.addActionListener(new OperatorChangeHandler());
			}
			
			/**
			 * Returns the name of the first relationship whose child is the collection, or null
			 * when none match or no relationships are set.
			 */
			private String getLocalizedCollection(String collection) {
				if (collection == null) {
					return null;
				}
				if (mRelationShips == null) {
					return null;
				}
				
				for (BG_TRelationship relationship : mRelationShips) {
					if (collection.equals(relationship.getChild())) {
						return relationship.getName();
					}
						
				}
				return null;
			}
			private class OperatorChangeHandler implements ActionListener {
				@Override
				public void actionPerformed(ActionEvent event) {
					BG_IPredicate oldPredicate = BG_TPredicateEditor.this.mPredicate;
					// Inverse of the ordinal mapping used when the row was built.
					BG_TExistsPredicate.Operator operator = BG_TExistsPredicate.Operator.values()[mOperatorCombobox.getSelectedIndex()];
					BG_TExistsPredicate newPredicate= ((BG_TExistsPredicate)Row.this.mPredicate).withOperator(operator);
					
					updateRowPredicate(mRows.indexOf(Row.this), newPredicate);
					BG_TPredicateEditor.this.firePropertyChange("predicate", oldPredicate, BG_TPredicateEditor.this.mPredicate);
				}
			}
		}
		
		private class CompoundRow extends JPanel {
			private BG_TComboBox<String> mOperatorCombobox;
			
			public CompoundRow(BG_TCompoundPredicate predicate) {
				setOpaque(false);
				// Entries map by position to BG_TCompoundPredicate.Operator.values(), so they must
				// follow the enum's declaration order; a null predicate leaves the first entry
				// selected.
				mOperatorCombobox = new BG_TComboBox<String>(new String[] {Loc.translate("predicate.logicaloperator.ALL"), Loc.translate("predicate.logicaloperator.ANY"), Loc.translate("predicate.logicaloperator.NONE")});

				mOperatorCombobox.putClientProperty("JComboBox.buttonType", "roundRect");
				mOperatorCombobox.putClientProperty("JComponent.sizeVariant", "small");

				JLabel label = BG_TPredicateEditor.createLabel(Loc.translate("predicate.sentence.OF_THE_FOLLOWING_ARE_TRUE"));

				JPanel panel = new JPanel();
				panel.setOpaque(false);
				panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
				panel.add(mOperatorCombobox);
				if (!BG_TSystem.MAC_OS_X) {
					panel.add(Box.createHorizontalStrut(5));
				}
				panel.add(label);
				setLayout(new BorderLayout());
				add(panel, BorderLayout.WEST);
				if (predicate != null) {
					mOperatorCombobox.setSelectedIndex(predicate.getOperator().ordinal());
				}
				mOperatorCombobox.addActionListener(new OperatorChangeHandler());
			}
			
			private class OperatorChangeHandler implements ActionListener {
				@Override
				public void actionPerformed(ActionEvent event) {
					BG_IPredicate oldPredicate = BG_TPredicateEditor.this.mPredicate;
					BG_TCompoundPredicate.Operator operator = BG_TCompoundPredicate.Operator.values()[mOperatorCombobox.getSelectedIndex()];
					BG_TCompoundPredicate newPredicate= ((BG_TCompoundPredicate)Row.this.mPredicate).withOperator(operator);
					
					updateRowPredicate(mRows.indexOf(Row.this), newPredicate);
					BG_TPredicateEditor.this.firePropertyChange("predicate", oldPredicate, BG_TPredicateEditor.this.mPredicate);
				}
			}
		}
	}
	
	/**
	 * Handles a row's add button; the row's index is looked up when clicked, as rows move when
	 * others are inserted or removed.
	 */
	private class AddRowHandler implements ActionListener {
		private Row mRow;
		
		public AddRowHandler(Row row) {
			mRow = row;
		}
		
		@Override
		public void actionPerformed(ActionEvent event) {
			BG_IPredicate oldRoot = mPredicate;
			BG_IPredicate predicate = mRow.getPredicate();
			
			// A compound or exists row receives a new first child built from the default template.
			if (predicate instanceof BG_TCompoundPredicate || predicate instanceof BG_TExistsPredicate) {
				BG_TTemplate template = mTemplatesListModel.getDefaultTemplate();
				BG_IPredicate childPredicate = null;
				
				// While the root pane's "Window.alternate" property is true, the new entry is an
				// OR group around the comparison rather than a bare comparison.
				if (Boolean.TRUE.equals(getRootPane().getClientProperty("Window.alternate"))) {
					childPredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.OR, new BG_IPredicate[] { new BG_TComparisonPredicate(template.getAttribute(), BG_IRule.createDefaultRule(template.getRuleClass())) });
				} else {
					childPredicate = new BG_TComparisonPredicate(template.getAttribute(), BG_IRule.createDefaultRule(template.getRuleClass()));
				}
				// Index 0 of the group; for an exists whose where clause is not a compound,
				// insertPredicate instead pairs the old where and the new child in an AND.
				BG_IPredicate newPredicate = PredicateUtilities.insertPredicate(predicate, 0, childPredicate);
				
				// The child row goes right below the group row, one level deeper; the group row's
				// index is looked up again afterwards.
				insertRow(mRows.indexOf(mRow) + 1, childPredicate, mRow.getDepth() + 1);
				updateRowPredicate(mRows.indexOf(mRow), newPredicate);
				updateLayout();
				validateWindow();
			} else if (predicate instanceof BG_TComparisonPredicate) {
				// A comparison row gets a sibling on the same attribute, with a default rule of
				// the same rule class.
				BG_IPredicate childPredicate = null;
				
				if (Boolean.TRUE.equals(getRootPane().getClientProperty("Window.alternate"))) {
					childPredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.OR, new BG_IPredicate[] {new BG_TComparisonPredicate(((BG_TComparisonPredicate)predicate).getAttribute(),
							BG_IRule.createDefaultRule(((BG_TComparisonPredicate)predicate).getRule().getClass()))});
				} else {
					childPredicate = new BG_TComparisonPredicate(((BG_TComparisonPredicate)predicate).getAttribute(),
							BG_IRule.createDefaultRule(((BG_TComparisonPredicate)predicate).getRule().getClass()));
				}
				
				// Taken before the insertion; the path's child index is the slot right after this
				// row, so the new predicate follows it in the parent.
				Path path = getPathTo(mRows.indexOf(mRow));
				BG_IPredicate rootPredicate = getParentPredicateFromPath(path);
				BG_IPredicate newPredicate = PredicateUtilities.insertPredicate(rootPredicate, path.getChildIndex(), childPredicate);
				
				insertRow(mRows.indexOf(mRow) + 1, childPredicate, mRow.getDepth());
				updateRowPredicate(path.getParentRowIndex(), newPredicate);
				updateLayout();
				validateWindow();
			}
			firePropertyChange("predicate", oldRoot, mPredicate);
		}
	}
	
	/**
	 * Handles a row's remove button. Compound and exists removals rebuild all rows; a comparison
	 * removal drops only its own row.
	 */
	private class RemoveRowHandler implements ActionListener {
		private Row mRow;
		
		public RemoveRowHandler(Row row) {
			mRow = row;
		}
		
		@Override
		public void actionPerformed(ActionEvent event) {
			BG_IPredicate oldRoot = mPredicate;
			BG_IPredicate predicate = mRow.getPredicate();
			int index = mRows.indexOf(mRow);
			
			if (predicate instanceof BG_TCompoundPredicate) {
				Path path = getPathTo(index);
				BG_IPredicate rootPredicate = getParentPredicateFromPath(path);

				// A compound with no parent is the visible root, so removing it empties the
				// editor.
				if (rootPredicate == null) {
					updatePredicate(null);
					validateWindow();
				} else {
					// The compound's children are lifted into its parent at its place, and their
					// depths change, so all rows are rebuilt from mPredicate.
					BG_IPredicate newPredicate = PredicateUtilities.removePredicate(rootPredicate, path.getChildIndex(), predicate);
					
					updateRowPredicate(path.getParentRowIndex(), newPredicate);
					updatePredicate(mPredicate);
					validateWindow();
				}
			} else if (predicate instanceof BG_TExistsPredicate) {
				Path path = getPathTo(index);
				BG_IPredicate rootPredicate = getParentPredicateFromPath(path);
				// An exists row is removed with its whole subtree, then the rows are rebuilt.
				BG_IPredicate newPredicate = PredicateUtilities.removePredicate(rootPredicate, path.getChildIndex(), predicate);
				
				updateRowPredicate(path.getParentRowIndex(), newPredicate);
				updatePredicate(mPredicate);
				validateWindow();
			} else if (predicate instanceof BG_TComparisonPredicate) {
				Path path = getPathTo(index);
				BG_IPredicate rootPredicate = getParentPredicateFromPath(path);
				BG_IPredicate newPredicate = PredicateUtilities.removePredicate(rootPredicate, path.getChildIndex(), predicate);
				
				updateRowPredicate(path.getParentRowIndex(), newPredicate);
				// Only this row is removed, as a comparison has no child rows.
				mRow.dispose();
				mRows.remove(mRow);
				// With empties forbidden, the remove button of a lone remaining row is disabled.
				if (!mEmptyAllowed && mRows.size() == 1) {
					mRows.get(0).getRemoveButton().setEnabled(false);
				}
				updateLayout();
				validateWindow();
			}
			// With no rows left the editor holds no predicate, even if an empty root compound
			// still exists.
			if (mRows.isEmpty()) {
				mPredicate = null;
			}
			firePropertyChange("predicate", oldRoot, mPredicate);
		}
	}
	
	/**
	 * Result of getPathTo: the parent's row index, -1 at the top level, and the slot right after
	 * the row among its siblings.
	 */
	private static class Path {
		private int mParentRowIndex;
		private int mChildIndex;
		
		public Path(int parentRowIndex, int childIndex) {
			mParentRowIndex = parentRowIndex;
			mChildIndex = childIndex;
		}
		
		public int getParentRowIndex() {
			return mParentRowIndex;
		}
		
		public int getChildIndex() {
			return mChildIndex;
		}
		
		@Override
		public String toString() {
			return "[" + mParentRowIndex + ", " + mChildIndex + "]";
		}
	}
	
	/**
	 * Orders by a boolean flag with null read as false, so Boolean.compareTo puts unflagged items
	 * before flagged ones in ascending order.
	 */
	private static class BooleanComparator<T> implements Comparator<T> {
		private BG_IBooleanProvider<? super T> mProvider;
		
		public BooleanComparator(BG_IBooleanProvider<? super T> provider) {
			mProvider = provider;
		}
		
		@Override
		public int compare(T o1, T o2) {
			Boolean o1_favorite = mProvider.getBoolean(o1);
			Boolean o2_favorite = mProvider.getBoolean(o2);
			
			if (o1_favorite == null) {
				o1_favorite = Boolean.FALSE;
			}
			if (o2_favorite == null) {
				o2_favorite = Boolean.FALSE;
			}
			return o1_favorite.compareTo(o2_favorite);
		}
	}
	
	// Reads and writes the favorite state of a template in the set of favorite attributes.
	private static class FavoriteBooleanConverter implements BG_IBooleanConverter<BG_TTemplate> {
		/**
		 * The dialog's own copy of the favorites; check box edits change it directly.
		 */
		private Set<String> mFavortites;
		
		public FavoriteBooleanConverter(Set<String> favorites) {
			mFavortites = favorites;
		}

		@Override
		public Boolean getBoolean(BG_TTemplate object) {
			BG_TTemplate template = object;
			
			if (template == null) {
				return null;
			}
			// True when the template's attribute is in the favorites set; null for a null
			// template.
			return mFavortites.contains(template.getAttribute());
		}
		
		@Override
		public void setBoolean(BG_TTemplate object, Boolean value) {
			BG_TTemplate template = object;
	
			if (value.booleanValue()) {
				mFavortites.add(template.getAttribute());
			} else {
				mFavortites.remove(template.getAttribute());
			}
		}
	}
	
	/**
	 * Modal list of all templates with a search field and, when favorites are editable, an In menu
	 * check box column; callers read its results after it closes.
	 */
	private static class TemplatesDialog extends BG_TOptionDialog {
		private BG_TSearchField mSearchField;
		private BG_TListTable<BG_TTemplate> mTemplatesTable;
		private Set<String> mFavorites;
		
		public TemplatesDialog(Window owner, BG_TTemplate[] templates, Set<String> favorites) {
			super(owner);
			setModal(true);
			initialize(templates, favorites);
		}
		
		public BG_TTemplate getTemplate() {
			// Reads the selected view row, so sorting and filtering are already taken into
			// account; null when nothing is selected.
			int viewRow = mTemplatesTable.getSelectedRow();
			
			if (viewRow < 0) {
				return null;
			}
			return (BG_TTemplate)mTemplatesTable.getValueAt(viewRow, 0); // Note: Should be first column in the list.
		}
		
		/**
		 * Returns the list of favorites.
		 * 
		 * @return the list of favorites.
		 */
		public Set<String> getFavorites() {
			// Null when no favorites were passed in.
			return mFavorites;
		}
		
		private void initialize(BG_TTemplate[] templates, Set<String> favorites) {
			if (favorites != null) {
				// Thanks to the copy, check box edits reach the menu only if the caller applies
				// getFavorites after Yes.
				mFavorites = new HashSet<String>(favorites);
			}
			mSearchField = new BG_TSearchField();
			Box box = Box.createHorizontalBox();
			
			box.add(new JLabel(Loc.translate("predicate.label.SELECT_SEARCH_ATTRIBUTE")));
			box.add(Box.createHorizontalStrut(20));
			box.add(Box.createHorizontalGlue());
			box.add(mSearchField);
			
			TemplateTableModel model = new TemplateTableModel(templates);
			
			mTemplatesTable = new BG_TListTable<BG_TTemplate>(model);
			// The third column exists only when favorites are editable.
			mTemplatesTable.setColumnCount(mFavorites == null ? 2 : 3);
			mTemplatesTable.selectColumnHeader(0);
			mTemplatesTable.setRowHeight(mTemplatesTable.getRowHeight() + 2);
			mTemplatesTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
			
			NameFormatter nameFormatter = new NameFormatter();
			TableColumn column = mTemplatesTable.getColumnModel().getColumn(0);
			
			column.setCellRenderer(new BG_TTextTableRenderer<BG_TTemplate>(nameFormatter));
			column.setHeaderValue(Loc.translate("predicate.header.ATTRIBUTE"));
			column.setPreferredWidth(100);
			mTemplatesTable.setMatcher(0, new BG_TMatcher<BG_TTemplate>(nameFormatter));
			mTemplatesTable.setComparator(0, new BG_TTextComparator<BG_TTemplate>(nameFormatter));
			
			DescriptionFormatter descriptionFormatter = new DescriptionFormatter();
			
			column = mTemplatesTable.getColumnModel().getColumn(1);
			column.setCellRenderer(new BG_TTextTableRenderer<BG_TTemplate>(descriptionFormatter));
			column.setHeaderValue(Loc.translate("predicate.header.DESCRIPTION"));
			column.setPreferredWidth(300);
			mTemplatesTable.setComparator(1, new BG_TTextComparator<BG_TTemplate>(descriptionFormatter));
			
			if (mFavorites != null) {
				FavoriteBooleanConverter converter = new FavoriteBooleanConverter(mFavorites);
				
				column = mTemplatesTable.getColumnModel().getColumn(2);
				column.setCellRenderer(new BG_TCheckBoxTableCellRenderer<BG_TTemplate>(converter));
				column.setCellEditor(new BG_TCheckBoxCellEditor<BG_TTemplate>(converter));
				column.setHeaderValue(Loc.translate("predicate.header.IN_MENU"));
				mTemplatesTable.setComparator(2, new BooleanComparator<BG_TTemplate>(converter));
				// Setting min, preferred and max width to the check box column's preferred width
				// keeps it from resizing.
				int columnWidth = mTemplatesTable.getPreferredColumnWidth(2);
				column.setMinWidth(columnWidth);
				column.setPreferredWidth(columnWidth);
				column.setMaxWidth(columnWidth);
			}
			// Initially 570 pixels wide and tall enough for 16 rows.
			mTemplatesTable.setPreferredScrollableViewportSize(new Dimension(570, 16 * mTemplatesTable.getRowHeight()));
			
			JPanel pane = new JPanel();
			
			pane.setLayout(new BorderLayout(0, 10));
			pane.add(box, BorderLayout.PAGE_START);
			pane.add(new BG_TScrollPane(mTemplatesTable), BorderLayout.CENTER);
			setContent(pane);
			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);
			pack();
			setLocationRelativeTo(null);// Centered on the screen.
			// Listeners are added after packing, once the dialog's content is complete.
			mSearchField.getDocument().addDocumentListener(new SearchStringChangeHandler());
			mTemplatesTable.addMouseListener(new DoubleClickHandler());
			
			// Maps the return key to an unbound action so that the table does not consume it.
			mTemplatesTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "nop");
		}
		
		private class NameFormatter implements BG_IFormatter<BG_TTemplate> {
			@Override
			public String getString(BG_TTemplate object) {
				BG_TTemplate template = object;
				
				return template.getName();
			}
		}
		
		private class DescriptionFormatter implements BG_IFormatter<BG_TTemplate> {
			@Override
			public String getString(BG_TTemplate object) {
				BG_TTemplate template = object;
				
				return template.getDescription();
			}
		}
		
		private class SearchStringChangeHandler implements DocumentListener {
			@Override
			public void insertUpdate(DocumentEvent event) {
				update();
			}
			
			@Override
			public void removeUpdate(DocumentEvent event) {
				update();
			}
			
			@Override
			public void changedUpdate(DocumentEvent event) {
				update();
			}
			
			private void update() {
				// Empty text clears the filter; any other text filters on attribute, name and
				// description.
				if (mSearchField.getText().length() == 0) {
					mTemplatesTable.setFilter(null);
				} else {
					mTemplatesTable.setFilter(new TemplateFilter(mSearchField.getText()));
				}
			}
		}
		
		private class DoubleClickHandler extends MouseAdapter {
			@Override
			public void mouseClicked(MouseEvent event) {
				// A double left click acts like Yes, but only while the Yes button is enabled.
				if (event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 2 && getYesButton().isEnabled()) {
					yes();
				}
			}
		}
		
		private class TemplateFilter implements BG_IFilter<BG_TTemplate> {
			private BG_TStringRule mStringRule;
			
			/**
			 * A search string the rule cannot evaluate leaves no rule, and include then accepts
			 * every template.
			 */
			public TemplateFilter(String searchString) {
				mStringRule = new BG_TStringRule(BG_TStringRule.Operator.CONTAINS, searchString);
				if (!mStringRule.canEvaluate()) {
					mStringRule = null;
				}
			}

			@Override
			public boolean include(BG_TTemplate object) {
				BG_TTemplate template = object;
				
				if (mStringRule == null) {
					return true;
				}
				if (mStringRule.evaluate(template.getAttribute())) {
					return true;
				}
				if (mStringRule.evaluate(template.getName())) {
					return true;
				}
				if (mStringRule.evaluate(template.getDescription())) {
					return true;
				}
				return false;
			}
		}
		
		/**
		 * Every cell of a row returns the template itself; each view column formats it with its
		 * own renderer and formatter.
		 */
		private class TemplateTableModel extends AbstractTableModel {
			private BG_TTemplate[] mTemplates;
			
			public TemplateTableModel(BG_TTemplate[] templates) {
				mTemplates = templates;
			}

			@Override
			public int getRowCount() {
				return mTemplates.length;
			}
			
			@Override
			public int getColumnCount() {
				return 1;
			}
			
			@Override
			public Object getValueAt(int row, int column) {
				return mTemplates[row];
			}
		}
	}
	
	/**
	 * Produces updated parent predicates through their with... methods without touching the rows;
	 * callers store the results with updateRowPredicate.
	 */
	private static class PredicateUtilities {
		/**
		 * Replaces oldPredicate with newPredicate, matched by identity. In a compound only the
		 * direct children are checked, and the compound comes back unchanged if the old object is
		 * absent. In an exists, the where clause is replaced or searched recursively. Any other
		 * parent type throws.
		 */
		public static BG_IPredicate updatePredicate(BG_IPredicate topPredicate, BG_IPredicate oldPredicate, BG_IPredicate newPredicate) {
			if (topPredicate instanceof BG_TCompoundPredicate) {
				BG_TCompoundPredicate compound = (BG_TCompoundPredicate)topPredicate;
				BG_IPredicate[] predicates = compound.getPredicates();
				int index = indexOfIdentity(predicates, oldPredicate);
				
				if (index >= 0) {
					BG_IPredicate[] newPredicates = predicates.clone();
					
					newPredicates[index] = newPredicate;
					compound = compound.withPredicates(newPredicates);
				}
				return compound;
			} else if (topPredicate instanceof BG_TExistsPredicate) {
				BG_TExistsPredicate exists = (BG_TExistsPredicate)topPredicate;
				BG_IPredicate where = exists.getPredicate();
				
				if (where == oldPredicate) {
					where = newPredicate;
				} else {
					where = updatePredicate(where, oldPredicate, newPredicate);
				}
				return exists.withPredicate(where);
			} else {
				throw new IllegalArgumentException("A predicate can only be updated in a BG_TCompoundPredicate or a BG_TExistsPredicate");
			}
		}
		
		/**
		 * Inserts at index in a compound, shifting later children: AND[a, b] with index 1 and c
		 * gives AND[a, c, b]. In an exists with a compound where clause it inserts there;
		 * otherwise the where clause becomes AND[where, insertedPredicate] whatever the index.
		 */
		public static BG_IPredicate insertPredicate(BG_IPredicate topPredicate, int index, BG_IPredicate insertedPredicate) {
			if (topPredicate instanceof BG_TCompoundPredicate) {
				BG_TCompoundPredicate compound = (BG_TCompoundPredicate)topPredicate;
				List<BG_IPredicate> predicates = new ArrayList<BG_IPredicate>(Arrays.asList(compound.getPredicates()));
				
				predicates.add(index, insertedPredicate);
				BG_IPredicate[] newPredicates = new BG_IPredicate[predicates.size()];
				
				predicates.toArray(newPredicates);
				return compound.withPredicates(newPredicates);
			} else if (topPredicate instanceof BG_TExistsPredicate) {
				BG_TExistsPredicate exists = (BG_TExistsPredicate)topPredicate;
				BG_IPredicate where = exists.getPredicate();
				
				if (where instanceof BG_TCompoundPredicate) {
					return exists.withPredicate(insertPredicate(where, index, insertedPredicate));
				} else {
					exists = exists.withPredicate(new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[]{where, insertedPredicate}));
				}
				return exists;
			} else {
				throw new IllegalArgumentException("A predicate can only be inserted in a BG_TCompoundPredicate or a BG_TExistsPredicate");
			}
		}
		
		public static BG_IPredicate removePredicate(BG_IPredicate topPredicate, int index, BG_IPredicate removedPredicate) {
			if (removedPredicate instanceof BG_TCompoundPredicate) {
				// If we're removing a compound predicate, then we actually remove that predicate
				// but keep it child predicates (the complete branch)
				return removeCompoundPredicate(topPredicate, index, (BG_TCompoundPredicate)removedPredicate);
			}
			
			// In a compound, the first child equal to removedPredicate is removed, matched by
			// equals rather than identity.
			if (topPredicate instanceof BG_TCompoundPredicate) {
				BG_TCompoundPredicate compound = (BG_TCompoundPredicate)topPredicate;
				List<BG_IPredicate> predicates = new ArrayList<BG_IPredicate>(Arrays.asList(compound.getPredicates()));
				
				predicates.remove(removedPredicate);
				BG_IPredicate[] newPredicates = new BG_IPredicate[predicates.size()];
				
				predicates.toArray(newPredicates);
				return compound.withPredicates(newPredicates);
			} else if (topPredicate instanceof BG_TExistsPredicate) {
				BG_TExistsPredicate exists = (BG_TExistsPredicate)topPredicate;
				BG_IPredicate where = exists.getPredicate();
				
				// An exists whose where is a single comparison or exists is left with an empty AND
				// compound as its where clause.
				if (where instanceof BG_TCompoundPredicate) {
					return exists.withPredicate(removePredicate(where, index, removedPredicate));
				} else if (where instanceof BG_TComparisonPredicate) {
					return exists.withPredicate(new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[]{}));
				} else if (where instanceof BG_TExistsPredicate) {
					return exists.withPredicate(new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[]{}));
				} else {
					throw new RuntimeException("Unexpected where predicate: " + where.getClass().getCanonicalName());
				}
			} else {
				throw new RuntimeException("A parent predicate can only be a BG_TCompoundPredicate or a BG_TExistsPredicate.");
			}
		}
		
		/**
		 * Lifts the removed compound's children into the parent starting at index, then drops the
		 * compound itself. Parent [a, G(x, y), b] with index 2 becomes [a, G, x, y, b] and then
		 * [a, x, y, b].
		 */
		private static BG_IPredicate removeCompoundPredicate(BG_IPredicate topPredicate, int index, BG_TCompoundPredicate removedPredicate) {
			if (topPredicate instanceof BG_TCompoundPredicate) {
				BG_TCompoundPredicate compound = (BG_TCompoundPredicate)topPredicate;
				List<BG_IPredicate> predicates = new ArrayList<BG_IPredicate>(Arrays.asList(compound.getPredicates()));
				
				for (BG_IPredicate predicate : removedPredicate.getPredicates()) {
					predicates.add(index, predicate);
					index++;
				}
				predicates.remove(removedPredicate);
				BG_IPredicate[] newPredicates = new BG_IPredicate[predicates.size()];
				
				predicates.toArray(newPredicates);
				return compound.withPredicates(newPredicates);
			} else if (topPredicate instanceof BG_TExistsPredicate) {
				BG_TExistsPredicate exists = (BG_TExistsPredicate)topPredicate;
				BG_IPredicate where = exists.getPredicate();
				
				if (where instanceof BG_TCompoundPredicate) {
					return exists.withPredicate(removeCompoundPredicate(where, index, removedPredicate));
				} else {
					throw new RuntimeException("A BG_TCompoundPredicate can only reside in a BG_TExistsPredicate if the where predicate is a BG_TCompoundPredicate");
				}
			} else {
				throw new RuntimeException("A parent predicate can only be a BG_TCompoundPredicate or a BG_TExistsPredicate.");
			}
		}
	}
}
