/*
 * Combo box that lists DGC or ScrDGC resource names from the host and keeps one option of a
 * TGF_IOptions model in step with its selection. Both name lists are fetched together and cached
 * in static Vectors shared by every instance. ClearContents() drops the caches, and Recall()
 * rebuilds this combo's model from them, refetching from the host when they are empty. update()
 * reads the option, resolves it against the list, adding a .dgc or .scrdgc extension when that
 * matches, and selects it; selectedItemChanged() writes user selections back. An inner Publishable
 * turns the combo into a string public parameter, with the listed names as restricted values,
 * edited through a second combo over a one-option model.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.dgc.server.DGC_TBGMProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TRestrictedValue;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;
import com.ralletor.bg.core.server.utl.SortArray;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.KeyStroke;

/**
 * Tiny class to reuse the DGC ComboBox in various templates
 */
public class TGC_TDgcComboBox extends JComboBox implements BG_IFreeable {

    /**
     * Resource type codes: 1 selects the DGC list, key and caption, and any other value selects
     * the ScrDGC ones.
     */
    public static short sDGC = 1;
    public static short sSCRDGC = 2;


    //-----------------------------------------------------------------
    // local static data
    //-----------------------------------------------------------------

    // cache for the DGC and ScrDGC resources

    /**
     * Cache for the DGC objects. <code>null</code> if dgc list not read yet.
     */
    private static Vector sDGCFiles = null;

    /**
     * Cache for the ScrDGC objects. <code>null</code> if the list not read yet.
     */
    protected static Vector sSDGCFiles = null;


    /**
     * Static, so every combo shares it. Each constructor resets it to false, and setGroupCMYK
     * compares against this shared value.
     */
    protected static boolean iGroupCMYK = false;


    protected short iResourceType;
    protected String iOptionsKey;
    protected TGF_IOptions iOptionsModel;

    /**
     * When true, an unlisted option value raises a warning; when false, update() writes the
     * resolved selection back to the model instead.
     */
    protected boolean bShowMessage = true;

    private Publishable iPublishable;

    public TGC_TDgcComboBox(TGF_IOptions iOptionsModel, short iResourceType) {
        // Type 1 edits the "DGC" option, and any other type edits the "ScrDGC" option.
        this(iResourceType == 1 ? "DGC" : "ScrDGC", iOptionsModel, iResourceType);
    }

    public TGC_TDgcComboBox(String iOptionsKey, TGF_IOptions iOptionsModel, short iResourceType) {
        this(iOptionsKey, iOptionsModel, iResourceType, false);
    }

    public TGC_TDgcComboBox(String iOptionsKey, TGF_IOptions iOptionsModel, short iResourceType, boolean aShowMessage) {
        // dgc resource type to get as contents for the combo box
        this.iResourceType = iResourceType;

        this.iOptionsKey = iOptionsKey;
        this.iOptionsModel = iOptionsModel;

        // Resets grouping for all instances because the flag is static. The cached lists are not
        // cleared here, so they keep the grouping they were built with until the next
        // ClearContents().
        iGroupCMYK = false;
        this.bShowMessage = aShowMessage;
        setRenderer(new TGC_TNoneCBRenderer(getRenderer()));

        // handle refresh keystroke
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
        // F5 drops both caches, refetches them and then re-resolves the current option.
        getActionMap().put("refresh", new DGCAL1());

        // Only fills the list; the selection is taken from the option by a later update().
        Recall();

        updateSize();

        iPublishable = new Publishable(this);
        iPublishable.setAllowPublicParameterSupport(false); // must be manually enabled
    }

    public void BGFree() {
        // After this the publishable helper is gone, so the public-parameter getters and setters
        // below must not be called again.
        if (iPublishable != null) {
            iPublishable.deactivate(false);
            iPublishable = null;
        }
    }

    public boolean getAllowPublicParameterSupport() {
        return iPublishable.getAllowPublicParameterSupport();
    }

    public String getDisplayName() {
        return iPublishable.getDisplayName();
    }

    public void setAllowPublicParameterSupport(boolean allowPublicParameterSupport) {
        iPublishable.setAllowPublicParameterSupport(allowPublicParameterSupport);
    }

    public void setDisplayName(String name) {
        iPublishable.setDisplayName(name);
    }

    public boolean isShowMessage() {
        return bShowMessage;
    }

    public void setShowMessage(boolean bShowMessage) {
        this.bShowMessage = bShowMessage;
    }

    public String getOptionName() {
        return iOptionsKey;
    }

