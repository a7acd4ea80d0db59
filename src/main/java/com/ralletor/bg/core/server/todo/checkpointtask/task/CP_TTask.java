/*
 * Builds a checkpoint to-do from a ticket's parameters, hands it to a to-do handler, and returns a
 * code that leaves the task waiting for a user decision. Execute first normalises the due setting
 * with checkCompatibilityV1 and computes the due date with calculateDueDate. It then resolves the
 * receiver through getUserInfo, seeds the template object with initializeTemplates before
 * resolving the subject and message, and turns the PARAMETERS list into parameter wrappers.
 * Workflow outputs are attached only when isPartOfWorkflow holds. Preparation failures add an
 * error message and return 2; success returns 0x7F after merging the previous task's results into
 * the ticket results.
 */
package com.ralletor.bg.core.server.todo.checkpointtask.task;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.elm.tasks.T_TTask;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.todo.todoserver.TD_IIF;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoParameterWrapper;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class CP_TTask extends T_TTask
{
    /**
     * 
     * @param aTicket
     */
    public CP_TTask(AT_TTicket aTicket)
    {
        super(aTicket);
    }

    /**
     * @exception Exception
     * @return res code
     * @param aTicket : AT_TTicket
     */
    @Override
    public int Execute(AT_TTicket aTicket) throws Exception {
        
        // Declared outside the try so the messages after the catch can read the receiver and
        // subject; on that path it is never null, because every failure inside the try returns 2.
        TD_TTodoWrapper wrapper = null;
        
        // --- Prepare Parameters ---
        
        try {
            // Stores DUE back into the table it is given as a Short, which the unboxing cast below
            // depends on; a DUE of any type other than String or Short throws here and ends in the
            // catch that returns 2.
            Hashtable lParameters = checkCompatibilityV1(aTicket.Parameters());
            
            // build up todo
            wrapper = new TD_TTodoWrapper();
            wrapper.setCreationDate(new Date());
            wrapper.setType("CheckPoint");
            wrapper.setTypeId(TaskID());
            wrapper.setFiles(aTicket.Inputs());
            wrapper.setSender(aTicket.UserName());
            
            // A missing job id becomes an empty string rather than null.
            wrapper.setJobId((aTicket.JID()==null)?"":aTicket.JID());
            wrapper.setJobName((aTicket.JobFolder()==null)?"":aTicket.JobName());
            
            
            
            // DUE is always present after checkCompatibilityV1, since a missing or unknown value
            // becomes 6. Code 7 takes DUETIME as given; every other code goes through
            // calculateDueDate, which returns null for 6, the case logged as no due date.
            short lDue = (Short)lParameters.get("DUE"); 
            if(lDue == 7) {
                wrapper.setDueDate((Date)lParameters.get("DUETIME"));
            } else {
                // calculate due-date
                wrapper.setDueDate(calculateDueDate(wrapper, lDue));
                if (wrapper.getDueDate() != null)
                    Log("Due date calculated: " + DateFormat.getDateTimeInstance().format(wrapper.getDueDate()) + "\n");
                else
                    Log("No due date specified");
            }
                
            
            BG_TUserInfo lReceiver = null;
            // TO arrives either as a text with smart names, which is resolved and parsed, or as a
            // ready BG_TUserInfo, which is used as is.
            if(lParameters.containsKey("TO")) {
                Object lReceiverObject = lParameters.get("TO");
                if(lReceiverObject instanceof String) {
                    // Resolve smart names
                    String sts = ResolveSmartNames((String)lReceiverObject);
                    // Any smart name left unresolved in the receiver fails the task before a to-do
                    // is built.
                    if(!WasFullyResolved(sts, (String)lReceiverObject)) {
                        AddMessage("ERROR", "cp.err.notallsmartnamesareresolvedinto");
                        return 2;
                    }
                    try {
                        lReceiver = getUserInfo(sts);
                    } catch (Exception e) {
                        e.printStackTrace();
                        AddMessage("ERROR", "cp.err.nosuchuser",sts);
                        return 2;
                    }
                } else {
                    lReceiver = (BG_TUserInfo)lReceiverObject;
                }
            }
            
            // If no receiver is specified or it is the task owner,
            // send to the user who sent the TODO
            if( lReceiver == null ||
                lReceiver.GetUserId().equals(TD_IIF.sTaskOwner.GetUserId()) ) 
            {
                // Covers both a missing TO and the task-owner placeholder, so the to-do goes back
                // to the ticket's user.
                lReceiver = aTicket.UserName();
            }
            
            wrapper.setReceiver(lReceiver);
            
            // -- Workflow specific stuff --
            
            // handle auto-release info
            wrapper.setAutoReleaseDate(null);
            wrapper.setReleaseOutput(null);
            
            // Outputs stay null unless the workflow branch below fills them.
            wrapper.setOutputs(null);
            
            if(isPartOfWorkflow(aTicket)) {
                wrapper.setWFID(aTicket.GetWFID());
                String[] lOutNames = aTicket.GetOutputContextDefinitions();
                Vector vOutputInfo = new Vector();
                // The loop bound is length - 1, so the last output name is not collected. Each
                // collected info table gets its name under the key ID and is put into the vector.
                for(int i = 0; i < lOutNames.length - 1; i++) {
                    Hashtable lOutputInfo = (Hashtable)aTicket.GetOutputContextDefinitionInfo(lOutNames[i]);
                    lOutputInfo.put("ID", lOutNames[i]);
                    vOutputInfo.add(lOutputInfo);
                }
                wrapper.setOutputs(vOutputInfo);
            }
            
            // Only a Boolean TRUE enables auto-release; a missing key or any other value leaves
            // both release fields null.
            if(Boolean.TRUE.equals(lParameters.get("AUTORELEASE"))) {
                long lAutoTime = 0;
                String lAutoOutput = null;
                try {
                    if(lParameters.containsKey("AUTOTIME")) {
                        BG_TUInt32 lTime = (BG_TUInt32)lParameters.get("AUTOTIME");
                        // AUTOTIME is in seconds; for example, 3600 becomes 3,600,000 ms.
                        lAutoTime = lTime.longValue() * 1000L;
                    }
                    if(lParameters.containsKey("AUTOOUTPUT")) {
                        lAutoOutput  = (String)lParameters.get("AUTOOUTPUT");
                    }
                } catch (ClassCastException e) {
                    // Error in task parameters - listed datatype is not correct
                }
                // With no AUTOTIME, or a ClassCastException on it, the offset stays 0 and the
                // release date is the current time. A bad AUTOOUTPUT alone keeps the time already
                // read and leaves the output null.
                wrapper.setAutoReleaseDate(new Date(System.currentTimeMillis() + lAutoTime));
                wrapper.setReleaseOutput(lAutoOutput);
            }
            
            AddMessage("INFO", "cp.state.resolvingsmartnames");
            
            // initialize tname instance for smart-name resolution
            T_TName lTName = initializeTemplates(wrapper);
            
            // subject has special treatment, because it's already set
            String intSubject = (String)lParameters.get("SUBJECT");
            // By this point initializeTemplates has put to, from, creationtime and due into the
            // template object; subject is added only after it is resolved below.
            String extSubject = ResolveSmartNames(intSubject);
            wrapper.setSubject(extSubject);
            // Kept so that an unresolved subject also adds a second error just before the to-do is
            // created.
            boolean haveResolvedSubject = WasFullyResolved(extSubject, intSubject);              
            if(!haveResolvedSubject)
                AddMessage("ERROR", "cp.err.notallsmartnamesareresolvedinsubj");
            // also add subject variable to TName parser
            try {
                // Failures here are printed and ignored, so the to-do is still created.
                lTName.SetValue("subject", wrapper.getSubject());
            } catch (Throwable t) {
                t.printStackTrace();            
            }
            
            // The key is Message in mixed case, unlike the upper-case keys above.
            String lIntMessage = (String)lParameters.get("Message");
            String lExtMessage = ResolveSmartNames(lIntMessage);
            if(!WasFullyResolved(lExtMessage, lIntMessage))
                AddMessage("ERROR", "cp.err.notallsmartnamesareresolvedinmessage");
            wrapper.setBody(lExtMessage);
            
            // Parse the parameters
            List lParameterList = null;
            // A null or empty PARAMETERS list leaves the to-do's parameter list null rather than
            // empty.
            List lParameterInfos = (List)lParameters.get("PARAMETERS");
            if (lParameterInfos != null && !lParameterInfos.isEmpty())
            {
                // In case the WF is already running try to resolve some defaults.
                Hashtable htWfParams = aTicket.GetWFParams();
                lParameterList = new ArrayList();
                for(Iterator i = lParameterInfos.iterator(); i.hasNext(); )
                {
                    // Each entry is a Hashtable whose keys depend on Type; Type and Prompt are
                    // read for every kind.
                    Hashtable lParamInfo = (Hashtable)i.next();
                    String lType = (String )lParamInfo.get("Type");
                    lType = ResolveSmartNames(lType);
                    String lPrompt = (String)lParamInfo.get("Prompt");
                    lPrompt = ResolveSmartNames(lPrompt);
                    
                    TD_TTodoParameterWrapper lParamWrapper = new TD_TTodoParameterWrapper();
                    lParamWrapper.setType(lType);
                    lParamWrapper.setPrompt(lPrompt);
                    
                    // Workflow parameters carry user input; Info and Link parameters carry a fixed
                    // value; any other type keeps only type and prompt.
                    if("Workflow".equals(lType))
                    {
                        String lInfoText = (String)lParamInfo.get("InfoText");
                        String lStyle = (String )lParamInfo.get("Style");
                        String lName = (String)lParamInfo.get("Name");
                        // These entries might contain smart names so we need to resolve them.
                        lInfoText = ResolveSmartNames(lInfoText);
                        lStyle = ResolveSmartNames(lStyle);;
                        lName = ResolveSmartNames(lName);
                        
                        lParamWrapper.setInfo(lInfoText);
                        lParamWrapper.setStyle(lStyle);
                        if (lPrompt.isEmpty() // Be very careful to cope with old tickets and still look nice.
                                && !"CheckBox".equals(lStyle)) // checkbox shows 2 prompt defaulting to name will look weird.
                        {
                            // An empty prompt falls back to the parameter name, except for check
                            // boxes, whose display text already defaults to the name.
                            lParamWrapper.setPrompt(lName);
                        }
                        
                        // At the moment for all cases the value (/st.of the param) is the user input.
                        String strWfParamValue = "";
                        if (htWfParams != null)
                        {
                            // The value is looked up by parameter name in the running workflow's
                            // parameters and may be null if the name is absent.
                            strWfParamValue = (String)htWfParams.get(lName);
                        }
                        lParamWrapper.setValue(strWfParamValue);
                        lParamWrapper.setName(lName);
                        
                        //Pick out the extra things we should need
                        if(lStyle.equals("TextBox"))
                            lParamWrapper.setPlaceholder(ResolveSmartNames((String)lParamInfo.get("Placeholder")));
                        else if (lStyle.equals("ComboBox")){
                            lParamWrapper.setPlaceholder(ResolveSmartNames((String)lParamInfo.get("Placeholder")));
                            // Values are split on commas only, so "Low, High" gives "Low" and "
                            // High" with its leading space.
                            String strComboBoxList = ResolveSmartNames((String)lParamInfo.get("ComboBoxValues"));
                            if (strComboBoxList != null && !strComboBoxList.isEmpty())
                                lParamWrapper.setValues(Arrays.asList(strComboBoxList.split(",")));
                        }
                        else if (lStyle.equals("CheckBox"))
                        {
                            String text = ResolveSmartNames((String)lParamInfo.get("CheckBoxText"));
                            // A missing or empty check box text falls back to the parameter name.
                            if (text == null || text.isEmpty() ) // To be backwards compatible with old tickets.
                                text = lName; // Defaulting to name.
                                
                            lParamWrapper.setDisplayText(text);    
                            lParamWrapper.setCheckBoxOnValue(ResolveSmartNames((String)lParamInfo.get("CheckBoxOnValue")));    
                            // After this, the value is forced to the off value unless it already
                            // equals the on or off value. With on Y and off N, a workflow value of
                            // "yes" or null becomes N.
                            lParamWrapper.setCheckBoxOffValue(ResolveSmartNames((String)lParamInfo.get("CheckBoxOffValue")));
                            // Lets make sure the value is one or the other when we put it in the widget.
                            // Otherwise you don't see that the text and the value match.  
                            // If the value is blank and nothing is checked there are 2 ways to release.
                            if (strWfParamValue == null || !(strWfParamValue.equals(lParamWrapper.getCheckBoxOffValue()) || strWfParamValue.equals(lParamWrapper.getCheckBoxOnValue())))
                                lParamWrapper.setValue(lParamWrapper.getCheckBoxOffValue());
                        }
                    }
                    else if("Info".equals(lType))
                    {
                        // Info parameters carry only their resolved Value text.
                        lParamWrapper.setValue(ResolveSmartNames((String)lParamInfo.get("Value")));
                    }
                    else if("Link".equals(lType))
                    {
                        String text = (String)lParamInfo.get("LinkType");
                        text = ResolveSmartNames(text);;
                        
                        lParamWrapper.setDisplayText(ResolveSmartNames((String)lParamInfo.get("LinkText"))); 
                        if ("External".equals(text))
                        {
                            // External links use the resolved URL as value. Link types other than
                            // External and Task get display text but no value.
                            lParamWrapper.setValue(ResolveSmartNames((String)lParamInfo.get("LinkUrl")));
                        }
                        else if("Task".equals(text))
                        {
                            String taskId = (String)lParamInfo.get("LinkTaskId");
                            taskId = ResolveSmartNames(taskId);
                            // A task link becomes the fixed prefix plus the resolved id; for
                            // example, id 42 gives "ae:task?id=42".
                            lParamWrapper.setValue("ae:task?id="+taskId);
                        }
                    }
                    
                    lParameterList.add(lParamWrapper);
                }
            }
            wrapper.setParameters(lParameterList);
            
            // Parms prepared
            
            if(!haveResolvedSubject)
                AddMessage("ERROR", "cp.err.notalltemplatesresolved");
            
            // With no handler the to-do is not created, yet the method still goes on to report
            // success.
            if(iTodoHandler != null)
                iTodoHandler.CreateTodo(wrapper);
            
            AddMessage("INFO", "cp.state.finished");
            
        } catch(Exception e) {
            try {
                // BG_EException carries its text in GetMessage; other exceptions use getMessage.
                if(e instanceof BG_EException)
                    Log("ERROR : " + ((BG_EException)e).GetMessage());
                else
                    Log("ERROR: " + e.getMessage());
                AddMessage("ERROR", "cp.err.errorseelog");
            } catch (Exception ex) {              
                // If logging itself fails, the original message is passed with the error key
                // instead.
                ex.printStackTrace();
                AddMessage("ERROR", "cp.err", e.getMessage());
            }
            
            e.printStackTrace();
            return 2;
        }
        
        // todo is stored, execute will be finished after user has taken a decision

        String lTime;
        // SimpleDateFormat is not thread-safe and sTimeFormat is static, so every use locks on it.
        synchronized (sTimeFormat) {
            lTime = sTimeFormat.format(new Date());
        }
        
        // Reports the receiver's id and the current time formatted as hours and minutes.
        AddMessage("INFO", "cp.msg.infoext", wrapper.getReceiver().GetUserId(), lTime);
        AddMessage("INFO", "cp.mes.subj", wrapper.getSubject());
        
        SetAttention(true);
        
        // Copy outputs from previous task
        Hashtable lResults = aTicket.Results();
        // Results from the previous task are merged into this ticket's results, overwriting equal
        // keys, and OutputsInfo is then dropped from the merged table.
        Hashtable lPrevResults = (Hashtable)aTicket.TaskInfo().get("ResultsFromPreviousTask");
        if(lPrevResults != null)
        {
            lResults.putAll(lPrevResults);
            lResults.remove("OutputsInfo");
        }
        
        return 0x7F;
    }

    /**
     * @param aUserName : String
     * @return
     */
    private BG_TUserInfo getUserInfo(String aUserName) throws Exception {
        // Parses the name, then compares the id with the task-owner and any-user placeholders,
        // which are returned as the shared instances.
        BG_TUserInfo lUserInfo = BG_TUserInfo.FromString(aUserName);
        String lReceiverId = lUserInfo.GetUserId();
        if(TD_IIF.sTaskOwner.GetUserId().equals(lReceiverId)) {
            return TD_IIF.sTaskOwner;
        } else if(TD_IIF.sAnyUser.GetUserId().equals(lReceiverId)) {
            return TD_IIF.sAnyUser;
        } else {
            String lReceiverDomain = lUserInfo.GetDomain();
            // A name that already has a domain is returned as parsed, without a handler lookup.
            if(lReceiverDomain != null && !lReceiverDomain.isEmpty())
              return lUserInfo;
            else {
                // A name without a domain is looked up through the to-do handler; a null result
                // becomes an exception that Execute reports as no such user.
                BG_TUserInfo lResolvedUserInfo = this.iTodoHandler.lookupUser(lUserInfo);
                if(lResolvedUserInfo != null)
                  return lResolvedUserInfo;
                else
                  throw new Exception("No such user: " + lReceiverId);
            }
        }         
    }

    /**
     * @param aTodo : TD_TTodoWrapper
     * @param aDue : short
     * @return due date
     */
    private Date calculateDueDate(TD_TTodoWrapper aTodo, short aDue) {
        // Times are relative to the to-do's creation date, not to the moment this method runs.
        Date lDate = aTodo.getCreationDate();
        Calendar lCalendar = Calendar.getInstance();
        lCalendar.setTime(lDate);
        // Read before the switch, so the weekday offset below uses the creation day.
        int lDayOfWeek = lCalendar.get(Calendar.DAY_OF_WEEK);
        int lDay = -1;
        
        switch (aDue) {
            case 0: //Immediate
                // Immediate leaves the calendar at the creation time.
                break;
            case 1: //In half an hour
                lCalendar.add(Calendar.MINUTE, 30);
                break;
            case 2: //In one hour
                lCalendar.add(Calendar.HOUR, 1);
                break;
            case 3: //In two hours
                lCalendar.add(Calendar.HOUR, 2);
                break;
            case 4: //Today
                // Today ends at 23:59:58 on the creation day; milliseconds are kept from the
                // creation time.
                lCalendar.set(Calendar.HOUR_OF_DAY, 23);
                lCalendar.set(Calendar.MINUTE, 59);
                lCalendar.set(Calendar.SECOND, 58);
                break;
            case 5: //Tomorrow
                lCalendar.add(Calendar.DAY_OF_MONTH,1);
                lCalendar.set(Calendar.HOUR_OF_DAY, 23);
                lCalendar.set(Calendar.MINUTE, 59);
                lCalendar.set(Calendar.SECOND, 58);
                break;
            case 6: //When idle
                // When idle has no due date, so null is returned and the weekday step is skipped.
                return null;
            case 7: //Other
                //check if a custom datetime is set
                lCalendar.setTime(aTodo.getDueDate());
                break;
            case 8: //Next monday
                lDay = Calendar.MONDAY;
                break;
            case 9: //Next Tuesday
                lDay = Calendar.TUESDAY;
                break;
            case 10: //Next Wednesday
                lDay = Calendar.WEDNESDAY;
                break;
            case 11: //Next Thursday
                lDay = Calendar.THURSDAY;
                break;
            case 12: //Next Friday
                lDay = Calendar.FRIDAY;
                break;
            case 13: //Next Saturday
                lDay = Calendar.SATURDAY;
                break;
            case 14: //Next Sunday
                lDay = Calendar.SUNDAY;
                break;
            // Unknown codes fall through to the creation time unchanged.
            default:
                break;
        } 
        if (lDay != -1) {
            // The offset is always 1 to 7 days ahead. For example, created on a Wednesday (4) with
            // next Monday (2) gives -2 + 7 = 5 days; created on a Monday with next Monday gives 0
            // + 7, a full week later.
            int offset = lDay - lDayOfWeek;
            if (offset <= 0)
                offset += 7;
            lCalendar.add(Calendar.DAY_OF_MONTH, offset);
            // Weekday deadlines end at 23:59:58 like the today and tomorrow cases.
            lCalendar.set(Calendar.HOUR_OF_DAY, 23);
            lCalendar.set(Calendar.MINUTE, 59);
            lCalendar.set(Calendar.SECOND, 58);
        }
        
        return lCalendar.getTime();
    }
    
    private Hashtable<String, Object> checkCompatibilityV1(Hashtable<String, Object> aParameters) {
        try {
            // Logging errors are printed and ignored so the conversion still runs.
            Log("Checking compatibility with previous ticket version ... \n");
        } catch (Exception e) {
            e.printStackTrace();
        }
        short lDue;
        Object lIntDue = aParameters.get("DUE");
        // A missing DUE defaults to 6, when idle.
        if (lIntDue == null)
            lDue = 6;
        else if (lIntDue instanceof String) {
            String lIntDueString = (String)lIntDue;
            // Older tickets hold DUE as a case-insensitive name; each is mapped to the numeric
            // code that calculateDueDate switches on, and unknown names become 6.
            if (lIntDueString.equalsIgnoreCase("Immediate")) {
                lDue = 0;
            } else if (lIntDueString.equalsIgnoreCase("Inhalfanhour")) {
                lDue = 1;
            } else if (lIntDueString.equalsIgnoreCase("Inonehour")) {
                lDue = 2;
            } else if (lIntDueString.equalsIgnoreCase("Intwohours")) {
                lDue = 3;
            } else if (lIntDueString.equalsIgnoreCase("Today")) {
                lDue = 4;
            } else if (lIntDueString.equalsIgnoreCase("Tomorrow")) {
                lDue = 5;
            } else if (lIntDueString.equalsIgnoreCase("Nextmonday")) {
                lDue = 8;
            } else if (lIntDueString.equalsIgnoreCase("Nexttuesday")) {
                lDue = 9;
            } else if (lIntDueString.equalsIgnoreCase("Nextwednesday")) {
                lDue = 10;
            } else if (lIntDueString.equalsIgnoreCase("Nextthursday")) {
                lDue = 11;
            } else if (lIntDueString.equalsIgnoreCase("Nextfriday")) {
                lDue = 12;
            } else if (lIntDueString.equalsIgnoreCase("Nextsaturday")) {
                lDue = 13;
            } else if (lIntDueString.equalsIgnoreCase("Nextsunday")) {
                lDue = 14;
            } else if (lIntDueString.equalsIgnoreCase("WhenIdle")) {
                lDue = 6;
            } else if (lIntDueString.equalsIgnoreCase("Other")) {
                lDue = 7;
            } else {
                lDue = 6;
            }
        } else {
            // Any other type must already be a Short; otherwise the ClassCastException reaches
            // Execute's catch.
            lDue = (Short)lIntDue;
        }
        
        aParameters.put("DUE", new Short(lDue));
        return aParameters;
    }
    
    /**
     * @param aTodo : TD_TTodoWrapper
     */
    private T_TName initializeTemplates(TD_TTodoWrapper aTodo) {
        // Each SetValue is guarded separately, so one failing value does not stop the rest from
        // being set.
        T_TName lTName = GetTName();
        try {
            lTName.SetValue("to", aTodo.getReceiver().toString2());
        } catch(Throwable t) {
            t.printStackTrace();            
        }
        try {
            lTName.SetValue("from", aTodo.getSender().toString2());
        } catch(Throwable t) {
            t.printStackTrace();            
        }
        
        try {
            // Creation time and due date are stored as Date objects with format %c; due is null
            // when the due code is when idle.
            lTName.SetValue("creationtime", aTodo.getCreationDate());
            lTName.SetFormat("creationtime", "%c");
        } catch(Throwable t) {
            t.printStackTrace();            
        }
        
        try {
            lTName.SetValue("due", aTodo.getDueDate());
            lTName.SetFormat("due", "%c");
        } catch(Throwable t) {
            t.printStackTrace();            
        }
        
        return lTName;
    }
    /**
     * True for a sub-workflow task, or for a task with a canvas id whose workflow id does not end
     * with its own task id.
     */
    private boolean isPartOfWorkflow(AT_TTicket ticket)    {
        if(ticket.GetSWFTID() != null) {
            // Sub workflow task has a non-null parent workflow task id.
            return true;
        }
        else if (ticket.GetCanvasId() != null) {
            // We will see this if the parent is a while loop.
            try {
                // This should be checked at design time and prohibited.
                // It will always result in an error in check point but it could be used by other types.
                // For which it is fine.
                AddMessage("ERROR", "Weird: canvasid without swftid.");
            } catch (Throwable t) {
            }
            String mainActivityId = ticket.GetWFID();
            // With a canvas id but no SWFTID, the task counts as part of a workflow only if a
            // workflow id exists and does not end with this task's id.
            if(mainActivityId != null && !mainActivityId.endsWith(ticket.TaskID())) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Shared by all instances and formats 12-hour times such as 3:05 PM; it is only used inside
     * the synchronized block in Execute.
     */
    private static SimpleDateFormat sTimeFormat = new SimpleDateFormat("h:mm a");
    
}
