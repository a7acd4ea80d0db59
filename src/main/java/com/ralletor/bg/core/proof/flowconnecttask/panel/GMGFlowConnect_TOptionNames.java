/*
 * String and short constants shared by the flow-connect task. They include the keys under which
 * the options model stores its values and the keys of each per-separation Hashtable built by
 * extractInks. They also include the process ink names and markers compared against file-server
 * answers.
 */
package com.ralletor.bg.core.proof.flowconnecttask.panel;

/**
 *  All the options are placed here.
 *
 */
public final class GMGFlowConnect_TOptionNames {

      // Constants used by the models   	
		public static final String sGMGSynchronisedMode = "gmgsynchronisedmode";
      public static final String sGMGColorProofServer = "gmgcolorproofserver";
      public static final String sGMGTemplates = "gmgtemplates";
		public static final String sGMGProofStandards = "gmgproofstandards";
      public static final String sGMGPrinters = "gmgprinters";
      public static final String sGMGMedia = "gmgmedia";
      public static final String sGMGCopies = "gmgcopies";
      public static final String sGMGPriority = "gmgpriority";      
      public static final String sGMGSpotColors = "gmgspotcolors";
      public static final String sGMGSpotColorsSetChoices = "gmgspotcolorssetchoices";
      /**
       * The same text "Bundle" is written as a literal by checkCanEnableCombineMultipleInputs, so
       * the two must stay equal.
       */
      public static final String sGMGCombineInputs = "Bundle";
      public static final String sGMGSeparations = "gmgseparations";
	public static final String sGMGInkMapping = "gmginkmapping";
      
      public static final short SPOT_COLOR_SETS_CHOOSE_FROM_TEMPLATE = 0;
      public static final short SPOT_COLOR_SETS_MANUAL_SELECT =  1;
		
		/**
		 * These four stay lowercase because extractInks compares them, and their first letters,
		 * with lowercased ink names.
		 */
		public static final String sCYAN = "cyan";
		public static final String sMAGENTA = "magenta";
		public static final String sYELLOW = "yellow";
		public static final String sBLACK = "black";
		/**
		 * Holds an input's file name; the options model finds separations by comparing it with
		 * BG_TURL.FileName().
		 */
		public static final String SEPARATION_NAME = "FileName";		         
		public static final String INK_NAME = "InkName";
      public static final String INK_TYPE = "InkType";
      /**
       * The LPI and Angle keys hold Double values, where zero counts as missing.
       */
      public static final String LPI = "LPI";
      public static final String ANGLE = "Angle";
      
      /**
       * Marks an ink name or type that could not be determined; checkInfoFromSeparations rejects
       * entries that carry it.
       */
      public static final String UNKNOWN = "<Unknown>";
	/**
	 * Compared with the lowercased ink type, so it must stay lowercase.
	 */
	public static final String PROCESS = "process";
      
      
}
