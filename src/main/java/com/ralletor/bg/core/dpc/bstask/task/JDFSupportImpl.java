/*
 * Loads a JDF job ticket from a local file and answers named queries about it, so that a print job
 * validator can read printing, step-and-repeat, variable-data and job values. parse() must run
 * first: it parses the document and stores up to three nodes found by Category, namely the digital
 * printing node, the imposition preparation node (MISPRE mode only) and the content creation node.
 * retrieveValue then maps each query name to a private getter. Step-and-repeat getters switch on
 * the support type, reading LayoutPreparationParams for IDP or StrippingParams with
 * BinderySignature and Position for MISPRE. Lengths are converted from points to millimetres.
 */
package com.ralletor.bg.core.dpc.bstask.task;

import com.ralletor.bg.core.dpc.bstask.validation.InvalidJDFException;
import com.ralletor.bg.core.dpc.bstask.validation.MessageLogger;
import com.ralletor.bg.core.dpc.bstask.validation.PrintJobValidator;
import com.ralletor.bg.core.dpc.bstask.validation.VariableDataValidator;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.cip4.jdflib.auto.JDFAutoBinderySignature;
import org.cip4.jdflib.auto.JDFAutoComChannel;
import org.cip4.jdflib.auto.JDFAutoFitPolicy;
import org.cip4.jdflib.auto.JDFAutoInterpretingParams;
import org.cip4.jdflib.auto.JDFAutoLayoutPreparationParams;
import org.cip4.jdflib.auto.JDFAutoPageCell;
import org.cip4.jdflib.auto.JDFAutoPosition;
import org.cip4.jdflib.auto.JDFAutoSignatureCell;
import org.cip4.jdflib.auto.JDFAutoStripCellParams;
import org.cip4.jdflib.auto.JDFAutoStrippingParams;
import org.cip4.jdflib.core.JDFComment;
import org.cip4.jdflib.core.JDFCustomerInfo;
import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFNodeInfo;
import org.cip4.jdflib.core.JDFParser;
import org.cip4.jdflib.core.JDFResourceLink;
import org.cip4.jdflib.core.KElement;
import org.cip4.jdflib.core.VElement;
import org.cip4.jdflib.core.VString;
import org.cip4.jdflib.datatypes.JDFAttributeMap;
import org.cip4.jdflib.datatypes.JDFIntegerRange;
import org.cip4.jdflib.datatypes.JDFIntegerRangeList;
import org.cip4.jdflib.datatypes.JDFRectangle;
import org.cip4.jdflib.datatypes.JDFXYPair;
import org.cip4.jdflib.node.JDFNode;
import org.cip4.jdflib.resource.JDFFitPolicy;
import org.cip4.jdflib.resource.JDFImageShift;
import org.cip4.jdflib.resource.JDFInterpretingParams;
import org.cip4.jdflib.resource.JDFLayoutPreparationParams;
import org.cip4.jdflib.resource.JDFPageCell;
import org.cip4.jdflib.resource.JDFPageList;
import org.cip4.jdflib.resource.JDFResource;
import org.cip4.jdflib.resource.JDFStrippingParams;
import org.cip4.jdflib.resource.process.JDFAssembly;
import org.cip4.jdflib.resource.process.JDFBinderySignature;
import org.cip4.jdflib.resource.process.JDFColorantControl;
import org.cip4.jdflib.resource.process.JDFComChannel;
import org.cip4.jdflib.resource.process.JDFCompany;
import org.cip4.jdflib.resource.process.JDFContact;
import org.cip4.jdflib.resource.process.JDFDeviceNSpace;
import org.cip4.jdflib.resource.process.JDFDigitalPrintingParams;
import org.cip4.jdflib.resource.process.JDFEmployee;
import org.cip4.jdflib.resource.process.JDFFileSpec;
import org.cip4.jdflib.resource.process.JDFLayoutElementProductionParams;
import org.cip4.jdflib.resource.process.JDFMedia;
import org.cip4.jdflib.resource.process.JDFPageData;
import org.cip4.jdflib.resource.process.JDFPerson;
import org.cip4.jdflib.resource.process.JDFPosition;
import org.cip4.jdflib.resource.process.JDFRunList;
import org.cip4.jdflib.resource.process.JDFSeparationSpec;
import org.cip4.jdflib.resource.process.JDFStripCellParams;
import org.cip4.jdflib.resource.process.prepress.JDFColorSpaceConversionParams;
import org.cip4.jdflib.util.JDFDate;

/**
 * Each instance is bound to one ticket URL and one support type, both fixed at construction.
 * parse() fills the document and node fields that every query reads. Until parse() succeeds,
 * retrieveValue answers null.
 */
class JDFSupportImpl
{
   private static Logger sLogger = Logger.getLogger(JDFSupportImpl.class);

   /**
    * Node Category values searched by findFirstNodeWithCategory. A node matches only when its
    * Category equals the string exactly, so a differently cased or extended category is not found.
    */
   private static final String sDPGB = "MISPRE.DigitalPrintingPreparation";
   private static final String sDPCP = "IDP.DigitalPrinting";
   private static final String sIPPGB = "MISPRE.ImpositionPreparation";
   private static final String sCCGB = "MISPRE.ContentCreation";
   /**
    * Selects which categories parse() searches for. It also selects whether layout getters read
    * LayoutPreparationParams (IDP) or StrippingParams with its BinderySignature (MISPRE).
    */
   enum JDFSupportType { MISPRE, IDP };

   /**
    * Qualified element and attribute names that carry extension data. They are read from
    * DigitalPrintingParams, StrippingParams, LayoutPreparationParams, ColorSpaceConversionParams
    * and FileSpec resources.
    */
   private static final String sEGPrintJobTicket = "eg:PrintJobTicket";
   private static final String sEGMarkSet        = "eg:MarkSet";
   private static final String sEGColorStrategy  = "eg:ColorStrategy";
   private static final String sEGLiLoParams = "eg:LiLoParams";
   private static final String sNLeadIn = "eg:NLeadIn";
   private static final String sNLeadOut = "eg:NLeadOut";
   private static final String sInputSeparation = "eg:InputSeparation";
   private static final String sPrintSeparation = "eg:PrintSeparation";
   private static final String sEGSRTemplate = "eg:SRTemplate";
   private static final String sEGGridFillingParams = "eg:GridFillingParams";
   private static final String sEGImageMarkPath = "eg:ImageMarkPath";

   // 25.4 mm / 72 points
   private static final double factor_point_to_mm = 0.35277777777777775;

   /**
    * Seed values for each one-up map built by getOneUps. Each map gets its own copy of these
    * entries through putAll before its FrontURL and BackURL are added, so filling one one-up never
    * changes the shared defaults.
    */
   private static Hashtable<String,Object> sDefaultVariableData = new Hashtable<String,Object>();
   static {
      sDefaultVariableData.put("variableDataCSVEncoding", PrintJobValidator.sFromJDFTicketSN);
      sDefaultVariableData.put("variableDataCSVFileName", PrintJobValidator.sFromJDFTicketSN);
      sDefaultVariableData.put("variableDataCSVHeaderName", "");
      sDefaultVariableData.put("variableDataCSVSeparator", "");
      sDefaultVariableData.put("variableDataCSVUseHeader", Boolean.FALSE);
      sDefaultVariableData.put("variableDataDbType", "CSV");
      sDefaultVariableData.put("variableDataSimpleNrRecords", 0);
      sDefaultVariableData.put("variableDataImageMarkPath", PrintJobValidator.sFromJDFTicketSN);
   }

   /**
    * Ticket location passed to the constructor. parse() opens the file at its LocalName(), and
    * toString2() is the identifier placed in every InvalidJDFException.
    */
   private final BG_TURL iJDFTicket;
   private final JDFSupportType iJDFSupportType;
   private final MessageLogger iMessageLogger;
   /**
    * Null until parse() succeeds. retrieveValue checks this field and iDIPINode to decide whether
    * a document is loaded.
    */
   private JDFDoc iJDFDoc = null;
   /**
    * Digital printing node, required once parse() returns; parse() throws if none is found. Most
    * non-layout queries and getJobInfo read it.
    */
   private JDFNode iDIPINode = null;
   /**
    * Stays null in IDP mode. In MISPRE mode it is null when no imposition node exists, and
    * getStrippingParams then returns null for it.
    */
   private JDFNode iIPPNode = null;
   /**
    * Searched in both modes and may be null. Variable-data getters read from it, and
    * getDataListFileSpec turns a null node into a null FileSpec.
    */
   private JDFNode iCCNode = null;

   JDFSupportImpl(MessageLogger aMessageLogger, BG_TURL aTicketURL,  JDFSupportType aJDFSupportType)
   {
      iJDFTicket = aTicketURL;
      iJDFSupportType = aJDFSupportType;
      iMessageLogger = aMessageLogger;
   }

   /**
    * Depth-first, pre-order search. The node itself is tested first, then each direct JDF child
    * subtree in document order, each explored fully before the next sibling. The first hit is
    * returned, so with root R holding children A and B, where both A's child and B carry the
    * category, A's child wins. Returns null when nothing in the subtree matches. aCategory must
    * not be null, because equals is called on it.
    */
   private JDFNode findFirstNodeWithCategory(JDFNode aNode, String aCategory)
   {

      if (aCategory.equals(aNode.getCategory()))
         return aNode;
      else
      {
         VElement vJDFNodes = aNode.getChildElementVector("JDF", null, null, true, 0, false);
         if ((vJDFNodes == null) || (vJDFNodes.isEmpty()))
            return null;
         for (int i = 0; i < vJDFNodes.size(); i++)
         {
            JDFNode child = (JDFNode) vJDFNodes.elementAt(i);
            JDFNode result = findFirstNodeWithCategory(child, aCategory);
            if (result != null)
               return result;
         }
      }
      return null;
   }

   /**
    * The four helpers below bind findFirstNodeWithCategory to a category constant. Each search
    * starts at the node passed in, which parse() always sets to the document root.
    */
   private JDFNode findFirstDigitalPrintGB(JDFNode aNode)
   {
      return findFirstNodeWithCategory(aNode, sDPGB);
   }

   private JDFNode findFirstDigitalPrintCP(JDFNode aNode)
   {
      return findFirstNodeWithCategory(aNode, sDPCP);
   }

   private JDFNode findFirstImpositionPreparationGB(JDFNode aNode)
   {
      return findFirstNodeWithCategory(aNode, sIPPGB);
   }

   private JDFNode findFirstContentCreationGB(JDFNode aNode)
   {
      return findFirstNodeWithCategory(aNode, sCCGB);
   }

