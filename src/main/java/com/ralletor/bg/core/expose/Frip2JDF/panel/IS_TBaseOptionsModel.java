/*
 * Holds the option values and choice lists behind the general panel: three priority levels and two
 * due choices, where "other" means a picked date. Every setOption call is announced as a property
 * change so panels can react.
 */
package com.ralletor.bg.core.expose.Frip2JDF.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.util.Vector;

abstract class IS_TBaseOptionsModel extends TGF_TDefaultOptionsModel
{
	static final String sDue_Other="other";

	private Vector iPrioLvls=new Vector(3);
	private Vector iDueDateChoices;
	
	IS_TBaseOptionsModel()
	{
		iPrioLvls.addElement("low");
		iPrioLvls.addElement("normal");
		iPrioLvls.addElement("high");
		
		iDueDateChoices=new Vector(2);
		iDueDateChoices.addElement("<jobduedate/>");
		iDueDateChoices.addElement(sDue_Other);						
	}

	public Object setOption(String option, Object obj)
	{
		// The previous value from super is both fired as the old value and returned.
		Object old = super.setOption(option, obj);
		firePropertyChange(option, old, obj);
		return old;
	}

	Vector getPriorityLevels() { return iPrioLvls; }
	Vector getDueDateChoices() { return iDueDateChoices; }

	
	String getDueSpecVal()
	{
		String sDue=(String)getOption("DueSpec");
		if(sDue == null)
			sDue=(String)iDueDateChoices.elementAt(0);
		return sDue;
	}
	
	/**
	 * Unlike getDueSpecVal, an unset DueSpec gives false here, since the first choice never equals
	 * null.
	 */
	boolean IsDueSpecJobDue()
	{
		return iDueDateChoices.elementAt(0).equals(getOption("DueSpec"));
	}
	
	//
	// help methods
	//
	boolean IsPlateInfoEnabled()
	{
		// True with no inputs; otherwise true as soon as one input type is not MJM, e.g. [MJM,
		// PDF] stops at the second, while all MJM gives false.
		boolean bCanEdit=true;
		BG_TFileInfo[] ls=getInputs();
		if(ls!=null && ls.length>0)
		{ // editable as soon as one input is not an MJM file
			bCanEdit=false;
			for(int x=0; x<ls.length && !bCanEdit;x++)
			{
				String ext=ls[x].GetFileType();
				bCanEdit=!("MJM".equals(ext));
			}
		}
		return bCanEdit;
	}


}
