/*
 * Builds an options panel holding one status combo box, filled with milestone definitions fetched
 * from the host and bound to the model's status option. update copies the stored name into the
 * combo and launch writes the selection back. The combo also registers as a publishable parameter,
 * whose public form limits values to the definitions' names. Its editor works on a separate combo
 * backed by its own simple options model.
 */
package com.ralletor.bg.core.server.products.bs.task.wfpst.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TRestrictedValue;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.statusdef.SD_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.BorderLayout;
import java.util.Vector;

public class WFPST_TOptionsPanel extends TGF_TAbstractOptionsPanel {
    
    private StatusCombo iStatus;
    
    public WFPST_TOptionsPanel() {
        super(new WFPST_TOptionsModel());
        
        setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));
        
        Loc.addDatabase("wfpst_panel");
        Loc.addDatabase("msnames");
        
        // Binds the combo to the status key of the model built in the super call; if the fetch
        // fails, the null definition array is passed on as is.
        iStatus = new StatusCombo(getProductStatusNames(), getModel(), WFPST_TOptionsModel.sStatus);
        
        TGC_TParameterGroup group = new TGC_TParameterGroup();
        
        add(new TGC_TParameterContainer(group, iStatus, Loc.translate("wfpst.label.Status"), true), BorderLayout.NORTH);
    }
    
    private MS_TNameWrapper[] getProductStatusNames() {
        MS_TNameWrapper[] result = null;
        MS_TProxy proxy = null;
        
        // If the proxy constructor throws, proxy stays null and the cancel below is skipped; if
        // the fetch throws, the connection is still cancelled and null is returned.
        try {
            proxy = new MS_TProxy(Finder.getHost());
            
            result = proxy.GetMilestoneDefinitions((short) 2);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        if (proxy != null) {
            proxy.CancelConnection();
        }
        
        return result;
    }
    
    /**
     * Model to screen: shows the stored status name in the combo.
     */
    public void update() {
        iStatus.update();
    }
    
    /**
     * Screen to model: stores the combo's selected name under the status option.
     */
    public void launch() {
        iStatus.launch();
    }
    
    private static class StatusCombo extends SD_TComboBox {
        
        private String iOptionName;
        private TGF_IOptions iOptionsModel;
        
        private StatusCombo(MS_TNameWrapper[] aStatusNames, TGF_IOptions aModel, String aName) {
            super(aStatusNames);
            iOptionsModel = aModel;
            iOptionName = aName;
            // The publishable wrapper is not kept in a field; it gets this combo as its component
            // and reaches back to it through getComponent.
            new Publishable(this);
        }
        
        private String getOptionName() {
            return iOptionName;
        }
        
        private TGF_IOptions getOptionsModel() {
            return iOptionsModel;
        }
        
        private void update() {
            setSelectedName((String) iOptionsModel.getOption(getOptionName()));
        }
        
        private void launch() {
            iOptionsModel.setOption(getOptionName(), getSelectedName());
        }
        
        private static class Publishable extends TGFS_TAbstractPublishable {
            
            public Publishable(StatusCombo aComponent) {
                super(aComponent);
            }
            
            public AT_TPublicParameter createPublicParameter() {
                AT_TPublicParameter param = super.createPublicParameter();
                MS_TNameWrapper[] definitions = ((StatusCombo)getComponent()).getDefinitions();
                
                // Only a non-empty definition list yields a restriction; each definition becomes
                // an allowed value pairing its display name with its internal name, in the combo's
                // order.
                if (definitions != null && definitions.length > 0) {
                    Vector restriction = new Vector(definitions.length);
                    
                    for (MS_TNameWrapper wrapper : definitions) {
                        restriction.add(new AT_TRestrictedValue(wrapper.getDisplayName(), wrapper.getName()));
                    }
                    
                    param.setRestrictedValues(restriction);
                }
                return param;
            }
            
            /**
             * The public parameter is typed as a plain string, matching the status name stored in
             * the options.
             */
            protected AT_ITypeInfo createTypeInfo() {
                return new AT_TSimpleType(AT_TSimpleType.Type.String);
            }
            
            public String getOptionName() {
                return ((StatusCombo)getComponent()).getOptionName();
            }
            
            public TGFS_TPublicParametersModel getPublicParametersModel() {
                StatusCombo combo = (StatusCombo)getComponent();
                // Without an options model there are no public parameters to report, so null is
                // returned.
                return combo.getOptionsModel() == null ? null : combo.getOptionsModel().getPublicParametersModel();
            }
            
            protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
                StatusCombo origin = (StatusCombo)getComponent();
                // The editor gets a fresh combo with the same definitions and option name but its
                // own simple options model, so edits stay off the panel's model.
                StatusCombo tmp = new StatusCombo(origin.getDefinitions(), new TGF_TSimpleOptionsModel(), origin.getOptionName());
                return new Editor(tmp);
            }
        }
        
        private static class Editor extends TGFS_TAbstractPublishableEditor {
            
            public Editor(StatusCombo aComponent) {
                super(aComponent);
            }
            
            protected Object launch() {
                StatusCombo combo = (StatusCombo) getEditorComponent();
                // The combo first stores its selection in the editor's private model, and the
                // edited result is then read back from there.
                combo.launch();
                return combo.getOptionsModel().getOption(combo.getOptionName());
            }
            
            protected void update(Object aValue) {
                StatusCombo combo = (StatusCombo) getEditorComponent();
                // The incoming value goes into the private model first, because the combo's update
                // takes its selection from that model.
                combo.getOptionsModel().setOption(combo.getOptionName(), aValue);
                combo.update();
            }
        }
    }
}
