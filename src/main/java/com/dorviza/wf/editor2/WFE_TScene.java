package com.dorviza.wf.editor2;

import com.dorviza.wf.editor2.graph.WFE_IGraphPinScene;
import com.dorviza.wf.editor2.model.WFE_IEdge;
import com.dorviza.wf.editor2.model.WFE_INode;
import com.dorviza.wf.editor2.model.WFE_IPin;
import com.dorviza.wf.editor2.model.WFE_TChannel;
import com.dorviza.wf.editor2.model.WFE_TTransition;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.editor2.widget.WFE_TGridWidget;
import com.dorviza.wf.editor2.widget.WFE_TWFNodeWidget;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.netbeans.api.visual.anchor.AnchorFactory;
import org.netbeans.api.visual.anchor.AnchorShape;
import org.netbeans.api.visual.model.ObjectState;
import org.netbeans.api.visual.router.RouterFactory;
import org.netbeans.api.visual.widget.ConnectionWidget;
import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

/**
 * The canvas of the workflow editor: a scene (visual library) that shows nodes with their pins
 * (channels) and the edges (transitions) between pins, and keeps which objects are selected.
 *
 * Layers, by index: 0 background (grid), 1 connections, 2 nodes, 3 interaction (the line drawn
 * while connecting, the selection rectangle), 4 feedback of a running workflow, 5 overlay.
 */
public class WFE_TScene extends Scene implements WFE_IGraphPinScene
{
	public static final String PROPNAME_ACTIVE = "active";
	public static final String PROPNAME_SELECTION = "WFHandler/Selection";

	private ArrayList<LayerWidget> iLayers = new ArrayList<LayerWidget>();
	private WFE_TGridWidget iGridWidget;
	private WFE_TDefaultWidgetFactory iWidgetFactory;

	private LinkedHashMap<WFE_INode, Widget> iNodes = new LinkedHashMap<WFE_INode, Widget>();
	private LinkedHashMap<WFE_IPin, WFE_INode> iPinNodes = new LinkedHashMap<WFE_IPin, WFE_INode>();
	private LinkedHashMap<WFE_IEdge, ConnectionWidget> iEdges = new LinkedHashMap<WFE_IEdge, ConnectionWidget>();
	private HashMap<WFE_IEdge, WFE_IPin> iEdgeSources = new HashMap<WFE_IEdge, WFE_IPin>();
	private HashMap<WFE_IEdge, WFE_IPin> iEdgeTargets = new HashMap<WFE_IEdge, WFE_IPin>();
	/** Widgets of the other objects shown (operations, outputs...), for selection. */
	private HashMap<Object, Widget> iObjectWidgets = new HashMap<Object, Widget>();

	private LinkedHashSet<Object> iSelection = new LinkedHashSet<Object>();
	private LinkedHashSet<Object> iHighlighted = new LinkedHashSet<Object>();

	private boolean iActive = true;
	private PropertyChangeSupport iPCS = new PropertyChangeSupport(this);

	public WFE_TScene(WFE_TDefaultWidgetFactory aWidgetFactory)
	{
		super();
		iWidgetFactory = aWidgetFactory;
		setBackground(Color.WHITE);
		for (int i = 0; i < 6; i++)
			iLayers.add(new LayerWidget(this));
		// laid out in the order of the children: the nodes (and their pins) before the
		// connections anchored at the pins; painted in the order of the indexes (paintChildren)
		addChild(iLayers.get(0));
		addChild(iLayers.get(2));
		for (int i = 1; i < 6; i++)
		{
			if (i != 2)
				addChild(iLayers.get(i));
		}
		iGridWidget = new WFE_TGridWidget(this);
		getLayer(0).addChild(iGridWidget);
	}

	/**
	 * @return the layer with the given index (0 background ... 5 overlay)
	 */
	public LayerWidget getLayer(int aIndex)
	{
		return iLayers.get(aIndex);
	}

	public LayerWidget getConnectionLayer()
	{
		return getLayer(1);
	}

	public LayerWidget getMainLayer()
	{
		return getLayer(2);
	}

	public LayerWidget getInteractionLayer()
	{
		return getLayer(3);
	}

	public LayerWidget getFeedbackLayer()
	{
		return getLayer(4);
	}

	public WFE_TGridWidget getGridWidget()
	{
		return iGridWidget;
	}

	public WFE_TDefaultWidgetFactory getWidgetFactory()
	{
		return iWidgetFactory;
	}

