package com.ralletor.bg.core.server.ui.pilot2.plugins.mergequeues.editor;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.expose.Frip2JDF.fph.MQ_TQEntryWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TMQImageCutDataWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.fileinfo.FI_TDialog;
import com.ralletor.bg.core.server.ui.fileinfo.def.FI_TData;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileInfoDataProvider;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileInfoDelegate;
import com.ralletor.bg.core.server.ui.general.BG_TColor;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

//
// PL_TMQLayoutEditorCanvas
//
// A fairly complete user interface for setting the layout of
// images that should be merged in a queue into a sheet.
//
public class PL_TMQLayoutEditorCanvas extends JPanel {
	
	// Undo support and the actions offered by the canvas
	private UndoManager mUndoManager;
	private UndoAction mUndoAction;
	private RedoAction mRedoAction;
	private SelectAllAction mSelectAllAction;
	private RemoveAction mRemoveAction;
	private SwapAction mSwapAction;
	private RotateAction mRotateAction;
	private CenterAction mCenterHorizontalAction;
	private CenterAction mCenterVerticalAction;
	private ViewPressPlateAction mViewPressPlateAction;
	private GoToFileAction mGoToFileAction;
	private FileInfoAction mFileInfoAction;
	
	// The layout proposal and the values extracted from it
	private Hashtable<String, Object> mLayout;
	/**
	 * Drum and plate sizes are in world units with the origin at the plate's bottom-left corner
	 * and Y pointing up. They keep the last proposal's values after the proposal is cleared.
	 */
	private double mDrumLength;
	private double mDrumHeight;
	private Insets2D mPlateMargins;
	private Insets2D mReservedMargins;
	private double mPlateWidth;
	private double mPlateHeight;
	/**
	 * When true, the beam fetcher makes no server call and gives every plate the single value
	 * mMaximumBeamCount.
	 */
	private boolean mUseMaximumBeamCount;
	private boolean mRotationAllowed;
	/**
	 * -1 while no proposal is set. Otherwise 52, unless the proposal gives a MaxBeams value of 4
	 * or more.
	 */
	private int mMaximumBeamCount;
	
	// Plates, previews, cut data and beam information
	private Vector<MQ_TQEntryWrapper> mPlates;
	/**
	 * Index of mPlates by plate ID. It is null whenever mPlates is null, and a later plate with a
	 * duplicate ID replaces the earlier one.
	 */
	private Hashtable<String, MQ_TQEntryWrapper> mPressPlates;
	private Hashtable<String, Image> mPreviewImages;
	private Hashtable<String, PL_TMQImageCutDataWrapper> mCutDatas;
	/**
	 * Beam counts per plate ID, in ascending order as the label painting relies on. null means
	 * stale: the next calculateStripes starts a fetch and installs an empty table until
	 * setBeamInfo delivers the result.
	 */
	private Hashtable<String, Vector<Number>> mBeamInfo;
	
	// The placed images and the view state
	private Vector<PL_TMQImageWidget> mPlacedImageWidgets;
	/**
	 * Fixed height reported by every size hint; only the width follows the drum's aspect ratio.
	 */
	private int mHeight = 200;
	private JPopupMenu mComponentPopupMenu;
	private HashSet<PL_TMQImageWidget> mSelection = new HashSet<PL_TMQImageWidget>();
	/**
	 * In view pixels with a top-left origin. It is non-null only during a rubber-band drag.
	 */
	private Rectangle mSelectionRectangle;
	private List<Stripe> mStripes;
	/**
	 * These four sets are rebuilt in updateObscuredImages on every image widget event while a
	 * proposal is set.
	 */
	private HashSet<PL_TMQImageWidget> mOverlappingImages = new HashSet<PL_TMQImageWidget>();
	private HashSet<PL_TMQImageWidget> mOverlappingCutPaths = new HashSet<PL_TMQImageWidget>();
	private HashSet<PL_TMQImageWidget> mClippedImages = new HashSet<PL_TMQImageWidget>();
	private HashSet<PL_TMQImageWidget> mClippedCutPaths = new HashSet<PL_TMQImageWidget>();
	/**
	 * Percentage of the plate area not used by stripes, between 0 and 100 for layouts inside the
	 * plate.
	 */
	private double mWaste;
	private double mAverageBeamCount;
	private boolean mShowMargins = true;
	private boolean mShowSafeDistance = true;
	private boolean mShowPlateBounds = true;
	private boolean mShowMaximumBeamCount = true;
	/**
	 * While true, selected images are painted after the others, translucent and with guides, and
	 * the selection tint is omitted.
	 */
	private boolean mDragging = false;
	
	// Registered listeners
	private Vector<PL_IMQImageWidgetListener> mImageWidgetsChangeListeners = new Vector<PL_IMQImageWidgetListener>();
	private Vector<ChangeListener> mSelectionListeners = new Vector<ChangeListener>();
	private Vector<UndoableEditListener> mUndoableEditListeners = new Vector<UndoableEditListener>();
	
	// Background fetching of the beam information and server access
	private BeamInfoFetcher mBeamInfoFetcher;
	private PL_TProxy mPLProxy;
	private PL_TFrameContext mContext;
	
	//
	// Constructor
	//
	public PL_TMQLayoutEditorCanvas(PL_TProxy inPLProxy, PL_TFrameContext inContext) {
		// Set panel opaque (default)
		setOpaque(true);
		setBackground(new Color(250, 250, 250));
		
		// We want focus to receive keystrokes
		setFocusable(true);
		
		// Save the Plan-server proxy
		mPLProxy = inPLProxy;
		mContext = inContext;
		
		// Initialize plate size
		mPlateWidth = -1;
		mPlateHeight = -1;
		
		// Initialize undo and redo actions
		mUndoAction = new UndoAction();
		mRedoAction = new RedoAction();
		mUndoManager = new UndoManager();
		
		// Initialize clipboard actions
		mSelectAllAction = new SelectAllAction();
		mRemoveAction = new RemoveAction();
		mRemoveAction.setEnabled(false);
		mSwapAction = new SwapAction();
		mSwapAction.setEnabled(false);
		mRotateAction = new RotateAction();
		mRotateAction.setEnabled(false);
		mCenterHorizontalAction = new CenterAction(true);
		mCenterHorizontalAction.setEnabled(false);
		mCenterVerticalAction = new CenterAction(false);
		mCenterVerticalAction.setEnabled(false);
		mViewPressPlateAction = new ViewPressPlateAction();
		mViewPressPlateAction.setEnabled(false);
		mGoToFileAction = new GoToFileAction();
		mGoToFileAction.setEnabled(false);
		mFileInfoAction = new FileInfoAction();
		mFileInfoAction.setEnabled(false);
		
		// Add actions to the action map
		getActionMap().put("undo", mUndoAction);
		getActionMap().put("redo", mRedoAction);
		getActionMap().put("selectall", mSelectAllAction);
		getActionMap().put("delete", mRemoveAction);
		getActionMap().put("rotateSelection", mRotateAction);
		getActionMap().put("swapSelection", mSwapAction);
		getActionMap().put("centerSelectionHorizontal", mCenterHorizontalAction);
		getActionMap().put("centerSelectionVertical", mCenterVerticalAction);
		getActionMap().put("viewPressPlate", mViewPressPlateAction);
		getActionMap().put("goToFile", mGoToFileAction);
		getActionMap().put("fileInfo", mFileInfoAction);
		
		// Register as a drop target for the editor panel
		new DropTarget(this, new DropTargetHandler());
		
		// Handle mouse clicks and drags
		MouseHandler handler = new MouseHandler();
		// One handler instance must get both press and drag events, because the drag state (start
		// point, grabbed image, original positions) lives in its fields.
		addMouseListener(handler);
		addMouseMotionListener(handler);
		
		// Register listener for the editor plugin to tweak the undo and redo menu items
		addUndoableEditListener(new UndoableEditHandler());
		
		// Register listener for the editor plugin to change the current selection
		addSelectionChangeListener(new SelectionChangeHandler());
	}
	
	//
	// setLayoutProposal
	//
	// Sets the current layout proposal shown by the editor.  When the
	// proposal is set to null, the editor does not render anything.
	//
	public void setLayoutProposal(Hashtable<String, Object> inValue) {
		// Clear undo
		mUndoManager.discardAllEdits();
		
		// Undo is discarded first because the recorded edits refer to widgets of the previous
		// proposal.
		mLayout = inValue;
		
		// Invalidate cache of property values
		mPlateWidth = -1;
		mPlateHeight = -1;
		mBeamInfo = null;
		mMaximumBeamCount = -1;
		mStripes = null;
		// null until the proposal has been parsed. With a null proposal it stays null and
		// paintComponent draws nothing.
		mPlacedImageWidgets = null;
		
		// Clear selection
		mSelection.clear();
		
		// Reset overlap list and clip list
		mOverlappingImages.clear();
		mOverlappingCutPaths.clear();
		mClippedImages.clear();
		mClippedCutPaths.clear();
		
		if (inValue != null) {
			// A missing required key raises an exception inside this block. It is only printed, so
			// mLayout stays set while mPlacedImageWidgets holds only the widgets created up to
			// that point.
			try {
				// Extract the layout for repeated use
				mPlacedImageWidgets = new Vector<PL_TMQImageWidget>();
				Hashtable proposalValues = (Hashtable)inValue.get("Proposal");
				
				// Get rotation allowed flag
				mRotationAllowed = "A90".equals(proposalValues.get("MergerRotationAllowed"));
				
				// Get the drum length
				Number value_drumLength = (Number)proposalValues.get("DrumLength");
				mDrumLength = value_drumLength.doubleValue();
				
				// Get the drum height
				Number value_drumHeight = (Number)proposalValues.get("DrumHeight");
				mDrumHeight = value_drumHeight.doubleValue();
				
				// Get plate width
				Number value_plateWidth = (Number)proposalValues.get("PlateBoundsWidth");
				mPlateWidth = value_plateWidth.doubleValue();
				
				// Get plate height
				Number value_plateHeight = (Number)proposalValues.get("PlateBoundsHeight");
				mPlateHeight = value_plateHeight.doubleValue();
				
				// Truncate the plate width / height in case our drum was truncated
				mPlateWidth  = Math.min(mPlateWidth,  mDrumLength);
				// The plate is clipped to the drum. Example: plate width 1200 on a drum length of
				// 1100 becomes 1100, so isPartialPlateWidth stays false.
				mPlateHeight = Math.min(mPlateHeight, mDrumHeight);
				
				// Get the plate frame margins
				Number value_plateFrameTop    = (Number)proposalValues.get("PlateFrameTop");
				Number value_plateFrameLeft   = (Number)proposalValues.get("PlateFrameLeft");
				Number value_plateFrameBottom = (Number)proposalValues.get("PlateFrameBottom");
				Number value_plateFrameRight  = (Number)proposalValues.get("PlateFrameRight");
				// Insets2D takes top, left, bottom, right; these four keys are required.
				mPlateMargins = new Insets2D(value_plateFrameTop.doubleValue(), value_plateFrameLeft.doubleValue(), value_plateFrameBottom.doubleValue(), value_plateFrameRight.doubleValue());
				
				// Get the reserved margins, which default to zero when missing
				Number value_reservedTop    = (Number)proposalValues.get("XLReservedAreaTop");
				Number value_reservedLeft   = (Number)proposalValues.get("XLReservedAreaLeft");
				Number value_reservedBottom = (Number)proposalValues.get("XLReservedAreaBottom");
				Number value_reservedRight  = (Number)proposalValues.get("XLReservedAreaRight");
				mReservedMargins = new Insets2D(
					value_reservedTop == null ? 0.0 : value_reservedTop.doubleValue(), 
					value_reservedLeft == null ? 0.0 : value_reservedLeft.doubleValue(), 
					value_reservedBottom == null ? 0.0 : value_reservedBottom.doubleValue(), 
					value_reservedRight == null ? 0.0 : value_reservedRight.doubleValue());
				
				// Get the label spacing
				Number value_labelSpacing = (Number)proposalValues.get("LabelSpacing");
				
				// Get image frame margins used to render each individual image proposal
				Number value_imageFrameTop    = (Number)proposalValues.get("ImageFrameTop");
				Number value_imageFrameBottom = (Number)proposalValues.get("ImageFrameBottom");
				Number value_imageFrameLeft   = (Number)proposalValues.get("ImageFrameLeft");
				Number value_imageFrameRight  = (Number)proposalValues.get("ImageFrameRight");
				
				// The test strip frames are read here but only dereferenced for widgets flagged
				// TestStrip, so they may be absent when no test strip is placed.
				Number value_testFormFrameTop    = (Number)proposalValues.get("TestStripFrameTop");
				Number value_testFormFrameBottom = (Number)proposalValues.get("TestStripFrameBottom");
				Number value_testFormFrameLeft   = (Number)proposalValues.get("TestStripFrameLeft");
				Number value_testFormFrameRight  = (Number)proposalValues.get("TestStripFrameRight");
				
				// Get image safe distance
				Number value_drsSafeDistanceTop    = (Number)proposalValues.get("XLSafeDistanceTop");
				Number value_drsSafeDistanceLeft   = (Number)proposalValues.get("XLSafeDistanceLeft");
				Number value_drsSafeDistanceBottom = (Number)proposalValues.get("XLSafeDistanceBottom");
				Number value_drsSafeDistanceRight  = (Number)proposalValues.get("XLSafeDistanceRight");
				
				
				// Calculate the maximum beam count.
				mMaximumBeamCount = 52;
				Number value_maximumBeamCount = (Number)proposalValues.get("MaxBeams");
				
				// Values below 4 are ignored, because getMaximumBeams builds its range starting at
				// 4.
				if (value_maximumBeamCount != null && value_maximumBeamCount.intValue() >= 4)
					mMaximumBeamCount = value_maximumBeamCount.intValue();
				
				// Get the imaging technology from the current proposal's constraints.  For the
				// imaging technologies listed below the beam counts are fetched per plate,
				// otherwise the maximum number of beams of the recorder is used.
				Hashtable constraintsTable = (Hashtable)mLayout.get("Constraints");
				mUseMaximumBeamCount = true;
				String impagingTechnology = (String)constraintsTable.get("ImgTechn");
				
				// Exact string matches only. Any other value, or a missing one, keeps the recorder
				// maximum for every plate.
				if ("Standard".equals(impagingTechnology) ||
					"Round Top".equals(impagingTechnology) ||
					"Flat Top".equals(impagingTechnology) ||
					"Speed".equals(impagingTechnology) ||
					"Speed UV".equals(impagingTechnology) ||
					"Speed XPS".equals(impagingTechnology) ||
					"Standard XPS".equals(impagingTechnology)) {
					
					mUseMaximumBeamCount = false;
				}
				
				
				// Without PositionedImages the widget list stays empty and the proposal shows a
				// bare plate.
				Vector proposalImages = (Vector)proposalValues.get("PositionedImages");
				if (proposalImages != null) {
					// Create an image widget for every positioned image of the layout proposal
					Iterator<Hashtable> entryIter = proposalImages.iterator();
					while (entryIter.hasNext()) {
						Hashtable currentEntry = entryIter.next();
						
						// Get unique identifier
						String id = (String)currentEntry.get("ID");
						
						// Get the label specified in the layout proposal
						String label = (String)currentEntry.get("Label");
						
						// Get the label position specified in the layout proposal
						String labelPosition = (String)currentEntry.get("LabelPosition");
						
						// Get the image x and y coordinates
						double positionX = ((Number)currentEntry.get("PositionX")).doubleValue();
						double positionY = ((Number)currentEntry.get("PositionY")).doubleValue();
						
						// Get the width and height
						double width = ((Number)currentEntry.get("Width")).doubleValue();
						// Width and height are the unrotated image size; getImageRectangle swaps
						// them when the rotation is 90.
						double height = ((Number)currentEntry.get("Height")).doubleValue();
						
						// Get the rotation
						int rotate = ((Number)currentEntry.get("Rotate")).intValue();
						
						// Find out if this image is a test strip
						Boolean isTestForm = (Boolean)currentEntry.get("TestStrip");
						
						// Create a new image widget to be placed
						PL_TMQImageWidget imageWidget = new PL_TMQImageWidget(
							id,
							label,
							labelPosition,
							positionX,
							positionY,
							width,
							height,
							(Boolean.TRUE.equals(isTestForm)) ? value_testFormFrameTop.doubleValue() : value_imageFrameTop.doubleValue(),
							(Boolean.TRUE.equals(isTestForm)) ? value_testFormFrameLeft.doubleValue() : value_imageFrameLeft.doubleValue(),
							(Boolean.TRUE.equals(isTestForm)) ? value_testFormFrameBottom.doubleValue() : value_imageFrameBottom.doubleValue(),
							(Boolean.TRUE.equals(isTestForm)) ? value_testFormFrameRight.doubleValue() : value_imageFrameRight.doubleValue(),
							(value_drsSafeDistanceTop == null) ? 0.0 : value_drsSafeDistanceTop.doubleValue(),
							(value_drsSafeDistanceLeft == null) ? 0.0 : value_drsSafeDistanceLeft.doubleValue(),
							(value_drsSafeDistanceBottom == null) ? 0.0 : value_drsSafeDistanceBottom.doubleValue(),
							(value_drsSafeDistanceRight == null) ? 0.0 : value_drsSafeDistanceRight.doubleValue(),
							rotate,
							(value_labelSpacing == null) ? 0.0 : value_labelSpacing.doubleValue(),
							Boolean.TRUE.equals(isTestForm));
						
						// Add the image widget to the list of placed images
						mPlacedImageWidgets.add(imageWidget);
					}
				}
				
				// Notify the editor plugin that there is a (fresh) layout proposal
				PL_TMQImageWidget[] oldSelection = new PL_TMQImageWidget[mPlacedImageWidgets.size()];
				// Event type 4 is the whole-layout change in this class, used here, by the plate
				// size setters and after beam information arrives. Firing it also runs the first
				// stripe calculation, which starts the beam fetch.
				mPlacedImageWidgets.toArray(oldSelection);
				fireImageWidgetEvent(new PL_TMQImageWidgetEvent(this, 4, oldSelection));
			} catch (Exception e) {
				// Print stack trace on exception
				e.printStackTrace();
			}
		}
	}
	
	//
	// getLayoutProposal
	//
	// Returns the current layout proposal.  When edits were made, a copy
	// containing the edits is returned.
	//
	public Hashtable<String, Object> getLayoutProposal() {
		if (mLayout == null)
			return null;
		
		// With nothing to undo the original table is returned. This also holds after every edit
		// has been undone, and after a plate size change made only through setPlateWidth or
		// setPlateHeight.
		if (!mUndoManager.canUndo())
			return mLayout;
		
		return createLayoutProposal(mLayout);
	}
	
	//
	// getLayoutProposalId
	//
	// Returns the ID of the current layout proposal.
	//
	public String getLayoutProposalId() {
		if (mLayout == null)
			return null;
		
		// Parse the proposal ID
		Hashtable proposalTable = (Hashtable)mLayout.get("Proposal");
		return (String)proposalTable.get("Id");
	}
	
	//
	// isRotationAllowed
	//
	// Returns a flag depending if the merge proposal allows rotation of prints.
	// If no merge proposal is set, false is returned.
	//
	public boolean isRotationAllowed() {
		return mRotationAllowed;
	}
	
	//
	// isPartialPlateWidth
	//
	// Returns a flag depending on if the plate width of merge proposal
	// is a partial plate.  Partial plate means that the plate width is
	// smaller than the drum length.
	//
	public boolean isPartialPlateWidth() {
		// The 0.001 tolerance absorbs rounding. Because the proposal's plate size is clipped to
		// the drum, only a smaller plate counts as partial.
		return Math.abs(mDrumLength - mPlateWidth) > 0.001;
	}
	
	//
	// isPartialPlateHeight
	//
	// Returns a flag depending on if the plate height of merge proposal
	// is a partial plate.  Partial plate means that the plate height is
	// smaller than the drum height.
	//
	public boolean isPartialPlateHeight() {
		return Math.abs(mDrumHeight - mPlateHeight) > 0.001;
	}
	
	//
	// getDrumLength
	//
	// Returns the drum length for the current merge proposal.
	//
	public double getDrumLength() {
		return mDrumLength;
	}
	
	//
	// getDrumHeight
	//
	// Returns the drum height for the current merge proposal.
	//
	public double getDrumHeight() {
		return mDrumHeight;
	}
	
	//
	// getCroppedWidth
	//
	// Returns the cropped width of all images added.  The cropped width is
	// the width of the output media when an endless plate is used to
	// represent images placed into the merged proposal.
	//
	public double getCroppedWidth() {
		double maxX = 0.0;
		
		Iterator<PL_TMQImageWidget> imageIterator = mPlacedImageWidgets.iterator();
		while (imageIterator.hasNext()) {
			PL_TMQImageWidget currentImageWidget = imageIterator.next();
			
			maxX = Math.max(maxX, currentImageWidget.getMaxX());
		}
		
		// Include plate and reserved margin.
		maxX += (mPlateMargins.right + mReservedMargins.right);
		
		// The value includes the right plate and reserved margins. Example: rightmost widget edge
		// 800, plate right margin 10 and reserved right 5 give 815. With no images it is the
		// margins alone.
		return maxX;
	}
	
	//
	// getCroppedHeight
	//
	// Returns the cropped height of all images added.  The cropped height is
	// the height of the output media when an endless plate is used to represent
	// images placed into the merged proposal.
	//
	public double getCroppedHeight() {
		double maxY = 0.0;
		
		Iterator<PL_TMQImageWidget> imageIterator = mPlacedImageWidgets.iterator();
		while (imageIterator.hasNext()) {
			PL_TMQImageWidget currentImageWidget = imageIterator.next();
			
			maxY = Math.max(maxY, currentImageWidget.getMaxY());
		}
		
		// Include plate and reserved margin.
		maxY += (mPlateMargins.top + mReservedMargins.top);
		
		// The top margins are used because Y grows upward, so they lie beyond the largest Y.
		return maxY;
	}
	
	//
	// setPlateWidth
	//
	// Sets the plate bounds width.  Setting the plate width notifies the
	// image widget listeners and repaints the canvas.
	//
	public void setPlateWidth(double inPlateWidth) {
		mPlateWidth = inPlateWidth;
		
		// Repaint
		PL_TMQImageWidget[] changeSet = new PL_TMQImageWidget[mPlacedImageWidgets.size()];
		// Needs a proposal, because mPlacedImageWidgets is null otherwise. The event recalculates
		// overlaps, clipping, stripes and waste against the new size.
		mPlacedImageWidgets.toArray(changeSet);
		fireImageWidgetEvent(new PL_TMQImageWidgetEvent(this, 4, changeSet));
	}
	
	//
	// getPlateWidth
	//
	// Returns the plate bounds width.
	//
	public double getPlateWidth() {
		return mPlateWidth;
	}
	
	//
	// setPlateHeight
	//
	// Sets the plate bounds height.  Setting the plate height notifies the
	// image widget listeners and repaints the canvas.
	//
	public void setPlateHeight(double inPlateHeight) {
		mPlateHeight = inPlateHeight;
		
		// Repaint
		PL_TMQImageWidget[] changeSet = new PL_TMQImageWidget[mPlacedImageWidgets.size()];
		mPlacedImageWidgets.toArray(changeSet);
		fireImageWidgetEvent(new PL_TMQImageWidgetEvent(this, 4, changeSet));
	}
	
	//
	// getPlateHeight
	//
	// Returns the plate bounds height.
	//
	public double getPlateHeight() {
		return mPlateHeight;
	}
	
	//
	// setPressPlates
	//
	// Sets the array of all plates that can be used in the merged sheet
	// by the editor.  Some information of the plates is required to calculate
	// the merging parameters for rendering additional metrics and statistics
	// in the editor view.
	//
	public void setPressPlates(Vector<MQ_TQEntryWrapper> inPlates) {
		mPlates = inPlates;
		mPressPlates = null;
		
		if (inPlates != null) {
			mPressPlates = new Hashtable<String, MQ_TQEntryWrapper>();
			
			Iterator<MQ_TQEntryWrapper> plateIterator = inPlates.iterator();
			while (plateIterator.hasNext()) {
				MQ_TQEntryWrapper entryWrapper = plateIterator.next();
				String id = entryWrapper.getId();
				mPressPlates.put(id, entryWrapper);
			}
		}
		
		// Invalidate beam information
		mBeamInfo = null;
		
		// Repaint
		if (mPlacedImageWidgets != null) {
			// mBeamInfo was cleared above, so this event makes calculateStripes start a new fetch
			// for the new plate IDs.
			PL_TMQImageWidget[] changeSet = new PL_TMQImageWidget[mPlacedImageWidgets.size()];
			mPlacedImageWidgets.toArray(changeSet);
			fireImageWidgetEvent(new PL_TMQImageWidgetEvent(this, 4, changeSet));
		}
	}
	
	//
	// getPressPlates
	//
	// Returns the array of all plates that can be used in the merged sheet
	// by the editor.  Returns the value previously set with
	// setPressPlates(Vector<MQ_TQEntryWrapper>).
	//
	public Vector<MQ_TQEntryWrapper> getPressPlates() {
		return mPlates;
	}
	
