package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLab;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;

class PS_TLabCircle extends JComponent implements MouseListener {

	/**
	 * Margin in pixels on each side of the disk; the axis names are drawn in it, and both the
	 * component size and ab2xy add it.
	 */
	private static int mBorderSize = 20;
	
	static double mGamma = 0.5d;
	 
	static double[][] matrix = {{3.241,-1.5374,-0.4986},  
		{-0.9692,1.876,0.0416},  
		{0.0556,-0.204,1.057}};
	
	private int mRadius;

	private double mMaxValue, mL, mGridDelta;

	/**
	 * One map per group index, from the lightness key given to addLabPoint to a {L, a, b} array;
	 * the TreeMap keeps points in ascending key order, which is the order the connecting line
	 * follows.
	 */
	private Vector<TreeMap<Double, double[]>> mLabPoints;
	
	/**
	 * Indexed like mLabPoints; addLabPoint pads this list before storing any point, so every group
	 * holding points has an entry here and paintLabPoints can read it without a size check.
	 */
	private Vector<PS_TLabPointsProperties> mLabPointsGroupsProperties;

	private Font mLabelFont;

	/**
	 * Square ARGB image of side 2*radius; pixels outside the circle are never written and stay
	 * transparent.
	 */
	private BufferedImage mCircleGraph;

	private boolean mGridOn;

	public PS_TLabCircle(int radius, boolean showGrid) {
		this(radius, showGrid, 100, 50, 20);
	}

	public PS_TLabCircle(int radius, boolean showGrid, double maxValue, double L,
			double gridDeltaValue) {
		super();
		mL = L;
		mRadius = radius;
		mGridOn = showGrid;
		mMaxValue = maxValue;
		mGridDelta = gridDeltaValue;

		mLabPoints = new Vector<TreeMap<Double, double[]>>();
		mLabPointsGroupsProperties = new Vector<PS_TLabPointsProperties>();

		mLabelFont = (new JLabel("a").getFont()).deriveFont(Font.PLAIN, (float)9);

		mCircleGraph = new BufferedImage(2 * mRadius, 2 * mRadius, BufferedImage.TYPE_INT_ARGB);
		// With radius 100 the image is 200x200 and the component is fixed at 240x240, the image
		// plus a 20 pixel margin on each side.
		Dimension size = new Dimension(2 * mBorderSize + 2 * mRadius, 2
				* mBorderSize + 2 * mRadius);
		setMinimumSize(size);
		setPreferredSize(size);
		setMaximumSize(size);
		
		setOpaque(false);
		addMouseListener(this);
	}

	public void showGrid(boolean showGrid) {
		mGridOn = showGrid;
		repaint();
	}

	/**
	 * @param L
	 *            the lightness at the moment
	 */
	public void setL(double L) {
		mL = L;
		repaint();
	}

	public Vector<PS_TLabPointsProperties> getLabGroupProperties(){
		return mLabPointsGroupsProperties;
	}

	/**
	 * Only grows the list: each missing index below group gets default properties and group itself
	 * gets a copy of props. If the group already has an entry, that entry stays as it is and props
	 * is not used.
	 */
	public void setLabGroupProperties(int group, PS_TLabPointsProperties props) {
		int nrOfGroups = mLabPointsGroupsProperties.size();
		if(nrOfGroups <= group){
			for (int i = nrOfGroups; i <= group; i++) {
				// fill up the other groups
				if(i == group){
					mLabPointsGroupsProperties.add(new PS_TLabPointsProperties(props));
				}else{
					mLabPointsGroupsProperties.add(new PS_TLabPointsProperties());
				}
			}
		}
		
		repaint();
	}
	
	/**
	 * @param L
	 *            the lightness of a lab values
	 * @param labPoint
	 *            the lab values
	 * @param group
	 *            the group
	 */
	public void addLabPoint(double L, PSC_TLab labPoint, int group) {
		// Stores the point under key L in the given group, replacing any earlier point with the
		// same key. Both lists are padded first, so adding to group 2 when none exist creates
		// three empty maps and three property entries.
		double[] points = new double[3];
		points[0] = labPoint.getL();
		points[1] = labPoint.getA();
		points[2] = labPoint.getB();

		if(mLabPointsGroupsProperties.size()  <= group){
			// the group is not initialized
			setLabGroupProperties(group, new PS_TLabPointsProperties());
		}
		
		int nrOfGroups = mLabPoints.size();
		if(nrOfGroups <= group){
			for (int i = nrOfGroups; i <= group; i++) {
				// fill up the other groups
				mLabPoints.add(new TreeMap<Double, double[]>());
			}
		}
		
		TreeMap<Double, double[]> currentGroup = mLabPoints.get(group);
		
		currentGroup.put(L, points);

		repaint();
	}

