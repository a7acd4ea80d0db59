/*
 * Builds the spot colors tab of a measurement view. The measurement's color patches fill a
 * scrolling pane in the center, and the calculated curve results sit with a Preview Curves button
 * in a second scrolling pane on the east side. The stored frame, measurement, CMS proxy and
 * read-only flag are read later by the button's handler. That handler opens a curve preview dialog
 * with false as its process-ink flag, so the dialog lists only curves of inks that the CMS proxy
 * reports as not process inks.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

@SuppressWarnings("serial")
class PS_TMVSpotColorsTab extends JComponent
{
   /**
    * Kept in fields rather than locals because the button handler runs after construction and
    * needs them to build the preview dialog.
    */
   private PS_MeasurementFrame   mMeasurementFrame;
   private PSC_IMeasurement      mMeasurement;
   private PS_TCMSProxy          mCMS;
   private boolean               mReadOnly;
   
   public PS_TMVSpotColorsTab(PS_MeasurementFrame MeasurementFrame, PSC_IMeasurement Measurement, PS_TCMSProxy CMS, boolean readOnly)
   {
      mMeasurementFrame = MeasurementFrame;
      mMeasurement      = Measurement;
      mCMS              = CMS;
      mReadOnly         = readOnly;
      
      JButton previewCurvesBtn = new JButton("Preview Curves...");
      
      // set the border for the main panel
      setOpaque(false);
      setBorder(new EmptyBorder(10,  10,  10,  10));
      
      JPanel leftContainerPanel = new JPanel();
      leftContainerPanel.setOpaque(true);
      leftContainerPanel.setBackground(Color.WHITE);
      // Page-axis box layout; the vertical glue added after the measurements panel takes the spare
      // height, so the panel stays at the top.
      leftContainerPanel.setLayout(new BoxLayout(leftContainerPanel, BoxLayout.PAGE_AXIS));
      
      PS_TMVColorMeasurementsPanel cmPanel = 
            new PS_TMVColorMeasurementsPanel(mMeasurement, false, mCMS, 100);
      leftContainerPanel.add(cmPanel);
      leftContainerPanel.add(Box.createVerticalGlue());
      
      JScrollPane leftScrollPane = new JScrollPane(leftContainerPanel);
      leftScrollPane.setBackground(leftContainerPanel.getBackground());
      // Measurements read from CGATS data may scroll both ways; for any other type horizontal
      // scrolling is switched off, so the panel is sized to the viewport width.
      if(mMeasurement.getType() == PSC_IMeasurement.Type.FROM_CGATS)
      {
          leftScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
          leftScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
      }
      else
      {
          leftScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
          leftScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
      }

      JPanel rightContainerPanel = new JPanel();
      rightContainerPanel.setOpaque(true);
      rightContainerPanel.setBackground(Color.WHITE);
      rightContainerPanel.setLayout(new GridBagLayout());
      
      GridBagConstraints c = new GridBagConstraints();
      c.gridx   = 0;
      c.gridy   = 0;
      c.weightx = 1;
      c.weighty = 1;
      c.fill    = GridBagConstraints.HORIZONTAL;
      c.anchor  = GridBagConstraints.NORTH;
      // Weight 1 on both axes lets this cell take the spare space, and the north anchor keeps the
      // curves panel at its top, so the button in row 1 sits at the bottom.
      rightContainerPanel.add(new PS_TMVCurvesResultPanel(mMeasurement, false, mCMS), c);
      
      c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 1;
      c.anchor = GridBagConstraints.CENTER;
      c.insets = new Insets(0,  10,  10,  10);
      
      rightContainerPanel.add(previewCurvesBtn, c);
      JScrollPane rightContainerScrollPane = new JScrollPane(rightContainerPanel);
      rightContainerScrollPane.setBackground(rightContainerPanel.getBackground());
      rightContainerScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
 
      // place left and right panels in one main panel
      setLayout(new BorderLayout(10, 0));
      
      // BorderLayout gives the east pane its preferred width and the center pane all the remaining
      // space, with a 10 pixel gap between them.
      add(leftScrollPane, BorderLayout.CENTER);
      add(rightContainerScrollPane, BorderLayout.EAST);
      
      //Action Listeners...

      previewCurvesBtn.addActionListener(new PreviewCurvesHandler());
      
   }
   
   private class PreviewCurvesHandler implements ActionListener
   {
      @Override
      public void actionPerformed(ActionEvent e)
      {
         String title = Loc.translate("dgceditor.results.PREVIEW_PS_CURVES");
         // A read-only tab opens the dialog document-modal; otherwise the dialog blocks the whole
         // application.
         PS_TPreviewCurvesDialog dialog = 
               new PS_TPreviewCurvesDialog(mMeasurementFrame, mReadOnly ? Dialog.ModalityType.DOCUMENT_MODAL : Dialog.ModalityType.APPLICATION_MODAL, title, mMeasurement, false, mCMS);
         dialog.setVisible(true);
      }
   }
}
