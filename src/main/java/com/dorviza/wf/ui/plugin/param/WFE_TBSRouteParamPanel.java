/*
 * Shows and edits the routing of one route node: a combo box lists the route manager's attributes,
 * and picking one draws that attribute's editing panel below it. The combo box's model reads from
 * and writes to the node's route manager, so the active attribute lives in the manager rather than
 * in Swing state. The layouts come from a factory that setProxyProvider creates, so that call must
 * come before setWFNode, which uses the factory at once. setPrivileges switches any route table in
 * the loaded panel between edit and monitor mode, and notifyOK stores the manager back on the
 * node.
 */
package com.dorviza.wf.ui.plugin.param;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.editor2.privileges.WFE_IPrivileges;
import com.dorviza.wf.route.WFR_TRouteAttribute;
import com.dorviza.wf.route.WFR_TRouteManager;
import com.dorviza.wf.ui.plugin.model.WFE_TBSRoute;
import com.dorviza.wf.ui.plugin.route.WFE_IRouteAttributeLayout;
import com.dorviza.wf.ui.plugin.route.WFE_TRouteLayoutFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;

public class WFE_TBSRouteParamPanel extends WFE_TBSAbstractParamPanel {

	/**
	 * Its items and selection come from AttributeBoxModel, which reads mRouteManager, so the box
	 * is empty until a node is set.
	 */
	private BG_TComboBox<WFR_TRouteAttribute> mAttributeBox;
	private WFR_TRouteManager mRouteManager;
	private JPanel mCurrentAttributePanel;

	private WFE_TBSRoute mRouter;
	/**
	 * Created once by the first setProxyProvider call and reused for every node shown afterwards.
	 */
	private WFE_TRouteLayoutFactory mLayoutManager;

	public WFE_TBSRouteParamPanel() {
		mAttributeBox = new BG_TComboBox<WFR_TRouteAttribute>();

		// The double cast lets the combo box's default renderer, typed to a wildcard, be kept as
		// the delegate that paints the attribute names.
		mAttributeBox.setRenderer(new AttributeBoxRenderer((ListCellRenderer<Object>) (ListCellRenderer<?>) mAttributeBox.getRenderer()));
		mAttributeBox.setMinimumSize(mAttributeBox.getPreferredSize());
		mAttributeBox.setMaximumRowCount(30);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		// The attribute selector sits at the top, with the separator below it; loadNewPanel
		// appends each attribute panel under both.
		add(new BG_TParameterContainer(new BG_TParameterGroup(), mAttributeBox, new JLabel(Loc.translate("wfui.route.panel.attribute"))));
		add(new BG_TParameterSeparator());
		
		setMinimumSize(new Dimension(600,400));
		setPreferredSize(new Dimension(700,450));
	}

	@Override
	public void setProxyProvider(PL_TProxyProvider _proxyProvider) {
		// Later providers still reach the superclass but do not rebuild the factory, so layouts
		// keep the first provider.
		if (mLayoutManager == null) {
			mLayoutManager = new WFE_TRouteLayoutFactory(_proxyProvider);
		}
		super.setProxyProvider(_proxyProvider);
	}
	
	public void setPrivileges(WFE_IPrivileges _pr) {
		super.setPrivileges(_pr);
		
		// Without structure-change rights, the attribute can't be switched, and the route table's
		// output column, buttons and Delete key are locked.
		if (!_pr.areWorkflowStructureChangesAllowed()) {
			mAttributeBox.setEnabled(false);
			// Only a table already in the component tree is switched; when none is found, only the
			// combo box changes.
			WFE_TBSRouteTable table = findTable(this);
			if (table!=null) table.runningInMonitorMode(true);
		} else {
			mAttributeBox.setEnabled(true);
			WFE_TBSRouteTable table = findTable(this);
			if (table!=null) table.runningInMonitorMode(false);
		}
	}

