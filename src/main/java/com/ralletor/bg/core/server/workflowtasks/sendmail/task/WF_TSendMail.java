/*
 * Runs a workflow task that sends one mail built from ticket parameters. Execute resolves smart
 * names in the To, Cc, Bcc, From, subject and body texts, checks that they came out fully
 * resolved, reads SMTP settings from the config server, falls back to the ticket user's configured
 * address for From, optionally attaches the ticket's input files and sends. It returns 0, 1 or 2
 * and hands the inputs on as outputs unless sending failed; cancellation is checked at three
 * points before anything is sent.
 */
package com.ralletor.bg.core.server.workflowtasks.sendmail.task;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.mail.M_EAuthenticationFailedException;
import com.ralletor.bg.core.server.gen.mail.M_EException;
import com.ralletor.bg.core.server.gen.mail.M_ESendFailedException;
import com.ralletor.bg.core.server.gen.mail.M_TAddress;
import com.ralletor.bg.core.server.gen.mail.M_TMailSenderSMTP;
import com.ralletor.bg.core.server.gen.mail.M_TMsg;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskCanceled;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.workflowtasks.task.WF_TTask;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

public class WF_TSendMail extends WF_TTask {
    /**
     * Also serves as the message of each TW_ETaskCanceled thrown by Execute.
     */
    public static final String sTaskName = "sendmail";

