/*
 * Builds and drives a Swing options panel for step-and-repeat layout. It has a top row with the
 * on/off check box and an optional template combo, a live grid preview in the centre, and a card
 * panel on the right that shows either the manual grid settings or, when a template is chosen,
 * that template's grid details and fill options. A south strip carries the margins button and
 * readouts for grid size and actual repeat area. The main controls are bound by option name to the
 * shared TGF_TAbstractOptionsModel, while DFE_TStepAndRepeatManager supplies the derived numbers:
 * min/max ranges, cell size, repeat areas and template grids. Changes come back through
 * property-change listeners that exist only while the panel is in a displayed hierarchy; each
 * refresh re-reads the model, recomputes enablement and visibility, and refreshes the preview.
 * Per-grid variable-data fill settings live as Hashtables in a "grids" Vector, created on demand
 * by getGrid and edited through nested option adapters.
 */
package com.ralletor.bg.core.dpc.bstask.panel;

import com.ralletor.bg.core.dpc.dfe_api.DFE_ISnRGrid;
import com.ralletor.bg.core.dpc.dfe_api.DFE_ISnRTemplate;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSeparator;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.borders.BG_TDropShadowBorder;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TButton;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateToggleGroup;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModelAdapter;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionsAdapter;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class DFE_TStepAndRepeatOptionsPanel extends JPanel implements BG_IFreeable
{
    // resources

    private static final String sWidthLoc = Loc.translate("dfetaskpanel.label.width");
    private static final String sLengthLoc = Loc.translate("dfetaskpanel.label.length");

    // data model
    private TGF_TAbstractOptionsModel iModel;
    private T_TName iTName;
    /**
     * Unbounded distance format shared by the gap, bleed, info and grid-detail fields;
     * updateDistanceFormats derives bounded clones from it for the repeat-area fields.
     * setDistanceFormat may replace it, and the info methods fall back to blank or "--" text while
     * it is null.
     */
    private SN_TUnitFormat iDistanceFormat;
    /**
     * Whole-number count format used by the horizontal and vertical repeat fields and their
     * read-only info fields; updateRepeatFormats derives bounded clones from it when min/max is
     * enabled.
     */
    private SN_TUnitFormat iRepeatFormat;
    /**
     * Ticket parameters used to resolve a template name stored as the "<dfe:FromDFETicket/>"
     * marker. While this is null, getTemplateName returns the marker unresolved and
     * updateTemplateInfo shows no info text.
     */
    private Map<String, Object> iDFETicketParameters = null;
    /**
     * When true, the repeat-area and repeat-count fields get bounded formats and "[min .. max]"
     * tool tips from the manager's ranges. setMinMaxEnabled only stores the flag, so a change
     * takes effect on the next updateDistanceFormats or updateRepeatFormats call.
     */
    private boolean iMinMaxEnabled = true;
    private Action iMarginsAction;
    private StepAndRepeatOptionChangeHandler iStepAndRepeatOptionChangeHandler;
    private SelectedGridChangeHandler iSelectedGridChangeHandler;

    /**
     * Source of every derived value shown here: min/max ranges, current and actual repeat areas,
     * current cell size, template properties, and the main options model that holds the one-ups.
     */
    private DFE_TStepAndRepeatManager iManager;
    /**
     * Set by setDFEWorkflowType. When it equals "classicWorkflow", updateComponentProperties
     * clears and locks the template combo and disables the variable-data tab of the manual grid
     * pane.
     */
    private String iWorkflowType = null;

    /**
     * When this is null, build() creates no template combo, no template card and no variable-data
     * panels, which is why every use of those fields is guarded by a null check.
     */
    private DFE_TStepAndRepeatTabPanel.TemplateProvider iTemplateProvider;

    // ui elements
    private TGC_TCheckBox iStepAndRepeat;
    /**
     * Non-null exactly when a template provider was given to the constructor; its info label
     * iTemplateInfo is created alongside it.
     */
    private TGC_TSmartCombo iTemplate;
    private TGC_TComboBox iRepeatAreaWidthSelection;
    private TGC_TComboBox iRepeatAreaLengthSelection;
    private TGC_TFormattedTemplateTextField iRepeatAreaWidth;
    private TGC_TFormattedTemplateTextField iRepeatAreaLength;
    private TGC_TRadioGroup2 iSizeRepeatCell;
    private TGC_TSmartCombo iRotation;
    private TGC_TComboBox iRepeatHorizontalSelection;
    private TGC_TComboBox iRepeatVerticalSelection;
    private TGC_TFormattedTemplateTextField iRepeatHorizontal;
    private TGC_TFormattedTemplateTextField iRepeatVertical;
    private TGC_TFormattedTemplateTextField iGapHorizontal;
    private TGC_TFormattedTemplateTextField iGapVertical;
    private TGC_TCheckBox iClippingMaskActive;
    private TGC_TFormattedTemplateTextField iBleedWidth;
    private JLabel iOneUpSizeLabel;
    private JLabel iCurrentCellWidthInfo;
    private JLabel iCurrentCellLengthInfo;
    private JLabel iCurrentRepeatWidthInfo;
    private JLabel iCurrentRepeatLengthInfo;

    /**
     * Disabled display fields that show the manager's maximum while the matching selection is not
     * "custom"; updateComponentProperties swaps their visibility with the editable field next to
     * them.
     */
    private SN_TFormattedTextField fRepeatAreaWidthInfo;
    private SN_TFormattedTextField fRepeatAreaLengthInfo;
    private SN_TFormattedTextField fRepeatHorizontalInfo;
    private SN_TFormattedTextField fRepeatVerticalInfo;
    
    /**
     * Refreshed from several places by propertyChange(null), and itself a source of "selectedGrid"
     * changes that SelectedGridChangeHandler passes on to the template card.
     */
    private DFE_TStepAndRepeatGridPreviewPanel iStepAndRepeatPreviewPanel;

    /**
     * These readouts keep their last value so that a new distance format can re-render it through
     * setFormat.
     */
    private FormattedLabel iActualRepeatWidthInfo;
    private FormattedLabel iActualRepeatLengthInfo;
    private JLabel iGridSizeInfoTitle;
    private FormattedLabel iGridWidthInfo;
    private FormattedLabel iGridLengthInfo;
    private JLabel iTemplateInfo;

    // template and variable data panels
    private TGF_TOptionsAdapter iNoTemplateVariableDataOptionsModel;
    /**
     * Exists only with template support; its second tab holds the variable-data options of grid 0
     * and is disabled in the classic workflow.
     */
    private JTabbedPane iNoTemplateTabbedPane;
    private VariableDataOptionsPanel iNoTemplateVariableDataOptionsPanel;
    private TemplateOptionsPanel iTemplateOptionsPanel;
    /**
     * CardLayout holding a "NoTemplate" card with the manual grid settings (tabbed when templates
     * are supported) and, with template support, a "Template" card; updateCardPanel chooses which
     * one shows.
     */
    private JPanel iCardPanel;

    /**
     * Formats, handlers and the no-template options model must exist before build(), which hands
     * the formats to the fields and wraps iNoTemplateVariableDataOptionsModel in a variable-data
     * panel. The constructor does not load option values into the controls; update() does that.
     */
    public DFE_TStepAndRepeatOptionsPanel(TGF_TAbstractOptionsModel aModel, T_TName aTName,
            DFE_TStepAndRepeatManager aManager, DFE_TStepAndRepeatTabPanel.TemplateProvider aTemplateProvider, Action aMarginsAction)
    {

        setOpaque(false);
        iModel = aModel;
        iTName = aTName;

        iManager = aManager;
        iTemplateProvider = aTemplateProvider;

        // initialize formatters
        iDistanceFormat = new SN_TUnitFormat("mm", "mm", Loc.translate("tgc.units.mm"));
        // Repeat counts are shown with no fraction digits and parsed as integers; the unit
        // "percent_one" with an empty label leaves the number without a unit suffix.
        iRepeatFormat = new SN_TUnitFormat("percent_one", "percent_one", "");
        iRepeatFormat.setMinimumFractionDigits(0);
        iRepeatFormat.setMaximumFractionDigits(0);
        iRepeatFormat.setParseIntegerOnly(true);

        iMarginsAction = aMarginsAction;
        iStepAndRepeatOptionChangeHandler = new StepAndRepeatOptionChangeHandler();
        iSelectedGridChangeHandler = new SelectedGridChangeHandler();

        // Starts on an empty table; update() later points it at grid 0 of the task model's "grids"
        // Vector, creating that grid from defaults when it is missing.
        iNoTemplateVariableDataOptionsModel = new GridsOptionsModel(new Hashtable());

        build();

        // Model listeners are attached in ancestorAdded and detached in ancestorRemoved, so they
        // only react while the panel is part of a displayed hierarchy.
        addAncestorListener(new AncestorHandler());

        // Any edit in the no-template variable-data tab reruns that panel's update(), which
        // reapplies the block and gap rules and picks the fill-order preview image.
        iNoTemplateVariableDataOptionsModel.addOptionChangeListener(new TGF_IOptionChangeListener()
        {
            public void optionChange(TGF_TOptionChangeEvent anEvent)
            {
                iNoTemplateVariableDataOptionsPanel.update();
            }

        });

    }

    public TGF_TAbstractOptionsModel getModel()
    {
        return iModel;
    }

    /**
     * Full resync from the model. Each bound control reloads its option first; then the template
     * card and grid 0 of the manual variable-data tab are reloaded; then enablement and visibility
     * are recomputed; and last come the readouts, the card choice and the preview.
     */
    public void update()
    {
        iStepAndRepeat.update();

        // The template info label is rebuilt here as well, since it depends on the template name
        // option that the combo just reloaded.
        if (iTemplate != null)
        {
            iTemplate.update();

            updateTemplateInfo();
        }

        iRepeatAreaWidthSelection.update();
        iRepeatAreaWidth.update();
        iRepeatAreaLengthSelection.update();
        iRepeatAreaLength.update();
        iSizeRepeatCell.update();
        iRotation.update();
        iRepeatHorizontalSelection.update();
        iRepeatHorizontal.update();
        iRepeatVerticalSelection.update();
        iRepeatVertical.update();
        iGapHorizontal.update();
        iGapVertical.update();
        iClippingMaskActive.update();
        iBleedWidth.update();

        if (iTemplateOptionsPanel != null)
        {
            updateTemplateOptionsPanel();
        }

        if (iNoTemplateVariableDataOptionsPanel != null)
        {
            // Grid 0 is the only grid edited without a template; getGrid creates it in the model's
            // "grids" Vector when it is missing, so this call can add to the model.
            Hashtable grid = getGrid(0, iModel);
            iNoTemplateVariableDataOptionsModel.setOptions(grid);
            iNoTemplateVariableDataOptionsPanel.update();
        }

        // Runs after the controls have reloaded, because it overrides their enabled state
        // according to "stepAndRepeatActive" and toggles the custom or maximum field visibility.
        updateComponentProperties();

        updateCurrentCellSizeInfo();
        updateCurrentRepeatAreaInfo();
        updateGridSizeInfo();
        updateActualRepeatAreaInfo();

        updateCardPanel();

        // A null event is the refresh call used throughout this class to make the preview
        // recompute from the model and manager.
        iStepAndRepeatPreviewPanel.propertyChange(null);
    }

    /**
     * Releases each bound control; the null checks mirror build(), where the template combo and
     * both variable-data panels exist only with a template provider.
     */
    public void BGFree()
    {
        iStepAndRepeat.BGFree();
        if (iTemplate != null)
        {
            iTemplate.BGFree();
        }
        iRepeatAreaWidthSelection.BGFree();
        iRepeatAreaWidth.BGFree();
        iRepeatAreaLengthSelection.BGFree();
        iRepeatAreaLength.BGFree();
        iSizeRepeatCell.BGFree();
        iRotation.BGFree();
        iRepeatHorizontalSelection.BGFree();
        iRepeatHorizontal.BGFree();
        iRepeatVerticalSelection.BGFree();
        iRepeatVertical.BGFree();
        iGapHorizontal.BGFree();
        iGapVertical.BGFree();
        iClippingMaskActive.BGFree();
        iBleedWidth.BGFree();

        if (iNoTemplateVariableDataOptionsPanel != null)
        {
            iNoTemplateVariableDataOptionsPanel.BGFree();
        }
        if (iTemplateOptionsPanel != null)
        {
            iTemplateOptionsPanel.BGFree();
        }
    }

    /**
     * Switches each control one by one rather than relying on the container; the radio group is
     * handled through its two buttons and the smart combo through its inner combo box.
     */
    @Override
    public void setEnabled(boolean aEnabled)
    {
        iStepAndRepeat.setEnabled(aEnabled);
        if (iTemplate != null)
        {
            iTemplate.setEnabled(aEnabled);
        }
        iRepeatAreaWidthSelection.setEnabled(aEnabled);
        iRepeatAreaWidth.setEnabled(aEnabled);
        iRepeatAreaLengthSelection.setEnabled(aEnabled);
        iRepeatAreaLength.setEnabled(aEnabled);
        // The radio group is switched button by button: index 0 is the trim-box choice and index 1
        // the media-box choice.
        iSizeRepeatCell.GetRadioButtons()[0].setEnabled(aEnabled);
        iSizeRepeatCell.GetRadioButtons()[1].setEnabled(aEnabled);
        iRotation.getCombo().setEnabled(aEnabled);
        iRepeatHorizontalSelection.setEnabled(aEnabled);
        iRepeatHorizontal.setEnabled(aEnabled);
        iRepeatVerticalSelection.setEnabled(aEnabled);
        iRepeatVertical.setEnabled(aEnabled);
        iGapHorizontal.setEnabled(aEnabled);
        iGapVertical.setEnabled(aEnabled);
        iClippingMaskActive.setEnabled(aEnabled);
        iBleedWidth.setEnabled(aEnabled);

        if (iTemplateOptionsPanel != null)
        {
            // Only the variable-data tab of the template card follows the flag; the grid-details
            // tab holds labels only.
            iTemplateOptionsPanel.iVariableDataOptionsPanel.setEnabled(aEnabled);
        }
        if (iNoTemplateVariableDataOptionsPanel != null)
        {
            iNoTemplateVariableDataOptionsPanel.setEnabled(aEnabled);
        }

        // The panel's own flag is set last; updateComponentProperties relies on isEnabled()
        // reading this flag.
        super.setEnabled(aEnabled);
    }

    /**
     * Replaces the distance format and reapplies it everywhere a distance is shown. The
     * current-cell and repeat-area labels are rebuilt as text, while the FormattedLabels re-render
     * their stored value with the new format.
     */
    void setDistanceFormat(SN_TUnitFormat aFormat)
    {
        iDistanceFormat = aFormat;

        updateDistanceFormats();

        updateCurrentCellSizeInfo();
        updateCurrentRepeatAreaInfo();
        iActualRepeatWidthInfo.setFormat(iDistanceFormat);
        iActualRepeatLengthInfo.setFormat(iDistanceFormat);
        iGridWidthInfo.setFormat(iDistanceFormat);
        iGridLengthInfo.setFormat(iDistanceFormat);
    }

    /**
     * After the parameters are stored, the distance and repeat formats and the maximum info fields
     * are reapplied from the manager. The template info label is rebuilt because it resolves the
     * "<dfe:FromDFETicket/>" marker through these parameters.
     */
    void setDFETicketParameters(Map<String, Object> aDFETicketParameters)
    {
        iDFETicketParameters = aDFETicketParameters;
        updateDistanceFormats();
        updateRepeatFormats();
        updateInfo();

        if (iTemplateInfo != null)
        {
            updateTemplateInfo();
        }
    }

    /**
     * Recomputes the four size readouts and the preview by asking the manager again.
     */
    void setInputProperties(Hashtable<String, Object> aInputFileInfo)
    {
        // some properties can change repeat area info and cell size info
        updateCurrentCellSizeInfo();
        updateCurrentRepeatAreaInfo();
        updateGridSizeInfo();
        updateActualRepeatAreaInfo();

        // and update preview
        iStepAndRepeatPreviewPanel.propertyChange(null);
    }

    /**
     * Only stores the flag; the bounded formats and tool tips change on the next format update.
     */
    void setMinMaxEnabled(boolean aEnabled)
    {
        iMinMaxEnabled = aEnabled;
    }

    /**
     * With min/max enabled, the repeat-area width and length fields get clones of the distance
     * format bounded to the manager's ranges, plus a "[min .. max]" tool tip; otherwise they get
     * the plain format and no tool tip. The gap, bleed and info fields take the unbounded format
     * in both cases.
     */
    void updateDistanceFormats()
    {
        // create ticket type for length formats and assign it in the model when needed
        AT_TUnitType distanceType = new AT_TUnitType(AT_TUnitType.Unit.MM, true);

        // With no distance format nothing is applied, including the template grid details and the
        // preview format.
        if (iDistanceFormat == null) {
            return;
        }
        // using manager min/max
        if (iMinMaxEnabled) {
            Double[] repeatAreaWidthRange = iManager.getMinMaxRepeatAreaWidth();
            Double[] repeatAreaLengthRange = iManager.getMinMaxRepeatAreaLength();

            // A null range leaves the field on the shared unbounded format with a null tool tip,
            // because createBoundedFormat and createMinMaxToolTipText both pass null bounds
            // through.
            iRepeatAreaWidth.setFormat(createBoundedFormat(repeatAreaWidthRange, iDistanceFormat));
            iRepeatAreaWidth.setToolTipText(
                    createMinMaxToolTipText(repeatAreaWidthRange, (SN_TUnitFormat) iRepeatAreaWidth.getFormat()));
            iRepeatAreaWidth.setTypeInfo(distanceType);

            iRepeatAreaLength.setFormat(createBoundedFormat(repeatAreaLengthRange, iDistanceFormat));
            iRepeatAreaLength.setToolTipText(
                    createMinMaxToolTipText(repeatAreaLengthRange, (SN_TUnitFormat) iRepeatAreaLength.getFormat()));
            iRepeatAreaLength.setTypeInfo(distanceType);
        }
        else
        { // Not using min/max
            iRepeatAreaWidth.setFormat(iDistanceFormat);
            iRepeatAreaLength.setFormat(iDistanceFormat);
            iRepeatAreaWidth.setToolTipText(null);
            iRepeatAreaLength.setToolTipText(null);
        }

        // The read-only info fields display the maximum itself, so they use the unbounded format.
        fRepeatAreaWidthInfo.setFormat(iDistanceFormat);
        fRepeatAreaLengthInfo.setFormat(iDistanceFormat);

        iGapHorizontal.setFormat(iDistanceFormat);
        iGapHorizontal.setTypeInfo( distanceType );
        iGapVertical.setFormat(iDistanceFormat);
        iGapVertical.setTypeInfo( distanceType );
        iBleedWidth.setFormat(iDistanceFormat);
        iBleedWidth.setTypeInfo( distanceType );

        // Template grid-detail labels also display distances and take the new format.
        if (iTemplateOptionsPanel != null)
        {
            iTemplateOptionsPanel.updateDistanceFormats();
        }

        // The preview labels its dimensions with the same distance format.
        iStepAndRepeatPreviewPanel.setDistanceFormat(iDistanceFormat);
    }

    /**
     * Same pattern as updateDistanceFormats, for the two repeat-count fields and their info
     * fields, with a 32-bit integer type attached to the editable fields.
     */
    void updateRepeatFormats()
    {
        // create ticket types for length formats
        AT_TSimpleType repeatType = new AT_TSimpleType(AT_TSimpleType.Type.Int32, true);

        // using manager min/max
        if (iMinMaxEnabled) {
            // Ranges are Integer pairs {min, max}; for example {1, 12} bounds the horizontal
            // format to 1 and 12, and the tool tip is built from those two formatted values.
            Integer[] repeatHorizontalRange = iManager.getMinMaxHorizontalRepeats();
            Integer[] repeatVerticalRange = iManager.getMinMaxVerticalRepeats();

            iRepeatHorizontal.setFormat(createBoundedFormat(repeatHorizontalRange, iRepeatFormat));
            iRepeatHorizontal.setToolTipText(
                    createMinMaxToolTipText(repeatHorizontalRange, (SN_TUnitFormat) iRepeatHorizontal.getFormat()));
            iRepeatHorizontal.setTypeInfo( repeatType );

            iRepeatVertical.setFormat(createBoundedFormat(repeatVerticalRange, iRepeatFormat));
            iRepeatVertical.setToolTipText(
                    createMinMaxToolTipText(repeatVerticalRange, (SN_TUnitFormat) iRepeatVertical.getFormat()));
            iRepeatVertical.setTypeInfo( repeatType );

		}
		else
		{
			iRepeatHorizontal.setFormat(iRepeatFormat);
			iRepeatVertical.setFormat(iRepeatFormat);
            iRepeatHorizontal.setToolTipText( null );
            iRepeatVertical.setToolTipText( null );
		}

        // The info fields keep the unbounded count format because they show the maximum itself.
        fRepeatHorizontalInfo.setFormat(iRepeatFormat);
        fRepeatVerticalInfo.setFormat(iRepeatFormat);
    }

    /**
     * Refreshes the read-only maximum values for both the repeat area and the repeat counts.
     */
    void updateInfo()
    {
        updateRepeatAreaInfo();
        updateRepeatInfo();
    }

    void setDFEWorkflowType(String aString)
    {
        iWorkflowType = aString;
        updateComponentProperties();
    }

    /**
     * Writes the upper bound, index 1 of each range, into the read-only width and length info
     * fields; for example a width range {10.0, 1600.0} sets "1600.0", which the field shows
     * through its distance format. A null range leaves the previous value in place.
     */
    private void updateRepeatAreaInfo()
    {
        Double[] aAvailableRepeatWidth = iManager.getMinMaxRepeatAreaWidth();
        Double[] aAvailableRepeatHeight = iManager.getMinMaxRepeatAreaLength();

        if (aAvailableRepeatWidth != null)
        {
            fRepeatAreaWidthInfo.setValue(aAvailableRepeatWidth[1].toString());
        }

        if (aAvailableRepeatHeight != null)
        {
            fRepeatAreaLengthInfo.setValue(aAvailableRepeatHeight[1].toString());
        }

    }

    /**
     * Same as updateRepeatAreaInfo for repeat counts: a range {1, 12} puts "12" into the read-only
     * count field.
     */
    private void updateRepeatInfo()
    {
        Integer[] aMinMaxHRepeats = iManager.getMinMaxHorizontalRepeats();
        Integer[] aMinMaxVRepeats = iManager.getMinMaxVerticalRepeats();

        if (aMinMaxHRepeats != null)
        {
            fRepeatHorizontalInfo.setValue(aMinMaxHRepeats[1].toString());
        }

        if (aMinMaxVRepeats != null)
        {
            fRepeatVerticalInfo.setValue(aMinMaxVRepeats[1].toString());
        }
    }

    /**
     * The manager's cell size is {width, length}; each number becomes a string and goes through
     * the distance format. With no cell size or no format, the heading, both texts and both icons
     * are cleared so that no stale size stays on screen.
     */
    private void updateCurrentCellSizeInfo()
    {
        double[] aCurentCellSize = iManager.getCurrentCellSize();

        if (aCurentCellSize != null && iDistanceFormat != null)
        {
            iOneUpSizeLabel.setText(Loc.translate("dfetaskpanel.label.oneupsize"));
            iCurrentCellWidthInfo.setText(iDistanceFormat.format(String.valueOf(aCurentCellSize[0])));
            iCurrentCellWidthInfo.setIcon(BG_TImageIcon.LoadImageFor("size-horizontal"));
            iCurrentCellLengthInfo.setText(iDistanceFormat.format(String.valueOf(aCurentCellSize[1])));
            iCurrentCellLengthInfo.setIcon(BG_TImageIcon.LoadImageFor("size-vertical"));
        }
        else
        {
            iOneUpSizeLabel.setText("");
            iCurrentCellWidthInfo.setText("");
            iCurrentCellWidthInfo.setIcon(null);
            iCurrentCellLengthInfo.setText("");
            iCurrentCellLengthInfo.setIcon(null);
        }
    }

    /**
     * Captions come from the static localized width and length strings; both labels are cleared
     * when the manager has no current repeat area.
     */
    private void updateCurrentRepeatAreaInfo()
    {
        double[] aCurrentRepeatArea = iManager.getCurrentRepeatArea();

        if (aCurrentRepeatArea != null && iDistanceFormat != null)
        {
            iCurrentRepeatWidthInfo
                    .setText(sWidthLoc + " " + iDistanceFormat.format(String.valueOf(aCurrentRepeatArea[0])));
            iCurrentRepeatLengthInfo
                    .setText(sLengthLoc + " " + iDistanceFormat.format(String.valueOf(aCurrentRepeatArea[1])));
        }
        else
        {
            iCurrentRepeatWidthInfo.setText("");
            iCurrentRepeatLengthInfo.setText("");
        }
    }

    /**
     * The title reads template size when the manager reports a selected template and grid size
     * otherwise. Values come from the current repeat area, with "--" when it is unavailable.
     */
    private void updateGridSizeInfo()
    {
        if (iManager.isTemplateSelected())
        {
            iGridSizeInfoTitle.setText(Loc.translate("dfetaskpanel.label.templatesize"));
        }
        else
        {
            iGridSizeInfoTitle.setText(Loc.translate("dfetaskpanel.label.gridsize"));
        }

        // The readout uses index 0 as width and index 1 as length, like the other area arrays from
        // the manager.
        double[] currentRepeatArea = iManager.getCurrentRepeatArea();

        if (currentRepeatArea != null && iDistanceFormat != null)
        {
            iGridWidthInfo.setValue(String.valueOf(currentRepeatArea[0]));
            iGridLengthInfo.setValue(String.valueOf(currentRepeatArea[1]));
        }
        else
        {
            iGridWidthInfo.setText("--");
            iGridLengthInfo.setText("--");
        }

    }

    /**
     * "--" is set directly as label text and is not stored as the label's value.
     */
    private void updateActualRepeatAreaInfo()
    {
        double[] actualRepeatArea = iManager.getActualRepeatArea();

        if (actualRepeatArea != null && iDistanceFormat != null)
        {
            iActualRepeatWidthInfo.setValue(String.valueOf(actualRepeatArea[0]));
            iActualRepeatLengthInfo.setValue(String.valueOf(actualRepeatArea[1]));
        }
        else
        {
            iActualRepeatWidthInfo.setText("--");
            iActualRepeatLengthInfo.setText("--");
        }
    }

    /**
     * Without template support only the "NoTemplate" card exists, so it is the one shown.
     * Otherwise a non-empty resolved template name selects the "Template" card.
     */
    private void updateCardPanel()
    {

        if (iTemplate == null)
        {
            ((CardLayout) iCardPanel.getLayout()).show(iCardPanel, "NoTemplate");
            return;
        }

        if (isTemplateSelected())
        {
            ((CardLayout) iCardPanel.getLayout()).show(iCardPanel, "Template");
        }
        else
        {
            ((CardLayout) iCardPanel.getLayout()).show(iCardPanel, "NoTemplate");
        }
    }

    /**
     * Reads the raw option; the "<dfe:FromDFETicket/>" marker is replaced by the ticket's own
     * "stepAndRepeatTemplateName", converted by the manager, but only once ticket parameters are
     * known. The result may be null.
     */
    private String getTemplateName()
    {
        String templateName = (String) iModel.getOption("stepAndRepeatTemplateName");

        if ("<dfe:FromDFETicket/>".equals(templateName) && iDFETicketParameters != null)
        {
            templateName = (String) DFE_TStepAndRepeatManager.convertDFETicketParameter(iDFETicketParameters
                    .get("stepAndRepeatTemplateName"));
        }

        return templateName;
    }

    /**
     * Null and empty names both count as no template; for example a ticket whose template name
     * converts to "" leaves the manual grid card showing.
     */
    private boolean isTemplateSelected()
    {
        String templateName = getTemplateName();
        return templateName != null && !templateName.isEmpty();
    }

    /**
     * Returns the passed format itself when bounds is null. Otherwise the bounds go onto a clone,
     * bounds[0] as minimum and bounds[1] as maximum, so the passed format, which unbounded fields
     * also use, gets no limits.
     */
    static SN_TUnitFormat createBoundedFormat(Number[] bounds, SN_TUnitFormat format)
    {
        SN_TUnitFormat boundedFormat;
        if (bounds != null)
        {
            boundedFormat = (SN_TUnitFormat) format.clone();
            boundedFormat.setMinimumValue(bounds[0]);
            boundedFormat.setMaximumValue(bounds[1]);
        }
        else
        {
            boundedFormat = format;
        }

        return boundedFormat;
    }

    /**
     * Returns "[" + formatted min + " .. " + formatted max + "]" using the field's own format, or
     * null, meaning no tool tip, when there are no bounds.
     */
    static String createMinMaxToolTipText(Number[] bounds, SN_TUnitFormat format)
    {
        String toolTipText = null;

        if (bounds != null)
        {
            toolTipText = "[" + format.format(bounds[0].toString()) + " .. " + format.format(bounds[1].toString())
                    + "]";
        }

        return toolTipText;
    }

    /**
     * Builds the panel, must be called at contruction time.
     */
    private void build()
    {
        // Manual grid pane: one-up size source, clipping, orientation, available repeat area,
        // repetition and gaps, in a GridBagLayout where REMAINDER constraints end each row.
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);

        // One smart-name model and button are shared by every template text field in this pane;
        // URL values are switched off on the model.
        SN_TModel smartModel = new SN_TModel();
        smartModel.SetURLAllowed(false);
        smartModel.SetTName(iTName);

        SN_TButton smartNamesButton = new SN_TButton(smartModel, false);

        // create components
        iStepAndRepeat = new TGC_TCheckBox(getModel(), Loc.translate("dfetaskpanel.label.stepandrepeat"),
                "stepAndRepeatActive");

        // The template combo and its info label exist only with a provider;
        // "JComponent.sizeVariant" set to "small" asks look-and-feels that honour it for a smaller
        // label.
        if (iTemplateProvider != null)
        {
            iTemplate = new TGC_TSmartCombo(getModel(), "stepAndRepeatTemplateName", iTemplateProvider, iTName);
            iTemplate.setColumns(10);

            iTemplateInfo = new JLabel();
            iTemplateInfo.putClientProperty("JComponent.sizeVariant", "small");

        }

        // Each "maximum"/"custom" combo decides in updateComponentProperties whether its editable
        // field or its read-only maximum field is visible.
        Vector avlrwcValues = new Vector(2);
        avlrwcValues.add("maximum");
        avlrwcValues.add("custom");
        String avlrwcNames[] = new String[2];
        avlrwcNames[0] = Loc.translate("dfetaskpanel.choice.substratewidth");
        avlrwcNames[1] = Loc.translate("dfetaskpanel.choice.custom");
        iRepeatAreaWidthSelection = new TGC_TComboBox(getModel(), "repeatAreaWidthSelection",
                avlrwcValues, avlrwcNames);

        iRepeatAreaWidth = new TGC_TFormattedTemplateTextField(true, getModel(), "repeatAreaWidth", smartModel, smartNamesButton, 0, 0);
        iRepeatAreaWidth.setFormat(iDistanceFormat);
        iRepeatAreaWidth.setColumns(15);
        // The info field gets the same format but stays disabled, so it only displays the
        // manager's maximum; its scroll pane is what gets added to the layout.
        fRepeatAreaWidthInfo = new SN_TFormattedTextField(smartModel, true, iDistanceFormat);
        fRepeatAreaWidthInfo.setColumns(15);
        fRepeatAreaWidthInfo.setEnabled(false);
        fRepeatAreaWidthInfo.GetScrollPane().setEnabled(false);
        fRepeatAreaWidthInfo.GetScrollPane().setVisible(false);

        Vector avlrlcValues = new Vector(2);
        avlrlcValues.add("maximum");
        avlrlcValues.add("custom");
        String avlrlcNames[] = new String[2];
        avlrlcNames[0] = Loc.translate("dfetaskpanel.choice.maxrepeatlength");
        avlrlcNames[1] = Loc.translate("dfetaskpanel.choice.custom");
        iRepeatAreaLengthSelection = new TGC_TComboBox(getModel(), "repeatAreaLengthSelection",
                avlrlcValues, avlrlcNames);

        iRepeatAreaLength = new TGC_TFormattedTemplateTextField(true, getModel(), "repeatAreaLength", smartModel, smartNamesButton, 0, 0);
        iRepeatAreaLength.setFormat(iDistanceFormat);
        iRepeatAreaLength.setColumns(15);
        fRepeatAreaLengthInfo = new SN_TFormattedTextField(smartModel, true, iDistanceFormat);
        fRepeatAreaLengthInfo.setColumns(15);
        fRepeatAreaLengthInfo.setEnabled(false);
        fRepeatAreaLengthInfo.GetScrollPane().setEnabled(false);
        fRepeatAreaLengthInfo.GetScrollPane().setVisible(false);

        // The margins button runs the action supplied by the caller and sits in the south strip.
        BG_TButton marginsButton = new BG_TButton(iMarginsAction);

        // The "repeatCellTrimBox" option is TRUE for the trim-box button and FALSE for the
        // media-box button; the two buttons are placed in separate rows of the one-up size block.
        Boolean srceValues[] = new Boolean[2];
        srceValues[0] = Boolean.TRUE;
        srceValues[1] = Boolean.FALSE;
        String srceNames[] = new String[2];
        srceNames[0] = Loc.translate("dfetaskpanel.label.trimbox");
        srceNames[1] = Loc.translate("dfetaskpanel.label.mediabox");
        iSizeRepeatCell = new TGC_TRadioGroup2(getModel(), "repeatCellTrimBox", srceValues, srceNames);
        iSizeRepeatCell.GetRadioButtons()[0].setOpaque(false);
        iSizeRepeatCell.GetRadioButtons()[1].setOpaque(false);

        TGC_TLabel labelRepeatUsing = new TGC_TLabel(Loc.translate("dfetaskpanel.label.repeatusing"));
        // Orientation values are the degree strings "0", "90", "180" and "270" stored in
        // "repeatCellOrientation"; the first is labelled with the localized none choice.
        Vector oriValues = new Vector(4);
        oriValues.add("0");
        oriValues.add("90");
        oriValues.add("180");
        oriValues.add("270");
        Vector oriNames = new Vector(oriValues.size());
        oriNames.add(Loc.translate("dfetaskpanel.choice.none"));
        oriNames.add(Loc.translate("dfetaskpanel.choice.90"));
        oriNames.add(Loc.translate("dfetaskpanel.choice.180"));
        oriNames.add(Loc.translate("dfetaskpanel.choice.270"));
        iRotation = new TGC_TSmartCombo(getModel(), "repeatCellOrientation", oriValues,
                (String[]) oriNames.toArray(new String[oriNames.size()]), iTName);
        iRotation.setColumns(25);

        TGC_TLabel labelOrientation = new TGC_TLabel(Loc.translate("dfetaskpanel.label.orientation"));

        iCurrentCellWidthInfo = new JLabel(BG_TImageIcon.LoadImageFor("size-horizontal"));
        iCurrentCellLengthInfo = new JLabel(BG_TImageIcon.LoadImageFor("size-vertical"));

        Vector avlhrcValues = new Vector(2);
        avlhrcValues.add("maximum");
        avlhrcValues.add("custom");
        String avlhrcNames[] = new String[2];
        avlhrcNames[0] = Loc.translate("dfetaskpanel.choice.max");
        avlhrcNames[1] = Loc.translate("dfetaskpanel.choice.custom");
        iRepeatHorizontalSelection = new TGC_TComboBox(getModel(), "repeatHorizontalSelection",
                avlhrcValues, avlhrcNames);
        iRepeatHorizontal = new TGC_TFormattedTemplateTextField(true, getModel(), "repeatHorizontal", smartModel, smartNamesButton, 0, 0);
        iRepeatHorizontal.setColumns(15);
        iRepeatHorizontal.setFormat(iRepeatFormat);
        fRepeatHorizontalInfo = new SN_TFormattedTextField(smartModel, true, iRepeatFormat);
        fRepeatHorizontalInfo.setColumns(15);
        fRepeatHorizontalInfo.setEnabled(false);
        fRepeatHorizontalInfo.GetScrollPane().setEnabled(false);
        fRepeatHorizontalInfo.GetScrollPane().setVisible(false);

        Vector avlvrcValues = new Vector(2);
        avlvrcValues.add("maximum");
        avlvrcValues.add("custom");
        String avlvrcNames[] = new String[2];
        avlvrcNames[0] = Loc.translate("dfetaskpanel.choice.max");
        avlvrcNames[1] = Loc.translate("dfetaskpanel.choice.custom");
        iRepeatVerticalSelection = new TGC_TComboBox(getModel(), "repeatVerticalSelection", avlvrcValues,
                avlvrcNames);
        iRepeatVertical = new TGC_TFormattedTemplateTextField(true, getModel(), "repeatVertical", smartModel, smartNamesButton, 0, 0);
        iRepeatVertical.setColumns(15);
        iRepeatVertical.setFormat(iRepeatFormat);

        fRepeatVerticalInfo = new SN_TFormattedTextField(smartModel, true, iRepeatFormat);
        fRepeatVerticalInfo.setColumns(15);
        fRepeatVerticalInfo.setEnabled(false);
        fRepeatVerticalInfo.GetScrollPane().setEnabled(false);
        fRepeatVerticalInfo.GetScrollPane().setVisible(false);

        // Gap and bleed fields are distance fields, so updateDistanceFormats reassigns their
        // format and type info.
        iGapHorizontal = new TGC_TFormattedTemplateTextField(true, getModel(), "gapHorizontal", smartModel, smartNamesButton, 0, 0);
        iGapHorizontal.setFormat(iDistanceFormat);
        iGapHorizontal.setColumns(15);
        iGapVertical = new TGC_TFormattedTemplateTextField(true, getModel(), "gapVertical", smartModel, smartNamesButton, 0, 0);
        iGapVertical.setFormat(iDistanceFormat);
        iGapVertical.setColumns(15);

        // Holds the horizontal gap field and, pushed right by weightx, the vertical-gap icon; the
        // vertical gap field follows in the outer row, so both gaps share one line.
        JPanel gapsPane = new JPanel(new GridBagLayout());
        gapsPane.setOpaque(false);

        GridBagConstraints gbc = new GridBagConstraints();

        gapsPane.add(iGapHorizontal, gbc);

        // Mutating gbc after the first add only affects later adds, because GridBagLayout stores
        // its own copy of the constraints for each component.
        gbc.insets.left = 5;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.EAST;

        JLabel gapsIcon = new JLabel(BG_TImageIcon.LoadImageFor("gap_vertical"));
        gapsIcon.setToolTipText(Loc.translate("dfetaskpanel.pp.gapv"));
        gapsPane.add(gapsIcon, gbc);

        iCurrentRepeatWidthInfo = new JLabel();
        iCurrentRepeatLengthInfo = new JLabel();

        JPanel repeatsInfoPanel = new JPanel();
        repeatsInfoPanel.setOpaque(false);
        repeatsInfoPanel.setLayout(new BoxLayout(repeatsInfoPanel, BoxLayout.X_AXIS));
        repeatsInfoPanel.add(iCurrentRepeatWidthInfo);
        repeatsInfoPanel.add(Box.createHorizontalStrut(5));
        repeatsInfoPanel.add(iCurrentRepeatLengthInfo);

        // The clip-on-trim-box check box and the bleed width share one row, with the bleed field
        // stretching to fill it.
        iClippingMaskActive = new TGC_TCheckBox(getModel(), Loc.translate("dfetaskpanel.chb.clipontrimbox"),
                "clippingMaskActive");

        iBleedWidth = new TGC_TFormattedTemplateTextField(true, getModel(), "widthBleed", smartModel, smartNamesButton, 0, 0);
        iBleedWidth.setFormat(iDistanceFormat);
        iBleedWidth.setColumns(15);

        JPanel pnClipping = new JPanel(new GridBagLayout());
        pnClipping.setOpaque(false);

        gbc = new GridBagConstraints();

        pnClipping.add(iClippingMaskActive, gbc);

        gbc.insets.left = 5;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        pnClipping.add(iBleedWidth, gbc);

        // The preview draws from the manager's geometry and receives model changes as a
        // property-change listener.
        iStepAndRepeatPreviewPanel = new DFE_TStepAndRepeatGridPreviewPanel(iManager);
        iStepAndRepeatPreviewPanel.setOpaque(false);

        // The template card and the no-template variable-data panel are built only with template
        // support; on macOS the template panel gets bottom padding equal to a drop-shadow border's
        // bottom inset.
        if (iTemplate != null)
        {
            iTemplateOptionsPanel = new TemplateOptionsPanel();
            iTemplateOptionsPanel.setOpaque(false);

            if (BG_TSystem.MAC_OS_X)
            {
                BG_TDropShadowBorder dropShadowBorder = new BG_TDropShadowBorder();

                Insets shadowInsets = dropShadowBorder.getBorderInsets(null);

                iTemplateOptionsPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, shadowInsets.bottom, 0));
            }

            iNoTemplateVariableDataOptionsPanel = new VariableDataOptionsPanel(iNoTemplateVariableDataOptionsModel);
            iNoTemplateVariableDataOptionsPanel.setOpaque(false);
            iNoTemplateVariableDataOptionsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        }

        // do a batch setting of properties. We'll create the constraints
        // that we'll need for layout purposes
        iRepeatAreaWidthSelection.setDisplayName(Loc.translate("dfetaskpanel.pp.availablerepeatwidthsel"));
        iRepeatAreaWidth.setDisplayName(Loc.translate("dfetaskpanel.pp.availablerepeatwidth"));
        iRepeatAreaLengthSelection.setDisplayName(Loc.translate("dfetaskpanel.pp.availablerepeatlengthsel"));
        iRepeatAreaLength.setDisplayName(Loc.translate("dfetaskpanel.pp.availablerepeatlength"));
        labelRepeatUsing.setLabelFor(iSizeRepeatCell.GetRadioButtons()[0]);
        labelOrientation.setDisplayName(Loc.translate("dfetaskpanel.pp.sandrrotation"));
        labelOrientation.setLabelFor(iRotation);
        iRepeatHorizontalSelection.setDisplayName(Loc.translate("dfetaskpanel.pp.repeathsel"));
        iRepeatHorizontal.setDisplayName(Loc.translate("dfetaskpanel.pp.repeath"));
        iRepeatVerticalSelection.setDisplayName(Loc.translate("dfetaskpanel.pp.repeatvsel"));
        iRepeatVertical.setDisplayName(Loc.translate("dfetaskpanel.pp.repeatv"));
        iGapHorizontal.setDisplayName(Loc.translate("dfetaskpanel.pp.gaph"));
        iGapVertical.setDisplayName(Loc.translate("dfetaskpanel.pp.gapv"));
        iBleedWidth.setDisplayName(Loc.translate("dfetaskpanel.pp.bleedwidth"));

        // Reusable constraint sets: labels anchor east, full fields end the row, fill variants
        // stretch horizontally. The clone() calls copy a base before altering it, so the base
        // stays unchanged for later rows.
        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.anchor = GridBagConstraints.EAST;
        labelConstraints.insets.top = 5;

        GridBagConstraints fieldFullConstraints = new GridBagConstraints();
        fieldFullConstraints.anchor = GridBagConstraints.WEST;
        fieldFullConstraints.gridwidth = GridBagConstraints.REMAINDER;
        fieldFullConstraints.insets.top = 5;

        fieldFullConstraints.insets.left = 5;

        GridBagConstraints fieldFillConstraints = (GridBagConstraints) fieldFullConstraints.clone();
        fieldFillConstraints.weightx = 1.0;
        fieldFillConstraints.fill = GridBagConstraints.HORIZONTAL;

        GridBagConstraints partialIconFieldConstraints = new GridBagConstraints();
        partialIconFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        partialIconFieldConstraints.insets.top = 5;
        partialIconFieldConstraints.insets.left = 5;

        GridBagConstraints separatorConstraints = new GridBagConstraints();
        separatorConstraints.weightx = 1.0;
        separatorConstraints.fill = GridBagConstraints.HORIZONTAL;
        separatorConstraints.gridwidth = GridBagConstraints.REMAINDER;
        separatorConstraints.insets.top = 10;
        separatorConstraints.insets.bottom = 5;

        GridBagConstraints labelFieldStartConstraints = new GridBagConstraints();
        labelFieldStartConstraints.anchor = GridBagConstraints.WEST;
        labelFieldStartConstraints.gridwidth = GridBagConstraints.REMAINDER;
        labelFieldStartConstraints.insets.top = 5;
        GridBagConstraints checkBoxFullGridBagConstraints = (GridBagConstraints) labelFieldStartConstraints
                .clone();
        checkBoxFullGridBagConstraints.gridwidth = 1;

        GridBagConstraints templateGBC = (GridBagConstraints) labelConstraints.clone();
        templateGBC.weightx = 1.0;
        templateGBC.insets.left = 10;

        // Without a template the check box ends the top row; with one, the check box, template
        // label, combo and info label share the row.
        JPanel topPanel = new JPanel(new GridBagLayout());
        topPanel.setOpaque(false);

        if (iTemplate == null)
        {
            topPanel.add(iStepAndRepeat, labelFieldStartConstraints);
        }
        else
        {
            topPanel.add(iStepAndRepeat, checkBoxFullGridBagConstraints);

            TGC_TLabel labelTemplate = new TGC_TLabel(Loc.translate("dfetaskpanel.label.template"));
            labelTemplate.setLabelFor(iTemplate);

            topPanel.add(labelTemplate, templateGBC);
            topPanel.add(iTemplate, partialIconFieldConstraints);

            GridBagConstraints templateInfoGBC = (GridBagConstraints) fieldFullConstraints.clone();
            templateInfoGBC.insets.left = 0;

            topPanel.add(iTemplateInfo, templateInfoGBC);
        }

        topPanel.add(BG_TSeparator.createGradientSeparator(), separatorConstraints);

        // One-up size block: a heading row, then the trim-box button beside the current cell width
        // and the media-box button beside the current cell length.
        JPanel oneUpCellSizeInfoPanel = new JPanel(new GridBagLayout());
        oneUpCellSizeInfoPanel.setOpaque(false);

        GridBagConstraints rowGBC = new GridBagConstraints();
        rowGBC.anchor = GridBagConstraints.WEST;
        rowGBC.weightx = 1.0;

        oneUpCellSizeInfoPanel.add(labelRepeatUsing, rowGBC);
        rowGBC.gridwidth = GridBagConstraints.REMAINDER;

        iOneUpSizeLabel = new JLabel(Loc.translate("dfetaskpanel.label.oneupsize"));
        oneUpCellSizeInfoPanel.add(iOneUpSizeLabel, rowGBC);

        GridBagConstraints sizeGBC = new GridBagConstraints();
        sizeGBC.anchor = GridBagConstraints.WEST;
        sizeGBC.weightx = 1.0;
        sizeGBC.insets.left = 10;
        sizeGBC.insets.top = 2;

        oneUpCellSizeInfoPanel.add(iSizeRepeatCell.GetRadioButtons()[0], sizeGBC);
        sizeGBC.gridwidth = GridBagConstraints.REMAINDER;
        oneUpCellSizeInfoPanel.add(iCurrentCellWidthInfo, sizeGBC);

        sizeGBC = new GridBagConstraints();
        sizeGBC.anchor = GridBagConstraints.WEST;
        sizeGBC.weightx = 1.0;
        sizeGBC.insets.left = 10;
        oneUpCellSizeInfoPanel.add(iSizeRepeatCell.GetRadioButtons()[1], sizeGBC);
        sizeGBC.gridwidth = GridBagConstraints.REMAINDER;
        oneUpCellSizeInfoPanel.add(iCurrentCellLengthInfo, sizeGBC);

        GridBagConstraints oneUpCellSizeInfoPanelGBC = new GridBagConstraints();
        oneUpCellSizeInfoPanelGBC.gridwidth = GridBagConstraints.REMAINDER;
        oneUpCellSizeInfoPanelGBC.weightx = 1.0;
        oneUpCellSizeInfoPanelGBC.fill = GridBagConstraints.HORIZONTAL;

        // The same constraint object is reused with a top inset set after this add, so only the
        // clipping row gets the extra space.
        panel.add(oneUpCellSizeInfoPanel, oneUpCellSizeInfoPanelGBC);
        oneUpCellSizeInfoPanelGBC.insets.top = 5;

        panel.add(pnClipping, oneUpCellSizeInfoPanelGBC);
        panel.add(labelOrientation, labelConstraints);
        panel.add(iRotation, fieldFillConstraints);

        panel.add(BG_TSeparator.createGradientSeparator(), separatorConstraints);

        // Each dimension row is icon, selection combo, editable field and read-only field; only
        // one of the last two is visible at a time.
        panel.add(new JLabel(Loc.translate("dfetaskpanel.label.availablerepeatarea")), labelFieldStartConstraints);
        JLabel widthImageLabel = new JLabel(BG_TImageIcon.LoadImageFor("size-horizontal"));
        widthImageLabel.setToolTipText(Loc.translate("dfetaskpanel.pp.availablerepeatwidth"));
        panel.add(widthImageLabel, labelConstraints);
        panel.add(iRepeatAreaWidthSelection, partialIconFieldConstraints);
        panel.add(iRepeatAreaWidth, fieldFillConstraints);
        panel.add(fRepeatAreaWidthInfo.GetScrollPane(), fieldFillConstraints);

        JLabel heightImageLabel = new JLabel(BG_TImageIcon.LoadImageFor("size-vertical"));
        heightImageLabel.setToolTipText(Loc.translate("dfetaskpanel.pp.availablerepeatlength"));
        panel.add(heightImageLabel, labelConstraints);
        panel.add(iRepeatAreaLengthSelection, partialIconFieldConstraints);
        panel.add(iRepeatAreaLength, fieldFillConstraints);
        panel.add(fRepeatAreaLengthInfo.GetScrollPane(), fieldFillConstraints);

        GridBagConstraints fieldStartConstraints = (GridBagConstraints) labelFieldStartConstraints.clone();
        fieldStartConstraints.insets.top = 10;
        panel.add(new JLabel(Loc.translate("dfetaskpanel.label.repetition")), fieldStartConstraints);

        JLabel repeatHCountIcon = new JLabel(BG_TImageIcon.LoadImageFor("step_hcount"));
        repeatHCountIcon.setToolTipText(Loc.translate("dfetaskpanel.tt.repeathcount"));
        panel.add(repeatHCountIcon, labelConstraints);
        panel.add(iRepeatHorizontalSelection, partialIconFieldConstraints);
        panel.add(iRepeatHorizontal, fieldFillConstraints);
        panel.add(fRepeatHorizontalInfo.GetScrollPane(), fieldFillConstraints);

        JLabel repeatVCountIcon = new JLabel(BG_TImageIcon.LoadImageFor("step_vcount"));
        repeatVCountIcon.setToolTipText(Loc.translate("dfetaskpanel.tt.repeatvcount"));
        panel.add(repeatVCountIcon, labelConstraints);
        panel.add(iRepeatVerticalSelection, partialIconFieldConstraints);
        panel.add(iRepeatVertical, fieldFillConstraints);
        panel.add(fRepeatVerticalInfo.GetScrollPane(), fieldFillConstraints);

        JLabel gapHIcon = new JLabel(BG_TImageIcon.LoadImageFor("gap_horizontal"));
        gapHIcon.setToolTipText(Loc.translate("dfetaskpanel.pp.gaph"));
        panel.add(gapHIcon, labelConstraints);
        panel.add(gapsPane, partialIconFieldConstraints);
        panel.add(iGapVertical, fieldFillConstraints);

        // Vertical glue takes the spare height so the rows stay packed at the top.
        GridBagConstraints filler = new GridBagConstraints();
        filler.weighty = 1.0;

        panel.add(Box.createVerticalGlue(), filler);

        // With template support, the manual settings and grid 0's variable-data options become two
        // tabs; without it the grid pane goes into the card directly.
        JPanel tabWrap = null;
        // With template support, the grid details and the variable data options are put in a tabbed pane.
        if (iNoTemplateVariableDataOptionsPanel != null)
        {
            panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            tabWrap = new JPanel(new BorderLayout());
            tabWrap.setOpaque(false);

            if (BG_TSystem.MAC_OS_X)
            {
                BG_TDropShadowBorder dropShadowBorder = new BG_TDropShadowBorder();
                Insets shadowInsets = dropShadowBorder.getBorderInsets(null);

                tabWrap.setBorder(BorderFactory.createEmptyBorder(17, 0, shadowInsets.bottom, 0));
            }
            else
            {
                tabWrap.setBorder(BorderFactory.createEmptyBorder(7, 0, 0, 0));
            }

            // Tab order matters: updateComponentProperties finds the variable-data tab by
            // component and falls back to the next index, wrapping to 0.
            iNoTemplateTabbedPane = new BG_TTabbedPane();
            iNoTemplateTabbedPane.addTab(Loc.translate("dfetaskpanel.tab.griddetails"), panel);
            iNoTemplateTabbedPane.addTab(Loc.translate("dfetaskpanel.tab.variabledata"),
                    iNoTemplateVariableDataOptionsPanel);
            tabWrap.add(iNoTemplateTabbedPane, BorderLayout.CENTER);
        }

        iCardPanel = new JPanel(new CardLayout());
        iCardPanel.setOpaque(false);

        // Top padding of 5 plus the check box's own top inset, used for both the bare grid pane
        // and the preview column.
        int extraTopSpace = 5 + iStepAndRepeat.getInsets().top;

        if (tabWrap == null)
        {
            panel.setBorder(BorderFactory.createEmptyBorder(extraTopSpace, 0, 0, 0));
            iCardPanel.add(panel, "NoTemplate");
        }
        else
            // There is a tabwrap...
        {
            iCardPanel.add(tabWrap, "NoTemplate");
        }

        // The "Template" card is only added when the template panel exists, matching
        // updateCardPanel's early return when iTemplate is null.
        if (iTemplateOptionsPanel != null)
        {
            iCardPanel.add(iTemplateOptionsPanel, "Template");
        }

        // Border layout: the top row north, the settings card east, the preview centre and the
        // readouts south.
        setLayout(new BorderLayout());
        add(topPanel, BorderLayout.NORTH);
        add(iCardPanel, BorderLayout.EAST);

        JPanel panelCentral = new JPanel(new BorderLayout());
        panelCentral.setOpaque(false);
        panelCentral.setBorder(BorderFactory.createEmptyBorder(extraTopSpace, 0, 0, 20));
        panelCentral.add(iStepAndRepeatPreviewPanel, BorderLayout.CENTER);

        if (!BG_TSystem.MAC_OS_X)
        {
            panelCentral.add(Box.createRigidArea(new Dimension(1, 1)), BorderLayout.SOUTH);
        }

        add(panelCentral, BorderLayout.CENTER);

        // bottom panel
        JPanel bottompanel = new JPanel(new GridBagLayout());
        // Grid size readout block: a title row, then the width and length labels, each on its own
        // row.
        bottompanel.setOpaque(false);
        bottompanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

        GridBagConstraints gridSizeInfoRowGBC = new GridBagConstraints();
        gridSizeInfoRowGBC.gridwidth = GridBagConstraints.REMAINDER;
        gridSizeInfoRowGBC.anchor = GridBagConstraints.WEST;

        // The title text is switched between grid size and template size by updateGridSizeInfo.
        iGridSizeInfoTitle = new JLabel(Loc.translate("dfetaskpanel.label.gridsize"));

        if (BG_TSystem.MAC_OS_X)
        {
            iGridSizeInfoTitle.setFont(iGridSizeInfoTitle.getFont().deriveFont(11f));
            iGridSizeInfoTitle.setForeground(new Color(35, 35, 35));
        }
        else
        {
            iGridSizeInfoTitle.setFont(iGridSizeInfoTitle.getFont().deriveFont(Font.BOLD));
        }

        gridSizeInfoRowGBC.insets.bottom = 3;
        bottompanel.add(iGridSizeInfoTitle, gridSizeInfoRowGBC);

        iGridWidthInfo = new FormattedLabel(iDistanceFormat);
        iGridWidthInfo.setIcon(BG_TImageIcon.LoadImageFor("size-horizontal"));

        iGridLengthInfo = new FormattedLabel(iDistanceFormat);
        iGridLengthInfo.setIcon(BG_TImageIcon.LoadImageFor("size-vertical"));

        gridSizeInfoRowGBC.insets.left = 3;
        gridSizeInfoRowGBC.insets.bottom = 1;

        bottompanel.add(iGridWidthInfo, gridSizeInfoRowGBC);
        bottompanel.add(iGridLengthInfo, gridSizeInfoRowGBC);

		// Actual repeat area block, built like the grid size block with its own title and two
		// formatted labels.
		JPanel actualRepeatInfoPanel = new JPanel(new GridBagLayout());
		actualRepeatInfoPanel.setOpaque(false);
		actualRepeatInfoPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

		GridBagConstraints actualRepeatInfoRowGBC = new GridBagConstraints();
		actualRepeatInfoRowGBC.gridwidth = GridBagConstraints.REMAINDER;
		actualRepeatInfoRowGBC.anchor = GridBagConstraints.WEST;

        JLabel actualRepeatPanelTitle = new JLabel(Loc.translate("dfetaskpanel.label.actualrepeatarea"));

        if (BG_TSystem.MAC_OS_X)
        {
            actualRepeatPanelTitle.setFont(actualRepeatPanelTitle.getFont().deriveFont(11f));
            actualRepeatPanelTitle.setForeground(new Color(35, 35, 35));
        }
        else
        {
            actualRepeatPanelTitle.setFont(actualRepeatPanelTitle.getFont().deriveFont(Font.BOLD));
        }

		actualRepeatInfoRowGBC.insets.bottom = 3;
		actualRepeatInfoPanel.add(actualRepeatPanelTitle, actualRepeatInfoRowGBC);

        iActualRepeatWidthInfo = new FormattedLabel(iDistanceFormat);
        iActualRepeatWidthInfo.setIcon(BG_TImageIcon.LoadImageFor("size-horizontal"));

        iActualRepeatLengthInfo = new FormattedLabel(iDistanceFormat);
        iActualRepeatLengthInfo.setIcon(BG_TImageIcon.LoadImageFor("size-vertical"));

        actualRepeatInfoRowGBC.insets.left = 3;
        actualRepeatInfoRowGBC.insets.bottom = 1;

        actualRepeatInfoPanel.add(iActualRepeatWidthInfo, actualRepeatInfoRowGBC);
        actualRepeatInfoPanel.add(iActualRepeatLengthInfo, actualRepeatInfoRowGBC);

        JPanel southPanel = new JPanel(new GridBagLayout());
        southPanel.setOpaque(false);

        GridBagConstraints southPanelGBC = new GridBagConstraints();
        southPanelGBC.weightx = 1;

        // separatorConstraints is reused from the grid pane; changing it now only affects the
        // south separator, because the earlier adds kept their own copies.
        separatorConstraints.weightx = 1.0;
        separatorConstraints.insets.bottom = 10;
        GridBagConstraints toolbarGBC = new GridBagConstraints();
        toolbarGBC.fill = GridBagConstraints.VERTICAL;

        southPanel.add(BG_TSeparator.createGradientSeparator(), separatorConstraints);
        southPanel.add(marginsButton, southPanelGBC);

        // The sections of the south strip are divided by a toolbar separator on macOS and by a
        // vertical separator elsewhere.
        if (BG_TSystem.MAC_OS_X)
        {
            JToolBar toolbar = new JToolBar();
            toolbar.setFloatable(false);
            toolbar.setOpaque(false);
            toolbar.addSeparator();

            southPanel.add(toolbar, toolbarGBC);
        }
        else
        {
            southPanel.add(new BG_TSeparator(SwingConstants.VERTICAL), toolbarGBC);
        }

        southPanel.add(bottompanel, southPanelGBC);

        if (BG_TSystem.MAC_OS_X)
        {
            JToolBar toolbar = new JToolBar();
            toolbar.setFloatable(false);
            toolbar.setOpaque(false);
            toolbar.addSeparator();

            southPanel.add(toolbar, toolbarGBC);
        }
        else
        {
            southPanel.add(new BG_TSeparator(SwingConstants.VERTICAL), toolbarGBC);
        }

        southPanel.add(actualRepeatInfoPanel, southPanelGBC);

        this.add(southPanel, BorderLayout.SOUTH);
    }

    /**
     * Updates the components depending on the stepAndRepeatActivated option.
     */
    private void updateComponentProperties()
    {
        // A missing "stepAndRepeatActive" option counts as off.
        Boolean stepAndRepeatAO = (Boolean) iModel.getOption("stepAndRepeatActive");

        boolean stepAndRepeatActivated = stepAndRepeatAO != null ? stepAndRepeatAO.booleanValue() : false;

        // Only runs while the panel itself is enabled, so a panel disabled by its caller keeps all
        // its controls disabled.
        if (isEnabled())
        {
            // setEnabled(false) would also clear this panel's own flag through super.setEnabled.
            // Re-enabling the panel right after keeps isEnabled() true, so the next call still
            // runs this block, and re-enabling the check box keeps step and repeat switchable back
            // on.
            setEnabled(stepAndRepeatActivated);
            super.setEnabled(true);
            iStepAndRepeat.setEnabled(true);

            // At this point the combo is enabled only when step and repeat is active, so in the
            // classic workflow the template name is cleared in the model and the combo locked only
            // in that state.
            if (iTemplate != null && iTemplate.isEnabled() && "classicWorkflow".equals(iWorkflowType))
            {
                iModel.setOption("stepAndRepeatTemplateName", "");
                iTemplate.update();
                iTemplate.setEnabled(false);
            }

            // With step and repeat off every other control was just disabled, so focus moves to
            // the check box.
            if (!stepAndRepeatActivated)
            {
                iStepAndRepeat.requestFocusInWindow();
            }
            // custom visibilities;
            String repeatAreaSwv = (String) iModel.getOption("repeatAreaWidthSelection");
            // For each of the four selections, "custom" shows the editable field and hides the
            // read-only maximum; any other value, null included, does the reverse.
            iRepeatAreaWidth.setVisible("custom".equals(repeatAreaSwv));
            fRepeatAreaWidthInfo.setVisible(!"custom".equals(repeatAreaSwv));

            String repeatAreaSlv = (String) iModel.getOption("repeatAreaLengthSelection");
            iRepeatAreaLength.setVisible("custom".equals(repeatAreaSlv));
            fRepeatAreaLengthInfo.setVisible(!"custom".equals(repeatAreaSlv));

            String multiplicitySh = (String) iModel.getOption("repeatHorizontalSelection");
            iRepeatHorizontal.setVisible("custom".equals(multiplicitySh));
            fRepeatHorizontalInfo.setVisible(!"custom".equals(multiplicitySh));

            String multiplicitySv = (String) iModel.getOption("repeatVerticalSelection");
            iRepeatVertical.setVisible("custom".equals(multiplicitySv));
            fRepeatVerticalInfo.setVisible(!"custom".equals(multiplicitySv));
        }

        // Runs whether or not the panel is enabled; the variable-data tab is enabled in every
        // workflow except "classicWorkflow".
        if (iNoTemplateTabbedPane != null && iNoTemplateVariableDataOptionsPanel != null)
        {
            boolean fullStepAndRepeatActivated = !"classicWorkflow".equals(iWorkflowType);
            int vdop = iNoTemplateTabbedPane.indexOfComponent(iNoTemplateVariableDataOptionsPanel);

            // if this tab is selected and needs to be disabled, select another one
            if (!fullStepAndRepeatActivated && vdop == iNoTemplateTabbedPane.getSelectedIndex())
            {
                int nextIndex = vdop + 1;
                if (nextIndex >= iNoTemplateTabbedPane.getTabCount())
                {
                    nextIndex = 0;
                }
                iNoTemplateTabbedPane.setSelectedIndex(nextIndex);
            }

            iNoTemplateTabbedPane.setEnabledAt(vdop, fullStepAndRepeatActivated);
        }
    }

    /**
     * Returns the grid Hashtable at the index in the model's "grids" Vector, growing the vector
     * first when needed; a null index returns null. A missing vector is created and stored in the
     * model, so even a read changes the model.
     */
    private Hashtable<String, Object> getGrid(Integer selectedGridIndex, TGF_TAbstractOptionsModel model)
    {
        Hashtable grid = null;

        if (selectedGridIndex != null)
        {
            Vector grids = (Vector) model.getOption("grids");
            if (grids == null)
            {
                grids = new Vector();
                model.setOption("grids", grids);
            }

            // Missing grids are appended as clones of the last grid, or of the default grid when
            // there is none; Hashtable.clone is shallow, so new tables share their value objects
            // with the source.
            if (selectedGridIndex >= grids.size())
            {
                // create new grids, copying the last existing one or the defaults
                int newGrids = selectedGridIndex - grids.size() + 1;

                Hashtable prevGrid;
                if (grids.size() <= 0)
                {
                    prevGrid = createDefaultGridOptions();

                }
                else
                {
                    prevGrid = (Hashtable) grids.get(grids.size() - 1);
                }

                // Choices are -1 for none followed by one-up positions. New grid k, counted by the
                // vector's size after adding it, takes choice k, capped at the last choice.
                // Example: empty vector, index 2 and choices {-1, 0, 1}: the three grids get 0, 1
                // and 1. With choices {-1} every new grid gets -1.
                Vector oneUps = new OneUpProvider(iManager.getMainOptionsModel()).getChoices(true);

                for (int i = 0; i < newGrids; i++)
                {
                    Hashtable grid1 = (Hashtable) prevGrid.clone();
                    grids.add(grid1);

                    // assign one-up in a sequential way
                    // must use oneUps.size -1 as the max index since 0 is reserved for the 'none' choice.
                    grid1.put("oneUpIndex", oneUps.get(Math.min(grids.size(), oneUps.size() - 1)));
                }
            }

            // The index is now within the vector, so this lookup cannot go out of range for
            // non-negative indices.
            grid = (Hashtable) grids.get(selectedGridIndex);
        }

        return grid;
    }

    /**
     * The grid-details tab is disabled when the resolved template name contains smart-name
     * templates, and enabled in every other case, including no template.
     */
    private void updateTemplateOptionsPanel()
    {
        iTemplateOptionsPanel.update();

        boolean enableGridOptions = true;

        if (isTemplateSelected() && SmartName.ContainsTemplates(getTemplateName()))
        {
            enableGridOptions = false;
        }

        iTemplateOptionsPanel.setGridOptionsEnabled(enableGridOptions);
    }

    /**
     * The info label is filled only for the ticket marker with known ticket parameters, showing
     * the resolved name in parentheses, or the localized none text when it resolves to an empty
     * string. Any other selection clears both text and border.
     */
    private void updateTemplateInfo()
    {
        String templateName = (String) iModel.getOption("stepAndRepeatTemplateName");

        if ("<dfe:FromDFETicket/>".equals(templateName) && iDFETicketParameters != null)
        {
            templateName = (String) DFE_TStepAndRepeatManager.convertDFETicketParameter(iDFETicketParameters
                    .get("stepAndRepeatTemplateName"));

            if ("".equals(templateName))
            {
                templateName = Loc.translate("dfetaskpanel.choice.none");
            }

            iTemplateInfo.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
            iTemplateInfo.setText("(" + templateName + ")");
        }
        else
        {
            iTemplateInfo.setBorder(null);
            iTemplateInfo.setText("");
        }
    }

    /**
     * Returns false only when a concrete template, meaning a name that is not a smart-name
     * template, is selected and the manager has no properties or no grids for it; every other
     * case, including no template support, counts as available.
     */
    boolean isTemplateAvailable()
    {
        boolean result = true;

        if (iTemplate != null && isTemplateSelected())
        {
            // get template name
            String selectedTemplate = getTemplateName();

            if (!SmartName.ContainsTemplates(selectedTemplate))
            {
                DFE_ISnRTemplate currentTemplate = iManager.getTemplateProperties(selectedTemplate);

                if (currentTemplate == null || currentTemplate.getGrids().size() <= 0)
                {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Defaults for a first grid: fill from the top left by column over the complete job, block and
     * gap size "1.0", gaps off, and oneUpIndex -1, which getGrid overwrites right after cloning.
     */
    private static Hashtable<String, Object> createDefaultGridOptions()
    {
        Hashtable ret = new Hashtable();
        ret.put("fillingStartPoint", "topLeft");
        ret.put("fillingStartDirection", "column");
        ret.put("fillingMode", "job");
        ret.put("fillingBlockSize", "1.0");
        ret.put("fillingBlockUnit", "job");
        ret.put("fillingGapsActivated", Boolean.FALSE);
        ret.put("fillingGapSize", "1.0");
        ret.put("fillingGapUnit", "row");
        ret.put("oneUpIndex", Integer.valueOf(-1));
        return ret;
    }

    /**
     * Keeps listener registration tied to the component hierarchy; added and removed sets are
     * symmetric.
     */
    private class AncestorHandler implements AncestorListener
    {
        @Override
        public void ancestorAdded(AncestorEvent aAncestorEvent)
        {
            // The preview listens to the model directly; the selected-grid handler links the grid
            // combo and the preview in both directions.
            iModel.addPropertyChangeListener(iStepAndRepeatOptionChangeHandler);
            iModel.addPropertyChangeListener(iStepAndRepeatPreviewPanel);
            if (iTemplateOptionsPanel != null)
            {
                iTemplateOptionsPanel.iGridSelectionModel.addPropertyChangeListener(
                        "selectedGrid", iSelectedGridChangeHandler);
                iStepAndRepeatPreviewPanel.addPropertyChangeListener(
                        "selectedGrid", iSelectedGridChangeHandler);
            }
        }

        @Override
        public void ancestorRemoved(AncestorEvent aAncestorEvent)
        {
            iModel.removePropertyChangeListener(iStepAndRepeatOptionChangeHandler);
            iModel.removePropertyChangeListener(iStepAndRepeatPreviewPanel);
            if (iTemplateOptionsPanel != null)
            {
                iTemplateOptionsPanel.iGridSelectionModel.removePropertyChangeListener(
                        "selectedGrid", iSelectedGridChangeHandler);
                iStepAndRepeatPreviewPanel.removePropertyChangeListener(
                        "selectedGrid", iSelectedGridChangeHandler);
            }
        }

        @Override
        public void ancestorMoved(AncestorEvent aAncestorEvent)
        {

        }
    }

    /**
     * Any model property change refreshes enablement, readouts, repeat formats and the card
     * choice; the template info label only reacts when the template name itself changes.
     */
    private class StepAndRepeatOptionChangeHandler implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent aEvent)
        {
            updateComponentProperties();
            updateCurrentCellSizeInfo();
            updateCurrentRepeatAreaInfo();
            updateGridSizeInfo();
            updateActualRepeatAreaInfo();
            updateRepeatFormats();
            updateCardPanel();

            if (iTemplateOptionsPanel != null)
            {
                updateTemplateOptionsPanel();
            }

            if ("stepAndRepeatTemplateName".equals(aEvent.getPropertyName()) && iTemplateInfo != null)
            {
                updateTemplateInfo();
            }

        }
    }

    /**
     * Keeps the selected grid in step between the template card's grid combo and the preview.
     */
    private class SelectedGridChangeHandler implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent aEvent)
        {
            // Only numeric new values are handled; a selection from the preview is written into
            // the template card's selection model and the card is refreshed, while a change from
            // the selection model is sent to the preview as an int index.
            if (aEvent.getNewValue() instanceof Number)
            {
                if (aEvent.getSource() == iStepAndRepeatPreviewPanel)
                {
                    if (iTemplateOptionsPanel != null)
                    {
                        iTemplateOptionsPanel.iGridSelectionModel.setOption("selectedGrid", aEvent.getNewValue());
                        updateTemplateOptionsPanel();
                    }
                }
                else
                {
                    iStepAndRepeatPreviewPanel.update(((Number) aEvent.getNewValue()).intValue());
                }
            }
        }
    }

    /**
     * Template card: grid number and one-up combos above two tabs, one with the chosen template
     * grid's details and one with editable variable-data options. Three models cooperate:
     * iGridSelectionModel holds "selectedGrid", iGridsOptionsModel points at that grid's table in
     * the task model's "grids", and iOneUpIndexModel at the same-indexed table in the main options
     * model, where the one-up choice is kept.
     */
    private class TemplateOptionsPanel extends JPanel implements BG_IFreeable
    {
        public TemplateOptionsPanel()
        {
            super(new BorderLayout());
            iGridSelectionModel = new TGF_TSimpleOptionsModel();
            iGridsOptionsModel = new GridsOptionsModel(new Hashtable());
            iOneUpIndexModel = new GridsOptionsModel(new Hashtable());
            iOneUpProvider = new OneUpProvider(iManager.getMainOptionsModel());

            // initializeDefaults runs before the selection listener is added, so setting grid 0
            // here triggers no refresh.
            initializeDefaults();
            build();

            // Changing the selected grid reloads both the template grid details and the two
            // per-grid option tables.
            iGridSelectionModel.addPropertyChangeListener("selectedGrid",
                    new PropertyChangeListener()
                    {
                        @Override
                        public void propertyChange(PropertyChangeEvent aEvent)
                        {
                            updateGridDetails();
                            updateGridOptions();
                        }
                    });

            // Edits to the variable-data options or to the one-up choice refresh the preview and
            // reapply the variable-data rules.
            iGridsOptionsModel.addOptionChangeListener(new TGF_IOptionChangeListener()
            {
                public void optionChange(TGF_TOptionChangeEvent aEvent)
                {
                    iStepAndRepeatPreviewPanel.propertyChange(null);
                    iVariableDataOptionsPanel.update();
                }
            });

            iOneUpIndexModel.addOptionChangeListener(new TGF_IOptionChangeListener()
            {
                public void optionChange(TGF_TOptionChangeEvent aEvent)
                {
                    iStepAndRepeatPreviewPanel.propertyChange(null);
                    iVariableDataOptionsPanel.update();
                }
            });

        }

        private TGF_TSimpleOptionsModel iGridSelectionModel;
        private TGF_TOptionsAdapter iGridsOptionsModel;
        private TGF_TOptionsAdapter iOneUpIndexModel;
        private TGC_TComboBox iSelectedGrid;
        private TGC_TComboBox iOneUp;
        private OneUpProvider iOneUpProvider;

        private GridDetailsPanel iGridDetailsPanel;
        private VariableDataOptionsPanel iVariableDataOptionsPanel;
        private JTabbedPane iTabbedPane;

        public void BGFree()
        {
            iOneUp.BGFree();
            iVariableDataOptionsPanel.BGFree();
        }

        private void initializeDefaults()
        {
            iGridSelectionModel.setOption("selectedGrid", 0);
        }

        private void build()
        {
            // Starts with a single choice; updateSelectedGrid replaces the choices with one per
            // grid, and public-parameter support is switched off for this combo.
            iSelectedGrid = new TGC_TComboBox(iGridSelectionModel, "selectedGrid",
                    new Vector(Arrays.asList(new Integer[]
                            {
                                    1
                            })), new String[]
                            {
                                    "1"
                            });

            iSelectedGrid.setAllowPublicParameterSupport(false);

            // One-up choices come from the main options model: -1 for none, then one-up positions
            // ordered by input file index.
            iOneUp = new TGC_TComboBox(iOneUpIndexModel, "oneUpIndex", iOneUpProvider.getChoices(true),
                    iOneUpProvider.getLocalizedChoices(true));

            iGridDetailsPanel = new GridDetailsPanel();
            iGridDetailsPanel.setOpaque(false);
            iGridDetailsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            iVariableDataOptionsPanel = new VariableDataOptionsPanel(iGridsOptionsModel);
            iVariableDataOptionsPanel.setOpaque(false);
            iVariableDataOptionsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            GridBagConstraints labelLayoutConstraints = new GridBagConstraints();
            labelLayoutConstraints.anchor = GridBagConstraints.LINE_END;
            labelLayoutConstraints.insets.right = 5;
            labelLayoutConstraints.insets.bottom = 5;

            GridBagConstraints fieldLayoutConstraints = new GridBagConstraints();
            fieldLayoutConstraints.gridwidth = GridBagConstraints.REMAINDER;
            fieldLayoutConstraints.anchor = GridBagConstraints.LINE_START;
            fieldLayoutConstraints.insets.bottom = 5;

            JPanel selectedGridPanel = new JPanel(new GridBagLayout());
            selectedGridPanel.setOpaque(false);
            selectedGridPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
            selectedGridPanel.add(new JLabel(Loc.translate("dfetaskpanel.label.grid")), labelLayoutConstraints);
            selectedGridPanel.add(iSelectedGrid, fieldLayoutConstraints);

            JPanel oneUpPanel = new JPanel(new GridBagLayout());
            oneUpPanel.setOpaque(false);
            oneUpPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 0, 0));
            TGC_TLabel oneUpLabel = new TGC_TLabel(Loc.translate("dfetaskpanel.label.oneup"));
            oneUpPanel.add(oneUpLabel, labelLayoutConstraints);
            oneUpPanel.add(iOneUp, fieldLayoutConstraints);
            oneUpLabel.setLabelFor(iOneUp);

            JPanel layoutPanel = new JPanel(new BorderLayout());
            layoutPanel.setOpaque(false);
            layoutPanel.add(selectedGridPanel, BorderLayout.BEFORE_LINE_BEGINS);
            layoutPanel.add(oneUpPanel, BorderLayout.AFTER_LINE_ENDS);

            iTabbedPane = new BG_TTabbedPane();
            iTabbedPane.addTab(Loc.translate("dfetaskpanel.tab.griddetails"), iGridDetailsPanel);
            iTabbedPane.addTab(Loc.translate("dfetaskpanel.tab.variabledata"), iVariableDataOptionsPanel);

            add(layoutPanel, BorderLayout.BEFORE_FIRST_LINE);
            add(iTabbedPane, BorderLayout.CENTER);
        }

        /**
         * Choices are rebuilt first so the selection is clamped before details and option tables
         * are read for it.
         */
        private void update()
        {
            updateSelectedGrid();
            updateGridDetails();
            updateGridOptions();
        }

        private void updateDistanceFormats()
        {
            iGridDetailsPanel.updateDistanceFormats();
        }

        /**
         * The grid count defaults to 1; for a smart-name template it is the number of one-ups in
         * the main model, for a concrete template the number of its grids. Choices are 0-based
         * values with 1-based labels: three grids give values 0, 1, 2 labelled "1", "2", "3".
         */
        private void updateSelectedGrid()
        {
            int gridCount = 1;

            if (isTemplateSelected())
            {
                String selectedTemplate = getTemplateName();

                if (SmartName.ContainsTemplates(selectedTemplate))
                {
                    Vector oneUpModels =
                            (Vector) iManager.getMainOptionsModel().getOption("OneUps");

                    if (oneUpModels != null)
                    {
                        gridCount = oneUpModels.size();
                    }
                }
                else
                {
                    DFE_ISnRTemplate currentTemplate = iManager.getTemplateProperties(selectedTemplate);

                    if (currentTemplate != null && currentTemplate.getGrids().size() > 0)
                    {
                        gridCount = currentTemplate.getGrids().size();
                    }
                }
            }

            // set grids
            Vector choices = new Vector(gridCount);
            String[] localizedChoices = new String[gridCount];
            for (int i = 0; i < gridCount; i++)
            {
                int index = i;
                choices.add(Integer.valueOf(index));
                localizedChoices[i] = String.valueOf(index + 1);
            }

            iSelectedGrid.SetChoices(choices, localizedChoices);

            // update selected grid option if needed
            Integer index = (Integer) iGridSelectionModel.getOption("selectedGrid");

            // A missing or out-of-range selection falls back to grid 0; for example a selection of
            // 4 with 3 grids becomes 0.
            if (index == null || index >= gridCount)
            {
                iGridSelectionModel.setOption("selectedGrid", Integer.valueOf(0));
            }

            iSelectedGrid.update();
        }

        /**
         * Looks up the template's grid at the selected index. No template, no properties, or an
         * index outside the grid list leaves the details panel showing what it had before.
         */
        private void updateGridDetails()
        {
            Integer index = (Integer) iGridSelectionModel.getOption("selectedGrid");

            if (index == null)
            {
                return;
            }

            DFE_ISnRTemplate currentTemplate = null;

            if (isTemplateSelected())
            {
                currentTemplate = iManager.getTemplateProperties(getTemplateName());
            }

            DFE_ISnRGrid grid = null;

            if (currentTemplate != null)
            {
                ArrayList grids = new ArrayList(currentTemplate.getGrids());

                if (index >= 0 && index < grids.size())
                {
                    grid = (DFE_ISnRGrid) grids.get(index);
                }
            }

            if (grid != null)
            {
                iGridDetailsPanel.iGridDetailsModel.setGrid(grid);
                iGridDetailsPanel.update();
            }
        }

        private void updateGridOptions()
        {
            Integer index = (Integer) iGridSelectionModel.getOption("selectedGrid");

            if (index == null)
            {
                return;
            }

            // Both per-grid tables are fetched through getGrid, which grows each "grids" vector
            // when the index is past its end, so selecting a grid creates its settings in both
            // models.
            iGridsOptionsModel.setOptions(getGrid(index, iModel));

            iOneUpIndexModel.setOptions(getGrid(index, iManager.getMainOptionsModel()));

            // One-up choices and labels are rebuilt from the main model's current one-ups before
            // the combo reloads its value.
            iOneUp.SetChoices(iOneUpProvider.getChoices(false), iOneUpProvider.getLocalizedChoices(false));

            iOneUp.update();
            iVariableDataOptionsPanel.update();
        }

        /**
         * Tab 0 is grid details; when it is about to be disabled while selected, tab 1 (variable
         * data) is selected first, so the current tab is never a disabled one.
         */
        private void setGridOptionsEnabled(boolean aEnabled)
        {
            if (!aEnabled && iTabbedPane.getSelectedIndex() == 0)
            {
                iTabbedPane.setSelectedIndex(1);
            }

            iTabbedPane.setEnabledAt(0, aEnabled);
        }

    }

    /**
     * Read-only view of one template grid; every value label is bound by option name to
     * GridDetailsModel, which reads the grid through its getters.
     */
    private class GridDetailsPanel extends JPanel
    {
        public GridDetailsPanel()
        {
            super(new BorderLayout());
            iGridDetailsModel = new GridDetailsModel();

            build();
        }

        private GridDetailsModel iGridDetailsModel;
        private JLabel iOrientation;
        private TGC_TLabel iCellWidth;
        private TGC_TLabel iCellHeight;
        private JLabel iClipOnTrimBox;
        private TGC_TLabel iBleed;
        private TGC_TLabel iRepetitionHorizontal;
        private TGC_TLabel iRepetitionVertical;
        private TGC_TLabel iGapHorizontal;
        private TGC_TLabel iGapVertical;
        private TGC_TLabel iGridWidth;
        private TGC_TLabel iGridHeight;

        private void build()
        {
            iOrientation = new JLabel(BG_TImageIcon.LoadImageFor("orientation_" + 0));
            iCellWidth = new TGC_TLabel(iGridDetailsModel, "RepeatCellWidth", iDistanceFormat);
            iCellWidth.setIcon(BG_TImageIcon.LoadImageFor("size-horizontal"));
            iCellHeight = new TGC_TLabel(iGridDetailsModel, "RepeatCellHeight", iDistanceFormat);
            iCellHeight.setIcon(BG_TImageIcon.LoadImageFor("size-vertical"));
            iClipOnTrimBox = new JLabel(Loc.translate("dfetaskpanel.label.yeswithbleedof"));
            iBleed = new TGC_TLabel(iGridDetailsModel, "Bleed", iDistanceFormat);
            // Repeat counts are shown with no format, as the model's string values.
            iRepetitionHorizontal =
                    new TGC_TLabel(iGridDetailsModel, "NumberOfHorizontalRepeats", null);
            JPanel wrapPanel = new JPanel(new GridBagLayout());
            wrapPanel.setOpaque(false);
            iRepetitionVertical =
                    new TGC_TLabel(iGridDetailsModel, "NumberOfVerticalRepeats", null);
            JPanel wrapPanel2 = new JPanel(new GridBagLayout());
            wrapPanel2.setOpaque(false);
            iGapHorizontal = new TGC_TLabel(iGridDetailsModel, "HorizontalGap", iDistanceFormat);
            JPanel wrapPanel3 = new JPanel(new GridBagLayout());
            wrapPanel3.setOpaque(false);
            iGapVertical = new TGC_TLabel(iGridDetailsModel, "VerticalGap", iDistanceFormat);
            JPanel wrapPanel4 = new JPanel(new GridBagLayout());
            wrapPanel4.setOpaque(false);
            iGridWidth = new TGC_TLabel(iGridDetailsModel, "GridWidth", iDistanceFormat);
            iGridWidth.setIcon(BG_TImageIcon.LoadImageFor("size-horizontal"));
            iGridHeight = new TGC_TLabel(iGridDetailsModel, "GridHeight", iDistanceFormat);
            iGridHeight.setIcon(BG_TImageIcon.LoadImageFor("size-vertical"));

            GridBagConstraints labelLayoutConstraints = new GridBagConstraints();
            labelLayoutConstraints.anchor = GridBagConstraints.LINE_END;
            labelLayoutConstraints.insets.right = 5;
            labelLayoutConstraints.insets.bottom = 5;
            labelLayoutConstraints.weightx = 0.5;

            GridBagConstraints iconLabelLayoutConstraints = new GridBagConstraints();
            iconLabelLayoutConstraints.insets.right = 5;
            iconLabelLayoutConstraints.insets.bottom = 5;

            GridBagConstraints fieldLayoutConstraints = new GridBagConstraints();
            fieldLayoutConstraints.gridwidth = GridBagConstraints.REMAINDER;
            fieldLayoutConstraints.anchor = GridBagConstraints.LINE_START;
            fieldLayoutConstraints.insets.bottom = 5;
            fieldLayoutConstraints.weightx = 0.5;

            GridBagConstraints fullLayoutConstraints = new GridBagConstraints();
            fullLayoutConstraints.gridwidth = GridBagConstraints.REMAINDER;
            fullLayoutConstraints.weightx = 1.0;
            fullLayoutConstraints.fill = GridBagConstraints.HORIZONTAL;
            fullLayoutConstraints.insets = new Insets(5, 0, 10, 0);

            GridBagConstraints weirdLayoutConstraints = new GridBagConstraints();
            // The icon's right inset equals the repetition label's icon-text gap, so each icon
            // sits as far from its value as a label's own icon would.
            weirdLayoutConstraints.insets.right = iRepetitionHorizontal.getIconTextGap();

            JLabel imageLabel = new JLabel(BG_TImageIcon.LoadImageFor("step_hcount"));
            wrapPanel.add(imageLabel, weirdLayoutConstraints);
            wrapPanel.add(iRepetitionHorizontal, new GridBagConstraints());

            JLabel imageLabel2 = new JLabel(BG_TImageIcon.LoadImageFor("step_vcount"));
            wrapPanel2.add(imageLabel2, weirdLayoutConstraints);
            wrapPanel2.add(iRepetitionVertical, new GridBagConstraints());

            // give both icons the same width so the values line up
            int width = Math.max(imageLabel.getPreferredSize().width, imageLabel2.getPreferredSize().width);
            imageLabel.setPreferredSize(new Dimension(width, imageLabel.getPreferredSize().height));
            imageLabel2.setPreferredSize(new Dimension(width, imageLabel2.getPreferredSize().height));

            JLabel imageLabel3 = new JLabel(BG_TImageIcon.LoadImageFor("gap_horizontal"));
            wrapPanel3.add(imageLabel3, weirdLayoutConstraints);
            wrapPanel3.add(iGapHorizontal, new GridBagConstraints());

            JLabel imageLabel4 = new JLabel(BG_TImageIcon.LoadImageFor("gap_vertical"));
            wrapPanel4.add(imageLabel4, weirdLayoutConstraints);
            wrapPanel4.add(iGapVertical, new GridBagConstraints());

            // give both icons the same width so the values line up
            int width2 = Math.max(imageLabel3.getPreferredSize().width, imageLabel4.getPreferredSize().width);
            imageLabel3.setPreferredSize(new Dimension(width2, imageLabel3.getPreferredSize().height));
            imageLabel4.setPreferredSize(new Dimension(width2, imageLabel4.getPreferredSize().height));

            // Rows: orientation, cell size, clipping with bleed, repetition, gaps and grid size,
            // with separators between the groups.
            JPanel iGridDetailsPanel = new JPanel(new GridBagLayout());
            iGridDetailsPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
            iGridDetailsPanel.setOpaque(false);

            iGridDetailsPanel.add(new JLabel(Loc.translate("dfetaskpanel.label.orientation")), labelLayoutConstraints);
            iGridDetailsPanel.add(iOrientation, fieldLayoutConstraints);
            iGridDetailsPanel.add(BG_TSeparator.createGradientSeparator(), fullLayoutConstraints);
            iGridDetailsPanel.add(new JLabel(Loc.translate("dfetaskpanel.label.cellsize")), labelLayoutConstraints);
            iGridDetailsPanel.add(iCellWidth, fieldLayoutConstraints);
            iGridDetailsPanel.add(Box.createRigidArea(new Dimension(1, 1)), labelLayoutConstraints);
            iGridDetailsPanel.add(iCellHeight, fieldLayoutConstraints);
            iGridDetailsPanel.add(new JLabel(Loc.translate("dfetaskpanel.label.clipontrimbox")), labelLayoutConstraints);
            iGridDetailsPanel.add(iClipOnTrimBox, iconLabelLayoutConstraints);
            iGridDetailsPanel.add(iBleed, fieldLayoutConstraints);
            iGridDetailsPanel.add(new JLabel(Loc.translate("dfetaskpanel.label.repetition")), labelLayoutConstraints);
            iGridDetailsPanel.add(wrapPanel, fieldLayoutConstraints);
            iGridDetailsPanel.add(Box.createRigidArea(new Dimension(1, 1)), labelLayoutConstraints);
            iGridDetailsPanel.add(wrapPanel2, fieldLayoutConstraints);
            iGridDetailsPanel.add(new JLabel(Loc.translate("dfetaskpanel.label.gaps")), labelLayoutConstraints);
            iGridDetailsPanel.add(wrapPanel3, fieldLayoutConstraints);
            iGridDetailsPanel.add(Box.createRigidArea(new Dimension(1, 1)), labelLayoutConstraints);
            iGridDetailsPanel.add(wrapPanel4, fieldLayoutConstraints);
            iGridDetailsPanel.add(BG_TSeparator.createGradientSeparator(), fullLayoutConstraints);
            iGridDetailsPanel.add(new JLabel(Loc.translate("dfetaskpanel.label.gridsize")), labelLayoutConstraints);
            iGridDetailsPanel.add(iGridWidth, fieldLayoutConstraints);
            iGridDetailsPanel.add(Box.createRigidArea(new Dimension(1, 1)), labelLayoutConstraints);
            iGridDetailsPanel.add(iGridHeight, fieldLayoutConstraints);

            add(iGridDetailsPanel, BorderLayout.BEFORE_FIRST_LINE);
        }

        private void update()
        {
            Object rotOption = iGridDetailsModel.getOption("Rotation");
            if (rotOption instanceof String)
            {
                // Rotation arrives as a string quarter-turn count multiplied by 90 for the image
                // name: "1" loads "orientation_90" and "2" loads "orientation_180". A missing
                // rotation keeps the current icon.
                iOrientation
                        .setIcon(BG_TImageIcon.LoadImageFor("orientation_" + (Integer.valueOf((String) rotOption) * 90)));
            }

            iCellWidth.update();
            iCellHeight.update();

            // Bleed is shown only when clipping is on; a missing ClipOnTrimBox value leaves the
            // previous text and bleed visibility.
            Object clipOnTrimb = iGridDetailsModel.getOption("ClipOnTrimBox");
            if (clipOnTrimb instanceof Boolean)
            {
                if (((Boolean) clipOnTrimb).booleanValue())
                {
                    iClipOnTrimBox.setText(Loc.translate("dfetaskpanel.label.yeswithbleedof"));
                    iBleed.setVisible(true);
                }
                else
                {
                    iClipOnTrimBox.setText(Loc.translate("dfetaskpanel.label.no"));
                    iBleed.setVisible(false);
                }
            }
            iBleed.update();

            iRepetitionHorizontal.update();
            iRepetitionVertical.update();
            iGapHorizontal.update();
            iGapVertical.update();
            iGridWidth.update();
            iGridHeight.update();
        }

        /**
         * Called from updateDistanceFormats so the grid-detail distances use the same unit as the
         * editable fields.
         */
        private void updateDistanceFormats()
        {
            iCellWidth.setFormat(iDistanceFormat);
            iCellHeight.setFormat(iDistanceFormat);
            iBleed.setFormat(iDistanceFormat);
            iGapHorizontal.setFormat(iDistanceFormat);
            iGapVertical.setFormat(iDistanceFormat);
            iGridWidth.setFormat(iDistanceFormat);
            iGridHeight.setFormat(iDistanceFormat);
        }
    }

    /**
     * Options adapter over one grid Hashtable; setOptions switches it to another grid's table. Its
     * public-parameter view is an adapter over the task model's public parameters with the
     * "grids[0]/" prefix.
     */
    private class GridsOptionsModel extends TGF_TOptionsAdapter
    {
        public GridsOptionsModel(Hashtable<String, Object> aOptions)
        {
            super(aOptions);
            iPublicParametersModelAdapter =
                    new TGFS_TPublicParametersModelAdapter(iModel.getPublicParametersModel(), "grids[0]/");

        }

        /**
         * Returns the PublicParameters model for this model.
         */
        public TGFS_TPublicParametersModel getPublicParametersModel()
        {
            return iPublicParametersModelAdapter;
        }

        /** The adapted public parameters model. */
        private TGFS_TPublicParametersModelAdapter iPublicParametersModelAdapter;

    }

    /**
     * Read-only options view of a DFE_ISnRGrid; writes are ignored and return null.
     */
    private class GridDetailsModel implements TGF_IOptions
    {
        private DFE_ISnRGrid iGrid;

        @Override
        public Object setOption(String anOption, Object aValue)
        {
            return null;
        }

        @Override
        public Object getOption(String anOption)
        {
            // Until setGrid is called every option reads as null.
            if (iGrid == null)
            {
                return null;
            }

            Object result = null;

            if ("ClipOnTrimBox".equals(anOption))
            {
                // Returned as a Boolean rather than a string, which GridDetailsPanel.update tests
                // with instanceof Boolean.
                return iGrid.isClipOnTrimBox();
            }
            else if ("GridWidth".equals(anOption))
            {
                // Width is the left boundary minus the right boundary and height the top minus the
                // bottom, each returned as a string.
                return String.valueOf(iGrid.getLeftBoundary() - iGrid.getRightBoundary());
            }
            else if ("GridHeight".equals(anOption))
            {
                return String.valueOf(iGrid.getTopBoundary() - iGrid.getBottomBoundary());
            }

            // other options map onto the grid's getters
            try
            {
				// Any other name maps to a getter by prefixing "get": "Bleed" calls getBleed() and
				// "NumberOfHorizontalRepeats" calls getNumberOfHorizontalRepeats(). A missing
				// getter or a failing call prints the stack trace and yields null.
				result = DFE_ISnRGrid.class.getMethod("get" + anOption).invoke(iGrid);
            }
            catch (Exception anException)
            {
                anException.printStackTrace();
            }

            // Non-null results become strings, which the Rotation handling in
            // GridDetailsPanel.update relies on.
            return result == null ? result : result.toString();
        }

        public TGFS_TPublicParametersModel getPublicParametersModel()
        {
            return null;
        }

        public void setGrid(DFE_ISnRGrid aGrid)
        {
            iGrid = aGrid;
        }
    }

    /**
     * Editor for one grid's fill settings (start corner, start direction, fill mode, block size
     * and unit, optional gaps) with a fill-order preview image. It is bound to whatever
     * TGF_IOptions it receives; here both instances get a GridsOptionsModel whose table changes
     * per grid. update() applies dependent rules that can write back to the options.
     */
    private class VariableDataOptionsPanel extends JPanel implements BG_IFreeable
    {
        private TGF_IOptions iVariableDataOptionsModel;

        private TGC_TTemplateToggleGroup iStartPoint;
        private TGC_TTemplateToggleGroup iStartDirection;
        private TGC_TSmartCombo iFillOver;
        private TGC_TFormattedTemplateTextField iBlockSize;
        private TGC_TSmartCombo iBlockUnit;
        private TGC_TCheckBox iAddGap;
        private TGC_TFormattedTemplateTextField iGapSize;
        private TGC_TSmartCombo iGapUnit;
        private JLabel iFillOrderPreview;

        /**
         * Direction icons whose arrow image follows the start corner; update() refreshes them.
         */
        private StartDirectionIcon[] iStartDirectionIcons;
        /**
         * Size of the default preview image, reused by the blank icons so the preview keeps its
         * size.
         */
        private Dimension iFillOrderPreviewIconSize;

        public VariableDataOptionsPanel(TGF_IOptions aVariableDataOptionsModel)
        {
            super(new BorderLayout());
            iVariableDataOptionsModel = aVariableDataOptionsModel;
            build();
        }

        public void BGFree()
        {
            iStartPoint.BGFree();
            iStartDirection.BGFree();
            iFillOver.BGFree();
            iBlockSize.BGFree();
            iBlockUnit.BGFree();
            iAddGap.BGFree();
            iGapSize.BGFree();
            iGapUnit.BGFree();
        }

        private void build()
        {
            SN_TModel smartModel = new SN_TModel();
            smartModel.SetURLAllowed(false);
            smartModel.SetTName(iTName);

            // Corner icons are brought to 15 pixels high by limitIconHeight, so the four toggles
            // have the same height.
            iStartPoint = new TGC_TTemplateToggleGroup(iVariableDataOptionsModel,
                    "fillingStartPoint", new Object[]
                    {
                            "topLeft",
                            "topRight",
                            "bottomLeft",
                            "bottomRight"
                    }, new Icon[]
                    {
                            limitIconHeight(BG_TImageIcon.LoadImageFor("fill-top-left"), 15),
                            limitIconHeight(BG_TImageIcon.LoadImageFor("fill-top-right"), 15),
                            limitIconHeight(BG_TImageIcon.LoadImageFor("fill-bottom-left"), 15),
                            limitIconHeight(BG_TImageIcon.LoadImageFor("fill-bottom-right"), 15)
                    }, new String[]
                    {
                            (Loc.translate("dfetaskpanel.pp.topleft")),
                            (Loc.translate("dfetaskpanel.pp.topright")),
                            (Loc.translate("dfetaskpanel.pp.bottomleft")),
                            (Loc.translate("dfetaskpanel.pp.bottomright"))
                    }, smartModel);

            iStartDirectionIcons =
                    new StartDirectionIcon[]
                    {
                            new StartDirectionIcon("row"),
                            new StartDirectionIcon("column")
                    };

            iStartDirection = new TGC_TTemplateToggleGroup(iVariableDataOptionsModel,
                    "fillingStartDirection",
                    new Object[]
                            {
                                    "row",
                                    "column"
                            },
                            iStartDirectionIcons,
                    new String[]
                            {
                                    (Loc.translate("dfetaskpanel.pp.row")),
                                    (Loc.translate("dfetaskpanel.pp.column"))
                            }, smartModel);

            iFillOver = new TGC_TSmartCombo(iVariableDataOptionsModel,
                    "fillingMode", new Vector(Arrays.asList(new String[]
                            {
                                    "job",
                                    "block"
                            })),
                    new String[]
                            {
                                    (Loc
                                            .translate("dfetaskpanel.choice.completejob")),
                                    (Loc.translate("dfetaskpanel.choice.blocks"))
                            }, iTName);

            iBlockSize =
                    new TGC_TFormattedTemplateTextField(true, iVariableDataOptionsModel, "fillingBlockSize",
                            smartModel, 10);
            // Two-decimal, non-negative format shared by block size and gap size.
            SN_TUnitFormat iBlockSizeFormat = new SN_TUnitFormat("percent_one", "percent_one", "");
            iBlockSizeFormat.setMaximumFractionDigits(2);
            iBlockSizeFormat.setMinimumFractionDigits(2);
            iBlockSizeFormat.setMinimumValue(0);
            iBlockSize.setFormat(iBlockSizeFormat);

            iBlockUnit = new TGC_TSmartCombo(iVariableDataOptionsModel,
                    "fillingBlockUnit", new Vector(Arrays.asList(new String[]
                            {
                                    "job",
                                    "row",
                                    "sheet",
                                    "feet",
                                    "meter"
                            })), new String[]
                            {
                                    (Loc
                                            .translate("dfetaskpanel.choice.job")),
                                    (Loc
                                            .translate("dfetaskpanel.choice.gridrows")),
                                    (Loc
                                            .translate("dfetaskpanel.choice.sheets")),
                                    (Loc
                                            .translate("dfetaskpanel.choice.feet")),
                                    (Loc
                                            .translate("dfetaskpanel.choice.meter"))
                            }, iTName);

            iAddGap = new TGC_TCheckBox(iVariableDataOptionsModel,
                    (Loc.translate("dfetaskpanel.chb.addgap")),
                    "fillingGapsActivated");

            iGapSize =
                    new TGC_TFormattedTemplateTextField(true, iVariableDataOptionsModel, "fillingGapSize",
                            smartModel, 10);
            iGapSize.setFormat(iBlockSizeFormat);

            iGapUnit = new TGC_TSmartCombo(iVariableDataOptionsModel,
                    "fillingGapUnit", new Vector(Arrays.asList(new String[]
                            {
                                    "row",
                                    "sheet",
                                    "feet",
                                    "meter"
                            })), new String[]
                            {
                                    (Loc
                                            .translate("dfetaskpanel.choice.gridrows")),
                                    (Loc
                                            .translate("dfetaskpanel.choice.sheets")),
                                    (Loc
                                            .translate("dfetaskpanel.choice.feet")),
                                    (Loc
                                            .translate("dfetaskpanel.choice.meter"))
                            }, iTName);

            TGC_TLabel labelFillOver = new TGC_TLabel((Loc.translate("dfetaskpanel.label.fillover")));
            TGC_TLabel labelBlockSize = new TGC_TLabel((Loc.translate("dfetaskpanel.label.blocksize")));
            TGC_TLabel labelGapSize = new TGC_TLabel((Loc.translate("dfetaskpanel.label.gapsize")));
            labelFillOver.setLabelFor(iFillOver);
            labelBlockSize.setLabelFor(iBlockSize);
            labelGapSize.setLabelFor(iGapSize);

            iStartPoint.setDisplayName(Loc.translate("dfetaskpanel.pp.startpoint"));
            iStartDirection.setDisplayName(Loc.translate("dfetaskpanel.pp.startdirection"));
            iFillOver.setDisplayName(Loc.translate("dfetaskpanel.pp.fillmode"));
            iBlockSize.setDisplayName(Loc.translate("dfetaskpanel.pp.blocksize"));
            iBlockUnit.setDisplayName(Loc.translate("dfetaskpanel.pp.blockunit"));
            iAddGap.setDisplayName(Loc.translate("dfetaskpanel.pp.addgap"));
            iGapSize.setDisplayName(Loc.translate("dfetaskpanel.pp.gapsize"));
            iGapUnit.setDisplayName(Loc.translate("dfetaskpanel.pp.gapunit"));

            JPanel startDirectionPanel = new JPanel(new GridBagLayout());
            startDirectionPanel.setOpaque(false);

            GridBagConstraints labelConstraints = new GridBagConstraints();
            labelConstraints.anchor = GridBagConstraints.LINE_END;
            labelConstraints.insets.right = 5;
            labelConstraints.insets.bottom = 5;

            GridBagConstraints rightGBC = new GridBagConstraints();
            rightGBC.gridwidth = GridBagConstraints.REMAINDER;
            rightGBC.anchor = GridBagConstraints.LINE_START;
            rightGBC.insets.bottom = 5;

            GridBagConstraints wholeGBC = new GridBagConstraints();
            wholeGBC.gridwidth = GridBagConstraints.REMAINDER;
            wholeGBC.weightx = 1.0;
            wholeGBC.fill = GridBagConstraints.HORIZONTAL;
            wholeGBC.insets = new Insets(0, 0, 10, 0);

            startDirectionPanel.add(new JLabel(Loc.translate("dfetaskpanel.label.start")), labelConstraints);
            startDirectionPanel.add(iStartPoint, rightGBC);
            startDirectionPanel.add(Box.createRigidArea(new Dimension(1, 1)), labelConstraints);
            startDirectionPanel.add(iStartDirection, rightGBC);

            startDirectionPanel.add(BG_TSeparator.createGradientSeparator(), wholeGBC);

            startDirectionPanel.add(labelFillOver, labelConstraints);
            rightGBC.fill = GridBagConstraints.HORIZONTAL;
            startDirectionPanel.add(iFillOver, rightGBC);
            startDirectionPanel.add(labelBlockSize, labelConstraints);
            // Block size uses label constraints so it does not end the row; the unit combo after
            // it does, and the same holds for gap size and gap unit.
            startDirectionPanel.add(iBlockSize, labelConstraints);
            startDirectionPanel.add(iBlockUnit, rightGBC);
            rightGBC.fill = GridBagConstraints.NONE;

            startDirectionPanel.add(BG_TSeparator.createGradientSeparator(), wholeGBC);

            startDirectionPanel.add(Box.createRigidArea(new Dimension(1, 1)), labelConstraints);
            startDirectionPanel.add(iAddGap, rightGBC);
            startDirectionPanel.add(labelGapSize, labelConstraints);
            startDirectionPanel.add(iGapSize, labelConstraints);
            rightGBC.fill = GridBagConstraints.HORIZONTAL;
            startDirectionPanel.add(iGapUnit, rightGBC);

            JPanel fillOrderPreviewPanel = new JPanel(new BorderLayout());
            fillOrderPreviewPanel.setOpaque(false);

            if (BG_TSystem.MAC_OS_X)
            {
                fillOrderPreviewPanel.setBorder(new BG_TDropShadowBorder());
            }
            else
            {
                fillOrderPreviewPanel.setBorder(UIManager.getBorder("ScrollPane.border"));
            }

            iFillOrderPreview = new JLabel();

            Icon iFillOrderPreviewIcon = BG_TImageIcon.LoadImageFor("fill-order-job-columns-TL");
            iFillOrderPreviewIconSize =
                    new Dimension(iFillOrderPreviewIcon.getIconWidth(), iFillOrderPreviewIcon.getIconHeight());

            iFillOrderPreview.setIcon(iFillOrderPreviewIcon);

            // When disabled, the preview shows an empty icon of the same size instead of a greyed
            // image, so the label keeps its size.
            iFillOrderPreview.setDisabledIcon(new Icon()
            {
                @Override
                public void paintIcon(Component aC, Graphics aG, int aX, int aY)
                {
                    // nothing
                }

                @Override
                public int getIconWidth()
                {
                    return iFillOrderPreviewIconSize.width;
                }

                @Override
                public int getIconHeight()
                {
                    return iFillOrderPreviewIconSize.height;
                }
            });

            iFillOrderPreview.setText((Loc.translate("dfetaskpanel.label.printdirection")));

            iFillOrderPreview.setVerticalTextPosition(JLabel.BOTTOM);
            iFillOrderPreview.setHorizontalTextPosition(JLabel.CENTER);

            iFillOrderPreview.setOpaque(true);
            iFillOrderPreview.setBackground(Color.white);
            iFillOrderPreview.setForeground(new Color(114, 129, 255));
            iFillOrderPreview.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));

            fillOrderPreviewPanel.add(iFillOrderPreview, BorderLayout.CENTER);

            JPanel panel = new JPanel(new BorderLayout(10, 0));
            panel.setOpaque(false);
            panel.add(startDirectionPanel, BorderLayout.CENTER);
            panel.add(fillOrderPreviewPanel, BorderLayout.AFTER_LINE_ENDS);

            add(panel, BorderLayout.BEFORE_FIRST_LINE);
        }

        /**
         * Order matters: updateBlockSize and updateBlockUnit may rewrite options that
         * updateGapsActivated and updatePreview then read.
         */
        private void update()
        {
            iStartPoint.update();

            iStartDirection.update();
            // Arrows depend on the start corner, so they are refreshed after the corner group,
            // then the direction group is repainted to show the new images.
            for (int i = 0; i < iStartDirectionIcons.length; i++)
            {
                iStartDirectionIcons[i].update();
            }
            iStartDirection.repaint();

            iFillOver.update();
            updateBlockSize();
            updateBlockUnit();
            updateGapsActivated();
            updateGapSizeAndUnit();
            updatePreview();
        }

        /**
         * A "job" unit makes the whole job one block, so the size is forced to "1.0" and the field
         * disabled. Otherwise the field is enabled only while the panel is, so a disabled panel
         * stays disabled.
         */
        private void updateBlockSize()
        {
            if ("job".equals((String) iVariableDataOptionsModel
                    .getOption("fillingBlockUnit")))
            {
                iVariableDataOptionsModel.setOption("fillingBlockSize", "1.0");
                iBlockSize.setEnabled(false);
            }
            else if (isEnabled())
            {
                iBlockSize.setEnabled(true);
            }
            iBlockSize.update();
        }

        private void updateBlockUnit()
        {
            // In "block" mode the "job" unit is dropped from the choices and a "job" value becomes
            // "row"; in any other mode all five units are offered.
            if ("block".equals((String) iVariableDataOptionsModel
                    .getOption("fillingMode")))
            {

                if ("job".equals((String) iVariableDataOptionsModel
                        .getOption("fillingBlockUnit")))
                {
                    iVariableDataOptionsModel.setOption("fillingBlockUnit", "row");
                }

                iBlockUnit.setChoices(new Vector(Arrays.asList(new String[]
                        {
                                "row",
                                "sheet",
                                "feet",
                                "meter"
                        })), new String[]
                        {
                                (Loc
                                        .translate("dfetaskpanel.choice.gridrows")),
                                (Loc
                                        .translate("dfetaskpanel.choice.sheets")),
                                (Loc
                                        .translate("dfetaskpanel.choice.feet")),
                                (Loc
                                        .translate("dfetaskpanel.choice.meter"))
                        });
            }
            else
            {
                iBlockUnit.setChoices(new Vector(Arrays.asList(new String[]
                        {
                                "job",
                                "row",
                                "sheet",
                                "feet",
                                "meter"
                        })), new String[]
                        {
                                (Loc
                                        .translate("dfetaskpanel.choice.job")),
                                (Loc
                                        .translate("dfetaskpanel.choice.gridrows")),
                                (Loc
                                        .translate("dfetaskpanel.choice.sheets")),
                                (Loc
                                        .translate("dfetaskpanel.choice.feet")),
                                (Loc
                                        .translate("dfetaskpanel.choice.meter"))
                        });
            }
            iBlockUnit.update();
        }

        /**
         * For a "job" unit gaps are forced off and the check box is disabled. Runs after
         * updateBlockUnit, so a unit just switched from "job" to "row" is already seen here.
         */
        private void updateGapsActivated()
        {
            if ("job".equals((String) iVariableDataOptionsModel
                    .getOption("fillingBlockUnit")))
            {
                iVariableDataOptionsModel.setOption("fillingGapsActivated", Boolean.FALSE);
                iAddGap.setEnabled(false);
            }
            else if (isEnabled())
            {
                iAddGap.setEnabled(true);
            }

            iAddGap.update();
        }

        /**
         * Gap size and unit follow the check box; a null value counts as on, since only an
         * explicit FALSE disables them, and nothing is enabled while the panel is disabled.
         */
        private void updateGapSizeAndUnit()
        {
            Boolean gapsEnabled =
                    (Boolean) iVariableDataOptionsModel.getOption("fillingGapsActivated");

            if (isEnabled())
            {
                iGapSize.setEnabled(!Boolean.FALSE.equals(gapsEnabled));
            }
            iGapSize.update();

            if (isEnabled())
            {
                iGapUnit.setEnabled(!Boolean.FALSE.equals(gapsEnabled));
            }
            iGapUnit.update();
        }

        /**
         * Chooses the fill-order image from the start corner, start direction, fill mode and block
         * unit.
         */
        private void updatePreview()
        {
            Icon icon = null;

            String startPoint =
                    (String) iVariableDataOptionsModel.getOption("fillingStartPoint");
            String startDirection =
                    (String) iVariableDataOptionsModel.getOption("fillingStartDirection");
            String fillOver = (String) iVariableDataOptionsModel.getOption("fillingMode");
            String blockUnit =
                    (String) iVariableDataOptionsModel.getOption("fillingBlockUnit");

            // If any of the four options holds a smart-name template, the order is not resolved
            // here and a blank icon of the preview size is shown.
            if (SmartName.ContainsTemplates(startPoint) || SmartName.ContainsTemplates(startDirection)
                    || SmartName.ContainsTemplates(fillOver) || SmartName.ContainsTemplates(blockUnit))
            {
                icon = new Icon()
                {
                    @Override
                    public int getIconWidth()
                    {
                        return iFillOrderPreviewIconSize.width;
                    }

                    @Override
                    public int getIconHeight()
                    {
                        return iFillOrderPreviewIconSize.height;
                    }

                    @Override
                    public void paintIcon(Component aC, Graphics aG, int aX, int aY)
                    {
                        // nothing
                    }
                };
            }
            else
            {
                // Corner names shorten to TL, TR, BL or BR for the image name.
                if ("topLeft".equals(startPoint))
                {
                    startPoint = "TL";
                }
                else if ("topRight".equals(startPoint))
                {
                    startPoint = "TR";
                }
                else if ("bottomLeft".equals(startPoint))
                {
                    startPoint = "BL";
                }
                else if ("bottomRight".equals(startPoint))
                {
                    startPoint = "BR";
                }

                // The direction becomes plural: "row" to "rows" and "column" to "columns".
                startDirection = startDirection + "s";

                // Any unit other than "job" (row, sheet, feet, meter) uses the "block" images.
                if (!"job".equals(blockUnit))
                {
                    blockUnit = "block";
                }

                String baseName = "fill-order-" + blockUnit + "-" + startDirection + "-";

                // The fill mode is added only for column filling when mode and unit group differ.
                // Traces: topLeft, column, job, job gives "fill-order-job-columns-TL"; topRight,
                // row, block, row gives "fill-order-block-rows-TR"; bottomLeft, column, mode job,
                // unit sheet gives "fill-order-block-columns-job-BL".
                if (!blockUnit.equals(fillOver))
                {
                    if ("columns".equals(startDirection))
                    {
                        baseName += fillOver + "-";
                    }
                }

                icon = BG_TImageIcon.LoadImageFor(baseName + startPoint);
            }

            iFillOrderPreview.setIcon(icon);
        }

        /**
         * Returns an icon exactly aHeight pixels tall. Taller icons are scaled down with bilinear
         * interpolation keeping the aspect ratio: 30x20 to height 15 gives 22x15 after int
         * truncation of 22.5. Shorter icons are not scaled; a canvas widened by the same ratio is
         * filled with the original centred: 10x10 gives a 15x15 canvas with the image at (2, 2).
         */
        private Icon limitIconHeight(BG_TImageIcon anIcon, int aHeight)
        {
            Icon newIcon;

            if (anIcon.getIconHeight() > aHeight)
            {
                int newWidth = (int) (anIcon.getIconWidth() * ((double) aHeight / (double) anIcon.getIconHeight()));

                BufferedImage image = new BufferedImage(newWidth, aHeight, BufferedImage.TYPE_INT_ARGB);

                Graphics2D g2d = image.createGraphics();
                g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g2d.drawImage(anIcon.getImage(), 0, 0, newWidth, aHeight, null);
                g2d.dispose();

                newIcon = new ImageIcon(image);
            }
            else if (anIcon.getIconHeight() < aHeight)
            {
                // The width grows by the same factor as the height, so the canvas keeps the icon's
                // proportions while the image itself is drawn at its own size.
                int newWidth = (int) (anIcon.getIconWidth() * ((double) aHeight / (double) anIcon.getIconHeight()));

                BufferedImage image = new BufferedImage(newWidth, aHeight, BufferedImage.TYPE_INT_ARGB);

                Graphics2D g2d = image.createGraphics();

                int xOffset = (newWidth - anIcon.getIconWidth()) / 2;
                int yOffset = (aHeight - anIcon.getIconHeight()) / 2;

                g2d.drawImage(anIcon.getImage(), xOffset, yOffset, anIcon.getIconWidth(), anIcon.getIconHeight(), null);
                g2d.dispose();

                newIcon = new ImageIcon(image);
            }
            else
            {
                // An icon already aHeight tall is returned unchanged.
                newIcon = anIcon;
            }

            return newIcon;
        }

        /**
         * Enables or disables every control and the preview; the dependent rules are not applied
         * by this blanket step.
         */
        @Override
        public void setEnabled(boolean aEnabled)
        {
            super.setEnabled(aEnabled);

            iStartPoint.setEnabled(aEnabled);
            iStartDirection.setEnabled(aEnabled);
            iFillOver.setEnabled(aEnabled);
            iBlockSize.setEnabled(aEnabled);
            iBlockUnit.setEnabled(aEnabled);
            iAddGap.setEnabled(aEnabled);
            iGapSize.setEnabled(aEnabled);
            iGapUnit.setEnabled(aEnabled);
            iFillOrderPreview.setEnabled(aEnabled);

            // Enabling reruns update() so the dependent rules (job unit, gaps off) disable their
            // fields again after the blanket enable above; disabling needs no such pass.
            if (aEnabled)
            {
                update();
            }
        }

        /**
         * ImageIcon whose image is swapped in update(): the row icon points left when the start
         * corner is on the right and right otherwise; the column icon points up when starting at
         * the bottom and down otherwise.
         */
        private class StartDirectionIcon extends ImageIcon
        {
            public StartDirectionIcon(String anStartDirection)
            {
                iDirection = anStartDirection;
            }

            private void update()
            {
                String startPoint =
                        (String) iVariableDataOptionsModel.getOption("fillingStartPoint");

                if ("row".equals(iDirection))
                {
                    if ("topRight".equals(startPoint)
                            || "bottomRight".equals(startPoint))
                    {
                        setImage(iDelegateLeft.getImage());
                    }
                    else
                    {
                        setImage(iDelegateRight.getImage());
                    }
                }
                else
                {
                    if ("bottomLeft".equals(startPoint)
                            || "bottomRight".equals(startPoint))
                    {
                        setImage(iDelegateUp.getImage());
                    }
                    else
                    {
                        setImage(iDelegateDown.getImage());
                    }
                }
            }

            /**
             * Arrow images are loaded for each instance by field initializers, which run before
             * the constructor body.
             */
            private BG_TImageIcon iDelegateLeft = BG_TImageIcon.LoadImageFor("fill_arrow-left");
            private BG_TImageIcon iDelegateRight = BG_TImageIcon.LoadImageFor("fill_arrow-right");
            private BG_TImageIcon iDelegateUp = BG_TImageIcon.LoadImageFor("fill_arrow-up");
            private BG_TImageIcon iDelegateDown = BG_TImageIcon.LoadImageFor("fill_arrow-down");

            private String iDirection;
        }
    }

    /**
     * Choice provider for the one-up combo, reading the main options model's "OneUps" Vector of
     * Hashtables.
     */
    static class OneUpProvider extends TGC_TSmartCombo.TAbstractDataProvider
    {
        public OneUpProvider(DFE_TOptionsModel aMainModel)
        {
            iModel = aMainModel;
        }

        /**
         * The first choice is -1 for none. Then the one-ups are listed by ascending
         * "InputFileIndex", each choice being that one-up's position in the vector. Example: input
         * file indices [3, 1, 2] sort to [1, 2, 3], at positions 1, 2 and 0, giving choices [-1,
         * 1, 2, 0]. With no "OneUps" option only -1 is returned.
         */
        public Vector<?> getChoices(boolean aIsDialog)
        {
            Vector<Integer> choices = new Vector<Integer>();
            choices.add(Integer.valueOf(-1));

            Vector oneUps = (Vector) iModel.getOption("OneUps");

            if (oneUps != null)
            {
                ArrayList<Integer> inputFileIndices = new ArrayList();

                for(int i = 0; i < oneUps.size(); i++)
                {
                    Hashtable oneUpOptions = (Hashtable) oneUps.get(i);
                    inputFileIndices.add((Integer) oneUpOptions.get("InputFileIndex"));
                }
                
                // one-ups ordered by input file index
                ArrayList<Integer> sortedInpuFileIndices = new ArrayList(inputFileIndices);
                Collections.sort(sortedInpuFileIndices);

                for (Integer inputFileIndex : sortedInpuFileIndices)
                {
                    choices.add(Integer.valueOf((inputFileIndices.indexOf(inputFileIndex))));
                }
            }

            return choices;
        }

        /**
         * Labels line up with getChoices: index 0 is the localized none text, and each other label
         * is that one-up's input file as formatted by InputFileIndexFormatter. With "Duplex" TRUE,
         * a back-side note is appended from "InputFileIndex2", using none when that index is
         * missing or negative.
         */
        public String[] getLocalizedChoices(boolean aIsDialog)
        {
            Vector choices = getChoices(aIsDialog);
            String[] localizedChoices = new String[choices.size()];
            boolean isDuplex = Boolean.TRUE.equals(iModel.getOption("Duplex"));

            localizedChoices[0] = Loc.translate("dfetaskpanel.choice.none");
            DFE_TFilesTabPanel.InputFileIndexFormatter inputFileFormatter =
                    new DFE_TFilesTabPanel.InputFileIndexFormatter(iModel);
            Vector oneups = (Vector) iModel.getOption("OneUps");

            // Each choice is a position in the "OneUps" vector, so it indexes the same vector read
            // here; the loop does not run when only the none choice exists.
            for (int i = 1; i < choices.size(); i++)
            {
                Hashtable oneUp = (Hashtable) oneups.get((Integer) choices.get(i));
                localizedChoices[i] = inputFileFormatter.getString(oneUp.get("InputFileIndex"));

                if (isDuplex)
                {
                    Number backIndex = (Number) oneUp.get("InputFileIndex2");

                    if (backIndex != null && backIndex.intValue() >= 0)
                    {
                        localizedChoices[i] += " " + Loc.translate("dfetaskpanel.info.back",
                                inputFileFormatter.getString(backIndex));
                    }
                    else
                    {
                        localizedChoices[i] +=
                                " " + Loc.translate("dfetaskpanel.info.back",
                                        Loc.translate("dfetaskpanel.choice.none"));
                    }
                }
            }

            return localizedChoices;
        }

        private DFE_TOptionsModel iModel;
    }

    /**
     * JLabel that keeps the raw value it was given so setFormat can re-render it with a new
     * format; text set directly with setText, such as "--", is not stored as the value.
     */
    private static class FormattedLabel extends JLabel
    {
        private Format iFormat;
        private Object iValue = null;

        public FormattedLabel(Format aFormat)
        {
            iFormat = aFormat;
        }

        /**
         * The value is passed to the format as given; the callers here pass numbers converted to
         * strings.
         */
        public void setValue(Object aValue)
        {
            iValue = aValue;
            setText(iFormat.format(iValue));
        }

        /**
         * Re-renders the stored value right away, so a unit change shows on the label without a
         * new value.
         */
        public void setFormat(Format aFormat)
        {
            iFormat = aFormat;
            setValue(iValue);
        }
    }
}
