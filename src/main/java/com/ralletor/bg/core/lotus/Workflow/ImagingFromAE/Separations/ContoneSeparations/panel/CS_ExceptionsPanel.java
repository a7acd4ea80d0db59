/*
 * Shows and edits a list of per-separation exception rules kept in the model's
 * "SeparationsExceptionsCriteria" option, along with a preview toggle and a separations preview.
 * Each rule is a Hashtable holding NAME, a CONDITION predicate, four ADJUST_* Boolean flags and
 * their values. The table renderers print "-" for any value whose flag is off and use italics for
 * rules that carry isCustom. A modal RuleDialog edits one rule through an options adapter, builds
 * the name from the condition, and on OK removes isCustom if it finds a change. A listener on the
 * model refreshes parts of the panel when the press curve, angle direction, criteria or selected
 * inks change. update() must run once before the template names are bound to the shared SN model.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel;

import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingUtils;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.HalftoneSeparations.panel.HS_SeparationsPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_InkSelectionPublishable;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_OptionsModel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_RotationConventionPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.TGC_TSmartComboWithDisabledItems;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TBaselineAlignedPanel;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormat;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TLocalizedStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TMeasureFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TListTable;
import com.ralletor.bg.core.server.ui.tgc.TGC_TPredicateEditor;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.predicate.TGC_TInkTemplates;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionsAdapter;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TStringRule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableColumn;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang.StringUtils;

/**
 * Top-level panel. The constructor builds all components before laying them out, because
 * buildOnPanel adds the containers that initializeComponents creates; the model listener is
 * attached only after both have run.
 */
public class CS_ExceptionsPanel extends JPanel
{

    /**
     * Keys of the four Boolean flags in each rule Hashtable. The formatters and yes() unbox these
     * values directly, so every rule row is expected to carry all four flags, as the defaults set
     * for a new rule do.
     */
    public static String ADJUST_SCREEN_RULING = "ADJUST_SCREEN_RULING";
    public static String ADJUST_SCREEN_ANGLE = "ADJUST_SCREEN_ANGLE";
    public static String ADJUST_DOTSHAPE = "ADJUST_DOTSHAPE";
    public static String ADJUST_PRESS_CURVE = "ADJUST_PRESS_CURVE";
    public static String PRESS_CURVE = "PRESS_CURVE";

    /**
     * Key whose presence alone marks a rule as custom; its value is never read. Both the condition
     * renderer and ExceptionsRenderer switch to italics when it is present, and RuleDialog.yes()
     * removes it when the edited rule differs from the original.
     */
    public static String IS_CUSTOM = "isCustom";
    public static String IS_LPI_CUSTOM = "isLPICustom";
    public static String IS_ANGLE_CUSTOM = "isAngleCustom";
    public static String IS_DOT_CUSTOM = "isDotCustom";
    public static String IS_CURVE_CUSTOM = "isCurveCustom";

    /**
     * Special PRESS_CURVE value meaning the curve comes from the separate PressSyncSeries and
     * PressSyncMidPoint entries. It is also the model "PressCurve" value that turns on the
     * press-sync form of the rule dialog.
     */
    public static String sPressSyncCurve = "PressSyncCurve";

    private static final long serialVersionUID = 1L;
    private CS_OptionsModel iModel;
    protected TGC_TParameterGroup iLayout;
    protected T_TName iSNTemplate;
    protected SN_TModel iSNModel;

    /**
     * Guards the one-time copy of template names from the model into iSNTemplate and iSNModel in
     * update().
     */
    private Boolean initialized = false;
    /**
     * When true, the rule dialog builds dot shape, ruling and angle rows in addition to press
     * curve, and may pick "r" as the default dot shape for a new rule.
     */
    protected boolean iShowScreening = false;

    /**
     * Prefix for localization keys; only the "none" key is built from it, used for the press-curve
     * combo entry and its table text.
     */
    protected static String sExceptionsBase = "ie.separations.option.";

    private TGC_TCheckBox iPreview;
    private JLabel iRotationCCW, iRotationCW, iRotationSN;
    private JPanel iExceptionsCriteriaCenterPanel;
    private JLabel iExceptionsCriteriaInfoLabelBottom;

    protected ExceptionsOverviewList iExceptionsCriteriaTable;

    private SN_TUnitFormat iRulingFormat;
    private AngleUsingRotationConventionFormat iAngleFormat;

    /**
     * Recomputed by updatePressCurveView from the model's "PressCurve" option.
     * SeparationsExceptionsPanel reads it while it is being built, so a change affects only rule
     * dialogs opened afterwards.
     */
    private boolean iShowPressSyncException = false;
    /**
     * Snapshot of the model's selected inks, taken when a rule dialog opens and refreshed by its
     * update(); ink names for the condition templates come from it.
     */
    private Vector<Hashtable<String, Object>> iInks;

    protected CS_SeparationsPreviewPanel iSeparationsPreviewPanel;

    private TGC_TParameterContainer iExceptionsContainer;
    private TGC_TParameterContainer iPreviewContainer;

    public CS_ExceptionsPanel(CS_OptionsModel aModel)
    {
        iModel = aModel;
        initializeComponents();
        buildOnPanel();

        iModel.addOptionChangeListener(new ExceptionListener());
    }

    private void initializeComponents()
    {
        iSNTemplate = new T_TName();
        iSNModel = new SN_TModel();

        iLayout = new TGC_TParameterGroup(true);

        // The user's RULING_UNIT preference. It is combined with the fixed "lpi" unit and the
        // translated unit label to build the format used for ruling values in the table and in the
        // dialog field.
        String rulingUnit = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "RULING_UNIT");

        iRulingFormat = new SN_TUnitFormat("lpi", rulingUnit, Loc.translate("tgc.units." + rulingUnit));

        // Angles use degrees for both the stored unit and the display unit.
        iAngleFormat = new AngleUsingRotationConventionFormat(Unit.getDegreeUnit(), Unit.getDegreeUnit());

        // Three header labels share the same text and differ only in their rotation icon.
        // setScreenAngleDirection puts one of them in the angle column header according to the
        // model's angle direction.
        iRotationCCW = new JLabel(Loc.translate("ie.separations.label.angle"));
        iRotationCCW.setHorizontalTextPosition(SwingConstants.LEADING);
        BG_TImageIcon ccwIcon = new BG_TImageIcon("Rotate_CCW");
        iRotationCCW.setIcon(ccwIcon);

        iRotationCW = new JLabel(Loc.translate("ie.separations.label.angle"));
        iRotationCW.setHorizontalTextPosition(SwingConstants.LEADING);
        BG_TImageIcon cwIcon = new BG_TImageIcon("Rotate_CW");
        iRotationCW.setIcon(cwIcon);

        iRotationSN = new JLabel(Loc.translate("ie.separations.label.angle"));
        iRotationSN.setHorizontalTextPosition(SwingConstants.LEADING);
        BG_TImageIcon snIcon = new BG_TImageIcon("Rotate_SN");
        iRotationSN.setIcon(snIcon);

        // The list table reads and writes the model option "SeparationsExceptionsCriteria"; its
        // rows are the rule Hashtables that the renderers and RuleDialog work on.
        iExceptionsCriteriaTable = new ExceptionsOverviewList(iModel, "SeparationsExceptionsCriteria");

