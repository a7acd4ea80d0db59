package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITicketProxy;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketFilterModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketList;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketMonitor;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.text.Collator;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * UI component to select a monitoring ticket from a list.
 */
public class TGC_TTicketComboBox extends BG_TComboBox implements BG_IFreeable {

	/** Property of what should happen when update() is called. */
	public enum UpdatePolicy {
		/** The first available ticket is selected. If there is no ticket the component shows null. */
		SelectFirst,

		/** The component unselect the last selected item. The return value of getSelectedItem() will be null. */
		NullSelection
	};

	/** Option set with the option used. Also used for client/server communication. */
	private final TGF_IOptions iModel;

	/** Option used in the option set used for client/server communication. */
	private final String iOptionName;

	/** Combo box model. */
	private TGFS_TTicketList iTicketList;

	/** Publication wrapper. */
	private Publishable iPublishable;

	/** Defines the action performed when an update is requested ({@link #update()}). Default to SelectFirst. */
	private UpdatePolicy iUpdatePolicy = UpdatePolicy.SelectFirst;

	/** True while update() clears the selection under NullSelection, so save() leaves the option alone. */
	private boolean iUpdating = false;

	/**
	 * Constructor.
	 * 
	 * @param aModel Option set to use for client/server communication.
	 * @param aOptionName Name of the option used for client/server communication.
	 */
	public TGC_TTicketComboBox(TGF_IOptions aModel, String aOptionName) {
		super();

		iModel = aModel;
		iOptionName = aOptionName;

		iPublishable = new Publishable(this);

		// This wraps the look-and-feel renderer instead of replacing it, so the list keeps its
		// normal look and only gains the name text and an icon.
		setRenderer(new TicketProxyRenderer(getRenderer()));

		// Every action event stores the selected ticket's ID in the option, or "" when nothing is
		// selected. This keeps the option in step with the visible choice.
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				save();
			}
		});
	}

	@Override
	public void BGFree() {
		if (iPublishable != null) {
			// The publication wrapper is deactivated before its reference is dropped. After
			// BGFree, the display-name and public-parameter accessors can no longer be used.
			iPublishable.deactivate(false);
			iPublishable = null;
		}

		if (iTicketList != null) {
			iTicketList.BGFree();
			iTicketList = null;
		}
	}

	/**
	 * Get the option model used by this component.
	 * 
	 * @return Can be null.
	 */
	public TGF_IOptions getOptionsModel() {
		return iModel;
	}

	/**
	 * Get the option name. This name is used to communicate with the server (see BGUI paradigm).
	 * 
	 * @return Should not be null.
	 */
	public String getOptionName() {
		return iOptionName;
	}

	/**
	 * Get if public parameters need to be supported.
	 * <p>
	 * If false the component doesn't support changing public business parameters. Public business parameters are then not visible to the user.
	 * </p>
	 * 
	 * @return Public business parameter support.
	 */
	public boolean getAllowPublicParameterSupport() {
		return iPublishable.getAllowPublicParameterSupport();
	}

	/**
	 * Get The option name that can be exposed to the public as a business parameter (see BGUI paradigm).
	 * 
	 * @return Option name. See {@link #setDisplayName(String)}.
	 */
	public String getDisplayName() {
		return iPublishable.getDisplayName();
	}

	/**
	 * Configure if public parameters need to be supported.
	 * <p>
	 * If false the component doesn't support changing public business parameters. Public business parameters are then not visible to the user.
	 * </p>
	 * 
	 * @param aAllow Allow public business parameters.
	 */
	public void setAllowPublicParameterSupport(boolean aAllow) {
		iPublishable.setAllowPublicParameterSupport(aAllow);
	}

	/**
	 * Set the option name that can be exposed to the public as a business parameter (see BGUI paradigm).
	 * 
	 * @param aName The new display name.
	 */
	public void setDisplayName(String aName) {
		iPublishable.setDisplayName(aName);
	}

	/**
	 * Get the update policy.
	 * 
	 * @return Can be one of the UpdatePolicy enumeration.
	 */
	public UpdatePolicy getUpdatePolicy() {
		return iUpdatePolicy;
	}

	/**
	 * Set the update policy. This policy defines what the component does when an update is requested.
	 * 
	 * @param aUpdatePolicy Can be one of the UpdatePolicy enumeration.
	 */
	public void setUpdatePolicy(UpdatePolicy aUpdatePolicy) {
		iUpdatePolicy = aUpdatePolicy;
	}

	/**
	 * Is chained tickets are included?
	 * 
	 * @return true if the chained tickets are included
	 * @throws IllegalStateException is the component is not started. See {@link #start(TGFS_TTicketMonitor, String)}.
	 */
	public boolean isIncludeChainedTickets() throws IllegalStateException {
		if (iTicketList == null) {
			throw new IllegalStateException("TGFS_TTicketComboBox is not started");
		}

		return iTicketList.isIncludeChainedTickets();
	}

	/**
	 * Is default tickets are included?
	 * 
	 * @return true if the default tickets are included
	 * @throws IllegalStateException is the component is not started. See {@link #start(TGFS_TTicketMonitor, String)}.
	 */
	public boolean isIncludeDefaultTickets() throws IllegalStateException {
		if (iTicketList == null) {
			throw new IllegalStateException("TGFS_TTicketComboBox is not started");
		}

		return iTicketList.isIncludeDefaultTickets();
	}

	/**
	 * Configure if chained tickets are included.
	 * 
	 * @param aIncludeChainedTickets Is included.
	 * @throws IllegalStateException is the component is not started. See {@link #start(TGFS_TTicketMonitor, String)}.
	 */
	public void setIncludeChainedTickets(boolean aIncludeChainedTickets) throws IllegalStateException {
		if (iTicketList == null) {
			throw new IllegalStateException("TGFS_TTicketComboBox is not started");
		}

		iTicketList.setIncludeChainedTickets(aIncludeChainedTickets);
	}

	/**
	 * Configure if default tickets are included.
	 * 
	 * @param aIncludeDefaultTickets Are included.
	 * @throws IllegalStateException is the component is not started. See {@link #start(TGFS_TTicketMonitor, String)}.
	 */
	public void setIncludeDefaultTickets(boolean aIncludeDefaultTickets) throws IllegalStateException {
		if (iTicketList == null) {
			throw new IllegalStateException("TGFS_TTicketComboBox is not started");
		}

		iTicketList.setIncludeDefaultTickets(aIncludeDefaultTickets);

	}

	/**
	 * Replace the tasks of the component by the given task, unless it is already one of them.
	 * 
	 * @param aTaskName The new task.
	 */
	public void setTaskName(String aTaskName) {
		if (iTicketList == null) {
			throw new IllegalStateException("TGFS_TTicketComboBox is not started");
		}

		Collection lTasks = iTicketList.getTasks();

		// The list is replaced only when the task is missing. With tasks [A, B], setTaskName("B")
		// keeps both tasks, while setTaskName("C") leaves only [C]. A null task collection is
		// always replaced.
		if (lTasks == null || !lTasks.contains(aTaskName)) {
			iTicketList.setTasks(Arrays.asList(new String[] { aTaskName }));
		}
	}

	/**
	 * Create an instance of the same class for editor purpose.
	 * 
	 * <pre>
	 * &#064;Override
	 * protected TGC_TTicketComboBox createEditorComponent(TGF_IOptions aEditorModel) {
	 * 	return new MyComboBoxTicket(aEditorModel, getOptionName());
	 * }
	 * </pre>
	 * 
	 * @param aEditorModel Option set to use for the new instance.
	 * @return A new instance of the same class. Encouraged to retrieve data from this instance.
	 */
	protected TGC_TTicketComboBox createEditorComponent(TGF_IOptions aEditorModel) {
		// Only the exact base class may use this method. Any subclass throws here, even one that
		// adds nothing, because the copy built below would be a plain TGC_TTicketComboBox and not
		// the subclass.
		if (!getClass().equals(TGC_TTicketComboBox.class)) {
			throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName()
				+ ". Please override createEditorComponent() for " + getClass().getSimpleName());
		}
		
		// Clone the component
		TGC_TTicketComboBox lBis = new TGC_TTicketComboBox(aEditorModel, getOptionName());
		// Only the first task carries over, so a source started with tasks [A, B] gives an editor
		// that lists tickets of A only. The editor keeps the same monitor and filter, but its JID
		// is always null.
		Collection lTasks = iTicketList.getTasks();
		String lTaskName = (lTasks != null && !lTasks.isEmpty()) ? (String) lTasks.iterator().next() : null;
		lBis.start(iTicketList.getTicketMonitor(), lTaskName, iTicketList.getTicketFilter(), null);

		return lBis;
	}

	/**
	 * Retrieve ticket proxys present in the monitor and put them in the combo box model. Use default ticket filter (TicketFilter.Global).
	 * 
	 * @param aTicketMonitor Monitor to use with the ticket proxys.
	 * @param aTaskName Task name for which to retrieve the ticket proxys.
	 * @throws NullPointerException if monitor or task name is null.
	 */
	public void start(TGFS_TTicketMonitor aTicketMonitor, String aTaskName) throws NullPointerException {
		start(aTicketMonitor, Arrays.asList(new String[] { aTaskName }), TGFS_TTicketFilterModel.TicketFilter.Global, null);
	}

	/**
	 * Retrieve ticket proxys present in the monitor and put them in the combo box model. Use default ticket filter (TicketFilter.Global).
	 * 
	 * @param aTicketMonitor Monitor to use with the ticket proxys.
	 * @param aTasks Tasks for which to retrieve the ticket proxys.
	 * @throws NullPointerException if monitor or task name is null.
	 */
	public void start(TGFS_TTicketMonitor aTicketMonitor, Collection<String> aTasks) throws NullPointerException {
		start(aTicketMonitor, aTasks, TGFS_TTicketFilterModel.TicketFilter.Global, null);
	}

	/**
	 * Retrieve ticket proxys present in the monitor and put them in the combo box model.
	 * 
	 * @param aTicketMonitor Monitor to use with the ticket proxys.
	 * @param aTaskName Task name for which to retrieve the ticket proxys.
	 * @param aTicketFilter Ticket filter to apply: Local onjob or global ticket.
	 */
	public void start(TGFS_TTicketMonitor aTicketMonitor, String aTaskName, TGFS_TTicketFilterModel.TicketFilter aTicketFilter) {
		start(aTicketMonitor, Arrays.asList(new String[] { aTaskName }), aTicketFilter, null);
	}

	/**
	 * Retrieve ticket proxys present in the monitor and put them in the combo box model.
	 * 
	 * @param aTicketMonitor Monitor to use with the ticket proxys.
	 * @param aTaskName Task name for which to retrieve the ticket proxys.
	 * @param aTicketFilter Ticket filter to apply: Local onjob or global ticket.
	 * @param aJID JID to use for local job ticket.
	 */
	public void start(TGFS_TTicketMonitor aTicketMonitor, String aTaskName, TGFS_TTicketFilterModel.TicketFilter aTicketFilter, String aJID) {
		start(aTicketMonitor, Arrays.asList(new String[] { aTaskName }), aTicketFilter, aJID);
	}

	/**
	 * Retrieve ticket proxys present in the monitor and put them in the combo box model.
	 * 
	 * @param aTicketMonitor Monitor to use with the ticket proxys.
	 * @param aTasks Tasks for which to retrieve the ticket proxys. See also TGFS_TTicketList.
	 * @param aTicketFilter Ticket filter to apply: Local onjob or global ticket.
	 * @param aJID JID to use for local job ticket.
	 */
	public void start(TGFS_TTicketMonitor aTicketMonitor, Collection<String> aTasks, TGFS_TTicketFilterModel.TicketFilter aTicketFilter, String aJID) {
		// Each start() installs a new list and a new model, so any earlier selection is dropped.
		iTicketList = new TGFS_TTicketList(aTicketMonitor, aTicketFilter, aTasks, aJID);
		iTicketList.setComparator(new TicketComparator());
		setModel(new TicketComboBoxModel());
	}

	/**
	 * Set the new current jid.
	 * 
	 * @param aJid The new JID.
	 * @throws IllegalStateException is the component is not started. See {@link #start(TGFS_TTicketMonitor, String)}.
	 */
	public void setJID(String aJid) throws IllegalStateException {
		if (iTicketList == null) {
			throw new IllegalStateException("TGFS_TTicketComboBox is not started");
		}

		// The model is rebuilt only on a real change, including null to a value and back. Setting
		// the same JID twice keeps the current selection.
		if (!isEqual(aJid, iTicketList.getJID())) {
			iTicketList.setJID(aJid);
			// A new model starts with no selection, so after a JID change the combo shows nothing
			// until update() is called again.
			setModel(new TicketComboBoxModel());
		}
	}

	/**
	 * Read the option and set the ticket proxy found in the monitor.
	 * 
	 * <p>
	 * Generally this method is called after a change in the option model. The behavior when the option id is not linked to an existing ticket proxy is
	 * defined by the update policy:
	 * <ul>
	 * <li>Store the first ticket id in the option.
	 * <li>Set the current item to null.
	 * </ul>
	 * </p>
	 * 
	 * @throws IllegalStateException is the component is not started. See {@link #start(TGFS_TTicketMonitor, String)}.
	 */
	public void update() throws IllegalStateException {
		if (iTicketList == null) {
			throw new IllegalStateException("TGFS_TTicketComboBox is not started");
		}

		// With no option model there is no stored ID to read, so the current selection is left as
		// it is.
		if (iModel == null) {
			return;
		}
		
		// Get the current option
		String lId = (String)iModel.getOption(iOptionName);

		// Get the ticket proxy with the specified ID
		TGFS_ITicketProxy lCurrent = iTicketList.getTicket(lId);

		// If the ticket id is not valid, handle the resulting null
		if (lCurrent != null) {
			setSelectedItem(lCurrent);
		} else {
			switch (iUpdatePolicy) {
			case SelectFirst:
				// Unlike NullSelection, this branch writes back to the option model, so calling
				// update() can change the stored option value.
				if (iTicketList.getSize() > 0) {
					lCurrent = iTicketList.get(0);
					setSelectedItem(lCurrent);
					// Store the ID in the option model
					iModel.setOption(iOptionName, lCurrent.getID());
				} else {
					setSelectedItem(null);
					iModel.setOption(iOptionName, "");
				}
				break;
			// The option is left unchanged here, so an ID that matches no ticket stays stored
			// while the combo shows nothing.
			case NullSelection:
				iUpdating = true;
				try {
					setSelectedItem(null);
				} finally {
					iUpdating = false;
				}
				break;
			}
		}

	}

	/** {@inheritDoc} */
	@Override
	public Dimension getMinimumSize() {
		// The minimum keeps the preferred height but a fixed 40-pixel width, so layouts can shrink
		// the combo sideways without clipping it vertically.
		Dimension lD = super.getPreferredSize();
		lD.width = 40;
		return lD;
	}

	/** Store the seleted ticket ID in the option model. */
	private void save() {
		if (iUpdating || iModel == null) {
			return;
		}
		TGFS_ITicketProxy lProxy = (TGFS_ITicketProxy)getSelectedItem();
		// "" stands for no selection, the same value update() writes when the list is empty.
		iModel.setOption(iOptionName, lProxy == null ? "" : lProxy.getID());
	}

	/**
	 * Compare two values respecting the equal rule for any case.
	 * 
	 * @param a First value.
	 * @param b Other value.
	 * @return Are object equals.
	 */
	private boolean isEqual(Object a, Object b) {
		if (a == b) {
			return true;
		}

		if (a == null && b == null) {
			return true;
		}

		if (a == null || b == null) {
			return false;
		}

		return a.equals(b);
	}

	/**
	 * Combo box model used by the ticket component.
	 * 
	 */
	private class TicketComboBoxModel extends AbstractListModel implements ComboBoxModel {
		/** Current selection. */
		private Object iSelectedItem = null;

		@Override
		public Object getSelectedItem() {
			return iSelectedItem;
		}

		@Override
		public void setSelectedItem(Object anItem) {
			// A change from null to null is not reported, but a change from an item to null is.
			// Index -1 for both bounds means the selection changed, not the list contents.
			boolean lChanged = ((iSelectedItem == null) && (anItem != null)) || ((iSelectedItem != null) && !iSelectedItem.equals(anItem));

			if (lChanged) {
				iSelectedItem = anItem;

				fireContentsChanged(this, -1, -1);
			}
		}

		@Override
		public Object getElementAt(int aI) {
			// This reads the enclosing field on each call, so the model always shows the list
			// installed by the latest start().
			if (iTicketList == null) {
				return null;
			}

			return iTicketList.get(aI);
		}

		@Override
		public int getSize() {
			if (iTicketList == null) {
				return 0;
			}
			return iTicketList.getSize();
		}
	}

	/**
	 * Renderer used to show ticket proxy nice in the view.
	 */
	private static class TicketProxyRenderer extends JLabel implements ListCellRenderer {
		private static BG_TImageIcon[] sIcons = null;

		private static BG_TImageIcon getIcon(TGFS_ITicketProxy aProxy) {
			if (sIcons == null) {
				// The icons are created once, on first use, and shared by every renderer. Index 0
				// is used for global tickets and index 1 for all others.
				sIcons = new BG_TImageIcon[2];

				sIcons[0] = new BG_TImageIcon("f_ticket_global"); //$NON-NLS-1$
				sIcons[1] = new BG_TImageIcon("f_jtick"); //$NON-NLS-1$
			}

			if (aProxy == null) {
				return null;
			}

			return aProxy.isGlobal() ? sIcons[0] : sIcons[1];
		}

		private ListCellRenderer mDelegate;

		public TicketProxyRenderer(ListCellRenderer aDelegate) {
			super();
			
			mDelegate = aDelegate;
		}

		@Override
		public Component getListCellRendererComponent(JList anList, Object anValue, int aI, boolean anB1, boolean anB2) {
			TGFS_ITicketProxy lProxy = (TGFS_ITicketProxy)anValue;

			// The delegate gets the ticket name, not the proxy, so it draws plain text. A null
			// value is shown as empty text.
			anValue = (lProxy == null) ? "" : lProxy.getName();

			Component lC = mDelegate.getListCellRendererComponent(anList, anValue, aI, anB1, anB2);
			// Only a JLabel can carry the icon. Any other delegate component is returned with text
			// alone.
			if (lC instanceof JLabel) {
				((JLabel)lC).setIcon(getIcon(lProxy));
			}

			return lC;
		}

	}

	/** Comparator used to sort tickets in the list. */
	private static class TicketComparator implements Comparator<TGFS_ITicketProxy> {

		@Override
		public int compare(TGFS_ITicketProxy o1, TGFS_ITicketProxy o2) {
			if (o1 == null && o2 == null) {
				return 0;
			}

			if (o1 == null) {
				return 1;
			}

			if (o2 == null) {
				return -1;
			}

			// Non-global tickets sort before global ones, and nulls sort last. Ties are broken by
			// task name, then by ticket name.
			if (o1.isGlobal() && !o2.isGlobal()) {
				return 1;
			}

			if (!o1.isGlobal() && o2.isGlobal()) {
				return -1;
			}

			int lComp;

			// Task names use plain String order, which is case-sensitive, so "Zeta" sorts before
			// "alpha". Ticket names below use the default-locale Collator.
			lComp = o1.getTask().getName().compareTo(o2.getTask().getName());
			if (lComp != 0) {
				return lComp;
			}

			Collator lCollator = Collator.getInstance();

			return lCollator.compare(o1.getName(), o2.getName());
		}

	}

	/**
	 * Defines an implmentation of TGFS_TAbstractPublishable for publication support.
	 * 
	 */
	private static class Publishable extends TGFS_TAbstractPublishable {

		/**
		 * Constructor.
		 * 
		 * @param aComponent The component.
		 */
		public Publishable(TGC_TTicketComboBox aComponent) {
			super(aComponent);
		}

		/** {@inheritDoc} */
		protected AT_ITypeInfo createTypeInfo() {
			// This reads the list installed by start(), so type info can only be built after the
			// component has been started.
			TGFS_TTicketList lList = ((TGC_TTicketComboBox)getComponent()).iTicketList;
			
			// The two vectors run in parallel by index: entry i of lValues is the name shown for
			// the ID at entry i of lSettings.
			Vector lValues = new Vector(lList.getSize());
			Vector lSettings = new Vector(lList.getSize());

			for (Iterator it = lList.iterator(); it.hasNext();) {
				TGFS_ITicketProxy lProxy = (TGFS_ITicketProxy)it.next();
				lValues.add(lProxy.getName());
				lSettings.add(lProxy.getID());
			}

			return new AT_TPopupType(lValues, lSettings);
		}

		/**
		 * Get the option name to publish.
		 * 
		 * @return Name of the option in the option set to publish.
		 */
		public String getOptionName() {
			return ((TGC_TTicketComboBox)getComponent()).getOptionName();
		}

		public TGFS_TPublicParametersModel getPublicParametersModel() {
			TGC_TTicketComboBox lC = (TGC_TTicketComboBox)getComponent();
			
			return (lC.getOptionsModel() == null) ? null : lC.getOptionsModel().getPublicParametersModel();
		}

		/**
		 * The listener goes on the combo and on each child, such as the arrow button, so clicks
		 * anywhere on the component reach it.
		 */
		protected void addPublicParameterMouseListener(MouseListener aListener) {
			super.addPublicParameterMouseListener(aListener);
			
			Component[] lChildren = getComponent().getComponents();

			for (int lIdx = 0; lIdx < lChildren.length; lIdx++) {
				lChildren[lIdx].addMouseListener(aListener);
			}
		}

		/** {@inheritDoc} */
		protected void removePublicParameterMouseListener(MouseListener aListener) {
			// Children are detached before the superclass call, the reverse of the order used when
			// adding.
			Component[] lC = getComponent().getComponents();
			for (int lIdx = 0; lIdx < lC.length; lIdx++) {
				lC[lIdx].removeMouseListener(aListener);
			}

			super.removePublicParameterMouseListener(aListener);
		}

		/** {@inheritDoc} */
		protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
			TGC_TTicketComboBox lC = (TGC_TTicketComboBox)getComponent();

			// The editor works on a one-option copy, so changes made in the editor go to this copy
			// and never to the component's own option set.
			TGF_IOptions lEditorModel = new TGF_TSimpleOptionsModel();
			lEditorModel.setOption(lC.getOptionName(), lC.getOptionsModel().getOption(lC.getOptionName()));

			TGC_TTicketComboBox lBis = lC.createEditorComponent(lEditorModel);

			// The editor is a fresh instance, so its policy is SelectFirst. If the copied ID
			// matches no listed ticket, this call replaces it in the editor model with the first
			// ticket's ID, or with "" when the list is empty.
			lBis.update();

			return new Editor(lBis);
		}
	}

	/** Editor class for a TGC_TTicketComboBox. Exchange the value with the component. */
	private static class Editor extends TGFS_TAbstractPublishableEditor {

		/**
		 * Constructor.
		 * 
		 * @param aEditorComponent Editor component (see {@link #getEditorComponent()}.
		 */
		public Editor(TGC_TTicketComboBox aEditorComponent) {
			super(aEditorComponent);
		}

		/**
		 * {@inheritDoc}
		 */
		protected Object launch() {
			TGC_TTicketComboBox lSource = (TGC_TTicketComboBox)getEditorComponent();

			return lSource.getOptionsModel().getOption(lSource.getOptionName());
		}

		@Override
		protected void update(Object aValue) {
			TGC_TTicketComboBox lSource = (TGC_TTicketComboBox)getEditorComponent();

			// The value is written first and update() runs after, so the editor combo selects the
			// ticket that matches the new ID.
			lSource.getOptionsModel().setOption(lSource.getOptionName(), aValue);

			lSource.update();
		}

	}
}
