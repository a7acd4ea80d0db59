/*
 * Builds the output settings panel for approval jobs, with three parts: the inherited
 * configuration group, an extra group (basic settings, media saving, ink laydown order,
 * delete-input checkbox) and a CMS group (spot colour conversion combo above a colour-management
 * panel). The constructor creates every control, binding each combo to an options-model key, and
 * then lays them out. update() lays out again and, for the current device, reads that device's
 * queue settings. A key present in the queue fixes its combo to the queue's value and disables it.
 * Otherwise the combo shows the model's value and stays editable. Two listeners write the
 * delete-input choice back to the model and tie the spot conversion choice to the
 * colour-management panel.
 */
package com.ralletor.bg.core.proof.fripapproval.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOutputPanel;
import com.ralletor.bg.core.proof.flexproof.panel.FlexProof_TColorManPanel;
import com.ralletor.bg.core.proof.fripproof.panel.FRPProof_IOptionsModel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFripInfo;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Panel for Fripoutput Output properties
 */
public class FRPApproval_TExpOutputPanel extends FRPGen_TExpOutputPanel implements FRPApproval_IOutputPanel
{
    private FRPApproval_TBasicGroup iBasic;   
    private JCheckBox iDeleteInput;
    private BG_TGroup iApprovalSpecificGroup, iApprovalExtraGroup;

    /**
     * The laydown option texts also serve as selection values: update() selects items by these
     * exact strings and maps queue values "yes"/"no" to sLayOption2/sLayOption1, so editing a text
     * changes what update() can match.
     */
    private final static String sLayOption1 = "Keep the ink order";
    private final static String sLayOption2 = "Invert the ink order";
    private final static String sLayOption3 = "Process inks first";
    private final static String sLayOption4 = "Inks using White donor first";
    private final static String sLayOption5 = "Inks using White donor last";
    private final static String sLayOption6 = "Inks using Opaque donors first";
    private final static String sLayOption7 = "Inks using Opaque donors last";

    /**
     * Holds the same seven constants, in the same order, as the Vector built in the constructor;
     * the two lists must stay in step when an option is added.
     */
    private static String[] iLaydownOptionUIitems = {sLayOption1, sLayOption2, sLayOption3, sLayOption4, sLayOption5, sLayOption6, sLayOption7};
    private TGC_TComboBox iLaydownOptionCombo;
    private JLabel iLaydownOptionLab;

    private FlexProof_TColorManPanel iColorManPanel;

    private TGC_TComboBox iMediaSavingCombo;
    private JLabel iMediaSavingLab;
    /**
     * The first entry, sOptimize, is the fallback selection in update() when the stored
     * media-saving value is empty or cannot be read.
     */
    private final static String sOptimize = "Do not optimize media";
    private final static String sDoNotOptimize = "Optimize media";
    private final static String sOptimizeWithRecipe = "Optimize media keeping recipe order";
    private static String[] iMediaSavingUIitems = {sOptimize, sDoNotOptimize, sOptimizeWithRecipe};

    private TGC_TComboBox iSpotColConvOptCombo;
    private JLabel iSpotColConvOptLab;
    /**
     * sError is the fallback spot conversion value and also the selection onSpotConvModified tests
     * to force the colour-management panel to "No CMS".
     */
    private final static String sError = "No CMS (error out on colors not defined as recipe)";
    private final static String sUseCms = "CMS on CMYK and on colors not defined as recipe";
    private final static String sUseCmsOnlyOnCmyk = "CMS only on CMYK (error out on colors not defined as recipe)";
    private static String[] iSpotColConvOptUIitems = {sError, sUseCms, sUseCmsOnlyOnCmyk};

