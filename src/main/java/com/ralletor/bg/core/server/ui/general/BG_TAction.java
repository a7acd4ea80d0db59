/*
 * Swing action with a name and an icon from LoadIcon that passes each click on to a replaceable
 * ActionListener, which may be null. The accelerator and action command are written to the
 * action's property map, where bound buttons and menu items read them, and also into fields that
 * the getters return. The toggle and toolbar flags are only stored here for other code to query.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class BG_TAction extends AbstractAction {

	public final static String sActionCommand = "AC";
	
    
	private KeyStroke iAccelerator;
	private String iCommand, iTooltip;
	private boolean iToolbar = false, iIsToggle = false;
	private ActionListener iAL;
	
	public BG_TAction(String aName, String aIconName, ActionListener aListener) {
        super(aName, LoadIcon(aIconName));
        iAL = aListener;
        
        // The tooltip starts as the name until setTooltip replaces it.
        iTooltip = aName;
    }

    public void SetActionListener(ActionListener aListener) {
    	iAL=aListener;
    }
    
    public void setToggle(boolean aFlag) {
    	iIsToggle = aFlag;
    }
    
    public boolean isToggle() {
    	return iIsToggle;
    }
    
    public void setTooltip(String aName) {
    	iTooltip = aName;
    }
    
    public String getTooltip() {
    	return iTooltip;
    }
    
    public void setAdd2Toolbar(boolean aFlag) {
    	iToolbar = aFlag;
    }
    
    public void setActionCommand(String aCmd) {
    	putValue(AbstractAction.ACTION_COMMAND_KEY,aCmd);
        iCommand = aCmd;
    }
    
    public String getActionCommand() {
    	return iCommand;
    }
    
    public void setAccelerator(KeyStroke aKey) {
    	putValue(AbstractAction.ACCELERATOR_KEY, aKey);
        iAccelerator = aKey;
    }
    
    public KeyStroke getAccelerator() {
    	return iAccelerator;
    }

    public void actionPerformed(ActionEvent e) {
    	// With no listener, for example after dispose, the event is dropped.
    	if( iAL!=null ) iAL.actionPerformed( e );
    }
    
    /**
     * Only the fields are cleared; values already put into the property map by setActionCommand
     * and setAccelerator stay there.
     */
    public void dispose() {
    	iAccelerator=null;
        iCommand=null;
        iAL=null;
        iTooltip=null;
    }
    
    protected boolean Add2Toolbar() {
    	return iToolbar;
    }
    
    /**
     * A null name gives no icon. An empty name, or a file that LoadImageFor returns as null or not
     * found, gives the same blank GetEmptyIcon(17, 23), so callers get an icon in both cases.
     */
    static public Icon LoadIcon(String aFilename) {
        Icon	hIcon = null;
        
        if(aFilename == null) {
        	return null;
        }
        else if (aFilename.isEmpty()) {
            hIcon = BG_TImageIcon.GetEmptyIcon(17, 23);
        } else {
            BG_TImageIcon lLoaded = BG_TImageIcon.LoadImageFor(aFilename);
            hIcon = ( lLoaded==null || !lLoaded.isFound() ) ? BG_TImageIcon.GetEmptyIcon(17, 23) : lLoaded;
        }
        return hIcon;
    }

}
