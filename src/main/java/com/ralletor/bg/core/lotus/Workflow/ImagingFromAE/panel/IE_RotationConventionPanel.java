/*
 * Shows one of three rotation icons in a card layout to reflect the model's screen angle
 * direction: counter-clockwise, clockwise, or a separate icon when the value contains templates. A
 * listener registered in the constructor calls update() on "ScreenAngleDirection" changes, and
 * callers can also call update() directly.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.awt.CardLayout;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class IE_RotationConventionPanel extends JPanel 
{
	private static final long serialVersionUID = 1L;

	private static String sRotate_CCW_Icon = "Rotate_CCW";
	private static String sRotate_CW_Icon = "Rotate_CW";
	private static String sRotate_SN_Icon = "Rotate_SN";
	
	/**
	 * Cards are named "0" (counter-clockwise), "1" (clockwise) and "2" (template value).
	 */
	private CardLayout iRotateIconLayout;
	private JPanel iRotateIconPanel;
	
	private IE_OptionsModel iModel;
	
	public IE_RotationConventionPanel
	(IE_OptionsModel model) 
	{
		iModel = model;
		
		initializeRotationComponents();
		buildRotationPanel();
		
		iModel.addOptionChangeListener(new ScreenAnglesListener());
	}
	
	private void initializeRotationComponents()
	{
		iRotateIconLayout = new CardLayout();
		iRotateIconPanel = createRotateIconPanel(iRotateIconLayout);
	}
	
	private void buildRotationPanel()
	{
		this.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		this.setOpaque(false);
		this.add(Box.createHorizontalStrut(5));
		this.add(iRotateIconPanel);
	}
	
	/**
	 * Create the panel containing three icons representing rotation.
	 * 
	 * @param layout layout of the icon panel
	 * @return a <code>JPanel</code> object
	 */
	private static JPanel createRotateIconPanel(CardLayout layout) 
	{
		BG_TImageIcon rotateICCIcon 	= new BG_TImageIcon(sRotate_CCW_Icon);
		BG_TImageIcon rotateClockIcon 	= new BG_TImageIcon(sRotate_CW_Icon);
		BG_TImageIcon rotateSNIcon		= new BG_TImageIcon(sRotate_SN_Icon);
		
		JPanel rotatePanel = new JPanel();
		rotatePanel.setOpaque(false);
		rotatePanel.setLayout(layout);
		
		JLabel rotateICCLabel 	= new JLabel( rotateICCIcon );
		JLabel rotateClockLabel = new JLabel( rotateClockIcon );
		JLabel rotateSNLabel	= new JLabel( rotateSNIcon );
		
		rotatePanel.add(rotateICCLabel, "0");
		rotatePanel.add(rotateClockLabel, "1");
		rotatePanel.add(rotateSNLabel, "2");
		
		// The maximum size is taken from the clockwise icon only, so the BoxLayout does not
		// stretch the card panel beyond it.
		int height = rotateClockIcon.getIconHeight();
		int width  = rotateClockIcon.getIconWidth();
		
		rotatePanel.setMaximumSize(new Dimension(width, height));
		
		return rotatePanel;
	}
	
	public void update()
	{
		String value =iModel.getScreenAngleDirection();
		
		if(SmartName.ContainsTemplates(value))
		{
			// A templated value cannot be resolved to a direction, so the template icon is shown.
			iRotateIconLayout.show(iRotateIconPanel, "2");
		}
		else
		{
			// "CW" in any case shows card 1. Every other plain value, e.g. "ccw" or "", shows the
			// counter-clockwise card.
			boolean isCW = value.equalsIgnoreCase("CW");
			iRotateIconLayout.show(iRotateIconPanel, isCW ? "1" : "0");
		}
	}
	
	/**
	 * Returns the icon panel's preferred width plus the 5-pixel strut, not the laid-out width. For
	 * example, a 24-pixel icon gives 29.
	 */
	@Override
	public int getWidth()
	{
		double width  = iRotateIconPanel.getPreferredSize().getWidth();
		
		//add 5 pixels for the horizontal strut in front of the icons
		return (((Double)width).intValue())+5;
	}
	
	/**
	 * Specific listener implementation for updating the rotation icon panel on screen angle
	 * option changes.
	 */
	private class ScreenAnglesListener implements TGF_IOptionChangeListener
	{
		/**
		 * {@inheritDoc}
		 */
		public void optionChange(TGF_TOptionChangeEvent event) 
		{
			// The option name is matched case-sensitively here.
			if(event.getOptionName().equals("ScreenAngleDirection"))
			{
				update();
			}
		}
	}

}
