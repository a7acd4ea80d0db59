/*
 * Keeps a workflow editor scene of nodes and transitions in step with a textual process definition
 * and with the user's edits. Node, transition and parameter changes go through add and remove
 * methods that update the scene, tell the registered listeners and, for user operations, post an
 * undoable edit, which also sets the dirty flag. getWorkflowDefinitionDocument writes the
 * definition, and setWorkflowDefinition reads it back after clearing the scene; copySelection and
 * paste use the same node elements under a fragment root. Running-workflow feedback lives in maps
 * keyed by token ID, token, output and pin, which FeedbackWidget reads and clearFeedback empties
 * together. Canvas interaction comes from provider classes wired in the constructor and from Swing
 * actions looked up by key.
 */
package com.dorviza.wf.editor2;

import com.dorviza.wf.editor2.loc.WFE_IImageProvider;
import com.dorviza.wf.editor2.loc.WFE_ILocalizer;
import com.dorviza.wf.editor2.loc.WFE_TLoc;
import com.dorviza.wf.editor2.model.WFE_IContextAction;
import com.dorviza.wf.editor2.model.WFE_IEdge;
import com.dorviza.wf.editor2.model.WFE_INode;
import com.dorviza.wf.editor2.model.WFE_IOutput;
import com.dorviza.wf.editor2.model.WFE_IPin;
import com.dorviza.wf.editor2.model.WFE_TChannel;
import com.dorviza.wf.editor2.model.WFE_TEnd;
import com.dorviza.wf.editor2.model.WFE_TFeedback;
import com.dorviza.wf.editor2.model.WFE_TInputChannel;
import com.dorviza.wf.editor2.model.WFE_TOperation;
import com.dorviza.wf.editor2.model.WFE_TOutput;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;
import com.dorviza.wf.editor2.model.WFE_TToken;
import com.dorviza.wf.editor2.model.WFE_TTransition;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.editor2.param.WFE_IParamPanelFactory;
import com.dorviza.wf.editor2.param.WFE_TAbstractParamPanel;
import com.dorviza.wf.editor2.param.WFE_TParamDialog;
import com.dorviza.wf.editor2.privileges.WFE_IPrivileges;
import com.dorviza.wf.editor2.widget.WFE_TWFNodeWidget;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.netbeans.api.visual.action.AcceptProvider;
import org.netbeans.api.visual.action.ActionFactory;
import org.netbeans.api.visual.action.ConnectProvider;
import org.netbeans.api.visual.action.ConnectorState;
import org.netbeans.api.visual.action.EditProvider;
import org.netbeans.api.visual.action.MoveProvider;
import org.netbeans.api.visual.action.RectangularSelectProvider;
import org.netbeans.api.visual.action.SelectProvider;
import org.netbeans.api.visual.action.TextFieldInplaceEditor;
import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.border.BorderFactory;
import org.netbeans.api.visual.layout.LayoutFactory;
import org.netbeans.api.visual.widget.LabelWidget;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

/**
 * The workflow editor: a scene of workflow nodes (WFE_TWFNode) whose channels are the pins, and
 * transitions (WFE_TTransition) between output and input channels. It adds nodes made by its node
 * factory (from a drop, a paste or a definition being loaded), lets the user connect, move,
 * select, delete, copy and edit nodes (with the panels of its parameter panel factory), keeps the
 * edits undoable, and reads and writes the workflow definition:
 *
 * <pre>
 * &lt;process-definition flavour="..."&gt;
 *   &lt;start-state name="ID"&gt;&lt;transition name="IDOK/1" channel="OK" to="ID2"/&gt;&lt;/start-state&gt;
 *   &lt;node name="ID2"&gt;&lt;action class="type"&gt;...&lt;/action&gt;&lt;transition .../&gt;&lt;/node&gt;
 *   &lt;end-state name="ID3" outctxt="ID3" type="end-state"/&gt;
 *   &lt;end-state implicit="1" name="errorcontinue_implicit" .../&gt;
 *   &lt;resources&gt;&lt;resource id="..."&gt;...&lt;/resource&gt;&lt;/resources&gt;
 *   &lt;layout&gt;&lt;wfelement name="ID"&gt;&lt;preflocx/&gt;&lt;preflocy/&gt;&lt;label/&gt;&lt;/wfelement&gt;
 *     &lt;stickynote x="" y=""&gt;text&lt;/stickynote&gt;&lt;/layout&gt;
 * &lt;/process-definition&gt;
 * </pre>
 *
 * A transition's name is the source node's ID, the channel ID, "/" and a number. Error outputs
 * that nothing is connected to are written as transitions to the implicit error end.
 *
 * While a workflow runs, the handler shows its feedback: the tokens that reached a channel with
 * their outputs, and the operations running there.
 */
public class WFE_TWorkflowHandler extends WFE_TScene
{
	/**
	 * Name under which setDirty reports the old and new dirty flag through the inherited
	 * firePropertyChange.
	 */
	public static final String PROPNAME_DIRTY = "WFHandler/Dirty";
	/**
	 * Fired by setSelectedObjects only when the set of tokens whose outputs are selected differs
	 * before and after a selection change.
	 */
	public static final String PROPNAME_TOKEN_SELECTION = "WFHandler/TokenSelection";

	/**
	 * Keys into iActions; the getters below look actions up by these keys, so an action replaced
	 * with putAction is what the getters return afterwards.
	 */
	public static final String ACTION_CUT = "WFHandler/Cut";
	public static final String ACTION_COPY = "WFHandler/Copy";
	public static final String ACTION_PASTE = "WFHandler/Paste";
	public static final String ACTION_DELETE = "WFHandler/Delete";
	public static final String ACTION_ADD_STICKY_NOTE = "WFHandler/AddStickyNote";

	/**
	 * Fixed ID of the implicit error end; createUniqueID skips it so no scene node can take it,
	 * and unconnected error outputs are written as transitions to it.
	 */
	private static final String IMPLICIT_END_ID = "errorcontinue_implicit";
	/**
	 * Root element of copySelection's fragment; paste ignores text with any other root, so plain
	 * clipboard text adds nothing.
	 */
	private static final String FRAGMENT_ROOT = "wfe-fragment";
	/**
	 * Pixels added to x and y of each pasted node: a node copied at (100, 40) is pasted at (132,
	 * 72), beside the original.
	 */
	private static final int PASTE_OFFSET = 32;

	/** Privileges when none are set: everything may be changed. */
	private static final WFE_IPrivileges ALL_PRIVILEGES = new WFE_IPrivileges()
	{
		public boolean areWorkflowStructureChangesAllowed()
		{
			return true;
		}

		public boolean areParameterChangedAllowed()
		{
			return true;
		}
	};

	/**
	 * Null until set; while null, drops and pastes add nothing, isDragAcceptable refuses, loading
	 * skips every node and no implicit end is made.
	 */
	private WFE_IWFNodeFactory iWFNodeFactory;
	/**
	 * handleEditNode does nothing when this is null or when it makes no panel for a node.
	 */
	private WFE_IParamPanelFactory iParamPanelFactory = new WFE_TDefaultParamPanelFactory();
	/**
	 * Null means everything is allowed; read it through getPrivileges, which supplies
	 * ALL_PRIVILEGES in that case.
	 */
	private WFE_IPrivileges iPrivileges;
	/**
	 * Default options keep the operation queue expanded; FeedbackWidget.refresh reads the current
	 * options on every rebuild.
	 */
	private WFE_IViewOptions iViewOptions = new WFE_IViewOptions()
	{
		public boolean isOperationQueueCollapsed()
		{
			return false;
		}
	};

	private HashMap<String, Action> iActions = new HashMap<String, Action>();
	/**
	 * addContextAction refuses duplicates; getContextActions hands out a copy in insertion order.
	 */
	private ArrayList<WFE_IContextAction> iContextActions = new ArrayList<WFE_IContextAction>();
	/**
	 * One list holds node, transition and undo listeners, told apart by listener class.
	 */
	private EventListenerList iListeners = new EventListenerList();
	/**
	 * Windows that callers register per node; the handler only stores them here, while
	 * handleEditNode opens its own modal dialog.
	 */
	private HashMap<WFE_TWFNode, Window> iParamWindows = new HashMap<WFE_TWFNode, Window>();

	/**
	 * Made lazily by getImplicitEnd and reset to null by loadDefinition; it is not put on the
	 * scene here, only written to and read from the definition.
	 */
	private WFE_TWFNode iImplicitEnd;
	/**
	 * Set by every posted edit, by moves, layout actions and parameter updates; set back to false
	 * by loadDefinition or by a caller through setDirty.
	 */
	private boolean iDirty = false;
	/**
	 * Read only by NodeMoveProvider.setNewLocation; locations set by loading, pasting or code are
	 * not snapped.
	 */
	private boolean iSnapToGrid = false;
	private boolean iStickyNotesVisible = true;
	/**
	 * Flavour attribute of the last loaded definition; getWorkflowDefinitionDocument takes the
	 * flavour to write as a parameter instead.
	 */
	private String iFlavour;

	/**
	 * Notes are plain label widgets on the main layer, not scene objects; this list is the only
	 * record of them for saving, hiding and clearing.
	 */
	private ArrayList<LabelWidget> iStickyNotes = new ArrayList<LabelWidget>();

	// Feedback of a running workflow
	private LinkedHashMap<String, WFE_TToken> iTokens = new LinkedHashMap<String, WFE_TToken>();
	/**
	 * Channel each token reached, filled by addToken; addOutput finds the widget to refresh
	 * through it.
	 */
	private HashMap<WFE_TToken, WFE_IPin> iTokenPins = new HashMap<WFE_TToken, WFE_IPin>();
	/**
	 * Token carrying each output; filled by addOutput and also by FeedbackWidget.refresh for every
	 * output it shows, and read by getHighlightedTokens.
	 */
	private HashMap<WFE_IOutput, WFE_TToken> iOutputTokens = new HashMap<WFE_IOutput, WFE_TToken>();
	/**
	 * Feedback per channel in the order added; a second addFeedback for the same channel replaces
	 * the first.
	 */
	private LinkedHashMap<WFE_IPin, WFE_TFeedback> iPinFeedbacks = new LinkedHashMap<WFE_IPin, WFE_TFeedback>();
	/**
	 * At most one widget per channel; addFeedback disposes the old one before making the new one.
	 */
	private HashMap<WFE_IPin, FeedbackWidget> iFeedbackWidgets = new HashMap<WFE_IPin, FeedbackWidget>();

	/**
	 * Shared action instances: addNode attaches the first three to every node widget,
	 * attachPinActions attaches the connect action, and FeedbackWidget reuses the select action on
	 * its labels.
	 */
	private WidgetAction iSelectAction;
	private WidgetAction iMoveAction;
	private WidgetAction iEditAction;
	private WidgetAction iConnectAction;

	public WFE_TWorkflowHandler(WFE_TDefaultWidgetFactory aWidgetFactory)
	{
		super(aWidgetFactory);

		// The widget actions are made first because addNode and attachPinActions attach these
		// fields to every widget they handle.
		iSelectAction = ActionFactory.createSelectAction(new NodeSelectProvider());
		// NodeMoveProvider applies each new location, so the whole selection moves with the
		// dragged widget.
		iMoveAction = ActionFactory.createMoveAction(null, new NodeMoveProvider());
		iEditAction = ActionFactory.createEditAction(new EditProvider()
		{
			public void edit(Widget aWidget)
			{
				Object object = findObject(aWidget);
				if (object instanceof WFE_TWFNode)
					editNode((WFE_TWFNode) object);
			}
		});
		// Connections are drawn on the interaction layer and finished through
		// TransitionConnectProvider, which checks canConnect.
		iConnectAction = ActionFactory.createConnectAction(getInteractionLayer(), new TransitionConnectProvider());

		// Dragging on empty scene space selects the nodes whose widgets the rectangle touches.
		getActions().addAction(ActionFactory.createRectangularSelectAction(ActionFactory.createDefaultRectangularSelectDecorator(this),
			getInteractionLayer(), new NodeRectangularSelectProvider()));
		getActions().addAction(ActionFactory.createAcceptAction(new DropProvider()));
		// When a drag leaves the scene, notifyDragExit is told; returning REJECTED leaves the
		// event to other actions.
		getActions().addAction(new WidgetAction.Adapter()
		{
			public State dragExit(Widget aWidget, WidgetDropTargetEvent aEvent)
			{
				notifyDragExit();
				return State.REJECTED;
			}
		});

		putAction(ACTION_CUT, new CutAction());
		putAction(ACTION_COPY, new CopyAction());
		putAction(ACTION_PASTE, new PasteAction());
		putAction(ACTION_DELETE, new DeleteAction());
		putAction(ACTION_ADD_STICKY_NOTE, new AddStickyNoteAction());
		// These keys have no public constant; the getters below use the same literal strings, so
		// both must match.
		putAction("WFHandler/DistributeHorizontally", new DistributeAction(true));
		putAction("WFHandler/DistributeVertically", new DistributeAction(false));
		putAction("WFHandler/AlignLeft", new AlignAction(AlignAction.LEFT));
		putAction("WFHandler/AlignRight", new AlignAction(AlignAction.RIGHT));
		putAction("WFHandler/AlignTop", new AlignAction(AlignAction.TOP));
		putAction("WFHandler/AlignBottom", new AlignAction(AlignAction.BOTTOM));
		putAction("WFHandler/ShowTransitions", new TransitionsVisibleAction(true));
		putAction("WFHandler/HideTransitions", new TransitionsVisibleAction(false));
	}

