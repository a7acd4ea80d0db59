/*
 * Builds a Swing editor for one device instance's dispatcher, queue and merge settings, which are
 * held in a BG_TTree. A CardLayout switches between a root card supplied by the caller and a
 * tabbed instance card. Tree2GUI copies the tree into the widgets. GUI2Tree compares the widgets
 * with the tree, writes them back and returns a message, and it broadcasts a queue-settings event
 * when the merge algorithm name changes. Margin and gap are stored as ten-thousandths of a
 * millimetre and shown in mm, mil or inch, with curunit and the listeners converting between
 * units. The synchronise button asks the config server for the model name and kernel version,
 * checks the model against the device class, and records the wrong-version state in
 * iVersionMisMatch, which GUI2Tree consults; RecallMergeAlgos should run before Tree2GUI, and
 * getCurrentNode before synchronising.
 */
package com.ralletor.bg.core.expose.cfsedtplugin;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TGridPanel;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * A card-layout panel: one card is the caller's root panel, the other is the tabbed editor. Every
 * editing widget lives in iGUIFields at the index given by the byte constants below, and methods
 * cast each entry back to the type Build created for it.
 */
public class CFS_TFripPanel extends JPanel implements BG_IFreeable
{
    /**
     * Keys of the two cards added at the end of Build; switching the visible card through the
     * CardLayout must use these same strings.
     */
    final String sRootPanel = "R" ;    // The root panel.
    final String sInstPanel = "I" ;    // The instance panel.

    /* Client property key of the merge algorithm display names. */
    private final String sRendererInfo = "_RI_" ;

    /**
     * Fully qualified algorithm names compared with the algorithm combo's selection. Selecting
     * sMerge shows the gap, min-fill and roll-fed controls and sets 5 mm defaults; selecting
     * sNoMerge hides them and zeroes margin and gap.
     */
    private final String sMerge = "com.ralletor.bg.core.server.merger.MRG_TMDBMergeAlgorithme" ;
    private final String sNoMerge = "com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm" ;

    /* Minimum allowed kernel version. */
    private final String sAllowedKernelVersion = "v070" ;

    /* Prefix of the localised captions. */
    protected static final String sLocPrefix1 = "cfsfrip.caption." ;

    /**
     * Tree units per millimetre for margin and gap, so a 5 mm margin is stored as 50000. sScale2
     * below scales the cache timeout: a tree value of 2500 shows as 2, because the division is on
     * integers.
     */
    private final int sScale1     = 10000 ;
    private final String sScale1Unit = "mm" ;
    /**
     * The other two units offered by the units combo; UnitsListener compares these strings with
     * both the new selection and curunit.
     */
    private final String sScale3Unit = "mil";
    private final String sScale4Unit = "inch";
    private final int sScale2     = 1000 ;
    private final String sScale2Unit = "sec" ;

    /**
     * Indices into iGUIFields. Build's sizing and numeric-setup loops run over contiguous ranges
     * of these values, so reordering them changes which widgets get which limits.
     */
    private final byte sRipDispatcherRipNodeName     = 0 ;
    private final byte sQueueName                    = 1 ;
    private final byte sMergeParametersAlgorithm     = 2 ;
    protected final byte sType                       = 3 ;
    private final byte sQueueJobLimit                = 4 ;
    private final byte sRipDispatcherDigiPort        = 5 ;
    private final byte sRipDispatcherCacheTimeOut    = 6 ;
    private final byte sMergeParametersMinFill       = 7 ;
    private final byte sMergeParametersMargin        = 8 ;
    private final byte sMergeParametersGap           = 9 ;
    protected final byte sPerimeter                  = 10;
    protected final byte sPixelClock                 = 11;
    protected final byte sUnits                      = 12;
    /**
     * Length of iGUIFields, one more than the highest index constant above.
     */
    private final int sNbrGUIFields = 13 ;

    /**
     * Mixes JTextField, JComboBox and BG_TNumericTextField instances; changing the widget type at
     * any index means changing every cast that reads that slot.
     */
    protected JComponent[] iGUIFields ;
    protected JCheckBox iOptimize ;
    protected JCheckBox iRollFed  ;

    /**
     * Set through getCurrentNode. Its user object is the device name used to build
     * "Devices/Instances/..." config-server paths during synchronisation and on an algorithm
     * change in GUI2Tree.
     */
    protected CFS_TFrip iCurrentNode ; /*Currently selected Frip node.*/
    /**
     * Created once per panel, and Build adds the General, Queue and Merge tabs to this existing
     * pane.
     */
    protected JTabbedPane iTabPane = new BG_TTabbedPane() ;

    private JLabel iMarLab ;
    private JLabel iGapLab ;
    private JLabel iMinFillLab ;
    /**
     * Unit labels beside the gap field (iGapUnit) and the margin field (iMarLab); they are
     * rewritten whenever curunit changes, while iMinFillUnit keeps its percent sign.
     */
    private JLabel iGapUnit ;
    private JLabel iMinFillUnit ;
    private JLabel iRollFedLab ;
    private JButton iSynchronizeButton ;

    private CFS_TFripJDFPanel iJDFPanel ;
    /**
     * The unit the margin and gap fields currently display. UnitsListener converts only when the
     * combo selection differs from it, and the save and algorithm paths reset it to "mm" to force
     * a conversion.
     */
    private String curunit ;
    private boolean iShowOptimize ;
    private boolean iShowJDFPanel ;
    private boolean iShowRollFed  ;

    //Is the version consistent.
    private Boolean iVersionMisMatch ;
    protected boolean iClassCheck = true;
    protected String iKernelVersion;

    protected CFS_TFripModel iModel;
    /**
    * Creates a CFS_TFripPanel.
    */
    public CFS_TFripPanel(String iRootPanelKey)
    {
        // The root card shows only a label whose text is the given key.
        JPanel lRootPanel = new JPanel() ;
        JLabel lRootPanelLab = new JLabel(iRootPanelKey) ;
        lRootPanel.add(lRootPanelLab) ;
        // The display flags must be set before Build, which reads iShowOptimize, iShowJDFPanel and
        // iShowRollFed while it creates and hides widgets.
        iShowOptimize = true;
        iShowJDFPanel = false ;

        /* Manage the kernel version. */
        iKernelVersion = sAllowedKernelVersion ;
        iVersionMisMatch = null ;

        // Build does not touch iModel, so assigning the model after it is harmless.
        Build(lRootPanel) ;
        iModel = new CFS_TFripModel();
    } // CFS_TFripPanel ()
    /**
     * Same as the constructor above, except that it keeps the caller's model instead of creating
     * one.
     */
    public CFS_TFripPanel(String iRootPanelKey, CFS_TFripModel iModel)
    {
        JPanel lRootPanel = new JPanel() ;
        JLabel lRootPanelLab = new JLabel(iRootPanelKey) ;
        lRootPanel.add(lRootPanelLab) ;
        iShowOptimize = true;
        iShowJDFPanel = false ;

        /* Manage the kernel version. */
        iKernelVersion = sAllowedKernelVersion ;
        iVersionMisMatch = null ;

        Build(lRootPanel) ;
        this.iModel = iModel;
    }
    /**
     * iShowOpt decides whether the Optimize check box is visible, and also whether Rip/Optimize is
     * read, compared and written by the Tree2GUI, isdataChanged and GUI2Tree paths.
     */
    public CFS_TFripPanel(String iRootPanelKey, boolean iShowOpt)
    {
        JPanel lRootPanel = new JPanel() ;
        JLabel lRootPanelLab = new JLabel(iRootPanelKey) ;
        lRootPanel.add(lRootPanelLab) ;
        iShowOptimize = iShowOpt;
        iShowJDFPanel = false ;

        /* Manage the kernel version. */
        iKernelVersion = sAllowedKernelVersion ;
        iVersionMisMatch = null ;

        Build(lRootPanel) ;
        iModel = new CFS_TFripModel();
    } // CFS_TFripPanel ()
    public CFS_TFripPanel(String iRootPanelKey, boolean iShowOpt, CFS_TFripModel iModel)
    {
        JPanel lRootPanel = new JPanel() ;
        JLabel lRootPanelLab = new JLabel(iRootPanelKey) ;
        lRootPanel.add(lRootPanelLab) ;
        iShowOptimize = iShowOpt;
        iShowJDFPanel = false ;

        /* Manage the kernel version. */
        iKernelVersion = sAllowedKernelVersion ;
        iVersionMisMatch = null ;

        Build(lRootPanel) ;
        this.iModel = iModel;
    }
    public CFS_TFripPanel(String iRootPanelKey, boolean iShowOpt, boolean iShowJDFPanel)
    {
        JPanel lRootPanel = new JPanel() ;
        JLabel lRootPanelLab = new JLabel(iRootPanelKey) ;
        lRootPanel.add(lRootPanelLab) ;
        iShowOptimize = iShowOpt;


        /* Manage the kernel version. */
        iKernelVersion = sAllowedKernelVersion ;
        iVersionMisMatch = null ;

        Build(lRootPanel) ;
        iModel = new CFS_TFripModel();
    } // CFS_TFripPanel ()
    public CFS_TFripPanel(String iRootPanelKey, boolean iShowOpt, boolean iShowJDFPanel, CFS_TFripModel iModel)
    {
        JPanel lRootPanel = new JPanel() ;
        JLabel lRootPanelLab = new JLabel(iRootPanelKey) ;
        lRootPanel.add(lRootPanelLab) ;
        iShowOptimize = iShowOpt;
        this.iShowJDFPanel = false ;

        /* Manage the kernel version. */
        iKernelVersion = sAllowedKernelVersion ;
        iVersionMisMatch = null ;

        Build(lRootPanel) ;
        this.iModel = iModel;
    }
    /**
     * iShowRollFed sets the initial visibility of the roll-fed label and check box, and
     * MergeAlgoListener applies it again each time sMerge is selected.
     */
    public CFS_TFripPanel(String iRootPanelKey, boolean iShowOpt, boolean iShowJDFPanel, boolean iShowRollFed)
    {
        JPanel lRootPanel = new JPanel() ;
        JLabel lRootPanelLab = new JLabel(iRootPanelKey) ;
        lRootPanel.add(lRootPanelLab) ;
        iShowOptimize = iShowOpt;
        this.iShowRollFed = iShowRollFed ;


        /* Manage the kernel version. */
        iKernelVersion = sAllowedKernelVersion ;
        iVersionMisMatch = null ;

        Build(lRootPanel) ;
        iModel = new CFS_TFripModel();
    } // CFS_TFripPanel ()
    public CFS_TFripPanel(String iRootPanelKey, boolean iShowOpt, boolean iShowJDFPanel, boolean iShowRollFed, CFS_TFripModel iModel)
    {
        JPanel lRootPanel = new JPanel() ;
        JLabel lRootPanelLab = new JLabel(iRootPanelKey) ;
        lRootPanel.add(lRootPanelLab) ;
        iShowOptimize = iShowOpt;
        this.iShowRollFed = iShowRollFed ;

        /* Manage the kernel version. */
        iKernelVersion = sAllowedKernelVersion ;
        iVersionMisMatch = null ;

        Build(lRootPanel) ;
        this.iModel = iModel;
    }

