/*
 * Edits the parameters of a job-selection workflow node through a Swing form backed by one shared
 * option table. setWFNode copies the node's Mode, JobName, OrderID, SubOrderID and Filter into the
 * TGF_TOptionsAdapter, the widgets read and write that table, and notifyOK writes the values back
 * to the node. The widgets are built once, on the first setWFNode call, and reused for every later
 * node. A radio group picks the mode, and a parameter manager reveals the order, name or filter
 * box for the current Mode value, re-evaluated on every option change.
 */
package com.dorviza.wf.ui.plugin.param;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TInsetablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TTitledContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TOverlayLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TSelectionDialog;
import com.ralletor.bg.core.server.ui.pilot2.jobs.filters.PL_TJobOverviewFilter;
import com.ralletor.bg.core.server.ui.tgc.TGC_TPredicateEditor;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterRevealer;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionsAdapter;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.ui.plugin.model.WFE_TBSSelectJob;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

/** Parameter panel to configure a WFE_TBSSelectJob node */
public class WFE_TBSSelectJobPanel extends WFE_TBSAbstractParamPanel
{
    /**
     * Node being edited; replaced on each setWFNode call and the target that notifyOK writes into.
     */
    private WFE_TBSSelectJob        iNode;
    /**
     * Option table keyed by Mode, JobName, OrderID, SubOrderID and Filter; every widget, revealer
     * and Select handler is bound to it, so it is created first in initialize.
     */
    private TGF_TOptionsAdapter     iModel;

    /**
     * Template-name model shared by the three text fields and the predicate templates; it is an
     * empty SN_TModel when no template names could be created.
     */
    private SN_TModel               iTemplateModel;
    private TGC_TParameterManager   iParameterManager;
    /**
     * Guards the one-time build of the widgets; stays false until initialize has returned.
     */
    private boolean                 iInitialized;

    private TGC_TRadioGroup2        iMode;
    private TGC_TTemplateTextField  iJobName;
    private TGC_TTemplateTextField  iOrderID;
    private TGC_TTemplateTextField  iSubOrderID;
    private TGC_TPredicateEditor    iPredicate;

    /**
     * Builds the form on first use, then loads the node's five values into the option table and
     * pushes them into the widgets through update. The cast requires a WFE_TBSSelectJob node.
     */
    @Override
    public void setWFNode(WFE_TWFNode aNode)
    {
        super.setWFNode(aNode);

        if (!iInitialized)
        {
            initialize();
            // Set only after initialize returns, so if initialize throws (for example from
            // getTemplates), the next setWFNode call tries the build again.
            iInitialized = true;
        }

        this.iNode = (WFE_TBSSelectJob)aNode;

        // Hashtable rejects null values, so each getter below must return non-null or put throws
        // NullPointerException.
        Hashtable options = new Hashtable();

        options.put("Mode", this.iNode.getMode());
        options.put("JobName", this.iNode.getJobName());
        options.put("OrderID", this.iNode.getOrderID());
        options.put("SubOrderID", this.iNode.getSubOrderID());
        options.put("Filter", this.iNode.getFilter());
        
        // The widgets do not see the new table until update refreshes them on the next line.
        this.iModel.setOptions(options);
        
        update();
    }
    
    /**
     * Copies the edited values back to the node. The casts expect Strings for Mode and the three
     * text options and a BG_IPredicate for Filter. It returns true in every case, so OK is never
     * vetoed here.
     */
    public boolean notifyOK()
    {
        this.iNode.setMode((String)this.iModel.getOption("Mode"));
        this.iNode.setJobName((String)this.iModel.getOption("JobName"));
        this.iNode.setOrderID((String)this.iModel.getOption("OrderID"));
        this.iNode.setSubOrderID((String)this.iModel.getOption("SubOrderID"));
        this.iNode.setFilter((BG_IPredicate)this.iModel.getOption("Filter"));

        return true;
    }

    
    /**
     * Edits live only in the option table until notifyOK, so there is nothing to revert on cancel.
     */
    public boolean notifyCancel()
    {
        return true;
    }

    
    public void dispose()
    {
    }
    
