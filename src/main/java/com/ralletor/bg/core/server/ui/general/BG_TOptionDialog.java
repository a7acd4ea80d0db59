package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.general.BG_TOptionPane.Option;
import com.ralletor.bg.core.server.ui.general.borders.BG_TEmptyBorder;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;

import java.awt.BorderLayout;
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

/**
 * Dialog window which shows a content component above a BG_TOptionPane. 
 *
 */
// CHECKSTYLE:OFF
public class BG_TOptionDialog extends BG_TDialog {
// CHECKSTYLE:ON
    
	/*****************************************************************************/
	/**
	 * A VERY simple test harness.
	 */
	/*****************************************************************************/
	static public void main (String []args) {
        // A failure to set the system look and feel is printed and ignored, so the demo still
        // opens.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Throwable th) { th.printStackTrace(); }
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx=0;
		gc.gridy=0;
		gc.weightx=1.0;
		gc.insets = new Insets(0,0,5,0);
		gc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(new JLabel("Favorite Servers:"),gc);
		
		gc.gridy++;
		gc.weighty = 1.0;
		gc.fill = GridBagConstraints.BOTH;
		// GridBagLayout clones the constraints, insets included, when a component is added.
		// Changing the shared insets here does not alter the label's bottom gap of 5.
		gc.insets.bottom = 0;
		panel.add(new BG_TScrollPane(new BG_TTable()),gc);

		BG_TOptionDialog dialog = new BG_TOptionDialog();
		dialog.getYesButton().setVisible(true);
		dialog.getYesButton().setText("save the document now");
		dialog.getApplyButton().setVisible(true);
		dialog.getCancelButton().setVisible(true);
		dialog.setContent(panel);
		// Apply is shown but disabled to show both button states.
		dialog.getApplyButton().setEnabled (false);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}

    /**
     * Return the appropriate insets for the content component. 
     * @return the content inset
     */
    public static Insets getDefaultContentInsets() {
        
        // Mac OS X uses fixed pixel values, while elsewhere 10 goes through toPixels. The bottom
        // is 0 because the option pane's top inset supplies the gap below the content: on Mac, 0 +
        // 13 = 13 pixels.
        if (BG_TSystem.MAC_OS_X) {
            return new Insets(15, 20, 0, 20);
        }
        
        int insetValue = BG_TSwingUtilities.toPixels(10);
        return new Insets(insetValue, insetValue, 0, insetValue);
        
    }
    
    /**
     * Return the appropriate insets for the option pane.
     * @return the option pane inset
     */
    public static Insets getDefaultOptionPaneInsets() {
        
        // Mac OS X uses fixed values, while elsewhere all four sides share the same toPixels(10)
        // value.
        if (BG_TSystem.MAC_OS_X) {
            return new Insets(13, 20, 15, 20);
        }
        
        int insetValue = BG_TSwingUtilities.toPixels(10);
        return new Insets(insetValue, insetValue, insetValue, insetValue);
        
    }
    
    private Insets mOptionPaneInsets;
    private Insets mContentInsets;
    private BG_TOptionPane mOptionPane;
    private JPanel mContentContainer;
    private Component mContent;
    /**
     * Stays CANCEL until a button or a window close sets another option, so getOption before any
     * choice reports CANCEL.
     */
    private BG_TOptionPane.Option mOption = BG_TOptionPane.Option.CANCEL;

    private JButton mDefaultCancelButton;
    
    /**
     * A flag which is set when a choice is made and reset when
     * a dialog is presented to be displayed.
     */
    private boolean mOptionChosen;
    private boolean mWindowClosing;
    