	//
	// setPreviewImages
	//
	// Sets the cache of preview images for each plate in the merged sheet.  This cache
	// is used by the canvas to render the image instead of an empty frame.  Setting the
	// preview images causes a repaint of the image canvas.
	//
	public void setPreviewImages(Hashtable<String, Image> inPreviewImages) {
		// Only a repaint is needed, because previews do not affect layout calculations. Until
		// previews are set, paintComponent draws nothing.
		mPreviewImages = inPreviewImages;
		repaint();
	}
	
	//
	// getPreviewImages
	//
	// Returns the preview image cache previously set with setPreviewImages(Hashtable<String, Image>).
	//
	public Hashtable<String, Image> getPreviewImages() {
		return mPreviewImages;
	}
	
	//
	// setCutDatas
	//
	// Sets the data that contains the cut lines for each image.
	//
	public void setCutDatas(Hashtable<String, PL_TMQImageCutDataWrapper> inValue) {
		// No recalculation happens here. The cut data enters the overlap and clip sets at the next
		// image widget event.
		mCutDatas = inValue;
	}
	
	//
	// getCutDatas
	//
	// Returns the data that contains the cut lines for each image.
	//
	public Hashtable<String, PL_TMQImageCutDataWrapper> getCutDatas() {
		return mCutDatas;
	}
	
	//
	// getImages
	//
	// Returns a list of all PL_TMQImageWidget instances that have been
	// added to the editor canvas representing the placed images in the
	// merged proposal.  The returned list is the reference to the internal
	// used data structure, therefore do not change this list.
	//
	public List<PL_TMQImageWidget> getImages() {
		return mPlacedImageWidgets;
	}
	
	//
	// getSelectedImages
	//
	// Returns a set of all PL_TMQImageWidget instances that represent
	// selected images of the editor.  The returned value is a hash set
	// of PL_TMQImageWidget instances.  The set is intended for read-only
	// use, therefore do not modify it.
	//
	public Set<PL_TMQImageWidget> getSelectedImages() {
		// This is the live set. Passing it back to setSelectedImages would clear it before copying
		// and leave nothing selected.
		return mSelection;
	}
	
	//
	// setSelectedImages
	//
	// Sets a set of all PL_TMQImageWidget instances that represent
	// selected images of the editor.  The hash set provided must only
	// contain PL_TMQImageWidget objects.  Passing this method a null
	// parameter will cause the editor to clear its selection.  After
	// this method returns, the canvas is repainted and all registered
	// ChangeListeners are notified.
	//
	public void setSelectedImages(Set<PL_TMQImageWidget> inValue) {
		// The set is cleared before copying, so inValue must not be the set returned by
		// getSelectedImages.
		mSelection.clear();
		
		if (inValue != null)
			mSelection.addAll(inValue);
		
		// Repaint as the selection has changed
		repaint();
		
		// Notify all registered listeners of this
		fireSelectionChangeEvent(new ChangeEvent(this));
	}
	
	//
	// clearSelection
	//
	// Clears the current selection.  This method has the same effect
	// as the setSelectedImages(Set<PL_TMQImageWidget> inValue) method with
	// a null parameter or a set without any items.
	//
	// After this method returns, the canvas is repainted and all registered 
	// ChangeListeners are notified.  The implementation ensures that if the
	// selection is already empty, this method does not have any effects.
	//
	public void clearSelection() {
		// No-op if already empty
		if (mSelection.isEmpty())
			return;
		
		// Remove selection and notify listeners
		mSelection.clear();
		
		// Repaint as the selection has changed
		repaint();
		
		// Notify all registered listeners of this
		fireSelectionChangeEvent(new ChangeEvent(this));
	}
	
	//
	// getPlate
	//
	// Returns the plate instance that the image generated from has been registered
	// with the setPressPlates(Vector) method.
	//
	public MQ_TQEntryWrapper getPlate(String inID) {
		if (mPressPlates == null)
			return null;
		
		return mPressPlates.get(inID);
	}
	
	//
	// getBeams
	//
	// The available beams for the specified identifier.
	//
	public Vector<Number> getBeams(String inID) {
		if (mBeamInfo == null)
			return null;
		
		return mBeamInfo.get(inID);
	}
	
	//
	// getMaximumBeams
	//
	// The maximum beams supported by the recorder.
	//
	public Vector<Number> getMaximumBeams() {
		int minimumBeamCount = 4;
		Vector<Number> result = new Vector<Number>(mMaximumBeamCount);
		
		// Example: a maximum of 52 gives the 49 values 4 to 52. A maximum below 4 gives an empty
		// vector.
		for (int beamCountIndex = minimumBeamCount; beamCountIndex <= mMaximumBeamCount; beamCountIndex++) {
			result.add(beamCountIndex);
		}
		
		return result;
	}
	
	//
	// getMaximumBeamCount
	//
	// The maximum number of beams available in the recorder system.
	//
	public int getMaximumBeamCount() {
		return mMaximumBeamCount;
	}
	
	//
	// getWaste
	//
	// Returns the percentage of wasted media.
	//
	public double getWaste() {
		return mWaste;
	}
	
	//
	// getScale
	//
	// Returns the scale that converts layout units to view pixels.
	//
	public double getScale() {
		// Returns 1 when the canvas is not fully set up, matching the guard in paintComponent.
		if (mLayout == null || mPressPlates == null || mPreviewImages == null || mPlacedImageWidgets == null)
			return 1.0;
		
		Insets insets           = getInsets();

		// Get the width and height of the drum and plate
		double drumWidth        = getDrumLength();
		double drumHeight       = getDrumHeight();

		// Calculate the sheet area after we've subtracted the margins
		double areaWidth        = getWidth() - insets.left - insets.right;
		double areaHeight       = getHeight() - insets.top - insets.bottom;

		// Calculate how the number of pixels to be used to circumscribe the sheet regarding the media size
		double drumRatio = drumHeight / drumWidth, areaRatio = areaHeight / areaWidth;
		double scale = 1;
		// Same fit rule as paintComponent. Example: a 1000 x 500 drum in an 800 x 600 area is
		// width-limited, so scale is 0.8.
		if (drumRatio > areaRatio) {
			scale = areaHeight / drumHeight;
		}
		else {
			scale = areaWidth / drumWidth;
		}

		return scale;
	}
	
	//
	// getAverageBeamCount
	//
	// Returns the average beam count for all layout proposal images
	// placed into the canvas.
	//
	public double getAverageBeamCount() {
		return mAverageBeamCount;
	}
	
	//
	// setComponentPopupMenu
	//
	// The JPopupMenu instance used to display a popup menu when the user
	// presses the right mouse button.
	//
	@Override
	public void setComponentPopupMenu(JPopupMenu inPopupMenu) {
		// super is not called, so the standard JComponent popup handling stays off. MouseHandler
		// shows the menu only after updating the selection for the click.
		mComponentPopupMenu = inPopupMenu;
	}
	
	/* JComponent overrides */
	@Override
	public Dimension getMinimumSize() {
		return new Dimension(60, mHeight);
	}
	
	@Override
	public Dimension getPreferredSize() {
		try {
			if (mLayout == null)
				return new Dimension(100, mHeight);
			
			// Get the width and height of the drum and plate proposal
			double drumWidth        = getDrumLength();
			double drumHeight       = getDrumHeight();
			
			// Calculate the preferred view width
			int preferredWidth = (int)Math.ceil(mHeight * drumWidth / drumHeight);
			
			// The width keeps the drum's aspect ratio at the fixed height. Example: mHeight 200
			// and a 1000 x 500 drum give 400.
			return new Dimension(preferredWidth, mHeight);
		} catch (Exception e) {
			// Print exception stack trace to the console because scalation failed
			e.printStackTrace();
		}
		
		return new Dimension(100, mHeight);
	}

	@Override
	public Dimension getMaximumSize() {
		return new Dimension(Integer.MAX_VALUE, mHeight);
	}
	
	//
	// addImageWidgetsChangeListener
	//
	// Adds a listener that is notified when a change happened to the list
	// of image widgets.  Changes might be the case when image widgets are
	// moved over the canvas area, added or removed, or all image widgets
	// have been set to a specific array.
	//
	public void addImageWidgetsChangeListener(PL_IMQImageWidgetListener inListener) {
		mImageWidgetsChangeListeners.add(inListener);
	}
	
	//
	// removeImageWidgetsChangeListener
	//
	// Removes a listener that is notified when a change happened to the list
	// of image widgets.
	//
	public void removeImageWidgetsChangeListener(PL_IMQImageWidgetListener inListener) {
		mImageWidgetsChangeListeners.remove(inListener);
	}
	
	//
	// addSelectionChangeListener
	//
	// Adds a listener that is notified when a change happened to the selection
	// of images.  Changes might be produced by selecting all images,
	// selecting images by dragging a selection box, selecting one image
	// by clicking on it, or by some other method which changes the selection.
	//
	public void addSelectionChangeListener(ChangeListener inListener) {
		mSelectionListeners.add(inListener);
	}
	
	//
	// removeSelectionChangeListener
	//
	// Removes a listener that is notified when a change happened to the
	// selection of images.
	//
	public void removeSelectionChangeListener(ChangeListener inListener) {
		mSelectionListeners.remove(inListener);
	}
	
	public void addUndoableEditListener(UndoableEditListener inListener) {
		mUndoableEditListeners.add(inListener);
	}
	
	public void removeUndoableEditListener(UndoableEditListener inListener) {
		mUndoableEditListeners.remove(inListener);
	}
	
	/**
	 * Stripes and the obscured sets are refreshed before the listeners run, so they read current
	 * waste, beam counts and overlap sets. Without a proposal only a repaint happens.
	 */
	public void fireImageWidgetEvent(PL_TMQImageWidgetEvent inEvent) {
		if (mLayout != null) {
			// Update stripe information used for calculations and rendering
			updateStripes();
			
			// Update the information on images obscured by others
			updateObscuredImages();
			
			// Notify all registered listeners of this
			Iterator<PL_IMQImageWidgetListener> listenerIterator = mImageWidgetsChangeListeners.iterator();
			while (listenerIterator.hasNext()) {
				PL_IMQImageWidgetListener currentListener = listenerIterator.next();
				
				currentListener.imagesChanged(inEvent);
			}
		}
		
		// Repaint
		repaint();
	}
	
	/**
	 * The canvas's own UndoableEditHandler, registered in the constructor, runs first and records
	 * the edit in mUndoManager.
	 */
	public void fireUndoableEditEvent(UndoableEditEvent inEvent) {
		// Notify all registered listeners of this
		Iterator<UndoableEditListener> listenerIterator = mUndoableEditListeners.iterator();
		while (listenerIterator.hasNext()) {
			UndoableEditListener currentListener = listenerIterator.next();
			
			currentListener.undoableEditHappened(inEvent);
		}
	}
	
	protected void fireSelectionChangeEvent(ChangeEvent inEvent) {
		// Notify all registered listeners of this
		Iterator<ChangeListener> listenerIterator = mSelectionListeners.iterator();
		while (listenerIterator.hasNext()) {
			ChangeListener currentListener = listenerIterator.next();
			
			currentListener.stateChanged(inEvent);
		}
	}
	
	//
	// paintComponent
	//
	// Paints this editor canvas.  The canvas must have the drum or plate size
	// to be set in order for the bounds of the plate, drum and individual images
	// to be rendered.
	//
	@Override
	protected void paintComponent(Graphics inGraphics) {
		// This is the mandatory call to paint any background
		super.paintComponent(inGraphics);
		
		// If we have no valid layout, we do not paint anything
		if (mLayout == null || mPressPlates == null || mPreviewImages == null || mPlacedImageWidgets == null)
			return;
		
		// Work on a copy, so that the transforms and hints applied below do not affect inGraphics.
		// It is disposed in the finally block.
		Graphics2D g2D = (Graphics2D)(inGraphics.create());
		
		// Gap between the plate and the beam count bar, and the height of the bar
		int barGap = 5;
		int barHeight = 5;
		
		Insets insets = getInsets();

		// Get the width and height of the drum and plate
		double drumWidth  = getDrumLength();
		double drumHeight = getDrumHeight();
		double plateWidth  = getPlateWidth();
		double plateHeight = getPlateHeight();

		// Calculate the sheet area after we've subtracted the margins
		double areaWidth  = getWidth() - insets.left - insets.right;
		double areaHeight = getHeight() - insets.top - insets.bottom;
		
		// Get the maximum beam count
		int maximumBeamCount = mMaximumBeamCount;

		// Calculate how the number of pixels to be used to circumscribe the sheet regarding the media size
		double drumRatio = drumHeight / drumWidth, areaRatio = areaHeight / areaWidth;
		double scale = 1;
		// translateY starts at -insets.top and is applied negated below. That puts world Y 0 at
		// insets.top + areaHeight minus half the unused height, the same view row that
		// convertToView computes starting from insets.bottom. Change both together or hit-testing
		// and labels drift from the drawing.
		double translateX = insets.left, translateY = -insets.top;
		// The whole drum is fitted and centred on the tighter axis. Example: a 1000 x 500 drum in
		// an 800 x 300 area has drumRatio 0.5 above areaRatio 0.375, so scale is 0.6, the drum is
		// 600 pixels wide and translateX gains 100.
		if (drumRatio > areaRatio) {
			scale = areaHeight / drumHeight;
			translateX += (areaWidth - drumWidth * scale) / 2.0;
		}
		else {
			scale = areaWidth / drumWidth;
			translateY += (areaHeight - drumHeight * scale) / 2.0;
		}

		try {
			// Enable bicubic interpolation when rendering with Quartz
			if (BG_TSystem.QUARTZ_RENDERING)
				g2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			
			// Turn antialiasing off while painting the background, the plate and all the images
			g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			
			// Calculate the adjustment of the pixel bounds which is a bias of one pixel
			// for non-rotated shapes
			double pixelBounds = 1.0d / scale;
			// pixelBounds is one device pixel in world units, for example 2.0 at scale 0.5.
			// Without QUARTZ_RENDERING every fill is widened by that much so its last pixel row
			// and column are covered. With QUARTZ_RENDERING set the widening is 0.
			double rectangleMeasure = (BG_TSystem.QUARTZ_RENDERING ? 0.0 : pixelBounds);

			// Flip the Y axis so the bottom left is the origin, then translate
			g2D.translate(translateX, -translateY);
			g2D.translate(0, areaHeight);
			// From here on g2D works in world units, with Y pointing up and the origin at the
			// drum's bottom-left corner. Pixel-based sizes must be divided by scale, as the guide
			// stroke does.
			g2D.scale(scale, -scale);
			
			// First draw the background
			if (isPartialPlateWidth() || isPartialPlateHeight()) {
				// Draw the area of the drum with the first background color
				Rectangle2D fullDrumRectangle = new Rectangle2D.Double(0, 0, drumWidth + rectangleMeasure, drumHeight + rectangleMeasure);
				g2D.setColor(BG_TColor.createDesaturatedColor(new Color(235, 217, 221)));
				g2D.fill(fullDrumRectangle);
				
				// Now draw a pale background rectangle #ffe8f5 at the origin
				Rectangle2D fullDrumInnerBounds = shrink(fullDrumRectangle, 1.0, scale);
				g2D.setColor(BG_TColor.createDesaturatedColor(new Color(255, 232, 245)));
				g2D.fill(fullDrumInnerBounds);
				
				// Spans over the whole drum, so let's draw the plate sized background in addition to the drum size
				Rectangle2D plateRectangle = new Rectangle2D.Double(0, 0, plateWidth + rectangleMeasure, plateHeight + rectangleMeasure);
				g2D.setColor(new Color(235, 217, 221));
				g2D.fill(plateRectangle);
				
				// Draw the inner background of the plate
				Rectangle2D innerBounds = shrink(plateRectangle, 1.0, scale);
				
				// Now draw a background rectangle #ffe8f5 at the origin
				g2D.setColor(new Color(255, 232, 245));
				g2D.fill(innerBounds);
			}
			else {
				// Get the plate rectangle from the origin
				Rectangle2D plateRectangle = new Rectangle2D.Double(0, 0, plateWidth + rectangleMeasure, plateHeight + rectangleMeasure);
				
				// First draw the plate background so all other elements on the plate are drawn over the plate color
				g2D.setColor(new Color(235, 217, 221));
				g2D.fill(plateRectangle);
				
				// Draw the inner background of the plate
				Rectangle2D innerBounds = shrink(plateRectangle, 1.0, scale);
				
				// Now draw a background rectangle #ffe8f5 at the origin
				g2D.setColor(new Color(255, 232, 245));
				g2D.fill(innerBounds);
			}
			
			// Show margins by visualizing them in a rectangle
			if (mShowPlateBounds) {
				// Paint the margins in semi-transparent red color
				g2D.setColor(new Color(255, 0, 0, 48));
				
				// When a bottom band exists, the side bands start one pixel higher and are
				// shorter, so they do not lie on the translucent bottom band where the two fills
				// would show a darker seam.
				double bottomOffset = 0, bottomAdjust = 0;
				
				// Draw the top margin
				if (mPlateMargins.top > 0.0)
					g2D.fill(new Rectangle2D.Double(0, plateHeight - mPlateMargins.top, plateWidth + rectangleMeasure, mPlateMargins.top + rectangleMeasure));
				
				// Draw the bottom margin
				if (mPlateMargins.bottom > 0.0) {
					bottomOffset = pixelBounds;
					bottomAdjust = 2 * pixelBounds - rectangleMeasure;
					g2D.fill(new Rectangle2D.Double(0, 0, plateWidth + rectangleMeasure, mPlateMargins.bottom + rectangleMeasure));
				}
				
				// Draw the left margin
				if (mPlateMargins.left > 0.0)
					g2D.fill(new Rectangle2D.Double(0, mPlateMargins.bottom + bottomOffset, mPlateMargins.left + rectangleMeasure, plateHeight - mPlateMargins.bottom - mPlateMargins.top - bottomAdjust));
				
				// Draw the right margin
				if (mPlateMargins.right > 0.0)
					g2D.fill(new Rectangle2D.Double(plateWidth - mPlateMargins.right, mPlateMargins.bottom + bottomOffset, mPlateMargins.right + rectangleMeasure, plateHeight - mPlateMargins.bottom - mPlateMargins.top - bottomAdjust));
			}
			
			// Illustrate the reserved area
			if (mShowPlateBounds) {
				double deltaX = mPlateMargins.left;
				double deltaY = mPlateMargins.bottom;
				double deltaWidth = plateWidth - mPlateMargins.left - mPlateMargins.right + rectangleMeasure;
				double deltaHeight = plateHeight - mPlateMargins.top - mPlateMargins.bottom + rectangleMeasure;
				
				// Keep the reserved areas from being drawn over the plate margins
				if (mPlateMargins.left > 0.0) {
					// Each side that has a plate margin band pulls the reserved area in by a pixel
					// so the two translucent fills do not stack.
					deltaX += rectangleMeasure;
					deltaWidth -= rectangleMeasure;
				}
				
				if (mPlateMargins.bottom > 0.0) {
					deltaY += rectangleMeasure;
					deltaHeight -= pixelBounds;
				}
				
				if (mPlateMargins.top > 0.0)
					deltaHeight -= pixelBounds;
				
				if (mPlateMargins.right > 0.0)
					deltaWidth -= rectangleMeasure;
				
				// Draw the reserved margins semi-transparent
				g2D.setColor(new Color(255, 0, 0, 28));
				
				// Top reserved area
				if (mReservedMargins.top > 0.0) {
					double shiftY = 0, shiftHeight = 0;
					
					// Pixel corrections only for QUARTZ_RENDERING, in world units of one device
					// pixel each.
					if (BG_TSystem.QUARTZ_RENDERING && mPlateMargins.top > 0) {
						shiftY += 2 * pixelBounds;
						shiftHeight += pixelBounds;
					}
					
					g2D.fill(new Rectangle2D.Double(
						deltaX,
						deltaY + deltaHeight - mReservedMargins.top + shiftY,
						deltaWidth,
						mReservedMargins.top - shiftHeight));
				}
				
				// Bottom reserved area
				if (mReservedMargins.bottom > 0.0) {
					double shiftY = 0, shiftHeight = 0;
					
					if (BG_TSystem.QUARTZ_RENDERING && mPlateMargins.bottom > 0) {
						shiftY += pixelBounds;
						shiftHeight += pixelBounds;
					}
					
					g2D.fill(new Rectangle2D.Double(
						deltaX,
						deltaY + shiftY,
						deltaWidth,
						mReservedMargins.bottom - shiftHeight));
				}
				
				// Left reserved area
				if (mReservedMargins.left > 0.0) {
					double shiftX = 0, shiftWidth = 0;
					double shiftY = 0, shiftHeight = 0;
					
					// The side reserved bands skip rows already covered by the top and bottom
					// reserved bands when no plate margin band lies between them.
					if (mReservedMargins.bottom > 0.0 && !(mPlateMargins.bottom > 0.0)) {
						shiftY += rectangleMeasure;
						shiftHeight += rectangleMeasure;
					}
					
					if (mReservedMargins.top > 0.0 && !(mPlateMargins.top > 0.0)) {
						shiftHeight += rectangleMeasure;
					}
					
					if (mPlateMargins.left == 0.0) {
						shiftWidth -= rectangleMeasure;
					}
					
					if (BG_TSystem.QUARTZ_RENDERING) {
						if (mPlateMargins.bottom > 0) {
							shiftY += pixelBounds;
						}
						
						if (mPlateMargins.left > 0) {
							shiftX += pixelBounds;
							shiftWidth += pixelBounds;
						}
					}
					
					g2D.fill(new Rectangle2D.Double(
						deltaX + shiftX,
						deltaY + mReservedMargins.bottom + shiftY,
						mReservedMargins.left - shiftWidth,
						deltaHeight - mReservedMargins.bottom - mReservedMargins.top - shiftHeight));
				}
				
				// Right reserved area
				if (mReservedMargins.right > 0.0) {
					double shiftWidth = 0;
					double shiftY = 0, shiftHeight = 0;
					
					if (mReservedMargins.bottom > 0.0 && !(mPlateMargins.bottom > 0.0)) {
						shiftY += rectangleMeasure;
						shiftHeight += rectangleMeasure;
					}
					
					if (mReservedMargins.top > 0.0 && !(mPlateMargins.top > 0.0)) {
						shiftHeight += rectangleMeasure;
					}
					
					if (mPlateMargins.right == 0.0) {
						shiftWidth -= rectangleMeasure;
					}
					
					if (BG_TSystem.QUARTZ_RENDERING) {
						if (mPlateMargins.bottom > 0) {
							shiftY += pixelBounds;
						}
						
						if (mPlateMargins.right > 0) {
							shiftWidth += pixelBounds;
						}
					}
					
					g2D.fill(new Rectangle2D.Double(
						plateWidth - mPlateMargins.right - mReservedMargins.right,
						deltaY + mReservedMargins.bottom + shiftY,
						mReservedMargins.right - shiftWidth,
						deltaHeight - mReservedMargins.bottom - mReservedMargins.top - shiftHeight));
				}
			}
			
			// Iterate all the images
			Iterator<PL_TMQImageWidget> imageIterator = mPlacedImageWidgets.iterator();
			while (imageIterator.hasNext()) {
				PL_TMQImageWidget currentImageWidget = imageIterator.next();
				
				// Get the identifier of the current image widget
				String currentImageWidgetId = currentImageWidget.getId();
				MQ_TQEntryWrapper entryWrapper = mPressPlates.get(currentImageWidgetId);
				
				// Get the preview image for the image, may be null when no preview was found
				Image previewImage = null;
				
				if (mPreviewImages != null)
					previewImage = mPreviewImages.get(currentImageWidgetId);
				
				// Do not paint the image widget if it is being dragged, because
				// it will be painted separately later outside of this loop
				if (mDragging && mSelection.contains(currentImageWidget))
					continue;
				
				// Get the outer shape, then the margin shape and safe distance shape
				Rectangle2D.Double outerShape = getRectangle(currentImageWidget, rectangleMeasure);
				Rectangle2D.Double innerShape = getImageRectangle(currentImageWidget);
				Rectangle2D.Double marginShape = getMarginRectangle(currentImageWidget, rectangleMeasure);
				
				// Calculate whether there's a staggered cut line
				boolean staggeredCutAndClipped = (containsStaggeredCut(currentImageWidget) && !currentImageWidget.isLabelExtendingImage() && (mOverlappingImages.contains(currentImageWidget) || mClippedImages.contains(currentImageWidget)));
				
				// Rectangular fills are skipped for images clipped to a staggered cut path,
				// because they would not follow the cut outline.
				if (mShowSafeDistance && !staggeredCutAndClipped) {
					// Safe distance visual aid
					g2D.setColor(new Color(0, 0, 0, 20));
					g2D.fill(outerShape);
				}
				
				if (mShowMargins && !staggeredCutAndClipped) {
					// Draw thin margin visual aids
					g2D.setColor(new Color(0, 0, 0, 10));
					g2D.fill(marginShape);
				}
				
				if (previewImage != null) {
					// Remember the state of the graphics object so we can restore it
					// after applying the affine transform
					Composite restoreComposite = g2D.getComposite();
					Shape restoreClip = g2D.getClip();
					
					// Clip the shape in the graphics object if it has a staggered cut line
					if (staggeredCutAndClipped)
						getCutData(currentImageWidget).clipClosedStaggeredCutPath(g2D, currentImageWidget.getRotate() == 90, innerShape);
					
					// We do have a preview image, so we paint this onto the rendering context
					AffineTransform transform = getAffineTransform(previewImage, currentImageWidget);
					
					// Render the image
					g2D.drawImage(previewImage, transform, null);
					
					// Restore the clip and AlphaComposite instance
					g2D.setComposite(restoreComposite);
					g2D.setClip(restoreClip);
				}
				else {
					Composite restoreComposite = g2D.getComposite();
					
					// Fill the inner area with white
					g2D.setColor(Color.WHITE);
					g2D.fill(innerShape);
					
					// Images whose ID is not among the press plates get a diagonal cross over the
					// white box.
					if (entryWrapper == null) {
						g2D.setColor(new Color(235, 217, 221));
						g2D.draw(new Line2D.Double(innerShape.getMinX(), innerShape.getMinY(), innerShape.getMaxX(), innerShape.getMaxY()));
						g2D.draw(new Line2D.Double(innerShape.getMinX(), innerShape.getMaxY(), innerShape.getMaxX(), innerShape.getMinY()));
					}
					
					// Restore the state of the graphics object
					g2D.setComposite(restoreComposite);
				}
				
				// Render the staggered cut lines
				if (containsStaggeredCut(currentImageWidget)) {
					// Get the cut data of the image widget and plot the staggered cut lines
					getCutData(currentImageWidget).drawStaggeredCutLines(g2D, currentImageWidget.getRotate() == 90, innerShape);
				}
			}
			
			// If we are currently dragging a set of images, we draw those images
			// on top of the others together with the guides
			if (mDragging) {
				// Get the guides that we render.
				List<GuideWidget> guideWidgets = calculateGuides(scale);
				
				// Iterate all the images
				Iterator<PL_TMQImageWidget> dragImageIterator = mPlacedImageWidgets.iterator();
				while (dragImageIterator.hasNext()) {
					PL_TMQImageWidget currentImageWidget = dragImageIterator.next();
					
					// Get the identifier of the current image widget
					String currentImageWidgetId = currentImageWidget.getId();
					MQ_TQEntryWrapper entryWrapper = mPressPlates.get(currentImageWidgetId);
					
					// Get the preview image for the image, may be null when no preview was found
					Image previewImage = null;
					
					if (mPreviewImages != null)
						previewImage = mPreviewImages.get(currentImageWidgetId);
					
					// Do not paint static image widgets in this loop
					if (!mSelection.contains(currentImageWidget))
						continue;
					
					// Get the outer shape, then the margin shape and safe distance shape
					Rectangle2D.Double outerShape = getRectangle(currentImageWidget, rectangleMeasure);
					Rectangle2D.Double innerShape = getImageRectangle(currentImageWidget);
					Rectangle2D.Double marginShape = getMarginRectangle(currentImageWidget, rectangleMeasure);
					
					// Calculate whether there's a staggered cut line
					boolean staggeredCutAndClipped = (containsStaggeredCut(currentImageWidget) && !currentImageWidget.isLabelExtendingImage() && (mOverlappingImages.contains(currentImageWidget) || mClippedImages.contains(currentImageWidget)));
					
					if (mShowSafeDistance && !staggeredCutAndClipped) {
						// Safe distance visual aid
						g2D.setColor(new Color(0, 0, 0, 20));
						g2D.fill(outerShape);
					}
					
					if (mShowMargins && !staggeredCutAndClipped) {
						// Draw thin margin visual aids
						g2D.setColor(new Color(0, 0, 0, 10));
						g2D.fill(marginShape);
					}
					
					if (previewImage != null) {
						// Remember the state of the graphics object so we can restore it
						// after applying the affine transform
						Composite restoreComposite = g2D.getComposite();
						// Dragged images are drawn at 85 percent opacity so that images underneath
						// stay visible.
						Shape restoreClip = g2D.getClip();
						
						// Render more transparent
						g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.85f));
						
						// Clip the shape in the graphics object if it has a staggered cut line
						if (staggeredCutAndClipped)
							getCutData(currentImageWidget).clipClosedStaggeredCutPath(g2D, currentImageWidget.getRotate() == 90, innerShape);
						
						// We do have a preview image, so we paint this onto the rendering context
						AffineTransform transform = getAffineTransform(previewImage, currentImageWidget);
						
						// Render the image
						g2D.drawImage(previewImage, transform, null);
						
						// Restore the clip and AlphaComposite instance
						g2D.setComposite(restoreComposite);
						g2D.setClip(restoreClip);
					}
					else {
						Composite restoreComposite = g2D.getComposite();
						
						// Fill the inner area with white
						g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.85f));
						g2D.setColor(Color.WHITE);
						g2D.fill(innerShape);
						
						if (entryWrapper == null) {
							g2D.setColor(new Color(235, 217, 221));
							g2D.draw(new Line2D.Double(innerShape.getMinX(), innerShape.getMinY(), innerShape.getMaxX(), innerShape.getMaxY()));
							g2D.draw(new Line2D.Double(innerShape.getMinX(), innerShape.getMaxY(), innerShape.getMaxX(), innerShape.getMinY()));
						}
						
						// Restore the state of the graphics object
						g2D.setComposite(restoreComposite);
					}
					
