/*
 * Shows the last page of a container wizard, which reports how a request to the container server
 * turned out. The constructor stacks three text areas above two fixed hint labels. SetInfo reads
 * the "Reply" and "Params" tables from the stored wizard info, and Reply's Result code picks which
 * builder fills the text areas: OK, error or warning. The error and warning builders turn the
 * numeric AddInfo code into a localized caption and add any MoreInfo text after it. Showing the
 * page tells the wizard it has reached its finish.
 */
package com.ralletor.bg.core.server.containerserver.wizard.wizards;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Hashtable;

import javax.swing.JLabel;

public class CW_TEnd extends  CW_TContainerWizardComponent
{
  String iDescription;
  /**
   * The three areas run from top to bottom: a result headline, a summary line and a detailed
   * explanation, all filled in by one of the Create...Message methods.
   */
  CW_TTextArea iResult;
  CW_TTextArea iSummary;
  CW_TTextArea iExplanation;
   



   CW_TEnd()
   {
     // The background is set before the text areas are built because each one takes
     // getBackground() as its colour, so they blend into the white panel.
     setBackground(Color.white);
     iResult = new CW_TTextArea(getBackground());
     iSummary = new CW_TTextArea(getBackground());
     iExplanation = new CW_TTextArea(getBackground());
     
     JLabel lab2 = new JLabel(Loc.translate("cw.end.another"));
     JLabel lab3 = new JLabel(Loc.translate("cw.end.close"));
              
     setLayout(new GridBagLayout());
     GridBagConstraints gc = new GridBagConstraints();
     // One constraints object is reused for every row, so a changed inset carries over to the rows
     // after it; weightx with horizontal fill stretches each row across the panel.
     gc.weightx=1.0;
     gc.fill = GridBagConstraints.HORIZONTAL;    
     add(iResult,gc);
     gc.insets.top = 10;
     gc.gridy = 1;
     add(iSummary,gc);
     // A left inset of 50 indents the explanation under the summary. The later value of 10 pulls
     // the label back out, while the top inset of 10 set earlier still applies.
     gc.insets.left = 50;
     gc.gridy = 2;
     add(iExplanation,gc);
     gc.gridy = 3;
     gc.insets.left = 10;
     add(lab2,gc); 
    
     // The last row takes all spare height through weighty 1.0, and the SOUTHWEST anchor pins the
     // closing hint to the bottom-left corner.
     gc.anchor = GridBagConstraints.SOUTHWEST;
     gc.weighty = 1.0;
     gc.gridy = 4;
     add(lab3,gc);            

  
   }
           
   
  

  private
    void
  CreateOKMessage(Hashtable aParams){
    iResult.setText(Loc.translate("cw.end.ok"));
    iSummary.setText(Loc.translate("cw.end.summary"));
    // On success the summary uses the same font as the headline, while the error and warning pages
    // make it bold instead.
    iSummary.setFont(iResult.getFont());
   	// The ContainerName from the request parameters is put into the localized text.
   	iExplanation.setText(Loc.translate("cw.end.job",aParams.get("ContainerName")));
  }
    
  

