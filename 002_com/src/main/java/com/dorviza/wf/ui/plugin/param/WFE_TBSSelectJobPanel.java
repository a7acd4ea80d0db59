/*
 * Edits a select-job workflow node through a string-keyed option table that the mode radio group
 * and three template text fields read and write. setWFNode builds the widgets on its first call,
 * copies the node's mode, job name, order ID and sub-order ID into the table, and then refreshes
 * the widgets. notifyOK copies the table back onto the node. The "UseJobName" option decides what
 * a parameter manager reveals: the job name field when it is TRUE, the order and sub-order fields
 * when it is FALSE, and this is re-checked on each option change. setWFNode must run before
 * notifyOK, because the node and the table are only set there.
 */
package com.dorviza.wf.ui.plugin.param;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldButtonUI;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TSelectionDialog;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterRevealer;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionsAdapter;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.ui.plugin.model.WFE_TBSSelectJob;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class WFE_TBSSelectJobPanel
        extends WFE_TBSAbstractParamPanel {
    /**
     * Backing store for every widget, reached through the TGF_TOptionsAdapter. Its keys are
     * "UseJobName" (Boolean), "JobName", "OrderID" and "SubOrderID" (String). Hashtable rejects
     * null values, so a put of null throws NullPointerException.
     */
    private Hashtable<String, Object> iOptions;
    private SN_TModel iTemplateModel;
    /**
     * Makes initialize() run only on the first setWFNode call. Later calls reuse the same widgets
     * and table and only reload their values.
     */
    private boolean mInitialized = false;
    private WFE_TBSSelectJob iSelectJob;
    private TGC_TParameterManager iParameterManager;
    private TGC_TRadioGroup2 iSelectJobMode;
    private TGC_TTemplateTextField iJobName;
    private TGC_TTemplateTextField iOrderID;
    private TGC_TTemplateTextField iSubOrderID;

    public WFE_TBSSelectJobPanel() {
    }
    
    public void setWFNode(WFE_TWFNode value) {
        super.setWFNode(value);

        if (!mInitialized) {
            initialize();
            mInitialized = true;
        }

        // The cast expects a WFE_TBSSelectJob; any other node type throws ClassCastException here,
        // after the widgets have already been built.
        iSelectJob = (WFE_TBSSelectJob) value;
        
        // Stored as a Boolean so that it equals the radio group's values and the revealers'
        // Boolean.TRUE and Boolean.FALSE.
        iOptions.put("UseJobName", iSelectJob.isJobNameUsed() ? Boolean.TRUE : Boolean.FALSE);
        iOptions.put("JobName", iSelectJob.getJobName());
        iOptions.put("OrderID", iSelectJob.getOrderID());
        iOptions.put("SubOrderID", iSelectJob.getSubOrderID());
        
        
        // Runs after the table is filled, so the widgets and the revealed rows show the new node's
        // values.
        update();
    }
    
    
    public boolean notifyOK() {
        // A missing or non-Boolean value counts as false, so the node is left in order mode.
        iSelectJob.setJobNameUsed(Boolean.TRUE.equals(iOptions.get("UseJobName")));
        
        // All three strings are written whatever the mode is, so the values of the hidden mode are
        // kept on the node too.
        iSelectJob.setJobName((String) iOptions.get("JobName"));
        iSelectJob.setOrderID((String) iOptions.get("OrderID"));
        iSelectJob.setSubOrderID((String) iOptions.get("SubOrderID"));
        
        return true;
    }

    public boolean notifyCancel() {
        return true;
    }

    public void dispose() {
    }

    
    private void initialize() {
        final TGF_TOptionsAdapter tOptions;
        TGC_TParameterBox radioButtonBox;
        TGC_TParameterContainer trc1;
        TGC_TParameterContainer trc2;
        TGC_TParameterContainer trc3;
        TGC_TParameterContainer tpc;
        JPanel pg;
        
        iOptions = new Hashtable<String, Object>();
        tOptions = new TGF_TOptionsAdapter(iOptions);

        // If CreateTName throws, the stack trace is printed and tName stays null, so the template
        // model falls back to its no-argument constructor.
        T_TName tName = null;
        try {
            tName = CreateTName();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (tName == null) {
            iTemplateModel = new SN_TModel();
        } else {
            iTemplateModel = new SN_TModel(tName);
        }
        
        
        
        // Values and labels pair up by index: button 0 stores TRUE (job name mode) and button 1
        // stores FALSE (order mode).
        iSelectJobMode = new TGC_TRadioGroup2(tOptions, "UseJobName",
                new Object[] {Boolean.TRUE, Boolean.FALSE},
                new String[] {Loc.translate("wfui.selectjob.mode.jobname"), 
                    Loc.translate("wfui.selectjob.mode.order")});
        
        radioButtonBox = new TGC_TParameterBox();
        radioButtonBox.add(iSelectJobMode.GetRadioButtons()[0]);
        radioButtonBox.add(iSelectJobMode.GetRadioButtons()[1]);
        
        // Each text field is bound to its own table key, accepts "xpath:" and "jsonpath:" scheme
        // prefixes with their editors, and gets its own select button. The three buttons behave
        // the same, because the handler looks at the mode and not at the field.
        iJobName = new TGC_TTemplateTextField(tOptions, "JobName", iTemplateModel);
        iJobName.setSupportedSchemes(new String[]{"xpath:","jsonpath:"});
        iJobName.installXPathEditor();
        iJobName.installJsonPathEditor();
        iJobName.getScrollPane().addButton(createSelectJobButton());
        iJobName.setColumns(25);

        iOrderID = new TGC_TTemplateTextField(tOptions, "OrderID", iTemplateModel);
        iOrderID.setSupportedSchemes(new String[]{"xpath:","jsonpath:"});
        iOrderID.installXPathEditor();
        iOrderID.installJsonPathEditor();
        iOrderID.getScrollPane().addButton(createSelectJobButton());
        iOrderID.setColumns(25);
        
        iSubOrderID = new TGC_TTemplateTextField(tOptions, "SubOrderID", iTemplateModel);
        iSubOrderID.setSupportedSchemes(new String[]{"xpath:","jsonpath:"});
        iSubOrderID.installXPathEditor();
        iSubOrderID.installJsonPathEditor();
        iSubOrderID.getScrollPane().addButton(createSelectJobButton());
        iSubOrderID.setColumns(25);
        
        TGC_TParameterGroup grp = new TGC_TParameterGroup(true);
        
        trc1 = new TGC_TParameterContainer(grp, radioButtonBox,
                Loc.translate("wfui.selectjob.selectjob"));
        
        trc2 = new TGC_TParameterContainer(grp, iJobName.GetScrollPane(),
                Loc.translate("wfui.selectjob.jobname"),
                true);
        
        trc3 = new TGC_TParameterContainer(grp, iOrderID.GetScrollPane(),
                Loc.translate("wfui.selectjob.orderid"),
                true);
        
        tpc = new TGC_TParameterContainer(grp, iSubOrderID.GetScrollPane(),
                Loc.translate("wfui.selectjob.suborderid"),
                true);

        // pg stacks the order, sub-order and job name rows. Only one mode's rows are revealed at a
        // time.
        pg = new JPanel();
        pg.setOpaque(false);
        pg.setLayout(new BoxLayout(pg, BoxLayout.PAGE_AXIS));
        pg.add(trc3);
        pg.add(tpc);
        
        // Measured while pg holds only the order and sub-order rows, before the job name row is
        // added.
        final Dimension prefSize = pg.getPreferredSize();
        
        pg.add(trc2);

        // Fixes pg's minimum, preferred and maximum height to that two-row measurement, so its
        // height does not depend on the job name row. Its width can still grow without bound.
        pg.setMinimumSize(prefSize);
        pg.setPreferredSize(prefSize);
        pg.setMaximumSize(new Dimension(Integer.MAX_VALUE, prefSize.height));
                
        setLayout(new BG_TPageBoxLayout());
        add(trc1);
        add(pg);
        
        iParameterManager = new TGC_TParameterManager();
        // The job name row shows when UseJobName is TRUE; the order and sub-order rows show when
        // it is FALSE.
        iParameterManager.addRevealer(trc2,
                new TGC_TParameterRevealer(tOptions, "UseJobName", Boolean.TRUE));
        iParameterManager.addRevealer(trc3,
                new TGC_TParameterRevealer(tOptions, "UseJobName", Boolean.FALSE));
        iParameterManager.addRevealer(tpc,
                new TGC_TParameterRevealer(tOptions, "UseJobName", Boolean.FALSE));
        
        // Any change made through the adapter re-evaluates the revealers, so the rows swap as soon
        // as the radio selection changes.
        tOptions.addOptionChangeListener(new OptionChangeHandler());
    }
    
    /**
     * Reloads the widgets from the table and gives each field the model's current inputs. The
     * parameter manager runs last, so visibility follows the freshly loaded mode.
     */
    private void update() {
        iSelectJobMode.update();
        iJobName.update();
        iOrderID.update();
        iSubOrderID.update();
        
        iJobName.setInputs(getSWFTModel().getInputs());
        iOrderID.setInputs(getSWFTModel().getInputs());
        iSubOrderID.setInputs(getSWFTModel().getInputs());
        
        iParameterManager.update();
    }
    
    /**
     * Returns a new button on each call, one per text field, each with its own SelectJobHandler.
     */
    private JButton createSelectJobButton() {
        JButton btn;
        btn = new JButton(Loc.translate("wfui.selectjob.select"));
        btn.setUI(new BG_TTextFieldButtonUI());
        btn.addActionListener(new SelectJobHandler());
        return btn;
    }
    
    
    /**
     * Opens the job selection dialog and copies the chosen job into the table for the current
     * mode, then refreshes the affected fields.
     */
    private class SelectJobHandler implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            final Window parentWindow = SwingUtilities.windowForComponent(WFE_TBSSelectJobPanel.this);
            PL_TSelectionDialog dialog;
            PL_TJobElement jElement;
            Object mode;
            String strName;
            
            dialog = new PL_TSelectionDialog(parentWindow, Loc.translate("wfui.selectjob.select.title"));
            
            if (dialog != null) {
                dialog.showDialog();
                
                jElement = dialog.GetSelectedJob();
                
                // Nothing changes if the dialog returns no job or the job has no wrapper.
                if ((jElement != null) && (jElement.GetWrapper() != null)) {
                    mode = iOptions.get("UseJobName");
                    
                    // The mode is read from the table, not from the button that was pressed. For
                    // example, in order mode the job name field's button still fills the order and
                    // sub-order IDs.
                    if (Boolean.TRUE.equals(mode)) {
                        strName = jElement.getName();
                        if (strName != null) {
                            iOptions.put("JobName", strName);
                        } else {
                            iOptions.put("JobName", "");
                        }
                        // A direct Hashtable put notifies no one, so the field must be refreshed
                        // explicitly to show the new value.
                        iJobName.update();
                    } else {
                        strName = jElement.GetWrapper().getOrderId();
                        if (strName != null) {
                            iOptions.put("OrderID", strName);
                        } else {
                            iOptions.put("OrderID", "");
                        }
                        iOrderID.update();
                        
                        strName = jElement.GetWrapper().getSubOrderId();
                        if (strName != null) {
                            iOptions.put("SubOrderID", strName);
                        } else {
                            iOptions.put("SubOrderID", "");
                        }
                        iSubOrderID.update();
                    }
                }
            }
        }
    }
    
    
    /**
     * Re-runs the revealers on each option change, keeping the visible rows in step with
     * UseJobName.
     */
    private class OptionChangeHandler implements TGF_IOptionChangeListener {
        public void optionChange(TGF_TOptionChangeEvent event) {
            iParameterManager.update();
        }
    }
    
    
}
