package com.ralletor.bg.core.server.workflowtasks.copyfile;

import com.ralletor.bg.core.server.ticket.AT_ITicketContext;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.UTL_TTicketContext;

import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
	Ticket context of the copy/move task.
**/
public class WF_TCopyMoveTicketContext implements AT_ITicketContext {

	/**
	 * Prefix used both when writing the AsXML fragment and when reading attributes back in
	 * FromXMLElement, so the two stay in step.
	 */
	private static final String sNSEG = "eg";

	/**
	 * Order is fixed: FromXMLElement reads options by index 0, 1 and 2. GetKnownParams returns
	 * this same array to callers.
	 */
	private static String[] sOptionNames = new String[3];
	static{
		sOptionNames[0] = "MoveFlag";
		sOptionNames[1] = "FAILIFEXISTS";
		sOptionNames[2] = "OmitExtension";
	}

	private Hashtable				iOptions;

	private void RegisterOptions(){
		RegisterOption(sOptionNames[0], Boolean.FALSE);
		RegisterOption(sOptionNames[1], Boolean.FALSE);
		RegisterOption(sOptionNames[2], Boolean.FALSE);
	}


	
	/** Register an option with a default value. 
	 *  The default is only stored if the option has no value yet.
	 */
	private void RegisterOption(String anOption, Object aDefault){
		if (anOption != null) SetDefaultOption(anOption, aDefault);
	}//RegisterOption

	private Object SetDefaultOption(String anOption, Object aDefault){
		if ((anOption == null) || (aDefault == null) || (iOptions == null)) return null; //cannot register the option
		// An existing value always wins over the default, so registering again never resets a
		// ticket's options.
		if (iOptions.containsKey(anOption)){
			return iOptions.get(anOption);
		}
		else {
			return iOptions.put(anOption, aDefault);
		}
	}//SetDefaultOption


	/**
	 * This method returns the option names used by this context.
	 */
	public String[] GetKnownParams(){
		return sOptionNames;
	}//GetKnownParams

	public String TaskName(){
		return "CopyMove";
	}//TTaskName

	public void SetTicket(AT_TTicket aTicket){
		// Tickets for any other task name leave iOptions as it was.
		if (aTicket.TaskName().equals(TaskName())){
			iOptions = aTicket.Parameters();
			RegisterOptions();
		}
		else if (aTicket.TaskName().equals("CopyFileTask")){
			//this is an old copyfile ticket; change it to a copymove ticket, keeping its option values
			Hashtable aPar = aTicket.Parameters();
			Object[] MoveFlag = new Object[sOptionNames.length];
			for(int i = 0; i < sOptionNames.length; i++){
				MoveFlag[i] = aPar.get(sOptionNames[i]);
			}
			aPar.get("FileTypes");
			iOptions = aPar;
			RegisterOptions();
			for(int i = 0; i < sOptionNames.length; i++){
				if (MoveFlag[i] != null) SetParam(sOptionNames[i], MoveFlag[i]); //backward compatibility
			}

			aTicket.SetTaskName(TaskName());
			String jid = aTicket.JID();
			String sn = aTicket.ShortName();
			aTicket.SetName(MakeFullTicketName(jid, TaskName(), sn));
		}
	}//SetTicket

	/** Creates a full task name for a given job id, task name and short task name
	 */
	private static String MakeFullTicketName(String aJID, String aTaskName, String aShortName){

		String result = aShortName;
		if (aTaskName != null) {
					result = aTaskName+"/" + aShortName;
		  }
		if (aJID != null)
					result = "jft://" + aJID + "/" + result;
		return result;
	}//MakeFullTicketName

	 /** Retrieves the value of the parameter specified by aName.
     *  The special parameter name "AsXML" returns all options as attributes of an XML fragment.
     *  @return the value of the provided parameter name, or null if there are no options.
	 */
	public Object GetParam(String aName){
		Object result = null;
		if (iOptions == null) return result;
		if (!"AsXML".equals(aName))
			result = iOptions.get(aName);
		else {
			//all the options are written out as attributes
			StringBuffer sbXML = new StringBuffer(100);
			sbXML.append("<");
			sbXML.append(sNSEG);
			sbXML.append(":CopyMoveTaskParam ");
			for (int i = 0 ; i < sOptionNames.length ; i++){
				sbXML.append(sNSEG);
				sbXML.append(":");
				sbXML.append(sOptionNames[i]);
				sbXML.append("=\"");
				// Every option must be present. A missing one makes toString throw
				// NullPointerException. Output with defaults: <eg:CopyMoveTaskParam
				// eg:MoveFlag="false" eg:FAILIFEXISTS="false" eg:OmitExtension="false"  />
				sbXML.append(iOptions.get(sOptionNames[i]).toString());
				sbXML.append("\" ");
			}
			sbXML.append(" />");
			result = sbXML.toString();
		}//if else
		return result;
	}//GetParam

	public Hashtable SetParam(String aName, Object aValue){
		Hashtable result = null;
		if (iOptions == null) return result;
		if (!"AsXML".equals(aName)){
			// The returned table holds only the changed option. It is null when ReplaceParam
			// returns false.
			if (UTL_TTicketContext.ReplaceParam(iOptions, aName, true, aValue)){
				result = new Hashtable(1);
				result.put(aName, iOptions.get(aName));
			}
			else
				result = null;
		}
		else {
			//the options are read from the attributes of the element
			if (aValue instanceof Element)
				result = FromXMLElement((Element) aValue);
			else if (aValue instanceof String){
				// A String value is not parsed. It changes nothing and yields an empty table.
				System.out.println("WF_TCopyMoveTicketContext: ignored " + (String)aValue );
				result = FromXMLElement(null);
			}
		}//if else
		return result;
	}//SetParam

	private Hashtable FromXMLElement(Element anElement){
		//returns the options that changed
		Hashtable result = new Hashtable(3);
		if(anElement == null) return result;
		Attr MoveFlag = anElement.getAttributeNode(sNSEG+":"+sOptionNames[0]);
		Attr FAILIFEXISTS = anElement.getAttributeNode(sNSEG+":"+sOptionNames[1]);
		Attr OmitExtension = anElement.getAttributeNode(sNSEG+":"+sOptionNames[2]);
		// A missing attribute leaves its option untouched. Values from XML are stored as attribute
		// strings, not Boolean.
		if (MoveFlag != null)
		if (UTL_TTicketContext.ReplaceParam(iOptions, sOptionNames[0], true, MoveFlag.getValue()))
			result.put(sOptionNames[0], iOptions.get(sOptionNames[0]));
		if (FAILIFEXISTS != null)
		if (UTL_TTicketContext.ReplaceParam(iOptions, sOptionNames[1], true, FAILIFEXISTS.getValue()))
			result.put(sOptionNames[1], iOptions.get(sOptionNames[1]));
		if (OmitExtension != null)
		if (UTL_TTicketContext.ReplaceParam(iOptions, sOptionNames[2], true, OmitExtension.getValue()))
			result.put(sOptionNames[2], iOptions.get(sOptionNames[2]));



		return result;
	}//FromXMLElement

}//WF_TCopyMoveTicketContext
