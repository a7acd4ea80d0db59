/*
 * Tests two paths by which a workflow step's public parameter keeps its visible-if and enabled-if
 * conditions. The first publishes a parameter through TGFS_TSWFTPublishable. The second edits it
 * inside a transaction of TGFS_TTransactionalPublicParametersModelAdapter and commits it back to
 * storage. Both tests share a stub model whose getUniqueParameterName puts "step1/" before a name,
 * and the expected names in the assertions follow from that rule. The transactional test must call
 * beginTransaction, then change the parameter, then commit, in that order.
 */
package com.ralletor.bg.core.server.ui.tgf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TStringRule;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;

import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.junit.Test;

/**
 * A parameter of a workflow step published one option at a time (as TGFS_TSWFTPublicParamHandler
 * registers them): the public parameter made from it keeps the step's visible-if and enabled-if
 * conditions, their options renamed to the names the workflow's model gives them.
 */
public class TGFS_TSWFTPublishableTest
{
	/** The workflow's model as the step's adapter shows it: option names get the step's prefix. */
	private static TGFS_TPublicParametersModel StepModel()
	{
		// Only getUniqueParameterName and the three default-group methods return real values;
		// every other override returns null or does nothing, so a path that relies on them would
		// fail here.
		return new TGFS_TPublicParametersModel()
		{
			@Override
			TGFS_TTicketPublicParametersModel getTicketPublicParametersModel() { return null; }
			@Override
			public void registerPublishable(TGFS_IPublishable value) { }
			@Override
			public void unregisterPublishable(TGFS_IPublishable value) { }
			@Override
			public List<TGFS_IPublishable> getRegisteredPublishables() { return null; }
			@Override
			public void addPropertyChangeListener(PropertyChangeListener l) { }
			@Override
			public void removePropertyChangeListener(PropertyChangeListener l) { }
			@Override
			protected List<PropertyChangeListener> getPropertyChangeListeners() { return null; }
			// Worked example: "Resolution" becomes "step1/Resolution" and "Mode" becomes
			// "step1/Mode"; the first test's assertions expect exactly these strings.
			@Override
			public String getUniqueParameterName(String name) { return "step1/" + name; }
			@Override
			protected String getDefaultGroupID() { return "step1"; }
			@Override
			protected String getDefaultGroupName() { return "Step 1"; }
			@Override
			protected Icon getDefaultGroupIcon() { return null; }
			@Override
			public AT_TPublicParameter getPublicParameter(String id) { return null; }
			@Override
			public AT_TPublicParameter setPublicParameter(String id, AT_TPublicParameter publicParameter) { return null; }
		};
	}

	@Test
	public void aPublishedOptionKeepsItsConditions()
	{
		// The conditions name their options by plain names, "Mode" and "Proof", so any renaming by
		// the model shows up in the attributes the test reads back.
		AT_TPublicParameter parameter = new AT_TPublicParameter("Resolution", "Resolution");
		parameter.setVisibleIfPredicate(new BG_TComparisonPredicate("Mode", new BG_TStringRule(BG_TStringRule.Operator.IS, "Manual")));
		parameter.setEnabledIfPredicate(new BG_TComparisonPredicate("Proof", new BG_TStringRule(BG_TStringRule.Operator.IS, "Yes")));

		// The index 0 and the null arguments are enough for createPublicParameter, which builds a
		// new parameter from the model's naming instead of returning the original.
		AT_TPublicParameter published = new TGFS_TSWFTPublishable(parameter, StepModel(), 0, null, null, null, null)
				.createPublicParameter();

		assertEquals("step1/Resolution", published.getOptionNames().firstElement());
		assertTrue(published.getVisibleIfPredicate() instanceof BG_TComparisonPredicate);
		// "Mode" passed through the stub's rule gives "step1/Mode", which shows the condition was
		// renamed and not copied unchanged.
		assertEquals("step1/Mode", ((BG_TComparisonPredicate) published.getVisibleIfPredicate()).getAttribute());
		assertTrue(published.getEnabledIfPredicate() instanceof BG_TComparisonPredicate);
		assertEquals("step1/Proof", ((BG_TComparisonPredicate) published.getEnabledIfPredicate()).getAttribute());
	}

	/**
	 * A parameter read in a transaction (the copy the step's panel edits) and committed is written
	 * back to the model with its visible-if and enabled-if conditions.
	 */
	@Test
	public void aCommittedParameterKeepsItsConditions()
	{
		// The map acts as the model's storage and is keyed by full names, so the parameter is
		// placed under "step1/Resolution".
		final Map<String, AT_TPublicParameter> stored = new HashMap<>();
		AT_TPublicParameter parameter = new AT_TPublicParameter("Resolution", "Resolution");
		parameter.setVisibleIfPredicate(new BG_TComparisonPredicate("Mode", new BG_TStringRule(BG_TStringRule.Operator.IS, "Manual")));
		parameter.setEnabledIfPredicate(new BG_TComparisonPredicate("Proof", new BG_TStringRule(BG_TStringRule.Operator.IS, "Yes")));
		stored.put("step1/Resolution", parameter);
		// The inner adapter's get and set read and write the map; the outer adapter wraps it for
		// the group "step1".
		TGFS_TTransactionalPublicParametersModelAdapter adapter = new TGFS_TTransactionalPublicParametersModelAdapter(
				new TGFS_TPublicParametersModelAdapter(StepModel(), null)
				{
					@Override
					public AT_TPublicParameter getPublicParameter(String id) { return stored.get(id); }
					@Override
					public AT_TPublicParameter setPublicParameter(String id, AT_TPublicParameter p) { return stored.put(id, p); }
				}, "step1");

		// The change is made to the copy that getPublicParameter returns during the transaction,
		// and it is expected in the map only after commit.
		adapter.beginTransaction();
		adapter.getPublicParameter("Resolution").setUserDisplayName("Dots per inch");
		adapter.commit();

		AT_TPublicParameter committed = stored.get("step1/Resolution");
		// The new display name shows that the edited copy, and not the original, was written back.
		assertEquals("Dots per inch", committed.getUserDisplayName());
		assertTrue(committed.getVisibleIfPredicate() instanceof BG_TComparisonPredicate);
		// Here the attribute is expected to stay "Mode" and not "step1/Mode", because committing
		// stores the edited parameter with the names it already had.
		assertEquals("Mode", ((BG_TComparisonPredicate) committed.getVisibleIfPredicate()).getAttribute());
		assertTrue(committed.getEnabledIfPredicate() instanceof BG_TComparisonPredicate);
		assertEquals("Proof", ((BG_TComparisonPredicate) committed.getEnabledIfPredicate()).getAttribute());
	}
}
