package com.ralletor.bg.core.server.todo.utl;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TProxy;
import com.ralletor.bg.core.server.elm.ms.MS_TWrapper;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.ui.DateSelector.DateSelectorPanel3;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TTextAreaScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TUserComboBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJSelector;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJSelectorModel;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TSelectionDialog;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Dialog to create a new Todo.
 */
public class TD_TTodoCreator extends BG_TOptionDialog
{
    /**
     * Show a todo creation dialog.
     *
     * @param pParent the parent window.
     * @param pFormat the window title.
     * @return the created Todo wrapper
     *          or null if the user cancelled.
     */
    static public TD_TTodoWrapper CreateTodo(Window pParent,
                                             String pFormat)
    {
        // Delegates with no receiver and no context; the five-argument version then gets a null
        // maximum due date too.
        return CreateTodo(pParent, pFormat, null, null);
    }

    /**
     * Show a todo creation dialog.
     *
     * @param pParent the parent window.
     * @param pFormat the window title.
     * @param pContext the context associated with the Todo.
     * @return the created Todo wrapper
     *          or null if the user cancelled.
     */
    static public TD_TTodoWrapper CreateTodo(Window pParent,
                                             String pFormat,
                                             Object pContext)
    {
        // Delegates with no default receiver and no maximum due date.
        return CreateTodo(pParent, pFormat, null, null, pContext);
    }

    /**
     * Show a todo creation dialog.
     *
     * @param pParent the parent window.
     * @param pFormat the window title.
     * @param pReceiver the default receiver.
     * @param pContext the context associated with the Todo.
     * @return the created Todo wrapper
     *          or null if the user cancelled.
     */
    static public TD_TTodoWrapper CreateTodo(Window pParent,
                                             String pFormat,
                                             BG_TUserInfo pReceiver,
                                             Object pContext)
    {
        // Delegates with no maximum due date, so the due date has no upper bound.
        return CreateTodo(pParent, pFormat, pReceiver, null,pContext);
    }

    /**
     * Show a todo creation dialog.
     *
     * @param pParent the parent window.
     * @param pFormat the window title.
     * @param pReceiver the default receiver.
     * @param pMaximumDulDate maximum due date
     * @param pContext the context associated with the Todo.
     * @return the created Todo wrapper
     *          or null if the user cancelled.
     */
    static public TD_TTodoWrapper CreateTodo(Window pParent,
                                             String pFormat,
                                             BG_TUserInfo pReceiver,
                                             Date pMaximumDulDate,
                                             Object pContext)
    {
        // The dialog is made modal in its constructor, so showDialog only returns once the dialog
        // is closed, and getTodo then holds the result of yes() or cancel().
        TD_TTodoCreator lTodoW = new TD_TTodoCreator(pParent, pFormat, pReceiver, pMaximumDulDate, pContext);
        lTodoW.showDialog();
        return lTodoW.getTodo();
    }

    // loads the translations before the state names are translated
    static
    {
        // Java runs static initializers in textual order, so this block runs before the four state
        // fields below call Loc.translate. Moving it after them would translate the keys before
        // the database is added.
        Loc.addDatabase("todo_utl");
    }

    /**
     * These translated labels fill the state combo box, and yes() compares the selected item
     * against them to pick the numeric state.
     */
    static public final String sStrAborted  = Loc.translate("todo.state.aborted");
    static public final String sStrFinished = Loc.translate("todo.state.finished");
    static public final String sStrHandling = Loc.translate("todo.state.handling");
    static public final String sStrAdded    = Loc.translate("todo.state.added");

    /**
     * Stays null until yes() passes validation; cancel() resets it to null.
     */
    private TD_TTodoWrapper             iTodo;
    /**
     * Job data for a fixed context or from the select button; yes() uses it only when there is no
     * job selector model.
     */
    private String                      iJobId, iJobName, iLocationCategory;
    private BG_TTextField               iSubject;
    private DateSelectorPanel3          iDueDate;
    private BG_TUserComboBox            iUser;
    private BG_TComboBox<String>        iState;
    private JTextArea                   iMessage;
    /**
     * Only created when the context is neither a job nor a milestone; its presence decides where
     * yes() reads the job from.
     */
    private PL_TJSelectorModel          iJobSelectorModel;
    /**
     * Only created when the job is fixed by the context; showDialog writes the job name into it.
     */
    private JLabel                      iJob;
    /**
     * Only created for a milestone context, which is also the only case in which showDialog writes
     * to it.
     */
    private JLabel                      iMilestone;
    private Date                        iMaximumDueDate;
    private SelectJobHandler            iSelectJobHandler = new SelectJobHandler();
    private BG_TUserInfo                iMe;
    private Object                      iContext;

