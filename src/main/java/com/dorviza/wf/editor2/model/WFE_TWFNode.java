package com.dorviza.wf.editor2.model;

import java.awt.Image;
import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * A node of a workflow: a task, a construct (start, end, fork, join...) or a plug-in node. It has
 * input and output channels (its pins), a preferred location on the canvas, and writes itself as
 * one element of the workflow definition.
 *
 * The element written by toXML is named after the node's kind (getXMLElementName): "node" for
 * tasks and plug-ins, which then hold an &lt;action class="type"&gt; child, "start-state",
 * "end-state", "fork" or "join" for the constructs. Its "name" attribute is the node's ID.
 */
public class WFE_TWFNode implements WFE_INode
{
	/**
	 * Kind of the alert shown on a node.
	 */
	public enum AlertType
	{
		NONE, INFO, WARNING, ERROR
	}

	public static final String PROPNAME_NAME = "name";
	public static final String PROPNAME_OUTPUT_CHANNELS = "outputChannels";
	public static final String PROPNAME_INPUT_CHANNELS = "inputChannels";
	public static final String PROPNAME_PREFERRED_LOCATION = "preferredLocation";
	public static final String PROPNAME_TAG = "tag";
	public static final String PROPNAME_BROKEN = "broken";
	public static final String PROPNAME_IMAGE = "image";
	public static final String PROPNAME_ENABLED = "enabled";
	public static final String PROPNAME_ALERT = "alert";
	public static final String PROPNAME_WARNING_POLICY = "warningPolicy";

	private String iID;
	private String iIDBase;
	private String iName = "";
	private String iType;
	private String iTag;
	private String iWarningPolicy;
	private String iToolTipText;
	private Image iImage;
	private Point iPreferredLocation;
	private boolean iBroken = false;
	private boolean iEnabled = true;
	private AlertType iAlertType = AlertType.NONE;
	private String iAlertMessage;

	private List<WFE_TInputChannel> iInputChannels = new ArrayList<WFE_TInputChannel>();
	private List<WFE_TOutputChannel> iOutputChannels = new ArrayList<WFE_TOutputChannel>();

	/** Tags known to this node (a token marker or marked token selector offers them). */
	/** the tags of the related nodes, sorted; a node without a tag adds none */
	private Set<String> iTagCatalog = new TreeSet<String>()
	{
		@Override
		public boolean add(String aTag)
		{
			return aTag != null && super.add(aTag);
		}
	};

	private ArrayList<WFE_IContextAction> iContextActions = new ArrayList<WFE_IContextAction>();
	private HashMap<String, Object> iClientProperties = new HashMap<String, Object>();
	private WFE_TFeedback iFeedback = new WFE_TFeedback();

	private PropertyChangeSupport iPCS = new PropertyChangeSupport(this);

	/**
	 * A node starts with one input channel "In" and one output channel "OK".
	 */
	public WFE_TWFNode()
	{
		WFE_TInputChannel in = new WFE_TInputChannel();
		in.setID("In");
		in.setName("");
		addInputChannel(in);

		WFE_TOutputChannel ok = new WFE_TOutputChannel();
		ok.setID("OK");
		ok.setName("");
		addOutputChannel(ok);
	}

	// --- identity -----------------------------------------------------------------------------

	public String getID()
	{
		return iID;
	}

	public void setID(String aID)
	{
		iID = aID;
	}

	/**
	 * @return the base from which the workflow handler makes a unique ID (base_1, base_2...)
	 */
	public String getIDBase()
	{
		return iIDBase != null ? iIDBase : iType;
	}

	public void setIDBase(String aIDBase)
	{
		iIDBase = aIDBase;
	}

	public String getName()
	{
		return iName;
	}

	public void setName(String aName)
	{
		String old = iName;
		iName = aName;
		iPCS.firePropertyChange(PROPNAME_NAME, old, aName);
	}

	public String getType()
	{
		return iType;
	}

	public void setType(String aType)
	{
		iType = aType;
	}

	public String getTag()
	{
		return iTag;
	}

