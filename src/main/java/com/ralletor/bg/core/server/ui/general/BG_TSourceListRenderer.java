/*
 * Renders the rows of a JTree used as a source list by choosing one of three delegate renderers
 * once, at construction, from platform flags and forwarding every call to it. Each delegate reuses
 * a fixed set of labels and panels and rewrites their text and icon on each call from the shared
 * formatter and icon provider. Some delegates also place a count from the integer provider beside
 * the label. The Mac OS X delegate and the fallback delegate split rows into categories and items
 * by tree path depth, while the Windows 7 delegate renders every row the same way. A null value
 * draws a prototype row with empty text and the provider's prototype icon.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A tree renderer that presents elements with categories,
 * choosing a platform specific look.
 */
public class BG_TSourceListRenderer<T> implements TreeCellRenderer {
/**
 * The constructor fixes this delegate and every rendering call is forwarded to it, so the choice
 * never changes for the life of this renderer.
 */
private TreeCellRenderer mRenderer;

/**
 * Renders text only. It chains to the two-argument constructor with no icon provider, which in
 * turn passes no integer provider.
 */
public BG_TSourceListRenderer(BG_IFormatter<? super T> formatter) {
	this(formatter, (BG_IIconProvider)null);
}

/**
 * Chains with no integer provider, so no count is shown on any platform.
 */
public BG_TSourceListRenderer(BG_IFormatter<? super T> formatter, BG_IIconProvider<? super T> iconProvider) {
	this(formatter, iconProvider, null);
}

public BG_TSourceListRenderer(BG_IFormatter<? super T> formatter, BG_IIconProvider<? super T> iconProvider,
							  BG_IIntegerProvider<? super T> provider) {
	// The Mac OS X test is checked first, so it wins even when the Windows 7 test would also hold.
	// Only the first two delegates receive the integer provider; the fallback delegate ignores
	// counts.
	if (BG_TSystem.MAC_OS_X) {
		mRenderer = new SourceListCellRenderer(formatter, iconProvider, provider);
	} else if (BG_TSystem.useWindows7LookAndFeel()) {
		mRenderer = new OutlookBarCellRenderer2(formatter, iconProvider, provider);
	} else {
		mRenderer = new OutlookBarCellRenderer(formatter, iconProvider);
	}
}

@Override
public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
	// Passes every argument through unchanged and returns the delegate's reused component.
	return mRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
}


/**
 * The renderer for Mac OS X.
 * Rows of the first two path levels are rendered as categories.
 */
private class SourceListCellRenderer implements TreeCellRenderer {
	private BG_IIconProvider<? super T> mIconProvider;
	private BG_IFormatter<? super T> mFormatter;
	private BG_IIntegerProvider<? super T> mBadgeContentProvider;
	private CategoryRenderer mCategoryRenderer;
	private ItemRenderer mItemRenderer;
	/**
	 * Shown for null values. It is set to the empty string here and is not reassigned anywhere in
	 * this class.
	 */
	private String mPrototypeText;

	/**
	 * Constructs a source list renderer.
	 */
	public SourceListCellRenderer(BG_IFormatter<? super T> formatter, BG_IIconProvider<? super T> iconProvider,
								  BG_IIntegerProvider<? super T> badgeContentProvider) {
		mCategoryRenderer = new CategoryRenderer();
		mItemRenderer = new ItemRenderer();
		mPrototypeText = "";
		mIconProvider = iconProvider;
		mFormatter = formatter;
		mBadgeContentProvider = badgeContentProvider;
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		Component component;
		// A non-null value is a real node and is classified by its path depth. A null value is the
		// prototype, so the row index alone decides: only row 0 takes the category style.
		if (value != null) {
			component = (isCategoryRow(tree, row) ? mCategoryRenderer : mItemRenderer) // use a categorical renderer for rows at depth < 2
					.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		} else {
			component = (row == 0 ? mCategoryRenderer : mItemRenderer) // this is the row in which the prototype will be shown
					.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		}
		return component;
	}

	/**
	 * The path count includes the root, so the root (count 1) and its children (count 2) are
	 * categories, while a grandchild (count 3) is an item. A row with no path, such as an index
	 * past the last visible row, is also treated as a category.
	 */
	private boolean isCategoryRow(JTree tree, int row) {
		TreePath path = tree.getPathForRow(row);
		return path == null || path.getPathCount() <= 2;
	}

	/**
	 * Renderer for categories.
	 */
	private class CategoryRenderer implements TreeCellRenderer {
		private JLabel mLabel;

