package com.ralletor.bg.core.server.ui.pilot2.plugins.mergequeues;

import com.ralletor.bg.core.expose.Frip2JDF.fph.MQ_TQEntryWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TColor;
import com.ralletor.bg.core.server.ui.general.BG_TCompoundComparator;
import com.ralletor.bg.core.server.ui.general.BG_TDetailedSectionHeaderListCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TDimensionFormat;
import com.ralletor.bg.core.server.ui.general.BG_TRelativeDateFormat;
import com.ralletor.bg.core.server.ui.general.BG_TSeparatedList;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.detailspanel.BG_TDetailsPane;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.CellRendererPane;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;

/**
 * Elements of the inherited list are PL_TMQLayoutStack objects. Sorting, sections and collapsing
 * are set through the inherited setComparator, setSectionComparator, setSectionHeaderRenderer and
 * setCollapsible. convertToView and convertToModel are used to move between positions in
 * LayoutsListModel and positions on screen.
 */
public class PL_TMQLayoutsList extends BG_TSeparatedList<PL_TMQLayoutStack> {
	/**
	 * Keys under which the constructor stores its actions in the action map, so menus can fetch
	 * them with getActionMap().get(key); the setters below reach the actions through the same keys
	 * to keep their SELECTED_KEY state in step.
	 */
	public static final String sAcOrganizeByLayout	= "organizeByLayout";
	public static final String sAcGroupBySizes		= "groupBySizes";
	public static final String sAcGroupByDevices	= "groupByDevices";
	public static final String sAcGroupByNone		= "groupByNone";

	public static final String sAcSortByWaste		= "sortByWaste";
	public static final String sAcSortByDueDate		= "sortByDueDate";

	/**
	 * Group policies; getInfoAttributes and createComparator throw a RuntimeException for any
	 * other value.
	 */
	public static final int GROUP_NEVER		= 0;
	public static final int GROUP_SIZES		= 1;
	public static final int GROUP_DEVICES	= 2;

	/**
	 * Sort orders; createComparator treats any value other than SORT_BY_DUE_DATE as SORT_BY_WASTE.
	 */
	public static final int SORT_BY_WASTE		= 0;
	public static final int SORT_BY_DUE_DATE	= 1;

	private boolean mOrganizeByLayout = false;
	/**
	 * Starts at GROUP_NEVER, so the constructor's setGroupPolicy(GROUP_DEVICES) gets past the
	 * equality guard and runs configureList; mSortOrder already equals SORT_BY_WASTE, so the
	 * matching setSortOrder call returns at once.
	 */
	private int mGroupPolicy = GROUP_NEVER;
	private int mSortOrder = SORT_BY_WASTE;

	private PL_TProxy mPLProxy;

	/**
	 * Nominal preview box in unscaled pixels; the renderer and createPreview both fit each drum
	 * into it keeping the drum's aspect ratio, and apply the list's scale factor only afterwards.
	 */
	private Dimension mPreviewSize = new Dimension(400, 300);
	/**
	 * While true, the renderer keeps showing previews whose size no longer matches instead of
	 * queueing new ones; clearing it repaints so mismatched previews are requested.
	 */
	private boolean mPreviewSizeAdjusting = false;
	/**
	 * Extra pixels added to both preview dimensions to give the image cell; half of it becomes the
	 * SelectionBorder inset. With 400 x 300 and 28 the preview panel prefers 428 x 328 and the
	 * border is 14 pixels on each side.
	 */
	private int mImageCellMargin = 28;

	private String mMergeQueueName;
	private Vector<MQ_TQEntryWrapper> mPressPlates;
	private LayoutsFilter		mFilter;
	private LayoutsListModel	mListModel;

	private AccumulativePreviewUpdater  mAccumulativePreviewUpdater;
	
	private EventBrokerHandler mEventBrokerHandler;

	private BG_TDimensionFormat mDimensionFormat = new BG_TDimensionFormat();

	public PL_TMQLayoutsList() {
		putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);

		setLayoutOrientation(JList.HORIZONTAL_WRAP);
		setFillsViewportHeight(true);
		// Replaced as soon as setGroupPolicy runs configureList below, which builds a renderer
		// from mDimensionFormat and the attributes of the active policy.
		setCellRenderer(
			new LayoutRenderer(
				new BG_TDimensionFormat(),
				new int[] {LayoutRenderer.SIZE, LayoutRenderer.DUE_DATE, LayoutRenderer.WASTE},
				mPreviewSize,
				mImageCellMargin
			)
		);
		// Built for the field defaults, no grouping and waste order, and likewise replaced by
		// configureList.
		setComparator(createComparator());

		mAccumulativePreviewUpdater = new AccumulativePreviewUpdater();

		mListModel = new LayoutsListModel();
		setModel(mListModel);

		// Organize by layout
		Action action;
		action = new OrganizeByLayoutAction();
		action.putValue(Action.SELECTED_KEY, Boolean.FALSE);

		// Group by
		Action groupByDevicesAction;
		Action groupBySizesAction;
		Action groupByNoneAction;

		groupByDevicesAction = new GroupByAction(GROUP_DEVICES);
		// Preselected because the constructor switches the policy to GROUP_DEVICES below;
		// setGroupPolicy then sets SELECTED_KEY on all three group actions anyway.
		groupByDevicesAction.putValue(Action.SELECTED_KEY, Boolean.TRUE);

		groupBySizesAction = new GroupByAction(GROUP_SIZES);

		groupByNoneAction = new GroupByAction(GROUP_NEVER);

		getActionMap().put(sAcOrganizeByLayout, action);
		getActionMap().put(sAcGroupByDevices, groupByDevicesAction);
		getActionMap().put(sAcGroupBySizes, groupBySizesAction);
		getActionMap().put(sAcGroupByNone, groupByNoneAction);

		// Sort by
		Action sortByWasteAction;
		Action sortByDueDateAction;

		sortByWasteAction = new SortByAction(SORT_BY_WASTE);
		sortByWasteAction.putValue(Action.SELECTED_KEY, Boolean.TRUE);

		sortByDueDateAction = new SortByAction(SORT_BY_DUE_DATE);

		getActionMap().put(sAcSortByWaste, sortByWasteAction);
		getActionMap().put(sAcSortByDueDate, sortByDueDateAction);

