/*
 * Shows a dialog that lists the workflow nodes of an SWFT handler that have a ticket or a
 * parameter panel, and lets the user edit the selected node in a card on the right. A static map
 * records the one inspector that showSWFTTicketInspector opens for each owner window. A toggle
 * action stored in the owner's root-pane action map opens or closes that inspector, and its label
 * follows the state. setSWFTHandler rebuilds the model and the inner panel, then subscribes the
 * dialog's Handler to node and selection changes, so the list follows the workflow editor. The
 * inner panel applies the shown node's edits whenever the selection moves or focus leaves. Its
 * delegate snapshots the node beforehand so that a real change reaches the SWFT handler as an
 * undoable edit.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TPullDownButton;
import com.ralletor.bg.core.server.ui.general.BG_TRepainter;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSourceListTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.wf.editor2.WFE_IWFNodeListener;
import com.dorviza.wf.editor2.WFE_TResourceManager;
import com.dorviza.wf.editor2.WFE_TWFNodeEvent;
import com.dorviza.wf.editor2.model.WFE_IEdge;
import com.dorviza.wf.editor2.model.WFE_IPin;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.editor2.param.WFE_IParamPanelFactory;
import com.dorviza.wf.editor2.param.WFE_TAbstractParamPanel;
import com.dorviza.wf.editor2.privileges.WFE_IPrivileges;
import com.dorviza.wf.ui.WFE_TApplication;
import com.dorviza.wf.ui.WFE_TApplicationHandler;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.undo.UndoableEdit;

import org.jdom.Element;

/**
 * A dialog tied to a TGFS_TSWFTHandler. With this dialog
 * the tickets and parameters of the workflow nodes of the SWFT
 * can be inspected and edited. When the user selects another
 * TGFS_TSWFTHandler (possibly from another SWFT), its
 * <code>setSWFTHandler()</code> should be called with the new
 * selected TGFS_TSWFTHandler passed as an argument.
 *
 */
public class TGFS_TSWFTTicketInspector extends BG_TOptionDialog 
{
	/**
	 * Inspectors that showSWFTTicketInspector has opened, keyed by owner window. Entries are added
	 * there and removed by WindowClosedHandler once the dialog is closed, so a lookup returns null
	 * after the window has gone away.
	 */
	private static HashMap<Window,TGFS_TSWFTTicketInspector> sOwner2Inspector = new HashMap<Window,TGFS_TSWFTTicketInspector>();
	
	/**
	 * Ticket model for the whole dialog. It is replaced on every setSWFTHandler call and freed and
	 * set to null in BGFree.
	 */
	private TGFS_TNewTicketModel             iModel            = null;
	/**
	 * Inner panel holding the node list and the editing cards. It is rebuilt and swapped in as
	 * content by setSWFTHandler.
	 */
	private TicketInspectorPanel             iMainPanel        = null;
	/**
	 * One listener object reused for window focus, workflow node and property change events.
	 * Keeping a single instance lets setSWFTHandler and BGFree detach exactly what was attached.
	 */
	private Handler                          iHandler          = null;
	/**
	 * Handler whose nodes are currently shown. It is compared by identity in
	 * showSWFTTicketInspector to decide whether a switch is needed.
	 */
	private TGFS_TSWFTHandler                iSWFTHandler      = null;
	/**
	 * Holds the UndoableEditListener registrations that fireUndoableEditEvent walks.
	 */
	private EventListenerList                mListeners        = new EventListenerList();
	/**
	 * Shared Save As button. The inner panel rebinds its action to the selected task node's model
	 * and disables it for other nodes.
	 */
	private JButton                          iSaveAsButton     = null;
	/**
	 * Toolbar handed to the inner panel, which shows it only while a task node is selected.
	 */
	private JToolBar                         iToolbar          = null;

