/*
 * Draws a pill-shaped button with a bold label whose colours change with hover, press and popup
 * state. A press arms the button and starts a 300 ms timer. Releasing before the timer fires,
 * while still hovered, runs the model's action; if the timer fires first, or the pointer leaves
 * during the press, a popup of the model's sub-objects opens instead. The mouse handler, the timer
 * and the popup listener all change the same flags and then call update, which picks the label
 * style and background colour and repaints.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.components.actionbar.AB_IObject;
import com.ralletor.bg.core.server.ui.general.BG_TEmphasizedLabelUI;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.RoundRectangle2D;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class AB_TMacButton extends JPanel {
	AB_IObject mModel;
	JLabel mLabel;
	/**
	 * Hover and popup state decide whether the button looks highlighted; mArmed adds the pressed
	 * look and stays set while the popup is open; mAlternate records whether ALT was held at
	 * press.
	 */
	boolean mArmed = false;
	boolean mHovered = false;
	boolean mAlternate = false;
	boolean mPopupVisible = false;
	private Color mBackground = new Color(232, 232, 232);
	private Insets mInsets;
	private PopupMenuTimer mTimer;
	private JPopupMenu mPopupMenu;

	public AB_TMacButton(AB_IObject pModel) {
		mModel = pModel;
		// Margins between the panel edge and the painted shape; the label's spacing comes from the
		// EmptyBorder below.
		mInsets = new Insets(1, 5, 0, 5);
		mTimer = new PopupMenuTimer();
		mPopupMenu = new JPopupMenu();

		setLayout(new BorderLayout());
		setInheritsPopupMenu(true);
		setBorder(new EmptyBorder(3, 10, 2, 10));
		setOpaque(false);

		String text = pModel.getDescription();
		if (text == null || text.length() == 0) {
			text = Loc.translate("tgf.txt.UNRESOLVED");
		}

		mLabel = new JLabel(text, pModel.getSmallIcon(), SwingConstants.LEFT);
		mLabel.setFont(mLabel.getFont().deriveFont(Font.BOLD));
		mLabel.setUI(new BG_TEmphasizedLabelUI(Color.BLACK, Color.BLACK, new Color(255, 255, 255,
				110)));

		// A non-null tooltip registers the panel for tooltips, so the getToolTipText override
		// below is consulted.
		setToolTipText("");
		add(mLabel, BorderLayout.CENTER);

		mPopupMenu.addPopupMenuListener(new PopupMenuHandler());
		addMouseListener(new MouseHandler());
	}

	/**
	 * The full label text is offered only when it would be cut off, and 20 matches the 10-pixel
	 * left and right border. On a 120-wide panel, a label needing 110 pixels exceeds 100 and gets
	 * the tooltip; otherwise the empty text from the constructor is returned.
	 */
	public String getToolTipText(MouseEvent event) {
		if (mLabel.getPreferredSize().width > getWidth() - 20) {
			return mLabel.getText();
		} else {
			return super.getToolTipText(event);
		}
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		int width = getWidth() - mInsets.left - mInsets.right;
		int height = getHeight() - mInsets.top - mInsets.bottom;

		if (BG_TSystem.QUARTZ_RENDERING) {
			g2d.translate(-0.5f, -0.5f);
		}

		// The pressed look layers four fills: a light shape one pixel lower, a dark one at the
		// top, a mid-grey one a pixel lower, and the background inset by a pixel, which leaves
		// thin edges. Using the height as the corner arc makes both ends fully round.
		if ((mHovered || mPopupVisible) && mArmed) {
			g2d.setColor(new Color(248, 248, 248));
			g2d.fill(new RoundRectangle2D.Float(mInsets.left, mInsets.top + 1f, width, height,
					height, height));

			g2d.setColor(new Color(71, 71, 71));
			g2d.fill(new RoundRectangle2D.Float(mInsets.left, mInsets.top, width, height, height,
					height));

			g2d.setColor(new Color(104, 104, 104));
			g2d.fill(new RoundRectangle2D.Float(mInsets.left, mInsets.top + 1f, width, height - 1,
					height - 1, height - 1));

			g2d.setColor(mBackground);
			g2d.fill(new RoundRectangle2D.Float(mInsets.left + 1f, mInsets.top + 2f, width - 2,
					height - 2, height - 2, height - 2));
		} else {
			g2d.setColor(mBackground);
			g2d.fill(new RoundRectangle2D.Float(mInsets.left, mInsets.top, width, height, height,
					height));
		}

		// super.paintComponent runs on the original graphics, so the anti-aliasing hint and
		// translate stay on the disposed copy.
		g2d.dispose();

		super.paintComponent(g);
	}

	/**
	 * When hovered or with the popup open, the label is white on dark grey, darker while armed;
	 * otherwise it is black on light grey, matching the constructor's initial look.
	 */
	private void update() {
		if (mHovered || mPopupVisible) {
			if (mArmed) {
				mLabel.setUI(new BG_TEmphasizedLabelUI(Color.WHITE, Color.WHITE, new Color(84, 84,
						84)));
				mBackground = new Color(113, 113, 113);
			} else {
				mLabel.setUI(new BG_TEmphasizedLabelUI(Color.WHITE, Color.WHITE, new Color(84, 84,
						84)));
				mBackground = new Color(144, 144, 144);
			}
		} else {
			mLabel.setUI(new BG_TEmphasizedLabelUI(Color.BLACK, Color.BLACK, new Color(255, 255,
					255, 110)));
			mBackground = new Color(232, 232, 232);
		}
		repaint();
	}

	/**
	 * Rebuilds the menu on each opening, with separators for null entries; it opens below the
	 * panel, aligned with the shape's left edge.
	 */
	private void setPopupMenuVisible() {
		mPopupMenu.removeAll();

		@SuppressWarnings("unchecked")
		List<AB_IObject> list = mModel.getSubObjects();
		for (AB_IObject object : list) {
			if (object == null) {
				mPopupMenu.addSeparator();
			} else {
				mPopupMenu.add(new ObjectAction(object));
			}
		}

		mPopupMenu.show(this, mInsets.left, getHeight());
		mPopupVisible = true;
	}

	private class MouseHandler implements MouseListener {
		public void mouseClicked(MouseEvent event) {
		}

		public void mouseEntered(MouseEvent event) {
			// Entering with a mouse button held that was not pressed on this button is ignored, so
			// drags from elsewhere do not highlight it.
			if (!mArmed && event.getButton() != MouseEvent.NOBUTTON) {
				return;
			}
			mHovered = true;
			update();
		}

		public void mouseExited(MouseEvent event) {
			// Dragging out while pressed opens the popup at once instead of waiting for the timer.
			if (mArmed && mTimer.isRunning()) {
				mTimer.stop();
				setPopupMenuVisible();
			}
			mHovered = false;
			update();
		}

		public void mousePressed(MouseEvent event) {
			// A press while the menu is open does not restart the timer.
			if (mPopupVisible) {
				return;
			}
			mTimer.start();
			mAlternate = (event.getModifiersEx() & (InputEvent.ALT_DOWN_MASK)) == (InputEvent.ALT_DOWN_MASK);
			mArmed = true;
			update();
		}

		public void mouseReleased(MouseEvent event) {
			// A running timer means no popup has opened yet, so this is a short click, and it
			// fires only if the pointer is still over the button.
			if (mTimer.isRunning()) {
				mTimer.stop();
				if (mHovered && mArmed) {
					mModel.actionPerformed(new ActionEvent(event.getSource(), event.getID(),
							"pressed", mAlternate ? ActionEvent.ALT_MASK : 0));
				}
			}
			// While the popup is open the armed look is kept; the popup listener clears it on
			// close.
			if (!mPopupVisible)
				mArmed = false;
			update();
		}
	}

	/**
	 * Acts as a one-shot timer: overriding fireActionPerformed bypasses any listeners and stops
	 * the timer before opening the popup.
	 */
	private class PopupMenuTimer extends Timer {
		public PopupMenuTimer() {
			super(300, null);
		}

		protected void fireActionPerformed(ActionEvent event) {
			stop();
			setPopupMenuVisible();
		}
	}

	private class PopupMenuHandler implements PopupMenuListener {
		/**
		 * A cancel and a normal close both clear the popup and armed flags.
		 */
		public void popupMenuCanceled(PopupMenuEvent event) {
			mPopupVisible = false;
			mArmed = false;
			update();
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
			mPopupVisible = false;
			mArmed = false;
			update();

		}

		public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
		}
	}

	private class ObjectAction extends AbstractAction {
		private AB_IObject mObject;

		public ObjectAction(AB_IObject pObject) {
			super();

			mObject = pObject;

			putValue(Action.NAME, pObject.getDescription());
			putValue(Action.SMALL_ICON, pObject.getIcon());
			putValue(Action.SHORT_DESCRIPTION, pObject.getToolTip());
		}

		public void actionPerformed(ActionEvent event) {
			mObject.actionPerformed(event);
		}
	}
}
