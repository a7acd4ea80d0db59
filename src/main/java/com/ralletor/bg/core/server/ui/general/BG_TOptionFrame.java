package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.general.BG_TOptionPane.Option;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Toolkit;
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
 * Frame window which shows a content component above a BG_TOptionPane.
 */
// CHECKSTYLE:OFF
public class BG_TOptionFrame extends BG_TFrame {
// CHECKSTYLE:ON

    /**
     * Return the appropriate insets for the option pane.
     * @return the option pane inset
     */
    public static Insets getDefaultOptionPaneInsets() {
    	
    	// Mac OS X uses 13 on every side and other systems use 10. Unlike the dialog, these values
    	// do not go through toPixels.
    	if (BG_TSystem.MAC_OS_X) {
    		
    		return new Insets(13, 13, 13, 13);
    		
    	}
    	
    	return new Insets(10, 10, 10, 10);
    	
    }
    
    /**
     * Return the appropriate insets for the content component.
     * @return the content inset
     */
    public static Insets getDefaultContentInsets() {
    	
    	// The bottom is 0 so that the gap above the option pane comes from its top inset alone:
    	// off Mac, 0 + 10 = 10 pixels.
    	if (BG_TSystem.MAC_OS_X) {
    		
    		return new Insets(15, 18, 0, 18);
    		
    	}
    	
    	return new Insets(10, 10, 0, 10);
    	
    }
    
    /**
     * Shows a sample option frame.
     * 
     * @param arg
     */
    public static void main(String arg[]) {
    	
    	try {
			
    		// A failure to set the system look and feel is only printed, and the sample continues
    		// with the current one.
    		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    		
		} catch (Throwable t) {
			
			t.printStackTrace();
			
		}
		
    	JPanel content = new JPanel();
    	content.setLayout(new GridBagLayout());
    	
    	GridBagConstraints c = new GridBagConstraints();
    	c.gridx = 0;
    	c.gridy = 0;
    	c.weightx = 1.0;
    	c.insets = new Insets(0, 0, 5, 0);
    	c.fill = GridBagConstraints.HORIZONTAL;
    	
    	JLabel label = new JLabel("Favorite Servers:");
    	
    	content.add(label, c);
    	
    	// The table goes in the second row and takes all extra height.
    	c.gridy++;
    	c.weighty = 1.0;
    	c.fill = GridBagConstraints.BOTH;
    	// This changes the same Insets object the label was added with. The label keeps its 5
    	// pixels because GridBagLayout stored a copy of its constraints.
    	c.insets.bottom = 0;

    	content.add(new BG_TScrollPane(new BG_TTable()), c);
    	
    	BG_TOptionFrame optionFrame = new BG_TOptionFrame();
    	optionFrame.getYesButton().setVisible(true);
    	optionFrame.getYesButton().setText("save the document now");
    	optionFrame.getApplyButton().setVisible(true);
    	optionFrame.getCancelButton().setVisible(true);
    	optionFrame.setContent(content);
    	
    	// Apply is shown but starts disabled.
    	optionFrame.getApplyButton().setEnabled(false);

    	optionFrame.pack();
    	// A null argument goes to the library helper through the overridden setLocationRelativeTo.
    	optionFrame.setLocationRelativeTo(null);
    	optionFrame.setVisible(true);
    	
    }

    private Insets mOptionPaneInsets;
    private Insets mContentInsets;
	private BG_TOptionPane mOptionPane;
    private Component mContent;
    private JButton mDefaultCancelButton;
    
    /**
     * A flag which is set when a choice is made and reset when
     * a dialog is presented to be displayed.
     */
    private boolean mOptionChosen;
    private boolean mWindowClosing;
    
	/**
	 * Stays CANCEL until a button or a window close sets another option.
	 */
	private Option mOption = Option.CANCEL;

    public BG_TOptionFrame() throws HeadlessException {
        
        super();
        initialize();
        
    }

    /**
     * @param gc
     */
    public BG_TOptionFrame(GraphicsConfiguration gc) {
        
        super(gc);
        initialize();
        
    }

