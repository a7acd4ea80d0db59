/*
 * A modal selection dialog lists cloud partners in a paged table and turns the user's pick into a
 * customer. Edits in the scope bar are passed to a debouncer, and its "predicate" change sets the
 * table's filter and refreshes the table. When the user confirms, yes() refuses a partner whose
 * node id already belongs to a customer, and it offers to match a local customer that has the
 * partner's id but no cloud id. importCustomer then returns either the matched customer or the
 * result of opening CU_TNewCustDlg for the partner left to import.
 */
package com.ralletor.bg.core.server.ui.customer;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.borders.BG_TTableBorder;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollPageListener;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollPageEvent;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTableModel;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.server.cloud.map.clt.CM_TIAMPartner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CU_TImportDialog extends BG_TSelectionDialog
{
	private CU_TCloudTable mTable;
	private BG_TPredicateDebouncer mPredicateDebouncer;
	/**
	 * Set only when the user matches an existing local customer to the partner; importCustomer
	 * returns it without opening any further dialog.
	 */
	private J_TCustomerWrapper mCustomer;
	/**
	 * Stays null unless yes() decides the chosen partner should be imported as a new customer.
	 */
	private CM_TIAMPartner mPartner;
	
	/**
	 * Registers the "customer" translation database once per class load, before any Loc.translate
	 * call made by the dialog.
	 */
	static
	{
		Loc.addDatabase("customer");
	}
	
    /**
     * The dialog is modal, so setVisible(true) blocks until it closes and the getters then read
     * its final state. A matched customer takes precedence over a partner. If neither is set, null
     * is returned.
     */
    public static J_TCustomerWrapper importCustomer(Window parent)
    {
    	CU_TImportDialog dlg = new CU_TImportDialog(parent);
		dlg.pack();
		dlg.setLocationRelativeTo(null);
		dlg.setVisible(true);
		
		J_TCustomerWrapper res = dlg.getCustomer();
		if (res != null)
			return(res);
		
		CM_TIAMPartner partner = dlg.getPartner();
		if (partner != null)
			res = CU_TNewCustDlg.importCustomer(parent, partner);
		
		return(res);
    }
    
	private CU_TImportDialog(Window parent)
	{
		super(parent);
		setTitle(Loc.translate("cus.title.import"));
		setModal(true);
		
		// configure the predicate debouncer
		mPredicateDebouncer = new BG_TPredicateDebouncer();
		// Scope bar edits reach the debouncer through PredicateChangeHandler, and its own
		// "predicate" change then reaches the table through FilterChangeHandler.
		mPredicateDebouncer.addPropertyChangeListener("predicate", new FilterChangeHandler());
		
		// configure the table
		mTable = new CU_TCloudTable();
		mTable.selectColumnHeader(0);
		// yes() handles exactly one selected row, and single selection keeps it to that case.
		mTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mTable.addMouseListener(new DoubleClickHandler());
		((BG_TScrollTableModel)mTable.getModel()).addScrollPageListener(new ScrollPageHandler());
		mTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
		
		// load the table model and scrollpane
		mTable.setModelSuspended(false);
		mTable.refresh();
		BG_TScrollPane scrollPane = new BG_TScrollPane(mTable);
	
		// create and configure the scope bar
		PL_TScopeBar scopeBar = createScopeBar();
		mPredicateDebouncer.updatePredicate();

		// configure the dialog
		setMessage(Loc.translate("cus.message.importcloudcustomer"));

		JPanel selectionPanel = new JPanel(new BorderLayout());
		selectionPanel.add(scopeBar, BorderLayout.NORTH);
		selectionPanel.add(scrollPane, BorderLayout.CENTER);

		// On macOS the scope bar gets a border with no bottom edge, so it meets the table's own
		// border. Elsewhere the scroll pane's border moves to the panel around both, so the two
		// share one frame.
		if (BG_TSystem.MAC_OS_X)
		{
			scopeBar.setBorder(BorderFactory.createMatteBorder(1, 1, 0, 1, BG_TTableBorder.COLOR));
		}
		else
		{
			selectionPanel.setBorder(scrollPane.getBorder());
			scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		}

		JPanel panel = new JPanel(new BorderLayout(0, 13));
		panel.add(selectionPanel, BorderLayout.CENTER);
		setSelectionComponent(panel);
		
		getYesButton().setText(Loc.translate("cus.button.import"));
		// Starts disabled and is enabled by ListSelectionHandler once a row is selected.
		getYesButton().setEnabled(false);
		
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);
		getSearchField().setVisible(true);
		
		// Add key strokes and actions to support refresh
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(BG_TSwingUtilities.getRefreshKeyStroke(), "refresh");
		
		// The alternate keystroke can be null and is bound only when present. Both keystrokes map
		// to the same "refresh" action.
		if (BG_TSwingUtilities.getAlternateRefreshKeyStroke() != null)
			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(BG_TSwingUtilities.getAlternateRefreshKeyStroke(), "refresh");
				
		getRootPane().getActionMap().put("refresh", new RefreshAction());
		getRootPane().getActionMap().put("findAction", scopeBar.getFindAction());
	}
	
	@Override
	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		// Only widens the dialog: a preferred width of 600 becomes 750, while 900 stays 900.
		d.width = Math.max(d.width, 750);
		return d;
	}
	
	@Override
	public void yes()
	{
		int[] selectedRows = mTable.getSelectedRows();

		if (selectedRows.length == 1)
		{
			int row = selectedRows[0];
			// The selected row index is used directly as the model's element index. A null cached
			// element skips both checks, and the dialog closes with nothing chosen.
			CM_TIAMPartner partner = (CM_TIAMPartner)((BG_TScrollTableModel)mTable.getModel()).getCachedElementAt(row);
			if (partner != null)
			{
				// check for partner's cloud id already used in a customer
				try
				{
					// First check: if a customer already uses this node id as its cloud id, an
					// error is shown and the method returns, so the dialog stays open. A failed
					// lookup is only printed, and the flow continues.
					String cid = partner.getNodeId();
					J_TCustomerWrapper customer = getJobProxy().GetCustomerViaCloudId(cid);
					if (customer != null)
					{
						String strPartner = partner.getName() + " (" + partner.getId() + ")";
						String strCustomer = customer.getName() + " (" + customer.getId() + ")";
						Msg.err(this, Loc.translate("cus.message.cloudcustomeralreadyimported", strPartner), 
									  Loc.translate("cus.info.cloudcustomeralreadyimported", strPartner, strCustomer));
						return;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				// check for partner matching local customer
				try
				{
					String pid = partner.getId();
					J_TCustomerWrapper customer = getJobProxy().GetCustomer(pid);
					// Second check: this applies only to a local customer with the partner's id
					// that is not yet linked to any cloud id.
					if (customer != null && customer.getCloudId() == null)
					{
						String strPartner = partner.getName() + " (" + partner.getId() + ")";
						String strCustomer = customer.getName() + " (" + customer.getId() + ")";
						int result = Msg.yesnocancel(this, Loc.translate("cus.message.localcustomeralreadyexists"),
								  							Loc.translate("cus.info.localcustomeralreadyexists", strCustomer, strPartner),
								  							Loc.translate("cus.button.match"),
								  							Loc.translate("cus.button.importanyway"));
						
						// Result 0 is treated as "match" and result 2 keeps the dialog open. Any
						// other result, such as import anyway, falls through to setting mPartner.
						if (result == 0)
						{
							// match
							customer.setCloudId(partner.getNodeId());
							customer.setCloudAt(new java.util.Date());
							customer.setCloudBy(UserInfo.Who().toString2());
							
							try
							{
								// If the update fails, an error is shown, but mCustomer is still
								// set below and the dialog still closes.
								getJobProxy().UpdateCustomer(customer);
							}
							catch (Exception e)
							{
								e.printStackTrace();
								Msg.err(this, Loc.translate("cus.message.matchcustomerfailed"), e.getLocalizedMessage());
							}
							
							mCustomer = customer;
							super.yes();
							return;
						}
						else if (result == 2)
						{
							return;
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				// import anyway
				mPartner = partner;
			}
		}
			
		// Also reached with no single selected row or a null element. mCustomer and mPartner then
		// stay null, so importCustomer returns null.
		super.yes();
	}
	
	/**
	 * Creates the scope bar to search customers
	 */
	private PL_TScopeBar createScopeBar()
	{
		// The raw template list is copied into a typed array for the predicate editor.
		List lst = CU_TCloudCustomersFilter.getTemplates();
		BG_TTemplate[] templates = new BG_TTemplate[lst.size()];
		lst.toArray(templates);
		BG_TRelationship[] relationships = CU_TCloudCustomersFilter.getRelationships();

		// Field keys and column labels are paired by position, so both arrays must keep the same
		// length and order.
		BG_TScopeEditor scopeEditor = new BG_TScopeEditor(
			new String[] {"ec_s@partnerId", "ec_s@name", "address", "contacts"},
			new String[] {Loc.translate("cus.col.id"), Loc.translate("cus.col.nam"), Loc.translate("cus.col.address"), Loc.translate("cus.col.contacts")});
		scopeEditor.setSearchField(getSearchField());
		scopeEditor.setRelationships(relationships);
		
		BG_TPredicateEditor predicateEditor = new BG_TPredicateEditor();
		predicateEditor.setTemplates(templates);
		predicateEditor.setRelationships(relationships);

		PL_TScopeBar scopeBar = new PL_TScopeBar();
		scopeBar.setScopeEditor(scopeEditor);
		scopeBar.setPredicateEditor(predicateEditor);
		scopeBar.setSearchField(getSearchField());
		// The scope bar's own cancel button is hidden because the dialog already provides one.
		scopeBar.getCancelButton().setVisible(false);
		scopeBar.addPropertyChangeListener("predicate", new PredicateChangeHandler());
		
		return scopeBar;
	}
	
	/**
	 * The proxy is looked up on every call, and this lookup can throw. That is one reason each use
	 * in yes() sits inside a try block.
	 */
	private J_TProxy getJobProxy() throws Exception
	{
		return BG_TResourceContainer.getInstance().getResource(J_TProxy.class);
	}
	
	/**
	 * Returns the selected customer.
	 */
	private J_TCustomerWrapper getCustomer()
	{
		return(mCustomer);
	}
	
	/**
	 * Returns the partner to import
	 */
	private CM_TIAMPartner getPartner()
	{
		return(mPartner);
	}
	
	/**
	 * Refreshes the list table.
	 */
	private class RefreshAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent ae)
		{
			mTable.refresh();
		}
	}

	private class ListSelectionHandler implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent e)
		{
			int num = mTable.getSelectedRowCount();
			// Any selected row enables the import button, and clearing the selection disables it
			// again.
			getYesButton().setEnabled(num > 0);
		}
	}
	
	private class ScrollPageHandler implements BG_IScrollPageListener<CM_TIAMPartner>
	{
		public void scrollPageFetching(BG_TScrollPageEvent<CM_TIAMPartner> spe)
		{
			// Shown while a page is being fetched and hidden again in scrollPageFetched.
			getThrobber().setVisible(true);
		}
		
		public void scrollPageFetched(BG_TScrollPageEvent<CM_TIAMPartner> spe)
		{
			getThrobber().setVisible(false);
		}
	}

	/**
	 * Listens to property changes, and updates the associated scroll table's predicate appropriately
	 */
	private class FilterChangeHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent event)
		{
			// update the scroll table predicate
			BG_IPredicate pred = (BG_IPredicate)event.getNewValue();
			// The new predicate is set first so that the refresh below loads rows under the new
			// filter.
			mTable.setPredicate(pred);
			
			// refresh the table
			mTable.refresh();
		}
	}

	/**
	 * Listens to changes to the predicate, and updates the debouncer appropriately
	 */
	private class PredicateChangeHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent event)
		{
			// update the predicate in the debouncer
			mPredicateDebouncer.setPredicate((BG_IPredicate)event.getNewValue());
		}
	}

	private class DoubleClickHandler extends MouseAdapter
	{
		public void mouseClicked(MouseEvent me)
		{
			if ((me.getButton() == MouseEvent.BUTTON1) && (me.getClickCount() == 2))
			{
				// A double-click acts only while the import button is enabled, which means a row
				// is selected.
				if (getYesButton().isEnabled())
					yes();
			}
		}
	}
}
