/*
 * Builds and refreshes a Swing panel for a rip's output settings: resolution with anti-aliasing,
 * PDF version, single or multi file, combine layers, compression and encoding. The constructor
 * binds each control to the options model's merge model, wraps it in a label/field card layout,
 * and puts that in a titled group. setLayout stacks these groups in one column beside the
 * inherited configuration group. update reads the device's FastRip config tree to get its kernel
 * version and identification, and shows or hides the PDF-only groups by identification. It then
 * loads current option values into the controls and marks each setting as coming from the
 * dispatcher queue or the ticket.
 */
package com.ralletor.bg.core.expose.fripp.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TRipOptionsModel;
import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TRipOutputPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCompressionComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TEncodingComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;
import com.ralletor.bg.core.server.ui.tgc.TGC_TPDFVersionComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TResolutionPanel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

class FRPP_TRipOutputPanel extends FRPGen_TRipOutputPanel
{
	private static final long serialVersionUID = 1L;
    /**
     * Option key the resolution panel reads and writes in the merge model.
     */
    private String key="ActualResolution";
    
    /**
     * Each setting uses a triple of fields: the control, the card layout that shows either the
     * control or a source icon with text, and the titled group holding it.
     */
    private TGC_TResolutionPanel           iResPanel;
    private TGC_TLabelFieldCardLayout      iResolutionPanel;
    private BG_TGroup                      iResGrp;
    
    private TGC_TCheckBox             iSingleFile;
    private TGC_TLabelFieldCardLayout iSingleFilePanel;
    private BG_TGroup                 iSingleFileGrp;
    
    private TGC_TCompressionComboBox       iCompComboBox;
    private TGC_TLabelFieldCardLayout      iCompPanel;
    private BG_TGroup                      iCompGrp;

    private TGC_TEncodingComboBox          iEncodingComboBox;
    private TGC_TLabelFieldCardLayout      iEncodingPanel;
    private BG_TGroup                      iEncodingGrp;
    
    private TGC_TPDFVersionComboBox        iPDFVersionComboBox;
    private TGC_TLabelFieldCardLayout      iPDFVersionPanel;
    private BG_TGroup                      iPDFVersionGrp;
    
    private TGC_TCheckBox                  iCombineLayers;
    private TGC_TLabelFieldCardLayout      iCombineLayersPanel;
    private BG_TGroup                      iCombineLayersGrp;
    
    /**
     * Anti-aliasing has no group of its own; setLayout places its label and field in the
     * resolution group.
     */
    private TGC_TComboBox                  iAntiAlias;
    private JLabel                  iAntiAliasLab;
    private TGC_TLabelFieldCardLayout      iAntiAliasPanel;

    
    private static final String sSep                     = "/";
    
