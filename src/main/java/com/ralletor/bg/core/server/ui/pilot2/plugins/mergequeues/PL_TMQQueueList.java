/*
 * Shows merge queue names from a PL_TMQQueueListModel as a sectioned, sorted, single-selection
 * list, with the "@@ALL_MERGE_QUEUES@@" entry in one section and every other queue in another.
 * Data reaches the rows through inner helpers that all read the shared model: the formatter turns
 * the sentinel into a localized label, the icon provider picks a busy, paused, warning or plain
 * icon, the tooltip provider flags invalid queues, and the badge provider supplies remaining-image
 * counts that the cell renderer draws next to the name. Public lookup and selection methods
 * convert between model and view indices because the sorted view order differs from the model
 * order. Busy state lives in the model, and the animated busy icon's image observer repaints the
 * cells of the busy queues as new frames arrive.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.mergequeues;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_IIntegerProvider;
import com.ralletor.bg.core.server.ui.general.BG_TCompoundComparator;
import com.ralletor.bg.core.server.ui.general.BG_TEmphasizedLabelUI;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedListCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSeparatedList;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.Comparator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class PL_TMQQueueList extends BG_TSeparatedList<String> {

   /**
    * Kept alongside setModel so the inner providers and the index-conversion methods can query
    * model-specific state such as busy, paused, invalid and remaining-image counts.
    */
   private PL_TMQQueueListModel iModel;
   private QueueNameFormatter iNameFormatter;
   private QueueIconProvider iIconProvider;
   private QueueToolTipProvider iToolTipProvider;
   private QueueBadgeContentProvider iBadgeContentProvider;


   public PL_TMQQueueList(PL_TMQQueueListModel pModel) {
      setModel(pModel);
      iModel = pModel;
      // UIManager.getInt returns 0 when the key is not set, so 19 is used instead; 4 pixels of
      // padding are added, so either 19 or an unset key yields a fixed height of 23.
      int lRowHeight = UIManager.getInt("Table.rowHeight");
      if (lRowHeight == 0) {
         lRowHeight = 19;
      }
      lRowHeight += 4;
      setFixedCellHeight(lRowHeight);
      setBorder(new EmptyBorder(0, 0, 0, 0));
      setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
      setSectionComparator(new SectionComparator());
      iNameFormatter = new QueueNameFormatter();
      iIconProvider = new QueueIconProvider();
      iToolTipProvider = new QueueToolTipProvider();
      iBadgeContentProvider = new QueueBadgeContentProvider();
      setCellRenderer(new QueueNameCellRenderer(iNameFormatter, iIconProvider, iToolTipProvider, iBadgeContentProvider));
      // Rows sort by section first, then by displayed text; the sentinel is compared through the
      // formatter's localized label, not its raw key.
      setComparator(new BG_TCompoundComparator<String>(new SectionComparator(), new BG_TTextComparator(iNameFormatter)));
      setSectionHeaderRenderer(new SectionHeaderRenderer());
   }


   public void setSelectedQueueName(String pQueueName) {
      // The model row is converted to a view row; a negative result means the queue has no visible
      // row, and the current selection is then left unchanged.
      int lRowIndex = iModel.getRowIndexOf(pQueueName);
      lRowIndex = convertToView(lRowIndex);
      if (lRowIndex >= 0) {
         ListSelectionModel lSM = getSelectionModel();
         lSM.setSelectionInterval(lRowIndex, lRowIndex);
      }
   }

   public String getSelectedQueueName() {
      String lSelectedQueueName = null;
      // getSelectedIndex is a view index, so it is converted to a model index before reading the
      // element; null is returned when nothing is selected.
      int lRowIndex = getSelectedIndex();
      if (lRowIndex >= 0) {
         int lModelIndex = convertToModel(lRowIndex);
         lSelectedQueueName = iModel.getElementAt(lModelIndex);
      }
      return lSelectedQueueName;
   }

   public void setBusy(String pQueueNamepName, boolean pIsBusy) {
      if (pQueueNamepName == null) {
         return;
      }
      // While a queue is busy, the busy icon's image observer repaints its row on each frame; once
      // it is cleared the observer no longer visits that row, so an explicit repaint replaces the
      // last animation frame with the normal icon.
      if (pIsBusy) {
         iModel.setBusy(pQueueNamepName, true);
      } else {
         iModel.setBusy(pQueueNamepName, false);
         this.repaint();
      }
   }

   public void clearBusyQueueNames() {
      // Repaints the whole list, because every previously busy row may still show an animation
      // frame.
      iModel.clearBusyQueueNames();
      this.repaint();
   }

   public void refresh() {
      iModel.refresh();
   }

   public int indexOf(String pQueueNamepName) {
      int lIndexOf = iModel.indexOf(pQueueNamepName);
      // Returns a view row, which may be negative when the model has no such queue or the row is
      // not visible.
      int lRowIndex = convertToView(lIndexOf);
      return lRowIndex;
   }

   public BG_IIconProvider<String> getQueueIconProvider() {
      return iIconProvider;
   }


   /**
    * Maps the sentinel to "B" and every other name to "A", so the sentinel always sorts after all
    * queues and any two ordinary queues compare equal here, leaving their order to the text
    * comparator; for example, compare(sentinel, "q1") is "B" against "A", a positive result.
    */
   private static class SectionComparator implements Comparator<String> {

      @Override
      public int compare(String pO1, String pO2) {
         return ("@@ALL_MERGE_QUEUES@@".equals(pO1) ? "B" : "A").compareTo("@@ALL_MERGE_QUEUES@@"
               .equals(pO2) ? "B" : "A");
      }
   }

   /**
    * Renders the header shown above each section; the value passed is an entry from that section,
    * which decides the header text.
    */
   private static class SectionHeaderRenderer extends JLabel implements ListCellRenderer {

      private String mLocMergeQueues;
      private String mLocOverview;


      public SectionHeaderRenderer() {
         setOpaque(false);
         setBorder(new EmptyBorder(4, 5, 4, 5));
         if (BG_TSystem.MAC_OS_X) {
            setUI(new BG_TEmphasizedLabelUI(new Color(0x606E80), new Color(0x606E80), BG_TEmphasizedLabelUI.DEFAULT_EMPHASIS_COLOR));
            setFont(UIManager.getFont("Label.font").deriveFont(Font.BOLD, 11f));
         }
         mLocMergeQueues = Loc.translate("mergequeues.title.MERGE_QUEUES");
         mLocOverview = Loc.translate("mergequeues.title.OVERVIEW");
      }


      @Override
      public Component getListCellRendererComponent(JList pList, Object pValue, int pIndex, boolean pIsSelected,
            boolean pCellHasFocus) {
         String lText = mLocMergeQueues;
         if ("@@ALL_MERGE_QUEUES@@".equals(pValue)) {
            lText = mLocOverview;
         }
         // On the listed macOS releases the header text is upper-cased; on other releases and
         // other systems it keeps the translated case.
         if (BG_TSystem.MAC_OS_X) {
            if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION
                  || BG_TSystem.MAVERICKS) {
               lText = lText.toUpperCase();
            }
         }
         setText(lText);
         return this;
      }

   }

   /**
    * Returns either this label alone or, when a queue has a positive remaining-image count, a
    * reused panel that wraps this label with a platform-specific badge on its right.
    */
   private static class QueueNameCellRenderer extends BG_TFormattedListCellRenderer<String> {

      private QueueToolTipProvider iToolTipProvider;
      private BG_IIntegerProvider<String> iBadgeContentProvider;
      private JPanel iQueueNameCell = new JPanel();
      private JPanel iBadgeContainer = new JPanel();
      private BadgeRenderer iBadgeRenderer = new BadgeRenderer();
      private JLabel iBadgeLabel = new JLabel();


      public QueueNameCellRenderer(QueueNameFormatter pFormatter, QueueIconProvider pIconProvider, QueueToolTipProvider pToolTipProvider,
            BG_IIntegerProvider<String> pBadgeContentProvider) {
         super(pFormatter, pIconProvider);
         iToolTipProvider = pToolTipProvider;
         iBadgeContentProvider = pBadgeContentProvider;
         iQueueNameCell.setLayout(new BorderLayout());
         iBadgeContainer.setOpaque(false);
         iBadgeContainer.setLayout(new BoxLayout(iBadgeContainer, BoxLayout.X_AXIS));
      }


      @Override
      public Component getListCellRendererComponent(JList pList, Object pValue, int pIndex, boolean pIsSelected, boolean pCellHasFocus) {
         // The superclass, built with the formatter and icon provider, configures this label
         // first; the badge panel below copies its background and tooltip.
         super.getListCellRendererComponent(pList, pValue, pIndex, pIsSelected, pCellHasFocus);
         // Non-String values, such as section markers, are returned exactly as the superclass set
         // them up.
         if (!(pValue instanceof String)) {
            return this;
         }
         setBorder(new EmptyBorder(0, 16, 0, 0));
         if (iToolTipProvider != null) {
            setToolTipText(iToolTipProvider.getToolTipText(pValue));
         }
         if (iBadgeContentProvider != null) {
            Integer lRemainingImages = iBadgeContentProvider.getInteger((String) pValue);
            // A null or zero count renders the plain label without a badge.
            if ((lRemainingImages != null) && (lRemainingImages > 0)) {
               // The panel and badge container are shared across all rows, so they are emptied and
               // refilled on every call; this label is moved into the panel each time.
               iQueueNameCell.removeAll();
               iQueueNameCell.add(this, BorderLayout.CENTER);
               // Copying the label's background lets the selection color extend behind the badge
               // area.
               iQueueNameCell.setBackground(getBackground());
               iQueueNameCell.setToolTipText(getToolTipText());
               // macOS gets a painted badge followed by a 5 pixel gap, the Windows 7 look gets a
               // "(n)" text label between 2 and 7 pixel gaps, and on any other platform the
               // container stays empty.
               if (BG_TSystem.MAC_OS_X) {
                  iBadgeContainer.removeAll();
                  iBadgeContainer.add(iBadgeRenderer.getListCellRendererComponent(pList, lRemainingImages, pIndex, pIsSelected, pCellHasFocus));
                  iBadgeContainer.add(Box.createHorizontalStrut(5));
               } else if (BG_TSystem.useWindows7LookAndFeel()) {
                  iBadgeLabel.setText("(" + lRemainingImages.toString() + ")");
                  // Uses the table selection foreground only when the row is selected in a focused
                  // list; otherwise the inactive selection foreground is used.
                  iBadgeLabel.setForeground(pIsSelected && BG_TFocusColor.isActive(pList) ? UIManager
                        .getColor("Table.selectionForeground")
                        : BG_TFocusColor.getInactiveSelectionForeground());
                  iBadgeContainer.removeAll();
                  iBadgeContainer.add(Box.createHorizontalStrut(2));
                  iBadgeContainer.add(iBadgeLabel);
                  iBadgeContainer.add(Box.createHorizontalStrut(7));
               }
               iQueueNameCell.add(iBadgeContainer, BorderLayout.EAST);
               return iQueueNameCell;
            }
         }
         return this;
      }

      /**
       * Paints the remaining-image count as text on a filled rounded rectangle.
       */
      private class BadgeRenderer extends JLabel implements ListCellRenderer {

         private final Color ACTIVE_BADGE_COLOR = new Color(130, 138, 150);
         private final Color INACTIVE_BADGE_COLOR = new Color(130, 138, 150);
         private final Color SELECTED_BADGE_COLOR = Color.WHITE;
         private Color iBadgeColor = INACTIVE_BADGE_COLOR;
         private Color iTextColor = Color.WHITE;
         private Composite iTextComposite;


         public BadgeRenderer() {
            setOpaque(false);
            setFont(new Font("Helvetica", Font.BOLD, 11));
            setBorder(new EmptyBorder(1, 3, 2, 4));
         }


         @Override
         public Component getListCellRendererComponent(JList pList, Object pValue, int pIndex, boolean pIsSelected, boolean pCellHasFocus) {
            // For a selected row in a focused list the badge is white and the text is drawn with
            // DstOut, which erases the text shape from the badge so the row's selection color
            // shows through the digits.
            if (pIsSelected && BG_TFocusColor.isActive(pList)) {
               iBadgeColor = SELECTED_BADGE_COLOR;
               iTextComposite = AlphaComposite.DstOut;
            } else {
               iBadgeColor = BG_TFocusColor.isActive(pList) ? INACTIVE_BADGE_COLOR : ACTIVE_BADGE_COLOR;
               iTextComposite = AlphaComposite.SrcOver;
            }
            setText(pValue.toString());
            return this;
         }

         @Override
         public Dimension getMinimumSize() {
            return getPreferredSize();
         }

         @Override
         public Dimension getPreferredSize() {
            Dimension lSize = super.getPreferredSize();
            // Keeps the badge at least 17 pixels wide, so a one-digit count still gets a badge of
            // at least that width.
            lSize.width = Math.max(17, lSize.width);
            return lSize;
         }

         @Override
         public Dimension getMaximumSize() {
            return getPreferredSize();
         }

         @Override
         protected void paintComponent(Graphics pGraphics) {
            int lWidth = getWidth();
            int lHeight = getHeight();

            // The badge is drawn into an off-screen ARGB image enlarged by the display scale
            // factor, so with a 20x16 badge at factor 2.0 the image is 40x32 and is drawn back
            // into 20x16 for sharp output.
            double lScaleFactor = BG_TSwingUtilities.getScaleFactor(this);
            BufferedImage lImage = new BufferedImage((int) (lWidth * lScaleFactor), (int) (lHeight * lScaleFactor),
                  BufferedImage.TYPE_INT_ARGB);

            Graphics2D lG2 = lImage.createGraphics();
            lG2.scale(lScaleFactor, lScaleFactor);
            lG2.setFont(getFont());
            lG2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            lG2.setColor(iBadgeColor);
            final float lArcSize = 8;
            RoundRectangle2D.Float lRect;
            // Under Quartz rendering the rectangle starts at half-pixel coordinates, otherwise at
            // whole pixel 1; width and height are the component size minus 1 in both cases.
            if (BG_TSystem.QUARTZ_RENDERING) {
               lRect = new RoundRectangle2D.Float(0.5f, 0.5f, lWidth - 1, lHeight - 1, lArcSize, lArcSize);
            } else {
               lRect = new RoundRectangle2D.Float(1, 1, lWidth - 1, lHeight - 1, lArcSize, lArcSize);
            }
            lG2.fill(lRect);

            lG2.setColor(iTextColor);
            lG2.setComposite(iTextComposite);
            Rectangle lT2DBounds = lG2.getFont().createGlyphVector(lG2.getFontRenderContext(), getText()).getVisualBounds()
                  .getBounds();
            // Horizontal centering uses the text's advance width, vertical centering its glyph
            // visual bounds, whose y is negative above the baseline; with height 16, bounds height
            // 8 and bounds y -8, the baseline is 0.5 + 8 - 4 + 8 = 12.5.
            float lx = 0.5f + (lWidth / 2f - lG2.getFontMetrics().stringWidth(getText()) / 2f);
            float ly = 0.5f + (lHeight / 2f - lT2DBounds.height / 2f - lT2DBounds.y);
            lG2.drawString(getText(), lx, ly);

            // Drawing the enlarged image into the logical width and height scales it back down to
            // the component size.
            pGraphics.drawImage(lImage, 0, 0, lWidth, lHeight, null);
            lG2.dispose();
         }

      }
   }

   /**
    * Shows the sentinel as a localized "all merge queues" label and any other queue name as is.
    */
   private static class QueueNameFormatter implements BG_IFormatter<String> {

      private String mLocAllMergeQueues;


      public QueueNameFormatter() {
         mLocAllMergeQueues = Loc.translate("mergequeues.mi.ALL_MERGE_QUEUES"); //$NON-NLS-1$
      }


      @Override
      public String getString(String pQueueName) {
         if ("@@ALL_MERGE_QUEUES@@".equals(pQueueName)) {
            return mLocAllMergeQueues;
         }
         return pQueueName;
      }
   }

   /**
    * Icon choice is ordered busy, then paused, then invalid, then plain, so a queue that is both
    * busy and invalid shows the busy icon; the sentinel gets no icon.
    */
   private class QueueIconProvider implements BG_IIconProvider<String> {

      private ImageIcon mSubstrateIcon = BG_TImageIcon.LoadImageFor("view_mergequeues"); //$NON-NLS-1$
      /**
       * The warning icon reports a width 4 pixels smaller and paints 4 pixels further left than
       * its image.
       */
      private ImageIcon mSubstrateWarningIcon = new WarningQueueNameIcon(BG_TImageIcon.LoadImageFor("view_mergequeues_warning")); //$NON-NLS-1$
      private BusyQueueNameIcon mSubstrateBusyIcon = new BusyQueueNameIcon(mSubstrateIcon,
            new BG_TImageIcon("view_mergequeues_busy"));
      private ImageIcon mSubstratePausedIcon = BG_TImageIcon.LoadImageFor("view_mergequeues_paused"); //$NON-NLS-1$


      @Override
      public Icon getIcon(String pObject) {
         if ("@@ALL_MERGE_QUEUES@@".equals(pObject)) {
            return null;
         }
         if (iModel.isBusy(pObject)) {
            return mSubstrateBusyIcon;
         }
         if (iModel.isPaused(pObject)) {
            return mSubstratePausedIcon;
         }
         if (iModel.isInvalid(pObject)) {
            return mSubstrateWarningIcon;
         }
         return mSubstrateIcon;
      }

      @Override
      public Icon getPrototypeIcon() {
         return mSubstrateIcon;
      }

      private class WarningQueueNameIcon extends ImageIcon {

         public WarningQueueNameIcon(ImageIcon pImageIcon) {
            super(pImageIcon.getImage());
         }

         @Override
         public int getIconWidth() {
            return super.getIconWidth() - 4;
         }

         @Override
         public synchronized void paintIcon(Component pComp, Graphics pGraphics, int pArg2, int pArg3) {
            super.paintIcon(pComp, pGraphics, pArg2 - 4, pArg3);
         }

      }

      /**
       * Paints the static queue icon and overlays the animated image, clipped to a 14 by 14 area
       * at offset (6, 2).
       */
      private class BusyQueueNameIcon extends ImageIcon {

         private ImageIcon mAnimatingIcon;
         private Rectangle mBounds;


         public BusyQueueNameIcon(ImageIcon pUnofficialImageIcon, ImageIcon pOfficialImageIcon) {
            super(pUnofficialImageIcon.getImage());
            mAnimatingIcon = pOfficialImageIcon;
            mBounds = new Rectangle(6, 2, 14, 14);
            // The icon is not a component and cannot repaint itself, so the observer repaints the
            // list rows when the animated image produces frames.
            mAnimatingIcon.setImageObserver(new BusyQueueNameIconImageObserver());
         }


         @Override
         public synchronized void paintIcon(Component c, Graphics pGraphics, int pArg2, int pArg3) {
            super.paintIcon(c, pGraphics, pArg2, pArg3);
            Graphics lGraphics = pGraphics.create();
            lGraphics.setClip(pArg2 + mBounds.x, pArg3 + mBounds.y, mBounds.width, mBounds.height);
            // The animated image is placed 2 pixels above and left of the clip origin, so the clip
            // hides its top and left 2 pixel edges.
            mAnimatingIcon.paintIcon(c, lGraphics, pArg2 + mBounds.x - 2, pArg3 + mBounds.y - 2);
            lGraphics.dispose();
         }

         private class BusyQueueNameIconImageObserver implements ImageObserver {

            @Override
            public boolean imageUpdate(Image img, int pInfoflags, int x, int y, int pWidth, int pHeight) {
               // On a new frame or a complete image, only the cell bounds of the busy queues are
               // repainted, not the whole list.
               if ((pInfoflags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0) {
                  for (String lQueueName : iModel.getBusyQueueNames()) {
                     int lModelRow = iModel.getRowIndexOf(lQueueName);
                     int lViewRow = convertToView(lModelRow);
                     // Busy queues without a visible row give a negative view index and are
                     // skipped.
                     if (lViewRow >= 0) {
                        Rectangle lBounds = getCellBounds(lViewRow, lViewRow);
                        PL_TMQQueueList.this.repaint(lBounds);
                     }
                  }
               }
               // Returning true asks for further updates; FRAMEBITS alone keeps them coming, while
               // ABORT or ALLBITS stops them.
               return (pInfoflags & (ImageObserver.ABORT | ImageObserver.ALLBITS)) == 0;
            }

         }
      }

   }

   /**
    * Supplies the badge count for a queue directly from the model.
    */
   private class QueueBadgeContentProvider implements BG_IIntegerProvider<String> {

      @Override
      public Integer getInteger(String pObject) {
         return iModel.getRemainingImages(pObject);
      }

   }

   /**
    * Gives a localized warning tooltip for invalid queues and no tooltip otherwise; the value is
    * cast to String, so only String values may be passed.
    */
   private class QueueToolTipProvider {

      public String getToolTipText(Object pValue) {
         if (iModel.isInvalid((String) pValue)) {
            return Loc.translate("mergequeues.queueNamequeue.warning");
         }
         return null;
      }

   }

}
