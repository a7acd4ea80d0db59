package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * As a list renderer the same component is reconfigured and returned for every cell.
 */
class ICPro_TInkIconLabel extends DefaultListCellRenderer
{
	private ICPro_TInkIcon	mInkIcon	    = null;
	private Color		      mForeGroundColor   = null;
	
	/**
	 * 	Create a label without icon, showing the given text as label and tooltip
	 * @param width		ineffective
	 * @param height	ineffective
	 * @param toolTip	the text in the Tooltip and in the label
	 * @param colorFore	ineffective
	 */
	public ICPro_TInkIconLabel(int width, int height, String toolTip, Color colorFore)
	{				
		// Width, height and colour are not used. The text set here is replaced by setCmsInk as
		// soon as this serves as a list renderer.
		this.setHorizontalTextPosition(SwingConstants.RIGHT);
		this.setHorizontalAlignment(SwingConstants.LEFT);
		this.setToolTipText(toolTip);
		this.setText(toolTip);

	}// ICPro_TInkIconLabel.

	/**
	 * 	Create a label with an ink icon for the given CMS ink
	 * @param curInk	the CMS ink to show
	 * @param width		width of the icon
	 * @param height	height of the icon
	 */
	public ICPro_TInkIconLabel(Cms_TInk curInk, int width, int height)
	{				
		this.setHorizontalTextPosition(SwingConstants.RIGHT);
		this.setHorizontalAlignment(SwingConstants.LEFT);
		this.mInkIcon	 = new ICPro_TInkIcon (curInk, width, height);
		this.setIcon( this.mInkIcon );
		this.setCmsInk(curInk);
	}// ICPro_TInkIconLabel.
	
	public void setCmsInk(Cms_TInk cmsInk)
	{
		// Labels built without an icon only update text and tooltip.
		if (mInkIcon != null)
			mInkIcon.setCmsInk(cmsInk);
		if (cmsInk!=null)
		{
			if (cmsInk.isRegistered())
				setToolTipText(Loc.translate("dgceditor.label.previewCurves.inkBook") + ": " + cmsInk.getUIInkBookName());
			else
			if (cmsInk.isOtherInks())
				setToolTipText(ICPro_IInkInfo.sOtherInksUI);
			else
				setToolTipText(Loc.translate("dgceditor.label.previewCurves.inkBook") + ": " + cmsInk.getUIInkBookName() + " (" + Loc.translate("dgceditor.label.UnregisteredInk") + ")" );
			setText( cmsInk.getCapitalizedUIInkName() ); 
		}
		else
		{
			setToolTipText("<no CMS Ink>");
			setText("<no CMS Ink>");
		}
		repaint();
	}
		
	/* Inheritdoc */
	@Override
	public void setForeground( Color clr )
	{
		mForeGroundColor = clr;
		super.setForeground( clr );
	}
	
	/* Inheritdoc */
	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		// copied from super.getListCellRendererComponent, to be able to override background and font colors
		setComponentOrientation(list.getComponentOrientation());
		if (isSelected) 
		{
		    setBackground(list.getSelectionBackground());
		    super.setForeground(list.getSelectionForeground());
		} 
		else 
		{
		    setBackground(list.getBackground());
		    // The last colour passed to setForeground takes precedence over the list colour for
		    // unselected cells.
		    setForeground( mForeGroundColor !=null ? mForeGroundColor : list.getForeground() );
		}
		// Any value that is not a Cms_TInk is shown as "<no CMS Ink>".
		if (value instanceof Cms_TInk)
		{
			setCmsInk( (Cms_TInk) value);
		}
		else
		{
			setCmsInk( null );
		}
		setEnabled(list.isEnabled());
		setFont(list.getFont());
		// Two pixels of left padding inside the cell.
		setBorder(new EmptyBorder(0,2,0,0));
	
		
		return this;
	}
	
	
} // ICPro_TInkIconLabel
