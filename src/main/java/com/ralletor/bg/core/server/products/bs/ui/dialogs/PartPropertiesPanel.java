/*
 * Swing panel for creating or editing a product part. setPart loads a Part into tabbed widgets,
 * and getPart builds a Part back from them. The part's data zone folder and its file path relative
 * to that folder are tracked in iPrevUrl and iPrevFile. The two URL-widget listeners keep these
 * consistent, asking the job server through splitUrl for a folder when a chosen file lies outside
 * the current one. In local-file mode a text field and a file chooser replace those widgets. Each
 * setPart call rebuilds every widget, so the widget fields point at the latest build, and status
 * selections are forwarded to registered ActionListeners.
 */
package com.ralletor.bg.core.server.products.bs.ui.dialogs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.products.base.ProductLog;
import com.ralletor.bg.core.server.products.bs.base.BSProducts;
import com.ralletor.bg.core.server.products.bs.comps.LocalFileChooser;
import com.ralletor.bg.core.server.products.bs.comps.StatusValueComboBox;
import com.ralletor.bg.core.server.products.bs.entity.DefaultInkSettings;
import com.ralletor.bg.core.server.products.bs.entity.P_TStatus;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.PartInk;
import com.ralletor.bg.core.server.products.bs.entity.PartParameter;
import com.ralletor.bg.core.server.products.bs.ui.ProductCategoryPane;
import com.ralletor.bg.core.server.ui.GenChooser.GenChooser;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.cfsedt_plugins.products.datazone.ProductDataZoneCFSEdit;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextAreaScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.pack.lwbrix_addons.barcode.panel.Barcode_TJobPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/****************************************************************
 * Allows the user to edit/insert properties of a part.
 */
public class PartPropertiesPanel extends JPanel
{
    /**
     * Empty margin (top 10, other sides 13 pixels) placed around the barcode tab.
     */
    private static final Border         PANEL_BORDER = new EmptyBorder(10, 13, 13, 13);

    /**
     * Data zone folder of the part as last accepted by the panel; getPartDataZone returns this
     * rather than reading the widget, and the change handlers compare new selections against it.
     */
    private BG_TURL                     iPrevUrl;
    /**
     * Part file path relative to iPrevUrl, or a full URL string when no data zone is known; starts
     * empty so the change handlers can call equals and length on it before any file is set.
     */
    private String                      iPrevFile    = "";

    /**
     * Created only in local-file mode; holds a local path typed in or picked with the browse
     * button.
     */
    private BG_TTextField               iPartFileLocal;
    /**
     * Created only outside local-file mode; the first accepts folders only, the second files only,
     * and each reports changes to its own handler.
     */
    private BG_TBG_TURL                   iPartDataZone, iPartFile;
    /**
     * Read-only display of the full part URL; stays null in local-file mode and in multi-product
     * mode, and setPartUrl uses that null to pick where the URL is shown.
     */
    private JLabel                      iPartUrl;
    private BG_TTextField               iPartName;
    /**
     * One pane per entry of ProductCategoryPane.PRODUCTPART_CATEGORIES, in the same order as the
     * part's category indexes.
     */
    private ProductCategoryPane[]       iCategories;
    private BarcodePanel                iBarcodePanel;
    private StatusValueComboBox         iStatusValue;
    private JLabel                      iStatusDate, iStatusUser;
    private JTextArea                   iStatusNotes;
    private PartParametersPanel         iParametersPanel;
    private PartInksPanel               iInksPanel;
    private BG_TTabbedPane              iTabbedPane;

    private Part                        iPart;
    /**
     * Set at construction; selects the local text field and browse button instead of the data zone
     * and file widgets.
     */
    private boolean                     iLocalFiles;
    /**
     * Set by setPart; in multi-product mode the barcode, parameters and inks tabs are left out and
     * getPart does not write those part values.
     */
    private boolean                     iMultiProduct;
    private BSProducts                  iBSProducts;

    /**
     * Handlers are created lazily on first use and then reused, so each rebuild attaches the same
     * instances to the newly created widgets.
     */
    private DataZoneChangeHandler       iDataZoneChangeHandler;
    private FileChangeHandler           iFileChangeHandler;
    private BrowseFileHandler           iBrowseFileHandler;
    private StatusChangeHandler         iStatusListener;
    /**
     * Notified in registration order by fireStatusChange; a listener added twice is kept twice and
     * notified once per registration.
     */
    private Vector<ActionListener>      iExtStatusListeners = new Vector<ActionListener>();

    /**
     * Static, so shared by every panel: the folder last set as a start point or the file last
     * chosen, used to open the local file chooser.
     */
    private static File                 sPrevDir;

