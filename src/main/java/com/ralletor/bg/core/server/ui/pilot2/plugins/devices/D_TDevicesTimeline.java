/*
 * Shows one row per device, each drawing that device's job queue as bars on a horizontal time
 * axis, with a time ruler and a current-time marker painted over the list. Plugins looked up by
 * device category supply each queue model, gap provider and coloring evaluator, and the one
 * TimelineRenderer is reconfigured with them before every paint and every hit test. Entry
 * selection lives in a separate queue selection model driven by mouse and arrow-key actions.
 * Dragging selected entries starts a transfer whose drop reorders or requeues jobs through the
 * device and plate proxies, while dragging empty space pans the origin time.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TPartialResultException;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TColor;
import com.ralletor.bg.core.server.ui.general.BG_TCompoundComparator;
import com.ralletor.bg.core.server.ui.general.BG_TEmptyListSelectionModel;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TSeparatedList;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTransferHandler;
import com.ralletor.bg.core.server.ui.general.animation.BG_TAbstractAnimator;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;
import com.dorviza.server.dev.clt.DEV_EHttpException;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Rows are DEV_TDevice elements ordered by category and then by name; the section comparator also
 * groups by category, and each section header paints as a blank strip.
 */
public class D_TDevicesTimeline extends BG_TSeparatedList<DEV_TDevice>
{

	private DragSourceHandler mDragSourceHandler;
	private DragStartHandler mDragStartHandler;
	/**
	 * Device list model; its indexOf gives the row order that QueueEntryComparator and
	 * ensureQueueEntryIsVisible rely on.
	 */
	private D_TDevicesListModel mListModel;
	/**
	 * Holds the selected queue entries plus their anchor and lead. The list's own row selection
	 * model is an empty one, so all visible selection comes from here.
	 */
	private D_TQueueSelectionModel mSelectionModel;
	private D_IPluginProvider mPluginProvider;

	/**
	 * Coloring rules per device category, handed by reference to the renderer and to the drag
	 * image panel; a category without rules keeps the default bar color.
	 */
	private Hashtable<String, Vector<Hashtable<String, Object>>> mColoringRules;
	/**
	 * Evaluators per category that turn an entry and its category's rules into a color; the
	 * constructor preloads CDI and TAB.
	 */
	private Hashtable<String, D_TColoringRulesEvaluator> mColoringRulesEvaluator;
	/**
	 * When set, entries it excludes are drawn as inactive, ignored by click selection and keyboard
	 * navigation, and removed from the selection.
	 */
	private BG_IFilter<? super D_TQueueEntry> mTimelineFilter;
	/**
	 * Gap providers per category, giving the time between two neighbouring entries; a category
	 * without one is laid out with no gaps.
	 */
	private Hashtable<String, D_IGapProvider> mGapProviders;
	/**
	 * Supplies the text drawn inside each bar; when null, bars carry no text.
	 */
	private BG_IFormatter<? super D_TQueueEntry> mFormatter;

	/**
	 * Popup menu kept here rather than in JComponent, so only MouseHandler decides when it is
	 * shown.
	 */
	private JPopupMenu mComponentPopupMenu;
	private ListDataHandler mListDataHandler;

	private DEV_TProxy mDevicesProxy;

	/**
	 * Drag image built by DragStartHandler and returned by the transfer handler's
	 * getVisualRepresentation.
	 */
	private Icon mVisualRepresentation;
	/**
	 * Offset of the drag image from the cursor; its vertical sign differs on Mac OS X.
	 */
	private Point mVisualLocation;
	/**
	 * Entries being dragged. While this is non-null, layout code skips them so the remaining bars
	 * close up, and painting reserves room for them at the drop location.
	 */
	private Set<D_TQueueEntry> mDraggedQueueEntries;
	/**
	 * Device and queue position under the cursor during a drag; painting opens a gap there and
	 * drop uses it as the target.
	 */
	private DropLocation mDropLocation;
	private DropTargetHandler mDropTargetHandler;

	/**
	 * Refreshes the current time every mScale seconds, that is, once per pixel of time; it runs
	 * only while the component is displayable.
	 */
	private Timer mAutoScrollTimer;
	/**
	 * Now, with the seconds snapped down to a multiple of mScale; the marker and all bars are
	 * placed relative to it.
	 */
	private Calendar mCurrentTime;
	/**
	 * Time drawn at the marker position after the user has panned; null means the view follows the
	 * current time.
	 */
	private Calendar mOriginTime;
	private OriginTimeAnimator mOriginTimeAnimator;

	/**
	 * Seconds per pixel. At 30, one minute spans 2 pixels and the 10-minute ruler ticks are 20
	 * pixels apart.
	 */
	private int mScale;
	/**
	 * X position in pixels of the origin time; the bars and the marker are shifted right by this
	 * amount.
	 */
	private int mOffset;


	/**
	 * The plugin provider must return a plugin for CDI, TAB and TIFF, because their evaluators and
	 * gap providers are fetched here without null checks.
	 */
	public D_TDevicesTimeline( D_TDevicesListModel listModel, DEV_TProxy devicesProxy, D_IPluginProvider pluginProvider, BG_IFormatter<? super D_TQueueEntry> formatter)
	{

		mScale = 30;
		mOffset = 40;

		mListModel = listModel;
		mDevicesProxy = devicesProxy;

		mSelectionModel = new D_TQueueSelectionModel();
		mPluginProvider = pluginProvider;
		mDragSourceHandler = new DragSourceHandler();
		mDragStartHandler = new DragStartHandler();
		mDropTargetHandler = new DropTargetHandler();
		mListDataHandler = new ListDataHandler();

		mColoringRules = new Hashtable<String, Vector<Hashtable<String,Object>>>();
		mColoringRulesEvaluator = new Hashtable<String, D_TColoringRulesEvaluator>();
		mColoringRulesEvaluator.put( "CDI", mPluginProvider.getPlugin( "CDI").getColoringRulesEvaluator());
		mColoringRulesEvaluator.put( "TAB", mPluginProvider.getPlugin( "TAB").getColoringRulesEvaluator());

		mGapProviders = new Hashtable<String, D_IGapProvider>();
		mGapProviders.put( "TAB", mPluginProvider.getPlugin( "TAB").getGapProvider());
		mGapProviders.put( "CDI", mPluginProvider.getPlugin( "CDI").getGapProvider());
		mGapProviders.put( "TIFF", mPluginProvider.getPlugin( "TIFF").getGapProvider());

		mFormatter = formatter;

		// Read by the renderer to choose the inactive selection foreground
		putClientProperty( "paintInactiveSelectionBackground",  Boolean.TRUE);

		BG_TCompoundComparator<DEV_TDevice> comparator = new BG_TCompoundComparator<DEV_TDevice>(
					D_TDeviceUtilities.createDeviceCategoryComparator(),
					D_TDeviceUtilities.createDeviceNameComparator());

		setModel( listModel);
		setFixedCellHeight(40);
		setCellRenderer( new TimelineRenderer( mPluginProvider));
		setComparator( comparator);
		setSectionComparator( D_TDeviceUtilities.createDeviceCategoryComparator());
		setSectionHeaderRenderer( new EmptySectionHeaderRenderer());
		// Rows never appear selected; entry selection is tracked in mSelectionModel instead.
		setSelectionModel( new BG_TEmptyListSelectionModel());
		setTransferHandler( mDragSourceHandler);
		// Created after setTransferHandler, so this drop target replaces the one the transfer
		// handler installs; drops go to DropTargetHandler, while the transfer handler only
		// exports.
		new DropTarget( this, mDropTargetHandler);

		// Both mouse handlers receive every press: MouseHandler updates the selection and
		// DragStartHandler decides between panning and dragging.
		MouseHandler mouseHandler = new MouseHandler();
		addMouseListener( mouseHandler);
		addMouseMotionListener( mouseHandler);
		addMouseListener( mDragStartHandler);
		addMouseMotionListener( mDragStartHandler);
		// Any selection change repaints the whole list.
		mSelectionModel.addQueueSelectionListener( new QueueSelectionHandler());

		// snapTime uses mScale, so mScale has to be assigned before this call.
		setCurrentTime( Calendar.getInstance());

		// One tick per pixel of time: at scale 30 the marker advances every 30 seconds.
		mAutoScrollTimer = new Timer( mScale*1000, new AutoScrollWorker());

		// With a zero initial delay, the first tick fires as soon as addNotify starts the timer.
		mAutoScrollTimer.setInitialDelay(0);

		installKeyboardActions();

	}

	public D_TQueueSelectionModel getQueueSelectionModel() {
		return mSelectionModel;
	}

	/**
	 * Replaces the whole map by reference, so later per-category updates write into the caller's
	 * map.
	 */
	public void setColoringRules( Hashtable<String, Vector<Hashtable<String, Object>>> aColoringRules) {
		mColoringRules = aColoringRules;
	}

	public void setColoringRules( String aCategory, Vector<Hashtable<String, Object>> aColoringRules) {
		// A null rule list removes the category, and its bars fall back to the default color.
		if ( aColoringRules == null) {
			mColoringRules.remove( aCategory);
		}
		else {
			mColoringRules.put( aCategory, aColoringRules);
		}
	}

	/**
	 * Nothing is repainted here; the evaluator takes effect on the next paint.
	 */
	public void setColoringRulesEvaluator( String aCategory, D_TColoringRulesEvaluator aEvaluator) {
		mColoringRulesEvaluator.put( aCategory, aEvaluator);
	}

	public void setTimelineFilter(BG_IFilter<? super D_TQueueEntry> aFilter) {
		mTimelineFilter = aFilter;
		// Removes the selected entries that the new filter rejects before repainting.
		trimSelection();
		repaint();
	}

	public BG_IFilter<? super D_TQueueEntry> getTimelineFilter() {
		return mTimelineFilter;
	}

	/**
	 * Changes the seconds per pixel and restarts a running auto-scroll timer with the matching
	 * delay. Nothing is repainted here, and the stored times keep their old snapping until they
	 * are set again.
	 */
	public void setScale( int aScale) {
		mScale = aScale;
		boolean autoUpdate = mAutoScrollTimer.isRunning();
		if( autoUpdate)
			mAutoScrollTimer.stop();
		mAutoScrollTimer.setDelay( mScale*1000);
		if( autoUpdate)
			mAutoScrollTimer.start();
	}

	@Override
	public void setComponentPopupMenu( JPopupMenu menu) {
		mComponentPopupMenu = menu;
	}

	/**
	 * Returning null keeps Swing from showing a popup by itself; MouseHandler shows
	 * mComponentPopupMenu on popup triggers instead.
	 */
	@Override
	public JPopupMenu getComponentPopupMenu() {
		return null;
	}

	/**
	 * Makes the specified {@link D_TQueueEntry} visible by scrolling the display.
	 * Probably the entire cell will be not visible because the corresponding queue may be longer than the
	 * view can display.
	 * @param aEntry The {@link D_TQueueEntry} to make visible.
	 */
	public void ensureQueueEntryIsVisible( D_TQueueEntry aEntry) {
		ensureQueueEntryIsVisible( aEntry, false);
	}

