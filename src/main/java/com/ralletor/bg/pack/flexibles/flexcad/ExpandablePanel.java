/*
 * Stacks a title bar above a content panel in a vertical box, with the content panel hidden while
 * collapsed. After each visibility change the parent window is packed so its size follows, and
 * expanding calls refresh, an empty hook for subclasses to fill.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import java.awt.Font;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class ExpandablePanel extends JPanel {

	private TitleBar iTitleBar;
	private JPanel iContentPanel;
	private boolean iIsCollapsed;
	private UtilityWindow iParent;
	
	ExpandablePanel(String aTitle, boolean aIsCollapsed, UtilityWindow aParent) {
		iParent = aParent;
		
		iTitleBar = new TitleBar(aTitle);
		iContentPanel = new JPanel();
		
		setFont(new Font("Lucida Grande", Font.PLAIN, 11));
		setCollapsed(aIsCollapsed);
		
		buildContents();
	}
	JPanel getContentPanel() {
		return iContentPanel;
	}
	void setCollapsed(boolean aCollapsed) {
		iIsCollapsed = aCollapsed;
		iContentPanel.setVisible(!iIsCollapsed);
   		// Without a parent window the panel is toggled but nothing is repacked.
   		if (iParent!=null) {
   			iParent.pack();
   		}
   		if (!iIsCollapsed) {
   			refresh();
   		}
	}
	boolean isCollapsed() {
		return iIsCollapsed;
	}
	void buildContents() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(iTitleBar);
		add(iContentPanel);
	}
	void refresh() {
		// a hook to allow overriding
	}
}