    /********************************************************************************
     * splitUrl
     * 
     * @param  fullUrl                Input: full URL of the part file.
     * @return BG_TURL and String     Output: first object is the job folder, second object is the part file path
     *                                relative to it. If the function fails return null.
     */
    public static Object [] splitUrl(final BG_TURL fullUrl)
    {
        // A null URL cannot be split, so the caller gets the same null it gets on failure.
        if (fullUrl == null)
        {
            return null;
        }
        Vector insideJobResult;
        try
        {
            // Asks the job server which job the URL lies in; any exception is logged and handled
            // like a failed answer, so the guessing path below runs.
            insideJobResult = Finder.getJobServer().InsideJob2(fullUrl, true);
        } catch(Exception e) {
            ProductLog.error(e);
            insideJobResult = null;
        }
        BG_TURL horgany;
        String partFilePart;
        // The answer is used only when it has at least five elements and its first element is
        // Boolean true, in which case element 4 holds the job folder; anything else takes the
        // guessing path.
        if (insideJobResult == null || insideJobResult.size() < 5 || !(Boolean)insideJobResult.elementAt(0))
        {
            // failed to retrieve the "inside job" information, try to guess the data zone by removing a number of paths
            // (according to the default data zone depth)
            int depth = Math.max(ProductDataZoneCFSEdit.getDefaultDepth(), 0);
            // Works on a clone so the caller's URL is not changed while walking up its parents.
            horgany = (BG_TURL) fullUrl.clone();
            partFilePart = "";
            try
            {
                // The post-decrement lets the loop run at most depth + 1 times, stopping early
                // once the path is empty; with depth 1 and .../a/b/file.pdf the first pass gives
                // "file.pdf" and folder .../a/b, the second "b/file.pdf" and folder .../a.
                while (depth-- >= 0 && horgany.PathName().length() > 0)
                {
                    // Each stripped name is prepended, so the relative path keeps its original
                    // order with "/" between levels.
                    partFilePart = horgany.FileName() + (partFilePart.equals("")? "" : "/" + partFilePart);
                    horgany = horgany.Parent();
                }
            } catch(Exception e) {
                ProductLog.error(e);
                // A failure while walking parents gives no usable split, so null is returned
                // rather than a partial result.
                return null;
            }
        }
        else
        {
            horgany = (BG_TURL)insideJobResult.elementAt(4);
            // Drops the folder string plus one separator character from the full URL string;
            // folder "x/job" and full URL "x/job/in/f.pdf" give "in/f.pdf". The full URL string
            // must start with the folder string.
            partFilePart = fullUrl.toString2().substring(horgany.toString2().length() + 1);
        }

        // The folder is always at index 0 and the relative path at index 1; FileChangeHandler
        // casts them in that order.
        Object [] result = new Object [2];
        result[0] = horgany;
        result[1] = partFilePart;
        return result;
    }

    /********************************************************************************
     * Part Properties Panel Constructor
     * 
     * @param localFiles    true if there is a possibility that the selected file is local and not crawled.
     * @param bsproducts
     */
    public PartPropertiesPanel(boolean localFiles, BSProducts bsproducts)
    {
        // Delegates with no part; no widgets exist until setPart builds them.
        this(localFiles, null, bsproducts);
    }

    /********************************************************************************
     * Part Properties Panel Constructor
     * 
     * @param localFiles    true if there is a possibility that the selected file is local and not crawled.
     * @param part          Unused; the part is loaded with setPart().
     * @param bsproducts
     */
    public PartPropertiesPanel(boolean localFiles, Part part, BSProducts bsproducts)
    {
        // Only the flags and the product service are stored; the layout is built by rebuild, which
        // setPart calls, so setPart must run before any getter or save.
        iLocalFiles = localFiles;
        iBSProducts = bsproducts;
    }

    /********************************************************************************
     * getPart
     * 
     * @return  The constructed part object. 
     */
    public Part getPart()
    {
        // Passes null, so a copy of the loaded part, or a new part if none is loaded, is filled
        // in.
        return getPart(null);
    }

    /********************************************************************************
     * getPart
     * 
     * @param newSetPart    The part to fill in, or null to fill in a copy of the
     *                      current part (or a new part if there is none).
     * @return              The constructed part object (either a new one or a replacer)
     */
    public Part getPart(Part newSetPart)
    {
        // A new Part is built straight from the widgets only when there is neither a target nor a
        // loaded part; its constructor takes name, folder, file and categories.
        if (newSetPart == null && iPart == null)
        {
            // new part
            newSetPart = new Part(getPartName(), getPartDataZone(), getPartFile(), getCategories());
        }
        else
        {
            // existing part
            if (newSetPart == null)
            {
                // Starts from a Part made from the loaded one through its copy constructor, then
                // overwrites the editable values below.
                newSetPart = new Part(iPart);
            }

            // A caller-supplied target also receives the loaded part's ID, so the result replaces
            // the stored part; a null or empty ID is not copied.
            if (iPart != null && iPart.getId() != null && iPart.getId().length() > 0)
            {
                // preserve previous ID
                newSetPart.setId(iPart.getId());
            }

            newSetPart.setName(getPartName());
            newSetPart.setFolder(getPartDataZone());
            newSetPart.setFile(getPartFile());
            // Category indexes match the pane order set up in createGeneralPanel.
            String [] cats = getCategories();
            for (int i = 0; i < cats.length; ++i)
            {
                newSetPart.setCategory(i, cats[i]);
            }
        }

        // always update status (even in multi-product mode)
        newSetPart.setStatus(getStatus());

        // These tabs are not built in multi-product mode, so their values are written only for a
        // single part; parameters go into a HashSet, which drops entries equal by PartParameter
        // equality.
        if (! iMultiProduct)
        {
           newSetPart.setParameters(new HashSet<PartParameter>(getParameters()));
           newSetPart.setInks(getInks());
           newSetPart.setDefaultInkSettings(getDefaultInkSettings());
        }
        return newSetPart;
    }