    /**
     * Constructor
     * @param aModel Options Model
     */
    public FRPApproval_TExpOutputPanel(FRPApproval_TExpOptionsModel aModel)
    {
        // The parent constructor runs first, so inherited members such as iConfigurationGroup
        // exist before they are hidden or placed below.
        super(aModel);

        iOptionsModel = aModel;

        // All controls must be created before layoutonpanel() at the end of the constructor, which
        // adds each of them to a group.
        iDeleteInput = new JCheckBox(Loc.translate("frpapproval.output.caption.DeleteInputFile"));
        iDeleteInput.addChangeListener(new DeleteListener());

        iConfigurationGroup.setVisibleOutputGroup(false);

        iBasic = new FRPApproval_TBasicGroup(aModel);
  
        iApprovalSpecificGroup = new BG_TGroup(Loc.translate("frpapproval.output.caption.CMSOPTIONS"));
        iApprovalExtraGroup = new BG_TGroup(Loc.translate("frpapproval.output.caption.APPROVALSPECIFIC"));
        
        // Each combo receives its options-model key, a Vector of values and the matching UI array;
        // both are filled from the same constants in the same order.
        Vector optionStrings = new Vector(7);
        optionStrings.addElement(sLayOption1);
        optionStrings.addElement(sLayOption2);
        optionStrings.addElement(sLayOption3);
        optionStrings.addElement(sLayOption4);
        optionStrings.addElement(sLayOption5);
        optionStrings.addElement(sLayOption6);
        optionStrings.addElement(sLayOption7);

        iLaydownOptionCombo = new TGC_TComboBox(iOptionsModel,
                                "InvertLaydownOrder",
                                optionStrings, iLaydownOptionUIitems);
        iLaydownOptionCombo.getPreferredSize();

        iLaydownOptionLab = new JLabel(Loc.translate("frpapproval.output.caption.INVERTLAYDOWN"), SwingConstants.LEFT);

        optionStrings = new Vector(3);
        optionStrings.addElement(sOptimize);
        optionStrings.addElement(sDoNotOptimize);
        optionStrings.addElement(sOptimizeWithRecipe);

        iMediaSavingCombo = new TGC_TComboBox(iOptionsModel,
                                "MediaSaving",
                                optionStrings, iMediaSavingUIitems);
        iMediaSavingCombo.getPreferredSize();

        iMediaSavingLab = new JLabel(Loc.translate("frpapproval.output.caption.MEDIASAVING"), SwingConstants.LEFT);

        optionStrings = new Vector(3);
        optionStrings.addElement(sError);
        optionStrings.addElement(sUseCms);
        optionStrings.addElement(sUseCmsOnlyOnCmyk);

        iSpotColConvOptCombo = new TGC_TComboBox(iOptionsModel,
                                "SpotColConvOpt",
                                optionStrings, iSpotColConvOptUIitems);
        iSpotColConvOptCombo.getPreferredSize();
        
        // Selecting a spot conversion value runs onSpotConvModified, which enables or disables the
        // colour-management panel to match.
        SpotConvChangeListener listener = new SpotConvChangeListener();
        iSpotColConvOptCombo.addActionListener(listener);
        
        iSpotColConvOptLab = new JLabel(Loc.translate("frpapproval.output.caption.SPOTCONV"), SwingConstants.LEFT);
        
        // The options model is also a FRPProof_IOptionsModel (FRPApproval_TExpOptionsModel is).
        iColorManPanel = new FlexProof_TColorManPanel((FRPProof_IOptionsModel) iOptionsModel);
        iColorManPanel.ignorePropertyChangeEvent("Conf");
        
        layoutonpanel();
    }

    /**
     * Layout the panel
     */
    private void layoutonpanel()
    {
        // Clearing the panel first lets update() call this method again without adding the same
        // components a second time.
        removeAll();

        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);
        // One constraints object is reused for every component, so any field not reset carries
        // over; the insets (5,5,0,5) set for the extra group also apply to the specific group and
        // both dummy labels.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 10.0;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        gbl.addLayoutComponent(iConfigurationGroup,constraints);
        add(iConfigurationGroup);
        
