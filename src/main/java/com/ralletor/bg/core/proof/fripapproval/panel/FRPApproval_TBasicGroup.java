/*
 * Builds a "Basic" group that shows a resolution row: a label and a card-layout widget that wraps
 * a resolution panel built from the options model. update first refreshes the resolution panel for
 * a manufacturer table id. It then reads the dispatcher queue settings and passes either the
 * resolution with " ppi" or an empty text to the card widget. A beams combo listener records the
 * chosen item as text in iBeams, and launch turns that text into the integer "Speed" option, with
 * 0 for "Default".
 */
package com.ralletor.bg.core.proof.fripapproval.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TResolutionPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSeparator;

public class FRPApproval_TBasicGroup extends BG_TGroup
{

    private FRPApproval_IOptionsModel iOptionsModel;
    private TGC_TResolutionPanel iResolutionPanel;
    private TGC_TLabelFieldCardLayout iResPanel;
    private JComboBox iNrOfBeamsCombo;
    private JLabel iNrOfBeamsLabel;
    private JSeparator iSep;
    /**
     * Starts as "Default", so launch writes Speed 0 when the user has picked nothing.
     */
    private String iBeams = new String("Default");

    /**
     * Constructor for FRPApproval_TBasicGroup.
     */
    public FRPApproval_TBasicGroup(FRPApproval_IOptionsModel pOptions)
    {
        super("frpapproval.output.caption.Basic");
        
        iOptionsModel     = pOptions;
        iResolutionPanel  = new TGC_TResolutionPanel(pOptions);
        iResPanel         = new TGC_TLabelFieldCardLayout(iResolutionPanel);
        iNrOfBeamsCombo   = new JComboBox();
        // The listener is attached before any items exist, so every later add or selection in the
        // combo reaches it.
        iNrOfBeamsCombo.addItemListener(new BeamsListener());
        iNrOfBeamsLabel   = new JLabel(Loc.translate("frpapproval.output.caption.NrOfBeams"));
        
        iSep              = new JSeparator();
        
        GridBagLayout gridBag = new GridBagLayout();
        setLayout(gridBag);
        GridBagConstraints c;
        // 0
        JLabel label = new JLabel(Loc.translate("frpapproval.output.caption.Resolution"));
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.NONE;
        // The label keeps its own size at the top-left of its cell.
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(0, 4, 0, 10);
        c.insets = new Insets(2, 4, 2, 10);
        // The constraints are registered with the layout before the component is added, so the
        // label takes them instead of defaults.
        gridBag.addLayoutComponent(label, c);
        add(label);
        // 1 Add res combo an legend widget
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        // The label column keeps weight 0, so all extra width goes to the resolution field.
        c.weightx = 3.0;
        c.insets = new Insets(2, 4, 2, 10);
        gridBag.addLayoutComponent(iResPanel, c);
        add(iResPanel);
    }
    
    /**
     * Replaces the combo contents with the model's beams list. If reading or adding throws
     * partway, "Default" is appended after the items already added. A null vector leaves the combo
     * holding only "Default".
     */
    private void fillCombo(){
       Vector vec = iOptionsModel.getBeamsVector();
       iNrOfBeamsCombo.removeAllItems();
       try{
       for (int i=0; i<vec.size(); i++){
           iNrOfBeamsCombo.addItem(vec.elementAt(i));
       }
       }catch(Exception ex){
           iNrOfBeamsCombo.addItem("Default");
       }
    }

    public void update(String pManufacturerTableId) throws TGC_EFripInfoException{
        iResolutionPanel.update(pManufacturerTableId);
        
        // With a "Resolution" entry such as "1200", the card widget gets index 1 and "1200 ppi".
        // Without one it gets index 0 and an empty string.
        Hashtable hash = iOptionsModel.getDispatcherQueueSettings();
        if(hash.containsKey("Resolution")){
            String str = (String)hash.get("Resolution");
            iResPanel.update(1, str + " ppi");
        }else{
            iResPanel.update(0, "");
        }
    }

    /*
     * Intentionally does nothing.
     */
    public void setVisibleBeams( boolean pFlag){
    }
    
    public void launch(){
        
        // iBeams holds a combo item's text. For example, "12" becomes Speed 12, and any other
        // non-"Default" text is parsed the same way.
        if(!(iBeams.equals("Default")) ){
            iOptionsModel.setOption("Speed", new Integer (iBeams));
        }else{
            iOptionsModel.setOption("Speed", new Integer (0));
        }
    }

    class BeamsListener implements ItemListener{
        
        public void itemStateChanged(ItemEvent e){
            // The state change is not checked. This relies on Swing firing the deselection of the
            // old item before the selection of the new one, so the new item's text is what
            // remains.
            iBeams = e.getItem().toString();
            System.out.println(iBeams);
        }
    }    

}