   /**
    * Must be called once before retrieveValue. A missing file surfaces as FileNotFoundException.
    * Any other read or parse failure is wrapped in InvalidJDFException carrying the ticket
    * identifier. A document without a digital printing node for the chosen mode is also rejected.
    */
   void parse() throws InvalidJDFException, FileNotFoundException
   {

      try {
         String localName = iJDFTicket.LocalName();
         File JDFfile = new File(localName);
         FileInputStream fs = new FileInputStream(JDFfile);
         JDFParser JdfParser = new JDFParser();
         JDFDoc jd = JdfParser.parseStream(fs);
         // The parser records a parse error in m_lastExcept rather than throwing it. Rethrowing it
         // here lets the generic catch below wrap it, so a malformed file fails instead of leaving
         // a partial document.
         if (JdfParser.m_lastExcept != null) throw JdfParser.m_lastExcept;
         iJDFDoc = jd;
      } catch (FileNotFoundException e) {
         throw e;
      } catch (Exception e) {
         throw new InvalidJDFException(iJDFTicket.toString2(), e.getMessage(), e);
      }

      // IDP mode looks only for the IDP digital printing category. MISPRE mode looks for the
      // preparation printing category and for the imposition category, which later serves as the
      // layout node.
      switch(iJDFSupportType) {
         case IDP:
            iDIPINode = findFirstDigitalPrintCP(iJDFDoc.getJDFRoot());
            break;
         case MISPRE:
            iDIPINode = findFirstDigitalPrintGB(iJDFDoc.getJDFRoot());
            iIPPNode = findFirstImpositionPreparationGB(iJDFDoc.getJDFRoot());
            break;
      }

      // Only the digital printing node is mandatory. Missing imposition or content creation nodes
      // are not checked here and leave their fields null.
      if (iDIPINode == null)
         throw new InvalidJDFException(iJDFTicket.toString2(), "No "
            + iJDFSupportType.name()
            + " Digital Printing Node found in " + iJDFTicket);
      iCCNode = findFirstContentCreationGB(iJDFDoc.getJDFRoot());
   }

   /**
    * Reads the ticket from the first input DigitalPrintingParams. The eg:PrintJobTicket attribute
    * is preferred; otherwise the ProductID of a child element of that name is used. Returns null
    * when the resource, the attribute and the element are all absent.
    */
   private String getPrintJobTicket(JDFNode aNode)
   {
      String vResult = null;
      JDFDigitalPrintingParams vDigitalPrintingParams = (JDFDigitalPrintingParams)
         aNode.getResource("DigitalPrintingParams", JDFResourceLink.EnumUsage.Input, 0);
      if (vDigitalPrintingParams != null)
      {
         vResult = vDigitalPrintingParams.getAttribute(sEGPrintJobTicket, null, null);
         if (vResult == null) {
            KElement lPrintJobTicket = vDigitalPrintingParams.getElement(sEGPrintJobTicket, null, 0);
            if (lPrintJobTicket != null)
               vResult = lPrintJobTicket.getAttribute("ProductID", null, null);
         }
      }
      return vResult;
   }

   /**
    * Returns the LiLoParams child of the first input DigitalPrintingParams, or null when either is
    * missing. The lead-in, lead-out and die-cut getters all go through this.
    */
   private KElement getLiLoParams(JDFNode aNode)
   {
      KElement vNResult = null;
      JDFDigitalPrintingParams vDigitalPrintingParams = (JDFDigitalPrintingParams)
         aNode.getResource("DigitalPrintingParams", JDFResourceLink.EnumUsage.Input, 0);
      if (vDigitalPrintingParams != null)
      {
         vNResult = vDigitalPrintingParams.getElement(sEGLiLoParams, null, 0);
      }
      return vNResult;
   }

   /**
    * The attribute default "0" makes a missing attribute count as zero, as does a missing
    * LiLoParams element. For example, NLeadIn="3" yields 3. A non-numeric value makes
    * Integer.parseInt throw NumberFormatException.
    */
   private int getNumberOfLeadInSheets(JDFNode aNode)
   {
      int vNResult = 0;
      KElement vLiLoParams = getLiLoParams(aNode);
      if (vLiLoParams != null)
      {
         String nLeadInStr = vLiLoParams.getAttribute(sNLeadIn, null, "0");
         vNResult = Integer.parseInt(nLeadInStr);
      }
      return vNResult;
   }

   /**
    * Same rules as the lead-in count, but reads the lead-out attribute. A missing element or
    * attribute gives 0.
    */
   private int getNumberOfLeadOutSheets(JDFNode aNode)
   {
      int vNResult = 0;
      KElement vLiLoParams = getLiLoParams(aNode);
      if (vLiLoParams != null)
      {
         String nLeadOutStr = vLiLoParams.getAttribute(sNLeadOut, null, "0");
         vNResult = Integer.parseInt(nLeadOutStr);
      }
      return vNResult;
   }

   /**
    * Returns the input separation name, or the empty string when LiLoParams or the attribute is
    * absent.
    */
   private String getDieCutInputInk(JDFNode aNode)
   {
      String vResult = "";
      KElement vLiLoParams = getLiLoParams(aNode);
      if (vLiLoParams != null)
      {
         vResult = vLiLoParams.getAttribute(sInputSeparation, null, "");
      }
      return vResult;
   }

   /**
    * Returns the print separation name, or the empty string when LiLoParams or the attribute is
    * absent.
    */
   private String getDieCutPrintInk(JDFNode aNode)
   {
      String vResult = "";
      KElement vLiLoParams = getLiLoParams(aNode);
      if (vLiLoParams != null)
      {
         vResult = vLiLoParams.getAttribute(sPrintSeparation, null, "");
      }
      return vResult;
   }

   /**
    * Reads the SRTemplate child of LayoutPreparationParams (IDP) or of the StrippingParams root
    * (MISPRE). Returns "" when the resource or element is absent, but null when the element exists
    * without a ProductID. The MISPRE margin getters treat both cases as having no template.
    */
   private String getStepAndRepeatTemplateName(JDFNode aNode)
   {
      String vResult = "";
      JDFResource lResource = null;

      switch(iJDFSupportType) {
         case IDP:
            lResource = getLayoutPreparationParams(aNode);
            break;
         case MISPRE:
            lResource = getStrippingParams(aNode);
            break;
      }

      if (lResource != null)
      {
         KElement lSRTemplate = lResource.getElement(sEGSRTemplate, null, 0);
         if (lSRTemplate != null) vResult = lSRTemplate.getAttribute("ProductID", null, null);
      }
      return vResult;
   }

   /**
    * In IDP mode, duplex means Sides is TwoSidedFlipX or TwoSidedFlipY; missing parameters give
    * false. In MISPRE mode, any present StrippingParams whose WorkStyle is not Simplex counts as
    * duplex.
    */
   private Boolean getDuplex(JDFNode aNode)
   {
      Boolean result = Boolean.FALSE;
      switch(iJDFSupportType)
      {
         case IDP : {
            JDFLayoutPreparationParams lSLParms = getLayoutPreparationParams(aNode);
            JDFAutoLayoutPreparationParams.EnumSides lSides = lSLParms == null ? null : lSLParms.getSides();
            result =  (JDFAutoLayoutPreparationParams.EnumSides.TwoSidedFlipX.equals(lSides)
                       || JDFAutoLayoutPreparationParams.EnumSides.TwoSidedFlipY.equals(lSides));
            break;
         }
         case MISPRE : {
            JDFStrippingParams lSPParms = getStrippingParams(aNode);
            JDFAutoStrippingParams.EnumWorkStyle lWS = lSPParms == null ? null : lSPParms.getWorkStyle();
            // An unset WorkStyle is null, which is not equal to Simplex, so StrippingParams
            // without a WorkStyle report duplex as true. Only an absent resource or an explicit
            // Simplex gives false.
            result = (lSPParms != null && !JDFAutoStrippingParams.EnumWorkStyle.Simplex.equals(lWS));
            break;
         }
      }
      return result;
   }

   /**
    * IDP reports tumble only for TwoSidedFlipX. MISPRE reports it for Perfecting or WorkAndTumble,
    * so any other non-simplex work style gives duplex true but tumble false.
    */
   private Boolean getTumble(JDFNode aNode)
   {
      Boolean result = Boolean.FALSE;
      switch(iJDFSupportType)
      {
         case IDP : {
            JDFLayoutPreparationParams lSLParms = getLayoutPreparationParams(aNode);
            JDFAutoLayoutPreparationParams.EnumSides lSides = lSLParms == null ? null : lSLParms.getSides();
            result =  JDFAutoLayoutPreparationParams.EnumSides.TwoSidedFlipX.equals(lSides);
            break;
         }
         case MISPRE : {
            JDFStrippingParams lSPParms = getStrippingParams(aNode);
            JDFAutoStrippingParams.EnumWorkStyle lWS = lSPParms == null ? null : lSPParms.getWorkStyle();
            result =  (JDFAutoStrippingParams.EnumWorkStyle.Perfecting.equals(lWS)
                       || JDFAutoStrippingParams.EnumWorkStyle.WorkAndTumble.equals(lWS));
            break;
         }
      }
      return result;
   }

   /**
    * Both parameters are ignored. The answer is the same constant for every one-up index.
    */
   private String getVariableDataDbType(JDFNode aNode, int aIndex)
   {
      //Only CSV type databases are supported
      return "CSV";
   }

   /**
    * Picks the FileSpec for one-up number aIndex. It gathers the distinct PageLists referenced by
    * the RunList leaves, sorts them by ProductID, and uses the chosen list's part map to select a
    * LayoutElementProductionParams partition, whose FileSpec child is returned. For example,
    * PageLists with ProductIDs "B" and "A" sort to A, B, so index 1 selects B. Returns null for a
    * null node or when either resource is missing.
    */
   private JDFFileSpec getDataListFileSpec(JDFNode aNode, int aIndex) {
      JDFLayoutElementProductionParams lLEPP = null == aNode ? null : (JDFLayoutElementProductionParams)aNode.getResource("LayoutElementProductionParams", JDFResourceLink.EnumUsage.Input, 0);
      JDFRunList lRunlist = null == aNode ? null : (JDFRunList)aNode.getResource("RunList", JDFResourceLink.EnumUsage.Input, 0);
      JDFFileSpec result = null;
      if (null!=lLEPP && null!=lRunlist) {
         ArrayList<JDFPageList> lPageLists = new ArrayList<JDFPageList>();
         VElement lRunlists = lRunlist.getLeaves(false);
         for (int j = 0 ; j < lRunlists.size() ; j++) {
            JDFPageList lPageList = ((JDFRunList)lRunlists.elementAt(j)).getPageList();
            // Several leaves can share one PageList. The contains check keeps each list once, so
            // indexes count distinct lists, not leaves.
            if (null != lPageList && !lPageLists.contains(lPageList)) {
               lPageLists.add(lPageList);
            }
         }
         // Sorting uses the same comparator as getOneUps and getGridOneUpIndex, so index i names
         // the same one-up in all three.
         Collections.sort(lPageLists, new ProductIDComparator<JDFPageList>());
         JDFPageList lPageList = null;
         // An index beyond the list leaves lPageList null, and the partition is then requested
         // with a null part map.
         if (aIndex < lPageLists.size()) {
            lPageList = lPageLists.get(aIndex);
         }
         JDFLayoutElementProductionParams lPartLEPP = (JDFLayoutElementProductionParams)lLEPP.getPartition(null==lPageList ? null : lPageList.getPartMap(), JDFResource.EnumPartUsage.Implicit);
         if (null!=lPartLEPP) {
            result = (JDFFileSpec)lPartLEPP.getElement("FileSpec");
         }
      }
      return result;
   }
   
