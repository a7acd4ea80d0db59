package com.ralletor.bg.pack.tools.linkedge.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ticket.AT_ITicketContext;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.UTL_TTicketContext;

import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;

/**
 * Class to manage the ticket options for the LinkEdge task.<br>
 * Wherever possible default values are set (to avoid null options). 
 */
public class LinkEdge_TTicketContext implements AT_ITicketContext 
{
    /** Engine options in ticket. */
	private Hashtable iOptions = null;

	/**
	 * Register options for this context. The options stay in their current user
	 * values.<br> If a option is not yet set, -- i.e. not in <code>iOptions</code> 
	 * -- a default value is
	 * set in <code>iOptions</code>.
	 */
	private void registerOptions() 
	{
		// Defaults only fill keys that are missing, so values the user already set are kept.
		// Options with no entry here, such as sUnPackLoc, stay absent until set.
		registerOption(LinkEdge_IOptionNames.sIncFonts, new Boolean(true));
		registerOption(LinkEdge_IOptionNames.sPAF,      new Boolean(true));
		registerOption(LinkEdge_IOptionNames.sXML,      new Boolean(false));
		registerOption(LinkEdge_IOptionNames.sXMLXMP,   new Boolean(true));
		registerOption(LinkEdge_IOptionNames.sXMLMetric,new BG_TUInt32(1L));
		registerOption(LinkEdge_IOptionNames.sPassWord,      new Boolean(false));
		registerOption(LinkEdge_IOptionNames.sPassWordString,new String(""));

		registerOption(LinkEdge_IOptionNames.sJPEGNumberOfRows,      new BG_TUInt32(0L));
		registerOption(LinkEdge_IOptionNames.sJPEGNumberOfCols,      new BG_TUInt32(0L));
		registerOption(LinkEdge_IOptionNames.sJPEGResolution,         new Double(72.0));
		registerOption(LinkEdge_IOptionNames.sJPEGResolutionFixed,    new Boolean(true));
		registerOption(LinkEdge_IOptionNames.sJPEG,                   new Boolean(false));
		registerOption(LinkEdge_IOptionNames.sJPEGCompression,        new Double(1.00));
		registerOption(LinkEdge_IOptionNames.sJPEGAntiAlias,          new BG_TUInt32(0L));
		registerOption(LinkEdge_IOptionNames.sJPEGAccountForMargins,  new Boolean(true));
		registerOption(LinkEdge_IOptionNames.sJPEGPageRange,          new String("*"));
		registerOption(LinkEdge_IOptionNames.sJPEGLimitNumberOfCols,  new BG_TUInt32(0L));
		registerOption(LinkEdge_IOptionNames.sJPEGLimitNumberOfRows,  new BG_TUInt32(0L));
		registerOption(LinkEdge_IOptionNames.sJPEGLimitHeight,        new Boolean(false));
		registerOption(LinkEdge_IOptionNames.sJPEGLimitWidth,         new Boolean(false));
	}

	private void registerOption(String aName, Object defaultValue) 
	{
        if (aName == null)
        	return;

		setDefaultOption(aName, defaultValue);
	}

    private Object setDefaultOption(String aName, Object defaultValue) 
    {
		// Does nothing while no options table is attached, so defaults are applied only once
		// SetTicket or SetParams supplies one.
		if (aName == null || defaultValue == null ||
		        iOptions == null)
				return null;

		// An existing value wins even when its type differs from the default's type.
		if (iOptions.containsKey(aName))
			return iOptions.get(aName);

		// The key is absent here, so put returns null. The result is null on a fresh insert and
		// the existing value otherwise.
		return iOptions.put(aName, defaultValue);
	}

	/**
	 * Name of this ticket: <code>LINKEDGETASK</code> (all caps).
	 */
	public String TaskName() 
	{
		return "LINKEDGETASK";
	}

