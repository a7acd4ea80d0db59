/*
 * Builds a titled panel of screening options with three rows: a screen-type selector, a dot-shape
 * selector and a highlights/shadows pixel pair, all bound to the options model's merge model. The
 * constructor creates the widgets and registers listeners. layoutOnPanel then sizes the rows to
 * one shared width and registers a rule that shows the highlights/shadows row only when
 * ScreeningClass is sDynaCellXM or sHighline. update() must run once the device and options are
 * known: it refreshes both combos for the device, fills the pixel values, and takes dot shape and
 * screen type from dispatcher queue settings, then job parameters, then the ticket. Listeners on
 * the model and on the screening combo re-run setMaxXM, which extends the pixel choices past 9 for
 * HighlineXM screening.
 */
package com.ralletor.bg.core.expose.flexgen.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_IDotshapeModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_IInkPlugIn;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDotshapeComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDotshapeComboBoxExt;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFripInfoComboBoxModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;
import com.ralletor.bg.core.server.ui.tgc.TGC_TScreeningComboBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TCompoundRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterRevealer;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFripInfo;
import com.ralletor.bg.core.server.utl.DisabledComboItem;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class FRPGen_TScreeningGroup extends JPanel {

    /**
     * Serialization version kept fixed at 1 because the class extends the serializable JPanel.
     */
    private static final long serialVersionUID = 1L;

    //Let's build the UI
    private FRPGen_TExpOptionsModel iOptionsModel;

    //The dispatcher icons
    private TGC_TOptionSource iDispatcherIcon;

    /**
     * Shared parameter group passed to every TGC_TParameterContainer this panel creates, so all
     * rows are built against the same group.
     */
    private TGC_TParameterGroup iLayout;
    //Parameter manager
    private TGC_TParameterManager iParameterManager;

    //The screening UI
    private TGC_TScreeningComboBox iScreeningCombo;
    /**
     * Shown in place of iScreeningCombo through the sOnlyEskoClassic card when the combo holds a
     * single item.
     */
    private JLabel iScreeningLabel;
    /**
     * Caption for the screen-type row: the combo's own label caption followed by a colon.
     */
    private String iScreeningLab;
    /**
     * Holds two cards, the combo and iScreeningLabel, so that update() can swap between them.
     */
    private JPanel iScreeningPanel;
    /**
     * Wraps iScreeningPanel so that update() can show which source the screen type came from,
     * together with its value.
     */
    private TGC_TLabelFieldCardLayout iScreeningPanelForJobParam;

    //The dotshape UI
    private TGC_TLabelFieldCardLayout iDotShapePanel;
    /**
     * Caption for the dot-shape row, built the same way as iScreeningLab.
     */
    private String iDotShapeLab;
    private TGC_TDotshapeComboBoxExt iDotShapeCombo;

    //The dynacell UI
    private TGC_TLabel iHighlightsLab;
    private TGC_TComboBox iHighlights;
    private TGC_TLabel iShadowsLab;
    private TGC_TComboBox iShadows;
    /**
     * Container for the highlights/shadows row. It starts hidden, and its visibility follows the
     * compound revealer registered in layoutOnPanel.
     */
    private TGC_TParameterContainer iHighlightsAndShadows;

    /**
     * These two strings serve as option keys in the model, as combo binding keys and as label
     * text.
     */
    private static final String sHighlights = "Highlights";
    private static final String sShadows = "Shadows";
    private static final String sPixels = "pixels";

    /**
     * Card keys for iScreeningPanel only; they are not option values.
     */
    private static final String sOnlyEskoClassic = "0";
    private static final String sNotOnlyEskoClassic = "1";

    /**
     * Pixel counts offered by default. setMaxXM may append higher values for HighlineXM screening.
     */
    private static final String[] sChoices =
        {"2", "3", "4", "5", "6", "7", "8", "9"};

    // constructor
    public FRPGen_TScreeningGroup (
        FRPGen_TExpOptionsModel aOptionsModel, TGC_TParameterGroup aLayout) {
        // Transparent, so the parent's background shows inside the titled border.
        setOpaque(false);
        setBorder(BG_TBorderFactory.createTitledBorder(
            Loc.translate("frpgen.screening.caption.SCREENINGGROUP")));

        this.iOptionsModel = aOptionsModel;

        this.iLayout = aLayout;

        //Init the Parameter manager
        this.iParameterManager = new TGC_TParameterManager();

        //Property change listener for screening class and dotshape changes in the options model
        ExpScreenPropertyChangeListener lPCLListener = new ExpScreenPropertyChangeListener();
        // Both properties go to one listener instance, which tells them apart by property name.
        this.iOptionsModel.addPropertyChangeListener("ScreeningClass", lPCLListener);
        this.iOptionsModel.addPropertyChangeListener("Dotshape", lPCLListener);

        //The screening combo box
        this.iScreeningCombo =
            new TGC_TScreeningComboBox(this.iOptionsModel.getMergeModel());
        // Fires when the selection changes; the listener then refreshes the revealers, the MaxXM
        // choices and the dot shapes.
        this.iScreeningCombo.addActionListener (new ScreeningTypeListener());
        this.iScreeningCombo.setOpaque(false);

        //Label shown when EskoClassic is the only screening type
        this.iScreeningLabel = new JLabel(TGC_TScreeningComboBox.sEskoClassic);

        //Two different panels, because of card layout
        this.iScreeningPanel = new JPanel(new CardLayout());
        this.iScreeningPanel.setOpaque(false);
        // The combo card is added first, so CardLayout shows it until update() switches to the
        // label card.
        this.iScreeningPanel.add (this.iScreeningCombo,   sNotOnlyEskoClassic);
        this.iScreeningPanel.add (this.iScreeningLabel, sOnlyEskoClassic);

        //Create the dotshape combo
        this.iDotShapeCombo = new TGC_TDotshapeComboBoxExt((TGC_IDotshapeModel)(this.iOptionsModel.getMergeModel()));
        this.iDotShapeCombo.setOpaque(false);

        //The layout and the parameter containers for the Screening combo
        //"Screen Type"
        this.iDotShapePanel = new TGC_TLabelFieldCardLayout(this.iDotShapeCombo);
        this.iScreeningPanelForJobParam = new TGC_TLabelFieldCardLayout(this.iScreeningPanel);

        this.iScreeningLab = TGC_TScreeningComboBox.CaptionForLabel() + ":";
        this.iScreeningCombo.setDisplayName(Loc.translate("frpgen.general.displayname.screentype"));

        //Screening dot shape
        this.iDotShapeLab = TGC_TDotshapeComboBox.CaptionForLabel() + ":";
        this.iDotShapeCombo.setDisplayName(Loc.translate("frpgen.general.displayname.screendotshape"));

        //Create the new JCombobox with choices from 2 to 9
        Vector lChoicesVector = new Vector(this.sChoices.length);
        String [] lLabels = new String[this.sChoices.length];
        for (int i = 0; i < this.sChoices.length; i++) {
            lChoicesVector.addElement(this.sChoices[i]);
            lLabels[i] = this.sChoices[i] + " " + sPixels;
        }

        // Both combos are built from the same values vector and label array and differ only in the
        // option key they bind to.
        this.iHighlights = new TGC_TComboBox(this.iOptionsModel.getMergeModel(), sHighlights,
            lChoicesVector, lLabels);
        this.iShadows = new TGC_TComboBox(this.iOptionsModel.getMergeModel(), sShadows,
            lChoicesVector, lLabels);

        this.iHighlightsLab = new TGC_TLabel(sHighlights);
        this.iShadowsLab = new TGC_TLabel(sShadows + ":");
        this.iHighlightsLab.setLabelFor(iHighlights);
        iHighlights.setDisplayName(Loc.translate("frpgen.general.displayname.screenhighlights"));
        this.iShadowsLab.setLabelFor(iShadows);
        iShadows.setDisplayName(Loc.translate("frpgen.general.displayname.screenshadows"));

        layoutOnPanel();
    }

    // GUI layout
    private void layoutOnPanel () {

        // Clears any existing children first, so the panel ends up with exactly the three
        // containers added below.
        this.removeAll();
        this.setOpaque(false);
        this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

        //Create the highlights and shadows panel for parameter rule
        JPanel lHighlightsAndShadows = this.createHighlightsAndShadows();
        // All three rows use this height, which is two pixels less than the highlights row's
        // preferred height.
        int lHeight = (int) (lHighlightsAndShadows.getPreferredSize().getHeight()) - 2;

        //Calulate the width: the widest of the three panels plus a margin
        Double width1 = this.iScreeningPanelForJobParam.getPreferredSize().getWidth();
        Double width2 = this.iDotShapePanel.getPreferredSize().getWidth();
        Double width3 = lHighlightsAndShadows.getPreferredSize().getWidth();
        // Picks the widest of the three, testing width3 first so it wins ties. For example, widths
        // 180, 150 and 210 give 210, and adding 20 makes 230.
        Double lWidth = width1;
        if (width3 >= width1 && width3 >= width2) {
            lWidth = width3;
        } else if (width2 >= width1 && width2 >= width3) {
            lWidth = width2;
        }
        lWidth = lWidth + 20.0;

        //Make parameter container and put the Screening combo in
        this.iScreeningPanelForJobParam.setMaximumSize(new Dimension(lWidth.intValue(), lHeight));
        // Setting both the maximum and the preferred size keeps BoxLayout from stretching the row
        // past the shared size.
        this.iScreeningPanelForJobParam.setPreferredSize(new Dimension(lWidth.intValue(), lHeight));
        TGC_TParameterContainer lScreeningParamContainer =
            new TGC_TParameterContainer(this.iLayout, this.iScreeningPanelForJobParam, this.iScreeningLab, true);
        // The row's label is attached to the combo inside the card panel, not to the card wrapper.
        lScreeningParamContainer.getLabel().setLabelFor(iScreeningCombo);

        //Create Dotshape parameter container
        this.iDotShapePanel.setMaximumSize(new Dimension(lWidth.intValue(), lHeight));
        this.iDotShapePanel.setPreferredSize(new Dimension(lWidth.intValue(), lHeight));
        TGC_TParameterContainer lDotShapeContainer =
            new TGC_TParameterContainer(this.iLayout, this.iDotShapePanel, this.iDotShapeLab, true);
        lDotShapeContainer.getLabel().setLabelFor(iDotShapeCombo);

        //Create Highlights and Shadows parameter container
        lHighlightsAndShadows.setMaximumSize(new Dimension(lWidth.intValue(), lHeight));
        // The row gets the same shared width and height as the other two rows.
        lHighlightsAndShadows.setPreferredSize(new Dimension(lWidth.intValue(), lHeight));
        this.iHighlightsAndShadows =
            new TGC_TParameterContainer(this.iLayout, lHighlightsAndShadows, sHighlights+":", true);
        this.iHighlightsAndShadows.getLabel().setLabelFor(iHighlights);

        //Hidden until the revealer below shows it
        this.iHighlightsAndShadows.setVisible(false);

        this.add(lScreeningParamContainer);
        this.add(lDotShapeContainer);
        // Added while hidden; only the revealer makes it visible.
        this.add(this.iHighlightsAndShadows);

        //Show the screening combo box first
        ((CardLayout)iScreeningPanel.getLayout()).show(
            this.iScreeningPanel, sNotOnlyEskoClassic);

        //Now make a parameter rule condition for enabling Highlihts and shadows
      TGC_TParameterRevealer lRev1 =
         new TGC_TParameterRevealer(this.iOptionsModel,
            "ScreeningClass", TGC_TScreeningComboBox.sDynaCellXM);

      // Each revealer matches one ScreeningClass value in the options model.
      TGC_TParameterRevealer lRev2 =
         new TGC_TParameterRevealer(this.iOptionsModel,
                                    "ScreeningClass",
                                    TGC_TScreeningComboBox.sHighline);
      // With the OR operator, the row is revealed when either revealer matches.
      TGC_TCompoundRevealer lCompoundRev =
         new TGC_TCompoundRevealer(lRev1, lRev2, TGC_TCompoundRevealer.Operator.OR);
      // The rule is re-evaluated each time setMinMaxDotVisible calls iParameterManager.update().
      this.iParameterManager.addRevealer(this.iHighlightsAndShadows, lCompoundRev);
    }

    /**
     * Builds one horizontal row: the highlights combo, a 20 px gap, the shadows label, a 5 px gap
     * and the shadows combo.
     */
    private JPanel createHighlightsAndShadows () {

        JPanel aJPanel = new JPanel();
        aJPanel.setOpaque(false);
        aJPanel.setLayout(new BoxLayout(aJPanel, BoxLayout.LINE_AXIS));

        aJPanel.add(this.iHighlights);
        aJPanel.add(Box.createHorizontalStrut(20));
        aJPanel.add(this.iShadowsLab);
        aJPanel.add(Box.createHorizontalStrut(5));
        aJPanel.add(this.iShadows);

        return aJPanel;
    }

    /**
     * Both combos are repopulated for the current device before any value is checked against their
     * contents, so the checks below depend on that order. A TGC_EFripInfoException from the combo
     * updates or from setMaxXM propagates to the caller.
     */
    public void update() throws TGC_EFripInfoException {
        // The icon matched from the ticket's name marks values that come from dispatcher queue
        // settings further down.
        this.iDispatcherIcon =
            TGC_TLabelFieldCardLayout.selectMatchingIcon(
                (String)this.iOptionsModel.getTicketInfo().get("Name"));

        String lDevice = this.iOptionsModel.getDevice();

        this.iScreeningCombo.update(lDevice);

        //The dotshape. We checked that the options were read.
        this.iDotShapeCombo.update(lDevice);

        //Highlights and shadows after the dynacell models.
        Object lObj = this.iOptionsModel.getOption(sHighlights);
        Object lObj2 = this.iOptionsModel.getOption(sShadows);
        String lHighlights;
        String lShadows;

        // A missing option falls back to 4 pixels, one of the default choices.
        if (lObj == null) {
            lHighlights  = new String("4");
        } else {
            lHighlights = (String) lObj;
        }

        if (lObj2 == null) {
            lShadows  = new String("4");
        } else {
            lShadows = (String) lObj2;
        }

        this.iHighlights.setSelectedItem(lHighlights);
        this.iShadows.setSelectedItem(lShadows);

        // These two tables are the first and second sources checked below; the ticket is used when
        // neither holds the key.
        Hashtable lDiso = this.iOptionsModel.getDispatcherQueueSettings();
        Hashtable lJisso = this.iOptionsModel.getJobParameters();

        //The order for checking the screening is as follows:
        //1. DispatcherQueueSettings for the Screening
        //2. Job Parameters
        //3. Ticket

        //First, check DisO for the dotshape
        if (lDiso.containsKey("Dotshape")) {

            String lParsed = (String)lDiso.get("Dotshape");
            // The long name is looked up from the lower-cased value, and the row shows both in the
            // form "value (long name)".
            String lTrimmed = this.iDotShapeCombo.returnLongName(lParsed.toLowerCase());

            // Membership is tested by wrapping the lower-cased value in a DisabledComboItem. A
            // miss blocks launching and reports an error, but the value is still displayed.
            if (((TGC_TFripInfoComboBoxModel)this.iDotShapeCombo.getModel()).getIndexOf(new DisabledComboItem(lParsed.toLowerCase())) == -1) {
                this.iOptionsModel.notOKToLaunch("dotshape");
                Msg.error(this, Loc.translate("frpgen.screening.caption.dotdisp"));
            }

            this.iDotShapePanel.update(this.iDispatcherIcon,
                lParsed + " (" + lTrimmed + ")");

        //-------------------------------------------------------------
        //Second, Job parameters for the dotshape
        } else if (
            lJisso.containsKey("Dotshape")) {
            // Same handling as the dispatcher branch, except that the row is marked as coming from
            // a job parameter.
            String lParsed = (String)lJisso.get("Dotshape");
            String lTrimmed = this.iDotShapeCombo.returnLongName(lParsed.toLowerCase());

            if (((TGC_TFripInfoComboBoxModel)this.iDotShapeCombo.getModel()).getIndexOf(new DisabledComboItem(lParsed.toLowerCase())) == -1) {
                this.iOptionsModel.notOKToLaunch("dotshape");
                Msg.error(this, Loc.translate("frpgen.screening.caption.dotjobpar"));
            }

            this.iDotShapePanel.update(TGC_TOptionSource.JOBPARAMETER,
                lParsed + " (" + lTrimmed + ")");

        } else {
            // Neither source sets the dot shape, so the row is marked as coming from the ticket
            // and shows no text.
            this.iDotShapePanel.update(TGC_TOptionSource.TICKET, "");
        }

        //Now the screentype
        // decide what panel to show from DispatcherQueue settings
        if (lDiso.containsKey("Screening")) {

            String lParsed = (String)lDiso.get("Screening");
            String value = "";
            // Dispatcher settings encode the type as "1" for sDynaCell and "0" for sEskoClassic;
            // any other value maps to an empty string.
            if (lParsed.equalsIgnoreCase("1")) {
               value = TGC_TScreeningComboBox.sDynaCell;
            }
            if (lParsed.equalsIgnoreCase("0")) {
              value = TGC_TScreeningComboBox.sEskoClassic;
            }

            TGC_TFripInfoComboBoxModel lCombo = (TGC_TFripInfoComboBoxModel)this.iScreeningCombo.getModel();
            // An error is raised when the mapped value is missing from the combo, unless it is
            // EskoClassic and the combo offers the EskoClassic Highline entry in its place.
            if ( (lCombo.getIndexOf(value) == -1) &&
                 !(value == TGC_TScreeningComboBox.sEskoClassic &&
                   lCombo.getIndexOf(TGC_TScreeningComboBox.sEskoClassicHighLine) != -1)) {
                this.iOptionsModel.notOKToLaunch("screening type");
                Msg.error(this, Loc.translate("frpgen.screening.caption.scrtypedisp"));
            }

            if ( (lCombo.getIndexOf(TGC_TScreeningComboBox.sEskoClassicHighLine)) != -1 ) { // if Highline is available, show it instead of EskoClassic
                // This identity comparison holds only when value was assigned the sEskoClassic
                // constant above.
                if ( value == TGC_TScreeningComboBox.sEskoClassic)
                    value = TGC_TScreeningComboBox.sEskoClassicHighLine;

            }
            // The mapped, and possibly Highline-substituted, value is displayed whether or not the
            // check above reported an error.
            this.iScreeningPanelForJobParam.update(this.iDispatcherIcon, value);

        //-------------------------------------------------------------
        //Second, Job parameters for the screening type
        } else if (
            lJisso.containsKey("ScreeningType")) {

            TGC_TFripInfoComboBoxModel lCombo = (TGC_TFripInfoComboBoxModel)this.iScreeningCombo.getModel();
            String lParsed = (String)lJisso.get("ScreeningType");
            // Job parameters use plain names. "EskoClassic" becomes the Highline variant when the
            // combo offers it, "DynaCellXM" becomes the combo's sDynaCellXM entry, and any other
            // value is checked as it is.
            if ( lParsed.equals("EskoClassic")) {
                if (lCombo.getIndexOf(TGC_TScreeningComboBox.sEskoClassicHighLine) != -1) {
                    lParsed = TGC_TScreeningComboBox.sEskoClassicHighLine;
                } else {
                    lParsed = TGC_TScreeningComboBox.sEskoClassic;
                }
            }
            if (lParsed.equals("DynaCellXM")) {
            	lParsed = TGC_TScreeningComboBox.sDynaCellXM;
            }

            // An unknown type blocks launching and shows an error, but the row still displays it.
            if (lCombo.getIndexOf(lParsed) == -1) {
                this.iOptionsModel.notOKToLaunch("screening type");
                Msg.error(this, Loc.translate("frpgen.screening.caption.scrtypejobpar"));
            }

            this.iScreeningPanelForJobParam.update(TGC_TOptionSource.JOBPARAMETER,
                lParsed);

        } else {
            // Only in this ticket branch does the card panel change; the two branches above leave
            // whichever card is currently shown.
            this.iScreeningPanelForJobParam.update(
                TGC_TOptionSource.TICKET,
                "");

            CardLayout lLayout = (CardLayout)this.iScreeningPanel.getLayout();

            //Check the Number of items in the Combobox
            if (this.iScreeningCombo.getItemCount() == 1) {
                lLayout.show(this.iScreeningPanel, sOnlyEskoClassic);
            } else {
                lLayout.show(this.iScreeningPanel, sNotOnlyEskoClassic);
            }
        }

        //Refresh the revealers and set the maxXM value
        this.setMinMaxDotVisible();
        // Runs last, so any extra pixel choices are based on the dot shape and screening class
        // that are current after the combos are refreshed.
        this.setMaxXM();
    }

    /**
     * The plug-in goes only to the dot-shape combo.
     */
    public void addPlugIn (TGC_IInkPlugIn aInkPlugIn) {
        this.iDotShapeCombo.addPlugIn(aInkPlugIn);
    }

    public void unscreenedUpdate() throws TGC_EFripInfoException {
    }

    // Re-applies the screening value and refreshes the revealers
    private void setMinMaxDotVisible() {
    	this.iScreeningCombo.SetValue(this.iScreeningCombo.GetValue());
        iParameterManager.update();
    }

    /**
     * Acts only for HighlineXM screening. It first removes any choices above 9 left by an earlier
     * call, then appends 10 up to the current dot shape's MaxXM to both combos. For other classes
     * the lists are left as they are.
     */
    private void setMaxXM() throws TGC_EFripInfoException {
        //Set maxXM value
        String lScreeningClass = TGC_TScreeningComboBox.getType((String)this.iOptionsModel.getOption("ScreeningClass"));
        // A null class becomes an empty string, so the comparison below simply fails.
        if (lScreeningClass == null) lScreeningClass = "";

        if (lScreeningClass.equalsIgnoreCase("HighlineXM")) {
            Integer lInteger2;
            //First get the number of elements in the combo.
            int lNumberOfelements = this.iHighlights.getItemCount();

            if (lNumberOfelements > 8) {
                // With the 8 defaults plus "10" to "13" from an earlier call, the count is 12, and
                // this loop removes "10" through "13".
                for (int x = 10; x < lNumberOfelements + 2; x++) {
                    lInteger2 = x;
                    this.iHighlights.removeItem(lInteger2.toString());
                    this.iShadows.removeItem(lInteger2.toString());
                }
            }

            // Get the Maxxm from the dotshapes
            BG_TTree lTreeData = (BG_TTree)TGFS_TFripInfo.getInstance(
                this.iOptionsModel.getDevice()).getDotshapesExt().get(
                ((String)this.iOptionsModel.getOption(
                "Dotshape")).toLowerCase());

            String lMaxXM_str = (String)lTreeData.GetDataOfChild(
                "MaxXM",47);

            Integer lMaxXM = Integer.valueOf(lMaxXM_str);

            // The MaxXM string is parsed as an integer; for example, a value of 12 appends "10",
            // "11" and "12", and values of 9 or less add nothing.
            if (lMaxXM.intValue() > 9) {
                for (int i = 10; i <= lMaxXM.intValue(); i++) {
                        lInteger2 = i;
                        this.iHighlights.addItem(lInteger2.toString());
                        this.iShadows.addItem(lInteger2.toString());
                }
            }
        }
    }

    /**
     * These four accessors return the live component instances held by this group, not copies; the
     * dot-shape combo is returned under its base type.
     */
    public TGC_TDotshapeComboBox returnDotshapeCombo () {
        return this.iDotShapeCombo;
    }

    public TGC_TScreeningComboBox returnScreeningCombo () {
        return this.iScreeningCombo;
    }

    public TGC_TComboBox returnHighlightsCombo () {
        return this.iHighlights;
    }

    public TGC_TComboBox returnShadowsCombo () {
        return this.iShadows;
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    //Private classes for listeners
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    private class ExpScreenPropertyChangeListener implements PropertyChangeListener {
        public ExpScreenPropertyChangeListener(){
        }

        /**
         * Handles both registered properties. A null property name matches both branches because
         * the null test is OR'd ahead of the rest. Only the Dotshape branch does any work, which
         * is to re-run setMaxXM.
         */
        public void propertyChange(PropertyChangeEvent lEvent) {
            TGFS_TDBG.Type(
                2, " FRPGen_TScreeningGroup: PropertyChange.");

            boolean lFoundIt = false;

            String lPropName = lEvent.getPropertyName();
            try {
                if (lPropName == null ||
                     lFoundIt == false &&
                     lPropName.equals("ScreeningClass")) {

                    TGFS_TDBG.Type(
                        2, "ScreeningType has changed.");

                    lFoundIt = true;
                }

                if (lPropName == null ||
                    lFoundIt == false &&
                    lPropName.equals("Dotshape")) {

                    //Adjust the Maxxm
                    setMaxXM();
                    lFoundIt = true;
                }
            } catch (TGC_EFripInfoException ex) {
                // The error is printed and shown to the user rather than rethrown, since
                // propertyChange cannot throw this checked exception.
                ex.printStackTrace();
                Msg.error(FRPGen_TScreeningGroup.this, ex.getMnemonic(),
                    ex.getKey(), ex.getReason());
            }
        }
    }

    private class ScreeningTypeListener implements ActionListener {

        @SuppressWarnings("unchecked")
        public void actionPerformed(ActionEvent aEvent) {
            try {
                String lTypeOfScreening = TGC_TScreeningComboBox.getType(
                    (String)iOptionsModel.getOption(
                    "ScreeningClass"));

                Boolean lTypeOfScreeningIsDynacell = TGC_TScreeningComboBox.isDynacell(
                    (String)iOptionsModel.getOption(
                    "ScreeningClass"));

                // A missing class is treated as EskoClassic, and a missing Dynacell flag as true.
                if (lTypeOfScreening == null) lTypeOfScreening = "EskoClassic";
                if (lTypeOfScreeningIsDynacell == null) lTypeOfScreeningIsDynacell = true;

                // Refresh right away unless the screening is Seamless Dynacell.
                if (!lTypeOfScreening.equals("Seamless") || !lTypeOfScreeningIsDynacell) {
                    // Only Seamless screening that is also Dynacell skips this refresh;
                    // EskoClassic, or Seamless that is not Dynacell, both run it.
                    unscreenedUpdate();
                    //Set min max dot visible
                    setMinMaxDotVisible();
                    //Adjust MaxXM
                    setMaxXM();
                }

                //Get the device
                String lDevice = iOptionsModel.getDevice();

                //Now update the dotshapes
                iDotShapeCombo.update(lDevice);

            } catch (TGC_EFripInfoException ex) {
                // Reported the same way as in the property listener, since actionPerformed cannot
                // throw the checked exception either.
                ex.printStackTrace();
                Msg.error(FRPGen_TScreeningGroup.this, ex.getMnemonic(),
                    ex.getKey(), ex.getReason());
            }
        }
    }//ScreeningTypeListener
}
