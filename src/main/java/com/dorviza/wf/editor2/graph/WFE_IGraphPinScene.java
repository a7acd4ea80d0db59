package com.dorviza.wf.editor2.graph;

import com.dorviza.wf.editor2.model.WFE_IEdge;
import com.dorviza.wf.editor2.model.WFE_INode;
import com.dorviza.wf.editor2.model.WFE_IPin;

import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A scene showing a graph of nodes with pins, and edges from pin to pin, whose objects can be
 * selected.
 */
public interface WFE_IGraphPinScene
{
	public Collection<WFE_INode> getNodes();

	public Collection<WFE_IEdge> getEdges();

	public Collection<WFE_IPin> getPins();

	public WFE_INode getPinNode(WFE_IPin aPin);

	public Collection<WFE_IPin> getNodePins(WFE_INode aNode);

	/**
	 * @param aOutgoing include the edges that start at the pin
	 * @param aIncoming include the edges that end at the pin
	 */
	public List<WFE_IEdge> findPinEdges(WFE_IPin aPin, boolean aOutgoing, boolean aIncoming);

	public WFE_IPin getEdgeSource(WFE_IEdge aEdge);

	public WFE_IPin getEdgeTarget(WFE_IEdge aEdge);

	public Set<Object> getSelectedObjects();

	public void setSelectedObjects(Set<?> aObjects);

	public void addPropertyChangeListener(String aName, PropertyChangeListener aListener);

	public void removePropertyChangeListener(String aName, PropertyChangeListener aListener);
}
