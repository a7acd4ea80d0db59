/*
 * Reads a JDF file and collects stripping layout data into one Hashtable. info resolves the URL to
 * a local name and parses the file. It then finds Stripping nodes, or else matching ProcessGroup
 * nodes, and passes each one to getStrippingInfo. That method merges its results into the shared
 * table under "Designs" (a BG_TList of Name/Amount Hashtables) and "PlateCFG" (plate and sheet
 * sizes in millimetres, sheet offsets and a mark set name). Each early failure returns only
 * "Error" and "Status" false, and main runs info from the command line.
 */
package com.ralletor.bg.pack.step.jdfstripping.info;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.dorviza.jdf.srv.JDF_IInfoHandler;

import java.util.Hashtable;
import java.util.Vector;

import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFElement;
import org.cip4.jdflib.core.JDFParser;
import org.cip4.jdflib.core.KElement;
import org.cip4.jdflib.core.VElement;
import org.cip4.jdflib.datatypes.JDFAttributeMap;
import org.cip4.jdflib.datatypes.JDFXYPair;
import org.cip4.jdflib.node.JDFNode;
import org.cip4.jdflib.resource.JDFStrippingParams;
import org.cip4.jdflib.resource.process.JDFBinderySignature;
import org.cip4.jdflib.resource.process.JDFMedia;

/****

  Name:        PACKSTRIPPING_TInfoHandler.java
  Purpose:     Decode jdf file info sections

  Remarks:  - get binding station info

****/

public class PACKSTRIPPING_TInfoHandler implements JDF_IInfoHandler{

private static final String sStripping = "Stripping",
							sStrippingParams = "StrippingParams",
							sBinderySignature = "BinderySignature" ,
							sBinderySignatureType = "BinderySignatureType",
							sDieLayout = "DieLayout",
							sStation = "Station",
							sStationName = "StationName",
							sStationAmount = "StationAmount";


 /**
  * Stops at the first failure: a URL that cannot give a local name, a parse that yields no
  * document, no JDF root, or no stripping nodes. "Status" is set to true only after at least one
  * stripping node has been processed.
  */
 public Hashtable info( BG_TURL jdfURL) {

    Hashtable rv = new Hashtable(2);
    JDFParser parser = new JDFParser();
    JDFDoc doc = null;
    String jdfURLStr = "";
    try{
	   	jdfURLStr = jdfURL.LocalName();
    }catch(Throwable e){
    	e.printStackTrace();
    	rv.put( "Error", new String( "Invalid JDF file specification." ) );
    	rv.put( "Status", new Boolean( false ) );
    	return rv;
   	}
    doc = parser.parseFile( jdfURLStr );
    if( doc==null ) {
    	rv.put( "Error", new String( "Invalid JDF file: parser errors." ) );
    	rv.put( "Status", new Boolean( false ) );
    	return rv;
    }
    JDFNode root = doc.getJDFRoot();
    if ( root==null ) {
    	rv.put( "Error", new String( "Invalid JDF file: JDF root does not exist." ) );
    	rv.put( "Status", new Boolean( false ) );
		return rv;
    }
    
    Vector vecstrippingnodes = searchStrippingNodes(root);
    if( vecstrippingnodes.size() <= 0 ){
    	// no Stripping nodes in jdf file
    	rv.put( "Error", new String( "JDF file contains no Stripping nodes" ) );
		rv.put( "Status", new Boolean( false ) );
		return rv;
    }
    // All nodes write into the same rv. Design entries from several nodes append to one list,
    // while PlateCFG keys written by a later node replace those from an earlier one.
    for(int i=0; i<vecstrippingnodes.size(); i++){
    	getStrippingInfo( (JDFNode)vecstrippingnodes.elementAt(i), rv );
    	rv.put( "Status", new Boolean( true ) );
    }
    return rv;
 }
 
 	/**
 	 * Stripping nodes are searched for first. ProcessGroup nodes are consulted, after filtering,
 	 * only when none are found.
 	 */
 	private Vector searchStrippingNodes(JDFNode rootNode){
 		Vector jdfstrippingnodes =  rootNode.getvJDFNode( sStripping, JDFNode.EnumActivation.Unknown , false );
 		if( jdfstrippingnodes.size() <= 0 ){
 			// search for ProcessGroup node with stripping type
 			jdfstrippingnodes =  rootNode.getvJDFNode( "ProcessGroup", JDFNode.EnumActivation.Unknown , false );
 			if( jdfstrippingnodes.size() > 0 )
 				jdfstrippingnodes = filterStrippingNodes(jdfstrippingnodes);
 		}
 	return jdfstrippingnodes;
 	}
 	