	/**
	 * Loads the options of a ticket into this context. If the ticket has no
	 * options nothing is registered.<br>
	 * If this context is already set to a ticket, the new
	 * ticket will replace the old ticket and its options.
	 * @param aTicket ticket to be loadded for current context 
	 */
	public void SetTicket(AT_TTicket aTicket) 
	{
		// Defaults are added into whatever table Parameters() returns. A null table leaves the
		// context without options, and SetParam then returns null.
		iOptions = aTicket.Parameters();
		if (iOptions == null)
		    return;
		registerOptions();
	}


	/**
	 * Sets the options of this context directly.
	 * @param aTicket <code>Hashtable</code> to set as options for current context.<br> 
	 */
	public void SetParams(Hashtable aTicket)
	{
		// The caller's own Hashtable is kept and filled with defaults, so later changes through
		// SetParam appear in it.
		iOptions = aTicket;

		if (iOptions == null)
		    return;

		registerOptions();
	}

	/**
	 * Sets a context parameter.
	 * <br/>
	 * NOTE: there is a special, so called pseudo-parameter with name
	 * &quot;AsXML&quot;. The <code>Object</code> is
	 * either a <code>String</code> object containing an XML fragment or a
	 * <code>org.w3c.dom.Element</code> object; the options found in it are
	 * set in this context.<br>
	 * All modifications are done on the current <code>Hashtable</code>.
	 * 
	 * @param aName of the parameter to be set. 
	 * @param aValue The <code>Object</code> containing the parameter or an
	 *        XML DOM <code>Element</code> with such an object.  
	 * @return <code>Hashtable</code> with NVPs for each parameter modified or
	 * added in the context.<br>  
	 * <code>null</code> is returned if one or more errors occur.
	 * 
	 */
	public Hashtable SetParam(String aName, Object aValue)
	{
		Hashtable lNewTicket = new Hashtable(1);
		
		// Fails before any change when no table is attached. A null aName throws
		// NullPointerException on the next line.
		if (iOptions == null)
				return null;

		// Every option found in the XML is applied through a nested SetParam, so the constraint
		// rules below also apply to each of them.
		if (aName.equals("AsXML")) //This is a special parameter that loads the ticket from an XML string or element
		{
			AT_TLinkEdgeXMLTicketTransl lXMLTicketTransl = new AT_TLinkEdgeXMLTicketTransl(false);

			if (aValue instanceof Element)
			{
				lXMLTicketTransl.NewDocument((Element)aValue);
			}
			else //String object with XML text
			{
				byte[] lXVF;

				try
				{
					// A value that is neither an Element nor a String throws ClassCastException
					// here.
					lXVF = ((String)aValue).getBytes("UTF-8");
				}
				catch (Exception x)
				{
					x.printStackTrace();
					return null;
				}
				lXMLTicketTransl.LoadXML(lXVF);
			}

			Hashtable lDict = lXMLTicketTransl.GetOptionsDict();

			Enumeration lEnum = lDict.keys();

			while (lEnum.hasMoreElements())
			{
				Object lNVP;
				String lKey = (String)lEnum.nextElement();
				Object lVal = lDict.get(lKey);

				lNVP = SetParam(lKey, lVal);

				if (lNVP == null)
					;

				lNewTicket.put(lKey, lVal);
			}

			return lNewTicket;
		}

		// handle user interaction constraints
		if (aName.equals(LinkEdge_IOptionNames.sPassWordString))
		{
			// Setting the password text always switches password use on, even when the text is
			// empty.
			iOptions.put(LinkEdge_IOptionNames.sPassWord, new Boolean(true));
		}

		// handle interaction between XMP and XML
		if (aName.equals(LinkEdge_IOptionNames.sXMLXMP)) 
		{
			// Turning XMP on forces XML on, but turning it off leaves XML unchanged. The value
			// must be a non-null Boolean.
			if ( ((Boolean) aValue).booleanValue())
				iOptions.put(LinkEdge_IOptionNames.sXML, new Boolean(true));
		}

		// handle interaction between resolution and rows/cols
		if (aName.equals(LinkEdge_IOptionNames.sJPEGResolution)) 
		{
			 // Whichever of resolution or rows/cols was set last decides what LoadOptionsDict
			 // writes. The flag is changed before the value is stored, so it stays changed even
			 // when ReplaceParam fails.
			 iOptions.put(LinkEdge_IOptionNames.sJPEGResolutionFixed, new Boolean(true));
		} 
		else if (aName.equals(LinkEdge_IOptionNames.sJPEGNumberOfCols) ||
								 aName.equals(LinkEdge_IOptionNames.sJPEGNumberOfRows)) 
		{
			 iOptions.put(LinkEdge_IOptionNames.sJPEGResolutionFixed, new Boolean(false));
		}


		// store the parameter itself
		if (! UTL_TTicketContext.ReplaceParam(iOptions, aName, true, aValue)) 
			return null;

		lNewTicket.put(aName, aValue);

		return lNewTicket;
	}