        // The extra group's contents are laid out before the group is placed at column 1, row 0,
        // beside the configuration group.
        layoutApprovalExtraPanel();
        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weighty = 2.0;
        constraints.insets = new Insets(5, 5, 0, 5);
        gbl.setConstraints(iApprovalExtraGroup, constraints);
        add(iApprovalExtraGroup,constraints);
        
        // The CMS group goes below the configuration group at row 1 and spans three rows. It also
        // keeps weighty 2.0 from the extra group.
        layoutApprovalSpecificPanel();
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.weightx = 10.0;
        constraints.gridheight = 3;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        gbl.addLayoutComponent(iApprovalSpecificGroup,constraints);
        add(iApprovalSpecificGroup);

        // These empty labels take vertical weight (5.0 in column 0, 10.0 in column 1) in row 2, so
        // extra height goes to them and the groups stay pushed to the top.
        JLabel colorManDummyLabel = new JLabel();
        JLabel dummyLabel = new JLabel();
            
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.weightx = 0.0;
        constraints.weighty = 5.0;
        constraints.fill = GridBagConstraints.VERTICAL;
        gbl.addLayoutComponent(colorManDummyLabel,constraints);
        add(colorManDummyLabel);

        constraints.gridx = 1;
        constraints.gridy = 2;
        constraints.weightx = 0.0;
        constraints.weighty = 10.0;
        constraints.fill = GridBagConstraints.VERTICAL;
        gbl.addLayoutComponent(dummyLabel,constraints);
        add(dummyLabel);

