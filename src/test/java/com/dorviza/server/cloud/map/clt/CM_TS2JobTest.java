package com.dorviza.server.cloud.map.clt;

import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * A cloud job as ListS2Jobs parses it from the cloud's answer, packed and unpacked again: it comes
 * back with its MIS id, job id, job part id and description.
 */
public class CM_TS2JobTest
{
	@Test
	public void keepsItsJobFieldsThroughPackAndUnpack() throws Exception
	{
		CM_TS2Job job = new CM_TS2JobParser().parse(new ObjectMapper().readTree("{\"name\":\"Job 1\",\"path\":\"/Jobs/Job 1\","
				+ "\"properties\":{\"nodeId\":\"n1\",\"MISId\":\"MIS-7\",\"jobId\":\"J1\",\"jobPartId\":\"J1-2\",\"description\":\"Folding boxes\"}}"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		job.BG_Pack(new BG_TOutputStream(bytes));
		CM_TS2Job read = new CM_TS2Job();
		read.BG_UnPack(new BG_TInputStream(new ByteArrayInputStream(bytes.toByteArray())));

		assertEquals("n1", read.getNodeId());
		assertEquals("MIS-7", read.getMIS());
		assertEquals("J1", read.getJobId());
		assertEquals("J1-2", read.getJobPartId());
		assertEquals("Folding boxes", read.getDescription());
	}
}