	static {
		// Loads the localization databases that the translate keys below rely on. A failure is
		// only printed, so class loading still completes.
		try {
			Loc.addDatabase("tgf");
			Loc.addDatabase("tgc");
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Reads the toggle action stored under a fixed key in the owner's root-pane action map. The
	 * result is null until registerToggleInspectorAction has stored one.
	 */
	private static ToggleTicketInspectorAction getRegisteredToggleInspectorAction(Window inOwner) {
		ActionMap actionMap = SwingUtilities.getRootPane(inOwner).getActionMap();
		return (ToggleTicketInspectorAction)actionMap.get("ticketinspector.toggle");
	}

	/**
	 * Stores the action in the owner's root pane, so each owner window keeps at most one toggle
	 * action under this key.
	 */
	private static void registerToggleInspectorAction(Window inOwner, ToggleTicketInspectorAction inAction) {
		ActionMap actionMap = SwingUtilities.getRootPane(inOwner).getActionMap();
		actionMap.put("ticketinspector.toggle", inAction);
	}

	/**
	 * Returns the owner's existing toggle action or creates and registers one. On creation the
	 * label switches to the hide text when an inspector is already open for this owner, because
	 * the constructor always starts with the show text. A later call with another provider returns
	 * the first action, and that action keeps its original provider.
	 */
	public static Action getToggleInspectorAction(Window inOwner, TGFS_ISWFTHandlerProvider inProvider) {
		ToggleTicketInspectorAction action = getRegisteredToggleInspectorAction(inOwner);
		
		if(action == null) {
			action = new ToggleTicketInspectorAction(inOwner, inProvider);
		
			// if there already is an inspector associated with
			// this owner, change the display name of the action
			// to reflect that it will hide the inspector
			if(getSWFTTicketInspector(inOwner) != null) {
				action.putValue(Action.NAME, Loc.translate("tgf.bswfedit.ctx.hideticinspector"));
			}

			registerToggleInspectorAction(inOwner, action);
		}
		
		return action;
	}
	
	/**
	 * Shows a dialog to inspect and edit the tickets of the SWFT.
	 * If an inspector for <code>inOwner</code> is already open with the same
	 * <code>inHandler</code>, nothing happens. If an inspector for <code>inOwner</code>
	 * is open, but a different <code>inHandler</code> is passed in, the inspector content
	 * is replaced with the nodes of <code>inHandler</code> and the inspector is brought
	 * to the foreground.
	 * 
	 * @param inOwner The owner window of the inspector
	 * @param inHandler The SWFT handler holding the workflow which 
	 *                should be displayed in the inspector.
	 */
	public static void showSWFTTicketInspector(Window inOwner, TGFS_TSWFTHandler inHandler) {
		// One of three cases applies: no inspector for this owner, so one is created; an inspector
		// showing a different handler, so it is retargeted; or the same handler, so nothing
		// happens.
		TGFS_TSWFTTicketInspector inspector = sOwner2Inspector.get(inOwner);
		
		if(inspector == null) {
			// create new
			inspector = new TGFS_TSWFTTicketInspector(inOwner, inHandler);
			// Registered before becoming visible so that getSWFTTicketInspector already finds the
			// dialog while it is showing.
			sOwner2Inspector.put(inOwner, inspector);
			
			// register window listener
			inspector.addWindowListener(new WindowClosedHandler());

			// make visible
			inspector.setVisible(true);
			
			// The action may not exist yet if getToggleInspectorAction was never called for this
			// owner. In that case the later call picks the hide label itself.
			ToggleTicketInspectorAction toggleInspectorAction = getRegisteredToggleInspectorAction(inOwner);

			// change action name if it exists
			if(toggleInspectorAction != null) {
				toggleInspectorAction.putValue(Action.NAME, Loc.translate("tgf.bswfedit.ctx.hideticinspector"));
			}
		} else if(inHandler != inspector.iSWFTHandler) {
			// switch the SWFT handler for which the inspector is 
			// inspecting
			inspector.setSWFTHandler(inHandler);
			
			// bring to foreground
			inspector.toFront();
		}
	}

	/**
	 * Finds and returns the SWFT ticket inspector which is associated with <code>inOwner</code>.
	 * 
	 * @param inOwner The owner window to query for an existing SWFT ticket inspector
	 * 
	 * @return The SWFT ticket inspector dialog associated with <code>inOwner</code>, or <code>null</code>
	 *         if no such dialog available.
	 */
	public static TGFS_TSWFTTicketInspector getSWFTTicketInspector(Window inOwner) {
		// A plain map lookup keyed by window identity and equality. The result is null once
		// WindowClosedHandler has removed the entry.
		return sOwner2Inspector.get(inOwner);
	}

	/**
	 * Checks whether or not the given workflow node is 
	 * supported to be directly displayed within the SWFT ticket 
	 * inspector. Only TGFS_TBSTaskNode's which have a copied ticket
	 * spec that is not an SWFT ticket, or regular workflow nodes which
	 * have a custom parameter panel and are not smart task nodes,
	 * support to be inspected with the SWFT ticket inspector.
	 * 
	 * @param inWFNode The workflow node to be checked for
	 *                 being compatible to<br>
	 * <code>TGFS_TSWFTTicketInspector.showSWFTTicketInspector()</code> or <br>
	 * <code>TGFS_TSWFTTicketInspector.setWFNodes()</code>
	 * 
	 * @return <code>True</code> if the given workflow node is supported to
	 *         be inspected with the SWFT ticket inspector, <code>false</code>
	 *         otherwise.
	 */
	public static boolean isCompatibleWFNode(WFE_TWFNode inWFNode) {
		// Example: a task node with a copied ticket spec whose ticket task name is "swft" yields
		// false, while the same node with another task name yields true. A plain node of type
		// "smartbstask" yields false even when it has a parameter panel class, and a null node
		// yields false.
		boolean result = false;

		if(inWFNode instanceof TGFS_TBSTaskNode) {
			TGFS_TBSTaskNode taskNode = (TGFS_TBSTaskNode)inWFNode;
			result = taskNode.hasCopiedTicketSpec() && !("swft".equals(taskNode.getTicket().TaskName()));
		} else if(inWFNode != null) {
			result = inWFNode.getParamPanelClassName() != null && !"smartbstask".equals(inWFNode.getType());
		}
		
		return result;
	}
	
	/**
	 * Constructor for the SWFT ticket inspector dialog.
	 * 
	 * @param inOwner The owner of the dialog
	 * @param inSWFTHandler The SWFT handler whose workflow nodes
	 *                      should be displayed.
	 */
	public TGFS_TSWFTTicketInspector(Window inOwner, TGFS_TSWFTHandler inSWFTHandler) {
		// build needs the owner set by super, and it calls setSWFTHandler, which fills in the
		// model and the inner panel.
		super(inOwner);
		build(inSWFTHandler);
	}
	
	/**
	 * Sets the passed in <code>UndoableEditListener</code> as a listener of this dialog.
	 * 
	 * @param inListener the listener to be added
	 */
	public void addUndoableEditListener(UndoableEditListener inListener) {
		// Listeners are kept in the EventListenerList under the UndoableEditListener class key,
		// and fireUndoableEditEvent looks them up by that key.
		mListeners.add(UndoableEditListener.class, inListener);
	}
	
	/**
	 * Removes the passed in listener as a listener of this dialog.
	 * 
	 * @param inListener the listener to be removed
	 */
	public void removeUndoableEditListener(UndoableEditListener inListener) {
		mListeners.remove(UndoableEditListener.class, inListener);
	}
	
	/**
	 * Replaces the list contents. The inner panel copies the array, so later changes to inWFNodes
	 * do not show up here.
	 */
	public void setWFNodes(WFE_TWFNode[] inWFNodes, boolean inSort) {
		iMainPanel.setWFNodes(inWFNodes, inSort);
	}
	

	/**
	 * Returns the inner panel's unmodifiable view. Callers that add or remove nodes copy it first
	 * and pass the result back through setWFNodes.
	 */
	public List<WFE_TWFNode> getWFNodes() {
		return iMainPanel.getWFNodes();
	}

	public void setSelectedWFNode(WFE_TWFNode inWFNode) {
		// Shows the busy state while the card is built or reloaded, and the finally block clears
		// it even if loading throws.
		BGUtilities.setGlobalBusyOn(getContentPane());

		try {
			iMainPanel.setSelectedWFNode(inWFNode);
		} finally { 
			BGUtilities.setGlobalBusyOff(getContentPane());
		}
	}
	
	public void setSWFTHandler(TGFS_TSWFTHandler inSWFTHandler) {
		// Detaches from the old handler first so that its events no longer reach a panel that is
		// about to be freed.
		if(iSWFTHandler != null) {
			iSWFTHandler.removeWFNodeListener(iHandler);
			iSWFTHandler.removePropertyChangeListener(iHandler);
		}
		
		if(iMainPanel != null) {
			// Content is replaced with glue before the old panel is freed, so the dialog never
			// displays a freed panel.
			setContent(Box.createGlue());
			iMainPanel.setDelegate(null);
			iMainPanel.BGFree();
		}
		
		if(iModel != null) {
			iModel.BGFree();
		}

		// From here on the method assumes a non-null handler, since its main, model, privileges
		// and factory are all read.
		iSWFTHandler = inSWFTHandler;

		PL_TProxyProvider pilotProxyProvider = iSWFTHandler.getMain().GetProxyProvider();
			
		// the options model of the SWFT
		TGF_TAbstractOptionsModel swftModel = iSWFTHandler.getSWFTModel();
		
		// create the view options model
		TGFS_TViewOptionsModel viewOptions = new TGFS_TViewOptionsModel();
		// Output context changes are allowed only when the handler's privileges allow changes to
		// the workflow structure.
		viewOptions.setOutputContextChangesAllowed(iSWFTHandler.getPrivileges().areWorkflowStructureChangesAllowed());

		// and finally the new ticket model
		iModel = new TGFS_TNewTicketModel(TGFS_TNewTicketModel.sCtxHF, true, pilotProxyProvider);

		// set the models
		iModel.setSWFTModel(swftModel);
		iModel.setViewOptionsModel(viewOptions);
	
		// disable some options
		iModel.iMain.GetPublicParametersAction().setEnabled(false);
		iModel.iMain.GetOutputParameterMappingAction().setEnabled(false);
		iModel.iMain.GetNotificationListener().setEnabled(false);
		
		// Copies the JP support flag from the handler's main so the inspector offers the same
		// features as the editor.
		iModel.iMain.getTicketJPModel().SetJPSupported(iSWFTHandler.getMain().getTicketJPModel().IsJPSupported());
			
		// accept all file types
		iModel.SetFileTypes(new String[] { "*" });
				
		// main panel for the dialog
		iSaveAsButton.setAction(iModel.GetAction("SA"));
		// The Save As button is bound to the dialog model before the panel exists. The panel later
		// rebinds it whenever a task node is selected.
		iMainPanel = new TicketInspectorPanel(iModel, swftModel.GetJobFolder(), getContentInsets(), iSaveAsButton, iToolbar);
		iMainPanel.setParamPanelFactory(iSWFTHandler.getParamPanelFactory());
		iMainPanel.setPrivileges(iSWFTHandler.getPrivileges());
		
		setContent(iMainPanel);

		// Listeners are added before the list is filled. Events are ignored while the dialog is
		// hidden, so the order only matters while it is visible.
		iSWFTHandler.addWFNodeListener(iHandler);
		iSWFTHandler.addPropertyChangeListener(iHandler);
		// The delegate is installed only after the list is filled. The initial selection below
		// therefore runs through the delegate, which takes the undo snapshot.
		setWFNodes(iSWFTHandler.getTicketInspectorCompatibles(), true);
		iMainPanel.setDelegate(new TicketInspectorPanelDelegate());

		// if there is only one selected wf node which is compatible
		// and which is also to show up within the inspector, 
		// the inspector will select just that one in the node list
		WFE_TWFNode selectedWFNode = null;
		// The current handler field is the same object as inSWFTHandler here, so the selection
		// comes from the newly shown handler.
		Collection selection = inSWFTHandler.getSelectedWFNodes();
		
		// A selection of zero or several objects leaves selectedWFNode null. The contains check
		// below then fails and the empty card is shown.
		if(selection.size() == 1) {
			selectedWFNode = (WFE_TWFNode)selection.iterator().next();
		}
		
		if(getWFNodes().contains(selectedWFNode)) {
			setSelectedWFNode(selectedWFNode);
		} else {
			setSelectedWFNode(null);
		}
		
		// Lays out again after the content component has been swapped.
		validate();
	}
	
	public WFE_IParamPanelFactory getParamPanelFactory() {
		return iMainPanel.getParamPanelFactory(); 
	}
	
	public WFE_IPrivileges getPrivileges() {
		return iMainPanel.getPrivileges();
	}

	@Override
	public void cancel() {
		// Commits any pending edit in the window's fields before the values are read back.
		BGUtilities.commitWindow(this);
		
		// The dialog closes only when the selected node's values apply. When a parameter panel
		// rejects them, the dialog stays open so the user can correct the input.
		if(iMainPanel.applySelectedWFNodeParams()) {
			setVisible(false);
			dispose();
		}
	}
	
	@Override
	public Dimension getPreferredSize() {
		Dimension preferredSize = super.getPreferredSize();
		// The width is fixed at 830 pixels whatever the content, and only the height follows the
		// layout. For example, a content height of 540 gives 830 by 540.
		return new Dimension(830, preferredSize.height);
	}
	
	@Override
	public void dispose() {
		// Frees the models and listeners before the window resources are released by
		// super.dispose.
		BGFree();
		super.dispose();
	}
	
	/**
	 * Frees all resources associated with the dialog. Clears all
	 * listeners for the workflow handler, but not the listeners for
	 * the individual workflow node.
	 */
	public void BGFree() {
		// Depends on iSWFTHandler being set, which setSWFTHandler ensures during construction. The
		// nodes themselves keep their own listeners.
		System.out.println("SWFTTicketInspector->BGFree");
		removeWindowFocusListener(iHandler);
		iSWFTHandler.removeWFNodeListener(iHandler);
		iSWFTHandler.removePropertyChangeListener(iHandler);
		
		if(iMainPanel != null) {
			iMainPanel.setDelegate(null);
			iMainPanel.BGFree();
		}
		
		if(iModel != null) {
			iModel.BGFree();
		}
		
		// After this the dialog holds no panel or model, so the methods that delegate to
		// iMainPanel cannot be used any more.
		iMainPanel  = null;
		iModel      = null;
	}
	
	protected void fireUndoableEditEvent(UndoableEditEvent evt) {
		// EventListenerList stores class and listener in alternating slots. For example, two
		// listeners give a length-4 array, so i visits 2 and then 0, and the most recently added
		// listener is notified first.
		Object[] listeners = mListeners.getListenerList();

		for(int i = listeners.length - 2; i >= 0; i -= 2) {
			if(listeners[i] == UndoableEditListener.class) {
				((UndoableEditListener)listeners[i + 1]).undoableEditHappened(evt);
			}
		}
	}
	
	/**
	 * Popup for the Adv button. Its items are rebuilt from the selected task node's own model each
	 * time it opens.
	 */
	private class TicketActionsMenu extends JPopupMenu {
		
		public TicketActionsMenu() {
			addPopupMenuListener(new PopupMenuHandler());
		}
		
		private class PopupMenuHandler implements PopupMenuListener {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Clearing first keeps items from a previously selected node out of the menu. When
				// the selected node is not a task node, main is null and the menu stays empty.
				removeAll();

				TGFS_TMain main = iMainPanel.getMainOfSelectedNode();
				
				if(main != null) {
					// The notification item is added only when the license check returns something
					// other than 1. The action's icon is removed and its text is replaced with a
					// translated label.
					if(TGFS_TNotificationModel.GetLicense() != 1) {
						JMenuItem notificationItem = add(main.GetNotificationListener());
						notificationItem.setText(Loc.translate("tgf.bswfedit.notifrules") + "...");
						notificationItem.setIcon(null);
						addSeparator();
					}
						
					add(main.GetPublicParametersAction());
					addSeparator();
						
					TGFS_TOutputParameterMappingAction paramMappingAction = main.GetOutputParameterMappingAction();
					// The mapping action gets the SWFT handler to create workflow parameters, and
					// it is enabled only when the node's model has output parameters.
					paramMappingAction.setWorkflowParameterCreator(iSWFTHandler);
					paramMappingAction.setEnabled(paramMappingAction.hasOutputParameters());
					add(paramMappingAction);
				}
			}
			
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
			
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}
		}
	}
	
