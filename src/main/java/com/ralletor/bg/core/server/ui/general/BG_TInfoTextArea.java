package com.ralletor.bg.core.server.ui.general;

import javax.swing.border.EmptyBorder;

/**
 * Text area for displaying info below components or in tooltips.
 * <ul>
 * <li>transparent</li>
 * <li>not editable</li>
 * <li>not focusable</li>
 * <li>wraps lines by word</li>
 * <li>no border</li>
 * <li>small "size variant"</li>
 * </ul>
 */
public class BG_TInfoTextArea extends BG_TTextArea
{
	/***************************
	 * CONSTRUCTORS
	 ***************************/

	public BG_TInfoTextArea()
	{
		// A null text leaves the area empty.
		this(null);
	}

	public BG_TInfoTextArea(String aTextContent)
	{
		super(aTextContent);
		// This client property is read by look and feels that support size variants, such as the
		// Mac Aqua one.
		putClientProperty("JComponent.sizeVariant", "small");
		setOpaque(false);
		setEditable(false);
		setFocusable(false);
		setLineWrap(true);
		setWrapStyleWord(true);
		setBorder(new EmptyBorder(0, 0, 0, 0));
	}

}
