package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.dgc.server.DGC_TBGMProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TRPCType;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * A combo box that lists DGC names from the server and is bound to one option. The first entry is
 * always the empty string.
 */
public class TGC_TAutomaticDGCComboBox extends JComboBox implements BG_IFreeable 
{
    private final TGF_IOptions iOptionsModel;
    private final String iOptionName;
    /**
     * The same resource type is used by the list call and by the public parameter type info, so
     * both produce the same list.
     */
    private static short sDGCResourceType = 7;
    private boolean iGroupCMYK = false;
    private Publishable iPublishable;

    /**
     * The container of the combo.
     */
    public TGF_IOptions getOptionsModel()
    {
        return iOptionsModel;
    }

    /**
     * the access key to the option in the model
     */
    public String getOptionName()
    {
        return iOptionName;
    }

    /**
     * Default Constructor
     * @param i_OptionsModel the container of the combo.
     * @param i_OptionName the access key to the option in the model
     */
    public TGC_TAutomaticDGCComboBox(final TGF_IOptions i_OptionsModel, final String i_OptionName)
    {
        super();
        iOptionsModel = i_OptionsModel;
        iOptionName = i_OptionName;
        setRenderer(new TGC_TNoneCBRenderer(getRenderer()));

        addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onSelection();
            }
        });
        // Publishable methods must not be called after BGFree, because iPublishable is then null.
        recall();
        iPublishable = new Publishable(this);
    }

    /**
     * Frees up the public parameter bindings of this component.
     *
     * {@link BG_IFreeable}
     */
    public void BGFree()
    {
        if(iPublishable != null)
        {
            iPublishable.deactivate(false);
            iPublishable = null;
        }
    }

    private void onSelection()
    {
        if(iOptionsModel == null)
        {
            return;
        }

        Object obj = getSelectedItem();
        // The model always contains at least "", so element 0 exists here.
        if(obj == null)
        {
            obj = getModel().getElementAt(0);
        }

        iOptionsModel.setOption(iOptionName, obj);
    }

    /**
     * This method can be overridden to customize the editor component that comes with this
     * editor. The implementation provided in this class returns a new
     * <code>TGC_TAutomaticDGCComboBox</code> and throws if called on a subclass.<br>
     * If this method is overridden then usually the overwriting class' method will be similar to
     * this:
     * <pre>
     * protected TGC_TAutomaticDGCComboBox createEditorComponent(String optionName, TGF_IOptions options)
     * {
     * if(!this.getClass().equals(TyTAutomaticDGCComboBoxExtension.class))
     * {
     * throw new RuntimeException(
     * "Wrong editor component for "+this.getClass().getSimpleName()+". " +
     * "Please override createEditorComponent() for "+this.getClass().getSimpleName());
     * }
     * return new TyTAutomaticDGCComboBoxExtension(options, optionName);
     * }
     * </pre>
     * @param aOptionName	The name of the option associated with the component that we want to create.
     * @param aOptionsModel The model that will be passed to the editor component.
     */
    protected TGC_TAutomaticDGCComboBox createEditorComponent(String aOptionName, TGF_IOptions aOptionsModel)
    {
        // Subclasses must override this method; otherwise the class check throws.
        if(!this.getClass().equals(TGC_TAutomaticDGCComboBox.class))
        {
            throw new RuntimeException("Wrong editor component for " + this.getClass().getSimpleName() + ". " + "Please override createEditorComponent() for " + this.getClass().getSimpleName());
        }
        return new TGC_TAutomaticDGCComboBox(aOptionsModel, aOptionName);
    }

    /**
     * Returns whether this component is set to display all CMYK named colors as a single colorant
     * rather than list each separate color as it's own colorant.
     */
    public boolean isGroupCMYK()
    {
        return iGroupCMYK;
    }

    /**
     * Sets whether this component is set to display all CMYK named colors as a single colorant
     * rather than list each separate color as it's own colorant.  Default is false.
     */
    public void setGroupCMYK(boolean iGroupCMYK)
    {
        // The list is reloaded only on a real change. Replacing the model resets the selection, so
        // call update to reapply the option.
        if(this.iGroupCMYK != iGroupCMYK)
        {
            this.iGroupCMYK = iGroupCMYK;
            recall();
            update();
        }
    }

    public boolean getAllowPublicParameterSupport()
    {
        return iPublishable.getAllowPublicParameterSupport();
    }

    public String getDisplayName()
    {
        return iPublishable.getDisplayName();
    }

    public void setAllowPublicParameterSupport(boolean allowPublicParameterSupport)
    {
        iPublishable.setAllowPublicParameterSupport(allowPublicParameterSupport);
    }

    public void setDisplayName(String publicParameterDisplayName)
    {
        iPublishable.setDisplayName(publicParameterDisplayName);
    }

    public void update()
    {
        // A missing or BG_TAnyNull option is stored back as "". Any other value must be a String.
        Object obj = iOptionsModel.getOption(iOptionName);
        if(obj == null || obj instanceof BG_TAnyNull)
        {
            obj = "";
            iOptionsModel.setOption(iOptionName, obj);
        }
        String text = (String) obj;
        
        // Text with "<" before "/>", such as "<p/>", is treated as a public parameter reference
        // and selected without validation. A "<" with no "/>" afterwards is still validated.
        if ((text.indexOf("<") < 0) || (text.indexOf("<") > text.indexOf("/>")))  //allow public parameter text with "<" and "/>'
        {   
            if(!text.isEmpty())
            {
                // Automatic translation of deprecated DGC names
                if(!(text.endsWith(".scrdgc")
                    || text.endsWith(".icpro")
                    || text.endsWith(".prsync")))
                {
                    // For example, "Foo" becomes "Foo.scrdgc".
                    text = text + ".scrdgc";
                }
            }
                
            // Select an item only if it exists in the model
            if(((DefaultComboBoxModel)getModel()).getIndexOf(text) < 0)
            {
                // Unknown names are reported, replaced by "" and written back to the options.
                Msg.warning(this, "tgc.msg.DGC_NONEXISTING", new Object[] { text });
                text="";
                getOptionsModel().setOption(getOptionName(),  text);
            }
        }
        getModel().setSelectedItem(text);
    }

    public void recall()
    {
        setModel(new DefaultComboBoxModel(rpc()));
    }
    
    /**
     * Names are sorted ignoring case, with "" first. If the call fails, only "" is listed.
     */
    private Vector<String> rpc()
    {
        Vector<String> v;
        try
        {
            String[] colorSpaces = DGC_TBGMProxy.GetDGCProxy(Finder.getHost()).List(sDGCResourceType, true, isGroupCMYK());
            Arrays.sort(colorSpaces, String.CASE_INSENSITIVE_ORDER);
            v = new Vector<String>(colorSpaces.length + 1);
            v.add("");
            Collections.addAll(v, colorSpaces);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Msg.error(this, null, e);
            v = new Vector<String>(1);
            v.add("");
        }
        return  v;
    }

    private static class Publishable extends TGFS_TAbstractPublishable
    {
        public Publishable(TGC_TAutomaticDGCComboBox comboBox)
        {
            super(comboBox);
        }

        protected AT_ITypeInfo createTypeInfo()
        {
            TGC_TAutomaticDGCComboBox comboBox = (TGC_TAutomaticDGCComboBox) getComponent();
            Hashtable params = new Hashtable();
            // These parameters repeat the arguments of the List call in rpc. setAddNone supplies
            // the empty entry.
            params.put("P1", new Short(sDGCResourceType));
            params.put("P2", Boolean.TRUE);
            params.put("P3", comboBox.isGroupCMYK());
            AT_TRPCType type = new AT_TRPCType("DGCServer", "List", params);
            type.setAddNone(true);
            return  type;
        }

        public String getOptionName()
        {
            return ((TGC_TAutomaticDGCComboBox) getComponent()).getOptionName();
        }

        public TGFS_TPublicParametersModel getPublicParametersModel()
        {
            TGC_TAutomaticDGCComboBox comboBox = (TGC_TAutomaticDGCComboBox) getComponent();
            return comboBox.getOptionsModel() == null ? null : comboBox.getOptionsModel().getPublicParametersModel();
        }

        /**
         * The listener is also added to child components, such as the arrow button, because they
         * receive their own mouse events. Removal undoes this in reverse order.
         */
        protected void addPublicParameterMouseListener(MouseListener listener)
        {
            super.addPublicParameterMouseListener(listener);
            Component[] components = getComponent().getComponents();
            for(Component component : components)
            {
                component.addMouseListener(listener);
            }
        }

        protected void removePublicParameterMouseListener(MouseListener listener)
        {
            Component[] components = (getComponent()).getComponents();
            for(Component component : components)
            {
                component.removeMouseListener(listener);
            }
            super.removePublicParameterMouseListener(listener);
        }

        protected TGFS_TAbstractPublishableEditor getPublishableEditor()
        {
            TGC_TAutomaticDGCComboBox comboBox = (TGC_TAutomaticDGCComboBox) getComponent();
            // The editor works on a copy of the current value in its own model, so the live
            // options are not changed through it.
            TGF_IOptions optionsModel = new TGF_TSimpleOptionsModel();
            optionsModel.setOption(getOptionName(), comboBox.getOptionsModel().getOption(getOptionName()));

            // The component is created through createEditorComponent so a subclass editor keeps
            // its own type.
            comboBox = comboBox.createEditorComponent(comboBox.getOptionName(), optionsModel);
            comboBox.update();
            return new Editor(comboBox);
        }
    }

    private static class Editor extends TGFS_TAbstractPublishableEditor
    {
        public Editor(TGC_TAutomaticDGCComboBox comboBox)
        {
            super(comboBox);
        }

        /**
         * Returns the value held in the editor's own model.
         */
        protected Object launch()
        {
            TGC_TAutomaticDGCComboBox comboBox = (TGC_TAutomaticDGCComboBox) getEditorComponent();
            return comboBox.getOptionsModel().getOption(comboBox.getOptionName());
        }

        protected void update(Object obj)
        {
            TGC_TAutomaticDGCComboBox comboBox = (TGC_TAutomaticDGCComboBox) getEditorComponent();
            comboBox.getOptionsModel().setOption(comboBox.getOptionName(), obj);
            comboBox.update();
        }
    }
}
