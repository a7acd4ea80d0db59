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
 * The abstract probe parameter combo-box class is a combo box supporting the following features:
 * <ul><li>Update shows information being retrieved from the FRIP.</li>
 * <li>The combo box itself is not enabled/disabled. Just the items of the box.<li>
 * </ul>
 */
public abstract class TGC_TAbstractFripInfoComboBox extends JComboBox  implements BG_IFreeable {
	private static final long serialVersionUID = 1L;

	/** Option name. */
	protected String iOptionsKey; // Option name
	protected TGF_IOptions iOptionsModel; // Options model
	protected String iDevice; // identifies FRIP
	protected TGC_TFripInfoComboBoxModel iModel; // Model

	/** Forces {@link #update(String)} to reload the items even if the device did not change. */
	protected boolean forceUpdate = false;

	/** The publishable class. */
	private Publishable iPublishable;

	//--------------------------------------------------------------------------

	public TGC_TAbstractFripInfoComboBox(String option, TGF_IOptions model) {
		// The model comes from a static factory because nothing on the instance can run before the
		// super constructor. The cast below depends on this model type.
		super(createFripInfoComboBoxModel());
		this.setEditable(false);

		iOptionsKey = option;
		iOptionsModel = model;

		// This cast works only because the constructor passed a TGC_TFripInfoComboBoxModel. If
		// setModel later installs another model type, the methods that use iModel will fail.
		iModel = (TGC_TFripInfoComboBoxModel) getModel();
		iDevice = null;

		// createPublishable can be overridden and is called from this constructor. An override
		// therefore runs before any subclass fields are initialized.
		iPublishable = createPublishable(this);
	}

	//--------------------------------------------------------------------------

	/**
	 * Free-method. Deactivates the publishable support.
	 */
	public void BGFree() {
		// The null check lets BGFree be called more than once. After it runs, the delegating
		// publishable methods below must not be called, because iPublishable is null.
		if (iPublishable != null) {
			// Close management
			iPublishable.deactivate(false);
			iPublishable = null;
		}
	}

	//--------------------------------------------------------------------------

	// Publishable method
	public boolean getAllowPublicParameterSupport() {
		return iPublishable.getAllowPublicParameterSupport();
	}

	//--------------------------------------------------------------------------

	// Publishable method
	public String getDisplayName() {
		return iPublishable.getDisplayName();
	}

	//--------------------------------------------------------------------------

	// Publishable method
	public void setAllowPublicParameterSupport(boolean allowPublicParameterSupport) {
		iPublishable.setAllowPublicParameterSupport(allowPublicParameterSupport);
	}

	//--------------------------------------------------------------------------

	// Publishable method
	public void setDisplayName(String displayName) {
		iPublishable.setDisplayName(displayName);
	}

	//--------------------------------------------------------------------------

	/**
	 * Get the FRIP info objects used to update this combo box.
	 */
	public abstract Object[] getFripInfoObjects(TGC_IFripInfo fripInfo) throws TGC_EFripInfoException;

	//--------------------------------------------------------------------------

	/**
	 * Create the Publishable class for this combo box instance.
	 */
	protected Publishable createPublishable(TGC_TAbstractFripInfoComboBox box) {
		return new Publishable(box);
	}

	//--------------------------------------------------------------------------

	/**
	 * Create a dialog component which can be used to edit this control in a modal dialog
	 * instead of the normal component. If the control cannot be edited in a modal dialog,
	 * then null is returned.
	 * 
	 * This method is called by the control's `Publishable` support, after the given model
	 * has been set for the edited option.
	 * 
	 * @param optionName The name of the option that this control is bound to.
	 * @param optionsModel The model that will be set for the returned component.
	 * @return The new component, or `null` if the control cannot be edited in a modal dialog.
	 */
	protected TGC_TAbstractFripInfoComboBox createEditorComponent(String optionName, TGF_IOptions optionsModel) {
		return null;
	}

	//--------------------------------------------------------------------------

	/**
	 * Get option value.
	 */
	public Object GetValue() {
		return iOptionsModel.getOption(iOptionsKey);
	}

	/**
	 * Set option value
	 */
	public void SetValue(Object aValue) {
		// A null value is ignored, so an empty selection never clears the stored option.
		if (aValue != null) {
			iOptionsModel.setOption(iOptionsKey, aValue);
		}
	}