    public TGF_IOptions getOptionsModel() {
        return iOptionsModel;
    }

    // reloads the combo contents for the resource type
    protected void Recall() {
        // GetContents may contact the host when the caches are empty, and the Vector it returns is
        // the one shared by every combo of that type.
        setModel(new DefaultComboBoxModel(GetContents(iResourceType)));
    }

    public void showMessage(boolean show) {
        bShowMessage = show;
    }

    public void setGroupCMYK(boolean groupCMYK) {
        // An unchanged value does nothing, so the host is queried only when the grouping really
        // changes.
        if (groupCMYK != iGroupCMYK) {
            // grouping changed: drop the cached lists and reload
            iGroupCMYK = groupCMYK;
            ClearContents();
            Recall();
            update();
        }
    }

    private class DGCAL1 extends AbstractAction {
        public void actionPerformed(ActionEvent ae) {
            ClearContents();
            sSDGCFiles = null;
            Recall();
            update();
        }
    }

    public void updateSize() {
    }

    public void update() {
        // retrieve the contents of the data model field governed by the combo
        Object lSelected = iOptionsModel.getOption(iOptionsKey);

        // Every update clears the shared caches and refetches both lists, so resources added on
        // the host since the last call appear.
        ClearContents();
        Recall();

        // A BG_TAnyNull or missing value becomes the empty name, which is the list's first entry,
        // and is written back to the model at once.
        if (lSelected instanceof BG_TAnyNull) {
            lSelected = "";
            iOptionsModel.setOption(iOptionsKey, lSelected);
        }

        if (lSelected == null) {
            lSelected = "";
            iOptionsModel.setOption(iOptionsKey, lSelected);
        }

        // If the stored name is not listed, the type's extension is tried. Example: option "std"
        // for type 1 matches a listed "std.dgc", and that extended name is selected.
        if (((DefaultComboBoxModel) getModel()).getIndexOf(lSelected) < 0) {

            // check for (*.dgc added to the end)
            String lTemp = "";

            if (iResourceType == 1) {
                lTemp = (String) lSelected + ".dgc";
            } else {
                lTemp = (String) lSelected + ".scrdgc";
            }

            // If neither form is listed, the selection falls back to the empty entry, and the
            // warning names the value as it was stored.
            if (((DefaultComboBoxModel) getModel()).getIndexOf(lTemp) < 0) {

                // non-existing DGC: show warning
                String lStrSelected = lSelected.toString();
                lSelected = "";
                if (bShowMessage) {
                    Msg.warning(this, "tgc.msg.DGC_NONEXISTING", new Object[]{lStrSelected});
                } else {
                    String lStringObject = lSelected.toString();
                    if ((lStringObject.endsWith("_c")) || (lStringObject.endsWith("_C"))
                            || (lStringObject.endsWith("_m")) || (lStringObject.endsWith("_M"))
                            || (lStringObject.endsWith("_y")) || (lStringObject.endsWith("_Y"))
                            || (lStringObject.endsWith("_k")) || (lStringObject.endsWith("_K"))) {
                        if (((DefaultComboBoxModel) getModel()).getIndexOf(lStringObject) < 0) {
                            String lStringselected = lSelected.toString();
                            Msg.warning(this, "tgc.msg.DGC_NONEXISTING", new Object[]{lStringselected});
                        }
                    }
                }
            } else // add the extension
            {
                if (iResourceType == 1) {
                    lSelected = lSelected + ".dgc";
                } else {
                    lSelected = lSelected + ".scrdgc";
                }
            }
        }

        // Selecting may itself trigger selectedItemChanged(), which writes a non-null selection
        // back to the model.
        getModel().setSelectedItem(lSelected);

        // With messages off, the resolved value is also stored explicitly, e.g. the extended name
        // or the empty fallback.
        if (!bShowMessage) // sync with the data model
        {
            iOptionsModel.setOption(iOptionsKey, getModel().getSelectedItem());
        }

        updateSize();
    }

    public void selectDGC(String dgc) {
        getModel().setSelectedItem(dgc);
    }

    protected void selectedItemChanged() {
        // sync with the data model
        if (getModel().getSelectedItem() != null) {
            iOptionsModel.setOption(iOptionsKey, getModel().getSelectedItem());
        }

        super.selectedItemChanged();
    }

    //-----------------------------------------------------------------
    // static helper methods
    //-----------------------------------------------------------------