					// Add staggered cut lines
					if (containsStaggeredCut(currentImageWidget)) {
						// Get the cut data of the image widget and plot the staggered cut lines
						getCutData(currentImageWidget).drawStaggeredCutLines(g2D, currentImageWidget.getRotate() == 90, innerShape);
					}
				}
				
				// Paint the guides we determined earlier
				if (guideWidgets != null) {
					// Paint the guides in the selection color
					g2D.setColor(UIManager.getColor("Table.selectionBackground"));
					
					// Set the line width to one pixel
					g2D.setStroke(new BasicStroke((float)(1 / scale)));
					
					// Translate the guide line so it is painted on the middle of pixels
					double translatePixels = rectangleMeasure / 2;
					
					// Iterate all the guides and paint them as translated lines in pixel bounds
					Iterator<GuideWidget> widgetIterator = guideWidgets.iterator();
					while (widgetIterator.hasNext()) {
						GuideWidget currentWidget = widgetIterator.next();
						Line2D line = currentWidget.getLine();
						
						// Shifting by half of rectangleMeasure centres the one-pixel line on the
						// pixel row, matching the widened fills. The shift is 0 with
						// QUARTZ_RENDERING.
						g2D.draw(new Line2D.Double(line.getX1() + translatePixels, line.getY1() + translatePixels, line.getX2() + translatePixels, line.getY2() + translatePixels));
					}
				}
			}
			
			// Mark the images with overlapping or clipped cut paths
			if (!mOverlappingCutPaths.isEmpty() || !mClippedCutPaths.isEmpty()) {
				// Images in both sets are filled only once, because a second translucent fill
				// would darken them.
				HashSet<PL_TMQImageWidget> overlappingOrClippedImages = new HashSet<PL_TMQImageWidget>();
				overlappingOrClippedImages.addAll(mOverlappingCutPaths);
				overlappingOrClippedImages.addAll(mClippedCutPaths);
				
				Color primarySelectionPaintColor = new Color(255, 0, 0, 84);
				
				Iterator<PL_TMQImageWidget> overlappingImagesIterator = overlappingOrClippedImages.iterator();
				while (overlappingImagesIterator.hasNext()) {
					PL_TMQImageWidget currentStampWidget = overlappingImagesIterator.next();
					
					Rectangle2D.Double outerShape = getRectangle(currentStampWidget, rectangleMeasure);
					
					g2D.setColor(primarySelectionPaintColor);
					g2D.fill(outerShape);
				}
			}
			
			// The selection tint is left out while dragging, because the dragged images are
			// already drawn translucent on top.
			if (!mDragging) {
				if (!BG_TSystem.QUARTZ_RENDERING)
					g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				
				Color primarySelectionColor = UIManager.getColor("Table.selectionBackground");
				
				Color primarySelectionPaintColor = new Color(primarySelectionColor.getRed(), primarySelectionColor.getGreen(), primarySelectionColor.getBlue(), 86);
				
				// Iterate all the images
				Iterator<PL_TMQImageWidget> selectionIterator = mPlacedImageWidgets.iterator();
				while (selectionIterator.hasNext()) {
					PL_TMQImageWidget currentImageWidget = selectionIterator.next();
					
					// Get the image shape
					Rectangle2D.Double innerShape = getImageRectangle(currentImageWidget);
					
					// If the current image widget is selected, we fill the area of the
					// image widget with a semi-transparent selection color background
					if (mSelection.contains(currentImageWidget)) {
						g2D.setColor(primarySelectionPaintColor);
						g2D.fill(innerShape);
					}
				}
				
				if (!BG_TSystem.QUARTZ_RENDERING)
					g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			}
		} catch (Exception e) {
			// Forward exception to the handler
			e.printStackTrace();
		} finally {
			// Dispose the graphics
			g2D.dispose();
		}
		
		// g2D has been disposed at this point. Labels and the beam bar are drawn on inGraphics in
		// view pixels, and world rectangles go through convertToView.
		if (mShowMaximumBeamCount) {
			Graphics2D keGraphics2D = (Graphics2D)(inGraphics);
			
			// Enable antialiasing on the Graphics2D instance
			if (!BG_TSystem.QUARTZ_RENDERING)
				keGraphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			// Paint the maximum beam counts on the individual images in the merged sheet
			Map hints = (Map)Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
			// The desktop property may be missing on some platforms, in which case the default
			// text hints stay.
			if (hints != null)
				keGraphics2D.addRenderingHints(hints);
			
			// Iterate all the images
			Iterator<PL_TMQImageWidget> imageIterator = mPlacedImageWidgets.iterator();
			while (imageIterator.hasNext()) {
				PL_TMQImageWidget currentImageWidget = imageIterator.next();
				
				// Get the identifier of the current image widget
				String currentImageWidgetId = currentImageWidget.getId();
				
				// Test forms use the full range from getMaximumBeams, other images use their
				// fetched list. The last element is taken as the maximum, so these lists must be
				// in ascending order.
				Vector<Number> beamValues = null;
				
				// Get the maximum beam count from the supported beams
				if (currentImageWidget.isTestForm())
					beamValues = getMaximumBeams();
				else
					beamValues = mBeamInfo.get(currentImageWidgetId);
				
				// Skip rendering the label if we have no maximum beam count
				if (beamValues == null || beamValues.isEmpty())
					continue;
				
				// Get the maximum number of beams
				Number beamCount = beamValues.get(beamValues.size() - 1);
				
				// Render the label on the image
				paintMaximumBeamLabel(keGraphics2D, convertToView(getImageRectangle(currentImageWidget)), beamCount.intValue());
			}
			
			if (!BG_TSystem.QUARTZ_RENDERING)
				keGraphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		}
		
		if (mBeamInfo != null && !mBeamInfo.isEmpty() && mStripes != null && !mStripes.isEmpty()) {
			Graphics2D keGraphics2D = (Graphics2D)(inGraphics);
			
			// Use the desktop font rendering hints for the beam count labels
			Map hints = (Map)Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
			if (hints != null)
				keGraphics2D.addRenderingHints(hints);
			
			// convertToView returns a rectangle with its top at the plate's upper world edge, so
			// getMaxY is the plate's bottom on screen and the bar sits barGap pixels below it.
			Rectangle2D plateSize = convertToView(new Rectangle2D.Double(0, 0, plateWidth, plateHeight));
			Rectangle2D rectangle = new Rectangle2D.Double(plateSize.getX(), plateSize.getMaxY() + barGap, plateSize.getWidth(), barHeight);
			
			int focusBaseLine = getFontMetrics(getFont()).getAscent();
			
			// Now paint a bar below the plate for every stripe with its beam count
			Iterator<Stripe> stripeIterator = mStripes.iterator();
			boolean isFirstStripe = true;
			while (stripeIterator.hasNext()) {
				Stripe currentStripe = stripeIterator.next();
				
				double stripeX = currentStripe.getX1();
				double stripeEndX = currentStripe.getX2();
				int stripeBeamCount = currentStripe.getBeamCount();
				
				// Stripe X is scaled and added to the plate's left edge on screen, because the
				// plate starts at world x 0. Example: a stripe 100..300 at scale 0.5 gives x 50
				// and width 100. Every stripe after the first starts one pixel later, leaving a
				// gap between adjacent bars.
				int currentX = (int)(stripeX * scale);
				int currentWidth = (int)(stripeEndX * scale) - currentX;
				
				if (!isFirstStripe) {
					currentX += 1;
					currentWidth -= 1;
				}
				else {
					isFirstStripe = false;
				}
				
				keGraphics2D.setColor(getBeamColor(stripeBeamCount, maximumBeamCount));
				keGraphics2D.fillRect((int)(rectangle.getX()) + currentX, (int)(rectangle.getY()), currentWidth, barHeight);
				
				// Paint a beam count
				keGraphics2D.setColor(Color.DARK_GRAY);
				keGraphics2D.drawString(String.valueOf(stripeBeamCount), (float)(rectangle.getX() + currentX), (float)(rectangle.getY() + barHeight + focusBaseLine));
			}
		}
		
		// Paint selection rectangle
		if (mSelectionRectangle != null) {
			// Drawn last, in view pixels with a top-left origin, so it lies over everything else.
			inGraphics.setColor(new Color(0, 0, 0, 40));
			inGraphics.fillRect(mSelectionRectangle.x, mSelectionRectangle.y, mSelectionRectangle.width, mSelectionRectangle.height);
			inGraphics.setColor(new Color(255, 255, 255, 192));
			inGraphics.drawRect(mSelectionRectangle.x, mSelectionRectangle.y, mSelectionRectangle.width, mSelectionRectangle.height);
		}
	}
	
	//
	// paintMaximumBeamLabel
	//
	// Paints the label with the maximum beam count.
	//
	private void paintMaximumBeamLabel(Graphics2D inGraphics2D, Rectangle2D.Double inRectangle, int inMaximumBeamCount) {
		Insets insets = new Insets(1, 4, 1, 4);
		
		// Get the string, measure height and width
		String labelString = String.valueOf(inMaximumBeamCount);
		FontMetrics metrics = inGraphics2D.getFontMetrics();
		Rectangle2D bounds = metrics.getStringBounds(labelString, inGraphics2D);
		
		// Get the bounds of the string
		int labelX = (int)(inRectangle.getX() + (inRectangle.getWidth() - bounds.getWidth()) / 2);
		// Centres the text in the rectangle. Example: a rectangle 100 wide at x 20 and text 14
		// wide give labelX 63.
		int labelY = (int)(inRectangle.getY() + (inRectangle.getHeight() - bounds.getHeight()) / 2);
		
		// Determine width and height of the text frame with margins
		int textHeight = (int)(bounds.getHeight() + 0.5);
		int textWidth = (int)(bounds.getWidth() + 0.5);
		
		// Paint a label frame as a rounded rectangle
		inGraphics2D.setColor(Color.DARK_GRAY);
		inGraphics2D.fillRoundRect(labelX - insets.left, labelY - insets.top, textWidth + insets.left + insets.right, textHeight + insets.top + insets.bottom, 4, 4);
		
		// Paint the text on the frame
		inGraphics2D.setColor(Color.WHITE);
		// labelY is the top of the text, so the ascent is added to reach the baseline.
		inGraphics2D.drawString(labelString, labelX, labelY + metrics.getAscent());
	}
	
	//
	// getPositionedImageFromLayoutProposal
	//
	// Returns the Hashtable object from the given layout proposal with the
	// unique ID from the "PositionedImages" section.  When it is not found,
	// returns null.
	//
	private Hashtable<String, Object> getPositionedImageFromLayoutProposal(Hashtable<String, Object> inLayoutProposal, String inID) {
		if (inLayoutProposal == null || inID == null)
			return null;
		
		Hashtable proposalValues = (Hashtable)inLayoutProposal.get("Proposal");
		
		Vector proposalImages = (Vector)proposalValues.get("PositionedImages");
		if (proposalImages == null)
			return null;
		
		// Search the positioned images of the layout proposal for the identifier
		Iterator<Hashtable> entryIter = proposalImages.iterator();
		while (entryIter.hasNext()) {
			Hashtable currentEntry = entryIter.next();
			
			// Get unique identifier
			String id = (String)currentEntry.get("ID");
			
			// Return the table when the identifier matches
			if (inID.equals(id))
				return currentEntry;
		}
		
		return null;
	}
	
	//
	// createLayoutProposal
	//
	// Create a copy of the layout proposal provided with the editor.  The
	// copy contains all the edits made to the proposal: the positions and
	// rotations of all placed images and the images that were added.
	//
	private Hashtable<String, Object> createLayoutProposal(Hashtable<String, Object> inLayoutProposal) {
		// Create an instance of the return layout proposal
		Hashtable result = new Hashtable(inLayoutProposal);
		
		// Get the proposal section
		Hashtable proposalTable = ((Hashtable)result.get("Proposal"));
		
		// Obtain the label spacing; if set, the margins are added to the proposal entry object below
		Number labelSpacingNumber = (Number)proposalTable.get("LabelSpacing");
		
		// Create two lists for the result structure
		Vector positionedImagesList = new Vector();
		// Every placed widget goes into RepositionedImages. Widgets whose ID is not in the
		// original PositionedImages also go into AddedImages, but only when their plate is known.
		Vector addedImagesList = new Vector();
		
		// Iterate all of the positioned images on the editor canvas
		Iterator<PL_TMQImageWidget> imageIterator = mPlacedImageWidgets.iterator();
		while (imageIterator.hasNext()) {
			// Get the current image
			PL_TMQImageWidget currentImageWidget = imageIterator.next();
			
			// Edited and repositioned proposal images
			Hashtable proposalMap = new Hashtable();
			
			// Add the ID, position and rotation
			proposalMap.put("ID", currentImageWidget.getId());
			proposalMap.put("PositionX", new Double(currentImageWidget.getImageX()));
			proposalMap.put("PositionY", new Double(currentImageWidget.getImageY()));
			proposalMap.put("Rotate", new Integer(currentImageWidget.getRotate()));
			
			// Add the margin bounds and the image size
			if (labelSpacingNumber != null) {
				// Margin bounds and image size are written only when the proposal defines
				// LabelSpacing.
				proposalMap.put("MarginX", new Double(currentImageWidget.getMarginX()));
				proposalMap.put("MarginY", new Double(currentImageWidget.getMarginY()));
				proposalMap.put("MarginMaxX", new Double(currentImageWidget.getMarginMaxX()));
				proposalMap.put("MarginMaxY", new Double(currentImageWidget.getMarginMaxY()));
				proposalMap.put("ImageWidth", new Double(currentImageWidget.getImageWidth()));
				proposalMap.put("ImageHeight", new Double(currentImageWidget.getImageHeight()));
			}
			
			// Add test form flag when the print is a test form
			if (currentImageWidget.isTestForm())
				proposalMap.put("IsTestForm", Boolean.TRUE);
			
			// Add the result data structure key "RepositionedImages"
			positionedImagesList.add(proposalMap);
			
			// If this is an added image, add another entry in the "AddedImages" sub key
			if (getPositionedImageFromLayoutProposal(inLayoutProposal, currentImageWidget.getId()) == null) {
				// Get the plate for the print
				MQ_TQEntryWrapper plateWrapper = getPlate(currentImageWidget.getId());
				
				// Do we have a plate?
				if (plateWrapper != null) {
					// The plate map containing all the data needed to insert a new print
					Hashtable plateMap = new Hashtable();
					
					// Set the ID, folder, filename
					plateMap.put("ID", currentImageWidget.getId());
					plateMap.put("Folder", plateWrapper.getFolder());
					plateMap.put("FileName", plateWrapper.getFileName());
					
					// Add the width, height, force out
					plateMap.put("Width", plateWrapper.getSizeV());
					// Width takes SizeV and Height takes SizeH, the same pairing the drop handler
					// uses for the widget size.
					plateMap.put("Height", plateWrapper.getSizeH());
					plateMap.put("ForceOut", plateWrapper.isForceOut());
					
					// Assume that the dropped image is not a test strip
					plateMap.put("TestStrip", Boolean.FALSE);
					
					// Add the label and its position
					plateMap.put("Label", plateWrapper.getLblOnPlate());
					String labelPosition = plateWrapper.getLblPosition();
					plateMap.put("LabelPosition", labelPosition);
					// LabelOrientation is "1" only for label position "l", and "0" otherwise.
					plateMap.put("LabelOrientation", "l".equals(labelPosition) ? "1" : "0");
					
					// Add HD if set
					if (plateWrapper.getHD() != null)
						plateMap.put("HD", plateWrapper.getHD());
					
					// Add crystal if set
					if (plateWrapper.getCrystal() != null)
						plateMap.put("Crystal", plateWrapper.getCrystal());
					
					// Add order ID if set
					if (plateWrapper.getOrderId() != null)
						plateMap.put("OrderID", plateWrapper.getOrderId());
					
					// Add the plate map to the list
					addedImagesList.add(plateMap);
				}
			}
		}
		
		// Set the edited positions in the "Edited" sub structure
		Hashtable proposalEditsMap = new Hashtable();
		proposalEditsMap.put("RepositionedImages", positionedImagesList);
		
		// If we have added images to the layout proposal provided in the previous step,
		// we add the list of added images to the layout proposal
		if (!addedImagesList.isEmpty())
			proposalEditsMap.put("AddedImages", addedImagesList);
		
		// OverlappingImages reflects rectangle overlap, while ClippedImages reflects clipped cut
		// paths. Each key is present only when true.
		if (!mOverlappingImages.isEmpty())
			proposalEditsMap.put("OverlappingImages", Boolean.TRUE);
		
		if (!mClippedCutPaths.isEmpty())
			proposalEditsMap.put("ClippedImages", Boolean.TRUE);
		
		// Encode the plate width and plate height if they are a partial plate
		// Partial plate means that they are smaller than the drum size
		if (isPartialPlateWidth())
			proposalEditsMap.put("PlateBoundsWidth", new Double(mPlateWidth));
		
		if (isPartialPlateHeight())
			proposalEditsMap.put("PlateBoundsHeight", new Double(mPlateHeight));
		
		// Now insert the map with the edits into the copied proposal object, then
		// return the copied proposal object
		Hashtable proposalClone = new Hashtable(proposalTable);
		// The Proposal table is copied before "Edited" is added, so the table inside mLayout never
		// gets it. The other nested values are still shared with mLayout.
		result.put("Proposal", proposalClone);
		
		proposalClone.put("Edited", proposalEditsMap);
		
		return result;
	}
	
	//
	// setBeamInfo
	//
	// Applies the beam constraint information to all plate widgets.
	//
	private void setBeamInfo(Hashtable<String, Vector<Number>> inBeamInfo) {
		// With mBeamInfo now non-null, the type 4 event below reruns stripes, waste and average
		// beam count without starting another fetch.
		mBeamInfo = inBeamInfo;
		
		// Recalculate and repaint the stripe information
		fireImageWidgetEvent(new PL_TMQImageWidgetEvent(this, 4, null));
	}
	
	//
	// setStripes
	//
	// Applies the stripe information.
	//
	private void setStripes(List<Stripe> inStripes) {
		mStripes = inStripes;
		
		// Repaint the stripe information
		repaint();
	}
	
	//
	// setDragging
	//
	// Sets the flag indicating if the user is currently dragging the mouse.
	//
	private void setDragging(boolean inDragging) {
		mDragging = inDragging;
		
		// Repaint
		repaint();
	}
	
	//
	// isDragging
	//
	// Returns a flag indicating if the user is currently dragging the mouse.
	//
	private boolean isDragging() {
		return mDragging;
	}
	
	//
	// setSelectionRectangle
	//
	// Sets up the rectangle for the selection.
	//
	private void setSelectionRectangle(Rectangle inSelection) {
		mSelectionRectangle = inSelection;
		
		// Repaint
		repaint();
	}
	
	//
	// getSelectedFile
	//
	// Returns the file from the file server corresponding to the selected
	// PL_TMQImageWidget instance from the layout proposal.  If there is more than
	// one image selected, or the image corresponds to an image not found on the
	// file server, this method returns null.
	//
	private BG_TURL getSelectedFile() {
		// Check if we have one selected image, not more or less not supported
		Set<PL_TMQImageWidget> selectedWidgets = getSelectedImages();
		if (selectedWidgets.size() != 1)
			return null;
		
		// Get the PL_TMQImageWidget instance by iterating the set using an iterator
		Iterator<PL_TMQImageWidget> imageIterator = selectedWidgets.iterator();
		PL_TMQImageWidget selectedImageWidget = imageIterator.next();
		
		// Now get the ID of the selected image and find the plate
		String selectedWidgetId = selectedImageWidget.getId();
		MQ_TQEntryWrapper selectedPlate = getPlate(selectedWidgetId);
		
		if (selectedPlate == null)
			return null;
		
		try {
			// getFile may throw. The exception is printed and null is returned.
			return selectedPlate.getFile();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
	//
	// getAffineTransform
	//
	// Returns the affine transform to render the bitmap image of a PL_TMQImageWidget
	// object.  The transform rotates and flips the bitmap so that the result fits
	// into the size for the image in the PL_TMQImageWidget instance.
	//
	private AffineTransform getAffineTransform(Image inPreviewImage, PL_TMQImageWidget inImageWidget) {
		// The preview is mapped onto the unrotated image size. Example: a 200 x 100 unit image
		// with a 400 x 200 pixel preview gives 0.5 for both scales.
		double scaleX = inImageWidget.getImageWidth() / inPreviewImage.getWidth(null);
		double scaleY = inImageWidget.getImageHeight() / inPreviewImage.getHeight(null);
		
		AffineTransform transform = new AffineTransform();
		
		transform.translate(inImageWidget.getImageX(), inImageWidget.getImageY());
		
		// Handle rotation
		if (inImageWidget.getRotate() == 90) {
			transform.translate(0, inImageWidget.getImageWidth());
			transform.rotate(Math.toRadians(-inImageWidget.getRotate()));
		}
		
		// The final translate and negative Y scale flip the bitmap, because world Y points up
		// while image rows run down. For rotation 90 the earlier steps turn it by -90 degrees
		// about its box so it fills the swapped footprint.
		transform.translate(0, inImageWidget.getImageHeight());
		transform.scale(scaleX, -scaleY);
		
		return transform;
	}
	
	//
	// convertToView
	//
	// Converts the world coordinates in the rectangle to view coordinates.
	//
	private Rectangle2D.Double convertToView(Rectangle2D inRectangle) {
		// World maxY becomes the top in the view, so the returned rectangle has a positive height.
		Point2D.Double topLeft = new Point2D.Double(inRectangle.getX(), inRectangle.getMaxY());
		Point2D.Double bottomRight = new Point2D.Double(inRectangle.getMaxX(), inRectangle.getY());
		Point2D topLeftView = convertToView(topLeft);
		Point2D bottomRightView = convertToView(bottomRight);
		
		double x = topLeftView.getX();
		double y = topLeftView.getY();
		double width = bottomRightView.getX() - x;
		double height = bottomRightView.getY() - y;
		
		return new Rectangle2D.Double(x, y, width, height);
	}
	
	
	//
	// convertToWorld
	//
	// Converts the view coordinates back to the world.
	//
	private Point2D convertToWorld(Point2D inPoint) {
		Insets insets = getInsets();

		double drumWidth = getDrumLength();
		double drumHeight = getDrumHeight();
		
		double areaWidth = getWidth() - insets.left - insets.right;
		double areaHeight = getHeight() - insets.top - insets.bottom;

		double drumRatio = drumHeight / drumWidth;
		double areaRatio = areaHeight / areaWidth;
		
		double scale = 1;
		double translateX = insets.left;
		// translateY starts at insets.bottom because Y is measured from the component's bottom
		// edge. This method exactly reverses convertToView.
		double translateY = insets.bottom;
		if (drumRatio > areaRatio) {
			scale = areaHeight / drumHeight;
			translateX += (areaWidth - drumWidth * scale) / 2.0;
		}
		else {
			scale = areaWidth / drumWidth;
			translateY += (areaHeight - drumHeight * scale) / 2.0;
		}
		
		// Translate the x and y
		double x = inPoint.getX();
		// View Y grows downward and world Y upward, so Y is flipped first.
		double y = this.getHeight() - inPoint.getY();
		
		// Now transform back to world coordinates
		x -= translateX;
		y -= translateY;
		
		x /= scale;
		y /= scale;
		
		return new Point2D.Double(x, y);
	}
	
	//
	// convertToView
	//
	// Converts the world coordinates to the view.
	//
	private Point2D convertToView(Point2D inPoint) {
		Insets insets = getInsets();

		double drumWidth = getDrumLength();
		double drumHeight = getDrumHeight();
		
		double areaWidth = getWidth() - insets.left - insets.right;
		double areaHeight = getHeight() - insets.top - insets.bottom;

		double drumRatio = drumHeight / drumWidth;
		double areaRatio = areaHeight / areaWidth;
		
		double scale = 1;
		double translateX = insets.left;
		double translateY = insets.bottom;
		if (drumRatio > areaRatio) {
			scale = areaHeight / drumHeight;
			translateX += (areaWidth - drumWidth * scale) / 2.0;
		}
		else {
			scale = areaWidth / drumWidth;
			translateY += (areaHeight - drumHeight * scale) / 2.0;
		}
		
		// Scale and translate, then flip the y axis
		double x = inPoint.getX() * scale + translateX;
		double y = this.getHeight() - (inPoint.getY() * scale + translateY);
		
		return new Point2D.Double(x, y);
	}
	
	//
	// imageAtPoint
	//
	// Returns an PL_TMQImageWidget instance if there
	// is an image widget at the point provided.  When
	// there's no image widget, returns null.
	//
	private PL_TMQImageWidget imageAtPoint(Point inPoint) {
		// Convert to world coordinates
		Point2D worldPoint = convertToWorld(new Point2D.Double(inPoint.x, inPoint.y));
		
		// Iterate all of the positioned images on the editor canvas in reverse order
		// this way the first added (bottom-most rendered) images are picked last
		for (int n = mPlacedImageWidgets.size() - 1; n >= 0; --n) {
			// Get the current image
			PL_TMQImageWidget currentImageWidget = mPlacedImageWidgets.get(n);
			
			// Just return if the current image widget contains the point
			if (getImageRectangle(currentImageWidget).contains(worldPoint))
				return currentImageWidget;
		}
		
		// No image found
		return null;
	}
	
	//
	// imagesAtRectangle
	//
	// Finds all registered PL_TMQImageWidget instances and adds the ones intersecting
	// with the specified rectangle to the list returned by this method call.  The
	// rectangle expected should be in view pixel values with origin at the top left.
	//
	private List<PL_TMQImageWidget> imagesAtRectangle(Rectangle inRectangle) {
		Insets insets = getInsets();

		double drumWidth = getDrumLength();
		double drumHeight = getDrumHeight();
		
		double areaWidth = getWidth() - insets.left - insets.right;
		double areaHeight = getHeight() - insets.top - insets.bottom;

		double drumRatio = drumHeight / drumWidth;
		double areaRatio = areaHeight / areaWidth;
		
		double scale = 1;
		double translateX = insets.left;
		double translateY = insets.bottom;
		if (drumRatio > areaRatio) {
			scale = areaHeight / drumHeight;
			translateX += (areaWidth - drumWidth * scale) / 2.0;
		}
		else {
			scale = areaWidth / drumWidth;
			translateY += (areaHeight - drumHeight * scale) / 2.0;
		}
		
		// We change the selection rectangle passed in a way that the origin of the rectangle
		// is the bottom left, not top left, and then translates back to world coordinates so
		// we can determine whether the rectangle intersects with the current image widget
		Rectangle testRect = new Rectangle();
		// The int casts drop fractional world units, so the test rectangle can differ from the
		// dragged one by up to one unit.
		testRect.x = (int)((inRectangle.x - translateX) / scale);
		// The rectangle's bottom edge is used, because world Y grows upward. Example: view y 100
		// with height 50 in a 300 high component gives world y 150 at scale 1 and no offset.
		testRect.y = (int)((getHeight() - (inRectangle.y + inRectangle.getHeight()) - translateY) / scale);
		testRect.width = (int)(inRectangle.width / scale);
		testRect.height = (int)(inRectangle.height / scale);
		
		// In this list all the PL_TMQImageWidget instances are collected
		List<PL_TMQImageWidget> result = new ArrayList<PL_TMQImageWidget>();
		
		// Iterate all of the positioned images on the editor canvas
		Iterator<PL_TMQImageWidget> imageIterator = mPlacedImageWidgets.iterator();
		while (imageIterator.hasNext()) {
			// Get the current image
			PL_TMQImageWidget currentImageWidget = imageIterator.next();
			
			// If the current image widget intersects with the test rectangle,
			// add it to the result
			if (getImageRectangle(currentImageWidget).intersects(testRect))
				result.add(currentImageWidget);
		}
		
		return result;
	}

	//
	// getImageRectangle
	//
	// Returns the rectangle for the image that occupies the current
	// rect of the PL_TMQImageWidget excluding any margins.
	//
	private static Rectangle2D.Double getImageRectangle(PL_TMQImageWidget inImageWidget) {
		return getRectangle(inImageWidget.getImageX(), inImageWidget.getImageY(), inImageWidget.getImageWidth(), inImageWidget.getImageHeight(), inImageWidget.getRotate());
	}
	
	//
	// getRectangle
	//
	// Returns the outer rectangle for the shape that is described
	// by the rectangle provided for the current PL_TMQImageWidget.
	//
	private static Rectangle2D.Double getRectangle(PL_TMQImageWidget inImageWidget, double measure) {
		// measure is the one-pixel widening used for painting. Geometry tests pass 0.
		return new Rectangle2D.Double(
			inImageWidget.getX(), 
			inImageWidget.getY(), 
			inImageWidget.getWidth() + measure, 
			inImageWidget.getHeight() + measure);
	}
	
	//
	// getRectangle
	//
	// Returns the rectangle for the shape that is described
	// by the rectangle provided and the shape that is rotated by
	// the rotation parameters of the PL_TMQImageWidget.
	//
	private static Rectangle2D.Double getRectangle(double inX, double inY, double inWidth, double inHeight, int inRotate) {
		boolean swap = false;
		// Any rotation other than 90 is treated as unrotated.
		if (inRotate == 90) {
			swap = true;
		}
		
		// Width and height are swapped for rotated images
		Rectangle2D.Double innerBounds = new Rectangle2D.Double();
		
		innerBounds.x = inX;
		innerBounds.y = inY;
		innerBounds.width = swap ? inHeight : inWidth;
		innerBounds.height = swap ? inWidth : inHeight;
		
		return innerBounds;
	}
	
	//
	// getMarginRectangle
	//
	// Returns the outer rectangle for the shape that is described
	// by the rectangle provided for the current PL_TMQImageWidget including the margins.
	//
	private static Rectangle2D.Double getMarginRectangle(PL_TMQImageWidget inImageWidget, double measure) {
		return new Rectangle2D.Double(
			inImageWidget.getMarginX(),
			inImageWidget.getMarginY(),
			inImageWidget.getMarginWidth() + measure,
			inImageWidget.getMarginHeight() + measure);
	}
	
	//
	// getSnapOffset
	//
	// Returns the offsets to the shape we should move so it snaps into
	// its new position while being dragged.
	//
	private Point2D.Double getSnapOffset(List<GuideWidget> inGuideWidgets) {
		// Per axis, the guide with the smallest absolute offset wins, with ties going to the
		// first. An axis without guides gets 0. Example: vertical offsets 2.5 and -1.0 give x =
		// -1.0.
		double x = 0, y = 0;
		boolean xDetermined = false, yDetermined = false;
		
		Iterator<GuideWidget> guideIterator = inGuideWidgets.iterator();
		while (guideIterator.hasNext()) {
			GuideWidget currentGuideWidget = guideIterator.next();
			
			// Process to deal with horizontal guide widgets
			if (currentGuideWidget.mHorizontal) {
				// We already determined the y coordinate
				if (yDetermined) {
					// We want to use the guide with the lowest offset
					if (Math.abs(currentGuideWidget.mOffset) < Math.abs(y)) {
						y = currentGuideWidget.mOffset;
					}
				}
				else {
					y = currentGuideWidget.mOffset;
					yDetermined = true;
				}
			}
			else {
				// We already determined the x coordinate
				if (xDetermined) {
					// We want to use the guide with the lowest offset
					if (Math.abs(currentGuideWidget.mOffset) < Math.abs(x)) {
						x = currentGuideWidget.mOffset;
					}
				}
				else {
					x = currentGuideWidget.mOffset;
					xDetermined = true;
				}
			}
		}
		
		return new Point2D.Double(x, y);
	}
	
	//
	// getCutData
	//
	// Returns the PL_TMQImageCutDataWrapper instance for the
	// image widget provided.  This wrapper is used to return
	// information about cut lines and their polygons.
	//
	private PL_TMQImageCutDataWrapper getCutData(PL_TMQImageWidget inImageWidget) {
		if (mCutDatas != null)
			return mCutDatas.get(inImageWidget.getId());
		
		return null;
	}
	
	//
	// containsStaggeredCut
	//
	// Checks if the image given has any staggered cut lines.
	//
	private boolean containsStaggeredCut(PL_TMQImageWidget inImageWidget) {
		// Get staggered cut lines from cut data object matching the image ID
		PL_TMQImageCutDataWrapper cutDataWrapper = getCutData(inImageWidget);
		
		if (cutDataWrapper != null)
			return !(cutDataWrapper.getStaggeredCutLines().isEmpty());
		
		// No cut data for this image, return false
		return false;
	}
	
	//
	// createClosedStaggeredCutPath
	//
	// Returns the closed staggered cut path of the image as a polygon, or
	// null when there is no cut data for the image.
	//
	private Path2D createClosedStaggeredCutPath(PL_TMQImageWidget inImageWidget) {
		// Get staggered cut lines from cut data object matching the image ID
		PL_TMQImageCutDataWrapper cutDataWrapper = getCutData(inImageWidget);
		
		if (cutDataWrapper != null)
			return cutDataWrapper.createClosedStaggeredCutPath(inImageWidget.getRotate() == 90, getImageRectangle(inImageWidget));
		
		return null;
	}
	
	//
	// updateObscuredImages
	//
	// Updates the caches for obscured or overlapped images.
	//
	private void updateObscuredImages() {
		// The cut-path checks only examine candidates from the rectangle checks, so the rectangle
		// results must be computed first.
		Vector<PL_TMQImageWidget> newOverlappingImages = calculateOverlappingImages();
		Vector<PL_TMQImageWidget> newOverlappingCutPaths = calculateOverlappingCutPaths(newOverlappingImages);
		Vector<PL_TMQImageWidget> newClippedImages = calculateClippedImages();
		Vector<PL_TMQImageWidget> newClippedCutPaths = calculateClippedCutPaths(newClippedImages);
		
		// Set the overlapping images
		mOverlappingImages.clear();
		mOverlappingImages.addAll(newOverlappingImages);
		
		// Set the overlapping cut paths
		mOverlappingCutPaths.clear();
		mOverlappingCutPaths.addAll(newOverlappingCutPaths);
		
		// Set the clipped images
		mClippedImages.clear();
		mClippedImages.addAll(newClippedImages);
		
		// Set the clipped cut paths
		mClippedCutPaths.clear();
		mClippedCutPaths.addAll(newClippedCutPaths);
	}
	
	//
	// updateStripes
	//
	// The stripe information got invalidated and we want to recalculate them.
	//
	private void updateStripes() {
		Vector<Stripe> newStripes = calculateStripes();
		setStripes(newStripes);
		setAverageBeamCount(calculateAverageBeamCount(newStripes));
		setWaste(calculateWaste(newStripes));
	}
	
	//
	// calculateWaste
	//
	// Calculates the waste of the stripe information provided.
	//
	private double calculateWaste(Vector<Stripe> inStripes) {
		// Waste is a percentage of the full plate area. Example: a 1000 x 500 plate with 350000
		// used gives 30.0. Without stripes the used area is 0 and the waste is 100.
		double totalArea = getPlateWidth() * getPlateHeight();
		double usedArea = 0;
		
		Iterator<Stripe> stripeIterator = inStripes.iterator();
		while (stripeIterator.hasNext()) {
			Stripe currentStripe = stripeIterator.next();
			
			usedArea += currentStripe.getUsedArea();
		}
		
		// Calculate the wasted media in percent (0-100)
		return 100.0 - usedArea * 100.0 / totalArea;
	}
	
	//
	// calculateAverageBeamCount
	//
	// Returns the average beam count based on the stripe information and the layout proposal.
	//
	private double calculateAverageBeamCount(Vector<Stripe> inStripes) {
		// -1 means no beam information yet, including while a fetch is pending with the empty
		// placeholder table.
		if (mBeamInfo == null || mBeamInfo.isEmpty())
			return -1;
		
		// Return the beam count distribution
		double beamCountAverage = 0.0;
		
		// Calculate the total width of all stripes
		double totalStripeWidth = 0.0;
		
		Iterator<Stripe> stripeIterator = inStripes.iterator();
		while (stripeIterator.hasNext()) {
			Stripe currentStripe = stripeIterator.next();
			totalStripeWidth += currentStripe.getWidth();
		}
		
		// Now run over all stripes and add up their contributions
		stripeIterator = inStripes.iterator();
		while (stripeIterator.hasNext()) {
			Stripe currentStripe = stripeIterator.next();
			
			// Calculate the beam count contribution of the current stripe
			// contributing to the overall beam count, which is calculated
			// by correlating the beam count of the stripe with the size
			// of the stripe and its used area compared to the stripe area
			// on the drum as follows:
			//
			// beamCountPart = (beamCount * usedArea / stripeArea * stripeWidth / totalStripeWidth)
			double cardSize = currentStripe.getWidth() * mDrumHeight;
			// Example: a stripe 200 wide on a 500 high drum has a card size of 100000. With beam
			// count 32, used area 60000 and a total stripe width of 400 it contributes 32 * 0.6 *
			// 0.5 = 9.6.
			double beamCountContribution = currentStripe.getBeamCount() * currentStripe.getUsedArea() / cardSize * currentStripe.getWidth() / totalStripeWidth;
			
			// Just accept the beamCountPart as a contribution to the overall
			// beam count
			beamCountAverage += beamCountContribution;
		}
		
		return beamCountAverage;
	}
	
	//
	// calculateClippedImages
	//
	// Calculates the images being clipped off by the plate bounds
	// minus the plate and reserved margins.
	//
	private Vector<PL_TMQImageWidget> calculateClippedImages() {
		Vector<PL_TMQImageWidget> clippedImages = new Vector<PL_TMQImageWidget>();
		List<PL_TMQImageWidget> images = getImages();
		
		if (mLayout != null) {
			// Normalize the rectangle vec4(0, 0, 1, 1) to the plate bounds plus reserved margins
			double plateOffsetX = 0, plateOffsetY = 0;
			// Usable area is the plate minus plate and reserved margins, measured from the
			// bottom-left corner. Example: plate width 1000, plate margins 10 left and 10 right,
			// reserved left 5 gives x from 15 with width 975.
			double plateWidth = getPlateWidth();
			double plateHeight = getPlateHeight();
			
			// Get the X, Y offset of the plate bounds from the params
			plateOffsetX += mPlateMargins.left + mReservedMargins.left;
			plateOffsetY += mPlateMargins.bottom + mReservedMargins.bottom;
			
			// Adjust the plate bounds width and height with the margins
			plateWidth -= mPlateMargins.left + mPlateMargins.right + mReservedMargins.left + mReservedMargins.right;
			plateHeight -= mPlateMargins.top + mPlateMargins.bottom + mReservedMargins.top + mReservedMargins.bottom;
			
			Iterator<PL_TMQImageWidget> imageIterator = images.iterator();
			while (imageIterator.hasNext()) {
				PL_TMQImageWidget currentImage = imageIterator.next();
				
				// Determine whether the image widget placed is clipped, and we
				// add the image only once
				if (currentImage.clipped(plateOffsetX, plateOffsetY, plateWidth, plateHeight) && !clippedImages.contains(currentImage))
					clippedImages.add(currentImage);
			}
		}
		
		return clippedImages;
	}
	
	//
	// calculateClippedCutPaths
	//
	// Calculates the image widgets being clipped where their cut paths are
	// placed along the clip areas.
	//
	private Vector<PL_TMQImageWidget> calculateClippedCutPaths(Vector<PL_TMQImageWidget> inClippedImages) {
		Vector<PL_TMQImageWidget> clippedImages = new Vector<PL_TMQImageWidget>();

		// Note that we check cut paths not images
		List<PL_TMQImageWidget> images = inClippedImages;
		if (mLayout != null) {
			// Normalize the rectangle vec4(0, 0, 1, 1) to the plate bounds
			// excluding the bounds and reserved margins
			double plateOffsetX = 0, plateOffsetY = 0;
			double plateWidth = getPlateWidth();
			double plateHeight = getPlateHeight();
			
			// Get the X, Y offset of the plate bounds from the params
			plateOffsetX += mPlateMargins.left + mReservedMargins.left;
			plateOffsetY += mPlateMargins.bottom + mReservedMargins.bottom;
			
			// Adjust the plate bounds width and height with the margins
			plateWidth -= mPlateMargins.left + mPlateMargins.right + mReservedMargins.left + mReservedMargins.right;
			plateHeight -= mPlateMargins.top + mPlateMargins.bottom + mReservedMargins.top + mReservedMargins.bottom;
			
			// An outer margin around the drum
			double outerMargin = 500.0;
			
			// An epsilon to allow for a shape not to be clipped but to intersect in the edge
			double epsilon = 0.001;
			
			// Setup the rectangles with a margin and a small epsilon for the rectangle
			Rectangle2D.Double inner = new Rectangle2D.Double(plateOffsetX - epsilon, plateOffsetY - epsilon, plateWidth + 2 * epsilon, plateHeight + 2 * epsilon);
			// The clip zone is the drum grown by 500 units on every side, minus the usable area.
			// Cut path parts further outside the drum than that do not count as clipped.
			Rectangle2D.Double outer = new Rectangle2D.Double(0 - outerMargin, 0 - outerMargin, getDrumLength() + 2 * outerMargin, getDrumHeight() + 2 * outerMargin);
			
			Area bounds = new Area(outer);
			bounds.subtract(new Area(inner));
			
			Iterator<PL_TMQImageWidget> imageIterator = images.iterator();
			while (imageIterator.hasNext()) {
				// An image starts as clipped, because its rectangle already is. Only a staggered
				// cut path that stays inside the usable area clears it; without cut data or a path
				// the image stays clipped.
				boolean clipped = true;
				PL_TMQImageWidget currentImage = imageIterator.next();
				
				if (containsStaggeredCut(currentImage) && !currentImage.isLabelExtendingImage()) {
					// Create the closed staggered cut path and determine if the
					// path reaches into the clipped area
					Path2D closedStaggeredCutPath = createClosedStaggeredCutPath(currentImage);
					
					// If we have a polygon for the closed staggered path, check whether
					// the area of this polygon intersects the clipped area
					if (closedStaggeredCutPath != null) {
						Area closedStaggeredCutArea = new Area(closedStaggeredCutPath);
						closedStaggeredCutArea.intersect(bounds);
						
						if (closedStaggeredCutArea.isEmpty())
							clipped = false;
					}
				}
				
				// Determine whether the image widget placed is clipped, and we
				// add the image only once
				if (clipped && !clippedImages.contains(currentImage))
					clippedImages.add(currentImage);
			}
		}
		
		return clippedImages;
	}
	
	//
	// calculateOverlappingImages
	//
	// Calculates overlapping images.
	//
	private Vector<PL_TMQImageWidget> calculateOverlappingImages() {
		Vector<PL_TMQImageWidget> overlappingImages = new Vector<PL_TMQImageWidget>();
		List<PL_TMQImageWidget> images = getImages();
		
		// Iterate all of the images and determine whether they overlap
		// with other image widgets
		for (int i = 0; i < images.size(); i++) {
			// Each unordered pair is tested once. The result keeps first-seen order and contains
			// each image once.
			for (int j = i + 1; j < images.size(); j++) {
				PL_TMQImageWidget widget1 = images.get(i);
				PL_TMQImageWidget widget2 = images.get(j);
				
				// Add overlapping images to the vector
				if (widget1.intersects(widget2)) {
					if (!overlappingImages.contains(widget1))
						overlappingImages.add(widget1);
					
					if (!overlappingImages.contains(widget2))
						overlappingImages.add(widget2);
				}
			}
		}
		
		return overlappingImages;
	}
	
	//
	// calculateOverlappingCutPaths
	//
	// Calculates the PL_TMQImageWidget instances having overlapping
	// cut lines including if at least one image has a staggered cut line.
	//
	private Vector<PL_TMQImageWidget> calculateOverlappingCutPaths(Vector<PL_TMQImageWidget> inOverlappingImages) {
		// Result vector after calculating all overlapping image shapes
		Vector<PL_TMQImageWidget> overlappingImages = new Vector<PL_TMQImageWidget>();
		
		// Note that we only check the overlapping images
		List<PL_TMQImageWidget> images = inOverlappingImages;
		
		// Iterate all of the images and determine if a cut path overlaps
		// with other image widgets
		for (int i = 0; i < images.size(); i++) {
			for (int j = i + 1; j < images.size(); j++) {
				PL_TMQImageWidget widget1 = images.get(i);
				PL_TMQImageWidget widget2 = images.get(j);
				
				// Add overlapping images to the vector
				if (widget1.intersects(widget2)) {
					// Pairs without a staggered cut on either side overlap by their rectangles
					// alone. If a cut path cannot be built the pair also stays overlapping.
					boolean overlapping = true;
					
					if ((containsStaggeredCut(widget1) && !widget1.isLabelExtendingImage()) || (containsStaggeredCut(widget2) && !widget2.isLabelExtendingImage())) {
						Shape shape1 = null, shape2 = null;
						
						if (containsStaggeredCut(widget1) && !widget1.isLabelExtendingImage())
							shape1 = createClosedStaggeredCutPath(widget1);
						else
							shape1 = getRectangle(widget1, 0);
						
						if (containsStaggeredCut(widget2) && !widget2.isLabelExtendingImage())
							shape2 = createClosedStaggeredCutPath(widget2);
						else
							shape2 = getRectangle(widget2, 0);
						
						// Determine whether there is an intersection of the two shapes
						if (shape1 != null && shape2 != null) {
							Area intersectionArea = new Area(shape1);
							Area shape2Area = new Area(shape2);
							
							intersectionArea.intersect(shape2Area);
							
							// If the area was empty, the shapes are not
							// intersecting with each other
							overlapping = !intersectionArea.isEmpty();
						}
					}
					
					// When the two shapes are really overlapping, add them to
					// the overlapping cut path vector
					if (overlapping) {
						if (!overlappingImages.contains(widget1))
							overlappingImages.add(widget1);
						
						if (!overlappingImages.contains(widget2))
							overlappingImages.add(widget2);
					}
				}
			}
		}
		
		return overlappingImages;
	}
	
	//
	// calculateStripes
	//
	// Calculates the image widgets placed as stripes.
	//
	private Vector<Stripe> calculateStripes() {
		// Update the beam information
		updateBeamInfo();
		
		// Result vector after calculating all stripes
		Vector<Stripe> stripes = new Vector<Stripe>();
		
		// Only calculate if we have beam information
		if (mBeamInfo != null) {
			// Create a list of stripe container items to register all stripes before
			// determining the beam and used area of the stripes
			Vector<StripeContainer> stripeContainers = new Vector<StripeContainer>();
			
			// Iterate all the image widgets and obtain all the image areas plus margins
			Iterator<PL_TMQImageWidget> widgetIterator = mPlacedImageWidgets.iterator();
			// Images are grouped into stripes by overlapping X ranges of their margin bounds.
			// Example: A at 0..100, B at 150..250 and then C at 90..160: C joins A's container,
			// which then reaches B and absorbs it, giving one stripe 0..250.
			while (widgetIterator.hasNext()) {
				PL_TMQImageWidget currentWidget = widgetIterator.next();
				
				StripeContainer foundIntersectingContainer = null;
				
				// Iterate all stripe containers and determine whether the image
				// widget intersects
				Iterator<StripeContainer> containerIterator = stripeContainers.iterator();
				while (containerIterator.hasNext()) {
					StripeContainer currentContainer = containerIterator.next();
					
					// When the stripe container intersects the image widget bounds,
					// add the image widget to this stripe container
					if (currentContainer.intersects(currentWidget)) {
						currentContainer.add(currentWidget);
						foundIntersectingContainer = currentContainer;
						// An image joins the first container it meets. Any others it bridges are
						// merged into that container in the next loop.
						break;
					}
				}
				
				if (foundIntersectingContainer == null) {
					// Create a stripe container when there is no container available
					StripeContainer newStripeContainer = new StripeContainer();
					newStripeContainer.add(currentWidget);
					stripeContainers.add(newStripeContainer);
				}
				
				// Merge intersecting containers into one when adding an image widget
				if (foundIntersectingContainer != null) {
					containerIterator = stripeContainers.iterator();
					while (containerIterator.hasNext()) {
						StripeContainer currentContainer = containerIterator.next();
						
						if (currentContainer != foundIntersectingContainer) {
							if (foundIntersectingContainer.intersects(currentContainer)) {
								foundIntersectingContainer.add(currentContainer);
								// Removal goes through the iterator to avoid a
								// ConcurrentModificationException.
								containerIterator.remove();
							}
						}
					}
				}
			}
			
			// Sort the stripe containers by their x position (x1)
			Collections.sort(stripeContainers, new ContainerComparator());
			
			// Iterate all the containers to calculate the stripe width and the beam count of the stripe
			Iterator<StripeContainer> stripeContainerIterator = stripeContainers.iterator();
			// The containers are sorted by left edge, so paintComponent draws the beam bars left
			// to right and treats the first element as the leftmost stripe.
			while (stripeContainerIterator.hasNext()) {
				StripeContainer currentContainer = stripeContainerIterator.next();
				
				// Calculate the beam count
				int stripeBeamCount = currentContainer.getBeamCount();
				
				// Calculate the used area of the current stripe
				double stripeUsedArea = currentContainer.getUsedArea();
				
				// Add the stripe with position, stripe width and beam count of the
				// current stripe container
				stripes.add(new Stripe(currentContainer.getX1(), currentContainer.getX2(), stripeBeamCount, stripeUsedArea));
			}
		}
		
		return stripes;
	}
	
	//
	// calculateGuides
	//
	// Calculates all the guides for the magnetic positioning of
	// image widgets in the current merge proposal.  The method
	// takes a scalation factor as input to convert the snap
	// distance in pixels back to world coordinates.
	//
	private List<GuideWidget> calculateGuides(double inScale) {
		double epsilon = 0.001;
		
		// Here we collect the new guides found
		List<GuideWidget> newHorizontalGuides = null, newVerticalGuides = null;
		
		// Get the rectangle we want to calculate the guides
		Rectangle2D selection = null;
		
		// The selection union below needs at least one selected image, because selection stays
		// null otherwise. It is only called while a selection is being dragged.
		Iterator<PL_TMQImageWidget> imageWidgetIterator = mPlacedImageWidgets.iterator();
		while (imageWidgetIterator.hasNext()) {
			PL_TMQImageWidget currentImage = imageWidgetIterator.next();
			
			// Union selection rectangles of all the selected image widgets
			if (mSelection.contains(currentImage)) {
				Rectangle2D rectangle = getRectangle(currentImage, 0.0);
				
				if (selection == null) {
					selection = rectangle;
				}
				else {
					Rectangle2D.union(selection, rectangle, selection);
				}
			}
		}
		
		// Snap within a 6 pixel range
		double snapDistance = 6.0 / inScale;
		
		// Get the best horizontal and vertical offsets
		double vertBestMinDist = -1;
		// -1 means no guide found yet on that axis. The snap range is 6 pixels, so at scale 0.5 it
		// is 12 world units.
		double horzBestMinDist = -1;
		
		imageWidgetIterator = mPlacedImageWidgets.iterator();
		while (imageWidgetIterator.hasNext()) {
			PL_TMQImageWidget currentImage = imageWidgetIterator.next();
			
			// For every image rectangle we determine whether one of its edges is within
			// the snap distance of the union-ed selection
			Rectangle2D imageRect = getRectangle(currentImage, 0.0);
			
			// Check for an image rectangle on the left side, and determine it is
			// on the snap distance, we want to add only the guide line with the
			// smallest distance to the selection rectangle
			double currentDistance1 = selection.getX() - imageRect.getMaxX();
			
			// Open interval: an edge exactly at snapDistance does not snap.
			if (currentDistance1 > -snapDistance && currentDistance1 < snapDistance) {
				double distances = Math.abs(currentDistance1);
				
				if (vertBestMinDist < 0 || distances <= vertBestMinDist + epsilon) {
					// Create a vertical line spanning both rectangles
					double guideX = imageRect.getMaxX();
					double y1 = Math.min(imageRect.getY(), selection.getY());
					double y2 = Math.max(imageRect.getMaxY(), selection.getMaxY());
					
					// Create an array with guide lines when the list is null
					if (newVerticalGuides == null)
						newVerticalGuides = new ArrayList<GuideWidget>();
					
					// Create a new guide widget with this line
					Line2D.Double newGuideLine = new Line2D.Double(guideX, y1, guideX, y2);
					// The stored offset is the distance the selection is moved back by, because
					// mouseDragged translates by -offset. Example: selection left edge at 103 and
					// image right edge at 100 give offset 3, and the move of -3 lands the
					// selection edge on the guide.
					GuideWidget newGuideWidget = new GuideWidget(newGuideLine, false, currentDistance1);
					
					// Clear all guide widgets that are too far away
					if (distances < vertBestMinDist - epsilon)
						newVerticalGuides.clear();
					
					// Add the guide line and guide widget
					newVerticalGuides.add(newGuideWidget);
					
					// Only candidates within best + epsilon reach this point, so the best distance
					// only shrinks. Guides tied within epsilon are all kept and drawn.
					if (vertBestMinDist < 0)
						vertBestMinDist = distances;
					else
						vertBestMinDist = Math.min(vertBestMinDist, distances);
				}
			}
			
			// Check for an image rectangle on the right side, and determine it is
			// on the snap distance, we want to add only the guide line with the
			// smallest distance to the selection rectangle
			currentDistance1 = imageRect.getX() - selection.getMaxX();
			
			if (currentDistance1 > -snapDistance && currentDistance1 < snapDistance) {
				double distances = Math.abs(currentDistance1);
				
				if (vertBestMinDist < 0 || distances <= vertBestMinDist + epsilon) {
					// Create a vertical line spanning both rectangles
					double guideX = imageRect.getX();
					double y1 = Math.min(imageRect.getY(), selection.getY());
					double y2 = Math.max(imageRect.getMaxY(), selection.getMaxY());
					
					// Create an array with guide lines when the list is null
					if (newVerticalGuides == null)
						newVerticalGuides = new ArrayList<GuideWidget>();
					
					// Create a new guide widget with this line
					Line2D.Double newGuideLine = new Line2D.Double(guideX, y1, guideX, y2);
					// Negated so that the same subtraction in mouseDragged moves the selection's
					// right edge onto guideX.
					GuideWidget newGuideWidget = new GuideWidget(newGuideLine, false, -currentDistance1);
					
					// Clear all guide widgets that are too far away
					if (distances < vertBestMinDist - epsilon)
						newVerticalGuides.clear();
					
					// Add the guide line and guide widget
					newVerticalGuides.add(newGuideWidget);
					
					if (vertBestMinDist < 0)
						vertBestMinDist = distances;
					else
						vertBestMinDist = Math.min(vertBestMinDist, distances);
				}
			}
			
			// Check for an image rectangle below the selection, and determine it is
			// on the snap distance, we want to add only the guide line with the
			// smallest distance to the selection rectangle
			double currentDistance2 = selection.getY() - imageRect.getMaxY();
			
			if (currentDistance2 > -snapDistance && currentDistance2 < snapDistance) {
				double distances = Math.abs(currentDistance2);
				
				if (horzBestMinDist < 0 || distances <= horzBestMinDist + epsilon) {
					// Create a horizontal line spanning both rectangles
					double guideY = imageRect.getMaxY();
					double x1 = Math.min(imageRect.getX(), selection.getX());
					double x2 = Math.max(imageRect.getMaxX(), selection.getMaxX());
					
					// Create an array with guide lines when the list is null
					if (newHorizontalGuides == null)
						newHorizontalGuides = new ArrayList<GuideWidget>();
					
					// Create a new guide widget with this line
					Line2D.Double newGuideLine = new Line2D.Double(x1, guideY, x2, guideY);
					GuideWidget newGuideWidget = new GuideWidget(newGuideLine, true, currentDistance2);
					
					// Clear all guide widgets that are too far away
					if (distances < horzBestMinDist - epsilon)
						newHorizontalGuides.clear();
					
					// Add the guide line and guide widget
					newHorizontalGuides.add(newGuideWidget);
					
					if (horzBestMinDist < 0)
						horzBestMinDist = distances;
					else
						horzBestMinDist = Math.min(horzBestMinDist, distances);
				}
			}
			
			// Check for an image rectangle above the selection, and determine it is
			// on the snap distance, we want to add only the guide line with the
			// smallest distance to the selection rectangle
			currentDistance2 = imageRect.getY() - selection.getMaxY();
			
			if (currentDistance2 > -snapDistance && currentDistance2 < snapDistance) {
				double distances = Math.abs(currentDistance2);
				
				if (horzBestMinDist < 0 || distances <= horzBestMinDist + epsilon) {
					// Create a horizontal line spanning both rectangles
					double guideY = imageRect.getY();
					double x1 = Math.min(imageRect.getX(), selection.getX());
					double x2 = Math.max(imageRect.getMaxX(), selection.getMaxX());
					
					// Create an array with guide lines when the list is null
					if (newHorizontalGuides == null)
						newHorizontalGuides = new ArrayList<GuideWidget>();
					
					// Create a new guide widget with this line
					Line2D.Double newGuideLine = new Line2D.Double(x1, guideY, x2, guideY);
					GuideWidget newGuideWidget = new GuideWidget(newGuideLine, true, -currentDistance2);
					
					// Clear all guide widgets that are too far away
					if (distances < horzBestMinDist - epsilon)
						newHorizontalGuides.clear();
					
					// Add the guide line and guide widget
					newHorizontalGuides.add(newGuideWidget);
					
					if (horzBestMinDist < 0)
						horzBestMinDist = distances;
					else
						horzBestMinDist = Math.min(horzBestMinDist, distances);
				}
			}
		}
		
		// Now handle the plate bounds.  We can snap to the borders, which is easy to detect.
		if (mLayout != null) {
			// Get the bounds of the plate
			double plateWidth = getPlateWidth();
			double plateHeight = getPlateHeight();
			
			// Plate borders compete with image edges for the same best distance per axis, so
			// whichever is closest wins.
			double currentDistance1 = selection.getX() - mPlateMargins.left - mReservedMargins.left;
			
			if (currentDistance1 > -snapDistance && currentDistance1 < snapDistance) {
				double distances = Math.abs(currentDistance1);
				
				if (vertBestMinDist < 0 || distances <= vertBestMinDist + epsilon) {
					// Create a vertical line at the left border
					double guideX = mPlateMargins.left + mReservedMargins.left;
					double y1 = Math.min(0, selection.getY());
					double y2 = Math.max(plateHeight, selection.getMaxY());
					
					// Create an array with guide lines when the list is null
					if (newVerticalGuides == null)
						newVerticalGuides = new ArrayList<GuideWidget>();
					
					// Create a new guide widget with this line
					Line2D.Double newGuideLine = new Line2D.Double(guideX, y1, guideX, y2);
					GuideWidget newGuideWidget = new GuideWidget(newGuideLine, false, currentDistance1);
					
					// Clear all guide widgets that are too far away
					if (distances < vertBestMinDist - epsilon)
						newVerticalGuides.clear();
					
					// Add the guide line and guide widget
					newVerticalGuides.add(newGuideWidget);
					
					if (vertBestMinDist < 0)
						vertBestMinDist = distances;
					else
						vertBestMinDist = Math.min(vertBestMinDist, distances);
				}
			}
			
			// Not negated, because the distance is already measured as selection edge minus
			// border.
			currentDistance1 = selection.getMaxX() - (plateWidth - mPlateMargins.right - mReservedMargins.right);
			
			if (currentDistance1 > -snapDistance && currentDistance1 < snapDistance) {
				double distances = Math.abs(currentDistance1);
				
				if (vertBestMinDist < 0 || distances <= vertBestMinDist + epsilon) {
					// Create a vertical line at the right border
					double guideX = plateWidth - mPlateMargins.right - mReservedMargins.right;
					double y1 = Math.min(0, selection.getY());
					double y2 = Math.max(plateHeight, selection.getMaxY());
					
					// Create an array with guide lines when the list is null
					if (newVerticalGuides == null)
						newVerticalGuides = new ArrayList<GuideWidget>();
					
					// Create a new guide widget with this line
					Line2D.Double newGuideLine = new Line2D.Double(guideX, y1, guideX, y2);
					GuideWidget newGuideWidget = new GuideWidget(newGuideLine, false, currentDistance1);
					
					// Clear all guide widgets that are too far away
					if (distances < vertBestMinDist - epsilon)
						newVerticalGuides.clear();
					
					// Add the guide line and guide widget
					newVerticalGuides.add(newGuideWidget);
					
					if (vertBestMinDist < 0)
						vertBestMinDist = distances;
					else
						vertBestMinDist = Math.min(vertBestMinDist, distances);
				}
			}
			
			currentDistance1 = selection.getY() - mPlateMargins.bottom - mReservedMargins.bottom;
			
			if (currentDistance1 > -snapDistance && currentDistance1 < snapDistance) {
				double distances = Math.abs(currentDistance1);
				
				if (horzBestMinDist < 0 || distances <= horzBestMinDist + epsilon) {
					// Create a horizontal line at the bottom border
					double guideY = mPlateMargins.bottom + mReservedMargins.bottom;
					double x1 = Math.min(0, selection.getX());
					double x2 = Math.max(plateWidth, selection.getMaxX());
					
					// Create an array with guide lines when the list is null
					if (newHorizontalGuides == null)
						newHorizontalGuides = new ArrayList<GuideWidget>();
					
					// Create a new guide widget with this line
					Line2D.Double newGuideLine = new Line2D.Double(x1, guideY, x2, guideY);
					GuideWidget newGuideWidget = new GuideWidget(newGuideLine, true, currentDistance1);
					
					// Clear all guide widgets that are too far away
					if (distances < horzBestMinDist - epsilon)
						newHorizontalGuides.clear();
					
					// Add the guide line and guide widget
					newHorizontalGuides.add(newGuideWidget);
					
					if (horzBestMinDist < 0)
						horzBestMinDist = distances;
					else
						horzBestMinDist = Math.min(horzBestMinDist, distances);
				}
			}
			
			currentDistance1 = selection.getMaxY() - (plateHeight - mPlateMargins.top - mReservedMargins.top);
			
			if (currentDistance1 > -snapDistance && currentDistance1 < snapDistance) {
				double distances = Math.abs(currentDistance1);
				
				if (horzBestMinDist < 0 || distances <= horzBestMinDist + epsilon) {
					// Create a horizontal line at the top border
					double guideY = plateHeight - mPlateMargins.top - mReservedMargins.top;
					double x1 = Math.min(0, selection.getX());
					double x2 = Math.max(plateWidth, selection.getMaxX());
					
					// Create an array with guide lines when the list is null
					if (newHorizontalGuides == null)
						newHorizontalGuides = new ArrayList<GuideWidget>();
					
					// Create a new guide widget with this line
					Line2D.Double newGuideLine = new Line2D.Double(x1, guideY, x2, guideY);
					GuideWidget newGuideWidget = new GuideWidget(newGuideLine, true, currentDistance1);
					
					// Clear all guide widgets that are too far away
					if (distances < horzBestMinDist - epsilon)
						newHorizontalGuides.clear();
					
					// Add the guide line and guide widget
					newHorizontalGuides.add(newGuideWidget);
					
					if (horzBestMinDist < 0)
						horzBestMinDist = distances;
					else
						horzBestMinDist = Math.min(horzBestMinDist, distances);
				}
			}
		}
		
		if (newHorizontalGuides == null && newVerticalGuides == null) {
			return null;
		}
		else if (newHorizontalGuides == null) {
			return newVerticalGuides;
		}
		else if (newVerticalGuides == null) {
			return newHorizontalGuides;
		}
		else {
			// Return the guide lines, adding the horizontal guides to the vertical list
			List<GuideWidget> result = newVerticalGuides;
			
			// Horizontal guides are appended to the vertical list. getSnapOffset separates them
			// again by mHorizontal.
			result.addAll(newHorizontalGuides);
			
			return result;
		}
	}
	
	//
	// setAverageBeamCount
	//
	// Applies the average beam count information.
	//
	private void setAverageBeamCount(double inAverageBeamCount) {
		mAverageBeamCount = inAverageBeamCount;
	}
	
	//
	// setWaste
	//
	// Applies the waste information.
	//
	private void setWaste(double inWaste) {
		mWaste = inWaste;
	}
	
	//
	// updateBeamInfo
	//
	// Starts fetching the beam information when it got invalidated.
	//
	private void updateBeamInfo() {
		if (mLayout == null)
			return;
		
		if (mBeamInfo == null) {
			// Cancel a running fetch, since its result is no longer up-to-date
			if (mBeamInfoFetcher != null) {
				// Cancel querying
				mBeamInfoFetcher.cancel(true);
				// A cancelled fetcher's done() sees isCancelled and discards its result, so a
				// stale fetch cannot overwrite newer beam information.
				mBeamInfoFetcher = null;
			}
			
			// Get the current proposal
			Hashtable proposalValues = (Hashtable)(mLayout.get("Proposal"));
			
			// Get the device ID, plate type and image technology from
			// the current layout proposal
			String deviceId = (String)proposalValues.get("CDI");
			Hashtable inConstraintsTable = (Hashtable)mLayout.get("Constraints");
			String plateType = (String)inConstraintsTable.get("PlateType");
			String imgTechn = (String)inConstraintsTable.get("ImgTechn");
			
			// Collect all plate identifiers
			Vector positionedImages = (Vector)proposalValues.get("PositionedImages");
			Vector<String> allPlateIds = new Vector<String>();
			
			// IDs come from the press plates when they are known, so images dropped later are
			// already covered. Otherwise they come from the proposal's positioned images.
			if (mPlates != null && !mPlates.isEmpty()) {
				// Use the plates available for the proposal
				Iterator<MQ_TQEntryWrapper> plateIterator = mPlates.iterator();
				while (plateIterator.hasNext()) {
					MQ_TQEntryWrapper plateWrapper = plateIterator.next();
					
					allPlateIds.add(plateWrapper.getId());
				}
			}
			else if (positionedImages != null){
				// Iterate all the positioned images and get their plate ID
				Iterator<Hashtable> plateIterator = positionedImages.iterator();
				while (plateIterator.hasNext()) {
					Hashtable currentTable = plateIterator.next();
					
					allPlateIds.add((String)currentTable.get("ID"));
				}
			}
			
			// The empty table marks the information as valid until the fetch returns. Later image
			// events then do not start new fetches, and calculateAverageBeamCount returns -1
			// meanwhile.
			mBeamInfo = new Hashtable<String, Vector<Number>>();
			
			// Now fetch the beam information in the background
			if (!allPlateIds.isEmpty()) {
				// Submit a new beam info fetcher
				mBeamInfoFetcher = new BeamInfoFetcher(allPlateIds, deviceId, plateType, imgTechn);
				mBeamInfoFetcher.execute();
			}
		}
	}
	
	//
	// shrink
	//
	// Returns a shrinked copy of the rectangle, shrinked by the given
	// amount of pixels on every side.
	//
	private Rectangle2D shrink(Rectangle2D inRect, double inAmount, double inScale) {
		// Obtain the amount of pixels we want to shrink
		double pixelBiasScale = inAmount / inScale;
		
		// Example: 1 pixel at scale 0.5 moves each edge in by 2 units, so the width shrinks by 4.
		return new Rectangle2D.Double(inRect.getX() + pixelBiasScale, inRect.getY() + pixelBiasScale, inRect.getWidth() - 2 * pixelBiasScale, inRect.getHeight() - 2 * pixelBiasScale);
	}
	
	//
	// getBeamColor
	//
	// Calculates the color between red, orange and green depending
	// on the beamCount value provided and the number of beams
	// existing on the current plates.
	//
	private Color getBeamColor(int inBeamCount, int inMaximumBeamCount) {
		// Defines an array of three colors that we want to alpha blend
		// between
		Color listOfColors[] = {
			new Color(253, 0, 5),
			new Color(254, 164, 10),
			new Color(52, 185, 6)
		};
		
		// Calculate the step size of the beam interval
		int stepSize = inMaximumBeamCount / (listOfColors.length - 1);
		
		// Calculate the interpolation factor depending on the beam count
		int index0 = inBeamCount / stepSize;

		// Return a color for the given beam count, select a pair of colors
		if (index0 < listOfColors.length - 1) {
			// stepSize is half the maximum. With 52 beams it is 26: 13 beams gives index0 0 and
			// factor 0.5 between the first two colours, 39 gives index0 1 and factor 0.5 between
			// the last two, and 52 or more returns the last colour.
			float factor = ((float)(inBeamCount % stepSize)) / stepSize;

			// When we determined the factor and the two color indices, simply
			// interpolate between both colors using the factor we determined
			return BG_TColor.createAlphaBlendColor(listOfColors[index0], factor, listOfColors[index0 + 1]);
		}

		// Otherwise return the last color from the list
		return listOfColors[listOfColors.length - 1];
	}
	
	//
	// swapImages
	//
	// Swaps out two image positions without modifying widths and height of the images being swapped (only 2D point attributes are swapped).
	//
	private static void swapImages(PL_TMQImageWidget inImage1, PL_TMQImageWidget inImage2) {
		// Only the corners reported by getX and getY are exchanged; sizes and rotation stay.
		// Calling this twice restores the original, which SwapImagesEdit relies on for both undo
		// and redo.
		double tmpX = inImage1.getX();
		double tmpY = inImage1.getY();
		
		inImage1.setX(inImage2.getX());
		inImage1.setY(inImage2.getY());
		
		inImage2.setX(tmpX);
		inImage2.setY(tmpY);
	}
	
	//
	// rotateImages
	//
	// Rotates the first image array as a group within its bounds using the
	// rotation angle provided, and toggles the rotation of the second array.
	//
	private static void rotateImages(PL_TMQImageWidget[] inImages1, PL_TMQImageWidget[] inImages2, int inAngle) {
		// Calculate a bounds for all image widgets
		if (inImages1 != null) {
			double l = Double.MAX_VALUE, t = Double.MAX_VALUE;
			double r = 0, b = 0;
			
			// Iterate all the image widgets and calculate the bounds of the primary selection group
			for (PL_TMQImageWidget currentImageWidget : inImages1) {
				// Adjust the bounds to the image widget bounds
				double x0 = currentImageWidget.getX();
				double y0 = currentImageWidget.getY();
				double x1 = currentImageWidget.getWidth() + x0;
				double y1 = currentImageWidget.getHeight() + y0;
				
				// Extend the bounds
				l = Math.min(x0, l);
				t = Math.min(y0, t);
				r = Math.max(x1, r);
				b = Math.max(y1, b);
			}
			
			// Now flip the bounds
			for (PL_TMQImageWidget currentImageWidget : inImages1) {
				// Now handle the current image widget and rotate it
				int newRotate = (currentImageWidget.getRotate() == 0) ? 90 : 0;
				
				// Flip the image by calculating the new X and Y position of it
				double x0 = currentImageWidget.getX();
				// x0, x1 and w are read before setX, setY and setRotate change the widget.
				double x1 = currentImageWidget.getMaxX();
				double w  = currentImageWidget.getHeight();
				
				// Now find the new position of the object using the derived formulars
				if (inAngle == 90) {
					// The group box (l, t, r, b) is turned by 90 degrees and each image keeps its
					// place inside it. Example: A at x 0..100 and B at x 200..300, both at y
					// 0..100, give r 300. A moves to (0, 200) and B to (0, 0), so the row becomes
					// a column with A on top.
					currentImageWidget.setX(l + (currentImageWidget.getY() - t));
					currentImageWidget.setY(t + r - x1);
				}
				else {
					// Inverse turn. With the same box, A stays at (0, 0) and B moves to (0, 200).
					// For a lone image both branches leave its corner at (l, t), which lets
					// RotateImagesEdit undo by passing the opposite angle.
					currentImageWidget.setX(l + (b - (currentImageWidget.getY() + w)));
					currentImageWidget.setY(t + x0 - l);
				}
				
				// Convert 0/90 to 90/0
				currentImageWidget.setRotate(newRotate);
			}
		}
		
		// The second array only toggles between 0 and 90; its positions are not changed.
		if (inImages2 != null) {
			for (PL_TMQImageWidget currentImageWidget : inImages2) {
				// Now handle the current image widget and rotate it
				int newRotate = (currentImageWidget.getRotate() == 0) ? 90 : 0;
				
				// Convert 0/90 to 90/0
				currentImageWidget.setRotate(newRotate);
			}
		}
	}
	
	/**
	 * 
	 * Listens for drop events to check whether a print can be added to the place image widgets.
	 *
	 */
	private class DropTargetHandler extends DropTargetAdapter {
		
		/**
		 * Called when a drag operation is ongoing.
		 */
		@Override
		public void dragOver(DropTargetDragEvent inEvent) {
			// Check if we have a data flavor supported from the dragged panel 
			if (inEvent.isDataFlavorSupported(PL_TMQLayoutEditorPanel.PRESS_PLATE_DATA_FLAVOR)) {
				// Accept the drag as a copy operation
				inEvent.acceptDrag(DnDConstants.ACTION_COPY);
				return;
			}
			
			inEvent.rejectDrag();
		}
		
		/**
		 * Called when a drag cancels.
		 */
		@Override
		public void dragExit(DropTargetEvent inEvent) {
			// We allow this event to be happening without doing anything
		}
		
		/**
		 * Called when a drag operation happens on the editor canvas and must add the new image widget that was dropped to the set of image widgets.
		 */
		@Override
		public void drop(DropTargetDropEvent inDropEvent) {
			if (inDropEvent.isDataFlavorSupported(PL_TMQLayoutEditorPanel.PRESS_PLATE_DATA_FLAVOR) == false) {
				// Reject drops of unsupported data
				inDropEvent.rejectDrop();
				return;
			}
			
			// Get the identifier of this plate
			String plateId = null;
			int plateRotation = 0;
			
			try {
				Transferable transfer = inDropEvent.getTransferable();
				Hashtable plateTable = (Hashtable)(transfer.getTransferData(PL_TMQLayoutEditorPanel.PRESS_PLATE_DATA_FLAVOR));
				
				// Get the ID of the plate stored in the table
				plateId = (String)plateTable.get("Id");
				// Rotation must be an Integer in the transfer table; any non-zero value means
				// rotated.
				plateRotation = ((Integer)plateTable.get("Rotation")).intValue();
				
			} catch (UnsupportedFlavorException e) {
				e.printStackTrace();
				inDropEvent.rejectDrop();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				inDropEvent.rejectDrop();
				return;
			}
			// Check if the plate ID is already in use.  If yes, we reject the drop
			Iterator<PL_TMQImageWidget> imageIterator = getImages().iterator();
			while (imageIterator.hasNext()) {
				PL_TMQImageWidget currentImageWidget = imageIterator.next();
				
				// A plate can be placed only once; a second drop of the same ID is rejected with a
				// message.
				if (plateId.equals(currentImageWidget.getId())) {
					// The print ID exists already, therefore reject the drop
					Msg.err(
						PL_TMQLayoutEditorCanvas.this,
						Loc.translate("mergequeues.message.PRESS_PLATE_ALREADY_PLACED"),
						Loc.translate("mergequeues.info.PRESS_PLATE_ALREADY_PLACED"));
					
					inDropEvent.rejectDrop();
					return;
				}
			}
			
			// Iterate the list of all the plate wrapper object
			Iterator<MQ_TQEntryWrapper> plateIterator = getPressPlates().iterator();
			while (plateIterator.hasNext()) {
				MQ_TQEntryWrapper pressPlate = plateIterator.next();
				
				if (!plateId.equals(pressPlate.getId()))
					continue;
				
				// Get the label of the plate used
				String label = pressPlate.getLblOnPlate();
				
				// If the item being dragged is a test strip, get the overriden label for it
				if (pressPlate.isTestStrip()) {
					Hashtable positionedImage = getPositionedImageFromLayoutProposal(mLayout, plateId);
					
					// A test strip takes its label from the proposal's positioned image when one
					// exists, otherwise the plate's label.
					if (positionedImage != null)
						label = (String)positionedImage.get("Label");
				}
				
				// Get the label position of the plate used
				String labelPosition = pressPlate.getLblPosition();
				
				// Get the proposal
				Hashtable layoutProposal = (Hashtable)mLayout.get("Proposal");
				
				Number value_labelSpacing = (Number)layoutProposal.get("LabelSpacing");
				
				Number value_imageFrameTop    = (Number)layoutProposal.get("ImageFrameTop");
				Number value_imageFrameLeft   = (Number)layoutProposal.get("ImageFrameLeft");
				Number value_imageFrameBottom = (Number)layoutProposal.get("ImageFrameBottom");
				Number value_imageFrameRight  = (Number)layoutProposal.get("ImageFrameRight");
				
				// Margins for test forms
				Number value_testFormFrameTop    = (Number)layoutProposal.get("TestStripFrameTop");
				Number value_testFormFrameBottom = (Number)layoutProposal.get("TestStripFrameBottom");
				Number value_testFormFrameLeft   = (Number)layoutProposal.get("TestStripFrameLeft");
				Number value_testFormFrameRight  = (Number)layoutProposal.get("TestStripFrameRight");
				
				// Get image safe distance
				Number value_drsSafeDistanceTop    = (Number)layoutProposal.get("XLSafeDistanceTop");
				Number value_drsSafeDistanceLeft   = (Number)layoutProposal.get("XLSafeDistanceLeft");
				Number value_drsSafeDistanceBottom = (Number)layoutProposal.get("XLSafeDistanceBottom");
				Number value_drsSafeDistanceRight  = (Number)layoutProposal.get("XLSafeDistanceRight");
				
				// Convert the drop location to world coordinates
				Point location = inDropEvent.getLocation();
				Point2D currentPoint = convertToWorld(new Point2D.Double(location.getX(), location.getY()));
				
				// Calculate the width and height of the placed image
				double width  = pressPlate.getSizeV();
				double height = pressPlate.getSizeH();
				
				// The rotated footprint is used for centring only. The widget itself gets the
				// unrotated SizeV and SizeH together with the rotation.
				if (plateRotation != 0) {
					width  = pressPlate.getSizeH();
					height = pressPlate.getSizeV();
				}
				
				// Center the placed print on the drop location
				double x = currentPoint.getX() - (width / 2);
				// Centres the footprint on the drop point. Example: a drop at world (500, 300)
				// with a 200 x 100 footprint places it at (400, 250).
				double y = currentPoint.getY() - (height / 2);
				
				// Everything set, create a new print from the template
				PL_TMQImageWidget imageWidget = new PL_TMQImageWidget(
					plateId,
					label,
					labelPosition,
					x,
					y,
					pressPlate.getSizeV(),
					pressPlate.getSizeH(),
					(pressPlate.isTestStrip()) ? value_testFormFrameTop.doubleValue() : value_imageFrameTop.doubleValue(),
					(pressPlate.isTestStrip()) ? value_testFormFrameLeft.doubleValue() : value_imageFrameLeft.doubleValue(),
					(pressPlate.isTestStrip()) ? value_testFormFrameBottom.doubleValue() : value_imageFrameBottom.doubleValue(),
					(pressPlate.isTestStrip()) ? value_testFormFrameRight.doubleValue() : value_imageFrameRight.doubleValue(),
					(value_drsSafeDistanceTop == null) ? 0.0 : value_drsSafeDistanceTop.doubleValue(),
					(value_drsSafeDistanceLeft == null) ? 0.0 : value_drsSafeDistanceLeft.doubleValue(),
					(value_drsSafeDistanceBottom == null) ? 0.0 : value_drsSafeDistanceBottom.doubleValue(),
					(value_drsSafeDistanceRight == null) ? 0.0 : value_drsSafeDistanceRight.doubleValue(),
					plateRotation,
					(value_labelSpacing == null) ? 0.0 : value_labelSpacing.doubleValue(),
					pressPlate.isTestStrip());
				
				// Save the PL_TMQImageWidget object to the list locally
				mPlacedImageWidgets.add(imageWidget);
				
				// Now we add the newly added image to the current selection
				HashSet<PL_TMQImageWidget> imageWidgetSet = new HashSet<PL_TMQImageWidget>();
				imageWidgetSet.add(imageWidget);
				setSelectedImages(imageWidgetSet);
				
				// Notify the viewport owner that there was a change
				PL_TMQImageWidget[] changeSet = new PL_TMQImageWidget[] { imageWidget };
				
				// Register the change with the undo manager and fire an undoable edit event
				AddImagesEdit undoableEdit = new AddImagesEdit(changeSet);
				
				// Fire the undoable edit
				UndoableEditEvent undoableEvent = new UndoableEditEvent(PL_TMQLayoutEditorCanvas.this, undoableEdit);
				// The widget is already in the list, so the edit is only registered here and its
				// redo is not run.
				fireUndoableEditEvent(undoableEvent);
				
				// Notify the plugin containing the panel and canvas there was an
				// add operation performed
				fireImageWidgetEvent(new PL_TMQImageWidgetEvent(
					PL_TMQLayoutEditorCanvas.this, 
					0,
					changeSet));
				
				// Break from the loop since we found the respective plate wrapper by ID
				break;
			}
			
			// Notify the sender that we performed a drop operation
			inDropEvent.acceptDrop(DnDConstants.ACTION_COPY);
			// When no press plate has the ID, nothing is added and the drop is still accepted
			// here.
			inDropEvent.dropComplete(true);
		}
	}
	
	/**
	 * 
	 * The SelectAllAction selects all images on the current sheet.
	 * 
	 */
	private class SelectAllAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			if (mPlacedImageWidgets == null)
				return;
			
			// Create a set and select all the elements
			HashSet selectAllSet = new HashSet(mPlacedImageWidgets);
			setSelectedImages(selectAllSet);
		}
	}
	
	/**
	 * 
	 * The UndoAction performs an undo on the last performed operation which is
	 * something ranging from moving an image widget, rotating one, or adding or
	 * deleting them.
	 * 
	 */
	private class UndoAction extends AbstractAction {
		public UndoAction() {
			super(UIManager.getString("AbstractUndoableEdit.undoText"));
			setEnabled(false);
		}
		
		public void actionPerformed(ActionEvent e) {
			try {
				mUndoManager.undo();
			} catch (CannotUndoException ex) {
				System.out.println("Unable to undo: " + ex);
				ex.printStackTrace();
			}
			// Both actions are refreshed, because an undo enables redo.
			updateUndoState();
			mRedoAction.updateRedoState();
		}
		
		protected void updateUndoState() {
			if (mUndoManager.canUndo()) {
				setEnabled(true);
				putValue(Action.NAME, mUndoManager.getUndoPresentationName());
			}
			else {
				setEnabled(false);
				putValue(Action.NAME, UIManager.getString("AbstractUndoableEdit.undoText"));
			}
		}
	}
	
	/**
	 * 
	 * The RedoAction performs a redo of the last performed undo operation,
	 * which is something ranging from moving an image widget, rotating one,
	 * or adding or deleting them.
	 * 
	 */
	private class RedoAction extends AbstractAction {
		public RedoAction() {
			super(UIManager.getString("AbstractUndoableEdit.redoText"));
			setEnabled(false);
		}
		
		public void actionPerformed(ActionEvent e) {
			try {
				mUndoManager.redo();
			} catch (CannotRedoException ex) {
				System.out.println("Unable to redo: " + ex);
				ex.printStackTrace();
			}
			updateRedoState();
			mUndoAction.updateUndoState();
		}
		
		protected void updateRedoState() {
			if (mUndoManager.canRedo()) {
				setEnabled(true);
				putValue(Action.NAME, mUndoManager.getRedoPresentationName());
			} else {
				setEnabled(false);
				putValue(Action.NAME, UIManager.getString("AbstractUndoableEdit.redoText"));
			}
		}
	}
	
	/**
	 * 
	 * Swaps the position of the two print images currently selected.
	 * 
	 */
	private class SwapAction extends AbstractAction {
		public SwapAction() {
			putValue(Action.NAME, Loc.translate("mergequeues.mi.SWAP"));
		}
		
		/**
		 * Swaps the position of the two images currently selected.
		 */
		public void actionPerformed(ActionEvent inEvent) {
			// Get all selected image objects
			Set selectedImageWidgets = getSelectedImages();
			
			// Only exactly two images are swapped. The set's iteration order does not matter
			// because the swap is symmetric.
			if (selectedImageWidgets.size() == 2) {
				Iterator imageIterator = selectedImageWidgets.iterator();
				
				PL_TMQImageWidget firstImageWidget = (PL_TMQImageWidget)imageIterator.next();
				PL_TMQImageWidget secondImageWidget = (PL_TMQImageWidget)imageIterator.next();
				
				// Swap the images
				swapImages(firstImageWidget, secondImageWidget);
				
				// Register the undo
				SwapImagesEdit undoableEdit = new SwapImagesEdit(firstImageWidget, secondImageWidget);
				
				// Now fire undoable events to notify the plugin that we have modified the layout
				UndoableEditEvent undoableEvent = new UndoableEditEvent(PL_TMQLayoutEditorCanvas.this, undoableEdit);

				// Notify the undo listeners of this edit first
				fireUndoableEditEvent(undoableEvent);
				
				// Notify listeners added via the canvas itself
				fireImageWidgetEvent(new PL_TMQImageWidgetEvent(
					PL_TMQLayoutEditorCanvas.this, 
					2,
					new PL_TMQImageWidget[] { firstImageWidget, secondImageWidget }));
			}
		}
	}
	
	/**
	 * 
	 * Rotates the selected layout proposal images.
	 * 
	 */
	private class RotateAction extends AbstractAction {
		public RotateAction() {
			putValue(Action.NAME, Loc.translate("mergequeues.mi.ROTATE"));
		}
		
		/**
		 * Rotates all selected images in the set.
		 */
		public void actionPerformed(ActionEvent inEvent) {
			// Check if we have a valid instance set
			Set primarySet = getSelectedImages();
			if (primarySet.isEmpty())
				return;
			
			// Create an array of primary selection images
			PL_TMQImageWidget[] primarySelectionImages = new PL_TMQImageWidget[primarySet.size()];
			primarySet.toArray(primarySelectionImages);
			
			// Ask which images are rotated: 0 cancels, 1 rotates the selection, 2 rotates the group
			int rotateState = requestRotation(primarySelectionImages);
			
			// The user cancelled the operation
			if (rotateState == 0)
				return;
			
			PL_TMQImageWidget[] groupImages = null;
			
			// Get the secondary selection, which are images having the group
			// identifiers of the images selected.  We add those images
			// and show the user that the rotation affects more than the current
			// selection.  The secondary set is only valid when the user chose
			// to rotate the entire group
			if (rotateState == 2) {
				groupImages = collectGroupImages(primarySelectionImages);
				
				if (groupImages != null) {
					// The group images are added to the selection so the user sees everything the
					// rotation affects.
					HashSet completeSet = new HashSet(primarySet);
					
					// Add all group images to the selection
					completeSet.addAll(Arrays.asList(groupImages));
					
					// Repaint and notify that the selection changed
					setSelectedImages(completeSet);
				}
			}
			
			// Shift-click to rotate left, default is right
			int rotationAngle = 90;
			
			// Shift turns the group by -90 degrees instead of 90.
			if ((inEvent.getModifiers() & ActionEvent.SHIFT_MASK) != 0)
				rotationAngle = -90;
			
			// Rotate the primary selection and toggle the rotation of the group images
			rotateImages(primarySelectionImages, groupImages, rotationAngle);
			
			// Now merge the two sets of primary and group images into a single array
			// of image widgets.  To do this, we use an array list because we do not
			// know how many images are being processed together
			List allImages = new ArrayList();
			
			if (primarySelectionImages != null)
				allImages.addAll(Arrays.asList(primarySelectionImages));
			
			if (groupImages != null)
				allImages.addAll(Arrays.asList(groupImages));
			
			PL_TMQImageWidget[] allImagesArray = new PL_TMQImageWidget[allImages.size()];
			allImages.toArray(allImagesArray);
			
			// Now fire undoable events to notify the plugin that we have modified the layout
			RotateImagesEdit undoableEdit = new RotateImagesEdit(primarySelectionImages, groupImages, rotationAngle, rotateState == 2);
			
			// Register the undo edit and fire the edit event
			UndoableEditEvent undoableEvent = new UndoableEditEvent(PL_TMQLayoutEditorCanvas.this, undoableEdit);
			
			// Notify the undo listeners first
			fireUndoableEditEvent(undoableEvent);
			
			// Notify listeners added via the canvas itself
			fireImageWidgetEvent(new PL_TMQImageWidgetEvent(
				PL_TMQLayoutEditorCanvas.this, 
				3,
				allImagesArray,
				rotateState == 2));
		}
		
		//
		// requestRotation
		//
		// Returns a value depending which images are supposed to be rotated.
		// The allowed return values are:
		// - 0
		//   When the caller should stop rotating.
		// - 1
		//   When the caller should rotate the selected image widgets.
		// - 2
		//   When the caller should rotate the group after showing a rotation message.
		//
		private int requestRotation(PL_TMQImageWidget[] inImageWidgets) {
			// First we check if for each image, a forced rotation exists
			for (PL_TMQImageWidget currentWidget : inImageWidgets) {
				// Now check if the current plate has a rotation set
				MQ_TQEntryWrapper currentPlate = getPlate(currentWidget.getId());
				String plateRotation = (currentPlate == null) ? null : currentPlate.getRotation();
				
				// When no rotation was set and the rotation is allowed, we continue
				// looping, otherwise we treat the plate rotation as '0'
				if (plateRotation == null || plateRotation.equals("mq")) {
					// A missing rotation or "mq" counts as not forced when the proposal allows
					// rotation. Otherwise the rotation is treated as forced to "0".
					if (isRotationAllowed())
						continue;
					
					plateRotation = "0";
				}
				
				// The image currently sits at its forced rotation, so rotating would leave it. One
				// confirmation covers the whole selection.
				if (String.valueOf(currentWidget.getRotate()).equals(plateRotation)) {
					// Forced rotation set, confirm to ignore this
					int result = Msg.yesc(
						PL_TMQLayoutEditorCanvas.this,
						Loc.translate("mergequeues.message.OVERRULE_FORCE_ROTATION"),
						Loc.translate("mergequeues.info.OVERRULE_FORCE_ROTATION"),
						Loc.translate("mergequeues.button.ROTATE_ANYWAY"),
						null,
						true);
					
					// Any answer other than the first button cancels the rotation.
					if (result != 0)
						return 0;
					
					break;
				}
			}
			
			// Collect the rotation group IDs of the selected images
			Set<String> groupIds = new HashSet<String>();
			
			for (PL_TMQImageWidget widget : inImageWidgets) {
				String currentImageWidgetId = widget.getId();
				
				String currentPlateRotId = (getPlate(currentImageWidgetId) == null) ? null : getPlate(currentImageWidgetId).getRotId();
				
				if (currentPlateRotId != null)
					groupIds.add(currentPlateRotId);
			}
			
			// Of all plates and the plates of the images passed to this method,
			// we find the ones having the rotid.  If they are set, we offer to
			// rotate the entire group
			HashSet currentPlateSet = new HashSet(getPressPlates());
			
			// Plates of the selected images are removed from the set, so only other plates can
			// trigger the group prompt.
			ArrayList selectedPlateList = new ArrayList(inImageWidgets.length);
			
			for (PL_TMQImageWidget widget : inImageWidgets) {
				MQ_TQEntryWrapper currentPlate = getPlate(widget.getId());
				
				if (currentPlate != null)
					selectedPlateList.add(currentPlate);
			}
			
			// Subtract the selected plates from the set of all plates, then
			// check whether the other plates have the group rotation IDs
			// of the selected ones
			currentPlateSet.removeAll(selectedPlateList);
			
			Iterator<MQ_TQEntryWrapper> plateIterator = currentPlateSet.iterator();
			while (plateIterator.hasNext()) {
				MQ_TQEntryWrapper currentPlate = plateIterator.next();
				
				// Check if any of the other plates has a group ID matching
				// any of the selected ones, then report this and let the
				// user decide whether to rotate the entire group
				String currentPlateRotId = currentPlate.getRotId();
				
				if (currentPlateRotId != null && groupIds.contains(currentPlateRotId)) {
					int result = Msg.yesnocancel(
						PL_TMQLayoutEditorCanvas.this,
						Loc.translate("mergequeues.message.GROUP_ROTATION"),
						Loc.translate("mergequeues.info.GROUP_ROTATION"),
						Loc.translate("mergequeues.button.ROTATE_ANYWAY"),
						Loc.translate("mergequeues.button.GROUP_ROTATE"),
						null,
						true);
					
					// The first button rotates only the selection, the second the whole group, and
					// anything else cancels. Only the first matching plate prompts.
					if (result == 0)
						return 1;
					else if (result == 1)
						return 2;
					else
						return 0;
				}
			}
			
			// Nothing happened so far, we rotate the selection
			return 1;
		}
		
		//
		// collectGroupImages
		//
		// Collects all other placed images that have the same rotation group ID as the images given.
		//
		private PL_TMQImageWidget[] collectGroupImages(PL_TMQImageWidget[] inImages) {
			// Collect the rotation group IDs of the given images
			Set<String> groupIds = new HashSet<String>();
			
			for (PL_TMQImageWidget widget : inImages) {
				String currentImageWidgetId = widget.getId();
				
				String currentPlateRotId = (getPlate(currentImageWidgetId) == null) ? null : getPlate(currentImageWidgetId).getRotId();
				
				if (currentPlateRotId != null)
					groupIds.add(currentPlateRotId);
			}
			
			// null when no selected image has a rotation group.
			if (groupIds.isEmpty())
				return null;
			
			// Collect the result in a local list till we know the array size
			List groupImageResult = new ArrayList();
			
			// Iterate all of the currently placed images and determine if the
			// image widget matches the group ID set
			HashSet currentImageWidgetSet = new HashSet(getImages());
			// The selected images themselves are excluded; they are rotated as the primary set.
			currentImageWidgetSet.removeAll(Arrays.asList(inImages));
			
			Iterator<PL_TMQImageWidget> widgetIterator = currentImageWidgetSet.iterator();
			while (widgetIterator.hasNext()) {
				PL_TMQImageWidget currentWidget = widgetIterator.next();
				
				// Get the group ID of the current image widget
				String currentImageWidgetId = currentWidget.getId();
				
				String currentPlateRotId = (getPlate(currentImageWidgetId) == null) ? null : getPlate(currentImageWidgetId).getRotId();
				if (currentPlateRotId != null && groupIds.contains(currentPlateRotId))
					groupImageResult.add(currentWidget);
			}
			
			if (groupImageResult.isEmpty())
				return null;
			
			PL_TMQImageWidget[] groupImages = new PL_TMQImageWidget[groupImageResult.size()];
			groupImageResult.toArray(groupImages);
			
			return groupImages;
		}
	}
	
	/**
	 * 
	 * Removes image widgets being selected from the editor panel.
	 * 
	 */
	private class RemoveAction extends AbstractAction {
		public RemoveAction() {
			putValue(Action.NAME, Loc.translate("mergequeues.mi.REMOVE"));
		}
		
		/**
		 * Removes the selected image widget from the list of registered image widgets.
		 */
		public void actionPerformed(ActionEvent inEvent) {
			// Check if we have a valid instance set
			Set selectedImageWidgetSet = getSelectedImages();
			
			if (selectedImageWidgetSet.isEmpty() == false) {
				// The array is copied before the selection is cleared, because the live set is
				// emptied by setSelectedImages(null).
				PL_TMQImageWidget[] removedImageWidgets = new PL_TMQImageWidget[selectedImageWidgetSet.size()];
				selectedImageWidgetSet.toArray(removedImageWidgets);
				
				// Clear the selection, then remove the images from the editor canvas
				setSelectedImages(null);
				
				for (PL_TMQImageWidget currentElement : removedImageWidgets)
					mPlacedImageWidgets.remove(currentElement);
				
				// Now fire undoable events to notify the plugin that we have modified the layout
				UndoableEditEvent undoableEvent = new UndoableEditEvent(PL_TMQLayoutEditorCanvas.this, new RemoveImagesEdit(removedImageWidgets));
				
				// Register with the parent plugin, then notify the image widget listeners
				fireUndoableEditEvent(undoableEvent);
				
				// Notify listeners added via the canvas itself
				fireImageWidgetEvent(new PL_TMQImageWidgetEvent(
					PL_TMQLayoutEditorCanvas.this, 
					1,
					removedImageWidgets));
			}
		}
	}
	
	/**
	 * 
	 * Centers the selected layout proposal images.
	 * 
	 */
	private class CenterAction extends AbstractAction {
		private boolean mHorizontal;
		
		public CenterAction(boolean inHorizontal) {
			putValue(Action.NAME, Loc.translate("mergequeues.mi.CENTER"));
			mHorizontal = inHorizontal;
		}
		
		/**
		 * Centers all current selected images in the set on the plate.
		 */
		public void actionPerformed(ActionEvent inEvent) {
			// Check if we have a valid instance set
			Set primarySet = getSelectedImages();
			
			if (primarySet.isEmpty() == false) {
				double diffX = 0, diffY = 0;
				
				// Center horizontally
				if (mHorizontal) {
					// Calculate the boundary
					double l = getPlateWidth(), r = 0;
					
					// The bounds start from the plate width and 0 and shrink to the selection's
					// outer edges.
					Iterator<PL_TMQImageWidget> imageIterator = primarySet.iterator();
					while (imageIterator.hasNext()) {
						PL_TMQImageWidget currentImageWidget = imageIterator.next();
						
						l = Math.min(l, currentImageWidget.getX());
						r = Math.max(r, currentImageWidget.getMaxX());
					}
					
					// Center the selection between the plate and reserved margins
					double innerWidth = getPlateWidth() - mPlateMargins.left - mPlateMargins.right - mReservedMargins.left - mReservedMargins.right;
					// Example: plate width 1000 with plate margins of 10 on each side and no
					// reserved margins gives an inner width of 980. A selection from 100 to 300
					// then needs its left edge at 400, so diffX is 300.
					diffX = mPlateMargins.left + mReservedMargins.left + (innerWidth - (r - l)) / 2 - l;
				}

				// Center vertically
				else {
					// Calculate the boundary
					double t = getPlateHeight(), b = 0;

					Iterator<PL_TMQImageWidget> imageIterator = primarySet.iterator();
					while (imageIterator.hasNext()) {
						PL_TMQImageWidget currentImageWidget = imageIterator.next();
						
						t = Math.min(t, currentImageWidget.getY());
						b = Math.max(b, currentImageWidget.getMaxY());
					}

					// Center the selection between the plate and reserved margins
					double innerHeight = getPlateHeight() - mPlateMargins.top - mPlateMargins.bottom - mReservedMargins.top - mReservedMargins.bottom;
					// Vertical counterpart; bottom margins lead because Y grows upward.
					diffY = mPlateMargins.bottom + mReservedMargins.bottom + (innerHeight - (b - t)) / 2 - t;
				}
				
				// Nothing to do when the selection is already centered
				if (Math.abs(diffX) < 0.000001 && Math.abs(diffY) < 0.000001)
					return;
				
				// Now move the selected image widgets
				Iterator<PL_TMQImageWidget> imageWidgetIterator = primarySet.iterator();
				while (imageWidgetIterator.hasNext()) {
					PL_TMQImageWidget currentImageWidget = imageWidgetIterator.next();

					currentImageWidget.translate(diffX, diffY);
				}
				
				PL_TMQImageWidget[] centeredImageWidgets = new PL_TMQImageWidget[primarySet.size()];
				primarySet.toArray(centeredImageWidgets);
				
				// Now fire undoable events to notify the plugin that we have modified the layout
				UndoableEditEvent undoableEvent = new UndoableEditEvent(PL_TMQLayoutEditorCanvas.this, new MoveImagesEdit(centeredImageWidgets, new Point2D.Double(diffX, diffY)));
				
				// Register with the parent plugin, then notify the image widget listeners
				fireUndoableEditEvent(undoableEvent);
				
				// Notify listeners added via the canvas itself
				fireImageWidgetEvent(new PL_TMQImageWidgetEvent(
					PL_TMQLayoutEditorCanvas.this, 
					2,
					centeredImageWidgets));
			}
		}
	}
	
	/**
	 * 
	 * Opens the viewer showing the currently selected image widget.
	 * 
	 */
	private class ViewPressPlateAction extends AbstractAction {
		public ViewPressPlateAction() {
			putValue(Action.NAME, Loc.translate("mergequeues.mi.VIEW"));
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void actionPerformed(ActionEvent inEvent) {
			Set selectedImageWidgetSet = getSelectedImages();
			
			if (selectedImageWidgetSet.size() == 1) {
				PL_TMQImageWidget selectedImageWidget = (PL_TMQImageWidget)selectedImageWidgetSet.iterator().next();
				MQ_TQEntryWrapper selectedPressPlate = getPlate(selectedImageWidget.getId());
				
				try {
					Window window = SwingUtilities.getWindowAncestor(PL_TMQLayoutEditorCanvas.this);
					
					BG_TFileInfo fileInfo = Finder.getFileServer().GetFileInfo(selectedPressPlate.getFile());
					mContext.GetViewerHandler().View(window, new BG_TFileInfo[] { fileInfo }, new boolean[] { false, true });
				} catch (Exception e) {
					// Forward the exception
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 
	 * Goes to the file of the currently selected image widget.
	 * 
	 */
	private class GoToFileAction extends AbstractAction {
		public GoToFileAction() {
			putValue(Action.NAME, Loc.translate("p.m.GoToFil"));
		}
		
		/**
		 * Asks the task monitor event consumer to go to the file currently selected.
		 */
		public void actionPerformed(ActionEvent inEvent) {
			try {
				BG_TURL currentURL = getSelectedFile();
				
				if (currentURL != null) {
					// Call the go to file method on the event consumer
					mContext.GetTaskMonitorEventConsumer().GoToFile(currentURL);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 
	 * Displays the File Info window.
	 * 
	 */
	private class FileInfoAction extends AbstractAction {
		public FileInfoAction() {
			putValue(Action.NAME, Loc.translate("tgf.toolbar.info"));
		}
		
		public void actionPerformed(ActionEvent inEvent) {
			// Get the currently selected URL
			BG_TURL currentURL = getSelectedFile();
			
			// Now call the requestFileInfo method with the selected URL
			if (currentURL != null)
				requestFileInfo(currentURL);
		}
		
		//
		// requestFileInfo
		//
		// Called when we need to request some information on a file given by the URL
		// and show a dialog with the information returned from the server.
		//
		private void requestFileInfo(BG_TURL inURL) {
			try {
				// Get the server proxies that we will use
				// Create the data provider and delegate used to perform the actions
				FS_TProxy fileSystemProxy = mContext.GetProxyProvider().GetFileServerProxy();
				CMS_TProxy cmsProxy = mContext.GetProxyProvider().getResource(CMS_TProxy.class);
				CFS_TProxy configProxy = mContext.GetProxyProvider().GetConfigServerProxy();
				
				FS_TFileInfoDataProvider dataProvider = new FS_TFileInfoDataProvider(fileSystemProxy, cmsProxy);
				FS_TFileInfoDelegate delegate = new FS_TFileInfoDelegate(configProxy);
				FI_TData fileInfoData = new FI_TData(inURL, dataProvider);
				
				// Show the dialog
				FI_TDialog.ShowInfo(PL_TMQLayoutEditorCanvas.this, fileInfoData, delegate, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 *
	 * Registers undoable edits with the undo manager and updates the undo and redo actions.
	 *
	 */
	private class UndoableEditHandler implements UndoableEditListener {
		/**
		 * The event listener method when the current edit has happened.  We handle the issue of storing the
		 * undo and then set the visual caption of the commands as well.
		 */
		public void undoableEditHappened(UndoableEditEvent e) {
			// Every fireUndoableEditEvent lands here. The edits record changes already applied, so
			// addEdit only stores them.
			mUndoManager.addEdit(e.getEdit());
			mUndoAction.updateUndoState();
			mRedoAction.updateRedoState();
		}
	}
	
	/**
	 * 
	 * A MoveImagesEdit is an AbstractUndoableEdit object that moves image widgets
	 * from one location to another.
	 * 
	 */
	private class MoveImagesEdit extends AbstractUndoableEdit {
		private PL_TMQImageWidget[] mImages;
		private Point2D mOffset;
		
		/**
		 * The offset is in world units; undo translates by its negative.
		 */
		public MoveImagesEdit(PL_TMQImageWidget[] inImages, Point2D inOffset) {
			mImages = inImages;
			mOffset = inOffset;
		}
		
		/**
		 * The name of this undo edit.
		 */
		public String getPresentationName() {
			return Loc.translate("mergequeues.action.move");
		}

		/**
		 * Implements the undo of the move operation.
		 */
		public void undo() throws CannotUndoException {
			// super.undo throws CannotUndoException when the edit is not in an undoable state,
			// before anything is moved.
			super.undo();

			// Undo the move and select the moved widgets
			for (PL_TMQImageWidget currentImageWidget : mImages)
				currentImageWidget.translate(-mOffset.getX(), -mOffset.getY());

			setSelectedImages(new HashSet(Arrays.asList(mImages)));
			
			// Notify listeners added via the canvas itself
			fireImageWidgetEvent(new PL_TMQImageWidgetEvent(
				PL_TMQLayoutEditorCanvas.this, 
				2,
				mImages));
		}

		/**
		 * Implements the redo of the move operation.
		 */
		public void redo() throws CannotRedoException {
			super.redo();

			// Redo the move and select the moved widgets
			for (PL_TMQImageWidget currentImageWidget : mImages)
				currentImageWidget.translate(mOffset.getX(), mOffset.getY());

			setSelectedImages(new HashSet<PL_TMQImageWidget>(Arrays.asList(mImages)));
			
			// Notify listeners added via the canvas itself
			fireImageWidgetEvent(new PL_TMQImageWidgetEvent(
				PL_TMQLayoutEditorCanvas.this, 
				2,
				mImages));
		}
	}
	
	/**
	 * 
	 * AddImagesEdit is an AbstractUndoableEdit object that keeps track of an added set of
	 * image widgets.  When an undo occurs, the images set is removed from the list of 
	 * placed images here.
	 * 
	 */
	private class AddImagesEdit extends AbstractUndoableEdit {
		private PL_TMQImageWidget[] mImages;
		
		public AddImagesEdit(PL_TMQImageWidget[] inImages) {
			mImages = inImages;
		}
		
		/**
		 * The name of this undo edit.
		 */
		public String getPresentationName() {
			return Loc.translate("mergequeues.action.add");
		}

		/**
		 * Implements the undo of the add operation, which removes all image widgets
		 * added to the list of placed images.
		 */
		public void undo() throws CannotUndoException {
			super.undo();
			
			// Undo the add and change the selection to include the changedWidgets
			// collection
			for (PL_TMQImageWidget currentImageWidget : mImages)
				mPlacedImageWidgets.remove(currentImageWidget);
			
			HashSet changedWidgets = new HashSet(Arrays.asList(mImages));
			setSelectedImages(changedWidgets);
			
			// Notify listeners added via the canvas itself
			fireImageWidgetEvent(new PL_TMQImageWidgetEvent(
				PL_TMQLayoutEditorCanvas.this, 
				1,
				mImages));
		}
		
		/**
		 * Implements the redo of the add operation.
		 */
		public void redo() throws CannotRedoException {
			super.redo();
			
			// Redo the add and change the selection to include the changedWidgets
			// collection
			for (PL_TMQImageWidget currentImageWidget : mImages)
				mPlacedImageWidgets.add(currentImageWidget);
			
			HashSet changedWidgets = new HashSet(Arrays.asList(mImages));
			setSelectedImages(changedWidgets);
			
			// Notify listeners added via the canvas itself
			fireImageWidgetEvent(new PL_TMQImageWidgetEvent(
				PL_TMQLayoutEditorCanvas.this, 
				0,
				mImages));
		}
	}
	
	/**
	 * 
	 * RemoveImagesEdit is an AbstractUndoableEdit object that keeps track of a removed set of
	 * image widgets.  When an undo occurs, the images set is added to the list of 
	 * placed images again.
	 * 
	 */
	private class RemoveImagesEdit extends AbstractUndoableEdit {
		private PL_TMQImageWidget[] mImages;
		
		public RemoveImagesEdit(PL_TMQImageWidget[] inImages) {
			mImages = inImages;
		}
		
		/**
		 * The name of this undo edit.
		 */
		public String getPresentationName() {
			return Loc.translate("mergequeues.action.remove");
		}
		
		/**
		 * Implements the undo of the remove operation, which adds all removed image widgets
		 * to the list of placed images again.
		 */
		public void undo() throws CannotUndoException {
			super.undo();
			
			// Undo the remove and change the selection to include the changedWidgets
			// collection
			for (PL_TMQImageWidget currentImageWidget : mImages)
				mPlacedImageWidgets.add(currentImageWidget);
			
			HashSet changedWidgets = new HashSet(Arrays.asList(mImages));
			setSelectedImages(changedWidgets);
			
			// Notify listeners added via the canvas itself
			fireImageWidgetEvent(new PL_TMQImageWidgetEvent(
				PL_TMQLayoutEditorCanvas.this, 
				0,
				mImages));
		}
		
		/**
		 * Implements the redo of the remove operation.
		 */
		public void redo() throws CannotRedoException {
			super.redo();
			
			// Redo the remove and change the selection to include the changedWidgets
			// collection
			for (PL_TMQImageWidget currentImageWidget : mImages)
				mPlacedImageWidgets.remove(currentImageWidget);
			
			HashSet changedWidgets = new HashSet(Arrays.asList(mImages));
			setSelectedImages(changedWidgets);
			
			// Notify listeners added via the canvas itself
			fireImageWidgetEvent(new PL_TMQImageWidgetEvent(
				PL_TMQLayoutEditorCanvas.this, 
				1,
				mImages));
		}
	}
	
	/**
	 * 
	 * RotateImagesEdit is an AbstractUndoableEdit object that keeps track of a rotation operation on a set of
	 * image widgets.  When an undo occurs, the rotation operation is reversed.
	 * 
	 */
	private class RotateImagesEdit extends AbstractUndoableEdit {
		private PL_TMQImageWidget[] mImages;
		private PL_TMQImageWidget[] mIndividualImages;
		private int mAngle;
		private boolean mGroupRotate;
		
		/**
		 * mImages is rotated as one group; mIndividualImages only toggles between 0 and 90.
		 */
		public RotateImagesEdit(PL_TMQImageWidget[] inImages, PL_TMQImageWidget[] inIndividualImages, int inAngle, boolean inGroupRotate) {
			mImages = inImages;
			mIndividualImages = inIndividualImages;
			mAngle = inAngle;
			mGroupRotate = inGroupRotate;
		}
		
		/**
		 * The visual name of this undoable edit.
		 */
		public String getPresentationName() {
			return Loc.translate("mergequeues.action.rotate");
		}
		
		/**
		 * Implements the undo for the rotation operation.
		 */
		public void undo() throws CannotUndoException {
			super.undo();
			
			// Undo the rotation of the object list
			rotate(-mAngle);
			
			// Notify listeners
			fireImageWidgetEvent(new PL_TMQImageWidgetEvent(
				PL_TMQLayoutEditorCanvas.this, 
				3, 
				getAllImages(), 
				mGroupRotate));
		}
		
		/**
		 * Implements the redo for the rotation operation.
		 */
		public void redo() throws CannotRedoException {
			super.redo();
			
			// Redo the rotation
			rotate(mAngle);
			
			// Notify listeners
			fireImageWidgetEvent(new PL_TMQImageWidgetEvent(
				PL_TMQLayoutEditorCanvas.this, 
				3, 
				getAllImages(), 
				mGroupRotate));
		}
		
		//
		// getAllImages
		//
		// Returns an array with all image widgets affected by this rotation operation
		//
		private PL_TMQImageWidget[] getAllImages() {
			List allImages = new ArrayList();
			
			if (mImages != null)
				allImages.addAll(Arrays.asList(mImages));
			
			if (mIndividualImages != null)
				allImages.addAll(Arrays.asList(mIndividualImages));
			
			PL_TMQImageWidget[] allImagesArray = new PL_TMQImageWidget[allImages.size()];
			allImages.toArray(allImagesArray);
			
			return allImagesArray;
		}
		
		//
		// rotate
		//
		// Applies the rotation and selects all of the images.
		//
		private void rotate(int inAngle) {
			rotateImages(mImages, mIndividualImages, inAngle);
			
			HashSet changedWidgets = new HashSet(Arrays.asList(mImages));
			
			// Handle the secondary set individually
			if (mIndividualImages != null) {
				changedWidgets.addAll(Arrays.asList(mIndividualImages));
			}
			
			setSelectedImages(changedWidgets);
		}
	}
	
	/**
	 * 
	 * SwapImagesEdit is an AbstractUndoableEdit object that keeps track of a swap operation on two image widgets.  When an
	 * undo occurs, the swap operation is reversed.
	 * 
	 */
	private class SwapImagesEdit extends AbstractUndoableEdit {
		private PL_TMQImageWidget mImage1;
		private PL_TMQImageWidget mImage2;
		
		/**
		 * Constructs the SwapImagesEdit from two image widget objects.
		 */
		public SwapImagesEdit(PL_TMQImageWidget inImage1, PL_TMQImageWidget inImage2) {
			mImage1 = inImage1;
			mImage2 = inImage2;
		}
		
		/**
		 * The visual name of this undoable edit.
		 */
		public String getPresentationName() {
			return Loc.translate("mergequeues.action.swap");
		}
		
		/**
		 * Implements the undo for the swap operation.
		 */
		public void undo() throws CannotUndoException {
			super.undo();
			
			// Undo the swap
			swap();
			
			// Notify listeners
			fireImageWidgetEvent(new PL_TMQImageWidgetEvent(
				this, 
				2, 
				new PL_TMQImageWidget[] { mImage1, mImage2 } ));
		}
		
		/**
		 * Implements the redo for the swap operation.
		 */
		public void redo() throws CannotRedoException {
			super.redo();
			
			// Redo the swap
			swap();
			
			// Notify listeners
			fireImageWidgetEvent(new PL_TMQImageWidgetEvent(
				this, 
				2, 
				new PL_TMQImageWidget[] { mImage1, mImage2 } ));
		}
		
		//
		// swap
		//
		// Swaps the two images over in the layout proposal.
		//
		private void swap() {
			swapImages(mImage1, mImage2);
			
			HashSet changedWidgets = new HashSet(2);
			changedWidgets.add(mImage1);
			changedWidgets.add(mImage2);
			setSelectedImages(changedWidgets);
		}
	}
	
	/**
	 * 
	 * StripeContainer collects the images of one stripe on the plate.  The
	 * container describes the X range, beam count and used area of the stripe.
	 * 
	 */
	private class StripeContainer {
		private double mEpsilon;
		private double mX1;
		private double mX2;
		private Vector<PL_TMQImageWidget> mImages;
		
		public StripeContainer() {
			// Creates a default StripeContainer object
			mEpsilon = 0.0001;
			mImages = new Vector<PL_TMQImageWidget>();
		}
		
		//
		// getX1
		//
		// Returns the left position of the container.
		//
		public double getX1() {
			return mX1;
		}
		
		//
		// getX2
		//
		// Returns the right position of the container.
		//
		public double getX2() {
			return mX2;
		}
		
		//
		// intersects
		//
		// Returns whether the image widget provided intersects the current container.
		//
		public boolean intersects(PL_TMQImageWidget inImage) {
			double x1 = inImage.getMarginX();
			double x2 = inImage.getMarginMaxX();
			
			// Ranges that only touch within mEpsilon do not intersect, so adjacent stripes stay
			// separate. Example: container 0..100 and image margins 100..200 do not join.
			return !(mX2 <= x1 + mEpsilon || mX1 >= x2 - mEpsilon);
		}
		
		//
		// intersects
		//
		// Returns whether the stripe container provided intersects the current container.
		//
		public boolean intersects(StripeContainer inContainer) {
			double x1 = inContainer.getX1();
			double x2 = inContainer.getX2();
			
			return !(mX2 <= x1 + mEpsilon || mX1 >= x2 - mEpsilon);
		}
		
		//
		// add
		//
		// Adds a new image widget to the stripe container.  This recalculates
		// the X1 and X2 position of the container to the min and max x position
		// of the images.
		//
		public void add(PL_TMQImageWidget inImage) {
			double x1 = inImage.getMarginX();
			double x2 = inImage.getMarginMaxX();
			
			// The first image sets the range; later images only widen it.
			if (mImages.isEmpty()) {
				mX1 = x1;
				mX2 = x2;
			}
			else {
				mX1 = Math.min(mX1, x1);
				mX2 = Math.max(mX2, x2);
			}
			
			mImages.add(inImage);
		}
		
		//
		// add
		//
		// Adds all items from the provided stripe container to this container.
		//
		public void add(StripeContainer inContainer) {
			// Merged containers must already hold at least one image, so their range is set.
			mX1 = Math.min(mX1, inContainer.mX1);
			mX2 = Math.max(mX2, inContainer.mX2);
			
			mImages.addAll(inContainer.mImages);
		}
		
		//
		// getUsedArea
		//
		// Calculates the used area of the container.  This just sums up
		// the area of all images being placed but tries to calculate
		// the overlap.  Overlapped areas are counted once when calculating
		// the areas.
		//
		public double getUsedArea() {
			// With overlaps or clipping the area is rasterised at one pixel per world unit, so
			// memory grows with the covered area (1000 x 800 units means 800000 pixels) and the
			// result is accurate only to whole units. Example: two 100 x 50 images overlapping by
			// 50 in X count 7500 instead of the plain sum of 10000.
			double usedArea = 0;
			
			// If we have an overlap, we have to calculate the actual overlap
			if (areImagesOverlapping() || areImagesClipped()) {
				// Bounds of all images limited to the plate
				Rectangle2D bounds = null;
				
				// Normalize the rectangle vec4(0, 0, 1, 1) to the plate bounds plus reserved margins
				double plateOffsetX = 0, plateOffsetY = 0;
				
				double plateWidth = getPlateWidth();
				double plateHeight = getPlateHeight();
				
				// Get the X, Y offset of the plate bounds from the params
				plateOffsetX += mPlateMargins.left + mReservedMargins.left;
				plateOffsetY += mPlateMargins.bottom + mReservedMargins.bottom;
				
				// Adjust the plate bounds width and height with the margins
				plateWidth -= mPlateMargins.left + mPlateMargins.right + mReservedMargins.left + mReservedMargins.right;
				plateHeight -= mPlateMargins.top + mPlateMargins.bottom + mReservedMargins.top + mReservedMargins.bottom;
				
				double plateX0 = plateOffsetX;
				double plateY0 = plateOffsetY;
				double plateX1 = plateOffsetX + plateWidth;
				double plateY1 = plateOffsetY + plateHeight;
				
				// Iterate all images being placed.  We limit the image size to
				// the plate bounds and then add up the bounds rectangles.
				Iterator<PL_TMQImageWidget> imageIterator = mImages.iterator();
				while (imageIterator.hasNext()) {
					PL_TMQImageWidget currentImage = imageIterator.next();
					
					// Calculate the bounds on the current image widget
					double imageX0 = currentImage.getX();
					double imageY0 = currentImage.getY();
					
					double imageWidth = currentImage.getWidth();
					double imageHeight = currentImage.getHeight();
					
					if (imageX0 < plateX0) {
						imageWidth = Math.max(imageWidth - (plateX0 - imageX0), 0);
						imageX0 = plateX0;
					}
					
					if (currentImage.getMaxX() > plateX1)
						imageWidth = Math.max(imageWidth - (currentImage.getMaxX() - plateX1), 0);

					if (imageY0 < plateY0) {
						imageHeight = Math.max(imageHeight - (plateY0 - imageY0), 0);
						imageY0 = plateY0;
					}
					
					if (currentImage.getMaxY() > plateY1)
						imageHeight = Math.max(imageHeight - (currentImage.getMaxY() - plateY1), 0);
					
					// Calculate the current image bounds
					Rectangle2D currentImageBounds = new Rectangle2D.Double(imageX0, imageY0, imageWidth, imageHeight);
					
					// This is the first image being processed, create a rectangle
					if (bounds == null)
						bounds = currentImageBounds;
					else
						bounds.add(currentImageBounds);
				}
				
				if (bounds != null && (int)bounds.getWidth() > 0 && (int)bounds.getHeight() > 0) {
					int bitmapWidth  = (int)bounds.getWidth();
					int bitmapHeight = (int)bounds.getHeight();
					
					// The bitmap spans only the bounds clipped to the usable plate area. The black
					// rectangles below use unclipped positions, so their parts outside the plate
					// fall off the bitmap and are not counted.
					BufferedImage renderBitmap = new BufferedImage(bitmapWidth, bitmapHeight, BufferedImage.TYPE_INT_ARGB);
					
					// Create a graphics instance and fill the background with white
					Graphics2D g2D = renderBitmap.createGraphics();
					
					try {
						// Fill the background of the bitmap white
						g2D.setColor(Color.WHITE);
						g2D.fillRect(0, 0, bitmapWidth, bitmapHeight);
						
						Iterator<PL_TMQImageWidget> imageIterator2 = mImages.iterator();
						while (imageIterator2.hasNext()) {
							PL_TMQImageWidget currentImage = imageIterator2.next();
							
							// Get the relative X and Y position of the image in pixels, and
							// the image width and height in pixels.
							int imageX = (int)(currentImage.getX() - bounds.getX());
							int imageY = (int)(currentImage.getY() - bounds.getY());
							int imageWidth = (int)(currentImage.getWidth());
							int imageHeight = (int)(currentImage.getHeight());
							
							// Set the color to black and render the image widget with it
							g2D.setColor(Color.BLACK);
							g2D.fillRect(imageX, imageY, imageWidth, imageHeight);
						}
					} finally {
						// Dispose the graphics object again
						g2D.dispose();
					}
					
					// Count the discrete pixel values of the bitmap and sum up the pixels that are black
					for (int y = 0; y < bitmapHeight; y++) {
						// Each pixel that is exactly black counts as one square world unit. White
						// background pixels and pixels never painted do not count.
						for (int x = 0; x < bitmapWidth; x++) {
							// Add up the area for every black pixel
							if (renderBitmap.getRGB(x, y) == Color.BLACK.getRGB())
								usedArea++;
						}
					}
				}
			}
			else {
				// Now also sum up the area of all images
				Iterator<PL_TMQImageWidget> imageIterator = mImages.iterator();
				while (imageIterator.hasNext()) {
					PL_TMQImageWidget currentImage = imageIterator.next();
					
					// Without overlap or clipping the plain sum of the outer sizes is exact and
					// much cheaper.
					usedArea += currentImage.getWidth() * currentImage.getHeight();
				}
			}
			
			return usedArea;
		}
		
		//
		// getBeamCount
		//
		// Returns the highest common beam count of all images being placed
		// in the current stripe container.  This calculates the intersection
		// of the beam counts which are possible given all image placed.
		//
		public int getBeamCount() {
			// Beam counts are intersected across the stripe, and the largest common one wins.
			// Example: {4..32} and {4..24} give 24.
			if (mBeamInfo != null && !mBeamInfo.isEmpty()) {
				Set<Number> beamSet = new HashSet<Number>();
				
				// Iterate all of the images of this container and intersect the beam counts
				boolean isFirstImage = true;
				Iterator<PL_TMQImageWidget> imageIterator = mImages.iterator();
				while (imageIterator.hasNext()) {
					Vector<Number> currentBeamSet = null;
					PL_TMQImageWidget currentImage = imageIterator.next();
					
					if (currentImage.isTestForm())
						currentBeamSet = getMaximumBeams();
					else
						currentBeamSet = mBeamInfo.get(currentImage.getId());
					
					// An image without an entry counts as supporting only 4 beams.
					if (currentBeamSet == null) {
						currentBeamSet = new Vector<Number>();
						currentBeamSet.add(4);
					}
					
					if (isFirstImage) {
						// Add all the beam counts available for this image
						beamSet.addAll(currentBeamSet);
					}
					else {
						// Keep only beam counts which are in both lists
						beamSet.retainAll(currentBeamSet);
					}
					
					isFirstImage = false;
				}
				
				// Get the max beam count of the set
				Iterator<Number> beamCountIterator = beamSet.iterator();
				// An empty intersection, for example from an image whose fetched list is empty,
				// yields 0.
				int maxBeamCount = 0;
				while (beamCountIterator.hasNext()) {
					Number currentBeamCount = beamCountIterator.next();
					
					maxBeamCount = Math.max(maxBeamCount, currentBeamCount.intValue());
				}
				
				return maxBeamCount;
			}
			
			// 0 while the beam information is absent or still the empty placeholder set during a
			// fetch.
			return 0;
		}
		
		//
		// areImagesOverlapping
		//
		// Checks if any of the images are overlapping.  This just uses the
		// intersects(PL_TMQImageWidget) method to check if two image widgets
		// are overlapping.
		//
		private boolean areImagesOverlapping() {
			for (int n = 0; n < mImages.size(); n++) {
				for (int m = n + 1; m < mImages.size(); m++) {
					PL_TMQImageWidget image1 = mImages.get(n);
					PL_TMQImageWidget image2 = mImages.get(m);
					
					if (image1.intersects(image2))
						return true;
				}
			}
			
			return false;
		}
		
		//
		// areImagesClipped
		//
		// Returns true when images placed in the stripe container are clipped
		// by the plate bounds minus the plate and reserved margins.
		//
		private boolean areImagesClipped() {
			// Calculate the plate bounds with the margins included
			// vec4(0, 0, 1, 1) to the plate bounds plus reserved margins
			double plateOffsetX = 0, plateOffsetY = 0;
			
			double plateWidth = getPlateWidth();
			double plateHeight = getPlateHeight();
			
			// Get the X, Y offset of the plate bounds from the params
			plateOffsetX += mPlateMargins.left + mReservedMargins.left;
			plateOffsetY += mPlateMargins.bottom + mReservedMargins.bottom;
			
			// Adjust the plate bounds width and height with the margins
			plateWidth -= mPlateMargins.left + mPlateMargins.right + mReservedMargins.left + mReservedMargins.right;
			plateHeight -= mPlateMargins.top + mPlateMargins.bottom + mReservedMargins.top + mReservedMargins.bottom;
			
			Iterator<PL_TMQImageWidget> imageIterator = mImages.iterator();
			while (imageIterator.hasNext()) {
				PL_TMQImageWidget currentImage = imageIterator.next();
				
				if (currentImage.clipped(plateOffsetX, plateOffsetY, plateWidth, plateHeight))
					return true;
			}
			
			return false;
		}
	}
	
	/**
	 * 
	 * The BeamInfoFetcher class fetches the beam constraints for a given
	 * set of print ids by querying the Plan server asynchronously using the
	 * SwingWorker interface to move the call out to a background thread
	 * and then returning back to the dispatching thread to change the internal
	 * UI.  When the maximum beam count is used, no query is made.
	 * 
	 */
	private class BeamInfoFetcher extends SwingWorker<Hashtable<String, Vector<Number>>, Void> {
		private Vector<String> mPlateIds;
		private String mDeviceId;
		private String mPlateType;
		private String mImagingTechnology;
		
		public BeamInfoFetcher(Vector<String> inPlateIds, String inDeviceId, String inPlateType, String inImagingTechnology) {
			if (inPlateIds == null)
				throw new NullPointerException("inPlateIds cannot be null");
			
			mPlateIds = inPlateIds;
			mDeviceId = inDeviceId;
			mPlateType = inPlateType;
			mImagingTechnology = inImagingTechnology;
		}
		
		/**
		 * Runs on a worker thread and reads mUseMaximumBeamCount and mMaximumBeamCount from the
		 * canvas. Starting a new proposal cancels the fetcher before those fields are reassigned.
		 */
		protected Hashtable<String, Vector<Number>> doInBackground() throws Exception {
			// Return just a vector with the maximum beam count to use
			if (mUseMaximumBeamCount) {
				Vector<Number> beamInfoVector = new Vector<Number>();
				// Every ID shares this one single-element vector.
				beamInfoVector.add(mMaximumBeamCount);
				
				Hashtable<String, Vector<Number>> maximumBeamInfoVector = new Hashtable<String, Vector<Number>>(mPlateIds.size());
				
				Iterator<String> plateIterator = mPlateIds.iterator();
				while (plateIterator.hasNext()) {
					String currentPlateId = plateIterator.next();
					
					maximumBeamInfoVector.put(currentPlateId, beamInfoVector);
				}
				
				return maximumBeamInfoVector;
			}
			
			// Fetch the beam count information from the plan server and return the resulting hash table
			return mPLProxy.FetchProposalBeamsInfo(mPlateIds, mDeviceId, mPlateType, mImagingTechnology);
		}
		
		/**
		 * SwingWorker calls done() on the event dispatch thread, so canvas state can be updated
		 * here.
		 */
		protected void done() {
			if (!isCancelled()) {
				try {
					// If the server call failed, get() throws ExecutionException. It is only
					// printed, so the empty placeholder stays and no new fetch starts until the
					// beam information is invalidated again.
					Hashtable<String, Vector<Number>> beamInfo = get();
					// The result is copied so that the puts below do not change the table the
					// worker returned. An empty result is left empty, which the rest of the class
					// treats as no beam information.
					Hashtable<String, Vector<Number>> beamInfoVector = new Hashtable<String, Vector<Number>>(beamInfo);
					
					// If we have a valid beamInfo object, we make sure to fill the hash table
					// with empty vector objects where a print was not found
					if (!beamInfoVector.isEmpty()) {
						// Iterate all plate IDs and check whether they are in the hash table
						Iterator<String> plateIterator = mPlateIds.iterator();
						while (plateIterator.hasNext()) {
							String currentPlateId = plateIterator.next();
							
							// If we cannot find the print identifier, add an empty list of beams
							//  to the hash table
							if (beamInfoVector.get(currentPlateId) == null) {
								// Missing IDs get an empty list rather than none. In getBeamCount
								// that empties the stripe's intersection to 0, and the maximum
								// beam label is skipped for the image.
								beamInfoVector.put(currentPlateId, new Vector<Number>(0));
							}
						}
					}
					
					// Set the beam information and recalculate stripes and average beam count
					setBeamInfo(beamInfoVector);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				} catch (ExecutionException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 
	 * The MouseHandler handles selecting, rubber-band selection, dragging of
	 * image widgets and showing the popup menu.
	 * 
	 */
	private class MouseHandler extends MouseAdapter {
		/**
		 * mSelectedPlateOffset is the grab point relative to the grabbed image's corner, in world
		 * units.
		 */
		private Point mMouseBeginPoint;
		private PL_TMQImageWidget mSelectedImage;
		private Hashtable<PL_TMQImageWidget, Point2D> mOriginalPositions;
		private Point2D mSelectedPlateOffset;
		
		/**
		 *
		 * This method is called when the mouse button is pressed.
		 * 
		 */
		public void mousePressed(MouseEvent e) {
			// The editor canvas needs focus for keystrokes to be received
			requestFocusInWindow();
			
			// Properly handle selection
			updateSelection(e);
			
			// Remember the point where the mouse starts
			mMouseBeginPoint = e.getPoint();
			
			// Check if there is an image widget under the cursor, if yes, we want
			// to be able to move it around
			mSelectedImage = imageAtPoint(e.getPoint());
			if (mSelectedImage != null) {
				Point2D currentPoint = convertToWorld(e.getPoint());
				double relX = currentPoint.getX() - mSelectedImage.getX();
				double relY = currentPoint.getY() - mSelectedImage.getY();
				
				mSelectedPlateOffset = new Point2D.Double(relX, relY);
			}
			
			// Show the popup menu if requested
			showPopupMenu(e);
		}
		
		public void mouseDragged(MouseEvent e) {
			// Only process if we have one selected image the user wants to move around
			if (mSelectedImage != null) {
				// Just move the image when the user dragged with the left mouse button
				if (SwingUtilities.isLeftMouseButton(e)) {
					// Register all selected image widgets with their positions so we
					// can refer to them later
					if (mOriginalPositions == null) {
						// Original positions are recorded on the first drag event only, for the
						// selection at that moment.
						mOriginalPositions = new Hashtable<PL_TMQImageWidget, Point2D>();
						
						Iterator<PL_TMQImageWidget> imageWidgetIterator = getSelectedImages().iterator();
						while(imageWidgetIterator.hasNext()) {
							PL_TMQImageWidget currentWidget = imageWidgetIterator.next();
							
							Point2D point = new Point2D.Double(currentWidget.getX(), currentWidget.getY());
							mOriginalPositions.put(currentWidget, point);
						}
					}
					
					// Get the current dragging point relating the point where the user
					// pressed the mouse button again
					Point2D currentPoint = convertToWorld(e.getPoint());
					
					// Get the new position of the dragged image relative to the
					// offset of the first click on the image
					double deltaX = currentPoint.getX() - mSelectedPlateOffset.getX();
					// deltaX and deltaY are where the grabbed image's corner should go, so the
					// grab point stays under the cursor. Example: grabbed 20 units right of the
					// corner with the mouse at x 520 gives a target of 500. An image at 490 gives
					// dx -10, and every selected image moves 10 to the right.
					double deltaY = currentPoint.getY() - mSelectedPlateOffset.getY();
					
					// Move the selected image widgets to the new position
					double dx = mSelectedImage.getX() - deltaX;
					double dy = mSelectedImage.getY() - deltaY;
					
					// Get the currently selected image widgets and move them
					Set<PL_TMQImageWidget> manipulatedWidgets = getSelectedImages();
					Iterator<PL_TMQImageWidget> imageWidgetIterator = manipulatedWidgets.iterator();
					while (imageWidgetIterator.hasNext()) {
						PL_TMQImageWidget currentWidget = imageWidgetIterator.next();
						
						currentWidget.translate(-dx, -dy);
					}
					
					// Calculate guides and snap to them
					double scale = getScale();
					// Guides are recomputed after the raw move, and the snap is applied on every
					// drag event. The next event recomputes the position from the mouse, so snap
					// offsets never accumulate.
					List<GuideWidget> guideWidgets = calculateGuides(scale);
					
					// Shift the images slightly if we have guides and snap to the best guide offset
					if (guideWidgets != null) {
						// Obtain the snap guide offsets
						Point2D.Double guideOffset = getSnapOffset(guideWidgets);
						
						// Now iterate over all selected widgets and move them by the negative
						// snap offset
						imageWidgetIterator = manipulatedWidgets.iterator();
						while (imageWidgetIterator.hasNext()) {
							PL_TMQImageWidget currentWidget = imageWidgetIterator.next();
							
							currentWidget.translate(-guideOffset.getX(), -guideOffset.getY());
						}
					}
					
					// Dragging is true
					setDragging(true);
					
					// Notify listeners of the move operation
					PL_TMQImageWidget[] changeSet = new PL_TMQImageWidget[manipulatedWidgets.size()];
					manipulatedWidgets.toArray(changeSet);
					
					// A type 2 event on every drag step keeps overlaps, stripes and waste up to
					// date during the drag.
					fireImageWidgetEvent(new PL_TMQImageWidgetEvent(PL_TMQLayoutEditorCanvas.this, 2, changeSet));
				}
			}
			else {
				// Rubber-band selection rectangle calculation
				int x = Math.min(mMouseBeginPoint.x, e.getPoint().x);
				int y = Math.min(mMouseBeginPoint.y, e.getPoint().y);
				
				int width = Math.abs(e.getPoint().x - mMouseBeginPoint.x);
				int height = Math.abs(e.getPoint().y - mMouseBeginPoint.y);
				
				// The rubber-band selection rectangle
				Rectangle selectionRectangle = new Rectangle(x, y, width, height);
				setSelectionRectangle(selectionRectangle);
				
				// Set the selection using the rubber-band rectangle
				List<PL_TMQImageWidget> selectedImages = imagesAtRectangle(selectionRectangle);
				
				Iterator<PL_TMQImageWidget> imageWidgetIterator = selectedImages.iterator();
				
				// The selection is replaced directly, without going through setSelectedImages. The
				// repaint comes from setSelectionRectangle above.
				mSelection.clear();
				while (imageWidgetIterator.hasNext())
					mSelection.add(imageWidgetIterator.next());
				
				// Notify the selection listeners
				ChangeEvent changeEvent = new ChangeEvent(PL_TMQLayoutEditorCanvas.this);
				fireSelectionChangeEvent(changeEvent);
			}
			
			super.mouseDragged(e);
		}
		
		public void mouseReleased(MouseEvent e) {
			// In all cases we measure the delta distance between the
			// original object replaced and merge it into an undoable edit
			// if we had an associated PL_TMQImageWidget object
			if (mSelectedImage != null && isDragging()) {
				// Obtain the delta x and y distance of the replacement item
				// from its original location
				Point2D originalPosition = mOriginalPositions.get(mSelectedImage);
				// The grabbed image's total move becomes the move of the whole selection.
				double dx = mSelectedImage.getX() - originalPosition.getX();
				double dy = mSelectedImage.getY() - originalPosition.getY();
				
				// Get the selected image list
				Set imageSet = getSelectedImages();
				
				// Get all selected image widgets
				PL_TMQImageWidget[] changeSet = new PL_TMQImageWidget[imageSet.size()];
				imageSet.toArray(changeSet);
				
				// Move the individual widgets by the drag distance
				Iterator<PL_TMQImageWidget> imageIterator = Arrays.asList(changeSet).iterator();
				while (imageIterator.hasNext()) {
					PL_TMQImageWidget currentWidget = imageIterator.next();
					
					// Each widget should slide by the same distance, which is determined by
					// this part of the code
					Point2D widgetPosition = mOriginalPositions.get(currentWidget);
					
					// Move relative to the original position
					currentWidget.setX(widgetPosition.getX() + dx);
					// Each widget is placed at its recorded start plus the common delta, so all
					// move by exactly the same distance.
					currentWidget.setY(widgetPosition.getY() + dy);
				}
				
				// Did the image move offset not zero? If this is the case, we add
				// an undoable edit
				if (dx != 0.0 || dy != 0.0) {
					// Add the undoable edit to the Undo Manager of this layout editor canvas,
					// who will handle the rest
					MoveImagesEdit undoableEdit = new MoveImagesEdit(changeSet, new Point2D.Double(dx, dy));
					
					// Add the edit to the document
					UndoableEditEvent undoableEvent = new UndoableEditEvent(PL_TMQLayoutEditorCanvas.this, undoableEdit);
					// The move has already happened, so the edit is only recorded. A drag ending
					// where it began records nothing.
					fireUndoableEditEvent(undoableEvent);
				}
				
				// Inform that we moved stuff
				setDragging(true);
				
				// Notify listeners of the move operation
				fireImageWidgetEvent(new PL_TMQImageWidgetEvent(PL_TMQLayoutEditorCanvas.this, 2, changeSet));
			}
			
			// Reset the instance data structures
			setDragging(false);
			// Cleared so that the next press starts a fresh drag.
			mMouseBeginPoint = null;
			mSelectedImage = null;
			mOriginalPositions = null;
			
			// Repaint anyway
			setSelectionRectangle(null);
			
			// Show the popup menu if requested
			showPopupMenu(e);
		}
		
		/**
		 * Called from both press and release, because platforms report the popup trigger on one or
		 * the other.
		 */
		private void showPopupMenu(MouseEvent e) {
			// If we haven't got a popup menu, we return without displaying anything
			if (mComponentPopupMenu == null)
				return;
			
			// Check if we have a popup trigger, which is usually the second
			// button on the mouse
			if (e.isPopupTrigger()) {
				mComponentPopupMenu.show(PL_TMQLayoutEditorCanvas.this, e.getX(), e.getY());
			}
		}
		
		//
		// updateSelection
		//
		// Updates the selection depending on the mouse press event provided.
		// This method is private to the inner class since it should be private to the handler
		// of the user interface event.
		//
		private void updateSelection(MouseEvent e) {
			// We only handle mouse presses
			if (e.getID() != MouseEvent.MOUSE_PRESSED)
				return;
			
			// Get the image widget at the point where the user pressed the mouse
			PL_TMQImageWidget currentImageWidget = imageAtPoint(e.getPoint());
			
			// A click on empty space clears the selection. Nothing is fired when it was already
			// empty.
			if (currentImageWidget == null) {
				// If nothing is selected and we try to clear the selection, we do not
				// do anything
				if (mSelection.isEmpty())
					return;
				
				// Clear the current selection and show the editor changed
				mSelection.clear();
				ChangeEvent changeEvent = new ChangeEvent(PL_TMQLayoutEditorCanvas.this);
				fireSelectionChangeEvent(changeEvent);
				repaint();
				return;
			}
			
			// A right click on a selected image keeps the selection so the menu acts on all of it.
			// On an unselected image it selects that one alone.
			if (e.isPopupTrigger() || e.getButton() != MouseEvent.BUTTON1) {
				// If the current image widget is used in the selection, which is
				// the case, we do not modify the selection
				if (mSelection.contains(currentImageWidget))
					return;
				
				// Now clear the selection and add the current image widget
				// and repaint the canvas
				mSelection.clear();
				mSelection.add(currentImageWidget);
			}
			else if (e.getButton() == MouseEvent.BUTTON1 && (e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
				// If we have already selected the current image
				// widget, we remove it, otherwise we select it
				if (mSelection.contains(currentImageWidget)) {
					mSelection.remove(currentImageWidget);
				}
				else {
					mSelection.add(currentImageWidget);
				}
			}
			else {
				// If the current image widget is already in the selection, the user probably
				// is trying to perform a drag, so we keep the selection
				if (!mSelection.contains(currentImageWidget)) {
					// Now clear the selection and add the current image widget
					mSelection.clear();
					// A plain click on an image that is already selected keeps the selection, so a
					// group can be dragged.
					mSelection.add(currentImageWidget);
				}
			}
			
			// Send a change notification to the editor panel
			ChangeEvent changeEvent = new ChangeEvent(PL_TMQLayoutEditorCanvas.this);
			fireSelectionChangeEvent(changeEvent);
			repaint();
		}
	}
	
	/**
	 * 
	 * The SelectionChangeHandler enables / disables the popup menu items available
	 * to the user.
	 * 
	 */
	private class SelectionChangeHandler implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			// The actions are enabled / disabled depending on what has been selected
			Set selection = getSelectedImages();
			
			int selectionCount = 0;
			if (selection != null)
				selectionCount = selection.size();
			
			// Now enable or disable each of the actions depending on the selection count
			mRotateAction.setEnabled(selectionCount > 0);
			// Swap needs exactly two images. View, go to file and file info need exactly one, as
			// getSelectedFile does.
			mSwapAction.setEnabled(selectionCount == 2);
			mRemoveAction.setEnabled(selectionCount > 0);
			mCenterHorizontalAction.setEnabled(selectionCount > 0);
			mCenterVerticalAction.setEnabled(selectionCount > 0);
			mViewPressPlateAction.setEnabled(selectionCount == 1);
			mGoToFileAction.setEnabled(selectionCount == 1);
			mFileInfoAction.setEnabled(selectionCount == 1);
		}
	}
	
	/**
	 * 
	 * Wraps the beam count, stripe position and the used area into a single object.
	 * 
	 */
	private class Stripe {
		private double mX1;
		private double mX2;
		private int mBeamCount;
		private double mUsedArea;
		
		public Stripe(double inX1, double inX2, int inBeamCount, double inUsedArea) {
			// Initialize the stripe and set its values
			mX1 = inX1;
			mX2 = inX2;
			mBeamCount = inBeamCount;
			mUsedArea = inUsedArea;
		}
		
		//
		// getX1
		//
		// Returns the leftmost X position as a double where the stripe starts.
		//
		public double getX1() {
			return mX1;
		}
		
		//
		// getX2
		//
		// Returns the rightmost X position as a double where the stripe ends.
		//
		public double getX2() {
			return mX2;
		}
		
		//
		// getWidth
		//
		// The width of the stripe.  Calculates the width as getX2() - getX1().
		//
		public double getWidth() {
			return getX2() - getX1();
		}
		
		//
		// getBeamCount
		//
		// Determined beam count of this stripe.
		//
		public int getBeamCount() {
			return mBeamCount;
		}
		
		//
		// getUsedArea
		//
		// The used area of this stripe.
		//
		public double getUsedArea() {
			return mUsedArea;
		}
	}
	
	/**
	 * 
	 * Margins on the four sides of a rectangle as double values.
	 * 
	 */
	private static class Insets2D {
		public double top;
		public double left;
		public double bottom;
		public double right;
		
		/**
		 * Order is top, left, bottom, right. In world coordinates top is the edge with the larger
		 * Y.
		 */
		public Insets2D(double inTop, double inLeft, double inBottom, double inRight) {
			top = inTop;
			left = inLeft;
			bottom = inBottom;
			right = inRight;
		}
	}
	
	/**
	 * 
	 * Represents a guide widget.  A guide widget can either be a vertical or horizontal
	 * line placed along the edges of images or the plate bounds minus the reserved
	 * margins and plate margins.
	 * 
	 */
	private static class GuideWidget {
		private boolean mHorizontal;
		/**
		 * mOffset is the distance the selection is moved back by when snapping to this guide.
		 */
		private double mOffset;
		private Line2D mLine;
		
		/**
		 * Creates a guide widget that implements a magnetic guide to move images in the canvas.
		 */
		public GuideWidget(Line2D inLine, boolean inHorizontal, double inOffset) {
			mLine = inLine;
			mHorizontal = inHorizontal;
			mOffset = inOffset;
		}
		
		/**
		 * Returns the line of this guide widget.
		 */
		public Line2D getLine() {
			return mLine;
		}
		
		/**
		 * Returns the debug string representation of this line.
		 */
		public String toString() {
			StringBuilder builder = new StringBuilder();
			
			builder.append(this.getClass().getSimpleName());
			builder.append("[");
			builder.append("orientation=");
			builder.append(mHorizontal ? "horizontal" : "vertical");
			builder.append(",offset=");
			builder.append(mOffset);
			builder.append("]");
			
			return builder.toString();
		}
	}
	
	/**
	 * 
	 * Compares the left positions of two StripeContainer instances.
	 * 
	 */
	private class ContainerComparator implements Comparator<StripeContainer> {
		public int compare(StripeContainer inLeftContainer, StripeContainer inRightContainer) {
			double leftX = inLeftContainer.getX1();
			double rightX = inRightContainer.getX1();

			// Double.compare orders containers by left edge and keeps equal edges stable in
			// Collections.sort.
			return Double.compare(leftX, rightX);
		}
	}
}
