/*
 * Builds a titled, transparent panel with three stacked rows: a single-curve DGC combo, an
 * automatic (screen) DGC combo and a read-only plate-making DGC label. The constructor creates the
 * widgets, wraps each combo in a card layout and then calls layoutOnPanel to stack the rows.
 * update() refreshes everything from the options model and the config server. It shows or hides
 * the plate row by kernel version, fills the plate label, and for each combo picks a value, with
 * dispatcher queue settings taking precedence over job parameters. An invalid value flags the
 * model as not OK to launch.
 */
package com.ralletor.bg.core.expose.flexgen.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_IFripInfo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TAutomaticDGCComboBox_SNenabled;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSingleCurveDGCComboBox_SNenabled;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFripInfo;

import java.awt.Dimension;
import java.util.Hashtable;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

/**
 * Groups all the DGC combo-boxes together
 */
public class FRPGen_TIntellicurveGroup extends JPanel {
    private static final long    serialVersionUID = 1L;
    private FRPGen_TExpOptionsModel   iOptionsModel;
    /**
     * Set on each update() from the ticket's "Name" and used as the source marker when a value
     * comes from the dispatcher queue; it stays null until update() runs.
     */
    private TGC_TOptionSource         iDispatcherIcon;
    private TGC_TParameterGroup       iLayout;
    private TGC_TSingleCurveDGCComboBox_SNenabled    iV52DGCCombo;
    private TGC_TAutomaticDGCComboBox_SNenabled     iV52ScrDGCCombo;
    /**
     * Each card layout wraps its combo, and update(source, value) on it shows the chosen value
     * together with where it came from.
     */
    private TGC_TLabelFieldCardLayout iDGCPanelForJobParam;
    private TGC_TLabelFieldCardLayout iScrDGCPanelForJobParam;
    private String                    iV52DGCLab;
    private String                    iV52ScrDGCLab;
    private String                    iPlatemakingdgcLab;
    private TGC_TLabel                iPlatemakingdgc;
    /**
     * Created by layoutOnPanel; its visibility is switched by update() and
     * setPlatemakingDGCvisible.
     */
    private TGC_TParameterContainer   iPlDGCContainer;   // Container

    // Some strings
    private static final String       sSep                    = "/";
    /**
     * Combined with a device name and sFastRip into a config key, e.g. device "X" gives
     * "Devices/Instances/X/Rip/Config/FastRip".
     */
    private static final String       sDevicesInstancesKey    = "Devices/Instances/";

