package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.scr.screenserver.javaproxy.DotShape;
import com.ralletor.bg.core.scr.screenserver.javaproxy.screenserver_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.elm.job.J_TInkWrapper;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFripInfo;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * TGC_InkTableModel is a model for a JTable component to display an Expert Inkpanel/Inktable ticket option.
 * 
 */
public class TGC_InkTableModel extends AbstractTableModel
{

	/**
	 * Ticket ink type names. translateInk maps them onto EInkType descriptions: Transparent
	 * becomes Normal, Knife becomes Technical and Background becomes Varnish, and
	 * tooManyInputFiles writes Transparent into its example maps.
	 */
	public static final String INK_TYPE_TRANSPARENT = "Transparent";
	
	public static final String INK_TYPE_KNIFE = "Knife";
	
	public static final String INK_TYPE_BACKGROUND = "Background";
	
	
	public static final String INK_DEFAULTS = "DefaultInk";

	/**
	 * Option name under which the options model may hold the ink list as first read.
	 * setBasicSelection and ticket2JobInks look it up for comparison, and save clears it when the
	 * options model is persisting the ticket.
	 */
	public static final String INKS_ORIGINAL = "OriginalInks";
	
	/**
	 * Display names for the four process inks. checkInkWithCms maps process-book entries such as
	 * "c" or "cyan" onto them without a CMS call, and updateOld adds these four keys before all
	 * others.
	 */
	private static final String INK_NAME_CYAN = "Cyan";

	private static final String INK_NAME_MAGENTA = "Magenta";

	private static final String INK_NAME_YELLOW = "Yellow";

	private static final String INK_NAME_BLACK = "Black";

	/**
	 * Key of a pseudo ink in the legacy hashtable layout. isInkValid accepts it only when its
	 * vector holds at least seven elements.
	 */
	public static final String INK_NAME_DEFAULT = "Default";

	/**
	 * Preview type passed to every CMS GetPreviewForInk call in this class.
	 */
	private static final String PREVIEW_TYPE = "calibrator";

	/**
	 * Keys of the per-ink Hashtable exchanged with the ticket options and the ink plug-ins.
	 * translateInk reads and writes them in both directions, and the matching helpers compare rows
	 * against them.
	 */
	public static final String INK_HASH_GUI_NAME = "GUIInkName";

	public static final String INK_HASH_NAME = "Color";

	public static final String INK_HASH_BOOK_ENTRY = "BookEntry";

	public static final String INK_HASH_BOOK = "InkBook";

	public static final String INK_HASH_RULING = "LPI";

	public static final String INK_HASH_ANGLE = "Angle";

	public static final String INK_HASH_DOTSHAPE = "Dotshape";

	/**
	 * The value is either an EInkType description or one of the INK_TYPE_* ticket names that
	 * translateInk converts.
	 */
	public static final String INK_HASH_TYPE = "Attribute";

	public static final String INK_HASH_R = "R";

	public static final String INK_HASH_G = "G";

	public static final String INK_HASH_B = "B";

	/**
	 * translateInk writes it as Integer 1 or 0; on reading, an Integer is turned into a Boolean
	 * and a Boolean is kept as it is.
	 */
	public static final String INK_HASH_SELECTED = "Selected";

	/**
	 * fetchInks sets it to the ink's position in the plug-in's list (0, 1, 2 ...). The index-based
	 * matching compares it with the row's DATA_ORIG_IDX.
	 */
	public static final String INK_HASH_ORIG_IDX = "InkNr";

	/**
	 * save() writes it as a Boolean; ticket2JobInks also accepts an Integer, where any value above
	 * zero means true.
	 */
	public static final String INK_HASH_GUI_OVERRULE_SCREENING = "GUIOverruleScreening";
	
	public static final String INK_HASH_PRINTING_METHOD = "PrintingMethod";

	
	/**
	 * Comma-separated screening lists that getInksWithoutScreens builds when one ink name appears
	 * with several screenings. translateInk copies them into the DATA_RULINGS to DATA_SCREENS
	 * slots.
	 */
	public static final String INK_HASH_RULINGS = "LPIs";

	public static final String INK_HASH_ANGLES = "Angles";

	public static final String INK_HASH_DOTSHAPES = "Dotshapes";

	public static final String INK_HASH_SCREENS = "Screens";
	
	
	/**
	 * Used when a map carries no book name. translateInk and compareInkBooks turn the three type
	 * values below into BOOK_PROCESS, BOOK_PMS1000C and BOOK_DESIGNER, and translateInk(Object[])
	 * writes the type back from the book.
	 */
	public static final String INK_HASH_BOOK_TYPE = "Type";

	public static final String INK_HASH_BOOK_TYPE_PROCESS = "Process";

	public static final String INK_HASH_BOOK_TYPE_PANTONE = "Pantone";

	public static final String INK_HASH_BOOK_TYPE_DESIGNER = "Designer";

	/**
	 * Logical column indices, in the same order as the nine-element arrays built by initialize().
	 * getColumnIdx turns a view column into one of these values, and the switch statements
	 * dispatch on them.
	 */
	public static final int SELECTED = 0;

	public static final int NAME = SELECTED + 1;

	public static final int BOOK = NAME + 1;

	public static final int RULING = BOOK + 1;

	public static final int ANGLE = RULING + 1;

	public static final int DOTSHAPE = ANGLE + 1;

	public static final int REPLACED = DOTSHAPE + 1;
	
	public static final int TYPE = REPLACED + 1;

	public static final int PRINTING_METHOD = TYPE + 1;
	
	/**
	 * Length of a row array. The DATA_* constants below are slot indices into it, and createInkRow
	 * allocates exactly this many slots.
	 */
	public static final int DATA_SIZE = 8;

	public static final int DATA_SELECTED = 0;

	public static final int DATA_INK = DATA_SELECTED + 1; // J_TInkWrapper

	/**
	 * Holds -1 for a row that stands alone. rearrangeRows, save and the selection helpers expect
	 * every child row to come after the row it points to.
	 */
	public static final int DATA_REPLACED = DATA_INK + 1; // Integer object

	public static final int DATA_ORIG_IDX = DATA_REPLACED + 1; // BG_TUInt32 original index

	/**
	 * Filled only through translateInk from a plug-in or ticket map. getValueAt falls back to it
	 * when the ink itself has no valid ruling.
	 */
	public static final int DATA_RULINGS = DATA_ORIG_IDX + 1; // List of doubles, comma separated

	public static final int DATA_ANGLES = DATA_RULINGS + 1; // List of doubles, comma separated
	
	public static final int DATA_DOTSHAPES = DATA_ANGLES + 1; // List of dotshapes, comma separated

	public static final int DATA_SCREENS = DATA_DOTSHAPES + 1; // Long string with LPI, Angle and dotshape

	public static final int OPTION_ANGLE = 0;

	public static final int OPTION_LPI = OPTION_ANGLE + 1;

	public static final int OPTION_DOT_SHAPE = OPTION_LPI + 1;

	private static final int OPTION_SELECTED = OPTION_DOT_SHAPE + 1;

	private static final int OPTION_INKENTRY = OPTION_SELECTED + 1;

	private static final int OPTION_INKBOOK = OPTION_INKENTRY + 1;

	private static final int OPTION_INKTYPE = OPTION_INKBOOK + 1;
	
	private static final int OPTION_REPLACED = OPTION_INKTYPE + 1;

	/**
	 * File-count limit of 50, visible to the package. Both job-ink calculations stop when more
	 * files than this are given.
	 */
	static final int LIMIT_CALCULATION = 50;
	

	/**
	 * Number of leading rows whose name and book cannot be edited. removeRows also refuses to
	 * remove any row below this count.
	 */
	private int iDisabledRows = 0;

	/**
	 * Row count reported to the JTable, and it can exceed the number of held inks. getValueAt
	 * returns null for the padding rows, and setValueAt appends blank inks until the written row
	 * exists.
	 */
	private int iMaxNrInks = 0;

	/**
	 * Defaults that translateInk writes into saved maps when an ink's own ruling, angle or dot
	 * shape is invalid or missing. In imaging-engine mode they are not written.
	 */
	private double iDefaultRuling = 120;

	private double iDefaultAngle = 45;

	private String iDefaultDotshape = "";

	/**
	 * Book marker that a legacy ink vector may carry. addInk(Hashtable, String) turns it into a
	 * null book, so checkInkWithCms looks the book up again.
	 */
	private static final String OPTION_NULL = "<null>";

	/**
	 * Internal book names. translateInk maps them to book types, and checkInkWithCms falls back to
	 * BOOK_DESIGNER when the CMS gives no book.
	 */
	public static final String BOOK_PROCESS = "process";

	public static final String BOOK_DESIGNER = "designer";

	public static final String BOOK_PMS1000C = "pms1000c";

	/**
	 * Clamp ranges used by setAngle and setFrequency. The ruling range applies after the value has
	 * been converted to lpi, so an entry of 3000 lpi is stored as 2540.
	 */
	private static final double ANGLE_MIN = -360;

	private static final double ANGLE_MAX = 360;

	private static final double RULING_MIN = 1;

	private static final double RULING_MAX = 2540;

	/**
	 * Per-column arrays indexed by the logical column constants, each nine elements long. The
	 * visibility mask decides which entries the view sees through getColumnIdx.
	 */
	private Class[] iColumnClass;

	private String[] iColumnNames;

	private String[] iColumnToolTip;

	private int[] iColumnSizes;
	
	private int[] iColumnAlignment;

	private boolean[] iColumnResizable;

	private boolean[] iColumnVisible;

	/**
	 * Current rows in table order, each laid out by the DATA_* slots. Table row n is element n, so
	 * any reordering has to keep the DATA_REPLACED indexes in step.
	 */
	protected Vector<Object[]> iInks = new Vector<Object[]>();

	/**
	 * Snapshot that createOriginalInks takes after each load, with cloned inks. isCustomValue and
	 * the bulk setters setAngle, setRuling and setDotshape look up the loaded values here.
	 */
	protected Vector<Object[]> iOriginalInks = new Vector<Object[]>();

	/**
	 * Icon cache keyed by "book/entry" or "book/name". getInkIcon fills it lazily, so each key's
	 * preview is computed once per model.
	 */
	protected Hashtable<String, Icon> iInkIcons = new Hashtable<String, Icon>();

	/**
	 * Book list from the CMS, mapping internal book names to display names in CMS order.
	 * getBookList fills it on first use.
	 */
	private LinkedHashMap<String, String> iInkBooks = new LinkedHashMap<String, String>();

	/**
	 * Plug-ins kept in insertion order. getPlugin returns the first one that knows a file type.
	 */
	private Vector<TGC_IInkPlugIn> iPluginList = new Vector<TGC_IInkPlugIn>();

	/**
	 * Shared by all instances. getCMSProxy fetches it from Finder on first use.
	 */
	private static CMS_TProxy sCMSProxy;
	static
	{
		// Registers the "tgc" localisation database when the class loads, before any constructor
		// reaches initialize, which translates tgc.* keys.
		Loc.addDatabase("tgc");
	}

	/**
	 * Null when the constructor got null options. update, save, ticket2JobInks and
	 * setBasicSelection then return at once.
	 */
	private TGC_TInkOptionsModel iOptionsModel;

	private String iOptionName;

	private boolean iBookEditable;

	/**
	 * Book tried first when checkInkWithCms looks up an ink that has no book. With iOnlyBook set,
	 * this book is used outright and only the entry is looked up.
	 */
	private String iPreferredBook;

	private boolean iOnlyBook = false;

	/**
	 * Static, so the unit that resetRulingUnit reads is shared by every instance. getInkRuling
	 * converts from lpi into this unit, and setFrequency converts back.
	 */
	private static String iRulingUnit;

	private boolean iInkSelectable = true;
	
	private boolean iInkEditable = true;
	
	private boolean iScreeningEditable = true;
	
	private boolean iInkTypeEditable = true;
	
	private boolean iDotShapeEditable = true;

	/**
	 * Gate for editing the ruling, angle and dot shape columns. setIsLicensed sets it from a
	 * permission check.
	 */
	private boolean iIsEditLicense = true;

	/**
	 * Merge strategy that autoReplaced applies. setMergeType also derives the selection mode from
	 * it again.
	 */
	private EMergeType iMergeType = EMergeType.SIMILAR_INKS;

	private ComboBoxModel iReplacedByModel;

	private DotShapeComboModel iDotShapeModel;

	/**
	 * Enable flags per ink type description. A type that is missing from the map counts as enabled
	 * in isRowEnabled.
	 */
	private Hashtable<String, Boolean> iInkType2Enabled = new Hashtable<String, Boolean>();
	
	/**
	 * Ink types offered in the type column. toString gives the description that is stored as the
	 * J_TInkWrapper color type and compared against it.
	 */
	public enum EInkType
	{
		NORMAL("Normal"),
		OPAQUE("Opaque"),
		VARNISH("Varnish"),
		TECHNICAL("Technical");

		private String iDescription;
		private EInkType(String aDescription)
		{
			iDescription = aDescription;
		}
		@Override
		public String toString()
		{
			return iDescription;
		}
	}
	
	/**
	 * SIMILAR_INKS merges rows with the same display name and book. ALL_INKS merges every selected
	 * row into the first selected one.
	 */
	public enum EMergeType {SIMILAR_INKS, ALL_INKS};
	
	/**
	 * Controls how a click on the selection column affects merged rows in setValueAt and
	 * isCellEditable. determineInkSelectionMode derives it from the merge type unless
	 * setInkSelectionMode has fixed it.
	 */
	public enum EInkSelectionMode{PREVENT_PARENT_INK_DESELECTION, FREE, PARENT_CHILD, REMERGE_ON_PARENT_INK_DESELECTION, REMERGE_ON_INK_SELECTION};
	
	private EInkSelectionMode iInkSelectionMode = EInkSelectionMode.REMERGE_ON_PARENT_INK_DESELECTION;
	
	/**
	 * True once setInkSelectionMode has received a non-null mode. It stops
	 * determineInkSelectionMode from replacing that mode.
	 */
	private boolean iInkSelectionModeSet = false;
	
	private boolean iMergeColEditable = true;
	
	/**
	 * Set by tooManyInputFiles. isCustomValue then reports no value as custom, because the rows
	 * are a fixed example.
	 */
	private boolean iTooManyInputFiles = false;
	
	/**
	 * When true, ink lists are matched by entry, book, ruling and angle alone instead of by
	 * original index.
	 */
	private boolean iIgnoreInkIndex = false;
	
	/**
	 * In imaging-engine mode the screening columns are left-aligned and wider, strict calculation
	 * collapses each file's screenings per ink name, and save leaves out missing screening instead
	 * of writing defaults.
	 */
	private boolean iIsImagingEngine = false;
	
	/**
	 * Wraps the options in a TGC_TDefaultInkSelection before building the options model, and
	 * leaves the model null for null options. resetRulingUnit runs before any value is read,
	 * because the ruling accessors convert with the unit it loads.
	 */
	public TGC_InkTableModel(TGF_IOptions aOptions, String aOptionName, boolean aSelectedVisible, boolean aTypeVisible, boolean aBookEditable, boolean aReplacedVisible)
	{
		if (aOptions != null)
		{
			TGC_TDefaultInkSelection lDefaultInks = new TGC_TDefaultInkSelection(aOptions, aOptionName, null, null);
			iOptionsModel = new TGC_TInkOptionsModel(lDefaultInks, aOptionName, null, null);
		}
		iOptionName = aOptionName;
		iBookEditable = aBookEditable;
		resetRulingUnit();
		initialize(aSelectedVisible, aTypeVisible, aReplacedVisible);
	}

	/**
	 * Same as the first constructor, but takes an ink selection directly instead of wrapping raw
	 * options.
	 */
	public TGC_InkTableModel(TGC_IInkSelection aOptions, String aOptionName, boolean aSelectedVisible, boolean aTypeVisible, boolean aBookEditable, boolean aReplacedVisible)
	{
		if (aOptions != null)
		{
			iOptionsModel = new TGC_TInkOptionsModel(aOptions, aOptionName, null, null);
		}
		iOptionName = aOptionName;
		iBookEditable = aBookEditable;
		resetRulingUnit();
		initialize(aSelectedVisible, aTypeVisible, aReplacedVisible);
	}
	
	/**
	 * Imaging-engine variant. The flag is set before initialize, because initialize picks
	 * alignments and widths from it.
	 */
	public TGC_InkTableModel(TGF_IOptions aOptions, String aOptionName, boolean aSelectedVisible, boolean aTypeVisible, boolean aBookEditable, boolean aReplacedVisible, boolean aIsImagingEngine)
	{
		iIsImagingEngine = aIsImagingEngine;
		if (aOptions != null)
		{
			TGC_TDefaultInkSelection lDefaultInks = new TGC_TDefaultInkSelection(aOptions, aOptionName, null, null);
			iOptionsModel = new TGC_TInkOptionsModel(lDefaultInks, aOptionName, null, null);
		}
		iOptionName = aOptionName;
		iBookEditable = aBookEditable;
		resetRulingUnit();
		initialize(aSelectedVisible, aTypeVisible, aReplacedVisible);
	}
	
	/**
	 * Imaging-engine variant that takes an ink selection; the flag again comes first for
	 * initialize's sake.
	 */
	public TGC_InkTableModel(TGC_IInkSelection aOptions, String aOptionName, boolean aSelectedVisible, boolean aTypeVisible, boolean aBookEditable, boolean aReplacedVisible, boolean aIsImagingEngine)
	{
		iIsImagingEngine = aIsImagingEngine;
		if (aOptions != null)
		{
			iOptionsModel = new TGC_TInkOptionsModel(aOptions, aOptionName, null, null);
		}
		iOptionName = aOptionName;
		iBookEditable = aBookEditable;
		resetRulingUnit();
		initialize(aSelectedVisible, aTypeVisible, aReplacedVisible);
	}


	public TGC_TInkOptionsModel getOptionsModel()
	{
		return iOptionsModel;
	}

	public String getOptionName()
	{
		return iOptionName;
	}

