/*
 * Shows one option as a check box plus a toggle button that opens a smart name selection dialog.
 * The option holds "true", "false" (in any case) or a smart name model string, and update() turns
 * that value into the check box state, the smart name label and the button's selection and
 * tooltip. Clicking the check box writes "true" or "false", the dialog writes the chosen smart
 * name, and both then call update(). A nested publishable exposes the option as a popup parameter
 * with the values true and false, and the context menu is rebuilt each time it is shown.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TToggleButton;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ISmartNameEditor;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TDlg;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TLabel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TCopyParameterValueAction;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TEditSmartNameAction;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParameterPopupMenuChangeHandler;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class TGC_TTemplateCheckBox extends BG_TLineBox
{
	private TGF_IOptions iModel;
	private String iOptionName;
	private SN_TModel iSNModel;
	private SN_ISmartNameEditor iSNEditor;
	private Publishable iPublishable;
	/**
	 * Values offered when the option is published; both the stored values and their display texts
	 * come from this array.
	 */
	private String [] iValues;
	
	private BG_TCheckBox iCheckBox;
	private BG_TToggleButton iSmartnameButton;
	/**
	 * Shows the smart name text when the option holds one, and is cleared for plain true or false.
	 */
	private SN_TLabel iSmartNameLabel;
	
	public TGC_TTemplateCheckBox(TGF_IOptions aModel, String aOptionName, String aDisplayName, SN_TModel aSNModel)
	{
		super();
		
		iModel = aModel;
		iOptionName = aOptionName;
		iSNModel = aSNModel;
		iValues = new String[]{"true", "false"};
		iPublishable = new Publishable(this);
		
		iCheckBox = new BG_TCheckBox(aDisplayName);
		iCheckBox.setOpaque(false);
		iCheckBox.setInheritsPopupMenu(true);
		
		iSmartnameButton = new BG_TToggleButton(BG_TImageIcon.LoadImageFor("smartname_button_template"));
		
		if (BG_TSystem.MAC_OS_X)
		{
			iSmartnameButton.putClientProperty("JButton.buttonType", "segmented");
			iSmartnameButton.putClientProperty("JButton.segmentPosition", "only");
			iSmartnameButton.setMargin(new Insets(0, -5, 0, -5));
		} else
		{
			// The margin is reset first so the button's preferred height is measured without
			// padding. The padding then centres it against a text field, e.g. heights 22 and 16
			// give (22 - 16 + 1) / 2 = 3 pixels on every side.
			iSmartnameButton.setMargin(new Insets(0, 0, 0, 0));
			int vTop = (new JTextField().getPreferredSize().height - iSmartnameButton.getPreferredSize().height + 1) / 2;
			iSmartnameButton.setMargin(new Insets(vTop, vTop, vTop, vTop));
		}
		
		iSmartnameButton.setOpaque(false);
		iSmartnameButton.setFocusable(false);
		iSmartnameButton.setInheritsPopupMenu(true);
		
		JToolBar vToolBar = new JToolBar();
		vToolBar.setOpaque(false);
		vToolBar.setFloatable(false);
		vToolBar.setRollover(true);
		vToolBar.setFocusable(false);
		vToolBar.setBorder(BorderFactory.createEmptyBorder());
		vToolBar.add(iSmartnameButton);
		vToolBar.setInheritsPopupMenu(true);
		
		if (BG_TSystem.MAC_OS_X)
		{
			vToolBar.setBorder(BorderFactory.createEmptyBorder(-2, -2, -2, 0));
		}
		
		iSmartNameLabel = new SN_TLabel(iSNModel);
		iSmartNameLabel.setOpaque(false);
		iSmartNameLabel.setInheritsPopupMenu(true);
		iSmartNameLabel.setMinimumWidth(0);
		iSmartNameLabel.setAutoCreateDefaultToolTipText(true);

		add(iCheckBox);
		add(Box.createHorizontalStrut(BG_TSystem.MAC_OS_X ? 0 : 2));
		add(vToolBar);

		iCheckBox.addActionListener(new CheckBoxActionHandler());
		iSmartnameButton.addActionListener(new ShowTemplateDialogAction());
		this.addPropertyChangeListener(new TGFS_TPublicParameterPopupMenuChangeHandler(iPublishable));
		
		setComponentPopupMenu(new ComponentPopupMenu());
		
		setDisplayName(aDisplayName);
		
		// Ctrl+Space on the check box opens the template dialog.
		iCheckBox.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_MASK), "showTemplateDialog");
		iCheckBox.getActionMap().put("showTemplateDialog", new ShowTemplateDialogAction());
		
		// Without a smart name editor, the context menu leaves out the edit smart name entry.
		setSmartNameEditor(SN_TDlg.getDefaultEditor());
	}
	
	public void setMultiLineToolTipText(String aTip)
	{
		// Each line break becomes <br> inside an HTML tooltip, e.g. "a\nb" becomes
		// "<html>a<br>b</html>". Trailing line breaks are dropped by split, so "a\n" gives
		// "<html>a</html>".
		String[] vLines = aTip.split("\n");
		StringBuilder vToolTip = new StringBuilder();
		
		vToolTip.append("<html>");
		for (int vI = 0; vI < vLines.length - 1; ++vI)
		{
			vToolTip.append(vLines[vI]).append("<br>");
		}
		vToolTip.append(vLines[vLines.length - 1]);
		vToolTip.append("</html>");
		
		aTip = vToolTip.toString();

		iCheckBox.setToolTipText(aTip);
	}

	public void update()
	{
		// Values that are not Strings, including null, leave every sub-component as it is.
		Object vOption = iModel.getOption(iOptionName);
		
		if(vOption instanceof String)
		{
			String vOptStr = (String)vOption;
			if (vOptStr.equalsIgnoreCase("true"))
			{
				iSmartNameLabel.setText("");
				iCheckBox.setSelected(true);
				iSmartnameButton.setToolTipText(null);
				iSmartnameButton.setSelected(false);
			}
			else if (vOptStr.equalsIgnoreCase("false"))
			{
				iSmartNameLabel.setText("");
				iCheckBox.setSelected(false);
				iSmartnameButton.setToolTipText(null);
				iSmartnameButton.setSelected(false);
			}
			else
			{
				// Any other text counts as a smart name: the check box is cleared and the button
				// stays selected. The button's tooltip uses the matching smart name's GUI string,
				// or the raw text when the model has no match.
				iSmartNameLabel.setText(vOptStr);
				iCheckBox.setSelected(false);
				SmartName vSN = getSmartNameOf(vOptStr);
				String vTip = vSN != null ? vSN.getGUIString() : vOptStr;
				
				iSmartnameButton.setToolTipText(vTip);
				iSmartnameButton.setSelected(true);
			}
		}
	}
	
	public int getIconWidth()
	{
		return iCheckBox.getLeftTextMargin();
	}
	
	public void setEnabled(boolean aEnabled)
	{
		iCheckBox.setEnabled(aEnabled);
		iSmartnameButton.setEnabled(aEnabled);
		iSmartNameLabel.setEnabled(aEnabled);
		super.setEnabled(aEnabled);
	}
	
	@Override
	public void setFocusable(boolean focusable)
	{
		iCheckBox.setFocusable(focusable);
		super.setFocusable(focusable);
	}
	
	public void setDisplayName(String aDisplayName)
	{
		iPublishable.setDisplayName(aDisplayName);
	}

	private void setSmartNameEditor(SN_ISmartNameEditor aSNEditor)
	{
		iSNEditor = aSNEditor;
	}
	
	private void showTemplateDialog()
	{
		// The value read before the dialog opens is written back if nothing is selected.
		Object vOption = iModel.getOption(iOptionName);
		Window vOwner = SwingUtilities.getWindowAncestor(this);
		
		SN_TDlg vDlg = new SN_TDlg(vOwner, true, iSNModel);
		
		vDlg.pack();
		vDlg.setLocationRelativeTo(null);
		vDlg.setTitle(Loc.translate("tgc.title.selectsmartname"));
		vDlg.getYesButton().setText(Loc.translate("applications.caption.SELECT"));

        // Preselects the current smart name in the dialog only when the stored string contains
        // templates and matches an entry of the smart name model.
        if(vOption instanceof String && SmartName.ContainsTemplates((String)vOption))
        {
			SmartName vSN = getSmartNameOf((String)vOption);
        	if (vSN != null)
		       	 iSNModel.SelectSN(vSN);
        }
        
        vDlg.setVisible(true);
        
		
		if (vDlg.getOption().equals(BG_TOptionPane.Option.YES))
		{
			// Something was selected
			String vValue = vDlg.getSmartName().getModelString();
			// Stores the smart name's model string, the same form that update() and
			// getSmartNameOf() compare against.
			iModel.setOption(iOptionName, vValue);
		} else
		{
			// Nothing was selected or selection was canceled
			iModel.setOption(iOptionName, vOption);
		}
		// Re-derives the check box, label and button state from the stored value after the dialog
		// closes.
		update();
	}

	/**
	 * Linear search of the smart name model that compares model strings without regard to case and
	 * skips null entries; it returns the first match or null.
	 */
	private SmartName getSmartNameOf(String aSNText)
	{
		SmartName vSmartName = null;
		Vector<SmartName> vSmartNameList = (Vector<SmartName>)(Vector)iSNModel.GetSmartNames();

		for (SmartName vSN: vSmartNameList)
		{
			if (vSN != null && aSNText.equalsIgnoreCase(vSN.getModelString()))
			{
				vSmartName = vSN;
				break;
			}
		}
		return vSmartName;
	}


	private class ShowTemplateDialogAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent aE)
		{
			showTemplateDialog();
		}
	}
	
	private String getOptionName()
	{
		return iOptionName;
	}

	private TGF_IOptions getOptionsModel()
	{
		return iModel;
	}

	private AT_ITypeInfo getTypeInfo()
	{
		Vector<String>vValueList = new Vector<String>(Arrays.asList(iValues));
		Vector<String>vDisplayList = new Vector<String>(Arrays.asList(iValues));

		AT_TPopupType vType = new AT_TPopupType(vValueList, vDisplayList);
		// The published type offers true and false with identical value and display lists and is
		// marked smart.
		vType.setSmart(true);
		return vType;
	}
	
	private class CheckBoxActionHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent aE)
		{
			// Always writes "true" or "false", which replaces any smart name; update() then clears
			// the label and deselects the button.
			String vValue = iCheckBox.isSelected() ? "true" : "false";
			iModel.setOption(iOptionName, vValue);
			update();
		}
	}
	
	private static class Publishable extends TGFS_TAbstractPublishable
	{
		public Publishable(TGC_TTemplateCheckBox aComponent)
		{
			super(aComponent, true, false);
		}
		protected AT_ITypeInfo createTypeInfo()
		{
			return ((TGC_TTemplateCheckBox)getComponent()).getTypeInfo();
		}
		
		@Override
		public String getOptionName()
		{
			return ((TGC_TTemplateCheckBox)this.getComponent()).getOptionName();
		}
		
		public TGFS_TPublicParametersModel getPublicParametersModel()
		{
			TGC_TTemplateCheckBox vTemplateCheckBox = (TGC_TTemplateCheckBox)this
					.getComponent();
			// Yields null when the component has no options model.
			return vTemplateCheckBox.getOptionsModel() == null ? null
					: vTemplateCheckBox.getOptionsModel().getPublicParametersModel();
		}
		
		protected TGFS_TAbstractPublishableEditor getPublishableEditor()
		{
			TGC_TTemplateCheckBox vTemplateCheckBox = (TGC_TTemplateCheckBox)getComponent();
			
			// The editor gets a new check box on a separate options model seeded with the current
			// value, with the same label text and smart name model.
			TGF_IOptions vModel = new TGF_TSimpleOptionsModel();
			vModel.setOption(getOptionName(), vTemplateCheckBox.getOptionsModel().getOption(getOptionName()));
			
			TGC_TTemplateCheckBox vComponent = new TGC_TTemplateCheckBox(vModel, getOptionName(),  vTemplateCheckBox.iCheckBox.getText(), vTemplateCheckBox.iSNModel);
			
			return new PublishableEditor(vComponent);
		}
		
	}
	
	private class ComponentPopupMenu extends JPopupMenu
	{
		public void show(Component aInvoker, int aX, int aY)
		{
			// The menu is rebuilt on every show so it reflects the option's current value.
			this.removeAll();
			
			// The edit entry appears only when a smart name editor is set and the stored value
			// counts as a smart name value; the copy entry is always added.
			if (iSNEditor != null && TGFS_TEditSmartNameAction.isSmartNameValue(iModel, getOptionName()))
			{
				Window vWindow = SwingUtilities.getWindowAncestor(TGC_TTemplateCheckBox.this);
				
				AbstractAction vAction = new TGFS_TEditSmartNameAction(vWindow, iModel, getOptionName(), iSNModel, iSNEditor);
				this.add(vAction);
				this.addSeparator();
			}
			
			AbstractAction vAction = new TGFS_TCopyParameterValueAction(iModel, iOptionName);
			
			this.add(vAction);
			
			super.show(aInvoker, aX, aY);
		}
	}
	
	private static class PublishableEditor extends TGFS_TAbstractPublishableEditor
	{
		public PublishableEditor(TGC_TTemplateCheckBox aEditorComponent)
		{
			super(aEditorComponent);
		}
		
		private static final long serialVersionUID = 1L;

		/**
		 * Returns the value stored in the editor's own model without opening anything; the editor
		 * check box writes there when clicked or when its dialog closes.
		 */
		protected Object launch()
		{
			TGC_TTemplateCheckBox vTemplateCheckBox = (TGC_TTemplateCheckBox)this.getEditorComponent();
			return vTemplateCheckBox.getOptionsModel().getOption(vTemplateCheckBox.getOptionName());
		}
		
		protected void update(Object aModel)
		{
			TGC_TTemplateCheckBox vTemplateCheckBox = (TGC_TTemplateCheckBox)this.getEditorComponent();
			// Stores the value in the editor's model and refreshes the editor check box from it.
			vTemplateCheckBox.getOptionsModel().setOption(vTemplateCheckBox.getOptionName(), aModel);
			vTemplateCheckBox.update();
		}
	}

}
