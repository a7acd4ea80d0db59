package com.ralletor.bg.core.server.notify.server;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_TPrintfFormat;
import com.dorviza.utl.xmp.XMPXPathHandler;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The XMPHandler takes care of XMP related functionality in the ntf.server context
 * Note that those functionalities are specific to this package and not offered by the UTL XMPXPathHandler to all xpath needs
 * function resolveXPath takes a single string argument containing pieces 1name=value separated by &@& where: 
 * 		name: url          => value is file url of the image we are analyzing
 * 		name: xpath        => value is the xpath  we want to apply/find
 *      name: elemnam			=> if an xpath is not specified, this field gives the name of the element or attribute we look for.
 *      name: attrnam			=> this field gives the name of the attribute that is the suffix of the xpath to retrieve. if not using an attribute leave empty
 *      name: format => optional, argument of the sprintf function
 *      name: separator => optional, string separator for multiple values
 *      name: debug => optional, currently ignored
 *      name: nsa => optional, "1" to use the NSA handler
 *      name: extracttext => by default, the command will try to isolate the text that is enclosed in the respective node(s). if not true, the 
 *      						method will not try to remove the <*></*> that encloses the different results
 */
class NTF_TXMPHandler
{
    private static Logger sLogger = Logger.getLogger("com.ralletor.bg.core.server.notify.NTF_TXMPHandler");
    
    private XMPXPathHandler iXMPXPathHandler;
    private XMPXPathHandler iXMPXPathHandlerNSA;
    private static int sCacheSize = 5;
    
    private static String sJSFmt = "%js";
    private NumberFormat iNumberFormat;
    
    private static String sXPathUnresolved = null;
    private static String sXMPXPathUnresolved = null;
    private static boolean sReturnUnresolvedOnException = true;
    
    
    static {
        sCacheSize = Integer.getInteger("ntf.xmp.cache", 5).intValue();
        sXPathUnresolved = System.getProperty("xml.xpath.unresolved");
        if("null".equals(sXPathUnresolved))
            sXPathUnresolved = null;
        sXMPXPathUnresolved = System.getProperty("xmp.xpath.unresolved");
        if("null".equals(sXMPXPathUnresolved))
            sXMPXPathUnresolved = null;
        sReturnUnresolvedOnException = "1".equals(System.getProperty("xpath.unresolved.onexc", "1"));
       }
    
    NTF_TXMPHandler()
    {
        iXMPXPathHandler = new XMPXPathHandler(sCacheSize, false);
        iXMPXPathHandlerNSA = new XMPXPathHandler(sCacheSize, true);
        iNumberFormat = NumberFormat.getInstance();
        iNumberFormat.setGroupingUsed(false);
     }
    
    /**
     * Convenience method
     * @param inData the explicit url of the file of interest
     * @param inXPath the XPath
     * @return the resolution
     * @throws Exception
     */
    String ResolveXPath(BG_TURL inData, String inXPath) throws Exception
    {
        return DoResolveXPath(inData, inXPath, true);
    }
    
    /**
     * Convenience method
     * @param inData the explicit url of the file of interest
     * @param inXPath the XPath
     * @return the resolution
     * @throws Exception
     */
    String ResolveXPathXML(BG_TURL inData, String inXPath) throws Exception
    {
        return DoResolveXPath(inData, inXPath, false);
    }
 
    private String DoResolveXPath(BG_TURL inData, String inXPath, boolean inAsString) throws Exception
    {
        File lFile = new File(inData.LocalName());
        String lResolved =  iXMPXPathHandlerNSA.ResolveAsString(lFile, inXPath, inAsString);
        iXMPXPathHandlerNSA.Clear(lFile);
        return (lResolved);
    }

    String ResolveXPath(String inArgument) throws Exception
    {
        return DoResolveXPath(inArgument, true);
    }
    
    String ResolveXPathXML(String inArgument) throws Exception
    {
        return DoResolveXPath(inArgument, false);
    }

