/*
 * Provides a modal "save as" dialog for a smart name. It prefills the name, tags, private flag and
 * description from the given smart name. On confirm it validates and encodes the typed name, asks
 * the proxy whether that name already exists, and then updates or adds a new user-defined name
 * built from a copy of the source definition. The static save method shows the dialog and returns
 * the stored name, or null if the user cancelled or storing failed. A document listener enables
 * the save button only while the name field has text.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TRichTextField;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTagsField;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PL_TSNSaveDialog extends BG_TOptionDialog
    {
    private PL_TSNName mSmartName;
    private PL_TSNName mNewSmartName;
    private PL_TSNProxy mSNProxy;

    private BG_TTextField mName;
    private BG_TTagsField mTags;
    private BG_TCheckBox mPrivate;
    private BG_TRichTextField mDescription;
    
    
    
    
    /**
     * Because initialize makes the dialog modal, setVisible blocks until the dialog closes, so
     * getSmartName reads the final outcome.
     */
    public static PL_TSNName save (Window aWindow, PL_TSNName aSmartName, PL_TSNProxy aSNProxy)
        {
        PL_TSNSaveDialog lDialog = new PL_TSNSaveDialog (aWindow,aSmartName,aSNProxy);
        lDialog.setVisible (true);
        return lDialog.getSmartName ();
        }

    
    
    
    
    public PL_TSNSaveDialog (Window aWindow, PL_TSNName aSmartName, PL_TSNProxy aSNProxy)
        {
        super (aWindow);
        initialize (aSmartName,aSNProxy);
        
        }
    
    
    /**
     * Stays null unless yes() stored a name through the proxy.
     */
    public PL_TSNName getSmartName ()
        {
        return mNewSmartName;
        }


    
    /**
     * Each early return leaves the dialog open so the user can correct the input; only a
     * successful add or update reaches super.yes().
     */
    public void yes ()
        {
        String lSmartName = mName.getText ();

        // Names with characters rejected by the string utilities are refused before any lookup.
        boolean lAllowed = PL_TSNStringUtils.isAllowed (lSmartName);
        if (!lAllowed)
            {
            Msg.err
                (
                this,
                Loc.translate ("smartnames.message.ILLEGAL_CHARACTERS",lSmartName),
                Loc.translate ("smartnames.info.ILLEGAL_CHARACTERS") 
                );
            return;
            }

        // The encoded form is both the lookup key in the proxy and the public name of the stored
        // smart name.
        String lPublic = PL_TSNStringUtils.encode (lSmartName);
        PL_TSNName lName = mSNProxy.getSmartName (lPublic);
        if (null != lName)
            {
            // An existing name that is not user-defined can never be replaced from here; the user
            // only gets an error.
            if (!lName.isUserDefined ())
                {
                String lSystemName = PL_TSNFormatters.formatName (lName);
                Msg.err
                    (
                    this,
                    Loc.translate("smartnames.message.OVERWRITING_SYSTEM_SMARTNAME"),
                    Loc.translate("smartnames.info.OVERWRITING_SYSTEM_SMARTNAME",lPublic,lSystemName)
                    );
                return;
                }
            else
                {
                int lResult = Msg.yesc
                    (
                    this,
                    Loc.translate("smartnames.message.SMARTNAME_ALREADY_EXISTS",lSmartName),
                    Loc.translate("smartnames.info.SMARTNAME_ALREADY_EXISTS"),
                    Loc.translate("smartnames.caption.REPLACE")
                    );
                // A result of 2 aborts the save and keeps the dialog open; any other answer goes
                // on to replace the existing entry.
                if (lResult==2) return;
                }
            }
        
        
        // Works on a copy, so the source smart name's own definition map is not changed by the
        // puts and removes below.
        Hashtable lUserDefinition = new Hashtable (mSmartName.getDefinition ());
        if (null != lName)
            {
            Hashtable lDefinition = new Hashtable (lName.getDefinition ());
            // When replacing, the existing entry's CloudId is carried over, and CloudSync is
            // copied only together with a CloudId. This keeps the replacement tied to the same
            // cloud record.
            if (lDefinition.containsKey("CloudId"))
                {
                lUserDefinition.put ("CloudId",lDefinition.get ("CloudId"));
                if (lDefinition.containsKey ("CloudSync"))
                    {
                    lUserDefinition.put ("CloudSync",lDefinition.get ("CloudSync"));
                    }
                }
            }
        else
            {
            if (lUserDefinition.containsKey ("CloudId"))
                {
                // Cloud sensitive SN needs to be transfered as a new SN 
                lUserDefinition.remove ("CloudId");
                if (lUserDefinition.containsKey ("CloudSync"))
                    {
                    lUserDefinition.remove("CloudSync");
                    }
                }
            }

        lUserDefinition.put ("UserInfo",lSmartName);

        String[] lTags = mTags.getTags ();
        lUserDefinition.put ("Tags",new Vector (Arrays.asList (lTags)));

        // A checked box means private and is stored as "0"; initialize reads "0" back as checked,
        // so the two stay symmetric.
        lUserDefinition.put ("Visibility",mPrivate.isSelected()? "0" : "1");
        lUserDefinition.put("UserDescription",mDescription.getText ());
        lUserDefinition.put ("LastSavedDate", new Date());

        lName = new PL_TSNName (mSmartName.getScope (),false,lPublic,lUserDefinition);
        try
            {
            // The existing entry decides the call: update needs the old name to replace, and add
            // is used when nothing is stored under the encoded name.
            PL_TSNName lOldName = mSNProxy.getSmartName (lPublic);
            if (null != lOldName)
            	{
            	mSNProxy.updateSmartName (lOldName,lName);
            	}
            else
            	{
            	mSNProxy.addSmartName (lName);
            	}
            // Assigned only after the proxy call returns without an exception, so a failed save
            // leaves getSmartName returning null.
            mNewSmartName = lName;
            }
        catch (BG_EUARException e)
            {
            // The exception is reported in a message, and the dialog stays open without a result.
            BG_EUARException.Msg (this,e);
            return;
            }
        super.yes ();
        }
    
    
    
    
    private void initialize (PL_TSNName aSmartName, PL_TSNProxy aSNProxy)
        {
        mSmartName = aSmartName;
        mSNProxy = aSNProxy;
        
        setModal(true);
        setTitle(Loc.translate("tgf.caption.SAVEAS"));
        setResizable(false);

        mName = new BG_TTextField (30);
        // Setting the prefilled text below also fires this listener, so the save button's enabled
        // state matches the initial name.
        mName.getDocument ().addDocumentListener (new DocumentHandler ());
        
        mTags = new BG_TTagsField ();
        mTags.setRows (1);
        mTags.setColumns (30);
        mTags.setTagsProvider (new PL_TSNTagsProvider (aSNProxy));
        
        mPrivate = new BG_TCheckBox (Loc.translate("smartnames.checkbox.VISIBILITY"));
        
        mDescription = new BG_TRichTextField ();
        mDescription.setRows (3);
        mDescription.setColumns (30);
        mDescription.setMultiline (true);
        
        String lColon = Loc.translate("applications.colon");
        BG_TParameterGroup lVPanel = new BG_TParameterGroup (true);
        BG_TPageBox lVBox = new BG_TPageBox ();
        lVBox.setBorder (BG_TBorderFactory.createDefaultTitledBorder (null));
        lVBox.add (new BG_TParameterContainer(lVPanel,mPrivate));
            lVBox.add
                (
                new BG_TParameterContainer
                    (
                    lVPanel,
                    mDescription.getScrollPane (),
                    new JLabel (Loc.translate("smartnames.caption.description") + lColon),
                    2
                    ),
                "Both"
                );
        JPanel lVCPanel = new JPanel ();
        lVCPanel.setOpaque (false);
        lVCPanel.setLayout(new BorderLayout ());
        lVCPanel.add (lVBox,"Center");

        BG_TParameterGroup lHPanel = new BG_TParameterGroup (true);
        BG_TPageBox lHBox = new BG_TPageBox ();
        lHBox.setBorder (new EmptyBorder(0,30,18,30));
        lHBox.add
            (
            new BG_TParameterContainer
                (
                lHPanel,
                mName,
                new JLabel (Loc.translate("tgf.label.SAVE_AS")),
                1
                )
            );
            lHBox.add
                (
                new BG_TParameterContainer
                    (
                    lHPanel,
                    mTags.getScrollPane (),
                    new JLabel (Loc.translate("smartnames.model.Tags") + lColon),
                    1
                    )
                );
        BG_TPageBox lContent = new BG_TPageBox ();
        lContent.add (lHBox);
        lContent.add (lVCPanel, "Both");
        
        // On Mac OS X the content insets are narrowed by 5 pixels on each side before the content
        // is set.
        if (BG_TSystem.MAC_OS_X)
            {
            Insets lInsets = getContentInsets ();
            lInsets.left -= 5;
            lInsets.right -= 5;
            setContentInsets (lInsets);
            }
        setContent(lContent);
        
        getYesButton().setText (Loc.translate("applications.caption.SAVE"));
        getYesButton().setVisible (true);
        getCancelButton().setVisible (true);
        
        // set up values
        
        String lPublic = PL_TSNFormatters.formatName (mSmartName);
        // A smart name that formats to null or an empty string is offered under the localized
        // "untitled" name.
        if (null == lPublic || 0 == lPublic.length ())
            {
            mName.setText (Loc.translate("p.name.UNTITLED"));
            }
        else
            {
            mName.setText (lPublic);
            }

        // Tags are stored as a Vector in the definition and are copied into a String array for the
        // tags field; yes() writes them back as a Vector.
        Vector lTags = (Vector) mSmartName.getDefinition().get ("Tags");
        if (null != lTags && !lTags.isEmpty ())
            {
            String[] lVal = new String[lTags.size ()];
            lTags.toArray (lVal);
            mTags.setTags (lVal);
            }
        
        boolean lVisibility = false;
        String lS = (String) mSmartName.getDefinition().get ("Visibility");
        if ("0".equals (lS)) lVisibility = true;
        mPrivate.setSelected (lVisibility);
        
        String lDesc = PL_TSNFormatters.formatDescription (mSmartName);
        mDescription.setText (lDesc);

        pack ();

        // The packed size plus 30 pixels of width becomes the minimum size, so the dialog can't
        // shrink below its natural layout.
        Dimension lSize = getSize ();
        lSize.width += 30;
        setMinimumSize (lSize);
        setLocationRelativeTo (null);
        }
    
    
    
    
    // inner class: DocumentHandler
    
    private class DocumentHandler implements DocumentListener
        {
        public void insertUpdate (DocumentEvent aEvent)
            {
            update ();
            }
        
        public void removeUpdate (DocumentEvent aEvent)
            {
            update ();
            }
        
        public void changedUpdate (DocumentEvent aEvent)
            {
            update();
            }
        
        /**
         * Called for inserts, removals and attribute changes alike, so the button is enabled
         * exactly when the name text is non-empty.
         */
        private void update ()
            {
            getYesButton().setEnabled 
                (
                    mName.getText()!=null
                &&  mName.getText().length () > 0
                );
            }
        }
    }