	/**
	 * Builds the nine column arrays in logical column order. setColumnVisible is called last,
	 * because it also derives the selection mode and reads the SELECTED entry of the mask.
	 */
	private void initialize(boolean aSelectedVisible, boolean aTypeVisible, boolean aReplacedVisible)
	{
		// Initialize column arrays
		setColumnClass(new Class[]
		{ Boolean.class, JLabel.class, String.class, Number.class, Number.class, String.class, JLabel.class, String.class, String.class});
		setColumnNames(new String[]
		{ "", Loc.translate("tgc.inkpanel.table.name"), Loc.translate("tgc.inkpanel.table.book"), Loc.translate("tgc.inkpanel.table.ruling"), Loc.translate("tgc.inkpanel.table.angle"), Loc.translate("tgc.inkpanel.table.dotshape"), Loc.translate("tgc.inkpanel.table.replaced"), Loc.translate("tgc.inkpanel.table.type"), Loc.translate("tgc.inkpanel.table.printingmethod")});
		setColumnToolTip(new String[]
		{ " ", Loc.translate("tgc.inkpanel.table.tooltip.name"), Loc.translate("tgc.inkpanel.table.tooltip.book"), Loc.translate("tgc.inkpanel.table.tooltip.ruling") , Loc.translate("tgc.inkpanel.table.tooltip.angle"), Loc.translate("tgc.inkpanel.table.tooltip.dotshape"), Loc.translate("tgc.inkpanel.table.tooltip.replaced"), Loc.translate("tgc.inkpanel.table.tooltip.type"), Loc.translate("tgc.inkpanel.table.tooltip.printingmethod")});
		setColumnAlignment(new int[] { SwingConstants.LEFT, SwingConstants.LEFT, SwingConstants.LEFT, iIsImagingEngine ? SwingConstants.LEFT : SwingConstants.RIGHT, iIsImagingEngine ? SwingConstants.LEFT : SwingConstants.RIGHT, iIsImagingEngine ? SwingConstants.LEFT : SwingConstants.RIGHT, SwingConstants.LEFT, SwingConstants.LEFT, SwingConstants.LEFT});
		setColumnResizable(new boolean[]
		{ false, true, true, true, true, true, true, true, true });
		// Imaging-engine mode uses wider ruling, angle and dot shape columns (140, 120 and 150
		// instead of 70, 70 and 80).
		setColumnSizes(iIsImagingEngine ? new int[]	{ 17, 150, 120, 140, 120, 150, 130, 80, 80} : new int[]	{ 17, 170, 130, 70, 70, 80, 130, 80, 80});
		// Visibility of SELECTED, REPLACED and TYPE comes from the arguments; the other six
		// columns start visible.
		setColumnVisible(new boolean[]
		{ aSelectedVisible, true, true, true, true, true, aReplacedVisible, aTypeVisible, true });
	}
	
	public void setInkBookEditable(boolean aEditable)
	{
		iBookEditable = aEditable;
	}

	/**
	 * Determine first lines of spot color data list to be ignored, e.g. where
	 * process colors are entered
	 * 
	 * @param aDisabledRows
	 *          Number of disabled lines
	 * 
	 */
	public void setDisabledRows(int aDisabledRows)
	{
		// removeRows and isCellEditable compare row indexes against this count, so rows 0 up to
		// aDisabledRows - 1 keep their name and book.
		iDisabledRows = aDisabledRows;
	}
	
	/**
	 * Sets the value that getRowCount reports. calculateJobInks and tooManyInputFiles set it to
	 * the ink count after loading.
	 */
	public void setMaxNrInks(int aNrInks)
	{
		iMaxNrInks = aNrInks;
	}

	/**
	 * Fetches the shared CMS proxy from Finder on first call and returns the cached one
	 * afterwards.
	 */
	public static CMS_TProxy getCMSProxy()
	{
		if (sCMSProxy == null)
		{
			sCMSProxy = Finder.getCMSServer();
		}
		return sCMSProxy;
	}

	/**
	 * Maps a view column to its logical column by counting visible entries. For example, with
	 * SELECTED hidden, view column 0 is found at logical index 1 (NAME). A view index past the
	 * last visible column comes back unchanged.
	 */
	public int getColumnIdx(int aColum)
	{
		int lColumn = -1;
		for (int i = 0; i < iColumnVisible.length; i++)
		{
			if (iColumnVisible[i])
			{
				lColumn++;
			}
			if (lColumn == aColum)
			{
				return i;
			}
		}
		return aColum;
	}

	/**
	 * Counts the true entries in the visibility mask.
	 */
	@Override
	public int getColumnCount()
	{
		int lCount = 0;
		for (int i = 0; i < iColumnVisible.length; i++)
		{
			if (iColumnVisible[i])
			{
				lCount++;
			}
		}
		return lCount;
	}

	@Override
	public Class getColumnClass(int aColum)
	{
		return iColumnClass[getColumnIdx(aColum)];
	}

	@Override
	public String getColumnName(int aColum)
	{
		return iColumnNames[getColumnIdx(aColum)];
	}

	public String getColumnToolTip(int aColum)
	{
		return iColumnToolTip[getColumnIdx(aColum)];
	}

	public int getColumnSize(int aColum)
	{
		return iColumnSizes[getColumnIdx(aColum)];
	}

	/**
	 * Columns marked as not resizable, such as the 17-wide selection column, keep their size and
	 * the call is ignored.
	 */
	public void setColumnSize(int aColum, int aSize)
	{
		if (!isResizable(aColum))
			return;
		iColumnSizes[getColumnIdx(aColum)] = aSize;
	}

	public boolean isResizable(int aColum)
	{
		return iColumnResizable[getColumnIdx(aColum)];
	}

	/**
	 * Unlike the other column accessors, this one takes a logical column index, not a view index.
	 */
	public boolean isColumnVisible(int aCol)
	{
		return iColumnVisible[aCol];
	}

	@Override
	public synchronized int getRowCount()
	{
		//always returns the same (max) number of inks, whether or not some inks are disabled
		return iMaxNrInks;
	}

	/**
	 * Number of rows actually held, which may be lower than getRowCount.
	 */
	public int getInkCount()
	{
		return iInks.size();
	}
	
	public int getColumnAlignment(int aColumn)
	{
		
		return iColumnAlignment[getColumnIdx(aColumn)];
	}

	protected void setColumnAlignment(int[] aColumnAlignment)
	{
		iColumnAlignment = aColumnAlignment;
	}

	protected void setColumnClass(Class[] aColumnClass)
	{
		iColumnClass = aColumnClass;
	}

	protected void setColumnNames(String[] aColumnNames)
	{
		iColumnNames = aColumnNames;
	}

	protected void setColumnResizable(boolean[] aColumnResizable)
	{
		iColumnResizable = aColumnResizable;
	}

	protected void setColumnSizes(int[] aColumnSizes)
	{
		iColumnSizes = aColumnSizes;
	}

	protected void setColumnToolTip(String[] aColumnToolTip)
	{
		iColumnToolTip = aColumnToolTip;
	}

	/**
	 * Also derives the selection mode again, because it depends on whether SELECTED is shown.
	 */
	protected void setColumnVisible(boolean[] aColumnVisible)
	{
		iColumnVisible = aColumnVisible;
		determineInkSelectionMode();
	}

	/**
	 * Takes a logical column index and derives the selection mode again afterwards.
	 */
	public void setColumnVisible(int aColumn, boolean aVisible)
	{
		iColumnVisible[aColumn] = aVisible;
		determineInkSelectionMode();
	}

	public boolean isInkSelectable()
	{
		return iInkSelectable;
	}
	
	public void setInkSelectable(boolean aSelectable)
	{
		iInkSelectable = aSelectable;
	}
	
	public boolean isInkEditable()
	{
		return iInkEditable;
	}
	
	public void setInkEditable(boolean aEditable)
	{
		iInkEditable = aEditable;
	}
	
	public boolean isScreeningEditable()
	{
		return iScreeningEditable;
	}
	
	public void setScreeningEditable(boolean aEditable)
	{
		iScreeningEditable = aEditable;
	}
	
	public boolean isInkTypeEditable()
	{
		return iInkTypeEditable;
	}
	
	public void setInkTypeEditable(boolean aEditable)
	{
		iInkTypeEditable = aEditable;
	}
	
	/**
	 * Loads the book list from the CMS on the first call and keeps it. The BGNames and GUINames
	 * vectors are parallel, so index i pairs an internal name with its display name. If the call
	 * fails, the map stays empty and the next call tries again.
	 */
	public LinkedHashMap<String, String> getBookList()
	{
		if (iInkBooks.isEmpty())
		{
			try
			{
				Hashtable lObjs = getCMSProxy().GetListOfBooksEx();
				Vector lBindingNames = (Vector) lObjs.get("BGNames");
				Vector lGUINames = (Vector) lObjs.get("GUINames");
				for (int i = 0; i < lBindingNames.size(); i++)
				{
					String lBindingName = (String) lBindingNames.get(i);
					String lGUIName = (String) lGUINames.get(i);
					iInkBooks.put(lBindingName, lGUIName);
				}
			}
			catch (Exception rTXR)
			{
				rTXR.printStackTrace();
			}
		}
		return iInkBooks;
	}

	/**
	 * Reverse lookup over the cached book list. A display name that is not found, or an empty
	 * cache, returns the argument unchanged.
	 */
	public String getBgBookName(String aGUIName)
	{
		for(String lName : iInkBooks.keySet())
		{
			if(iInkBooks.get(lName).equals(aGUIName))
			{
				return lName;
			}
		}
		return aGUIName;
	}
	
	
	/**
	 * Returns the descriptions of all EInkType values in declaration order: Normal, Opaque,
	 * Varnish and Technical.
	 */
	public static Vector<String> getInkTypes()
	{
		Vector<String> lTypes = new Vector<String>();
		EInkType[] ltypesEnum = EInkType.values();
		for(EInkType ltype:ltypesEnum )
			lTypes.add(ltype.toString());
		return lTypes;
	}
	
	// Column values handling
	
	private static Object getInkSelected(Object[] aRow)
	{
		// Returns the Boolean stored in the selection slot.
		return aRow[DATA_SELECTED];
	}

	/**
	 * Wraps the display name and its preview icon in a JLabel, which matches the JLabel class
	 * declared for the NAME column.
	 */
	private Object getInkName(Object[] aRow)
	{
		J_TInkWrapper lInk = (J_TInkWrapper) aRow[DATA_INK];
		String lInkName = lInk.getColorName();
		JLabel lComp = new JLabel();
		lComp.setText(lInkName);
		lComp.setIcon(getInkIcon(lInk));
		return lComp;
	}

	/**
	 * Shows the book's display name, trying the stored book name, then its lower-case form, then
	 * the raw name. The result is null only when the ink has no book.
	 */
	private Object getInkBook(Object[] aRow)
	{
		String lBook = ((J_TInkWrapper) aRow[DATA_INK]).getColorBook();
		String lGuiName = null;
		if (lBook != null)
		{
			lGuiName = getBookList().get(lBook);
			if (lGuiName == null)
			{
				lGuiName = getBookList().get(lBook.toLowerCase());
			}
			if (lGuiName == null)
			{
				lGuiName = lBook;
			}

		}
		return lGuiName;
	}

	/**
	 * Converts the stored lpi frequency into the user's ruling unit. It returns null for an
	 * invalid frequency, so getValueAt falls back to the ruling list.
	 */
	private Object getInkRuling(Object[] aRow)
	{
		J_TInkWrapper lInk = (J_TInkWrapper) aRow[DATA_INK];
		Object lVal = null;
		if (lInk.isValidFrequency())
		{
			lVal = TGC_NumericUnitEditField.convertValue("ruling", lInk.getFrequency(), "lpi", iRulingUnit);
		}
		return lVal;
	}
	
	/**
	 * Parses the comma-separated ruling list into doubles, for example "120.0, 150.0" into [120.0,
	 * 150.0]; Double.valueOf trims the space after the comma. It returns null unless the slot
	 * holds a String.
	 */
	private Vector<Double> getInkRulings(Object[] aRow)
	{
		Object lObj =  aRow[DATA_RULINGS];
		if (lObj instanceof String)
		{
			String[] lValues = ((String)lObj).split(",");
			Vector<Double> lVec = new Vector<Double>();
			for(String lValue : lValues)
			{
				lVec.add(Double.valueOf(lValue));
			}
			return lVec;
		}
		return null;
	}
	
	/**
	 * Same parsing as getInkRulings, applied to the angle list.
	 */
	private Vector<Double> getInkAngles(Object[] aRow)
	{
		Object lObj =  aRow[DATA_ANGLES];
		if (lObj instanceof String)
		{
			String[] lValues = ((String)lObj).split(",");
			Vector<Double> lVec = new Vector<Double>();
			for(String lValue : lValues)
			{
				lVec.add(Double.valueOf(lValue));
			}
			return lVec;
		}
		return null;
	}
	
	/**
	 * Splits on commas without trimming, so "R, E" yields "R" and " E".
	 */
	private Vector<String> getInkDotshapes(Object[] aRow)
	{
		Object lObj =  aRow[DATA_DOTSHAPES];
		if (lObj instanceof String)
		{
			String[] lValues = ((String)lObj).split(",");
			Vector<String> lVec = new Vector<String>();
			for(String lValue : lValues)
			{
				lVec.add(lValue);
			}
			return lVec;
		}
		return null;
	}
	
	/**
	 * Screening summary used as the tooltip, which may span several lines. It is empty when the
	 * slot has no String.
	 */
	private String getInkScreens(Object[] aRow)
	{
		Object lObj =  aRow[DATA_SCREENS];
		if (lObj instanceof String)
		{
			return (String)lObj;
		}
		return "";
	}

	/**
	 * Returns the angle only when the ink reports it as valid, so getValueAt can fall back to the
	 * angle list.
	 */
	private static Object getInkAngle(Object[] aRow)
	{
		J_TInkWrapper lInk = (J_TInkWrapper) aRow[DATA_INK];
		return lInk.isValidAngle() ? lInk.getAngle() : null;
	}

	private static Object getInkDotshape(Object[] aRow)
	{
		J_TInkWrapper lInk = (J_TInkWrapper) aRow[DATA_INK];
		return lInk.getSpotFunction();
	}
	
	private static Object getInkType(Object[] aRow)
	{
		J_TInkWrapper lInk = (J_TInkWrapper) aRow[DATA_INK];
		return lInk.getColorType();
	}
	
	/**
	 * Label for the ink this row is merged into. It returns null when the index is -1, missing or
	 * outside the current rows.
	 */
	private Object getInkReplaced(Object[] aRow)
	{
		J_TInkWrapper lInk = null;
		Integer lIx = (Integer) aRow[DATA_REPLACED];
		if (lIx != null && lIx.intValue() >= 0 && lIx.intValue() < iInks.size())
		{
			lInk = (J_TInkWrapper) iInks.get(lIx)[DATA_INK];
		}
		if (lInk != null)
		{
			JLabel lComp = new JLabel();
			lComp.setText(lInk.getColorName());
			lComp.setIcon(getInkIcon(lInk));
			return lComp;
		}
		return null;
	}
	
	private static Object getInkPrintingMethod(Object[] aRow)
	{
		J_TInkWrapper lInk = (J_TInkWrapper) aRow[DATA_INK];
		return lInk.getPrintingMethod();
	}


