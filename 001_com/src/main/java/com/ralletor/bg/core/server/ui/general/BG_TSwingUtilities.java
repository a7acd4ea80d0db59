package com.ralletor.bg.core.server.ui.general;

import java.awt.AWTEvent;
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
import java.awt.geom.AffineTransform;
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
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Miscellaneous Swing utilities.
 */
public class BG_TSwingUtilities {

    /**
     * Both fields are null when com.sun.awt.AWTUtilities cannot be loaded. Every translucency
     * helper below checks sAWTUtilitiesClass first and then does nothing or returns false.
     */
    private static final Class<?> sAWTUtilitiesClass;
    private static final Class<?> sTranslucencyClass;
    
    static {
        Class utilsClass = null;
        Class translucencyClass = null;
        // Both lookups share one try block, so if either class is missing both fields end up null.
        // sTranslucencyClass is therefore never null while sAWTUtilitiesClass is set.
        try {
            utilsClass = Class.forName("com.sun.awt.AWTUtilities");
            translucencyClass = Class.forName("com.sun.awt.AWTUtilities$Translucency");
        } catch (Throwable ex) {
            utilsClass = null;
            translucencyClass = null;
        } finally {
            // The fields are assigned in finally so that each final field gets exactly one value
            // on every path.
            sAWTUtilitiesClass = utilsClass;
            sTranslucencyClass = translucencyClass;
        }
    }

