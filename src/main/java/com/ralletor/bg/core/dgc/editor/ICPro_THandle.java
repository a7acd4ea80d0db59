package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurveJni_TCurveReader;
import com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurveJni_TDgcStrategy;
import com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurve_TAngleAlreadyExistsOnCurrentLevelException;
import com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurve_TDotAlreadyExistsOnCurrentLevelException;
import com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurve_TInkAlreadyExistsOnCurrentLevelException;
import com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurve_TLPIAlreadyExistsOnCurrentLevelException;
import com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurve_TOtherDotshapesCannotBeDeletedYetException;
import com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurve_TOtherInksCannotBeDeletedYetException;

import java.util.Vector;

/**
 * This class provides an API to open and access a DGC strategy stored in the CCurve database.
 */

public class ICPro_THandle extends ICPro_TGeneralCurveHandle 
{
   /**
    * These codes must stay compile-time constants because GetChildNodes switches on them. The same
    * characters open each node properties string and serve as the node type given to InsertNode.
    */
   public static final char scTopNodeCode     = 'T';
   public static final char scInkNodeCode     = 'I';
   public static final char scDotNodeCode     = 'D';
   public static final char scLPINodeCode     = 'L';
   public static final char scAngleNodeCode   = 'A';
   public static final char scCT_LWNodeCode   = 'C';
   /**
    * In this class it is read only by InsertCMYKNodes, to list the registered process inks.
    */
   public ICPro_IInkInfo       iInkInfo;


  /**
   * Creates a new DGC strategy. Access is given as root to the strategy.
   * These caller is responsible for closing the access to the strategy using a 
   * {@link #CloseAccess()} call.
   * 
   * @param iLibHandle Handle to the library
   * @param iInkInfo Provides information about which inks are available
   */
   public ICPro_THandle ( ICPro_TCCurveLibraryHandle iLibHandle, ICPro_IInkInfo iInkInfo ) 
   { 
      super (iLibHandle);
      // A new strategy starts as a resource with an empty name; every later call addresses it
      // through iCurveResourceID.
      this.iCurveResourceID   = CCurveJni_TDgcStrategy.NewDGCStrategyResource(iLibHandle.GetLibraryID(), "");
      this.iInkInfo           = iInkInfo;
   }

  /**
   * Opens access to a DGC strategy, stored with name {@code pResourcePath} in the CCurve library 
   * behind {@code iLibHandle}. Access is given as root to the strategy.
   * These caller is responsible for closing the access to the strategy using a 
   * {@link #CloseAccess()} call.
   * 
   * @param iLibHandle Handle to the library
   * @param iInkInfo Provides information about which inks are available
   * @param pResourcePath Resource name  
   */
   public ICPro_THandle ( ICPro_TCCurveLibraryHandle iLibHandle, 
                          ICPro_IInkInfo iInkInfo,
                          String pResourcePath ) 
   { 
      // The super call opens the stored resource, so GetCurveType can be read below; curve types
      // other than scrdgc and TED are left as stored.
      super (iLibHandle, pResourcePath);

      // check upgrading, either from scrdgc or from TED file format ...
      if (this.GetCurveType() == ICPro_TCCurveLibraryHandle.CCURVE_SCR_DGC)
      {
         System.out.println("Scrdgc, upgrading to icpro ...");
         // Both branches make the same Upgrade call and differ only in the logged text. The
         // conversion keeps iCurveResourceID, so every later call on this handle sees the upgraded
         // data.
         CCurveJni_TCurveReader.Upgrade(iLibHandle.GetLibraryID(), iCurveResourceID);
      }
      else
      if (this.GetCurveType() == ICPro_TCCurveLibraryHandle.CCURVE_TED)
      {
         System.out.println("Tone curve Exchange Data (TED), upgrading to icpro ...");
         CCurveJni_TCurveReader.Upgrade(iLibHandle.GetLibraryID(), iCurveResourceID);
      }

      this.iInkInfo = iInkInfo;
   }

