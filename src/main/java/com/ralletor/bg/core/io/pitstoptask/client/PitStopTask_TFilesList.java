/*
 * Edits a list of file URLs kept in one property of an options model and shows it as a table whose
 * rows are maps holding a single "URL" entry. OptionsModelAdapter turns a BG_TList read from the
 * model into that row form, Formatter draws each row as its URL text, and PitStopProfileEditor
 * opens a modal PitStopProfilesDialog whenever a row is added or edited. The dialog binds a smart
 * destination selector to the row map's "URL" key, browses through a ProfileMgr rooted at the
 * folder given to the constructor, and filters files by the stored extension and description. The
 * type info passed to the base table checks every item's URL against a regex built from the same
 * extension.
 */
package com.ralletor.bg.core.io.pitstoptask.client;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_TListType;
import com.ralletor.bg.core.server.ticket.AT_TURLType;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter_Ext;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextTableCellRenderer;
import com.ralletor.bg.core.server.ui.tgc.TGC_TListTable;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionsAdapter;

import java.awt.Window;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

//====================================================================
// List of files to use with PitStop
//====================================================================
class PitStopTask_TFilesList extends com.ralletor.bg.core.server.ui.tgc.TGC_TListTable {
    //----------------------------------------------------------------
    /**
     * Class used as Editor in the TGC_TListTable class.
     */
    private class PitStopProfileEditor implements Editor {
        //------------------------------------------------------------
        // Fields
        //------------------------------------------------------------
        private boolean mInitialized = false;
        
        //------------------------------------------------------------
        // Public methods
        //------------------------------------------------------------
        public Hashtable<String, Object> editValue(Window dialog, Hashtable<String, Object> aoValue)
        {
            // Each call builds a new dialog, so its file filter and template use the outer fields
            // as they stand when editing starts, including a description set later through
            // setDescription.
            Hashtable<String, Object> newValue;
            BG_TURL folder = PitStopTask_TFilesList.this.mRootFolder;

            PitStopProfilesDialog profileDialog = new PitStopProfilesDialog(dialog, aoValue);
            profileDialog.setModal(true);
            // Only the first edit through this editor moves the browse start point to the root
            // folder; later edits install a fresh resource manager but do not set the start point
            // again.
            profileDialog.setFolder(folder, !mInitialized);
            // Set only after setFolder has read it, so that the first call still passes true.
            mInitialized = true;
            profileDialog.setVisible(true);
            // Null after Cancel, since cancel clears the value; otherwise it is the map bound to
            // the selector, which is the caller's own map when one was passed in.
            newValue = profileDialog.getValue();

            return newValue;
        }
    }

    //------------------------------------------------------------
    /**
     * Dialog to manage the PitStop profile options
     * @exclude
     */
    private class PitStopProfilesDialog extends BG_TOptionDialog {
        //--------------------------------------------------------
        //--------------------------------------------------------
        private Hashtable<String, Object> mValue;
        /**
         * Bound to the "URL" key of mValue through a TGF_TOptionsAdapter, so whatever is chosen
         * here is read from that entry.
         */
        private TGC_TSmartDestinationSelector mPitStopProfile;

        //--------------------------------------------------------
        //--------------------------------------------------------
        public PitStopProfilesDialog(Window parent, Hashtable<String, Object> value) {
            super(parent);

            initialize(value);
        }

        //--------------------------------------------------------
        //--------------------------------------------------------
        public void setFolder(BG_TURL aoFolder, boolean abChangeBrowseStartPoint)
        {

            // A null folder leaves the selector with no resource manager from this method and an
            // unchanged browse start point.
            if (aoFolder != null)
            {
                try {
                    // ProfileMgr's constructor can throw; the exception is only printed, so the
                    // dialog still opens without this manager.
                    mPitStopProfile.setResourceMgr( new ProfileMgr(aoFolder,"PitStop Root") );
                    if (abChangeBrowseStartPoint) {
                        mPitStopProfile.setBrowseStartPoint(aoFolder, null);
                    }
                } // try
                catch(Exception e)
                {
                    // Problem when doing the init of the dialog
                    e.printStackTrace();
                }
            } // if
        }

        //--------------------------------------------------------
        //--------------------------------------------------------
        public void cancel() {
            // Clearing the value makes getValue return null, which editValue hands back to the
            // table to signal that nothing was confirmed.
            mValue = null;

            super.cancel();
        }