	/**
	 * Configures this dialog
	 * 
	 * @param inSWFTHandler
	 */
	private void build(TGFS_TSWFTHandler inSWFTHandler) {
		// Prevents the window from hiding or disposing itself on a close request, so closing goes
		// through close and the key bindings below.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setTitle(Loc.translate("tgf.bswfedit.tit.ticinspector"));
		// Client property asking the look and feel for a small window style.
		getRootPane().putClientProperty("Window.style", "small");
		
		iHandler = new Handler();
		
		// Focus loss triggers applying the shown node's values; see Handler.windowLostFocus.
		addWindowFocusListener(iHandler);
		
		// close on Escape and on menu shortcut + W
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeAction");
		// Maps Escape and the platform's menu shortcut plus W to the same close action.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "closeAction");
		getRootPane().getActionMap().put("closeAction", new CloseAction());

		// The button and toolbar must exist before setSWFTHandler, which binds the button's action
		// and passes both into the inner panel.
		iSaveAsButton = new BG_TButton();
		iToolbar = new JToolBar();
		setSWFTHandler(inSWFTHandler);
		
		// button
		addActionButton(iSaveAsButton);
		
		// Pull-down button whose menu is the node-dependent TicketActionsMenu.
		BG_TPullDownButton advButton = new BG_TPullDownButton(Loc.translate("tgf.men.Adv"));
		advButton.setPullDownMenu(new TicketActionsMenu());

		// Packing sizes the dialog to 830 pixels wide, from getPreferredSize, and to the height
		// the content needs.
		pack();
		
		// Added last, so edits fired by the delegate reach the SWFT handler through
		// UndoableEditHandler.
		addUndoableEditListener(new UndoableEditHandler());
	}
	
	/**
	 * Only grows the height to fit newly shown content and keeps the current width. For example,
	 * with a preferred height of 500 and a current height of 420, the size becomes the current
	 * width by 500; with a current height of 600 nothing changes.
	 */
	private void resize() {
		Dimension preferredSize = getPreferredSize();
		Dimension currentSize   = getSize();
		
		if(preferredSize.height > currentSize.height) {
			setSize(currentSize.width, preferredSize.height);
		}
	}
	
	/**
	 * Bound to Escape and menu shortcut plus W in build.
	 */
	private class CloseAction extends AbstractAction {
		public void actionPerformed(ActionEvent inEvent) {
			close();
		}
	}
	
	/**
	 * Forwards edits fired by this dialog to the SWFT handler, so undo history is kept in one
	 * place.
	 */
	private class UndoableEditHandler implements UndoableEditListener {
		public void undoableEditHappened(UndoableEditEvent inEvent) {
			iSWFTHandler.fireUndoableEditEvent(inEvent);
		}
	}
	
	/**
	 * Shared listener: focus loss applies the pending edits, and node and selection events from
	 * the SWFT handler keep the list in step with the workflow.
	 */
	private class Handler implements WindowFocusListener, WFE_IWFNodeListener, PropertyChangeListener {
		// WindowFocusListener
		public void windowGainedFocus(WindowEvent inEvent) {
		}
		
		public void windowLostFocus(WindowEvent inEvent) {
			Window source     = inEvent.getWindow();
			Window opposite   = inEvent.getOppositeWindow();
			
			// When focus moves to a window owned by this dialog, such as a sub-dialog opened from
			// a card, nothing is applied yet because editing continues there.
			if(opposite != null && source == opposite.getOwner()) {
				System.out.println("TGFS_TSWFTTicketInspector->lostFocus: no need to apply parameters ...");
			} else {
				System.out.println("TGFS_TSWFTTicketInspector->lostFocus: applying parameters ...");
				
				// When the values are rejected, focus is requested back so the user sees the panel
				// that needs correcting.
				if(!iMainPanel.applySelectedWFNodeParams()) {
					requestFocus();
				}				
			}
		}