    /**
     * @param title
     * @param gc
     */
    public BG_TOptionFrame(String title, GraphicsConfiguration gc) {
        
        super(title, gc);
        initialize();
        
    }

    /**
     * @param title
     * @throws java.awt.HeadlessException
     */
    public BG_TOptionFrame(String title) throws HeadlessException {
        
        super(title);
        initialize();
        
    }

	/**
	 * Replaces the content component shown above the option pane.
	 * 
	 * @param content
	 */
	public void setContent(Component content) {
		
		// The previous content is removed so that only one component occupies row 0.
		if (mContent != null) {
			
			this.remove(mContent);
			
		}
		
		mContent = content;
		
		if (mContent != null) {
			
	    	// Row 0, with both weights at 1.0 and BOTH fill, lets the content take all space that
	    	// the option pane in row 1 does not need.
	    	GridBagConstraints c = new GridBagConstraints();
	    	c.gridx = 0;
	    	c.gridy = 0;
	    	c.weightx = 1.0;
	    	c.weighty = 1.0;
	    	c.fill = GridBagConstraints.BOTH;
	    	
	    	// GridBagLayout stores a copy of the constraints, insets included. Later changes to
	    	// the mContentInsets object do not move the content until it is added again.
	    	c.insets = mContentInsets;
	        
	        this.add(mContent, c);
			
		}
		
	}
	
    /**
     * Sets the insets around the content and re-adds the content with them.
     * 
     * @param insets
     */
    public void setContentInsets(Insets insets) {
    
        // Takes effect at once only when content exists. Otherwise the next setContent uses these
        // insets.
        mContentInsets = insets;
    	
		if (mContent != null) {
			
	    	GridBagConstraints c = new GridBagConstraints();
	    	c.gridx = 0;
	    	c.gridy = 0;
	    	c.weightx = 1.0;
	    	c.weighty = 1.0;
	    	c.fill = GridBagConstraints.BOTH;
	    	c.insets = mContentInsets;
	        
	        // Adding a component already in this container first removes it, so this replaces its
	        // constraints rather than adding it twice.
	        this.add(mContent, c);
			
		}
		
    }
    
    /**
     * Sets the insets around the option pane and re-adds the option pane with them.
     * 
     * @param insets
     */
    public void setOptionPaneInsets(Insets insets) {
    
        mOptionPaneInsets = insets;
        
		// Re-adds the option pane in row 1 with the new insets. weighty stays 0, so the pane keeps
		// its preferred height.
		if (mOptionPane != null) {
			
	    	GridBagConstraints c = new GridBagConstraints();
	    	c.gridx = 0;
	    	c.gridy = 1;
	    	c.weightx = 1.0;
	    	c.fill = GridBagConstraints.HORIZONTAL;
	    	
	    	c.insets = mOptionPaneInsets;
	        
	        this.add(mOptionPane, c);
			
		}
		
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
        
        return mOption;
        
    }
    
    public Component getContent() {
        
        return mContent;
        
    }
    
    public Insets getContentInsets() {
        
        return (Insets) mContentInsets.clone();
        
    }
    
    public Insets getOptionPaneInsets() {
        
        return (Insets) mOptionPaneInsets.clone();
        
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
        
        mOption = Option.YES;
        mOptionChosen = true;
        // The option and flag are set before close, so WindowHandler keeps this choice instead of
        // turning it into CANCEL.
        close();
        
    }
    
    /**
     * Called when the No button is pressed.
     */
    public void no() {
        
        mOption = Option.NO;
        mOptionChosen = true;
        close();
        
    }

    /**
     * Called when the Cancel button is pressed.
     */
    public void cancel() {
        
        mOption = Option.CANCEL;
        mOptionChosen = true;
        close();
        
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
        close();
        
    }

