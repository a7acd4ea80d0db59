/*
 * Loads delta-E, density and filter preferences from a preferences manager into fields, and shows
 * them with the setup's target profile name and measurement condition as an HTML table in a
 * read-only editor pane. Each preference falls back to the manager's default constant when the
 * stored value is absent or of another type. The constructor loads and renders once.
 * createMetricPreferencesPanel then adds stylesheet rules, works out the measurement-condition
 * text, renders again and wraps the pane in a panel. The getters hand the loaded values to other
 * editor code, and updateMetricPreferences reloads and re-renders them.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ISetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLDocument;

class CMetricPreferences
{
	/**
	 * Slot indices into the two-element formula and tolerance arrays: slot 0 holds the CMYK-ink
	 * values and slot 1 those shown as SPOT in the table.
	 */
	static int kDE_CMYK   = 0;
	static int kDE_OTHER  = 1;

	/**
	 * Each entry is an index into PSC_TCurveSet.getDeltaEFunctionNames(), used to print the
	 * formula name beside the tolerance.
	 */
	private Integer deltaEFormula[]   = new Integer[2];
	private Double  deltaETolerance[] = new Double[2];
	/**
	 * Index into PSC_TCurveSet.getDensityFilterStandardNames(); the name is looked up on each use
	 * rather than stored.
	 */
	private Integer densityFilterIdx;
	/**
	 * True selects the paper-relative label in the density row and false the paper-absolute one;
	 * null until the constructor loads the preferences.
	 */
	private Boolean isRelativeDensity = null;
	private Double  densityTolerance  = null;


	private JEditorPane         metricPreferenceInfoPane;
	private HTMLDocument        htmlBasicDocument;
	/**
	 * Text of the measurement-condition row; it shows the unknown mode's name until
	 * setMeasurementConditionMode runs.
	 */
	private String              mMeasurementCondition;
	private PSC_ISetup          mSetup;

	public CMetricPreferences( ICPro_TPreferencesManager _preferenceManager, PSC_ISetup _setup )
	{
		
		mSetup = _setup;
		mMeasurementCondition  = new String(PSC_ISetup.EMeasurementMode.unknown.toString());

		metricPreferenceInfoPane = new JEditorPane();
		metricPreferenceInfoPane.setEditable(false);
		// The HTML content type must be set before the cast below, because it makes getDocument
		// return an HTMLDocument, and before setText so that the markup is parsed.
		metricPreferenceInfoPane.setContentType("text/html");
		
		metricPreferenceInfoPane.setBorder(null);
		htmlBasicDocument = (HTMLDocument)metricPreferenceInfoPane.getDocument();
		// The first render happens here, so the condition row still shows the unknown mode and the
		// default styles apply.
		updateMetricPreferences(_preferenceManager);
	}

	/**
	 * Builds three CSS rules: a table rule using the look-and-feel Label.font family, plus padding
	 * rules for plain td cells and for td.lbl cells. With fixedFontSize the font is 14pt and the
	 * bottom padding grows from 8/3 px to 10/6 px. Otherwise the label font's own size is used.
	 */
	void setDocumentStyles(boolean fixedFontSize)
	{		
		Font font = UIManager.getFont("Label.font");
		String tag = "table { font-family: " + font.getFamily();
		String cells = "td {text-align: left;padding: 0px;padding-left: 0px;padding-right: 8px;padding-top: 0px;padding-bottom: 8px;}";
		String labels = "td.lbl {text-align: left;padding: 0px;padding-left: 0px;padding-right: 8px;padding-top: 0px;padding-bottom: 3px;}";

		if ( fixedFontSize )
		{
			tag += "; font-size: 14pt";
			cells = "td {text-align: left;padding: 0px;padding-left: 0px;padding-right: 8px;padding-top: 0px;padding-bottom: 10px;}";
			labels = "td.lbl {text-align: left;padding: 0px;padding-left: 0px;padding-right: 8px;padding-top: 0px;padding-bottom: 6px;}";
		}
		else
			tag += "; font-size: " + font.getSize() + "pt";

		// Closes the table rule, giving for example "table { font-family: <family>; font-size:
		// 14pt; font-weight: normal; border-width: 0;border-height: 0;}".
		tag += "; font-weight: normal; border-width: 0;border-height: 0;}";

		htmlBasicDocument.getStyleSheet().addRule(tag);
		htmlBasicDocument.getStyleSheet().addRule(cells);
		htmlBasicDocument.getStyleSheet().addRule(labels);

		metricPreferenceInfoPane.setDocument(htmlBasicDocument);
	}

	/**
	 * Each value is checked with instanceof, so a null or wrongly typed stored preference takes
	 * the matching default constant instead of throwing a ClassCastException.
	 */
	void updateMetricPreferences(ICPro_TPreferencesManager _preferenceManager)
	{
		Object objDeltaEFormulaCMYK              = _preferenceManager.getPreference(ICPro_TPreferencesManager.sDeltaEFormulaCMYK);
		if(objDeltaEFormulaCMYK instanceof Integer)
			deltaEFormula[kDE_CMYK] = (Integer) objDeltaEFormulaCMYK;
		else
			deltaEFormula[kDE_CMYK] = ICPro_TPreferencesManager.sDeltaEFormulaDefCMYK;

		Object objDeltaEFormulaOTHER             = _preferenceManager.getPreference(ICPro_TPreferencesManager.sDeltaEFormulaOTHER);
		if(objDeltaEFormulaOTHER instanceof Integer)
			deltaEFormula[kDE_OTHER] = (Integer) objDeltaEFormulaOTHER;
		else
			deltaEFormula[kDE_OTHER] = ICPro_TPreferencesManager.sDeltaEFormulaDefOTHER;

		Object objDeltaEToleranceCMYK            = _preferenceManager.getPreference(ICPro_TPreferencesManager.sDeltaEToleranceCMYK);
		if(objDeltaEToleranceCMYK instanceof Double)
			deltaETolerance[kDE_CMYK] = (Double) objDeltaEToleranceCMYK;
		else
			deltaETolerance[kDE_CMYK] = ICPro_TPreferencesManager.sDeltaEToleranceDefCMYK;

		Object objDeltaEToleranceOTHER           = _preferenceManager.getPreference(ICPro_TPreferencesManager.sDeltaEToleranceOTHER);
		if(objDeltaEToleranceOTHER instanceof Double)
			deltaETolerance[kDE_OTHER] = (Double) objDeltaEToleranceOTHER;
		else
			deltaETolerance[kDE_OTHER] = ICPro_TPreferencesManager.sDeltaEToleranceDefOTHER;

		Object objIsRelativeDensity              = _preferenceManager.getPreference(ICPro_TPreferencesManager.sDensityPaperRelative);
		if(objIsRelativeDensity instanceof Boolean)
			isRelativeDensity = (Boolean) objIsRelativeDensity;
		else
			isRelativeDensity = ICPro_TPreferencesManager.sDensityModeDef;

		Object objDensityTolerance               = _preferenceManager.getPreference(ICPro_TPreferencesManager.sDensityTolerance);
		if(objDensityTolerance instanceof Double)
			densityTolerance = (Double) objDensityTolerance;
		else
			densityTolerance = ICPro_TPreferencesManager.sDensityToleranceDef;

		Object objDensityFilterIdx               = _preferenceManager.getPreference(ICPro_TPreferencesManager.sDensityFilterStandard);
		if(objDensityFilterIdx instanceof Integer)
			densityFilterIdx = (Integer) objDensityFilterIdx;
		else
			densityFilterIdx = ICPro_TPreferencesManager.sDensityFilterStandardDef;

		metricPreferenceInfoPane.setText(createMetricPreferencesInfo());		
		// Moving the caret to 0 keeps the pane scrolled to the top of the new text.
		metricPreferenceInfoPane.setCaretPosition(0);
	}

	/**
	 * The measured mode and the setup mode belong to two different enum types, so they are
	 * compared by ordinal. This only matches correctly while both enums declare their constants in
	 * the same order. For example, a measured mode X against a setup mode Y with another ordinal
	 * gives "X ( Desired: Y )", while an unknown setup mode shows only X.
	 */
	private void setMeasurementConditionMode(PSC_IMeasurement.EMeasurementMode _measCondition) 
    {
		PSC_ISetup.EMeasurementMode mode = mSetup.getMeasurementMode();
        if (mode != PSC_ISetup.EMeasurementMode.unknown && mode.ordinal() != _measCondition.ordinal()) 
        	mMeasurementCondition = _measCondition.toString()+" ( Desired: "+mode.toString()+" )";
        else 
        	mMeasurementCondition = _measCondition.toString();
	}

	
	/**
	 * Builds a four-column table: a profile row and a measurement-condition row whose value spans
	 * three columns, then three tolerance rows of class lbl. Each tolerance row holds a group
	 * label, the metric name, the value in bold and a bracketed detail.
	 */
	private String createMetricPreferencesInfo()
	{
		String html = "<HTML>";
		html += "<table>";

		//////////////////////////////////////////////////////////////////////////////////
		// ------  Profile  ------
		html += "<tr>";
		html += "<td>"+Loc.translate("dgceditor.prsync.setup.general.targetprofilelabel")+"</td><td  colspan='3'>" + mSetup.getTargetProfileName() + "</td>";
		html += "</tr>";
		//////////////////////////////////////////////////////////////////////////////////
		// ------  Measurement condition  ------
		html += "<tr>";
		html += "<td>"+Loc.translate("dgceditor.prsync.setup.greybalance.meascondition")+"</td><td  colspan='3'>"+mMeasurementCondition+"</td>";
		html += "</tr>";
		
		//////////////////////////////////////////////////////////////////////////////////
		// ------  Tolerances - Ink-Solids  ------
		String tolInkSolids  = Loc.translate("dgceditor.inksolidspanel.tolerancesInkSolidsLabel");
		String toleranceCMYK = "\u0394E (CMYK):"; 
		// Formats with two decimals in the default locale, so a tolerance of 2.5 prints as 2.50.
		String valCMYK       = String.format("%.2f",(deltaETolerance[kDE_CMYK]));
		String unitsCMYK     = "(" + PSC_TCurveSet.getDeltaEFunctionNames()[deltaEFormula[kDE_CMYK]] + ")";

		html += "<tr>";
		html += "<td class='lbl'>" + tolInkSolids + "</td><td class='lbl'>" + toleranceCMYK +  "</td><td class='lbl'><b>" + valCMYK + "</b></td><td class='lbl'>" + unitsCMYK + "</td>";
		html += "</tr>";

		String toleranceSPOT = "\u0394E (SPOT):"; 
		String valSPOT       = String.format("%.2f",(deltaETolerance[kDE_OTHER]));
		String unitsSPOT     = "(" + PSC_TCurveSet.getDeltaEFunctionNames()[deltaEFormula[kDE_OTHER]] + ")";

		html += "<tr>";
		// The first cell is left blank so the SPOT row sits under the ink-solids label of the row
		// above.
		html += "<td class='lbl'> </td><td class='lbl'>" + toleranceSPOT +  "</td><td class='lbl'><b>" + valSPOT + "</b></td><td class='lbl'>" + unitsSPOT + "</td>";
		html += "</tr>";

		// ------  Tolerances - Densities  ------
		String filter        = PSC_TCurveSet.getDensityFilterStandardNames()[densityFilterIdx];
		String toleranceDens = "\u0394Density:"; 
		String valDens       = String.format("%.2f",(densityTolerance));
		// Unboxes isRelativeDensity, which updateMetricPreferences always sets, giving text such
		// as "(<filter> - <relative label>)".
		String modeDens      = "(" + filter + " - " +((isRelativeDensity)? Loc.translate("dgceditor.label.setup.generalinfo.paperRelative") : Loc.translate("dgceditor.label.setup.generalinfo.paperAbsolute")) + ")";

		html += "<tr>";
		html += "<td class='lbl'> </td><td class='lbl'>" + toleranceDens +  "</td><td class='lbl'><b>" + valDens + "</b></td><td class='lbl'>" + modeDens + " </td>";
		html += "</tr>";

	
		
		
		html += "</table></HTML>";

		return html;	
	}

	/**
	 * The styles and the measurement condition must be set before setText, or the render would use
	 * the previous values. The advanced flag picks both the fixed 14pt styles and a 600 px
	 * preferred width in place of 380.
	 */
	public JPanel createMetricPreferencesPanel( int i, boolean advanced, PSC_IMeasurement.EMeasurementMode mode )
	{

		setDocumentStyles(advanced);
		setMeasurementConditionMode(mode);
		metricPreferenceInfoPane.setText(createMetricPreferencesInfo());		
		metricPreferenceInfoPane.setCaretPosition(0);

		JPanel metricPreferencePanel = new JPanel();
		metricPreferencePanel.setOpaque(false);
		FlowLayout metricPreferenceLayout = new FlowLayout(FlowLayout.LEFT, 0, 0);
		metricPreferencePanel.setLayout(metricPreferenceLayout);
		metricPreferencePanel.add(metricPreferenceInfoPane);

		// Constrain and resize the panel
		Dimension d = metricPreferencePanel.getPreferredSize();
		// Keeps the height the layout computed for the HTML but forces the width; the minimum size
		// stays at the natural preferred size measured just before.
		metricPreferencePanel.setPreferredSize(new Dimension(advanced?600:380, d.height));
		metricPreferencePanel.setMinimumSize(d);

		return(metricPreferencePanel);
	}	

	/**
	 * True returns the CMYK slot, and false returns the slot used for every other ink.
	 */
	Integer getDeltaEFormula(boolean isCMYKInk)
	{
		return(isCMYKInk)? deltaEFormula[kDE_CMYK]: deltaEFormula[kDE_OTHER];
	}

	Double getDeltaETolerance(boolean isCMYKInk)
	{
		return(isCMYKInk)? deltaETolerance[kDE_CMYK]: deltaETolerance[kDE_OTHER];
	}

	String getDensityFilterName()
	{
		// Density Filter
		return(PSC_TCurveSet.getDensityFilterStandardNames()[densityFilterIdx]);
	}

	Boolean getIsRelativeDensity()
	{
		return(isRelativeDensity);
	}

	Double getDensityTolerance()
	{
		return(densityTolerance);
	}
}