	//--------------------------------------------------------------------------

	/**
	 * Get the option name.
	 */
	public String getOptionName() {
		return iOptionsKey;
	}

	//--------------------------------------------------------------------------

	/**
	 * Get the options model.
	 */
	public TGF_IOptions getOptionsModel() {
		return iOptionsModel;
	}

	//--------------------------------------------------------------------------

	/**
	 * Update combo-box. This method will update the combo-box with information
	 * retrieved from the FRIP. The parameter iDevice identifies the FRIP from
	 * which the information should be retrieved.
	 */
	public void update(String iDevice) throws TGC_EFripInfoException {
		// Update is only necessary if the device must change (or a forced update is requested)
		if (this.iDevice == null || !this.iDevice.equals(iDevice) || forceUpdate) {
			// Get parameter info from FRIP
			TGC_IFripInfo fripInfo = TGFS_TFripInfo.getInstance(iDevice);

			// Set in case the instance was not available
			this.iDevice = iDevice;

			// Get values from device
			Object[] objects = getFripInfoObjects(fripInfo);
			// The array is sorted in place before it is copied. iObjects and the items passed to
			// the model therefore share the same ascending order. iDevice was already recorded
			// above, so if getFripInfoObjects throws, a later call with the same device skips the
			// reload unless forceUpdate is set.
			SortArray.SortArrayAscending(objects);

			// Set model items (with value too if necessary)
			Vector<Object> objList = new Vector<Object>(Arrays.asList(objects));

			iModel.iObjects = objList;
			iModel.update(objects, GetValue());
		}

		// Update selection
		Object val = GetValue();

		// Only set the index if it is really changed
		if (iModel.getIndexOf(val) >= 0) {
			// The selection is set only when it differs, which avoids a change notification that
			// would write the same value back through selectedItemChanged. If the stored value is
			// not among the items, the else branch keeps the model's current selection and writes
			// it back to the option. A null selection is ignored by SetValue.
			if (!val.equals(iModel.getSelectedItem()))
				iModel.setSelectedItem(val);
		}
		else
			SetValue(iModel.getSelectedItem());

		// An action event fires on every call, even when neither the items nor the selection
		// changed.
		fireActionEvent();
	}

	//--------------------------------------------------------------------------

	protected void selectedItemChanged() {
		// Update value
		SetValue(iModel.getSelectedItem());

		// The option is written before the superclass notifies item listeners, so those listeners
		// already see the new value in the options model.
		super.selectedItemChanged();
	}

	//--------------------------------------------------------------------------

	private static TGC_TFripInfoComboBoxModel createFripInfoComboBoxModel() {
		// This is static so it can be evaluated as the argument to super(...).
		return new TGC_TFripInfoComboBoxModel();
	}

	//--------------------------------------------------------------------------

	/**
	 * Is object selectable ?
	 */
	public boolean containsObject(Object aObj) {
		// Does it exist ?
		if (iModel.getIndexOf(aObj) >= 0) {
			// Yes
			return true;
		}

		// No
		return false;
	}


	// ========== Publishable class ========================================


	protected static class Publishable extends TGFS_TAbstractPublishable {
		//--------------------------------------------------------------------------

		protected Publishable(TGC_TAbstractFripInfoComboBox component) {
			super(component);
		}


		//--------------------------------------------------------------------------

		public Publishable(TGC_TAbstractFripInfoComboBox component, boolean allowPublicParameterSupport, boolean allowDisplayName) {
			super(component, allowPublicParameterSupport, allowDisplayName);
		}


		//--------------------------------------------------------------------------

		/**
		 * Create the type-information used in publishing. NOTE! We need to know all possible values to
		 * be able to create the types. This will however put some high requirements upon the support from subclasses...
		 */
		protected AT_ITypeInfo createTypeInfo() {
			// Disabled items are unwrapped, so they still appear as publishable choices. Null
			// entries are skipped. The toString text serves as both value and label. For example,
			// items "A" and DisabledComboItem("B") give the choices [A, B].
			TGC_TAbstractFripInfoComboBox component = (TGC_TAbstractFripInfoComboBox) getComponent();

			Vector<String> choices = new Vector<String>();

			// Get enums
			for (int i = 0; i < component.getModel().getSize(); i++) {
				// Get value
				Object obj = component.getModel().getElementAt(i);

				// Is it disabled ?
				if (obj instanceof DisabledComboItem) {
					// Disabled combo item
					// Get enabled object
					obj = ((DisabledComboItem) obj).obj;
				}

				if (obj != null) {
					choices.add(obj.toString());
				}
			}

			return new AT_TPopupType(choices, choices);
		}