        //--------------------------------------------------------
        //--------------------------------------------------------
        private void initialize(Hashtable<String, Object> value) {
            TGF_IOptions optionsModel;
            TGC_TParameterGroup parameterGroup;
            TGC_TParameterContainer parameterContainer;
            JPanel panel;

            setModal(true);

            setTitle(Loc.translate("preflight.PreflightPanel.lblAction.longtext"));

            // No copy is made: mValue refers to the caller's Hashtable, so the dialog works on the
            // row map that was passed in.
            mValue = value;

            // A null value means a new row is being added, so a fresh map is started with an empty
            // URL for the selector to fill.
            if (mValue == null) {
                mValue = new Hashtable<String, Object>();
                // Set the default URL
                mValue.put("URL", "");
            } // if

            optionsModel = new TGF_TOptionsAdapter(mValue);

            this.mPitStopProfile = new TGC_TSmartDestinationSelector(optionsModel,"URL", true, true);
            this.mPitStopProfile.setColumns(30);
            this.mPitStopProfile.setBrowseMode(BG_TBG_TURL.BrowseMode.FILES_ONLY);
            // The template comes from the outer SN_TModel, the same one the table's cell renderer
            // uses.
            this.mPitStopProfile.setTemplate(mTemplateModel.GetTName());
            // The extension and description are read from the outer list as they stand while this
            // dialog is being built.
            this.mPitStopProfile.addFilter( new ResourceFilter_Ext(
                PitStopTask_TFilesList.this.mExtension,
                PitStopTask_TFilesList.this.mDescription) );

            // Add the action fields
            parameterGroup = new TGC_TParameterGroup(true);
            parameterContainer = new TGC_TParameterContainer(parameterGroup,
                                   this.mPitStopProfile,
                                   Loc.translate("preflight.PreflightPanel.lblAction.longtext") + ":", true);
            panel = new JPanel();
            panel.setLayout(new javax.swing.BoxLayout(panel, javax.swing.BoxLayout.PAGE_AXIS));
            panel.add(parameterContainer);
            panel.add(javax.swing.Box.createVerticalGlue());

            setContent(panel);

            // Pulls the current "URL" entry into the selector before the dialog is packed and
            // shown.
            update();

            // A new entry is being added
            if (value == null) {
                // Tests the original argument and not mValue, which has already been replaced by a
                // new map when no value was passed in.
                getYesButton().setText(Loc.translate("applications.caption.ADD"));
            }

            getYesButton().setVisible(true);
            getCancelButton().setVisible(true);

            // Packing first and then fixing the minimum size to the packed size keeps the dialog
            // from being resized smaller than its content.
            pack();
            setMinimumSize(getSize());
            
            // A null reference makes Swing center the dialog on the screen and not on its parent
            // window.
            setLocationRelativeTo(null);
        }
        
        //--------------------------------------------------------
        //--------------------------------------------------------
        private Hashtable<String, Object> getValue() {
            return mValue;
        }

        //--------------------------------------------------------
        //--------------------------------------------------------
        private void update() {
            this.mPitStopProfile.update();
        }
    }
    
    //----------------------------------------------------------------
    /**
     * Class to make PitStop URLs work with the TGF_IOptions
     */
    private static class OptionsModelAdapter implements com.ralletor.bg.core.server.ui.tgf.TGF_IOptions
    {
        //------------------------------------------------------------
        // Fields
        //------------------------------------------------------------
        private TGF_IOptions mOptionsModel;
        
        //------------------------------------------------------------
        // Constructors
        //------------------------------------------------------------
        OptionsModelAdapter(TGF_IOptions aoOptionsModel)
        {
            mOptionsModel = aoOptionsModel;
        }

        //------------------------------------------------------------
        // Public methods
        //------------------------------------------------------------
        public Object setOption(String key, Object value) {
            // Writes are passed to the wrapped model as given, with no conversion from the row-map
            // form back to a BG_TList.
            return(this.mOptionsModel.setOption(key, value));
        }

