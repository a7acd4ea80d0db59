/*
 * Lists one directory as a Jackson object holding a "total" count and a "hits" array.
 * getFolderListing combines an optional entry-type filter with an optional PathMatcher and opens a
 * DirectoryStream. When an ordering is given it wraps that stream in a sorted Stream. It walks
 * every entry so total counts all matches, but Path2Node builds nodes only for the requested page.
 * nextRollingFileName uses such a listing to pick the next name in a bounded set of numbered
 * files.
 */
package com.dorviza.server.aeweb.utl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.DirectoryStream.Filter;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.Comparator;
import java.util.Iterator;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.log4j.Logger;

public class U_TFolderBrowser {

	private static Logger sLogger = Logger.getLogger(U_TFolderBrowser.class);

	/**
	 * Ordering keys for getComparator. Each may carry a leading '+' for ascending or '-' for
	 * descending; without a sign the order is ascending.
	 */
	public static final String sOrderByNone	= "NONE";
	public static final String sOrderByName	= "NAME";
	public static final String sOrderBySize	= "SIZE";
	public static final String sOrderByMdf	= "MDF";
	/**
	 * Filter keys. Only "F" and "D" install an entry filter. "A" installs none, but makes each
	 * hit's reported type depend on whether the entry is a directory.
	 */
	public static final String sAllEntries	= "A";
	public static final String sOnlyFiles	= "F";
	public static final String sOnlyFolders	= "D";

	private ObjectMapper iMapper;

	public U_TFolderBrowser(ObjectMapper mapper) {
		iMapper = mapper;
	}


	public ObjectNode getFolderListing(File dir, int pageFrom, int pageSize, String orderBy, String filterBy, PathMatcher pathMatcher)
	throws IOException {
		
		// Reported type: with "A" each path is checked, with "D" every hit is a folder, and with
		// "F" every hit is a file, because the filter has already removed the other kind.
		boolean showFiles = sAllEntries.equals(filterBy);
		boolean showFoldersOnly =  sOnlyFolders.equals(filterBy);

		Comparator<Path> pathCmp = getComparator(orderBy);
		Filter<Path> dirFilter = getFilter(filterBy);
		if (pathMatcher != null) {
			TPathMatcherFilter mainFilter = new TPathMatcherFilter(pathMatcher);
			// The matcher runs first, and the type filter is consulted only for entries the
			// matcher accepts.
			dirFilter = (dirFilter == null) ? mainFilter : new TCompoundFilter<>(mainFilter, dirFilter);
		}

		ObjectNode root = iMapper.createObjectNode();
		root.put("total", 0);
		ArrayNode arr = root.putArray("hits");


		int total = 0;
		DirectoryStream<Path> dirStream = null;
		Stream<Path> dirStream2 = null;
		try {
			dirStream = (dirFilter != null) ? Files.newDirectoryStream(dir.toPath(), dirFilter) : Files.newDirectoryStream(dir.toPath());
			dirStream2 = (pathCmp != null) ? sortDirectoryStream(dirStream, pathCmp) : null;
			Iterator<Path> it = (dirStream2 == null) ? dirStream.iterator() : dirStream2.iterator();
			while (it.hasNext()) {
				// Entries outside the page are still consumed so that total counts every entry.
				// For example, pageFrom 10 and pageSize 5 over 30 entries gives hits for entries
				// 10 to 14 and a total of 30.
				if (total < pageFrom || arr.size() >= pageSize) {
					it.next();
				} else {
					Path path = it.next();
					boolean trueForFolderFalseForFile = showFiles ? Files.isDirectory(path) : showFoldersOnly;
					Path2Node(arr.addObject(), path, trueForFolderFalseForFile);
				}
				total++;
			}
		} finally {
			// The sorted stream pulls from dirStream's iterator, so dirStream has to stay open
			// until iteration ends. Both are closed here even when a filter or a Files call
			// throws.
			if (dirStream != null) dirStream.close();
			if (dirStream2 != null) dirStream2.close();
		}

		root.put("total", total);
		return root;
	}


	public void Path2Node(ObjectNode node, Path entry, boolean trueForFolderFalseForFile) throws IOException {
		// The name is the last path element, the size is added only for files, and modified is
		// given in epoch milliseconds.
		node.put("name", entry.getName(entry.getNameCount()-1).toString());
		node.put("type", trueForFolderFalseForFile ? "D" : "F");
		if (!trueForFolderFalseForFile) {
			node.put("size", Files.size(entry));
		}
		node.put("modified", Files.getLastModifiedTime(entry).toMillis());
	}


	private static DirectoryStream.Filter<Path> getFilter(String filterBy) {
		if (sOnlyFiles.equals(filterBy)) return new TIsFolderFilter(false);
		if (sOnlyFolders.equals(filterBy))return new TIsFolderFilter(true);
		return null;
	}


	private static class TCompoundFilter<Path> implements DirectoryStream.Filter<Path> {

		private DirectoryStream.Filter<Path> iFilter1, iFilter2;

		TCompoundFilter(Filter<Path> filter1, Filter<Path> filter2) {
			iFilter1 = filter1;
			iFilter2 = filter2;
		}