		public CategoryRenderer() {
			// DefaultTableCellRenderer is a JLabel subclass, so it can serve as the single label
			// reused for every category row.
			mLabel = new DefaultTableCellRenderer();
			// When any of these BG_TSystem flags is set, the text is drawn through
			// BG_TEmphasizedLabelUI. Otherwise only the foreground colour changes, depending on
			// QUARTZ_RENDERING.
			if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
				mLabel.setUI(new BG_TEmphasizedLabelUI(new Color(0x606e80), new Color(0x606e80),
						BG_TEmphasizedLabelUI.DEFAULT_EMPHASIS_COLOR));
			} else {
				if (BG_TSystem.QUARTZ_RENDERING) {
					mLabel.setForeground(new Color(0x6d6d6d));
				} else {
					mLabel.setForeground(new Color(0x808080));
				}
			}
			// Bold 11 point, derived from the look and feel's label font so the font family
			// follows the platform.
			mLabel.setFont(UIManager.getFont("Label.font").deriveFont(Font.BOLD, 11f));
			mLabel.setOpaque(false);
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			if (value != null) {
				// Without a formatter the label keeps the text set by the previous call.
				if (mFormatter != null) {
					// The cast is unchecked: the tree's node values are assumed to be of type T.
					String text = mFormatter.getString((T)value);
					// Category titles are upper-cased under the same flags that select the
					// emphasized UI.
					if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
						text = text.toUpperCase();
					}
					mLabel.setText(text);
				}
			} else {
				mLabel.setText(mPrototypeText);
			}
			return mLabel;
		}

	}

	/**
	 * Renderer for non-category items (elements)
	 * beneath a category.
	 */
	private class ItemRenderer implements TreeCellRenderer {
		/**
		 * There are separate labels for the selected and unselected styles, so switching between
		 * them needs no restyling on each call.
		 */
		private JLabel mSelectedLabel;
		private JLabel mUnselectedLabel;
		private JPanel mContainer;
		private JPanel mButtonsContainer;
		private BadgeRenderer mBadgeRenderer;

		public ItemRenderer() {
			mBadgeRenderer = new BadgeRenderer();
			mSelectedLabel = new DefaultTableCellRenderer();
			mUnselectedLabel = new DefaultTableCellRenderer();
			if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
				mUnselectedLabel.setForeground(Color.BLACK);
			} else {
				mUnselectedLabel.setForeground(new Color(60, 60, 60));
			}
			mUnselectedLabel.setFont(UIManager.getFont("Label.font").deriveFont(11f));
			mUnselectedLabel.setBorder(new EmptyBorder(2, 0, 2, 2));
			mUnselectedLabel.setOpaque(false);
			if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
				mSelectedLabel.setUI(new BG_TEmphasizedLabelUI(Color.WHITE, Color.WHITE, new Color(0, 0, 0, 110)));
				mSelectedLabel.setFont(UIManager.getFont("Label.font").deriveFont(Font.BOLD, 11f));
			} else {
				mSelectedLabel.setForeground(new Color(18, 18, 18));
				mSelectedLabel.setOpaque(false);
				mSelectedLabel.setFont(UIManager.getFont("Label.font").deriveFont(11f));
			}
			// Both labels get the same insets, so the text stays in the same place whether or not
			// the row is selected.
			mSelectedLabel.setBorder(new EmptyBorder(2, 0, 2, 2));

			// Holds the chosen label in the centre and the badge strip to the east. It is returned
			// only when a positive count is shown.
			mContainer = new JPanel();
			mContainer.setOpaque(false);
			mContainer.setLayout(new BorderLayout());

			mButtonsContainer = new JPanel();
			mButtonsContainer.setOpaque(false);
			mButtonsContainer.setLayout(new BoxLayout(mButtonsContainer, BoxLayout.X_AXIS));

		}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			if (value != null) {
				// Only the label for the current selection state is updated; the other one keeps
				// its earlier content but is not returned.
				if (selected) {
					if (mIconProvider != null) {
						mSelectedLabel.setIcon(mIconProvider.getIcon((T)value));
					}
					if (mFormatter != null) {
						mSelectedLabel.setText(mFormatter.getString((T)value));
					}
				} else {
					if (mIconProvider != null) {
						mUnselectedLabel.setIcon(mIconProvider.getIcon((T)value));
					}
					if (mFormatter != null) {
						mUnselectedLabel.setText(mFormatter.getString((T)value));
					}
				}
			} else {
				// The prototype case fills both labels because either one may be returned.
				if (mIconProvider != null) {
					mSelectedLabel.setIcon(mIconProvider.getPrototypeIcon());
				}
				mSelectedLabel.setText(mPrototypeText);
				if (mIconProvider != null) {
					mUnselectedLabel.setIcon(mIconProvider.getPrototypeIcon());
				}
				mUnselectedLabel.setText(mPrototypeText);
			}

			Component out;
			// A badge needs a real value, a provider and a positive count. For example, a count of
			// 3 returns the container holding the label and the badge, while a count of 0, a
			// negative count or a null count returns the bare label.
			if (value != null && mBadgeContentProvider != null) {
				Integer badgeContent = mBadgeContentProvider.getInteger((T)value);
				if (badgeContent != null && badgeContent > 0) {
					// The shared container is cleared and refilled on every call, because the
					// label it held last time may belong to the other selection state.
					mContainer.removeAll();
					if (selected) {
						mContainer.add(mSelectedLabel, BorderLayout.CENTER);
					} else {
						mContainer.add(mUnselectedLabel, BorderLayout.CENTER);
					}

					mButtonsContainer.removeAll();
					Component badge = mBadgeRenderer.getTreeCellRendererComponent(tree, badgeContent, selected, expanded, leaf, row, hasFocus);
					mButtonsContainer.add(badge, BorderLayout.EAST);
					// The strut leaves a 5 pixel gap to the right of the badge.
					mButtonsContainer.add(Box.createHorizontalStrut(5));
					mContainer.add(mButtonsContainer, BorderLayout.EAST);

					out = mContainer;
				} else {
					out = selected ? mSelectedLabel : mUnselectedLabel;
				}
			} else {
				out = selected ? mSelectedLabel : mUnselectedLabel;
			}
			return out;
		}

	}

	/**
	 * Paints a count as a rounded badge.
	 */
	private class BadgeRenderer extends JLabel implements TreeCellRenderer {
		/**
		 * The fill colours are chosen once, in the constructor, from the platform flags. Without
		 * those flags, active and inactive badges share one colour.
		 */
		private final Color ACTIVE_BADGE_COLOR;
		private final Color INACTIVE_BADGE_COLOR;
		private final Color SELECTED_BADGE_COLOR;
		private Color mBadgeColor;
		private Color mTextColor;
		/**
		 * Composite used to draw the digits over the filled badge. DstOut turns the digits into
		 * transparent holes in the fill.
		 */
		private Composite mTextComposite;

		public BadgeRenderer() {
			if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
				ACTIVE_BADGE_COLOR = new Color(0x8697bb);
				INACTIVE_BADGE_COLOR = new Color(0x9a9a9a);
				SELECTED_BADGE_COLOR = Color.WHITE;
			} else {
				ACTIVE_BADGE_COLOR = new Color(0x6d6d6d);
				INACTIVE_BADGE_COLOR = new Color(0x6d6d6d);
				SELECTED_BADGE_COLOR = new Color(0x393939);
			}
			mBadgeColor = INACTIVE_BADGE_COLOR;
			// The text colour stays white. Under DstOut only the alpha of the drawn text matters.
			mTextColor = Color.WHITE;
			setOpaque(false);
			setFont(new Font("Helvetica", Font.BOLD, 11));
			setBorder(new EmptyBorder(1, 6, 2, 6));
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {

			// A selected badge always punches its text out of the fill with DstOut.
			if (selected) {
				mBadgeColor = SELECTED_BADGE_COLOR;
				mTextComposite = AlphaComposite.DstOut;
			} else {
				// Only an explicit FALSE in the tree's Frame.active client property gives the
				// inactive colour; a missing property or TRUE counts as active.
				if (Boolean.FALSE.equals(tree.getClientProperty("Frame.active"))) {
					mBadgeColor = INACTIVE_BADGE_COLOR;
				} else {
					mBadgeColor = ACTIVE_BADGE_COLOR;
				}

				if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
					mTextComposite = AlphaComposite.SrcOver;
				} else {
					mTextComposite = AlphaComposite.DstOut;
				}
			}

			// The value must be non-null here; ItemRenderer only passes a positive Integer.
			setText(value.toString());
			return this;
		}

		/**
		 * Minimum and maximum size equal the preferred size, so the BoxLayout strip neither
		 * stretches nor squeezes the badge.
		 */
		@Override
		public Dimension getMinimumSize() {
			return getPreferredSize();
		}

		@Override
		public Dimension getPreferredSize() {
			Dimension d = super.getPreferredSize();
			// The badge is at least 22 pixels wide, so a single digit still gets a rounded pill,
			// while longer numbers widen it with their text.
			d.width = Math.max(22, d.width);
			return d;
		}

		@Override
		public Dimension getMaximumSize() {
			return getPreferredSize();
		}

		@Override
		protected void paintComponent(Graphics g) {
			int width = getWidth();
			int height = getHeight();

			// Paints into an off-screen ARGB image at the device scale, so DstOut clears pixels of
			// the badge image only and not of the tree beneath it. For example, a 30x18 badge at
			// scale 2 uses a 60x36 image.
			double scale = BG_TSwingUtilities.getScaleFactor(this);
			BufferedImage image = new BufferedImage((int)(width * scale), (int)(height * scale), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = image.createGraphics();
			g2.scale(scale, scale);

			g2.setFont(getFont());
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(mBadgeColor);
			RoundRectangle2D.Float shape;
			if (BG_TSystem.QUARTZ_RENDERING) {
				// An arc size equal to the height minus one makes both ends semicircular. The
				// origin is offset by half a pixel under QUARTZ_RENDERING and by one pixel
				// otherwise.
				shape = new RoundRectangle2D.Float(0.5f, 0.5f, width - 1, height - 1, height - 1, height - 1);
			} else {
				shape = new RoundRectangle2D.Float(1f, 1f, width - 1, height - 1, height - 1, height - 1);
			}
			g2.fill(shape);
			g2.setColor(mTextColor);
			g2.setComposite(mTextComposite);
			Rectangle vb = g2.getFont().createGlyphVector(g2.getFontRenderContext(), getText()).getVisualBounds().getBounds();
			// Centres the text horizontally using its advance width.
			float x = 0.5f + ((width / 2f) - g2.getFontMetrics().stringWidth(getText()) / 2f);
			// Centres the text vertically using the glyphs' visual bounds, whose y is negative
			// above the baseline. For example, a height of 18, bounds height 8 and bounds y of -8
			// give a baseline of 0.5 + 9 - 4 + 8 = 13.5.
			float y = 0.5f + ((height / 2f) - vb.height / 2f - vb.y);
			g2.drawString(getText(), x, y);
			// Drawing the image into the component's logical width and height undoes the scale
			// applied when it was created.
			g.drawImage(image, 0, 0, width, height, null);
			g2.dispose();
		}
	}
}

