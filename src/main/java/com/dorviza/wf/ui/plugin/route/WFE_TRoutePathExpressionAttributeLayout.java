/*
 * Builds the Swing editor panel for a route attribute selected by a path expression and keeps that
 * attribute in step with the user's edits. drawPanel builds the panel once: a path text field with
 * an edit button, treat-as-numeric and case-sensitive checkboxes, and a rule table whose model
 * gets the attribute and the layout factory. The text field is created with this layout as its
 * options source under the name "pathexpression", the one name getOption and setOption answer,
 * while checkbox clicks reach actionPerformed and go straight to the attribute. getRuleLayout
 * hands out a numeric or string rule layout that matches the attribute's numeric flag, and
 * actionPerformed drops the cached one whenever that flag changes. The edit button opens an XPath,
 * XMP XPath or JSON path editor, chosen by the attribute's subtype.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ui.general.BG_ITextComponentEditor;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldPane;
import com.ralletor.bg.core.server.ui.general.BG_TTrackingHorizontalStrut;
import com.ralletor.bg.core.server.ui.tgc.TGC_TAbstractJsonPathEditor;
import com.ralletor.bg.core.server.ui.tgc.TGC_TAbstractXPathEditor;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.dorviza.wf.route.WFR_TRouteJsonPathExpressionAttribute;
import com.dorviza.wf.route.WFR_TRoutePathExpressionAttribute;
import com.dorviza.wf.route.WFR_TRouteXMPXPathExpressionAttribute;
import com.dorviza.wf.route.WFR_TRouteXPathExpressionAttribute;
import com.dorviza.wf.ui.plugin.model.WFE_TBSRouteTableModel;
import com.dorviza.wf.ui.plugin.param.WFE_TBSRouteTable;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The layout of a XPath or a XMPXPath/Json attribute. It's just a panel with a text field (for the path
 * expression), a case sensitive checkbox and a table for the rules.
 */

public class WFE_TRoutePathExpressionAttributeLayout implements WFE_IRouteAttributeLayout, ActionListener, TGF_IOptions
{
	/**
	 * Created by drawPanel on its first call and returned on every later call; it and the
	 * components below stay null until then.
	 */
	private JPanel 							mPanel;
	private TGC_TTextField				 		mPathExpression;
	private JCheckBox 						mCaseSensitive, mTreatAsNumeric;
	/**
	 * The attribute being edited; checkbox changes and setOption write to it directly, with no
	 * separate apply step.
	 */
	private WFR_TRoutePathExpressionAttribute 	mAttribute;
	/**
	 * Cached rule layout, built lazily by getRuleLayout and set back to null when the numeric flag
	 * changes, so the next call builds the matching kind.
	 */
	private WFE_IRouteRuleLayout 				mRuleLayout;
	/**
	 * Supplies the model whose inputs are offered to the path editors, and is passed on to the
	 * rule table model.
	 */
	private WFE_TRouteLayoutFactory			mLayoutFactory;