    public BG_TOptionDialog() {
        
        super();
        initialize();
        
    }

    
    /**
     * @param owner
     */
    public BG_TOptionDialog(Frame owner) {
        
        super(owner);
        initialize();
        
    }

    
    /**
     * @param owner
     */
    public BG_TOptionDialog(Dialog owner) {
        
        super(owner);
        initialize();
        
    }

    
    /**
     * @param owner
     * @param title
     */
    public BG_TOptionDialog(Frame owner, String title) {
        
        super(owner, title);
        initialize();
        
    }

    
    /**
     * @param owner
     * @param title
     */
    public BG_TOptionDialog(Dialog owner, String title) {
        
        super(owner, title);
        initialize();
        
    }

    
    /**
     * @param owner
     * @param title
     * @param modal
     */
    public BG_TOptionDialog(Frame owner, String title, boolean modal) {
        
        super(owner, title, modal);
        initialize();
        
    }

    
    /**
     * @param owner
     * @param title
     * @param modal
     */
    public BG_TOptionDialog(Dialog owner, String title, boolean modal) {
        
        super(owner, title, modal);
        initialize();
        
    }

    
    /**
     * @param owner
     * @param modalityType
     */
    public BG_TOptionDialog(Window owner, ModalityType modalityType) {
        
        super(owner, modalityType);
        initialize();
        
    }

    
    /**
     * @param owner
     * @param title
     * @param modalityType
     * @param gc
     */
    public BG_TOptionDialog(Window owner, String title,
    ModalityType modalityType, GraphicsConfiguration gc) {
        
        super(owner, title, modalityType, gc);
        initialize();
        
    }

    
    /**
     * @param owner
     * @param title
     * @param modalityType
     */
    public BG_TOptionDialog(Window owner, String title,
    ModalityType modalityType) {
        
        super(owner, title, modalityType);
        initialize();
        
    }

    
    /**
     * @param owner
     * @param title
     */
    public BG_TOptionDialog(Window owner, String title) {
        
        super(owner, title);
        initialize();
        
    }

    
    /**
     * @param owner
     */
    public BG_TOptionDialog(Window owner) {
        
        super(owner);
        initialize();
        
    }

    
    /**
     * Replaces the content component shown above the option pane.
     * 
     * @param content
     */
    public void setContent(Component content) {
        
        // The previous content is removed first so the container holds at most one content
        // component. A null content leaves it empty.
        if (mContent != null) {
            mContentContainer.remove(mContent);
        }
        
        mContent = content;
        
        if (mContent != null) {
            
            mContentContainer.add(mContent, "Vertical");
            
        }
        
    }
    
    /**
     * Sets the insets around the content; null means no insets.
     * 
     * @param insets
     */
    public void setContentInsets(Insets insets) {
    
        // The reference is stored as given. A null is kept as null while the border gets zero
        // insets.
        mContentInsets = insets;
        mContentContainer.setBorder(
        		
        		new BG_TEmptyBorder(
    	    			(insets != null) ? insets : new Insets(0, 0, 0, 0))
    	    			
    	    	);
    	
    }
    
    /**
     * Sets the insets around the option pane; null means no insets.
     * 
     * @param insets
     */
    public void setOptionPaneInsets(Insets insets) {
    
        mOptionPaneInsets = insets;
        mOptionPane.setBorder(
        		
        		new BG_TEmptyBorder(
    	    			(insets != null) ? insets : new Insets(0, 0, 0, 0))
    	    			
    	    	);
    	
    }
    
    /**
     * Sets the default button, which will be triggered when ENTER is pressed.
     * 
     * @param defaultButton
     */
    public void setDefaultButton(JButton defaultButton) {
        
        getRootPane().setDefaultButton(defaultButton);
        
    }
    
    
    /**
     * Handles ESCAPE actions. Generate a click on the default cancel components (Calls cancel method = default).
     * 
     * @param defaultCancelButton
     */
    public void setDefaultCancelButton(JButton defaultCancelButton) {
        
        // Only stored here. DefaultCancelAction reads it when ESCAPE or the Mac shortcut is
        // pressed, and null makes those keys do nothing.
        mDefaultCancelButton = defaultCancelButton;
        
    }
    
    
    /**
     * Convenience method which returns the Yes button.
     * 
     * @return Yes button
     */
    public JButton getYesButton() {
        
        return mOptionPane.getYesButton();
        
    }
    
    /**
     * Convenience method which returns the No button.
     * 
     * @return No button
     */
    public JButton getNoButton() {
        
        return mOptionPane.getNoButton();
        
    }

    /**
     * Convenience method which returns the Cancel button.
     * 
     * @return Cancel button
     */
    public JButton getCancelButton() {
        
        return mOptionPane.getCancelButton();
        
    }

    /**
     * Convenience method which returns the Apply button.
     * 
     * @return Apply button
     */
    public JButton getApplyButton() {
        
        return mOptionPane.getApplyButton();
        
    }

    /**
     * Convenience method which returns the Yes to All button.
     * 
     * @return Yes to All button
     */
    public JButton getYesToAllButton() {
        
        return mOptionPane.getYesToAllButton();
        
    }

