/*
 * Builds the viewer's five Swing actions, each with a localized name and an id that doubles as its
 * index in a shared list, and sends each action's activation to the matching method of the main
 * panel. The constructor fills the list and creates the actions, so every id can be looked up once
 * an instance exists. Close, refresh and red alerts start enabled, while details and delete start
 * disabled. Callers fetch actions by id to bind them to menus and to switch them on or off.
 */
package com.ralletor.bg.core.server.todo.utl;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * Class which represents the actions to have<br>
 */

public class TDV_TActions {

	//id's (index in iActions)
	static final int sMIClose	 		= 0;
	static final int sMIDetail 			= 1;
	static final int sMIDelete 			= 2;
	static final int sMIRefresh 	 	= 3;	
	static final int sMIRedAlerts 		= 4;
	//total number of actions
	static final int sNROFACTIONS 		= 5;

	private TDV_TViewerPanel 	iMainPanel;
	/**
	 * Indexed by the sMI ids; getAction passes an id straight to get, so an id must lie within the
	 * list's current size.
	 */
	private List<MyAction>		iActions;

	
	TDV_TActions(TDV_TViewerPanel pMainPanel)
	{		
		iMainPanel = pMainPanel;

		// One placeholder null per id is added before createActions runs.
		iActions = new Vector<MyAction> (sNROFACTIONS);
		for (int i=0;i< sNROFACTIONS;i++)
			iActions.add(null);
				
		createActions();
	}

	/**
	 * Get the action with given id
	 * @param pIdentifier
	 * @return 
	 */
	public MyAction getAction(int pIdentifier) {
		return iActions.get(pIdentifier);
	}

 	public void addAction (int pIdentifier, String pName, Icon pIcon)
 	{
		MyAction tA = new MyAction(pIdentifier, pName, pIcon);
 		// createActions inserts at each id in ascending order, so actions 0 to 4 land at their own
 		// indices ahead of the five placeholders, for example id 1 goes in right after action 0.
 		iActions.add(pIdentifier,tA);
 	}
 	
	public void setEnabled (int pIdentifier, boolean pIsEnabled)
	{
		// A slot holding only a placeholder null makes this throw NullPointerException.
		getAction(pIdentifier).setEnabled(pIsEnabled);
	}

	public boolean isEnabled (int pIdentifier)
	{
		return getAction(pIdentifier).isEnabled();
	}

	public String getText (int pIdentifier)
	{
		return getAction(pIdentifier).getText();	
	}

	/**
	 * Create all actions
	 */
	private void createActions() {
		
	    addAction(sMIClose, 	Loc.translate("viewer.action.close"), 	 	null);
	    addAction(sMIDetail, 	Loc.translate("viewer.action.details"),		null);
	    addAction(sMIDelete, 	Loc.translate("viewer.action.delete"),		null);
	    addAction(sMIRefresh, 	Loc.translate("viewer.action.refresh"), 	null);
	    addAction(sMIRedAlerts, Loc.translate("viewer.action.redalerts"), 	null);
	    
	    setEnabled(sMIClose, 	true);
	    setEnabled(sMIDetail,	false);
	    setEnabled(sMIDelete, 	false);
	    setEnabled(sMIRefresh, 	true);
	    setEnabled(sMIRedAlerts, true);
	}

	////////////////////////////////////////////////////////////////////////////
	// My action
   	////////////////////////////////////////////////////////////////////////////

	/**
	 * inner class my action
	 */
	private class MyAction extends AbstractAction {

		private int 	iIdentifier;
		private String	iName;
		
		MyAction(int pId, String pName, Icon pIcon)
		{
			super (pName, pIcon);
			iIdentifier = pId;
			iName = pName;
		}

		/**
		 * Returns the name captured at construction, so a later change to the action's NAME
		 * property is not seen here.
		 */
		protected String getText()
		{
			return iName;
		}

		public void actionPerformed(ActionEvent pE) 
		{
			// Each id constant maps to one panel method; an unknown id only prints a message.
			switch (iIdentifier)
			{
				case sMIClose:
					iMainPanel.closeWindow();
					break;
				case sMIDetail:
					iMainPanel.showDetails();
					break;
				case sMIDelete:
					iMainPanel.deleteSelected();
					break;
				case sMIRefresh:
					iMainPanel.refresh();
					break;
				case sMIRedAlerts:
					iMainPanel.editRedAlerts();
					break;
				default:
					System.out.println("ActionPerformed on" + iIdentifier);
					break;
			}
		}
	}

  
}
