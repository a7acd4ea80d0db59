/*
 * Builds the gray-scale verification view around one PS_TGrayScaleVerificationData object. A gray
 * balance panel sits at the top, and K and CMY tabs fill the centre. If neither series is valid,
 * the view is only a not-measured label. updatePanel recomputes the data and then tells each
 * sub-panel to refresh.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TVerificationData;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

class PS_TGrayScaleVerificationPanel extends JPanel
{
    public static Dimension kPrefSize_ValuesVerticalTable = new Dimension(100, 500);
    
    private PS_TGrayScaleVerificationData mGrayScaleData;
    private PS_TCMYGrayScaleVerificationPanel mCMYGrayScalePanel;
    private PS_TKGrayScaleVerificationPanel mKGrayScalePanel;
    private PS_TGrayBalanceVerificationPanel mGBVerificationPanel;
    
    public PS_TGrayScaleVerificationPanel(PSC_IMeasurement inMeasurement, PSC_TVerificationData inVerificationData, PS_TCMSProxy inCMSProxy,
            Color inColor, int fontSize, int vValuesTable_RowCount) {

        mGrayScaleData = new PS_TGrayScaleVerificationData(inMeasurement, inVerificationData);
        // When neither series has data, only the label is added and the three sub-panel fields
        // stay null; updatePanel relies on that null.
        if (!mGrayScaleData.hasValidCMYData()  &&  !mGrayScaleData.hasValidKData()) {
            JLabel label = new JLabel( Loc.translate("dgceditor.prsync.verification.result.NotMeasured.GrayScaleWithTolNotMeasured") );
            add(label);

            return;
        }
         
        mCMYGrayScalePanel = new PS_TCMYGrayScaleVerificationPanel(mGrayScaleData, inCMSProxy, 
            inColor, fontSize, vValuesTable_RowCount, false);

        mKGrayScalePanel = new PS_TKGrayScaleVerificationPanel(mGrayScaleData, inCMSProxy, 
            inColor, fontSize, vValuesTable_RowCount, false);
        
        // All three sub-panels receive the same data object, so a single updateData changes what
        // each of them reads.
        mGBVerificationPanel = new PS_TGrayBalanceVerificationPanel(mGrayScaleData, mGrayScaleData.getVerificationData());

        JTabbedPane tabbedPane = new JTabbedPane();
        
        mKGrayScalePanel.setBorder(new EmptyBorder(8, 10, 10, 10));
        tabbedPane.addTab(Loc.translate("dgceditor.results.Verification.GrayScales.TabTitleK"), mKGrayScalePanel);

        mCMYGrayScalePanel.setBorder(new EmptyBorder(8, 10, 10, 10));
        tabbedPane.addTab(Loc.translate("dgceditor.results.Verification.GrayScales.TabTitleCMY"), mCMYGrayScalePanel);
        
        this.setBorder(new EmptyBorder(10, 10, 10, 10));
        this.setLayout(new BorderLayout(0, 10));
        this.setBackground(Color.white);
        
        // Wrapping it in a centred FlowLayout keeps the gray balance panel at its preferred size
        // instead of letting BorderLayout.NORTH stretch it across the full width.
        JPanel gbButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        gbButtonPanel.setOpaque(false);
        gbButtonPanel.add(mGBVerificationPanel);
        
        add(gbButtonPanel, BorderLayout.NORTH);
        add(tabbedPane, BorderLayout.CENTER);
    }
    
    //--------------------------------------------------

    public void updatePanel() {
        // The data is rebuilt before any dataChanged call so the sub-panels read the new arrays.
        mGrayScaleData.updateData();
        // Null only after the constructor took the label-only path, where no sub-panels exist to
        // notify.
        if (mGBVerificationPanel == null) {
            return;
        }
        mGBVerificationPanel.dataChanged();
        mCMYGrayScalePanel.dataChanged();
        mKGrayScalePanel.dataChanged();
    }
    
}
