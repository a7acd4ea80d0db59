/*
 * Builds a summary panel with one row per curve model from the results model: a color swatch, the
 * text of the used curve and the text of the new curve, under a header row. The constructor
 * registers with the model and fills parallel lists through getData. It then lays out row 0 with
 * the column headers and rows 1 onward with the swatches and labels. The new-curve labels are kept
 * by ink, so each property change rewrites their text, color and tooltip in place without
 * rebuilding the grid.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncCurve;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TPackedGridBagLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * This class displays the measurement results as text and colors.
 */
class PS_TMRCurvesSummaryPanel extends JComponent implements PropertyChangeListener {
    
    /**
     * These five lists are parallel: index i of each describes the i-th curve model in the order
     * getCurveModels returned them, and the constructor relies on that to place entry i in grid
     * row i+1.
     */
    ArrayList<String> oldCurves = new ArrayList<String>();  // list of old curves
    ArrayList<String> newCurves = new ArrayList<String>();  // list of new curves
    ArrayList<Double> newCurvesStd = new ArrayList<Double>();  // list of new curves std deviations
    ArrayList<Color> colors = new ArrayList<Color>();       // list of colors for color patches
    ArrayList<PSC_TInk> inks = new ArrayList<PSC_TInk>();    // list of inks matching colors
    PS_TMeasurementResultsModel mModel;
    boolean mProcessColors;
    /**
     * Lets dataChanged find the new-curve label of a curve model by its ink; if two models share
     * an ink, the later label replaces the earlier entry.
     */
    private HashMap<PSC_TInk, JLabel> mNewCurveLabels = new HashMap<PSC_TInk, JLabel>();
    
	/////////////////////////////////////////////////////////////////
	//			    Private Methods                        //
	/////////////////////////////////////////////////////////////////
    
    /**
     * Initializes the parallel lists for used-curve text, new-curve-text, and color-patch color.
     */
    private void getData() {
        
        // New lists are created on each call so that data from an earlier call is not kept and
        // appended to.
        oldCurves = new ArrayList<String>();
        newCurves = new ArrayList<String>();
        newCurvesStd = new ArrayList<Double>();
        colors = new ArrayList<Color>();
        inks = new ArrayList<PSC_TInk>();
        
        for (PS_TCurveModel curveModel : mModel.getCurveModels()) {
            
            PSC_TPressSyncCurve oldCurve = curveModel.getOldPSCurve();
            PSC_TPressSyncCurve newCurve = curveModel.getNewPSCurve();
            
            // Linear curves are shown as the translated "linear" text
            if (oldCurve.isLinear()) { 
                oldCurves.add(Loc.translate("dgceditor.measure.LINEAR"));
            }
            else {
                // A non-linear curve is shown as its family and midpoint joined with no separator.
                oldCurves.add(oldCurve.getFamily()+String.valueOf(oldCurve.getMidpoint()));
            }
            
            if (newCurve != null) {
                if (newCurve.isLinear()) { 
                    newCurves.add(Loc.translate("dgceditor.measure.LINEAR"));
                }
                else {
                    newCurves.add(newCurve.getFamily()+String.valueOf(newCurve.getMidpoint()));
                }
                newCurvesStd.add(new Double(newCurve.getStd()));
            }
            else {
                // A missing new curve still adds an entry to both lists, as "--" with std 0.0, so
                // that the lists stay the same length as colors and inks.
                newCurves.add("--");
                newCurvesStd.add(new Double(0.0));
            }
            colors.add(curveModel.getInkColor());
            inks.add(curveModel.getInk());
        }
    }
        
    
	/////////////////////////////////////////////////////////////////
	//			    Public Methods                         //
	/////////////////////////////////////////////////////////////////
    
    /**
     * Class that extends JLabel, providing simple custom formatting.
     */
    class PS_TMRUsedCurveLabel extends JLabel {
        public PS_TMRUsedCurveLabel(String txt) {
            super(txt);
            setFont(getFont().deriveFont(Font.BOLD, 18.0f));
            setForeground(Color.GRAY);
        }
    }
    
    class PS_TMRNewCurveLabel extends JLabel {
        public PS_TMRNewCurveLabel(String txt) {
            super(txt);
            setFont(getFont().deriveFont(Font.BOLD, 18.0f));
            setForeground(Color.BLACK);
        }
    }
    
