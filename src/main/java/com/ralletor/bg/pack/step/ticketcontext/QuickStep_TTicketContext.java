package com.ralletor.bg.pack.step.ticketcontext;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_ITicketContext;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.UTL_TTicketContext;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Ticket context for the quickstep task. Options are read from and written to the table returned
 * by the ticket's Parameters(). SetTicket must run before SetParam, because SetParam uses that
 * table without a null check.
 */
public class QuickStep_TTicketContext implements AT_ITicketContext 
{
// instance variables		
	private AT_TTicket iTicket= null;
	
	/**
	 * Stays null until SetTicket gets a ticket with parameters. Only GetParam guards against null.
	 */
	private Hashtable iOptions= null;
		
// methods		
	/** 
	 * Register the default options that every ticket context needs i.e. put the default
	 * values for each option under control of this context in the options' dictionary
	 */
	private void registerOptions()
		{
		// Defaults only fill keys that are absent, so values already in the ticket win. Numeric
		// defaults are Strings here, while the step2k context uses Double.
		registerOption( "Rules", new Vector());
		registerOption( "Grids", new Vector());
		registerOption( "VPlate", new String( "<VSHEETFIT/>"));
		registerOption( "HPlate", new String( "<HSHEETFIT/>"));
		registerOption( "VSheet", new String( "<VSHEETFIT/>"));
		registerOption( "HSheet", new String( "<HSHEETFIT/>"));
		registerOption( "VSheetOffset", new String( "0"));
		registerOption( "HSheetOffset", new String( "0"));
		registerOption( "VShrink", new String( "100.0"));
		registerOption( "HShrink", new String( "100.0"));
		registerOption( "Origin", new String( "TL"));
		registerOption( "VReg", new String( "VCENTER2VCENTER"));
		registerOption( "HReg", new String( "HCENTER2HCENTER"));
		registerOption( "MarkSet", new String( ""));
		registerOption( "FatPDF", new Boolean( false));
		registerOption( "SaveCCP", new Boolean( false));
		registerOption( "ScreenRegistration", new Boolean( true));
		
		return;
		} // registerOptions()

	
	private void registerOption( String aOptionName, Object aDefault)
		{
		if( aOptionName== null) return;
		
		setDefaultOption( aOptionName, aDefault);
		
		return;
		} // registerOption()

	
	/**
	 * Returns the existing value when the key is present, otherwise the result of put, which is
	 * null for a new key. A null name or default is never stored, because Hashtable rejects null
	 * values.
	 */
	private Object setDefaultOption( String aName, Object aDefault)
		{
		if( (aName== null) || (aDefault== null))
			return null;
		// an existing value is kept
		if( iOptions.containsKey( aName))
			return iOptions.get( aName); 
			
		return iOptions.put( aName, aDefault);
		} // setDefaultOption()
	
			
//	implementation of AT_ITicketContext		
	@Override
	public String TaskName()	// the server task this context belongs to
		{
		return "batchbrix.quickstep";
		}
		
	@Override
	public void SetTicket( AT_TTicket aTicket)
		{
		iTicket= aTicket;
		if( iTicket== null)
			{
			System.out.println( "An error occurred while loading ticket");
			return;
			}
		
		iOptions= iTicket.Parameters();
		// Without a parameter table no defaults are registered.
		if( iOptions==null) return;
		
		registerOptions();
		
		return;
		}
		
