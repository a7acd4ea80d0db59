/*
 * Provides a toggle button for toolbars that, on Windows, is sized like BG_TToolbarIconMenuButton:
 * 8 pixels wider than computed, at least 29 pixels high, with minimum and maximum both equal to
 * that preferred size. When BG_TTheme.WINDOWS_7 is set, it installs BG_TSoftToggleButtonUI.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.Icon;

//  **Automatically handles Windows 7 native appearance adjustments
public class BG_TToolbarIconToggleButton extends BG_TToggleButton
{
	public BG_TToolbarIconToggleButton()
	{
		
	}

	public BG_TToolbarIconToggleButton(Action a)
	{
		super(a);
	}
	
	public BG_TToolbarIconToggleButton(Icon icon, boolean selected)
	{
		super(icon, selected);
	}

	public BG_TToolbarIconToggleButton(Icon icon)
	{
		super(icon);
	}

	public BG_TToolbarIconToggleButton(String text, boolean selected)
	{
		super(text, selected);
	}
	
	public BG_TToolbarIconToggleButton(String text, Icon icon, boolean selected)
	{
		super(text, icon, selected);
	}
	
	public BG_TToolbarIconToggleButton(String text, Icon icon)
	{
		super(text, icon);
	}
	
	public BG_TToolbarIconToggleButton(String text)
	{
		super(text);
	}
	
	@Override public void updateUI()
	{
		// Is called whenever the look and feel is refreshed, so the custom UI replaces the default
		// each time rather than only once.
		if (BG_TTheme.WINDOWS_7) setUI(new BG_TSoftToggleButtonUI());
		else super.updateUI();
	}
	
	@Override public Dimension getMinimumSize()
	{
		if (BG_TSystem.WINDOWS) return getPreferredSize();
		return super.getMinimumSize();
	}
	
	@Override public Dimension getPreferredSize()
	{
		// For example, a computed 30x24 becomes 38x29.
		if (BG_TSystem.WINDOWS)
		{
			Dimension size = super.getPreferredSize();
			size.width += 8;
			size.height = Math.max(29, size.height);
			return size;
		}
		
		return super.getPreferredSize();
	}
	
	@Override public Dimension getMaximumSize()
	{
		if (BG_TSystem.WINDOWS) return getPreferredSize();
		return super.getMaximumSize();
	}
}