   /**
    * Returns the FileSpec URL for the one-up, or the sFromDFETicketSN marker when no FileSpec is
    * found.
    */
   private String getVariableDataCSVFileName(JDFNode aNode, int aIndex)
   {
      String vResult = PrintJobValidator.sFromDFETicketSN;
      JDFFileSpec lFS = getDataListFileSpec(aNode, aIndex);
      if (null != lFS) {
         vResult = lFS.getURL();
      }
      return vResult;
   }

   /**
    * Returns the image mark path attribute of the one-up's FileSpec. The sFromDFETicketSN marker
    * is used both when the FileSpec is missing and when the attribute is absent.
    */
   private String getVariableDataImageMarkPath(JDFNode aNode, int aIndex)
   {
      String vResult = PrintJobValidator.sFromDFETicketSN;
      JDFFileSpec lFS = getDataListFileSpec(aNode, aIndex);
      if (null != lFS) {
         vResult = lFS.getAttribute(sEGImageMarkPath, null, PrintJobValidator.sFromDFETicketSN);
      }
      return vResult;
   }

   /**
    * Translates the FileSpec encoding through the validator's CSV encodings map. A name the map
    * does not know is passed through unchanged. A missing FileSpec or an empty or absent encoding
    * keeps the sFromDFETicketSN marker.
    */
   private String getVariableDataCSVEncoding(JDFNode aNode, int aIndex)
   {
      String vResult = PrintJobValidator.sFromDFETicketSN;

      JDFFileSpec lFS = getDataListFileSpec(aNode, aIndex);
      if (null != lFS) {
         String lStr = lFS.getEncoding();
         if (null != lStr && !lStr.isEmpty()) {
            vResult = VariableDataValidator.getCSVEncodingsMap().get(lStr);
            if (null == vResult) {
                   vResult = lStr;
            }      
         }
      }
      return vResult;
   }

   /**
    * Returns the GridFillingParams child for grid aIndex, or null when the resource or element is
    * missing. IDP has a single layout, so any index other than 0 throws. MISPRE selects the
    * StrippingParams partition for that grid. UnsupportedFeatureException is unchecked, so callers
    * below need not declare it.
    */
   private KElement getGridFillingParams(JDFNode aNode, int aIndex) throws UnsupportedFeatureException
   {
      JDFResource lResource = null;

      switch(iJDFSupportType) {
         case IDP:
            if (0 != aIndex) {
               throw new UnsupportedFeatureException("Multi-grid LayoutPreparation:" + aIndex);
            }
            lResource = getLayoutPreparationParams(aNode);
            break;
         case MISPRE:
            lResource = getStrippingParamsForGrid(aNode, aIndex);
            break;
      }

      KElement result = null;
      if (lResource != null)
      {
         result = lResource.getElement(sEGGridFillingParams);
      }
      
      return result;
   }

   /**
    * This and the grid-filling getters that follow read one attribute of GridFillingParams. They
    * return the sFromDFETicketSN marker when the element or the attribute is missing.
    */
   private String getGridFillingBlockSize(JDFNode aNode, int aIndex)
   {
      String result = PrintJobValidator.sFromDFETicketSN;
      KElement lGridFillingParams = getGridFillingParams(aNode, aIndex);
      if (lGridFillingParams != null)
      {
         result = lGridFillingParams.getAttribute("eg:BlockSize", null, PrintJobValidator.sFromDFETicketSN);
      }
      return result;
   }

   private String getGridFillingBlockUnit(JDFNode aNode, int aIndex)
   {
      String result = PrintJobValidator.sFromDFETicketSN;
      KElement lGridFillingParams = getGridFillingParams(aNode, aIndex);
      if (lGridFillingParams != null)
      {
         result = lGridFillingParams.getAttribute("eg:BlockUnit", null, PrintJobValidator.sFromDFETicketSN);
      }
      return result;
   }

   /**
    * Returns Object because the result is either the marker string or a Boolean. A gap whose
    * magnitude exceeds 0.001 counts as active: "0.0005" gives FALSE and "-2" gives TRUE. A missing
    * gap size keeps the marker, and a non-numeric one makes parseDouble throw.
    */
   private Object getGridFillingGapActivated(JDFNode aNode, int aIndex)
   {
      Object result = PrintJobValidator.sFromDFETicketSN;
      KElement lGridFillingParams = getGridFillingParams(aNode, aIndex);
      if (lGridFillingParams != null)
      {
         String lGapSize = lGridFillingParams.getAttribute("eg:GapSize", null, null);
         if (null != lGapSize) {
            result = (Math.abs(Double.parseDouble(lGapSize)) > 0.001) ? Boolean.TRUE : Boolean.FALSE;
         }
      }
      return result;
   }

   /**
    * Returns the raw gap size text, unlike getGridFillingGapActivated, which parses it into a
    * Boolean.
    */
   private String getGridFillingGapSize(JDFNode aNode, int aIndex)
   {
       String result = PrintJobValidator.sFromDFETicketSN;
      KElement lGridFillingParams = getGridFillingParams(aNode, aIndex);
      if (lGridFillingParams != null)
      {
         result = lGridFillingParams.getAttribute("eg:GapSize", null, PrintJobValidator.sFromDFETicketSN);
      }
      return result;
   }

   private String getGridFillingGapUnit(JDFNode aNode, int aIndex)
   {
      String result = PrintJobValidator.sFromDFETicketSN;
      KElement lGridFillingParams = getGridFillingParams(aNode, aIndex);
      if (lGridFillingParams != null)
      {
         result = lGridFillingParams.getAttribute("eg:GapUnit", null, PrintJobValidator.sFromDFETicketSN);
      }
      return result;
   }

   private String getGridFillingStartDirection(JDFNode aNode, int aIndex)
   {
      String result = PrintJobValidator.sFromDFETicketSN;
      KElement lGridFillingParams = getGridFillingParams(aNode, aIndex);
      if (lGridFillingParams != null)
      {
         result = lGridFillingParams.getAttribute("eg:StartDirection", null, PrintJobValidator.sFromDFETicketSN);
      }
      return result;
   }

   private String getGridFillingMode(JDFNode aNode, int aIndex)
   {
      String result = PrintJobValidator.sFromDFETicketSN;
      KElement lGridFillingParams = getGridFillingParams(aNode, aIndex);
      if (lGridFillingParams != null)
      {
         result = lGridFillingParams.getAttribute("eg:FillingMode", null, PrintJobValidator.sFromDFETicketSN);
      }
      return result;
   }

   private String getGridFillingStartPoint(JDFNode aNode, int aIndex)
   {
      String result = PrintJobValidator.sFromDFETicketSN;
      KElement lGridFillingParams = getGridFillingParams(aNode, aIndex);
      if (lGridFillingParams != null)
      {
         result = lGridFillingParams.getAttribute("eg:StartPoint", null, PrintJobValidator.sFromDFETicketSN);
      }
      return result;
   }

   /**
    * Builds the same ProductID-sorted list of distinct PageLists from the Assembly leaves. It then
    * finds the first leaf whose AssemblyIDs equal aAssemblyIDs and returns that leaf's PageList
    * position. Returns 0 when no leaf matches. A matching leaf without a PageList gives -1, since
    * the list holds no null entry.
    */
   private int getGridOneUpIndex(JDFAssembly aAssembly, VString aAssemblyIDs) {
      int vIndex = 0;
      ArrayList<JDFPageList> lPageLists = new ArrayList<JDFPageList>();
      VElement lAssemblies = aAssembly.getLeaves(false);
      for (int j = 0 ; j < lAssemblies.size() ; j++) {
         JDFPageList lPageList = ((JDFAssembly)lAssemblies.get(j)).getPageList();
         if (null != lPageList && !lPageLists.contains(lPageList)) {
            lPageLists.add(lPageList);
         }
      }
      Collections.sort(lPageLists, new ProductIDComparator<JDFPageList>());
      for (int j = 0; j < lAssemblies.size(); j++) {
         JDFAssembly lAssembly = (JDFAssembly)lAssemblies.get(j);
         // Compares the whole ID lists, so a leaf matches only when its IDs equal the grid's IDs.
         if (aAssemblyIDs.equals(lAssembly.getAssemblyIDs())) {
            vIndex = lPageLists.indexOf(lAssembly.getPageList());
            break;
         }
      }
      return vIndex;
   }

   /**
    * IDP has one grid, so its index is 0. MISPRE maps the grid's StrippingParams partition to an
    * Assembly leaf through the shared AssemblyIDs and reports that leaf's one-up position. The
    * result is 0 when the partition or the Assembly input is missing.
    */
   private int getGridOneUpIndex(JDFNode aNode, int aIndex)
   {
      int vIndex = 0;
      JDFResource lResource = null;

      switch(iJDFSupportType) {
         case IDP:
            vIndex = 0;
            break;
         case MISPRE:
            JDFStrippingParams lStrippingParams = getStrippingParamsForGrid(aNode, aIndex);
            if (null != lStrippingParams) {
               VString lAssemblyIDs = lStrippingParams.getAssemblyIDs();
               JDFAssembly lAssembly = getAssembly(aNode);
               if (null != lAssembly) {
                  vIndex = getGridOneUpIndex(lAssembly, lAssemblyIDs);
               }
            }
            break;
      }

      return vIndex;
   }

   /**
    * Builds one map per distinct PageList of the Document RunList, in ProductID order. Each map is
    * seeded from sDefaultVariableData, then receives FrontURL and BackURL from the first two file
    * names of each RunList leaf that points to that PageList. When several leaves share a list,
    * later leaves overwrite earlier URLs. Returns null when the node has no Document RunList.
    */
   private Vector<Hashtable<String, Object>> getOneUps(JDFNode aNode) throws InvalidJDFException
   {
      JDFRunList lRunlist = (JDFRunList)aNode.getMatchingResource("RunList", JDFNode.EnumProcessUsage.Document, null, 0);
      if (null == lRunlist) {
         return null;
      }

      ArrayList<JDFPageList> lPageLists = new ArrayList<JDFPageList>();
      VElement lRunlists = lRunlist.getLeaves(false);
      for (int j = 0 ; j < lRunlists.size() ; j++) {
         JDFPageList lPageList = ((JDFRunList)lRunlists.elementAt(j)).getPageList();
         if (null != lPageList && !lPageLists.contains(lPageList)) {
            lPageLists.add(lPageList);
         }
      }

      Collections.sort(lPageLists, new ProductIDComparator<JDFPageList>());

      // The vector is pre-sized with null slots so that set(index) works. A map is created the
      // first time a leaf maps to its slot.
      Vector vOneUps = new Vector(lPageLists.size());
      vOneUps.setSize(lPageLists.size());
      for (int i = 0 ; i < lRunlists.size() ; i++) {
         JDFRunList lRl = (JDFRunList)lRunlists.elementAt(i);
         int iPageList = lPageLists.indexOf(lRl.getPageList());
         // A leaf without a known PageList is folded into slot 0. When no PageLists exist at all,
         // the vector is empty and must first grow to one slot.
         if (-1 == iPageList) {
            iPageList = 0;
            if (vOneUps.isEmpty()) {
               vOneUps.setSize(1);
            }
         }
         Object vOneUpRaw = vOneUps.get(iPageList);
         Hashtable vOneUp;
         if (null == vOneUpRaw) {
            vOneUp = new Hashtable();
            vOneUp.putAll(sDefaultVariableData);
            vOneUps.set(iPageList, vOneUp);
         } else {
            vOneUp = (Hashtable)vOneUpRaw;
         }
         ArrayList<Object> lFNames = getRunListURL(lRl);
         // For example, a leaf yielding the names a.pdf, b.pdf and c.pdf sets FrontURL to a.pdf
         // and BackURL to b.pdf; the third name is ignored.
         if (lFNames.size() > 0 && null != lFNames.get(0)) {
            vOneUp.put("FrontURL", lFNames.get(0));
         }
         if (lFNames.size() > 1 && null != lFNames.get(1)) {
            vOneUp.put("BackURL", lFNames.get(1));
         }
      }

      return vOneUps;
   }

