/*
 * Draws each cell of a Swing list as a thumbnail box on the left and lines of clipped text on the
 * right, all inside a main border. getListCellRendererComponent sets colors, the three borders
 * and, for a ProductsList, the text lines, then returns this same component, so one instance and
 * its fields serve every cell. paint fills the background and lets JComponent paint the border,
 * then draws the thumbnail border and image, then the text border and lines. The text rectangle is
 * computed lazily and cached in iTextBounds, and the cache is dropped when the size or the main
 * border changes.
 */
package com.ralletor.bg.core.server.products.base;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.comps.BarBorder;
import com.ralletor.bg.core.server.products.comps.ProductsList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class ProductListRenderer extends JComponent implements ListCellRenderer<Object> {

	/**
	 * Base thumbnail box size in pixels; the constructor scales it by Desktop.scale when that
	 * value is set.
	 */
	private static final int BASE_THUMB_WIDTH = 100;
	private static final int BASE_THUMB_HEIGHT = 100;

	
	/**
	 * Adds 10 pixels of space on the left of the text, inside the text area.
	 */
	private static final Border DEFAULT_TEXT_BORDER = new EmptyBorder(0, 10, 0, 0);

	/**
	 * One-pixel black line at alpha 96 of 255, drawn around the thumbnail box.
	 */
	private static final Border DEFAULT_THUMB_BORDER = new LineBorder(new Color(0, 0, 0, 96));
	
	/**
	 * Gap on every side between the main border and the thumbnail or text.
	 */
	private static final int DEFAULT_OUT_SPACE = 2;
	
	/**
	 * Horizontal gap between the thumbnail box and the text area.
	 */
	private static final int DEFAULT_THUMB2TEXT_SPACE = 2;

	private static final int DEFAULT_NAME2TEXT_SPACE = 2;
	
	static {
		// Runs once when the class loads, before any instance calls Loc.translate in getLoading.
		Loc.addDatabase("products");
	}

	//plain thumbnail and icon
	private ImageIcon iIconThumbnail;
	
	/**
	 * Size at which the image is drawn, fitted inside iThumbSize with its aspect ratio kept.
	 */
	private Dimension iIconSize;
	
	private Dimension iThumbSize;
	
	
	//text block output
	private Rectangle iBounds = new Rectangle(10, 10);
	
	/**
	 * Cached text area in component coordinates; null means getTextBounds must compute it again.
	 */
	private Rectangle iTextBounds;

	/**
	 * Lines drawn from the top down; null or empty entries are skipped and use no space.
	 */
	private String[] iTextBlock;
	
	private Font iTextFont;
	
	
	//thumbnail and text border
	private Border iThumbBorder; 
	
	private Border iTextBorder; 
	
	
	private boolean iMissingContent = false;

	private boolean iEmptyContent = false;

	public ProductListRenderer() {
		iThumbSize = new Dimension(BASE_THUMB_WIDTH, BASE_THUMB_HEIGHT);
		
		// Desktop.scale is optional, and the 100x100 base is kept when it is absent. With 1.5, the
		// compound *= truncates the result back to int, giving 150x150.
		Number n = (Number)UIManager.get("Desktop.scale");
		
		if (n != null) {
			iThumbSize.width *= n.doubleValue();
			iThumbSize.height *= n.doubleValue();
		}
		
		// Default text font; setTextFont can replace it.
		iTextFont = UIManager.getFont("Label.font");
	}
	
	public ImageIcon getIconThumbnail() {
		return iIconThumbnail;
	}
	
	public void setIconThumbnail(final ImageIcon icon) {
		// Scales any icon whose size differs from the box, small ones included. The icon is fitted
		// by the side that needs the stronger shrink. Box 100x100 and icon 200x100: 0.5 < 1.0, so
		// the icon is drawn at 100x50. Icon 50x200: 2.0 is not < 0.5, so the height is fixed at
		// 100 and the width is 100*50/200 = 25.
		if (icon != null && (icon.getIconHeight() != iThumbSize.height || icon.getIconWidth() != iThumbSize.width)) {
			final boolean HorizontalAlign = 1.0 * iThumbSize.width / icon.getIconWidth() < 1.0 * iThumbSize.height / icon.getIconHeight();
			
			final int width, height;
			if (HorizontalAlign) {
				width = iThumbSize.width;
				// Integer division, so the fitted side is truncated.
				height = width * icon.getIconHeight() / icon.getIconWidth();
			}
			else { //VerticalAlign
				height = iThumbSize.height;
				width = height * icon.getIconWidth() / icon.getIconHeight();
			}
			
			iIconThumbnail = icon;
			iIconSize = new Dimension(width, height);
		} else {
			// A null icon or one that already matches also lands here. The size is set to the full
			// box, but paintThumb draws nothing for null.
			iIconThumbnail = icon;
			iIconSize = new Dimension(iThumbSize.width, iThumbSize.height);
		}
		
		repaint();
	}
	
	public void setMissingContent(final Boolean flag) {
		// Unboxes the flag, so a null flag throws NullPointerException.
		iMissingContent = flag.booleanValue();
	}

	public boolean isMissingContent() {
		return iMissingContent;
	}
	
	public void setEmptyContent(final Boolean flag) {
		iEmptyContent = flag.booleanValue();
	}
	
	public boolean isEmptyContent() {
		return iEmptyContent;
	}
	
	public void setTextBlock(final String[] block) {
		iTextBlock = block;
	}
	
	public void setTextFont(final Font font) {
		iTextFont = font;
	}
	
	@Override
	public void setBorder(final Border b) {
		// The identity check keeps the text cache when the same border is set again.
		// createMainBorder builds a new border on every call, though, so each
		// getListCellRendererComponent call clears the cache here.
		if (getBorder() == b) {
			return;
		}

		super.setBorder(b);
		// The text area depends on the main border's insets, so it must be computed again.
		iTextBounds = null;
	}
	
	public void setThumbBorder(final Border b) {
		iThumbBorder = b;
	}
	
	public void setTextBorder(final Border b) {
		if (iTextBorder == b) {
			return;
		}

		iTextBorder = b;
	}
	
	@Override
	public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
		if (isSelected) {
			// A selected row in a list without focus uses a brighter version of the selection
			// color.
			if (!list.hasFocus()) {
				setBackground(ProductConfig.getBrighterColor(UIManager.getColor("Table.selectionBackground")));
			}
			else {
				setBackground(UIManager.getColor("Table.selectionBackground"));
			}
			setForeground(UIManager.getColor("Table.selectionForeground"));
		}
		else {
			setBackground(UIManager.getColor("Table.background"));
			setForeground(UIManager.getColor("Table.foreground"));
		}

		//set thumbnail border
		setThumbBorder(createThumbBorder(value));
		
		//set text border
		setTextBorder(createTextBorder(value));
		
		//set main box border
		setBorder(createMainBorder(value));

		// Only a ProductsList supplies text. For any other list, iTextBlock keeps whatever the
		// previous cell set.
		if (list instanceof ProductsList) {
			setTextBlock(((ProductsList)list).getTextBlock(index));
		}
		
		// The list paints this single instance at each cell's position, so all per-cell state must
		// be set before returning.
		return this;
	}

	@Override
	public void paint(final Graphics g) {
		//get rid of text cache after resize
		final Rectangle bounds = getBounds();
		// The text area is derived from the size, so a changed width or height drops the cache.
		if (iBounds.width != bounds.width || iBounds.height != bounds.height) {
			iTextBounds = null;
			iBounds = bounds;
		}
	
		try {
			final Graphics2D g2d = (Graphics2D)g.create();

			// Desktop font hints, such as text antialiasing, may be absent; the hints are applied
			// only when present.
			@SuppressWarnings("unchecked")
			Map<?, ?> hints = (Map<?, ?>)Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
			if (hints != null)
				g2d.addRenderingHints(hints);

			//paint background
			paintBackground(g2d);
			
			//Paint border and foreground
			super.paint(g2d);
			
			//paint thumbnail
			paintThumb(g2d);

			//paint text block
			paintText(g2d);

			g2d.dispose(); //cleanup
		}
		catch (final Exception e) {
			// Any exception while painting is logged, and the rest of this cell's painting is
			// skipped.
			ProductLog.error(e);
		}
	}
	
	protected Dimension getThumbSize() {
		return iThumbSize;
	}
	
	protected int getOutSpace() {
		return DEFAULT_OUT_SPACE;
	}
	
	protected int getThumb2TextSpace() {
		return DEFAULT_THUMB2TEXT_SPACE;
	}
	
	protected int getName2TextSpace() {
		return DEFAULT_NAME2TEXT_SPACE;
	}

	protected String getLoading() {
		return Loc.translate("Products.ThumbnailProxy.Image.Loading");
	}

	protected Font getTextFont() {
		return iTextFont;
	}
	
	/**
	 * Works in component coordinates starting at 0,0. Example: cell 400 wide, main insets 2 left
	 * and 2 right, out space 2, thumbnail insets 1 and 1, thumbnail 100 wide, gap 2. Then x =
	 * 2+2+2+100+2 = 108 and width = 400-4-4-2-100-2 = 288, so the right edge is at 396. The height
	 * is reduced only by the main border and out space.
	 */
	protected Rectangle getTextBounds() {
		if (iTextBounds == null) {
			iTextBounds = new Rectangle();
			
			//start with root bounds
			final Rectangle bounds = getBounds();
			iTextBounds.width = bounds.width;
			iTextBounds.height = bounds.height;
			
			//apply border insets
			final Border border = getBorder();
			if (border != null) {
				final Insets insets = border.getBorderInsets(this);
				
				iTextBounds.x += insets.left;
				iTextBounds.y += insets.top;
				iTextBounds.width -= (insets.left + insets.right);
				iTextBounds.height -= (insets.top + insets.bottom);
			}
			
			//apply out space
			iTextBounds.x += getOutSpace();
			iTextBounds.y += getOutSpace();
			iTextBounds.width -= 2 * getOutSpace();
			iTextBounds.height -= 2 * getOutSpace();
			
			//apply thumbnail border
			if (iThumbBorder != null) {
				final Insets insets = iThumbBorder.getBorderInsets(this);
				
				// The thumbnail box takes its left and right insets before the text starts, so x
				// moves by both.
				iTextBounds.x += insets.left + insets.right;
				iTextBounds.width -= insets.left + insets.right;
			}

			//apply thumbnail size
			iTextBounds.x += iThumbSize.width;
			iTextBounds.width -= iThumbSize.width;
			
			//apply thumbnail space
			iTextBounds.x += getThumb2TextSpace();
			iTextBounds.width -= getThumb2TextSpace();
		}
		
		// Returns a copy, so paintText can shrink it by the text border insets without changing
		// the cache.
		return (Rectangle)(iTextBounds.clone());
	}
	
	/**
	 * These hooks ignore the cell value here; a subclass can override them to choose borders per
	 * value.
	 */
	protected Border createThumbBorder(final Object root) {
		return DEFAULT_THUMB_BORDER;
	}

	protected Border createTextBorder(final Object root) {
		return DEFAULT_TEXT_BORDER;
	}

	protected Border createMainBorder(final Object root) {
		// The bar size scales like the thumbnail, so a scale of 1.5 turns 14 into 21. A 2-pixel
		// white line surrounds the bar border.
		int barSize = 14;
		Number n = (Number)UIManager.get("Desktop.scale");
		
		if (n != null) {
			barSize *= n.doubleValue();
		}

		return new CompoundBorder(
			new LineBorder(Color.WHITE, 2),
			new BarBorder(barSize, Color.GRAY, Color.GRAY)
		);
	}

	protected void paintBackground(final Graphics g) {
		final Rectangle bounds = getBounds();
		g.setColor(getBackground());
		// getBounds supplies only the size; filling starts at 0,0 in the component's own
		// coordinates.
		g.fillRect(0, 0, bounds.width, bounds.height);
	}
	
	private void paintThumbBorder(final Graphics g) {
		if (iThumbBorder == null) {
			return;
		}

		final Border border = getBorder();
		int x = 0, y = 0;
		
		//apply border insets
		if (border != null) {
			final Insets insets = border.getBorderInsets(this);
			
			x += insets.left;
			y += insets.top;
		}

		x += getOutSpace();
		y += getOutSpace();

		final int width = iThumbSize.width;
		final int height = iThumbSize.height;
		
		// The box is the thumbnail size plus the border insets, so the default one-pixel line
		// around 100x100 gives 102x102.
		final Insets insets = iThumbBorder.getBorderInsets(this);
		final int thumbWidth = width + (insets.left + insets.right);
		final int thumbHeight = height + (insets.top + insets.bottom);
		
		iThumbBorder.paintBorder(this, g, x, y, thumbWidth, thumbHeight);
	}
	
	private void paintThumb(final Graphics g) {
		//paint thumbnail border first
		paintThumbBorder(g);
		
		//paint thumbnail image
		if (iIconThumbnail == null) {
			return;
		}
		
		final Border border = getBorder();
		int x = 0, y = 0;
		
		//apply border insets
		if (border != null) {
			final Insets insets = border.getBorderInsets(this);
			
			x += insets.left;
			y += insets.top;
		}

		x += getOutSpace();
		y += getOutSpace();
		
		//apply thumbnail border
		if (iThumbBorder != null) {
			final Insets insets = iThumbBorder.getBorderInsets(this);
			
			x += insets.left;
			y += insets.top;
		}
		
		// Centers the fitted image in the box. An image drawn at 100x50 is shifted down by 25; the
		// += truncates the double offset to int.
		x += .5 * (iThumbSize.width - iIconSize.width);
		y += .5 * (iThumbSize.height - iIconSize.height);
		
		g.drawImage(iIconThumbnail.getImage(), x, y, iIconSize.width, iIconSize.height, null);
	}
	
	private void paintText(final Graphics g, final Rectangle bounds, final String[] text) {
		// line starts at the top and moves down one font height before each string is drawn, so
		// each string's baseline sits a full line height below the previous one.
		int line = bounds.y;
		FontMetrics metrics = g.getFontMetrics();
		int height = metrics.getHeight();
		
		for (String s : text) {
			if (s == null || s.length() == 0) {
				continue;
			}

			line += height;
			// Stops at the first line whose baseline would fall below the area, so later lines are
			// never drawn.
			if (line > bounds.height + bounds.y) {
				return;
			}
			
			int width = metrics.stringWidth(s);
			
			// Removes characters from the end until the string plus "..." fits. Example: text 120
			// px wide, area 100, "..." 9 px: trimming stops at 91 px or less, then "..." is added.
			if (width > bounds.width) {
				final int compensation = metrics.stringWidth("...");
				final int limit = bounds.width - compensation;
				
				while (width > limit && s.length() > 0) {
					s = s.substring(0, s.length() - 1);
					width = metrics.stringWidth(s);
				}
				
				s += "...";
				width += compensation;
			}

			g.drawString(s, bounds.x, line);
		}
	}

	private void paintTextBorder(final Graphics g) {
		if (iTextBorder == null) {
			return;
		}

		// The border is drawn around the cached text area, before the text border's own insets are
		// applied.
		final Rectangle bounds = getTextBounds();
		iTextBorder.paintBorder(this, g, bounds.x, bounds.y, bounds.width, bounds.height);
	}

	private void paintText(final Graphics g) {
		//paint text border first
		paintTextBorder(g);

		//paint text block
		if (iTextBlock == null) {
			return;
		}

		final Rectangle bounds = getTextBounds();
		g.setColor(getForeground());
		g.setFont(iTextFont);
		
		// The text is placed inside the text border's insets, so the default border moves it 10
		// pixels right.
		if (iTextBorder != null) {
			final Insets insets = iTextBorder.getBorderInsets(this);
			
			bounds.x += insets.left;
			bounds.y += insets.top;
			bounds.width -= (insets.left + insets.right);
			bounds.height -= (insets.top + insets.bottom);
		}

		paintText(g, bounds, iTextBlock);
	}
}
