/*
 * A combo box that lists the process links the CMS server reports for a product and stores the
 * chosen one in an options model under a key. GetProcessLinks queries the server. When the
 * destination extension is 1 it drops links whose destination is not in the current destination
 * list, and it appends an empty "automatic" entry when the use level is below 2. update rebuilds
 * the model from that list, restores the selection from the options model and writes the final
 * selection back. The nested Publishable exposes the items as a popup type for public parameters.
 * Its Editor wraps a second combo holding a copy of the option.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class TGC_TProcessLink extends JComboBox implements BG_IFreeable {
    
    private static class Publishable extends TGFS_TAbstractPublishable {
        
        public Publishable(TGC_TProcessLink inUI) {
            super(inUI);
        }
        
        
        
        @Override
        protected AT_ITypeInfo createTypeInfo() {
            // Builds parallel value and label vectors from the current model. The empty entry gets
            // the bracketed translated "automatic" text as its value and an empty label, and every
            // other item uses its text for both. For example, items ["L1", ""] give values ["L1",
            // "<automatic text>"] and labels ["L1", ""].
            Vector<String > vValues = new Vector<String>();
            Vector<String > vLabels = new Vector<String>();
            
            DefaultComboBoxModel model = (DefaultComboBoxModel)((TGC_TProcessLink)getComponent()).getModel();
            
            for(int i = 0; i < model.getSize(); i++) {
                
                String item = model.getElementAt(i).toString();
                
                if(item != null && item.length() > 0) {
                    vValues.add(item);
                    vLabels.add(item);
                } else {
                    vValues.add("<" + Loc.translate("applications.automatic") + ">");
                    vLabels.add("");
                }
            }
            
            return new AT_TPopupType(vValues, vLabels);
        }
        
        
        
        @Override
        public String getOptionName() {
            return ((TGC_TProcessLink)getComponent()).getOptionName();
        }
        
        
        
        @Override
        public TGFS_TPublicParametersModel getPublicParametersModel() {
            TGC_TProcessLink component = (TGC_TProcessLink)getComponent();
            // Returns null when the combo has no options model rather than failing.
            return component.getOptionsModel() == null ? null : component.getOptionsModel().getPublicParametersModel();
        }
        
        
        
        @Override
        protected void addPublicParameterMouseListener(MouseListener listener) {
            super.addPublicParameterMouseListener(listener);
            // Also registers the listener on each child component of the combo, so clicks on those
            // children reach it too; the remove method undoes this in reverse order.
            Component[] components = getComponent().getComponents();
            for (Component c : components) {
                c.addMouseListener(listener);
            }
        }
        
        
        
        @Override
        protected void removePublicParameterMouseListener(MouseListener listener) {
            Component[] components = getComponent().getComponents();
            for (Component c : components) {
                c.removeMouseListener(listener);
            }
            super.removePublicParameterMouseListener(listener);
        }
        
        
        
        @Override
        protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
            TGC_TProcessLink smartCombo = ((TGC_TProcessLink)getComponent());
            // Builds a detached editor: a fresh options model holding only this option's current
            // value, and a new combo on it with the same product, destination extension, use and
            // destination. Calling update then reloads the links with the copied use and
            // destination and selects the copied value, so the editor writes into its own model,
            // not the original.
            TGF_TSimpleOptionsModel optionsModel = new TGF_TSimpleOptionsModel();
            optionsModel.setOption(getOptionName(), smartCombo.getOptionsModel().getOption(getOptionName()));
            TGC_TProcessLink editorComponent = smartCombo.createEditorComponent(optionsModel, getOptionName());
            editorComponent.setUse(smartCombo.getUse());
            editorComponent.setDestination(smartCombo.getDestination());
            editorComponent.update();
            return new Editor(editorComponent);
        }
        
    }
    
    
    
    private static class Editor extends TGFS_TAbstractPublishableEditor {
        
        public Editor(TGC_TProcessLink inEditorComponent) {
            super(inEditorComponent);
        }
        
        
        
        @Override
        protected Object launch() {
            TGC_TProcessLink combo = (TGC_TProcessLink)getEditorComponent();
            return combo.getOptionsModel().getOption(combo.getOptionName());
        }
        
        
        
        @Override
        protected void update(Object inValue) {
            TGC_TProcessLink combo = (TGC_TProcessLink)getEditorComponent();
            // update reloads the list and reselects; a value missing from the list is replaced by
            // the first entry.
            combo.getOptionsModel().setOption(combo.getOptionName(), inValue);
            combo.update();
        }
    }   
    
    
    
    private Publishable iPublishable;
    
    private String iOptionsKey;
    
    private TGF_IOptions iOptionsModel;
    
    private String iProduct;
    
    /**
     * Below 2, an empty automatic entry is added and update forces it to be selected; 2 or more
     * uses the none renderer and adds no empty entry.
     */
    private int iUse = 1;
    
    /**
     * Destinations used to filter links; null turns the filter off even when the extension is 1.
     */
    private Vector iDestination = null;
    
    /**
     * Only the value 1 turns on destination filtering in GetProcessLinks.
     */
    private int iDestinationExtension = 0;
    
    
    
    public static String CaptionForLabel() {
        return Loc.translate("tgc.caption.PROCESSLINK");
    }
    
    
    
    public TGC_TProcessLink(TGF_IOptions inOptions, String inProduct) {
        this("ProcessLink", inOptions, inProduct, 0);
    }
    
    
    
    public TGC_TProcessLink(String inOptionKey, TGF_IOptions inOptions, String inProduct, int pInDestinationExtension) {
        iOptionsKey = inOptionKey;
        iOptionsModel = inOptions;
        iProduct = inProduct;
        iDestinationExtension = pInDestinationExtension;
        setRenderer(new TGC_TAutomaticCBRenderer());
        // At this point the use level is the default 1 and there is no destination, so the first
        // list has the empty entry and is not filtered.
        setModel(new DefaultComboBoxModel(GetProcessLinks(iProduct)));
        
        updateSize();
        
        iPublishable = new Publishable(this);
    }
    
    
    
    /**
     * After this, the public-parameter and display-name accessors dereference a null publishable,
     * so they must not be called.
     */
    public void BGFree() {
        if (iPublishable != null) {
            iPublishable.deactivate(false);
            iPublishable = null;
        }
    }
    
    
    
    /**
     * <b>NOTE</b> For editing the public parameter values this has to be overwritten!
     * 
     * @param inOptions The {@link TGF_IOptions} for the editor component.
     * @param inOptionsKey The key in the {@link TGF_IOptions} for the option.
     * @return The newly created editor component.
     * @throws RuntimeException If you don't overwrite it.
     */
    protected TGC_TProcessLink createEditorComponent(TGF_IOptions inOptions, String inOptionsKey) {
        // The check compares exact classes, so any subclass that does not override this method
        // throws, even one that changes nothing else.
        if(!getClass().equals(TGC_TProcessLink.class)) {
            throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName()
                                       + ". Please override createEditorComponent() for " + getClass().getSimpleName());
        }
        return new TGC_TProcessLink(inOptionsKey, inOptions, getProduct(), getDestinationExtension());
    }
    
    
    
    public boolean getAllowPublicParameterSupport() {
        return iPublishable.getAllowPublicParameterSupport();
    }
    
    
    
    public String getDisplayName() {
        return iPublishable.getDisplayName();
    }
    
    
    
    public void setAllowPublicParameterSupport(boolean inState) {
        iPublishable.setAllowPublicParameterSupport(inState);
    }
    
    
    
    public void setDisplayName(String ioDisplayName) {
        iPublishable.setDisplayName(ioDisplayName);
    }
    
    
    
    public String getOptionName() {
        return iOptionsKey;
    }
    
    
    
    /** @return The {@link TGF_IOptions}. */
    public TGF_IOptions getOptionsModel() {
        return iOptionsModel;
    }
    
    
    
    public String getProduct() {
        return iProduct;
    }
    
    
    
    void setUse(int inUse) {
        iUse = inUse;
    }
    
    
    
    void setDestination(Vector inDestination) {
        iDestination = inDestination;
    }
    
    
    
    void setDestinationExtension(int inDestinationExtension) {
        iDestinationExtension = inDestinationExtension;
    }
    
    
    
    public int getUse() {
        return iUse;
    }
    
    
    
    public Vector getDestination() {
        return iDestination;
    }
    
    
    
    public int getDestinationExtension() {
        return iDestinationExtension;
    }
    
    
    
    public void updateSize() {
        double height = this.getPreferredSize().height;
        // Keeps the current preferred height but fixes the width at 60 pixels, so long link names
        // do not widen the combo.
        this.setPreferredSize(new Dimension(60, (int)height));
    }
    
    
    
    public void setProcLinkList(String inProduct, Vector inDestination, int inUse) {
        // Needs a non-null product and destination. Vector.equals compares elements, so the same
        // product, an equal destination list and the same use skip the reload.
        if(iProduct.equals(inProduct) && inDestination.equals(iDestination) && iUse == inUse) {
            return;
        }
        
        iProduct = inProduct;
        iDestination = inDestination;
        // The renderer changes only when the use level changes: below 2 the automatic renderer,
        // otherwise a none renderer wrapping the current one.
        if(inUse != iUse) {
            iUse = inUse;
            if (iUse < 2) {
                this.setRenderer(new TGC_TAutomaticCBRenderer());
            } else {
                this.setRenderer(new TGC_TNoneCBRenderer(getRenderer()));
            }
        }
        
        update();
    }
    
    
    
    public void Recall() {
        setModel(new DefaultComboBoxModel(GetProcessLinks(iProduct)));
    }
    
    
    
    public void update() {
        Recall();
        Object proc_link = iOptionsModel.getOption(iOptionsKey);
        if (iUse < 2) {
            // For use below 2 the stored value is discarded in favour of the empty entry. It is
            // written back only if the model holds that entry, which GetProcessLinks appends for
            // these levels.
            proc_link = "";
            if (((DefaultComboBoxModel)getModel()).getIndexOf(proc_link) >= 0) {
                iOptionsModel.setOption(iOptionsKey, proc_link);
            }
        }
        getModel().setSelectedItem(proc_link);
        // A value not in the list leaves the index at -1, so selection falls back to the first
        // entry, or to null for an empty list.
        if (getSelectedIndex() < 0) {
            if (getModel().getSize() > 0) {
                setSelectedIndex(0);
            } else {
                setSelectedItem(null);
            }
        }
        // Called explicitly so the options model and item listeners see the final selection even
        // when setSelectedItem left it unchanged.
        selectedItemChanged();
        updateSize();
    }
    
    
    
    protected void selectedItemChanged() {
        // A null selection leaves the stored option as it was.
        if (getModel().getSelectedItem() != null) {
            iOptionsModel.setOption(iOptionsKey, getModel().getSelectedItem());
        }
        super.selectedItemChanged();
    }
    
    
    
    private synchronized Vector GetProcessLinks(String inProduct) {
        Vector result = null;
        try {
            CMS_TProxy CMSServer = Finder.getCMSServer();
            result = CMSServer.ProcessLinksForProduct(inProduct);
            
            // Link2SrcDst returns a vector whose element 1 is compared with the destination list,
            // and links whose destination is missing are removed from the server's vector in
            // place. For example, with links [L1, L2], L1 mapping to "X" and a destination list of
            // ["Y"], L1 is removed, i goes back to 0 and L2 is checked next.
            if (iDestinationExtension == 1) {
                Vector dst = new Vector(2);
                for (int i = 0; i < result.size(); i++) {
                    dst = CMSServer.Link2SrcDst(inProduct, new String((String)result.elementAt(i)));
                    if (dst.size() > 0 && iDestination != null) {
                        if (iDestination.indexOf(dst.elementAt(1)) < 0) {
                            result.removeElement(result.elementAt(i));
                            // the next element has shifted into index i
                            i--;
                        }
                    }
                }
            }
        } catch(Throwable t) {
            // Any failure shows a CMS error message and returns a list holding only the empty
            // entry. This return skips the use check below, so that entry appears whatever the use
            // level.
            t.printStackTrace();
            Msg.error(this, "tgc.message.CMS_EXCEPTION", new Object[]{t.toString()});
            result = new Vector(1);
            result.addElement("");
            return result;
        }
        if (iUse < 2) {
            // Appended after filtering, so the automatic entry is always last and is never removed
            // by the destination filter.
            result.addElement("");
        }
        
        return result;
    }
}
