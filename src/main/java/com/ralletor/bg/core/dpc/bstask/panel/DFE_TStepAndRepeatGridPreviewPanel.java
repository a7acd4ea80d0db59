/*
 * Shows a scaled preview of a step-and-repeat sheet layout: the available area, the current repeat
 * area enlarged by its margins, and each grid of repeat cells, and lets the user pick a grid by
 * clicking it. update pulls sizes, margins and the template's grids from the manager into the
 * panel's fields, then checkLayout and checkOneUps turn them into tooltip and minor-warning HTML.
 * CanvasPanel reads those same fields when painting and hit-testing, and computes its scale and
 * pixel offsets during paint, so mouse handling depends on the last paint. Selection changes are
 * published as a "selectedGrid" property change, and the warning listener is told to raise or
 * clear a minor warning after each check.
 */
package com.ralletor.bg.core.dpc.bstask.panel;

import com.ralletor.bg.core.dpc.dfe_api.DFE_ISnRGrid;
import com.ralletor.bg.core.dpc.dfe_api.DFE_ISnRTemplate;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.borders.BG_TDropShadowBorder;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.Format;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Implements PropertyChangeListener so any observed change reruns update and repaints, and
 * WarningProducer so a registered listener can read the collected minor warnings.
 */
public class DFE_TStepAndRepeatGridPreviewPanel extends JPanel
  implements PropertyChangeListener, WarningProducer
{
  /**
   * Source of every size, margin, template and one-up value; the fields below are copies that
   * update refreshes.
   */
  private DFE_TStepAndRepeatManager iManager;
  /**
   * Available area size from the manager; paint draws nothing while either value is null or not
   * positive.
   */
  private Double iAvailableRepeatAreaWidth;
  private Double iAvailableRepeatAreaLength;
  /**
   * Current repeat area; after a complete update it already includes the margins on both sides, so
   * it spans from the sheet origin to the far margin edge.
   */
  private Double iCurrentRepeatAreaWidth;
  private Double iCurrentRepeatAreaHeight;
  /**
   * Position of the repeat area inside that enlarged box, taken from getMargin3 and getMargin1;
   * every grid position is added to these.
   */
  private Double iCurrentRepeatAreaOffsetHorizontal;
  private Double iCurrentRepeatAreaOffsetVertical;

  /**
   * Index into iGrids of the highlighted grid; update resets it to 0 whenever it is not below
   * iGrids.size().
   */
  private Integer iSelectedGrid = Integer.valueOf(0);

  /**
   * HTML tooltip set by checkLayout when the current area exceeds the available one, null
   * otherwise.
   */
  private String iLayoutTooBigWarning = null;

  /**
   * HTML list of one-ups that no grid uses, built by checkOneUps; null when no unused one-up was
   * found.
   */
  private String iUnusedOneUpWarning = null;

  /**
   * HTML table rows collected by checkOneUps and returned by getMinorWarningMessage; null until
   * the first check runs.
   */
  private String iTotalMinorWarning = null;
  private JPanel canvas;
  private FormattedLabel cCurrentRepeatAreaWidth;
  private FormattedLabel cCurrentRepeatAreaHeight;
  /**
   * Components registered through recordComponent; updateGuiState enables them only while step and
   * repeat is active.
   */
  private final Vector<JComponent> iNotUpdatedGUIParts = new Vector<JComponent>();

  /**
   * Fires "selectedGrid" both on clicks and when update clamps the selection.
   */
  private PropertyChangeSupport iPropertyChangeSupport = new PropertyChangeSupport(this);
  private WarningListener iWarningListener;

  /**
   * layoutOnPanel must run before update, because update writes to the size labels and the canvas
   * that layoutOnPanel creates.
   */
  public DFE_TStepAndRepeatGridPreviewPanel(DFE_TStepAndRepeatManager iManager) {
    this.iManager = iManager;
    layoutOnPanel();
    registerListeners();
    update();
  }

  /**
   * Draws the preview and handles hover and clicks. Model sizes are mapped to pixels as offset
   * plus value times scale, with scale and offsets recalculated on each paint.
   */
  private final class CanvasPanel extends JPanel { private final Color oneUpOutsideColor = new Color(255, 0, 0);

    private final Color oneUpFillColor = new Color(147, 158, 253);

    private final Color oneUpDimmedFillColor = new Color(240, 242, 254);

    private final Color characterColor = new Color(106, 111, 153);

    private final Color characterDimmedColor = new Color(172, 174, 218);

    private final Color currentRepeatAreaFillColor = Color.WHITE;

    private final Color currentRepeatAreaOutsideColor = Color.PINK;

    private final Color currentRepeatAreaBorderColor = new Color(81, 77, 162);

    private final Color availableRepeatAreaFillColor = new Color(228, 228, 228);

    private final Color availableRepeatAreaBorderColor = new Color(140, 138, 187);

    private final Color gridColor = new Color(153, 102, 0);

    private final int gap = 20;
    /**
     * Pixels per model unit, chosen so the larger of the available and current areas fits with a
     * 20 pixel margin on each side.
     */
    private double scale;
    /**
     * A and B hold the canvas width and height in pixels as read at the start of paint.
     */
    private int A;
    private int B;
    /**
     * Pixel position of the model origin, chosen to center the larger area in the canvas.
     */
    private int offsetA;
    private int offsetB;
    private static final int ANTIALIASING = 2;

    /**
     * Takes the smaller of the horizontal and vertical scales so both directions fit, then
     * centers. Example: a 440 by 340 canvas, available 500 by 300 and current 400 by 350 give
     * scales 400/500 = 0.8 and 300/350 ≈ 0.857, so scale 0.8, offsetA (440 − 400) / 2 = 20 and
     * offsetB (340 − 280) / 2 = 30. Needs all four size fields non-null, which paint checks before
     * calling.
     */
    private void selectScale() { this.scale = Math.min(computeScale(Math.max(DFE_TStepAndRepeatGridPreviewPanel.this.iAvailableRepeatAreaWidth.doubleValue(), DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaWidth.doubleValue()), this.A, 20.0D), computeScale(Math.max(DFE_TStepAndRepeatGridPreviewPanel.this.iAvailableRepeatAreaLength.doubleValue(), DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaHeight.doubleValue()), this.B, 20.0D));
      this.offsetA = ((int)((this.A - Math.max(DFE_TStepAndRepeatGridPreviewPanel.this.iAvailableRepeatAreaWidth.doubleValue(), DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaWidth.doubleValue()) * this.scale) / 2.0D));
      this.offsetB = ((int)((this.B - Math.max(DFE_TStepAndRepeatGridPreviewPanel.this.iAvailableRepeatAreaLength.doubleValue(), DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaHeight.doubleValue()) * this.scale) / 2.0D));
    }

    /**
     * Pixels left after the margin on both sides, divided by the model size; a canvas narrower
     * than twice the margin gives a negative scale.
     */
    private double computeScale(double areaSize, double pixelExtent, double margin) {
      return (pixelExtent - 2.0D * margin) / areaSize;
    }

    public CanvasPanel() {
      addMouseListener(new MouseHandler());
      addMouseMotionListener(new MouseMotionHandler());
    }

    private class MouseHandler extends MouseAdapter
    {
      private MouseHandler()
      {
      }

      /**
       * Clicks are hit-tested with the scale and offsets from the most recent paint.
       */
      public void mousePressed(MouseEvent e)
      {
        if ((DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaWidth == null) || (DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaHeight == null) || (DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaOffsetHorizontal == null) || (DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaOffsetVertical == null))
        {
          return;
        }
        // The previous selection is kept so the event below carries old and new values;
        // PropertyChangeSupport sends nothing when they are equal, so a click that changes nothing
        // notifies no one.
        Integer iSelectedGrid = DFE_TStepAndRepeatGridPreviewPanel.this.iSelectedGrid;
        Point p = e.getPoint();
        // Only points strictly inside the current repeat area can select; outside it, or exactly
        // on a grid edge, the selection stays.
        if ((p.x > DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.offsetA) && (p.y > DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.offsetB) && (p.x < DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.offsetA + DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaWidth.doubleValue() * DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.scale) && (p.y < DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.offsetB + DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaHeight.doubleValue() * DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.scale))
        {
          // Where grids overlap, the first one in iGrids that contains the point wins.
          for (int i = 0; i < DFE_TStepAndRepeatGridPreviewPanel.this.iGrids.size(); i++)
          {
            DFE_TStepAndRepeatGridPreviewPanel.GridParameters g = DFE_TStepAndRepeatGridPreviewPanel.this.iGrids.get(i);
            // Grid rectangle in pixels: origin offset plus (area offset plus grid offset) times
            // scale, extended by the grid's width and height.
            if ((p.x > DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.offsetA + (DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaOffsetHorizontal.doubleValue() + g.offsetHorizontal.doubleValue()) * DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.scale) && (p.x < DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.offsetA + (DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaOffsetHorizontal.doubleValue() + g.offsetHorizontal.doubleValue() + g.width.doubleValue()) * DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.scale) && (p.y > DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.offsetB + (DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaOffsetVertical.doubleValue() + g.offsetVertical.doubleValue()) * DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.scale) && (p.y < DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.offsetB + (DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaOffsetVertical.doubleValue() + g.offsetVertical.doubleValue() + g.height.doubleValue()) * DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.scale))
            {
              DFE_TStepAndRepeatGridPreviewPanel.this.iSelectedGrid = Integer.valueOf(i);
              break;
            }
          }
        }
        DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.repaint();
        DFE_TStepAndRepeatGridPreviewPanel.this.iPropertyChangeSupport.firePropertyChange("selectedGrid", iSelectedGrid, DFE_TStepAndRepeatGridPreviewPanel.this.iSelectedGrid);
      }
    }

    private class MouseMotionHandler extends MouseAdapter
    {
      private MouseMotionHandler()
      {
      }

      /**
       * Sets cursor and tooltip to match what is under the pointer, using the same hit test as
       * mousePressed.
       */
      public void mouseMoved(MouseEvent e)
      {
        Point p = e.getPoint();

        // Resetting first means a tooltip or hand cursor from the previous position never
        // survives.
        DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.setToolTipText(null);
        DFE_TStepAndRepeatGridPreviewPanel.this.canvas.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

        // With no current area there is nothing to hover, and the reset above leaves the default
        // state.
        if ((DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaWidth == null) || (DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaHeight == null) || (DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaOffsetHorizontal == null) || (DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaOffsetVertical == null))
        {
          return;
        }
        // Inside the area the pointer can only refer to a grid; the return after the loop keeps
        // the sheet-level warnings below from showing there.
        if ((p.x > DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.offsetA) && (p.y > DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.offsetB) && (p.x < DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.offsetA + DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaWidth.doubleValue() * DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.scale) && (p.y < DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.offsetB + DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaHeight.doubleValue() * DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.scale))
        {
          for (int i = 0; i < DFE_TStepAndRepeatGridPreviewPanel.this.iGrids.size(); i++)
          {
            DFE_TStepAndRepeatGridPreviewPanel.GridParameters g = DFE_TStepAndRepeatGridPreviewPanel.this.iGrids.get(i);
            if ((p.x > DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.offsetA + (DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaOffsetHorizontal.doubleValue() + g.offsetHorizontal.doubleValue()) * DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.scale) && (p.x < DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.offsetA + (DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaOffsetHorizontal.doubleValue() + g.offsetHorizontal.doubleValue() + g.width.doubleValue()) * DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.scale) && (p.y > DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.offsetB + (DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaOffsetVertical.doubleValue() + g.offsetVertical.doubleValue()) * DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.scale) && (p.y < DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.offsetB + (DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaOffsetVertical.doubleValue() + g.offsetVertical.doubleValue() + g.height.doubleValue()) * DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.scale))
            {
              // The hand cursor appears only when there is more than one grid, since
              // only then can a click change the selection.
              if (DFE_TStepAndRepeatGridPreviewPanel.this.iGrids.size() > 1)
              {
                DFE_TStepAndRepeatGridPreviewPanel.this.canvas.setCursor(new Cursor(Cursor.HAND_CURSOR));
              }
              // The per-grid tooltip is the one-up warning written by checkOneUps.
              if (g.warning != null)
                DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.setToolTipText(g.warning);
              return;
            }
          }
          return;
        }
        else if ((DFE_TStepAndRepeatGridPreviewPanel.this.iUnusedOneUpWarning != null) && (p.x < DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.offsetA + DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaWidth.doubleValue() * DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.scale / 2.0D))
        {
          // Outside the area, the part left of the area's horizontal middle shows the unused
          // one-up list, matching the icon paint puts at the area's bottom-left corner.
          DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.setToolTipText(DFE_TStepAndRepeatGridPreviewPanel.this.iUnusedOneUpWarning);
        }

        // The part right of that middle shows the too-big warning; the two halves are disjoint, so
        // at most one of these tooltips applies.
        if ((DFE_TStepAndRepeatGridPreviewPanel.this.iLayoutTooBigWarning != null) && (p.x > DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.offsetA + DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaWidth.doubleValue() * DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.scale / 2.0D))
          DFE_TStepAndRepeatGridPreviewPanel.CanvasPanel.this.setToolTipText(DFE_TStepAndRepeatGridPreviewPanel.this.iLayoutTooBigWarning);
      }
    }

    /**
     * Paints in layers: first the current area and grids in the outside colors, then the available
     * area over them, then, clipped to the available area, the same shapes in normal colors.
     * Whatever sticks out beyond the available area therefore stays pink and red. Labels and
     * warning icons come last, without the clip.
     */
    public void paint(Graphics graf)
    {
      Graphics2D g = (Graphics2D)graf;

      // The clip is saved so it can be restored after the available-area clip, letting labels and
      // icons draw past that area.
      Shape oldShape = g.getClip();
      // Canvas size is read on every paint, which is why selectScale runs here rather than on
      // resize.
      this.A = getSize().width;
      this.B = getSize().height;
      // Clears to the parent's background so an empty or inactive preview blends with the
      // surrounding panel.
      g.setColor(getParent().getBackground());
      g.fillRect(0, 0, this.A, this.B);
      if ((DFE_TStepAndRepeatGridPreviewPanel.this.iAvailableRepeatAreaWidth == null) || (DFE_TStepAndRepeatGridPreviewPanel.this.iAvailableRepeatAreaLength == null) || (DFE_TStepAndRepeatGridPreviewPanel.this.iAvailableRepeatAreaWidth.doubleValue() <= 0.0D) || (DFE_TStepAndRepeatGridPreviewPanel.this.iAvailableRepeatAreaLength.doubleValue() <= 0.0D)) {
        return;
      }
      if ((DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaWidth == null) || (DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaHeight == null) || (DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaOffsetHorizontal == null) || (DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaOffsetVertical == null))
      {
        return;
      }
      // The scale is computed before the active check, so hit-testing has current values even
      // while nothing else is drawn.
      selectScale();
      Boolean stepAndRepeatActive = DFE_TStepAndRepeatGridPreviewPanel.this.iManager.isStepAndRepeatActive();
      if ((stepAndRepeatActive == null) || (false == stepAndRepeatActive.booleanValue())) {
        return;
      }
      // Only an active preview gets a white background.
      g.setColor(Color.WHITE);
      g.fillRect(0, 0, this.A, this.B);

      if ((DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaWidth != null) && (DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaHeight != null))
      {
        // Pink box of the whole current area; only the part outside the available area survives
        // the later layers.
        makeRectDouble(g, 0.0D, 0.0D, DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaWidth.doubleValue(), DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaHeight.doubleValue(), this.currentRepeatAreaOutsideColor, this.currentRepeatAreaOutsideColor);
      }

      // First grid pass with red cells, visible afterwards only where they lie beyond the
      // available area.
      for (DFE_TStepAndRepeatGridPreviewPanel.GridParameters iGrid : DFE_TStepAndRepeatGridPreviewPanel.this.iGrids) {
        DFE_TStepAndRepeatGridPreviewPanel.GridParameters g2 = iGrid;
        if ((DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaWidth != null) && (DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaHeight != null) && (g2.offsetHorizontal != null) && (g2.offsetVertical != null) && (g2.defined()))
        {
          drawGrid(g, g2, this.currentRepeatAreaFillColor, this.oneUpOutsideColor);
        }
      }

      // Available area in gray, covering the pink and red of the first pass inside its bounds.
      makeRectDouble(g, 0.0D, 0.0D, DFE_TStepAndRepeatGridPreviewPanel.this.iAvailableRepeatAreaWidth.doubleValue(), DFE_TStepAndRepeatGridPreviewPanel.this.iAvailableRepeatAreaLength.doubleValue(), this.availableRepeatAreaBorderColor, this.availableRepeatAreaFillColor);

      // Clip to the available area in pixels so the second pass cannot repaint the outside parts.
      setClip(g, 0.0D, 0.0D, DFE_TStepAndRepeatGridPreviewPanel.this.iAvailableRepeatAreaWidth.doubleValue(), DFE_TStepAndRepeatGridPreviewPanel.this.iAvailableRepeatAreaLength.doubleValue());

      if ((DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaWidth != null) && (DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaHeight != null))
      {
        makeRectDouble(g, 0.0D, 0.0D, DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaWidth.doubleValue(), DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaHeight.doubleValue(), this.currentRepeatAreaBorderColor, this.currentRepeatAreaFillColor);
      }

      // Second pass: the selected grid gets the strong fill and the others the dimmed fill, with
      // white cell outlines.
      for (int i = 0; i < DFE_TStepAndRepeatGridPreviewPanel.this.iGrids.size(); i++) {
        DFE_TStepAndRepeatGridPreviewPanel.GridParameters g2 = DFE_TStepAndRepeatGridPreviewPanel.this.iGrids.get(i);
        if ((DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaWidth != null) && (DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaHeight != null) && (g2.offsetHorizontal != null) && (g2.offsetVertical != null) && (g2.defined()))
        {
          drawGrid(g, g2, this.currentRepeatAreaFillColor, i == DFE_TStepAndRepeatGridPreviewPanel.this.iSelectedGrid.intValue() ? this.oneUpFillColor : this.oneUpDimmedFillColor);
        }
      }

      if ((DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaWidth != null) && (DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaHeight != null))
      {
        // Outline-only pass, so the area border sits on top of any cells touching it.
        makeRectDouble(g, 0.0D, 0.0D, DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaWidth.doubleValue(), DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaHeight.doubleValue(), this.currentRepeatAreaBorderColor, null);
      }

      g.setClip(oldShape);

      // Numbers and warning icons are drawn only for template grids, numbered from 1 in iGrids
      // order to match the grid numbers in checkOneUps messages.
      if ((DFE_TStepAndRepeatGridPreviewPanel.this.iTemplateName != null) && (!DFE_TStepAndRepeatGridPreviewPanel.this.iTemplateName.isEmpty())) {
        for (int i = 0; i < DFE_TStepAndRepeatGridPreviewPanel.this.iGrids.size(); i++)
        {
          DFE_TStepAndRepeatGridPreviewPanel.GridParameters g2 = DFE_TStepAndRepeatGridPreviewPanel.this.iGrids.get(i);
          // Unlike the grid passes, this loop has no defined() test, so a template grid is
          // numbered even when its cells are not drawn.
          setText(g, i == DFE_TStepAndRepeatGridPreviewPanel.this.iSelectedGrid.intValue() ? this.characterColor : this.characterDimmedColor, String.valueOf(i + 1), DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaOffsetHorizontal.doubleValue() + g2.offsetHorizontal.doubleValue(), DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaOffsetVertical.doubleValue() + g2.offsetVertical.doubleValue(), g2.width.doubleValue(), g2.height.doubleValue());
          // The icon sits at the grid's horizontal center, 10 model units below its vertical
          // center, so it falls under the number.
          if (g2.warning != null)
            setWarning(g, DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaOffsetHorizontal.doubleValue() + g2.offsetHorizontal.doubleValue() + g2.width.doubleValue() / 2.0D, DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaOffsetVertical.doubleValue() + g2.offsetVertical.doubleValue() + g2.height.doubleValue() / 2.0D + 10.0D);
        }
      }
      // The unused one-up icon goes at the bottom-left corner of the current area, where hovering
      // in the left half shows its list.
      if (DFE_TStepAndRepeatGridPreviewPanel.this.iUnusedOneUpWarning != null)
        setWarning(g, 0.0D, DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaHeight.doubleValue());
    }

    /**
     * Clip rectangle in pixels for a rectangle in model units; returns the previous clip.
     */
    private Shape setClip(Graphics g, double x, double y, double w, double h)
    {
      Shape oldShape = g.getClip();
      g.setClip((int)(x * this.scale) + this.offsetA, (int)(y * this.scale) + this.offsetB, (int)(w * this.scale), (int)(h * this.scale));

      return oldShape;
    }

    /**
     * Converts a model rectangle to canvas pixels by scaling and adding the origin offsets;
     * truncation to int can move an edge by up to a pixel.
     */
    private void makeRectDouble(Graphics g, double x, double y, double w, double h, Color lineColor, Color fillColor)
    {
      makeRect(g, (int)(x * this.scale) + this.offsetA, (int)(y * this.scale) + this.offsetB, (int)(w * this.scale), (int)(h * this.scale), lineColor, fillColor);
    }

    /**
     * Variant for the double-size grid buffer: coordinates are scaled by twice the scale with no
     * origin offset, since drawGrid places the whole buffer at offsetA, offsetB. Width and height
     * never drop below 1, so very small cells still leave a mark.
     */
    private void makeRectDoubleLimited(Graphics g, double x, double y, double w, double h, Color lineColor, Color fillColor)
    {
      makeRect(g, (int)(x * this.scale * 2.0D), (int)(y * this.scale * 2.0D), Math.max(1, (int)(w * this.scale * 2.0D)), Math.max(1, (int)(h * this.scale * 2.0D)), lineColor, fillColor);
    }

    /**
     * Frames a rectangle in the buffer with a 2 pixel stroke, which becomes about 1 pixel once the
     * buffer is halved; the previous stroke is restored afterwards.
     */
    private void makeRectFrameDoubleLimited(Graphics g, double x, double y, double w, double h, Color lineColor)
    {
      g.setColor(lineColor);
      Graphics2D g2d = (Graphics2D)g;
      Stroke oldStroke = g2d.getStroke();
      g2d.setStroke(new BasicStroke(2.0F));
      drawRect(g, (int)(x * this.scale * 2.0D), (int)(y * this.scale * 2.0D), Math.max(1, (int)(w * this.scale * 2.0D)), Math.max(1, (int)(h * this.scale * 2.0D)));
      g2d.setStroke(oldStroke);
    }

    /**
     * Draws bold 24 point text centered horizontally on the rectangle, with its baseline on the
     * rectangle's middle line. The four white copies shifted by one pixel form a halo that keeps
     * the text readable over cells.
     */
    private void setText(Graphics g, Color lineColor, String text, double x, double y, double w, double h)
    {
      g.setFont(new Font("Helvetica", Font.BOLD, 24));
      FontMetrics metrics = g.getFontMetrics();
      Graphics2D g2d = (Graphics2D)g;
      g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      // Horizontal center minus half the text width. Example: a rectangle from x 10 to 110 at
      // scale 2 with offsetA 20 gives 20 + 60 × 2 = 140, and a 14 pixel wide string starts at 133.
      int cx = (int)(this.offsetA + (x + w / 2.0D) * this.scale) - metrics.stringWidth(text) / 2;
      int cy = (int)(this.offsetB + (y + h / 2.0D) * this.scale);
      g.setColor(Color.WHITE);
      g2d.drawString(text, cx - 1, cy);
      g2d.drawString(text, cx + 1, cy);
      g2d.drawString(text, cx, cy + 1);
      g2d.drawString(text, cx, cy - 1);
      g.setColor(lineColor);
      g2d.drawString(text, cx, cy);
    }

    /**
     * Draws the warning icon with its top edge at the model point and centered on it horizontally;
     * the icon is loaded on each call.
     */
    private void setWarning(Graphics g, double x, double y) {
      Image image = BG_TImageIcon.LoadImageFor("mac_warning").getImage();
      Graphics2D g2d = (Graphics2D)g;
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // Half the image width is subtracted so x marks the icon's horizontal center.
      g.drawImage(image, (int)(this.offsetA + x * this.scale - image.getWidth(null) / 2), (int)(this.offsetB + y * this.scale), null);
    }

    /**
     * Fill first and outline second, so the outline stays visible; a null color skips that step.
     */
    private void makeRect(Graphics g, int cx, int cy, int w, int h, Color lineColor, Color fillColor)
    {
      if (fillColor != null) {
        g.setColor(fillColor);
        fillRect(g, cx, cy, w, h);
      }
      if (lineColor != null) {
        g.setColor(lineColor);
        drawRect(g, cx, cy, w, h);
      }
    }

    private void drawRect(Graphics g, int cx, int cy, int w, int h)
    {
      g.drawRect(cx, cy, w, h);
    }

    /**
     * Filled one pixel inside on each side, so the fill never covers the outline, which
     * Graphics.drawRect draws over w+1 by h+1 pixels.
     */
    private void fillRect(Graphics g, int cx, int cy, int w, int h)
    {
      g.fillRect(cx + 1, cy + 1, w - 1, h - 1);
    }

    /**
     * Draws one grid's cells and frame into a buffer twice the canvas size, then draws it onto the
     * canvas. The ARGB buffer starts transparent, so only cells and frame cover earlier layers.
     * lineColor outlines each cell and fillColor fills it.
     */
    private void drawGrid(Graphics2D g2, DFE_TStepAndRepeatGridPreviewPanel.GridParameters g, Color lineColor, Color fillColor)
    {
      int w = getWidth();
      int h = getHeight();
      // The grid is drawn at double resolution and scaled down afterwards.
      BufferedImage buffer = new BufferedImage(2 * w, 
        2 * h, 
        2);
      double oneCellWidth;
      double oneCellHeight;
      // Rotation 1 or 3 swaps the cell's horizontal and vertical sizes; any other value keeps
      // them.
      if ((g.rotation.intValue() == 1) || (g.rotation.intValue() == 3))
      {
        oneCellWidth = g.cellVertical.doubleValue();
        oneCellHeight = g.cellHorizontal.doubleValue();
      }
      else {
        oneCellWidth = g.cellHorizontal.doubleValue();
        oneCellHeight = g.cellVertical.doubleValue();
      }

      // Mode 0 is a plain grid: each cell steps by its size plus the gap. Example: start 10, cell
      // width 50, gap 5 puts cells at 10, 65 and 120.
      if (g.staggerMode.intValue() == 0) {
        double top = DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaOffsetVertical.doubleValue() + g.offsetVertical.doubleValue();

        for (int v = 0; v < g.repeatVertical.intValue(); v++) {
          double left = DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaOffsetHorizontal.doubleValue() + g.offsetHorizontal.doubleValue();
          for (int hh = 0; hh < g.repeatHorizontal.intValue(); hh++) {
            makeRectDoubleLimited(buffer.getGraphics(), left, top, oneCellWidth, oneCellHeight, lineColor, fillColor);

            left += g.gapHorizontal.doubleValue() + oneCellWidth;
          }
          top += g.gapVertical.doubleValue() + oneCellHeight;
        }
      }
      else if (g.staggerMode.intValue() == 1)
      {
        // Mode 1 staggers rows: each row starts further right by staggerOffset times (row index
        // modulo staggerRepeat). Example: offset 10 and repeat 3 shift rows 0 to 4 by 0, 10, 20, 0
        // and 10. staggerRepeat must be non-zero, as integer modulo by zero throws.
        double top = DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaOffsetVertical.doubleValue() + g.offsetVertical.doubleValue();

        for (int v = 0; v < g.repeatVertical.intValue(); v++) {
          double left = DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaOffsetHorizontal.doubleValue() + g.offsetHorizontal.doubleValue();
          double staggerOffset = g.staggerOffset.doubleValue() * (v % g.staggerRepeat.intValue());
          // With partial staggering, the gap opened at the row start is filled by a cell as wide
          // as the shift.
          if ((g.staggerPartial.booleanValue()) && (staggerOffset > 0.0D)) {
            makeRectDoubleLimited(buffer.getGraphics(), left, top, staggerOffset, oneCellHeight, lineColor, fillColor);
          }

          left += staggerOffset;
          for (int hh = 0; hh < g.repeatHorizontal.intValue(); hh++) {
            makeRectDoubleLimited(buffer.getGraphics(), left, top, oneCellWidth, oneCellHeight, lineColor, fillColor);

            left += g.gapHorizontal.doubleValue() + oneCellWidth;
          }
          // A trailing partial cell is drawn from the position after the last cell up to g.width,
          // only when g.width is past that position.
          if ((g.staggerPartial.booleanValue()) && (g.width.doubleValue() > left)) {
            makeRectDoubleLimited(buffer.getGraphics(), left, top, g.width.doubleValue() - left, oneCellHeight, lineColor, fillColor);
          }

          top += g.gapVertical.doubleValue() + oneCellHeight;
        }
      }
      else {
        // Any other mode staggers columns the same way: each column moves down by staggerOffset
        // times (column index modulo staggerRepeat), with partial cells above and below.
        double left = DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaOffsetHorizontal.doubleValue() + g.offsetHorizontal.doubleValue();

        for (int hh = 0; hh < g.repeatHorizontal.intValue(); hh++) {
          double top = DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaOffsetVertical.doubleValue() + g.offsetVertical.doubleValue();
          double staggerOffset = g.staggerOffset.doubleValue() * (hh % g.staggerRepeat.intValue());
          if ((g.staggerPartial.booleanValue()) && (staggerOffset > 0.0D)) {
            makeRectDoubleLimited(buffer.getGraphics(), left, top, oneCellWidth, staggerOffset, lineColor, fillColor);
          }

          top += staggerOffset;
          for (int v = 0; v < g.repeatVertical.intValue(); v++) {
            makeRectDoubleLimited(buffer.getGraphics(), left, top, oneCellWidth, oneCellHeight, lineColor, fillColor);

            top += g.gapVertical.doubleValue() + oneCellHeight;
          }
          if ((g.staggerPartial.booleanValue()) && (g.height.doubleValue() > top)) {
            makeRectDoubleLimited(buffer.getGraphics(), left, top, oneCellWidth, g.height.doubleValue() - top, lineColor, fillColor);
          }

          left += g.gapHorizontal.doubleValue() + oneCellWidth;
        }
      }

      // Grid outline around the grid's whole bounds, drawn after the cells so it stays on top.
      makeRectFrameDoubleLimited(buffer.getGraphics(), DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaOffsetHorizontal.doubleValue() + g.offsetHorizontal.doubleValue(), DFE_TStepAndRepeatGridPreviewPanel.this.iCurrentRepeatAreaOffsetVertical.doubleValue() + g.offsetVertical.doubleValue(), g.width.doubleValue(), g.height.doubleValue(), this.gridColor);

      // Hint 4 is Image.SCALE_SMOOTH; halving the buffer smooths edges. It is placed at the model
      // origin because buffer coordinates carry no offset.
      g2.drawImage(buffer.getScaledInstance(w, h, 4), this.offsetA, this.offsetB, null);
    } }

  /**
   * JLabel that keeps its last value so a new format can show it again.
   */
  private static class FormattedLabel extends JLabel
  {
    private Format iFormat;
    private Object iValue = null;

    public FormattedLabel(Format baseFormat)
    {
      this.iFormat = baseFormat;
    }

    public void setValue(Object value)
    {
      this.iValue = value;
      // Text comes from the current format; update passes the size as a string.
      setText(this.iFormat.format(value));
    }

    /**
     * Reformats the stored value at once, so switching units changes the text without a new
     * update.
     */
    public void setFormat(Format format)
    {
      this.iFormat = format;
      setValue(this.iValue);
    }
  }

  /**
   * Geometry and options of one grid in model units, filled by update from a template grid or from
   * the manager's single-grid settings; warning is written by checkOneUps.
   */
  private class GridParameters
  {
    /**
     * Offsets are relative to the repeat area's own offsets, not to the sheet.
     */
    public Double offsetHorizontal;
    public Double offsetVertical;
    public Double width;
    public Double height;
    public Integer repeatHorizontal;
    public Integer repeatVertical;
    public Double gapHorizontal;
    public Double gapVertical;
    public Double cellHorizontal;
    public Double cellVertical;
    public Integer rotation;
    public Integer staggerMode;
    public Boolean staggerPartial;
    public Integer staggerRepeat;
    public Double staggerOffset;
    public String warning;

    private GridParameters()
    {
      this.offsetHorizontal = null;
      this.offsetVertical = null;
      this.width = null;
      this.height = null;
      this.repeatHorizontal = null;
      this.repeatVertical = null;
      this.gapHorizontal = null;
      this.gapVertical = null;
      this.cellHorizontal = null;
      this.cellVertical = null;

      this.rotation = null;
      this.staggerMode = null;
    }

    /**
     * True when the values needed to lay out cells are present; offsets, size, rotation and
     * stagger values are not part of this test.
     */
    public boolean defined() {
      return (this.repeatHorizontal != null) && (this.repeatVertical != null) && (this.cellHorizontal != null) && (this.cellVertical != null) && (this.gapVertical != null) && (this.gapHorizontal != null);
    }
  }

  /**
   * Grids in template order; positions here are the grid numbers minus one used in labels,
   * selection and one-up lookups.
   */
  private Vector<GridParameters> iGrids = new Vector<GridParameters>();
  /**
   * Last template name seen by update, "" when there is none; compared to detect a template
   * change.
   */
  private String iTemplateName = null;

  /**
   * Builds the title row and a bordered panel holding a white wrapper, inside which the canvas
   * grows with 5 pixel insets. The two size labels are created here with a millimetre format.
   */
  private void layoutOnPanel()
  {
    int hgap = 3;
    setLayout(new GridBagLayout());

    JPanel panel = new JPanel(new GridBagLayout());

    // Recorded so it is disabled while step and repeat is inactive.
    JLabel T = new JLabel();
    recordComponent(T);
    T.setText(Loc.translate("dfetaskpanel.label.previewsheet"));
    GridBagConstraints c1 = new GridBagConstraints();
    c1.gridwidth = GridBagConstraints.REMAINDER;
    c1.anchor = GridBagConstraints.WEST;
    add(T, c1);

    JPanel canvasWrapper = new JPanel();
    canvasWrapper.setLayout(new GridBagLayout());
    // On macOS the panel is transparent with a drop shadow border; elsewhere it takes the look and
    // feel's scroll pane border.
    if (BG_TSystem.MAC_OS_X) {
      panel.setOpaque(false);
      panel.setBorder(new BG_TDropShadowBorder());
    } else {
      panel.setBorder(UIManager.getBorder("ScrollPane.border"));
    }
    canvasWrapper.setBackground(Color.WHITE);

    GridBagConstraints c2 = new GridBagConstraints();
    c2.gridwidth = GridBagConstraints.REMAINDER;
    c2.fill = GridBagConstraints.BOTH;
    c2.anchor = GridBagConstraints.NORTHWEST;
    c2.weightx = 1.0D;
    c2.weighty = 1.0D;

    panel.add(canvasWrapper, c2);

    this.canvas = new CanvasPanel();
    c2 = new GridBagConstraints();
    c2.fill = GridBagConstraints.BOTH;
    c2.anchor = GridBagConstraints.NORTHWEST;
    c2.weightx = 1.0D;
    c2.weighty = 1.0D;
    c2.insets = new Insets(5, 5, 5, 5);

    canvasWrapper.add(this.canvas, c2);

    c1 = new GridBagConstraints();
    c1.gridwidth = GridBagConstraints.REMAINDER;
    c1.weighty = 1.0D;
    c1.weightx = 1.0D;
    c1.fill = GridBagConstraints.BOTH;
    c1.anchor = GridBagConstraints.WEST;
    c1.insets = new Insets(5, 0, 0, 0);
    add(panel, c1);

    // One format instance is shared by both size labels until setDistanceFormat replaces it.
    SN_TUnitFormat aDisplay = new SN_TUnitFormat("mm", "mm", Loc.translate("tgc.units.mm"));

    this.cCurrentRepeatAreaWidth = new FormattedLabel(aDisplay);
    this.cCurrentRepeatAreaHeight = new FormattedLabel(aDisplay);

    String iconVert = "size-vertical";

    BG_TImageIcon iconXX = BG_TImageIcon.LoadImageFor("size-horizontal");
    BG_TImageIcon iconYY = BG_TImageIcon.LoadImageFor(iconVert);

    JPanel repeatAreaPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, hgap, 0));
    repeatAreaPanel.add(recordComponent(this.cCurrentRepeatAreaWidth));

    JPanel repeatWidthPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, hgap, 0));
    repeatWidthPanel.add(recordComponent(this.cCurrentRepeatAreaHeight));

    JLabel labXX = new JLabel(iconXX);
    JLabel labYY = new JLabel(iconYY);

    labXX.setToolTipText(Loc.translate("dfetaskpanel.tt.actualrepeatwidth"));
    labYY.setToolTipText(Loc.translate("dfetaskpanel.tt.actualrepeatlength"));

    JLabel lab = new JLabel(Loc.translate("dfetaskpanel.label.actualrepeatarea"));
    lab.setFont(lab.getFont().deriveFont(Font.BOLD));
  }

  private void registerListeners()
  {
  }

  /**
   * Refreshes all cached values from the manager, rebuilds iGrids, reruns the layout and one-up
   * checks, then enables or disables recorded components. An exception is printed and the method
   * goes on to updateGuiState, leaving fields as far as they got.
   */
  void update()
  {
    try
    {
      this.iAvailableRepeatAreaWidth = this.iManager.getAvailableRepeatAreaWidth(true);
      this.iAvailableRepeatAreaLength = this.iManager.getAvailableRepeatAreaLength(true);
      // Margin3 serves as the horizontal offset and Margin1 as the vertical one; Margin4 and
      // Margin2 below complete the other sides.
      this.iCurrentRepeatAreaOffsetHorizontal = this.iManager.getMargin3();
      this.iCurrentRepeatAreaOffsetVertical = this.iManager.getMargin1();
      // Index 0 is the width and index 1 the height of the repeat area without margins.
      double[] currentRepeatArea = this.iManager.getCurrentRepeatArea();
      if (currentRepeatArea == null) {
        this.iCurrentRepeatAreaWidth = null;
        this.iCurrentRepeatAreaHeight = null;
      } else {
        this.iCurrentRepeatAreaWidth = Double.valueOf(currentRepeatArea[0]);
        this.iCurrentRepeatAreaHeight = Double.valueOf(currentRepeatArea[1]);
      }

      Double iCurrentRepeatAreaOffsetRight = this.iManager.getMargin4();
      Double iCurrentRepeatAreaOffsetBottom = this.iManager.getMargin2();

      // Any missing value shows "--" in both labels and returns; that return leaves the method
      // from inside the try, so updateGuiState is not called on this path.
      if ((this.iAvailableRepeatAreaWidth == null) || (this.iAvailableRepeatAreaLength == null) || (this.iAvailableRepeatAreaWidth.doubleValue() <= 0.0D) || (this.iAvailableRepeatAreaLength.doubleValue() <= 0.0D) || (this.iCurrentRepeatAreaWidth == null) || (this.iCurrentRepeatAreaHeight == null) || (this.iCurrentRepeatAreaOffsetHorizontal == null) || (this.iCurrentRepeatAreaOffsetVertical == null) || (iCurrentRepeatAreaOffsetRight == null) || (iCurrentRepeatAreaOffsetBottom == null))
      {
        this.cCurrentRepeatAreaWidth.setText("--");
        this.cCurrentRepeatAreaHeight.setText("--");
        return;
      } else {
        // Enlarges the area by the margins on both sides. Example: a 300 by 200 area with margins
        // 10 left, 15 right, 5 top and 5 bottom becomes 325 by 210, with the area itself at offset
        // 10, 5.
        this.iCurrentRepeatAreaWidth = Double.valueOf(this.iCurrentRepeatAreaWidth.doubleValue() + this.iCurrentRepeatAreaOffsetHorizontal.doubleValue() + iCurrentRepeatAreaOffsetRight.doubleValue());
        this.iCurrentRepeatAreaHeight = Double.valueOf(this.iCurrentRepeatAreaHeight.doubleValue() + this.iCurrentRepeatAreaOffsetVertical.doubleValue() + iCurrentRepeatAreaOffsetBottom.doubleValue());

        String templateName = this.iManager.getTemplateName();
        // A null name becomes "" so the equals test and isEmpty below work, and the preview treats
        // it as having no template.
        if (templateName == null) {
          templateName = "";
        }
        Boolean stepAndRepeatActive = this.iManager.isStepAndRepeatActive();
        if (stepAndRepeatActive == null) {
          stepAndRepeatActive = Boolean.FALSE;
        }
        // Compared before iTemplateName is overwritten, so each switch is seen exactly once.
        boolean templateChanged = !templateName.equals(this.iTemplateName);
        this.iTemplateName = templateName;
        // While inactive, iGrids and the layout warning keep their previous values, and paint
        // draws no grids anyway.
        if (stepAndRepeatActive.booleanValue())
        {
          if (!templateName.isEmpty())
          {
            DFE_ISnRTemplate tpl = this.iManager.getTemplateProperties(templateName);
            // Grids are rebuilt from scratch, so a null template leaves the list empty.
            this.iGrids.removeAllElements();
            if (tpl != null) {
              for (DFE_ISnRGrid grid : tpl.getGrids()) {
                GridParameters g = new GridParameters();
                // Template boundaries become top-left offsets: the vertical offset is the raw area
                // height minus the top boundary, the horizontal offset is the right boundary.
                // Example: raw height 200 with top 180 and bottom 80 gives offset 20 and height
                // 100; right 30 and left 130 give offset 30 and width 100.
                g.offsetVertical = Double.valueOf(currentRepeatArea[1] - grid.getTopBoundary());
                g.offsetHorizontal = grid.getRightBoundary();
                g.repeatHorizontal = grid.getNumberOfHorizontalRepeats();
                g.repeatVertical = grid.getNumberOfVerticalRepeats();
                g.gapHorizontal = grid.getHorizontalGap();
                g.gapVertical = grid.getVerticalGap();
                g.cellHorizontal = grid.getRepeatCellWidth();
                g.cellVertical = grid.getRepeatCellHeight();
                g.height = Double.valueOf(grid.getTopBoundary() - grid.getBottomBoundary());
                g.width = Double.valueOf(grid.getLeftBoundary() - grid.getRightBoundary());
                g.rotation = grid.getRotation();
                g.staggerMode = grid.getStaggerMode();
                g.staggerPartial = grid.isPartialStaggering();
                g.staggerRepeat = grid.getStaggerRepetition();
                g.staggerOffset = grid.getStaggerOffset();

                this.iGrids.add(g);
              }
            }
            // Run after the grids are built, though it reads only the area fields, so its result
            // does not depend on them.
            checkLayout();
            if (templateChanged) {
              registerListenersForGridAssignments();
            }
          } else {
            // Without a template, one grid fills the raw area at offset 0, using the manager's
            // repeat counts, gaps and cell size.
            this.iGrids.removeAllElements();
            GridParameters g = new GridParameters();
            g.offsetVertical = Double.valueOf(0.0D);
            g.offsetHorizontal = Double.valueOf(0.0D);
            // Subtracting the margins again recovers the raw area size, for example 325 − 10 − 15
            // = 300.
            g.width = Double.valueOf(this.iCurrentRepeatAreaWidth.doubleValue() - this.iCurrentRepeatAreaOffsetHorizontal.doubleValue() - iCurrentRepeatAreaOffsetRight.doubleValue());
            g.height = Double.valueOf(this.iCurrentRepeatAreaHeight.doubleValue() - this.iCurrentRepeatAreaOffsetVertical.doubleValue() - iCurrentRepeatAreaOffsetBottom.doubleValue());
            g.repeatHorizontal = this.iManager.getRepeatHorizontal();
            g.repeatVertical = this.iManager.getRepeatVertical();
            g.gapHorizontal = this.iManager.getStepAndRepeatOption("gapHorizontal", Double.class);
            g.gapVertical = this.iManager.getStepAndRepeatOption("gapVertical", Double.class);
            double[] cellSize = this.iManager.getCurrentCellSize();
            // A null cell size leaves defined() false, so paint skips the grid.
            if (cellSize == null) {
              g.cellHorizontal = null;
              g.cellVertical = null;
            } else {
              g.cellHorizontal = Double.valueOf(cellSize[0]);
              g.cellVertical = Double.valueOf(cellSize[1]);
            }
            // Rotation and stagger mode 0 give a plain grid; the other stagger fields stay null
            // and are not read in mode 0.
            g.rotation = Integer.valueOf(0);
            g.staggerMode = Integer.valueOf(0);

            this.iGrids.add(g);
            checkLayout();
          }
        }
        // The sizes shown include the margins.
        this.cCurrentRepeatAreaWidth.setValue(String.valueOf(this.iCurrentRepeatAreaWidth));
        this.cCurrentRepeatAreaHeight.setValue(String.valueOf(this.iCurrentRepeatAreaHeight));

        // Keeps the selection a valid index; with no grids it becomes 0, and the event reaches
        // listeners only when the value actually changed.
        if (this.iSelectedGrid.intValue() >= this.iGrids.size()) {
          Integer oldSelection = this.iSelectedGrid;
          this.iSelectedGrid = Integer.valueOf(0);
          this.iPropertyChangeSupport.firePropertyChange("selectedGrid", oldSelection, this.iSelectedGrid);
        }

        // Runs whenever the area values are complete, even while inactive, so listeners are told
        // to clear the warning in that case.
        checkOneUps();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    updateGuiState();
  }

  /**
   * Selects a grid from outside the canvas; the current index returns at once. No "selectedGrid"
   * event is fired here, unlike a click.
   */
  void update(int aSelectedGrid) {
    if (aSelectedGrid == this.iSelectedGrid.intValue()) {
      return;
    }
    this.iSelectedGrid = Integer.valueOf(aSelectedGrid);
    update();
    this.canvas.repaint();
  }

  /**
   * Switches both labels to a new unit format and redisplays their last values.
   */
  void setDistanceFormat(SN_TUnitFormat distanceFormat)
  {
    this.cCurrentRepeatAreaWidth.setFormat(distanceFormat);
    this.cCurrentRepeatAreaHeight.setFormat(distanceFormat);
  }

  /**
   * Compares the enlarged current area with the available one, allowing 0.5 units of slack.
   * Example: 500.4 against 500 passes, 500.6 sets the warning. The HTML table shows both sizes
   * truncated to whole units. Called only after update has checked these fields for null.
   */
  private void checkLayout()
  {
    if ((this.iCurrentRepeatAreaWidth.doubleValue() > this.iAvailableRepeatAreaWidth.doubleValue() + 0.5D) || (this.iCurrentRepeatAreaHeight.doubleValue() > this.iAvailableRepeatAreaLength.doubleValue() + 0.5D))
    {
      this.iLayoutTooBigWarning = ("<html>" + Loc.translate("dfetaskpanel.stepandrepeat.LayoutIsTooBig"));

      this.iLayoutTooBigWarning += "<table>";
      this.iLayoutTooBigWarning += new StringBuilder().append("<tr><td>").append(Loc.translate("dfetaskpanel.stepandrepeat.current")).append("</td><td>").append(this.iCurrentRepeatAreaWidth.intValue()).append("</td><td> x </td><td>").append(this.iCurrentRepeatAreaHeight.intValue()).append("</td></tr>").toString();
      this.iLayoutTooBigWarning += new StringBuilder().append("<tr><td>").append(Loc.translate("dfetaskpanel.stepandrepeat.available")).append("</td><td>").append(this.iAvailableRepeatAreaWidth.intValue()).append("</td><td> x </td><td>").append(this.iAvailableRepeatAreaLength.intValue()).append("</td></tr>").toString();
      this.iLayoutTooBigWarning += "</table>";

      this.iLayoutTooBigWarning += "</html>";
    } else {
      this.iLayoutTooBigWarning = null;
    }
  }

  /**
   * Matches grids to one-ups: checks each assigned one-up's size against its grid's cell size,
   * lists one-ups that no grid uses, collects every message in iTotalMinorWarning and tells the
   * warning listener to raise or clear its minor warning.
   */
  private void checkOneUps()
  {
    boolean unusedOneUps = false;

    boolean tooSmallOneUps = false;
    boolean noGridAssigment = false;

    this.iUnusedOneUpWarning = null;

    // One display string per front, by index; entries are blanked as grids claim them, and any
    // non-empty entry left over is reported as unused.
    Vector oneups = new Vector();
    boolean isDuplex = this.iManager.isDuplex();
    Vector oneupFronts = this.iManager.getOneUpFronts();
    Vector oneupBacks = this.iManager.getOneUpBacks();
    // This builds one entry per front, left empty when the front has no file name. In duplex mode the back's name is
    // appended, or "--" when the back is missing or has no name.
    for (int i = 0; i < oneupFronts.size(); i++) {
      Hashtable front = (Hashtable)oneupFronts.get(i);
      String sheetFileName = (String)front.get("FileName");
      if (sheetFileName != null) {
        if (isDuplex) {
          String backFileName = "";
          if (i < oneupBacks.size()) {
            Hashtable hb = (Hashtable)oneupBacks.get(i);
            if (!hb.isEmpty()) {
              backFileName = (String)hb.get("FileName");
            }
          }
          if ((backFileName == null) || (backFileName.isEmpty())) {
            backFileName = "--";
          }
          sheetFileName = sheetFileName + " " + Loc.translate("dfetaskpanel.info.back", new Object[] { backFileName });
        }

        oneups.add(sheetFileName);
      } else {
        oneups.add("");
      }
    }
    // Restarted on every check, so rows from earlier checks never pile up.
    this.iTotalMinorWarning = "";

    if ((this.iTemplateName != null) && (!this.iTemplateName.isEmpty())) {
      for (int i = 0; i < this.iGrids.size(); i++) {
        String gridNumber = String.valueOf(i + 1);
        GridParameters g = this.iGrids.get(i);

        // The one-up index assigned to grid i; a null index fails the instanceof test and counts
        // as unassigned, as does any negative value.
        Number index = this.iManager.getOneUpIndex(i);
        if ((index instanceof Number) && (index.intValue() >= 0))
        {
          Double cellWidth = g.cellHorizontal;
          Double cellHeight = g.cellVertical;

          // Entries 0 and 1 are the trim box width and height; entries 2 and 3 are a second box,
          // checked only when the trim box gave no warning.
          Double[] oneupTrimBoxDimensions = this.iManager.getOneUpTrimBoxSizes(index.intValue());

          Double trimBoxWidth = oneupTrimBoxDimensions[0];
          Double trimBoxHeight = oneupTrimBoxDimensions[1];

          String strCellWidth = String.valueOf(Math.round(cellWidth.doubleValue()));
          String CellHeight = String.valueOf(Math.round(cellHeight.doubleValue()));

          // Cleared first so a grid that now matches loses an older warning.
          g.warning = null;
          if ((trimBoxWidth != null) && (trimBoxHeight != null)) {
            String strTrimBoxWidth = String.valueOf(Math.round(trimBoxWidth.doubleValue()));
            String strTrimBoxLength = String.valueOf(Math.round(trimBoxHeight.doubleValue()));

            // A mismatch means either side differs from the cell by more than 0.5 units in either
            // direction. Example: a 100 by 150 cell accepts a 100.4 by 149.6 trim box but flags
            // 101 by 150, and the message shows the rounded values 101, 150, 100 and 150.
            if ((trimBoxWidth.doubleValue() > cellWidth.doubleValue() + 0.5D) || (trimBoxHeight.doubleValue() > cellHeight.doubleValue() + 0.5D) || (trimBoxWidth.doubleValue() < cellWidth.doubleValue() - 0.5D) || (trimBoxHeight.doubleValue() < cellHeight.doubleValue() - 0.5D))
            {
              g.warning = Loc.translate("dfetaskpanel.stepandrepeat.one-up.mismatch.params", new String[] { gridNumber, strTrimBoxWidth, strTrimBoxLength, strCellWidth, CellHeight });

              String lineWarningMessage = g.warning;
              this.iTotalMinorWarning += "<tr><td colspan='5'>" + lineWarningMessage + "</td></tr>";

              tooSmallOneUps = new Boolean(true).booleanValue();
            }
          }

          Double minimicryBoxWidth = oneupTrimBoxDimensions[2];
          Double minimicryBoxLength = oneupTrimBoxDimensions[3];
          if ((g.warning == null) && (minimicryBoxWidth != null) && (minimicryBoxLength != null)) {
            String strMinimicryBoxWidth = String.valueOf(Math.round(minimicryBoxWidth.doubleValue()));
            String strMinimicryBoxLength = String.valueOf(Math.round(minimicryBoxLength.doubleValue()));

            if ((minimicryBoxWidth.doubleValue() > cellWidth.doubleValue() + 0.5D) || (minimicryBoxLength.doubleValue() > cellHeight.doubleValue() + 0.5D) || (minimicryBoxWidth.doubleValue() < cellWidth.doubleValue() - 0.5D) || (minimicryBoxLength.doubleValue() < cellHeight.doubleValue() - 0.5D))
            {
              g.warning = Loc.translate("dfetaskpanel.stepandrepeat.one-up.mismatch.params", new String[] { gridNumber, strMinimicryBoxWidth, strMinimicryBoxLength, strCellWidth, CellHeight });

              String lineWarningMessage = g.warning;
              this.iTotalMinorWarning += "<tr><td colspan='5'>" + lineWarningMessage + "</td></tr>";

              tooSmallOneUps = new Boolean(true).booleanValue();
            }

          }

          // Marks the one-up as used; the index must lie within the fronts list.
          oneups.set(((Integer)index).intValue(), "");
        }
        else
        {
          // Unassigned grids get this text as their tooltip; the summary row below is added once,
          // however many grids lack a one-up.
          g.warning = Loc.translate("dfetaskpanel.stepandrepeat.NoOneUpAssigned");
          noGridAssigment = new Boolean(true).booleanValue();
        }
      }
    }
    else if (!oneups.isEmpty()) {
      // Without a template the single grid is taken to use the first one-up.
      oneups.set(0, "");
    }

    // Each remaining name becomes a list item; the header and opening list tag are added only
    // before the first.
    for (String s : (Vector<String>)oneups) {
      if (!s.isEmpty()) {
        unusedOneUps = new Boolean(true).booleanValue();
        if (this.iUnusedOneUpWarning == null) {
          this.iUnusedOneUpWarning = ("<html>" + Loc.translate("dfetaskpanel.stepandrepeat.NoGridAssignment"));

          this.iUnusedOneUpWarning += "<ul>";
        }
        this.iUnusedOneUpWarning += new StringBuilder().append("<li>").append(s).append("</li>").toString();
      }
    }

    // The list is closed only when it was opened, and the whole list also becomes one summary row.
    if (unusedOneUps) {
      this.iUnusedOneUpWarning += "</ul></html>";
      this.iTotalMinorWarning += "<tr><td colspan='5'>" + this.iUnusedOneUpWarning + "</td></tr>";
    }
    if (noGridAssigment) {
      this.iTotalMinorWarning += "<tr><td colspan='5'>" + Loc.translate("dfetaskpanel.stepandrepeat.NoOneUpAssigned") + "</td></tr>";
    }

    // Read again here because update calls this even while inactive; null counts as inactive.
    Boolean stepAndRepeatActive = this.iManager.isStepAndRepeatActive();
    if (stepAndRepeatActive == null) {
      stepAndRepeatActive = Boolean.FALSE;
    }

    // While active, any of the three findings raises the minor warning and none clears it; while
    // inactive it is always cleared. With no listener registered the call is skipped.
    if (stepAndRepeatActive.booleanValue())
    {
      if ((unusedOneUps) || (tooSmallOneUps) || (noGridAssigment))
      {
        if (this.iWarningListener != null)
          this.iWarningListener.raiseMinorWarning(this);
      }
      else if (this.iWarningListener != null)
        this.iWarningListener.clearMinorWarning(this);
    }
    else if (this.iWarningListener != null)
      this.iWarningListener.clearMinorWarning(this);
  }

  private void registerListenersForGridAssignments()
  {
  }

  /**
   * Returns its argument so it can wrap a component inside an add call.
   */
  private JComponent recordComponent(JComponent aComponent) {
    this.iNotUpdatedGUIParts.add(aComponent);
    return aComponent;
  }

  /**
   * Null from isStepAndRepeatActive counts as inactive.
   */
  public void updateGuiState()
  {
    Boolean astate = Boolean.valueOf(Boolean.TRUE.equals(this.iManager.isStepAndRepeatActive()));

    for (JComponent c : this.iNotUpdatedGUIParts)
      c.setEnabled(astate.booleanValue());
  }

  /**
   * Any observed property, whatever its name, triggers a full update and repaint.
   */
  public void propertyChange(PropertyChangeEvent evt)
  {
    update();
    this.canvas.repaint();
  }

  public String getWarningMessage()
  {
    return null;
  }

  /**
   * Returns only table rows; no surrounding table tags are added here.
   */
  public String getMinorWarningMessage()
  {
    return this.iTotalMinorWarning;
  }

  /**
   * Holds one listener; a new registration replaces the old one.
   */
  public void registerWarningListener(WarningListener listener)
  {
    this.iWarningListener = listener;
  }

  /**
   * Listeners registered here under "selectedGrid" receive the selection events.
   */
  public void addPropertyChangeListener(String key, PropertyChangeListener listener)
  {
    this.iPropertyChangeSupport.addPropertyChangeListener(key, listener);
  }

  public void removePropertyChangeListener(String key, PropertyChangeListener listener)
  {
    this.iPropertyChangeSupport.removePropertyChangeListener(key, listener);
  }

  /**
   * Keeps at least 200 pixels of preferred width; the height is left as computed.
   */
  public Dimension getPreferredSize()
  {
    Dimension dim = super.getPreferredSize();
    dim.width = Math.max(200, dim.width);

    return dim;
  }
}
