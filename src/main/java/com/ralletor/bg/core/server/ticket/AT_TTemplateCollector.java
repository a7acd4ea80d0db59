/*
 * Walks a nested structure of collections, parameter groups, parameters, restricted values and
 * predicates, and gathers the dependency names of every string it reaches into one set. accept
 * dispatches on the runtime type to an overloaded process method. Containers enumerate their
 * elements back into accept, so the walk recurses to any depth. Names pile up across calls until
 * clear is called, and get returns that same set.
 */
package com.ralletor.bg.core.server.ticket;

import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TExistsPredicate;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * Collects the smart names that the visited strings depend on.
 */
public class AT_TTemplateCollector
{
	/** Smart names */
	private Set<String> mSmartNames;

	/**
	 * Constructor.
	 */
	public AT_TTemplateCollector()
	{
		super();
		// A set, so a name reached through several strings is stored once.
		mSmartNames = new HashSet<String>();
	}

	/**
	 * Explore a generic object.
	 */
	public void accept(Object aObject)
	{
		// Each element passes through its own accept call, so a failure on one element is caught
		// here and its siblings are still visited.
		try
		{
			// Null and unlisted types match no branch and are skipped without error.
			if (aObject instanceof Vector)
				this.process((Vector<?>) aObject);
			else if (aObject instanceof Hashtable)
				this.process((Hashtable<?, ?>) aObject);
			else if (aObject instanceof BG_TList)
				this.process((BG_TList<?>) aObject);
			else if (aObject instanceof String)
				this.process((String) aObject);
			else if (aObject instanceof AT_TPublicParameterGroup)
			{
				this.process((AT_TPublicParameterGroup) aObject);
			}
			else if (aObject instanceof AT_TPublicParameter)
			{
				this.process((AT_TPublicParameter) aObject);
			}
			else if (aObject instanceof AT_TRestrictedValue)
			{
				this.process((AT_TRestrictedValue) aObject);
			}
			else if (aObject instanceof BG_IPredicate)
			{
				this.process((BG_IPredicate) aObject);
			}
		}
		catch (Exception e)
		{
			// Errors are only printed, so callers get no sign that part of the structure was
			// skipped.
			e.printStackTrace();
		}
	}

	/**
	 * Clears the gathered information.
	 */
	public void clear()
	{
		mSmartNames.clear();
	}

	/**
	 * Gets the information that was gathered during the search.
	 * 
	 * @return The gathered information.
	 */
	public Set<String> get()
	{
		// Returns the live set, not a copy, so a later clear also empties what a caller holds.
		return mSmartNames;
	}

	/*
	 ############################################################################
	 ## Object processors
	 ############################################################################
	 */

	/**
	 * Explore a Hashtable.
	 */
	private void process(Hashtable<?, ?> aObject)
	{
		this.process(aObject.elements());
	}

	/**
	 * Explore a Vector.
	 */
	private void process(Vector<?> aObject)
	{
		this.process(aObject.elements());
	}

	/**
	 * Explore an Enumeration.
	 */
	private void process(Enumeration<?> aIterator)
	{
		// Each element goes back through accept, which lets mixed element types nest, for example
		// a Vector of Hashtables of Strings.
		while (aIterator.hasMoreElements())
			this.accept(aIterator.nextElement());
	}

	/**
	 * Explore a list.
	 */
	private void process(BG_TList<?> aObject)
	{
		this.process(aObject.elements());
	}

	/**
	 * Explore a parameter group.
	 */
	private void process(AT_TPublicParameterGroup aObject)
	{
		this.process(aObject.getChildren());
	}

	/**
	 * Explore a public parameter.
	 */
	private void process(AT_TPublicParameter aObject)
	{
		this.process(aObject.getRestrictedValues());
	}

	/**
	 * Explore a restricted value.
	 */
	private void process(AT_TRestrictedValue aObject)
	{
		// Every value of the restricted value is walked, so string values add their dependencies.
		this.process(aObject.getValues());
	}

	/*
	 ############################################################################
	 ## Predicate processors
	 ############################################################################
	 */

	/**
	 * Explore a predicate.
	 */
	private void process(BG_IPredicate aObject)
	{
		// Nested predicates recurse here directly, not through accept, so an exception deep in a
		// predicate tree drops the rest of that tree up to the enclosing accept.
		if (aObject instanceof BG_TCompoundPredicate)
		{
			BG_TCompoundPredicate lPredicate;
			lPredicate = (BG_TCompoundPredicate) aObject;

			// A compound predicate is walked child by child, so names from every branch are
			// gathered.
			for (BG_IPredicate predicate : lPredicate.getPredicates())
			{
				this.process(predicate);
			}
		}
		else if (aObject instanceof BG_TComparisonPredicate)
		{
			BG_TComparisonPredicate lPredicate;
			lPredicate = (BG_TComparisonPredicate) aObject;
			this.process(lPredicate.getRule());
		}
		else if (aObject instanceof BG_TExistsPredicate)
		{
			BG_TExistsPredicate lPredicate;
			lPredicate = (BG_TExistsPredicate) aObject;
			this.process(lPredicate.getPredicate());
		}
	}

	/**
	 * Explore a rule.
	 */
	private void process(BG_IRule aObject)
	{
		// Only string rules carry text to scan. Other rule kinds add nothing.
		if (aObject instanceof BG_TStringRule)
		{
			BG_TStringRule lRule;
			lRule = (BG_TStringRule) aObject;
			this.process(lRule.getString());
		}
	}

	/**
	 * Collects the dependencies of a name.
	 */
	private void process(String aName)
	{
		Vector lDependencies;

		lDependencies = T_TName.GetDependencies(aName);
		// A null result means no dependencies, and nothing is added.
		if (lDependencies != null)
			mSmartNames.addAll(lDependencies);
	}
}
