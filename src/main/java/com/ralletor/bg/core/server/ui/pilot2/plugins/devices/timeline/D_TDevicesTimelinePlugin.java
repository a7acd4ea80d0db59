/*
 * Builds a device timeline view: a list of devices on the left and a timeline of their queue
 * entries on the right, sharing one list model and one fixed row height so their rows line up.
 * init creates every component and must run before getPanel, getToolbarItems or any action is
 * used. A scope bar turns search input into a predicate, and each predicate change produces one
 * filter that is applied to both the list and the timeline. Popup and double-click handlers open
 * per-category coloring-rule editing and a queue entry property dialog, and a toolbar slider
 * changes the timeline's horizontal scale.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.timeline;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSoftLabel;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TSearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceUtilities;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDevicesListModel;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDevicesListView;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDevicesTimeline;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TFilterProvider;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TPluginProvider;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TQueueEntry;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TTimelineColoringRulesDialog;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.border.AbstractBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class D_TDevicesTimelinePlugin extends PL_IPlugin
{
	/**
	 * Cast from the frame context passed to init; it supplies the proxy provider for the devices
	 * proxy.
	 */
	private PL_TFrameContext					mContext;
	private JPanel								mPanel;
	/**
	 * Built on the first call to getToolbarItems and reused after that.
	 */
	private Object[]							mToolbarItems;
	private RefreshAction						mRefreshAction;
	private InfoAction							mInfoAction;
	private JSplitPane							mTimelineSplitPane;
	private D_TDevicesListView					mDevicesListView;
	private D_TDevicesTimeline					mDevicesTimeline;
	private JSlider								mSlider;
	/**
	 * Shared by the list view and the timeline, so filtering and refreshing affect both sides
	 * together.
	 */
	private D_TDevicesListModel					mDevicesModel;
	
	private OpenQueueAction						mOpenQueueAction;
	
	private D_TFilterProvider					mFilterProvider;
	private BG_TSearchField						mSearchField;
	private PL_TSearchHandler					mSearchHandler;
	
	/** Scope bar */
	private PL_TScopeBar						mScopeBar;
	
	/** The predicate evaluator */
	private BG_TPredicateEvaluator<DEV_TDevice>	mPredicateEvaluator;
	
	/** Editing a device conditional coloring elements */
	private Hashtable<String, Vector<Hashtable<String, Object>>>	mColoringRules;
	/**
	 * Key is a device category; each value is the rule list that the coloring dialog last returned
	 * for that category.
	 */
	private ConditionalColoringAction										mConditionalColoringAction;
	
	public void init(PL_IFrameContext context) {
		
		// If any step throws, the exception is only printed and every field not yet assigned stays
		// null.
		try {
			mContext = (PL_TFrameContext)context;
			
			// ----------
			// CREATE UI
			// ----------
			
			mConditionalColoringAction	= new ConditionalColoringAction();
			mInfoAction					= new InfoAction();
			mRefreshAction				= new RefreshAction();
			mOpenQueueAction			= new OpenQueueAction();
			mSearchField				= new BG_TSearchField();
			
			mFilterProvider = new D_TFilterProvider();
			// The provider is initialised before the scope bar is built, because createScopeBar
			// reads its templates.
			mFilterProvider.init(mContext);
			
			mScopeBar = createScopeBar(mSearchField, mFilterProvider);
			// The scope bar starts hidden; its own toggle action, exposed through
			// GetActionForMenuItem, can show it.
			mScopeBar.setVisible(false);
			
			mSearchHandler = new PL_TSearchHandler(mScopeBar);
			
			// The dictionary resolves the "Name" and "Category" keys used by the scope editor and
			// the default predicate.
			DeviceDictionary dictionary = new DeviceDictionary();
			mPredicateEvaluator = new BG_TPredicateEvaluator<DEV_TDevice>();
			mPredicateEvaluator.setDictionary(dictionary);
			
			mDevicesModel = new D_TDevicesListModel(getDevicesProxy());
			
			// initialize the coloring rules store
			mColoringRules = new Hashtable<String, Vector<Hashtable<String,Object>>>();
			
			// One value serves three purposes: the list's fixed cell width, the timeline's initial
			// scale and the slider's starting position.
			final int scale			= 40;
			final int rowHeight		= 40;
			
			mDevicesListView			= new D_TDevicesListView(D_TPluginProvider.getInstance(), mDevicesModel);
			mDevicesListView			.setFixedCellHeight(rowHeight);
			mDevicesListView			.setFixedCellWidth(scale);
			mDevicesListView			.addMouseListener(new DevicePopupMenuHandler());
			
			// Both views get the same rowHeight, so row n of the list and row n of the timeline
			// sit at the same vertical offset.
			mDevicesTimeline			= new D_TDevicesTimeline(mDevicesModel, getDevicesProxy(), D_TPluginProvider.getInstance(), null);
			mDevicesTimeline			.setBorder(new ShadowBorder());
			mDevicesTimeline			.setFixedCellHeight(rowHeight);
			mDevicesTimeline			.setScale(scale);
			mDevicesTimeline 			.addMouseListener(new QueueDoubleClickHandler());
			
			mTimelineSplitPane			= new JSplitPane();
			mTimelineSplitPane			.setUI(new BG_TZeroWidthSplitPaneUI());
			mTimelineSplitPane			.setBorder(null);
			mTimelineSplitPane			.setContinuousLayout(true);
			mTimelineSplitPane			.setLeftComponent(mDevicesListView);
			mTimelineSplitPane			.setRightComponent(mDevicesTimeline);
			// The left pane starts 180 pixels wide; continuous layout redraws both views while the
			// divider is dragged.
			mTimelineSplitPane			.setDividerLocation(180);
			
			// The slider range is 1 to 60, so the timeline scale can never drop below 1 through
			// the slider.
			mSlider = new Slider(1, 60);
			mSlider.setValue(scale);
			mSlider.addChangeListener(new SliderChangeHandler());
		}
		catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	@Override
	public void show() {	}
	@Override
	public void hide() {	}
	@Override
	public void destroy()
	{
		// Releases the shared model; the plugin should not be used after this.
		mDevicesModel.dispose();
	}
	
	@Override
	public JPanel getPanel()
	{
		// The panel is built once, so the same component instance is returned on every call.
		if (mPanel == null) {
			
			BG_TScrollablePanel panel = new BG_TScrollablePanel();
			panel.setLayout(new BorderLayout());
			panel.add(mTimelineSplitPane, BorderLayout.CENTER);
			// One scroll step moves exactly one row, using the 40-pixel row height set in init.
			panel.setVerticalUnitIncrement(mDevicesListView.getFixedCellHeight());
			panel.setFillsViewportHeight(true);
			
			// The split pane is scrolled as a whole, so the list and the timeline scroll
			// vertically together.
			JScrollPane pane = new JScrollPane(panel);
			pane.setBorder(new EmptyBorder(0, 0, 0, 0));
			
			JPanel outerPanel = new JPanel();
			outerPanel.setLayout(new BorderLayout());
			// The scope bar sits above the scroll pane and stays in place while the rows scroll.
			outerPanel.add(mScopeBar, BorderLayout.NORTH);
			outerPanel.add(pane, BorderLayout.CENTER);
			
			mPanel = outerPanel;
		}
		return mPanel;
	}
	
	@Override
	public Object[] getToolbarItems()
	{
		if (mToolbarItems == null) {
			
			Vector<Object> vector = new Vector<Object>();
			vector.add(new BG_TActionAdapter(mInfoAction, Loc.translate("tgf.toolbar.info"), BG_TImageIcon.LoadImageFor("f_info")));
			// The glue pushes the slider and the search field to the trailing end of the toolbar.
			vector.add(Box.createHorizontalGlue());
			vector.add(mSlider);
			vector.add(mSearchField);
			
			mToolbarItems = new Object[vector.size()];
			vector.toArray(mToolbarItems);
		}
		return mToolbarItems;
	}
	@Override
	public Action GetActionForMenuItem(String token)
	{
		// Maps menu tokens to this plugin's actions; any other token falls through to the
		// superclass.
		if ("refresh".equals(token)) {
			return mRefreshAction;
		}
		else if ("properties".equals(token)) {
			return mInfoAction;
		}
		else if ("find".equals(token)) {
			return mScopeBar.getFindAction();
		}
		else if ("search".equals(token)) {
			return mScopeBar.getSearchAction();
		}
		else if ("viewsearchcriteria".equals(token)) {
			return mScopeBar.getToggleSearchCriteriaAction();
		}
		return super.GetActionForMenuItem(token);
	}
	
	@Override
	public PL_ISearchHandler getSearchHandler()
	{
		return mSearchHandler;
	}
	
	private DEV_TProxy getDevicesProxy() throws Exception
	{
		// Looked up through the frame context on every call; it is called twice during init, once
		// for the model and once for the timeline.
		return mContext.GetProxyProvider().getResource(DEV_TProxy.class);
	}
	
	private JPopupMenu createDevicePopupMenu()
	{
		// A new menu is built for each popup, and all of them share the single coloring action
		// instance.
		JPopupMenu popupMenu = new JPopupMenu();
		popupMenu.add(mConditionalColoringAction);
		return popupMenu;
	}
	
	/** 
	 * Handles the creation of the Devices Map scope bar.
	 * @param searchField the search field bound to the scope bar
	 * @param filterProvider provider of the filter templates
	 * @return the configured scope bar
	 */
	private PL_TScopeBar createScopeBar(BG_TSearchField searchField, D_TFilterProvider filterProvider)
	{
		BG_TPredicateEditor pe = new BG_TPredicateEditor();
		pe.setTemplates(filterProvider.getTemplates());
		
		// These scope names must match the keys that DeviceDictionary.get recognises, otherwise
		// evaluation gets null for them.
		String[] names		= new String[] { "Name", "Category" };
		String[] texts		= new String[] { Loc.translate("devices.scope.NAME"), Loc.translate("devices.scope.CATEGORY") };
		
		BG_TScopeEditor se = new BG_TScopeEditor(names, texts);
		se.setSearchField(searchField);
		
		// When no other criteria are chosen, the default predicate matches on the device name with
		// a string rule.
		BG_TCompoundPredicate defaultPredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND,
				new BG_IPredicate[] { new BG_TComparisonPredicate("Name", new BG_TStringRule()) });
		
		PL_TScopeBar scopeBar = new PL_TScopeBar();
		scopeBar.setScopeEditor(se);
		scopeBar.setPredicateEditor(pe);
		scopeBar.setSearchField(searchField);
		scopeBar.setDefaultPredicate(defaultPredicate);
		scopeBar.setFilterProvider(filterProvider);
		
		// Every predicate change on the scope bar reaches PredicateChangeHandler, which rebuilds
		// the filter.
		scopeBar.addPropertyChangeListener("predicate", new PredicateChangeHandler());
		return scopeBar;
	}
	
	/**
	 * The toolbar slider uses the small size variant, has no background and a fixed width.
	 */
	private class Slider extends JSlider
	{
		public Slider(int min, int max)
		{
			super(min, max);
			setOpaque(false);
			putClientProperty("JComponent.sizeVariant", "small");
		}
		@Override
		public Dimension getPreferredSize()
		{
			Dimension size = super.getPreferredSize();
			// Keeps the platform height but fixes the width at 110 pixels.
			size.width = 110;
			return size;
		}
		@Override
		public Dimension getMaximumSize()
		{
			// Returning the preferred size stops toolbar layouts from stretching the slider into
			// the space the glue should take.
			return getPreferredSize();
		}
	}
	
	private class ConditionalColoringAction extends AbstractAction
	{
		public ConditionalColoringAction()
		{
			super(Loc.translate("devices.mi.CONDITIONAL_COLORING"));
		}
		
		@Override
		public void actionPerformed(ActionEvent e) 
		{
			// Uses the lead selected row; with no selection, nothing happens.
			int index = mDevicesListView.getSelectedIndex();
			if (index == -1)
				return;
			
			DEV_TDevice device = mDevicesListView.getModel().getElementAt(index);
			String deviceCategory = device.getCategory();
			
			Window owner = SwingUtilities.getWindowAncestor(getPanel());
			// build the default rule
			Hashtable<String, Object> defaultRule = new Hashtable<String, Object>();
			// This template rule is given to the dialog: it is active, untitled, uses the category
			// plugin's default predicate and colors black.
			defaultRule.put("Active",	Boolean.TRUE);
			defaultRule.put("Name", 	Loc.translate("devices.name.UNTITLED"));
			defaultRule.put("Predicate",getDefaultPredicate(deviceCategory));
			defaultRule.put("Color", 	D_TColorUtilities.toString(Color.BLACK));
			
			// The stored rules are null the first time a category is edited; the dialog receives
			// them as they are.
			Vector<Hashtable<String, Object>> rules = mColoringRules.get(deviceCategory); 
			rules = D_TTimelineColoringRulesDialog.edit(owner, getTemplates(deviceCategory), getRelationships(deviceCategory), defaultRule, rules);
			// A null result leaves both the stored rules and the timeline unchanged; otherwise
			// both receive the same list for that category.
			if (rules != null) {
				
				mColoringRules.put(deviceCategory, rules);
				mDevicesTimeline.setColoringRules(deviceCategory, rules);
			}
		}
		private BG_TTemplate[] getTemplates(String deviceCategory)
		{
			// The templates, relationships and default predicate all come from the plugin
			// registered for the device's category.
			return D_TPluginProvider.getInstance().getPlugin(deviceCategory).getColoringRulesTemplates();
		}
		private BG_TRelationship[] getRelationships(String deviceCategory)
		{
			return D_TPluginProvider.getInstance().getPlugin(deviceCategory).getColoringRulesRelationships();
		}
		private BG_IPredicate getDefaultPredicate(String deviceCategory)
		{
			return D_TPluginProvider.getInstance().getPlugin(deviceCategory).getDefaultColoringRulesPredicate();
		}
	}
	
	private class InfoAction extends AbstractAction
	{
		@Override
		public void actionPerformed(ActionEvent event)
		{
			int[] indices = mDevicesListView.getSelectedIndices();
			// Acts only when exactly one device is selected; none or several selected devices are
			// ignored.
			if (indices.length != 1)
				return;
			
			DEV_TDevice device = mDevicesListView.getModel().getElementAt(indices[0]);
			D_TPluginProvider.getInstance().getPlugin(device.getCategory())
					.editInfo(SwingUtilities.getWindowAncestor(getPanel()), device);
		}
	}
	
	private class RefreshAction extends AbstractAction
	{
		@Override
		public void actionPerformed(ActionEvent event)
		{
			// The shared model is reloaded first, then each category plugin is refreshed with
			// false.
			mDevicesModel.refresh();
			for (String category : D_TPluginProvider.getInstance().getCategories()) {
				D_TPluginProvider.getInstance().getPlugin(category).refresh(false);
			}
		}
	}
	
	/**
	 * Dictionary for the device predicate evaluator.
	 */
	private class DeviceDictionary implements BG_IDictionary<DEV_TDevice>
	{
		private BG_IFormatter<DEV_TDevice>	mCategoryFormatter;
		public DeviceDictionary()
		{
			mCategoryFormatter = D_TDeviceUtilities.createDeviceCategoryFormatter();
		}
		@Override
		public Object get(DEV_TDevice element, String key) 
		{
			// Keys are compared by exact, case-sensitive equality; any other key yields null.
			if ("Name".equals(key))
				return element.getName();
			
			if ("Category".equals(key))
				return mCategoryFormatter.getString(element);
			
			return null;
		}
	}
	
	private class SliderChangeHandler implements ChangeListener
	{
		@Override
		public void stateChanged(ChangeEvent event) 
		{
			// For example, moving the slider to 20 sets the timeline scale to 20; the repaint
			// follows right after so the new scale is drawn.
			int scale = mSlider.getValue();
			mDevicesTimeline.setScale(scale);
			mDevicesTimeline.repaint();
		}
	}
	
	/**
	 * Responsible for the popup handling on the list view.
	 */
	private class DevicePopupMenuHandler extends MouseAdapter
	{
		public void mousePressed(MouseEvent event) 
		{
			// The popup check runs on both press and release because Swing platforms differ in
			// which event reports isPopupTrigger.
			showPopupMenu(event);
		}
		public void mouseReleased(MouseEvent event) 
		{
			showPopupMenu(event);
		}
		private void showPopupMenu(MouseEvent event)
		{
			if (!event.isPopupTrigger())
				return;
			
			// lookup the index of the clicked line
			int insideIndex = mDevicesListView.locationToIndex(event.getPoint());
			
			// if the location is not part of the selected indices make it
			// the only selection
			int[] indices = mDevicesListView.getSelectedIndices();
			// If the right-clicked row is already selected, the multi-selection is kept; otherwise
			// that row becomes the only selection, so the coloring action acts on the clicked
			// device.
			boolean inSelection = false;
			for (int itemIndex : indices) {
				
				if (itemIndex == insideIndex) {
					inSelection = true;
					break;
				}
			}
			
			if (!inSelection) {
				
				mDevicesListView.setSelectedIndex(insideIndex);
			}
			
			JPopupMenu popupMenu = createDevicePopupMenu();
			// The menu opens at the click point, relative to the list that fired the event.
			popupMenu.show((Component)event.getSource(), event.getX(), event.getY());
		}
	}
	
	private class QueueDoubleClickHandler extends MouseAdapter
	{
		@Override
		public void mouseClicked(MouseEvent e)
		{
			// Only a left-button double click opens the queue entry; single clicks and other
			// buttons are ignored.
			if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
				// The event's source and modifiers are forwarded, but OpenQueueAction reads only
				// the timeline's queue selection.
				ActionEvent ae = new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, "open", e.getModifiers());
				mOpenQueueAction.actionPerformed(ae);
			}
		}
	}
	
	private class PredicateChangeHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent event)
		{
			BG_IPredicate predicate = (BG_IPredicate)event.getNewValue();
			
			// A null predicate gives a null filter, which is passed to both views.
			BG_IFilter filter = null;
			if (predicate != null)
				filter = new DeviceFilter(predicate);
			
			// A fresh selection model drops the rows selected under the previous filter before the
			// visible rows change.
			mDevicesListView.setSelectionModel(new DefaultListSelectionModel());
			mDevicesListView.setFilter(filter);
			// The same filter instance goes to both views so their row sets stay aligned.
			mDevicesTimeline.setFilter(filter);
		}
	}
	
	private class DeviceFilter implements BG_IFilter<DEV_TDevice>
	{
		private BG_IPredicate	mPredicate;
		public DeviceFilter(BG_IPredicate predicate) 
		{
			mPredicate = predicate;
		}
		@Override
		public boolean include(DEV_TDevice element) 
		{
			// Evaluates through the shared evaluator, which resolves keys with DeviceDictionary.
			return mPredicateEvaluator.evaluate(element, mPredicate);
		}
	}
	
	private class OpenQueueAction extends AbstractAction
	{
		@Override
		public void actionPerformed(ActionEvent e) 
		{
	    	Set<D_TQueueEntry> queueEntries = mDevicesTimeline.getQueueSelectionModel().getSelectedQueueEntries();
	    	// The dialog opens only when exactly one queue entry is selected in the timeline.
	    	if (queueEntries.size() != 1)
	    		return;
	    	
	    	D_TQueueEntry queueEntry = queueEntries.iterator().next();
	    	
			BG_TParameterGroup group = new BG_TParameterGroup(true);
			// The entry's table is used directly; the RESOLUTION value computed below is put into
			// this same table.
			Hashtable properties = queueEntry.getProperties();
			
			Object adv = properties.get("ADV");
			if (adv instanceof String) {
				
		    	// Example: an ADV of "0.1" gives 25.4 / 0.1 = 254.0, stored as "254.0". A
		    	// non-numeric string makes Double.valueOf throw NumberFormatException out of this
		    	// method, and "0" gives Infinity.
		    	double advd = 25.4 / Double.valueOf((String)adv).doubleValue();
		    	properties.put("RESOLUTION", String.valueOf(advd));
			}
			
			ArrayList<String> keys = new ArrayList<String>(properties.keySet());
			// Keys are sorted alphabetically so the dialog lists properties in a stable order.
			Collections.sort(keys);
			
			BG_TPageBox content = new BG_TPageBox();
	    	
	    	for (String key : keys) {
	    		
	    		BG_TSoftLabel keyComponent = new BG_TSoftLabel(key);
	    		// String.valueOf turns each value into text; a null value is shown as "null".
	    		JLabel valueComponent = new JLabel(String.valueOf(properties.get(key)));
	    		content.add(new BG_TParameterContainer(group, valueComponent, keyComponent, 1));
	    	}

			Window parent = SwingUtilities.getWindowAncestor(getPanel());
			BG_TOptionDialog dialog = new BG_TOptionDialog(parent);
			dialog.setContent(content);
			dialog.getYesButton().setVisible(true);
			dialog.pack();
			// The height comes from pack, and the width is then fixed at 400 pixels.
			dialog.setSize(400, dialog.getHeight());
			// A null argument centres the dialog on the screen rather than over the plugin window.
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
		}
	}
	
	private class ShadowBorder extends AbstractBorder
	{
		/**
		 * The shadow strip is 7 pixels wide.
		 */
		private int		mShadowExtent 	= 7;
		private Paint	mGradientPaint;
		
		public ShadowBorder()
		{
			// The gradient runs from black at alpha 48 at x = 0 to fully transparent at x = 7.
			mGradientPaint = new GradientPaint(0, 0, new Color(0, 0, 0, 48), mShadowExtent, 0, new Color(0, 0, 0, 0));
		}
		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) 
		{
			// Painting happens on a copy of the Graphics, so the caller's paint setting is left
			// unchanged.
			Graphics2D g2d = (Graphics2D)g.create();
			g2d.setPaint(mGradientPaint);
			// Only the left edge is painted. The border's insets are not overridden, so the strip
			// is drawn over the timeline's content instead of beside it.
			g2d.fillRect(x, y, mShadowExtent, height);
			g2d.dispose();
		}
	}
}
