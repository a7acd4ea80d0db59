/*
 * Shows a modal dialog that links a local customer record to a cloud partner, or uploads the
 * customer to the cloud if no partner fits. The table of cloud partners starts filtered by the OR
 * predicate from CU_TMatchUtilities. Scope-bar edits flow through PredicateChangeHandler into the
 * debouncer, whose "predicate" event reaches FilterChangeHandler, which sets the table's predicate
 * and reloads it. Selecting exactly one row enables the yes button; yes() stamps the partner's
 * node id, the time and the user onto the customer and saves it through the job proxy. The create
 * action uploads the customer and closes the dialog instead, and matchCustomer reports mMatched
 * afterwards.
 */
package com.ralletor.bg.core.server.ui.customer;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.borders.BG_TTableBorder;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollPageListener;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollPageEvent;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTableModel;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.server.cloud.map.clt.CM_TIAMPartner;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.awt.BorderLayout;
import java.awt.Component;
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
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

public class CU_TMatchDialog extends BG_TSelectionDialog
{
	/**
	 * Each row holds a cloud partner, and model column 0 returns the CM_TIAMPartner object itself,
	 * which both yes() and the check-mark renderer rely on.
	 */
	private	CU_TCloudTable					mTable;

	private J_TCustomerWrapper				mCustomer;

	/**
	 * Set only after a successful update or upload, so closing or cancelling leaves it false.
	 */
	private	boolean							mMatched;

	private	BG_TPredicateDebouncer			mPredicateDebouncer;

	/**
	 * Because the constructor makes the dialog modal, setVisible(true) blocks until the dialog
	 * closes, and only then is the result read; passing null to setLocationRelativeTo centres it
	 * on the screen, not on the parent.
	 */
	public static boolean matchCustomer(Window parent, J_TCustomerWrapper customer)
	{
		CU_TMatchDialog dialog = new CU_TMatchDialog(parent, customer);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		return dialog.isMatched();
	}
	
	@Override
	public Dimension getPreferredSize()
	{
		// Only the width gets a floor; the height stays whatever the superclass computes, and
		// pack() in matchCustomer uses this size.
		Dimension size = super.getPreferredSize();

		// make the dialog at least 750 pixels wide
		size.width = Math.max(size.width, 750);

		return size;
	}

	public boolean isMatched()
	{
		return mMatched;
	}

	/**
	 * Reads the partner from model column 0 at the selected view row; sorting is turned off for
	 * every column in the constructor.
	 */
	@Override
	public void yes() 
	{
		int viewRow = mTable.getSelectedRow();
		if (viewRow != -1)
		{
			CM_TIAMPartner partner = (CM_TIAMPartner) mTable.getModel().getValueAt(viewRow, 0);
			if (partner != null)
			{
				mCustomer.setCloudId(partner.getNodeId());
				mCustomer.setCloudAt(new Date());
				// These three fields are only changed on the wrapper here; UpdateCustomer must
				// succeed for them to be saved.
				mCustomer.setCloudBy(UserInfo.Who().toString2());
	
				try
				{
					getJobProxy().UpdateCustomer(mCustomer);
					mMatched = true;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Msg.err(this, Loc.translate("cus.message.matchcustomerfailed"), e.getLocalizedMessage());
				}
			}
		}

		// Runs whether or not a row was selected or the update failed, so the dialog's normal yes
		// handling happens in every case.
		super.yes();
	}

	/**
	 * The order matters: the debouncer must exist before the scope bar's listener can feed it, and
	 * mCustomer is needed by getDefaultPredicate and by the check-mark renderer.
	 */
	private CU_TMatchDialog(Window parent, J_TCustomerWrapper customer)
	{
		super(parent);

		setTitle(Loc.translate("cus.title.match"));

		setModal(true);

		mMatched = false;

		mPredicateDebouncer = new BG_TPredicateDebouncer();
		mPredicateDebouncer.addPropertyChangeListener("predicate", new FilterChangeHandler());

		mCustomer = customer;

		BG_IPredicate defaultPredicate = CU_TMatchUtilities.getDefaultPredicate(mCustomer);

		mTable = new CU_TCloudTable();
		mTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		for (int col = 0; col < mTable.getModel().getColumnCount(); col++)
		{
			mTable.setSortable(col, false);
		}

		mTable.addMouseListener(new DoubleClickHandler());

		BG_TScrollTableModel model = (BG_TScrollTableModel) mTable.getModel();
		model.addScrollPageListener(new ScrollPageHandler());

		mTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());