	public WFE_TRoutePathExpressionAttributeLayout(WFR_TRoutePathExpressionAttribute inAttribute, WFE_TRouteLayoutFactory inLayoutFactory)
	{
		mAttribute 	 = inAttribute;
		mLayoutFactory = inLayoutFactory;
	}
	// -------------------------------------------------------------------------
	public JPanel drawPanel()
	{
		if ( mPanel == null )
		{
			// The option name given here has to match the one checked in getOption and setOption,
			// or the field would read and write nothing.
			mPathExpression = new TGC_TTextField(this, "pathexpression");
			mPathExpression.setText(mAttribute.getPathExpression());

			JButton lEditButton = new JButton(new EditPathAction());
			lEditButton.setUI(new BG_TTextFieldButtonUI());

			BG_TTextFieldPane lTextPanel = new BG_TTextFieldPane(mPathExpression);
			lTextPanel.addButton(lEditButton);

			mCaseSensitive = new JCheckBox(Loc.translate("wfui.route.panel.casesensitive"), mAttribute.getCaseSensitiveCompare());
			mCaseSensitive.addActionListener(this);
			// Case sensitivity can be changed only while the attribute is not numeric;
			// actionPerformed keeps this in step when the numeric box is toggled.
			mCaseSensitive.setEnabled(!mAttribute.treatAsNumeric());

			mTreatAsNumeric = new JCheckBox(Loc.translate("wfui.route.panel.treatasnumeric"), mAttribute.treatAsNumeric());
			mTreatAsNumeric.addActionListener(this);

			// Starts empty, so an attribute of any other subtype still gets a label, just one with
			// no text.
			String lLabelName = "";
			if (mAttribute instanceof WFR_TRouteXPathExpressionAttribute)
			{
				lLabelName = Loc.translate("wfui.route.panel.label.xpath");
			}
			else if (mAttribute instanceof WFR_TRouteXMPXPathExpressionAttribute)
			{
				lLabelName = Loc.translate("wfui.route.panel.label.xmpxpath");
			}
			else if (mAttribute instanceof WFR_TRouteJsonPathExpressionAttribute)
			{
				lLabelName = Loc.translate("wfui.route.panel.label.jsonpath");
			}
			Box lPathExpressionBox = Box.createHorizontalBox();
			lPathExpressionBox.add(new JLabel(lLabelName));
			lPathExpressionBox.add(Box.createHorizontalStrut(5));
			lPathExpressionBox.add(lTextPanel);

			// Holds both checkboxes: numeric first, then the case-sensitive box between two glues,
			// with a zero-width strut built from each checkbox.
			Box lCaseSensitiveBox = Box.createHorizontalBox();
			lCaseSensitiveBox.add(mTreatAsNumeric);
			lCaseSensitiveBox.add(Box.createHorizontalGlue());
			lCaseSensitiveBox.add(new BG_TTrackingHorizontalStrut(mCaseSensitive,0));
			lCaseSensitiveBox.add(mCaseSensitive);
			lCaseSensitiveBox.add(Box.createHorizontalGlue());
			lCaseSensitiveBox.add(new BG_TTrackingHorizontalStrut(mTreatAsNumeric,0));

			JPanel lAttributePanel = new JPanel(new BorderLayout(0,4));
			lAttributePanel.setOpaque(false);
			lAttributePanel.add(lPathExpressionBox,BorderLayout.CENTER);

			JPanel lRuleTablePanel = new JPanel(new BorderLayout(0,10));
			lRuleTablePanel.setOpaque(false);
			lRuleTablePanel.add(lCaseSensitiveBox, BorderLayout.NORTH);
			lRuleTablePanel.add(new WFE_TBSRouteTable(new WFE_TBSRouteTableModel(mAttribute, mLayoutFactory)),
											 BorderLayout.CENTER);

			JPanel lAttributeRuleTablePanel = new JPanel(new BorderLayout(0,10));
			lAttributeRuleTablePanel.setOpaque(false);
			lAttributeRuleTablePanel.add(lRuleTablePanel, BorderLayout.CENTER);

			// The path row sits at the top, and the checkbox row with the rule table takes the
			// remaining space below it.
			mPanel = new JPanel(new BorderLayout(0,4));
			mPanel.setOpaque(false);
			mPanel.add(lAttributePanel, BorderLayout.NORTH);
			mPanel.add(lAttributeRuleTablePanel, BorderLayout.CENTER);
		}
		return mPanel;
	}
	// --------------------------------------------------------------------------
	public void actionPerformed(ActionEvent e)
	{
		// Events come only from the two checkboxes made in drawPanel, so this runs only after the
		// panel exists.
		if ( e.getSource() == mCaseSensitive )
		{
			mAttribute.setCaseSensitiveCompare(mCaseSensitive.isSelected());
		}
		else if ( e.getSource() == mTreatAsNumeric )
		{
			// Acts only on a real change, so an event that leaves the selection equal to the
			// attribute's flag does not discard the rule layout.
			if (mTreatAsNumeric.isSelected() != mAttribute.treatAsNumeric())
			{
				mAttribute.setTreatAsNumeric(mTreatAsNumeric.isSelected());

				mCaseSensitive.setEnabled(!mTreatAsNumeric.isSelected());

				// reset rule-editor, so that it can be created with the proper renderer or editor
				mRuleLayout = null;

				// mPanel cannot be null here, because the checkbox that fired this event was
				// created together with it.
				mPanel.repaint();
			}
		}
	}
	// --------------------------------------------------------------------------
	public WFE_IRouteRuleLayout getRuleLayout()
	{
        // The kind is fixed when the layout is built: a numeric attribute gets a numeric layout,
        // any other a string layout; it stays cached until actionPerformed clears it.
        if ( mRuleLayout == null )
		{
			if (mAttribute.treatAsNumeric())
				mRuleLayout = new WFE_TRouteNumericRuleLayout(null);
			else
				mRuleLayout = new WFE_TRouteStringRuleLayout();
		}
		return mRuleLayout;
	}
	// ---------------------------------------------------------------------------
	public Object getOption(String inOptionName)
	{
		// Only "pathexpression" is known; any other name gives null.
		if (inOptionName.equals("pathexpression"))
		{
			return mAttribute.getPathExpression();
		}
		return null;
	}
	// ---------------------------------------------------------------------------
	public TGFS_TPublicParametersModel getPublicParametersModel()
	{
		return null;
	}
	// --------------------------------------------------------------------------
	public Object setOption(String inOptionName, Object inValue)
	{
		if (inOptionName.equals("pathexpression"))
		{
			mAttribute.setPathExpression((String) inValue);
			// Returns the value read back from the attribute after storing it, not the argument
			// itself.
			return mAttribute.getPathExpression();
		}
		return null;
	}
	// --------------------------------------------------------------------------
	private class EditPathAction extends AbstractAction
	{
		public EditPathAction()
		{
			this.putValue(NAME,Loc.translate("applications.caption.EDIT"));
		}
		/**
		 * Offers the model's inputs to an editor picked by the attribute's subtype and opens it on
		 * the field's current text; for any other subtype the button does nothing.
		 */
		public void actionPerformed(ActionEvent e)
		{
			BG_TFileInfo[] lFileInfos = mLayoutFactory.getSWFTModel().getInputs();

			BG_ITextComponentEditor lEditor = null;
			if (mAttribute instanceof WFR_TRouteXPathExpressionAttribute)
			{
				lEditor = new XPathEditor(mPathExpression,lFileInfos);
			}
			else if (mAttribute instanceof WFR_TRouteXMPXPathExpressionAttribute)
			{
				lEditor = new XmpXPathEditor(mPathExpression,lFileInfos);
			}
			else if (mAttribute instanceof WFR_TRouteJsonPathExpressionAttribute)
			{
				lEditor = new JsonPathEditor(mPathExpression,lFileInfos);
			}
			if (lEditor != null)
			{
				String lCurrentPath = mPathExpression.getText();
				lEditor.edit(mPathExpression,lCurrentPath);
			}
		}
	}
	/**
	 * Each editor is bound to the text field's options model and option name; update refreshes the
	 * field and gives focus back to it.
	 */
	private static class XPathEditor extends TGC_TAbstractXPathEditor
	{
		private TGC_TTextField mTextField;