    /**
     * Shows the dialog.
     */
    public void showDialog()
    {
        // The same instanceof tests as in the constructor guarantee that iJob, and for milestones
        // iMilestone, exist here.
        if(iContext instanceof J_TJobWrapper)
        {
            J_TJobWrapper lWrapper = (J_TJobWrapper) iContext;
            iJob.setText(lWrapper.getName());
        }
        else if(iContext instanceof MS_TWrapper)
        {
            MS_TWrapper lWrapper = (MS_TWrapper) iContext;
            String lName = lWrapper.getName();

            iJob.setText(lWrapper.getJobName());

            // The translated milestone name is the fallback shown when the server lookup fails or
            // finds no definition.
            String lDisplay = Loc.translate(lName);
            MS_TProxy lProxy = null;

            try
            {
                lProxy = new MS_TProxy(Finder.getHost());
                MS_TNameWrapper lWW = lProxy.getMilestoneDefinition(lName);
                if(lWW != null) {lDisplay = lWW.getDisplayName();}
            }
            catch(Exception pE)
            {
                // A failed lookup is only printed, so the dialog still opens with the fallback
                // name.
                pE.printStackTrace();
            }
            finally
            {
                if(lProxy != null)
                {
                    // The connection is cancelled whether the lookup succeeded or threw.
                    lProxy.CancelConnection();
                    lProxy = null;
                }
            }

            iMilestone.setText(lDisplay);
        }

        pack();
        // The packed size becomes the minimum, so the user can enlarge the dialog but not shrink
        // it below its layout.
        setMinimumSize(getSize());
        setLocationRelativeTo(null);
        // Because the dialog is modal, this call blocks until yes() or cancel() closes it.
        setVisible(true);
    }

    /**
     * Result of the todo that was created.
     * @return the Todo wrapper or null if the user cancelled.
     */
    public TD_TTodoWrapper getTodo() {return iTodo;}

    // OPTION DIALOG
    @Override
    public void yes()
    {
        // Each failed check below shows an error and returns without calling super.yes(), so the
        // dialog stays open and iTodo keeps its previous value.
        Date        lDueDate;
        String      lSubject    = iSubject.getText();
        String      lMessage    = iMessage.getText();

        // An empty message is turned into null here and later stored as an empty body.
        if(lMessage.equals("")) {lMessage = null;}

        try
        {
            lDueDate = iDueDate.getDate();
            if(lDueDate == null)
            {
                Msg.error(getContentPane(),
                        Loc.translate("todo.warn.duedate"));

                iDueDate.grabFocus();
                return;
            }

            if(iMaximumDueDate != null && lDueDate.after(iMaximumDueDate))
            {
                Msg.error(getContentPane(),
                        Loc.translate("todo.warn.duedateafter",
                                DateFormat.getDateTimeInstance().format(iMaximumDueDate)));

                // Resets the selector to the maximum allowed date so the user can confirm a valid
                // value.
                iDueDate.setDate(iMaximumDueDate);

                iDueDate.grabFocus();
                return;
            }
        }
        catch(Exception pE)
        {
            pE.printStackTrace();

            Msg.error(getContentPane(),
                    Loc.translate("todo.err.duedate", pE.getMessage()));

            return;
        }

        // Numbers used: added 0, handling 1, finished 2, aborted 3. A label matching none of the
        // four, such as an output name from getStates, leaves the state at 0.
        int lState = 0;
        String lStateStr = (String) iState.getSelectedItem();
        if(lStateStr.equals(sStrHandling)) {lState = 1;}
        else if(lStateStr.equals(sStrFinished)) {lState = 2;}
        else if(lStateStr.equals(sStrAdded)) {lState = 0;}
        else if(lStateStr.equals(sStrAborted)) {lState = 3;}

        BG_TUserInfo    lReceiver   = (BG_TUserInfo) iUser.getSelectedItem();

        if(lReceiver == null)
        {
            Msg.error(getContentPane(),
                    Loc.translate("todo.warn.giveto"));

            return;
        }

        iTodo = new TD_TTodoWrapper();
        iTodo.setCreationDate(new Date());
        iTodo.setSender(iMe);

        // Each value is compared with what the fresh wrapper already holds and is only set when it
        // differs.
        if(!lSubject.equals(iTodo.getSubject()))
        {
            iTodo.setSubject(lSubject);
        }

        if(!lDueDate.equals(iTodo.getDueDate()))
        {
            iTodo.setDueDate(lDueDate);
        }
        if(iJobSelectorModel != null)
        {
            // The selector returns an array read as id, name and location category at indexes 0, 1
            // and 2.
            String[] lJob = iJobSelectorModel.GetSelectedJob();
            iTodo.setJobId          (lJob[0]);
            iTodo.setJobName        (lJob[1]);
            iTodo.setLocationCategory(lJob[2]);
        }
        else
        {
            // For a milestone context the constructor assigns only id and name, so the location
            // category stays null unless the select button set it.
            iTodo.setJobId          (iJobId);
            iTodo.setJobName        (iJobName);
            iTodo.setLocationCategory(iLocationCategory);
        }

        if(iTodo.getReceiver() == null ||
           !lReceiver.equals(iTodo.getReceiver()))
        {
            iTodo.setReceiver(lReceiver);
        }

        if(lState != iTodo.getState())
        {
            iTodo.setState((short) lState);
        }

        if(lMessage != null)
        {
            if(!lMessage.equals(iTodo.getBody()))
            {
                iTodo.setBody(lMessage);
            }
        }
        else
        {
            // The null from an empty message ends up as an empty body string.
            iTodo.setBody("");
        }

        super.yes();
    }