    /********************************************************************************
     * setPart
     * 
     * @param part          The part to load into the panel.
     * @param multiProduct  true if the panel is being displayed in a multi-product context.
     */
    public void setPart(Part part, boolean multiProduct)
    {
        // The mode is stored before rebuild because rebuild decides from iMultiProduct which tabs
        // and widgets to create.
        iPart = part;
        iMultiProduct = multiProduct;
        rebuild();
        // With no part, the freshly built empty widgets are left as they are, which is how a new
        // part is entered.
        if (iPart == null)
        {
           return;
        }

        // The data zone is set before the file because setPartFile checks iPrevUrl to decide
        // whether the file must be treated as a full URL.
        setPartDataZone(iPart.getFolder());
        setPartFile(iPart.getFile());
        // checkExisting is false because the database lookup in setPartUrl can itself call
        // setPart, and a part just loaded needs no lookup.
        setPartUrl(iPart.getURL(), false);
        setPartName(iPart.getName());
        setStatus(iPart.getStatus());
        if (! iMultiProduct)
        {
           setParameters(iPart.getParameters());
           setInks(iPart.getInks());
           setDefaultInkSettings(iPart.getDefaultInkSettings());
        }

        // Reads as many categories as the part category list defines; setCategories fills the
        // panes by the same index.
        String [] cats = new String [ProductCategoryPane.PRODUCTPART_CATEGORIES.length];
        for (int i = 0; i < cats.length; ++i)
        {
            cats[i] = iPart.getCategory(i);
        }
        setCategories(cats);

        // Init runs last so the barcode panel reads the part through GetJob after iPart is set.
        iBarcodePanel.Init();
    }

    /********************************************************************************
     * setStartUrl
     * 
     * @param   url                 A URL pointing to a data folder, as a starting point for the part selection.
     * @param   defaultFileName     The file name (this may include path to identify different levels) to highlight
     *                              in the GUI when the file dialog is opened. 
     */
    public void setStartUrl(BG_TURL url, String defaultFileName)
    {
       // A null URL leaves the current start points and sPrevDir unchanged.
       if(url == null)
       {
           return;
       }
       if(iPartDataZone != null)
       {
           iPartDataZone.SetBrowseStartPoint(url, defaultFileName);
       }
       if(iPartFile != null)
       {
           iPartFile.SetBrowseStartPoint(url, defaultFileName);
       }
       try
       {
          // Also converts the URL to a local File for the local chooser; if the conversion throws,
          // sPrevDir is cleared and the error logged.
          sPrevDir = new File(url.ToURI());
       } catch (Exception e) {
          sPrevDir = null;
          ProductLog.error(e);
       }
    }

    /********************************************************************************
     * Sets the provided status string.
     * 
     * @param status              The status string to update with.
     * @param updateStatusValue   Whether the status (combo box) value is to be updated.
     */
    public void setStatus(String status, boolean updateStatusValue)
    {
        // The combo box change handler passes false because the box already shows the chosen
        // value.
        if (updateStatusValue)
        {
            iStatusValue.setSelectedItem(status);
        }
        // A single space is the blank combo box entry; any real status is stamped with the current
        // user and the current date and time in the default locale format, while blank or null
        // shows dashes.
        if(status != null && !status.equals(" "))
        {
           iStatusUser.setText(UserInfo.Who().GetUserId());
           iStatusDate.setText(java.text.DateFormat.getDateTimeInstance().format(new java.util.Date()));
        }
        else
        {
           iStatusUser.setText("-");
           iStatusDate.setText("-");
        }
    }

    /********************************************************************************
     * getGenChooser
     * 
     * @return  The generic chooser of the part file widget (or null if there is no part file widget).
     */
    public GenChooser getGenChooser()
    {
       // In local-file mode there is no file widget, so there is no chooser to return.
       if(iPartFile == null)
       {
           return null;
       }
       return iPartFile.GetGenChooser();
    }

    /********************************************************************************
     * addStatusListener
     * 
     * Registers the given listener to be notified whenever this panel's
     * status changes
     * 
     * @param listener The listener to be notified
     */
    public void addStatusListener(final ActionListener listener)
    {
        iExtStatusListeners.add(listener);
    }

    /********************************************************************************
     * removeStatusListener
     * 
     * Unregisters the given listener so it will no longer be notified
     * of status changes
     * 
     * @param listener The listener to be removed
     */
    public void removeStatusListener(final ActionListener listener)
    {
        iExtStatusListeners.remove(listener);
    }

    /********************************************************************************
     * checkReqValues
     * 
     * Checks that the required part parameters are set up properly.
     * Note: does not verify stuff which will be checked somewhere else.
     * 
     * @return  true if everything is fine.
     */
    public boolean checkReqValues()
    {
        // Requires a loaded part, since iPart is read directly.
        String partFile = getPartFile();
        String oldFile = iPart.getFile();
        // A file is mandatory only if the loaded part already had one; a part stored without a
        // file may stay without one.
        if (oldFile != null && oldFile.length() != 0)
        {
            return partFile != null && partFile.length() > 0;
        }
        return true;
    }

    /********************************************************************************
     * save
     * 
     * @param   id      New ID to set on the part.
     */
    public void save(String id)
    {
        // The ID is set before saving because the barcode panel identifies the part through
        // PartFakeJobElement.GetUniqueID.
        iPart.setId(id);
        save();        
    }

    /********************************************************************************
     * save
     * 
     * Saves the barcode settings of this part.
     */
    public void save()
    {
        // Only barcode settings are written here; the other values leave the panel through
        // getPart.
        iBarcodePanel.save();
    }