	public void removeLabPoints() {
		// Only the points are removed; group properties stay, so a group that gets points again
		// keeps its earlier settings.
		mLabPoints.removeAllElements();
		repaint();
	}

	private void updateGraph(Graphics2D g2) {

		g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
				RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		// The disk is rebuilt from mL on every paint, which is why setL only needs a repaint.
		updateLabCircleImage(mL);
		g2.drawImage(mCircleGraph, mBorderSize, mBorderSize, null);

		g2.setFont(mLabelFont);
		paintGrid(g2);

		if (mLabPoints.size() > 0) {
			paintLabPoints(g2);
		}

	}

	@Override
	protected void paintComponent(Graphics g) {
		// Draws on a copy of the Graphics so the rendering hints, strokes and fonts set below do
		// not carry over to the caller.
		Graphics2D g2d = (Graphics2D)g.create();
		updateGraph(g2d);
		g2d.dispose();
		super.paintComponent(g2d);
	}
	
	public void updateLabCircleImage(double L) {
		double a, b; // the value used for the color
		int ix, iy;// x and y values for the image x goes -r to +r

		for (int x = 0; x < 2*mRadius; x++) {
			for (int y = 0; y < 2*mRadius; y++) {
				ix = x-mRadius;
				iy = mRadius-y;
				a = (mMaxValue * ix) / mRadius;// the moving scale in this paint
				b = (mMaxValue * iy) / mRadius;// the moving scale in this paint
											// (-r,0,+r)

				// don't paint it, if it's outside the real value of the circle
				if (Math.sqrt(a * a + b * b) > mMaxValue) {
					continue;
				}
				mCircleGraph.setRGB(x, y, PS_TColorTool.calcColor(L, a, b).getRGB());
			}
		}
	}

	// ////////////////////////////////////////
	// / the private helper methods below ////
	// ////////////////////////////////////////

