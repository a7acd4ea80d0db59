/*
 * Bold white header label drawn over its own gray fill, which is fainter when the label is
 * disabled.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

/**
 * Header label for the dark square column.
 *
 */
class PS_TTCGrayDarkSquareHeader extends JLabel
{

private final Color BACKGROUND			= new Color(175, 175, 175);
private final Color BACKGROUND_DISABLED	= new Color(175, 175, 175, 128);

public PS_TTCGrayDarkSquareHeader()
{
	super();
	this.setText(Loc.translate("dgceditor.testchart.darksquare"));
	this.setForeground(Color.WHITE);
	this.setFont( this.getFont().deriveFont( Font.BOLD ) );
	this.setBorder( new EmptyBorder( 3, 3, 3, 3 ) );
}

/**
 * Fills the whole area first, then lets JLabel paint the text on top. Disabled uses the same gray
 * at alpha 128 of 255.
 */
protected void paintComponent( Graphics g )
{
	if( this.isEnabled() )
		g.setColor(BACKGROUND);
	else
		g.setColor(BACKGROUND_DISABLED);
	
	g.fillRect(0, 0, this.getWidth(), this.getHeight());
	super.paintComponent( g );
}
}