	/**
	 * Makes the specified {@link D_TQueueEntry} visible by scrolling the display. If aCenter is true
	 * and if the corresponding {@link Rectangle} is smaller than the view, this method tries to scroll
	 * the view such that the entry is in the center of the view.
	 * Probably the entire cell will be not visible because the corresponding queue may be longer than the
	 * view can display.
	 * @param aEntry The {@link D_TQueueEntry} to make visible.
	 * @param aCenter Hint whether to try to show the entry in the center of the view.
	 */
	public void ensureQueueEntryIsVisible( D_TQueueEntry aEntry, boolean aCenter) {
		if( aEntry == null)
			return;
		DEV_TDevice device = aEntry.getDevice();
		// The device's model index is converted to its position in the view; -1 means the device
		// is not shown and ends the call.
		int listIndex = convertToView( mListModel.indexOf( device));
		if( listIndex == -1)
			return;

		// This scrolls only to the device row. Horizontal placement is done below by moving the
		// origin time.
		ensureIndexIsVisible( listIndex);

		// Compute rectangle for entry (coordinates are relative to the beginning of the
		// cell)
		Rectangle rect = getCellRect( aEntry);
		if( rect == null)
			return;


		int fromLeftOffset = rect.x;
		int fromRightOffset = rect.x + rect.width;
		int panelWidth = getWidth();

		// Only acts when the entry sticks out past the left edge or past the panel width.
		if( fromRightOffset > panelWidth || fromLeftOffset < 0) {
			int timeOffset;
			// Pixels times seconds-per-pixel gives seconds. For example, rect.x = -60 at scale 30
			// moves the origin 1800 s earlier; with aCenter, a 100-pixel entry in a 400-pixel
			// panel moves it 210 pixels, which is 6300 s.
			if( fromLeftOffset < 0) {
				timeOffset = fromLeftOffset;
				if( aCenter && rect.width < getWidth())
					timeOffset -= (getWidth()-rect.width)/2;
				timeOffset *= getScale();
			}
			else {
				timeOffset = fromRightOffset - panelWidth;
				if( aCenter && rect.width < getWidth())
					timeOffset += (getWidth()-rect.width)/2;
				// An entry wider than the panel is aligned instead so that its left edge lands at
				// x = 0.
				if( rect.width > getWidth())
					timeOffset = rect.x;
				timeOffset *= getScale();
			}

			// Change time offset of entry offset to current origin time
			// (keep in mind that origin time is not the same as current time. It can be in the
			// past)
			Calendar originTime = getOriginTime();
			if( originTime == null)
				originTime = getCurrentTime();
			// An origin earlier than now becomes null, so the view never scrolls into the past and
			// goes back to following the current time.
			originTime.add(Calendar.SECOND, timeOffset);
			if( originTime.compareTo( getCurrentTime()) < 0)
				originTime = null;
			setOriginTime( originTime);
		}
	}

	/**
	 * The auto-scroll timer runs only while the list is displayable; removeNotify stops it again.
	 */
	@Override
	public void addNotify() {
		super.addNotify();
		mAutoScrollTimer.start();
	}

	@Override
	public void removeNotify() {
		mAutoScrollTimer.stop();
		super.removeNotify();
	}

	/**
	 * The ruler and the marker are drawn after super has painted the rows, so they lie on top of
	 * them.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent( g);
		Shape oldClip = g.getClip();
		paintHeader( g);
		g.setClip( oldClip);
	}

	/**
	 * These names match action keys in the standard Swing list input map, so putting them into the
	 * action map redirects those key strokes to Actions.
	 */
	private ActionMap getDefaultActionMap() {
		ActionMap am = new ActionMap();
		putAction( am, new Actions( Actions.SELECT_PREVIOUS_COLUMN));
		putAction( am, new Actions( Actions.SELECT_PREVIOUS_COLUMN_EXTEND));
		putAction( am, new Actions( Actions.SELECT_NEXT_COLUMN));
		putAction( am, new Actions( Actions.SELECT_NEXT_COLUMN_EXTEND));
		return am;
	}

	/**
	 * Copies each entry into the component's action map, overriding list actions that have the
	 * same name.
	 */
	private void installKeyboardActions() {
		ActionMap am = getDefaultActionMap();
		for( Object key : am.allKeys()) {
			getActionMap().put( key, am.get( key));
		}
	}

	/**
	 * Maps a point to a device row and an insertion index. It returns null outside any cell, or
	 * when the device has no plugin or queue model. The shared renderer is loaded with this
	 * device's queue and gap provider first, because locationToQueueIndex works on whatever it was
	 * last given.
	 */
	private DropLocation getDropLocation( Point aLocation) {
		int index = locationToIndex( aLocation);
		if( index == -1)
			return null;
		Rectangle cellRect = getCellBounds( index, index);
		if( cellRect != null && cellRect.contains( aLocation)) {
			DEV_TDevice device = getModel().getElementAt( index);
			D_IPlugin plugin = mPluginProvider.getPlugin( device.getCategory());
			ListModel queueModel = null;
			if( plugin != null)
				queueModel = plugin.getQueueListModel( device);
			if( queueModel == null)
				return null;
			TimelineRenderer renderer = (TimelineRenderer) getCellRenderer();
			renderer.setGapProvider( mGapProviders.get( device.getCategory()));
			renderer.setQueueModel( queueModel);
			int queueIndex = renderer.locationToQueueIndex( aLocation);
			// Queue index == -1 means the plate can be dropped at the very end of the queue
			if( queueIndex == -1)
				queueIndex = queueModel.getSize();
			return new DropLocation( device, queueIndex);
		}
		return null;
	}

	private void setCurrentTime( Calendar aTime) {
		mCurrentTime = snapTime( aTime);
		repaint();
	}

	/**
	 * Rounds the seconds field down to a multiple of mScale and leaves the other fields,
	 * milliseconds included, unchanged. For example, scale 30 turns 10:25:47 into 10:25:30, and
	 * any scale above 60 gives 0 seconds. It works on a clone; null stays null.
	 */
	private Calendar snapTime( Calendar aTime) {
		if( aTime == null)
			return null;
		int totalSeconds = aTime.get(Calendar.SECOND)/mScale;
		totalSeconds *= mScale;
		Calendar newTime = (Calendar) aTime.clone();
		newTime.set( Calendar.SECOND, totalSeconds);
		return newTime;
	}

	/**
	 * A running animator is stopped first because its stop() writes its end time into mOriginTime,
	 * and the assignment below must overwrite that.
	 */
	private void setOriginTime( Calendar aTime) {
		if( mOriginTimeAnimator != null && mOriginTimeAnimator.isRunning()){
			mOriginTimeAnimator.stop();
			mOriginTimeAnimator = null;
		}
		mOriginTime = snapTime( aTime);
		repaint();
	}

	/**
	 * A null end time makes the animator chase the live current time and finish with the origin
	 * set to null, back to following now.
	 */
	private void setOriginTimeAnimated( Calendar mEndOriginTime) {
		Calendar startTime = getOriginTime();
		if( startTime == null)
			startTime = getCurrentTime();
		mOriginTimeAnimator = new OriginTimeAnimator( startTime, mEndOriginTime);
		mOriginTimeAnimator.start( 200L);
	}

	/**
	 * Returns a clone so callers can add to it without moving the stored origin.
	 */
	private Calendar getOriginTime() {
		if( mOriginTime == null)
			return null;
		return (Calendar) mOriginTime.clone();
	}

	/**
	 * Falls back to the system time if no current time was ever set, and also returns a clone.
	 */
	private Calendar getCurrentTime() {
		if( mCurrentTime == null)
			mCurrentTime = Calendar.getInstance();
		return (Calendar) mCurrentTime.clone();
	}

	private int getScale() {
		return mScale;
	}

	/**
	 * Draws the ruler along the top edge and the current-time marker. Ticks are 600 s apart, so at
	 * scale 30 they are 20 pixels apart, and every full hour gets a long, labelled tick.
	 */
	private void paintHeader( Graphics aGraphics) {
		if( mCurrentTime == null)
			return;
		Graphics2D g = (Graphics2D) aGraphics.create();;
		try {

			Map desktopHints = (Map) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
			if(desktopHints != null)
				g.addRenderingHints(desktopHints);

			DateFormat format = DateFormat.getTimeInstance( DateFormat.SHORT);

			int totalSeconds = 0;
			Calendar startTime = mOriginTime;
			if( startTime == null)
				startTime = mCurrentTime;
			totalSeconds = startTime.get(Calendar.SECOND)/mScale;
			totalSeconds *= mScale;
			Calendar time = getCurrentTime();
			time.setTime( startTime.getTime());
			time.set( Calendar.SECOND, totalSeconds);

			final int tickDelta = 600;
			double deltaInPixels = tickDelta/(double)mScale;
			// Start painting at the full hour before the start time
			double timeOffset = totalSeconds;
			if( time.get( Calendar.MINUTE) > 0) {
				timeOffset += (time.get( Calendar.MINUTE)*60);
			}
			// keyTick is the x position of the full hour before the start time. For example, a
			// start of 10:25:47 at scale 30 snaps to 30 s, timeOffset = 30 + 1500 = 1530, and
			// keyTick = -51 - 1 + 40 = -12, which puts the 10:00 tick 51 pixels left of the marker
			// at x 39.
			double keyTick = -(timeOffset/mScale) - 1 + mOffset;

			// From here on, time holds the hour of the next labelled tick; it advances one hour
			// after each label is drawn.
			time.set( Calendar.SECOND, 0);
			time.set( Calendar.MINUTE, 0);

			int timePosition = 0;
			if( timePosition > 0) {
				time.add( Calendar.HOUR, 1);
			}

			g.setColor( new Color( 121, 121, 121));;
			g.setFont( UIManager.getFont( "Label.font").deriveFont( 10.0F));
			Rectangle2D bounds;

			int y = 0;
			while( keyTick < getWidth()) {
				boolean hourTick = false;
				// 3600 / 600 = 6, so every sixth tick is an hour tick, because counting starts on
				// a full hour.
				if( timePosition % (3600/tickDelta) == 0) {
					hourTick = true;
				}
				int tickLen;
				if( hourTick)
					tickLen = 9;
				else
					tickLen = 3;
				g.drawLine( (int) (keyTick), y, (int) (keyTick), y+tickLen);
				if( hourTick) {

					String timeString = format.format( time.getTime());
					bounds = g.getFontMetrics().getStringBounds( timeString, g);
					// The label is centred on the tick and placed below it, offset by its own
					// height.
					g.drawString( timeString,
								(int)(keyTick - bounds.getWidth()/2),
								(int)(y+bounds.getHeight()+tickLen));

					// At the tick whose hour of day is 17, a dotted line runs down the full height
					// of the list.
					boolean addIndicator = time.get( Calendar.HOUR_OF_DAY) == 17;

					if( addIndicator) {
						Stroke oldStroke = g.getStroke();
						g.setStroke( new BasicStroke( (float) 1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1f, new float[]{1,1}, 0.5f));
						g.drawLine(  (int) (keyTick), y, (int) (keyTick), y+getHeight());
						g.setStroke( oldStroke);

					}
					time.add( Calendar.HOUR, 1);
				}
				keyTick += deltaInPixels;
				timePosition++;
			}


			// Only the marker below is antialiased; the ticks above were drawn without it.
			g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			// When following now, the marker sits at mOffset - 1. When panned, it moves by the
			// seconds between now and the origin divided by scale: an origin 15 minutes ahead at
			// scale 30 gives -30 - 1 + 40 = 9.
			totalSeconds = 0;
			if( mOriginTime != null)
				totalSeconds += (mCurrentTime.getTimeInMillis()-mOriginTime.getTimeInMillis())/1000;
			int position = (int)(totalSeconds/mScale - 1.0 + mOffset);

			y+=1;

			int dotSize = 9;
			Color currentTimeColor = new Color( 225, 62, 49);

			g.setColor( currentTimeColor);
			g.drawLine( position, y+1, position, y+getHeight());

			if( BG_TSystem.QUARTZ_RENDERING)
				g.translate( -0.5, -0.5);
			g.fillOval( position-dotSize/2, y, dotSize, dotSize);

			y+=1;

			// A smaller gradient dot, one pixel lower, is laid over the solid dot and leaves a
			// ring of the base red around it.
			dotSize -= 2;
			Color c1 = BG_TColor.createLighterColor( currentTimeColor, (float) 0.6);
			Color c2 = BG_TColor.createLighterColor( currentTimeColor, 0.5f);
			GradientPaint gradient = new GradientPaint( 0, y, c1, 0, y+dotSize, c2);
			g.setPaint( gradient);
			g.fillOval( position-dotSize/2, y, dotSize, dotSize);
		}
		finally {
			g.dispose();
		}
	}

