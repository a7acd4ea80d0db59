/*
 * Swing panel for editing a list of (column, pattern) rules kept in the list model of a
 * PL_TADFilterModel. The New, Modify and Delete buttons share one action listener. That listener
 * opens a modal dialog, which returns a two-element Vector of column key and pattern text, or null
 * on Cancel. The listener then adds, replaces or removes the rule in the model. A selection
 * listener keeps Modify and Delete in step with the selected row. One dialog is held statically
 * for all instances, created on first use, and its column choices are reloaded by Rebuild.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs.filters;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_ECouldNotSave;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_IFilterPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Advanced filter panel for column values
 */
public class PL_TADFilter extends FE_IFilterPanel
{
	private static String			sNewRule						= Loc.translate("pilot2.advancedfilter.title.newrule");
	private static String			sModifyRule						= Loc.translate("pilot2.advancedfilter.title.modifyrule");
	/**
	 * Shared by every panel of this class; GetAdvancedDialog creates it once, using the window and
	 * column list of whichever panel first needs it.
	 */
	private static AdvancedDialog	sAdvancedDialog					= null;
	private JList					iLPatterns;
	private JButton					iBNew, iBModify, iBDelete;
	private LSL						iLSL							= null;
	private AL						iAL								= null;
	
	public PL_TADFilter(final PL_TADFilterModel aModel)
	{
		super(aModel, "filter");
	}
	
	public void Build()
	{
		this.iLPatterns = new JList();
		// The JList shows the model's formatted text for each rule, while this panel reads the raw
		// (column, pattern) Vectors through getSplitElementAt.
		this.iLPatterns.setModel(((PL_TADFilterModel) this.iModel).GetListModel());
		this.iLSL = new LSL();
		this.iLPatterns.addListSelectionListener(this.iLSL);
		final JScrollPane pane = new JScrollPane(this.iLPatterns);
		final JLabel label = new JLabel(Loc.translate("pilot2.advancedfilter.caption.showitems"));
		this.iBNew = new JButton(Loc.translate("pilot2.advancedfilter.button.new"));
		this.iAL = new AL();
		this.iBNew.addActionListener(this.iAL);
		this.iBModify = new JButton(Loc.translate("pilot2.advancedfilter.button.modify"));
		this.iBModify.addActionListener(this.iAL);
		// Modify and Delete start disabled because nothing is selected yet; LSL enables them once
		// a row is selected.
		this.iBModify.setEnabled(false);
		this.iBDelete = new JButton(Loc.translate("pilot2.advancedfilter.button.delete"));
		this.iBDelete.addActionListener(this.iAL);
		this.iBDelete.setEnabled(false);
		final JPanel panel = new JPanel(new GridLayout(3, 1, 5, 5));
		panel.add(this.iBNew);
		panel.add(this.iBModify);
		panel.add(this.iBDelete);
		this.setLayout(new GridBagLayout());
		final GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(2, 5, 2, 5);
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.weightx = 1.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		this.add(label, constraints);
		constraints.gridy = 1;
		constraints.weighty = 1.0;
		constraints.fill = GridBagConstraints.BOTH;
		this.add(pane, constraints);
		// The button column sits at gridx 1 in the list's row, with no weight or fill, so the
		// buttons keep their size while the list takes the extra space.
		constraints.weighty = 0;
		constraints.weightx = 0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.gridx = 1;
		this.add(panel, constraints);
	}
	
	public void Rebuild()
	{
		// Pushes the model's current column keys into the shared dialog, creating the dialog first
		// if needed.
		this.GetAdvancedDialog().setColumns((String[]) this.iModel.GetSelectionData());
	}
	
	public void Refresh()
	{}
	
	/**
	 * All three buttons change together regardless of selection; with no row selected, Modify and
	 * Delete reach the warning branch in AL.
	 */
	public void SetEditable(boolean aFlag)
	{
		this.iBNew.setEnabled(aFlag);
		this.iBModify.setEnabled(aFlag);
		this.iBDelete.setEnabled(aFlag);
	}
	
	public void Save() throws FE_ECouldNotSave
	{}
	
