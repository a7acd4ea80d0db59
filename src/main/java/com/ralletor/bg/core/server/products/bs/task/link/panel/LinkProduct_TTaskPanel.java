/*
 * Builds a Swing options panel on the first update() call and binds its controls to the model
 * options UseJobName, JobName, OrderID, SubOrderID and Amount. Each later update() pulls the
 * current model values into the controls and then refreshes the parameter manager. The manager
 * ties the job name container to UseJobName being TRUE, and the order and suborder containers to
 * it being FALSE. A model property listener re-runs the manager on every option change. The Select
 * Job buttons open a job selection dialog and write the chosen job's name, or its order and
 * suborder ids, back into the model.
 */
package com.ralletor.bg.core.server.products.bs.task.link.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldButtonUI;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TMeasureFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TSelectionDialog;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.dorviza.core.measure.Unit;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * Options panel for the link product task, with a Select Job button on the
 * job name, order id and suborder id fields.
 */
public class LinkProduct_TTaskPanel extends TGF_TAbstractOptionsPanel {

	static {
		// Runs once at class load, so the linkproduct translations are registered before
		// initialize() calls Loc.translate.
		Loc.addDatabase("linkproduct");
	}

	/**
	 * Every control field below stays null until initialize() runs, so update() has to be called
	 * before anything else touches them.
	 */
	private boolean iInitialized = false;

	private SN_TModel iTemplateModel;
	private TGC_TRadioGroup2 iSearchJobMode;
	private TGC_TTemplateTextField iJobName;
	private TGC_TTemplateTextField iOrderID;
	private TGC_TTemplateTextField iSubOrderID;
	private TGC_TFormattedTemplateTextField iAmount;
	private final TGC_TParameterManager iParameterManager = new TGC_TParameterManager();

	public LinkProduct_TTaskPanel() {
		super(new LinkProduct_TTaskModel());
	}

	/**
	 * On the first call this builds the whole panel and then refreshes it. Later calls only
	 * refresh each control from the model and re-apply the manager's revealers.
	 */
	public void update() {
		if (!iInitialized) {
			iInitialized = true;
			initialize();
		}

		iSearchJobMode.update();
		iJobName.update();
		iOrderID.update();
		iSubOrderID.update();
		iAmount.update();

		iParameterManager.update();
	}

	public boolean isPackable() {
		return true;
	}

