/*
 * Shows the access point types that the current license flags allow as a wrapping icon grid and
 * lets the user pick one. selectPointType builds the dialog, shows it modally and, once it closes,
 * returns the chosen type only if the option is YES. Each list item pairs a UPLC_TPointType with
 * an icon and a display name, and the icon provider and formatter feed these to the cell renderer.
 * yes() copies the list selection into iType before the base handling, and a left double click
 * calls yes() the same way.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TIconViewListCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TList;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

/**
 * show all available access point types as an icon view and
 * ask the user to select one.
 */
public class UPLC_TPointTypeDialog extends BG_TOptionDialog
{
    /**
     * helper class holding type, icon and name of every item in the access point type list
     * shown in the icon view.
     * 
     * @see BG_IIconProvider
     * @see BG_IFormatter
     */
    private static class AccessPointType
    {
        private UPLC_TPointType iType = null;
        private Icon iIcon = null;
        private String iName = null;
        
        public AccessPointType(UPLC_TPointType aType, Icon aIcon, String aName)
        {
            super();
            iType = aType;
            iIcon = aIcon;
            iName = aName;
        }

        
        public Icon getIcon()
        {
            return iIcon;
        }

        
        public String getName()
        {
            return iName;
        }
        

        public UPLC_TPointType getType()
        {
            return iType;
        }
        
        
        /**
         * Yields the enum constant name, not the display label; the list shows the label through
         * AccessPointTypeFormatter.
         */
        @Override
        public String toString()
        {
            return iType.toString();
        }
    }
    
    
    /**
     * Lets the icon view renderer take each item's icon from the item itself.
     */
    private static class AccessPointTypeIconProvider implements BG_IIconProvider<AccessPointType>
    {
        @Override
        public Icon getIcon(AccessPointType aItem)
        {
            return aItem.getIcon();
        }


        public Icon getPrototypeIcon()
        {
            return null; // no prototype icon needed
        }
    }
    
    
    /**
     * Supplies the text under each icon: the item's display name, which is localized for most
     * types and fixed text for five of them.
     */
    private static class AccessPointTypeFormatter implements BG_IFormatter<AccessPointType>
    {
        @Override
        public String getString(AccessPointType aItem)
        {
            return aItem.getName();
        }
    }

    //
    private UPLC_TPointType iType = null;
    /**
     * Single-selection icon grid holding only the types the license flags allow.
     */
    private BG_TList<AccessPointType> iTypeList = null;

    /**
     * get the selected access type and return it to the caller. If use did not click yes the
     * method returns null. Use this method to instantiate the dialog, show it, and read the
     * selected option.
     * 
     * @param aParent the dialog parent window or null
     * 
     * @return one of the available selected access point type or null if user could not decide.
     */
    public static UPLC_TPointType selectPointType(Window aParent)
    {
        UPLC_TPointTypeDialog theDialog = new UPLC_TPointTypeDialog(aParent);
        theDialog.setVisible(true);
        // Any option other than YES returns null. YES with nothing selected also yields null,
        // because iType was never set.
        if (theDialog.getOption().equals(BG_TOptionPane.Option.YES))
        {
            return theDialog.getPointType();
        }
        else return null;
    }

    
    /**
     * get the point type selected in the list. If user did not accept the dialog or canceled the dialog the
     * method returns null. 
     *  
     * @return the point type selected in the list or null if user did not accept
     */
    public UPLC_TPointType getPointType()
    {
        return iType;
    }

    
    @Override
    public void yes()
    {
        AccessPointType theType = iTypeList.getSelectedValue();
        if (theType != null)
        {
            // Copied before the base yes handling, so getPointType returns it once the dialog has
            // closed.
            iType = theType.getType();
        } 
        super.yes();
    }