		// WFE_IWFNodeListener
		public void wfNodeAdded(WFE_TWFNodeEvent inEvent) {
			// Changes are ignored while hidden. On reopening, setSWFTHandler reloads the list.
			if(!TGFS_TSWFTTicketInspector.this.isVisible()) {
				return;
			}
			WFE_TWFNode wfNode = inEvent.getWFNode();
			
			if(isCompatibleWFNode(wfNode)) {
				List wfNodes = getWFNodes();
				// The array is one slot larger than the list, so toArray copies the nodes and
				// leaves the last slot free. For example, 3 listed nodes give a 4-slot array whose
				// index 3 receives the new node.
				WFE_TWFNode[] newWFNodes = (WFE_TWFNode[])wfNodes.toArray(new WFE_TWFNode[wfNodes.size() + 1]);
				newWFNodes[newWFNodes.length - 1] = wfNode;
				
				// only add the node to the inspector if it is compatible 
				// with the inspector
				setWFNodes(newWFNodes, true);
				// The new node is selected at once, which applies the previous node's edits
				// through the inner panel's selection logic.
				setSelectedWFNode(wfNode);
			}
		}
		
		public void wfNodeUpdated(WFE_TWFNodeEvent inEvent) {
			if(!TGFS_TSWFTTicketInspector.this.isVisible()) {
				return;
			}
			WFE_TWFNode wfNode = inEvent.getWFNode();

			// An update can change whether a node is compatible, for example when its ticket spec
			// changes. The node is then added or removed by reusing the add and remove paths with
			// a rebuilt event.
			if(isCompatibleWFNode(wfNode) && !getWFNodes().contains(wfNode)) {
				wfNodeAdded(new WFE_TWFNodeEvent(inEvent.getSource(), 0, wfNode, inEvent.isUserOperation()));
			} else if(!isCompatibleWFNode(wfNode) && getWFNodes().contains(wfNode)) {
				// when the node becomes not compatible anymore
				// the node has to be removed from this inspector
				wfNodeRemoved(new WFE_TWFNodeEvent(inEvent.getSource(), 2, wfNode, inEvent.isUserOperation()));
			} else {
				// Only the node whose card is shown needs refreshing. Reselecting it reloads the
				// card from the node's current state.
				WFE_TWFNode selectedWFNode = iMainPanel.getSelectedWFNode();

				// if the wf node to be updated is the wf node which is currently selected,
				// notify the inspector of the change
				if(selectedWFNode != null && selectedWFNode.equals(wfNode)) {
					setSelectedWFNode(selectedWFNode);
				}
			}
		}
		
		public void wfNodeRemoved(WFE_TWFNodeEvent inEvent) {
			if (!TGFS_TSWFTTicketInspector.this.isVisible()) {
                return;
            }
			WFE_TWFNode wfNode = inEvent.getWFNode();
			
			// Copies into a set because the list view is unmodifiable. The set loses the order,
			// but setWFNodes sorts by name again.
			HashSet newWFNodes = new HashSet(getWFNodes());
			
			// remove returns false when the node was never listed, and then the list and selection
			// are left alone.
			if(newWFNodes.remove(wfNode)) {
				// actually render the wfnode being
				// removed
				setWFNodes((WFE_TWFNode[])newWFNodes.toArray(new WFE_TWFNode[newWFNodes.size()]), true);
				
				// since a wf node has been removed this inspector will select the
				// first wf node in the list again
				if(!getWFNodes().isEmpty()) {
					setSelectedWFNode(getWFNodes().get(0));
				} else {
					setSelectedWFNode(null);
				}
			}
		}
		
		
		// PropertyChangeListener
		
		public void propertyChange(PropertyChangeEvent inEvent) {
			if(!TGFS_TSWFTTicketInspector.this.isVisible()) {
				return;
			}
			// Only the handler's selection property is handled. Other property changes are
			// ignored.
			if("WFHandler/Selection".equals(inEvent.getPropertyName())) {
				Set           newSelection  = (Set)inEvent.getNewValue();
				WFE_TWFNode   selectedNode  = iMainPanel.getSelectedWFNode();
				
				// if this inspector is displayed and there is
				// a workflow node inside the selection which
				// currently is displayed in this inspector, set
				// the node to be the single selection currently 
				// being displayed.
				if(newSelection.size() == 1                                    &&
				   (newSelection.iterator().next() instanceof WFE_TWFNode)     &&
				   !(newSelection.iterator().next().equals(selectedNode))      && 
				   getWFNodes().contains(newSelection.iterator().next())     
				) {
					setSelectedWFNode((WFE_TWFNode)newSelection.iterator().next());
				}
			}
		}
	}
	
	/**
	 * Connects the inner panel to the SWFT handler: it snapshots a node before its card is loaded,
	 * turns real changes into undoable edits, and mirrors the list selection into the editor.
	 */
	private class TicketInspectorPanelDelegate implements TicketInspectorPanel.Delegate {
		/**
		 * Ticket of the node as it was when its card was last loaded.
		 */
		private AT_TTicket            iOldTicket              = null;
		private int                   iOldTicketSpecContext   = 0;
		private WFE_TWFNode.Parameters iOldParameters          = null;
		/**
		 * Delete edits for every transition leaving the node's output channels, recorded at
		 * snapshot time. They are passed into the change edit together with the old ticket or
		 * parameters.
		 */
		private ArrayList<UndoableEdit>       iOldTransitions         = null;
		/**
		 * Node the snapshot belongs to. The apply callbacks compare its ID with the applied node
		 * so that a snapshot of one node is never paired with another.
		 */
		private WFE_TWFNode           iUpdatedWFNode          = null;
		
		public void selectedTaskNodeWillBeUpdated(TGFS_TBSTaskNode inNodeToBeUpdated) {
			// for undo support, back up the old ticket
			// and the edits to change it
			iOldTicket             = inNodeToBeUpdated.getTicket();
			// The ticket spec context is saved with the ticket because the change edit needs both
			// its old and new value.
			iOldTicketSpecContext  = inNodeToBeUpdated.getTicketSpecContext();
			iOldTransitions        = new ArrayList<UndoableEdit>();
			
			Collection outputChannels = inNodeToBeUpdated.getOutputChannels();
			
			// back up the transitions leaving the output channels
			Iterator outputChannelsIter = outputChannels.iterator();
			
			while(outputChannelsIter.hasNext()) {
				WFE_IPin outPin = (WFE_IPin)outputChannelsIter.next();
				
				// findPinEdges is called with the output pin and two flags, and each edge it
				// returns becomes a delete edit capturing its source and target pins.
				Iterator transitionsIter = iSWFTHandler.findPinEdges(outPin, true, false).iterator();
				
				while(transitionsIter.hasNext()) {
					WFE_IEdge edge        = (WFE_IEdge)transitionsIter.next(); 
					WFE_IPin   sourcePin   = iSWFTHandler.getEdgeSource(edge);
					WFE_IPin   targetPin   = iSWFTHandler.getEdgeTarget(edge);
					
					iOldTransitions.add(iSWFTHandler.createDeleteTransitionEdit(edge, sourcePin, targetPin));
				}
			}
			
			iUpdatedWFNode = inNodeToBeUpdated;
		}
		
		public void taskNodeParametersApplied(TGFS_TBSTaskNode inNode) {
			if(iUpdatedWFNode != null  && 
			   inNode         != null  && 
			   iUpdatedWFNode.getID().equals(inNode.getID())
			) {
				// only register an undoable edit if the
				// ticket really changed ...
				AT_TTicket newTicket = inNode.getTicket();
				
				// TGFS_TTicketComparator decides equality, so reapplying unchanged values fires no
				// edit.
				if(!TGFS_TTicketComparator.equals(iOldTicket, newTicket)) {
					int            newContext   = inNode.getTicketSpecContext();
					// The edit receives the node, old and new tickets, old and new contexts, and
					// the saved transition edits.
					UndoableEdit   edit          = iSWFTHandler.createChangeTicketEdit(inNode, iOldTicket, newTicket, iOldTicketSpecContext, newContext, iOldTransitions);
					
					fireUndoableEditEvent(new UndoableEditEvent(inNode, edit));
				}
			}
		}
		
