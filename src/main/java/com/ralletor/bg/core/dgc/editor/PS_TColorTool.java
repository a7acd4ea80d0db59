package com.ralletor.bg.core.dgc.editor;

import java.awt.Color;

/**
 * Color related math operations and constants. 
 * 
 */
public class PS_TColorTool {
	/** Minimum WCAG 2.0 contrast ratio required for regular text. < 4.5 == error */
	public static final double CONTRAST_RATIO_WCAG_NORMAL_TEXT = 4.5;
	/** Minimum WCAG 2.0 contrast ratio required for larger text. < 3.0 == error */
	public static final double CONTRAST_RATIO_WCAG_LARGE_TEXT = 3.0;
	/** Minimum WCAG 2.0 contrast ratio required for graphics elements. < 3.0 == error */
	public static final double CONTRAST_RATIO_WCAG_GRAPH = 3.0;
	/** Difference quantization step for brightness correction in in search for contrast. */
	private static final float BRIGHTNESS_DECREASE_STEP = 0.1F;

	/**
	 * Calculates the relative luminance of the given input color.
	 * <p>
	 * This equals the to-be-expected perceived luminance of the color for an average human.
	 * Calculation is based on the W3C recommendation for relative luminance.
	 * 
	 * @param pInColor - the color to calculate luminance for, cannot be null.
	 * @return The luminance score in the range 0.0-1.0, where lower numbers are darker. If the Input is perfect black, 0.0 will be returned.
	 */
	public static double calculateLuminance(Color pInColor){
		// To be sure of the luminance, first get a normalized linearized version of the input color
		// on the scale [0.0-1.0].
		double normalizedLinearR		= 0.0;
		double normalizedLinearG		= 0.0;
		double normalizedLinearB		= 0.0;
		// normalize input values
		normalizedLinearR	= pInColor.getRed()		/ 255.0;
		normalizedLinearG	= pInColor.getGreen()	/ 255.0;
		normalizedLinearB	= pInColor.getBlue()	/ 255.0;
		
		// now make the normalized color linear
		double[] rgb_in 	= { normalizedLinearR, normalizedLinearG, normalizedLinearB };
		double[] rgb 	= new double[rgb_in.length];
		for(int i=0 ; i< rgb_in.length ; i++){
			// Small values use the linear segment and the rest the 2.4 power curve, as in the sRGB
			// transfer function.
			if(rgb_in[i]<=0.03928){
				rgb[i] = rgb_in[i]/12.92;
			}
			else{
				rgb[i] = Math.pow((rgb_in[i]+0.055)/1.055, 2.4);
			}
		}
		// weighted sum of the linear RGB components
		double score = (0.2126*rgb[0] + 0.7152*rgb[1] + 0.0722*rgb[2]);
		
		// The weights add up to 1, so white scores 1.0. Example: gray 128 normalizes to 0.502 and
		// linearizes to about 0.216.
		return score; 
	}
	
	/**
	 * Calculates the contrast ratio for two luminance values in the range 0.0-1.0.
	 * 
	 * @param pLumA luminance of the first color, where 0.0 is perfect black; may not be negative.
	 * @param pLumB luminance of the second color, where 0.0 is perfect black; may not be negative.
	 * @return The contrast in the range 1.0~21.0, symmetric in its arguments.
	 */
	public static double calculateContrastRatio(double pLumA, double pLumB){
		if(pLumA<0.0 || pLumB<0.0){
			throw new IllegalArgumentException("Luminance values may not be negative.");
		}
		// The 0.05 offset keeps black from dividing by zero. Black against white gives 1.05 / 0.05
		// = 21. Gray 0.216 against white gives about 3.95.
		return (Math.max(pLumA, pLumB)+0.05)/(Math.min(pLumA, pLumB)+0.05);
	}
	
	/**
	 * Searches the closest color that reaches the minimum required contrast ratio with 
	 * the background color, given the input color.
	 * To do this, this method searches up or down the brightness range with the given basecolor hue.
	 * <p>The defaults for readability are:
	 * <ul>
	 * <li>PS_TColorTool.CONTRAST_RATIO_WCAG_NORMAL_TEXT;
	 * <li>PS_TColorTool.CONTRAST_RATIO_WCAG_LARGE_TEXT;
	 * </ul>
	 * <p>The brightness is changed in steps of 0.1.
	 * 
	 * @param pBaseColor the color for which we'de like to find a sibbling that has best contrast with the background.
	 * @param pBackgroundColor the color to get maximum readability with.
	 * @param pMinContrast the minimum contrast, absolute value on the 1.0-21.0 scale.
	 * @return The color; the last tried color if the min contrast could not be reached.
	 */
	public static Color searchClosestColorForContrastRatio(Color pBaseColor, Color pBackgroundColor, double pMinContrast){
		Color 	actualColor		= pBaseColor;
		double	backgroundLum	= calculateLuminance(pBackgroundColor);
		double	currentLum		= calculateLuminance(actualColor);
		
		boolean answerFound = false; // this variable indicates that the contrast reached "pMinContrast"
		boolean noAnswer 	= false; // this variable indicates that 'pMinContrast is not reachable
		
		// needed flag to indicate if we have to search up (true) or down (false) in lum. range for a color with necc. contrast ratio.
		boolean lighter = (currentLum>backgroundLum)?true:false;
		
		// Equal luminance leaves lighter false, so the search then moves toward darker.
		double currentContrast = calculateContrastRatio(currentLum, backgroundLum);
		answerFound = (currentContrast >= pMinContrast)?true:false;
		
		while(!answerFound && !noAnswer){
			// HSB is re-read every round from the rounded RGB of the last color, so rounding
			// carries into the next step.
			float hsb[] = Color.RGBtoHSB(actualColor.getRed(), actualColor.getGreen(), actualColor.getBlue(), null);
			float brightness	= hsb[2];
			float changed_b;
			
			// now adjust the brightness for a while, untill we find a solution
			if(lighter){
				changed_b = brightness + BRIGHTNESS_DECREASE_STEP;
				// The step past the limit is clamped to the valid range, and its color is returned
				// when the loop stops.
				if(changed_b>0.99){
					changed_b = Math.min(changed_b, 1.0F);
					noAnswer = true;
				}
			}
			else{
				changed_b = brightness - BRIGHTNESS_DECREASE_STEP;
				if(changed_b<0.01){
					changed_b = Math.max(changed_b, 0.0F);
					noAnswer = true;
				}
			}
			hsb[2] = changed_b;
			// and fetch a new color
			actualColor		= Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
			currentLum		= calculateLuminance(actualColor);
			// Now see if we have a readable value yet. if not, loop will continu untill we are out of range.
			currentContrast = calculateContrastRatio(currentLum, backgroundLum);
			answerFound = (currentContrast >= pMinContrast)?true:false;
		}
		
		// pBaseColor comes back unchanged when it already meets pMinContrast.
		return actualColor;
	}
	