	// --- application wide settings -------------------------------------------------------------

	public static void setLocalizer(WFE_ILocalizer aLocalizer)
	{
		// The localizer is static, shared by every handler; actions already made keep the names
		// they were translated with in their constructors.
		WFE_TLoc.setLocalizer(aLocalizer);
	}

	public static void setImageProvider(WFE_IImageProvider aImageProvider)
	{
		WFE_TLoc.setImageProvider(aImageProvider);
	}

	// --- factories, privileges, options -------------------------------------------------------

	public WFE_IWFNodeFactory getWFNodeFactory()
	{
		return iWFNodeFactory;
	}

	public void setWFNodeFactory(WFE_IWFNodeFactory aFactory)
	{
		iWFNodeFactory = aFactory;
	}

	public WFE_IParamPanelFactory getParamPanelFactory()
	{
		return iParamPanelFactory;
	}

	public void setParamPanelFactory(WFE_IParamPanelFactory aFactory)
	{
		iParamPanelFactory = aFactory;
	}

	/**
	 * @return the privileges set, or privileges allowing everything when none are set
	 */
	public WFE_IPrivileges getPrivileges()
	{
		return iPrivileges != null ? iPrivileges : ALL_PRIVILEGES;
	}

	public void setPrivileges(WFE_IPrivileges aPrivileges)
	{
		iPrivileges = aPrivileges;
	}

	public WFE_IViewOptions getViewOptions()
	{
		return iViewOptions;
	}

	public void setViewOptions(WFE_IViewOptions aViewOptions)
	{
		iViewOptions = aViewOptions;
		// Each feedback widget rebuilds its labels so a changed collapsed-queue option shows at
		// once.
		for (FeedbackWidget widget : iFeedbackWidgets.values())
			widget.refresh();
		validate();
	}

	public boolean isSnapToGridEnabled()
	{
		return iSnapToGrid;
	}

	public void setSnapToGridEnabled(boolean aEnabled)
	{
		// Affects only later drags; nodes already placed stay where they are.
		iSnapToGrid = aEnabled;
	}

	public boolean isGridVisible()
	{
		return getGridWidget().isVisible();
	}

	public void setGridVisible(boolean aVisible)
	{
		getGridWidget().setVisible(aVisible);
		validate();
	}

	public boolean areStickyNotesVisible()
	{
		return iStickyNotesVisible;
	}

	public void setStickyNotesVisible(boolean aVisible)
	{
		iStickyNotesVisible = aVisible;
		// Hidden notes keep their text and position and are still saved by
		// getWorkflowDefinitionDocument.
		for (LabelWidget note : iStickyNotes)
			note.setVisible(aVisible);
		validate();
	}

	public boolean isDirty()
	{
		return iDirty;
	}

	public void setDirty(boolean aDirty)
	{
		boolean old = iDirty;
		iDirty = aDirty;
		// Every posted edit ends here through fireUndoableEditEvent, so the flag turns true on any
		// undoable change.
		firePropertyChange(PROPNAME_DIRTY, old, aDirty);
	}

	// --- actions ------------------------------------------------------------------------------

	public void putAction(String aKey, Action aAction)
	{
		// Replaces any action under the same key; createView puts the delete action into the
		// view's action map when the view is made, so a delete action put later reaches only views
		// made afterwards.
		iActions.put(aKey, aAction);
	}

	public Action getAction(String aKey)
	{
		return iActions.get(aKey);
	}

	public Action getCutAction()
	{
		return getAction(ACTION_CUT);
	}

	public Action getCopyAction()
	{
		return getAction(ACTION_COPY);
	}

	public Action getPasteAction()
	{
		return getAction(ACTION_PASTE);
	}

	public Action getDeleteAction()
	{
		return getAction(ACTION_DELETE);
	}

	public Action getHorizontalDistributeSpaceAction()
	{
		return getAction("WFHandler/DistributeHorizontally");
	}

	public Action getVerticalDistributeSpaceAction()
	{
		return getAction("WFHandler/DistributeVertically");
	}

	public Action getHorizontalAlignLeftAction()
	{
		return getAction("WFHandler/AlignLeft");
	}

	public Action getHorizontalAlignRightAction()
	{
		return getAction("WFHandler/AlignRight");
	}

	public Action getVerticalAlignTopAction()
	{
		return getAction("WFHandler/AlignTop");
	}

	public Action getVerticalAlignBottomAction()
	{
		return getAction("WFHandler/AlignBottom");
	}

	public Action getShowTransitionsAction()
	{
		return getAction("WFHandler/ShowTransitions");
	}

	public Action getHideTransitionsAction()
	{
		return getAction("WFHandler/HideTransitions");
	}

	/**
	 * Adds an action that nodes offer in their context menu.
	 */
	public void addContextAction(WFE_IContextAction aAction)
	{
		// Compared with equals, so the same action added twice is offered once.
		if (!iContextActions.contains(aAction))
			iContextActions.add(aAction);
	}

	public WFE_IContextAction[] getContextActions()
	{
		// A fresh array, so callers may change it without touching the list.
		return iContextActions.toArray(new WFE_IContextAction[iContextActions.size()]);
	}

	// --- view ---------------------------------------------------------------------------------