    //******************** LOCAL HELPERS ********************

    private void rebuild()
    {
        // Removes the tabbed pane of the previous build so repeated setPart calls do not stack
        // panes.
        if (iTabbedPane != null)
        {
            remove(iTabbedPane);
        }

        // Every widget is recreated, so no widget state carries over from the previous part;
        // single-part mode shows General, Barcode, Status, Parameters and Inks, multi-product mode
        // only General and Status.
        iTabbedPane = new BG_TTabbedPane();
        iTabbedPane.addTab(Loc.translate("BSProducts.Dialog.Part.General"), createGeneralPanel());
        if (! iMultiProduct)
        {
            iTabbedPane.addTab(Loc.translate("BSProducts.Dialog.Part.Barcode"), createBarcodePanel());
        }
        iTabbedPane.addTab(Loc.translate("BSProducts.Dialog.Part.Status"), createStatusPanel());
        if (! iMultiProduct)
        {
            iTabbedPane.addTab(Loc.translate("BSProducts.Dialog.Part.Parameters.Title"), createParametersPanel());
            iTabbedPane.addTab(Loc.translate("BSProducts.Dialog.Part.Inks.Title"), createInksPanel());
        }

        setLayout(new BorderLayout());
        setPreferredSize(new Dimension(750, 500));
        add(iTabbedPane, BorderLayout.CENTER);
    }

    private JPanel createGeneralPanel()
    {

        BG_TParameterGroup group = new BG_TParameterGroup(true);
        BG_TPageBox box = new BG_TPageBox();
        box.setBorder(BG_TBorderFactory.createDefaultTabBorder());

        // Either the local field and browse button or the two URL widgets are created, never both;
        // the getters and setters test which one is null.
        if (iLocalFiles)
        {
            iPartFileLocal = new BG_TTextField();
            iPartFileLocal.setColumns(40);
            BG_TButton browse = new BG_TButton();
            browse.setText(Loc.translate("BSProducts.Dialog.Part.General.Browse"));
            browse.addActionListener(getFileBtnListener());

            // In multi-product mode the widgets are created but not shown, so the getters and
            // setters still find them.
            if (! iMultiProduct)
            {
                BG_TLineBox sublb = new BG_TLineBox(4);
                sublb.add(iPartFileLocal);
                sublb.add(browse);
                BG_TParameterContainer pcDataFile = new BG_TParameterContainer(group, sublb,
                        new JLabel(Loc.translate("BSProducts.Dialog.Part.General.File")), 1);

                box.add(pcDataFile);
            }
        }
        else
        {
            // The data zone widget accepts folders only; its changes go to DataZoneChangeHandler.
            iPartDataZone = new BG_TBG_TURL(false);
            iPartDataZone.SetDirOnly(true);
            iPartDataZone.AddOutputSpecChangeListener(getDataZoneChangeListener());

            // The file widget accepts files only; its changes go to FileChangeHandler, which turns
            // them into a path relative to the data zone.
            iPartFile = new BG_TBG_TURL(true);
            iPartFile.setBrowseMode(BG_TBG_TURL.BrowseMode.FILES_ONLY);
            iPartFile.AddOutputSpecChangeListener(getFileChangeListener());

            if (! iMultiProduct)
            {
                BG_TParameterContainer pcDataZone = new BG_TParameterContainer(group, iPartDataZone,
                        new JLabel(Loc.translate("BSProducts.Dialog.Part.General.DataZone")), 1);
                BG_TParameterContainer pcData = new BG_TParameterContainer(group, iPartFile,
                        new JLabel(Loc.translate("BSProducts.Dialog.Part.General.File")), 1);

                box.add(pcDataZone);
                box.add(pcData);
            }
        }

        // Created in every mode because getPart always reads the name, but shown only for a single
        // part.
        iPartName = new BG_TTextField();
        if (! iMultiProduct)
        {
            BG_TParameterContainer pcName = new BG_TParameterContainer(group, iPartName,
                    new JLabel(Loc.translate("BSProducts.Dialog.Part.General.Name")), 1);
            box.add(pcName);
            box.add(Box.createVerticalStrut(23));
        }

        // use the product part category data
        iCategories = new ProductCategoryPane[ProductCategoryPane.PRODUCTPART_CATEGORIES.length];
        // Categories are shown in every mode, so they can be edited in multi-product mode too.
        for (int i = 0; i < iCategories.length; ++i)
        {
            ProductCategoryPane pane = new ProductCategoryPane(null, ProductCategoryPane.PRODUCTPART_CATEGORIES[i]);
            BG_TParameterContainer pc = new BG_TParameterContainer(group, pane, new JLabel(pane.getCategoryName() + ":"), 1);
            box.add(pc);
            iCategories[i] = pane;
        }
        box.add(Box.createVerticalStrut(23));

        // The URL line and depth hint exist only with the URL widgets for a single part; in the
        // other cases iPartUrl stays null.
        if (!iLocalFiles && !iMultiProduct)
        {
            // create info identifying the selected part
            iPartUrl = new JLabel(){
                // A zero minimum size lets the layout shrink the label below the width of a long
                // URL.
                @Override public Dimension getMinimumSize() { return new Dimension(); }
            };
            BG_TLineBox lb = new BG_TLineBox(4);
            lb.add(new JLabel(Loc.translate("BSProducts.Dialog.Part.General.URL"), new BG_TImageIcon("info_14x14"), JLabel.LEFT));
            lb.add(iPartUrl);

            JLabel labelDepth = new JLabel(Loc.translate("BSProducts.Dialog.Part.General.DefaultDepth"),
                    new BG_TImageIcon("info_14x14"), JLabel.LEFT);
            box.add(lb,    "Horizontal");
            box.add(Box.createVerticalStrut(5));
            box.add(labelDepth, "Horizontal");
        }

        return box;
    }