  /**
   * Creates the Error TextArea for the Summary and the Explanation
   */
  private
    void
  CreateErrorMessage(Hashtable aReply, Hashtable aParams){
 	  iResult.setText(Loc.translate("cw.end.errjob", aParams.get("ContainerName")));
 	  iSummary.setText(Loc.translate("cw.end.followingerr"));
 	  iSummary.setFont(iResult.getFont().deriveFont(Font.BOLD));
 	    
 	  StringBuffer sb = new StringBuffer(); // explanation text
 	     
 	  // With no AddInfo, the explanation holds only the MoreInfo text, if any, after its leading
 	  // blank line.
 	  if(aReply.get("AddInfo") == null) sb.append("");
 	  else{
	  
	    // error codes reported by the container server
	    int info = ((BG_TUInt32)aReply.get("AddInfo")).intValue();
	    switch(info){
		  case 1:
		    sb.append(Loc.translate("containerserver.caption.ACTIONERRCREATEFOLDER"));
		    break;
		  case 2:
		    // Only this caption takes a parameter: the RequestedShareName from the request.
		    sb.append(Loc.translate("containerserver.caption.ACTIONERRDUPLICATESHARE",aParams.get("RequestedShareName")));
		    break;
		  case 3:
		    sb.append(Loc.translate("containerserver.caption.ACTIONERRCREATESHARE"));
		    break;
		  case 4:
		    sb.append(Loc.translate("containerserver.caption.ACTIONERRADDCFS"));
		    break;
		  case 5:
		    sb.append(Loc.translate("containerserver.caption.ACTIONERRDELSHARE"));
		    break;
		  case 6:
		    sb.append(Loc.translate("containerserver.caption.ACTIONERRREMCFS"));
		  break;
		  case 8:
		    sb.append(Loc.translate("containerserver.caption.ACTIONERRSYNCFILESERVER"));
		    break;
		  case 9:
		    sb.append(Loc.translate("containerserver.caption.ACTIONERRACCESSDENIED"));
		    break;
		  case 10:
		    sb.append(Loc.translate("containerserver.caption.ACTIONERRINVALIDPASSWORD"));
		    break;
		  case 11:
		    sb.append(Loc.translate("containerserver.caption.ACTIONERRADDCONNECTION"));
		    break;
		  case 12:
		    sb.append(Loc.translate("containerserver.caption.ACTIONERRREMOVECANCEL"));
		    break;
		  case 13:
		    sb.append(Loc.translate("containerserver.caption.ACTIONERRDELETEFILE"));
		    break;
		  case 14:
		    sb.append(Loc.translate("containerserver.caption.ACTIONERRCONTAINERDUPLICATE"));
       	    break;
      	  case 15:
            sb.append(Loc.translate("containerserver.caption.ACTIONERRMAKEBRANCH"));
            break;
		  case 16:
	        sb.append(Loc.translate("containerserver.caption.ACTIONERRCREATECFSBRANCH"));
		    break;
		  case 17:
		    sb.append(Loc.translate("containerserver.caption.ACTIONERRCREATEARCHIVEFOLDER"));
		    break;
		  case 20:
		    sb.append(Loc.translate("containerserver.caption.ACTIONERRPFSFILE"));
		    break;
		  case 21:
		    sb.append(Loc.translate("containerserver.caption.ACTIONERRMUTEX"));
		    break;
		  case 22:
		    sb.append(Loc.translate("containerserver.caption.ACTIONERRWAITMUTEX"));
		    break;
		  case 23:
		    sb.append(Loc.translate("containerserver.caption.ACTIONERRNOENVIRFILE"));
		    break;
		  case 26:
		    sb.append(Loc.translate("containerserver.caption.ACTIONERRMACSHARE"));
		    break;
		  case 28:
		    sb.append(Loc.translate("containerserver.caption.ERROROPENINGTEMPMACFILE"));
			break;
		  case 29:
            sb.append(Loc.translate("containerserver.caption.ACTIONERRCREATEPROCESSMACFILE"));
            break;
	      case 30:
            sb.append(Loc.translate("containerserver.caption.ACTIONERRCREATEURL"));
          break;
		  case 31:
            sb.append(Loc.translate("containerserver.caption.ACTIONERRNOTACONTAINERNAME"));
          break;  
		  case 32:
            sb.append(Loc.translate("containerserver.caption.ACTIONERRCWPROXY"));
          break;

		  default:
		    // geen info
		    break;
	    }
	  }
    // MoreInfo goes after a blank line. For example, code 3 with MoreInfo "x" gives the
    // ACTIONERRCREATESHARE caption, then "\n\n", then "x".
    if(aReply.get("MoreInfo") != null){
      sb.append("\n\n");
      sb.append((String)aReply.get("MoreInfo"));
    }
 	  iExplanation.setText(sb.toString());
    
  }
  

  
  private
    void
  CreateWarningMessage(Hashtable aReply, Hashtable aParams){
 	  iResult.setText(Loc.translate("cw.end.warnjob"));
 	  iSummary.setText(Loc.translate("cw.end.followingwarning"));
	  iSummary.setFont(iResult.getFont().deriveFont(Font.BOLD));
	    
	  StringBuffer sb = new StringBuffer();
 	     
      if(aReply.get("AddInfo") == null) sb.append("");
      else{
	    // warning codes reported by the container server
	    int info = ((BG_TUInt32)aReply.get("AddInfo")).intValue();
	    // This switch handles only the warning codes 7, 18, 19 and 27. Any other code leaves the
	    // caption empty.
	    switch(info){

		  case 7:
		    sb.append(Loc.translate("containerserver.caption.ACTIONERRSYNCFILESERVER"));
		    break;
		  case 18:
		    sb.append(Loc.translate("containerserver.caption.ACTIONWARNSYNCJFSERVER"));
		    break;
		  case 19:
		    sb.append(Loc.translate("containerserver.caption.ACTIONWARNDUPLICATES"));
		    break;
		  case 27:
	        sb.append(Loc.translate("containerserver.caption.ACTIONWARNMACREM"));
	        break;
	      default:
	        // geen info
	        break;

	    }
	                                    
      }
      if(aReply.get("MoreInfo") != null) {
      	sb.append("\n\n");
      	sb.append((String)aReply.get("MoreInfo"));
      }
      
      
	  iExplanation.setText(sb.toString());

  }


  public void SetInfo(Hashtable aInfo){
    // The lookups below read the inherited iInfo, so this call must come first. Reply must hold a
    // BG_TUInt32 Result, or the cast and the call to intValue fail.
    super.SetInfo(aInfo);
    
    Hashtable reply = (Hashtable)iInfo.get("Reply");
    Hashtable params = (Hashtable)iInfo.get("Params");
    int rplResult = ((BG_TUInt32)reply.get("Result")).intValue();
    
	// 0 = ok, 24 = error, 25 = warning
	switch(rplResult){
	 case 0: 
	 		CreateOKMessage(params);
	 		break;
	 case 24:
	 		CreateErrorMessage(reply, params);
	 		break;
	 case 25: 
	 		CreateWarningMessage(reply, params); 
	 		break;
	 // Any other Result leaves the three text areas as they were.
	 default:
	 		break;
	}

  }
  
     
  public
    void
  showWizardComponent(){
    // Showing this page switches the wizard into its finish state.
    getWizard().SetFinish();
  }      

  public String getDescription() {
    return iDescription; 
  }

  public String getIconName() {
    return "conf_wizard_art";
  }

  public String getTitle(){
    return Loc.translate("cw.end.title");
  }


}
