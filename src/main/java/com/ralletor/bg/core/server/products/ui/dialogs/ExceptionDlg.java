package com.ralletor.bg.core.server.products.ui.dialogs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.comps.BaseDlg;
import com.ralletor.bg.core.server.ui.Message.MSG_TStackTraceDlg;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * A exception handler dialog, showing a message and the stacktrace of the exception.
 * 
 */
class ExceptionDlg extends BaseDlg
{
    private JButton iExceptionBtn;
    private Exception iEx;
    private ActionListener iDetailListener;
    private ActionListener iBtnListener;

    /**
     * Instantiates a new exception dlg.
     * 
     * @param pParent the parent window.
     */
    public ExceptionDlg(Frame pParent, Exception pEx, JComponent pComponent)
    {
        // The single "Ignore" button is BUTTON0. Its listener only hides the dialog.
        super(pParent, "Error", new String[] { Loc.translate("Products.Dialog.Button.Ignore")});
        iEx = pEx;
        initialize(pComponent);

        iBtnListener = new BtnActionListener();
        addActionListener("BUTTON0", iBtnListener);
    }

    /**
     * Constructs and initializes the contents of the dialog.
     * 
     * @param pComponent the component shown as message.
     */
    private void initialize(JComponent pComponent)
    {
        JOptionPane tOptionPane = new JOptionPane(pComponent, JOptionPane.ERROR_MESSAGE);
        // An empty option list keeps JOptionPane from adding its own buttons, so only the dialog's
        // buttons act.
        tOptionPane.setOptions(new Object [0]);
        
        setContent(tOptionPane);
        
        // Requires the content pane to use a BorderLayout with the button panel in SOUTH, and that
        // panel to take GridBagConstraints. Otherwise the casts or the add fail.
        Container tBtnPanel = (Container)((BorderLayout)getContentPane().getLayout()).getLayoutComponent(BorderLayout.SOUTH);
        
        iDetailListener = new DetailActionListener();
        iExceptionBtn = new JButton();
        iExceptionBtn.setText(Loc.translate("Products.ExceptionHandler.Details"));
        iExceptionBtn.addActionListener(iDetailListener);

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(5, 3, 5, 3);
        c.gridx = 0;
        c.gridy = 1;
        c.anchor = GridBagConstraints.WEST;

        tBtnPanel.add(iExceptionBtn, c);
    }
    

    /** {@inheritDoc} */
    public void dispose()
    {
        // Both listeners are detached before the base dialog is disposed.
        removeActionListener("BUTTON0", iBtnListener);
        iExceptionBtn.removeActionListener(iDetailListener);

        super.dispose();
    }

    /**
     * Generates and shows a separate window containing the StackTrace for the exception
     * @param pEx the displayed exception
     */
    private void exceptionWindow(Frame pFrame, Exception pEx)
    {
        StringWriter tSWriter = new StringWriter();
        PrintWriter tPWriter = new PrintWriter(tSWriter);
        // The full stack trace is rendered into a string for the separate trace dialog.
        pEx.printStackTrace(tPWriter);

        new MSG_TStackTraceDlg(pFrame, tSWriter.toString(), true).setVisible(true);
    }
    
    /** An ActionListener for the BUTTON0 button. */
    private class BtnActionListener implements ActionListener
    {
        /**
         * Action when BUTTON0 button is pushed
         * 
         * @param pActionEvent the ActionEvent.
         */
        public void actionPerformed(ActionEvent pActionEvent)
        {
            // Only hides the dialog. The caller reads the return status and then disposes it.
            setVisible(false);
        }
    }

    /** An ActionListener for the Exception button. */
    private class DetailActionListener implements ActionListener
    {
        /**
         * Action when exception Details button is pushed
         * 
         * @param pActionEvent the ActionEvent.
         */
        public void actionPerformed(ActionEvent pActionEvent)
        {
            // The owner must be a Frame, or the cast fails.
            exceptionWindow((Frame)getOwner(),iEx);
        }
    }

}
//class ExceptionDlg