    private String DoResolveXPath(String inArgument, boolean inAsString) throws Exception
    {
        String lResult = null;
        
        // parse the argument
        String[] lArgs = ParseArg(inArgument);
        
        String lXPath = null;
        String lElmNam = null;
        String lAttrNam = null;
        String lFmt = null;
        String lSeparator = "";
        boolean lExtactText = true;
        boolean lNSA = false;
        int lXIC = 0;
        
        String lUrl = null;
        
        // separate fields
        for(int i = 0; i < lArgs.length; i+=2)
        {
            if (lArgs[i].equals("url")) 
                lUrl = lArgs[i+1];
            else if(lArgs[i].equals("xpath"))
            {
                lXPath = lArgs[i+1];
            }
            else if(lArgs[i].equals("format"))
                lFmt = lArgs[i+1];
            else if(lArgs[i].equals("elemnam"))
                lElmNam = lArgs[i+1];
            else if(lArgs[i].equals("attrnam"))
                lAttrNam = lArgs[i+1];
            else if(lArgs[i].equals("separator"))
                lSeparator = lArgs[i+1];
            else if(lArgs[i].equals("debug"))
            {
                boolean lDebug = lArgs[i+1].equals("1");
            }
            else if (lArgs[i].equals("nsa"))
            {
                lNSA = "1".equals(lArgs[i+1]);
                //an explicit nsa overrides the one implied by extracttext
                lXIC = 2;
            }
            else if(lArgs[i].equals("extracttext"))
            {
                lExtactText = lArgs[i+1].equals("1");
                if(!lExtactText)
                    lXIC = 1;
            }
        }
        if (lXIC == 1)
            lNSA = true;
        
        // we look if we need to construct the xpath from the simplified conf
        if (lXPath == null || lXPath.length() <= 0) 
        {
            lXPath = ConstructXPathForElmAttr(lElmNam, lAttrNam);
            if (lXPath == null || lXPath.length() <= 0) 
                return lResult;
        }
        // resolve path and file
        
        File lFile = new File(BG_TURL.FromString2(lUrl).LocalName());//convert the url to a local file path
        if ("clear".equals(lXPath))
        {
            sLogger.debug("Unprepare for " + lFile);
            iXMPXPathHandler.Clear(lFile);
            iXMPXPathHandlerNSA.Clear(lFile);
        }
        else
        {
        	// try to resolve with file from cache
        XMPXPathHandler lHndlr = lNSA ? iXMPXPathHandlerNSA : iXMPXPathHandler;
        try
        {
	        if (lExtactText)
	        {
	            lResult = lHndlr.ResolveAsString(lFile, lXPath, inAsString);
	            if (lFmt != null && lFmt.length() > 0 && lResult != null)
	                lResult = DoFormat(lFmt, lResult);
	        }
	        else
	        {
	            lResult = lHndlr.ResolveAsXml(lFile, lXPath, lSeparator, inAsString);	        	
	        }
        }
        catch(Exception e) {
        	if(sReturnUnresolvedOnException)
        		lResult = null;
        	else
        		throw e;
        }
        }
        
        if(lResult == null) {
        	if(inAsString)
        		lResult = sXMPXPathUnresolved;
        	else
        		lResult = sXPathUnresolved;
        }
        return lResult;
    }

    Vector FetchXMP(BG_TURL inData) throws Exception
    {
        File lFile = new File(inData.LocalName());
        String[] lXMPs = iXMPXPathHandlerNSA.GetXMPBlocks(lFile);
        Vector lResult = null;
        if(lXMPs != null)
        {
            lResult = new Vector(1+lXMPs.length);
            for(int i=0; i < lXMPs.length; i++)
                lResult.addElement(lXMPs[i]);
        }
        else
            lResult = new Vector(1);
        return lResult;
    }
    
    /**
     * Construct the xpath from
     * @param inElemNam name of element or attribute to find
     * @param inAttrNam name of attribute (faculative) that is the suffix of the xpath
     * @return the xpath
     */
    private static String ConstructXPathForElmAttr(String inElemNam, String inAttrNam)
    {
        String rResult = null;
        
        if (inElemNam == null || inElemNam.length() <= 0) 
            return rResult;
        
        String lXPath = "//*[local-name()=\"" + inElemNam + "\"]";
        
        if (inAttrNam != null && inAttrNam.length() > 0) 
        {
            lXPath += ("/@" + inAttrNam);
        }
        
        return lXPath;
    }
    
    /**
     * method to format the most basic info such as numbers, using jscript format i.e. "%js" or showing ".", the default decimal separator
     * @param inFmt the format
     * @param inValue the value to format
     * @return the formatted value or the value itself in case of problem with the format
     */
    private String DoFormat(String inFmt, String inValue)
    {
        String rResult = inValue;
        
        if(sJSFmt.equals(inFmt))
        {
            try
            {
                double lDValue = Double.parseDouble(rResult);
                rResult = iNumberFormat.format(lDValue);
                rResult = rResult.replace(",", ".");
            }
            catch(Throwable t)
            {
                if(sLogger.isDebugEnabled()) sLogger.debug("Problem applying(3) format " + inFmt + " on value:" + rResult, t);
            }
        }
        else
        {
            boolean lSecondTry = false;
            Object[] lObj = new Object[1];
            lObj[0] = rResult;
            
            T_TPrintfFormat lFmt = null;
            try
            {
                lFmt = new T_TPrintfFormat(inFmt);
                rResult = lFmt.sprintf(lObj);
            }
            catch(Throwable t)
            {
                lSecondTry = true;
                if(sLogger.isDebugEnabled()) sLogger.debug("Problem applying(1) format " + inFmt + " on value:" + rResult, t);
            }
            
            if(lSecondTry && lFmt != null)
            {
            	try
                {
					double lDValue = Double.parseDouble(rResult);
                    lObj[0] = new Double(lDValue);
                    rResult = lFmt.sprintf(lObj);
                }
                catch(Throwable t)
                {
                    if(sLogger.isDebugEnabled()) sLogger.debug("Problem applying(2) format " + inFmt + " on value:" + rResult, t);
                }
            }
        }

        return rResult;
    }
    
    /**
     * This parses the string into an array of names and values. The pieces are separated by &@& and have the form 1name=value
     */
    private static String[] ParseArg(String inArgument)
    {
        ArrayList lAll = new ArrayList(5);
        
        String[] lSplit1 = inArgument.split("&@&");
        
        for(int i=0; i < lSplit1.length; i++)
        {
            if(lSplit1[i].startsWith("1"))
            {
                int lPos = lSplit1[i].indexOf('=');
                if(lPos > 0 && lPos < inArgument.length()-1)
                {
                    lAll.add(lSplit1[i].substring(1, lPos));
                    lAll.add(lSplit1[i].substring(lPos+1));
                }
            }
        }        

        String[] rResult = new String[lAll.size()];
        lAll.toArray(rResult);

        return rResult;
    }

    
 }
