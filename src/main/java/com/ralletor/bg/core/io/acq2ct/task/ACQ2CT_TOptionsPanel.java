/*
 * Builds the Swing options panel for the acq2ct task and keeps it in step with an
 * ACQ2CT_TOptionsModel. The constructor fills the process-link, RGB, CMYK and rendering lists from
 * the CMS server. It lays out the checkbox, RGB-to-CMYK and ink-conversion groups, and attaches
 * two listeners that write each selection into the model as soon as it changes. update() runs the
 * other way: it pushes stored options into the controls, warns about stored names the server no
 * longer offers, and enables controls according to the model's RGB/CMYK restrictions. launch()
 * then writes the one value that no listener covers.
 */
package com.ralletor.bg.core.io.acq2ct.task;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TGridPanel;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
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

public class ACQ2CT_TOptionsPanel extends TGF_TAbstractOptionsPanel{

/**
 * Data member declarations
 */
    /* scanner CMS process lists */
    private JRadioButton iDeviceLinkProfile,iDeviceProfiles;
    private JLabel iProcessLabel;
    private JComboBox  iProcessList;
    private JLabel iRGBProfileLabel;
    private JComboBox iRGBProfileList;
    private JLabel iCMYKProfileLabel;
    private JComboBox  iCMYKProfileList;
    private JLabel iRenderingLabel;
    private JComboBox   iRenderingList;

    /* flex CMS info */
    private boolean iInkConvLicense;
    /**
     * Maps each internal ink-conversion key such as "gcr" to its localized label; update() uses it
     * to show a stored key in the product list.
     */
    private Hashtable<String,String> iInkConvProducts;
    /**
     * Reverse of iInkConvProducts, from localized label back to internal key, used when the user
     * picks a product; the four translated labels must differ or one key would be lost here.
     */
    private Hashtable<String,String> iInkConvProductsR;

    /* color_convert panel data members*/
    private JLabel iInkConvProdLabel;
    private JComboBox iInkConvProdList;
    private JLabel iInkConvProfLabel;
    private JComboBox iInkConvProfList;

    /**
     * Rendering ids from the CMS server, paired by position with the names in iRenderingList,
     * shifted by one because of that list's blank first entry.
     */
    private Vector<Integer> iICCMatchesID;
    /**
     * Monitor and scanner process names in sorted order, the same order as iRGBProfileList after
     * its embedded entry; update() checks stored RGB profiles against it.
     */
    private Vector<String>  iRGBProfiles;
    private Vector<String>  iCMYKProfiles;
    /**
     * Sorted process links for the "scan" product, mirroring iProcessList; update() uses it to
     * validate the stored link.
     */
    private Vector<String>  iProcessLinks;

    /* Boolean Options panel data members*/
    private TGC_TCheckBox iProcessLWMask,iProcessPixelMask,iKeepIndexed,iAddIcon,iAddPreview;

    /**
     * Shared by every combo box and branching on the event source, so a list without its own
     * branch, such as iInkConvProfList, is ignored by it.
     */
    private ListListener iListListener;
    private RadioListener iRadioListener;

/**
 * Constructor
 */

