/*
 * A single shared listener that opens a modal dialog to change the application debug level while
 * it runs. The dialog is filled with the current level, parses the typed text when confirmed, and
 * the listener applies the new level only if parsing succeeded.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
    this is a listener (an action) that will let you change the application debug level 
    at runtime
*/
class TGFS_TDBGLevelSetter implements ActionListener
{
    private static TGFS_TDBGLevelSetter sInstance = null;

    private TGFS_TDBGLevelSetter()
    {
    }

    /**
     * Created on first use; every later call returns the same instance.
     */
    static TGFS_TDBGLevelSetter GetInstance()
    {
        if(sInstance==null){
            synchronized(TGFS_TDBGLevelSetter.class){
                if(sInstance==null){
                    sInstance = new TGFS_TDBGLevelSetter();
                }
            }
        }
        return sInstance;
    }

    public void actionPerformed(ActionEvent e)
    {
        // The event source must be a Window or a Component; any other source fails the cast below.
        Window w;
        if (e.getSource() instanceof Window) {
            w = (Window)e.getSource();
        } else {
            w = SwingUtilities.getWindowAncestor((Component)e.getSource());
        }
        DebugLevelDialog dlg = new DebugLevelDialog(w,TGFS_TDBG.GetLevel());
        dlg.pack();
        // A null reference centres the dialog on the screen rather than over its owner.
        dlg.setLocationRelativeTo(null);
        // The dialog is modal, so this call blocks until it closes, and the level is read
        // afterwards.
        dlg.setVisible(true);
        Integer newDebugLevel = dlg.getLevel();
        // Null when the dialog was cancelled or the text was not an integer; the current level
        // then stays unchanged.
        if(newDebugLevel!=null){
            TGFS_TDBG.SetLevel(newDebugLevel);
        }
    }

    private class DebugLevelDialog extends BG_TOptionDialog
    {
    	private JTextField mLevelTextField;
        private Integer mLevel;

        public DebugLevelDialog(Window aOwner, Integer aCurrentLevel)
        {
            super(aOwner);
            setModal(true);
            setTitle("tgf.debug");
            mLevelTextField = new JTextField(7);
            mLevelTextField.setText(aCurrentLevel.toString());
            JPanel targetPanel = new JPanel();
            targetPanel.setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx=0;
            gbc.gridy=0;
            gbc.anchor=GridBagConstraints.WEST;
            gbc.insets.right=4;
            JLabel caption = new JLabel("Specify appl debug level:");
            targetPanel.add(caption,gbc);

            gbc.gridx=1;gbc.gridy=0;
            gbc.weightx=1d;
            gbc.fill  = GridBagConstraints.HORIZONTAL;
            gbc.insets.right=0;

            targetPanel.add(mLevelTextField,gbc);
            setContent(targetPanel);

            getYesButton().setVisible(true);
            getCancelButton().setVisible(true);
        }

        public Integer getLevel(){
            return mLevel;
        }

        /**
         * Parses with Integer.valueOf: "7" or "-2" work, but "abc" or " 7" with a space throw,
         * leaving mLevel null while super.yes() still runs.
         */
        public void yes()
        {
            String valueString = mLevelTextField.getText();
            try{
                mLevel = Integer.valueOf(valueString);
            }catch(NumberFormatException numExc){
                numExc.printStackTrace();
            }
            super.yes();
        }
    }
}
