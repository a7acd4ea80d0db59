/*
 * Builds the stripping options panel for automatic naming rules, sheet positioning and the plate
 * product ID search switch, and keeps its widgets in step with a STRIPPING_TOptionsModel. The
 * plate and assembly template fields and the check box are bound straight to the model under the
 * keys AutoPlateRule, AutoAssemblyRule and SearchPlateProductIDs. The two positioning radio groups
 * are given the panel itself as a TGF_IOptions with the keys VPosition and HPosition. getOption
 * and setOption route those keys into one Hashtable stored in the model as PositioningOptions. The
 * constructor must create both groups and the check box before layoutOnPanel adds them, and update
 * and launch pass refresh and start calls on to the children.
 */
package com.ralletor.bg.print.stripping.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public
class STRIPPING_TOtherPanel
    extends JPanel
    implements TGF_IOptions
{
    //
    //  Fields.
    //
    protected STRIPPING_TOptionsModel	iModel;

    protected BG_TGroup			iAutoRules;
    protected BG_TGroup			iPositioning;
    protected JLabel			iPlateL;
    protected JLabel			iAssemblyL;
    protected TGC_TTemplateText		iPlate;
    protected TGC_TTemplateText		iAssembly;
    protected TGC_TCheckBox      iSearchProductID;
    
    protected TGC_TRadioGroup iVerticalPos;
    protected TGC_TRadioGroup iHorizontalPos;
    
    /**
     * Model key under which the check box keeps its flag.
     */
    private static final String sSearchPlateProductIDs = "SearchPlateProductIDs";

    /**
     * Task name handed to setTemplate on both template fields.
     */
    private static final String sTaskName = "stripping";
  
    public
    STRIPPING_TOtherPanel
            (
            STRIPPING_TOptionsModel     aModel
            )
    {
        //
        // Initialize fields.
        //
        iModel = aModel;

        //
        // Construct auto rules group.
        //
        iAutoRules = buildAutoGroup();

        //
        // Construct position group.
        //
        iPositioning = buildPositionGroup();

        // SearchPlateProductIDs
        iSearchProductID = new TGC_TCheckBox(iModel,
                Loc.translate("stripping.caption.SearchForPlateProductID"),
                sSearchPlateProductIDs, false);

        //
        // Layout components.
        //
        layoutOnPanel();
    }

    BG_TGroup
    buildPositionGroup
            (
            //void
            )
    {
        BG_TGroup group = new BG_TGroup("stripping.caption.Positioning");
        // Wraps the group's existing border with 8 px of inner padding on every side, so the frame
        // BG_TGroup draws stays and the contents sit inside it.
        group.setBorder(BorderFactory.createCompoundBorder(group.getBorder(), BorderFactory.createEmptyBorder(8, 8, 8, 8)));
        group.setLayout(new BorderLayout());

        JPanel panel = new JPanel();
        // North keeps the inner panel at its preferred height at the top of the group instead of
        // stretching it.
        group.add("North", panel);

        panel.setLayout(new BorderLayout());

        //Add vertical positioning
        
        BG_TUInt32[] vValues = new BG_TUInt32[3];
        // Values pair with labels by index, so 0 shows the automatic label, 1 center and 2 paper
        // bottom; 0 is also what getOption seeds when the model holds no table, so an empty model
        // starts on the automatic choice.
        vValues[0] = new BG_TUInt32(0L);
        vValues[1] = new BG_TUInt32(1L);
        vValues[2] = new BG_TUInt32(2L);

        String[] vLabels = new String[3];
        vLabels[0] = Loc.translate("stripping.caption.vpositioning.auto");
        vLabels[1] = Loc.translate("stripping.caption.vpositioning.center");
        vLabels[2] = Loc.translate("stripping.caption.vpositioning.paperbottom");

        
        //Add radiogrouppen       
        iVerticalPos = new TGC_TRadioGroup(this,"VPosition",vValues,vLabels, "Vertical:");
        // A zero-inset empty border gives the TitledBorder its title with no line drawn around the
        // group.
        EmptyBorder vBorder = new EmptyBorder(new Insets(0, 0, 0, 0));
        TitledBorder vtl = new TitledBorder(vBorder,Loc.translate("stripping.caption.vpositioning"));
        
        //embeddar grouppen i ett panel med titled border
        JPanel vpanel = new JPanel(new BorderLayout());
        vpanel.setBorder(vtl);
        // Indents the radio buttons 10 px from the left, under the title.
        iVerticalPos.setBorder(new EmptyBorder(new Insets(0, 10, 0, 0)));
        vpanel.add("West",iVerticalPos);        
        
        // Vertical choices sit on the left and horizontal ones take the remaining width to their
        // right.
        panel.add("West", vpanel);
        
        //Add horizontal positioning
        
        BG_TUInt32[] hValues = new BG_TUInt32[3];
        hValues[0] = new BG_TUInt32(0L);
        hValues[1] = new BG_TUInt32(1L);
        hValues[2] = new BG_TUInt32(2L);

        String[] hLabels = new String[3];
        hLabels[0] = Loc.translate("stripping.caption.hpositioning.auto");
        hLabels[1] = Loc.translate("stripping.caption.hpositioning.center");
        hLabels[2] = Loc.translate("stripping.caption.hpositioning.paperleft");

        //Add radiogrouppen
        iHorizontalPos = new TGC_TRadioGroup(this,"HPosition",hValues,hLabels, "Horizontal:");
        EmptyBorder hBorder = new EmptyBorder(new Insets(0, 0, 0, 0));
        TitledBorder htl = new TitledBorder(hBorder,Loc.translate("stripping.caption.hpositioning"));
        
        //embeddar grouppen i ett panel med titled border
        JPanel hpanel = new JPanel(new BorderLayout());
        hpanel.setBorder(htl);
        iHorizontalPos.setBorder(new EmptyBorder(new Insets(0, 10, 0, 0)));
        hpanel.add("West",iHorizontalPos); 
        
        panel.add("Center", hpanel);
        
        
        return group;
    }

    //------------
    // TGF_IOptions
    //------------
    
    public Object getOption(String optionName) {
        
       // Reads the shared positioning table. If the model has none yet, a table with Vertical and
       // Horizontal both 0 is created and stored back, so later reads and writes all use that same
       // object.
       Hashtable h = (Hashtable) iModel.getOption("PositioningOptions");
        if(h == null){
           
          h = new Hashtable(2);
    
          BG_TUInt32 vertValue = new BG_TUInt32(0L);
          BG_TUInt32 horValue = new BG_TUInt32(0L);
          h.put("Vertical", vertValue);
          h.put("Horizontal", horValue);
          iModel.setOption("PositioningOptions", h);
        }
        
        // VPosition and HPosition are the keys the radio groups were built with; any other name
        // yields null.
        if(optionName.equals("VPosition")){
            return h.get("Vertical");
        }
        if(optionName.equals("HPosition")){
            return h.get("Horizontal");
        }
        return null; 
    } 
     
    public Object setOption(String optionName, Object value) {
        
        // Seeds the table exactly as getOption does, so a write that comes before any read still
        // leaves both keys present.
        Hashtable h = (Hashtable) iModel.getOption("PositioningOptions");
         if(h == null){
          h = new Hashtable(2);
    
          BG_TUInt32 vertValue = new BG_TUInt32(0L);
          BG_TUInt32 horValue = new BG_TUInt32(0L);
          h.put("Vertical", vertValue);
          h.put("Horizontal", horValue);
          iModel.setOption("PositioningOptions", h);
        }
         
        if(optionName.equals("VPosition")){
            // Hashtable.put returns the value it replaced, which becomes the result; a null value
            // makes put throw NullPointerException.
            return h.put("Vertical", value);
        }
        if(optionName.equals("HPosition")){
            return h.put("Horizontal", value);
        }
        return null;
    }
    
    public TGFS_TPublicParametersModel getPublicParametersModel(){
        return null;
    }
    BG_TGroup
    buildAutoGroup
            (
            //void
            )
    {
        BG_TGroup group = new BG_TGroup("stripping.caption.AutoRules");
        group.setBorder(BorderFactory.createCompoundBorder(group.getBorder(), BorderFactory.createEmptyBorder(8, 8, 8, 8)));
        group.setLayout(new BorderLayout());

        JPanel panel = new JPanel();
        group.add("North", panel);

        // Two-row grid: labels in column 0 at natural size, template fields in column 1 taking all
        // extra width.
        GridBagLayout layout = new GridBagLayout();
        panel.setLayout(layout);

        GridBagConstraints con = new GridBagConstraints();

        //
        // Construct plate smart name.
        //
        Insets labelInsets = new Insets(0,0,0,6);
        Insets fieldInsets = new Insets(0,0,0,0);
        int gap   = 6;
        iPlateL  = new JLabel (Loc.translate("stripping.caption.PlateSmartName"));
        con.anchor  = GridBagConstraints.NORTHWEST;
        con.gridx = 0;
        con.gridy = 0;
        con.fill  = GridBagConstraints.NONE;
        con.weightx = 0;
        con.weighty = 0;
        // Each label gets 6 px to its right and 6 px below it, separating it from its
        // field and from the next row.
        labelInsets.bottom = gap;
        con.insets = labelInsets;
        layout.setConstraints(iPlateL,con);
        panel.add(iPlateL);

        iAssemblyL = new JLabel (Loc.translate("stripping.caption.AssemblySmartName"));
        // Only the row changes; anchor, fill, zero weights and label insets carry over from the
        // plate label.
        con.gridx = 0;
        con.gridy = 1;
        layout.setConstraints(iAssemblyL,con);
        panel.add(iAssemblyL);

        //
        // Construct TTemplateText.
        //
        iPlate  = new TGC_TTemplateText(iModel,"AutoPlateRule");
        iPlate.setTemplate(sTaskName,true,true);
        // con.insets refers to fieldInsets itself, so setting its bottom to 6 on the next line
        // still reaches these constraints; GridBagLayout copies them only at setConstraints.
        con.insets      = fieldInsets;
        fieldInsets.bottom = gap;
        con.insets   = fieldInsets;
        con.gridx    = 1;
        con.gridy    = 0;
        // weightx 1 with horizontal fill lets the field absorb the extra width while the labels
        // keep weight 0.
        con.weightx = 1;
        con.fill     = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(iPlate,con);
        panel.add(iPlate);

        iAssembly  = new TGC_TTemplateText(iModel,"AutoAssemblyRule");
        iAssembly.setTemplate(sTaskName,true,true);
        con.insets      = fieldInsets;
        fieldInsets.bottom = gap;
        con.gridx    = 1;
        con.gridy    = 1;
        con.weightx = 1;
        con.fill     = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(iAssembly,con);
        panel.add(iAssembly);

        return group;
    }

    void
    layoutOnPanel
            (
            //void
            )
    {
        // 6 px gaps between the BorderLayout regions of the panel itself.
        setLayout(new BorderLayout(6,6));

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        // Auto rules, positioning and the check box are stacked top to bottom in one inner panel
        // placed North, so together they keep their preferred height.
        panel.add("North",iAutoRules);
        panel.add("Center",iPositioning);
        panel.add("South",iSearchProductID);

        //
        // Layout everything.
        //
        add("North", panel);
    }

    public void
    update
            (
                    //void
            )
    {
        //
        // Update all children.
        //
        iPlate.update();
        iAssembly.update();
        iVerticalPos.update();
        iHorizontalPos.update();
        iSearchProductID.update();
    }

    public void
    launch
            (
                    //void
            )
    {
        //
        // Launch all children.
        //
        iPlate.launch();
        iAssembly.launch();
        // Only the plate field, assembly field and check box are launched; the radio groups are
        // refreshed in update but not launched here.
        iSearchProductID.launch();
    }
}
