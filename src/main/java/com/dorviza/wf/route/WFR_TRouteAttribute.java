package com.dorviza.wf.route;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * <code>WFR_TRouteAttribute</code> is the base class for a single Filter Attribute.
 * Each attribute holds the rules that map its values to outputs.
 * @see WFR_TRouteRule
 */
public abstract class WFR_TRouteAttribute 
{
	/**
	 * Rules that are used to determine which Output should applied for certain values of
	 * the atribute. 
	 */
	protected ArrayList<WFR_TRouteRule> 	mRules;
	/**
	 * Possible outputs of rules.
	 */
	protected ArrayList<WFR_TRouteOutput> 	mOutputs;
	
	protected WFR_TRouteAttribute() {
		mRules = new ArrayList<WFR_TRouteRule>();
		mOutputs = new ArrayList<WFR_TRouteOutput>();
	}
	
	/**
	 * This function <b>must</b> be called at the end of the construct to
	 * initialize the default rules and outputs for this complex attribute
	 * type. You cannot do this immediately since this function uses 
	 * the virtual function <code>getNewRule()</code>.
	 */ 
	protected void initAfterConstruction()
	{
		// The error output is added first so it stays last: addOutput inserts new outputs at
		// size()-1, just before it.
		mOutputs.add( WFR_TRouteOutput.getErrorOutput(this) );
		
		// The list starts as one fresh rule plus the unmatched rule. The unmatched rule must stay
		// last, because addRule, removeRule and the move methods rely on that position.
		mRules.add( getNewRule() ); 
		mRules.add( new WFR_TRouteUnmatchedRule(this) );
	}

	/**
	 * @return Unique ID representing this type of input attribute.
	 */
	abstract public String getID();
	/**
	 * @return Human-readable name for this task-routing attribute.
	 */
	abstract public String getName();
	/**
	 * @return New rule for this attribute, to be initialized.
	 */
	abstract public WFR_TRouteRule getNewRule();
	
	/**
	 * @return Possible values for this Attribute, or null if there is no fixed list.
	 */
	
	protected ArrayList<String> getEnums() { return null; } 
	
	public int getRulesCount() {
		return mRules.size();  
	}
	
	public WFR_TRouteRule getRule(int inIndex) {
		return mRules.get(inIndex);
	}

	/**
	 * Add new rule to this atribute.
	 * @param inIndex Where to insert the rule (out of range = just before the unmatched rule)
	 * @return The created rule so that it can be initialized.
	 * @see WFR_TRouteAttribute#getNewRule()
	 */
	public WFR_TRouteRule addRule(int inIndex)
	{
		// With 3 rules (two plus unmatched), an index of -1, 2 or 5 becomes 2, so the new rule
		// lands just ahead of the unmatched rule.
		if ((inIndex < 0) || (inIndex >= mRules.size()))
			inIndex = mRules.size() - 1;
		
		WFR_TRouteRule rule = getNewRule();
		
		mRules.add(inIndex, rule);
		
		return rule;
	}
	
	public void removeRule(int inIndex)
	{
		// The last index holds the unmatched rule, so only 0..size-2 can be removed.
		if ((inIndex < 0) || (inIndex >= mRules.size() - 1))
			return; //can't remove default unmentioned rule
		
		WFR_TRouteRule rule = mRules.remove(inIndex);
		
		// An output that no rule uses any more is dropped with the rule; the error output is never
		// removed here.
		if (!rule.getOutputID().equals("Error"))
		{
			WFR_TRouteOutput output = getOutputWithID(rule.getOutputID());
			
			if (output.getUsageCount() == 0)
				mOutputs.remove(getOutputWithID(rule.getOutputID()));
		}
	}
	
	public boolean moveRuleUp(int inIndex)
	{
		// Valid range is 1..size-2: index 0 has nothing above it and the unmatched rule must stay
		// last. With 4 rules only indexes 1 and 2 can move up.
		if ((inIndex < 1) || (inIndex > mRules.size() - 2))
			return false; //can't change first rule and last unmentioned rule
		
		WFR_TRouteRule rule = mRules.remove(inIndex);
		mRules.add(inIndex - 1, rule);
		
		return true;
	}

	public boolean moveRuleDown(int inIndex)
	{
		// Valid range is 0..size-3, because the rule at size-2 would otherwise swap with the
		// unmatched rule.
		if ((inIndex < 0) || (inIndex > mRules.size() - 3))
			return false; //can't change last rule and last unmentioned rule
		
		WFR_TRouteRule rule = mRules.remove(inIndex);
		mRules.add(inIndex + 1, rule);
		
		return true;
	}

	/**
	 * Add new output to list with given name.
	 * If there already exists an output with that name, this
	 * function reuses that existing output.
	 * @param inName Name of output
	 * @return ID of added/reused output
	 */
	public String addOutput(String inName)
	{
		// Lookup is by name, so a duplicate name returns the existing ID instead of creating a
		// second output.
		WFR_TRouteOutput output = getOutputWithName(inName);
		
		if (output == null) {
			//add new output
			output = new WFR_TRouteOutput( inName, generateUniqueID(), 
					WFR_TRouteOutput.Type.OK, this);
			mOutputs.add( mOutputs.size() - 1, output); //insert just before error-output
		}
		
		return output.getID();
	}
	
