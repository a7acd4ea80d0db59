/*
 * Builds the Tools menu and hands each chosen tool to the shared PL_TToolHandler. The constructor
 * creates one ToolAction per tool and puts separators between the groups. Some tools are added
 * only when BG_TPerm.FlexInfo grants a given key. Each ToolAction carries an action command
 * string, and actionPerformed matches that string to call
 * PL_TToolHandler.GetInstance().toolselected with a translated title, a plugin class name, an icon
 * name and the frame context iContext. A command string set in the constructor must match one
 * tested in actionPerformed, or its item opens nothing.
 */
package com.ralletor.bg.core.server.ui.pilot2.menus;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.tools.PL_TToolHandler;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

public class PL_TToolsMenu extends PL_TMenu {

	////////////////////////////////////////////////////////////////////
	// MEMBERS
	////////////////////////////////////////////////////////////////////
		private ToolAction iAcTodoList;
		
		/**
		 * Assigned only inside the CDI and Kongsberg permission branches, so each stays null when
		 * its FlexInfo check fails.
		 */
		private ToolAction iAcExposeQueues;
		private ToolAction iAcTableQueues;
	
		private ToolAction iAcSmartNames;
		
		/**
		 * Assigned only when "fljobhistory" is granted.
		 */
		private ToolAction iAcTaskHistory;
		
		/**
		 * Assigned only when "flriphandler" is granted, the same key that gates iAcRips.
		 */
		private ToolAction iAcMergerMonitor;

		private ToolAction iAcConfigure;
	
		private ToolAction iAcDevices;
		private ToolAction iAcRips;
		
		private ToolAction iAcQueueMonitor;
		
		private ToolAction iAcContainers;
		
		private ToolAction iAcAccessPoints;
		
		private ToolAction iAcCustomers;
	
		private ToolAction iAcUsers;
	
		private ToolAction iAcDiagnostics;
		
	////////////////////////////////////////////////////////////////////
	// CONSTRUCTOR
	////////////////////////////////////////////////////////////////////
	