  /**
   * Returns the root node of the current strategy handle.
   *
   * @return the top node of the strategy
   */
   public ICPro_TNode GetRootNode() 
   {
      ICPro_TRootNode pRootNode      = null;
      String       iPart          = null;

      // The root string holds, in order: node code, node ID, node index, ink book name, ink name,
      // DGC name, expanded flag, editable flag. Any field out of place logs the whole string and
      // returns null, so callers must handle a null root.
      String nodeProperties = 
         CCurveJni_TDgcStrategy.GetInfoOfRoot ( iLibHandle.GetLibraryID(), iCurveResourceID );

      ICPro_THandle.NodePropertiesTokenizer nodePropertiesTokenizer = new ICPro_THandle.NodePropertiesTokenizer(nodeProperties);

      // check top node code
      iPart = nodePropertiesTokenizer.nextToken();
      // Only a code of exactly one character, 'T', is accepted.
      if ((iPart.length() > 1) || (iPart.charAt(0) != scTopNodeCode))
      {
         System.out.println( "The nodeProperties string \"" + nodeProperties + "\" " +
                             "for the top node does not have the required structure");
         return null;
      }

      // node ID
      if (!nodePropertiesTokenizer.nextToken().equals(""))
      {
         System.out.println( "The nodeProperties string \"" + nodeProperties + "\" " +
                             "for the top node does not have the required structure");
         return null;
      }	
      
      // node index
      int nodeIndex = Integer.parseInt(nodePropertiesTokenizer.nextToken());	

      // InkBookName, should be "" for top node
      if (!nodePropertiesTokenizer.nextToken().equals(""))
      {
         System.out.println( "The nodeProperties string \"" + nodeProperties + "\" " +
                             "for the top node does not have the required structure");
         return null;
      }	

      // InkName, should be "" for top node
      if (!nodePropertiesTokenizer.nextToken().equals(""))
      {
         System.out.println( "The nodeProperties string \"" + nodeProperties + "\" " +
                             "for the top node does not have the required structure");
         return null;
      }	

       // DGC Name    
      String dgcName = nodePropertiesTokenizer.nextToken();	
      // Accepted pairs are an empty DGC name with a nonzero index, or a non-empty name with index
      // 0; the other two pairs are rejected.
      if ( (dgcName.equals("") && (nodeIndex == 0)) ||  (!dgcName.equals("") && (nodeIndex != 0)) )
      {
         System.out.println( "The nodeProperties string \"" + nodeProperties + "\" " +
                             "for the top node does not have the required structure");
         return null;
      }	

      // expanded state
      boolean expanded = Boolean.valueOf(nodePropertiesTokenizer.nextToken()).booleanValue();
            
      // is editable
      boolean isEditable = Boolean.valueOf(nodePropertiesTokenizer.nextToken()).booleanValue();

      // The node ID passed is always empty, which the check above requires of the stored ID as
      // well. Both flags are false unless their field reads "true", ignoring case.
      pRootNode = new ICPro_TRootNode("", nodeIndex, dgcName, "", expanded, isEditable);

      return pRootNode;
   }

