package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.DateSelector.DateSelectorPanel;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Component;
import java.awt.event.MouseListener;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import javax.swing.JComponent;

/**
 * A {@link TGC_TDateSelector} is a date selector panel bound to an option of a
 * {@link TGF_IOptions} model, with support for public parameters.
 */
public class TGC_TDateSelector extends DateSelectorPanel implements BG_IFreeable {	
	private String			iOption;
	private TGF_IOptions	iModel;
	private Publishable		iPublishable;

	/**
	 * Create a <code>TGC_TDateSelector</code> that is not restricted to forward mode.
	 */
	public TGC_TDateSelector(TGF_IOptions model, String option) {
		// This component is not restricted to forward mode.
		this(model, option, false);
	}

	/**
	 * @deprecated The mode is no longer supported, use the {@link #TGC_TDateSelector(TGF_IOptions, String)} constructor instead.
	 */
	@Deprecated
	public TGC_TDateSelector(TGF_IOptions model, String option, int mode) {
		// The mode argument is ignored.
		this(model, option);
	}

	/**
	 * Create a dateselector, optionally restricted to forward mode.
	 */
	public TGC_TDateSelector(TGF_IOptions model, String option, boolean forwardOnly) {
		// The forwardOnly flag is passed to the panel and read back through GetMode() in
		// isForwardOnly().
		super(forwardOnly);
		iModel = model;
		iOption = option;
		iPublishable = new Publishable(this);
	}

	/**
	 * Free this component by deactivating its public parameter support, if present.
	 */
	public void BGFree() {
		if (iPublishable != null) {
			iPublishable.deactivate(false);
			iPublishable = null;
		}
	}