/**
 * The renderer used on platforms other than Mac OS X without the Windows 7 look.
 * Rows of the first two path levels are rendered as categories.
 */
private class OutlookBarCellRenderer implements TreeCellRenderer {
	private BG_IFormatter<? super T> mFormatter;
	private BG_IIconProvider<? super T> mIconProvider;
	private CategoryRenderer mCategoryRenderer;
	private ItemRenderer mItemRenderer;
	private String mPrototypeText;

	public OutlookBarCellRenderer(BG_IFormatter<? super T> formatter, BG_IIconProvider<? super T> iconProvider) {
		mCategoryRenderer = new CategoryRenderer();
		mItemRenderer = new ItemRenderer();
		mPrototypeText = "";
		mFormatter = formatter;
		mIconProvider = iconProvider;
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		Component component;
		// Uses the same split as the Mac OS X delegate: path depth for real values, and row 0
		// alone as a category for the prototype.
		if (value != null) {
			component = (isCategoryRow(tree, row) ? mCategoryRenderer : mItemRenderer) // use a categorical renderer for rows at depth < 2
					.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		} else {
			component = (row == 0 ? mCategoryRenderer : mItemRenderer) // this is the row in which the prototype will be shown
					.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		}
		return component;
	}

	/**
	 * Same rule as above: a path count of at most two, or no path at all, means a category row.
	 */
	private boolean isCategoryRow(JTree tree, int row) {
		TreePath path = tree.getPathForRow(row);
		return path == null || path.getPathCount() <= 2;
	}