    // OPTION DIALOG
    @Override
    public void cancel()
    {
        iTodo = null;
        super.cancel();
    }

    private TD_TTodoCreator(Window pOwner,
                            String pFormat,
                            BG_TUserInfo pReceiver,
                            Date pMaximmumDueDate,
                            Object pContext)
    {
        super(pOwner, pFormat);
        // Modality is what lets the static CreateTodo methods read the result right after
        // showDialog.
        setModal(true);

        // fill default
        iContext        = pContext;
        iMaximumDueDate = pMaximmumDueDate;

        JLabel          labSender;
        JLabel          labReceiver;
        JLabel          labDueDate;
        JLabel          labState;
        JLabel          labMessage;
        JLabel          lMilestone = null;

        boolean         lJobIsSet       = false;
        boolean         lMilestoneIsSet = false;

        // A milestone context fixes both job and milestone; a job context fixes only the job. Any
        // other context, including null, leaves the job to the selector.
        if(iContext instanceof MS_TWrapper)
        {
            lMilestoneIsSet = true;
            lJobIsSet       = true;

            // We have a milestone.
            MS_TWrapper lMSW = (MS_TWrapper) iContext;
            iJobId = lMSW.getJID();
            iJobName = lMSW.getJobName();
        }
        else if(iContext instanceof J_TJobWrapper)
        {
            lJobIsSet = true;

            // We have a job.
            J_TJobWrapper lJW = (J_TJobWrapper) iContext;
            iJobId = lJW.getJID();
            iJobName = lJW.getName();
            iLocationCategory = lJW.getLocationCategory();
        }

        try
        {
            iMe = UserInfo.Who();
        }
        catch (Exception pE)
        {
            pE.printStackTrace();
            // If the current user cannot be found, a placeholder user is used as sender and as the
            // default receiver.
            iMe = new BG_TUserInfo("checkList", "","","");
        }

        labSender    = new JLabel(Loc.translate("todo.lab.subject"));
        labReceiver  = new JLabel(Loc.translate("todo.lab.duedate"));
        labDueDate   = new JLabel(Loc.translate("todo.lab.to"));
        labState     = new JLabel(Loc.translate("todo.lab.state"));
        JLabel labJob = new JLabel(Loc.translate("todo.lab.job"));
        labMessage   = new JLabel(Loc.translate("todo.lab.message"));

        BG_TButton selectJob = null;

        // The select button is only needed when the job is not fixed by the context.
        if(!lJobIsSet)
        {
            selectJob = new BG_TButton(Loc.translate("todo.but.select"));
            selectJob.setActionCommand("SelectJob");
            selectJob.addActionListener(iSelectJobHandler);
        }

        iSubject      = new BG_TTextField();

        iDueDate      = new DateSelectorPanel3();
        if(iMaximumDueDate != null) {iDueDate.SetMaximum(iMaximumDueDate);}
        iDueDate.setDate(iMaximumDueDate);

        iUser         = new BG_TUserComboBox(false);
        iUser.setPrototypeDisplayValue(null);
        // The given receiver wins; otherwise the current user is preselected.
        if(pReceiver != null) {iUser.setSelectedItem(pReceiver);}
        else                  {iUser.setSelectedItem(iMe);}

        // getStates reads iContext, so iContext must already be assigned at this point. Index 0 is
        // always the added state in both of its branches.
        iState = new BG_TComboBox<String>(getStates());
        iState.setSelectedIndex(0);

        iMessage      = new JTextArea(4, 30);
        iMessage.setLineWrap(true);
        iMessage.setWrapStyleWord(true);

        JComponent labJobText;

        if(!lJobIsSet)
        {
            iJobSelectorModel = new PL_TJSelectorModel();
            iJobSelectorModel.init(UserInfo.Who());
            // Preselects the last used job, so yes() has a job to read even when the select button
            // is never used.
            iJobSelectorModel.SelectLastUsedJob(); // Select the last used job.

            PL_TJSelector   lJobSelector = new PL_TJSelector(iJobSelectorModel, false);

            JPanel p = new BG_TParameterBox();
            p.add(lJobSelector);
            p.add(Box.createHorizontalStrut(5));
            p.add(selectJob);
            labJobText = p;
        }
        else
        {
            iJob = new JLabel();
            labJobText = iJob;
        }

        BG_TPageBox lNewTodoParams = new BG_TPageBox();

        BG_TParameterGroup  lGroup = new BG_TParameterGroup(true);

        lNewTodoParams.add(new BG_TParameterContainer(lGroup, iUser, labDueDate));
        lNewTodoParams.add(new BG_TParameterContainer(lGroup, iSubject, labSender, 1));
        // The last argument depends on whether the job is shown as a fixed label or as the
        // selector panel.
        lNewTodoParams.add(new BG_TParameterContainer(lGroup, labJobText, labJob, iJob != null ? 1 : 0));

        if(lMilestoneIsSet)
        {
            iMilestone = new JLabel();
            lMilestone   = new JLabel(Loc.translate("todo.lab.milestone"));

            lNewTodoParams.add(new BG_TParameterContainer(lGroup, iMilestone, lMilestone, 1));
        }

        lNewTodoParams.add(new BG_TParameterContainer(lGroup, iDueDate, labReceiver));
        lNewTodoParams.add(new BG_TParameterContainer(lGroup, iState, labState));
        lNewTodoParams.add(new BG_TParameterContainer(lGroup, new BG_TTextAreaScrollPane(iMessage), labMessage, 2));

        setContent(lNewTodoParams);
        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);

