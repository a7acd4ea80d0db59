/*
 * Base class for option panels bound to an options model, with each panel registering itself as
 * that model's listener; a default model is used when none is given. Subclasses must implement
 * update, while PrepareForAction and launch are empty hooks. Cancel hands off to the nearest
 * enclosing TGFS_ITicketCanceler, and requestResize notifies ResizeRequestedListeners kept in the
 * Swing listener list.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_TInsetablePanel;

import java.util.EventListener;
import java.util.EventObject;

import javax.swing.SwingUtilities;

public abstract class TGF_TAbstractOptionsPanel extends BG_TInsetablePanel implements TGFS_IModelListener
{	
	private TGF_TAbstractOptionsModel iModel;
	
	public TGF_TAbstractOptionsPanel()
	{
		this(createDefaultOptionsModel());	
	}
	
	public TGF_TAbstractOptionsPanel(TGF_TAbstractOptionsModel aModel)
	{
		setOpaque(false);
		
		// aModel must not be null, since the panel registers itself on it right away.
		iModel = aModel;
		
		iModel.SetModelListener(this);
	}
	
	public TGF_TAbstractOptionsModel getModel()
	{
		return iModel;
	}
	
	public void PrepareForAction()
	{
		
	}
	
	public abstract void update();
	
	public void launch()
	{
		
	}
	
	
	public void Cancel()
	{
		System.out.println( getClass().getName()+ ":Canceling ");
		

		//cancel via the enclosing ticket canceler, if any
		TGFS_ITicketCanceler iTicketCancelStrategy;
		
		try
		{
				// Searches the panel's ancestors for one implementing TGFS_ITicketCanceler; when
				// none is found, only the first log line is printed.
				iTicketCancelStrategy = (TGFS_ITicketCanceler) SwingUtilities.getAncestorOfClass(TGFS_ITicketCanceler.class, this);
				if (iTicketCancelStrategy!=null)
				{
					iTicketCancelStrategy.Cancel();
					System.out.println( getClass().getName()+ ":Canceled ");
					
				}
		}catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	public boolean isPackable()
    {
    	// don't let the panel be packed;
    	return false;
    }	

	
	public void requestResize()
	{
		fireResizeRequested();
	}
	
	
	// //////////////////////////////////////////////////////////////////////////
	// listener stuff
	// //////////////////////////////////////////////////////////////////////////

	class ResizeRequestedEvent extends EventObject
	{
		ResizeRequestedEvent(Object aSource)
		{
			super(aSource);
		}
	}

	interface ResizeRequestedListener extends EventListener
	{
		public void resizeRequested(ResizeRequestedEvent aEvent);
	}

	void addResizeRequestedListener(ResizeRequestedListener l)
	{
		listenerList.add(ResizeRequestedListener.class, l);
	}

	void removeResizeRequestedListener(ResizeRequestedListener l)
	{
		listenerList.remove(ResizeRequestedListener.class, l);
	}

	protected void fireResizeRequested()
	{
		Object[] listeners = listenerList.getListenerList();

		// The list stores class and listener pairs, so the loop steps by two from the last pair,
		// notifies the most recently added listeners first and gives each one its own event.
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == ResizeRequestedListener.class)
			{
				((ResizeRequestedListener) listeners[i + 1])
						.resizeRequested(new ResizeRequestedEvent(this));
			}
		}
	}
	
	/**
	 * Static because the no-argument constructor calls it before the instance exists.
	 */
	protected static TGF_TAbstractOptionsModel createDefaultOptionsModel()
	{
		return new TGF_TDefaultOptionsModel();
	}
}
