package com.ralletor.bg.core.io.grswrap.basepanel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Any2GRS_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
    /** resource file name */
    static { Loc.addDatabase("any2grs"); }

    // images illusrtrating image placement in the page
    protected final static BG_TImageIcon[] HELP_IMAGE_ICON = new BG_TImageIcon [3];
    static {
        // The three icons are indexed by iCurrentHelpImage, which only takes 0..2.
        for (int i = 0; i < 3; i++)
            HELP_IMAGE_ICON[i] = new BG_TImageIcon("any2grs_pict_" + i);
    }

    // current values for page-size parameters
    protected int iPageSizePageSize;
    protected int iPageSizeRealPageSize;
    protected int iPageSizeGRSPageNumber;
    protected int iPageSizeReadersSpread;
    protected int iPageSizeSetMargins;
    protected int iPageSizeGRSDisplayImages;

    // page size numeric parameters
    protected TGC_NumericUnitEditField iVSize;
    protected TGC_NumericUnitEditField iHSize;
    protected TGC_NumericUnitEditField iVOffset;
    protected TGC_NumericUnitEditField iHOffset;
    protected TGC_NumericUnitEditField iMarginSize;

    // options panel tab sets: main panel tabs
    protected JTabbedPane iTabbedPane;

    // tab panels
    protected JPanel iPageLayoutTab;
    protected JPanel iInkTableTab;

    // pagesize-specific page size panel components
    protected JComboBox iComboBoxPageSize = null;           // size
    protected JComboBox iComboBoxReadersSpread = null;      // setting-up related
    protected JCheckBox iCheckBoxMargins = null;            // margins
    protected BG_TNumericTextField iEditPageNumber = null;  // input only
    protected JComboBox iComboBoxDisplayImages = null;

    // ink panel
    protected TGC_InkPanel iInkPanel;
    // preview image
    protected JLabel iHelpImageLabel;
    /**
     * 0 is the auto-size image, matching the default selection of the page-size combo.
     */
    protected int iCurrentHelpImage = 0; // Auto normal
    
    // viewpoint-specific panel components
    protected JCheckBox iCheckBoxKeepPSScreens;

    /**
     * Constructor
     * @throws java.lang.Exception
     */
    public Any2GRS_TOptionsPanel() throws Exception {
        this(new Any2GRS_TOptionsModel());
    }

    /**
     * Call the super method and initialize GUI
     * @param pModel Any2GRS_TOptionsModel
     */
    public Any2GRS_TOptionsPanel(Any2GRS_TOptionsModel pModel) throws Exception {
        super(pModel);
        // Instance field initializers, including iComboBoxListener, run after super returns and
        // before this call. The listener is therefore non-null when makeSizeParamsPanel attaches
        // it.
        initialize();
    }

    //======================================================================
    //  building the panel
    //======================================================================

    /** */
    public void initialize() {
        setLayout(new BorderLayout(5, 5));

        // central tab panel
        iTabbedPane = new JTabbedPane();
        add(iTabbedPane, BorderLayout.CENTER);

        // build all tabs
        buildTabs();

        // add the tabs in proper order
        sortTabs(iTabbedPane);

        // specifics
        panelSpecifics();

        // select the first tab
        iTabbedPane.setSelectedIndex(0);
    }


    /**
     * Sum up all of the JComponents on a central tab and create the prescribed layout
     * @return JPanel
     */
    protected JPanel makePageLayoutTab() {

        JPanel myPanel = new JPanel(new GridBagLayout());

        // image preview
        JPanel myLeftPanel = makeImagePreviewPanel();
        GridBagConstraints g = new GridBagConstraints();
        g.gridx = 0;
        g.gridy = 0;
        g.anchor = GridBagConstraints.NORTHWEST;
        // The preview column keeps its preferred width, and the parameter column takes all extra
        // horizontal space.
        myPanel.add(myLeftPanel, g);

        // page parameters
        JPanel myRightPanel = makeSizeParamsPanel();
        g = new GridBagConstraints();
        g.gridx = 1;
        g.gridy = 0;
        g.weightx = 1;
        g.anchor = GridBagConstraints.NORTHWEST;
        g.fill = GridBagConstraints.HORIZONTAL;
        myPanel.add(myRightPanel, g);

        // and put all of them in
        return myPanel;
    }

    /**
     * Pagesize-specific aspects of the panel construction
     */
    protected void panelSpecifics() {
        // nothing for this panel
    }

    /**
     * Make the lateral placement image panel
     * @return JPanel
     */
    protected JPanel makeImagePreviewPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(new EmptyBorder(0, 5, 0, 0));

        // lable "Preview"
        JLabel label = new JLabel();
        label.setText(Loc.translate("Any2GRS.PageSize.Preview"));
        panel.add(label, BorderLayout.NORTH);

        // image box
        JPanel pnlImage = new JPanel(new BorderLayout());
        pnlImage.setBorder(new EmptyBorder(15, 25, 25, 40));
        pnlImage.setBackground(Color.WHITE);

        // image (depending on the selected page size and margins)
        iHelpImageLabel = new JLabel();
        // The preview starts with the image for iCurrentHelpImage. selectImagePlacementHelp
        // replaces it later.
        iHelpImageLabel.setIcon(HELP_IMAGE_ICON[iCurrentHelpImage]);
        pnlImage.add(iHelpImageLabel, BorderLayout.CENTER);

        panel.add(pnlImage, BorderLayout.CENTER);

        return panel;
    }

    /**
     * Make the size params panel
     * @return JPanel
     */
    protected JPanel makeSizeParamsPanel() {

        JPanel mySubPanel = new JPanel(new GridBagLayout());
        mySubPanel.setBorder(new EmptyBorder(0, 25, 0, 0));

        //
        // page size combo
        //
        // header
        JLabel label = new JLabel();
        label.setText(Loc.translate("Any2GRS.PageSize.PageSize"));
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(4, 4, 4, 4);
        g.gridx = 0;
        g.gridy = 0;
        // The headers span the label and icon columns; the entry controls sit in column 2.
        g.gridwidth = 2;
        g.anchor = GridBagConstraints.WEST;
        mySubPanel.add(label, g);
        // the page list
        iComboBoxPageSize = new JComboBox();
        iComboBoxPageSize.addItem(Loc.translate("Any2GRS.PageSize.PageSize.JobSize"));
        iComboBoxPageSize.addItem(Loc.translate("Any2GRS.PageSize.PageSize.TrimSize"));
        iComboBoxPageSize.addItem(Loc.translate("Any2GRS.PageSize.PageSize.Custom"));
        iComboBoxPageSize.addItem(Loc.translate("Any2GRS.PageSize.PageSize.A5"));
        iComboBoxPageSize.addItem(Loc.translate("Any2GRS.PageSize.PageSize.A4"));
        iComboBoxPageSize.addItem(Loc.translate("Any2GRS.PageSize.PageSize.A4.Tray"));
        iComboBoxPageSize.addItem(Loc.translate("Any2GRS.PageSize.PageSize.A3"));
        iComboBoxPageSize.addItem(Loc.translate("Any2GRS.PageSize.PageSize.A3.Tray"));
        iComboBoxPageSize.addItem(Loc.translate("Any2GRS.PageSize.PageSize.A3.Landscape"));
        iComboBoxPageSize.addItem(Loc.translate("Any2GRS.PageSize.PageSize.A2"));
        iComboBoxPageSize.addItem(Loc.translate("Any2GRS.PageSize.PageSize.A2.Landscape"));
        iComboBoxPageSize.addItem(Loc.translate("Any2GRS.PageSize.PageSize.B5"));
        iComboBoxPageSize.addItem(Loc.translate("Any2GRS.PageSize.PageSize.Letter"));
        iComboBoxPageSize.addItem(Loc.translate("Any2GRS.PageSize.PageSize.Legal"));
        iComboBoxPageSize.addItem(Loc.translate("Any2GRS.PageSize.PageSize.Tabloid"));
        iComboBoxPageSize.addItem(Loc.translate("Any2GRS.PageSize.PageSize.11x17"));
        // The order of these items is the index stored in PageSize and RealPageSize and switched
        // on in setPageSize. Inserting an entry shifts every stored index after it, as the
        // TrimSizeInCombo handling in updatePageLayout shows.
        iComboBoxPageSize.addActionListener(iComboBoxListener);
        g = new GridBagConstraints();
        g.insets = new Insets(4, 4, 4, 4);
        g.gridx = 2;
        g.gridy = 0;
        g.anchor = GridBagConstraints.WEST;
        // !!! let the combo expand up to the width of control column !!!
        g.fill = GridBagConstraints.HORIZONTAL;
        mySubPanel.add(iComboBoxPageSize, g);

        //
        // vertical size editor
        //
        // icon
        label = new JLabel();
        label.setIcon(new BG_TImageIcon("mc_vsize"));
        g = new GridBagConstraints();
        g.insets = new Insets(4, 4, 4, 4);
        g.gridx = 1;
        g.gridy = 1;
        g.anchor = GridBagConstraints.EAST;
        mySubPanel.add(label, g);
        // entry field
        iVSize = new TGC_NumericUnitEditField(getModel(), "VSize", null, TGC_NumericUnitEditField.UNITSET_DIMENSION);
        g = new GridBagConstraints();
        g.insets = new Insets(4, 4, 4, 4);
        g.gridx = 2;
        g.gridy = 1;
        g.anchor = GridBagConstraints.WEST;
        mySubPanel.add(iVSize, g);

        //
        // horizontal size editor
        //
        // icon
        label = new JLabel();
        label.setIcon(new BG_TImageIcon("mc_hsize"));
        g = new GridBagConstraints();
        g.insets = new Insets(4, 4, 4, 4);
        g.gridx = 1;
        g.gridy = 2;
        g.anchor = GridBagConstraints.EAST;
        mySubPanel.add(label, g);
        // entry field
        iHSize = new TGC_NumericUnitEditField(getModel(), "HSize", null, TGC_NumericUnitEditField.UNITSET_DIMENSION);
        g = new GridBagConstraints();
        g.insets = new Insets(4, 4, 4, 4);
        g.gridx = 2;
        g.gridy = 2;
        g.anchor = GridBagConstraints.WEST;
        mySubPanel.add(iHSize, g);

        //
        // separator
        //
        JSeparator mySeparator = new JSeparator();
        g = new GridBagConstraints();
        g.insets = new Insets(4, 4, 4, 4);
        g.gridx = 0;
        g.gridy = 3;
        // Separators span all columns and stretch across the panel width.
        g.gridwidth = 4;
        g.weightx = 1.0;
        g.fill = GridBagConstraints.HORIZONTAL;
        mySubPanel.add(mySeparator, g);

        //
        // offset
        //
        // header
        label = new JLabel();
        label.setText(Loc.translate("Any2GRS.PageSize.Offset"));
        g = new GridBagConstraints();
        g.insets = new Insets(4, 4, 4, 4);
        g.gridx = 0;
        g.gridy = 4;
        g.anchor = GridBagConstraints.WEST;
        mySubPanel.add(label, g);
        // vertical icon
        label = new JLabel();
        label.setIcon(new BG_TImageIcon("mc_origin_bl_v"));
        g = new GridBagConstraints();
        g.insets = new Insets(4, 4, 4, 4);
        g.gridx = 1;
        g.gridy = 4;
        g.anchor = GridBagConstraints.EAST;
        mySubPanel.add(label, g);
        // vertical entry
        iVOffset = new TGC_NumericUnitEditField(getModel(), "VOffset", null, TGC_NumericUnitEditField.UNITSET_DIMENSION);
        g = new GridBagConstraints();
        g.insets = new Insets(4, 4, 4, 4);
        g.gridx = 2;
        g.gridy = 4;
        g.anchor = GridBagConstraints.WEST;
        mySubPanel.add(iVOffset, g);
        // horizontal icon
        label = new JLabel();
        label.setIcon(new BG_TImageIcon("mc_origin_bl_h"));
        g = new GridBagConstraints();
        g.insets = new Insets(4, 4, 4, 4);
        g.gridx = 1;
        g.gridy = 5;
        g.anchor = GridBagConstraints.EAST;
        mySubPanel.add(label, g);
        // horizontal entry
        iHOffset = new TGC_NumericUnitEditField(getModel(), "HOffset", null, TGC_NumericUnitEditField.UNITSET_DIMENSION);
        g = new GridBagConstraints();
        g.insets = new Insets(4, 4, 4, 4);
        g.gridx = 2;
        g.gridy = 5;
        g.anchor = GridBagConstraints.WEST;
        mySubPanel.add(iHOffset, g);

        //
        // margins
        //
        // checkbox
        iCheckBoxMargins = new JCheckBox(Loc.translate("Any2GRS.PageSize.Margins"));
        iCheckBoxMargins.addItemListener(new MarginsCheckBoxListener());
        g = new GridBagConstraints();
        // A zero left inset keeps the checkbox text level with the labels above it.
        g.insets = new Insets(4, 0, 4, 4);
        g.gridx = 0;
        g.gridy = 6;
        g.gridwidth = 2;
        g.anchor = GridBagConstraints.WEST;
        mySubPanel.add(iCheckBoxMargins, g);
        // size
        iMarginSize = new TGC_NumericUnitEditField(getModel(), "Margins", null, TGC_NumericUnitEditField.UNITSET_DIMENSION);
        g = new GridBagConstraints();
        g.insets = new Insets(4, 4, 4, 4);
        g.gridx = 2;
        g.gridy = 6;
        g.anchor = GridBagConstraints.WEST;
        mySubPanel.add(iMarginSize, g);

        //
        // separator
        //
        mySeparator = new JSeparator();
        g = new GridBagConstraints();
        g.insets = new Insets(4, 4, 4, 4);
        g.gridx = 0;
        g.gridy = 7;
        g.gridwidth = 4;
        g.weightx = 1.0;
        g.fill = GridBagConstraints.HORIZONTAL;
        mySubPanel.add(mySeparator, g);

        //
        // readers spread
        //
        // header
        label = new JLabel();
        label.setText(Loc.translate("Any2GRS.PageSize.ReadersSpread"));
        g = new GridBagConstraints();
        g.insets = new Insets(4, 4, 4, 4);
        g.gridx = 0;
        g.gridy = 8;
        g.gridwidth = 2;
        g.anchor = GridBagConstraints.WEST;
        mySubPanel.add(label, g);
        // the page list
        iComboBoxReadersSpread= new JComboBox();
        // The index is stored as ReadersSpread; index 1 is the one that doubles preset widths in
        // setPageSize.
        iComboBoxReadersSpread.addItem(Loc.translate("Any2GRS.PageSize.ReadersSpread.SinglePage"));
        iComboBoxReadersSpread.addItem(Loc.translate("Any2GRS.PageSize.ReadersSpread.ReadersSpread"));
        iComboBoxReadersSpread.addItem(Loc.translate("Any2GRS.PageSize.ReadersSpread.Auto"));
        iComboBoxReadersSpread.addActionListener(iComboBoxListener);
        g = new GridBagConstraints();
        g.insets = new Insets(4, 4, 4, 4);
        g.gridx = 2;
        g.gridy = 8;
        g.anchor = GridBagConstraints.WEST;
        // !!! let the combo expand up to the width of control column !!!
        g.fill = GridBagConstraints.HORIZONTAL;
        mySubPanel.add(iComboBoxReadersSpread, g);

        //
        // GRS-specific page number
        //
        // header
        label = new JLabel();
        label.setText(Loc.translate("Any2GRS.PageSize.PageNumber"));
        g = new GridBagConstraints();
        g.insets = new Insets(4, 4, 4, 4);
        g.gridx = 0;
        g.gridy = 9;
        g.gridwidth = 2;
        g.anchor = GridBagConstraints.WEST;
        mySubPanel.add(label, g);

        // entry
        iEditPageNumber = new BG_TNumericTextField((DecimalFormat) DecimalFormat.getInstance());
        // Page numbers start at 1, and the field starts at that minimum.
        iEditPageNumber.setMin(1);
        iEditPageNumber.setValue(1);
        // iVSize must already exist here. The page number field takes its edit width so the entry
        // columns line up.
        iEditPageNumber.setPreferredSize(new Dimension(iVSize.getPreferredEditSize().width, iEditPageNumber.getPreferredSize().height));
        iEditPageNumber.addChangeListener(new NumericEditListener());
        g = new GridBagConstraints();
        g.insets = new Insets(4, 4, 4, 4);
        g.gridx = 2;
        g.gridy = 9;
        g.anchor = GridBagConstraints.WEST;
        mySubPanel.add(iEditPageNumber, g);

        //
        // GRS-specific display image combo
        //
        // header
        label = new JLabel();
        label.setText(Loc.translate("Any2GRS.PageSize.DisplayImages"));
        g = new GridBagConstraints();
        g.insets = new Insets(4, 4, 4, 4);
        g.gridx = 0;
        g.gridy = 10;
        g.gridwidth = 2;
        g.anchor = GridBagConstraints.WEST;
        mySubPanel.add(label, g);
        // the page list
        iComboBoxDisplayImages = new JComboBox();
        // The selected index is stored as SaveIcon without translation.
        iComboBoxDisplayImages.addItem(Loc.translate("Any2GRS.PageSize.DisplayImages.None"));
        iComboBoxDisplayImages.addItem(Loc.translate("Any2GRS.PageSize.DisplayImages.Thumbnail"));
        iComboBoxDisplayImages.addItem(Loc.translate("Any2GRS.PageSize.DisplayImages.Image"));
        iComboBoxDisplayImages.addActionListener(iComboBoxListener);
        g = new GridBagConstraints();
        g.insets = new Insets(4, 4, 4, 4);
        g.gridx = 2;
        g.gridy = 10;
        g.anchor = GridBagConstraints.WEST;
        // !!! let the combo expand up to the width of control column !!!
        g.fill = GridBagConstraints.HORIZONTAL;
        mySubPanel.add(iComboBoxDisplayImages, g);

        return mySubPanel;
    }

    /**
     * Make the ink-table panel
     * @return JPanel
     */
    protected JPanel makeInkTab() {
        return makeInkTab(false);
    }

    protected JPanel makeInkTab(boolean pUseBook) {
        iInkPanel = new TGC_InkPanel(getModel(),
                                     "DefaultScreen",
                                     pUseBook ? "PreferredBook" : null,
                                     false,
                                     false,
                                     true);
        // The ink panel is created here so that updateScreens and launch can refer to it.
        iInkPanel.setDisabledInks(4);
        return iInkPanel;
    }

    /**
     * Wrap a panel to give it some margin
     * @return JPanel
     */
    protected JPanel makeTabPanel(JPanel pPanel)
    {
        JPanel tabPanel = new JPanel();
        tabPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        tabPanel.setLayout(new BorderLayout(2, 2));
        tabPanel.add(pPanel, BorderLayout.NORTH);
        return tabPanel;
    }

    /**
     * Put all tabs together
     */
    protected void buildTabs() {
        // Both tabs must exist before sortTabs adds them to the tabbed pane.
        iPageLayoutTab = makeTabPanel(makePageLayoutTab());
        iInkTableTab = makeTabPanel(makeInkTab());
    }

    /** Sort the appropriate tabs */
    protected void sortTabs(JTabbedPane pTabs)
    {
        // The order of addTab sets the tab indices. Index 0, selected in initialize, is the page
        // layout tab.
        pTabs.addTab(Loc.translate("Any2GRS.PageSize"), iPageLayoutTab);
        pTabs.addTab(Loc.translate("Any2GRS.Inks"), iInkTableTab);
    }

    //======================================================================
    //  options transfer
    //======================================================================

    /**
     * Update all of the page-size related panel components based on options
     */
    protected void updatePageLayout()
    {
        TGF_IOptions myModel = getModel();
        BG_TUInt32 myTemp;

        // key options that are not in panel components
        BG_TUInt32 setMargins = (BG_TUInt32) myModel.getOption("SetMargins");
        BG_TUInt32 saveIcon = (BG_TUInt32) myModel.getOption("SaveIcon");
        BG_TUInt32 grsPageNumber = (BG_TUInt32) myModel.getOption("GRSPageNumber");

        // readers spread
        BG_TUInt32 readersSpread = (BG_TUInt32) myModel.getOption("ReadersSpread");
        BG_TUInt32 pageSize = (BG_TUInt32) myModel.getOption("PageSize");
        // A missing TrimSizeInCombo flag marks options stored before the trim entry existed in the
        // combo. Every index from 1 up moves by one, so a stored 1 (then Custom) becomes 2 (Custom
        // now), while 0 (job size) is unchanged. setValue changes the object returned by
        // getOption.
        if ((myModel.getOption("TrimSizeInCombo") == null) && (pageSize.intValue() >= 1)) {
          // default value for old jobs: +1 (old combo order, added Trim, shifted Custom)
          pageSize.setValue(pageSize.intValue() + 1);
        }
        iPageSizeReadersSpread = readersSpread.intValue();
        // This fires ComboBoxListener, which calls setPageSize with the page size still held from
        // before and writes ReadersSpread back. The page-size combo is selected last, so its
        // setPageSize call sees the new spread value. The stored value must be 0..2 or
        // setSelectedIndex throws.
        iComboBoxReadersSpread.setSelectedIndex(iPageSizeReadersSpread);

        // display images
        iPageSizeGRSDisplayImages = saveIcon.intValue();
        iComboBoxDisplayImages.setSelectedIndex(iPageSizeGRSDisplayImages);

        // margin
        iPageSizeSetMargins = setMargins.intValue();
        // The margin and offset fields are refreshed before their enabled state is set.
        // setPageSize, fired later by the page-size combo, may still disable them for auto sizes.
        iMarginSize.update();
        iVOffset.update();
        iHOffset.update();
        // Only 1 turns margins on; any other stored value leaves them off.
        if (iPageSizeSetMargins == 1) {
            iCheckBoxMargins.setSelected(true);
            iMarginSize.setEnabled(true);
        } else {
            iCheckBoxMargins.setSelected(false);
            iMarginSize.setEnabled(false);
        }
        // GRS specific page number
        iPageSizeGRSPageNumber = grsPageNumber.intValue();
        iEditPageNumber.setValue(iPageSizeGRSPageNumber);

        // page size combo (including real page size value)
        iPageSizePageSize = pageSize.intValue();
        // The size fields must hold the model values before the combo is selected below. For
        // Custom, setPageSize keeps whatever the fields contain.
        iVSize.update();
        iHSize.update();
        myTemp = (BG_TUInt32) myModel.getOption("RealPageSize");
        if (myTemp != null) {
            // use it
            if ((myModel.getOption("TrimSizeInCombo") == null) && (myTemp.intValue() >= 1)) {
              // default value for old jobs: +1 (old combo order, added Trim, shifted Custom)
              myTemp.setValue(myTemp.intValue() + 1);
            }
            iPageSizeRealPageSize = myTemp.intValue();
            // JComboBox.setSelectedIndex fires ComboBoxListener, so loading rewrites PageSize,
            // RealPageSize and TrimSizeInCombo into the model. An index outside 0..15 throws
            // IllegalArgumentException.
            iComboBoxPageSize.setSelectedIndex(iPageSizeRealPageSize);
        } else {
            // no real page size stored, use the page size
            iComboBoxPageSize.setSelectedIndex(iPageSizePageSize);
        }                        
        // get the focus
        iComboBoxPageSize.requestFocus();
    }

    /**
     * Update the ink panel with the current options values
     */
    protected void updateScreens()
    {
        iInkPanel.update();
    }

    /**
     * update all of the panel controls with the current options values
     */
    protected void updateAllParameters() {

        // pge size page
        updatePageLayout();

        // ink page
        updateScreens();

    }

    /**
     * Set the size fields for the selected page size and enable or
     * disable the related controls.
     */
    private void setPageSize(int pSize) {
        
        // Preset cases overwrite these values. Custom, and any unknown index, keep the values
        // currently in the fields.
        double vSize = iVSize.getValue().doubleValue();
        double hSize = iHSize.getValue().doubleValue();
        switch (pSize) {
            case 0: // job size
                vSize = 0;
                hSize = 0;
                break;
            case 1: // trim size
                vSize = 0;
                hSize = 0;
                break;
            case 2: // custom
                break;
            case 3: // A5
                // Values are standard sheet sizes in millimetres, height first. A4 is 297 by 210.
                vSize = 210;
                hSize = 148;
                break;
            case 4: // A4
                vSize = 297;
                hSize = 210;
                break;
            // The tray entries, and 11x17 after Tabloid, use the same dimensions as the entry
            // before them; only the stored index differs.
            case 5: // A4 tray
                vSize = 297;
                hSize = 210;
                break;
            case 6: // A3
                vSize = 420;
                hSize = 297;
                break;
            case 7: // A3 tray
                vSize = 420;
                hSize = 297;
                break;
            case 8: // A3 landscape
                vSize = 297;
                hSize = 420;
                break;
            case 9: // A2
                vSize = 594;
                hSize = 420;
                break;
            case 10: // A2 landscape
                vSize = 420;
                hSize = 594;
                break;
            case 11: // B5
                vSize = 250;
                hSize = 176;
                break;
            case 12: // Letter
                vSize = 279.4;
                hSize = 215.9;
                break;
            case 13: // Legal
                vSize = 355.6;
                hSize = 215.9;
                break;
            case 14: // Tabloid
                vSize = 431.8;
                hSize = 279.4;
                break;
            case 15: // 11x17
                vSize = 431.8;
                hSize = 279.4;
                break;
            default:
                // An unknown index logs here and then uses the current field values. Above 2 they
                // are written back, and doubled for readers spread.
                System.out.println("Any2GRS: an error occurrred (update - PageSize) ");
                break;
        }

        // double down for readers spread
        if ((iPageSizeReadersSpread == 1) && (pSize > 2)) {
            hSize *= 2;
        }

        // dim the margin related stuff for Auto sizes
        if (pSize < 2) {
            iCheckBoxMargins.setEnabled(false);
            iMarginSize.setEnabled(false);
            iVOffset.setEnabled(false);
            iHOffset.setEnabled(false);
            iVSize.setEnabled(false);
            iHSize.setEnabled(false);
        } else {
            // but undim it for fixed sizes
            iCheckBoxMargins.setEnabled(true);
            iMarginSize.setEnabled(true);
            iVOffset.setEnabled(true);
            iHOffset.setEnabled(true);
            // and disable the sizes if necessary
            iVSize.setValue(vSize);
            iHSize.setValue(hSize);
            // Only Custom leaves the size fields editable and moves focus to the height.
            if (pSize == 2) {
                iHSize.setEnabled(true);
                iVSize.setEnabled(true);
                iVSize.requestFocus();
            } else {
                iHSize.setEnabled(false);
                iVSize.setEnabled(false);
            }
        }

        iPageLayoutTab.repaint();
    }

    /**
     * select the image showing how images are going to be placed
     */
    protected void selectImagePlacementHelp() {
        int myImageIndex;
        // Automatic: normal sizes
        if (iComboBoxPageSize.getSelectedIndex() < 2)
            myImageIndex = 0;
        else {
            // margins?
            if (iCheckBoxMargins.isSelected())
                myImageIndex = 2; // Custom with margins
            else
                myImageIndex = 1; // Custom without margins
        }
        // The icon and repaint are skipped when the index is unchanged.
        if (myImageIndex != iCurrentHelpImage) {
            // refresh
            iCurrentHelpImage = myImageIndex;
            iHelpImageLabel.setIcon(HELP_IMAGE_ICON[iCurrentHelpImage]);
            iHelpImageLabel.repaint();
        }
        // no change, no repaint
    }

    //======================================================================
    //  listeners
    //======================================================================

    /**
     * Listener that will enable and disable controls based on the selected
     * page size.
     */
    private class ComboBoxListener implements ActionListener {

        /**
         * Handle actions
         */
        public void actionPerformed(ActionEvent e) {

            // initialize
            Object source = e.getSource();

            // PageSize
            if (source == iComboBoxPageSize) {
                // Update internal value
                iPageSizePageSize = iComboBoxPageSize.getSelectedIndex();
                // Both values take the raw combo index; the listener below decides what is stored
                // as PageSize.
                iPageSizeRealPageSize = iComboBoxPageSize.getSelectedIndex();
                setPageSize(iPageSizePageSize);
                // special case of new-style trim: need to keep track of that using a different flag to track new jobs
                getModel().setOption("TrimSizeInCombo", new BG_TUInt32(1L));
                // split case of new-style custom into: custom based on user defined size and custom based on trim size
                if (iPageSizePageSize < 2) {
                    getModel().setOption("PageSize", new BG_TUInt32(iPageSizePageSize)); // Auto setup
                    // new setting is an auto setting but we need to keep separately e.g. trim -> custom
                    getModel().setOption("RealPageSize", new BG_TUInt32(iPageSizeRealPageSize)); // Auto setup
                } else {
                    // All fixed and custom choices are stored as PageSize 2. RealPageSize keeps
                    // the actual combo index, so choosing A4 stores PageSize 2 and RealPageSize 4.
                    // Auto choices store the same index in both.
                    getModel().setOption("PageSize", new BG_TUInt32(2L)); // manual setup
                    getModel().setOption("RealPageSize", new BG_TUInt32(iPageSizeRealPageSize)); // this is the same as originally selected
                }                
                // The preview depends on the page size and the margins box, so it is recomputed
                // after each page-size change.
                selectImagePlacementHelp(); // image once again
                iPageLayoutTab.repaint();
            } // Readers spread
            else if (source == iComboBoxReadersSpread) {
                // Update internal value
                iPageSizeReadersSpread = iComboBoxReadersSpread.getSelectedIndex();
                // handle the effects
                setPageSize(iPageSizePageSize);
                // And also save the option
                getModel().setOption("ReadersSpread", new BG_TUInt32(iPageSizeReadersSpread));
            } // GRS Display Images
            else if (source == iComboBoxDisplayImages) {
                // Update internal value
                iPageSizeGRSDisplayImages = iComboBoxDisplayImages.getSelectedIndex();
                // Display images only changes SaveIcon and has no effect on the layout fields.
                getModel().setOption("SaveIcon", new BG_TUInt32(iPageSizeGRSDisplayImages));
            }
        }
    }

    /**
     * Listen for actions on the margins check box
     */
    private class MarginsCheckBoxListener implements ItemListener {

        /**
         * Handle changes in state
         */
        public void itemStateChanged(ItemEvent e) {

            // The 1/0 form matches the test in updatePageLayout.
            iPageSizeSetMargins = (iCheckBoxMargins.isSelected() ? 1 : 0);

            iMarginSize.setEnabled(iCheckBoxMargins.isSelected());
            getModel().setOption("SetMargins", new BG_TUInt32(iPageSizeSetMargins));

            // set the image placement by hand as there is no other refresh
            selectImagePlacementHelp();
        }
    }

    /**
     * Listener that monitors changes on the GRS-specific page number
     */
    private class NumericEditListener implements ChangeListener {

        public void stateChanged(ChangeEvent e) {
            // intValue truncates, so an entry of 2.7 is shown and stored as 2.
            iPageSizeGRSPageNumber = ((Number) iEditPageNumber.getValue()).intValue();
            iEditPageNumber.setValue(iPageSizeGRSPageNumber);
            getModel().setOption("GRSPageNumber", new BG_TUInt32(iPageSizeGRSPageNumber));
        }
    }

    /**
     * Save ink info
     */
    public void launch() {
        // Only the ink panel is saved here. The page-size options are written to the model by the
        // listeners as each control changes.
        iInkPanel.save();
    }

    /**
     * Update panel components based on changes in the model
     */
    public void update() {
        System.out.print("Any2GRS_TOptionsPanel - Options: ");
        System.out.println(getModel().getOptions());
        // Page layout and inks are refreshed from the model each time. The page-layout refresh
        // fires the combo listeners, which write values back to the model.
        updateAllParameters();
    }

    /** listen to change in combo boxes */
    private ComboBoxListener iComboBoxListener = new ComboBoxListener();

}