		// For a customer that is already linked, an extra 30-pixel column is added; it views model
		// column 0 again, shows a check icon on the partner that is currently linked, and is moved
		// from the end to the first position.
		if (mCustomer.getCloudId() != null)
		{
			TableColumn column = new TableColumn(0);
			column.setCellRenderer(new CustomerSelectedRenderer());
			
			column.setMinWidth(30);
			column.setPreferredWidth(30);
			column.setMaxWidth(30);
	
			mTable.getColumnModel().addColumn(column);
			mTable.getColumnModel().moveColumn(mTable.getColumnCount() - 1, 0);
		}
		
		BG_TScrollPane scrollPane = new BG_TScrollPane(mTable);

		// setup scope bar
		PL_TScopeBar scopeBar = createScopeBar();
		// Seeds the editor with the customer-derived predicate and hides the editor; the debouncer
		// then updates before the table is unsuspended and loaded with its first page.
		scopeBar.getPredicateEditor().setPredicate(defaultPredicate);
		scopeBar.getPredicateEditor().setVisible(false);
		mPredicateDebouncer.updatePredicate();
		
		mTable.setModelSuspended(false);
		mTable.refresh();

		setMessage(Loc.translate("cus.message.selectcloudcustomer"));

		BG_TInfoTextArea infoTextArea = new BG_TInfoTextArea();
		infoTextArea.setText(getCustomerInfo(customer));
		
		JPanel tablePanel = new JPanel(new BorderLayout());

		tablePanel.add(scopeBar, BorderLayout.NORTH);
		tablePanel.add(scrollPane, BorderLayout.CENTER);

		// On macOS only the scope bar gets a matte border, with no bottom edge. On other platforms
		// the scroll pane's border moves to the panel around both, so the scope bar and table
		// share one frame.
		if (BG_TSystem.MAC_OS_X)
		{
			scopeBar.setBorder(BorderFactory.createMatteBorder(1, 1, 0, 1, BG_TTableBorder.COLOR));
		}
		else
		{
			tablePanel.setBorder(scrollPane.getBorder());
			scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		}
		
		JPanel infoPanel = new JPanel(new BorderLayout(0, 13));

		infoPanel.add(infoTextArea, BorderLayout.NORTH);
		infoPanel.add(tablePanel, BorderLayout.CENTER);
		
		setSelectionComponent(infoPanel);

		// The label tells a first match apart from changing an existing link. The button starts
		// disabled until ListSelectionHandler sees one selected row.
		getYesButton().setText((customer.getCloudId() == null) ? Loc.translate("cus.button.match") : Loc.translate("cus.button.fixmatch"));
		getYesButton().setEnabled(false);
		getYesButton().setVisible(true);

		getCancelButton().setVisible(true);

		// add the create-cloud-customer-button
		addActionButton(new BG_TButton(new CreateCloudCustomer()));

		// setup keystroke for refresh
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(BG_TSwingUtilities.getRefreshKeyStroke(), "refresh"); //$NON-NLS-1$
		// The alternate refresh key is bound only when the platform supplies one; both keys map to
		// the same "refresh" action.
		if (BG_TSwingUtilities.getAlternateRefreshKeyStroke() != null)
		{
			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(BG_TSwingUtilities.getAlternateRefreshKeyStroke(), "refresh"); //$NON-NLS-1$
		}
		getRootPane().getActionMap().put("refresh", new RefreshAction());

