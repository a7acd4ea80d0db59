package com.ralletor.bg.core.expose.Frip2JDF.fph;

import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * A wrapper class for a specific key/value pair from the media record 'ImageCutData'. This helper class
 * simplifies drawing the cut lines and building a closed path from them. If desired, the lines may be
 * rotated by -90 degrees when drawn.
 *
 */
public final class PL_TMQImageCutDataWrapper {

	private final List<Line2D> mStaggeredCutLines;
	private final Path2D mClosedStaggeredCutPath;
	
	/**
	 * Creates a new cut data wrapper from the value of the 'ImageCutData' key/value pair.
	 * 
	 * @param aCutData the hash table with the cut data
	 */
	public PL_TMQImageCutDataWrapper(Hashtable<String, Object> aCutData) {
		// The lines are made read-only and the closed path is built once here, so later calls
		// never rebuild them.
		mStaggeredCutLines = Collections.unmodifiableList(createStaggeredCutLines(aCutData));
		mClosedStaggeredCutPath = createClosedPath(mStaggeredCutLines);
	}
	
	// Provide a read-only view. The returned collection is immutable.
	public List<Line2D> getStaggeredCutLines() {
		return mStaggeredCutLines;
	}
	
	/**
	 * Draws all staggered cut lines. If horizontal-image-cut is enabled, all lines are translated
	 * by (0, anOffset) and rotated by -90 degrees.
	 * 
	 * @param g the graphics context to draw on
	 * @param aHorizontalImageCut
	 * @param anOffset the vertical offset used when horizontal-image-cut is enabled
	 */
	public void drawStaggeredCutLines(Graphics2D g, boolean aHorizontalImageCut, double anOffset) {
		List<Line2D> lines = getStaggeredCutLines();
		// The transform is restored in finally, so the caller's context is unchanged even if
		// drawing throws.
		AffineTransform saveTransform = g.getTransform();
		try {
			if (aHorizontalImageCut) {
				// Graphics2D applies the rotation first and then the translation: a point (x, y)
				// ends at (y, anOffset - x). Example: (10, 0) with anOffset 100 ends at (0, 90).
				g.translate(0, anOffset);
				g.rotate(- Math.PI / 2);
			}
			drawStaggeredCutLines(g, lines);
		} finally {
			g.setTransform(saveTransform);
		}
		
	}
	
	/**
	 * Draws all staggered cut lines translated by (minX, minY) of the given area. If horizontal-image-cut
	 * is enabled, all lines are additionally translated by (0, height) and rotated by -90 degrees.
	 *  
	 * @param g the graphics context to draw on
	 * @param aHorizontalImageCut
	 * @param anOffset the area used to calculate minX, minY and height.
	 */
	public void drawStaggeredCutLines(Graphics2D g, boolean aHorizontalImageCut, Rectangle2D anOffset) {
		List<Line2D> lines = getStaggeredCutLines();
		AffineTransform saveTransform = g.getTransform();
		try {
			// Example: area (5, 5, 200, 100) with horizontal cut moves line point (10, 0) to (0,
			// 90) and then to (5, 95).
			g.translate(anOffset.getMinX(), anOffset.getMinY());
			if (aHorizontalImageCut) {
				g.translate(0, anOffset.getHeight());
				g.rotate(- Math.PI / 2);
			}
			drawStaggeredCutLines(g, lines);
		} finally {
			g.setTransform(saveTransform);
		}
		
	}

	/**
	 * Converts the given cut data value into a wrapper of type PL_TMQImageCutDataWrapper.
	 * 
	 * @param aCutData the cut data to convert. Has to be the value of the media record key/value pair 'ImageCutData'.
	 * @return the wrapper instance.
	 * @throws IOException if deserialization of aCutData fails.
	 */
	public static PL_TMQImageCutDataWrapper wrapCutData(byte[] aCutData) throws IOException {
		BG_TInputStream inputStream = new BG_TInputStream(new ByteArrayInputStream(aCutData));
		// The cast throws ClassCastException if the stream does not hold a Hashtable.
		Hashtable cutDict = (Hashtable) inputStream.ReadObject();
		
		return new PL_TMQImageCutDataWrapper(cutDict);
	}