    /**
     * update joins these pieces into the FastRip path; for device "D1" that is
     * "Devices/Instances/D1/Rip/Config/FastRip".
     */
    private static final String sDevicesInstancesKey     = "Devices/Instances/";
    private static final String sFastRip                 = "Rip/Config/FastRip";
    private static final String sKernelVersion           = "KernelVersion";
    private static final String sIdentification           = "Identification";

            
    /**
     * Set by update from the config tree; iType's prefix decides whether the PDF-only controls are
     * shown.
     */
    private String iKernelVersion, iType;
    /**
     * Job option FRPType read by update; it decides whether anti-aliasing is shown.
     */
    private String iRipType;

	
	FRPP_TRipOutputPanel(FRPGen_TRipOptionsModel aFRPGen_TRipOptionsModel)
	{
		super(aFRPGen_TRipOptionsModel);
		
		iResPanel = new TGC_TResolutionPanel(key,aFRPGen_TRipOptionsModel.getMergeModel());
		iResolutionPanel = new  TGC_TLabelFieldCardLayout(iResPanel);
		
		String[] caption;
		// values and caption are parallel: caption[i] labels values element i. The eight entries
		// map 0 to "No" and 2 through 8 to their own numbers, so 1 is not offered. caption is
		// sized exactly 8, so adding an entry also needs a larger array.
		Vector values;
		int index = 0;
		values = new Vector();
		values.addElement(new BG_TUInt32(0l));
		String s = new String("No");
		caption = new String[8];
		caption[index++] = s;
		values.addElement(new BG_TUInt32(2l));
		s = new String("2");
		caption[index++] = s;
		values.addElement(new BG_TUInt32(3l));
		s = new String("3");
		caption[index++] = s;
		values.addElement(new BG_TUInt32(4l));
		s = new String("4");
		caption[index++] = s;
		values.addElement(new BG_TUInt32(5l));
		s = new String("5");
		caption[index++] = s;
		values.addElement(new BG_TUInt32(6l));
		s = new String("6");
		caption[index++] = s;
		values.addElement(new BG_TUInt32(7l));
		s = new String("7");
		caption[index++] = s;
		values.addElement(new BG_TUInt32(8l));
		s = new String("8");
		caption[index++] = s;
		iAntiAlias = new TGC_TComboBox(aFRPGen_TRipOptionsModel.getMergeModel(),
				"AntiAliasing",values,caption);
		
		iAntiAliasPanel = new  TGC_TLabelFieldCardLayout(iAntiAlias);
		
		iResGrp = new BG_TGroup(TGC_TResolutionPanel.CaptionForLabel());
		
		iAntiAliasLab = new JLabel(Loc.translate("frpp.output.caption.AntiAlias"));
		
		iSingleFile = new TGC_TCheckBox(aFRPGen_TRipOptionsModel.getMergeModel(), Loc.translate("frpp.output.caption.singlefile"), "SingleFile");
		iSingleFilePanel = new TGC_TLabelFieldCardLayout(iSingleFile);
		iSingleFileGrp = new BG_TGroup(Loc.translate("frpp.output.caption.singlemulti"));

		iCompComboBox = new TGC_TCompressionComboBox(aFRPGen_TRipOptionsModel.getMergeModel());
		iCompPanel = new TGC_TLabelFieldCardLayout(iCompComboBox);
		iCompGrp = new BG_TGroup(TGC_TCompressionComboBox.CaptionForLabel());

		iEncodingComboBox = new TGC_TEncodingComboBox(aFRPGen_TRipOptionsModel.getMergeModel());
		iEncodingPanel = new TGC_TLabelFieldCardLayout(iEncodingComboBox);
		iEncodingGrp = new BG_TGroup(TGC_TEncodingComboBox.CaptionForLabel());

		iPDFVersionComboBox = new TGC_TPDFVersionComboBox(aFRPGen_TRipOptionsModel.getMergeModel());
		iPDFVersionPanel = new TGC_TLabelFieldCardLayout(iPDFVersionComboBox);
		iPDFVersionGrp = new BG_TGroup(TGC_TPDFVersionComboBox.CaptionForLabel());

		iCombineLayers = new TGC_TCheckBox(aFRPGen_TRipOptionsModel.getMergeModel(), Loc.translate("frpp.output.caption.combinelayers"), "CombineLayers");
		iCombineLayersPanel = new TGC_TLabelFieldCardLayout(iCombineLayers);
		iCombineLayersGrp = new BG_TGroup("frpp.output.caption.combinelayers");

		// Must run last, since it adds every component created above to a container.
		setLayout();
		
		TGFS_TDBG.Type(2,
				" FRPP_TRipOutputPanel: Construction done.");
	}
	
	
	/**
	 * One GridBagLayout and one constraints object serve all containers. setConstraints copies c,
	 * so later changes to c don't affect components already placed, but every field not reset
	 * carries over to the next placement.
	 */
	private void setLayout()
	{

		GridBagLayout g = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		// Resolution panel spans two columns in row 0; row 1 below it holds the anti-alias label
		// in column 0 and its field in column 1.
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 10.0;
		c.gridwidth = 2;
		iResGrp.setLayout(g);
		g.setConstraints(iResolutionPanel, c);
		iResGrp.add(iResolutionPanel);
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(4, 4, 0, 4);
		g.setConstraints(iAntiAliasLab, c);
		iResGrp.add(iAntiAliasLab);
		c.gridx = 1;
		c.gridy = 1;
		g.setConstraints(iAntiAliasPanel, c);
		iResGrp.add(iAntiAliasPanel);
		

		// Each remaining group holds one panel, placed with the constraints left from the
		// anti-alias field: column 1, row 1, no fill, insets 4,4,0,4.
		iSingleFileGrp.setLayout(g);
		g.setConstraints(iSingleFilePanel, c);
		iSingleFileGrp.add(iSingleFilePanel);

		iCompGrp.setLayout(g);
		g.setConstraints(iCompPanel, c);
		iCompGrp.add(iCompPanel);

		iEncodingGrp.setLayout(g);
		g.setConstraints(iEncodingPanel, c);
		iEncodingGrp.add(iEncodingPanel);

		iPDFVersionGrp.setLayout(g);
		g.setConstraints(iPDFVersionPanel, c);
		iPDFVersionGrp.add(iPDFVersionPanel);

		iCombineLayersGrp.setLayout(g);
		g.setConstraints(iCombineLayersPanel, c);
		iCombineLayersGrp.add(iCombineLayersPanel);

		BG_TGroup innerClientPanel = new BG_TGroup("Settings");
		innerClientPanel.setLayout(g);
		
		// Groups stack in one column in the order resolution, PDF version, single file, combine
		// layers, compression, encoding; weightx 10 and gridwidth 1 carry over from above.
		c.gridx = 0;
		c.insets = new Insets(0, 4, 0, 4);
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;

		c.gridy = 0;
		g.setConstraints(iResGrp, c);
		innerClientPanel.add(iResGrp);

		c.gridy = 1;
		g.setConstraints(iPDFVersionGrp, c);
		innerClientPanel.add(iPDFVersionGrp);

		c.gridy = 2;
		g.setConstraints(iSingleFileGrp, c);
		innerClientPanel.add(iSingleFileGrp);

		c.gridy = 3;
		g.setConstraints(iCombineLayersGrp, c);
		innerClientPanel.add(iCombineLayersGrp);

		c.gridy = 4;
		g.setConstraints(iCompGrp, c);
		innerClientPanel.add(iCompGrp);

		c.gridy = 5;
		g.setConstraints(iEncodingGrp, c);
		innerClientPanel.add(iEncodingGrp);

		JPanel p1 = this;

		p1.setOpaque(false);
		p1.setLayout(g);

		// Outer row 0 holds the configuration group, then the settings column, then an empty
		// filler at column 2. The filler's weightx 10 takes the spare width, so the first two
		// columns keep their natural width at the left.
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTHWEST;
		
		g.setConstraints(iConfigurationGroup,c);
		p1.add(iConfigurationGroup);

		
		c.gridx = 1;
		g.setConstraints(innerClientPanel,c);
		p1.add(innerClientPanel);
		
		c.gridx = 2;
		c.weightx = 10.0;
		JPanel comp2 = new JPanel();
		comp2.setOpaque(false);
		g.setConstraints(comp2,c);
		p1.add(comp2);
		
		// Filler in row 1 with weighty 10 takes the spare height, so row 0 stays at the top.
		c.gridx = 0;
		c.gridy = 1;
		c.weighty = 10.0;
		c.fill = GridBagConstraints.VERTICAL;
		JPanel comp0 = new JPanel();
		comp0.setOpaque(false);
		
		g.setConstraints(comp0,c);
		p1.add(comp0);		
	}
	