	/**
	 * Gets a generic parameter.
	 * <p> 
	 * NOTE: there is a special, so called pseudo-parameter with name
	 * &quot;AsXML&quot;. For this parameter a <code>String</code>
	 * object containing the XML fragment matching the context settings is
	 * returned. The XML document name is <code>LinkEdgePARAM</code>.
	 * 
	 * @param aName of the parameter to be retrived.
	 * 
	 * @return <code>Object</code> with retrived parameter or
	 *         <code>null</code> if no parameter is found (i.e.parameter
	 *         does not exists).
	 */
	public Object GetParam(String aName) 
	{
		Object lDict = null;

		if (iOptions != null) 
		{
			// Any name except "AsXML" is a plain lookup that returns null when the option is
			// absent.
			if (! "AsXML".equals(aName)) 
				lDict = iOptions.get(aName);
			else 
			{
				AT_TLinkEdgeXMLTicketTransl lXMLTicketTransl = 
								new AT_TLinkEdgeXMLTicketTransl(false);

				lXMLTicketTransl.NewDocument("LinkEdgePARAM");
				lXMLTicketTransl.LoadOptionsDict(iOptions);
				lDict = new String(lXMLTicketTransl.GetXML());
			}     
		}
		return lDict;
	}

	/**
	 * Get a <code>String</code> array with constant value of names for all 
	 * options handled by the current context.
	 * <p>
	 * NOTE: there is a special, so called pseudo-parameter with name
	 * &quot;AsXML&quot;. This &quot;AsXML&quot; parameter <b>is not
	 * returned</b> by current method.
	 * 
	 * @return <code>String []</code> containing names of all parameters
	 *         handled in the current context. A parameter with Name
	 *         &quot;AsXML&quot; is not encluded in this list !
	 */
	public String[] GetKnownParams() 
	{
		// The array size must equal the number of entries below, so it has to grow when a name is
		// added.
		String [] lParams = new String [12];

		lParams[0] = LinkEdge_IOptionNames.sIncFonts;
		lParams[1] = LinkEdge_IOptionNames.sPAF;
		lParams[2] = LinkEdge_IOptionNames.sXML;
		lParams[3] = LinkEdge_IOptionNames.sXMLMetric;
		lParams[4] = LinkEdge_IOptionNames.sPassWordString;
		lParams[5] = LinkEdge_IOptionNames.sJPEG;
		lParams[6] = LinkEdge_IOptionNames.sJPEGNumberOfRows;
		lParams[7] = LinkEdge_IOptionNames.sJPEGNumberOfCols;
		lParams[8] = LinkEdge_IOptionNames.sJPEGResolution;
		lParams[9] = LinkEdge_IOptionNames.sJPEGCompression;
		lParams[10] = LinkEdge_IOptionNames.sJPEGAntiAlias;
		lParams[11] = LinkEdge_IOptionNames.sJPEGAccountForMargins;


		return lParams;
	}
}