        iExceptionsCriteriaCenterPanel = new JPanel(new BorderLayout(0, 5));
        iExceptionsCriteriaCenterPanel.setOpaque(false);
        iExceptionsCriteriaCenterPanel.add(iExceptionsCriteriaTable, BorderLayout.CENTER);
        iExceptionsCriteriaInfoLabelBottom = new JLabel(Loc.translate("ie.separations.label.exceptionsInfo"));
        iExceptionsCriteriaInfoLabelBottom.setOpaque(false);
        JPanel criteriaBottomPanel = new JPanel();
        criteriaBottomPanel.setLayout(new BoxLayout(criteriaBottomPanel, BoxLayout.PAGE_AXIS));
        criteriaBottomPanel.setOpaque(false);
        criteriaBottomPanel.add(iExceptionsCriteriaInfoLabelBottom);
        iExceptionsCriteriaCenterPanel.add(criteriaBottomPanel, BorderLayout.SOUTH);

        // Bound to the model option "ShowPreview". updatePreviewToggle manages its visibility and
        // enabled state.
        iPreview = new TGC_TCheckBox(iModel, Loc.translate("ie.separations.label.preview"), "ShowPreview");
        iPreview.setVisible(true);

        iSeparationsPreviewPanel = new CS_SeparationsPreviewPanel(iSNModel, iModel, true);