    /**
     * @return the caption for the combo box label
     */
    public static String CaptionForLabel(short aResourceType) {
        // Type 1 uses the DGC caption, and any other type uses the screening DGC caption.
        return Loc.translate((aResourceType == 1)
                ? "tgc.caption.DGC"
                : "tgc.caption.SDGC");
    }


    /**
     * Synchronized on the class, like GetContents(), so a clear cannot interleave with a fetch.
     */
    private static synchronized void ClearContents() {
        sDGCFiles = null;
        sSDGCFiles = null;
    }

    /**
     * @return a list of the requested type of resource (contents-list)
     */
    private static synchronized Vector GetContents(short aDgcType) {
        // Both caches are filled together, keyed on sDGCFiles alone, so the list not asked for is
        // fetched in the same call.
        if (sDGCFiles == null) {
            synchronized (TGC_TDgcComboBox.class) {
                if (sDGCFiles == null) {
                    try {
                        DGC_TBGMProxy lInfoFrame = DGC_TBGMProxy.GetDGCProxy(Finder.getHost());

                        // List code 2 gives ScrDGC names and code 1 gives DGC names, matching
                        // sSCRDGC and sDGC.
                        String[] lSDGCFiles = lInfoFrame.List((short) 2);
                        String[] lDGCFiles = lInfoFrame.List((short) 1);

                        // Sorted before grouping; grouped names then follow the Hashtable's
                        // enumeration order, so only ungrouped lists stay sorted.
                        SortArray.SortArrayAscending(lSDGCFiles);
                        SortArray.SortArrayAscending(lDGCFiles);

                        // Grouping applies only to the ScrDGC list. A name ending in _c, _m, _y or
                        // _k, in either case, loses those two characters and gains _*, so press_C
                        // and press_m both become press_*, and the Hashtable keeps one copy. Names
                        // without these suffixes are left out of the grouped list.
                        if (iGroupCMYK) {
                            // we do some preselection
                            // any dgc selected that ends with _c/_m/_y/_k keep only the part before it followed by a '*'

                            Hashtable lGroups = new Hashtable();
                            for (int i = 0; i < lSDGCFiles.length; i++) {
                                String lTempString = lSDGCFiles[i];
                                if ((lTempString.endsWith("_c")) || (lTempString.endsWith("_C"))) {
                                    String lGroup = lTempString.substring(0, lTempString.length() - 2) + "_*";

                                    if (!lGroups.containsKey(lGroup)) {
                                        lGroups.put(lGroup, lGroup);
                                    }
                                } else if ((lTempString.endsWith("_m")) || (lTempString.endsWith("_M"))) {
                                    String lGroup = lTempString.substring(0, lTempString.length() - 2) + "_*";

                                    if (!lGroups.containsKey(lGroup)) {
                                        lGroups.put(lGroup, lGroup);
                                    }
                                } else if ((lTempString.endsWith("_y")) || (lTempString.endsWith("_Y"))) {
                                    String lGroup = lTempString.substring(0, lTempString.length() - 2) + "_*";

                                    if (!lGroups.containsKey(lGroup)) {
                                        lGroups.put(lGroup, lGroup);
                                    }
                                } else if ((lTempString.endsWith("_k")) || (lTempString.endsWith("_K"))) {
                                    String lGroup = lTempString.substring(0, lTempString.length() - 2) + "_*";

                                    if (!lGroups.containsKey(lGroup)) {
                                        lGroups.put(lGroup, lGroup);
                                    }
                                }
                            }
                            // do a reallocation of the array and copy around
                            lSDGCFiles = new String[lGroups.size()];
                            int i = 0;
                            for (Enumeration lKeys = lGroups.elements(); lKeys.hasMoreElements(); i++) {
                                lSDGCFiles[i] = (String) lKeys.nextElement();
                            }
                        }
                        lInfoFrame = null;

                        // all dgcs in scr dgc, all screening names
                        sDGCFiles = new Vector(lDGCFiles.length + 1);
                        sSDGCFiles = new Vector(lSDGCFiles.length + 1);
                        sDGCFiles.addElement("");
                        sSDGCFiles.addElement("");
                        for (int i = 0; i < lSDGCFiles.length; i++) {
                            sSDGCFiles.addElement(lSDGCFiles[i]);
                        }

                        for (int i = 0; i < lDGCFiles.length; i++) {
                            sDGCFiles.addElement(lDGCFiles[i]);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();

                        Msg.error((Component) null, "tgc.message.DGC_EXCEPTION", new Object[]{e.toString()});

                        // clean up
                        sSDGCFiles = new Vector(1);
                        sDGCFiles = new Vector(1);
                        sDGCFiles.addElement("");
                        sSDGCFiles.addElement("");
                    }
                }
            }
        }

        // Type 1 returns the DGC cache, and any other value returns the ScrDGC cache.
        return (aDgcType == 1) ? sDGCFiles : sSDGCFiles;
    }


    protected TGC_TDgcComboBox createEditorComponent(String anOptionKey, TGF_IOptions anOptions, short aResourceType) {
        // Subclasses must override this, since the base version builds a plain TGC_TDgcComboBox;
        // for a subclass it throws a RuntimeException naming that subclass.
        if (!getClass().equals(TGC_TDgcComboBox.class)) {
            throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName()
                    + ". Please override createEditorComponent() for " + getClass().getSimpleName());
        }
        return new TGC_TDgcComboBox(anOptionKey, anOptions, aResourceType);
    }