		// add the find action to the dialog
		getRootPane().getActionMap().put("findAction", scopeBar.getFindAction()); //$NON-NLS-1$
}

	/**
	 * Builds the predicate editor from the cloud-customer filter's templates and relationships.
	 * The default given to the scope bar is an AND holding a single blank string rule on partner
	 * name; it is not the customer-derived predicate that the constructor loads afterwards.
	 */
	private PL_TScopeBar createScopeBar() 
	{
		List<BG_TTemplate> 				templates		= CU_TCloudCustomersFilter.getTemplates();
		BG_TRelationship[] 				relationships	= CU_TCloudCustomersFilter.getRelationships();
		BG_TPredicateEditor 			predicateEditor;
		PL_TScopeBar					scopeBar;

		// Construct predicate editor
		BG_TTemplate[] 	temps 	= new BG_TTemplate[templates.size()];
		templates.toArray(temps);

		predicateEditor = new BG_TPredicateEditor();
		predicateEditor.setTemplates(temps);
		predicateEditor.setRelationships(relationships);

		BG_IPredicate defaultPredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND,
						new BG_IPredicate[]{
								new BG_TComparisonPredicate("ec_s@partnerName",
										new BG_TStringRule()) });

		scopeBar = new PL_TScopeBar();

		scopeBar.setPredicateEditor(predicateEditor);
		scopeBar.setPredicateEditorVisible(false);
		scopeBar.setDefaultPredicate(defaultPredicate);

		scopeBar.getCancelButton().setVisible(false);

		// This listener is what connects user filter edits to the debouncer.
		scopeBar.addPropertyChangeListener("predicate", new PredicateChangeHandler());

		return scopeBar;
	}

	/**
	 * Hands each new scope-bar predicate to the debouncer rather than to the table; the table only
	 * changes when the debouncer fires its own "predicate" event.
	 */
	private class PredicateChangeHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
			BG_IPredicate predicate = (BG_IPredicate)evt.getNewValue();

			mPredicateDebouncer.setPredicate(predicate);
		}
		
	}

	/**
	 * Receives the debouncer's predicate, applies it to the table and reloads it from the start.
	 */
	private class FilterChangeHandler implements PropertyChangeListener 
	{
		public void propertyChange(PropertyChangeEvent evt) 
		{
			BG_IPredicate predicate = (BG_IPredicate) evt.getNewValue();
			
			mTable.setPredicate(predicate);
			mTable.refresh();
		}
	}
	

	/**
	 * Keeps the throbber visible while a page of partners is being fetched and hides it when the
	 * page arrives.
	 */
	private class ScrollPageHandler implements BG_IScrollPageListener<CM_TIAMPartner> 
	{
		public void scrollPageFetching(BG_TScrollPageEvent<CM_TIAMPartner> pageEvent) 
		{
			CU_TMatchDialog.this.getThrobber().setVisible(true);
		}

		public void scrollPageFetched(BG_TScrollPageEvent<CM_TIAMPartner> pageEvent) 
		{
			CU_TMatchDialog.this.getThrobber().setVisible(false);
		}
	}

	private class DoubleClickHandler extends MouseAdapter
	{
		@Override
		public void mouseClicked(MouseEvent e) 
		{
			// A left double-click acts as the yes button, but only while that button is enabled,
			// which means exactly one row is selected.
			if (e.getButton() == MouseEvent.BUTTON1)
			{
				if (e.getClickCount() == 2)
				{
					if (getYesButton().isEnabled())
					{
						yes();
					}
				}
			}
		}
	}

	/**
	 * Offers to upload the local customer as a new cloud customer, as an alternative to matching
	 * an existing partner.
	 */
	private class CreateCloudCustomer extends AbstractAction
	{
		public CreateCloudCustomer()
		{
			super();

			putValue(Action.NAME, Loc.translate("cus.button.createcloudcustomer"));
		}

		public void actionPerformed(ActionEvent e)
		{
			String 	name 	= getCustomerName(mCustomer);
			String	address = getCustomerAddress(mCustomer);
			
			String	info	= name;
			// The address is left out when it is null or empty; getCustomerAddress returns null
			// when street, city and country are all null.
			if (address != null && !address.isEmpty())
			{
				info += "\n" + address;
			}

			int choice = Msg.yesc(CU_TMatchDialog.this,
					Loc.translate("cus.message.createcloudcustomer", name),
					Loc.translate("cus.info.createcloudcustomer", info),
					Loc.translate("cus.button.createandmatch"));

			// Continues only when Msg.yesc returns 0; any other result leaves the dialog open and
			// unchanged.
			if (choice == 0)
			{
				try
				{
					String 	customerId = mCustomer.getId();
					String	userWho = UserInfo.Who().toString2();

					// The upload uses the customer id and the current user, with the last argument
					// false.
					getCloudProxy().UploadCustomer2Cloud(customerId, userWho, false);

					mMatched = true;
					// Closes through cancel(), not yes(), so the UpdateCustomer path does not run,
					// yet mMatched is already true.
					CU_TMatchDialog.this.cancel();
				}
				catch (Exception exc)
				{
					exc.printStackTrace();

					Msg.err(CU_TMatchDialog.this, Loc.translate("cus.message.createcloudcustomerfailed"), exc.getLocalizedMessage());
				}
			}
		}
	}

	private class ListSelectionHandler implements ListSelectionListener
	{

		public void valueChanged(ListSelectionEvent lse)
		{
			int selectionCount = mTable.getSelectedRowCount();

			// With single-selection mode this enables the button for any selection and disables it
			// when nothing is selected.
			getYesButton().setEnabled(selectionCount == 1);
		}

	}

	private class RefreshAction extends AbstractAction
	{
		public RefreshAction()
		{
			super();
		}

		public void actionPerformed(ActionEvent e)
		{
			mTable.refresh();
		}
	}

	private class CustomerSelectedRenderer extends BG_TDefaultTableCellRenderer
	{
		private Icon	mSelectedIcon;

		public CustomerSelectedRenderer()
		{
			super();

			// The icon is loaded once per renderer, not once per cell.
			mSelectedIcon = BG_TImageIcon.LoadImageFor("check_green_circle");
		}

		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int col)
		{
			// An empty string is passed as the value so the cell shows no text, only the icon
			// chosen below.
			super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, col);
			
			boolean 	selected = false;

			if (value instanceof CM_TIAMPartner)
			{
				CM_TIAMPartner partner = (CM_TIAMPartner)value;
				
				// Compares the row partner's node id with the customer's stored cloud id, which is
				// not null because this renderer is only installed when it is set.
				if (partner.getNodeId().equals(mCustomer.getCloudId()))
				{
					selected = true;
				}	
			}

			if (selected)
			{
				setIcon(mSelectedIcon);
			}
			else
			{
				setIcon(null);
			}
			
			return this;
		}
	}

	/**
	 * Both proxies are looked up in the shared resource container on every call, and a failed
	 * lookup throws into the caller's catch block.
	 */
	private J_TProxy getJobProxy() throws Exception
	{
		return BG_TResourceContainer.getInstance().getResource(J_TProxy.class);
	}

	private CM_TProxy getCloudProxy() throws Exception
	{
		return BG_TResourceContainer.getInstance().getResource(CM_TProxy.class);
	}

	static
	{
		// Registers the "customer" localization database when the class loads, before the
		// constructor translates any "cus." keys.
		Loc.addDatabase("customer");
	}

	/**
	 * Example: a name of "Acme", an id of "1042" and no address give "Acme (1042)". An address
	 * made only of empty strings is "" rather than null, so the text then ends with a line break;
	 * the create action checks for empty, but this method does not.
	 */
	private String getCustomerInfo(J_TCustomerWrapper customer)
	{
		String 	name    = getCustomerName(customer);
		String	address	= getCustomerAddress(customer);

		StringBuilder info = new StringBuilder();

		info.append(name);
		if (address != null)
		{
			info.append("\n");
			info.append(address);
		}

		return info.toString();
	}

	/**
	 * Returns "Name (Id)" when both are present, only the one that is present otherwise, or ""
	 * when neither is set.
	 */
	private String getCustomerName(J_TCustomerWrapper customer)
	{
		StringBuilder name = new StringBuilder();
		
		String customerName = customer.getName();

		if (customerName != null && !customerName.isEmpty())
		{
			name.append(customerName);
		}

		String customerId = customer.getId();

		if (customerId != null && !customerId.isEmpty())
		{
			boolean hasName = name.length() > 0;
			
			if (hasName)
			{
				name.append(" (");
			}
			
			name.append(customerId);
			
			if (hasName)
			{
				name.append(")");
			}
		}
		
		return name.toString();
	}
	
	private String getCustomerAddress(J_TCustomerWrapper customer)
	{
		String street1 	= customer.getStreet1();
		String street2 	= customer.getStreet2();
		String zip 		= customer.getZip();
		String city 	= customer.getCity();
		String ctry 	= customer.getCountry();

		// The zip code is not part of this check, so a customer with only a zip code counts as
		// having no address.
		if (street1 == null && street2 == null && city == null && ctry == null)
		{
			// there is no address known for the customer
			return null;
		}

		// construct an address string
		StringBuilder address = new StringBuilder();

		// Example: "Main St 5", no second street, "8000", "Zurich", "CH" gives "Main St 5, 8000
		// Zurich, CH"; commas come before the zip and the country, spaces before the second street
		// and the city.
		if (street1 != null && !street1.isEmpty())
		{
			address.append(street1);
		}
		if (street2 != null && !street2.isEmpty())
		{
			if (address.length() > 0)
			{
				address.append(" ");
			}
			address.append(street2);
		}
		if (zip != null && !zip.isEmpty())
		{
			if (address.length() > 0)
			{
				address.append(", ");
			}
			address.append(zip);
		}
		if (city != null && !city.isEmpty())
		{
			if (address.length() > 0)
			{
				address.append(" ");
			}
			address.append(city);
		}
		if (ctry != null && !ctry.isEmpty())
		{
			if (address.length() > 0)
			{
				address.append(", ");
			}
			address.append(ctry);
		}

		return address.toString();
	}
}
