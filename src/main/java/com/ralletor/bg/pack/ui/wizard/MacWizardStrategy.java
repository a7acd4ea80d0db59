/*
 * Builds the Swing content for Mac-style wizard windows: each page is drawn over a side image,
 * with a bold title above a fixed-size grey box that holds an optional explanation and the page's
 * own panel, and a right-aligned row of back, next and close buttons below. createButtonPanel has
 * to run before createPanel. Until it has, createPanel cannot show or enable buttons, and a page
 * with a side image would reach buttonPane while it is still null. Each createPanel call then
 * updates the shared side image and gives the page the shared button proxies.
 */
package com.ralletor.bg.pack.ui.wizard;

import com.ralletor.bg.pack.ui.components.HTML;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * WizardStrategy implementation for standard (non-modal) Mac dialogs.
 * 
 */
final class MacWizardStrategy implements WizardStrategy {
    /**
     * The side image of the page most recently passed to createPanel; new image panels, including
     * buttonPane, start from it.
     */
    private Image sideImage;

    private Component parent;

    /**
     * Stays null until createButtonPanel runs, and createPanel uses that to decide whether the
     * buttons can be configured yet.
     */
    private WizardImagePanel buttonPane;

    private SimpleButtonProxy nextButtonProxy, backButtonProxy,
            closeButtonProxy;

    /**
     * Passed to every page in place of a cancel button; it acts on the frame's title-bar close
     * control, found through buttonPane's root pane.
     */
    private TitleBarCloseButtonProxy titleBarCloseButtonProxy;

    private ResourceBundle messages;

    MacWizardStrategy(Component parent, ResourceBundle messages) {
        this.messages = messages;
        sideImage = null;
        this.parent = parent;
    }

    public Dimension getWindowSize() {
        // The window size is fixed at 650 by 470 pixels for every page.
        return new Dimension(650, 470);
    }