 	/**
 	 * Nodes without a Types attribute are dropped. indexOf matches "Stripping" anywhere in the
 	 * Types string, so "Imposition Stripping" qualifies. "ImpositionPreparation" must be the whole
 	 * value, ignoring case.
 	 */
 	private Vector filterStrippingNodes( Vector vec ){
 		Vector retVec = new Vector();
 		for(int i=0, size=vec.size(); i<size; i++){
 			JDFNode processnode = (JDFNode)vec.elementAt(i);
 			String types = "";
 			if( processnode.hasAttribute("Types", "", false) ){
 				types = processnode.getAttribute("Types", "", "");
 				if( types.indexOf( sStripping ) >=0 )
 					retVec.addElement( processnode );
 				else if( types.equalsIgnoreCase( "ImpositionPreparation" ) )
 					retVec.addElement( processnode );
 			}
 		}
 	return retVec;
 	}
 	 
 	/**
 	 * Existing "Designs" and "PlateCFG" entries in rv are reused, with a BG_TAnyNull value treated
 	 * as absent. Each is written back only if it is non-empty, so callers may find neither key.
 	 */
 	Hashtable getStrippingInfo(JDFNode strippingnode, Hashtable rv){
 		 	 	
		Object obj = rv.get("Designs");
		BG_TList designs = null;
		if( obj==null || obj instanceof BG_TAnyNull )
			designs = new BG_TList();
		else
			designs = (BG_TList)obj;
		
		obj = rv.get("PlateCFG");
		Hashtable platecfg = null;
		if( obj==null || obj instanceof BG_TAnyNull )
			platecfg = new Hashtable();
		else
			platecfg = (Hashtable)obj;
 		
 		VElement inputVElem = strippingnode.getResourceLinkPool().getInOutLinks( true, false, sStrippingParams, null );
 		if( inputVElem.size() > 0 ){
 			JDFStrippingParams strippingparamsroot = (JDFStrippingParams)inputVElem.elementAt(0);
 			// there should be only one argument, but ... 
 			VElement veTmp  = strippingparamsroot.getLeaves(false);
 			JDFMedia plate = null, paper = null;
 			// Media and StripMark data come only from the first leaf. Bindery signatures are read
 			// from every leaf in the loop further down.
 			JDFStrippingParams strippingparams = (JDFStrippingParams)veTmp.elementAt(0);
 			// search through Media elements under strippingparams
 			VElement veMedia = strippingparams.getChildElementVector("Media", "", new JDFAttributeMap(), true, 0, true );
 				// the last Media of MediaType Plate is our plate and the last of Paper our paper dimension
 				for(int i=0, size=veMedia.size(); i<size; i++){
 					// Later Plate or Paper media replace earlier ones, so the last of each type in
 					// the list wins.
 					JDFMedia tmedia = (JDFMedia)veMedia.elementAt(i);
 					String mediatype = tmedia.getAttribute("MediaType"); // Required
 					if ( mediatype.equals("Plate"))
 						plate = tmedia;	
 					else if ( mediatype.equals("Paper"))
 						paper = tmedia;
 				}
 			JDFXYPair dimension = null, dimension2 = null;
 			if( plate != null && plate.hasAttribute("Dimension"))
 				dimension2 = plate.getDimension();	
 			if( paper != null && paper.hasAttribute("Dimension") )
 				dimension = paper.getDimension();
 			
 			// When only one of the plate and paper dimensions exists, it is used for both.
 			if ( dimension2 == null )
 				dimension2 = dimension;
 			if ( dimension == null )
 				dimension = dimension2;
 				
 			double plateW = 0;
 			double plateH = 0;
 			if ( dimension2 != null )
 			{
	 			// Converts points to millimetres: a width of 1440 gives 1440 * 25.4 / 72 = 508.
	 			plateW = dimension2.getX() * 25.4 / 72.0;
	 			plateH = dimension2.getY() * 25.4 / 72.0;
				platecfg.put("sheetplatereg", "BL");
				platecfg.put("platew", new Double(plateW) );
				platecfg.put("plateh", new Double(plateH) );
 			}	
 			if ( dimension != null ){
	 			double sheetW = dimension.getX() * 25.4 / 72.0;
 				double sheetH = dimension.getY() * 25.4 / 72.0;
 				
 				// The sheet is clipped to the plate size. Because of the fallback above, the plate
 				// size is always set whenever a sheet dimension exists.
 				if ( sheetW > plateW )
 					sheetW = plateW;
 				if ( sheetH > plateH )
 					sheetH = plateH;
	 			
	 			platecfg.put("sheetw", new Double(sheetW) );
	 			platecfg.put("sheeth", new Double(sheetH) );
				
				// Centres the sheet on the plate. For a 508 x 400 plate and a 400 x 300 sheet, dx
				// = 254 - 200 = 54 and dy = 200 - 150 = 50.
				double dx = plateW/2 - sheetW/2, dy =  plateH/2 - sheetH/2;
				// so sheet center is on center of plate
				platecfg.put("sheetoffsx", new Double(dx) );
				platecfg.put("sheetoffsy", new Double(dy) );
 			}
	 			
 			
 			//
 			// get (first) stripmark name
 			//
 			VElement veStripMark = strippingparams.getChildElementVector("StripMark", "", new JDFAttributeMap(), true, 0, true );
			// Only the first StripMark is read, and "markset" is set only when its MarkName is
			// non-empty.
			if( veStripMark.size() > 0 ){
				JDFElement stripmark = (JDFElement) veStripMark.elementAt(0);
				String strstripmarkname = stripmark.getAttribute("MarkName");
				if( strstripmarkname != null && !strstripmarkname.equals("") ){
					platecfg.put("markset", strstripmarkname);
				}
			}

 			
 			
 			// A Die signature adds one design per Station in its DieLayout. A Grid signature adds
 			// a single design whose amount comes from NumberUp. Any other type adds nothing.
 			for(int i=0, size=veTmp.size(); i<size; i++){
 				strippingparams = (JDFStrippingParams)veTmp.elementAt(i);
 				JDFBinderySignature binderysig = strippingparams.getBinderySignature();
 			 			
	 			String bsigttype = binderysig.getAttribute( "BinderySignatureType" ,"" ,"");
	 			if( bsigttype.equals("Die") ){
	 				// station layout
	 				KElement neDL = binderysig.getElement( "DieLayout", "", 0);
	 				// Station name and amount are stored as strings as read, with "" standing for
	 				// a missing attribute.
	 				int cStations =  neDL.numChildElements( "Station", "");
	 				for ( int i1 = 0; i1 < cStations; i1++) {
		 				JDFElement elStation = (JDFElement)neDL.getElement( "Station", "", i1);
		 				
		   				String stName = elStation.getAttribute( "StationName" ,"" ,"");
		   				String stAmount = elStation.getAttribute( "StationAmount" ,"" ,"");
		 					   				
		   				Hashtable design = new Hashtable(2);
						design.put("Name", stName);
						design.put("Amount", stAmount);
						designs.addElement(design);
	 				}
	 			}
	 			else if( bsigttype.equals("Grid") ){
	 				String binderySignatureName = strippingparams.getAttribute( "BinderySignatureName" );
					// The fallback name uses the leaf index, so the first leaf becomes
					// "GridStation0".
					if( binderySignatureName == null || binderySignatureName.compareTo("") == 0 )
						binderySignatureName = "GridStation" + i;
					int amnt = 0;
					String numberup = binderysig.getAttribute( "NumberUp" );
					if( numberup != null && numberup.compareTo("") != 0 ){
						// NumberUp is read as two integers separated by a space. For "4 2", x = 4
						// and y = 2, giving an amount of 8.
						String arrow = numberup.trim();
						int idx = arrow.indexOf(" ");
						String strx = arrow.substring( 0,idx);
						String stry = arrow.substring( idx+1).trim();
						int x = Integer.parseInt( strx );
						int y = Integer.parseInt( stry );
						amnt = x * y;
					}	
	
					Hashtable design = new Hashtable(2);
					design.put("Name", binderySignatureName);
					// The amount is stored as a string and stays "0" when NumberUp is absent or
					// empty.
					design.put("Amount", Integer.toString(amnt) );
					designs.addElement(design);
				}
 			}
 		}  	
		if( !designs.isEmpty() )
			rv.put("Designs", designs);
		if( !platecfg.isEmpty() )
			rv.put("PlateCFG", platecfg);
		
 	return rv;
 	}

 /**
 * For test execution only
 * @param args
 */
 public static void main(String[] args) {

	// Takes exactly one argument, the JDF file URL, and prints the resulting table. With any other
	// argument count it prints only a usage line.
	PACKSTRIPPING_TInfoHandler ih = new  PACKSTRIPPING_TInfoHandler();
	String JDFFile = null;
	try {

		if ( args.length == 1){
			JDFFile = args[0];
			Hashtable dat = ih.info(new BG_TURL(JDFFile) );
			System.out.println(dat);
		}
		else{
			System.out.println("usage: par 1 = URL of JDF file");
		}
	}
	catch ( Exception e ) {
		e.printStackTrace();
	}
}

}