	// --- active -------------------------------------------------------------------------------

	public boolean isActive()
	{
		return iActive;
	}

	/**
	 * Tells the scene whether its window is the active one; widgets draw accordingly.
	 */
	public void setActive(boolean aActive)
	{
		boolean old = iActive;
		iActive = aActive;
		iPCS.firePropertyChange(PROPNAME_ACTIVE, old, aActive);
	}

	// --- nodes, pins and edges ----------------------------------------------------------------

	public Collection<WFE_INode> getNodes()
	{
		return Collections.unmodifiableCollection(new ArrayList<WFE_INode>(iNodes.keySet()));
	}

	public Collection<WFE_IEdge> getEdges()
	{
		return Collections.unmodifiableCollection(new ArrayList<WFE_IEdge>(iEdges.keySet()));
	}

	public Collection<WFE_IPin> getPins()
	{
		return Collections.unmodifiableCollection(new ArrayList<WFE_IPin>(iPinNodes.keySet()));
	}

	public boolean isNode(Object aObject)
	{
		return iNodes.containsKey(aObject);
	}

	public boolean isPin(Object aObject)
	{
		return iPinNodes.containsKey(aObject);
	}

	public boolean isEdge(Object aObject)
	{
		return iEdges.containsKey(aObject);
	}

	public WFE_INode getPinNode(WFE_IPin aPin)
	{
		return iPinNodes.get(aPin);
	}

	public Collection<WFE_IPin> getNodePins(WFE_INode aNode)
	{
		List<WFE_IPin> pins = new ArrayList<WFE_IPin>();
		for (Map.Entry<WFE_IPin, WFE_INode> entry : iPinNodes.entrySet())
		{
			if (entry.getValue() == aNode)
				pins.add(entry.getKey());
		}
		return pins;
	}

	public List<WFE_IEdge> findPinEdges(WFE_IPin aPin, boolean aOutgoing, boolean aIncoming)
	{
		List<WFE_IEdge> edges = new ArrayList<WFE_IEdge>();
		for (WFE_IEdge edge : iEdges.keySet())
		{
			if ((aOutgoing && iEdgeSources.get(edge) == aPin) || (aIncoming && iEdgeTargets.get(edge) == aPin))
				edges.add(edge);
		}
		return edges;
	}

	public WFE_IPin getEdgeSource(WFE_IEdge aEdge)
	{
		return iEdgeSources.get(aEdge);
	}

	public WFE_IPin getEdgeTarget(WFE_IEdge aEdge)
	{
		return iEdgeTargets.get(aEdge);
	}

	/**
	 * Shows a node: makes its widget with the widget factory and adds its visible channels as pins.
	 */
	public Widget addNode(WFE_INode aNode)
	{
		Widget widget = iWidgetFactory.createNodeWidget(this, aNode);
		iNodes.put(aNode, widget);
		getMainLayer().addChild(widget);
		if (aNode instanceof WFE_TWFNode)
		{
			WFE_TWFNode node = (WFE_TWFNode) aNode;
			for (WFE_TChannel channel : node.getInputChannels())
			{
				if (channel.isVisible())
					iPinNodes.put(channel, aNode);
			}
			for (WFE_TChannel channel : node.getOutputChannels())
			{
				if (channel.isVisible())
					iPinNodes.put(channel, aNode);
			}
		}
		if (widget instanceof WFE_TWFNodeWidget)
			((WFE_TWFNodeWidget) widget).setModel(aNode);
		return widget;
	}

	/**
	 * Removes a node, its pins and the edges at its pins.
	 */
	public void removeNode(WFE_INode aNode)
	{
		for (WFE_IPin pin : getNodePins(aNode))
			removePin(pin);
		iSelection.remove(aNode);
		iHighlighted.remove(aNode);
		Widget widget = iNodes.remove(aNode);
		if (widget != null)
		{
			if (widget instanceof WFE_TWFNodeWidget)
				((WFE_TWFNodeWidget) widget).dispose();
			widget.removeFromParent();
		}
	}

	/**
	 * Paints the layers by index: the connections below the nodes.
	 */
	@Override
	protected void paintChildren()
	{
		for (LayerWidget layer : iLayers)
		{
			if (layer.isVisible())
				layer.paint();
		}
	}

