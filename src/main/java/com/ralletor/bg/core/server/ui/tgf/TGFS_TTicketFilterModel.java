/*
 * Holds the active ticket filter, shared through GetInstance, and reports each change to listeners
 * as property "TF". The constructor fills the lists of offered filters and their actions, then
 * picks the starting filter. iProvideImplicitTicketFilters is false when that runs, so both lists
 * stay empty. The start filter is then Public when only public tickets may be listed, and All
 * otherwise. The Is... queries turn the active filter into which kinds of tickets a listing should
 * include.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public class TGFS_TTicketFilterModel
{
	/**
	 * Each caption is a localization key that is translated when a TicketFilterAction is built.
	 * The constant's name doubles as the action command that the menu matches against.
	 */
	public static enum TicketFilter
	{
		All("tgf.men.tall", new BG_TImageIcon("show_tickets_all")),
		Jobs("tgf.men.tjob", new BG_TImageIcon("show_tickets_job")),
		Global("tgf.men.tg", new BG_TImageIcon("show_tickets_global")),
		Public("tgf.men.tpub", new BG_TImageIcon("show_tickets_public")),;
		
		private TicketFilter(String aCaption, Icon aIcon)
		{
			iCaption = aCaption;
			iIcon = aIcon;
		}
		
		private String iCaption;
		private Icon iIcon;
		
		public String getCaption()
		{
			return iCaption;
		}
		
		public Icon getIcon()
		{
			return iIcon;
		}
	};

	static final String sTFProp = "TF";

	private static TGFS_TTicketFilterModel sInstance = null;

	private TicketFilter iTicketFilter;
	private ArrayList<TicketFilter> iAvailableFilters = new ArrayList<>(4);
	private ArrayList<Action> iAvailableFilterActions = new ArrayList<>(4);
	private PropertyChangeSupport iPropertyChangeSupport;
	private boolean iProvideImplicitTicketFilters = false;
	
	
	/**
	 * The instance is created on the first call, with a second check inside the class lock so two
	 * threads cannot both construct it.
	 */
	public static TGFS_TTicketFilterModel GetInstance()
	{
		if (sInstance == null)
		{
			synchronized (TGFS_TTicketFilterModel.class)
			{
				if (sInstance == null)
					sInstance = new TGFS_TTicketFilterModel();
			}
		}
		
		return sInstance;
	}
	
	TGFS_TTicketFilterModel()
	{
		iPropertyChangeSupport = new PropertyChangeSupport(this);
		
		determineAvailableFiltersAndActions();

		// The lists must be filled first because the fallback reads iAvailableFilters.get(0).
		iTicketFilter = TGFS_TUtl.canListPublicTicketsOnly()
			? TicketFilter.Public
			: ( !iProvideImplicitTicketFilters ? TicketFilter.All : iAvailableFilters.get(0) );
	}

	private void determineAvailableFiltersAndActions()
	{
		// Users limited to public tickets get no choices. Otherwise All and Public come first, and
		// Global and Jobs are added only when the fljobenabled feature is on.
		if ( !iProvideImplicitTicketFilters || TGFS_TUtl.canListPublicTicketsOnly())
				return;

		iAvailableFilters.add(TicketFilter.All);
		iAvailableFilterActions.add(new TicketFilterAction(TicketFilter.All));
		
		iAvailableFilters.add(TicketFilter.Public);
		iAvailableFilterActions.add(new TicketFilterAction(TicketFilter.Public));

		// no feature "fljobenabled"? Then only "all" and "public"
		if (!BG_TPerm.FlexInfo("fljobenabled"))
		{
			return;
		}

		iAvailableFilters.add(TicketFilter.Global);
		iAvailableFilters.add(TicketFilter.Jobs);
		
		iAvailableFilterActions.add(new TicketFilterAction(TicketFilter.Global));
		iAvailableFilterActions.add(new TicketFilterAction(TicketFilter.Jobs));
	}

	List<TicketFilter> getAvailableFilters()
	{
		return Collections.unmodifiableList(iAvailableFilters);
	}
	
	List<Action> getAvailableFilterActions()
	{
		return Collections.unmodifiableList(iAvailableFilterActions);
	}

	TicketFilter getActiveTicketFilter()
	{
		return iTicketFilter;
	}
	
	/**
	 * PropertyChangeSupport sends no event when the old and new filter are the same non-null
	 * value, so choosing the active filter again notifies nobody.
	 */
	void setActiveTicketFilter(TicketFilter aFilter)
	{
		TicketFilter lOldFilter = iTicketFilter;

		iTicketFilter = aFilter;

		iPropertyChangeSupport.firePropertyChange(sTFProp, lOldFilter, iTicketFilter);
		
	}
	
	/**
	 * Together with the two queries below: All includes global and job tickets, Jobs only job
	 * tickets, Global only global tickets, and Public global tickets limited to public ones.
	 */
	public boolean IsIncludeGlobalT()
	{
		switch(iTicketFilter)
		{
			case All:
			case Public:
			case Global:
                return true;
            case Jobs:
			default:
                return false;
		}
	}
	
	public boolean IsPublicTicketsOnly()
	{
		switch(iTicketFilter)
		{
			case Public:
				return true;
			case All:
			case Jobs:
			case Global:
			default:
				return false;
		}
	}
	
	public boolean IsIncludeJobT()
	{
		switch(iTicketFilter)
		{
			case All:
			case Jobs:
                return true;
            case Global:
            case Public:
			default:
                return false;
		}
	}
	
	public void addPropertyChangeListener(PropertyChangeListener aListener)
	{
		iPropertyChangeSupport.addPropertyChangeListener(aListener);
	}
	
	public void addPropertyChangeListener(String aPropertyName, PropertyChangeListener aListener)
	{
		iPropertyChangeSupport.addPropertyChangeListener(aPropertyName, aListener);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener aListener)
	{
		iPropertyChangeSupport.removePropertyChangeListener(aListener);
	}
	
	public void removePropertyChangeListener(String aPropertyName, PropertyChangeListener aListener)
	{
		iPropertyChangeSupport.removePropertyChangeListener(aPropertyName, aListener);
	}
	
    /**
     * The action command is the enum name, which TGFS_TTicketFilterMenu compares with
     * String.valueOf of the active filter. Triggering the action makes its filter the model's
     * active one.
     */
    private class TicketFilterAction extends AbstractAction
	{
		private final TicketFilter iTicketFilter;
		
		private TicketFilterAction( TicketFilter aTicketFilter )
		{
			iTicketFilter = aTicketFilter;
			putValue( NAME, Loc.translate( iTicketFilter.getCaption() ) );
			putValue( ACTION_COMMAND_KEY, iTicketFilter.toString() );
			
			if ( iTicketFilter.getIcon() != null )
				putValue( SMALL_ICON, iTicketFilter.getIcon() );
		}

		@Override
		public void actionPerformed( ActionEvent e )
		{
			setActiveTicketFilter( iTicketFilter );
		}
	}

}
