/*
 * Supplies the components a tree uses to draw and edit public parameter nodes: a title strip for
 * each node and, for nodes holding a parameter, a body that is either a preset panel or a plain
 * parameter panel. Rendering and editing use separate instances of each panel, so painting other
 * rows with the shared renderer never changes the component being edited. The editor methods
 * record the node in mEditNode, which getCellEditorValue reads back, and stopCellEditing closes
 * both editing panels before notifying listeners.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;

/**
 * TGFS_TPublicParameterTreePanel - Renderer/editor pair for public parameter tree nodes
 */
class TGFS_TPublicParameterTreePanel extends AbstractCellEditor
		implements TGFS_IDynamicTreeCellRenderer, TGFS_IDynamicTreeCellEditor {

	private TGFS_TPublishableListModel mPublishables;
	private TGFS_TPublicParameterNode mEditNode;
	private TGFS_TPublicParameterTitlePanel mRenderTitlePanel;
	private TGFS_TPublicParameterTitlePanel mEditTitlePanel;
	private TGFS_TPublicParameterPanel mRenderPanel = null;
	private TGFS_TPublicParameterPanel mEditPanel = null;
	private TGFS_TPublicParameterPresetPanel mPresetPanel;
	private TGFS_TPublicParameterPresetPanel mEditPresetPanel;

	/**
	 * ctor
	 */
	TGFS_TPublicParameterTreePanel(TGFS_TPublishableListModel publishables) {
		mPublishables = publishables;
		mRenderTitlePanel = new TGFS_TPublicParameterTitlePanel();
		mEditTitlePanel = new TGFS_TPublicParameterTitlePanel();
		mRenderPanel = new TGFS_TPublicParameterPanel(mPublishables);
		mEditPanel = new TGFS_TPublicParameterPanel(mPublishables);
		mPresetPanel = new TGFS_TPublicParameterPresetPanel(mPublishables);
		// Ends the edit as soon as the edited preset's set of used publishables changes.
		mEditPresetPanel = new TGFS_TPublicParameterPresetPanel(mPublishables) {
			@Override
			protected void fireUsedPublishablesChanged() {
				// when the used publishables of a preset change, stop cell editing immediately
				stopCellEditing();
			}
		};
	}

	/**
	 * Render title panel.
	 */
	public Component getTreeCellTitleRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		// The same title panel is returned for every row, reconfigured on each call, which works
		// because a renderer component is only used to paint.
		TGFS_TPublicParameterNode node = (TGFS_TPublicParameterNode)value;
		mRenderTitlePanel.setModel(node);
		return mRenderTitlePanel;
	}

	/**
	 * Render tree cell.
	 */
	@SuppressWarnings("unused")
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {

		JPanel answer = null;
		TGFS_TPublicParameterNode node = (TGFS_TPublicParameterNode)value;
		// Nodes whose user object is not a parameter get no body component, and the method returns
		// null for them.
		Object obj = node.getUserObject();
		if (obj instanceof AT_TPublicParameter) {
			AT_TPublicParameter parameter = (AT_TPublicParameter)obj;
			if (node.isPreset()) {
				mPresetPanel.setParameter(parameter); 
				answer = mPresetPanel;
			} else {
				mRenderPanel.setParameter(parameter); 
				answer = mRenderPanel;
			}
			// Marks the chosen panel and all its descendants with the small size-variant
			// look-and-feel hint on every call, so newly added children pick it up too.
			putClientPropertyRecursively(answer, "JComponent.sizeVariant", "small");
		}
		return answer;
	}

	/**
	 * Render title editor.
	 */
	public Component getTreeCellTitleEditorComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row) {
		// Recording the node here as well makes getCellEditorValue return the node whose title is
		// being edited.
		mEditNode = (TGFS_TPublicParameterNode)value;
		mEditTitlePanel.setModel(mEditNode);
		return mEditTitlePanel;
	}

	/**
	 * Render tree cell editor.
	 */
	@SuppressWarnings("unused")
	public Component getTreeCellEditorComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row) {
			
		JPanel answer = null;
		mEditNode = (TGFS_TPublicParameterNode)value;
		Object obj = mEditNode.getUserObject();
		if (obj instanceof AT_TPublicParameter) {
			AT_TPublicParameter parameter = (AT_TPublicParameter)obj;
			if (mEditNode.isPreset()) {
				mEditPresetPanel.setParameter(parameter); 
				answer = mEditPresetPanel;
			} else {
				mEditPanel.setParameter(parameter); 
				answer = mEditPanel;
			}
			putClientPropertyRecursively(answer, "JComponent.sizeVariant", "small");
		}
		
		return answer;
	}

	/**
	 * Cell editor value.
	 */
	public Object getCellEditorValue() {
		// Returns the user object of the node most recently passed to either editor method.
		return mEditNode.getUserObject();
	}

	/**
	 * Decides whether the cell is editable.
	 */
	@Override
	public boolean isCellEditable(EventObject e) {
		// Only events whose source is itself a public parameter start editing; events raised by
		// the tree carry the tree as source and are refused.
		return e.getSource() instanceof AT_TPublicParameter;
	}

	/**
	 * Stop editing on the editor panel.
	 */
	@Override
	public boolean stopCellEditing() {
		// tell the parameter panel that we're done editing
		mEditPanel.stopEditing();
		// Both edit panels are stopped whatever kind of node was being edited; the super call then
		// notifies listeners and returns true.
		mEditPresetPanel.stopEditing();
		return super.stopCellEditing();
	}

	/**
	 * Set client property on component's tree.
	 */
	private static void putClientPropertyRecursively(JComponent c, String key, Object value) {
		// Depth first, children before their parent; children that are not JComponents are skipped
		// and not descended into.
		for (Component child : c.getComponents()) {
			if (child instanceof JComponent) {
				putClientPropertyRecursively((JComponent)child, key, value);
			}
		}
		c.putClientProperty(key, value);
	}

}
