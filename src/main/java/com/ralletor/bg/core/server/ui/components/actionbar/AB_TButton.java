/*
 * Action bar button that shows an object's icon and formatted description, runs the object's
 * action when clicked, and, for objects with sub objects, offers a drop arrow that opens a menu of
 * them. The arrow icon appears on hover and stays while the menu is open, tracked by iPopupOpened
 * through setPopupOpened. The menu is a popup whose items live in a one-column panel inside a
 * scroll pane, capped to the usable screen height. Each item forwards its click to its sub object,
 * adding the Alt modifier when Alt was held on the arrow click.
 */
package com.ralletor.bg.core.server.ui.components.actionbar;

import com.ralletor.bg.core.server.ui.general.BG_TDropButton;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuItemUI;
import javax.swing.plaf.basic.BasicSeparatorUI;

/**
 * ActionBar button.
 */

public class AB_TButton extends BG_TDropButton {
	/**
	 * Size of the main button. The whole button, sTotalSize, is 13 pixels wider and is returned as
	 * both preferred and maximum size.
	 */
	private static final Dimension sMainButtonSize;
	public static final Dimension sTotalSize;
	
	static {
		sMainButtonSize = new Dimension(120, 37);
		sTotalSize = new Dimension(133, 37);
	}
	
	private AB_IObject iObject;
	private ActionHandler iAL;
	private MouseHandler iML;
	private boolean iPopupOpened = false;
	
	/**
	 * Creates a new instance of AB_TButton
	 */
	
	public AB_TButton(AB_IObject object) {
		// getAdvancedDescription returns Object, so the Object overload of formatDescription is
		// chosen. The last argument passes whether the object has sub objects.
		super(
			formatDescription(object.getAdvancedDescription()),
			object.getIcon(),
			sMainButtonSize,
			object.containsSubObjects());
		// With no popup menu of its own, this button uses its parent's popup menu, and so does the
		// main button.
		this.setInheritsPopupMenu(true);
		
		this.iObject = object;
		this.iML = new MouseHandler();
		this.iAL = new ActionHandler();
		
		// The same mouse handler serves the main and arrow buttons and tells them apart by event
		// source.
		this.GetMainButton().addActionListener(iAL);
		this.GetMainButton().addMouseListener(iML);
		
		this.GetMainButton().setHorizontalTextPosition(SwingConstants.RIGHT);
		this.GetMainButton().setVerticalTextPosition(SwingConstants.CENTER);
		this.GetMainButton().setVerticalAlignment(SwingConstants.CENTER);
		this.GetMainButton().setHorizontalAlignment(SwingConstants.LEFT);
		this.GetMainButton().setToolTipText(object.getToolTip());
		this.GetMainButton().setIconTextGap(10);
		this.GetMainButton().setMargin(new Insets(0, 0, 0, 0));
		// Stores the object under the key "AB_IObject" on the main button.
		this.GetMainButton().putClientProperty("AB_IObject", this.iObject);
		this.GetMainButton().setInheritsPopupMenu(true);
		
		// The arrow button can be null, so each use checks for it.
		if (this.GetArrowButton() != null) {
			this.GetArrowButton().setVerticalAlignment(SwingConstants.TOP);
			this.GetArrowButton().addMouseListener(iML);
			this.GetArrowButton().setMargin(new Insets(7, 0, 0, 0));
			// Hidden until the pointer enters; mouseEntered shows it.
			this.GetArrowButton().setIcon(null);
		}
	}
	
	/**
	 * Keeps a local copy of the state, so mouseExited can leave the arrow visible while the menu
	 * is open.
	 */
	@Override
	public void setPopupOpened(boolean opened) {
		super.setPopupOpened(opened);
		this.iPopupOpened = opened;
	}
	
	@Override
	public Dimension getPreferredSize() {
		return sTotalSize;
	}
	
	@Override
	public Dimension getMaximumSize() {
		return sTotalSize;
	}
	
	/**
	 * Wraps plain text in html tags so the label renders it as HTML; for example, "Save all"
	 * becomes "<html>Save all</html>". Null, and text already starting with "<html>", are returned
	 * as they are.
	 */
	private static String formatDescription(String objectDescription) {
		if (objectDescription != null && !objectDescription.startsWith("<html>")) {
			StringBuffer sbItem = new StringBuffer();
			sbItem.append("<html>");
			sbItem.append(objectDescription);
			sbItem.append("</html>");
			return sbItem.toString();
		}
		
		return objectDescription;
	}
	