  /**
   * This method returns a list of all child nodes of a node {@code iNode}. 
   * A child node is returned as an instance of {@link ICPro_TNode} or one of its subtypes.
   *
   * @param iNode Node for which its children should be retrieved
   * @return list of child nodes
   */
   public ICPro_TNode[] GetChildNodes ( ICPro_TNode iNode ) 
   {
      int                nodeIndex        = 0;
      String             nodePropertiesChild = null;
      char               nodeCode          = 0;
      String             partStr           = null;
      ICPro_TNode[]      pNodes             = null;
      int                nbOfNodes         = 0;

      // The array length comes from the child count held in iNode, and each child is then fetched
      // by its position from 0 up.
      nbOfNodes = iNode.getNoChildren();
      pNodes = new ICPro_TNode[nbOfNodes];

      for (nodeIndex = 0; nodeIndex < nbOfNodes; nodeIndex++)
      {
         nodePropertiesChild =
            CCurveJni_TDgcStrategy.GetInfoOfChild ( iLibHandle.GetLibraryID(), iCurveResourceID,
                                                    iNode.getNodeID(), nodeIndex );	

         // Child strings use a different field order from the root: code, ID, index, value, ink
         // book name, DGC name, expanded, editable.
         ICPro_THandle.NodePropertiesTokenizer tokenizer = new ICPro_THandle.NodePropertiesTokenizer(nodePropertiesChild);

         // node code
         partStr = tokenizer.nextToken();
         // Only the first character of the code field is used.
         nodeCode = partStr.charAt(0);

         // node ID
         String nodeID = tokenizer.nextToken();
 
         // node index
         int index = Integer.parseInt(tokenizer.nextToken());

         // Value
         String value = tokenizer.nextToken();

         // InkBookName
         String inkBookName = tokenizer.nextToken();

         // DGC Name
         String dgcName = tokenizer.nextToken();	

         // Node state
         boolean isExpanded = Boolean.valueOf(tokenizer.nextToken()).booleanValue();
         boolean isEditable = Boolean.valueOf(tokenizer.nextToken()).booleanValue();
         	
         // A child with the top node code or an unknown code leaves its slot null, so the returned
         // array can hold null entries.
         switch ( nodeCode )
         {
            case scAngleNodeCode:
            {
               // Angle and LPI values must parse as doubles; otherwise NumberFormatException ends
               // the whole call and no array is returned.
               pNodes[nodeIndex] = new ICPro_TAngleNode(nodeID, index, dgcName, Double.parseDouble(value), isExpanded, isEditable );
               break;
            }
            case scDotNodeCode:
            {
               pNodes[nodeIndex] = new ICPro_TDotNode(nodeID, index, dgcName, value, isExpanded, isEditable );
               break;
            }
            case scLPINodeCode:
            {
               pNodes[nodeIndex] = new ICPro_TLpiNode(nodeID, index, dgcName, Double.parseDouble(value), isExpanded, isEditable );
               break;
            }
            case scInkNodeCode:
            {
               // For ink nodes the value field is the ink name, paired with the ink book field,
               // which no other node type uses.
               Cms_TInk inkIn = new Cms_TInk(false,value,inkBookName,"calibrator");
               pNodes[nodeIndex] = new ICPro_TInkNode(nodeID, index, dgcName, inkIn, isExpanded, isEditable );
               break;
            }
            case scCT_LWNodeCode:
            {
               pNodes[nodeIndex] = new ICPro_TCT_LWNode(nodeID, index, dgcName, value, isExpanded, isEditable );
               break;
            }
            default:
            {
               System.out.println( "The nodeProperties string \"" + nodePropertiesChild + "\" " +
                                   "does not have the required structure");
               break;
            }
         }
      }

      return pNodes;
   }