   /**
    * Returns the file names of one RunList leaf as Strings or BG_TURL objects, hence the Object
    * element type. A leaf with a file URL gives a single BG_TURL. Otherwise each selected page
    * index gives the ProductID of its PageData, falling back to the PageList ProductID. A leaf
    * with neither URL nor PageList gives an empty list.
    */
   private ArrayList<Object> getRunListURL(JDFRunList aRunlist)
      throws InvalidJDFException
   {
      ArrayList<Object> lFNames = new ArrayList<Object>();
      String lFName = aRunlist.getFileURL();
      if (null == lFName) {
         JDFPageList lPageList = aRunlist.getPageList();
         if (null != lPageList) {
            String lRunlistFName = lPageList.getProductID();
            JDFIntegerRangeList lIPL = aRunlist.getPageListIndex();
            if (null == lIPL || (lIPL.getElementCount() == 0)) {
               int lNOFPageData = lPageList.numChildElements("PageData", null);
               // Without PageListIndex, every PageData is selected: three entries give range 0..2.
               // With zero entries the range becomes 0..0, and a missing PageData at index 0 falls
               // back to the PageList ProductID.
               lIPL = new JDFIntegerRangeList(new JDFIntegerRange(0, lNOFPageData > 0 ? lNOFPageData - 1 : 0));
            }
            int lPageLists[] = lIPL.getIntegerList().getIntArray();
            // This branch is reached only when the range list expands to no integers. The PageList
            // ProductID then stands for the whole leaf.
            if (null == lPageLists || lPageLists.length == 0) {
               if (null==lRunlistFName || lRunlistFName.trim().isEmpty()) {
                  throw new InvalidJDFException(iJDFTicket.toString2(), "PageList with empty ProductID found:" + lPageList);
               }
               lFNames.add(lRunlistFName);
            } else {
               //Pageindexes are present
               for (int j = 0; j < lPageLists.length; j++) {
                  JDFPageData lPD = lPageList.getPageData(lPageLists[j]);
                  String lFNURL = null;
                  if (null == lPD) {
                     lFNURL = lPageList.getProductID();
                  } else {
                     lFNURL = lPD.getProductID();
                     if (null == lFNURL || lFNURL.isEmpty()) {
                        lFNURL = lPageList.getProductID();
                     }
                  }
                  // A blank name would leave a one-up without a file, so it is rejected with the
                  // ticket identifier and the offending PageList.
                  if (null==lFNURL || lFNURL.trim().isEmpty()) {
                     throw new InvalidJDFException(iJDFTicket.toString2(), "PageList with empty ProductID found:" + lPageList);
                  }
                  lFNames.add(lFNURL);
               }
            }
         }
      } else {
         try {
            // A URL that BG_TURL cannot construct is reported as InvalidJDFException rather than
            // passed up as its own exception.
            BG_TURL turl = new BG_TURL(lFName);
            lFNames.add(turl);
         } catch (Exception e) {
            throw new InvalidJDFException(iJDFTicket.toString2(), e);
         }
      }
      return lFNames;
   }

   /**
    * Returns the text of the node's Instruction comment, or the empty string when there is none.
    */
   private String getComment(JDFNode node)
   {
      String vResult = "";
      JDFComment c = node.getComment("Instruction", 0);
      if (c != null)
      {
         vResult = c.getText();
      }
      return vResult;
   }

   /**
    * Returns the ProductID of the first input Media resource. The result is null when there is no
    * Media input or it lacks the attribute.
    */
   private String getSubstrate(JDFNode aNode)
   {
      String vResult = null;
      JDFMedia m = (JDFMedia) aNode.getResource("Media",JDFResourceLink.EnumUsage.Input, 0);
      if (m != null)
      {
         vResult = m.getAttribute("ProductID", null, null);
      }
      return vResult;
   }

   /**
    * Reads Scaling from the first input InterpretingParams, taking X for horizontal and Y for
    * vertical. For example, Scaling "0.5 2" gives 0.5 horizontally. The default 1.0 applies when
    * the resource or the Scaling attribute is missing.
    */
   private Double getScaling(JDFNode aNode, boolean doHoriz)
   {

      Double vResult = new Double(1.0);
      JDFInterpretingParams intParams =
           (JDFInterpretingParams) aNode.getResource(
              "InterpretingParams",
              JDFResourceLink.EnumUsage.Input,
              0);
      if (intParams != null)
      {
         JDFXYPair scaling = intParams.getScaling();
         if (scaling != null)
         {
            vResult = new Double(doHoriz ? scaling.getX() : scaling.getY());
         }
      }
      return vResult;
   }

   /**
    * Maps MirrorAround None to false and FeedDirection to true; any other value throws
    * UnsupportedFeatureException. Without InterpretingParams the result is false.
    */
   private Boolean getMirror(JDFNode aNode) throws UnsupportedFeatureException
   {
      Boolean vResult = Boolean.FALSE;
      JDFInterpretingParams intParams = (JDFInterpretingParams) aNode.getResource("InterpretingParams", JDFResourceLink.EnumUsage.Input, 0);
      if (intParams != null)
      {
         JDFAutoInterpretingParams.EnumMirrorAround mA = intParams.getMirrorAround();
         if (JDFAutoInterpretingParams.EnumMirrorAround.None.equals(mA))
            vResult = Boolean.FALSE;
         else if (JDFAutoInterpretingParams.EnumMirrorAround.FeedDirection.equals(mA))
            vResult = Boolean.TRUE;
         else {
            throw new UnsupportedFeatureException("Mirror value "+mA.getName());
         }
      }
      return vResult;
   }

   /**
    * Translates the FitPolicy RotatePolicy into a code. NoRotate gives 0, RotateOrthogonal and
    * RotateClockwise both give 3, and RotateCounterClockwise gives 1. A missing resource,
    * FitPolicy or policy, or any other value, leaves 0.
    */
   private Integer getRotation(JDFNode aNode)
   {

      Integer vResult = new Integer(0);
      JDFInterpretingParams intParams = (JDFInterpretingParams) aNode.getResource(
            "InterpretingParams",
            JDFResourceLink.EnumUsage.Input,
            0);
      if (intParams != null)
      {
         JDFFitPolicy vFitPolicy = intParams.getFitPolicy();
         if (vFitPolicy != null)
         {
            JDFAutoFitPolicy.EnumRotatePolicy rotatePolicy = vFitPolicy.getRotatePolicy();
            if (rotatePolicy != null)
            {
               if (JDFAutoFitPolicy.EnumRotatePolicy.NoRotate.equals(rotatePolicy))
                  vResult = new Integer(0);
               else if (JDFAutoFitPolicy.EnumRotatePolicy.RotateOrthogonal.equals(rotatePolicy))
                  vResult = new Integer(3);
               else if (JDFAutoFitPolicy.EnumRotatePolicy.RotateClockwise.equals(rotatePolicy))
                  vResult = new Integer(3);
               else if (JDFAutoFitPolicy.EnumRotatePolicy.RotateCounterClockwise.equals(rotatePolicy))
                  vResult = new Integer(1);
            }
         }
      }
      return vResult;
   }
   /**
    * Looks up the color strategy in three steps: the eg:ColorStrategy attribute first, then the
    * child element's eg:Name, then that element's ProductID. Returns null when none of these is
    * present or when there is no input ColorSpaceConversionParams.
    */
   private String getColorStrategy(JDFNode aNode)
   {

      String vResult = null;
      JDFColorSpaceConversionParams vColorSpaceConversionParams =
         (JDFColorSpaceConversionParams) aNode.getResource(
            "ColorSpaceConversionParams",
            JDFResourceLink.EnumUsage.Input,
            0);
      if (vColorSpaceConversionParams != null)
      {
         vResult = vColorSpaceConversionParams.getAttribute(sEGColorStrategy, null, null);
         if (vResult == null) {
            KElement lColorStrategy = vColorSpaceConversionParams.getElement(sEGColorStrategy, null, 0);
            if (lColorStrategy != null) {
               vResult = lColorStrategy.getAttribute("eg:Name", null, null);
            }
            if ((lColorStrategy != null) && (vResult == null)) {
               vResult = lColorStrategy.getAttribute("ProductID", null, null);
            }
         }
      }
      return vResult;
   }

   /**
    * Reports "colorStrategy" only when ColorSpaceConversionParams exist and getColorStrategy finds
    * a name. All other cases give "noCMS".
    */
   private String getUseCMS(JDFNode aNode)
   {
      String vResult;
      JDFColorSpaceConversionParams vColorSpaceConversionParams =
              (JDFColorSpaceConversionParams) aNode.getResource(
              "ColorSpaceConversionParams",
              JDFResourceLink.EnumUsage.Input,
              0);
      if (vColorSpaceConversionParams == null)
         vResult = "noCMS";
      else
      {
         if (getColorStrategy(aNode) != null)
            vResult = "colorStrategy";
         else
            vResult = "noCMS";
      }
      return vResult;
   }

