/*
 * Provides an admin-level configuration plug-in that edits a list of printing methods: the
 * localized standard methods appear first and cannot be changed, and custom methods the user adds
 * or removes follow them. RecallConfigPanel reads the stored custom list from the config server
 * into the panel's table model. Consolidate writes the model's current custom list back through
 * AE_TPrintingMethods. Each of these two methods gets a proxy from Finder and cancels its
 * connection in a finally block. GetConfigPanel creates the panel on first use and BGFree drops
 * it. Standard rows are recognized by comparing against the localized list that the static
 * initializer builds once.
 */
package com.ralletor.bg.core.server.siteprefs.printingmethods;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;
import com.ralletor.bg.core.server.ui.general.BG_TAddRemovePane;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

public class CFS_TPrintingMethods
extends CFS_TDefaultDummyPlugIn
{
	private ConfigPanel            iPanel;

	/**
	 * Holds the localized standard names, built once when the class loads. Every "is standard"
	 * check compares against these translated strings, so a custom entry spelled exactly like a
	 * localized standard name is treated as standard.
	 */
	private static final List<String> STANDARD_PRINTING_METHODS;
	
	/**
	 * Both translation databases are registered before the list below is built, because its names
	 * are looked up from them. A registration failure is only printed, and the list is still built
	 * from whatever Loc.translate returns.
	 */
	static
	{
		try
	    {
	      Loc.addDatabase("cfsedt_printingmethods");
	      Loc.addDatabase("tgc");
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
		
		STANDARD_PRINTING_METHODS = Arrays.asList(getLocalizedStandardPrintingMethods());
	}

	/**
	 * Translates each English standard name under the "tgc.printingmethod." key prefix, giving an
	 * array of the same length and order as the English one.
	 */
	public static String[] getLocalizedStandardPrintingMethods()
	{
		String[] englishStandardPrintingMethods = AE_TPrintingMethods.getStandardPrintingMethods();
		String[] returnArray = new String[englishStandardPrintingMethods.length]; 
		for (int i = 0; i < englishStandardPrintingMethods.length; i++)
		{
			returnArray[i] = Loc.translate("tgc.printingmethod." + englishStandardPrintingMethods[i]);
		}
		return returnArray; 
	}
	
	/**
	 * Uses an exact, case-sensitive match, unlike the case-insensitive duplicate check in
	 * hasPrintingMethod.
	 */
	private boolean isStandardPrintingMethod(String printingMethod)
	{
		return STANDARD_PRINTING_METHODS.contains(printingMethod);
	}
	
	public CFS_TPrintingMethods()
	{
		super(Loc.translate("cfsedt_printingmethods.cap.PRINTING_METHODS"), new BG_TImageIcon("Config_Printing-Methods")); 
	}

	public CFS_IPlugIn.AccessLevel GetAccessLevel()
	{
		return CFS_IPlugIn.AccessLevel.ADMIN;
	}

	/**
	 * Returns the same instance on every call until BGFree clears it; a later call then builds a
	 * fresh panel.
	 */
	public JPanel GetConfigPanel()
	{
		if (iPanel == null)
		{
			iPanel = new ConfigPanel();
		}

		return iPanel;
	}

	public String Consolidate() throws Exception
	{
		// Nothing is written unless the panel was created and has not been freed. A successful
		// path returns null, and a failed write is printed and thrown on to the caller.
		if (iPanel != null)
		{
			CFS_TProxy	lConfigServer = Finder.getConfigServer();

			try
			{
				AE_TPrintingMethods printingMethodsProxy = new AE_TPrintingMethods(lConfigServer);
				
				// The model returns its own vector, so the list written is exactly the custom rows
				// the table shows below the standard ones.
				Vector<String> customPrintingMethods = iPanel.getCustomPrintingMethods();				
				printingMethodsProxy.setCustomPrintingMethods(customPrintingMethods);
			} 

			catch(Exception e) {
				e.printStackTrace();
				throw e;
			}
			finally
			{
				// Runs on both success and failure, so the proxy connection is released either
				// way.
				lConfigServer.CancelConnection();
			}
		}
		
		return null;
	}

	/**
	 * A read failure is only printed, and the panel keeps whatever rows it had. The cast assumes p
	 * came from GetConfigPanel.
	 */
	public void RecallConfigPanel(JPanel p)
	{
		CFS_TProxy lConfigServer = Finder.getConfigServer(); 
		try 
		{
			AE_TPrintingMethods printingMethodsProxy = new AE_TPrintingMethods(lConfigServer);
			((ConfigPanel)p).setPrintingMethods(printingMethodsProxy.getCustomPrintingMethods());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} 
		finally 
		{
			lConfigServer.CancelConnection();
		}
	}

	/**
	 * After this, Consolidate writes nothing, and GetConfigPanel creates a new panel whose custom
	 * list is empty.
	 */
	public void BGFree()
	{		
		iPanel = null;		
		super.BGFree();
	}
	
	private class ConfigPanel
	extends BG_TPageBox
	{
		private PrintingMethodsModel iModel;
		private Table                iTable;
		private BG_TAddRemovePane    iAddRemovePane;
	
		public ConfigPanel()
		{
			// Starts with an empty custom list, so only standard rows show until RecallConfigPanel
			// supplies the stored ones.
			iModel = new PrintingMethodsModel(new Vector<String>());
			setOpaque(false);
			iTable = new Table(iModel);
			// The Delete key is bound to an action that only clicks Remove, so the key and the
			// button share one path and one enabled check.
			iTable.getActionMap().put("removeParameters", new RemovePrintingMethodsAction());
			iTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "removeParameters");
			BG_TScrollPane lScrollPane = new BG_TScrollPane(iTable);
			lScrollPane.getViewport().setBackground(Color.WHITE);
			iAddRemovePane = new BG_TAddRemovePane(lScrollPane);
			iAddRemovePane.getAddButton().setVisible(true);
			iAddRemovePane.getRemoveButton().setVisible(true);
			// Remove starts disabled; SelectionChanged enables it only while a custom row is
			// selected.
			iAddRemovePane.getRemoveButton().setEnabled(false);
			add(iAddRemovePane, "Vertical");
			iTable.getSelectionModel().addListSelectionListener(new SelectionChanged());
			iAddRemovePane.getAddButton().addActionListener(new AddButtonClicked());
			iAddRemovePane.getRemoveButton().addActionListener(new RemoveButtonClicked());
		}
		
		public void setPrintingMethods(Vector<String> customPrintingMethods)
		{
			iModel.setPrintingMethods(customPrintingMethods);
		}
		
		public Vector<String> getCustomPrintingMethods()
		{
			return iModel.getCustomPrintingMethods();
		}
		
		/**
		 * Exposes one column in which all standard rows come first, then the custom rows. A row at
		 * or above the standard count maps to a custom index by subtracting that count. For
		 * example, with 3 standard and 2 custom methods, row 4 is custom index 1.
		 */
		private class PrintingMethodsModel extends AbstractTableModel
		{
			Vector<String> iStandardPrintingMethods;
			Vector<String> iCustomPrintingMethods;
			
			PrintingMethodsModel(Vector<String> customPrintingMethods)
			{
				String[] standardPrintingMethods = STANDARD_PRINTING_METHODS.toArray(new String[0]);
				iStandardPrintingMethods = new Vector<String>(Arrays.asList(standardPrintingMethods));
				iCustomPrintingMethods = customPrintingMethods;
			}
			
			/**
			 * Compares case-insensitively against the custom names, the localized standard names
			 * and the English standard names. So "abc" is reported as present if "ABC" is in any
			 * of the three lists.
			 */
			boolean hasPrintingMethod(String printingMethod)
			{
				for (String currentPrintingMethod : iCustomPrintingMethods)
				{
					if (currentPrintingMethod.equalsIgnoreCase(printingMethod))
					{
						return true;
					}
				}
				for (String currentPrintingMethod : iStandardPrintingMethods)
				{
					if (currentPrintingMethod.equalsIgnoreCase(printingMethod))
					{
						return true;
					}
				}
				// also check against non-localised standard printing methods
				final String[] standardPrintingMethods = AE_TPrintingMethods.getStandardPrintingMethods();
				for(final String queryPrintingMethod: standardPrintingMethods)
				{
					if (queryPrintingMethod.equalsIgnoreCase(printingMethod))
					{
						return true;
					}
				}
				return false;
			}
			
			void addPrintingMethod(String printingMethod)
			{
				iCustomPrintingMethods.add(printingMethod);
				// The new entry is always the last row, so after the add its index is
				// getRowCount()-1.
				fireTableRowsInserted(getRowCount()-1, getRowCount()-1);
			}
			
			Vector<String> getCustomPrintingMethods()
			{
				return iCustomPrintingMethods;
			}
			
			void setPrintingMethods(Vector<String> customPrintingMethods)
			{
				// Replaces the list reference with the caller's vector rather than copying it,
				// then refreshes the whole table.
				iCustomPrintingMethods = customPrintingMethods;
				fireTableDataChanged();
			}
			
			public int getColumnCount()
			{
				return 1;
			}

			public int getRowCount()
			{
				return iStandardPrintingMethods.size() + iCustomPrintingMethods.size();
			}

			public Object getValueAt(int rowIndex, int columnIndex)
			{
				if (rowIndex < iStandardPrintingMethods.size())
					return iStandardPrintingMethods.get(rowIndex);
				else
					return iCustomPrintingMethods.get(rowIndex - iStandardPrintingMethods.size());
			}

			@Override
			public void setValueAt(Object aValue, int rowIndex, int columnIndex)
			{
				// Writes to standard rows are silently ignored.
				if (rowIndex >= iStandardPrintingMethods.size())
				{
					iCustomPrintingMethods.set(rowIndex - iStandardPrintingMethods.size(), (String) aValue);
				}
			}

			/**
			 * Sorts the caller's array in place. Walking from the highest index down keeps lower
			 * indices valid while entries are removed. Standard rows in the selection are skipped.
			 * Example: with 3 standard rows and a selection of {4, 3}, the array sorts to {3, 4}.
			 * Row 4 then removes custom index 1, and row 3 removes custom index 0.
			 */
			public void deleteValueAt(int[] selectedRows)
			{
				Arrays.sort(selectedRows);
				int startIndex = iStandardPrintingMethods.size();
				for (int i = selectedRows.length - 1; i >= 0; --i)
				{
					if (selectedRows[i] >= startIndex)
					{
						iCustomPrintingMethods.remove(selectedRows[i] - startIndex);
						fireTableRowsDeleted(selectedRows[i], selectedRows[i]);
					}	
				}
			}
		}

		private class Renderer
		extends BG_TTextTableRenderer<Hashtable<?, ?>>
		{
			public Renderer()
			{
				super(new BG_TDefaultFormatter());
			}
			
			public Component getTableCellRendererComponent(
	          JTable table,
	          Object   value,
	          boolean  isSelected,
	          boolean  hasFocus,
	          int row,
	          int column)
	  		{
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				String printingMethod = (String)value;
				// The component is reused for every cell, so it is reset to enabled first, and
				// only standard rows are then drawn disabled.
				this.setEnabled(true);
				if (isStandardPrintingMethod(printingMethod))
				{
					this.setEnabled(false);
				}
				return this;
			}
		}
		
		private class Table
		extends BG_TListTable<String>
		{
			public Table(PrintingMethodsModel model)
			{
				super(model);
				setColumnCount(1);
				setColumnName(0, Loc.translate("cfsedt_printingmethods.col.PRINTING_METHOD"));
				TableCellRenderer renderer = new Renderer();
				getColumnModel().getColumn(0).setCellRenderer(renderer);
				setSortable(0, false);
				
	      		putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
			}
			
			/**
			 * Standard rows are never editable; other rows defer to the base table.
			 */
			@Override
			public boolean isCellEditable(int row, int column)
			{
				String printingMethod = (String)getModel().getValueAt(row, 0);
				
				if (isStandardPrintingMethod(printingMethod))
				{
					return false;
				}
				return super.isCellEditable(row, column);
			}
		}
		
		private class RemovePrintingMethodsAction extends AbstractAction
		{
			public void actionPerformed(ActionEvent e) 
			{
			    // Checking both flags means the Delete key does nothing while the selection holds
			    // only standard rows.
			    if (iAddRemovePane.getRemoveButton().isVisible() && iAddRemovePane.getRemoveButton().isEnabled())
			    {
			    	iAddRemovePane.getRemoveButton().doClick();
			    }
			}
		}
		
		private class SelectionChanged implements ListSelectionListener
		{
			public SelectionChanged()
			{
			}
			
			/**
			 * Enables Remove if any selected row, converted to its model index, is custom. An
			 * empty selection leaves Remove disabled.
			 */
			public void valueChanged(ListSelectionEvent ev)
			{
				int[] selectedRows = iTable.getSelectedRows();
				boolean removeButtonEnabled = false;
				for (int row : selectedRows)
				{
					String printingMethod = (String)iModel.getValueAt(iTable.convertToModel(row), 0);
					if (!isStandardPrintingMethod(printingMethod))
					{
						removeButtonEnabled = true;
					}
				}
				iAddRemovePane.getRemoveButton().setEnabled(removeButtonEnabled);
			}
		}
		
		private class AddButtonClicked implements ActionListener
		{
			public AddButtonClicked()
			{
			}
			
			/**
			 * The modal dialog blocks until it closes, and the typed name is added only when the
			 * dialog returns YES (the Add button).
			 */
			public void actionPerformed(ActionEvent evt)
			{
				Dialog dialog = new Dialog(SwingUtilities.getWindowAncestor(ConfigPanel.this), iModel);
				dialog.setVisible(true);
				if (dialog.getOption() == BG_TOptionPane.Option.YES)
				{
					iModel.addPrintingMethod(dialog.getPrintingMethod());
				}
			}
			
			private class Dialog
			extends BG_TOptionDialog
			{
				private BG_TTextField     iPrintingMethod;
				private BG_TInfoTextArea  iMessage;
				private PrintingMethodsModel iCurrentPrintingMethods;
				
				public Dialog(Window owner, PrintingMethodsModel currentPrintingMethods)
				{
					super(owner);
					iCurrentPrintingMethods = currentPrintingMethods;
					initialize();
				}
				
				public String getPrintingMethod()
				{
					return iPrintingMethod.getText();
				}

				private void initialize()
				{
					setModal(true);
					setResizable(false);
					setTitle(Loc.translate("cfsedt_printingmethods.title.NEW_PRINTING_METHOD"));
					iPrintingMethod = new BG_TTextField(25);
						
					iMessage = new BG_TInfoTextArea("");
					JPanel labelPanel = new JPanel(new BorderLayout());
					labelPanel.add(new JLabel(Loc.translate("cfsedt_printingmethods.cap.NEW_PRINTING_METHOD")), BorderLayout.BEFORE_LINE_BEGINS);
											
					BG_TPageBox main = new BG_TPageBox();
					main.add(labelPanel);
					main.add(iPrintingMethod);
					main.add(iMessage);
					main.add(Box.createVerticalGlue());
					setContent(main);
	
					getYesButton().setText(Loc.translate("applications.caption.ADD"));
					getYesButton().setVisible(true);
					getCancelButton().setVisible(true);
					
					// Validates once before the listener is attached, so the Add button starts
					// disabled for the empty field.
					update();
					pack();
					setMinimumSize(getSize());
					setLocationRelativeTo(null);
					iPrintingMethod.getDocument().addDocumentListener(new PrintingMethodChanged());
				}
				
				/**
				 * Add is enabled only for non-empty text that hasUpdate's duplicate check does not
				 * find; a duplicate shows a message instead.
				 */
				private void update()
				{
					String printingMethod = iPrintingMethod.getText();
					if (iCurrentPrintingMethods.hasPrintingMethod(printingMethod))
					{
						iMessage.setText(Loc.translate("cfsedt_printingmethods.message.PRINTING_METHOD_EXISTS"));
						getYesButton().setEnabled(false);
					}
					else
					{
						iMessage.setText("");
						getYesButton().setEnabled(printingMethod.length() > 0);
					}
				}
				
				/**
				 * Each kind of document change re-runs update, so the button state and message
				 * follow every keystroke.
				 */
				private class PrintingMethodChanged implements DocumentListener
				{
					public void changedUpdate(DocumentEvent ev)
					{
						update();
					}
					
					public void insertUpdate(DocumentEvent ev)
					{
						update();
					}
					
					public void removeUpdate(DocumentEvent ev)
					{
						update();
					}
				}
			}
		}
		
		private class RemoveButtonClicked implements ActionListener
		{
			public RemoveButtonClicked()
			{
			}
			
			/**
			 * Converts the selected view rows to model indices before deleting. It then selects
			 * the first originally selected view row, clamped to the new last row. For example,
			 * with 5 rows, deleting view row 4 leaves 4 rows and selects row 3.
			 */
			public void actionPerformed(ActionEvent evt)
			{
				int[] selectedRows = iTable.getSelectedRows();
				int[] tableSelectedRows = new int[selectedRows.length];
				for (int i = 0; i < selectedRows.length; i++)
				{
					tableSelectedRows[i] = iTable.convertToModel(selectedRows[i]);
				}
				iModel.deleteValueAt(tableSelectedRows);
				if (iTable.getRowCount() > 0)
				{
					int rowToSelect = Math.min(iTable.getRowCount() - 1, selectedRows[0]);
					iTable.ensureRowIsVisible(rowToSelect);
					iTable.getSelectionModel().setSelectionInterval(rowToSelect, rowToSelect);
				}
			}
		}
	}
}
