/*
 * Builds and drives a Swing panel for editing one hot-folder rule: the ticket or workflow spec to
 * run, optionally the accepted input file types, a destination folder, delete-input and
 * grouped-launching flags, and an annotation. The constructor builds every widget through Build;
 * setContext then copies an existing rule into them, or leaves them empty for a new one. The
 * settings button calls GetTicket, which opens a ticket dialog or a workflow frame whose callback
 * feeds SetTicket; when file types are enabled, SetTicket also rebuilds the inner FileTypePanel
 * from GetFileTypes. yes() validates the widgets and writes them back into the rule, then hands it
 * to the delegate, while cancel() drops the rule. Two static caches are shared by every panel:
 * localized task names and the allowed file types per task, the latter filled from config-server
 * lookups.
 */
package com.ralletor.bg.core.server.hotfolders.rules.pilotplugin.defaulthf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.hotfolders.server.HF_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.EG_TResizeListener;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TActions;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TNewTicketDialog;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TSWFTTicketSaveAndCloseFrame;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketPickDialog;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketSaveAsDialog2;
import com.ralletor.bg.core.server.ui.tgf.TGF_TApplication;
import com.ralletor.bg.core.server.utl.Compare;
import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class HF_TRulePanel extends JPanel {

    /**
     * Null until setContext supplies a rule or yes() creates one; cancel() sets it back to null,
     * after which GetRule returns null.
     */
    private HF_TRuleWrapper iRule;
    private BG_TURL iHotfolderURL;
    private J_TJobWrapper iJob;
    /**
     * Extensions given at construction; GetTicket removes them from the types offered to the
     * new-ticket dialog, and FileTypeItem.isDisabled greys them out in the list.
     */
    private ArrayList iUsedFileTypes;

    /**
     * Changed only by SetTicket, which clears it when the application offers no file types; yes()
     * refuses to save while it is null.
     */
    private AT_TTicket iSelectedTicket;

    private JTextArea iTaskTypes;
    /**
     * When false, Build never creates iFileTypePanel or the select/deselect buttons, so every use
     * of those is guarded by this flag or by a null check.
     */
    private boolean iFileTypesEnabled;
    private FileTypePanel iFileTypePanel;
    private BG_TBG_TURL iHFDestination;

    private JTextArea iTAAnnotation;

    /**
     * Created lazily by GetLocalizedTaskName and shared by all panels without synchronization.
     */
    private static Hashtable sLocalizedTaskNames;

    static private final String sNoTicket = Loc.translate("h.lab.NOTIC");

    /**
     * Created lazily and filled only by GetFileTypes; entries are never removed, so each task's
     * list is worked out once for the life of the class.
     */
    private static Hashtable sTaskFileTypes; // Hashtable with key: taskname, value String[] of valid file types

    static private final String sAllFileTypes = Loc.translate("hf.lab.ALLFT");

    private JCheckBox iDeleteInput;
    /**
     * Created in every mode, but only placed in the layout when file types are disabled; yes()
     * still copies its state into the rule.
     */
    private JCheckBox iGroupedLaunching;

    private JButton iTicketButton;
    private JButton iExportTicketButton;

    /**
     * Holds the setup hint in workflow mode and is empty otherwise; SetTicket clears the hint once
     * a workflow is chosen and restores it when the workflow is gone.
     */
    private JLabel iSetUpWFLabel;

    private JButton iSelectAllFTS;
    private JButton iDeSelectAllFTS;

    /**
     * Event handler
     */
    private AL iAL = new AL();

    /**
     * Gets proxies
     */
    private PL_TProxyProvider iProxyProvider;

    /**
     * Switches labels, hides the task-type text, hides export until a workflow exists, and makes
     * GetTicket open the workflow frame instead of the ticket dialog.
     */
    private boolean iWFBased;

    /**
     * Callback that yes() runs with the fully populated rule; any exception it throws goes back
     * out through yes().
     */
    interface Delegate {
	    void persistRule(HF_TRuleWrapper rule);
    };
	private Delegate iDelegate = null;

    /**
     * GetTicket and GetFileTypes both dereference the provider, so this or setContext must run
     * before the settings button is used.
     */
    public void SetProxyProvider(PL_TProxyProvider aPP){
        iProxyProvider = aPP;
    }

	public void setDelegate(Delegate aDelegate){
		iDelegate = aDelegate;
	}

	/**
	 * Layout variables and methods
	 */
	private int iPreferredLabelColumnWidth;
	/**
	 * Grid that holds every row of the form; the outer panel only places it in its center.
	 */
	private JPanel iContentsPanel;
	/**
	 * Template constraints for column-0 labels; Build temporarily changes its anchor and top inset
	 * for the annotation label and then restores them.
	 */
	private GridBagConstraints iLabelConstraints;
	/**
	 * Strut kept so that the next setMinimumLabelColumnWidth call can remove it instead of adding
	 * a second one.
	 */
	private Component iLabelStrut = null;
	/**
	 * Width of the widest of the task-type, destination and annotation labels, measured in Build;
	 * it can be passed to setMinimumLabelColumnWidth to line up label columns.
	 */
	public int getPreferredLabelColumnWidth() {
		return iPreferredLabelColumnWidth;
	}
	/**
	 * Forces column 0 to be at least the given width by putting an invisible strut in it. The old
	 * strut is removed first so repeated calls replace it rather than stacking up.
	 */
	public void setMinimumLabelColumnWidth(int width) {
		if (iLabelStrut != null) {
			iContentsPanel.remove(iLabelStrut);
		}
		iLabelStrut = Box.createHorizontalStrut(width);
		// Cloned so that setting gridx does not change the shared label template used for later
		// rows.
		GridBagConstraints constraints = (GridBagConstraints)iLabelConstraints.clone();
		constraints.gridx = 0;
		iContentsPanel.add(iLabelStrut, constraints);
	}

    /**
     * The mode and job are stored before Build because Build reads iWFBased to choose labels and
     * layout.
     */
    HF_TRulePanel(J_TJobWrapper aJob, ArrayList aUsedExtensions, boolean aFileTypesEnabled, boolean aWFBased){
        super();
        iJob = aJob;
        iWFBased = aWFBased;
        Build(aUsedExtensions, aFileTypesEnabled);
    }

    public HF_TRuleWrapper GetRule(){
        return iRule;
    }

    /**
     * Moves the browse start only for a new rule, so a loaded rule's destination is not replaced.
     */
    public void setHotfolderURL(BG_TURL aHotfolderURL) {
        iHotfolderURL = aHotfolderURL;

        if (iRule == null) {
	        iHFDestination.SetBrowseStartPoint(iHotfolderURL, null);
        }
    }

    /**
     * Loads a rule into the widgets, or prepares an empty form when the rule is null. The ticket
     * is set before the file types because SetTicket may rebuild the list, which clears and
     * re-checks the selection; the rule's own types are then applied on top.
     */
    public void setContext(BG_TURL aHotfolderURL, HF_TRuleWrapper aRule,
                           PL_TProxyProvider aProxyProvider){
        iHotfolderURL = aHotfolderURL;
        iRule = aRule;
        iProxyProvider = aProxyProvider;

        if(iRule != null){
            if(iRule.GetAnnotation() != null){
                iTAAnnotation.setText(iRule.GetAnnotation());
            }

            iDeleteInput.setSelected(iRule.GetDeleteInput());
            
	        // A destination that is not a BG_TURL is passed on as a string path instead.
	        Object dest = iRule.GetDestination();
	        if (dest instanceof BG_TURL) {
		        iHFDestination.update((BG_TURL)dest, null);
	        } else {
		        iHFDestination.update(null, (String)dest);
	        }
            // May reject the ticket and reopen the ticket dialog when its application allows no
            // file types.
            this.SetTicket(iRule.GetTicket());

	    // Runs after SetTicket so the rule's saved types replace the defaults that a rebuilt list
	    // selects.
	    if(iFileTypesEnabled){
                iFileTypePanel.SetSelectedFileTypes(iRule.GetFileTypes());
	    }

	    if(iGroupedLaunching!=null){
		iGroupedLaunching.setSelected(iRule.GetGroupedLaunching());
	    }

	}else{
	    // A new rule starts browsing at the hot folder itself.
	    iHFDestination.SetBrowseStartPoint(iHotfolderURL, null);
        }
    }

    public AT_TTicket GetSelectedTicket() throws Exception{
        return iSelectedTicket;
    }

    /**
     * Validates in this order: at least one file type when enabled, a chosen ticket, and a
     * destination that exists and differs from the hot folder. Each failure shows a localized
     * error, then throws an Exception whose message is the same key. Since every check comes
     * before the first write, a failed validation leaves iRule unchanged.
     */
    public void yes() throws Exception{
        String[] allTypes = null;

	if(iFileTypesEnabled){
            allTypes = iFileTypePanel.GetSelectedFileTypes();

            // GetSelectedFileTypes returns null rather than an empty array when nothing is
            // checked.
            if(allTypes == null){
                Msg.error(this, Loc.translate("hf.err.nofiletypesselected"));
                throw new Exception("hf.err.nofiletypesselected");
            }
	}

        // Only a null ticket is rejected; a chosen ticket passes straight on.
        if(iSelectedTicket != null){
        } else{
	    Msg.error(this, Loc.translate(iWFBased ? "hf.err.nowfspec" : "hotfolders.error.noticket"));
            throw new Exception( iWFBased ? "hf.err.nowfspec":"hotfolders.error.noticket");
        }

	BG_TURL destURL=null;
	// An error while reading the destination is printed and then handled like an empty destination
	// by the check below.
	try {
            destURL = iHFDestination.GetBG_TURL();
        }
        catch (Exception ex) {
	    ex.printStackTrace();
        }
        // A destination equal to the hot folder's own URL is refused as well.
        if (destURL == null) {
            Msg.error(this, Loc.translate("hf.err.nodest"));
            throw new Exception("hf.err.nodest");
	} else if (destURL.equals(iHotfolderURL)) {
            //destinationURL is the hotfolderURL and this is not allowed.
            Msg.error(this, Loc.translate("hf.err.urldest"));
            throw new Exception("hf.err.urldest");
        }

        // A new rule starts enabled; an existing rule keeps its enabled state. allTypes stays null
        // when file types are disabled.
        if(null == iRule){
            iRule = new HF_TRuleWrapper(iHotfolderURL, allTypes);
            iRule.SetEnabled(Boolean.TRUE);
        }else{
            iRule.SetFileTypes(allTypes);
        }

        iRule.SetDeleteInput(iDeleteInput.isSelected());

	if(iGroupedLaunching!=null){
	    iRule.SetGroupedLaunching(iGroupedLaunching.isSelected());
	}

        String annotation = iTAAnnotation.getText();
        // A blank annotation is stored as null, so an empty text box means no annotation.
        if(annotation != null && annotation.equals("")){
            annotation = null;
        }

        iRule.SetAnnotation(annotation);
        iRule.SetDestination(destURL);

        // By this point the rule's other fields are already written, so if the delegate throws,
        // iRule keeps those changes while the error is shown and rethrown.
        try {
            AT_TTicket ticket = GetSelectedTicket();
            iRule.SetTicket(ticket);
			if (iDelegate != null) {
				iDelegate.persistRule(iRule);
			}
        } catch (Exception e) {
            e.printStackTrace();
            Msg.error(this, Loc.translate("hf.err.LOADTIC", iSelectedTicket, e.getMessage()));
            throw e;
        }

    }

    /**
     * Only drops the reference; changes that an earlier yes() made to the wrapper stay in that
     * object.
     */
    public void cancel(){
        iRule = null;
    }

    /**
     * Builds the chain's display text from localized names, e.g. a ticket for task A chained to
     * one for task B gives "A-name ... B-name". A task with no application yields a null name,
     * which is appended as "null".
     */
    public static String ConstructTaskNameForChain(AT_TTicket aTicket){
        StringBuffer sb = new StringBuffer(80);
        sb.append(GetLocalizedTaskName(aTicket.TaskName()));
        CTNFC(sb, aTicket.TicketChain());
        return sb.toString();
    }

    /**
     * Turns a type list into display text: the single wildcard {"*"} becomes the localized
     * all-types text, {"pdf","ps"} becomes "pdf, ps", and an empty array gives "".
     */
    public static String ConstructFileTypeString(String[] aFileTypes){
        if((aFileTypes.length == 1 )&& ("*".equals(aFileTypes[0]))){
            return sAllFileTypes;
        }else{
            StringBuffer sb = new StringBuffer();
            for(int i=0; i<aFileTypes.length; i++){
                if(i != 0){
                    sb.append(", ");
                }
                sb.append(aFileTypes[i]);
            }
            return sb.toString();
        }
    }


    //*******************************************************************************
    //   Building the panel
    //*******************************************************************************


    private void Build(ArrayList aUsedFileTypes, boolean aFileTypesEnabled) {
    		// Creates every widget and places it in a GridBagLayout, one row after another: task
    		// type with its buttons, file types when enabled, destination with its help text, the
    		// check boxes, and the annotation.
    		JLabel fileTypeLabel = null;
    	    JLabel fileTypeHelpLabel = null;
    	    JLabel warningLabel = null;
    	    
        setLayout(new BorderLayout());

        JLabel taskTypeLabel;
	JLabel destinationLabel;
        JLabel annotationLabel;

        BG_TInfoTextArea importantLabel;


	// Editable
        iFileTypesEnabled = aFileTypesEnabled;

        // The file-type widgets exist only in this mode, which is why later code checks
        // iFileTypesEnabled before touching them.
        if(iFileTypesEnabled){
            iUsedFileTypes = aUsedFileTypes;

            iFileTypePanel = new FileTypePanel();
            fileTypeLabel = new JLabel(Loc.translate("hf.lab.SELFILETYPES"));
            fileTypeHelpLabel = new JLabel(Loc.translate("hf.lab.FILETYPEHELP"));
            warningLabel = new JLabel(Loc.translate("hf.warning.ONLYSELFCONTAINEDFILES"));
            
            warningLabel.setForeground(Color.red);
            
	    fileTypeHelpLabel.setForeground(Color.gray);

            iSelectAllFTS=new JButton(Loc.translate("hf.but.SELECTALLFTS"));
            iSelectAllFTS.addActionListener(iAL);
            iSelectAllFTS.setActionCommand("allfts");

            iDeSelectAllFTS=new JButton(Loc.translate("hf.but.DESELECTALLFTS"));
            iDeSelectAllFTS.addActionListener(iAL);
            iDeSelectAllFTS.setActionCommand("nofts");
        }

        // The same row reads as a workflow spec or as a task type, depending on the mode.
        taskTypeLabel = new JLabel(Loc.translate(iWFBased ? "hf.lab.wfspec" : "hf.lab.SELTASKTYPE"));
        destinationLabel = new JLabel(Loc.translate("hotfolders.label.destination"));
        annotationLabel = new JLabel(Loc.translate("hotfolders.label.annotation"),
                BG_TImageIcon.LoadImageFor("annotation_s"),
                SwingConstants.RIGHT);
        annotationLabel.setVerticalAlignment(SwingConstants.CENTER);
        annotationLabel.setIconTextGap(4);

        importantLabel = new BG_TInfoTextArea(Loc.translate("hf.lab.DESTHLP"));


        iExportTicketButton = new JButton(Loc.translate("hf.but.EXPORTTIC"));
        iExportTicketButton.addActionListener(iAL);
        iExportTicketButton.setActionCommand("export");

	// if workflow based, you are not allowed to export the ticket at this moment.
	if(iWFBased){
	    // In workflow mode export stays hidden until SetTicket receives a workflow.
	    iExportTicketButton.setVisible(false);
	    iTicketButton = new JButton(Loc.translate("hotfolders.btn.setupwf"));
	}else{
	    iExportTicketButton.setVisible(true);
	    iTicketButton = new JButton(Loc.translate("hotfolders.btn.edit"));
	}

        // Both buttons, like the select/deselect buttons, are dispatched by command string in AL.
        iTicketButton.addActionListener(iAL);
        iTicketButton.setActionCommand("settings");

	//some clarifying text for workflow based setup, so the user knows what to do.
	if(iWFBased)
	    iSetUpWFLabel = new JLabel(Loc.translate("hotfolders.lab.setupwf"));
	else
	    iSetUpWFLabel = new JLabel();

	// Asks the look and feel for its small size variant; the gray color is skipped on macOS.
	iSetUpWFLabel.putClientProperty("JComponent.sizeVariant", "small");
	if(!BG_TSystem.MAC_OS_X) iSetUpWFLabel.setForeground(Color.GRAY);

        //
        // TaskTypes area
        //
        iTaskTypes = new JTextArea();
        // Read-only text styled like a label so it can wrap long chained task names.
        iTaskTypes.setEditable(false);
        iTaskTypes.setForeground(UIManager.getColor("Label.foreground"));
        iTaskTypes.setBackground(UIManager.getColor("Label.background"));
        iTaskTypes.setWrapStyleWord(true);
	iTaskTypes.setLineWrap(true);
        // Update according to style of taskTypeLabel
        iTaskTypes.setBorder(taskTypeLabel.getBorder());
	// Shows the no-ticket text until SetTicket receives a ticket.
	iTaskTypes.setText(sNoTicket);

        //
        // The Annotation Area
        //
        iTAAnnotation = new JTextArea();
        iTAAnnotation.setRows(4);
        iTAAnnotation.setColumns(40);
        iTAAnnotation.setBackground(new Color(253, 252, 203)); // The "Sticky-Note Yellow" Color

        JScrollPane annotationScrollPane = new JScrollPane(iTAAnnotation);

        iHFDestination = new BG_TBG_TURL(false, false, false, false);
        iHFDestination.SetDirOnly(true);
		
        iDeleteInput = new JCheckBox(Loc.translate("hf.lab.deleteinput"));
        iDeleteInput.setBorder(null);
		
	iGroupedLaunching = new JCheckBox(Loc.translate("hf.lab.groupedlaunching"));
	iGroupedLaunching.setBorder(null);

        //
        // Calculating the MaxLabel
        //
	iPreferredLabelColumnWidth = taskTypeLabel.getPreferredSize().width;
	// Only these three labels are measured; the file-type label is not included in the preferred
	// label width.
	if (destinationLabel.getPreferredSize().width > iPreferredLabelColumnWidth)
	    iPreferredLabelColumnWidth = destinationLabel.getPreferredSize().width;
	if (annotationLabel.getPreferredSize().width > iPreferredLabelColumnWidth)
		iPreferredLabelColumnWidth = annotationLabel.getPreferredSize().width;

        //
        // Setting the GridBagConstraints
        //
        // Label Constraints
        iLabelConstraints = new GridBagConstraints();
        // Labels are right-aligned against the field column, with 11 pixels above each row.
        iLabelConstraints.insets = new Insets(11, 0, 0, 0);
        iLabelConstraints.anchor = GridBagConstraints.EAST;

        // FileTypes Constraints
        GridBagConstraints fileTypesConstraints = new GridBagConstraints();
        fileTypesConstraints.anchor = GridBagConstraints.NORTHWEST;
        fileTypesConstraints.insets = new Insets(11, 6, 0, 0);
        fileTypesConstraints.weightx = 1.0;
        fileTypesConstraints.weighty = 1.0;
        fileTypesConstraints.fill = GridBagConstraints.BOTH;
	// Lets the file list grow over two grid rows instead of one.
	fileTypesConstraints.gridheight = 2;

        GridBagConstraints annotationConstraints = new GridBagConstraints();
        annotationConstraints.anchor = GridBagConstraints.NORTHWEST;
        annotationConstraints.insets = new Insets(11, 6, 0, 0);
        annotationConstraints.weightx = 1.0;
        annotationConstraints.weighty = 1.0;
        annotationConstraints.fill = GridBagConstraints.BOTH;
	// REMAINDER ends the grid row after the annotation area.
	annotationConstraints.gridwidth = GridBagConstraints.REMAINDER;

        GridBagConstraints destinationConstraints = new GridBagConstraints();
        destinationConstraints.anchor = GridBagConstraints.NORTHWEST;
        destinationConstraints.insets = new Insets(11, 6, 0, 0);
        destinationConstraints.weightx = 1.0;
        destinationConstraints.fill = GridBagConstraints.HORIZONTAL;
	destinationConstraints.gridwidth = GridBagConstraints.REMAINDER;

        GridBagConstraints taskTypeConstraints = new GridBagConstraints();
        taskTypeConstraints.anchor = GridBagConstraints.WEST;
        taskTypeConstraints.insets = new Insets(11, 6, 0, 0);
        taskTypeConstraints.weightx = 1.0;
        taskTypeConstraints.fill = GridBagConstraints.HORIZONTAL;

	GridBagConstraints importantConstraints = new GridBagConstraints();
	importantConstraints.anchor = GridBagConstraints.NORTHEAST;
	importantConstraints.insets = new Insets(2, 11, 0, 0);
	importantConstraints.weightx = 1.0;
	importantConstraints.gridwidth = GridBagConstraints.REMAINDER ;
	// Column 1 puts notes and check boxes under the fields instead of under the labels.
	importantConstraints.gridx = 1;

	importantConstraints.fill = GridBagConstraints.HORIZONTAL;

	GridBagConstraints buttonConstraints = new GridBagConstraints();
	buttonConstraints.anchor = GridBagConstraints.WEST;
	buttonConstraints.insets = new Insets(11, 6, 0, 0);

	GridBagConstraints button2Constraints = new GridBagConstraints();
	button2Constraints.anchor = GridBagConstraints.WEST;
	button2Constraints.insets = new Insets(11, 6, 0, 0);
	// In workflow mode the ticket button does not end its row, so the setup hint can follow on the
	// same row.
	if(!iWFBased){
	    button2Constraints.fill = GridBagConstraints.HORIZONTAL;
	    button2Constraints.gridwidth = GridBagConstraints.REMAINDER ;
	}

        iContentsPanel = new JPanel(new GridBagLayout());
        iContentsPanel.add(taskTypeLabel, iLabelConstraints);
	// Without the task-type text in workflow mode, the export and ticket buttons follow the label
	// directly.
	if(!iWFBased)
	    iContentsPanel.add(iTaskTypes, taskTypeConstraints);
	iContentsPanel.add(iExportTicketButton, buttonConstraints);
	iContentsPanel.add(iTicketButton, button2Constraints);
	if(iWFBased){
	    // GridBagLayout copies the constraints when a component is added, so changing this shared
	    // object only affects later additions.
	    button2Constraints.gridwidth = GridBagConstraints.REMAINDER ;
	    iContentsPanel.add(iSetUpWFLabel, button2Constraints);
	}
        if(!iFileTypesEnabled){
		// Adds 4 extra pixels above the check box and takes them off again, so the shared
		// constraints are back to normal for later rows.
		importantConstraints.insets.top += 4;
		iContentsPanel.add(iGroupedLaunching,importantConstraints);
		importantConstraints.insets.top -= 4;
		}
	if(iFileTypesEnabled){
	    iContentsPanel.add(fileTypeLabel, iLabelConstraints);
	    iContentsPanel.add(iFileTypePanel, fileTypesConstraints);
	    // The select buttons are anchored top-left next to the list, and the anchor is reset
	    // before the next row.
	    button2Constraints.anchor = GridBagConstraints.NORTHWEST;
	    iContentsPanel.add(iSelectAllFTS, button2Constraints);
	    iContentsPanel.add(iDeSelectAllFTS, button2Constraints);
	    button2Constraints.anchor = GridBagConstraints.WEST;
	    taskTypeConstraints.insets.top = 2;
	    iContentsPanel.add(warningLabel, importantConstraints);
	    taskTypeConstraints.insets.top = 11;
	}
        iContentsPanel.add(destinationLabel, iLabelConstraints);
        iContentsPanel.add(iHFDestination, destinationConstraints);
        taskTypeConstraints.insets.top = 2;
        iContentsPanel.add(importantLabel, importantConstraints);
        taskTypeConstraints.insets.top = 11;

	// The delete-input check box gets the same 4 extra pixels, which are removed again right after
	// it is added.
	importantConstraints.insets.top += 4;
	iContentsPanel.add(iDeleteInput,importantConstraints);

	importantConstraints.insets.top -= 4;


	 // The annotation label sits at the top right of the taller text area, 3 pixels lower, and the
	 // template is then restored.
	 iLabelConstraints.anchor = GridBagConstraints.NORTHEAST;
	 iLabelConstraints.insets.top += 3;
	 iContentsPanel.add(annotationLabel, iLabelConstraints);
	 iLabelConstraints.anchor = GridBagConstraints.EAST;
	 iLabelConstraints.insets.top -= 3;

	// Without a file list the annotation takes the spare vertical space; with one it only
	// stretches sideways and is held at its preferred size, so the list gets the extra height.
	if (!iFileTypesEnabled)
            iContentsPanel.add(annotationScrollPane, annotationConstraints);
        else {
            iContentsPanel.add(annotationScrollPane, destinationConstraints);
            annotationScrollPane.setMinimumSize(annotationScrollPane.getPreferredSize());
            annotationScrollPane.setMaximumSize(annotationScrollPane.getPreferredSize());
        }

	add(iContentsPanel, BorderLayout.CENTER);
        addComponentListener(new EG_TResizeListener());
    }


    /**
     * Applies a chosen ticket. When file types are enabled and the ticket's application allows
     * none, the ticket is dropped, an error is shown and the ticket dialog reopens, whose callback
     * comes back here. A null ticket clears the selection and disables the file list, destination
     * and annotation. In workflow mode it also swaps the button text and hint.
     */
    private void SetTicket(AT_TTicket aTicket){

	if (aTicket != null) {
	    TGF_TApplication appl = TGFS_TActions.GetApplication(aTicket.TaskName());
	    // SetTaskType returns true at once for the same application, without clearing the current
	    // file-type selection.
	    if(iFileTypesEnabled && !iFileTypePanel.SetTaskType(appl)) {
			iSelectedTicket = null;
			Msg.error(this, Loc.translate("hf.err.NO_FILETYPES"));
			GetTicket();
		} else {
			iSelectedTicket = aTicket;
			String findTaskName = ConstructTaskNameForChain(aTicket);
			iTaskTypes.setText(findTaskName);
			if((iFileTypePanel != null)&&(iFileTypesEnabled)){
				iFileTypePanel.setEnabled(true);
			}
			iHFDestination.setEnabled(true);
			iTAAnnotation.setEnabled(true);
	    }
	} else {
	    // The task-type text is reset, but the file list keeps its old items, only disabled.
	    iSelectedTicket = null;

            iTaskTypes.setText(sNoTicket);
	    if(iFileTypesEnabled){
		iFileTypePanel.setEnabled(false);
	    }
	    iHFDestination.setEnabled(false);
	    iTAAnnotation.setEnabled(false);
	}

	// Once a workflow is chosen the button edits it and export becomes available; without one the
	// button offers setup again.
	if(iWFBased){
	    if(iSelectedTicket != null){
		iSetUpWFLabel.setText("");
		iExportTicketButton.setVisible(true);
		iTicketButton.setText(Loc.translate("hotfolders.btn.edit"));
	    } else {
		iExportTicketButton.setVisible(false);
		iTicketButton.setText(Loc.translate("hotfolders.btn.setupwf"));
		iSetUpWFLabel.setText(Loc.translate("hotfolders.lab.setupwf"));
	    }
	}

    }

    /**
     * Opens the editor for the ticket or workflow. Both the dialog and the frame are non-modal, so
     * their results arrive later through callbacks that call SetTicket. The busy indicator is
     * switched off as soon as the window is shown.
     */
    private void GetTicket() {
        BGUtilities.setGlobalBusyOn(this);
        AT_TTicket ticket = null;
        // Slots hold name, URL, reference type and job id; slot 4 is not filled here, and without
        // a job every slot stays null.
        Object[] args = new Object[5];

        if (iJob != null) {
            args[0] = iJob.getName();
            args[1] = iJob.getUrl();
            args[2] = BG_TJFRef.sTypeJF;
            args[3] = iJob.getJID();
        }
        BG_TJFRef jobRef = new BG_TJFRef(args);

	Window win = SwingUtilities.getWindowAncestor(this);

	if(!iWFBased){
            // The cast assumes the window that contains this panel is a Dialog.
            final TGFS_TNewTicketDialog ntdlg = new TGFS_TNewTicketDialog((Dialog)win, iProxyProvider);
            ntdlg.Set(jobRef, iSelectedTicket);

	    if (iFileTypesEnabled) {
		// The host's hot-folder file types, with those already used by other rules taken out
		// before the list reaches the dialog.
		Vector exts = HF_TProxy.GetFileTypes(iProxyProvider.GetHost());
		exts = (Vector)UTL_TObjectCopier.Copy(exts);

		if(iUsedFileTypes != null){
		    //remove all the used extensions
		    for(Iterator i=exts.iterator(); i.hasNext();){
			Object ext = i.next();
			if(iUsedFileTypes.contains(ext))
			    i.remove();
		    }
		}
		ntdlg.SetFileTypes(Vec2StrArr(exts));
	    } else {
		// With file types disabled, the dialog is offered only the wildcard type.
		String [] fileTypes = new String [] {"*"};
		ntdlg.SetFileTypes(fileTypes);
	    }

            ntdlg.setTitle(Loc.translate("hf.title.TASKSETTINGS"));

            ntdlg.pack();
            BGUtilities.setLocationCentered(win, ntdlg);
            ntdlg.setModal(false);

            // A null result means the dialog closed without a ticket, and the current one is kept;
            // the dialog is disposed either way.
            ntdlg.AddPropertyChangeListner(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent e) {
                    if("QuitPerformed".equals(e.getPropertyName())){
                        AT_TTicket ticket = ntdlg.GetResult();
                        if (ticket != null) {
                            SetTicket(ticket);
	            }
                        ntdlg.dispose();
	    }
                }
            });

            ntdlg.setVisible(true);
	    ntdlg.toFront();
        } else {
            //swft based settings...
            final TGFS_TSWFTTicketSaveAndCloseFrame flow = new TGFS_TSWFTTicketSaveAndCloseFrame(iProxyProvider);
            // With no workflow yet, a picker limited to the "swft" ticket type comes first; a null
            // name means it was cancelled and nothing else happens.
            if(iSelectedTicket == null){
                //select a workflow, not yet specified
                Vector types = new Vector(1);
                types.add("swft");
                String ticketName = TGFS_TTicketPickDialog.PickTicket(win, Loc.translate("hotfolders.selectwf"), jobRef, null, types, true, jobRef != null, true, false);

                try {
                if (ticketName == null) {
                        BGUtilities.setGlobalBusyOff(this);
                    return;
                }
		            // A load failure is caught and printed below, so the frame still opens without
		            // a loaded workflow.
		            ticket = TGFS_TTicket.LoadTicket(ticketName);

		            flow.Set(jobRef, ticket);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }else{
                //adapt the current workflow spec for setting up the workflow
                ticket = iSelectedTicket;
	            flow.Set(jobRef, ticket);
            }
            // A null workflow means the frame closed without saving, and the current selection is
            // kept.
            flow.setDelegate(new TGFS_TSWFTTicketSaveAndCloseFrame.Delegate() {
                @Override
                public void savedAndClosed(AT_TTicket aWF) {
                    if (aWF != null) {
                        SetTicket(aWF);
                    }
                }
            });
            flow.setVisible(true);
            // Bringing the frame to the front is deferred until pending events run, so it ends up
            // above this panel's window.
            SwingUtilities.invokeLater(new Runnable(){
                @Override
                public void run() {
                    flow.toFront();
                };
            });
        }
        BGUtilities.setGlobalBusyOff(this);
    }


    /**
     * Works out the file types a hot folder may accept for an application, cached per task name.
     * The application's input types lose the global and task-specific exclusions; e.g. inputs
     * {pdf, ps, tif} with global {tif} and task {ps} give {pdf}. A "*" input replaces the whole
     * result with RetrieveAllFT, where only global exclusions apply. Empty results are cached too.
     */
    private String[] GetFileTypes(TGF_TApplication aAppl) {
        if (sTaskFileTypes == null) {
            sTaskFileTypes = new Hashtable();
        }
        String[] allFileTypes = (String[])sTaskFileTypes.get(aAppl.getTaskName());
        if (allFileTypes == null) {
            String exts[] = aAppl.getInputTypes();
            Vector globalExceptions = GetExcludedHotFolderFT(iProxyProvider.GetConfigServerProxy());
            Vector taskSpecificExceptions = GetExcludedTaskFT(aAppl.getTaskName(), iProxyProvider.GetConfigServerProxy());

            Vector allowedExts = new Vector();

            for(int i=0; i<exts.length; i++){
                String ext = exts[i];
                // The break discards any types gathered before the wildcard, because the full list
                // replaces them.
                if(ext.equals("*")){
                    allowedExts = RetrieveAllFT(globalExceptions, iProxyProvider.GetConfigServerProxy());
                    break;
                }
                if(globalExceptions.contains(ext)){
                    continue;
                }
                if(taskSpecificExceptions.contains(ext)){
                    continue;
                }
                allowedExts.add(ext);
            }

            allFileTypes = new String[allowedExts.size()];
            for(int i=0; i<allowedExts.size(); i++){
                allFileTypes[i] = (String)allowedExts.elementAt(i);
            }
            // Keyed by task name, so every panel reuses this array, including an empty one.
            sTaskFileTypes.put(aAppl.getTaskName(), allFileTypes);
        }

        return allFileTypes;
    }


    //*******************************************************************************
    //   The File Type Panel
    //*******************************************************************************

    private class FileTypePanel extends JPanel{
	/**
	 * Checkbox list; which boxes are checked lives in iSelectedFileTypes, not in the JList
	 * selection.
	 */
	JList iList;

	/**
	 * Checked type names in the order they were checked; GetSelectedFileTypes returns them in that
	 * order.
	 */
	ArrayList iSelectedFileTypes;
	FileTypeModel iListModel;

	/**
	 * Application the list was last built for, so SetTaskType can skip rebuilding for the same
	 * one.
	 */
	TGF_TApplication iAppl;

	public FileTypePanel(){
	    super();

	    iSelectedFileTypes = new ArrayList();
	    iListModel = new FileTypeModel();

            iList = new JList(iListModel);

	    FileTypeRenderer checkboxCellRenderer = new FileTypeRenderer();

            iList.setCellRenderer(checkboxCellRenderer);

	    // Checking is done by the mouse listener below; the JList's own selection only highlights
	    // a row.
	    iList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

	    iList.setBorder(new EmptyBorder(0, 4, 0, 0));
	    iList.setVisibleRowCount(6);
            iList.addMouseListener(new MouseAdapter(){
                @Override
                public void mouseClicked(MouseEvent e){
                    // locationToIndex returns the nearest row, so a click under the last row
                    // toggles that row. Disabled items ignore clicks.
                    int index = iList.locationToIndex(e.getPoint());
                    FileTypeItem item = (FileTypeItem)iListModel.getElementAt(index);
                    if((item != null) && (!item.isDisabled())){
                        item.setSelected(!item.isSelected());
                        // Only the clicked cell is repainted, because toggling changes no model
                        // data and fires no list event.
                        Rectangle rect = iList.getCellBounds(index, index);
                        iList.repaint(rect);
                    }
                }
            });

            JScrollPane scrollPane = new JScrollPane(iList);

	    // GridBagLayout falls back to minimum sizes when space is short, so this keeps the list
	    // from collapsing.
	    scrollPane.setMinimumSize(scrollPane.getPreferredSize());

	    setLayout(new GridBagLayout());

	    GridBagConstraints c = new GridBagConstraints();
	    c.weightx = 1.0;
	    c.weighty = 1.0;
	    c.fill = GridBagConstraints.BOTH;

	    c.anchor = GridBagConstraints.NORTHWEST;
	    c.gridwidth = GridBagConstraints.REMAINDER;

	    c.insets = new Insets(0, 0, 0, 0);

	    this.add(scrollPane, c);
	}

	/**
	 * Checks every item in the model, then repaints the whole list, since the model fires no event
	 * for this.
	 */
	void SelectAll(){
                for (int i=0; i<iListModel.getSize(); i++) {
                    FileTypeItem item = (FileTypeItem)iListModel.getElementAt(i);
                    item.setSelected(true);
                }
                iList.repaint();
	}

	void DeSelectAll(){
                for (int i=0; i<iListModel.getSize(); i++) {
                    ((FileTypeItem)iListModel.getElementAt(i)).setSelected(false);
                }
                iList.repaint();
	}

	@Override
    public void setEnabled(boolean status){
	    iList.setEnabled(status);
	}

	/**
	 * Null instead of an empty array when nothing is checked; yes() treats that as a validation
	 * failure.
	 */
	String[] GetSelectedFileTypes(){
	    if(iSelectedFileTypes.size() == 0){
		return null;
	    }
	    String[] types = new String[iSelectedFileTypes.size()];
	    Iterator it = iSelectedFileTypes.iterator();
	    int i=0;
	    while( it.hasNext() ) {
		types[i++] = (String)it.next();
	    }
	    return types;
	}

	/**
	 * Replaces the selection wholesale; names not present in the current list are kept too.
	 */
	void SetSelectedFileTypes(String[] aFileTypes){
		iSelectedFileTypes.clear();
		for(int i=0; i<aFileTypes.length; i++){
			String item = aFileTypes[i];
			iSelectedFileTypes.add(item);
		}
		iList.repaint();
	}

	/**
	 * Rebuilds the list for a new application, with every type not in use already checked by
	 * FileTypeModel.Init. Returns false when the application allows no types, which makes
	 * SetTicket reject the ticket.
	 */
	boolean SetTaskType(TGF_TApplication aAppl){
		if((aAppl != null)&&(aAppl.equals(iAppl))){
			return true;
		}

		iAppl = aAppl;
		iSelectedFileTypes.clear();
		String items[] = GetFileTypes(aAppl);
		iListModel.Init(items);
		iList.repaint();

		if (items.length == 0) {
			return false;
		}

		return true;
	}

	/**
	 * Checking the same name twice keeps one entry.
	 */
	private void AddSelectedFileType(String aSelectedFT){
	    if(!iSelectedFileTypes.contains(aSelectedFT)){
		iSelectedFileTypes.add(aSelectedFT);
	    }
	}

	private void RemoveSelectedFileType(String aSelectedFT){
	    if(iSelectedFileTypes.contains(aSelectedFT)){
		iSelectedFileTypes.remove(aSelectedFT);
	    }
	}

	/**
	 * Holds only the type name; its checked state is looked up in the outer list each time, so
	 * model rebuilds and SetSelectedFileTypes are seen at once.
	 */
	private class FileTypeItem {
	    private String str = "";

	    public FileTypeItem(String aStr){
		str = aStr;
	    }

        public void setSelected(boolean aSelected){
		if(aSelected){
		    AddSelectedFileType(str);
		}else{
		    RemoveSelectedFileType(str);
		}
	    }

        public boolean isSelected(){
		boolean selected = false;

		if(iSelectedFileTypes.contains(str)){
		    selected = true;
		}

		return selected;
	    }

        /**
         * A type is disabled when it appears in the panel's iUsedFileTypes; with no such list,
         * nothing is disabled.
         */
        public boolean isDisabled(){
		if(iUsedFileTypes == null){
		    return false;
		}
		if(iUsedFileTypes.contains(str)){
		    return true;
		}

		return false;
	    }

	    @Override
        public String toString(){
		return this.str;
	    }
	}

	/**
	 * getSize and getElementAt are overridden, so the items live in the sorted iElements and
	 * DefaultListModel's own storage stays empty.
	 */
	private class FileTypeModel extends DefaultListModel {
            SortVector iElements;

            FileTypeModel(){
                super();
                iElements = new SortVector(new FileTypeCompare());
            }

	    /**
	     * Clears the items, checks each one that is not disabled, sorts them case-insensitively
	     * and tells the list that the contents changed.
	     */
	    void Init(String[] aItems){

                iElements.clear();
                FileTypeItem item = null;
                for(int i=0; i<aItems.length; i++){
                    item = new FileTypeItem( aItems[i]);
                    if(!item.isDisabled()){
                        item.setSelected(true);
                    } else {
                        item.setSelected(false);
                    }
                    iElements.addElement(item);
                }
                iElements.Sort();

		fireContentsChanged(this, 0, getSize());
            }

            @Override
            public int getSize() {
                return iElements.size();
            }

            @Override
            public Object getElementAt(int index) {
                // Out-of-range indexes return null, which the click handler checks for.
                if (index < iElements.size())
                    return iElements.get(index);
                else
                    return null;
            }


	}

        /**
         * One check box is reused and reconfigured to paint every cell.
         */
        private class FileTypeRenderer extends JCheckBox implements ListCellRenderer {

            public FileTypeRenderer() {
                setBackground(UIManager.getColor("List.textBackground"));
                setForeground(UIManager.getColor("List.textForeground"));
                setBorder(new EmptyBorder(2, 2, 2, 2));
            }

            @Override
            public Component getListCellRendererComponent(
                                                          JList list,
                                                          Object value,
                                                          int index,
                                                          boolean isSelected,
                                                          boolean cellHasFocus) {

                FileTypeItem item = (FileTypeItem)value;

		setFont(list.getFont());
		// Disabled items are always drawn unchecked and greyed out. For the rest, both branches
		// end up following the list's enabled state, because such an item is never disabled.
		if(item.isDisabled()){
		    setSelected(false);
		    super.setEnabled(false);
		} else {
		    setSelected(item.isSelected());
		    if(item.isSelected()){
			super.setEnabled(list.isEnabled());
		    }else{
			super.setEnabled(list.isEnabled()?(!item.isDisabled()):(false));
		    }
		}
                setText(value.toString());
                return this;
            }
        }
	/**
	 * Orders items by upper-cased name, e.g. "pdf" before "PS" because "PDF" is less than "PS".
	 */
	class FileTypeCompare implements Compare {

	    public boolean lessThan(Object aO1, Object aO2) {
                FileTypeItem item1 = (FileTypeItem)aO1;
                FileTypeItem item2 = (FileTypeItem)aO2;


                if(item1.toString().toUpperCase().compareTo(item2.toString().toUpperCase()) < 0){
                    return true;
	    }
                return false;
            }

            public boolean lessThanOrEqual(Object aO1, Object aO2) {
                FileTypeItem item1 = (FileTypeItem)aO1;
                FileTypeItem item2 = (FileTypeItem)aO2;

                if(item1.toString().toUpperCase().compareTo(item2.toString().toUpperCase()) <= 0){
                    return true;
                }
                return false;
            }
	}

    }


    //*******************************************************************************
    //   Utility methods
    //*******************************************************************************


    private static String[] Vec2StrArr(Vector aVec){
	// Every element must be a String, or the cast throws ClassCastException.
	String as[] = new String[ aVec.size()];

	for(int i=0; i<aVec.size(); i++){
	    as[i] = (String)aVec.get(i);
	}
	return as;
    }

    /**
     * Appends " ... " and a localized name for each ticket down the chain, taking only the first
     * element of each level's Hashtable and recursing into that ticket's own chain. Hashtable
     * order is not specified, so when a level has several tickets, which one is shown is not
     * fixed. A null or empty table ends the recursion.
     */
    private static void CTNFC(StringBuffer aStrBuf, Hashtable aHT){
        if(aHT != null){
            AT_TTicket ticket = null;
            Enumeration elements = aHT.elements();

            //     Elements are Tickets

            if(elements.hasMoreElements()){
                ticket = (AT_TTicket)elements.nextElement();
                aStrBuf.append(" ... ");
                aStrBuf.append(GetLocalizedTaskName(ticket.TaskName()));
            }

            if(ticket != null){
                CTNFC(aStrBuf, ticket.TicketChain());
            }
        }
    }

    /**
     * Looks up the localized name once per task and caches it; an unknown task returns null and is
     * not cached, so later calls look it up again.
     */
    private static final String GetLocalizedTaskName(String aTaskName){
        String locName = null;

        if(sLocalizedTaskNames == null){
            sLocalizedTaskNames = new Hashtable(20);
        }

        locName = (String)sLocalizedTaskNames.get(aTaskName);

        if(locName == null){
            TGF_TApplication appl = TGFS_TActions.GetApplication(aTaskName);
            if(appl == null){
                return null;
	}
            locName = appl.getLocalizedTaskName();
        }

        sLocalizedTaskNames.put(aTaskName, locName);

        return locName;
    }


    /**
     * Reads the globally excluded hot-folder types; on error it prints the trace and returns an
     * empty Vector.
     */
    private static Vector GetExcludedHotFolderFT(CFS_TProxy aProxy){
        Vector global = new Vector();
        try {
	    global = (Vector)aProxy.Retrieve("Servers/HotFolders/ExcludedFileTypes");
        } catch (Exception e) {
	    e.printStackTrace();
	}
        return global;
    }

    /**
     * Reads the exclusions for one task and copies them into a Vector; any retrieval error is
     * ignored and gives an empty result.
     */
    private static Vector GetExcludedTaskFT(String aTaskName, CFS_TProxy aProxy){
        Vector taskSpecific = new Vector();
        BG_TList excludedList = new BG_TList();
        try {
            excludedList = (BG_TList)aProxy.Retrieve("Tasks/Instances/"+aTaskName+"/Excluded/HotFolders");
        } catch (Exception e2) {
	}

        Enumeration enumeration = excludedList.elements();
        while( enumeration.hasMoreElements() ) {
            taskSpecific.addElement( enumeration.nextElement() );
	}
        return taskSpecific;
    }


    /**
     * Collects every type a wildcard application could accept: the configured extra types plus the
     * input formats of each visible task instance. Empty entries, "-", global exclusions and
     * duplicates are skipped; e.g. extras {eps} and one visible task with {pdf, -, eps} give {eps,
     * pdf}.
     */
    private static Vector RetrieveAllFT(Vector aGlobal, CFS_TProxy aProxy){
        Vector all;
        try {
            all = (Vector)aProxy.Retrieve("Servers/HotFolders/ExtraFileTypes");
        } catch (Exception e) {
            e.printStackTrace();
            all = new Vector();
        }

        try {
            Enumeration enumeration = aProxy.KeysAt("Tasks/Instances").elements();
            while( enumeration.hasMoreElements() ) {
                String taskName = (String)enumeration.nextElement();

		boolean visible = false;
                try {
                    // A missing value unboxes from null and throws NullPointerException, which is
                    // caught, so the task counts as not visible.
                    visible = (Boolean)aProxy.Retrieve("Tasks/Instances/" + taskName + "/Visible");
                } catch (Exception e1) {
                    visible = false;
		}

                if(visible){
                try {
                    BG_TList inputFormats = (BG_TList)aProxy.Retrieve("Tasks/Instances/"+taskName+"/InputFormats");
                    Enumeration inputFormatsEnum = inputFormats.elements();
                    while( inputFormatsEnum.hasMoreElements() ) {
                        String type = (String)inputFormatsEnum.nextElement();
                        if(type.equals("")){
                            continue;
                        }
                        if(type.equals("-")){
                            continue;
                        }
                        // Unlike GetFileTypes, only global exclusions are applied here, not
                        // task-specific ones.
                        if(aGlobal.contains(type)){
                            continue;
                        }
                        if(all.contains(type)){
                            continue;
                        }
                        all.addElement(type);
                    }
                } catch (Exception e2) {
                }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return all;
    }

    /**
     * Dispatches the command strings that Build set on the buttons.
     */
    private class AL implements ActionListener{
        @Override
        public void actionPerformed(ActionEvent e){
            String command = e.getActionCommand();

            if(command.equals("export")){
                // Export does nothing until a ticket has been chosen.
                if(iSelectedTicket != null){
                    exportTicket();
                }
            }else if(command.equals("settings")){
                GetTicket();
            }else if(command.equals("nofts")){
		if(iFileTypePanel != null)
		    iFileTypePanel.DeSelectAll();
            }else if(command.equals("allfts")){
		if(iFileTypePanel != null)
		    iFileTypePanel.SelectAll();
	    }
	}
    }

    /**
     * Saves a copy of the chosen ticket under a name from the save-as dialog. Show returns the
     * name and a job reference; a null name means cancelled. The permission check runs before
     * saving, and the full name combines the chosen job id (or null), the task name and the new
     * name.
     */
    private void exportTicket(){
        try {
            Object[] args = null;
            if (iJob != null) {
                args = new Object[5];
                args[0] = iJob.getName();
                args[2] = BG_TJFRef.sTypeJF;
                args[3] = iJob.getJID();
                args[1] = iJob.getUrl();
            }
            BG_TJFRef ref = new BG_TJFRef(args);
            Window w = SwingUtilities.getWindowAncestor(this);
            TGFS_TTicketSaveAsDialog2 dialog = new TGFS_TTicketSaveAsDialog2(w, ref, "");

            Object[] saveResult = dialog.Show();
            dialog.dispose();

            String ticketName = null;

            BG_TJFRef dlgRef = null;
            ticketName = (String)saveResult[0];
            dlgRef = (BG_TJFRef)saveResult[1];

            if (ticketName != null) {
                if (!BG_TPerm.UAR("tgf.ticket.ops"))
                    throw new BG_EUARException("tgf.ticket.ops");
                String taskName = iSelectedTicket.TaskName();
                String fullName = TGFS_TTicket.MakeFullTicketName((dlgRef != null ? dlgRef.GetJID() : null), taskName, ticketName);
                TGFS_TTicket.SaveTicket(iSelectedTicket, fullName);
	    }
	} catch(BG_EUARException e) {
	    // Permission failures get their own message; any other error is printed and shown as an
	    // export error.
	    BG_EUARException.Msg(this, e);
        } catch (Throwable e) {
            e.printStackTrace();
            Msg.error(this, Loc.translate("hf.err.EXPORTTIC", e.toString()));
        }
    }


}
