package com.ralletor.bg.core.dgc.editor;

/**
 * Derives the printable ruling, angle, minimum dot size and transition points for one screen.
 * Every setter reruns update() so these derived fields stay consistent.
 */
public class ICPro_TSambaFlexExpert {
	protected String iShortDot;
	protected double iResolution;	// ppi
	protected double iRequestedLpi;
	protected double iRequestedAngle;
	protected boolean iIsCustomizedScreen = true;

	protected double iActualLpi;
	protected double iActualAngle;
	// Ruling corresponding with a resolution of 4000 ppi
	static private double sDefRuling = 4000;
	// The different LPI values that can be generated from a resolution of 4000 ppi
	static private double[] sLPIs = { 85, 107, 128, 142, 160, 171, 192, 213, 240, 256, 267 };
	// Angle values
	static private double[] sAngles = { 7, 22, 37, 52, 67, 82 };
	
	protected double iHighLightTransitionPoint = -1;
	/**
	 * -1 and 101 lie outside the 0–100 % range. Highlight is always overwritten by update(), but
	 * shadow keeps 101 for names ending in H/h.
	 */
	protected double iShadowTransitionPoint = 101;
	public static final int sDefDotSizeInPixels = 25;
	protected int iMinDotSizeInPixels;
	protected double iMinDotSizeInMicroMeter;
	
	
	public ICPro_TSambaFlexExpert() {
	}

	public ICPro_TSambaFlexExpert(String aShortDot, double aResolution, int aMinDotPixels, double aRequestedLpi, double aRequestedAngle) {
		iShortDot = aShortDot;
		iMinDotSizeInPixels = aMinDotPixels;
		iResolution = aResolution;
		iRequestedLpi = aRequestedLpi;
		iRequestedAngle = aRequestedAngle;
		// Requires a non-null name of at least two characters. Only "CS" names are snapped to the
		// fixed tables and take their dot size from the name.
		if (iShortDot.substring(0,2).equalsIgnoreCase("CS")){
			iIsCustomizedScreen = false;
			// Derive the dotsize from the dot name
			DeriveMinDotSizeInPixelsFromDotName();
		}
		
		update();
	}

	private void update(){
		// Example: 25 pixels at 2400 ppi gives sqrt(25) * 25400 / 2400 ≈ 52.9 µm, the side of a
		// square dot.
		iMinDotSizeInMicroMeter = Math.sqrt(iMinDotSizeInPixels) * 25400.0 / iResolution; 
		// Ruling must be computed before the transition points, which read iActualLpi.
		CalculateActualRuling();
		CalculateActualAngle();
		DetermineTransitionPoints();
	}
	
	private void DeriveMinDotSizeInPixelsFromDotName(){
		String extractedSize;
		// "CS" alone gets 25 pixels. Otherwise the text after "CS", minus a trailing H/h, is
		// parsed, and a non-numeric rest throws NumberFormatException.
		if (iShortDot.length() == 2) iMinDotSizeInPixels = 25;
		else {
			if (iShortDot.endsWith("H") || iShortDot.endsWith("h"))	extractedSize = iShortDot.substring(2,iShortDot.length()-1);
			else extractedSize = iShortDot.substring(2);
			iMinDotSizeInPixels = Integer.valueOf(extractedSize).intValue();
		}
	}
	
	private void CalculateActualRuling() {
		if (isCustomizedScreen()){
			iActualLpi = iRequestedLpi;
		} else {
			
			// Maps the request onto the 4000 ppi table, snaps to the nearest entry (ties go to the
			// lower one), then scales back. Example: 150 lpi at 2400 ppi gives 250, snaps to 256,
			// and returns 153.6 lpi.
			double calculatedLpi = iRequestedLpi/iResolution * sDefRuling;
			int i;
			for (i=0; i < sLPIs.length; i++){
				if (calculatedLpi < sLPIs[i]) break;
			}
			if (i == 0){
				// Calculated LPI is smaller than the smallest LPI-value
				calculatedLpi = sLPIs[0];
			} else if (i == sLPIs.length){
				// Calculated LPI is bigger than the biggest LPI-value
				calculatedLpi = sLPIs[sLPIs.length-1];
			} else {
				if (sLPIs[i] - calculatedLpi < calculatedLpi - sLPIs[i-1]) calculatedLpi = sLPIs[i];
				else calculatedLpi = sLPIs[i-1];
			}
			
			iActualLpi = calculatedLpi/sDefRuling * iResolution;
		}
	}

