/*
 * Dialog with a content component in grid row 0 and a BG_TOptionPane of standard buttons in row 1,
 * which records the button that closed it. A click goes through OptionButtonHandler to yes(),
 * no(), cancel() and the like, which set mOption and mOptionChosen and then dispatch a
 * WINDOW_CLOSING event. WindowHandler marks the window as closing and falls back to cancel() when
 * no option was chosen, so a title-bar close also yields CANCEL; DISPOSE_ON_CLOSE then disposes
 * the dialog. show() clears both flags, so a reused dialog records a fresh answer.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/*****************************************************************************/
/**
 * As enhanced <code>javax.swing.JDialog</code> that contains a single area
 * for content and an option pane with the standard buttons.
 * <p>
 * A typical implementation would create a dialog containing a
 * dialog-specific panel for content and then added to the content area of this
 * dialog.
 */
/*****************************************************************************/
@SuppressWarnings("serial")
public class BG_TOptionDialog extends BG_TDialog {
    
    //=========================================================================
	// Public methods
    //=========================================================================

	/*****************************************************************************/
	/**
	 * A VERY simple test harness.
	 */
	/*****************************************************************************/
	static public void main (String []args) {
        try {
            // If the system look and feel cannot be set, the current one stays and the failure is
            // only printed.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Throwable th) { th.printStackTrace(); }
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx=0;
		gc.gridy=0;
		gc.weightx=1.0;
		// A bottom inset of 5 separates the label from the table below it.
		gc.insets = new Insets(0,0,5,0);
		gc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(new JLabel("Favorite Servers:"),gc);
		
		gc.gridy++;
		// Only the table row takes extra height, and fill BOTH stretches the table both ways.
		gc.weighty = 1.0;
		gc.fill = GridBagConstraints.BOTH;
		// The label's constraints were copied when it was added, so zeroing this bottom inset
		// affects only the table.
		gc.insets.bottom = 0;
		panel.add(new BG_TScrollPane(new BG_TTable()),gc);

		BG_TOptionDialog dialog = new BG_TOptionDialog();
		// Option buttons start hidden, so each wanted button has to be made visible.
		dialog.getYesButton().setVisible(true);
		dialog.getYesButton().setText("save the document now");
		dialog.getApplyButton().setVisible(true);
		dialog.getCancelButton().setVisible(true);
		dialog.setContent(panel);
		// Apply stays visible but disabled.
		dialog.getApplyButton().setEnabled (false);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}

    //=========================================================================
    // Private fields
    //=========================================================================

    private BG_TOptionPane.Option mOption = BG_TOptionPane.Option.CANCEL;

    /**
     * Created in initialize; every button getter and the throbber getter delegate to it.
     */
    private BG_TOptionPane mOptionPane;

    /**
     * The insets setters replace these values and re-add the matching component with them.
     */
    private Insets mOptionPaneInsets;
    /**
     * Button clicked by the Escape binding; when it is null, hidden or disabled, Escape does
     * nothing.
     */
    private JButton mDefaultCancelButton;

    private Component mContent;
    private Insets mContentInsets;
    
    /**
     * mOptionChosen is set by every option method except apply; mWindowClosing is set once
     * WINDOW_CLOSING reaches WindowHandler. Both are cleared in show().
     */
    private boolean mOptionChosen;
    private boolean mWindowClosing;
    
    //=========================================================================
    // Static public methods
    //=========================================================================

    public static Insets getDefaultOptionPaneInsets () {
        // Each call builds a new Insets, so callers may change the result freely.
        return (BG_TSystem.MAC_OS_X ? new Insets (13,13,13,13) : new Insets (10,10,10,10));
    }

    /**
     * The content bottom inset is 0 because the option pane's top inset supplies the gap: off Mac,
     * 0 plus 10 gives 10 pixels between content and buttons.
     */
    public static Insets getDefaultContentInsets () {
        return (BG_TSystem.MAC_OS_X ? new Insets (15,18,0,18) : new Insets (10,10,0,10));
    }

    //=========================================================================
    // Construction methods
    //=========================================================================

    public BG_TOptionDialog () {
        // The cast picks the Frame overload, since a bare null would match the Frame, Dialog and
        // Window constructors alike.
        this((Frame)null);
    }

    public BG_TOptionDialog (Frame owner) {
        super(owner);
        // Each constructor ends with initialize, which has to run before any button getter or
        // content method is used.
        initialize();
    }

    public BG_TOptionDialog (Dialog owner) {
        super(owner);
        initialize();
    }

    public BG_TOptionDialog (Frame owner, String title) {
        super(owner, title);
        initialize();
    }

    public BG_TOptionDialog (Dialog owner, String title) {
        super(owner, title);
        initialize();
    }

    public BG_TOptionDialog (Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        initialize();
    }

    public BG_TOptionDialog (Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
        initialize();
    }

    public BG_TOptionDialog (Window owner, Dialog.ModalityType modalityType) {
        super(owner, modalityType);
        initialize();
    }

    public BG_TOptionDialog (Window owner, String title, Dialog.ModalityType modalityType, GraphicsConfiguration gc) {
        super(owner, title, modalityType, gc);
        initialize();
    }

    public BG_TOptionDialog (Window owner, String title, Dialog.ModalityType modalityType) {
        super(owner, title, modalityType);
        initialize();
    }

    public BG_TOptionDialog (Window owner, String title) {
        super(owner, title);
        initialize();
    }

    public BG_TOptionDialog (Window owner) {
        super(owner);
        initialize();
    }

    //=========================================================================
    // Public methods
    //=========================================================================

    public void setContent (Component component) {
        // Removes the previous content first, so only one component occupies row 0; passing null
        // just clears the area.
        if (mContent != null) remove(mContent);
        mContent = component;
        if (mContent != null) {
            GridBagConstraints gc = new GridBagConstraints();
            gc.gridx = 0;
            gc.gridy = 0;
            gc.weightx = 1.0D;
            gc.weighty = 1.0D;
            gc.fill = GridBagConstraints.BOTH;
            // GridBagLayout keeps its own copy of these constraints when the component is added.
            gc.insets = mContentInsets;            
            add (mContent, gc);
        }		
    }

    public void setContentInsets (Insets contentInsets) {
        mContentInsets = contentInsets;
        // Adding the current content again moves it and gives it constraints with the new insets;
        // with no content, the insets only apply at the next setContent.
        if (mContent != null) {
            GridBagConstraints gc = new GridBagConstraints();
            gc.gridx = 0;
            gc.gridy = 0;
            gc.weightx = 1.0D;
            gc.weighty = 1.0D;
            gc.fill = GridBagConstraints.BOTH;
            gc.insets = mContentInsets;
            add (mContent, gc);
        }
    }

    public void setOptionPaneInsets (Insets buttonPaneInsets) {
        mOptionPaneInsets = buttonPaneInsets;
        // Re-adds the option pane in row 1 with the new insets; it has no vertical weight, so
        // extra height stays with the content row.
        if (mOptionPane != null) {
            GridBagConstraints gc = new GridBagConstraints();
            gc.gridx = 0;
            gc.gridy = 1;
            gc.weightx = 1.0D;
            gc.fill = GridBagConstraints.HORIZONTAL;
            gc.insets = mOptionPaneInsets;
            add (mOptionPane, gc);
        }
    }

    public void setDefaultButton (JButton button) {
        // The root pane's default button is clicked when Enter is pressed; initialize sets it to
        // Yes.
        getRootPane().setDefaultButton(button);
    }

    public void setDefaultCancelButton (JButton button) {
        // Only stored here; DefaultCancelAction reads it when Escape is pressed.
        mDefaultCancelButton = button;
    }

    public JButton getYesButton () {
        return mOptionPane.getYesButton();
    }

    public JButton getNoButton () {
        return mOptionPane.getNoButton();
    }

    public JButton getCancelButton () {
        return mOptionPane.getCancelButton();
    }

    public JButton getApplyButton () {
        return mOptionPane.getApplyButton();
    }

    public JButton getYesToAllButton () {
        return mOptionPane.getYesToAllButton();
    }

    public JButton getNoToAllButton () {
        return mOptionPane.getNoToAllButton();
    }

    public JButton getHelpButton () {
        return mOptionPane.getHelpButton();
    }

    public BG_TOptionPane.Option getOption () {
        // Stays CANCEL until a button or a window close sets it.
        return mOption;
    }

    public Component getContent () {
        return mContent;
    }

    public Insets getContentInsets () {
        // Returns a copy, so changing it does not alter the dialog; use setContentInsets for that.
        return (Insets)mContentInsets.clone();
    }

    public Insets getOptionPaneInsets () {
        return (Insets)mOptionPaneInsets.clone();
    }

    public BG_TThrobber getThrobber () {
        return mOptionPane.getThrobber();
    }

    /**
     * yes(), no(), cancel(), yesToAll() and noToAll() record the option and mark it chosen before
     * close(), so WindowHandler keeps that option instead of falling back to CANCEL.
     */
    public void yes () {
        mOption = BG_TOptionPane.Option.YES;
        mOptionChosen = true;
        close();
    }

    public void no () {
        mOption = BG_TOptionPane.Option.NO;
        mOptionChosen = true;
        close();
    }

    public void cancel () {
        mOption = BG_TOptionPane.Option.CANCEL;
        mOptionChosen = true;
        close();
    }

    /**
     * Apply leaves the dialog open and mOption unchanged; subclasses can override this to act on
     * the content.
     */
    public void apply () {
        // nothing to do
    }

    public void yesToAll () {
        mOption = BG_TOptionPane.Option.YES_TO_ALL;
        mOptionChosen = true;
        close();
    }

    public void noToAll () {
        mOption = BG_TOptionPane.Option.NO_TO_ALL;
        mOptionChosen = true;
        close();
    }

    public void setLocationRelativeTo (Component component) {
        if (component == null) {
            // A null component goes to BG_TSwingUtilities instead of the superclass placement.
            BG_TSwingUtilities.setWindowLocationRelativeTo(this, component);
        } else {
            super.setLocationRelativeTo(component);
        }
    }

    public void addActionButton (Component button) {
        mOptionPane.addActionButton(button);
    }

    public void show () {
        // setVisible(true) reaches this through the AWT show path, so every showing starts with
        // cleared flags.
        mWindowClosing = false;
        mOptionChosen = false;
        super.show();
    }

    public void dispose () {
        // Disposes the window first, then lets the option pane release its throbber, if one was
        // created.
        super.dispose();
        mOptionPane.dispose();
    }

    //=========================================================================
    // Private methods
    //=========================================================================

    private void initialize () {
        mOptionChosen = false;
        mWindowClosing = false;
        mOptionPane = new BG_TOptionPane();
        mOptionPaneInsets = getDefaultOptionPaneInsets();
        mContentInsets = getDefaultContentInsets();

        // After WindowHandler has run, this close operation disposes the dialog, whether the close
        // came from a button or the title bar.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setLayout(new GridBagLayout());

        // The option pane sits below the content in row 1 and fills horizontally.
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 1;
        gc.weightx = 1.0D;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.insets = mOptionPaneInsets;
        add(mOptionPane, gc);
        // Enter clicks Yes and Escape clicks Cancel until callers change these.
        setDefaultButton(getYesButton());
        setDefaultCancelButton(getCancelButton());
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component inside the dialog has
        // focus.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "defaultCancelAction");
        getRootPane().getActionMap().put("defaultCancelAction", new DefaultCancelAction());
        
        // On Mac, the menu shortcut key with period triggers the same cancel action.
        if (BG_TSystem.MAC_OS_X) {
            getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                    "defaultCancelAction");
        }
        // Each handler keeps its option and calls the matching method on click; Apply's handler
        // reaches apply(), which does nothing here.
        getYesButton().addActionListener(new OptionButtonHandler(BG_TOptionPane.Option.YES));
        getNoButton().addActionListener(new OptionButtonHandler(BG_TOptionPane.Option.NO));
        getCancelButton().addActionListener(new OptionButtonHandler(BG_TOptionPane.Option.CANCEL));
        getApplyButton().addActionListener(new OptionButtonHandler(BG_TOptionPane.Option.APPLY));
        getYesToAllButton().addActionListener(new OptionButtonHandler(BG_TOptionPane.Option.YES_TO_ALL));
        getNoToAllButton().addActionListener(new OptionButtonHandler(BG_TOptionPane.Option.NO_TO_ALL));
        // Lets a title-bar close count as cancel.
        addWindowListener(new WindowHandler());
    }

