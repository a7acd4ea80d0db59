package com.ralletor.bg.core.server.ticket;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt64;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AT_TPublicParameterHelper {
	private AT_TPublicParameterHelper() {
	}

	/**
	 * Pairs the current value with the ticket it belongs to. Ticket-level steps need the ticket,
	 * not the value reached so far.
	 */
	private static class TValue {
		private AT_TTicket iTicket;
		private Object iValue;

		private TValue(AT_TTicket aTicket, Object aValue) {
			iTicket = aTicket;
			iValue = aValue;
		}

		private AT_TTicket getTicket() {
			return iTicket;
		}

		private Object getValue() {
			return iValue;
		}
	}

	/**
	 * Applies one path step. The ticket stays the same unless the step lands on another ticket. A
	 * step type not matched below returns the pair unchanged.
	 */
	private static TValue getParameterValue(TValue aTValue, AT_TParameterPath.Step aStep,
			AT_ISWFTPPHelperFactory aFactory, Map<AT_TTicket, AT_ISWFTPPHelper> aHelperMap)
			throws AT_TParameterNotFoundException {
		AT_TTicket ticket = aTValue.getTicket();
		Object parameters = aTValue.getValue();

		if (aStep instanceof AT_TParameterPath.NamedStep) {
			AT_TParameterPath.NamedStep namedStep = (AT_TParameterPath.NamedStep) aStep;

			if (!(parameters instanceof Map)) {
				throw new AT_TParameterNotFoundException("Current container must be Map", parameters,
						new AT_TParameterPath(aStep));
			}

			Map map = (Map) parameters;

			if (!map.containsKey(namedStep.getName())) {
				throw new AT_TParameterNotFoundException(parameters, new AT_TParameterPath(aStep));
			}

			parameters = map.get(namedStep.getName());

			// VectorStep and TicketStep are NamedSteps. The named entry is looked up first, and
			// only then indexed or entered as a ticket.
			if (aStep instanceof AT_TParameterPath.VectorStep) {
				AT_TParameterPath.VectorStep step2 = (AT_TParameterPath.VectorStep) aStep;

				if (!(parameters instanceof List)) {
					throw new AT_TParameterNotFoundException("Current container must be List", parameters,
							new AT_TParameterPath(aStep));
				}

				List list = (List) parameters;

				if (list.size() <= step2.getIndex()) {
					throw new AT_TParameterNotFoundException(parameters, new AT_TParameterPath(aStep));
				}

				parameters = list.get(step2.getIndex());
			} else if (aStep instanceof AT_TParameterPath.TicketStep) {
				if (!(parameters instanceof AT_TTicket)) {
					throw new AT_TParameterNotFoundException("Current container must be AT_TTicket", parameters,
							new AT_TParameterPath(aStep));
				}

				ticket = (AT_TTicket) parameters;
				parameters = ticket.Parameters();
			}
		} else if (aStep instanceof AT_TParameterPath.TaskInfoStep) {
			parameters = ticket.TaskInfo();
		} else if (aStep instanceof AT_TParameterPath.SequenceTicketsStep) {
			AT_TParameterPath.SequenceTicketsStep step3 = (AT_TParameterPath.SequenceTicketsStep) aStep;

			if (!ticket.IsSequence()) {
				throw new AT_TParameterNotFoundException("Current container must be SequenceTicket", ticket,
						new AT_TParameterPath(aStep));
			}

			List optionsVector = ticket.SequenceTickets();

			if (optionsVector.size() <= step3.getIndex()) {
				throw new AT_TParameterNotFoundException(optionsVector, new AT_TParameterPath(aStep));
			}

			ticket = (AT_TTicket) optionsVector.get(step3.getIndex());
			parameters = ticket.Parameters();
		} else if (aStep instanceof AT_TParameterPath.TicketChainStep) {
			AT_TParameterPath.TicketChainStep step4 = (AT_TParameterPath.TicketChainStep) aStep;

			int i = step4.getIndex();

			AT_TTicket ticket1 = ticket;

			// Follows index + 1 links. Index 0 moves to the first chained ticket, and index 2
			// moves three links down. At each link it takes whichever ticket the Hashtable
			// iterator yields first.
			while (i >= 0) {
				Hashtable chain = ticket1.TicketChain();

				if (chain == null) {
					throw new AT_TParameterNotFoundException("Current container must be ChainedTicket", ticket1,
							new AT_TParameterPath(aStep));
				}

				ticket1 = (AT_TTicket) chain.values().iterator().next();

				i--;
			}

			ticket = ticket1;
			parameters = ticket.Parameters();
		} else if (aStep instanceof AT_TParameterPath.SWFTTicketStep) {
			AT_TParameterPath.SWFTTicketStep step5 = (AT_TParameterPath.SWFTTicketStep) aStep;

			// Canvas resources can only be reached from a ticket whose task name is exactly
			// "swft".
			if (!"swft".equals(ticket.TaskName())) {
				throw new AT_TParameterNotFoundException("Current container must be CanvasTicket", ticket,
						new AT_TParameterPath(aStep));
			}

			if (aFactory == null) {
				throw new AT_TParameterNotFoundException("No support for getting Canvas parameters", ticket,
						new AT_TParameterPath(aStep));
			}

			AT_TTicket resourceTicket;

			try {
				AT_ISWFTPPHelper helper = null;

				// One helper per SWFT ticket is kept in the map when one is supplied, so several
				// names under the same ticket share it.
				if (aHelperMap != null) {
					helper = (AT_ISWFTPPHelper) aHelperMap.get(ticket);
				}

				if (helper == null) {
					helper = aFactory.MakeSWFTPPHelper();

					helper.setSWFTTicket(ticket);

					if (aHelperMap != null) {
						aHelperMap.put(ticket, helper);
					}
				}

				resourceTicket = helper.FetchResource(step5.getName());

				if (resourceTicket == null) {
					throw new AT_TParameterNotFoundException("Ticket " + step5.getName() + " not found", ticket,
							new AT_TParameterPath(aStep));
				}
			} catch (Exception e) {
				throw new AT_TParameterNotFoundException("Fetching Canvas parameter failed", e, ticket,
						new AT_TParameterPath(aStep));
			}

			ticket = resourceTicket;
			parameters = ticket.Parameters();
		}

		return new TValue(ticket, parameters);
	}

	/**
	 * Writes at the last step only. Only NamedStep and its VectorStep subtype can be written.
	 * Returns the value that was replaced, or null if there was none.
	 */
	private static Object putParameterValue(TValue aTValue, AT_TParameterPath.Step aStep, Object aValue)
			throws AT_TParameterNotFoundException {
		Object ret = null;
		Object parameters = aTValue.getValue();

		if (aStep instanceof AT_TParameterPath.NamedStep) {
			AT_TParameterPath.NamedStep namedStep = (AT_TParameterPath.NamedStep) aStep;

			if (!(parameters instanceof Map)) {
				throw new AT_TParameterNotFoundException("Current container must be Map", parameters,
						new AT_TParameterPath(aStep));
			}

			Map map = (Map) parameters;

			if (aStep instanceof AT_TParameterPath.VectorStep) {
				parameters = map.get(namedStep.getName());

				if (!(parameters instanceof List)) {
					throw new AT_TParameterNotFoundException("Current container must be List", parameters,
							new AT_TParameterPath(aStep));
				}

				AT_TParameterPath.VectorStep step2 = (AT_TParameterPath.VectorStep) aStep;

				List list = (List) parameters;

				// The index must already exist. set() replaces an element and never appends to the
				// list.
				if (list.size() <= step2.getIndex()) {
					throw new AT_TParameterNotFoundException(parameters, new AT_TParameterPath(aStep));
				}

				ret = list.set(step2.getIndex(), aValue);
			} else if (BG_TAnyNull.sInstance.equals(aValue) && "OriginalInks".equalsIgnoreCase(namedStep.getName())) {
				ret = map.remove(namedStep.getName());

				if (ret != null) {
					System.out.println("Removed OriginalInks from Ticket !!!");
				}
			} else {
				ret = map.put(namedStep.getName(), aValue);
			}
		} else {
			throw new AT_TParameterNotFoundException("Unsupported operation", parameters, new AT_TParameterPath(aStep));
		}

		return ret;
	}

	/**
	 * Gets parameter value denoted by the parameter path from the specified
	 * ticket.
	 *
	 * @param aTicket
	 *            The ticket.
	 * @param aParameterPath
	 *            The parameter path.
	 * @return The value.
	 */
	public static Object getParameterValue(AT_TTicket aTicket, AT_TParameterPath aParameterPath)
			throws AT_TParameterNotFoundException {
		return getParameterValue(aTicket, aParameterPath, null);
	}

	/**
	 * Gets parameter value denoted by the parameter path from the specified
	 * ticket.
	 *
	 * @param aTicket
	 *            The ticket.
	 * @param aParameterPath
	 *            The parameter path.
	 * @param aFactory
	 *            The SWFTPP helper factory.
	 * @return The value.
	 */
	public static Object getParameterValue(AT_TTicket aTicket, AT_TParameterPath aParameterPath,
			AT_ISWFTPPHelperFactory aFactory) throws AT_TParameterNotFoundException {
		return getParameterValue(aTicket, aParameterPath, aFactory, null);
	}

	/**
	 * Gets parameter value denoted by the parameter path from the specified
	 * ticket.
	 *
	 * @param aTicket
	 *            The ticket.
	 * @param aParameterPath
	 *            The parameter path.
	 * @param aFactory
	 *            The SWFTPP helper factory.
	 * @param aHelperMap
	 *            The map that associates a SWFTPP helper with a ticket.
	 * @return The value.
	 */
	private static Object getParameterValue(AT_TTicket aTicket, AT_TParameterPath aParameterPath,
			AT_ISWFTPPHelperFactory aFactory, Map<AT_TTicket, AT_ISWFTPPHelper> aHelperMap)
			throws AT_TParameterNotFoundException {
		TValue value = new TValue(aTicket, aTicket.Parameters());
		AT_TParameterPath path = aParameterPath;

		while (path != null) {
			AT_TParameterPath.Step step = path.getStep();

			try {
				value = getParameterValue(value, step, aFactory, aHelperMap);
			} catch (AT_TParameterNotFoundException e) {
				// A failure on the first step is rethrown as is. Later failures are rewrapped with
				// the whole path and the root parameters for context.
				if (path == aParameterPath) {
					throw e;
				} else {
					throw new AT_TParameterNotFoundException(e, aTicket.Parameters(), aParameterPath);
				}
			}

			path = path.getNext();
		}

		return value.getValue();
	}

	/**
	 * Gets a collection of parameter values denoted by the parameter paths from
	 * the specified ticket.
	 *
	 * @param aErrorMap
	 *            A map that receives any errors associated with fetching a
	 *            particular value. map key = option name, map value =
	 *            Throwable.
	 * @param aTicket
	 *            The ticket.
	 * @param aFactory
	 *            The SWFTPP helper factory.
	 * @return A map containing values fetched for each parameter. map key =
	 *         option name, map value = object.
	 */
	public static Hashtable<String, Object> getParameterValues(Map<String, Throwable> aErrorMap, AT_TTicket aTicket,
			AT_ISWFTPPHelperFactory aFactory) {
		Hashtable<String, Object> map = new Hashtable<String, Object>();
		Map<AT_TTicket, AT_ISWFTPPHelper> helperMap = new HashMap<AT_TTicket, AT_ISWFTPPHelper>();

		AT_TParameterPathParser pathParser = new AT_TParameterPathParser();

		for (AT_TPublicParameterGroup group : aTicket.PublicParameters()) {
			for (Object element : group.getChildren()) {
				AT_TPublicParameter param = (AT_TPublicParameter) element;

				for (String name : param.getOptionNames()) {
					try {
						pathParser.setParameterRef(name);

						AT_TParameterPath path = pathParser.parse();

						Object value = getParameterValue(aTicket, path, aFactory, helperMap);

						if (value != null) {
							map.put(name, value);
						}
					} catch (Throwable t) {
						aErrorMap.put(name, t);
					}
				}
			}
		}

		return map;
	}

	/**
	 * Gets a collection of parameter values denoted by the parameter paths from
	 * the specified ticket.
	 *
	 * @param aTicket
	 *            The ticket.
	 * @param aFactory
	 *            The SWFTPP helper factory.
	 * @return A map containing values fetched for each parameter. map key =
	 *         option name, map value = object.
	 * @throws AT_TParameterPathParser.ParameterPathSyntaxException
	 * @throws AT_TParameterNotFoundException
	 */
	public static Hashtable<String, Object> getParameterValues(AT_TTicket aTicket, AT_ISWFTPPHelperFactory aFactory)
			throws AT_TParameterPathParser.ParameterPathSyntaxException, AT_TParameterNotFoundException {
		Hashtable<String, Object> map = new Hashtable<String, Object>();
		Map<AT_TTicket, AT_ISWFTPPHelper> helperMap = new HashMap<AT_TTicket, AT_ISWFTPPHelper>();

		AT_TParameterPathParser pathParser = new AT_TParameterPathParser();

		for (AT_TPublicParameterGroup group : aTicket.PublicParameters()) {
			for (Object element : group.getChildren()) {
				AT_TPublicParameter param = (AT_TPublicParameter) element;

				for (String name : param.getOptionNames()) {
					pathParser.setParameterRef(name);

					AT_TParameterPath path = pathParser.parse();

					Object value = getParameterValue(aTicket, path, aFactory, helperMap);

					if (value != null) {
						map.put(name, value);
					}
				}
			}
		}

		return map;
	}

	/**
	 * Puts specified value into the destination ticket at a position specified
	 * by the path.
	 *
	 * @param aTicket
	 *            The ticket.
	 * @param aParameterPath
	 *            The parameter path.
	 * @param aValue
	 *            The value.
	 * @return Previous parameter value.
	 */
	public static Object putParameterValue(AT_TTicket aTicket, AT_TParameterPath aParameterPath, Object aValue)
			throws AT_TParameterNotFoundException {
		return putParameterValue(aTicket, aParameterPath, aValue, null, null);
	}

	/**
	 * Puts specified value into the destination ticket at a position specified
	 * by the path.
	 *
	 * @param aTicket
	 *            The ticket.
	 * @param aParameterPath
	 *            The parameter path.
	 * @param aValue
	 *            The value.
	 * @param aFactory
	 *            The SWFTPP helper factory.
	 * @param aHelperMap
	 *            The map that associates a SWFTPP helper with a ticket.
	 * @return Previous parameter value.
	 */
	private static Object putParameterValue(AT_TTicket aTicket, AT_TParameterPath aParameterPath, Object aValue,
			AT_ISWFTPPHelperFactory aFactory, Map<AT_TTicket, AT_ISWFTPPHelper> aHelperMap)
			throws AT_TParameterNotFoundException {
		Object ret = null;

		// same as getParameterValue but stop one step before the last
		// get last value and put new one

		TValue value = new TValue(aTicket, aTicket.Parameters());
		AT_TParameterPath path = aParameterPath;

		// Walks every step except the last, but stops early at the first SWFTTicketStep. Whatever
		// follows that step is passed to the helper as a resource key instead of being walked
		// here.
		while ((path.getNext() != null) && !(path.getStep() instanceof AT_TParameterPath.SWFTTicketStep)) {
			AT_TParameterPath.Step step = path.getStep();

			try {
				value = getParameterValue(value, step, null, null);
			} catch (AT_TParameterNotFoundException e) {
				throw new AT_TParameterNotFoundException(e, aTicket.Parameters(), aParameterPath);
			}

			path = path.getNext();
		}

		AT_TParameterPath.Step step = path.getStep();
		// now we are at the last step; perform put operation
		AT_TTicket ticket = value.getTicket();
		if (step instanceof AT_TParameterPath.SWFTTicketStep) {
			if (aFactory == null) {
				throw new AT_TParameterNotFoundException("No support for setting Workflow parameters", ticket,
						new AT_TParameterPath(step));
			}

			AT_ISWFTPPHelper helper = null;

			if (aHelperMap != null) {
				helper = (AT_ISWFTPPHelper) aHelperMap.get(ticket);
			}

			if (helper == null) {
				try {
					helper = aFactory.MakeSWFTPPHelper();

					helper.setSWFTTicket(ticket);

					if (aHelperMap != null) {
						aHelperMap.put(ticket, helper);
					}
				} catch (Exception e) {
					throw new AT_TParameterNotFoundException("Applying Workflow parameter failed", e, ticket,
							aParameterPath);
				}
			}

			Hashtable map = new Hashtable<String, Object>(1);
			// The rest of the path after the SWFT step, in string form, becomes the single key in
			// the update map.
			map.put(path.getNext().toString(), aValue);

			try {
				helper.UpdateResource(((AT_TParameterPath.SWFTTicketStep) step).getName(), map);
				// Canvas updates never report a previous value, so these names never appear in the
				// map returned by putParameterValues.
				ret = null;
			} catch (Exception e) {
				throw new AT_TParameterNotFoundException("Applying Workflow parameter failed", e, ticket,
						aParameterPath);
			}
		} else {
			try {
				ret = putParameterValue(value, step, aValue);
			} catch (AT_TParameterNotFoundException e) {
				throw new AT_TParameterNotFoundException(e, aTicket.Parameters(), aParameterPath);
			}
		}

		return ret;
	}

	/**
	 * Puts specified values into the destination ticket at a positions
	 * specified by the paths.
	 *
	 * @param aTicket
	 *            The ticket.
	 * @param aDestParameterPaths
	 *            The parameter paths mapped to the values to put.
	 * @param aFactory
	 *            The SWFTPP helper factory.
	 * @return A map containing formerly stored values for each parameter.
	 * @throws AT_TParameterPathParser.ParameterPathSyntaxException
	 * @throws AT_TParameterNotFoundException
	 */
	public static Hashtable<String, Object> putParameterValues(AT_TTicket aTicket,
			Map<String, Object> aDestParameterPaths, AT_ISWFTPPHelperFactory aFactory)
			throws AT_TParameterPathParser.ParameterPathSyntaxException, AT_TParameterNotFoundException {
		Hashtable<String, Object> map = new Hashtable<String, Object>();
		Map<AT_TTicket, AT_ISWFTPPHelper> helperMap = new HashMap<AT_TTicket, AT_ISWFTPPHelper>();
		AT_TParameterPathParser pathParser = new AT_TParameterPathParser();

		for (String name : aDestParameterPaths.keySet()) {
			pathParser.setParameterRef(name);

			AT_TParameterPath path = pathParser.parse();

			Object value = aDestParameterPaths.get(name);

			// Only non-null previous values are recorded, so an absent key means nothing was
			// replaced or the target was a canvas resource.
			Object previousValue = putParameterValue(aTicket, path, value, aFactory, helperMap);

			if (previousValue != null) {
				map.put(name, previousValue);
			}
		}
		// Helpers are released only after every name has been put. If a put throws, this loop is
		// not reached.
		try {
			for (AT_ISWFTPPHelper helper : helperMap.values()) {
				helper.unsetSWFTTicket();
			}
		} catch (Exception ex) {
			throw new RuntimeException("Failed to apply Canvas parameters", ex);
		}

		return map;
	}

	private static AT_TPublicParameter findPublicParameter(AT_TTicket aTicket, String aUserDisplayName) {
		if (aUserDisplayName == null) {
			return null;
		}

		Iterator iter = aTicket.PublicParameters().iterator();

		while (iter.hasNext()) {
			AT_TPublicParameterGroup group = (AT_TPublicParameterGroup) iter.next();

			for (AT_TPublicParameter parameter : (Vector<AT_TPublicParameter>) group.getChildren()) {
				String name = parameter.getUserDisplayName();

				// An empty or missing user display name falls back to the display name. The first
				// match across all groups wins.
				if ((name == null) || (name.length() <= 0)) {
					name = parameter.getDisplayName();
				}

				if (aUserDisplayName.equals(name)) {
					return parameter;
				}
			}
		}

		return null;
	}

	private static AT_TRestrictedValue findRestrictedValue(List<AT_TRestrictedValue> list, String name) {
		AT_TRestrictedValue returnValue = null;

		for (AT_TRestrictedValue rv : list) {
			if (name.equals(rv.getName())) {
				returnValue = rv;
				break;
			}
		}

		return returnValue;
	}

	/**
	 * Compares the whole value list in order. A list with a different length or order never
	 * matches, so -1 is returned.
	 */
	private static int findRestrictedValue(List<AT_TRestrictedValue> list, List<Object> values) {
		int result = -1;

		for (int i = 0; i < list.size(); i++) {
			if (values.equals(list.get(i).getValues())) {
				result = i;
				break;
			}
		}

		return result;
	}

	/**
	 * Returns the index of the restricted value whose values equal the options' current values. If
	 * there is no match, it keeps the parameter's existing default.
	 */
	private static int getDefaultRestrictedValue(AT_TPublicParameter aPublicParameter, AT_TTicket aTicket,
			AT_ISWFTPPHelperFactory aFactory, Map<AT_TTicket, AT_ISWFTPPHelper> aHelperMap) {
		int result = 0;
		AT_TParameterPathParser pathParser = new AT_TParameterPathParser();

		@SuppressWarnings("unchecked")
		Vector<AT_TRestrictedValue> restrictedValues = aPublicParameter.getRestrictedValues();

		List<Object> currentValues = new ArrayList<Object>(aPublicParameter.getOptionNames().size());

		for (int i = 0; i < aPublicParameter.getOptionNames().size(); i++) {
			String name = (String) aPublicParameter.getOptionNames().get(i);

			try {
				pathParser.setParameterRef(name);

				AT_TParameterPath path = pathParser.parse();

				Object value = getParameterValue(aTicket, path, aFactory, aHelperMap);

				// Options that fail to read are left out, so the list gets shorter and usually
				// cannot match any restricted value.
				currentValues.add(value);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		int match = findRestrictedValue(restrictedValues, currentValues);

		if (match >= 0) {
			result = match;
		} else {
			System.out.println("Warning: default restricted value of Public Parameter " + aPublicParameter.getDisplayName() + " not found");

			result = aPublicParameter.getDefault();
		}

		return result;
	}

	/**
	 * True only if some group has at least one child that is an AT_TPublicParameter. A null group
	 * list gives false.
	 */
	public static boolean hasPublicParameters(AT_TTicket aTicket) {
		boolean result = false;

		Vector groups = aTicket.PublicParameters();

		if (groups == null) {
			return result;
		}

		for (Object group : groups) {
			Vector parameters = ((AT_TPublicParameterGroup) group).getChildren();

			if ((parameters != null) && !parameters.isEmpty()) {
				// check whether any child is a parameter

				for (Object parameter : parameters) {
					if (parameter instanceof AT_TPublicParameter) {
						result = true;

						break;
					}
				}

				if (result) {
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Sets known Public Parameter values from the source ticket into the
	 * destination ticket.
	 *
	 * @param aDestinationTicket
	 *            The destination ticket.
	 * @param aSourceTicket
	 *            The source ticket.
	 * @param aFactory
	 *            The SWFTPP helper factory.
	 */
	public static void takeoverPublicParameterValues(AT_TTicket aDestinationTicket, AT_TTicket aSourceTicket,
			AT_ISWFTPPHelperFactory aFactory) {
		// Read failures on the source are collected into a throwaway map and ignored. Only
		// readable, non-null values are taken over.
		Hashtable paramValues = getParameterValues(new HashMap(), aSourceTicket, aFactory);

		if ((paramValues == null) || paramValues.isEmpty()) {
			return;
		}

		try {
			// TODO check the return value - all values should be taken over
			putParameterValues(aDestinationTicket, paramValues, aFactory);
		} catch (AT_TParameterPathParser.ParameterPathSyntaxException e) {
			e.printStackTrace();
		} catch (AT_TParameterNotFoundException e) {
			e.printStackTrace();
		}

		// Runs after the values are put, so the recomputed default indexes reflect the values just
		// taken over.
		List groups = aDestinationTicket.PublicParameters();

		if (groups == null) {
			return;
		}

		Map helperMap = new HashMap();

		for (Object group : groups) {
			if (group == null) {
				continue;
			}

			List parameters = ((AT_TPublicParameterGroup) group).getChildren();

			if (parameters == null) {
				continue;
			}

			AT_TPublicParameter param = null;

			for (Object element : parameters) {
				param = (AT_TPublicParameter) element;

				if (param == null) {
					continue;
				}

				List restrictedValues = param.getRestrictedValues();

				if ((restrictedValues != null) && !restrictedValues.isEmpty()) {
					// set default restricted value to proper value

					param.setDefault(getDefaultRestrictedValue(param, aDestinationTicket, aFactory, helperMap));
				}
			}
		}
	}

	/**
	 * Applies "name"-"value" pairs to the ticket specified. The keys are
	 * matched against (User)DisplayNames of Public Parameters. The
	 * (User)DisplayNames are handled just like the parameter references for
	 * harlequin tasks taking Workflow parameters as input.
	 *
	 * @param aTicket
	 *            The ticket.
	 * @param aNameValuePairs
	 *            A map of name-value pairs.
	 * @param aFactory
	 *            The SWFTPP helper factory.
	 * @throws AT_TParameterNotFoundException
	 * @throws AT_TParameterPathParser.ParameterPathSyntaxException
	 */
	public static void applyPublicParameterValues(AT_TTicket aTicket, Map<String, String> aNameValuePairs,
			AT_ISWFTPPHelperFactory aFactory)
			throws AT_TParameterNotFoundException, AT_TParameterPathParser.ParameterPathSyntaxException {
		Map<String, Object> parameters = new HashMap<String, Object>();
		Pattern valuePattern = null;

		for (Map.Entry<String, String> pair : aNameValuePairs.entrySet()) {
			String key = pair.getKey();
			String value = pair.getValue();

			// Keys name parameters by (user) display name, not by option path.
			AT_TPublicParameter parameter = findPublicParameter(aTicket, key);

			if (parameter == null) {
				throw new AT_TParameterNotFoundException(
						"Public Parameter with the specified (User)DisplayName not found:" + key);
			}

			List<AT_TRestrictedValue> restrictedValues = parameter.getRestrictedValues();

			if ((restrictedValues != null) && !restrictedValues.isEmpty()) {
				// parameter is restricted
				AT_TRestrictedValue restrictedValue = findRestrictedValue(restrictedValues, value);

				if (restrictedValue == null) {
					throw new AT_TParameterNotFoundException("Restricted value with the specified name not found:" + value);
				}

				@SuppressWarnings("unchecked")
				Vector<String> optionNames = parameter.getOptionNames();
				Vector<Object> values = restrictedValue.getValues();

				for (int i = 0; i < values.size(); i++) {
					parameters.put(optionNames.elementAt(i), values.elementAt(i));
				}
			} else {
				// parameter is general
				@SuppressWarnings("unchecked")
				Vector<AT_ITypeInfo> typeInfos = parameter.getTypeInfos();

				if (typeInfos == null) {
					typeInfos = new Vector<AT_ITypeInfo>();
				}

				@SuppressWarnings("unchecked")
				Vector<String> optionNames = parameter.getOptionNames();

				AT_TSimpleType inferredTypeInfo = new AT_TSimpleType(AT_TSimpleType.Type.Implicit);

				for (int i = 0; i < optionNames.size(); i++) {
					String name = optionNames.elementAt(i);

					AT_ITypeInfo typeInfo = null;

					if (i < typeInfos.size()) {
						typeInfo = typeInfos.elementAt(i);
					}

					AT_TSimpleType.Type inferredType = null;

					// type info is null, says implicit or is a unit type
					if ((typeInfo == null) || (typeInfo.equals(inferredTypeInfo)) || (typeInfo instanceof AT_TUnitType)) {
						inferredType = determineParameterType(aTicket, name, aFactory);

						if (inferredType == null) {
							throw new AT_TParameterNotFoundException("Failed to determine type of the specified parameter:" + name);
						} else {
							if ((typeInfo == null) || (typeInfo.equals(inferredTypeInfo))) {
								typeInfo = new AT_TSimpleType(inferredType);
							} else {
								// type info says 'Unit'
								if (valuePattern == null) {
									// Built lazily, once per call, and only when a unit type is
									// met.
									valuePattern = buildPattern();
								}
							}
						}
					}

					// The same input string is converted separately for each option of the
					// parameter.
					Object iObject = convert(typeInfo, value, inferredType, valuePattern);

					// Type infos not handled by convert give null and end up here.
					if (iObject == null) {
						throw new IllegalArgumentException(value + "is not a valid value for the type " + typeInfo);
					}

					parameters.put(name, iObject);
				}
			}

			// all values verified at this point
			putParameterValues(aTicket, parameters, aFactory);
		}
	}

	private static Object convert(AT_ITypeInfo aTypeInfo, String aValue, AT_TSimpleType.Type aNumberType, Pattern aValuePattern) {
		Object result = null;

		if (aTypeInfo instanceof AT_TSimpleType) {
			AT_TSimpleType typeInfo = (AT_TSimpleType) aTypeInfo;

			result = typeInfo.convert(aValue);
		} else if (aTypeInfo instanceof AT_TPopupType) {
			AT_TPopupType typeInfo = (AT_TPopupType) aTypeInfo;

			Vector<String> captions = typeInfo.getCaptions();

			boolean valueOK = false;
			int i = 0;

			// Captions are matched exactly, including case. The value at the same index is
			// returned.
			while (!valueOK && (i < captions.size())) {
				if (aValue.equals(captions.elementAt(i))) {
					valueOK = true;
				} else {
					i++;
				}
			}

			if (!valueOK) {
				throw new IllegalArgumentException("The specified value is not valid:" + aValue);
			}

			result = typeInfo.getValues().elementAt(i);
		} else if (aTypeInfo instanceof AT_TCustomSettingsType) {
			// nothing to do
			result = aValue;
		} else if (aTypeInfo instanceof AT_TURLType) {
			try {
				result = new BG_TURL(aValue);
			} catch (Exception e) {
				throw new IllegalArgumentException("The specified value is not a valid URL:" + aValue);
			}
		} else if (aTypeInfo instanceof AT_TUnitType) {
			AT_TUnitType typeInfo = (AT_TUnitType) aTypeInfo;

			result = convert(typeInfo, aValue, aNumberType, aValuePattern);
		}

		return result;
	}

	private static Pattern buildPattern() {
		StringBuffer buffer = new StringBuffer(20);
		AT_TUnitType.Unit[] units = AT_TUnitType.Unit.values();

		for (int i = 0; i < (units.length - 2); i++) {
			buffer.append(units[i].getShortName());
			buffer.append('|');
		}

		if (units.length > 0) {
			buffer.append(units[units.length - 1].getShortName());
		}

		return Pattern.compile(".*(" + buffer.toString() + ")$");
	}

	private static Object convert(AT_TUnitType aTypeInfo, String aValue, AT_TSimpleType.Type aNumberType, Pattern aValuePattern) {
		Object result = null;

		String value = aValue;

		// With matches(), the greedy ".*" backtracks from the end. The captured unit is therefore
		// the shortest listed short name that ends the string, and the text before it is parsed as
		// the number.
		Matcher matcher = aValuePattern.matcher(aValue);

		String userUnit = null;

		if (matcher.matches()) {
			userUnit = matcher.group(1);

			int index = matcher.start(1);

			if (index >= 0) {
				value = aValue.substring(0, index);
			}
		}

		AT_TUnitType.Unit unit = aTypeInfo.getUnit();

		// A unit written by the user overrides the type's own unit. The number is then converted
		// into the type's unit below.
		if (userUnit != null) {
			unit = AT_TUnitType.Unit.findByShortName(userUnit);
		}

		if (unit == null) {
			throw new IllegalArgumentException("The specified unit is invalid:" + userUnit);
		}

		// The number class comes from the value currently stored at the path, not from the unit
		// type.
		AT_TSimpleType typeInfo = new AT_TSimpleType(aNumberType);

		Object object = typeInfo.convert(value);

		if (!(object instanceof Number)) {
			throw new IllegalArgumentException("The specified value is not a number:" + value);
		}

		result = convert(new AT_TUnitType(unit), aTypeInfo, (Number) object);

		return result;
	}

	private static Object convert(AT_TUnitType aSourceUnit, AT_TUnitType aTargetUnit, Number aNumber) {
		Object result = null;

		// Rescales from the source unit to the target unit, then narrows back to the input's
		// number class. Integral casts truncate toward zero: 3 with source scale 10 and target
		// scale 4 gives 7.5, which becomes Integer 7.
		double dbl = aNumber.doubleValue() * aSourceUnit.getUnit().getScale() / aTargetUnit.getUnit().getScale();

		Number n = null;

		if (aNumber instanceof Byte) {
			n = new Byte((byte) dbl);
		} else if (aNumber instanceof Short) {
			n = new Short((short) dbl);
		} else if (aNumber instanceof Integer) {
			n = new Integer((int) dbl);
		} else if (aNumber instanceof Long) {
			n = new Long((long) dbl);
		} else if (aNumber instanceof Float) {
			n = new Float((float) dbl);
		} else if (aNumber instanceof Double) {
			n = new Double(dbl);
		} else if (aNumber instanceof BG_TUInt8) {
			n = new BG_TUInt8((int) dbl);
		} else if (aNumber instanceof BG_TUInt16) {
			n = new BG_TUInt16((int) dbl);
		} else if (aNumber instanceof BG_TUInt32) {
			n = new BG_TUInt32((long) dbl);
		} else if (aNumber instanceof BG_TUInt64) {
			n = new BG_TUInt64((long) dbl);
		} else {
			throw new RuntimeException("Unsupported Number:" + aNumber.getClass().getName());
		}

		result = n;

		return result;
	}

	/**
	 * Determines the parameter type for specified parameter path expression
	 * from the value currently found for the path.
	 *
	 * @param aTicket
	 *            The ticket.
	 * @param aPathExpression
	 *            The parameter path expression.
	 * @param aFactory
	 *            The SWFTPP helper factory.
	 * @return The detected parameter type.
	 */
	private static AT_TSimpleType.Type determineParameterType(AT_TTicket aTicket, String aPathExpression,
			AT_ISWFTPPHelperFactory aFactory)
			throws AT_TParameterPathParser.ParameterPathSyntaxException, AT_TParameterNotFoundException {
		AT_TSimpleType.Type result = null;

		Object value = getParameterValue(aTicket, (new AT_TParameterPathParser(aPathExpression)).parse(), aFactory);

		result = AT_TSimpleType.determineParameterType(value);

		return result;
	}

	/**
	 * Fills missing type informations for Public Parameters.
	 *
	 * @param aTicket
	 *            The ticket.
	 * @throws AT_TParameterNotFoundException
	 * @throws AT_TParameterPathParser.ParameterPathSyntaxException
	 */
	public static void fillPublicParameterTypeInfos(AT_TTicket aTicket)
			throws AT_TParameterPathParser.ParameterPathSyntaxException, AT_TParameterNotFoundException {
		@SuppressWarnings("unchecked")
		Vector<AT_TPublicParameterGroup> groups = aTicket.PublicParameters();

		if (groups == null) {
			return;
		}

		for (AT_TPublicParameterGroup group : groups) {
			@SuppressWarnings("unchecked")
			Vector<AT_TPublicParameter> parameters = group.getChildren();

			if (parameters == null) {
				continue;
			}

			for (AT_TPublicParameter param : parameters) {
				@SuppressWarnings("unchecked")
				Vector<String> optionNames = param.getOptionNames();
				@SuppressWarnings("unchecked")
				Vector<AT_ITypeInfo> typeInfos = param.getTypeInfos();

				// Missing type infos become one Implicit entry per option, stored on the parameter
				// so the updates below land on it.
				if ((typeInfos == null) || typeInfos.isEmpty()) {
					typeInfos = new Vector<AT_ITypeInfo>(optionNames.size());

					for (int i = 0; i < optionNames.size(); i++) {
						typeInfos.add(new AT_TSimpleType(AT_TSimpleType.Type.Implicit));
					}

					param.setTypeInfos(typeInfos);
				}

				for (int i = 0; i < optionNames.size(); i++) {
					String name = optionNames.get(i);
					AT_ITypeInfo typeInfo = typeInfos.elementAt(i);

					// A null entry is treated as Implicit and is replaced only if a type is found.
					if (typeInfo == null) {
						typeInfo = new AT_TSimpleType(AT_TSimpleType.Type.Implicit);
					}

					if (typeInfo instanceof AT_TSimpleType) {
						AT_TSimpleType simpleTypeInfo = (AT_TSimpleType) typeInfo;

						if (AT_TSimpleType.Type.Implicit.equals(simpleTypeInfo.getType())) {
							// No factory is passed, so a path through a canvas resource throws
							// here and aborts the whole fill.
							AT_TSimpleType.Type type = determineParameterType(aTicket, name, null);

							if (type != null) {
								typeInfos.setElementAt(new AT_TSimpleType(type), i);
							}
						}
					} // end if simple type
				}
			}
		}
	}

	public static int checkPublicParameters(AT_TTicket aTicket)
			throws AT_TParameterPathParser.ParameterPathSyntaxException, AT_TParameterNotFoundException {
		return checkPublicParameters(aTicket, null);
	}

	/**
	 * Reads each option and writes the same value back. Returns the number of options, or throws
	 * on the first one that cannot be read or written.
	 */
	public static int checkPublicParameters(AT_TTicket aTicket, AT_ISWFTPPHelperFactory aFactory)
			throws AT_TParameterPathParser.ParameterPathSyntaxException, AT_TParameterNotFoundException {
		int noOfParameters = 0;
		AT_TParameterPathParser pathParser = new AT_TParameterPathParser();

		// enumerate public param groups
		Vector groups = aTicket.PublicParameters();

		Map<AT_TTicket, AT_ISWFTPPHelper> helperMap = new HashMap<AT_TTicket, AT_ISWFTPPHelper>();

		// for each group enumerate parameters
		for (Object group : groups) {
			for (Object element : ((AT_TPublicParameterGroup) group).getChildren()) {
				AT_TPublicParameter param = (AT_TPublicParameter) element;

				// for each parameter go through all options
				for (String name : param.getOptionNames()) {
					pathParser.setParameterRef(name);

					AT_TParameterPath path = pathParser.parse();

					// The read creates its own helper each time, while the write-back shares
					// helperMap across options.
					Object value = getParameterValue(aTicket, path, aFactory);

					// write the value back to check that the path can be set
					putParameterValue(aTicket, path, value, aFactory, helperMap);

					noOfParameters++;
				} // end foreach option
			} // end foreach parameter
		} // end foreach group

		return noOfParameters;
	}

	/**
	 * Both the "Valid" and "Invalid" keys are always present. No factory is used, so options under
	 * a canvas resource are listed as invalid.
	 */
	public static Map<String, List<String>> validatePublicParameters(AT_TTicket aTicket) {
		Map<String, List<String>> resultMap = new HashMap<String, List<String>>();

		List<String> goodParams = new ArrayList<String>();
		resultMap.put("Valid", goodParams);

		List<String> badParams = new ArrayList<String>();
		resultMap.put("Invalid", badParams);

		AT_TParameterPathParser pathParser = new AT_TParameterPathParser();

		// enumerate public param groups
		Vector groups = aTicket.PublicParameters();

		// for each group enumerate parameters
		for (Object group : groups) {
			for (Object element : ((AT_TPublicParameterGroup) group).getChildren()) {
				AT_TPublicParameter param = (AT_TPublicParameter) element;

				// for each parameter go through all options
				for (String name : param.getOptionNames()) {
					pathParser.setParameterRef(name);

					AT_TParameterPath path = null;
					try {
						path = pathParser.parse();

						Object value = getParameterValue(aTicket, path);
						// write the value back to check that the path can be set
						putParameterValue(aTicket, path, value);

						goodParams.add(name);
					} catch (Throwable ae) {
						// The message is kept in parentheses after the option name.
						badParams.add(name + "(" + ae.getMessage() + ")");
					}
				} // end foreach option
			} // end foreach parameter
		} // end foreach group

		return resultMap;
	}
}
