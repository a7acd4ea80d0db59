/*
 * Feeds a PPML file through PPML_TVarDataProducer into DFE_TPPMLConsumer, which writes a copy
 * whose EXTERNAL_DATA references are made absolute against a base URL. The producer reads
 * JD_InputFile, the consumer writes JD_OutputFile, and Process drives the consumer from the
 * producer. The page holds two references, so two changes are expected.
 */
package com.ralletor.bg.core.dpc.bstask.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.frip.vardata.ppmllibj.PPML_TVarDataProducer;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DFE_TPPMLConsumerTest
{
	@Rule
	public TemporaryFolder iFolder = new TemporaryFolder();

	/** a page with a reusable object named from the share root and an inline mark named relative to the job folder */
	private static final String sPPML = "<?xml version='1.0' encoding='UTF-8'?><PPML Creator='CVarDataConsumerPPML:1.01'>"
		+ "<DOCUMENT_SET><PAGE_DESIGN TrimBox='0 0 595.276 841.890'/><DOCUMENT>"
		+ "<REUSABLE_OBJECT><OBJECT Position='0 0'><SOURCE Format='application/pdf'><EXTERNAL_DATA Src='/RES/back.pdf'/></SOURCE></OBJECT>"
		+ "<OCCURRENCE_LIST><OCCURRENCE Name='1'/></OCCURRENCE_LIST></REUSABLE_OBJECT>"
		+ "<PAGE><MARK Position='0 0'><OCCURRENCE_REF Ref='1'/></MARK>"
		+ "<MARK Position='10 20'><OBJECT Position='0 0'><SOURCE Format='application/pdf'><EXTERNAL_DATA Src='IMG\\logo.pdf'/></SOURCE></OBJECT></MARK>"
		+ "</PAGE></DOCUMENT></DOCUMENT_SET></PPML>";

	@Test
	public void makesTheFileReferencesAbsolute() throws Exception
	{
		File in = iFolder.newFile("vdp.ppml");
		Files.write(in.toPath(), sPPML.getBytes("UTF-8"));
		File out = new File(iFolder.getRoot(), "vdp_adapted.ppml");

		// as main does, with a source folder of our own
		PPML_TVarDataProducer xform = new PPML_TVarDataProducer();
		// A raw Hashtable, since Options takes one; a new table is made for each side.
		Hashtable optags = new Hashtable();
		optags.put("JD_InputFile", in.toURI().toString());
		xform.Options(optags);
		// Base is the DOC folder: a leading slash resolves from the bs folder above it, so
		// /RES/back.pdf becomes .../bs/RES/back.pdf, while IMG\logo.pdf goes under DOC with its
		// backslash turned into a slash.
		DFE_TPPMLConsumer xform2 = new DFE_TPPMLConsumer(new BG_TURL("file://srv.example/bs/DOC/"), null, 1);
		optags = new Hashtable();
		optags.put("JD_OutputFile", out.getPath());
		xform2.Options(optags);
		xform.Process(xform2);

		assertEquals(2, xform2.getNumberOfChanges());
		String ppml = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		assertTrue(ppml, ppml.contains("<EXTERNAL_DATA Src=\"file://srv.example/bs/RES/back.pdf\"/>"));
		assertTrue(ppml, ppml.contains("<EXTERNAL_DATA Src=\"file://srv.example/bs/DOC/IMG/logo.pdf\"/>"));
		// The occurrence reference is not a file reference and stays as it was, written with
		// double quotes like the rest.
		assertTrue(ppml, ppml.contains("<OCCURRENCE_REF Ref=\"1\"/>"));
	}
}
