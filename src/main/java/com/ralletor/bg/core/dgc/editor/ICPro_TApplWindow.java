/*
 * Main editor frame. It checks at startup that the curve library and the ink info handle work,
 * builds the menus from the feature manager's switches, and shows every document as an internal
 * frame on a desktop pane; in PressSync view mode the desktop sits beside a curve set explorer.
 * Menu listeners call private actions that create, open, import, save, export and close documents.
 * Most of these actions work on the desktop's selected frame, so code that closes a given frame
 * selects it first. Menu item states are recomputed each time a menu opens. Resource names from
 * the library handle are cached in vectors, and after saves or removals the caches are rebuilt and
 * open documents are told about the changed name through UpdateDocuments.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurveJni_TDgcStrategy;
import com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurve_TAngleAlreadyExistsOnCurrentLevelException;
import com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurve_TDotAlreadyExistsOnCurrentLevelException;
import com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurve_TInkAlreadyExistsOnCurrentLevelException;
import com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurve_TLPIAlreadyExistsOnCurrentLevelException;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_MeasuredDataElement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TDensityFilterStandard;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TWelcomeWindow;
import com.ralletor.bg.core.server.ui.general.borders.BG_TDropShadowBorder;
import com.ralletor.bg.pack.ui.components.BrowserLaunch;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class ICPro_TApplWindow extends JFrame {
    /**
     * sNoneDgcName is the placeholder that the DGC, strategy and merged name lists keep at index
     * 0. The merged lists remove every copy after sorting and put one back at the front.
     */
    static public String sNoneDgcName = "<none>", sPressSyncCurveName = "<PressSync Curve>", sCurveSetName = "<CurveSet>";
    /**
     * Extension strings used in menu labels and name handling. GetFileType compares extensions on
     * its own, without the dot and ignoring case, and has no case for sICPackExtension, so a
     * ".icpack" name maps to -1 there.
     */
    static public String
            sDgcExtension = ".dgc", // type 1
            sICProExtension = ".icpro", // type 2
            sICPackExtension = ".icpack",
            sScrDgcExtension = ".scrdgc", // original scrdgc type 3
            sPSCurveSetExtension = ".prsync";
    /**
     * Translated once, when the class is loaded; createToolTipText adds it as a second tooltip
     * line.
     */
    static public String sLimitedModeToolTip =
    		Loc.translate("dgceditor.dgc.TOOLTIP_ONLYFULLYLICENSED");
    /**
     * Every library call and every error check in this class goes through this handle.
     * GetLastError is read right after the call it reports on, so no other library call may come
     * in between.
     */
    private ICPro_TCCurveLibraryHandle iLibHandle;
    /**
     * Created on first use by GetInkInfoInterface through InitInkInfo. The constructor calls
     * GetInkInfoInterface, so a failing ink library already ends the program at startup.
     */
    private ICPro_IInkInfo iInkInfo = null;
    private ICPro_TPreferencesManager iPrefMgr = null;
    private ICPro_TFeaturesManager iFeatMgr = null;
    private BG_TWelcomeWindow iAboutWindow = null;
    /**
     * Start points of the two window cascades. DGC windows start one default strategy window width
     * plus 10 pixels to the right, so the two cascades sit side by side.
     */
    private final static Point
            sStartLocationDgcDoc = new Point(ICPro_TDocument.sDefSize.width+10, 5),
            sStartLocationICProDoc = new Point(5, 5);
    /**
     * Step between cascaded windows: each new document is placed 11 pixels right of and 22 pixels
     * below the previous one of its kind.
     */
    private static int sShiftX = 11, sShiftY = 22;
    /**
     * Next free cascade positions. addDocToDesktop moves them on after each placement and resets
     * them to the start points when a window would not fit.
     */
    private Point iLocationDgcDoc = new Point(sStartLocationDgcDoc.x, sStartLocationDgcDoc.y),
                iLocationICProDoc = new Point(sStartLocationICProDoc.x, sStartLocationICProDoc.y);
    /**
     * Caches of resource names from the library, filled on first use by the GetListOf methods and
     * rebuilt by the UpdateListOf methods. Once filled, iDgcList and iICProList always hold at
     * least sNoneDgcName, so they are only refreshed by an explicit rebuild, never lazily again.
     */
    private Vector<String> iDgcList, iPressSyncList, iRefDgcList, iICProList, iScrDgcList;
    private JMenuBar iMenuBar;
    private JDesktopPane iDesktop;
    private PS_CurveSetsExplorer iPSExplorer; // Present only in 'PressSync' viewmode
    /**
     * Both are created with the DGC root folder; OpenFiles and ImportScrDgcFiles pass on only the
     * bare names of the chosen files.
     */
    private ICPro_TOpenFile iOpenDialog, iImportScrDgcDialog;
    private ICPro_TPreferencesDialog iPreferencesDialog;
    /**
     * Plain choosers. The two import choosers open in the last used import directory and the
     * export chooser in the last used export directory; both directories are stored as
     * preferences.
     */
    private JFileChooser iImportTEDDialog, iImportDGCAsTextDialog, iExportDialog;
    private ICPro_TPackDialog iPackDialog;
    private ICPro_TUnpackDialog iUnpackDialog;
    private PS_CreateNewCurveSetDialog iPS_CreateNewCurveSetDialog;
    static protected final String PS_STANDARD_CURVESET_NAME = "ps_StandardCurveSetName";
    static protected final String PS_NEW_CURVESET_NAME = "ps_NewCurveSetName";
    static protected final String PS_CURVESET_COPY_NAME = "ps_CurveSetCopyName";
    
    /**
     * The single preview dialog, null while none is open. CombCurvePrevListener creates it, and
     * CloseFile disposes it and sets the field back to null.
     */
    private ICPro_TPreviewDialog iPreviewDialog;
    private JMenu iFileMenu, iEditMenu, iInsertMenu, iMeasureMenu, iWindowMenu, iToolsMenu, iHelpMenu;
    /**
     * Kept as fields because UpdateFileMenu and UpdateEditAndInsertMenu set their enabled or
     * visible state each time a menu opens.
     */
    private JMenuItem iCloseItem, iSaveItem, iSaveAsItem,
            iImportTEDItem, iImportScrDGCItem, iExportMenu, iExportDgcAsTextItem, iExportPreviewAsTextItem,
            iPackItem, iUnpackItem,
            iDeleteItem, iSwapItem,
            iInkItem, iCMYKItem, iDotItem, iLpiItem, iAngleItem, iCT_LWItem,
            iMeasAuto, iMeasCGATS, iMeasProfile, iMeasTestchart, iMeasControlstrip, iMeasContPrevious, 
            iCombCurvePrevItem;

    /**
     * Startup order matters: the library is checked before anything else uses it, the preferences
     * manager exists before updatePressSyncPreferencesToDLL reads from it, and iPreferencesDialog
     * is created before listeners are added to it. A library or ink info failure shows an error
     * and calls System.exit(0).
     */
    ICPro_TApplWindow(ICPro_TFeaturesManager theFeatMgr) {
        iFeatMgr = theFeatMgr;
        System.out.println("Editor mode is: " + iFeatMgr.getEditorName());
        setSize(1024, 768);
        // The frame does not close by itself. MyWindowListener.windowClosing calls Exit, which
        // leaves the window open when the user cancels a document close.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new MyWindowListener());

        // Check for the existence of the dgc lib
        iLibHandle = new ICPro_TCCurveLibraryHandle();
        // A library ID of 0 means the curve library could not be loaded; the editor cannot run
        // without it.
        if (iLibHandle == null || iLibHandle.GetLibraryID() == 0) {
            Msg.error(this, "dgceditor.appl.ERR_STARTUP_FAILED");
            System.exit(0);
        }
        // The handle can load and still report an error, for example when the reference DGC folder
        // cannot be reached. Any nonzero code here ends the program.
        int lLastError = iLibHandle.GetLastError();
        if (lLastError != 0) {
        	// An inaccessible reference DGC folder gets its own message and every other nonzero
        	// error gets the general one. Both end the program.
        	if (lLastError == ICPro_TCCurveLibraryHandle.CCURVE_ERR_REFDGCDIR_NOT_ACCESIBLE)
		    	Msg.error(this, "dgceditor.appl.ERR_INIT_REFDGCLIB");
		    else
		    	Msg.error(this, "dgceditor.appl.ERR_INIT_DGCLIB");
    	    System.exit(0);
        }
        // Root folder of the curve resources. It is shown in the title and given to the explorer
        // and to both open dialogs as their starting folder.
        String lRootDir = iLibHandle.GetRootDir();
        System.out.println("Dgc dir retrieved via bgenv mechanism: " + lRootDir);

        // Set the title of the window and go full screen
        StringBuffer lTitleBuf = new StringBuffer("");
        lTitleBuf.append(iFeatMgr.getEditorName());
        lTitleBuf.append(" - [DGC Folder: " + lRootDir + "]");
        // For an editor name "X" and root "/data" the title is "X - [DGC Folder: /data]".
        setTitle(lTitleBuf.toString());
        setExtendedState(JFrame.MAXIMIZED_BOTH);

        // Create the preference manager
        iPrefMgr = new ICPro_TPreferencesManager();

        // Create the list of resources managed by the lib handler
        iDgcList = new Vector<String>();
        iPressSyncList = new Vector<String>();
        iRefDgcList = new Vector<String>();
        iICProList = new Vector<String>();
        iScrDgcList = new Vector<String>();

        // Create the menu bar
        iMenuBar = new JMenuBar();
        // buildMenu fills iMenuBar and the item fields that the menu update methods use later, so
        // it must run before any document can be selected.
        buildMenu();
        setJMenuBar(iMenuBar);

        // Create the desktop
        iDesktop = new JDesktopPane();
        iDesktop.setBackground(Color.gray);
        // In PressSync view mode the content pane is a split pane with the curve set explorer on
        // the left. In the other mode the desktop fills the frame, and two extra listeners refresh
        // DGC documents when the density mode or the number of shown comparison values changes.
        if (iFeatMgr.isPressSyncViewMode()) {
            setIconImage( new BG_TImageIcon("PressSyncCalc_ICO_32x32").getImage());
            iPSExplorer = new PS_CurveSetsExplorer( this, lRootDir );
            // Curve set explorer on the left, desktop on the right
            JSplitPane pane = new BG_TSplitPane( SwingConstants.VERTICAL, true, 
        			iPSExplorer, iDesktop);
            pane.setDividerSize(6);
            pane.setBorder( null );
            // A resize weight of 0 gives all extra width to the desktop on the right, so the
            // explorer keeps its preferred width when the frame grows.
            pane.setResizeWeight(0.0);
            pane.setOneTouchExpandable( true );
        	setContentPane(pane);
        	iPreferencesDialog = new ICPro_TPreferencesDialog(this);
            // Each change reported by the preferences dialog sends the PressSync settings to the
            // native calculation again.
            AddPreferencesPropertyChangedListener(new PressSyncPreferencesChangedListener());
        } else { // The desktop is the whole content pane
            setIconImage( new BG_TImageIcon("CurvePilot_ICO_32x32").getImage());
        	setContentPane(iDesktop);
        	iPreferencesDialog = new ICPro_TPreferencesDialog(this);
            // Registered in both view modes and without a property name, so it runs on any
            // preference change the dialog reports.
            AddPreferencesPropertyChangedListener(new PressSyncPreferencesChangedListener());
            // These two listeners are registered for one property name each, so they run only when
            // that preference changes.
            iPreferencesDialog.addPropertyChangeListener(ICPro_TPreferencesManager.sDensityMode, new DensityModeListener() );
            iPreferencesDialog.addPropertyChangeListener(ICPro_TPreferencesManager.sNoOfShownCompVals, new NoOfShownCompValsListener() );
        }
        
		// Open dialog to browse to dgc files
		iOpenDialog = ICPro_TOpenFile.CreateOpenFileInstance(lRootDir, 0, iFeatMgr);
		// Import dialog to browse to scrdgc files
		iImportScrDgcDialog = ICPro_TOpenFile.CreateOpenFileInstance(lRootDir, 1, iFeatMgr);
		// Export dialog to browse to text files
		iExportDialog = new JFileChooser();
		iExportDialog.setMultiSelectionEnabled(false);
		// The filter is only added to the list of choices; whether "All Files" stays available is
		// left at the chooser default.
		iExportDialog.addChoosableFileFilter(new ICPro_TFileFilter("txt", "Text Files (*.txt)", true));
		// Import dialog to browse to TED files
		iImportTEDDialog = new JFileChooser();
		iImportTEDDialog.setDialogTitle(Loc.translate("dgceditor.title.IMPORTTED"));
		// Several TED files can be picked at once. Removing the default filters and the accept-all
		// filter leaves ".ted" as the only choice.
		iImportTEDDialog.setMultiSelectionEnabled(true);
		iImportTEDDialog.resetChoosableFileFilters();
		iImportTEDDialog.setAcceptAllFileFilterUsed(false);
		iImportTEDDialog.addChoosableFileFilter(new ICPro_TFileFilter("ted", "TED Files (*.ted)", true));
		// Import DGC dialog to browse to text files
		iImportDGCAsTextDialog = new JFileChooser();
		iImportDGCAsTextDialog.setDialogTitle(Loc.translate("dgceditor.title.IMPORT_TEXTFILE"));
		iImportDGCAsTextDialog.setMultiSelectionEnabled(true);
		iImportDGCAsTextDialog.addChoosableFileFilter(new ICPro_TFileFilter("txt", "Text Files (*.txt)", true));
		// Pack dialog
		iPackDialog = new ICPro_TPackDialog(this);
		// Unpack dialog
		iUnpackDialog = new ICPro_TUnpackDialog(this);
		// Stays null until the preview tool is opened from the Tools menu.
		iPreviewDialog = null;
		// Called only for its side effect: it creates the ink info handle now, so an ink library
		// failure ends startup here and not at the first document.
		GetInkInfoInterface();
		// Sends the stored preferences to the native calculation once before any PressSync
		// document is opened; the preferences listener repeats this on later changes.
		updatePressSyncPreferencesToDLL();
    }
    
    /**
     * Copies four preferences into static settings of PSC_TCurveSet. The density filter preference
     * is an index into PSC_TDensityFilterStandard.values(), so a stored value of 1 selects the
     * second constant. The paper relative flag is passed as a Boolean.
     */
    public void updatePressSyncPreferencesToDLL() {
        PSC_TCurveSet.setDensityFilterStandard( 
        		PSC_TDensityFilterStandard.values()[(Integer) GetPreferencesManager().getPreference(ICPro_TPreferencesManager.sDensityFilterStandard)] );
        PSC_TCurveSet.setDensityRelative( (Boolean) GetPreferencesManager().getPreference(ICPro_TPreferencesManager.sDensityPaperRelative) );

		// The same setter is called twice. The boolean picks the slot, true for CMYK inks and
		// false for all other inks, so both formulas stay set independently.
		PSC_TCurveSet.setDeltaEFunction((Integer) GetPreferencesManager().getPreference(ICPro_TPreferencesManager.sDeltaEFormulaCMYK), true); // true == CMYK
		PSC_TCurveSet.setDeltaEFunction((Integer) GetPreferencesManager().getPreference(ICPro_TPreferencesManager.sDeltaEFormulaOTHER), false); // false == OTHER
    }

    /**
     * Builds all seven menus. Items tied to a feature are created anyway and only added when
     * iFeatMgr enables that feature, so the fields are never null even when an item is hidden.
     */
    private void buildMenu() {

        iFileMenu = new JMenu(Loc.translate("dgceditor.menu.FILE"));
        iFileMenu.addMenuListener(new FileMenuListener());
        {
            JMenuItem lItem;
            JMenu lNewMenu, lImportMenu;

            lNewMenu = new JMenu(Loc.translate("dgceditor.menu.FILE.NEW"));
            // Each New entry needs its own feature; with none of DGCEditor, ICProEditor or
            // PressSync enabled the New submenu stays empty.
            if (iFeatMgr.getFeature("DGCEditor")) {
                lItem = new JMenuItem("DGC (" + sDgcExtension + ")");
                lItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_MASK));
                lItem.addActionListener(new NewDGCListener());
                lNewMenu.add(lItem);
            }
            if (iFeatMgr.getFeature("ICProEditor")) {
                lItem = new JMenuItem("Strategy (" + sICProExtension + ")");
                lItem.addActionListener(new NewICProListener());
                lNewMenu.add(lItem);
            }
            if (iFeatMgr.getFeature("PressSync")) {
                lItem = new JMenuItem("PressSync CurveSet (" + sPSCurveSetExtension + ")");
                lItem.addActionListener(new NewPressSyncListener());
                lNewMenu.add(lItem);
            }
            iFileMenu.add(lNewMenu);

            // The trailing character is a Unicode ellipsis, used on items that open a dialog.
            lItem = new JMenuItem(Loc.translate("dgceditor.menu.FILE.OPEN") + "\u2026");
            lItem.addActionListener(new OpenListener());
            lItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_MASK));
            iFileMenu.add(lItem);

            iCloseItem = new JMenuItem(Loc.translate("dgceditor.menu.FILE.CLOSE"));
            iCloseItem.addActionListener(new CloseListener());
            iFileMenu.add(iCloseItem);
            iFileMenu.addSeparator();

            iSaveItem = new JMenuItem(Loc.translate("dgceditor.menu.FILE.SAVE"));
            iSaveItem.addActionListener(new SaveListener());
            iSaveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK));
            iFileMenu.add(iSaveItem);

            iSaveAsItem = new JMenuItem(Loc.translate("dgceditor.menu.FILE.SAVEAS") + "\u2026");
            iSaveAsItem.addActionListener(new SaveAsListener());
            iFileMenu.add(iSaveAsItem);

            {
                // The import submenu is built here but attached to the File menu only when
                // ICProEditor is enabled.
                lImportMenu = new JMenu(Loc.translate("dgceditor.menu.FILE.IMPORT"));
                iImportScrDGCItem = new JMenuItem("SCRDGC");
                iImportScrDGCItem.addActionListener(new ImportScrDgcListener());
                lImportMenu.add(iImportScrDGCItem);
                // file import from text conversion
                lItem = new JMenuItem(Loc.translate("dgceditor.menu.FILE.IMPORT.FROMTEXT"));
                lItem.addActionListener(new ImportDGCFromTextListener());
                // The text import item needs ImportMeasuredValues; the SCRDGC and TED items are
                // always placed in the submenu.
                if (iFeatMgr.getFeature("ImportMeasuredValues")) {
                    lImportMenu.add(lItem);
                }
                iImportTEDItem = new JMenuItem(Loc.translate("dgceditor.menu.FILE.IMPORT.TED"));
                iImportTEDItem.addActionListener(new ImportTEDListener());
                lImportMenu.add(iImportTEDItem);

                iExportMenu = new JMenu(Loc.translate("dgceditor.menu.FILE.EXPORT"));
                iExportDgcAsTextItem= new JMenuItem(Loc.translate("dgceditor.menu.FILE.EXPORT.DGCVALS") + "\u2026");
                iExportDgcAsTextItem.addActionListener(new ExportListener());
                iExportPreviewAsTextItem= new JMenuItem(Loc.translate("dgceditor.menu.FILE.EXPORT.PREVIEWVALS") + "\u2026");
                // Both export items share one listener. ExportToTextFile decides by the type of
                // the selected frame, not by which item was clicked.
                iExportPreviewAsTextItem.addActionListener(new ExportListener());
                iExportMenu.add(iExportDgcAsTextItem);
                if (iFeatMgr.getFeature("PreviewTool"))
                	iExportMenu.add(iExportPreviewAsTextItem);
                
                // The export submenu additionally needs TextExport, and it is only shown next to
                // the import submenu.
                if (iFeatMgr.getFeature("ICProEditor")) {
                    iFileMenu.addSeparator();
                    iFileMenu.add(lImportMenu);
                    if (iFeatMgr.getFeature("TextExport")) {
                        iFileMenu.add(iExportMenu);
                    }
                }
            }
            iFileMenu.addSeparator();

            iPackItem = new JMenuItem(Loc.translate("dgceditor.menu.FILE.PACK") + "\u2026");
            iPackItem.addActionListener(new PackListener());
            // createToolTipText receives the PackUnpack feature flag and adds the limited mode
            // line when that flag is true.
            iPackItem.setToolTipText(createToolTipText(Loc.translate("dgceditor.menu.FILE.PACK.TOOLTIP"), iFeatMgr.getFeature("PackUnpack")));
            if (iFeatMgr.getFeature("PackUnpack"))
            	iFileMenu.add(iPackItem);
            iUnpackItem = new JMenuItem(Loc.translate("dgceditor.menu.FILE.UNPACK") + "\u2026");
            iUnpackItem.addActionListener(new UnpackListener());
            iUnpackItem.setToolTipText(createToolTipText(Loc.translate("dgceditor.menu.FILE.UNPACK.TOOLTIP"), iFeatMgr.getFeature("PackUnpack")));
            // The separator before Exit is added only together with the Unpack item.
            if (iFeatMgr.getFeature("PackUnpack")) {
            	iFileMenu.add(iUnpackItem);
            	iFileMenu.addSeparator();
            }

            lItem = new JMenuItem(Loc.translate("dgceditor.menu.FILE.EXIT"));
            lItem.addActionListener(new ExitListener());
            lItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, KeyEvent.CTRL_MASK));
            iFileMenu.add(lItem);
        }

        iEditMenu = new JMenu(Loc.translate("dgceditor.menu.EDIT"));
        // One listener instance serves the Edit, Measure and Insert menus; opening any of them
        // recomputes the items of all three.
        EditAndInsertMenuListener lListener = new EditAndInsertMenuListener();
        {
            JMenuItem lItem;

            lItem = new JMenuItem(Loc.translate("dgceditor.menu.EDIT.PREFERENCES") + "\u2026");
            lItem.addActionListener(new PreferencesListener());

            iDeleteItem = new JMenuItem(Loc.translate("dgceditor.menu.EDIT.DELETE"));
            iSwapItem = new JMenuItem(Loc.translate("dgceditor.menu.EDIT.SWAPMEASUREDPOINTS"));
            
            // In PressSync view mode the Edit menu holds only Preferences and gets no menu
            // listener, so Delete and Swap are never shown there.
            if (iFeatMgr.isPressSyncViewMode()) {
                iEditMenu.add(lItem);
            } else {
                iEditMenu.addMenuListener(lListener);
                iDeleteItem.addActionListener(new DeleteListener());
                iDeleteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.CTRL_MASK));
                // Disabled until UpdateEditAndInsertMenu finds a selection that allows the action.
                iDeleteItem.setEnabled(false);
                iSwapItem.addActionListener(new SwapListener());
                iSwapItem.setEnabled(false);
                iEditMenu.add(iDeleteItem);
                // Swap is created and wired in any case but is placed in the menu only with
                // SwapMeasuredValues.
                if (iFeatMgr.getFeature("SwapMeasuredValues"))
                	iEditMenu.add(iSwapItem);
                iEditMenu.add(lItem);
            }
        }

        iMeasureMenu = new JMenu(Loc.translate("dgceditor.menu.MEASURE"));
        iMeasureMenu.addMenuListener(lListener);
        {
	        iMeasAuto = new JMenuItem(Loc.translate("dgceditor.menu.MEASURE.AUTO"));
	        iMeasTestchart = new JMenuItem(Loc.translate("dgceditor.menu.MEASURE.TESTCHART"));
	        iMeasControlstrip = new JMenuItem(Loc.translate("dgceditor.menu.MEASURE.CONTROLSTRIP"));
	        iMeasCGATS = new JMenuItem(Loc.translate("dgceditor.menu.MEASURE.CGATS"));
	        iMeasProfile = new JMenuItem(Loc.translate("dgceditor.menu.MEASURE.PROFILE"));
	        iMeasContPrevious = new JMenuItem(Loc.translate("dgceditor.menu.MEASURE.CONTINUEPREVIOUS"));
	        // All six measurement items share one listener, which tells them apart by comparing
	        // the event source with the item fields.
	        MeasureItemListener lMeasureItemListener = new MeasureItemListener();
	        iMeasAuto.addActionListener(lMeasureItemListener);
	        iMeasCGATS.addActionListener(lMeasureItemListener);
	        iMeasProfile.addActionListener(lMeasureItemListener);
	        iMeasTestchart.addActionListener(lMeasureItemListener);
	        iMeasControlstrip.addActionListener(lMeasureItemListener);
	        iMeasContPrevious.addActionListener(lMeasureItemListener);
	
	        iMeasureMenu.add(iMeasAuto);
	        iMeasureMenu.add(iMeasTestchart);
	        iMeasureMenu.add(iMeasControlstrip);
	        iMeasureMenu.add(iMeasCGATS);
	        iMeasureMenu.add(iMeasProfile);
	        iMeasureMenu.add(iMeasContPrevious);
	        // Hidden at startup; UpdateEditAndInsertMenu shows it only for a PressSync document
	        // with an active setup.
	        iMeasureMenu.setVisible(false); // only visible for PressSync documents
        }

        iInsertMenu = new JMenu(Loc.translate("dgceditor.menu.INSERTROW"));
        iInsertMenu.addMenuListener(lListener);
        {
            {
                iInkItem = new JMenuItem(Loc.translate("dgceditor.menu.INSERTROW.INK"));
                iCMYKItem = new JMenuItem(Loc.translate("dgceditor.menu.INSERTROW.CMYKINK"));
                iDotItem = new JMenuItem(Loc.translate("dgceditor.menu.INSERTROW.DOT"));
                iLpiItem = new JMenuItem(Loc.translate("dgceditor.menu.INSERTROW.RULING"));
                iAngleItem = new JMenuItem(Loc.translate("dgceditor.menu.INSERTROW.ANGLE"));
                iCT_LWItem = new JMenuItem(Loc.translate("dgceditor.menu.INSERTROW.CTLW"));

                // One listener serves all six insert items and maps each to a node type letter.
                InsertItemListener lInsertItemListener = new InsertItemListener();
                iInkItem.addActionListener(lInsertItemListener);
                iCMYKItem.addActionListener(lInsertItemListener);
                iDotItem.addActionListener(lInsertItemListener);
                iLpiItem.addActionListener(lInsertItemListener);
                iAngleItem.addActionListener(lInsertItemListener);
                iCT_LWItem.addActionListener(lInsertItemListener);
               
                // Color based insertions only with the 'ColorBased' feature
                if(iFeatMgr.getFeature("ColorBased")) {
                    iInsertMenu.add(iInkItem);
                    iInkItem.setEnabled(false);
                    iInsertMenu.add(iCMYKItem);
                    iCMYKItem.setEnabled(false);
                }
                iInsertMenu.add(iDotItem);
                iDotItem.setEnabled(false);
                iInsertMenu.add(iLpiItem);
                iLpiItem.setEnabled(false);
                iInsertMenu.add(iAngleItem);
                iAngleItem.setEnabled(false);
                iInsertMenu.add(iCT_LWItem);
                iCT_LWItem.setEnabled(false);
                // Hidden until a strategy document is selected; UpdateEditAndInsertMenu shows it.
                iInsertMenu.setVisible(false);
            }
        }

        iToolsMenu = new JMenu(Loc.translate("dgceditor.menu.TOOLS"));
        {
            iCombCurvePrevItem = new JMenuItem(Loc.translate("dgceditor.menu.TOOLS.PREVIEWCOMBCU") + "\u2026");
            iCombCurvePrevItem.addActionListener(new CombCurvePrevListener());
            // Without PreviewTool the item is disabled and carries an explanatory tooltip; in that
            // case the Tools menu is also left off the menu bar.
            if( !iFeatMgr.getFeature("PreviewTool") ) {
                iCombCurvePrevItem.setEnabled(false);        
                iCombCurvePrevItem.setToolTipText( Loc.translate("dgceditor.appl.TOOLTIP_ONLYPROVERSION") );
        	}
            iToolsMenu.add(iCombCurvePrevItem);
        }

        iWindowMenu = new JMenu(Loc.translate("dgceditor.menu.WINDOW"));
        {
            // The Window menu has no fixed items; UpdateWindowMenu rebuilds it from the open
            // frames each time it opens.
            iWindowMenu.addMenuListener(new WindowMenuListener());
        }

        iHelpMenu = new JMenu(Loc.translate("dgceditor.menu.HELP"));
        {
            JMenuItem lItem = new JMenuItem(Loc.translate("dgceditor.menu.HELP.DOCUMENTATION") + " " + iFeatMgr.getEditorName());
            // Opens a fixed help page in the system browser through BrowserLaunch.
            lItem.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) { 
            		String url = "http://help.vendor.example/products/Curve%20Pilot";
            		BrowserLaunch.openURL(url); 
                }
            });
            iHelpMenu.add(lItem);
           	iHelpMenu.addSeparator();
            lItem = new JMenuItem(Loc.translate("dgceditor.menu.HELP.ABOUT") + " " + iFeatMgr.getEditorName());
            lItem.addActionListener(new AboutListener());
            iHelpMenu.add(lItem);
        }

        iMenuBar.add(iFileMenu);
        iMenuBar.add(iEditMenu);
        // Menu bar order: File, Edit, Insert (only with ICProEditor), Measure, Tools (only with
        // PreviewTool), Window, Help. Measure is always added but stays hidden until a PressSync
        // document with an active setup is selected.
        if (iFeatMgr.getFeature("ICProEditor")) iMenuBar.add(iInsertMenu);
        iMenuBar.add(iMeasureMenu);
        if (iFeatMgr.getFeature("PreviewTool")) iMenuBar.add(iToolsMenu);
        iMenuBar.add(iWindowMenu);
        iMenuBar.add(iHelpMenu);
    }
    
    /**
     * Used by the Exit item and the window close button. Preferences are saved and the program
     * ends only when every document has closed; a cancelled prompt keeps the editor running with
     * preferences unsaved.
     */
    public void Exit() {
        if (CloseAllFiles() == true) {
            iPrefMgr.savePreferences();
            System.exit(0);
        }
    }

    private void UpdateListOfDgc() {
        String[] lNames;

        lNames = iLibHandle.ListOfResources(ICPro_TCCurveLibraryHandle.CCURVE_ALL_DGC);
        // The vector is emptied in place, so code holding the vector from GetListOfDgc sees the
        // new content.
        iDgcList.removeAllElements();
        if ((lNames != null) && (lNames.length > 0)) {
            for (int i = 0; i < lNames.length; i++) {
                iDgcList.addElement(lNames[i]);
            }
        }
        iDgcList.insertElementAt(sNoneDgcName, 0);
    }

    /**
     * Rebuilds the PressSync curve set cache without a placeholder. An empty library leaves it
     * empty, so GetListOfPressSyncCurveSets asks the library again on every call.
     */
    private void UpdateListOfPSSync() {
        String[] lNames;

        lNames = iLibHandle.ListOfResources(ICPro_TCCurveLibraryHandle.CCURVE_PRESSSYNC_STRAT);
        iPressSyncList.removeAllElements();
        if ((lNames != null) && (lNames.length > 0)) {
            for (int i = 0; i < lNames.length; i++) {
                iPressSyncList.addElement(lNames[i]);
            }
        }
    }

    /**
     * Public so other code can force a rescan of reference DGCs; no placeholder is added.
     */
    public void UpdateListOfRefDgc() {
        String[] lNames;

        lNames = iLibHandle.ListOfResources(ICPro_TCCurveLibraryHandle.CCURVE_REF_DGC);
        iRefDgcList.removeAllElements();
        if ((lNames != null) && (lNames.length > 0)) {
            for (int i = 0; i < lNames.length; i++) {
                iRefDgcList.addElement(lNames[i]);
            }
        }
    }

    /**
     * Same pattern as UpdateListOfDgc for strategies, with sNoneDgcName at index 0.
     */
    private void UpdateListOfICPro() {
        String[] lNames;

        lNames = iLibHandle.ListOfResources(ICPro_TCCurveLibraryHandle.CCURVE_DGC_STRATEGY);
        iICProList.removeAllElements();
        if ((lNames != null) && (lNames.length > 0)) {
            for (int i = 0; i < lNames.length; i++) {
                iICProList.addElement(lNames[i]);
            }
        }
        iICProList.insertElementAt(sNoneDgcName, 0);
    }

    /**
     * No placeholder; when the library has no SCRDGC resources the cache stays empty and is
     * queried again on each use.
     */
    private void UpdateListOfScrDgc() {
        String[] lNames;

        lNames = iLibHandle.ListOfResources(ICPro_TCCurveLibraryHandle.CCURVE_SCR_DGC);
        iScrDgcList.removeAllElements();
        if ((lNames != null) && (lNames.length > 0)) {
            for (int i = 0; i < lNames.length; i++) {
                iScrDgcList.addElement(lNames[i]);
            }
        }
    }

    /**
     * Returns the cached vector itself, so callers see later rebuilds and any change they make
     * goes into the cache.
     */
    public Vector<String> GetListOfDgc() {
        if (iDgcList.isEmpty()) UpdateListOfDgc();
        return iDgcList;
    }

    public Vector<String> GetListOfPressSyncCurveSets() {
        if (iPressSyncList.isEmpty()) UpdateListOfPSSync();
        return iPressSyncList;
    }

    public Vector<String> GetListOfRefDgc() {
        if (iRefDgcList.isEmpty()) UpdateListOfRefDgc();
        return iRefDgcList;
    }

    /**
     * Returns a new vector in which names ending in ".dgc" lose that extension and others are kept
     * whole. For example [ref1.dgc, old.txt] gives [ref1, old.txt]; the check is case-sensitive,
     * so "REF.DGC" keeps its extension.
     */
    public Vector<String> GetListOfRefDgcWithoutExt() {
        String lName;

        // Called only to fill iRefDgcList when it is empty; its return value is not needed.
        GetListOfRefDgc();
        Vector<String> lList = new Vector<String>(iRefDgcList.size());
        for (int i = 0; i < iRefDgcList.size(); i++) {
            lName = iRefDgcList.get(i);
            if (lName.endsWith(sDgcExtension)) {
                lName = StripExtension(lName);
            }
            lList.addElement(lName);
        }
        return lList;
    }

    public Vector<String> GetListOfICPro() {
        if (iICProList.isEmpty()) UpdateListOfICPro();
        return iICProList;
    }

    /**
     * Merges PressSync, strategy and SCRDGC names into a new vector and sorts it ignoring case.
     * The caches themselves are not changed.
     */
    public Vector<String> GetListOfCompositeCurves() {
        Vector<String> lList;

        if (iICProList.isEmpty()) UpdateListOfICPro();
        if (iScrDgcList.isEmpty()) UpdateListOfScrDgc();
        if (iPressSyncList.isEmpty()) UpdateListOfPSSync();
        lList = new Vector<String>(iICProList.size() + iScrDgcList.size() + iPressSyncList.size());
        lList.addAll(iPressSyncList);
        lList.addAll(iICProList);
        lList.addAll(iScrDgcList);
        Collections.sort(lList, String.CASE_INSENSITIVE_ORDER);
        // Title is always first
        while (lList.remove(sNoneDgcName))
            ;
        lList.insertElementAt(sNoneDgcName, 0);
        return lList;
    }

    /**
     * Like GetListOfCompositeCurves but also includes plain DGC names, in a new vector.
     */
    public Vector<String> GetListOfAllCurves() {
        Vector<String> lList;

        if (iDgcList.isEmpty()) UpdateListOfDgc();
        if (iPressSyncList.isEmpty()) UpdateListOfPSSync();
        if (iICProList.isEmpty()) UpdateListOfICPro();
        if (iScrDgcList.isEmpty()) UpdateListOfScrDgc();
        lList = new Vector<String>(iDgcList.size() + iICProList.size() + iScrDgcList.size() + iPressSyncList.size());
        lList.addAll(iDgcList);
        lList.addAll(iScrDgcList);
        lList.addAll(iICProList);
        lList.addAll(iPressSyncList);
        Collections.sort(lList, String.CASE_INSENSITIVE_ORDER);
        // Title is always first
        while (lList.remove(sNoneDgcName))
            ;
        lList.insertElementAt(sNoneDgcName, 0);
        return lList;
    }

    public ICPro_TCCurveLibraryHandle GetLibraryHandle() {
        return iLibHandle;
    }

    /**
     * Creates the ink info handle on the first call. Because the constructor calls this, the field
     * is set for the rest of the window's life.
     */
    public ICPro_IInkInfo GetInkInfoInterface() {
        if (iInkInfo == null) InitInkInfo();
        return iInkInfo;
    }

    public ICPro_TFeaturesManager GetFeaturesManager() {
        return iFeatMgr;
    }

    public ICPro_TPreferencesManager GetPreferencesManager() {
        return iPrefMgr;
    }

    public void AddPreferencesPropertyChangedListener(PropertyChangeListener listener) {
        iPreferencesDialog.addPropertyChangeListener(listener);
    }

    public void RemovePreferencesPropertyChangedListener(PropertyChangeListener listener) {
        iPreferencesDialog.removePropertyChangeListener(listener);
    }

    /**
     * The program ends with an error message when the handle reports it is not initialized;
     * iInkInfo is only assigned on success.
     */
    public void InitInkInfo() {
        Cms_THandle handle = new Cms_THandle();
        if (handle == null || !handle.isInitialized()) {
            Msg.error(this, "dgceditor.appl.ERR_INIT_CMSLIB");
            System.exit(0);
        }
        iInkInfo = handle;
    }

    /**
     * Cuts at the last dot: "a.b.dgc" gives "a.b", ".dgc" gives an empty string, and a name
     * without a dot comes back unchanged.
     */
    public static String StripExtension(String fileName) {
        String name;
        int index;

        index = fileName.lastIndexOf('.');
        if (index >= 0) {
            name = fileName.substring(0, index);
        } else {
            name = fileName;
        }
        return name;
    }
    
    /**
     * Maps the text after the last dot, ignoring case, to a curve type constant. "X.DGC" gives
     * scDgc, while "X.", "X" or any other extension give -1, which the callers' switch statements
     * ignore.
     */
    private int GetFileType( String fileName ) {
    	int type = -1, index;

        index = fileName.lastIndexOf( '.' );
        if ( index >= 0 ) {
            String extension = fileName.substring( index+1, fileName.length() );
            if ( extension.equalsIgnoreCase("dgc") ) {
            	type = ICPro_TGeneralCurveHandle.scDgc;
            } else if ( extension.equalsIgnoreCase("icpro") ) {
            	type = ICPro_TGeneralCurveHandle.scICPro;
            } else if ( extension.equalsIgnoreCase("scrdgc") ) { // original LUT file
            	type = ICPro_TGeneralCurveHandle.scScrDgc;
            } else if ( extension.equalsIgnoreCase("prsync") ) { // Press sync curve set file
            	type = ICPro_TGeneralCurveHandle.scPS;
            } else if ( extension.equalsIgnoreCase("ted") ) {     // Test Element Descriptor file
            	type = ICPro_TGeneralCurveHandle.scTED;
            }
        }
        return type;
    }

    /**
     * Builds a title for a new document that no open frame uses. Titles are compared without
     * extension and ignoring case, so with frames "untitled.dgc" and "Untitled2" open the result
     * is "untitled3". Numbering starts at 2, so the second name tried is "untitled2".
     */
    public String searchUniqueNameForNewDocument() {
        String lUntitled = "untitled";
        Vector<String> lFrameNames = new Vector<String>();

        JInternalFrame[] lFrames = iDesktop.getAllFrames();
        if (lFrames != null) {
            for (int i = 0; i < lFrames.length; i++) {
                lFrameNames.addElement(StripExtension(lFrames[i].getTitle()));
            }
        }

        String lName = lUntitled;
        boolean lNameOK = false;
        int number = 2;
        while (lNameOK == false) {
            if (isInList(lName, lFrameNames) == true) {
                lName = lUntitled + String.valueOf(number++);
            } else {
                lNameOK = true;
            }
        }
        return lName;
    }

    /**
     * Linear search ignoring case that stops at the first match.
     */
    private boolean isInList(String theItem, Vector<String> theList) {
        boolean lFound;
        int i;

        lFound = false;
        for (i = 0; (i < theList.size()) && (lFound == false); i++) {
            if (theItem.equalsIgnoreCase(theList.elementAt(i))) {
                lFound = true;
            }
        }
        return lFound;
    }

    /**
     * Cascades new windows. DGC documents and all other types each keep their own next
     * position, which moves by sShiftX and sShiftY after every placement. When a window would
     * reach past the right or bottom edge of the desktop, that cascade starts again at its start
     * point.
     */
    private void addDocToDesktop(ICPro_TAbstractDocument theDocument) {
        Point lLoc;

        // Any type other than sDgcDoc, PressSync documents included, shares the strategy cascade.
        switch (theDocument.GetDocumentType()) {
            case ICPro_TAbstractDocument.sDgcDoc:
                // The check uses the document's own size against the desktop size, so a window
                // larger than the desktop is placed at the start point every time.
                if (iLocationDgcDoc.x + theDocument.getWidth() > iDesktop.getWidth() || iLocationDgcDoc.y + theDocument.getHeight() > iDesktop.getHeight()) {
                    iLocationDgcDoc.x = sStartLocationDgcDoc.x;
                    iLocationDgcDoc.y = sStartLocationDgcDoc.y;
                }
                lLoc = new Point(iLocationDgcDoc.x, iLocationDgcDoc.y);
                // Example for the strategy cascade from (5,5): three windows land at (5,5),
                // (16,27) and (27,49), and the cursor then stands at (38,71).
                iLocationDgcDoc.translate(sShiftX, sShiftY);
                break;
            default:
                if (iLocationICProDoc.x + theDocument.getWidth() > iDesktop.getWidth() || iLocationICProDoc.y + theDocument.getHeight() > iDesktop.getHeight()) {
                    iLocationICProDoc.x = sStartLocationICProDoc.x;
                    iLocationICProDoc.y = sStartLocationICProDoc.y;
                }
                lLoc = new Point(iLocationICProDoc.x, iLocationICProDoc.y);
                iLocationICProDoc.translate(sShiftX, sShiftY);
                break;
        }
        // The location is set before the frame is added, so it appears in place. A veto of setIcon
        // or setSelected only prints a message, and the frame stays on the desktop.
        theDocument.setLocation(lLoc);
        iDesktop.add(theDocument);
        theDocument.setVisible(true);
        try {
            theDocument.setIcon(false);
            theDocument.setSelected(true);
        } catch (Exception e) {
            System.out.println("Unable to add the document window \"" + theDocument.getTitle() + "\" to the desktop");
            e.printStackTrace();
        }
    }

    /**
     * Looks the frame up by its exact title. An unknown name does nothing, and a vetoed deiconify
     * is ignored without a message.
     */
    public void getDGCDocToFront(String theDGCName) {
        JInternalFrame lFrame = GetDocument(theDGCName);
        if (lFrame != null) {
            try {
                lFrame.setIcon(false);
                lFrame.toFront();
            } catch (Exception e) {
            }
        }
    }

    private void NewICPro() {
        // A new strategy gets an empty handle tied to the library and the ink info; its title
        // comes from the document class.
        ICPro_THandle lHandle = new ICPro_THandle(iLibHandle, GetInkInfoInterface());
        ICPro_TAbstractDocument lDoc = new ICPro_TDocument(lHandle, this);
        addDocToDesktop(lDoc);
    }

    private void NewDGC() {
        // A new DGC gets a handle with no resource name.
        DGC_THandle lHandle = new DGC_THandle(iLibHandle);
        ICPro_TAbstractDocument lDoc = new DGC_TDocument(lHandle, this);
        addDocToDesktop(lDoc);
    }

    /**
     * The empty curve set is given to the dialog to fill. A document is created only when
     * HasNewCurveSet reports that a new set was made; otherwise lCSet is dropped. The dialog is
     * kept in a field and replaced on each call.
     */
    public void NewPressSync() {
    	PSC_TCurveSet lCSet = new PSC_TCurveSet();
        iPS_CreateNewCurveSetDialog = new PS_CreateNewCurveSetDialog(this, lCSet, GetInkInfoInterface() );
        iPS_CreateNewCurveSetDialog.setVisible( true );
        if ( iPS_CreateNewCurveSetDialog.HasNewCurveSet() ) {
	        ICPro_TAbstractDocument lDoc = new PS_TDocument(lCSet, this);
	        addDocToDesktop(lDoc);
        }
    }
    
    /**
     * Resolves the mode in this order: 0 when the FlexiblePressSync feature is off, then the
     * stored preference, then an environment variable parsed as an integer, then 7.
     */
    public int getFlexiblePressSyncMode() {
    	if ( !GetFeaturesManager().getFeature("FlexiblePressSync") ) return 0;
        Integer flexiblePressSyncPreference = (Integer) GetPreferencesManager().getPreference( 
        				ICPro_TPreferencesManager.sFlexiblePressSync );
        if ( flexiblePressSyncPreference != null )
        	return flexiblePressSyncPreference.intValue();
        else { // special environment switcher string
        	String envFlexiblePressSyncStr = System.getenv("CURVEPILOT_PRESSSYNC_SHOWADVDGCFIT");
        	if ( envFlexiblePressSyncStr == null )
        		return 7;
        	else
        		return Integer.parseInt(envFlexiblePressSyncStr);
        }
    }

    /**
     * Returns the first frame whose title equals theName exactly, with case, or null when none
     * matches.
     */
    private JInternalFrame GetDocument(String theName) {
        JInternalFrame[] lFrames;
        JInternalFrame lDoc = null;

        lFrames = iDesktop.getAllFrames();
        if (lFrames != null) {
            for (int i = 0; i < lFrames.length; i++) {
                if ((lFrames[i].getTitle()).equals(theName)) {
                    lDoc = lFrames[i];
                    break;
                }
            }
        }
        return lDoc;
    }
    
    /**
     * Passes a resource name to the opener for its extension; unknown extensions are ignored
     * without a message.
     */
    public void openResource( String theCurveName ) {
		int lType = GetFileType( theCurveName );
		switch (lType) {
		case ICPro_TGeneralCurveHandle.scDgc:
			OpenDgcDocument(theCurveName);
			break;
		case ICPro_TGeneralCurveHandle.scScrDgc:
			OpenScrDgcAsICProDocument(theCurveName);
			break;
		case ICPro_TGeneralCurveHandle.scICPro:
			OpenICProDocument(theCurveName);
			break;
		case ICPro_TGeneralCurveHandle.scPS:
			Open_PressSyncCurveSet( theCurveName );
			break;
		case ICPro_TGeneralCurveHandle.scTED:
			OpenTEDAsICProDocument( theCurveName );
			break;
		default:
			break;
		}
    }

    /**
     * Same dispatch as openResource for each chosen file. Only the bare file name is passed on, so
     * the openers look the resource up by name in the library, not by path.
     */
    private void OpenFiles() {
        File[] lFiles;
        int lType;
        String lFileName;

        if (iOpenDialog.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            lFiles = iOpenDialog.getSelectedFiles();
            for (int i = 0; i < lFiles.length; i++) {
                lFileName = lFiles[i].getName();
                lType = GetFileType(lFileName);
                switch (lType) {
                    case ICPro_TGeneralCurveHandle.scDgc:
                        OpenDgcDocument(lFileName);
                        break;
                    case ICPro_TGeneralCurveHandle.scScrDgc:
                        OpenScrDgcAsICProDocument(lFileName);
                        break;
                    case ICPro_TGeneralCurveHandle.scICPro:
                        OpenICProDocument(lFileName);
                        break;
                    case ICPro_TGeneralCurveHandle.scPS:
                		Open_PressSyncCurveSet(lFileName);
                		break;
                    case ICPro_TGeneralCurveHandle.scTED:
            			OpenTEDAsICProDocument(lFileName);
            			break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * When a frame with this title is already open, it is restored and selected instead of loading
     * the resource again.
     */
    void OpenDgcDocument(String theDgcName) {
        JInternalFrame lDoc = GetDocument(theDgcName);
        if (lDoc == null) {

            DGC_THandle lHandle = new DGC_THandle(iLibHandle, theDgcName);
            // A resource ID of 0 means the load failed. The library's last error tells a too new
            // major version apart from other failures, and nothing is opened.
            if (lHandle == null || lHandle.GetResourceID() == 0) {
                if (iLibHandle.GetLastError() == ICPro_TCCurveLibraryHandle.CCURVE_ERR_MAJOR_VERSION_NR_TOO_HIGH)
		        	Msg.error(this, "dgceditor.dgc.ERR_OPEN_VERSIONTOOHIGH", new Object[] {theDgcName});
		        else
		        	Msg.error(this, "dgceditor.dgc.ERR_COULDNOTOPEN", new Object[] {theDgcName});
                return;
            } else if ( lHandle.GetCurveType() == ICPro_TCCurveLibraryHandle.CCURVE_OLD_DGC ) {
            	System.out.println("Old dgc, upgrading to new dgc...");
            	lHandle.Upgrade();
            }

            // Errors after a successful load only give warnings; the document still opens.
            int lLastError = iLibHandle.GetLastError();
            if (lLastError != 0) {
            	if ( lLastError == ICPro_TCCurveLibraryHandle.CCURVE_ERR_REF_RESOURCE_NOT_FOUND ) {
            		String refName = "";
            		try {
            			refName = lHandle.GetReferenceName();
                    	Msg.warning(this, "dgceditor.dgc.WARNING_REFDGC_NOTFOUND", new Object[] {refName});
                		// A missing reference DGC is reported and the reference is cleared from
                		// the curve, so the document opens without it. An exception while doing so
                		// is printed and the open goes on.
                		lHandle.SetReference(false, "");
            		} catch (Exception e) {
            			e.printStackTrace();
            		}
            	} else if (lLastError == ICPro_TCCurveLibraryHandle.CCURVE_ERR_MINOR_VERSION_NR_TOO_HIGH) {
            		Msg.warning(this, "dgceditor.dgc.WARNING_DGCVERSIONTOOHIGH_VIEW", new Object[] {theDgcName});
            	} else {
            		Msg.warning(this, "dgceditor.dgc.ERR_COULDNOTOPEN", new Object[] {theDgcName});
            	}
            }
            try {
                if( !iFeatMgr.getFeature("OptimizedCurve") && lHandle.GetOptimize() )
                	Msg.warning(this, "dgceditor.dgc.WARNING_DGCVERSIONTOOHIGH_VIEW", new Object[] {theDgcName});
            } catch (Exception e) {
            	e.printStackTrace();
            }
            // Cast to the abstract document type because addDocToDesktop needs the document type
            // and size for cascading.
            lDoc = new DGC_TDocument(lHandle, this);
            addDocToDesktop( (ICPro_TAbstractDocument)lDoc );
        } else {
            try {
                lDoc.setIcon(false);
                lDoc.setSelected(true);
            } catch (Exception e) {
            }
        }

    }

    /**
     * The decimal separator preference tells the handle how to read numbers in the text file
     * before the DGC document is built from it.
     */
    void OpenTextFileAsDGCDocument( String theTextName ) {
        Character sepDecimalPoint = (Character) iPrefMgr.getPreference(ICPro_TPreferencesManager.sDecimalSepTextFile);
        ICPro_TAbstractDocument lDoc = new DGC_TDocument(
        			new DGC_THandle(iLibHandle, theTextName, true, sepDecimalPoint.charValue() ), this);
        addDocToDesktop(lDoc);
    }

    /**
     * Imports an SCRDGC file as a strategy document titled with the SCRDGC name. When that title
     * is already open, nothing happens.
     */
    void OpenScrDgcAsICProDocument(String theScrDgcName) {
        JInternalFrame lDoc = GetDocument(theScrDgcName);
        if (lDoc == null) {
            ICPro_THandle lHandle = new ICPro_THandle(iLibHandle, GetInkInfoInterface(), theScrDgcName);
            // A resource ID of 0 stops the import with a warning rather than an error.
            if (lHandle == null || lHandle.GetResourceID() == 0) {
                Msg.warning(this, "dgceditor.scrdgc.WARNING_IMPORT", new Object[] {theScrDgcName});
                return;
            }

            // Other load problems only give warnings, with separate messages for missing DGCs,
            // missing reference DGCs and any other code, and the import goes on.
            int lLastError = iLibHandle.GetLastError();
            if (lLastError != 0) {
                if (lLastError == ICPro_TCCurveLibraryHandle.CCURVE_ERR_DGC_RESOURCES_NOT_FOUND) {
                    Msg.warning(this, "dgceditor.scrdgc.WARNING_DGCSNOTFOUND");
                } else if(lLastError == ICPro_TCCurveLibraryHandle.CCURVE_ERR_REF_RESOURCE_NOT_FOUND){
                    Msg.warning(this, "dgceditor.scrdgc.WARNING_REFDGCSNOTFOUND");
                } else {
                	Msg.warning(this, "dgceditor.scrdgc.WARNING_ERRIMPORTUNKNOWN", new Object[] {Integer.toString(lLastError), theScrDgcName});
                }
            }
            lDoc = new ICPro_TDocument(lHandle, this);
            // The title is set to the imported name so GetDocument finds this frame on a later
            // import of the same file.
            lDoc.setTitle(theScrDgcName);
            ((ICPro_TDocument) lDoc).Update();
            addDocToDesktop( (ICPro_TAbstractDocument)lDoc );
        }

    }
    
    /**
     * Imports a TED file as a strategy, with the same error handling as the SCRDGC import. Before
     * the document is built, its ink nodes are matched to known inks.
     */
    void OpenTEDAsICProDocument(String theTEDName) {
        JInternalFrame lDoc = GetDocument(theTEDName);
        if (lDoc == null) {
            ICPro_THandle lHandle = new ICPro_THandle(iLibHandle, GetInkInfoInterface(), theTEDName);
            if (lHandle == null || lHandle.GetResourceID() == 0) {
                Msg.warning(this, "dgceditor.scrdgc.WARNING_IMPORT", new Object[] {theTEDName});
                return;
            }

            int lLastError = iLibHandle.GetLastError();
            if (lLastError != 0) {
                if (lLastError == ICPro_TCCurveLibraryHandle.CCURVE_ERR_DGC_RESOURCES_NOT_FOUND) {
                    Msg.warning(this, "dgceditor.scrdgc.WARNING_DGCSNOTFOUND");
                } else if(lLastError == ICPro_TCCurveLibraryHandle.CCURVE_ERR_REF_RESOURCE_NOT_FOUND){
                    Msg.warning(this, "dgceditor.scrdgc.WARNING_REFDGCSNOTFOUND");
                } else {
                	Msg.warning(this, "dgceditor.scrdgc.WARNING_ERRIMPORTUNKNOWN", new Object[] {Integer.toString(lLastError), theTEDName});
                }
            }

            // Must run before the document is created, so the document is built from the already
            // renamed ink nodes.
            convertUnregisteredInksToCMSInkNames(lHandle);

            lDoc = new ICPro_TDocument(lHandle, this);
            ((ICPro_TDocument) lDoc).Update();
            addDocToDesktop( (ICPro_TAbstractDocument)lDoc );
        }
    }

    /** A TED contains inkcodes.
     * These inks have to be matched with BG ink names.
     * 
     * @param theICProHandle The handle to the newly created ICPro
     */
    void convertUnregisteredInksToCMSInkNames(ICPro_THandle theICProHandle) {
		// The strategy's resource ID and each node ID identify the node for the native
		// ChangeValuesOfNode call.
		long lICProID = theICProHandle.GetResourceID();

		// Only the root's direct children are checked; ink nodes further down are left as they
		// are.
		ICPro_TNode[] lFirstInkNodeList = theICProHandle.GetChildNodes(theICProHandle.GetRootNode());
		for (ICPro_TNode lInkNode : lFirstInkNodeList) {
			if (lInkNode instanceof ICPro_TInkNode) {
				ICPro_TInkNode lICProInkNode = (ICPro_TInkNode) lInkNode;
				// Registered inks already carry an ink book and name and are skipped.
				if (!lICProInkNode.geCMSInk().isRegistered()) { // not ink book/name
					// Search for internal cms ink name to match the user or spot ink name
					Cms_TInk lCMSInk = GetInkInfoInterface().searchForInk(lICProInkNode.getInk());
					// When no matching ink is found, the node keeps its original ink.
					if (lCMSInk != null) {
						// If the new ink, dot, ruling or angle already exists on the same level,
						// the library refuses the change and the node keeps its ink; the exception
						// is swallowed and the loop goes on.
						try {
							// Replace ink book and ink name of the node, keeping its dgc name
							CCurveJni_TDgcStrategy.ChangeValuesOfNode(iLibHandle.GetLibraryID(), lICProID, lICProInkNode.getNodeID(), lCMSInk.getBGInkBookName(),
									lCMSInk.getBGInkName(), lICProInkNode.getDgcName().getDgcName());
						} catch (CCurve_TInkAlreadyExistsOnCurrentLevelException | CCurve_TDotAlreadyExistsOnCurrentLevelException | CCurve_TLPIAlreadyExistsOnCurrentLevelException | CCurve_TAngleAlreadyExistsOnCurrentLevelException e) {
							// nothing to do
						}
					}
				}
			}
		}
    }
    
    /**
     * Opens a strategy, or restores and selects the frame when one with this title is already
     * open.
     */
    void OpenICProDocument(String theICProName) {
	    JInternalFrame lDoc = GetDocument(theICProName);
	    if (lDoc == null) {
	        ICPro_THandle lHandle = new ICPro_THandle(iLibHandle, GetInkInfoInterface(), theICProName);
	        if (lHandle == null || lHandle.GetResourceID() == 0) {
	        	// A zero resource ID stops the open, with a separate message when the major
	        	// version is too new.
	        	if (iLibHandle.GetLastError() == ICPro_TCCurveLibraryHandle.CCURVE_ERR_MAJOR_VERSION_NR_TOO_HIGH)
			        Msg.error(this, "dgceditor.icpro.ERR_OPEN_VERSIONTOOHIGH", new Object[] {theICProName});
			    else
			        Msg.error(this, "dgceditor.icpro.ERR_COULDNOTOPEN", new Object[] {theICProName});
	            return;
	        }
	
	        int lLastError = iLibHandle.GetLastError();
	        // Here a too high minor version stops the open with an error, while for DGC files it
	        // only gives a warning. A missing reference raises no warning for strategies.
	        if (lLastError == ICPro_TCCurveLibraryHandle.CCURVE_ERR_MINOR_VERSION_NR_TOO_HIGH) {
	            Msg.error(this, "dgceditor.icpro.ERR_OPEN_VERSIONTOOHIGH", new Object[] {theICProName});
	            return;
	        } else if (lLastError != 0) {
                if (lLastError == ICPro_TCCurveLibraryHandle.CCURVE_ERR_DGC_RESOURCES_NOT_FOUND) {
                    Msg.warning(this, "dgceditor.icpro.WARNING_DGCSNOTFOUND");
            	} else if(lLastError == ICPro_TCCurveLibraryHandle.CCURVE_ERR_REF_RESOURCE_NOT_FOUND){
                    // no warning for missing reference dgcs
	            } else if(lLastError == ICPro_TCCurveLibraryHandle.CCURVE_ERR_MINOR_VERSION_NR_TOO_HIGH){
	                Msg.warning(this, "dgceditor.icpro.WARNING_ICPROVERSIONHIGHER", new Object[] {theICProName});
	    		} else if(lLastError == ICPro_TCCurveLibraryHandle.CCURVE_ERR_INVALID_PRESSSYNCCURVE) {
                    Msg.warning(this, "dgceditor.icpro.WARNING_PRSYNCINVALID", new Object[] {theICProName});
            	} else {
	            	Msg.warning(this, "dgceditor.icpro.WARNING_ICPROIMPORT", new Object[] {Integer.toString(lLastError), theICProName});
	            }
	        }
	        lDoc = new ICPro_TDocument(lHandle, this);
	        addDocToDesktop( (ICPro_TAbstractDocument)lDoc );
	    } else {
	        try {
	            lDoc.setIcon(false);
	            lDoc.setSelected(true);
	        } catch (Exception e) {
	        }
	    }
	}

    /**
     * Closes the desktop's selected frame, not a given one, so callers must select the frame
     * first. It returns false when prepareToSave refuses, a save fails or the user cancels. True
     * means the frame was closed or there was nothing to close.
     */
    boolean CloseFile() {
        int lReply = JOptionPane.NO_OPTION;
        JInternalFrame lFrame;

        ICPro_TAbstractDocument lDoc;
        lFrame = iDesktop.getSelectedFrame();
        if (lFrame instanceof ICPro_TAbstractDocument) {
            lDoc = (ICPro_TAbstractDocument) lFrame;
	        if (lDoc != null) {
	        	// Don't display a dialog, if a reference document is closed.
	            if ((lDoc instanceof DGC_TDocument) && ((DGC_THandle) ((DGC_TDocument) lDoc).GetCurveHandle()).IsRef() == true) {
					lDoc.dispose();
					return true;
	            }
	            // Now close the document
	            if ( !lDoc.prepareToSave() )
	            	return false;
	            if (lDoc.NeedsSaving()) {
	                String lName = lDoc.getTitle();
	                // The prompt text depends on the document class: DGC, PressSync curve set, or
	                // strategy for anything else.
	                if (lDoc instanceof DGC_TDocument)
	                    lReply = Msg.yesnoc( this, "dgceditor.label.dgc.SAVEFILE", new Object[]{lName} );
	                else if (lDoc instanceof PS_TDocument)
	                    lReply = Msg.yesnoc( this, "dgceditor.label.prsync.SAVEFILE", new Object[]{lName} );
	                else
	                    lReply = Msg.yesnoc( this, "dgceditor.label.icpro.SAVEFILE", new Object[]{lName} );
	                switch (lReply) {
	                    case JOptionPane.YES_OPTION:
	                        // Saving goes through SaveSelectedDocument, which works because this
	                        // document is still the selected frame. A failed or cancelled save
	                        // keeps it open.
	                        if (!SaveSelectedDocument(false)) {
	                            return false;
	                        }
	                        break;
	                    case JOptionPane.NO_OPTION:
	                        break;
	                    case JOptionPane.CANCEL_OPTION:
	                        return false;
	                    default:
	                        return true;
	                }
					lDoc.dispose();
					return true;
	            } else {
					lDoc.dispose();
					return true;
	            }
			}
            return true;
        }
        // Editor can contain other types of document than Strategies and DGC's
        if(lFrame instanceof ICPro_TPreviewDialog) {
            if(iPreviewDialog != null) {
                iPreviewDialog.dispose();
                iPreviewDialog = null;
            }
            return true;
        }
        return true;
    }

    /**
     * Selects each frame in turn and closes it, stopping at the first one the user keeps open;
     * frames closed before that stay closed. With no frames it returns true.
     */
    boolean CloseAllFiles() {
        JInternalFrame[] lFrames;

        lFrames = iDesktop.getAllFrames();
        if (lFrames != null) {
            for (int i = 0; i < lFrames.length; i++) {
                // Selection comes first because CloseFile only acts on the selected frame.
                iDesktop.setSelectedFrame(lFrames[i]);
                if (CloseFile() == false) {
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Runs when the document selection changes; refreshes the File and Edit menus and the explorer
     * highlight.
     */
    void DocumentSelectionChanging(InternalFrameEvent theEvent) {
        UpdateFileMenu();
        UpdateEditAndInsertMenu();
        UpdateCurveSetExplorerSelection();
    }

    /**
     * Does something only in PressSync view mode. It highlights the explorer row matching the
     * selected curve set's name; other frame types leave the explorer selection unchanged.
     */
    void UpdateCurveSetExplorerSelection() {
        if ( iPSExplorer == null )  return;
    	JInternalFrame lFrame = iDesktop.getSelectedFrame();
        if ( lFrame!= null && lFrame.isVisible() && lFrame instanceof PS_TDocument) {
            PS_TDocument lDoc = (PS_TDocument)lFrame;
            iPSExplorer.setSelectedCurveSet( lDoc.getCurveSet().GetName() );
        }
    }

    /**
     * The frame being closed is selected first because CloseFile only acts on the selected frame.
     */
    void DocumentClosing(InternalFrameEvent theEvent) {
        JInternalFrame lFrame = theEvent.getInternalFrame();
        iDesktop.setSelectedFrame(lFrame);
        CloseFile();
    }

    void DocumentWasClosed(InternalFrameEvent theEvent) {
        UpdateFileMenu();
        UpdateEditAndInsertMenu();
    }

    /**
     * Returns false while any open document has this name, compared ignoring case. Frames that are
     * not documents, such as the preview dialog, are skipped.
     */
    public boolean CanRemoveDocument(String theName) {
        JInternalFrame[] lFrames;

        lFrames = iDesktop.getAllFrames();
        if (lFrames != null) {
            for (int i = 0; i < lFrames.length; i++) {
                if ((lFrames[i] instanceof ICPro_TAbstractDocument) && ((ICPro_TAbstractDocument)lFrames[i]).getDocumentName().equalsIgnoreCase(theName)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * After a resource is removed, the PressSync cache is rebuilt, open documents and the preview
     * refresh their references to the name, and the explorer table is reloaded with no row to
     * select.
     */
    public void updateAfterDocumentRemoval(String theName) {
        UpdateListOfPSSync();
        UpdateDocuments(theName);
        UpdatePreviewDialog();
        if ( iPSExplorer != null ) 
            iPSExplorer.updateTableOfCurveSets( null );
    }

    /**
     * Saves, or saves under a new name, the selected frame, then refreshes caches and open
     * documents that may refer to the saved name. A frame that is not a document counts as
     * success; false comes only from a failed Save or SaveAs.
     */
    private boolean SaveSelectedDocument(boolean theSaveAs) {
        JInternalFrame lFrame = iDesktop.getSelectedFrame();
        if (!(lFrame instanceof ICPro_TAbstractDocument)) return true;
        ICPro_TAbstractDocument lDoc = (ICPro_TAbstractDocument) lFrame;
        if (theSaveAs == true) {
            if (lDoc.SaveAs() == false) {
                return false;
            }
        } else {
            if (lDoc.Save() == false) {
                return false;
            }
        }

        // The saved document refreshes itself before the others are told about the name.
        lDoc.Update();
        // Any type other than a DGC document or a PressSync curve set is handled as a strategy.
        if (lDoc.GetDocumentType() == ICPro_TAbstractDocument.sDgcDoc) {
            // dgc document
            DGC_TDocument lDGCDoc = (DGC_TDocument) lDoc;
            // The name is read before a reference document is disposed below, so it is still
            // available for UpdateDocuments.
            String lStrippedName = lDGCDoc.GetCurveHandle().GetName();
            // A saved reference DGC is closed right after saving. A veto of setClosed is printed,
            // and dispose runs in any case.
            if (((DGC_THandle) lDoc.GetCurveHandle()).IsRef() == true) {
                // A saved reference dgc document is closed
            	try {
            		lDGCDoc.setClosed(true);
        		} catch (PropertyVetoException e) {
        			System.out.println("Reference DGC document refused to close");
        			System.out.println("PropertyVetoException: " + e);
        		}
                lDoc.dispose();
            }
            // Both DGC caches are rebuilt because the saved curve may be a plain or a reference
            // DGC. Then every open document updates its DGC references and combo boxes for this
            // name.
            UpdateListOfDgc();
            UpdateListOfRefDgc();
            UpdateDocuments(lStrippedName);
            UpdatePreviewDialog();
        } else if (lDoc.GetDocumentType() == ICPro_TAbstractDocument.sPressSyncDoc) {
            // PressSync document
        	String lStrippedName = ((PS_TDocument)lDoc).getCurveSet().GetName();
            UpdateListOfPSSync();
            UpdateDocuments(lStrippedName);
            UpdatePreviewDialog();
            // The explorer reloads its table and selects the saved curve set again.
            if ( iPSExplorer != null ) iPSExplorer.updateTableOfCurveSets( lStrippedName );
        } else {
            // Strategy document
            UpdateListOfICPro();
            UpdatePreviewDialog();
        }
        return true;
    }

    /**
     * Updates all open dgc documents
     */
    public void UpdateDGCDocuments() {
        JInternalFrame[] lFrames = iDesktop.getAllFrames();
        if (lFrames != null) {
            for (int i = 0; i < lFrames.length; i++) {
            	// Frames of other types are skipped. The density mode and comparison value
            	// listeners use this to redraw DGC documents.
            	if (lFrames[i] instanceof DGC_TDocument)
            		((DGC_TDocument) lFrames[i]).Update();
            }
        }
    }

    /**
     * Each document refreshes its data for theName and rebuilds its DGC combo boxes; preview
     * dialogs found among the frames are updated as well.
     */
    private void UpdateDocuments(String theName) {
        JInternalFrame[] lFrames = iDesktop.getAllFrames();
        if (lFrames != null) {
            for (int i = 0; i < lFrames.length; i++) {
            	if (lFrames[i] instanceof ICPro_TAbstractDocument) {
                	((ICPro_TAbstractDocument) lFrames[i]).UpdateDgc(theName);
                	((ICPro_TAbstractDocument) lFrames[i]).UpdateDgcCombos();
            	} else if (lFrames[i] instanceof ICPro_TPreviewDialog)
            		((ICPro_TPreviewDialog) lFrames[i]).update();
           }
        }
    }

    private void UpdatePreviewDialog() {
        if (iPreviewDialog != null)
        	iPreviewDialog.update();
    }

    /**
     * Several TED files may be chosen. The folder of the first one becomes the new last used
     * import directory, and each file is opened by its full path.
     */
    private void ImportTEDFiles() {
        File[] lFiles;
        String lFileName, lLastUsedDir;

        lLastUsedDir = (String)iPrefMgr.getPreference(ICPro_TPreferencesManager.sLastUsedImportDir);
        // Opens in the last used import directory stored in the preferences.
        iImportTEDDialog.setCurrentDirectory(new File(lLastUsedDir));
        if (iImportTEDDialog.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            lFiles = iImportTEDDialog.getSelectedFiles();
            iPrefMgr.setPreference(ICPro_TPreferencesManager.sLastUsedImportDir, lFiles[0].getParent());
            for (int i = 0; i < lFiles.length; i++) {
                lFileName = lFiles[i].getPath();
                OpenTEDAsICProDocument(lFileName); 
            }
        }
    }

    /**
     * Only files whose extension maps to scScrDgc are imported; other selected files are skipped
     * without a message. Bare names are passed on.
     */
    private void ImportScrDgcFiles() {
        File[] lFiles;
        int lType;
        String lFileName;

        if (iImportScrDgcDialog.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            lFiles = iImportScrDgcDialog.getSelectedFiles();
            for (int i = 0; i < lFiles.length; i++) {
                lFileName = lFiles[i].getName();
                lType = GetFileType(lFileName);
                switch (lType) {
                    case ICPro_TGeneralCurveHandle.scScrDgc:
                        OpenScrDgcAsICProDocument(lFileName);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Same flow as ImportTEDFiles, opening each chosen text file as a new DGC document by full
     * path.
     */
    private void ImportDGCFromTextFiles() {
        File[] lFiles;
        String lFileName, lLastUsedDir;

        lLastUsedDir = (String)iPrefMgr.getPreference(ICPro_TPreferencesManager.sLastUsedImportDir);
        iImportDGCAsTextDialog.setCurrentDirectory(new File(lLastUsedDir));
        if (iImportDGCAsTextDialog.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            lFiles = iImportDGCAsTextDialog.getSelectedFiles();
            iPrefMgr.setPreference(ICPro_TPreferencesManager.sLastUsedImportDir, lFiles[0].getParent());
            for (int i = 0; i < lFiles.length; i++) {
                lFileName = lFiles[i].getPath();
                OpenTextFileAsDGCDocument(lFileName);
            }
        }
    }

    /**
     * Exports the selected frame as text: a DGC document through SaveAsASCII, the preview dialog
     * through saveToTextFile. Other frames, or no selection at all, return at once.
     */
    private void ExportToTextFile() {
        String lFileName;
        File lFile;
        JInternalFrame lFrame = iDesktop.getSelectedFrame();
        if (lFrame == null)
            return;
        if (lFrame instanceof DGC_TDocument) {
        	// Proposed name: the title without extension plus ".txt", so "curve.dgc" suggests
        	// "curve.txt".
        	lFileName = StripExtension(lFrame.getTitle()) + ".txt";
        	iExportDialog.setDialogTitle(Loc.translate("dgceditor.title.EXPORT_TEXTFILE"));
        } else if (lFrame instanceof ICPro_TPreviewDialog) {
        	// The preview export always proposes the same file name and an untranslated title.
        	lFileName = new String("PreviewValues.txt");
        	iExportDialog.setDialogTitle("Export Preview Values");
        } else
        	return;
        iExportDialog.setSelectedFile(new File(lFileName));
        String lLastUsedDir = (String)iPrefMgr.getPreference(ICPro_TPreferencesManager.sLastUsedExportDir);
        iExportDialog.setCurrentDirectory(new File(lLastUsedDir));
        if (iExportDialog.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            lFile = iExportDialog.getSelectedFile();
            // The loop repeats until the chosen file does not exist or the user accepts
            // overwriting it.
            while (lFile.exists()) {
                JPanel lPanel = new JPanel();
                lPanel.add(new JLabel("A file with name " + lFile.getPath()
                        + " already exists, overwrite?"));
                // A separate frame owns the confirmation dialog and gives it its own icon.
                JFrame lFrameWindow = new JFrame();
                lFrameWindow.setIconImage( new BG_TImageIcon("dgc_small").getImage() );
                int lReply = JOptionPane.showConfirmDialog(lFrameWindow, lPanel,
                		Loc.translate("dgceditor.message.dgc.OVERWRITE_FILE"),
                		JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                // Only Yes leaves the loop and writes over the file. No, or closing the
                // confirmation, reopens the chooser, and cancelling the chooser ends the export.
                if (lReply == JOptionPane.YES_OPTION) {
                    break;
                } else {
                    if (iExportDialog.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                        lFile = iExportDialog.getSelectedFile();
                        continue;
                    } else {
                        return;
                    }
                }
            }
            // Save last used directory
            iPrefMgr.setPreference(ICPro_TPreferencesManager.sLastUsedExportDir, lFile.getParent());
            lFileName = lFile.getPath();
            if (lFileName == null || lFileName.equals("")) {
                return;
            }
            // The extension of the chosen name is replaced by ".txt": "out.csv" becomes "out.txt"
            // and "out" becomes "out.txt".
            lFileName = StripExtension(lFileName);
            lFileName += ".txt";
            if (lFrame instanceof DGC_TDocument) {
            	// A negative return from SaveAsASCII means the export failed. The decimal
            	// separator preference controls how numbers are written.
            	if (((DGC_THandle) ((DGC_TDocument) lFrame).GetCurveHandle()).SaveAsASCII(lFileName,(Character) iPrefMgr.getPreference(ICPro_TPreferencesManager.sDecimalSepTextFile)) < 0) {
            		Msg.error(this, "dgceditor.dgc.ERR_EXPORTASTEXT");
            	}
            } else if (lFrame instanceof ICPro_TPreviewDialog) {
                try {
                    // FileWriter uses the platform default encoding. An IOException while opening
                    // or writing shows an error message.
                    PrintWriter lWriter = new PrintWriter(new FileWriter(lFileName));
                    iPreviewDialog.saveToTextFile(lWriter);
                    lWriter.close();
                } catch (IOException e) {
                	Msg.error(this, "dgceditor.dgc.ERR_EXPORTPREVASTEXT");
                }
            } 
        }
    }

    /**
     * Disables the document items first, then enables what the selected visible frame supports and
     * returns. The tail runs only without a usable selection, and it is the only place Pack and
     * Unpack get their state.
     */
    private void UpdateFileMenu() {
        iCloseItem.setEnabled(false);
        iSaveItem.setEnabled(false);
        iSaveAsItem.setEnabled(false);
        iExportMenu.setEnabled(false);
        iExportDgcAsTextItem.setEnabled(false);
        iExportPreviewAsTextItem.setEnabled(false);
        JInternalFrame[] lFrames = iDesktop.getAllFrames();
        if (lFrames != null && lFrames.length > 0) {
            JInternalFrame lFrame = iDesktop.getSelectedFrame();
            if (lFrame!= null && lFrame.isVisible()) {
                if (lFrame instanceof ICPro_TAbstractDocument) {
                    ICPro_TAbstractDocument lDoc = (ICPro_TAbstractDocument) lFrame;
                    iCloseItem.setEnabled(true);
                    iSaveItem.setEnabled(true);
                    iSaveAsItem.setEnabled(true);
                    // DGC text export also needs TextExport. Strategy and PressSync documents only
                    // get Close, Save and Save As.
                    if (lDoc instanceof DGC_TDocument && iFeatMgr.getFeature("TextExport")) {
                        iExportMenu.setEnabled(true);
                        iExportDgcAsTextItem.setEnabled(true);
                    }
                    return;
                } else if (lFrame instanceof ICPro_TPreviewDialog) {
                    iCloseItem.setEnabled(true);
                    iExportMenu.setEnabled(true);
                    iExportPreviewAsTextItem.setEnabled(true);
                    return;
                }
            }
        }
        // Else: unset all menu items
        iCloseItem.setEnabled(false);
        iSaveItem.setEnabled(false);
        iSaveAsItem.setEnabled(false);
        iExportMenu.setEnabled(false);
        if (!iFeatMgr.getFeature("PackUnpack")) {
            iPackItem.setEnabled(false);
            iUnpackItem.setEnabled(false);
        } else {
            iPackItem.setEnabled(true);
            iUnpackItem.setEnabled(true);            
        }
    }

    /**
     * Hides the Insert and Measure menus and disables all of their items, then turns back on only
     * what the selected frame allows.
     */
    private void UpdateEditAndInsertMenu() {
        iDeleteItem.setEnabled(false);
        iSwapItem.setEnabled(false);
        iInkItem.setEnabled(false);
        iCMYKItem.setEnabled(false);
        iDotItem.setEnabled(false);
        iLpiItem.setEnabled(false);
        iAngleItem.setEnabled(false);
        iCT_LWItem.setEnabled(false);
        iInsertMenu.setVisible(false);
        iMeasureMenu.setVisible(false);

        JInternalFrame lFrame = iDesktop.getSelectedFrame();
        if (lFrame != null) {
            if (lFrame instanceof ICPro_TDocument) {
                iInsertMenu.setVisible(true);
                ICPro_TDocument lDoc = (ICPro_TDocument) lFrame;
                ICPro_TNode lNode = lDoc.getSelectedICProNode();
                if (lNode != null) {
                    ICPro_THandle lHandle = (ICPro_THandle) lDoc.GetCurveHandle();
                    String lList = lHandle.GetAllowedNodeTypesForInsertion(lNode);

                    for (int i = 0; i < lList.length(); i++) {
                        switch (lList.charAt(i)) {
                            case 'I':
                            	if(!iFeatMgr.getFeature("ColorBased")) {
                            		iInkItem.setEnabled(false);
                                	iCMYKItem.setEnabled(false);
                            	}
                                iInkItem.setEnabled(true);
                                iCMYKItem.setEnabled(true);
                                break;
                            case 'D':
                                iDotItem.setEnabled(true);
                                break;
                            case 'L':
                                iLpiItem.setEnabled(true);
                                break;
                            case 'A':
                                iAngleItem.setEnabled(true);
                                break;
                            case 'C':
                                iCT_LWItem.setEnabled(true);
                                break;
                            default:
                                break;
                        }
                    }
                    // The root node can't be deleted
                    if (lNode.getNodeCode() == 'T') {
                        iDeleteItem.setEnabled(false);
                    } else {
                        iDeleteItem.setEnabled(true);
                    }
                }
            } else if (lFrame instanceof DGC_TDocument) {
                DGC_TDocument lDoc = (DGC_TDocument) lFrame;
                
                // Swap is enabled for any DGC document, Delete only while a measurement row is
                // selected, that is for an index of 0 or more.
                iSwapItem.setEnabled(true);
                
                int lIndexOfSelectedMeasurements = lDoc.getIndexSelectedMeasurement();
                if (lIndexOfSelectedMeasurements >= 0) {
                    iDeleteItem.setEnabled(true);
                }
            } else if (lFrame instanceof PS_TDocument) {
                PSC_TCurveSet lCSet = ((PS_TDocument)lFrame).getCurveSet();
                // The Measure menu appears only when the curve set has an active setup. Continue
                // Previous is enabled only when an unfinished measurement exists.
                if ( lCSet.getActiveSetup() != null ) {
                    iMeasureMenu.setVisible(true);
                    if ( lCSet.getIncompleteMeasurement() != null )
                    	iMeasContPrevious.setEnabled(true);
                    else
                    	iMeasContPrevious.setEnabled(false);
                }
            }
        }
    }

    /**
     * Deletes the selected node of a strategy document; for any other document type it deletes the
     * selected DGC measurement.
     */
    private void DeleteSelection() {
        JInternalFrame lFrame = iDesktop.getSelectedFrame();
        if (lFrame != null) {
            if (((ICPro_TAbstractDocument) lFrame).GetDocumentType() == ICPro_TAbstractDocument.sICProDoc) {
                ICPro_TDocument lDoc = (ICPro_TDocument) lFrame;
                lDoc.RemoveSelectedNode();
            } else {
                DGC_TDocument lDoc = (DGC_TDocument) lFrame;
                lDoc.DeleteSelectedMeasurement();
            }
        }
    }

    /**
     * Swaps measured values, but only when the selected frame is a DGC document.
     */
    private void SwapValues() {
        JInternalFrame lFrame = iDesktop.getSelectedFrame();
        if (lFrame != null && ((ICPro_TAbstractDocument) lFrame).GetDocumentType() == ICPro_TAbstractDocument.sDgcDoc) {
            DGC_TDocument lDoc = (DGC_TDocument) lFrame;
            lDoc.SwapMeasuredValues();
        }
    }

    /**
     * Rebuilt each time the menu opens: one check box per visible frame, titled like the frame and
     * checked when it is selected, then a separator and a Tile action. With no visible frames, a
     * single disabled placeholder item is shown instead.
     */
    private void UpdateWindowMenu() {
        JInternalFrame[] lFrames;
        JCheckBoxMenuItem lItem;
        JMenuItem lNoItem;
        WindowMenuItemListener lListener;
        int lCount = 0;

        if (iWindowMenu.getMenuComponentCount() > 0) {
            iWindowMenu.removeAll();
        }
        lFrames = iDesktop.getAllFrames();
        if (lFrames != null) {
            if (lFrames.length > 0) {
                lListener = new WindowMenuItemListener();
                for (int i = 0; i < lFrames.length; i++) {
                    if (lFrames[i].isVisible()) {
                        lCount++;
                        lItem = new JCheckBoxMenuItem(lFrames[i].getTitle(), false);
                        lItem.addActionListener(lListener);
                        if (lFrames[i].isSelected())
                            lItem.setState(true);
                        iWindowMenu.add(lItem);
                    }
                }
            }
        }
        if (lCount == 0) {
            lNoItem = new JMenuItem(Loc.translate("dgceditor.menu.WINDOW.No_Open_Windows"));
            iWindowMenu.add(lNoItem);
            lNoItem.setEnabled(false);
        } else {
            iWindowMenu.addSeparator();
            iWindowMenu.add(new TileAction(iDesktop));
        }
    }

    /**
     * A new about window is built on every call and is set to close on a click.
     */
    void ShowAboutWindow() {
        iAboutWindow = CreateAboutWindow(this, iFeatMgr);
        iAboutWindow.SetExitOnClick();
        iAboutWindow.setVisible(true, false);
        iAboutWindow.toFront();
    }
    
    /**
     * Wraps the text in HTML with non-breaking spaces as padding. When theIsEnabled is true,
     * sLimitedModeToolTip is added as a second line.
     */
    String createToolTipText(String theLongText, boolean theIsEnabled) {
    	if (theIsEnabled == true)
    		return new String("<html><body>&nbsp;" + theLongText + "&nbsp;<br>&nbsp;" + sLimitedModeToolTip + "&nbsp;</body></html>");
    	else
    		return new String("<html><body>&nbsp;" + theLongText + "&nbsp;</body></html>");
    }

    /**
     * Static; builds the about window from the editor name, the long product version and the text
     * listing the enabled features.
     */
    public static BG_TWelcomeWindow CreateAboutWindow(Frame theFrame, ICPro_TFeaturesManager theFeatMgr) {

        String lEditorName = theFeatMgr.getEditorName();
        String lVersion = ICPro_SystemEnvirs.getProductVersionLong();

        String lCopyright = "Copyright (c) 2020 Vendor Software BV - All Rights Reserved.\n\n" 
       		+ theFeatMgr.getEnabledFeaturesInfo();

        BG_TWelcomeWindow lAboutWindow = new BG_TWelcomeWindow(theFrame, lEditorName, lVersion,
                (new BG_TImageIcon("splashscreenCurvePilot")), lCopyright);

        // change properties for dropshadow
        if (BG_TSwingUtilities.isPerpixelTranslucencySupported(lAboutWindow.getGraphicsConfiguration())) {
            BG_TSwingUtilities.setWindowOpaque(lAboutWindow, false);
            lAboutWindow.getRootPane().setBorder(new BG_TDropShadowBorder());
        }
        return lAboutWindow;
    }

    /////////  Local classes /////////
    class MyWindowListener implements WindowListener { 

        public void windowActivated(WindowEvent theEvent) {
        }
        
        public void windowClosed(WindowEvent theEvent) {
        }

        /**
         * The only window event handled. Closing the frame goes through Exit, so the user is asked
         * about unsaved documents.
         */
        public void windowClosing(WindowEvent theEvent) {
            Exit();
        }

        public void windowDeactivated(WindowEvent theEvent) {
        }

        public void windowDeiconified(WindowEvent theEvent) {
        }

        public void windowIconified(WindowEvent theEvent) {
        }

        public void windowOpened(WindowEvent theEvent) {
        }
    }

    class NewICProListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            NewICPro();
        }
    }

    class NewDGCListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            NewDGC();
        }
    }

    class NewPressSyncListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            NewPressSync();
        }
    }

    class OpenListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            OpenFiles();
        }
    }

    class CloseListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // The result is not needed: a cancelled close simply leaves the frame open.
            CloseFile();
        }
    }

    class SaveListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            SaveSelectedDocument(false);
        }
    }

    class SaveAsListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            SaveSelectedDocument(true);
        }
    }

    class ImportTEDListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            ImportTEDFiles();
        }
    }

    class ImportScrDgcListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            ImportScrDgcFiles();
        }
    }

    class ImportDGCFromTextListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            ImportDGCFromTextFiles();
        }
    }
    
    class ExportListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
        	ExportToTextFile();
        }
    }

    class PackListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Pack and unpack dialogs are created once in the constructor and reused on every
            // click.
            iPackDialog.setVisible(true);
        }
    }

    class UnpackListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            iUnpackDialog.setVisible(true);
        }
    }

    class ExitListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            Exit();
        }
    }

    class FileMenuListener implements MenuListener {
        /**
         * Item states are recomputed each time the File menu opens.
         */
        public void menuSelected(MenuEvent e) {
            UpdateFileMenu();
        }

        public void menuDeselected(MenuEvent e) {
        }

        public void menuCanceled(MenuEvent e) {
        }
    }

    class EditAndInsertMenuListener implements MenuListener {
        public void menuSelected(MenuEvent e) {
            UpdateEditAndInsertMenu();
        }

        public void menuDeselected(MenuEvent e) {
        }

        public void menuCanceled(MenuEvent e) {
        }
    }

    class MeasureItemListener implements ActionListener {
        public void actionPerformed( ActionEvent e) {
            Object lSource = e.getSource();
            JInternalFrame lFrame = iDesktop.getSelectedFrame();
            // Only PressSync documents react. Continuing the previous measurement passes
            // a null measurement type.
            if (lFrame != null && ((ICPro_TAbstractDocument) lFrame).GetDocumentType() == ICPro_TAbstractDocument.sPressSyncDoc) {
                PS_TDocument lDoc = (PS_TDocument) lFrame;
            	// Auto, CGATS and profile all use the CGATS measurement type and differ only in
            	// the data type. Test chart and control strip use their own types with no data
            	// type.
            	if ( lSource == iMeasAuto )
                    lDoc.MeasureItem( PSC_IMeasurement.Type.FROM_CGATS, PSC_MeasuredDataElement.PS_AutoMeasuredDataTypes.kMeasuredDataType_Auto );
            	else if ( lSource == iMeasCGATS )
                    lDoc.MeasureItem( PSC_IMeasurement.Type.FROM_CGATS, PSC_MeasuredDataElement.PS_AutoMeasuredDataTypes.kMeasuredDataType_CGATS );
            	else if ( lSource == iMeasProfile )
                    lDoc.MeasureItem( PSC_IMeasurement.Type.FROM_CGATS, PSC_MeasuredDataElement.PS_AutoMeasuredDataTypes.kMeasuredDataType_EskoProfile );
            	else if ( lSource == iMeasTestchart )
                    lDoc.MeasureItem( PSC_IMeasurement.Type.TEST_CHART, PSC_MeasuredDataElement.PS_AutoMeasuredDataTypes.kMeasuredDataType_None );
            	else if ( lSource == iMeasControlstrip )
                    lDoc.MeasureItem( PSC_IMeasurement.Type.CONTROL_STRIP, PSC_MeasuredDataElement.PS_AutoMeasuredDataTypes.kMeasuredDataType_None );
                else if ( lSource == iMeasContPrevious )
                    lDoc.MeasureItem( null, PSC_MeasuredDataElement.PS_AutoMeasuredDataTypes.kMeasuredDataType_None );
            }
        }
    }

    class DeleteListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            DeleteSelection();
        }
    }

    class SwapListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
        	SwapValues();
        }
    }
    
    class PreferencesListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            iPreferencesDialog.setVisible(true);
        }
    }

    class InsertItemListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            Object lSource = e.getSource();
            JInternalFrame lFrame = iDesktop.getSelectedFrame();
            // Only strategy documents take new nodes. The CMYK item inserts a group
            // through InsertCMYKNodes instead of a single node.
            if (lFrame != null && ((ICPro_TAbstractDocument) lFrame).GetDocumentType() == ICPro_TAbstractDocument.sICProDoc) {
                ICPro_TDocument lDoc = (ICPro_TDocument) lFrame;
                if (lSource == iInkItem) {
                    lDoc.InsertNode('I');
                } else if (lSource == iCMYKItem) {
                	lDoc.InsertCMYKNodes();
                } else if (lSource == iDotItem) {
                    lDoc.InsertNode('D');
                } else if (lSource == iLpiItem) {
                    lDoc.InsertNode('L');
                } else if (lSource == iAngleItem) {
                    lDoc.InsertNode('A');
                } else if (lSource == iCT_LWItem) {
                    lDoc.InsertNode('C');
                }
            }
        }
    }

    /**
     * Only one preview dialog exists. A second request selects and restores it, and a veto is
     * printed.
     */
    class CombCurvePrevListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            if(iPreviewDialog == null) {
                iPreviewDialog = new ICPro_TPreviewDialog(ICPro_TApplWindow.this); 
                iDesktop.add(iPreviewDialog);
                iPreviewDialog.showDialog();
            } else {
                try {
                    iPreviewDialog.setSelected(true);
                    iPreviewDialog.setIcon(false);
                } catch (PropertyVetoException except) {
                	except.printStackTrace();
                }
            }
        }
    }

    class WindowMenuListener implements MenuListener {
        public void menuSelected(MenuEvent e) {
            UpdateWindowMenu();
        }

        public void menuDeselected(MenuEvent e) {
        }

        public void menuCanceled(MenuEvent e) {
        }
    }

    /**
     * Finds the frame by the check box text, which is its title. If two frames share a title, the
     * first one is selected.
     */
    class WindowMenuItemListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            JCheckBoxMenuItem lSource = (JCheckBoxMenuItem) e.getSource();
            JInternalFrame lFrame = GetDocument(lSource.getText());
            try {
                lFrame.setSelected(true);
                lFrame.setIcon(false);
            } catch (Exception except) {
                System.out.println("Unable to select the document window for");
                except.printStackTrace();
            }

        }
    }

    class AboutListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
        	ShowAboutWindow();
        }
    }
    
    /**
     * Registered only outside PressSync view mode, for the density mode preference.
     */
    class DensityModeListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent e) {
        	UpdateDGCDocuments();
        }
    }

    /**
     * Registered only outside PressSync view mode, for the number of shown comparison values; it
     * also refreshes the preview.
     */
    class NoOfShownCompValsListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent e) {
        	UpdateDGCDocuments();
        	UpdatePreviewDialog();
        }
    }

    class PressSyncPreferencesChangedListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent e) {
        	updatePressSyncPreferencesToDLL();
        }
    }
    
    /**
     * Tiles every desktop frame, hidden ones included, in a grid that fills the desktop.
     */
    class TileAction extends AbstractAction {
        private JDesktopPane desk;

        public TileAction(JDesktopPane d) {
            super("Tile");
            desk = d;
        }

        public void actionPerformed(ActionEvent evt) {
            JInternalFrame[] allframes = desk.getAllFrames();
            int count = allframes.length;
            if (count == 0)
                return;
            // Grid size: start with a floor(sqrt(count)) square, add a column, then a row if cells
            // are still short. For 5 frames, 2x2 gives 4, so there are 3 columns, and 2x3 gives 6,
            // which is enough. For 7 frames the grid becomes 3x3.
            int sqrt = (int) Math.sqrt(count);
            int rows = sqrt;
            int cols = sqrt;
            if (rows * cols < count) {
                cols++;
                if (rows * cols < count) {
                    rows++;
                }
            }
            Dimension size = desk.getSize();
            // Integer division: on a 1200x800 desktop with 5 frames each tile is 400x400, and the
            // second row holds 2 frames with one cell left empty.
            int w = size.width / cols;
            int h = size.height / rows;
            int x = 0;
            int y = 0;
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols && ((i * cols) + j < count); j++) {
                    JInternalFrame f = allframes[(i * cols) + j];
                    // Iconified frames are restored first so that resizeFrame acts on the frame
                    // itself; a veto is ignored.
                    if (!f.isClosed() && f.isIcon()) {
                        try {
                            f.setIcon(false);
                        } catch (PropertyVetoException ignored) {
                        }
                    }
                    desk.getDesktopManager().resizeFrame(f, x, y, w, h);
                    x += w;
                }
                y += h;
                x = 0;
            }
        }
    }

    /**
     * Opens a PressSync curve set document, or restores and selects the frame when one with this
     * name is already open. Load errors stop the open with a message; warnings are shown and the
     * curve set still opens.
     */
    void Open_PressSyncCurveSet( String theCurveSetName ) {
        JInternalFrame lDoc = GetDocument(theCurveSetName);
        if (lDoc == null) {
        	PSC_TCurveSet lCurveSet = new PSC_TCurveSet();
        	try {
        		lCurveSet.loadCurveSet(theCurveSetName);
        	} catch ( PSC_TCurveSet.CPressSyncCalc_Exception e ) {
        		if ( e.isError() ) {
        			String message =
        				Loc.translate( "dgceditor.prsync.ERR_OPEN_CURVESET", theCurveSetName );
        			// Error numbers -55 and -54 pick the major and minor version messages; other
        			// errors keep the general open message.
        			if ( e.getErrorNr() == -55 )
        				message =
        					Loc.translate( "dgceditor.prsync.ERR_OPEN_MAJORVERSIONTOOHIGH", theCurveSetName );
        			if ( e.getErrorNr() == -54 )
        				message =
        					Loc.translate( "dgceditor.prsync.ERR_OPEN_MINORVERSIONTOOHIGH", theCurveSetName );
        			PS_ManageCurveSetsPanel.showErrorOrWarningMessage( true, e, this, message );
        			return;
        		} else
        			PS_ManageCurveSetsPanel.showErrorOrWarningMessage( true, e, this, theCurveSetName );
        	}
            PS_TDocument lPS_Doc = new PS_TDocument( lCurveSet, this );
            // A curve set that the document reports as invalid is not added to the desktop.
            if ( !lPS_Doc.isValidCurveSet() ) {
                return;
            } else
            	addDocToDesktop( (ICPro_TAbstractDocument)lPS_Doc );
        } else
        	try {
                lDoc.setIcon(false);
                lDoc.setSelected(true);
            } catch (Exception e) {
            }
    }

} //////////////// End of ICPro_TApplWindow ////////////////