		public void selectedWFNodeWillBeUpdated(WFE_TWFNode inNodeToBeUpdated, WFE_TAbstractParamPanel inParamPanel) {
			// for undo support, back up the old parameters
			// and the edits to change it
			Element   resources   = new Element("resources");
            // Serialises the node into an XML element, with resources collected into the separate
            // resources element, so the snapshot can be compared later.
            Element   params      = inNodeToBeUpdated.toXML(new WFE_TResourceManager(resources));
			
			// The parameters and resources form one snapshot that is compared with
			// Parameters.equals after applying.
			iOldParameters   = new WFE_TWFNode.Parameters(params, Collections.singletonList(resources));
			iOldTransitions  = new ArrayList<UndoableEdit>();
			
			Collection outputChannels = inNodeToBeUpdated.getOutputChannels();
			
			// back up the transitions leaving the output channels
			Iterator outputChannelsIter = outputChannels.iterator();
			
			while(outputChannelsIter.hasNext()) {
				WFE_IPin outPin = (WFE_IPin)outputChannelsIter.next();
				
				Iterator transitionsIter = iSWFTHandler.findPinEdges(outPin, true, false).iterator();
				
				while(transitionsIter.hasNext()) {
					WFE_IEdge    edge        = (WFE_IEdge)transitionsIter.next(); 
					WFE_IPin       sourcePin   = iSWFTHandler.getEdgeSource(edge);
					WFE_IPin       targetPin   = iSWFTHandler.getEdgeTarget(edge);
					
					iOldTransitions.add(iSWFTHandler.createDeleteTransitionEdit(edge, sourcePin, targetPin));
				}
			}
			
			iUpdatedWFNode = inNodeToBeUpdated;
		}
		
		public void wfNodeParametersApplied(WFE_TWFNode inWFNode, boolean inCanceled) {
			// A canceled apply, where notifyOK returned false, produces no edit even if the XML
			// differs.
			if(iUpdatedWFNode != null               && 
			   inWFNode       != null               && 
			   iUpdatedWFNode.getID().equals(inWFNode.getID()) &&
			   !inCanceled
			) {
				// an undoable edit is only registered when
				// the parameters of the node really have
				// changed ...
				Element   resources   = new Element("resources");
	            // Serialised the same way as the snapshot, so equal values compare equal.
	            Element   params      = inWFNode.toXML(new WFE_TResourceManager(resources));
				
	            WFE_TWFNode.Parameters newParameters = new WFE_TWFNode.Parameters(params, Collections.singletonList(resources));
				
				if(!iOldParameters.equals(newParameters)) {
					UndoableEdit edit = iSWFTHandler.createChangeParametersEdit(inWFNode, iOldParameters, newParameters, iOldTransitions);
										
					fireUndoableEditEvent(new UndoableEditEvent(inWFNode, edit));
				}
			}
		}

		public void wfNodeListSelectionChanged(WFE_TWFNode inWFNode) {
			if(inWFNode != null) {
				// A null node is skipped, so clearing the list selection leaves the editor
				// selection as it is. validate and repaint make the editor show the new selection.
				iSWFTHandler.setSelectedObjects(Collections.singleton(inWFNode));
				iSWFTHandler.validate();
				iSWFTHandler.repaint();
			}
		}
		
		public BG_TFileInfo[] getSelectedTaskNodeInputs() {
			// Returns null when the handler reports no inputs, an empty array or an error, so
			// model.set never receives an empty array from here.
			BG_TFileInfo[] result = null;
			
			try {
				BG_TFileInfo[] inputs = iSWFTHandler.getSelectedTaskNodeInputs();
				
				if(inputs != null && inputs.length > 0) {
					result = inputs;
				}
			} catch(Throwable ignored) {
				// Errors are printed and swallowed, so loading the card still proceeds without
				// inputs.
				ignored.printStackTrace();
			}
			
			return result;
		}
		public boolean isPersistedTicket(TGFS_TBSTaskNode inTaskNode) {
		    // Used when a task node's card is created, to set the persisted flag of its view
		    // options.
		    return iSWFTHandler.isPersistedTicket(inTaskNode);
		}
		public void selectedTaskNodeUpdated(TGFS_TBSTaskNode inNode) {
			// A newly loaded card may need more height. resize only grows the dialog.
			resize();
		}

		public void selectedWFNodeUpdated(WFE_TWFNode inWFNode, WFE_TAbstractParamPanel inParamPanel) {
			resize();
		}
	}
	
	/**
	 * Menu action that opens the inspector for its owner or closes the open one. The SWFT handler
	 * is fetched from the provider when the action runs, not when it is created.
	 */
	private static class ToggleTicketInspectorAction extends AbstractAction {
		private Window iOwner;
		private TGFS_ISWFTHandlerProvider iSWFTHandlerProvider;
		
		public ToggleTicketInspectorAction(Window inOwner, TGFS_ISWFTHandlerProvider inProvider) {
			iOwner                 = inOwner;
			iSWFTHandlerProvider   = inProvider;
			
			// Starts with the show label. getToggleInspectorAction and the show and close paths
			// swap the label later.
			putValue(NAME, Loc.translate("tgf.bswfedit.ctx.showticinspector"));
		}
		
		// ActionListener
		public void actionPerformed(ActionEvent inEvent) {
			// Looks the inspector up through the static map, so the state is taken from the
			// registry and not from a cached reference.
			TGFS_TSWFTTicketInspector inspector = getSWFTTicketInspector(iOwner);
			
			if(inspector == null) {
				TGFS_TSWFTHandler handler = iSWFTHandlerProvider.getSWFTHandler();
				showSWFTTicketInspector(iOwner, handler);
			} else {
				inspector.close();
			}
		}		
	}

	/**
	 * Static, so one instance per dialog carries no reference to a particular inspector. It finds
	 * the owner from the event source.
	 */
	private static class WindowClosedHandler extends WindowAdapter {
		public void windowClosed(WindowEvent inEvent) {
			Object source = inEvent.getSource();
			
			if(source instanceof TGFS_TSWFTTicketInspector) {
				Window owner = ((TGFS_TSWFTTicketInspector)source).getOwner();
				
				// Removing the entry lets the next showSWFTTicketInspector call build a fresh
				// dialog.
				sOwner2Inspector.remove(owner);
				
				ToggleTicketInspectorAction toggleInspectorAction = getRegisteredToggleInspectorAction(owner);
				
				// and then change the action name again
				if(toggleInspectorAction != null) {
					toggleInspectorAction.putValue(Action.NAME, Loc.translate("tgf.bswfedit.ctx.showticinspector"));
				}
			}
		}
	}
	
	/**
	 * Split panel: a name-sorted, single-select list of nodes on the left and a CardLayout on the
	 * right, with one card per node ID created on first view. Task nodes get their own ticket
	 * model and options panel. Other nodes get a parameter panel from the factory.
	 */
	private static class TicketInspectorPanel extends JPanel implements BG_IFreeable {
		/**
		 * Card name of the empty card shown when no node is selected.
		 */
		private static final String           CARD_NO_SELECTION       = "noSelectionCard";
		/**
		 * Dialog-wide model. Per-node task models copy its mode, job flag, proxy provider, SWFT
		 * model, file types and JP support.
		 */
		private TGFS_TNewTicketModel             iModel                  = null;
		private BG_TListTable                    iWFNodeList             = null;
		private WFNodeListTableModel             iWFNodeListTableModel   = null;
		private JPanel                           iCardPanel              = null;
		private Handler                          iHandler                = null;
		/**
		 * Job folder passed to each task model's set call.
		 */
		private BG_TJFRef                        iJob                    = null;
		/**
		 * Parameter panels keyed by node ID. Each is also added to the card panel under the same
		 * ID, and both stay until BGFree.
		 */
		private HashMap<String,WFE_TAbstractParamPanel> iAvailableWFNodeCards   = new HashMap<String,WFE_TAbstractParamPanel>();
		/**
		 * For each task node ID, a two-element list: index 0 is the node's TGFS_TNewTicketModel
		 * and index 1 its TGFS_TTicketOptionsPanel2. The code that reads it depends on this order.
		 */
		private HashMap<String,ArrayList<Object>>                   iAvailableTaskNodeCards = new HashMap<String,ArrayList<Object>>();
		private WFE_IParamPanelFactory           iParamPanelFactory      = null;
		private WFE_IPrivileges					iPrivileges			= null;
		/**
		 * Backing list for the table model. setWFNodes replaces it with a fresh ArrayList, and
		 * getWFNodes returns a read-only view.
		 */
		private List<WFE_TWFNode>                      iWFNodes                = Collections.emptyList();
		/**
		 * Receives the callbacks. It is null while setSWFTHandler runs and after BGFree, and every
		 * call site checks for that.
		 */
		private Delegate                         iDelegate               = null;
		/**
		 * Insets applied as empty borders around the cards.
		 */
		private Insets                           iSystemInsets           = null;
		private final JButton iSaveAsButton;
		private final JToolBar iToolbar;
		
