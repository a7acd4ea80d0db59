/*
 * Connects the products MainPanel to the PL_IPlugin frame framework. init stores the frame
 * context. Lifecycle calls and menu, toolbar and preference queries are then forwarded to the
 * panel from getPanel. An inner handler registered with the context passes selected jobs to the
 * panel only while the plugin is shown, and unregisters itself when the window closes. The static
 * block registers the localization databases once, when the class loads.
 */
package com.ralletor.bg.core.server.products.ui;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TOpenWithMenu;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.eb.PL_IHandler;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;

public abstract class ProductsPLPlugin extends PL_IPlugin
{
    /**
     * Set by init; show, getMenuItem and destroy dereference it, so init must run first.
     */
    protected PL_TFrameContext iContext;
    
    private PilotEventHandler iCCL;
    
    /**
     * Root pane focusability as it was before show, put back by hide.
     */
    private boolean iRootFocusable;
    
    private Object[] iToolbarItems;
    
    private JMenu iDedicatedMenu;

    private Hashtable<String, ArrayList<Object[]>> iExtraMenuItems;
    
    private ArrayList<String> iHiddenMenuItems;
    
    protected MainPanel iViewPanel;

    private Action iTaskMonitorAction;
    
    /**
     * True between show and hide. Job events arriving while hidden are dropped, which is why show
     * pulls the current job itself.
     */
    private boolean iIsShown = false;
    
    static
    {
        Loc.addDatabase("products"); //$NON-NLS-1$
        Loc.addDatabase("fileinfo"); //$NON-NLS-1$
    }
    
    public ProductsPLPlugin()
    {
        iCCL = new PilotEventHandler();
    }
    
    public void init(PL_IFrameContext context)
    {
    	iContext = (PL_TFrameContext)context;
    	try
    	{
			iContext.AddListener(iCCL);
    	}
    	catch(Exception e)
        {
    		e.printStackTrace();
        }
    }
    
    public void show()
    {
        iIsShown = true;
        // Catches up on any job selection that was ignored while the plugin was hidden.
        updateJob((PL_TJobElement)iContext.GetJob());
        
        JRootPane rootPane = getPanel().getRootPane();
        if(rootPane!=null)
        {
            iRootFocusable = rootPane.isFocusable();
            rootPane.setFocusable(false);
        }
    }
    
    public void hide()
    {
        JRootPane rootPane = getPanel().getRootPane();
        if(rootPane!=null)
        {
            rootPane.setFocusable(iRootFocusable);
        }
        // cancel previous filtering
        getMainPanel().getProductsModel().setFilter(null);
        iIsShown = false;
    }
    
    public void destroy()
    {
    	// Each step has its own try, so a failure removing the listener still lets the panel be
    	// freed.
    	try
		{
			iContext.RemoveListener(iCCL);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			getMainPanel().BGFree();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }
    
    public MainPanel getMainPanel()
    {
    	return(MainPanel) getPanel();
    }
    
    public boolean ShowMonitor()
    {
        return true;
    }
    
    @Override
    public Action GetActionForMenuItem(String name)
    {
        // The "columns" entry gets no action here; getMenuItem handles it separately by adding a
        // task monitor entry.
        if ("columns".equals(name)) //$NON-NLS-1$
        {
            return null;
        }
        return getMainPanel().getAction(name);
    }
    
    public JMenuItem getMenuItem( String id )
    {
        JMenuItem menuItem = getMainPanel().getMenuItem( id );
        if ( menuItem == null )
            return null;
        
        if ( "columns".equals( id ) ) //$NON-NLS-1$
        {
            // The null check builds the task monitor entry once per plugin; later calls return the
            // panel's item without adding another entry.
            if ( iTaskMonitorAction == null )
            {
                iTaskMonitorAction = iContext.GetTaskMonitorAction( "columns" ); //$NON-NLS-1$
                JMenuItem taskMonitorMenuItem = new JMenuItem( iTaskMonitorAction );
                taskMonitorMenuItem.setText( Loc.translate("Products.Operation.Columns.Table.Tasks") ); //$NON-NLS-1$
                menuItem.add( taskMonitorMenuItem );
            }
        }
        
        return menuItem;
    }
    
    protected void updateJob(PL_TJobElement job)
    {
    	getMainPanel().setJobContext(job);
    }
    
    /**
     * Fetched from the panel on the first call and cached; later changes to the panel's menu are
     * not seen. GetExtraMenuItems, GetHiddenMenuItems and getToolbarItems cache the same way. A
     * null result is fetched again on the next call.
     */
    public JMenu GetDedicatedMenu()
    {
        if(iDedicatedMenu==null)
        {
            iDedicatedMenu = getMainPanel().getDedicatedMenu();
        }
        return iDedicatedMenu;
    }
    
    public Hashtable<String, ArrayList<Object[]>> GetExtraMenuItems()
    {
        if(iExtraMenuItems==null)
        {
            iExtraMenuItems = getMainPanel().getExtraMenuItems();
        }
        return iExtraMenuItems;
    }
    
    public ArrayList<String> GetHiddenMenuItems()
    {
        if(iHiddenMenuItems==null)
        {
            iHiddenMenuItems = getMainPanel().getHiddenMenuItems();
        }
        return iHiddenMenuItems;
    }
    
    public Object[] getToolbarItems()
    {
        if(iToolbarItems==null)
        {
            iToolbarItems = getMainPanel().getToolbarItems();
        }
        return iToolbarItems;
    }
    
    public BG_TOpenWithMenu.BG_IFileSelector GetOpenWithFileSelector()
    {
        return getMainPanel().getOpenWithFileSelector();
    }
    
    public Object GetUserPreferences()
    {
        return getMainPanel().getUserPreferences();
    }
    public void SetUserPreferences(Object pUserPreferences)
    {
        // Any preferences object other than a Hashtable throws ClassCastException here.
        Hashtable userPreferences=(Hashtable)pUserPreferences;
        getMainPanel().setUserPreferences(userPreferences);
    }
    
    private class PilotEventHandler extends PL_IHandler
    {
        public PilotEventHandler()
        {
            // Passes null to the PL_IHandler constructor.
            super(null);
        }

        public void HandleCEEvent(Hashtable<?, ?> event)
        {
            // Every event must carry an "Operation" value; a missing one throws
            // NullPointerException at this equals call.
            if(event.get("Operation").equals("JobSelected")) //$NON-NLS-1$ //$NON-NLS-2$
            {
                PL_TJobElement job = null;
                // Without a "Job" entry, null is passed to the panel as the job context.
                if (event.containsKey("Job")) //$NON-NLS-1$
                {
                    job = (PL_TJobElement)event.get("Job"); //$NON-NLS-1$
                }
            	
                if(iIsShown) // do not update when not shown
                {
                    updateJob(job);
                }
            }
            else if(event.get("Operation").equals("WindowClosing")) //$NON-NLS-1$ //$NON-NLS-2$
            {
                try
				{
					// Unregistering on window close stops further events from reaching the panel;
					// destroy tries the same removal again and only prints its exception.
					iContext.RemoveListener(this);
                }
                catch(Exception e)
				{
                	e.printStackTrace();
                }
            }
        }

        public void HandleEBEvent(Hashtable<?, ?> arg0)
        {
            // nothing to do here
        }
    }
}