    /**
     * Publishing helper that describes the wrapped combo as a string public parameter.
     */
    private static class Publishable extends TGFS_TAbstractPublishable {
        public Publishable(TGC_TDgcComboBox aComponent) {
            super(aComponent);
        }

        public AT_TPublicParameter createPublicParameter() {

            AT_TPublicParameter lPublicParameter = super.createPublicParameter();

            TGC_TDgcComboBox lComponent = ((TGC_TDgcComboBox) getComponent());

            Vector lList = new Vector();
            DefaultComboBoxModel lModel = (DefaultComboBoxModel) lComponent.getModel();
            // Each listed name becomes a restricted value with the same text as key and label. The
            // empty name is replaced by the translated none label in angle brackets.
            for (int i = 0; i < lModel.getSize(); i++) {
                // an empty DGC name is shown as "<none>"
                String lName = lModel.getElementAt(i).toString();
                if (lName == null || lName.length() <= 0) {
                    lName = "<" + Loc.translate("applications.none") + ">";
                }
                lList.add(new AT_TRestrictedValue(lName, lName));
            }
            lPublicParameter.setRestrictedValues(lList);
            // The default is the current selected index, which is -1 when nothing is selected.
            lPublicParameter.setDefault(lComponent.getSelectedIndex());
            return lPublicParameter;
        }

        protected AT_ITypeInfo createTypeInfo() {
            return new AT_TSimpleType(AT_TSimpleType.Type.String);
        }

        public String getOptionName() {
            return ((TGC_TDgcComboBox) getComponent()).getOptionName();
        }

        public TGFS_TPublicParametersModel getPublicParametersModel() {
            TGC_TDgcComboBox lComponent = ((TGC_TDgcComboBox) getComponent());
            // With no options model there is no public parameters model.
            return lComponent.getOptionsModel() == null ? null : lComponent.getOptionsModel().getPublicParametersModel();
        }

        protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
            TGC_TDgcComboBox lComponent = ((TGC_TDgcComboBox) getComponent());
            // create a fake option model that only contains the component's option
            TGF_IOptions lModel = new TGF_TSimpleOptionsModel();
            // The editor starts from the current value of this combo's option, copied into a fresh
            // simple model, and the editor combo reads and writes only that one-option model.
            lModel.setOption(getOptionName(), lComponent.iOptionsModel.getOption(getOptionName()));
            TGC_TDgcComboBox lEditorComponent = lComponent.createEditorComponent(lComponent.getOptionName(), lModel, lComponent.iResourceType);
            // The editor copies the warning setting and is synced once by update(), which resolves
            // extensions and may warn.
            lEditorComponent.setShowMessage(lComponent.isShowMessage());
            lEditorComponent.update();

            return new Editor(lEditorComponent);
        }
    }

    private static class Editor extends TGFS_TAbstractPublishableEditor {
        public Editor(TGC_TDgcComboBox aComponent) {
            super(aComponent);
        }

        /**
         * Returns the value held in the editor's own one-option model.
         */
        protected Object launch() {
            TGC_TDgcComboBox lComponent = (TGC_TDgcComboBox) getEditorComponent();
            return lComponent.getOptionsModel().getOption(lComponent.getOptionName());
        }

        protected void update(Object aValue) {
            TGC_TDgcComboBox lComponent = (TGC_TDgcComboBox) getEditorComponent();
            // Stores the value in the editor's model and then re-resolves it, so an unlisted name
            // falls back to the empty entry.
            lComponent.getOptionsModel().setOption(lComponent.getOptionName(), aValue);
            lComponent.update();
        }
    }
}