        // Fixed labels are given the receiver combo box's height, so they take the same row height
        // as the editable fields.
        if(iJob != null)
        {
            iJob.setPreferredSize(new Dimension(iJob.getPreferredSize().width,
                            (int) iUser.getPreferredSize().getHeight()));
        }

        if(lMilestoneIsSet)
        {
            iMilestone.setPreferredSize(new Dimension(iMilestone.getPreferredSize().width,
                            (int) iUser.getPreferredSize().getHeight()));
        }
    }

    private Vector<String> getStates()
    {
        Vector<String> lVector;
        Hashtable<String,String> lInfo = null;
        if((iContext instanceof TD_TTodoWrapper) && ((TD_TTodoWrapper) iContext).getOutputs()!=null && !((TD_TTodoWrapper) iContext).getOutputs().isEmpty())
        {
            Vector<Hashtable<String,String>> lOutputs = ((TD_TTodoWrapper) iContext).getOutputs();

            lVector = new Vector<String>(lOutputs.size()+2);
            lVector.add(sStrAdded);
            lVector.add(sStrHandling);

            for(int i=0;i<lOutputs.size();i++)
            {
                lInfo = lOutputs.get(i);
                lVector.add(lInfo.get("Name"));
            }
        }
        else
        {
            lVector = new Vector<String>(4);
            lVector.add(sStrAdded);
            lVector.add(sStrHandling);
            lVector.add(sStrFinished);
            lVector.add(sStrAborted);

        }
        return lVector;
    }


    // to react when the select job button is pushed
    private class SelectJobHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent pEvent)
        {
            // Reacts only to the command set on the select button in the constructor.
            if("SelectJob".equals(pEvent.getActionCommand()))
            {
                PL_TSelectionDialog lSD = new PL_TSelectionDialog(TD_TTodoCreator.this, Loc.translate("todo.title.selectjob"));
                lSD.showDialog();

                PL_TJobElement lJob = lSD.GetSelectedJob();

                // A null result (no job chosen) leaves the current selection unchanged.
                if(lJob != null)
                {
                    iJobId    = (String) lJob.GetUniqueID();
                    iJobName  = lJob.getName();
                    // Without a wrapper the location category keeps its previous value.
                    if(lJob.GetWrapper() != null)
                    {
                        iLocationCategory = lJob.GetWrapper().getLocationCategory();
                    }
                    // Pushing the choice into the model is what makes yes() see it, since yes()
                    // reads from the model whenever one exists. The model is never null here
                    // because this handler is only attached when the model is created.
                    iJobSelectorModel.SelectJob(iJobId, iJobName, iLocationCategory);
                }
            }
        }
    }
}