	private void paintGrid(Graphics2D g2d) {

		// These metrics belong to the label font set before this call and are also used to measure
		// the bold axis names below.
		FontMetrics metrics = g2d.getFontMetrics();
		Stroke normalStrdoke = new BasicStroke( 0.5F );

		if (mGridOn) {
			float[] dash1 = { 1F, 4F };
			Stroke drawingStrokeLarge = new BasicStroke( 1F, BasicStroke.CAP_SQUARE,
					BasicStroke.JOIN_MITER, 10F, dash1, 0F );

			// Rings sit at each multiple of the rounded step strictly below mMaxValue: with 100
			// and 20 they are at 20, 40, 60 and 80, and the edge of the disk gets none. The step
			// must round to at least 1, as it is an integer divisor.
			int gridDelta = (int)Math.round(mGridDelta);
			for( int n = 1; n < (int)mMaxValue/gridDelta; n++ ){
				int a=n * gridDelta;
				int b=a;

				// p1 is the upper-right and p2 the lower-left corner of the ring's bounding
				// square, so the ellipse starts at p2's x and p1's y.
				int []p1 = ab2xy(a, b);
				int []p2 = ab2xy(-a, -b);

				int	width = Math.abs(p2[0] - p1[0]);
				int	height = Math.abs(p2[1] - p1[1]);

				// set color for this paint
				if(mL > 50)
				{
					// Dark grey rings on bright disks, with L above 50, and light grey on darker
					// ones.
					g2d.setColor(Color.darkGray);
				}
				else
				{
					g2d.setColor(Color.lightGray);
				}
				g2d.setStroke(drawingStrokeLarge);
				g2d.draw(new Ellipse2D.Double(p2[0], p1[1], width, height));
				g2d.setStroke(normalStrdoke);
				int	ia = a;
				String sa = "+" + String.valueOf(ia);
				Rectangle2D dims = metrics.getStringBounds(sa, g2d);
				// Each ring gets four labels: the plus value at its right and top, the minus value
				// at its left, right-aligned by its width, and at its bottom.
				g2d.drawString(sa, 2 + p1[0], p1[1] + height /2 - 2);// mitte rechts
				g2d.drawString(sa, 2 + p2[0] + width /2, p1[1] - 2);// oben mitte
				sa = "-" + String.valueOf(ia);
				dims = metrics.getStringBounds(sa, g2d);
				g2d.drawString(sa, (int)( p2[0] - dims.getWidth()), p1[1] + height /2 - 2);// mitte links
				g2d.drawString(sa, 2 + p2[0] + width /2, p1[1] + height  + metrics.getAscent() - 2);// unten mitte
			}
		}

		g2d.setStroke(normalStrdoke);

		// set color for x values
		if(mL > 50)
		{
			// Axes are black on bright disks and white on dark ones.
			g2d.setColor(Color.black);
		}
		else
		{
			g2d.setColor(Color.white);
		}
		// Corners of the whole disk; the two lines through its centre are the a* and b* axes.
		int []p1 = ab2xy(mMaxValue, mMaxValue);
		int []p2 = ab2xy(-mMaxValue, -mMaxValue);
		int	width = Math.abs(p2[0] - p1[0]);
		int	height = Math.abs(p2[1] - p1[1]);
		g2d.drawLine(p2[0], p1[1] + height / 2, p1[0], p1[1] + height / 2);
		g2d.drawLine(p2[0] + width / 2, p1[1], p2[0] + width / 2, p2[1]);

		g2d.setColor(Color.black);
		g2d.setFont(new Font("Arial", Font.BOLD, 12));
		String a = "+a*";
		Rectangle2D dims = metrics.getStringBounds(a, g2d);
		// Each axis name is centred inside the mBorderSize-wide margin strip just outside the disk
		// on its side.
		g2d.drawString(a, p1[0] + (int)Math.round((mBorderSize - dims.getWidth()) / 2), p1[1] + height / 2);

		a = "-a*";
		dims = metrics.getStringBounds(a, g2d);
		g2d.drawString(a, p2[0] - mBorderSize + (int)Math.round((mBorderSize - dims.getWidth()) / 2), p1[1] + height / 2);

		a = "+b*";
		dims = metrics.getStringBounds(a, g2d);
		g2d.drawString(a, p2[0] + width / 2 - (int)Math.round(dims.getWidth() / 2), p1[1] - mBorderSize + (int)Math.round( metrics.getAscent() + (mBorderSize - dims.getHeight()) / 2));

		a = "-b*";
		dims = metrics.getStringBounds(a, g2d);
		g2d.drawString(a, p2[0] + width / 2 - (int)Math.round(dims.getWidth() / 2), p2[1] + (int)Math.round( metrics.getAscent() + (mBorderSize - dims.getHeight()) / 2));
	}
	
	private void paintLabPoints(Graphics2D g2d) {
		
		double pointDiameter;
		// Groups with no points or whose properties are disabled are skipped.
		for (int nGroup = 0; nGroup < mLabPoints.size(); nGroup++) {
			TreeMap<Double, double[]> currentGroup = mLabPoints.get(nGroup);
			
			if( currentGroup.size() == 0){
				// this group is empty
				continue;
			}
			
			PS_TLabPointsProperties currentGroupProps = mLabPointsGroupsProperties.get(nGroup);
			if(!currentGroupProps.isEnabled()){
				// this group is disabled                                              
				continue;
			}
			
			boolean fillRect = false;
			
			pointDiameter = currentGroupProps.getPointDiameter();
			
			// A negative diameter selects a filled square of that size instead of a circle, for
			// example -4 gives a 4 pixel square.
			if(pointDiameter < 0){
				pointDiameter = -pointDiameter;
				fillRect = true;
			}
			
			// The stroke is saved and restored per group so the 1 pixel stroke does not stay on
			// the Graphics afterwards.
			Stroke normalStroke = g2d.getStroke();
			Stroke drawingStroke = new BasicStroke((float)1);
			g2d.setStroke(drawingStroke);
			if(currentGroupProps.connectPointsWithLine()){
				// the points should be connected with a line
                               GeneralPath path = new GeneralPath();
                               boolean set = false;
                               g2d.setColor(currentGroupProps.getLineColor());	
                               // Keys arrive in ascending order, so the line joins points by
                               // increasing lightness key; the first point starts the path.
                               for (Double doubleKey : currentGroup.keySet()) {
                                       double[] aPoint = currentGroup.get(doubleKey);
                                       int[] ptbs = ab2xy(aPoint[1], aPoint[2]);
                                       if( !set ){
                                    	   path.moveTo(ptbs[0], ptbs[1]);
                                    	   set = true;
				}else{
                                    	   path.lineTo(ptbs[0], ptbs[1]);
				}
                               }
                               if(set){
                                    g2d.draw(path);
                               }
			}

			for (Double doubleKey : currentGroup.keySet()) {
				double[] aPoint = currentGroup.get(doubleKey);
                                       double aPointL = aPoint[0];
                                       double aPointA = aPoint[1];
                                       double aPointB = aPoint[2];
                                       int[] ptbs = ab2xy(aPointA, aPointB);
                                       
					// Each marker is filled with the colour of its own Lab values, then outlined
					// in the group's line colour; markers come after the line, so they cover it.
					g2d.setPaint(PS_TColorTool.calcColor(aPointL, aPointA,aPointB));

                              RectangularShape pointShape;
                              
                              if(fillRect){
                            	  pointShape = new Rectangle2D.Double(ptbs[0]-pointDiameter / 2, ptbs[1]-pointDiameter / 2, pointDiameter, pointDiameter);
                              }else
					pointShape = new Ellipse2D.Double(ptbs[0]-pointDiameter / 2, ptbs[1]-pointDiameter / 2, pointDiameter, pointDiameter);
                              g2d.fill(pointShape);
                              g2d.setColor(currentGroupProps.getLineColor());
                              g2d.draw(pointShape);

			}
			
			g2d.setStroke(normalStroke);
		}
	}