		TicketInspectorPanel(TGFS_TNewTicketModel inModel, BG_TJFRef inJob, Insets inSystemInsets, JButton inSaveAsButton, JToolBar inToolbar) {
			iModel = inModel;
			iJob   = inJob;
			iSystemInsets = inSystemInsets;
			iSaveAsButton = inSaveAsButton;
			iToolbar = inToolbar;
			// Build reads iModel and iSystemInsets, so both are assigned first.
			Build();
		}
		
		// BG_IFreeable
		public void BGFree() {
			iModel = null;
			
			// Detached first so that no selection event runs during teardown.
			iWFNodeList.getSelectionModel().removeListSelectionListener(iHandler);
			
			for(ArrayList taskNodeComponentList: iAvailableTaskNodeCards.values()) {
				TGFS_TNewTicketModel             taskNodeModel         = (TGFS_TNewTicketModel)taskNodeComponentList.get(0);
				TGFS_TTicketOptionsPanel2        taskNodeOptionsPanel  = (TGFS_TTicketOptionsPanel2)taskNodeComponentList.get(1);
				
				// BG_TFree.BGFree is run on the options panel, then the panel's own BGFree, then
				// the model's BGFree.
				BG_TFree.BGFree(taskNodeOptionsPanel);
				
				taskNodeOptionsPanel.BGFree();
				taskNodeModel.BGFree();
				
				taskNodeComponentList.clear();
			}
			
			iAvailableTaskNodeCards.clear();

			Iterator wfNodeParamPanels = iAvailableWFNodeCards.values().iterator();
			
			while(wfNodeParamPanels.hasNext()) {
				WFE_TAbstractParamPanel paramPanel = (WFE_TAbstractParamPanel)wfNodeParamPanels.next();
				
				// Parameter panels are disposed and not freed, matching their own API.
				paramPanel.dispose();
			}
			
			iAvailableWFNodeCards.clear();
			
			iWFNodes.clear();
		}
		
		private void Build() {
			// node list
			iWFNodeListTableModel = new WFNodeListTableModel();
			iWFNodeList = new BG_TListTable(iWFNodeListTableModel);
			iWFNodeList.setTableHeader(null);
			// Single selection, because one card is shown at a time and Handler applies exactly
			// one previous node.
			iWFNodeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			iWFNodeList.setBorder(BorderFactory.createEmptyBorder());
			// Cells show the node name from WFNodeFormatter and the icon from WFNodeIconProvider.
			iWFNodeList.getColumnModel().getColumn(0).setCellRenderer(new BG_TSourceListTableCellRenderer(new WFNodeFormatter(), new WFNodeIconProvider()));
			iWFNodeList.setRowHeight(iWFNodeList.getPreferredRowHeight());
						
			// Has the list repainted when the window gains or loses focus.
			BG_TRepainter.repaintComponentOnWindowFocusChanges(iWFNodeList);
			
			BG_TScrollPane wfNodeListScrollPane = new BG_TScrollPane(iWFNodeList);
			wfNodeListScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			wfNodeListScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			
			JPanel nodePanel = new JPanel(new BorderLayout());
			nodePanel.add(wfNodeListScrollPane, BorderLayout.CENTER);
			
			// input handler
			iHandler = new Handler();
			
			// standard options panel
			TGFS_TTicketOptionsPanel2 ticketOptionsPanel = new TGFS_TTicketOptionsPanel2(iModel.iMain, (byte) 3);
			// This options panel is bound to the dialog-wide model and is never shown by name.
			ticketOptionsPanel.setBorder(BorderFactory.createEmptyBorder(iSystemInsets.top, iSystemInsets.left, iSystemInsets.top, iSystemInsets.right));
			
			// combine the two components
			iCardPanel = new JPanel(new CardLayout());
			
			JPanel noSelectionCard = new JPanel();
			noSelectionCard.setOpaque(false);
			
			iCardPanel.add(noSelectionCard, CARD_NO_SELECTION);
			// CardLayout sizes the panel to the largest card, so this hidden card makes room for a
			// ticket options panel before any node has been selected.
			iCardPanel.add(ticketOptionsPanel, "<sizer>");
			iCardPanel.setBorder(BG_TBorderFactory.createTitledBorder((String)null));
			iCardPanel.setOpaque(false);
						
			JPanel rightPanel = new JPanel(new BorderLayout()) {
				// Minimum and preferred widths of 10 keep the card contents from deciding the
				// split pane's width, while heights still come from the contents.
				public Dimension getMinimumSize() {
					return new Dimension(10, super.getMinimumSize().height);
				}
				
				public Dimension getPreferredSize() {
					return new Dimension(10, super.getPreferredSize().height);
				}
				
				public Dimension getMaximumSize() {
					return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
				}
			};
			rightPanel.setOpaque(false);
			rightPanel.add(iCardPanel, BorderLayout.CENTER);
			
			JSplitPane mainPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, nodePanel, rightPanel);
			mainPane.setBorder(BorderFactory.createEmptyBorder());
			mainPane.setContinuousLayout(true);
			
			if(BG_TSystem.MAC_OS_X) {
				// On macOS the divider is given zero width. The node panel's border then aligns
				// the list with the titled border: for example, a top inset of 20 gives 17, and
				// insets under 3 give 0. A 10-pixel right gap stays.
				mainPane.setUI(new BG_TZeroWidthSplitPaneUI());
				mainPane.setDividerSize(0);
				
				Insets borderInsets = iCardPanel.getInsets();
				nodePanel.setBorder(BorderFactory.createEmptyBorder(Math.max(borderInsets.top - 3, 0), 0, Math.max(borderInsets.bottom - 3, 0), 10));
			}
			
			// The list column starts 200 pixels wide.
			mainPane.setDividerLocation(200);
			
			setLayout(new BorderLayout());
			add(mainPane, BorderLayout.CENTER);
		}
		
		public void setWFNodes(WFE_TWFNode[] inWFNodes, boolean inSort) {
			// The selection listener is detached while data changes, so the selection reset caused
			// by fireTableDataChanged does not apply or load anything.
			iWFNodeList.getSelectionModel().removeListSelectionListener(iHandler);
			
			iWFNodes = new ArrayList<WFE_TWFNode>(Arrays.asList(inWFNodes)) ;
			
			if(inSort) {
				// Sorted by name with the default locale's Collator, so names follow the locale's
				// ordering rules and not raw character codes.
				Collections.sort(iWFNodes, new WFNodeComparator());
			}
			
			iWFNodeListTableModel.fireTableDataChanged();
			
			iWFNodeList.getSelectionModel().addListSelectionListener(iHandler);
		}
		
		public List<WFE_TWFNode> getWFNodes() {
			return Collections.unmodifiableList(iWFNodes);
		}
		
		public void setSelectedWFNode(WFE_TWFNode inSelectedWFNode) {
			// Selecting from code runs without Handler. Afterwards iWFNodeToPersist marks this
			// node as the one whose edits are applied on the next user change.
			iWFNodeList.getSelectionModel().removeListSelectionListener(iHandler);
			// getRowIndexOf returns -1 for null or for a node that is not listed.
			int selectedIndex = iWFNodeListTableModel.getRowIndexOf(inSelectedWFNode);
			iWFNodeList.getSelectionModel().setSelectionInterval(selectedIndex, selectedIndex);
			updateSelectedWFNode(inSelectedWFNode);
			iHandler.iWFNodeToPersist = inSelectedWFNode;
			iWFNodeList.getSelectionModel().addListSelectionListener(iHandler);
		}
		