    @Override
    public int Execute(AT_TTicket t) throws Exception {
        // 0 = completed, 1 = completed with warnings, 2 = failed
        int iStatus = 0;
        BeginTask(t, "ae_sendemail");

        // Only the first input context is fetched, and only when the task has at least one input.
        if (NumberTaskInputs() > 0) {
            GetTaskInputContext(0);
        }

        if (Canceled()) {
            throw new TW_ETaskCanceled(sTaskName);
        }

        Hashtable h = t.Parameters();

        String sTo = (String) h.get("to");
        String sCc = (String) h.get("cc");
        String sBcc = (String) h.get("bcc");        
        String sFrom = (String) h.get("from");
        String sSubj = (String) h.get("subj");
        String sMsg = (String) h.get("msg");
        
        // Positions matter: 0 to 2 are semicolon-separated address lists, 3 is From, 4 the subject
        // and 5 the body; the loop and the checks after it index by these positions.
        String[] aTextParts = new String[]{
        	sTo, sCc, sBcc, sFrom, sSubj, sMsg
        };
        
        //a copy of the aTextParts values - that will contain the values as 'partially' resolved
        String[] aResolvedParts = new String[aTextParts.length];
        // The raw texts stay in aTextParts so each resolved value can later be compared with its
        // source by WasFullyResolved.
        System.arraycopy(aTextParts, 0, aResolvedParts, 0, aResolvedParts.length);
        
        // Only Boolean.TRUE turns these flags on; a String "true" or a missing key leaves them
        // off.
        Object oInpAsAtt = h.get("inpAsAtt");
        Object oIgnUnresSmartAddr = h.get("ignUnresolvedSmartAddr");
        
        if (Canceled()) {
            throw new TW_ETaskCanceled(sTaskName);
        }
        
        T_TName tn = null;
        Exception unresolvedExc = null;
        
        for(int i=0; i < aTextParts.length; i++) {
        	// Null parts are skipped, and parts already fully resolved keep their copied value.
        	if (null != aTextParts[i] && !T_TName.IsFullyResolved(aTextParts[i])) {
        		 if (null == tn) {
        			 tn = GetTName(true);
        		 }
        		 // From, subject and body are resolved as one string each; the address lists are
        		 // resolved address by address below.
        		 if (i > 2) {
                	 aResolvedParts[i] = ResolveSmartNames(aTextParts[i]);
        		 } else if (i <= 2) { 
        			 
        			 // Any failure other than the stored unresolved-address exception is
        			 // swallowed, leaving the part with the text it had before this block.
        			 try {
            			 StringBuffer partSb = new StringBuffer(aResolvedParts[i].length()+1);
            			 
            			 String [] sAddresses = aResolvedParts[i].split(";");
                    	 
            			 // Counts addresses already appended so a semicolon goes only between
            			 // them; if x and y resolve to a and b, ' x ; y ' becomes 'a;b'.
            			 int iStartedPart = 0;
                    	 for(int j = 0; j < sAddresses.length; j++) {
                    		 String sAddress = sAddresses[j].trim();
                    		 String resolvedAddress = ResolveSmartNames(sAddress);
                    		 
                    		 if (!WasFullyResolved(resolvedAddress, sAddress)) {
                        		 // In ignore mode the address is dropped, the whole field is
                        		 // quoted in a warning and the status becomes 1, but the loop goes
                        		 // on.
                        		 if (Boolean.TRUE.equals(oIgnUnresSmartAddr)) {
                         			AddMessage("WARNING", "Ignoring unresolved addressee(s):" + aResolvedParts[i]);
                         			iStatus = 1;
                         		} else {
                         			// Kept in unresolvedExc so that the catch below rethrows it
                         			// rather than swallowing it.
                         			unresolvedExc = FinishExc("Problem with fully resolving the addressees: "+sAddress);
                         			throw unresolvedExc;
                         		} 
                        	 } else {
                        		 if (sAddress.length() > 0) {
                        			 if (iStartedPart > 0) {
                        				 partSb.append(";");
                        			 } 
                        			 iStartedPart++;
                        			 partSb.append(resolvedAddress);
                        		 }
                        	 }
                    	 }
                    	 aResolvedParts[i] = partSb.toString();
            		 } catch (Throwable xe2) {
            			 if (null != unresolvedExc) {
            				 throw unresolvedExc;
            			 }
            		 }
        		 }
        	 }
        }

        //and now we're doing again the checks
        if (null != aResolvedParts[3] && !(WasFullyResolved(aResolvedParts[3], aTextParts[3]))) {
            // Reached when From was given but did not resolve fully; From is checked only here, as
            // a whole, while the address lists were checked per address above.
            throw FinishExc("Problem with fully resolving the From address for the mail.");
        } 
        
        for(int i=4; i<aResolvedParts.length; i++) {
            if (!(WasFullyResolved(aResolvedParts[i], aTextParts[i]))) {
            	throw FinishExc("Problem with fully resolving the text for the mail.");
            }
        }
        
      // Removing the separators catches a To list that resolved to nothing but semicolons, so ';;'
      // counts as empty.
      if (aResolvedParts[0].replaceAll(";", "").length() <= 0) {
    	  throw FinishExc("Problem sending mail: no To-addresses specified.");
      }
        
        if (Canceled()) {
            throw new TW_ETaskCanceled(sTaskName);
        }

        CFS_TProxy ctp = GetCFSProxy();
        BG_TTree btNotification = (BG_TTree) ctp.Get("Resources/Notification/SMTP");
        M_TMailSenderSMTP ms = new M_TMailSenderSMTP(btNotification);
        // Any positive ticket debug level sets the sender's debug to -2, and zero or less sets it
        // to 0.
        ApplyDbgLvl(ms, t.DebugLevel());
        
        M_TMsg msg = new M_TMsg();

        msg.SetTos(aResolvedParts[0]);
        msg.SetCcs(aResolvedParts[1]);
        msg.SetBccs(aResolvedParts[2]);

        String theFrom = aResolvedParts[3];
        // Without an explicit From, the address is looked up in the Users tree of the config
        // server for the ticket's user.
        if (null == theFrom || theFrom.isEmpty()) {
        	BG_TUserInfo userNm = t.UserName();
        	theFrom = CalcFrom((BG_TTree)ctp.Get("Users"), userNm); //userNm may be null, but CalcFrom deals with it
        }
        
        if (null != theFrom && !theFrom.isEmpty()) {
        	msg.SetFrom(theFrom);
            msg.AddReplyTo(theFrom);
        } else {
        	// With no From found the mail is still sent; only an info message records the missing
        	// address.
        	AddMessage("INFO", 
        			"sm.info.emailaddressmissing", null != t.UserName() ? t.UserName().toString2() : "");
        }
        
        msg.SetSubject(aResolvedParts[4]);
        try {
        	// A failure here only adds a warning and logs it; the mail is still sent.
        	msg.SetBody(aResolvedParts[5], true);
        } catch (Exception e) {
        	try {
        		AddMessage("WARNING", "Problem occured while parsing for directives.");
        		Log(e);
        	} catch (Throwable xe) { }
        }

        int iInpProb = 0;
        // Missing input files are counted and warned about, directories are skipped without a
        // message, and every other input is attached.
        if (Boolean.TRUE.equals(oInpAsAtt)) {
	        Enumeration i = t.Inputs().elements();
	        while (i.hasMoreElements()) {
	        	BG_TURL aURL = (BG_TURL)i.nextElement();
	        	File f = new File(aURL.LocalName());
	            if (!f.exists()) {
	                ++iInpProb;
	                AddMessage("WARNING", "Attachment not found: " + f.getName());
	            } else if (f.isDirectory()) {
	            	continue;
	            } else {
	                msg.AddAttachment(f);
	            }
	        }
        }
        
        // Each caught send failure sets status 2 and adds an error message instead of throwing, so
        // EndTask still runs.
        try {
        	ms.SendMail(msg);
        } catch (M_EAuthenticationFailedException e) {
        	e.printStackTrace();
        	iStatus = 2;
        	AddMessage("ERROR", "sm.error.authenticationfailure", e.getMessage());
        } catch (M_ESendFailedException e) {
        	e.printStackTrace();
        	iStatus = 2;
        	// StringUtils.join returns null for a null array, which routes to the general
        	// send-failure message.
        	String invAd = StringUtils.join(e.getInvalidAddressess(), ", ");
        	if (null != invAd) {
        		AddMessage("ERROR", "sm.error.invalidaddresses", invAd);
        	} else {
        		AddMessage("ERROR", "sm.error.sendfailure", e.getMessage());
        	}
        } catch (M_EException e) {
        	e.printStackTrace();
        	iStatus = 2;
        	AddMessage("ERROR", "sm.error.sendfailure", e.getMessage());
        }


        // Missing attachments lower only a full success to 1; a failed send stays 2.
        if (0 == iStatus && iInpProb > 0) {
            iStatus = 1;
        }

        if (0 == iStatus || 1 == iStatus) {
            Inp2Out(t);
        }

        EndTask(t);
        
        return iStatus;
    }

