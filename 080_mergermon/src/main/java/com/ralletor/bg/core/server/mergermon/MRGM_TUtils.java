package com.ralletor.bg.core.server.mergermon;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BGUtilities;

import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Frame;
import java.awt.MenuComponent;
import java.awt.MenuContainer;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
	Utility functions for our commands.
 */

class MRGM_TUtils
{
	/*
		The Radio item listener will update the units for
		the MRGM_TDBJTable class to whatever we pick.
	 */
	 
	  
	 static void Initialize()
	 {
		// Checked again under the class lock so concurrent callers never replace a group or models
		// already handed out.
		if(sRadios == null) 
		{
			synchronized(MRGM_TUtils.class)
			{
				if(sRadios == null)
				{ 
					// The magic Swing Buttons
					// ButtonGroup turns JRadioButton into an exclusive-or group
					// where one and only one button is ALWAYS on, shields us
					// from the
					// horrible swing aspect of NO buttons being active at
					// all.
					sRadios = new ButtonGroup();
					
					// ButtonModel keeps two JRadioButtons coordinated
					// We leave this phase ALWAYS with MM
					sMmModel = new JToggleButton.ToggleButtonModel();
					sMmModel.setSelected(true);
					sMilModel = new JToggleButton.ToggleButtonModel();
					
					// ItemListener does the work when items are clicked
							
					sItemListener = new UnitItemListener();
				}
			}
		}
	 }  
	 
	/**
	 * Buttons created earlier keep the old models and group; the next Initialize builds new ones.
	 */
	static void UnInitialize()
	{
			sRadios = null;
			sMmModel = null;
			sMilModel = null;
			sItemListener = null;
	}
	
	static class UnitItemListener implements ItemListener
	{
		public void itemStateChanged(ItemEvent aEvent)
		{
			short newUnits;
			Object source;
			
			source = aEvent.getSource();
			if(source instanceof AbstractButton)
			{
				AbstractButton sourceButton = (AbstractButton) source;
				// Deselection events are ignored, so switching units triggers one update, from the
				// newly selected item.
				if(sourceButton.isSelected())
				{	
					// The action command is the unit code, "0" for mm and "1" for mil; a
					// non-numeric command throws NumberFormatException.
					newUnits = Short.parseShort(sourceButton.getActionCommand());
					MRGM_TDBJTable.SetUnits_(newUnits);       
				}
			}
			else    //assumes it will be a CheckboxMenuItem
			{
				 // A source that is neither kind throws ClassCastException here.
				 CheckboxMenuItem tempMenuItem = (CheckboxMenuItem)source;
				if (tempMenuItem.getState()) {
					newUnits = Short.parseShort(tempMenuItem.getActionCommand());
					MRGM_TDBJTable.SetUnits_(newUnits);
				}
			}                        
		}
	}

	static UnitItemListener sItemListener;
	static ButtonGroup sRadios = null;                           
	static ButtonModel sMmModel;
	static ButtonModel sMilModel;

	static JRadioButtonMenuItem[] CreateUnitRadioButtons()
	{
		JRadioButtonMenuItem[] jR = new JRadioButtonMenuItem[2];
		
		jR[0] = new JRadioButtonMenuItem(Loc.translate("mergermon.units.mm"));
		jR[1] = new JRadioButtonMenuItem(Loc.translate("mergermon.units.mil"));
		
		// Must run before the models, listener and group below are used, or they are still null.
		Initialize();
		/* 
			Give the correct button model to each button.
			They are then added to the ButtonGroup so that
			they form an exclusive OR button group.
		 */
		jR[0].setModel(sMmModel);
		// Every call reuses the same two models, so unit menus built separately stay in step.
		jR[1].setModel(sMilModel);
		
		jR[0].setActionCommand("0");
		jR[1].setActionCommand("1");
		
		int cnt = 0;
		for(cnt = 0; cnt < jR.length;cnt++)
		{
			jR[cnt].addItemListener(sItemListener);
			// All calls add to the one shared group, which grows with each menu created.
			sRadios.add(jR[cnt]);
		}
		return(jR);
	}

    /**
     * Returns the owning Frame. A Swing component gives the frame of its popup's invoker; an AWT
     * menu walks up its parents. Otherwise, or when no frame is found, it returns null.
     */
    static final Frame FndFrame(Object aMenu)
    {
        Component        eTC = null;
        Frame            eFR = null;
        MenuContainer    eMC = null;
       
       
        if(aMenu instanceof Component)
        {
            if(((JPopupMenu)SwingUtilities.getAncestorOfClass(JPopupMenu.class, 
                (eTC = (Component) aMenu))) != null)
            {
                eFR = (BGUtilities.FrameForComponent(((JPopupMenu)
                    SwingUtilities.getAncestorOfClass(JPopupMenu.class,
                        eTC)).getInvoker())); 
            }
        }
        else if(aMenu instanceof MenuComponent)
        {
            eMC = (((MenuComponent) aMenu).getParent());
            
            // Stops at a Frame or at a parent that is not a menu component; the latter fails the
            // Frame check and yields null.
            while(eMC != null && ((eMC instanceof Frame) == false) &&
				  (eMC instanceof MenuComponent) ) 
            { 
                eMC = (((MenuComponent) eMC).getParent()); 
            }
            if(eMC != null)
            {
                /*	Verify that it is a frame
                 */
                if(eMC instanceof Frame )
                {
                   /*  Yes, return the frame.
                    */
                    eFR = (Frame) eMC; 
                }
            }
        }
        return(eFR);
    }
}
