package com.ralletor.bg.core.server.ui.pilot2.plugins.gangruns;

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

/**
 * A component that displays a list of substrates.
 */
public class PL_TGRSubstratesList extends BG_TSeparatedList<String>{

	/** The model of this substrates list. */
	private PL_TGRSubstratesListModel iModel;

	/** The name formatter used in the default renderer of this list. */
	private SubstrateNameFormatter iNameFormatter;

	/** The icon provider used in the default renderer of this list. */
	private SubstrateIconProvider iIconProvider;

	/** The tool tip provider used in the default renderer of this list. */
	private SubstrateToolTipProvider iToolTipProvider;

	/** The badge content provider used in the default renderer of this list. */
	private SubstrateBadgeContentProvider iBadgeContentProvider;

	/**
	 * Constructs a substrates list.
	 * @param pModel The model for this substrates list.
	 */
	public PL_TGRSubstratesList(PL_TGRSubstratesListModel pModel) {

		super();

		// Set the model
		setModel(pModel);
		iModel = pModel;

		// Set default row height
		int lRowHeight = UIManager.getInt("Table.rowHeight"); //$NON-NLS-1$
		// UIManager.getInt gives 0 when the key is missing. 19 is then used, and 4 pixels of
		// padding are added, for example 19 + 4 = 23.
		if (lRowHeight == 0)
			lRowHeight = 19;
		lRowHeight += 4;
		setFixedCellHeight(lRowHeight);

		// Clear the border
		setBorder(new EmptyBorder(0, 0, 0, 0));

		// Select single item
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Highlight selection for the deselected state
		putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE); //$NON-NLS-1$

		// Install default providers, renderers, comparator and separator
		setSectionComparator(new SectionComparator());
		iNameFormatter = new SubstrateNameFormatter();
		iIconProvider = new SubstrateIconProvider();
		iToolTipProvider = new SubstrateToolTipProvider();
		iBadgeContentProvider = new SubstrateBadgeContentProvider();
		SubstrateCellRenderer lSubstrateCellRenderer = new SubstrateCellRenderer(iNameFormatter, iIconProvider, iToolTipProvider, iBadgeContentProvider);
		setCellRenderer(lSubstrateCellRenderer);
		// Sorting is by section first, then by displayed name. The all-queues marker is compared
		// by its localized text, not by the marker string.
		setComparator(new BG_TCompoundComparator(new SectionComparator(), new BG_TTextComparator(iNameFormatter)));

