/*
 * Swing panel that extends the base distortion panel so horizontal distortion has separate top and
 * bottom values beside the vertical one. The options model holds DistFromFile, VDistortion,
 * HDistortion, HTopDistortion and HDownDistortion. updateExt reconciles those options with the
 * working fields iVDist, iHTopDist and iHDownDist. When values come from a single input file,
 * loadDistortionExt reads them and can switch the panel into forced custom mode.
 * displayDistortionExt pushes the working fields into the edit fields, and a listener on
 * DistFromFile reruns updateExt whenever that option changes.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;

import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.Hashtable;

import javax.swing.BoxLayout;
import javax.swing.Icon;

public class TGC_TDistortionExtPanel extends TGC_TDistortionPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Icon for the bottom horizontal row; the row caption is empty, so this icon identifies the
     * row.
     */
    protected Icon iHDownDistIcon;
    protected TGC_NumericUnitEditField iHDownDistEdit;
    protected TGC_TLabelFieldCardLayout iHDownDistPanel;
    /**
     * Working bottom horizontal factor, where 1.0 is shown as 100 in job-parameter captions;
     * updateExt or loadDistortionExt set it before displayDistortionExt copies it into the edit
     * field.
     */
    protected Double iHDownDist;
    protected Icon iHTopDistIcon;
    protected TGC_NumericUnitEditField iHTopDistEdit;
    protected TGC_TLabelFieldCardLayout iHTopDistPanel;
    /**
     * Working top horizontal factor; in from-file mode it always equals iHDownDist, because the
     * file supplies only one horizontal value.
     */
    protected Double iHTopDist;

    public TGC_TDistortionExtPanel(TGC_TDeviceOutputOptionsModel pModel, TGC_TParameterGroup pGroup) {
        super(pModel, pGroup);
        // Horizontal Top distortion
        String[] pctUnits = {"percent_one", "percent"};
        // The edit is bound to the merge model under the key HTopDistortion, clamped to the
        // inherited minDist..maxDist range, and starts at the neutral factor 1.0.
        iHTopDistEdit = new TGC_NumericUnitEditField(iOptionsModel.getMergeModel(), "HTopDistortion", null, pctUnits);
        iHTopDistEdit.setMin(minDist);
        iHTopDistEdit.setMax(maxDist);
        iHTopDistEdit.setValue(1.0);
        iHTopDistIcon = new BG_TImageIcon("shrink_horizontal_top");
        // The card-layout wrapper lets updateExt later show either this editor or a job-parameter
        // caption, via update with an option source.
        iHTopDistPanel = new TGC_TLabelFieldCardLayout(iHTopDistEdit);
        // Horizontal Bottom distortion
        iHDownDistEdit = new TGC_NumericUnitEditField(iOptionsModel.getMergeModel(), "HDownDistortion", null, pctUnits);
        iHDownDistEdit.setMin(minDist);
        iHDownDistEdit.setMax(maxDist);
        iHDownDistIcon = new BG_TImageIcon("shrink_horizontal_bottom");
        iHDownDistEdit.setValue(1.0);
        iHDownDistPanel = new TGC_TLabelFieldCardLayout(iHDownDistEdit);

        // Layout has to follow field creation because layoutOnPanelExt places these new editors.
        // The listener is registered last, so an update it triggers finds every field built.
        layoutOnPanelExt();
        iOptionsModel.addPropertyChangeListener("DistFromFile", new DistFromFilePropertyChangeListener());
    }

    /**
     * Discards whatever the base constructor laid out and rebuilds four rows stacked top to
     * bottom: the from-file switch, then the vertical, top and bottom distortion rows.
     */
    protected void layoutOnPanelExt() {
        this.removeAll();

        setOpaque(false);
        this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        iShrinkContainer = new TGC_TParameterContainer(iOutputGroupLayout, iDistFromFilePanel, iShrinklabel);
        // setLabelFor ties each row label to its control, so label focus handling reaches that
        // control.
        iShrinkContainer.getLabel().setLabelFor(iDistFromFile);

        // Passing an empty caption leaves the row identified only by the icon set on its label.
        TGC_TParameterContainer iVDistortionContainer = new TGC_TParameterContainer(iOutputGroupLayout, iVDistPanel, "");
        iVDistortionContainer.getLabel().setIcon(iVDistIcon);
        iVDistortionContainer.getLabel().setLabelFor(iVDistEdit);

        TGC_TParameterContainer iHTopDistortionContainer = new TGC_TParameterContainer(iOutputGroupLayout, iHTopDistPanel, "");
        iHTopDistortionContainer.getLabel().setIcon(iHTopDistIcon);
        iHTopDistortionContainer.getLabel().setLabelFor(iHTopDistEdit);

        TGC_TParameterContainer iHDownDistortionContainer = new TGC_TParameterContainer(iOutputGroupLayout, iHDownDistPanel, "");
        iHDownDistortionContainer.getLabel().setIcon(iHDownDistIcon);
        iHDownDistortionContainer.getLabel().setLabelFor(iHDownDistEdit);

        this.add(iShrinkContainer);
        this.add(iVDistortionContainer);

        this.add(iHTopDistortionContainer);
        this.add(iHDownDistortionContainer);
    }

    /**
     * Calls the inherited setLayout(Dimension) overload, not Container.setLayout. Making
     * preferred, minimum and maximum size all equal stops BoxLayout from stretching or squeezing
     * the two horizontal editors.
     */
    public void setLayoutExt(Dimension d) {
        setLayout(d);
        iHTopDistEdit.setPreferredSize(d);
        iHTopDistEdit.setMinimumSize(d);
        iHTopDistEdit.setMaximumSize(d);
        iHDownDistEdit.setPreferredSize(d);
        iHDownDistEdit.setMinimumSize(d);
        iHDownDistEdit.setMaximumSize(d);
    }

    @Override
    public double getWidthOfPanel() {
        return super.getWidthOfPanel();
    }

    /**
     * First settles DistFromFile: a missing option defaults to true, unless forceCustomValues
     * demands false. It then re-enables all rows, resolves the four distortion options by input
     * count and mode, and finally overlays any job-parameter captions.
     */
    public void updateExt() {
        if (iOptionsModel.getOption("DistFromFile") == null) {
            if (forceCustomValues == true) {
                iOptionsModel.setOption("DistFromFile", false);
                iDistFromFile.setSelected(false);
            } else {
                iOptionsModel.setOption("DistFromFile", true);
                iDistFromFile.setSelected(true);
            }
        } else {
            if (forceCustomValues == true) {
                iDistFromFile.setSelected(false);
            } else {
                iDistFromFile.setSelected((Boolean) iOptionsModel.getOption("DistFromFile"));
            }
        }
        Component[] myComponents = this.getComponents();
        for (int i = 0; i < myComponents.length; i++) {
            myComponents[i].setEnabled(true);
        }
        // In forced custom mode the from-file switch stays disabled, even though the loop above
        // just enabled every child.
        if (forceCustomValues == true) {
            iDistFromFilePanel.setEnabled(false);
        }
        // Zero inputs or several inputs give no single file to read, so from-file mode stores the
        // placeholder "*" in VDistortion and locks all three editors.
        if (iOptionsModel.getChainInputs().length != 1) {
            if (((Boolean) iOptionsModel.getOption("DistFromFile")).booleanValue() && !forceCustomValues) {
                iOptionsModel.setOption("VDistortion", new String("*"));
                iVDistEdit.setEnabled(false);
                iHTopDistEdit.setEnabled(false);
                iHDownDistEdit.setEnabled(false);
            } else {
                Object vDist = iOptionsModel.getOption("VDistortion");
                Object hDist = iOptionsModel.getOption("HDistortion");
                Object hTopDist = iOptionsModel.getOption("HTopDistortion");
                Object hDownDist = iOptionsModel.getOption("HDownDistortion");

                // The top and bottom options are filled from HDistortion when either is missing,
                // else from 1.0. For example, HDistortion 0.98, HTopDistortion null and
                // HDownDistortion 1.02 give top 0.98 and bottom 1.02.
                if (hTopDist == null || hDownDist == null) {
                    if (hTopDist == null) {
                        if (hDist != null) {
                            iHTopDist = (Double) iOptionsModel.getOption("HDistortion");
                        } else {
                            iHTopDist = 1.0;
                        }
                    } else {
                        iHTopDist = (Double) hTopDist;
                    }

                    if (hDownDist == null) {
                        if (hDist != null) {
                            iHDownDist = (Double) iOptionsModel.getOption("HDistortion");
                        } else {
                            iHDownDist = 1.0;
                        }
                    } else {
                        iHDownDist = (Double) hDownDist;
                    }

                    // A "*" left behind by from-file mode cannot be cast to Double, so the
                    // vertical value resets to 1.0.
                    if (vDist.toString().equals("*")) {
                        iVDist = 1.0;
                    } else {
                        iVDist = (Double) iOptionsModel.getOption("VDistortion");
                    }
                } else {
                    // If any of the three options holds the "*" placeholder, all three working
                    // values reset to 1.0 rather than mixing placeholder and numbers.
                    if (vDist.toString().equals("*") || hTopDist.toString().equals("*") || hDownDist.toString().equals("*")) {
                        iVDist = 1.0;
                        iHTopDist = 1.0;
                        iHDownDist = 1.0;
                    } else {
                        iVDist = (Double) iOptionsModel.getOption("VDistortion");
                        iHTopDist = (Double) iOptionsModel.getOption("HTopDistortion");
                        iHDownDist = (Double) iOptionsModel.getOption("HDownDistortion");
                    }
                }
                displayDistortionExt();
                iOptionsModel.setOption("VDistortion", iVDist);
                // HDistortion receives the larger of top and bottom: top 0.98 and bottom 1.02
                // store 1.02. When the two are equal, the bottom value is stored, which is the
                // same number.
                if (iHTopDist <= iHDownDist) {
                    iOptionsModel.setOption("HDistortion", iHDownDist);
                } else {
                    iOptionsModel.setOption("HDistortion", iHTopDist);
                }
                iOptionsModel.setOption("HTopDistortion", iHTopDist);
                iOptionsModel.setOption("HDownDistortion", iHDownDist);
            }
        } else {
            // Single input in from-file mode: loadDistortionExt may find out-of-range values and
            // set forceCustomValues, so the flag is read again after the call.
            if (((Boolean) iOptionsModel.getOption("DistFromFile")).booleanValue() && !forceCustomValues) {
                // Loading also re-enables the components; the three edit fields stay enabled only
                // when an out-of-range file value forced custom values.
                loadDistortionExt();
                if (forceCustomValues) {
                    iOptionsModel.setOption("VDistortion", iVDist);
                    // Here top and bottom are both 1.0, because loadDistortionExt reset them, so
                    // storing top as HDistortion matches the largest-value rule used elsewhere.
                    iOptionsModel.setOption("HDistortion", iHTopDist);
                    iOptionsModel.setOption("HTopDistortion", iHTopDist);
                    iOptionsModel.setOption("HDownDistortion", iHDownDist);
                } else {
                    iOptionsModel.setOption("VDistortion", new String("*"));
                }
            } else {
                Object vDist = iOptionsModel.getOption("VDistortion");
                Object hDist = iOptionsModel.getOption("HDistortion");
                Object hTopDist = iOptionsModel.getOption("HTopDistortion");
                Object hDownDist = iOptionsModel.getOption("HDownDistortion");

                // Custom mode with one input: a leftover "*" resets all three values to 1.0.
                // Otherwise top and bottom use the same HDistortion-then-1.0 fallback as the
                // multi-input branch.
                if (vDist.toString().equals("*")) {
                    iVDist = 1.0;
                    iHTopDist = 1.0;
                    iHDownDist = 1.0;
                } else {
                    iVDist = (Double) vDist;

                    if (hTopDist != null) {
                        iHTopDist = (Double) hTopDist;
                    } else {
                        if (hDist != null) {
                            iHTopDist = (Double) hDist;
                        } else {
                            iHTopDist = 1.0;
                        }
                    }

                    if (hDownDist != null) {
                        iHDownDist = (Double) hDownDist;
                    } else {
                        if (hDist != null) {
                            iHDownDist = (Double) hDist;
                        } else {
                            iHDownDist = 1.0;
                        }
                    }
                }

                // Vertical and top both at 0.0 count as unset and store 1.0 everywhere. The
                // working fields stay 0.0, but displayDistortionExt applies the same test and
                // shows 1.0.
                if (iVDist == 0.0 && iHTopDist == 0.0) {
                    iOptionsModel.setOption("VDistortion", 1.0);
                    iOptionsModel.setOption("HDistortion", 1.0);
                    iOptionsModel.setOption("HTopDistortion", 1.0);
                    iOptionsModel.setOption("HDownDistortion", 1.0);
                } else {
                    iOptionsModel.setOption("VDistortion", iVDist);
                    if (iHTopDist <= iHDownDist) {
                        iOptionsModel.setOption("HDistortion", iHDownDist);
                    } else {
                        iOptionsModel.setOption("HDistortion", iHTopDist);
                    }
                    iOptionsModel.setOption("HTopDistortion", iHTopDist);
                    iOptionsModel.setOption("HDownDistortion", iHDownDist);
                }
            }
            displayDistortionExt();
        }
        // Job parameters override the editors visually: a present key makes the row show a caption
        // marked JOBPARAMETER, and an absent key returns it to TICKET with an empty caption.
        Hashtable tJobParameters = iOptionsModel.getJobParameters();

        if (tJobParameters.containsKey("DistFromFile")) {
            if ((Boolean) tJobParameters.get("DistFromFile")) {
                iDistFromFilePanel.update(TGC_TOptionSource.JOBPARAMETER, Loc.translate("tgc.caption.ShReq"));
            } else {
                iDistFromFilePanel.update(TGC_TOptionSource.JOBPARAMETER, Loc.translate("tgc.caption.ShReqNot"));
            }
        } else {
            iDistFromFilePanel.update(TGC_TOptionSource.TICKET, "");
        }

        // The pattern always prints one fractional digit and at most six. A factor of 0.985
        // becomes "98.5", and 1.0 becomes "100.0".
        DecimalFormat nf = new DecimalFormat();
        nf.applyPattern("##0.0#####");

        if (tJobParameters.containsKey("VDistortion")) {
            String tDist = nf.format(((Double) tJobParameters.get("VDistortion")).doubleValue() * 100);
            iVDistPanel.update(TGC_TOptionSource.JOBPARAMETER, tDist);
        } else {
            iVDistPanel.update(TGC_TOptionSource.TICKET, "");
        }

        // Only the top key is tested; whenever it is present, the bottom value is also read from
        // the job parameters and formatted.
        if (tJobParameters.containsKey("HTopDistortion")) {
            String tHTopDist = nf.format(((Double) tJobParameters.get("HTopDistortion")).doubleValue() * 100);
            iHTopDistPanel.update(TGC_TOptionSource.JOBPARAMETER, tHTopDist);
            String tHDownDist = nf.format(((Double) tJobParameters.get("HDownDistortion")).doubleValue() * 100);
            iHDownDistPanel.update(TGC_TOptionSource.JOBPARAMETER, tHDownDist);
        } else {
            iHTopDistPanel.update(TGC_TOptionSource.TICKET, "");
            iHDownDistPanel.update(TGC_TOptionSource.TICKET, "");
        }
    }

    /**
     * Both array slots start at 0.0, meaning nothing was read. Slot 0 becomes the vertical factor
     * and slot 1 the horizontal factor. If there is no input or getDistortions throws, the zeros
     * stay.
     */
    protected void loadDistortionExt() {
        Double[] hvArray = {0.0, 0.0};

        BG_TFileInfo[] chainInputs = iOptionsModel.getChainInputs();
        Component[] myComponents = this.getComponents();

        for (int i = 0; i < myComponents.length; i++) {
            myComponents[i].setEnabled(true);
        }

        if (forceCustomValues == true) {
            iDistFromFilePanel.setEnabled(false);
        }

        try {
            if (chainInputs != null && chainInputs.length > 0) {
                hvArray = getDistortions(chainInputs[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Accepts 0.9 to 1.1 inclusive, and treats 0.0 as absent rather than out of range. For
        // example, vertical 0.85 with horizontal 1.0 triggers a warning with 85.0 and 100.0, turns
        // from-file off, forces custom mode and resets both factors to 1.0.
        if ((hvArray[0] != 0.0 && (hvArray[0] < .9 || hvArray[0] > 1.1)) || (hvArray[1] != 0.0 && (hvArray[1] < .9 || hvArray[1] > 1.1))) {
            iOptionsModel.setOption("DistFromFile", false);
            iDistFromFile.setSelected(false);
            iDistFromFilePanel.setEnabled(false);
            Msg.warning(this, "tgc.warning.DistortionWarning2", new Object[]{hvArray[0] * 100, hvArray[1] * 100});
            forceCustomValues = true;
            hvArray[0] = 1.0;
            hvArray[1] = 1.0;
        }
        iVDist = hvArray[0];
        iHTopDist = hvArray[1];
        iHDownDist = iHTopDist;

        // Editors become editable only when the file values were rejected; otherwise they just
        // display the file's numbers.
        iVDistEdit.setEnabled(forceCustomValues);
        iHTopDistEdit.setEnabled(forceCustomValues);
        iHDownDistEdit.setEnabled(forceCustomValues);
    }

    /**
     * Zeros in vertical and top show the neutral 1.0. In from-file mode, a Rotate of "90" or "270"
     * swaps axes: the vertical editor gets the horizontal value and both horizontal editors get
     * the vertical value. Rotate "180" and custom values display unswapped.
     */
    protected void displayDistortionExt() {
        if (iVDist == 0.0 && iHTopDist == 0.0) {
            iVDistEdit.setValue(1.0);
            iHTopDistEdit.setValue(1.0);
            iHDownDistEdit.setValue(1.0);
        } else {
            if (((Boolean) iOptionsModel.getOption("DistFromFile")).booleanValue()) {
                String tRotate = (String) iOptionsModel.getOption("Rotate");
                if (tRotate != null && (tRotate.equals("90") || tRotate.equals("270"))) {
                    iVDistEdit.setValue(iHTopDist);
                    iHTopDistEdit.setValue(iVDist);
                    iHDownDistEdit.setValue(iVDist);
                } else {
                    iVDistEdit.setValue(iVDist);
                    iHTopDistEdit.setValue(iHTopDist);
                    iHDownDistEdit.setValue(iHDownDist);
                }
            } else {
                iVDistEdit.setValue(iVDist);
                iHTopDistEdit.setValue(iHTopDist);
                iHDownDistEdit.setValue(iHDownDist);
            }
        }
    }

    public void checkRotationExt() {
        // Potential warning: check if rotation is 90,180 or 270 and if numbers are not all equal
        if (iOptionsModel.getOption("DistFromFile") == null) {
            // A missing DistFromFile defaults to true here, before the cast below would need a
            // value.
            iOptionsModel.setOption("DistFromFile", true);
        }
        // From-file mode reloads from the input, replaces the all-zero "nothing read" result with
        // 1.0 and redisplays. This path never warns about rotation.
        if ((Boolean) iOptionsModel.getOption("DistFromFile")) {
            loadDistortionExt();
            // If no distortion was read from the file (iVDist == 0.0), fall back to 1.0.
            if (iVDist == 0.0 && iHTopDist == 0.0) {
                iVDist = 1.0;
                iHTopDist = 1.0;
                iHDownDist = 1.0;
            }
            displayDistortionExt();
        } else {
            String tRotation = (String) iOptionsModel.getOption("Rotate");
            if (tRotation != null) {
                // Unlike the display swap, 180 is included: any quarter or half turn with unequal
                // editor values triggers the warning. For example, 1.0, 0.98 and 1.0 warn, while
                // three values of 1.0 do not.
                if (tRotation.equals("90") || tRotation.equals("180") || tRotation.equals("270")) {
                    Number tVDist = iVDistEdit.getValue();
                    Number tHTopDist = iHTopDistEdit.getValue();
                    Number tHDownDist = iHDownDistEdit.getValue();
                    Double tNum1 = tVDist.doubleValue();
                    Double tNum2 = tHTopDist.doubleValue();
                    Double tNum3 = tHDownDist.doubleValue();
                    // Double.equals compares exact values, so 0.98 and 0.9800001 count as
                    // different and trigger the warning.
                    if (!tNum1.equals(tNum2) || !tNum1.equals(tNum3) || !tNum2.equals(tNum3)) {
                        Msg.warning(this, "tgc.warning.DistortionWarning");
                    }
                }
            }
        }
    }

    /**
     * Reruns updateExt on every DistFromFile change in the model; exceptions are printed here, so
     * they never reach the code firing the event.
     */
    private class DistFromFilePropertyChangeListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent e) {
            try {
                updateExt();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
