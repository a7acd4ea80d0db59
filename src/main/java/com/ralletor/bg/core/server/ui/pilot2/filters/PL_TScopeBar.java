/*
 * Provides a Swing scope bar that ties a search field, a predicate editor and saved filters from a
 * PL_IFilterProvider into one search panel. Find, load, edit, cancel and save actions each reset
 * some mix of search text, editor predicate and implicit predicate. After that they record the
 * active filter in iFilter and fire a "filter" property change. getSearchState packs the text,
 * predicate, filter info and editor visibility into a map, and applyFilter rebuilds the bar from
 * that map. The Escape binding on the search field and the labels of the toggle actions are kept
 * in step with the bar's own visibility.
 */
package com.ralletor.bg.core.server.ui.pilot2.filters;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeBar;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PL_TScopeBar extends BG_TScopeBar {
	/**
	 * Passed to the save dialog on each save.
	 */
	private boolean iAddToSideBarAllowed = true;
	/**
	 * When false, applyFilter and cancel never hide the bar.
	 */
	private boolean iHideScopeBarAllowed = true;

	private BG_TSearchField iSearchField;
	private PL_IFilterProvider iFilterProvider;

	/**
	 * Loaded into the predicate editor each time FindAction runs.
	 */
	private BG_IPredicate iDefaultPredicate;

	private FindAction iFindAction = new FindAction();
	private SearchAction iSearchAction = new SearchAction();
	private ToggleSearchCriteriaAction iToggleSearchCriteria = new ToggleSearchCriteriaAction();
	private TextFilterChangeHandler iTextFilterChangeHandler = new TextFilterChangeHandler();
	private FilterCanceledHandler iFilterCanceledHandler = new FilterCanceledHandler();
	private SearchFieldCanceledAction iSearchFieldCanceledAction = new SearchFieldCanceledAction();
	private PredicateChangeHandler iPredicateChangeHandler = new PredicateChangeHandler();
	private FindMenu iFindMenu;

	/**
	 * Filter whose predicate becomes the implicit predicate on find and cancel. Only applyFilter
	 * sets it, and saving may replace it with the provider's stored copy.
	 */
	private PL_TFilter iImplicitFilter;
	/**
	 * Filter currently loaded into the bar, or null. Every change fires a "filter" property change
	 * with the old and new value.
	 */
	private PL_TFilter iFilter;

	public PL_TScopeBar() {
		// Both stay off until a predicate shows up: the "predicate" listeners below turn them on.
		getToggleSearchCriteriaButton().setVisible(false);
		getSaveButton().setEnabled(false);

		if (BG_TSystem.MAC_OS_X &&
			!BG_TSystem.TIGER &&
			!BG_TSystem.LEOPARD &&
			!BG_TSystem.SNOW_LEOPARD &&
			!BG_TSystem.LION &&
			!BG_TSystem.MOUNTAIN_LION &&
			!BG_TSystem.MAVERICKS &&
			!BG_TSystem.YOSEMITE &&
			!BG_TSystem.EL_CAPITAN &&
			!BG_TSystem.SIERRA &&
			!BG_TSystem.HIGH_SIERRA &&
			!BG_TSystem.MOJAVE && !BG_TSystem.CATALINA) {		//on Mac OS X versions newer than Catalina, paint the header with the table background

			setHeaderBackgroundPaint(new FillBorder(UIManager.getColor("Table.background")));
		}

		getCancelButton().addActionListener(iFilterCanceledHandler);
		getSaveButton().addActionListener(new SaveFilterHandler());
		getLoadButton().addActionListener(new LoadFilterAction());
		
		getToggleSearchCriteriaButton().setAction(new ToggleSearchCriteriaActionAdapter(iToggleSearchCriteria));
		
		addComponentListener(new ComponentHandler());
		// The same handler is also registered on the predicate editor, so it tells the two sources
		// apart by event.getSource().
		addPropertyChangeListener("predicate", iPredicateChangeHandler);
	}

	public void setAddToSideBarAllowed(boolean addToSideBarAllowed) {
		iAddToSideBarAllowed = addToSideBarAllowed;
	}

	public void setHideScopeBarAllowed(boolean hideScopeBarAllowed) {
		iHideScopeBarAllowed = hideScopeBarAllowed;
	}

	public void setFilterProvider(PL_IFilterProvider filterProvider) {
		iFilterProvider = filterProvider;
		// The find menu exists only while a provider is set, because every entry except Find
		// depends on it.
		setFindMenuVisible(filterProvider != null);
	}

	public void setSearchField(BG_TSearchField searchField) {
		// Unhooks the old field fully before the new one is wired, so swapping fields leaves no
		// stale listeners, Escape binding or menu behind.
		if (iSearchField != null) {
			iSearchField.getDocument().removeDocumentListener(iTextFilterChangeHandler);
			iSearchField.removeCancelActionListener(iSearchFieldCanceledAction);
			iSearchField.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).remove(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
			iSearchField.getActionMap().remove("filterCanceledAction");
			iSearchField.setFindMenu(null);
		}

		if (searchField != null) {
			searchField.getDocument().addDocumentListener(iTextFilterChangeHandler);
			searchField.addCancelActionListener(iSearchFieldCanceledAction);
			// Escape maps to the cancel action only while the bar is visible. ComponentHandler
			// keeps the binding in step when visibility changes later.
			if (isVisible()) {
				searchField.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "filterCanceledAction");
			}
			else {
				searchField.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).remove(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
			}
			// The action map always holds the cancel action; whether Escape reaches it depends
			// only on the input map entry.
			searchField.getActionMap().put("filterCanceledAction", iSearchFieldCanceledAction);
			searchField.setFindMenu(iFindMenu);
		}

		// A null argument just detaches the old field. applyFilter, editFilter and getSearchState
		// use iSearchField without a null check, so they need a field to be set.
		iSearchField = searchField;
	}

	public void setDefaultPredicate(BG_IPredicate defaultPredicate) {
		iDefaultPredicate = defaultPredicate;
	}

	@Override
	public void setPredicateEditor(BG_TPredicateEditor predicateEditor) {
		if (getPredicateEditor() != null) {
			getPredicateEditor().removePropertyChangeListener(iPredicateChangeHandler);
		}

		// The existing comment's version check applies here as well, and only when an editor is
		// given.
		if (predicateEditor != null &&
			BG_TSystem.MAC_OS_X &&
			!BG_TSystem.TIGER &&
			!BG_TSystem.LEOPARD &&
			!BG_TSystem.SNOW_LEOPARD &&
			!BG_TSystem.LION &&
			!BG_TSystem.MOUNTAIN_LION &&
			!BG_TSystem.MAVERICKS &&
			!BG_TSystem.YOSEMITE &&
			!BG_TSystem.EL_CAPITAN &&
			!BG_TSystem.SIERRA &&
			!BG_TSystem.HIGH_SIERRA &&
			!BG_TSystem.MOJAVE && !BG_TSystem.CATALINA) {		//on Mac OS X versions newer than Catalina, paint the rows with the table background

			predicateEditor.setRowBackground(UIManager.getColor("Table.background"));
		}

		// The row background is set before the editor is handed to the superclass.
		super.setPredicateEditor(predicateEditor);

		if (predicateEditor != null) {
			// The toggle button shows only when the new editor already holds a predicate; its
			// listener updates it after that.
			getToggleSearchCriteriaButton().setVisible(predicateEditor.getPredicate() != null);
			predicateEditor.addPropertyChangeListener("predicate", iPredicateChangeHandler);
		}
		else {
			getToggleSearchCriteriaButton().setVisible(false);
		}
	}

	/**
	 * With no editor this does nothing. Otherwise the add and remove predicate buttons follow the
	 * editor's visibility, and the toggle action's label is refreshed.
	 */
	public void setPredicateEditorVisible(boolean visible) {
		BG_TPredicateEditor predicateEditor = getPredicateEditor();
		if (predicateEditor != null) {
			predicateEditor.setVisible(visible);
			getAddPredicateButton().setEnabled(visible);
			getRemovePredicateButton().setEnabled(visible);
			iToggleSearchCriteria.update();
		}
	}

	@Deprecated
	public void applyFilter(PL_TFilter filter) {
		applyFilter(filter, null);
	}

	@SuppressWarnings("unchecked")
	public void applyFilter(PL_TFilter implicitFilter, Object searchState) {
		BG_IPredicate implicitPredicate = null;
		if (implicitFilter != null) {
			implicitPredicate = (BG_IPredicate) implicitFilter.getPredicate();
		}

		String searchFieldText = null;
		BG_IPredicate predicate = null;
		PL_TFilter filter = null;
		boolean predicateEditorVisible = true;
		boolean scopeBarVisible = false;

		if (searchState != null) {
			Map<String, Object> map = (Map<String, Object>) searchState;
			searchFieldText = (String) map.get("searchFieldText");
			predicate = (BG_IPredicate) map.get("predicate");
			// Only the filter's info is stored, so a fresh PL_TFilter is built from it rather than
			// the saved object being reused.
			Hashtable<String, Object> filterInfo = (Hashtable<String, Object>) map.get("filterInfo");
			if (filterInfo != null) {
				filter = new PL_TFilter();
				filter.setInfo(filterInfo);
			}

			// For example, text "abc" with no predicate gives true, and empty text with no
			// predicate gives false.
			scopeBarVisible = (searchFieldText != null && !searchFieldText.isEmpty()) ||
							  predicate != null;
			predicateEditorVisible = (Boolean) map.get("predicateEditorVisible");
		}

		setImplicitPredicate(implicitPredicate);
		iSearchField.setText(searchFieldText);
		getPredicateEditor().setPredicate(predicate);

		setPredicateEditorVisible(predicateEditorVisible);
		getToggleSearchCriteriaButton().setVisible(predicate != null);

		if (iHideScopeBarAllowed) {
			setVisible(scopeBarVisible);
		}

		// Called again because setVisible above may have changed the bar's visibility after
		// setPredicateEditorVisible refreshed the label.
		iToggleSearchCriteria.update();

		iImplicitFilter = implicitFilter;
		PL_TFilter oldFilter = iFilter;
		iFilter = filter;
		firePropertyChange("filter", oldFilter, iFilter);
	}

	public void editFilter(PL_TFilter filter) {
		// The filter's predicate must be a BG_TCompoundPredicate or the cast fails. A null filter
		// leaves the editor empty.
		iSearchField.setText(null);
		BG_TCompoundPredicate predicate = null;
		if (filter != null) {
			predicate = (BG_TCompoundPredicate) filter.getPredicate();
		}
		getPredicateEditor().setPredicate(predicate);
		setImplicitPredicate(null);

		// The bar is always shown here, whatever iHideScopeBarAllowed says, and iFilter becomes
		// null even though the filter's predicate is loaded.
		setVisible(true);
		setPredicateEditorVisible(true);

		PL_TFilter oldFilter = iFilter;
		iFilter = null;
		firePropertyChange("filter", oldFilter, iFilter);
	}

	public PL_TFilter getFilter() {
		return iFilter;
	}

	public Object getSearchState() {
		String searchFieldText = iSearchField.getText();
		BG_IPredicate predicate = getPredicateEditor().getPredicate();

		// A fresh HashMap each call. Text, predicate and filter info are left out when null, but
		// "predicateEditorVisible" is always present, which applyFilter relies on.
		Map<String, Object> map = new HashMap<String, Object>();

		if (searchFieldText != null) {
			map.put("searchFieldText", searchFieldText);
		}
		if (predicate != null) {
			map.put("predicate", predicate);
		}
		if (iFilter != null) {
			map.put("filterInfo", iFilter.getInfo());
		}
		map.put("predicateEditorVisible", getPredicateEditor().isVisible());

		return map;
	}

	public Action getFindAction() {
		return iFindAction;
	}

	public Action getSearchAction() {
		return iSearchAction;
	}

	public Action getToggleSearchCriteriaAction() {
		return iToggleSearchCriteria;
	}

	public BG_TSearchField getSearchField() {
		return iSearchField;
	}

	/**
	 * Creates the menu lazily and attaches it to any current search field. Hiding detaches it and
	 * drops the instance, so the next show makes a new one.
	 */
	private void setFindMenuVisible(boolean visible) {
		if (visible) {
			if (iFindMenu == null) {
				iFindMenu = new FindMenu();
				if (iSearchField != null) {
					iSearchField.setFindMenu(iFindMenu);
				}
			}
		}
		else {
			if (iFindMenu != null) {
				if (iSearchField != null) {
					iSearchField.setFindMenu(null);
				}
				iFindMenu = null;
			}
		}
	}



	/**
	 * Keeps the Escape-to-cancel binding present only while the bar is shown, and refreshes the
	 * toggle action's state on each change.
	 */
	private class ComponentHandler extends ComponentAdapter {
		@Override
		public void componentShown(ComponentEvent event) {
			if (iSearchField != null) {
				iSearchField.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "filterCanceledAction");
			}
			iToggleSearchCriteria.update();
		}

		@Override
		public void componentHidden(ComponentEvent event) {
			if (iSearchField != null) {
				iSearchField.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).remove(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
			}
			iToggleSearchCriteria.update();
		}
	}

	/**
	 * Starts a fresh search. The implicit filter's predicate and the default predicate are
	 * restored, the search text is cleared, focus moves to the field, and both the bar and the
	 * editor are shown.
	 */
	private class FindAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent event) {
			if (iImplicitFilter != null) {
				BG_IPredicate predicate = (BG_IPredicate) iImplicitFilter.getPredicate();
				setImplicitPredicate(predicate);
			}
			if (getPredicateEditor() != null) {
				getPredicateEditor().setPredicate(iDefaultPredicate);
			}
			if (iSearchField != null) {
				iSearchField.setText(null);
				iSearchField.requestFocusInWindow();
			}

			setVisible(true);

			setPredicateEditorVisible(true);
		}
	}

	private class SearchAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent event) {
			if (iSearchField != null) {
				iSearchField.requestFocusInWindow();
				iSearchField.selectAll();
			}
		}
	}

	/**
	 * When the bar is visible, it flips the editor's visibility. When the bar is hidden, it moves
	 * the implicit predicate into the editor, clears the implicit predicate and shows everything.
	 */
	private class ToggleSearchCriteriaAction extends AbstractAction {
		public ToggleSearchCriteriaAction() {
			putValue(NAME, Loc.translate("p.m.HIDESEARCHCRITERIA"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			BG_TPredicateEditor predicateEditor = getPredicateEditor();
			if (predicateEditor != null) {
				if (isVisible()) {
					setPredicateEditorVisible(!predicateEditor.isVisible());
				}
				else {
					getPredicateEditor().setPredicate(getImplicitPredicate());
					setImplicitPredicate(null);
					setPredicateEditorVisible(true);
					setVisible(true);
				}
			}
		}

		/**
		 * While the bar is visible, the label shows Hide or Show depending on the editor, and the
		 * action is enabled. While the bar is hidden, it is enabled only if an implicit predicate
		 * exists, and the label becomes Show only in that case.
		 */
		private void update() {
			BG_TPredicateEditor predicateEditor = getPredicateEditor();
			if (predicateEditor != null) {
				if (isVisible()) {
					if (predicateEditor.isVisible()) {
						putValue(NAME, Loc.translate("p.m.HIDESEARCHCRITERIA"));
					}
					else {
						putValue(NAME, Loc.translate("p.m.SHOWSEARCHCRITERIA"));
					}
					setEnabled(isVisible());
				}
				else {
					if (getImplicitPredicate() != null) {
						putValue(NAME, Loc.translate("p.m.SHOWSEARCHCRITERIA"));
					}
					setEnabled(getImplicitPredicate() != null);
				}
			}
		}
	}

	/**
	 * Backs the toggle button with shorter labels while mirroring the delegate. It listens to the
	 * delegate's property changes, so each relabel or enable change in ToggleSearchCriteriaAction
	 * reaches the button.
	 */
	private class ToggleSearchCriteriaActionAdapter extends AbstractAction {
		private Action mDelegate;

		public ToggleSearchCriteriaActionAdapter(Action delegate) {
			mDelegate = delegate;

			setEnabled(mDelegate.isEnabled());

			updateName();
			mDelegate.addPropertyChangeListener(new DelegatePropertyChangeHandler());
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			mDelegate.actionPerformed(event);
		}

		private void updateName() {
			// Decides by comparing the delegate's translated label. Only the exact
			// SHOWSEARCHCRITERIA text maps to SHOWCRITERIA; any other label maps to HIDECRITERIA.
			if (((String) mDelegate.getValue(NAME)).equals(Loc.translate("p.m.SHOWSEARCHCRITERIA"))) {
				putValue(NAME, Loc.translate("p.m.SHOWCRITERIA"));
			}
			else {
				putValue(NAME, Loc.translate("p.m.HIDECRITERIA"));
			}
		}

		private class DelegatePropertyChangeHandler implements PropertyChangeListener {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				String propertyName = event.getPropertyName();
				if (NAME.equals(propertyName)) {
					updateName();
				}
				else if ("enabled".equals(propertyName)) {
					setEnabled(mDelegate.isEnabled());
				}
			}
		}
	}

	/**
	 * Only insertions react. Typing into the field shows the bar, while deleting text never hides
	 * it.
	 */
	private class TextFilterChangeHandler implements DocumentListener {
		@Override
		public void insertUpdate(DocumentEvent event) {
			update();
		}

		@Override
		public void removeUpdate(DocumentEvent event) {
		}

		@Override
		public void changedUpdate(DocumentEvent event) {
		}

		private void update() {
			if (iSearchField.getText() != null && iSearchField.getText().length() > 0) {
				setVisible(true);
			}
		}
	}

	/**
	 * Escape in the search field clicks the cancel button, so the same FilterCanceledHandler logic
	 * runs.
	 */
	private class SearchFieldCanceledAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent event) {
			getCancelButton().doClick();
		}
	}

	/**
	 * Resets the bar. It clears the editor predicate and search text, restores the implicit
	 * filter's predicate, makes the editor visible again, clears iFilter and fires "filter". The
	 * bar is hidden only when hiding is allowed.
	 */
	private class FilterCanceledHandler implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			if (iHideScopeBarAllowed) {
				setVisible(false);
			}

			if (getPredicateEditor() != null) {
				getPredicateEditor().setPredicate(null);
			}
			if (iImplicitFilter != null) {
				BG_IPredicate predicate = (BG_IPredicate) iImplicitFilter.getPredicate();
				setImplicitPredicate(predicate);
			}
			if (iSearchField != null) {
				iSearchField.setText(null);
			}

			setPredicateEditorVisible(true);

			iToggleSearchCriteria.update();

			PL_TFilter oldFilter = iFilter;
			iFilter = null;
			firePropertyChange("filter", oldFilter, iFilter);
		}
	}

	/**
	 * For editor events, the toggle button is shown when the new predicate is non-null. For events
	 * from this bar, the save button is enabled when the new value is non-null.
	 */
	private class PredicateChangeHandler implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			if (event.getSource() == getPredicateEditor()) {
				if (getPredicateEditor() != null) {
					getToggleSearchCriteriaButton().setVisible(event.getNewValue() != null);
				}
				else {
					getToggleSearchCriteriaButton().setVisible(false);
				}
			}
			else if (event.getSource() == PL_TScopeBar.this) {
				getSaveButton().setEnabled(event.getNewValue() != null);
			}
		}
	}

	/**
	 * The no-argument form is the "Other" entry, which opens the filter browser. The two-argument
	 * form loads its fixed filter directly, and its name is indented under the recent-filters
	 * title.
	 */
	private class LoadFilterAction extends AbstractAction {
		private PL_TFilter mFilter = null;

		public LoadFilterAction() {
			putValue(NAME, Loc.translate("pilot2.menuitem.OTHER"));
		}

		public LoadFilterAction(String name, PL_TFilter filter) {
			putValue(NAME, "   " + name);
			mFilter = filter;
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			PL_TFilter filter = mFilter;
			// The browser is parented to the clicked component's window, falling back to this
			// bar's window. If the user picks nothing, the method does nothing.
			if (filter == null && iFilterProvider != null) {
				Window window = SwingUtilities.getWindowAncestor((Component) event.getSource());
				if (window == null) {
					window = SwingUtilities.getWindowAncestor(PL_TScopeBar.this);
				}
				filter = PL_TFilterBrowser.pick(window, iFilterProvider);
			}

			if (filter != null) {
				// A loaded filter is shown with its criteria collapsed. The filter's predicate
				// must be a BG_TCompoundPredicate.
				setPredicateEditorVisible(false);

				BG_TCompoundPredicate predicate = (BG_TCompoundPredicate) filter.getPredicate();
				if (getPredicateEditor() != null) {
					getPredicateEditor().setPredicate(predicate);
				}

				setVisible(true);

				if (iFilterProvider != null) {
					// Records the filter so it appears in the recent list the next time FindMenu
					// is shown.
					iFilterProvider.markFilterUsed(filter.getID());
				}

				PL_TFilter oldFilter = iFilter;
				iFilter = filter;
				firePropertyChange("filter", oldFilter, iFilter);
			}
		}
	}

	private class ClearRecentlyUsedFiltersAction extends AbstractAction {
		public ClearRecentlyUsedFiltersAction() {
			putValue(NAME, Loc.translate("pilot2.menuitem.CLEAR_RECENT_FILTERS"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			if (iFilterProvider != null) {
				iFilterProvider.removeRecentlyUsedFilters();
			}
		}
	}

	/**
	 * Rebuilds its entries each time it is shown, so the recent list reflects the provider at that
	 * moment. Recent IDs missing from getFilters() are skipped.
	 */
	private class FindMenu extends JPopupMenu {
		@Override
		public void show(Component invoker, int x, int y) {
			removeAll();

			if (iFilterProvider != null) {
				Hashtable<String, PL_TFilter> filters = iFilterProvider.getFilters();
				if (filters != null && !filters.isEmpty()) {
					for (String id : iFilterProvider.getRecentlyUsedFilters()) {
						PL_TFilter filter = filters.get(id);
						if (filter != null) {
							add(new LoadFilterAction(filter.getName(), filter));
						}
					}
				}
			}

			// With two recent filters, the final order is: Find, separator, disabled title, the
			// two filters, separator, Clear, separator, Other. Find and its separator are inserted
			// at index 0 last.
			if (getComponentCount() > 0) {
				JMenuItem titleItem = new JMenuItem(Loc.translate("p.menuitem.RECENT_FILTERS"));
				titleItem.setEnabled(false);
				add(titleItem, 0);
				addSeparator();
				add(new ClearRecentlyUsedFiltersAction());
			}
			else {
				JMenuItem titleItem = new JMenuItem(Loc.translate("p.menuitem.NO_RECENT_FILTERS"));
				titleItem.setEnabled(false);
				add(titleItem);
			}
			addSeparator();
			add(new LoadFilterAction());

			JMenuItem findMenuItem = new JMenuItem(getFindAction());
			findMenuItem.setText(Loc.translate("p.m.FIND"));
			findMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

			add(new JPopupMenu.Separator(), 0);
			add(findMenuItem, 0);

			super.show(invoker, x, y);
		}
	}

	/**
	 * The name and owner come from the implicit filter, then from iFilter. With neither, the name
	 * is null and the owner is the current user.
	 */
	private class SaveFilterHandler implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			if (iFilterProvider == null) {
				return;
			}

			BG_IPredicate predicate = getPredicate();

			PL_TFilter filter = iImplicitFilter;
			if (filter == null) {
				filter = iFilter;
			}

			String name = null;
			String predefinedUserID = null;
			if (filter != null) {
				name = filter.getName();
				predefinedUserID = filter.getUserID();
			}
			else {
				predefinedUserID = UserInfo.Who().GetUserId();
			}

			Window window = SwingUtilities.getWindowAncestor((Component) event.getSource());
			if (window == null) {
				window = SwingUtilities.getWindowAncestor(PL_TScopeBar.this);
			}
			// A null result means nothing was saved, and no state changes.
			PL_TFilter savedFilter = PL_TFilterSaveDialog.save(window, iFilterProvider, predicate, name, predefinedUserID, iAddToSideBarAllowed);
			if (savedFilter != null) {
				if (iImplicitFilter != null) {														//filter is stored
					iImplicitFilter = iFilterProvider.getFilters().get(filter.getID());		//load stored filter because it is a different object than iImplicitFilter
				}

				// Also reached when the provider lookup above returns null; the saved filter then
				// becomes iFilter.
				if (iImplicitFilter == null) {
					PL_TFilter oldFilter = iFilter;
					iFilter = savedFilter;
					firePropertyChange("filter", oldFilter, iFilter);
				}
			}
		}
	}

	/**
	 * Paints the whole border area with one color and has zero insets. It works on a copy of the
	 * Graphics, so the color change does not leak to the caller.
	 */
	private static class FillBorder implements Border {
		private Color mFill;

		public FillBorder(Color fill) {
			mFill = fill;
		}

		@Override
		public Insets getBorderInsets(Component component) {
			return new Insets(0, 0, 0, 0);
		}

		@Override
		public boolean isBorderOpaque() {
			return true;
		}

		@Override
		public void paintBorder(Component component, Graphics graphics, int x, int y, int width, int height) {
			Graphics2D g2 = (Graphics2D) graphics.create();

			g2.setColor(mFill);
			g2.fillRect(x, y, width, height);

			g2.dispose();
		}
	}
}