    /**
     * Replaces the model only; the widgets are not rebuilt.
     */
    public void setModel(CFS_TFripModel model)
    {
        this.iModel = model;
    }


    /**
     * Clears the node reference and detaches the action listeners from the algorithm combo, the
     * units combo and the synchronise button.
     */
    public void BGFree()
    {
        //We remove all the listeners.
        int i;
        iCurrentNode = null ;

        // getActionListeners returns a new array, so removing listeners while looping over it does
        // not disturb the loop.
        ActionListener[] iList = ((JComboBox)iGUIFields[sMergeParametersAlgorithm]).getActionListeners() ;
        for(i = 0;i<iList.length;i++)
        {
            ((JComboBox)iGUIFields[sMergeParametersAlgorithm]).removeActionListener(iList[i]);
        }

        iList = ((JComboBox)iGUIFields[sUnits]).getActionListeners();
        for(i = 0;i<iList.length;i++)
        {
            ((JComboBox)iGUIFields[sUnits]).removeActionListener(iList[i]);
        }

        //Removes listener on the synchronise button.
        iList = iSynchronizeButton.getActionListeners() ;
        for(i = 0;i<iList.length;i++)
        {
            iSynchronizeButton.removeActionListener(iList[i]);
        }

    }

    /**
     * The JPanel constructors use the caller's panel as the root card directly instead of building
     * a label panel.
     */
    public CFS_TFripPanel(JPanel iRootPanel, CFS_TFripModel iModel)
    {
        iShowOptimize = true;
        iShowJDFPanel = false ;

        /* Manage the kernel version. */
        iKernelVersion = sAllowedKernelVersion ;
        iVersionMisMatch = null ;

        Build(iRootPanel) ;
        this.iModel = iModel;
    }

