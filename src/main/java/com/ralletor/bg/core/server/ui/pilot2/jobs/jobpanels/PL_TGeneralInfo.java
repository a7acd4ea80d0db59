/*
 * Swing tab that shows and edits a job's general attributes (order and sub-order id, name,
 * location category, description, due date, project id, three category pickers, last actor and
 * folder) and writes them back into the job's wrapper. Init fills the fields from the current job
 * through initialize, or only selects the logged-in user when there is no job; SetTemplateJob and
 * SetURL then prefill fields from a template job or a folder. Save validates the fields, may run a
 * product check on the chosen folder, and copies changed values into the wrapper. It then creates,
 * relocates and/or updates the job through the job server inside time-consuming dialogs and
 * returns an error text, or null. Key listeners on the name and id fields wait 200 ms after typing
 * on background threads, then keep the job name and the proposed folder name in step. A data
 * provider and a change listener link the folder selector back to the form fields.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs.jobpanels;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.DateSelector.DateSelectorPanel;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TSeparator;
import com.ralletor.bg.core.server.ui.general.BG_TSeparatorComboBoxModel;
import com.ralletor.bg.core.server.ui.general.BG_TSeparatorListCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TTextAreaScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTimeConsumingAcDialog;
import com.ralletor.bg.core.server.ui.general.BG_TUserComboBox;
import com.ralletor.bg.core.server.ui.general.EG_TMultiLineLabel;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobPanelComponent;
import com.ralletor.bg.core.server.ui.pilot2.jobs.smartjoblocation.PL_ISJLDataProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.smartjoblocation.PL_TSJLSelector;
import com.ralletor.bg.core.server.ui.pilot2.products.PL_TProductsOptionDlg;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TCat;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TLocations;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TPreviewPane;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class PL_TGeneralInfo extends PL_TJobPanelComponent
{
	/**
	 * Shows the job's icon. Save stores a changed icon under the job's JID.
	 */
	private PL_TPreviewPane iPreviewPane;
	private BG_TTextField iSubOrderID;
	private BG_TTextField iOrderID;
	private BG_TTextField iName;
	private BG_TComboBox<String> iLocationCategory;
	private JTextArea iDescription;
	private JLabel iCreatedFrom;
	private PL_TSJLSelector iTLocation;
	private BG_TTextField iProjectID;
	/**
	 * Scope mode has no widget. It is carried from the loaded job or the template into the saved
	 * wrapper, and is reset to "PDF" when the form is cleared.
	 */
	private String iScopeMode;
	private PL_TCat iCat1;
	private PL_TCat iCat2;
	private PL_TCat iCat3;
	private BG_TUserComboBox iLastActor;
	private DateSelectorPanel iDateSelector;
	/**
	 * One handler serves both id fields. It holds the previous order and sub-order ids so it can
	 * tell whether the current name was derived from them.
	 */
	private OrderIdAndSubOrderIdKeyHandler iOrderIdAndSubOrderIdKeyHandler;
	private JobNameKeyHandler iJobNameKeyHandler;

	/**
	 * Builds three areas: a header with the preview, an order/name/category/description/due-date
	 * form and a separator; a details grid with project id, categories, last actor and the folder
	 * selector; and a created-from note at the bottom.
	 */
	public PL_TGeneralInfo()
	{
		this.setOpaque(false);

		this.setBorder(BG_TBorderFactory.createDefaultTabBorder());

		// JobName
		this.iName = new BG_TTextField();
		// Each key release in the name field reschedules a delayed update of the proposed folder
		// name.
		this.iJobNameKeyHandler = new JobNameKeyHandler();
		this.iName.addKeyListener(this.iJobNameKeyHandler);

		// Location Category
		this.iLocationCategory = new BG_TComboBox<String>(new BG_TSeparatorComboBoxModel(this.getAllLocations()));
		this.iLocationCategory.setRenderer(new BG_TSeparatorListCellRenderer(this.iLocationCategory.getRenderer()));
		// The prototype value sets the combo's preferred width, so the width does not follow the
		// longest category name.
		this.iLocationCategory.setPrototypeDisplayValue("Location 1234578");

		// //////////////////
		// Job Info panel
		// //////////////////

		String cat1Title = Loc.translate("pilot2.label.category");
		String cat2Title = PL_TCat.GetCustomName("Cat2", "p.lab.custom1name", "p.lab.custom1");
		String cat3Title = PL_TCat.GetCustomName("Cat3", "p.lab.custom2name", "p.lab.custom2");

		// Each PL_TCat supplies a label, a combo and a button that are placed separately in the
		// details grid. Model2GUI and GUI2Model move its value between a wrapper and the combo.
		this.iCat1 = new PL_TCat("CAT1", cat1Title, Loc.translate("p.but.cat"));
		this.iCat2 = new PL_TCat("CAT2", cat2Title, Loc.translate("p.but.manage"));
		this.iCat3 = new PL_TCat("CAT3", cat3Title, Loc.translate("p.but.manage"));

		JComboBox cat1Combo = this.iCat1.GetCombo();
		JComboBox cat2Combo = this.iCat2.GetCombo();
		JComboBox cat3Combo = this.iCat3.GetCombo();

		JButton cat1Button = this.iCat1.GetBtn();
		JButton cat2Button = this.iCat2.GetBtn();
		JButton cat3Button = this.iCat3.GetBtn();

		JLabel cat1Label = this.iCat1.GetLab();
		JLabel cat2Label = this.iCat2.GetLab();
		JLabel cat3Label = this.iCat3.GetLab();

		this.iProjectID = new BG_TTextField();
		this.iLastActor = new BG_TUserComboBox();

		// One instance is registered on both id fields so both feed the same worker and its stored
		// old ids.
		this.iOrderIdAndSubOrderIdKeyHandler = new OrderIdAndSubOrderIdKeyHandler();

		this.iSubOrderID = new BG_TTextField();
		this.iSubOrderID.addKeyListener(this.iOrderIdAndSubOrderIdKeyHandler);
		this.iOrderID = new BG_TTextField();
		this.iOrderID.addKeyListener(this.iOrderIdAndSubOrderIdKeyHandler);

		// 7 rows and 0 columns: the height is fixed in rows and the width comes from the layout.
		this.iDescription = new JTextArea(7, 0);
		this.iDescription.setWrapStyleWord(true);
		this.iDescription.setLineWrap(true);

		this.iCreatedFrom = new JLabel();
		this.iCreatedFrom.setIcon(BG_TImageIcon.LoadImageFor("f_info"));

		this.iTLocation = new PL_TSJLSelector();
		// The provider lets the selector build a job wrapper from the current form values. The
		// listener fills an empty name or order id once a folder is chosen.
		this.iTLocation.SetDataProvider(new LocationDataProvider());
		this.iTLocation.AddOutputSpecChangeListener(new LocationChangeListener());

		this.iDateSelector = new DateSelectorPanel();

		// Labels
		JLabel dueLabel = new JLabel(Loc.translate("pilot2.label.due"));
		JLabel jobNameLabel = new JLabel(Loc.translate("pilot2.label.jobname"));
		JLabel locationCategoryLabel = new JLabel(Loc.translate("pilot2.label.locationcategory"));
		JLabel descriptionLabel = new JLabel(Loc.translate("pilot2.label.description"));
		JLabel orderIdLabel = new JLabel(Loc.translate("pilot2.label.orderid"));
		JLabel subOrderIdLabel = new JLabel(Loc.translate("pilot2.label.suborderid"));
		JLabel projectIdLabel = new JLabel(Loc.translate("pilot2.label.projectid"));

		JLabel lastActorLabel = new JLabel(Loc.translate("pilot2.lab.lastactor"));

		EG_TMultiLineLabel folderHelpLabel = new EG_TMultiLineLabel(Loc.translate("pilot2.help.folder"));

		// preview panel
		this.iPreviewPane = new PL_TPreviewPane();
		JPanel previewPanel = new JPanel();
		previewPanel.setOpaque(false);
		previewPanel.setLayout(new BorderLayout());
		previewPanel.add(this.iPreviewPane, BorderLayout.NORTH);

		// order panel: [orderId | subOrderIdLabel | subOrderId]
		JPanel orderPanel = new JPanel(new GridBagLayout());
		orderPanel.setOpaque(false);
		GridBagConstraints opc = new GridBagConstraints();
		// The spare width is split 0.7 to the order id and 0.3 to the sub-order id. The label
		// between them gets weight 0 and no fill.
		opc.weightx = 0.7;
		opc.fill = GridBagConstraints.HORIZONTAL;
		orderPanel.add(this.iOrderID, opc);

		opc.weightx = 0;
		opc.fill = GridBagConstraints.NONE;
		opc.insets.left = 6;
		orderPanel.add(subOrderIdLabel, opc);

		opc.weightx = 0.3;
		opc.fill = GridBagConstraints.HORIZONTAL;
		orderPanel.add(this.iSubOrderID, opc);

		// form panel: LabelsGrid + ValuesGrid
		JPanel formPanel = new JPanel();
		formPanel.setOpaque(false);
		formPanel.setLayout(new GridBagLayout());

		// Labels grid
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.EAST;
		formPanel.add(orderIdLabel, c);
		c.gridy += 1;
		// Every row after the first gets a 5-pixel top gap, so the first label stays flush with
		// the order panel.
		c.insets.top = 5;
		formPanel.add(jobNameLabel, c);
		c.gridy += 1;
		c.insets.top = 5;
		formPanel.add(locationCategoryLabel, c);
		c.gridy += 1;
		// NORTHEAST keeps the Description label at the top of the tall text-area row instead of
		// centred beside it.
		c.anchor = GridBagConstraints.NORTHEAST;
		formPanel.add(descriptionLabel, c);
		c.gridy += 1;
		// The anchor goes back to EAST so the Due label is centred on the date selector row.
		c.anchor = GridBagConstraints.EAST;
		formPanel.add(dueLabel, c);

		// Values grid
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.insets.left = 5;
		// Weight 1 with horizontal fill lets the value column take all extra width of the form.
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		formPanel.add(orderPanel, c);
		c.gridy += 1;
		c.insets.top = 5;
		formPanel.add(this.iName, c);
		c.gridy += 1;
		c.insets.top = 5;
		formPanel.add(this.iLocationCategory, c);
		BG_TTextAreaScrollPane scrollPane = new BG_TTextAreaScrollPane(this.iDescription);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		c.gridy += 1;
		// BOTH lets the description scroll pane fill its whole cell.
		c.fill = GridBagConstraints.BOTH;
		formPanel.add(scrollPane, c);
		c.gridy += 1;
		// NONE keeps the date selector at its preferred size.
		c.fill = GridBagConstraints.NONE;
		formPanel.add(this.iDateSelector, c);

		// ////////////////
		// Details panel
		// ////////////////
		JPanel detailsPanel = new JPanel();
		detailsPanel.setOpaque(false);
		detailsPanel.setLayout(new GridBagLayout());

		// Fill panel
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.insets.right = 5;
		c.insets.bottom = 5;
		c.anchor = GridBagConstraints.EAST;
		// Project id label in row 0. Category labels follow in rows 1 to 3 and the last-actor
		// label in row 4.
		detailsPanel.add(projectIdLabel, c);
		c = new GridBagConstraints();
		c.gridy = 1;
		c.gridx = 0;
		c.insets.right = 5;
		c.insets.bottom = 5;
		c.anchor = GridBagConstraints.EAST;
		detailsPanel.add(cat1Label, c);
		c.gridy += 1;
		detailsPanel.add(cat2Label, c);
		c.gridy += 1;
		detailsPanel.add(cat3Label, c);
		c.gridy += 1;
		// The last label drops its bottom gap so it lines up with the last-actor combo, which also
		// uses a zero bottom inset.
		c.insets.bottom = 0;
		detailsPanel.add(lastActorLabel, c);

		c.gridy += 2;
		c.insets.right = 0;
		c.insets.bottom = 5;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridx = 1;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = 1;
		// Values go in column 1, starting at row 0 beside the project id label, and stretch
		// horizontally with weight 1.
		detailsPanel.add(this.iProjectID, c);

		c.gridwidth = 1;
		c.gridy += 1;
		detailsPanel.add(cat1Combo, c);
		// Category buttons sit in column 2 with weight 0 and a 5-pixel left gap, so only the
		// combos in column 1 take the extra width.
		c.gridx = 2;
		c.weightx = 0.0;
		c.insets.left = 5;
		detailsPanel.add(cat1Button, c);
		c.weightx = 1.0;
		c.gridy += 1;
		c.gridx = 1;
		c.insets.left = 0;
		detailsPanel.add(cat2Combo, c);
		c.gridx = 2;
		c.weightx = 0.0;
		c.insets.left = 5;
		detailsPanel.add(cat2Button, c);
		c.weightx = 1.0;
		c.gridy += 1;
		c.gridx = 1;
		c.insets.left = 0;
		detailsPanel.add(cat3Combo, c);
		c.gridx = 2;
		c.weightx = 0.0;
		c.insets.left = 5;
		detailsPanel.add(cat3Button, c);

		// filler
		c.gridx = 3;
		c.insets.left = 0;
		// Glue in column 3 of the third category row gives the grid a fourth column, which the
		// separator and the later rows span.
		detailsPanel.add(Box.createGlue(), c);

		c.gridy += 1;
		c.gridx = 1;
		c.insets.bottom = 0;
		// Row 4 holds the last-actor combo, beside its label.
		detailsPanel.add(this.iLastActor, c);


		c.gridx = 0;
		c.gridy += 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		// The separator starts at column 0, spans all four columns (row 5) and has 10 pixels above
		// and below.
		c.gridwidth = 4;
		c.insets.top = 10;
		c.insets.bottom = 10;
		detailsPanel.add(BG_TSeparator.createGradientSeparator(), c);

		// The folder help text goes to row 8, the selector to row 16 and the created-from note to
		// row 20. GridBagLayout gives empty rows no height, so these gaps add no space.
		c.gridy += 3;
		c.insets.left = 0;
		c.insets.top = 5;
		c.insets.bottom = 0;
		detailsPanel.add(folderHelpLabel, c);
		c.gridy = 16;
		detailsPanel.add(this.iTLocation, c);

		c.gridwidth = 4;
		c.gridx = 0;
		c.gridy += 4;
		c.anchor = GridBagConstraints.SOUTHWEST;
		// weighty 1 makes this last row take all spare height, and SOUTHWEST pins the note to the
		// bottom-left corner.
		c.weighty = 1;
		detailsPanel.add(this.iCreatedFrom, c);


		// /////////////////
		// JobCreationInfo
		// /////////////////
		JPanel headerPanel = new JPanel();
		headerPanel.setOpaque(false);
		// Gaps of 15 pixels separate the preview, the form and the separator.
		headerPanel.setLayout(new BorderLayout(15, 15));
		headerPanel.add(previewPanel, BorderLayout.WEST);
		headerPanel.add(formPanel, BorderLayout.CENTER);
		headerPanel.add(BG_TSeparator.createGradientSeparator(), BorderLayout.SOUTH);

		// Add the panels
		this.setLayout(new BorderLayout(0, 15));
		this.add(headerPanel, BorderLayout.NORTH);
		this.add(detailsPanel, BorderLayout.CENTER);
	}

	@Override
	public String getName()
	{
		return Loc.translate("pilot2.jobcreation.info.title");
	}

	@Override
	public void Init()
	{
		// Without a job only the logged-in user is preselected as last actor; all other fields
		// keep their current values.
		if (this.GetJob() == null)
		{
			BG_TUserInfo user = UserInfo.Who();
			this.iLastActor.setSelectedItem(user);
		}
		else
		{
			this.iPreviewPane.setJob(this.GetJob());
			J_TJobWrapper wrapper = this.GetJob().GetWrapper();
			this.initialize(wrapper);

			// the OrderID and SubOrderID can only be changed for a job that
			// has not been created yet.
			if (wrapper.getJID() != null)
			{
				this.iOrderID.setEditable(false);
				this.iSubOrderID.setEditable(false);
			}
			else
			{
				this.iOrderID.setEditable(true);
				this.iSubOrderID.setEditable(true);
			}
		}

		// Deferred to a later event so the focus request runs after the current event, once the
		// panel is in place. selectAll lets typing replace the whole id.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				PL_TGeneralInfo.this.iOrderID.grabFocus();
				PL_TGeneralInfo.this.iOrderID.selectAll();
			}
		});
	}

	/**
	 * Fills only fields that are still empty, so values set earlier, such as by SetURL, win over
	 * the template. Categories, scope mode and the created-from note are always taken from the
	 * template.
	 */
	@Override
	public void SetTemplateJob(PL_TJobElement template)
	{
		// if null: nothing to do
		if (template == null)
		{
			return;
		}

		J_TJobWrapper copyFrom = template.GetWrapper();

		// lastactor
		if (this.iLastActor.getSelectedItem() == null)
		{
			String actor = copyFrom.getActor();
			if (actor != null && !actor.equals(""))
			{
				// try to set the user with the given name
				this.iLastActor.setSelectedUser(actor);
			}
		}

		// name
		String name = copyFrom.getName();
		String orderId = copyFrom.getOrderId();
		String subOrderId = copyFrom.getSubOrderId();
		// Detects whether the template used the default name. Example: order "A1", sub-order "2"
		// and name "A1_2" take the first branch. The new name becomes the translated copy-from
		// text for "A1", followed by "_2".
		String jobName = orderId + "_" + subOrderId;
		System.out.println("Is name " + name + " equal to " + jobName + " ?");
		if (name.equals(jobName))
		{

			// default string was used, also use on copy.
			if (this.iName.getText() == null || this.iName.getText().equals(""))
			{
				this.iName.setText(Loc.translate("pilot2.copyfrom", orderId) + "_" + subOrderId);
			}
		}
		else if (this.iName.getText() == null || this.iName.getText().equals(""))
		{
			this.iName.setText(Loc.translate("pilot2.copyfrom", copyFrom.getName()));
		}

		// Order ID
		if (this.iOrderID.getText() == null || this.iOrderID.getText().equals(""))
		{
			String id = Loc.translate("pilot2.copyfrom", copyFrom.getOrderId());
			this.iOrderID.setText(id);
			// Records the prefilled order id as the old id. Because the name was built from this
			// same id plus "_" and the sub-order id, later id edits still count the name as
			// derived and keep renaming it.
			this.iOrderIdAndSubOrderIdKeyHandler.SetOldOrderID(id);
		}

		// Sub order ID
		if (this.iSubOrderID.getText() == null || this.iSubOrderID.getText().equals(""))
		{
			String id = copyFrom.getSubOrderId();
			this.iSubOrderID.setText(id);
			this.iOrderIdAndSubOrderIdKeyHandler.SetOldSubOrderID(id);
		}

		// description
		if (this.iDescription.getText() == null || this.iDescription.getText().equals(""))
		{
			this.iDescription.setText(copyFrom.getDescription());
		}

		// The template path passes false where initialize passes true.
		this.iCat1.Model2GUI(copyFrom, false);

		this.iCat2.Model2GUI(copyFrom, false);

		this.iCat3.Model2GUI(copyFrom, false);

		this.iScopeMode = copyFrom.getScopeMode();

		// Keeps the template's lead time: new due = now + (template due − template creation).
		// Example: created on the 1st and due on the 4th gives 3 days, so the new job is due 3
		// days from now. Any exception is printed and the date stays unset.
		try
		{
			if (this.iDateSelector.getDate() == null)
			{
				Date otherDueDate = copyFrom.getDueDate();
				if (otherDueDate != null)
				{
					long dueDiff = otherDueDate.getTime() - copyFrom.getCreationDate().getTime();
					Date newDueDate = new Date(new Date().getTime() + dueDiff);
					this.iDateSelector.setDate(newDueDate);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Proposes a sibling of the template's folder, named after the new job. Example: template
		// folder …/jobs/A1_2 and name "X" give …/jobs/X. It reads iName, so the name must already
		// be set above.
		if (this.iTLocation.GetLocation() == null)
		{
			BG_TURL location = copyFrom.getUrl();
			if (location != null)
				try
				{
					BG_TURL newLoc = location.Parent().Child(this.iName.getText());
					this.iTLocation.update(newLoc, null);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
		}
		// The created-from note is set here only while the current job has not been created.
		if (this.GetJob() == null || this.GetJob().GetWrapper().getJID() == null)
		{
			this.iCreatedFrom.setIcon(BG_TImageIcon.LoadImageFor("f_info"));
			this.iCreatedFrom.setText(Loc.translate("p.geninfo.createdfrom", copyFrom.getName()));
		}

		// store the customer id on the clipboard
		try
		{
			// An existing CustID on the clipboard is kept. The template's customer is stored only
			// when none is present and it is non-null.
			if (this.GetClipBoardElement("CustID") == null)
			{
				if (copyFrom.getCustomer() != null)
				{
					this.SetClipBoardElement("CustID", copyFrom.getCustomer());
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A null url clears the selector. Otherwise the folder is fixed in the selector, and both the
	 * order id and the name are overwritten with the folder's file name, even if fixing the folder
	 * failed.
	 */
	@Override
	public void SetURL(BG_TURL url)
	{
		// Set new URL
		if (url == null)
		{
			this.iTLocation.update(null, null);
		}
		else
		{
			try
			{
				this.iTLocation.SetFixedURL(url);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Msg.error(this, Loc.translate("pilot2.error.couldnotinitfolder", e.getMessage()), e);
			}
			String fileName = url.FileName();

			// Fill in the name and orderID from the folder.
			this.iOrderID.setText(fileName);
			this.iName.setText(fileName);
		}
	}

	@Override
	public boolean performsErrorHandlingInSave()
	{
		return true;
	}

	@Override
	public String Save()
	{
		// track if the error is already handled.
		this.iErrorHandledInSave = false;

		try
		{
			// obtain attributes and check them.
			String result = this.validateAttributes();
			if (result != null)
			{
				return result;
			}

			// convert data to a job
			J_TJobWrapper job = this.GetJob().GetWrapper();

			// The product check runs only when the "BSProducts" flex permission is on, a folder is
			// chosen, and the job is new or its folder differs from the stored one.
			boolean professionalBSMode = BG_TPerm.FlexInfo("BSProducts");
			boolean isCreate = false;
			boolean isMove = false;
			BG_TURL url = this.iTLocation.GetLocation();

			if (professionalBSMode)
			{
				if (job.getJID() == null)
				{
					isCreate = true;
				}
				else
				{
					if (url != null && !url.equals(job.getUrl()))
					{
						isMove = true;
					}
				}
			}

			if (professionalBSMode && url != null && (isCreate || isMove))
			{
				// check the products in the folder before creating or moving
				// the job
				int checkValue = 3;
				Window owner = BGUtilities.WindowForComponent(this);
				// Busy mode is switched off on both paths before any message or dialog appears.
				BGUtilities.setGlobalBusyOn(this);
				try
				{
					checkValue = PL_TProductsOptionDlg.checkProductsInFolder(url);
					BGUtilities.setGlobalBusyOff(this);
				}
				catch (Throwable e)
				{
					e.printStackTrace();
					BGUtilities.setGlobalBusyOff(this);
					Msg.error(this, Loc.translate("pl.prd.err.prdquery"), e);
					this.iErrorHandledInSave = true;
					return null;
				}

				// The check result decides: 3 returns the query error; 2 opens the linked dialog
				// (mode 0, or 2 for a move) and always stops the save; 1 opens the unlinked dialog
				// (mode 1, or 3 for a move) and continues only when the answer is 0. Any other
				// value continues.
				if (checkValue == 3)
				{
					return Loc.translate("pl.prd.err.prdquery");
				}
				else
					if (checkValue == 2)
					{
						int mode = 0;
						if (isMove)
						{
							mode = 2;
						}
						// linked
						owner = (Window) SwingUtilities.getAncestorOfClass(Window.class, this);
						PL_TProductsOptionDlg dlg = new PL_TProductsOptionDlg(owner, Loc.translate("pl.prd.tit.linked"), true, mode, url);
						dlg.setVisible(true);
						dlg.dispose();
						this.iErrorHandledInSave = true;
						return null;
					}
					else
						if (checkValue == 1)
						{
							// Unlinked
							int mode = 1;
							if (isMove)
							{
								mode = 3;
							}
							owner = (Window) SwingUtilities.getAncestorOfClass(Window.class, this);
							PL_TProductsOptionDlg dlg = new PL_TProductsOptionDlg(owner, Loc.translate("pl.prd.tit.unlinked"), true, mode, url);
							dlg.setVisible(true);
							int answer = dlg.getAnswer();
							dlg.dispose();
							if (answer != 0)
							{
								this.iErrorHandledInSave = true;
								return null;
							}
						}
			}

			// A read-only name field leaves the wrapper's name untouched.
			if (this.iName.isEditable())
			{
				job.setName(this.iName.getText());
			}

			String selectedLocationCategory = (String) this.iLocationCategory.getSelectedItem();
			// An empty selection is the "no category" entry and is stored as null. initialize maps
			// null back to "".
			if (selectedLocationCategory != null && selectedLocationCategory.isEmpty())
			{
				selectedLocationCategory = null;
			}
			job.setLocationCategory(selectedLocationCategory);

			// Each id setter is called only when the screen value differs from the wrapper's. An
			// empty order id before the save needs non-empty input to be written.
			if (this.iOrderID.isEditable())
			{
				String orderID = job.getOrderId();
				String orderID_gui = this.iOrderID.getText();
				if (orderID == null || orderID.equals(""))
				{
					// no orderID before save
					if (orderID_gui != null && !orderID_gui.equals(""))
					{
						// but orderID on screen (user input)
						job.setOrderId(orderID_gui);
					}
				}
				else
				{
					// orderID before ...
					if (!orderID.equals(orderID_gui))
					{
						// but changed in gui
						job.setOrderId(orderID_gui);
					}
				}
			}
			if (this.iSubOrderID.isEditable())
			{
				String subOrderID = job.getSubOrderId();
				String subOrderID_gui = this.iSubOrderID.getText();
				// Only null counts as "no sub-order id" here, so an existing "" is compared like
				// any other value.
				if (subOrderID == null)
				{
					// no suborderID before save
					if (subOrderID_gui != null && !subOrderID_gui.equals(""))
					{
						// but suborderID on screen (user input)
						job.setSubOrderId(subOrderID_gui);
					}
				}
				else
				{
					// suborderID before ...
					if (!subOrderID.equals(subOrderID_gui))
					{
						// but changed in gui
						job.setSubOrderId(subOrderID_gui);
					}
				}
			}

			String projectID = job.getProjectId();
			String projectID_gui = this.iProjectID.getText();
			// The project id field is copied whether or not it is editable, using the same
			// only-if-changed rule.
			if (projectID == null)
			{
				// no projectID before save
				if (projectID_gui != null && !projectID_gui.equals(""))
				{
					// but projectID on screen (user input)
					job.setProjectId(projectID_gui);
				}
			}
			else
			{
				// projectID before ...
				if (!projectID.equals(projectID_gui))
				{
					// but changed in gui
					job.setProjectId(projectID_gui);
				}
			}

			this.iCat1.GUI2Model(job);
			this.iCat2.GUI2Model(job);
			this.iCat3.GUI2Model(job);

			// Handle the Description
			String description = this.iDescription.getText();
			String jobDescription = job.getDescription();
			// The text area's text replaces the stored description whenever the two differ,
			// including a change to an empty description.
			if (jobDescription == null)
			{
				// no description before
				if (description != null)
				{
					// but yes on screen
					job.setDescription(description);
				}
			}
			else
			{
				if (!jobDescription.equals(description))
				{
					job.setDescription(description);
				}
			}
			// actor
			String actor = null;
			if (this.iLastActor.getSelectedItem() != null)
			{
				// The actor is stored as the user's toString2 text. With no user selected, an
				// existing actor is cleared: oldActor.equals(null) is false, so setActor(null)
				// runs.
				actor = ((BG_TUserInfo) this.iLastActor.getSelectedItem()).toString2();
			}
			String oldActor = job.getActor();
			if (oldActor == null)
			{
				if (actor != null)
					job.setActor(actor);
			}
			else
			{
				if (!oldActor.equals(actor))
					job.setActor(actor);
			}

			// Handle the due Date
			Date currentDueDate = null;
			// An unreadable date aborts the save with p.err.duedate before any server call. An
			// empty date clears the due date.
			try
			{
				currentDueDate = this.iDateSelector.getDate();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// incorrect date format or invalid due date
				return Loc.translate("p.err.duedate", e.getMessage());
			}
			if (currentDueDate != null)
			{
				Date oldDueDate = job.getDueDate();
				if (oldDueDate == null || !currentDueDate.equals(oldDueDate))
				{
					job.setDueDate(currentDueDate);
				}
			}
			else
			{
				job.setDueDate(null);
			}
			// Written back unchanged, so the scope mode from the job or template survives the
			// save.
			job.setScopeMode(this.iScopeMode);

			// Create path. The folder is set on the wrapper only when one is chosen, and the
			// create flag tells CreateJob whether a folder was given.
			if (job.getJID() == null)
			{
				boolean create = false;

				BG_TURL createURL = this.iTLocation.GetLocation();
				if (createURL != null)
				{
					job.setUrl(createURL);
					create = true;
				}

				// GUI

				Window owner = BGUtilities.WindowForComponent(this);
				CreateDialog dialog = new CreateDialog(owner, Loc.translate("p.tit.createjob"));
				String templateJobID = this.GetTemplateJobID();
				if (templateJobID != null)
				{
					boolean[] toCopy = this.GetToCopy();

					// Entries 5 and 7, and 8 when the array has more than eight, are cleared
					// before the copy.
					toCopy[5] = false;
					toCopy[7] = false;
					if (toCopy.length > 8)
					{
						toCopy[8] = false;
					}
					job.setCreationDate(new Date());
					// Four entries mean a copy from a template to CreateDialog; two mean a plain
					// create. The order must match CreateDialog.PerformAction.
					ArrayList list = new ArrayList(4);
					list.add(job);
					list.add(Boolean.valueOf(create));
					list.add(templateJobID);
					list.add(toCopy);
					dialog.SetObjects(list);
				}
				else
				{
					// create new
					job.setCreationDate(new Date());
					ArrayList list = new ArrayList(2);
					list.add(job);
					list.add(Boolean.valueOf(create));
					dialog.SetObjects(list);
				}
				dialog.SetDescription(Loc.translate("p.desc.createjob"));
				dialog.SetIndeterminate();
				dialog.StartAction();
				// The icon can be stored only under a JID, so it is saved only if the wrapper
				// carries one after the create action.
				if (job.getJID() != null && this.iPreviewPane.hasIconChanged())
				{
					this.iPreviewPane.saveIcon(job.getJID());
				}
				return dialog.Result();
			}

			// update
			if (this.iPreviewPane.hasIconChanged())
			{
				this.iPreviewPane.saveIcon(job.getJID());
			}
			BG_TURL newUrl = this.iTLocation.GetLocation();
			// Folder change on an existing job. Without an old folder the new one is only set on
			// the wrapper. Otherwise the user confirms a relocation with copy/delete choices.
			if (newUrl != null && !newUrl.equals(job.getUrl()))
			{
				// changed folder
				if (job.getUrl() == null)
				{
					// the old folder is null, just set the new folder in the
					// job and save...
					job.setUrl(newUrl);
				}
				else
				{
					// ask what to do
					// Moved
					RelocatePanel panel = new RelocatePanel(job.getUrl(), newUrl);
					if (JOptionPane.showConfirmDialog(this, panel, Loc.translate("p.tit.JRELOCATE"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION)
					{
						boolean delete = panel.GetDeleteFiles();
						boolean copy = panel.GetCopyFiles();
						ArrayList list = new ArrayList(4);
						list.add(job);
						list.add(newUrl);
						list.add(Boolean.valueOf(copy));
						list.add(Boolean.valueOf(delete));
						Window owner = BGUtilities.WindowForComponent(this);
						RelocateDialog dialog = new RelocateDialog(owner, Loc.translate("p.tit.relocatejob"));
						dialog.SetObjects(list);
						dialog.SetDescription(Loc.translate("p.desc.relocatejob"));
						dialog.SetIndeterminate();
						dialog.StartAction();
						// A failed relocation returns its error without updating. On success the
						// save goes on to the update below.
						if (dialog.Result() != null)
						{
							return dialog.Result();
						}
					}
					else
					{
						// user didnt continue
						this.iTLocation.update(job.getUrl(), null);
					}
				}
			}

			ArrayList list = new ArrayList(1);
			list.add(job);
			Window owner = BGUtilities.WindowForComponent(this);
			UpdateDialog dialog = new UpdateDialog(owner, Loc.translate("p.tit.updatejob"));
			dialog.SetObjects(list);
			dialog.SetDescription(Loc.translate("p.desc.updatejob"));
			dialog.SetIndeterminate();
			dialog.StartAction();
			return dialog.Result();

		}
		catch (Exception ex)
		{
			// Any unexpected exception becomes the returned error text.
			ex.printStackTrace();
			return ex.getLocalizedMessage();
		}
	}

	/**
	 * Acts only for jobs without a JID, and a null new name leaves the field as is. The old and
	 * new names are passed to the folder selector so it can adjust the proposed folder name.
	 */
	private void setJobName(String oldJobName, String newJobName)
	{
		// still only valid for new jobs
		PL_TJobElement job = this.GetJob();
		J_TJobWrapper wrapper = job.GetWrapper();
		if (wrapper.getJID() != null)
		{
			return;
		}
		if (newJobName != null)
		{
			this.iName.setText(newJobName);
			this.setNewJobFolderName(oldJobName, newJobName);
		}
	}

	private void setNewJobFolderName(String oldJobName, String newJobName)
	{
		this.iTLocation.SetNewJobFolderName(oldJobName, newJobName);
	}

	/**
	 * Copies every wrapper value into the fields. A null wrapper instead resets the form, with
	 * scope "PDF" and the first location entry selected.
	 */
	private void initialize(J_TJobWrapper wrapper)
	{
		if (wrapper != null)
		{
			String actor = wrapper.getActor();
			// A stored actor is selected by name. Without one, an existing job shows no actor and
			// a new job shows the logged-in user.
			if (actor != null && !actor.equals(""))
			{
				// try to set the user with the given name
				this.iLastActor.setSelectedUser(actor);
			}
			else
			{
				if (this.GetJob() != null && this.GetJob().GetWrapper().getJID() != null)
				{
					this.iLastActor.setSelectedItem(null);
				}
				else
				{
					this.iLastActor.setSelectedItem(UserInfo.Who());
				}
			}

			this.iName.setText(wrapper.getName());

			String wrapperLocationCategory = wrapper.getLocationCategory();
			if (wrapperLocationCategory == null)
			{
				wrapperLocationCategory = "";
			}
			this.iLocationCategory.setSelectedItem(wrapperLocationCategory);
			// The combo ignores a value that is not in its list. In that case the model is rebuilt
			// with the value first, a null entry second, then the full list. Example: "Annex"
			// gives ["Annex", null, "", loc1, …].
			if (!wrapperLocationCategory.equals(this.iLocationCategory.getSelectedItem()))
			{
				List<String> allLoc = this.getAllLocations();
				allLoc.add(0, wrapperLocationCategory);
				allLoc.add(1, null);
				this.iLocationCategory.setModel(new BG_TSeparatorComboBoxModel(new Vector<String>(allLoc)));
				this.iLocationCategory.setSelectedItem(wrapperLocationCategory);
			}
			this.iOrderID.setText(wrapper.getOrderId());
			this.iDescription.setText(wrapper.getDescription());

			this.iCat1.Model2GUI(wrapper, true);

			this.iCat2.Model2GUI(wrapper, true);

			this.iCat3.Model2GUI(wrapper, true);
			this.iProjectID.setText(wrapper.getProjectId());
			this.iSubOrderID.setText(wrapper.getSubOrderId());

			this.iDateSelector.setDate(wrapper.getDueDate());

			this.iScopeMode = wrapper.getScopeMode();

			// Folder
			if (wrapper.getUrl() == null)
			{
				this.iTLocation.update(null, null);
			}
			else
			{
				try
				{
					this.iTLocation.update(wrapper.getUrl(), null);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Msg.error(this, Loc.translate("pilot2.error.couldnotinitfolder", e.getMessage()), e);
				}
				// A job with a folder but no name gets its folder's file name as both order id and
				// name. This changes the wrapper itself, not just the fields.
				if (wrapper.getName() == null)
				{
					// must have a name, if no name, then create one
					String fileName = wrapper.getUrl().FileName();
					wrapper.setOrderId(fileName);
					wrapper.setName(fileName);

					// Fill in the name and orderID from the folder.
					this.iOrderID.setText(fileName);
					this.iName.setText(fileName);
				}
			}

			String createdFromJID = wrapper.getCreatedFrom();
			if (createdFromJID != null && !createdFromJID.equals(""))
			{
				this.iCreatedFrom.setIcon(BG_TImageIcon.LoadImageFor("f_info"));
				// obtain name
				try
				{
					// Replaces the JID with the source job's name. If the lookup fails or returns
					// null, the raw JID is shown.
					J_TJobWrapper jw = Finder.getJobServer().GetJob(createdFromJID);
					if (jw != null)
					{
						createdFromJID = jw.getName();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				this.iCreatedFrom.setText(Loc.translate("p.geninfo.createdfrom", createdFromJID));
			}
			else
			{
				this.iCreatedFrom.setText("");
				this.iCreatedFrom.setIcon(null);
			}

			// store the customer id on the clipboard
			try
			{
				// Unlike SetTemplateJob, this overwrites any CustID already on the clipboard.
				if (wrapper.getCustomer() != null)
				{
					this.SetClipBoardElement("CustID", wrapper.getCustomer());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			this.iLastActor.setSelectedItem(null);
			this.iName.setText(null);
			this.iOrderID.setText(null);
			this.iDescription.setText(null);
			this.iLocationCategory.setSelectedIndex(0);
			this.iCat1.Model2GUI(null, true);

			this.iCat2.Model2GUI(null, true);

			this.iCat3.Model2GUI(null, true);
			this.iSubOrderID.setText(null);
			this.iDateSelector.setDate(null);
			this.iScopeMode = "PDF";
			this.iTLocation.update(null, null);
			this.iCreatedFrom.setText("");
			this.iCreatedFrom.setIcon(null);
		}
	}

	/**
	 * Returns the first failing rule's message, or null if valid. The order id and name must be
	 * non-empty. A chosen folder is checked only when the job is new or the folder differs from
	 * the job's own.
	 */
	private String validateAttributes()
	{
		// order ID
		if (this.iOrderID.getText() == null || this.iOrderID.getText().equals(""))
		{
			return Loc.translate("pl.err.GIVE_ORDERID");
		}

		// name
		if (this.iName.getText() == null || this.iName.getText().equals(""))
		{
			return Loc.translate("pl.err.GIVE_NAME");
		}

		// The folder chosen by the user

		BG_TURL url = this.iTLocation.GetLocation();
		if (url != null)
		{
			// check if the folder was edited and is not the folder of the
			// current job
			PL_TJobElement job = this.GetJob();
			if (job == null || job.GetWrapper().getJID() == null || !url.equals(job.GetWrapper().getUrl()))
			{
				// check if new folder has a container already linked
				try
				{
					// The folder must not already have a linked container (IsJobContainer returns
					// a non-empty result). If the check throws, the exception is printed and the
					// rule passes.
					if (!Finder.getContainerServer().IsJobContainer(url).isEmpty())
					{
						return Loc.translate("pl.err.CONTAINER_SELECTED");
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// Check if the selected folder contains a job or lies inside
				// one.
				try
				{
					J_TProxy prox = Finder.getJobServer();

					// Rejects a folder that contains a job's folder. InsideJob2 returns a flag at
					// index 0 and, when true, a detail at index 1 for the message.
					if (prox.ContainsFolderOfJob(url) != null)
					{
						return Loc.translate("pl.err.CONTAINS_JOB");
					}

					Vector res = prox.InsideJob2(url, true);
					if ((Boolean) res.get(0))
					{
						return Loc.translate("pl.err.IN_JOB", res.get(1));
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// Check if the selected folder is a Hot Folder
				try
				{
					// Rejects hot folders. If the hot-folder server could not start, the check is
					// skipped silently; other exceptions are printed and pass.
					if (Finder.getHotFolderServer().IsHotFolder(url))
					{
						return Loc.translate("pl.err.FOLDER_ISHOT", url.toString2());
					}
				}
				catch (BGM_TProxy.BGM_EServerCouldNotStart e)
				{
					// don't warn the user for this.
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

			}
		}

		// Valid.
		return null;
	}

	/**
	 * Joins the non-empty parts with "_". Examples: ("A1","2") gives "A1_2", ("A1","") gives "A1",
	 * ("","2") gives "2", and two empty parts give "".
	 */
	private String calculateJobName(String oldOrderId, String oldSubOrderId)
	{
		StringBuffer buf = new StringBuffer();
		if (oldOrderId != null && !oldOrderId.equals(""))
		{
			buf.append(oldOrderId);
		}
		if (oldSubOrderId != null && !oldSubOrderId.equals(""))
		{
			if (buf.length() != 0)
			{
				buf.append("_");
			}
			buf.append(oldSubOrderId);
		}
		String result = buf.toString();
		if (result.equals("_"))
		{
			result = null;
		}
		return result;
	}

	private Vector<String> getAllLocations()
	{
		try
		{
			// Copies into a new list so a "" entry, the "no category" choice, can be put first.
			// initialize also inserts into the returned vector. On failure an empty vector is
			// returned.
			List<String> allLoc = new ArrayList<String>(PL_TLocations.getLocations());
			allLoc.add(0, "");
			return new Vector<String>(allLoc);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return new Vector<String>(0);
		}
	}

	private class UpdateDialog extends BG_TTimeConsumingAcDialog<Object>
	{
		private String iResult;

		public UpdateDialog(Window owner, String title)
		{
			super(owner, title);

			this.iResult = null;
		}

		public void Cancel()
		{
		}

		/**
		 * Runs UpdateJob. A duplicate key gets its own message; any other failure leaves the
		 * update error in iResult, which stays null on success.
		 */
		public void PerformAction(List<Object> parameters)
		{
			J_TJobWrapper job = (J_TJobWrapper) parameters.get(0);

			try
			{
				J_TProxy prox = Finder.getJobServer();
				prox.UpdateJob(job);
			}
			catch (BG_EException be)
			{
				if ("DB_EDuplKeyException".equals(be.GetSubClassName()))
				{
					be.printStackTrace();
					this.iResult = Loc.translate("p.err.DUPL_KEYEXC");
				}
				else
				{
					be.printStackTrace();
					this.iResult = Loc.translate("pl.err.UPDATE_JOB", be.getMessage());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				this.iResult = Loc.translate("pl.err.UPDATE_JOB", e.getMessage());
			}
		}

		public String Result()
		{
			return this.iResult;
		}
	}

	private class RelocateDialog extends BG_TTimeConsumingAcDialog<Object>
	{
		private String iResult;

		public RelocateDialog(Window owner, String title)
		{
			super(owner, title);

			this.iResult = null;
		}

		public void Cancel()
		{
		}

		/**
		 * Reads the parameters in the order Save adds them: job, new folder, copy flag, delete
		 * flag.
		 */
		public void PerformAction(List<Object> parameters)
		{
			J_TJobWrapper job = (J_TJobWrapper) parameters.get(0);
			BG_TURL newUrl = (BG_TURL) parameters.get(1);
			boolean copy = ((Boolean) parameters.get(2)).booleanValue();
			boolean delete = ((Boolean) parameters.get(3)).booleanValue();

			try
			{
				J_TProxy prox = Finder.getJobServer();
				// On success the wrapper's URL is updated here too, so the update that follows
				// does not see the folder as changed. A false result and any exception both give
				// the relocate error.
				if (prox.ReLocateJob(job.getJID(), newUrl, copy, delete))
				{
					job.setUrl(newUrl);
					job.ClearDirtyFlag(32);
				}
				else
				{
					this.iResult = Loc.translate("p.err.RELOCATEJOB");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				this.iResult = Loc.translate("p.err.RELOCATEJOB");
			}
		}

		public String Result()
		{
			return this.iResult;
		}
	}

	private class CreateDialog extends BG_TTimeConsumingAcDialog<Object>
	{
		private String iResult;

		public CreateDialog(Window owner, String title)
		{
			super(owner, title);

			this.iResult = null;
		}

		public void Cancel()
		{
		}

		public void PerformAction(List<Object> parameters)
		{
			J_TJobWrapper job = (J_TJobWrapper) parameters.get(0);
			boolean create = ((Boolean) parameters.get(1)).booleanValue();
			String templateJobId = null;
			boolean[] toCopy = null;
			// copy?
			if (parameters.size() == 4)
			{
				templateJobId = (String) parameters.get(2);
				toCopy = (boolean[]) parameters.get(3);

			}

			try
			{
				J_TProxy prox = Finder.getJobServer();

				if (parameters.size() == 4)
				{
					prox.CreateJob(job, create, templateJobId, toCopy);
				}
				else
				{
					prox.CreateJob(job, create);
				}
			}
			catch (BG_EException be)
			{
				// A duplicate key and a job inside a data zone get their own messages. Any other
				// server error, or any other exception, gives the copy-job error.
				if ("DB_EDuplKeyException".equals(be.GetSubClassName()))
				{
					be.printStackTrace();
					this.iResult = Loc.translate("p.err.DUPL_KEYEXC");
				}
				else
					if ("ProductException$IsInDataZone".equals(be.GetSubClassName()))
					{
						be.printStackTrace();
						this.iResult = Loc.translate("p.err.IN_DATAZONE");
					}
					else
					{
						be.printStackTrace();
						this.iResult = Loc.translate("p.err.ERR_COPY_JOB", job.getName(), be.getMessage());
					}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				this.iResult = Loc.translate("p.err.ERR_COPY_JOB", e.getMessage());
			}
		}

		public String Result()
		{
			return this.iResult;
		}
	}

	private class JobNameKeyWorker implements Runnable
	{
		private Thread iThread;

		public JobNameKeyWorker()
		{

		}

		/**
		 * Each key release interrupts a worker that is still sleeping, which then returns, and
		 * starts a new one. Only the last keystroke within 200 ms updates the folder name. Daemon
		 * threads do not keep the JVM running.
		 */
		public void HandleKeys()
		{
			if (this.iThread != null && this.iThread.isAlive())
			{
				this.iThread.interrupt();
			}
			this.iThread = new Thread(this);
			this.iThread.setDaemon(true);
			this.iThread.start();
		}

		public void run()
		{
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException e)
			{
				return;
			}

			String name = PL_TGeneralInfo.this.iName.getText();
			// An empty old name is passed because only the new name is known here.
			PL_TGeneralInfo.this.setNewJobFolderName("", name);
		}
	}

	private class JobNameKeyHandler extends KeyAdapter
	{
		private JobNameKeyWorker iHandler;

		public JobNameKeyHandler()
		{
			this.iHandler = new JobNameKeyWorker();
		}

		@Override
		public void keyReleased(KeyEvent ke)
		{
			this.iHandler.HandleKeys();
		}
	}

	private class LocationDataProvider implements PL_ISJLDataProvider
	{
		public LocationDataProvider()
		{
		}

		/**
		 * Builds a new wrapper from the current fields for the selector, without touching the job
		 * being edited. Categories 4 to 7 and the customer entries come from the clipboard, and a
		 * null scope mode becomes "PDF".
		 */
		public J_TJobWrapper GetJobWrapper()
		{
			J_TJobWrapper result = new J_TJobWrapper();
			result.setOrderId(PL_TGeneralInfo.this.iOrderID.getText());
			result.setName(PL_TGeneralInfo.this.iName.getText());
			try
			{
				String wrapperLocationCategory = (String) PL_TGeneralInfo.this.iLocationCategory.getSelectedItem();
				if (wrapperLocationCategory != null && wrapperLocationCategory.isEmpty())
				{
					wrapperLocationCategory = null;
				}
				result.setLocationCategory(wrapperLocationCategory);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			result.setSubOrderId(PL_TGeneralInfo.this.iSubOrderID.getText());

			Date dueDate = null;
			try
			{
				dueDate = PL_TGeneralInfo.this.iDateSelector.getDate();
				result.setDueDate(dueDate);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			result.setDescription(PL_TGeneralInfo.this.iDescription.getText());

			PL_TGeneralInfo.this.iCat1.GUI2Model(result);
			PL_TGeneralInfo.this.iCat2.GUI2Model(result);
			PL_TGeneralInfo.this.iCat3.GUI2Model(result);
			try
			{
				result.setCategory4((String) PL_TGeneralInfo.this.GetClipBoardElement("Category4"));
				result.setCategory5((String) PL_TGeneralInfo.this.GetClipBoardElement("Category5"));
				result.setCategory6((String) PL_TGeneralInfo.this.GetClipBoardElement("Category6"));
				result.setCategory7((String) PL_TGeneralInfo.this.GetClipBoardElement("Category7"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (PL_TGeneralInfo.this.iScopeMode == null)
			{
				result.setScopeMode("PDF");
			}
			else
			{
				result.setScopeMode(PL_TGeneralInfo.this.iScopeMode);
			}

			// customer id from the clipboard
			result.setCustomer((String) PL_TGeneralInfo.this.GetClipBoardElement("CustID"));

			if (PL_TGeneralInfo.this.iLastActor.getSelectedItem() != null)
			{
				result.setActor(((BG_TUserInfo) PL_TGeneralInfo.this.iLastActor.getSelectedItem()).toString2());
			}

			result.setCustomerRef((String) PL_TGeneralInfo.this.GetClipBoardElement("CustRef"));
			result.setCSR((String) PL_TGeneralInfo.this.GetClipBoardElement("CustCSR"));
			result.setCSREMail((String) PL_TGeneralInfo.this.GetClipBoardElement("CustCSREMail"));

			result.setProjectId(PL_TGeneralInfo.this.iProjectID.getText());

			return result;
		}
	}

	private class LocationChangeListener implements BG_IBG_TURLChangeListener
	{
		/**
		 * Fills only an empty name or order id: from urlID when one is given, otherwise from the
		 * folder's file name. A typed value is never replaced. The selector's location is then
		 * copied into a system property.
		 */
		public void OutputSpecChanged(BG_TURL loc, String urlID)
		{
			if (loc != null)
			{
				if (urlID == null || urlID.equals(""))
				{
					// no urlID given
					if (PL_TGeneralInfo.this.iName.getText() == null || PL_TGeneralInfo.this.iName.getText().equals(""))
					{
						// no name given by the user, use the filename of the
						// location
						PL_TGeneralInfo.this.iName.setText(loc.FileName());
					}
					if (PL_TGeneralInfo.this.iOrderID.getText() == null || PL_TGeneralInfo.this.iOrderID.getText().equals(""))
					{
						// no order id given by the user, use the filename of
						// the location
						PL_TGeneralInfo.this.iOrderID.setText(loc.FileName());
					}
				}
				else
				{
					// a url id is given
					if (PL_TGeneralInfo.this.iName.getText() == null || PL_TGeneralInfo.this.iName.getText().equals(""))
					{
						// no name given by the user, use the url id
						PL_TGeneralInfo.this.iName.setText(urlID);
					}
					if (PL_TGeneralInfo.this.iOrderID.getText() == null || PL_TGeneralInfo.this.iOrderID.getText().equals(""))
					{
						// no order id given by the user, use the url id
						PL_TGeneralInfo.this.iOrderID.setText(urlID);
					}
				}
			}

			try
			{
				BG_TURL url = PL_TGeneralInfo.this.iTLocation.GetLocation();
				if (url != null)
				{
					System.setProperty("pilot_jobpanel_joburl", url.toString2());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private class OrderIdAndSubOrderIdKeyWorker implements Runnable
	{
		private Thread iThread;
		private String iOldOrderID;
		private String iOldSubOrderID;

		public OrderIdAndSubOrderIdKeyWorker()
		{

		}

		/**
		 * Set by SetTemplateJob so the first edit compares against the prefilled ids rather than
		 * the wrapper's.
		 */
		public void SetOldOrderID(String oldOID)
		{
			this.iOldOrderID = oldOID;
		}

		public void SetOldSubOrderID(String oldSOID)
		{
			this.iOldSubOrderID = oldSOID;
		}

		public void HandleKeys()
		{
			if (this.iThread != null && this.iThread.isAlive())
			{
				this.iThread.interrupt();
			}
			this.iThread = new Thread(this);
			this.iThread.setDaemon(true);
			this.iThread.start();
		}

		/**
		 * After 200 ms without another key, missing old ids are taken from the wrapper. The name
		 * is regenerated only if it is empty or equals the name derived from the old ids. Example:
		 * old "A1" and "2" with name "A1_2"; typing "A13" gives "A13_2". A name such as "Brochure"
		 * stays.
		 */
		public void run()
		{
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException e)
			{
				return;
			}
			String oldJobName = null;
			if (this.iOldOrderID == null)
			{
				this.iOldOrderID = PL_TGeneralInfo.this.GetJob().GetWrapper().getOrderId();
			}
			if (this.iOldSubOrderID == null)
			{
				this.iOldSubOrderID = PL_TGeneralInfo.this.GetJob().GetWrapper().getSubOrderId();
			}
			if (this.iOldOrderID != null || this.iOldSubOrderID != null)
			{
				oldJobName = calculateJobName(this.iOldOrderID, this.iOldSubOrderID);
			}
			String oldName = PL_TGeneralInfo.this.iName.getText();
			String currentOrderID = PL_TGeneralInfo.this.iOrderID.getText();
			String currentSubOrderID = PL_TGeneralInfo.this.iSubOrderID.getText();
			String newJobName = calculateJobName(currentOrderID, currentSubOrderID);
			if (oldName == null || oldName.equals("") || oldName.equals(oldJobName))
			{
				setJobName(oldJobName, newJobName);
			}
			// stored for when another fast change comes in while the oldnames
			// are not set yet.
			this.iOldOrderID = currentOrderID;
			this.iOldSubOrderID = currentSubOrderID;
		}
	}

	private class OrderIdAndSubOrderIdKeyHandler extends KeyAdapter
	{
		private OrderIdAndSubOrderIdKeyWorker iHandler;

		public OrderIdAndSubOrderIdKeyHandler()
		{
			this.iHandler = new OrderIdAndSubOrderIdKeyWorker();
		}

		/**
		 * Passes the prefilled id on to the worker.
		 */
		public void SetOldOrderID(String oldOID)
		{
			this.iHandler.SetOldOrderID(oldOID);
		}

		public void SetOldSubOrderID(String oldSOID)
		{
			this.iHandler.SetOldSubOrderID(oldSOID);
		}

		@Override
		public void keyReleased(KeyEvent ke)
		{
			this.iHandler.HandleKeys();
		}
	}

	private class RelocatePanel extends JPanel
	{
		private JRadioButton iCBCopy;
		private JRadioButton iCBDelete;

		/**
		 * Shows the old and new folder paths and a copy/delete choice. Both radio buttons share
		 * one group, so exactly one is selected, and copy is preselected.
		 */
		public RelocatePanel(BG_TURL oldLoc, BG_TURL newLoc)
		{
			this.setOpaque(false);
			this.setBorder(new EmptyBorder(8, 8, 8, 8));

			JLabel topLabel;
			JLabel pathLabel;
			JLabel Middle;
			JLabel midPathLabel;
			JLabel bottomLabel;

			topLabel = new JLabel(Loc.translate("p.lab.JRELOCATE1"));
			pathLabel = new JLabel((newLoc == null) ? "" : oldLoc.toString2());
			Middle = new JLabel(Loc.translate("p.lab.JRELOCATE3"));
			midPathLabel = new JLabel((oldLoc == null) ? "" : newLoc.toString2());
			bottomLabel = new JLabel(Loc.translate("p.lab.JRELOCATE5"));

			this.iCBCopy = new JRadioButton(Loc.translate("p.cb.copyfiles"));
			this.iCBCopy.setSelected(true);
			this.iCBDelete = new JRadioButton(Loc.translate("p.cb.delfiles"));

			ButtonGroup bg = new ButtonGroup();
			bg.add(this.iCBCopy);
			bg.add(this.iCBDelete);

			GridBagConstraints panelConstraints = new GridBagConstraints();
			this.setLayout(new GridBagLayout());
			panelConstraints.insets = new Insets(0, 0, 0, 0);
			panelConstraints.fill = GridBagConstraints.HORIZONTAL;
			panelConstraints.weightx = 1;
			panelConstraints.anchor = GridBagConstraints.NORTHWEST;
			panelConstraints.gridx = 0;
			panelConstraints.gridy = 0;

			this.add(topLabel, panelConstraints);
			panelConstraints.gridy++;
			panelConstraints.insets.top = 6;
			panelConstraints.insets.left = 18;
			this.add(pathLabel, panelConstraints);
			panelConstraints.insets.left = 0;
			panelConstraints.gridy++;
			this.add(Middle, panelConstraints);
			panelConstraints.gridy++;
			panelConstraints.insets.left = 18;
			this.add(midPathLabel, panelConstraints);
			panelConstraints.insets.left = 0;
			panelConstraints.insets.top = 18;
			panelConstraints.gridy++;
			this.add(bottomLabel, panelConstraints);
			panelConstraints.gridy++;
			panelConstraints.insets.top = 6;
			this.add(this.iCBDelete, panelConstraints);
			panelConstraints.gridy++;
			this.add(this.iCBCopy, panelConstraints);

		}

		boolean GetCopyFiles()
		{
			return true;
		}

		/**
		 * True when the user chose the delete option.
		 */
		boolean GetDeleteFiles()
		{
			return this.iCBDelete.isSelected();
		}
	}
}
