/*
 * Shows the rules of a QuickStep_TOptionsModel in a single-selection table and lets the user add,
 * modify or remove them through a QuickStep_TRulePanel dialog. The table reads rows from a
 * QuickStep_TRuleTableModel built on the options model, with custom renderers for the grid and
 * action columns. When the dialog is modal, its options are read right after show returns.
 * Otherwise the target row is stored in iEditRow, and ReadOptionsFromDialog applies the options
 * later. The panel is passed to the dialog as `this` for that callback.
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * <p>Description: mainpanel for the verification, </p>
 */
public class QuickStep_TVerificationPanel extends JPanel implements ActionListener
{
	private Vector iRules;
	private JTable   iTable;
	private QuickStep_TRuleTableModel iTModel;
	private JButton  iPlus;
	private JButton  iMinus;
	private JButton  iModify;
	private QuickStep_TOptionsModel iModel;
	private QuickStep_TRulePanel iDialog;
	/**
	 * Row that a non-modal dialog is editing; -1 means the dialog's options are appended as a new
	 * rule when ReadOptionsFromDialog runs.
	 */
	private int iEditRow;

	/**
	 * Cell renderer and editor for the action cell
	 */
	class QuickStep_TActionCell extends DefaultCellEditor implements TableCellRenderer
	{
		/**
		 * One label serves as both renderer and editor component; its text and icon come from the
		 * table model by row, so the cell value is never used.
		 */
		private JLabel field = new JLabel();

		public QuickStep_TActionCell()
		{
			// The JCheckBox only satisfies DefaultCellEditor's constructor; the component actually
			// returned is the label.
			super(new JCheckBox());
			field.setBorder(new EmptyBorder(new Insets(0, 2, 0, 0)));
		}

