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
Ticket context for the step and repeat task.
Holds the options of the ticket and translates from and to XML.
*/
public class STEP2K_TTicketContext implements AT_ITicketContext
{
// instance variables		
	private AT_TTicket iTicket= null;
	
	/**
	 * Stays null until SetTicket gets a ticket with parameters. SetParam uses it without a check.
	 */
	private Hashtable iOptions= null;
		
// methods		
	/** 
	 * Register the default options that every ticket context needs i.e. put the default
	 * values for each option under control of this context in the options' dictionary
	 */
	private void registerOptions()
		{
		registerOption( "StepAndRepeat", new Boolean( true));
		registerOption( "SRRemoveTemplates", new Boolean( true));
		registerOption( "SRRemoveInkFromNormalObjects", new Boolean( true));
		registerOption( "SRTemplates", new Vector( 0));
		registerOption( "SRSubstitutedFileName", new Vector( 0));
		registerOption( "SRSubstitutedOutputName", new Vector( 0));
		registerOption( "SRMarkSet", new String( ""));
		// Numeric defaults are BG_TUInt32 or Double, and later ReplaceParam calls find that stored
		// type. The values are kept as they stand.
		registerOption( "SRStatusWhenBordersNotFit", new BG_TUInt32( 1L));
		registerOption( "_SRInputfileNameForTemplate", new String( ""));
		registerOption( "_SRSortTemplates", new Boolean( true));
		registerOption( "TuneOptions", new String( "TRN"));
		registerOption( "FitPlate", new Boolean( true));
		registerOption( "VPlate", new Double( 812.8));
		registerOption( "HPlate", new Double( 1066.8));
		registerOption( "VSheetOffset", new Double( 0.0));
		registerOption( "HSheetOffset", new Double( 0.0));
		registerOption( "VShrink", new Double( 100.0));
		registerOption( "HShrink", new Double( 100.0));
		registerOption( "VReg", new String( "VCENTER2VCENTER"));	// saved as is
		registerOption( "HReg", new String( "HCENTER2HCENTER"));	// saved as is
		registerOption( "Origin", new String( "TL"));
		registerOption( "SaveCCP", new Boolean( false));
		
		return;
		} // registerOptions()

	
	private void registerOption( String aOptionName, Object aDefault)
		{
		if( aOptionName== null) return;
		
		setDefaultOption( aOptionName, aDefault);
		
		return;
		} // registerOption()

	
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
		return "batchbrix.step2k";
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
		if( iOptions==null) return;
		
		registerOptions();
		