	/**
	 * Makes the pins of a node follow its visible channels: pins of channels no longer there or
	 * hidden are removed with their edges, new visible channels become pins. An edge whose pin
	 * went away but whose node has a visible channel with the same ID is moved to that channel.
	 */
	public void updateNodePins(WFE_TWFNode aNode)
	{
		if (!isNode(aNode))
			return;
		List<WFE_TChannel> visible = new ArrayList<WFE_TChannel>();
		for (WFE_TChannel channel : aNode.getInputChannels())
		{
			if (channel.isVisible())
				visible.add(channel);
		}
		for (WFE_TChannel channel : aNode.getOutputChannels())
		{
			if (channel.isVisible())
				visible.add(channel);
		}
		for (WFE_IPin pin : getNodePins(aNode))
		{
			if (visible.contains(pin))
				continue;
			WFE_TChannel old = (WFE_TChannel) pin;
			WFE_TChannel substitute = null;
			for (WFE_TChannel channel : visible)
			{
				if (channel.getID() != null && channel.getID().equals(old.getID())
					&& channel.isPotentialEdgeTarget() == old.isPotentialEdgeTarget())
					substitute = channel;
			}
			if (substitute != null)
			{
				iPinNodes.put(substitute, aNode);
				for (WFE_IEdge edge : findPinEdges(pin, true, true))
				{
					if (iEdgeSources.get(edge) == pin)
						setEdgeSource(edge, substitute);
					if (iEdgeTargets.get(edge) == pin)
						setEdgeTarget(edge, substitute);
				}
			}
			removePin(pin);
		}
		for (WFE_TChannel channel : visible)
		{
			if (!iPinNodes.containsKey(channel))
				iPinNodes.put(channel, aNode);
		}
		Widget widget = iNodes.get(aNode);
		if (widget instanceof WFE_TWFNodeWidget)
			((WFE_TWFNodeWidget) widget).updatePins();
		for (WFE_IEdge edge : getEdges())
			updateEdgeAnchors(edge);
	}

	/**
	 * Removes a pin and the edges at it.
	 */
	public void removePin(WFE_IPin aPin)
	{
		for (WFE_IEdge edge : findPinEdges(aPin, true, true))
			removeEdge(edge);
		iPinNodes.remove(aPin);
	}

	/**
	 * Shows an edge; its ends are set with setEdgeSource and setEdgeTarget.
	 */
	public Widget addEdge(WFE_IEdge aEdge)
	{
		ConnectionWidget widget = iWidgetFactory.createEdgeWidget(this, aEdge);
		widget.setTargetAnchorShape(AnchorShape.TRIANGLE_FILLED);
		widget.setRouter(RouterFactory.createDirectRouter());
		iEdges.put(aEdge, widget);
		getConnectionLayer().addChild(widget);
		return widget;
	}

	public void setEdgeSource(WFE_IEdge aEdge, WFE_IPin aPin)
	{
		iEdgeSources.put(aEdge, aPin);
		updateEdgeAnchors(aEdge);
	}

	public void setEdgeTarget(WFE_IEdge aEdge, WFE_IPin aPin)
	{
		iEdgeTargets.put(aEdge, aPin);
		updateEdgeAnchors(aEdge);
	}

	public void removeEdge(WFE_IEdge aEdge)
	{
		iSelection.remove(aEdge);
		ConnectionWidget widget = iEdges.remove(aEdge);
		iEdgeSources.remove(aEdge);
		iEdgeTargets.remove(aEdge);
		if (widget != null)
			widget.removeFromParent();
	}

	/**
	 * Anchors the edge's line at the widgets of its pins.
	 */
	protected void updateEdgeAnchors(WFE_IEdge aEdge)
	{
		ConnectionWidget widget = iEdges.get(aEdge);
		if (widget == null)
			return;
		Widget source = findPinWidget(iEdgeSources.get(aEdge));
		Widget target = findPinWidget(iEdgeTargets.get(aEdge));
		widget.setSourceAnchor(source == null ? null : AnchorFactory.createRectangularAnchor(source));
		widget.setTargetAnchor(target == null ? null : AnchorFactory.createRectangularAnchor(target));
		if (aEdge instanceof WFE_TTransition)
			widget.setForeground(((WFE_TTransition) aEdge).isEnabled() ? Color.BLACK : Color.LIGHT_GRAY);
	}

	/**
	 * @return the widget of a pin (in its node's widget), or null
	 */
	public Widget findPinWidget(WFE_IPin aPin)
	{
		if (aPin == null)
			return null;
		Widget nodeWidget = iNodes.get(iPinNodes.get(aPin));
		if (nodeWidget instanceof WFE_TWFNodeWidget)
			return ((WFE_TWFNodeWidget) nodeWidget).getPinWidget(aPin);
		return nodeWidget;
	}