	private class AL implements ActionListener
	{
		/**
		 * One AL instance serves all three buttons, so the event source decides the action.
		 */
		public void actionPerformed(final ActionEvent aEvent)
		{
			final Object source = aEvent.getSource();
			if(source == PL_TADFilter.this.iBNew)
			{
				// A null initial value makes the dialog select the first column and clear the
				// pattern; a null result means the user cancelled.
				final Vector vct = PL_TADFilter.this.GetAdvancedDialog().showDialog(PL_TADFilter.this, null, PL_TADFilter.sNewRule);
				if(vct != null)
				{
					((PL_TADFilterModel) PL_TADFilter.this.iModel).AddToListModel(vct);
					PL_TADFilter.this.iLPatterns.setSelectedValue(vct, true);
				}
			}
			else if(source == PL_TADFilter.this.iBModify)
			{
				final int position = PL_TADFilter.this.iLPatterns.getSelectedIndex();
				// getSelectedIndex returns -1 when nothing is selected, so this range check routes
				// that case to the warning.
				if(position >= 0 && position < ((PL_TADFilterModel) PL_TADFilter.this.iModel).GetListModel().getSize())
				{
					// The raw Vector from getSplitElementAt is passed, not the display text, so
					// the dialog can preselect the column by its key and refill the pattern.
					final Vector vct = PL_TADFilter.this.GetAdvancedDialog().showDialog(PL_TADFilter.this,
							((PL_TADFilterModel) PL_TADFilter.this.iModel).GetListModel().getSplitElementAt(position), PL_TADFilter.sModifyRule);
					if(vct != null)
						((PL_TADFilterModel) PL_TADFilter.this.iModel).GetListModel().setElementAt(vct, position);
				}
				else
				{
					Msg.warning(PL_TADFilter.this, Loc.translate("pilot2.advancedfilter.warning.select"));
				}
			}
			else if(source == PL_TADFilter.this.iBDelete)
			{
				final int position = PL_TADFilter.this.iLPatterns.getSelectedIndex();
				if(position >= 0 && position < ((PL_TADFilterModel) PL_TADFilter.this.iModel).GetListModel().getSize())
				{
					((PL_TADFilterModel) PL_TADFilter.this.iModel).GetListModel().removeElementAt(position);
				}
				else
				{
					Msg.warning(PL_TADFilter.this, Loc.translate("pilot2.advancedfilter.warning.select"));
				}
				// After a delete, selecting row 0 fires LSL, which re-enables the buttons; an
				// empty list fires no selection, so the buttons are disabled here directly.
				if(((PL_TADFilterModel) PL_TADFilter.this.iModel).GetListModel().getSize() > 0)
				{
					PL_TADFilter.this.iLPatterns.setSelectedIndex(0);
				}
				else
				{
					PL_TADFilter.this.iBDelete.setEnabled(false);
					PL_TADFilter.this.iBModify.setEnabled(false);
				}
			}
		}
	}
	
	private class LSL implements ListSelectionListener
	{
		public void valueChanged(final ListSelectionEvent aEvent)
		{
			if(aEvent.getSource() == PL_TADFilter.this.iLPatterns)
			{
				final int position = PL_TADFilter.this.iLPatterns.getSelectedIndex();
				// Example: with three rules and row 2 selected, 0 <= 2 < 3 enables all buttons;
				// clearing the selection gives -1, which disables Modify and Delete and leaves New
				// as it was.
				if(0 <= position && position < PL_TADFilter.this.iLPatterns.getModel().getSize())
				{
					PL_TADFilter.this.iBNew.setEnabled(true);
					PL_TADFilter.this.iBModify.setEnabled(true);
					PL_TADFilter.this.iBDelete.setEnabled(true);
				}
				else
				{
					PL_TADFilter.this.iBModify.setEnabled(false);
					PL_TADFilter.this.iBDelete.setEnabled(false);
				}
			}
		}
	}
	
	private class AdvancedDialog extends JDialog
	{
		
		private JComboBox	iCBColumns;
		private JTextField	iTFPattern;
		/**
		 * Result of the dialog: showDialog sets it to the initial value, OK replaces it with a new
		 * pair, and Cancel sets it to null.
		 */
		private Vector		iValue			= null;
		/**
		 * Parallel to the combo items: entry i is the raw column key behind displayed label i.
		 */
		private Vector		iMappingColumns;
		