  /**
   * This method allows the developer to change the DGC name of a node {@code pNode}.
   * The current DGC is deleted and replaced by the new DGC.
   * For root nodes empty values are passed.
   * <p>
   * A new DGC is always defined for the given {@code pNode} and any nodes that is situated in the
   * strategy tree structure after the given {@code pNode}.
   *
   * @param pNode Node to which a new DGC is set
   * @param pdgc New DGC
   * @return result of the change, or null for node types that are not handled
   */
   public String ChangeDgcForNode( ICPro_TNode pNode, String pdgc )
     throws CCurve_TInkAlreadyExistsOnCurrentLevelException, 
            CCurve_TDotAlreadyExistsOnCurrentLevelException, 
            CCurve_TLPIAlreadyExistsOnCurrentLevelException,
          CCurve_TAngleAlreadyExistsOnCurrentLevelException
   {	
       /*
         The method is used to either set a completely new dgc or to change the existing dgc. The values
         passed depend on the node type: root node, ink node, text node or numeric node.
       */
       
        if(pNode instanceof ICPro_TRootNode)
        {
            // The instanceof checks run in this order, so a node matching several types is sent
            // with the values of the first match. A root node sends two empty values.
            return CCurveJni_TDgcStrategy.ChangeValuesOfNode
            ( 
                iLibHandle.GetLibraryID(), 
                iCurveResourceID, 
                pNode.getNodeID(),
                "",
                "",
                pdgc
            );	
        }
        else if(pNode instanceof ICPro_TInkNode)
        {
            // The node's current ink book and ink names are resent unchanged alongside the new DGC
            // name.
            return CCurveJni_TDgcStrategy.ChangeValuesOfNode
            ( 
                iLibHandle.GetLibraryID(), 
                iCurveResourceID, 
                pNode.getNodeID(),
                ((ICPro_TInkNode)pNode).getInkBook(),
                ((ICPro_TInkNode)pNode).getInk(),
                pdgc
            );	
        }
        else if(pNode instanceof ICPro_ITextNode)
        {
            // Text nodes send their text as the first value and an empty second value.
            return CCurveJni_TDgcStrategy.ChangeValuesOfNode
            ( 
                iLibHandle.GetLibraryID(), 
                iCurveResourceID, 
                pNode.getNodeID(),
                ((ICPro_ITextNode)pNode).getText(),
                "",
                pdgc
            );
        }
        else if(pNode instanceof ICPro_INumericNode)
        {
            // Numeric nodes send their value in its node string form.
            String value = ((ICPro_INumericNode)pNode).toNodeString();  
            return CCurveJni_TDgcStrategy.ChangeValuesOfNode
            (
                iLibHandle.GetLibraryID(), 
                iCurveResourceID, 
                pNode.getNodeID(),
                value,
                "",
                pdgc
            );
        }
        else
        {
        	// Any other node type leaves the strategy untouched.
        	return null;
        }        
   }

  /**
   * This method allows the developer to change the value of a node {@code pNode}.
   * The current DGC name of the node is passed along.
   * The value must be valid for the DGC type of {@code pNode}.
   *
   * @param pNode Node for which its value should be updated
   * @param pValue New value of the node
   * @return result of the change
   */
   public String ChangeValueOfNode( ICPro_TNode pNode, String pValue )
        throws CCurve_TInkAlreadyExistsOnCurrentLevelException, 
                CCurve_TDotAlreadyExistsOnCurrentLevelException, 
                CCurve_TLPIAlreadyExistsOnCurrentLevelException, 
                CCurve_TAngleAlreadyExistsOnCurrentLevelException  
   {
      // Sends an empty second value and the node's current DGC name. ChangeDgcForNode fills that
      // second slot for ink nodes, so ChangeValuesOfNode is the variant that sets both values.
      return CCurveJni_TDgcStrategy.ChangeValuesOfNode
      ( 
                iLibHandle.GetLibraryID(), 
                iCurveResourceID, 
                pNode.getNodeID(),
                pValue,
                "",
                pNode.getDgcName().getDgcName()
      );
   }

  /**
   * This method allows the developer to change the value and a second value of a node {@code pNode}.
   * <p> 
   * The value must be valid for the dgc type of {@code pNode}.
   *
   * @param pNode Node for which its value should be updated
   * @param pValue New value of the node
   * @param pInkBookName Second value of the node
   * @return result of the change
   */
   public String ChangeValuesOfNode( ICPro_TNode pNode, String pValue, String pInkBookName)
        throws CCurve_TInkAlreadyExistsOnCurrentLevelException, 
                CCurve_TDotAlreadyExistsOnCurrentLevelException, 
                CCurve_TLPIAlreadyExistsOnCurrentLevelException, 
                CCurve_TAngleAlreadyExistsOnCurrentLevelException  
   {
      // The DGC name is resent unchanged, so only the two values are replaced.
      return CCurveJni_TDgcStrategy.ChangeValuesOfNode
      ( 
                   iLibHandle.GetLibraryID(), 
                   iCurveResourceID, 
                   pNode.getNodeID(),
                   pValue,
                   pInkBookName,
                   pNode.getDgcName().getDgcName()
         );
   }
  
