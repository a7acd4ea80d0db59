/*
 * Shows a filter value on a label as one line and offers the same entries as a multi-line tooltip.
 * Each setText overload first turns its input into a semicolon-separated display string. Vec2Str
 * handles lists of users, task states or strings, and Date2Str handles a finish-date condition.
 * Str2Tooltip then swaps the semicolons for '+', the marker handed to the tooltip built in
 * createToolTip. A null input, or an empty list, shows the localized 'all' text.
 */
package com.ralletor.bg.core.server.monitor.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_IIF;
import com.ralletor.bg.core.server.ui.general.BG_TMultiLineToolTip;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JToolTip;

public class MultiLineToolTipLabel extends JLabel{
	
  private static String sSAll; 
  
  static{
    sSAll = Loc.translate("automove.lab.all");
    Loc.addDatabase("tasks");
  }
  
	public MultiLineToolTipLabel(String aString){
		super(aString);
	}
	
	public void setText(Vector aValues, boolean aLoc){
		String lString = Vec2Str(aValues, aLoc);
		String lToolTip = Str2Tooltip(lString);
		setText(lString);
		// The tooltip is kept only when there are several entries: 'a; b' becomes ' a+ b', while a
		// single value has no '+' and clears the tooltip.
		setToolTipText((lToolTip.indexOf('+') >= 0)?lToolTip:"");
	}
  
  public void setText(Vector aValues){
    String lString = Vec2Str(aValues, false);
    String lToolTip = Str2Tooltip(lString);
    setText(lString);
    setToolTipText(lToolTip);
  }

  public void setText(Hashtable aValues){
    String lString = Date2Str(aValues);
    String lToolTip = Str2Tooltip(lString);
    setText(lString);
    setToolTipText(lToolTip);
  }

	public JToolTip createToolTip(){
	  BG_TMultiLineToolTip tip = new BG_TMultiLineToolTip("+");
	  tip.setComponent(this);
	  return tip;
	}

  private String Vec2Str(Vector aVector, boolean aLoc){
   	// Null and empty lists both mean no restriction and show the 'all' text.
   	if(aVector == null) return sSAll;
    if(aVector.size() == 0) return sSAll;
    
    StringBuffer lBuf = new StringBuffer();
    Enumeration lEnum = aVector.elements();
    while(lEnum.hasMoreElements()){
      Object lEl = lEnum.nextElement();
      if(lEl instanceof BG_TUserInfo){
        lBuf.append(((BG_TUserInfo)lEl).GetUserId());
      }
      else if(lEl instanceof Short){
      	Short lShort = (Short)lEl;
				// The exception state adds no text of its own and drops the pending '; ', so [OK,
				// exception, error] shows the OK and error texts with a single separator between
				// them; a Short matching none of these constants appends nothing.
				if(lShort.equals(TM_IIF.sTESException)){
					// drop the trailing separator
					if(lBuf.length() > 2 && lBuf.charAt(lBuf.length()-2) == ';')
						lBuf.setLength(lBuf.length()-2);
				}
				else if(lShort.equals(TM_IIF.sTESOK)) 		 			
		        lBuf.append(Loc.translate("tasks.state.ok"));
				else if(lShort.equals(TM_IIF.sTESWarning)) 	 	 			
						lBuf.append(Loc.translate("tasks.state.warning"));
				else if(lShort.equals(TM_IIF.sTESCanceled)) 			 			
    				lBuf.append(Loc.translate("tasks.state.canceled"));
				else if(lShort.equals(TM_IIF.sTESChainFailed))
		         lBuf.append(Loc.translate("tasks.state.chainfailed"));
				else if(lShort.equals(TM_IIF.sTESError)){
					lBuf.append(Loc.translate("tasks.state.exception"));
				}
      }
      else if(lEl instanceof String && aLoc)
	        lBuf.append(Loc.translate((String)lEl));
      else 
        lBuf.append(lEl);
      // Separators are added only between elements, never after the last one.
      if(lEnum.hasMoreElements())
        lBuf.append("; ");
    }
    return lBuf.toString();
  }
  
  private String Str2Tooltip(String aString){
    // The prefix gives the first token the same leading space the later tokens keep from '; ',
    // e.g. 'a; b' splits into ' a' and ' b'.
    aString = " " + aString;
    StringTokenizer tokenizer = new StringTokenizer(aString, ";");
    StringBuffer lBuf = new StringBuffer();
    while(tokenizer.hasMoreTokens()){
      lBuf.append(tokenizer.nextToken());
      if(tokenizer.hasMoreTokens()) lBuf.append("+");
    }
    return lBuf.toString();
    
  }
  
  private String Date2Str(Hashtable aTable){
  	if(aTable== null){
  		return sSAll;
  	}
    StringBuffer lBuf = new StringBuffer();

		// Keys are checked in this fixed order and only the first one present is shown; a table
		// with none of them yields an empty label. 'Between' must hold a nested table with 'From'
		// and 'To'.
		if(aTable.containsKey("Between")){
      Hashtable lBetween = (Hashtable)aTable.get("Between");
      lBuf.append(Loc.translate("automove.lab.finishedbetween", lBetween.get("From"), lBetween.get("To")));
    }
    else if(aTable.containsKey("Days")){
      lBuf.append(Loc.translate("automove.lab.daysafterfinishdate", aTable.get("Days")));
    }
    else if(aTable.containsKey("Months")){
      lBuf.append(Loc.translate("automove.lab.monthsafterfinishdate", aTable.get("Months")));
    }
    else if(aTable.containsKey("Hours")){
      lBuf.append(Loc.translate("automove.lab.hoursafterfinishdate", aTable.get("Hours")));
    }
    else if(aTable.containsKey("Minutes")){
      lBuf.append(Loc.translate("automove.lab.minutesafterfinishdate", aTable.get("Minutes")));
    }
    return lBuf.toString();
  }
}