	public PL_TToolsMenu(PL_TFrameContext context, boolean default_menu_bar) {
		super(context, Loc.translate("p.m.TOOLS"), default_menu_bar); 
	
		int count = 0;
		
		// To do
		iAcTodoList = new ToolAction(Loc.translate("p.m.TODOLIST"), "todolist");
		// The item counts toward its group only when CreateItem returns true. The icon name given
		// here is not the one passed to toolselected later ("view_todos" here, "f_fast2do_16" when
		// fired).
		if (CreateItem(iAcTodoList, "todolist", BG_TImageIcon.LoadImageFor("view_todos")))
			count++;
		

		// CDI devices
		if (BG_TPerm.FlexInfo("ae_cdi_integration_view")) {
			// Expose queues
			iAcExposeQueues = new ToolAction (Loc.translate("p.m.EXPOSE_QUEUES"), "exposequeues");
			if (CreateItem(iAcExposeQueues, "exposequeues", BG_TImageIcon.LoadImageFor("view_CDI_Expose-Queue")))
				count++;
			
		}
		
		// Kongsberg devices
		if (BG_TPerm.FlexInfo("ae_kb_integration_view")) {
			// Table.  
			iAcTableQueues = new ToolAction (Loc.translate("p.v.cuttingqueue"), "tablequeues");
			if (CreateItem(iAcTableQueues, "tablequeues", BG_TImageIcon.LoadImageFor("view_Kongsberg_Queue")))
				count++;
			
		}
		
		// Smart Names
		iAcSmartNames = new ToolAction(Loc.translate("p.m.SMARTNAMES"), "smartnames");
		if (CreateItem(iAcSmartNames, "smartnames", BG_TImageIcon.LoadImageFor("view_smartnames")))
			count++;
		
		// History 
		if (BG_TPerm.FlexInfo("fljobhistory")) {
			// Taskhistory
			iAcTaskHistory = new ToolAction(Loc.translate("p.m.TASKHIS"), "taskhistory");
			if (CreateItem(iAcTaskHistory, "taskhistory", BG_TImageIcon.LoadImageFor("view_task_history")))
				count++;
		}
		
		// Sep
		if (count != 0) {
			addSeparator();
			// Resetting starts the tally for the next group.
			count = 0;
		}
		
		// Flex devices
		if (BG_TPerm.FlexInfo("ae_devices_view")) {
			iAcDevices = new ToolAction(Loc.translate("p.m.DEVICES"), "devices");
			if (CreateItem(iAcDevices, "devices", BG_TImageIcon.LoadImageFor("view_devices"))) 
				count++;
		}

		
		// Flexrips
		if (BG_TPerm.FlexInfo("flriphandler")) {
			iAcRips = new ToolAction(Loc.translate("p.m.FLEXRIPS"), "rips");
			if (CreateItem(iAcRips, "rips", BG_TImageIcon.LoadImageFor("view_rips")))
				count++;
		}
		
		
		// queue monitoring	
		iAcQueueMonitor = new ToolAction(Loc.translate("p.m.QUEUEMON"), "queuemonitor");
		if (CreateItem(iAcQueueMonitor, "queuemonitor", BG_TImageIcon.LoadImageFor("view_queues")))
			count++;
	

		// Containres
		iAcContainers = new ToolAction(Loc.translate("p.m.CONTAINERS"), "containers");
		if (CreateItem(iAcContainers, "containers", BG_TImageIcon.LoadImageFor("view_containers")))
			count++;

		
		// Hithh folders
		if (BG_TPerm.FlexInfo("flhotfolders")) {
			iAcAccessPoints = new ToolAction(Loc.translate("p.m.ACCESSPOINTS"), "accesspoints");
			if (CreateItem(iAcAccessPoints, "accesspoints", BG_TImageIcon.LoadImageFor("view_uplc")))
			count++;
		}
		
		
		// Customers
		iAcCustomers = new ToolAction(Loc.translate("p.m.CUSTOMERS"), "customers");
		if (CreateItem(iAcCustomers, "customers", BG_TImageIcon.LoadImageFor("view_customers")))
			count++;
	
		
		// Users
		iAcUsers = new ToolAction(Loc.translate("p.m.USERS"), "users");
		if (CreateItem(iAcUsers, "users", BG_TImageIcon.LoadImageFor("view_users")))
			count++;
		

		// Sep
		if (count != 0) {
			addSeparator();
			count = 0;
		}
		
		
		// Flexrips
		if (BG_TPerm.FlexInfo("flriphandler")) {
			iAcMergerMonitor = new ToolAction(Loc.translate("p.m.MERGERMON"), "mergermonitor");
			// Built through the two-argument CreateItem, so no menu icon is loaded, unlike the
			// items above.
			if (CreateItem(iAcMergerMonitor, "mergermonitor"))
				count++;
		}
	
		// sep
		if (count != 0) {
			addSeparator();
			count = 0;
		}
	
		// Masterfile configure
		iAcConfigure = new ToolAction(Loc.translate("p.m.CONFIGURE"), "configure");
		// Built without a permission check or a menu icon.
		if (CreateItem(iAcConfigure, "configure"))
			count++;
		 
	
		// Sep
		if (count != 0) {
			addSeparator();
			count = 0;
		}
		
		iAcDiagnostics = new ToolAction(Loc.translate("p.m.DIAGNOSTICS"), "diagnostics");
		// No separator follows this item, so the menu ends here when it is created.
		if (CreateItem(iAcDiagnostics, "diagnostics"))
			count++;
		
	}
	
	////////////////////////////////////////////////////////////////////
	// ACTION
	////////////////////////////////////////////////////////////////////
		
		private class ToolAction extends AbstractAction {
			
			/**
			 * Takes no accelerator. This is the constructor every item in this menu uses.
			 */
			public ToolAction(String name, String ActionCommand) {
				this(name, ActionCommand, null);
			}
			