		public WFE_TWFNode getSelectedWFNode() {
			// The bounds check returns null instead of failing when the table's selected row is
			// outside the current list.
			int selectedRow = iWFNodeList.getSelectedRow();
			WFE_TWFNode result = null;
			
			if(selectedRow >= 0 && selectedRow < iWFNodeListTableModel.getRowCount()) {
				result = (WFE_TWFNode)iWFNodeListTableModel.getValueAt(selectedRow, 0);
			}
			
			return result;
		}
		
		TGFS_TMain getMainOfSelectedNode() {
			TGFS_TMain result = null;
			WFE_TWFNode selectedNode = getSelectedWFNode();
			
			// Non-task nodes have no ticket model and yield null. The card list for the node's ID
			// is read at index 0, the model.
			if(selectedNode instanceof TGFS_TBSTaskNode) {
				ArrayList components = (ArrayList)iAvailableTaskNodeCards.get(selectedNode.getID());
				TGFS_TNewTicketModel model = (TGFS_TNewTicketModel)components.get(0);
				result = model.iMain;
			}
			
			return result;
		}

		public WFE_IParamPanelFactory getParamPanelFactory() {
            return iParamPanelFactory;
        }

        public void setParamPanelFactory(WFE_IParamPanelFactory paramPanelFactory) {
            iParamPanelFactory = paramPanelFactory;
        }
        
        public WFE_IPrivileges getPrivileges() {
        	return iPrivileges;
        }

        public void setPrivileges(WFE_IPrivileges inPrivileges) {
        	iPrivileges = inPrivileges;
        }

        public void setDelegate(Delegate inDelegate) {
			iDelegate = inDelegate;
		}
		
		public boolean applySelectedWFNodeParams() {
			// A null selection counts as success, so the dialog can close with nothing selected.
			return result2WFNode(getSelectedWFNode());
		}
		