	private class CategoryRenderer implements TreeCellRenderer {
		private JLabel mLabel;

		public CategoryRenderer() {
			// A plain JLabel with look-and-feel defaults; no category styling is applied.
			mLabel = new JLabel();
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			if (value != null) {
				// Without a formatter the previous text remains.
				if (mFormatter != null) {
					String text = mFormatter.getString((T)value);
					mLabel.setText(text);
				}
			} else {
				mLabel.setText(mPrototypeText);
			}
			return mLabel;
		}

	}

	private class ItemRenderer implements TreeCellRenderer {
		private JLabel mLabel;

		public ItemRenderer() {
			mLabel = new JLabel();
			// The right inset of 25 reserves space to the right of the text.
			mLabel.setBorder(new EmptyBorder(2, 0, 2, 25));
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			if (value != null) {
				// The colour is reset on every call because one label serves both selected and
				// unselected rows.
				if (selected) {
					mLabel.setForeground(UIManager.getColor("Tree.selectionForeground"));
				} else {
					mLabel.setForeground(tree.getForeground());
				}
				if (mIconProvider != null) {
					mLabel.setIcon(mIconProvider.getIcon((T)value));
				}
				if (mFormatter != null) {
					mLabel.setText(mFormatter.getString((T)value));
				}
			} else {
				// For the prototype, the icon and text are replaced but the foreground keeps
				// whatever the last call set.
				if (mIconProvider != null) {
					mLabel.setIcon(mIconProvider.getPrototypeIcon());
				}
				mLabel.setText(mPrototypeText);
			}
			return mLabel;
		}

	}
}