   /**
    * Builds an ink set code from the first input ColorantControl link. The first DeviceNSpace's
    * separations each contribute one letter: "black" in any case becomes K, and names containing
    * Orange, Green or Violet (case-sensitive) become O, G or V. Any other name contributes its
    * first character, so Cyan, Magenta, Yellow and Black give "CMYK". The code is then normalised
    * by getPredefinedInkSet. Returns null without a ColorantControl link, a DeviceNSpace or
    * separations.
    */
   private String getInkSet(JDFNode aNode)
   {
      String vResult = null;
      VElement lRLs = aNode.getCreateResourceLinkPool().getInOutLinks(JDFResourceLink.EnumUsage.Input, true, "ColorantControl", null);
      int vNRLs = lRLs == null ? 0 : lRLs.size();
      if (vNRLs <= 0) {
         sLogger.debug("No input ColorantControl found for node " + aNode);
         return null;
      }
      if (vNRLs > 1) {
         sLogger.debug("Number of ColorantControlLink exceeds one:"+vNRLs);
      }
      JDFResourceLink lRL = (JDFResourceLink)lRLs.elementAt(0);
      // Extra links and extra targets are only logged at debug level. The first link and its first
      // target are always the ones used.
      Vector targets = lRL.getTargetVector(-1);
      if (targets.size()>1) {
         sLogger.debug("This type of ColorantControl is not supported "+lRL);
      }
      JDFColorantControl lCC = (JDFColorantControl)targets.elementAt(0);
      if (lCC != null) {
         JDFDeviceNSpace lDNspace = lCC.getDeviceNSpace(0);
         if (lDNspace != null) {
            int nSep = lDNspace.getN();
            if (nSep > 0) {
               StringBuffer inkSet = new StringBuffer(nSep);
               for (int i=0; i<nSep; i++) {
                  JDFSeparationSpec lSepSpec = lDNspace.getSeparationSpec(i);
                  if (lSepSpec != null) {
                     //Map the separation name to a single-letter ink code
                     String lSepName = lSepSpec.getName();
                     if ("black".equalsIgnoreCase(lSepName))
                        lSepName = "K";
                     else if (lSepName.contains("Orange"))
                        lSepName = "O";
                     else if (lSepName.contains("Green"))
                        lSepName = "G";
                     else if (lSepName.contains("Violet"))
                        lSepName = "V";
                     // An empty separation name contributes nothing, so the code can be shorter
                     // than the separation count.
                     inkSet.append(lSepName.isEmpty() ? "" : lSepName.charAt(0));
                  }
               }
               vResult = getPredefinedInkSet(inkSet.toString());
            }
         }
      }
      return vResult;
   }

   /**
    * Returns the first target of the first input LayoutPreparationParams link, or null when the
    * node has no such link. Surplus links and targets are only logged at debug level.
    */
   private JDFLayoutPreparationParams getLayoutPreparationParams(JDFNode aNode)
   {
      VElement lRLs = aNode.getCreateResourceLinkPool().getInOutLinks(JDFResourceLink.EnumUsage.Input, true, "LayoutPreparationParams", null);
      int vNRLs = lRLs == null ? 0 : lRLs.size();
      if ( vNRLs <= 0) {
         sLogger.debug("No input LayoutPreparationParams found for node " + aNode);
         return null;
      }
      if (vNRLs > 1) {
         sLogger.debug("Number of LayoutPreparationParams exceeds one:"+vNRLs);
      }
      JDFResourceLink lRL = (JDFResourceLink)lRLs.elementAt(0);
      Vector targets = lRL.getTargetVector(-1);
      if (targets.size()>1) {
         sLogger.debug("This type of LayoutPreparationParams is not supported "+lRL);
      }
      JDFLayoutPreparationParams lSLParms = (JDFLayoutPreparationParams)targets.elementAt(0);
      return lSLParms;
   }

   /**
    * Follows the same rules as getLayoutPreparationParams. It also accepts a null node, which
    * happens in MISPRE mode when no imposition node was found.
    */
   private JDFStrippingParams getStrippingParams(JDFNode aNode)
   {
      if (null == aNode) {
         return null;
      }
      VElement lRLs = aNode.getCreateResourceLinkPool().getInOutLinks(JDFResourceLink.EnumUsage.Input, true, "StrippingParams", null);
      int vNRLs = lRLs == null ? 0 : lRLs.size();
      if ( vNRLs<= 0) {
         sLogger.debug("No input StrippingParams found for node " + aNode);
         return null;
      }
      if (vNRLs > 1) {
         sLogger.debug("Number of StrippingParams exceeds one:"+vNRLs);
      }
      JDFResourceLink lRL = (JDFResourceLink)lRLs.elementAt(0);
      Vector targets = lRL.getTargetVector(-1);
      if (targets.size() > 1) {
         sLogger.debug("This type of StrippingParams is not supported "+lRL);
      }
      JDFStrippingParams lSPParms = (JDFStrippingParams)targets.elementAt(0);
      return lSPParms;
   }

   /**
    * Returns the first target of the first input Assembly link, or null when the node has none.
    * getGridOneUpIndex uses it to match grids to one-ups.
    */
   private JDFAssembly getAssembly(JDFNode aNode)
   {
      VElement lRLs = aNode.getCreateResourceLinkPool().getInOutLinks(JDFResourceLink.EnumUsage.Input, true, "Assembly", null);
      int vNRLs = lRLs == null ? 0 : lRLs.size();
      if ( vNRLs<= 0) {
         sLogger.debug("No input Assembly found for node " + aNode);
         return null;
      }
      if (vNRLs > 1) {
         sLogger.debug("Number of Assembly exceeds one:"+vNRLs);
      }
      JDFResourceLink lRL = (JDFResourceLink)lRLs.elementAt(0);
      Vector targets = lRL.getTargetVector(-1);
      if (targets.size() > 1) {
         sLogger.debug("This type of Assembly is not supported "+lRL);
      }
      JDFAssembly lAParms = (JDFAssembly)targets.elementAt(0);
      return lAParms;
   }

   /**
    * Reads the amount of the Good partition on the first output Component link and truncates it to
    * an int, so 2.7 becomes 2. The default of 1 remains when there is no such link or the amount
    * is negative.
    */
   private Integer getCopies(JDFNode aNode)
   {

      Integer vResult = new Integer(1);
      JDFAttributeMap lQueryMap = new JDFAttributeMap();
      lQueryMap.put("Usage", JDFResourceLink.EnumUsage.Output);
      VElement lRLs = aNode.getResourceLinks("Component", lQueryMap, null);
      if ((lRLs != null) && (lRLs.size() > 0))
      {
         JDFResourceLink lRL = (JDFResourceLink)lRLs.elementAt(0);
         JDFAttributeMap lPartMap = new JDFAttributeMap();
         lPartMap.put("Condition", "Good");
         double dQuantity = lRL.getAmount(lPartMap);
         if (dQuantity >= 0)
         {
            vResult = new Integer((int)dQuantity);
         }
      }
      return vResult;
   }

   /**
    * Step-and-repeat counts as active whenever the mode's layout resource exists. Its contents are
    * not inspected.
    */
   private Boolean getStepAndRepeatActive(JDFNode aNode) throws UnsupportedFeatureException
   {
      Boolean result = Boolean.FALSE;
      JDFResource lResource = null;

      switch(iJDFSupportType) {
         case IDP:
            lResource = getLayoutPreparationParams(aNode);
            break;
         case MISPRE:
            lResource = getStrippingParams(aNode);
            break;
      }

      if (lResource != null) {
         result = Boolean.TRUE;
      }
      return result;
   }

   /**
    * IDP maps PageCell Rotate to degrees: Rotate0 gives "0", Rotate90 "270", Rotate180 "180" and
    * Rotate270 "90". MISPRE first requires the single Position to be Rotate0 or unset, otherwise
    * it throws. It then maps the shared cell orientation Up, Left, Down and Right to "0", "270",
    * "180" and "90". The default is "0".
    */
   private String getRepeatCellOrientation(JDFNode aNode) throws UnsupportedFeatureException
   {

      String vResult = "0";

      switch(iJDFSupportType) {
         case IDP:
            JDFLayoutPreparationParams lSLParms = getLayoutPreparationParams(aNode);
            if (lSLParms != null)
            {
               JDFPageCell vPCell = lSLParms.getPageCell();
               if (vPCell != null)
               {
                  JDFAutoPageCell.EnumRotate vRotate = vPCell.getRotate();
                  if (JDFAutoPageCell.EnumRotate.Rotate0.equals(vRotate))
                     vResult = "0";
                  else if (JDFAutoPageCell.EnumRotate.Rotate90.equals(vRotate))
                     vResult = "270";
                  else if (JDFAutoPageCell.EnumRotate.Rotate180.equals(vRotate))
                     vResult = "180";
                  else if (JDFAutoPageCell.EnumRotate.Rotate270.equals(vRotate))
                     vResult = "90";
               }
            }
            break;
         case MISPRE:

            JDFPosition vPosition = getSinglePosition(aNode);
            JDFAutoPosition.EnumOrientation bo = vPosition == null ? JDFAutoPosition.EnumOrientation.Rotate0 : vPosition.getOrientation();
            if (JDFAutoPosition.EnumOrientation.Rotate0 != bo
                && bo != null) {
                throw new UnsupportedFeatureException("Orientation "+bo);
            }

            JDFBinderySignature bs = getSingleGridBinderySignature(aNode);
            JDFAutoSignatureCell.EnumOrientation vO = bs == null ? JDFAutoSignatureCell.EnumOrientation.Up : getSingleCellOrientation(bs);
            if (vO == JDFAutoSignatureCell.EnumOrientation.Up) {
               vResult = "0";
            } else if (vO == JDFAutoSignatureCell.EnumOrientation.Left ) {
               vResult = "270";
            } else if (vO == JDFAutoSignatureCell.EnumOrientation.Down ) {
               vResult = "180";
            } else if (vO == JDFAutoSignatureCell.EnumOrientation.Right ) {
               vResult = "90";
            }
            break;
      }
      return vResult;
   }

   /**
    * Every SignatureCell must share one orientation, or an UnsupportedFeatureException is thrown.
    * The result is Up when there are no cells or the cells carry no orientation.
    */
   private JDFAutoSignatureCell.EnumOrientation getSingleCellOrientation(JDFBinderySignature aSig) throws UnsupportedFeatureException
   {
      JDFAutoSignatureCell.EnumOrientation bo = null;
      int nCells = aSig.numChildElements("SignatureCell", null);
      for (int i = 0; i < nCells; i++)
      {
         JDFAutoSignatureCell.EnumOrientation bo2 = aSig.getSignatureCell(i).getOrientation();
         if (bo == null)
            bo = bo2;
         if (bo != bo2) throw new UnsupportedFeatureException("BinderySignature containing cells with different orientations");
      }
      return bo == null ? JDFAutoSignatureCell.EnumOrientation.Up : bo;
   }