		private void updateSelectedWFNode(WFE_TWFNode inWFNodeToShow) {
			// Chooses between three cases: no node, which shows the empty card; a task node, which
			// shows its ticket card; any other node, which shows its parameter panel card.
			if(inWFNodeToShow == null) {
				// no selection: show the empty card and disable the Save As button
				((CardLayout)iCardPanel.getLayout()).show(iCardPanel, CARD_NO_SELECTION);
				iSaveAsButton.setEnabled(false);
				iToolbar.setVisible(false);
			} else if(inWFNodeToShow instanceof TGFS_TBSTaskNode) {
				if(iDelegate != null) {
					// Called before the card reads the node, so the undo snapshot holds the values
					// from before editing.
					iDelegate.selectedTaskNodeWillBeUpdated((TGFS_TBSTaskNode)inWFNodeToShow);
				}

				// check whether or not there is already
				// a card available for this workflow node
				ArrayList            taskNodeComponentList  = (ArrayList)iAvailableTaskNodeCards.get(inWFNodeToShow.getID());
				
				// create the components if they are not available yet
				if(taskNodeComponentList == null) {
					// create a new component combination for this ticket
					// and all its related objects
					TGFS_TNewTicketModel             taskNodeModel               = new TGFS_TNewTicketModel(iModel.GetMode(), iModel.IsJobEnabled(), iModel.iMain.GetProxyProvider());
					
					taskNodeModel.setSWFTModel(iModel.iMain.getSWFTModel());
					TGFS_TViewOptionsModel viewOptions = new TGFS_TViewOptionsModel();
					// Each node gets its own view options, because the persisted and
					// referenced-ticket flags depend on the node.
					viewOptions.setOutputContextChangesAllowed(iPrivileges.areWorkflowStructureChangesAllowed());
					if(iDelegate!=null)
					    viewOptions.setPersistedTicket(iDelegate.isPersistedTicket((TGFS_TBSTaskNode)inWFNodeToShow));
					viewOptions.setReferencedTicket(((TGFS_TBSTaskNode)inWFNodeToShow).hasReferencedTicketSpec());
					taskNodeModel.setViewOptionsModel(viewOptions);
					taskNodeModel.SetFileTypes(iModel.getFileTypes());
					
					taskNodeModel.iMain.getTicketJPModel().SetJPSupported(iModel.iMain.getTicketJPModel().IsJPSupported());
					
					TGFS_TTicketOptionsPanel2        taskNodeOptionsPanel        = new TGFS_TTicketOptionsPanel2(taskNodeModel.iMain, (byte) 3);

					taskNodeOptionsPanel.setBorder(BorderFactory.createEmptyBorder(iSystemInsets.top, iSystemInsets.left, iSystemInsets.top, iSystemInsets.right));
					
					taskNodeComponentList = new ArrayList<Object>(2);
					taskNodeComponentList.add(taskNodeModel);
					taskNodeComponentList.add(taskNodeOptionsPanel);

					// The card name is the node ID, so later show calls can find it.
					iCardPanel.add(taskNodeOptionsPanel, inWFNodeToShow.getID());
					iAvailableTaskNodeCards.put(inWFNodeToShow.getID(), taskNodeComponentList);
					
					// Runs after the panel is in the card container and its model is fully
					// configured.
					taskNodeOptionsPanel.PostInitialization();
				}

				// update its contents	
				AT_TTicket ticket = ((TGFS_TBSTaskNode)inWFNodeToShow).getTicket();
				
				TGFS_TNewTicketModel model = (TGFS_TNewTicketModel)taskNodeComponentList.get(0);
				
				BG_TFileInfo[] taskNodeInputs = null; 
				
				if(iDelegate != null) {
					taskNodeInputs = iDelegate.getSelectedTaskNodeInputs();
				}
				
				// The card is reloaded from the node's current ticket on every selection, so
				// updates from the editor appear when the node is reselected.
				model.set(iJob,ticket, inWFNodeToShow.getName(), taskNodeInputs);
		                
				// Enable the Save As... button in the Inspector's toolbar 
                // for workflow nodes that contain tickets.
				iSaveAsButton.setAction(model.GetAction("SA"));
				iSaveAsButton.setEnabled(true);
				iToolbar.setVisible(true);
				
				// and also activate the appropriate panel
				((CardLayout)iCardPanel.getLayout()).show(iCardPanel, inWFNodeToShow.getID());
				
				if(iDelegate != null) {
					// After the card is visible, the delegate grows the dialog if the card needs
					// more height.
					iDelegate.selectedTaskNodeUpdated((TGFS_TBSTaskNode)inWFNodeToShow);
				}	
			} else {
				// check whether or not there is already
				// a card available for this workflow node
				WFE_TAbstractParamPanel wfNodeParamPanel = iAvailableWFNodeCards.get(inWFNodeToShow.getID());
				
				// create the panel if it is not available yet
				if(wfNodeParamPanel == null && inWFNodeToShow.getParamPanelClassName() != null) {

					wfNodeParamPanel = iParamPanelFactory.createParamPanel(inWFNodeToShow);
					
					if(wfNodeParamPanel != null) {
						wfNodeParamPanel.setOpaque(false);
						iCardPanel.add(wfNodeParamPanel, inWFNodeToShow.getID());
						iAvailableWFNodeCards.put(inWFNodeToShow.getID(), wfNodeParamPanel);
					}
				}

				// update its contents and then activate it
				if(wfNodeParamPanel != null) {
					if(iDelegate != null) {
						// The snapshot is taken before setWFNode loads the node into the panel, so
						// it holds the values from before editing.
						iDelegate.selectedWFNodeWillBeUpdated(inWFNodeToShow, wfNodeParamPanel);
					}
					
					// Disable the Save As... button in the Inspector's toolbar 
                    // for workflow nodes that don't contain tickets
					iSaveAsButton.setEnabled(false);
					iToolbar.setVisible(false);
					
					wfNodeParamPanel.setWFNode(inWFNodeToShow);
					wfNodeParamPanel.setPrivileges(iPrivileges);
					Insets insets;
					if(wfNodeParamPanel.useSystemInsets())
					    insets = iSystemInsets;
					else
					    insets = new Insets(0,0,0,0);
				    wfNodeParamPanel.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.top, insets.right));
					((CardLayout)iCardPanel.getLayout()).show(iCardPanel, inWFNodeToShow.getID());
					
					if(iDelegate != null) {
						iDelegate.selectedWFNodeUpdated(inWFNodeToShow, wfNodeParamPanel);
					}
				}
			}
		}
		
		/**
		 * Writes the card's values back into the node. It returns false only when a parameter
		 * panel's notifyOK rejects them, which Handler and cancel use to keep the node selected.
		 */
		private boolean result2WFNode(WFE_TWFNode inWFNode) {
			if(inWFNode == null) {
				return true;
			}
			boolean ok = true;
			
			if(inWFNode instanceof TGFS_TBSTaskNode) {
				ArrayList            taskNodeComponentList  = (ArrayList)iAvailableTaskNodeCards.get(inWFNode.getID());
				
				if(taskNodeComponentList != null) {
					TGFS_TNewTicketModel             taskNodeModel               = (TGFS_TNewTicketModel)taskNodeComponentList.get(0);
					
					try {
						// The ticket is saved and read back from the node's own model. If
						// GetResult is null, the node is left as it was.
						taskNodeModel.iMain.SaveCurrentTicket(null, true, null);
						AT_TTicket ticket = taskNodeModel.GetResult();
						
						// The ticket is set on the node, and the ticketEdited client property is
						// set so other code can see the node was edited here.
						if(ticket != null) {
							((TGFS_TBSTaskNode)inWFNode).setTicket(ticket, false, true);
							((TGFS_TBSTaskNode)inWFNode).putClientProperty("ticketEdited", Boolean.TRUE);

							if(iDelegate != null) {
								iDelegate.taskNodeParametersApplied((TGFS_TBSTaskNode)inWFNode);
							}
						}
					} catch(Exception ignored) {
						ignored.printStackTrace();
					}
				}
			} else {
				WFE_TAbstractParamPanel wfNodeParamPanel = iAvailableWFNodeCards.get(inWFNode.getID());
				
				if(wfNodeParamPanel != null) {
					// notifyOK reports whether the panel accepted and stored its values. A false
					// result is passed on as canceled, so no undo edit is produced.
					ok = wfNodeParamPanel.notifyOK();

					if(iDelegate != null) {
						iDelegate.wfNodeParametersApplied(inWFNode, !ok);
					}
				}
			}
			
			return ok;
		}
		
		/**
		 * Selection listener that applies the previously shown node before showing the newly
		 * selected one.
		 */
		private class Handler implements ListSelectionListener {
			/**
			 * Node whose card is shown and whose edits are still to be applied.
			 */
			private WFE_TWFNode iWFNodeToPersist = null;
			/**
			 * Set while this listener reselects the old row itself, so that change does not run
			 * the logic again.
			 */
			private boolean iPreventRecursion = false;
			
			public void valueChanged(ListSelectionEvent e) {
				// Only the final event of a selection gesture is handled, and the listener's own
				// reselect is skipped.
				if(!e.getValueIsAdjusting() && !iPreventRecursion) {
					boolean success = true;
										

					if(iWFNodeToPersist != null) {						
						success = result2WFNode(iWFNodeToPersist);
					}
	
					// Example: node A has invalid input and the user clicks B. result2WFNode(A)
					// returns false, so A's row is selected again and B's card is not loaded.
					if(success) {
						WFE_TWFNode nodeToShow = null;
						int selectedRow = iWFNodeList.getSelectedRow();
						
						if(selectedRow >= 0) {
							nodeToShow = (WFE_TWFNode)iWFNodeListTableModel.getValueAt(selectedRow, 0);
						} 
						
						// The editor selection follows the list. For an empty selection,
						// nodeToShow is null and the editor is left as it is.
						if(iDelegate != null) {
							iDelegate.wfNodeListSelectionChanged(nodeToShow);
						}
	
						updateSelectedWFNode(nodeToShow);
						iWFNodeToPersist = nodeToShow;
					} else {
						// Finds the old node's current row. Reselecting it with the guard set
						// leaves the card of the node being fixed in view.
						int selectedIndex = iWFNodeListTableModel.getRowIndexOf(iWFNodeToPersist);
						iPreventRecursion = true;
						
						// re-select the node that was to be persisted when
						// an error occured ...
						iWFNodeList.getSelectionModel().setSelectionInterval(selectedIndex, selectedIndex);
						iPreventRecursion = false;
					}							
				}
			}
		}
		
		private class WFNodeComparator implements Comparator<WFE_TWFNode> {
			/**
			 * Uses the default locale's Collator, so names sort by that locale's rules.
			 */
			private Collator iDelegate = Collator.getInstance();
			
			public int compare(WFE_TWFNode inNode1, WFE_TWFNode inNode2) {
				String name1 = inNode1.getName();
				String name2 = inNode2.getName();
				
				return iDelegate.compare(name1, name2);
			}
		}
		
		/**
		 * A single column backed by iWFNodes. Row i is the node at index i.
		 */
		private class WFNodeListTableModel extends AbstractTableModel {
			public int getRowCount() {
				return iWFNodes.size();
			}
			
			public int getColumnCount() {
				return 1;
			}
			
			public Object getValueAt(int inRowIndex, int inColumnIndex) {
				return iWFNodes.get(inRowIndex);
			}
			
			public int getRowIndexOf(Object inObject) {
				// Matches by equals. The result is -1 for null or for a node that is not listed.
				return iWFNodes.indexOf(inObject);
			}
		}
		
		private static class WFNodeFormatter implements BG_IFormatter<WFE_TWFNode> {
			public String getString(WFE_TWFNode inObject) {
				// An empty cell is shown for null.
				return inObject == null ? "" : inObject.getName();
			}
		}
		
		private static class WFNodeIconProvider implements BG_IIconProvider<WFE_TWFNode> {
			/**
			 * A blank, transparent 20 by 20 ARGB image shared by every provider instance and
			 * returned by getPrototypeIcon.
			 */
			private final static ImageIcon mPrototypeImage = new ImageIcon(new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB));
			
			public ImageIcon getIcon(WFE_TWFNode inNode) {
				ImageIcon icon = null;
				
				if(inNode instanceof TGFS_TBSTaskNode) {
					// Task nodes supply their own small image. Other nodes use the small icon of
					// the application registered for their type, and the result is null when no
					// application is registered.
					icon = ((TGFS_TBSTaskNode)inNode).getSmallImage();
				} else if(inNode != null) {
					WFE_TApplication app = WFE_TApplicationHandler.getApplication(inNode.getType());
					
					if(app != null) {
						icon = app.getSmallIcon();
					}
				}
				
				return icon;
			}
			
			public ImageIcon getPrototypeIcon() {
				return mPrototypeImage;
			}			
		}

	/**
	 * Callbacks from the panel to the dialog. The WillBeUpdated calls come before a card loads a
	 * node, the Updated calls after the card is shown, and the ParametersApplied calls after
	 * result2WFNode has written values back.
	 */
	interface Delegate 
		{
		public void selectedTaskNodeWillBeUpdated(TGFS_TBSTaskNode inNodeToBeUpdated);
		
		public void selectedTaskNodeUpdated(TGFS_TBSTaskNode inNode);
		
		public void taskNodeParametersApplied(TGFS_TBSTaskNode inNode);

		public void selectedWFNodeWillBeUpdated(WFE_TWFNode inNodeToBeUpdated, WFE_TAbstractParamPanel inParamPanel);
		
		public void selectedWFNodeUpdated(WFE_TWFNode inWFNode, WFE_TAbstractParamPanel inParamPanel);
		
		public void wfNodeParametersApplied(WFE_TWFNode inWFNode, boolean inCanceled);
		
		public void wfNodeListSelectionChanged(WFE_TWFNode inWFNode);

		public BG_TFileInfo[] getSelectedTaskNodeInputs();
		
		public boolean isPersistedTicket(TGFS_TBSTaskNode inTaskNode);
	}		
}
}