	private void CalculateActualAngle() {
		if (isCustomizedScreen()){
			iActualAngle = iRequestedAngle;
		} else {
			// Java's % keeps the sign, so negative angles end up at 7. Example: 105 becomes 15,
			// which snaps to 22 (7 away) rather than 7 (8 away). Ties go to the lower angle.
			double squashedAngle = iRequestedAngle % 90;
			int i;
			for (i=0; i < sAngles.length; i++){
				if (squashedAngle < sAngles[i]) break;
			}
			if (i == 0){
				// Angle is smaller than the smallest Angle-value
				iActualAngle = sAngles[0];
			} else if (i == sAngles.length){
				// Angle is bigger than the biggest Angle-value
				iActualAngle = sAngles[sAngles.length-1];
			} else {
				if (sAngles[i] - squashedAngle < squashedAngle - sAngles[i-1]) iActualAngle = sAngles[i];
				else iActualAngle = sAngles[i-1];
			}
		}
	}
	
	/**
	 * TRANSITION POINT, also cutoff
	 * That is a percentage value below which a uniform image has a solid black (or colour) and above which a solid white (or lighter colour)
	 * 
	 * You'll need two cutoffs because each halftone pattern (ie: from each separable colour) will
	 * turn into solid ink colour below a certain cutoff and then into solid white above another cutoff.
	 * Since a halftone screen is continuous, it only needs 1 threshold for each of these cutoffs.
	 *
	 * Note that can be considered as different transition point
	 * 	-> full white (for highlights)
	 *  -> full ink (for shadows)
	 */

	private void DetermineTransitionPoints (){
		// Pixels that expose above this level of exposure can be considered as a full break point for the highlights
		
		iHighLightTransitionPoint = (double)(iMinDotSizeInPixels) * iActualLpi * iActualLpi / (iResolution * iResolution) * 100;
		
		// The highlight point is the minimum dot as a percentage of one cell of (resolution/lpi)²
		// pixels. Example: 25 px at 153.6 lpi and 2400 ppi gives 10.24 %, so the shadow is 89.76
		// %.
		if (!(iShortDot.endsWith("H") || iShortDot.endsWith("h"))){
			// for shadows this mirrors the highlight transition point
			iShadowTransitionPoint = 100 - iHighLightTransitionPoint;
		} 
		
	}

	/**
	 * Returns the previous resolution so callers can report both old and new values.
	 */
	public double setResolution(double newResolution){
		double result = iResolution;
		iResolution = newResolution;
		
		update();
		
		return result;
	}
	
	public final double getResolution(){
		return iResolution;
	}
	
	public String getShortDot() {
		return iShortDot;
	}

	public double getActualLpi() {
		return iActualLpi;
	}

	public double getActualAngle() {
		return iActualAngle;
	}

	public int getMinDotSizeInPixels() {
		return iMinDotSizeInPixels;
	}

	public int setMinDotSizeInPixels(int newMinDotSize) {
		int prevValue = iMinDotSizeInPixels;
		iMinDotSizeInPixels = newMinDotSize;
		update();
		return prevValue;
	}

	public double getMinDotSizeInMicroMeter() {
		return iMinDotSizeInMicroMeter;		
	}
		
	public double getHighlightTransitionPoint(){
		return iHighLightTransitionPoint;
	}
	
	public double getShadowTransitionPoint(){
		return iShadowTransitionPoint;
	}

	public boolean isCustomizedScreen() {
		return iIsCustomizedScreen;
	}
}