    /**
     * Convenience method which returns the No to All button.
     * 
     * @return No to All button
     */
    public JButton getNoToAllButton() {
        
        return mOptionPane.getNoToAllButton();
        
    }

    /**
     * Convenience method which returns the Help button.
     * 
     * @return Help button
     */
    public JButton getHelpButton() {
        
        return mOptionPane.getHelpButton();
        
    }

    /**
     * Convenience method which returns the option which was selected by the user.
     * 
     * @return Option
     */
    public Option getOption() {
        
        // Holds the last option set by a choice. show() does not reset it.
        return mOption;
        
    }
    
    public Component getContent() {
        
        return mContent;
        
    }
    
    public Insets getContentInsets() {
        
        // Returns a copy, so changing the result does not change the stored insets.
        return (mContentInsets != null) ? (Insets) mContentInsets.clone() : new Insets(0, 0, 0, 0);
        
    }
    
    public Insets getOptionPaneInsets() {
        
        return (mOptionPaneInsets != null) ? (Insets) mOptionPaneInsets.clone() : new Insets(0, 0, 0, 0);
        
    }
    
    /**
     * Return the throbber, which may be displayed in the option pane.
     * 
     * @return Throbber
     */
    public BG_TThrobber getThrobber() {
        
        return mOptionPane.getThrobber();
        
    }
    
    
    /**
     * Called when the Yes button is pressed.
     */
    public void yes() {
        
        // The option and flag are set before closeWindow, so WindowHandler sees the choice and
        // does not overwrite it with CANCEL.
        mOption = Option.YES;
        mOptionChosen = true;
        closeWindow();
        
    }
    
    /**
     * Called when the No button is pressed.
     */
    public void no() {
        
        mOption = Option.NO;
        mOptionChosen = true;
        closeWindow();
        
    }

    /**
     * Called when the Cancel button is pressed.
     */
    public void cancel() {
        
        mOption = Option.CANCEL;
        mOptionChosen = true;
        closeWindow();
        
    }

    /**
     * Called when the Apply button is pressed.
     */
    public void apply() {
        
        // Do nothing.
        
    }

    /**
     * Called when the Yes to All button is pressed.
     */
    public void yesToAll() {
        
        mOption = Option.YES_TO_ALL;
        mOptionChosen = true;
        closeWindow();
        
    }

    /**
     * Called when the No to All button is pressed.
     */
    public void noToAll() {
        
        mOption = Option.NO_TO_ALL;
        mOptionChosen = true;
        closeWindow();
        
    }
    
    /**
     * Called when the window is closed without having selected an option.
     */
    public void close() {
        
        // Goes through cancel, so a window closed without a choice reports CANCEL.
        cancel();
        
    }
    
    /**
     * Centers the dialog with the library helper when no component is given.
     */
    public void setLocationRelativeTo(Component component) {
        
        // A null component is passed to the library helper rather than to
        // Window.setLocationRelativeTo.
        if (component == null) {
            BG_TSwingUtilities.setWindowLocationRelativeTo(this, component);
        } else {
            super.setLocationRelativeTo(component);
        }
        
    }
    
    
    /**
     * Adds an extra action button to the option pane.
     */
     public void addActionButton(Component actionButton) {
       mOptionPane.addActionButton(actionButton);
	}

    /**
     * {@inheritDoc}
     */
    public void show() {
        
        // Both flags are reset so that a dialog closed earlier and shown again can record a new
        // choice and close again.
        mWindowClosing = false;
        mOptionChosen = false;
        super.show();
        
    }
    
    /**
     * {@inheritDoc}
     */
    public void dispose() {
        
        super.dispose();
        mOptionPane.dispose();
        
    }
    