        TGFS_TDBG.Type(2, " FRPApproval_TExpOutputPanel: Construction done.");
    }

    /**
     * Layout the approval specific (CMS options) panel
     */
    private void layoutApprovalSpecificPanel()
    {
        // Two-column grid: the spot conversion label sits at column 0 with no stretch, and the
        // combo sits at column 1 with weightx 10 so it takes the spare width.
        GridBagLayout gbl = new GridBagLayout();
        iApprovalSpecificGroup.setLayout(gbl);
        GridBagConstraints constraints = new GridBagConstraints();
       
        constraints.gridx = 0;
        constraints.gridwidth = 1;
        constraints.weightx = 0.0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.insets = new Insets(0, 5, 0, 0);
        constraints.gridy = 0;
        gbl.setConstraints(iSpotColConvOptLab, constraints);
        iApprovalSpecificGroup.add(iSpotColConvOptLab, constraints);

        constraints.gridx = 1;
        constraints.insets = new Insets(0, 5, 0, 5);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.weightx = 10.0;
        constraints.gridy = 0;
        gbl.setConstraints(iSpotColConvOptCombo, constraints);
        iApprovalSpecificGroup.add(iSpotColConvOptCombo, constraints);

        // The colour-management panel fills row 1 across both columns; it keeps the (0,5,0,5)
        // insets set for the combo.
        constraints.gridx = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 10.0;    
        constraints.gridy = 1;
        constraints.gridwidth = 2;
        gbl.setConstraints(iColorManPanel, constraints);
        iApprovalSpecificGroup.add(iColorManPanel, constraints);
    }
    
    /**
     * Layout the Extra Addons Panel
     */
    private void layoutApprovalExtraPanel()
    {
        // Four rows: basic group (both columns), media-saving label and combo, laydown label and
        // combo, delete-input checkbox (both columns).
        GridBagLayout gbl = new GridBagLayout();
        iApprovalExtraGroup.setLayout(gbl);
        GridBagConstraints constraints = new GridBagConstraints();
           
        constraints.gridx = 0;
        constraints.gridwidth = 2;
        constraints.weightx = 5.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.insets = new Insets(0, 5, 0, 0);
        constraints.gridy = 0;
        gbl.setConstraints(iBasic, constraints);
        iApprovalExtraGroup.add(iBasic, constraints);

        constraints.gridx = 0;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(0, 5, 0, 5);
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.weightx = 10.0;
        constraints.gridy = 1;
        gbl.setConstraints(iMediaSavingLab, constraints);
        iApprovalExtraGroup.add(iMediaSavingLab, constraints);

        // The combos get a top inset of 5 where their labels get 0; this sets the vertical spacing
        // between rows.
        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.insets = new Insets(5, 5, 0, 5);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 10.0;
        gbl.setConstraints(iMediaSavingCombo, constraints);
        iApprovalExtraGroup.add(iMediaSavingCombo, constraints);

        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(0, 5, 0, 5);
        constraints.weightx = 10.0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        gbl.setConstraints(iLaydownOptionLab, constraints);
        iApprovalExtraGroup.add(iLaydownOptionLab, constraints);

        constraints.gridx = 1;
        constraints.gridy = 2;
        constraints.insets = new Insets(5, 5, 0, 5);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 10.0;
        gbl.setConstraints(iLaydownOptionCombo, constraints);
        iApprovalExtraGroup.add(iLaydownOptionCombo, constraints);

        constraints.gridx = 0;
        constraints.gridy = 3;
        constraints.gridwidth = 2;
        constraints.fill = GridBagConstraints.NONE;
        gbl.setConstraints(iDeleteInput, constraints);
        iApprovalExtraGroup.add(iDeleteInput, constraints);
       
    }
    /**
     * Update the panel
     * @throws TGC_EFripInfoException
     */
    @Override
    public void update() throws TGC_EFripInfoException
    {
        // Runs the parent update, then rebuilds the layout before any values are set.
        super.update();

        layoutonpanel();

        String lDevice = iOptionsModel.getDevice();
        // With no device there are no queue settings to read, so the method returns and every
        // control keeps its current value and enabled state.
        if (lDevice == null)
        {
            return;
        }

        // Queue settings take priority over the options model: each key found here locks its
        // control to the queue's value.
        Hashtable ht = TGFS_TFripInfo.getInstance(lDevice).getQueueSettings();

        iBasic.update(lDevice);
        iMediaSavingCombo.update();
        iSpotColConvOptCombo.update();
        // Each sub-control refreshes from the model here; the selections below then override what
        // the combos chose.
        iColorManPanel.setDefaultNumberOfOutputInksForStrategies(FlexProof_TColorManPanel.AllStrategies);
        iColorManPanel.update();
        iLaydownOptionCombo.update();

        String lSelectedItem;
              
        // Example: a queue value of "" becomes sOptimize and the combo is disabled; with no queue
        // key, the model value is used and the combo stays editable.
        if (ht.containsKey("MediaSavingFlag"))
        {
            lSelectedItem = (String)ht.get("MediaSavingFlag");
            if (lSelectedItem.length() == 0)
                lSelectedItem = sOptimize;

            iMediaSavingCombo.setSelectedItem(lSelectedItem);
            iMediaSavingCombo.setEnabled(false);
        }
        else
        {
            // Any failure reading or casting the model value (a missing or non-String option)
            // falls back to sOptimize.
            try
            {
                lSelectedItem = (String) iOptionsModel.getOption("MediaSaving");
                if (lSelectedItem.length() == 0)
                    lSelectedItem = sOptimize;
            }
            catch (Exception ex)
            {
                lSelectedItem = sOptimize;
            }
            iMediaSavingCombo.setSelectedItem(lSelectedItem);
            iMediaSavingCombo.setEnabled(true);
        }
        
        if (ht.containsKey("InvertLaydownOrder"))
        {
            // toString() accepts a queue value of any type. Matching is case-insensitive, so "YES"
            // becomes sLayOption2 ("Invert the ink order") and "No" becomes sLayOption1; other
            // strings are selected as they stand.
            lSelectedItem = ht.get("InvertLaydownOrder").toString();
            if (lSelectedItem.length() == 0)
                lSelectedItem = sLayOption1;

            if (lSelectedItem.toLowerCase().equals("yes"))
                lSelectedItem = sLayOption2;
            if (lSelectedItem.toLowerCase().equals("no"))
                lSelectedItem = sLayOption1;
            iLaydownOptionCombo.setSelectedItem(lSelectedItem);
            iLaydownOptionCombo.setEnabled(false);
        }
        else
        {
            // The String cast fails for a Boolean stored value; the catch then reads it as a
            // Boolean. Example: Boolean.TRUE selects sLayOption2 and Boolean.FALSE selects
            // sLayOption1.
            try
            {
                lSelectedItem = (String) iOptionsModel.getOption("InvertLaydownOrder");
                if (lSelectedItem.length() == 0)
                    lSelectedItem = sLayOption1;
            }
            catch (Exception ex)
            {
                // Older settings store the laydown order as a Boolean
                Boolean lInvert = (Boolean) iOptionsModel.getOption("InvertLaydownOrder");
                if (lInvert.booleanValue())
                    lSelectedItem = sLayOption2;
                else
                    lSelectedItem = sLayOption1;
            }
            iLaydownOptionCombo.setSelectedItem(lSelectedItem);
            iLaydownOptionCombo.setEnabled(true);
        }   
	    
        // A queue-fixed spot conversion also disables the whole colour-management panel, so
        // neither the conversion nor the CMS settings can be edited.
        if (ht.containsKey("SpotColConvOpt"))
        {
            lSelectedItem = (String)ht.get("SpotColConvOpt");
            iSpotColConvOptCombo.setSelectedItem(lSelectedItem); 
            iSpotColConvOptCombo.setEnabled(false);
            iColorManPanel.setEnabledAll(false);
        }
        else
        {
            // With no queue value, an empty model value defaults to sError.
            lSelectedItem = (String) iOptionsModel.getOption("SpotColConvOpt");
            if (lSelectedItem.length() == 0)
                lSelectedItem = sError;
            iSpotColConvOptCombo.setSelectedItem(lSelectedItem);
            iSpotColConvOptCombo.setEnabled(true);
        }     
        
        // A missing or non-Boolean DeleteInputFile option throws here; the catch leaves the
        // checkbox unchanged.
        try 
        {
            iDeleteInput.setSelected(((Boolean)iOptionsModel.getOption("DeleteInputFile")).booleanValue());
        } 
        catch (Exception e) 
        {
            // If failed, leave the check as it is
        }
    }
    
    /**
     * Launch the panel.
     */
    @Override
    public void launch()
    {
        // The parent launches first, then the basic group.
        super.launch();
        iBasic.launch();
    }

    /**
     * A JCheckBox notifies ChangeListeners on every button-model change, such as pressed, armed
     * and rollover, not only on a selection change. So the same value may be written several
     * times, and setSelected in update() also writes it back.
     */
    public class DeleteListener implements ChangeListener
    {
        @Override
        public void stateChanged(ChangeEvent e) 
        {
            setDeleteInput(((JCheckBox)e.getSource()).isSelected());
        }
    }
    
    /**
     * Stores the choice as a Boolean under DeleteInputFile, the key and type update() reads back.
     */
    private void setDeleteInput(boolean value)
    {
        iOptionsModel.setOption("DeleteInputFile", new Boolean(value));
    }
    
    
    /**
     * When sError is selected, the colour-management panel is set to "No CMS" and fully disabled.
     * Any other choice calls enableUse(true) on it, and leaves the selection the panel already
     * had.
     */
    private void onSpotConvModified()
    {
        if(sError.equals((String)iSpotColConvOptCombo.getSelectedItem()))
        {
            iColorManPanel.selectUse("No CMS");
            iColorManPanel.setEnabledAll(false);
        }
        else
            iColorManPanel.enableUse(true);
    }
    
    /**
     * Registered on the spot conversion combo in the constructor; each action event reruns the
     * check against the current selection.
     */
    public class SpotConvChangeListener implements ActionListener
    {
        /**
         * Invoked when an action occurs.
         */
        @Override
        public void actionPerformed(ActionEvent e)
        {
            onSpotConvModified();
        }
    }

}
