/*
 * Compares two XML files with XMLUnit, ignoring whitespace, and also runs as a command-line tool.
 * main reads the arguments, then passes a TConsumer to compareXMLFiles. TConsumer prints each
 * reported difference to standard output or to the -o file.
 */
package com.dorviza.utl.xml;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.xmlunit.builder.DiffBuilder;
import org.xmlunit.diff.Diff;
import org.xmlunit.diff.Difference;

/**
 * This class expects 2 xml files as parameters
 */
public abstract class XML_TDiff {

	public static boolean compareXMLFiles(final File expected,
			final File actual, final Consumer<Difference> diffAccumulator)
			throws IOException {
		// With checkForSimilar, differences XMLUnit rates only as similar are not collected, so
		// hasDifferences is true only for real differences.
		final Diff myDiff = DiffBuilder.compare(expected).withTest(actual)
				.ignoreWhitespace().checkForSimilar().build();

		final boolean res = !myDiff.hasDifferences();

		if (!res && diffAccumulator != null) {
			for (Difference difference : myDiff.getDifferences()) {
				diffAccumulator.accept(difference);
			}
		}
		return res;
	}

	private static class TConsumer implements Consumer<Difference> {

		private boolean iVerbose;
		private PrintStream iOut;
		private int iCount = 0;

		TConsumer(boolean verbose, PrintStream out) {
			iVerbose = verbose;
			iOut = out;
		}

		@Override
		public void accept(Difference difference) {
			// Prints the "DIFFERENT" header once, before the first difference; iCount only tracks
			// whether a header is already out.
			if (iCount <= 0) {
				iOut.println("DIFFERENT");
			}
			iCount++;
			if (iVerbose) {
				iOut.println(difference);
			}
		}

	}

	public static void main(String[] args) {

		List<File> xmlFiles = new ArrayList(3);
		File outputFile = null;
		boolean verbose = false;

		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-f")) {
				// Each flag takes the next argument as its value; a flag given as the last
				// argument is dropped. "-o" is matched by prefix.
				if (args.length > ++i) {
					xmlFiles.add(new File(args[i]));
				}
			} else if (args[i].startsWith("-o")) {
				if (args.length > ++i) {
					outputFile = new File(args[i]);
				}
			} else if (args[i].equals("-v")) {
				verbose = true;
			}
		}

		// PrintUsage exits with code 2, so the get(0) and get(1) calls below run only with exactly
		// two files.
		if (xmlFiles.size() != 2) {
			PrintUsage();
		}

		int ret = 0;
		// Exit codes: 0 similar, 1 different, 2 when reading or comparing throws.
		// only the -o file is closed: System.out stays open for the error message below
		try (PrintStream file = (outputFile == null) ? null : new PrintStream(outputFile)) {
			// Without -o, results go to System.out.
			final PrintStream out = (file == null) ? System.out : file;
			final TConsumer diffAccumulator = new TConsumer(verbose, out);
			boolean res =
					compareXMLFiles(xmlFiles.get(0), xmlFiles.get(1), diffAccumulator);
			if (res) {
				out.println("SIMILAR");
			} else {
				ret = 1;
			}
			out.flush();

		} catch (final Exception e) {
			ret = 2;
			System.out.println(e);
		}

		System.exit(ret);
	}

	private static void PrintUsage() {
		System.out.println("Usage: comparing 2 xml files:");
		System.out.println("");
		System.out.println(" -f <xmlfile1> -f <xmlfile2> [-v] [-o <outputfile>]");
		System.exit(2);
	}

}
