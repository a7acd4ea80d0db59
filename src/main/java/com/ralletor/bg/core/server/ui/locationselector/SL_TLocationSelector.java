/*
 * Lets the user pick a storage location as a container chosen in a combo box plus a smart-name
 * path typed in a text field, and converts between that pair and one string of the form container
 * string + "/" + path. The constructor loads the available containers from the container monitor
 * resource into a private combo model whose first entry is blank, meaning no container. Get and
 * Set turn the two controls into a string and back by prefix matching against each container's
 * toString2 form. The browse button opens a directory chooser and maps the chosen URL back onto a
 * container and a relative path. Subclasses supply the path field's template names through
 * getTName, and F5 rebuilds them.
 */
package com.ralletor.bg.core.server.ui.locationselector;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.containerserver.monitor.CW_TContainerMonitor;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.FileResourceMgr;
import com.ralletor.bg.core.server.ui.GenChooser.GenChooser;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldButtonUI;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

public abstract class SL_TLocationSelector extends BG_TPageBox {
    private SN_TModel iSNModel;
    private ContainerComboModel iContainerComboModel;
    /**
     * Shows the blank entry followed by the container keys; GetSelectedContainer maps the selected
     * text back to a container entry.
     */
    private BG_TComboBox<String> iContainerCombo;
    private SN_TTextField iSmartnameField;
    /**
     * Handed to subclasses through getParameterGroup so they can add their own rows to the same
     * group.
     */
    private BG_TParameterGroup iParameterGroup = new BG_TParameterGroup(true);

    static {
        // Registers the translation database once per class load, before any instance calls
        // Loc.translate.
        Loc.addDatabase("smartlocation");
    }

    public SL_TLocationSelector() {
        // getTName is abstract and runs here during superclass construction, so an implementation
        // must not depend on its own subclass's instance fields, which are not yet initialized.
        iSNModel = new SN_TModel(getTName(false));

        JButton textFieldButton = new JButton(Loc.translate("sl.textfieldbutton.BROWSE"));
        textFieldButton.setUI(new BG_TTextFieldButtonUI());
        textFieldButton.setActionCommand("browse");
        textFieldButton.addActionListener(new ActionHandler());

        // Stays empty if the monitor lookup fails, which leaves the combo with only the blank
        // entry.
        Hashtable containers = new Hashtable();
        try {
          // retrieve resource for container availability
          CW_TContainerMonitor ctm =
              BG_TResourceContainer.getInstance().getResource(CW_TContainerMonitor.class);
          containers = ctm.getContainers();
        }
        catch (Exception ex) {
            ex.printStackTrace();          
            Msg.error(this, Loc.translate("sl.ls.err.cannotretrievecontainers"), ex);
        }

        iContainerComboModel = new ContainerComboModel(containers);
        iContainerCombo = new BG_TComboBox<String>(iContainerComboModel);
        iSmartnameField = new SN_TTextField(iSNModel, true);
        iSmartnameField.DefineIllegalCharacters(SN_TTextField.ILLEGAL_CHARACTERS_URL);
        iSmartnameField.getScrollPane().addButton(textFieldButton);


        ActionMap actionMap = iSmartnameField.getActionMap();
        InputMap inputMap = iSmartnameField.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // F5 fires while the field or a component inside it has focus; the bound action rebuilds
        // the template names.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
        actionMap.put("refresh",new RefreshAction());


        JLabel l1 = new JLabel(Loc.translate("sl.ls.lab.container"));
        JLabel l2 = new JLabel(Loc.translate("sl.ls.lab.path"));
        add(new BG_TParameterContainer(iParameterGroup, iContainerCombo, l1, 0));
        add(new BG_TParameterContainer(iParameterGroup, iSmartnameField.getScrollPane(), l2, 1));

    }

    /**
     * Treats an empty path like none. Returns null only when neither container nor path is set, so
     * an untouched selector reads as no location, and throws when exactly one is set. For example,
     * container string "srv/data" and path "out" give "srv/data/out".
     */
    public String Get() throws SL_ENoValidLocation {
        BG_TURL containerURL = GetSelectedContainer();
        String path = iSmartnameField.getModelString();
        if (path != null && path.equals("")) {
            path = null;
        }

        if (containerURL == null && path == null) {
            return null;
        } 
        if (containerURL == null || path == null) {
            throw new SL_ENoValidLocation(Loc.translate("sl.ls.err.missingcontainerorpath"));
        }

        return containerURL.toString2() + "/" + path;
    }

