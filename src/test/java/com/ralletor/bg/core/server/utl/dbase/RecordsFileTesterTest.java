/*
 * Drives the RecordsFileTester command line against a database in a temporary folder and checks
 * its printed report after the create, list, update, delete and reorganize runs.
 */
package com.ralletor.bg.core.server.utl.dbase;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecordsFileTesterTest {

	@Rule
	public TemporaryFolder iFolder = new TemporaryFolder();

	/**
	 * Captures everything main prints by swapping System.out for a UTF-8 buffer; the finally
	 * restores the real stream even when main throws, so later output still reaches the console.
	 */
	private static String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			RecordsFileTester.main(args);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}

	@Test
	public void createsListsUpdatesDeletesAndReorganizes() throws Exception {
		String db = new File(iFolder.getRoot(), "recs.db").getPath();
		// 51 records "50".."0" (key n holds n+1 bytes), every fourth insert deletes an earlier one
		String out = run("-o", db, "-v");
		// Fifty-one inserts less twelve deletions leave 39 records, with the index holding 40
		// slots.
		assertTrue(out, out.contains("index slots:  40\n  records:      39\n"));
		assertTrue(out, out.contains("0: key=50 pointer="));
		assertTrue(out, out.endsWith("finished\n"));

		out = run("-i", db, "-v");
		assertTrue(out, out.contains("number of records:39"));
		assertTrue(out, out.contains(":record:2: length:3"));

		File value = iFolder.newFile("value.bg");
		Files.write(value.toPath(), "BG_TDict { [ \"name\" ] = \"job\" [ \"copies\" ] = 2 }".getBytes("UTF-8"));
		run("-i", db, "-updbg", "-key", "3", "-valbg", value.getPath());
		run("-i", db, "-del", "-key", "7");

		// The report printed before reorganizing shows that deleting key 7 dropped the records to
		// 38 while the 40 slots stayed.
		out = run("-i", db, "-key", "3", "-r");
		assertTrue(out, out.contains("index slots:  40\n  records:      38\n"));
		assertTrue(out, out.contains("Reorganizing done."));
		// packed anew: one slot per record
		assertTrue(out, out.contains("index slots:  38\n  records:      38\n"));
		assertTrue(out, !out.contains("key=7 "));
		assertTrue(out, out.contains("BG_TDict"));
		assertTrue(out, out.contains("[ \"name\"  ] = \"job\""));
	}
}