    /**
     * Private, so instances are made only through selectPointType.
     */
    private UPLC_TPointTypeDialog(Window aParent)
    {
        super(aParent);
        //
        initialize();
    }
    
    
    private void initialize()
    {
        this.setTitle(Loc.translate("upl.tit.selecttype"));
        // Modal, so setVisible(true) in selectPointType blocks until the dialog closes, and the
        // chosen option can be read afterwards.
        this.setModal(true);
        //
        build();
        //
        this.getYesButton().setVisible(true);
        this.getCancelButton().setVisible(true);

        //
        this.pack();
        // The packed size becomes the minimum, so the dialog cannot be shrunk below the grid's
        // computed preferred size.
        this.setMinimumSize(this.getSize());
        // Passing null centres the dialog on the screen.
        this.setLocationRelativeTo(null);
    }
    
    
    private void build()
    {
        AccessPointTypeIconProvider theIconProvider = new AccessPointTypeIconProvider();
        AccessPointTypeFormatter theFormatter = new AccessPointTypeFormatter();

        // Every type item is built up front; only those whose license flags pass below are added
        // to the list.
        AccessPointType theFolderType = new AccessPointType(UPLC_TPointType.FOLDER, new BG_TImageIcon("uplp_type_folder"), Loc.translate("upl.point.types.folder"));
        AccessPointType theFtpType = new AccessPointType(UPLC_TPointType.FTP, new BG_TImageIcon("uplp_type_ftp"), Loc.translate("upl.point.types.ftp"));
        AccessPointType theSftpType = new AccessPointType(UPLC_TPointType.SFTP, new BG_TImageIcon("uplp_type_sftp"), Loc.translate("upl.point.types.sftp"));
        AccessPointType theMailType = new AccessPointType(UPLC_TPointType.MAIL, new BG_TImageIcon("uplp_type_mail"), Loc.translate("upl.point.types.mail"));
        AccessPointType theGoogleMailType = new AccessPointType(UPLC_TPointType.GOOGLE_MAIL, new BG_TImageIcon("uplp_type_googlemail"), Loc.translate("upl.point.types.googlemail"));
        AccessPointType theOfficeMailType = new AccessPointType(UPLC_TPointType.OFFICE_MAIL, new BG_TImageIcon("uplp_type_officemail"), Loc.translate("upl.point.types.officemail"));
        AccessPointType theDatabaseType = new AccessPointType(UPLC_TPointType.DATABASE, new BG_TImageIcon("uplp_type_database"), Loc.translate("upl.point.types.database"));
        AccessPointType theWebServiceType = new AccessPointType(UPLC_TPointType.WEB_SERVICE, new BG_TImageIcon("uplp_type_webservice"), Loc.translate("upl.point.types.webservice"));
        AccessPointType theGoogleDriveType = new AccessPointType(UPLC_TPointType.GOOGLE_DRIVE, new BG_TImageIcon("uplp_type_googledrive"), "Google Drive");
        AccessPointType theOneDriveType = new AccessPointType(UPLC_TPointType.ONEDRIVE, new BG_TImageIcon("uplp_type_onedrive"), "OneDrive");
        AccessPointType theBoxType = new AccessPointType(UPLC_TPointType.BOX, new BG_TImageIcon("uplp_type_box"), "Box");
        AccessPointType theAmazonS3Type = new AccessPointType(UPLC_TPointType.AMAZON_S3, new BG_TImageIcon("uplp_type_amazons3"), "Amazon S3");
        AccessPointType theSapType = new AccessPointType(UPLC_TPointType.SAP, new BG_TImageIcon("uplp_type_sap"), "SAP");
        AccessPointType theEskoCloudType = new AccessPointType(UPLC_TPointType.ESKO_CLOUD, new BG_TImageIcon("uplp_type_eskocloud"), Loc.translate("upl.point.types.eskocloud"));
        AccessPointType theAgentFolderType = new AccessPointType(UPLC_TPointType.AGENT_FOLDER, new BG_TImageIcon("uplp_type_agentfolder"), Loc.translate("upl.point.types.agentfolder"));
        AccessPointType theScheduledType = new AccessPointType(UPLC_TPointType.SCHEDULED, new BG_TImageIcon("uplp_type_scheduled"), Loc.translate("upl.point.types.scheduled"));

        // Insertion order below is the display order in the grid.
        Vector<AccessPointType> theSelection = new Vector<AccessPointType>();

        // BG_TPerm.FlexInfo gates each type on named license flags, and several types share the
        // same condition.
        if (BG_TPerm.FlexInfo("flhotfolders"))
        {
            theSelection.add(theFolderType);
        }
        
        if (BG_TPerm.FlexInfo("AutomationEngine_Version") || BG_TPerm.FlexInfo("aesaas"))
        {
            theSelection.add(theFtpType);
        }
        
        if (BG_TPerm.FlexInfo("aesftpupp"))
        {
            theSelection.add(theSftpType);
        }
        
        // The mail types and the scheduled type use the same two-flag condition as FTP.
        if (BG_TPerm.FlexInfo("AutomationEngine_Version") || BG_TPerm.FlexInfo("aesaas"))
        {
            theSelection.add(theMailType);
            theSelection.add(theGoogleMailType);
            theSelection.add(theOfficeMailType);
            theSelection.add(theScheduledType);
        }
        
        if (BG_TPerm.FlexInfo("aedbaseupp"))
        {
            theSelection.add(theDatabaseType);
        }
        
        if (BG_TPerm.FlexInfo("aewebserviceupp"))
        {
            theSelection.add(theWebServiceType);
        }
        
        if (BG_TPerm.FlexInfo("aecloudenable"))
        {
            theSelection.add(theEskoCloudType);
        }
        
        // The four cloud storage types share the aewebserviceupp flag with WEB_SERVICE and are
        // appended together, after the type gated by aecloudenable.
        if (BG_TPerm.FlexInfo("aewebserviceupp"))
        {
            Vector<AccessPointType> theCloudSelection = new Vector<AccessPointType>();
            theCloudSelection.add(theGoogleDriveType);
            theCloudSelection.add(theOneDriveType);
            theCloudSelection.add(theBoxType);
            theCloudSelection.add(theAmazonS3Type);
            theSelection.addAll(theCloudSelection);
        }
        
        if (BG_TPerm.FlexInfo("aesapupp"))
        {
            theSelection.add(theSapType);
        }
        
        if (BG_TPerm.FlexInfo("aesaas"))
        {
            theSelection.add(theAgentFolderType);
        }
        
        iTypeList = new BG_TList<AccessPointType>(theSelection);
        iTypeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The first listed type starts selected, so pressing Yes without another click picks it.
        iTypeList.setSelectedIndex(0); 
        iTypeList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        // With HORIZONTAL_WRAP, a visible row count of -1 lets Swing fit as many cells per row as
        // the width allows.
        iTypeList.setVisibleRowCount(-1);
        iTypeList.setCellRenderer(new BG_TIconViewListCellRenderer<AccessPointType>(theIconProvider, theFormatter));
        BG_TScrollPane theScrollPane = new BG_TScrollPane(iTypeList);

        
        // calculate the width to set the preferred size
        Rectangle theCell = iTypeList.getCellBounds(0, 0);
        int theColumnCount = 5;
        // Rows are the ceiling of the item count divided by 5, with at least 2. For example, 12
        // types give (12 + 4) / 5 = 3 rows, and 3 types give 1, which is raised to 2. The first
        // cell's bounds stand for every cell.
        int theRowCount = Math.max(2, (theSelection.size() + theColumnCount - 1) / theColumnCount);
        // Width fits exactly five cells, and the scroll pane shows anything beyond the preferred
        // size.
        int theWidth = theCell.width * theColumnCount;
        int theHeight = theCell.height * theRowCount;
        iTypeList.setPreferredSize(new Dimension(theWidth, theHeight));
            
        
        //
        JPanel thePanel = new JPanel();
        // Leaves a vertical gap of 5 between the prompt label and the grid.
        thePanel.setLayout(new BorderLayout(0, 5));
        thePanel.add(new JLabel(Loc.translate("upl.point.selecttype")), BorderLayout.NORTH);
        thePanel.add(theScrollPane, BorderLayout.CENTER);
        
        //
        this.setContent(thePanel);
        
        
        // A double click on the list acts like pressing Yes.
        iTypeList.addMouseListener(new DoubleClickHandler());
    }

    
    private class DoubleClickHandler extends MouseAdapter
    {
        public void mouseClicked(MouseEvent aEvent)
        {
            if (aEvent.getButton() == MouseEvent.BUTTON1)
            {
                if (aEvent.getClickCount() == 2)
                {
                    // Only a left-button double click accepts, and only while Yes is enabled, so
                    // it follows the same state as the Yes button.
                    if (UPLC_TPointTypeDialog.this.getYesButton().isEnabled())
                    {
                        UPLC_TPointTypeDialog.this.yes();     
                    }
                }
            }
        }
    }
}
