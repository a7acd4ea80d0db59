/*
 * Builds a details panel for one container hashtable. The constructor runs initialize once; it
 * creates the value labels and stacks them as parameter rows that share one group. It then fills
 * them from the Name, URL, Capacity, Available and status entries. An offline container gets red
 * status text, and when a StatusException is stored the panel also shows a warning icon and the
 * exception text in a scrolling area. The labels are private and written only here, so the panel
 * shows the values as they were at construction.
 */
package com.ralletor.bg.core.server.containerserver.wizard;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.containerserver.wizard.wizards.CW_TUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TSizeFormatter;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;

import java.awt.Color;
import java.awt.Font;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/** The information panel. */
public class CW_TInfoPanel extends JPanel
{
	/* Panel components */
	/** Name of the container. */
	private JLabel mName;
	/** Location of the container. */
	private JLabel mUrl;
	/** Capacity of the container. */
	private JLabel mCapacity;
	/** Available disk sapce. */
	private JLabel mAvailable;
	/** Current status of the container. */
	private JLabel mStatus;
	/** Text area for the status message. */
	private BG_TInfoTextArea mStatusInfo;
	/** Label for the status icon. */
	private JLabel mStatusInfoLabel;
	
	/** Constructor. */
	public CW_TInfoPanel(Hashtable<String, Object> container)
	{
		// The container must be non-null and must hold a BG_TURL under URL, because initialize
		// dereferences both.
		initialize(container);
	}

	/** Called to create all the UI components. */
	private void initialize(Hashtable<String, Object> container)
	{
		// PAGE_AXIS stacks the rows top to bottom in the order of the add calls below.
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		
		mName = BG_TLabel.createValueLabel();
		mName.setFont(mName.getFont().deriveFont(Font.BOLD));
		mUrl = BG_TLabel.createValueLabel();
		mCapacity = BG_TLabel.createValueLabel();
		mAvailable = BG_TLabel.createValueLabel();
		mStatus = BG_TLabel.createValueLabel();
		mStatusInfo = new BG_TInfoTextArea();
		JScrollPane scroller = new JScrollPane(mStatusInfo);
		// Without a horizontal scroll bar, long status text has to wrap inside the area.
		scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scroller.setBorder(BorderFactory.createEmptyBorder());
		// Both the scroll pane and its viewport are made non-opaque so the panel background shows
		// through; clearing only one would still paint a background.
		scroller.setOpaque(false);
		scroller.getViewport().setOpaque(false);
		
		mStatusInfoLabel = new JLabel();
		// A single space gives the label text from the start, before any icon is set.
		mStatusInfoLabel.setText(" ");
		mStatusInfoLabel.setHorizontalTextPosition(SwingConstants.LEADING);
		mStatusInfoLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 1));

	    BG_TParameterGroup group = new BG_TParameterGroup(true);
	    add(new BG_TParameterContainer(group, mName, new JLabel(Loc.translate("containerserver.lbl.NAME"))));
	    add(new BG_TParameterContainer(group, mUrl, new JLabel(Loc.translate("containerserver.lbl.LOCATION"))));
	    add(new BG_TParameterContainer(group, mCapacity, new JLabel(Loc.translate("containerserver.lbl.CAPACITY"))));
	    add(new BG_TParameterContainer(group, mAvailable, new JLabel(Loc.translate("containerserver.lbl.AVAILABLE"))));
	    add(new BG_TParameterContainer(group, mStatus, new JLabel(Loc.translate("containerserver.lbl.STATE"))));
	    // This last row has no caption text, only the icon label, and that label sits at the top
	    // beside the scrolling message area.
	    add(new BG_TParameterContainer(group, scroller, mStatusInfoLabel, SwingConstants.TOP));
	    
	    // Either size may be absent; an absent size is shown as "--" rather than formatted.
	    Number capacity = (Number)container.get("Capacity");
	    Number available = (Number)container.get("Available");
	    BG_TSizeFormatter sizeFormatter = new BG_TSizeFormatter();
		mName.setText((String)container.get("Name"));
		mUrl.setText(((BG_TURL)container.get("URL")).toString2());
		mCapacity.setText(capacity == null ? "--" : sizeFormatter.getString(capacity));
		mAvailable.setText(available == null ? "--" : sizeFormatter.getString(available));
		// Calling equals on the constant copes with a missing status; a missing status, or any
		// value other than ACC, is shown as offline.
		if ("ACC".equals(container.get("status")))
			mStatus.setText(Loc.translate("containerwizard.state.ready"));
		else
		{
			mStatus.setText(Loc.translate("containerwizard.state.offline"));
			mStatus.setForeground( Color.RED ); // maybe we should use the same color as in bg app
			// The exception entry is optional and is read only for offline containers; without it
			// the icon and text area stay empty.
			Throwable exception = (Throwable)container.get("StatusException"); 
			if (exception != null)
			{
				BG_TImageIcon img = BG_TImageIcon.LoadImageFor("rule-warning");
				mStatusInfoLabel.setIcon(img);
				mStatusInfo.setText(CW_TUtilities.exceptionToInfo(exception, null));
			}
		}
	}
}
