package com.ralletor.bg.core.server.ui.pilot2.plugins.diagnostics;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import java.awt.Dimension;
import java.awt.Window;

/**
 * Diagnostics dialog.
 *
 */
public class PL_TDiagnosticsDialog extends BG_TOptionDialog {

    static {
        // Registers the "diagnostics" text database when the class loads, so the title lookup in
        // the constructor can resolve its key.
        Loc.addDatabase( "diagnostics" );
    }

    private PL_TDiagnosticsPanel mPanel;

    /**
     * Launches the tests in a modal dialog. A new dialog instance is created on every call.
     *
     * @param aParent - the parent window of the dialog.
     * @param aHostName - the name or ip address of the host to check. 
     */
    public static void show(Window aParent, String aHostName) {
        // The order matters. The host must be set before initializeTests, because the suite
        // receives it when the tests are built. initializeTests must run before executeTests,
        // which reruns that same array.
        PL_TDiagnosticsDialog _Dialog = new PL_TDiagnosticsDialog(aParent);
        _Dialog.setHost(aHostName);
        _Dialog.initializeTests();
        _Dialog.executeTests();
        _Dialog.pack();
        _Dialog.setLocationRelativeTo(null);
        // The dialog is modal, so this call blocks until it is closed. The tests are already
        // running in the background, and their results reach the table on the event thread while
        // the dialog is open.
        _Dialog.setVisible(true);
    }

    public PL_TDiagnosticsDialog(final Window aParent) {
        super(aParent);

        setModal(true);

        setTitle(Loc.translate("diagnostics.title.CONNECTION_DOCTOR"));

        mPanel =  new PL_TDiagnosticsPanel();
        setContent(mPanel);

        // Help and the extra button reuse the panel's own actions, so "check again" behaves as it
        // does in the plugin.
        getHelpButton().addActionListener(mPanel.getHelpAction());
        getHelpButton().setVisible(true);

        getYesButton().setText(Loc.translate("applications.caption.CLOSE"));
        getYesButton().setVisible(true);

        addActionButton(new BG_TButton(mPanel.getCheckAgainAction()));
    }

    /**
     * Set the hostname(address) that will be checked.  
     * @param aHost
     */
    public void setHost(String aHost)
    {
        mPanel.setHost(aHost);        
    }
    
    /**
    * Build list of all tests to execute. Will add the tests to the tableview. 
     * This method must be called before executeTests().
     */
    public void initializeTests() {  
        mPanel.initializeTests();
    }

    /**
    * Executes all the tests in initializeTests, shows the status of each test as the test is complete    
     */
    public void executeTests() {  
        mPanel.executeTests();
    }
  
    @Override
    public Dimension getPreferredSize() {
        // Fixed at 700 x 500 whatever the content is, so pack() always yields this size.
        return new Dimension(700, 500);
    }

}