	public void removeOutput(String inID) 
	{
		mOutputs.remove( getOutputWithID(inID) );
	}
	
	/**
	 * Rename the output. For the error output or an unknown ID, an output with the
	 * new name is added (or reused) instead.
	 * @param inID Output ID to rename
	 * @param inName New name for this output
	 * @return ID for the changed (or added) output
	 */
	public String renameOutput(String inID, String inName)
	{
		String outputID = inID;
		
		// The error output is never renamed; an output with the new name is created or reused
		// instead.
		if ((inID.equals("Error")) || (getOutputWithID(inID) == null))
		{
			outputID = addOutput(inName);
		}
		else if (getOutputWithID(inID).getName().equals(inName))
		{
			//name hasn't changed
		}
		else
		{
			outputID = getOutputWithID(inID).setName(inName);
		}
		return outputID;
	}
	
	public int getOutputCount() {
		return mOutputs.size();
	}
	
	public WFR_TRouteOutput getOutputWithName(String inName) {
		for (WFR_TRouteOutput output : mOutputs ) {
			if ((output!=null) && (inName.equals(output.getName() )) )
				return output;
		}
		return null;
	}
	
	public WFR_TRouteOutput getOutputWithID(String inID) {
		for (WFR_TRouteOutput output : mOutputs ) {
			if  (inID.equals( output.getID() ) )
				return output;
		}
		return null;
	}
	
	public Element toXML(Element inParent) {
		Element parent = new Element("filter");
		parent.setAttribute("class", getID());
		
		//add rules for this attribute
		for (WFR_TRouteRule rule : mRules) {
			parent.addContent(rule.toXML(null));
		}

		//add outputs for this attribute; unused outputs are skipped, the error output is always written
		Element outputs = new Element("outputs");
		for (WFR_TRouteOutput output : mOutputs) {
			// Outputs without users are not written, so they are gone after a reload.
			if (output.getUsageCount() > 0 || output.getID().equals("Error") )
			{
				Element outputChild = output.toXML();
				outputs.addContent( outputChild);
			}
		}
		parent.addContent(outputs);
		
		inParent.addContent(parent);
		return parent;
	}
	
	@SuppressWarnings("unchecked")
	public void fromXML(Element e) throws DataConversionException {
		// Loading replaces all rules and outputs; the error output comes back from the XML, where
		// toXML always writes it.
		mOutputs.clear();
		mRules.clear();
		
		// Expects the element that was passed to toXML as inParent, i.e. the one holding "filter".
		Element parent = e.getChild("filter");
		
		//add outputs for this attribute
		Element outputs = parent.getChild("outputs");
		if (outputs != null) {
			for(Element outputChild : (List<Element>)(outputs.getChildren())) {
				WFR_TRouteOutput output = new WFR_TRouteOutput(this); 
				output.fromXML(outputChild);
				mOutputs.add(output);
			} 
		}
		
		//add rules for this attribute
		for(Element ruleChild : (List<Element>)(parent.getChildren())) {
			WFR_TRouteRule rule = null;
			
			if (ruleChild.getName().equals("unmatched"))
				rule = new WFR_TRouteUnmatchedRule(this);
			else if (ruleChild.getName().endsWith("rule")) {
				rule = getNewRule();
			}
			
			if (rule!=null) {
				rule.fromXML(ruleChild);
				mRules.add(rule);
			}
		}
	}

	/**
	 * Look for the appropriate output based on the value. 
	 * If nothing found, 'Error' is returned. 
	 * @param inValue Value to lookup.
	 * @return ID of corresponding Output
	 */
	public String determineOutputForValue(Object inValue)
	{
		String outputID = "Error";
		
		// The first matching rule wins, so list order is priority order.
		for (WFR_TRouteRule rule : mRules) //mRules are ordered as they appear in the filterrules-hierarchy
		{
			if (rule.valueComplies(inValue))
			{
				outputID = rule.getOutputID();
				break;
			}
		}
		return outputID;
	}

	private String generateRandomOutputString(int inAmount)
	{
		Random rand = new Random();
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("Output_");
		
		for (int i = 0; i < inAmount; i++)
		{
			// 0..25 map to 'A'..'Z' and 26..51 map to 'a'..'z'; for example, 27 gives 'b'.
			int value = rand.nextInt(52);
			if (value < 26) {
				buffer.append((char)('A' + value));
			} else {
				buffer.append((char)('a' + (value - 26)));
			}
		}
		
		return buffer.toString();
	}
	
	private String generateUniqueID()
	{
		boolean unique = false;
		String ret = null;
		
		// Retries until the six letters differ from every current output ID; there are 52^6
		// possible strings.
		while (!unique)
		{
			unique = true;
			ret = generateRandomOutputString(6);
			
			for (WFR_TRouteOutput output : mOutputs)
			{
				if (output.getID().equals(ret))
				{
					unique = false;
					break;
				}
			}
		}

		return ret;
	}
}
