/*
 * Binds a smart-name text field (SN_TFormattedTextField) to one String option of a TGF_IOptions
 * model. Every change the field reports runs Save(), which commits the edit and writes the text
 * back, storing null as an empty string. update() goes the other way and loads the option into the
 * field. A supplied or default SN_TButton is registered with the field but never added to this
 * panel. The nested Publishable and Editor add public-parameter support, and the editor is a
 * second instance built over a copy of the current value that inherits this field's settings.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_IInsetable;
import com.ralletor.bg.core.server.ui.general.BG_TTextPaneScrollPane;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ITextFieldListener;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TButton;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TDlg;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TCopyParameterValueAction;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParameterPopupMenuChangeHandler;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseListener;
import java.text.Format;

import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class TGC_TFormattedTemplateTextField extends JPanel implements BG_IFreeable, BG_IInsetable
{

	/**
	 * Turns each change notification from the field straight into Save(), so the model follows
	 * every edit without an explicit commit by the caller.
	 */
	private class TemplateTextFieldListener implements SN_ITextFieldListener
	{

		@Override
		public void Change()
		{
			Save();
		}
	}

	private static class Publishable extends TGFS_TAbstractPublishable
	{
		private Publishable(TGC_TFormattedTemplateTextField component)
		{
			super(component, true, false);
		}

		@Override
		protected void addPublicParameterMouseListener(MouseListener l)
		{
			// The listener also goes on the smart-name button, which is not part of this panel's
			// layout.
			super.addPublicParameterMouseListener(l);
			((TGC_TFormattedTemplateTextField)getComponent()).iSNButton.addMouseListener(l);
		}

		@Override
		protected void removePublicParameterMouseListener(MouseListener l)
		{
			((TGC_TFormattedTemplateTextField)getComponent()).iSNButton.removeMouseListener(l);
			// Mirrors the add: the button registration is removed first, then the base
			// registration.
			super.removePublicParameterMouseListener(l);
		}

		@Override
		protected AT_ITypeInfo createTypeInfo()
		{
			// Reads iTypeInfo at call time, so the value last set through setTypeInfo decides the
			// published type.
			return ((TGC_TFormattedTemplateTextField)getComponent()).getTypeInfo();
		}

		@Override
		public String getOptionName()
		{
			return ((TGC_TFormattedTemplateTextField)getComponent()).getOptionName();
		}

		@Override
		public TGFS_TPublicParametersModel getPublicParametersModel()
		{
			TGC_TFormattedTemplateTextField c = (TGC_TFormattedTemplateTextField)getComponent();
			return c.getModel() == null ? null : c.getModel().getPublicParametersModel();
		}

		@Override
		protected TGFS_TAbstractPublishableEditor getPublishableEditor()
		{
			TGC_TFormattedTemplateTextField c = (TGC_TFormattedTemplateTextField)getComponent();
			TGF_IOptions iOptionsModel = new TGF_TSimpleOptionsModel();
			// The editor edits a separate TGF_TSimpleOptionsModel holding only the current value,
			// which keeps its edits out of this component's model.
			iOptionsModel.setOption(getOptionName(), c.iModel.getOption(getOptionName()));
			// createEditorComponent copies line mode, smart-name model, columns, format, URL
			// policy, illegal characters and type info; update() then shows the copied value.
			TGC_TFormattedTemplateTextField editor = c.createEditorComponent(iOptionsModel, getOptionName());
			editor.update();
			return new Editor(editor);
		}

	}

	private static class Editor extends TGFS_TAbstractPublishableEditor
	{

		public Editor(TGC_TFormattedTemplateTextField c)
		{
			super(c);
		}

		@Override
		protected Object launch()
		{
			TGC_TFormattedTemplateTextField c = (TGC_TFormattedTemplateTextField)getEditorComponent();
			// Save() first commits any text still being edited, so the returned option matches the
			// screen.
			c.Save();
			return c.iModel.getOption(c.getOptionName());
		}

		@Override
		protected void update(Object oValue)
		{
			TGC_TFormattedTemplateTextField c = (TGC_TFormattedTemplateTextField)getEditorComponent();
			// A null value is stored as an empty string, matching what Save() writes, before
			// update() redraws the field.
			if (oValue == null)
				oValue = "";
			c.getModel().setOption(c.getOptionName(), oValue);
			c.update();
		}

	}

	/**
	 * Set to SmartText in the constructor and replaceable through setTypeInfo.
	 */
	private AT_ITypeInfo iTypeInfo;
	private final SN_TFormattedTextField iFormattedTextField;
	private final boolean iOneLine;
	private final TGF_IOptions iModel;
	private final String iOption;
	private final SN_TButton iSNButton;
	private final SN_TModel iSNModel;
	/**
	 * Kept so BGFree can detach it; it is null after freeing.
	 */
	private TemplateTextFieldListener templateListener = null;
	private final Publishable iPublishable;
	private TGFS_TPublicParameterPopupMenuChangeHandler iPublicParameterPopupMenuChangeHandler;
	
	public TGC_TFormattedTemplateTextField(TGF_IOptions model, String optionName)
	{
		this(true, model, optionName);
	}

	public TGC_TFormattedTemplateTextField(TGF_IOptions model, String optionName, int cols)
	{
		this(true, model, optionName, cols);
	}

	public TGC_TFormattedTemplateTextField(TGF_IOptions model, String optionName, SN_TModel aSNModel)
	{
		this(true, model, optionName, aSNModel, 0);
	}

	public TGC_TFormattedTemplateTextField(TGF_IOptions model, String optionName, SN_TModel aSNModel, int cols)
	{
		this(true, model, optionName, aSNModel, cols);
	}

	public TGC_TFormattedTemplateTextField(TGF_IOptions model, String optionName, SN_TModel aSNModel,
										   SN_TButton aSNButton, int cols)
	{
		this(true, model, optionName, aSNModel, aSNButton, cols, 0);
	}

	public TGC_TFormattedTemplateTextField(boolean oneLine, TGF_IOptions model, String optionName)
	{
		this(oneLine, model, optionName, new SN_TModel(), 0);
	}

	public TGC_TFormattedTemplateTextField(boolean oneLine, TGF_IOptions model, String optionName, int cols)
	{
		this(oneLine, model, optionName, new SN_TModel(), cols);
	}

	public TGC_TFormattedTemplateTextField(boolean oneLine, TGF_IOptions model, String optionName, SN_TModel aSNModel,
										   int cols)
	{
		this(oneLine, model, optionName, aSNModel, new SN_TButton(aSNModel, false), cols, 0);
	}

	public TGC_TFormattedTemplateTextField(boolean oneLine, TGF_IOptions model, String optionName, SN_TModel aSNModel,
										   SN_TButton aSNButton)
	{
		this(oneLine, model, optionName, aSNModel, aSNButton, 0, 0);
	}

	/**
	 * The other constructors delegate to this one. The shorter forms default to one line, a new
	 * SN_TModel, a new SN_TButton for that model, 0 columns and 0 flags.
	 */
	public TGC_TFormattedTemplateTextField(boolean aOneLine, TGF_IOptions model, String optionName, SN_TModel aSNModel,
										   SN_TButton aSNButton, int cols, int flags)
	{
		this.setOpaque(false);
		iFormattedTextField = new SN_TFormattedTextField(aSNModel, aOneLine, true, null, cols, flags);
		BG_TTextPaneScrollPane lPane = iFormattedTextField.GetScrollPane();
		iOption = optionName;
		iSNModel = aSNModel;
		iOneLine = aOneLine;
		iModel = model;
		iSNButton = aSNButton;
		// Registration ties the button to this field, but the button itself is never added to this
		// panel.
		iSNButton.RegisterTextField(iFormattedTextField);

		templateListener = this.new TemplateTextFieldListener();
		iFormattedTextField.AddChangeListener(templateListener);

		this.setLayout(new GridBagLayout());
		GridBagConstraints lParams = new GridBagConstraints();
		lParams.fill = GridBagConstraints.NONE;
		lParams.gridx = 0;
		lParams.weightx = 1;
		lParams.gridy = 0;
		lParams.anchor = GridBagConstraints.WEST;
		// Multi-line fields fill the cell both ways and take the vertical weight, so they grow
		// with the panel, while one-line fields only stretch horizontally. The single cell is
		// anchored west with weightx 1, so extra width goes to the field.
		if (!aOneLine){
			lParams.weighty = 1;
			lParams.fill = GridBagConstraints.BOTH;
		}
		else
			lParams.fill = GridBagConstraints.HORIZONTAL;
		this.add(lPane, lParams);

		iTypeInfo = new AT_TSimpleType(AT_TSimpleType.Type.SmartText);
		iPublishable = new Publishable(this);
		// The popup handler listens to the field's property changes, and BGFree removes it again.
		iPublicParameterPopupMenuChangeHandler = new TGFS_TPublicParameterPopupMenuChangeHandler(iPublishable);
		iFormattedTextField.addPropertyChangeListener(iPublicParameterPopupMenuChangeHandler);
		// Adds a popup menu item whose action is built over this component's model and option key.
		iFormattedTextField.AddPopupMenuItem(new JMenuItem(new TGFS_TCopyParameterValueAction(iModel, iOption)), true);
		iFormattedTextField.setSmartNameEditor(SN_TDlg.getDefaultEditor());
	}

	public void setAllowEmpty(boolean allow)
	{
		iFormattedTextField.setAllowEmpty(allow);
	}

	public boolean getAllowEmpty()
	{
		return iFormattedTextField.getAllowEmpty();
	}

	public String getOptionName()
	{
		return iOption;
	}

	public TGF_IOptions getModel()
	{
		return iModel;
	}

	public AT_ITypeInfo getTypeInfo()
	{
		return iTypeInfo;
	}

	public void setTypeInfo(AT_ITypeInfo aTypeInfo)
	{
		iTypeInfo = aTypeInfo;
	}

	public boolean getAllowPublicParameterSupport()
	{
		return iPublishable.getAllowPublicParameterSupport();
	}

	public String getDisplayName()
	{
		return iPublishable.getDisplayName();
	}

	public void setAllowPublicParameterSupport(boolean allow)
	{
		iPublishable.setAllowPublicParameterSupport(allow);
	}

	public void setDisplayName(String displayName)
	{
		iPublishable.setDisplayName(displayName);
	}

	public void setFormat(Format format)
	{
		iFormattedTextField.setFormat(format);
	}

	public Format getFormat()
	{
		return iFormattedTextField.getFormat();
	}

	public void setColumns(int cols)
	{
		iFormattedTextField.setColumns(cols);
	}

	public void setPlaceholderText(String aText)
	{
		iFormattedTextField.setPlaceholderText(aText);
	}

	/**
	 * Both the field and the button follow the panel's enabled state, even though the button lives
	 * outside the panel.
	 */
	public void setEnabled(boolean aEnabled)
	{
		super.setEnabled(aEnabled);
		iFormattedTextField.setEnabled(aEnabled);
		iSNButton.setEnabled(aEnabled);
	}

	public void setToolTipText(String aText)
	{
		super.setToolTipText(aText);
		iFormattedTextField.setToolTipText(aText);
	}

	protected TGC_TFormattedTemplateTextField createEditorComponent(TGF_IOptions iOptionsModel, String oName)
	{
		// Exact-class check: a subclass must override this method, otherwise a RuntimeException is
		// thrown instead of a base-class editor being returned.
		if (getClass().equals(TGC_TFormattedTemplateTextField.class))
		{
			TGC_TFormattedTemplateTextField lField = new TGC_TFormattedTemplateTextField(iOneLine, iOptionsModel, oName,
					iSNModel, iFormattedTextField.getColumns());
			lField.setFormat(getFormat());
			lField.iFormattedTextField.setAllowURLPolicy(iFormattedTextField.getAllowURLPolicy());
			lField.iFormattedTextField.DefineIllegalCharacters(iFormattedTextField.getIllegalCharacters());
			lField.setTypeInfo(getTypeInfo());
			return lField;
		}
		else
		{
			throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". " +
					"Please override createEditorComponent() for " + getClass().getSimpleName());
		}
	}

	public void update()
	{
		// The option must hold a String or null; any other type makes the cast throw
		// ClassCastException.
		String lValue = (String)iModel.getOption(iOption);
		iFormattedTextField.setValue(lValue);
	}

	/**
	 * Shows aValue in the field only; the model is written when Save() runs.
	 */
	public void update(String aValue)
	{
		iFormattedTextField.setValue(aValue);
	}

	public void Save()
	{
		// Commits first so getValue returns the text as typed, not the last committed value.
		iFormattedTextField.commitEdit();
		String s = (String)iFormattedTextField.getValue();
		// Null is stored as an empty string, so the model never receives null from here.
		if (s == null)
			s = "";
		iModel.setOption(iOption, s);
	}

	/**
	 * Margins, baseline and resize behaviour all come from the inner scroll pane, so
	 * baseline-aligning layouts line this panel up by the text it shows.
	 */
	public Insets getInsetableMarginInsets()
	{
		return iFormattedTextField.getScrollPane().getInsetableMarginInsets();
	}

	public int getBaseline(int width, int height)
	{
		return iFormattedTextField.getScrollPane().getBaseline(width, height);
	}

	public Component.BaselineResizeBehavior getBaselineResizeBehavior()
	{
		return iFormattedTextField.getScrollPane().getBaselineResizeBehavior();
	}

	@Override
	public void BGFree()
	{
		// Detaches the change and property listeners added in the constructor, then deactivates
		// the publishable.
		if (templateListener != null)
			iFormattedTextField.RemoveChangeListener(templateListener);
		templateListener = null;

		iFormattedTextField.removePropertyChangeListener(iPublicParameterPopupMenuChangeHandler);
		
		iPublishable.deactivate(false);
	}

	/**
	 * Exposes the inner field itself, so callers can change settings this class does not wrap.
	 */
	public SN_TFormattedTextField getFormattedTextField()
	{
		return iFormattedTextField;
	}
	
}