    /**
     * Records the error on the task and returns the exception for the caller to throw; a failure
     * of AddMessage itself is swallowed so the exception is still returned.
     */
    private Exception FinishExc(String sErrMsg) {
        try {
            AddMessage("ERROR", sErrMsg);
        } catch (Throwable xt) { }
        return new Exception(sErrMsg);
    }

    /**
     * Registers a new output context and adds each ticket input URL to it, so the inputs pass on
     * as this task's outputs.
     */
    private void Inp2Out(AT_TTicket t) {
        TW_TTask.TW_TTaskOutput oto = new TW_TTask.TW_TTaskOutput();
        AddTaskOutputContext(oto);
        Enumeration i = t.Inputs().elements();
        while (i.hasMoreElements()) {
            oto.AddOutputFile((BG_TURL) i.nextElement());
        }
    }

    /**
     * Returns null when userName is null, no child of users matches it case-insensitively, or the
     * matching user has no EMail; otherwise it builds the address from the email and the user's
     * full name.
     */
    private static String CalcFrom(BG_TTree users, BG_TUserInfo userName) {
    	String sFrom = null;
    	if (null != userName) {
    		String sUserName = userName.toString2();
	    	String[] users_list = users.GetChildrenList();
	        boolean found = false;
	        // The loop stops at the first match, even if that user has no email address.
	        for (int i = 0; !found && i < users_list.length; i++) {
	            found = users_list[i].equalsIgnoreCase(sUserName);
	            if (found) {
	            	String sEMail = (String) users.GetChild(users_list[i]).
	            		GetDataOfChild("EMail", 47);
	                
	                if (null != sEMail && !sEMail.isEmpty()) {
	                	sFrom = M_TAddress.Create(sEMail, userName.GetFullName());
	                }
	            }
	        }
    	}
        
        return sFrom;
    }

    private static void ApplyDbgLvl(M_TMailSenderSMTP ms, long lDbgLvl) {
        int iDbgLvl = (lDbgLvl > 0) ? 5 : 0;
        if (iDbgLvl >= 5) {
            ms.SetDebug(-2);
        } else if (iDbgLvl >= 4) {
            ms.SetDebug(2);
        } else {
            ms.SetDebug(0);
        }
    }
}
