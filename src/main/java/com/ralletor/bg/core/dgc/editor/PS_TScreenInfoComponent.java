/*
 * Shows translated captions and values for a screen in a two-column grid: name, ruling, highlight
 * dot and surface screening. The constructor first turns the PSC_TScreenInfo into value labels,
 * then lays captions and values out with GridBagLayout. Caption labels are built in field
 * initializers, which run before the constructor body.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TScreenInfo;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A GUI component that shows information about the screen or microcell.
 */
class PS_TScreenInfoComponent extends JComponent
{
    JLabel  iScreenLbl;
    /**
     * getLabel works here because the static sLocalizationBase is set before any instance is
     * created.
     */
    JLabel  iScreenNameLbl = new JLabel(getLabel("ScreenName"));
    JLabel  iScreenNameInfo;
    JLabel  iAngleLbl = new JLabel(getLabel("Angle"));
    JLabel  iAngleInfo;
    JLabel  iRulingLbl = new JLabel(getLabel("Ruling"));
    JLabel  iRulingInfo;
    JLabel  iHighlightDotLbl = new JLabel(getLabel("HighlightDot"));
    JLabel  iHighlightDotInfo;
    JLabel  iSurfaceScreeningLbl = new JLabel(getLabel("UsesSurfacescreening"));
    JLabel  iSurfaceScreeningInfo;

    private static String sLocalizationBase = "dgceditor.prsync.setup.processcolors.curveProperties."; //$NON-NLS-1$

  /**
   * Constructs the component.
   * @param pScreenInfo Information about the screen or microcell.
   */
    public PS_TScreenInfoComponent(PSC_TScreenInfo pScreenInfo)
    {
      // Order matters: buildOnPanel adds the value labels, which are null until setScreenInfoData
      // creates them.
      setScreenInfoData(pScreenInfo);
      buildOnPanel();
    }


  /**
   * Returns the translated label for the given key, followed by a colon.
   */
    private String getLabel(String pKey)
    {
      return Loc.translate(sLocalizationBase + pKey) + ":"; //$NON-NLS-1$
    }

  /**
   * Creates the info labels from the screen info object.
   */
    private void setScreenInfoData(PSC_TScreenInfo pScreenInfo)
    {
        iScreenNameInfo = new JLabel(pScreenInfo.getScreenName());

      // One decimal and a degree sign, e.g. 15 gives "15.0°"; the decimal separator follows the
      // default locale.
      String angleInfo = String.format("%.1f\u00b0", pScreenInfo.getAngle_DEG());
        iAngleInfo = new JLabel(angleInfo);

      // Rounded to whole lines per inch, e.g. 133.4 gives "133 LPI".
      String rulingInfo = String.format("%.0f LPI", pScreenInfo.getRuling_LPI()); //$NON-NLS-1$
        iRulingInfo = new JLabel(rulingInfo);

      // A positive FM dot size shows pixels and the step as a percentage, e.g. 3 and 0.015 give "3
      // px (1.50%)"; zero or a negative size shows the translated NO.
      if  (pScreenInfo.getFMDotSize_PIX() > 0)
      {
        String highlight_dot_info = String.format("%d px (%.2f%%)", pScreenInfo.getFMDotSize_PIX(), pScreenInfo.getFMScreenStep()*100.0); //$NON-NLS-1$
        iHighlightDotInfo = new JLabel(highlight_dot_info);
      }
      else 
      {
        iHighlightDotInfo = new JLabel(Loc.translate("dgceditor.label.NO")); //$NON-NLS-1$
      }

        String surfacescreening_info;
      // The two PixelBoost modes get fixed untranslated names, NonPixelBoostMicrocells gets the
      // translated YES, and every other mode gets the translated NO.
      switch ( pScreenInfo.getSurfaceScreenMode() )
        {
        case ShadowsAndSolids:
          surfacescreening_info = "PixelBoost"; //$NON-NLS-1$
          break;
        case CompleteToneRange:
          surfacescreening_info = "PixelBoost Highlights"; //$NON-NLS-1$
          break;
        case NonPixelBoostMicrocells:
          surfacescreening_info = Loc.translate("dgceditor.label.YES"); //$NON-NLS-1$
          break;
        default:
          surfacescreening_info = Loc.translate("dgceditor.label.NO"); //$NON-NLS-1$
        }
        iSurfaceScreeningInfo = new JLabel(surfacescreening_info);

    }

    private void buildOnPanel()
    {
        this.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        this.setLayout(new GridBagLayout());
        gbc.insets = new Insets(0, 0, 0, 0);

        // Only the preferred size of an 18-character text is kept; it fixes the first caption's
        // width, which widens the whole caption column.
        JLabel     dummy = new JLabel("XXXXXXXXXXXXXXXXXX"); //$NON-NLS-1$
        Dimension  dummy_size = dummy.getPreferredSize();
        dummy.setMinimumSize(dummy_size);
        dummy.setMaximumSize(dummy_size);
        dummy.setPreferredSize(dummy_size);
        dummy.setText(""); //$NON-NLS-1$

        int space = 4;

        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 0, 0, 0);
        iScreenNameLbl.setPreferredSize(dummy_size);
        this.add(iScreenNameLbl, gbc);
        gbc.gridx = 1;
        gbc.insets = new Insets(0, space, 0, 0);
        this.add(iScreenNameInfo, gbc);

        // Each later row has a 5-pixel top gap, and every value cell keeps a left gap of space
        // pixels from its caption.
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.insets = new Insets(5, 0, 0, 0);
        this.add(iRulingLbl, gbc);
        gbc.gridx = 1;
        gbc.insets = new Insets(5, space, 0, 0);
        this.add(iRulingInfo, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.insets = new Insets(5, 0, 0, 0);
        this.add(iHighlightDotLbl, gbc);
        gbc.gridx = 1;
        gbc.insets = new Insets(5, space, 0, 0);
        this.add(iHighlightDotInfo, gbc);
        
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.insets = new Insets(5, 0, 0, 0);
        this.add(iSurfaceScreeningLbl, gbc);
        gbc.gridx = 1;
        gbc.insets = new Insets(5, space, 0, 0);
        this.add(iSurfaceScreeningInfo, gbc);

        // Component to fill remaining space on right side and bottom:
        gbc.gridx = 0;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.gridy++;
        // An empty label spanning the rest of the row with both weights at 1 takes all extra
        // space, keeping the rows packed into the top-left corner.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        this.add(new JLabel(""), gbc); //$NON-NLS-1$
    }

} // End class PS_TScreenInfoComponent
