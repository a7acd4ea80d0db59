/*
 * Draws one list cell for a ticket task by reusing this panel on every call. The formatted content
 * renderer always fills the cell, and when the value's application is outdated or soon outdated a
 * second label with a localized status text is placed to its right. Swing calls
 * getListCellRendererComponent once per cell, so the panel is emptied and refilled each time, and
 * tooltips are always taken from the content part.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedListCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultListCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class TGFS_TTicketTaskListCellRenderer<E> extends JPanel implements ListCellRenderer<E>
{
	/**
	 * Supplies the application whose outdated state decides whether the extra status label is
	 * shown; returning null means no label.
	 */
	public interface ApplicationProvider<V>
	{
		public TGF_TApplication getApplication(V pValue);
	} // ApplicationProvider<V>
	
	private static final String SOON_OUTDATED_LOC = Loc.translate("tgf.col.tasktype.SOON_OUTDATED");
	private static final String OUTDATED_LOC = Loc.translate("tgf.col.tasktype.OUTDATED");
	private static final Icon WARNING_ICON = BG_TImageIcon.LoadImageFor("warning_icon_11x11");
	
	private BG_TFormattedListCellRenderer<E> mContentDelegate;
	private BG_TDefaultListCellRenderer mOutdatedDelegate;
	private ApplicationProvider<? super E> mApplicationProvider;
	
	public TGFS_TTicketTaskListCellRenderer(BG_IFormatter<? super E> pFormatter, BG_IIconProvider<? super E> pIconProvider, ApplicationProvider<? super E> pApplicationProvider)
	{
		// Runs before the content delegate is created, so it must not touch mContentDelegate.
		initialize(pApplicationProvider);
		
		mContentDelegate = new BG_TFormattedListCellRenderer<E>(pFormatter,pIconProvider);
	} // TGFS_TTicketTaskListCellRenderer
	
	private void initialize(ApplicationProvider<? super E> pApplicationProvider)
	{
		// Layout the components.
		this.setLayout(new GridBagLayout());
		this.setOpaque(false);
		
		mOutdatedDelegate = new BG_TDefaultListCellRenderer();
		mApplicationProvider = pApplicationProvider;
	} // initialize

	@Override
	@SuppressWarnings("unchecked")
	public Component getListCellRendererComponent(JList<? extends E> pList, E pValue, int pIndex, boolean pSelected, boolean pFocused)
	{
		// The same panel serves every cell, so the children added for the previous cell have to be
		// removed first.
		this.removeAll(); // Take out what has previously been put in. This routine will
						  // put back in what is necessary.
		
		mContentDelegate.getListCellRendererComponent(pList,pValue,pIndex,pSelected,pFocused);
		// Wraps the delegate's current border with 3 pixels of space above and 2 below.
		mContentDelegate.setBorder(new CompoundBorder(new EmptyBorder(3,0,2,0),mContentDelegate.getBorder()));
		
		if (pValue != null)
		{
			TGF_TApplication application = mApplicationProvider.getApplication(pValue);
			// The outer check admits only outdated or soon-outdated applications. Outdated wins
			// when both are true and gets the warning icon; soon outdated clears the icon left
			// over from an earlier cell.
			if (application != null && (application.IsOutdated() || application.IsSoonOutdated()))
			{
				if (application.IsOutdated())
				{
					mOutdatedDelegate.getListCellRendererComponent(pList,OUTDATED_LOC,pIndex,pSelected,pFocused);
					mOutdatedDelegate.setIcon(WARNING_ICON);
				}
				else
				{
					mOutdatedDelegate.getListCellRendererComponent(pList,SOON_OUTDATED_LOC,pIndex,pSelected,pFocused);
					mOutdatedDelegate.setIcon(null);
				}
				// Selected cells keep the selection colors set by the delegate; only unselected
				// ones are grayed.
				if (!pSelected)
				{
					mOutdatedDelegate.setForeground(Color.GRAY);
				}
				
				// Add the layout elements to the panel.
				GridBagConstraints gc = new GridBagConstraints();
				// The content gets no horizontal weight, so it keeps its preferred width, while
				// the status label below receives weightx 1 and takes the remaining width. The
				// shared constraints keep weighty 1 for both.
				gc.weighty = 1;
				gc.fill = GridBagConstraints.VERTICAL;		
				this.add(mContentDelegate,gc);

				gc.weightx = 1;
				gc.fill = GridBagConstraints.BOTH;
				this.add(mOutdatedDelegate,gc);
			}
		}
		
		// An empty panel here means the value was null or its application is current, so the
		// content alone fills the whole cell.
		if (this.getComponentCount() <= 0)
		{
			// Add the layout elements to the panel.
			GridBagConstraints gc = new GridBagConstraints();
			gc.weightx = 1;
			gc.weighty = 1;
			gc.fill = GridBagConstraints.BOTH;		
			this.add(mContentDelegate,gc);
		}
		return this;
	} // getListCellRendererComponent
	
	/**
	 * Tooltip position and text come from the content delegate rather than from this panel or the
	 * status label.
	 */
	public Point getToolTipLocation(MouseEvent pEvent)
	{
		return mContentDelegate.getToolTipLocation(pEvent);
	} // getToolTipLocation
	
	public String getToolTipText()
	{
		return mContentDelegate.getToolTipText();
	} // getToolTipText
	
	public String getToolTipText(MouseEvent pEvent)
	{
		return mContentDelegate.getToolTipText(pEvent);
	} // getToolTipText
} // TGFS_TTicketTaskListCellRenderer
