/*
 * Builds a Swing options panel for an acquisition-to-CT conversion task. The panel edits an
 * ACQ2CT_TOptionsModel through string keys. The constructor fills the profile lists from the CMS
 * server proxy and wires ListListener and RadioListener, which write each selection into the
 * model. update copies the model's values back into the widgets and enables or disables groups by
 * the image's color mode. launch stores the checkbox values and the chosen ink-converter profile.
 * The static merge sort orders the server's name lists case-insensitively before they are shown.
 */
package com.ralletor.bg.core.io.acq2ct.task;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_TGridPanel;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class ACQ2CT_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
		/**
		 * Radio pair choosing between one device-link process and separate RGB, CMYK and rendering
		 * choices; update_radio enables the matching group.
		 */
		protected JRadioButton iDeviceLinkProfile;
		protected JRadioButton iDeviceProfiles;

		protected JLabel iProcessLabel;
		protected JComboBox iProcessList;
		protected boolean iProcessListProfile;
		protected JLabel iRGBProfileLabel;
		protected JComboBox iRGBProfileList;
		protected JLabel iCMYKProfileLabel;
		protected JComboBox iCMYKProfileList;
		protected JLabel iRenderingLabel;
		protected JComboBox iRenderingList;
		/**
		 * Match IDs in the same order as the rendering names, so ID k belongs to rendering combo
		 * index k+1, after the blank first entry.
		 */
		protected Vector iICCMatchesID;

		// Ink converter opts

		protected boolean iInkConvLicense;
		/**
		 * Maps an ink-converter key such as "gcr" to its translated label; update uses it to
		 * select the label for a stored key.
		 */
		protected Hashtable iInkConvProducts;
		/**
		 * Reverse of iInkConvProducts, from translated label back to key. If two labels translate
		 * to the same text, the later put overwrites the earlier one.
		 */
		protected Hashtable iInkConvProductsR;

		protected JLabel iInkConvProdLabel;
		protected JComboBox iInkConvProdList;

		protected JLabel iInkConvProfLabel;
		protected JComboBox iInkConvProfList;

		protected TGC_TCheckBox iProcessLWMask;
		protected TGC_TCheckBox iProcessPixelMask;
		protected TGC_TCheckBox iKeepIndexed;
		protected TGC_TCheckBox iAddIcon;
		protected TGC_TCheckBox iAddPreview;

	private static void swap(Object[] array, int i, int j) {
		Object tmp = array[i];
		array[i] = array[j];
		array[j] = tmp;
	}

	/**
	 * Sorts src[low..high) into dest, ordering elements by toString().toLowerCase(). At each level
	 * the two arrays swap roles, so both must hold the same elements on entry. Ties take the left
	 * element first, so equal names keep their input order.
	 */
	private static void mergeSort(Object[] src, Object[] dest, int low, int high) {
	    int length = high - low;

	// Insertion sort on smallest arrays
		if (length < 7) {
		    // Runs below 7 elements use insertion sort directly in dest. For example ["b","A","c"]
		    // compares "b" with "a", swaps them, and gives ["A","b","c"].
		    for (int i=low; i<high; i++)
			for (int j=i; j>low &&
				 dest[j-1].toString().toLowerCase().compareTo(dest[j].toString().toLowerCase())>0; j--)
			    swap(dest, j, j-1);
		    return;
		}

	// Recursively sort halves of dest into src
	    int mid = (low+high)/2;
	    // Sorts each half into src, using dest as the scratch source, so the merge below reads
	    // from src.
	    mergeSort(dest, src, low, mid);
	    mergeSort(dest, src, mid, high);

	// If list is already sorted, just copy from src to dest.  This is an
	// optimization that results in faster sorts for nearly ordered lists.
		if (src[mid-1].toString().toLowerCase().compareTo(src[mid].toString().toLowerCase())<=0)
		{
		    // Both halves are already in order, because the last element of the left half is not
		    // greater than the first of the right, so one copy finishes this range.
		    System.arraycopy(src, low, dest, low, length);
		    return;
		}

	// Merge sorted halves (now in src) into dest
	    for(int i = low, p = low, q = mid; i < high; i++) {
		// Takes from the left half while it has elements and its head is not greater than the
		// right head; q>=high means the right half is used up.
		if (q>=high || p<mid && src[p].toString().toLowerCase().compareTo(src[q].toString().toLowerCase())<=0)
		    dest[i] = src[p++];
		else
		    dest[i] = src[q++];
	    }
	}

	private static void sort(Object[] a)
	{
		// The clone gives src the same contents as a, which mergeSort requires; the result ends up
		// in a.
		mergeSort((Object[])a.clone(), a, 0, a.length);
	}
	/**
	 * Sorts the Vector in place by copying it to an array, sorting that array, and writing each
	 * element back at its own index.
	 */
	public static void sort(Vector a)
	{
		Object[] oA = new Object[a.size()];
		for(int i = 0; i < a.size(); i++)
			oA[i]=a.elementAt(i);

		sort(oA);

		for(int i = 0; i < a.size(); i++)
			a.setElementAt( oA[i] ,i);

	}

	/**
	 * One listener for all combo boxes; it finds the source box and writes that box's selection
	 * into the model. iInkConvProfList has no branch here, so its value is stored only by launch.
	 */
	private class ListListener implements ActionListener
	{
			public void actionPerformed(ActionEvent e) {
				System.out.println("ACQ2CT_TOptionsPanel::ListListener");
				ACQ2CT_TOptionsModel model = (ACQ2CT_TOptionsModel)ACQ2CT_TOptionsPanel.this.getModel();

				if(e.getSource() == iProcessList) {
					model.setOption("acq2ct.rgb2cmyk.processlink",iProcessList.getSelectedItem());
				}
				else if(e.getSource() == iRenderingList) {
					// Subtracts 1 for the blank first entry. The blank entry gives -1 and fails
					// the range check, so choosing it leaves the stored rendering unchanged.
					int selected = iRenderingList.getSelectedIndex() - 1;
					if((selected >= 0) && (selected < iICCMatchesID.size()))
						model.setOption("acq2ct.rgb2cmyk.rendering",(Integer)iICCMatchesID.elementAt(selected));
				}
				else if(e.getSource() == iRGBProfileList) {
					// Index 0 is the translated "embedded" label, so the model gets the fixed key
					// "embedded" rather than the display text.
					String rgbProfile = "embedded";
					if( iRGBProfileList.getSelectedIndex() != 0 )
						rgbProfile = (String) iRGBProfileList.getSelectedItem();
					model.setOption("acq2ct.rgb2cmyk.rgbprofile", rgbProfile );
				}
				else if(e.getSource() == iCMYKProfileList) {
					model.setOption("acq2ct.rgb2cmyk.cmykprofile",iCMYKProfileList.getSelectedItem());
				}
				else if(e.getSource() == iInkConvProdList) {
					// Clears the previous product's profiles before the list is refilled for the
					// new product.
					iInkConvProfList.removeAllItems();
					String chs = (String)iInkConvProdList.getSelectedItem();
					if( chs != null) {
						// Turns the translated label back into its key, such as "sep2sep", which
						// is the value the model and the CMS server use.
						String sel = (String)iInkConvProductsR.get(chs);
						model.setOption("acq2ct.inkconv.product",sel);

						if( sel.compareTo("none") == 0)
						{
							iInkConvProfList.setEnabled(false);
						}
						else
						{
							iInkConvProfList.setEnabled(true);

							Vector matches;
							try
							{
								CMS_TProxy client = Finder.getCMSServer();
								// Asks the server for the process links of the chosen product; on
								// any exception the list stays empty and gets the blank
								// placeholder below.
								matches = client.ProcessLinksForProduct(sel);
								sort(matches);

								for(int i = 0; i < matches.size();i++)
								{
									String val = (String)matches.elementAt(i);
									iInkConvProfList.addItem( val );
								}
							}
							catch(Exception se) {
								se.printStackTrace();
							}
						}
						// adjust
						if( iInkConvProfList.getItemCount() == 0 )
							iInkConvProfList.addItem("");
						else {
							// Restores the profile stored earlier. If that name is not among the
							// new items, the non-editable combo keeps its current selection.
							String selItem = (String)model.getOption("acq2ct.inkconv.profile");
							iInkConvProfList.setSelectedItem(	selItem );
						}
					}
					else
					{
						iInkConvProfList.setEnabled(false);
					}

				}
			}
		}
		/**
		 * Switches between the device-link mode and the device-profile mode, updating the widgets
		 * and the model flag together.
		 */
		private class RadioListener implements ActionListener
		{
			public void actionPerformed(ActionEvent ev) {
				System.out.println("ACQ2CT_TOptionsPanel::RadioListener");
				ACQ2CT_TOptionsModel model = (ACQ2CT_TOptionsModel)ACQ2CT_TOptionsPanel.this.getModel();
				if(ev.getSource() == iDeviceLinkProfile)
				{
					update_radio(true,false);
					model.UseProcessLink(true);
				}
				else if(ev.getSource() == iDeviceProfiles)
				{
					update_radio(false,true);
					model.UseProcessLink(false);
				}
			}
		}
		/**
		 * The first flag enables the process-link widgets and the second enables the RGB, CMYK and
		 * rendering widgets; update passes (false,false) to disable both groups.
		 */
		protected void update_radio(boolean iDeviceLink, boolean iDevices)
		{
			iProcessList.setEnabled(iDeviceLink);
			iProcessLabel.setEnabled(iDeviceLink);
			iRenderingList.setEnabled(iDevices);
			iRenderingLabel.setEnabled(iDevices);
			iRGBProfileList.setEnabled(iDevices);
			iRGBProfileLabel.setEnabled(iDevices);
			iCMYKProfileList.setEnabled(iDevices);
			iCMYKProfileLabel.setEnabled(iDevices);
		}




		protected ListListener iListListener;
		protected RadioListener iRadioListener;

		/**
		 * Refills the four CMS combo boxes from the server. The listeners are already registered,
		 * so adding the first item to an empty box can fire ListListener and write that item into
		 * the model. An exception stops the filling partway and is only printed.
		 */
		private void GetCMSProcess()
		{
			try
			{
				CMS_TProxy client = Finder.getCMSServer();

				// make sure lists empty
				iProcessList.removeAllItems();
				iRGBProfileList.removeAllItems();
				iCMYKProfileList.removeAllItems();
				iRenderingList.removeAllItems();

				Vector ProcessProfiles;
				Vector MonitorProfiles;
				Vector ScannerProfiles;
				Vector CMYKProfiles;
				Vector IntentProfiles;

				// Process links are requested under the product name "scan".
				ProcessProfiles = client.ProcessLinksForProduct("scan");
				sort(ProcessProfiles);
				for(int i = 0; i < ProcessProfiles.size();i++)
				{
					String val = (String)ProcessProfiles.elementAt(i);
					iProcessList.addItem( val );
				}

				CMYKProfiles = client.PrintProcesses();
				sort(CMYKProfiles);
				for(int i = 0; i < CMYKProfiles.size();i++)
				{
					String val = (String)CMYKProfiles.elementAt(i);
					iCMYKProfileList.addItem( val );
				}

				// RGB sources: monitor and scanner profiles
				MonitorProfiles = client.MonitorProcesses();
				ScannerProfiles =  client.ScannerProcesses();
				// Monitor and scanner profiles are merged into one RGB source list and sorted
				// together; duplicate names stay in the list.
				MonitorProfiles.addAll(ScannerProfiles);
				sort(MonitorProfiles);

				// Entry 0 stands for the image's embedded profile, matching the index checks in
				// ListListener and update.
				iRGBProfileList.addItem( Loc.translate("acq2ct.rgb2cmyk.process.embedded") );
				for(int i = 0; i < MonitorProfiles.size();i++)
				{
					String val = (String)MonitorProfiles.elementAt(i);
					iRGBProfileList.addItem( val );
				}

				IntentProfiles = client.GetICCMatchNames();
				// Names and IDs are kept unsorted so that their positions stay paired.
				iICCMatchesID = client.GetICCMatches();

				// The blank entry shifts every rendering name one place, which is why ListListener
				// and update add or subtract 1.
				iRenderingList.addItem( "" );
				for(int i = 0; i < IntentProfiles.size();i++)
				{
					String val = (String)IntentProfiles.elementAt(i);
					iRenderingList.addItem( val );
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * The model is created before any widget because the checkboxes bind to it by key. The Loc
		 * databases are added before the first translate call, and listeners are registered before
		 * GetCMSProcess fills the lists.
		 */
		public ACQ2CT_TOptionsPanel(){

			super(new ACQ2CT_TOptionsModel());
			System.out.println("ACQ2CT_TOptionsPanel::ACQ2CT_TOptionsPanel");
			ACQ2CT_TOptionsModel model = (ACQ2CT_TOptionsModel)this.getModel();
			Loc.addDatabase("acq2ct");
			Loc.addDatabase("tgc");

			iDeviceLinkProfile = new JRadioButton(Loc.translate("acq2ct.rgb2cmyk.devicelinkprofile"));
			iDeviceProfiles = new JRadioButton(Loc.translate("acq2ct.rgb2cmyk.deviceprofiles"));

			// lists
			iProcessLabel = new JLabel(Loc.translate("acq2ct.rgb2cmyk.process"));
			iProcessList = new JComboBox();
			iProcessListProfile = false;

			iRGBProfileLabel = new JLabel(Loc.translate("acq2ct.rgb2cmyk.rgbprofiles"));
			iRGBProfileList = new JComboBox();

			iCMYKProfileLabel = new JLabel(Loc.translate("acq2ct.rgb2cmyk.cmykprofiles"));
			iCMYKProfileList = new JComboBox();

			iRenderingLabel = new JLabel(Loc.translate("acq2ct.rgb2cmyk.rendering"));
			iRenderingList = new JComboBox();

			iInkConvProducts = new Hashtable();
			iInkConvProductsR = new Hashtable();
			iInkConvProdLabel = new JLabel(Loc.translate("acq2ct.inkconv.product"));
			iInkConvProdList = new JComboBox();

			iInkConvProfLabel = new JLabel(Loc.translate("acq2ct.inkconv.profile"));
			iInkConvProfList = new JComboBox();

			// Each checkbox is tied to its model key with a default of false; its update and
			// launch calls move the value between the model and the box.
			iProcessLWMask = new TGC_TCheckBox(model,Loc.translate("acq2ct.keep.lwmask"),"acq2ct.processlwmask",false);
			iProcessPixelMask = new TGC_TCheckBox(model,Loc.translate("acq2ct.keep.pixelmask"),"acq2ct.processpixelmask",false);
			iKeepIndexed = new TGC_TCheckBox(model,Loc.translate("acq2ct.keep.indexed"),"acq2ct.keepindexed",false);
			iAddIcon = new TGC_TCheckBox(model,Loc.translate("acq2ct.add.icon"),"acq2ct.addicon",false);
			iAddPreview = new TGC_TCheckBox(model,Loc.translate("acq2ct.add.preview"),"acq2ct.addpreview",false);
			//*************/
			// BEGIN GUI //
			//*************/
			iListListener = new ListListener();
			iRadioListener = new RadioListener();
			iProcessList.addActionListener(iListListener);
			iRenderingList.addActionListener(iListListener);
			iRGBProfileList.addActionListener(iListListener);
			iCMYKProfileList.addActionListener(iListListener);
			iInkConvProdList.addActionListener(iListListener);
			iInkConvProfList.addActionListener(iListListener);
			iDeviceProfiles.addActionListener(iRadioListener);
			iDeviceLinkProfile.addActionListener(iRadioListener);

			// The ink-converter group is shown only when this permission check succeeds, yet its
			// maps and list are filled either way.
			iInkConvLicense = BG_TPerm.FlexInfo("flbatchcms");
			GetCMSProcess();

			//************************/
			// ADD COMPONENTS TO GUI//
			//************************/
			ButtonGroup Rad = new ButtonGroup();
			Rad.add(iDeviceLinkProfile);
			Rad.add(iDeviceProfiles);
			// Options Panel
			BG_TGridPanel OptionsPanel = new BG_TGridPanel(18,1,false);
			OptionsPanel.setBorder(new TitledBorder(Loc.translate("acq2ct.keep")));
			OptionsPanel.add(0,0,iProcessPixelMask,17,1);
			OptionsPanel.add(1,0,iProcessLWMask,17,1);

			BG_TGridPanel AddPanel = new BG_TGridPanel(18,1,false);
			AddPanel.setBorder(new TitledBorder(Loc.translate("acq2ct.add")));
			AddPanel.add(0,0,iAddIcon,18,1);
			AddPanel.add(1,0,iAddPreview,18,1);

			BG_TGridPanel FilterPanel = new BG_TGridPanel(18,1,false);
			FilterPanel.setInsets(new Insets(0,8,0,0));
			FilterPanel.add(0,0,iKeepIndexed,17,1);

			// CMS Panel
			BG_TGridPanel CMSBox = new BG_TGridPanel(18,1,false);
			CMSBox.setInsets(new Insets(0,16,0,0));
			CMSBox.add(0,0,iProcessLabel,17,1);
			CMSBox.add(1,0,iProcessList,17,1);

			BG_TGridPanel CMSSubBox = new BG_TGridPanel(18,1,false);
			CMSSubBox.setInsets(new Insets(0,16,0,0));
			CMSSubBox.add(0,0,iRGBProfileLabel,17,1);
			CMSSubBox.add(1,0,iRGBProfileList,17,1);
			CMSSubBox.add(2,0,iCMYKProfileLabel,17,1);
			CMSSubBox.add(3,0,iCMYKProfileList,17,1);
			CMSSubBox.add(4,0,iRenderingLabel,17,1);
			CMSSubBox.add(5,0,iRenderingList,17,1);

			/* Fill Ink Converter Products*/
			iInkConvProducts.put("none",Loc.translate("acq2ct.inkconv.none"));
			iInkConvProducts.put("sep2sep",Loc.translate("acq2ct.inkconv.sep2sep"));
			iInkConvProducts.put("gcr",Loc.translate("acq2ct.inkconv.gcr"));
			iInkConvProducts.put("ucr",Loc.translate("acq2ct.inkconv.ucr"));

			// Keys here are the translated labels, which is the text the combo box returns from
			// getSelectedItem.
			iInkConvProductsR.put(Loc.translate("acq2ct.inkconv.none"),"none");
			iInkConvProductsR.put(Loc.translate("acq2ct.inkconv.sep2sep"),"sep2sep");
			iInkConvProductsR.put(Loc.translate("acq2ct.inkconv.gcr"),"gcr");
			iInkConvProductsR.put(Loc.translate("acq2ct.inkconv.ucr"),"ucr");

			// The first added item becomes the selection, so ListListener can record "none" and
			// disable the profile list at this point.
			iInkConvProdList.addItem(Loc.translate("acq2ct.inkconv.none"));
			iInkConvProdList.addItem(Loc.translate("acq2ct.inkconv.sep2sep"));
			iInkConvProdList.addItem(Loc.translate("acq2ct.inkconv.gcr"));
			iInkConvProdList.addItem(Loc.translate("acq2ct.inkconv.ucr"));

			BG_TGridPanel InkConvOpts = new BG_TGridPanel(18,1,false);
			InkConvOpts.setBorder(new TitledBorder(Loc.translate("acq2ct.inkconv")));
			InkConvOpts.add(0,0,iInkConvProdLabel,17,1);
			InkConvOpts.add(1,0,iInkConvProdList,17,1);

			InkConvOpts.add(2,0,iInkConvProfLabel,17,1);
			InkConvOpts.add(3,0,iInkConvProfList,17,1);

			BG_TGridPanel AddAddPanels = new BG_TGridPanel(18,1,true);

			AddAddPanels.add(0,0,OptionsPanel,17,1);
			AddAddPanels.add(1,0,AddPanel,17,1);
			AddAddPanels.add(2,0,FilterPanel,17,1);

			BG_TGridPanel RGB2CMYKPanel = new BG_TGridPanel(18,1,false);

			RGB2CMYKPanel.setBorder(new TitledBorder(Loc.translate("acq2ct.rgb2cmyk")));

			RGB2CMYKPanel.add(0,0,iDeviceLinkProfile,17,1);
			RGB2CMYKPanel.add(1,0,CMSBox,17,1);

			RGB2CMYKPanel.add(2,0,iDeviceProfiles,17,1);
			RGB2CMYKPanel.add(3,0,CMSSubBox,17,1);

			BG_TGridPanel CMYK2CMYKPanel = new BG_TGridPanel(18,1,false);
			CMYK2CMYKPanel.add(0,0,InkConvOpts,17,1);

			BG_TGridPanel InputOptsPanel = new BG_TGridPanel(18,3,false);

			InputOptsPanel.setBorder(new CompoundBorder(
										 new BevelBorder(BevelBorder.RAISED),
										 new EmptyBorder(10,10,10,10)));

			InputOptsPanel.add(0,0,AddAddPanels,17,1);
			// Columns 0 and 1 always appear; column 2 holds the ink-converter panel only with the
			// license.
			InputOptsPanel.add(0,1,RGB2CMYKPanel,17,1);
			if( iInkConvLicense )
				InputOptsPanel.add(0,2,CMYK2CMYKPanel,17,1);

			setLayout(new BorderLayout(5,5));
			add(InputOptsPanel,BorderLayout.CENTER);

			// Device-link mode is the default until update reads the model's UseProcessLink flag.
			iDeviceLinkProfile.setSelected(true);
			update_radio(true,false);
	}


		/**
		 * Copies model values into the widgets; a missing option selects index 0, which is the
		 * first process, the "embedded" entry, the first CMYK profile or the blank rendering.
		 */
		public void update() {
			System.out.println("ACQ2CT_TOptionsPanel::update");
			ACQ2CT_TOptionsModel model = (ACQ2CT_TOptionsModel)this.getModel();

			int i;

			iProcessLWMask.update();
			iProcessPixelMask.update();
			iKeepIndexed.update();
			iAddIcon.update();
			iAddPreview.update();

			Object option = model.getOption("acq2ct.rgb2cmyk.processlink");
			if(option != null) {
					iProcessList.setSelectedItem(option);
			}
			else iProcessList.setSelectedIndex(0);

			option = model.getOption("acq2ct.rgb2cmyk.rgbprofile");
			if(option != null) {
				// The stored "embedded" key matches no list item directly, so it is mapped back to
				// index 0.
				if(((String)option).equals("embedded")) iRGBProfileList.setSelectedIndex(0);
				else iRGBProfileList.setSelectedItem(option);
			}
			else iRGBProfileList.setSelectedIndex(0);

			option = model.getOption("acq2ct.rgb2cmyk.cmykprofile");
			if(option != null) {
					iCMYKProfileList.setSelectedItem(option);
			}
			else iCMYKProfileList.setSelectedIndex(0);

			option = model.getOption("acq2ct.rgb2cmyk.rendering");
			if(option != null) {
					// A stored ID missing from iICCMatchesID gives indexOf -1, so index 0 (the
					// blank entry) is selected; an ID at position 2 selects index 3.
					i = ( iICCMatchesID.indexOf(option) );
					iRenderingList.setSelectedIndex(i+1);
			}
			else iRenderingList.setSelectedIndex(0);

			if( model.UseProcessLink())
			{
				iDeviceLinkProfile.setSelected(true);
				update_radio(true,false);
			}
			else
			{
				iDeviceProfiles.setSelected(true);
				update_radio(false,true);
			}

			option = model.getOption("acq2ct.inkconv.product");
			// A stored ink-converter product is shown only when restrictions are off or the image
			// is CMYK; otherwise the "none" label is selected, and this can fire ListListener and
			// store "none".
			if(option != null && ( !model.UseRestrictions() || model.IsCMYK() )   )
				iInkConvProdList.setSelectedItem((String)iInkConvProducts.get(option));
			else
				iInkConvProdList.setSelectedItem((String)iInkConvProducts.get("none"));

			if( model.UseRestrictions() )
			{
				// Under restrictions, ink conversion is enabled only for CMYK images and the radio
				// pair only for images where IsRGB is true; otherwise both RGB-to-CMYK groups are
				// disabled.
				boolean bGray = model.IsRGB();
				boolean bCMYK = model.IsCMYK();

				iInkConvProdList.setEnabled(bCMYK);
				iInkConvProfList.setEnabled(bCMYK);
				iInkConvProdLabel.setEnabled(bCMYK);
				iInkConvProfLabel.setEnabled(bCMYK);
				iDeviceProfiles.setEnabled(bGray);
				iDeviceLinkProfile.setEnabled(bGray);

				if(!bGray)
					update_radio(false,false);
			}
			else
			{
				iInkConvProdList.setEnabled(true);
				iInkConvProfList.setEnabled(true);
				iInkConvProdLabel.setEnabled(true);
				iInkConvProfLabel.setEnabled(true);
				iDeviceProfiles.setEnabled(true);
				iDeviceLinkProfile.setEnabled(true);
			}
		}

		/**
		 * Writes the checkbox values to the model, then stores the selected ink-converter profile,
		 * or an empty string when the list has no selection.
		 */
		public void launch() {
			System.out.println("ACQ2CT_TOptionsPanel::launch");
			iProcessLWMask.launch();
			iProcessPixelMask.launch();
			iKeepIndexed.launch();
			iAddIcon.launch();
			iAddPreview.launch();

			ACQ2CT_TOptionsModel model = (ACQ2CT_TOptionsModel)this.getModel();

			String chs = (String)iInkConvProfList.getSelectedItem();
			if( chs != null)
				model.setOption("acq2ct.inkconv.profile",chs );
			else
				model.setOption("acq2ct.inkconv.profile","" );
		}
}
