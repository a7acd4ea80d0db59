/*
 * Builds a tabbed editor for one shared options model, with a force-flatten checkbox and an info
 * label placed above the tabs. The constructor creates the sub-panels, lays them into tabs and
 * then sets what is visible, and every sub-panel is given the same model. update() reads the input
 * file type, normalizes the ForceFlatten option and refreshes each sub-panel. launch() calls
 * launch on the sub-panels and then resets the ImgName and RunInEditor options. The checkbox is
 * always hidden, and the label is shown only when the input file type is 5.
 */
package com.ralletor.bg.core.server.ui.psin;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.Context.IContext;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

public class PSIn_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
    private JTabbedPane			iTabbedPane;
    private PSIn_TPagesPanel		iPages_panel=null;
    private PSIn_TInksPanel		iInks_panel=null;
    private PSIn_TCMSPanel2		iCMS_panel2=null;
    private PSIn_TExternalImagesPanel		iExternalImages_panel=null;
    private PSIn_TOverprintPanel    iOverprint_panel=null;
	private PSIn_TPageSizePanel		iPageSize_panel=null;
	private PSIn_TOtherPanel		iOther_panel=null;
	private PSIn_TOutputPanel		iOutput_panel=null;

	private JCheckBox     iCB_ForceFlatten;
	private JLabel        iL_ForceFlatten;
	private JSeparator    iSp_sep;

	/**
	 * Mirrors the ForceFlatten option as 0 or 1; updateForceFlatten always leaves it at 0.
	 */
	private int iForceFlatten=0;

    private psin_toptionsmodel iModel;
    /**
     * Still 0 when the constructor calls layoutonpanel, so the Pages and PageSize tabs are added
     * there. update() later stores the input file type here, but the tabs are not rebuilt from it.
     */
    private int iOutputType=0;

    private CheckBoxListener	iCB_listener = new CheckBoxListener();
    /**
     * Limits the no-flatten warning dialog to at most one showing per panel instance.
     */
    private boolean iNoMoreFlatteningWarningShown=false;

    static { Loc.addDatabase("psin"); }

    public     JTabbedPane            getTabbedPane(){return(iTabbedPane);}

    public PSIn_TOptionsPanel() throws Exception
    {
        this(new psin_toptionsmodel());
    }


    /**
     * The sub-panels and flatten widgets must exist before layoutonpanel adds them and before
     * setOptionsVisible touches them, which is why the calls run in this order.
     */
    public PSIn_TOptionsPanel(psin_toptionsmodel pModel) throws Exception
    {
        super(pModel);
        iModel = pModel;
        iTabbedPane = new BG_TTabbedPane();

        buildPanels();
        layoutonpanel();
        setOptionsVisible();
    }


    public void        buildPanels()
    {
        // Starts selected, but setOptionsVisible hides it; its listener still writes ForceFlatten
        // on any toggle.
        iCB_ForceFlatten = new JCheckBox(Loc.translate("psin.caption.CB_ForceFlatten"),true);
        iCB_ForceFlatten.addItemListener(iCB_listener);

        String pS = Loc.translate("psin.caption.L_ForceFlatten");
        iL_ForceFlatten = new JLabel(pS,new BG_TImageIcon("get_info_small"),SwingConstants.LEFT);

        iSp_sep = new JSeparator(SwingConstants.HORIZONTAL);

		// All sub-panels share getModel(); the Inks and CMS panels also receive this panel itself.
		iPages_panel		= new PSIn_TPagesPanel(getModel());
		iInks_panel			= new PSIn_TInksPanel(getModel(),this);
		iCMS_panel2			= new PSIn_TCMSPanel2(getModel(),this);
		iOverprint_panel	= new PSIn_TOverprintPanel(getModel());
		iExternalImages_panel	= new PSIn_TExternalImagesPanel(getModel());
		iPageSize_panel		= new PSIn_TPageSizePanel(getModel());
		iOther_panel		= new PSIn_TOtherPanel(getModel());
		iOutput_panel			= new PSIn_TOutputPanel(getModel());
    }


    public void layoutonpanel()
    {
        setLayout(new BorderLayout(5,5));

        GridBagLayout    gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
                           gbc.fill   = GridBagConstraints.NONE;
                           gbc.anchor = GridBagConstraints.WEST;
                           gbc.insets = new Insets(0,5,3,3);


        JPanel pP = new JPanel(gbl);
               gbc.gridx   = 0;         gbc.gridy        = 0;
               gbl.setConstraints(iCB_ForceFlatten,gbc);
               pP.add(iCB_ForceFlatten);
               gbc.gridx   = 1;         gbc.gridy        = 0;
               // The label column takes all spare width, so the checkbox keeps its preferred size
               // at the left.
               gbc.weightx = 1.0;
               gbc.fill    = GridBagConstraints.HORIZONTAL;
               gbl.setConstraints(iL_ForceFlatten,gbc);
               pP.add(iL_ForceFlatten);
        add(BorderLayout.NORTH, pP);

        add(BorderLayout.CENTER, iTabbedPane);

        // gbc2 is mutated step by step and reused for several containers; this works because
        // setConstraints stores a copy of the constraints at each call.
        GridBagLayout    gbl2 = new GridBagLayout();
        GridBagConstraints gbc2 = new GridBagConstraints();
                           gbc2.fill   = GridBagConstraints.NONE;
                           gbc2.anchor = GridBagConstraints.WEST;
                           gbc2.insets = new Insets(0,5,3,3);

		// Type 1 skips the Pages tab.
		if(iOutputType!=1)
		{	JPanel pP1 = new JPanel(gbl2);
				   gbc2.gridx   = 0;         gbc2.gridy        = 0;
				   gbl2.setConstraints(iPages_panel,gbc2);
				   pP1.add(iPages_panel);

				   // pP2 below and pP3 to the right are empty fillers whose 1000 weights soak up
				   // spare space, pinning the Pages panel to the top-left.
				   JPanel pP2 = new JPanel(gbl2);
					   gbc2.gridx   = 0;         gbc2.gridy        = 1;
					   gbc2.weightx = 1.0;
					   gbc2.weighty = 1000;
					   gbl2.setConstraints(pP2,gbc2);
					   pP1.add(pP2);

				   JPanel pP3 = new JPanel(gbl2);
					   gbc2.gridx   = 1;         gbc2.gridy        = 0;
					   gbc2.weightx = 1000;
					   gbc2.weighty = 1.0;
					   gbl2.setConstraints(pP3,gbc2);
					   pP1.add(pP3);

			iTabbedPane.addTab(Loc.translate("psin.caption.Pages"),pP1);
		}

		iTabbedPane.addTab(Loc.translate("psin.caption.CMS"),iCMS_panel2);

		iTabbedPane.addTab(Loc.translate("psin.caption.Inks"),iInks_panel);

        // weighty is reset to 0 because the Pages branch may have left it at 1.0; this keeps the
        // overprint row from stretching. The fillers then pin it as on the Pages tab.
        JPanel pP4 = new JPanel(gbl2);
           gbc2.gridx   = 0;         gbc2.gridy        = 0;
           gbc2.weightx = 1.0;
		   gbc2.weighty    = 0;
           gbl2.setConstraints(iOverprint_panel,gbc2);
           pP4.add(iOverprint_panel);

           JPanel pP5 = new JPanel(gbl2);
               gbc2.gridx   = 0;         gbc2.gridy        = 1;
               gbc2.weightx = 1.0;
			   gbc2.weighty = 1000;
               gbl2.setConstraints(pP5,gbc2);
               pP4.add(pP5);

           JPanel pP6 = new JPanel(gbl2);
               gbc2.gridx   = 1;         gbc2.gridy        = 0;
               gbc2.weightx = 1000;
			   gbc2.weighty = 1.0;
               gbl2.setConstraints(pP6,gbc2);
               pP4.add(pP6);

		iTabbedPane.addTab(Loc.translate("psin.caption.Overprint"),pP4);
		iTabbedPane.addTab(Loc.translate("psin.caption.Images"),iExternalImages_panel);

		if(iOutputType!=1)
			iTabbedPane.addTab(Loc.translate("psin.caption.PageSize"),iPageSize_panel);

		// Putting the Other panel in NORTH keeps it at its preferred height instead of filling the
		// tab.
		JPanel pP8 = new JPanel(new BorderLayout());
			   pP8.add(iOther_panel,BorderLayout.NORTH);
		iTabbedPane.addTab(Loc.translate("psin.caption.Other"),pP8);

		iTabbedPane.addTab(Loc.translate("psin.caption.Output"),iOutput_panel);
    }

    /*
     * set Options visibility and enabling
     */
    public void        setOptionsVisible()
    {
		iCB_ForceFlatten.setVisible(false);

        // Type 5 swaps in the second label text and shows the label; every other type hides it.
        if(iModel.getInputFileType()==5)
        {   iL_ForceFlatten.setText(Loc.translate("psin.caption.L_ForceFlatten2"));
            iL_ForceFlatten.setVisible(true);
        }
        else {iL_ForceFlatten.setVisible(false);}

        iSp_sep.setVisible(false);
    }

    /**
     * The file type is stored before the flatten check and the sub-panel refreshes, and visibility
     * is applied last. An exception stops the remaining refreshes and is only printed.
     */
    public void        update()
    {   try{
		iOutputType=iModel.getInputFileType();

        updateForceFlatten();

		iPages_panel.update();
		iCMS_panel2.update();
		iInks_panel.update();
		iOverprint_panel.update();
		iExternalImages_panel.update();
		iPageSize_panel.update();
		iOther_panel.update();
		iOutput_panel.update();

        setOptionsVisible();
        } catch(Exception e){System.out.println("PSIn : an error occurred (update) " + e); e.printStackTrace();}
    }


    /**
     * A missing or non-BG_TUInt32 option throws and is treated as 1. Any positive value shows the
     * warning once and is then forced to 0, so 0 is always written back. Example: stored 1 on the
     * first call shows the dialog and writes 0; a later call with 1 writes 0 without the dialog.
     */
    public void        updateForceFlatten()
    {   try{iForceFlatten = (((BG_TUInt32)iModel.getOption("ForceFlatten")).intValue());}
        catch(Exception e){iForceFlatten=1;}

        if ( iForceFlatten > 0 )
		{	if (!iNoMoreFlatteningWarningShown)
			{	Msg.warning(this, "psin.infodlg.noflatten", new Object[0]);
				iNoMoreFlatteningWarningShown=true;
			}
			iForceFlatten=0;
		}

		iCB_ForceFlatten.setSelected(iForceFlatten>0);
		iL_ForceFlatten.setEnabled(true);

        iModel.setOption("ForceFlatten",new BG_TUInt32(iForceFlatten));
    }

	public void		alwaysSinglePages() // force single pages
	{
		if(iPages_panel!=null)
			iPages_panel.alwaysSinglePages();
	}

	/**
	 * Returns -999 for every color space without consulting any sub-panel.
	 */
	public int		allConverted(String pColorSpace)
	{
		return(-999);
	}

	/**
	 * Forwards to the Inks panel; the call does nothing while that panel is still null.
	 */
	public void		setConvert(String pColorSpace, int pAction)
	{
		if(iInks_panel!=null)
			iInks_panel.setConvert(pColorSpace, pAction);
	}

	public void		setColorspace(int pColorspace)
	{
		if(iInks_panel!=null)
			iInks_panel.setColorspace(pColorspace);
	}

	/**
	 * Every sub-panel except PageSize is launched. ImgName is then cleared, and RunInEditor is
	 * reset to "" unless both a context and its properties supply certin.runineditor.
	 */
	public void launch()
	{
		iPages_panel.launch();
		iCMS_panel2.launch();
		iInks_panel.launch();
		iOverprint_panel.launch();
		iExternalImages_panel.launch();
		iOther_panel.launch();
		iOutput_panel.launch();
		Properties props;
		getModel().setOption("ImgName", new String(""));
		getModel().setOption("RunInEditor", "");
		IContext context = Context.getContext();
		if(context != null)
		{	props = context.getBGProperties();
			if(props != null)
			{	String runineditor = props.getProperty("certin.runineditor");
				if(runineditor != null) {
					getModel().setOption("RunInEditor", runineditor);
				}
			}
		}
	}

	/*
	 * Force Flatten CheckBoxListener
	 */
	class CheckBoxListener implements ItemListener
	{	public void itemStateChanged(ItemEvent evt)
		{
			// Toggles are ignored while the model has no options object, so nothing is written
			// before options exist.
			if(iModel.getOptions()==null) {return;}

			if ( evt.getItemSelectable() == iCB_ForceFlatten )
			{  iForceFlatten = (iCB_ForceFlatten.isSelected())?1:0;

				iModel.setOption("ForceFlatten",new BG_TUInt32(iForceFlatten));
				iL_ForceFlatten.setEnabled(true);
			}
		}
	}

}