    private void close () {
        // Skips the dispatch while WindowHandler is already handling a close, as when cancel() is
        // called from windowClosing, so no second closing event is sent.
        if (!mWindowClosing) {
            dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
        }
    }

    //=========================================================================
    // Private classes
    //=========================================================================

    private class OptionButtonHandler implements ActionListener {

        public OptionButtonHandler (BG_TOptionPane.Option option) {
            // Sets the handler's own mOption field, which shadows the dialog's field of the same
            // name; the dialog's result is set only by the method called on click.
            mOption = option;
        }

        public void actionPerformed (ActionEvent event) {
            // Dispatches to the public methods, so a subclass overriding yes(), cancel() and the
            // rest changes what the buttons do.
            switch (mOption) {
                case YES:
                    yes();
                    break;
                case NO:
                    no();
                    break;
                case CANCEL:
                    cancel();
                    break;
                case APPLY:
                    apply();
                    break;
                case YES_TO_ALL:
                    yesToAll();
                    break;
                case NO_TO_ALL:
                    noToAll();
                    break;
            }
        }

        private BG_TOptionPane.Option mOption;
    }

    private class DefaultCancelAction extends AbstractAction {

        public void actionPerformed (ActionEvent event) {
            // Escape does nothing while the cancel button is hidden or disabled, and option
            // buttons start hidden.
            if (mDefaultCancelButton != null && mDefaultCancelButton.isEnabled() && mDefaultCancelButton.isVisible()) {
                // doClick shows the button pressed for 100 ms and then fires its listeners; for
                // Cancel, that reaches cancel() through OptionButtonHandler.
                mDefaultCancelButton.doClick(100);
            }
        }
    }

    private class WindowHandler extends WindowAdapter {

        public void windowClosing (WindowEvent event) {
            // Set before cancel() so that its close() does not dispatch another WINDOW_CLOSING.
            mWindowClosing = true;
            // When a button already chose an option, mOptionChosen is true and that option stays;
            // a bare window close records CANCEL.
            if (!mOptionChosen) cancel();
        }
    }
}
