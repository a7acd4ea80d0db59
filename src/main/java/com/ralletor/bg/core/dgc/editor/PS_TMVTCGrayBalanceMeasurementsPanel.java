/*
 * Builds a white panel showing gray balance results for one channel: a gray swatch, the channel
 * label, a header for the light 25% and dark 50% squares, and rows of measured L, a and b, the
 * position where each patch was found and its CMY composition. The constructor reads the gray
 * setup, then the gray measurement, then its measured patches. An exception at any of these steps,
 * or a measurement that is not complete, ends construction early and leaves the panel with only
 * its border and background. Values are first formatted into string lists and then laid out in a
 * packed grid bag layout.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IGrayMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IGraySetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TGrayPatch;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLab;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TDecimalRangeFormat;
import com.ralletor.bg.core.server.ui.general.BG_TPackedGridBagLayout;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

@SuppressWarnings("serial")
class PS_TMVTCGrayBalanceMeasurementsPanel extends JPanel
{
   public PS_TMVTCGrayBalanceMeasurementsPanel(final PSC_IMeasurement Measurement, int Channel)
   {
      // Create the border around this panelContainer
      setOpaque(true);
      setBackground(Color.WHITE);
      setBorder(new EmptyBorder(5, 10, 10, 10)); // paddings for all sides
      
      PSC_IGraySetup graySetup = null;
      
      // A failure here ends construction whether it is an error or a warning, since the fraction
      // digits for the Lab format come from this setup.
      try
      {
         graySetup = Measurement.getSetup().getGraySetup();
      }
      catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
      {
         // An error aborts construction and leaves the panel empty; a warning is shown and, as
         // no gray setup was read, aborts construction as well.
         if (e.isError())
         {
            Msg.error(this, e.getLocalizedMessage());
            return;
         }
         else Msg.warning(this, e.getLocalizedMessage());
         return;
      }
      
      // setup a double format with the corresponding number of digits
      int digits = graySetup.getMaximumFractionDigits();
      
      // Lab values use the setup's digit count as both minimum and maximum, so every value shows
      // exactly that many decimals.
      BG_TDecimalRangeFormat Labformat = new BG_TDecimalRangeFormat();
      Labformat.setMinimumFractionDigits(digits);
      Labformat.setMaximumFractionDigits(digits);
      // CMY fractions are scaled to percent with one decimal, so 0.254 is shown as 25.4%.
      BG_TDecimalRangeFormat CMYformat = new BG_TDecimalRangeFormat();
      CMYformat.setMultiplier(100);
      CMYformat.setPositiveSuffix("%");
      CMYformat.setMinimumFractionDigits(1);
      CMYformat.setMaximumFractionDigits(1);
      
      PSC_IGrayMeasurement grayMeasurement = null;
      
      try
      {
         // Get the Gray Balance Measurements
         grayMeasurement = Measurement.getGrayMeasurement();
      }
      catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
      {
         if (e.isError())
         {
            Msg.error(this, e.getLocalizedMessage());
            return;
         }
         else Msg.warning(this, e.getLocalizedMessage());
         return;
      }
      
      // An incomplete measurement produces no rows; construction stops before any layout is set.
      if (! grayMeasurement.isComplete())
      {
         return;
      }
     
      PSC_TGrayPatch MeasPatch[] = null;
      
      if (grayMeasurement.isComplete())
      {
         try
         {
            MeasPatch = grayMeasurement.getMeasuredValues();
         } catch (PSC_TCurveSet.CPressSyncCalc_Exception err)
         {
            if (err.isError())
            {
               // As above, an error or a warning ends construction.
               PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, err, null, "");
               return;
            }
            PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, err, null, "");
            return;
         }
      }
      
      ArrayList<String> Header = new ArrayList<String>();
      Header.add(Loc.translate("dgceditor.results.LIGHT_SQUARE_25_PERCENT"));
      Header.add(Loc.translate("dgceditor.results.DARK_SQUARE_50_PERCENT"));
       
      // Put all data in ArrayLists so that we can easily use them in the table
      ArrayList<String> CIELab_L = new ArrayList<String>();
      ArrayList<String> CIELab_a = new ArrayList<String>();
      ArrayList<String> CIELab_b = new ArrayList<String>();
      ArrayList<String> Positions = new ArrayList<String>();
      ArrayList<String> CMY = new ArrayList<String>();
      
      if (grayMeasurement.isComplete())
      {
         for (PSC_TGrayPatch patch : MeasPatch)
         {
            // Only patches whose tint is exactly 0.5 or 0.25 are shown, one column each, in the
            // order getMeasuredValues returns them.
            if ((patch.getTint() == 0.5) || (patch.getTint() == 0.25))
            {
               PSC_TLab lab = patch.getLab();
               double [] measure_percent = patch.getMeasuredComposition();
             
               char column;
               double row;
               
               if(patch.getTint() == 0.5)
               {
                  // For the 50% patch the yellow amount picks the column letter and magenta the
                  // row: yellow 33% gives 33 - 31 = 2, which is column C, and magenta 40% gives
                  // row 40.0, so the position reads C40.0 because row is a double.
                  int col = (int)((measure_percent[2] * 100 - 31)/1);
                  column = (char)('A'+col);
                 
                  row = Math.round(measure_percent[1] * 100);
                 
                  Positions.add("" + column + row);
               }
               else
               {
                  // For the 25% patch the axes swap and step in half percents: magenta 16% gives
                  // (16 - 14.5) / 0.5 = 3, which is column D, and yellow is rounded to the nearest
                  // 0.5, so 17.2% becomes 17.0.
                  int col = (int)((measure_percent[1] * 100 - 14.5)/0.5);
                  column = (char)('A'+col);

                  row = (Math.round(measure_percent[2] * 100 * 2))/2.0;
                  Positions.add("" + column + row);
               }
                 
               // The composition array holds cyan, magenta and yellow at indices 0, 1 and 2.
               CMY.add("(C " + CMYformat.format(measure_percent[0]) + 
                       ", M " + CMYformat.format(measure_percent[1]) + 
                       ", Y " + CMYformat.format(measure_percent[2]) + ")");
               
               CIELab_L.add(Labformat.format(lab.getL()));
               CIELab_a.add(Labformat.format(lab.getA()));
               CIELab_b.add(Labformat.format(lab.getB()));
               
            }
         }
      }
      else
      {
         // These are placeholders...
         for(int index=0;index<2;index++)
         {
            Positions.add("--");
            CMY.add("--");
            CIELab_L.add("--");
            CIELab_a.add("--");
            CIELab_b.add("--");
         }
      }
      
      // Grid columns: column 0 holds the swatch spanning rows 1 to 6, column 1 the row labels, and
      // column 2 the header and data rows; row 0 is the headline across all columns.
      setLayout(new BG_TPackedGridBagLayout(false, true));
      
      GridBagConstraints c = new GridBagConstraints();
     
      int colWidth = 150;
      
      // Headline
      JLabel headLine = new JLabel(Loc.translate("dgceditor.results.GRAY_BALANCE"));
      c.gridx     = 0;
      c.gridy     = 0;
      c.weightx   = 0;
      c.fill      = GridBagConstraints.NONE;
      c.anchor    = GridBagConstraints.LINE_START;
      c.gridwidth = GridBagConstraints.REMAINDER; 
      c.insets    = new Insets(0,    0,   15,   5);
      add(headLine, c);
      
      
      // Header in new Section
      c.gridx = 2;
      c.gridy = 1;
      c.weightx = 1;
      c.gridwidth = 1;
      c.insets = new Insets(0,  0,  3,  0);
      c.fill = GridBagConstraints.NONE;
      
      // The header and data rows are built with the same 20 and colWidth arguments so that their
      // columns line up.
      PS_TMVHeader header = new PS_TMVHeader(Header, 20, colWidth);
      add(header, c);
      
      // Gray-Swatch
      GridBagConstraints c_Swatch = new GridBagConstraints();
      c_Swatch.insets = new Insets(0,  0,  0,  10);
      c_Swatch.fill = GridBagConstraints.VERTICAL;
      c_Swatch.gridx = 0;
      c_Swatch.gridy = 1;
      c_Swatch.gridheight = 6;
      PS_TMVColorPatch gray = new PS_TMVColorPatch(Color.DARK_GRAY);
      add(gray, c_Swatch);
      
      // Channel Label;
      GridBagConstraints c_chan = new GridBagConstraints();
      c_chan.anchor = GridBagConstraints.WEST;
      c_chan.insets    = new Insets(0,  0,  3,  15);
      c_chan.gridx = 1;
      c_chan.gridy = 1;
      add(new PS_TMVChannelLabel(Loc.translate("dgceditor.results.GRAYTINT"), Channel), c_chan);
      
      
      // Lab Labels
      GridBagConstraints c_Labels = new GridBagConstraints();
      c_Labels.anchor = GridBagConstraints.EAST;
      c_Labels.gridx = 1;
      c_Labels.gridy = 2;
      c_Labels.insets    = new Insets(0,  0,  3,  15);
      
      JLabel L_Label = new JLabel(Loc.translate("dgceditor.results.DESIRED_L"));
      L_Label.setForeground(Color.GRAY);
      add(L_Label, c_Labels);
      c_Labels.gridy++;
     
      JLabel a_Label = new JLabel("a");
      a_Label.setForeground(Color.GRAY);
      add(a_Label, c_Labels);
      c_Labels.gridy++;
      
      // The last Lab label drops its bottom inset, and the position label in row 5 reuses this
      // spacing.
      c_Labels.insets    = new Insets(0,  0,  0,  15);
      JLabel b_Label = new JLabel("b");
      b_Label.setForeground(Color.GRAY);
      add(b_Label, c_Labels);
      c_Labels.gridy++;
      
      add(new JLabel(Loc.translate("dgceditor.results.FOUND_AT_POSITION")), c_Labels);
      
      // Data
      GridBagConstraints cD = new GridBagConstraints();
      cD.weightx = 1;
      cD.fill = GridBagConstraints.NONE;
      cD.anchor = GridBagConstraints.LINE_START;
      cD.gridx = 2;
      cD.gridy = 2;
      cD.insets    = new Insets(0,  0,  3,  0);
      // Data rows fill rows 2 to 6 in column 2: L, a and b in gray next to their labels, then the
      // positions beside the found-at-position label, and finally the CMY row, which has no label
      // of its own.
      add(new PS_TMVRow(CIELab_L, Color.GRAY, 20, colWidth), cD);
      cD.gridy++;
      add(new PS_TMVRow(CIELab_a, Color.GRAY, 20, colWidth), cD);
      cD.gridy++;
      add(new PS_TMVRow(CIELab_b, Color.GRAY, 20, colWidth), cD);
      cD.gridy++;
      add(new PS_TMVRow(Positions, 20, colWidth), cD);
      cD.gridy++;
      // The CMY row is last, so its bottom inset is dropped.
      cD.insets = new Insets(0,  0,  0,  0);
      add(new PS_TMVRow(CMY, 20, colWidth), cD);
   }
}