    private JPanel createBarcodePanel()
    {
        iBarcodePanel = new BarcodePanel();
        iBarcodePanel.setOpaque(false);
        iBarcodePanel.setBorder(PANEL_BORDER);
        return iBarcodePanel;
    }

    private JPanel createStatusPanel()
    {
        iStatusValue = new StatusValueComboBox();
        iStatusUser = new JLabel();
        iStatusDate = new JLabel();
        iStatusNotes = new JTextArea(5, 20);
        iStatusNotes.setWrapStyleWord(true);
        iStatusNotes.setLineWrap(true);
        BG_TTextAreaScrollPane notesScrollPane = new BG_TTextAreaScrollPane(iStatusNotes);
        notesScrollPane.setVerticalScrollBarPolicy(BG_TTextAreaScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        BG_TParameterGroup group = new BG_TParameterGroup(true);
        BG_TPageBox box = new BG_TPageBox();
        box.setBorder(BG_TBorderFactory.createDefaultTabBorder());

        box.add(new BG_TParameterContainer(group, iStatusValue, new JLabel(Loc.translate("BSProducts.Dialog.Part.Status.Status"))));
        box.add(new BG_TParameterContainer(group, iStatusUser,  new JLabel(Loc.translate("BSProducts.Dialog.Part.Status.User"))));
        box.add(Box.createVerticalStrut(5));
        box.add(new BG_TParameterContainer(group, iStatusDate,  new JLabel(Loc.translate("BSProducts.Dialog.Part.Status.Date"))));
        box.add(new BG_TParameterContainer(group, notesScrollPane, new JLabel(Loc.translate("BSProducts.Dialog.Part.Status.Notes")), 1));

        // On each selection the listener refreshes the user and date labels and notifies the
        // external status listeners.
        iStatusValue.addActionListener(getStatusListener());

        return box;
    }

    private JPanel createParametersPanel()
    {
       iParametersPanel = new PartParametersPanel();
       iParametersPanel.setOpaque(false);
       return iParametersPanel;
    }

    private JPanel createInksPanel()
    {
       iInksPanel = new PartInksPanel();
       iInksPanel.setOpaque(false);
       return iInksPanel;
    }

    private BG_TURL getPartDataZone()
    {
        try
        {
            // In local-file mode there is no data zone; otherwise the tracked iPrevUrl is
            // returned, not the widget's contents.
            if (iPartDataZone == null)
            {
                return null;
            }
            return iPrevUrl;
        }
        catch (Exception e)
        {
            ProductLog.error(e);
            return null;
        }
    }

    private String getPartFile()
    {
        try
        {
            // Local mode returns the text field as typed; otherwise the tracked relative path is
            // returned.
            if (iPartFile == null)
            {
                return iPartFileLocal.getText();
            }
            return iPrevFile;
        }
        catch (Exception e)
        {
            ProductLog.error(e);
            return null;
        }
    }

    private void setPartDataZone(BG_TURL dataZone)
    {
        if (iPartDataZone != null)
        {
            // The widget, the tracked value and the browse start points are all updated so they
            // agree; a null zone leaves the start points as they were, since setStartUrl ignores
            // null.
            iPartDataZone.update(dataZone, null);
        }
        iPrevUrl = dataZone;

        // attempt to use the data zone as a starting point for selecting a new part file
        setStartUrl(dataZone, null);
    }

    private void setPartFile(String file)
    {
        if (iPartFile == null)
        {
            try
            {
                iPartFileLocal.setText(file);
            } 
            catch (Exception e) 
            { 
                ProductLog.error(e);
            }
        }
        else
        {
            iPartFile.update(null, file);
        }
        // Recorded in both modes so the change handlers compare later selections with the loaded
        // value.
        iPrevFile = file;

        // Without a data zone the stored file is parsed as a full URL string, and browsing starts
        // in its parent folder with the file name highlighted.
        if (iPrevUrl == null && file != null)
        {
            try
            {
                // no data zone is known, but a full path to the part file is provided
                BG_TURL fileurl = BG_TURL.FromString2(file);
                setStartUrl(fileurl.Parent(), fileurl.FileName());
            }
            catch (Exception e)
            {
                ProductLog.error(e);
            }
        }
    }

    private void setPartUrl(BG_TURL partUrl, boolean checkExisting)
    {
        if (iPartUrl == null)
        {
            // if there is no URL label, simply display the URL in the local file field
            try
            {
                // Local mode shows the full URL in the editable field, so getPartFile then returns
                // that string.
                iPartFileLocal.setText(partUrl != null ? partUrl.toString2() : null);
            } 
            catch (Exception e) 
            { 
                ProductLog.error(e);
            }
        }
        else
        {
            String urlString = partUrl != null ? partUrl.toString2() : null;
            iPartUrl.setText(urlString);
            iPartUrl.setToolTipText(urlString);

            // Only user selections ask for this check; setPart passes false.
            if (checkExisting)
            {
                // check if the same part is already in the database
                try
                {
                    Part extpart = iBSProducts.getProductManager().getPartFromURL(partUrl);
                    // Another stored part at the same URL counts only if its ID differs from the
                    // loaded part's; with no loaded part any match counts.
                    if (extpart != null && (iPart == null || ! extpart.getId().equals(iPart.getId())))
                    {
                        // this part is already registered in the database
                        Msg.info(
                    	    		SwingUtilities.getWindowAncestor(this),
                                "BSProducts.Operation.Properties.PartExist", new Object [] { urlString, extpart.getName() });
                        // After informing the user, the panel switches to editing the stored part;
                        // that call rebuilds every widget and passes false, so no second check
                        // follows.
                        setPart(extpart, false);
                    }
                }
                catch (Exception e)
                {
                    ProductLog.error(e);
                }
            }
        }
    }

    private String getPartName()
    {
        return iPartName.getText();
    }

    private void setPartName(String partName)
    {
        iPartName.setText(partName);
    }

    private String [] getCategories()
    {
        String [] cats = new String [iCategories.length];
        for (int i = 0; i < iCategories.length; ++i)
        {
            cats[i] = iCategories[i].getCategory();
        }
        return cats;
    }

    private void setCategories(String [] fields)
    {
        for (int i = 0; i < iCategories.length; ++i)
        {
            // Panes beyond the end of the given array are set to null, so a shorter array clears
            // the remaining categories.
            iCategories[i].setCategory(i < fields.length ? fields[i] : null);
        }
    }

    /********************************************************************************
     * setStatus
     * Sets status for this part in the panel
     * 
     * @param status    The status to display in the panel
     */
    private void setStatus(P_TStatus status)
    {
        // No status blanks the selection, user, date and notes.
        if (status == null)
        {
            iStatusValue.setSelectedItem(" ");
            iStatusUser.setText("-");
            iStatusDate.setText("-");
            iStatusNotes.setText(null);
        }
        else
        {
            String statusValue = status.getValue();
            // A status object without a value selects the blank entry but still shows its user,
            // date and notes below.
            if (statusValue == null)
            {
                iStatusValue.setMultiple(false);
                iStatusValue.setSelectedItem(" ");
            }
            else if (StatusValueComboBox.MULTIPLE_VALUES.equals(statusValue))
            {
                // The MULTIPLE_VALUES marker switches the combo box to multiple mode and selects
                // index 1, its Multiple entry.
                iStatusValue.setMultiple(true);
                iStatusValue.setSelectedIndex(1); // set to Multiple
            }
            else
            {
                // add the status, if unknown
                if (! iStatusValue.containsItem(statusValue))
                {
                    // A value not yet in the list is added as an item whose name and nickname are
                    // both the value, so it can be selected and shown.
                    MS_TNameWrapper wrapper = new MS_TNameWrapper();
                    wrapper.setName(statusValue);
                    wrapper.setNickname(statusValue);
                    iStatusValue.addItem(wrapper);
                }
                iStatusValue.setMultiple(false);
                iStatusValue.setSelectedItem(statusValue);
            }

            java.util.Date date = status.getCreationDate();
            iStatusUser.setText(status.getUser());
            // A missing creation date shows a dash.
            iStatusDate.setText(date != null ? java.text.DateFormat.getDateTimeInstance().format(date) : "-");
            iStatusNotes.setText(status.getNotes());
        }
    }

    /********************************************************************************
     * getStatus
     * 
     * @return  Status currently set for this part in the panel
     */
    private P_TStatus getStatus()
    {
        String statusValue = iStatusValue.getSelectedName();
        // Blank means no status, so null is returned and getPart then sets a null status on the
        // part.
        if (statusValue == null || " ".equals(statusValue))
        {
            return null;
        }
        else
        {
             // The user comes from the label, which a selection change resets to the current user;
             // no date is passed here.
             return new P_TStatus(statusValue, iStatusUser.getText(), iStatusNotes.getText());
        }
    }

    private void setParameters(Collection<PartParameter> params)
    {
       iParametersPanel.setParameters(params);
    }

    private Collection<PartParameter> getParameters()
    {
       return iParametersPanel.getParameters();
    }

    private void setInks(List<PartInk> inks)
    {
       iInksPanel.setInks(inks);
    }

    private List<PartInk> getInks()
    {
       return iInksPanel.getInks();
    }

    private void setDefaultInkSettings(DefaultInkSettings settings)
    {
       iInksPanel.setDefaultInkSettings(settings);
    }

    private DefaultInkSettings getDefaultInkSettings()
    {
       return iInksPanel.getDefaultInkSettings();
    }

    private DataZoneChangeHandler getDataZoneChangeListener()
    {
        // Same lazy pattern as the other handler getters below: one instance per panel, reused
        // across rebuilds.
        if (iDataZoneChangeHandler == null)
        {
            iDataZoneChangeHandler = new DataZoneChangeHandler();
        }
        return iDataZoneChangeHandler;
    }

    private FileChangeHandler getFileChangeListener()
    {
        if (iFileChangeHandler == null)
        {
            iFileChangeHandler = new FileChangeHandler();
        }
        return iFileChangeHandler;
    }

    private BrowseFileHandler getFileBtnListener()
    {
        if (iBrowseFileHandler == null)
        {
            iBrowseFileHandler = new BrowseFileHandler();
        }
        return iBrowseFileHandler;
    }

    private StatusChangeHandler getStatusListener()
    {
        if(iStatusListener == null)
        {
            iStatusListener = new StatusChangeHandler();
        }
        return iStatusListener;
    }

    private void fireStatusChange(final ActionEvent event)
    {
        for (ActionListener aListener : iExtStatusListeners)
        {
            // Passes the combo box's original event unchanged, so listeners see the combo box as
            // its source.
            aListener.actionPerformed(event);
        }
    }

    /********************************************************************************
     * getFileName
     * 
     * @param   fullUrl     Full URL of the part.
     * @param   dataZoneUrl URL of the job zone folder
     * @return  The part file portion of the full part URL. 
     * @throws Exception
     */
    private String getFileName(BG_TURL fullUrl, final BG_TURL dataZoneUrl) throws Exception
    {
        if (dataZoneUrl == null)
        {
            // With no data zone the whole URL string is the file value, matching how setPartFile
            // treats a file when iPrevUrl is null.
            return fullUrl.toString2();
        }
        String fpart = "";
        // Walks up from the full URL, prepending each name, until the parent equals the zone; zone
        // .../z and file .../z/a/f.pdf give "f.pdf" and then "a/f.pdf" when the parent is .../z.
        BG_TURL horgany = (BG_TURL) fullUrl.clone();
        while (horgany.PathName().length() > 0)
        {
            fpart = horgany.FileName() + (fpart.equals("")? "" : "/" + fpart);
            horgany = horgany.Parent();
            if (horgany.equals(dataZoneUrl))
            {
                return fpart;
            }
        }
        // Reaching the top of the path without meeting the zone means the file lies outside it;
        // callers treat null as that case.
        return null;
    }

    //******************** DataZoneChangeHandler ********************

    private class DataZoneChangeHandler implements BG_IBG_TURLChangeListener
    {
        public DataZoneChangeHandler()
        {
        }

        /********************************************************************************
         * OutputSpecChanged
         * @see com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener#OutputSpecChanged(com.ralletor.bg.core.server.bgtypes.BG_TURL, java.lang.String)
         */
        public void OutputSpecChanged(BG_TURL rootFldr, String fileName) throws Exception
        {
            // A cleared selection is ignored, keeping the previous zone.
            if (rootFldr == null)
            {
                return;
            }
            // The reported root and name together form the chosen folder.
            BG_TURL tur = new BG_TURL(rootFldr, fileName);

            // same data zone as before: nothing to do
            if (tur.equals(iPrevUrl))
            {
                return;
            }

            // change data zone to a new one
            // keep the file path relative to the new data zone (empty if the file is not inside it)
            if (iPrevFile != null && iPrevFile.length() > 0)
            {
                // The file's full URL is rebuilt from the old zone, or parsed from iPrevFile when
                // no zone was known, and then expressed relative to the new zone.
                BG_TURL fullfileurl = iPrevUrl != null? new BG_TURL(iPrevUrl, iPrevFile) : BG_TURL.FromString2(iPrevFile);
                iPrevFile = getFileName(fullfileurl, tur);
            }
            if (iPrevFile == null)
            {
                // A file outside the new zone gives null, which becomes empty here, so the user
                // has to pick the file again.
                iPrevFile = "";
            }

            // The new zone is recorded before the file widget and URL label are refreshed, since
            // setPartUrl and later handler calls read iPrevUrl.
            iPrevUrl = tur;
            if (iPartFile != null)
            {
                iPartFile.update(null, iPrevFile);
            }

            // Runs the duplicate check, so a zone whose file already belongs to another stored
            // part switches the panel to that part.
            setPartUrl(new BG_TURL(iPrevUrl, iPrevFile), true);
        } // end OutputSpecChanged
    }

    //******************** FileChangeHandler ********************

    private class FileChangeHandler implements BG_IBG_TURLChangeListener
    {
        public FileChangeHandler()
        {
        }

        /********************************************************************************
         * OutputSpecChanged
         * @see com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener#OutputSpecChanged(com.ralletor.bg.core.server.bgtypes.BG_TURL, java.lang.String)
         */
        public void OutputSpecChanged(BG_TURL rootFldr, String fileName) throws Exception
        {
            BG_TURL fullUrl;
            String fileStr;

            // With a root the widget gave a full location, which is converted to a path relative
            // to the current zone (null if outside it); without a root the name is taken as
            // already relative.
            if (rootFldr != null)
            {
                fullUrl = new BG_TURL(rootFldr, fileName);
                fileStr = getFileName(fullUrl, iPrevUrl);
            }
            else
            {
                fullUrl = null;
                fileStr = fileName;
            }

            // Re-selecting the current file only refreshes the widget back to the stored relative
            // form.
            if (iPrevFile != null && iPrevFile.equals(fileStr))
            {
                // same file as before: simply restore it
                iPartFile.update(null, iPrevFile);
                return;
            }
            else if (fileStr == null)
            {
                // Any return value of Msg.yesc other than 0 counts as the user declining; then the
                // old file is restored and browsing restarts at the current zone.
                if (Msg.yesc(
                	    		SwingUtilities.getWindowAncestor(PartPropertiesPanel.this),
                        Loc.translate("BSProducts.Dialog.Part.General.DiffDataZone.Message"),
                        Loc.translate("BSProducts.Dialog.Part.General.DiffDataZone.Info"),
                        Loc.translate("applications.caption.CONTINUE")) != 0)
                {
                    // file is not within the data zone and the user did not continue: restore the previous file and reset the begin path in the explorer
                    iPartFile.update(null, iPrevFile);
                    iPartFile.SetBrowseStartPoint(iPrevUrl, null);
                    return;
                }
            }

            // A relative path inside a known zone is accepted as is.
            if (fileStr != null && iPrevUrl != null)
            {
                iPrevFile = fileStr;
                iPartFile.update(null, iPrevFile);
            }
            else if (fullUrl != null)
            {
                // data zone not known or file outside of it: determine the data zone from the full URL
                Object [] splitFullFile = splitUrl(fullUrl);
                // When the file lies outside the zone, or no zone is known, splitUrl derives a new
                // zone and relative path from the full URL; if it fails the selection is dropped
                // and the tracked values stay unchanged.
                if (splitFullFile == null) return;

                // Both widgets are updated to the derived values, so a file outside the old zone
                // moves the data zone along with it.
                iPrevUrl = (BG_TURL)splitFullFile[0];
                iPrevFile = (String)splitFullFile[1];
                iPartDataZone.update(iPrevUrl, null);
                iPartFile.update(null, iPrevFile);
            }
            else
            {
                // No root and no known zone leave nothing to resolve, so the entry is ignored.
                return;
            }

            // auto-fill the part name, if not already filled
            if (fullUrl == null && iPrevUrl != null)
            {
                // A relative entry has no full URL yet, so one is built from the zone and the file
                // for the name and the URL label.
                fullUrl = new BG_TURL(iPrevUrl, iPrevFile);
            }

            String name = iPartName.getText();
            // Only an empty name is filled, from the file part of the URL, so a name the user
            // typed is kept.
            if ((name == null || name.length() == 0) && fullUrl != null)
            {
                iPartName.setText(fullUrl.FilePart());
            }

            // Ends with the duplicate check, which may switch the panel to an already stored part.
            setPartUrl(fullUrl, true);
        } // end OutputSpecChanged
    }

    //******************** BrowseFileHandler ********************

    private class BrowseFileHandler implements ActionListener
    {
        public BrowseFileHandler()
        {
        }

        @Override public void actionPerformed(ActionEvent event)
        {
            // Opens the local chooser at the folder or file last used by any panel.
            LocalFileChooser lfc = new LocalFileChooser(
                    Loc.translate("BSProducts.Dialog.CreateLocal.Source"),
                    Loc.translate("BSProducts.Dialog.LocalFileChooser.Select"),
                    Loc.translate("BSProducts.Dialog.CreateProduct.File.Hint"),
                    sPrevDir);
            if (lfc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
            {
                // Stored statically so the next chooser, in this or another panel, starts from the
                // chosen file.
                PartPropertiesPanel.sPrevDir = lfc.getSelectedFile();
                try
                {
                    iPartFileLocal.setText(sPrevDir.toString());
                    // Unlike FileChangeHandler, the name is always replaced by the chosen file's
                    // name.
                    iPartName.setText(sPrevDir.getName());
                }
                catch (Exception ex)
                {
                    iPartFileLocal.setText(null);
                    ProductLog.error(ex);
                }
            }
        } // end actionPerformed
    }

    //******************** StatusChangeHandler ********************

    private class StatusChangeHandler implements ActionListener
    {
        public StatusChangeHandler()
        {
        }

        @Override
        public void actionPerformed(ActionEvent event)
        {
           // Stamps the new selection with the current user and time without reselecting it, then
           // forwards the combo box event to external listeners.
           final String status = iStatusValue.getSelectedName();
           setStatus(status, false);
           fireStatusChange(event);
        }
    }

    //******************** BarcodePanel ********************

    private class BarcodePanel extends Barcode_TJobPanel
    {
        public BarcodePanel()
        {
        }

        protected PL_TJobElement GetJob()
        {
            // A new wrapper around iPart is returned on each call, so it reflects the part loaded
            // at the time of the call.
            return new PartFakeJobElement(iPart);
        }

        public void save()
        {
            // Public entry to the barcode panel's Save, reached through
            // PartPropertiesPanel.save().
            Save();
        }
    }

    //******************** FakeJobElement ********************

    private static class PartFakeJobElement extends PL_TJobElement
    {
        /**
         * Presents a part as a job element for the barcode panel: only the name, unique ID and
         * text form come from the part, and every other job value returned here is null.
         */
        private Part iLocalPart;

        public PartFakeJobElement(final Part part)
        {
            iLocalPart = part;
        }
        public String GetCustomerID() { return null; }
        public J_TCustomerWrapper GetCustomerWrapper() { return null; }
        public Object GetDataInColumn(int col) { return null; }
        @Override public BG_TURL GetJobFolder() { return null; }
        /**
         * A null part gives a null name, ID and text form.
         */
        public String getName() { return iLocalPart == null ? null : iLocalPart.getName(); }
        public DB_TFilterSet getTasksFilter() { return null; }
        @Override public Object GetUniqueID() { return iLocalPart == null ? null : iLocalPart.getId(); }
        @Override public J_TJobWrapper GetWrapper() { return null; }
        @Override public String toString() { return iLocalPart == null ? null : iLocalPart.getName(); }
    }
}