    /**
     * Inverse of Get: the container is the one whose toString2 string prefixes the location and is
     * followed by '/', and the text after that slash becomes the path, so "srv/data/out/x" yields
     * path "out/x". A null location clears both controls.
     */
    public void Set(String location) throws SL_ENoValidLocation {

        if (location == null) {
            SetLocation(null, null);
        } else {

            BG_TURL containerURL = iContainerComboModel.GetContainerURLFromString2(location);
            if (containerURL == null) {
                throw new SL_ENoValidLocation(Loc.translate("sl.ls.err.containernotfound", location));
            } else {
                // The +1 skips the separating slash; GetContainerURLFromString2 has already
                // checked that the location is longer than the prefix, so the start index stays in
                // range.
                SetLocation(containerURL, location.substring(containerURL.toString2().length()+1, location.length()));
            }
        }
    }

    /**
     * A null container selects the blank entry. A container missing from the loaded list also
     * selects the blank entry, but then throws before the path field is written, so the previous
     * path text stays.
     */
    public void SetLocation(BG_TURL containerURL, String path) throws SL_ENoValidLocation {
        if (containerURL == null) {
            iContainerCombo.setSelectedIndex(0);
        } else {
            // Looks the container up by URL through IsAncestorOf, then turns its "Name" into a
            // position in the display list.
            Hashtable container = iContainerComboModel.GetContainer(containerURL);
            int containerIndex = -1;
            if (container != null) {
                String containerName = (String) container.get("Name");
                containerIndex = iContainerComboModel.GetContainerIndex(containerName);
            }
            if (containerIndex == -1) {
                iContainerCombo.setSelectedIndex(0);
                throw new SL_ENoValidLocation(Loc.translate("sl.ls.err.containernotavailable", containerURL));
            } else {
                iContainerCombo.setSelectedIndex(containerIndex);
            }
        }
        if (path == null) {
            path = "";
        }

        iSmartnameField.setText(path);
    }


    public BG_TURL GetContainerURL() {
        return GetSelectedContainer();
    }

    /**
     * Returns null instead of an empty string, the same convention Get uses, so callers can test
     * for a path with one null check.
     */
    public String GetPath() {
        String path = iSmartnameField.getModelString();
        if (path != null && path.equals("")) {
            path = null;
        }
        return path;
    }

    public BG_TParameterGroup getParameterGroup() {
        return iParameterGroup;
    }


    public BG_TURL GetContainerURLFromString2(String location) {
        return iContainerComboModel.GetContainerURLFromString2(location);
    }


    /********************************************************/
     /**
      * getTName
      *
      * @param b boolean
      * @return T_TName
      */
    protected abstract T_TName getTName(boolean b);


     /********************************************************/
    protected BG_TURL GetSelectedContainer()
    {
        // The blank first entry matches no non-empty container name, so GetContainer returns null
        // and this method reports no selection.
        String containerName = (String)iContainerCombo.getSelectedItem();
        Hashtable container = iContainerComboModel.GetContainer(containerName);
        if (container == null) {
            return null;
        } else {
            return (BG_TURL) container.get("URL");
        }
    }

