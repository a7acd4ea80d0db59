/*
 * Checks that an approval entry survives a round trip through BG_Pack and BG_UnPack. The entry is
 * written to an in-memory byte stream, a fresh entry reads those bytes back, and its domain, path
 * and task id must match what was set.
 */
package com.dorviza.server.cloud.map.clt;

import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * An approval entry packed and unpacked again comes back with the columns it was given.
 */
public class CM_TApprovalEntryTest
{
	@Test
	public void keepsItsDomainThroughPackAndUnpack() throws Exception
	{
		CM_TApprovalEntry entry = new CM_TApprovalEntry();
		entry.setId("a1");
		entry.setDomain("example.org");
		entry.setPath("/Approvals/a1.pdf");
		entry.setTaskId("t1");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		entry.BG_Pack(new BG_TOutputStream(bytes));
		// A new instance reads the bytes, so the assertions can pass only through what was
		// unpacked, not through fields set earlier.
		CM_TApprovalEntry read = new CM_TApprovalEntry();
		read.BG_UnPack(new BG_TInputStream(new ByteArrayInputStream(bytes.toByteArray())));

		assertEquals("example.org", read.getDomain());
		assertEquals("/Approvals/a1.pdf", read.getPath());
		assertEquals("t1", read.getTaskId());
	}
}