   public int GetCurveNodeType(String pNodeID)
   {
         return CCurveJni_TDgcStrategy.GetCurveNodeType ( iLibHandle.GetLibraryID(), iCurveResourceID, pNodeID );
   }
   /**
   * This method allows the developer to remove a node {@code pNode} from the strategy tree structure.
   *
   * @param pNode Node which should be removed
   */
   public void RemoveNode( ICPro_TNode pNode)
   	 throws CCurve_TOtherInksCannotBeDeletedYetException, 
   	       CCurve_TOtherDotshapesCannotBeDeletedYetException
   {
      // Only the stored strategy changes; node objects already read, including their child counts,
      // are not refreshed here.
      CCurveJni_TDgcStrategy.RemoveNode ( iLibHandle.GetLibraryID(), iCurveResourceID, pNode.getNodeID() );
	}

   /**
   * This method allows the developer to insert a node
   * at a particular location {@code pNode} in the existing strategy tree structure.
   * The type of the node is provided in the second argument {@code cPNodeTypeToInsert}.
   *
   * @param pNode Node at which a new node will be inserted
   * @param cPNodeTypeToInsert Node type to be inserted at the given location
   * @return result of the insertion
   */
   public String InsertNode( ICPro_TNode pNode, char cPNodeTypeToInsert) 
	   throws CCurve_TInkAlreadyExistsOnCurrentLevelException, 
            CCurve_TDotAlreadyExistsOnCurrentLevelException, 
            CCurve_TLPIAlreadyExistsOnCurrentLevelException,
		CCurve_TAngleAlreadyExistsOnCurrentLevelException
   {
    // Non-ink insertions pass empty ink book and ink names. InsertCMYKNodes uses the returned
    // string as the ID of the new node.
    return CCurveJni_TDgcStrategy.InsertNode ( iLibHandle.GetLibraryID(), iCurveResourceID, pNode.getNodeID(), cPNodeTypeToInsert, "", "");
   }

   /**
   * This method allows the developer to insert a node
   * at a particular location {@code pNode} in the existing strategy tree structure,
   * passing an ink book name {@code pInkBookName} and an ink name {@code pInkName}.
   *
   * @param pNode Node at which a new node will be inserted
   * @param cPNodeTypeToInsert Node type to be inserted at the given location
   * @param pInkBookName name of the Ink book to be inserted at the given location
   * @param pInkName name of the Ink to be inserted at the given location
   * @return result of the insertion
   */
   public String InsertNode( ICPro_TNode pNode, char cPNodeTypeToInsert, String pInkBookName, String pInkName) 
	   throws CCurve_TInkAlreadyExistsOnCurrentLevelException, 
            CCurve_TDotAlreadyExistsOnCurrentLevelException, 
            CCurve_TLPIAlreadyExistsOnCurrentLevelException,
		CCurve_TAngleAlreadyExistsOnCurrentLevelException
   {
    return CCurveJni_TDgcStrategy.InsertNode ( iLibHandle.GetLibraryID(), iCurveResourceID, pNode.getNodeID(), cPNodeTypeToInsert, pInkBookName, pInkName);
   }

