/*
 * Builds the resolution section of the RIP output options: a resolution field held as card "0" of
 * a CardLayout panel, plus a labelled anti-alias combo box, both bound to the options model's
 * merge model. update() must run after construction. It reads the selected device and fetches its
 * kernel version from the config server. It turns lookup failures into TGC_EFripInfoException or
 * TGC_EDispatcherNotRunning. It then refreshes the combo and resolution field. Finally it shows
 * the dispatcher queue's resolution and anti-alias values beside the source icon picked at the
 * start of the same call.
 */
package com.ralletor.bg.core.expose.fripfile_u.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_IOptionsModel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;
import com.ralletor.bg.core.server.ui.tgc.TGC_TResolutionPanel;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPanel;

public class FRPFileU_TResolutionPanel
    extends JPanel
{
	private static final long serialVersionUID = 1L;
	// Implementation members.
    private FRPGen_IOptionsModel	iOptionsModel;

	/**
	 * Set at the start of every update() from the "Name" entry of the options model's ticket info.
	 * It is read later in that call to mark values that come from the dispatcher queue settings.
	 */
	private TGC_TOptionSource               iDispatcherIcon;
    /**
     * Field name handed to the resolution panel, which binds it in the merge model.
     */
    private String                          key                = "ActualResolution";
    private JPanel                          iResolutionPanel;
    private TGC_TLabelFieldCardLayout       iDispResPanel;
    private TGC_TResolutionPanel            iResPanel;

    /**
     * Card name under which iResPanel is registered. update() shows the card by this same name, so
     * both uses must stay equal.
     */
    private static final String sZero = "0";

    private static final String sSep            = "/";
    /**
     * Together with sSep and sFastRip, builds the config path. For device "D1" it becomes
     * "Devices/Instances/D1/Rip/Config/FastRip".
     */
    private static final String sDevicesInstancesKey  = "Devices/Instances/";
    private static final String sFastRip              = "Rip/Config/FastRip";
    private static final String sKernelVersion        = "KernelVersion";

    private TGC_TComboBox         iAntiAlias;
    private TGC_TLabel            iAntiAliasLab;
    private TGC_TLabelFieldCardLayout      iAntiAliasPanel;
    private String                iKernelVersion;

    //
    // Method:     Constructor
    //
    public FRPFileU_TResolutionPanel(FRPGen_IOptionsModel optionsmodel)
    {
        // Store the Global Options model of the main tab.
        iOptionsModel = optionsmodel;

        // Construct the resolution field model.
        iResPanel = new TGC_TResolutionPanel(key, 
                                                   iOptionsModel.getMergeModel());

        // Construct a resolution info panel.
        iResolutionPanel = new JPanel(new CardLayout());
        iResolutionPanel.setOpaque(false);
        iResolutionPanel.add(iResPanel, sZero);

        // Wrap the individual items with a dispatcher label icon.
        iDispResPanel = new TGC_TLabelFieldCardLayout(iResolutionPanel);

        // Fill the anti-alias option fields.
        // Create the named vectors.
        String[]        iAliasModel;
        Vector          iAliasKey;
        int             aIdx;

        aIdx        = 0;
        iAliasKey   = new Vector();
        // The key vector and label array are parallel: label i goes with key i, so "No" pairs with
        // 0 and "2" with 2. The array has exactly eight slots, so a ninth entry would throw
        // ArrayIndexOutOfBoundsException unless the size is raised.
        iAliasModel = new String[8];
        iAliasKey.addElement(new BG_TUInt32(0L));
        iAliasModel[aIdx++] = new String("No");
        iAliasKey.addElement(new BG_TUInt32(2L));
        iAliasModel[aIdx++] = new String("2");
        iAliasKey.addElement(new BG_TUInt32(3L));
        iAliasModel[aIdx++] = new String("3");
        iAliasKey.addElement(new BG_TUInt32(4L));
        iAliasModel[aIdx++] = new String("4");
        iAliasKey.addElement(new BG_TUInt32(5L));
        iAliasModel[aIdx++] = new String("5");
        iAliasKey.addElement(new BG_TUInt32(6L));
        iAliasModel[aIdx++] = new String("6");
        iAliasKey.addElement(new BG_TUInt32(7L));
        iAliasModel[aIdx++] = new String("7");
        iAliasKey.addElement(new BG_TUInt32(8L));
        iAliasModel[aIdx++] = new String("8");
        // Bound to "AntiAliasing" in the merge model. FRPFileU_TRipOptionsModel forces events on
        // for this name so the combo is refreshed.
        iAntiAlias = new TGC_TComboBox(iOptionsModel.getMergeModel(),
                                            "AntiAliasing",
                                            iAliasKey,
                                            iAliasModel);
        iAntiAliasPanel = new TGC_TLabelFieldCardLayout(iAntiAlias);

        // Add a label for this combo box.
        iAntiAliasLab = new TGC_TLabel(Loc.translate("frpfile_u.output.caption.AntiAlias"));
        iAntiAliasLab.setLabelFor(iAntiAlias);

        JPanel iThis = this;
            
        // Construct the layout manager.
        iThis.setOpaque(false);
        GridBagLayout mgr = new GridBagLayout();
        iThis.setLayout(mgr);
        GridBagConstraints spec = new GridBagConstraints();
        spec.gridy      = 0;
        spec.gridx      = 0;
        // The resolution row spans both columns, so it sits above the anti-alias label and combo
        // in row 1.
        spec.gridwidth  = 2;
        mgr.setConstraints(iDispResPanel, spec);
        iThis.add(iDispResPanel);

        spec.gridx      = 0;
        spec.gridy      = 1;
        spec.gridwidth  = 1;
        // spec is reused for every component. This works because GridBagLayout.setConstraints
        // stores a copy, so changes made here do not alter the row above. The insets carry over to
        // the combo in column 1.
        spec.insets     = new Insets(4, 4, 0, 4);
        spec.fill       = GridBagConstraints.NONE;
        mgr.setConstraints(iAntiAliasLab, spec);
        iThis.add(iAntiAliasLab);

        spec.gridx      = 1;
        spec.gridy      = 1;
        spec.fill       = GridBagConstraints.NONE;
        mgr.setConstraints(iAntiAliasPanel, spec);
        iThis.add(iAntiAliasPanel);
    }

    //
    // Method:     update
    // Task:       The actual update processing method.
    //
    public void update() throws TGC_EFripInfoException
    {
        // Use the ticketinfo of the selected ticket to determine the right
        // dispatcher icon.
        iDispatcherIcon = TGC_TLabelFieldCardLayout.selectMatchingIcon((String)iOptionsModel.getTicketInfo().get("Name"));

        // With no device selected, nothing else is refreshed. The dispatcher icon has still been
        // updated above.
        String tDevice = iOptionsModel.getDevice();

        if (null == tDevice)
        {
            return;
        }

        // Get the Kernel Version from the FastRip configuration of the device.
        CFS_TProxy tCfs = Finder.getConfigServer();
        String tPath = new StringBuffer(80)
          .append(sDevicesInstancesKey)
          .append(tDevice)
          .append(sSep)
          .append(sFastRip)
          .toString();
        try
        {
            // A wrong result type or a null tree ends in the generic Exception handler and is
            // wrapped with tPath as its key.
            BG_TTree tTree2 = (BG_TTree)tCfs.Get(tPath);
            // 47 selects the data of the child item.
            iKernelVersion = (String)tTree2.GetDataOfChild(sKernelVersion, 47);

            // Did we fail to find the requested item ?
            if (null == iKernelVersion)
            {
                // The handlers below cannot catch their own rethrows. This exception therefore
                // reaches the TGC_EFripInfoException handler, not the BG_EException one.
                throw new TGC_EFripInfoException(tPath+"/"+sKernelVersion, "Could not find item");
            }
        }
        catch (BG_EException tExc)
        {
            tExc.printStackTrace();

            // Is the dispatcher not running ?
            if (tExc.GetSubClassName().equals("CFS_EDispatcherNotRunning"))
            {
                Hashtable tData = (Hashtable) tExc.GetData();
                String tNode = (String) tData.get("RipNodeName");
                String tPort = (String) tData.get("InfoPortNumber");

                throw new TGC_EDispatcherNotRunning(tPath, tNode, tPort);
            }
            else
            {
                throw new TGC_EFripInfoException(tPath, tExc.toString());
            }
        }
        catch (TGC_EFripInfoException tExcep3)
        {
            tExcep3.printStackTrace();
            // Rethrown unchanged so it keeps its own key and reason. Without this handler, the
            // Exception handler below would wrap it again with only tPath.
            throw tExcep3;
        }
        catch (Exception tExc1)
        {
            tExc1.printStackTrace();
            // Any other failure, such as a ClassCastException, becomes a TGC_EFripInfoException
            // keyed by the config path.
            throw new TGC_EFripInfoException(tPath, tExc1.toString());
        }

        // Show the resolution panel.
        CardLayout      tl = (CardLayout)iResolutionPanel.getLayout();
        // The card is shown only after the kernel version lookup succeeds, so a failed lookup
        // leaves the panels untouched.
        tl.show(iResolutionPanel, sZero);

        // Update the anti-alias options.
        iAntiAlias.update();

        // Update the actual resolution value.
        iResPanel.update(tDevice);

        // Keys present here come from the dispatcher and are shown with its icon. For example,
        // "Resolution" = "600" displays "600 ppi". A missing key shows an empty value with the
        // TICKET source.
        Hashtable  tQueueSet = iOptionsModel.getDispatcherQueueSettings();

        // Try and determine the actual resolution setting.
        if      (tQueueSet.containsKey("Resolution"))
        {
            String tRes = (String)tQueueSet.get("Resolution");
            iDispResPanel.update(iDispatcherIcon, tRes+" ppi");
        }
        else
        {
            // No dispatcher setting, continue anyway.
            iDispResPanel.update(TGC_TOptionSource.TICKET, "");
        }

        // Try and determine the actual anti-alias setting.
        if      (tQueueSet.containsKey("Antialias"))
        {
            String tAli = (String)tQueueSet.get("Antialias");
            // The anti-alias value is shown as stored, with no unit added, unlike the resolution.
            iAntiAliasPanel.update(iDispatcherIcon, tAli);
        }
        else
        {
            // No dispatcher setting, continue anyway.
            iAntiAliasPanel.update(TGC_TOptionSource.TICKET, "");
        }
    }
}
