/*
 * Panel for static content fill: a total 1-ups count field, a block type combo (Job, Grid, Custom)
 * with a size editor, and a gaps group, each bound to an option name in the shared model. The
 * constructor stores the model, builds the controls and lays them out under a titled border.
 * update refreshes every control when a grid is selected and disables the whole panel otherwise.
 * updateEnabling enables the size editor only for the Custom type and hands the type to the gaps
 * group. The panel also listens to VDP_BLOCK_TYPE, so choosing a block type re-runs updateEnabling
 * without a full update.
 */
package com.ralletor.bg.pack.variabledata.vdp_pla2ppml.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class VDP_PLA2PPML_TStaticFillGroup
extends JPanel
implements VDP_PLA2PPML_IOptionNames, PropertyChangeListener
{
        /**
         * Holds the stored option values; sBlockSizeText keeps the translated labels at the same
         * indexes. Both are static and shared by all instances. Index 0 is the default type and
         * index 2 is the one that enables a custom size.
         */
        protected static Vector sBlockSizeModel = new Vector(3);
        protected static String sBlockSizeText[];
        protected VDP_PLA2PPML_IOptionsEx iModel;
        
        protected JLabel                  iTotal1upsLbl;
        protected TGC_TNumericField       iTotal1upsEdit;

        
        protected JLabel                  iBlockSizeLbl;
        protected TGC_TComboBox           iBlockSize;
        protected VDP_PLA2PPML_TGapSizeEdit     iBlockSizeEdit;
        
        protected VDP_PLA2PPML_TGapsGroup       iGaps;
        
        /**
         * Fills values and labels once at class load, in the same order, so value i is shown with
         * label i in the combo.
         */
        static
        {
                sBlockSizeModel.addElement("Job");
                sBlockSizeModel.addElement("Grid");
                sBlockSizeModel.addElement("Custom");
                sBlockSizeText = new String[3];
                sBlockSizeText[0] = Loc.translate("vdp_pla2ppml.blocktype.Job");
                sBlockSizeText[1] = Loc.translate("vdp_pla2ppml.blocktype.Grid");
                sBlockSizeText[2] = Loc.translate("vdp_pla2ppml.blocktype.Custom");

        }
        
        public VDP_PLA2PPML_TStaticFillGroup(VDP_PLA2PPML_IOptionsEx zModel)
        {
    iModel = zModel;
    BuildControls(); LayoutControls();
        }

        protected void BuildControls()
        {
                iTotal1upsLbl = new JLabel(Loc.translate("vdp_pla2ppml.Total1ups"));
                iTotal1upsEdit =
                        new TGC_TNumericField(iModel,"VDP_STATIC_COUNT",8,BG_TUInt32.class);
                // The count accepts 0 up to 1,000,000,000.
                iTotal1upsEdit.setMin(0);iTotal1upsEdit.setMax(1000000000);
                iBlockSizeLbl = new JLabel(Loc.translate("vdp_pla2ppml.BlockSize"));
                iBlockSize = new TGC_TComboBox(iModel,
                        "VDP_BLOCK_TYPE",sBlockSizeModel,sBlockSizeText);
                iBlockSizeEdit = new VDP_PLA2PPML_TGapSizeEdit(
                        iModel,"VDP_BLOCK_SIZE","VDP_BLOCK_UNITS");
                // Event firing is turned on before this panel registers, so each change of the
                // combo's value reaches propertyChange.
                iModel.setFireEvent("VDP_BLOCK_TYPE",true);
                iModel.addPropertyChangeListener("VDP_BLOCK_TYPE",this);
                iGaps = new VDP_PLA2PPML_TGapsGroup(iModel);
        }

        protected void LayoutControls()
        {
                // The field keeps its own width but takes the combo's height, so the two rows line
                // up; e.g. combo 120×24 and field 80×20 give the field 80×24.
                Dimension zMax = iBlockSize.getPreferredSize();
                zMax.width = iTotal1upsEdit.getPreferredSize().width;
                iTotal1upsEdit.setPreferredSize(zMax);
                JPanel zBlockSizePanel = new JPanel(new GridBagLayout());
                GridBagConstraints zC = new GridBagConstraints();
                zC.gridy = 0; zC.gridx = 0;
                zC.insets = new Insets(2, 2, 2, 2);
                zC.anchor = GridBagConstraints.WEST;
                zC.fill = GridBagConstraints.NONE;
                zC.weightx = 0.0;
                zBlockSizePanel.add(iTotal1upsLbl,zC);
                zC.gridx ++;
                zC.weightx = 1.0; 
                zBlockSizePanel.add(iTotal1upsEdit,zC);
                
                zC.gridy ++; zC.gridx = 0; zC.weightx = 0.0;
                zBlockSizePanel.add(iBlockSizeLbl,zC);
                zC.gridx ++;
                // Fill stays HORIZONTAL for the next row too, so the size editor in row 2
                // stretches under the combo.
                zC.weightx = 1.0; zC.fill = GridBagConstraints.HORIZONTAL;
                zBlockSizePanel.add(iBlockSize,zC);
                zC.gridy ++;
                zBlockSizePanel.add(iBlockSizeEdit,zC);
        

                JPanel zPanel = new JPanel(new GridBagLayout());
                GridBagConstraints zCP = new GridBagConstraints();
                zCP.gridy = 0; zCP.gridx = 0;
                zCP.insets = new Insets(2, 2, 2, 2);
                zCP.anchor = GridBagConstraints.NORTHWEST;
                zCP.fill = GridBagConstraints.HORIZONTAL;
                zCP.weightx = 0.0;
                zPanel.add(zBlockSizePanel,zCP);
                zCP.gridy ++;
                zCP.insets = new Insets(6, 2, 2, 2);
                zPanel.add(iGaps,zCP);
                // An empty filler at column 1, row 2, with both weights 1, takes all spare space,
                // keeping the block panel and gaps group pinned to the top left.
                zCP.gridy ++;
                zCP.gridx = 1;
                zCP.insets = new Insets(0, 0, 0, 0);
                zCP.fill = GridBagConstraints.BOTH;
                zCP.weightx = 1.0;
                zCP.weighty = 1.0;
                zPanel.add(new JPanel(),zCP);
                
                // and layout this panel.
                removeAll();
                setLayout(new BorderLayout());
                // The titled border wraps whatever border the panel already has instead of
                // replacing it.
                setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Loc.translate("vdp_pla2ppml.ContentFillStatic")),getBorder()));
                add(zPanel);
        }
        
        public void update()
        {
                if (iModel.getGridIdx() >= 0)
                {
                        setEnabled(true);
                        BG_TUInt32 zNrCopies =
                                (BG_TUInt32)
                                iModel.getOptionDefault(
                                        "VDP_STATIC_COUNT",
                                        new BG_TUInt32(1L));
                        // Falls back to "Job" when the option is absent, so updateEnabling always
                        // receives a type.
                        String zBlockSize = 
                                (String)
                                iModel.getOptionDefault(
                                        "VDP_BLOCK_TYPE",
                                        sBlockSizeModel.elementAt(0));
                        iTotal1upsEdit.update();
                        iBlockSize.update();
                        iBlockSizeEdit.update();
                        iGaps.update();
                        // Must run after setEnabled(true), which switches the size editor on; this
                        // call turns it back off unless the type is Custom.
                        updateEnabling(zBlockSize);
                }
                else
                {
                        setEnabled(false);
                }
        }
        
        /**
         * Uses the panel's own enabled state, so a disabled panel keeps the editor off whatever
         * the type. A null type throws NullPointerException in equals.
         */
        protected void updateEnabling (String zBlockSizeType)
        {
                boolean zIsEnabled = isEnabled();
                iBlockSizeEdit.setEnabled(
                        zIsEnabled &&
                        zBlockSizeType.equals(sBlockSizeModel.elementAt(2)));
                iGaps.setBlockType(zBlockSizeType);
        }
        
        /**
         * Cascades to every child control, including the size editor regardless of block type;
         * callers that need the Custom rule must follow with updateEnabling.
         */
        public void setEnabled(boolean zIsEnabled)
        {
                iTotal1upsLbl.setEnabled(zIsEnabled);
                iTotal1upsEdit.setEnabled(zIsEnabled);
                iBlockSizeLbl.setEnabled(zIsEnabled);
                iBlockSize.setEnabled(zIsEnabled);
                iBlockSizeEdit.setEnabled(zIsEnabled);
                iGaps.setEnabled(zIsEnabled);
                super.setEnabled(zIsEnabled);
        }
        public void propertyChange(PropertyChangeEvent zEvent)
        {
                if (zEvent.getPropertyName().equals("VDP_BLOCK_TYPE"))
                {
                        // The combo stores values from sBlockSizeModel, so the new value is cast
                        // to String.
                        updateEnabling((String)zEvent.getNewValue());
                }
        }

}