    /**
     * Bound to F5 on the path field; replaces the model's template names with the set returned by
     * getTName(true).
     */
    private class RefreshAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent ev)
        {
            iSNModel.SetTName(getTName(true));
        }
    }


    /**
     * The display list is built from the outer table's keys, while the GetContainer and
     * GetContainerIndex lookups use each entry's "Name" value, so keys and names are expected to
     * agree.
     */
    private class ContainerComboModel extends DefaultComboBoxModel<String>{

        private Hashtable<String,Hashtable<String, Object>> iContainers;
        private Vector<String> iItems;

        public ContainerComboModel(Hashtable<String,Hashtable<String, Object>> pContainers)
        {
            iContainers = pContainers;

            iItems  = new Vector<String>();
            iItems.add("");
            iItems.addAll(iContainers.keySet());
            // The empty string sorts before every non-empty string, so the blank entry stays at
            // index 0, which SetLocation selects to clear the container.
            Collections.sort(iItems, String.CASE_INSENSITIVE_ORDER);
        }

        public String getElementAt(int i)
        {
            // Out-of-range indexes give null rather than throwing.
            if (iItems == null) {
                return null;
            } else if ((i < 0) || (i >= iItems.size())) {
                return null;
            } else {
                return iItems.elementAt(i);
            }
        }

        public int getSize()
        {
            if (iItems == null) {
                return 0;
            } else {
                return iItems.size();
            }
        }

        /**
         * Linear scan with exact, case-sensitive equals, unlike GetContainer(String), which
         * ignores case.
         */
        public int getIndexOf(Object anObject)
        {
            for (int i = 0; i < getSize(); i++) {
                if (((String) anObject).equals(iItems.elementAt(i))) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Tests each container's URL with IsAncestorOf against a child of pURL named "anysubdir"
         * rather than against pURL itself, and returns the first hit or null. Hashtable
         * enumeration order is unspecified, so if several containers match, which one is returned
         * is not fixed.
         */
        Hashtable<String, Object> GetContainer(BG_TURL pURL)
        {
            Hashtable container = null;
            BG_TURL tmpURL = null;
            
            try {
                tmpURL = new BG_TURL(pURL, "anysubdir");
            } catch (Exception ex) {

            }

            Enumeration containers = iContainers.elements();
            while (container == null && containers.hasMoreElements()) {
                Hashtable tmpContainer = (Hashtable) containers.nextElement();
                BG_TURL containerURL = (BG_TURL) tmpContainer.get("URL");
                if (containerURL.IsAncestorOf(tmpURL)) {
                    container = tmpContainer;
                }
            }
            return container;
        }

        /**
         * A container string "srv/data" matches "srv/data/out" but not "srv/database/out", because
         * the character after the prefix must be '/'. The length check keeps charAt in range and
         * also rejects a location equal to the container string alone.
         */
        public BG_TURL GetContainerURLFromString2( String location ) {
            Enumeration containers = iContainers.elements();
            while (containers.hasMoreElements()) {
                Hashtable tmpContainer = (Hashtable) containers.nextElement();

                BG_TURL containerURL = (BG_TURL) tmpContainer.get("URL");
                String containerURLString = containerURL.toString2();
                if( location.startsWith(containerURLString) && location.length() > containerURLString.length() ) {
                    char c = location.charAt(containerURLString.length());
                    System.out.println("charat: " + (int) c);
                    if (c == '/') {
                        return containerURL;
                    }
                }
            }
            return null;

        }

        /**
         * Case-insensitive match on each entry's "Name" value; a null name never matches, because
         * equalsIgnoreCase(null) is false.
         */
        Hashtable<String, Object> GetContainer(String pContainerName)
        {
            Enumeration containers = iContainers.elements();
            while (containers.hasMoreElements()) {
                Hashtable container = (Hashtable) containers.nextElement();
                String containerName = (String) container.get("Name");
                if (containerName.equalsIgnoreCase(pContainerName)) {
                    return container;
                }
            }
            return null;
        }


        /**
         * Case-sensitive position in the sorted display list, or -1 if absent, which SetLocation
         * treats as an unavailable container.
         */
        int GetContainerIndex(String pContainerName)
        {
            return iItems.indexOf(pContainerName);
        }
    }

    private class ActionHandler implements ActionListener
    {
        /**
         * Opens a directory-only chooser on the host reported by Finder, starting in the selected
         * container if there is one. The chosen URL is mapped to the container holding it, which
         * becomes the combo selection, and the text after the container string and its slash fills
         * the path field. A directory outside every container only produces an error message.
         */
        public void actionPerformed(ActionEvent pEvent)
        {
            if ("browse".equals(pEvent.getActionCommand())) {
                try {
                    String host = Finder.getHost();
                    FileResourceMgr iMgr        = new FileResourceMgr(host);
                    GenChooser      iFileChooser = new GenChooser(iMgr);

                    iFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    iFileChooser.setDialogTitle(Loc.translate("sl.tit.browse"));


                    Hashtable selectedContainer = iContainerComboModel.GetContainer((String)iContainerCombo.getSelectedItem());
                    BG_TURL containerURL = null;
                    if (selectedContainer != null) {
                        containerURL = (BG_TURL) selectedContainer.get("URL");
                        iFileChooser.setCurrentDirectory(new FileResource(containerURL, false));
                    }

                    if (iFileChooser.showDialog(BGUtilities.WindowForComponent(SL_TLocationSelector.this), Loc.translate("sl.but.ok"))
                        == JFileChooser.APPROVE_OPTION) {

                        FileResource selectedFile = (FileResource) iFileChooser.getSelectedFile();
                        BG_TURL selectedURL = selectedFile.getURL();

                        Hashtable newContainer = iContainerComboModel.GetContainer(selectedURL);
                        if (newContainer != null) {
                            iContainerCombo.setSelectedIndex(iContainerComboModel.GetContainerIndex((String) newContainer.get("Name")));

                            int containerPartLength = ((BG_TURL) newContainer.get("URL")).toString2().length();

                            String tmp = selectedURL.toString2();
                            String relativePath = "";
                            // Under container "srv/data", choosing "srv/data/out" gives "out",
                            // while choosing "srv/data" itself leaves nothing past the prefix, so
                            // the path becomes empty instead of substring running past the end.
                            if (tmp.length() > containerPartLength + 1) {
                                relativePath = tmp.substring(containerPartLength + 1);
                            }

                            iSmartnameField.setText(relativePath);
                        } else {
                            Msg.error(SL_TLocationSelector.this, Loc.translate("sl.ls.err.browse"));
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();                  
                    Msg.error(SL_TLocationSelector.this, Loc.translate("sl.ls.err.couldnotbrowse"), ex);
                }
            }
        }
    }
}