			public ToolAction(String name, String ActionCommand, KeyStroke accelerator) {
				super(name);
				// actionPerformed chooses its branch by this command, which menu items built from
				// the action report through ActionEvent.getActionCommand.
				putValue(ACTION_COMMAND_KEY, ActionCommand);
				if (accelerator != null)
					putValue(ACCELERATOR_KEY, accelerator);
			} // ToolAction
				
			////////////////////////////////////////////////////////////////////
			// INTERFACES
			////////////////////////////////////////////////////////////////////
					
					public void actionPerformed(ActionEvent e) {
						
						String action = e.getActionCommand();
						
						// The source is cast to Component, so the action must be fired from a
						// Swing component such as its menu item. comp is then passed to every
						// toolselected call.
						Component comp =  (Component) e.getSource();
						
						if (BGUtilities.FrameForComponent(comp) == null)
							getLastWindow(); // when a pop up menu is selected no frame can be found
						
						// Each branch passes the title, the plugin class as a fully qualified name
						// string, the icon name and iContext. Only the queuemonitor and shlaunch
						// branches pass this action as the fifth argument; all others pass null.
						if ("todolist".equals(action)) { 
							PL_TToolHandler.GetInstance().toolselected(comp,Loc.translate("p.m.TODOLIST"), "com.ralletor.bg.core.server.todo.todolist.TD_TPilotPlugin","f_fast2do_16", null, iContext);
						}
						else if ("exposequeues".equals(action)) { 
							
							PL_TToolHandler.GetInstance().toolselected(comp,Loc.translate("p.m.EXPOSE_QUEUES"), "com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.timeline.D_TCDITimelinePlugin","view_CDI_Expose-Queue", null, iContext);
						}
						else if ("tablequeues".equals(action)) { 
							
							PL_TToolHandler.GetInstance().toolselected(comp,Loc.translate("p.v.cuttingqueue"), "com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg.timeline.D_TKongsbergTimelinePlugin","view_Kongsberg_Queue", null, iContext);
						}
						else if ("smartnames".equals(action)) { 
							
							PL_TToolHandler.GetInstance().toolselected(comp,Loc.translate("p.m.SMARTNAMES"), "com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames.PL_TSNPlugin","view_smartnames", null, iContext);
						}
						else if ("taskhistory".equals(action)) {
							PL_TToolHandler.GetInstance().toolselected(comp,Loc.translate("p.m.TASKHIS"), "com.ralletor.bg.core.server.his.monitor.HIS_TPilotPlugin","f_history_16x16", null, iContext);
						}
						else if ("mergermonitor".equals(action)) {
							PL_TToolHandler.GetInstance().toolselected(comp,Loc.translate("p.m.MERGERMON"), "com.ralletor.bg.core.server.mergermon.MRGM_TPilotPlugin","f_mergermonitor_16", null, iContext);
						}
						else if ("shlaunch".equals(action)) {
							PL_TToolHandler.GetInstance().toolselected(comp,Loc.translate("p.m.SHLAUNCHWIN"), "com.dorviza.server.shuttle.pilot.SH_TLaunchPlugin", null, this,iContext);
						}
						else if ("rips".equals(action)) {
							PL_TToolHandler.GetInstance().toolselected(comp,Loc.translate("p.m.FLEXRIPS"), "com.ralletor.bg.core.server.ui.pilot2.plugins.devices.PL_TDevicesPlugin"  ,"view_rips", null, iContext);
						}
						else if ("devices".equals(action)) {
							PL_TToolHandler.GetInstance().toolselected(comp,Loc.translate("p.m.DEVICES"), "com.ralletor.bg.core.server.ui.pilot2.plugins.devices.overview.D_TDevicesOverviewPlugin"  ,"view_devices", null, iContext);
						}
						else if ("queuemonitor".equals(action)) {
							PL_TToolHandler.GetInstance().toolselected(comp,Loc.translate("p.m.QUEUEMON"), "com.ralletor.bg.core.server.ui.pilot2.plugins.queues.PL_TQueuesPlugin"  ,"queue_monitor_16x16", this, iContext);
						}
						
						else if ("containers".equals(action)) {
							PL_TToolHandler.GetInstance().toolselected(comp,Loc.translate("p.m.CONTAINERS"), "com.ralletor.bg.core.server.containerserver.wizard.CW_TPilotPlugin"  ,"container_16x16", null, iContext);
						}
						else if ("accesspoints".equals(action)) {
							PL_TToolHandler.GetInstance().toolselected(comp,Loc.translate("p.m.ACCESSPOINTS"), "com.ralletor.bg.core.server.ui.pilot2.plugins.uplc.UPLC_TPlugIn"   ,"uplp-16x16", null, iContext);
						}

						else if ("customers".equals(action)) {
							PL_TToolHandler.GetInstance().toolselected(comp,Loc.translate("p.m.CUSTOMERS"), "com.ralletor.bg.core.server.ui.customer.CU_TFrame"   ,"customer_16x16", null, iContext);
						}

						else if ("users".equals(action)) {
							// The users plugin state is set to 0 on the context's plugin handler
							// before toolselected runs, so it is in place when the plugin opens.
							iContext.getPluginHandler().setUsersPluginState(0);
							PL_TToolHandler.GetInstance().toolselected(comp,Loc.translate("p.m.USERS"), "com.ralletor.bg.core.server.ui.pilot2.plugins.users.PL_TUsersPlugin"   ,"user_16x16", null, iContext);
						}
						else if ("diagnostics".endsWith(action)) {
							PL_TToolHandler.GetInstance().toolselected(comp,Loc.translate("p.m.DIAGNOSTICS"), "com.ralletor.bg.core.server.ui.pilot2.plugins.diagnostics.PL_TDiagnosticsPlugin"   ,null, null, iContext);
						}	

						
						else if ("configure".equals(action)) {
							// Alt is tested first, so Alt+Shift opens the second configure plugin.
							// Example: modifiers with only SHIFT_MASK set fail the Alt test and
							// open the third. With neither bit set, CFS_TPilotPlugin from the
							// cfsedt package opens.
							int modifier = e.getModifiers();
							
							// Alt opens the second configure plugin, Shift the third one
							if ((modifier & ActionEvent.ALT_MASK) > 0)
								DosAcConfigure2(comp);
							else if ((modifier & ActionEvent.SHIFT_MASK) > 0)
								DosAcConfigure3(comp);
							else
								PL_TToolHandler.GetInstance().toolselected(comp,Loc.translate("p.m.CONFIGURE"), "com.ralletor.bg.core.server.ui.cfsedt.CFS_TPilotPlugin"   , null, null, iContext);
							
						}
						else if ("configure2".equals(action)) {
							// The "configure2" and "configure3" commands reach the same helpers as
							// Alt- and Shift-clicks on the configure item.
							DosAcConfigure2(comp);
						}
						else if ("configure3".equals(action)) {
							DosAcConfigure3(comp);
						}					
					}
					
					/**
					 * Opens CFS_TPilotPlugin from the CFSEdit package; used by both the Alt-click
					 * path and the "configure2" command.
					 */
					private void DosAcConfigure2(Component comp) {
							PL_TToolHandler.GetInstance().toolselected(comp,Loc.translate("p.m.CONFIGURE2"),"com.ralletor.bg.core.server.ui.CFSEdit.CFS_TPilotPlugin", null, null, iContext);
					}
				
					/**
					 * Opens BGM_TPilotPlugin from the bgmware.diag package; used by both the
					 * Shift-click path and the "configure3" command.
					 */
					private void DosAcConfigure3(Component comp) {
						PL_TToolHandler.GetInstance().toolselected(comp,Loc.translate("p.m.CONFIGURE3"),"com.ralletor.bg.core.server.bgmware.diag.BGM_TPilotPlugin", null, null, iContext);
				}					
		}

}