        public Object getOption(String key) {
            // For a BG_TList the result is a new Vector with one single-entry map per item; for
            // example, a list of two BG_TURLs becomes two maps, each of the form {"URL": that
            // URL's toString2()}. Values of any other type are returned unchanged.
            Object oResult = mOptionsModel.getOption(key);
            
            if (oResult instanceof BG_TList)
            {
                Vector<Hashtable<String,Object>> oVector = new Vector<Hashtable<String,Object>>();
                BG_TList oList = (BG_TList)oResult;
                // Reserving the list size up front avoids growing the Vector while the items are
                // copied.
                oVector.ensureCapacity(oList.size());
                Enumeration<?> en = oList.elements();
                
                while (en.hasMoreElements())
                {
                    Hashtable<String,Object> oItemMap = new Hashtable<String,Object>();
                    
                    setURL(oItemMap,en.nextElement());
                    oVector.addElement(oItemMap);
                }
                oResult = oVector;
            }
            return oResult;
        }

        /**
         * Passed straight to the wrapped model.
         */
        public TGFS_TPublicParametersModel getPublicParametersModel() {
            return (this.mOptionsModel.getPublicParametersModel());
        }
    }

    //----------------------------------------------------------------
    /**
     * @exclude
     */
    private static class Formatter implements BG_IFormatter<Hashtable<String, Object>> {
        //------------------------------------------------------------
        // Public methods
        //------------------------------------------------------------
        public String getString(Hashtable<String, Object> aoValue)
        {
            // A row is displayed as the text of its URL entry.
            return getURL(aoValue);
        }
    }

    private static String getURL(Hashtable<String,Object> aoValue)
    {
        // Expects a non-null "URL" entry; a BG_TURL is rendered through toString2 and any other
        // object through toString.
        Object oTemp = aoValue.get("URL");
        
        if (oTemp instanceof BG_TURL)
        {
            return ((BG_TURL)oTemp).toString2();
        }
        else
        {
            return (oTemp.toString());
        }
    }
    
    /**
     * Uses the same conversion as getURL, so rows built here always hold a String and not a
     * BG_TURL; the item must be non-null.
     */
    private static void setURL(Hashtable<String,Object> aoValue,Object aoURL)
    {
        if (aoURL instanceof BG_TURL)
        {
            aoValue.put("URL",((BG_TURL)aoURL).toString2());
        }
        else
        {
            aoValue.put("URL",aoURL.toString());
        }
    }

    //------------------------------------------------------------
    // Fields
    //------------------------------------------------------------
    private BG_TURL mRootFolder;

    /**
     * Used twice: in the dialog's file filter and inside the regex that the type info applies to
     * every URL.
     */
    private String mExtension;

    /**
     * Stays null until setDescription is called, and is used as the label of the dialog's file
     * filter.
     */
    private String mDescription;

    /**
     * Shared by the cell renderer and each edit dialog's selector template.
     */
    private SN_TModel mTemplateModel;

    //------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------
    public PitStopTask_TFilesList(TGF_IOptions aoModel, String amProperty, BG_TURL aoRootFolder, String amExtension, boolean abRemovable, SN_TModel aoTemplateModel) {
        // The base table is given the adapter and not the raw model, so it reads each row as a map
        // holding one "URL" entry.
        super(new OptionsModelAdapter(aoModel), amProperty, abRemovable);

        mRootFolder = aoRootFolder;

        mExtension = amExtension;

        mTemplateModel = aoTemplateModel;

        // Column 0 shows each row map as its URL text, produced by Formatter.
        setCellRenderer(0, new SN_TTextTableCellRenderer(aoTemplateModel, new Formatter()));
        setEditor(new PitStopProfileEditor());
        // The extension is placed inside a group: with ppp the pattern is .*\.(ppp)$, which
        // matches /x/a.ppp but not /x/a.PPP, since the Java regex is case-sensitive here.
        AT_TURLType urlType = new AT_TURLType(true, ".*\\.(" + mExtension + ")$");
        AT_TListType listType = new AT_TListType();
        // Three parallel one-element lists describe the single field of every item: the "URL" key
        // and the URL type with the regex above.
        listType.setItemInfo(new Vector<String>(Arrays.asList(new String[] { "URL" })),
                             new Vector<String>(Arrays.asList(new String[] { "URL" })),
                             new Vector<AT_TURLType>(Arrays.asList(new AT_TURLType[] { urlType })));
        setTypeInfo(listType);
        // Lets rows be reordered by dragging inside the table.
        setInnerDragAndDropEnabled(true);
    }

    //------------------------------------------------------------
    // Public methods
    //------------------------------------------------------------
    public void setDescription(String descr)
    {
        // Also used as the dialog filter's description, which each later edit reads when its
        // dialog is built.
        mDescription = descr;
        setDisplayName(mDescription);
    }
}
