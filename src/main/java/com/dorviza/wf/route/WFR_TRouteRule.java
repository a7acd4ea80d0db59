package com.dorviza.wf.route;

import java.util.ArrayList;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Base rule tying an attribute output to a test on the attribute's value. Subclasses supply the
 * test and the default output name.
 */
public class WFR_TRouteRule
{
	/**
	 * Interface that can be implemented to listen to changes to rules
	 */
	public interface WFR_TRouteRuleChanged
	{
		/**
		 * Callback which is called whenever something changes in a rule
		 * @param aRule The rule that has changed
		 */
		void ruleChanged(WFR_TRouteRule aRule);
	}

	protected String mOutputID = ""; //$NON-NLS-1$
	protected WFR_TRouteAttribute mAttribute;
	private boolean mUserOutputName = false;
	private ArrayList<WFR_TRouteRuleChanged> mListeners;

	public WFR_TRouteRule(WFR_TRouteAttribute aAttribute)
	{
		this.mAttribute = aAttribute;
	}

	/**
	 * Add output to attribute - has to happen after class construction because of
	 * calls to overridden methods, which shouldn't be made from constructor
	 */
	protected void initAfterConstruction()
	{
		mOutputID = mAttribute.addOutput(getDefaultOutputName());
	}

	public String getOutputID()
	{
		return mOutputID;
	}

	public String getOutputName()
	{
		if(!mUserOutputName)
		{
			// Until the user names it, each call renames the output to the current default name,
			// so operator and value changes show. The rename may return a new ID.
			mOutputID = mAttribute.renameOutput(mOutputID, getDefaultOutputName());
			return mAttribute.getOutputWithID(mOutputID).getName();
		}
		if (mAttribute.getOutputWithID(mOutputID) == null)
			mOutputID = "Error"; //$NON-NLS-1$
		return mAttribute.getOutputWithID(mOutputID).getName();
	}

	public void setOutputName(String aOutputName)
	{
		// getOutputName syncs the default name first, so passing the current name does not mark it
		// user-set.
		if (!getOutputName().equals(aOutputName))
		{
			mUserOutputName = true;
			mOutputID = mAttribute.renameOutput(mOutputID, aOutputName);
		}
	}

	public Element toXML(Element aParent)
	{
		Element aElement = new Element("output"); //$NON-NLS-1$
		aElement.setText(mOutputID);
		aParent.addContent(aElement);
		return aParent;
	}

	public void fromXML(Element aParent) throws DataConversionException
	{
		// Loaded names count as user-set, so the saved output is kept and not replaced by the
		// default name.
		mUserOutputName = true;
		mOutputID = "Error"; //$NON-NLS-1$
		Element lNewOutputName = aParent.getChild("output"); //$NON-NLS-1$
		if(lNewOutputName != null)
			mOutputID = lNewOutputName.getTextNormalize();
	}

	/**
	 * Virtual method for all sub classes to override
	 *
	 * @param aValue the attribute value to check against this rule
	 * @return true if the value complies to this rule, otherwise false
	 */
	public boolean valueComplies(Object aValue)
	{
		return false;
	}

	protected String getDefaultOutputName()
    {
    	return ""; //$NON-NLS-1$
    }

	public void fireChange()
	{
		// The list is created on first registration. Until then nothing is notified.
		if (mListeners == null) return;
		for (WFR_TRouteRuleChanged lListener : mListeners)
		{
			lListener.ruleChanged(this);
		}
	}

    public void registerListener(WFR_TRouteRuleChanged aListener)
    {
    	if (mListeners == null)
    		mListeners = new ArrayList<>(5);
    	mListeners.add(aListener);
    }
}