	/**
	 * Removes the selected entries the current filter rejects; with no filter, nothing changes.
	 */
	private void trimSelection() {
		if( mTimelineFilter == null)
			return;
		Set<D_TQueueEntry> entries = mSelectionModel.getSelectedQueueEntries();
		if( entries == null || entries.isEmpty())
			return;
		HashSet<D_TQueueEntry> entriesToRemove = new HashSet<D_TQueueEntry>();
		for( D_TQueueEntry entry : entries) {
			if( !mTimelineFilter.include( entry))
				entriesToRemove.add( entry);
		}
		mSelectionModel.removeSelectedQueueEntries( entriesToRemove);
	}

	/**
	 * Same hit test as getDropLocation, but returns the entry under the point. It returns null
	 * over empty space, past the last bar, or for a device whose queue is empty.
	 */
	private D_TQueueEntry locationToQueueEntry( Point aLocation) {
		int index = locationToIndex( aLocation);
		if( index < 0)
			return null;
		Rectangle cellRect = getCellBounds( index, index);
		if( cellRect != null && cellRect.contains( aLocation)) {
			DEV_TDevice device = getModel().getElementAt( index);
			D_IPlugin plugin = mPluginProvider.getPlugin( device.getCategory());
			ListModel queueModel = null;
			if( plugin != null)
				queueModel = plugin.getQueueListModel( device);
			if( queueModel == null || queueModel.getSize() == 0)
				return null;
			TimelineRenderer renderer = (TimelineRenderer) getCellRenderer();
			renderer.setGapProvider( mGapProviders.get( device.getCategory()));
			renderer.setQueueModel( queueModel);
			int queueIndex = renderer.locationToQueueIndex( aLocation);
			if( queueIndex == -1)
				return null;
			return (D_TQueueEntry) queueModel.getElementAt( queueIndex);
		}
		return null;
	}


	/**
	 * All or nothing: a single TIFF entry, or a single CDI entry whose STATE is RUN, RUN-FAIL,
	 * RUN-DONE, RUN-SUSPEND or REMOVED, blocks the whole drag. Every CDI entry is expected to
	 * carry a STATE property.
	 */
	private boolean canMoveQueueEntries( Set<D_TQueueEntry> mQueueEntries) {
		for( D_TQueueEntry entry : mQueueEntries) {
			String category = entry.getDevice().getCategory();
			if( "TIFF".equals( category))
				return false;
			if( "CDI".equals( category)) {
				Object state = entry.getProperties().get( "STATE");
				if( state.equals( "RUN") ||
					state.equals( "RUN-FAIL") ||
					state.equals( "RUN-DONE") ||
					state.equals( "RUN-SUSPEND") ||
					state.equals( "REMOVED"))
					return false;
			}
		}
		return true;
	}

	/**
	 * Returns the entry's rectangle in timeline pixels, as computed by the renderer for the
	 * entry's own device. It is null when there is no plugin, no model, the queue is empty, or the
	 * entry is absent.
	 */
	private Rectangle getCellRect( D_TQueueEntry aEntry) {
		DEV_TDevice device = aEntry.getDevice();
		D_IPlugin plugin = mPluginProvider.getPlugin( device.getCategory());
		ListModel queueModel = null;
		if( plugin != null)
			queueModel = plugin.getQueueListModel( device);
		if( queueModel == null || queueModel.getSize() == 0)
			return null;
		TimelineRenderer renderer = (TimelineRenderer) getCellRenderer();
		renderer.setGapProvider( mGapProviders.get( device.getCategory()));
		renderer.setQueueModel( queueModel);
		return renderer.getCellRect( aEntry);
	}

	/**
	 * Translates the exception's message key using its data as arguments. It returns null when the
	 * message is empty, when the data is neither null nor a Vector, or when the translation equals
	 * the key.
	 */
	private static String getLocalizedMessageFromException( BG_EException aException) {
		String message = aException.GetMessage();
		if( message == null || message.isEmpty())
			return null;
		Object data = aException.GetData();
		if( data != null && !(data instanceof Vector<?>))
			return null;
		//noinspection unchecked
		String localizedMessage = Loc.translateV( message, (Vector<? extends Object>) data);
		if( message.equals( localizedMessage))
			return null;
		return localizedMessage;
	}

	/**
	 * Looked up from the resource container on every call; the lookup may throw.
	 */
	private static PL_TProxy getPlatesProxy() throws Exception {
		return BG_TResourceContainer.getInstance().getResource( PL_TProxy.class);
	}

	/**
	 * Each action is keyed by its NAME value, which is one of the Actions name constants.
	 */
	private static void putAction( ActionMap am, Action action) {
		am.put( action.getValue( Action.NAME), action);
	}

	/**
	 * Linear search using equals; aElement must be non-null, and -1 means not found.
	 */
	private static int indexOf( ListModel aModel, Object aElement) {
		for( int i = 0; i < aModel.getSize(); i++) {
			if( aElement.equals( aModel.getElementAt( i)))
				return i;
		}
		return -1;
	}

	/**
	 * Section headers render a single space with this border, so each category section starts with
	 * a blank padded strip.
	 */
	private class EmptySectionHeaderRenderer extends DefaultListCellRenderer {
		private Border mDefaultBorder;