		// Install separator
		setSectionHeaderRenderer(new SectionHeaderRenderer());
	}

	/**
	 * Sets the selected substrate, if this substrate is part of this list.
	 * @param pSubstrate New selected substrate.
	 */
	public void setSelectedSubstrate(String pSubstrate) {
		// The selection changes only for a non-negative view index. Otherwise the current
		// selection is left as it is.
		int lIndex = convertToView(iModel.indexOf(pSubstrate));
		if (lIndex >= 0) {
			getSelectionModel().setSelectionInterval(lIndex, lIndex);
		}
	}

	/**
	 * Returns the selected substrate, or null if no substrate is selected.
	 * @return The selected substrate, or null.
	 */
	public String getSelectedSubstrate() {
		String lSubstrate = null;
		int lViewIndex = getSelectedIndex();
		if (lViewIndex >= 0) {
			// The selected index is in view (sorted) order and must be mapped back before reading
			// the model.
			int lModelIndex = convertToModel(lViewIndex);
			lSubstrate = iModel.getElementAt(lModelIndex);
		}
		return lSubstrate;
	}

	/**
	 * Marks the given element as busy.
	 * The icon will be different from other elements.
	 * @param pSubstrate The elements to be marked.
	 * @param pBusy Whether or not the element should be marked as busy.
	 */
	public void setBusy(String pSubstrate, boolean pBusy) {
		// A null substrate is ignored rather than passed on to the model.
		if (pSubstrate == null)
			return;
		iModel.setBusy(pSubstrate, pBusy);
	}

	/**
	 * Resets all elements to not busy.
	 */
	public void clearBusySubstrates(){
		iModel.clearBusySubstrates();
	}

	/**
	 * Refreshes the model of this substrates list.
	 */
	public void refresh() {
		iModel.refresh();
	}
	
	public BG_IIconProvider<String> getSubstrateIconProvider() {
		return iIconProvider;
	}
	
	private static class SectionComparator implements Comparator<String> {
		public int compare(String pSubstrate1, String pSubstrate2) {
			// Every substrate gets section key "A" and only the all-queues marker gets "B", so the
			// marker's section sorts after all others. Two ordinary substrates compare equal here
			// and are ordered by name.
			String l1 = "A"; //$NON-NLS-1$
			if ("@@ALL_SUBSTRATE_QUEUEUS@@".equals(pSubstrate1))
				l1 = "B"; //$NON-NLS-1$
			String l2 = "A"; //$NON-NLS-1$
			if ("@@ALL_SUBSTRATE_QUEUEUS@@".equals(pSubstrate2))
				l2 = "B"; //$NON-NLS-1$
			return l1.compareTo(l2);
		}
	}

	/**
	 * Renders the headers of the list.
	 */
	@SuppressWarnings("serial")
	private static class SectionHeaderRenderer extends JLabel implements
			ListCellRenderer<String> {

		private String mLocMergeQueues;
		private String mLocOverview;

		/**
		 * Constructs a new header renderer.
		 */
		public SectionHeaderRenderer() {
			super();
			setOpaque(false);

			setBorder(new EmptyBorder(4, 5, 4, 5));
			if (BG_TSystem.MAC_OS_X) {
				setUI(new BG_TEmphasizedLabelUI(new Color(6319744), new Color(6319744), BG_TEmphasizedLabelUI.DEFAULT_EMPHASIS_COLOR));
				setFont(UIManager.getFont("Label.font").deriveFont(Font.BOLD, 11.0f)); //$NON-NLS-1$
			}

			mLocMergeQueues = Loc.translate("gangruns.substratequeues"); //$NON-NLS-1$
			mLocOverview = Loc.translate("gangruns.overview");
		}

		/**
		 * Overrides the base implementation to configure this renderer.
		 * @see ListCellRenderer#getListCellRendererComponent
		 */
		@Override
		public Component getListCellRendererComponent(JList<? extends String> pList, String pSection,
				int pIndex, boolean pSelected, boolean pHasFocus) {

			// The marker's section is headed with the overview label. Every other section gets the
			// merge-queues label.
			String lText = mLocMergeQueues;
			if ("@@ALL_SUBSTRATE_QUEUEUS@@".equals(pSection))
				lText = mLocOverview;
			if (BG_TSystem.MAC_OS_X &&
					(BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD
							|| BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS)) {
				// Header text is upper-cased only on the macOS versions listed.
				lText = lText.toUpperCase();
			}
			setText(lText);
			return this;
		}
	}

	/**
	 * Renders the substrates in the list.
	 */
	@SuppressWarnings("serial")
	private static class SubstrateCellRenderer extends BG_TFormattedListCellRenderer<String> {

		/** The tool tip provider to be used by this renderer. */
		private SubstrateToolTipProvider iToolTipProvider;

		/** The badge content provider to be used by this renderer. */
		private BG_IIntegerProvider<String> iBadgeContentProvider;

		/** The cell of the substrate list. */
		private JPanel iSubstrateCell;

		/** The badge container. */
		private JPanel iBadgeContainer;

		/** The badge renderer. */
		private BadgeRenderer iBadgeRenderer;

		/** The badge label on Windows. */
		private JLabel iBadgeLabel;

		/**
		 * Constructs a new substrate cell renderer for the substrates list.
		 * @param pNameFormatter A formatter that provides the name of the
		 *        substrates the list.
		 * @param pIconProvider A provider that provides icons for the substrates
		 *        in the list.
		 * @param pToolTipProvider A provider that provides tool tips for the
		 *        substrates in the list.
		 * @param pBadgeContentProvider A provider for the number of remaining
		 *        jobs of a substrate.
		 */
		public SubstrateCellRenderer(SubstrateNameFormatter pNameFormatter,
				SubstrateIconProvider pIconProvider, SubstrateToolTipProvider pToolTipProvider,
				BG_IIntegerProvider<String> pBadgeContentProvider) {
			super(pNameFormatter, pIconProvider);

			iToolTipProvider = pToolTipProvider;
			iBadgeContentProvider = pBadgeContentProvider;
			iSubstrateCell = new JPanel();
			iBadgeContainer = new JPanel();
			iBadgeRenderer = new BadgeRenderer();
			iBadgeLabel = new JLabel();

			iSubstrateCell.setLayout(new BorderLayout());

			iBadgeContainer.setOpaque(false);
			iBadgeContainer.setLayout(new BoxLayout(iBadgeContainer, BoxLayout.LINE_AXIS));
		}

		/**
		 * Overrides the base implementation to provide a tool tip.
		 * @see ListCellRenderer#getListCellRendererComponent
		 */
		@Override
		public Component getListCellRendererComponent(JList<?> pList, Object pSubstrate, int pIndex,
				boolean pSelected, boolean pHasFocus) {
			super.getListCellRendererComponent(pList, pSubstrate, pIndex, pSelected, pHasFocus);

			// Non-String values keep the base rendering, with no indent, tool tip or badge.
			if (!(pSubstrate instanceof String))
				return this;

			// Indent the text the same way as an item in a separated section.
			setBorder(new EmptyBorder(0, 20, 0, 0));

			if (iToolTipProvider != null) {
				String lToolTip = iToolTipProvider.getToolTipText(pSubstrate);
				setToolTipText(lToolTip);
			}

			// Overlay the label with a badge
			if (iBadgeContentProvider != null) {
				Integer lBadgeContent = iBadgeContentProvider.getInteger((String) pSubstrate);
				// A badge appears only for a positive count. Null, zero or a negative count
				// returns the plain label.
				if (lBadgeContent != null && lBadgeContent.intValue() > 0) {

					// The same wrapper panel is reused for every cell, so it is emptied and the
					// label re-added on each call.
					iSubstrateCell.removeAll();
					iSubstrateCell.add(this, BorderLayout.CENTER);
					// Background and tool tip are copied so the wrapper shows the same selection
					// color and tool tip as the label.
					iSubstrateCell.setBackground(getBackground());
					iSubstrateCell.setToolTipText(getToolTipText());

					if (BG_TSystem.MAC_OS_X) {
						iBadgeContainer.removeAll();
						iBadgeContainer.add(iBadgeRenderer.getListCellRendererComponent(pList, lBadgeContent, pIndex, pSelected, pHasFocus));
						iBadgeContainer.add(Box.createHorizontalStrut(5));
					} else if (BG_TSystem.useWindows7LookAndFeel()) {
						// The count is shown in parentheses, for example "(3)".
						iBadgeLabel.setText("(" + lBadgeContent.toString() + ")");
						iBadgeLabel.setForeground(pSelected && BG_TFocusColor.isActive(pList) ? UIManager.getColor("Table.selectionForeground") : BG_TFocusColor.getInactiveSelectionForeground());

						iBadgeContainer.removeAll();
						iBadgeContainer.add(Box.createHorizontalStrut(2));
						iBadgeContainer.add(iBadgeLabel);
						iBadgeContainer.add(Box.createHorizontalStrut(7));
					}
					iSubstrateCell.add(iBadgeContainer, BorderLayout.EAST);
					return iSubstrateCell;
				}
			}

			return this;
		}

		/**
		 * Renders the badge in the right edge of the cell.
		 */
		@SuppressWarnings("serial")
		private static class BadgeRenderer extends JLabel implements
				ListCellRenderer<Object> {

			/** The active badge color. */
			private final Color ACTIVE_BADGE_COLOR = new Color(130, 138, 150);

			/** The inactive badge color. */
			private final Color INACTIVE_BADGE_COLOR = new Color(130, 138, 150);

			/** The selected badge color. */
			private final Color SELECTED_BADGE_COLOR = Color.WHITE;

			/** The color of the badge. */
			private Color iBadgeColor = INACTIVE_BADGE_COLOR;

			/** The color of the text on the badge. */
			private Color iTextColor = Color.WHITE;

			/** The composite of the text on the badge. */
			private Composite iTextComposite;

			/**
			 * Constructs a new badge renderer.
			 */
			public BadgeRenderer() {
				setOpaque(false);
				setFont(new Font("Helvetica", Font.BOLD, 11)); //$NON-NLS-1$
				setBorder(new EmptyBorder(1, 3, 2, 4));
			}

			/**
			 * Overrides the base implementation to configure this renderer.
			 * @see ListCellRenderer#getListCellRendererComponent
			 */
			@Override
			public Component getListCellRendererComponent(JList<?> pList,
					Object pValue, int pIndex, boolean pSelected,
					boolean pHasFocus) {
				// In the selected row of an active list, the badge is white and the text uses
				// DstOut. This punches the digits out of the badge, so the area behind the badge
				// shows through. Otherwise the white text is drawn normally with SrcOver.
				if (pSelected && BG_TFocusColor.isActive(pList)) {
					iBadgeColor = SELECTED_BADGE_COLOR;

					// Render the text on the badge as the inverse background
					iTextComposite = AlphaComposite.DstOut;
				} else {
					if (BG_TFocusColor.isActive(pList)) {
						iBadgeColor = INACTIVE_BADGE_COLOR;
					} else {
						iBadgeColor = ACTIVE_BADGE_COLOR;
					}

					iTextComposite = AlphaComposite.SrcOver;
				}

				// pValue must not be null. The cell renderer only passes a positive Integer.
				setText(pValue.toString());
				return this;
			}

			@Override
			public Dimension getMinimumSize() {
				// Minimum and maximum are pinned to the preferred size so the BoxLayout neither
				// stretches nor squeezes the badge.
				return getPreferredSize();
			}

			@Override
			public Dimension getPreferredSize() {
				Dimension lSize = super.getPreferredSize();
				// The badge is never narrower than 17 pixels, even for a single digit.
				lSize.width = Math.max(17, lSize.width);
				return lSize;
			}

			@Override
			public Dimension getMaximumSize() {
				return getPreferredSize();
			}

			/**
			 * Overrides the base implementation to paint the badge.
			 * @see JComponent#paintComponent
			 */
			@Override
			protected void paintComponent(Graphics pGraphics) {
				int lWidth = getWidth();
				int lHeight = getHeight();

				// The badge is drawn into its own ARGB image, enlarged by the scale factor. This
				// keeps DstOut limited to the badge's pixels and keeps the text sharp. For
				// example, 20x15 at scale 2.0 gives a 40x30 image, which is drawn back at 20x15.
				double lScaleFactor = BG_TSwingUtilities.getScaleFactor(this);

				BufferedImage lImage = new BufferedImage((int )(lWidth * lScaleFactor), (int )(lHeight * lScaleFactor), BufferedImage.TYPE_INT_ARGB);
				Graphics2D lG = lImage.createGraphics();
				lG.scale(lScaleFactor, lScaleFactor);
				lG.setFont(getFont());

				lG.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

				// Render the badge
				lG.setColor(iBadgeColor);
				RoundRectangle2D lRect;
				float lCornerRadius = 8.0f;
				// The rectangle is offset by half a pixel under Quartz rendering and by one pixel
				// otherwise.
				if (BG_TSystem.QUARTZ_RENDERING) {
					lRect = new RoundRectangle2D.Float(0.5f, 0.5f, lWidth - 1, lHeight - 1, lCornerRadius, lCornerRadius);
				} else {
					lRect = new RoundRectangle2D.Float(1.0f, 1.0f, lWidth - 1, lHeight - 1, lCornerRadius, lCornerRadius);
				}
				lG.fill(lRect);

				// Setup the text rendering
				lG.setColor(iTextColor);
				lG.setComposite(iTextComposite);

				// Calculate text render location
				Rectangle lBounds = lG.getFont().createGlyphVector(
	                lG.getFontRenderContext(), getText()).getVisualBounds().getBounds();
				// The text is centered horizontally by its advance width. Vertically it is
				// centered by its glyph bounds, where lBounds.y is the negative top offset from
				// the baseline. For example, height 16, bounds height 8 and y -8 give 0.5 + 8 - 4
				// + 8 = 12.5.
				float lX = 0.5f + (lWidth / 2.0f - lG.getFontMetrics().stringWidth(getText()) / 2.0f);
				float lY = 0.5f + (lHeight / 2.0f - lBounds.height / 2.0f - lBounds.y);

				// Render the text
				lG.drawString(getText(), lX, lY);

				// The enlarged image is drawn back at the component's logical size.
				pGraphics.drawImage(lImage, 0, 0, lWidth, lHeight, null);

				lG.dispose();
			}
		}
	}

	/**
	 * Provides names for the substrates in the substrates list.
	 */
	private static class SubstrateNameFormatter implements BG_IFormatter<String> {

		/** The localized 'show all substrate queues'. */
		private String mLocAllSubstrateQueues;

		public SubstrateNameFormatter() {
			mLocAllSubstrateQueues = Loc.translate("gangruns.allsubstratequeues");
		}

		/**
		 * Overrides the base implementation to provide a specific name for the
		 * element that represents the entire substrate queue, and the model
		 * object otherwise.
		 * @see BG_IFormatter#getString
		 */
		public String getString(String pSubstrate) {
			if ("@@ALL_SUBSTRATE_QUEUEUS@@".equals(pSubstrate))
				return mLocAllSubstrateQueues;
			return pSubstrate;
		}
	}

	/**
	 * Provides icons for the substrates in the list.
	 */
	private class SubstrateIconProvider implements BG_IIconProvider<String> {

		/** The substrate icon. */
		private final ImageIcon mSubstrateIcon;

		/** The substrate icon with a warning sign. */
		private final ImageIcon mSubstrateWarningIcon;

		/** The substrate icon with a busy sign. */
		private final BusySubstrateIcon mSubstrateBusyIcon;

		/** The substrate icon with a pause sign. */
		private final ImageIcon mSubstratePausedIcon;

		/** The substrate icon with a locked sign. */
		private final ImageIcon mSubstrateLockedIcon;

		/**
		 * Constructs the substrate icon provider.
		 */
		public SubstrateIconProvider() {
			mSubstrateIcon = BG_TImageIcon.LoadImageFor("view_gangruns");
			mSubstrateWarningIcon = new WarningSubstrateIcon(BG_TImageIcon.LoadImageFor("view_gangruns_warning"));
			mSubstrateBusyIcon = new BusySubstrateIcon(BG_TImageIcon.LoadImageFor("view_gangruns_busy"));
			mSubstratePausedIcon = new WarningSubstrateIcon(BG_TImageIcon.LoadImageFor("view_gangruns_paused"));
			mSubstrateLockedIcon = new WarningSubstrateIcon(BG_TImageIcon.LoadImageFor("view_gangruns_locked"));
		}

		/**
		 * Overrides the base implementation to provide icons for substrates.
		 * @see BG_IIconProvider#getIcon
		 */
		public Icon getIcon(String pSubstrate) {
			// The checks run in priority order: busy, then locked, then invalid, then paused, then
			// the plain icon.
			if (iModel.isBusy(pSubstrate))
				return mSubstrateBusyIcon;
			if (iModel.isLocked(pSubstrate))
				return mSubstrateLockedIcon;
			if (iModel.isInvalid(pSubstrate))
				return mSubstrateWarningIcon;
			if (iModel.isPaused(pSubstrate))
				return mSubstratePausedIcon;
			return mSubstrateIcon;
		}

		@Override
		public Icon getPrototypeIcon() {
			return mSubstrateIcon;
		}

		/**
		 * Renders the substrate warning icon.
		 */
		@SuppressWarnings("serial")
		private class WarningSubstrateIcon extends ImageIcon {

			/**
			 * Constructs a new warning substrate icon.
			 * @param pIcon An icon.
			 */
			public WarningSubstrateIcon(ImageIcon pIcon) {
				super(pIcon.getImage());
			}

			@Override
			public int getIconWidth() {
				// The icon reports 4 pixels less width and paints 4 pixels further left. For
				// example, a 20-pixel image reports 16 and starts at x - 4.
				return super.getIconWidth() - 4;
			}

    		/**
    		 * Overrides the base implementation to paint the warning substrate icon.
    		 * @see ImageIcon#paintIcon
    		 */
			@Override
			public synchronized void paintIcon(Component pComponent,
					Graphics pGraphics, int pX, int pY) {
				super.paintIcon(pComponent, pGraphics, pX - 4, pY);
			}
		}

		/** The busy substrate icon. */
		@SuppressWarnings("serial")
		private class BusySubstrateIcon extends ImageIcon {

			/**
			 * Constructs a new busy substrate icon. The image is an animated
			 * GIF file.
			 *
			 * @param pIcon An icon.
			 */
			public BusySubstrateIcon(ImageIcon pIcon) {
				super(pIcon.getImage());
				// This observer keeps the animation running by repainting the busy cells on each
				// new frame.
				setImageObserver(new BusySubstrateIconImageObserver());
			}

    		/**
    		 * Overrides the base implementation to paint the busy substrate icon.
    		 * @see ImageIcon#paintIcon
    		 */
			@Override
			public synchronized void paintIcon(Component pComponent,
					Graphics pGraphics, int pX, int pY) {

				// Paint the substrate icon
				mSubstrateIcon.paintIcon(pComponent, pGraphics, pX, pY);

				// Paint the animated GIF file
				Graphics lGFX = pGraphics.create();
				// The animation is clipped to an inset of 2 pixels on every side of the plain
				// icon. For example, a 16x16 icon gets a 12x12 clip at (x+2, y+2).
				lGFX.setClip(pX + 2, pY + 2, getIconWidth() - 4,
						getIconHeight() - 4);
				super.paintIcon(pComponent, lGFX, pX, pY);
				lGFX.dispose();
			}

			/**
			 * An image observer for busy substrate icons. 
			 */
			private class BusySubstrateIconImageObserver implements
					ImageObserver {

				/**
				 * Overrides the base implementation to repaint the busy substrate cells when the next frame of the animated GIF file is ready.
				 * @see ImageObserver#imageUpdate
				 */
				public boolean imageUpdate(Image pImage, int pInfoFlags,
						int pX, int pY, int pWidth, int pHeight) {
					// Only the cells of busy substrates are repainted, and only those visible in
					// the view.
					if ((pInfoFlags & (ImageObserver.ALLBITS | ImageObserver.FRAMEBITS)) != 0) {

						// Repaint all busy substrates
						for (String lSubstrate : iModel.getBusySubstrates()) {
							int lModelIndex = iModel.indexOf(lSubstrate);
							int lViewIndex = convertToView(lModelIndex);
							if (lViewIndex >= 0) {
								repaint(getCellBounds(lViewIndex, lViewIndex));
							}
						}
					}
					// Returning true asks for further updates. ABORT or ALLBITS ends them, while
					// FRAMEBITS keeps an animation going.
					return (pInfoFlags & (ImageObserver.ABORT | ImageObserver.ALLBITS)) == 0;
				}
			}
		}
	}

	/**
	 * Provides tool tips for substrates in the list.
	 */
	private class SubstrateToolTipProvider {

		/**
		 * Returns a tool tip text for a substrate in the list.
		 * @param pSubstrate The substrate element.
		 * @return The tool tip for <code>pSubstrate</code>.
		 */
		public String getToolTipText(Object pSubstrate) {
			// pSubstrate must be a String. Only invalid substrates get a tool tip, and null clears
			// any earlier one.
			if (iModel.isInvalid((String) pSubstrate))
				return Loc.translate("gangruns.substratequeue.warning");
			return null;
		}
	}

	/**
	 * Provides a content of the badge for substrates in the list.
	 */
	private class SubstrateBadgeContentProvider implements BG_IIntegerProvider<String> {

		/**
		 * Returns the number of remaining jobs of the specified substrate.
		 * @param pSubstrate The substrate element.
		 * @return The number of remaining jobs of <code>pSubstrate</code>.
		 */
		public Integer getInteger(String pSubstrate) {
			// A null or non-positive count means the renderer shows no badge.
			return iModel.getRemainingJobs(pSubstrate);
		}
	}
}
