package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * Find dialog with a search text field and "previous"/"next" buttons.
 * Subclasses override {@link #next()} and {@link #previous()} to perform
 * the actual search.
 */
public class BG_TFindDialog extends JDialog {
    
	/**
	 * Static, so the last search text and dialog position are shared by every find dialog and
	 * carry over to the next one opened.
	 */
	private static String sFindText;
	private static Point sDefaultLocation;

    private BG_TTextField mFindTextField;
    private ButtonPanel mButtonPanel;
	/**
	 * True only while Enter runs next(), so that next() closes the dialog for Enter but not for a
	 * click on the button.
	 */
	private boolean mDefaultActionUsed;

    /**
     * Opens with the last searched text, and the Next button as the default button.
     */
    public BG_TFindDialog(Window owner) {
    	super(owner);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setTitle(Loc.translate("applications.title.FIND"));

		mFindTextField = new BG_TTextField(30);
		mFindTextField.setText(sFindText);
		mButtonPanel = new ButtonPanel();
		mButtonPanel.setBorder(new EmptyBorder(BG_TOptionDialog.getDefaultOptionPaneInsets()));

        JPanel textFieldPanel = new JPanel();
		textFieldPanel.setLayout(new BoxLayout(textFieldPanel, BoxLayout.LINE_AXIS));
		textFieldPanel.add(new JLabel(Loc.translate("applications.label.FIND")));
		textFieldPanel.add(Box.createHorizontalStrut(4));
		textFieldPanel.add(mFindTextField);
		textFieldPanel.setBorder(new EmptyBorder(BG_TOptionDialog.getDefaultContentInsets()));

		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		contentPanel.add(textFieldPanel, BorderLayout.NORTH);
        
        setLayout(new BorderLayout());
        add(contentPanel, BorderLayout.CENTER);
        add(mButtonPanel, BorderLayout.SOUTH);
        
        // Hitting Enter does the same as hitting "next"
		getRootPane().setDefaultButton(getNextButton());
        getNextButton().addActionListener(new NextAction());
        getPreviousButton().addActionListener(new PreviousAction());
        
        // Hitting escape cancels the dialog
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "defaultCancelAction");
        getRootPane().getActionMap().put("defaultCancelAction", new DefaultCancelAction());

		// OSX users can close via command+.
		if (BG_TSystem.MAC_OS_X) {
            getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "defaultCancelAction");
		}
                
        // Enter goes to DefaultAction, which sets the flag, so a plain next() both searches and
        // closes.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "findNext");
        getRootPane().getActionMap().put("findNext", new DefaultAction());

        // Shift+Enter searches backwards without setting the flag, so the dialog stays open.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK), "findPrevious");
        getRootPane().getActionMap().put("findPrevious", new PreviousAction());
    }

    /**
     * Returns the text to search for.
     *
     * @return The string to search for.
     */
    public String getFindText() {
        return mFindTextField.getText();
    }

    /**
     * Override for dialog to react on next search request.
     */
	public void next() {
		// A subclass overriding next() must call super.next() to keep Enter closing the dialog.
		if (mDefaultActionUsed) {
			close();
		}
    }

    /**
     * Override for dialog to react on previous search request.
     */
    public void previous() {
    }

	/**
	 * Returns the search text box.
	 * @return the text box
	 */
	public BG_TTextField getFindTextField() {
		return mFindTextField;
	}
    
    /**
     * Returns the next button.
     * @return the next button.
     */
    public JButton getNextButton() {
        return mButtonPanel.getNextButton();
    }
    
    /**
     * Returns the previous button.
     * @return the previous button.
     */
    public JButton getPreviousButton() {
    	return mButtonPanel.getPreviousButton();
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setLocationRelativeTo(final Component frameComp) {
		// Once any find dialog has been disposed, later ones open at its last position and
		// frameComp is ignored.
		if (sDefaultLocation != null) {
			setLocation(sDefaultLocation);
		} else {
			BG_TSwingUtilities.setWindowLocationRelativeTo(this, frameComp);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() {
		// Runs for every close path, since close() ends in DISPOSE_ON_CLOSE.
		sDefaultLocation = getLocation();
		super.dispose();
	}

	private void close() {
    	// Closing through a WINDOW_CLOSING event lets window listeners see it and runs the default
    	// close operation, which disposes and so stores the location.
    	dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    /**
     * Listener attached to the "next" button.
     */
    private class NextAction extends AbstractAction {
        
		@Override
		public void actionPerformed(ActionEvent e) {
			// Stored before searching so the next dialog opens with this text.
			sFindText = getFindText();
			next();
		}
        
    }
    
    /**
     * Listener attached to the "previous" button.
     */
    private class PreviousAction extends AbstractAction {
        
		@Override
		public void actionPerformed(ActionEvent e) {
			sFindText = getFindText();
			previous();
		}
        
    }

    /**
     * Action bound to the <code>ESCAPE</code> key.
     */
    private class DefaultCancelAction extends AbstractAction {
        
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			close();
		}
        
    }

    /**
     * Listener attached to the default action (<code>ENTER</code> key).
     */
    private class DefaultAction extends AbstractAction {
        
		/**
		 * {@inheritDoc}
		 */
		@Override
        public void actionPerformed(ActionEvent e) {
			mDefaultActionUsed = true;
            try {
				sFindText = getFindText();
				next();
            }
            finally {
				// Cleared in finally so an exception from next() cannot leave later clicks on Next
				// closing the dialog.
				mDefaultActionUsed = false;
            }
        }
        
    }
    
	/**
     * Panel that contains the <code>Previous</code> and <code>Next</code>
     * buttons.
     */
    private class ButtonPanel extends JPanel {
        
    	private JButton mNextButton = new BG_TButton(Loc.translate("applications.caption.FIND_NEXT"));
		private JButton mPreviouwButton = new BG_TButton(Loc.translate("applications.caption.FIND_PREVIOUS"));
        
        public ButtonPanel() {
            super();
			setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
			// The glue pushes both buttons to the right edge.
			add(Box.createGlue());
			add(mPreviouwButton);
			add(mNextButton);
        }
        
        /**
         * Returns the Next button.
         * @return Next button.
         */
        public JButton getNextButton() {
            return mNextButton;
        }
        
        /**
         * Returns the previous button.
         * @return previous button.
         */
        public JButton getPreviousButton() {
        	return mPreviouwButton;
        }
    }
}