    /**
     * Method invoked when a BG_TOptionDialog object is created. Initializes the members and GUI of the dialog.
     */
    private void initialize() {

        mOptionChosen = false;
        mWindowClosing = false;

        // The insets are read before the option pane and container are created, because their
        // borders are built from them.
        mOptionPaneInsets = getDefaultOptionPaneInsets();
        mContentInsets = getDefaultContentInsets();
        
        // The option pane must exist before getYesButton and the other button getters below, which
        // delegate to it.
        mOptionPane = new BG_TOptionPane();
        mOptionPane.setBorder(new BG_TEmptyBorder(mOptionPaneInsets));
        
        mContentContainer = new BG_TPageBox();

		mContentContainer.setBorder(new BG_TEmptyBorder(mContentInsets));
		            
        // DISPOSE_ON_CLOSE disposes the dialog only after the WINDOW_CLOSING listeners have run,
        // including for the event dispatched by closeWindow.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());
            
        // CENTER gives the content all space that the option pane at PAGE_END does not need, and
        // the pane keeps its preferred height.
        add(mContentContainer, BorderLayout.CENTER);
        add(mOptionPane, BorderLayout.PAGE_END);
        
        setDefaultButton(getYesButton());
        setDefaultCancelButton(getCancelButton());
        // WHEN_IN_FOCUSED_WINDOW makes ESCAPE work whichever component in the dialog has focus.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
        		
        put(
        		
        		KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), 
        		
        		"defaultCancelAction"
        		
        	);
        
        getRootPane().getActionMap().put("defaultCancelAction", new DefaultCancelAction());
        
        // On Mac OS X, the menu shortcut key plus period is bound to the same cancel action as
        // ESCAPE.
        if (BG_TSystem.MAC_OS_X) {
        	
        	getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
        		
            put(
            		
            		KeyStroke.getKeyStroke(
            				
            				KeyEvent.VK_PERIOD, 
            				
            				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()
            				
            			), 
            		
            		"defaultCancelAction"
            		
            	);
        	
        }
        
        // The Help button gets no handler here, and APPLY leaves the dialog open.
        getYesButton().addActionListener(new OptionButtonHandler(Option.YES));
        getNoButton().addActionListener(new OptionButtonHandler(Option.NO));
        getCancelButton().addActionListener(new OptionButtonHandler(Option.CANCEL));
        getApplyButton().addActionListener(new OptionButtonHandler(Option.APPLY));
        getYesToAllButton().addActionListener(new OptionButtonHandler(Option.YES_TO_ALL));
        getNoToAllButton().addActionListener(new OptionButtonHandler(Option.NO_TO_ALL));
            
        addWindowListener(new WindowHandler());
        
    }
    
    /**
     * Closes the option dialog window. Generates a window closing event, unless the window is already
     * closing.
     */
    private void closeWindow() {
        
        // Skipped while a closing event is already being handled. This stops cancel(), when called
        // from WindowHandler, from dispatching the event again.
        if (!mWindowClosing) {
        	
            dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
            
        }
        
    }
    
    /**
     * Handler for buttons on option pane.
     *
     */
    private class OptionButtonHandler implements ActionListener {
        
        private Option mOption;
        
        public OptionButtonHandler(Option option) {
            
            mOption = option;
            
        }
       
        public void actionPerformed(ActionEvent e) {
            
            switch (mOption) {
            	
                case APPLY:
                    // apply() leaves the dialog open and the option unchanged.
                    apply();
                    break;
                case YES_TO_ALL:
                    yesToAll();
                    break;
                case NO_TO_ALL:
                    noToAll();
                    break;
                case YES:
                    yes();
                    break;
                case NO:
                    no();
                    break;
                case CANCEL:
                    cancel();
                    break;
                default:
                    // do nothing
                    
            }
            
        }
        
    }
    
    /**
     * Handler for window events.
     */
    private class WindowHandler extends WindowAdapter {
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void windowClosing(WindowEvent event) {
            
            // Set before close() runs, so the closeWindow call reached through cancel() does not
            // dispatch a second WINDOW_CLOSING event.
            mWindowClosing = true;
            
            // An option already chosen by a button is kept. Only a close without a choice, such as
            // from the title bar, becomes CANCEL.
            if (!mOptionChosen) {
                
                close();
                
            }
            
        }
        
    }
    
    /**
     * Clicks the default cancel button if it is enabled and visible.
     */
    private class DefaultCancelAction extends AbstractAction {
        
        public void actionPerformed(ActionEvent event) {
            
            // Nothing happens when no cancel button is set, or when it is disabled or hidden.
            // ESCAPE then cannot pick an option the user could not click.
            if (mDefaultCancelButton != null &&
            		
            		mDefaultCancelButton.isEnabled() &&
            		
            		mDefaultCancelButton.isVisible()) {
            	
                // doClick shows the button pressed for 100 ms and fires its action listeners, so
                // ESCAPE takes the same path as a mouse click.
                mDefaultCancelButton.doClick(100);
                
            }
            
        }
        
    }
    
}