   /**
    * Inserts one ink node per registered process ink, starting at pNode. Nothing is thrown to the
    * caller. If the ink list cannot be read, nothing is inserted. A failed insertion is logged,
    * and the next ink starts from the last node inserted.
    */
   public void InsertCMYKNodes( ICPro_TNode pNode)
   {
     // get registered process inks
      Vector<Cms_TInk> pInkVector = null;
      try
      {
         pInkVector = this.iInkInfo.GetListOfCMSInks(true, "process");
      }
      catch (Exception e)
      {
         e.printStackTrace();
         return;
      }

      // iterate all inks and add the CMYK curve strategy
      if (pInkVector != null)
      {

       // absolute path to the current leaf
       String lCurrentAbsoluteNodePath = pNode.getNodeID();

       for (int inkNbr = 0; inkNbr < pInkVector.size(); inkNbr++)
       {
          try
          {

             Cms_TInk aCMSInk   = pInkVector.get(inkNbr);

             // Each insertion starts from the ID returned by the previous one, not from pNode. The
             // path changes only when the call returns normally.
             lCurrentAbsoluteNodePath = CCurveJni_TDgcStrategy.InsertNode(iLibHandle.GetLibraryID(), iCurveResourceID, 
                                                                          lCurrentAbsoluteNodePath, scInkNodeCode, 
                                                                          aCMSInk.getBGInkBookName(), aCMSInk.getBGInkName());

          } 
          catch (Exception e)
          {
             e.printStackTrace();
          }
       }
      }
       
   }

  /**
   * This method allows the developer to get all node types which are allowed to
   * be inserted into the strategy at the location {@code pNode}.
   *
   * @param pNode Node at which a new node could be inserted
   * @return all valid child node types which can be inserted
   */
   public String GetAllowedNodeTypesForInsertion( ICPro_TNode pNode )
   {
      return CCurveJni_TDgcStrategy.GetAllowedNodeTypesForInsertion ( iLibHandle.GetLibraryID(), 
                                                                      iCurveResourceID, 
                                                                      pNode.getNodeID());
   }


  /**
   * This method stores the current expanded state of the node {@code pNode}.
   *
   * @param pNode Node for which the expanded state should be stored
   * @param pIsExpanded Indicates if given node is expanded (if {@code true}) or not (if {@code false})
   */
   public void SetExpandedStateOfNode( ICPro_TNode pNode, boolean pIsExpanded)
   {
     CCurveJni_TDgcStrategy.SetExpandedStateOfNode  
        ( iLibHandle.GetLibraryID(), 
              iCurveResourceID, 
          pNode.getNodeID(),
          pIsExpanded   );
   }

  /**
   * Reads the string containing the annotation information from the opened strategy.
   * 
   * @return string containing the annotation
   */
   @Override
   public String GetAnnotation( ) 
   	throws Exception
   {
      String result = CCurveJni_TDgcStrategy.GetAnnotation ( iLibHandle.GetLibraryID(), iCurveResourceID );
      // Every read also prints the annotation to standard output.
      System.out.println("Annotation: " + result);
      return result;

   }

  /**
   * Stores the string containing the annotation information in the opened strategy.
   * 
   * @param pAnnotation containing the annotation
   */
   @Override
   public void SetAnnotation(String pAnnotation)
   	throws Exception
   {
      CCurveJni_TDgcStrategy.SetAnnotation (iLibHandle.GetLibraryID(), iCurveResourceID,  pAnnotation );
   }

   /**
   * 	The NodePropertiesTokenizer is used to tokenize the node properties returned by the JNI interface functions.
   */
   private class NodePropertiesTokenizer extends java.util.StringTokenizer
   {
      private static final String scDelimiters = "\'";
      
      public NodePropertiesTokenizer(String nodePropertiesString)
      {
         // Delimiters are returned as tokens, so a quote can be told apart from the text it
         // encloses.
         super(nodePropertiesString, scDelimiters, true);
      }
      
      @Override
      public String nextToken()
      {
         // A value wrapped in single quotes comes back without them. The opening quote is skipped,
         // two quotes in a row give an empty string, and one more token is then dropped as the
         // closing quote. A token that is not a quote is returned as it stands, and a quote at the
         // end of the input is returned as the quote itself.
         String token = super.nextToken();
         if (token.equals(scDelimiters))
         {
            if (super.hasMoreTokens())
            {
               token = super.nextToken();
               if (token.equals(scDelimiters))
               {
                  token = "";
               }
               if (super.hasMoreTokens())
               {
                  super.nextToken();
               }
            }
         }
         
         return token;
      }
   }
}