	/**
	 * Makes the Swing component showing the scene, with the delete key bound to the delete action
	 * and a transfer handler that pastes copied nodes.
	 */
	@Override
	public JComponent createView()
	{
		JComponent view = super.createView();
		// Text imported into the view through Swing data transfer is handed to paste, which adds
		// nothing unless it is a copySelection fragment.
		view.setTransferHandler(new FragmentTransferHandler());
		// Bound only while the view has focus, so the Delete key in other components does not
		// delete nodes.
		view.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), ACTION_DELETE);
		view.getActionMap().put(ACTION_DELETE, getDeleteAction());
		return view;
	}

	/**
	 * Scrolls the view so that the node is visible.
	 */
	public void ensureNodeIsVisible(WFE_TWFNode aNode)
	{
		Widget widget = findWidget(aNode);
		JComponent view = getView();
		if (widget == null || view == null)
			return;
		// Validating first gives widgets their current bounds; a widget without bounds yet is
		// caught by the null check below.
		validate();
		Rectangle bounds = widget.getBounds();
		Point location = widget.getLocation();
		if (bounds == null || location == null)
			return;
		// Bounds are relative to the widget's location, so both are added: location (200, 100)
		// with bounds (-5, -5, 80, 40) gives the scene rectangle (195, 95, 80, 40).
		Rectangle sceneRect = new Rectangle(location.x + bounds.x, location.y + bounds.y, bounds.width, bounds.height);
		view.scrollRectToVisible(convertSceneToView(sceneRect));
	}

	/**
	 * Draws the user's attention to a node: selects it and scrolls it into view.
	 */
	public void requestAttention(WFE_TWFNode aNode)
	{
		// Replaces the whole selection and goes through the overridden setSelectedObjects, so a
		// token-selection change may be fired.
		setSelectedObjects(Collections.singleton(aNode));
		ensureNodeIsVisible(aNode);
		validate();
	}

	public Window getVisibleParamWindow(WFE_TWFNode aNode)
	{
		return iParamWindows.get(aNode);
	}

	public void putVisibleParamWindow(WFE_TWFNode aNode, Window aWindow)
	{
		iParamWindows.put(aNode, aWindow);
	}

	public void removeVisibleParamWindow(WFE_TWFNode aNode)
	{
		iParamWindows.remove(aNode);
	}

	// --- nodes --------------------------------------------------------------------------------

	/**
	 * @return the workflow nodes on the scene, in the order they were added
	 */
	public Collection<WFE_TWFNode> getWFNodes()
	{
		List<WFE_TWFNode> nodes = new ArrayList<WFE_TWFNode>();
		// Filters getNodes for workflow nodes, so other node types on the scene are left out.
		for (WFE_INode node : getNodes())
		{
			if (node instanceof WFE_TWFNode)
				nodes.add((WFE_TWFNode) node);
		}
		return nodes;
	}

	/**
	 * @return the node on the scene with the given ID, or null
	 */
	public WFE_TWFNode getWFNode(String aID)
	{
		// A null ID matches nothing, not even a node whose ID is null.
		if (aID == null)
			return null;
		// Linear search over a fresh list, so createUniqueID costs one scan per candidate ID.
		for (WFE_TWFNode node : getWFNodes())
		{
			if (aID.equals(node.getID()))
				return node;
		}
		return null;
	}

	public boolean isWFNode(WFE_INode aNode)
	{
		// A WFE_TWFNode counts only while it is on the scene; one taken off by a delete or an undo
		// gives false.
		return aNode instanceof WFE_TWFNode && isNode(aNode);
	}

	public Collection<WFE_TWFNode> getSelectedWFNodes()
	{
		List<WFE_TWFNode> nodes = new ArrayList<WFE_TWFNode>();
		for (Object object : getSelectedObjects())
		{
			// Selected transitions, outputs and operations are skipped, as are selected objects no
			// longer on the scene.
			if (object instanceof WFE_TWFNode && isNode(object))
				nodes.add((WFE_TWFNode) object);
		}
		return nodes;
	}

	/**
	 * @return the nodes whose definition could not be resolved
	 */
	public Collection<WFE_TWFNode> getBrokenWFNodes()
	{
		List<WFE_TWFNode> nodes = new ArrayList<WFE_TWFNode>();
		for (WFE_TWFNode node : getWFNodes())
		{
			if (node.isBroken())
				nodes.add(node);
		}
		return nodes;
	}

	/**
	 * @return the nodes no token can reach: those that no path of transitions leads to from a
	 *         node without input channels (a start)
	 */
	public Collection<WFE_TWFNode> getUnreachableWFNodes()
	{
		// Depth-first walk with an explicit stack: every node without input channels seeds it, and
		// each reached node pushes the owners of the targets of its outgoing edges. A node is
		// marked when popped, so one pushed twice is walked once. Example: start S to A to B plus
		// a node C with an unconnected input gives only C.
		Set<WFE_INode> reached = new HashSet<WFE_INode>();
		List<WFE_INode> todo = new ArrayList<WFE_INode>();
		for (WFE_TWFNode node : getWFNodes())
		{
			if (node.getInputChannels().isEmpty())
				todo.add(node);
		}
		while (!todo.isEmpty())
		{
			WFE_INode node = todo.remove(todo.size() - 1);
			if (!reached.add(node))
				continue;
			for (WFE_IPin pin : getNodePins(node))
			{
				// The same flag pair is used elsewhere for the edges leaving an output channel;
				// collectTransitions passes true, true to get the entering edges as well.
				for (WFE_IEdge edge : findPinEdges(pin, true, false))
				{
					WFE_INode target = getPinNode(getEdgeTarget(edge));
					// Targets whose pin has no node are skipped, and nodes already reached are not
					// pushed again.
					if (target != null && !reached.contains(target))
						todo.add(target);
				}
			}
		}
		List<WFE_TWFNode> result = new ArrayList<WFE_TWFNode>();
		for (WFE_TWFNode node : getWFNodes())
		{
			if (!reached.contains(node))
				result.add(node);
		}
		return result;
	}

	/**
	 * @return a node name based on the given one that no other node has: "name", "name (2)"...
	 */
	public String getUniqueWFNodeName(String aName)
	{
		// Names are compared exactly. With "Mail" and "Mail (2)" taken, "Mail" gives "Mail (3)";
		// the loop ends because the name set is finite.
		Set<String> names = new HashSet<String>();
		for (WFE_TWFNode node : getWFNodes())
			names.add(node.getName());
		if (!names.contains(aName))
			return aName;
		for (int i = 2;; i++)
		{
			String name = aName + " (" + i + ")";
			if (!names.contains(name))
				return name;
		}
	}

	/**
	 * @return an ID based on the node's ID base that no node on the scene has: base_1, base_2...
	 */
	protected String createUniqueID(WFE_TWFNode aNode)
	{
		// An empty or null base falls back to "node". Counting restarts at 1 on each call, so with
		// base_1 and base_3 on the scene the next ID is base_2.
		String base = aNode.getIDBase();
		if (base == null || base.length() == 0)
			base = "node";
		for (int i = 1;; i++)
		{
			String id = base + "_" + i;
			if (getWFNode(id) == null && !IMPLICIT_END_ID.equals(id))
				return id;
		}
	}

	/**
	 * Adds a node to the workflow, giving it a unique ID and a location when it has none.
	 *
	 * @param aUserOperation true when the user added it (a drop, a paste); the add is undoable then
	 */
	public void addWFNode(WFE_TWFNode aNode, boolean aUserOperation)
	{
		// A missing, empty or already used ID gets a fresh one; pasted nodes arrive with a null ID
		// and always take this branch.
		if (aNode.getID() == null || aNode.getID().length() == 0 || getWFNode(aNode.getID()) != null)
			aNode.setID(createUniqueID(aNode));
		if (aNode.getPreferredLocation() == null)
		{
			Point location = null;
			// The factory may propose a location inside the visible part of the view, given a 60
			// by 60 node size.
			if (iWFNodeFactory != null && getView() != null)
				location = iWFNodeFactory.getDefaultPreferredLocation(aNode.getType(), convertViewToScene(getView().getVisibleRect()),
					new Rectangle(0, 0, 60, 60));
			// Fallback when nothing else gives a location: with 3 nodes on the scene the new one
			// goes to (110, 110), each further node 20 pixels lower and to the right.
			aNode.setPreferredLocation(location != null ? location : new Point(50 + 20 * getNodes().size(), 50 + 20 * getNodes().size()));
		}
		addNode(aNode);
		// The event's user-operation flag equals aUserOperation, so drop and paste, which pass
		// false here and post one edit themselves, report their nodes as not added by the user.
		notifyWFNodeAdded(aNode, !aUserOperation);
		if (aUserOperation)
			fireUndoableEditEvent(new UndoableEditEvent(this, new AddNodesEdit(Collections.singletonList(aNode))));
		validate();
	}

	/**
	 * Removes a node and its transitions from the workflow.
	 *
	 * @param aUserOperation true when the user removed it; the removal is undoable then
	 */
	public void removeWFNode(WFE_TWFNode aNode, boolean aUserOperation)
	{
		if (!isNode(aNode))
			return;
		// Transitions are collected before the node leaves the scene, while its pins still have
		// edges to find; undo uses them to reconnect.
		List<TransitionInfo> transitions = collectTransitions(Collections.singletonList(aNode));
		removeNode(aNode);
		notifyWFNodeRemoved(aNode, !aUserOperation);
		if (aUserOperation)
			fireUndoableEditEvent(new UndoableEditEvent(this, new DeleteNodesEdit(Collections.singletonList(aNode), transitions)));
		validate();
	}

	@Override
	public Widget addNode(WFE_INode aNode)
	{
		Widget widget = super.addNode(aNode);
		// Every node widget, including those put back by undo and redo through this method, gets
		// select, edit and move.
		widget.getActions().addAction(iSelectAction);
		widget.getActions().addAction(iEditAction);
		widget.getActions().addAction(iMoveAction);
		return widget;
	}

	@Override
	public void attachPinActions(Widget aPinWidget, WFE_IPin aPin)
	{
		// Only pins that cannot be an edge target, the ones canConnect accepts as a source, can
		// start a connection.
		if (!aPin.isPotentialEdgeTarget())
			aPinWidget.getActions().addAction(iConnectAction);
	}

	/**
	 * Told after a node was added. Tells the node listeners.
	 *
	 * @param aLoadingDefinition true while a definition is loaded
	 */
	protected void notifyWFNodeAdded(WFE_TWFNode aNode, boolean aLoadingDefinition)
	{
		// The event's user-operation flag is the negation of aLoadingDefinition, so undo and redo,
		// which pass false, report user operations.
		WFE_TWFNodeEvent event = new WFE_TWFNodeEvent(this, WFE_TWFNodeEvent.NODE_ADDED, aNode, !aLoadingDefinition);
		for (WFE_IWFNodeListener listener : iListeners.getListeners(WFE_IWFNodeListener.class))
			listener.wfNodeAdded(event);
	}

	/**
	 * Told after a node was removed. Tells the node listeners.
	 */
	protected void notifyWFNodeRemoved(WFE_TWFNode aNode, boolean aLoadingDefinition)
	{
		WFE_TWFNodeEvent event = new WFE_TWFNodeEvent(this, WFE_TWFNodeEvent.NODE_REMOVED, aNode, !aLoadingDefinition);
		for (WFE_IWFNodeListener listener : iListeners.getListeners(WFE_IWFNodeListener.class))
			listener.wfNodeRemoved(event);
	}

	/**
	 * To be called after the parameters of a node changed. Tells the node listeners and marks the
	 * workflow changed.
	 */
	public void notifyWFNodeUpdated(WFE_TWFNode aNode)
	{
		// Always reported as a user operation, and the workflow is marked dirty even when called
		// from undo or redo.
		WFE_TWFNodeEvent event = new WFE_TWFNodeEvent(this, WFE_TWFNodeEvent.NODE_UPDATED, aNode, true);
		for (WFE_IWFNodeListener listener : iListeners.getListeners(WFE_IWFNodeListener.class))
			listener.wfNodeUpdated(event);
		setDirty(true);
		// Parameters can add or drop channels, so the node's pins are brought in line with it
		// here.
		updateNodePins(aNode);
		validate();
	}

	public void addWFNodeListener(WFE_IWFNodeListener aListener)
	{
		iListeners.add(WFE_IWFNodeListener.class, aListener);
	}

	public void removeWFNodeListener(WFE_IWFNodeListener aListener)
	{
		iListeners.remove(WFE_IWFNodeListener.class, aListener);
	}

	// --- drag and drop ------------------------------------------------------------------------

	/**
	 * @return true when what is dragged may be dropped at the scene location
	 */
	protected boolean isDragAcceptable(Transferable aTransferable, Point aLocation)
	{
		// Accepts any transferable while a node factory is set; DropProvider also checks the
		// structure privilege before calling this.
		return iWFNodeFactory != null;
	}

	/**
	 * Told while an acceptable drag is over the scene.
	 */
	protected void notifyAcceptDrag(Transferable aTransferable, int aDropAction, Point aLocation)
	{
	}

	/**
	 * Told when an acceptable drag is dropped, before the nodes are made.
	 */
	protected void notifyAcceptDrop(Transferable aTransferable, int aDropAction, Point aLocation)
	{
	}

	/**
	 * Told when a drag leaves the scene or was dropped.
	 */
	protected void notifyDragExit()
	{
	}

	/**
	 * Told after the nodes made for a drop were added.
	 */
	protected void notifyDropAccepted(WFE_TWFNode[] aNodes)
	{
	}

	/**
	 * Adds the nodes the node factory makes for a drop at the given scene location.
	 *
	 * @return the nodes added
	 */
	public WFE_TWFNode[] drop(Transferable aTransferable, int aDropAction, Point aLocation)
	{
		// With no factory or no structure-change privilege nothing is made and no hook is told.
		if (iWFNodeFactory == null || !getPrivileges().areWorkflowStructureChangesAllowed())
			return new WFE_TWFNode[0];
		notifyAcceptDrop(aTransferable, aDropAction, aLocation);
		// The factory decides which nodes the data stands for; a null array and null entries are
		// skipped.
		WFE_TWFNode[] nodes = iWFNodeFactory.createWFNodes(aTransferable, aDropAction, aLocation);
		if (nodes == null)
			nodes = new WFE_TWFNode[0];
		List<WFE_TWFNode> added = new ArrayList<WFE_TWFNode>();
		for (WFE_TWFNode node : nodes)
		{
			if (node == null)
				continue;
			// Added as non-user operations so no node posts its own edit; the single AddNodesEdit
			// below lets one undo remove the whole drop.
			addWFNode(node, false);
			added.add(node);
		}
		if (!added.isEmpty())
		{
			fireUndoableEditEvent(new UndoableEditEvent(this, new AddNodesEdit(added)));
			// The dropped nodes become the selection, so they can be moved together right away.
			setSelectedObjects(new LinkedHashSet<WFE_TWFNode>(added));
		}
		notifyDropAccepted(added.toArray(new WFE_TWFNode[added.size()]));
		// The drag-exit hook is told after a drop too, as its own comment says.
		notifyDragExit();
		validate();
		return added.toArray(new WFE_TWFNode[added.size()]);
	}

	// --- transitions --------------------------------------------------------------------------

	/**
	 * @return true when a transition may go from the source pin to the target pin: from an output
	 *         to an input of another node, and not twice
	 */
	public boolean canConnect(WFE_IPin aSource, WFE_IPin aTarget)
	{
		// The source must be a pin that cannot be an edge target and the target one that can; two
		// pins of one node never connect, and an existing source-target pair is refused. One
		// output may still lead to several different targets.
		if (aSource == null || aTarget == null || aSource.isPotentialEdgeTarget() || !aTarget.isPotentialEdgeTarget())
			return false;
		if (getPinNode(aSource) == null || getPinNode(aSource) == getPinNode(aTarget))
			return false;
		for (WFE_IEdge edge : findPinEdges(aSource, true, false))
		{
			if (getEdgeTarget(edge) == aTarget)
				return false;
		}
		return true;
	}

	/**
	 * Adds a transition from an output pin to an input pin.
	 *
	 * @param aUserOperation true when the user drew it; the add is undoable then
	 * @return the transition
	 */
	public WFE_TTransition addTransition(WFE_IPin aSource, WFE_IPin aTarget, boolean aUserOperation)
	{
		// The transition is added first; the edit then only records its ends and stands as already
		// done.
		WFE_TTransition transition = new WFE_TTransition();
		addTransition(transition, aSource, aTarget);
		if (aUserOperation)
			fireUndoableEditEvent(new UndoableEditEvent(this, new AddTransitionEdit(this, transition, aSource, aTarget)));
		return transition;
	}

	/**
	 * Used both for new transitions and to put back an existing edge object on undo or redo, so a
	 * WFE_TTransition keeps its identity across them.
	 */
	private void addTransition(WFE_IEdge aEdge, WFE_IPin aSource, WFE_IPin aTarget)
	{
		addEdge(aEdge);
		setEdgeSource(aEdge, aSource);
		setEdgeTarget(aEdge, aTarget);
		if (aEdge instanceof WFE_TTransition)
		{
			WFE_TTransitionEvent event = new WFE_TTransitionEvent(this, (WFE_TTransition) aEdge);
			// Each listener hears added, source changed and target changed, in that order, for one
			// new transition.
			for (WFE_ITransitionListener listener : iListeners.getListeners(WFE_ITransitionListener.class))
			{
				listener.transitionAdded(event);
				listener.transitionSourceChanged(event);
				listener.transitionTargetChanged(event);
			}
			updateEdgeAnchors(aEdge);
		}
		validate();
	}

	/**
	 * Removes a transition.
	 */
	public void removeTransition(WFE_IEdge aEdge)
	{
		removeEdge(aEdge);
		// Any edge is taken off the scene, but only WFE_TTransition edges are reported to
		// transition listeners.
		if (aEdge instanceof WFE_TTransition)
		{
			WFE_TTransitionEvent event = new WFE_TTransitionEvent(this, (WFE_TTransition) aEdge);
			for (WFE_ITransitionListener listener : iListeners.getListeners(WFE_ITransitionListener.class))
				listener.transitionRemoved(event);
		}
		validate();
	}

	public void addTransitionListener(WFE_ITransitionListener aListener)
	{
		iListeners.add(WFE_ITransitionListener.class, aListener);
	}

	public void removeTransitionListener(WFE_ITransitionListener aListener)
	{
		iListeners.remove(WFE_ITransitionListener.class, aListener);
	}

	// --- editing parameters -------------------------------------------------------------------

	/**
	 * Selects the node and opens its parameters.
	 */
	public void editNode(WFE_TWFNode aNode)
	{
		// Selecting first highlights the edited node while the modal dialog is open.
		setSelectedObjects(Collections.singleton(aNode));
		handleEditNode(aNode);
	}

	/**
	 * Opens the parameter panel of a node in a modal dialog. When the user confirms and the
	 * parameters changed, the change is posted as an undoable edit.
	 */
	protected void handleEditNode(WFE_INode aNode)
	{
		// Other node types, a missing factory and a factory giving no panel are ignored without
		// notice.
		if (!(aNode instanceof WFE_TWFNode) || iParamPanelFactory == null)
			return;
		WFE_TWFNode node = (WFE_TWFNode) aNode;
		WFE_TAbstractParamPanel panel = iParamPanelFactory.createParamPanel(node);
		if (panel == null)
			return;
		// Parameter privileges are left to the panel; this method keeps whatever the panel writes
		// back to the node.
		panel.setPrivileges(getPrivileges());
		panel.setWFNode(node);

		// The state before the dialog is kept as XML, and a delete edit is prepared for every
		// transition leaving the node; after OK only those whose edge is gone are kept, so undo
		// can restore transitions lost with a changed channel.
		WFE_TWFNode.Parameters before = getParameters(node);
		ArrayList<UndoableEdit> transitions = new ArrayList<UndoableEdit>();
		for (WFE_TOutputChannel channel : node.getOutputChannels())
		{
			for (WFE_IEdge edge : findPinEdges(channel, true, false))
				transitions.add(createDeleteTransitionEdit(edge, channel, getEdgeTarget(edge)));
		}

		// The dialog's owner is the window holding the view, or none while no view exists.
		Window owner = getView() == null ? null : SwingUtilities.getWindowAncestor(getView());
		WFE_TParamDialog dialog = new WFE_TParamDialog(owner);
		dialog.setTitle(node.getName());
		dialog.setWFNodeParamPanel(panel);
		dialog.setLocationRelativeTo(getView());
		// Blocks until the dialog closes; dialog and panel are disposed whatever the result.
		int result = dialog.showModal();
		dialog.dispose();
		panel.dispose();

		if (result == WFE_TParamDialog.OK)
		{
			// Snapshots are compared, not objects: an OK without changes posts no edit, yet
			// notifyWFNodeUpdated still tells listeners and marks the workflow dirty.
			WFE_TWFNode.Parameters after = getParameters(node);
			updateNodePins(node);
			if (!before.equals(after))
				fireUndoableEditEvent(new UndoableEditEvent(node, createChangeParametersEdit(node, before, after, transitions)));
			notifyWFNodeUpdated(node);
		}
	}

	/**
	 * @return the node's parameters as its definition element with its resources
	 */
	public WFE_TWFNode.Parameters getParameters(WFE_TWFNode aNode)
	{
		// The node writes its resources into a fresh element through the resource manager, so the
		// snapshot carries all that setParameters needs to rebuild it.
		Element resources = new Element("resources");
		Element xml = aNode.toXML(new WFE_TResourceManager(resources));
		return new WFE_TWFNode.Parameters(xml, Collections.singletonList(resources));
	}

	/**
	 * Puts parameters read with getParameters back into the node.
	 */
	public void setParameters(WFE_TWFNode aNode, WFE_TWFNode.Parameters aParameters)
	{
		// Resource children from every group are cloned into one element and the XML is cloned
		// too, so the stored snapshot is unchanged and can be applied again on the next undo or
		// redo.
		Element resources = new Element("resources");
		for (Element group : aParameters.getResources())
		{
			for (Object child : group.getChildren("resource"))
				resources.addContent((Element) ((Element) child).clone());
		}
		aNode.fromXML((Element) aParameters.getXML().clone(), new WFE_TResourceManager(resources));
	}

	// --- undo ---------------------------------------------------------------------------------

	public void addUndoableEditListener(UndoableEditListener aListener)
	{
		iListeners.add(UndoableEditListener.class, aListener);
	}

	public void removeUndoableEditListener(UndoableEditListener aListener)
	{
		iListeners.remove(UndoableEditListener.class, aListener);
	}

	/**
	 * Posts an undoable edit to the undo listeners and marks the workflow changed.
	 */
	protected void fireUndoableEditEvent(UndoableEditEvent aEvent)
	{
		for (UndoableEditListener listener : iListeners.getListeners(UndoableEditListener.class))
			listener.undoableEditHappened(aEvent);
		// Marks the workflow dirty after the listeners were told, for every posted edit.
		setDirty(true);
	}

	/**
	 * @return an edit whose undo puts the transition back and whose redo removes it again
	 */
	public UndoableEdit createDeleteTransitionEdit(WFE_IEdge aEdge, WFE_IPin aSource, WFE_IPin aTarget)
	{
		return new DeleteTransitionEdit(this, aEdge, aSource, aTarget);
	}

	/**
	 * @param aTransitions DeleteTransitionEdits of the transitions that existed before; those gone
	 *        after the change are put back on undo
	 * @return an edit switching the node between the two parameter sets
	 */
	public UndoableEdit createChangeParametersEdit(WFE_TWFNode aNode, WFE_TWFNode.Parameters aBefore, WFE_TWFNode.Parameters aAfter,
		ArrayList<UndoableEdit> aTransitions)
	{
		// Must run after the change: an edit is kept only if its edge is off the scene at that
		// moment, and anything that is not a DeleteTransitionEdit is dropped. Example: with
		// transitions from OK and ERROR and the ERROR channel gone, only the ERROR edit stays.
		List<DeleteTransitionEdit> removed = new ArrayList<DeleteTransitionEdit>();
		for (UndoableEdit edit : aTransitions)
		{
			if (edit instanceof DeleteTransitionEdit && !isEdge(((DeleteTransitionEdit) edit).getEdge()))
				removed.add((DeleteTransitionEdit) edit);
		}
		return new ChangeParametersEdit(aNode, aBefore, aAfter, removed);
	}

	/**
	 * Removal of one transition: undo puts it back (on the channel with the same ID when its pin
	 * was replaced meanwhile), redo removes it.
	 */
	public static class DeleteTransitionEdit extends AbstractUndoableEdit
	{
		/**
		 * The edge object itself and the pins it ran between when the edit was made; the pins may
		 * be stale later and are resolved in undo.
		 */
		private WFE_TWorkflowHandler iHandler;
		private WFE_IEdge iEdge;
		private WFE_IPin iSource;
		private WFE_IPin iTarget;

		public DeleteTransitionEdit(WFE_TWorkflowHandler aHandler, WFE_IEdge aEdge, WFE_IPin aSource, WFE_IPin aTarget)
		{
			iHandler = aHandler;
			iEdge = aEdge;
			iSource = aSource;
			iTarget = aTarget;
		}

		public WFE_IEdge getEdge()
		{
			return iEdge;
		}

		public WFE_IPin getSourcePin()
		{
			return iSource;
		}

		public WFE_IPin getTargetPin()
		{
			return iTarget;
		}

		@Override
		public String getPresentationName()
		{
			return WFE_TLoc.translate("wfedit.undo.deletetransition");
		}

		/**
		 * Marks the edit as undone without doing anything: the transition is on the scene.
		 */
		void undoDone()
		{
			// Only switches AbstractUndoableEdit's state to undone, so a following redo, the
			// removal, is allowed.
			super.undo();
		}

		@Override
		public void undo() throws CannotUndoException
		{
			// super.undo throws CannotUndoException before anything changes when the edit cannot
			// be undone.
			super.undo();
			// Pins are resolved anew because the node's channels may have been rebuilt since; when
			// either end has no substitute, or the edge is back already, nothing is added.
			WFE_IPin source = iHandler.resolvePin(iSource);
			WFE_IPin target = iHandler.resolvePin(iTarget);
			if (source != null && target != null && !iHandler.isEdge(iEdge))
				iHandler.addTransition(iEdge, source, target);
		}

		@Override
		public void redo() throws CannotRedoException
		{
			super.redo();
			// Removes only if the edge is still on the scene, so a redo after it already went does
			// nothing.
			if (iHandler.isEdge(iEdge))
				iHandler.removeTransition(iEdge);
		}
	}

	/**
	 * @return the pin itself when it is on the scene, else the visible channel with its ID on its
	 *         node, else null
	 */
	protected WFE_IPin resolvePin(WFE_IPin aPin)
	{
		// Null stays null. A channel no longer on the scene is replaced by the channel its node
		// gives for the same ID, but only while the node itself is on the scene and that
		// substitute is a pin.
		if (aPin == null || isPin(aPin))
			return aPin;
		if (aPin instanceof WFE_TChannel)
		{
			WFE_TWFNode node = ((WFE_TChannel) aPin).getNode();
			if (node != null && isNode(node))
			{
				WFE_TChannel substitute = node.getChannelSubstitute(((WFE_TChannel) aPin).getID());
				if (substitute != null && isPin(substitute))
					return substitute;
			}
		}
		return null;
	}

	/**
	 * Addition of a transition as a reversed DeleteTransitionEdit: undo runs the delete's redo and
	 * removes it, redo runs its undo and puts it back with resolved pins.
	 */
	private static class AddTransitionEdit extends AbstractUndoableEdit
	{
		private DeleteTransitionEdit iDelete;

		AddTransitionEdit(WFE_TWorkflowHandler aHandler, WFE_IEdge aEdge, WFE_IPin aSource, WFE_IPin aTarget)
		{
			// Marked undone at once; otherwise the first undo here would call redo on an edit
			// AbstractUndoableEdit still counts as done, which throws CannotRedoException.
			iDelete = new DeleteTransitionEdit(aHandler, aEdge, aSource, aTarget);
			// the transition is there: the delete edit stands as undone
			iDelete.undoDone();
		}

		@Override
		public String getPresentationName()
		{
			return WFE_TLoc.translate("wfedit.undo.addtransition");
		}

		@Override
		public void undo() throws CannotUndoException
		{
			super.undo();
			iDelete.redo();
		}

		@Override
		public void redo() throws CannotRedoException
		{
			super.redo();
			iDelete.undo();
		}
	}

	/**
	 * Not static, because undo and redo call the handler's setParameters, updateNodePins and
	 * notifyWFNodeUpdated.
	 */
	private class ChangeParametersEdit extends AbstractUndoableEdit
	{
		private WFE_TWFNode iNode;
		private WFE_TWFNode.Parameters iBefore;
		private WFE_TWFNode.Parameters iAfter;
		private List<DeleteTransitionEdit> iTransitions;

		ChangeParametersEdit(WFE_TWFNode aNode, WFE_TWFNode.Parameters aBefore, WFE_TWFNode.Parameters aAfter,
			List<DeleteTransitionEdit> aTransitions)
		{
			iNode = aNode;
			iBefore = aBefore;
			iAfter = aAfter;
			iTransitions = aTransitions;
		}

		@Override
		public String getPresentationName()
		{
			return WFE_TLoc.translate("wfedit.undo.changeparameters");
		}

		@Override
		public void undo() throws CannotUndoException
		{
			super.undo();
			// Order matters: the old parameters come back and the pins are rebuilt first, so the
			// lost channels exist again when the delete edits are undone and resolvePin can find
			// them.
			setParameters(iNode, iBefore);
			iNode.editUndone();
			updateNodePins(iNode);
			for (DeleteTransitionEdit edit : iTransitions)
				edit.undo();
			notifyWFNodeUpdated(iNode);
		}

		@Override
		public void redo() throws CannotRedoException
		{
			super.redo();
			// The transitions are removed before the new parameters change the channels they run
			// from.
			for (DeleteTransitionEdit edit : iTransitions)
				edit.redo();
			setParameters(iNode, iAfter);
			iNode.editRedone();
			// notifyWFNodeUpdated rebuilds the pins, so redo needs no separate updateNodePins
			// call.
			notifyWFNodeUpdated(iNode);
		}
	}

	/** A transition between two nodes, by node and channel ID, to put it back after an undo. */
	private static class TransitionInfo
	{
		/**
		 * Keeps the edge object and both pin objects, not IDs; the undo edits reconnect only while
		 * both pins are on the scene.
		 */
		WFE_IEdge iEdge;
		WFE_IPin iSource;
		WFE_IPin iTarget;

		TransitionInfo(WFE_IEdge aEdge, WFE_IPin aSource, WFE_IPin aTarget)
		{
			iEdge = aEdge;
			iSource = aSource;
			iTarget = aTarget;
		}
	}

	/**
	 * Gathers edges entering and leaving every pin of the given nodes; the linked set keeps
	 * first-found order and holds a transition between two of the nodes, found from both ends,
	 * once.
	 */
	private List<TransitionInfo> collectTransitions(Collection<? extends WFE_INode> aNodes)
	{
		Set<WFE_IEdge> edges = new LinkedHashSet<WFE_IEdge>();
		for (WFE_INode node : aNodes)
		{
			for (WFE_IPin pin : getNodePins(node))
				edges.addAll(findPinEdges(pin, true, true));
		}
		List<TransitionInfo> result = new ArrayList<TransitionInfo>();
		for (WFE_IEdge edge : edges)
			result.add(new TransitionInfo(edge, getEdgeSource(edge), getEdgeTarget(edge)));
		return result;
	}

	private class AddNodesEdit extends AbstractUndoableEdit
	{
		private List<WFE_TWFNode> iNodes;
		/**
		 * Empty until the first undo, which records the transitions then touching the nodes,
		 * including any drawn to them after the add; redo puts those back.
		 */
		private List<TransitionInfo> iTransitions = Collections.emptyList();

		AddNodesEdit(List<WFE_TWFNode> aNodes)
		{
			iNodes = new ArrayList<WFE_TWFNode>(aNodes);
		}

		@Override
		public String getPresentationName()
		{
			return WFE_TLoc.translate("wfedit.undo.add");
		}

		@Override
		public void undo() throws CannotUndoException
		{
			super.undo();
			// Collected before removal, since edges can only be found while the nodes are on the
			// scene.
			iTransitions = collectTransitions(iNodes);
			for (WFE_TWFNode node : iNodes)
			{
				removeNode(node);
				// false here means listeners get a user operation.
				notifyWFNodeRemoved(node, false);
			}
			validate();
		}

		@Override
		public void redo() throws CannotRedoException
		{
			super.redo();
			for (WFE_TWFNode node : iNodes)
			{
				addNode(node);
				notifyWFNodeAdded(node, false);
			}
			for (TransitionInfo info : iTransitions)
			{
				// A transition whose other end is no longer on the scene is skipped.
				if (isPin(info.iSource) && isPin(info.iTarget))
					addTransition(info.iEdge, info.iSource, info.iTarget);
			}
			validate();
		}
	}

	private class DeleteNodesEdit extends AbstractUndoableEdit
	{
		private List<WFE_TWFNode> iNodes;
		private List<TransitionInfo> iTransitions;

		DeleteNodesEdit(List<WFE_TWFNode> aNodes, List<TransitionInfo> aTransitions)
		{
			iNodes = new ArrayList<WFE_TWFNode>(aNodes);
			// The list is kept as given, not copied.
			iTransitions = aTransitions;
		}

		@Override
		public String getPresentationName()
		{
			return WFE_TLoc.translate("wfedit.undo.delete");
		}

		@Override
		public void undo() throws CannotUndoException
		{
			super.undo();
			for (WFE_TWFNode node : iNodes)
			{
				// Nodes go back before transitions so their pins are on the scene when isPin is
				// checked.
				addNode(node);
				notifyWFNodeAdded(node, false);
			}
			for (TransitionInfo info : iTransitions)
			{
				// The isEdge check keeps an edge that is already back from being added twice.
				if (isPin(info.iSource) && isPin(info.iTarget) && !isEdge(info.iEdge))
					addTransition(info.iEdge, info.iSource, info.iTarget);
			}
			validate();
		}

		@Override
		public void redo() throws CannotRedoException
		{
			super.redo();
			for (WFE_TWFNode node : iNodes)
			{
				// Unlike deleteSelection, redo takes off only the nodes, so transition listeners
				// are not told here.
				removeNode(node);
				notifyWFNodeRemoved(node, false);
			}
			validate();
		}
	}

	/**
	 * Removes the selected nodes and transitions, as one undoable edit.
	 */
	public void deleteSelection()
	{
		// Without structure privileges nothing is deleted and no edit is posted.
		if (!getPrivileges().areWorkflowStructureChangesAllowed())
			return;
		List<WFE_TWFNode> nodes = new ArrayList<WFE_TWFNode>(getSelectedWFNodes());
		// Transitions of the selected nodes come first; selected transitions not among them,
		// checked by identity, are appended.
		List<TransitionInfo> transitions = collectTransitions(nodes);
		for (Object object : getSelectedObjects())
		{
			if (isEdge(object))
			{
				WFE_IEdge edge = (WFE_IEdge) object;
				boolean known = false;
				for (TransitionInfo info : transitions)
					known |= info.iEdge == edge;
				if (!known)
					transitions.add(new TransitionInfo(edge, getEdgeSource(edge), getEdgeTarget(edge)));
			}
		}
		// An empty selection posts no edit and leaves the dirty flag as it is.
		if (nodes.isEmpty() && transitions.isEmpty())
			return;
		// Transitions are removed one by one before the nodes, so transition listeners hear of
		// each; the isEdge check skips any already gone.
		for (TransitionInfo info : transitions)
		{
			if (isEdge(info.iEdge))
				removeTransition(info.iEdge);
		}
		for (WFE_TWFNode node : nodes)
		{
			removeNode(node);
			notifyWFNodeRemoved(node, false);
		}
		// The selection is emptied before the edit is posted, since it would otherwise name
		// objects no longer on the scene.
		setSelectedObjects(Collections.emptySet());
		fireUndoableEditEvent(new UndoableEditEvent(this, new DeleteNodesEdit(nodes, transitions)));
		validate();
	}

	// --- workflow definition ------------------------------------------------------------------

	/**
	 * @return the implicit end that receives the errors of unconnected error outputs, made by the
	 *         node factory when first needed, or null
	 */
	protected WFE_TWFNode getImplicitEnd()
	{
		// Made once per loaded definition, as loadDefinition resets the field; when the factory
		// returns null the field stays null and the next call asks again.
		if (iImplicitEnd == null && iWFNodeFactory != null)
		{
			iImplicitEnd = iWFNodeFactory.createImplicitEndError();
			if (iImplicitEnd != null)
			{
				iImplicitEnd.setID(IMPLICIT_END_ID);
				// Only a WFE_TEnd carries the implicit flag; any other kind just gets the fixed
				// ID.
				if (iImplicitEnd instanceof WFE_TEnd)
					((WFE_TEnd) iImplicitEnd).setImplicit(true);
			}
		}
		return iImplicitEnd;
	}

	/**
	 * @return the workflow definition as text
	 */
	public String getWorkflowDefinition(String aFlavour)
	{
		// Pretty-printed text of the same document setWorkflowDefinition reads back.
		return new XMLOutputter(Format.getPrettyFormat()).outputString(getWorkflowDefinitionDocument(aFlavour));
	}

	/**
	 * @return the workflow definition as a document (see the class comment for its form)
	 */
	public Document getWorkflowDefinitionDocument(String aFlavour)
	{
		// A null flavour leaves the attribute out; the flavour of the last load is written only if
		// passed in.
		Element root = new Element("process-definition");
		if (aFlavour != null)
			root.setAttribute("flavour", aFlavour);
		Element resources = new Element("resources");
		// One resource manager gathers the resources of all nodes into a single element appended
		// after them.
		WFE_TResourceManager resourceManager = new WFE_TResourceManager(resources);
		Element layout = new Element("layout");

		List<WFE_TWFNode> nodes = new ArrayList<WFE_TWFNode>(getWFNodes());
		// Starts first, ends last, everything else between; Collections.sort is stable, so nodes
		// of one rank keep scene order. The rank comes from the element name each node writes.
		Collections.sort(nodes, new Comparator<WFE_TWFNode>()
		{
			public int compare(WFE_TWFNode a, WFE_TWFNode b)
			{
				return rank(a) - rank(b);
			}

			private int rank(WFE_TWFNode n)
			{
				String name = n.getXMLElementName();
				return "start-state".equals(name) ? 0 : "end-state".equals(name) ? 2 : 1;
			}
		});

		boolean needsImplicitEnd = false;
		for (WFE_TWFNode node : nodes)
		{
			Element element = node.toXML(resourceManager);
			// count numbers transitions per node across all its channels, so names stay unique in
			// a node: node n1 with OK to two nodes and ERROR to one writes n1OK/1, n1OK/2 and
			// n1ERROR/3.
			int count = 0;
			for (WFE_TOutputChannel channel : node.getOutputChannels())
			{
				// A channel that is not a pin on the scene has no edges here, so an error channel
				// of that kind still counts as unconnected below.
				List<WFE_IEdge> edges = isPin(channel) ? findPinEdges(channel, true, false) : Collections.<WFE_IEdge>emptyList();
				for (WFE_IEdge edge : edges)
				{
					WFE_IPin target = getEdgeTarget(edge);
					WFE_INode targetNode = getPinNode(target);
					// Edges to pins without a workflow node are not written.
					if (!(targetNode instanceof WFE_TWFNode))
						continue;
					Element transition = createTransitionElement(node, channel, ++count, ((WFE_TWFNode) targetNode).getID());
					WFE_TWFNode tn = (WFE_TWFNode) targetNode;
					// toinput is written only for targets with more than one input; without it the
					// loader takes the first input.
					if (tn.getInputChannels().size() > 1)
						transition.setAttribute("toinput", ((WFE_TChannel) target).getID());
					element.addContent(transition);
				}
				// An error channel without outgoing transitions is routed to the implicit end,
				// provided the factory can make one.
				if (edges.isEmpty() && channel.getType() == WFE_TChannel.Type.ERROR && getImplicitEnd() != null)
				{
					element.addContent(createTransitionElement(node, channel, ++count, IMPLICIT_END_ID));
					needsImplicitEnd = true;
				}
			}
			root.addContent(element);

			Element wfelement = new Element("wfelement");
			wfelement.setAttribute("name", node.getID());
			// A node without a location is saved at (0, 0).
			Point location = node.getPreferredLocation();
			if (location == null)
				location = new Point(0, 0);
			wfelement.addContent(new Element("preflocx").setText(String.valueOf(location.x)));
			wfelement.addContent(new Element("preflocy").setText(String.valueOf(location.y)));
			wfelement.addContent(new Element("label").setText(node.getName() == null ? "" : node.getName()));
			// Hidden transitions are saved as a layout attribute, which loadDefinition turns back
			// into the client property.
			if ("1".equals(node.getClientProperty("transitionsHidden")))
				wfelement.setAttribute("transitionshidden", "1");
			layout.addContent(wfelement);
		}
		// The implicit end is written once, after the other nodes, and only when some error output
		// used it.
		if (needsImplicitEnd)
			root.addContent(getImplicitEnd().toXML(resourceManager));

		for (LabelWidget note : iStickyNotes)
		{
			Element element = new Element("stickynote");
			Point location = note.getPreferredLocation();
			element.setAttribute("x", String.valueOf(location == null ? 0 : location.x));
			element.setAttribute("y", String.valueOf(location == null ? 0 : location.y));
			element.setText(note.getLabel());
			layout.addContent(element);
		}
		// Resources come after the nodes because toXML fills them while each node is written.
		root.addContent(resources);
		root.addContent(layout);
		return new Document(root);
	}

	private static Element createTransitionElement(WFE_TWFNode aNode, WFE_TChannel aChannel, int aCount, String aTarget)
	{
		Element transition = new Element("transition");
		// Node and channel IDs are joined without a separator: node A1 and channel OK give A1OK/1,
		// which channelFromTransitionName splits again when a channel attribute is missing.
		transition.setAttribute("name", aNode.getID() + aChannel.getID() + "/" + aCount);
		transition.setAttribute("channel", aChannel.getID());
		transition.setAttribute("to", aTarget);
		return transition;
	}

	/**
	 * Replaces the workflow with the one of the given definition (null: an empty workflow).
	 *
	 * @return the parsed definition
	 * @throws JDOMException when the text is no XML
	 */
	public Document setWorkflowDefinition(String aDefinition) throws JDOMException, IOException
	{
		// a ticket without a definition yet (a new workflow): an empty workflow
		if (aDefinition == null)
		{
			// Loading an empty root still clears the scene and resets the dirty flag.
			Document empty = new Document(new Element("process-definition"));
			loadDefinition(empty);
			return empty;
		}
		SAXBuilder builder = new SAXBuilder();
		// External entities and external DTDs are switched off, so the parser reads only the given
		// string.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// A parse error throws before loadDefinition runs, leaving the current workflow as it was.
		Document document = builder.build(new StringReader(aDefinition));
		loadDefinition(document);
		return document;
	}

	/**
	 * Clears the scene, reads resources and layout, makes the nodes, then connects transitions,
	 * hides transitions, adds notes and finally clears the dirty flag. Transitions need a second
	 * pass because one may point to a node defined later in the document.
	 */
	private void loadDefinition(Document aDocument)
	{
		Element root = aDocument.getRootElement();
		iFlavour = root.getAttributeValue("flavour");

		// remove the current workflow
		clearFeedback();
		// Selection is cleared before the objects go, after clearFeedback has dropped the feedback
		// tied to the old pins.
		setSelectedObjects(Collections.emptySet());
		// Edges go before nodes and without transition events; node removals carry the loading
		// flag, so listeners see no user operation.
		for (WFE_IEdge edge : getEdges())
			removeEdge(edge);
		for (WFE_TWFNode node : getWFNodes())
		{
			removeNode(node);
			notifyWFNodeRemoved(node, true);
		}
		for (LabelWidget note : iStickyNotes)
			note.removeFromParent();
		iStickyNotes.clear();
		// A new implicit end is made for this definition when first needed.
		iImplicitEnd = null;

		Element resources = root.getChild("resources");
		if (resources == null)
			resources = new Element("resources");
		// The manager works on a clone of the resources, so the document returned to the caller is
		// not changed through it.
		WFE_TResourceManager resourceManager = new WFE_TResourceManager((Element) resources.clone());
		// Layout entries are keyed by node name; a repeated name keeps the last entry.
		Map<String, Element> layout = new HashMap<String, Element>();
		Element layoutElement = root.getChild("layout");
		if (layoutElement != null)
		{
			for (Object child : layoutElement.getChildren("wfelement"))
				layout.put(((Element) child).getAttributeValue("name"), (Element) child);
		}

		// the nodes
		Map<String, WFE_TWFNode> nodes = new LinkedHashMap<String, WFE_TWFNode>();
		for (Object child : root.getChildren())
		{
			Element element = (Element) child;
			String type = getNodeType(element);
			// Elements that are not nodes, such as resources and layout, are skipped.
			if (type == null)
				continue;
			String id = element.getAttributeValue("name");
			// An implicit end fills the handler's own implicit end instead of becoming a scene
			// node; without a factory it is dropped.
			if ("1".equals(element.getAttributeValue("implicit")))
			{
				WFE_TWFNode implicit = getImplicitEnd();
				if (implicit != null)
					implicit.fromXML(element, resourceManager);
				continue;
			}
			// The factory gets the element and its layout entry; a type it cannot make yields
			// null, and the element and its transitions are skipped.
			WFE_TWFNode node = iWFNodeFactory == null ? null : iWFNodeFactory.createWFNode(type, element, layout.get(id), false);
			if (node == null)
				continue;
			if (node.getType() == null)
				node.setType(type);
			// The ID is set after fromXML, so the element's name attribute is what the node ends
			// up with.
			node.fromXML(element, resourceManager);
			node.setID(id);
			Element wfelement = layout.get(id);
			if (wfelement != null)
			{
				try
				{
					// A missing or non-numeric coordinate throws; the node then takes the fallback
					// location below.
					node.setPreferredLocation(new Point(Integer.parseInt(wfelement.getChildTextTrim("preflocx")),
						Integer.parseInt(wfelement.getChildTextTrim("preflocy"))));
				}
				catch (RuntimeException e)
				{
					// no usable location: the node gets the default one
				}
				// An empty label element sets an empty name; a missing one leaves the name the
				// node already has.
				if (wfelement.getChild("label") != null)
					node.setName(wfelement.getChildText("label"));
				if ("1".equals(wfelement.getAttributeValue("transitionshidden")))
					node.putClientProperty("transitionsHidden", "1");
			}
			if (node.getPreferredLocation() == null)
				node.setPreferredLocation(new Point(50 + 20 * nodes.size(), 50 + 20 * nodes.size()));
			addNode(node);
			nodes.put(id, node);
			notifyWFNodeAdded(node, true);
		}

		// the transitions
		for (Object child : root.getChildren())
		{
			Element element = (Element) child;
			// Only elements of nodes made in the first pass are sources; their name is the node
			// ID.
			WFE_TWFNode source = nodes.get(element.getAttributeValue("name"));
			if (source == null)
				continue;
			for (Object t : element.getChildren("transition"))
			{
				Element transition = (Element) t;
				// Transitions to the implicit end or to unknown nodes find no target and are
				// dropped; saving writes error transitions to the implicit end again for
				// unconnected error outputs.
				WFE_TWFNode target = nodes.get(transition.getAttributeValue("to"));
				if (target == null)
					continue;
				String channelID = transition.getAttributeValue("channel");
				if (channelID == null)
					channelID = channelFromTransitionName(source.getID(), transition.getAttributeValue("name"));
				WFE_TChannel sourcePin = source.getOutputChannel(channelID);
				WFE_TChannel targetPin = null;
				String input = transition.getAttributeValue("toinput");
				// Takes the first input, then switches to the one toinput names; without toinput
				// or with an unknown ID the first input stays.
				for (WFE_TInputChannel channel : target.getInputChannels())
				{
					if (targetPin == null || (input != null && input.equals(channel.getID())))
						targetPin = channel;
				}
				// Channels that are not pins on the scene get no transition.
				if (sourcePin != null && targetPin != null && isPin(sourcePin) && isPin(targetPin))
					addTransition(new WFE_TTransition(), sourcePin, targetPin);
			}
		}
		// Hiding runs after all transitions exist, since setTransitionsVisible only reaches edges
		// already on the scene.
		for (WFE_TWFNode node : nodes.values())
		{
			if ("1".equals(node.getClientProperty("transitionsHidden")))
				setTransitionsVisible(node, false);
		}

		// the sticky notes
		if (layoutElement != null)
		{
			for (Object child : layoutElement.getChildren("stickynote"))
			{
				Element note = (Element) child;
				try
				{
					// A note with a bad coordinate is kept, placed at (0, 0).
					addStickyNote(note.getText(), new Point(Integer.parseInt(note.getAttributeValue("x")), Integer.parseInt(note.getAttributeValue("y"))));
				}
				catch (RuntimeException e)
				{
					addStickyNote(note.getText(), new Point(0, 0));
				}
			}
		}
		// Loading posts no undoable edit and leaves the workflow marked unchanged.
		setDirty(false);
		validate();
	}

	/**
	 * @return the flavour attribute of the definition loaded last, or null
	 */
	public String getFlavour()
	{
		return iFlavour;
	}

	/**
	 * @return the node type an element of the definition stands for, or null when it is no node
	 */
	protected static String getNodeType(Element aElement)
	{
		// node elements take their type from the action's class attribute and are skipped without
		// one; end-state uses its type attribute or "end-state"; start-state, fork and join are
		// their own type; any other name is not a node.
		String name = aElement.getName();
		if ("node".equals(name))
		{
			Element action = aElement.getChild("action");
			return action == null ? null : action.getAttributeValue("class");
		}
		if ("end-state".equals(name))
		{
			String type = aElement.getAttributeValue("type");
			return type != null ? type : "end-state";
		}
		if ("start-state".equals(name) || "fork".equals(name) || "join".equals(name))
			return name;
		return null;
	}

	/**
	 * "HelloWorld_1OK/1" of node "HelloWorld_1" gives "OK".
	 */
	private static String channelFromTransitionName(String aNodeID, String aName)
	{
		if (aName == null)
			return null;
		// If the name does not begin with the node ID the whole name is used; only the last slash
		// splits, so node N and name N/a/1 give "/a", and a name without a slash is returned
		// whole.
		String rest = aNodeID != null && aName.startsWith(aNodeID) ? aName.substring(aNodeID.length()) : aName;
		int slash = rest.lastIndexOf('/');
		return slash >= 0 ? rest.substring(0, slash) : rest;
	}

	// --- copy and paste -----------------------------------------------------------------------

	/**
	 * @return the selected nodes and the transitions between them, as a definition fragment
	 */
	public String copySelection()
	{
		List<WFE_TWFNode> nodes = new ArrayList<WFE_TWFNode>(getSelectedWFNodes());
		// Null with no selected nodes, which the copy and cut actions take as nothing to do.
		if (nodes.isEmpty())
			return null;
		Element root = new Element(FRAGMENT_ROOT);
		Element resources = new Element("resources");
		WFE_TResourceManager resourceManager = new WFE_TResourceManager(resources);
		for (WFE_TWFNode node : nodes)
		{
			Element element = node.toXML(resourceManager);
			Point location = node.getPreferredLocation();
			// Location, label and type become attributes of the node element, where paste reads
			// them; a full definition keeps them in the layout instead.
			element.setAttribute("x", String.valueOf(location == null ? 0 : location.x));
			element.setAttribute("y", String.valueOf(location == null ? 0 : location.y));
			element.setAttribute("label", node.getName() == null ? "" : node.getName());
			element.setAttribute("type", node.getType() == null ? "" : node.getType());
			int count = 0;
			for (WFE_TOutputChannel channel : node.getOutputChannels())
			{
				if (!isPin(channel))
					continue;
				for (WFE_IEdge edge : findPinEdges(channel, true, false))
				{
					WFE_INode target = getPinNode(getEdgeTarget(edge));
					// Only transitions whose target is also selected are copied, so the fragment
					// never points outside itself.
					if (nodes.contains(target))
					{
						Element transition = createTransitionElement(node, channel, ++count, ((WFE_TWFNode) target).getID());
						if (((WFE_TWFNode) target).getInputChannels().size() > 1)
							transition.setAttribute("toinput", ((WFE_TChannel) getEdgeTarget(edge)).getID());
						element.addContent(transition);
					}
				}
			}
			root.addContent(element);
		}
		root.addContent(resources);
		// Compact output, unlike the pretty-printed definition.
		return new XMLOutputter().outputString(new Document(root));
	}

	/**
	 * Adds the nodes of a fragment made by copySelection, with new IDs, a bit off their old
	 * places, as one undoable edit.
	 *
	 * @return the nodes added
	 */
	public List<WFE_TWFNode> paste(String aFragment) throws JDOMException, IOException
	{
		List<WFE_TWFNode> added = new ArrayList<WFE_TWFNode>();
		// Null text, no factory or no structure privileges give an empty list without parsing.
		if (aFragment == null || iWFNodeFactory == null || !getPrivileges().areWorkflowStructureChangesAllowed())
			return added;
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Element root = builder.build(new StringReader(aFragment)).getRootElement();
		// Text with another root, such as a full process definition, adds nothing.
		if (!FRAGMENT_ROOT.equals(root.getName()))
			return added;
		Element resources = root.getChild("resources");
		WFE_TResourceManager resourceManager = new WFE_TResourceManager(resources == null ? new Element("resources") : resources);
		Map<String, WFE_TWFNode> byOldID = new HashMap<String, WFE_TWFNode>();
		for (Object child : root.getChildren())
		{
			Element element = (Element) child;
			String type = element.getAttributeValue("type");
			// The type attribute written by copySelection comes first; without it the type is read
			// from the element as in a definition.
			if (type == null || type.length() == 0)
				type = getNodeType(element);
			if (type == null)
				continue;
			WFE_TWFNode node = iWFNodeFactory.createWFNode(type, element, null, false);
			if (node == null)
				continue;
			if (node.getType() == null)
				node.setType(type);
			node.fromXML(element, resourceManager);
			String oldID = element.getAttributeValue("name");
			// The old ID serves only as a key for rewiring; clearing it makes addWFNode give a
			// fresh unique ID.
			node.setID(null);
			// A missing label attribute gives a null name.
			node.setName(element.getAttributeValue("label"));
			try
			{
				// x=100 and y=40 give (132, 72); a missing or bad coordinate leaves the location
				// null, so addWFNode picks one.
				node.setPreferredLocation(new Point(Integer.parseInt(element.getAttributeValue("x")) + PASTE_OFFSET,
					Integer.parseInt(element.getAttributeValue("y")) + PASTE_OFFSET));
			}
			catch (RuntimeException e)
			{
				node.setPreferredLocation(null);
			}
			// Added without its own edit; one AddNodesEdit for the whole paste follows.
			addWFNode(node, false);
			byOldID.put(oldID, node);
			added.add(node);
		}
		for (Object child : root.getChildren())
		{
			Element element = (Element) child;
			WFE_TWFNode source = byOldID.get(element.getAttributeValue("name"));
			if (source == null)
				continue;
			for (Object t : element.getChildren("transition"))
			{
				Element transition = (Element) t;
				// Transitions are rebuilt between the new nodes through their old IDs; one whose
				// target was not pasted is skipped.
				WFE_TWFNode target = byOldID.get(transition.getAttributeValue("to"));
				WFE_TChannel sourcePin = source.getOutputChannel(transition.getAttributeValue("channel"));
				if (target == null || sourcePin == null || target.getInputChannels().isEmpty())
					continue;
				WFE_TChannel targetPin = null;
				String input = transition.getAttributeValue("toinput");
				for (WFE_TInputChannel channel : target.getInputChannels())
				{
					if (targetPin == null || (input != null && input.equals(channel.getID())))
						targetPin = channel;
				}
				// Pasted transitions are not recorded in the edit: undo collects them from the
				// nodes, and redo puts back what undo collected.
				if (isPin(sourcePin) && isPin(targetPin))
					addTransition(new WFE_TTransition(), sourcePin, targetPin);
			}
		}
		if (!added.isEmpty())
		{
			AddNodesEdit edit = new AddNodesEdit(added);
			fireUndoableEditEvent(new UndoableEditEvent(this, edit));
			setSelectedObjects(new LinkedHashSet<WFE_TWFNode>(added));
		}
		validate();
		return added;
	}

	private class FragmentTransferHandler extends TransferHandler
	{
		@Override
		public boolean canImport(JComponent aComponent, DataFlavor[] aFlavors)
		{
			// Accepts any plain text while structure changes are allowed; whether it is a fragment
			// is only known in importData.
			if (!getPrivileges().areWorkflowStructureChangesAllowed())
				return false;
			for (DataFlavor flavor : aFlavors)
			{
				if (DataFlavor.stringFlavor.equals(flavor))
					return true;
			}
			return false;
		}

		@Override
		public boolean importData(JComponent aComponent, Transferable aTransferable)
		{
			try
			{
				String text = (String) aTransferable.getTransferData(DataFlavor.stringFlavor);
				// Counts as imported only when at least one node was added; transfer and parse
				// errors give false.
				return !paste(text).isEmpty();
			}
			catch (Exception e)
			{
				return false;
			}
		}
	}

	// --- sticky notes -------------------------------------------------------------------------

	/**
	 * Adds a note to the canvas; a double click edits its text.
	 */
	public LabelWidget addStickyNote(String aText, Point aLocation)
	{
		// Notes are added to the main layer but not registered as scene objects, so
		// deleteSelection and copySelection leave them out; moving one does not mark the workflow
		// dirty, editing its text does.
		final LabelWidget note = new LabelWidget(this, aText);
		note.setOpaque(true);
		note.setBackground(new Color(255, 250, 180));
		note.setBorder(BorderFactory.createLineBorder(4, new Color(220, 200, 100)));
		note.setPreferredLocation(aLocation);
		// A note added while notes are hidden starts hidden; AddStickyNoteAction shows all notes
		// first.
		note.setVisible(iStickyNotesVisible);
		note.getActions().addAction(ActionFactory.createInplaceEditorAction(new TextFieldInplaceEditor()
		{
			public boolean isEnabled(Widget aWidget)
			{
				return true;
			}

			public String getText(Widget aWidget)
			{
				return ((LabelWidget) aWidget).getLabel();
			}

			public void setText(Widget aWidget, String aText)
			{
				((LabelWidget) aWidget).setLabel(aText);
				setDirty(true);
			}
		}));
		note.getActions().addAction(ActionFactory.createMoveAction());
		getMainLayer().addChild(note);
		iStickyNotes.add(note);
		return note;
	}

	// --- transitions shown or hidden ----------------------------------------------------------

	/**
	 * Shows or hides the transitions leaving a node; the choice is kept in its client property
	 * "transitionsHidden" and in the definition's layout.
	 */
	public void setTransitionsVisible(WFE_TWFNode aNode, boolean aVisible)
	{
		// A null value clears the flag on show; saving writes the layout attribute only for the
		// value "1".
		aNode.putClientProperty("transitionsHidden", aVisible ? null : "1");
		for (WFE_IPin pin : getNodePins(aNode))
		{
			// Only edges leaving the node's pins are hidden; transitions entering it stay visible.
			for (WFE_IEdge edge : findPinEdges(pin, true, false))
			{
				Widget widget = findWidget(edge);
				if (widget != null)
					widget.setVisible(aVisible);
			}
		}
		validate();
	}

	// --- feedback of a running workflow -------------------------------------------------------

	/**
	 * Shows a feedback at a channel.
	 */
	public void addFeedback(WFE_TChannel aChannel, WFE_TFeedback aFeedback)
	{
		// Replacing a channel's feedback disposes the old widget first, which stops its change
		// events and unregisters the objects it showed.
		iPinFeedbacks.put(aChannel, aFeedback);
		FeedbackWidget widget = iFeedbackWidgets.remove(aChannel);
		if (widget != null)
			widget.dispose();
		widget = new FeedbackWidget(this, aChannel, aFeedback);
		iFeedbackWidgets.put(aChannel, widget);
		getFeedbackLayer().addChild(widget);
		widget.refresh();
		validate();
	}

	/**
	 * Registers a token that reached a channel.
	 */
	public void addToken(WFE_TChannel aChannel, WFE_TToken aToken)
	{
		// A token whose ID is already known replaces the earlier entry in iTokens, while
		// iTokenPins is keyed by the token object.
		iTokens.put(aToken.getID(), aToken);
		iTokenPins.put(aToken, aChannel);
		FeedbackWidget widget = iFeedbackWidgets.get(aChannel);
		if (widget != null)
			widget.refresh();
	}

	/**
	 * Registers an output a token carries.
	 */
	public void addOutput(WFE_TToken aToken, WFE_TOutput aOutput)
	{
		aToken.addOutput(aOutput);
		iOutputTokens.put(aOutput, aToken);
		// The token's channel decides which widget refreshes; for a token never passed to addToken
		// there is no channel and nothing refreshes.
		FeedbackWidget widget = iFeedbackWidgets.get(iTokenPins.get(aToken));
		if (widget != null)
			widget.refresh();
	}

	/**
	 * Forgets a token and its outputs.
	 */
	public void removeToken(WFE_TToken aToken)
	{
		// The token's outputs leave iOutputTokens and stop being scene objects; the feedback at
		// its channel is told last to drop the token.
		iTokens.remove(aToken.getID());
		WFE_IPin pin = iTokenPins.remove(aToken);
		for (WFE_TOutput output : aToken.getOutputs())
		{
			iOutputTokens.remove(output);
			removeObject(output);
		}
		WFE_TFeedback feedback = iPinFeedbacks.get(pin);
		if (feedback != null)
			feedback.removeToken(aToken);
	}

	/**
	 * Removes all feedback.
	 */
	public void clearFeedback()
	{
		// Widgets go first, then channels and their nodes lose their feedback, then outputs stop
		// being scene objects; the maps are cleared only afterwards, since the loops read them.
		for (FeedbackWidget widget : iFeedbackWidgets.values())
			widget.dispose();
		iFeedbackWidgets.clear();
		for (WFE_IPin pin : iPinFeedbacks.keySet())
		{
			if (pin instanceof WFE_TChannel)
				((WFE_TChannel) pin).setFeedback(null);
			WFE_INode node = getPinNode(pin);
			if (node != null)
				node.setFeedback(null);
		}
		for (WFE_IOutput output : iOutputTokens.keySet())
			removeObject(output);
		iPinFeedbacks.clear();
		iTokens.clear();
		iTokenPins.clear();
		iOutputTokens.clear();
		validate();
	}

	public Collection<WFE_TToken> getTokens()
	{
		// A snapshot in token insertion order; later changes to the handler do not show in it.
		return Collections.unmodifiableCollection(new ArrayList<WFE_TToken>(iTokens.values()));
	}

	public WFE_TToken getToken(String aID)
	{
		return aID == null ? null : iTokens.get(aID);
	}

	public WFE_IPin getTokenPin(WFE_TToken aToken)
	{
		return iTokenPins.get(aToken);
	}

	/**
	 * @return the tokens that reached the pin, or null when none did
	 */
	public Collection<WFE_TToken> getPinTokens(WFE_IPin aPin)
	{
		// Pins are compared by identity, and null is returned rather than an empty collection when
		// no token reached the pin.
		List<WFE_TToken> tokens = new ArrayList<WFE_TToken>();
		for (Map.Entry<WFE_TToken, WFE_IPin> entry : iTokenPins.entrySet())
		{
			if (entry.getValue() == aPin)
				tokens.add(entry.getKey());
		}
		return tokens.isEmpty() ? null : tokens;
	}

	public WFE_TFeedback getPinFeedback(WFE_IPin aPin)
	{
		return iPinFeedbacks.get(aPin);
	}

	public WFE_TToken getOutputToken(WFE_IOutput aOutput)
	{
		return iOutputTokens.get(aOutput);
	}

	/**
	 * @return the operations of all feedback shown
	 */
	public Collection<WFE_TOperation> getOperations()
	{
		LinkedHashSet<WFE_TOperation> operations = new LinkedHashSet<WFE_TOperation>();
		// Feedback operations first, then token operations; the set drops duplicates and keeps
		// that order.
		for (WFE_TFeedback feedback : iPinFeedbacks.values())
			operations.addAll(feedback.getOperations());
		for (WFE_TToken token : iTokens.values())
			operations.addAll(token.getOperations());
		return operations;
	}

	public Set<WFE_IOutput> getSelectedOutputs()
	{
		Set<WFE_IOutput> outputs = new LinkedHashSet<WFE_IOutput>();
		for (Object object : getSelectedObjects())
		{
			if (object instanceof WFE_IOutput)
				outputs.add((WFE_IOutput) object);
		}
		return outputs;
	}

	/**
	 * @return the tokens whose outputs are selected
	 */
	public Set<WFE_TToken> getHighlightedTokens()
	{
		Set<WFE_TToken> tokens = new LinkedHashSet<WFE_TToken>();
		for (WFE_IOutput output : getSelectedOutputs())
		{
			WFE_TToken token = iOutputTokens.get(output);
			if (token != null)
				tokens.add(token);
		}
		return tokens;
	}

	@Override
	public void setSelectedObjects(Set<?> aObjects)
	{
		// Highlighted tokens are compared before and after, so PROPNAME_TOKEN_SELECTION fires only
		// when the selection changes which tokens have selected outputs.
		Set<WFE_TToken> before = getHighlightedTokens();
		super.setSelectedObjects(aObjects);
		Set<WFE_TToken> after = getHighlightedTokens();
		if (!before.equals(after))
			firePropertyChange(PROPNAME_TOKEN_SELECTION, before, after);
	}

	/**
	 * Lists, next to a channel, the operations running there and the outputs of the tokens that
	 * reached it; outputs and operations can be selected.
	 */
	private class FeedbackWidget extends Widget implements ChangeListener
	{
		private WFE_TChannel iChannel;
		private WFE_TFeedback iFeedback;
		/**
		 * The operations and outputs this widget registered as scene objects, so refresh and
		 * dispose unregister exactly those.
		 */
		private List<Object> iShown = new ArrayList<Object>();

		FeedbackWidget(Scene aScene, WFE_TChannel aChannel, WFE_TFeedback aFeedback)
		{
			super(aScene);
			iChannel = aChannel;
			iFeedback = aFeedback;
			setLayout(LayoutFactory.createVerticalFlowLayout());
			setOpaque(true);
			setBackground(new Color(245, 245, 255));
			setBorder(BorderFactory.createLineBorder(1, Color.GRAY));
			// dispose removes this listener again; a change of the feedback rebuilds the labels.
			aFeedback.addChangeListener(this);
		}

		public void stateChanged(ChangeEvent aEvent)
		{
			refresh();
			validate();
		}

		void refresh()
		{
			// Unregisters what the previous refresh registered before building new labels, so no
			// object stays mapped to a removed label.
			for (Object object : iShown)
				removeObject(object);
			iShown.clear();
			removeChildren();
			Collection<WFE_TOperation> operations = iFeedback.getOperations();
			// With the queue collapsed, two or more operations show as one count label whose
			// operations cannot be selected; a single operation is still listed.
			if (getViewOptions().isOperationQueueCollapsed() && operations.size() > 1)
			{
				addChild(new LabelWidget(getScene(), WFE_TLoc.translate("wfedit.feedback.operations", operations.size())));
			}
			else
			{
				for (WFE_TOperation operation : operations)
				{
					String text = operation.toString();
					// A negative progress adds nothing; 0 or more is appended as a percentage,
					// such as "text 40%".
					if (operation.getStatus() != null && operation.getStatus().getProgress() >= 0)
						text += " " + operation.getStatus().getProgress() + "%";
					LabelWidget label = new LabelWidget(getScene(), text);
					label.getActions().addAction(iSelectAction);
					addChild(label);
					addObject(operation, label);
					iShown.add(operation);
				}
			}
			for (WFE_TToken token : iFeedback.getTokens())
			{
				// Tokens that are not visible show no outputs.
				if (!token.isVisible())
					continue;
				for (WFE_TOutput output : token.getOutputs())
				{
					LabelWidget label = new LabelWidget(getScene(), output.getName());
					label.getActions().addAction(iSelectAction);
					if (output.isRejected())
						label.setForeground(Color.GRAY);
					addChild(label);
					addObject(output, label);
					// Each shown output is also mapped to its token here, so getHighlightedTokens
					// works for outputs never passed to addOutput.
					iOutputTokens.put(output, token);
					iShown.add(output);
				}
			}
			Widget pin = findPinWidget(iChannel);
			if (pin != null && pin.getScene() != null)
			{
				Point location = pin.convertLocalToScene(new Point(0, 0));
				// Placed 12 pixels right and below the pin's origin in scene coordinates; without
				// a pin widget the location stays as it was.
				setPreferredLocation(new Point(location.x + 12, location.y + 12));
			}
			// A widget with nothing to list hides itself.
			setVisible(!getChildren().isEmpty());
		}

		void dispose()
		{
			iFeedback.removeChangeListener(this);
			for (Object object : iShown)
				removeObject(object);
			removeFromParent();
		}
	}

	// --- canvas interaction -------------------------------------------------------------------

	private class NodeSelectProvider implements SelectProvider
	{
		public boolean isAimingAllowed(Widget aWidget, Point aLocation, boolean aInvertSelection)
		{
			// Aiming is refused, so select is called directly.
			return false;
		}

		public boolean isSelectionAllowed(Widget aWidget, Point aLocation, boolean aInvertSelection)
		{
			return findObject(aWidget) != null;
		}

		public void select(Widget aWidget, Point aLocation, boolean aInvertSelection)
		{
			// A plain click on an already selected object keeps the whole selection, so a drag can
			// move several nodes; a plain click elsewhere selects only that object; inverting
			// toggles it.
			Object object = findObject(aWidget);
			Set<Object> selection = new LinkedHashSet<Object>(getSelectedObjects());
			if (aInvertSelection)
			{
				if (!selection.remove(object))
					selection.add(object);
			}
			else if (!selection.contains(object))
			{
				selection.clear();
				selection.add(object);
			}
			setSelectedObjects(selection);
		}
	}

	private class NodeRectangularSelectProvider implements RectangularSelectProvider
	{
		public void performSelection(Rectangle aSceneSelection)
		{
			Set<Object> selection = new LinkedHashSet<Object>();
			// Only nodes are picked, not transitions; any overlap with the rectangle is enough.
			for (WFE_INode node : getNodes())
			{
				Widget widget = findWidget(node);
				Rectangle bounds = widget.getBounds();
				Point location = widget.getLocation();
				if (bounds != null && location != null)
				{
					Rectangle r = new Rectangle(location.x + bounds.x, location.y + bounds.y, bounds.width, bounds.height);
					if (aSceneSelection.intersects(r))
						selection.add(node);
				}
			}
			setSelectedObjects(selection);
		}
	}

	/**
	 * Moves all selected nodes with the dragged one, snapping to the grid when asked.
	 */
	private class NodeMoveProvider implements MoveProvider
	{
		/**
		 * Start locations of all widgets moving together, filled by movementStarted and cleared
		 * when the move ends.
		 */
		private Map<Widget, Point> iStart = new HashMap<Widget, Point>();

		public void movementStarted(Widget aWidget)
		{
			iStart.clear();
			for (WFE_TWFNode node : getSelectedWFNodes())
			{
				Widget widget = findWidget(node);
				if (widget != null)
					iStart.put(widget, widget.getPreferredLocation());
			}
			// The dragged widget moves even when it is not selected.
			if (!iStart.containsKey(aWidget))
				iStart.put(aWidget, aWidget.getPreferredLocation());
		}

		public void movementFinished(Widget aWidget)
		{
			// Locations reach the nodes only when the drag ends; during the drag only the widgets
			// move.
			for (Widget widget : iStart.keySet())
			{
				Object object = findObject(widget);
				if (object instanceof WFE_TWFNode)
					((WFE_TWFNode) object).setPreferredLocation(widget.getPreferredLocation());
			}
			iStart.clear();
			// A drag marks the workflow changed but posts no undoable edit.
			setDirty(true);
		}

		public Point getOriginalLocation(Widget aWidget)
		{
			return aWidget.getPreferredLocation();
		}

		public void setNewLocation(Widget aWidget, Point aLocation)
		{
			// Without structure privileges the widgets do not move.
			if (!getPrivileges().areWorkflowStructureChangesAllowed())
				return;
			// Snapping applies to the dragged widget's location; the others keep their offset to
			// it, so they land on the grid only if they started there.
			if (iSnapToGrid)
				aLocation = WFE_TSceneUtils.snapNodeToGrid(aLocation);
			Point start = iStart.get(aWidget);
			if (start == null)
			{
				aWidget.setPreferredLocation(aLocation);
				return;
			}
			// Every moving widget gets the same delta: dragged from (100, 100) to (132, 84) gives
			// dx 32 and dy -16, so a companion at (200, 50) goes to (232, 34).
			int dx = aLocation.x - start.x;
			int dy = aLocation.y - start.y;
			for (Map.Entry<Widget, Point> entry : iStart.entrySet())
				entry.getKey().setPreferredLocation(new Point(entry.getValue().x + dx, entry.getValue().y + dy));
		}
	}

	/**
	 * Draws a transition from an output pin to an input pin (or to a node, meaning its first input).
	 */
	private class TransitionConnectProvider implements ConnectProvider
	{
		public boolean isSourceWidget(Widget aSource)
		{
			// Only pin widgets start connections, and only with structure privileges.
			return getPrivileges().areWorkflowStructureChangesAllowed() && pinOf(aSource) != null;
		}

		public ConnectorState isTargetWidget(Widget aSource, Widget aTarget)
		{
			// REJECT_AND_STOP when the widget is neither a pin nor a node with an input pin, plain
			// REJECT when canConnect refuses.
			WFE_IPin target = targetPinOf(aTarget);
			if (target == null)
				return ConnectorState.REJECT_AND_STOP;
			return canConnect(pinOf(aSource), target) ? ConnectorState.ACCEPT : ConnectorState.REJECT;
		}

		public boolean hasCustomTargetWidgetResolver(Scene aScene)
		{
			return false;
		}

		public Widget resolveTargetWidget(Scene aScene, Point aSceneLocation)
		{
			return null;
		}

		public void createConnection(Widget aSource, Widget aTarget)
		{
			WFE_IPin source = pinOf(aSource);
			WFE_IPin target = targetPinOf(aTarget);
			// canConnect is checked again before the transition is added as a user operation.
			if (canConnect(source, target))
				addTransition(source, target, true);
		}

		private WFE_IPin pinOf(Widget aWidget)
		{
			if (aWidget instanceof WFE_TWFNodeWidget.PinWidget)
				return ((WFE_TWFNodeWidget.PinWidget) aWidget).getChannel();
			return null;
		}

		private WFE_IPin targetPinOf(Widget aWidget)
		{
			WFE_IPin pin = pinOf(aWidget);
			if (pin != null)
				return pin;
			Object object = findObject(aWidget);
			if (object instanceof WFE_TWFNode)
			{
				// A drop on a node body connects to its first input channel that is a pin on the
				// scene.
				for (WFE_TInputChannel channel : ((WFE_TWFNode) object).getInputChannels())
				{
					if (isPin(channel))
						return channel;
				}
			}
			return null;
		}
	}

	/**
	 * Accepts drops the node factory can turn into nodes.
	 */
	private class DropProvider implements AcceptProvider
	{
		public org.netbeans.api.visual.action.ConnectorState isAcceptable(Widget aWidget, Point aLocation, Transferable aTransferable)
		{
			if (!getPrivileges().areWorkflowStructureChangesAllowed() || !isDragAcceptable(aTransferable, aLocation))
				return ConnectorState.REJECT;
			// The accept provider gets no drop action, so 0 is passed to the hook while dragging.
			notifyAcceptDrag(aTransferable, 0, aLocation);
			return ConnectorState.ACCEPT;
		}

		public void accept(Widget aWidget, Point aLocation, Transferable aTransferable)
		{
			// Drops are always handled as copy.
			drop(aTransferable, java.awt.dnd.DnDConstants.ACTION_COPY, aLocation);
		}
	}

	// --- canvas actions -----------------------------------------------------------------------

	private class DeleteAction extends AbstractAction
	{
		DeleteAction()
		{
			super(WFE_TLoc.translate("wfedit.action.delete"));
		}

		public void actionPerformed(ActionEvent aEvent)
		{
			deleteSelection();
		}
	}

	private class CopyAction extends AbstractAction
	{
		CopyAction()
		{
			super(WFE_TLoc.translate("wfedit.action.copy"));
		}

		public void actionPerformed(ActionEvent aEvent)
		{
			String fragment = copySelection();
			if (fragment != null)
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(fragment), null);
		}
	}

	private class CutAction extends AbstractAction
	{
		CutAction()
		{
			super(WFE_TLoc.translate("wfedit.action.cut"));
		}

		public void actionPerformed(ActionEvent aEvent)
		{
			// Cut copies first and deletes only when something was copied; deleteSelection still
			// checks privileges, so without them a cut only copies.
			String fragment = copySelection();
			if (fragment != null)
			{
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(fragment), null);
				deleteSelection();
			}
		}
	}

	private class PasteAction extends AbstractAction
	{
		PasteAction()
		{
			super(WFE_TLoc.translate("wfedit.action.paste"));
		}

		public void actionPerformed(ActionEvent aEvent)
		{
			try
			{
				Object data = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
				// Any failure, from clipboard access or parsing, is ignored and the paste adds
				// nothing.
				paste((String) data);
			}
			catch (Exception e)
			{
				// the clipboard holds no workflow fragment
			}
		}
	}

	private class AddStickyNoteAction extends AbstractAction
	{
		AddStickyNoteAction()
		{
			super(WFE_TLoc.translate("wfedit.action.addstickynote"));
		}

		public void actionPerformed(ActionEvent aEvent)
		{
			// Placed 20 pixels in from the top left of the visible area, or at (20, 20) without a
			// view.
			Point location = new Point(20, 20);
			if (getView() != null)
			{
				Rectangle visible = convertViewToScene(getView().getVisibleRect());
				location = new Point(visible.x + 20, visible.y + 20);
			}
			setStickyNotesVisible(true);
			addStickyNote(WFE_TLoc.translate("wfedit.stickynote.text"), location);
			setDirty(true);
			validate();
		}
	}

	/**
	 * Spreads the selected nodes (or all nodes) evenly between the outermost two.
	 */
	private class DistributeAction extends AbstractAction
	{
		private boolean iHorizontal;

		DistributeAction(boolean aHorizontal)
		{
			super(WFE_TLoc.translate(aHorizontal ? "wfedit.action.distributeh" : "wfedit.action.distributev"));
			iHorizontal = aHorizontal;
		}

		public void actionPerformed(ActionEvent aEvent)
		{
			// With fewer than two selected all nodes are used; with fewer than three there is
			// nothing between the ends to move.
			List<WFE_TWFNode> nodes = new ArrayList<WFE_TWFNode>(getSelectedWFNodes());
			if (nodes.size() < 2)
				nodes = new ArrayList<WFE_TWFNode>(getWFNodes());
			if (nodes.size() < 3)
				return;
			Collections.sort(nodes, new Comparator<WFE_TWFNode>()
			{
				public int compare(WFE_TWFNode a, WFE_TWFNode b)
				{
					// Sorted by the x or y of the preferred location; the first and last node stay
					// where they are.
					return iHorizontal ? a.getPreferredLocation().x - b.getPreferredLocation().x
						: a.getPreferredLocation().y - b.getPreferredLocation().y;
				}
			});
			Point first = nodes.get(0).getPreferredLocation();
			Point last = nodes.get(nodes.size() - 1).getPreferredLocation();
			for (int i = 1; i < nodes.size() - 1; i++)
			{
				Point p = nodes.get(i).getPreferredLocation();
				if (iHorizontal)
					p.x = first.x + (last.x - first.x) * i / (nodes.size() - 1);
				else
					p.y = first.y + (last.y - first.y) * i / (nodes.size() - 1);
				nodes.get(i).setPreferredLocation(p);
			}
			setDirty(true);
			validate();
		}
	}

	/**
	 * Aligns the selected nodes at the leftmost, rightmost, top or bottom one.
	 */
	private class AlignAction extends AbstractAction
	{
		static final int LEFT = 0;
		static final int RIGHT = 1;
		static final int TOP = 2;
		static final int BOTTOM = 3;
		private int iSide;

		AlignAction(int aSide)
		{
			// aSide indexes this array, so LEFT to BOTTOM must stay 0 to 3 in this order.
			super(WFE_TLoc.translate(new String[] { "wfedit.action.alignleft", "wfedit.action.alignright", "wfedit.action.aligntop",
				"wfedit.action.alignbottom" }[aSide]));
			iSide = aSide;
		}

		public void actionPerformed(ActionEvent aEvent)
		{
			Collection<WFE_TWFNode> nodes = getSelectedWFNodes();
			if (nodes.size() < 2)
				return;
			// Starts from the opposite extreme, so the first node always replaces it: LEFT over x
			// 40, 25 and 60 moves all three to 25.
			int value = iSide == LEFT || iSide == TOP ? Integer.MAX_VALUE : Integer.MIN_VALUE;
			for (WFE_TWFNode node : nodes)
			{
				Point p = node.getPreferredLocation();
				int v = iSide == LEFT || iSide == RIGHT ? p.x : p.y;
				value = iSide == LEFT || iSide == TOP ? Math.min(value, v) : Math.max(value, v);
			}
			for (WFE_TWFNode node : nodes)
			{
				Point p = node.getPreferredLocation();
				if (iSide == LEFT || iSide == RIGHT)
					p.x = value;
				else
					p.y = value;
				node.setPreferredLocation(p);
			}
			setDirty(true);
			validate();
		}
	}

	private class TransitionsVisibleAction extends AbstractAction
	{
		private boolean iVisible;

		TransitionsVisibleAction(boolean aVisible)
		{
			super(WFE_TLoc.translate(aVisible ? "wfedit.action.showtransitions" : "wfedit.action.hidetransitions"));
			iVisible = aVisible;
		}

		public void actionPerformed(ActionEvent aEvent)
		{
			// Applies to selected nodes only; with none selected it changes nothing but still
			// marks the workflow changed.
			for (WFE_TWFNode node : getSelectedWFNodes())
				setTransitionsVisible(node, iVisible);
			setDirty(true);
		}
	}
}