		public EmptySectionHeaderRenderer() {
			mDefaultBorder = new EmptyBorder(7, 6, 6, 6);
		}

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// The value is replaced by a space, so no category text ever appears.
			super.getListCellRendererComponent(list, " ", index, isSelected, cellHasFocus);
			setBorder( mDefaultBorder);
			return this;
		}
	}

	/**
	 * Orders entries by their device's row in the device model, then by their position in that
	 * device's queue. An entry missing from its queue gets -1 and sorts first.
	 */
	private class QueueEntryComparator implements Comparator<D_TQueueEntry> {

		@Override
		public int compare(D_TQueueEntry aEntry1, D_TQueueEntry aEntry2) {
			int entry1DevIndex = mListModel.indexOf( aEntry1.getDevice());
			int entry2DevIndex = mListModel.indexOf( aEntry2.getDevice());
			if( entry1DevIndex != entry2DevIndex)
				return entry1DevIndex-entry2DevIndex;
			ListModel model1 = mPluginProvider.getPlugin( aEntry1.getDevice().getCategory()).getQueueListModel( aEntry1.getDevice());
			ListModel model2 = mPluginProvider.getPlugin( aEntry2.getDevice().getCategory()).getQueueListModel( aEntry2.getDevice());
			return D_TDevicesTimeline.indexOf( model1, aEntry1) - D_TDevicesTimeline.indexOf( model2, aEntry2);
		}
	}

	/**
	 * Selection state is read while painting, so a repaint is all a change needs.
	 */
	private class QueueSelectionHandler implements D_IQueueSelectionListener {

		@Override
		public void selectionChanged(D_TQueueSelectionEvent aEvent) {
			repaint();
		}

	}

	/**
	 * Click selection. mSelectPending defers the decision from press to release for presses on
	 * empty space or on an already selected entry, so a drag can begin without the selection
	 * changing first; moving past the drag threshold cancels the deferred step.
	 */
	private class MouseHandler extends MouseAdapter {

		private MouseEvent mMousePressedEvent;
		private boolean mSelectPending;

		@Override
		public void mousePressed(MouseEvent e) {
			// Focus is taken so that the arrow-key actions reach this list.
			mMousePressedEvent = e;
			D_TDevicesTimeline.this.requestFocusInWindow();
			mSelectPending = false;
			adjustSelection( e);
			showPopupMenu( e);
		}

		@Override
		public void mouseReleased( MouseEvent e) {
			// adjustSelection runs again only for a deferred press; after a press on empty space,
			// this release clears the selection.
			if( mSelectPending) {
				adjustSelection( e);
			}
			showPopupMenu( e);
		}

		@Override
		public void mouseDragged( MouseEvent e) {
			// Once the mouse has moved past the drag threshold, the gesture is a drag or a pan,
			// and the deferred selection change is dropped.
			if( mMousePressedEvent != null && e.getPoint().distance( mMousePressedEvent.getPoint()) >= DragSource.getDragThreshold()) {
				mSelectPending = false;
			}
		}

		/**
		 * Called on both press and release because platforms differ in which of the two is the
		 * popup trigger.
		 */
		private void showPopupMenu( MouseEvent aEvent) {
			if( mComponentPopupMenu == null)
				return;
			if( aEvent.isPopupTrigger()) {
				mComponentPopupMenu.show( D_TDevicesTimeline.this, aEvent.getX(), aEvent.getY());
			}
		}

		private void adjustSelection( MouseEvent aEvent) {
			int index = locationToIndex( aEvent.getPoint());
			// Each path below that finds no selectable entry (outside the rows, empty queue, past
			// the bars, filtered out) defers the change on a left press and clears the selection
			// on any other event.
			if( index < 0) {
				if( MouseEvent.MOUSE_PRESSED == aEvent.getID() && MouseEvent.BUTTON1 == aEvent.getButton()) {
					mSelectPending = true;
				}
				else {
					mSelectionModel.clearSelection();
				}
				return;
			}
			Rectangle cellRect = getCellBounds( index, index);
			if( cellRect != null && cellRect.contains( aEvent.getPoint())) {
				DEV_TDevice device = getModel().getElementAt( index);
				D_IPlugin plugin = mPluginProvider.getPlugin( device.getCategory());
				ListModel queueModel = null;
				if( plugin != null)
					queueModel = plugin.getQueueListModel( device);
				if( queueModel == null || queueModel.getSize() == 0) {
					if( MouseEvent.MOUSE_PRESSED == aEvent.getID() && MouseEvent.BUTTON1 == aEvent.getButton()) {
						mSelectPending = true;
					}
					else {
						mSelectionModel.clearSelection();
					}
					return;
				}
				TimelineRenderer renderer = (TimelineRenderer) getCellRenderer();
				renderer.setGapProvider( mGapProviders.get( device.getCategory()));
				renderer.setQueueModel( queueModel);
				int queueIndex = renderer.locationToQueueIndex( aEvent.getPoint());
				if( queueIndex == -1) {
					if( MouseEvent.MOUSE_PRESSED == aEvent.getID() && MouseEvent.BUTTON1 == aEvent.getButton()) {
						mSelectPending = true;
					}
					else {
						mSelectionModel.clearSelection();
					}
					return;
				}
				D_TQueueEntry clickedEntry = (D_TQueueEntry) queueModel.getElementAt( queueIndex);

				// An entry filtered out by the timeline filter is treated like empty space
				if( mTimelineFilter != null && !mTimelineFilter.include( clickedEntry)) {
					if( MouseEvent.MOUSE_PRESSED == aEvent.getID() && MouseEvent.BUTTON1 == aEvent.getButton()) {
						mSelectPending = true;
					}
					else {
						mSelectionModel.clearSelection();
					}
					return;
				}

				// Plain left clicks use anchor and lead: menu-shortcut toggles, shift selects a
				// range, and a click with neither replaces the selection.
				if( !aEvent.isPopupTrigger() && aEvent.getButton() == MouseEvent.BUTTON1) {
					// Change selection on different button actions. Mac OS X uses Command-Click.
					if( MouseEvent.MOUSE_PRESSED == aEvent.getID() && MouseEvent.BUTTON1 == aEvent.getButton() && mSelectionModel.isSelected( clickedEntry)) {
						mSelectPending = true;
						return;
					}
					else if( (aEvent.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
						// The range runs from the anchor to the clicked index inside the anchor's
						// own queue and keeps only the entries the filter accepts. For example,
						// anchor 2 and click 5 cover indexes 2 to 5. The range is added if the
						// anchor is selected and removed otherwise.
						if( aEvent.isShiftDown()) {
							D_TQueueEntry anchorEntry = mSelectionModel.getAnchorQueueEntry();
							if( anchorEntry != null && anchorEntry.getDevice().equals( clickedEntry.getDevice())) {
								Set<D_TQueueEntry> entries = new HashSet<D_TQueueEntry>();
								int anchorIndex = D_TDevicesTimeline.indexOf( queueModel, anchorEntry);
								// An anchor that is no longer in this queue collapses the range to
								// the clicked entry.
								if( anchorIndex == -1)
									anchorIndex = queueIndex;
								int start = Math.min( anchorIndex, queueIndex);
								int end = Math.max( anchorIndex, queueIndex);
								for( int i = start; i <= end; i++) {
									D_TQueueEntry entry = (D_TQueueEntry) queueModel.getElementAt( i);
									if( mTimelineFilter == null || mTimelineFilter.include( entry)) {
										entries.add( entry);
									}
								}
								if( mSelectionModel.isSelected( anchorEntry)) {
									mSelectionModel.setLeadQueueEntry( clickedEntry);
									mSelectionModel.addSelectedQueueEntries( entries);
									ensureQueueEntryIsVisible( mSelectionModel.getLeadQueueEntry());
								}
								else {
									mSelectionModel.removeSelectedQueueEntries( entries);
								}
							}
							else {
								// With no anchor in the same queue, the clicked entry alone
								// becomes the selection.
								mSelectionModel.setLeadQueueEntry( clickedEntry);
								mSelectionModel.setSelectedQueueEntries( Collections.singleton( clickedEntry));
								ensureQueueEntryIsVisible( mSelectionModel.getLeadQueueEntry());
							}
						}
						else {
							// Toggle: the clicked entry becomes the anchor whether it is being
							// added or removed.
							if( mSelectionModel.isSelected( clickedEntry)) {
								mSelectionModel.setAnchorQueueEntry( clickedEntry);
								mSelectionModel.removeSelectedQueueEntries( Collections.singleton( clickedEntry));
							}
							else {
								mSelectionModel.setAnchorQueueEntry( clickedEntry);
								mSelectionModel.setLeadQueueEntry( clickedEntry);
								mSelectionModel.addSelectedQueueEntries( Collections.singleton( clickedEntry));
								ensureQueueEntryIsVisible( mSelectionModel.getLeadQueueEntry());
							}
						}
					}
					else if( aEvent.isShiftDown()) {
						// Shift-click replaces the selection with the range and leaves the anchor
						// unchanged, so repeated shift-clicks pivot on the same entry.
						Set<D_TQueueEntry> entries = new HashSet<D_TQueueEntry>();
						D_TQueueEntry anchorEntry = mSelectionModel.getAnchorQueueEntry();
						if( anchorEntry != null && anchorEntry.getDevice().equals( clickedEntry.getDevice())) {
							int anchorIndex = D_TDevicesTimeline.indexOf( queueModel, anchorEntry);
							if( anchorIndex == -1)
								anchorIndex = queueIndex;
							int start = Math.min( anchorIndex, queueIndex);
							int end = Math.max( anchorIndex, queueIndex);
							for( int i = start; i <= end; i++) {
								D_TQueueEntry entry = (D_TQueueEntry) queueModel.getElementAt( i);
								if( mTimelineFilter == null || mTimelineFilter.include( entry)) {
									entries.add( entry);
								}
							}
						}
						else {
							entries.add( clickedEntry);
						}
						mSelectionModel.setLeadQueueEntry( clickedEntry);
						mSelectionModel.setSelectedQueueEntries( entries);
						ensureQueueEntryIsVisible( mSelectionModel.getLeadQueueEntry());
					}
					else {
						// Clicking an entry that is already selected keeps the multi-selection; a
						// deferred release ends here too.
						if( mSelectionModel.isSelected( clickedEntry))
							return;
						mSelectionModel.setAnchorQueueEntry( clickedEntry);
						mSelectionModel.setLeadQueueEntry( clickedEntry);
						mSelectionModel.setSelectedQueueEntries( Collections.singleton( clickedEntry));
						ensureQueueEntryIsVisible( mSelectionModel.getLeadQueueEntry());
					}
				}
				else {
					// Right clicks and popup triggers keep the selection when it already contains
					// the entry, and otherwise select only that entry; anchor and lead are left
					// untouched.
					if( mSelectionModel.isSelected( clickedEntry)) {
						return;
					}
					else {
						mSelectionModel.clearSelection();
						mSelectionModel.setSelectedQueueEntries( Collections.singleton( clickedEntry));
					}
				}
			}
			else {
				// The point is not inside the nearest row's bounds.
				if( MouseEvent.MOUSE_PRESSED == aEvent.getID() && MouseEvent.BUTTON1 == aEvent.getButton()) {
					mSelectPending = true;
				}
				else {
					mSelectionModel.clearSelection();
				}
			}
		}

	}

	/**
	 * Each tick reads the clock and snaps it, so the marker and the bars shift one pixel every
	 * mScale seconds.
	 */
	private class AutoScrollWorker implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			Calendar currentTime = Calendar.getInstance();
			setCurrentTime( currentTime);
		}

	}

	/**
	 * The renderer registers this handler on every device's queue model. Any change repaints, and
	 * removals also drop selected entries that have left their queues.
	 */
	private class ListDataHandler implements ListDataListener {
		@Override
		public void intervalAdded(ListDataEvent e) {
			repaint();
		}

		@Override
		public void intervalRemoved(ListDataEvent e) {
			// Deferred with invokeLater, so the trim runs after the current event and after all
			// listeners of the changing model have finished.
			trimSelectionLater();
			repaint();
		}

		@Override
		public void contentsChanged(ListDataEvent e) {
			repaint();
		}

		/**
		 * Unlike the outer trimSelection, this ignores the filter and removes entries that are no
		 * longer found in their device's queue; every selected entry's category must have a
		 * plugin.
		 */
		private void trimSelection() {
			Set<D_TQueueEntry> entries = mSelectionModel.getSelectedQueueEntries();
			HashSet<D_TQueueEntry> entriesToRemove = new HashSet<D_TQueueEntry>();
			for( D_TQueueEntry entry : entries) {
				// Find plate in model
				DEV_TDevice device = entry.getDevice();
				ListModel queueModel = mPluginProvider.getPlugin( device.getCategory()).getQueueListModel( device);
				int index = D_TDevicesTimeline.indexOf( queueModel, entry);
				if( index == -1) {
					entriesToRemove.add( entry);
				}
			}
			mSelectionModel.removeSelectedQueueEntries( entriesToRemove);
		}

		private void trimSelectionLater() {
			SwingUtilities.invokeLater( new Runnable() {

				@Override
				public void run() {
					trimSelection();
				}
			});
		}
	}

	/**
	 * Chooses what a drag does: starting on a selectable entry while something is selected exports
	 * the whole selection, and anything else pans the timeline. The press records the entry and
	 * the origin time that panning starts from.
	 */
	private class DragStartHandler extends MouseAdapter {

		private MouseEvent mMousePressedEvent;
		private D_TQueueEntry mMousePressedQueueEntry;
		private Calendar mMousePressedOriginTime;

		@Override
		public void mousePressed( MouseEvent aEvent) {
			mMousePressedEvent = aEvent;
			D_TQueueEntry entry = null;
			entry = locationToQueueEntry( aEvent.getPoint());

			// A filtered-out entry counts as empty space, so dragging it pans instead.
			if( mTimelineFilter != null && entry != null && !mTimelineFilter.include( entry))
				entry = null;

			mMousePressedQueueEntry = entry;
			// Panning is computed from this snapshot on each drag event rather than step by step,
			// so the origin always follows the total distance from the press point.
			mMousePressedOriginTime = getOriginTime();
			if( mMousePressedOriginTime == null)
				mMousePressedOriginTime = getCurrentTime();
			super.mousePressed( aEvent);
		}

		@Override
		public void mouseDragged(MouseEvent aEvent) {
			// Movements below the drag threshold do nothing.
			if( aEvent.getPoint().distance( mMousePressedEvent.getPoint()) < DragSource.getDragThreshold())
				return;
			Set<D_TQueueEntry> selectedEntries = mSelectionModel.getSelectedQueueEntries();
			// No entry under the press point, or an empty selection, means pan.
			if( mMousePressedQueueEntry == null || selectedEntries == null || selectedEntries.isEmpty()) {
				adjustOrigin( aEvent);
				return;
			}
			// If the selection holds an entry that cannot move, the gesture does nothing: no drag
			// and no pan.
			if( !canMoveQueueEntries( selectedEntries))
				return;

			// Sorted by device row and queue position, so the drag image shows the entries in
			// queue order.
			ArrayList<D_TQueueEntry> list = new ArrayList<D_TQueueEntry>( selectedEntries);
			Collections.sort( list, new QueueEntryComparator());

			DropLocation dropLocation = getDropLocation( aEvent.getPoint());

			DefaultListModel displayQueueModel = new DefaultListModel();
			for( D_TQueueEntry entry : list) {
				displayQueueModel.addElement( entry);
			}

			// Paint the dragged entries into an image used as drag representation
			D_IGapProvider gapProvider = null;
			// The gap provider belongs to the category under the cursor; when the cursor is not
			// over a queue, none is used.
			if( dropLocation != null && dropLocation.getDevice() != null)
				gapProvider = mGapProviders.get( dropLocation.getDevice().getCategory());
			TimelinePanel linePanel = new TimelinePanel();
			linePanel.setOpaque( false);
			linePanel.setQueueModel( displayQueueModel);
			linePanel.setScale( mScale);
			linePanel.setGapProvider( gapProvider);
			linePanel.setQueueSelectionModel( mSelectionModel);
			linePanel.setColoringRules( mColoringRules);
			linePanel.setColoringRulesEvaluator( mColoringRulesEvaluator);
			// Offscreen panel one row high and as wide as the list; its origin stays at the
			// default 0, so the bars start at the left edge.
			linePanel.setBounds( 0, 0, getWidth(), getFixedCellHeight());

			BufferedImage image = new BufferedImage( getWidth(), getFixedCellHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = (Graphics2D) image.getGraphics();
			linePanel.paintComponent( g);
			// On Mac OS X, DST_IN with white at alpha 128 multiplies each pixel's alpha by about
			// 0.5, which makes the drag image translucent.
			if( BG_TSystem.MAC_OS_X) {
				g.setComposite( AlphaComposite.getInstance( AlphaComposite.DST_IN, 1f));
				g.setColor( new Color( 255, 255, 255, 128));
				g.fillRect( 0, 0, image.getWidth(), image.getHeight());
			}
			mVisualRepresentation = new ImageIcon( image);

			TransferHandler handler = getTransferHandler();
			// Setting these before the export makes the next repaint hide the dragged entries and
			// open space at the drop location.
			mDraggedQueueEntries = selectedEntries;
			mDropLocation = dropLocation;
			repaint();
			if( BG_TSystem.MAC_OS_X)
				mVisualLocation = new Point( 0, -getFixedCellHeight()/2);
			else
				mVisualLocation = new Point( 0, getFixedCellHeight()/2);
			// The point is converted from screen coordinates back into this component for the
			// rebuilt event.
			Point sourcePoint = new Point( aEvent.getLocationOnScreen());
			SwingUtilities.convertPointFromScreen( sourcePoint, D_TDevicesTimeline.this);
			MouseEvent exportEvent = new MouseEvent( D_TDevicesTimeline.this, aEvent.getID(), aEvent.getWhen(),
								aEvent.getModifiers() | aEvent.getModifiersEx(),
								sourcePoint.x, sourcePoint.y, aEvent.getClickCount(),
								aEvent.isPopupTrigger(), aEvent.getButton());
			handler.exportAsDrag( D_TDevicesTimeline.this, exportEvent, TransferHandler.MOVE);
		}

		/**
		 * After a pan into the past, the origin animates back to following now; a pan into the
		 * future is kept.
		 */
		@Override
		public void mouseReleased( MouseEvent e) {
			mMousePressedQueueEntry = null;
			Calendar originTime = getOriginTime();
			if( originTime != null && originTime.compareTo( getCurrentTime()) < 0)
				setOriginTimeAnimated( null);
		}

		/**
		 * Dragging left moves the origin later. For example, a press at x 100 and a drag to x 90
		 * at scale 30 give deltaX = 10 * 30 = 300, so the origin becomes the press-time origin
		 * plus 5 minutes.
		 */
		private void adjustOrigin( MouseEvent aEvent) {
			int deltaX = mMousePressedEvent.getX()-aEvent.getX();
			deltaX *= getScale();
			Calendar time = (Calendar) mMousePressedOriginTime.clone();
			time.add( Calendar.SECOND, deltaX);
			setOriginTime( time);
		}

	}

	private class DropTargetHandler extends DropTargetAdapter {

		/**
		 * Rejects other data, any dragged entry whose category differs from the target device's,
		 * and an insert at the head of a CDI queue whose first entry is RUN, RUN-FAIL, RUN-DONE,
		 * RUN-SUSPEND or REMOVED. Otherwise it tracks the location and accepts a MOVE.
		 */
		@Override
		public void dragOver(DropTargetDragEvent aEvent) {
			if( !aEvent.isDataFlavorSupported( D_TQueueEntry.FLAVOR)) {
				aEvent.rejectDrag();
				return;
			}

			DropLocation dropLocation = getDropLocation( aEvent.getLocation());
			if(dropLocation != null)
				try
				{
					DEV_TDevice lDropDevice = dropLocation.getDevice();
					@SuppressWarnings("unchecked")
					java.util.List<D_TQueueEntry> queueEntries = (java.util.List<D_TQueueEntry>) aEvent.getTransferable().getTransferData(D_TQueueEntry.FLAVOR);
					String dropCategory = lDropDevice.getCategory();
					boolean failDrag = false;
					for( D_TQueueEntry queueEntry : queueEntries)
					{
						if(!dropCategory.equals(queueEntry.getDevice().getCategory()))
						{
							failDrag = true;
							break;
						}
					}
					if(failDrag)
					{
						aEvent.rejectDrag();
						return;
					}
					else if("CDI".equals(dropCategory)
							&& dropLocation.getIndex() == 0)
					{
						ListModel queue = mPluginProvider.getPlugin(dropCategory).getQueueListModel(lDropDevice);
						if(queue.getSize() > 0)
						{
							D_TQueueEntry entry = (D_TQueueEntry)queue.getElementAt(0);
							Object state = entry.getProperties().get("STATE");
							if(	state.equals( "RUN") ||
									state.equals( "RUN-FAIL") ||
									state.equals( "RUN-DONE") ||
									state.equals( "RUN-SUSPEND") ||
									state.equals( "REMOVED"))
								{
									aEvent.rejectDrag();
									return;
								}
						}
					}
				}
				catch (UnsupportedFlavorException ex) {
					ex.printStackTrace();
					aEvent.rejectDrag();
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
					aEvent.rejectDrag();
					return;
				}

			// Repaints only when the location changes, so the reserved gap follows the cursor
			// without a repaint on every event.
			if( dropLocation != null) {
				if( !dropLocation.equals( mDropLocation)) {
					mDropLocation = dropLocation;
					repaint();
				}
			}
			else if( mDropLocation != null) {
				mDropLocation = null;
				repaint();
			}

			aEvent.acceptDrag( TransferHandler.MOVE);
		}

		/**
		 * Leaving the component keeps mDropLocation; for drags started here, exportDone clears it
		 * when the drag ends.
		 */
		@Override
		public void dragExit(DropTargetEvent aEvent) {
		}


		/**
		 * Uses mDropLocation from the last dragOver, not the drop point. The drop is accepted
		 * before any server call, so a refused confirmation ends with dropComplete(false), while
		 * every other path, caught exceptions included, ends with dropComplete(true).
		 */
		@Override
		public void drop( DropTargetDropEvent aEvent) {
			if( !aEvent.isDataFlavorSupported( D_TQueueEntry.FLAVOR)) {
				aEvent.rejectDrop();
				return;
			}

			if( mDropLocation == null) {
				aEvent.rejectDrop();
				return;
			}

			aEvent.acceptDrop( TransferHandler.MOVE);

			try {
				int targetQueueIndex = mDropLocation.getIndex();
				DEV_TDevice targetDevice = mDropLocation.getDevice();

				@SuppressWarnings("unchecked")
				java.util.List<D_TQueueEntry> queueEntries = (java.util.List<D_TQueueEntry>) aEvent.getTransferable().getTransferData( D_TQueueEntry.FLAVOR);

				String dropCategory = targetDevice.getCategory();

				if( "CDI".equals( dropCategory)) {

					// Entries already on the target device are reordered; the rest come from other
					// devices and are collected as MP2 IDs for a requeue.
					Vector<String> selectedCDIEntryIDs = new Vector<String>( queueEntries.size());
					Vector<String> selectedMP2EntryIDs = new Vector<String>();

					for( D_TQueueEntry entry : queueEntries) {
						String entryID = (String) entry.getProperties().get( "ID");
						if( entry.getDevice().equals( targetDevice))
							selectedCDIEntryIDs.add( entryID);
						else
							selectedMP2EntryIDs.add( entryID);
					}

					// If MP2 plates are to be moved to the cutting device find out if that is
					// desired
					if( !selectedMP2EntryIDs.isEmpty()) {
						// Only option 0 goes ahead; any other choice cancels the whole drop,
						// including the reorder part.
						int option = Msg.yesc( D_TDevicesTimeline.this,
												Loc.translate( "devices.message.MOVE_PLATES_TO_OTHER_DEVICE", targetDevice.getName()),
												Loc.translate("devices.info.MOVE_PLATES_TO_OTHER_DEVICE"));


						if( option != 0) {
							aEvent.dropComplete( false);
							return;
						}

						// Maps each plate ID to either Boolean.FALSE or a list of candidate device
						// names.
						Hashtable<String, Object> mp2PlatesInfo = getPlatesProxy().CalculateCandidateDevNamesFor( selectedMP2EntryIDs);

						// Find out for which plates a warning message is required
						ArrayList<String> problematicPlateIDs = new ArrayList<String>();
						// Special Treatment for plates without data at all
						ArrayList<String> noDataIDs = new ArrayList<String>();

						for( Map.Entry<String, Object> entry : mp2PlatesInfo.entrySet()) {
							if( Boolean.FALSE.equals( entry.getValue())) {
								noDataIDs.add( entry.getKey());
							}
							else {
								@SuppressWarnings("unchecked")
								List<String> candidates = (List<String>) entry.getValue();
								if( !candidates.contains( targetDevice.getName())) {
									problematicPlateIDs.add( entry.getKey());
								}
							}
						}

						// Plates whose candidate lists lack the target device's name need a second
						// confirmation.
						if( !problematicPlateIDs.isEmpty()) {
							option = Msg.yesc( D_TDevicesTimeline.this,
												Loc.translate("devices.message.MOVE_PRESS_PLATES_TO_DIFFERENT_DEVICE", targetDevice.getName()),
												Loc.translate("devices.info.MOVE_PRESS_PLATES_TO_DIFFERENT_DEVICE"),
												Loc.translate("devices.button.MOVE_ANYWAY"));
							if( option != 0) {
								aEvent.dropComplete( false);
								return;
							}
						}

						// Plates mapped to FALSE are reported and removed from the requeue list;
						// the others still move.
						if( !noDataIDs.isEmpty()) {
							if( noDataIDs.size() == 1) {
								Msg.err( D_TDevicesTimeline.this,
										 Loc.translate("devices.error.MOVING_UNKOWN_MERGED_PLATE",
												 	   targetDevice.getName()),
										 Loc.translate("devices.info.MOVING_UNKOWN_MERGED_PLATE"));
							}
							else {
								Msg.err( D_TDevicesTimeline.this,
								 Loc.translate("devices.error.MOVING_UNKOWN_MERGED_PLATES",
										 noDataIDs.size(),
										 	   targetDevice.getName()),
								 Loc.translate("devices.info.MOVING_UNKOWN_MERGED_PLATE"));

							}
							selectedMP2EntryIDs.removeAll( noDataIDs);
						}
					}

					if( !selectedCDIEntryIDs.isEmpty()) {

						D_IPlugin plugin = mPluginProvider.getPlugin( dropCategory);

						// Reordering proceeds when there is no plugin or when
						// plugin.isEtaSupported is true for this device; otherwise an error is
						// shown and only the requeue part runs.
						if( plugin == null || plugin.isEtaSupported( targetDevice)) {
							// The target index is passed to the proxy as a string.
							mDevicesProxy.reorderJobsCDI( targetDevice.getId2(), selectedCDIEntryIDs, String.valueOf( targetQueueIndex));
						}
						else {
							Msg.err( D_TDevicesTimeline.this,
									 Loc.translate( "devices.error.REORDER_DND_UNSUPPORTED", targetDevice.getName()),
									 Loc.translate( "devices.info.REORDER_DND_UNSUPPORTED", targetDevice.getName()));
						}
					}
					if( !selectedMP2EntryIDs.isEmpty()) {
						try {
							getPlatesProxy().RequeueMP2Device( selectedMP2EntryIDs, targetDevice.getId(), UserInfo.Who());
						}
						catch( BG_TPartialResultException ex) {
							    // Show user a message box describing the failure
							    ex.printStackTrace();
							    @SuppressWarnings("unchecked")
								Hashtable<String, Object> results = (Hashtable<String, Object>) ex.getPartialResult();
								// Every Exception result adds to errorCount, but only
								// BG_EExceptions whose message translates add a line to the text;
								// plates that succeeded stay moved.
								String localizedErrorMessage = "";
								int errorCount = 0;
								for( Map.Entry<String, Object> currResult: results.entrySet()) {
									if( currResult.getValue() instanceof Exception) {
										errorCount++;
										if( currResult.getValue() instanceof BG_EException) {
											String taskError = getLocalizedMessageFromException( (BG_EException) currResult.getValue());
											if( taskError != null) {
												if( !localizedErrorMessage.isEmpty())
													localizedErrorMessage += '\n';
												localizedErrorMessage += taskError;
											}
										}
									}
								}
								String caption;
								if( errorCount == 1)
									caption = Loc.translate( "devices.error.ERROR_MOVING_MERGED_PLATE", targetDevice.getName());
								else
									caption = Loc.translate( "devices.error.ERROR_MOVING_MERGED_PLATES", errorCount, targetDevice.getName());
								Msg.err( D_TDevicesTimeline.this,
										 caption,
										 localizedErrorMessage);
						}
					}
				}
				else if( "TAB".equals( dropCategory)) {

					List<Map<String, String>> platesToRequeue = new ArrayList<Map<String, String>>( queueEntries.size());
					// Only IDs (without ip) needed
					Vector<String> platesToReorder = new Vector<String>();
					// The hub error message is only shown once
					boolean multipleHubsOccured = false;

					// Same-device entries are reordered. Entries from other devices are requeued
					// using the source device's id2 as ip, unless either side is a hub; that case
					// shows one error message however many entries it affects.
					for( D_TQueueEntry entry : queueEntries) {
						if( entry.getDevice().equals( targetDevice)) {
							String entryID = (String) entry.getProperties().get( "ID");
							platesToReorder.add( entryID);
						}
						// Plates can't be moved from or to a hub
						else if( !targetDevice.isKongsbergHub() && !entry.getDevice().isKongsbergHub()) {
							Map<String, String> currRequeueEntry = new HashMap<String, String>( 2);
							currRequeueEntry.put( "ip", entry.getDevice().getId2());
							currRequeueEntry.put( "id", (String) entry.getProperties().get( "ID"));
							platesToRequeue.add( currRequeueEntry);
						}
						else {
							if( !multipleHubsOccured) {
								String caption = Loc.translate("devices.info.REQUEUEJOB_BAD_REQUEST");
								String message = Loc.translate("devices.info.REQUEUEJOB_HUB");
								Msg.err( D_TDevicesTimeline.this, caption, message);
								multipleHubsOccured = true;
							}
						}
					}


					if( !platesToReorder.isEmpty()) {
						// For example, moving B and C of A,B,C,D,E to index 4: C is found at 2, so
						// the target becomes 3 and C is sent there; then B is found at 1, so the
						// target becomes 2 and B is sent there. The decrements add up because
						// targetQueueIndex is never reset.
						if( targetDevice.isKongsbergHub()) {
							ListModel hubQueueModel = mPluginProvider.getPlugin( targetDevice.getCategory()).getQueueListModel( targetDevice);
							// Jobs on a hub are reordered one by one, in reverse order
							Vector<String> reversedPlates = new Vector<String>( platesToReorder);
							Collections.reverse( reversedPlates);
							for( String id : reversedPlates) {
								// A moved job located before the target position shifts the target position
								int i = 0;
								while( i < hubQueueModel.getSize()) {
									D_TQueueEntry currEntry = (D_TQueueEntry) hubQueueModel.getElementAt( i);
									String entryID = (String) currEntry.getProperties().get( "ID");
									if( !id.equals( entryID)) {
										i++;
									}
									else {
										if( i < targetQueueIndex)
											targetQueueIndex--;
										break;
									}
								}
								mDevicesProxy.reorderJobsTAB( targetDevice.getId2(), new Vector<String>( Arrays.asList( new String[]{id})), targetQueueIndex);
							}
						}
						else {
							// Non-hub devices receive all IDs in one call with the unadjusted
							// target index.
							mDevicesProxy.reorderJobsTAB( targetDevice.getId2(), platesToReorder, targetQueueIndex);
						}

					}
					if( !platesToRequeue.isEmpty()) {
						try {
							// The requeue also uses targetQueueIndex as computed before the hub
							// adjustment.
							mDevicesProxy.requeueJobsTAB( targetDevice.getId2(), platesToRequeue, targetQueueIndex);
						}
						catch( BG_TPartialResultException ex) {
						    // Show user a message box describing the failure
						    ex.printStackTrace();
						    @SuppressWarnings("unchecked")
							List<Map<String, Object>> results = (List<Map<String, Object>>) ex.getPartialResult();
							// Each result map carries a Result entry. Errors are counted; HTTP 403
							// and 405 map to fixed translated texts, other HTTP errors use their
							// own message, and duplicate texts are shown once.
							String localizedErrorMessage = "";
							ArrayList<String> uniqueLocalizedErrorMessages = new ArrayList<String>();
							int errorCount = 0;
							for( Map<String, Object> currResult : results) {
								Object result = currResult.get( "Result");
								if( result instanceof Exception) {
									errorCount++;
									if( result instanceof DEV_EHttpException) {
										DEV_EHttpException httpException = (DEV_EHttpException) result;
										int httpStatusCode = httpException.getStatusCode();
										if( httpStatusCode == 403) {
											String taskError = Loc.translate("devices.info.MOVE_CUT_JOB_FORBIDDEN", targetDevice.getName());
											if( !uniqueLocalizedErrorMessages.contains( taskError))
												uniqueLocalizedErrorMessages.add( taskError);
										}
										else if( httpStatusCode == 405) {
											String taskError = Loc.translate("devices.info.MOVE_CUT_JOB_NOT_ALLOWED");
											if( !uniqueLocalizedErrorMessages.contains( taskError))
												uniqueLocalizedErrorMessages.add( taskError);
										}
										else {
											String taskError = httpException.getLocalizedMessage();
											if( taskError != null && !uniqueLocalizedErrorMessages.contains( taskError))
												uniqueLocalizedErrorMessages.add( taskError);
										}
									}
								}
							}
							String localizedCaption;
							if( errorCount == 1)
								localizedCaption = Loc.translate( "devices.error.ERROR_MOVING_CUTTING_JOB", targetDevice.getName());
							else
								localizedCaption = Loc.translate( "devices.error.ERROR_MOVING_CUTTING_JOBS", errorCount, targetDevice.getName());
							// Join the collected error messages, one per line
							for( int i = 0; i < uniqueLocalizedErrorMessages.size(); i++) {
								if( i > 0)
									localizedErrorMessage += '\n';
								localizedErrorMessage += uniqueLocalizedErrorMessages.get( i);
							}

							Msg.err( D_TDevicesTimeline.this,
									 localizedCaption,
									 localizedErrorMessage);
						}
						catch( DEV_EHttpException ex) {
							// A failure of the whole call: status 400 gets a fixed text, and any
							// other status shows the exception's own message.
							int httpStatusCode = ex.getStatusCode();
							String localizedCaption = Loc.translate( "devices.error.ERROR_MOVING_CUTTING_JOB", targetDevice.getName());
							String localizedErrorMessage = ex.getLocalizedMessage();
							if(httpStatusCode == 400)
								localizedErrorMessage = Loc.translate( "devices.info.MOVE_CUT_JOB_BAD_REQUEST");
							Msg.err( D_TDevicesTimeline.this,
									 localizedCaption,
									 localizedErrorMessage);
						}
					}
				}
				else {
					// Reached for a category other than CDI or TAB; the catch below prints it, and
					// the drop still completes.
					throw new IllegalStateException( "Unkown device category " + dropCategory);
				}
			} catch (UnsupportedFlavorException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			aEvent.dropComplete( true);
		}
	}

	/**
	 * Device and insertion index compared by value, so dragOver can skip repaints when neither has
	 * changed. mDevice must be non-null for equals.
	 */
	private class DropLocation {

		private DEV_TDevice mDevice;
		private int mIndex;

		public DropLocation( DEV_TDevice aDevice, int aIndex) {
			mDevice = aDevice;
			mIndex = aIndex;
		}

		public DEV_TDevice getDevice() {
			return mDevice;
		}

		public int getIndex() {
			return mIndex;
		}

		@Override
		public boolean equals(Object aObject) {
			if( aObject instanceof DropLocation) {
				DropLocation entry = (DropLocation) aObject;
				return mDevice.equals( entry.mDevice) && mIndex == entry.mIndex;
			}
			else
				return false;
		}

	}

	/**
	 * Moves the origin between two times, writing mOriginTime directly on each tick without
	 * snapping it.
	 */
	private class OriginTimeAnimator extends BG_TAbstractAnimator {

		private Calendar mBeginOriginTime;
		private Calendar mEndOriginTime;

		public OriginTimeAnimator( Calendar aBeginOriginTime, Calendar aEndOriginTime) {
			if( aBeginOriginTime == null)
				throw new RuntimeException( "Begin origin time should not be null");
			mBeginOriginTime = aBeginOriginTime;
			mEndOriginTime = aEndOriginTime;
		}

		/**
		 * New origin = begin + (end - begin) * progress, in milliseconds; a null end re-reads the
		 * current time on every tick. For example, a begin 10 minutes before now at progress 0.5
		 * gives 5 minutes before now.
		 */
		@Override
		protected void tick() {
			Calendar newTime = (Calendar) mBeginOriginTime.clone();
			Calendar endTime = mEndOriginTime;
			if( endTime == null)
				endTime = getCurrentTime();
			newTime.add( Calendar.MILLISECOND, (int) ((endTime.getTimeInMillis()-newTime.getTimeInMillis())*getProgress()));
			mOriginTime = newTime;
			repaint();
		}

		/**
		 * Finishes exactly on the end time; a null end resets the origin, so the view follows now
		 * again.
		 */
		@Override
				public synchronized void stop() {
					mOriginTime = mEndOriginTime;
					repaint();
					super.stop();
				}

	}

	/**
	 * Exports the selection as a MOVE; the drag image and its offset come from fields that
	 * DragStartHandler fills just before calling exportAsDrag.
	 */
	private class DragSourceHandler extends BG_TTransferHandler {

		@Override
		public int getSourceActions(JComponent c) {
			return TransferHandler.MOVE;
		}

		/**
		 * Returning null when nothing is selected means no transfer is created.
		 */
		@Override
		protected Transferable createTransferable(JComponent c) {
			Set<D_TQueueEntry> entries = mSelectionModel.getSelectedQueueEntries();
			if( entries == null || entries.isEmpty())
				return null;
			ArrayList<D_TQueueEntry> list = new ArrayList<D_TQueueEntry>( entries);
			Collections.sort( list, new QueueEntryComparator());
			return new QueueEntriesTransferable( list);
		}

		/**
		 * Returns a copy, so callers cannot move the stored offset.
		 */
		public Point getVisualLocation() {
			return new Point( mVisualLocation);
		}

		@Override
		public Icon getVisualRepresentation(Transferable t) {
			return mVisualRepresentation;
		}

		/**
		 * Runs when the drag ends, whether or not it was dropped, and restores the normal layout.
		 */
		@Override
		protected void exportDone(JComponent aSource, Transferable aData, int aAction) {
			mDraggedQueueEntries = null;
			mDropLocation = null;
			repaint();
		}

	}

	/**
	 * Carries the sorted entry list under the single D_TQueueEntry.FLAVOR and hands out that same
	 * list.
	 */
	private class QueueEntriesTransferable implements Transferable {

		private List<D_TQueueEntry> mQueueEntries;
		private ArrayList<DataFlavor> mFlavors;

		public QueueEntriesTransferable( List<D_TQueueEntry> aQueueEntries) {
			mFlavors = new ArrayList<DataFlavor>();
			mQueueEntries = aQueueEntries;
			mFlavors.add( D_TQueueEntry.FLAVOR);
		}

		@Override
		public Object getTransferData( DataFlavor aFlavor) throws UnsupportedFlavorException, IOException {
			if( aFlavor.equals( D_TQueueEntry.FLAVOR))
				return mQueueEntries;
			throw new UnsupportedFlavorException( aFlavor);
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			DataFlavor[] flavors = new DataFlavor[mFlavors.size()];
			return mFlavors.toArray( flavors);
		}

		@Override
		public boolean isDataFlavorSupported( DataFlavor aFlavor) {
			return mFlavors.contains( aFlavor);
		}

	}

	/**
	 * Keyboard actions that move or extend the selection within the lead entry's queue; the device
	 * never changes, so navigation stops at the ends of the queue.
	 */
	private class Actions extends AbstractAction {

		private static final int CHANGE_SELECTION = 1;
		private static final int EXTEND_SELECTION = 2;

		private static final String SELECT_PREVIOUS_COLUMN = "selectPreviousColumn";
		private static final String SELECT_PREVIOUS_COLUMN_EXTEND = "selectPreviousColumnExtendSelection";
		private static final String SELECT_NEXT_COLUMN = "selectNextColumn";
		private static final String SELECT_NEXT_COLUMN_EXTEND = "selectNextColumnExtendSelection";

		public Actions( String aName) {
			super(aName);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Compared by identity below; this works because each action's NAME is the very
			// constant it was built with.
			String key = (String) getValue( Action.NAME);
			D_TQueueEntry leadEntry = mSelectionModel.getLeadQueueEntry();
			if( leadEntry == null)
				return;
			DEV_TDevice device = leadEntry.getDevice();
			D_IPlugin plugin = mPluginProvider.getPlugin( device.getCategory());
			if( plugin == null)
				return;
			ListModel queueModel = plugin.getQueueListModel( device);
			if( queueModel == null)
				return;
			if( key == SELECT_PREVIOUS_COLUMN) {
				changeSelection( queueModel, CHANGE_SELECTION, getNextColumnIndex( -1), -1);
			}
			else if( key == SELECT_PREVIOUS_COLUMN_EXTEND) {
				changeSelection( queueModel, EXTEND_SELECTION, getNextColumnIndex( -1), -1);
			}
			else if( key == SELECT_NEXT_COLUMN) {
				changeSelection( queueModel, CHANGE_SELECTION, getNextColumnIndex( +1), 1);
			}
			else if( key == SELECT_NEXT_COLUMN_EXTEND) {
				changeSelection( queueModel, EXTEND_SELECTION, getNextColumnIndex( +1), 1);
			}
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

		/**
		 * An index outside the queue, such as -1 from getNextColumnIndex, does nothing. CHANGE
		 * makes the entry anchor, lead and sole selection; EXTEND selects from the anchor to the
		 * index, keeps only entries the filter accepts, and moves just the lead.
		 */
		private void changeSelection( ListModel<D_TQueueEntry> aQueueModel, int aMode, int aIndex, int aDelta) {
			if( aIndex >= 0 && aIndex < aQueueModel.getSize()) {
				if( aMode == CHANGE_SELECTION) {
					D_TQueueEntry entry = aQueueModel.getElementAt( aIndex);
					mSelectionModel.setLeadQueueEntry( entry);
					mSelectionModel.setAnchorQueueEntry( entry);
					mSelectionModel.setSelectedQueueEntries( Collections.singleton( entry));
					ensureQueueEntryIsVisible( mSelectionModel.getLeadQueueEntry());
				}
				else if( aMode == EXTEND_SELECTION) {
					D_TQueueEntry leadEntry = aQueueModel.getElementAt( aIndex);
					D_TQueueEntry anchorEntry = mSelectionModel.getAnchorQueueEntry();
					if( anchorEntry == null)
						return;
					int anchorIndex = D_TDevicesTimeline.indexOf( aQueueModel, anchorEntry);
					if( anchorIndex == -1)
						return;
					HashSet<D_TQueueEntry> entries = new HashSet<D_TQueueEntry>();
					int firstIndex = anchorIndex;
					int lastIndex = aIndex;
					if( anchorIndex > aIndex) {
						lastIndex = firstIndex;
						firstIndex = aIndex;
					}
					for( int i = firstIndex; i <= lastIndex; i++) {
						D_TQueueEntry entry = aQueueModel.getElementAt( i);
						if( mTimelineFilter == null || mTimelineFilter.include( entry)) {
							entries.add( entry);
						}
					}

					mSelectionModel.setLeadQueueEntry( leadEntry);
					mSelectionModel.setSelectedQueueEntries( entries);
					ensureQueueEntryIsVisible( mSelectionModel.getLeadQueueEntry());
				}
			}
		}

		/**
		 * Returns the nearest filter-accepted index in the direction of aDelta, or the current
		 * index when there is none. It returns -1 with no lead, plugin or model, an empty queue,
		 * or a lead missing from the queue, and gives 0 for a one-entry queue unless the filter
		 * rejects that entry.
		 */
		private int getNextColumnIndex( int aDelta) {
			D_TQueueEntry leadEntry = mSelectionModel.getLeadQueueEntry();
			if( leadEntry == null)
				return -1;
			DEV_TDevice device = leadEntry.getDevice();
			D_IPlugin plugin = mPluginProvider.getPlugin( device.getCategory());
			if( plugin == null)
				return -1;
			ListModel<? extends D_TQueueEntry> queueModel = plugin.getQueueListModel( device);
			if( queueModel == null)
				return -1;
			int queueSize = queueModel.getSize();
			if( queueSize == 1) {
				if( mTimelineFilter == null)
					return 0;
				D_TQueueEntry entry = queueModel.getElementAt( 0);
				if( !mTimelineFilter.include( entry))
					return -1;
				else
					return 0;
			}
			else if( queueSize == 0)
				return -1;
			int currIndex = D_TDevicesTimeline.indexOf( queueModel, leadEntry);
			if( currIndex == -1)
				return -1;
			int nextIndex;
			if( aDelta > 0)
				nextIndex = findNextIndex( queueModel, currIndex);
			else
				nextIndex = findPreviousIndex( queueModel, currIndex);
			if( nextIndex == -1)
				nextIndex = currIndex;
			return nextIndex;
		}

		/**
		 * Scans forward from after aIndex for the first index the filter accepts; -1 when none
		 * remains.
		 */
		private int findNextIndex( ListModel<? extends D_TQueueEntry> aQueueModel, int aIndex) {
			int index = aIndex;
			while( index < aQueueModel.getSize()-1) {
				index++;
				if( mTimelineFilter == null)
					return index;
				D_TQueueEntry entry = aQueueModel.getElementAt( index);
				if( mTimelineFilter.include( entry))
					return index;
			}
			return -1;
		}

		/**
		 * Scans backward from before aIndex for the first index the filter accepts; -1 when none
		 * remains.
		 */
		private int findPreviousIndex( ListModel<? extends D_TQueueEntry> aQueueModel, int aIndex) {
			int index = aIndex;
			while( index > 0) {
				index--;
				if( mTimelineFilter == null)
					return index;
				D_TQueueEntry entry = aQueueModel.getElementAt( index);
				if( mTimelineFilter.include( entry))
					return index;
			}
			return -1;
		}

	}

	/**
	 * One instance paints every row. Each call loads the row's queue, gap provider, origin and
	 * shared settings into the inherited TimelinePanel fields and returns itself. Hit testing
	 * reuses the same object, so its state is whatever device it was last set up for.
	 */
	private class TimelineRenderer extends TimelinePanel implements ListCellRenderer<DEV_TDevice> {

		/**
		 * Same provider as the outer field; the constructor receives the outer mPluginProvider.
		 */
		private D_IPluginProvider mPluginProvider;

		public TimelineRenderer( D_IPluginProvider aPluginProvider) {
			mPluginProvider = aPluginProvider;
		}


		@Override
		// Use client property acting as a hint that inactive background should be painted
		public Component getListCellRendererComponent(
				JList<? extends DEV_TDevice> aList,
				DEV_TDevice aDevice,
				int aDeviceIndex,
				boolean aIsSelected,
				boolean aCellHasFocus)
		{

			D_TDevicesTimeline devicesList = (D_TDevicesTimeline) aList;


			Boolean paintInactiveSelectionBackground = (Boolean) aList.getClientProperty("paintInactiveSelectionBackground");
			if (paintInactiveSelectionBackground != null && paintInactiveSelectionBackground == true && !BG_TFocusColor.isActive(aList))
				this.setForeground(BG_TFocusColor.getInactiveSelectionForeground());
			else
				this.setForeground( aList.getSelectionForeground());
			this.setBackground(aList.getBackground());

			DEV_TDevice device = aDevice;
			ListModel queueModel = null;
			if( device != null) {
				D_IPlugin plugin = mPluginProvider.getPlugin( device.getCategory());
				if( plugin != null) {
					queueModel = plugin.getQueueListModel( device);
					if( queueModel != null) {
						// Removing before adding keeps at most one registration per queue model,
						// even though rows are rendered on every paint. A null device leaves the
						// previous row's state in place.
						queueModel.removeListDataListener( mListDataHandler);
						queueModel.addListDataListener( mListDataHandler);
					}
				}

				D_TQueueSelectionModel selectionModel = devicesList.getQueueSelectionModel();

				TimelineRenderer renderer = this;
				renderer.setScale( D_TDevicesTimeline.this.mScale);
				renderer.setGapProvider( mGapProviders.get( device.getCategory()));
				// Bars shift by the panned time. With the origin 15 minutes ahead at scale 30,
				// (now - origin) = -900 s gives -30 pixels, so the origin lands at x 10 instead of
				// 40.
				int currentTimeOffset = 0;
				if( mOriginTime != null) {
					currentTimeOffset = (int) (double) ((int)((mCurrentTime.getTimeInMillis()-mOriginTime.getTimeInMillis())/1000)/D_TDevicesTimeline.this.mScale);
				}

				int timeOffset = mOffset + currentTimeOffset;

				renderer.setOrigin( timeOffset);
				renderer.setQueueModel( queueModel);
				renderer.setQueueSelectionModel( selectionModel);
				renderer.setColoringRules( D_TDevicesTimeline.this.mColoringRules);
				renderer.setColoringRulesEvaluator( mColoringRulesEvaluator);
				renderer.setFormatter( D_TDevicesTimeline.this.mFormatter);
				renderer.setFilter( mTimelineFilter);
			}

			return this;
		}

	}

	/**
	 * Lays a queue out horizontally: the first entry starts in the past by its elapsed time, each
	 * entry is its time divided by scale wide, and gap-provider gaps separate neighbours.
	 * Painting, hit testing and cell rectangles repeat the same walk and must stay in step.
	 */
	private class TimelinePanel extends JPanel {

		private ListModel<D_TQueueEntry> mQueueModel;
		private D_TQueueSelectionModel mQueueSelectionModel;
		private Hashtable<String, Vector<Hashtable<String, Object>>> mColoringRules;
		private Hashtable<String, D_TColoringRulesEvaluator> mEvaluator;
		private BG_IFilter<? super D_TQueueEntry> mFilter;

		private int mOrigin;
		private int mScale;

		private D_IGapProvider mGapProvider;
		/**
		 * Seconds of width for indeterminate entries: 20 pixels at scale 30.
		 */
		private int mIndeterminateDuration;
		private BG_IFormatter<? super D_TQueueEntry> mFormatter;

		public TimelinePanel() {
			mOrigin = 0;
			// Default only until setScale; the renderer and the drag image set the list's scale.
			mScale = 20;
			mIndeterminateDuration = 600;
			setFont( getFont().deriveFont( 9.0F));
		}

		public void setScale( int aScale) {
			mScale = aScale;
		}

		public void setOrigin( int aOrigin) {
			mOrigin = aOrigin;
		}

		public void setGapProvider( D_IGapProvider aProvider) {
			mGapProvider = aProvider;
		}

		public void setQueueModel( ListModel<D_TQueueEntry> aModel) {
			mQueueModel = aModel;
		}

		public void setQueueSelectionModel( D_TQueueSelectionModel aModel) {
			mQueueSelectionModel = aModel;
		}

		public void setColoringRules( Hashtable<String, Vector<Hashtable<String, Object>>> aColoringRules) {
			mColoringRules = aColoringRules;
		}

		public void setColoringRulesEvaluator( Hashtable<String, D_TColoringRulesEvaluator> aEvaluator) {
			mEvaluator = aEvaluator;
		}

		public void setFormatter( BG_IFormatter<? super D_TQueueEntry> aFormatter) {
			mFormatter = aFormatter;
		}

		public void setFilter(BG_IFilter<? super D_TQueueEntry> aFilter) {
			mFilter = aFilter;
		}

		/**
		 * Returns the index of the bar whose span, extended by half the following gap, contains x;
		 * it returns -1 left of the first bar or past the last. Example: origin 40, scale 30, and
		 * a first entry estimated at 600 s with 300 s remaining starts at 30 and is 20 pixels
		 * wide; with a 60 s gap its area ends at 30 + 20 + 1 = 51.
		 */
		public int locationToQueueIndex( Point aLocation) {

			double offset = mOrigin;
			if( mQueueModel.getSize() > 0) {
				D_TQueueEntry firstEntry = mQueueModel.getElementAt(0);
				if(!firstEntry.isIndetermintate())
				offset -= (firstEntry.getEstimate()-firstEntry.getRemainingEstimate())/(double)mScale;
			}
			if( aLocation.x < offset)
				return -1;
			for( int i = 0; i < mQueueModel.getSize(); i++) {
				D_TQueueEntry entry = mQueueModel.getElementAt( i);
				if( mDraggedQueueEntries == null || !mDraggedQueueEntries.contains( entry)) {
					D_TQueueEntry nextEntry = null;
					if( i < mQueueModel.getSize()-1)
						nextEntry = mQueueModel.getElementAt( i+1);
					double duration = mIndeterminateDuration/(double)mScale;
					if( !entry.isIndetermintate()){
						// The first entry, already under way, spans its full estimate; later
						// entries span their remaining estimate.
						if( i == 0)
							duration = entry.getEstimate()/(double)mScale;
						else
							duration = entry.getRemainingEstimate()/(double)mScale;
					}
					double gap = 0d;
					if( mGapProvider != null && nextEntry != null)
						gap = mGapProvider.getGap( entry, nextEntry)/(double)mScale;
					if( offset + duration + gap/2 > aLocation.x) {
						return i;
					}
					offset += gap;
					offset += duration;
				}
			}
			return -1;
		}

		/**
		 * x is where the bar starts and width is its duration in pixels, with a fixed height of
		 * 10. The first entry always gets a 10 by 10 rectangle at its start, whatever its length.
		 */
		public Rectangle getCellRect( D_TQueueEntry aEntry) {
			double startOffset = mOrigin;
			if( mQueueModel.getSize() > 0) {
				D_TQueueEntry firstEntry = mQueueModel.getElementAt(0);
				if( !firstEntry.isIndetermintate())
					startOffset -= (firstEntry.getEstimate()-firstEntry.getRemainingEstimate())/(double)mScale;
				if(firstEntry.equals(aEntry))
					return new Rectangle((int)startOffset, 0, 10, 10);
			}
			else
				return null;
			for( int i = 0; i < mQueueModel.getSize(); i++) {
				D_TQueueEntry previousEntry = null;
				if( i > 0)
					previousEntry = mQueueModel.getElementAt( i-1);
				D_TQueueEntry entry = mQueueModel.getElementAt( i);
				if( mDraggedQueueEntries == null || !mDraggedQueueEntries.contains( entry)) {
					double duration = mIndeterminateDuration/(double)mScale;
					if( !entry.isIndetermintate()) {
						if( i == 0)
							duration = entry.getEstimate()/(double)mScale;
						else
							duration = entry.getRemainingEstimate()/(double)mScale;
					}
					if( entry.equals( aEntry))
						return new Rectangle((int)startOffset, 0, (int)duration, 10);
					double gap = 0;
					if( mGapProvider != null && previousEntry != null)
						gap = mGapProvider.getGap( previousEntry, entry)/(double)mScale;
					startOffset += gap;
					startOffset += duration;
				}
			}
			return null;
		}

		/**
		 * Walks the queue as locationToQueueIndex does and paints each bar with its coloring,
		 * selection and filter state, skipping dragged entries.
		 */
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent( g);
			Rectangle clipRect = g.getClipBounds();
			Graphics2D g2 = (Graphics2D) g.create();
			try {

				if( BG_TSystem.QUARTZ_RENDERING)
					g2.translate( -0.5, -0.5);
				g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				double offset = mOrigin;
				int y = 4;
				// Bars are inset 4 pixels top and bottom: a 40-pixel row gives h = 31.
				int h = getHeight() - y*2 - 1;

				if( mQueueModel != null) {
					if( mQueueModel.getSize() > 0) {
						D_TQueueEntry firstEntry = mQueueModel.getElementAt(0);
						if(!firstEntry.isIndetermintate())
							offset -= (firstEntry.getEstimate()-firstEntry.getRemainingEstimate())/(double)mScale;
					}
					for( int i = 0; i < mQueueModel.getSize(); i++) {
						D_TQueueEntry previousEntry = null;
						if( i > 0)
							previousEntry = mQueueModel.getElementAt( i-1);
						D_TQueueEntry entry = mQueueModel.getElementAt( i);
						double gap = 0;
						if( mGapProvider != null && previousEntry != null)
							gap = mGapProvider.getGap( previousEntry, entry)/(double)mScale;
						// Leave open place on timeline to insert entries that are currently selected
						if( mDropLocation != null && i == mDropLocation.getIndex() && mDropLocation.getDevice().equals( entry.getDevice())) {
							for( D_TQueueEntry draggedEntry: mDraggedQueueEntries) {
								// At the drop index, the offset advances by each dragged entry's
								// remaining duration plus one gap, which opens room for them.
								offset += (draggedEntry.isIndetermintate()) ? (double)mIndeterminateDuration/mScale : ((double)draggedEntry.getRemainingEstimate())/mScale;
								offset += gap;
							}
						}
						// Do nothing for entry that is currently dragged
						if( mDraggedQueueEntries == null || !mDraggedQueueEntries.contains( entry)) {
							double duration = mIndeterminateDuration/(double)mScale;
							if( !entry.isIndetermintate()){
								if( i == 0)
									duration = entry.getEstimate()/(double)mScale;
								else
									duration = entry.getRemainingEstimate()/(double)mScale;
							}
							boolean selected = mQueueSelectionModel.isSelected( entry);
							boolean indeterminate = entry.isIndetermintate();
							String formattedString = null;
							if( mFormatter != null)
								formattedString = mFormatter.getString( entry);
							// Default bar color, used when no rule for the category yields a
							// color.
							Color coloring = new Color( 14, 97, 185);
							if( mColoringRules != null && mEvaluator != null) {
								String category = entry.getDevice().getCategory();
								Vector<Hashtable<String, Object>> rules = mColoringRules.get( category);
								D_TColoringRulesEvaluator evaluator = mEvaluator.get( category) ;
								if( rules != null && evaluator != null) {
									Color newColoring = evaluator.getColor( entry, rules);
									if( newColoring != null)
										coloring = newColoring;
								}
							}
							boolean inactive = false;
							if( mFilter != null) {
								inactive = !mFilter.include( entry);
							}
							// x includes the gap before this entry. The width is one pixel less
							// than the duration, leaving a one-pixel separation, but never less
							// than 1.
							int x = (int)offset+(int)gap;
							paintCell( g2, x, y, Math.max( 1, (int)duration - 1), h, selected, coloring, formattedString, indeterminate, inactive);
							offset += gap;
							offset += duration;
							// Stop once the cells start beyond the clip area
							if( clipRect != null && x > clipRect.getMaxX())
								return;
						}
					}
				}
			}
			finally {
				g2.dispose();
			}

		}

		/**
		 * Derives bright, dark and border shades from the base color. The bright shade fills the
		 * bar, or a bright-to-dark gradient under QUARTZ_RENDERING. Inactive, unselected cells
		 * blend each shade with the background at factor 0.64.
		 */
		private void paintCell( Graphics2D aGraphics, int aX, int aY, int aWidth, int aHeight, boolean aSelected, Color aBaseColor, String aText, boolean aShowAsIndeterminate, boolean aInactive) {
			Color bright;
			Color dark;
			Color border;
			Color fontColor = aBaseColor;
			// Selected cells use other shades; cells that don't pass the filter are blended with the background
			if( aSelected) {
				bright = BG_TColor.createLighterColor( aBaseColor, 0.6f);
				dark = BG_TColor.createLighterColor( aBaseColor, 0.75f);
				border = BG_TColor.createLighterColor( aBaseColor, 0.485f);
			}
			else {
				bright = BG_TColor.createLighterColor( aBaseColor, 0.85f);
				dark = BG_TColor.createLighterColor( aBaseColor, 0.9f);
				border = BG_TColor.createLighterColor( aBaseColor, 0.65f);
				if( aInactive) {
					bright = BG_TColor.createAlphaBlendColor( bright, 0.64f, this.getBackground());
					dark = BG_TColor.createAlphaBlendColor( dark, 0.64f, this.getBackground());
					border = BG_TColor.createAlphaBlendColor( border, 0.64f, this.getBackground());
					fontColor = BG_TColor.createAlphaBlendColor( fontColor, 0.64f, dark);
				}

			}
			// Paint the border first; the content is painted over it, inset by one pixel
			int x = aX;
			int y = aY;
			int w = aWidth;
			int h = aHeight;
			int arcSize = 13;
			Color borderPaint = border;
			Paint paint = bright;
			if( BG_TSystem.QUARTZ_RENDERING) {
				// Use gradient paint if possible
				paint = new GradientPaint( 0, y, bright, 0, h, dark);
			}

			// The outer shape is one pixel shorter; the inner fill is inset by one pixel on each
			// side with a smaller arc, so the border shows as a thin outline.
			h -= 1;
			aGraphics.setPaint( borderPaint);
			aGraphics.fillRoundRect( x, y, w, h, arcSize, arcSize);

			// Now paint content
			x += 1;
			y += 1;
			w -= 2;
			h -= 2;
			arcSize -= 2;

			// Indeterminate bars are filled with a 32-pixel-wide tile holding the base paint and a
			// semi-transparent white diagonal stripe, repeated along the bar.
			if( aShowAsIndeterminate) {
				int imageWidth = 32;
				BufferedImage image = new BufferedImage( imageWidth, h, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2 = image.createGraphics();
				g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setPaint( paint);
				g2.fillRect( 0, 0, imageWidth, h);
				// Paint a diagonal stripe
				int lineWidth = imageWidth;
				int lineFlow = 2;
				int verticalOffset = imageWidth;
				// Semi-transparent white
				g2.setColor( new Color( 255, 255, 255, 128));
				g2.setStroke( new BasicStroke( lineWidth/2));
				g2.drawLine( -lineWidth+verticalOffset, -h, lineFlow*lineWidth-verticalOffset, lineFlow*h);
				g2.dispose();
				// Construct a TexturePaint and fill the cell with that
				Rectangle2D bounds = new Rectangle2D.Double( x, y, imageWidth, h+1);
				// The texture is anchored at the bar's x, so the stripes line up with the bar
				// rather than with the panel.
				aGraphics.setPaint( new TexturePaint( image, bounds));
				aGraphics.fillRoundRect( x, y, w, h, arcSize, arcSize);
			}
			else {
				aGraphics.setPaint( paint);
				aGraphics.fillRoundRect( x, y, w, h, arcSize, arcSize);

			}
			if( aText != null) {
				int textHeight = aGraphics.getFontMetrics().getHeight();
				int descent = aGraphics.getFontMetrics().getDescent();
				Shape oldClip = aGraphics.getClip();
				// Text is clipped 4 pixels short of the right edge and centred vertically, with
				// baseline = y + h - descent - (h - textHeight) / 2.
				aGraphics.clipRect( x, y, w-4, h);
				aGraphics.setColor( fontColor);
				aGraphics.drawString( aText, x+4, y+h-descent-(h-textHeight)/2);
				aGraphics.setClip( oldClip);

			}
		}

	}
}
