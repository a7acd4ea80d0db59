package com.ralletor.bg.core.expose.Frip2JDF.fph;

import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TStreamer;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import org.junit.Test;

/**
 * A flexo plate as the plate handler makes it from the job's "Plate.*" values, sent to a client
 * (as PL_TProxy.FetchFlexoPlate gets it) through the BG streams.
 */
public class PL_TFlexoPlateWrapperTest
{
	@Test
	public void plateKeepsItsMediaTypeOnTheWay() throws Exception
	{
		Hashtable<String, String> job = new Hashtable<>();
		job.put("Plate.PlateJobId", "Q12@host");
		job.put("Plate.Manufacturer", "Maker");
		job.put("Plate.MediaType", "Sleeve");
		job.put("Plate.Brand", "Brand");
		job.put("Plate.Thickness", "1.14");
		PL_TFlexoPlateWrapper plate = new PL_TFlexoPlateWrapper(job);

		PL_TFlexoPlateWrapper sent = (PL_TFlexoPlateWrapper) new BG_TInputStream(
				new ByteArrayInputStream(BG_TStreamer.Stream(plate))).ReadObject();
		assertEquals("Q12@host", sent.getFlexoId());
		assertEquals("Brand", sent.getBrand());
		assertEquals("Sleeve", sent.getMediaType());
	}
}