		return;
		}
		
	/** 
		Sets a parameter in the ticket options.
		Also accepts "AsXML" with an XML String or Element as value, "InputRunList"
		and "_SRInputfileNameForTemplate".
		Returns the names and values that were set, or null if the parameter was not accepted.
		*/
	@Override
	public Hashtable SetParam( String aPar, Object aValue)
		{
		// aPar must not be null.
		Hashtable lNamesAdded= new Hashtable( 1);
		
		if( aPar.equals( "AsXML"))	
			{// value is an XML String or an Element
				
			AT_TSTEP2KXMLTicketTransl lTranl= new AT_TSTEP2KXMLTicketTransl( false);

			// get element or byte array
			if( aValue instanceof Element)
				{
				// An Element value is also dumped to standard output. Any failure of the dump is
				// ignored.
				lTranl.NewDocument( (Element)aValue);
				try
					{
					byte[] b= lTranl.GetXML();
					System.out.println( "XML dump=");
					System.out.write( b);
					System.out.flush();
					}
				catch( Exception x){}
				}
			else
				{
				byte[] lXML= null;
				// A value that is neither an Element nor a String fails this cast inside the try,
				// so the call returns null.
				try{ lXML= ((String)aValue).getBytes( "UTF-8");}
				catch( Exception lErr) 	{	lErr.printStackTrace();	return null;}
		 
				lTranl.LoadXML( lXML);
				}

			// put possible InputList away while adding other params
			Object lIList= iOptions.get( "InputRunList");

			// get the options dict with the translated XML
			Hashtable lOpts= lTranl.GetOptionsDict();	
			
			// substitute the parameters that were parsed from the XML
			Enumeration lparslist= lOpts.keys();
						
			while( lparslist.hasMoreElements())
				{
				String lParName= (String)lparslist.nextElement();
				Object lParVal= lOpts.get( lParName);
				// The result is ignored, and the returned value is the parsed one, not any
				// converted form.
				SetParam( lParName, lParVal);
				
				// every parsed parameter is returned, whether accepted or not
				lNamesAdded.put( lParName, lParVal);
				}

			// restore possible InputList
			if( lIList!= null)
				{
				// The replay splits the names if a template file name is set. The remove then
				// drops any stored copy.
				SetParam( "InputRunList", lIList);	
				iOptions.remove( "InputRunList");
				}
			}
		else if( aPar.equals( "InputRunList"))
			{	// split the input names into SRSubstitutedOutputName (directories)
				// and SRSubstitutedFileName (file names)
			Object lObj= iOptions.get( "_SRInputfileNameForTemplate");
			// registerOptions stores a default for this key, so the list is only set aside when
			// the key is absent.
			if( lObj== null)
				iOptions.put( "InputRunList", aValue);
				// save the input list for later
			else
				{
				Vector lRunList= (Vector)aValue;
				Vector lSubstitutedName= new Vector( lRunList.size());
				Vector lSRDirname= new Vector( lRunList.size());
				// setSize fills both Vectors with nulls so that setElementAt works by index. The
				// directory entry stays null for smart names and failed conversions.
				lSubstitutedName.setSize( lRunList.size());
				lSRDirname.setSize( lRunList.size());
				
				for( int i= 0; i< lRunList.size(); i++)
					{
					String lFileName= (String)lRunList.elementAt( i);
					
					BG_TURL lURL= null;
							
					// A name containing '[' is passed through SmartNamesFromXML and gets no
					// directory. That entry later counts as unresolved, so the inputs are not
					// updated.
					if( lFileName.indexOf( '[', 0)>= 0)
						{	// smart names from XML
						AT_TSTEP2KXMLTicketTransl lTrans= new AT_TSTEP2KXMLTicketTransl( false);
						lFileName= lTrans.SmartNamesFromXML( lFileName);
						}
					else
						{	// split a local file name into parent directory and file name
						try
							{	
							BG_TURL lFullURL= BG_TURL.LocalToBG_TURL( lFileName);
							lURL= lFullURL.Parent();
							lFileName= lFullURL.FileName();
							}
						catch( Exception e) {e.printStackTrace();}
						}

					if( lURL!= null)
						lSRDirname.setElementAt( lURL, i);
					
					lSubstitutedName.setElementAt( lFileName, i);
					}

				iOptions.put( "SRSubstitutedOutputName", lSRDirname);
				iOptions.put( "SRSubstitutedFileName", lSubstitutedName);
				lNamesAdded.put( "SRSubstitutedOutputName", lSRDirname); 	
				lNamesAdded.put( "SRSubstitutedFileName", lSubstitutedName);
				}
			}
		else if( aPar.equals( "_SRInputfileNameForTemplate")
			&&	(		(aValue instanceof String)
				||		(aValue instanceof BG_TURL))) 
			{
			iOptions.put( aPar, aValue);
			lNamesAdded.put( aPar, aValue);
			}
		else if(UTL_TTicketContext.ReplaceParam( iOptions, aPar, true, aValue))
			// convert datatype to datatype in template
			lNamesAdded.put( aPar, aValue);
		else
			return null;

		// React to change of SRSubstitution
		if(	 (lNamesAdded != null)
		&& (aPar.equals("SRSubstitutedFileName")
		||  aPar.equals("SRSubstitutedOutputName")
		|| aPar.equals("InputRunList")))
			{//Update the ticket inputs, but not when there are unresolved relative names
			Vector aNewInputSpecs = new Vector();
			boolean lbWasRelative = false;
			// Both Vectors must exist. File entries beyond the end of the directory list
			// have no directory.
			Vector aSubstitutedFileName = (Vector)iOptions.get("SRSubstitutedFileName");
			Vector aSubstitutedOutputName = (Vector)iOptions.get("SRSubstitutedOutputName");

			aNewInputSpecs.ensureCapacity(aSubstitutedFileName.size()+1);
			Object[] aSpecs = aSubstitutedFileName.toArray();
			for (int i = 0; i < aSubstitutedFileName.size(); i++)
				{
				String aSpecUrlString = (String)aSpecs[i];
				Object lDirObj = (i < aSubstitutedOutputName.size()) ? aSubstitutedOutputName.elementAt(i) : null;
				String lDirUrlString;
				if (lDirObj instanceof BG_TURL)
					lDirUrlString = lDirObj.toString();
				else
					lDirUrlString = (String)lDirObj;
				if (aSpecUrlString != null)
					{
					// For example "dir" and "a.pdf" give "dir/a.pdf". A '<' or a missing directory
					// marks the entry unresolved, and one such entry keeps the old inputs. Null
					// file entries are skipped without blocking.
					if((aSpecUrlString.indexOf('<') == -1) && (lDirUrlString != null))
						{	// create url from directory and file name
						BG_TURL lURL= null;
						try
							{	
							lURL= new BG_TURL( lDirUrlString.toString() + "/" + aSpecUrlString);
							aNewInputSpecs.addElement(lURL);
							}
						catch( Exception e) {	e.printStackTrace();	}
						}						
					else
						{	lbWasRelative =true;	}
					}
				}
			if((lbWasRelative == false)
			&& (aNewInputSpecs.size() > 0))
				iTicket.SetInputs(aNewInputSpecs);
			}

		// When the template input is a .CF2 or .MFG file, SRRemoveTemplates is turned off
		if((lNamesAdded != null) && 
			aPar.equals("_SRInputfileNameForTemplate")
				)
			{
				Object lParVal= iOptions.get( "_SRInputfileNameForTemplate");
				// Only BG_TURL values are checked, so a String template name never changes
				// SRRemoveTemplates.
				if(lParVal instanceof BG_TURL)
				try
				{
				BG_TURL lURL2= (BG_TURL) lParVal;
				String lExt= ((BG_TURL)lParVal).Extension();
				boolean lbPDF= lExt.equalsIgnoreCase( ".CF2");
				boolean lbEPS= lExt.equalsIgnoreCase( ".MFG");
				// The comparison ignores case and includes the dot: 1 for .MFG, 2 for .CF2, else
				// 0. Only a value above 0 matters.
				int lnNonPDF= (lbEPS ? 1		
								: lbPDF ? 2: 0);
				if( lnNonPDF > 0)
				if(UTL_TTicketContext.ReplaceParam( iOptions, "SRRemoveTemplates", true, new Boolean( false)))
					{
					lNamesAdded.put( "SRRemoveTemplates", new Boolean( false));
					}
				}
				catch( Exception lErr) {}	// ignored
			}
		
		return lNamesAdded;
		} // SetParam()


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
				AT_TSTEP2KXMLTicketTransl lTranl= new AT_TSTEP2KXMLTicketTransl( false);
	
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
		// "AddMapping" has no own branch in SetParam, so it goes through ReplaceParam.
		String[]	lParams= new String[ 16];
		
		lParams[ 0]= "VPlate";
		lParams[ 1]= "HPlate";
		lParams[ 2]= "VSheet";
		lParams[ 3]= "HSheet";
		lParams[ 4]= "VSheetOffset";
		lParams[ 5]= "HSheetOffset";
		lParams[ 6]= "VReg";
		lParams[ 7]= "HReg";
		lParams[ 8]= "VShrink";
		lParams[ 9]= "HShrink";
		lParams[ 10]= "Origin";
		lParams[ 11]= "Unit";
		
		lParams[ 12]= "_SRInputfileNameForTemplate";

		lParams[ 13]= "SRMarkSet";
		lParams[ 14]= "SRStatusWhenBordersNotFit";
		lParams[ 15]= "AddMapping";

				
		return lParams;
		} // GetKnownParams()


	} // STEP2K_TTicketContext
// eof