	// Used by the drawStaggeredCutLines methods.
	private void drawStaggeredCutLines(Graphics2D g, List<Line2D> aLines) {
		// An empty line list draws nothing and leaves the color untouched.
		if (!aLines.isEmpty()) {
			Color saveColor = g.getColor();
			try {
				g.setColor(new Color(0x29, 0xc6, 0x58));
				for (Line2D line : aLines)
					g.draw(line);
			} finally {
				g.setColor(saveColor);
			}
		}
	}

	/**
	 * Creates a copy of the closed path of all staggered cut lines, translated by (minX, minY) of the
	 * given area. If horizontal-image-cut is enabled, the path is additionally translated by (0, height)
	 * and rotated by -90 degrees.
	 *  
	 * @param aHorizontalImageCut
	 * @param anImageableArea of the plate
	 * @return the transformed closed path or null if there are less than three lines.
	 */
	public Path2D createClosedStaggeredCutPath(boolean aHorizontalImageCut, Rectangle2D anImageableArea) {
		// This is a copy, so transforming it below never changes the cached path.
		Path2D path = createClosedStaggeredCutPath();
		if (path != null) {			
			AffineTransform transform = new AffineTransform();
			transform.translate(anImageableArea.getMinX(), anImageableArea.getMinY());
			if (aHorizontalImageCut) {
				transform.translate(0, anImageableArea.getHeight());
				transform.rotate(- Math.PI / 2);
			}
			path.transform(transform);
		}
		return path;
	}
	
	/**
	 * Draws a closed path for the staggered cut lines, filled with black color.
	 * The path is translated by (minX, minY); if horizontal-image-cut is enabled, it is additionally
	 * translated by (0, height) and rotated by -90 degrees.
	 *  
	 * @param g the graphics context
	 * @param aHorizontalImageCut
	 * @param anImageableArea
	 * 
	 * @see #createClosedStaggeredCutPath(boolean, Rectangle2D)
	 */
	public void fillClosedStaggeredCutPath(Graphics2D g, boolean aHorizontalImageCut, Rectangle2D anImageableArea) {
		Path2D path = createClosedStaggeredCutPath(aHorizontalImageCut, anImageableArea);
		if (path != null) {			
			Color saveColor = g.getColor();
			try {
				g.setColor(Color.black);
				g.fill(path);
			} finally {
				g.setColor(saveColor);
			}
		}
	}
	
	/**
	 * Clips the graphics context with the closed path for the staggered cut lines.
	 * The path is translated by (minX, minY); if horizontal-image-cut is enabled, it is additionally
	 * translated by (0, height) and rotated by -90 degrees.
	 *  
	 * @param g the graphics context
	 * @param aHorizontalImageCut
	 * @param anImageableArea
	 * 
	 * @see #createClosedStaggeredCutPath(boolean, Rectangle2D)
	 */
	public void clipClosedStaggeredCutPath(Graphics2D g, boolean aHorizontalImageCut, Rectangle2D anImageableArea) {
		// The cached path can be used directly because the transform goes to g, not to the path.
		// Only the transform is restored afterwards; the narrowed clip stays on g.
		Path2D path = getClosedStaggeredCutPath();
		if (path != null) {
			AffineTransform saveTransform = g.getTransform();
			try {
				g.translate(anImageableArea.getMinX(), anImageableArea.getMinY());
				if (aHorizontalImageCut) {
					g.translate(0, anImageableArea.getHeight());
					g.rotate(- Math.PI / 2);
				}
				g.clip(path);
			} finally {
				g.setTransform(saveTransform);
			}
		}
	}
	