	/**
	 * Create an editor version of this component.
	 * @param model The model to use within the editor.
	 * @param option The name of the option to use within the editor.
	 * @return The editor version of this component.
	 */
	protected TGC_TDateSelector createEditorComponent(TGF_IOptions model, String option) {
		if (getClass().equals(TGC_TDateSelector.class)) {
			// The editor copy keeps the forward-only restriction.
			return new TGC_TDateSelector(model, option, isForwardOnly());
		}
		else {
			throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". Please override createEditorComponent() for " + getClass().getSimpleName());
		}
	}

	/**
	 * Are we in Forward mode?
	 * @return true if we are.
	 */
	public boolean isForwardOnly() {
		return GetMode() == 2;
	}

	/**
	 * Queries if public parameters are allowed for this GUI component.
	 */
	public boolean getAllowPublicParameterSupport() {
		return iPublishable.getAllowPublicParameterSupport();
	}

	/**
	 * Get the display name of the public parameter.
	 */
	public String getDisplayName() {
		return iPublishable.getDisplayName();
	}

	/**
	 * Set whether public parameters are allowed.
	 */
	public void setAllowPublicParameterSupport(boolean onoff) {
		iPublishable.setAllowPublicParameterSupport(onoff);
	}

	/**
	 * Set the displayed public parameter name to the given name.
	 */
	public void setDisplayName(String displayName) {
		iPublishable.setDisplayName(displayName);
	}

	/**
	 * Get the name of the option to manipulate.
	 * @return The name of the option.
	 */
	public String getOptionName() {
		return iOption;
	}

	/**
	 * Get the options model containing the option.
	 * @return The options model containing the option.
	 */
	public TGF_IOptions getOptionsModel() {
		return iModel;
	}

	/**
	 * Update the whole component.
	 */
	public void update() {
		Object option = iModel.getOption(iOption);
		Date value;
		if (option instanceof Date) {
			value = (Date) option;
		}
		else if (option instanceof Hashtable) {
			// Is a PP!
			value = null;
		}
		else if (option instanceof String) {
			// Is a PP!
			value = null;
		}
		else {
			// Null or unknown value: use today.
			value = new GregorianCalendar().getTime();
		}
		// For a public parameter value, null is passed; for null or unknown values, the current
		// date is passed.
		super.setDate(value);
	}

	/**
	 * Store the selected date in the associated option model.
	 */
	public void launch() throws Exception {
		// launch() writes the panel's current date into the model; the caller reads it back from
		// there.
		Date value = super.getDate();
		iModel.setOption(iOption, value);
	}

	/**
	 * Public parameter support for a TGC_TDateSelector.
	 */
	private class Publishable extends TGFS_TAbstractPublishable {
		/**
		 * Create a new Publishable object.
		 * @param component The component to create the Publishable object for.
		 */
		public Publishable(TGC_TDateSelector component) {
			super(component);
		}

		/**
		 * Create the type info object for the connected component.
		 * @return The create type info object.
		 */
		protected AT_ITypeInfo createTypeInfo() {
			return new AT_TSimpleType(AT_TSimpleType.Type.DateTime);
		}

		/**
		 * Add the mouse listener to the given component and all its nested components.
		 */
		private void addML(Component c, MouseListener mouseListener) {
			// Nested components that receive the mouse events themselves would otherwise never
			// notify this listener, so it is added to every descendant.
			c.addMouseListener(mouseListener);
			if (c instanceof JComponent) {
				JComponent jc = (JComponent) c;
				Component[] nested = jc.getComponents();
				for (Component element : nested) {
					addML(element, mouseListener);
				}
			}
		}

		/**
		 * Remove the mouse listener from the given component and all its nested components.
		 */
		private void removeML(Component c, MouseListener mouseListener) {
			c.removeMouseListener(mouseListener);
			if (c instanceof JComponent) {
				JComponent jc = (JComponent) c;
				Component[] nested = jc.getComponents();
				for (Component element : nested) {
					removeML(element, mouseListener);
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable#addPublicParameterMouseListener(java.awt.event.MouseListener)
		 */
		@Override
		protected void addPublicParameterMouseListener(MouseListener mouseListener) {
			// The base class handles its own registration first, then the listener is added to all
			// nested children.
			super.addPublicParameterMouseListener(mouseListener);
			Component[] nested = getComponent().getComponents();
			for (Component element : nested) {
				addML(element, mouseListener);
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable#removePublicParameterMouseListener(java.awt.event.MouseListener)
		 */
		@Override
		protected void removePublicParameterMouseListener(MouseListener mouseListener) {
			// Removal mirrors addPublicParameterMouseListener in reverse order: the children
			// first, then the base class.
			Component[] nested = getComponent().getComponents();
			for (Component element : nested) {
				removeML(element, mouseListener);
			}
			super.removePublicParameterMouseListener(mouseListener);
		}

		/**
		 * Get the option name.
		 * @return The Option name.
		 */
		public String getOptionName() {
			return ((TGC_TDateSelector) getComponent()).getOptionName();
		}

		/**
		 * Get the public parameter model.
		 * @return the public parameter model.
		 */
		public TGFS_TPublicParametersModel getPublicParametersModel() {
			TGC_TDateSelector component = (TGC_TDateSelector) getComponent();
			return component.getOptionsModel() == null ? null : component.getOptionsModel().getPublicParametersModel();
		}

		/**
		 * Get the editor associated to this Publishable
		 * @return the editor.
		 */
		protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
			TGC_TDateSelector component = (TGC_TDateSelector) getComponent();
			TGF_IOptions componentModel = new TGF_TSimpleOptionsModel();
			// The editor works on a copy model that holds only this option, so edits do not reach
			// the component's model until they are committed.
			componentModel.setOption(getOptionName(), component.iModel.getOption(getOptionName()));
			TGC_TDateSelector editor = component.createEditorComponent(componentModel, getOptionName());
			editor.update();
			return new Editor(editor);
		}
	}

	/**
	 * Editor for the public parameter value of a TGC_TDateSelector.
	 */
	private static class Editor extends TGFS_TAbstractPublishableEditor {
		public Editor(TGC_TDateSelector component) {
			super(component);
		}

		protected Object launch() {
			TGC_TDateSelector component = (TGC_TDateSelector) getEditorComponent();
			try {
				// If storing the date fails, the stack trace is printed and the value already in
				// the copy model is returned.
				component.launch();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return component.getOptionsModel().getOption(component.getOptionName());
		}

		protected void update(Object value) {
			TGC_TDateSelector component = (TGC_TDateSelector) getEditorComponent();
			// The model is set before update(), because update() reads the date back from the
			// model.
			component.getOptionsModel().setOption(component.getOptionName(), value);
			component.update();
		}
	}
}