        JPanel previewPanel = new JPanel();
        previewPanel.setLayout(new BorderLayout());
        previewPanel.setOpaque(false);
        previewPanel.add(iPreview, BorderLayout.LINE_END);
        add(previewPanel);
        // Both containers join the shared iLayout group with empty captions, so they line up with
        // the other parameter containers in that group.
        iExceptionsContainer = new TGC_TParameterContainer(iLayout, iExceptionsCriteriaCenterPanel, "", true);
        iPreviewContainer = new TGC_TParameterContainer(iLayout, previewPanel, "", true);
    }

    private void buildOnPanel()
    {
        // Stacks the rows top to bottom: criteria table container, a 2 px strut, the preview
        // toggle row, then the preview panel itself.
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        add(iExceptionsContainer);
        add(Box.createVerticalStrut(2));
        add(iPreviewContainer);
        add(iSeparationsPreviewPanel);
    }

    /**
     * Refreshes the whole panel. The first call pulls the template names from the model and hands
     * them to iSNModel, which every column renderer and the preview share. After that it updates
     * the angle header, the table, the preview and the toggle, in that order.
     */
    public void update()
    {
        if (!initialized)
        {
            iSNTemplate = iModel.getTemplateNames();
            iSNModel.SetTName(iSNTemplate);
            initialized = true;
        }

        setScreenAngleDirection();

        iExceptionsCriteriaTable.update();
        iSeparationsPreviewPanel.update();
        updatePreviewToggle();
    }

    /**
     * Hides the preview checkbox when no inks are selected (null or empty). Otherwise it shows the
     * checkbox and enables it only when the criteria option holds at least one rule.
     */
    private void updatePreviewToggle()
    {
        iPreview.update();

        Vector selectedInks = iModel.getSelectedInks();
        if (selectedInks == null)
        {
            iPreview.setVisible(false);
        }
        else if (selectedInks.isEmpty())
        {
            iPreview.setVisible(false);
        }
        else
        {
            iPreview.setVisible(true);

            // disable checkbox if no rules are defined
            Vector option = (Vector) iModel.getOption("SeparationsExceptionsCriteria");
            if (option == null || option.isEmpty())
            {
                iPreview.setEnabled(false);
            }
            else
            {
                iPreview.setEnabled(true);
            }
        }
    }

    /**
     * Five-column rule table: 0 rule name, 1 dot shape, 2 ruling, 3 angle, 4 press curve.
     * setScreenAngleDirection hard-codes column 3, so the angle column must stay at that index.
     */
    public class ExceptionsOverviewList extends TGC_TListTable
    {

        private int iAngleColumnIndex = -1;
        private String iAngleHeaderToolTipText;

        public ExceptionsOverviewList(TGF_IOptions aOptions, String aOptionName)
        {
            super(aOptions, aOptionName, true);

            // HTML tooltip with a line break; showAngleHeaderToolTipText attaches it to the angle
            // header only for the direction that is neither CW nor CCW.
            iAngleHeaderToolTipText = "<html>" + Loc.translate("ie.separations.tooltip.angleHeader") + "<br>" + "(" + Loc.translate("ie.separations.label.AdvancedSettings") + ")" + "</html>";

            RulingRenderer rulingRenderer = new RulingRenderer(iSNModel);
            rulingRenderer.setHorizontalAlignment(SwingConstants.TRAILING);

            AngleRenderer angleRenderer = new AngleRenderer(iSNModel);
            angleRenderer.setHorizontalAlignment(SwingConstants.TRAILING);

            DotShapeRenderer dotShapeRenderer = new DotShapeRenderer(iSNModel);
            dotShapeRenderer.setHorizontalAlignment(SwingConstants.LEADING);

            PressCurveRenderer pressCurveRenderer = new PressCurveRenderer(iSNModel);
            pressCurveRenderer.setHorizontalAlignment(SwingConstants.LEADING);

            // Goes through the override below with false, which takes the super branch, so no
            // IE_InkSelectionPublishable is created here.
            setAllowPublicParameterSupport(false);

            setInnerDragAndDropEnabled(true);

            // New rows are inserted above the selected row, and rows can be reordered by dragging.
            setInsertPolicy(InsertPolicy.INSERT_ROWS_ABOVE);

            setVisibleRowCount(9);

            // Adding or editing a row opens a modal RuleDialog through RuleEditor.
            setEditor(new RuleEditor());

            int iConditionColumnIndex = 0;
            int iColumnCount = 5;
            int iDotShapeColumnIndex = 1;
            int iScreenRulingColumnIndex = 2;
            iAngleColumnIndex = 3;
            int iPressCurverColumnIndex = 4;

            setColumnCount(iColumnCount);
            setColumnName(iConditionColumnIndex, Loc.translate("ie.separations.label.ruleName"));

            setCellRenderer(iConditionColumnIndex, new ConditionRenderer());
            // The very large preferred width makes the condition column take most of the spare
            // width, while the 150 px minimum keeps names readable.
            getTable().getColumnModel().getColumn(iConditionColumnIndex).setPreferredWidth(8000);
            getTable().getColumnModel().getColumn(iConditionColumnIndex).setMinWidth(150);

            setColumnName(iDotShapeColumnIndex, Loc.translate("ie.separations.label.dot"));
            setColumnName(iScreenRulingColumnIndex, Loc.translate("ie.separations.label.ruling"));
            setColumnName(iPressCurverColumnIndex, Loc.translate("ie.separations.label.pressCurve"));

            // Wraps the column's existing header renderer in AngleHeaderRenderer and uses the CCW
            // label as the first header value; setScreenAngleDirection swaps the label later.
            TableColumn angleColumn = getTable().getColumnModel().getColumn(iAngleColumnIndex);
            angleColumn.setHeaderRenderer(new AngleHeaderRenderer(angleColumn.getHeaderRenderer()));
            angleColumn.setHeaderValue(iRotationCCW);

            setCellRenderer(iDotShapeColumnIndex, dotShapeRenderer);
            setCellRenderer(iScreenRulingColumnIndex, rulingRenderer);
            setCellRenderer(iAngleColumnIndex, angleRenderer);
            setCellRenderer(iPressCurverColumnIndex, pressCurveRenderer);

            getTable().setColumnHeaderAlignment(iDotShapeColumnIndex, SwingConstants.LEADING);
            getTable().setColumnHeaderAlignment(iScreenRulingColumnIndex, SwingConstants.TRAILING);
            getTable().setColumnHeaderAlignment(iAngleColumnIndex, SwingConstants.TRAILING);
            getTable().setColumnHeaderAlignment(iPressCurverColumnIndex, SwingConstants.LEADING);

            setAlignmentX(JComponent.LEFT_ALIGNMENT);

            // Minimum widths keep each value column readable when the condition column absorbs
            // space: 80 px for dot, 60 px for ruling and angle, 150 px for press curve.
            getTable().getColumnModel().getColumn(iDotShapeColumnIndex).setMinWidth(80);
            getTable().getColumnModel().getColumn(iScreenRulingColumnIndex).setMinWidth(60);
            getTable().getColumnModel().getColumn(iAngleColumnIndex).setMinWidth(60);
            getTable().getColumnModel().getColumn(iPressCurverColumnIndex).setMinWidth(150);
        }

        /**
         * When enabling with no publishable yet, it creates an IE_InkSelectionPublishable on the
         * table and skips the super call. In every other case, including enabling when one already
         * exists, it delegates to the base class.
         */
        @Override
        public void setAllowPublicParameterSupport(boolean allow)
        {
            if (allow && (null == iPublishable))
            {
                iPublishable = new IE_InkSelectionPublishable(getTable(), iModel);
            }
            else
            {
                super.setAllowPublicParameterSupport(allow);
            }
        }

        /**
         * Releases the base table first, then deactivates the publishable (if one was created) and
         * drops the reference so it is created again if support is turned back on.
         */
        @Override
        public void BGFree()
        {
            super.BGFree();

            if (null != iPublishable)
            {
                iPublishable.deactivate(false);
                iPublishable = null;
            }
        }

        /**
         * Passing null removes the angle header tooltip.
         */
        public void showAngleHeaderToolTipText(boolean aShow)
        {
            if (aShow)
            {
                getTable().setColumnHeaderToolTipText(iAngleColumnIndex, iAngleHeaderToolTipText);
            }
            else
            {
                getTable().setColumnHeaderToolTipText(iAngleColumnIndex, null);
            }
        }

        /**
         * Created only by setAllowPublicParameterSupport and cleared by BGFree.
         */
        private IE_InkSelectionPublishable iPublishable;

    }
    
    /**
     * Base renderer for the four value columns. Its cell value is the whole rule Hashtable, not a
     * single field, and the formatter picks the field to show. Rows carrying isCustom are drawn in
     * italics.
     */
    private class ExceptionsRenderer extends SN_TTextTableCellRenderer
    {

        public ExceptionsRenderer(SN_TModel aModel, BG_IFormatter aFormatter)
        {
            super(aModel, aFormatter);
        }

        @Override
        public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn)
        {
            Component ret = super.getTableCellRendererComponent(aTable, aValue, aIsSelected, aHasFocus, aRow, aColumn);
            // Casts the cell value to Hashtable, so the list table must supply the full row map
            // for every column that uses this renderer.
            if (((Hashtable) aValue).containsKey(IS_CUSTOM))
            {
                ret.setFont(ret.getFont().deriveFont(Font.ITALIC));
            }
            return ret;
        }

    }

    private class AngleRenderer extends ExceptionsRenderer
    {

        public AngleRenderer(SN_TModel aModel)
        {
            super(aModel, new AngleFormatter());
        }
    }

    /**
     * Returns "-" when ADJUST_SCREEN_ANGLE is false. Otherwise it formats the stored SCREEN_ANGLE
     * string, for example the default "45.0", through the shared degree format.
     */
    private class AngleFormatter implements BG_IFormatter<Hashtable<String, Object>>
    {

        @Override
        public String getString(Hashtable<String, Object> aData)
        {
            if( !((Boolean) aData.get(ADJUST_SCREEN_ANGLE)).booleanValue() )
            {
                return "-";
            }
            String angle = (String) aData.get("SCREEN_ANGLE");
            return iAngleFormat.format(angle);
        }
    }

    /**
     * Extends a different base renderer than the value columns, so it repeats the italic rule for
     * isCustom rows itself.
     */
    private class ConditionRenderer extends BG_TTextTableRenderer<Hashtable<String, Object>>
    {

        public ConditionRenderer()
        {
            super(new ConditionFormatter());
        }

        @Override
        public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn)
        {
            Component ret = super.getTableCellRendererComponent(aTable, aValue, aIsSelected, aHasFocus, aRow, aColumn);
            if (((Hashtable) aValue).containsKey(IS_CUSTOM))
            {
                ret.setFont(ret.getFont().deriveFont(Font.ITALIC));
            }
            return ret;
        }
    }

    /**
     * Shows the stored NAME, which adjustName may have filled from the condition.
     */
    private class ConditionFormatter implements BG_IFormatter<Hashtable<String, Object>>
    {

        @Override
        public String getString(Hashtable<String, Object> aData)
        {
            return (String) aData.get("NAME");
        }
    }

    private class DotShapeRenderer extends ExceptionsRenderer
    {

        public DotShapeRenderer(SN_TModel aModel)
        {
            super(aModel, new DotShapeFormatter());
        }
    }

    /**
     * Returns "-" when ADJUST_DOTSHAPE is false. Otherwise it maps the stored DOTSHAPE model value
     * to its display name through HS_SeparationsPanel.
     */
    private class DotShapeFormatter implements BG_IFormatter<Hashtable<String, Object>>
    {

        @Override
        public String getString(Hashtable<String, Object> aData)
        {
            if( !((Boolean) aData.get(ADJUST_DOTSHAPE)).booleanValue() )
            {
                return "-";
            }
            return HS_SeparationsPanel.getGUINameOfDot((String) aData.get("DOTSHAPE"));
        }

    }

    private class PressCurveRenderer extends ExceptionsRenderer
    {

        public PressCurveRenderer(SN_TModel model)
        {
            super(model, new PressCurveFormatter());
        }
    }

    /**
     * Returns "-" when ADJUST_PRESS_CURVE is false. "none" in any letter case shows as the
     * localized none text, and other curve names are shown unchanged. For the press-sync value it
     * joins series and midpoint with a space, so the defaults "E" and "50" show as "E 50"; if
     * either entry is missing or not a String, it shows the invalid press-sync message instead.
     */
    private class PressCurveFormatter implements BG_IFormatter<Hashtable<String, Object>>
    {

        @Override
        public String getString(Hashtable<String, Object> aData)
        {
            if( !((Boolean) aData.get(ADJUST_PRESS_CURVE)).booleanValue() )
            {
                return "-";
            }
            String result = (String) aData.get(PRESS_CURVE);
            if (result.equalsIgnoreCase("none"))
            {
                result = Loc.translate(sExceptionsBase + "none");
            }
            // This check runs after the none translation, and it matches only the exact
            // case-sensitive press-sync value.
            if (result.equals(sPressSyncCurve))
            {
                Object series = aData.get("PressSyncSeries");
                Object midPoint = aData.get("PressSyncMidPoint");
                if ((series instanceof String) && (midPoint instanceof String))
                {
                    result = (String) series + " " + (String) midPoint;
                }
                else
                {
                    result = Loc.translate("ie.separations.info.invalidPressSyncCurve");
                }
            }
            return result;
        }
    }

    private class RulingRenderer extends ExceptionsRenderer
    {

        public RulingRenderer(SN_TModel aModel)
        {
            super(aModel, new RulingFormatter());
        }
    }

    /**
     * Returns "-" when ADJUST_SCREEN_RULING is false. Otherwise it formats the stored
     * SCREEN_RULING string, for example the default "120.0", with the lpi/preferred-unit format.
     */
    private class RulingFormatter implements BG_IFormatter<Hashtable<String, Object>>
    {

        @Override
        public String getString(Hashtable<String, Object> aData)
        {
            if( !((Boolean) aData.get(ADJUST_SCREEN_RULING)).booleanValue() )
            {
                return "-";
            }
            String ruling = (String) aData.get("SCREEN_RULING");
            return iRulingFormat.format(ruling);
        }

    }

    /**
     * Bridges the list table to RuleDialog. A null value means a new rule. The returned Hashtable
     * is the edited rule, or null when the dialog was cancelled.
     */
    private class RuleEditor implements TGC_TListTable.Editor
    {

        public RuleEditor()
        {
        }

        @Override
        public Hashtable<String, Object> editValue(Window owner, Hashtable<String, Object> aValue)
        {
            RuleDialog dlg = null;
            // The owner must be a JDialog or a JFrame, because RuleDialog only has constructors
            // for those two types; any other Window subclass fails the JFrame cast.
            if (owner instanceof JDialog)
            {
                dlg = new RuleDialog((JDialog) owner, aValue);
            }
            else
            {
                dlg = new RuleDialog((JFrame) owner, aValue);
            }
            // Modal, so setVisible blocks until the dialog closes, and getValue is read only
            // afterwards.
            dlg.setModal(true);
            dlg.setVisible(true);
            return dlg.getValue();
        }
    }

    /**
     * Used only by RuleDialog.yes() to decide whether a custom rule's condition is unchanged. The
     * compound operator (AND/OR) is not compared, and order matters. For example, two compounds
     * each holding INK_NAME IS "Cyan" match, but the same pair using CONTAINS, or with the two
     * comparisons listed in swapped order, does not.
     */
    private static boolean areCustomRuleConditionsSame(Object aOldData, Object aNewData)
    {
        // conditions only match when both are compound predicates of identical IS string comparisons
        if (!(aOldData instanceof BG_TCompoundPredicate) || !(aNewData instanceof BG_TCompoundPredicate))
        {
            return false;
        }

        BG_TCompoundPredicate oldRule = (BG_TCompoundPredicate) aOldData;
        BG_TCompoundPredicate newRule = (BG_TCompoundPredicate) aNewData;
        BG_IPredicate[] oldPredicates = oldRule.getPredicates();
        BG_IPredicate[] newPredicates = newRule.getPredicates();
        // Compounds with different predicate counts never match, so adding or removing a line in
        // the condition always counts as a change.
        if (oldPredicates.length != newPredicates.length)
        {
            return false;
        }
        for (int i = 0; i < oldPredicates.length; ++i)
        {
            if (!(oldPredicates[i] instanceof BG_TComparisonPredicate) || !(newPredicates[i] instanceof BG_TComparisonPredicate))
            {
                return false;
            }
            BG_TComparisonPredicate oldPredicate = (BG_TComparisonPredicate) oldPredicates[i];
            BG_TComparisonPredicate newPredicate = (BG_TComparisonPredicate) newPredicates[i];
            if (!oldPredicate.getAttribute().equals(newPredicate.getAttribute()))
            {
                return false;
            }
            BG_IRule oldRuleRule = oldPredicate.getRule();
            BG_IRule newRuleRule = newPredicate.getRule();
            if (!(oldRuleRule instanceof BG_TStringRule) || !(newRuleRule instanceof BG_TStringRule))
            {
                return false;
            }
            BG_TStringRule oldStringRule = (BG_TStringRule) oldRuleRule;
            BG_TStringRule newStringRule = (BG_TStringRule) newRuleRule;
            if (!oldStringRule.getOperator().equals(BG_TStringRule.Operator.IS) || !newStringRule.getOperator().equals(BG_TStringRule.Operator.IS))
            {
                return false;
            }
            if (!oldStringRule.getString().equals(newStringRule.getString()))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Modal editor for one rule. The options adapter writes into iValue, and iOriginalValue is a
     * snapshot used to detect changes. Hashtable.clone is shallow, so the snapshot shares its
     * value objects, such as the CONDITION predicate, with iValue.
     */
    private class RuleDialog extends BG_TOptionDialog
    {

        private Hashtable<String, Object> iValue;
        private Hashtable<String, Object> iOriginalValue;

        /**
         * Refreshed after every option change by RuleOptionChangeHandler and by update().
         */
        private TGC_TParameterManager iRuleParameterManager = new TGC_TParameterManager();

        private TGC_TTextField iRuleName;
        private TGC_TPredicateEditor iCondition;
        private JPanel iConditionContainer;

        private SeparationsExceptionsPanel iSeparationsExceptionsPanel;
        
        private Format iPrintingMethodFormat;
        private Format iInkTypeFormat;

        public RuleDialog(JDialog aOwner, Hashtable<String, Object> aValue)
        {
            super(aOwner);
            initialize(aValue);
        }

        public RuleDialog(JFrame aOwner, Hashtable<String, Object> aValue)
        {
            super(aOwner);
            initialize(aValue);
        }

        /**
         * Returns null after cancel. Otherwise it returns the Hashtable passed in when editing an
         * existing rule, or the newly built one when adding.
         */
        public Hashtable<String, Object> getValue()
        {
            return iValue;
        }

        // check if rule exception value was modified
        private boolean ruleValueChanged(String aRuleExceptionKey)
        {
            // Both values are cast to String, and a missing entry and an empty string count as
            // equal. For example, old null and new "" give false. The comparison is on text, so
            // old "45.0" and new "45" give true.
            String newValue = (String) iValue.get(aRuleExceptionKey);
            String oldValue = (String) iOriginalValue.get(aRuleExceptionKey);
            if (StringUtils.isEmpty(newValue) && StringUtils.isEmpty(oldValue))
            {
                return false;
            }
            if (null == newValue || null == oldValue)
            {
                // Only one of them is null
                return true;
            }
            return !oldValue.equals(newValue);
        }

        /**
         * Commits pending field edits into iValue before reading the flags. With all four ADJUST
         * flags off, it shows an error and returns without calling super.yes(), so the dialog
         * stays open.
         */
        @Override
        public void yes()
        {
            BGUtilities.commitWindow(this);
            Boolean dotShapeIsAdjusted = (Boolean) iValue.get(ADJUST_DOTSHAPE);
            Boolean angleIsAdjusted = (Boolean) iValue.get(ADJUST_SCREEN_ANGLE);
            Boolean rulingIsAdjusted = (Boolean) iValue.get(ADJUST_SCREEN_RULING);
            Boolean pressCurveIsAdjusted = (Boolean) iValue.get(ADJUST_PRESS_CURVE);
            if (!angleIsAdjusted && !dotShapeIsAdjusted && !rulingIsAdjusted && !pressCurveIsAdjusted)
            {
                Msg.error(this, Loc.translate("ie.separations.warning.BadExceptionCriteria"));
            }
            else
            {
                // modify the item to removed the custom flag only if it was modified
                if (null != iOriginalValue && iOriginalValue.containsKey(IS_CUSTOM))
                {
                    // Despite its name, lIsCustom ends up meaning "modified". It starts true, so a
                    // changed condition alone removes isCustom, and the per-value checks below run
                    // only when the conditions match.
                    boolean lIsCustom = true;
                    // check rule condition
                    Object oldName = iOriginalValue.get("CONDITION");
                    Object newName = iValue.get("CONDITION");
                    if (areCustomRuleConditionsSame(oldName, newName))
                    {
                        lIsCustom = false;
                        // check each rule exception value
                        if (dotShapeIsAdjusted == (Boolean) iOriginalValue.get(ADJUST_DOTSHAPE))
                        {
                            lIsCustom = ruleValueChanged("DOTSHAPE");
                        }
                        else
                        {
                            lIsCustom = true;
                        }
                        if (!lIsCustom)
                        {
                            if (angleIsAdjusted == (Boolean) iOriginalValue.get(ADJUST_SCREEN_ANGLE))
                            {
                                lIsCustom = ruleValueChanged("SCREEN_ANGLE");
                            }
                            else
                            {
                                lIsCustom = true;
                            }
                        }
                        if (!lIsCustom)
                        {
                            if (rulingIsAdjusted == (Boolean) iOriginalValue.get(ADJUST_SCREEN_RULING))
                            {
                                lIsCustom = ruleValueChanged("SCREEN_RULING");
                            }
                            else
                            {
                                lIsCustom = true;
                            }
                        }
                        if (!lIsCustom)
                        {
                            // The press-curve values are compared only when both the old and new
                            // flags are on; any one of the three keys differing counts. If both
                            // flags are off, the values are ignored, and if only one is on, the
                            // rule counts as modified.
                            Boolean originalPressCurveIsAdjusted = (Boolean) iOriginalValue.get(ADJUST_PRESS_CURVE);
                            if (pressCurveIsAdjusted && originalPressCurveIsAdjusted)
                            {
                                lIsCustom = ruleValueChanged(PRESS_CURVE);
                                lIsCustom |= ruleValueChanged("PressSyncSeries");
                                lIsCustom |= ruleValueChanged("PressSyncMidPoint");
                            }
                            else if (pressCurveIsAdjusted || originalPressCurveIsAdjusted)
                            {
                                lIsCustom = true;
                            }
                        }
                    }
                    if (lIsCustom)
                    {
                        // if original and new values are different, and the original value was a custom rule, remove the custom flag
                        iValue.remove(IS_CUSTOM);
                    }                    
                }
                // With a null old predicate, the generated old name is null, so NAME is replaced
                // only when it is empty. For example, an empty NAME with condition INK_NAME IS
                // "Cyan" becomes "Cyan"; if the condition yields no text, the untitled label is
                // used.
                adjustName(null, iCondition.getPredicate());
                String name = (String) iValue.get("NAME");
                if (null == name || name.isEmpty())
                {
                    String untitled = Loc.translate("ie.separations.label.untitled");
                    iValue.put("NAME", untitled);
                }

                // Reached only after at least one flag is on and NAME is non-empty.
                super.yes();
            }
        }

        /**
         * Nulls iValue so getValue, and with it RuleEditor.editValue, report the cancel as null.
         */
        @Override
        public void cancel()
        {
            iValue = null;
            super.cancel();
        }

        /**
         * Builds the dialog around aValue. The snapshot is taken before any defaults are filled
         * in, and the change handler is attached only after the dialog has been filled, laid out
         * and sized.
         */
        private void initialize(final Hashtable<String, Object> aValue)
        {
            setModal(true);

            setTitle(Loc.translate("ie.separations.label.ruleProperties"));

            iValue = aValue;
            if (null != iValue)
            {
                // The snapshot exists only for existing rules. For a new rule it stays null, and
                // yes() skips the custom check.
                iOriginalValue = (Hashtable<String, Object>) iValue.clone();
            }
            else
            {
                iOriginalValue = null;
            }

            String sFirstDotshape = HS_SeparationsPanel.sFirstDotshape;
            // With screening shown and "r" among the dot model values, "r" replaces
            // HS_SeparationsPanel.sFirstDotshape as the default dot shape of a new rule.
            if (iShowScreening && HS_SeparationsPanel.getDotModelValues().indexOf("r") >= 0)
            {
                // For The SmartCombo below, use "r" as the first modifiable dot shape
                sFirstDotshape = "r";
            }

            if (iValue == null)
            {
                // Defaults for a new rule. All four flags start off, so yes() rejects the rule
                // until the user ticks at least one. No CONDITION entry is put here.
                iValue = new Hashtable<String, Object>();
                // default values
                iValue.put("NAME", "");
                iValue.put(ADJUST_DOTSHAPE, Boolean.valueOf(false));
                iValue.put(ADJUST_SCREEN_RULING, Boolean.valueOf(false));
                iValue.put(ADJUST_SCREEN_ANGLE, Boolean.valueOf(false));
                iValue.put(ADJUST_PRESS_CURVE, Boolean.valueOf(false));
                iValue.put("DOTSHAPE", sFirstDotshape);
                iValue.put("SCREEN_RULING", "120.0");
                iValue.put("SCREEN_ANGLE", "45.0");
                iValue.put(PRESS_CURVE, "none");
                iValue.put("PressSyncSeries", "E");
                iValue.put("PressSyncMidPoint", "50");
            }
            
            // Every control in the dialog, including SeparationsExceptionsPanel, reads and writes
            // this one Hashtable through the adapter.
            TGF_TOptionsAdapter adapter = new TGF_TOptionsAdapter(iValue);
            iRuleName = new TGC_TTextField(adapter, "NAME");
            iCondition = new TGC_TPredicateEditor(adapter, "CONDITION");

            String[] inkNames = null;
            // Collects distinct "ColorUI" names of the selected inks, ignoring case and keeping
            // the first spelling. For example, "Cyan", "cyan", "Black" become ["Cyan", "Black"].
            // With no selected inks, inkNames stays null.
            iInks = iModel.getSelectedInks();
            if (null != iInks && !iInks.isEmpty())
            {
                Vector list = new Vector();
                for(int k = 0; k < iInks.size(); k++)
                {
                    String name = (String) iInks.get(k).get("ColorUI");
                    if(!ImagingUtils.containsIgnoreCase(list, name))
                    {
                        list.add(name);
                    }    
                }
                if (list.size() > 0)
                {
                    inkNames = (String[])(list.toArray(new String[list.size()]));
                }
            }

            // The ink-type and printing-method formats are captured only when the template's rule
            // renderer is a localized string renderer. NameFormatter uses them to turn IS values
            // into display text.
            BG_TTemplate inkTypeTemplate = TGC_TInkTemplates.getInkTypeTemplate();
            if (inkTypeTemplate.getRuleRenderer() instanceof BG_TLocalizedStringRuleRenderer)
            {
                iInkTypeFormat = ((BG_TLocalizedStringRuleRenderer) inkTypeTemplate.getRuleRenderer()).getFormat();
            }
            BG_TTemplate printingMethodTemplate = TGC_TInkTemplates.getPrintingMethodTemplate();
            if (printingMethodTemplate.getRuleRenderer() instanceof BG_TLocalizedStringRuleRenderer)
            {
                iPrintingMethodFormat = ((BG_TLocalizedStringRuleRenderer)printingMethodTemplate.getRuleRenderer()).getFormat();
            }
            // Six templates are offered to the condition editor: ink name (restricted to the
            // selected names), ink book, ink index, spot ink index, ink type and printing method.
            ArrayList templates = new ArrayList();
            templates.add(TGC_TInkTemplates.getInkNameTemplate(inkNames));
            templates.add(TGC_TInkTemplates.getInkBookTemplate());
            templates.add(iModel.getInkIndexTemplate());
            templates.add(iModel.getSpotInkIndexTemplate());
            templates.add(inkTypeTemplate);
            templates.add(printingMethodTemplate);
            
            BG_TTemplate[] templateArray = new BG_TTemplate[templates.size()];
            templates.toArray(templateArray);
            
            iCondition.setTemplates(templateArray);

            // The condition editor's default is an AND holding one INK_NAME comparison with a
            // default string rule.
            BG_TCompoundPredicate defaultPredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[]
            {
                new BG_TComparisonPredicate("INK_NAME", BG_IRule.createDefaultRule(BG_TStringRule.class))
            });
            iCondition.setDefaultPredicate(defaultPredicate);

            iSeparationsExceptionsPanel = new SeparationsExceptionsPanel(adapter);

            TGC_TParameterGroup layout = new TGC_TParameterGroup(true);

            // The name row is placed in its own parameter group, separate from the panel's
            // iLayout.
            TGC_TParameterContainer nameParameter = new TGC_TParameterContainer(layout, iRuleName, Loc.translate("ie.separations.label.ruleName") + ":", true);

            iConditionContainer = new JPanel();
            iConditionContainer.setOpaque(false);
            iConditionContainer.setLayout(new BoxLayout(iConditionContainer, BoxLayout.PAGE_AXIS));
            iConditionContainer.add(new JLabel(Loc.translate("ie.separations.label.ifSeparationMatches")));
            iConditionContainer.add(Box.createVerticalStrut(7));
            iConditionContainer.add(iCondition);
            iConditionContainer.add(Box.createVerticalStrut(23));

            iCondition.setAlignmentX(JComponent.LEFT_ALIGNMENT);
            iSeparationsExceptionsPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);

            // Titled border plus 13 px padding frame the condition block and the settings block
            // together.
            JPanel border = new JPanel();
            border.setBorder(new CompoundBorder(BG_TBorderFactory.createTitledBorder(null), new EmptyBorder(13, 13, 13, 13)));
            border.setLayout(new BoxLayout(border, BoxLayout.PAGE_AXIS));

            border.add(iConditionContainer);
            border.add(new JLabel(Loc.translate("ie.separations.label.applySeparationSettings")));
            border.add(Box.createVerticalStrut(7));
            border.add(iSeparationsExceptionsPanel);
            border.add(Box.createVerticalGlue());

            JPanel centerPanel = new JPanel(new BorderLayout());
            centerPanel.add(border, BorderLayout.CENTER);

            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
            panel.add(nameParameter);
            panel.add(Box.createVerticalStrut(10));
            panel.add(centerPanel);

            // The content sits in NORTH, so it keeps its preferred height when the dialog is
            // taller.
            JPanel rootPanel = new JPanel();
            rootPanel.setLayout(new BorderLayout());
            rootPanel.add(panel, BorderLayout.NORTH);

            setContent(rootPanel);

            // Fills every control from iValue and may generate NAME from an existing condition
            // before the dialog is sized.
            update();

            // A null aValue means a new rule, so the OK button reads ADD.
            if (aValue == null)
            {
                getYesButton().setText(Loc.translate("applications.caption.ADD"));
            }
            getYesButton().setVisible(true);
            getCancelButton().setVisible(true);

            // The packed size becomes the minimum, so the dialog cannot shrink below its content;
            // setLocationRelativeTo(null) centres it on screen.
            pack();
            setMinimumSize(getSize());
            setLocationRelativeTo(null);

            // Focus goes to the first visible, enabled text component inside the condition editor,
            // not to the name field.
            requestFocusInTextComponent(iCondition);

            adapter.addOptionChangeListener(new RuleOptionChangeHandler());
        }

        /**
         * Refreshes the ink snapshot and every control. It then calls adjustName with a null old
         * predicate, so only an empty NAME is filled from the current condition.
         */
        private void update()
        {
            iInks = iModel.getSelectedInks();

            iRuleName.update();
            iCondition.update();
            iSeparationsExceptionsPanel.update();
            iRuleParameterManager.update();

            adjustName(null, (BG_IPredicate) iValue.get("CONDITION"));
        }

        /**
         * Searches depth-first in component order and stops at the first visible, enabled
         * JTextComponent. It returns true once focus has been requested, which does not guarantee
         * focus is granted.
         */
        private boolean requestFocusInTextComponent(Container aContainer)
        {
            Component[] children = aContainer.getComponents();
            for(Component child : children)
            {
                if (child instanceof JTextComponent)
                {
                    JTextComponent textComponent = (JTextComponent) child;
                    if (textComponent.isVisible() && textComponent.isEnabled())
                    {
                        textComponent.requestFocusInWindow();
                        return true;
                    }
                }
                else if (child instanceof Container)
                {
                    if (requestFocusInTextComponent((Container) child))
                    {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * After the condition editor grows or shrinks, for example when a predicate line is added,
         * this resizes the dialog to its preferred height. The width is kept, and the maximum
         * height is pinned to that same height.
         */
        private void adjustHeight()
        {
            Dimension pref = getPreferredSize();
            Dimension size = getSize();
            if (size.height != pref.height)
            {
                setMinimumSize(pref);
                setMaximumSize(new Dimension(Integer.MAX_VALUE, pref.height));
                setSize(new Dimension(size.width, pref.height));
            }
        }

        /**
         * Derives a readable name from a condition predicate; adjustName uses it both for the
         * generated old name and for the new one.
         */
        private class NameFormatter implements BG_IFormatter<Hashtable<String, Object>>
        {

            public NameFormatter()
            {
            }

            @Override
            public String getString(Hashtable<String, Object> aData)
            {
                return getCondition((BG_IPredicate) aData.get("CONDITION"));
            }

            /**
             * Walks compounds depth-first and returns the first non-null leaf text. For example,
             * AND[INK_NAME EMPTY, INK_NAME IS "Black"] gives "Black". Comparisons that are neither
             * string nor measure rules, and null input, give null.
             */
            private String getCondition(BG_IPredicate aPredicate)
            {
                String result = null;

                if (aPredicate instanceof BG_TCompoundPredicate)
                {
                    BG_IPredicate[] predicates = ((BG_TCompoundPredicate) aPredicate).getPredicates();
                    for(int i = 0; i < predicates.length; i++)
                    {
                        result = getCondition(predicates[i]);
                        if (result != null)
                        {
                            break;
                        }
                    }
                }
                else if (aPredicate instanceof BG_TComparisonPredicate)
                {
                    BG_TComparisonPredicate comparisonPredicate = (BG_TComparisonPredicate) aPredicate;
                    BG_IRule rule = comparisonPredicate.getRule();

                    if (rule instanceof BG_TStringRule)
                    {
                        BG_TStringRule stringRule = (BG_TStringRule) rule;
                        // IS, BEGINS_WITH, ENDS_WITH and CONTAINS yield the rule's string, and
                        // EMPTY yields null; any other operator leaves result null.
                        switch (stringRule.getOperator())
                        {
                            case IS:
                                result = stringRule.getString();
                                // For IS on ink type or printing method, the stored value is
                                // passed through the captured localized format, so the name shows
                                // display text rather than the raw stored string.
                                if ("INK_TYPE".equals(comparisonPredicate.getAttribute()))
                                {
                                    result = iInkTypeFormat.format(result);
                                }
                                else if ("PRINTING_METHOD".equals(comparisonPredicate.getAttribute()))
                                {
                                    result = iPrintingMethodFormat.format(result);
                                }
                                break;
                            case BEGINS_WITH:
                            case ENDS_WITH:
                            case CONTAINS:
                                result = stringRule.getString();
                                break;
                            case EMPTY:
                                result = null;
                                break;
                        }
                    }
                    else if (rule instanceof BG_TMeasureRule)
                    {
                        BG_TMeasureRule measureRule = (BG_TMeasureRule) rule;
                        Measure measure = measureRule.getMeasure();
                        // A measure rule without a measure yields null, so the search moves on to
                        // the next sibling predicate.
                        result = (measure == null) ? null : BG_TMeasureFormat.getInstance().format(measure);
                    }
                }
                return result;
            }
        }

        /**
         * Overwrites NAME only when it is empty or still equals the name generated from the old
         * predicate, so a name the user typed survives condition edits. For example, changing
         * INK_NAME IS "Cyan" to "Magenta" turns NAME "Cyan" into "Magenta", while NAME "My rule"
         * stays.
         */
        private void adjustName(BG_IPredicate aOldPredicate, BG_IPredicate aNewPredicate)
        {
            NameFormatter nameFormat = new NameFormatter();
            String virtualName = nameFormat.getCondition(aOldPredicate);
            String value = (String) iValue.get("NAME");
            if (value == null || value.isEmpty() || value.equals(virtualName))
            {
                virtualName = nameFormat.getCondition(aNewPredicate);
                if (virtualName == null)
                {
                    virtualName = "";
                }
                // Writes straight into iValue, then refreshes the text field so it shows the
                // generated name.
                iValue.put("NAME", virtualName);
                iRuleName.update();

                // every time the name is generated, reset the name field to its normal style
                iRuleName.setFont(UIManager.getFont("TextField.font"));
                iRuleName.setEnabled(true);
            }
        }

        /**
         * Only CONDITION changes revalidate the editor, fix the dialog height and regenerate the
         * name from the event's old and new predicates; every change refreshes the parameter
         * manager.
         */
        private class RuleOptionChangeHandler implements TGF_IOptionChangeListener
        {

            @Override
            public void optionChange(TGF_TOptionChangeEvent aEvent)
            {
                if ("CONDITION".equals(aEvent.getOptionName()))
                {
                    iCondition.revalidate();
                    adjustHeight();
                    adjustName((BG_IPredicate) aEvent.getOldValue(), (BG_IPredicate) aEvent.getNewValue());
                }

                iRuleParameterManager.update();
            }

        }

    }

    /**
     * Grid of checkbox/control rows inside the rule dialog, bound to the same adapter. Each
     * control gets a TGC_TParameterLocker on its ADJUST_* flag with the value false, and the
     * manager reapplies the lockers on each option change.
     */
    private class SeparationsExceptionsPanel extends BG_TBaselineAlignedPanel
    {

        private TGC_TCheckBox iAdjustDotShape;
        private TGC_TCheckBox iAdjustRuling;
        private TGC_TCheckBox iAdjustAngle;
        private TGC_TCheckBox iAdjustPressCurve;
        private TGC_TSmartCombo iDotShape;
        private TGC_TFormattedTemplateTextField iRuling;
        private TGC_TFormattedTemplateTextField iAngle;
        private IE_RotationConventionPanel iRotationConvention;
        private TGC_TSmartCombo iPressCurve;
        private CS_PressSyncCurve iPressSyncPanel;

        private TGC_TParameterManager iSeparationsExceptionsParameterManager = new TGC_TParameterManager();

        /**
         * Builds rows according to iShowScreening and iShowPressSyncException. aOptions must be a
         * TGF_TOptionsAdapter, because the constructor casts it to attach its change handler;
         * RuleDialog passes one.
         */
        public SeparationsExceptionsPanel(TGF_IOptions aOptions)
        {
            iAdjustRuling = new TGC_TCheckBox(aOptions, Loc.translate("ie.separations.label.ruling") + ":", ADJUST_SCREEN_RULING);
            iRuling = new TGC_TFormattedTemplateTextField(aOptions, "SCREEN_RULING", iSNModel);
            // The ruling field is created in both modes, but it is only placed in the grid and
            // given a locker when screening is shown.
            iRuling.setColumns(25);
            iRuling.setFormat(iRulingFormat);
            iRuling.setAllowEmpty(false);
            // Refreshes iShowPressSyncException from the model before the press-curve branch below
            // reads it.
            updatePressCurveView();

            if (iShowScreening)
            {
                iAdjustDotShape = new TGC_TCheckBox(aOptions, Loc.translate("ie.separations.label.dot") + ":", ADJUST_DOTSHAPE);
                Hashtable dotShapeLists = HS_SeparationsPanel.getDotShapeLists();
                Vector aModelValueList = (Vector) dotShapeLists.get("KEY_ENABLELIST");
                String[] aGUINameList = (String[]) dotShapeLists.get("KEY_NAMELIST");

                iDotShape = new TGC_TSmartComboWithDisabledItems(aOptions, "DOTSHAPE", HS_SeparationsPanel.getDotModelValues(), aModelValueList, aGUINameList, iSNTemplate);

                iAdjustAngle = new TGC_TCheckBox(aOptions, Loc.translate("ie.separations.label.angle") + ":", ADJUST_SCREEN_ANGLE);
                iAngle = new TGC_TFormattedTemplateTextField(aOptions, "SCREEN_ANGLE", iSNModel);
                iAngle.setColumns(25);
                iAngle.setFormat(iAngleFormat);
                iAngle.setAllowEmpty(false);

                iRotationConvention = new IE_RotationConventionPanel(iModel);
            }

            iAdjustPressCurve = new TGC_TCheckBox(aOptions, Loc.translate("ie.separations.label.pressCurve") + ":", ADJUST_PRESS_CURVE);
            // In press-sync mode, the rule's PRESS_CURVE is set to the press-sync value. If the
            // original was, say, "none" and the curve was adjusted both before and after, yes()
            // will see this as a change.
            if (iShowPressSyncException)
            {
                iPressSyncPanel = new CS_PressSyncCurve(aOptions, iSNModel, iSNTemplate);
                aOptions.setOption(PRESS_CURVE, sPressSyncCurve);
            }
            else
            {
                // Parallel value and display lists, with "none" first. For example, curves ["A",
                // "B"] give values [none, A, B] and names [localized none, A, B].
                String[] curves = iModel.getAllCurves(true);
                String[] aGUINameList = new String[curves.length + 1];
                Vector value = new Vector();
                int i = 0;
                aGUINameList[i++] = Loc.translate(sExceptionsBase + "none");
                value.add("none");
                for (String curve : curves)
                {
                    aGUINameList[i++] = curve;
                    value.add(curve);
                }

                iPressCurve = new TGC_TSmartCombo(aOptions, PRESS_CURVE, value, aGUINameList, iSNTemplate);
            }

            setOpaque(false);
            setLayout(new GridBagLayout());

            // On Mac OS X the checkbox borders are removed; the ruling, dot and angle ones only in
            // screening mode.
            if (BG_TSystem.MAC_OS_X)
            {
                if (iShowScreening)
                {
                    iAdjustRuling.setBorder(null);
                    iAdjustDotShape.setBorder(null);
                    iAdjustAngle.setBorder(null);
                }
                iAdjustPressCurve.setBorder(null);
            }

            // c1 places checkboxes in column 0, anchored west with a 5 px right gap; c2 places
            // controls in column 1, stretching horizontally. With screening the rows are dot 0,
            // ruling 1, angle 2 and press curve 3; without it, press curve is row 0.
            GridBagConstraints c1 = new GridBagConstraints();
            c1.gridx = 0;
            c1.gridy = 0;
            c1.insets.right = 5;
            c1.anchor = GridBagConstraints.WEST;

            GridBagConstraints c2 = new GridBagConstraints();
            c2.gridx = 1;
            c2.gridy = 0;
            c2.weightx = 1;
            c2.fill = GridBagConstraints.HORIZONTAL;
            c2.insets = new Insets(0, 0, 0, 1);

            if (iShowScreening)
            {
                add(iAdjustDotShape, c1);
                add(iDotShape, c2);
                c1.gridy++;
                c2.gridy++;

                add(iAdjustRuling, c1);
                add(iRuling, c2);
                c1.gridy++;
                c2.gridy++;

                add(iAdjustAngle, c1);
                add(iAngle, c2);

                // The rotation convention control sits to the right of the angle field in column
                // 2, on the angle row 2.
                GridBagConstraints c3 = new GridBagConstraints();
                c3.gridx = 2;
                c3.gridy = 2;
                add(iRotationConvention, c3);

                c1.gridy++;
                c2.gridy++;

                // Adds a 1 px top gap to the press-curve row when it follows the screening rows.
                c1.insets.top = 1;
                c2.insets.top = 1;
            }

            add(iAdjustPressCurve, c1);
            if (iShowPressSyncException)
            {
                JPanel pressSyncPanel = new JPanel();
                pressSyncPanel.setOpaque(false);
                pressSyncPanel.setLayout(new BoxLayout(pressSyncPanel, BoxLayout.LINE_AXIS));
                pressSyncPanel.add(iPressSyncPanel.getPressSyncSeries());
                pressSyncPanel.add(Box.createHorizontalStrut(5));
                pressSyncPanel.add(iPressSyncPanel.getPressSyncMidpoint());
                // The press-sync row uses zero insets instead of c2's 1 px right inset.
                c2.insets = new Insets(0, 0, 0, 0);
                add(pressSyncPanel, c2);
            }
            else
            {
                add(iPressCurve, c2);
            }

            // The baseline is taken from the first row's control: dot shape, press-sync series, or
            // press-curve combo.
            if (iShowScreening)
            {
                setBaselineComponent(iDotShape);
            }
            else if (iShowPressSyncException)
            {
                setBaselineComponent(iPressSyncPanel.getPressSyncSeries());
            }
            else
            {
                setBaselineComponent(iPressCurve);
            }

            // Each value control is tied to its ADJUST_* flag with the value false; the press-sync
            // panel or the curve combo is tied to ADJUST_PRESS_CURVE.
            if (iShowScreening)
            {
                iSeparationsExceptionsParameterManager.addLocker(iRuling, new TGC_TParameterLocker(aOptions, ADJUST_SCREEN_RULING, Boolean.valueOf(false)));
                iSeparationsExceptionsParameterManager.addLocker(iDotShape, new TGC_TParameterLocker(aOptions, ADJUST_DOTSHAPE, Boolean.valueOf(false)));
                iSeparationsExceptionsParameterManager.addLocker(iAngle, new TGC_TParameterLocker(aOptions, ADJUST_SCREEN_ANGLE, Boolean.valueOf(false)));
            }
            if (iShowPressSyncException)
            {
                iSeparationsExceptionsParameterManager.addLocker(iPressSyncPanel, new TGC_TParameterLocker(aOptions, ADJUST_PRESS_CURVE, Boolean.valueOf(false)));
            }
            else
            {
                iSeparationsExceptionsParameterManager.addLocker(iPressCurve, new TGC_TParameterLocker(aOptions, ADJUST_PRESS_CURVE, Boolean.valueOf(false)));
            }

            ((TGF_TOptionsAdapter) aOptions).addOptionChangeListener(new ScreeningOptionChangedHandler());
        }

        /**
         * Refreshes only the controls that were built, reading the mode flags at call time, then
         * reapplies the lockers.
         */
        public void update()
        {
            if (iShowScreening)
            {
                iAdjustDotShape.update();
                iAdjustRuling.update();
                iAdjustAngle.update();

                iDotShape.update();
                iRuling.update();
                iAngle.update();
                iRotationConvention.update();
            }

            iAdjustPressCurve.update();
            if (iShowPressSyncException)
            {
                iPressSyncPanel.update();
            }
            else
            {
                iPressCurve.update();
            }
            iSeparationsExceptionsParameterManager.update();
        }

        /**
         * Any change to the rule's options reapplies the lockers, so ticking or unticking a flag
         * updates its control right away.
         */
        private class ScreeningOptionChangedHandler implements TGF_IOptionChangeListener
        {

            @Override
            public void optionChange(TGF_TOptionChangeEvent aEvent)
            {
                iSeparationsExceptionsParameterManager.update();
            }
        }
    }

    /**
     * Degree format for angles. Formatting is passed straight to the base class, and parsed
     * results are turned into their toString text, so the option holds a String, which
     * AngleFormatter casts to.
     */
    private class AngleUsingRotationConventionFormat extends SN_TMeasureFormat
    {

        public AngleUsingRotationConventionFormat(Unit aNormalUnit, Unit aDisplayUnit)
        {
            super(aNormalUnit, aDisplayUnit);
        }

        @Override
        public StringBuffer format(Object aValue, StringBuffer aBuffer, FieldPosition aPosition)
        {
            super.format(aValue, aBuffer, aPosition);

            return aBuffer;
        }

        @Override
        public Object parseObject(String aSource, ParsePosition aPosition)
        {
            Object result = super.parseObject(aSource, aPosition);

            // A failed parse (null) stays null.
            return result == null ? null : result.toString();
        }

    }

    /**
     * Column 3 is the angle column set up in ExceptionsOverviewList. Matching is case-insensitive:
     * "cw" selects the CW label and "CCW" the CCW label, both without a tooltip. Any other
     * direction shows the SN label with the explanatory tooltip.
     */
    private void setScreenAngleDirection()
    {
        TableColumn angleColumn = iExceptionsCriteriaTable.getTable().getColumnModel().getColumn(3);

        String screenAngleDirection = iModel.getScreenAngleDirection();

        if (screenAngleDirection.equalsIgnoreCase("CW"))
        {
            angleColumn.setHeaderValue(iRotationCW);
            iExceptionsCriteriaTable.showAngleHeaderToolTipText(false);
        }
        else if (screenAngleDirection.equalsIgnoreCase("CCW"))
        {
            angleColumn.setHeaderValue(iRotationCCW);
            iExceptionsCriteriaTable.showAngleHeaderToolTipText(false);
        }
        else
        {
            angleColumn.setHeaderValue(iRotationSN);
            iExceptionsCriteriaTable.showAngleHeaderToolTipText(true);
        }
    }

    /**
     * Sets the flag for the exact press-sync value or for a name ending in ".prsync". The suffix
     * match is case-sensitive, so "Press1.prsync" matches and "Press1.PRSYNC" does not. A
     * non-String option, including null, leaves the flag as it was.
     */
    private void updatePressCurveView()
    {
        Object pressCurve = iModel.getOption("PressCurve");
        if (pressCurve instanceof String)
        {
            String curve = (String) pressCurve;
            if (curve.equals(sPressSyncCurve))
            {
                iShowPressSyncException = true;
            }
            else if (curve.endsWith(".prsync"))
            {
                iShowPressSyncException = true;
            }
            else
            {
                iShowPressSyncException = false;
            }
        }
    }

    /**
     * Dispatches model changes. "PressCurve" and "ScreenAngleDirection" are matched
     * case-sensitively, and the criteria and selected-inks option names case-insensitively. A
     * criteria change runs the full update, while a selected-ink change refreshes only the preview
     * toggle.
     */
    private class ExceptionListener implements TGF_IOptionChangeListener
    {

        @Override
        public void optionChange(TGF_TOptionChangeEvent aEvent)
        {
            String optionName = aEvent.getOptionName();
            if (optionName.equals("PressCurve"))
            {
                updatePressCurveView();
            }
            else if (optionName.equals("ScreenAngleDirection"))
            {
                setScreenAngleDirection();
            }
            else if (optionName.equalsIgnoreCase("SeparationsExceptionsCriteria"))
            {
                update();
            }
            else if (optionName.equalsIgnoreCase(IE_OptionsModel.sSelectedInksChangedOption))
            {
                updatePreviewToggle();
            }
        }
    }
}