   /**
    * IDP takes the Gutter X or Y and converts it to mm. MISPRE takes the StripCellParams of the
    * first leaf: the vertical gap is TrimHead+TrimFoot and the horizontal gap is TrimFace+Spine.
    * For example, 9 pt + 9 pt gives 18 × 25.4 / 72 = 6.35 mm. Missing parameters give 0.
    */
   private Double getGap(JDFNode aNode, boolean vertical) throws UnsupportedFeatureException
   {
      Double result = 0.0D;

      switch (iJDFSupportType) {
         case IDP: {
            JDFLayoutPreparationParams lSLParms = getLayoutPreparationParams(aNode);
            if (lSLParms != null) {
               JDFXYPair lPoint = lSLParms.getGutter();
               if (lPoint != null) {
                  // The vertical gap comes from the Y component of Gutter and the horizontal gap
                  // from X.
                  result = factor_point_to_mm * (vertical ? lPoint.getY() : lPoint.getX());
               }
            }
            break;
         }
         case MISPRE: {
            JDFBinderySignature lBS = getSingleGridBinderySignature(aNode);
            JDFAutoSignatureCell.EnumOrientation lO = lBS == null ? JDFAutoSignatureCell.EnumOrientation.Up : getSingleCellOrientation(lBS);
            
            JDFStripCellParams lSCPs = null;
            JDFStrippingParams lSPs = getFirstStrippingParams(aNode);
            if (null != lSPs) {
               lSCPs = lSPs.getStripCellParams();
            }

            Double vert_gap = null == lSCPs ? result : factor_point_to_mm * (lSCPs.getTrimHead() + lSCPs.getTrimFoot());
            Double hor_gap = null == lSCPs ? result : factor_point_to_mm * (lSCPs.getTrimFace() + lSCPs.getSpine());

            // Up and Down cells keep the page axes. Left and Right cells are turned a quarter, so
            // the vertical and horizontal gaps swap.
            if (lO == JDFAutoSignatureCell.EnumOrientation.Up || lO == JDFAutoSignatureCell.EnumOrientation.Down) {
               result = (vertical ? vert_gap : hor_gap);
            } else {
               result = (vertical ? hor_gap : vert_gap);
            }
            break;
         }
      }
      return result;
   }

   /**
    * Vertical and horizontal shorthands for getGap. The MISPRE margin getters add half of these
    * gaps when the signature has an outside gutter.
    */
   private Double getGapV(JDFNode aNode) throws UnsupportedFeatureException
   {
      return getGap(aNode, true);
   }

   private Double getGapH(JDFNode aNode) throws UnsupportedFeatureException
   {
      return getGap(aNode, false);
   }

   /**
    * Returns the first leaf of the StrippingParams partition tree, or null when the node has no
    * StrippingParams. Getters that assume a single grid read from it.
    */
   private JDFStrippingParams getFirstStrippingParams(JDFNode aNode)
   {
      JDFStrippingParams lSPs = null;
      JDFStrippingParams lSPsArray = getStrippingParams(aNode);
      if (null != lSPsArray) {
         lSPs = (JDFStrippingParams)(lSPsArray.getLeaves(false).elementAt(0));
      }
      return lSPs;
   }

   /**
    * Grids are partitions keyed by BinderySignatureName, and aIndex picks one in partition order.
    * Unpartitioned StrippingParams serve as the only grid for any index.
    */
   private JDFStrippingParams getStrippingParamsForGrid(JDFNode aNode, int aIndex)
   {
      JDFStrippingParams lSPs = null;
      JDFStrippingParams lSPsArray = getStrippingParams(aNode);
      if (null != lSPsArray) {
         VElement grids = lSPsArray.getAttributePartVector(JDFResource.EnumPartIDKey.BinderySignatureName.getName());
         lSPs = (JDFStrippingParams)(grids.isEmpty()?lSPsArray:grids.elementAt(aIndex));
      }
      return lSPs;
   }

   /**
    * Allows at most one Position on the first StrippingParams leaf; two or more throw. Returns
    * null when there is none or no StrippingParams.
    */
   private JDFPosition getSinglePosition(JDFNode aNode) throws UnsupportedFeatureException
   {

      JDFPosition vPosition = null;

      JDFStrippingParams lSPParms = getFirstStrippingParams(aNode);
      int nPos = lSPParms == null ? 0 : lSPParms.numChildElements("Position", null);
      if (nPos > 1) throw new UnsupportedFeatureException("Multiple Positions");
      if (nPos == 1)
         vPosition = lSPParms.getPosition(0);
      return vPosition;
   }

   /**
    * Returns the Grid BinderySignature of single-grid StrippingParams, or null when there are
    * none. The first leaf must have a BinderySignature of type Grid. These checks run before the
    * leaf count, so a wrong first leaf is reported before a multi-grid layout is.
    */
   private JDFBinderySignature getSingleGridBinderySignature(JDFNode aNode) throws UnsupportedFeatureException
   {
      JDFBinderySignature vSig = null;

      JDFStrippingParams lSPs = getStrippingParams(aNode);
      if (lSPs != null)
      {
         VElement vSPs = lSPs.getLeaves(false);
         JDFBinderySignature lBS = ((JDFStrippingParams)vSPs.elementAt(0)).getBinderySignature();
         if (lBS == null) {
            throw new UnsupportedFeatureException("StrippingParams without BinderySignature");
         }
         JDFAutoBinderySignature.EnumBinderySignatureType bst = lBS.getBinderySignatureType();
         if (bst != JDFAutoBinderySignature.EnumBinderySignatureType.Grid) {
            throw new UnsupportedFeatureException("BinderySignatureType "+bst);
         }
         if (vSPs.size() > 1) {
            throw new UnsupportedFeatureException("Multi-grid numerical Step-and-Repeat");
         }
         vSig = lBS;
      }
      return vSig;
   }

   /**
    * Reads NumberUp from LayoutPreparationParams (IDP) or from the grid BinderySignature (MISPRE).
    * Returns null when these are missing.
    */
   private JDFXYPair getNumberUp(JDFNode aNode) throws UnsupportedFeatureException
   {
      JDFXYPair vNUp = null;

      switch (iJDFSupportType) {
         case IDP:
            JDFLayoutPreparationParams lLPP = getLayoutPreparationParams(aNode);
            vNUp = lLPP == null ? null : lLPP.getNumberUp();
            break;
         case MISPRE:
            JDFBinderySignature lBS = getSingleGridBinderySignature(aNode);
            vNUp = lBS == null ? null : lBS.getNumberUp();
            break;
      }

      return vNUp;
   }

   /**
    * Truncates NumberUp Y to an int, so NumberUp "3 2" gives 2 here and 3 from getRepeatH. A
    * missing NumberUp counts as 1.
    */
   private Integer getRepeatV(JDFNode aNode) throws UnsupportedFeatureException
   {
       JDFXYPair vNUp = getNumberUp(aNode);
       return vNUp == null ? 1 : (int)vNUp.getY();
   }

   private Integer getRepeatH(JDFNode aNode) throws UnsupportedFeatureException
   {
       JDFXYPair vNUp = getNumberUp(aNode);
       return vNUp == null ? 1 : (int)vNUp.getX();
   }

   /**
    * Converts the SurfaceContentsBox width to mm, so 595.276 pt becomes 210 mm. Only IDP sets a
    * value; MISPRE falls out of the switch and returns null.
    */
   private Double getRepeatAreaWidth(JDFNode aNode) throws UnsupportedFeatureException
   {
      Double result = null;
      JDFLayoutPreparationParams lSLParms = null;

      switch (iJDFSupportType) {
         case IDP:
            lSLParms = getLayoutPreparationParams(aNode);
            if (lSLParms != null) {
               JDFRectangle lRec = lSLParms.getSurfaceContentsBox();
               if (null != lRec) {
                  result = factor_point_to_mm * lRec.getWidth();
               }
            }
            break;
         case MISPRE:
      }
      
      return result;
   }

   /**
    * Like getRepeatAreaWidth, but uses the SurfaceContentsBox height. MISPRE also yields null
    * here.
    */
   private Double getRepeatAreaLength(JDFNode aNode) throws UnsupportedFeatureException
   {
      Double result = null;
      JDFLayoutPreparationParams lSLParms = null;

      switch (iJDFSupportType) {
         case IDP:
            lSLParms = getLayoutPreparationParams(aNode);
            if (lSLParms != null) {
               JDFRectangle lRec = lSLParms.getSurfaceContentsBox();
               if (null != lRec) {
                  result = factor_point_to_mm * lRec.getHeight();
               }
            }
            break;
         case MISPRE:
      }
      
      return result;
   }

   /**
    * "maximum" is chosen exactly when no width is available, which covers every MISPRE request.
    * Otherwise the answer is "custom".
    */
   private String getRepeatAreaWidthSelection(JDFNode aNode) throws UnsupportedFeatureException {
      return null == getRepeatAreaWidth(aNode) ? "maximum" : "custom";
   }

   private String getRepeatAreaLengthSelection(JDFNode aNode) throws UnsupportedFeatureException {
      return null == getRepeatAreaLength(aNode) ? "maximum" : "custom";
   }

   /**
    * IDP always reports a clipping mask. MISPRE reads Mask from the first leaf's StripCellParams:
    * absent or None gives false, TrimBox gives true, and any other mask throws.
    */
   private Boolean getClippingMaskActive(JDFNode aNode) throws UnsupportedFeatureException {
      Boolean result = null;
      JDFStrippingParams lSPs = null;
      JDFStripCellParams lSCPs = null;
      JDFAutoStripCellParams.EnumMask lSCP = null;
      switch (iJDFSupportType) {
         case IDP:
            result = Boolean.TRUE;
            break;
         case MISPRE:
            lSPs = getFirstStrippingParams(aNode);
            if (null != lSPs) {
               lSCPs = lSPs.getStripCellParams();
            }
            lSCP = (null == lSCPs) ? JDFAutoStripCellParams.EnumMask.None : lSCPs.getMask();
            if (null == lSCP || JDFAutoStripCellParams.EnumMask.None.equals(lSCP)) {
               result = Boolean.FALSE;
            } else if (JDFAutoStripCellParams.EnumMask.TrimBox.equals(lSCP)) {
               result = Boolean.TRUE;
            } else {
               throw new UnsupportedFeatureException("Unsupported Mask "+lSCP.getName());
            }
      }
      return result;
   }

   /**
    * Reads only ShiftFront, so the front-side shift Y converted to mm applies to both margins that
    * call this. Missing parts give 0.
    */
   private Double getVerticalMargin(JDFNode aNode) throws UnsupportedFeatureException
   {
         Double result = 0D;
         JDFLayoutPreparationParams lSLParms = getLayoutPreparationParams(aNode);
         if (lSLParms != null) {
            JDFImageShift lIS = lSLParms.getImageShift();
            if (null != lIS) {
               JDFXYPair lXY = lIS.getShiftFront();
               if (null != lXY) {
                  //TODO: Account for sides here
                  result = factor_point_to_mm * lXY.getY();
               }
            }
         }
         return result;
   }

   /**
    * Like getVerticalMargin, but uses the ShiftFront X component.
    */
   private Double getHorizontalMargin(JDFNode aNode) throws UnsupportedFeatureException
   {
         Double result = 0D;
         JDFLayoutPreparationParams lSLParms = getLayoutPreparationParams(aNode);
         if (lSLParms != null) {
            JDFImageShift lIS = lSLParms.getImageShift();
            if (null != lIS) {
               JDFXYPair lXY = lIS.getShiftFront();
               if (null != lXY) {
                  //TODO: Account for sides here
                  result = factor_point_to_mm * lXY.getX();
               }
            }
         }
         return result;
   }