	public void update() throws TGC_EFripInfoException
	{
		
		// Superclass failures are printed and swallowed so this panel still refreshes its own
		// controls.
		try
		{
			super.update();
		}
		catch(TGC_EFripInfoException e) { e.printStackTrace();}
		catch(Exception e) { e.printStackTrace();}
		
		
		String device = iOptionsModel.getDevice();
		// With no device selected, the method returns before any config lookup, and the controls
		// keep their previous state.
		if (device == null) return;


		CFS_TProxy RipConfigServerProxy = Finder.getConfigServer();
		
		StringBuffer FastRipPathBuf;
		FastRipPathBuf = new StringBuffer(80);
		FastRipPathBuf.append(sDevicesInstancesKey);
		FastRipPathBuf.append(device);
		FastRipPathBuf.append(sSep);
		FastRipPathBuf.append(sFastRip);
		String FastRipPath = FastRipPathBuf.toString();
		
		try
		{
				// If either child is missing, a TGC_EFripInfoException names the full item path,
				// for example the FastRip path followed by "/KernelVersion".
				BG_TTree FastRipInfoTree = (BG_TTree)
					RipConfigServerProxy.Get(FastRipPath);

				iKernelVersion = (String)FastRipInfoTree.GetDataOfChild(sKernelVersion,47);
				iType            = (String)FastRipInfoTree.GetDataOfChild(sIdentification,47);
				if (iKernelVersion == null)
				{
					throw new TGC_EFripInfoException((FastRipPath + sSep + sKernelVersion),"Could not find item");
				}
				if (iType == null)
				{
					throw new TGC_EFripInfoException((FastRipPath + sSep + sIdentification),"Could not find item");
				}
		}
		catch (BG_EException e)
		{
			e.printStackTrace();
			// A dispatcher-not-running error becomes TGC_EDispatcherNotRunning, built from the
			// node name and info port in the exception's data table. Any other config-server error
			// is wrapped with the path.
			if (e.GetSubClassName().equals("CFS_EDispatcherNotRunning"))
			{
				Hashtable h = (Hashtable) e.GetData();
				String RipNodeName = (String)h.get("RipNodeName");
				String InfoPortNumber = (String)h.get("InfoPortNumber");
				throw new TGC_EDispatcherNotRunning(FastRipPath,RipNodeName,InfoPortNumber);
			}
			throw new TGC_EFripInfoException(FastRipPath,e.toString());
		} catch (TGC_EFripInfoException e)
		{
			// The missing-item exception is rethrown unchanged, so the generic catch below does
			// not wrap it again.
			e.printStackTrace();
			throw e;
		} catch (Exception e)
		{
			e.printStackTrace();
			throw new TGC_EFripInfoException(FastRipPath,e.toString());
		}
		
		// Identifications starting with "FlexRipP_PS" hide the PDF version and combine-layers
		// groups and turn off their public parameter support. Any other identification shows them
		// and turns it on.
		if (iType.startsWith("FlexRipP_PS"))
		{
			iPDFVersionGrp.setVisible(false);
			iCombineLayersGrp.setVisible(false);
			iPDFVersionComboBox.setAllowPublicParameterSupport(false);
			iCombineLayers.setAllowPublicParameterSupport(false);
		}
		else
		{
			iPDFVersionGrp.setVisible(true);
			iCombineLayersGrp.setVisible(true);
			iPDFVersionComboBox.setAllowPublicParameterSupport(true);
			iCombineLayers.setAllowPublicParameterSupport(true);
		}
		
		
		// The cast requires the model passed to the constructor to be an FRPP_TRipOptionsModel.
		// The merging flag decides whether plate size is shown in the configuration group.
		boolean mergingEnabled = ((FRPP_TRipOptionsModel)iOptionsModel).mergingEnabled();
        iConfigurationGroup.setVisiblePlateSize( mergingEnabled );

		iResPanel.update(device);

		// set combobox
		iCompComboBox.update(device);

		// SingleFile defaults to checked when the option is absent; a present value must be a
		// Boolean.
		Object option = iOptionsModel.getOption("SingleFile");
		Boolean b = new Boolean(true);
		if (option != null)
		{
			b = (Boolean) option;
		}
		if (b.booleanValue())
			iSingleFile.setSelected(true);
		else
			iSingleFile.setSelected(false);

		// Job 0's Encoding is copied into the panel options. SetValue runs after update(device),
		// so the copied value is applied after the combo is refreshed.
		String encoding = (String) iOptionsModel.getJobOption(0,"Encoding");
		iOptionsModel.setOption("Encoding", encoding);
		iEncodingComboBox.update(device);
		iEncodingComboBox.SetValue(encoding);

		
		// PDFVersion is copied from job 0 for every type, but the combo is refreshed only when the
		// identification starts with "FlexRipP_PDF".
		Object option2 = iOptionsModel.getJobOption(0,"PDFVersion");
		iOptionsModel.setOption("PDFVersion", option2);
		// set combobox
		if (iType.startsWith("FlexRipP_PDF")) iPDFVersionComboBox.update(device);

		
		// CombineLayers defaults to unchecked when job 0 has no value.
		Object option3 = iOptionsModel.getJobOption(0,"CombineLayers");
		Boolean b3 = new Boolean(false);
		if (option3 != null)
		{
			b3 = (Boolean) option3;
		}
		if (b3.booleanValue())
			iCombineLayers.setSelected(true);
		else
			iCombineLayers.setSelected(false);



		
		// For each setting, a key present in the dispatcher queue settings shows its value with
		// the dispatcher icon. An absent key shows the TICKET source with empty text. Keys are
		// matched exactly, including case, such as "encoding", "PDFversion" and "Antialias".
		Hashtable dispatcherQueueOptions = iOptionsModel.getDispatcherQueueSettings();

		if (dispatcherQueueOptions.containsKey("Resolution") == true)
		{
			String res = (String) dispatcherQueueOptions.get("Resolution");
			// A queue Resolution of "600" is shown as "600 ppi".
			iResolutionPanel.update(iDispatcherIcon, res + " ppi");
		} else
		{
			iResolutionPanel.update(TGC_TOptionSource.TICKET, "");
		}

		if (dispatcherQueueOptions.containsKey("SingleMulti") == true)
		{
			String res = (String) dispatcherQueueOptions.get("SingleMulti");
			// Only "Single" or "Multi", ignoring case, update the panel; any other value leaves it
			// as it was.
			if (res.equalsIgnoreCase("Single"))
				iSingleFilePanel.update(iDispatcherIcon, "Single File");
			if (res.equalsIgnoreCase("Multi"))
				iSingleFilePanel.update(iDispatcherIcon, "Multi File");
		} else
		{
			iSingleFilePanel.update(TGC_TOptionSource.TICKET, "");
		}
		if (dispatcherQueueOptions.containsKey("Compression") == true)
		{
			String res = (String) dispatcherQueueOptions.get("Compression");
			iCompPanel.update(iDispatcherIcon, res);
		} else
		{
			iCompPanel.update(TGC_TOptionSource.TICKET, "");
		}
		if (dispatcherQueueOptions.containsKey("encoding") == true)
		{
			String res = (String) dispatcherQueueOptions.get("encoding");
			iEncodingPanel.update(iDispatcherIcon, res);
		} else
		{
			iEncodingPanel.update(TGC_TOptionSource.TICKET, "");
		}
		
		
		// For non-PDF identifications the PDF version and combine-layers panels are left
		// untouched, since their groups were hidden above.
		if (iType.startsWith("FlexRipP_PDF"))
		{
			if (dispatcherQueueOptions.containsKey("PDFversion") == true)
			{
				String res = (String) dispatcherQueueOptions.get("PDFversion");
				iPDFVersionPanel.update(iDispatcherIcon, res);
			} else
			{
				iPDFVersionPanel.update(TGC_TOptionSource.TICKET, "");
			}
			
			if (dispatcherQueueOptions.containsKey("PDFCombineLayers") == true)
			{
				String res = (String) dispatcherQueueOptions.get("PDFCombineLayers");
				// "Yes" shows "Softproofing" and "No" shows "No Softproofing", ignoring case;
				// other values change nothing.
				if (res.equalsIgnoreCase("No"))
					iCombineLayersPanel.update(iDispatcherIcon, "No Softproofing");
				if (res.equalsIgnoreCase("Yes"))
					iCombineLayersPanel.update(iDispatcherIcon, "Softproofing");
			} else
			{
				iCombineLayersPanel.update(TGC_TOptionSource.TICKET, "");
			}
		}
		
		// FRPType must be present on job 0, since the value is compared with equals below.
		iRipType = (String)iOptionsModel.getJobOption(0,"FRPType");
		
		iAntiAlias.update();
		if (dispatcherQueueOptions.containsKey("Antialias") == true)
		{
			String res = (String) dispatcherQueueOptions.get("Antialias");
			iAntiAliasPanel.update(iDispatcherIcon, res);
		} else
		{
			iAntiAliasPanel.update(TGC_TOptionSource.TICKET, "");
		}
		
		// anti-aliasing is only offered for the PSU and PDFU rip types
		if (!iRipType.equals("PSU") && !iRipType.equals("PDFU"))
		{
			iAntiAliasPanel.setVisible(false);
			iAntiAliasLab.setVisible(false);
		}
		else
		{
			iAntiAliasPanel.setVisible(true);
			iAntiAliasLab.setVisible(true);
		}

		TGFS_TDBG.Type(2,
				" FRPP_TRipOutputPanel: Update done.");
	}

	/**
	 * Adds nothing to the superclass launch.
	 */
	public void launch()
	{



		super.launch();

	}

}
