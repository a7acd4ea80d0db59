/*
 * Builds the dialog button row: six option buttons that all start hidden, a help button on the
 * left, and a left-hand area for extra action buttons and a throbber created on demand. The
 * constructor picks the button gap and minimum width for the platform, then places the option
 * buttons in one GridBagLayout row in a platform-specific order, each after the first with a left
 * gap. BG_TOptionDialog reads the buttons through the getters and attaches listeners; this pane
 * only builds and sizes them. dispose() releases the throbber if one was created.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class BG_TOptionPane extends JComponent {

    //=========================================================================
    // Public enumerations
    //=========================================================================

    public enum Option {YES, NO, CANCEL, APPLY, YES_TO_ALL, NO_TO_ALL}

    //=========================================================================
    // Private fields
    //=========================================================================

    private JButton mYesButton;
    private JButton mNoButton;
    private JButton mCancelButton;
    private JButton mApplyButton;
    private JButton mYesToAllButton;
    private JButton mNoToAllButton;
    private JButton mHelpButton;
    private BG_TThrobber mThrobber;
    private JPanel mActionButtonContainer;

    /**
     * Pixel gap between adjacent buttons; it is also the BorderLayout gap beside the help button
     * and the strut width in the action area.
     */
    private int mButtonGap;
    /**
     * Lower bound on each option button's preferred width.
     */
    private int mMinimumButtonWidth;

    //=========================================================================
    // Construction methods
    //=========================================================================

    public BG_TOptionPane () {
        if (BG_TSystem.MAC_OS_X) {
            // Mac versions outside these three get a 12-pixel gap and a 96-pixel minimum width;
            // these three get 17 and 80.
            if (!(BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD)) {
                mButtonGap = 12;
                mMinimumButtonWidth = 96;
            } else {
                mButtonGap = 17;
                mMinimumButtonWidth = 80;
            }            
            Insets insets = new BG_TButton().getInsetableMarginInsets();
            // Subtracts the button's own side margins from the gap; for example, margins of 2 on
            // each side turn 12 into 8. Null margins leave the gap unchanged.
            if (insets != null) mButtonGap -= insets.left + insets.right;
        } else {
            mButtonGap = 5;
            mMinimumButtonWidth = 75;
        }
        
        mYesButton = new OptionButton(Option.YES);
        mNoButton = new OptionButton(Option.NO);
        mCancelButton = new OptionButton(Option.CANCEL);
        mApplyButton = new OptionButton(Option.APPLY);
        mYesToAllButton = new OptionButton(Option.YES_TO_ALL);
        mNoToAllButton = new OptionButton(Option.NO_TO_ALL);
        mHelpButton = new BG_THelpButton();
        // The help button stays hidden until a caller shows it; option buttons hide themselves in
        // OptionButton.
        mHelpButton.setVisible(false);
        mActionButtonContainer = new JPanel();
        // Action buttons lay out left to right in insertion order.
        mActionButtonContainer.setLayout(new BoxLayout(mActionButtonContainer, BoxLayout.X_AXIS));
        JPanel buttonContainer = new JPanel();
        buttonContainer.setLayout(new GridBagLayout());
        
        if (BG_TSystem.MAC_OS_X) {
            GridBagConstraints gc = new GridBagConstraints();
            gc.gridx = 0;
            gc.gridy = 0;
            // The first button gets default constraints and so no left gap, while each later one
            // gets mButtonGap on its left. GridBagLayout skips hidden buttons, so their gaps take
            // no space.
            buttonContainer.add(mNoButton);
            gc.insets = new Insets(0, mButtonGap, 0, 0);
            gc.gridx++;
            buttonContainer.add(mYesToAllButton, gc);
            gc.gridx++;
            buttonContainer.add(mNoToAllButton, gc);
            gc.gridx++;
            buttonContainer.add(mApplyButton, gc);
            gc.gridx++;
            buttonContainer.add(mCancelButton, gc);
            gc.gridx++;
            // On Mac the order is No, Yes to All, No to All, Apply, Cancel, Yes, with Yes last.
            buttonContainer.add(mYesButton, gc);
        } else {
            GridBagConstraints gc = new GridBagConstraints();
            gc.gridx = 0;
            gc.gridy = 0;
            // Elsewhere the order is Yes, Yes to All, No, No to All, Cancel, Apply.
            buttonContainer.add(mYesButton, gc);
            // The inset is set only after the first button, so gaps fall between buttons.
            gc.insets = new Insets(0, mButtonGap, 0, 0);
            gc.gridx++;
            buttonContainer.add(mYesToAllButton, gc);
            gc.gridx++;
            buttonContainer.add(mNoButton, gc);
            gc.gridx++;
            buttonContainer.add(mNoToAllButton, gc);
            gc.gridx++;
            buttonContainer.add(mCancelButton, gc);
            gc.gridx++;
            buttonContainer.add(mApplyButton, gc);
        }
        
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BorderLayout());
        // Action buttons sit at the left edge and option buttons at the right, with free space
        // between them.
        panel.add(mActionButtonContainer, BorderLayout.WEST);
        panel.add(buttonContainer, BorderLayout.EAST);           
        // The help button sits at the far left, mButtonGap away from the rest.
        setLayout(new BorderLayout(mButtonGap, 0));
        add(mHelpButton, BorderLayout.WEST);
        add(panel, BorderLayout.CENTER);
    }

    //=========================================================================
    // Public methods
    //=========================================================================

    public JButton getYesButton () {
        return mYesButton;
    }

    public JButton getNoButton () {
        return mNoButton;
    }

    public JButton getCancelButton () {
        return mCancelButton;
    }

    public JButton getApplyButton () {
        return mApplyButton;
    }

    public JButton getYesToAllButton () {
        return mYesToAllButton;
    }

    public JButton getNoToAllButton () {
        return mNoToAllButton;
    }

    public JButton getHelpButton () {
        return mHelpButton;
    }

    public BG_TThrobber getThrobber () {
        // Created on the first call and reused afterwards; it stays hidden until the caller shows
        // it.
        if (mThrobber == null) {
            mThrobber = new BG_TThrobber();
            mThrobber.setVisible(false);
            if (BG_TSystem.MAC_OS_X) mThrobber.setBorder(new EmptyBorder(0,3,0,0));
            // A strut separates the throbber from action buttons already present; none is added
            // when the area is empty.
            if (mActionButtonContainer.getComponentCount() > 0) mActionButtonContainer.add(Box.createHorizontalStrut(mButtonGap));
            mActionButtonContainer.add(mThrobber);
        }
        return mThrobber;
    }

    public void addActionButton(Component button) {
    	int buttonCount = mActionButtonContainer.getComponentCount();
        // The insertion index starts at the end and moves back one when a throbber exists, so new
        // entries land ahead of it. Without a throbber, [A] has count 1, so a strut goes in at 1
        // and the button at 2, giving [A, strut, B].
        int index = buttonCount;
        if (mThrobber != null) {
        	index--;
        }
        if (buttonCount > 0) {
            mActionButtonContainer.add(Box.createHorizontalStrut(mButtonGap), null, index);
            index++;
        }
        mActionButtonContainer.add(button, null, index);
    }

    public void dispose () {
        // Does nothing when getThrobber was never called.
        if (mThrobber != null) mThrobber.dispose();
    }

    //=========================================================================
    // Private classes
    //=========================================================================

    private class OptionButton extends BG_TButton {

        public OptionButton (Option option) {
            // Starts hidden; callers turn on the buttons they need.
            setVisible(false);
            // The caption comes from the localization key for the option.
            switch (option) {
                case YES:
                    setText(Loc.translate("applications.caption.OK"));
                    break;
                case NO:
                    setText(Loc.translate("applications.caption.NO"));
                    break;
                case CANCEL:
                    setText(Loc.translate("applications.caption.CANCEL"));
                    break;
                case APPLY:
                    setText(Loc.translate("applications.caption.APPLY"));
                    break;
                case YES_TO_ALL:
                    setText(Loc.translate("applications.caption.YESTOALL"));
                    break;
                case NO_TO_ALL:
                    setText(Loc.translate("applications.caption.NOTOALL"));
                    break;
            }
        }

        public Dimension getMinimumSize () {
            // Minimum equals preferred, so layouts never shrink a button below its computed width.
            return getPreferredSize();
        }

        public Dimension getPreferredSize () {
            Dimension preferredSize = super.getPreferredSize();
            // Off Mac, a button whose text needs 50 pixels is widened to 75, while one needing 90
            // keeps 90.
            preferredSize.width = Math.max(mMinimumButtonWidth, preferredSize.width);
            return preferredSize;
        }

        public Dimension getMaximumSize () {
            Dimension maximumSize = super.getMaximumSize();
            // An unbounded maximum width lets layouts that honor maximum size stretch the button.
            maximumSize.width = Integer.MAX_VALUE;
            return maximumSize;
        }
    }
}
