/*
 * Shows a modal, fixed-size dialog that lays out caller-supplied labels and input components in
 * two columns, one pair per row, with the Yes and Cancel buttons of BG_TOptionDialog. The
 * constructor checks that both arrays have equal length, stores them, and then calls build. Build
 * creates MultipleComponentPanel, which reads the stored arrays, so the fields must be assigned
 * before build runs. Callers read the entered values back through getComponent, using the same
 * index as the label.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class BG_TMultipleComponentsDialog extends BG_TOptionDialog {
    private String[] iLabels;
    private Component[] iComponents;

    /**
     * Demo entry point with four rows, including a check box, which the panel leaves at its
     * natural width.
     */
    public static void main(String[] args) {
        String[] labels = new String[] {"Name:", "Value:", "Public:", "Scope:"};
        Component[] components = new Component[] { new JTextField(20), new JTextField(20), new JCheckBox(), new JComboBox<Object>() };

        new BG_TMultipleComponentsDialog(null, "Product Parameter", labels, components).setVisible(true);
    }


    public BG_TMultipleComponentsDialog(Window aParent, String aTitle, String[] aLabels, Component[] aComponents) {
        super(aParent);

        // A length mismatch is rejected here rather than in the panel loop, which counts by
        // labels. For example, 3 labels with 4 components would silently drop the fourth
        // component, and 4 labels with 3 components would overrun the array.
        if (aLabels.length != aComponents.length) {
            throw new IllegalArgumentException("The number of labels (" + aLabels.length + ") should be the same as the number of components (" + aComponents.length + ").");
        }

        iLabels = aLabels;
        iComponents = aComponents;

        build(aTitle);
    }


    @Override
    public Component getComponent(int aIndex) {
        // Index i returns the component paired with label i, and an index outside the arrays
        // throws ArrayIndexOutOfBoundsException.
        return iComponents[aIndex];
    }


    private void build(String aTitle) {
        setTitle(aTitle);
        setModal(true);
        setResizable(false);

        setContent(new MultipleComponentPanel());

        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);

        pack();
        // Widens the minimum size to 20 pixels past the packed preferred width, while the height
        // stays at the packed height.
        setMinimumSize(new Dimension(getPreferredSize().width + 20, getPreferredSize().height));
        setLocationRelativeTo(null);
    }


    private class MultipleComponentPanel extends JPanel {
        public MultipleComponentPanel() {
            JPanel lMultiPanel = new JPanel(new GridBagLayout());
            GridBagConstraints lLabelConstraints = new GridBagConstraints();
            lLabelConstraints.anchor = GridBagConstraints.LINE_END;
            lLabelConstraints.insets.top = 5;

            GridBagConstraints lComponentConstraints = new GridBagConstraints();
            lComponentConstraints.anchor = GridBagConstraints.LINE_START;
            // REMAINDER ends the grid row after each component, so the next label starts a new
            // row; weightx and HORIZONTAL fill stretch the component across any extra width.
            lComponentConstraints.gridwidth = GridBagConstraints.REMAINDER;
            lComponentConstraints.insets.top = 5;
            lComponentConstraints.insets.left = 5;
            lComponentConstraints.weightx = 1.0;
            lComponentConstraints.fill = GridBagConstraints.HORIZONTAL;

            // Check boxes share the row settings but keep their natural size instead of being
            // stretched.
            GridBagConstraints lCheckBoxConstraints = (GridBagConstraints) lComponentConstraints.clone();
            lCheckBoxConstraints.fill = GridBagConstraints.NONE;


            for (int i = 0; i < iLabels.length; i++) {
                lMultiPanel.add(new JLabel(iLabels[i]), lLabelConstraints);
                if (iComponents[i] instanceof JCheckBox) {
                    lMultiPanel.add(iComponents[i], lCheckBoxConstraints);
                } else
                    lMultiPanel.add(iComponents[i], lComponentConstraints);
            }

            setLayout(new BorderLayout());
            setOpaque(false);

            add(BorderLayout.CENTER, lMultiPanel);
        }
    }
}