   /**
    * IDP uses the front image shift. MISPRE returns 0 when a template name is set. Otherwise it
    * converts the Position MarginTop and adds half the vertical gap if the signature has an
    * outside gutter. For example, 36 pt gives 12.7 mm, plus 0.5 × 6.35 = 15.875 mm.
    */
   private Double getMargin1(JDFNode aNode) throws UnsupportedFeatureException
   {
      Double result = 0D;

      switch (iJDFSupportType) {
         case IDP:
            result = getVerticalMargin(aNode);
            break;
         case MISPRE:
            String stepAndRepeatTemplateName = getStepAndRepeatTemplateName(aNode);
            // Template value present ?
            if(stepAndRepeatTemplateName != null && stepAndRepeatTemplateName.isEmpty() == false)
            {
               // Must have value of zero
               result = 0D;
               // The break leaves the switch with the zero already assigned, so no Position or
               // gutter check runs when a template is named.
               break;
            }
            
            JDFPosition p = getSinglePosition(aNode);
            result = p == null ? 0D : factor_point_to_mm * p.getMarginTop();
            JDFBinderySignature bs = getSingleGridBinderySignature(aNode);
            if (bs == null ? false : bs.getOutsideGutter())
               result += 0.5 * getGapV(aNode);
            break;
      }

      return result;
   }

   /**
    * Same rules as getMargin1, but uses the Position MarginBottom plus half the vertical gap.
    */
   private Double getMargin2(JDFNode aNode) throws UnsupportedFeatureException
   {
      Double result = 0D;

      switch (iJDFSupportType) {
         case IDP:
            result = getVerticalMargin(aNode);
            break;
         case MISPRE:
            // Use Template information if present
            String stepAndRepeatTemplateName = getStepAndRepeatTemplateName(aNode);
            // Template value present ?
            if(stepAndRepeatTemplateName != null && stepAndRepeatTemplateName.isEmpty() == false)
            {
               // Must have value of zero
               result = 0D;
               break;
            }            

            JDFPosition p = getSinglePosition(aNode);
            result = p == null ? 0D : factor_point_to_mm * p.getMarginBottom();
            JDFBinderySignature bs = getSingleGridBinderySignature(aNode);
            if (bs == null ? false : bs.getOutsideGutter())
               result += 0.5 * getGapV(aNode);
            break;
      }

      return result;
   }

   /**
    * Same rules as getMargin1, but uses MarginLeft and half the horizontal gap. IDP uses the
    * horizontal image shift instead.
    */
   private Double getMargin3(JDFNode aNode) throws UnsupportedFeatureException
   {
      Double result = 0D;

      switch (iJDFSupportType) {
         case IDP:
            result = getHorizontalMargin(aNode);
            break;
         case MISPRE:
            // Use Template information if present
            String stepAndRepeatTemplateName = getStepAndRepeatTemplateName(aNode);
            // Template value present ?
            if(stepAndRepeatTemplateName != null && stepAndRepeatTemplateName.isEmpty() == false)
            {
               // Must have value of zero
               result = 0D;
               break;
            }            

            JDFPosition p = getSinglePosition(aNode);
            result = p == null ? 0D : factor_point_to_mm * p.getMarginLeft();
            JDFBinderySignature bs = getSingleGridBinderySignature(aNode);
            if (bs == null ? false : bs.getOutsideGutter())
               result += 0.5 * getGapH(aNode);
            break;
      }

      return result;
   }

   /**
    * Same rules as getMargin3, but uses the Position MarginRight.
    */
   private Double getMargin4(JDFNode aNode) throws UnsupportedFeatureException
   {
      Double result = 0D;

      switch (iJDFSupportType) {
         case IDP:
            result = getHorizontalMargin(aNode);
            break;
         case MISPRE:
            // Use Template information if present
            String stepAndRepeatTemplateName = getStepAndRepeatTemplateName(aNode);
            // Template value present ?
            if(stepAndRepeatTemplateName != null && stepAndRepeatTemplateName.isEmpty() == false)
            {
               // Must have value of zero
               result = 0D;
               break;
            }            

            JDFPosition p = getSinglePosition(aNode);
            result = p == null ? 0D : factor_point_to_mm * p.getMarginRight();
            JDFBinderySignature bs = getSingleGridBinderySignature(aNode);
            if (bs == null ? false : bs.getOutsideGutter())
               result += 0.5 * getGapH(aNode);
            break;
      }

      return result;
   }
   
   /**
    * IDP averages the bleed of the four sides: (ClipBox width − TrimSize X + ClipBox height −
    * TrimSize Y) / 4. For example, 620 and 820 against 600 and 800 give 40 / 4 = 10 pt ≈ 3.53 mm.
    * A ClipBox without TrimSize throws. MISPRE converts the first leaf's MaskBleed with the same
    * points-to-mm ratio. All other cases give 0.
    */
   private Double getBleed(JDFNode aNode) throws UnsupportedFeatureException
   {
      Double result = 0D;
      JDFLayoutPreparationParams lSLParms = null;
      JDFPageCell lPC = null;
      JDFStrippingParams lSPParms = null;
      JDFStripCellParams lSCParms = null;

      switch (iJDFSupportType) {
         case IDP :
            lSLParms = getLayoutPreparationParams(aNode);
            if (lSLParms != null)
            {
               lPC = lSLParms.getPageCell();
               if (null != lPC) {
                  JDFRectangle ClipBox = lPC.getClipBox();
                  if (null != ClipBox) {
                     JDFXYPair TrimSize = lPC.getTrimSize();
                     if (null == TrimSize) {
                        throw new UnsupportedFeatureException("PageCell/@TrimSize is required when PageCell/@ClipBox is present");
                     }
                     //TODO: Account for rotation
                     double widthBleed = ClipBox.getWidth()-TrimSize.getX();
                     double heightBleed = ClipBox.getHeight()-TrimSize.getY();
                     double avgBleed = 0.25 * (widthBleed + heightBleed);
                     result = factor_point_to_mm * avgBleed;
                  }
               }
            }
            break;
         case MISPRE:
            lSPParms = getFirstStrippingParams(aNode);
            if (null != lSPParms) {
               lSCParms = lSPParms.getStripCellParams();
            }
            if (null != lSCParms) {
               result = lSCParms.getMaskBleed() * 25.4 / 72.0;
            }
            break;
      }
      return result;
   }

   /**
    * Returns the ProductID of the MarkSet element in the mode's layout resource. The result is ""
    * when there is no element and null when the element lacks a ProductID.
    */
   private String getMarkSet(JDFNode aNode) throws UnsupportedFeatureException
   {
      String vResult = "";
      KElement lElem = null;
      JDFLayoutPreparationParams lSLParms = null;
      JDFStrippingParams lSPParms = null;

      switch(iJDFSupportType) {
         case IDP:
            lSLParms = getLayoutPreparationParams(aNode);
            if (null != lSLParms) {
               lElem = lSLParms.getElement(sEGMarkSet, null, 0);
            }
            break;
         case MISPRE:
            lSPParms = getFirstStrippingParams(aNode);
            if (null != lSPParms) {
               lElem = lSPParms.getElement(sEGMarkSet, null, 0);
            }
            break;
      }

      if (null != lElem) {
         vResult = lElem.getAttribute("ProductID", null, null);
      }
      return vResult;
   }

   /**
    * Takes the first Email ComChannel beneath the resource and strips a leading "mailto:" from its
    * locator. Returns null when no such channel or locator exists.
    */
   private String getEmail(JDFResource aResource) {
      String result = null;

      JDFAttributeMap lQueryMap = new JDFAttributeMap();
      lQueryMap.put("ChannelType", JDFAutoComChannel.EnumChannelType.Email.getName());
      VElement lComChannels = aResource.getChildElementVector("ComChannel", null, lQueryMap, true, 0, true);
      if (null != lComChannels && lComChannels.size() > 0) {
         JDFComChannel lComChannel = (JDFComChannel)lComChannels.elementAt(0);
         String lLocator = lComChannel.getLocator();
         if (null != lLocator) {
            if (lLocator.startsWith("mailto:")) {
               lLocator = lLocator.substring("mailto:".length());
            }
            result = lLocator;
         }
      }
      return result;
   }
   
   private String getPrintJobName(JDFNode aNode) {
      return aNode.getDescriptiveName();
   }

   /**
    * Supported only in IDP mode; MISPRE throws. The map contains a key only for values present in
    * the ticket. The due date comes from NodeInfo LastEnd. The service representative is taken
    * from an Employee holding the CSR role, as a full name or else the PersonalID. The customer
    * email prefers the contact person's channel over the contact's own.
    */
   private Hashtable<String,Object> getJobInfo(JDFNode aNode) throws UnsupportedFeatureException
   {
      if (JDFSupportType.MISPRE.equals(iJDFSupportType)) {
         throw new UnsupportedFeatureException("JobInfo");
      }
      Hashtable<String,Object> vResult = new Hashtable<String,Object>();
      String lRes = null;
      if (null != (lRes = aNode.getJobID(true))) {
         vResult.put("cwfsJobOrderId", lRes);
      }
      if (null != (lRes = aNode.getJobPartID(true))) {
         vResult.put("cwfsJobSubOrderId", lRes);
      }
      if (null != (lRes = aNode.getProjectID(true))) {
         vResult.put("cwfsJobProjectId", lRes);
      }
      if (null != (lRes = aNode.getDescriptiveName())) {
         vResult.put("cwfsJobName", lRes);
      }
      JDFComment lComment = aNode.getComment("JobDescription", 0);
      if (null != lComment && null != (lRes = lComment.getText())) {
         vResult.put("cwfsJobDescription", lRes);
      }
      lComment = aNode.getComment("Description", 0);
      if (null != lComment && null != (lRes = lComment.getText())) {
         vResult.put("cwfsJobCategory", lRes);
      }
      JDFNodeInfo lNI = aNode.getNodeInfo();
      if (null != lNI) {
         JDFDate lDueDate = lNI.getLastEnd();
         if (null !=lDueDate) {
            // Converted to a java.util.Date through epoch milliseconds, so consumers of the map
            // get a plain Date.
            vResult.put("cwfsJobDueDate", new Date(lDueDate.getTimeInMillis()));
         }
         JDFEmployee lEmployee = lNI.getEmployee();
         if (null != lEmployee) {
            VString lRoles = lEmployee.getRoles();
            if (null != lRoles && lRoles.contains("CSR")) {
               JDFPerson lPerson = lEmployee.getPerson();
               if (null != lPerson) {
                  vResult.put("cwfsJobCustomerServiceRepresentative",
                         lPerson.getFirstName() + " " + lPerson.getFamilyName());
               } else if (null != (lRes = lEmployee.getPersonalID())) {
                  vResult.put("cwfsJobCustomerServiceRepresentative", lRes);
               }
            }
         }
      }
      JDFCustomerInfo lCI = aNode.getCustomerInfo();
      if (null != lCI) {
         if (null != (lRes = lCI.getCustomerID())) {
            vResult.put("cwfsJobCustomerId", lRes);
         }
         if (null != (lRes = lCI.getCustomerJobName())) {
            vResult.put("cwfsJobCustomerJobReference", lRes);
         }
         JDFContact lContact = lCI.getContactWithContactType(JDFContact.EnumContactType.Customer.getName(), 0);
         if (null != lContact) {
            JDFCompany lCompany = lContact.getCompany();
            if (null != lCompany && null != (lRes = lCompany.getOrganizationName())) {
              vResult.put("cwfsJobCustomerName", lRes);
            }
            JDFPerson lPerson = lContact.getPerson();
            if (null != lPerson && null != (lRes = getEmail(lPerson))) {
               vResult.put("cwfsJobCustomerEmail", lRes);
            } else if (null != (lRes = getEmail(lContact))) {
               vResult.put("cwfsJobCustomerEmail", lRes);
            }
         }
      }
      
      return vResult;
   }