    /**
     * Builds every widget once and binds each to iModel by option key, so the key strings here
     * must match those used in setWFNode, notifyOK and the handlers.
     */
    private void initialize()
    {
        this.iModel = new TGF_TOptionsAdapter(new Hashtable());

        T_TName names = null;

        // A failure to build template names is only printed; the fields then fall back to an empty
        // SN_TModel.
        try
        {
            names = createTemplateNames();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (names == null)
            this.iTemplateModel = new SN_TModel();
        else
            this.iTemplateModel = new SN_TModel(names);

        // Radio values are the strings stored under Mode and must match the revealer values
        // further down. Button indices 0, 1 and 2 used in the layout follow this order: name,
        // order, filter.
        String[] values = new String[] { "name", "order", "filter" };
        String[] texts = new String[]
                { Loc.translate("wfui.selectjob.mode.jobname"),
                  Loc.translate("wfui.selectjob.mode.order"),
                  Loc.translate("wfui.selectjob.mode.filter")
                };
        
        this.iMode = new TGC_TRadioGroup2(this.iModel, "Mode", values, texts);

        this.iJobName = new TGC_TTemplateTextField(this.iModel, "JobName", this.iTemplateModel);
        this.iJobName.setSupportedSchemes(new String[] { "xpath:", "jsonpath:" });
        this.iJobName.installXPathEditor();
        this.iJobName.installJsonPathEditor();

        // Each text field gets its own Select button, and the handler remembers which option that
        // button belongs to.
        JButton jobSel = createSelectJobButton("JobName");
        this.iJobName.getScrollPane().addButton(jobSel);
        this.iJobName.setColumns(25);
        
        this.iOrderID = new TGC_TTemplateTextField(this.iModel, "OrderID", this.iTemplateModel);
        this.iOrderID.setSupportedSchemes(new String[] { "xpath:", "jsonpath:" });
        this.iOrderID.installXPathEditor();
        this.iOrderID.installJsonPathEditor();

        jobSel = createSelectJobButton("OrderID");
        this.iOrderID.getScrollPane().addButton(jobSel);
        this.iOrderID.setColumns(25);
        
        this.iSubOrderID = new TGC_TTemplateTextField(this.iModel, "SubOrderID", this.iTemplateModel);
        this.iSubOrderID.setSupportedSchemes(new String[] { "xpath:", "jsonpath:" });
        this.iSubOrderID.installXPathEditor();
        this.iSubOrderID.installJsonPathEditor();

        jobSel = createSelectJobButton("SubOrderID");
        this.iSubOrderID.getScrollPane().addButton(jobSel);
        this.iSubOrderID.setColumns(25);
        
        // The Filter editor is offered the job-overview filter relationships and the templates
        // bound to iTemplateModel.
        this.iPredicate = new TGC_TPredicateEditor(this.iModel, "Filter");
        this.iPredicate.setRootVisible(true);
        this.iPredicate.setRelationships(getRelationships());
        this.iPredicate.setTemplates(getTemplates());

        BG_TTitledContainer titledContainer = 
            new BG_TTitledContainer(
                   Loc.translate("wfui.selectjob.selectjobspredicate.title"), 
                   this.iPredicate.getScrollPane());
        
        TGC_TParameterGroup group = new TGC_TParameterGroup(true);
        
        BG_TPageBox box1 = new BG_TPageBox();
        TGC_TParameterContainer container;
        container = new TGC_TParameterContainer(group, this.iOrderID.getScrollPane(), Loc.translate("wfui.selectjob.orderid"), true);
        box1.add(container);
        
        container = new TGC_TParameterContainer(group, this.iSubOrderID.getScrollPane(), Loc.translate("wfui.selectjob.suborderid"), true);
        box1.add(container);

        BG_TPageBox box2 = new BG_TPageBox();
        container = new TGC_TParameterContainer(group, this.iJobName.getScrollPane(), Loc.translate("wfui.selectjob.jobname"), true);
        box2.add(container);
        
        BG_TPageBox box3 = new BG_TPageBox();
        box3.add(titledContainer, "Both");

        // The three mode boxes share one area in an overlay layout, and the parameter manager
        // reveals them by Mode. The 160-unit strut, converted to pixels, keeps that area from
        // collapsing to the height of a short box.
        BG_TInsetablePanel orderPanel = new BG_TInsetablePanel();
        orderPanel.setLayout(new BG_TOverlayLayout());
        orderPanel.add(box1);
        orderPanel.add(box2);
        orderPanel.add(box3);
        orderPanel.add(Box.createVerticalStrut(BG_TSwingUtilities.toPixels(160)));

        // Radio buttons 1 (order) and 2 (filter) go in borderless, untitled containers directly
        // under the titled first one, so the three read as one group.
        container = new TGC_TParameterContainer(group, this.iMode.getRadioButtons()[1]);
        container.setBorder(TGC_TParameterContainer.NO_BORDER);

        TGC_TParameterContainer container2 = new TGC_TParameterContainer(group, this.iMode.getRadioButtons()[2]);
        container2.setBorder(TGC_TParameterContainer.NO_BORDER);

        setLayout(new BG_TPageBoxLayout());
        // Button 0 (name) carries the section title.
        add(new TGC_TParameterContainer(group, this.iMode.getRadioButtons()[0], Loc.translate("wfui.selectjob.selectjob")));
        add(container);
        add(container2);
        add(Box.createVerticalStrut(23));
        add(orderPanel, "Both");
        
        // Each revealer ties one box to one Mode value: box1 to "order", box2 to "name" and box3
        // to "filter".
        this.iParameterManager = new TGC_TParameterManager();
        this.iParameterManager.addRevealer(box1, new TGC_TParameterRevealer(this.iModel, "Mode", "order"));
        this.iParameterManager.addRevealer(box2, new TGC_TParameterRevealer(this.iModel, "Mode", "name"));
        this.iParameterManager.addRevealer(box3, new TGC_TParameterRevealer(this.iModel, "Mode", "filter"));

        // Any option change re-evaluates the revealers, so switching the radio button swaps the
        // visible box immediately.
        this.iModel.addOptionChangeListener(new OptionChangeHandler());
    }
    
    /**
     * Pushes the table values into every widget, refreshes the workflow inputs offered by the
     * three text fields, then reapplies box visibility. It runs after every node load.
     */
    private void update()
    {
        this.iMode.update();
        this.iJobName.update();
        this.iOrderID.update();
        this.iSubOrderID.update();
        this.iPredicate.update();

        this.iJobName.setInputs(getSWFTModel().getInputs());
        this.iOrderID.setInputs(getSWFTModel().getInputs());
        this.iSubOrderID.setInputs(getSWFTModel().getInputs());

        this.iParameterManager.update();
    }

    private JButton createSelectJobButton(String option)
    {
        JButton button = new JButton(Loc.translate("wfui.selectjob.select"));
        button.setUI(new BG_TTextFieldButtonUI());
        button.addActionListener(new SelectJobHandler(option));
        
        return button;
    }
    
    private BG_TRelationship[] getRelationships()
    {
        return PL_TJobOverviewFilter.getRelationships();
    }
    
    /**
     * Copies the filter template list into an array and binds it to iTemplateModel. Any failure is
     * rethrown unchecked, which aborts initialize.
     */
    private BG_TTemplate[] getTemplates()
    {
        try
        {
            List templates = PL_TJobOverviewFilter.getTemplates();

            BG_TTemplate[] array = new BG_TTemplate[templates.size()];

            templates.toArray(array);

            return TGC_TPredicateEditor.withTemplateModel(array, this.iTemplateModel);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Action for one Select button; iOptionName names the option whose button was pressed.
     */
    private class SelectJobHandler implements ActionListener
    {
        private String iOptionName;

        public SelectJobHandler(String option)
        {
            this.iOptionName = option;
        }
        
        public void actionPerformed(ActionEvent e)
        {
            PL_TJobElement jobElement = selectJob();

            // Nothing changes if the dialog returns no job or the job has no wrapper, which
            // updateOrder reads from.
            if ((jobElement == null) || (jobElement.GetWrapper() == null))
                return;
            
            // Both order buttons fill OrderID and SubOrderID together; for example, pressing
            // Select beside SubOrderID also overwrites OrderID.
            if ("JobName".equals(iOptionName))
                updateJobName(jobElement);
            else if ("OrderID".equals(iOptionName) || "SubOrderID".equals(iOptionName))
                updateOrder(jobElement);
        }

        /**
         * Opens the job chooser, parented on this panel's window, and reads the selection after
         * showDialog returns; a null result is handled by the caller.
         */
        private PL_TJobElement selectJob()
        {
            Window parent = SwingUtilities.windowForComponent(WFE_TBSSelectJobPanel.this);
            
            PL_TSelectionDialog dialog =
                new PL_TSelectionDialog(parent, Loc.translate("wfui.selectjob.select.title"));

            dialog.showDialog();

            return dialog.GetSelectedJob();
        }

        private void updateJobName(PL_TJobElement element)
        {
            String name = element.getName();
         
            // A job without a name clears the field instead of storing null.
            if (name == null)
                name = "";

            iModel.setOption("JobName", name);
            iJobName.update();
        }

        private void updateOrder(PL_TJobElement element)
        {
            String orderID = element.GetWrapper().getOrderId();
            String subOrderID = element.GetWrapper().getSubOrderId();

            // Missing IDs are stored as empty strings, so the fields show blank rather than a
            // stale value.
            if (orderID == null)
                orderID = "";
            
            if (subOrderID == null)
                subOrderID = "";
            
            iModel.setOption("OrderID", orderID);
            iModel.setOption("SubOrderID", subOrderID);

            // Only the two order fields are refreshed, because only their options changed.
            iOrderID.update();
            iSubOrderID.update();
        }
    };
    
    private class OptionChangeHandler implements TGF_IOptionChangeListener
    {
        public void optionChange(TGF_TOptionChangeEvent e)
        {
            iParameterManager.update();
        }
    }
}