		// Event broker filter
		try {
			// Limits broker events to those typed "PlPlugIn"; a failure here is only printed and
			// construction goes on.
			Hashtable<String, String> ebConfig = new Hashtable<String, String>(1);
			ebConfig.put("Type", "PlPlugIn");
			BG_TEBListener.GetInstance().AddFilter(ebConfig);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// setGroupPolicy runs configureList, which installs the hash formatter, comparator,
		// renderer and section header for device grouping in one pass.
		setGroupPolicy(GROUP_DEVICES);
		setSortOrder(SORT_BY_WASTE);

		// The handler may be called on the broker's thread; it only filters and reposts events to
		// the event thread. dispose removes this listener again.
		mEventBrokerHandler = new EventBrokerHandler();
		try {
			BG_TEBListener.GetInstance().AddEBListener(mEventBrokerHandler);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		addMouseListener(new MouseClickedHandler());
	}

	public void setPLProxy(PL_TProxy iPLProxy) {
		mPLProxy = iPLProxy;
	}

	/**
	 * An equal size returns without rebuilding the renderer; otherwise the new renderer fixes its
	 * cell size from the new value. Existing previews stay: the renderer compares each icon with
	 * the new scaled size and queues a new one on mismatch unless sizing is still adjusting.
	 */
	public void setPreviewSize(Dimension previewSize) {
		if (mPreviewSize != null)
			if (mPreviewSize.equals(previewSize))
				return;

		mPreviewSize = previewSize;
		setCellRenderer(createRenderer());
	}

	public Dimension getPreviewSize() {
		return mPreviewSize;
	}

	public void setPreviewSizeIsAdjusting(boolean previewSizeAdjusting) {
		if (mPreviewSizeAdjusting == previewSizeAdjusting)
			return;

		mPreviewSizeAdjusting = previewSizeAdjusting;

		if (!mPreviewSizeAdjusting)
			repaint();
	}

	/**
	 * The action's SELECTED_KEY is updated so a checked menu item follows programmatic changes;
	 * configureList then merges the existing layouts into stacks or splits them apart.
	 */
	public void setOrganizeByLayout(boolean iOrganizeByLayout) {
		if (iOrganizeByLayout == mOrganizeByLayout)
			return;

		mOrganizeByLayout = iOrganizeByLayout;
		getActionMap().get(sAcOrganizeByLayout).putValue(Action.SELECTED_KEY, mOrganizeByLayout);
		configureList();
	}

	public boolean isOrganizeByLayout() {
		return mOrganizeByLayout;
	}

	/**
	 * Keeps exactly one group action selected and reconfigures the list; an unknown value is
	 * stored and then makes configureList throw.
	 */
	public void setGroupPolicy(int groupPolicy) {
		if (groupPolicy == mGroupPolicy)
			return;

		mGroupPolicy = groupPolicy;

		getActionMap().get(sAcGroupBySizes).putValue(Action.SELECTED_KEY, groupPolicy == GROUP_SIZES);
		getActionMap().get(sAcGroupByDevices).putValue(Action.SELECTED_KEY, groupPolicy == GROUP_DEVICES);
		getActionMap().get(sAcGroupByNone).putValue(Action.SELECTED_KEY, groupPolicy == GROUP_NEVER);

		configureList();
	}

	public int getGroupPolicy() {
		return mGroupPolicy;
	}

	/**
	 * Same pattern as setGroupPolicy: selects the matching sort action, deselects the other, and
	 * rebuilds comparator and renderer through configureList.
	 */
	public void setSortOrder(int sortOrder) {
		if (sortOrder == mSortOrder)
			return;

		mSortOrder = sortOrder;

		getActionMap().get(sAcSortByWaste).putValue(Action.SELECTED_KEY, sortOrder == SORT_BY_WASTE);
		getActionMap().get(sAcSortByDueDate).putValue(Action.SELECTED_KEY, sortOrder == SORT_BY_DUE_DATE);

		configureList();
	}

	public int getSortOrder() {
		return mSortOrder;
	}

	/**
	 * Unlike setPreviewSize this always rebuilds the renderer. SizeFormatter reads
	 * mDimensionFormat when formatting, so size section headers follow the new format too.
	 */
	public void setDimensionFormat(BG_TDimensionFormat dimensionFormat) {
		this.mDimensionFormat = dimensionFormat;
		setCellRenderer(new LayoutRenderer(dimensionFormat, getInfoAttributes(), mPreviewSize, mImageCellMargin));
	}

	/**
	 * Clearing press plates first drops the filter, then the model is emptied and any running
	 * preview worker is cancelled; new press plates and layouts must come from later calls. Broker
	 * events are compared against this name, so events for the previous queue stop reaching the
	 * model.
	 */
	public void setMergeQueueName(String mergeQueueName) {
		mMergeQueueName = mergeQueueName;

		setPressPlates(null);
		setLayouts(null);
		mAccumulativePreviewUpdater.cancel();
	}

	public String getMergeQueueName() {
		return mMergeQueueName;
	}

	/**
	 * Only replaces the filter; layouts already in the model are not filtered again. The new
	 * filter applies from the next setLayouts call or added-proposal event, and a null vector
	 * removes filtering.
	 */
	public void setPressPlates(Vector<MQ_TQEntryWrapper> pressPlates) {
		mPressPlates = pressPlates;

		LayoutsFilter filter = null;
		if (pressPlates != null) {
			filter = new LayoutsFilter();
			filter.setImages(pressPlates);
		}
		mFilter = filter;
	}

	public Vector<MQ_TQEntryWrapper> getPressPlates() {
		return mPressPlates;
	}

	/**
	 * Null empties the model. Otherwise each layout accepted by mFilter is copied into a new
	 * Hashtable, so entries the list adds later, such as "PreviewImage", land in the copy rather
	 * than the caller's map, while nested values like the "Proposal" table stay shared.
	 */
	public void setLayouts(Vector<Hashtable<String, Object>> iLayouts) {
		if (iLayouts == null) {
			mListModel.setLayouts(null);
			return;
		}

		Vector<Hashtable<String, Object>> filteredLayouts;
		filteredLayouts = new Vector<Hashtable<String, Object>>(iLayouts.size());

		Hashtable<String, Object> clientLayout;
		for (Hashtable<String, Object> serverLayout : iLayouts)
			if (mFilter == null || mFilter.include(serverLayout)) {
				clientLayout = new Hashtable<String, Object>(serverLayout);
				hoistLayoutAttributes(clientLayout);
				filteredLayouts.add(clientLayout);
			}

		mListModel.setLayouts(filteredLayouts);
	}

	/**
	 * Each step has its own try, so a failure while cancelling still lets the listener be removed.
	 */
	public void dispose() {
		// Unload threads
		try {
			mAccumulativePreviewUpdater.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Remove event broker listener
		try {
			BG_TEBListener.GetInstance().RemoveEBListener(mEventBrokerHandler);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Visibility is decided by proposal Id: the model finds the stack holding the layout,
	 * convertToView gives its on-screen index, and -1 at either step means not visible.
	 */
	private boolean isLayoutVisible(Hashtable<String, Object> layout) {
		int modelIndex = mListModel.indexOf(layout);
		if (modelIndex == -1)
			return false;

		int index = convertToView(modelIndex);
		if (index == -1)
			return false;

		return isIndexVisible(index);
	}

	/**
	 * getCellBounds returns null for an index the list cannot place, which counts as not visible;
	 * a cell only partly inside the visible rectangle counts as visible.
	 */
	private boolean isIndexVisible(int index) {
		Rectangle cellBounds = getCellBounds(index, index);
		if (cellBounds == null)
			return false;

		Rectangle visibleRect = getVisibleRect();
		if (visibleRect == null)
			return false;

		if (!cellBounds.intersects(visibleRect))
			return false;

		return true;
	}

	/**
	 * Compares proposal "Id" strings, not object identity, so a layout from a broker event finds
	 * the client copy stored in a stack. Every layout in each stack is examined, and the index of
	 * the first stack holding a match is returned. The given layout needs a non-null Id, since
	 * id.equals would throw otherwise.
	 */
	private static int indexOf(List<PL_TMQLayoutStack> layoutStacks, Hashtable<String, Object> layout) {
		String id, layoutId;
		id = (String) ((Hashtable<?, ?>) layout.get("Proposal")).get("Id");
		for (int i = 0; i < layoutStacks.size(); i++)
			for (Hashtable<String, Object> aux: layoutStacks.get(i).getLayouts()) {
				layoutId = (String) ((Hashtable<?, ?>) aux.get("Proposal")).get("Id");

				if (id.equals(layoutId))
					return i;
			}

		return -1;
	}

	private static void hoistLayoutAttributes(Hashtable<String, Object> clientLayout) {
	}

	/**
	 * setHashFormatter comes first because it rebuilds the stacks that the comparator and section
	 * renderer then act on. GROUP_NEVER removes section headers and collapsing; the other policies
	 * install a header showing the section key and its element count.
	 */
	private void configureList() {
		mListModel.setHashFormatter(createHashFormatter());
		setComparator(createComparator());
		setCellRenderer(createRenderer());

		switch (mGroupPolicy) {
		case GROUP_NEVER:
			setSectionHeaderRenderer(null);
			setSectionComparator(null);
			setCollapsible(false);
			break;
		case GROUP_SIZES:
			setSectionHeaderRenderer(new BG_TDetailedSectionHeaderListCellRenderer(new SizeFormatter(), new SectionElementCountFormatter()));
			setSectionComparator(new SizeComparator());
			setCollapsible(true);
			break;
		case GROUP_DEVICES:
			setSectionHeaderRenderer(new BG_TDetailedSectionHeaderListCellRenderer(new DeviceFormatter(), new SectionElementCountFormatter()));
			setSectionComparator(new DeviceComparator());
			setCollapsible(true);
			break;
		}
	}

	/**
	 * The grouped attribute is left out of each cell because its section header already shows it;
	 * array order is the order in which InfoPanel adds its labels.
	 */
	private int[] getInfoAttributes() {
		switch (mGroupPolicy) {
		case GROUP_NEVER:
			return new int[] {LayoutRenderer.DEVICE, LayoutRenderer.SIZE, LayoutRenderer.DUE_DATE, LayoutRenderer.WASTE};
		case GROUP_SIZES:
			return new int[] {LayoutRenderer.DEVICE, LayoutRenderer.DUE_DATE, LayoutRenderer.WASTE};
		case GROUP_DEVICES:
			return new int[] {LayoutRenderer.SIZE, LayoutRenderer.DUE_DATE, LayoutRenderer.WASTE};
		default:
			throw new RuntimeException("Unknown group policy: " + mGroupPolicy);
		}
	}

	private ListCellRenderer createRenderer() {
		return new LayoutRenderer(mDimensionFormat, getInfoAttributes(), mPreviewSize, mImageCellMargin);
	}

	/**
	 * Returns null, meaning one stack per layout, unless organizing by layout with no grouping or
	 * size grouping; under device grouping layouts are never merged. Under GROUP_SIZES the key
	 * also carries plate bounds, so layouts with the same hash but different plate sizes land in
	 * separate stacks and a stack never spans two size sections.
	 */
	private BG_IFormatter<Hashtable<String, Object>> createHashFormatter() {
		if (!mOrganizeByLayout)
			return null;

		switch (mGroupPolicy) {
		case GROUP_NEVER:
		case GROUP_SIZES:
			return new HashFormatter(mGroupPolicy);
		default:
			return null;
		}
	}

	/**
	 * The chosen order is primary and the other criterion breaks ties. When grouping, the section
	 * comparator is listed ahead of the item comparator, matching the section comparator that
	 * configureList installs.
	 */
	private Comparator<PL_TMQLayoutStack> createComparator() {
		Comparator<PL_TMQLayoutStack> stackComparator;

		BG_TCompoundComparator<PL_TMQLayoutStack> itemComparator;
		switch (mSortOrder) {
		case SORT_BY_DUE_DATE:
			itemComparator = new BG_TCompoundComparator<PL_TMQLayoutStack>(
				new DueDateComparator(),
				new WasteComparator()
			);
			break;
		case SORT_BY_WASTE:
		default:
			itemComparator = new BG_TCompoundComparator<PL_TMQLayoutStack>(
				new WasteComparator(),
				new DueDateComparator()
			);
			break;
		}

		switch (mGroupPolicy) {
		case GROUP_NEVER:
			stackComparator = itemComparator;
			break;
		case GROUP_SIZES:
			stackComparator = new BG_TCompoundComparator<PL_TMQLayoutStack>(
				new SizeComparator(),
				itemComparator
			);
			break;
		case GROUP_DEVICES:
			stackComparator = new BG_TCompoundComparator<PL_TMQLayoutStack>(
				new DeviceComparator(),
				itemComparator
			);
			break;
		default:
			throw new RuntimeException("Unknown group policy: " + mGroupPolicy);
		}

		return stackComparator;
	}

	/**
	 * Orders stacks by the plate area of their top layouts, then by width. Example: 500 x 400 and
	 * 400 x 500 both give 200000, so width decides and 400 x 500 sorts first. Missing plate bounds
	 * throw a NullPointerException.
	 */
	private static class SizeComparator implements Comparator<PL_TMQLayoutStack> {
		@Override
		public int compare(PL_TMQLayoutStack stack1, PL_TMQLayoutStack stack2) {
			Hashtable<?, ?> layout1 = stack1.getTopLayout();
			Hashtable<?, ?> layout2 = stack2.getTopLayout();

			Hashtable<?, ?> proposal1 = (Hashtable<?, ?>) layout1.get("Proposal");
			Hashtable<?, ?> proposal2 = (Hashtable<?, ?>) layout2.get("Proposal");

			Number width1 = (Number) proposal1.get("PlateBoundsWidth");
			Number height1 = (Number) proposal1.get("PlateBoundsHeight");
			Number width2 = (Number) proposal2.get("PlateBoundsWidth");
			Number height2 = (Number) proposal2.get("PlateBoundsHeight");

			int result = Double.compare(
				width1.doubleValue() * height1.doubleValue(),
				width2.doubleValue() * height2.doubleValue()
			);

			if (result == 0)
				result = Double.compare(width1.doubleValue(), width2.doubleValue());

			return result;
		}
	}

	/**
	 * Case-insensitive device order of the top layouts; a null device throws.
	 */
	private static class DeviceComparator implements Comparator<PL_TMQLayoutStack> {
		@Override
		public int compare(PL_TMQLayoutStack stack1, PL_TMQLayoutStack stack2) {
			Hashtable<?, ?> layout1 = stack1.getTopLayout();
			Hashtable<?, ?> layout2 = stack2.getTopLayout();

			Hashtable<?, ?> proposal1 = (Hashtable<?, ?>) layout1.get("Proposal");
			Hashtable<?, ?> proposal2 = (Hashtable<?, ?>) layout2.get("Proposal");

			String device1, device2;
			device1 = (String) proposal1.get("Device");
			device2 = (String) proposal2.get("Device");

			return device1.compareToIgnoreCase(device2);
		}
	}

	private static class DueDateComparator implements Comparator<PL_TMQLayoutStack> {
		@Override
		public int compare(PL_TMQLayoutStack stack1, PL_TMQLayoutStack stack2) {
			Hashtable<?, ?> layout1 = stack1.getTopLayout();
			Hashtable<?, ?> layout2 = stack2.getTopLayout();

			Hashtable<?, ?> proposal1 = (Hashtable<?, ?>) layout1.get("Proposal");
			Hashtable<?, ?> proposal2 = (Hashtable<?, ?>) layout2.get("Proposal");

			Date due1, due2;
			due1 = (Date) proposal1.get("Due");
			due2 = (Date) proposal2.get("Due");

			// A missing due date sorts after any present one, and two missing dates compare equal.
			if (due1 == null && due2 == null)
				return 0;
			if (due1 == null)
				return 1;
			if (due2 == null)
				return -1;

			return due1.compareTo(due2);
		}
	}

	/**
	 * Higher FillRate first, which is lower waste first since InfoPanel shows waste as 100 minus
	 * FillRate; fill rates 92 and 85 put the 8% stack before the 15% one.
	 */
	private static class WasteComparator implements Comparator<PL_TMQLayoutStack> {
		@Override
		public int compare(PL_TMQLayoutStack stack1, PL_TMQLayoutStack stack2) {
			// Reads the first layout of each stack rather than the top layout the other
			// comparators use.
			Hashtable<?, ?> layout1 = stack1.getLayouts().get(0);
			Hashtable<?, ?> layout2 = stack2.getLayouts().get(0);

			Hashtable<?, ?> proposal1 = (Hashtable<?, ?>) layout1.get("Proposal");
			Hashtable<?, ?> proposal2 = (Hashtable<?, ?>) layout2.get("Proposal");

			Number fillRate1, fillRate2;
			fillRate1 = (Number) proposal1.get("FillRate");
			fillRate2 = (Number) proposal2.get("FillRate");

			return -Double.compare(
				fillRate1.doubleValue(),
				fillRate2.doubleValue()
			);
		}
	}

	/**
	 * With a press-plate id set, a layout passes only if at least one of its positioned images has
	 * an "ID" in that set, so a layout with no positioned images is rejected; without a set every
	 * layout passes.
	 */
	private static class LayoutsFilter implements BG_IFilter<Hashtable<String, Object>> {
		private HashSet<String> mImageIds = null;

		public void setImages(Vector<MQ_TQEntryWrapper> pressPlates) {
			if (pressPlates == null)
				mImageIds = null;
			else {
				// Sized to the press-plate count; duplicate ids collapse into one entry.
				mImageIds = new HashSet<String>(pressPlates.size());

				String id;
				for (MQ_TQEntryWrapper entry : pressPlates) {
					id = entry.getId();

					mImageIds.add(id);
				}
			}
		}

		@Override
		public boolean include(Hashtable<String, Object> layout) {
			boolean result  = true;

			// Filter by press plates ids
			if (result && mImageIds != null) {
				result = false;

				Hashtable<?, ?> proposal = (Hashtable<?, ?>) layout.get("Proposal");

				Vector<?> iis = (Vector<?>) proposal.get("PositionedImages");

				String id;
				for (Object object : iis) {
					Hashtable<?, ?> pi = (Hashtable<?, ?>) object;
					id = (String) pi.get("ID");

					if (mImageIds.contains(id)) {
						result = true;
						break;
					}
				}
			}

			return result;
		}
	}

	/**
	 * iLayoutStacks holds the stacks in model order; iLayoutStacksMap maps hash keys to stacks and
	 * is only consulted while iHashFormatter is non-null. The inherited list sorts for display, so
	 * indexes here are model indexes.
	 */
	private static class LayoutsListModel extends AbstractListModel {
		private BG_IFormatter<Hashtable<String, Object>> iHashFormatter;
		private Hashtable<String, PL_TMQLayoutStack> iLayoutStacksMap;
		private Vector<PL_TMQLayoutStack> iLayoutStacks = new Vector<PL_TMQLayoutStack>();;

		@SuppressWarnings("unused")
		public LayoutsListModel() {
		}

		/**
		 * Finds the element cell and sets its preview.
		 * @param sheetId
		 * @param previewIcon
		 * @returns model index of the updated layout
		 */
		public int setPreviewIcon(String sheetId, ImageIcon previewIcon) {
			// Runs on the event thread from PreviewUpdater.process. The first stack holding a
			// layout with the given proposal Id gets the icon and its index is returned; -1 means
			// the sheet is no longer in the model, for example after a removal or reload.
			int index = -1;
			boolean found = false;

			Hashtable<String, Object> layout;
			String id;
			synchronized (iLayoutStacks) {
				for (int i = 0; i < iLayoutStacks.size() && !found; i++)
					for (Hashtable<?, ?> layoutTemplate : iLayoutStacks.get(i).getLayouts()) {
						layout = (Hashtable<String, Object>) layoutTemplate;

						id = (String) ((Hashtable<?, ?>) layout.get("Proposal")).get("Id");
						if (sheetId.equals(id)) {
							index = i;
							found = true;

							// Held through a SoftReference, so the garbage collector may drop
							// previews under memory pressure; the renderer then finds no image and
							// queues the layout again. A null icon removes the entry.
							if (previewIcon != null)
								layout.put("PreviewImage", new SoftReference<ImageIcon>(previewIcon));
							else
								layout.remove("PreviewImage");

							break;
						}
					}
			}

			return index;
		}

		/**
		 * Rebuilds from scratch, firing one removal for all old stacks and one addition for all
		 * new ones. With a formatter, layouts with equal keys join the stack created by the first
		 * of them, in input order.
		 */
		public void setLayouts(Vector<Hashtable<String, Object>> layouts) {
			int numberOfElements = getSize();
			if (numberOfElements > 0) {
				iLayoutStacks.clear();
				fireIntervalRemoved(this, 0, numberOfElements - 1);
			}

			if (layouts != null) {
				PL_TMQLayoutStack layoutStack;
				if (iHashFormatter != null) {
					iLayoutStacksMap = new Hashtable<String, PL_TMQLayoutStack>();

					String key;
					for (Hashtable<String, Object> layout : layouts) {
						key = iHashFormatter.getString(layout);
						layoutStack = iLayoutStacksMap.get(key);
						if (layoutStack == null) {
							layoutStack = new PL_TMQLayoutStack(layout);
							iLayoutStacksMap.put(key, layoutStack);
						}
						else
							layoutStack.addLayout(layout);
					}

					// Stack order here follows the Hashtable's iteration order, not input order;
					// display order comes from the list's comparator.
					iLayoutStacks.addAll(iLayoutStacksMap.values());
				}
				else
					for (Hashtable<String, Object> layout : layouts) {
						layoutStack = new PL_TMQLayoutStack(layout);
						iLayoutStacks.add(layoutStack);
					}
			}

			numberOfElements = getSize();
			if (numberOfElements > 0)
				fireIntervalAdded(this, 0, numberOfElements - 1);
		}

		/**
		 * Collects every layout from the current stacks and rebuilds, so switching organizing on
		 * or off regroups without fetching anything; going through setLayouts also refreshes
		 * iLayoutStacksMap whenever the new formatter is non-null.
		 */
		public void setHashFormatter(BG_IFormatter<Hashtable<String, Object>> iHashFormatter) {
			this.iHashFormatter = iHashFormatter;

			Vector<Hashtable<String, Object>> layouts = new Vector<Hashtable<String, Object>>();
			for (PL_TMQLayoutStack stack: iLayoutStacks)
				layouts.addAll(stack.getLayouts());
			setLayouts(layouts);
		}

		@Override
		public int getSize() {
			return iLayoutStacks.size();
		}

		@Override
		public Object getElementAt(int index) {
			return iLayoutStacks.get(index);
		}

		/**
		 * A layout whose proposal Id is already present is ignored. With a formatter, a matching
		 * key extends the existing stack and reports it as changed; otherwise a new stack is
		 * appended at the end.
		 */
		public void addElement(Hashtable<String, Object> layout) {
			if (indexOf(layout) != -1)
				return;

			if (iHashFormatter != null) {
				String key = iHashFormatter.getString(layout);
				PL_TMQLayoutStack layoutStack = iLayoutStacksMap.get(key);
				if (layoutStack != null) {
					layoutStack.addLayout(layout);

					// The stack's index is found again through the layout just added to it.
					int index = indexOf(layout);
					fireContentsChanged(this, index, index);
				}
				else {
					layoutStack = new PL_TMQLayoutStack(layout);
					iLayoutStacksMap.put(key, layoutStack);

					iLayoutStacks.add(layoutStack);
					int index = iLayoutStacks.size() - 1;
					fireIntervalAdded(this, index, index);
				}
			}
			else {
				PL_TMQLayoutStack layoutStack = new PL_TMQLayoutStack(layout);
				iLayoutStacks.add(layoutStack);
				int index = iLayoutStacks.size() - 1;
				fireIntervalAdded(this, index, index);
			}
		}

		/**
		 * Finds the stack by Id, so the server's copy from an event works. A stack left empty is
		 * removed from the list and, when organizing, from the map under the key computed from the
		 * given layout; otherwise it is reported as changed so its cell repaints.
		 */
		public void removeElement(Hashtable<String, Object> layout) {
			int index = indexOf(layout);
			if (index >= 0) {
				PL_TMQLayoutStack layoutStack;
				layoutStack = iLayoutStacks.get(index);
				layoutStack.removeLayout(layout);

				if (layoutStack.getLayouts().isEmpty()) {
					if (iHashFormatter != null) {
						String key = iHashFormatter.getString(layout);
						iLayoutStacksMap.remove(key);
					}

					iLayoutStacks.remove(index);
					fireIntervalRemoved(this, index, index);
				}
				else
					fireContentsChanged(this, index, index);
			}
		}

		/**
		 * Used after a stack steps to another layout: contents change while the list structure
		 * stays the same.
		 */
		public void updateElement(int index) {
			fireContentsChanged(this, index, index);
		}

		private int indexOf(Hashtable<String, Object> layout) {
			return PL_TMQLayoutsList.indexOf(iLayoutStacks, layout);
		}
	}

	/**
	 * One panel reused for every cell: getListCellRendererComponent loads it with one stack and
	 * returns it for painting. Cell size is fixed when the renderer is built, which is why
	 * changing preview size or info attributes builds a new one.
	 */
	private class LayoutRenderer extends JPanel implements ListCellRenderer {
		/**
		 * Results of getPart; PART_NONE also covers hits on the image itself.
		 */
		public static final int PART_NONE  = 0; // and the image
		public static final int PART_PREVIOUS = 1;
		public static final int PART_NEXT = 2;

		public static final int SIZE = 0;
		public static final int DUE_DATE = 1;
		public static final int WASTE = 2;
		public static final int DEVICE = 3;

		private int mImageCellWidth;
		private int mImageCellHeight;
		private int mMargin;

		private PreviewPanel mPreviewPanel;
		private InfoPanel mInfoPanel;

		public LayoutRenderer(BG_TDimensionFormat dimensionFormat, int[] infoAttributes,
			Dimension imageSize, int imageCellMargin) {
			super();
			setOpaque(false);

			// Example: preview 400 x 300 and margin 28 give a 428 x 328 image cell; subtracting
			// mMargin again yields the 400 x 300 area images are fitted into.
			mImageCellWidth = imageSize.width + imageCellMargin;
			mImageCellHeight = imageSize.height + imageCellMargin;
			mMargin = imageCellMargin;

			mPreviewPanel = new PreviewPanel();
			mInfoPanel = new InfoPanel(dimensionFormat, infoAttributes);

			setLayout(new BorderLayout());
			add(mPreviewPanel, BorderLayout.CENTER);
			add(mInfoPanel, BorderLayout.SOUTH);
		}

		/**
		 * Values that are not stacks get the panel unchanged, still loaded with the last stack it
		 * showed.
		 */
		@Override
		public Component getListCellRendererComponent(JList list,
			Object value, int index, boolean isSelected, boolean cellHasFocus) {

			if (!(value instanceof PL_TMQLayoutStack))
				return this;

			PL_TMQLayoutStack layoutStack = (PL_TMQLayoutStack) value;
			Hashtable<String, Object> layout = layoutStack.getTopLayout();

			// Start preview image update
			SoftReference<?> previewImageReference = (SoftReference<?>) layout.get("PreviewImage");
			ImageIcon previewImage = null;
			if (previewImageReference != null)
				previewImage = (ImageIcon) previewImageReference.get();

			double scaleFactor = BG_TSwingUtilities.getScaleFactor(list);
			Hashtable<?,?> proposal = (Hashtable<?,?>) layout.get("Proposal");
			double drumLength = ((Number) proposal.get("DrumLength")).doubleValue();
			double drumHeight = ((Number) proposal.get("DrumHeight")).doubleValue();

			// Fits the drum into the preview box. Example: box 400 x 300 (ratio 1.33) and drum
			// 1000 x 500 (ratio 2.0): the box ratio is smaller, so height becomes 400 / 2.0 = 200,
			// giving 400 x 200; at scale factor 2 the stored icon must be 800 x 400 or the layout
			// is queued again.
			int previewWidth  = mPreviewSize.width;
			int previewHeight = mPreviewSize.height;

			// Keep the aspect ratio
			double cellRatio = (double) (mImageCellWidth - mMargin) / (double) (mImageCellHeight - mMargin);
			double drumRatio = drumLength / drumHeight;
			if (cellRatio > drumRatio)
				previewWidth  = (int) (previewHeight * drumRatio);
			else
				previewHeight =  (int) (previewWidth / drumRatio);

			// Multiply by the current scale factor
			int scaledWidth  = (int) (previewWidth * scaleFactor);
			int scaledHeight = (int) (previewHeight * scaleFactor);

			// if "preview not available" then add the layout to the queue
			if (previewImage == null) {
				// A layout is queued each time its cell is painted without an image; the updater
				// skips ids already queued.
				mAccumulativePreviewUpdater.add(layout, scaleFactor);
			}
			// else check to see if it is wrong size
			else if (!mPreviewSizeAdjusting &&
				(scaledWidth != previewImage.getIconWidth() ||
				scaledHeight != previewImage.getIconHeight()))
				mAccumulativePreviewUpdater.add(layout, scaleFactor);
			// End preview image update

			// Selection background
			Color selectionBackground = null;
			// With the "paintInactiveSelectionBackground" client property set, as the constructor
			// does, a selected cell in an unfocused list uses the inactive selection color;
			// unselected cells pass null and get no selection frame.
			if (isSelected) {
				Boolean paintInactiveSelectionBackground;
				paintInactiveSelectionBackground = (Boolean) list.getClientProperty("paintInactiveSelectionBackground");
				if (paintInactiveSelectionBackground != null && paintInactiveSelectionBackground
					&& !BG_TFocusColor.isActive(list))
					selectionBackground = BG_TFocusColor.getInactiveSelectionBackground();
				else
					selectionBackground = list.getSelectionBackground();
			}

			// Prepare panels
			mPreviewPanel.setSelectionBorder(new SelectionBorder(
				selectionBackground,
				list.getBackground(),
				mImageCellMargin / 2 // 50% of the margins
			));

			// The unscaled fitted size goes along so ImageComponent keeps the drum's aspect ratio
			// before any image exists.
			mPreviewPanel.setPreviewImage(previewImage, new Dimension(previewWidth, previewHeight));
			mPreviewPanel.setLayoutStack(layoutStack);

			mInfoPanel.setLayout(layout);

			return this;
		}

		/**
		 * A point inside the panel counts only if, translated into the preview panel, it falls on
		 * the image or a navigation button.
		 */
		public boolean contains(int x, int y) {
			boolean contains = super.contains(x, y);
			if (contains) {
				x = x - mPreviewPanel.getX();
				y = y - mPreviewPanel.getY();
				contains = mPreviewPanel.contains(x, y);
			}

			return contains;
		}

		/**
		 * Coordinates are relative to this panel and only meaningful after it has been sized and
		 * validated to the cell, as handleMouseEvent does.
		 */
		public int getPart(int x, int y) {
			x = x - mPreviewPanel.getX();
			y = y - mPreviewPanel.getY();
			return mPreviewPanel.getPart(x, y);
		}

		/**
		 * The same fitting rule serves its preferred size and its painting, so the drawn image
		 * fills the component without distortion.
		 */
		private class ImageComponent extends JPanel {
			private ImageIcon    mImage;
			private Dimension    mImageSize;

			public ImageComponent() {
				setOpaque(false);
			}

			public void setImageIcon(ImageIcon image) {
				mImage = image;
			}

			public void setImageSize(Dimension imageSize) {
				mImageSize = imageSize;
			}

			@Override
			public Dimension getPreferredSize() {
				// Fits the image area, the cell minus its margin, to the real icon's ratio, or to
				// the expected size while no icon is set; with neither, the whole area is used.
				int w = mImageCellWidth - mMargin;
				int h = mImageCellHeight - mMargin;
				double cellRatio = (double) w / (double) h;

				if (mImage != null) {
					double imageRatio = (double) mImage.getIconWidth() / (double) mImage.getIconHeight();

					if (cellRatio > imageRatio)
						w = (int) (h * imageRatio);
					else
						h = (int) (w / imageRatio);
				}
				else if (mImageSize != null) {
					double imageRatio = (double) mImageSize.width / (double) mImageSize.height;

					if (cellRatio > imageRatio)
						w = (int) (h * imageRatio);
					else
						h = (int) (w / imageRatio);
				}

				return new Dimension(w, h);
			}

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);

				if (mImage != null) {
					// The fitted size is computed again from the icon so a newly set icon keeps
					// its own ratio.
					int w = mImageCellWidth - mMargin;
					int h = mImageCellHeight - mMargin;

					int iw = mImage.getIconWidth();
					int ih = mImage.getIconHeight();

					double cellRatio = (double) w / (double) h;
					double imageRatio = (double) iw / (double) ih;

					if (cellRatio > imageRatio)
						w = (int) (h * imageRatio);
					else
						h = (int) (w / imageRatio);

					g.drawImage(mImage.getImage(), 0, 0, w, h, null);
				}
			}
		};

		// View: Preview
		private class PreviewPanel extends JPanel {
			private JPanel		 mImageContainer;
			private ImageComponent mImageComponent;
			private PL_TMQLayoutStack mLayoutStack;

			public PreviewPanel() {
				setOpaque(false);

				mImageComponent = new ImageComponent();

				mImageContainer = new JPanel();
				mImageContainer.setOpaque(false);
				mImageContainer.setLayout(new BorderLayout());
				mImageContainer.add(mImageComponent, BorderLayout.CENTER);

				// GridBagLayout with default constraints keeps the container at its preferred size
				// and centered in the cell.
				setLayout(new GridBagLayout());

				GridBagConstraints gbc;
				gbc = new GridBagConstraints();
				gbc.anchor = GridBagConstraints.CENTER;

				add(mImageContainer, gbc);
			}

			public void setLayoutStack(PL_TMQLayoutStack layoutStack) {
				mLayoutStack = layoutStack;
			}

			public void setPreviewImage(ImageIcon previewImage, Dimension previewSize) {
				mImageComponent.setImageIcon(previewImage);
				mImageComponent.setImageSize(previewSize);
				mImageContainer.revalidate();
				revalidate();
			}

			public void setSelectionBorder(Border b) {
				mImageContainer.setBorder(b);
			}

			@Override
			public Dimension getPreferredSize() {
				return new Dimension(
					mImageCellWidth,
					mImageCellHeight
				);
			}

			/**
			 * Offsets of both the container and the image component are subtracted to test the
			 * image itself; outside it, the point still counts if it lies on a navigation button.
			 */
			public boolean contains(int x, int y) {
				int xImg;
				int yImg;

				xImg = x - mImageContainer.getX();
				yImg = y - mImageContainer.getY();
				xImg = xImg - mImageComponent.getX();
				yImg = yImg - mImageComponent.getY();

				boolean contains;
				contains = mImageComponent.contains(xImg, yImg);
				if (contains)
					return contains;

				// The navigation buttons count as a hit as well
				if (getPart(x, y) != PART_NONE)
					return true;
				return false;
			}

			/**
			 * Shares its button geometry with paintChildren, so the two must change together.
			 * Example for a 428 x 328 panel: cx is 214, the previous button spans x 179 to 211 and
			 * y 288 to 320, and the next starts at 179 + 3 + 3 + 32 = 217. Single-layout cells
			 * always give PART_NONE.
			 */
			public int getPart(int x, int y) {
				if (isStack()) {
					int frontMargin = 8; // Space to the front layout's bottom border
					int buttonSize = 32;
					int buttonSpace = 3; // Between buttons

					int cx = getWidth() / 2;
					int x1 = cx - buttonSize - buttonSpace;
					int y1 = getHeight() - buttonSize - frontMargin;

					Rectangle previousRectangle = new Rectangle(x1, y1, buttonSize, buttonSize );
					if (previousRectangle.contains(x, y))
						return PART_PREVIOUS;

					x1 = x1 + buttonSpace + buttonSpace + buttonSize;
					Rectangle nextRectangle = new Rectangle(x1, y1, buttonSize, buttonSize);
					if (nextRectangle.contains(x, y))
						return PART_NEXT;
				}

				return PART_NONE;
			}

			@Override
			protected void paintComponent(Graphics g) {
				// For stacks, draws a tilted card behind the image; it is painted before super and
				// before the children, so it lies under the image.
				if (isStack()) {
					double shadowAngle = Math.PI / 80.0;

					// Example: an image 400 wide at an angle of PI / 80 (tan about 0.0393) gives
					// 400 x 0.0393 / 2 = 7.86, truncated to 7 pixels.
					int shadowDepth = (int) (mImageComponent.getWidth() * Math.tan(shadowAngle) / 2.0);

					int w = mImageComponent.getWidth() + shadowDepth;
					int h = mImageComponent.getHeight() + shadowDepth;

					int x = (getWidth() - w) / 2;
					int y = (getHeight() - h) / 2;

					Hashtable<String, Object> layout = mLayoutStack.getTopLayout();
					Hashtable<?, ?> proposal = (Hashtable<?, ?>) layout.get("Proposal");
					double drumWidth = ((Number) proposal.get("DrumLength")).doubleValue();
					double drumHeight = ((Number) proposal.get("DrumHeight")).doubleValue();
					double plateWidth = ((Number) proposal.get("PlateBoundsWidth")).doubleValue();
					double plateHeight = ((Number) proposal.get("PlateBoundsHeight")).doubleValue();

					Graphics2D g2d = (Graphics2D) g.create();
					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g2d.rotate(shadowAngle);
					g2d.translate(shadowDepth, -shadowDepth - 1);

					Color color = new Color(0xFFE8F5);
					g2d.setColor(BG_TColor.createDesaturatedColor(color));
					g2d.fillRect(x, y, w, h);

					// The darker region scales plate bounds against the drum and sits at the
					// card's bottom-left, the corner where createPreview paints the plate area.
					int cx = (int) (w * plateWidth / drumWidth);
					int cy = (int) (h * plateHeight / drumHeight);
					g2d.setColor(BG_TColor.createDarkerColor(color, 0.06f));
					g2d.fillRect(x, y + h - cy, cx, cy);

					g2d.dispose();
				}

				super.paintComponent(g);
			}

			@Override
			protected void paintChildren(Graphics g) {
				// Buttons are painted after the children so they lie over the preview image.
				super.paintChildren(g);

				if (isStack()) {
					int frontMargin = 8; // Space to the front layout's bottom border
					int buttonSize = 32;
					int buttonSpace = 3; // Between buttons

					int cx = getWidth() / 2;
					int x1 = cx - buttonSize - buttonSpace;
					int y1 = getHeight() - buttonSize - frontMargin;

					Graphics2D g2 = (Graphics2D) g.create();
					g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

					paintButton(g2, x1, y1, buttonSize, true, mLayoutStack.hasPreviousLayout());
					x1 = x1 + buttonSpace + buttonSpace + buttonSize;
					paintButton(g2, x1, y1, buttonSize, false, mLayoutStack.hasNextLayout());

					g2.dispose();
				}
			}

			/**
			 * hasMoreLayouts false dims the shadow to 20% and lowers the ring and disk alpha, so a
			 * button with nothing in its direction looks disabled; flipped draws the left-pointing
			 * chevron.
			 */
			private void paintButton(Graphics2D g, int x, int y, int size, boolean flipped, boolean hasMoreLayouts) {
				// When BG_TSystem.QUARTZ_RENDERING is set the half-pixel shifts come in cancelling
				// pairs: shadow and inner disk are drawn shifted by -0.5, ring and arrow
				// unshifted.
				if (BG_TSystem.QUARTZ_RENDERING)
					g.translate(-0.5, -0.5);
				
				int shadowSize = 8;
				int shadowX = x - (shadowSize / 2);
				int shadowY = y - (shadowSize / 2);

				int d = size + shadowSize;

				// Four concentric ovals, each one pixel further in, with alpha 0, 0.012, 0.024 and
				// 0.036, build a shadow that darkens toward the button.
				for (int i = 0; i < shadowSize / 2; i++ ) {
					g.setPaint(new Color(0.0f, 0.0f, 0.0f, (0.01f * (float) i * 1.2f) * (hasMoreLayouts ? 1.0f : 0.2f)));
					g.fillOval(shadowX + i, shadowY + i, d - i * 2, d - i * 2);
				}

				if (BG_TSystem.QUARTZ_RENDERING)
					g.translate(0.5, 0.5);
				g.setColor(new Color(0xfa, 0xfa, 0xfa, (hasMoreLayouts ? 0xff : 0x80)));
				g.setStroke(new BasicStroke(2.0f));
				g.drawOval(x, y, size - 1, size - 1);
				if (BG_TSystem.QUARTZ_RENDERING)
					g.translate(-0.5, -0.5);

				// The dark disk is inset two pixels inside the ring; for size 32 it is 28 across.
				x += 2;
				y += 2;
				size -= 4;

				g.setColor(new Color(0, 0, 0, (hasMoreLayouts ? 0x80 : 0x30)));
				g.fillOval(x, y, size, size);

				if (BG_TSystem.QUARTZ_RENDERING)
					g.translate(0.5, 0.5);
				g.setColor(new Color(0xfa, 0xfa, 0xfa));
				g.setStroke(new BasicStroke(2.0f));

				// The chevron is 6 wide and 12 tall; for an inner size of 28 it starts 11 pixels
				// in and 7 down, and flipped ones move one pixel left.
				int arrowW = 6;
				int arrowH = 6;
				int ax = x + (size - arrowW) / 2;
				int ay = y + (size - arrowH - arrowH) / 2 - 1;

				GeneralPath arrow = new GeneralPath();
				if (flipped) {
					ax--;
					arrow.moveTo(ax + arrowW, ay);
					arrow.lineTo(ax, ay + arrowH);
					arrow.lineTo(ax + arrowW, ay + arrowH + arrowH);
				}
				else {
					arrow.moveTo(ax, ay);
					arrow.lineTo(ax + arrowW, ay + arrowH);
					arrow.lineTo(ax, ay + arrowH + arrowH);
				}

				g.draw(arrow);
			}

			private boolean isStack() {
				return mLayoutStack != null && mLayoutStack.getLayouts().size() > 1;
			}
		};

		// View: Information
		private class InfoPanel extends BG_TPageBox {
			/**
			 * All four labels are created and refreshed by setLayout, but only those listed in
			 * infoAttributes are added, in that order; unknown codes are ignored.
			 */
			private DateFormat mDateFormat;
			private BG_TDimensionFormat mDimensionFormat;
			private DecimalFormat mWasteFormat;

			private JLabel mDevice;
			private JLabel mSize;
			private JLabel mDueDate;
			private JLabel mWaste;

			public InfoPanel(BG_TDimensionFormat dimensionFormat, int[] infoAttributes) {
				setOpaque(false);

				mDateFormat = new BG_TRelativeDateFormat();
				mDimensionFormat = dimensionFormat;
				mWasteFormat = new DecimalFormat();
				mWasteFormat.setMaximumFractionDigits(1);

				mDevice  = BG_TDetailsPane.createValueComponent("");
				mDevice.setHorizontalAlignment(JLabel.CENTER);

				mSize = BG_TDetailsPane.createValueComponent("");
				mSize.setHorizontalAlignment(JLabel.CENTER);

				mDueDate = BG_TDetailsPane.createValueComponent(" ");
				mDueDate.setHorizontalAlignment(JLabel.CENTER);

				mWaste = BG_TDetailsPane.createValueComponent(" ");
				mWaste.setHorizontalAlignment(JLabel.CENTER);

				for (int attribute : infoAttributes) {
					switch (attribute) {
						case DEVICE:
							add(mDevice);
							break;
						case SIZE:
							add(mSize);
							break;
						case DUE_DATE:
							add(mDueDate);
							break;
						case WASTE:
							add(mWaste);
							break;
					}
				}
			}

			/**
			 * Overloads Container.setLayout with a different parameter type, so the panel's layout
			 * manager is untouched.
			 */
			public void setLayout(Hashtable<String, Object> layout) {
				// Get data
				Hashtable<?,?> proposal = (Hashtable<?,?>) layout.get("Proposal");

				String device = (String) proposal.get("Device");

				Number width = (Number) proposal.get("PlateBoundsWidth");
				Number height = (Number) proposal.get("PlateBoundsHeight");
				// A FillRate of 87.46 gives waste 12.54, formatted with at most one fraction digit
				// as 12.5 and passed with "%" into the localized sentence.
				double waste = 100 - ((Number) proposal.get("FillRate")).doubleValue();

				String wasteFormatted = mWasteFormat.format(waste) + "%";
				Date due = (Date) proposal.get("Due");
				String dueFormatted = "--";
				if (due != null)
					dueFormatted = mDateFormat.format(due);

				// Update
				mDevice.setText(device);
				mSize.setText(mDimensionFormat.format(width.doubleValue(), height.doubleValue()));
				mDueDate.setText(dueFormatted);
				mWaste.setText(Loc.translate("mergequeues.sentence.WASTE_PERCENTAGE", wasteFormatted));

				// A due date before now turns red; otherwise the label takes the device label's
				// color, resetting a red left from the previous cell painted with this renderer.
				if (due != null && due.before(Calendar.getInstance().getTime()))
					mDueDate.setForeground(new Color(255, 0, 0));
				else
					mDueDate.setForeground(mDevice.getForeground());

				revalidate();
			}
		};

		/**
		 * Border of the image container: a light outline, a fill in the list background under the
		 * image, and for selected cells a rounded frame in the selection color.
		 */
		private class SelectionBorder implements Border {
			private Color	mColor;
			private Color	mBackground;
			private int	 mMargin;

			public SelectionBorder(Color color, Color background, int margin) {
				mColor	   = color;
				mBackground = background;
				mMargin	   = margin;
			}

			@Override
			public Insets getBorderInsets(Component c) {
				// Half the cell margin on every side, 14 pixels with the default margin of 28.
				return new Insets(mMargin, mMargin, mMargin, mMargin);
			}

			@Override
			public boolean isBorderOpaque() {
				return true;
			}

			@Override
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
				int arcSize = 6;

				// Order matters: the outline comes first, the interior fill then covers all but
				// its outermost pixel ring, and the image is painted later by the children, on top
				// of the fill.
				Graphics2D g2d = (Graphics2D) g.create();
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				Insets b = getBorderInsets(c);

				// Draw border
				paintOutline(c, g2d, x, y, width, height);

				// Fill interior
				g2d.setColor(mBackground);
				g2d.fillRect(
					x + b.left - 1,
					y + b.top - 1,
					width - b.left - b.right + 2,
					height - b.top - b.bottom + 2
				);

				if (mColor != null) {
					// Selection background
					g2d.setColor(mColor);
					// The selection frame starts border plus padding, 4 pixels, outside the
					// interior; with insets of 14 it begins 10 pixels in from the edge and is 8
					// pixels wider than the interior.
					int border = 3;
					int padding = 1;
					int x1 = x + (b.left - border - padding);
					int y1 = y + (b.top - border - padding);
					int w1 = width - (b.left + b.right - 2 * (border + padding));
					int h1 = height - (b.top + b.bottom - 2 * (border + padding));

					if (BG_TSystem.QUARTZ_RENDERING)
						g2d.translate(-0.5, -0.5);
					
					g2d.fillRoundRect(x1, y1, w1, h1, arcSize, arcSize);

					// Punch the frame out
					int margin = border;
					x1 = x1 + margin;
					y1 = y1 + margin;
					w1 = w1 - margin - margin;
					h1 = h1 - margin - margin;

					// An inset rectangle in the background color, with a third of the arc radius,
					// punches out the filled one, leaving a frame 3 pixels wide.
					arcSize = arcSize / 3;

					g2d.setColor(mBackground);
					g2d.fillRoundRect(x1, y1, w1, h1, arcSize, arcSize);
				}

				g2d.dispose();
			}

			/**
			 * Extends 2 pixels beyond the interior on each side; after the interior fill only a
			 * 1-pixel outline stays visible.
			 */
			private void paintOutline(Component c, Graphics2D g2d, int x, int y, int width, int height) {
				Insets b = getBorderInsets(c);

				g2d.setColor(new Color(0xE0E0E0));
				g2d.fillRect(
					x + b.left - 2,
					y + b.top - 2,
					width - b.left - b.right + 2 + 2,
					height - b.top - b.bottom + 2 + 2
				);
			}
		}; // class SelectionBorder
	}; // class LayoutRenderer

	/**
	 * Carries one finished preview, keyed by proposal Id, from the worker thread to process on the
	 * event thread.
	 */
	private static class PublishedPreviewIcon {
		private String mSheetId;
		private ImageIcon mPreviewIcon;

		public PublishedPreviewIcon(String sheetId, ImageIcon previewIcon) {
			mSheetId = sheetId;
			mPreviewIcon = previewIcon;
		}

		public String getSheetId() { return mSheetId; }
		public ImageIcon getPreviewIcon() { return mPreviewIcon; }
	}

	/**
	 * A worker lives until its queue drains: poll and flush set mLayoutsQueue to null, after which
	 * add returns false and AccumulativePreviewUpdater must start a new worker. Queue and finished
	 * state are guarded by this object's lock.
	 */
	private class PreviewUpdater extends SwingWorker<Void, PublishedPreviewIcon> {
		private double mScaleFactor;
		/**
		 * getCellBounds, reached through isLayoutVisible, can run the cell renderer while the list
		 * lays itself out, and the renderer calls back into add on the same thread; the lock is
		 * reentrant, so this flag makes such nested calls return true without changing the queue
		 * the loop is walking.
		 */
		private boolean mInsideAddMethod;
		private ArrayList<Hashtable<String, Object>> mLayoutsQueue =
			new ArrayList<Hashtable<String, Object>>();

		public PreviewUpdater() {
		}
		
		/**
		 * Returns false only when the worker has finished; layouts already queued, matched by
		 * proposal Id, are not added twice.
		 */
		public synchronized boolean add(Vector<Hashtable<String, Object>> layouts, double scaleFactor) {
			// Already finished?
			if (mLayoutsQueue == null)
				return false;
			
			// Reentrant?
			if (mInsideAddMethod)
				return true;
			
			mInsideAddMethod = true;
			try {
				// The latest factor applies to every preview built from now on, including those
				// queued earlier.
				mScaleFactor = scaleFactor;
			
				// Drop queued layouts that are not visible, up to the first visible one
				ArrayList<Hashtable<String, Object>> toRemove = null;
				// Trims stale work from the front: queued layouts that are off screen are dropped
				// up to the first visible one, while layouts in the new batch are skipped and
				// kept. Example: for a queue A, B, C, D where only C is visible, A and B are
				// dropped and D stays.
				loop:
					for (Hashtable<String, Object> candidate : mLayoutsQueue) {
						if (layouts.contains(candidate))
							continue;
		
						if (isLayoutVisible(candidate))
							break loop;
		
						if (toRemove == null)
							toRemove = new ArrayList<Hashtable<String, Object>>();
						
						toRemove.add(candidate);
					}
				if (toRemove != null)
					mLayoutsQueue.removeAll(toRemove);
			} finally {
				mInsideAddMethod = false;
			}
			
			// Append new ones, skipping those already queued
			for (Hashtable<String, Object> layout : layouts)
				if (indexOf(mLayoutsQueue, layout) == -1)
					mLayoutsQueue.add(layout);
				
			return true;
		}

		public synchronized void remove(Vector<Hashtable<String, Object>> layouts) {
			if (mLayoutsQueue != null) {
				int index;
				for (Hashtable<String, Object> layout : layouts) {
					index = indexOf(mLayoutsQueue, layout);
					if (index >= 0)
						mLayoutsQueue.remove(index);
				}
			}
		}

		/**
		 * Runs on a worker thread until poll reports no work; a failure on one layout is printed
		 * and the loop moves on to the next.
		 */
		@Override
		protected Void doInBackground() throws Exception {
			Vector<String> iids;
			Hashtable<String, Image> iid2image;
			Hashtable<?, ?> proposal;
			Vector<?> iis;

			while (true) {
				Hashtable<String, Object> layout;
				layout = poll();
				if (layout == null)
					break;

				// cancel(true) interrupts this thread; both this check and the
				// InterruptedException from waitForAll flush the queue and end the worker, so a
				// cancelled worker refuses later add calls.
				try {
					// Is it still valid?
					if (Thread.interrupted()) {
						flush();
						return null;
					}

					proposal = (Hashtable<?, ?>) layout.get("Proposal");
					String sheetId = (String) proposal.get("Id");

					// Get image ids
					iis = (Vector<?>) proposal.get("PositionedImages");
					iids = new Vector<String>(iis.size());
					for (int i = 0; i < iis.size(); i++)
						iids.add((String) ((Hashtable<?, ?>) iis.get(i)).get("ID"));

					Hashtable<?, ?> id2bytes;
					// Needs setPLProxy to have been called; with a null proxy this throws, the
					// error is printed and the layout gets no preview.
					id2bytes = mPLProxy.FetchMQImgPreviews(iids);

					// Wait
					MediaTracker mt = new MediaTracker(PL_TMQLayoutsList.this);
					iid2image = new Hashtable<String, Image>(id2bytes.size());

					Image image;
					for (Map.Entry<?, ?> entry : id2bytes.entrySet()) {
						image = Toolkit.getDefaultToolkit().createImage((byte[]) entry.getValue());
						mt.addImage(image, 0);

						iid2image.put((String) entry.getKey(), image);
					}
					// Toolkit decoding is asynchronous, so the worker blocks until every image has
					// loaded or failed before composing.
					mt.waitForAll();

					ImageIcon previewImage;
					previewImage = createPreview(layout, iid2image, mScaleFactor);
					publish(new PublishedPreviewIcon(sheetId, previewImage));
				} catch (InterruptedException e) {
					flush();
					return null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		/**
		 * Runs on the event thread with batches of published previews. Each is stored in the
		 * model, but only a cell that is on screen is repainted; others show their preview when
		 * next painted.
		 */
		@Override
		protected void process(List<PublishedPreviewIcon> chunks) {
			int index;

			for (PublishedPreviewIcon publishedPreviewIcon : chunks) {
				// Update list model
				index = mListModel.setPreviewIcon(
					publishedPreviewIcon.getSheetId(),
					publishedPreviewIcon.getPreviewIcon()
				);

				if (index >= 0) {
					// -1 means the stack is not currently shown in the list.
					index = convertToView(index);

					// Is current cell in visible area?
					if (index >= 0 && isIndexVisible(index)) {
						// Invalidate the rectangle
						Rectangle rect = getCellBounds(index, index);
						repaint(rect);
					}
				}
			}
		}

		/**
		 * Same Id matching as the outer indexOf, over a flat queue of layouts.
		 */
		private int indexOf(List<Hashtable<String, Object>> layouts, Hashtable<String, Object> layout) {
			String id, layoutId;
			id = (String) ((Hashtable<?, ?>) layout.get("Proposal")).get("Id");
			for (int i = 0; i < layouts.size(); i++) {
				layout = layouts.get(i);
				layoutId = (String) ((Hashtable<?, ?>) layout.get("Proposal")).get("Id");

				if (id.equals(layoutId))
					return i;
			}

			return -1;
		}

		private synchronized void flush() {
			mLayoutsQueue = null;
		}

		/**
		 * Finding the queue empty and marking the worker finished happen under one lock, so a
		 * concurrently added layout either lands before the check and is processed, or finds the
		 * worker finished and starts a new one.
		 */
		private synchronized Hashtable<String, Object> poll() {
			if (mLayoutsQueue == null)
				return null;

			if (mLayoutsQueue.isEmpty()) {
				mLayoutsQueue = null;
				return null;
			}

			return mLayoutsQueue.remove(0);
		}

		/**
		 * Maps image pixels to drum units: scale is the placed width over the image's pixel width,
		 * so a 200-pixel image placed 100 units wide uses 0.5. The translate by h and the negative
		 * y scale flip the image, because the preview draws with y pointing up.
		 */
		private AffineTransform getAffineTransform(Image img, Hashtable<String, Object> positionedImage, double margin) {
			double x = ((Number) positionedImage.get("PositionX")).doubleValue();
			double y = ((Number) positionedImage.get("PositionY")).doubleValue();
			double w = ((Number) positionedImage.get("Width")).doubleValue();
			double h = ((Number) positionedImage.get("Height")).doubleValue();

			boolean rotated = false;
			int rotate = ((Number) positionedImage.get("Rotate")).intValue();
			// Only a Rotate value of exactly 90 turns the image, by -90 degrees after shifting it
			// up by w; any other value draws unrotated.
			if (rotate == 90)
				rotated = true;

			// Calculate the scale
			double scale = w / img.getWidth(null);

			AffineTransform transform = new AffineTransform();
			transform.translate(x, y);

			if (rotated) {
				transform.translate(0, w);
				transform.rotate(Math.toRadians(-rotate));
			}

			transform.translate(0.0, h);
			transform.scale(+scale, -scale);
			
			return transform;
		}

		/**
		 * Unless BG_TSystem.QUARTZ_RENDERING is set, the corners go to device space, are snapped
		 * to whole pixels and mapped back, so clip edges fall on pixel boundaries. floor(v + 0.25)
		 * rounds up only from .75: 10.8 becomes 11, 10.7 becomes 10.
		 */
		private void clip(Graphics2D g, Rectangle2D clipRectangle) {
			if (BG_TSystem.QUARTZ_RENDERING)
				g.clip(clipRectangle);
			else {
				AffineTransform transform = g.getTransform();
				
				double[] src = new double[4];
				src[0] = clipRectangle.getMinX();
				src[1] = clipRectangle.getMinY();
				src[2] = clipRectangle.getMaxX();
				src[3] = clipRectangle.getMaxY();
				
				double[] dst = new double[4];
				transform.transform(src, 0, dst, 0, 2);
				dst[0] = Math.floor(dst[0] + 0.25);
				dst[1] = Math.floor(dst[1] + 0.25);
				dst[2] = Math.floor(dst[2] + 0.25);
				dst[3] = Math.floor(dst[3] + 0.25);
				
				try {
					transform.inverseTransform(dst, 0, src, 0, 2);
				} catch (NoninvertibleTransformException e) {
					e.printStackTrace();
				}
				
				g.clip(new Rectangle2D.Double(src[0], src[1], src[2] - src[0], src[3] - src[1]));
			}
		}


		/**
		 * Swaps width and height for 90-degree placements and grows both by margin, which
		 * createPreview sets to one output pixel in drum units, or to 0 when
		 * BG_TSystem.QUARTZ_RENDERING is set.
		 */
		private Rectangle2D getRectangle(Hashtable<String, Object> positionedImage, double margin) {
			double x = ((Number) positionedImage.get("PositionX")).doubleValue();
			double y = ((Number) positionedImage.get("PositionY")).doubleValue();
			double w = ((Number) positionedImage.get("Width")).doubleValue();
			double h = ((Number) positionedImage.get("Height")).doubleValue();

			boolean rotated = false;
			int rotate = ((Number) positionedImage.get("Rotate")).intValue();
			if (rotate == 90)
				rotated = true;

			Rectangle2D.Double rectangle = new Rectangle2D.Double();
			rectangle.x = x;
			rectangle.y = y;
			rectangle.width = (rotated ? h : w);
			rectangle.height = (rotated ? w : h);

			rectangle.width = rectangle.width + margin;
			rectangle.height = rectangle.height + margin;
			
			return rectangle;
		}

		/**
		 * delta is in output pixels and becomes drum units by dividing by the drum-to-pixel scale;
		 * at 0.25 pixels per unit, 1 pixel shrinks each side by 4 units.
		 */
		private Rectangle2D shrink(Rectangle2D rectangle, double delta, double scale) {
			delta = delta / scale;
			return new Rectangle2D.Double(
				rectangle.getX() + delta,
				rectangle.getY() + delta,
				rectangle.getWidth() - 2 * delta,
				rectangle.getHeight() - 2 * delta
			);
		}

		/**
		 * Draws background, plate area and then each positioned image inside a 1-pixel frame, or
		 * an empty framed placeholder when no bytes came back for its id.
		 */
		private ImageIcon createPreview(Hashtable<String, Object> layout, Hashtable<String, Image> iid2image, double scaleFactor) {
			Hashtable<?, ?> proposal = (Hashtable<?, ?>) layout.get("Proposal");
			double drumWidth = ((Number) proposal.get("DrumLength")).doubleValue();
			double drumHeight = ((Number) proposal.get("DrumHeight")).doubleValue();
			double plateWidth = ((Number) proposal.get("PlateBoundsWidth")).doubleValue();
			double plateHeight = ((Number) proposal.get("PlateBoundsHeight")).doubleValue();

			int componentWidth  = mPreviewSize.width;
			int componentHeight = mPreviewSize.height;

			// Create Image
			int scale = 1;
			// The preview is drawn at twice the size here and averaged back down at the end.
			if (!BG_TSystem.QUARTZ_RENDERING)
				scale = 2; // Oversample for sake of image quality

			// Keep the aspect ratio
			double componentRatio = (double) componentWidth / (double) componentHeight;
			double drumRatio = drumWidth / drumHeight;
			// Same fit as the renderer, so the final icon matches the size it checks: box 400 x
			// 300, drum 1000 x 500, factor 1 and oversampling 2 give an 800 x 400 image and a 400
			// x 200 icon.
			if (componentRatio > drumRatio)
				componentWidth  = (int) (componentHeight * drumRatio);
			else
				componentHeight = (int) (componentWidth / drumRatio);

			// Multiply by the current scale factor
			int imageWidth = (int) (componentWidth * scale * scaleFactor);
			int imageHeight = (int) (componentHeight * scale * scaleFactor);

			BufferedImage image = new BufferedImage(
				imageWidth,
				imageHeight,
				BufferedImage.TYPE_INT_RGB
			);
			Graphics2D g2d = image.createGraphics();

			try {
				Color color;

				g2d.setRenderingHint(
					RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BICUBIC
				);

				g2d.setRenderingHint(
					RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON
				);

				color = new Color(0xFFE8F5);
				color = BG_TColor.createDesaturatedColor(color);
				color = BG_TColor.createLighterColor(color, 0.7f);
				g2d.setColor(color);
				g2d.fillRect(0, 0, imageWidth, imageHeight);

				double compWidth = imageWidth;
				double compHeight = imageHeight;
				double drumRatio2 = drumHeight / drumWidth;
				double bufferRatio = compHeight / compWidth;

				double margin = 0.0;
				if (!BG_TSystem.QUARTZ_RENDERING)
					margin = 1.0;
				double scale2 = 1;

				double translateX = 0.0, translateY = 0.0;

				// Fits the drum into the oversampled image leaving margin pixels spare and centers
				// it on the other axis. In the example both ratios are 0.5, so scale2 = (800 - 1)
				// / 1000 = 0.799 and translateY = (400 - 500 x 0.799) / 2 = 0.25.
				if (drumRatio2 > bufferRatio) {
					scale2 = (compHeight - margin) / drumHeight;
					translateX += -0.0 + (compWidth - (drumWidth * scale2)) / 2.0;
				}
				else {
					scale2 = (compWidth - margin) / drumWidth;
					translateY += (compHeight - (drumHeight * scale2)) / 2.0;
				}

				// Drum interior color
				g2d.translate(translateX, -translateY);
				// Afterwards the drum origin is the image's bottom-left corner and y grows upward,
				// matching the flipped image transforms.
				g2d.translate(0.0, compHeight);
				g2d.scale(+scale2, -scale2);
				g2d.setColor(new Color(0xFFE8F5));
				// The plate area starts 10 units beyond the origin so it bleeds past the
				// bottom-left edges, and grows by one pixel plus the margin, both in drum units.
				g2d.fill(new Rectangle2D.Double(
					-10, -10,
					plateWidth + 10.0 + 1 / scale2 + margin / scale2,
					plateHeight + 10.0 + 1 / scale2 + margin / scale2
				));
				
				// Paint images
				Hashtable<String, Object> propositionImage;
				Vector<?> positionedImages = (Vector<?>) proposal.get("PositionedImages");
				String id;
				boolean testStrip;
				Image img;
				AffineTransform at;

				// Express the margin in drum units
				if (!BG_TSystem.QUARTZ_RENDERING)
					margin = margin / scale2;
				
				for (Object object : positionedImages) {
					propositionImage = (Hashtable<String, Object>) object;
					id = (String) propositionImage.get("ID");
					// Anything but Boolean.FALSE, including a missing "TestStrip" entry, counts as
					// a test strip and gets a translucent overlay.
					testStrip = !Boolean.FALSE.equals(propositionImage.get("TestStrip"));
					img = iid2image.get(id);
					
					// At the very least a marker is drawn (image not yet available)
					Rectangle2D rectangle = getRectangle(propositionImage, margin);
					// The frame color fills the whole rectangle; the white backing and image are
					// then clipped to the rectangle shrunk by one pixel, leaving the frame
					// visible. The old clip is restored so the next placement is not clipped to
					// this one.
					if (img != null) {
						// Draw border
						g2d.setColor(new Color(0xEBD9DD));
						g2d.fill(rectangle);

						// Shrink for color and image
						Rectangle2D innerRectangle = shrink(rectangle, 1.0, scale2);

						// Clip region of the image
						Shape oldClip = g2d.getClip();
						clip(g2d, innerRectangle);

						// Fill color of the image
						g2d.setColor(Color.WHITE);
						g2d.fill(rectangle);

						// Render the image
						at = getAffineTransform(img, propositionImage, margin);
						g2d.drawImage(img, at, null);

						if (testStrip) {
							// Render test strip
							g2d.setComposite(AlphaComposite.SrcAtop);
							g2d.setColor(new Color(255, 232, 245, 164));
							g2d.fill(rectangle);
						}

						// Restore old clip region
						g2d.setClip(oldClip);
					}
					else {
						// Draw border
						g2d.setColor(new Color(0xEBD9DD));
						// Placeholder for a missing image: frame plus white interior.
						g2d.fill(rectangle);

						// Shrink for color
						Rectangle2D innerRectangle = shrink(rectangle, 1.0, scale2);

						// Fill color of the image
						g2d.setColor(Color.WHITE);
						g2d.fill(innerRectangle);

						if (testStrip) {
							g2d.setComposite(AlphaComposite.SrcAtop);
							g2d.setColor(new Color(255, 232, 245, 164));
							g2d.fill(rectangle);
						}
					}
				}
			} catch (Exception e) {
				// A drawing failure is printed and the partly drawn image is still returned and
				// published.
				e.printStackTrace();
			} finally {
				g2d.dispose();
			}

			Image previewImage = image;
			if (scale != 1)
				previewImage = image.getScaledInstance(imageWidth / scale, imageHeight / scale, Image.SCALE_AREA_AVERAGING);

			return new ImageIcon(previewImage);
		}
	}; // class PreviewUpdater

	/**
	 * Keeps at most one current worker; its synchronized methods share this object's lock when
	 * creating, feeding, pruning or cancelling it.
	 */
	private class AccumulativePreviewUpdater {
		private PreviewUpdater mPreviewUpdater;
		
		public AccumulativePreviewUpdater() {
		}
		
		public void add(Hashtable<String, Object> layout, double scaleFactor) {
			Vector<Hashtable<String, Object>> layouts;
			layouts = new Vector<Hashtable<String, Object>>();
			layouts.add(layout);

			add(layouts, scaleFactor);
		}

		/**
		 * A new worker is made when none exists or the current one has finished, which is when its
		 * add returns false; execute runs once per worker, right after its first batch is queued.
		 */
		public synchronized void add(Vector<Hashtable<String, Object>> layouts, double scaleFactor) {
			boolean startPreviewUpdater = false;
			
			// Starts the updater
			if (mPreviewUpdater == null) {
				mPreviewUpdater = new PreviewUpdater();
				startPreviewUpdater = true;
			}
			
			// Add new layout bucket
			if (!mPreviewUpdater.add(layouts, scaleFactor)) {
				mPreviewUpdater = new PreviewUpdater();
				mPreviewUpdater.add(layouts, scaleFactor);
				startPreviewUpdater = true;
			}
			
			// Start processing
			if (startPreviewUpdater)
				mPreviewUpdater.execute();			
		}

		public synchronized void remove(Vector<Hashtable<String, Object>> layouts) {
			// Remove layout from processing
			if (mPreviewUpdater == null)
				return;

			mPreviewUpdater.remove(layouts);
		}
		
		/**
		 * cancel(true) interrupts the worker, which then flushes its queue; dropping the reference
		 * makes the next add start a fresh worker.
		 */
		public synchronized void cancel() {
			// Finish updater
			if (mPreviewUpdater  != null) {
				mPreviewUpdater.cancel(true);
				mPreviewUpdater = null;
			}
		}
	}; // class AccumulativePreviewUpdater
	
	/**
	 * Both press and click are hit-tested, but only a press steps the stack; a click over a button
	 * is consumed without stepping.
	 */
	private class MouseClickedHandler extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			handleMouseEvent(e, true);
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			handleMouseEvent(e, false);
		}

		private void handleMouseEvent(MouseEvent e, boolean isMousePressed) {
			if (e.getButton() != MouseEvent.BUTTON1)
				return;

			// Hit test
			int index = locationToIndex(e.getPoint());

			if (index < 0 || index >= getModel().getSize())
				return;

			CellRendererPane cellRendererPane = getCellRendererPane();
			ListCellRenderer listCellRenderer = getCellRenderer();
			if (listCellRenderer == null || cellRendererPane == null)
				return;

			// index is an on-screen index; the element comes from the list's own model, while
			// mListModel is notified through convertToModel below.
			Object  element =  getModel().getElementAt(index);
			boolean isSelected = false;
			boolean cellHasFocus = false;

			Component component;
			// The renderer runs again for this cell, unselected, to lay out a panel whose button
			// positions match the painted cell; like painting, this may queue a preview.
			component = listCellRenderer.getListCellRendererComponent(
				PL_TMQLayoutsList.this,
				element,
				index,
				isSelected,
				cellHasFocus
			);

			if (!(component instanceof LayoutRenderer))
				return;

			// The component needs a parent in the renderer pane for validation to lay out its
			// children.
			if (component.getParent() != cellRendererPane)
				cellRendererPane.add(component);

			Rectangle bounds; 
			bounds = PL_TMQLayoutsList.this.getCellBounds(index, index);
			// Sized to the cell and validated so child positions are real before getPart; event
			// coordinates are then made cell-relative.
			component.setBounds(0, 0, (int) bounds.getWidth(), (int) bounds.getHeight());
			component.validate();

			int property;
			property = ((LayoutRenderer) component).getPart(
				e.getX() - bounds.x,
				e.getY() - bounds.y
			);

			switch (property) {
			case LayoutRenderer.PART_NONE:
				break;
			case LayoutRenderer.PART_PREVIOUS:
				// The model reports the stack as changed so the cell repaints with its new top
				// layout.
				if (isMousePressed) {
					PL_TMQLayoutStack layoutStack;
					layoutStack = (PL_TMQLayoutStack) element;

					if (layoutStack.hasPreviousLayout()) {
						layoutStack.previousLayout();

						int modelIndex;
						modelIndex = PL_TMQLayoutsList.this.convertToModel(index);
						mListModel.updateElement(modelIndex);
					}
				}
				e.consume();
				break;
			case LayoutRenderer.PART_NEXT:
				if (isMousePressed) {
					PL_TMQLayoutStack layoutStack;
					layoutStack = (PL_TMQLayoutStack) element;

					if (layoutStack.hasNextLayout()) {
						layoutStack.nextLayout();

						int modelIndex;
						modelIndex = PL_TMQLayoutsList.this.convertToModel(index);
						mListModel.updateElement(modelIndex);
					}
				}
				e.consume();
				break;
			}
		}

		/**
		 * Returns the CellRendererPane the list's UI installs as a child, or null, in which case
		 * mouse handling does nothing.
		 */
		private CellRendererPane getCellRendererPane() {
			CellRendererPane cellRendererPane = null;

			Component[] components = getComponents();
			int i = 0;
			while (i < components.length) {
				Component component = components[i];

				if (component instanceof CellRendererPane) {
					cellRendererPane = (CellRendererPane) components[i];
					break;
				}

				i++;
			}

			return cellRendererPane;
		}
	};

	/**
	 * One action per sort order; the constructor throws for an unknown order while fetching its
	 * localized name.
	 */
	private class SortByAction extends AbstractAction {
		private int mOrderPolicy;

		public SortByAction(int orderPolicy) {
			super();

			mOrderPolicy = orderPolicy;

			String name;
			name = getOrderByName(orderPolicy);
			putValue(Action.NAME, name);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// setSortOrder also deselects the other sort action, so the pair acts like radio
			// items; if the order is already current, only this action's selection is set.
			putValue(Action.SELECTED_KEY, Boolean.TRUE);
			setSortOrder(mOrderPolicy);
		}

		private String getOrderByName(int orderPolicy) {
			String name;
			switch (orderPolicy) {
			case SORT_BY_WASTE:
				name = Loc.translate("mergequeues.mi.WASTE");
				break;
			case SORT_BY_DUE_DATE:
				name = Loc.translate("mergequeues.mi.DUE_DATE");
				break;
			default:
				throw new RuntimeException("Unknown sort order: " + orderPolicy);
			}

			return name;
		}
	}

	/**
	 * Toggles organizing; setOrganizeByLayout writes the new state back to this action's
	 * SELECTED_KEY.
	 */
	private class OrganizeByLayoutAction extends AbstractAction {
		public OrganizeByLayoutAction() {
			super();
			putValue(Action.NAME, Loc.translate("mergequeues.mi.ORGANIZE_BY_LAYOUT"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			setOrganizeByLayout(!isOrganizeByLayout());
		}
	};

	private class GroupByAction extends AbstractAction {
		private int mGroupPolicy;

		public GroupByAction(int groupPolicy) {
			super();

			mGroupPolicy = groupPolicy;

			String name;
			name = getGroupByName(groupPolicy);
			putValue(Action.NAME, name);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Same radio pattern as SortByAction, over the three group policies.
			putValue(Action.SELECTED_KEY, Boolean.TRUE);
			setGroupPolicy(mGroupPolicy);
		}

		private String getGroupByName(int groupPolicy) {
			String name;
			switch (groupPolicy) {
			case GROUP_NEVER:
				name = Loc.translate("mergequeues.mi.NONE");
				break;
			case GROUP_SIZES:
				name = Loc.translate("mergequeues.mi.SIZE");
				break;
			case GROUP_DEVICES:
				name = Loc.translate("mergequeues.mi.DEVICE");
				break;
			default:
				throw new RuntimeException("Unknown group policy: " + groupPolicy);
			}

			return name;
		}
	}

	/**
	 * Applies one broker event on the event thread; the type is checked again although
	 * EventBrokerHandler only posts events that passed that check.
	 */
	private class EventHandler implements Runnable {
		private Hashtable<?, ?> mEvent;

		public EventHandler(Hashtable<?, ?> event) {
			mEvent = event;
		}

		@Override
		public void run() {
			Object cns = mEvent.get("Type");
			if (!"PlPlugIn".equals(cns))
				return;

			Object operation = mEvent.get("Operation");
			Hashtable<String, Object> serverMppinst;

			if ("mq-mpproposaladded".equals(operation)) {
				serverMppinst = (Hashtable<String, Object>) mEvent.get("mppinst");

				// Added proposals pass through the current filter and are copied before being
				// added, as in setLayouts; addElement ignores an Id already in the model.
				if (mFilter == null || mFilter.include(serverMppinst)) {
					// Hoist layout attributes
					Hashtable<String, Object> clientMppinst;
					clientMppinst = new Hashtable<String, Object>(serverMppinst);

					hoistLayoutAttributes(clientMppinst);
					mListModel.addElement(clientMppinst);

					Vector<Hashtable<String, Object>> mppInsts;
					mppInsts = new Vector<Hashtable<String, Object>>(1);
					mppInsts.add(clientMppinst);
				}
			}
			else if ("mq-mpproposalremoved".equals(operation)) {
				// Uses the server's map as delivered; the model and the preview queue both match
				// it to their own copies by proposal Id.
				serverMppinst = (Hashtable<String, Object>) mEvent.get("mppinst");
				mListModel.removeElement(serverMppinst);

				// Remove from pipeline
				Vector<Hashtable<String, Object>> mppInsts =
					new Vector<Hashtable<String, Object>>(1);
				mppInsts.add(serverMppinst);
				mAccumulativePreviewUpdater.remove(mppInsts);
			}
		}
	}
	
	/**
	 * Runs on the broker's calling thread and touches no Swing component: it checks type,
	 * operation and queue id, then reposts the event with invokeLater.
	 */
	private class EventBrokerHandler implements EB_IHandler {
		@Override
		public void HandleEvent(Hashtable<?, ?> event) {
			Object cns = event.get("Type");
			if (!"PlPlugIn".equals(cns))
				return;

			Object operation = event.get("Operation");
			Hashtable<?, ?> serverMppinst;

			if ("mq-mpproposaladded".equals(operation) ||
				"mq-mpproposalremoved".equals(operation)
			) {
				// Check merge queue name
				serverMppinst = (Hashtable<?, ?>) event.get("mppinst");
				String mergeQueueName;
				mergeQueueName = (String) serverMppinst.get("mq-id");
				
				// Nothing is dispatched before a queue name is set; "@@ALL_MERGE_QUEUES@@" accepts
				// events from every queue, otherwise the event's "mq-id" must match exactly.
				if (mMergeQueueName != null &&
					(
						mMergeQueueName.equals(mergeQueueName) ||
						mMergeQueueName.equals("@@ALL_MERGE_QUEUES@@")
					)
				)
					// Dispatch event
					SwingUtilities.invokeLater(new EventHandler(event));
			}
		}
	}
	
	/**
	 * Size section titles, formatted with mDimensionFormat as it stands when the header is drawn.
	 */
	private class SizeFormatter implements BG_IFormatter<PL_TMQLayoutStack> {
		@Override
		public String getString(PL_TMQLayoutStack layoutStack) {
			Hashtable<String, Object> layout = layoutStack.getTopLayout();
			Hashtable<?, ?> proposal = (Hashtable<?, ?>) layout.get("Proposal");
			Number w = (Number) proposal.get("PlateBoundsWidth");
			Number h = (Number) proposal.get("PlateBoundsHeight");

			return mDimensionFormat.format(w.doubleValue(), h.doubleValue());
		}
	}

	private class DeviceFormatter implements BG_IFormatter<PL_TMQLayoutStack> {
		@Override
		public String getString(PL_TMQLayoutStack layoutStack) {
			Hashtable<String, Object> layout = layoutStack.getTopLayout();
			Hashtable<?, ?> proposal = (Hashtable<?, ?>) layout.get("Proposal");
			return (String) proposal.get("Device");
		}
	}

	/**
	 * Header suffix such as "(3)", from the inherited getSectionElementCount.
	 */
	private class SectionElementCountFormatter implements BG_IFormatter<PL_TMQLayoutStack> {
		@Override
		public String getString(PL_TMQLayoutStack section) {
			int count = getSectionElementCount(section);

			return "(" + String.valueOf(count) + ")";
		}
	}
	
	/**
	 * Builds the model's stacking key from the proposal's "Hash", extended under GROUP_SIZES with
	 * "/", width, "x" and height as the numbers print. A layout without a hash yields null, which
	 * Hashtable rejects with a NullPointerException when stacks are built.
	 */
	private class HashFormatter implements BG_IFormatter<Hashtable<String, Object>> {
		private int mGroupPolicy;
	
		public HashFormatter(int groupPolicy) {
			mGroupPolicy = groupPolicy;
		}
	
		@Override
		public String getString(Hashtable<String, Object> layout) {
			Hashtable<?, ?> proposal = (Hashtable<?, ?>) layout.get("Proposal");
			String hash = (String) proposal.get("Hash");
	
			if (mGroupPolicy == GROUP_SIZES) {
				Number w = (Number) proposal.get("PlateBoundsWidth");
				Number h = (Number) proposal.get("PlateBoundsHeight");
	
				if (hash != null)
					hash = hash + "/" + w + "x" + h;
			}
	
			return hash;
		}
	}
}
