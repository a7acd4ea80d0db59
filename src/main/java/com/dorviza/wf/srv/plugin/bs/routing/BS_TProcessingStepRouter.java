package com.dorviza.wf.srv.plugin.bs.routing;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * Routing on the processing steps of a file (knife, background, ...): the attribute
 * WFR_TRouteProcessingStepAttribute names this router, and its values are the processing steps,
 * which the rule WFR_TRouteProcessingStepRule compares by group and type.
 * <p>
 * Only the value type of the routing is here; the routing itself is done by the workflow server.
 * </p>
 */
public class BS_TProcessingStepRouter
{
	/** The name of this router, as the route attribute gives it. */
	public static final String sName = "BS_TProcessingStepRouter";

	/**
	 * One processing step of a file: its group and its type, as the file info gives them ("Group"
	 * and "Type" of a ProcessingStep entry). Both may be null.
	 */
	public static class ProcessingStep implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public String group;
		public String type;

		public ProcessingStep()
		{
		}

		public ProcessingStep(String aGroup, String aType)
		{
			group = aGroup;
			type = aType;
		}

		/**
		 * @param aStep a ProcessingStep entry of a file info: "Group" and "Type"
		 */
		public static ProcessingStep fromMap(Map<?, ?> aStep)
		{
			Object lGroup = aStep.get("Group");
			Object lType = aStep.get("Type");
			return new ProcessingStep(lGroup == null ? null : lGroup.toString(), lType == null ? null : lType.toString());
		}

		@Override
		public boolean equals(Object aOther)
		{
			if (!(aOther instanceof ProcessingStep))
				return false;
			ProcessingStep lOther = (ProcessingStep) aOther;
			return Objects.equals(group, lOther.group) && Objects.equals(type, lOther.type);
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(group, type);
		}

		@Override
		public String toString()
		{
			return (group == null ? "" : group) + " - " + (type == null ? "" : type);
		}
	}
}
