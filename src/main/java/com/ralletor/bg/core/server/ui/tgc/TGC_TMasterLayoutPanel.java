/*
 * Draws a scaled plan of a sheet and the boxes placed on it, using data read from a
 * TGC_IMasterLayoutModel, inside a child panel that fills the outer panel. A popup menu on the
 * outer panel lets the user pick the model's unit or, when the "tgc.rippreview" setting is above
 * zero, switch between box text and box images. Each menu action writes its choice into the model
 * or into iShowPreview and then repaints, so every paint reads the latest state. update() sets the
 * menu items to match the model and the preview flag.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BGUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

public class TGC_TMasterLayoutPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	
	private static final int sBasicPointSize = 12;	// draw master with this point size

	/**
	 * Caches shared by all instances and indexed by point size (0 to sBasicPointSize), filled
	 * lazily by GetFont_ and GetFontMetrics_.
	 */
	private static Font sBasicFonts[] = null;
	private static FontMetrics sBasicFontMetrics[] = null;
	
	public static String CaptionForTab() {
		return Loc.translate("tgc.tab.masterlayout");
	}
	
	// *** Visual class ***
	
	private class TGC_TMasterVisual extends JPanel {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Model units per pixel, recomputed at the start of each paint; U2P depends on it, so it
		 * must be set before any drawing.
		 */
		private double iScale;

		@Override
		public void paintComponent(Graphics pGraphics) {
			super.paintComponent(pGraphics);
			// With no boxes the area is cleared and the scale is left unchanged.
			int nbr = iModel.GetNbrOfBoxes();
			if (nbr <= 0) {
				pGraphics.clearRect(0, 0, getWidth(), getHeight());
				return;
			}
			int[] rect = iModel.GetOuterBoxSize();
			double outerWidth = rect[2];
			double outerHeight = rect[3];
			// An outer height of 1 or less is treated as unset, so the sheet height rect[1] is
			// used.
			if (outerHeight <= 1) {
				outerHeight = rect[1];
			}
			// The scale is a whole number plus one, so the larger plan still fits: for 10000 units
			// across 505 pixels, vw = 10000 / 500 = 20 and iScale = 21.
			double vw = outerWidth / (double)(getWidth() - 5);
			double vh = outerHeight / (double)(getHeight() - 5);
			if (vh > vw) {
				iScale = Math.ceil(vh) + 1;
			} else {
				iScale = Math.ceil(vw) + 1;
			}
			pGraphics.setColor(Color.orange);
			// Each pair of nested rectangles gives a two-pixel outline, first for the sheet
			// (rect[0] by rect[1]), then for the outer box (rect[2] by h).
			pGraphics.drawRect(0, 0, U2P(rect[0]), U2P(rect[1]));
			pGraphics.drawRect(1, 1, U2P(rect[0]) - 2, U2P(rect[1]) - 2);
			pGraphics.setColor(Color.orange);
			int h = U2P(rect[3]);
			if (h < 1) {
				h = U2P(rect[1]);
			}
			pGraphics.drawRect(0, 0, U2P(rect[2]), h);
			pGraphics.drawRect(1, 1, U2P(rect[2]) - 2, h - 2);

			int unitIndex = 1 + 2 * iModel.GetUnit();	// index of the strings for the current unit in the box info
			
			for (int i = 0; i < nbr; i++) {
				rect = iModel.GetBoxRect(i);
				// info[0] is always drawn, the unit picks a pair of strings (unit 0 gives 1 and 2,
				// unit 2 gives 5 and 6), and info[7] equal to "1" marks the first box, drawn in
				// black.
				String[] info = iModel.GetBoxInfo(i);
				boolean isFirst = "1".equals(info[7]);
				pGraphics.setColor(isFirst ? Color.black : Color.blue);
				h = U2P(rect[0]);
				int v = U2P(rect[1]);
				int ww = U2P(rect[3]);
				int hh = U2P(rect[4]);
				// rect holds x, y, rotation, width and height; a quarter turn swaps the drawn
				// width and height.
				if (rect[2] % 180 != 0) { // 90 or 270 degrees rotation
					int pp = ww;
					ww = hh;
					hh = pp;
				}
				pGraphics.drawRect(h, v, ww, hh);

				if (iShowPreview) {
					Image image = iModel.GetBoxImage(i);
					// A missing image, or one with no height yet, is shown as a "?" at the box
					// centre.
					if (image == null || image.getHeight(null) <= 1) {
						pGraphics.setFont(GetFont_(sBasicPointSize));
						pGraphics.drawString("?", h + ww / 2, v + hh / 2);
					} else {
						pGraphics.drawImage(image, h, v, ww, hh, this);
					}
				} else {
					Font f = null;
					FontMetrics fm = null;
					for (int pt = sBasicPointSize; pt > 1; pt--) {	// search the largest point size so that all three strings fit inside the box
						f = GetFont_(pt);
						fm = GetFontMetrics_(pt);
						int ww1 = fm.stringWidth(info[0]);
						int ww2 = fm.stringWidth(info[unitIndex]);
						if (ww2 > ww1) ww1 = ww2;
						ww2 = fm.stringWidth(info[unitIndex + 1]);
						if (ww2 > ww1) ww1 = ww2;
						// If no size fits, the loop stops at 2 points and uses that size; f and fm
						// are always set because the loop runs at least once.
						if (ww1 < (ww - 2)) {
							break;
						}
					}
					pGraphics.setFont(f);
					int vsave;
					// The three lines start at the top of the first box and three ascents above
					// the bottom of the other boxes.
					if (isFirst) {
						vsave = v + fm.getAscent() + 2;
					} else {
						vsave = v + hh - (2 + 3 * fm.getAscent());
					}
					pGraphics.drawString(info[0], h + 2, vsave);
					vsave += fm.getHeight();
					pGraphics.drawString(info[unitIndex], h + 2, vsave);
					vsave += fm.getHeight();
					pGraphics.drawString(info[unitIndex + 1], h + 2, vsave);
				}
			}
		}

		/**
		 * Truncates toward zero: 1050 units at scale 21 gives 50 pixels.
		 */
		private final int U2P(int pUnits) {
			return (int)((double)pUnits / iScale);
		}

		private Font GetFont_(int pPointSize) {
			if (sBasicFonts == null) {
				sBasicFonts = new Font[sBasicPointSize + 1];
			}
			// pPointSize must lie between 0 and sBasicPointSize, or the array lookup throws.
			Font f = sBasicFonts[pPointSize]; 
			if (f == null) {
				sBasicFonts[pPointSize] = new Font("TimesRoman", Font.PLAIN, pPointSize);
				f = sBasicFonts[pPointSize]; 
			}
			return f;
		}

		private FontMetrics GetFontMetrics_(int pPointSize) {
			if (sBasicFontMetrics == null) {
				sBasicFontMetrics = new FontMetrics[sBasicPointSize + 1];
			}
			FontMetrics fm = sBasicFontMetrics[pPointSize]; 
			if (fm == null) {
				// The metrics come from this component and are then shared through the static
				// cache.
				sBasicFontMetrics[pPointSize] = getFontMetrics(GetFont_(pPointSize));
				fm = sBasicFontMetrics[pPointSize]; 
			}
			return fm;
		}
	}

	// *** Listener class ***
	
	private class MasterLayoutListener extends MouseAdapter implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent pEvent) {
			String cmd = pEvent.getActionCommand();
			// "pv" is the preview check box; every other command is a unit number set on a radio
			// item.
			if (cmd.equals("pv")) {
				iShowPreview = ((JCheckBoxMenuItem)pEvent.getSource()).isSelected();
			} else {
				iModel.SetUnit(Integer.parseInt(cmd));
			}
			iDrawArea.repaint();
		}

		@Override
		public void mouseReleased(MouseEvent pEvent) {
			mPR(pEvent);
		}
		
		@Override
		public void mousePressed(MouseEvent pEvent) {
			mPR(pEvent);
		}
		
		private void mPR(MouseEvent pEvent) {
			if (!pEvent.isPopupTrigger()) {
				return;
			}
			iPopup.show((Component) pEvent.getSource(), pEvent.getX(), pEvent.getY());
		}
	}

	// *** Member data ***
	
	private TGC_IMasterLayoutModel iModel;
	private TGC_TMasterVisual iDrawArea;
	private JPopupMenu iPopup;
	private boolean iShowPreview;

	public TGC_TMasterLayoutPanel(TGC_IMasterLayoutModel pModel) {
		super(new BorderLayout());
		setOpaque(false);
		iModel = pModel; 
		iShowPreview = false;
		MasterLayoutListener l = new MasterLayoutListener();
		addMouseListener(l);
		
		// popup
		
		JRadioButtonMenuItem mil = new JRadioButtonMenuItem(Loc.translate("mil"));
		// The command strings are the unit numbers that actionPerformed parses and passes to
		// SetUnit.
		mil.setActionCommand("1");
		mil.addActionListener(l);
		JRadioButtonMenuItem mm = new JRadioButtonMenuItem(Loc.translate("mm"));
		mm.setActionCommand("0");
		mm.addActionListener(l);
		JRadioButtonMenuItem m10000 = new JRadioButtonMenuItem(Loc.translate("mm/10000"));
		m10000.setActionCommand("2");
		m10000.addActionListener(l);
		JCheckBoxMenuItem sp = new JCheckBoxMenuItem(Loc.translate("Thumbnail estimate"));
		sp.setActionCommand("pv");
		sp.setSelected(iShowPreview);
		sp.addActionListener(l);
		
		iPopup = new JPopupMenu();
		ButtonGroup bg = new ButtonGroup();
		iPopup.add(mil);
		bg.add(mil);
		iPopup.add(mm);
		bg.add(mm);
		iPopup.add(m10000);
		bg.add(m10000);
		// The preview check box goes into the menu only when this setting is above zero.
		if (BGUtilities.GetInteger("tgc.rippreview", 0) > 0) {
			iPopup.addSeparator();
			iPopup.add(sp);
		}
		
		// drawing area
		
		iDrawArea = new TGC_TMasterVisual();
		iDrawArea.setOpaque(false);
		add(BorderLayout.CENTER, iDrawArea);
	}

	public void update() {
		String txt = String.valueOf(iModel.GetUnit());
		// Selects the radio item whose command matches the model's unit and sets the check box to
		// the current preview flag.
		Component[] comps = iPopup.getComponents();
		for (int i = 0; i < comps.length; i++) {
			if (comps[i] instanceof JRadioButtonMenuItem) {
				if (txt.equals(((JRadioButtonMenuItem)comps[i]).getActionCommand())) {
					((JRadioButtonMenuItem)comps[i]).setSelected(true);
				}
			} else if (comps[i] instanceof JCheckBoxMenuItem) {
				((JCheckBoxMenuItem)comps[i]).setSelected(iShowPreview);
			}
		}
		iDrawArea.repaint();
	}

	public void launch() {
	}
}
