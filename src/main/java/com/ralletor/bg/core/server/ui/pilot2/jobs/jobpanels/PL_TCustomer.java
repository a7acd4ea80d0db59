/*
 * Edits the customer data of a job: the customer id with its name and description, a customer
 * reference, and a CSR with an email address. Init and SetTemplateJob load these fields from a job
 * and look up the customer on the job server. Save writes changes back and updates the job. Hide
 * copies the current values into clipboard elements. The customer id field can't be typed into; it
 * changes only when a job is loaded or when the Customer button's dialog returns a customer, and
 * that dialog also fills the name and description labels.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs.jobpanels;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.customer.CU_TSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobPanelComponent;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TCSRSelector;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

public class PL_TCustomer extends PL_TJobPanelComponent implements BG_IFreeable {
    /**
     * Read-only; Save takes the customer to store from this field.
     */
    private BG_TTextField iTCustomerId;
    private JLabel iCustomerName;
    private JLabel iCustomerDesc;
    private PL_TCSRSelector iCSRSelector;
    private BG_TTextField iTFCustomerRef;

    public PL_TCustomer() {
        this.build();
    }

    public String getName() {
        return Loc.translate("pl.name.CUSTOMER");
    }

    /**
     * Fills the fields from a template job; when there is no template or no wrapper every field is
     * cleared, with null text.
     */
    public void SetTemplateJob(PL_TJobElement eljob) {
        J_TJobWrapper job = null;
        if (eljob != null) {
            job = eljob.GetWrapper();
        }

        String csr;
        if (job != null) {
            csr = job.getCustomer();
            if (csr != null) {
                try {
                    // When the id matches no customer, or the lookup throws, the customer fields
                    // keep whatever they showed before.
                    J_TCustomerWrapper customer = Finder.getJobServer().GetCustomer(csr);
                    if (customer != null) {
                        this.iTCustomerId.setText(customer.getId());
                        this.iCustomerName.setText(customer.getName());
                        this.iCustomerDesc.setText(customer.getDescription());
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // The variable csr is reused here, now holding the CSR that the selector shows with
            // its email.
            csr = job.getCSR();
            String csrEMail = job.getCSREMail();
            this.iCSRSelector.SetSelectedCSR(csr, csrEMail);
            this.iTFCustomerRef.setText(job.getCustomerRef());
        } else {
            this.iTCustomerId.setText(null);
            this.iCustomerName.setText(null);
            this.iCustomerDesc.setText(null);
            this.iCSRSelector.SetSelectedCSR(null, null);
            this.iTFCustomerRef.setText(null);
        }

    }

    public void BGFree() {
    }

    /**
     * Publishes the id, reference, CSR and CSR email under the keys CustID, CustRef, CustCSR and
     * CustCSREMail; each null value clears its key. The selector's array is read as [CSR, email],
     * and a null array clears both CSR keys.
     */
    public void Hide() {
        super.Hide();

        try {
            String customerRef = this.iTFCustomerRef.getText();
            String customerID = this.iTCustomerId.getText();
            String[] csr = this.iCSRSelector.GetSelectedCSR();
            if (customerID != null) {
                this.SetClipBoardElement("CustID", customerID);
            } else {
                this.ClearClipBoardElement("CustID");
            }

            if (customerRef != null) {
                this.SetClipBoardElement("CustRef", customerRef);
            } else {
                this.ClearClipBoardElement("CustRef");
            }

            if (csr != null) {
                if (csr[0] != null) {
                    this.SetClipBoardElement("CustCSR", csr[0]);
                } else {
                    this.ClearClipBoardElement("CustCSR");
                }

                if (csr[1] != null) {
                    this.SetClipBoardElement("CustCSREMail", csr[1]);
                } else {
                    this.ClearClipBoardElement("CustCSREMail");
                }
            } else {
                this.ClearClipBoardElement("CustCSR");
                this.ClearClipBoardElement("CustCSREMail");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike SetTemplateJob, this clears the name and description labels to empty strings, and a
     * job whose wrapper is null returns early, leaving every field unchanged.
     */
    public void Init() {
        if (this.GetJob() == null) {
            this.iTCustomerId.setText(null);
            this.iCustomerName.setText("");
            this.iCustomerDesc.setText("");
            this.iCSRSelector.SetSelectedCSR(null, null);
            this.iTFCustomerRef.setText(null);
        } else {
            J_TJobWrapper job = this.GetJob().GetWrapper();
            String id = null;
            if (job == null) {
                return;
            }

            // The variable csrEMail first holds the job's customer id and is later reused for the
            // CSR email.
            String csrEMail = job.getCustomer();
            if (csrEMail != null) {
                try {
                    J_TCustomerWrapper customer = Finder.getJobServer().GetCustomer(csrEMail);
                    if (customer != null) {
                        this.iTCustomerId.setText(customer.getId());
                        this.iCustomerName.setText(customer.getName());
                        this.iCustomerDesc.setText(customer.getDescription());
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                this.iTCustomerId.setText(null);
                this.iCustomerName.setText("");
                this.iCustomerDesc.setText("");
            }

            id = job.getCSR();
            csrEMail = job.getCSREMail();
            this.iCSRSelector.SetSelectedCSR(id, csrEMail);
            this.iTFCustomerRef.setText(job.getCustomerRef());
        }

    }

    /**
     * Returns null when there is no job or the job has no JID, and also after a successful update.
     * A translated error message is returned only when the job server's update throws.
     */
    public String Save() {
        if (this.GetJob() == null) {
            return null;
        } else {
            J_TJobWrapper job = this.GetJob().GetWrapper();
            if (job.getJID() == null) {
                return null;
            } else {
                String oldCust = job.getCustomer();
                String newCust = null;
                // An empty id field counts as no customer.
                if (this.iTCustomerId.getText() != null && this.iTCustomerId.getText().length() > 0) {
                    newCust = this.iTCustomerId.getText();
                }

                // The customer is set only when it differs from the stored one. For example, old
                // "C1" with an empty field gives newCust null, and setCustomer(null) clears it;
                // null and null, or equal values, leave the job untouched.
                if (oldCust == null) {
                    if (newCust != null) {
                        job.setCustomer(newCust);
                    }
                } else if (!oldCust.equals(newCust)) {
                    job.setCustomer(newCust);
                }

                String oldCustRef = job.getCustomerRef();
                String newCustRef = this.iTFCustomerRef.getText();
                // An empty reference is stored as null, so that clearing the field and a reference
                // that was never set compare as the same.
                if ("".equals(newCustRef)) {
                    newCustRef = null;
                }

                if (oldCustRef == null) {
                    if (newCustRef != null) {
                        job.setCustomerRef(newCustRef);
                    }
                } else if (!oldCustRef.equals(newCustRef)) {
                    job.setCustomerRef(newCustRef);
                }

                // The CSR pair is always written, without comparing it with the old values; a null
                // selection clears both the CSR and its email.
                String[] csr = this.iCSRSelector.GetSelectedCSR();
                if (csr == null) {
                    job.setCSR(null);
                    job.setCSREMail(null);
                } else {
                    job.setCSR(csr[0]);
                    job.setCSREMail(csr[1]);
                }

                try {
                    Finder.getJobServer().UpdateJob(job);
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    return Loc.translate("pl.err.UPDATE_JOB", e.getMessage());
                }
            }
        }
    }

    /**
     * Lays the fields out as labeled rows that share one parameter group, which is also passed to
     * the CSR selector.
     */
    private void build() {
        this.setOpaque(false);
        this.setBorder(BG_TBorderFactory.createDefaultTabBorder());
        BG_TParameterGroup group = new BG_TParameterGroup(true);
        this.iTCustomerId = new BG_TTextField();
        this.iTCustomerId.setEditable(false);
        BG_TButton button = new BG_TButton(Loc.translate("p.but.cust"));
        // The handler acts only on this exact command string.
        button.setActionCommand("Customer");
        button.addActionListener(new PL_TCustomer.ActionHandler());
        BG_TParameterBox box1 = new BG_TParameterBox(6);
        box1.add(this.iTCustomerId);
        box1.add(button);
        this.iCustomerName = new JLabel("");
        this.iCustomerDesc = new JLabel("");
        this.iTFCustomerRef = new BG_TTextField();
        JLabel jl1 = new JLabel(Loc.translate("p.lab.cusid"));
        JLabel jl2 = new JLabel(Loc.translate("p.lab.cusnam"));
        JLabel jl3 = new JLabel(Loc.translate("p.lab.cusdesc"));
        JLabel jl4 = new JLabel(Loc.translate("p.lab.custref"));
        this.iCSRSelector = new PL_TCSRSelector(group);
        this.setLayout(new BG_TPageBoxLayout());
        this.add(new BG_TParameterContainer(group, box1, jl1, 1));
        this.add(new BG_TParameterContainer(group, this.iCustomerName, jl2, 1));
        this.add(new BG_TParameterContainer(group, this.iCustomerDesc, jl3, 1));
        this.add(BG_TParameterSeparator.createGradientSeparator());
        this.add(new BG_TParameterContainer(group, this.iTFCustomerRef, jl4, 1));
        this.add(BG_TParameterSeparator.createGradientSeparator());
        this.add(this.iCSRSelector);
    }

    /**
     * Handles the Customer button by opening the customer selection dialog.
     */
    private class ActionHandler implements ActionListener {
        private ActionHandler() {
        }

        public void actionPerformed(ActionEvent evt) {
            String cmd = evt.getActionCommand();
            // The window that holds the button becomes the dialog's parent.
            Window par = BGUtilities.WindowForComponent((Component)evt.getSource());
            if ("Customer".equals(cmd)) {
                J_TCustomerWrapper cs = CU_TSelectionDialog.ChooseCustomer(par);
                // A null result, such as a cancelled dialog, leaves all three customer fields
                // unchanged.
                if (cs != null) {
                    PL_TCustomer.this.iTCustomerId.setText(cs.getId());
                    PL_TCustomer.this.iCustomerName.setText(cs.getName());
                    PL_TCustomer.this.iCustomerDesc.setText(cs.getDescription());
                }
            }

            // Runs for every action, whatever its command, so the busy state is always switched
            // off.
            BGUtilities.setGlobalBusyOff(PL_TCustomer.this);
        }
    }
}
