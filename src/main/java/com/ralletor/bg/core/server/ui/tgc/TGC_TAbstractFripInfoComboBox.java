package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFripInfo;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;
import com.ralletor.bg.core.server.utl.DisabledComboItem;
import com.ralletor.bg.core.server.utl.SortArray;

import java.awt.Component;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JComboBox;

/**
 * The Class TGC_TAbstractFripInfoComboBox.
 *
 */
public abstract class TGC_TAbstractFripInfoComboBox extends JComboBox implements BG_IFreeable {

    /**
     * Default serialVersionUID ! Don't forget to change at change of class !
     */
    private static final long serialVersionUID = 1L;

    /** The I options key. */
    protected String iOptionsKey;

    /** The I options model. */
    protected TGF_IOptions iOptionsModel;

    /** The I device. */
    protected String iDevice;

    /** The I model. */
    protected TGC_TFripInfoComboBoxModel iModel;
    
    /** Forces the list to be reloaded on the next update, even for the same device */
    protected boolean forceUpdate = false;

    // -----------------------------------------------------------------------------
    /**
     * The Class Publishable.
     */
    protected static class Publishable extends TGFS_TAbstractPublishable {

        /**
         * Instantiates a new publishable.
         * 
         * @param component
         *                      the component
         */
        protected Publishable(TGC_TAbstractFripInfoComboBox component) {

            super(component);
        }

        /**
         * Instantiates a new publishable.
         * 
         * @param component
         *                                           the component
         * @param allowParameterSupport
         *                                           the allow parameter support
         * @param allowDisplayName
         *                                           the allow display name
         */
        public Publishable(TGC_TAbstractFripInfoComboBox component, boolean allowParameterSupport, boolean allowDisplayName) {

            super(component, allowParameterSupport, allowDisplayName);
        }

        // -----------------------------------------------------------------------------
        
        @Override
        protected AT_ITypeInfo createTypeInfo() {

        	// Builds the popup choices from the combo's current contents. Disabled items are
        	// unwrapped so their stored object is offered too, and null entries are skipped.
        	final TGC_TAbstractFripInfoComboBox fripInfoComboBox = (TGC_TAbstractFripInfoComboBox) getComponent();

        	// get all options
            final Vector<String> inputs = new Vector<String>();
            
            for (int i = 0; i < fripInfoComboBox.getModel().getSize(); i++) {
            	
            	Object object = fripInfoComboBox.getModel().getElementAt(i);
            
            	// When element is a disabled comboitem get the stored object
            	if (object instanceof DisabledComboItem) {
            		final DisabledComboItem item = (DisabledComboItem) object;
            		object = item.obj;
            	}
            	
            	// Add non null elements
            	if (object != null) {
            		
                	inputs.add(object.toString());
            	}
            }
            // The same strings are passed for both arguments.
            return new AT_TPopupType(inputs, inputs);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getOptionName() {

            return ((TGC_TAbstractFripInfoComboBox) getComponent()).getOptionName();
        }

        /**
         * {@inheritDoc} This switches on the mouse listener for all components.
         */
        @Override
        protected void addPublicParameterMouseListener(MouseListener l) {

            // Child components such as the arrow button get the listener as well, because a click
            // on a child is delivered to the child and not to the combo itself.
            super.addPublicParameterMouseListener(l);

            // add listener to sub components
            Component[] components = getComponent().getComponents();
            for (Component component : components) {

                component.addMouseListener(l);
            }
        }

        /**
         * {@inheritDoc} This switches off the mouse listener for all components.
         */
        @Override
        protected void removePublicParameterMouseListener(MouseListener l) {

            // remove listener from sub components
            Component[] components = getComponent().getComponents();
            for (Component component : components) {

                component.removeMouseListener(l);
            }

            super.removePublicParameterMouseListener(l);
        }
        

        /**
         * {@inheritDoc}
         **/
        @Override
        public TGFS_TPublicParametersModel getPublicParametersModel() {

            TGC_TAbstractFripInfoComboBox comp = (TGC_TAbstractFripInfoComboBox) getComponent();
            // A missing options model gives no public parameters model.
            return (comp.getOptionsModel() == null) ? null : comp.getOptionsModel().getPublicParametersModel();
        }

        /**
         * This creates the editor implementation for this publishable. Normally there is no need to create a custom implementation
         * 
         * @return the editor implementation
         */
        @Override
        protected TGFS_TAbstractPublishableEditor getPublishableEditor() {

            TGC_TAbstractFripInfoComboBox component = (TGC_TAbstractFripInfoComboBox) getComponent();

            // create new local model
            TGF_TSimpleOptionsModel options = new TGF_TSimpleOptionsModel();
            options.setOption(component.getOptionName(), component.getOptionsModel().getOption(component.getOptionName()));

            // create component
            TGC_TAbstractFripInfoComboBox modelComponent = component.createEditorComponent(component.getOptionName(), options);

            try {

                // A load failure is only logged. The editor is still created with whatever entries
                // the component holds.
                modelComponent.update(component.iDevice);

            } catch (TGC_EFripInfoException e) {

                e.printStackTrace();
            }

            // create editor
            TGFS_TAbstractPublishableEditor editor = createEditor(modelComponent, component.iDevice);

            return editor;
        }

        // ---------------------------------

        /**
         * Creates the editor.
         * 
         * @param component
         *                      the component
         * @param device
         *                      name
         * 
         * @return editor
         */
        protected Editor createEditor(TGC_TAbstractFripInfoComboBox component, String device) {

            return new Editor(component, device);
        }
    }