    public ACQ2CT_TOptionsPanel() {
        // The model is created here and read back through getModel() with a cast in every method,
        // so each checkbox and listener writes to this one instance.
        super(new ACQ2CT_TOptionsModel());

        System.out.println("ACQ2CT_TOptionsPanel::ACQ2CT_TOptionsPanel");
        ACQ2CT_TOptionsModel lModel = (ACQ2CT_TOptionsModel)getModel();

                // The localization databases are registered before any Loc.translate call below,
                // since every label comes from them.
                Loc.addDatabase("acq2ct");
                Loc.addDatabase("tgc");

        //Create the rgb to cymyk convertion options panel

        iDeviceLinkProfile  = new JRadioButton(Loc.translate("acq2ct.rgb2cmyk.devicelinkprofile"));
        iDeviceProfiles     = new JRadioButton(Loc.translate("acq2ct.rgb2cmyk.deviceprofiles"));
        iProcessLabel       = new JLabel(Loc.translate("acq2ct.rgb2cmyk.process"));
        iProcessList              = new JComboBox();
        iRGBProfileLabel    = new JLabel(Loc.translate("acq2ct.rgb2cmyk.rgbprofiles"));
        iRGBProfileList           = new JComboBox();
        iCMYKProfileLabel   = new JLabel(Loc.translate("acq2ct.rgb2cmyk.cmykprofiles"));
        iCMYKProfileList          = new JComboBox();
        iRenderingLabel     = new JLabel(Loc.translate("acq2ct.rgb2cmyk.rendering"));
        iRenderingList            = new JComboBox();

        // put all the table entries in a hashtable
          //internal value as key and localized value as value

          //Create the CMYK conversion option panels.

          iInkConvProducts  = new Hashtable<String,String>();
          iInkConvProductsR  = new Hashtable<String,String>();

          iInkConvProdLabel      = new JLabel(Loc.translate("acq2ct.inkconv.product"));
          iInkConvProdList       = new JComboBox();
          iInkConvProfLabel      = new JLabel(Loc.translate("acq2ct.inkconv.profile"));
          iInkConvProfList       = new JComboBox();

         //Create the keep checkboxes panels
        iProcessLWMask      =  new TGC_TCheckBox(lModel,Loc.translate("acq2ct.keep.lwmask"),"acq2ct.processlwmask",false);
        iProcessPixelMask   =  new TGC_TCheckBox(lModel,Loc.translate("acq2ct.keep.pixelmask"),"acq2ct.processpixelmask",false);
        iKeepIndexed        =  new TGC_TCheckBox(lModel,Loc.translate("acq2ct.keep.indexed"),"acq2ct.keepindexed",false);
        iAddIcon            =  new TGC_TCheckBox(lModel,Loc.translate("acq2ct.add.icon"),"acq2ct.addicon",false);
        iAddPreview         =  new TGC_TCheckBox(lModel,Loc.translate("acq2ct.add.preview"),"acq2ct.addpreview",false);

        iListListener = new ListListener();
        iRadioListener = new RadioListener();

        //Add listeners to ACQ2CT data members

        iProcessList.addActionListener(iListListener);
        iRenderingList.addActionListener(iListListener);
        iRGBProfileList.addActionListener(iListListener);
        iCMYKProfileList.addActionListener(iListListener);

        iInkConvProdList.addActionListener(iListListener);
        iInkConvProfList.addActionListener(iListListener);
        iDeviceProfiles.addActionListener(iRadioListener);
        iDeviceLinkProfile.addActionListener(iRadioListener);

       // check the flexcms licence
        iInkConvLicense = BG_TPerm.FlexInfo("flbatchcms");

        getCMSProcess();

        //Add the radio buttons in the button group to get a singular choice

        ButtonGroup lGroup = new ButtonGroup();
        lGroup.add(iDeviceLinkProfile);
        lGroup.add(iDeviceProfiles);

        //lay out all the panels;

        //Keep checkboxes
        //put keep panel together
        BG_TGridPanel lKeep = new BG_TGridPanel(BG_TGridPanel.NORTHWEST_ANCHOR,1,false);
        lKeep.setBorder(new TitledBorder(Loc.translate("acq2ct.keep")));

        lKeep.add(0,0,iProcessPixelMask,BG_TGridPanel.WEST_ANCHOR,BG_TGridPanel.BOTH_FILL);
        lKeep.add(1,0,iProcessLWMask,BG_TGridPanel.WEST_ANCHOR,BG_TGridPanel.BOTH_FILL);

        //put add panel together
        BG_TGridPanel lAdd = new BG_TGridPanel(BG_TGridPanel.NORTHWEST_ANCHOR,1,false);
        lAdd.setBorder(new TitledBorder(Loc.translate("acq2ct.add")));

        lAdd.add(0,0,iAddIcon,BG_TGridPanel.NORTHWEST_ANCHOR,BG_TGridPanel.BOTH_FILL);
        lAdd.add(1,0,iAddPreview,BG_TGridPanel.NORTHWEST_ANCHOR,BG_TGridPanel.BOTH_FILL);

        // Keep_Indexed checkbox

        BG_TGridPanel lAddPreview = new BG_TGridPanel(BG_TGridPanel.NORTHWEST_ANCHOR,1,false);
        lAddPreview.setInsets(new Insets(0,8,0,0));
        lAddPreview.add(0,0,iKeepIndexed,BG_TGridPanel.WEST_ANCHOR,BG_TGridPanel.BOTH_FILL);

        //put process panel together

        BG_TGridPanel lProcessPanel = new BG_TGridPanel(BG_TGridPanel.NORTHWEST_ANCHOR,1,false);
        lProcessPanel.setInsets(new Insets(0,16,0,0));
        lProcessPanel.add(0,0,iProcessLabel,BG_TGridPanel.WEST_ANCHOR,BG_TGridPanel.BOTH_FILL);
        lProcessPanel.add(1,0,iProcessList,BG_TGridPanel.WEST_ANCHOR,BG_TGridPanel.BOTH_FILL);

        //put rgb2cmyk panel together

        BG_TGridPanel lRGBPanel = new BG_TGridPanel(BG_TGridPanel.NORTHWEST_ANCHOR,1,false);
        lRGBPanel.setInsets(new Insets(0,16,0,0));
        lRGBPanel.add(0,0,iRGBProfileLabel,BG_TGridPanel.WEST_ANCHOR,BG_TGridPanel.BOTH_FILL);
        lRGBPanel.add(1,0,iRGBProfileList,BG_TGridPanel.WEST_ANCHOR,BG_TGridPanel.BOTH_FILL);
        lRGBPanel.add(2,0,iCMYKProfileLabel,BG_TGridPanel.WEST_ANCHOR,BG_TGridPanel.BOTH_FILL);
        lRGBPanel.add(3,0,iCMYKProfileList,BG_TGridPanel.WEST_ANCHOR,BG_TGridPanel.BOTH_FILL);
        lRGBPanel.add(4,0,iRenderingLabel,BG_TGridPanel.WEST_ANCHOR,BG_TGridPanel.BOTH_FILL);
        lRGBPanel.add(5,0,iRenderingList,BG_TGridPanel.WEST_ANCHOR,BG_TGridPanel.BOTH_FILL);


        //put inkconv panel together

        // Fill in these tables with the custom (i.e. localized) values

        iInkConvProducts.put("none",Loc.translate("acq2ct.inkconv.none"));
        iInkConvProducts.put("sep2sep",Loc.translate("acq2ct.inkconv.sep2sep"));
        iInkConvProducts.put("gcr",Loc.translate("acq2ct.inkconv.gcr"));
        iInkConvProducts.put("ucr",Loc.translate("acq2ct.inkconv.ucr"));

        iInkConvProductsR.put(Loc.translate("acq2ct.inkconv.none"),"none");
        iInkConvProductsR.put(Loc.translate("acq2ct.inkconv.sep2sep"),"sep2sep");
        iInkConvProductsR.put(Loc.translate("acq2ct.inkconv.gcr"),"gcr");
        iInkConvProductsR.put(Loc.translate("acq2ct.inkconv.ucr"),"ucr");

        //Fill in the convertion list

        iInkConvProdList.addItem(Loc.translate("acq2ct.inkconv.none"));
        iInkConvProdList.addItem(Loc.translate("acq2ct.inkconv.sep2sep"));
        iInkConvProdList.addItem(Loc.translate("acq2ct.inkconv.gcr"));
        iInkConvProdList.addItem(Loc.translate("acq2ct.inkconv.ucr"));

        BG_TGridPanel lCMYKPanel = new BG_TGridPanel(BG_TGridPanel.NORTHWEST_ANCHOR,1,false);
        lCMYKPanel.setBorder(new TitledBorder(Loc.translate("acq2ct.inkconv")));
        lCMYKPanel.add(0,0,iInkConvProdLabel,BG_TGridPanel.WEST_ANCHOR,BG_TGridPanel.BOTH_FILL);
        lCMYKPanel.add(1,0,iInkConvProdList,BG_TGridPanel.WEST_ANCHOR,BG_TGridPanel.BOTH_FILL);
        lCMYKPanel.add(2,0,iInkConvProfLabel,BG_TGridPanel.WEST_ANCHOR,BG_TGridPanel.BOTH_FILL);
        lCMYKPanel.add(3,0,iInkConvProfList,BG_TGridPanel.WEST_ANCHOR,BG_TGridPanel.BOTH_FILL);


        BG_TGridPanel l1 = new BG_TGridPanel(BG_TGridPanel.NORTHWEST_ANCHOR,1,true);
        l1.add(0,0,lKeep,BG_TGridPanel.WEST_ANCHOR,BG_TGridPanel.BOTH_FILL);
        l1.add(1,0,lAdd,BG_TGridPanel.WEST_ANCHOR,BG_TGridPanel.BOTH_FILL);
        l1.add(2,0,lAddPreview,BG_TGridPanel.WEST_ANCHOR,BG_TGridPanel.BOTH_FILL);

        BG_TGridPanel l2 = new BG_TGridPanel(BG_TGridPanel.NORTHWEST_ANCHOR,1,false);
        l2.setBorder(new TitledBorder(Loc.translate("acq2ct.rgb2cmyk")));
                l2.add(0,0,iDeviceLinkProfile,BG_TGridPanel.WEST_ANCHOR,BG_TGridPanel.BOTH_FILL);
                l2.add(1,0,lProcessPanel,BG_TGridPanel.WEST_ANCHOR,BG_TGridPanel.BOTH_FILL);
                l2.add(2,0,iDeviceProfiles,BG_TGridPanel.WEST_ANCHOR,BG_TGridPanel.BOTH_FILL);
                l2.add(3,0,lRGBPanel,BG_TGridPanel.WEST_ANCHOR,BG_TGridPanel.BOTH_FILL);


        BG_TGridPanel l3 = new BG_TGridPanel(BG_TGridPanel.NORTHWEST_ANCHOR,1,false);
        l3.add(0,0,lCMYKPanel,BG_TGridPanel.WEST_ANCHOR,BG_TGridPanel.BOTH_FILL);

        BG_TGridPanel l = new BG_TGridPanel(BG_TGridPanel.NORTHWEST_ANCHOR,3,false);
        l.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.RAISED),new EmptyBorder(10,10,10,10)));
        l.add(0,0,l1,BG_TGridPanel.WEST_ANCHOR,BG_TGridPanel.BOTH_FILL);
        l.add(0,1,l2,BG_TGridPanel.WEST_ANCHOR,BG_TGridPanel.BOTH_FILL);
                // Without the license the ink group l3 is never added, so the outer grid holds
                // only the checkbox and RGB-to-CMYK groups.
                if (iInkConvLicense)
            l.add(0,2,l3,BG_TGridPanel.WEST_ANCHOR,BG_TGridPanel.BOTH_FILL);

        this.setLayout(new BorderLayout(5,5));
        this.add(l,BorderLayout.CENTER);
                // setSelected does not fire ActionListeners, so update_radio is called directly to
                // enable only the process-link controls; the model's UseProcessLink flag is not
                // set here.
                iDeviceLinkProfile.setSelected(true); //default
                update_radio(true,false);

}

    /**
     * Copies stored options into the controls; for each combo box it selects the stored value when
     * the cached server list contains it, and otherwise index 0, with a warning when a value was
     * stored but not found.
     */
    public void update() {

        System.out.println("ACQ2CT_TOptionsPanel::update");
        ACQ2CT_TOptionsModel lModel = (ACQ2CT_TOptionsModel)getModel();
        iProcessLWMask.update();
        iProcessPixelMask.update();
        iKeepIndexed.update();
        iAddIcon.update();
        iAddPreview.update();

        //Sync each CMS data member with the model options

        Object temp;

    // For example, if the stored link is absent from iProcessLinks, a warning shows the stored
    // name and the first sorted link is selected.
    temp = lModel.getOption("acq2ct.rgb2cmyk.processlink");
                if (temp != null) {
                        if (iProcessLinks.contains(temp)) {
                            iProcessList.setSelectedItem(temp);
                            } else {
                                    Msg.warning(this,Loc.translate("acq2ct.warning.processlinknotfound"),temp,true);
                                    iProcessList.setSelectedIndex(0);
                }
            } else {
            iProcessList.setSelectedIndex(0);
        }
               // Calling the listener directly rewrites the model from the shown selection, so
               // after a fallback the model holds the first entry instead of the missing name.
               iListListener.actionPerformed(new ActionEvent(iProcessList,0,""));

               temp = lModel.getOption("acq2ct.rgb2cmyk.rgbprofile");
            if (temp != null) {
            // "embedded" is the stored id for index 0, whose shown text is a localized label, so
            // it is matched by position rather than by name.
            if (((String)temp).equals("embedded"))
                iRGBProfileList.setSelectedIndex(0);
            else {
                if (iRGBProfiles.contains(temp)) {
                    iRGBProfileList.setSelectedItem(temp);
                } else {
                    Msg.warning(this,Loc.translate("acq2ct.warning.rgbprofilenotfound"),temp,true);
                    iRGBProfileList.setSelectedIndex(0);
                }
            }
         } else {
             iRGBProfileList.setSelectedIndex(0);
         }
              iListListener.actionPerformed(new ActionEvent(iRGBProfileList,0,""));


          temp = lModel.getOption("acq2ct.rgb2cmyk.cmykprofile");
            if (temp != null) {
            if (iCMYKProfiles.contains(temp))
                 iCMYKProfileList.setSelectedItem(temp);
            else {
                Msg.warning(this,Loc.translate("acq2ct.warning.cmykprofilenotfound"),temp,true);
                iCMYKProfileList.setSelectedIndex(0);
            }
         } else {
               iCMYKProfileList.setSelectedIndex(0);
         }
             iListListener.actionPerformed(new ActionEvent(iCMYKProfileList,0,""));

         // indexOf gives the id's position in iICCMatchesID, and +1 skips the blank entry: an id
         // at position 2 selects index 3. An id not in the vector gives -1, which selects the
         // blank entry 0.
         temp = lModel.getOption("acq2ct.rgb2cmyk.rendering");
            if (temp != null) {
            int pos = iICCMatchesID.indexOf(temp);
            iRenderingList.setSelectedIndex(pos+1);
         } else {
            iRenderingList.setSelectedIndex(0);
         }
              // At the blank entry the listener computes position -1 and writes nothing, so an
              // unmatched rendering id stays stored in the model.
              iListListener.actionPerformed(new ActionEvent(iRenderingList,0,""));

         // As in the constructor, setSelected fires no action event, so update_radio is called
         // here to match the enabled lists to the stored choice.
         if (lModel.UseProcessLink()) {
             iDeviceLinkProfile.setSelected(true);
             update_radio(true,false);
         }

         else {
             iDeviceProfiles.setSelected(true);
             update_radio(false,true);
         }

         //Sync flex CMS data

         temp = lModel.getOption("acq2ct.inkconv.product");
            // A stored product is shown only when there are no restrictions or the input is CMYK;
            // otherwise the list shows "none". When this changes the selection, ListListener
            // rebuilds the profile list and reselects the stored profile.
            if ((temp != null) && (!lModel.UseRestrictions() || lModel.IsCMYK())) {
            String hexpr = iInkConvProducts.get(temp);
            iInkConvProdList.setSelectedItem(hexpr);
         }
            else
                iInkConvProdList.setSelectedItem(iInkConvProducts.get("none"));

            // With restrictions, the ink controls follow IsCMYK and the radios follow IsRGB; input
            // that is not RGB also has every RGB-to-CMYK list disabled through
            // update_radio(false,false), while the radio selection and UseProcessLink keep their
            // values.
            if (lModel.UseRestrictions()) {
                boolean rgb = lModel.IsRGB();
                boolean cmyk = lModel.IsCMYK();
                iInkConvProdList.setEnabled(cmyk);
                iInkConvProfList.setEnabled(cmyk);
                iInkConvProdLabel.setEnabled(cmyk);
                iInkConvProfLabel.setEnabled(cmyk);
                iDeviceProfiles.setEnabled(rgb);
                iDeviceLinkProfile.setEnabled(rgb);
                if (!rgb)
                update_radio(false,false);
            }

            else {
                // Without restrictions every group is enabled, but the lists under the unselected
                // radio stay disabled as update_radio left them above.
                iInkConvProdList.setEnabled(true);
                iInkConvProfList.setEnabled(true);
                iInkConvProdLabel.setEnabled(true);
                iInkConvProfLabel.setEnabled(true);
                iDeviceProfiles.setEnabled(true);
                iDeviceLinkProfile.setEnabled(true);
               }

        }

        /**
         * Forwards to each checkbox, then stores the ink profile, the only selection ListListener
         * has no branch for; every other list option was already written by the listeners. A
         * missing selection is stored as "".
         */
        public void launch() {

            System.out.println("ACQ2CT_TOptionsPanel::launch");
            iProcessLWMask.launch();
            iProcessPixelMask.launch();
            iKeepIndexed.launch();
            iAddIcon.launch();
            iAddPreview.launch();

            //Update the model with current selections

            ACQ2CT_TOptionsModel lModel = (ACQ2CT_TOptionsModel)getModel();
            String TPid = (String)iInkConvProfList.getSelectedItem();
            if (TPid != null)
                lModel.setOption("acq2ct.inkconv.profile", TPid);
                else
                    lModel.setOption("acq2ct.inkconv.profile", "");

        }

        public boolean isPackable() {
        return true;
    }

        /**
         * Asks the CMS server for every list and refills the four combo boxes, keeping each cached
         * vector in the same order as its combo box so update() can validate stored names. Any
         * exception is only printed, so lists filled so far stay and vectors not yet assigned
         * remain null.
         */
        private void getCMSProcess() {
            try {
                    CMS_TProxy scanserver = Finder.getCMSServer();

                    // Clearing first keeps a repeated call from appending the same entries twice.
                    iProcessList.removeAllItems();
                    iRGBProfileList.removeAllItems();
                    iCMYKProfileList.removeAllItems();
                    iRenderingList.removeAllItems();


                    iProcessLinks = scanserver.ProcessLinksForProduct("scan");
                    // Sorting before filling keeps the vector and the combo box in the same
                    // case-insensitive order.
                    Collections.sort(iProcessLinks,String.CASE_INSENSITIVE_ORDER);
                    for (int x=0; x < iProcessLinks.size(); ++x) {
                        String profile = iProcessLinks.elementAt(x);
                        iProcessList.addItem(profile);
                    }

                    iCMYKProfiles = scanserver.PrintProcesses();
                    Collections.sort(iCMYKProfiles,String.CASE_INSENSITIVE_ORDER);
            for (int x=0; x < iCMYKProfiles.size(); ++x) {
                String profile = iCMYKProfiles.elementAt(x);
                iCMYKProfileList.addItem(profile);
            }
            // rgb profiles are the monitor and scanner processes together
                    iRGBProfiles = scanserver.MonitorProcesses();
                    iRGBProfiles.addAll(scanserver.ScannerProcesses());
            Collections.sort(iRGBProfiles,String.CASE_INSENSITIVE_ORDER);

            // The localized embedded label sits at index 0 ahead of the sorted names, so RGB list
            // index i > 0 shows iRGBProfiles element i - 1.
            iRGBProfileList.addItem(Loc.translate("acq2ct.rgb2cmyk.process.embedded"));

            for (int x=0; x < iRGBProfiles.size(); ++x) {
                String profile = iRGBProfiles.elementAt(x);
                iRGBProfileList.addItem(profile);
            }
                   // A blank first entry with no id comes before the rendering names. Each list
                   // index maps to iICCMatchesID at index - 1.
                   iRenderingList.addItem("");
                   // Names are added in server order, unsorted, because ListListener and update()
                   // pair them with iICCMatchesID by position.
                   Vector rendnames = scanserver.GetICCMatchNames();
            iICCMatchesID = scanserver.GetICCMatches();

            for (int x=0; x < rendnames.size(); ++x) {
                String render = (String)rendnames.elementAt(x);
                iRenderingList.addItem(render);
            }

        } catch (Exception ex) {

            ex.printStackTrace();
        }

        }

        /**
         * link enables the process-link controls and convert enables the RGB, CMYK and rendering
         * controls; the radios pass (true,false) or (false,true), and update() passes
         * (false,false) to disable both groups.
         */
        private void update_radio(boolean link,boolean convert) {
            iProcessList.setEnabled(link);
            iProcessLabel.setEnabled(link);
            iRenderingList.setEnabled(convert);
            iRenderingLabel.setEnabled(convert);
                iRGBProfileList.setEnabled(convert);
                iRGBProfileLabel.setEnabled(convert);
                iCMYKProfileList.setEnabled(convert);
                iCMYKProfileLabel.setEnabled(convert);
        }

   /**
    * Keeps the enabled controls and the model's process-link flag in step with whichever radio the
    * user clicks; other sources are ignored.
    */
   private class RadioListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {

    System.out.println("ACQ2CT_TOptionsPanel::RadioListener");
            ACQ2CT_TOptionsModel lModel = (ACQ2CT_TOptionsModel)getModel();

            if (e.getSource() == iDeviceLinkProfile) {
            update_radio(true,false);
                lModel.UseProcessLink(true);
        }

        else
            if (e.getSource() == iDeviceProfiles) {
               update_radio(false,true);
               lModel.UseProcessLink(false);
        }
        }
   }

    /**
     * Writes the option for whichever combo box fired, both when the user picks and when update()
     * calls it directly; each branch stores one model option.
     */
    private class ListListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {

                System.out.println("ACQ2CT_TOptionsPanel::ListListener");
                ACQ2CT_TOptionsModel lModel = (ACQ2CT_TOptionsModel)getModel();

            if (e.getSource() == iProcessList) {
                        lModel.setOption("acq2ct.rgb2cmyk.processlink", iProcessList.getSelectedItem());
            }

            else if (e.getSource() == iRenderingList) {
                // first entry of the rendering list has no matching id
                int pos = iRenderingList.getSelectedIndex() - 1;
                    // For example, selected index 3 gives position 2 and stores iICCMatchesID
                    // element 2, while the blank index 0 gives -1 and stores nothing.
                    if (pos >= 0 && pos < iICCMatchesID.size()){
                    lModel.setOption("acq2ct.rgb2cmyk.rendering", iICCMatchesID.elementAt(pos));
                }
            }

            else if (e.getSource() == iRGBProfileList) {
                String id = "embedded";
                // Index 0 shows the localized embedded label, so it is stored as the fixed id
                // "embedded" rather than as its shown text.
                if (iRGBProfileList.getSelectedIndex() != 0 )
                    id = (String)iRGBProfileList.getSelectedItem();
                lModel.setOption("acq2ct.rgb2cmyk.rgbprofile", id);
            }
                  else if (e.getSource() == iCMYKProfileList) {
                      lModel.setOption("acq2ct.rgb2cmyk.cmykprofile", iCMYKProfileList.getSelectedItem());
                  }
                      else if (e.getSource() == iInkConvProdList) {
                          // The profile list is rebuilt on every product change, from the process
                          // links the CMS server returns for the chosen internal product key.
                          iInkConvProfList.removeAllItems();
                            String hexpr = (String)iInkConvProdList.getSelectedItem();
                            if (hexpr != null) {
                                  String name = iInkConvProductsR.get(hexpr);
                                  lModel.setOption("acq2ct.inkconv.product", name);
                                // "none" has no profiles, so the list is only disabled and gets
                                // the blank placeholder below.
                                if (name.compareTo("none") == 0)
                                    iInkConvProfList.setEnabled(false);
                                else {
                                      iInkConvProfList.setEnabled(true);
                                      try {
                                          CMS_TProxy bgCMS = Finder.getCMSServer();
                                          Vector profiles = bgCMS.ProcessLinksForProduct(name);
                                          Collections.sort(profiles,String.CASE_INSENSITIVE_ORDER);
                                      for (int x=0; x < profiles.size(); ++x) {
                                          String profile = (String)profiles.elementAt(x);
                                          iInkConvProfList.addItem(profile);
                                      }
                                    } catch (Exception ex) {

                                        ex.printStackTrace();
                                    }
                                }
                          // A blank entry keeps the list from being empty when no profiles exist;
                          // otherwise the stored profile is reselected, and a non-editable
                          // JComboBox ignores an id it does not hold, leaving the first profile
                          // selected.
                          if (iInkConvProfList.getItemCount() == 0)
                              iInkConvProfList.addItem("");
                          else {
                                    String id = (String)lModel.getOption("acq2ct.inkconv.profile");
                              iInkConvProfList.setSelectedItem(id);
                           }
                    } else
                     iInkConvProfList.setEnabled(false);
                   }
                }
          }
    }