    /**
     * Called when the No to All button is pressed.
     */
    public void noToAll() {
        
        mOption = Option.NO_TO_ALL;
        mOptionChosen = true;
        close();
        
    }
    
    
    /**
     * Centers the frame with the library helper when no component is given.
     */
    public void setLocationRelativeTo(Component component) {
        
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
        
        // Both flags are reset so that a frame closed earlier and shown again can record a new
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
     * Method invoked when a BG_TOptionFrame object is created. Initializes the members and GUI of the frame.
     */
    private void initialize() {

        mOptionChosen = false;
        mWindowClosing = false;

        // The option pane must exist before the button getters below, which delegate to it.
        mOptionPane = new BG_TOptionPane();
        mOptionPaneInsets = getDefaultOptionPaneInsets();
        mContentInsets = getDefaultContentInsets();
        
        // DISPOSE_ON_CLOSE disposes the frame only after the WINDOW_CLOSING listeners have run.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setLayout(new GridBagLayout());
        
    	GridBagConstraints c = new GridBagConstraints();
    	c.gridx = 0;
    	// Row 1 with no vertical weight keeps the option pane at its preferred height below the
    	// content added later in row 0.
    	c.gridy = 1;
    	c.weightx = 1.0;
    	c.fill = GridBagConstraints.HORIZONTAL;
    	
    	c.insets = mOptionPaneInsets;
        
        add(mOptionPane, c);
        
        setDefaultButton(getYesButton());
        setDefaultCancelButton(getCancelButton());
        // WHEN_IN_FOCUSED_WINDOW makes ESCAPE work whichever component in the frame has focus.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
        		
        		KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), 
        		
        		"defaultCancelAction"
        		
        	);
        
        getRootPane().getActionMap().put("defaultCancelAction", new DefaultCancelAction());
        
        // On Mac OS X, the menu shortcut key plus period is bound to the same cancel action.
        if (BG_TSystem.MAC_OS_X) {
        	
        	getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            		
                		KeyStroke.getKeyStroke(
                				
                				KeyEvent.VK_PERIOD, 
                				
                				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()
                				
                			), 
                		
                		"defaultCancelAction"
                		
                	);
        	
        }
        
        // The Help button gets no handler here, and APPLY leaves the frame open.
        getYesButton().addActionListener(new OptionButtonHandler(Option.YES));
        getNoButton().addActionListener(new OptionButtonHandler(Option.NO));
        getCancelButton().addActionListener(new OptionButtonHandler(Option.CANCEL));
        getApplyButton().addActionListener(new OptionButtonHandler(Option.APPLY));
        getYesToAllButton().addActionListener(new OptionButtonHandler(Option.YES_TO_ALL));
        getNoToAllButton().addActionListener(new OptionButtonHandler(Option.NO_TO_ALL));
            
        addWindowListener(new WindowHandler());
        
    }
    
    /**
     * Closes the option frame window. Generates a window closing event, unless the window is already
     * closing.
     */
    private void close() {
        
        // Skipped while a closing event is being handled, which stops cancel() from WindowHandler
        // from dispatching again.
        if (!mWindowClosing) {
            dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
        }
        
    }
    
    /**
     * Handler for buttons on option pane.
     *
     */
    private class OptionButtonHandler implements ActionListener {
        
        Option mOption;
        
        public OptionButtonHandler(Option option) {
            mOption = option;
        }

        public void actionPerformed(ActionEvent e) {
            
            switch (mOption) {
            	
                case APPLY:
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
            
            // Set before cancel() so the close call inside it does not dispatch a second
            // WINDOW_CLOSING event.
            mWindowClosing = true;
            
            // An option already chosen by a button is kept. Only a close without a choice becomes
            // CANCEL.
            if (!mOptionChosen) {
            	
                cancel();
                
            }
            
        }
        
    }
    
    /**
     * Clicks the default cancel button if it is enabled and visible.
     */
    private class DefaultCancelAction extends AbstractAction {
        
        public void actionPerformed(ActionEvent event) {
            
            // Nothing happens when no cancel button is set or it is disabled or hidden.
            if (mDefaultCancelButton != null &&
            		
            		mDefaultCancelButton.isEnabled() &&
            		
            		mDefaultCancelButton.isVisible()) {
            	
                // doClick shows the button pressed for 100 ms and fires its listeners, like a
                // mouse click.
                mDefaultCancelButton.doClick(100);
                
            }
            
        }
        
    }
    
}