    public JPanel createPanel(WizardPage pageModel) {
        Color transparent = new Color(0, 0, 0, 0);

        JPanel panel = pageModel.getPanel();
        setSideImage((pageModel.getSideImage()));

        JPanel contentPane = new WizardImagePanel(sideImage, 0, 0, false);
        contentPane.setBorder(BorderFactory.createEmptyBorder(17, 175, 10, 25));

        JPanel headerPane = new JPanel();
        headerPane.setLayout(new BorderLayout());
        headerPane.setBackground(transparent);

        JLabel instructionLabel = new JLabel(HTML.wrap(pageModel.getTitle()));
        instructionLabel.setFont(instructionLabel.getFont().deriveFont(
                Font.BOLD));
        instructionLabel.setBackground(transparent);

        JPanel centerPane = new WizardImagePanel(sideImage, -177, -48, true);
        centerPane.setBackground(new Color(243, 243, 243));
        centerPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory
                .createLineBorder(new Color(168, 168, 168), 1),
                BorderFactory.createEmptyBorder(20, 25, 20, 25)));
        // setFixedSize sets the minimum, maximum, preferred and current size alike, so every
        // page's box stays 449 by 340 pixels however much content it holds.
        setFixedSize(centerPane, 449, 340);
        centerPane.setLayout(new BorderLayout());

        String explainMessage = pageModel.getExplanation();
        // getExplanation must not return null here; an empty string leaves the explanation label
        // out, so the page panel gets the whole box.
        if (!explainMessage.equals("")) {
            JLabel explainLabel = new JLabel(HTML.wrap(explainMessage));
            explainLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
            centerPane.add(explainLabel, BorderLayout.NORTH);
        }

        centerPane.add(panel, BorderLayout.CENTER);

        // Set the background color of the panel 100% transparent
        setAllChildrenBackgroundsTransparent(panel);
        panel.setBackground(transparent);

        headerPane.add(instructionLabel, BorderLayout.NORTH);
        // The strut leaves a 10-pixel gap between the title and the box.
        headerPane.add(Box.createVerticalStrut(10), BorderLayout.CENTER);
        headerPane.add(centerPane, BorderLayout.SOUTH);

        contentPane.add(headerPane);

        // Button visibility and enablement are recomputed for every page, because each page
        // decides for itself whether it is the first or last step.
        showAndEnableAppropriateButtons(pageModel);

        return contentPane;
    }

    public JPanel createButtonPanel(ActionListener back, ActionListener next,
            ActionListener finish, ActionListener cancel) {
        JButton nextButton = new JButton(messages
                .getString("wizard.buttons.next-mac"));
        nextButton.setActionCommand("Next");

        nextButton.addActionListener(next);
        nextButtonProxy = new SimpleButtonProxy(nextButton);

        JButton backButton = new JButton(messages
                .getString("wizard.buttons.previous-mac"));
        backButton.setActionCommand("Back");
        backButton.addActionListener(back);
        backButtonProxy = new SimpleButtonProxy(backButton);

        JButton closeButton = new JButton(messages
                .getString("wizard.buttons.close-mac"));
        closeButton.setActionCommand("Finish");
        closeButton.addActionListener(finish);
        closeButtonProxy = new SimpleButtonProxy(closeButton);

        // Store the buttons in buttonPane and return it.
        buttonPane = new WizardImagePanel(sideImage, 0, -403, false);
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
        // The glue pushes the buttons to the right edge, and the zero-width rigid area keeps the
        // row at least 10 pixels tall.
        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(Box.createRigidArea(new Dimension(0, 10)));
        buttonPane.add(backButton);
        buttonPane.add(nextButton);
        buttonPane.add(closeButton);
        buttonPane
                .setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0,
                        15, 20));
        setAllChildrenBackgroundsTransparent(buttonPane);

        titleBarCloseButtonProxy = new TitleBarCloseButtonProxy(buttonPane);
        return buttonPane;
    }

    public JButton getDefaultButton(WizardPage pageModel) {
        // A page without a forward transition is the last one, so Enter triggers Close there and
        // Next everywhere else.
        return (pageModel.getForwardTransition() == null) ? closeButtonProxy
                .getButton() : nextButtonProxy.getButton();
    }

    private void setSideImage(Image image) {
        // A null image clears only sideImage, so buttonPane keeps whatever image it was given
        // before.
        if (image == null) {
            sideImage = null;
        } else {
            sideImage = new ImageIcon(image).getImage();

            buttonPane.setImage(sideImage);
        }
    }

    private static void setFixedSize(Component component, int width, int height) {
        Dimension dimension = new Dimension(width, height);
        component.setMinimumSize(dimension);
        component.setMaximumSize(dimension);
        component.setPreferredSize(dimension);
        component.setSize(dimension);
    }

    private void showAndEnableAppropriateButtons(WizardPage pageModel) {
        if (buttonPane == null)
            // We have yet to add the buttons to the UI, so do nothing for now.
            return;

        WizardPage.Transition forward = pageModel.getForwardTransition();
        WizardPage.Transition backward = pageModel.getBackwardTransition();
        // For example, a final page with a backward transition hides Next, shows Close and still
        // disables Back, because of the !lastStep term below.
        boolean lastStep = forward == null;
        boolean firstStep = backward == null;

        nextButtonProxy.getButton().setVisible(!lastStep);
        closeButtonProxy.getButton().setVisible(lastStep);

        SimpleButtonProxy forwardProxy = lastStep ? closeButtonProxy
                : nextButtonProxy;
        pageModel.setButtons(backButtonProxy, forwardProxy,
                titleBarCloseButtonProxy);

        forwardProxy.getButton().setEnabled(true);
        backButtonProxy.getButton().setEnabled(!firstStep && !lastStep);
    }

    private static void makeContainerTransparent(Component component) {
        // setOpaque(false) stops Swing from painting the component's background, and the alpha-0
        // colour covers components that are not JComponents.
        if (component instanceof JComponent)
            ((JComponent) component).setOpaque(false);
        Color c = new Color(0, 0, 0, 0);
        component.setBackground(c);
    }

    private void setAllChildrenBackgroundsTransparent(Container container) {
        makeContainerTransparent(container);
        Component[] children = container.getComponents();
        // The walk is depth first: each child is made transparent and then, if it is a container,
        // its own children are walked too.
        for (int i = 0; i != children.length; ++i) {
            makeContainerTransparent(children[i]);
            if (children[i] instanceof Container)
                setAllChildrenBackgroundsTransparent((Container) children[i]);
        }
    }
}
