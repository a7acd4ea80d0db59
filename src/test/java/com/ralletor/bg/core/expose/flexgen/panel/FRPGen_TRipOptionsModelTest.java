package com.ralletor.bg.core.expose.flexgen.panel;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/** ResolutionUnit is looked up across the current master's jobs. */
public class FRPGen_TRipOptionsModelTest
{
	/** With no job holding the option (here: no master selected yet) the lookup ends with null. */
	@Test(timeout = 10000)
	public void resolutionUnitWithoutJobsIsNull()
	{
		assertNull(new FRPGen_TRipOptionsModel().getOption("ResolutionUnit"));
	}
}
