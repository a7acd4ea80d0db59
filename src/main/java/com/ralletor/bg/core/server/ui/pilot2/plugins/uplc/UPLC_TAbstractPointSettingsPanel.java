/*
 * Base for panels that edit a point's settings, providing a customer selector that subclasses
 * place and read. Choosing a customer shows its ID and fires a "customerUploadFolder" change
 * carrying that customer's upload folder, and clearing fires the same change with null values. The
 * panel re-fires each of these events from itself, so code that listens on the panel can update
 * folder settings without knowing about the selector.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.ui.customer.CU_TSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.server.buc.clt.BUC_TPoint;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.border.EmptyBorder;

public abstract class UPLC_TAbstractPointSettingsPanel extends UPLC_TAbstractPointPanel{
    /**
     * Does nothing here; subclasses that show a point name override it.
     */
    public void setPointName(String iName){
    }
    public abstract BUC_TPoint getPoint();

    /**
     * Tests whether the point is valid or not, i.e. it checks, if the current settings
     * in the panel result in a valid point configuration.
     */
    public abstract boolean isValidPoint();

    // Customer
    private CustomerSelector iCustomer;

    public UPLC_TAbstractPointSettingsPanel(PL_TProxyProvider aProxyProvider) {
        super(aProxyProvider);

        // Customer
        iCustomer = new CustomerSelector();
        // Passes the selector's folder events on through the panel.
        iCustomer.addPropertyChangeListener("customerUploadFolder", new CustomerUploadFolderChangeHandler());
    }

    protected CustomerSelector getCustomerSelector() {
        return iCustomer;
    }

    /**
     * Read-only text field with select and clear buttons. The text holds the customer ID, and the
     * select handler keeps the last upload folder that was fired.
     */
    protected static class CustomerSelector extends BG_TParameterBox {
        private BG_TTextField iCustomer;
        private JButton iClearCustomerButton;
        private BG_TTextFieldPane iCustomerContainer;
        private SelectCustomerHandler iSelectCustomerHandler;

        public CustomerSelector() {
            super();

            iCustomer = new BG_TTextField(20);
            iCustomer.setEditable(false);

            JButton aSelectCustomerButton = new JButton(Loc.translate("applications.caption.SELECT"));
            aSelectCustomerButton.setUI(new BG_TTextFieldButtonUI());
            iSelectCustomerHandler = new SelectCustomerHandler();
            aSelectCustomerButton.addActionListener(iSelectCustomerHandler);

            iClearCustomerButton = new JButton(Loc.translate("applications.caption.CLEAR"));
            iClearCustomerButton.setUI(new BG_TTextFieldButtonUI());
            iClearCustomerButton.addActionListener(new ClearCustomerHandler());

            iCustomerContainer = new BG_TTextFieldPane(iCustomer);
            iCustomerContainer.addButton(aSelectCustomerButton);
            iCustomerContainer.addButton(iClearCustomerButton);

            this.setOpaque(false);
            this.setBorder(new EmptyBorder(0, 0, 0, 0));

            this.add(iCustomerContainer);
        }

        /**
         * The clear button is shown only for a non-null, non-empty ID, so an empty field offers
         * only the select button.
         */
        public void setSelectedCustomer(String aCustomerID) {
            iCustomer.setText(aCustomerID);
            iClearCustomerButton.setVisible(aCustomerID != null && !aCustomerID.isEmpty());
        }
        public String getSelectedCustomer() {
            return iCustomer.getText();
        }

        @Override
        public int getBaseline(int width, int height) {
            return iCustomerContainer.getBaseline(width, height);
        }

        private class SelectCustomerHandler implements ActionListener {
            /**
             * Last upload folder that was fired, used as the old value of the next event. No event
             * is delivered when this value equals the new folder and both are non-null.
             */
            private String iCustomerUploadFolder;

            @Override
            public void actionPerformed(ActionEvent aEvent) {
                // The window of the clicked button is the parent of the customer dialog. The
                // global busy state is switched off afterwards whether or not a customer was
                // chosen.
                Window aWindow = BGUtilities.WindowForComponent((Component) aEvent.getSource());
                J_TCustomerWrapper aCustomer = CU_TSelectionDialog.ChooseCustomer(aWindow);
                if (aCustomer != null) {
                    setSelectedCustomer(aCustomer.getId());

                    // Fire the upload folder of the customer to potentially update all other settings
                    // with the new upload folder
                    String aOldCustomerUploadFolder = iCustomerUploadFolder;
                    iCustomerUploadFolder = aCustomer.getUplLocation();
                    CustomerSelector.this.firePropertyChange("customerUploadFolder", aOldCustomerUploadFolder, iCustomerUploadFolder);
                }
                BGUtilities.setGlobalBusyOff(aWindow);
            }
        }
        private class ClearCustomerHandler implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The remembered folder is reset as well, so the next selection fires against a
                // null old value. The change from null to null still reaches listeners, because
                // Component suppresses a change only when both values are non-null and equal.
                setSelectedCustomer(null);
                iSelectCustomerHandler.iCustomerUploadFolder = null;
                CustomerSelector.this.firePropertyChange("customerUploadFolder", null, null);
            }
        }
    }

    private class CustomerUploadFolderChangeHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Re-fires the event with the same name and values. The panel is the source of the new
            // event, so listeners see it as coming from the panel.
            UPLC_TAbstractPointSettingsPanel.this.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
        }
    }
}
