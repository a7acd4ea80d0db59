/*
 * Builds a split toolbar button from two JButtons that share the same bounds. Each button clips
 * both its painting and its hit testing at one boundary, so the left area runs the model's action
 * and the right strip, widened by a 15-pixel empty border, opens a popup of sub-objects. A shared
 * Handler listens to both buttons' mice and models and mirrors rollover between them, so the
 * control lights up as one piece, and it holds the arrow part pressed while the popup is open.
 * When the popup closes, the Handler clears both models under a flag so its own change listener
 * ignores the reset.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.components.actionbar.AB_IObject;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class AB_TDefaultButton extends JToolBar {
	private MyButton iButton;
	private MyPopupTriggerButton iPopupTriggerButton;

	private AB_IObject iActionModel;
	private JPopupMenu iPopupMenu;

	private Handler iHandler;
	private Dimension iPreferredSize;
	/**
	 * Set only while resetButtonModels changes the models, so stateChanged ignores the events
	 * those changes fire.
	 */
	private boolean iIgnoreStateChanges = false;

	/**
	 * Loaded once and shared by every instance; it is painted only while the arrow part is rolled
	 * over.
	 */
	private final static Icon ARROW_ICON = BG_TImageIcon.LoadImageFor("arrow_down_w5");

	public AB_TDefaultButton(AB_IObject pActionModel) {
		setLayout(new MyLayout());
		setInheritsPopupMenu(true);
		setFloatable(false);
		setOpaque(false);
		setRollover(true);

		iActionModel = pActionModel;

		iPopupMenu = new JPopupMenu();

		// A null or empty description falls back to a localized placeholder for the main button
		// and both tooltips.
		String description = pActionModel.getDescription();
		if (description == null || description.length() == 0) {
			description = Loc.translate("tgf.txt.UNRESOLVED");
		}

		iButton = new MyButton(description, pActionModel.getSmallIcon());
		iButton.setInheritsPopupMenu(true);

		//determine preferred size from normal button
		Dimension dim = new JButton(description, iActionModel.getSmallIcon()).getPreferredSize();
		// The width is fixed at 137 whatever the text; only the height comes from the plain
		// button, which is never added to the toolbar.
		iPreferredSize = new Dimension(137, dim.height);

		iPopupTriggerButton = new MyPopupTriggerButton(pActionModel.getDescription(),
				pActionModel.getSmallIcon());
		iPopupTriggerButton.setInheritsPopupMenu(true);

		// MyLayout places both buttons on the same rectangle, so they overlap completely.
		add(iButton);
		add(iPopupTriggerButton);

		// Both buttons get the same base border plus 15 extra pixels on the right; that enlarged
		// right inset is the strip the arrow owns, and both contains overrides split the width
		// there.
		Border border = iButton.getBorder();
		iButton.setBorder(BorderFactory.createCompoundBorder(border, BorderFactory
				.createEmptyBorder(0, 0, 0, 15)));
		iPopupTriggerButton.setBorder(BorderFactory.createCompoundBorder(border, BorderFactory
				.createEmptyBorder(0, 0, 0, 15)));

		iButton.setToolTipText(description);
		iPopupTriggerButton.setToolTipText(description);

		iHandler = new Handler();

		// The one Handler serves both buttons and tells them apart by event source.
		iButton.addMouseListener(iHandler);
		iButton.getModel().addChangeListener(iHandler);
		iPopupTriggerButton.addMouseListener(iHandler);
		iPopupTriggerButton.getModel().addChangeListener(iHandler);

		iPopupMenu.addPopupMenuListener(iHandler);
	}

	@Override
	public Dimension getPreferredSize() {
		return iPreferredSize;
	}

	/**
	 * Rebuilds the menu on each opening so it reflects the model's current sub-objects; a null
	 * entry becomes a separator and every other entry becomes an item bound to it through
	 * ObjectAction. The menu opens below the whole toolbar, aligned with its left edge.
	 */
	private void setPopupMenuVisible() {
		iPopupMenu.removeAll();

		@SuppressWarnings("unchecked")
		List<AB_IObject> list = iActionModel.getSubObjects();
		for (AB_IObject object : list) {
			if (object == null) {
				iPopupMenu.addSeparator();
			} else {
				iPopupMenu.add(new ObjectAction(object));
			}
		}

		iPopupMenu.show(this, 0, getHeight());
	}

	private class Handler implements MouseListener, ChangeListener, PopupMenuListener {
		public void mouseClicked(MouseEvent e) {
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		public void mousePressed(MouseEvent e) {
			// Opening on press rather than release shows the menu while the button is still held;
			// since each contains claims only its own part, presses over the arrow strip go to the
			// trigger.
			if ((e.getSource() == iPopupTriggerButton) && e.getButton() == MouseEvent.BUTTON1) {
				setPopupMenuVisible();
			}
		}

		public void mouseReleased(MouseEvent e) {
			// The contains check drops releases after the pointer was dragged off the main part,
			// including onto the arrow strip, so only a press and release within the main part
			// runs the action. ALT held at release is passed on as ActionEvent.ALT_MASK.
			if (iButton == e.getSource() && iButton.contains(e.getX(), e.getY())
					&& (e.getButton() == MouseEvent.BUTTON1)) {
				boolean alternate = (e.getModifiersEx() & (InputEvent.ALT_DOWN_MASK)) == (InputEvent.ALT_DOWN_MASK);
				iActionModel.actionPerformed(new ActionEvent(e.getSource(), e.getID(), "pressed",
						alternate ? ActionEvent.ALT_MASK : 0));
			}
		}

		public void stateChanged(ChangeEvent e) {
			if (iIgnoreStateChanges) {
				return;
			}

			// Rollover on the main part is copied to the arrow part so that hovering either half
			// highlights the whole control.
			if (iButton.getModel() == e.getSource()) {
				if (iButton.getModel().isRollover() != iPopupTriggerButton.getModel().isRollover()) {
					iPopupTriggerButton.getModel().setRollover(iButton.getModel().isRollover());
				}
			} else if (iPopupTriggerButton.getModel() == e.getSource()) {
				// While the popup is open, the arrow part is kept armed, pressed and rolled over,
				// and the main part is highlighted but not pressed, so the open menu shows against
				// a held-down arrow even after the pointer moves away.
				if (iPopupMenu.isVisible()) {
					if (!iPopupTriggerButton.getModel().isArmed()) {
						iPopupTriggerButton.getModel().setArmed(true);
					}

					if (!iPopupTriggerButton.getModel().isPressed()) {
						iPopupTriggerButton.getModel().setPressed(true);
					}

					if (!iPopupTriggerButton.getModel().isRollover()) {
						iPopupTriggerButton.getModel().setRollover(true);
					}
					
					if(iButton.getModel().isPressed()) {
						iButton.getModel().setPressed(false);
					}

					if (!iButton.getModel().isRollover()) {
						iButton.getModel().setRollover(true);
					}
				} else {
					// With the popup closed, rollover flows back from the arrow part to the main
					// part.
					if (iButton.getModel().isRollover() != iPopupTriggerButton.getModel()
							.isRollover()) {
						iButton.getModel().setRollover(iPopupTriggerButton.getModel().isRollover());
					}
				}
			}

			// The two buttons overlap, so the whole toolbar is repainted to redraw both halves
			// together.
			repaint();
		}

		/**
		 * A cancel and a normal close both end in resetButtonModels.
		 */
		public void popupMenuCanceled(PopupMenuEvent e) {
			resetButtonModels();
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			resetButtonModels();
		}

		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		}

		/**
		 * Without the flag, each setter below would re-enter stateChanged, which presses the arrow
		 * part again while the popup still reports visible; one repaint follows once the flag is
		 * cleared.
		 */
		private void resetButtonModels() {
			iIgnoreStateChanges = true;

			iPopupTriggerButton.getModel().setArmed(false);
			iPopupTriggerButton.getModel().setPressed(false);
			iPopupTriggerButton.getModel().setRollover(false);

			iButton.getModel().setRollover(false);

			iIgnoreStateChanges = false;

			repaint();
		}
	}

	/**
	 * Left part of the split button; its hidden toolbar holding one separator is never shown as a
	 * child but is painted by hand as the divider while rolled over.
	 */
	private class MyButton extends JButton {
		private JToolBar iSeparator;

		public MyButton(String text, Icon icon) {
			super(text, icon);

			setFocusable(false);
			setHorizontalAlignment(SwingConstants.LEFT);
			setLayout(null);
			iSeparator = new JToolBar();
			iSeparator.setVisible(false);
			iSeparator.setFloatable(false);
			iSeparator.setOpaque(false);
			iSeparator.setBorderPainted(false);
			iSeparator.setBorder(BorderFactory.createEmptyBorder());
			iSeparator.addSeparator();
			add(iSeparator);
		}

		/**
		 * Claims only points up to width - insets.right + 3. For example, with a button 135 wide
		 * and a right inset of 20, x = 118 belongs here and x = 119 belongs to the trigger, which
		 * applies the opposite test at the same boundary.
		 */
		public boolean contains(int x, int y) {
			boolean contains = super.contains(x, y);
			if (contains) {
				Insets insets = getInsets();
				if (x > getWidth() - insets.right + 3) {
					contains = false;
				}
			}
			return contains;
		}

		public void paint(Graphics g) {
			Shape oldClip = g.getClip();
			Insets insets = getInsets();
			// Clipping at the same boundary leaves the arrow strip to the trigger button painted
			// on the same rectangle.
			g.clipRect(0, 0, getWidth() - insets.right + 3, getHeight());
			super.paint(g);
			if (getModel().isRollover()) {
				// The separator is 3 pixels wide and drawn from the start of the right inset, so
				// it fills exactly the 3 pixels between the inset edge and the clip boundary.
				iSeparator.setBounds(0, 0, 3, getHeight() + insets.top + insets.bottom);
				iSeparator.validate();

				Graphics2D g2d = (Graphics2D) g;
				AffineTransform oldTransform = g2d.getTransform();
				g2d.translate(getWidth() - insets.right, -insets.top);
				iSeparator.paint(g2d);
				g2d.setTransform(oldTransform);
			}
			g.setClip(oldClip);
		}
	}

	/**
	 * Right part of the split button; it paints and claims only the strip to the right of the
	 * boundary where the main part stops.
	 */
	private class MyPopupTriggerButton extends JButton {
		public MyPopupTriggerButton(String text, Icon icon) {
			super(text, icon);

			setFocusable(false);
			setHorizontalAlignment(SwingConstants.LEFT);
			setLayout(null);
		}

		public boolean contains(int x, int y) {
			boolean contains = super.contains(x, y);
			if (contains) {
				Insets insets = getInsets();
				if (x <= getWidth() - insets.right + 3) {
					contains = false;
				}
			}
			return contains;
		}

		public void paint(Graphics g) {
			Shape oldClip = g.getClip();
			Insets insets = getInsets();
			// The clip starts 3 pixels into the right inset and spans the rest of it, so the main
			// part's divider stays visible.
			g.clipRect(getWidth() - insets.right + 3, 0, insets.right - 3, getHeight());
			super.paint(g);

			if (getModel().isRollover()) {
				Graphics2D g2d = (Graphics2D) g;
				AffineTransform oldTransform = g2d.getTransform();
				g2d.translate(getWidth() - insets.right, -insets.top);
				// Centres the arrow in the right inset. After the first translate the origin sits
				// at the inset's left edge, so the icon lands at insets.right / 2 - iconWidth / 2
				// across and getHeight() / 2 - iconHeight / 2 down. With a 20-pixel inset and a
				// 6-pixel icon, that is 7 pixels into the inset.
				g2d.translate(insets.right / 2 - ARROW_ICON.getIconWidth() / 2, insets.top
						+ getHeight() / 2 - ARROW_ICON.getIconHeight() / 2);
				ARROW_ICON.paintIcon(this, g2d, 0, 0);
				g2d.setTransform(oldTransform);
			}
			g.setClip(oldClip);
		}
	}

	/**
	 * Stacks every child on the same rectangle, inset by one pixel on each side, which lets the
	 * two buttons overlap exactly; the size queries report the largest child in each dimension.
	 */
	private class MyLayout implements LayoutManager2 {
		public MyLayout() {
			super();
		}

		public void addLayoutComponent(Component comp, Object constraints) {
		}

		public float getLayoutAlignmentX(Container target) {
			return 0.5f;
		}

		public float getLayoutAlignmentY(Container target) {
			return 0.5f;
		}

		public void invalidateLayout(Container target) {
		}

		public Dimension maximumLayoutSize(Container target) {
			return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
		}

		public void addLayoutComponent(String name, Component comp) {
		}

		public void layoutContainer(Container parent) {
			Component[] components = parent.getComponents();
			for (Component comp : components) {
				comp.setBounds(1, 1, parent.getWidth() - 2, parent.getHeight() - 2);
			}
		}

		public Dimension minimumLayoutSize(Container parent) {
			int width = 0;
			int height = 0;
			Component[] components = parent.getComponents();
			for (Component comp : components) {
				Dimension dim = comp.getMinimumSize();
				if (dim != null) {
					width = Math.max(width, dim.width);
					height = Math.max(height, dim.height);
				}
			}
			return new Dimension(width, height);
		}

		public Dimension preferredLayoutSize(Container parent) {
			int width = 0;
			int height = 0;
			Component[] components = parent.getComponents();
			for (Component comp : components) {
				Dimension dim = comp.getPreferredSize();
				if (dim != null) {
					width = Math.max(width, dim.width);
					height = Math.max(height, dim.height);
				}
			}
			return new Dimension(width, height);
		}

		public void removeLayoutComponent(Component comp) {
		}
	}

	/**
	 * Menu action for one sub-object: its name, icon and tooltip are copied once when the menu is
	 * built, and choosing the item forwards the menu item's event to the sub-object.
	 */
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
