package com.ralletor.bg.core.server.ui.general;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.lang.reflect.Method;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Static helper methods extending SwingUtilities.
 */
public class BG_TSwingUtilities
{
	 /**
     * Sets the focus traversal keys of the table. When true, the table gets the traversal keys
     * of a freshly created JTable; otherwise it gets the default traversal keys of the
     * current keyboard focus manager.
     */
    public static void setManageFocusTraversalKeys(final JTable pTable, final boolean pValue)
    {
        if (pValue)
        {
            // use the defaults (see BasicJTableUI.installKeyboardActions):

            JTable t = new JTable();
            // A throwaway JTable is created only to read the traversal keys its UI installs.
            Set k = t.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
            Set l = t.getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS);

            pTable.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, k);
            pTable.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, l);
        }
        else
        {
            // use the defaults (see BasicJTableUI.uninstallKeyboardActions):

            pTable.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, 
                KeyboardFocusManager.getCurrentKeyboardFocusManager().getDefaultFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
            pTable.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, 
                KeyboardFocusManager.getCurrentKeyboardFocusManager().getDefaultFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));
        }
    }
    
    /**
     * Commits any pending edit of the component that has the focus in the given window.
     * @param pWindow Window
     */
    public static void commitWindow(final Window pWindow)
    {
        if (pWindow == null) return;

        // The permanent focus owner survives temporary focus changes, for example to a popup. It
        // is used only if it lies inside pWindow.
        Component fc = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
        
        if (fc != null && SwingUtilities.isDescendingFrom(fc, pWindow)) // sanity check
        {
            // The component is indeed from the same window.
        }
        else
        {
            // Use another method.
            fc = pWindow.getFocusOwner();
        }

        if (fc == null) return;

        // JTables:

        JTable t = (JTable)SwingUtilities.getAncestorOfClass(JTable.class, fc);
        if (t != null)
        {
            // stopCellEditing may refuse, for example on an invalid value. The edit then stays
            // pending and nothing else is tried.
            if (t.getCellEditor() != null) t.getCellEditor().stopCellEditing();
            return;
        }

        // JTrees:

        JTree j = (JTree)SwingUtilities.getAncestorOfClass(JTree.class, fc);
        if (j != null)
        {
            if (j.getCellEditor() != null) j.getCellEditor().stopCellEditing();
            return;
        }

        // JComboBoxes:

        JComboBox b = (JComboBox)SwingUtilities.getAncestorOfClass(JComboBox.class, fc);
        if (b != null)
        {
            // The text typed in an editable combo box becomes the selected item.
            if (b.getEditor() != null)
            {
                Object o = b.getEditor().getItem();
                b.getModel().setSelectedItem(o);
            }
            return;
        }

        // Metacomponents that are their own editors:

        try
        {
            // getMethod sees only public methods, such as JFormattedTextField.commitEdit. If the
            // method is missing or throws, control falls through to the focus simulation.
            Method m = (fc.getClass()).getMethod("commitEdit");
            m.invoke(fc);
            return;
        }
        catch (Exception ex) {}

        // Default editing components:

        FocusEvent gainFocusEvent = new FocusEvent(fc, FocusEvent.FOCUS_GAINED);
        // Firing focus lost and then gained runs any listener that commits on focus loss, while
        // the component ends in its focused state.
        FocusEvent loseFocusEvent = new FocusEvent(fc, FocusEvent.FOCUS_LOST);

        // Simulate a loss and regain of focus through Component.processEvent().
        try
        {
            Class clazz = Class.forName("java.awt.Component");
            Method m = clazz.getDeclaredMethod("processEvent",
                new Class[] { AWTEvent.class });
            // If reflective access is refused, the catch below notifies the listeners directly
            // instead.
            m.setAccessible(true); // processEvent is protected
            m.invoke(fc, new Object[] { loseFocusEvent });
            m.invoke(fc, new Object[] { gainFocusEvent });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();

            // fall back to notifying the focus listeners directly
            FocusListener[] l = fc.getFocusListeners();
            // Listeners are called from last to first. Each gets focus lost and then focus gained
            // before the next one is called.
            for (int i = l.length - 1; i >= 0; --i) // reverse order
            {
                l[i].focusLost(loseFocusEvent);
                l[i].focusGained(gainFocusEvent);
            }
        }
    }
	
    /**
     * Returns the widest preferred width of the header, an empty cell and all cells of the column.
     */
    public static int getPreferredColumnWidth(final JTable pTable, final int pColumn)
    {
    	TableColumn col = pTable.getColumnModel().getColumn(pColumn);
    	int valueWidth = 0;

    	TableCellRenderer headerRenderer = col.getHeaderRenderer();
    	// Only a renderer set on the column is measured. With none, the header adds 0 to the
    	// width.
    	if (headerRenderer != null)
    	{
    		Component comp = headerRenderer.getTableCellRendererComponent(pTable, col.getHeaderValue(), false, false,0,0);
    		valueWidth = comp.getPreferredSize().width;
    	}

    	// width of an empty cell, then the maximum width of all the cells
		TableCellRenderer r=pTable.getCellRenderer(0,pColumn);
		Component c=r.getTableCellRendererComponent(pTable, null, false, false, 0, pColumn);
		int a= c.getPreferredSize().width;   
		
		a = Math.max(valueWidth, a);

    	// Every row is rendered, so the cost grows with the row count.
    	for (int i = 0, c1 = pTable.getRowCount() ; i < c1 ; i++)
    	{
    		r=pTable.getCellRenderer(i, pColumn);
    		c=r.getTableCellRendererComponent(pTable, pTable.getValueAt(i, pColumn), 
    				false, false, i, pColumn);
    		a = Math.max(a, c.getPreferredSize().width);
    	}
    	return a;

    }
    
	/**
	 * 
	 * @param pGC GraphicsConfiguration
	 * @return boolean
	 */
	public static boolean isPerpixelTranslucencySupported(final GraphicsConfiguration pGC)
	{
		boolean result = false;
		try
		{
			// Any failure, including an unsupported device, is printed and reported as false.
			boolean perPixelSupported = pGC.getDevice().isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT);
			boolean translucencyCapable = pGC.isTranslucencyCapable();
            result = perPixelSupported && translucencyCapable;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 
	 * @param pWindow Window
	 * @param pOpacity float
	 */
	public static void setWindowOpacity(final Window pWindow, final float pOpacity)
	{
		try
		{
			pWindow.setOpacity(pOpacity);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * @param pWindow Window
	 * @param pOpaque boolean
	 */
	public static void setWindowOpaque(final Window pWindow, final boolean pOpaque)
	{
		try
		{
			if(pWindow instanceof JDialog) {
				((JDialog)pWindow).getRootPane().putClientProperty("apple.awt.draggableWindowBackground", pOpaque);
			}
			else if(pWindow instanceof JFrame) {
				((JFrame) pWindow).getRootPane().putClientProperty("apple.awt.draggableWindowBackground", pOpaque);
			}
			// null lets the window inherit its background again. A fully transparent colour makes
			// it non-opaque. If the platform refuses, the exception is printed, but the client
			// property above stays set.
			pWindow.setBackground(pOpaque ? null : new Color(0,0,0,0));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void setWindowLocationRelativeTo(final Window pWindow, final Component pComponent)
	{
		Dimension windowSize = pWindow.getSize();

		// The screen is taken from the component, then the window, then its owner, and finally the
		// toolkit's screen size at the origin.
		GraphicsConfiguration gc = null;
		if (pComponent != null) gc = pComponent.getGraphicsConfiguration();
		if (gc == null) gc = pWindow.getGraphicsConfiguration();
		if (gc == null)
		{
			// look at the owner
			Window owner = pWindow.getOwner();
			if (owner != null) gc = owner.getGraphicsConfiguration();
		}
		if (gc != null)
		{
			Rectangle gcBounds = gc.getBounds();   // Returns the bounds of the GraphicsConfiguration
			Dimension screenSize = gcBounds.getSize();  // bounds of the current screen
			// The window is centered horizontally and placed at a quarter of the free height.
			// Example: screen 1920x1080 and window 800x600 give (560, 120) plus the screen origin.
			// Math.max pins a window larger than the screen to the top-left corner.
			pWindow.setLocation((Math.max(0, screenSize.width - windowSize.width) / 2) + (int)gcBounds.getX(), 
				(Math.max(0, screenSize.height - windowSize.height) / 4) + (int)gcBounds.getY());	// upper 1 of 4
		}
		else
		{
			Dimension screenSize = pWindow.getToolkit().getScreenSize();
			pWindow.setLocation(Math.max(0, screenSize.width - windowSize.width) / 2, Math.max(0, screenSize.height - windowSize.height) / 4);	// upper 1 of 4
		}
	}
	
	/**
	 * Sets the location of the specified window, accounting for the location of the
	 * screen upon which the window will appear.
	 * <p>
	 * On Mac OS X the location is used as given. Elsewhere, the screen containing the
	 * given point is determined; if the window would extend beyond an edge of that
	 * screen, it is moved back along that edge so that it stays on the screen where possible.
	 * 
	 * @param pWindow the window to move
	 * @param pLocation the desired location
	 */
	public static void setWindowLocation(final Window pWindow, final Point pLocation) {
		if (BG_TSystem.MAC_OS_X) pWindow.setLocation(pLocation);
		else {
			// change the instance of the point, just in case...
			Point point = new Point(pLocation);
			
			// The screen is the one containing the requested top-left point. A point on no screen
			// uses the default screen size at the origin.
			final Rectangle screen = getScreenBounds(point);
			Dimension size = pWindow.getSize();
			
			// remove this screen's offset from the location
			point.x -= screen.x;
			point.y -= screen.y;
			
			// if window would be off the screen to the west:
			if (point.x < 0) {
				// force window to be on screen
				point.x = 0;
			}
			// or, if window would be off the screen to the east:
			else if ((point.x + size.width) > screen.width) point.x = Math.max(0, screen.width - size.width);
			
			// if window would be off the screen to the north:
			if (point.y < 0) {
				// force window to be on screen
				point.y = 0;
			}
			// or, if window would be off the screen to the south:
			else if ((point.y + size.height) > screen.height) point.y = Math.max(0, screen.height - size.height);
			
			// add this screen's offset back to the location
			point.x += screen.x;
			point.y += screen.y;
			
			// set the location
			pWindow.setLocation(point);
		}
	}
	
	/**
	 * Restores the size and location of a specified frame. A frame that is not maximized
	 * gets the normal state, the given size and the given location; a maximized frame is
	 * placed at the given location, sized and then maximized.
	 *
	 * @param pFrame the frame whose size and/or location is to be restored.
	 * @param pLocation the location to use for this frame or <tt>null</tt>
	 * @param pSize the size to use for this frame or <tt>null</tt>
	 * @param pMaximized whether the frame is maximized
	 */
	public static void restoreFrameLocationAndSize(
			final Frame pFrame,
			final Point pLocation,
			final Dimension pSize,
			final boolean pMaximized) {
		
		// Only a missing or small size is logged. Nothing is changed.
		if (pSize == null || pSize.width < 200 || pSize.height < 200) {
			System.out.println("restoring size: " + pLocation + "," + pSize + "," + pMaximized);
		}
		
		if (!pMaximized) {
			// frame is NOT maximized; set state to NORMAL
			pFrame.setExtendedState(Frame.NORMAL);
			if (pSize != null) {
				// setWindowLocation clamps using the current window size, so the size has to be
				// applied first.
				pFrame.setSize(pSize);	// first, initialize size- BEFORE setting location
				if (BG_TSystem.MAC_OS_X && !BG_TSystem.JRE6) {
					// wait until resizing is done before continuing
					waitUntilSized(pFrame, pSize);
				}
			}
			if (pLocation != null) setWindowLocation(pFrame, pLocation);				// then set location
		} else {
			if (pLocation != null) pFrame.setLocation(pLocation);		// set location before resize
			// Where maximizing is animated, the frame is first sized to the whole screen
			// containing the location, or the one at (0,0) when there is none. Otherwise it takes
			// its preferred size.
			if (isSetExtendedStateAnimated()) {
				Point location = pLocation;
				if (location == null) location = new Point(0, 0);
				pFrame.setSize(getScreenBounds(location).getSize());
			} else {
				pFrame.setSize(pFrame.getPreferredSize());
			}
			pFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
		}
	}

	public static KeyStroke getRefreshKeyStroke() {
		// The menu shortcut mask is Command on Mac OS X and Ctrl elsewhere.
		if (BG_TSystem.MAC_OS_X) return KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		return KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
	}
	
	/**
	 * Similar to {@link #getRefreshKeyStroke()}. This is CTRL_R on Windows.
	 * @return the alternate refresh keystroke, or null on other systems
	 */
	public static KeyStroke getAlternateRefreshKeyStroke() {
		if (BG_TSystem.WINDOWS) return KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		return null;
	}
	
	public static KeyStroke getAlternateDeleteKeyStroke() {
		if (BG_TSystem.MAC_OS_X) return KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		return null;
	}
	
	/**
	 * The point is relative to pComponent. The popup goes below the component if it fits entirely
	 * on that screen, otherwise directly above it.
	 */
	public static Point getPopupLocation(final Component pComponent, final JPopupMenu pPopupMenu) {
		GraphicsConfiguration gc = null;
		if (pComponent != null) gc = pComponent.getGraphicsConfiguration();
		if (gc != null) {
			try {
                Rectangle gcBounds = gc.getBounds();  // bounds of the current screen
                Point proposedUpperLeft = new Point(0, pComponent.getHeight());
                SwingUtilities.convertPointToScreen(proposedUpperLeft, pComponent);
                
                Dimension popupSize = pPopupMenu.getPreferredSize();
                Rectangle popupBounds = new Rectangle(proposedUpperLeft, popupSize);
                if (gcBounds.contains(popupBounds)) return new Point(0, pComponent.getHeight());
                return new Point(0, -popupSize.height);
			} catch (Exception e) {
				e.printStackTrace();
				return new Point(0, pComponent.getHeight());
			}
		} else return new Point(0, pComponent.getHeight());
	}
	
	/**
	 * Scales a pixel value by the "Desktop.scale" UI property, if it is set.
	 * 	 e.g. x*toPixel(10)+y
	 * @param pValue the value in unscaled pixels
	 * @return the scaled value
	 */
	public static int toPixels(final int pValue) {
		// The property must be a Number. The result is truncated: a scale of 1.25 turns 3 into 3.
		Number dpiToPixels = (Number)UIManager.get("Desktop.scale");
		if (dpiToPixels==null) return pValue;
		else {
			return (int)(pValue*dpiToPixels.doubleValue());
		}
	}
	
	/**
	 * The factor is computed only on Mac OS X. A component without graphics yields 1.0.
	 */
	public static double getScaleFactor(final Component pComponent) {
		double result = 1.0;
		if(BG_TSystem.MAC_OS_X)	{
			if (pComponent==null) result=1.0;
			else result = getScaleFactor(pComponent.getGraphics());
		}
		return result;
	}

	public static double getScaleFactor(final Graphics graphics) {
		double result = 1.0;
		if(BG_TSystem.MAC_OS_X && (graphics instanceof Graphics2D))
		{
			Graphics2D g = (Graphics2D)graphics;
			// The X scale of the font render transform, for example 2.0 on a double-density
			// display.
			result = g.getFontRenderContext().getTransform().getScaleX();
		}
		return result;
	}

	/**
	 * Packs a scrollable window (i.e. containing some kind of JScrollPane) based 
	 * on its preferred size and the monitor where it appears.
	 * @param pWindow The window to pack.
	 */
	public static void packScrollableWindow(final Window pWindow) {
		packScrollableWindowRelativeTo(pWindow, null);
	}
	
	public static String getMonospacedFontName() {
		if (BG_TSystem.MAC_OS_X) return java.awt.Font.MONOSPACED;
		return java.awt.Font.MONOSPACED;
	}

	/**
	 * Packs a scrollable window (i.e. containing some kind of JScrollPane) based 
	 * on its preferred size and the monitor where it appears. The height is limited
	 * to four fifths of that monitor's height.
	 * @param pWindow The window to pack.
	 * @param pComponent component whose monitor is used
	 */
	public static void packScrollableWindowRelativeTo(final Window pWindow, final Component pComponent) {
		// The window is packed first. The height is capped only if a screen is found through the
		// component or the owner. Example: a 1080-pixel screen caps it at 864.
		pWindow.pack();
		GraphicsConfiguration gc = null;
		if (pComponent != null) gc = pComponent.getGraphicsConfiguration();
		if (gc == null) {
			// look at the owner
			Window owner = pWindow.getOwner();
			if (owner != null) gc = owner.getGraphicsConfiguration();
		}
		if (gc != null) {
			Dimension preferredSize = pWindow.getPreferredSize();
			int preferredHeight = Math.min(preferredSize.height, gc.getBounds().height * 4 / 5);
			pWindow.setSize(preferredSize.width, preferredHeight);
		}
	}
	
	static Dimension getPackedSize(final Window pWindow) {
		Dimension preferredSize = pWindow.getPreferredSize();
		Dimension minimumSize = pWindow.getMinimumSize();
		// Each dimension is the larger of the preferred and minimum values.
		preferredSize.width = Math.max(preferredSize.width, minimumSize.width);
		preferredSize.height = Math.max(preferredSize.height, minimumSize.height);
		return preferredSize;
	}
	
	/**
	 * On Mac OS X (not on JRE 6), polls the window for up to 100 ms until its height,
	 * after having differed from the requested height, reaches it.
	 */
	static void waitUntilSized(final Window pWindow, final Dimension pSize) {
		// The loop waits for the height to change and then to match. If it never differs, all 100
		// one-millisecond sleeps run and a message is printed. An interrupt is printed and the
		// loop continues.
		if (BG_TSystem.MAC_OS_X && !BG_TSystem.JRE6) {
			boolean sizeDiffered = false;
			for (int checkCnt = 0; checkCnt < 100; checkCnt++) {
				if (pWindow.getSize().height != pSize.height) {
					if (!sizeDiffered) sizeDiffered = true;
				} else if (sizeDiffered) {
					break;
				}
				
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (!sizeDiffered) System.out.println("Waited 100 ms after resize.");
		}
	}

	/**
	 * Not instantiable.
	 */
	private BG_TSwingUtilities() {
		// do nothing
	}

	/**
	 * Finds the bounds of the screen that contains the specified point, or returns the default screen size.
	 * @param pPoint the point
	 * @return Rectangle bounds of the screen (monitor) containing the specified point.
	 */
	private static Rectangle getScreenBounds(final Point pPoint) {
		final GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		for (int dInd = 0; dInd < devices.length; dInd++) {
			final GraphicsDevice device = devices[dInd];
			GraphicsConfiguration[] config = device.getConfigurations();
			for (int cInd = 0; cInd < config.length; cInd++) {
				Rectangle bounds = config[cInd].getBounds();
				// The first configuration containing the point wins.
				if (bounds.contains(pPoint)) return bounds;
			}
		}
		return new Rectangle(new Point(0, 0), Toolkit.getDefaultToolkit().getScreenSize());
	}

	private static boolean isSetExtendedStateAnimated() {
		// Versions that do not start with "1.5." or "1.6.", such as "11", count as animated.
		return BG_TSystem.MAC_OS_X && !System.getProperty("java.version").startsWith("1.6.") && !System.getProperty("java.version").startsWith("1.5.");
	}
}