    public CFS_TFripPanel(JPanel iRootPanel, boolean iShowOpt, CFS_TFripModel iModel)
    {
        iShowOptimize = iShowOpt;
        iShowJDFPanel = false ;

        /* Manage the kernel version. */
        iKernelVersion = sAllowedKernelVersion ;
        iVersionMisMatch = null ;

        Build(iRootPanel) ;
        this.iModel = iModel;
    }
    public CFS_TFripPanel(JPanel iRootPanel, boolean iShowOpt,boolean iShowJDFPanel, CFS_TFripModel iModel)
    {
        iShowOptimize = iShowOpt;


        /* Manage the kernel version. */
        iKernelVersion = sAllowedKernelVersion ;
        iVersionMisMatch = null ;

        Build(iRootPanel) ;
        this.iModel = iModel;
    }
    public CFS_TFripPanel(JPanel iRootPanel, boolean iShowOpt, boolean iShowJDFPanel, boolean iShowRollFed, CFS_TFripModel iModel)
    {
        iShowOptimize = iShowOpt;
        this.iShowRollFed = iShowRollFed ;

        /* Manage the kernel version. */
        iKernelVersion = sAllowedKernelVersion ;
        iVersionMisMatch = null ;


        Build(iRootPanel) ;
        this.iModel = iModel;
    }
    /**
     * Creates all widgets, lays out the General, Queue and Merge tabs (plus JDF when iShowJDFPanel
     * is set) above a warning strip, and installs the two-card layout. removeAll first drops any
     * earlier cards before the new ones are added.
     */
    protected void Build(JPanel iRootPanel)
    {
        setOpaque(false);
        removeAll() ;

        iGUIFields = new JComponent[sNbrGUIFields] ;

        // Every numeric field shares this pattern; whether a field accepts fractions is then set
        // per field with setFloat.
        DecimalFormat dF = new DecimalFormat() ;
        dF.applyPattern("########0");
        // Build GUI components.
        iGUIFields[sRipDispatcherRipNodeName]      = new JTextField(30);
        iGUIFields[sQueueName]                     = new JTextField(20) ;//to get same size with JComboBox

        // The item listener is registered while the combo is still empty. Later fills from
        // RecallMergeAlgos and selections from Tree2GuiMRG therefore run MergeAlgoListener.
        iGUIFields[sMergeParametersAlgorithm]      = new JComboBox();
        ((JComboBox)iGUIFields[sMergeParametersAlgorithm]).addItemListener(new MergeAlgoListener());

        iGUIFields[sType]              			   = new JTextField(30);

        iGUIFields[sQueueJobLimit]     			   = new JComboBox() ;
        iGUIFields[sRipDispatcherDigiPort]         = new BG_TNumericTextField(dF) ;
        iGUIFields[sRipDispatcherCacheTimeOut] 	   = new BG_TNumericTextField(dF) ;
        iGUIFields[sMergeParametersMinFill]        = new BG_TNumericTextField(dF) ;
        iGUIFields[sMergeParametersMargin] 		   = new BG_TNumericTextField(dF) ;
        iGUIFields[sMergeParametersGap]    		   = new BG_TNumericTextField(dF) ;
        // The three items are added before UnitsListener is attached, so filling the combo does
        // not trigger a conversion.
        iGUIFields[sUnits]    		               = new JComboBox() ;
        (((JComboBox)iGUIFields[sUnits])).addItem("mm") ;
        (((JComboBox)iGUIFields[sUnits])).addItem("mil");
        (((JComboBox)iGUIFields[sUnits])).addItem("inch");
        ((JComboBox)iGUIFields[sUnits]).addActionListener(new UnitsListener());

        if (iShowJDFPanel)
        {
            iJDFPanel = new CFS_TFripJDFPanel();
        }
        // The fields start in millimetres, matching the combo's first item and the initial "mm"
        // labels.
        curunit = new String (sScale1Unit);
        // Init GUI components.
        //Init component size
        for (int comp=sQueueJobLimit;comp<=sMergeParametersGap;comp++)
        {
            // Caps indices 4 to 9 (job limit through gap) at their preferred size so the grid does
            // not stretch them.
            iGUIFields[comp].setMaximumSize(iGUIFields[comp].getPreferredSize());
        }
        for (int comp=sRipDispatcherRipNodeName;comp<=sRipDispatcherDigiPort;comp++)
        {
            // Indices 0 to 5 (node name through digi port) keep at least their preferred size when
            // space is short.
            iGUIFields[comp].setMinimumSize(iGUIFields[comp].getPreferredSize());
        }
        // Integer fields.
        for (int name=sRipDispatcherDigiPort ;name<=sMergeParametersMinFill;name++)
        {
            ((BG_TNumericTextField)iGUIFields[name]).setFloat(false);
        }
        //Set the max
        for (int name=sRipDispatcherDigiPort ;name<=sMergeParametersGap;name++)
        {
            ((BG_TNumericTextField)iGUIFields[name]).setMax(Double.MAX_VALUE);
        }
        ((BG_TNumericTextField)iGUIFields[sMergeParametersMinFill]).setMax(100.);

        // Protect some field against any changed.
        ((JTextField)iGUIFields[sType]).setEditable(false);

        // Put a proper renderer according Merge name and Merge text.
        ((JComboBox)iGUIFields[sMergeParametersAlgorithm]).setRenderer(new MAR());

        //
        JComboBox nd = (JComboBox)iGUIFields[sQueueJobLimit];
        // The job limit offers only 1 and 2, as BG_TUInt32 objects, and Tree2GUIQueue selects the
        // tree's value among them.
        nd.removeAllItems();
        nd.addItem(new BG_TUInt32(1L));
        nd.addItem(new BG_TUInt32(2L));

        // First panel - General.
        BG_TGridPanel lGeneralPanel = new BG_TGridPanel(3);
        lGeneralPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        //First row. The labels
        lGeneralPanel.add(0, 0, new JLabel(Loc.translate(sLocPrefix1 + "Type")), GridBagConstraints.EAST, GridBagConstraints.NONE);
        lGeneralPanel.add(1, 0, new JLabel(Loc.translate(sLocPrefix1 + "RipNode")), GridBagConstraints.EAST, GridBagConstraints.NONE);
        lGeneralPanel.add(2, 0, new JLabel(Loc.translate(sLocPrefix1 + "DigiPort")), GridBagConstraints.EAST, GridBagConstraints.NONE);

        lGeneralPanel.add(0, 1, iGUIFields[sType], GridBagConstraints.WEST, GridBagConstraints.NONE);
        lGeneralPanel.add(1, 1, iGUIFields[sRipDispatcherRipNodeName], GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        lGeneralPanel.add(2, 1, iGUIFields[sRipDispatcherDigiPort], GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

        // Warning icon placed in the third column of the first row, next to the type field.
        JLabel lLabWarning = new JLabel() ;
        lLabWarning.setIcon(BG_TImageIcon.LoadImageFor("rule-warning"));
        lLabWarning.setVerticalAlignment(JLabel.NORTH) ;
        lGeneralPanel.add(0, 2, lLabWarning, GridBagConstraints.WEST, GridBagConstraints.NONE);

        // The button runs onActionPerformed through NodeButtonListener.
        iSynchronizeButton = new JButton(Loc.translate(sLocPrefix1 + "SynchronizewithRIP"));
        iSynchronizeButton.addActionListener(new NodeButtonListener());
        lGeneralPanel.add(3, 1, iSynchronizeButton, GridBagConstraints.WEST, GridBagConstraints.NONE);

        // Second panel - Queue.
        JPanel lQueuePanel = new JPanel();
        lQueuePanel.setOpaque(false);
        // The Queue tab uses its own GridBagLayout with one shared constraints object.
        // setConstraints stores a copy of lc, so later edits to lc affect only components added
        // after the edit.
        GridBagLayout gridBag = new GridBagLayout();
        lQueuePanel.setLayout(gridBag);
        GridBagConstraints lc = new GridBagConstraints();

        lQueuePanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        //First row.
        JLabel lQueueLab = new JLabel(Loc.translate(sLocPrefix1 + "Queue")) ;
        lc.gridx = 0 ;
        lc.gridy = 0 ;
        lc.weightx = 0;	
        lc.anchor = GridBagConstraints.EAST;
        lc.fill = GridBagConstraints.NONE;
        gridBag.setConstraints(lQueueLab,lc) ;
        lQueuePanel.add(lQueueLab);

        //Second row.
        lc.gridy = 1 ;
        JLabel lQueueJobLimitLab = new JLabel(Loc.translate(sLocPrefix1 + "QueueJobLimit"));
        gridBag.setConstraints(lQueueJobLimitLab,lc) ;
        lQueuePanel.add(lQueueJobLimitLab);

        // The Optimize box sits in row 2 of the Queue tab, and its visibility follows
        // iShowOptimize.
        iOptimize = new JCheckBox(Loc.translate(sLocPrefix1 + "OptimizeExposeSequence"));
        iOptimize.setOpaque(false);

        lc.gridx = 1 ;
        lc.gridy = 0 ;
        // Add a margin.
        lc.insets = new Insets(5,5,0,5);
        lc.weightx = 10 ;
        lc.anchor = GridBagConstraints.WEST ;
        lc.fill = GridBagConstraints.HORIZONTAL ;
        gridBag.setConstraints(iGUIFields[sQueueName],lc);
        lQueuePanel.add(iGUIFields[sQueueName]);

        lc.gridy = 1;
        lc.fill = GridBagConstraints.NONE ;
        lc.weightx = 0 ;
        gridBag.setConstraints(iGUIFields[sQueueJobLimit],lc);
        lQueuePanel.add(iGUIFields[sQueueJobLimit]);

        lc.gridy = 2;
        // Remove the top margin.
        lc.insets = new Insets(0,5,0,5);
        lc.weightx = 0 ;
        gridBag.setConstraints(iOptimize,lc);	
        lQueuePanel.add(iOptimize);
        iOptimize.setVisible(iShowOptimize);

        //Last row (lEmptyLine)
        JLabel lEmptyLine = new JLabel();
        // This weighted empty cell takes up the spare width and height, which keeps the real rows
        // packed at the top left.
        lc.gridx = 2;
        lc.gridy = 3;
        lc.weightx = 20 ;
        lc.weighty = 10;
        lc.fill = GridBagConstraints.BOTH ;
        gridBag.setConstraints(lEmptyLine,lc);
        lQueuePanel.add(lEmptyLine);

        // Third panel - Merge.
        //Init
        BG_TGridPanel lMergePanel = new BG_TGridPanel(4);
        // The roll-fed check box and its label start hidden unless iShowRollFed is set.
        iRollFed = new JCheckBox();
        iRollFed.setOpaque(false);

        lMergePanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        //Labels
        lMergePanel.add(0, 0, new JLabel(Loc.translate(sLocPrefix1 + "Merge")), GridBagConstraints.EAST, GridBagConstraints.NONE);
        lMergePanel.add(1, 0, new JLabel(Loc.translate(sLocPrefix1 + "Units")),    GridBagConstraints.EAST, GridBagConstraints.NONE);
        lMergePanel.add(2, 0, new JLabel(Loc.translate(sLocPrefix1 + "Margin")),   GridBagConstraints.EAST, GridBagConstraints.NONE);
        iGapLab = new JLabel(Loc.translate(sLocPrefix1 + "Gap"));
        lMergePanel.add(3, 0, iGapLab,GridBagConstraints.EAST, GridBagConstraints.NONE);
        iMinFillLab = new JLabel(Loc.translate(sLocPrefix1 + "MinFill"));
        lMergePanel.add(4, 0, iMinFillLab, GridBagConstraints.EAST, GridBagConstraints.NONE);

        iRollFedLab = new JLabel(Loc.translate(sLocPrefix1 + "RollFed"));
        lMergePanel.add(5, 0, iRollFedLab, GridBagConstraints.EAST, GridBagConstraints.NONE);
        iRollFedLab.setVisible(iShowRollFed);

        //
        lMergePanel.add(0, 1, iGUIFields[sMergeParametersAlgorithm], GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
        lMergePanel.add(1, 1, iGUIFields[sUnits],   GridBagConstraints.EAST, GridBagConstraints.NONE);
        lMergePanel.add(2, 1, iGUIFields[sMergeParametersMargin], GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
        lMergePanel.add(3, 1, iGUIFields[sMergeParametersGap],    GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
        lMergePanel.add(4, 1, iGUIFields[sMergeParametersMinFill],GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
        lMergePanel.add(5, 1, iRollFed,	GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
        iRollFed.setVisible(iShowRollFed);

        //
        iMarLab = new JLabel("mm");
        lMergePanel.add(2, 2, iMarLab, GridBagConstraints.EAST, GridBagConstraints.NONE);
        iGapUnit = new JLabel("mm");
        lMergePanel.add(3, 2, iGapUnit, GridBagConstraints.EAST, GridBagConstraints.NONE);
        iMinFillUnit = new JLabel("%");
        lMergePanel.add(4, 2, iMinFillUnit, GridBagConstraints.EAST, GridBagConstraints.NONE);

        //
        iTabPane.add(Loc.translate(sLocPrefix1 + "General"),lGeneralPanel);
        iTabPane.add(Loc.translate(sLocPrefix1 + "Queue"),lQueuePanel);
        iTabPane.add(Loc.translate(sLocPrefix1 + "Merge"),lMergePanel);
        if (iShowJDFPanel)
        {
            iTabPane.add( Loc.translate(sLocPrefix1 + "JDF"),iJDFPanel);
        }
        //

        // Fourth panel - warning instead of button.
        //Icon
        JLabel lWarning = new JLabel();
        lWarning.setIcon(BG_TImageIcon.LoadImageFor("rule-warning"));
        lWarning.setVerticalAlignment(JLabel.NORTH) ; // aligns the icon according to the first line of the text
        // Add warning text.
        JTextArea warning = new BG_TInfoTextArea();
        warning.setText(Loc.translate("cfsedt.warning.outdated"));
        JPanel warningPanel = new JPanel(new BorderLayout(7, 0)) ;
        warningPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0,0)) ;
        warningPanel.setOpaque(false) ;
        warningPanel.add(lWarning, BorderLayout.WEST) ;
        warningPanel.add(warning, BorderLayout.CENTER) ;

        //
        // Finally, generate instance panel.
        JPanel lInstPanel = new JPanel() ;
        lInstPanel.setOpaque(false);
        lInstPanel.setLayout(new BorderLayout());
        lInstPanel.add(BorderLayout.CENTER, iTabPane);
        lInstPanel.add(BorderLayout.SOUTH, warningPanel) ;

        // Add instance panel and and rootPanel in a card
        // layout, so user can switch between them.
        this.setLayout( new CardLayout() );
        this.add( sRootPanel, iRootPanel );
        this.add( sInstPanel , lInstPanel );
    } //Build

    // Passes the current CFS_TFrip node to the panel.
    void getCurrentNode(CFS_TFrip iCurrentNode)
    {
        // Only stores the node. It must be called before a synchronisation or before a GUI2Tree
        // that changes the algorithm, since both dereference iCurrentNode.
        this.iCurrentNode = iCurrentNode;
    }


    /**
    * Call when this class should recall all the merge
    * algorithm.
    */
    void RecallMergeAlgos(Hashtable iList)
    {
        // Remember the RendererInfo.
        JComboBox tMAList = (JComboBox)iGUIFields[sMergeParametersAlgorithm];

        // Keys of iList are algorithm names that become combo items; values are display names that
        // MAR reads back through this client property. Storing the property before re-adding items
        // lets the renderer resolve names straight away.
        tMAList.putClientProperty(sRendererInfo, iList);
        tMAList.removeAllItems();

        // Second, insert the contain of iList
        // into the ComboBox.
        Enumeration iKeys = iList.keys();
        // Hashtable key order is unspecified, so the item order need not match insertion. Adding
        // the first item to the emptied combo selects it and runs MergeAlgoListener, which is why
        // this should run before Tree2GUI loads the saved margin and gap.
        while(iKeys.hasMoreElements())
            tMAList.addItem(iKeys.nextElement());
    } // RecallMergeAlgos()



    /* UI update
    */
    public void Tree2GUI(BG_TTree iInstanceTree)
    {
        // Tree2GUIGeneral sets the Type field, which the mismatch test below reads.
        Tree2GUIGeneral(iInstanceTree);
        Tree2GUIQueue(iInstanceTree);
        Tree2GuiMRG(iInstanceTree);
        if (iShowJDFPanel)
            iJDFPanel.Tree2GUIJDF(iInstanceTree);

        // check whether the version for the service is allowed to display or not
        if( ((JTextField)iGUIFields[sType]).getText().equals(Loc.translate("cfsedt.message.wrongversion")))
            iVersionMisMatch = true ;
        else
            iVersionMisMatch = false ;

    }//Tree2GUI


    /**
     * Paths are '/'-separated below the instance tree. Node name and type must hold Strings, and
     * digi port and cache timeout must hold Integers, as the casts require.
     */
    public void Tree2GUIGeneral(BG_TTree iInstanceTree)
    {
        // Rip/Dispatcher/RipNodeName 
        BG_TTree tTree = iInstanceTree.GetChild("Rip/Dispatcher/RipNodeName", '/');
        ((JTextField)iGUIFields[sRipDispatcherRipNodeName]).setText((String)tTree.GetData());
        // Rip/Dispatcher/Type	
        tTree = iInstanceTree.GetChild("Rip/Dispatcher/Type", '/');
        ((JTextField)iGUIFields[sType]).setText((String)tTree.GetData());
        // Rip/Dispatcher/DigiPortNumber 
        tTree = iInstanceTree.GetChild("Rip/Dispatcher/DigiPortNumber", '/');
        // Scale 1 shows the port exactly as stored.
        T2GInteger((BG_TNumericTextField)iGUIFields[sRipDispatcherDigiPort],tTree,1);
        // Rip/Dispatcher/CacheTimeOut  
        tTree = iInstanceTree.GetChild("Rip/Dispatcher/CacheTimeOut", '/');
        // Integer division truncates: a stored 2500 shows as 2, and GUI2TreeGeneral writes it back
        // as 2000.
        T2GInteger((BG_TNumericTextField)iGUIFields[sRipDispatcherCacheTimeOut],tTree,sScale2);


    }

    public void Tree2GUIQueue(BG_TTree iInstanceTree)
    {
        // Queue
        BG_TTree tTree = iInstanceTree.GetChild("Queue", '/');
        ((JTextField)iGUIFields[sQueueName]).setText((String)tTree.GetData());
        // QueueJobLimit
        tTree = iInstanceTree.GetChild("QueueJobLimit", '/');
        ((JComboBox)iGUIFields[sQueueJobLimit]).setSelectedItem((BG_TUInt32)tTree.GetData());

        // Rip/Optimize.
        // Untill the model has a Optimize setting we check if it exists before
        // we use it.
        if(iShowOptimize)
        try
        {
            // If Rip/Optimize is missing or unreadable, the catch adds it with the value true and
            // ticks the box, so this read can change the tree.
            tTree = iInstanceTree.GetChild("Rip/Optimize", '/');
            if( ((Boolean)tTree.GetData()).booleanValue() )
                iOptimize.setSelected(true);
            else
                iOptimize.setSelected(false);
        }
        catch(Exception e)
        {
            // in case this part is not done at instance creation time
            // we store the value into the tree.
            tTree = iInstanceTree.GetChild("Rip");
            // The node is added under Rip, so a later lookup of "Rip/Optimize" finds it.
            tTree.Add("Optimize", new BG_TTree(new Boolean(true)));
            iOptimize.setSelected(true);
        }
    }//Tree2GUIQueue
    // get an entry from the tree and write it into a numeric field
    public static final void T2GBG_TUInt32(BG_TNumericTextField iField,BG_TTree iTree,int iScale)
    {
        // A scale of 1 or less shows the raw integer; a larger scale shows a fraction. For
        // example, a stored margin of 50800 with scale 10000 shows 5.08.
        if (iScale <=1)
            iField.setValue(((BG_TUInt32)iTree.GetData()).intValue());
        else
            iField.setValue((((BG_TUInt32)iTree.GetData()).doubleValue()/iScale));
    }
    /**
     * Unlike T2GBG_TUInt32, this divides as integers, so any remainder is dropped.
     */
    private static final void T2GInteger(BG_TNumericTextField iField, BG_TTree iTree,int iScale)
    {
        if (iScale <=1)
            iField.setValue(((Integer)iTree.GetData()).intValue());
        else
            iField.setValue(new Integer(((Integer)iTree.GetData()).intValue()/iScale));
    }

    /**
     * The algorithm is selected first because that selection runs MergeAlgoListener, which
     * overwrites margin and gap with defaults; the tree values loaded just after then replace
     * those defaults.
     */
    public void Tree2GuiMRG(BG_TTree iInstanceTree)
    {
        // Now the algorithm list is initialised,
        // select one algorithm.

        // MRG/Algorithm.
        BG_TTree tTree = iInstanceTree.GetChild("MergeParameters/Algorithm", '/');
        JComboBox tAlgorithms = (JComboBox) iGUIFields[sMergeParametersAlgorithm];
        // The combo's default model accepts this string even when RecallMergeAlgos did not add it
        // as an item.
        String tCurse = tTree.GetData().toString();
        tAlgorithms.getModel().setSelectedItem(tCurse);

        BG_TNumericTextField tField ;
        // MRG/Margin.
        tTree = iInstanceTree.GetChild("MergeParameters/Margin", '/');
        tField = (BG_TNumericTextField)iGUIFields[sMergeParametersMargin];
        T2GBG_TUInt32(tField,tTree,sScale1);

        // MRG/Gap.
        tTree = iInstanceTree.GetChild("MergeParameters/Gap", '/');
        tField = (BG_TNumericTextField)iGUIFields[sMergeParametersGap];
        T2GBG_TUInt32(tField,tTree,sScale1);

        // MRG/MinFill.
        tTree = iInstanceTree.GetChild("MergeParameters/MinFill", '/');
        tField = (BG_TNumericTextField)iGUIFields[sMergeParametersMinFill];
        // Min fill is stored as a plain percentage, so its scale is 1.
        T2GBG_TUInt32(tField,tTree,1);

        // The loaded values are in millimetres, so curunit, the combo and the labels all reset to
        // mm. Selecting index 0 fires UnitsListener, which sees no unit change and converts
        // nothing.
        curunit = new String (sScale1Unit);
        (((JComboBox)iGUIFields[sUnits])).setSelectedIndex(0);
        iGapUnit.setText("mm");
        iMarLab.setText("mm");

        //RollFed
        tTree = iInstanceTree.GetChild("MergeParameters/RollFed", '/');
        String rolfed ;
        try
        {
            // A missing or unreadable RollFed node is treated as "0", which clears the box; any
            // value other than "0" ticks it.
            rolfed = tTree.GetData().toString();
        }
        catch (Exception e)
        {
            rolfed= "0" ;
        }
        if (rolfed.equals("0"))
        {
            iRollFed.setSelected(false);
        }
        else
        {
            iRollFed.setSelected(true); ;
        }

    }

    /**
     * Returns true only when every tab matches the tree (JDF included when shown), so true means
     * nothing was edited. Each comparison runs before its && with the earlier result, so every tab
     * is checked even after a mismatch.
     */
    private boolean isdataChanged(BG_TTree iInstanceTree)
    {
        boolean genc = false;
        boolean queuec = false;

        // We check each tree if they have been changed to detect if it's really changed.
        genc = isGeneralDataSame(iInstanceTree);
        queuec = isQueueDataSame(iInstanceTree) && genc;
        queuec = isMrgDataSame(iInstanceTree) && queuec;
        if (iShowJDFPanel)
        {
            queuec = iJDFPanel.isJDFDataSame(iInstanceTree) && queuec;
        }
        return queuec;
    }

    /**
    * Compares the General tab with the tree.
    */
    private boolean isGeneralDataSame(BG_TTree iInstanceTree)
    {
        //type
        JTextField iTGField = (JTextField)iGUIFields[sType] ;
        // Type and node name compare ignoring case, matching GUI2TreeGeneral, which stores the
        // node name in lowercase.
        BG_TTree tTree= iInstanceTree.GetChild("Rip/Dispatcher/Type",'/');
        String tTGText = iTGField.getText();
        if (!(tTree.GetData().toString().toLowerCase().toString()).equals(tTGText.toLowerCase()))
            return false;

        //RipNodeName
        iTGField = (JTextField)iGUIFields[sRipDispatcherRipNodeName] ;
        tTree =  iInstanceTree.GetChild("Rip/Dispatcher/RipNodeName",'/');
        tTGText = iTGField.getText();
        if (!(tTree.GetData().toString().toLowerCase().toString()).equals(tTGText.toLowerCase()))
            return false;

        //DigiPortNumber
        BG_TNumericTextField iFloField;
        iFloField = (BG_TNumericTextField) iGUIFields[sRipDispatcherDigiPort];
        tTree=iInstanceTree.GetChild("Rip/Dispatcher/DigiPortNumber",'/');
        // The digi port is compared as a whole number.
        double tFloText = ((Number)iFloField.getValue()).intValue();
        if (tFloText != ((Integer)tTree.GetData()).intValue())
            return false;
        return true;
    }

    /* Compares the Queue tab with the tree.
    */
    private boolean isQueueDataSame(BG_TTree iInstanceTree)
    {
        //Queue
        JComboBox iCBoField;
        JTextField iTGField = (JTextField)iGUIFields[sQueueName] ;
        BG_TTree tTree= iInstanceTree.GetChild("Queue",'/');
        // The queue name is compared ignoring case.
        if (!(tTree.GetData().toString().toLowerCase().toString()).equals(iTGField.getText().toLowerCase()))
            return false;

        //QueueJobLimit
        iCBoField = (JComboBox)iGUIFields[sQueueJobLimit];
        tTree = iInstanceTree.GetChild("QueueJobLimit",'/');
        // Job limits are compared through intValue of the combo's item and the tree's BG_TUInt32.
        BG_TUInt32 tQJLV = (BG_TUInt32)iCBoField.getSelectedItem();
        BG_TUInt32 tQJLT = (BG_TUInt32)tTree.GetData();
        if (tQJLV.intValue() != tQJLT.intValue())
            return false;

        //Rip/Optimize.
        if(iShowOptimize)
        {
            try
            {
                // With Optimize shown, the result depends on the box matching Rip/Optimize; a
                // missing or unreadable node counts as a difference.
                tTree = iInstanceTree.GetChild("Rip/Optimize", '/');
                if (iOptimize.isSelected() == ((Boolean)tTree.GetData()).booleanValue()) return true;
                else return false;
            }
            catch(Exception e)
            {
                return false;
            }
        }
        return true;
    }

    /* Compares the Merge tab with the tree.
    */
    private boolean isMrgDataSame(BG_TTree iInstanceTree)
    {
        JComboBox tAlgorithms;//MergeAlgorithms.
        BG_TNumericTextField tField;//Fiel for Gap, margin, Minfill
        tAlgorithms= (JComboBox)iGUIFields[sMergeParametersAlgorithm];
        BG_TTree tTree = iInstanceTree.GetChild("MergeParameters/Algorithm", '/');
        tAlgorithms.getSelectedItem();
        // Algorithm names compare exactly, including case.
        if (!tAlgorithms.getSelectedItem().toString().equals(tTree.GetData().toString()))
            return false;

        // MRG/Margin.
        tField = (BG_TNumericTextField) (iGUIFields[sMergeParametersMargin]);
        tTree = iInstanceTree.GetChild("MergeParameters/Margin", '/');
        int tFacturUnit=1;
        // Converts the shown value to ten-thousandths of a millimetre the same way a save does.
        // For example, 200 mil gives 200/1000*25.4*10000 = 50800, and 0.2 inch gives
        // 0.2*25.4*10000 = 50800.
        if (curunit.equals("mil"))
            tFacturUnit =(int)Math.round(((Number)tField.getValue()).doubleValue()/1000d*25.4*10000d);
        else if (curunit.equals("inch"))
        {
            tFacturUnit =(int)Math.round(((Number)tField.getValue()).doubleValue()*25.4*10000d);
        }
        else
            tFacturUnit =(int)Math.round(((Number)tField.getValue()).doubleValue()*10000d);
        // Compares the field, converted from the shown unit and rounded as GUI2TreeMrg stores it,
        // with the tree value: a field of 5 mm matches 50000.
        if (tFacturUnit != ((BG_TUInt32)tTree.GetData()).intValue())
        {
            return false;
        }


        // MRG/Gap.
        tField = (BG_TNumericTextField) (iGUIFields[sMergeParametersGap]);
        tTree =iInstanceTree.GetChild("MergeParameters/Gap", '/');
        tFacturUnit=1;
        if (curunit.equals("mil"))
            tFacturUnit =(int)Math.round(((Number)tField.getValue()).doubleValue()/1000d*25.4*10000d);
        else if (curunit.equals("inch"))
        {
            tFacturUnit =(int)Math.round(((Number)tField.getValue()).doubleValue()*25.4*10000d);
        }
        else
            tFacturUnit =(int)Math.round(((Number)tField.getValue()).doubleValue()*10000d);
        if (tFacturUnit != ((BG_TUInt32)tTree.GetData()).intValue())
            return false;

        // MRG/MinFill.
        tField = (BG_TNumericTextField) (iGUIFields[sMergeParametersMinFill]);
        tTree = iInstanceTree.GetChild("MergeParameters/MinFill", '/');
        // Min fill compares whole percentages with no scaling.
        int tValue = ((Number)tField.getValue()).intValue();
        if (tValue != ((BG_TUInt32)tTree.GetData()).intValue())
        {
            return false;
        }
        // RollFed
        try{
            // Roll fed matches when the box is ticked and the node is "1", or when it is clear and
            // the node is "0"; an unreadable node makes the result true.
            tTree = iInstanceTree.GetChild("MergeParameters/RollFed", '/');
            if (iRollFed.isSelected())
            {
                if (!(tTree.GetData().toString()).equals("1")) return false;
                else
                    return true;
            }
            else
            {
                if ((tTree.GetData().toString()).equals("0")) return true;
                else return false;
            }

        }catch(Exception e)
        {
            return true;
        }
    }


    /**
    * Extracts the values of the panel
    * and writes them into the instance-tree.
    */

    public String GUI2Tree(BG_TTree iInstanceTree)
    {
        String lMessage = null ;
        String lMessage2 = null;
        int iError = 0;
        //check whether the version of the service is allowed or not
        boolean iError2 = isdataChanged(iInstanceTree);
        // With the wrong-version marker and nothing edited, this returns the mismatch message and
        // writes nothing.
        if (iVersionMisMatch != null && iError2 && iVersionMisMatch.booleanValue() )
        {
            return  new String(Loc.translate("cfsedt.message.VERSIONMISMATCH"));
        }
        /**
        * If the tree is same we don't send any unecessary info to the splitter.*/
        if (iVersionMisMatch != null && iError2 )
        {
            return  new String(Loc.translate("tree.is.same"));
        }

        // remember the saved merge algorithm to detect a change
        BG_TTree treeAlgo = iInstanceTree.GetChild("MergeParameters/Algorithm", '/');
        // The saved algorithm is read before GUI2TreeMrg overwrites this node, so comparing it
        // with the selection afterwards detects a change.
        String iSavAlgo = (String)treeAlgo.GetData();
        String iSelAlgo = (String)((JComboBox)iGUIFields[sMergeParametersAlgorithm]).getSelectedItem();

        //------------------- General -------------------
        String iError1 = GUI2TreeGeneral(iInstanceTree);

        //------------------- Queue -------------------
        GUI2TreeQueue(iInstanceTree);

        //------------------- MRG -------------------
        GUI2TreeMrg(iInstanceTree);

        //------------------- JDF -------------------
        if (iShowJDFPanel)
            lMessage2= iJDFPanel.GUI2TreeJDF(iInstanceTree);

        // ---------------- Algorithms ------------------
        // notify the listeners that the queue settings changed
        if (! iSavAlgo.equalsIgnoreCase(iSelAlgo))
        {

            // The broadcast reads node name and port from the config server, not from the fields
            // just written. Failures are only printed and do not change the returned message.
            CFS_TProxy iProxy = Finder.getConfigServer();

            // The device name for the paths comes from the node set by getCurrentNode.
            final String iStopSP = (String)iCurrentNode.getUserObject() ;
            final String iNodeName = "Devices/Instances/"+iStopSP+"/Rip/Dispatcher/RipNodeName" ;
            final String iDigiPort = "Devices/Instances/"+iStopSP+"/Rip/Dispatcher/DigiPortNumber" ;

            String eRipNodeName = "";
            Integer eDigiPort = new Integer(0);
            try
            {
                // get RipNodeName and DigiPortNumber from the config server
                eRipNodeName = (String)iProxy.Get(iNodeName);
                eDigiPort    = (Integer)iProxy.Get(iDigiPort);

                // create the hashtable and fill in with the wanted data
                Hashtable params = new Hashtable(5) ;
                params.put("Type", "Dispatcher") ; // msg type
                params.put("Action", "QueueSettingsChange") ; // msg action
                params.put("DigiPortNumber", eDigiPort) ;
                params.put("RipNodeName", eRipNodeName) ;
                params.put("DeviceName",  iStopSP ) ;

                // send the event to all interested listeners
                BG_TEBListener.GetInstance().Broadcast(params);
            }
            catch (Exception exc)
            {
                exc.printStackTrace();
            }
        }
        // The General tab's missing-node-name message takes precedence. Otherwise the JDF message
        // is returned, which is null when the JDF tab is not shown.
        lMessage  =  (iError1);
        if (lMessage  == null)
        {
            return lMessage2 ;
        }
        else
        {
            return lMessage ;
        }
    }

    //------------------- General -------------------
    /* Writes the General tab into the tree.
    */
    public String  GUI2TreeGeneral(BG_TTree iInstanceTree)
    {
        String lMessage = null ;
        //RipNodeName
        JTextField iTGField = (JTextField)iGUIFields[sRipDispatcherRipNodeName] ;
        BG_TTree tTree=iInstanceTree.GetChild("Rip/Dispatcher/RipNodeName",'/');
        // The node name is stored in lowercase even when empty; an empty name also produces the
        // MISSINGINFO message, but the write has already happened.
        String tTGText = iTGField.getText().toLowerCase() ;
        tTree.SetData(tTGText) ;
        //
        // Cannot be empty.
        if ( tTGText.length() <= 0  )
        {
            lMessage = Loc.translate("cfsedt.message.MISSINGINFO",
            Loc.translate(sLocPrefix1 + "RipNode")) ;
        }

        //type
        iTGField = (JTextField)iGUIFields[sType] ;
        tTree=iInstanceTree.GetChild("Rip/Dispatcher/Type",'/');
        tTGText = iTGField.getText();
        tTree.SetData(tTGText);

        //DigiPortNumber
        BG_TNumericTextField iFloField;
        iFloField = (BG_TNumericTextField) iGUIFields[sRipDispatcherDigiPort];
        tTree=iInstanceTree.GetChild("Rip/Dispatcher/DigiPortNumber", '/');
        // Scale 1 stores the port exactly as shown.
        G2TInteger(iFloField,tTree,1);
        // CacheTimeOut
        iFloField = (BG_TNumericTextField) iGUIFields[sRipDispatcherCacheTimeOut];
        tTree=iInstanceTree.GetChild("Rip/Dispatcher/CacheTimeOut",'/');
        // The shown value is multiplied by sScale2, so 2 is stored as 2000.
        G2TInteger(iFloField,tTree,sScale2);


        return lMessage ;
    }
    /* Writes the Queue tab into the tree; the queue name cannot be empty.
    */
    public void GUI2TreeQueue(BG_TTree iInstanceTree)
    {
        // Queue
        JTextField iTGField = (JTextField)iGUIFields[sQueueName] ;
        BG_TTree tTree= iInstanceTree.GetChild("Queue",'/');
        // Only an exactly empty name is rejected; a name made of spaces is stored. On rejection
        // the dialog appears, the field is restored from the tree, the node keeps its value, and
        // the method goes on to the remaining fields.
        if (iTGField.getText().equals(""))
        {
            // displays a warning message for the user
            Msg.error(this, Loc.translate("cfsfrip.message.EmptyQueueNameNotAllowed"));
            // resets the queue name
            iTGField.setText((String)tTree.GetData());
        }
        else
        {
            tTree.SetData(iTGField.getText());
        }

        //QueueJobLimit
        JComboBox iCBoField = (JComboBox)iGUIFields[sQueueJobLimit];
        tTree=iInstanceTree.GetChild("QueueJobLimit",'/');
        // Stores the selected BG_TUInt32 item itself as the node's data.
        tTree.SetData(iCBoField.getSelectedItem());

        if(iShowOptimize)
        {
            // Rip/Optimize.
            // Untill the model has a Optimize setting we check if it exists before
            // we use it.
            try
            {
                // Same fallback as Tree2GUIQueue: if the lookup or store fails, a new Optimize
                // node holding the box state is added under Rip.
                tTree = iInstanceTree.GetChild("Rip/Optimize", '/');
                Boolean tBolField;
                if(iOptimize.isSelected())
                    tBolField = new Boolean(true);
                else
                    tBolField = new Boolean(false);
                tTree.SetData(tBolField);
            }
            catch(Exception e)
            {
                // in case this part is not done at instance creation time
                // we store the value into the tree
                tTree = iInstanceTree.GetChild("Rip");
                Boolean tBolField;
                if(iOptimize.isSelected())
                    tBolField = new Boolean(true);
                else
                    tBolField = new Boolean(false);
                tTree.Add("Optimize", new BG_TTree(tBolField));
            }
        }
    }

    /* Writes the Merge tab into the tree.
    */
    public void GUI2TreeMrg(BG_TTree iInstanceTree)
    {
        JComboBox tAlgorithms;//MergeAlgorithms.
        BG_TNumericTextField tField;//Fiel for Gap, margin, Minfill
        tAlgorithms= (JComboBox)iGUIFields[sMergeParametersAlgorithm];
        BG_TTree tTree = iInstanceTree.GetChild("MergeParameters/Algorithm", '/');
        // The selected item is stored as is, which is the algorithm name rather than its display
        // name.
        tTree.SetData(tAlgorithms.getSelectedItem());

        // MRG/Margin.
        tField = (BG_TNumericTextField) (iGUIFields[sMergeParametersMargin]);
        tTree = iInstanceTree.GetChild("MergeParameters/Margin", '/');
        // Update units
        if (curunit.equals("mil")) /*mil*/
        {
            tField.setValue(((Number)tField.getValue()).doubleValue()/1000d*25.4);
        }
        else if (curunit.equals("inch")) /*inch*/
        {
            tField.setValue(((Number)tField.getValue()).doubleValue()*25.4);
        }
        // The int-scale overload is chosen because sScale1 is an int.
        G2TBG_TUInt32(tField,tTree,sScale1);

        //
        // MRG/Gap.
        tField = (BG_TNumericTextField) (iGUIFields[sMergeParametersGap]);
        tTree = iInstanceTree.GetChild("MergeParameters/Gap", '/');
        // Update units
        if (curunit.equals("mil")) /*mil*/
        {
            tField.setValue(((Number)tField.getValue()).doubleValue()/1000d*25.4);
        }
        else if (curunit.equals("inch")) /*inch*/
        {
            tField.setValue(((Number)tField.getValue()).doubleValue()*25.4);
        }
        G2TBG_TUInt32(tField,tTree,sScale1);

        //
        // MRG/MinFill.
        tField = (BG_TNumericTextField) (iGUIFields[sMergeParametersMinFill]);
        tTree = iInstanceTree.GetChild("MergeParameters/MinFill", '/');
        // Min fill is stored with scale 1.
        G2TBG_TUInt32(tField,tTree,1);

        //
        try{
            //RollFed
            tTree = iInstanceTree.GetChild("MergeParameters/RollFed", '/');
            // Roll fed is written as the string "1" or "0"; if the node is missing, the exception
            // is swallowed and nothing is written.
            if (iRollFed.isSelected())
            {
                tTree.SetData("1");
            }
            else
            {
                tTree.SetData("0");
            }

        }
        catch(Exception e)
        {
        }

        // Update Units
        String iCurunit = new String(curunit);
        // Resetting curunit to mm and then reselecting the user's unit fires UnitsListener, which
        // converts the millimetre values back. With inch chosen, 5.08 returns to 0.2 and the
        // labels show inch again.
        curunit = new String("mm");
        if (iCurunit.equals("mm") )
            (((JComboBox)iGUIFields[sUnits])).setSelectedIndex(0);
        else
            if (iCurunit.equals("mil"))
            (((JComboBox)iGUIFields[sUnits])).setSelectedIndex(1);
        else
            if (iCurunit.equals("inch"))
            (((JComboBox)iGUIFields[sUnits])).setSelectedIndex(2);
        iGapUnit.setText(iCurunit);
        iMarLab.setText(iCurunit);

    }

    /**
    * Sets whether the optimization check box is visible.
    */
    public void showOptimize(boolean iShowOpt) {

        iShowOptimize = iShowOpt;
        // Changes visibility only, but the flag also controls whether Optimize is read, compared
        // and written.
        iOptimize.setVisible(iShowOptimize);
    }
    public void showRollFed(boolean iShowRollFed)
    {
        // The flag is always stored, but visibility changes now only while sMerge is selected;
        // otherwise MergeAlgoListener applies it the next time sMerge is chosen.
        this.iShowRollFed = iShowRollFed ;
        String itempSelect = (String) ((JComboBox)iGUIFields[sMergeParametersAlgorithm]).getSelectedItem();

        if( itempSelect == null )// we ignore the item if nothing is selected
            return ;
        if ((itempSelect.equals(sMerge)))
        {
            iRollFed.setVisible(iShowRollFed);
            iRollFedLab.setVisible(iShowRollFed) ;
        }
    }

    // get a value from a numeric field and write it into the tree
    public static final void G2TBG_TUInt32(BG_TNumericTextField iField,BG_TTree iTree,double iScale)
    {
        // Multiplies the shown value by the scale, rounds to the nearest int and sets it on the
        // BG_TUInt32 already in the node, so the node must already hold one. Any failure is only
        // printed.
        try
        {
            ((BG_TUInt32)iTree.GetData()).setValue((int)Math.round(((Number)iField.getValue()).doubleValue()*iScale));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Same as the double-scale overload; int arguments such as sScale1 and 1 resolve here.
     */
    public static final void G2TBG_TUInt32(BG_TNumericTextField iField,BG_TTree iTree,int iScale)
    {
        try
        {
            ((BG_TUInt32)iTree.GetData()).setValue((int)Math.round(((Number)iField.getValue()).doubleValue()*iScale));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private static final void G2TInteger(BG_TNumericTextField iField, BG_TTree iTree,int iScale)
    {
        try
        {
            // Replaces the node's data with a new Integer. The field value is truncated by
            // intValue before scaling, so 2.7 with scale 1000 becomes 2000.
            iTree.SetData(new Integer(((Number)iField.getValue()).intValue() *iScale));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
    * Creates a panel where a icon specified by the filename is centered.
    */
    public static JPanel CreatePanelWithCenteredImage(String iFileName)
    {
        GridBagLayout iGridBag = new GridBagLayout() ;
        GridBagConstraints iGBC = new GridBagConstraints() ;

        JPanel iPanel = new JPanel(iGridBag) ;
        iPanel.setOpaque(false) ;

        BG_TImageIcon iIcon = new BG_TImageIcon(iFileName) ;
        JLabel iLabel = new JLabel() ;
        // Default constraints centre the single label in the panel's free space.
        iGridBag.setConstraints(iLabel, iGBC) ;
        iPanel.add(iLabel) ;
        iLabel.setIcon(iIcon) ;

        return iPanel ;

    } // CreatePanelWithCenteredImage ()


    /**
    * Implements the renderer for the Algo Panel.
    */
    private class MAR extends JLabel implements ListCellRenderer
    {
        public Component getListCellRendererComponent(
            JList list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus)
        {
            // The label must be opaque for the selection background colours to paint.
            setOpaque(true) ;

            if( value == null )
            {
                // A null value, for example when the combo is empty, shows blank text.
                setText("");
            }
            else
            {
                // Set the colors depending on the selection state.
                if (isSelected)
                {
                    setBackground(UIManager.getColor("ComboBox.selectionBackground"));
                    setForeground(UIManager.getColor("ComboBox.selectionForeground"));
                }
                else
                {
                    setBackground(UIManager.getColor("ComboBox.background"));
                    setForeground(UIManager.getColor("ComboBox.foreground"));
                }

                /* The display names are stored as a client property of the
                combo box, indexed by the merge algorithm name passed in
                "value". If a display name exists, display it, else
                display the merge algorithm name. */
                String t_sDisplayName = null ;
                Hashtable tRendererInfo = (Hashtable)((JComboBox)iGUIFields[sMergeParametersAlgorithm]).getClientProperty(sRendererInfo);
                if(null != tRendererInfo) // if the the information exists extract the name according to the ID name given
                    t_sDisplayName = (String)tRendererInfo.get((String)value);
                // Falls back to the raw algorithm name when no display name is registered for it.
                setText(t_sDisplayName!= null?t_sDisplayName : (String)value) ;

            }

            return this ;
        }

    } // class MAR


    //when algorithm is changed we need to set the correct rollfed values
    private class MergeAlgoListener implements ItemListener {

        public void itemStateChanged(ItemEvent e)
        {

            // A single selection change produces a deselect event and a select event, so this body
            // runs for both; each run acts on the current selection.
            String itempSelect = (String) ((JComboBox)iGUIFields[sMergeParametersAlgorithm]).getSelectedItem();
            if( itempSelect == null )// we ignore the item if nothing is selected
                return ;
            // Margin and gap default to 5, taken as millimetres. The unit reset below converts
            // them, so with inch selected they show about 0.197.
            if ((itempSelect.equals(sMerge)))
            {
                ((BG_TNumericTextField)iGUIFields[sMergeParametersMargin]).setValue(5);
                ((BG_TNumericTextField)iGUIFields[sMergeParametersGap]).setValue(5);
                iGapLab.setVisible(true);
                iGUIFields[sMergeParametersGap].setVisible(true);
                iGapUnit.setVisible(true) ;
                iMinFillLab.setVisible(true);
                iGUIFields[sMergeParametersMinFill].setVisible(true);
                iMinFillUnit.setVisible(true) ;
                iRollFed.setVisible(iShowRollFed);
                iRollFedLab.setVisible(iShowRollFed) ;
            }
            // Any name other than sMerge and sNoMerge leaves values and visibility alone, but the
            // unit reset below still runs.
            if ((itempSelect.equals(sNoMerge)))
            {
                ((BG_TNumericTextField)iGUIFields[sMergeParametersMargin]).setValue(0);
                ((BG_TNumericTextField)iGUIFields[sMergeParametersGap]).setValue(0);
                iGapLab.setVisible(false);
                iGUIFields[sMergeParametersGap].setVisible(false);
                iGapUnit.setVisible(false) ;
                iMinFillLab.setVisible(false);
                iGUIFields[sMergeParametersMinFill].setVisible(false);
                iMinFillUnit.setVisible(false) ;
                iRollFed.setVisible(false);
                iRollFedLab.setVisible(false) ;
            }

            // Same mm reset and reselect as GUI2TreeMrg, so UnitsListener converts the fields into
            // the unit chosen in the combo.
            String iCurunit = new String(curunit);
            curunit = new String("mm");
            if (iCurunit.equals("mm") )
                (((JComboBox)iGUIFields[sUnits])).setSelectedIndex(0);
            else
                if (iCurunit.equals("mil"))
                (((JComboBox)iGUIFields[sUnits])).setSelectedIndex(1);
            else
                if (iCurunit.equals("inch"))
                (((JComboBox)iGUIFields[sUnits])).setSelectedIndex(2);
            iGapUnit.setText(iCurunit);
            iMarLab.setText(iCurunit);
        } // itemStateChanged ()

    } // inner class MergeAlgoListener ()

    //Converts the margin and gap fields when the units change.
    private class UnitsListener implements java.awt.event.ActionListener
    {
        public UnitsListener()
        {
        } // UnitsListener ()

        /* actionPerformed
        */
        public void actionPerformed(ActionEvent ae)
        {
            // Get the selected unit.
            String iCurUnit = new String (((JComboBox)iGUIFields[sUnits]).getSelectedItem().toString()) ;
            BG_TNumericTextField lMarginField =(BG_TNumericTextField)(iGUIFields[sMergeParametersMargin]) ;
            BG_TNumericTextField lGapField =(BG_TNumericTextField)(iGUIFields[sMergeParametersGap]) ;
            // Each branch runs only when the selection differs from curunit. It converts margin
            // and gap from curunit to the selected unit, then updates curunit and both labels;
            // choosing the current unit changes nothing.
            if (iCurUnit.equals(sScale1Unit) && !curunit.equals(iCurUnit)) //mm
            {
                if (curunit.equals(sScale3Unit)) /*mil*/
                {
                    // Mil to millimetres: 200/1000*25.4 = 5.08.
                    lMarginField.setValue(((Number)lMarginField.getValue()).floatValue()/1000f*25.4);
                    lGapField.setValue(((Number)lGapField.getValue()).floatValue()/1000f*25.4);
                }

                else if (curunit.equals(sScale4Unit)) /*inch*/
                {
                    // Inch to millimetres: 0.2*25.4 = 5.08.
                    lMarginField.setValue(((Number)lMarginField.getValue()).floatValue()*25.4);
                    lGapField.setValue(((Number)lGapField.getValue()).floatValue()*25.4);
                }
                curunit =  new String(sScale1Unit);
                iGapUnit.setText("mm");
                iMarLab.setText("mm");
            }
            else
            if (iCurUnit.equals(sScale3Unit) && !curunit.equals(iCurUnit)) //mil
            {
                if (curunit.equals(sScale1Unit)) /*mm*/
                {
                    // Millimetres to mil: 5.08*1000/25.4 = 200.
                    lMarginField.setValue(((Number)lMarginField.getValue()).floatValue()*1000f/25.4);
                    lGapField.setValue(((Number)lGapField.getValue()).floatValue()*1000f/25.4);
                }

                else if (curunit.equals(sScale4Unit)) /*inch*/
                {
                    // Inch to mil: 0.2*1000 = 200.
                    lMarginField.setValue((double)(((Number)lMarginField.getValue()).floatValue()*1000f));
                    lGapField.setValue((double)(((Number)lGapField.getValue()).floatValue()*1000f));
                }
                curunit =  new String(sScale3Unit);
                iGapUnit.setText("mil");
                iMarLab.setText("mil");
            }
            else if (iCurUnit.equals(sScale4Unit) && !curunit.equals(iCurUnit)) //inch
            {
                if (curunit.equals(sScale1Unit)) /*mm*/
                {
                    // Millimetres to inch: 5.08/25.4 = 0.2.
                    lMarginField.setValue(((Number)lMarginField.getValue()).floatValue()/25.4);
                    lGapField.setValue(((Number)lGapField.getValue()).floatValue()/25.4);
                }

                else if (curunit.equals(sScale3Unit)) /*mil*/
                {
                    // Mil to inch: 200/1000 = 0.2.
                    lMarginField.setValue((double)(((Number)lMarginField.getValue()).floatValue()/1000f));
                    lGapField.setValue((double)(((Number)lGapField.getValue()).floatValue()/1000f));
                }
                curunit =  new String(sScale4Unit);
                iGapUnit.setText("inch");
                iMarLab.setText("inch");
            }
        } // actionPerformed()

    } // class UnitsListener.

    //Creates the action listener for the button.
    private class NodeButtonListener implements java.awt.event.ActionListener
    {
        public NodeButtonListener()
        {
        } // NodeButtonListener ()

        /* actionPerformed
        */
        public void actionPerformed(ActionEvent e)
        {
            // Delegates to onActionPerformed, a protected method subclasses can override.
            onActionPerformed();
        } // actionPerformed()

    } // class NodeButtonListener.

    /**
     * Empty hook that onActionPerformed calls after the class check passes; subclasses can
     * override it.
     */
    public void update(String iCurrentName)
    {
    }

    private String GetModelName(String iCurrentName,CFS_TProxy iProxy)
    {
        // The default result is the translated unknownplsyn text, which onActionPerformed compares
        // against to detect failure.
        final String tMNSP = new String("Devices/Instances/"+iCurrentName+"/Rip/Config/FastRip/Identification");
        String tMen = Loc.translate("cfsfrip.message.unknownplsyn");
        Date iDate;
        try
        {
            // Polls IsDispatcherChecked up to ten times. Between reads it waits about a second in
            // a loop on the calling thread, which is the event thread when the button triggers it.
            for (int i=0;i<10;i++)
            {
                if ((iProxy.Get("Devices/Instances/"+iCurrentName+"/Rip/Config/FlexRipControl/IsDispatcherChecked").toString()).toLowerCase().equals("true"))
                    break;
                else
                {    // await a certain time
                    iDate = new Date();
                    // Spins until more than 1000 ms have passed since iDate.
                    while (((new Date()).getTime()-iDate.getTime())<=1000)
                    {
                    }
                }
            }
            if ((iProxy.Get("Devices/Instances/"+iCurrentName+"/Rip/Config/FlexRipControl/IsDispatcherChecked").toString()).toLowerCase().equals("true"))
            {
                // The Identification value is returned only when the dispatcher is both checked
                // and running; otherwise an error is shown and the default remains.
                if ((iProxy.Get("Devices/Instances/"+iCurrentName+"/Rip/Config/FlexRipControl/IsDispatcherRunning").toString()).toLowerCase().equals("true"))
                {
                    tMen = (iProxy.Get(tMNSP).toString());
                }
                else
                {
                    Msg.error(this, "cfsedt.message.DISPATCHER_ERROR");
                }
            }
            else
            {
                Msg.error(this, "cfsedt.message.DISPATCHER_ERROR");
            }
        }
        catch (BG_EException e2)
        {
            e2.printStackTrace();
            // Handling depends on the exception's subclass name. A bad kernel version returns the
            // translated wrong-version text, and subclasses not named below fall back to
            // Recorder/ModelName.
            if (e2.GetSubClassName().equals("CFS_EDispatcherNotRunning"))
            {
                Msg.error(this, "cfsedt.message.DISPATCHER_ERROR");
            }
            else if (e2.GetSubClassName().equals("CFS_EDispatcherErrorConfig"))
            {
                // Expects the exception data to be a Hashtable carrying ErrorCode and, for the
                // configuration error, ErrorParams.
                Hashtable iTable = (Hashtable)e2.GetData();
                if(iTable.get("ErrorCode").toString().equals("flexripplugin.badkernelversion"))
                {
                    Msg.error(this,"cfsedt.message.VERSIONMISMATCH");

                    tMen = Loc.translate("cfsedt.message.wrongversion") ;
                }
                else if(iTable.get("ErrorCode").toString().equals("flexproofplugin.nodatatreefound"))
                {
                    Msg.error(this,"cfsedt.message.FLEXPROOF_CONFIGURATION_ERROR",iTable.get("ErrorParams"));
                }
            }
            else
            {
                final String tMNSP1 = new String("Devices/Instances/"+iCurrentName+"/Rip/Config/Recorder/ModelName");
                try
                {
                    tMen = (String)iProxy.Get(tMNSP1);
                } catch (Exception e1)
                {
                    e1.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return tMen;
    }

    /**
    * Flushes the dispatcher caches.
    */
    private void FlushCaches(String iCurrentName,CFS_TProxy iProxy)
    {
        // The flush is requested through a Get on this path; errors are only printed.
        String iFlushCaches = "Devices/Instances/"+iCurrentName+"/Rip/Config/FlexRipControl/FlushCaches";

        try
        {
            iProxy.Get(iFlushCaches);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    } // FlushCaches()

    /**
    * Synchronizes the panel with the RIP.
    */
    protected void onActionPerformed()
    {
	// Every exit path resets the wait cursor, including the early returns below.
	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Fetch latest device model from splitter.
        CFS_TProxy iProxy = Finder.getConfigServer() ;
        JTextField iTextField1 = (JTextField)iGUIFields[sRipDispatcherRipNodeName];
        // The digi port is read as text, so the check below rejects an empty node name or a port
        // shown exactly as "0".
        JTextField iTextField2 = (JTextField)iGUIFields[sRipDispatcherDigiPort];

        //Can't hang as long as dispatcher information are not good.
        if ((iTextField1.getText()).equals("") || (iTextField2.getText()).equals("0") )
        {
            Msg.warning(this, "cfsedt.message.SYNCHRONIZE_ERROR");
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        else
        {
            // Requires getCurrentNode to have been called; its user object names the device.
            String lCurrentName = (String)iCurrentNode.getUserObject() ; //Will determine the device path.

            // flush the caches before synchronizing
            FlushCaches(lCurrentName,iProxy);

            // Update the Tree data if needed.
            try
            {
                // Failures here are printed, and synchronisation continues.
                iCurrentNode.Consolidate();
            } catch (RuntimeException e)
            {
                e.printStackTrace();
            }

            catch (Exception e)
            {
                e.printStackTrace();
            }
            String tMen = GetModelName(lCurrentName,iProxy);
            JTextField tTt = (JTextField)iGUIFields[sType] ;
            // When the model name is unknown or the wrong-version marker, only the Type field is
            // set; no class check follows.
            if (tMen.equals(Loc.translate("cfsfrip.message.unknownplsyn")))
            {
                ((JTextField)iGUIFields[sType]).setText(Loc.translate("cfsfrip.message.unknownplsyn"));
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
            else if ((tMen.equals(Loc.translate("cfsedt.message.wrongversion"))))
            {
                ((JTextField)iGUIFields[sType]).setText(Loc.translate("cfsedt.message.wrongversion"));
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
            else
            {
                tTt.setText(tMen);

                // Update the Tree data if needed.
                try
                {
                    // The tree is consolidated again after the model name has been shown.
                    iCurrentNode.Consolidate();
                } catch (RuntimeException e)
                {
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Checks whether or not the selected device is part of the compatible types
                String lMenLowerCase  = tMen.toLowerCase() ;
                BG_TList lListOfType = null ;
                String lDeviceClass = iCurrentNode.GetDeviceClass() ;
                boolean lRet1 = false ;
                boolean lRet2 = true ;
                try
                {
                    lListOfType = (BG_TList)iProxy.Get("Devices/Classes/" +
                    lDeviceClass + "/RipType") ;
                    Enumeration lTypes = lListOfType.elements() ;
                    while( lTypes.hasMoreElements() )
                    {
                        String lType = (String)lTypes.nextElement() ;

                        if( lType.startsWith( "NOT" ) && lRet2 )
                        {
                            // substring(4) drops the three-letter prefix and one separator. For
                            // example, "NOT proof" rejects any model name containing "proof"; once
                            // lRet2 is false, later NOT entries are skipped.
                            if( lMenLowerCase.indexOf( lType.substring( 4 )) != -1 )
                            {
                                lRet2 = false;
                            }
                        }
                        else
                        {
                            String lTypeSub = lType ;
                            int lIndexOfSpace = lType.indexOf( " " ) ;
                            if( lIndexOfSpace == -1 )
                            {
                                // A single-word entry matches when the lowercased model name
                                // starts with it, so entries must be lowercase to match.
                                if( lMenLowerCase.startsWith( lType ))
                                {
                                    lRet1 = true;
                                }
                                // flexripbi devices do not match the flexripb type
                                if( lMenLowerCase.startsWith( "flexripbi" ) &&
                                lType.equalsIgnoreCase( "flexripb" ))
                                {
                                    lRet1 = false;
                                }
                            }
                            else
                            {
                                // Every space-separated word must appear somewhere in the model
                                // name. For "flexrip xl" against "flexrip xl 5", the first pass
                                // takes "flexrip" and leaves "xl", and the second pass finds "xl"
                                // with no space left; two words and two matches set lRet1.
                                int lNumWords = 0 ; // number of words
                                int lNumWordsMatched = 0 ; // number of words matched.
                                while( lIndexOfSpace != -1 )
                                {
                                    lIndexOfSpace = lType.indexOf( " " ) ;
                                    ++lNumWords ;
                                    if( lIndexOfSpace != -1 )
                                    {
                                        lTypeSub = lType.substring( 0, lIndexOfSpace );
                                    }
                                    if( lIndexOfSpace != -1  )
                                    {
                                        lType = lType.substring( lIndexOfSpace+1 );
                                    }
                                    if( lMenLowerCase.indexOf( lTypeSub) != -1 )
                                    {
                                        ++lNumWordsMatched ;
                                    }
                                    lTypeSub = lType ;
                                } // while
                                if( lNumWords == lNumWordsMatched )
                                    lRet1 = true ;
                            }
                        }
                    }
                }
                catch( Exception e )
                {
                    e.printStackTrace();
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    return ;
                }
                // On failure the unknown marker goes to both the field and the config server, and
                // synchronisation stops with a warning.
                if( lRet1 == false || lRet2 == false )
                {
                    ((JTextField)iGUIFields[sType]).setText(Loc.translate("cfsfrip.message.unknownplsyn"));
                    try
                    {
                        // type 'unknownplsyn'
                        iProxy.SetAt("Devices/Instances/" + lCurrentName + "/Rip/Dispatcher/Type",
                        Loc.translate("cfsfrip.message.unknownplsyn"));
                    }
                    catch( Exception e )
                    {
                        // should not happen, selected type doesn't exist in setUp tree!
                        e.printStackTrace() ;
                    }
                    Msg.warning( this, "cfsedt.message.CLASSCHECK_ERROR" );
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    return ;
                }
                // Update the GUI
                update(lCurrentName);
                // check the kernel version

                this.setKernelVersion();

                // no syncro allowed if the version is not the expected one
                try
                {
                    // Compares lexicographically ignoring case, so "v065" is rejected and "v071"
                    // accepted. A null version makes compareToIgnoreCase throw, which the catch
                    // below handles.
                    if( iKernelVersion.compareToIgnoreCase(sAllowedKernelVersion) < 0  )
                    {
                        ((JTextField)iGUIFields[sType]).setText(Loc.translate("cfsedt.message.wrongversion"));

                        // type 'wrongversion'

                        try
                        {
                            iProxy.SetAt("Devices/Instances/" + lCurrentName + "/Rip/Dispatcher/Type",
                            Loc.translate("cfsedt.message.wrongversion"));
                            // After Type is overwritten with the marker, the node's tree is
                            // fetched again from the config server.
                            iCurrentNode.FetchTree(lCurrentName,iProxy) ;
                        }
                        catch( Exception e )
                        {

                            // should not happen, selected type doesn't exist in setUp tree!
                            e.printStackTrace() ;
                        }
                        Msg.error(this, "cfsedt.message.VERSIONMISMATCH");
                        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

                        //check whether the version of the service is allowed or not
                        iVersionMisMatch = true ;
                        return ;
                    }
                } catch (Exception e)
                {
                    Msg.warning(this, "cfsedt.message.DISPATCHER_ERROR");
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    iVersionMisMatch = true ;
                }
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                //check whether the version of the service is allowed or not
                iVersionMisMatch = false ;
            }
        }
    }

    /**
     * setKernelVersion
     * reads the kernel version from the config server
     */
    protected void setKernelVersion()
    {
        // Same polling as GetModelName. If checked and running, the kernel version comes from the
        // config server; if checked but not running, sAllowedKernelVersion is used, which passes
        // the check; if still unchecked after polling, or on any exception, the result is null.
        Date iDate ;
        try
        {
            CFS_TProxy iProxy = Finder.getConfigServer() ;
            for (int i=0;i<10;i++)
            {
                if ((iProxy.Get("Devices/Instances/"+iCurrentNode.getUserObject().toString()+"/Rip/Config/FlexRipControl/IsDispatcherChecked").toString()).toLowerCase().equals("true"))
                    break;
                else
                {    // await a certain time
                    iDate = new Date();
                    while (((new Date()).getTime()-iDate.getTime())<=1000)
                    {
                    }
                }
            }
            if ((iProxy.Get("Devices/Instances/"+iCurrentNode.getUserObject().toString()+"/Rip/Config/FlexRipControl/IsDispatcherChecked").toString()).toLowerCase().equals("true"))
            {
                if ((iProxy.Get("Devices/Instances/"+iCurrentNode.getUserObject().toString()+"/Rip/Config/FlexRipControl/IsDispatcherRunning").toString()).toLowerCase().equals("true"))
                {
                    iKernelVersion = (iProxy.Get("Devices/Instances/"+iCurrentNode.getUserObject().toString()+"/Rip/Config/FastRip/KernelVersion")).toString();
                }
                else
                {
                    iKernelVersion = sAllowedKernelVersion ;
                }
            }
            else
                iKernelVersion = null ;
        } catch (Exception e)
        {
            iKernelVersion = null ;
        }
    }


    protected String getKernelVersion()
    {
     // Each call queries the config server again and can block for about ten seconds while
     // polling.
     this.setKernelVersion() ;
     return iKernelVersion ;   
    }
    /** 
     * getTabPane
     *	
     * @return tabPane
     */
    protected JTabbedPane getTabPane()
    {
        // Gives subclasses access to the tab pane, for example to add tabs.
        return iTabPane ;
    }


} // class CFS_TFripPanel