		@Override
		public boolean accept(Path entry) throws IOException {
			if (iFilter1.accept(entry)) return iFilter2.accept(entry);
			return false;
		}
	}


	private static class TPathMatcherFilter implements DirectoryStream.Filter<Path> {

		private PathMatcher iPathMatcher;

		TPathMatcherFilter(PathMatcher matcher) {
			iPathMatcher = matcher;
		}

		@Override
		public boolean accept(Path entry) throws IOException {
			return iPathMatcher.matches(entry);
		}
	}


	private static class TIsFolderFilter implements DirectoryStream.Filter<Path> {

		private boolean iFolders;

		TIsFolderFilter(boolean foldersOnly) {
			iFolders = foldersOnly;
		}

		@Override
		public boolean accept(Path entry) throws IOException {
			// Accepts directories when iFolders is true and non-directories otherwise.
			return Files.isDirectory(entry) ? iFolders : !iFolders;
		}
	}


	private static Comparator<Path> getComparator(String orderBy) {
		Comparator<Path> pathCmp = null;
		boolean asc = true;
		// An empty orderBy throws StringIndexOutOfBoundsException here. "NONE", with or without a
		// sign, yields a null comparator, so the directory's own order is kept.
		char plus_or_minus = orderBy.charAt(0);
		if (plus_or_minus == '+') {
			orderBy = orderBy.substring(1);
		} else if (plus_or_minus == '-') {
			orderBy = orderBy.substring(1);
			asc = false;
		}
		if (sOrderByName.equals(orderBy)) pathCmp = new TPathComparatorByName(asc);
		else if (sOrderBySize.equals(orderBy)) pathCmp = new TPathComparatorBySize(asc);
		else if (sOrderByMdf.equals(orderBy)) pathCmp = new TPathComparatorByMdf(asc);
		else if (!sOrderByNone.equals(orderBy)) {
			throw new IllegalArgumentException("Unsupported ordering: " + orderBy);
		}
		return pathCmp;
	}


	private static class TPathComparatorByName implements Comparator<Path> {

		private boolean iAsc;

		TPathComparatorByName(boolean asc) {
			iAsc = asc;
		}

		@Override
		public int compare(Path o1, Path o2) {
			int name1_pox = o1.getNameCount() - 1;
			Path name1 = o1.getName(name1_pox);
			int name2_pox = o2.getNameCount() - 1;
			Path name2 = o2.getName(name2_pox);
			// Only the last path elements are compared, using String.compareTo, so the ordering is
			// case-sensitive; descending order negates the result.
			int result = name1.toString().compareTo(name2.toString());
			if (iAsc) return result;
			return -result;
		}
	}


	private static class TPathComparatorBySize implements Comparator<Path> {
		
		private boolean iAsc;

		TPathComparatorBySize(boolean asc) {
			iAsc = asc;
		}

		@Override
		public int compare(Path o1, Path o2) {
			// If either file's size cannot be read, the result stays 1 before the direction is
			// applied.
			int result = 1;
			try {
				result = Long.compare(Files.size(o1), Files.size(o2));
			} catch (Throwable t) {}
			if (iAsc) return result;
			return -result;
		}
	}


	private static class TPathComparatorByMdf implements Comparator<Path> {

		private boolean iAsc;

		TPathComparatorByMdf(boolean asc) {
			iAsc = asc;
		}

		@Override
		public int compare(Path o1, Path o2) {
			int result = 1;
			try {
				// A failed timestamp read leaves the result at 1, just as in the size comparator.
				result = Files.getLastModifiedTime(o1).compareTo(Files.getLastModifiedTime(o2));
			} catch (Throwable t) {}
			if (iAsc) return result;
			return -result;
		}
	}


	private static Stream<Path> sortDirectoryStream(DirectoryStream<Path> directoryStream, Comparator<Path> pathCmp) {
		Stream<Path> dirStream2 = StreamSupport.stream(directoryStream.spliterator(), false);
		// sorted has to see every entry before it yields the first, so the whole directory is held
		// in memory once iteration starts.
		return dirStream2.sorted(pathCmp);
	}


	public String nextRollingFileName(File dir, String filemask, int maxLength)
		throws IOException
	{
		// Matches full entry paths ending in a backslash, the mask, a dot and one or more digits.
		// The mask is inserted as regex text, not quoted.
		String pattern = "regex:.*\\\\" + filemask + "\\.[0-9]+";
		PathMatcher pathMatcher = FileSystems.getDefault().getPathMatcher(pattern);
		// Files only, oldest first by modification time, and at most 20 hits; total still counts
		// every matching file.
		ObjectNode dirListing = getFolderListing(dir, 0, 20, sOrderByMdf, sOnlyFiles, pathMatcher);
		int total = dirListing.get("total").intValue();
		String outFileName;
		if (total < maxLength) {
			// For example, mask "app.log" with 2 matching files and maxLength 5 gives "app.log.3".
			// Once total reaches maxLength, the name of the oldest file is reused.
			outFileName = filemask + "." + (total + 1);
		} else {
			JsonNode hits = dirListing.withArray("hits");
			JsonNode oldest = hits.get(0);
			outFileName = oldest.get("name").asText();
		}
		return outFileName;
	}
}
