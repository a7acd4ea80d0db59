/*
 * Presents the "SubmitBehaviour" option as a combo box of display strings while storing model
 * codes in the options model. getFripInfoObjects builds a forward map from model code to display
 * string and its reverse. GetValue and SetValue translate through these maps, passing unmapped
 * values through unchanged. Selection changes trigger an update of the enclosing output panel.
 */
package com.ralletor.bg.core.expose.fripbi.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_IFripInfo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TAbstractFripInfoComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Hashtable;

public class FRPBI_TSubmitBehPanel extends TGC_TAbstractFripInfoComboBox
        implements ItemListener {
    
    /**
     * Maps model code to display string, as returned by the info source; iListG2M holds the
     * reverse mapping.
     */
    private Hashtable iListM2G;
    private Hashtable iListG2M;

    public FRPBI_TSubmitBehPanel(String aOptionKey, TGF_IOptions aModel) {
        super(aOptionKey, aModel);
    }
    
    public FRPBI_TSubmitBehPanel(TGF_IOptions aModel) {
        // Only this constructor registers the item listener, so instances built through the
        // two-argument constructor do not refresh the panel on selection.
        this("SubmitBehaviour", aModel);
        addItemListener(this);
    }

    public Object[] getFripInfoObjects(TGC_IFripInfo aFripInfo) throws TGC_EFripInfoException {
        iListM2G = aFripInfo.getSubmitBeh();
        // If two codes share a display string, the later one enumerated overwrites the earlier in
        // the reverse map.
        iListG2M = new Hashtable(iListM2G.size());
        
        String[] strings = new String[iListM2G.size()];
        int i = 0;
        Enumeration enu = iListM2G.keys();
        while(enu.hasMoreElements()) {
            Object key = enu.nextElement();
            Object value = iListM2G.get(key);
            iListG2M.put(value, key);
            // Entries are returned in Hashtable enumeration order, which is not sorted.
            strings[i++] = (String) value;
        }
        return strings;
    }
    
    public Object GetValue() {
        Object value = iOptionsModel.getOption(iOptionsKey);
        if (iListM2G != null && value != null) {
            // A stored code such as "2" mapped to "X" is returned as "X"; a code with no entry is
            // returned as stored.
            Object newValue = iListM2G.get(value);
            if (newValue != null) {
                value = newValue;
            }
        }
        
        return value;
    }

    public void SetValue(Object aValue) {
        Object value = aValue;
        if (iListG2M != null) {
            Object newValue = iListG2M.get(aValue);
            if (newValue != null) {
                value = newValue;
            }
        }

        iOptionsModel.setOption(iOptionsKey, value);
    }

    public static String CaptionForLabel() {
        return Loc.translate("tgc.caption.SubmitBeh"); 
    }
    
    /**
     * Returns null for a display string with no reverse entry.
     */
    public String getValueFromModel(Object obj) {
        return (String) iListG2M.get(obj);       
    }

    public void itemStateChanged(ItemEvent e) {
        FRPBI_IOutputPanel panel =
            (FRPBI_IOutputPanel) this.getParent().getParent().getParent();
        try {
            panel.update();
        } catch(TGC_EFripInfoException ex) {
            ex.printStackTrace();
            Msg.error(this, ex.getMnemonic(), 
                    new Object[] {ex.getKey(), ex.getReason()}); 
        }
        
    }
    
    protected TGC_TAbstractFripInfoComboBox createEditorComponent(String aCaption, TGF_IOptions aModel) {
        // Only this exact class may use the default; subclasses must override it to produce their
        // own editor type.
        if (!getClass().equals(FRPBI_TSubmitBehPanel.class)) {
            throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + 
                    ". Please override createEditorComponent() for " + getClass().getSimpleName());
        }
        return new FRPBI_TSubmitBehPanel(aCaption, aModel);
    }
}
