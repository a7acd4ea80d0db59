/*
 * Shows a modal dialog that lists where one smart name is used: in other smart names, in tickets
 * and in configuration plugins. The constructor builds the layout and starts a background worker.
 * The worker fetches the host's usage report, adds the smart names that depend on this one, and
 * passes that smart name's entry to setUsage, which turns each reference into a Usage row. The
 * list groups rows into sections by type and sorts them by name. A popup menu and a double-click
 * handler share two actions; their enabled state is recomputed from the selection before each use.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TProxy;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TManager;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TCompoundComparator;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedListCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSectionHeaderListCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TSeparatedList;
import com.ralletor.bg.core.server.ui.general.BG_TSoftLabel;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultListCellRenderer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITicketProxy;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TActions;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketMonitor;
import com.ralletor.bg.core.server.ui.tgf.TGF_TApplication;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class PL_TSNSmartNameSearchDialog extends BG_TOptionDialog
{
	/**
	 * Used by the actions to show tickets or smart names in their views after the dialog has been
	 * closed.
	 */
	private PL_TFrameContext mFrameContext;
	private PL_TSNName mSmartName;
	private BG_TSeparatedList<Usage> mUsageList;
	private UsageListModel mUsageListModel;
	/**
	 * Resolves smart name IDs to display names in setUsage and supplies dependers in the worker;
	 * the worker skips the depender step when this is null.
	 */
	private PL_TSNProxy mSNProxy;
	
	/**
	 * Shared by the popup menu and the double-click handler; both call update() first so the
	 * enabled state matches the current selection.
	 */
	private OpenAction mOpenAction = new OpenAction();
	private ShowResourceAction mShowResourceAction= new ShowResourceAction();

	
	public PL_TSNSmartNameSearchDialog(Window parent,PL_TFrameContext frameContext, PL_TSNProxy snproxy, PL_TSNName aSmartName)
	{
		super(parent);
		
		this.setModal(true);
		this.setTitle("SmartName Search");
		
		mFrameContext = frameContext;
		mSNProxy = snproxy;
		mSmartName = aSmartName;
		
		mUsageListModel = new UsageListModel();
		// UsageList installs its own renderer, section header renderer and comparators, so the
		// model only has to append rows.
		mUsageList = new UsageList();
		mUsageList.setModel(mUsageListModel);
		mUsageList.setComponentPopupMenu(new UsagePopupMenu());
		
		
		// Information panel ******************************************************
		BG_TLabel info = new BG_TLabel();
		info.setAutoCreateDefaultToolTipText(true);
		info.setMinimumWidth(0);
		info.setText(PL_TSNFormatters.formatName(aSmartName));
		
		BG_TLineBox infoPanel = new BG_TLineBox(4);		
		infoPanel.add(new BG_TSoftLabel("Search:"));
		infoPanel.add(info);
		infoPanel.add(Box.createHorizontalGlue());
		// Usage Panel **********************************************************
		BG_TScrollPane usageScrollPanel = new BG_TScrollPane(mUsageList);
		usageScrollPanel.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// **********************************************************************
		
		BG_TPageBox content = new BG_TPageBox(5);
		content.add(infoPanel);
		content.add(usageScrollPanel);
		this.setContent(content);
		
		this.getYesButton().setText(Loc.translate("applications.caption.CLOSE"));
		this.getYesButton().setVisible(true);
		// The yes button is relabelled Close and doubles as the cancel button, so the actions can
		// close the dialog by clicking it.
		this.setDefaultCancelButton(this.getYesButton());
		
		// Placeholder and throbber stay up while the worker runs; done() hides the throbber and
		// setUsage switches the text to "No Results".
		mUsageList.setPlaceholderText("Searching");
		this.getThrobber().setVisible(true);
		
		mUsageList.addMouseListener( new DoubleClickHandler());
		
		this.setPreferredSize(new Dimension(650,500));
		// Minimum size equals the preferred 650x500, so the dialog can't be shrunk below its
		// opening size.
		this.setMinimumSize(getPreferredSize());
		this.pack();
		// A null argument centres the window on the screen.
		this.setLocationRelativeTo(null);
		
		// Started last, after the list and model exist; done() then fills them on the event
		// thread.
		RetrieveSmartNameUsageWorker snusageWorker = new RetrieveSmartNameUsageWorker();
		snusageWorker.execute();
	}

	/**
	 * Expects "SmartNames" and "Tickets" as lists of IDs and "Configure" as a list of maps with
	 * "Name" and "Child"; a missing key is skipped. A null map leaves the list empty under the "No
	 * Results" placeholder.
	 */
	private void setUsage(Map<String, Object> usageMap )
	{
		// Set before the null check so the placeholder changes even when nothing is found.
		mUsageList.setPlaceholderText("No Results");
		if(usageMap==null)
		{
			return;
		}
		
		// Looked up once and reused to resolve each ticket ID to a display name and icon.
		TGFS_TTicketMonitor ticketMonitor = TGFS_TTicketMonitor.getRegisteredInstance(BG_TResourceContainer.getInstance());

	    List<String> tickets = (List<String>) usageMap.get("Tickets");
	    List<String> smartNames = (List<String>) usageMap.get("SmartNames");
	    List<Map> configure = (List<Map>) usageMap.get("Configure");

	    List<Usage> usageList = new ArrayList<>();
		// SmartName usage
		if(smartNames!= null)
		{
			for(String smartname : smartNames )
			{
				// A known ID shows its formatted name, an unknown one shows the raw ID; either way
				// the ID is kept as the resource for the actions.
				PL_TSNName pl_SmartName = mSNProxy.getSmartName(smartname);
				
				if(pl_SmartName!=null)
				{
					String formattedName = PL_TSNFormatters.formatName(pl_SmartName);
					Usage usageFromResource = new Usage("SmartName", "SmartNames", formattedName, BG_TImageIcon.LoadImageFor("view_smartnames"), smartname);
					usageList.add(usageFromResource);
				}
				else
				{
					Usage usageFromResource = new Usage("SmartName", "SmartNames", smartname, BG_TImageIcon.LoadImageFor("view_smartnames"), smartname);
					usageList.add(usageFromResource);
				}
				
			}
		}
		
		// Ticket usage
		if(tickets!=null)
		{
			for(String ticket : tickets )
			{
				// Known tickets show their name and task icon; unknown ones fall back to the raw
				// ID and a generic ticket icon.
				TGFS_ITicketProxy tProxy = ticketMonitor.getTicketProxy(ticket);
				
				if(tProxy!=null)
				{
					Usage usageFromResource = new Usage("Ticket", "Tickets", tProxy.getName(), tProxy.getTask().getSmallIcon(), ticket);
					usageList.add(usageFromResource);
				}
				else
				{
					Usage usageFromResource = new Usage("Ticket", "Tickets", ticket, BG_TImageIcon.LoadImageFor("view_tickets"), ticket);
					usageList.add(usageFromResource);
				}
			}
		}
		
		// Configure usage
		if(configure != null)
		{
			for(Map usageItem : configure )
			{
				String name = (String)usageItem.get("Name");
				String child = (String)usageItem.get("Child");
			
				String formatedItem = formatConfigurePlugin(name, child );
				// The whole map is kept as the resource because OpenAction reads "Name" and
				// "Child" back from it to open the configuration.
				Usage usageFromResource = new Usage("Configure", "Configure", formatedItem, BG_TImageIcon.LoadImageFor("f_configure_16"), usageItem);
				usageList.add(usageFromResource);
			}
		}
		
		// One append for all rows, so the model fires a single interval-added event.
		mUsageListModel.addAll(usageList);
		
	}
	
	/*
	 * 	This method will only return the type (category) of the selected resources if it is the same for all selected resources
	 * 	If the are resources of different types selected it will return null.
	 */
	private String getSelectedResourceType()
  {		
    // The first row's type becomes the reference and every later row must match it. An empty
    // selection also yields null, so callers treat "nothing selected" like "mixed types". Example:
    // Ticket, Ticket, SmartName returns null at the third row.
    List<Usage> selectedResources = mUsageList.getSelectedValuesList();
    
    String resoureType = null;
    for(Usage resource : selectedResources)
    {
      String resourceType = resource.getType();
      if(resoureType==null)
      {
        resoureType = resourceType;
      }
      
      if(!resoureType.equals(resourceType))
      {
        return null;
      }
    }
    
    return resoureType;
  }
  
	/**
	 * Maps a configuration usage to a translated caption. The first case tests usageKey, the
	 * others test child, and each registers its localization database before translating. Any
	 * other pair is shown as usageKey itself, so unrecognised plugins still get a label.
	 */
	private static String formatConfigurePlugin(String usageKey, String child )
	{
		if ( "com.ralletor.bg.core.server.ui.cfsedt_plugins.mergequeues.CFS_TMQPlugin".equals(usageKey) )
		{
			Loc.addDatabase("cfsmergequeues");
			return Loc.translate("cfsmergequeues.caption.MERGE_QUEUES");
		}
		else if ( "com.ralletor.bg.core.server.ui.cfsedt_plugins.products.jdfsetup.JDFSetupCFSEdit".equals(child) )
		{	
			Loc.addDatabase("bsproducts");
			return Loc.translate("BSProducts.CFSEdit.JDFSetup");
		}
		else if ( "com.ralletor.bg.core.server.ui.cfsedt_plugins.products.smartproductlocation.SPL_TCFSEdt".equals(child) )
		{
			Loc.addDatabase("products_cfsedt");
			return Loc.translate("spl.tit");
		}
		else if ( "com.ralletor.bg.core.server.ui.cfsedt_plugins.jobs.jobwebspace.JW_TCFSPlugIn".equals(child) )
		{
			Loc.addDatabase("jobs");
			return Loc.translate("cfsjw.tit.jobwebspace");
		}
		else if ( "com.ralletor.bg.core.server.ui.cfsedt_plugins.jobs.smartjoblocation.SJL_TCFSEdt".equals(child) )
		{	
			Loc.addDatabase("jobs");
			return Loc.translate("sjl.tit.SmartJobLocation");							
		}
		return usageKey;
	}
	
	/**
	 * Fetches the usage report off the event thread and hands the searched smart name's entry to
	 * setUsage in done().
	 */
	private class RetrieveSmartNameUsageWorker extends SwingWorker<Hashtable<String,Object>, Object>
	{
		
		/**
		 * Passed to the usage request; on each update it cancels the pending request if this
		 * worker has been cancelled.
		 */
		private class CancelHandler implements T_TProxy.UsageObserver 
		{
			
			public void usageUpdate(Hashtable<String,Object> snUsage) 
			{
				if(isCancelled())
				{
					mUsage.cancel(true);
				}
			}
			
		}
		
		/**
		 * Pending usage request, kept in a field so CancelHandler can cancel it.
		 */
		private Future<Hashtable<String,Object>> mUsage;
		
		@Override
		protected Hashtable<String,Object> doInBackground() throws Exception 
		{	
			// Results are copied into this local table so the depender step below can add to it.
			Hashtable<String,Object> usage = new Hashtable<>();
			
			CancelHandler handler = new CancelHandler();
			
			T_TProxy tProxy = new T_TProxy(Finder.getHost());
			try
			{
				 // Blocks until the host answers; the finally closes the connection whether the
				 // call returns or throws.
				 mUsage = tProxy.getSmartNameUsage(handler);
				 usage.putAll(mUsage.get());
			}
			finally
			{
				tProxy.CancelConnection();
			}
			
			
			
			//now get all smartnames from the proxy that depend on the current smartname
			if(mSNProxy != null)
			{
				// Blocks until the set of smart names that depend on the searched one is known;
				// the searched ID is then removed from that set.
				Future<Set<String>> futureDependers = mSNProxy.getAllDependers(new PL_TSNName[]{ mSmartName }, null );
				Set<String> allDependers = futureDependers.get();
				
				//don't include the current smartname
				allDependers.remove(mSmartName.getID());
				
				// The report is changed only when other dependers exist; with an empty set the
				// host's report is passed on as it came.
				if(!allDependers.isEmpty())
				{
					//Add dependers to report
					
					Map<String, Object> reportMap = (Map<String, Object>) usage.get("report");
					if(reportMap==null)
					{
						reportMap = new Hashtable<String, Object>();
						usage.put("report", reportMap);
					}
					else
					{
						// Both the report map and the inner map are copied into new tables and
						// stored back. The depender list is written only into these copies, so the
						// proxy's maps are left unchanged.
						reportMap = new Hashtable<String, Object>(reportMap);
						usage.put("report", reportMap);
					}
					
					Map<String, Object> smartNameMap = (Map<String, Object>) reportMap.get(mSmartName.getID());
					if(smartNameMap==null)
					{
						smartNameMap = new Hashtable<String, Object>();
						reportMap.put(mSmartName.getID(), smartNameMap);
					}
					else
					{
						smartNameMap = new Hashtable<String, Object>(smartNameMap);
						reportMap.put(mSmartName.getID(), smartNameMap);
					}
					
					// Overwrites any "SmartNames" list the host sent for this smart name with the
					// dependers; setUsage reads this key.
					smartNameMap.put("SmartNames", new ArrayList<String>(allDependers));
				}
			}
		
			
			return usage;
		}

		//TODO: cancel if window is being closed
		@Override
		protected void done()
		{
			// Hidden before get() so the throbber stops even when get() throws.
			getThrobber().setVisible(false);
			
			try {
				Hashtable<String,Object> usage = get();
				// The report is keyed by smart name ID; only the searched smart name's entry is
				// passed on, and setUsage handles a null entry.
				@SuppressWarnings("unchecked")
				Map<String,Object> report = (Map<String, Object>) usage.get("report");
				@SuppressWarnings("unchecked")
				Map<String,Object> usageMap = (Map<String,Object>)report.get(mSmartName.getID());
				setUsage(usageMap);
				
			}
			catch (InterruptedException e1) 
			{
				e1.printStackTrace();
			}
			catch (ExecutionException e1)
			{
				e1.printStackTrace();
			}
			
		}
	}
	
	
	
	
	/**
	 * A left double-click refreshes OpenAction first, because the popup may never have run
	 * update(). Given OpenAction.update, this opens only a single selected Configure row.
	 */
	private class DoubleClickHandler extends MouseAdapter
  {
    @Override
    public void mouseClicked(MouseEvent e) 
    {
      if(e.getButton()==MouseEvent.BUTTON1 && e.getClickCount()==2)
      {
        mOpenAction.update();
        if(mOpenAction.isEnabled())
        {
          mOpenAction.actionPerformed(new ActionEvent(mUsageList, ActionEvent.ACTION_PERFORMED, null));
        }
      }
    }
  }
	
	
	
	/**
	 * One list row. Type drives section order, action choice and default icon, and category is the
	 * section header text. The resource is a String ID for SmartName and Ticket rows and the usage
	 * map for Configure rows.
	 */
	private static class Usage
	{
	
		private String mType;
		private String mCategory;
		private String mName;
		private Icon mIcon;
		private Object mResource;
		
		public Usage(String type, String category, String name, Icon icon, Object resource )
		{
			mType = type;
		  mCategory = category;
		  mName = name;
		  mIcon = icon;
		  mResource = resource;
		}
		
		public String getType()
		{
			return mType;			
		}
		
		public String getCategory()
		{
		  return mCategory;     
		}
		
		public String getName()
		{
			return mName;
		}
		
		public Icon getIcon()
		{
			return mIcon;
		}
		
		public Object getResource()
		{
		  return mResource;
		}
	}
	
	private static class UsageList extends BG_TSeparatedList<Usage>
	{
	  public UsageList()
	  {
	    putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
	  	
	  	setCellRenderer(new UsageRenderer());
	    setSectionHeaderRenderer(new BG_TSectionHeaderListCellRenderer<Usage>(new CategoryRenderer()));
	    setSectionComparator(new CategoryComparator());
	    // Rows sort by type first and then by name ignoring case, so each section is contiguous
	    // and alphabetised. Types compare as "Configure" < "SmartName" < "Ticket", so the sections
	    // appear in that order.
	    setComparator(new BG_TCompoundComparator<Usage>(new CategoryComparator(), new NameComparator()));
	  }
	}
	
	/**
	 * Append-only model: rows are added in one batch by setUsage and never removed.
	 */
	private static class UsageListModel extends AbstractListModel<Usage>
	{
	  private List<Usage> mUsage;
	  
	  public UsageListModel()
	  {
	    mUsage = new ArrayList<>();
	  }
    
    public void addAll(List<Usage> usage)
    {
      // Returns early because an empty list would give a lastIndex below firstIndex.
      if(usage.isEmpty())
      {
        return;
      }
      
      // Example: 3 existing rows plus 2 new ones give firstIndex 3 and lastIndex 4.
      int firstIndex = mUsage.size();
      int lastIndex = firstIndex+usage.size()-1;
      mUsage.addAll(usage);
      fireIntervalAdded(this, firstIndex, lastIndex);
    }
    
    @Override
    public int getSize()
    {
      return mUsage.size();
    }

    @Override
    public Usage getElementAt(int index)
    {
      return mUsage.get(index);
    }
  }
	
  /**
   * Supplies the section header text, such as "SmartNames" or "Tickets", while the section order
   * comes from the type.
   */
  private static class CategoryRenderer implements BG_IFormatter<Usage>
  {
    @Override
    public String getString(Usage usage)
    {
      return usage.getCategory();
    }
  }
  
	/**
	 * Opens the selected rows: Ticket and SmartName rows in their views, a single Configure row in
	 * the configuration editor.
	 */
	private class OpenAction extends AbstractAction
	{
	  public OpenAction()
	  {
	    super(Loc.translate("applications.caption.OPEN"));
	  }
	  
    @Override
    public void actionPerformed(ActionEvent e)
    {
    	
     String resourceType = getSelectedResourceType();
     
     if(resourceType==null)
     {
       //can't handle multiple types of resources
       return;
     }

     List<Usage> resources =  mUsageList.getSelectedValuesList();
     
     // Closes the dialog through the Close button before the target is shown.
     PL_TSNSmartNameSearchDialog.this.getYesButton().doClick();
     
     if("Ticket".equals(resourceType))
     {
       List<String> tickets = new ArrayList<>(resources.size());
       for(Usage usage : resources)
       {
         tickets.add((String)usage.getResource());
         mFrameContext.showInTicketsView(tickets);
       }
     }
     else if("SmartName".equals(resourceType))
     {
       List<String> smartNames = new ArrayList<>(resources.size());
       for(Usage usage : resources)
       {
         smartNames.add((String)usage.getResource());
         mFrameContext.showInSmartNamesView(smartNames);
       }
     }
     else if("Configure".equals(resourceType))
     {
       // Configure rows open only one at a time; any other count stops here after the dialog has
       // already closed.
       if(resources.size() != 1)
       {
         return;
       }
       
       @SuppressWarnings("unchecked")
       Map<String, String> usageMap = (Map<String, String>)(resources.get(0)).getResource();
       String name = usageMap.get("Name");
       String child = usageMap.get("Child");
       
       // The dialog's owner is the parent, since the dialog itself has just been closed.
       Window parent = PL_TSNSmartNameSearchDialog.this.getOwner();
       CFS_TManager.getInstance().openConfig(parent, name, child);
     }
    
    }
   
    /**
     * Enables the action only when exactly one Configure row is selected. Ticket rows, SmartName
     * rows, mixed types and multiple selections all disable it, so callers that check the enabled
     * state reach only the Configure branch.
     */
    public void update()
    {
      List<Usage> resources =  mUsageList.getSelectedValuesList();
      if(resources.size()!=1)
      {
        setEnabled(false);
        return;
      }
      
      String resourceType = getSelectedResourceType();
      
      if(resourceType==null)
      {
        //can't handle multiple types of resources
        setEnabled(false);
        return;
      }
      
      if("Ticket".equals(resourceType))
      {
        setEnabled(false);
      }
      else if("SmartName".equals(resourceType))
      {
        setEnabled(false);
      }
      else if("Configure".equals(resourceType))
      {
        setEnabled(true);
      };
      
      
      
    }
	}
	
  /**
   * Sends a selection of Ticket rows or of SmartName rows to the matching view; any number of rows
   * of one type is accepted.
   */
  private class ShowResourceAction extends AbstractAction
  {
    public ShowResourceAction()
    {
      // Initial caption only; update() replaces it to match the selected type.
      super("Show in Tickets View");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      String resourceType = getSelectedResourceType();
      
      if(resourceType==null)
      {
        //can't handle multiple types of resources
        return;
      }

      List<Usage> resources =  mUsageList.getSelectedValuesList();
      
      PL_TSNSmartNameSearchDialog.this.getYesButton().doClick();
      
      if("Ticket".equals(resourceType))
      {
        List<String> tickets = new ArrayList<>(resources.size());
        for(Usage usage : resources)
        {
        	tickets.add((String)usage.getResource());
        	mFrameContext.showInTicketsView(tickets);
        }
      }
      else if("SmartName".equals(resourceType))
      {
        List<String> smartNames = new ArrayList<>(resources.size());
        for(Usage usage : resources)
        {
        	smartNames.add((String)usage.getResource());
        	mFrameContext.showInSmartNamesView(smartNames);
        }
      }
     
    }
    
    /**
     * Enabled when all selected rows are Tickets or all are SmartNames, and the caption is set to
     * match. Mixed and empty selections are disabled, and so are Configure rows.
     */
    public void update()
    {
      String resourceType = getSelectedResourceType();
      if(resourceType==null)
      {
        //can't handle multiple types of resources
        setEnabled(false);
      }
      else if("Ticket".equals(resourceType))
      {
        setEnabled(true);
        this.putValue(NAME, Loc.translate("Show in Tickets View"));
      }
      else if("SmartName".equals(resourceType))
      {
        setEnabled(true);
        this.putValue(NAME, Loc.translate("Show in SmartNames View"));
      }
      else if("Configure".equals(resourceType))
      {
        setEnabled(false);
      }
      
      
      
    }
  }
	
  
	/**
	 * Context menu rebuilt from the current selection each time it is shown.
	 */
	private class UsagePopupMenu extends BG_TPopupMenu
	{
	  public UsagePopupMenu()
	  {
	    setAutoSelect(true);
	    setRequiresSelections(true);
	  }
	  
	  @Override
	  protected void preShow(Component target, int x, int y)
	  {
	    mOpenAction.update();
	    mShowResourceAction.update();
	    
	  	// Cleared and refilled on each show, so the separator and the show action appear only when
	  	// that action applies; Open is always listed, enabled or not.
	  	this.removeAll();

	  	this.add(mOpenAction);
	  	
	  	if(mShowResourceAction.isEnabled())
	  	{
		  	this.addSeparator();
		  	this.add(mShowResourceAction);
	  	}
	  }
	}
	
	/**
	 * Ignores case, so "alpha" sorts before "Beta".
	 */
	private static class NameComparator implements Comparator<Usage>
	{
		@Override
		public int compare(Usage o1, Usage o2) 
		{
			return o1.getName().compareToIgnoreCase(o2.getName());
		}
	}

	/**
	 * Compares type rather than category; setUsage sets the two together, so sections still line
	 * up with their headers.
	 */
	private static class CategoryComparator implements Comparator<Usage>
	{
		@Override
		public int compare(Usage usage1, Usage usage2) 
    {
      return usage1.getType().compareTo(usage2.getType());
    }

	}
	
	private static class NameFormatter implements BG_IFormatter<Usage>
	{
		@Override
		public String getString(Usage usage) {
			return usage.getName();
		}
	}
	
	/**
	 * Returns a row's own icon, or a default chosen by type when the row has none. The workflow
	 * icon comes from the "swft" application service. It stays null when that service is missing
	 * or its icon call throws, and Ticket rows without their own icon then get none.
	 */
	private static class IconProvider implements BG_IIconProvider<Usage>
	{
	  private Icon mWorkflowIcon;
	  private Icon mSmartNameIcon;
    private Icon mConfigureIcon;
    private Map<String,Icon> mDefaultIcons;
    
    public IconProvider()
    {
      TGF_TApplication appService = TGFS_TActions.GetApplication("swft");
      if(appService!=null)
      {
        try {
          mWorkflowIcon = appService.GetSmallIcon();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      
      mSmartNameIcon = BG_TImageIcon.LoadImageFor("view_smartnames");
      mConfigureIcon = BG_TImageIcon.LoadImageFor("f_configure_16");
    	
    	
    	mDefaultIcons = new HashMap<>();
    	mDefaultIcons.put("Configure", mConfigureIcon);
    	mDefaultIcons.put("SmartName", mSmartNameIcon);
    	mDefaultIcons.put("Ticket", mWorkflowIcon);
    	
    }
    
    @Override
    public Icon getIcon(Usage usage)
    {
    	 Icon icon = usage.getIcon();
    	 if(icon!=null)
    	 {
    		 return icon;
    	 }
    	 else
    	 {
    		 String type = usage.getType();
    		 return mDefaultIcons.get(type);
    	 }
    	 
     
    }

    @Override
    public Icon getPrototypeIcon()
    {
      // Returns the workflow icon, which can be null as noted above.
      return mWorkflowIcon;
    }
	}
	
	/**
	 * Draws each row's name and icon through NameFormatter and IconProvider.
	 */
	private static class UsageRenderer extends 	BG_TFormattedListCellRenderer<Usage>
	{
		private Border mBorder = new CompoundBorder(new EmptyBorder(4, 0, 4, 0),BG_TDefaultListCellRenderer.DEFAULT_BORDER);
		
		public UsageRenderer()
		{
			super(new NameFormatter(), new IconProvider());
		}

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// Set after the superclass call so this border is the one used: 4 pixels of padding
			// above and below, around the default border.
			setBorder(mBorder);
			return this;
		}
	}
}