   /**
    * Maps a query name to its getter and returns null if parse() has not succeeded. Printing and
    * job values come from the digital printing node, layout values from lNode, and variable-data
    * file values from the content creation node. An optional first parameter, which must be an
    * Integer, selects the one-up or grid index and defaults to 0. An unknown name throws
    * UnsupportedFeatureException.
    */
   Object retrieveValue(String aName, Object... aParams)
      throws UnsupportedFeatureException, InvalidJDFException
   {
      Object vResult = null;
      if (iJDFDoc == null || iDIPINode == null)
         return null; // indicates failure to load the file

      // IDP keeps layout data on the digital printing node. MISPRE reads it from the imposition
      // node, which may be null.
      JDFNode lNode = iJDFSupportType.equals(JDFSupportType.IDP) ? iDIPINode : iIPPNode;
      if (PrintJobValidator.sTicketID.equals(aName))
         vResult = getPrintJobTicket(iDIPINode);
      else if ("substrate".equals(aName))
         vResult = getSubstrate(iDIPINode);
      else if ("comment".equals(aName))
         vResult = getComment(iDIPINode);
      else if ("ripHorizontalScaling".equals(aName))
         vResult = getScaling(iDIPINode, true);
      else if ("ripVerticalScaling".equals(aName))
         vResult = getScaling(iDIPINode, false);
      else if ("mirror".equals(aName))
         vResult = getMirror(iDIPINode);
      else if ("rotation".equals(aName))
         vResult = getRotation(iDIPINode);
      else if ("useCMS".equals(aName))
         vResult = getUseCMS(iDIPINode);
      else if ("colorStrategy".equals(aName))
         vResult = getColorStrategy(iDIPINode);
      else if ("inkSet".equals(aName))
         vResult = getInkSet(iDIPINode);
      else if ("copies".equals(aName))
         vResult = getCopies(iDIPINode);
      else if ("JobID".equals(aName))
         vResult = iDIPINode.getJobID(true);
      else if ("JobPartID".equals(aName))
         vResult = iDIPINode.getJobPartID(true);
      else if ("stepAndRepeatActive".equals(aName))
         vResult = getStepAndRepeatActive(lNode);
      else if ("repeatVertical".equals(aName))
         vResult = getRepeatV(lNode);
      else if ("repeatHorizontal".equals(aName))
         vResult = getRepeatH(lNode);
      else if ("gapVertical".equals(aName))
         vResult = getGapV(lNode);
      else if ("gapHorizontal".equals(aName))
         vResult = getGapH(lNode);
      else if ("repeatCellOrientation".equals(aName))
         vResult = getRepeatCellOrientation(lNode);
      else if ("repeatAreaWidthSelection".equals(aName))
         vResult = getRepeatAreaWidthSelection(lNode);
      else if ("repeatAreaWidth".equals(aName))
         vResult = getRepeatAreaWidth(lNode);
      else if ("repeatAreaLengthSelection".equals(aName))
         vResult = getRepeatAreaLengthSelection(lNode);
      else if ("repeatAreaLength".equals(aName))
         vResult = getRepeatAreaLength(lNode);
      else if ("margin1Value".equals(aName))
         vResult = getMargin1(lNode);
      else if ("margin2Value".equals(aName))
         vResult = getMargin2(lNode);
      else if ("margin3Value".equals(aName))
         vResult = getMargin3(lNode);
      else if ("margin4Value".equals(aName))
         vResult = getMargin4(lNode);
      else if ("widthBleed".equals(aName))
         vResult = getBleed(lNode);
      else if ("finishingMarks".equals(aName))
         vResult = getMarkSet(lNode);
      else if ("JobInfo".equals(aName))
         vResult = getJobInfo(iDIPINode);
      else if ("repeatCellTrimBox".equals(aName))
         vResult = Boolean.TRUE;
      else if ("margin1Selection".equals(aName)
               || "margin2Selection".equals(aName)
               || "margin3Selection".equals(aName)
               || "margin4Selection".equals(aName))
         vResult = "custom";
      else if ("repeatHorizontalSelection".equals(aName)
               || "repeatVerticalSelection".equals(aName))
         vResult = "custom";
      else if ("clippingMaskActive".equals(aName))
         vResult = getClippingMaskActive(lNode);
      else if (PrintJobValidator.sPrintJobName.equals(aName))
         vResult = getPrintJobName(iDIPINode);
      else if ("numberOfLeadInSheets".equals(aName))
         vResult = getNumberOfLeadInSheets(iDIPINode);
      else if ("numberOfLeadOutSheets".equals(aName))
         vResult = getNumberOfLeadOutSheets(iDIPINode);
      else if ("dieCutPrintInk".equals(aName))
         vResult = getDieCutPrintInk(iDIPINode);
      else if (PrintJobValidator.sDieCutInputInk.equals(aName))
         vResult = getDieCutInputInk(iDIPINode);
      else if ("stepAndRepeatTemplateName".equals(aName))
        vResult = getStepAndRepeatTemplateName(lNode);
      else if (PrintJobValidator.sDuplex.equals(aName))
         vResult = getDuplex(lNode);
      else if ("tumble".equals(aName))
         vResult = getTumble(lNode);
      else if ("variableDataDbType".equals(aName))
         vResult = getVariableDataDbType(iDIPINode, (Integer)(aParams.length > 0 ? aParams[0] : 0));
      else if ("variableDataCSVFileName".equals(aName))
         vResult = getVariableDataCSVFileName(iCCNode, (Integer)(aParams.length > 0 ? aParams[0] : 0));
      else if ("variableDataImageMarkPath".equals(aName))
         vResult = getVariableDataImageMarkPath(iCCNode, (Integer)(aParams.length > 0 ? aParams[0] : 0));
      else if ("variableDataCSVEncoding".equals(aName))
         vResult = getVariableDataCSVEncoding(iCCNode, (Integer)(aParams.length > 0 ? aParams[0] : 0));
      else if ("fillingBlockSize".equals(aName))
         vResult = getGridFillingBlockSize(lNode, (Integer)(aParams.length > 0 ? aParams[0] : 0));
      else if ("fillingBlockUnit".equals(aName))
         vResult = getGridFillingBlockUnit(lNode, (Integer)(aParams.length > 0 ? aParams[0] : 0));
      else if ("fillingGapsActivated".equals(aName))
         vResult = getGridFillingGapActivated(lNode, (Integer)(aParams.length > 0 ? aParams[0] : 0));
      else if ("fillingGapSize".equals(aName))
         vResult = getGridFillingGapSize(lNode, (Integer)(aParams.length > 0 ? aParams[0] : 0));
      else if ("fillingGapUnit".equals(aName))
         vResult = getGridFillingGapUnit(lNode, (Integer)(aParams.length > 0 ? aParams[0] : 0));
      else if ("fillingStartDirection".equals(aName))
         vResult = getGridFillingStartDirection(lNode, (Integer)(aParams.length > 0 ? aParams[0] : 0));
      else if ("fillingMode".equals(aName))
         vResult = getGridFillingMode(lNode, (Integer)(aParams.length > 0 ? aParams[0] : 0));
      else if ("fillingStartPoint".equals(aName))
         vResult = getGridFillingStartPoint(lNode, (Integer)(aParams.length > 0 ? aParams[0] : 0));
      else if ("oneUpIndex".equals(aName))
         vResult = getGridOneUpIndex(lNode, (Integer)(aParams.length > 0 ? aParams[0] : 0));
      else if (PrintJobValidator.sOneUps.equals(aName))
         vResult = getOneUps(iDIPINode);
      else
         throw new UnsupportedFeatureException(aName);
      return vResult;
   }

   /**
    * Matches the code against the fixed list case-insensitively and ignoring letter order. A match
    * returns the canonical spelling, so "kymc" gives "CMYK". A code with no match, such as
    * "CMYKX", is returned exactly as given, without upper-casing.
    */
   private static String getPredefinedInkSet(String aInkSet) {
         //Allow for the subset to appear in any order - update the set if new predefined ink sets are introduced
         final String[] predefinedInkSets = {"CMYK", "CMYKO", "CMYKV", "CMYKG", "CMYKOV", "CMYKOG", "CMYKVG", "CMYKOVG"};
         
         String lInkSet = aInkSet.toUpperCase();
         for (String lPredefinedInkSet : predefinedInkSets) {
            if (equalsIgnoreOrder(lInkSet, lPredefinedInkSet)) {
               return lPredefinedInkSet;
            }
         }
         return aInkSet;
   }

   /**
    * Two strings match when they hold the same letters the same number of times. The length test
    * rejects most cases before the arrays are sorted and compared.
    */
   private static boolean equalsIgnoreOrder(String aString1, String aString2)
   {
     if (aString1.length() != aString2.length()) {
        return false;
     }
      
     char[] lString1 = aString1.toCharArray();
     Arrays.sort(lString1);
     char[] lString2 = aString2.toCharArray();
     Arrays.sort(lString2);
         
     return Arrays.equals(lString1, lString2);
   }

   /**
    * Unchecked, so getters can raise it without declaring it. Its constructors are private, so
    * only this enclosing class creates it, while package code can catch it.
    */
   static class UnsupportedFeatureException extends RuntimeException
   {
      private UnsupportedFeatureException() { super(); }
      private UnsupportedFeatureException(String aS, Throwable aThrowable) { super(aS, aThrowable); }
      private UnsupportedFeatureException(String aS) { super(aS); }
      private UnsupportedFeatureException(Throwable aThrowable) { super(aThrowable); }
   }

   /**
    * Orders resources by ProductID with case-sensitive String ordering, placing null resources
    * last. Three methods share it so that one index refers to the same PageList in each of them.
    */
   private static class ProductIDComparator<T extends JDFResource> implements Comparator<T> {
      @Override
      public int compare(T aOne, T aOther) {
         if (aOne == aOther) {
            return 0;
         }
         if (null == aOne) {
            return 1;
         }
         if (null == aOther) {
            return -1;
         }
         String lOneProductID = aOne.getProductID();
         String lOtherProduct = aOther.getProductID();
         return lOneProductID.compareTo(lOtherProduct);
      }
   }
}
