/*
 * Opens a modal dialog in which the user maps each output parameter of an options model onto a
 * workflow parameter name, then stores the result back into the model. The table model keeps one
 * Hashtable per output parameter, holding the parameter name, the mapped workflow name and an
 * enabled flag. Every column receives that whole row map and shows a different key of it.
 * Double-clicking a row opens a nested dialog with a combo of known workflow parameters. It writes
 * the chosen name into the row map and enables it, and it can create a missing workflow parameter
 * through the creator. The model's token parameter mapping is only written when the outer dialog's
 * yes runs.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IBooleanConverter;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBoxCellEditor;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBoxTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextTableCellRenderer;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel.OutputParameter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

class TGFS_TOutputParameterMappingAction extends AbstractAction {
	
	/**
	 * Stays null until setOptionsModel is called, and while it is null the action opens nothing.
	 */
	private TGF_TAbstractOptionsModel iModel = null;
	/**
	 * May stay null, in which case the nested dialog maps to a new name without creating the
	 * workflow parameter.
	 */
	private TGFS_IWorkflowParameterCreator iWorkflowParameterCreator;
	
	public TGFS_TOutputParameterMappingAction() {
		super(Loc.translate("tgf.outputparameters.caption"));
	}
	
	public void setOptionsModel(TGF_TAbstractOptionsModel pModel) {
		this.iModel = pModel;
	}
	
	public void setWorkflowParameterCreator(TGFS_IWorkflowParameterCreator pCreator) {
		this.iWorkflowParameterCreator = pCreator;
	}
	
	/**
	 * Both a null collection and an empty one count as none, so, for example, a model with zero
	 * output parameters makes actionPerformed do nothing.
	 */
	boolean hasOutputParameters() {
		Collection<OutputParameter> outputParameters = iModel == null ? null : iModel.getOutputParameters();
		return outputParameters != null && !outputParameters.isEmpty();
	}
	
	public void actionPerformed(ActionEvent e) {
		if(hasOutputParameters()) {
			// The event source must be a Component, and its window becomes the parent of the
			// dialog.
			Window window = BGUtilities.WindowForComponent((Component) e.getSource());
			TokenParameterMappingDialog dialog = new TokenParameterMappingDialog(window, iModel, iWorkflowParameterCreator);
			dialog.setModal(true);
			dialog.pack();
			dialog.setLocationRelativeTo(null);
			// The dialog is modal, so this call blocks until the user closes it.
			dialog.setVisible(true);
		}
	}

	private static class TokenParameterMappingDialog extends BG_TOptionDialog {
		private final BG_TListTable											iTable;
		private final SN_TModel												iSmartNamesModel; 
		private final TGF_TAbstractOptionsModel								iModel;
		private final TGFS_IWorkflowParameterCreator 						iWorkflowParameterCreator;
		/**
		 * Keys are the known workflow parameter names, read once when the dialog is built. The
		 * nested dialog uses them to fill its combo and to decide whether a chosen name is new.
		 */
		private final Map<String, String>									iWorkflowParameters;
		private final TokenParameterMappingTableModel						iTableModel;
		/**
		 * Maps each output parameter name to its parameter for display names and descriptions. If
		 * two parameters share a name, the later one wins.
		 */
		private final HashMap<String, TGF_TAbstractOptionsModel.OutputParameter> iOutputParametersMap;
		
		
		public TokenParameterMappingDialog(Window pParent, TGF_TAbstractOptionsModel pModel, TGFS_IWorkflowParameterCreator pCreator) {
			super(pParent);
			setTitle(Loc.translate("tgf.outputparameters.title"));
			
			JLabel label = new JLabel(Loc.translate("tgf.caption.DoubleClickToMapOutputParameters"));
			
			iModel = pModel;
			iWorkflowParameterCreator = pCreator;
			iSmartNamesModel = new SN_TModel(iModel.getTemplateNames());
			iWorkflowParameters = iModel.getWorkflowParameters();
			
			iOutputParametersMap = new HashMap<String, TGF_TAbstractOptionsModel.OutputParameter>();
			Collection<OutputParameter> outputParameters = iModel.getOutputParameters();
			if (outputParameters != null) {
				for (OutputParameter outputParameter : outputParameters) {
					iOutputParametersMap.put(outputParameter.getName(), outputParameter);
				}
			}
			
			OutputParameterNameFormatter outputParameterNameFormatter = new OutputParameterNameFormatter(iOutputParametersMap);			
			BG_IFormatter<Map<String,Object>> workflowParameterNameFormatter = new WorkflowParameterNameFormatter();
			BG_IBooleanConverter enabledConverter = new EnabledConverter();
			
			iTableModel = new TokenParameterMappingTableModel(iModel);
			iTable = new BG_TListTable(iTableModel);
			iTable.putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
			// Three columns are shown although getValueAt ignores the column index, so every cell
			// gets the same row map and each renderer picks its own key.
			iTable.setColumnCount(3);
			
			TableColumn checkboxColumn = iTable.getColumnModel().getColumn(0);
			checkboxColumn.setHeaderValue("");
			// The check box reads and writes the row's "Enabled" entry through EnabledConverter,
			// so ticking it edits the row map in place.
			checkboxColumn.setCellRenderer(new BG_TCheckBoxTableCellRenderer(enabledConverter));
			checkboxColumn.setCellEditor(new BG_TCheckBoxCellEditor(enabledConverter));
			iTable.setComparator(2, new BG_TBooleanComparator(enabledConverter));
			// The check box column is pinned to its preferred width so it cannot be resized.
			int width = iTable.getPreferredColumnWidth(0);
			checkboxColumn.setMinWidth(width);
			checkboxColumn.setMaxWidth(width);
			checkboxColumn.setPreferredWidth(width);
			
			TableColumn tokenParameterNameColumn = iTable.getColumnModel().getColumn(1);
			tokenParameterNameColumn.setHeaderValue(Loc.translate("tgf.outputparameter.headervalue"));
			tokenParameterNameColumn.setCellRenderer(new OutputParameterNameRenderer(iSmartNamesModel, outputParameterNameFormatter));
			iTable.setComparator(1, new BG_TTextComparator(outputParameterNameFormatter));
			
			TableColumn workflowParameterNameColumn = iTable.getColumnModel().getColumn(2);
			workflowParameterNameColumn.setHeaderValue(Loc.translate("tgf.workflowparameter.headervalue"));
			workflowParameterNameColumn.setCellRenderer(new SN_TTextTableCellRenderer(iSmartNamesModel, workflowParameterNameFormatter));
			iTable.setComparator(2, new BG_TTextComparator(workflowParameterNameFormatter));
			
			iTable.setRowHeight(iTable.getPreferredRowHeight());
			// The viewport is 350 pixels wide and tall enough for five rows.
			iTable.setPreferredScrollableViewportSize(new Dimension(350, iTable.getRowHeight() * 5));
			iTable.selectColumnHeader(1);
			
			BG_TScrollPane scrollPane = new BG_TScrollPane(iTable);
			
			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout(2, 5));
			panel.add(label, BorderLayout.NORTH);
			panel.add(scrollPane, BorderLayout.CENTER);
			setContent(panel);
			
			getCancelButton().setVisible(true);
			getYesButton().setVisible(true);
			// A double-click opens the per-row mapping dialog.
			iTable.addMouseListener(new DoubleClickHandler());
		}
		
		@Override
		public void yes() {
			// The row edits are applied to the model before the dialog closes.
			iTableModel.applyMappings();
			super.yes();
		}
		
		/**
		 * Holds one row per output parameter, in the order the model returns them, as a mutable
		 * Hashtable that the editors and nested dialog change directly.
		 */
		private static class TokenParameterMappingTableModel extends AbstractTableModel {
			private TGF_TAbstractOptionsModel iModel;
			private ArrayList<Hashtable<String, Object>> iMappings;
			
			public TokenParameterMappingTableModel(TGF_TAbstractOptionsModel pModel) {
				iModel = pModel;
				iMappings = new ArrayList<Hashtable<String,Object>>();
				Collection<OutputParameter> tokenParameters = iModel.getOutputParameters();
				if (tokenParameters != null) {
					// The existing mapping goes from output parameter name to workflow parameter
					// name, and a null mapping is treated as empty.
					Hashtable<String, String> tokenParameterMapping = iModel.getTokenParameterMapping();
					if (tokenParameterMapping == null)
						tokenParameterMapping = new Hashtable<String, String>();
					for (OutputParameter tokenParameter : tokenParameters) {
						Hashtable<String, Object> map = new Hashtable<String, Object>(3);
						map.put("TokenParameterName", tokenParameter.getName());
						String workflowParameterName = tokenParameterMapping.get(tokenParameter.getName());
						if (workflowParameterName == null)
							workflowParameterName = "";
						map.put("WorkflowParameterName", workflowParameterName);
						// A row starts enabled only if it already has a mapped name. For example,
						// an unmapped parameter gets "" and false.
						map.put("Enabled", workflowParameterName.length() > 0);
						iMappings.add(map);
					}
				}
			}

			public int getRowCount() {
				return iMappings.size();
			}

			public int getColumnCount() {
				return 1;
			}

			/**
			 * Returns the row map itself whatever the column, so changes made through it reach
			 * this model without a setValueAt.
			 */
			public Object getValueAt(int pRow, int pCol) {
				return iMappings.get(pRow);
			}
			
			/**
			 * Builds a fresh mapping from the rows whose "Enabled" is true and replaces the
			 * model's whole mapping with it. Disabled rows are dropped even if they carry a name.
			 * A row ticked without a name is stored with an empty string.
			 */
			private void applyMappings() {
				Hashtable<String, String> mappings = new Hashtable<String, String>();
				for (Hashtable<String, Object> mapping : iMappings) {
					Boolean enabled = (Boolean) mapping.get("Enabled");
					if (enabled != null && enabled){
						mappings.put(
							(String)mapping.get("TokenParameterName"),
							(String)mapping.get("WorkflowParameterName")
						);
					}
				}
				iModel.setTokenParameterMapping(mappings);
			}
		}
		
		/**
		 * Renders the output parameter's display name and adds its description as the tooltip.
		 */
		private static class OutputParameterNameRenderer extends SN_TTextTableCellRenderer {
			private final OutputParameterNameFormatter iFormatter;
			
			public OutputParameterNameRenderer(SN_TModel pSmartNameModel, OutputParameterNameFormatter pFormatter) {
				super(pSmartNameModel, pFormatter);
				iFormatter = pFormatter;
			}

			public Component getTableCellRendererComponent(
				JTable pTable, 
				Object pValue, 
				boolean pIsSelected,
				boolean pHasFocus, 
				int pRow, 
				int pColumn
			) {
				@SuppressWarnings("unchecked")
				Map<String, Object> value = (Map<String, Object>) pValue;
				JComponent rendererComponent = (JComponent)super.getTableCellRendererComponent(pTable, pValue, pIsSelected, pHasFocus, pRow, pColumn);
				// A null description clears the tooltip for this cell.
				rendererComponent.setToolTipText(iFormatter.getDescription(value));
				return rendererComponent;
			}
		}
		
		private static class OutputParameterNameFormatter implements BG_IFormatter<Map<String, Object>> {
			private final Map<String, OutputParameter> iOutputParameters;
			
			public OutputParameterNameFormatter(Map<String, OutputParameter> pOutputParameters) {
				iOutputParameters = pOutputParameters;
			}

			public String getString(Map<String, Object> pValue) {
				String outputParameterName = (String) pValue.get("TokenParameterName");
				OutputParameter outputParameter = iOutputParameters.get(outputParameterName);
				// Looks the row's parameter name up in the shared map. Names missing from it give
				// null.
				return outputParameter == null ? null : outputParameter.getDisplayName();
			}
			
			/**
			 * Unlike getString, this accepts a null row and returns null for it.
			 */
			public String getDescription(Map<String, Object> pValue) {
				if (pValue == null)
					return null;
				String outputParameterName = (String) pValue.get("TokenParameterName");
				OutputParameter outputParameter = iOutputParameters.get(outputParameterName);
				return outputParameter == null ? null : outputParameter.getDescription();
			}
		}
		
		private static class WorkflowParameterNameFormatter implements BG_IFormatter<Map<String, Object>> {
			public String getString(Map<String, Object> pValue) {
				// Returns the mapped name as stored, which is "" for rows that were never mapped.
				return (String) pValue.get("WorkflowParameterName");
			}
		}

		private static class EnabledConverter implements BG_IBooleanConverter {

			/**
			 * A null row counts as false. Otherwise the stored flag is returned, which every row
			 * gets in the table model constructor.
			 */
			public Boolean getBoolean(Object pValue) {
				if (pValue != null)
					return (Boolean) ((Hashtable<?, ?>) pValue).get("Enabled");
				else
					return Boolean.FALSE;
			}
			
			public void setBoolean(Object pObject, Boolean pBool) {
				// Objects that are not Hashtables are ignored, so the check box has nothing to
				// update for them.
				if (pObject instanceof Hashtable<?,?>) {
					@SuppressWarnings({"unchecked"})
					Hashtable<String, Object> map = (Hashtable<String, Object>) pObject;
					map.put("Enabled", pBool);
				}
			}
		}
		
		/**
		 * Orders rows by their enabled flag, with false before true, following Boolean.compareTo.
		 */
		private static class BG_TBooleanComparator implements Comparator<Object> {
			private BG_IBooleanConverter mConverter;
			
			public BG_TBooleanComparator(BG_IBooleanConverter pConverter) {
				this.mConverter = pConverter;
			}

			public int compare(Object pObject1, Object pObject2) {
				Boolean b1 = mConverter.getBoolean(pObject1);
				Boolean b2 = mConverter.getBoolean(pObject2);

				return b1.compareTo(b2);
			}
		}
		
		private class DoubleClickHandler extends MouseAdapter {
			public void mouseClicked(MouseEvent pMouseEvent) {
				// Only the primary mouse button is handled.
				if(pMouseEvent.getButton() != MouseEvent.BUTTON1)
					return;
				if (pMouseEvent.getClickCount() == 2) {
					int row = iTable.getSelectedRow();
					// The row map is passed itself, not a copy, so whatever the nested dialog
					// stores shows up in the table and in applyMappings.
					Hashtable<String, Object> mapping = (Hashtable<String, Object>) iTable.getModel().getValueAt(row, 0);
					MapOutputParameterDialog outputParameterMappingDialog = new MapOutputParameterDialog(TokenParameterMappingDialog.this, mapping);
					outputParameterMappingDialog.setModal(true);
					outputParameterMappingDialog.pack();
					outputParameterMappingDialog.setLocationRelativeTo(null);
					outputParameterMappingDialog.setVisible(true);					
				}
			}
			
			private class MapOutputParameterDialog extends BG_TOptionDialog {
				
				/**
				 * Wraps a single "OutputParameterValue" option, which the combo edits and yes
				 * reads back.
				 */
				private final TGF_IOptions iOptions;
				private final Map<String,Object> iMapping;
				
				public MapOutputParameterDialog(Window pParent, Map<String,Object> pMapping) {
					super(pParent);
					iMapping = pMapping;
					String tokenParameterName = (String) pMapping.get("TokenParameterName");
					String workflowParameterName = (String) pMapping.get("WorkflowParameterName");
					OutputParameter outputParameter = iOutputParametersMap.get(tokenParameterName);
					String outputParameterDisplayName = outputParameter == null ? "" : outputParameter.getDisplayName();
					String outputParameterDescription = outputParameter == null ? "" : outputParameter.getDescription();
					
					setTitle(Loc.translate("tgf.outputparameter.MapOutputParameter", outputParameterDisplayName));
					JLabel outputParameterLabel = new JLabel(Loc.translate("tgf.outputparameter.MapOutputParameterTo", outputParameterDisplayName));
					outputParameterLabel.setToolTipText(outputParameterDescription);
					
					Hashtable<String, Object> options = new Hashtable<String, Object>();
					// The combo starts with the existing mapped name, or else the display name.
					// For example, an unmapped parameter shown as "Total" starts with "Total".
					options.put("OutputParameterValue", workflowParameterName == null || workflowParameterName.isEmpty() ? outputParameterDisplayName : workflowParameterName);
					iOptions = new TGF_TOptionsAdapter(options);
					
					Vector<String> workflowParameterNames = new Vector<String>();
					
					workflowParameterNames.addAll(iWorkflowParameters.keySet());
					// Names are sorted case-insensitively, and the same list is handed to the
					// combo both as names and as encoded names.
					Collections.sort(workflowParameterNames, String.CASE_INSENSITIVE_ORDER);
					String[] encodedWorkflowParameterNames = workflowParameterNames.toArray(new String[0]);
					
					
					TGC_TSmartCombo smartCombo = new TGC_TSmartCombo(iOptions, "OutputParameterValue", workflowParameterNames, encodedWorkflowParameterNames, iSmartNamesModel.GetTName());
					smartCombo.update();
					TGC_TParameterGroup group = new TGC_TParameterGroup(true);
					JPanel panel = new JPanel();
					panel.setOpaque(false);
					panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
					panel.add(new TGC_TParameterContainer(group, outputParameterLabel, "", true));
					panel.add(new TGC_TParameterContainer(group, smartCombo, Loc.translate("tgf.outputparameter.caption.workflowparameter"), true));
					setContent(panel);
					getYesButton().setVisible(true);
					getCancelButton().setVisible(true);
				}
				
				@Override
				public void yes() {
					BG_TSwingUtilities.commitWindow(this);
					String workflowParameterName = (String) iOptions.getOption("OutputParameterValue");
					// A blank or whitespace-only name shows an error and returns before super.yes,
					// so the dialog stays open.
					if(workflowParameterName == null || workflowParameterName.trim().isEmpty()) {
						String tokenParameterName = (String)iMapping.get("TokenParameterName");
						OutputParameter outputParameter = iOutputParametersMap.get(tokenParameterName);
						String outputParameterDisplayName = outputParameter == null ? "" : outputParameter.getDisplayName();
						Msg.error(this, "tgf.error.MapToValidWorkflowParameter", new Object[]{outputParameterDisplayName});
						return;
					}
					
					// Only a fully resolved name that is not yet a known workflow parameter
					// triggers the create prompt.
					if(T_TName.IsFullyResolved(workflowParameterName) && !iWorkflowParameters.containsKey(workflowParameterName)) {
						String question = Loc.translate("tgf.question.CreateNewWorkflowParameter", workflowParameterName);
						String yesButtonText = Loc.translate("tgf.caption.CreateWorkflowParameter");
						String noButtonText = Loc.translate("tgf.caption.DontCreateWorkflowParameter");
						String instruction = Loc.translate("tgf.info.CreateNewWorkflowParameter");
						try {
							int result = Msg.yesnocancel(this, question, instruction, yesButtonText, noButtonText);
							// Answer 0 creates the parameter with an empty second argument. Answer
							// 2 aborts and keeps the dialog open. Any other answer maps the name
							// without creating it.
							if (result == 0) {
								if (iWorkflowParameterCreator != null)
									iWorkflowParameterCreator.createWorkflowParameter(workflowParameterName, "");
							}
							else if(result == 2)
								return;
						} catch (Exception e) {
							// If the prompt or the creation throws, the stack trace is printed and
							// the mapping below is still applied.
							e.printStackTrace();
						}
					}
					// The trimmed name is stored and the row is forced enabled, so a mapped row
					// always ends up ticked.
					iMapping.put("WorkflowParameterName", workflowParameterName.trim());
					iMapping.put("Enabled", Boolean.TRUE);
					super.yes();
				}
			}
		}
	}
}