	/** 
		Sets a parameter in the ticket options.
		Also accepts "AsXML" with an XML String or Element as value, "InputRunList",
		"AddGrid" and "Rules".
		Returns the names and values that were set, or null if the parameter was not accepted.
		*/
	@Override
	public Hashtable SetParam( String aPar, Object aValue)
		{
		Hashtable lNamesAdded= new Hashtable( 1);
				
		// aPar must not be null.
		if( aPar.equals( "AsXML"))	
			{// value is an XML String or an Element
				
			AT_TQuickStepXMLTicketTransl lTranl= new AT_TQuickStepXMLTicketTransl( false);

			// get element or byte array
			if( aValue instanceof Element)
				lTranl.NewDocument( (Element)aValue);
			else
				{
				byte[] lXML= null;
				// A value that is neither an Element nor a String fails this cast inside the try,
				// so the call returns null.
				try{ lXML= ((String)aValue).getBytes( "UTF-8");}
				catch( Exception lErr) 	{	lErr.printStackTrace();	return null;}
		 
				lTranl.LoadXML( lXML);
				}

			// get the options dict with the translated XML
			Hashtable lOpts= lTranl.GetOptionsDict();	
			
			// put possible InputList away while adding other params
			Object lIList= iOptions.get( "InputRunList");
			
			// substitute the parameters that were parsed from the XML
			Enumeration lparslist= lOpts.keys();
			
			while( lparslist.hasMoreElements())
				{
				String lParName= (String)lparslist.nextElement();
				// Recursive call. Only accepted parameters contribute names, and a nested null
				// result is skipped.
				Hashtable lNames= SetParam( lParName, lOpts.get( lParName));
				if( lNames== null) continue;	// not recognized
	
				// collect potential new names in returned Hashtable
				Enumeration lenum1= lNames.keys();
				while( lenum1.hasMoreElements())
					{
					String lName= (String)lenum1.nextElement();
					lNamesAdded.put( lName, lNames.get( lName));
					}
				}
			if( lIList!= null)
				{
				// The stored copy is dropped first; the replay stores the list again if there are
				// still no grids.
				iOptions.remove( "InputRunList");
				SetParam( "InputRunList", lIList);	
				}

			}
		else if( aPar.equals( "InputRunList"))
			{
			// The value must be a Vector of local file name Strings. With no grids, the list is
			// only stored and the returned table is empty.
			Vector lRunList= (Vector)aValue;
			Vector lURLList= new Vector( lRunList.size());
				
			// check that there are grids yet
			Vector lGrids= (Vector)iOptions.get("Grids");
			if( (lGrids!= null) && (lGrids.size()> 0))
				{
				for( int i= 0; i< lRunList.size(); i++)
					{
					String lFileName= (String)lRunList.elementAt( i);
					BG_TURL lURL= null;
					try
						{	
						// A name that fails conversion is skipped, so later URLs move up one
						// place. With 3 names and the 2nd failing, grid 1 receives the 3rd file.
						lURL= BG_TURL.LocalToBG_TURL( lFileName);
						lURLList.addElement( lURL);
						}
					catch( Exception e) {e.printStackTrace();}
					}
				// put the file names into the grids
				for( int i= 0; (i< lGrids.size()) && (i< lURLList.size()); i++)
					{
					Hashtable lGrid= (Hashtable)lGrids.elementAt( i);
					if( lGrid== null) continue;
					lGrid.put( "FileSpec", lURLList.elementAt( i).toString());
					}
				
				// set the ticket inputs
				iTicket.SetInputs( lURLList);
				}
			else
				iOptions.put( "InputRunList", aValue);
			
			}
		else if( aPar.equals( "AddGrid"))
			{
			Hashtable lGridline= (Hashtable)aValue;
			String lFileName= ( String)lGridline.get( "FileSpec");
			// A grid line without a non-empty FileSpec rejects the whole call.
			if( (lFileName== null)||(lFileName.length()==0)) return null;
			
			Vector lGridTicket= (Vector)iOptions.get( "Grids");
			if( lGridTicket== null)
				lGridTicket= new Vector( 1);
			
			AT_TQuickStepXMLTicketTransl lTranl= new AT_TQuickStepXMLTicketTransl( false);
			Hashtable lHash= lTranl.XMLToGridline( lGridline);
			// If the translation yields null, nothing is added, but the call still returns an
			// empty table rather than null.
			if( lHash!= null)
				{
				lGridTicket.addElement( lHash);	// Vector of Hashtables
				// Needed when Grids was absent and a new Vector was created above.
				iOptions.put( "Grids", lGridTicket);
				lNamesAdded.put( "Grids", lGridTicket);
				}
			}
		else if( aPar.equals( "Rules"))
			{
			Vector lRules= (Vector)aValue;
			
			// Make rules into ActionCode
			Vector lRulesForTicket= new Vector();
			lRulesForTicket.ensureCapacity( lRules.size()+ 1);
			for( int iRule= 0; iRule < lRules.size(); iRule++)
				{
				Hashtable lRule= (Hashtable)lRules.elementAt( iRule);
				if( lRule == null) continue;
				
				Object lAct= lRule.get( "Action");
				// Every rule must carry an Action, otherwise this throws. Only Integer values are
				// converted. Rules are changed in place, so the caller's Hashtables change too.
				if( lAct.getClass().equals( Integer.class))
					{
					lRule.put( "Action", new BG_TUInt32(((Integer)lAct).intValue()));
					}
				// Rules always have the value <Active> filled
				if( lRule.get( "Active") == null)
					lRule.put("Active", new Boolean(true));

				lRulesForTicket.addElement( lRule);
				}
	
			iOptions.put( "Rules", lRulesForTicket);
			lNamesAdded.put( "Rules", lRulesForTicket);
			}	
		else if(UTL_TTicketContext.ReplaceParam( iOptions, aPar, true, aValue))
			lNamesAdded.put( aPar, aValue);
		else
			return null;
		
		// React to change of Grids: update the ticket inputs from the grids
		if(lNamesAdded != null && (aPar.equals("AddGrid") || aPar.equals("Grids")))
		{
			Vector aNewInputSpecs = new Vector();
			boolean lbWasRelative = false;
			Vector aSpecsListIn = (aValue instanceof Vector) ? (Vector)aValue : (Vector)iOptions.get("Grids");//<Hashtable>
			if (aSpecsListIn == null)
				return lNamesAdded;
			aNewInputSpecs.ensureCapacity(aSpecsListIn.size()+1);
			Object[] aSpecs = aSpecsListIn.toArray();
			for (int i = 0; i < aSpecsListIn.size(); i++)
			{
				Hashtable gridLine = (Hashtable)aSpecs[i];
				if (gridLine != null)
				{
					String url = (String)gridLine.get ("FileSpec");
					// Every grid line must have a FileSpec, otherwise this throws. A '<' marks the
					// name as unresolved.
					if(url.indexOf('<') == -1)
					{
						BG_TURL lURL= null;
						try
							{
							lURL= new BG_TURL( url);
							aNewInputSpecs.addElement(lURL);
							}
						catch( Exception e) {	e.printStackTrace();	}
					}
					else
					{
						lbWasRelative = true;
					}
				}
			}
			// Inputs are replaced only when no name was unresolved and at least one URL was built.
			// Otherwise the previous inputs stay.
			if((lbWasRelative == false) && (aNewInputSpecs.size() > 0))
				iTicket.SetInputs(aNewInputSpecs);
		}
		
		return lNamesAdded;
		}