/**
 * The renderer for the Windows 7 look and feel.
 * All rows are rendered as items, with an optional count in parentheses.
 */
private class OutlookBarCellRenderer2 implements TreeCellRenderer {
	private BG_IFormatter<? super T> mFormatter;
	private BG_IIconProvider<? super T> mIconProvider;
	private BG_IIntegerProvider<? super T> mBadgeContentProvider;
	private ItemRenderer mItemRenderer;
	private String mPrototypeText;

	public OutlookBarCellRenderer2(BG_IFormatter<? super T> formatter, BG_IIconProvider<? super T> iconProvider,
								   BG_IIntegerProvider<? super T> badgeContentProvider) {
		mItemRenderer = new ItemRenderer();
		mPrototypeText = "";
		mFormatter = formatter;
		mIconProvider = iconProvider;
		mBadgeContentProvider = badgeContentProvider;
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// Every row, category or not, goes through the single item renderer.
		Component component = mItemRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

		return component;
	}

	private class ItemRenderer implements TreeCellRenderer {
		private JPanel mContainer;
		private JPanel mButtonsContainer;
		private JLabel mLabel;
		private JLabel mBadge;

		public ItemRenderer() {
			mContainer = new JPanel();
			mContainer.setOpaque(false);
			mContainer.setLayout(new BorderLayout());

			mButtonsContainer = new JPanel();
			mButtonsContainer.setOpaque(false);
			mButtonsContainer.setLayout(new BoxLayout(mButtonsContainer, BoxLayout.X_AXIS));

			mLabel = new JLabel();
			mLabel.setBorder(new EmptyBorder(2, 0, 2, 5));

			mBadge = new JLabel();
			// The count text is drawn in plain blue beside the label.
			mBadge.setForeground(Color.BLUE);
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			if (value != null) {
				if (mIconProvider != null) {
					mLabel.setIcon(mIconProvider.getIcon((T)value));
				}
				if (mFormatter != null) {
					mLabel.setText(mFormatter.getString((T)value));
				}
			} else {
				if (mIconProvider != null) {
					mLabel.setIcon(mIconProvider.getPrototypeIcon());
				}
				mLabel.setText(mPrototypeText);
			}

			// Clearing first removes any count strip left from the previous row, so rows without a
			// positive count show only the label.
			mContainer.removeAll();
			mContainer.add(mLabel, BorderLayout.CENTER);


			// Prototype rows and rows with a null or non-positive count get no count strip.
			if (value != null && mBadgeContentProvider != null) {
				Integer badgeContent = mBadgeContentProvider.getInteger((T)value);
				if (badgeContent != null && badgeContent > 0) {
					// Puts the count in parentheses; for example, 4 becomes "(4)".
					mBadge.setText("(" + badgeContent.toString() + ")");

					mButtonsContainer.removeAll();
					// Struts of 2 before and 7 after the count separate it from the label and from
					// the right edge.
					mButtonsContainer.add(Box.createHorizontalStrut(2));
					mButtonsContainer.add(mBadge);
					mButtonsContainer.add(Box.createHorizontalStrut(7));

					mContainer.add(mButtonsContainer, BorderLayout.EAST);
				}
			}

			return mContainer;
		}

	}
}
}