	/**
	 * Rows past the held inks return null, which is how the padding rows up to getRowCount appear
	 * empty. For ruling, angle and dot shape a single valid value is returned first; otherwise the
	 * Vector collected from several files is returned, which isValueFromFile recognises.
	 */
	@Override
	public Object getValueAt(int aRow, int aCol)
	{
		if (aRow >= 0 && aRow < iInks.size())
		{
			int lCol = getColumnIdx(aCol);
			Object[] lRow = iInks.get(aRow);
			switch (lCol)
			{
			case SELECTED:
				return getInkSelected(lRow);
			case NAME:
				return getInkName(lRow);
			case BOOK:
				return getInkBook(lRow);
			case RULING:
			{
				Object lRuling = getInkRuling(lRow);
				if (lRuling == null)
				{
					lRuling = getInkRulings(lRow);
				}
				return lRuling;
			}
			case ANGLE:
			{
				Object lAngle = getInkAngle(lRow);
				if (lAngle == null)
				{
					lAngle = getInkAngles(lRow);
				}
				return lAngle;
			}
			case DOTSHAPE:
			{
				Object lDotshape = getInkDotshape(lRow);
				if (lDotshape == null)
				{
					lDotshape = getInkDotshapes(lRow);
				}
				return lDotshape;
			}
			case REPLACED:
				return getInkReplaced(lRow);
			case TYPE:
				return getInkType(lRow);
			case PRINTING_METHOD:
				return getInkPrintingMethod(lRow);
			default:
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Only the ruling, angle and dot shape columns have a cell tooltip, and it shows the
	 * DATA_SCREENS summary.
	 */
	public String getToolTipAt(int aRow, int aCol)
	{
		if (aRow >= 0 && aRow < iInks.size())
		{
			int lCol = getColumnIdx(aCol);
			Object[] lRow = iInks.get(aRow);
			switch (lCol)
			{
			case RULING:
			case ANGLE:
			case DOTSHAPE:
			{
				return getInkScreens(lRow);
			}
			default:
			break;
			}
		}
		return null;
	}

	// Colors & Books
	
	private static String addPreview(float[] aRGB)
	{
		// Formats RGB as space-separated floats rounded to four decimals, so 0.588235 becomes
		// "0.5882". An array that is not exactly three long gives null.
		if (aRGB == null || aRGB.length != 3)
			return null;
		StringBuffer lPreview = new StringBuffer("");
		for (float lValue : aRGB)
		{
			// some extra calculating to reduce numbers of digits after the comma
			lPreview.append(Math.round(lValue * 10000.0F) / 10000.0F);
			lPreview.append(" ");
		}
		return lPreview.toString().trim();
	}

	/**
	 * Reverse of addPreview. Components that are missing or cannot be parsed stay -1, which
	 * callers treat as an unknown colour; a bad token stops parsing but keeps the components read
	 * before it.
	 */
	private static float[] translatePreview(String aPreview)
	{
		float[] lPreview =
		{ -1, -1, -1 };
		if (aPreview == null || aPreview.isEmpty())
			return lPreview;
		StringTokenizer lTokens = new StringTokenizer(aPreview, " ");
		try
		{
			int i = 0;
			while (lTokens.hasMoreTokens() && i < 3)
			{
				lPreview[i++] = Float.valueOf(lTokens.nextToken());
			}
		}
		catch (Exception rTXR)
		{
			rTXR.printStackTrace();
		}
		return lPreview;
	}

	/**
	 * Uses the ink's stored RGB string when all three parts are valid. Otherwise it asks the CMS
	 * for a preview by entry (or by name when there is no entry) and book, and stores the result
	 * on the ink only when all three parts came back non-negative.
	 */
	private static float[] fillPreviews(J_TInkWrapper aInk)
	{
		float[] lPreviews =
		{ -1, -1, -1 };
		if (aInk == null)
			return lPreviews;
		lPreviews = translatePreview(aInk.getColorsRGB());
		if (lPreviews[0] < 0 || lPreviews[1] < 0 || lPreviews[2] < 0)
		{
			String lBookEntry = aInk.getColorBookEntry();
			String lBook = aInk.getColorBook();
			if (lBookEntry == null) {lBookEntry = aInk.getColorName();}
			if (lBookEntry != null)
			{
				try
				{
					Vector lColors = getCMSProxy().GetPreviewForInk(lBookEntry, lBook != null ? lBook : "", PREVIEW_TYPE);
					for (int i = 0; i < Math.min(lPreviews.length, lColors.size()); i++)
					{
						// The CMS returns Doubles, which this line unboxes and narrows to float.
						lPreviews[i] = (float) (double) (Double) lColors.elementAt(i);
					}
				}
				catch (Exception rTXR)
				{
					rTXR.printStackTrace();
				}
			}
			if (lPreviews[0] >= 0 && lPreviews[1] >= 0 && lPreviews[2] >= 0)
			{
				// save previews too for future use (time saving)
				aInk.setColorsRGB(addPreview(lPreviews));
			}
		}
		return lPreviews;
	}

	/**
	 * The icon is built from the three preview components, which fillPreviews always returns.
	 */
	private static Icon createIcon(J_TInkWrapper aInk)
	{
		float[] lRGB = fillPreviews(aInk);
		return new RGBIcon(lRGB);
	}

	/**
	 * Builds the cache key; a null book gives a "null/" prefix through string concatenation. For
	 * example, process book and entry "C" give "process/C".
	 */
	private static String getIconKeyName(J_TInkWrapper aInk)
	{
		if (aInk == null)
			return null;
		String lKey = aInk.getColorBook() + "/";
		return lKey + (aInk.getColorBookEntry() != null ? aInk.getColorBookEntry() : aInk.getColorName());
	}

	/**
	 * Creates each icon once per key and reuses it afterwards, so a preview change on an ink with
	 * the same key does not show until the model is rebuilt.
	 */
	private Icon getInkIcon(J_TInkWrapper aInk)
	{
		String lName = getIconKeyName(aInk);
		Icon lIcon = iInkIcons.get(lName);
		if (lIcon == null)
		{
			lIcon = createIcon(aInk);
			if (lIcon != null)
			{
				iInkIcons.put(lName, lIcon);
			}
		}
		return lIcon;
	}

	/**
	 * Reads one ink from the legacy name-keyed hashtable layout and adds it as a row. A name that
	 * is not in the table returns null and adds nothing. The eighth element, or -1, is passed on
	 * as the row's replaced index.
	 */
	public J_TInkWrapper addInk(Hashtable<String, Vector> aBGInks, String aInkName)
	{
		Vector lData = aBGInks.get(aInkName);
		if (lData != null)
		{
			// Vector layout: 0 angle, 1 LPI, 2 dot shape, 3 selected, 4 entry, 5 book, 6 type, 7
			// index (as the tasks' own tickets hold it, e.g. the verification strips' 45, 150, "R",
			// true, "Black", "process", "normal"). Missing trailing elements get defaults: invalid
			// (negative infinity) screening, selected, -1.
			double lLPI = lData.size() <= 1 ? Double.NEGATIVE_INFINITY : (Double) lData.elementAt(1);
			double lAngle = lData.size() <= 0 ? Double.NEGATIVE_INFINITY : (Double) lData.elementAt(0);
			String lDotShape = lData.size() <= 2 ? null : (String) lData.elementAt(2);
			boolean lSelected = lData.size() <= 3 ? true : (Boolean) lData.elementAt(3);
			String lEntry = lData.size() <= 4 ? null : (String) lData.elementAt(4);
			String lBook = lData.size() <= 5 ? null : (String) lData.elementAt(5);
			String lType = lData.size() <= 6 ? null : (String) lData.elementAt(6);
			int lOrigIdx = lData.size() <= 7 ? -1 : (Integer) lData.elementAt(7);
			// The <null> marker means no book, so checkInkWithCms will look the book up.
			if (OPTION_NULL.equals(lBook))
			{
				lBook = null;
			}
			return addInk(aInkName, lEntry, lBook, lLPI, lAngle, lDotShape, lType, lSelected, lOrigIdx);
		}
		return null;
	}

	/**
	 * Adds a new ink, completing its book entry and book from the CMS.
	 * 
	 * @param aReplacedIdx
	 *          row index of the replacing ink, -1 if not replaced
	 * @return the added ink
	 */
	public J_TInkWrapper addInk(String aInkName, String aInkEntryName, String aInkBook, double aRuling, double aAngle, String aDotShape, String aInkType, boolean aBol, int aReplacedIdx)
	{
		// Builds a wrapper from the given values and completes it through checkInkWithCms. The -1
		// reference means every existing row counts in the duplicate-name check, and the ink is
		// then appended.
		J_TInkWrapper lNewInk = new J_TInkWrapper();
		lNewInk.setColorName(aInkName);
		lNewInk.setFrequency(aRuling);
		lNewInk.setAngle(aAngle);
		lNewInk.setSpotFunction(aDotShape);
		if (aInkEntryName != null)
			lNewInk.setColorBookEntry(aInkEntryName);
		if (aInkBook != null)
			lNewInk.setColorBook(aInkBook);
		if (aInkType != null)
			lNewInk.setColorType(aInkType);
		checkInkWithCms(lNewInk, -1);
		return addInk(lNewInk, aBol, aReplacedIdx);
	}

	/**
	 * Overridable factory for a blank row with DATA_SIZE slots.
	 */
	protected Object[] createInkRow()
	{
		return new Object[DATA_SIZE];
	}

	/**
	 * Appends a row. The original index is the row count before adding, so the third ink added
	 * gets 2; it matches the row position only while rows are appended in order.
	 */
	protected J_TInkWrapper addInk(J_TInkWrapper aNewInk, boolean aInkSelection, int aInkMergeIdx)
	{
		Object[] lData = createInkRow();
		lData[DATA_SELECTED] = aInkSelection;
		lData[DATA_INK] = aNewInk;
		lData[DATA_REPLACED] = aInkMergeIdx;
		// store original index
		lData[DATA_ORIG_IDX] = new BG_TUInt32(iInks.size());
		iInks.add(lData);
		return aNewInk;
	}

	/**
	 * Completes an ink from the CMS and stores its preview. Any exception in the lookups is
	 * printed and leaves the ink partly updated, with the steps done before the failure kept.
	 */
	private void checkInkWithCms(J_TInkWrapper aInk, int aRefInk)
	{
		String lInkName = aInk.getColorName();
		try
		{
			String lBookEntry = aInk.getColorBookEntry();
			String lBook = aInk.getColorBook();
			Double lOpacity = null;
			// Reads a "/n" or "/nn" suffix from the name so it can be re-attached to the display
			// name; it is 0 when there is no such suffix.
			int lPart = parseNameForNumber(lInkName);
			// The book lookup runs only for inks that have no book, and the type is set in the
			// same step: an opacity above 0.98 gives Opaque, otherwise Normal.
			if (lBook == null)
			{
				if (iOnlyBook)
				{
					// With iOnlyBook set, the preferred book is used and only the entry is looked
					// up from the name.
					lBook = iPreferredBook;
					lBookEntry = getCMSProxy().TIDB_GUINameToBGNameOfInk(lBook, lInkName);
				}
				else
				{
					// InkFindStandard returns the entry and book in its first two elements, and
					// optionally an opacity in the third.
					Vector lData = getCMSProxy().InkFindStandard(lInkName, iPreferredBook);
					if (lData.size() > 1)
					{
						lBookEntry = (String) lData.elementAt(0);
						lBook = (String) lData.elementAt(1);
					}
					lOpacity = lData.size() <= 2 || lData.elementAt(2) == null ? null : (Double) lData.elementAt(2);
				}
				if (lBookEntry == null || lBookEntry.length() == 0)
					lBookEntry = null;
				// A missing or empty book falls back to BOOK_DESIGNER.
				if (lBook == null || lBook.length() == 0)
					lBook = BOOK_DESIGNER;
				aInk.setColorBookEntry(lBookEntry);
				aInk.setColorBook(lBook);
				aInk.setColorType(lOpacity != null && lOpacity.doubleValue() > 0.98 ? EInkType.OPAQUE.toString() : EInkType.NORMAL.toString());
			}
			String lGuiName = null;
			// When an entry is known, the entry rather than the typed name is used for the
			// display-name lookup.
			if (lBookEntry != null)
			{
				lInkName = lBookEntry;
			}
			// Process inks named by letter or full name get the fixed display names without a CMS
			// call, so entry "k" gives "Black".
			if (BOOK_PROCESS.equals(lBook))
			{
				if ("c".equalsIgnoreCase(lInkName) || "cyan".equalsIgnoreCase(lInkName))
				{
					lGuiName = INK_NAME_CYAN;
				}
				else if ("m".equalsIgnoreCase(lInkName) || "magenta".equalsIgnoreCase(lInkName))
				{
					lGuiName = INK_NAME_MAGENTA;
				}
				else if ("y".equalsIgnoreCase(lInkName) || "yellow".equalsIgnoreCase(lInkName))
				{
					lGuiName = INK_NAME_YELLOW;
				}
				else if ("k".equalsIgnoreCase(lInkName) || "black".equalsIgnoreCase(lInkName))
				{
					lGuiName = INK_NAME_BLACK;
				}
				else
				{
					lGuiName = getCMSProxy().TIDB_BGNameToGUINameOfInk(lBook, lInkName);
				}
			}
			else
			{
				lGuiName = getCMSProxy().TIDB_BGNameToGUINameOfInk(lBook, lInkName);
			}
			// add part to gui name if number is found at the end of binding name
			if (lPart != 0)
				lGuiName = lGuiName + "/" + lPart;
			// aRefInk is the row being edited, so a row is not counted as a clash with its own old
			// name; -1 checks against all rows.
			lGuiName = checkDuplicateColorName(lGuiName, aRefInk);
			aInk.setColorName(lGuiName);
			Vector lColors = null;
			if (lBookEntry != null)
			{
				// A preview is fetched only when an entry exists, and it is stored on the ink in
				// addPreview's string form.
				lColors = sCMSProxy.GetPreviewForInk(lBookEntry, lBook, PREVIEW_TYPE);
			}
			if (lColors != null)
			{
				float[] lPreviews = new float[lColors.size()];
				for (int i = 0; i < lColors.size(); i++)
				{
					lPreviews[i] = ((Double) lColors.get(i)).floatValue();
				}
				// store previews in ink for later and improved use (time, cpu power)
				aInk.setColorsRGB(addPreview(lPreviews));
			}
		}
		catch (Exception rTXR)
		{
			rTXR.printStackTrace();
		}
	}

	/**
	 * Returns the number after a final "/" when one or two characters follow it. For example,
	 * "Red/3" gives 3 and "Red/12" gives 12, while "Red/abc", names without a slash and names
	 * shorter than two characters give 0.
	 */
	private static int parseNameForNumber(String aName)
	{
		int lInd = 0;
		int lLength = 0;
		int lRes = 0;
		String lNum = "";
		if (aName.length() >= 2)
		{
			lInd = aName.lastIndexOf("/");
			if (lInd == aName.length() - 2)
			{
				lNum = aName.substring(aName.length() - 1, aName.length());
				lLength = 1;
			}
			else if (lInd == aName.length() - 3)
			{
				lNum = aName.substring(aName.length() - 2, aName.length());
				lLength = 2;
			}
			try
			{
				lRes = Integer.parseInt(lNum);
				if (lLength == 1)
				{
					aName.substring(0, aName.length() - 2);
				}
				else if (lLength == 2)
				{
					aName.substring(0, aName.length() - 3);
				}
			}
			catch (Exception rTXR)
			{
				lRes = 0;
			}

		}
		return lRes;
	}

	/**
	 * Makes the name unique among rows other than aRefInk by adding or increasing a "/n" suffix,
	 * and calls itself until no row matches. For example, with "Red" and "Red/1" present, "Red"
	 * first becomes "Red/1", which matches, so it becomes "Red/2".
	 */
	private String checkDuplicateColorName(String aName, int aRefInk)
	{
		int lInd = 0;
		boolean lDuplicateFound = false;
		for (int i = 0; i < iInks.size(); i++)
		{
			if (i == aRefInk)
				continue;
			String lExistingName = ((J_TInkWrapper) iInks.get(i)[DATA_INK]).getColorName();
			if (aName.equals(lExistingName))
			{
				lDuplicateFound = true;
				lInd = lExistingName.lastIndexOf("/");
				if (lInd != -1 && (lInd == lExistingName.length() - 2 || lInd == lExistingName.length() - 3))
				{
					Integer lSpotId = new Integer(1 + Integer.parseInt(lExistingName.substring(lInd + 1, lExistingName.length())));
					String lSpotIdString = lSpotId.toString();
					aName = aName.substring(0, lInd) + "/" + lSpotIdString;
				}
				else
				{
					aName = aName + "/1";
				}
				break;
			}
		}
		if (lDuplicateFound)
		{
			return checkDuplicateColorName(aName, aRefInk);
		}
		return aName;
	}

	/**
	 * Returns the name as given; findTheSameInk and similarInksReplaced compare whole display
	 * names through it.
	 */
	private static String getJustInkName(String aName)
	{
		return aName;
	}

	/**
	 * True when any row is merged into aRow, that is, when aRow is a parent.
	 */
	protected boolean isTargetReplacedBy(int aRow)
	{
		for (int i = 0; i < iInks.size(); i++)
		{
			if (aRow == ((Integer) iInks.get(i)[DATA_REPLACED]).intValue())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks run in order and the first one that fails decides: disabled ink type, licence for the
	 * screening columns, protected leading rows, empty name, then the per-column editable flags.
	 * The selection column also depends on the selection mode: a selected parent with a selected
	 * child cannot be unticked in PREVENT_PARENT_INK_DESELECTION, and a merged child cannot be
	 * toggled in PARENT_CHILD.
	 */
	@Override
	public boolean isCellEditable(int aRow, int aCol)
	{
		int lCol = getColumnIdx(aCol);
		if (!isRowEnabled(aRow))
		{
			return false;
		}
		if (((lCol == ANGLE || lCol == RULING || lCol == DOTSHAPE) && !isLicensed()))
			return false;
		if (aRow < iDisabledRows && (lCol == NAME || lCol == BOOK))
			return false;
		// Cells other than NAME stay locked until view column 1 of the row has a value, so padding
		// rows past the held inks accept only a name.
		if (lCol != NAME && getValueAt(aRow, 1) == null)
			return false;
		if ((lCol == BOOK) && !iBookEditable)
			return false;
		if ((lCol == NAME || lCol == BOOK || lCol == PRINTING_METHOD) && !iInkEditable)
			return false;
		if (lCol == DOTSHAPE && !iDotShapeEditable)
			return false;
		if ((lCol == ANGLE || lCol == RULING || lCol == DOTSHAPE) && !iScreeningEditable)
			return false;
		if ((lCol == TYPE && !iInkTypeEditable))
			return false;
		// A row that other rows are merged into cannot itself be merged.
		if ((lCol == REPLACED && (isTargetReplacedBy(aRow) || !iMergeColEditable)))
			return false;
		if (lCol == SELECTED)
		{
			if (!iInkSelectable)
				return false;
			// This point is reached only for existing rows, because the empty-name check above
			// already refused SELECTED cells on padding rows.
			Object[] lRow = iInks.get(aRow);
			switch (iInkSelectionMode)
			{
				case PREVENT_PARENT_INK_DESELECTION:
				{
					if (isTargetReplacedBy(aRow) && (Boolean) getInkSelected(lRow) && !isDeselectionAllowed(aRow))
						return false;
					break;
				}
				case PARENT_CHILD:
				{
					Integer lParent = (Integer) lRow[DATA_REPLACED];
					if (lParent != null && lParent >= 0)
						return false;
					break;
				}
				default:
				{
					break;
				}
			}
			return true;
		}
		
		return true;
	}

	/**
	 * Writing to a padding row first appends blank, selected inks until that row exists. Every
	 * path except the name-deletion path ends with fireTableDataChanged, so the whole table
	 * repaints after any edit.
	 */
	@Override
	public void setValueAt(Object aValue, int aRow, int aCol)
	{
		int lCol = getColumnIdx(aCol);
		System.out.println("TGC_InkTableModel: setValueAt: row " + aRow + "; col " + lCol);
		while (aRow >= iInks.size())
		{
			addInk(new J_TInkWrapper(), true, -1);
		}
		Object[] lRow = iInks.get(aRow);
		J_TInkWrapper lInk = (J_TInkWrapper) lRow[DATA_INK];
		switch (lCol)
		{
		case SELECTED:
			if (aValue instanceof Boolean)
			{
				lRow[DATA_SELECTED] = aValue;
				Boolean lSelected = (Boolean) aValue;
				// REMERGE_ON_PARENT_INK_DESELECTION repoints the children only when a row is
				// unticked. REMERGE_ON_INK_SELECTION also regroups when a row is ticked.
				// PARENT_CHILD copies the new state to every child. PREVENT_PARENT_INK_DESELECTION
				// ticks the parent of a newly ticked child and notifies listeners. FREE does
				// nothing more.
				if (iInkSelectionMode == EInkSelectionMode.REMERGE_ON_PARENT_INK_DESELECTION)
				{
					if (!lSelected)
					{
						reevaluateReplacedOnInkDeselection(aRow);
					}
				}
				else if (iInkSelectionMode == EInkSelectionMode.REMERGE_ON_INK_SELECTION)
				{
					if (lSelected)
					{
						reevaluateReplacedOnInkSelection(aRow);
					}
					else
					{
						reevaluateReplacedOnInkDeselection(aRow);
					}
				}
				else if (iInkSelectionMode == EInkSelectionMode.PARENT_CHILD)
				{
					setChildInksSelected(lSelected, aRow);
				}
				else if (iInkSelectionMode == EInkSelectionMode.PREVENT_PARENT_INK_DESELECTION)
				{
					if (lSelected)
					{
						assureParentInkSelection(aRow, true);
					}
				}
			}
			break;
		case NAME:
			// An empty name deletes the row instead of renaming it and returns at once; deleteRow
			// fires its own event.
			String lValue;
			if (aValue instanceof JLabel)
			{
				lValue = ((JLabel) aValue).getText();
			}
			else
				lValue = aValue != null ? aValue.toString() : "";
			if (lValue.isEmpty())
			{
				deleteRow(aRow);
				return;
			}
			lInk.setColorName(lValue);
			// Clearing the entry and book makes checkInkWithCms look the new name up afresh, which
			// picks a book and sets the type again.
			lInk.setColorBookEntry(null);
			lInk.setColorBook(null);
			checkInkWithCms(lInk, aRow);
			break;
		case BOOK:
			// The editor supplies a display name, which is mapped back to the internal book name
			// before the ink is resolved again.
			lValue = getBgBookName((String) aValue);
			lInk.setColorBook(lValue);
			checkInkWithCms(lInk, aRow);
			break;
		case RULING:
			setFrequency(lInk, aValue);
			break;
		case ANGLE:
			setAngle(lInk, aValue);
			break;
		case DOTSHAPE:
			setDotshape(lInk, aValue);
			break;
		case REPLACED:	
			// The combo item is an Object[] whose first element is the parent row as an Integer
			// (see ReplacedByComboModel); null unmerges the row. Only a real change moves the row.
			Object lOld = lRow[DATA_REPLACED];
			lRow[DATA_REPLACED] = aValue != null ? ((Object[])aValue)[0] : -1;
			if (!lRow[DATA_REPLACED].equals(lOld))
			{
				// Passing an Integer selects the overload that rebuilds all rows and places this
				// row last among its siblings.
				rearrangeRows(Integer.valueOf(aRow));
			}
			break;
		case TYPE:
			String lStr = (String) aValue;
			lInk.setColorType(lStr);
			break;
		case PRINTING_METHOD:
			String lStr1 = (String) aValue;
			lInk.setPrintingMethod(lStr1);
			break;
		default:
			;
		}
		fireTableDataChanged();
	}

	/**
	 * Removes one row and fires a deletion event. Indexes outside the held rows are ignored.
	 */
	private void deleteRow(int aRow) 
	{
		if (aRow < 0 || aRow >= iInks.size())
			return;
		iInks.remove(aRow);
		fireTableRowsDeleted(aRow, aRow);
	}
	
	/**
	 * Non-numbers and negative infinity mark the ruling as invalid. Any other value is converted
	 * from the user's unit to lpi and clamped to 1 to 2540.
	 */
	private void setFrequency(J_TInkWrapper aInk, Object aValue)
	{
		if (aValue instanceof Number && !aValue.equals(Double.NEGATIVE_INFINITY))
		{
			double lVal = TGC_NumericUnitEditField.convertValue("ruling", ((Number)aValue).doubleValue(), iRulingUnit, "lpi");

			if (lVal < RULING_MIN)
				lVal = RULING_MIN;
			if (lVal > RULING_MAX)
				lVal = RULING_MAX;
			aInk.setFrequency(lVal);
		}
		else
			aInk.setFrequency(Double.NEGATIVE_INFINITY);
	}
	
	/**
	 * Same pattern for angles, clamped to -360 to 360 without unit conversion; for example, 400 is
	 * stored as 360.
	 */
	private static void setAngle(J_TInkWrapper aInk, Object aValue)
	{
		if (aValue instanceof Number && !aValue.equals(Double.NEGATIVE_INFINITY))
		{
			double lVal = ((Number)aValue).doubleValue();
			if (lVal < ANGLE_MIN)
				lVal = ANGLE_MIN;
			if (lVal > ANGLE_MAX)
				lVal = ANGLE_MAX;
			aInk.setAngle(lVal);
		}
		else
			aInk.setAngle(Double.NEGATIVE_INFINITY);
	}

	/**
	 * Null, empty or blank input clears the dot shape; any other value is stored trimmed.
	 */
	private static void setDotshape(J_TInkWrapper aInk, Object aValue)
	{
		String lValue = aValue != null ? aValue.toString().trim() : "";
		aInk.setSpotFunction(lValue.isEmpty() ? null : lValue);
	}
	
	public double getDefaultRuling()
	{
		return iDefaultRuling;
	}

	public void setDefaultRuling(double aDefaultRuling)
	{
		iDefaultRuling = aDefaultRuling;
	}

	public double getDefaultAngle()
	{
		return iDefaultAngle;
	}

	public void setDefaultAngle(double aDefaultAngle)
	{
		iDefaultAngle = aDefaultAngle;
	}

	public String getDefaultDotshape()
	{
		return iDefaultDotshape;
	}

	public void setDefaultDotshape(String aDefaultDotShape)
	{
		iDefaultDotshape = aDefaultDotShape;
	}

	public void setPreferredBook(String aBook)
	{
		iPreferredBook = aBook;
	}

	public void setOnlyBook(boolean aOnly)
	{
		iOnlyBook = aOnly;
	}

	public void setMergeType(EMergeType aType)
	{
		iMergeType = aType;
		determineInkSelectionMode();
	}
	
	public EMergeType getMergeType()
	{
		return iMergeType;
	}

	/**
	 * Reads the user's RULING_UNIT preference into the shared field and repaints, because the
	 * ruling cells show converted values.
	 */
	public void resetRulingUnit()
	{
		iRulingUnit = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "RULING_UNIT");
		fireTableDataChanged();
	}

	public static String getRulingUnit()
	{
		return iRulingUnit;
	}

	/**
	 * Localised degree unit that getInksWithoutScreens appends to angles in screening summaries.
	 */
	public static String getAngleUnit()
	{
		return TGC_NumericUnitEditField.getLocalizedUnit("degree");
	}

	/**
	 * A null ink, or one with no entry, name or book, counts as empty, and setInks drops it.
	 */
	protected boolean emptyInk(J_TInkWrapper aInk)
	{
		if (aInk == null)
			return true;
		return aInk.getColorBookEntry() == null && aInk.getColorName() == null && aInk.getColorBook() == null;
	}

	/**
	 * Rebuilds the snapshot with cloned inks, copied original indexes and the same selection and
	 * merge values. The screening list slots are left empty in the copies.
	 */
	private void createOriginalInks()
	{
		iOriginalInks.clear();
		for (Object[] aRow : iInks)
		{
			Boolean lSelection = (Boolean) aRow[DATA_SELECTED];
			J_TInkWrapper lInk = (J_TInkWrapper) aRow[DATA_INK];
			Integer lReplacedIdx = (Integer) aRow[DATA_REPLACED];
			BG_TUInt32 lIdx = (BG_TUInt32) aRow[DATA_ORIG_IDX];
			Object[] lData = new Object[aRow.length];
			lData[DATA_SELECTED] = lSelection;
			lData[DATA_INK] = lInk.clone();
			lData[DATA_REPLACED] = lReplacedIdx;
			lData[DATA_ORIG_IDX] = lIdx != null ? new BG_TUInt32(lIdx) : null; //clone
			iOriginalInks.add(lData);
		}
	}

	/**
	 * Adds a list of inks
	 * 
	 * @param aInkList
	 *          Vector of Object[], containing a boolean selection flag, a J_TInkWrapper and an optional replaced ink Integer in idx 0, 1 and 2 respectively
	 */
	public void setInks(Vector<Object[]> aInkList)
	{
		// Replaces all rows and skips empty inks, with selection defaulting to true and the
		// replaced index to -1. Original indexes are assigned by position among the kept inks, and
		// the snapshot is taken once all rows are in.
		iInks.clear();
		for(int i=0; i<aInkList.size(); i++)
		{
			Object[] lInkInfos = aInkList.elementAt(i);
			Boolean lSelected = (Boolean) lInkInfos[DATA_SELECTED];
			J_TInkWrapper lInk = (J_TInkWrapper) lInkInfos[DATA_INK];
			Integer lReplaced = null;
			if (lInkInfos.length > DATA_REPLACED)
			{
				lReplaced = (Integer) lInkInfos[DATA_REPLACED];
			}
			if (lInk != null && !emptyInk(lInk))
			{
				addInk(checkOldPantoneBooks(lInk), lSelected != null ? lSelected.booleanValue() : true, lReplaced != null ? lReplaced.intValue() : -1);
			}
		}
		createOriginalInks();
	}

	/**
	 * For an ink with the legacy book name and an entry, switches to BOOK_PMS1000C and refreshes
	 * the display name from the CMS. If the CMS call fails, the ink is returned unchanged.
	 */
	private static J_TInkWrapper checkOldPantoneBooks(J_TInkWrapper aInk)
	{
		String lBookName = aInk.getColorBook();
		String lInkName = aInk.getColorBookEntry();
		if ("PANTONE".equals(lBookName) && lInkName != null)
		{
			try
			{
				lBookName = BOOK_PMS1000C;
				String lGUIName = getCMSProxy().TIDB_BGNameToGUINameOfInk(lBookName, lInkName);
				aInk.setColorBook(lBookName);
				aInk.setColorName(lGUIName);
			}
			catch (Exception rTXR)
			{
				rTXR.printStackTrace();
			}
		}
		return aInk;
	}

	/**
	 * Shallow copy: the vector is new, but the row arrays and inks are shared, so changes to them
	 * alter the model.
	 */
	public Vector<Object[]> getInks()
	{
		return (Vector<Object[]>) iInks.clone();
	}

	// Ink calculation
	
	boolean isDevice()
	{
		// Asks the ink selection whether the options belong to a device; it is false when there is
		// no options model.
		return iOptionsModel == null ? false : iOptionsModel.getInkSelection().isDevice();
	}
	
	boolean isImagingEngine()
	{
		return iIsImagingEngine;
	}
	
	/**
	 * True for any name other than Cyan, Magenta, Yellow or Black (ignoring case), so updateOld
	 * does not add those four a second time.
	 */
	private static boolean isOtherInk(String aInkName)
	{
		return !(aInkName.equalsIgnoreCase(INK_NAME_CYAN) | aInkName.equalsIgnoreCase(INK_NAME_MAGENTA) | aInkName.equalsIgnoreCase(INK_NAME_YELLOW) | aInkName.equalsIgnoreCase(INK_NAME_BLACK));
	}

	/**
	 * Only the Default pseudo ink is ever filtered, and only when its vector is shorter than seven
	 * elements.
	 */
	protected boolean isInkValid(Vector aData, String aInkName)
	{
		return !INK_NAME_DEFAULT.equalsIgnoreCase(aInkName) || aData.size() >= 7;
	}

	/**
	 * In the legacy layout the process inks are added first in the fixed order C, M, Y, K, then
	 * the remaining names in hashtable iteration order, which is unspecified.
	 */
	private void updateOld(Hashtable<String, Vector> aData)
	{
		addInk(aData, INK_NAME_CYAN);
		addInk(aData, INK_NAME_MAGENTA);
		addInk(aData, INK_NAME_YELLOW);
		addInk(aData, INK_NAME_BLACK);
		for (String lInkName : aData.keySet())
		{
			if (isInkValid(aData.get(lInkName), lInkName) && isOtherInk(lInkName))
			{
				addInk(aData, lInkName);
			}
		}
	}

	/**
	 * Rebuilds the rows from the option named by iOptionName. A Hashtable option is the legacy
	 * layout; otherwise it is a Vector of groups, each a Vector of ink maps whose first map is the
	 * parent and whose later maps are merged into it. Afterwards the snapshot is taken and the dot
	 * shape list refreshed.
	 */
	public void update()
	{
		if (iOptionsModel == null)
			return;
		iInks.clear();
		Object lOption = iOptionsModel.getOption(iOptionName);
		if (lOption instanceof Hashtable)
		{
			updateOld((Hashtable<String, Vector>) lOption);
		}
		else
		{
			Vector lEntries = (Vector) lOption;
			for (int i = 0; i < lEntries.size(); i++)
			{
				Vector lItem = (Vector) lEntries.elementAt(i);
				// Row index that the group's first ink will get; the later inks of the group point
				// at it.
				int origin = iInks.size();
				for (int j = 0; j < lItem.size(); j++)
				{
					Hashtable<String, Object> lInkMap = (Hashtable<String, Object>) lItem.elementAt(j);
					Object[] lInkData = translateInk(lInkMap, true);
					// For example, groups [[A], [B, C]] give rows A, B, C, with C's replaced index
					// set to 1.
					if (j > 0)
					{
						lInkData[DATA_REPLACED] = origin;
					}
					iInks.add(lInkData);
				}
			}
		}
		createOriginalInks();
		if (iDotShapeModel != null)
		{
			iDotShapeModel.update();
		}
		fireTableDataChanged();
	}
	
	/**
	 * Recomputes each row's selection from the ticket, preferring the INKS_ORIGINAL option over
	 * the current one. The ticket map is found by original index, or, when indexes are ignored, by
	 * entry, book and screening. Rows without a matching map end up unselected.
	 */
	private void setBasicSelection()
	{
		if (iOptionsModel == null)
			return;
		Object lOption = iOptionsModel.getOption(iOptionName);
		if (!(lOption instanceof Vector))
			return;
		Vector lOrigInks = (Vector) iOptionsModel.getOption(INKS_ORIGINAL);
		for (Object[] aRow : iInks)
		{
			J_TInkWrapper lInk = (J_TInkWrapper) aRow[DATA_INK];
			Boolean lSelection = null;
			if (iIgnoreInkIndex)
			{
				if (lOrigInks != null)
				{
					lSelection = findTicketInk(lOrigInks, lInk, true) != null;
				}
				else
				{
					lSelection = findTicketInk((Vector) lOption, lInk, iOptionsModel.isPersistedTicket()) != null;
				}
			}
			else
			{
				if (lOrigInks != null)
				{
					Hashtable lMap = findTicketInk(lOrigInks, ((Number) aRow[DATA_ORIG_IDX]).intValue());
					if (lMap != null)
					{
						lSelection = isSelected(lMap, lInk, true);
					}
				}
				else
				{
					Number lIdx = (Number) aRow[DATA_ORIG_IDX];
					Hashtable lMap = findTicketInk((Vector) lOption, lIdx.intValue());
					if (lMap != null)
					{
						lSelection = isSelected(lMap, lInk, iOptionsModel.isPersistedTicket());
					}
				}
			}
			aRow[DATA_SELECTED] = lSelection != null ? lSelection.booleanValue() : false;
		}
	}
	
	/**
	 * Depth-first search through nested vectors for the first map whose InkNr equals aInkNr; it
	 * returns null when none does.
	 */
	private static Hashtable<String, Object> findTicketInk(Vector aOptions, int aInkNr)
	{	for (int i = 0; i < aOptions.size(); i++)
		{
			Object lItem = aOptions.get(i);
			if (lItem instanceof Vector)
			{
				Hashtable lMap = findTicketInk((Vector)lItem, aInkNr);
				if (lMap != null)
				{
					return lMap;
				}
			}
			else if (lItem != null)
			{
				Hashtable lMap = (Hashtable<String, Object>) lItem;
				Number lIdx = (Number) lMap.get(INK_HASH_ORIG_IDX);
				if (lIdx != null && aInkNr == lIdx.intValue())
				{
					return lMap;
				}
			}
		}
		return null;
	}
	
	/**
	 * Depth-first search through nested vectors for a map with the same entry and book, and also
	 * the same ruling and angle when aBol is set. A missing ruling or angle in the map is compared
	 * as negative infinity.
	 */
	private static Hashtable<String, Object> findTicketInk(Vector aOptions, J_TInkWrapper aInk, boolean aBol)
	{	for (int i = 0; i < aOptions.size(); i++)
		{
			Object lItem = aOptions.get(i);
			if (lItem instanceof Vector)
			{
				Hashtable lMap = findTicketInk((Vector)lItem, aInk, aBol);
				if (lMap != null)
				{
					return lMap;
				}
			}
			else if (lItem instanceof Hashtable)
			{
				Hashtable lMap = (Hashtable<String, Object>) lItem;
				if (aBol)
				{
					double lFreq = lMap.get(INK_HASH_RULING)!=null ? (Double) lMap.get(INK_HASH_RULING) : Double.NEGATIVE_INFINITY;
					double lAngle = lMap.get(INK_HASH_ANGLE)!=null ? (Double) lMap.get(INK_HASH_ANGLE) : Double.NEGATIVE_INFINITY;
					if (aInk.getColorBookEntry().equals(lMap.get(INK_HASH_NAME)) && compareInkBooks(aInk, lMap) && aInk.getFrequency() == lFreq && aInk.getAngle() == lAngle)
					{
						return lMap;
					}
				}
				else
				{
					if (aInk.getColorBookEntry().equals(lMap.get(INK_HASH_NAME)) && compareInkBooks(aInk, lMap))
					{
						return lMap;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Applies the same comparison as findTicketInk to a single map.
	 */
	private static boolean isSelected(Hashtable<String, Object> aData, J_TInkWrapper aInk, boolean aUseFreqAndAngle)
	{
		if (aUseFreqAndAngle)
		{
			double lFreq = aData.get(INK_HASH_RULING)!=null ? (Double) aData.get(INK_HASH_RULING): Double.NEGATIVE_INFINITY;
			double lAngle = aData.get(INK_HASH_ANGLE)!=null ? (Double) aData.get(INK_HASH_ANGLE) : Double.NEGATIVE_INFINITY;
			return aInk.getColorBookEntry().equals(aData.get(INK_HASH_NAME)) && aInk.getFrequency() == lFreq && aInk.getAngle() == lAngle && compareInkBooks(aInk, aData);
		}
		else
		{
			return aInk.getColorBookEntry().equals(aData.get(INK_HASH_NAME)) && compareInkBooks(aInk, aData);
		}
	}
	
	/**
	 * Applies the ticket option to rows already calculated from files. Without a Vector option
	 * every row is selected except technical and varnish rows, which follow HideTechs and
	 * HideVarnish. Otherwise selections, merge groups and screening come from the ticket, any
	 * InkRemapInfo entries are applied on top, and the rows are regrouped.
	 */
	public void ticket2JobInks()
	{
		if (iOptionsModel == null)
			return;
		Object lInkOption = iOptionsModel.getOption(iOptionName);
		if (!(lInkOption instanceof Vector))
		{
			Object lOpt = iOptionsModel.getOption("HideTechs");
			// A missing HideTechs leaves technical inks unselected, while a missing HideVarnish
			// selects varnish inks; HideTechs set to true also gives false.
			boolean lTechs = lOpt != null ? !(Boolean) lOpt : false;
			lOpt = iOptionsModel.getOption("HideVarnish");
			boolean lVarnish = lOpt != null ? !(Boolean) lOpt : true;
			for (Object[] aVec : iInks)
			{
				String lType = ((J_TInkWrapper) aVec[DATA_INK]).getColorType();
				if (EInkType.TECHNICAL.toString().equals(lType))
				{
					// Technical
					aVec[DATA_SELECTED] = lTechs;
				}
				else if (EInkType.VARNISH.toString().equals(lType))
				{
					// Varnish
					aVec[DATA_SELECTED] = lVarnish;
				}
				else
				{
					aVec[DATA_SELECTED] = true;
				}
			}
		}
		else
		{
			setBasicSelection();
			Vector aInkMap = (Vector) lInkOption;
			Vector lReplacing = new Vector();
			for (int i = 0; i < aInkMap.size(); i++)
			{
				Vector aInkItem = (Vector) aInkMap.elementAt(i);
				if (aInkItem != null)
				{
					// The reference is the row of the group's first ticket ink. It stays -1 when
					// that ink is not found among the rows, which leaves the others in the group
					// unmerged.
					int lReference = -1;
					for (int j = 0; j < aInkItem.size(); j++)
					{
						Hashtable aInkData = (Hashtable) aInkItem.elementAt(j);
						int lInkIdx = findInk(aInkData);
						if (lInkIdx >= 0)
						{
							Object[] lData = iInks.elementAt(lInkIdx);
							// Both sides are Integers here, so equals compares values; a merge
							// that is already in place is not recorded again.
							if (!lData[DATA_REPLACED].equals(lReference))
							{
								lData[DATA_REPLACED] = lReference;
								if (lReference >= 0)
								{
									lReplacing.add(lInkIdx);
								}
							}
							// The ticket can only clear a selection that setBasicSelection left
							// on; it never sets one.
							if ((Boolean) lData[DATA_SELECTED] && aInkData.containsKey(INK_HASH_SELECTED))
							{
								lData[DATA_SELECTED] = ((Integer) aInkData.get(INK_HASH_SELECTED)) != 0 ? true : false;
							}
							if (j == 0)
							{
								lReference = lInkIdx;
							}
							if (isScreeningEditable()) // screening is to be refreshed
							{
								// Without an overrule flag, take over screening values that differ from the original inks;
								// otherwise take over the ticket's screening when overrule is set
								J_TInkWrapper lInk = (J_TInkWrapper) lData[DATA_INK];
								Vector lOrigInks = (Vector) iOptionsModel.getOption(INKS_ORIGINAL);
								Object lOverrule = aInkData.get(INK_HASH_GUI_OVERRULE_SCREENING);
								if (lOrigInks != null && lOverrule == null)
								{
									// Applies only while the row still matches its original ticket
									// ink in entry, book, ruling and angle, so a row already
									// edited away from it keeps its own values.
									Hashtable lOrigInk = findTicketInk(lOrigInks, ((Number) lData[DATA_ORIG_IDX]).intValue());
									if (lOrigInk != null && isSelected(lOrigInk, lInk, true))
									{
										if (aInkData.get(INK_HASH_RULING) != null && !aInkData.get(INK_HASH_RULING).equals(lOrigInk.get(INK_HASH_RULING)))
											lInk.setFrequency((Double) aInkData.get(INK_HASH_RULING));
										if (aInkData.get(INK_HASH_ANGLE) != null && !aInkData.get(INK_HASH_ANGLE).equals(lOrigInk.get(INK_HASH_ANGLE)))
											lInk.setAngle((Double) aInkData.get(INK_HASH_ANGLE));
										if (aInkData.get(INK_HASH_DOTSHAPE) != null && !aInkData.get(INK_HASH_DOTSHAPE).equals(lOrigInk.get(INK_HASH_DOTSHAPE)))
											lInk.setSpotFunction((String) aInkData.get(INK_HASH_DOTSHAPE));
									}
								}
								else
								{
									// The flag may arrive as an Integer, where a value above zero
									// means true, or as the Boolean that save writes.
									boolean lOverruleInt = false;
									if (lOverrule instanceof Integer) 
									{
										lOverruleInt = ((Integer)lOverrule) > 0;
									}
									else if (lOverrule == null)
									{
										lOverruleInt = false;
									}
									else 
									{
										lOverruleInt = (Boolean) lOverrule;
									}
									if (lOverruleInt)
									{
										if (aInkData.get(INK_HASH_RULING) != null)
											lInk.setFrequency((Double) aInkData.get(INK_HASH_RULING));
										if (aInkData.get(INK_HASH_ANGLE) != null)
											lInk.setAngle((Double) aInkData.get(INK_HASH_ANGLE));
										if (aInkData.get(INK_HASH_DOTSHAPE) != null)
											lInk.setSpotFunction((String) aInkData.get(INK_HASH_DOTSHAPE));
									}
								}
							}
						}
					}
				}
			}
			// InkRemapInfo entries override the screening of matched rows without further checks,
			// and a missing dot shape there clears the row's dot shape. save removes this option.
			Object lInkExtraOption = iOptionsModel.getOption("InkRemapInfo");
			if (lInkExtraOption != null)
			{
				Vector lEntries = (Vector) lInkExtraOption;
				for (int i = 0; i < lEntries.size(); i++)
				{
					Hashtable aInkData = (Hashtable) lEntries.elementAt(i);
					int lInkIdx = findInk(aInkData);
					if (lInkIdx >= 0)
					{
						Object[] lData = iInks.elementAt(lInkIdx);
						J_TInkWrapper aInk = (J_TInkWrapper) lData[DATA_INK];
						if (aInkData.get(INK_HASH_RULING) != null)
							aInk.setFrequency((Double) aInkData.get(INK_HASH_RULING));
						if (aInkData.get(INK_HASH_ANGLE) != null)
							aInk.setAngle((Double) aInkData.get(INK_HASH_ANGLE));
						aInk.setSpotFunction((String) aInkData.get(INK_HASH_DOTSHAPE));
					}
				}
			}
			// Regroups the rows so that each parent is followed by its children, and renumbers the
			// references.
			rearrangeRows();
		}
		if (iDotShapeModel != null)
		{
			iDotShapeModel.update();
		}
		fireTableDataChanged();
	}

	/**
	 * Builds the ticket map for one row. The entry falls back to the display name, the book type
	 * is derived from the book, RGB is written only when all three preview parts are known, the
	 * selection becomes 1 or 0, and a missing original index is written as 0.
	 */
	private Hashtable<String, Object> translateInk(Object[] aData, double aDefLPI, double aDefAngle, String aDefDotShape)
	{
		Hashtable<String, Object> aMap = new Hashtable<String, Object>();
		J_TInkWrapper lInk = (J_TInkWrapper) aData[DATA_INK];
		aMap.put(INK_HASH_GUI_NAME, lInk.getColorName());
		aMap.put(INK_HASH_NAME, lInk.getColorBookEntry() != null ? lInk.getColorBookEntry() : lInk.getColorName());
		if (lInk.getColorBook() != null)
		{
			String lBook = lInk.getColorBook();
			aMap.put(INK_HASH_BOOK, lBook);
			if (BOOK_PROCESS.equals(lBook))
			{
				aMap.put(INK_HASH_BOOK_TYPE, INK_HASH_BOOK_TYPE_PROCESS);
			}
			else if (BOOK_PMS1000C.equals(lBook))
			{
				aMap.put(INK_HASH_BOOK_TYPE, INK_HASH_BOOK_TYPE_PANTONE);
			}
			else
			{
				aMap.put(INK_HASH_BOOK_TYPE, INK_HASH_BOOK_TYPE_DESIGNER);
			}
		}
		else
		{
			aMap.put(INK_HASH_BOOK_TYPE, INK_HASH_BOOK_TYPE_DESIGNER);
			aMap.put(INK_HASH_BOOK, "");
		}
		if (lInk.getColorType() != null)
		{
			aMap.put(INK_HASH_TYPE, lInk.getColorType());
		}
		// In imaging-engine mode invalid screening values are left out. Otherwise the defaults
		// passed in by save fill them, so an invalid angle with default 45 is saved as 45.
		if (isImagingEngine())
		{
			if (lInk.isValidFrequency())
				aMap.put(INK_HASH_RULING, lInk.getFrequency());
			if (lInk.isValidAngle())
				aMap.put(INK_HASH_ANGLE, lInk.getAngle());
			if (lInk.getSpotFunction() != null)
				aMap.put(INK_HASH_DOTSHAPE, lInk.getSpotFunction());
		}
		else
		{
			aMap.put(INK_HASH_RULING, lInk.isValidFrequency() ? lInk.getFrequency() : aDefLPI);
			aMap.put(INK_HASH_ANGLE, lInk.isValidAngle() ? lInk.getAngle() : aDefAngle);
			aMap.put(INK_HASH_DOTSHAPE, lInk.getSpotFunction() != null ? lInk.getSpotFunction() : aDefDotShape);
		}
		float[] lRGB = translatePreview(lInk.getColorsRGB());
		if (lRGB[0] >= 0 && lRGB[1] >= 0 && lRGB[2] >= 0)
		{
			aMap.put(INK_HASH_R, lRGB[0]);
			aMap.put(INK_HASH_G, lRGB[1]);
			aMap.put(INK_HASH_B, lRGB[2]);
		}
		Boolean lBol = (Boolean) aData[DATA_SELECTED];
		aMap.put(INK_HASH_SELECTED, lBol ? 1 : 0);
		BG_TUInt32 lIndex = (BG_TUInt32) aData[DATA_ORIG_IDX];
		aMap.put(INK_HASH_ORIG_IDX, lIndex!=null ? lIndex : new BG_TUInt32(0L));
		if (lInk.getPrintingMethod() != null)
		{
			aMap.put(INK_HASH_PRINTING_METHOD, lInk.getPrintingMethod());
		}
		return aMap;
	}

	/**
	 * Builds a row from a ticket or plug-in map. The book comes from Book, else from the book
	 * type. When BookEntry is present, Color is the display name; otherwise Color is the entry and
	 * the display name comes from GUIInkName or a CMS lookup. Missing screening becomes negative
	 * infinity, and the replaced index starts at -1.
	 */
	private Object[] translateInk(Hashtable<String, Object> aData, boolean aDefSelection)
	{
		Object[] lData = createInkRow();
		J_TInkWrapper lInk = new J_TInkWrapper();
		Object lObj = aData.get(INK_HASH_SELECTED);
		if (lObj instanceof Integer)
		{
			// The selection may arrive as Integer 0 or 1 or as a Boolean; when it is absent,
			// aDefSelection is used.
			lObj = ((Integer) lObj).intValue() != 0;
		}
		lData[DATA_SELECTED] = lObj != null ? lObj : aDefSelection;
		// Kept as the map holds it, which may be null.
		lData[DATA_ORIG_IDX] = aData.get(INK_HASH_ORIG_IDX);
		lData[DATA_REPLACED] = -1;
		lData[DATA_INK] = lInk;
		lData[DATA_RULINGS] = aData.get(INK_HASH_RULINGS);
		lData[DATA_ANGLES] = aData.get(INK_HASH_ANGLES);
		lData[DATA_DOTSHAPES] = aData.get(INK_HASH_DOTSHAPES);
		lData[DATA_SCREENS] = aData.get(INK_HASH_SCREENS);

		// Inkbook
		String lBook = (String) aData.get(INK_HASH_BOOK);
		if (lBook == null)
		{
			lBook = (String) aData.get(INK_HASH_BOOK_TYPE);
			if (INK_HASH_BOOK_TYPE_PROCESS.equals(lBook))
			{
				lBook = BOOK_PROCESS;
			}
			else if (INK_HASH_BOOK_TYPE_PANTONE.equals(lBook))
			{
				lBook = BOOK_PMS1000C;
			}
			else if (INK_HASH_BOOK_TYPE_DESIGNER.equals(lBook))
			{
				lBook = BOOK_DESIGNER;
			}
		}
		lInk.setColorBook(lBook);

		// Use colorentry only when available
		String lInkEntry = (String) aData.get(INK_HASH_BOOK_ENTRY);
		if (lInkEntry != null)
		{
			lInk.setColorBookEntry(lInkEntry);
			lInk.setColorName((String) aData.get(INK_HASH_NAME));
		}
		else
		{
			lInk.setColorBookEntry((String) aData.get(INK_HASH_NAME));
			String lGuiName = (String) aData.get(INK_HASH_GUI_NAME);
			if (lGuiName == null)
			{
				lGuiName = lInk.getColorBookEntry();
				try
				{
					// If the lookup fails, the entry is kept as the display name.
					lGuiName = getCMSProxy().TIDB_BGNameToGUINameOfInk(lBook, lGuiName);
				}
				catch (Exception rTXR)
				{
				}
			}
			lInk.setColorName(lGuiName);
		}

		// The ticket type names are mapped onto EInkType descriptions; any other value passes
		// through unchanged.
		String lType = (String) aData.get(INK_HASH_TYPE);
		if (INK_TYPE_TRANSPARENT.equals(lType))
		{
			lType = EInkType.NORMAL.toString();
		}
		else if (INK_TYPE_KNIFE.equals(lType))
		{
			lType = EInkType.TECHNICAL.toString();
		}
		else if (INK_TYPE_BACKGROUND.equals(lType))
		{
			lType = EInkType.VARNISH.toString();
		}
		lInk.setColorType(lType);
		lInk.setFrequency(aData.get(INK_HASH_RULING) != null ? (Double) aData.get(INK_HASH_RULING) : Double.NEGATIVE_INFINITY);
		lInk.setAngle(aData.get(INK_HASH_ANGLE) != null ? (Double) aData.get(INK_HASH_ANGLE) : Double.NEGATIVE_INFINITY);
		lInk.setSpotFunction((String) aData.get(INK_HASH_DOTSHAPE));
		if (aData.get(INK_HASH_R) != null && aData.get(INK_HASH_G) != null && aData.get(INK_HASH_B) != null)
		{
			float[] lRGB = new float[3];
			lRGB[0] = ((Number) aData.get(INK_HASH_R)).floatValue();
			lRGB[1] = ((Number) aData.get(INK_HASH_G)).floatValue();
			lRGB[2] = ((Number) aData.get(INK_HASH_B)).floatValue();
			lInk.setColorsRGB(addPreview(lRGB));
		}
		lInk.setPrintingMethod((String) aData.get(INK_HASH_PRINTING_METHOD));
		return lData;
	}

	/**
	 * Saves with the overrule flag set whenever screening is editable.
	 */
	public void save()
	{
		save(isScreeningEditable());
	}
	
	/**
	 * Saves current inks to model
	 * 
	 */
	public void save(boolean aOverruleScreening)
	{
		// Writes all rows into one Vector of groups, with the overrule flag on every map. It then
		// removes InkRemapInfo, so a later ticket2JobInks no longer applies it, and removes
		// INKS_ORIGINAL when the options model is persisting the ticket.
		if (iOptionsModel == null)
		{
			return;
		}
		Vector lEntries = new Vector();
		Vector lItem = null;
		for (int i = 0; i < iInks.size(); i++)
		{
			Object[] lInk = iInks.get(i);
			Hashtable<String, Object> aMap = translateInk(lInk, iDefaultRuling, iDefaultAngle, iDefaultDotshape);
			aMap.put(INK_HASH_GUI_OVERRULE_SCREENING, aOverruleScreening);
			// a row without a valid replacing ink starts a new group
			Integer lReplaced = (Integer) lInk[DATA_REPLACED];
			// For example, rows A (-1), B (-1) and C (1) are saved as [[A], [B, C]].
			if (lReplaced == null || lReplaced < 0 || lReplaced >= iInks.size())
			{
				lItem = new Vector();
				lEntries.add(lItem);
			}
			lItem.add(aMap);
		}
		
		iOptionsModel.setOption(iOptionName, lEntries);
		
		// delete option InkRemapInfo
		if (iOptionsModel.getOption("InkRemapInfo") != null)
		{
			System.out.println("TGC_InkTableModel: Options model " + iOptionsModel.getClass().getName() + " contains InkRemapInfo.");
			System.out.println("TGC_InkTableModel: Trying to remove this option...");
			try
			{
				iOptionsModel.setOption("InkRemapInfo", null);
			}
			catch (Exception rTXR)
			{
				rTXR.printStackTrace();
			}
		}
		
		if (iOptionsModel.isPersistingTicket() && iOptionsModel.getOption(TGC_InkTableModel.INKS_ORIGINAL)!=null)
		{
			System.out.println("TGC_InkTableModel: Options model " + iOptionsModel.getClass().getName() + " contains " + TGC_InkTableModel.INKS_ORIGINAL + ".");
			System.out.println("TGC_InkTableModel: Trying to remove this option...");
			try
			{
				iOptionsModel.setOption(TGC_InkTableModel.INKS_ORIGINAL, null);
			}
			catch (Exception rTXR)
			{
				rTXR.printStackTrace();
			}
		}
		
	}

	/**
	 * Swaps the row with the one above it. References pointing at either row are not changed, and
	 * no event is fired.
	 */
	public boolean moveRowUp(int aRow)
	{
		if (aRow <= 0)
			return false;
		Object[] lRow = iInks.get(aRow);
		Object[] lPrevious = iInks.set(aRow - 1, lRow);
		iInks.set(aRow, lPrevious);
		return true;
	}

	/**
	 * Swaps the row with the one below it, with the same limits as moveRowUp.
	 */
	public boolean moveRowDown(int aRow)
	{
		if (aRow >= iInks.size() - 1)
			return false;
		Object[] lRow = iInks.get(aRow);
		Object[] lNext = iInks.set(aRow + 1, lRow);
		iInks.set(aRow, lNext);
		return true;
	}

	/**
	 * Rebuilds the rows as the inks common to every file: the first file's inks become rows, and
	 * each later file removes the rows it has no match for. More than 50 files show a fixed
	 * four-ink process example instead, and null files leave no rows and fire no event. A file
	 * without a plug-in, or any exception, also leaves no rows. After loading, the snapshot is
	 * taken, the row count set and merges applied automatically.
	 */
	public void calculateJobInks(BG_TFileInfo[] aFiles)
	{
		iInks.clear();
		try
		{
			if(aFiles!=null && aFiles.length>50)
			{
				tooManyInputFiles();
			}
			if (aFiles == null || aFiles.length>50)
				return;

			for (int i = 0; i < aFiles.length; i++)
			{
				Vector lInks = fetchInks(aFiles[i]);
				if (lInks == null)
				{
					iInks.clear();
					break;
				}
				calculateCommonInks(lInks, i == 0);
			}
		}
		catch (Exception rTXR)
		{
			rTXR.printStackTrace();
			iInks.clear();
		}
		createOriginalInks();
		setMaxNrInks(iInks.size());//total number of inks in job
		autoReplaced();
		fireTableDataChanged();
	}
	
	/**
	 * Strict variant. Null files and more than 50 files throw. A file without a plug-in, or a
	 * later file whose ink count differs from the current row count before or after intersecting,
	 * returns false with no rows. Plug-in errors are rethrown wrapped, and in imaging-engine mode
	 * each file's inks are first collapsed to one map per name.
	 */
	boolean calculateJobInksStrictly(BG_TFileInfo[] aFiles) throws Exception
	{
		iInks.clear();
		if (aFiles == null)
		{
			throw new IllegalArgumentException("files argument is null");
		}
		if (aFiles.length>50)
		{
			throw new Exception("too many input files");
		}
		try
		{
			for (int i = 0; i < aFiles.length; i++)
			{
				Vector lInks = fetchInks(aFiles[i]);
				if (lInks == null)
				{
					iInks.clear();
					return false;
				}
				if (i > 0 && lInks.size() != iInks.size())
				{
					iInks.clear();
					return false;
				}
				if (isImagingEngine())
				{
					lInks = getInksWithoutScreens(lInks);
				}
				calculateCommonInks(lInks, i == 0);
				if (i > 0 && lInks.size() != iInks.size())
				{
					iInks.clear();
					return false;
				}
			}
		}
		catch (Exception rTXR)
		{
			iInks.clear();
			throw new Exception(rTXR.getMessage(), rTXR);
		}
		createOriginalInks();
		setMaxNrInks(iInks.size());
		autoReplaced();
		fireTableDataChanged();
		return true;
	}
	
	/**
	 * Marks the model as showing an example and fills it with four process inks at 120 with fixed
	 * angles and previews, through the same path that file inks take.
	 */
	private void tooManyInputFiles()
	{
		iTooManyInputFiles = true;
		Vector lInks = new Vector(4);
		Hashtable lInk = new Hashtable();
		lInk.put(INK_HASH_NAME, "C");
		lInk.put(INK_HASH_BOOK, BOOK_PROCESS);
		lInk.put(INK_HASH_DOTSHAPE, "");
		lInk.put(INK_HASH_ANGLE, 15.0D);
		lInk.put(INK_HASH_RULING, 120.0D);
		lInk.put(INK_HASH_R, 0.0D);
		lInk.put(INK_HASH_G, 0.5882352941176471D);
		lInk.put(INK_HASH_B, 0.8901960784313725D);
		lInk.put(INK_HASH_ORIG_IDX, new BG_TUInt32(0L));
		lInk.put(INK_HASH_TYPE, INK_TYPE_TRANSPARENT);
		lInks.add(lInk);
		lInk = new Hashtable();
		lInk.put(INK_HASH_NAME, "M");
		lInk.put(INK_HASH_BOOK, BOOK_PROCESS);
		lInk.put(INK_HASH_DOTSHAPE, "");
		lInk.put(INK_HASH_ANGLE, 75.0D);
		lInk.put(INK_HASH_RULING, 120.0D);
		lInk.put(INK_HASH_R, 0.8392156862745098D);
		lInk.put(INK_HASH_G, 0.0D);
		lInk.put(INK_HASH_B, 0.48627450980392156D);
		lInk.put(INK_HASH_ORIG_IDX, new BG_TUInt32(1L));
		lInk.put(INK_HASH_TYPE, INK_TYPE_TRANSPARENT);
		lInks.add(lInk);
		lInk = new Hashtable();
		lInk.put(INK_HASH_NAME, "Y");
		lInk.put(INK_HASH_BOOK, BOOK_PROCESS);
		lInk.put(INK_HASH_DOTSHAPE, "");
		lInk.put(INK_HASH_ANGLE, 0.0D);
		lInk.put(INK_HASH_RULING, 120.0D);
		lInk.put(INK_HASH_R, 1.0D);
		lInk.put(INK_HASH_G, 0.984313725490196D);
		lInk.put(INK_HASH_B, 0.0D);
		lInk.put(INK_HASH_ORIG_IDX, new BG_TUInt32(2L));
		lInk.put(INK_HASH_TYPE, INK_TYPE_TRANSPARENT);
		lInks.add(lInk);
		lInk = new Hashtable();
		lInk.put(INK_HASH_NAME, "K");
		lInk.put(INK_HASH_BOOK, BOOK_PROCESS);
		lInk.put(INK_HASH_DOTSHAPE, "");
		lInk.put(INK_HASH_ANGLE, 45.0D);
		lInk.put(INK_HASH_RULING, 120.0D);
		lInk.put(INK_HASH_R, 0.2D);
		lInk.put(INK_HASH_G, 0.19607843137254902D);
		lInk.put(INK_HASH_B, 0.20784313725490197D);
		lInk.put(INK_HASH_ORIG_IDX, new BG_TUInt32(3L));
		lInk.put(INK_HASH_TYPE, INK_TYPE_TRANSPARENT);
		lInks.add(lInk);
		calculateCommonInks(lInks, true);
		setMaxNrInks(iInks.size());
		fireTableDataChanged();
	}

	/**
	 * Reads one file's inks through the first plug-in that knows its type and numbers them 0, 1, 2
	 * ... under InkNr, changing the plug-in's maps in place. It returns null when no plug-in
	 * matches.
	 */
	public Vector fetchInks(BG_TFileInfo lFile) throws Exception
  {
		TGC_IInkPlugIn lPlugIn = getPlugin(lFile.GetFileType());
		if (lPlugIn == null) return null;
		Vector lVector = lPlugIn.getInks(lFile.GetURL());
		for (int i = 0; i < lVector.size(); i++)
		{
			((Hashtable)lVector.elementAt(i)).put(INK_HASH_ORIG_IDX, new BG_TUInt32(i));
		}
		return lVector;
  }

	/**
	 * Plug-ins added earlier take precedence in getPlugin.
	 */
	public void addPlugin(TGC_IInkPlugIn aPlugIn)
	{
		iPluginList.addElement(aPlugIn);
	}

	private TGC_IInkPlugIn getPlugin(String aType)
	{
		for (TGC_IInkPlugIn aInkPlugIn : iPluginList)
		{
			if (aInkPlugIn.knows(aType)) {return aInkPlugIn;}
		}
		return null;
	}
	
	/**
	 * Collapses maps that share a Color name into the first of them. For that first map with a
	 * positive ruling, the single values move into the LPIs, Angles and Dotshapes lists plus a
	 * Screens summary. Later maps append their values to the lists when not already present, and
	 * add a new line to the summary. For example, "C" at 150/45 and at 175/45 give LPIs "150.0,
	 * 175.0" and Angles "45.0".
	 */
	private static Vector<Hashtable> getInksWithoutScreens(Vector<Hashtable> aCombInks)
	{
		Vector<Hashtable> lInksSimpli = new Vector<Hashtable>();
		for (Hashtable lInkCand : aCombInks)
		{
			Hashtable lInkSimpli = null;
			String lColor = (String) lInkCand.get(INK_HASH_NAME);
			for (Hashtable aHash : lInksSimpli)
			{
				if (lColor.equals((String) aHash.get(INK_HASH_NAME)))
				{
					lInkSimpli = aHash;
				}
			}
			double lLPICand = ((Double) lInkCand.get(INK_HASH_RULING)).doubleValue();
			if (lLPICand > 0)
			{
				String lLPIsSimpli = String.valueOf(lLPICand);
				String lAngles = String.valueOf((Double) lInkCand.get(INK_HASH_ANGLE));
				String lDotShapes = (String) lInkCand.get(INK_HASH_DOTSHAPE);
				String lScreens = "";
				if (lInkSimpli == null)
				{
					if (lLPIsSimpli != null && !lLPIsSimpli.isEmpty())
					{
						lScreens += lLPIsSimpli + " " + getRulingUnit();
						lInkCand.put(TGC_InkTableModel.INK_HASH_RULINGS, lLPIsSimpli);
					}
					if (lAngles !=null && !lAngles.isEmpty())
					{
						if (!lScreens.isEmpty())
							lScreens += ", ";
						lScreens += lAngles + TGC_InkTableModel.getAngleUnit();
						lInkCand.put(TGC_InkTableModel.INK_HASH_ANGLES, lAngles);
					}
					if (lDotShapes != null && !lDotShapes.isEmpty())
					{
						if (!lScreens.isEmpty())
							lScreens += ", ";
						lScreens += lDotShapes;
						lInkCand.put(TGC_InkTableModel.INK_HASH_DOTSHAPES, lDotShapes);
					}
					lInkCand.put(TGC_InkTableModel.INK_HASH_SCREENS, lScreens);
					lInkCand.remove(TGC_InkTableModel.INK_HASH_RULING);
					lInkCand.remove(TGC_InkTableModel.INK_HASH_ANGLE);
					lInkCand.remove(TGC_InkTableModel.INK_HASH_DOTSHAPE);
					lInkCand.put(TGC_InkTableModel.INK_HASH_SCREENS, lScreens);
					lInksSimpli.add(lInkCand);
				}
				else
				{
					// merge the candidate's screening into the already collected ink
					lScreens = (String) lInkSimpli.get(TGC_InkTableModel.INK_HASH_SCREENS);
					if (!lScreens.isEmpty()) lScreens += "\n";
					String lStoredLPIs = (String) lInkSimpli.get(TGC_InkTableModel.INK_HASH_RULINGS);
					String lStoredAngles = (String) lInkSimpli.get(TGC_InkTableModel.INK_HASH_ANGLES);
					String lStoredDotShapes = (String) lInkSimpli.get(TGC_InkTableModel.INK_HASH_DOTSHAPES);
					if (lLPIsSimpli!=null && !lLPIsSimpli.isEmpty())
					{
						lScreens += lLPIsSimpli + " " + TGC_InkTableModel.getRulingUnit();
						if (lStoredLPIs != null && !lStoredLPIs.isEmpty()) 
						{
							if (!lStoredLPIs.contains(lLPIsSimpli))
							{
								lInkSimpli.put(TGC_InkTableModel.INK_HASH_RULINGS, lStoredLPIs + ", " + lLPIsSimpli);
							}
						}
						else
						{
							lInkSimpli.put(TGC_InkTableModel.INK_HASH_RULINGS, lLPIsSimpli);
						}
					}
					if (lAngles!=null && !lAngles.isEmpty())
					{
						if (!lScreens.isEmpty())
							lScreens += ", ";
						lScreens += lAngles + TGC_InkTableModel.getAngleUnit();
						if (lStoredAngles != null && !lStoredAngles.isEmpty()) 
						{
							if (!lStoredAngles.contains(lAngles))
							{
								lInkSimpli.put(TGC_InkTableModel.INK_HASH_ANGLES, lStoredAngles + ", " + lAngles);
							}
						}
						else
						{
							lInkSimpli.put(TGC_InkTableModel.INK_HASH_ANGLES, lAngles);
						}
					}
					if (lDotShapes!=null && !lDotShapes.isEmpty())
					{
						if (!lScreens.isEmpty())
							lScreens += ", ";
						lScreens += lDotShapes;
						if (lStoredDotShapes != null && !lStoredDotShapes.isEmpty()) 
						{
							// Dot shapes are compared as list items rather than by substring, as
							// the rulings and angles are.
							if (new Vector(Arrays.asList(lStoredDotShapes.split(","))).indexOf(lDotShapes)<0)
							{
								lInkSimpli.put(TGC_InkTableModel.INK_HASH_DOTSHAPES, lStoredDotShapes + ", " + lDotShapes);
							}
						}
						else
						{
							lInkSimpli.put(TGC_InkTableModel.INK_HASH_DOTSHAPES, lDotShapes);
						}
					}
					lInkSimpli.put(TGC_InkTableModel.INK_HASH_SCREENS, lScreens);
				}
			}
			else
			{
				// A map whose ruling is zero or less is kept, without screening, only when no map
				// of that name has been kept yet.
				if (lInkSimpli ==null)
				{
					lInkCand.remove(TGC_InkTableModel.INK_HASH_RULING);
					lInkCand.remove(TGC_InkTableModel.INK_HASH_ANGLE);
					lInkCand.remove(TGC_InkTableModel.INK_HASH_DOTSHAPE);				
					lInksSimpli.add(lInkCand);
				}
			}
		}
		return lInksSimpli;
	}

	/**
	 * The first file seeds the rows, unselected unless its maps say otherwise; each later file
	 * intersects with them.
	 */
	private void calculateCommonInks(Vector lInputInks, boolean aBol)
	{
		if (aBol)
		{
			for (Object aLInk : lInputInks)
			{
				Hashtable lInkData = (Hashtable) aLInk;
				iInks.add(translateInk(lInkData, false));
			}
		}
		else
		{
			intersectInks(lInputInks);
		}
	}

	/**
	 * Removes rows that have no match in aInks, walking backwards so that removals do not shift
	 * the indexes still to be visited. A null or empty aInks clears all rows.
	 */
	private void intersectInks(Vector aInks)
	{
		if (iInks.isEmpty())
		{
			return;
		}
		if (aInks == null || aInks.isEmpty())
		{
			// nothing to intersect with: no common inks
			iInks.clear();
			return;
		}
		for (int i = iInks.size() - 1; i >= 0; i--)
		{
			if (!findInk(iInks.elementAt(i), aInks))
			{
				iInks.removeElementAt(i);
			}
		}
	}
		
	/**
	 * A row matches a map with the same entry, book, ruling and angle. Unless indexes are ignored,
	 * the original index must match too, and rows without an original index never match.
	 */
	private boolean findInk(Object[] aInk, Vector aInks)
	{
		BG_TUInt32 lIdx = null;
		
		if (!iIgnoreInkIndex) {
			
			// rows without an original index never match
			
			lIdx = (BG_TUInt32)aInk[DATA_ORIG_IDX];
			if (lIdx == null || lIdx.intValue() < 0)
			{
				return false;
			}
		}
		
		J_TInkWrapper lMyInk = (J_TInkWrapper)aInk[DATA_INK];
		for (int i = 0; i < aInks.size(); i++)
		{
			Hashtable lData = (Hashtable)aInks.get(i);
			
			double lFreq = (lData.get(INK_HASH_RULING)!=null ? (Double) lData.get(INK_HASH_RULING) : Double.NEGATIVE_INFINITY);
			double lAngle = (lData.get(INK_HASH_ANGLE)!=null ? (Double) lData.get(INK_HASH_ANGLE) : Double.NEGATIVE_INFINITY);
			if (iIgnoreInkIndex)
			{
				if (lMyInk.getColorBookEntry().equals(lData.get(INK_HASH_NAME)) && compareInkBooks(lMyInk, lData) && lMyInk.getFrequency() == lFreq && lMyInk.getAngle() == lAngle)
				{
					return true;
				}
			}
			else
			{
				if (lIdx.equals((BG_TUInt32)lData.get(INK_HASH_ORIG_IDX)) && lMyInk.getColorBookEntry().equals(lData.get(INK_HASH_NAME)) && compareInkBooks(lMyInk, lData) && lMyInk.getFrequency() == lFreq && lMyInk.getAngle() == lAngle)
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Books match when they are equal. A row without a book matches a map whose book (or mapped
	 * book type) is missing, empty or BOOK_DESIGNER; for example, a null book against Type
	 * "Designer" matches.
	 */
	private static boolean compareInkBooks(J_TInkWrapper aInk, Hashtable aData)
	{
		boolean lBol = false;
		String lInkBook = aInk.getColorBook();
		String lBook = (String) aData.get(INK_HASH_BOOK);
		
		if (lBook == null)
		{
			lBook = (String) aData.get(INK_HASH_BOOK_TYPE);
			if (INK_HASH_BOOK_TYPE_PROCESS.equals(lBook))
			{
				lBook = BOOK_PROCESS;
			}
			else if (INK_HASH_BOOK_TYPE_PANTONE.equals(lBook))
			{
				lBook = BOOK_PMS1000C;
			}
			else if (INK_HASH_BOOK_TYPE_DESIGNER.equals(lBook))
			{
				lBook = BOOK_DESIGNER;
			}
		}
		
		if (lInkBook == null)
		{
			if (lBook == null || lBook.length() <= 0 || lBook.equals(BOOK_DESIGNER))
			{
				lBol = true;
			}
		}
		else
		{
			if (lInkBook.equals(lBook)) 
			{
				lBol = true;
			}
		}
		
		return lBol;
	}
	
	/**
	 * Finds the row for a ticket map. With a usable InkNr, and indexes not ignored, the first row
	 * from the end with the same index, entry and book is returned at once. Otherwise every row
	 * with the same entry and book competes (also with the same ruling and angle for a persisted
	 * ticket), and the best getMatchScore wins. It returns -1 when nothing matches.
	 */
	private int findInk(Hashtable aInk)
	{
		ArrayList lCompetitors = new ArrayList();
		Number lInkIdx = (Number) aInk.get(TGC_InkTableModel.INK_HASH_ORIG_IDX);
		for (int i = iInks.size() - 1; i >= 0; i--)
		{
			Object[] aData = iInks.elementAt(i);
			J_TInkWrapper lJInk = (J_TInkWrapper) aData[TGC_InkTableModel.DATA_INK];
			if (lInkIdx!=null && lInkIdx.intValue()>=0 && !iIgnoreInkIndex)
			{
				Number lJThisIdx = (Number) aData[TGC_InkTableModel.DATA_ORIG_IDX];
				if (lInkIdx.intValue() == lJThisIdx.intValue() && lJInk.getColorBookEntry().equals(aInk.get(INK_HASH_NAME)) && compareInkBooks(lJInk, aInk))
				{
					return i;
				}
			}
			else if (iOptionsModel.isPersistedTicket())
			{
				double lFreq = (aInk.get(TGC_InkTableModel.INK_HASH_RULING)!=null ? (Double) aInk.get(TGC_InkTableModel.INK_HASH_RULING) : Double.NEGATIVE_INFINITY);
				double lAngle = (aInk.get(TGC_InkTableModel.INK_HASH_ANGLE)!=null ? (Double) aInk.get(TGC_InkTableModel.INK_HASH_ANGLE) : Double.NEGATIVE_INFINITY);
				if (lJInk.getColorBookEntry().equals(aInk.get(TGC_InkTableModel.INK_HASH_NAME)) && compareInkBooks(lJInk, aInk) && lJInk.getFrequency() == lFreq && lJInk.getAngle() == lAngle)
				{
					lCompetitors.add(Integer.valueOf(i));
				}
			}
			else
			{
				if (lJInk.getColorBookEntry().equals(aInk.get(TGC_InkTableModel.INK_HASH_NAME)) && compareInkBooks(lJInk, aInk))
				{
					lCompetitors.add(Integer.valueOf(i));
				}
			}
		}
		// Candidates were collected from the highest row down and only a strictly higher score
		// replaces the current best, so on a tie the highest row index wins.
		if (!lCompetitors.isEmpty())
		{
			int lBestMatching = ((Integer) lCompetitors.get(0)).intValue();
			for (int i = 1; i < lCompetitors.size(); i++)
			{
				J_TInkWrapper lMatch = (J_TInkWrapper) iInks.elementAt(lBestMatching)[TGC_InkTableModel.DATA_INK];
				J_TInkWrapper lJThis = (J_TInkWrapper) iInks.elementAt(((Integer) lCompetitors.get(i)).intValue())[TGC_InkTableModel.DATA_INK];
				
				int lScore1 = getMatchScore(lJThis, aInk);
				int lScore2 = getMatchScore(lMatch, aInk);
				if (lScore1 > lScore2)
				{
					lBestMatching = ((Integer) lCompetitors.get(i)).intValue();
				}
			}
			return lBestMatching;
		}
		return -1;
	}

	/**
	 * Gives one point each for the same entry, book, ruling, angle and dot shape, where a missing
	 * dot shape matches an empty one; the maximum is 5.
	 */
	private static int getMatchScore(J_TInkWrapper aInk, Hashtable aData)
	{
		int lScore = 0;
		double lFreq = (aData.get(TGC_InkTableModel.INK_HASH_RULING)!=null ? (Double) aData.get(TGC_InkTableModel.INK_HASH_RULING) : Double.NEGATIVE_INFINITY);
		double lAngle = (aData.get(TGC_InkTableModel.INK_HASH_ANGLE)!=null ? (Double) aData.get(TGC_InkTableModel.INK_HASH_ANGLE) : Double.NEGATIVE_INFINITY);
		String lDotShape = (String) aData.get(TGC_InkTableModel.INK_HASH_DOTSHAPE);
		if (lDotShape == null)
			lDotShape = "";
		if (aInk.getColorBookEntry().equals(aData.get(TGC_InkTableModel.INK_HASH_NAME)))
			lScore++;
		if (compareInkBooks(aInk, aData))
			lScore++;
		if (aInk.getFrequency() == lFreq)
			lScore++;
		if (aInk.getAngle() == lAngle)
			lScore++;
		if (aInk.getSpotFunction() == null && lDotShape.isEmpty())
		{
			lScore++;
		}
		else if (aInk.getSpotFunction() != null && aInk.getSpotFunction().equals(lDotShape))
		{
			lScore++;
		}
		return lScore;
	}
	
	/**
	 * Governs editing of ruling, angle and dot shape. It is true until setIsLicensed runs.
	 */
	public boolean isLicensed()
	{
		return iIsEditLicense;
	}

	/**
	 * Updates the license flag that enables/disables edit fields for Angle, Ruling and dot shape
	 * from the user's ink remap permission; the argument is not used.
	 */
	public void setIsLicensed(boolean aLicensed)
	{
		try
		{
			// If the permission check throws, screening edits are disabled.
			iIsEditLicense = BG_TPerm.UAR("tgf.tasks.caninkremap");
		}
		catch (Exception rTXR)
		{
			iIsEditLicense = false;
		}
	}

	/**
	 * Overridable factories; the getters below create each model on first use and keep it.
	 */
	protected ComboBoxModel createReplacedByModel()
	{
		return new ReplacedByComboModel();
	}

	protected DotShapeComboModel createDotShapeModel()
	{
		return new DotShapeComboModel();
	}

	/**
	 * Returns Combo Box model used for the Replaced By column if this inkpanel
	 * supports ink merging
	 * 
	 * @return Combo Box model for the replaced by column
	 */
	public ComboBoxModel getReplacedByModel()
	{
		// Subclasses can supply their own model through createReplacedByModel.
		if (iReplacedByModel == null)
		{
			iReplacedByModel = createReplacedByModel();
		}
		return iReplacedByModel;
	}

	public DotShapeComboModel getDotShapeModel()
	{
		if (iDotShapeModel == null)
		{
			iDotShapeModel = createDotShapeModel();
		}
		return iDotShapeModel;
	}

	/**
	 * Moves one row directly after its parent's existing children, or, for an unmerged row, past
	 * the children that directly follow it, then shifts the affected references by one. For
	 * example, rows A, B and A2, with A2 just merged into 0, become A, A2, B.
	 */
	private void rearrangeRows(int aRow)
	{
		Object[] lRow = iInks.get(aRow);
		int lReference = (Integer) lRow[DATA_REPLACED];
		if (lReference < 0)
		{
			int lRemergeRow = aRow + 1;
			while (lRemergeRow < iInks.size() && (Integer) iInks.get(lRemergeRow)[DATA_REPLACED] >= 0)
			{
				lRemergeRow++;
			}
			if (lRemergeRow == aRow + 1)
			{
				return;
			}
			if (lRemergeRow == iInks.size())
			{
				iInks.add(lRow);
			}
			else
			{
				iInks.insertElementAt(lRow, lRemergeRow);
			}
			iInks.remove(aRow);
			return;
		}
		// Starts just after the parent row and skips the children that already follow it.
		int lFirstChildRow = lReference;
		if (lReference < iInks.size())
		{
			lFirstChildRow++;
		}
		while (lFirstChildRow < iInks.size() && lReference == (Integer) iInks.get(lFirstChildRow)[DATA_REPLACED])
		{
			lFirstChildRow++;
		}
		// The ink has been rearranged correctly already. It can be detected by comparing it with aRow
		if (lFirstChildRow == aRow + 1)
		{
			return;
		}
		if (lFirstChildRow == iInks.size())
		{
			iInks.add(lRow);
		}
		else
		{
			iInks.insertElementAt(lRow, lFirstChildRow);
		}
		// Once the row has been inserted in front of the old position, the original sits one
		// further down.
		if (lFirstChildRow < aRow)
		{
			iInks.remove(aRow + 1);
		}
		else
		{
			iInks.remove(aRow);
		}
		// Update references
		if (lFirstChildRow > aRow)
		{
			// The rows between the old and new positions moved one up, so references to them are
			// lowered by one, while references to row 0 stay as they are.
			for (int i = aRow; i < lFirstChildRow; i++)
			{
				lRow = iInks.get(i);
				int lRowReference = (Integer) lRow[DATA_REPLACED];
				if (lRowReference > 0)
				{
					lRow[DATA_REPLACED] = lRowReference - 1;
				}
			}
		}
		else
		{
			for (int i = lFirstChildRow + 1; i <= aRow; i++)
			{
				lRow = iInks.get(i);
				int lRowReference = (Integer) lRow[DATA_REPLACED];
				if (lRowReference > 0)
				{
					lRow[DATA_REPLACED] = lRowReference + 1;
				}
			}
		}
	}

	/**
	 * Full regroup without a row to hold back.
	 */
	private void rearrangeRows()
	{
		rearrangeRows(null);
	}
	
	/**
	 * Regroups the rows so that every parent ink is directly followed by its child inks.
	 * 
	 * @param aRow Optional: child row which is placed last among its siblings
	 */
	private void rearrangeRows(Integer aRow)
	{
		// Builds a new vector with each unmerged row followed by copies of its children, whose
		// references are rewritten to the parent's new position; children are searched from the
		// first merged row on. For example, A (-1), B (-1), C (0) become A, C (0), B. A child
		// pointing at a merged row or outside the rows is never placed, so the sizes differ and
		// the rows are left unchanged.
		Vector lNewInks = new Vector(iInks.size());
		int lFirstChild = iInks.size();
		// Find first child index.
		for (int i = 0; i < iInks.size(); i++)
		{
			if ((Integer)iInks.get(i)[DATA_REPLACED] >= 0)
			{
				lFirstChild = i;
				break;
			}
		}
		// Add all simplex pars and their direct children.
		for (int i = 0; i < iInks.size(); i++)
		{
			Object[] lPar = iInks.get(i);
			if ((Integer)lPar[DATA_REPLACED] < 0)
			{
				lNewInks.add(lPar);
				int lSimplex = i;
				int lSize = lNewInks.size() - 1;
				Object[] lTargetRow = null;
				for (int j=lFirstChild;j < iInks.size();j++)
				{
					Object[] lChild = iInks.get(j);
					if ((Integer)lChild[DATA_REPLACED] == lSimplex)
					{
						Object[] lClonedChild = lChild.clone();
						// aRow is the child's old index; that child is held back and appended
						// after its siblings.
						if (Integer.valueOf(j).equals(aRow))
						{
							lTargetRow = lClonedChild;
						}
						else
						{
							lNewInks.add(lClonedChild);
						}
						// The child copies are new arrays, so the reference is rewritten without
						// touching the old rows; the inks inside are shared.
						lClonedChild[DATA_REPLACED] = lSize;
					}
				}
				if (lTargetRow!=null)
				{
					lNewInks.add(lTargetRow);
				}
			}
		}
		// only apply when every row has been placed
		if (iInks.size() == lNewInks.size())
		{
			iInks = lNewInks;
		}
	}
	
	/**
	 * Finds a row's entry in the snapshot, first by original index when it is non-negative, then
	 * by display name. It returns -1 when neither matches.
	 */
	private int findOriginRow(String aName, BG_TUInt32 aOriginalIdx)
	{
		boolean lUseIdx = aOriginalIdx!= null && aOriginalIdx.intValue() >= 0;
		// match by original index first
		if (lUseIdx)
		{
			for (int i=0;i<iOriginalInks.size();i++)
			{
				BG_TUInt32 aOrgIdx = (BG_TUInt32)iOriginalInks.get(i)[DATA_ORIG_IDX];
				if (aOriginalIdx.equals(aOrgIdx))
				{
					return i;
				}
			}
		}
		// otherwise match by ink name
		for (int i=0;i<iOriginalInks.size();i++)
		{
			String lOriginalInkName = ((JLabel)getInkName(iOriginalInks.get(i))).getText();
			if (aName.equals(lOriginalInkName))
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Tells whether a cell differs from the value first loaded. While the fixed example is shown
	 * nothing is custom, rows added after loading are custom, and a null value is not. For
	 * example, an angle edited from 45.0 to 30.0 counts as custom, while a list Vector read from
	 * files never does.
	 */
	public boolean isCustomValue(int aRow, int aCol, Object aValue)
	{
		if (iTooManyInputFiles)
		{
			//static example value is shown
			return false;
		}
		if (aRow < 0)
		{
			//added row
			return true;
		}
		if ((aRow < iInks.size() && aRow >= iOriginalInks.size())) //brand new row
		{
			return true;
		}
		if (aRow >= iOriginalInks.size())
		{
			return false;
		}
		if(aValue == null)
		{
			return false;
		}
		int lCol = getColumnIdx(aCol);
		Object[] lRow = iInks.get(aRow);
		int lOriginRow = findOriginRow(((JLabel)getInkName(lRow)).getText(), (BG_TUInt32)lRow[DATA_ORIG_IDX]);
		if (lOriginRow<0)
			return true;
		Object[] lOriginalRow = iOriginalInks.get(lOriginRow);
		switch (lCol)
		{
			case NAME:
			{
				Object lObj = getInkName(lOriginalRow);
				String lString = ((JLabel)lObj).getText();
				// Compares the text, because the name cell is a JLabel.
				return ((aValue instanceof JLabel) ? ((JLabel)aValue).getText() : aValue.toString()).equals(lString) == false;
			}
			case BOOK:
			{
				Object lObj = getInkBook(lOriginalRow);
				return ((aValue instanceof JLabel) ? ((JLabel)aValue).getText() : aValue.toString()).equals(lObj) == false;
			}
			case RULING:
			{
				Object lValueNext = getInkRuling(lOriginalRow);
				// An invalid original becomes an empty string, so any number compares unequal to
				// it and counts as custom.
				if (lValueNext == null)
				{
					lValueNext = "";
				}
				if (isValueFromFile(aRow, lCol, aValue))
				{
					return false;
				}
				return aValue.equals(lValueNext) == false;
			}
			case ANGLE:
			{
				Object lValueNext = getInkAngle(lOriginalRow);
				if (lValueNext == null)
				{
					lValueNext = "";
				}
				if (isValueFromFile(aRow, lCol, aValue))
				{
					return false;
				}
				return aValue.equals(lValueNext) == false;
			}
			case DOTSHAPE:
			{
				Object lValueNext = getInkDotshape(lOriginalRow);
				if (lValueNext == null)
				{
					lValueNext = "";
				}
				if (isValueFromFile(aRow, lCol, aValue))
				{
					return false;
				}
				return aValue.equals(lValueNext) == false;
			}
			case TYPE:
			{
				Object lValue = getInkType(lOriginalRow);
				return ((String)aValue).equals(lValue) == false;
			}
			default:
				return false;
		}
	}
	
	/**
	 * @param aRow Table row index.
	 * @param aCol Table real column index.
	 * @param aValue Value to evaluate.
	 * @return true if the value is a list of values read from the file.
	 */
	public boolean isValueFromFile(int aRow, int aCol, Object aValue)
	{
		// Only the value's type is checked; the row and column are not used.
		return aValue instanceof Vector;
	}

	/**
	 * Searches for processed ink with the same name and book as given.
	 * 
	 * @param aInk
	 *          Ink wrapper to find
	 * @param aInks
	 *          List of inks to search in
	 * @return An index of found ink, -1 otherwise.
	 */
	private static int findTheSameInk(J_TInkWrapper aInk, Vector<String[]> aInks)
	{
		// Compares whole display names and books, where a null book on both sides counts as equal.
		String lName = getJustInkName(aInk.getColorName());
		String lBook = aInk.getColorBook();
		
		for (int i = 0; i < aInks.size(); i++)
		{
			String[] lExisting = aInks.elementAt(i);
			if (lName.equals(lExisting[0]) & ((lBook == null && lExisting[1] == null) || (lBook != null && lBook.equals(lExisting[1]))))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Merges each unmerged row into the first earlier row with the same display name and book.
	 * After each merge the row moves next to its parent, which shifts indexes, so the scan starts
	 * again from the top until a pass makes no change. For example, Red, Blue, Red become Red, Red
	 * (0), Blue.
	 */
	private void similarInksReplaced()
	{
		// repeat operation until no merges performed for current row
		boolean lRepeat = true;
		while (lRepeat)
		{
			lRepeat = false;
			Vector<String[]> lInksProcessed = new Vector<String[]>();
			for (int i = 0; i < iInks.size(); i++)
			{
				Object[] lInkRecord = iInks.get(i);
				J_TInkWrapper lInk = (J_TInkWrapper) lInkRecord[DATA_INK];
				if ((Integer) lInkRecord[DATA_REPLACED] < 0)
				{
					int lProcesssed = findTheSameInk(lInk, lInksProcessed);
					if (lProcesssed >= 0)
					{
						lInkRecord[DATA_REPLACED] = lProcesssed;
						rearrangeRows(i);
						lRepeat = true;
						break;
					}
				}
				// Every row is recorded, merged or not, so the recorded position equals the row
				// index that a later match points at.
				lInksProcessed.add(new String[]{getJustInkName(lInk.getColorName()), lInk.getColorBook()});
			}
		}
	}
	
	/**
	 * Merges every selected row into the first selected row. When no row is selected, all rows
	 * from the second on are merged into row 0. Unselected rows keep the -1 that autoReplaced has
	 * just set, and the rows are regrouped at the end.
	 */
	private void allInksReplaced()
	{
		//find first selected ink to replace all other to it
		boolean lFound = false;
		int lRow = 0;
		while (!lFound && lRow < iInks.size())
		{
			lFound = (Boolean) getInkSelected(iInks.get(lRow));
			lRow++;
		}
		// After the loop the index is one past the match, so it steps back by one.
		lRow--;
		if (lFound)
		{
			for (int i = 0; i < iInks.size(); i++)
			{
				Object[] lRowInk = iInks.get(i);
				if (i == lRow)
					continue;
				if ((Boolean) getInkSelected(lRowInk))
				{
					lRowInk[DATA_REPLACED] = lRow;
				}
			}
		}
		else
		{
			//replace all to default (first) ink
			for (int i = 1; i < iInks.size(); i++)
			{
				iInks.get(i)[DATA_REPLACED] = 0;
			}
		}
		rearrangeRows();
	}

	/**
	 * Clears all merges, recomputes them for the current merge type and fires change events.
	 */
	public void autoReplaced()
	{
		resetReplaced();
		switch (iMergeType)
		{
		case SIMILAR_INKS:
		{
			similarInksReplaced();
			break;
		}
		case ALL_INKS:
		{
			allInksReplaced();
			break;
		}
		default:
		{
			break;
		}
		}
		fireTableDataChanged();
	}

	/**
	 * Sets every row to unmerged and repaints.
	 */
	public void resetReplaced()
	{
		for (int i = 0; i < iInks.size(); i++)
		{
			iInks.get(i)[DATA_REPLACED] = -1;
		}
		fireTableDataChanged();
	}
	
	/**
	 * When a parent is unticked, the first selected row after it becomes the new parent. The
	 * parent's direct following children are detached if they sit at or before that new parent and
	 * repointed to it otherwise; with no selected row after the parent, they all become unmerged.
	 * For example, parent 0 with children 1 (unselected), 2 (selected) and 3 gives -1, -1 and 2.
	 */
	private void reevaluateReplacedOnInkDeselection(int aRow)
	{
		int lNewParentInk = -1;
		for (int i = aRow + 1; i < iInks.size(); i++)
		{
			Object[] lNextChild = iInks.get(i);
			if (lNextChild[DATA_SELECTED] != null ? (Boolean)lNextChild[DATA_SELECTED] : false)
			{
				lNewParentInk = i;
				break;
			}
		}
		//search for all children inks	
		for (int i = aRow + 1; i < iInks.size(); i++)
		{
			Object[] lNextChild = iInks.get(i);
			// Stops at the first row that is not a child of aRow, relying on children directly
			// following their parent.
			if (lNextChild[DATA_REPLACED]==null || (Integer)lNextChild[DATA_REPLACED] == -1 || (Integer)lNextChild[DATA_REPLACED] != aRow)
			{
				break;
			}
			if (i <= lNewParentInk)
			{
				//children to be placed before new parent
				lNextChild[DATA_REPLACED] = -1;
			}
			else
			{
				//change parent of child ink
				lNextChild[DATA_REPLACED] = lNewParentInk; 
			}
		}
	}
	
	/**
	 * When an unmerged row is ticked, it joins the group of the selected row just above it (that
	 * row's parent, or that row itself). A selected row just below, with its direct children,
	 * joins the same parent. For example, rows 0 (selected), 1 (being ticked), 2 (selected) and 3
	 * (2) all end up pointing at 0. A row that is already merged is left alone.
	 */
	private void reevaluateReplacedOnInkSelection(int aRow)
	{
		Object[] lInk = iInks.get(aRow);
		int lParent = lInk[DATA_REPLACED]!=null ? (Integer) lInk[DATA_REPLACED] : -1;
		if (lParent!=-1) return;
		
		lParent = aRow;
		//child ink to be selected - check, whether a previous ink has to be chosen as parent ink
		int lPrevRow = aRow - 1;
		if (lPrevRow >= 0)
		{
			Object[] lPrevInk = iInks.get(lPrevRow);
			if (lPrevInk[DATA_SELECTED]!=null ? (Boolean)lPrevInk[DATA_SELECTED] : false)
			{
				lParent =lPrevInk[DATA_REPLACED] != null ? (Integer) lPrevInk[DATA_REPLACED] : -1;
				lParent = lParent == -1 ? lPrevRow : lParent;
				iInks.get(aRow)[DATA_REPLACED] = lParent;
			}
		}
		
		int lNextRow = aRow + 1;
		if (lNextRow<iInks.size())
		{
			Object[] lNextInk = iInks.get(lNextRow);
			if ((Boolean)lNextInk[DATA_SELECTED]!=null ? (Boolean)lNextInk[DATA_SELECTED] : false)
			{
				lNextInk[DATA_REPLACED] = lParent;
				//search for all children inks	
				for (int i = lNextRow + 1; i < iInks.size(); i++)
				{
					Object[] lChildInk = iInks.get(i);
					if ((lChildInk[DATA_REPLACED]==null ? -1 : (Integer)lChildInk[DATA_REPLACED]) != lNextRow)
					{
						break;
					}
					lChildInk[DATA_REPLACED] = lParent; 
				}
			}
		}
	}

	/**
	 * Icon painting a square in the RGB preview colour, or a red cross when the colour is unknown
	 */
	private static class RGBIcon implements Icon
	{
		/**
		 * Fixed 11 by 11 icon.
		 */
		private int iHeight = 11;

		private int iWidth = 11;

		private float[] iRGB = new float[3];

		/**
		 * Copies the first three components; fillPreviews always supplies exactly three.
		 */
		public RGBIcon(float[] aRGB)
		{
			for (int i = 0; i < iRGB.length; i++)
			{
				iRGB[i] = aRGB[i];
			}
		}

		public int getIconHeight()
		{
			return iHeight;
		}

		public int getIconWidth()
		{
			return iWidth;
		}

		/**
		 * Any negative component marks the preview as unknown.
		 */
		private static boolean isValid(float[] aRGB)
		{
			return aRGB[0] >= 0 && aRGB[1] >= 0 && aRGB[2] >= 0;
		}

		private void paintUnknown(Component aComponent, Graphics aGraphics, int aXOffset, int aYOffset)
		{
			aGraphics.setColor(Color.RED);
			aGraphics.drawLine(aXOffset, aYOffset, aXOffset + iWidth - 1, aYOffset + iHeight - 1);
			aGraphics.drawLine(aXOffset + iWidth - 1, aYOffset, aXOffset, aYOffset + iHeight - 1);
		}

		/**
		 * Color's float constructor accepts only components from 0 to 1, so values above 1 throw
		 * there, and the catch below prints the error.
		 */
		public void paintIcon(Component aComponent, Graphics aGraphics, int aXOffset, int aYOffset)
		{
			try
			{
				if (!isValid(iRGB))
				{
					paintUnknown(aComponent, aGraphics, aXOffset, aYOffset);
				}
				else
				{
					aGraphics.setColor(new Color(iRGB[0], iRGB[1], iRGB[2]));
					aGraphics.fillRect(aXOffset, aYOffset, iWidth, iHeight);
				}
			}
			catch (Exception rTXR)
			{
				rTXR.printStackTrace();
			}
		}
	}

	/**
	 * Combo model for the REPLACED editor. Each item is an Object[] of a row Integer and a display
	 * name, with a first item of -1 and a blank name, and the contents are filled only by
	 * setEditingRow.
	 */
	protected class ReplacedByComboModel extends AbstractListModel implements ComboBoxModel
	{
		private Object iCurrent;

		private Vector iContents = new Vector();

		public ReplacedByComboModel()
		{
		}

		/**
		 * Offers the blank item plus every other selected row that is unmerged or whose parent is
		 * unselected. For the edited row itself, its current parent is added only when that parent
		 * is unselected.
		 */
		public void setEditingRow(int aRow)
		{
			int lIndex = -1;
			setSelectedItem(null);
			iContents.removeAllElements();
			iContents.addElement(new Object[] { new Integer(-1), " " });
			for (int i = 0; i < iInks.size(); i++)
			{
				Object[] lData = iInks.get(i);
				int lReplaced = (Integer) lData[DATA_REPLACED];
				boolean lSelected = (Boolean) lData[DATA_SELECTED];
				if (i == aRow)
				{
					if (lReplaced >= 0)
					{
						// Add replacing ink only if not selected.
						Object[] lReplacing = iInks.get(lReplaced);
						if (!(Boolean) lReplacing[DATA_SELECTED])
						{
							J_TInkWrapper lInk = (J_TInkWrapper) lReplacing[DATA_INK];
							iContents.addElement(new Object[] { new Integer(lReplaced), lInk.getColorName() });
						}
						// Preselects the item that is last in the list at this moment.
						lIndex = getSize() - 1;
					}
				}
				else if ((lReplaced < 0 || !(Boolean) iInks.get(lReplaced)[DATA_SELECTED]) && lSelected)
				{
					J_TInkWrapper lInk = (J_TInkWrapper) lData[DATA_INK];
					iContents.addElement(new Object[] { new Integer(i), lInk.getColorName() });
				}
			}

			if (lIndex >= 0 && lIndex < getSize())
			{
				setSelectedItem(getElementAt(lIndex));
			}
			// Tells attached views that the whole list changed.
			fireContentsChanged(this, 0, iContents.size());
		}

		public int getSize()
		{
			return iContents.size();
		}

		public Object getElementAt(int aIndex)
		{
			return iContents.elementAt(aIndex);
		}

		public void setSelectedItem(Object aCurrent)
		{
			iCurrent = aCurrent;
		}

		public Object getSelectedItem()
		{
			return iCurrent;
		}
	}

	/**
	 * Sets every enabled row; rows of a disabled ink type keep their selection.
	 */
	public void setSelected(boolean aBol)
	{
		for (int i = 0; i < iInks.size(); i++)
		{
			if (isRowEnabled(i))
			{
				Object[] lRow = iInks.elementAt(i);
				lRow[DATA_SELECTED] = aBol;
			}
		}
		fireTableDataChanged();
	}

	/**
	 * Applies to all rows of one ink type, whether or not that type is enabled.
	 */
	public void setSelected(boolean aBol, EInkType aInkType)
	{
		for (int i = 0; i < iInks.size(); i++)
		{
			Object[] lInk = iInks.elementAt(i);
			if (aInkType.toString().equals(getInkType(lInk)))
			{
				lInk[DATA_SELECTED] = aBol;
			}
		}
		fireTableDataChanged();
	}

	/**
	 * Rows without a type, rows whose type has no flag and indexes outside the rows all count as
	 * enabled.
	 */
	public boolean isRowEnabled(int aRow)
	{
		boolean lOk = true;
		if (aRow >= 0 && aRow < iInks.size())
		{
			Object[] lInk = iInks.elementAt(aRow);
			String lInkType = (String) getInkType(lInk);
			if (lInkType != null)
			{
				if (iInkType2Enabled.containsKey(lInkType))
				{
					lOk = iInkType2Enabled.get(lInkType);
				}
			}
		}
		return lOk;
	}

	/**
	 * Fires a full table change so that renderers query the enabled state again.
	 */
	public void setRowsEnabled(boolean aOk, EInkType aType)
	{
		iInkType2Enabled.put(aType.toString(), aOk);
		fireTableChanged(new TableModelEvent(this));
	}
	
	/**
	 * False when a selected child directly follows aRow and points at it. The scan stops at the
	 * first row that is not aRow's child, relying on children following their parent.
	 */
	public boolean isDeselectionAllowed(int aRow)
	{
		boolean lOk = true;
		for (int i = aRow + 1; i < iInks.size(); i++)
		{
			Object[] lInk = iInks.elementAt(i);
			Integer lRowIndex = (Integer) lInk[DATA_REPLACED];
			if (lRowIndex != null)
			{
				if (aRow == lRowIndex)
				{
					Boolean lIsSelected = (Boolean) getInkSelected(lInk);
					if (lIsSelected != null && lIsSelected)
					{
						lOk = false;
						break;
					}
				}
				else
				{
					break;
				}
			}
			else
			{
				break;
			}
		}
		return lOk; 
	}

	/**
	 * False when any row of the given type has a selected child.
	 */
	public boolean isDeselectionAllowed(EInkType aInkType)
	{
		boolean lOk = true;
		for (int i = 0; i < iInks.size(); i++)
		{
			Object[] lInk = iInks.elementAt(i);
			if (aInkType.toString().equals(getInkType(lInk)))
			{
				if (!isDeselectionAllowed(i))
				{
					lOk = false;
					break;
				}
			}
		}
		return lOk;
	}
	
	/**
	 * Ticks the parent of a selected child and fires a cell update for it; listeners are told only
	 * when aInformListeners is set.
	 */
	protected void assureParentInkSelection(int aRow, boolean aInformListeners)
	{
		//parent ink must be selected if children are selected too
		Object[] lInk = iInks.get(aRow);
		Boolean lSelected = (Boolean) getInkSelected(lInk);
		Integer lParent = (Integer)(lInk[DATA_REPLACED]);
		if (lSelected && lParent.intValue()>=0)
		{
			lInk = iInks.get(lParent);
			if (!(Boolean)getInkSelected(lInk))
			{
				lInk[DATA_SELECTED] = true;
				fireTableCellUpdated(lParent, SELECTED);
				if (aInformListeners)
				{
					fireInkSelected(lParent, (J_TInkWrapper) lInk[DATA_INK]);
				}
			}
		}
	}
	
	public void assureParentInkSelection(int aRow)
	{
		assureParentInkSelection(aRow, false);
	}

	/**
	 * Runs the parent check for every row without notifying listeners.
	 */
	public void assureParentInkSelection()
	{
		for (int i = 0; i < iInks.size(); i++)
		{
			assureParentInkSelection(i);
		}
	}

	/**
	 * Scans all rows, not only the adjacent ones, for children of aParentRow.
	 */
	public void setChildInksSelected(boolean aSelect, int aParentRow)
	{
		for (int i = 0; i < iInks.size(); i++)
		{
			Object[] lInk = iInks.get(i);
			Integer lParent = (Integer)(lInk[DATA_REPLACED]);
			if (lParent != null && lParent == aParentRow)
			{
				lInk[DATA_SELECTED] = aSelect;
				fireTableCellUpdated(i, SELECTED);
			}
		}
	}
	
	/**
	 * Any negative argument, for example -1, restores each row's loaded angle, or keeps its
	 * current angle when the row is not in the snapshot. Other values go to all rows with
	 * clamping.
	 */
	public void setAngle(Double aAngle)
	{
		for (int i = 0; i < iInks.size(); i++)
		{
			Object[] lRow = iInks.get(i);
			double lAngle = aAngle.doubleValue();
			if (lAngle < 0)
			{
				int lInitialRow = findOriginRow(((JLabel)getInkName(lRow)).getText(), (BG_TUInt32)lRow[DATA_ORIG_IDX]);
				if (lInitialRow >= 0)
				{
					lAngle = ((J_TInkWrapper)(iOriginalInks.elementAt(lInitialRow)[DATA_INK])).getAngle();
				}
				else
				{
					lAngle = ((J_TInkWrapper)(lRow[DATA_INK])).getAngle();
				}
			}
			setAngle((J_TInkWrapper)(lRow[DATA_INK]), lAngle);
		}
		fireTableDataChanged();
	}

	/**
	 * Same pattern for the ruling: a negative argument restores the loaded frequency, and other
	 * values go to every row through setFrequency.
	 */
	public void setRuling(Double aRuling)
	{
		for (int i = 0; i < iInks.size(); i++)
		{
			Object[] lRow = iInks.get(i);
			double lRuling = aRuling.doubleValue();
			if (aRuling.doubleValue() < 0)
			{
				int lInitialRow = findOriginRow(((JLabel)getInkName(lRow)).getText(), (BG_TUInt32)lRow[DATA_ORIG_IDX]);
				if (lInitialRow >= 0)
				{
					lRuling = ((J_TInkWrapper)(iOriginalInks.elementAt(lInitialRow)[DATA_INK])).getFrequency();
				}
				else
				{
					lRuling = ((J_TInkWrapper)(lRow[DATA_INK])).getFrequency();
				}
			}
			setFrequency((J_TInkWrapper)(lRow[DATA_INK]), lRuling);
		}
		fireTableDataChanged();
	}

	/**
	 * An empty string restores the loaded dot shapes, null clears them on all rows, and any other
	 * value is set on every row.
	 */
	public void setDotshape(String aDotshape)
	{
		for (int i = 0; i < iInks.size(); i++)
		{
			Object[] lRow = iInks.get(i);
			String lDotShape = aDotshape;
			if ("".equals(aDotshape))
			{
				int lInitialRow = findOriginRow(((JLabel)getInkName(lRow)).getText(), (BG_TUInt32)lRow[DATA_ORIG_IDX]);
				if (lInitialRow >= 0)
				{
					lDotShape = ((J_TInkWrapper)(iOriginalInks.elementAt(lInitialRow)[DATA_INK])).getSpotFunction();
				}
				else
				{
					lDotShape = ((J_TInkWrapper)(lRow[DATA_INK])).getSpotFunction();
				}
			}
			setDotshape((J_TInkWrapper)(lRow[DATA_INK]), lDotShape);
		}
		fireTableDataChanged();
	}
	
	public void setDotShapeEditable(boolean aColEditable)
	{
		iDotShapeEditable = aColEditable;
	}
	
	public boolean isDotShapeEditable()
	{
		return iDotShapeEditable;
	}
	
	/**
	 * Switches list matching from the original index to entry, book, ruling and angle.
	 */
	public void setIgnoreInkIndex(boolean aSetAllInks)
	{
		iIgnoreInkIndex = aSetAllInks;
	}
	
	public boolean isIgnoreInkIndex()
	{
		return iIgnoreInkIndex;
	}

	/**
	 * 
	 * @return -1 if no inks at all exist, 0 if some enabled inks are unselected, 1 if all are selected.
	 */
	public int getSelected()
	{
		// An empty list gives -1; otherwise the first enabled unselected row gives 0, and disabled
		// rows are not checked.
		if (iInks.size() == 0)
		{
			return -1;
		}
		for(int i=0; i<iInks.size(); i++)
		{
			if (!((Boolean)(iInks.elementAt(i)[DATA_SELECTED])).booleanValue() && isRowEnabled(i))
			{
				return 0;
			}
		}
		
		return 1;
	}
	
	/**
	 * Refuses when inks are not editable, when no rows are given, or when any row lies among the
	 * protected leading rows. Otherwise it removes rows from the last given index down, so an
	 * ascending array keeps the earlier indexes valid; indexes outside the rows are skipped.
	 */
	public boolean removeRows(int[] aSelectedRows)
	{
		if (!iInkEditable)
			return false;
		if (aSelectedRows.length == 0)
			return false;
		for (int i = 0; i < aSelectedRows.length; i++)
		{
			if (aSelectedRows[i] < iDisabledRows)
				return false;
		}
		for (int i = aSelectedRows.length-1; i >=0; i--)
		{
			int lRow = aSelectedRows[i];
			if (lRow >= 0 && lRow < iInks.size())
			{
				iInks.remove(lRow);
			}
		}
		fireTableDataChanged();
		return false;
	}

	// Children

	protected class DotShapeComboModel extends AbstractListModel implements ComboBoxModel
	{
		/**
		 * Dot shape combo model filled by update(). The keys are upper-cased mnemonics in the
		 * sorted order of the original mnemonics, the values their long names, and the "job"
		 * mnemonic is left out.
		 */
		private Object iCurrent;

		private LinkedHashMap<String, String> iContents = new LinkedHashMap<String, String>();

		private Vector<String> iContentsKeys = new Vector<String>();

		public DotShapeComboModel()
		{
		}

		/**
		 * Reads the device's dot shapes and falls back to the screen server's list if that fails.
		 * A device without a name gives an empty list, and any other failure empties it too.
		 */
		private void fillDotShapes(TGC_IDevice aDevice)
		{
			iContents.clear();
			iContentsKeys.clear();
			try
			{
				String lDeviceName = aDevice.getDevice();
				if (lDeviceName == null) // no device name available
				{
					return;
				}
				Hashtable<String, String> lMap = new Hashtable<String, String>();
				try
				{
					lMap = TGFS_TFripInfo.getInstance(lDeviceName).getDotshapes();
				}
				catch (Exception aTXR)
				{
					Vector lList = (Vector) screenserver_TProxy.getScreenServerProxy(Finder.getHost()).getDotShapesWithParameters2(false).getLeft();
					for (Object lItem:lList)
					{
						lMap.put(((DotShape)lItem).getMnemonic(), ((DotShape)lItem).getLongName());
					}
				}
				iContentsKeys.addAll(lMap.keySet());
				Collections.sort(iContentsKeys);
				for (String lItem : iContentsKeys)
				{
					if (lItem.equalsIgnoreCase("job"))
					{
						continue;
					}
					iContents.put(lItem.toUpperCase(), lMap.get(lItem));
				}
				iContentsKeys.clear();
				iContentsKeys.addAll(iContents.keySet());
			}
			catch (Exception rTXR)
			{
				iContents.clear();
				iContentsKeys.clear();
				rTXR.printStackTrace();
			}
		}
		
		/**
		 * Without a device, the list comes only from the screen server.
		 */
		private void fillDotShapes()
		{
			iContents.clear();
			iContentsKeys.clear();
			try
			{
				Hashtable<String, String> lMap = new Hashtable<String, String>();
				Vector lList = (Vector) screenserver_TProxy.getScreenServerProxy(Finder.getHost()).getDotShapesWithParameters2(false).getLeft();
				for (Object lItem:lList)
				{
					lMap.put(((DotShape)lItem).getMnemonic(), ((DotShape)lItem).getLongName());
				}
				iContentsKeys.addAll(lMap.keySet());
				Collections.sort(iContentsKeys);
				for (String lItem : iContentsKeys)
				{
					if (lItem.equalsIgnoreCase("job"))
					{
						continue;
					}
					iContents.put(lItem.toUpperCase(), lMap.get(lItem));
				}
				iContentsKeys.clear();
				iContentsKeys.addAll(iContents.keySet());
			}
			catch (Exception rTXR)
			{
				iContents.clear();
				iContentsKeys.clear();
				rTXR.printStackTrace();
			}
		}
		
		/**
		 * Chooses the device source when the ink selection belongs to a device. update() and
		 * ticket2JobInks call this after loading rows.
		 */
		public void update()
		{
			if (TGC_InkTableModel.this.isDevice())
			{
				fillDotShapes(iOptionsModel.getInkSelection().getDevice());
			}
			else
			{
				fillDotShapes();
			}
		}

		public int getSize()
		{
			return iContents.size();
		}

		/**
		 * Returns the upper-cased mnemonic; getDescription maps it to the long name.
		 */
		public Object getElementAt(int aIndex)
		{
			return iContentsKeys.elementAt(aIndex);
		}

		public String getDescription(String aCodeName)
		{
			return iContents.get(aCodeName);
		}

		public void setSelectedItem(Object aCurrent)
		{
			iCurrent = aCurrent;
		}

		public Object getSelectedItem()
		{
			return iCurrent;
		}
	}
	
	/**
	 * Ink selection changed listener.
	 */
	public interface Listener
	{

		/**
		 * Receives the parent row and ink after assureParentInkSelection ticks a parent with
		 * listener notification on.
		 */
		public void inkSelected(int aRow, J_TInkWrapper aInk);
		
	}
	
	/**
	 * Listeners that fireInkSelected notifies in registration order.
	 */
	private ArrayList<Listener> iListeners = new ArrayList<Listener>(1);
	
	/**
	 * Adds an ink selection changed listener.
	 * 
	 * @param aListener
	 *          Listener to add.
	 */
	public void addListener(Listener aListener)
	{
		// The same listener can be added more than once, and it is then called once per
		// registration.
		iListeners.add(aListener);
	}
	
	/**
	 * Removes an ink selection changed listener.
	 * 
	 * @param aListener
	 *          Listener to remove.
	 */
	public void removeListener(Listener aListener)
	{
		iListeners.remove(aListener);
	}
	
	/**
	 * Fires an event to listeners.
	 * 
	 * @param aRow
	 *          Row index.
	 * @param aInk
	 *          Ink.
	 */
	protected void fireInkSelected(int aRow, J_TInkWrapper aInk)
	{
		// Calls the listeners on the current thread, one after the other.
		for (Listener lListener : iListeners)
		{
			lListener.inkSelected(aRow, aInk);
		}
	}
	
	/**
	 * Leaves the mode alone when the selection column is hidden or a mode was set explicitly.
	 * Otherwise ALL_INKS merging gives REMERGE_ON_INK_SELECTION and any other merge type gives
	 * REMERGE_ON_PARENT_INK_DESELECTION.
	 */
	private void determineInkSelectionMode()
	{
		if (!iColumnVisible[SELECTED] || iInkSelectionModeSet)
		{
			return;
		}
		if (EMergeType.ALL_INKS.equals(iMergeType))
		{
			iInkSelectionMode = EInkSelectionMode.REMERGE_ON_INK_SELECTION;
		}
		else
		{
			iInkSelectionMode = EInkSelectionMode.REMERGE_ON_PARENT_INK_DESELECTION;
		}
	}
	
	/**
	 * Sets the ink selection mode. It overrides the default settings. Pass null to return to the mode derived from the merge type.
	 * 
	 * @param aMode
	 *          New ink selection mode.
	 */
	public void setInkSelectionMode(EInkSelectionMode aMode)
	{
		// A non-null mode is kept until null is passed again, whatever the merge type or column
		// visibility does in the meantime.
		if (aMode != null)
		{
			iInkSelectionMode = aMode;
			iInkSelectionModeSet = true;
		}
		else
		{
			iInkSelectionModeSet = false;
			determineInkSelectionMode();
		}
	}
	
	public boolean isMergeColEditable()
	{
		return iMergeColEditable;
	}

	/**
	 * When false, no cell of the REPLACED column can be edited.
	 */
	public void setMergeColEditable(boolean iIsMergeEditable)
	{
		iMergeColEditable = iIsMergeEditable;
	}
}