    /**
    Sets the forward and backward focus traversal keys of the table.
    
    @param table The table to change.
    @param useTableDefaults <code>true</code> to use the table's default
    keys, or <code>false</code> to use the application's default keys.
    */ 
    public static void setManageFocusTraversalKeys(JTable table, boolean useTableDefaults) {
        if (useTableDefaults) {
        	// A freshly built JTable supplies the table's own default key sets, because the given
        	// table may already have replaced its sets.
        	JTable defaultTable = new JTable();
			Set forwardKeys = defaultTable.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
			Set backwardKeys = defaultTable.getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS);
			table.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, forwardKeys);
			table.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, backwardKeys);
        } else {
            // Uses the focus manager's global defaults, so Tab leaves the table the way it leaves
            // other components.
            table.setFocusTraversalKeys(	KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, 
        									KeyboardFocusManager.getCurrentKeyboardFocusManager().getDefaultFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
            table.setFocusTraversalKeys(	KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, 
            								KeyboardFocusManager.getCurrentKeyboardFocusManager().getDefaultFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));
        }
    }
    
    /**
    Commits changes to any focus-aware component in the specified window.
    Used to automatically commit table cell editors, etc.
    */
    public static void commitWindow(Window window) {

		if (window == null) {
			return;
		}
		
		Component component = null;
        // The permanent focus owner is preferred because it survives temporary focus changes, but
        // only if it lies inside the given window. Otherwise the window's own focus owner is used.
        Component permanentFocusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
        
        if (permanentFocusOwner != null && SwingUtilities.isDescendingFrom(permanentFocusOwner, window)) {
        	component = permanentFocusOwner;
        } else {
            component = window.getFocusOwner();
        }
		
        // Nothing in the window has focus, so there is nothing to commit.
        if (component == null) {
        	return;
        }
		
		// Send these components focus-lost events and a focus-gained event to emulate
		// an in-and-out to force any changes to be stored to record.
		
		FocusEvent lostFocusEvent = new FocusEvent(component, FocusEvent.FOCUS_LOST);
		FocusEvent gainedFocusEvent = new FocusEvent(component, FocusEvent.FOCUS_GAINED);
		
		// Order matters. Table, tree and combo box are checked before the reflective fallbacks,
		// and each branch returns, so an editor inside a table is committed only through the
		// table's cell editor.
		JTable table = (JTable)SwingUtilities.getAncestorOfClass(JTable.class, component);
		if (table != null) {
			if (table.getCellEditor() != null) {
				table.getCellEditor().stopCellEditing();
			}
			return;
		}
		
		JTree tree = (JTree)SwingUtilities.getAncestorOfClass(JTree.class, component);
		if (tree != null) {
			if (tree.getCellEditor() != null) {
				tree.getCellEditor().stopCellEditing();
			}
			return;
		}
		
		JComboBox comboBox = (JComboBox)SwingUtilities.getAncestorOfClass(JComboBox.class, component);
		if (comboBox != null) {
			if (comboBox.getEditor() != null) {
				// The editor's current item becomes the model's selection, so typed text in an
				// editable combo box is kept.
				Object obj = comboBox.getEditor().getItem();
				comboBox.getModel().setSelectedItem(obj);
			}
			return;
		}
		
		// Call the 'commitEdit' method if we can.  If present, most likely we're editing
		// a formatted text field.
		
		try {
			// Finds only a public no-argument commitEdit. If it is absent, or if it throws because
			// the edit does not parse, control falls through to the focus emulation.
			Method m = component.getClass().getMethod("commitEdit");
			m.invoke(component);
			return;
		} catch (Exception e) {
		}
		
		try {
			// processEvent is protected in Component, hence setAccessible. Lost is sent before
			// gained so the component ends up focused again.
			Method m = Component.class.getDeclaredMethod("processEvent", AWTEvent.class);
			m.setAccessible(true);
			m.invoke(component, lostFocusEvent);
			m.invoke(component, gainedFocusEvent);			
		} catch (Exception e) {
			e.printStackTrace();
			
			// try it 'the hard' way
			FocusListener[] listeners = component.getFocusListeners();
			// Listeners are called directly in reverse registration order, and each receives lost
			// and then gained.
			for (int index = listeners.length-1;index>=0;index--) {
				final FocusListener listener = listeners[index];
				listener.focusLost(lostFocusEvent);
				listener.focusGained(gainedFocusEvent);
			}
		}
    }
    
    /**
     * Returns the widest preferred renderer width in pixels over the header and every row of the
     * column. This renders every row, so the cost grows with the row count.
     */
    public static int getPreferredColumnWidth(JTable table, int columnIndex) {

        int headerWidth = 0;
        int valueWidth = 0;
        TableColumn column = table.getColumnModel().getColumn(columnIndex);

        // header
        TableCellRenderer renderer = column.getHeaderRenderer();
        // The header counts only when the column has its own header renderer.
        if (renderer != null) {
            Component c = renderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, 0, 0);
            headerWidth = c.getPreferredSize().width;
        }

        // value
        valueWidth = table.getCellRenderer(0, columnIndex).getTableCellRendererComponent(table, null, false, false, 0, columnIndex).getPreferredSize().width;
        valueWidth = Math.max(headerWidth, valueWidth);
        for (int row = 0; row < table.getRowCount(); row++) {
            valueWidth = Math.max(valueWidth,
            		table.getCellRenderer(row, columnIndex).getTableCellRendererComponent(table, table.getValueAt(row, columnIndex), false, false, row, columnIndex).
                    getPreferredSize().width);
        }

        return valueWidth;
    }
    
    /**
     * Tests whether the GraphicsConfiguration supports perpixel translucency.
     */
    public static boolean isPerpixelTranslucencySupported(GraphicsConfiguration graphicsConfig) {
        // Returns false when AWTUtilities is missing or any reflective call fails. Otherwise both
        // the global support and this configuration's capability must hold.
        boolean result = false;
        if (sAWTUtilitiesClass != null) {
            Object perpixelTranslucent;
            try {
                perpixelTranslucent = sTranslucencyClass.getField("PERPIXEL_TRANSLUCENT").get(null);
                boolean isTranslusencySupported = (Boolean)sAWTUtilitiesClass.getMethod("isTranslucencySupported", sTranslucencyClass).invoke(null, perpixelTranslucent);
                boolean isTranslusencyCapable = (Boolean)sAWTUtilitiesClass.getMethod("isTranslucencyCapable", GraphicsConfiguration.class).invoke(null, graphicsConfig);
                result = isTranslusencySupported && isTranslusencyCapable;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * Translucency support.
     * 
     * @param window the window (frame or dialog)
     * @param opacity the window opacity
     */
    public static void setWindowOpacity(Window window, float opacity) {
        if (sAWTUtilitiesClass != null) {
            try {
                // This is a no-op without AWTUtilities, and failures are printed and swallowed.
                sAWTUtilitiesClass.getMethod("setWindowOpacity", Window.class, float.class).invoke(null, window, opacity);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Transparency support.
     *  
     * @param window the window (frame or dialog)
     * @param opaque false indicates that the window should be transparent
     */
    public static void setWindowOpaque(Window window, boolean opaque) {
        if (sAWTUtilitiesClass != null) {
            try {
                Method method = sAWTUtilitiesClass.getMethod("setWindowOpaque", Window.class, boolean.class);
                // Only JDialog and JFrame get the client property. Other windows receive only the
                // AWTUtilities call.
                if (window instanceof JDialog) {
                    ((JDialog)window).getRootPane().putClientProperty("apple.awt.draggableWindowBackground", opaque);
                } else if (window instanceof JFrame) {
                    ((JFrame)window).getRootPane().putClientProperty("apple.awt.draggableWindowBackground", opaque);
                }
                method.invoke(null, window, opaque);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }
    
    public static void setWindowLocationRelativeTo(Window window, Component c) {

        Dimension window_size = window.getSize();
        GraphicsConfiguration gc = null;

        // The screen is taken from c, then from the window, then from its owner. With none
        // available, the toolkit's screen size at the origin is used.
        if (c != null) {
        	gc = c.getGraphicsConfiguration();
        }
        if (gc == null) {
        	gc = window.getGraphicsConfiguration();
        }
        if (gc == null) {
			Window owner = window.getOwner();
			if (owner != null) {
				gc = owner.getGraphicsConfiguration();
			}
        }

        if (gc != null) {
            // Get Screen Bounds
            Rectangle screen_rect = gc.getBounds();
            // Example: screen at (1920,0) sized 1920x1080 and window 800x600 give x=1920+560=2480
            // and y=0+120=120. Math.max keeps the top-left corner on screen when the window is
            // larger than the screen.
            Dimension screen_size = screen_rect.getSize();

			// Move Window to Center-Top of the Screen
			int x = (int) screen_rect.getX() + Math.max(0, (screen_size.width - window_size.width) / 2);
			int y = (int) screen_rect.getY() + Math.max(0, (screen_size.height - window_size.height) / 4);

            window.setLocation(x, y);
        } else {
            // Get Screen Bounds
            Dimension screen_size = window.getToolkit().getScreenSize();

			// Move Window to Center-Top of the Screen
			int x = Math.max(0, (screen_size.width - window_size.width) / 2);
			int y = Math.max(0, (screen_size.height - window_size.height) / 4);

            window.setLocation(x, y);
        }
    }
    
    /**
     * Sets the window location considering the monitor's bounds. After calling this
     * method the window is fully visible.
     * 
     * @param point the window location
     */
    public static void setWindowLocation(Window window, Point point) {
       
        // On Mac OS X the point is applied unchanged.
        if (BG_TSystem.MAC_OS_X) {
            window.setLocation(point);
        } else {
            Point pointNew = new Point(point);
            Rectangle rectScreen = getScreenBounds(point);
            Dimension sizeWindow = window.getSize();
            
            // The point is made relative to its screen so that clamping also works for monitors at
            // negative offsets.
            pointNew.x -= rectScreen.x;
            pointNew.y -= rectScreen.y;
            
            // Example: screen (1920,0,1920x1080), window 800x600, point (3500,700). Relative
            // (1580,700) is clamped to (1120,480) and gives (3040,480). Math.max keeps the left
            // and top edges visible when the window is larger than the screen.
            if (pointNew.x < 0) {
            	pointNew.x = 0;
            } else if (pointNew.x + sizeWindow.width > rectScreen.width) {
            	pointNew.x = Math.max(0, rectScreen.width - sizeWindow.width);
            }
    
            if (pointNew.y < 0) {
            	pointNew.y = 0;
            } else if (pointNew.y + sizeWindow.height > rectScreen.height) {
            	pointNew.y = Math.max(0, rectScreen.height - sizeWindow.height);
            }
            
            pointNew.x += rectScreen.x;
            pointNew.y += rectScreen.y;
            window.setLocation(pointNew);
        }
    }
    
    /**
     * Sets the point, size and extended state of a frame.
	 *
     * @param point the window location
     * @param size the window size
     * @param maximized the window maximized state
     */
	public static void restoreFrameLocationAndSize(Frame frame, Point point, Dimension size, boolean maximized) {
		
		// Ensure full screen when maximized.
		// Note: the given point is also used to get the monitor's bounds
        if (!maximized) {
            // The frame is reset to NORMAL before the size and location are applied, so they apply
            // to the restored frame.
            frame.setExtendedState(JFrame.NORMAL);
			if (size != null) {
				frame.setSize(size);
			}
			if (point != null) {
				setWindowLocation(frame, point);
			}
        } else {
			if (point != null) {
				// The location is set before maximizing so that maximization happens on the screen
				// containing the point.
				frame.setLocation(point);
			}
            // Where maximizing animates, the frame is first sized to its screen, using the
            // origin's screen when no point is given.
            if (isSetExtendedStateAnimated()) {
                Point p = point;
                if (p == null) {
                    p = new Point(0, 0);
                }
                Rectangle bounds = getScreenBounds(p);
                frame.setSize(bounds.getSize());
            } else {
				frame.setSize(frame.getPreferredSize());
            }
            frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
        }
    }

    /**
     * Returns the refresh KeyStroke for the current platform.
     * <p>
     * Platform       | KeyStroke
     * ---------------|-------------------------------------
     * Mac OS X       | Command + R
     * Windows        | F5
     * Other          | F5
     * 
     * @see #getAlternateRefreshKeyStroke()
     */
    public static KeyStroke getRefreshKeyStroke() {
        if (BG_TSystem.MAC_OS_X) {
            // The menu shortcut mask is Command on Mac OS X.
            return KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        } else {
            return KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
        }
    }

    /** 
     * Returns an alternate refresh KeyStroke for the current platform.
     * <p>
     * Platform       | KeyStroke
     * ---------------|-------------------------------------
     * Mac OS X       | <code>null</code>
     * Windows        | Control + R
     * Other          | <code>null</code>
     * 
     * An alternate <code>KeyStroke</code> typically allows the user
     * to use multiple key gestures for the same action. 
     * The primary KeyStroke is returned by <code>{@link #getRefreshKeyStroke()}</code>.
     * 
     * @see #getRefreshKeyStroke()
     */
    public static KeyStroke getAlternateRefreshKeyStroke() {
        if (BG_TSystem.WINDOWS) {
            // On Windows the menu shortcut mask is Control, which gives Control + R.
            return KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        } else {
            return null;
        }
    }

    /**
     * Returns a location that is suitable for showing a popup.
     * The returned location is relative to the component.
     * The method considers the popup's / component's location and size
     * to properly show the complete popup even when the popup is close to 
     * the monitor's bounds.
     *
     * @param component a component
     * @param popup a popup menu
     */
    public static Point getPopupLocation(Component component, JPopupMenu popup) {

        GraphicsConfiguration gc = null;
        if (component != null) {
        	gc = component.getGraphicsConfiguration();
        }
        // Without a graphics configuration, or on any failure, the popup goes below the component.
        if (gc != null) {
            try {
                Rectangle screenRect = gc.getBounds();
                Point location = new Point(0, component.getHeight());
                // The point is converted to screen coordinates because the configuration bounds
                // are in screen coordinates.
                SwingUtilities.convertPointToScreen(location, component);
                Dimension popupSize = popup.getPreferredSize();
                if (screenRect.contains(new Rectangle(location, popupSize))) {
                    return new Point(0, component.getHeight());
                } else {
                    // When the popup does not fit below, a negative y equal to the popup's height
                    // places it above the component.
                    return new Point(0, -popupSize.height);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return new Point(0, component.getHeight());
    }
    
    /**
     * Returns the cumulative scale factor for the given component.
     */
    public static double getScaleFactor(Component component) {
        if (component == null) {
            return 1.0;
        } else {
            // getGraphics returns null for a non-displayable component, and the Graphics overload
            // maps null to 1.0.
            return getScaleFactor(component.getGraphics());
        }
    }
    
    /**
     * Returns the cumulative scale factor for the given graphics.
     */
    public static double getScaleFactor(Graphics g) {
        // This is non-1.0 only on Mac OS X, and there only for Graphics2D.
        if (BG_TSystem.MAC_OS_X && g instanceof Graphics2D) {
            AffineTransform transform = ((Graphics2D)g).getFontRenderContext().getTransform();
            double scaleX = transform.getScaleX();
            return scaleX;
        } else {
            return 1.0;
        }
    }
    
	//******************************** PRIVATE ********************************
	
	private static boolean isSetExtendedStateAnimated() {
		// True only on Mac OS X when java.version starts with neither 1.5. nor 1.6.
		return BG_TSystem.MAC_OS_X && 
				!System.getProperty("java.version").startsWith("1.6.") && 
				!System.getProperty("java.version").startsWith("1.5.");
	}
	
    private static Rectangle getScreenBounds(Point point) {

        GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();

        // The first configuration of any device whose bounds contain the point wins.
        for (int i = 0; i < devices.length; i++) {
            GraphicsConfiguration[] gc = devices[i].getConfigurations();
            for (int j = 0; j < gc.length; j++) {
                Rectangle screenBounds = gc[j].getBounds();
                if (screenBounds.contains(point)) {
                    return screenBounds;
                }
            }
        }
        // A point on no screen falls back to the default screen size at the origin.
        return new Rectangle(new Point(0, 0), Toolkit.getDefaultToolkit().getScreenSize());
    }
}