    // -----------------------------------------------------------------------------
    /** The editor dialog implementation. */
    protected static class Editor extends TGFS_TAbstractPublishableEditor {

        /**
         * Default serialVersionUID ! Don't forget to change at change of class !
         */
        private static final long serialVersionUID = 1L;

        /** The frip info device. */
        private String iDevice;

        // ---------------------------------------------------

        /**
         * Instantiates a new editor.
         *
         * @param component
         *                      the component
         * @param pDevice
         *                      the frip info device
         */
        protected Editor(TGC_TAbstractFripInfoComboBox component, String pDevice) {

            // The device is stored so every value change can reload the entries for the same
            // device.
            super(component);

            // store the device
            iDevice = pDevice;
        }

        // -----------------------------------------------------------------------------
        
        @Override
        protected Object launch() {

            TGC_TAbstractFripInfoComboBox component = (TGC_TAbstractFripInfoComboBox) getEditorComponent();

            // get value
            Object value = component.getOptionsModel().getOption(component.getOptionName());

            return value;
        }

        // -----------------------------------------------------------------------------
        
        @Override
        protected void update(Object pOption) {

            TGC_TAbstractFripInfoComboBox component = (TGC_TAbstractFripInfoComboBox) getEditorComponent();

            // The option is written first so update() reconciles the selection against the new
            // value. Load errors are shown to the user here, not just logged.
            component.getOptionsModel().setOption(component.getOptionName(), pOption);

            try {

                component.update(iDevice);

            } catch (TGC_EFripInfoException e) {

                Msg.error(component, e.getMessage(), e);
            }
        }
    }

    // -----------------------------------------------------------------------------
    /**
     * Instantiates a new tgc_ t abstract frip info combo box.
     *
     * @param pOptionsKey
     *                       the option name
     * @param pOptionsModel
     *                       the model
     */
    public TGC_TAbstractFripInfoComboBox(String pOptionsKey, TGF_IOptions pOptionsModel) {

        // The model has to come from a static method because the instance cannot be used before
        // super(). iModel's cast depends on this model type.
        super(createFripInfoComboBoxModel());

        // Not editable, so a value can only be one of the loaded entries.
        setEditable(false);

        iOptionsKey = pOptionsKey;
        iOptionsModel = pOptionsModel;
        iModel = (TGC_TFripInfoComboBoxModel) getModel();
        // A null device makes the first update() always load the list.
        iDevice = null;
        // createPublishable is overridable and runs inside this constructor, before any subclass
        // fields are initialised.
        iPublishable = createPublishable(this);
    }

    // -----------------------------------------------------------------------------
    /** The I proxy object for the public parameter support. */
    private Publishable iPublishable;

    // -----------------------------------------------------------------------------
    @Override
    public void BGFree() {

        // Clearing the reference makes a second BGFree call do nothing.
        if (iPublishable != null) {

            iPublishable.deactivate(false);
            iPublishable = null;
        }
    }

    // -----------------------------------------------------------------------------
    /**
     * Gets the public parameter support.
     *
     * @return true, if successful
     */
    public boolean getAllowPublicParameterSupport() {

        return iPublishable.getAllowPublicParameterSupport();
    }

    // -----------------------------------------------------------------------------
    /**
     * Gets the display name.
     *
     * @return the display name
     */
    public String getDisplayName() {

        return iPublishable.getDisplayName();
    }

    // -----------------------------------------------------------------------------
    /**
     * Sets the allow public parameter support.
     *
     * @param newValue
     *                     the new allow public parameter support
     */
    public void setAllowPublicParameterSupport(boolean newValue) {

        iPublishable.setAllowPublicParameterSupport(newValue);
    }

    // -----------------------------------------------------------------------------
    /**
     * Sets the display name.
     *
     * @param newValue
     *                     the new display name
     */
    public void setDisplayName(String newValue) {

        iPublishable.setDisplayName(newValue);
    }

