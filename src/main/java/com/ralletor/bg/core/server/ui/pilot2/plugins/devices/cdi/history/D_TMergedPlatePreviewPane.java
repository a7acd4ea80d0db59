/*
 * Draws a scaled preview of a merged plate layout and lets the user select its sub-plates. Each
 * sub-plate's cached preview image is placed at its layout position and rotation. setMergedPlate
 * parses the layout into PressPlateLocation entries, looks up plates in D_TMergedPlateCache, and
 * precomputes which locations overlap or extend past the merged plate. setCutDatas and setFilter
 * then add staggered-cut data and a visibility filter. paintComponent, platesAtRectangle and
 * plateAtPoint each recompute the same fit-to-component scale, with y flipped so plate y grows
 * upwards, so plate units and mouse pixels map onto each other. The selected plate ids are shared
 * by the mouse handler and the public setters, and each change they make is reported to registered
 * ChangeListeners.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.history;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TFlexoPlateWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TMQImageCutDataWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TPlateSepWrapper;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_TPenClickRecognizer;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class D_TMergedPlatePreviewPane extends JPanel {

	/**
	 * Any mode other than NO_SELECTION enables click and drag selection, because the mouse handler
	 * only compares against NO_SELECTION.
	 */
	public static final int NO_SELECTION = 0;
	public static final int MULTIPLE_INTERVAL_SELECTION = 1;

	/**
	 * Null until setMergedPlate receives a plate; while null, nothing is painted and hit tests
	 * find no plates.
	 */
	private PL_TFlexoPlateWrapper mMergedPlate;
	/**
	 * Only the plates the cache already held when setMergedPlate ran, in layout order. Plates
	 * missing then are absent here, so they can never be selected by mouse.
	 */
	private java.util.Vector<PL_TPlateSepWrapper> mPlates;
	/**
	 * Keyed by plate id; reset to null by setMergedPlate, so cut data must be set again after each
	 * new merged plate.
	 */
	private Hashtable<String, PL_TMQImageCutDataWrapper> mCutDatas;
	/**
	 * One entry per layout description record, in layout order; painting iterates these rather
	 * than mPlates, so plates missing from the cache are still drawn as placeholders.
	 */
	private Vector<PressPlateLocation> mLocations;
	/**
	 * Subsets of mLocations holding the same instances. Membership is tested with contains, and
	 * since PressPlateLocation keeps Object equality, only the instances from mLocations match.
	 */
	private Vector<PressPlateLocation> mOverlappingLocations;
	private Vector<PressPlateLocation> mClippedLocations;

	/**
	 * Component height in pixels used for minimum, preferred and maximum size; the preferred width
	 * is derived from it.
	 */
	private int mHeight = 200;
	private int mSelectionMode = NO_SELECTION;
	private BG_IFilter<? super PL_TPlateSepWrapper> mFilter;
	private JPopupMenu mComponentPopupMenu;
	/**
	 * Ids of selected plates; adjustSelection replaces this object rather than editing it.
	 */
	private HashSet<String> mSelection = new HashSet<>();
	/**
	 * Drag rectangle in component pixel coordinates; non-null only while a drag is in progress,
	 * and painted over the plates.
	 */
	private Rectangle mSelectionRectangle;
	private boolean mTextOverlay = false;

	private Vector<ChangeListener> mSelectionListeners = new Vector<>();

	/**
	 * Shared by all instances and filled once by the first constructor call. Index i holds the
	 * Label.font derived at size i + 8, so sizes 8 to 15.
	 */
	private static Font[] mTextFontBold = null;
	private static Font[] mTextFontPlain = null;

	public D_TMergedPlatePreviewPane() {
		super();

		setOpaque(false);

		// One handler serves both press/release and drag events, because the drag start point it
		// stores on press is needed in mouseDragged.
		final MouseHandler mouseHandler = new MouseHandler();
		addMouseListener(mouseHandler);
		addMouseMotionListener(mouseHandler);
		BG_TPenClickRecognizer.installRecognizer(this);
		createTextFonts();
	}

	private void createTextFonts() {
		if (mTextFontBold == null) {
			mTextFontBold = new Font[8];
			mTextFontPlain = new Font[8];
			// Each font is derived from the current look-and-feel label font, so its family and
			// style follow the UI; only the size and weight are set here.
			Font baseFont = UIManager.getFont("Label.font");
			for (int x = 0; x < 8; x++) {
				mTextFontBold[x] = baseFont.deriveFont(Font.BOLD, x + 8);
				mTextFontPlain[x] = baseFont.deriveFont(Font.PLAIN, x + 8);
			}
		}
	}

	public void setSelectionMode(final int pSelectionMode) {
		mSelectionMode = pSelectionMode;
	}

	public void setMergedPlateHeight(final int pHeight) {
		mHeight = pHeight;
	}

	void setTextOverlay(final boolean pTextOverlay) {
		mTextOverlay = pTextOverlay;
	}

	public int getMergedPlateHeight() {
		return mHeight;
	}

	/**
	 * ci c'e', cerca di caricare anche i Plates relativi!!
	 *
	 * @param pMergedPlate
	 */
	public void setMergedPlate(final PL_TFlexoPlateWrapper pMergedPlate) {
		mMergedPlate = pMergedPlate;
		mCutDatas = null;
		mLocations = null;
		mOverlappingLocations = null;
		mClippedLocations = null;
		mPlates = null;
		if (pMergedPlate != null) {
			mPlates = new Vector<>();

			try {
				mLocations = new Vector<>();
				Vector layoutDesc = mMergedPlate.getLayoutDesc();
				if (layoutDesc != null) {
					for (Object o : layoutDesc) {
						Hashtable layout = (Hashtable) o;
						String id = (String) layout.get("Id");
						double posX = ((Number) layout.get("posX")).doubleValue();
						double posY = ((Number) layout.get("posY")).doubleValue();
						double width = ((Number) layout.get("Width")).doubleValue();
						double height = ((Number) layout.get("Height")).doubleValue();
						int rotate = ((Number) layout.get("Rotate")).intValue();
						mLocations.add(new PressPlateLocation(id, posX, posY, width, height, rotate));
						PL_TPlateSepWrapper plate = D_TMergedPlateCache.getInstance().getPlate(id);
						if (plate != null) {
							mPlates.add(plate);
						}
					}
				}

				// Computed only after all locations are read, because overlap is a pairwise test
				// over the whole list.
				mOverlappingLocations = calculateOverlappingLocations();
				mClippedLocations = calculateClippedLocations();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		repaint();
	}

	public Vector<PL_TPlateSepWrapper> getPlates() {
		return mPlates;
	}

	/**
	 * link cut data to plate ids
	 *
	 * @param pCutDatas
	 */
	public void setCutDatas(final Hashtable<String, PL_TMQImageCutDataWrapper> pCutDatas) {
		mCutDatas = pCutDatas;
		repaint();
	}

	/**
	 * Narrowing the filter may hide selected plates, so adjustSelection drops them from the
	 * selection before the repaint.
	 */
	public void setFilter(final BG_IFilter<? super PL_TPlateSepWrapper> pFilter) {
		mFilter = pFilter;
		adjustSelection();
		repaint();
	}

	/**
	 * Returns the live set, not a copy; once adjustSelection replaces the field, a set returned
	 * earlier no longer reflects the selection.
	 */
	public Set<String> getSelectedPlatesIDs() {
		return mSelection;
	}

	/**
	 * Copies the given ids into the existing set and always fires a change event, even when the
	 * content is unchanged.
	 */
	public void setSelectedPlatesIDs(final Set<String> pSelectedPlatesIDs) {
		mSelection.clear();
		mSelection.addAll(pSelectedPlatesIDs);
		repaint();
		fireSelectionChangeEvent(new ChangeEvent(this));
	}

	/**
	 * Returns early on an empty selection so that no change event is fired when nothing changes.
	 */
	public void clearSelectedPlatesIDs() {
		if (mSelection.isEmpty()) {
			return;
		}

		mSelection.clear();
		repaint();
		fireSelectionChangeEvent(new ChangeEvent(this));
	}

	/**
	 * Only stored, not passed to JComponent, so Swing's built-in popup handling is not used;
	 * MouseHandler shows the menu itself.
	 */
	@Override
	public void setComponentPopupMenu(final JPopupMenu pComponentPopupMenu) {
		mComponentPopupMenu = pComponentPopupMenu;
	}

	@Override
	public Dimension getMinimumSize() {
		return new Dimension(60, mHeight);
	}

	/**
	 * The height is fixed and the width follows the merged plate's aspect ratio. For example,
	 * mHeight 200 with a plate 1200 wide and 800 high gives ceil(200 * 1200 / 800) = 300. Any
	 * exception while reading the plate size falls back to 100 pixels wide.
	 */
	@Override
	public Dimension getPreferredSize() {
		try {
			if (mMergedPlate == null) {
				return new Dimension(100, mHeight);
			}

			// hoogte blijft een factor, width wordt bepaald door formaat plateau
			double lHeightPlate = mMergedPlate.getHeight();
			double lWidthPlate = mMergedPlate.getWidth();

			int lWidth = (int) Math.ceil(mHeight * lWidthPlate / lHeightPlate);

			return new Dimension(lWidth, mHeight);
		} catch (Exception e) {
			e.printStackTrace();
			return new Dimension(100, mHeight);
		}
	}

	@Override
	public Dimension getMaximumSize() {
		return new Dimension(Integer.MAX_VALUE, mHeight);
	}

	public void addSelectionChangeListener(final ChangeListener pListener) {
		mSelectionListeners.add(pListener);
	}

	public void removeSelectionChangeListener(final ChangeListener pListener) {
		mSelectionListeners.remove(pListener);
	}

	protected void fireSelectionChangeEvent(final ChangeEvent pEvent) {
		for (ChangeListener lListener : mSelectionListeners) {
			lListener.stateChanged(pEvent);
		}
	}

	/**
	 * retourneer hoogte van een font
	 *
	 * @param pG2D
	 * @param pFont
	 * @return
	 */
	private int getFontHeight(final Graphics2D pG2D, final Font pFont) {
		FontMetrics fm = pG2D.getFontMetrics(pFont);
		int fontHeight = fm.getHeight();
		return fontHeight;
	}

	/**
	 * retourneer breedte van een tekst voor font bij de meegegeven grafische context
	 *
	 * @param pG2D
	 * @param pFont
	 * @param pText
	 * @return
	 */
	private int getTextWidth(final Graphics2D pG2D, final Font pFont, final String pText) {
		FontMetrics fm = pG2D.getFontMetrics(pFont);
		int width = fm.stringWidth(pText);
		return width;
	}

	/**
	 * retourneer het meest geschikte font voor een serie tekstlijnen
	 *
	 * @param pLines
	 * @param pG2D
	 * @param pTarget
	 * @return
	 */
	private int getFontIndexToUse(final Vector<String> pLines, final Graphics2D pG2D, final Rectangle2D pTarget) {
		String longestValue = "";
		for (String lLine : pLines) {
			if (lLine.length() > longestValue.length()) {
				longestValue = lLine;
			}
		}

		int result = 0;
		for (int x = 0; x < mTextFontBold.length; x++) {
			Font lFont = mTextFontBold[x];
			if ((pLines.size() * getFontHeight(pG2D, lFont) > pTarget.getHeight())
				|| (getTextWidth(pG2D, lFont, longestValue) * 4 / 3 > pTarget.getWidth())) {
				break;
			} else {
				result = x;
			}
		}
		return result;
	}

	/**
	 * teken een serie tekstinputs op een overlay volgens een bepaalde lettertype
	 *
	 * @param pLines
	 * @param pBolds
	 * @param pG2D
	 * @param pTarget
	 */
	private void drawText(final Vector<String> pLines, final Vector<Integer> pBolds, final Graphics2D pG2D, final Rectangle2D pTarget) {
		int lIndex = this.getFontIndexToUse(pLines, pG2D, pTarget);
		Font lFontBold = mTextFontBold[lIndex];
		Font lFontPlain = mTextFontPlain[lIndex];
		int lFontHeight = this.getFontHeight(pG2D, lFontBold);

		pG2D.clip(pTarget);
		int lX1 = (int) pTarget.getCenterX();
		int lY1 = (int) pTarget.getCenterY();

		// Moves up by half the block height from the centre, then down by one line minus the
		// descent, so that lY1 becomes the baseline of the first line of a vertically centred
		// block.
		lY1 -= ((pLines.size() * lFontHeight) / 2);
		lY1 += lFontHeight - pG2D.getFontMetrics(lFontBold).getDescent();

		for (int x2 = 0; x2 < pLines.size(); x2++) {
			Font lFont = (pBolds.get(x2) == 1) ? lFontBold : lFontPlain;
			pG2D.setFont(lFont);

			String lText = pLines.get(x2);
			int lTextWidth = this.getTextWidth(pG2D, lFont, lText);
			int lX1b = lX1 - (lTextWidth / 2);
			// Lines wider than the target would start left of it; they are pinned one pixel inside
			// the left edge, and the clip cuts their right end.
			if (lX1b <= pTarget.getX()) {
				lX1b = (int) Math.ceil(pTarget.getX()) + 1;
			}
			pG2D.drawString(lText, lX1b, lY1 + (x2 * lFontHeight));
		}
	}

	@Override
	protected void paintComponent(final Graphics pGraphics) {
		super.paintComponent(pGraphics);
		setOpaque(false);
		if (mMergedPlate != null && mLocations != null) {
			Graphics2D g2d = (Graphics2D) pGraphics.create();
			try {
				if (BG_TSystem.QUARTZ_RENDERING) {
					g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				}
				double lHeightPlate = mMergedPlate.getHeight();
				double lWidthPlate = mMergedPlate.getWidth();

				Insets insets = getInsets();
				double lWidthImage = getWidth() - insets.left - insets.right;
				double lHeightImage = getHeight() - insets.top - insets.bottom;

				// Comparing height/width ratios picks the limiting side. For example, a plate 1000
				// by 500 (ratio 0.5) in a 400 by 300 area (ratio 0.75) is width-bound. The scale
				// is then (400 - 1) / 1000 = 0.399, and the plate is centred vertically with (300
				// - 500 * 0.399) / 2, about 50 pixels of margin.
				double factor = lHeightPlate / lWidthPlate;
				double factor2 = lHeightImage / lWidthImage;

				// Without Quartz rendering, a one-pixel edge is reserved so the outer border is
				// not cut off at the right and top.
				double edgewidth = BG_TSystem.QUARTZ_RENDERING ? 0 : 1;
				double scale = 1;
				double x0 = insets.left;
				double y0 = -insets.top;
				if (factor > factor2) {
					scale = (lHeightImage - edgewidth) / lHeightPlate;
					x0 += (lWidthImage - lWidthPlate * scale) / 2;
				} else {
					scale = (lWidthImage - edgewidth) / lWidthPlate;
					y0 += (lHeightImage - lHeightPlate * scale) / 2;
				}

				// These translations and the negative y scale put plate origin at the bottom-left
				// of the drawing area, with y growing upwards in plate units.
				g2d.translate(x0, -y0);
				g2d.translate(0, lHeightImage);
				g2d.scale(scale, -scale);

				// Converts the one-pixel edge to plate units, so later rectangles widened by it
				// stay one device pixel wider at any zoom.
				edgewidth = BG_TSystem.QUARTZ_RENDERING ? edgewidth : (edgewidth / scale);
				Rectangle2D.Double lPlateBounds = new Rectangle2D.Double(0, 0, lWidthPlate + edgewidth, lHeightPlate + edgewidth);
				g2d.setColor(new Color(235, 217, 221));
				g2d.fill(lPlateBounds);
				// The outer fill shows as a one-pixel border around the lighter inner fill.
				Rectangle2D lInnerPlateBounds = shrink(lPlateBounds, 1, scale);

				g2d.setColor(new Color(255, 232, 245));
				g2d.fill(lInnerPlateBounds);

				for (PressPlateLocation location : mLocations) {
					// teken plate
					String pressPlateID = location.getId();
					// Plate and image are looked up per paint, so plates and images that reach the
					// cache after setMergedPlate are drawn without a new call to setMergedPlate.
					PL_TPlateSepWrapper plate = D_TMergedPlateCache.getInstance().getPlate(pressPlateID);
					Image image = D_TMergedPlateCache.getInstance().getPreviewImage(pressPlateID);
					// A plate that is missing from the cache counts as filtered, which also
					// guarantees plate is non-null wherever mTextOverlay and !isFiltered are both
					// true below.
					boolean isFiltered = !isIncluded(plate);
					Rectangle2D r = getRectangle(location, edgewidth);

					if (image != null) {
						final Shape oldClip = g2d.getClip();
						// For staggered cuts on overlapping or out-of-bounds locations, the
						// drawing is limited to the closed cut outline so the neighbour's area
						// stays visible.
						if (isOverlappingAndStaggeredCut(location) || isClippedAndStaggeredCut(location)) {
							PL_TMQImageCutDataWrapper cutData = getCutData(location);
							cutData.clipClosedStaggeredCutPath(g2d, location.getRotate() == 90, getRectangle(location, 0));
						}

						g2d.setColor(new Color(235, 217, 221));
						g2d.fill(r);

						boolean isSelected = mSelection.contains(location.getId());

						Rectangle2D lAdjustedRectangleSelect = shrink(r, 1, scale);

						// The selection colour fills a one-pixel inset, then the clip shrinks to a
						// four-pixel inset, leaving a visible three-pixel selection band.
						// Staggered-cut cases skip this band and get a translucent tint further
						// down.
						if (isSelected && !isOverlappingAndStaggeredCut(location) && !isClippedAndStaggeredCut(location)) {
							g2d.setColor(UIManager.getColor("Table.selectionBackground"));
							g2d.fill(lAdjustedRectangleSelect);
							lAdjustedRectangleSelect = shrink(r, 4, scale);
						}

						// Everything after this, up to the clip restore, including image, tint and
						// wash, is confined to the inner rectangle.
						clip(g2d, lAdjustedRectangleSelect);

						g2d.setColor(Color.WHITE);
						g2d.fill(r);

						// teken de plate-image
						AffineTransform ai = getAffineTransform(image, location, edgewidth);
						if (mTextOverlay && !isFiltered) {
							Graphics2D lG2D = (Graphics2D) g2d.create();

							// Generate color based on ID
							CRC32 crc = new CRC32();
							crc.update(plate.getGroupId().getBytes());
							int color = (int) crc.getValue();
							Color c = new Color(color);

							// brighter() leaves zero channels at zero unless all are zero, so red and
							// green are seeded when both are zero and this loop ends. Requiring red
							// plus green of at least 150 keeps the tint light.
							if (c.getRed() == 0 && c.getGreen() == 0) {
								c = new Color(1, 1, c.getBlue());
							}
							while ((c.getRed() + c.getGreen()) < 150) {
								c = c.brighter();
							}
							lG2D.setColor(c);
							lG2D.fill(r);

							lG2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.10f));

							lG2D.drawImage(image, ai, null);
						} else {
							g2d.drawImage(image, ai, null);
						}

						if (isFiltered) {
							// SrcAtop paints only where the existing pixels are not transparent,
							// washing out the drawn plate with translucent pink to mark it as
							// hidden by the filter.
							g2d.setComposite(AlphaComposite.SrcAtop);
							g2d.setColor(new Color(255, 232, 245, 164));

							g2d.fill(r);
						}

						if (isSelected && (isOverlappingAndStaggeredCut(location) || isClippedAndStaggeredCut(location))) {
							// plates with overlapping staggered cut deserve extra clarification on selection.
							Color c = UIManager.getColor("Table.selectionBackground");
							g2d.setComposite(AlphaComposite.SrcAtop);
							g2d.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 64));
							g2d.fill(r);
						}

						// Restored before the text, because the text is drawn on a separate
						// graphics in device pixels where the plate-unit clip would not apply.
						g2d.setClip(oldClip);
						if (mTextOverlay && !isFiltered) {
							// Created from the untransformed graphics so that the text is not
							// mirrored by the negative y scale. The location rectangle is
							// therefore converted to device pixels by hand: x and width are
							// scaled, and y is flipped as lHeightImage minus the scaled top edge.
							// The rectangle is inset by one pixel at the top and bottom.
							Graphics2D lG2D = (Graphics2D) pGraphics.create();
							lG2D.translate(x0, -y0);
							Rectangle2D.Float lTarget = new Rectangle2D.Float();
							lTarget.setRect(
								r.getX() * scale,
								lHeightImage - r.getHeight() * scale - r.getY() * scale + 1,
								r.getWidth() * scale,
								r.getHeight() * scale - 2);

							Vector<String> lLines = new Vector<>();
							Vector<Integer> lBolds = new Vector<>();

							// The order id line is omitted when empty. The file name loses only
							// its last extension, and ink and set size always produce a line, so
							// at least three lines are drawn.
							String lTemp = plate.getOrderId();
							if (!lTemp.isEmpty()) {
								lLines.add(lTemp);
								lBolds.add(1);
							}

							lTemp = plate.getFileName();
							if (lTemp.contains(".")) {
								lTemp = lTemp.substring(0, lTemp.lastIndexOf('.'));
							}
							lLines.add(lTemp);
							lBolds.add(1);

							lLines.add(plate.getInk());
							lBolds.add(0);

							int lNbr = D_TMergedPlateCache.getInstance().getNrPlatesWithGroupID(plate.getGroupId());
							if (lNbr == 1) {
								lLines.add(Loc.translate("devices.preview.ONE_PLATE_IN_SET"));
							} else {
								lLines.add(Loc.translate("devices.preview.NR_PLATES_IN_SET", lNbr));
							}
							lBolds.add(1);

							this.drawText(lLines, lBolds, lG2D, lTarget);
						}
					} else {
						// no image yet
						g2d.setColor(new Color(235, 217, 221));
						g2d.fill(r);

						boolean isSelected = mSelection.contains(location.getId());
						Rectangle2D lAdjustedRectangleSelect = shrink(r, 1, scale);
						if (isSelected) {
							g2d.setColor(UIManager.getColor("Table.selectionBackground"));
							g2d.fill(lAdjustedRectangleSelect);
							lAdjustedRectangleSelect = shrink(r, 4, scale);
						}

						g2d.setColor(Color.WHITE);
						g2d.fill(lAdjustedRectangleSelect);

						// A cross marks a location whose plate is not in the cache at all, as
						// distinct from a known plate still waiting for its image.
						if (plate == null) {
							// no Data and no image, draw cross
							g2d.setColor(new Color(235, 217, 221));
							g2d.draw(new Line2D.Double(lAdjustedRectangleSelect.getMinX(), lAdjustedRectangleSelect.getMinY(), lAdjustedRectangleSelect.getMaxX(), lAdjustedRectangleSelect.getMaxY()));
							g2d.draw(new Line2D.Double(lAdjustedRectangleSelect.getMinX(), lAdjustedRectangleSelect.getMaxY(), lAdjustedRectangleSelect.getMaxX(), lAdjustedRectangleSelect.getMinY()));
						}

						if (isFiltered) {
							g2d.setComposite(AlphaComposite.SrcAtop);
							g2d.setColor(new Color(255, 232, 245, 164));
							g2d.fill(r);
						}
					}
					// Cut lines are drawn last for every location with staggered cut data, with or
					// without an image, so they sit above the plate contents.
					if (containsStaggeredCut(location)) {
						PL_TMQImageCutDataWrapper cutData = getCutData(location);
						cutData.drawStaggeredCutLines(g2d, location.getRotate() == 90, getRectangle(location, 0));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				g2d.dispose();
			}

			// Drawn after the transformed copy is disposed, in plain component pixels that match
			// the coordinates stored by mouseDragged.
			if (mSelectionRectangle != null) {
				pGraphics.setColor(new Color(0, 0, 0, 40));
				pGraphics.fillRect(mSelectionRectangle.x, mSelectionRectangle.y, mSelectionRectangle.width, mSelectionRectangle.height);

				pGraphics.setColor(new Color(255, 255, 255, 192));
				pGraphics.drawRect(mSelectionRectangle.x, mSelectionRectangle.y, mSelectionRectangle.width, mSelectionRectangle.height);
			}
		}
	}

	private void setSelectionRectangle(final Rectangle pselectionRectangle) {
		mSelectionRectangle = pselectionRectangle;
		repaint();
	}

	private class MouseHandler extends MouseAdapter {
		/**
		 * Non-null from a press in a selecting mode until release; a drag without it, such as one
		 * in NO_SELECTION mode, does nothing.
		 */
		private Point mSelectionRectangleBeginPoint;

		@Override
		public void mousePressed(final MouseEvent pE) {
			updateSelection(pE);

			if (mSelectionMode != NO_SELECTION) {
				mSelectionRectangleBeginPoint = pE.getPoint();
			}
			// The popup check runs on both press and release, because platforms differ on which of
			// these events is the popup trigger.
			showPopupMenu(pE);
		}

		@Override
		public void mouseReleased(final MouseEvent pE) {
			mSelectionRectangleBeginPoint = null;
			setSelectionRectangle(null);
			showPopupMenu(pE);
		}

		@Override
		public void mouseDragged(final MouseEvent pE) {
			// Each drag event replaces the whole selection with the plates under the current
			// rectangle, and fires an event even if the set did not change. A drag therefore
			// discards the selection made by the initial press unless the rectangle still covers
			// that plate.
			if (mSelectionRectangleBeginPoint != null) {
				// calculating
				int x = Math.min(mSelectionRectangleBeginPoint.x, pE.getPoint().x);
				int y = Math.min(mSelectionRectangleBeginPoint.y, pE.getPoint().y);
				int width = Math.abs(pE.getPoint().x - mSelectionRectangleBeginPoint.x);
				int height = Math.abs(pE.getPoint().y - mSelectionRectangleBeginPoint.y);

				Rectangle lCanvasRectangle = new Rectangle(x, y, width, height);
				setSelectionRectangle(lCanvasRectangle);
				List<PL_TPlateSepWrapper> lSelectedPlate = platesAtRectangle(lCanvasRectangle);

				mSelection.clear();
				for (PL_TPlateSepWrapper lPlateSep : lSelectedPlate) {
					mSelection.add(lPlateSep.getId());
				}

				ChangeEvent lChangeEvent = new ChangeEvent(D_TMergedPlatePreviewPane.this);
				fireSelectionChangeEvent(lChangeEvent);
				repaint();
			}
			super.mouseDragged(pE);
		}

		private void showPopupMenu(final MouseEvent pE) {
			if (mComponentPopupMenu == null) {
				return;
			}

			if (pE.isPopupTrigger()) {
				mComponentPopupMenu.show(D_TMergedPlatePreviewPane.this, pE.getX(), pE.getY());
			}
		}

		/**
		 * The event id is checked so that the method only acts on presses. A press on empty space
		 * clears the selection, and firing happens only if something was selected.
		 */
		private void updateSelection(final MouseEvent pE) {
			if (mSelectionMode == NO_SELECTION) {
				return;
			}

			if (pE.getID() != MouseEvent.MOUSE_PRESSED) {
				return;
			}

			PL_TPlateSepWrapper lPlate = plateAtPoint(pE.getPoint());
			if (lPlate == null) {
				if (mSelection.isEmpty()) {
					return;
				}
				mSelection.clear();
				ChangeEvent lChangeEvent = new ChangeEvent(D_TMergedPlatePreviewPane.this);
				fireSelectionChangeEvent(lChangeEvent);
				repaint();
				return;
			}

			// A right-click or popup trigger on an already selected plate keeps the selection
			// intact, so a context menu can act on a multi-selection; otherwise it selects only
			// that plate.
			if (pE.isPopupTrigger() || pE.getButton() != MouseEvent.BUTTON1) {
				if (mSelection.contains(lPlate.getId())) {
					return;
				}
				mSelection.clear();
				mSelection.add(lPlate.getId());
			} else if (pE.getButton() == MouseEvent.BUTTON1
				&& (pE.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
				// multiple intervals selection
				if (mSelection.contains(lPlate.getId())) {
					mSelection.remove(lPlate.getId());
				} else {
					mSelection.add(lPlate.getId());
				}
			} else {
				mSelection.clear();
				mSelection.add(lPlate.getId());
			}

			ChangeEvent lChangeEvent = new ChangeEvent(D_TMergedPlatePreviewPane.this);
			fireSelectionChangeEvent(lChangeEvent);
			repaint();
		}

	}

	/**
	 * Plates are excluded when missing, when they are test strips, or when the filter rejects
	 * them. Painting, hit tests and selection pruning all use this single rule.
	 */
	private boolean isIncluded(final PL_TPlateSepWrapper pPlate) {
		if (pPlate == null) {
			return false;
		}

		if (pPlate.isTestStrip()) {
			return false;
		}

		if (mFilter != null) {
			if (!mFilter.include(pPlate)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Rebuilds the selection from mPlates, keeping ids whose plates still pass isIncluded. The
	 * field is replaced and an event is fired only when at least one selected plate was rejected.
	 */
	private void adjustSelection() {
		if (mSelection.isEmpty()) {
			return;
		}

		if (mFilter == null || mPlates == null) {
			return;
		}

		boolean lChanged = false;
		HashSet<String> lNewSelection = new HashSet<>(mSelection.size());
		for (PL_TPlateSepWrapper lPlate : mPlates) {
			String key = lPlate.getId();
			if (mSelection.contains(key)) {
				if (!isIncluded(lPlate)) {
					lChanged = true;
					continue;
				}
				lNewSelection.add(key);
			}
		}

		if (lChanged) {
			mSelection = lNewSelection;
			fireSelectionChangeEvent(new ChangeEvent(this));
			repaint();
		}
	}

	/**
	 * Returns an empty list when no merged plate is set. Only plates found in the cache when
	 * setMergedPlate ran are candidates, and test strips and filtered-out plates are never
	 * returned.
	 */
	private List<PL_TPlateSepWrapper> platesAtRectangle(final Rectangle pCanvasRectangle) {
		if (mMergedPlate == null || mPlates == null) {
			return new ArrayList<>();
		}
		Insets insets = getInsets();

		double lHeightPlate = mMergedPlate.getHeight();
		double lWidthPlate = mMergedPlate.getWidth();

		double lWidthImage = getWidth() - insets.left - insets.right;
		double lHeightImage = getHeight() - insets.top - insets.bottom;

		double factor = lHeightPlate / lWidthPlate;
		double factor2 = lHeightImage / lWidthImage;

		double scale = 1;
		double x0 = insets.left;
		double y0 = insets.top;
		if (factor > factor2) {
			scale = lHeightImage / lHeightPlate;
			x0 += (lWidthImage - lWidthPlate * scale) / 2;
		} else {
			scale = lWidthImage / lWidthPlate;
			y0 += (lHeightImage - lHeightPlate * scale) / 2;
		}


		Rectangle lPlateCanvasRectangle = new Rectangle();
		lPlateCanvasRectangle.x = (int) ((pCanvasRectangle.x - x0) / scale);
		lPlateCanvasRectangle.y = (int) ((getHeight() - (pCanvasRectangle.y + pCanvasRectangle.getHeight()) - y0) / scale);
		lPlateCanvasRectangle.width = (int) (pCanvasRectangle.width / scale);
		lPlateCanvasRectangle.height = (int) (pCanvasRectangle.height / scale);

		List<PL_TPlateSepWrapper> dst = new ArrayList<>();
		for (PL_TPlateSepWrapper lPlate : mPlates) {

			PressPlateLocation lRect = getPressPlateLocation(lPlate.getId());
			Rectangle2D r = getRectangle(lRect, 0);

			if (r.intersects(lPlateCanvasRectangle)) {
				if (isIncluded(lPlate)) {
					dst.add(lPlate);
				}
			}
		}
		return dst;
	}

	/**
	 * Returns the first plate, in mPlates order, whose rectangle holds the point and that passes
	 * isIncluded, so where plates overlap the earlier layout entry wins. Returns null when no
	 * merged plate is set.
	 */
	private PL_TPlateSepWrapper plateAtPoint(final Point pCanvasPoint) {
		if (mMergedPlate == null || mPlates == null) {
			return null;
		}
		Insets insets = getInsets();

		double lHeightPlate = mMergedPlate.getHeight();
		double lWidthPlate = mMergedPlate.getWidth();

		double lWidthImage = getWidth() - insets.left - insets.right;
		double lHeightImage = getHeight() - insets.top - insets.bottom;

		double factor = lHeightPlate / lWidthPlate;
		double factor2 = lHeightImage / lWidthImage;

		double scale = 1;
		double x0 = insets.left;
		double y0 = insets.top;
		if (factor > factor2) {
			scale = lHeightImage / lHeightPlate;
			x0 += (lWidthImage - lWidthPlate * scale) / 2;
		} else {
			scale = lWidthImage / lWidthPlate;
			y0 += (lHeightImage - lHeightPlate * scale) / 2;
		}

		Point lPlateCanvasPoint = new Point();
		lPlateCanvasPoint.x = (int) ((pCanvasPoint.x - x0) / scale);
		lPlateCanvasPoint.y = (int) ((getHeight() - pCanvasPoint.y - y0) / scale);

		for (PL_TPlateSepWrapper lPlate : mPlates) {

			PressPlateLocation lRect = getPressPlateLocation(lPlate.getId());
			Rectangle2D r = getRectangle(lRect, 0);

			if (r.contains(lPlateCanvasPoint) && isIncluded(lPlate)) {
				return lPlate;
			}
		}
		return null;
	}


	/**
	 * Snaps the clip to whole device pixels when not using Quartz. Each corner is mapped to device
	 * space and rounded with floor(v + 0.25), so 10.8 becomes 11 but 10.7 becomes 10. The corners
	 * are then mapped back to plate units. If the transform cannot be inverted, src keeps the
	 * unsnapped corners and that rectangle is used.
	 */
	private void clip(final Graphics2D pGraphics, final Rectangle2D pRect) {
		if (BG_TSystem.QUARTZ_RENDERING) {
			pGraphics.clip(pRect);
		} else {
			// snap the clip rectangle to device pixels
			AffineTransform tx = pGraphics.getTransform();

			double[] src = new double[4];
			src[0] = pRect.getMinX();
			src[1] = pRect.getMinY();
			src[2] = pRect.getMaxX();
			src[3] = pRect.getMaxY();
			double[] dst = new double[4];

			tx.transform(src, 0, dst, 0, 2);
			dst[0] = Math.floor(dst[0] + 0.25);
			dst[1] = Math.floor(dst[1] + 0.25);
			dst[2] = Math.floor(dst[2] + 0.25);
			dst[3] = Math.floor(dst[3] + 0.25);
			try {
				tx.inverseTransform(dst, 0, src, 0, 2);
			} catch (NoninvertibleTransformException e) {
				e.printStackTrace();
			}
			pGraphics.clip(new Rectangle2D.Double(src[0], src[1], src[2] - src[0], src[3] - src[1]));
		}
	}


	/**
	 * The uniform scale is location width over image pixel width, and the image's aspect ratio
	 * sets the drawn height. Because the graphics y axis already points up, the y scale is negated
	 * so the image appears upright. For rotation 90, the image is shifted up by the location width
	 * and turned a quarter turn clockwise on screen, so it fills the swapped rectangle.
	 */
	private AffineTransform getAffineTransform(final Image pImage, final PressPlateLocation pLocation, final double pEdge) {
		double scaleX = pLocation.getWidth() / pImage.getWidth(null);
		AffineTransform ai = new AffineTransform();
		ai.translate(pLocation.getPosX(), pLocation.getPosY());
		if (pLocation.getRotate() == 90) {
			ai.translate(0, pLocation.getWidth());
			ai.rotate(Math.toRadians(-pLocation.getRotate()));
		}
		ai.translate(0, pLocation.getHeight());
		ai.scale(scaleX, -scaleX);
		return ai;
	}

	private boolean containsStaggeredCut(final PressPlateLocation pLocation) {
		PL_TMQImageCutDataWrapper lCutData = getCutData(pLocation);
		if (lCutData != null) {
			return !lCutData.getStaggeredCutLines().isEmpty();
		}
		return false;
	}

	/**
	 * Linear search over mLocations that returns the first location with the id; null for a null
	 * or unknown id.
	 */
	private PressPlateLocation getPressPlateLocation(final String id) {
		if (id == null) {
			return null;
		}

		for (PressPlateLocation loc : mLocations) {
			if (id.equals(loc.getId())) {
				return loc;
			}
		}

		return null;
	}

	/**
	 * Only a rotation of exactly 90 swaps width and height here. pEdge widens both sides by the
	 * same plate-unit amount, such as the one-pixel edge used when painting.
	 */
	private Rectangle2D getRectangle(final PressPlateLocation pressPlateLocation, final double pEdge) {
		boolean rotate = pressPlateLocation.getRotate() == 90;
		Rectangle2D.Double r = new Rectangle2D.Double();
		r.x = pressPlateLocation.getPosX();
		r.y = pressPlateLocation.getPosY();
		r.width = rotate ? pressPlateLocation.getHeight() : pressPlateLocation.getWidth();
		r.height = rotate ? pressPlateLocation.getWidth() : pressPlateLocation.getHeight();
		r.width += pEdge;
		r.height += pEdge;
		return r;
	}

	/**
	 * Converts a pixel inset to plate units and removes it from each side. For example, 1 pixel at
	 * scale 0.4 is 2.5 units, so a rectangle 100 units wide becomes 95.
	 */
	private Rectangle2D shrink(final Rectangle2D pRectangle, final double pPixelSize, final double pScale) {
		double dpSize = pPixelSize / pScale;
		return new Rectangle2D.Double(pRectangle.getX() + dpSize, pRectangle.getY() + dpSize, pRectangle.getWidth() - (2 * dpSize), pRectangle.getHeight() - (2 * dpSize));
	}

	private PL_TMQImageCutDataWrapper getCutData(final PressPlateLocation pressPlateLocation) {
		if (mCutDatas != null) {
			return mCutDatas.get(pressPlateLocation.getId());
		}
		return null;
	}


	/**
	 * bepaal welke plates buiten de grenzen van de merged plate vallen
	 */
	private java.util.Vector<PressPlateLocation> calculateClippedLocations() {
		java.util.Vector<PressPlateLocation> lResult = new java.util.Vector<>();
		if (mLocations != null && mMergedPlate != null) {
			double lX0 = 0;
			double lY0 = 0;
			double lWidth = mMergedPlate.getWidth();
			double lHeight = mMergedPlate.getHeight();
			for (int x = 0; x < mLocations.size(); x++) {
				PressPlateLocation lLoc = mLocations.get(x);
				if (lLoc.clipped(lX0, lY0, lWidth, lHeight)) {
					if (!lResult.contains(lLoc)) {
						lResult.add(lLoc);
					}
				}
			}
		}
		return lResult;
	}


	/**
	 * bepaal welke plates overlappen
	 */
	private java.util.Vector<PressPlateLocation> calculateOverlappingLocations() {
		java.util.Vector<PressPlateLocation> lResult = null;

		if (mLocations != null) {
			lResult = new java.util.Vector<>();
			for (int x = 0; x < mLocations.size(); x++) {
				for (int y = x + 1; y < mLocations.size(); y++) {
					PressPlateLocation lLoc1 = mLocations.get(x);
					PressPlateLocation lLoc2 = mLocations.get(y);
					if (lLoc1.intersects(lLoc2)) {
						if (!lResult.contains(lLoc1)) {
							lResult.add(lLoc1);
						}
						if (!lResult.contains(lLoc2)) {
							lResult.add(lLoc2);
						}
					}
				}
			}
		} else {
			lResult = new java.util.Vector<>(Collections.<PressPlateLocation>emptyList());
		}

		return lResult;
	}

	/**
	 * Both this and the clipped variant require staggered cut data, so plain overlapping or
	 * out-of-bounds plates are painted like any other plate.
	 */
	private boolean isOverlappingAndStaggeredCut(final PressPlateLocation pPressPlateLocation) {
		return mOverlappingLocations != null && mOverlappingLocations.contains(pPressPlateLocation) && containsStaggeredCut(pPressPlateLocation);
	}

	private boolean isClippedAndStaggeredCut(final PressPlateLocation pLocation) {
		return mClippedLocations != null && mClippedLocations.contains(pLocation) && containsStaggeredCut(pLocation);
	}

	/**
	 * Immutable layout entry in plate units; width and height are the unrotated size, and equality
	 * is by instance.
	 */
	private static class PressPlateLocation {
		private String mId;
		private double mWidth;
		private double mHeight;
		private double mPosX;
		private double mPosY;
		private int mRotate;

		public PressPlateLocation(final String pId, final double pPosX, final double pPosY, final double pWidth, final double pHeight, final int pRotate) {
			mId = pId;
			mPosX = pPosX;
			mPosY = pPosY;
			mWidth = pWidth;
			mHeight = pHeight;
			mRotate = pRotate;
		}

		public String getId() {
			return mId;
		}

		public double getPosX() {
			return mPosX;
		}

		public double getPosY() {
			return mPosY;
		}

		public double getWidth() {
			return mWidth;
		}

		public double getHeight() {
			return mHeight;
		}

		public int getRotate() {
			return mRotate;
		}

		/**
		 * Any rotation other than 0 is treated as swapped here, unlike getRectangle, which swaps
		 * only for exactly 90.
		 */
		private double getMaxX() {
			return (mRotate == 0) ? this.getPosX() + this.getWidth() : this.getPosX() + this.getHeight();
		}

		private double getMaxY() {
			return (mRotate == 0) ? this.getPosY() + this.getHeight() : this.getPosY() + this.getWidth();
		}


		/**
		 * Edges that only touch do not count as overlap, thanks to the tolerance. For example,
		 * with this location spanning x 0 to 100, another starting at posX 100 satisfies 100 > 100
		 * - 0.0001 and is reported as not intersecting.
		 */
		public boolean intersects(final PressPlateLocation pPressPlateLocation) {
			double lError = 0.0001;
			if (pPressPlateLocation.getPosY() > (this.getMaxY() - lError)) {
				return false;
			}
			if (pPressPlateLocation.getPosX() > (this.getMaxX() - lError)) {
				return false;
			}
			if (pPressPlateLocation.getMaxX() < (this.getPosX() + lError)) {
				return false;
			}
			if (pPressPlateLocation.getMaxY() < (this.getPosY() + lError)) {
				return false;
			}

			return true;
		}

		/**
		 * The tolerance lets a plate sit exactly on the boundary: a right edge at width + 0.00005
		 * is not reported as clipped.
		 */
		public boolean clipped(final double pX0, final double pY0, final double pWidth, final double pHeight) {
			double lError = 0.0001;
			if (this.getPosX() < pX0 - lError) {
				return true;
			}
			if (this.getPosY() < pY0 - lError) {
				return true;
			}
			if (this.getMaxX() > pWidth + pX0 + lError) {
				return true;
			}
			if (this.getMaxY() > pHeight + pY0 + lError) {
				return true;
			}
			return false;
		}
	}
}
