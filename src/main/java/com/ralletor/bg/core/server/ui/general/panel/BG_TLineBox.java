package com.ralletor.bg.core.server.ui.general.panel;

import com.ralletor.bg.core.server.ui.general.BG_TInsetablePanel;

import java.awt.Component;
import java.awt.LayoutManager;

/**
 * A container that arranges its components in a single row.  The layout of each
 * component may individually adjusted by specifying a layout constraint.  A
 * layout constraint is one of BG_TLineBoxLayout.NONE (which disallows stretching
 * the component in either direction), BG_TLineBoxLayout.HORIZONTAL (which allows
 * horizontal stretching), BG_TLineBoxLayout.VERTICAL (which allows vertical
 * stretching), or BG_TLineBoxLayout.BOTH (which allows stretching in both
 * directions).
 *
 * @see     BG_TLineBoxLayout
 */
public class BG_TLineBox extends BG_TInsetablePanel
{
	/**
	 * Construct a new BG_TLineBox.
	 */
	public BG_TLineBox()
	{
		// A gap of zero places components edge to edge.
		this(0);
	}

	/**
	 * Construct a new BG_TLineBox with the specified number of pixels between
	 * each component.
	 *
	 * @param pGap the number of pixels between each component
	 */
	public BG_TLineBox(int pGap)
	{
		// The panel paints no background of its own, so the parent shows through behind the row.
		setOpaque(false);
		setLayout(new BG_TLineBoxLayout(pGap));
	}

	/**
	 * Forwards this request to the layout manager.
	 *
	 * @param pCache whether the size requirements of each component should be cached
	 */
	public void setCacheSizeRequirements(boolean pCache)
	{
		LayoutManager layout = getLayout();
		// Each forwarding method here throws if setLayout has replaced the line box layout.
		// getBaseline instead falls back to the default.
		if (!(layout instanceof BG_TLineBoxLayout))
			throw new IllegalStateException("Caching requires a BG_TLineBoxLayout to be installed.");

		((BG_TLineBoxLayout) layout).setCacheSizeRequirements(pCache);
	}

	/**
	 * Forwards this request to the layout manager.
	 *
	 * @param bHideMode the hide mode of the line box
	 */
	public void setHideMode(int bHideMode)
	{
		LayoutManager layout = getLayout();
		if (!(layout instanceof BG_TLineBoxLayout))
			throw new IllegalStateException("HideMode requires a BG_TLineBoxLayout to be installed.");
		
		((BG_TLineBoxLayout) layout).setHideMode(bHideMode);
	}
	
	/**
	 * Forwards this request to the layout manager.
	 *
	 * @param pGap the number of pixels between each component
	 */
	public void setGap(int pGap)
	{
		LayoutManager layout = getLayout();
		if (!(layout instanceof BG_TLineBoxLayout))
			throw new IllegalStateException("Gap requires a BG_TLineBoxLayout to be installed.");

		((BG_TLineBoxLayout) layout).setGap(pGap);
	}

	/**
	 * Forwards this request to the layout manager.
	 *
	 * @return the number of pixels between each component
	 */
	public int getGap()
	{
		LayoutManager layout = getLayout();
		if (!(layout instanceof BG_TLineBoxLayout))
			throw new IllegalStateException("Gap requires a BG_TLineBoxLayout to be installed.");

		return ((BG_TLineBoxLayout) layout).getGap();
	}

	//
	// Swing methods
	//

	/**
	 * Forwards this request to the layout manager.
	 *
	 * @see Component#getBaseline(int, int)
	 */
	@Override
	public int getBaseline(int width, int height)
	{
		LayoutManager layout = getLayout();

		if (layout instanceof BG_TLineBoxLayout)
			return ((BG_TLineBoxLayout) layout).getBaseline(this, width, height);

		// With another layout manager installed, the default Swing baseline is used.
		return super.getBaseline(width, height);
	}

	@Override
	public void setEnabled(boolean pValue)
	{
		// Only direct children are switched here, before the panel itself. A nested BG_TLineBox
		// passes the state further down through this same override.
		for (Component c : getComponents())
			c.setEnabled(pValue);

		super.setEnabled(pValue);
	}
}
