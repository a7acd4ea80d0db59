/*
 * Lays out a preferences dialog as tabs: the constructor gives the frame a BorderLayout and fills
 * its center with a single tabbed pane, and each added component becomes a titled page.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

class BG_TTabbedPreferencesDialogUI implements BG_TPreferencesDialogUI {

    private JTabbedPane mTabbedPane = new JTabbedPane();

    public BG_TTabbedPreferencesDialogUI(JFrame frame) {
        // A 10-pixel empty border on every side keeps the tab pages away from the frame edges.
        mTabbedPane.setBorder(new EmptyBorder(10,10,10,10));
        frame.setLayout(new BorderLayout());
        frame.add(mTabbedPane, BorderLayout.CENTER);
    }

    @Override
    public void addTab(String title, Icon icon, Component component) {
        mTabbedPane.addTab(title, component);
    }
}