		/**
		 * Returning the same label when editing means the action cell shows its text instead of an
		 * input field.
		 */
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			field.setText(((QuickStep_TRuleTableModel)table.getModel()).getActionString(row));
			field.setIcon(((QuickStep_TRuleTableModel)table.getModel()).getActionIcon(row));
			return field;
		}


		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			field.setText(((QuickStep_TRuleTableModel)table.getModel()).getActionString(row));
			field.setIcon(((QuickStep_TRuleTableModel)table.getModel()).getActionIcon(row));
			return field;
		}

	}

	/**
	 * Constructor
	 */
	public QuickStep_TVerificationPanel(QuickStep_TOptionsModel model)
	{
		super();
		setLayout(new GridBagLayout());
		setBorder(new EmptyBorder(new Insets(3, 3, 3, 3)));
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx  = 0;
		c.gridy  = 0;
		c.weightx = 1.0d;
		// A width of 10 lets the scroll pane span the button cells below, which sit at gridx 0, 2
		// and 4.
		c.gridwidth = 10;
		c.weighty = 1.0d;
		c.fill    = GridBagConstraints.BOTH;

		iModel = model;
		iTModel = new QuickStep_TRuleTableModel(iModel);
		iTable  = new JTable(iTModel);

		iTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		//Formula controller for the entry objects
		QuickStep_TFormulaController formulaController= model.getFormulaController();
		// This field is built only to measure a height; its preferred height becomes the table row
		// height, so rows are tall enough for formula editors.
		QuickStep_TFormulaField	dummy = new QuickStep_TFormulaField(formulaController, model, "dummy", 20);
		dummy.setAllowPublicParameterSupport(false);

		//the renderer and editors for the cells
		QuickStep_TGridEditor lRenderer       = new QuickStep_TGridEditor(formulaController, false);
		QuickStep_TGridEditor lEditor         = new QuickStep_TGridEditor(formulaController, false);


		// Column 0 is the index, 1 the grid and 2 the action; every column gets the custom header
		// renderer.
		for (int i=0; i<iTModel.getColumnCount(); i++)
		{
			TableColumn colA = iTable.getColumnModel().getColumn(i);
			colA.setPreferredWidth(iTModel.getColumnWidth(i));

			//----- Grid column -----
			if(i == 1)
			{
				// Grid names
				colA.setCellRenderer(lRenderer);
				colA.setCellEditor(lEditor);
			}

			//----- Index column -----
			else if(i == 0)
			{
				colA.setMaxWidth(30);
			}

			//------ Action ----------
			else if(i == 2)
			{
				QuickStep_TActionCell act = new QuickStep_TActionCell();
				colA.setCellRenderer(act);
				colA.setCellEditor(act);
			}

			//------ setup the header renderer -------
			final int c1 = i;
			// The header text ignores the passed value and is re-read from the model's column name
			// through the captured index c1.
			colA.setHeaderRenderer(new DefaultTableCellRenderer()
			{
				public void setValue(Object value)
				{
					setText(Loc.translate(iTModel.getColumnName(c1)));
					setHorizontalAlignment(SwingConstants.CENTER);
					setBackground(SystemColor.controlHighlight);
					setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
				}
			});
		}

		iTable.setRowHeight(dummy.getPreferredSize().height);


		JScrollPane sp = new JScrollPane(iTable);
		add(sp, c);

		iPlus = new JButton(Loc.translate("quickstep.caption.addrule"));
		iPlus.addActionListener(this);
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 2;
		c.weightx   = 0d;
		c.weighty   = 0d;
		c.fill      = GridBagConstraints.HORIZONTAL;
		add(iPlus, c);

		iModify = new JButton(Loc.translate("quickstep.caption.modifyrule"));
		iModify.addActionListener(this);
		c.gridx = 2;
		c.gridy = 1;
		c.gridwidth = 2;
		c.weightx   = 0d;
		c.weighty   = 0d;
		c.fill      = GridBagConstraints.HORIZONTAL;
		add(iModify, c);

		iMinus = new JButton(Loc.translate("quickstep.caption.removerule"));
		iMinus.addActionListener(this);
		c.gridx = 4;
		// The remove button keeps the previous gridwidth and zero weights but does not stretch.
		c.fill      = GridBagConstraints.NONE;
		add(iMinus, c);

		// Both stay disabled until a row is selected; the selection listener below toggles them.
		iModify.setEnabled(false);
		iMinus.setEnabled(false);

		//create the dialog.
		Frame frame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, iPlus);
		iDialog = new QuickStep_TRulePanel(frame, iModel.getFormulaController());

		iTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
			public void valueChanged(ListSelectionEvent e)
			{
				ListSelectionModel lsm = (ListSelectionModel)e.getSource();
				iMinus.setEnabled(!lsm.isSelectionEmpty());
				iModify.setEnabled(!lsm.isSelectionEmpty());
			}
		});
	}

	/**
	 * Updates the panel to the model underneath
	 */
	public void update()
	{
		iTModel.update();
		// Firing after update makes the table reload every row from the refreshed model.
		iTModel.fireTableDataChanged();
	}

	public void launch()
	{
	}

	public void onTabClicked()
	{
	}


	/**
	 * Reads the options from the dialog and adds them as a new rule,
	 * or stores them in the edited row.
	 */
	public void ReadOptionsFromDialog()
	{
		Hashtable lOptions = iDialog.getOptions();
		// When getOptions returns null, no row is added or changed.
		if(lOptions != null)
		{
			if(iEditRow == -1)
				iTModel.addNewRuleLine(lOptions);
			else
				iTModel.setRuleLineAt(iEditRow, lOptions);
		}

	}


	
	
	/**
	 * To catch the action of the buttons
	 */
	public void actionPerformed(ActionEvent e)
	{
		// The row is read before clearSelection, which would make getSelectedRow return -1.
		int lRow = iTable.getSelectedRow();
		iTable.getSelectedColumn();
		try
		{
			// Clearing the selection also disables Modify and Remove through the selection
			// listener.
			iTable.getSelectionModel().clearSelection();
			if (e.getSource() == iPlus)
			{
				iDialog.show(null,this);
				// A modal show blocks until the dialog closes, so its options can be read at once;
				// otherwise iEditRow = -1 makes ReadOptionsFromDialog append a new rule.
				if(iDialog.isModal())
				{
					Hashtable lOptions = iDialog.getOptions();
					if(lOptions != null)
						iTModel.addNewRuleLine(lOptions);
				}
				else
					iEditRow = -1;
			}
			else
			if (e.getSource() == iMinus)
			{
				//close the dialog if it is opened
				if (iDialog.isVisible())
				{
					iDialog.setVisible(false);
				}
				
				// lRow was captured before the selection was cleared; the button is enabled only
				// while a row is selected.
				iTModel.removeRuleLineAt(lRow);
			}
			else
			if (e.getSource() == iModify)
			{
				QuickStep_TRuleModel rule = iTModel.getRuleAt(lRow);
				// The dialog edits a shallow copy of the rule's options, so the stored rule
				// changes only when setRuleLineAt writes the result back.
				iDialog.show((Hashtable)rule.getOptions().clone(),this);
				
				if(iDialog.isModal())
				{
					Hashtable lOptions = iDialog.getOptions();
					if(lOptions != null)
						iTModel.setRuleLineAt(lRow,lOptions);
				}
				else // keep this row
					iEditRow = lRow;
			}
		}
		catch(Exception except)
		{
			// Failures are only printed, and the table is still refreshed afterwards.
			except.printStackTrace();
		}
		iTModel.fireTableDataChanged();
	}
}
