/*
 * Renders and edits the output column of a route rule table, where each cell shows the name of the
 * output a rule leads to. Rendering reuses one cached combo box per rule that holds only that
 * rule's output name, and it registers the rule-changed listener once per rule, when that wrapper
 * is first made. A cell that is both focused and selected is switched into editing on a later
 * event-queue pass. Editing builds a fresh editable combo box listing the known output names and
 * writes the picked or typed name back to the rule from actionPerformed. Both combo boxes draw
 * their items with a label renderer that gives the error output its own icon.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.dorviza.wf.route.WFR_TRouteAttribute;
import com.dorviza.wf.route.WFR_TRouteRule;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class WFE_TRouteTableOutputCellRenderer extends AbstractCellEditor
					implements TableCellEditor, TableCellRenderer , ActionListener
{

	private static class RouteOutputComboBoxRenderer implements ListCellRenderer<String>
	{
		/**
		 * Both icons are loaded once for the class and shared by every renderer.
		 */
		private static final Icon ICON_OK_STATE = BG_TImageIcon.LoadImageFor("output_state_ok");
		private static final Icon ICON_ERROR_STATE = BG_TImageIcon.LoadImageFor("output_state_error");

		/**
		 * One label per distinct value string, reused on every paint; a null value is never cached
		 * and gets a fresh label with no icon.
		 */
		private Hashtable<Object, JLabel> mCache = new Hashtable<Object, JLabel>();

		public Component getListCellRendererComponent(JList<? extends String> inList, String inValue, int inIndex,
															  boolean inSelected, boolean inCellHasFocus)
		{
			JLabel lLabel = inValue == null ? null : mCache.get(inValue);
			if ( lLabel == null )
			{
				lLabel = new JLabel(inValue);
				lLabel.setBorder(new EmptyBorder(1,2,1,1));
				// The font is copied from the list only when the label is first made; a cached
				// label keeps that font.
				lLabel.setFont(inList.getFont());
				if (inValue!=null)
				{
					// Each new label's value is compared with the translated error name, so only
					// that name gets the error icon and every other name gets the ok icon.
					if (inValue.equals(Loc.translate("route.outputs.error")))
					{
						lLabel.setIcon(ICON_ERROR_STATE);
					}
					else
					{
						lLabel.setIcon(ICON_OK_STATE);
					}
					lLabel.setText(inValue);
				}
				if (inValue != null)
					mCache.put(inValue, lLabel);
			}
			return lLabel;
		}
	}

	/**
	 * Holds the display-only combo box for one rule; it lists a single item, the rule's output
	 * name.
	 */
	private static class RouteOutputWrapper
	{
		private Box mBoxLayout;
		private BG_TComboBox<String> mOutputDropDown;
		private WFR_TRouteRule mRule;

		public RouteOutputWrapper(WFR_TRouteRule inRule)
		{
			mRule = inRule;
			
			String lOutputName = mRule.getOutputName();
			mOutputDropDown = new BG_TComboBox<String>();
			mOutputDropDown.setMinimumWidth(20);
			mOutputDropDown.addItem(lOutputName);
			mOutputDropDown.setSelectedItem(lOutputName);
			mOutputDropDown.setRenderer(new RouteOutputComboBoxRenderer());

			mBoxLayout = Box.createHorizontalBox();
			mBoxLayout.add(mOutputDropDown);
		}
		public Box getBox()
		{
			return mBoxLayout;
		}
		public void update()
		{
			String lOutputName = mRule.getOutputName();
			// Rebuilds the list only when the rule's output name differs from the shown item: with
			// "A" shown and the rule now on "B", the items are cleared and "B" is added.
			if ( mOutputDropDown.getSelectedItem().equals(lOutputName) == false )
			{
				mOutputDropDown.removeAllItems();
				mOutputDropDown.addItem(lOutputName);
			}
		}
	}

	/**
	 * Render wrappers by rule; the rule's listener is registered only on the miss that creates an
	 * entry, so later paints do not add it again.
	 */
	private Hashtable<WFR_TRouteRule, RouteOutputWrapper> mRenderCache = new Hashtable<WFR_TRouteRule, RouteOutputWrapper>();
	private WFR_TRouteAttribute 						   mAttribute;
	/**
	 * Rule and combo box of the current edit, replaced on each getTableCellEditorComponent call
	 * and read by actionPerformed and getCellEditorValue.
	 */
	private WFR_TRouteRule								   mRule;
	private BG_TComboBox<String>								   mOutputBox;
	private WFR_TRouteRule.WFR_TRouteRuleChanged					   mListener;

	public WFE_TRouteTableOutputCellRenderer(WFR_TRouteAttribute inAttribute, WFR_TRouteRule.WFR_TRouteRuleChanged inRuleChangedListener)
	{
		mAttribute = inAttribute;
		mListener  = inRuleChangedListener;
	}
	// -------------------------------------------------------------------------
    public Component getTableCellRendererComponent(JTable inTable, Object inValue, boolean inSelected,
													   boolean inHasFocus, final int inRow, final int inColumn)
    {
		// A non-rule value is logged to standard output and gets no component.
		if ( inValue instanceof WFR_TRouteRule == false)
		{
			System.out.println("WFE_TRouteTableCellRenderer: We expect rules as values!");
			return null;
		}

		WFR_TRouteRule lRule 	  = (WFR_TRouteRule) inValue;
		RouteOutputWrapper lWrapper = mRenderCache.get(lRule);
		if ( lWrapper == null )
		{
			lWrapper = new RouteOutputWrapper(lRule);
			lRule.registerListener(mListener);
			mRenderCache.put(lRule, lWrapper);
		}
		else
		{
			lWrapper.update();
		}

		Box lRuleBox = lWrapper.getBox();
		WFE_TRouteTableRuleCellRenderer.decorateForRendering(lRuleBox, inTable, inSelected, inHasFocus);

		final JTable lTable = inTable;
		// Deferred so that editing starts after this paint has finished, not from inside the
		// renderer call.
		if ( inHasFocus && inSelected )
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					lTable.editCellAt(inRow, inColumn);
				}
			});
		}
		return lRuleBox;
    }
    // -------------------------------------------------------------------------
	public Component getTableCellEditorComponent(JTable inTable, Object inRule, boolean isSelected, int inRow, int inColumn)
	{
		if ( inRule instanceof WFR_TRouteRule == false )
		{
			System.out.println("WFE_TRouteTableCellRenderer: We expect rules as values!");
			return null;
		}
		
		mRule = (WFR_TRouteRule) inRule;
		String lOutputName = mRule.getOutputName();
		mOutputBox = new BG_TComboBox<String>();
		mOutputBox.setMinimumWidth(20);
		mOutputBox.removeAllItems();

		// Lists each distinct output name of the attribute's rules in rule order and skips the
		// error name, which is added once at the end; rules going to "A", "B", "A" and the error
		// output give A, B, error.
		for (int idx=0; idx< mAttribute.getRulesCount(); idx++)
		{
			if (!contains(mOutputBox.getModel(),mAttribute.getRule(idx).getOutputName()) &&
				!(mAttribute.getRule(idx).getOutputName().equals(Loc.translate("route.outputs.error"))))
			{
				mOutputBox.addItem(mAttribute.getRule(idx).getOutputName());
			}
		}
		mOutputBox.addItem(Loc.translate("route.outputs.error"));
		// Editable, so a new output name can be typed as well as picked from the existing ones.
		mOutputBox.setEditable(true);
		mOutputBox.setSelectedItem(lOutputName);
		mOutputBox.setRenderer(new RouteOutputComboBoxRenderer());
		// The listener is added after the initial selection, so setting that item does not write
		// to the rule.
		mOutputBox.addActionListener(this);
        
		Box lOutput = Box.createHorizontalBox();
		lOutput.add(mOutputBox);
		WFE_TRouteTableRuleCellRenderer.decorateForRendering(lOutput,inTable,true,true);

	    // Once the editor is shown, this focuses its text field and selects the whole text by
	    // putting the caret at 0 and moving it to the end, so typing replaces the name.
	    SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				JTextField lTextComponent = (JTextField)mOutputBox.getEditor().getEditorComponent();
                lTextComponent.requestFocusInWindow();
				lTextComponent.setCaretPosition(0);
				if (lTextComponent.getText() != null)
				{
					lTextComponent.moveCaretPosition(lTextComponent.getText().length());
				}
			}
		});
		
		return lOutput;
	}
	public Object getCellEditorValue()
	{
		// Returns the rule object itself; actionPerformed has already stored the new name on it.
		return mRule;
	}
    public void actionPerformed(ActionEvent e)
	{
	    if ( mRule != null && e.getSource() == mOutputBox )
			mRule.setOutputName((String)mOutputBox.getSelectedItem());
    }
	/**
	 * Linear scan of the model using equals, which returns true on the first match and false if
	 * none is found.
	 */
	private boolean contains (ComboBoxModel<String> inComboBoxModel, Object inValue)
	{
		boolean lContains = false;

		for (int idx=0; idx < inComboBoxModel.getSize(); idx++)
		{
			Object lObject = inComboBoxModel.getElementAt(idx);
			if ( lObject.equals(inValue) )
				return true;

		}
		return lContains;
	}
}