		private AdvancedDialog(final Dialog owner, final String[] aColumns)
		{
			// Modal, so setVisible(true) in showDialog blocks until OK or Cancel hides the dialog,
			// and showDialog can then return iValue directly.
			super(owner, true);
			final JButton cancel = new JButton(Loc.translate("pilot2.yesno.cancel"));
			final JButton ok = new JButton(Loc.translate("pilot2.yesno.ok"));
			cancel.addActionListener(new ActionListener()
			{
				public void actionPerformed(final ActionEvent aEvent)
				{
					AdvancedDialog.this.iValue = null;
					AdvancedDialog.this.setVisible(false);
				}
			});
			ok.addActionListener(new ActionListener()
			{
				public void actionPerformed(final ActionEvent aEvent)
				{
					AdvancedDialog.this.iValue = new Vector(2);
					final int position = AdvancedDialog.this.iCBColumns.getSelectedIndex();
					if(position >= 0 && position < AdvancedDialog.this.iCBColumns.getItemCount())
					{
						// Stores the raw column key, not the localized label, so rules stay
						// independent of the display language.
						AdvancedDialog.this.iValue.addElement(AdvancedDialog.this.iMappingColumns.elementAt(position));
						AdvancedDialog.this.iValue.addElement(AdvancedDialog.this.iTFPattern.getText());
						AdvancedDialog.this.setVisible(false);
					}
					else
					{
						// The dialog stays open so the user can pick a column before confirming.
						Msg.warning(PL_TADFilter.this, "Select a column");
					}
				}
			});
			// Pressing Enter in the dialog triggers OK.
			this.getRootPane().setDefaultButton(ok);
			this.iCBColumns = new JComboBox();
			this.setColumns(aColumns);
			final JLabel caption1 = new JLabel(Loc.translate("pilot2.advancedfilter.label.show"));
			final JLabel caption2 = new JLabel(Loc.translate("pilot2.advancedfilter.label.containing"));
			this.iTFPattern = new JTextField(30);
			final JPanel panel = new JPanel(new GridBagLayout());
			final GridBagConstraints constraints = new GridBagConstraints();
			constraints.insets = new Insets(2, 5, 2, 5);
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.fill = GridBagConstraints.NONE;
			constraints.anchor = GridBagConstraints.NORTHWEST;
			panel.add(caption1, constraints);
			constraints.gridy = 1;
			panel.add(caption2, constraints);
			constraints.gridx = 1;
			constraints.gridy = 0;
			panel.add(this.iCBColumns, constraints);
			constraints.gridy = 1;
			constraints.weightx = 1;
			constraints.weighty = 1;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			panel.add(this.iTFPattern, constraints);
			final JPanel buttons = new JPanel(new GridLayout(1, 2, 5, 5));
			buttons.add(ok);
			buttons.add(cancel);
			final Container container = this.getContentPane();
			container.setLayout(new GridBagLayout());
			final GridBagConstraints constraints2 = new GridBagConstraints();
			constraints2.insets = new Insets(5, 5, 5, 5);
			constraints2.gridx = 0;
			constraints2.gridy = 0;
			constraints2.weightx = 1;
			constraints2.weighty = 1;
			constraints2.fill = GridBagConstraints.BOTH;
			constraints2.anchor = GridBagConstraints.NORTHWEST;
			container.add(panel, constraints2);
			constraints2.gridy = 1;
			constraints2.weightx = 0;
			constraints2.weighty = 0;
			constraints2.fill = GridBagConstraints.NONE;
			constraints2.anchor = GridBagConstraints.CENTER;
			container.add(buttons, constraints2);
			this.pack();
		}
		
		/**
		 * Fixed 400 by 200 size, which pack in the constructor uses.
		 */
		public Dimension getPreferredSize()
		{
			return new Dimension(400, 200);
		}
		
		public Vector showDialog(final Component aCaller, final Vector aValue, final String aTitle)
		{
			this.setTitle(aTitle);
			this.setValue(aValue);
			// Seeding iValue with the input means that closing the window from its title bar,
			// which hides a JDialog by default, returns the original rule, or null for a new one.
			this.iValue = aValue;
			this.setLocationRelativeTo(aCaller);
			this.setVisible(true);
			return this.iValue;
		}
		
		private void setValue(final Vector aValue)
		{
			if(aValue != null)
			{
				// indexOf matches the stored key with equals; a key stored third in
				// iMappingColumns selects combo index 2.
				final int position = this.iMappingColumns.indexOf(aValue.elementAt(0));
				this.iCBColumns.setSelectedIndex(position);
				this.iTFPattern.setText((String) aValue.elementAt(1));
			}
			else
			{
				this.iCBColumns.setSelectedIndex(0);
				this.iTFPattern.setText("");
			}
		}
		
		public void setColumns(String[] aColumns)
		{
			// Cleared before refilling, so repeated Rebuild calls replace the entries instead of
			// appending to them.
			this.iCBColumns.removeAllItems();
			final String column = "pilot2.column.";
			this.iMappingColumns = new Vector(aColumns.length);
			for(int columns = 0; columns < aColumns.length; columns++)
			{
				final StringBuffer key = new StringBuffer(column);
				key.append(aColumns[columns]);
				// The label is looked up under "pilot2.column." plus the key. If the translation
				// comes back equal to that key, ignoring case, it counts as missing and the raw
				// column name is shown instead.
				final String caption = Loc.translate(key.toString());
				String label;
				if(caption.equalsIgnoreCase(key.toString()))
					label = aColumns[columns];
				else
					label = caption;
				this.iMappingColumns.addElement(aColumns[columns]);
				this.iCBColumns.addItem(label);
			}
		}
	}
	
	/**
	 * Climbs the parent chain until it reaches a Dialog; if the chain ends first, it falls back to
	 * JOptionPane's root frame.
	 */
	private static Window GetWindowForComponent(final Component aComponent)
	{
		if(aComponent == null)
			return JOptionPane.getRootFrame();
		else if(aComponent instanceof Dialog)
			return (Window) aComponent;
		else
			return GetWindowForComponent(aComponent.getParent());
	}
	
	/**
	 * Lazy creation. Later panels reuse the first dialog and must call Rebuild to load their own
	 * columns.
	 */
	private AdvancedDialog GetAdvancedDialog()
	{
		if(sAdvancedDialog == null)
		{
			final Window window = GetWindowForComponent(this);
			sAdvancedDialog = new AdvancedDialog((Dialog) window, (String[]) ((PL_TADFilterModel) this.iModel).GetSelectionData());
		}
		return sAdvancedDialog;
	}
}