	public void setTag(String aTag)
	{
		String old = iTag;
		iTag = aTag;
		iPCS.firePropertyChange(PROPNAME_TAG, old, aTag);
	}

	/**
	 * @return the live, sorted set of tags this node knows of
	 */
	public Set<String> getTagCatalog()
	{
		return iTagCatalog;
	}

	public String getWarningPolicy()
	{
		return iWarningPolicy;
	}

	public void setWarningPolicy(String aWarningPolicy)
	{
		String old = iWarningPolicy;
		iWarningPolicy = aWarningPolicy;
		iPCS.firePropertyChange(PROPNAME_WARNING_POLICY, old, aWarningPolicy);
	}

	// --- looks --------------------------------------------------------------------------------

	public Image getImage()
	{
		return iImage;
	}

	public void setImage(Image aImage)
	{
		Image old = iImage;
		iImage = aImage;
		iPCS.firePropertyChange(PROPNAME_IMAGE, old, aImage);
	}

	public String getToolTipText()
	{
		return iToolTipText;
	}

	public void setToolTipText(String aText)
	{
		iToolTipText = aText;
	}

	public Point getPreferredLocation()
	{
		return iPreferredLocation == null ? null : new Point(iPreferredLocation);
	}

	public void setPreferredLocation(Point aLocation)
	{
		Point old = iPreferredLocation;
		iPreferredLocation = aLocation == null ? null : new Point(aLocation);
		iPCS.firePropertyChange(PROPNAME_PREFERRED_LOCATION, old, aLocation);
	}

	public boolean isBroken()
	{
		return iBroken;
	}

	public void setBroken(boolean aBroken)
	{
		boolean old = iBroken;
		iBroken = aBroken;
		iPCS.firePropertyChange(PROPNAME_BROKEN, old, aBroken);
	}

	public boolean isEnabled()
	{
		return iEnabled;
	}

	public void setEnabled(boolean aEnabled)
	{
		boolean old = iEnabled;
		iEnabled = aEnabled;
		iPCS.firePropertyChange(PROPNAME_ENABLED, old, aEnabled);
	}

	public AlertType getAlertType()
	{
		return iAlertType;
	}

	public void setAlertType(AlertType aAlertType)
	{
		AlertType old = iAlertType;
		iAlertType = aAlertType == null ? AlertType.NONE : aAlertType;
		iPCS.firePropertyChange(PROPNAME_ALERT, old, iAlertType);
	}

	public String getAlertMessage()
	{
		return iAlertMessage;
	}

	public void setAlertMessage(String aMessage)
	{
		iAlertMessage = aMessage;
	}

	/**
	 * @return the class name of the parameter panel that edits this node, or null when the node
	 *         has no parameters
	 */
	public String getParamPanelClassName()
	{
		return null;
	}

	/**
	 * @return the class name of the widget that draws this node, or null for the default one
	 */
	public String getWidgetClassName()
	{
		return null;
	}

	// --- channels -----------------------------------------------------------------------------

	public List<WFE_TInputChannel> getInputChannels()
	{
		return Collections.unmodifiableList(iInputChannels);
	}

	public void addInputChannel(WFE_TInputChannel aChannel)
	{
		aChannel.setNode(this);
		List<WFE_TInputChannel> old = new ArrayList<WFE_TInputChannel>(iInputChannels);
		iInputChannels.add(aChannel);
		iPCS.firePropertyChange(PROPNAME_INPUT_CHANNELS, old, getInputChannels());
	}

	public void clearInputChannels()
	{
		List<WFE_TInputChannel> old = new ArrayList<WFE_TInputChannel>(iInputChannels);
		iInputChannels.clear();
		iPCS.firePropertyChange(PROPNAME_INPUT_CHANNELS, old, getInputChannels());
	}

	/**
	 * @return the output channels, visible or not, in their order
	 */
	public List<WFE_TOutputChannel> getOutputChannels()
	{
		return Collections.unmodifiableList(new ArrayList<WFE_TOutputChannel>(iOutputChannels));
	}

