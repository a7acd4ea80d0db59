/*
 * Shows details for one selected device queue entry: a scaled outline preview of the plate and its
 * image areas, plus labelled values for name, plate type, resolution, size, due date, duration,
 * finish time and a list of contained plates. setQueueEntry stores the entry and calls
 * updateQueueEntryInfo. That method reads the entry's property Hashtable, fills the value labels
 * and toggles which parameter containers are visible. It then hands the entry to PreviewPane for
 * painting and the collected image lines to ImagesTableModel. Entries from a device of category
 * "TIFF" take a short path that hides the due date, finish time, plate count, plate list and plate
 * type rows. The format setters re-run the same update for the stored entry, so the labels follow
 * the current formats.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TDimensionFormat;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.detailspanel.BG_TDetailsPane;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormat;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_IPluginProvider;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceUtilities;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TQueueEntry;
import com.dorviza.core.measure.Unit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.text.DateFormat;
import java.text.Format;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;

public class D_TCDIQueueEntryDetailsPanel extends BG_TDetailsPane
{
   /**
    * The entry last passed to setQueueEntry, or null; kept so setResolutionFormat and
    * setDimensionFormat can rebuild the labels with a new format.
    */
   private D_TQueueEntry mSelectedQueueEntry;

   private PreviewPane mPreviewPane;
   /**
    * These containers are kept as fields because updateQueueEntryInfo toggles their visibility per
    * entry; the other rows are added once and stay visible.
    */
   private BG_TParameterContainer mDueDateContainer;
   private BG_TParameterContainer mEstimatedDurationContainer;
   private BG_TParameterContainer mFinishesAtContainer;
   private BG_TParameterContainer mPlateCountContainer;
   private BG_TParameterContainer mImagesTableContainer;
   private BG_TParameterContainer mPlateTypeContainer;

   private JLabel mMergedPlateName;
   private JLabel mPlateType;
   private JLabel mResolution;
   private JLabel mSize;

   private JLabel mDueDate;
   private JLabel mEstimatedDuration;
   private JLabel mFinishesAt;
   private JLabel mPlateCount;
   /**
    * Caption of the size row; its text switches between the size and job-size wording, so
    * updateQueueEntryInfo resets it at the start of every update.
    */
   private JLabel mSizeCaption;
   private ImagesTableModel mImagesTableModel;
   private BG_TListTable<Hashtable<String, Object>> mImagesTable;
   private BG_TPageBox mContainer;
   private D_IPluginProvider mPluginProvider;
   private BG_IFormatter<D_TQueueEntry> mMergedPlateNameFormatter;
   private BG_IFormatter<D_TQueueEntry> mPlateTypeFormatter;
   /**
    * Due dates use the panel date format, while the estimated finish is shown only as a short time
    * of day.
    */
   private DateFormat mDateFormat;
   private DateFormat mTimeFormat;
   /**
    * Replaced by setResolutionFormat; the default formats numbers in pixels-per-inch units.
    */
   private Format mResolutionFormat;
   private BG_TDimensionFormat mDimensionFormat;
   private BG_IFormatter<D_TQueueEntry> mJobEstimationFormatter;

   public D_TCDIQueueEntryDetailsPanel(final D_IPluginProvider pPluginProvider)
   {
      super();
      mPluginProvider = pPluginProvider;
      mMergedPlateNameFormatter = D_TCDIUtilities.createMergedPlateNameFormatter();
      mPlateTypeFormatter = D_TCDIUtilities.createPlateTypeFormatter();
      mJobEstimationFormatter = D_TCDIUtilities.createJobEstimationFormatter();

      mDateFormat = BG_TDateFormats.getPanelInstance();
      mTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

      mResolutionFormat = BG_TMeasureFormat.getInstance(Unit.getPixelsPerInchUnit());
      mDimensionFormat = new BG_TDimensionFormat();

      mPreviewPane = new PreviewPane();
      mMergedPlateName = createValueComponent("");
      mPlateType = createValueComponent("");
      mResolution = createValueComponent("");
      mSize = createValueComponent("");

      mDueDate = createValueComponent("");
      mEstimatedDuration = createValueComponent("");
      mFinishesAt = createValueComponent("");
      mPlateCount = createValueComponent("");

      // The table's rows are whole property Hashtables; ImageNameRenderer turns each one into a
      // plate name.
      mImagesTableModel = new ImagesTableModel();
      mImagesTable = new BG_TListTable<Hashtable<String, Object>>(mImagesTableModel);

      // The table borrows the panel background and the value labels' font so it matches the other
      // values, and it takes no keyboard focus.
      mImagesTable.setBackground(getBackground());
      mImagesTable.setColumnCount(1);
      mImagesTable.setFont(mPlateCount.getFont());
      mImagesTable.setFocusable(false);
      mImagesTable.getColumnModel().getColumn(0).setCellRenderer(new ImageNameRenderer());

      // Every parameter container below is created with this one group.
      BG_TParameterGroup group = new BG_TParameterGroup(true);

      BG_TPageBox previewBox = new BG_TPageBox();
      previewBox.setBorder(new EmptyBorder(5, 5, 5, 5));
      previewBox.add(mPreviewPane);

      mDueDateContainer = new BG_TParameterContainer(group, mDueDate, createLabel(Loc.translate("devices.label.DUE_DATE")));
      mEstimatedDurationContainer = new BG_TParameterContainer(group, mEstimatedDuration, createLabel(Loc.translate("devices.label.ESTIMATED_DURATION")));
      mFinishesAtContainer = new BG_TParameterContainer(group, mFinishesAt, createLabel(Loc.translate("devices.label.FINISHES_AT")));
      mPlateCountContainer = new BG_TParameterContainer(group, mPlateCount, createLabel(Loc.translate("devices.label.CONTAINS")));
      mImagesTableContainer = new BG_TParameterContainer(group, mImagesTable, createLabel(Loc.translate("devices.label.PLATES")), 1);
      mSizeCaption = createLabel(Loc.translate("devices.label.SIZE"));

      BG_TPageBox infoBox = new BG_TPageBox();
      infoBox.setBorder(new EmptyBorder(5, 5, 5, 5));
      infoBox.add(new BG_TParameterContainer(group, mMergedPlateName, createLabel(Loc.translate("devices.label.MERGED_PLATE_NAME"))));
      infoBox.add(Box.createVerticalStrut(13));
      mPlateTypeContainer = new BG_TParameterContainer(group, mPlateType, createLabel(Loc.translate("devices.label.PLATE_TYPE")));
      infoBox.add(mPlateTypeContainer);
      infoBox.add(new BG_TParameterContainer(group, mResolution, createLabel(Loc.translate("devices.label.RESOLUTION"))));
      infoBox.add(new BG_TParameterContainer(group, mSize, mSizeCaption));
      infoBox.add(mDueDateContainer);
      infoBox.add(mEstimatedDurationContainer);
      infoBox.add(mFinishesAtContainer);
      infoBox.add(Box.createVerticalStrut(13));
      infoBox.add(mPlateCountContainer);
      infoBox.add(Box.createVerticalStrut(5));
      infoBox.add(mImagesTableContainer);

      // Hidden until a non-null entry is set, so an empty panel shows nothing.
      mContainer = new BG_TPageBox();
      mContainer.add(previewBox);
      mContainer.add(createSeparator());
      mContainer.add(infoBox);
      mContainer.setVisible(false);

      setLayout(new BorderLayout());
      add(mContainer, BorderLayout.CENTER);
   }

   /**
    * Takes effect at once: if an entry is shown, its labels are rebuilt with the new format;
    * otherwise the format only applies to the next entry.
    */
   public void setResolutionFormat(Format pFormat)
   {
      mResolutionFormat = pFormat;
      if (mSelectedQueueEntry != null)
         updateQueueEntryInfo(mSelectedQueueEntry);
   }

   public void setDimensionFormat(BG_TDimensionFormat pFormat)
   {
      mDimensionFormat = pFormat;
      if (mSelectedQueueEntry != null)
         updateQueueEntryInfo(mSelectedQueueEntry);
   }

   /**
    * Null hides all content but leaves the old label texts in place; the next non-null entry
    * overwrites them.
    */
   public void setQueueEntry(D_TQueueEntry pQueueEntry)
   {
      mSelectedQueueEntry = pQueueEntry;
      if (pQueueEntry != null)
      {
         updateQueueEntryInfo(pQueueEntry);
      }
      mContainer.setVisible(pQueueEntry != null);
   }

   /**
    * Reporting zero lets enclosing layouts shrink this pane completely instead of honouring its
    * children's minimum sizes.
    */
   @Override
   public Dimension getMinimumSize()
   {
      return new Dimension(0, 0);
   }

   /**
    * Fills the value labels from the entry's property Hashtable and sets container visibility;
    * whichever branch runs, the device check at the end may hide rows again.
    */
   private void updateQueueEntryInfo(D_TQueueEntry pQueueEntry)
   {
      // Sentinels: minResolution starts above any real value and maxResolution at zero, so a
      // maxResolution still at zero later means no resolution was computed.
      double minResolution = Double.MAX_VALUE;
      double maxResolution = 0;

      Hashtable properties = pQueueEntry.getProperties();
      Number pageWidth = null;
      Number pageHeight = null;
      mSizeCaption.setText(Loc.translate("devices.label.SIZE"));
      // Entries from TIFF devices read HSize, VSize and IOB.HResolution directly instead of
      // walking SI lines.
      if ("TIFF".equals(pQueueEntry.getDevice().getCategory()))
      {
         pageWidth = (Number) properties.get("HSize");
         pageHeight = (Number) properties.get("VSize");
         Number resolution = (Number) properties.get("IOB.HResolution");
         String size = "--";
         if (pageWidth != null && pageHeight != null)
            size = mDimensionFormat.format(pageWidth.doubleValue(), pageHeight.doubleValue());
         mSize.setText(size);
         mSize.setVisible(true);

         mPreviewPane.setQueueEntry(pQueueEntry);
         mEstimatedDuration.setText(mJobEstimationFormatter.getString(pQueueEntry));
         mMergedPlateName.setText(mMergedPlateNameFormatter.getString(pQueueEntry));

         String resolutionX = "--";
         if (resolution != null)
         {
            double res = resolution.doubleValue();
            resolutionX = mResolutionFormat.format(res);
         }
         mResolution.setText(resolutionX);
         mResolution.setVisible(true);
         
         // These rows are hidden for this category; the estimated-duration row keeps whatever
         // visibility the previous entry left it with.
         mDueDateContainer.setVisible(false);
         mFinishesAtContainer.setVisible(false);
         mPlateCountContainer.setVisible(false);
         mImagesTableContainer.setVisible(false);
         mPlateTypeContainer.setVisible(false);
      }
      else
      {
         // Collects every AILines entry from every SI line; its size becomes the plate count and
         // the list feeds the images table.
         Vector imageLines = new Vector();
         pageWidth = (Number) properties.get("PLATE_WIDTH");
         pageHeight = (Number) properties.get("PLATE_HEIGHT");

         Vector siLines = (Vector) properties.get("SILines");
         if (siLines != null && siLines.size() != 0)
         {
            for (Iterator itSiLines = siLines.iterator(); itSiLines.hasNext();)
            {
               Hashtable si = (Hashtable) itSiLines.next();
               Object advObj = si.get("ADV");
               // Non-string ADV values are ignored. Each parsed value becomes 25.4 divided by it,
               // a millimetre-to-inch conversion: "0.0254" gives 1000 and "0.0127" gives 2000,
               // widening the min/max range. A string that does not parse is printed and skipped,
               // so one bad line does not stop the loop.
               if (advObj instanceof String)
               {
                  try
                  {
                     double adv = Double.valueOf((String) advObj);
                     double res = (25.4 / adv);
                     minResolution = Math.min(minResolution, res);
                     maxResolution = Math.max(maxResolution, res);
                  }
                  catch (Exception ex)
                  {
                     ex.printStackTrace();
                  }
               }

               Vector ai = (Vector) si.get("AILines");
               if (ai != null)
               {
                  for (Iterator itAiLines = ai.iterator(); itAiLines.hasNext();)
                  {
                     Hashtable aiLine = (Hashtable) itAiLines.next();
                     imageLines.add(aiLine);
                  }
               }
            }
         }
         else
         {
            //No SI lines: fall back to the job-level ADV and job size.
            Object advObj = properties.get("ADV");
            if (advObj instanceof String)
            {
               try
               {
                  double adv = Double.valueOf((String) advObj);
                  double res = (25.4 / adv);
                  minResolution = Math.min(minResolution, res);
                  maxResolution = Math.max(maxResolution, res);
               }
               catch (Exception ex)
               {
                  ex.printStackTrace();
               }
            }
            // Each job dimension replaces the plate dimension read above only when it is a Number
            // or a parsable string; otherwise the plate value remains. A failed parse of the width
            // also skips the height.
            Object jobWidth = properties.get("JOBSIZE");
            Object jobHeight = properties.get("JOBHEIGHT");
            mSizeCaption.setText(Loc.translate("devices.label.JOB_SIZE"));
            try
            {
               if (jobWidth instanceof Number)
                  pageWidth = (Number) jobWidth;
               else if(jobWidth instanceof String)
                  pageWidth = Double.valueOf((String)jobWidth);
               if (jobHeight instanceof Number)
                  pageHeight = (Number) jobHeight;
               else if(jobHeight instanceof String)
                  pageHeight = Double.valueOf((String)jobHeight);
            }
            catch (Exception ex)
            {
               ex.printStackTrace();
            }
         }

         String resolution = "--";
         // A single distinct value is printed once; a spread is printed as "min - max", e.g. 1000
         // and 2000 from the example above.
         if(maxResolution != 0)
         {
            if(minResolution == maxResolution)
               resolution = mResolutionFormat.format(minResolution);
            else
               resolution = mResolutionFormat.format(minResolution) + " - " + mResolutionFormat.format(maxResolution);
         }
         mResolution.setText(resolution);

         String size = "--";
         if (pageWidth != null && pageHeight != null)
            size = mDimensionFormat.format(pageWidth.doubleValue(), pageHeight.doubleValue());
         mSize.setText(size);

         mPreviewPane.setQueueEntry(pQueueEntry);
         mMergedPlateName.setText(mMergedPlateNameFormatter.getString(pQueueEntry));
         mPlateType.setText(mPlateTypeFormatter.getString(pQueueEntry));

         mPlateTypeContainer.setVisible(true);

         // A Long.MAX_VALUE timestamp is treated like a missing date and shown as "--".
         String dueDate = "--";
         Date date = (Date) properties.get("DUE_DATE");
         if (date != null && date.getTime() != Long.MAX_VALUE)
            dueDate = mDateFormat.format(date);
         mDueDate.setText(dueDate);
         mEstimatedDuration.setText(mJobEstimationFormatter.getString(pQueueEntry));
         // The finish time is computed by D_TDeviceUtilities from the entry and the plugin
         // provider given at construction.
         mFinishesAt.setText(mTimeFormat.format(D_TDeviceUtilities.getEstimatedFinishedDate(pQueueEntry, mPluginProvider)));
         // Counts image lines across all SI lines; in the no-SI-lines path the count is zero.
         mPlateCount.setText(Loc.translate("devices.sentence.NUMBER_OF_PLATES", String.valueOf    (imageLines.size())));

         mImagesTableModel.setImages(imageLines);

         mDueDateContainer.setVisible(true);
         mEstimatedDurationContainer.setVisible(true);
         mFinishesAtContainer.setVisible(true);
         mPlateCountContainer.setVisible(true);
         mImagesTableContainer.setVisible(true);
      }
      // Runs after either branch and hides these five containers again for devices this check
      // flags, overriding what the branch set.
      if(D_TCDIUtilities.isVersionPre14_1(pQueueEntry.getDevice()))
      {
         mDueDateContainer.setVisible(false);
         mEstimatedDurationContainer.setVisible(false);
         mFinishesAtContainer.setVisible(false);
         mPlateCountContainer.setVisible(false);
         mImagesTableContainer.setVisible(false);
      }
   }

   /**
    * Draws the plate as a filled rectangle scaled to fit the pane, with each image area's source
    * bounds drawn on top in plate coordinates.
    */
   private static class PreviewPane extends JPanel
   {
      private D_TQueueEntry mQueueEntry;
      /**
       * Fixed height shared by the minimum, preferred and maximum sizes, so only the width varies.
       */
      private int mHeight = 200;

      public PreviewPane()
      {
         super();

         setOpaque(false);
      }

      /**
       * repaint redraws with the new plate; revalidate lets the parent lay out again, since the
       * preferred width depends on the plate's aspect ratio.
       */
      public void setQueueEntry(D_TQueueEntry pQueueEntry)
      {
         mQueueEntry = pQueueEntry;
         repaint();
         revalidate();
      }

      @Override
      public Dimension getMinimumSize()
      {
         return new Dimension(60, mHeight);
      }

      @Override
      public Dimension getPreferredSize()
      {
         if (mQueueEntry != null)
         {
            // Plate dimensions must be Double objects; any other Number type fails the cast, is
            // caught below and falls back to the 100-pixel default width.
            try
            {
               Hashtable properties = mQueueEntry.getProperties();
               Object pageHeightObj = properties.get("PLATE_HEIGHT");
               Object pageWidthObj = properties.get("PLATE_WIDTH");
               if (pageHeightObj == null || pageWidthObj == null)
               {
                  return new Dimension(100, mHeight);
               }
               else
               {
                  //Casted to double.
                  double pageHeight = (Double) pageHeightObj;
                  double pageWidth = (Double) pageWidthObj;
                  //Keep the plate's aspect ratio at the fixed height.
                  int displayWidth = (int) (Math.ceil(mHeight * pageWidth / pageHeight));
                  // For a plate 500 wide and 1000 high: ceil(200 * 500 / 1000) = 100 pixels wide.
                  return new Dimension(displayWidth, mHeight);
               }
            }
            catch (Exception e)
            {
               e.printStackTrace();
               return new Dimension(100, mHeight);
            }
         }
         return new Dimension(100, mHeight);
      }

      @Override
      public Dimension getMaximumSize()
      {
         return new Dimension(Integer.MAX_VALUE, mHeight);
      }

      @Override
      protected void paintComponent(Graphics g)
      {
         super.paintComponent(g);
         if (mQueueEntry != null)
         {
            // Works on a copy of the Graphics so the translate and scale below do not leak into
            // other painting; the finally block disposes it even on the early return.
            Graphics2D g2 = (Graphics2D) g.create();
            try
            {
               double pageHeight;
               double pageWidth;
               Hashtable properties = mQueueEntry.getProperties();
               Double pageHeightDouble = (Double) properties.get("PLATE_HEIGHT");
               Double pageWidthDouble = (Double) properties.get("PLATE_WIDTH");
               if (pageHeightDouble == null || pageWidthDouble == null)
               {
                  return;
               }
               else
               {
                  //Casted to double.
                  pageHeight = pageHeightDouble.doubleValue();
                  pageWidth = pageWidthDouble.doubleValue();
               }
               double boxHeight = getHeight();
               double boxWidth = getWidth();
               double factor = 1;
               double xOffset = 0;
               double yOffset = 0;
               // Picks whichever axis limits the fit. Example: a 150x200 box and a plate 300 wide
               // and 600 high give 2 > 1.33, so factor = 200/600 = 1/3 and xOffset = (150 - 100) /
               // 2 = 25.
               if ((pageHeight / pageWidth) > (boxHeight / boxWidth))
               {
                  //The scaling factor is maximum boxHeight / pageHeight.
                  factor = boxHeight / pageHeight;
                  //Get the x offset to center the page image horizontally.
                  xOffset = (boxWidth - pageWidth * factor) / 2;
               }
               else
               {
                  //The scaling factor is maximum boxWidth / pageWidth.
                  factor = boxWidth / pageWidth;
                  //Get the y offset to center the page image vertically.
                  yOffset = (boxHeight - pageHeight * factor) / 2;
               }
               // Together these map plate point (x, y) to (xOffset + x*factor, boxHeight - yOffset
               // - y*factor): the plate origin sits at the bottom-left and y grows upward, and the
               // centring offset is applied on the flipped axis, hence the negated yOffset.
               g2.translate(xOffset, -yOffset);
               g2.translate(0, boxHeight);
               g2.scale(factor, -factor);

               Rectangle2D.Double pageRect = new Rectangle2D.Double(0, 0, pageWidth, pageHeight);
               // Fills the full plate, then an inset copy in a second colour, leaving a one-pixel
               // frame in the first colour.
               g2.setColor(new Color(0xEBD9DD));
               g2.fill(pageRect);
               g2.setColor(new Color(0xFFE8F5));
               g2.fill(shrink(pageRect, 1, factor));

               Rectangle2D barRect;

               // Each AI line's PAR_SOURCE_BOUNDS are in the same plate coordinates, so they are
               // drawn through the same transform; a missing or malformed bounds string throws,
               // which the catch below reports and which ends painting of the remaining bars.
               Vector siLines = (Vector) properties.get("SILines");
               if (siLines != null)
               {
                  for (Iterator itSiLines = siLines.iterator(); itSiLines.hasNext();)
                  {
                     Hashtable si = (Hashtable) itSiLines.next();
                     Vector ai = (Vector) si.get("AILines");
                     if (ai != null)
                     {
                        for (Iterator itAiLines = ai.iterator(); itAiLines.hasNext();)
                        {
                           Hashtable aiLine = (Hashtable) itAiLines.next();
                           barRect = getRectangle((String) aiLine.get("PAR_SOURCE_BOUNDS"));
                           g2.setColor(new Color(0xEBD9DD));
                           g2.fill(barRect);
                           g2.setColor(Color.WHITE);
                           g2.fill(shrink(barRect, 1, factor));
                        }
                     }
                  }
               }
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
            finally
            {
               g2.dispose();
            }
         }
      }

      /**
       * Parses "x,y,width,height"; anything without exactly four comma-separated parts is
       * rejected, and a non-numeric part throws NumberFormatException.
       */
      private Rectangle2D getRectangle(String pBounds)
      {
         String[] tokens = pBounds.split(",");
         if (tokens.length != 4)
            throw new IllegalArgumentException("Invalid rectangle: " + pBounds);
         Rectangle2D.Double rect = new Rectangle2D.Double();
         rect.x = Double.valueOf(tokens[0]).doubleValue();
         rect.y = Double.valueOf(tokens[1]).doubleValue();
         rect.width = Double.valueOf(tokens[2]).doubleValue();
         rect.height = Double.valueOf(tokens[3]).doubleValue();
         return rect;
      }

      /**
       * Insets every side by pOffsetPixelsX device pixels, converted to plate units by dividing by
       * the scale: with factor 1/3, one pixel is 3 plate units, so a rectangle 300 wide becomes
       * 294 wide. pOffsetPixelsX is applied to both axes.
       */
      private static Rectangle2D shrink(Rectangle2D pRect, double pOffsetPixelsX, double pFactor)
      {
         double factor = pOffsetPixelsX / pFactor;
         double x = pRect.getX() + factor;
         double y = pRect.getY() + factor;
         double width = pRect.getWidth() - 2 * factor;
         double height = pRect.getHeight() - 2 * factor;
         return new Rectangle2D.Double(x, y, width, height);
      }
   }

   /**
    * Single-column model whose rows are the image-line Hashtables from updateQueueEntryInfo;
    * getValueAt returns the whole row object regardless of column.
    */
   private class ImagesTableModel extends AbstractTableModel
   {
      private Vector<Hashtable<String, Object>> mImages = new Vector<Hashtable<String, Object>>();

      public ImagesTableModel()
      {
      }

      /**
       * A null list becomes empty so getRowCount never fails; a non-null list is kept as given,
       * and fireTableDataChanged tells the table to reload.
       */
      public void setImages(Vector<Hashtable<String, Object>> pImages)
      {
         mImages = pImages;
         if (mImages == null)
            mImages = new Vector<Hashtable<String, Object>>();
         fireTableDataChanged();
      }

      @Override
      public int getRowCount()
      {
         return mImages.size();
      }

      @Override
      public int getColumnCount()
      {
         return 1;
      }

      public Object getValueAt(int pRowIndex, int pColumnIndex)
      {
         return mImages.get(pRowIndex);
      }
   }

   /**
    * Renders each row's Hashtable as a plate name through the formatter from D_TCDIUtilities.
    */
   private class ImageNameRenderer extends BG_TTextTableRenderer<Hashtable<String, Object>>
   {
      private Border mBorder = new EmptyBorder(0, 0, 0, 0);

      public ImageNameRenderer()
      {
         super(D_TCDIUtilities.createQueueEntryPlateNameFormatter());
      }

      @Override
      public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pIsSelected, boolean pHasFocus, int pRow, int pColumn)
      {
         // Passes false for selection so rows never look selected, and swaps the label's border
         // for an empty one so no focus border shows.
         Component component = super.getTableCellRendererComponent(pTable, pValue, false, pHasFocus, pRow, pColumn);
         if (component instanceof JLabel)
         {
            ((JLabel) component).setBorder(mBorder);
         }
         return component;
      }
   }
}
