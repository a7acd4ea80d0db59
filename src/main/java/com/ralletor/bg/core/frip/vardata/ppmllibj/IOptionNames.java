/*
 * Names the keys and format codes of the Hashtable option dictionaries passed to IVarDataConsumer.
 * The PPML handler writes these same key strings as literals: for example, JD_PageSize holds a
 * nested table with JD_Width and JD_Height.
 */
package com.ralletor.bg.core.frip.vardata.ppmllibj;

public interface IOptionNames {
   public static final String JD_INPUTFILE="JD_InputFile";
   public static final String JD_OUTPUTFILE="JD_OutputFile";
   public static final String JD_FILENAME="JD_FileName";
   public static final String JD_PAGEINDEX="JD_PageIndex";
   public static final String JD_FORMAT="JD_Format";
   /**
    * Format codes stored under JD_Format. The PPML handler produces only UNDEFINED, PDFSC and JLT.
    */
   public static final int    JD_FMT_UNDEFINED=0;
   public static final int    JD_FMT_TIFF     =1;
   public static final int    JD_FMT_JPG      =2;
   public static final int    JD_FMT_PS       =3;
   public static final int    JD_FMT_EPS      =4;
   public static final int    JD_FMT_PDF      =5;
   public static final int    JD_FMT_ICFBUF   =6;
   public static final int    JD_FMT_PDFSC    =7;
   public static final int    JD_FMT_JLT      =8;
   /**
    * One past the highest format code, so valid codes run from 0 to 8.
    */
   public static final int    JD_FMT_MAX      =9;
   public static final String JD_PAGESIZE="JD_PageSize";
   public static final String JD_SEPARATIONS="JD_Separations";
   public static final String JD_NPAGES="JD_NPages";
   public static final String JD_NINST="JD_NInst";
   public static final String JD_WIDTH="JD_Width";
   public static final String JD_HEIGHT="JD_Height";
   public static final String JD_SEPGROUP="JD_SepGroup";
   public static final String JD_SEPNAME="JD_SepName";
}