	/**
	 * Converts from CIELab to CIEXYZ color space, using the supplied reference white point.
	 * 
	 * @param pInL Lightness
	 * @param pInA Color oponents
	 * @param pInB Color oponents
	 * @param pRefY The reference white point, default perfect white is Y=100.
	 * @return The CIEXYZ color values.
	 */
	public static double[] calcCIEXYZ(double pInL, double pInA, double pInB, double pRefY) {
		double scDivider = 116.0;
		// White point X and Z. Y uses 100 directly.
		double scWpX = 95.04499816894531;
		double scWpZ = 108.89199829101562;

		double pdWX = 0.0, pdWY = 0.0, pdWZ = 0.0;

		// The cube is used for every L, with no separate linear branch near black. Example: L=100,
		// a=b=0 gives lScale 1, so Y = 100 before the division.
		double lScale = ( pInL + 16.0 )/ scDivider;
		pdWX = Math.pow( lScale+(pInA/500), 3.0 ) * scWpX;
		pdWY = Math.pow( lScale, 3.0 ) * 100.0;
		pdWZ = Math.pow( lScale-(pInB/200), 3.0 ) * scWpZ;
		
		// With pRefY 100, the white point maps to Y = 1.0 and X about 0.95.
		pdWX /= pRefY;
		pdWY /= pRefY;
		pdWZ /= pRefY;

		double [] aXYZ = new double[3];
		aXYZ[0] = pdWX;
		aXYZ[1] = pdWY;
		aXYZ[2] = pdWZ;
		return aXYZ;
	}
	
	public static Color calcColor(double pLab_L, double pLab_a, double pLab_b) {
		int rgb[] = calcRGB(pLab_L, pLab_a, pLab_b);
		
		return new Color(rgb[0], rgb[1], rgb[2]);
	}
	
	public static int[] calcRGB(double pLab_L, double pLab_a, double pLab_b){
		double whitePoint = 100.0;
		double rgb[] = new double[3];
		double xyz[] = new double[3];
		int rrgb[] = new int[3];

		xyz = calcCIEXYZ(pLab_L, pLab_a, pLab_b, whitePoint );
		
		for( int i = 0; i < 3; i++ ) {
			rgb[i] = 0.0;
			// Row i of the PS_TLabCircle matrix turns XYZ into channel i before the gamma power.
			for( int j = 0; j < 3; j++ ) { rgb[i] += xyz[j] * PS_TLabCircle.matrix[i][j]; }
			rgb[i] = Math.pow( rgb[i],  PS_TLabCircle.mGamma );
			// Clamped to 0..1 so the 255 scaling below stays a valid Color component.
			if( rgb[i] > 1.0 ) {
				rgb[i] = 1.0;
			} else
				if( rgb[i] < 0.0) {
					rgb[i] = 0.0;
				}
		}
		
		// Example: 0.5 becomes 127.5 and rounds to 128.
		for( int i = 0; i < 3; i++ ) rrgb[i] = (int)Math.round(rgb[i] * 255.0);
		return rrgb;
	}
	
	/**
	 * Calculates the chroma from the supplied a* and b* color values.
	 * 
	 * @param pInA Color opponent axi value.
	 * @param pInB The second color opponent axis.
	 * @return The chroma.
	 */
	public static double calcChroma(double pInA, double pInB ){
		// Example: a=3, b=4 gives chroma 5.
		return Math.sqrt(pInA*pInA + pInB*pInB );
	}
	
	/**
	 * Calculates the Hue in degrees from the supplied a* and b* color values.
	 * This method uses atan2 to calculate it.
	 * 
	 * @param pInA Color opponent axi value.
	 * @param pInB The second color opponent axis.
	 * @return The Hue in range 0.0-360.0;
	 */
	public static double calcHue(double pInA, double pInB ){
		double hue = Math.atan2(pInB, pInA) / Math.PI * 180.0;
		// atan2 gives -180..180 degrees, and negatives are shifted up. For example, a=0, b=-1
		// gives 270.
		if (hue < 0.0 ) hue += 360.0;
		return hue;
	}
}
