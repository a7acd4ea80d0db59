/*
 * Builds one tone entry per tone-setup channel that matches this panel's kind, process colors or
 * spot colors. The entries sit in a scrolling white column, with the info text above and the help
 * text below. A channel counts as process when it has more than one ink, or when its single ink is
 * a process ink according to the proxy. The entries are also handed to the focus policy, and Enter
 * is added as a forward traversal key so it moves focus from field to field. If the setup cannot
 * be read, or a channel lookup fails with an error, the constructor returns before any layout and
 * the panel stays empty; a channel that only raises a warning is skipped.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ISetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.AWTKeyStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

class PS_TPSColorsPanel extends JComponent {

private boolean mProcessColors;

/**
 * Passed to every tone entry as the base width of its percentage field.
 */
private static int kFieldWith = 50;  //base width of % entry field

	// Constructor ----------------------------------------------------------

public PS_TPSColorsPanel(PSC_IMeasurement measurement, boolean isProcessColorPanel, PS_TCMSProxy proxy) {
	
	mProcessColors = isProcessColorPanel;
	
	//panel for fields
	setBorder(new EmptyBorder(20,20,20,20));
				
	
	JLabel infotext = new JLabel();
	if (mProcessColors == true) {
		infotext.setText(Loc.translate("dgceditor.productionsheet.proccolors.infotext"));
	} else {
		infotext.setText(Loc.translate("dgceditor.productionsheet.spotcolors.infotext"));
	}
	
	JLabel helpText = new JLabel(Loc.translate("dgceditor.productionsheet.colors.helptext"));
	helpText.setFont(helpText.getFont().deriveFont((float)helpText.getFont().getSize()-2));
	
	
	
	//measure process
	JPanel container = new JPanel();
	container.setOpaque(true);
	container.setBackground(Color.WHITE);
	container.setLayout(new BoxLayout(container, BoxLayout.PAGE_AXIS));
	
	// Holds the entries in the order they were added to the container; that order is what the
	// focus policy receives.
	Vector autoUpdate = new Vector();

	PSC_ISetup setup = null;
	try {
		setup = measurement.getSetup();
	} catch (PSC_TCurveSet.CPressSyncCalc_Exception e1) {
		// A warning or an error is shown and ends construction early, since there is no setup,
		// leaving the panel without its content.
		if(e1.isError()) {
			Msg.error(this, e1.getLocalizedMessage());
			return;
		} else {
			Msg.warning(this, e1.getLocalizedMessage());
			return;
		}
	}	

	String[] chNames = setup.getToneSetupChannelNames();
	for(String chName: chNames) { 
		
		PSC_IToneSetupChannel toneSetupChannel = null;
		try {
			toneSetupChannel = setup.getToneSetupChannel(chName);
		} catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
			if(e.isError()) {
				Msg.error(this, e.getLocalizedMessage());
				return;
			} else {
				Msg.warning(this, e.getLocalizedMessage());
				continue;
			}
		}
		PSC_TInk[] inkList = toneSetupChannel.getInks();
		
		//channels with more than one ink count as process colors
		boolean isInkProcess = false;
		if(inkList.length == 1) {
			if(proxy.getCMSInk(inkList[0]).isProcessInk() == true) {
				isInkProcess = true;
			}
		} else {
			isInkProcess = true;
		}

		// Only channels whose kind matches the panel are shown, so the process panel and the spot
		// panel together cover each channel that was read without a problem, each in exactly one
		// panel.
		if(isInkProcess == mProcessColors) {
			PS_TPSToneEntry currentSetupEntry = new PS_TPSToneEntry(measurement, chName, inkList, proxy, kFieldWith);
			autoUpdate.add(currentSetupEntry);
			container.add(currentSetupEntry);
			// A separator follows each entry, including the last one.
			container.add(new PS_TEntrySeparator());
		}
	
	}
	
	setFocusCycleRoot(false);
	setFocusTraversalPolicyProvider(true);
	setFocusTraversalPolicy(new PS_FocusTraversalMeasuredFields(autoUpdate));
	
	
	Set<AWTKeyStroke> s = getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
	// The set returned for the traversal keys cannot be changed, so a copy is extended with Enter
	// and then set back, keeping the existing keys such as Tab.
	Set<AWTKeyStroke> newSet = new HashSet<AWTKeyStroke>(s);
	newSet.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
	setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newSet);
	
	
	JScrollPane scrollableContainer = new JScrollPane(container);
	scrollableContainer.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	scrollableContainer.setBackground(container.getBackground());
	
	// make sure the mouseWheel is activated !!!
	scrollableContainer.getVerticalScrollBar().setUnitIncrement(10);
	
	// The 10-pixel vertical gap separates the info text, the scroll pane and the help text.
	setLayout(new BorderLayout(0,10));
	add(infotext, BorderLayout.NORTH);
	add(scrollableContainer, BorderLayout.CENTER);
	add(helpText, BorderLayout.SOUTH);
	
	
	}

}