	/**
	 * @return the output channels of the given type
	 */
	public List<WFE_TOutputChannel> getOutputChannels(WFE_TChannel.Type aType)
	{
		List<WFE_TOutputChannel> result = new ArrayList<WFE_TOutputChannel>();
		for (WFE_TOutputChannel channel : iOutputChannels)
		{
			if (channel.getType() == aType)
				result.add(channel);
		}
		return result;
	}

	public void addOutputChannel(WFE_TOutputChannel aChannel)
	{
		List<WFE_TOutputChannel> old = new ArrayList<WFE_TOutputChannel>(iOutputChannels);
		aChannel.setNode(this);
		iOutputChannels.add(aChannel);
		iPCS.firePropertyChange(PROPNAME_OUTPUT_CHANNELS, old, getOutputChannels());
	}

	public void clearOutputChannels()
	{
		List<WFE_TOutputChannel> old = new ArrayList<WFE_TOutputChannel>(iOutputChannels);
		iOutputChannels.clear();
		iPCS.firePropertyChange(PROPNAME_OUTPUT_CHANNELS, old, getOutputChannels());
	}

	/**
	 * Replaces the output channels. A channel whose ID equals one of the current channels takes
	 * over that channel's feedback, so the scene keeps its transitions (see getChannelSubstitute).
	 * The event is fired even when the list is the same, so that a change of visibility shows.
	 */
	public void setOutputChannels(List<WFE_TOutputChannel> aChannels)
	{
		List<WFE_TOutputChannel> old = new ArrayList<WFE_TOutputChannel>(iOutputChannels);
		List<WFE_TOutputChannel> channels = new ArrayList<WFE_TOutputChannel>(aChannels);
		iOutputChannels.clear();
		for (WFE_TOutputChannel channel : channels)
		{
			channel.setNode(this);
			iOutputChannels.add(channel);
		}
		iPCS.firePropertyChange(new PropertyChangeEvent(this, PROPNAME_OUTPUT_CHANNELS, old.equals(iOutputChannels) ? null : old, getOutputChannels()));
	}

	/**
	 * @return the channel, input or output, with the given ID, or null
	 */
	public WFE_TChannel getChannelSubstitute(String aID)
	{
		for (WFE_TOutputChannel channel : iOutputChannels)
		{
			if (channel.getID() != null && channel.getID().equals(aID))
				return channel;
		}
		for (WFE_TInputChannel channel : iInputChannels)
		{
			if (channel.getID() != null && channel.getID().equals(aID))
				return channel;
		}
		return null;
	}

	public WFE_TOutputChannel getOutputChannel(String aID)
	{
		for (WFE_TOutputChannel channel : iOutputChannels)
		{
			if (channel.getID() != null && channel.getID().equals(aID))
				return channel;
		}
		return null;
	}

	// --- run time feedback --------------------------------------------------------------------

	/**
	 * @return the feedback (operations and todos) shown on the node while monitoring
	 */
	public WFE_TFeedback getFeedback()
	{
		return iFeedback;
	}

	public void setFeedback(WFE_TFeedback aFeedback)
	{
		iFeedback = aFeedback != null ? aFeedback : new WFE_TFeedback();
	}

	/**
	 * @return the channel, input or output, with the given ID, or null
	 */
	public WFE_TChannel getChannel(String aID)
	{
		return getChannelSubstitute(aID);
	}

	// --- context actions ----------------------------------------------------------------------

	public WFE_IContextAction[] getContextActions()
	{
		return iContextActions.toArray(new WFE_IContextAction[iContextActions.size()]);
	}

	public void addContextAction(WFE_IContextAction aAction)
	{
		if (!iContextActions.contains(aAction))
			iContextActions.add(aAction);
	}

	public void removeContextAction(WFE_IContextAction aAction)
	{
		iContextActions.remove(aAction);
	}

	/**
	 * Removes the context action at the given index.
	 */
	public void removeContextAction(int aIndex)
	{
		iContextActions.remove(aIndex);
	}

	public void clearContextActions()
	{
		iContextActions.clear();
	}

	// --- client properties and events ---------------------------------------------------------