		@Override
		public String getOptionName() {
			return ((TGC_TAbstractFripInfoComboBox) getComponent()).getOptionName();
		}

		@Override
		protected void addPublicParameterMouseListener(MouseListener aMouseListener) {
			// Add first to get best click
			super.addPublicParameterMouseListener(aMouseListener);

			// Add to all child components
			Component[] comps = getComponent().getComponents();

			// The combo's child components receive their own mouse events, so the listener is
			// added to each child as well. Only children present at this moment get it.
			for (Component comp : comps) {
				comp.addMouseListener(aMouseListener);
			}
		}

		@Override
		protected void removePublicParameterMouseListener(MouseListener aMouseListener) {
			// First remove interceptor
			Component[] comps = getComponent().getComponents();
			// Removal mirrors addition, children first and then the superclass. Children added
			// after the listener was registered never had it.
			for (Component comp : comps) {
				comp.removeMouseListener(aMouseListener);
			}

			super.removePublicParameterMouseListener(aMouseListener);
		}

		@Override
		public TGFS_TPublicParametersModel getPublicParametersModel() {
			TGC_TAbstractFripInfoComboBox component = (TGC_TAbstractFripInfoComboBox) getComponent();
			// Without an options model, this returns null instead of failing.
			return component.getOptionsModel() == null ? null : component.getOptionsModel().getPublicParametersModel();
		}

		@Override
		protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
			// Get component
			TGC_TAbstractFripInfoComboBox component = (TGC_TAbstractFripInfoComboBox) getComponent();

			// Create minimal options-model for duplicate component
			TGF_IOptions optionsModel = new TGF_TSimpleOptionsModel();
			// The editor gets a fresh model seeded with the current value. Edits made in the
			// editor go to this copy, not to the original options model.
			optionsModel.setOption(component.getOptionName(), component.getOptionsModel().getOption(component.getOptionName()));

			// Create copy of component
			TGC_TAbstractFripInfoComboBox editor = component.createEditorComponent(component.getOptionName(), optionsModel);

			// A control that cannot be edited in a modal dialog has no editor.
			if (editor == null)
				return null;

			// A load failure is only printed, and the editor still opens with whatever items
			// it has.
			try {
				// Update editor
				editor.update(component.iDevice);

			} catch (TGC_EFripInfoException e) {
				// No error display
				e.printStackTrace();
			}

			return createEditor(editor, component.iDevice);
		}


		//--------------------------------------------------------------------------

		protected Editor createEditor(TGC_TAbstractFripInfoComboBox component, String device) {
			return new Editor(component, device);
		}


		//--------------------------------------------------------------------------
	}


	//--------------------------------------------------------------------------


	// ========== Editor class ================================================


	protected static class Editor extends TGFS_TAbstractPublishableEditor {
		private static final long serialVersionUID = 1L;

		/** Device. */
		private String iDevice;

		//--------------------------------------------------------------------------

		protected Editor(TGC_TAbstractFripInfoComboBox component, String device) {
			super(component);

			// Store device
			iDevice = device;
		}

		//--------------------------------------------------------------------------

		protected Object launch() {
			// Get component
			TGC_TAbstractFripInfoComboBox component = (TGC_TAbstractFripInfoComboBox) getEditorComponent();
			return component.getOptionsModel().getOption(component.getOptionName());
		}


		//--------------------------------------------------------------------------

		protected void update(Object newValue) {
			// Get component
			TGC_TAbstractFripInfoComboBox component = (TGC_TAbstractFripInfoComboBox) getEditorComponent();

			// Set value
			component.getOptionsModel().setOption(component.getOptionName(), newValue);

			// The value is written first so that the reload can select it. If the value is not
			// among the reloaded items, it is replaced by the model's current selection.
			try {
				// Update component
				component.update(iDevice);

			} catch (TGC_EFripInfoException e) {
				// Show error
				Msg.error(component, e.getMessage(), e);
			}
		}


		//--------------------------------------------------------------------------
	}


	//--------------------------------------------------------------------------
}
