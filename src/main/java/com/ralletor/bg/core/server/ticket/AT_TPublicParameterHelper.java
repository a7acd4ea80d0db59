/*
 * Reads, writes and checks a ticket's public parameters, each named by an option string that
 * AT_TParameterPathParser turns into a chain of steps. A read starts at the ticket's Parameters()
 * map and walks through maps, lists, nested tickets, sequence tickets, chained tickets and
 * workflow tickets, keeping the current ticket paired with the current object in a TValue. A write
 * walks every step but the final one, then either replaces one map entry or list element or hands
 * the value to a workflow helper. Workflow tickets are reached through AT_ISWFTPPHelper objects
 * made by a factory and cached per ticket for one batch call. String input is converted to
 * internal values by type info, and internal values are turned back into captions and strings for
 * display.
 */
package com.ralletor.bg.core.server.ticket;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt64;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AT_TPublicParameterHelper
{
	/**
	 * Cached regex that recognises a trailing unit short name. It stays null until GetUnitPattern
	 * builds it on first use.
	 */
	private static Pattern sUnitPattern = null;

	/* Lazy init. */
	private static synchronized Pattern GetUnitPattern() {
		// Synchronized so that concurrent first callers all see one built pattern. Later calls
		// return the cached instance.
		if (sUnitPattern == null) {
			sUnitPattern = buildPattern();
		}
		return sUnitPattern;
	}

	/**
	 * The class offers only static helpers and cannot be instantiated from outside.
	 */
	private AT_TPublicParameterHelper() { }


	/**
	 * Helper class to hold <ticket, 'target'> pair.
	 */
	private static class TValue {
		/**
		 * Ticket that owns iValue. Steps that act on tickets (task info, sequence, chain,
		 * workflow) read it, while plain map and list steps leave it unchanged.
		 */
		private AT_TTicket iTicket;
		private Object iValue;

		private TValue(AT_TTicket aTicket, Object aValue) {
			iTicket = aTicket;
			iValue = aValue;
		}

		private AT_TTicket getTicket() { return iTicket; }
		private Object getValue() { return iValue; }
	}

	/**
	 * Gets value of a parameter. 
	 * 
	 * The attribute <i>aValue</i> identifies the current target (object) or container 
	 * whose direct children are considered to take the next step into the aTicket.
	 * 
	 * Returns the content of the current Step together with the ticket it belongs to.
	 * 
	 * 
	 * TValue aValue 
	 *     The current target (object) and ticket to which the path applies.
	 * 
	 * AT_TParameterPath.Step aStep 
	 *     The Step to be applied to the current target (and ticket). 
	 * 
	 * AT_ISWFTPPHelperFactory aSWFTPPHelperFactory 
	 *     For making Helpers for accessing SWF public parameters.
	 * 
	 * Map<AT_TTicket, AT_ISWFTPPHelper> aWFTPPHelpers
	 *     An optional Map for caching AT_ISWFTPPHelper.
	 * 
	 */
	private static TValue getParameterValue(TValue aValue, AT_TParameterPath.Step aStep, AT_ISWFTPPHelperFactory aSWFTPPHelperFactory, Map<AT_TTicket, AT_ISWFTPPHelper> aWFTPPHelpers)
		throws AT_TParameterNotFoundException
	{
		// Ticket and target advance separately. Map and list steps replace only target, while
		// ticket-switching steps replace both and reset target to the new ticket's Parameters(). A
		// step of any other type falls through every branch and comes back unchanged.
		AT_TTicket ticket = aValue.getTicket();

		Object target = aValue.getValue();

		if (aStep instanceof AT_TParameterPath.NamedStep) {
			AT_TParameterPath.NamedStep step = (AT_TParameterPath.NamedStep) aStep;

			if (!(target instanceof Map)) 
				throw new AT_TParameterNotFoundException("Current container must be Map", target, new AT_TParameterPath(aStep));
			Map<?,?> map = (Map<?,?>) target;

			// The check uses containsKey rather than a null test, so a key mapped to null counts
			// as found and yields a null target instead of an exception.
			if (!map.containsKey(step.getName()))
				throw new AT_TParameterNotFoundException(target, new AT_TParameterPath(aStep));

			target = map.get(step.getName());

			// VectorStep and TicketStep are tested only inside the NamedStep branch. The name
			// first selects the map entry, and then the index or ticket check applies to that
			// entry.
			if (aStep instanceof AT_TParameterPath.VectorStep) {
				AT_TParameterPath.VectorStep vs = (AT_TParameterPath.VectorStep) aStep;

				if (!(target instanceof List<?>)) {
					throw new AT_TParameterNotFoundException("Current container must be List", target, new AT_TParameterPath(aStep));
				}

				List<?> list = (List<?>) target;

				// Only the upper bound is checked. For example, a list of size 3 accepts index 2
				// and rejects index 3 with not-found.
				if (list.size() <= vs.getIndex()) {
					throw new AT_TParameterNotFoundException(target, new AT_TParameterPath(aStep));
				}

				target = list.get(vs.getIndex());
			}
			else if (aStep instanceof AT_TParameterPath.TicketStep) {
				if (!(target instanceof AT_TTicket))
					throw new AT_TParameterNotFoundException("Current container must be AT_TTicket", target, new AT_TParameterPath(aStep));
				// Switching ticket here makes later steps such as TaskInfoStep or
				// SequenceTicketsStep act on the nested ticket rather than on the ticket the walk
				// started from.
				ticket = (AT_TTicket) target;

				target = ticket.Parameters();
			}
		}
		else if (aStep instanceof AT_TParameterPath.TaskInfoStep) {
			// Reads the task info of the current ticket whatever the target is, so it follows the
			// most recent ticket switch, not the map the previous step reached.
			target = ticket.TaskInfo();
		}
		else if (aStep instanceof AT_TParameterPath.SequenceTicketsStep) {
			// Selects the index-th child of a sequence ticket. A non-sequence ticket, or an index
			// at or beyond the child count, raises not-found; otherwise the child's Parameters()
			// becomes the new target.
			AT_TParameterPath.SequenceTicketsStep ss = (AT_TParameterPath.SequenceTicketsStep) aStep; 

			if (!ticket.IsSequence()) 
				throw new AT_TParameterNotFoundException("Current container must be SequenceTicket", ticket, new AT_TParameterPath(aStep));

			List<AT_TTicket> tickets = ticket.SequenceTickets();

			if (tickets.size() <= ss.getIndex())
				throw new AT_TParameterNotFoundException(tickets, new AT_TParameterPath(aStep));

			ticket = tickets.get(ss.getIndex());
			target = ticket.Parameters();
		}
		else if (aStep instanceof AT_TParameterPath.TicketChainStep) {
			AT_TParameterPath.TicketChainStep cs = (AT_TParameterPath.TicketChainStep) aStep;
			int index = cs.getIndex();

			// The loop runs index + 1 times, each time moving to the first value of the current
			// ticket's TicketChain map; index 0 takes one hop and index 2 takes three. Which entry
			// counts as first depends on the map's iteration order, and a ticket with no chain map
			// ends the walk with not-found.
			AT_TTicket prevTicket = ticket;

			while (index >= 0) {
				Map<String, AT_TTicket> ticketChain = prevTicket.TicketChain();
				if (ticketChain == null) {
					throw new AT_TParameterNotFoundException(
						"Current container must be ChainedTicket", prevTicket, new AT_TParameterPath(aStep));
				}
				prevTicket = ticketChain.values().iterator().next();
				index--;
			}
			ticket = prevTicket;
			target = ticket.Parameters();
		}
		else if (aStep instanceof AT_TParameterPath.SWFTTicketStep) {
			AT_TParameterPath.SWFTTicketStep swftStep = (AT_TParameterPath.SWFTTicketStep) aStep;				
			// Workflow steps apply only to tickets whose TaskName() is exactly "swft", and they
			// need a factory. Callers that pass a null factory get not-found here.
			if (!"swft".equals(ticket.TaskName())) {
				throw new AT_TParameterNotFoundException(
					"Current container must be a workflow ticket", ticket, new AT_TParameterPath(aStep));
			}
			if (aSWFTPPHelperFactory == null) {
				throw new AT_TParameterNotFoundException(
						"No support for getting public parameters", ticket, new AT_TParameterPath(aStep));
			}

			AT_TTicket fetchedTicket;
			try {
				// Reuses a helper cached for this ticket when a map is supplied. Otherwise a new
				// helper is made, bound with setSWFTTicket and stored in the map if there is one,
				// so later steps into the same ticket within one batch share it.
				AT_ISWFTPPHelper swftpph = null;

				if (aWFTPPHelpers != null) {
					swftpph = aWFTPPHelpers.get(ticket);
				}
				if (swftpph == null) {
					swftpph = aSWFTPPHelperFactory.MakeSWFTPPHelper();
					swftpph.setSWFTTicket(ticket);

					if (aWFTPPHelpers != null) {
						aWFTPPHelpers.put(ticket, swftpph);
					}
				}

				fetchedTicket = swftpph.FetchResource(swftStep.getName());
				// This not-found exception is thrown inside the try, so the catch below wraps it
				// again under "Fetching public parameter failed", with the original as the cause.
				if (fetchedTicket == null) {
					throw new AT_TParameterNotFoundException(
							"Ticket " + swftStep.getName() + " not found", ticket, new AT_TParameterPath(aStep));
				}
			}
			catch (Exception e) {
				throw new AT_TParameterNotFoundException("Fetching public parameter failed", e, ticket, new AT_TParameterPath(aStep));
			}

			ticket = fetchedTicket;
			target = ticket.Parameters();
		}

		return new TValue(ticket, target);
	}

	/**
	 * Replaces value of a parameter specified by AT_TParameterPath.Step.
	 * 
	 * The attribute <i>aValue</i> identifies the current target (object) or container 
	 * whose direct children are considered to take the next step into the aTicket.
	 * 
	 * Returns the replaced (old) value.
	 * 
	 * 
	 * TValue aValue 
	 *     The current target (object) and ticket to which the path applies.
	 * 
	 * AT_TParameterPath.Step aStep 
	 *     The Step to be replaced
	 *     
	 * Object aNewObject
	 *     The new value.
	 *  
	 */
	private static Object putParameterValue(TValue aValue, AT_TParameterPath.Step aStep, Object aNewObject)
		throws AT_TParameterNotFoundException
	{
		// Only NamedStep and its VectorStep form can be written; any other final step is rejected
		// as unsupported. The method returns what the map or list held before, which is null when
		// the entry was new.
		Object target = aValue.getValue();
		Object oldObject = null;

		if (aStep instanceof AT_TParameterPath.NamedStep) {
			AT_TParameterPath.NamedStep step = (AT_TParameterPath.NamedStep) aStep;

			if (!(target instanceof Map<?,?>))
				throw new AT_TParameterNotFoundException("Current container must be Map", target, new AT_TParameterPath(aStep));
			@SuppressWarnings("unchecked")
			Map<Object,Object> map = (Map<Object,Object>) target;

			if (aStep instanceof AT_TParameterPath.VectorStep) {
				// Unlike the read path, a missing name is not checked with containsKey. Instead
				// get returns null, which then fails the List test with not-found.
				Object vector = map.get(step.getName());

				if (!(vector instanceof List<?>)) {
					throw new AT_TParameterNotFoundException("Current container must be List", vector, new AT_TParameterPath(aStep));
				}
				AT_TParameterPath.VectorStep vs = (AT_TParameterPath.VectorStep) aStep;
				List<?> list = (List<?>) vector;

				if (list.size() <= vs.getIndex())
					throw new AT_TParameterNotFoundException(list, new AT_TParameterPath(aStep));

				@SuppressWarnings("unchecked")
				List<Object> l = (List<Object>)list;
				// List.set returns the element it displaced, and that element becomes the returned
				// old value.
				oldObject = l.set(vs.getIndex(), aNewObject);	//replace at the specified item
			}
			else {

				//
				// When BG_TAnyNull is applied to the parameter OriginalInks,
				// the OriginalInks are removed from the ticket.
				//
				if (BG_TAnyNull.sInstance.equals(aNewObject) && "OriginalInks".equalsIgnoreCase (step.getName()))
				{
					// The removed entry is returned as the old value. Null means nothing was
					// stored under that key, and in that case nothing is printed.
					oldObject = map.remove (step.getName());
					
					if (oldObject != null)
					{
						System.out.println ("Removed OriginalInks from Ticket !!!");
					}
				}
				else
					oldObject = map.put(step.getName(), aNewObject);	//replace at the specified position of a map entry
			}

		}
		else {
			throw new AT_TParameterNotFoundException("Unsupported operation", target, new AT_TParameterPath(aStep));
		}

		return oldObject;
	}


	/** Gets value of a parameter specified by AT_TParameterPath.
	 * 
	 * @param aTicket
	 * @param aParameterPath
	 * @return
	 */
	public static Object getParameterValue(AT_TTicket aTicket, AT_TParameterPath aParameterPath) 
			throws AT_TParameterNotFoundException
	{
		// Reads without a workflow factory, so any path through a workflow ticket step fails with
		// not-found.
		return getParameterValue(aTicket, aParameterPath, null);
	}

	/** Gets value of a parameter specified by AT_TParameterPath.
	 * 
	 * @param aTicket
	 * @param aParameterPath
	 * @param aSWFTPPHelperFactory
	 * @return
	 */
	public static Object getParameterValue(AT_TTicket aTicket, AT_TParameterPath aParameterPath, AT_ISWFTPPHelperFactory aSWFTPPHelperFactory) 
			throws AT_TParameterNotFoundException
	{
		// No helper cache is used, so each workflow step in the path makes a fresh helper from the
		// factory.
		return getParameterValue(aTicket, aParameterPath, aSWFTPPHelperFactory, null);
	}

	/** Gets value of a parameter specified by AT_TParameterPath.
	 * 
	 * @param aTicket
	 * @param aParameterPath
	 * @param aSWFTPPHelperFactory
	 * @param aWFTPPHelpers
	 * @return
	 */
	public static Object getParameterValue(AT_TTicket aTicket, AT_TParameterPath aParameterPath, 
			AT_ISWFTPPHelperFactory aSWFTPPHelperFactory, Map<AT_TTicket, AT_ISWFTPPHelper> aWFTPPHelpers)
			throws AT_TParameterNotFoundException
	{
		// The walk starts at the ticket's Parameters() map, and a null path skips the loop and
		// returns that map itself. Each step's result feeds the next step, and the last step's
		// value is returned.
		TValue currentValue = new TValue(aTicket, aTicket.Parameters());

		AT_TParameterPath path = aParameterPath;
		while (path != null) {
			AT_TParameterPath.Step step = path.getStep();
			try {
				currentValue = getParameterValue(currentValue, step, aSWFTPPHelperFactory, aWFTPPHelpers);
			}
			catch (AT_TParameterNotFoundException e) {
				if (path == aParameterPath)
					throw e;			//re-throw original exception with the correct parameter path
				// A failure after the first step is wrapped with the ticket's root parameters and
				// the whole path, so the caller sees the full option reference rather than only
				// the failing step.
				throw new AT_TParameterNotFoundException(e, aTicket.Parameters(), aParameterPath);	//wrap new exception
			}
			path = path.getNext();
		}

		return currentValue.getValue();
	}

	/**
	 * Gets all public parameter values.
	 * 
	 * @param aErrors
	 * @param aTicket
	 * @param aSWFTPPHelperFactory
	 * @return
	 */
	public static Hashtable<String, Object> getParameterValues(Map<String, Throwable> aErrors, AT_TTicket aTicket, AT_ISWFTPPHelperFactory aSWFTPPHelperFactory)
	{
		// Every option name of every public parameter is read as its own path, and results go into
		// a Hashtable keyed by the option string. Null values are left out because Hashtable
		// rejects null values.
		Hashtable<String, Object> values = new Hashtable<String, Object>();
		// One helper cache serves the whole call, so several options inside the same workflow
		// ticket share one helper.
		HashMap<AT_TTicket, AT_ISWFTPPHelper> wftpphelpers = new HashMap<AT_TTicket, AT_ISWFTPPHelper>();

		Object value = null;

		// One parser is reused for all options; setParameterRef gives it each option string before
		// parse.
		AT_TParameterPathParser parser = new AT_TParameterPathParser();

		Iterator<AT_TPublicParameter> itParams = null;

		Collection<AT_TPublicParameterGroup> publicParameterGroups = aTicket.PublicParameters();

		Iterator<AT_TPublicParameterGroup> itGroups = publicParameterGroups.iterator();
		while (itGroups.hasNext()) {
			Collection<AT_TPublicParameter> publicParameters = itGroups.next().getChildren();
			itParams = publicParameters.iterator();
			while (itParams.hasNext()) {
				AT_TPublicParameter publicParameter = itParams.next();
				for (String parameterRef : publicParameter.getOptionNames()) {
					try {
						parser.setParameterRef(parameterRef);
						AT_TParameterPath parameterPath = parser.parse();
						value = getParameterValue(aTicket, parameterPath, aSWFTPPHelperFactory, wftpphelpers);
						if (value != null) {
							values.put(parameterRef, value);
						}
					}
					catch (Exception e) {
						// Any parse or lookup failure is recorded under its option string and the
						// loop goes on, so one bad option does not hide the others.
						aErrors.put(parameterRef, e);
					}
				}
			}
		}

		return values;
	}

	/**
	 * Generate a map of all public parameters.
	 * @param aTicket
	 * @return 
	 * @throws AT_TParameterPathParser.ParameterPathSyntaxException
	 * @throws AT_TParameterNotFoundException
	 */
	public static Hashtable<String, Object> getParameterValues(AT_TTicket aTicket, AT_ISWFTPPHelperFactory aSWFTPPHelperFactory)
		throws AT_TParameterPathParser.ParameterPathSyntaxException, AT_TParameterNotFoundException 
	{
		// Same walk as the error-collecting overload, except that the first parse or lookup
		// failure propagates and the values gathered so far are discarded.
		Hashtable<String, Object> values = new Hashtable<String, Object>();

		Object value = null;

		AT_TParameterPathParser parser = new AT_TParameterPathParser();

		Iterator<AT_TPublicParameter> itParams = null;

		Collection<AT_TPublicParameterGroup> publicParameterGroups = aTicket.PublicParameters();
		HashMap<AT_TTicket, AT_ISWFTPPHelper> wftpphelpers = new HashMap<AT_TTicket, AT_ISWFTPPHelper>();

		Iterator<AT_TPublicParameterGroup> itGroups = publicParameterGroups.iterator();
		while (itGroups.hasNext()) {
			Collection<AT_TPublicParameter> publicParameters = itGroups.next().getChildren();
			itParams = publicParameters.iterator();
			while (itParams.hasNext()) {
				AT_TPublicParameter publicParameter = itParams.next();
				for (String parameterRef : publicParameter.getOptionNames()) {
					parser.setParameterRef(parameterRef);
					AT_TParameterPath parameterPath = parser.parse();
					value = getParameterValue(aTicket, parameterPath, aSWFTPPHelperFactory, wftpphelpers);
					if (value != null) {
						values.put(parameterRef, value);
					}
				}
			}
		}

		return values;
	}	

	/** Sets value of a parameter specified by AT_TParameterPath.
	 * 
	 * @param aTicket
	 * @param aParameterPath
	 * @param aValue
	 * @return
	 */
	public static Object putParameterValue(
			AT_TTicket aTicket,
			AT_TParameterPath aParameterPath, Object aValue)
			throws AT_TParameterNotFoundException
	{
		// no caching currently.
		return putParameterValue(aTicket, aParameterPath, aValue, null, null);
	}

	/** Sets value of a parameter specified by AT_TParameterPath.
	 * Supports workflow public parameters; these require a non-null factory.
	 * 
	 * Note: The specified workflow parameter is applied immediately, so 
	 *   any exception thrown at that time indicates whether the value is accepted or not.
	 * 
	 * @param aTicket
	 * @param aParameterPath
	 * @param aValue
	 * @param aSWFTPPHelperFactory
	 * @param aSWFTPPHelpers
	 * @return
	 */
	private static Object putParameterValue(AT_TTicket aTicket, AT_TParameterPath aParameterPath, Object aValue,
			AT_ISWFTPPHelperFactory aSWFTPPHelperFactory, Map<AT_TTicket, AT_ISWFTPPHelper> aSWFTPPHelpers)
		throws AT_TParameterNotFoundException
	{
		// Walks every step but the last, using reads without a factory, and stops early at the
		// first SWFTTicketStep. For a path a/b/c the loop reads a and b and leaves c as the step
		// to write. The reads never need a factory because the loop halts in front of any workflow
		// step.
		AT_TParameterPath path = aParameterPath;
		TValue currentValue = new TValue(aTicket, aTicket.Parameters());
		while (path.getNext() != null && !(path.getStep() instanceof AT_TParameterPath.SWFTTicketStep)) {	// skip the last step
			AT_TParameterPath.Step step = path.getStep();
			try {
				currentValue = getParameterValue(currentValue, step, null, null);
			}
			catch (AT_TParameterNotFoundException e) {
				throw new AT_TParameterNotFoundException(e, aTicket.Parameters(), aParameterPath);
			}
			path = path.getNext();
		}

		// lastStep is either the true final step or the workflow step the loop stopped at. In the
		// workflow case, path.getNext() is the rest of the path inside the workflow ticket.
		AT_TParameterPath.Step lastStep = path.getStep();

		// This is the ticket reached by the walk, so a workflow step after a TicketStep or
		// SequenceTicketsStep uses the nested ticket.
		AT_TTicket ticket = currentValue.getTicket();
		Object oldObject;

		if (lastStep instanceof AT_TParameterPath.SWFTTicketStep) {
			if (aSWFTPPHelperFactory == null)
				throw new AT_TParameterNotFoundException(
						"No support for setting Workflow parameters", ticket, new AT_TParameterPath(lastStep));

			AT_ISWFTPPHelper swftpph = null;
			if (aSWFTPPHelpers != null) {
				swftpph = aSWFTPPHelpers.get(ticket);
			}
			if (swftpph == null) {
				try {
					swftpph = aSWFTPPHelperFactory.MakeSWFTPPHelper();
					swftpph.setSWFTTicket(ticket);
					if (aSWFTPPHelpers != null) {
						aSWFTPPHelpers.put(ticket, swftpph);
					}
				}
				catch (Exception e) {
					throw new AT_TParameterNotFoundException("Applying Workflow parameter failed", e, ticket, aParameterPath);
				}
			}

			// The rest of the path, rendered with toString(), is the single key handed to
			// UpdateResource together with the new value. The helper exposes no previous value, so
			// null is returned as the old value.
			Hashtable<String, Object> parameterValues = new Hashtable<String, Object>(1);
			parameterValues.put(path.getNext().toString(), aValue);
			try {
				swftpph.UpdateResource(((AT_TParameterPath.SWFTTicketStep)lastStep).getName(), parameterValues);
				oldObject = null;
			}
			catch (Exception e) {
				throw new AT_TParameterNotFoundException("Applying Workflow parameter failed", e, ticket, aParameterPath);
			}
		}
		else {
			try {
				// Non-workflow writes delegate to the map or list replacement, and its not-found
				// is rewrapped with the whole path.
				oldObject = putParameterValue(currentValue, lastStep, aValue);
			}
			catch (AT_TParameterNotFoundException e) {
				throw new AT_TParameterNotFoundException(e, aTicket.Parameters(), aParameterPath);
			}
		}

		return oldObject;
	}

	/**
	 * Apply all specified public parameters.
	 *
	 * Returns the replaced (old) values.
	 *
	 * @param aTicket
	 * @param aValues
	 * @param aSWFTPPHelperFactory
	 * @return
	 * @throws AT_TParameterNotFoundException
	 * @throws AT_TParameterPathParser.ParameterPathSyntaxException
	 */
	public static Hashtable<String, Object> putParameterValues(
			AT_TTicket aTicket, Map<String, Object> aValues, AT_ISWFTPPHelperFactory aSWFTPPHelperFactory)
			throws AT_TParameterPathParser.ParameterPathSyntaxException, AT_TParameterNotFoundException
	{
		// Writes each entry in the map's iteration order and collects the displaced values by
		// option string. Entries whose old value is null, such as new keys and workflow writes,
		// are not recorded. A parse or write failure stops the loop, and earlier entries stay
		// applied.
		Hashtable<String, Object> oldValues = new Hashtable<String, Object>();

		HashMap<AT_TTicket, AT_ISWFTPPHelper> helpers = new HashMap<AT_TTicket, AT_ISWFTPPHelper>();
		
		AT_TParameterPathParser parser = new AT_TParameterPathParser();

		for (Map.Entry<String, Object> value : aValues.entrySet()) {
			parser.setParameterRef(value.getKey());
			AT_TParameterPath parameterPath = parser.parse();
			Object oldValue = putParameterValue(aTicket, parameterPath, value.getValue(), aSWFTPPHelperFactory, helpers);
			if (oldValue != null) {
				oldValues.put(value.getKey(), oldValue);
			}
		}

		try {
			// After all writes, every workflow helper made during the call is released with
			// unsetSWFTTicket. A failure there is wrapped in an unchecked RuntimeException.
			for (AT_ISWFTPPHelper helper : helpers.values()) {
				helper.unsetSWFTTicket();
			}
		} catch (Exception e) {
			throw new RuntimeException("Failed to apply public parameter values", e);
		}

		return oldValues;
	}


	/**
	 * Takes a map containing (optionName,string) representation of values of public parameters
	 * and applies them to the specified ticket.
	 * 
	 * @param aTicket
	 * @param aValues
	 * @param aSWFTPPHelperFactory
	 * @return
	 * @throws AT_TParameterNotFoundException
	 * @throws AT_TParameterPathParser.ParameterPathSyntaxException
	 */
	public static Hashtable<String, Object> putParameterValuesStr
			(AT_TTicket aTicket, Map<String, Object> aValues, AT_ISWFTPPHelperFactory aSWFTPPHelperFactory)
			throws AT_TParameterPathParser.ParameterPathSyntaxException, AT_TParameterNotFoundException
	{
		// Builds a map from option string to internal value and hands it to putParameterValues.
		// Each public parameter is looked up by its first option only, and that one input value
		// then feeds every option of the parameter.
		Map<String, Object> values = new HashMap<String, Object>();

		Iterator<AT_TPublicParameterGroup> itGroup = aTicket.PublicParameters().iterator();
		while (itGroup.hasNext()) {
			Vector<AT_TPublicParameter> publicParameters = itGroup.next().getChildren();	
			Iterator<AT_TPublicParameter> itParam = publicParameters.iterator();
			while (itParam.hasNext()) {
				AT_TPublicParameter publicParam = itParam.next();
				if (publicParam.getOptionNames().isEmpty()) 
					continue;
				
				// NOTE: only the value of the first option is looked up.
				String optionName = publicParam.getOptionNames().get(0);

				if (!aValues.containsKey(optionName))
					continue;

				Object strValue = aValues.get(optionName);

				//convert restricted values
				List<AT_TRestrictedValue> restrictedValues = publicParam.getRestrictedValues();
				// For a restricted parameter the input is a restricted value's name. A match
				// copies that value's list onto the option names by position: options [a, b] with
				// values [1, 2] give a=1 and b=2. An unknown name adds nothing, and a restricted
				// parameter never reaches the conversion below.
				if (! restrictedValues.isEmpty()) {
					for (int i=0; i<restrictedValues.size(); i++) {
						AT_TRestrictedValue restrictedValue = restrictedValues.get(i);
						if (restrictedValue.getName().equals(strValue)) {
							for (int j=0; j<publicParam.getOptionNames().size(); j++) {
								values.put(publicParam.getOptionNames().get(j), restrictedValue.getValues().get(j));
							}
							break;
						}
					} // for

					continue;
				} // if

				// Missing type infos become an empty list, so every option converts with a null
				// type, and convert falls back to the type of the parameter's current value.
				List<AT_ITypeInfo> typeInfos = publicParam.getTypeInfos();
				if (typeInfos == null) {
					typeInfos = new Vector<AT_ITypeInfo>();
				}

				List<String> optionNames = publicParam.getOptionNames();
				for (int j=0; j<optionNames.size(); j++) {
					String optionName2 = optionNames.get(j); 
					AT_ITypeInfo typeInfo = null;
					if (j < typeInfos.size()) {
						typeInfo = typeInfos.get(j);	
					}
					// String input is converted directly. A non-string with a list type is treated
					// as a list whose items are converted one by one, and anything else is stored
					// unchanged.
					if (strValue instanceof String) {
						values.put(optionName2, convert(strValue, typeInfo, optionName2, aTicket, aSWFTPPHelperFactory));
					} else if (typeInfo instanceof AT_TListType) {
						// complex data type!
						AT_TListType listType = (AT_TListType) typeInfo;
						if (listType.getItemNames().isEmpty()) {
							// flat list
							List<Object> list = (List<Object>)strValue;
							List<Object> newList = new ArrayList<Object>();
							for (Object item : list) {
								// Items are typed through the path optionName[0], so the type
								// lookup reads the ticket's current first element to infer the
								// item type.
								newList.add(convert(item, listType.getItemInfo(), optionName2 + "[0]", aTicket, aSWFTPPHelperFactory));
							}
							values.put(optionName2, newList);
						} else {
							// 2-dimensional list
							List<Map<String,Object>> list = (List<Map<String,Object>>)strValue;
							List<Map<String, Object>> newList = new ArrayList<Map<String, Object>>();
							for (Map<String, Object> item : list) {
								Map<String, Object> newItem = new HashMap<String, Object>();
								for (Map.Entry<String, Object> entry : item.entrySet()) {
									// Each row key must be one of the list's item names, and its
									// position picks the matching item type. An unknown key
									// rejects the whole input with IllegalArgumentException.
									int pos = listType.getItemNames().indexOf(entry.getKey());
									if (pos >= 0) {
										AT_ITypeInfo innerTypeInfo = listType.getItemTypes().get(pos);
										Object newValue = convert(entry.getValue(), innerTypeInfo, optionName2 + "[0]/" + entry.getKey(), aTicket, aSWFTPPHelperFactory);
										newItem.put(entry.getKey(), newValue);
									} else {
										throw new IllegalArgumentException("Invalid parameter " + optionName2);
									}
								}
								newList.add(newItem);
							}
							values.put(optionName2, newList);
						}
					} else {
						values.put(optionName2, strValue);
					}
				}
			}
		}

		return putParameterValues(
			aTicket, values, aSWFTPPHelperFactory
		);
	}

	/**
	 * Return value of public parameter represented by type info and string value in public parameter's format.
	 * 
	 * @param optionName Option name corresponding to the object. Usually OptionNames[0] of the public parameter it is used for.
	 * @throws AT_TParameterNotFoundException 
	 * @throws AT_TParameterPathParser.ParameterPathSyntaxException 
	 */
	private static Object convert(Object strValue, AT_ITypeInfo aTypeInfo, String optionName, AT_TTicket aTicket, AT_ISWFTPPHelperFactory aSWFTPPHelperFactory) throws AT_TParameterPathParser.ParameterPathSyntaxException, AT_TParameterNotFoundException {
		// Support for automatic type conversion with polymorph simple types.
		AT_TSimpleType.Type dataType = null;
		// Implicit, missing or unit types need a concrete simple type, taken from the parameter's
		// current value in the ticket. For a unit type the type info is kept and the found type is
		// passed on as the number format; otherwise the found type replaces the type info.
		if (aTypeInfo == null || aTypeInfo.equals(IMPLICIT) || aTypeInfo instanceof AT_TUnitType) {
			dataType = determineParameterType(aTicket, optionName, aSWFTPPHelperFactory); // determine data type from current parameter value
			
			if (dataType == null) {
				throw new AT_TParameterNotFoundException("Failed to determine type of the specified parameter:" + optionName);		
			}
			
			if (aTypeInfo == null || aTypeInfo.equals(IMPLICIT)) {
				aTypeInfo = new AT_TSimpleType(dataType);
			}
		}

		// The input is cast to String here. A null result from the type dispatcher, meaning a type
		// kind it does not handle, becomes IllegalArgumentException.
		Object value = convert(aTypeInfo, (String) strValue, dataType);
		if (value == null) {
			throw new IllegalArgumentException(strValue + "is not a valid value for the type " + aTypeInfo);
		}
		return value;
	}

	/**
	 * Find public parameter by UserDisplayName or DisplayName (if UserDisplayName not exist).
	 *
	 * @param aTicket
	 * @param aUserDisplayName Used UserDisplayName or DisplayName
	 * @return
	 */
	private static AT_TPublicParameter findPublicParameter(AT_TTicket aTicket, String aUserDisplayName) {
		// A null name returns null at once. UserDisplayName is used when non-empty, otherwise
		// DisplayName. The first match across all groups is returned, so duplicate names resolve
		// to the earliest parameter.
		if (aUserDisplayName == null) {
			return null;
		}
		Iterator<AT_TPublicParameterGroup> itGroup = aTicket.PublicParameters().iterator();
		while (itGroup.hasNext()) {
			Vector<AT_TPublicParameter> publicParameters = itGroup.next().getChildren();
			Iterator<AT_TPublicParameter> itParam = publicParameters.iterator();
			while (itParam.hasNext()) {
				AT_TPublicParameter publicParam = itParam.next();
				String displayName = publicParam.getUserDisplayName();
				if (displayName == null || displayName.length() <= 0) {
					displayName = publicParam.getDisplayName();
				}
				if (aUserDisplayName.equals(displayName)) {
					return publicParam;
				}
			}
		}

		return null;
	}

	/**
	 * Matches on the restricted value's name only and returns the first match, or null if none
	 * matches.
	 */
	private static AT_TRestrictedValue findRestrictedValue(List<AT_TRestrictedValue> restrictedValues, String captionOrValue) {
		for (AT_TRestrictedValue aRestrictedValue : restrictedValues) {
			if (captionOrValue.equals(aRestrictedValue.getName())) {
				return aRestrictedValue;
			}
		}
		return null;
	}

	/**
	 * Returns the index of the first restricted value whose value list equals the given list under
	 * List.equals (element by element, in order), or -1 if none does.
	 */
	private static int findRestrictedValue(
			List<AT_TRestrictedValue> restrictedValues, List<Object> values) {
		for (int i=0; i<restrictedValues.size(); i++) {
			AT_TRestrictedValue restrictedValue = restrictedValues.get (i);

			List<Object>	values2 = restrictedValue.getValues();

			if (values.equals(values2))
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the default restricted value for the specified (restricted) Public Parameter.
	 * 
	 * @param publicParam
	 * @param aTicket
	 * @param aSWFTPPHelperFactory
	 * @param helpers
	 * @return
	 */
	private static int getDefaultRestrictedValue(
			AT_TPublicParameter publicParam, AT_TTicket aTicket,
			AT_ISWFTPPHelperFactory aSWFTPPHelperFactory,
			Map<AT_TTicket, AT_ISWFTPPHelper> helpers) {
		
		// Reads the current value of each option in option order and looks for the restricted
		// value whose values equal that list; its index is the default. An option that fails to
		// read is printed and left out, so the list compared is then shorter than the option list.
		AT_TParameterPathParser parser = new AT_TParameterPathParser();
		
		Vector<AT_TRestrictedValue>	restrictedValues = publicParam.getRestrictedValues();

		List<Object> values = new ArrayList<Object>(publicParam.getOptionNames().size());
		for (int i=0; i<publicParam.getOptionNames().size(); i++) {
			String optionName = publicParam.getOptionNames().get (i);

			try {
				parser.setParameterRef(optionName);

				AT_TParameterPath parameterPath = parser.parse();

				Object value = getParameterValue(aTicket, parameterPath, aSWFTPPHelperFactory, helpers);
				
				values.add (value);
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}

		int pos = findRestrictedValue(restrictedValues, values);
		if (pos >= 0)
		{
			return pos;
		} else {
			// not found!
			System.out.println("Warning: default restricted value of Public Parameter " 
					+ publicParam.getDisplayName()
					+ " not found");
			// With no match, the parameter's stored default index is returned unchanged after a
			// warning on standard output.
			return publicParam.getDefault();	//not found!
		}
	}

	/**
	 * Returns true if the specified Ticket has at least one Public Parameter.
	 * @param ticket
	 * @return
	 */
	public static boolean hasPublicParameters(AT_TTicket ticket) {
		// Becomes true as soon as any group holds a non-null parameter. A null group collection,
		// empty groups, or groups holding only nulls give false.
		boolean hasPublicParameters = false;
		Collection<AT_TPublicParameterGroup> publicParameterGroups = ticket.PublicParameters();
		if (publicParameterGroups != null) {
			for (AT_TPublicParameterGroup publicPatameterGroup : publicParameterGroups) {
				Collection<AT_TPublicParameter> publicParameters = publicPatameterGroup.getChildren();
				if (publicParameters != null && ! publicParameters.isEmpty()) {
					for (AT_TPublicParameter publicParameter : publicParameters) {
						if (publicParameter != null) {
							hasPublicParameters = true;
							break;
						}
					}
					if (hasPublicParameters) {
						break;
					}
				}
			}
		}

		return hasPublicParameters;
	}

	/**
	 * Takes over values of all public parameters from the specified Source Ticket to the Targe one.
	 * 
	 * Note that the Public Parameters must overlap, otherwise currently no error or exception will be reported.
	 * 
	 * @param targetTicket
	 * @param sourceTicket
	 * @param aSWFTPPHelperFactory
	 */
	public static void takeoverPublicParameterValues(
			AT_TTicket targetTicket, AT_TTicket sourceTicket, 
			AT_ISWFTPPHelperFactory aSWFTPPHelperFactory)
	{
		// Source values are read with errors collected into a throwaway map, so unreadable options
		// are simply skipped. Nothing happens when no value could be read.
		Map<String, Object> values = getParameterValues(new HashMap<String, Throwable>(), sourceTicket, aSWFTPPHelperFactory);
		if (values == null || values.isEmpty()) {
			return;
		}
		
		try {
			// Write failures are printed and ignored, so the target keeps whatever was applied
			// before the failure.
			putParameterValues(targetTicket, values, aSWFTPPHelperFactory);
		} catch (AT_TParameterPathParser.ParameterPathSyntaxException | AT_TParameterNotFoundException e) {
			e.printStackTrace();
		}

		Collection<AT_TPublicParameterGroup> publicParameterGroups = targetTicket.PublicParameters();
		if (publicParameterGroups == null) {
			return;
		}
		
		// After the copy, each restricted parameter of the target gets its default index
		// recomputed from the target's new current values. One helper cache serves all of those
		// reads.
		Map<AT_TTicket, AT_ISWFTPPHelper> helpers = new HashMap<AT_TTicket, AT_ISWFTPPHelper>();

		for (AT_TPublicParameterGroup publicPatameterGroup : publicParameterGroups) {
			if (publicPatameterGroup == null) {
				continue;
			}
			Collection<AT_TPublicParameter> publicParameters = publicPatameterGroup.getChildren();
			if (publicParameters == null) {
				continue;
			}

			for (AT_TPublicParameter publicParam : publicParameters) {
				if (publicParam == null) {
					continue;
				}

				Vector<AT_TRestrictedValue>	restrictedValues = publicParam.getRestrictedValues();
				if (restrictedValues != null && ! restrictedValues.isEmpty()) 
				{
					int restrictedValue = getDefaultRestrictedValue(publicParam, targetTicket, aSWFTPPHelperFactory, helpers);
					
					publicParam.setDefault(restrictedValue);
				}
			}
		}

	}

	/**
	 * Prepares type info for display by changing it in place. Smart types are flagged, a popup's
	 * value list is replaced by its captions, and list types recurse into their item types. Once a
	 * popup's values are captions, toPublicValue can no longer map internal values, so it must run
	 * before this on the same type.
	 */
	private static void toPublicType(AT_ITypeInfo info) {
		if (info instanceof AT_ISmart) {
			((AT_ISmart) info).setSmart(true);
		}
		if (info instanceof AT_TPopupType) {
			AT_TPopupType type = (AT_TPopupType) info;
			@SuppressWarnings("unchecked")
			Collection<Object> values = (Collection<Object>) type.getValues();
			
			values.clear();
			values.addAll(type.getCaptions());
		} else if (info instanceof AT_TListType) {
			AT_TListType m = (AT_TListType)info;
			List<? extends AT_ITypeInfo> newTypes = m.getItemTypes();
			for(AT_ITypeInfo ti : newTypes) {
				toPublicType(ti);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private static Object toPublicValue(AT_ITypeInfo info, Object value) {
		// Turns an internal value into its display form. A popup value becomes the caption at the
		// same index, so values [0, 1] with captions [Off, On] turn 1 into On; a value not in the
		// list is returned as is. Popup and list checks come first, so the smart branch only sees
		// other smart types.
		Object result = value;
		if (info instanceof AT_TPopupType) {
			AT_TPopupType type = (AT_TPopupType) info;
			Object oldSelectedValue = value;

			int index = type.getValues().indexOf(oldSelectedValue);
			Object newSelectedValue = null;
			if (index >= 0) {
				newSelectedValue = type.getCaptions().get(index);

				result = newSelectedValue;
			}
		} else if (info instanceof AT_TListType) {
			AT_TListType m = (AT_TListType)info;
			// A list with no item names is flat, and each element converts by the single item
			// info. Otherwise each row is a map whose keys are looked up among the item names, and
			// keys that are not item names are dropped from the copy.
			if (m.getItemNames().isEmpty()) {
				List<Object> l = (List<Object>) value;
				List<Object> newValue = new ArrayList<Object>();
				for(Object item : l) {
					newValue.add(toPublicValue(m.getItemInfo(), item));
				}
				result = newValue;
			} else {
				List<Map<String,Object>> l = (List<Map<String,Object>>) value;
				List<Object> newValue = new ArrayList<Object>();
				for(Object item : l) {
					Map<String, Object> itemM = (Map<String, Object>) item;
					Map<String, Object> newItemM = new HashMap<String, Object>();
					for (Map.Entry<String, Object> e: itemM.entrySet()) {
						int index = m.getItemNames().indexOf(e.getKey());
						if (index >= 0) {
							AT_ITypeInfo info2 = m.getItemTypes().get(index);
							Object newItem = toPublicValue(info2, e.getValue());
							newItemM.put(e.getKey(), newItem);
						}
					}
					newValue.add(newItemM);
				}
				result = newValue;
			}
		} else if (info instanceof AT_ISmart) {
			// A smart value is shown as its toString(), and null stays null.
			result = (value == null) ? null : value.toString();
		}
		
		return result;	
	}


	/**
	 * Returns Array (List) of 2 elements: the collection of public parameter groups
	 * and a Map<String, Object>. The first holds the AT Public Parameters and the 
	 * second is a map containing current values for UI representation.
	 * 
	 * @param oldValues map of old value
	 * @param aTicket
	 * @param aSWFTPPHelperFactory
	 * @return
	 */
	public static List<Object> getPublicParametersAndValuesStr(
			AT_TTicket aTicket,
			Map<String, Object> oldValues,
			AT_ISWFTPPHelperFactory aSWFTPPHelperFactory) {

		// Builds display values keyed by each parameter's first option. A caller-supplied old
		// value wins; a restricted parameter shows the name of its default restricted value; other
		// parameters read each option and convert it for display. The groups are returned as is,
		// with their type infos changed in place by toPublicType.
		List<Object> result = new ArrayList<Object>();

		Map<String, Object> values = new HashMap<String, Object>();

		Collection<AT_TPublicParameterGroup> publicParameterGroups = 
				aTicket.PublicParameters();

		HashMap<AT_TTicket, AT_ISWFTPPHelper> helpers = new HashMap<AT_TTicket, AT_ISWFTPPHelper>();
		AT_TParameterPathParser parser = new AT_TParameterPathParser();

		Iterator<AT_TPublicParameterGroup> itGroups = publicParameterGroups.iterator();
		while (itGroups.hasNext()) {
			Vector<AT_TPublicParameter> publicParameters = itGroups.next().getChildren();

			Iterator<AT_TPublicParameter> itParams = publicParameters.iterator();
			while (itParams.hasNext()) {
				AT_TPublicParameter publicParam = itParams.next();

				String option = publicParam.getOptionNames().get(0);

				try {
					if (oldValues.containsKey(option)) {
						// user provided value
						values.put(option, oldValues.get(option));
					} else { 	// special handling for restricted values
						Vector<AT_TRestrictedValue>	restrictedValues = publicParam.getRestrictedValues();
						if (!restrictedValues.isEmpty()) 
						{
							AT_TRestrictedValue rv = restrictedValues.get(publicParam.getDefault());
							values.put(option, rv.getName());
						} else {
							// All options are written under the first option's key, so when there
							// are several options the last one read is what remains.
							for (int i = 0; i < publicParam.getOptionNames().size(); i++) {
								parser.setParameterRef(publicParam.getOptionNames().get(i));
								AT_TParameterPath parameterPath = parser.parse();						

								Object value = getParameterValue(aTicket, parameterPath, aSWFTPPHelperFactory, helpers);
								values.put(option, toPublicValue(publicParam.getTypeInfos().get(i), value));
							}
						}
					}

					// Only parameters with exactly one type info are converted for display. This
					// happens after their value was converted, because toPublicType overwrites
					// popup values with captions.
					if (publicParam.getTypeInfos().size() == 1) {
						AT_ITypeInfo type = publicParam.getTypeInfos().firstElement();
						toPublicType(type);
					}
				}
				catch (Exception e) {
					// A failure for one parameter is printed and the loop moves on. That parameter
					// has no entry in values unless one was put before the failure.
					e.printStackTrace();
					System.out.println("Invalid parameter " + option);
				}
			}
		}

		result.add(publicParameterGroups);
		result.add(values);

		return result;
	}


	/**
	 * Apply public parameters by (User)DisplayName and value.
	 *
	 * @param ticket The ticket where parameters need to be applied
	 * @param parameters Map containing (User)DisplayName and Values
	 * @param factory Swift factory
	 *
	 * @throws AT_TParameterNotFoundException
	 * @throws AT_TParameterPathParser.ParameterPathSyntaxException
	 */

	@SuppressWarnings("unchecked")
	public static void applyPublicParameterValues(
			AT_TTicket ticket,
			Map<String, String> parameters,
			AT_ISWFTPPHelperFactory factory
	)
		throws
			AT_TParameterNotFoundException,
			AT_TParameterPathParser.ParameterPathSyntaxException
	{
		// Each entry pairs a (User)DisplayName with a string that is either a restricted value
		// name or the raw value to convert.
		Iterator<Map.Entry<String, String>> itParams;

		itParams = parameters.entrySet().iterator ();

		// collects the values of all entries applied so far
		Map<String, Object> values = new HashMap<String, Object>();

		// values is never cleared, so each putParameterValues call writes every entry prepared so
		// far, not just the current one. With entries A then B, A is written twice and B once.
		while (itParams.hasNext ())
		{
			Map.Entry<String, String> entry = itParams.next ();

			String userDisplayName = entry.getKey ();
			String restrictedValueName = entry.getValue ();

			//
			//	Check if a public parameter with the indicated UserDisplayName exist.
			//
			AT_TPublicParameter publicParameter = findPublicParameter (ticket, userDisplayName);

			if (publicParameter == null)
			{
				throw new AT_TParameterNotFoundException("Public Parameter with the specified (User)DisplayName not found:" + userDisplayName);
			}

			//
			//	Prepare simple public parameter values
			//
			List<AT_TRestrictedValue>	restrictedValues = publicParameter.getRestrictedValues();
			if (restrictedValues != null && ! restrictedValues.isEmpty())
			{
				AT_TRestrictedValue	value = findRestrictedValue (restrictedValues, restrictedValueName);

				if (value == null)
				{
					throw new AT_TParameterNotFoundException("Restricted value with the specified name not found:" + restrictedValueName);
				}

				List<String>	optionNames = publicParameter.getOptionNames ();
				List<Object>	optionValues = value.getValues ();

				// The loop runs over the restricted value's values and pairs value j with option
				// name j.
				for (int j = 0; j < optionValues.size (); j++)
				{
					String optionName = optionNames.get (j);
					Object optionValue = optionValues.get (j);

					values.put (optionName, optionValue);
				}
			}
			else
			{
				//
				//	Prepare complex public parameter values
				//
				List<AT_ITypeInfo> typeInfos = publicParameter.getTypeInfos ();

				if (typeInfos == null)
				{
					typeInfos = new Vector<AT_ITypeInfo> ();
				}


				List<String> optionNames = publicParameter.getOptionNames ();


				for (int j = 0; j < optionNames.size (); j++)
				{
					String optionName = optionNames.get (j);
					Object newValue = null;
					AT_ITypeInfo typeInfo = null;

					if (j < typeInfos.size ())
					{
						typeInfo = typeInfos.get (j);
					}

					// Every option of the parameter is converted from the same input string, each
					// with its own type info when one exists at that position.
					newValue = convert (restrictedValueName, typeInfo, optionName, ticket, factory);

					values.put (optionName, newValue);
				}
			}

			//
			//	Apply public parameter
			//
			putParameterValues (ticket, values, factory);
		}
	}


	/**
	 * Convert value from string representation to AT internal value (according to the specified type info).
	 *
	 * @param type
	 * @param value
	 * @param dataType default data type in case the parameter is of implicit or union data type.
	 * @return
	 */
	private static Object convert(AT_ITypeInfo type, String value, AT_TSimpleType.Type dataType)
	{
		// Dispatches on the type kind. Kinds not handled here, and RPC types whose result is not
		// ListOfStrings, leave result null, which the calling convert reports as an invalid value.
		Object result = null;

		if (type instanceof AT_TSimpleType)
		{
			result = ((AT_TSimpleType)type).convert (value);
		}
		else if (type instanceof AT_TPopupType)
		{
			AT_TPopupType type2 = (AT_TPopupType)type;
			List<String> captions = type2.getCaptions();

			//
			//	Find index of the element with the specified caption
			//
			boolean found = false; 
			int i = 0;

			// Caption lookup is exact and case-sensitive. The found index picks the internal
			// value, so caption On at index 1 yields values.get(1).
			while (!found && i < captions.size())
			{
				if (value.equals (captions.get (i)))
				{
					found = true;
				}
				else
				{
					i++;
				}
			}

			if (found)
			{
				result = type2.getValues().get(i);
			}
			else
			{
				throw (new IllegalArgumentException ("The specified value is not valid:" + value));
			}

		}
		else if (type instanceof AT_TCustomSettingsType)
		{
			// Custom settings keep the raw string.
			result = value;
		}
		else if (type instanceof AT_TURLType)
		{
			// The constructor is tried first, and any exception from it falls back to FromString2.
			// Only a syntax error from FromString2 becomes IllegalArgumentException.
			try {
				//
				//	Try the constructor first
				//
				result = new BG_TURL(value);
			} catch (Exception e) {
				//otherwise use the static function
				try {
					BG_TURL valURL = BG_TURL.FromString2(value);
					result = valURL;
				} catch (BG_EHRSyntaxError e2) {
					throw new IllegalArgumentException("The specified value is not a valid URL:" + value, e2);
				}
			}

		}
		else if (type instanceof AT_TUnitType)
		{
			AT_TUnitType type3 = (AT_TUnitType)type;

			result = convert (type3, value, dataType);

		}
		else if (type instanceof AT_TRPCType)
		{
			AT_TRPCType.TResultType resultType = ((AT_TRPCType)type).getResultType();

			if (AT_TRPCType.TResultType.ListOfStrings.equals (resultType))
			{
				result = value;
			}
		}

		return (result);
	}


	private static Pattern buildPattern ()
	{
		// Joins unit short names with '|' into one alternation anchored at the end, so a full
		// match means the input ends with a unit name. Because the leading .* is greedy, when
		// short names overlap the group captures the shortest suffix that ends the input.
		StringBuilder builder = new StringBuilder (20);

		AT_TUnitType.Unit[]	sortedUnits = AT_TUnitType.Unit.values();

		for (int i=0; i< sortedUnits.length - 2; i++)
		{

			builder.append (sortedUnits[i].getShortName ());
			builder.append ('|');
		}

		// The final short name is appended without a trailing '|', so a non-empty alternation does
		// not end in an empty branch.
		if (sortedUnits.length >0)
		{
			builder.append (sortedUnits[sortedUnits.length - 1].getShortName ());
		}

		return (Pattern.compile(".*(" + builder.toString() + ")$"));
	}



	/**
	 * Convert value from string representation to AT internal value for the specified AT_TUnitType.
	 *
	 * @param type
	 * @param value
	 * @param dataType default data type in case the parameter is of implicit or union data type.
	 * @return
	 */
	private static Object convert(AT_TUnitType type, String value, AT_TSimpleType.Type dataType)
	{
		// Smart unit types return the raw string unconverted.
		if (type.isSmart ())
		{
			return (value);
		}

		Object result = null;

		// If the input ends with a unit short name, that suffix is cut off and names the input's
		// unit. Otherwise the value is taken to be in the type's own unit.
		Matcher matcher = GetUnitPattern().matcher(value);

		String unit = null;
		if (matcher.matches())
		{
			unit = matcher.group(1);

			//
			//	Correct the input value
			//
			int pos = matcher.start(1);
			if (pos >= 0)
			{
				value = value.substring (0, pos);
			}
		}


		AT_TUnitType.Unit unitUnit = type.getUnit();

		// A suffix the enum cannot resolve leaves unitUnit null and is rejected just below.
		if ( unit != null)
		{
			unitUnit = AT_TUnitType.Unit.findByShortName(unit);
		}

		//
		//	Check if unit is valid
		//
		if (unitUnit == null)
		{
			throw new IllegalArgumentException("The specified unit is invalid:" + unit);
		}

		// The remaining text is parsed with the data type supplied by the caller, and anything
		// that is not a Number is rejected.
		AT_TSimpleType simpleTypeX = new AT_TSimpleType (dataType);
		result = simpleTypeX.convert (value);

		if (!(result instanceof Number))
		{
			throw new IllegalArgumentException("The specified value is not a number:" + value);
		}

		// convert number for new unit
		AT_TUnitType newType = new AT_TUnitType (unitUnit);

		// The parsed number is rescaled from the input unit, used here as the source type, to the
		// parameter's own unit.
		result = convert (newType, type, (Number)result);

		return (result);
	}


	/**
	 * Converts the numberic parameter from one Unit represantation to another.
	 * This function is used by convert (AT_TUnitType, String, AT_TSimpleType.Type).
	 *
	 * @param fromType type specifying representation of the passed value.
	 * @param toType type specifying the new representation.
	 * @param oldValue old value
	 * @return new value
	 */
	private static Object convert(AT_TUnitType fromType, AT_TUnitType toType, Number oldValue) {

		Object newValue = null;

		// Scales through double as value × from-scale ÷ to-scale, then casts back to the input's
		// own number class, truncating toward zero for integer kinds. For example, Integer 3 with
		// from-scale 1 and to-scale 2 gives 1.5 and then 1.
		double newValue2 = oldValue.doubleValue() *
				fromType.getUnit().getScale() / toType.getUnit().getScale();

		if (oldValue instanceof Byte) {
			newValue = (byte)newValue2;
		} else if (oldValue instanceof Short) {
			newValue = (short)newValue2;
		} else if (oldValue instanceof Integer) {
			newValue = (int)newValue2;
		} else if (oldValue instanceof Long) {
			newValue = (long)newValue2;
		} else if (oldValue instanceof Float) {
			newValue = (float)newValue2;
		} else if (oldValue instanceof Double) {
			newValue = newValue2;
		} else if ((Object) oldValue instanceof BG_TUInt8) {
			newValue = new BG_TUInt8((int)newValue2);
		} else if ((Object) oldValue instanceof BG_TUInt16) {
			newValue = new BG_TUInt16((int)newValue2);
		} else if ((Object) oldValue instanceof BG_TUInt32) {
			newValue = new BG_TUInt32((long)newValue2);
		} else if ((Object) oldValue instanceof BG_TUInt64) {
			newValue = new BG_TUInt64((long)newValue2);
		} else {
			throw new RuntimeException("Unsupported Number:" + oldValue.getClass().getName());
		}

		return newValue;
	}


	/**
	 * Determines the simple data type from the current value of the specified parameter.
	 * 
	 * @param aTicket
	 * @param optionname
	 * @param aSWFTPPHelperFactory
	 * @return
	 */
	private static AT_TSimpleType.Type determineParameterType(AT_TTicket aTicket, String optionname, AT_ISWFTPPHelperFactory aSWFTPPHelperFactory)
		throws AT_TParameterPathParser.ParameterPathSyntaxException, AT_TParameterNotFoundException 
	{
		AT_TSimpleType.Type result = null;

		Object value = null;

		// Reads the option's current value without a helper cache and lets AT_TSimpleType classify
		// it. A null from the classifier is returned as is, and callers treat it as unknown.
		AT_TParameterPathParser parser = new AT_TParameterPathParser(optionname);
		AT_TParameterPath parameterPath = parser.parse();
		value = getParameterValue(aTicket, parameterPath, aSWFTPPHelperFactory);
		result = AT_TSimpleType.determineParameterType(value);

		return result;
	}

	/**
	 * Shared placeholder meaning the type is not yet known. convert tests for it with equals, and
	 * fillPublicParameterTypeInfos uses it for parameters that have no type infos.
	 */
	private static final AT_TSimpleType IMPLICIT = new AT_TSimpleType(AT_TSimpleType.Type.Implicit);

	public static void fillPublicParameterTypeInfos(AT_TTicket aTicket)
		throws AT_TParameterPathParser.ParameterPathSyntaxException, AT_TParameterNotFoundException
	{
		// Replaces implicit or null type-info slots with a concrete simple type read from each
		// option's current value. A parameter without type infos first gets a fresh vector of
		// IMPLICIT, one per option, set on the parameter.
		Collection<AT_TPublicParameterGroup> publicParameterGroups = aTicket.PublicParameters();
		if (publicParameterGroups == null) {
			return;
		}
		for (AT_TPublicParameterGroup publicPatameterGroup : publicParameterGroups) {
			Collection<AT_TPublicParameter> publicParameters = publicPatameterGroup.getChildren();
			if (publicParameters == null) {
				continue;
			}

			for (AT_TPublicParameter publicParam : publicParameters) {
				List<String> optionNames = publicParam.getOptionNames();

				Vector<AT_ITypeInfo> typeInfos = publicParam.getTypeInfos();
				if (typeInfos == null || typeInfos.isEmpty()) {
					typeInfos = new Vector<AT_ITypeInfo>(optionNames.size());
					for (int i=0; i<optionNames.size(); i++) {
						typeInfos.add(IMPLICIT);
					}
					publicParam.setTypeInfos(typeInfos);
				}

				for (int j=0; j<optionNames.size(); j++) {
					String optionName = optionNames.get(j);
					AT_ITypeInfo typeInfo = typeInfos.get(j);
					if (typeInfo == null) { 
						typeInfo = IMPLICIT;
					}
					if (typeInfo instanceof AT_TSimpleType 
							&& AT_TSimpleType.Type.Implicit.equals(((AT_TSimpleType)typeInfo).getType())) 
					{
						// Runs without a workflow factory, so an option whose path goes through a
						// workflow ticket step throws not-found and stops the whole fill. A null
						// data type leaves the slot implicit.
						AT_TSimpleType.Type dataType = determineParameterType(aTicket, optionName, null);
						if (dataType != null) { 
							typeInfos.setElementAt(new AT_TSimpleType(dataType), j);
						}
					}
				}
			}
		}
	}
	

	public static int checkPublicParameters(AT_TTicket aTicket)
		throws AT_TParameterPathParser.ParameterPathSyntaxException, AT_TParameterNotFoundException
	{
		// With no factory, workflow parameters cannot be read, and the check throws on them.
		return checkPublicParameters(aTicket, null);
	}
	
	/*
	 * Sets and gets parameter values for public parameters in order
	 * to ensure that the values are valid.
	 */
	public static int checkPublicParameters(AT_TTicket aTicket, AT_ISWFTPPHelperFactory aSWFTPPHelperFactory)
		throws AT_TParameterPathParser.ParameterPathSyntaxException, AT_TParameterNotFoundException
	{
		// Reads each option's value and writes the same value back, so a path that cannot be read
		// or written throws at once. Returns the number of option names checked: two parameters
		// with 1 and 3 options give 4.
		int numOfPublicParameters = 0;
		
		AT_TParameterPathParser parser = new AT_TParameterPathParser();
		AT_TParameterPath parameterPath;

		Iterator<AT_TPublicParameter> itParams = null;

		Collection<AT_TPublicParameterGroup> publicParameterGroups = aTicket.PublicParameters();
		
		// Write helpers are cached per ticket for this call, while the reads use no cache.
		HashMap<AT_TTicket, AT_ISWFTPPHelper> wftpphelpers = new HashMap<AT_TTicket, AT_ISWFTPPHelper>();

		Iterator<AT_TPublicParameterGroup> itGroups = publicParameterGroups.iterator();
		while (itGroups.hasNext()) {
			Collection<AT_TPublicParameter> publicParameters = itGroups.next().getChildren();
			itParams = publicParameters.iterator();
			while (itParams.hasNext()) {
				AT_TPublicParameter publicParameter = itParams.next();
				for (String parameterRef : publicParameter.getOptionNames()) {
					parser.setParameterRef(parameterRef);
					parameterPath = parser.parse();
					Object value = getParameterValue(aTicket, parameterPath, aSWFTPPHelperFactory);
					putParameterValue(aTicket, parameterPath, value, aSWFTPPHelperFactory, wftpphelpers);					
					++numOfPublicParameters;
				}
			}
		}

		return numOfPublicParameters;
	}


	
	public static Map<String, List<String>> validatePublicParameters(AT_TTicket aTicket)
	{
		// The result holds two lists. "Valid" holds option strings that survived a read and a
		// write-back, and "Invalid" holds each failing one as ref(message). Both steps run without
		// a factory, so any option whose path has a workflow step lands in Invalid.
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		List<String> validParams = new ArrayList<String>();
		result.put("Valid", validParams);
		List<String> invalidParams = new ArrayList<String>();
		result.put("Invalid", invalidParams);
		
		
		AT_TParameterPathParser parser = new AT_TParameterPathParser();
		AT_TParameterPath parameterPath;

		Iterator<AT_TPublicParameter> itParams = null;

		Collection<AT_TPublicParameterGroup> publicParameterGroups = aTicket.PublicParameters();
		
		Iterator<AT_TPublicParameterGroup> itGroups = publicParameterGroups.iterator();
		while (itGroups.hasNext()) {
			Collection<AT_TPublicParameter> publicParameters = itGroups.next().getChildren();
			itParams = publicParameters.iterator();
			while (itParams.hasNext()) {
				AT_TPublicParameter publicParameter = itParams.next();
				for (String parameterRef : publicParameter.getOptionNames()) {
					// setParameterRef sits outside the try, so an exception from it escapes the
					// method instead of being listed.
					parser.setParameterRef(parameterRef);
					try {
						parameterPath = parser.parse();
						Object value = getParameterValue(aTicket, parameterPath);
						putParameterValue(aTicket, parameterPath, value);
						validParams.add(parameterRef);
					}
					catch (Exception ex) {
						invalidParams.add(parameterRef + "(" + ex.getMessage() + ")");
					}
				}
			}
		}

		return result;
	}

}
