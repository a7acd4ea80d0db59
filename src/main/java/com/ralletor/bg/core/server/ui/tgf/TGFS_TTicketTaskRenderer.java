/*
 * Renders a table cell as a panel that combines a text-and-icon content renderer with an optional
 * status notice. On each call the panel is emptied and the content renderer is set up for the
 * cell. The application provider then maps the cell value to an application, and if that
 * application is outdated or soon outdated, a second renderer shows a localized notice beside the
 * content. Otherwise only the content renderer is added, and it fills the whole cell. Tooltip
 * queries are forwarded to the content renderer.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public class TGFS_TTicketTaskRenderer<E> extends JPanel implements TableCellRenderer 
{
	//
	// statics
	private static final String SOON_OUTDATED_LOC = Loc.translate("tgf.col.tasktype.SOON_OUTDATED");
	private static final String OUTDATED_LOC = Loc.translate("tgf.col.tasktype.OUTDATED");
	private static final Icon	WARNING_ICON = BG_TImageIcon.LoadImageFor("warning_icon_11x11");

	//
	// members
	private BG_TTextTableRenderer<E> mContentDelegate;
	private BG_TDefaultTableCellRenderer mOutdatedDelegate;
	/**
	 * Class that can provide the application for the instance
	 * @param <V> kind of instance from which to get the application
	 */
	public interface ApplicationProvider<V>
	{
		TGF_TApplication getApplication(V aValue);
	}
	/**
	 * Decides, for each non-null cell value, whether a notice is shown. It is called without a
	 * null check, so it must be set whenever values are rendered.
	 */
	private ApplicationProvider<? super E> mApplicationProvider;
	
	@SuppressWarnings("unchecked")
	public TGFS_TTicketTaskRenderer(BG_IFormatter<? super E> aFormatter,BG_IIconProvider<? super E> aIconProvider,ApplicationProvider<? super E> aApplicationProvider)
	{
		//
		// initialize the instance
		initialize(aApplicationProvider);
		// Raw casts let the wildcard-typed formatter and icon provider be passed to the delegate's
		// constructor; the unchecked warning is suppressed above.
		mContentDelegate = new BG_TTextTableRenderer<E>((BG_IFormatter)aFormatter,(BG_IIconProvider)aIconProvider);
		mContentDelegate.setPrototypeText("Workflow");
	}
	
	/**
	 * Initialize the panel
	 */
	private void initialize(ApplicationProvider<? super E> aApplicationProvider)
	{
		setLayout(new GridBagLayout());
		setOpaque(false);
		mOutdatedDelegate = new BG_TDefaultTableCellRenderer();
		mApplicationProvider = aApplicationProvider;
	}

	@SuppressWarnings("unchecked")
	public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn) 
	{
		// One panel instance is reused for every cell, so the previous cell's children must be
		// removed before the panel is rebuilt.
		removeAll();
		
		//
		// get the component
		mContentDelegate.getTableCellRendererComponent(aTable, aValue, aIsSelected, aHasFocus, aRow, aColumn);
		// Adds 3 pixels of padding above and 2 below around whatever border the delegate currently
		// has.
		mContentDelegate.setBorder(new CompoundBorder(new EmptyBorder(3,0,2,0),mContentDelegate.getBorder()));
		
		//
		// now get the application and determine if it is outdated or soon to be outdated
		if(aValue != null)
		{
			TGF_TApplication tApplication = mApplicationProvider.getApplication((E)aValue);
			// Being outdated takes precedence: an application that is both outdated and soon
			// outdated gets the outdated text and the warning icon.
			if(tApplication != null && (tApplication.IsOutdated() || tApplication.IsSoonOutdated()))
			{
				//
				// set a label for notifying the user.
				if(tApplication.IsOutdated())
				{
					mOutdatedDelegate.getTableCellRendererComponent(aTable,OUTDATED_LOC , aIsSelected, aHasFocus, aRow, aColumn);
					mOutdatedDelegate.setIcon(WARNING_ICON);
				}
				else
				{
					mOutdatedDelegate.getTableCellRendererComponent(aTable,SOON_OUTDATED_LOC , aIsSelected, aHasFocus, aRow, aColumn);
					// The notice renderer is shared across rows, so the icon is cleared here.
					// Otherwise a warning icon set for an earlier outdated row would carry over.
					mOutdatedDelegate.setIcon(null);
				}
				//
				// set the colour
				if(!aIsSelected)
				{
					// Only unselected rows are greyed; selected rows keep the foreground the
					// delegate chose for selection.
					mOutdatedDelegate.setForeground(Color.GRAY);
				}
				//
				// position them
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.weighty = 1.0;
				gbc.fill 	 = GridBagConstraints.VERTICAL;
				add(mContentDelegate,gbc);
				
				// The same constraints object is reused, so weighty stays 1.0. The content keeps
				// its preferred width, while the notice takes all spare width and fills both ways.
				gbc.weightx = 1.0;
				gbc.fill = GridBagConstraints.BOTH;
				add(mOutdatedDelegate,gbc);
			}
		}
		//
		// if nothing added, then add the content one
		if(getComponentCount() <= 0)
		{
			// With no notice, the content renderer takes all spare space in both directions.
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbc.fill 	 = GridBagConstraints.BOTH;
			add(mContentDelegate,gbc);
		}
		return this;
	}

	/**
	 * @see com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer#getToolTipLocation(java.awt.event.MouseEvent)
	 */
	public Point getToolTipLocation(MouseEvent aE)
	{
		return mContentDelegate.getToolTipLocation(aE);
	}

	/**
	 * @see com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer#getToolTipText()
	 */
	public String getToolTipText()
	{
		return mContentDelegate.getToolTipText();
	}

	/**
	 * @see com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer#getToolTipText(java.awt.event.MouseEvent)
	 */
	public String getToolTipText(MouseEvent aE)
	{
		return mContentDelegate.getToolTipText(aE);
	}

}