    // -----------------------------------------------------------------------------
    /**
     * Gets the frip info objects.
     *
     * @param fripInfo
     *                     the frip info object
     * @return the objects
     * @throws TGC_EFripInfoException
     *                                    the frip info exception
     */
    public abstract Object[] getFripInfoObjects(TGC_IFripInfo fripInfo) throws TGC_EFripInfoException;

    // -----------------------------------------------------------------------------
    /**
     * Creates the Publishable.
     *
     * @param component
     *                      the component
     * @return editor
     */
    protected Publishable createPublishable(TGC_TAbstractFripInfoComboBox component) {

        return new Publishable(component);
    }

    /**
     * Creates the editor component.
     *
     * @param pOptionsKey
     *                       the options key
     * @param pOptionsModel
     *                       the options model
     * 
     * @return the tgc_ t abstract frip info combo box
     */
    protected TGC_TAbstractFripInfoComboBox createEditorComponent(String pOptionsKey, TGF_IOptions pOptionsModel) {

        // Subclasses that support the publishable editor override this.
        return null;
    }

    /**
     * Gets the value.
     *
     * @return the value of the option in the <CODE>TGF_IOptions</CODE>
     */
    public Object GetValue() {

        Object option = iOptionsModel.getOption(iOptionsKey);

        return option;
    }

    // -----------------------------------------------------------------------------
    /**
     * Sets the value.
     *
     * @param pOption
     *                    the option
     */
    public void SetValue(Object pOption) {

        // A null value is ignored, so an empty selection never clears the stored option.
        if (pOption != null) {
            iOptionsModel.setOption(iOptionsKey, pOption);
        }
    }

    // -----------------------------------------------------------------------------
    /**
     * Gets the option name.
     *
     * @return the option name
     */
    public String getOptionName() {

        return iOptionsKey;
    }

    // -----------------------------------------------------------------------------
    /**
     * Gets the options model.
     *
     * @return the options model
     */
    public TGF_IOptions getOptionsModel() {

        return iOptionsModel;
    }

    // -----------------------------------------------------------------------------
    /**
     * Update.
     *
     * @param pDevice
     *                    the frip info device
     * @throws TGC_EFripInfoException
     *                                    the frip info exception
     */
    public void update(String pDevice) throws TGC_EFripInfoException {

        // The list is reloaded only for a new device or when forceUpdate is set. For the same
        // device, only the selection is resynchronised below.
        if ((iDevice == null) || (!iDevice.equals(pDevice)) || (forceUpdate)) {

            TGC_IFripInfo fripInfo = TGFS_TFripInfo.getInstance(pDevice);
            // iDevice is set before loading. If getFripInfoObjects throws, a later call for the
            // same device skips the reload unless forceUpdate is set.
            iDevice = pDevice;

            Object[] objects = getFripInfoObjects(fripInfo);
            // Sorting happens before the copy, so iObjects and the model share the same ascending
            // order.
            SortArray.SortArrayAscending(objects);

            Vector<Object> v = new Vector<Object>(Arrays.asList(objects));
            iModel.iObjects = v;
            iModel.update(objects, GetValue());
        }

        // set value
        Object newValue = GetValue();

      // If the stored value is in the list, select it, and only when it differs so no redundant
      // change is triggered. Otherwise the model's current selection is written back, so the
      // option names an entry of the list.
      if (iModel.getIndexOf(newValue) >= 0) {
            if (!newValue.equals(iModel.getSelectedItem())) {
                iModel.setSelectedItem(newValue);
            }
        } else {
            SetValue(iModel.getSelectedItem());
        }
       
        // This fires on every call, even when nothing changed, so listeners always see the result
        // of an update.
        fireActionEvent();
    }

    // -----------------------------------------------------------------------------
	@Override
	protected void selectedItemChanged() {
	    // The option is stored before super fires its item events, so those listeners read the new
	    // value.
	    SetValue(iModel.getSelectedItem());
        super.selectedItemChanged();
    }

    // -----------------------------------------------------------------------------
    /**
     * Creates the fripinfo ComboBox model.
     *
     * @return <CODE>TGC_TFripInfoComboBoxModel</CODE>
     */
    private static TGC_TFripInfoComboBoxModel createFripInfoComboBoxModel() {

        return new TGC_TFripInfoComboBoxModel();
    }
    
    // -----------------------------------------------------------------------------
    /**
     * Check whether object is present in the list
     * 
     * @param obj the object to search for
     * @return true if found
     */
    public boolean containsObject(Object obj) {
    	// getIndexOf returns -1 for an object that is not in the model.
    	if (iModel.getIndexOf(obj) >= 0) {
        	return true;
        }
    	return false;
    }
}