	/**
	 * Formats a string, a label's text in place, or each element of an array recursively into a
	 * new array; any other value passes through.
	 */
	private static Object formatDescription(Object objectDescription) {
		if (objectDescription instanceof String) {
			return formatDescription((String) objectDescription);
		}
		else if (objectDescription instanceof JLabel) {
			JLabel label = (JLabel) objectDescription;
			String text = label.getText();
			
			// Changes the given label itself, not a copy.
			label.setText(formatDescription(text));
			
			return label;
		}
		else if (objectDescription instanceof Object[]) {
			Object[] hDescriptions = (Object[]) objectDescription;
			Object[] hNewDescriptions = new Object[hDescriptions.length];
			
			int i = 0;
			
			for (Object hDescription : hDescriptions) {
				hNewDescriptions[i++] = formatDescription(hDescription);
			}
			
			return hNewDescriptions;
		}
		else {
			return objectDescription;
		}
	}
	
	// <editor-fold defaultstate="collapsed" desc=" Mouse and Action handling ">
	
	private class MouseHandler extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// Alt held on the arrow click is passed to every item, and from the items to the sub
			// objects' actions.
			if (e.getSource() == GetArrowButton()) {
				boolean altPressed = false;
				if ((e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) == InputEvent.ALT_DOWN_MASK) {
					altPressed = true;
				}
				
				List<AB_IObject> subObjects = AB_TButton.this.iObject.getSubObjects();
				
				// No menu opens for null or empty sub objects.
				if (subObjects == null || subObjects.size() == 0) {
					return;
				}
				
				// scrollable pop up menu
				ScrollablePopupMenu menu = new ScrollablePopupMenu();
				
				// The menu is built fresh on each click, in sub object order.
				for (AB_IObject subObject : subObjects) {
					menu.add(subObject, altPressed);
				}
				
				// Opens at the click point, relative to the arrow button.
				menu.show((Component) e.getSource(), e.getX(), e.getY());
			}
			else if (e.getSource() != GetMainButton()) {
				if (GetArrowButton() != null) {
					GetArrowButton().setIcon(null);
				}
			}
		}
		
		@Override
		public void mouseEntered(MouseEvent e) {
			// Shows the arrow only while this button is enabled.
			if (AB_TButton.super.isEnabled() && GetArrowButton() != null) {
				GetArrowButton().setIcon(BG_TImageIcon.LoadImageFor("arrow_down_w5"));
			}
		}
		
		@Override
		public void mouseExited(MouseEvent e) {
			// While the menu is open the arrow stays visible; setVisible(false) on the menu clears
			// it.
			if (!AB_TButton.this.iPopupOpened && GetArrowButton() != null) {
				GetArrowButton().setIcon(null);
			}
		}
	}
	
	/**
	 * Forwards main button clicks to the object unchanged.
	 */
	private class ActionHandler implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			AB_TButton.this.iObject.actionPerformed(e);
		}
	}
	
	/**
	 * A popup menu whose items are laid out in a single-column grid inside a
	 * scroll pane, so long menus can scroll.
	 */
	private class ScrollablePopupMenu extends JPopupMenu implements ActionListener {
		/**
		 * Holds the items and survives initialize, which replaces only the scroll pane.
		 */
		private JPanel iPanelMenus = new JPanel();
		private JScrollPane iScrollPane = null;
		private Frame iFrame = null;
		
		public ScrollablePopupMenu() {
			super();
			setLayout(new BorderLayout());
			this.iPanelMenus.setLayout(new GridLayout(0, 1));
			this.iPanelMenus.setBackground(UIManager.getColor("MenuItem.background"));
			initialize();
		}
		
		/**
		 * Replaces the previous scroll pane with a new one wrapping the item panel. Its height is
		 * capped to the screen minus its insets and 4 pixels; for a 1080-pixel screen with insets
		 * of 25 and 40, the cap is 1011.
		 */
		private void initialize() {
			removeAll();
			iScrollPane = new JScrollPane();
			iScrollPane.setViewportView(this.iPanelMenus);
			iScrollPane.setBorder(null);
			Frame frame = getFrame();
			// limit the height to the usable screen area
			Insets screen = getToolkit().getScreenInsets(frame.getGraphicsConfiguration());
			iScrollPane.setMaximumSize(
				new Dimension(
					iScrollPane.getMaximumSize().width,
					getToolkit().getScreenSize().height - screen.top - screen.bottom - 4));
			super.add(iScrollPane, BorderLayout.CENTER);
		}
		
		/**
		 * Finds the first JFrame among the open frames once and caches it; it is used only for the
		 * screen insets.
		 */
		private Frame getFrame() {
			if (this.iFrame == null) {
				for (Frame frame : Frame.getFrames()) {
					if (frame instanceof JFrame) {
						this.iFrame = frame;
						break;
					}
				}
			}
			
			return this.iFrame;
		}
		
		// before showing the menu set bounds of it based on the its preferred
		// size and the invoker.
		@Override
		public void show(Component invoker, int x, int y) {
			// Rebuilds the scroll pane, then sizes it. When the items are taller than the cap,
			// room is added for the vertical scroll bar and the popup is fixed to the cap less 20
			// pixels; otherwise pack sizes it to fit. Example: items 200 wide and a scroll bar 15
			// wide give a scroll pane 235 wide and a popup 255 wide.
			initialize();
			this.iPanelMenus.validate();
			int maxHeight = this.iScrollPane.getMaximumSize().height;
			int prefHeight = this.iPanelMenus.getPreferredSize().height;
			int sizeV = 0;
			
			if (maxHeight < prefHeight) {
				sizeV = iScrollPane.getVerticalScrollBar().getPreferredSize().width;
			}
			
			this.iScrollPane.setPreferredSize(
				new Dimension(
					iScrollPane.getPreferredSize().width + sizeV + 20,
					iScrollPane.getPreferredSize().height));
			pack();
			setInvoker(invoker);
			
			if (sizeV != 0) {
				setPopupSize(
					new Dimension(
						(this.iScrollPane.getPreferredSize().width + 20),
						(this.iScrollPane.getMaximumSize().height - 20)));
			}
			
			Point pt = invoker.getLocationOnScreen();
			// Places the popup at the invoker's screen position plus the click offset.
			setLocation((int) pt.getX() + x, (int) pt.getY() + y);
			setVisible(true);
		}
		
		/**
		 * Reports the state to the button and, on close, clears the pressed look and hides the
		 * arrow.
		 */
		@Override
		public void setVisible(boolean d) {
			super.setVisible(d);
			
			AB_TButton.this.setPopupOpened(d);
			
			if (!d) {
				GetMainButton().setBorderPainted(false);
				GetMainButton().setContentAreaFilled(false);
				
				if (GetArrowButton() != null) {
					GetArrowButton().setBorderPainted(false);
					GetArrowButton().setContentAreaFilled(false);
					GetArrowButton().setIcon(null);
				}
			}
		}
		
		// implements actionPerformed defined in ActionListener
		@Override
		public void actionPerformed(ActionEvent e) {
			// does nothing all job will be done by listeners that adds to each item
		}
		
		/**
		 * Items go into the panel, not into the popup itself.
		 */
		public void add(AB_IObject object, boolean altPressed) {
			PopupMenuItem item = new PopupMenuItem(object, altPressed);
			this.iPanelMenus.add(item);
			// remove Action Listener
			item.removeActionListener(this);
		}
		
		/**
		 * Returns the items rather than the scroll pane, so callers see the menu entries.
		 */
		@Override
		public Component[] getComponents() {
			return this.iPanelMenus.getComponents();
		}
		
		/**
		 * Separators also go into the item panel.
		 */
		@Override
		public void addSeparator() {
			this.iPanelMenus.add(new ABSeperator());
		}
		
		/**
		 * Menu entry showing the sub object's description and icon. It listens to itself and
		 * passes clicks to the sub object.
		 */
		private class PopupMenuItem extends JMenuItem implements ActionListener {
			public final Color MENUITEM_BG_COLOR = UIManager.getColor("MenuItem.background");
			public final Color MENUITEM_FG_COLOR = UIManager.getColor("MenuItem.foreground");
			private AB_IObject iObj;
			private boolean iAltPressed = false;
			
			PopupMenuItem(AB_IObject obj, boolean altPressed) {
				super(obj.getDescription(), obj.getIcon());
				this.iAltPressed = altPressed;
				this.iObj = obj;
				this.setToolTipText(obj.getToolTip());
				this.addActionListener(this);
				this.addMouseListener(getMouseAdapter());
				this.setUI(new PopupMenuItemUI());
			}
			
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Rebuilds the event with ALT_MASK as its modifiers, keeping the source, id and
				// command.
				if (this.iAltPressed) {
					this.iObj.actionPerformed(
						new ActionEvent(
							evt.getSource(),
							evt.getID(),
							evt.getActionCommand(),
							ActionEvent.ALT_MASK));
				}
				else {
					this.iObj.actionPerformed(evt);
				}
				
				// Restores the flat look of the button after a choice.
				GetMainButton().setBorderPainted(false);
				GetMainButton().setContentAreaFilled(false);
				
				if (GetArrowButton() != null) {
					GetArrowButton().setBorderPainted(false);
					GetArrowButton().setContentAreaFilled(false);
				}
			}
			
			private class PopupMenuItemUI extends BasicMenuItemUI {
				/**
				 * Builds the selection path by matching the enclosing popup instead of the item's
				 * parent, which is the inner panel. Example: the path [popup] becomes [popup,
				 * item], and [popup, other item] is cut after the popup and becomes [popup, item].
				 * With no popup on the path, i ends at -1 and the result is [item].
				 */
				@Override
				public MenuElement[] getPath() {
					MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
					int pathLength = path.length;
					
					if (pathLength == 0) {
						return new MenuElement[0];
					}
					
					MenuElement[] newPath;
					
					// If the last jc is a menu, then we simply need to append ourselves
					if (path[pathLength - 1].getComponent() == ScrollablePopupMenu.this) {
						newPath = new MenuElement[pathLength + 1];
						System.arraycopy(path, 0, newPath, 0, pathLength);
						newPath[pathLength] = menuItem; // this is me.
					}
					// Otherwise cut the path after this menu and append ourselves
					else {
						int i;
						
						for (i = path.length - 1; i >= 0; i--) {
							if (path[i].getComponent() == ScrollablePopupMenu.this) {
								break;
							}
						}
						
						newPath = new MenuElement[i + 2];
						System.arraycopy(path, 0, newPath, 0, i + 1);
						newPath[i + 1] = menuItem; // this is me.
					}
					
					return newPath;
				}
			}
			
			/**
			 * Pressing an item resets its colors to the menu item defaults.
			 */
			private MouseAdapter getMouseAdapter() {
				return new MouseAdapter() {
					@Override
					public void mousePressed(MouseEvent e) {
						setMenuItemDefaultColors();
					}
					
					@Override
					public void mouseEntered(MouseEvent e) {
						System.out.println("mouse entered: " + PopupMenuItem.this.iObj.getDescription());
					}
					
					@Override
					public void mouseExited(MouseEvent e) {
					}
				};
			}
			
			private void setMenuItemDefaultColors() {
				setBackground(MENUITEM_BG_COLOR);
				setForeground(MENUITEM_FG_COLOR);
			}
		}
	}
	// </editor-fold>
	
	private static class ABSeperator extends JSeparator {
		/**
		 * Installs a custom separator painter.
		 */
		ABSeperator() {
			setUI(ABBasicSeparatorUI.createUI(this));
		}
		
		private static class ABBasicSeparatorUI extends BasicSeparatorUI {
			public static ComponentUI createUI(JComponent c) {
				return new ABBasicSeparatorUI();
			}
			
			/**
			 * Draws a two-line groove, first in the foreground colour and then in the background
			 * colour: at x 0 and 1 when vertical, and at y 7 and 8 across the width when
			 * horizontal.
			 */
			@Override
			public void paint(Graphics g, JComponent c) {
				Dimension size = c.getSize();
				
				if (((JSeparator) c).getOrientation() == SwingConstants.VERTICAL) {
					g.setColor(c.getForeground());
					g.drawLine(0, 0, 0, size.height);
					g.setColor(c.getBackground());
					g.drawLine(1, 0, 1, size.height);
				}
				else {
					g.setColor(c.getForeground());
					g.drawLine(0, 7, size.width, 7);
					g.setColor(c.getBackground());
					g.drawLine(0, 8, size.width, 8);
				}
			}
		}
	}
	
}