	/** get an option, or all options translated to XML for "AsXML" */
	@Override
	public Object GetParam( String aParam)
		{
		Object lObj= null;

		if( iOptions!= null)
			{
			if( !"AsXML".equals(aParam))
				lObj= iOptions.get( aParam); // no XML option
			else
				{
				AT_TQuickStepXMLTicketTransl lTranl= new AT_TQuickStepXMLTicketTransl( false);
	
				// Same root element name as the step2k context.
				lTranl.NewDocument( "STEPPINGPARAM");	// name of new rootelement

				lTranl.LoadOptionsDict( iOptions);
				lObj= new String( lTranl.GetXML());
				}
			}

		return lObj;
		} // GetParam()
		
		
	@Override
	public String[] GetKnownParams()
		{
		// "Unit" is listed without a registered default. "Rules", "Grids", "MarkSet" and
		// "InputRunList" are handled by SetParam but are not listed.
		String[]	lParams= new String[ 15];
		
		lParams[ 0]= "VPlate";
		lParams[ 1]= "HPlate";
		lParams[ 2]= "VSheet";
		lParams[ 3]= "HSheet";
		lParams[ 4]= "VShrink";
		lParams[ 5]= "HShrink";
		lParams[ 6]= "VSheetOffset";
		lParams[ 7]= "HSheetOffset";
		lParams[ 8]= "VReg";
		lParams[ 9]= "HReg";
		lParams[ 10]= "Origin";
		lParams[ 11]= "Unit";
		lParams[ 12]= "FatPDF";
		lParams[ 13]= "SaveCCP";
		lParams[ 14]= "ScreenRegistration";
		
		return lParams;
		} // GetKnownParams()


	} // QuickStep_TTicketContext
// eof