	@Override
	public void setWFNode(WFE_TWFNode _node) {
		super.setWFNode(_node);

		// Fails with a NullPointerException if setProxyProvider has not run yet, because the
		// factory is created there.
		mLayoutManager.reset();

		// A null node skips the rest, leaving the previous manager and panel in place.
		mRouter = (WFE_TBSRoute) _node;
		if (mRouter != null) {
			mRouteManager = mRouter.getRouteManager();
			
			// A fresh model per node makes the combo box read the new manager's attributes and
			// active attribute.
			mAttributeBox.setModel(new AttributeBoxModel());
			mLayoutManager.setSWFTModel(getSWFTModel());
			T_TName tname;
			// A failing template lookup is printed and not rethrown, so the active attribute's
			// panel is still loaded.
			try {
				tname = CreateTName();
				mLayoutManager.setTemplate(tname);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A null layout for the active attribute leaves whatever panel was shown before.
			WFE_IRouteAttributeLayout layout = mLayoutManager.getAttributeLayout(mRouteManager.getActiveAttribute());
			if (layout != null) {
				loadNewPanel(layout.drawPanel());
			}
		}
	}

	public boolean notifyOK() {
		// Writes the possibly edited manager back onto the node; notifyCancel changes nothing, so
		// edits are kept only on OK.
		mRouter.setRouteManager(mRouteManager);
		return true;
	}

	public boolean notifyCancel() {
		return true;
	}

	@Override
	public void dispose() {
	}

	/**
	 * Load a new panel/layout that belongs to a different attribute
	 * 
	 * @param _panel	the panel replacing the current attribute panel
	 */
	private void loadNewPanel(JPanel _panel) {
		// Only one attribute panel is ever attached, so the old one is removed before the new one
		// is added.
		if (mCurrentAttributePanel!=null) {
			remove(mCurrentAttributePanel);
		}

		add(_panel);
		mCurrentAttributePanel = _panel;
		// revalidate relays out the vertical box so the new panel gets its size, and repaint
		// clears the removed one.
		repaint();
		revalidate();
	}

	/**
	 * Get the embedded table, searching the component tree recursively
	 * 
	 * @return the first route table found, or null if there is none
	 */
	private WFE_TBSRouteTable findTable(Container _parent) {
		// Depth-first search: a table nested in a child container is found before later siblings
		// are checked.
		for (Component comp:_parent.getComponents()) {
			if (comp instanceof WFE_TBSRouteTable) {
				return (WFE_TBSRouteTable) comp;
			}
			if (comp instanceof Container) {
				WFE_TBSRouteTable t = findTable((Container)comp);
				if (t!=null) return t;
			}
		}
		
		return null;
	}

	private class AttributeBoxRenderer implements ListCellRenderer<WFR_TRouteAttribute> {

		private ListCellRenderer<Object> iDelegate;
		private JSeparator iSeparator;

		public AttributeBoxRenderer(ListCellRenderer<Object> _delegate) {
			iDelegate = _delegate;
			iSeparator = new JSeparator();
		}

		public Component getListCellRendererComponent(JList<? extends WFR_TRouteAttribute> _list,
				WFR_TRouteAttribute _value, int _index, boolean _isSelected, boolean _cellHasFocus) {

			WFR_TRouteAttribute attribute = _value;

			// An attribute whose ID is "SEP" is painted as a horizontal line instead of a name,
			// for grouping the list.
			if (attribute.getID().equals("SEP")) {
				return iSeparator;
			} else {
				// Only the name string goes to the delegate, so the combo box shows names rather
				// than the attribute objects' toString.
				return iDelegate.getListCellRendererComponent(_list, attribute.getName(), _index, _isSelected,
						_cellHasFocus);
			}
		}
	};

	/**
	 * Holds no items of its own; every call reads through to mRouteManager, which must be set
	 * before the box is shown.
	 */
	private class AttributeBoxModel extends DefaultComboBoxModel<WFR_TRouteAttribute> {

		@Override
		public Object getSelectedItem() {
			return mRouteManager.getActiveAttribute();
		}

		@Override
		public void setSelectedItem(Object item) {
			// Selecting an attribute both makes it active in the manager and swaps in its panel,
			// so the change reaches notifyOK.
			mRouteManager.setActiveAttribute((WFR_TRouteAttribute) item);
			WFE_IRouteAttributeLayout layout = mLayoutManager.getAttributeLayout((WFR_TRouteAttribute) item);
			if (layout != null) {
				JPanel panel = layout.drawPanel();
				loadNewPanel(panel);
			}
		}

		@Override
		public WFR_TRouteAttribute getElementAt(int index) {
			return mRouteManager.getAttribute(index);
		}

		@Override
		public int getSize() {
			// Index and size come straight from the manager, so the list follows its order,
			// including "SEP" entries.
			return mRouteManager.getAttributeCount();
		}
	}
}