	public Object getClientProperty(String aKey)
	{
		return iClientProperties.get(aKey);
	}

	public void putClientProperty(String aKey, Object aValue)
	{
		if (aValue == null)
			iClientProperties.remove(aKey);
		else
			iClientProperties.put(aKey, aValue);
	}

	public void addPropertyChangeListener(PropertyChangeListener aListener)
	{
		iPCS.addPropertyChangeListener(aListener);
	}

	public void removePropertyChangeListener(PropertyChangeListener aListener)
	{
		iPCS.removePropertyChangeListener(aListener);
	}

	protected void firePropertyChange(String aName, Object aOld, Object aNew)
	{
		iPCS.firePropertyChange(aName, aOld, aNew);
	}

	protected void firePropertyChangeEvent(PropertyChangeEvent aEvent)
	{
		iPCS.firePropertyChange(aEvent);
	}

	/**
	 * Told after an edit of the node was undone; a subclass refreshes what it derives.
	 */
	public void editUndone()
	{
		iPCS.firePropertyChange(new PropertyChangeEvent(this, "edit", null, "undone"));
	}

	/**
	 * Told after an edit of the node was redone.
	 */
	public void editRedone()
	{
		iPCS.firePropertyChange(new PropertyChangeEvent(this, "edit", null, "redone"));
	}

	// --- XML ----------------------------------------------------------------------------------

	/**
	 * @return the name of the element this node is written as
	 */
	public String getXMLElementName()
	{
		return "node";
	}

	/**
	 * Writes the node as an element of the workflow definition. A "node" element holds an
	 * &lt;action class="type"&gt; child with the warning policy; subclasses add their own content
	 * to it and put larger data in resources of the resource manager.
	 */
	public Element toXML(WFE_IResourceManager aResourceManager)
	{
		Element element = new Element(getXMLElementName());
		element.setAttribute("name", iID == null ? "" : iID);
		if ("node".equals(getXMLElementName()))
		{
			Element action = new Element("action");
			if (iType != null)
				action.setAttribute("class", iType);
			if (iWarningPolicy != null)
			{
				Element policy = new Element("warningpolicy");
				policy.setText(iWarningPolicy);
				action.addContent(policy);
			}
			if (iTag != null)
			{
				Element tag = new Element("tag");
				tag.setText(iTag);
				action.addContent(tag);
			}
			element.addContent(action);
		}
		return element;
	}

	/**
	 * Reads what toXML wrote: the ID, the warning policy and the tag.
	 */
	public void fromXML(Element aElement, WFE_IResourceManager aResourceManager)
	{
		String name = aElement.getAttributeValue("name");
		if (name != null)
			iID = name;
		Element action = aElement.getChild("action");
		if (action != null)
		{
			String policy = action.getChildText("warningpolicy");
			if (policy != null)
				iWarningPolicy = policy;
			String tag = action.getChildText("tag");
			if (tag != null)
				setTag(tag);
		}
	}

	public String toString()
	{
		return iName != null && iName.length() > 0 ? iName : String.valueOf(iID);
	}

	/**
	 * The parameters of a node as written by toXML together with the resources it added, used to
	 * tell whether an edit changed anything and to put them back on undo.
	 */
	public static class Parameters
	{
		private Element iXML;
		private List<Element> iResources;
		private String iText;

		public Parameters(Element aXML, List<Element> aResources)
		{
			iXML = (Element) aXML.clone();
			iResources = new ArrayList<Element>();
			for (Element resource : aResources)
				iResources.add((Element) resource.clone());
			XMLOutputter out = new XMLOutputter();
			StringBuilder text = new StringBuilder(out.outputString(iXML));
			for (Element resource : iResources)
				text.append(out.outputString(resource));
			iText = text.toString();
		}

		public Element getXML()
		{
			return iXML;
		}

		public Collection<Element> getResources()
		{
			return iResources;
		}

		public boolean equals(Object aObject)
		{
			return aObject instanceof Parameters && ((Parameters) aObject).iText.equals(iText);
		}

		public int hashCode()
		{
			return iText.hashCode();
		}
	}
}
