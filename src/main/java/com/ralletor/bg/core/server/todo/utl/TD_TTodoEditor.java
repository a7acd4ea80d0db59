package com.ralletor.bg.core.server.todo.utl;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.todo.todoserver.TD_IIF;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoParameterWrapper;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.ui.DateSelector.DateSelectorPanel3;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TBottomBorderScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TSeparatorRendererComponent;
import com.ralletor.bg.core.server.ui.general.BG_TSoftLabel;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TTextAreaScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TUserComboBox;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.borders.BG_TEmptyBorder;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class TD_TTodoEditor extends BG_TOptionDialog {
	
	static {
		Loc.addDatabase("todo_utl");
	}
	
	/**
	 * Action mode keys passed through the constructor into build, where they select which fixed
	 * rows and buttons the dialog gets.
	 */
	private static final String ACTION_REQUEST_RELEASE 	= "release";   
	private static final String ACTION_FORWARD 			= "forward";
	private static final String ACTION_EDIT	 			= "edit";
	
    // ==================================================================
    // Static methods
    // ==================================================================

    /**
     * Edits the todo parameters
     *
     * @return the passed todo with all values as entered, or null if the edit got
     * cancelled.
     */
    public static TD_TTodoWrapper editTodo(Window owner, TD_TTodoWrapper todo) {
        TD_TTodoEditor dlg;
        boolean bMilestoneAction = false;
        String title;

        bMilestoneAction = todo.getType().equals("MilestoneAction");

        title = Loc.translate("todolist.title.editworkflowparameters");

        dlg = new TD_TTodoEditor(owner, title, null, bMilestoneAction, ACTION_EDIT );
        dlg.setTodo(todo);
        dlg.setVisible(true);

        todo = dlg.getTodo();

        return todo;
    }

    /**
     * checks if the selected output requests a dialog and the todo contains workflow
     * parameters; if yes an editor is shown, else the todo is returned unchanged.
     * @param owner window that shall be used as owner of the dialog
     * @param todo todo to handle
     * @return todo with all entered values as needed or null at cancel
     */
    public static TD_TTodoWrapper requestReleaseTodo(Window owner, TD_TTodoWrapper todo, int aiOutputIndex) {
        boolean bHasWorkflow = false;
        
        Vector voOutputs = todo.getOutputs();
        if ( voOutputs != null ) {
        	if ( "1".equals(((Hashtable)voOutputs.get(aiOutputIndex ) ).get("ShowDialog"))) {
		    	List loWorkflows = todo.getParameters();
		        if ( loWorkflows != null ) {
		            for ( Iterator i = loWorkflows.iterator(); i.hasNext(); ) {
		                TD_TTodoParameterWrapper parameter = (TD_TTodoParameterWrapper ) i.next();
		                
		                if ( "Workflow".equals(parameter.getType() ) ) {
		                	bHasWorkflow = true;
		                	break;
		                }
		            }
		        }
        	}
        }
        
        if ( bHasWorkflow == false ) {
            return todo;
        }

        boolean bMilestoneAction = false;
        String title;

        bMilestoneAction = todo.getType().equals("MilestoneAction");
        String lsActionName;
        if ( todo.getOutputs() == null ) {
            if ( aiOutputIndex == 0 ) {
                lsActionName = Loc.translate("todo.state.finished");
            }
            else {
                lsActionName = Loc.translate("todo.state.aborted");
            }
        }
        else {
            lsActionName = (String) ((Hashtable ) todo.getOutputs().get(aiOutputIndex)).get("Name");
        }
        title = Loc.translate("todolist.title.releaseas", lsActionName);

        TD_TTodoEditor dlg;
        dlg = new TD_TTodoEditor(owner, title, null, bMilestoneAction, ACTION_REQUEST_RELEASE );
        
        // The index must be set before setTodo, because setTodo reads iOutputIndex to find the
        // output's "Parameters" list that selects and orders the widgets.
        dlg.setOutputIndex(aiOutputIndex);
        dlg.setTodo(todo);
        dlg.setVisible(true);

        todo = dlg.getTodo();

        return todo;
    }
    
    


    /**
     * Shows the forward dialog without a maximum due date.
     *
     * @return the passed todo with all values as entered, or null if the edit got
     * cancelled.
     */
    public static TD_TTodoWrapper forwardTodo(Window lOwner, String title,
        TD_TTodoWrapper todo) {
        // A null maximum means yes() applies no upper bound to the due date.
        return forwardTodo(lOwner, title, todo, null);
    }

    /**
     * Shows the forward dialog; the due date may not be later than maximumDueDate
     * if one is given.
     *
     * @return the passed todo with all values as entered, or null if the edit got
     * cancelled.
     */
    public static TD_TTodoWrapper forwardTodo(Window lOwner, String title,
        TD_TTodoWrapper todo, Date maximumDueDate) {
        TD_TTodoEditor dlg;
        boolean bMilestoneAction = false;

        bMilestoneAction = todo.getType().equals("MilestoneAction");

        dlg = new TD_TTodoEditor(lOwner, title, maximumDueDate, bMilestoneAction, ACTION_FORWARD);
        // Must be called before setTodo: when false, setTodo builds no parameter widgets, yes()
        // writes back no parameter values, and getPreferredSize raises the minimum height to 450.
        dlg.setParametersVisible(false);
        dlg.setTodo(todo);

        dlg.setVisible(true);

        todo = dlg.getTodo();

        return todo;
    }

    // ==================================================================
    // Object
    // ==================================================================

    private boolean iParametersVisible;
    private BG_TUserComboBox iUser;
    private BG_TTextField iSubject;
    private BG_TTextArea iMessage;
    private DateSelectorPanel3 iDueDate;
    private JLabel iMilestone;
    private TD_TTodoWrapper iTodo;
    private BG_TUserInfo iCurrentUser;
    private BG_TPageBox iContent;
    /**
     * Filled by setTodo and read by yes(). A parameter whose name has no entry here keeps its old
     * value.
     */
    private Map<String, JComponent> iParameterComponents; // keyed by parameter name
    private BG_TParameterGroup group;
    private Date iMaximumDueDate;

    /**
     * -1 means no output is selected. Only requestReleaseTodo sets a real index.
     */
    private int iOutputIndex = -1;

    /**
     * iParametersVisible starts as true and can be switched off only after construction, so build
     * always runs with the default.
     */
    private TD_TTodoEditor(Window owner, String title, Date maximumDueDate, boolean includeMilestoneFields, String iAction) {
        super(owner);
        setTitle(title);
        setModal(true);
        
        iParametersVisible = true;

        build(maximumDueDate, includeMilestoneFields, iAction);
    }

    /**
     * Enforces a floor of 600 pixels in width, and 300 or 450 pixels in height depending on
     * whether parameters are shown. For example, a packed size of 420x200 becomes 600x300 with
     * parameters and 600x450 without.
     */
    public Dimension getPreferredSize() {
        Dimension preferredSize;

        preferredSize = super.getPreferredSize();
        preferredSize.width = Math.max(600, preferredSize.width);
        preferredSize.height = Math.max(iParametersVisible ? 300 : 450,  preferredSize.height);

        return preferredSize;
    }

    public void setOutputIndex(int aiOutputIndex) {
    	iOutputIndex = aiOutputIndex;
    }
    
    public void setParametersVisible(boolean visible) {
        iParametersVisible = visible;
    }

    public void setTodo(TD_TTodoWrapper todo) {
    	
        iTodo = todo;
        
        if ( iTodo != null) {
        	iSubject.setText(todo.getLocalizedSubject());
        	iMessage.setText(todo.getLocalizedBody());
        	iDueDate.setDate(todo.getDueDate());
        	// Compares by identity against the sTaskOwner constant; when the receiver is that
        	// marker, the combo preselects the current user instead.
        	if ( todo.getReceiver() != TD_IIF.sTaskOwner ) {
        		iUser.setSelectedItem(todo.getReceiver());
        	}
        	else {
        		iUser.setSelectedItem(iCurrentUser);
        	}
        	
        	// if its a milestone todo set the name of the the milestone at the Milestone lable
        	if  ( iTodo.getType().equals("MilestoneAction")) {
        		MS_TProxy ms;
        		MS_TNameWrapper wrp;
        		String lsMilestoneName = "";
        		String lsMilestoneLocalizedName = "";
            	ms = null;
        		try {
        			ms = new MS_TProxy(Finder.getHost());        		
        			lsMilestoneName = ms.GetMilestone(iTodo.getTypeId()).getName();
        			lsMilestoneLocalizedName = Loc.translate(lsMilestoneName);
	    			wrp = ms.getMilestoneDefinition(lsMilestoneName);
	    			if (wrp != null) {
	    				lsMilestoneLocalizedName = wrp.getDisplayName();
	    			}
        		}
        		catch ( Exception e ) {
        			e.printStackTrace();
        		}
        		finally {
        			// Runs on success and failure alike, so the proxy connection opened above is
        			// always cancelled.
        			if ( ms != null ) {
        				ms.CancelConnection();
        				ms = null;
        			}
        		}
        		iMilestone.setText(lsMilestoneLocalizedName);
        	}
        	
        }
        if ( iMilestone != null ) {
        	// Gives the milestone label the same height as the user combo so the form rows line
        	// up.
        	iMilestone.setPreferredSize(new Dimension(iMilestone.getPreferredSize().width, (int) iUser.getPreferredSize().getHeight() ) );
        }


        // clear all old parameters
        iParameterComponents.clear();
        // generate the gui elements for all parameters
        if (iParametersVisible && iTodo.getParameters() != null && !iTodo.getParameters().isEmpty()) {
        	
        	
            // Parameter rows are appended to the same page box below the fixed rows that build
            // created.
            JComponent lPageBox;
            lPageBox = iContent;
            
            Vector loOutputs													= iTodo.getOutputs();							
        	Hashtable							loOutput						= null;
        	String								loTmpParameters					= null;
        	String[]							loParameters					= null;
        	TD_TTodoParameterWrapper			loParameter						= null;
        	
        	
        	if ( loOutputs != null ) {
        		if ( iOutputIndex >= 0 ) {
        			loOutput = (Hashtable) loOutputs.get(iOutputIndex);
        		}
        		if (loOutput != null) {
        			loTmpParameters = (String ) loOutput.get("Parameters");
        			if (loTmpParameters != null && loTmpParameters.isEmpty() == false ) {
        				// Names are split on bare commas and are not trimmed. For example, "a,b"
        				// gives ["a","b"], while "a, b" gives ["a"," b"], and " b" then matches no
        				// parameter.
        				loParameters = loTmpParameters.split(",");
        			}
        		}
        		if ( loParameters == null ) {
        			for (Iterator iter = iTodo.getParameters().iterator(); iter.hasNext();) {
        				loParameter = (TD_TTodoParameterWrapper ) iter.next();
        				if ( "Workflow".equals(loParameter.getType()) ) {
        			        String key;
        			        JComponent component;
        			        key = loParameter.getName();

        			        component = createComponent(loParameter);
        					lPageBox.add(createParameterContainer(group, component, loParameter));
        					// If two parameters share a name, both get a row, but the map keeps
        					// only the later widget, so yes() reads only that one.
        					iParameterComponents.put(key, component);
         				}
        			}
        		}
        		else {
        			for ( String lsParameterName : loParameters ) {
        				// Names that match no Workflow parameter come back as null and are skipped
        				// without any message.
        				loParameter = getTodoParameterByName(iTodo.getParameters(), lsParameterName);
        				if ( loParameter != null ) {
        					String key;
           			        JComponent component;
           			        key = loParameter.getName();

           			        component = createComponent(loParameter);
           					lPageBox.add(createParameterContainer(group, component, loParameter));
           					iParameterComponents.put(key, component);
        				}
        			}
        		}
        	}
        	
        }


        // Packing after the parameter rows are added makes the window size include them. The
        // minimum size then keeps the preferred width and allows a height of 300, and null centres
        // the window on the screen.
        BG_TSwingUtilities.packScrollableWindow(this);
        
        Dimension lSize = this.getPreferredSize();
        this.setMinimumSize(new Dimension(lSize.width, 300) );
        
        this.setLocationRelativeTo(null);
        
        
    }

    /**
     * @return the original passed in todo with the entered data or null
     * if the todo was cancelled.
     */
    public TD_TTodoWrapper getTodo() {
        return iTodo;
    }

    public void yes() {
        String lsSubject = iSubject.getText();
        String lsBody = iMessage.getText();
        // An empty message is treated as no body, and further down it clears the body to "".
        if (lsBody.equals("")) {
            lsBody = null;
        }
        Date ldDue = null;
        try {
            ldDue = iDueDate.getDate();
            if (ldDue == null) {
                Msg.error(getContentPane(), Loc.translate("todo.warn.duedate"));
                iDueDate.requestFocusInWindow();
                return;
            }

            if (iMaximumDueDate != null && ldDue.after(iMaximumDueDate)) {
                Msg.error(getContentPane(), Loc.translate("todo.warn.duedateafter", DateFormat.getDateTimeInstance().format(iMaximumDueDate)));
                // An over-limit date is replaced by the maximum, so the user can confirm again
                // right away with the allowed value.
                iDueDate.setDate(iMaximumDueDate);
                iDueDate.requestFocusInWindow();
                return;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            Msg.error(getContentPane(), Loc.translate("todo.err.duedate", e.getMessage()));
            return;
        }
        BG_TUserInfo loNewReceiver = (BG_TUserInfo) iUser.getSelectedItem();
        if (loNewReceiver == null) {
            Msg.error(getContentPane(), Loc.translate("todo.warn.giveto"));
            return;
        }


        // Set the new values in the todo
        if (!lsSubject.equals(iTodo.getLocalizedSubject())) {
            iTodo.setSubject(lsSubject);
        }
        if (!ldDue.equals(iTodo.getDueDate())) {
            iTodo.setDueDate(ldDue);
        }
        // Also runs when the old receiver is null, because calling equals with null would not set
        // it.
        if (iTodo.getReceiver() == null 
        		|| !loNewReceiver.equals(iTodo.getReceiver())) {
            iTodo.setReceiver(loNewReceiver);
        }
        if (lsBody != null) {
            if (!lsBody.equals(iTodo.getLocalizedBody())) {
            	iTodo.setBody(lsBody);
            }
        }
        else {
            iTodo.setBody("");
        }
        // Only parameters that got a widget are updated. With parameters hidden, such as in
        // forward mode, no parameter value changes.
        if ( iParametersVisible && iTodo.getParameters() != null ) {
        	String              cor;
            JComponent component;
            String lsValue;
            for (Iterator iter = iTodo.getParameters().iterator(); iter.hasNext();) {
                TD_TTodoParameterWrapper parameter = (TD_TTodoParameterWrapper ) iter.next();
                if ( "Workflow".equals(parameter.getType() )) {
                    cor = parameter.getName();
                    component = iParameterComponents.get(cor);
                    if (component != null) {
                        lsValue = getComponentValue(component, parameter);
                        if (!lsValue.equals(parameter.getValue())) {
                            parameter.setValue(lsValue);
                        }
                    }
                }
            }
        }

        // The base dialog's yes handling runs only after every check above has passed and all
        // values have been written.
        super.yes();
    }

    public void cancel() {
        iTodo = null;
        super.cancel();
    }

    /**
     * Turns a widget back into the parameter's string value: a text field gives its text, a check
     * box gives the parameter's on or off value, and a combo box gives its selected item. Any
     * other widget type throws IllegalStateException.
     */
    private String getComponentValue(JComponent component, TD_TTodoParameterWrapper parameter) {
        if (component instanceof BG_TTextField) {
            return ((BG_TTextField ) component).getText();
        }
        else if (component instanceof BG_TCheckBox) {
            BG_TCheckBox cb = (BG_TCheckBox ) component;
            return cb.isSelected() ? parameter.getCheckBoxOnValue() : parameter.getCheckBoxOffValue();
        }
        else if (component instanceof BG_TComboBox) {
            return (String) ((BG_TComboBox ) component).getSelectedItem();
        }
        else {
            throw new IllegalStateException("Unknown component: " + component.getClass().getCanonicalName());
        }
    }

    /**
     * Builds the widget for a parameter's style: "TextBox", "CheckBox" or "ComboBox". Any other
     * style throws IllegalStateException, which propagates out of setTodo.
     */
    private JComponent createComponent(TD_TTodoParameterWrapper parameter) {
        JComponent loComponent;

        if ("TextBox".equals(parameter.getStyle())) {
            BG_TTextField lTextField;
            lTextField = new BG_TTextField(20);
            lTextField.setPlaceholderText(parameter.getPlaceholder());
            lTextField.setText(parameter.getValue());
            loComponent = lTextField;
        }
        else if ("CheckBox".equals(parameter.getStyle())) {
            BG_TCheckBox lCheckBox;
            lCheckBox = new BG_TCheckBox(parameter.getDisplayText());
            String lsDisplayText = lCheckBox.getText(); 
            // A check box with no display text gets a single space instead. On Windows it also
            // stops painting the focus outline.
            if ( lsDisplayText == null || lsDisplayText.isEmpty() ) {
            	lCheckBox.setText(" ");
            	if ( BG_TSystem.WINDOWS ) {
            		lCheckBox.setFocusPainted(false);
            	}
            }
            // The box starts checked only when the current value equals the parameter's on value;
            // any other value, including null, leaves it unchecked.
            if (parameter.getCheckBoxOnValue().equals(parameter.getValue())) {
                lCheckBox.setSelected(true);
            }
            loComponent = lCheckBox;
        }
        else if ("ComboBox".equals(parameter.getStyle())) {
            // Items are copied from the allowed values. A current value that is not among them is
            // put at the top, followed by a separator. For example, values [A,B] with value ""
            // give ["", "----", A, B] and a placeholder; with value "C" they give ["C", "----", A,
            // B] and no placeholder.
            Vector loItems;
            loItems = new Vector();
            if ( parameter.getValues() != null ) {
            	loItems.addAll(parameter.getValues());
            }
            String lsPlaceholder;
            lsPlaceholder = null;
            if ( !loItems.contains(parameter.getValue())) {
            	if ( parameter.getValue() == null || parameter.getValue().isEmpty()) {
            		lsPlaceholder = parameter.getPlaceholder();
            	}
            	loItems.add(0, RichComboBox.SEPARATOR_ITEM);
            	loItems.add(0, parameter.getValue());
            }
            
            RichComboBox lComboBox;
            lComboBox = new RichComboBox((Vector<String>) loItems);
            lComboBox.setPlaceholderText(lsPlaceholder);
            lComboBox.setSelectedItem(parameter.getValue());
            loComponent = lComboBox;
        }
        else {
            throw new IllegalStateException("Unknown style: " + parameter.getStyle());
        }

        return loComponent;
    }

    /**
     * Adds a colon to a non-empty prompt and decides whether the widget fills the row: TextBox and
     * unknown styles fill, CheckBox and ComboBox do not. When the parameter has info text, the
     * widget is wrapped in an info pane and the row always fills. For example, a ComboBox with
     * info is placed LEADING inside the pane, and the container receives 1 instead of 0.
     */
    private BG_TParameterContainer createParameterContainer(BG_TParameterGroup group, JComponent component, TD_TTodoParameterWrapper parameter) {
        BG_TParameterContainer container;
        String       lsPrompt;
        JLabel       label;
        JComponent wrapperComponent;
        wrapperComponent = null;
        boolean      lbHasHelp;
        lbHasHelp = parameter.getInfo() != null && ! parameter.getInfo().isEmpty();
    	lsPrompt = parameter.getPrompt();
    	if ( lsPrompt.isEmpty() == false ) {
    		lsPrompt += ":";
    	}
        label = new JLabel(lsPrompt);
        boolean      lbFill;
        				if ("TextBox".equals(parameter.getStyle())) {
            				lbFill = true;
        				}
        				else if ("CheckBox".equals(parameter.getStyle())) {
            				lbFill = false;
        				}
        				else if ("ComboBox".equals(parameter.getStyle())) {
            				lbFill = false;
        				}
        				else {
            				lbFill = true;
        				}
        				
        
        if ( lbHasHelp ) {
        	wrapperComponent = new BG_TInfoPane(component, parameter.getInfo(), lbFill ? BG_TInfoPane.ComponentPlacementPolicy.FILL_HORIZONTAL : BG_TInfoPane.ComponentPlacementPolicy.LEADING);
        	wrapperComponent.setBorder(new EmptyBorder(0,0,10, 0));
        	lbFill = true;
        }
        else {
        	wrapperComponent = component;
        }
    	container = new BG_TParameterContainer(group, wrapperComponent, label, lbFill ? 1 : 0);
        
        return container;
    }

    private void build(Date maximumDueDate, boolean includeMilestoneFields, String aiAction) {
        JLabel label;
        label = null;
        iMaximumDueDate = maximumDueDate;
        
        try {
            iCurrentUser = UserInfo.Who();
        } catch (Exception e) {
            e.printStackTrace();
            iCurrentUser = new BG_TUserInfo("checkList","","","");
        }

        iSubject = new BG_TTextField(30);
        iDueDate = new DateSelectorPanel3();
        if ( iMaximumDueDate != null ) {
        	// The maximum is also set on the date selector, in addition to the check in yes().
        	iDueDate.SetMaximum(iMaximumDueDate);
        }
        // The date starts empty and is filled only by setTodo.
        iDueDate.setDate(null);
        iUser = new BG_TUserComboBox(false);
        iUser.setPrototypeDisplayValue(null);
        iMessage = new BG_TTextArea(4, 30);
        iMessage.setLineWrap(true);
        iMessage.setWrapStyleWord(true);

        group = new BG_TParameterGroup(true);

        iParameterComponents = new HashMap<String, JComponent>();
        iContent = new BG_TPageBox();
        // Forward mode rows, in order: receiver, subject, an optional milestone label, due date,
        // then the message in a scroll pane. The subject, due date and message widgets are still
        // created in the other modes, and yes() reads them there as well.
        if ( ACTION_FORWARD.equals(aiAction)) {
        	iContent.add(new BG_TParameterContainer(group, iUser, new JLabel(Loc.translate("todo.lab.to")), 0));
        	iContent.add(new BG_TParameterContainer(group, iSubject, new JLabel(Loc.translate("todo.lab.subject")), 1));
        	if (includeMilestoneFields) {
        		label = new JLabel(Loc.translate("todo.lab.milestone"));
        		iMilestone = new JLabel();
        		iContent.add(new BG_TParameterContainer(group, iMilestone, label, 1));
        	}

        	JComponent lMessageWrapper = new BG_TTextAreaScrollPane(iMessage);
        	iContent.add(new BG_TParameterContainer(group, iDueDate, new JLabel(Loc.translate("todo.lab.duedate")), 0));
        	iContent.add(new BG_TParameterContainer(group, lMessageWrapper, new JLabel(Loc.translate("todo.lab.message")), 2));
        }
        else if ( ACTION_REQUEST_RELEASE.equals(aiAction) ) {
        	// Release mode shows only an upper-case header and a gap before the parameter rows,
        	// and relabels the confirm button.
        	iContent.add(new BG_TParameterContainer(group, new BG_TSoftLabel(Loc.translate("todolist.title.workfowparameters").toUpperCase()))); 
        	iContent.add(Box.createVerticalStrut(13));
        	getYesButton().setText(Loc.translate("td.cap.release"));
        }
        

        // The page box sits inside a scrollable panel with the default content insets, and the
        // dialog's own insets are set to zero so the scroll pane reaches the edges.
        BG_TScrollablePanel loPanel = new BG_TScrollablePanel();
        loPanel.setFillsViewportHeight(true);
        loPanel.setLayout(new BG_TPageBoxLayout());
        loPanel.add(iContent, "Vertical");

        BG_TBottomBorderScrollPane lScrollpane = new BG_TBottomBorderScrollPane(loPanel);
        lScrollpane.setBottomContentBorder(BG_TBorderFactory.createDefaultBottomContentBorder());
        loPanel.setBorder(new BG_TEmptyBorder(BG_TOptionDialog.getDefaultContentInsets()));
        setContentInsets(new Insets(0,0,0,0));
        setContent(lScrollpane);
        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);

    }
    /**
     * Returns the first parameter of type "Workflow" whose name matches exactly. It returns null
     * for a null name or when nothing matches.
     */
    private static TD_TTodoParameterWrapper getTodoParameterByName(
        List<TD_TTodoParameterWrapper> aParameters, String asName) {
        TD_TTodoParameterWrapper parameter;
        parameter = null;

        String lsName;
        if (asName == null) {
            return null;
        }

        for (TD_TTodoParameterWrapper loParam : aParameters) {
            if (!"Workflow".equals(loParam.getType())) {
                continue;
            }
            lsName = loParam.getName();

            if ( asName.equals(lsName)) {
                parameter = loParam;
                break;
            }
        }

        return parameter;
    }
    /**
     * A combo box that can show a grey placeholder for an empty current value and a separator row.
     * Once a real value is chosen, commit removes the leading empty entry and the separator.
     */
    private static class RichComboBox extends BG_TComboBox<String> {
        public static final String SEPARATOR_ITEM = "----";
        private Vector<String> iItems; 
        private Color iDefaultForeground;
        private boolean iDisabledItemSelected						= false;
        private String iPlaceholderText;
        
        public RichComboBox(Vector<String> aItems) {
            super();
            iItems = aItems;
            // The default renderer is wrapped so separator and placeholder rows are drawn
            // differently, and the model is built directly on the given vector.
            setRenderer(new RendererAdapter(getRenderer()));
            setModel(new DefaultComboBoxModel(iItems));
            updateForeground();
            addActionListener(new ActionHandler());
            addFocusListener(new FocusHandler());
        }
        
        /**
         * A placeholder greys the combo only while the selection is null or empty; the grey state
         * is cleared again only in commit.
         */
        public void setPlaceholderText(String asPlaceholdeText) {
        	iPlaceholderText = asPlaceholdeText;
        	if ( iPlaceholderText != null ) {
        		Object lObject;
        		lObject = getSelectedItem();
        		if ( lObject == null || "".equals(lObject)) {
        			iDisabledItemSelected = true;
        		}
        	}
        	updateForeground();
        }


        // once a real value is chosen, the empty placeholder entry and the separator are dropped
        private void commit() {
        	// A null selection falls back to the first model entry. When a placeholder is set and
        	// the value is non-empty, the first two entries, the empty value and the separator
        	// that createComponent inserted, are removed from a fresh copy of iItems. For example,
        	// ["", "----", A, B] with A picked becomes [A, B] with A selected. Because it copies
        	// iItems each time, repeated commits produce the same list.
        	Object lValue;
        	lValue = getSelectedItem();
        	if ( lValue == null ) { 
        		lValue = getModel().getElementAt(0);
        	}
        	
        	if ( iPlaceholderText != null 
        			&& "".equals(lValue) == false 
        			&& lValue != null ) {
        		Vector lItems;
        		lItems = new Vector(iItems);
        		lItems.remove(0);
        		lItems.remove(0);
        		setModel(new DefaultComboBoxModel(lItems));
        		setSelectedItem(lValue);
        		iDisabledItemSelected = false;
        	}
        	updateForeground();
            
        }
        
        /**
         * First restores any saved normal colour, then, if the grey state is set, saves the
         * current colour and switches to the disabled label colour. This ordering prevents the
         * grey from ever being saved as the normal colour.
         */
        private void updateForeground() {
        	if ( iDefaultForeground != null ) {
        		setForeground(iDefaultForeground);
        		iDefaultForeground = null;
        	}
        	if ( iDisabledItemSelected ) {
        		iDefaultForeground = getForeground();
        		setForeground(UIManager.getColor("Label.disabledForeground"));
        	}
        }
        
        // ------------------------------------------------------------------------------
        // Nested Classes
        // ------------------------------------------------------------------------------
        private class RendererAdapter implements ListCellRenderer<String> {
        	/**
        	 * Renders through the original renderer but changes what it receives: separator rows
        	 * get a separator component, and empty rows get the placeholder text.
        	 */
        	private ListCellRenderer<? super String> iDelegate;
        	private Component iSeparator;
        	
        	public RendererAdapter(ListCellRenderer<? super String> lsRenderer) {
        		iDelegate = lsRenderer;
        		iSeparator = new BG_TSeparatorRendererComponent();
        	}
        	
			public Component getListCellRendererComponent(JList<? extends String> list, String value, int index,
					boolean isSelected, boolean cellHasFocus) {
				Component loRenderer;
				if ( SEPARATOR_ITEM.equals(value)) {
					// The separator takes the list's font so its size matches the rows around it.
					iSeparator.setFont(list.getFont());
					loRenderer = iSeparator;
				}
				else {
					String lValue;
					lValue = null;
					if ( value != null ) {
						lValue = value;
					}
					if ( iPlaceholderText != null && ( value == null || "".equals(value) ) ) {
						lValue = iPlaceholderText;
					}
					// Empty rows are greyed only when they are not selected, so a highlighted
					// placeholder row stays readable.
					boolean lEnabled = true;
					if ( isSelected == false ) {
						if ( iPlaceholderText != null && ( value == null || "".equals(value) ) ) {
							lEnabled = false;
						}
					}
					Color lDefaultForeground = null;
					// While the combo itself is greyed, iDefaultForeground holds the normal
					// colour, so list rows are drawn in that colour instead of inheriting the
					// grey.
					if ( RichComboBox.this.iDefaultForeground != null ) {
						lDefaultForeground = list.getForeground(); 
						list.setForeground(RichComboBox.this.iDefaultForeground);
					}
					if ( lEnabled == false ) {
						if ( lDefaultForeground == null ) {
							lDefaultForeground = list.getForeground();
						}
						list.setForeground(UIManager.getColor("Label.disabledForeground"));
					}
					// The delegate draws using the list's foreground, which is temporarily swapped
					// for this one call and restored right afterwards.
					loRenderer = iDelegate.getListCellRendererComponent(list, lValue, index, isSelected, cellHasFocus);
					if ( lDefaultForeground != null ) {
						list.setForeground(lDefaultForeground);
					}
						
				}
				return loRenderer;
			}
        	
        } 
        
        private class FocusHandler extends FocusAdapter {
        	/**
        	 * Commits when focus leaves, so leaving the field trims the placeholder entries just
        	 * as a selection does. Exceptions are only printed.
        	 */
        	@Override
        	public void focusLost(FocusEvent e) {
        		try {
        			commit();
        		} catch (Exception ex) {
        			ex.printStackTrace();
        		}
        	}
        }
        
        private class ActionHandler implements ActionListener {
			/**
			 * Runs on every action event, including those triggered by setSelectedItem inside
			 * commit itself.
			 */
			public void actionPerformed(ActionEvent e) {
				commit();
			}        	
        }
    }
}