	// Creates a list of lines from a "raw", hash table, cut line value of the media record "ImageCutData".
	// Every four numbers form one line (x0, y0, x1, y1).
	private List<Line2D> createStaggeredCutLines(Hashtable<String, Object> aCutData) {
		// Every element must be a Number. A missing key gives an empty list and therefore no
		// closed path.
		List<Number> lineCoords = (List<Number>) aCutData.get("StaggeredCutLines");
		
		if (lineCoords != null) {
			List<Line2D> staggeredCutLines = new ArrayList<Line2D>();
			// Starting at 3 with steps of 4 ignores a trailing group of one to three numbers.
			// Example: 10 numbers give 2 lines and the last 2 are dropped.
			for (int i = 3; i < lineCoords.size(); i += 4) {
				double x0 = lineCoords.get(i - 3).doubleValue();
				double y0 = lineCoords.get(i - 2).doubleValue();
				double x1 = lineCoords.get(i - 1).doubleValue();
				double y1 = lineCoords.get(i).doubleValue();
				
				staggeredCutLines.add(new Line2D.Double(x0, y0, x1, y1));
			}
			return staggeredCutLines;
		}
		
		return Collections.emptyList();
	}

	/**
	 * Creates a closed path from the staggered cut lines. Returns null if there are less then three
	 * cut lines.
	 * 
	 * @return the closed path or null if there are less then three lines.
	 */
	public Path2D createClosedStaggeredCutPath() {
		Path2D path = getClosedStaggeredCutPath();
		// Callers get their own copy, so they cannot change the cached path.
		if (path != null)
			path = new Path2D.Double(path); // create a copy

		return path;
	}
	
	// Returns the path built once in the constructor.
	private Path2D getClosedStaggeredCutPath() {
		return mClosedStaggeredCutPath;
	}

	// Creates a closed path from the given lines. Starting with the first line, the nearest
	// remaining line is appended each time, reversed if its end point is nearer than its start
	// point. Finally the path is closed.
	//
	// Returns null if there are less than three lines.
	private static Path2D createClosedPath(List<Line2D> aLines) {
		if (aLines.size() < 3) // Overkill, but simplifies the algorithm below.
			return null;
		
		// Work on a copy to sort out lines which have already been added.
		List<Line2D> lines = new ArrayList<Line2D>(aLines); 
		Path2D result = new Path2D.Double();
		
		// Start with the first line and remove it from the input list.
		Line2D l0 = lines.remove(0);
		// l1 holds the last line as it was drawn, so l1's end point is always the current end of
		// the path.
		Line2D l1 = l0;
		result.moveTo(l0.getX1(), l0.getY1());
		result.lineTo(l0.getX2(), l0.getY2());
		
		// Every line is removed once it is used, so the loop ends after all lines are added; the
		// search returns -1 only when none are left.
		int i = findAdjacentLine(l0, lines);
		while (i >= 0) {
			l0 = lines.remove(i);
			double dist0 = l1.getP2().distance(l0.getP1());
			double dist1 = l1.getP2().distance(l0.getP2());
			// On a tie the line is kept in its own direction. A gap between lines is bridged by a
			// straight segment; a zero gap adds no segment.
			if (dist0 <= dist1) {
				if (dist0 != 0)
					result.lineTo(l0.getX1(), l0.getY1());

				result.lineTo(l0.getX2(), l0.getY2());
				
				l1 = l0;
			} else {
				if (dist1 != 0)
					result.lineTo(l0.getX2(), l0.getY2());
				
				result.lineTo(l0.getX1(), l0.getY1());
				
				// The reversed line is stored so the next search starts from the point that was
				// actually reached.
				l1 = new Line2D.Double(l0.getP2(), l0.getP1());
			}
			
			i = findAdjacentLine(l1, lines);
		}
		
		result.closePath();

		return result;
	}

	// Returns the index of the line in aLines whose start or end point is nearest to the end point
	// of aLine. The search stops at the first exact match. Returns -1 if aLines is empty.
	private static int findAdjacentLine(Line2D aLine, List<Line2D> aLines) {
		int index = -1;
		double diff = Double.MAX_VALUE;
		for (int i = 0; i < aLines.size(); ++i) {
			Line2D line = aLines.get(i);
			
			double dist = aLine.getP2().distance(line.getP1());
			// On a tie the earlier line and its start point win, because only a strictly smaller
			// distance replaces the match.
			if (dist < diff) {
				diff = dist;
				index = i;
				
				if (dist == 0)
					break;
			}

			dist = aLine.getP2().distance(line.getP2());
			if (dist < diff) {
				diff = dist;
				index = i;
				
				if (dist == 0)
					break;
			}
		}
		return index;
	}

}
