package com.ralletor.bg.core.server.ui.general.focusrenderers;

import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.Color;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Utility class to get focus specific colors.
 *
 */
public class BG_TFocusColor
{

    /**
     * Constructor.
     */
    private BG_TFocusColor()
    {
    }

    /**
     * Returns the color which is used as foreground for components that don't have the focus and contain selections. This color can be used for
     * selected tree, list or table rows if these components don't have the focus.
     *
     * @return The foreground color for inactive selections.
     */
    public static Color getInactiveSelectionForeground()
    {
        if (BG_TSystem.MAC_OS_X)
        {
            return UIManager.getColor("Table.foreground");
        }
        else
        {
            return UIManager.getColor("Panel.foreground");
        }
    }

    /**
     * Returns the color which is used as background for components that don't have the focus and contain selections. This color can be used for
     * selected tree, list or table rows if these components don't have the focus.
     *
     * @return The color for inactive selections.
     */
    public static Color getInactiveSelectionBackground()
    {
        if (BG_TSystem.MAC_OS_X)
        {
            return UIManager.getColor("TextComponent.selectionBackgroundInactive");
        }
        else
        {
            return UIManager.getColor("Panel.background");
        }
    }

    /**
     * Turns a color into a light gray. Each channel is raised by 50 and capped at 255, then the
     * midpoint of the lowest and highest channels is used, capped at 230. For example, (0, 100, 200)
     * becomes (50, 150, 250), giving gray 150. Alpha is dropped, and null gives null.
     */
    public static Color getFocusLostColor(Color aColor)
    {
        if (aColor == null)
            return null;

        int red = aColor.getRed();
        int green = aColor.getGreen();
        int blue = aColor.getBlue();
        int gray = 0;

        int lightenAmount = 50;

        red += lightenAmount;
        green += lightenAmount;
        blue += lightenAmount;

        if (red > 255)
            red = 255;
        if (green > 255)
            green = 255;
        if (blue > 255)
            blue = 255;

        int minColor = Math.min(Math.min(red, green), blue);
        int maxColor = Math.max(Math.max(red, green), blue);
        gray = minColor + (maxColor - minColor) / 2;

        if (gray > 230)
            gray = 230;

        return new Color(gray, gray, gray);
    }

    /**
     * Returns whether a component is focused, or the permanent focus owner of its active application window (with a focused child component).
     *
     * @param pComponent The component to test for activity. Never null.
     *
     * @return True if the given pComponent is still active in the current key-focus cycle, false otherwise.
     */
    public static boolean isActive(JComponent pComponent)
    {
        // Direct focus is enough. The remaining checks handle a component whose window is active
        // but which does not hold focus itself.
        if (pComponent.hasFocus())
        {
            return true;
        }
        KeyboardFocusManager mFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        if (mFocusManager.getActiveWindow() == null)
        {
            return false;
        }
        // Also false for a component that is in no window, since its ancestor is then null while
        // the active window is not.
        if (SwingUtilities.getWindowAncestor(pComponent) != mFocusManager.getActiveWindow())
        {
            return false;
        }
        Component mFocusOwner = mFocusManager.getFocusOwner();
        // When the window itself holds focus, or nothing does, no component counts as active.
        if (mFocusOwner == null || mFocusOwner instanceof Window)
        {
            return false;
        }
        // The permanent focus owner keeps this role during temporary focus transfers, for example
        // to a popup menu, so its selection keeps the active colors.
        if (pComponent == mFocusManager.getPermanentFocusOwner())
        {
            return true;
        }
        return false;
    }
}
