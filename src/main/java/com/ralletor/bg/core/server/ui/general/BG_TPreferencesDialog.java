/*
 * Preferences window whose pages are placed by a layout object chosen once in the constructor: a
 * toolbar-style layout on Mac OS X, tabs elsewhere. addTab only forwards to that object. main
 * opens a sample window with two pages and exits the program when it is closed.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Toolkit;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class BG_TPreferencesDialog extends JFrame {

	public static void main(String[] args) {
		BG_TPreferencesDialog dialog = new BG_TPreferencesDialog();
		dialog.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		ImageIcon icon1 = 
			new ImageIcon(Toolkit.getDefaultToolkit().getImage("NSImage://NSPreferencesGeneral"));
		ImageIcon icon2 = 
			new ImageIcon(Toolkit.getDefaultToolkit().getImage("NSImage://NSAdvanced"));
		
		dialog.addTab("General", icon1, new JLabel("normaal"));
		dialog.addTab("Advanced", icon2, new JLabel("geavanceerd"));
		
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}
	
	private BG_TPreferencesDialogUI mUI;
	
	public BG_TPreferencesDialog() {
		if (BG_TSystem.MAC_OS_X) {
			mUI = new BG_TToolbarPreferencesDialogUI(this);
		}
		else {
			mUI = new BG_TTabbedPreferencesDialogUI(this);
		}
	}
	
	public void addTab(String aTitle, Icon aIcon, Component aComponent) {
		mUI.addTab(aTitle, aIcon, aComponent);
	}
	
}
