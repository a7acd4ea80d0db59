/*
 * Lays out a two-row grid of labels and combo boxes for the global ("dgc") and screen
 * ("screendgc") dot gain options and keeps the screen row consistent with the model. update()
 * refreshes the screen row's enabled state and CMYK grouping, then refreshes both combo boxes. A
 * property change listener registered on the model repeats the CMYK check on "outputtype" and
 * "printer" events and the enable check on "bitmapmode" events.
 */
package com.ralletor.bg.core.psout.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_TAutomaticDGCComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSingleCurveDGCComboBox;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class PSOut_TDotGainPanel extends JPanel {
    protected PSOut_TOptionsModel iModel;
    protected TGC_TLabel iL_globalDgc;
    protected TGC_TLabel iL_screenDgc;
    protected TGC_TSingleCurveDGCComboBox iCoB_globalDgc;
    protected TGC_TAutomaticDGCComboBox iCoB_screenDgc;

    public PSOut_TDotGainPanel(PSOut_TOptionsModel pModel) {
        super();
        iModel = pModel;
        iModel.addPropertyChangeListener(new ModelListener());
        initialize();
   }
   private void initialize() {
       setLayout(new GridBagLayout());
       setBorder(
           new TitledBorder(
               Loc.translate("apdlout.ps.caption.processing.dotGainCompensation")
           )
       );

       // lIndex is the grid row. Column 0 holds the label, anchored west and not stretched; column
       // 1 gets weightx 1 and horizontal fill, so the combo box takes any extra width.
       int lIndex = 0;
       iL_globalDgc = new TGC_TLabel ( Loc.translate("apdlout.ps.caption.processing.globalDGC") );
       GridBagConstraints lGbcLabel = new GridBagConstraints();
       lGbcLabel.insets = new Insets(0, 5, 2, 1);
       lGbcLabel.gridx = 0;
       lGbcLabel.gridy = lIndex;
       lGbcLabel.anchor = GridBagConstraints.WEST;
       add(iL_globalDgc , lGbcLabel );

       iCoB_globalDgc = new TGC_TSingleCurveDGCComboBox(iModel,"dgc");
       iL_globalDgc.setLabelFor(iCoB_globalDgc);

       GridBagConstraints lGbc = new GridBagConstraints();
       lGbc.insets = new Insets(0, 5, 2, 1);
       lGbc.gridx = 1;
       lGbc.gridy = lIndex;
       lGbc.weightx = 1;
       lGbc.fill = GridBagConstraints.HORIZONTAL;
       add(iCoB_globalDgc,lGbc);

       lIndex++;

       iL_screenDgc = new TGC_TLabel ( Loc.translate("apdlout.ps.caption.processing.screenDGC") );
       lGbcLabel= new GridBagConstraints();
       lGbcLabel.insets = new Insets(0, 5, 2, 1);
       lGbcLabel.gridx = 0;
       lGbcLabel.gridy = lIndex;
       lGbcLabel.anchor = GridBagConstraints.WEST;
       add(iL_screenDgc , lGbcLabel );

       iCoB_screenDgc = new TGC_TAutomaticDGCComboBox(iModel,"screendgc");
       iL_screenDgc.setLabelFor(iCoB_screenDgc);

       lGbc = new GridBagConstraints();
       lGbc.insets = new Insets(0, 5, 2, 1);
       lGbc.gridx = 1;
       lGbc.gridy = lIndex;
       lGbc.weightx = 1;
       lGbc.fill = GridBagConstraints.HORIZONTAL;
       add(iCoB_screenDgc ,lGbc );
    }
    
    public void update() {
        setOptionsEnableBitmap();           
        checkDGCOptions();
        iCoB_globalDgc.update();
        iCoB_screenDgc.update();
    }
    protected void checkDGCOptions() {
    	boolean lEnabled = false;

        // Grouping is possible only while the outputtype option is nil in the model.
        lEnabled = iModel.isOptionNil("outputtype");

        Object lPPDOptionObj = iModel.getPPDOption("ColorDevice");
        // The PPD ColorDevice value is read as an Integer: absent means not a colour device, and
        // any non-zero value, for example 1, means a colour device.
        boolean lIsColorDevice = (lPPDOptionObj == null) ? false : ((Integer) lPPDOptionObj).intValue() != 0;

        iCoB_screenDgc.setGroupCMYK((lEnabled && lIsColorDevice));
    }
    private void setOptionsEnableBitmap() {
        // bitmapmode must be a non-null Boolean here; when it is true, the screen label and combo
        // box are both disabled.
        Boolean lBitmapMode = (Boolean)iModel.getOption( "bitmapmode" );

        iL_screenDgc.setEnabled(!(lBitmapMode.booleanValue()));
        iCoB_screenDgc.setEnabled(!(lBitmapMode.booleanValue()));
    }
   private class ModelListener implements PropertyChangeListener {
        public void propertyChange( PropertyChangeEvent pPCE ) {
            String lEvent = pPCE.getPropertyName();
            if ( ("outputtype".equals( lEvent ))
                || ("printer".equals( lEvent ))) {

                checkDGCOptions(); 

            } else if ( "bitmapmode".equals( lEvent )) {
                setOptionsEnableBitmap();           
            }
        }
    }
}
