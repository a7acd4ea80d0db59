package com.ralletor.bg.core.server.ui.tgf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The short workflow name of a plain name keeps the name after its slash, in a parameter and in a
 * validation warning.
 */
public class TGFS_TSWFTParameterTest
{
	@Test
	public void shortNameOfAPlainNameKeepsTheName()
	{
		TGFS_TSWFTParameter parameter = new TGFS_TSWFTParameter("swft", "Proof", "Resolution", "300", null);
		assertEquals("/Proof", parameter.getShortWorkflowName());
		assertEquals("/Proof", TGFS_TSWFTValidateWarning.createUnreachableNodeWarning("swft", "Proof", null, "")
				.getShortWorkflowName());
	}
}