		public XPathEditor(TGC_TTextField inTextField, BG_TFileInfo[] inFileInfos)
		{
			super(inTextField.getOptionsModel(), inTextField.getOptionName(), null, 0);
			mTextField = inTextField;

			setInputs(inFileInfos);
		}
		protected void update()
		{
			mTextField.update();
			mTextField.requestFocusInWindow();
		}
	}
	private static class XmpXPathEditor extends TGC_TAbstractXPathEditor
	{
		private TGC_TTextField mTextField;

		public XmpXPathEditor(TGC_TTextField inTextField, BG_TFileInfo[] inFileInfos)
		{
			// Same as XPathEditor except for the last base-class argument, which is 1 instead of
			// 0.
			super(inTextField.getOptionsModel(), inTextField.getOptionName(), null, 1);
			mTextField = inTextField;

			setInputs(inFileInfos);
		}
		protected void update()
		{
			mTextField.update();
			mTextField.requestFocusInWindow();
		}
	}
	private static class JsonPathEditor extends TGC_TAbstractJsonPathEditor
	{
		private TGC_TTextField mTextField;

		public JsonPathEditor(TGC_TTextField inTextField, BG_TFileInfo[] inFileInfos)
		{
			// The JSON base editor takes only the options model and the option name.
			super(inTextField.getOptionsModel(), inTextField.getOptionName());
			mTextField = inTextField;

			setInputs(inFileInfos);
		}
		protected void update()
		{
			mTextField.update();
			mTextField.requestFocusInWindow();
		}
	}

}