	private void initialize() {
		// One template model is shared by all four text fields and is built from the model's
		// template names.
		iTemplateModel = new SN_TModel(getModel().getTemplateNames());

		setOpaque(false);
		setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));

		// job search mode
		final Object[] values = new Object[] { Boolean.TRUE, Boolean.FALSE };
		// The arrays pair up by index: radio button 0 writes TRUE to UseJobName (search by name),
		// and button 1 writes FALSE (search by order and suborder).
		final String[] texts = new String[] { Loc.translate("linkproduct.SearchJobByName"), Loc.translate("linkproduct.SearchJobByOrderSubOrder") };
		iSearchJobMode = new TGC_TRadioGroup2(getModel(), "UseJobName", values, texts);
		iSearchJobMode.setDisplayName(Loc.translate("linkproduct.publishable.SearchJobMode"));
		final TGC_TParameterBox jobSelectionBox = new TGC_TParameterBox();
		jobSelectionBox.add(iSearchJobMode.GetRadioButtons()[0]);
		jobSelectionBox.add(iSearchJobMode.GetRadioButtons()[1]);

		// job name
		iJobName = new TGC_TTemplateTextField(getModel(), "JobName", iTemplateModel);
		iJobName.setDisplayName(Loc.translate("linkproduct.publishable.jobname"));
		// A Swing component can have only one parent, so each field gets its own button from
		// createSelectJobButton(). All three buttons behave the same.
		iJobName.getScrollPane().addButton(createSelectJobButton());
		iJobName.setColumns(25);

		// order id
		iOrderID = new TGC_TTemplateTextField(getModel(), "OrderID", iTemplateModel);
		iOrderID.setDisplayName(Loc.translate("linkproduct.publishable.orderid"));
		iOrderID.getScrollPane().addButton(createSelectJobButton());
		iOrderID.setColumns(25);

		// SubOrder id
		iSubOrderID = new TGC_TTemplateTextField(getModel(), "SubOrderID", iTemplateModel);
		iSubOrderID.setDisplayName(Loc.translate("linkproduct.publishable.suborderid"));
		iSubOrderID.getScrollPane().addButton(createSelectJobButton());
		iSubOrderID.setColumns(25);

		// amount
		final SN_TMeasureFormat format = new SN_TMeasureFormat(new Unit(), new Unit());
		// Amount parses integers only and may be left empty.
		format.setParseIntegerOnly(true);
		iAmount = new TGC_TFormattedTemplateTextField(getModel(), "Amount", iTemplateModel);
		iAmount.setFormat(format);
		iAmount.setAllowEmpty(true);
		iAmount.setColumns(25);

		final TGC_TParameterGroup group = new TGC_TParameterGroup(true);

		// layout
		final TGC_TParameterContainer jobSelectionContainer = new TGC_TParameterContainer(group, jobSelectionBox, Loc
		    .translate("linkproduct.SearchJobMode"));
		final TGC_TParameterContainer jobNameContainer = new TGC_TParameterContainer(group, iJobName.getScrollPane(), Loc
		    .translate("linkproduct.label.jobname"), true);
		final TGC_TParameterContainer orderIDContainer = new TGC_TParameterContainer(group, iOrderID.getScrollPane(), Loc
		    .translate("linkproduct.label.orderid"), true);
		final TGC_TParameterContainer subOrderIDContainer = new TGC_TParameterContainer(group, iSubOrderID.getScrollPane(), Loc
		    .translate("linkproduct.label.suborderid"), true);
		final BG_TPageBox orderAndSubOrder = new BG_TPageBox();
		{
			orderAndSubOrder.add(orderIDContainer);
			orderAndSubOrder.add(subOrderIDContainer);
			// The size is measured with only the order and suborder rows added, before
			// jobNameContainer joins the box. That size is then fixed as the minimum and preferred
			// size, and the height is capped at it. The box can stretch in width but keeps the
			// height of those two rows.
			final Dimension size = orderAndSubOrder.getPreferredSize();
			orderAndSubOrder.add(jobNameContainer);
			orderAndSubOrder.setMinimumSize(size);
			orderAndSubOrder.setPreferredSize(size);
			orderAndSubOrder.setMaximumSize(new Dimension(Integer.MAX_VALUE, size.height));
		}
		final TGC_TParameterContainer amountContainer = new TGC_TParameterContainer(group, iAmount, Loc
		    .translate("linkproduct.Amount"), true);

		setLayout(new BG_TPageBoxLayout());
		add(jobSelectionContainer);
		add(orderAndSubOrder);
		add(TGC_TParameterSeparator.createGradientSeparator());
		add(amountContainer);
		final TGC_TParameterRevealer jobNameRevealer = new TGC_TParameterRevealer(getModel(), "UseJobName",
		    Boolean.TRUE);
		// Each revealer links a container to one UseJobName value: TRUE for the job name, FALSE
		// for the order id and suborder id.
		iParameterManager.addRevealer(jobNameContainer, jobNameRevealer);
		final TGC_TParameterRevealer orderIDRevealer = new TGC_TParameterRevealer(getModel(), "UseJobName",
		    Boolean.FALSE);
		iParameterManager.addRevealer(orderIDContainer, orderIDRevealer);
		final TGC_TParameterRevealer subOrderIDRevealer = new TGC_TParameterRevealer(getModel(), "UseJobName",
		    Boolean.FALSE);
		iParameterManager.addRevealer(subOrderIDContainer, subOrderIDRevealer);

		// After the radio group or a Select Job click changes an option, setOption fires an event,
		// so the manager re-evaluates the revealers without waiting for an explicit update().
		getModel().addPropertyChangeListener(new ParameterChangeHandler());
	}

	/**
	 * A new button and a new handler are made on every call; the handler does not depend on which
	 * field owns the button.
	 */
	private JButton createSelectJobButton() {
		final JButton btn = new JButton(Loc.translate("linkproduct.caption.selectjobbutton"));
		btn.setUI(new BG_TTextFieldButtonUI());
		btn.addActionListener(new SelectJobHandler());

		return btn;
	}

	private class SelectJobHandler implements ActionListener {

		@Override
		public void actionPerformed(final ActionEvent aE) {

			// Returns null when the panel is not inside a window; the dialog is then created with
			// a null owner.
			final Window currentWindow = SwingUtilities.windowForComponent(LinkProduct_TTaskPanel.this);
			final PL_TSelectionDialog dialogBox = new PL_TSelectionDialog(currentWindow, Loc.translate("linkproduct.title.selectjob"));
			if (dialogBox != null) {
				dialogBox.showDialog();
				// The selected job is read right after showDialog() returns.
				final PL_TJobElement currentJob = dialogBox.GetSelectedJob();
				// Nothing is written when no job was chosen or the job has no wrapper.
				if ((currentJob != null) && (currentJob.GetWrapper() != null)) {
					// The mode comes from the model at click time, not from the button that was
					// pressed. For example, with UseJobName FALSE, the job name field's button
					// still fills OrderID and SubOrderID.
					final Object optionValue = getModel().getOption("UseJobName");
					if (Boolean.TRUE.equals(optionValue)) {
						// Job Search by Job Name
						final String jobName = currentJob.getName();
						if (jobName != null) {
							// setOption fires the change event, and update() then redraws the
							// field with the new value. A null name leaves the current value as it
							// is.
							getModel().setOption("JobName", jobName);
							iJobName.update();
						}
					} else {
						// Job Search by OrderID, SubOrderID
						final String orderID = currentJob.GetWrapper().getOrderId();
						if (orderID != null) {
							getModel().setOption("OrderID", orderID);
							iOrderID.update();
						}
						final String subOrderID = currentJob.GetWrapper().getSubOrderId();
						if (subOrderID != null) {
							getModel().setOption("SubOrderID", subOrderID);
							iSubOrderID.update();
						}
					}
				}
			}
		}
	}

	/**
	 * Ignores the event's details and re-runs the whole manager update for any property name.
	 */
	private class ParameterChangeHandler implements PropertyChangeListener {
		@Override
		public void propertyChange(final PropertyChangeEvent aEvent) {
			iParameterManager.update();
		}
	}
}