    /**
     * Constructor.
     */
    public PS_TMRCurvesSummaryPanel(PS_TMeasurementResultsModel model, boolean pProcessColors) {
        
        mModel = model;
        // Every property change the model sends triggers dataChanged, whatever the property name.
        mModel.addPropertyChangeListener(this);
        mProcessColors = pProcessColors;
        getData();

        setBorder(new EmptyBorder(10, 10, 10, 10));
        setLayout(new BG_TPackedGridBagLayout(false, true));
        
        GridBagConstraints gridbagc = new GridBagConstraints();
        
        // First setup column headers
        gridbagc.gridx = 1; gridbagc.gridy = 0;
        // Headers sit in row 0 at columns 1 and 2; column 0, above the swatches, has no header.
        gridbagc.insets = new Insets(0, 0, 5, 10);
        gridbagc.weightx = 1;
        gridbagc.fill = GridBagConstraints.CENTER;
        
        add(new JLabel(Loc.translate("dgceditor.results.USED_CURVE")), gridbagc);

        gridbagc.insets = new Insets(0, 0, 5, 0);
        gridbagc.gridx++;
        add(new JLabel(Loc.translate("dgceditor.results.NEW_CURVE")), gridbagc);
        
        // create all color swatches
        gridbagc = new GridBagConstraints();
        gridbagc.insets = new Insets(0,0,15,10);
        gridbagc.fill = GridBagConstraints.VERTICAL;
        gridbagc.gridx = 0; gridbagc.gridy = 1;
        for (int i=0; i<colors.size(); i++) {
            // Each swatch but the last gets a 15-pixel bottom inset, matching the spacing of the
            // label rows, so the grid does not end with extra space.
            if (i == colors.size()-1) {
                gridbagc.insets = new Insets(0,0,0,10);
            }
            PS_TMRColorPatch colorPatch = new PS_TMRColorPatch(colors.get(i));
            add(colorPatch, gridbagc);
            // With the default gridheight of 1 this advances one row per swatch, keeping swatch i
            // in the same row as label i.
            gridbagc.gridy+=gridbagc.gridheight;
        }
        
        // create labels for previous curve
        gridbagc = new GridBagConstraints();
        gridbagc.weightx = 1;
        gridbagc.fill = GridBagConstraints.CENTER;
        gridbagc.gridx = 1; gridbagc.gridy = 1;
        for (int i=0; i<oldCurves.size(); i++) {
            if (i == oldCurves.size()-1) { // last item
                gridbagc.insets = new Insets(0, 0, 0, 0);
            }
            else {
                gridbagc.insets = new Insets(0, 0, 15, 0);
            };
            PS_TMRUsedCurveLabel lab = new PS_TMRUsedCurveLabel(oldCurves.get(i));
            add(lab, gridbagc);
            gridbagc.gridy++;
        }
        
        // create labels for new curves
        gridbagc = new GridBagConstraints();
        gridbagc.weightx = 1;
        gridbagc.fill = GridBagConstraints.CENTER;
        gridbagc.gridx = 2; gridbagc.gridy = 1;
        for (int i=0; i<newCurves.size(); i++) {
            if (i == newCurves.size()-1) { // last item
                gridbagc.insets = new Insets(0, 0, 0, 0);
            }
            else {
                gridbagc.insets = new Insets(0, 0, 15, 0);
            };
            PS_TMRNewCurveLabel lab = new PS_TMRNewCurveLabel(newCurves.get(i));
            // Marks the label when std is at or above the model's maximum. For example, std 0.031
            // with a maximum of 0.03 turns the label red and adds a tooltip with both values as
            // percents of at most two fraction digits, "3.1%" and "3%".
            if (newCurvesStd.get(i).doubleValue() >= mModel.getMaxStd()) {                
                NumberFormat numberformat = NumberFormat.getPercentInstance();
                numberformat.setMaximumFractionDigits(2);
                double std = newCurvesStd.get(i).doubleValue();
                lab.setForeground(Color.RED);
                lab.setToolTipText(Loc.translate("dgceditor.results.WARNINGSTD", numberformat.format(std), numberformat.format(mModel.getMaxStd())));
            }
            add(lab, gridbagc);
            gridbagc.gridy++;
            // Stores the label under the ink of the same index, which getData appended together
            // with this curve's text.
            mNewCurveLabels.put(inks.get(i), lab);
        }
    }
    
    /**
     * Updates only the existing new-curve labels from the current curve models; the number of
     * rows, the swatches and the used-curve labels are not rebuilt.
     */
    private void dataChanged() {
        
        PSC_TPressSyncCurve newCurve = null;
        for (PS_TCurveModel curveModel : mModel.getCurveModels()) {
            JLabel lab = mNewCurveLabels.get(curveModel.getInk());
            newCurve = curveModel.getNewPSCurve();
            
            String labText="";
            // The std stays 0.0 when there is no new curve, so the warning is shown for "--" only
            // if the maximum std is zero or negative.
            double std = 0.0;
            if (newCurve != null) {
                if (newCurve.isLinear()) { 
                    labText = Loc.translate("dgceditor.measure.LINEAR");
                }
                else {
                    labText = newCurve.getFamily()+String.valueOf(newCurve.getMidpoint());
                }
                std = newCurve.getStd();
            }
            else {
                labText = "--";
            }
            lab.setText(labText);
            if (std >= mModel.getMaxStd()) {
                NumberFormat numberformat = NumberFormat.getPercentInstance();
                numberformat.setMaximumFractionDigits(2);
                lab.setForeground(Color.RED);
                lab.setToolTipText(Loc.translate("dgceditor.results.WARNINGSTD", numberformat.format(std), numberformat.format(mModel.getMaxStd())));
            }
            else {
                // Below the limit, the label goes back to the look and feel's label color and the
                // tooltip is emptied, which removes a warning set by an earlier update or by the
                // constructor.
                lab.setForeground(UIManager.getColor("Label.foreground"));    
                lab.setToolTipText("");
            }
        }
    }        

    @Override
    public void propertyChange(PropertyChangeEvent aEvent) {
        dataChanged();
    }
}