    private static final String       sFastRip                = "Rip/Config/FastRip";
    private static final String       sKernelVersion          = "KernelVersion";

public FRPGen_TIntellicurveGroup(FRPGen_TExpOptionsModel model, TGC_TParameterGroup layout) {
    super();

    setOpaque(false);
    setBorder(BG_TBorderFactory.createTitledBorder(Loc.translate("frpgen.screening.caption.INTELLICURVEGROUP")));
    iOptionsModel = model;
    iLayout = layout;

    // Create the combo boxes
    iV52DGCCombo = new TGC_TSingleCurveDGCComboBox_SNenabled(
                iOptionsModel.getMergeModel(),
                "DGC", null);
	iV52DGCCombo.setOpaque(false);
	
    iV52ScrDGCCombo = new TGC_TAutomaticDGCComboBox_SNenabled(
                iOptionsModel.getMergeModel(),
                "ScrDGC", null);
	iV52ScrDGCCombo.setOpaque(false);
				
    iV52DGCLab = Loc.translate("frpgen.general.caption.singlecurve") + ":";
    iV52DGCCombo.setDisplayName(Loc.translate("frpgen.general.displayname.DGCSingleCurve"));
    iV52ScrDGCLab = Loc.translate("frpgen.general.caption.automatic") + ":";
    iV52ScrDGCCombo.setDisplayName(Loc.translate("frpgen.general.displayname.DGCAutomaticCurve"));

    iDGCPanelForJobParam = new TGC_TLabelFieldCardLayout(iV52DGCCombo);
    iScrDGCPanelForJobParam = new TGC_TLabelFieldCardLayout(iV52ScrDGCCombo);


    iPlatemakingdgcLab = Loc.translate("frpgen.general.caption.PlateDGC") +":";
    // Placeholder text, replaced by update() once a device is known.
    iPlatemakingdgc = new TGC_TLabel ("No platemaking DGC is specified in configuration configuration ");
    Dimension size = iPlatemakingdgc.getMinimumSize();
    // Setting the minimum explicitly pins the size computed from the placeholder, so later text
    // changes do not alter the reported minimum.
    iPlatemakingdgc.setMinimumSize(size);
    iPlatemakingdgc.setOpaque(false);

    // Must run after all fields above are set, since the containers are built from them.
    layoutOnPanel();

}

private void layoutOnPanel() {
    // Clears earlier children so that a repeat call does not add the rows twice.
    removeAll();
	setOpaque(false);
    setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

    TGC_TParameterContainer m;
    m = new TGC_TParameterContainer(iLayout, iDGCPanelForJobParam, iV52DGCLab, true);
    m.getLabel().setLabelFor(iV52DGCCombo);
    TGC_TParameterContainer arate = new TGC_TParameterContainer(iLayout, iScrDGCPanelForJobParam, iV52ScrDGCLab, true);
    arate.getLabel().setLabelFor(iV52ScrDGCCombo);

    // The leading space is part of the label text passed to the container.
    iPlDGCContainer = new TGC_TParameterContainer(iLayout, iPlatemakingdgc, " "+iPlatemakingdgcLab, true);

    add(m);
    add(arate);
    add(iPlDGCContainer);
}

public void update() throws TGC_EFripInfoException {    // Update the comboboxes
    // Template names must be set before the combos' update() calls further down, which then
    // rebuild their lists.
    iV52DGCCombo.setTemplate(iOptionsModel.getTemplateNames());
    iV52ScrDGCCombo.setTemplate(iOptionsModel.getTemplateNames());

	// Update the icons
	iDispatcherIcon = TGC_TLabelFieldCardLayout.selectMatchingIcon((String)iOptionsModel.getTicketInfo().get("Name"));
    String dev = iOptionsModel.getDevice();
	// With no device the method returns early, leaving the plate row, its label and both combos as
	// they were.
	if (dev==null)
		// No device selected
		return; 
    CFS_TProxy cfs = Finder.getConfigServer();
    // Check that the device info is there
    String key = new StringBuffer(80)
    .append(sDevicesInstancesKey)
    .append(dev)
    .append(sSep)
    .append(sFastRip)
    .toString();

    // sKernelVersion is read from the dev+"/Rip/Config/FastRip" key.
    String kernelversion="";
    try {

        // The config value is cast to BG_TTree, so a value of another type raises
        // ClassCastException, which the general handler wraps in TGC_EFripInfoException.
        kernelversion=(String)((BG_TTree)cfs.Get(key)).GetDataOfChild(sKernelVersion, 47);
        if(kernelversion == null)
            throw new TGC_EFripInfoException(key+"/"+sKernelVersion, "Could not find item");

    }
    catch(BG_EException ee) {
        ee.printStackTrace();
        // A dispatcher-not-running error carries a Hashtable with "RipNodeName" and
        // "InfoPortNumber", which are passed to TGC_EDispatcherNotRunning; any other BG_EException
        // becomes a TGC_EFripInfoException with the key.
        if(ee.GetSubClassName().equals("CFS_EDispatcherNotRunning")) {
            Hashtable data = (Hashtable)ee.GetData();
            String ripnodename=(String)data.get("RipNodeName");
            String portnumber=(String)data.get("InfoPortNumber");
            throw new TGC_EDispatcherNotRunning(key,ripnodename,portnumber);
        }
        else {
            throw new TGC_EFripInfoException(key, ee.toString());
        }
    }
    catch(TGC_EFripInfoException ff) {
        ff.printStackTrace();
        throw ff;

    }
    catch (Exception e) {
        e.printStackTrace();
        throw new TGC_EFripInfoException(key, e.toString());
    }


    // This is a plain string comparison, character by character: "v061" and "v1" both compare at
    // or above "v060" and show the row, while "v059" hides it.
    if(kernelversion.compareTo("v060")>=0) {
        iPlDGCContainer.setVisible(true);

    }
    else {
        iPlDGCContainer.setVisible(false);
    }

    TGC_IFripInfo fripresp = TGFS_TFripInfo.getInstance(dev);
    String baseconf=(String)iOptionsModel.getOption("Conf");
    String platedgc = fripresp.getPlatemakingdgc(baseconf);
    // An empty result is replaced by a message naming the base configuration, e.g. "No platemaking
    // DGC is specified in configuration " followed by the "Conf" option.
    if(platedgc.equals("")) {
        platedgc="No platemaking DGC is specified in configuration " + baseconf;
    }

    iPlatemakingdgc.setText(platedgc);



    Hashtable queue = iOptionsModel.getDispatcherQueueSettings();
    Hashtable jp = iOptionsModel.getJobParameters();

    // Update the combo boxes
    iV52DGCCombo.update();
    iV52ScrDGCCombo.update();

    // A queue value is displayed even when it fails validation; the failure only marks the model
    // not OK to launch and shows an error.
    if(queue.containsKey("DGC")) { // Data from the dispatcher takes precedence
        String dgc = (String)queue.get("DGC");
        // Validate
        if(((DefaultComboBoxModel)iV52DGCCombo.getModel()).getIndexOf(dgc) < 0)  {
            iOptionsModel.notOKToLaunch("DGC");
            Msg.error(this, "The DGC defined in the dispatcher queue settings is not valid for this device. This task cannot be launched.");
        }
        iDGCPanelForJobParam.update(iDispatcherIcon, dgc);
    }
    else  {
        if(jp.containsKey("DGC")){ // DGC job parameter
            String dgc = (String)jp.get("DGC");
           // "[None]" is mapped to the empty string before validation, so it passes only if the
           // combo list holds an empty entry; it is then displayed as "<None>".
           if(dgc.compareTo("[None]")==0) {
               dgc="";
            }
            // Validate
            if(((DefaultComboBoxModel)iV52DGCCombo.getModel()).getIndexOf(dgc) < 0) {
                iOptionsModel.notOKToLaunch("DGC");
                Msg.error(this, "The DGC defined in the JobParameters panel is not valid for this device. This task cannot be launched.");
            }
           if(dgc.compareTo("")==0) {
               iDGCPanelForJobParam.update(TGC_TOptionSource.JOBPARAMETER, "<None>");
           }
           else{
               iDGCPanelForJobParam.update(TGC_TOptionSource.JOBPARAMETER, dgc);
           }
        }
        else {  // No DGC anywhere, reset
            // With no value in either source, the row is cleared and marked as coming from the
            // ticket.
            iDGCPanelForJobParam.update(TGC_TOptionSource.TICKET, "");
        }
    }

    // Same precedence and validation as for the single-curve DGC, applied to the "ScrDGC" key and
    // the automatic combo.
    if(queue.containsKey("ScrDGC")) { // Data from the dispatcher takes precedence
        String sdgc = (String)queue.get("ScrDGC");
        // Validate
        if(((DefaultComboBoxModel)iV52ScrDGCCombo.getModel()).getIndexOf(sdgc) < 0)  {
            iOptionsModel.notOKToLaunch("ScrDGC");
            Msg.error(this, "The Screen DGC defined in the dispatcher queue settings is not valid for this device. This task cannot be launched.");
        }
        iScrDGCPanelForJobParam.update(iDispatcherIcon, sdgc);
    }
    else  {
        if(jp.containsKey("ScrDGC")){ // DGC job parameter
            String sdgc = (String)jp.get("ScrDGC");
           if(sdgc.compareTo("[None]")==0) {
               sdgc="";
            }
            // Validate
            if(((DefaultComboBoxModel)iV52ScrDGCCombo.getModel()).getIndexOf(sdgc) < 0) {
                iOptionsModel.notOKToLaunch("ScrDGC");
                Msg.error(this, "The Screen DGC defined in the JobParameters panel is not valid for this device. This task cannot be launched.");
            }
           if(sdgc.compareTo("")==0) {
               iScrDGCPanelForJobParam.update(TGC_TOptionSource.JOBPARAMETER, "<None>");
           }
           else{
               iScrDGCPanelForJobParam.update(TGC_TOptionSource.JOBPARAMETER, sdgc);
           }
        }
        else {  // No DGC anywhere, reset
            iScrDGCPanelForJobParam.update(TGC_TOptionSource.TICKET, "");
        }
    }
}

/*
    Shows or hides the row with the Plate DGC.
 */
public void setPlatemakingDGCvisible(boolean vis) {
    // This setting lasts only until the next update() with a device, which sets visibility again
    // from the kernel version.
    iPlDGCContainer.setVisible(vis);

}
}