	/**
	 * Builds a one-time legend of the current groups: one row for each group that has points, a
	 * connecting line and a non-null name, showing a 20x8 swatch whose bottom border is the line
	 * colour, then the name.
	 */
	public JPanel createLegendPanel() {
		JPanel panel = new JPanel(); // creating JPanel.
		panel.setOpaque(false);

   	                    //setting Layout Manager.
		panel.setLayout(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = 0;//gridy 0 - row 0.

			for (int nGroup = 0; nGroup < mLabPoints.size(); nGroup++) {
				if (mLabPoints.get(nGroup).size() == 0) {
					// this group is empty
				continue;
			}

			PS_TLabPointsProperties currentGroupProps = mLabPointsGroupsProperties.get(nGroup);

				if (!(currentGroupProps.connectPointsWithLine())) {
				// only put the lines in the legend
				continue;
			}


			String groupName = currentGroupProps.getGroupName();

			if (groupName == null) {
				continue;
			}

                       // Column and left inset are reset on each row because the same constraints
                       // object is reused and the name column changes both.
                       c.gridx = 0;//gridx 0 - column 0
                       c.insets.left = 0;
			JLabel lineLabel = new JLabel("");
			lineLabel.setPreferredSize(new Dimension(20, 8));
			lineLabel.setMinimumSize(new Dimension(20, 8));
			Border border = new MatteBorder(0, 0, 1, 0, currentGroupProps.getLineColor());
			lineLabel.setBorder(border);
                       c.anchor = GridBagConstraints.FIRST_LINE_START;
			panel.add(lineLabel, c);

			c.anchor = GridBagConstraints.LINE_START;
                       c.insets.left = 5;
                       c.gridx++;
			panel.add(new JLabel(groupName), c);
                       c.gridy++;
		}
		// Capping the maximum at the preferred size stops layouts from stretching the legend.
		panel.setMaximumSize(panel.getPreferredSize());

		return panel;
	}

	/**
	 * Inverse of the pixel mapping in updateLabCircleImage plus the margin: with radius 100,
	 * mMaxValue 100 and margin 20, a = 50, b = 80 gives (170, 40), the spot where image pixel
	 * (150, 20) lands.
	 */
	private int[] ab2xy(double a, double b) {
		int ai = (int) Math.round((a * mRadius) / mMaxValue);
		int bi = (int) Math.round((b * mRadius) / mMaxValue);
		int []values = new int[2];
		values[0] = ai + mRadius + mBorderSize;
		values[1] = mRadius + mBorderSize - bi;
		return values;
	}

	public void mouseClicked(MouseEvent e) {

	}

	public void mousePressed(MouseEvent e) {

	}

	public void mouseReleased(MouseEvent e) {

	}

	public void mouseEntered(MouseEvent e) {

	}

	public void mouseExited(MouseEvent e) {

	}
}