	/**
	 * @return the widget showing an object (node, pin, edge or another registered object), or null
	 */
	public Widget findWidget(Object aObject)
	{
		Widget widget = iNodes.get(aObject);
		if (widget == null)
			widget = iEdges.get(aObject);
		if (widget == null && aObject instanceof WFE_IPin && iPinNodes.containsKey(aObject))
			widget = findPinWidget((WFE_IPin) aObject);
		if (widget == null)
			widget = iObjectWidgets.get(aObject);
		return widget;
	}

	/**
	 * @return the node, edge or registered object a widget shows, or null
	 */
	public Object findObject(Widget aWidget)
	{
		for (Map.Entry<WFE_INode, Widget> entry : iNodes.entrySet())
		{
			if (entry.getValue() == aWidget)
				return entry.getKey();
		}
		for (Map.Entry<WFE_IEdge, ConnectionWidget> entry : iEdges.entrySet())
		{
			if (entry.getValue() == aWidget)
				return entry.getKey();
		}
		for (Map.Entry<Object, Widget> entry : iObjectWidgets.entrySet())
		{
			if (entry.getValue() == aWidget)
				return entry.getKey();
		}
		return null;
	}

	/**
	 * Registers another object shown by a widget (an operation, an output...), so it can be
	 * selected.
	 */
	public void addObject(Object aObject, Widget aWidget)
	{
		iObjectWidgets.put(aObject, aWidget);
	}

	public void removeObject(Object aObject)
	{
		iObjectWidgets.remove(aObject);
		iSelection.remove(aObject);
		iHighlighted.remove(aObject);
	}

	// --- selection ----------------------------------------------------------------------------

	public Set<Object> getSelectedObjects()
	{
		return Collections.unmodifiableSet(new LinkedHashSet<Object>(iSelection));
	}

	public void setSelectedObjects(Set<?> aObjects)
	{
		Set<Object> old = new LinkedHashSet<Object>(iSelection);
		iSelection.clear();
		if (aObjects != null)
			iSelection.addAll(aObjects);
		if (!old.equals(iSelection))
		{
			updateStates(old);
			updateStates(iSelection);
			iPCS.firePropertyChange(PROPNAME_SELECTION, old, getSelectedObjects());
		}
	}

	public Set<Object> getHighlightedObjects()
	{
		return Collections.unmodifiableSet(new LinkedHashSet<Object>(iHighlighted));
	}

	public void setHighlightedObjects(Set<?> aObjects)
	{
		Set<Object> old = new LinkedHashSet<Object>(iHighlighted);
		iHighlighted.clear();
		if (aObjects != null)
			iHighlighted.addAll(aObjects);
		updateStates(old);
		updateStates(iHighlighted);
	}

	/**
	 * @return the state (selected, highlighted) of an object
	 */
	public ObjectState getObjectState(Object aObject)
	{
		return ObjectState.createNormal().deriveSelected(iSelection.contains(aObject)).deriveHighlighted(iHighlighted.contains(aObject));
	}

	private void updateStates(Collection<Object> aObjects)
	{
		for (Object object : new ArrayList<Object>(aObjects))
		{
			Widget widget = findWidget(object);
			if (widget != null)
				widget.setState(getObjectState(object));
		}
	}

	/**
	 * Gives a new pin widget its actions; the workflow handler lets output pins start connections.
	 */
	public void attachPinActions(Widget aPinWidget, WFE_IPin aPin)
	{
	}

	// --- property change ----------------------------------------------------------------------

	public void addPropertyChangeListener(PropertyChangeListener aListener)
	{
		iPCS.addPropertyChangeListener(aListener);
	}

	public void removePropertyChangeListener(PropertyChangeListener aListener)
	{
		iPCS.removePropertyChangeListener(aListener);
	}

	public void addPropertyChangeListener(String aName, PropertyChangeListener aListener)
	{
		iPCS.addPropertyChangeListener(aName, aListener);
	}

	public void removePropertyChangeListener(String aName, PropertyChangeListener aListener)
	{
		iPCS.removePropertyChangeListener(aName, aListener);
	}

	protected void firePropertyChange(String aName, Object aOld, Object aNew)
	{
		iPCS.firePropertyChange(aName, aOld, aNew);
	}
}
