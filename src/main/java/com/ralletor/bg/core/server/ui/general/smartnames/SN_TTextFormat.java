/*
 * Replaces each "<<name .../>>" template in a string with the display text of the SmartName that
 * the current SN_TModel returns for that name. Strings without templates, or any string while the
 * model is null, are appended unchanged, and other objects append nothing. Parsing is unsupported,
 * so the format only works one way.
 */
package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.templatenames.T_TName;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class SN_TTextFormat extends Format
{

	private SN_TModel 	iModel;
    
    public SN_TTextFormat(SN_TModel iModel)
    {
        this.iModel = iModel;
    }
    
    public void setModel(SN_TModel iModel)
    {
        this.iModel = iModel;
    }

    public StringBuffer format(Object obj, StringBuffer s, FieldPosition pos)
    {
    	if(obj instanceof String)
    	{
			String text = (String)obj;
			if(SmartName.ContainsTemplates(text) && (iModel != null))
			{
        		// substitute alternate delimiters for template delimiters
        		// remove marker for orientation
        		String converted = T_TName.OmitMarker(T_TName.Convert2AlternateDelimiters(text));
        		    	
    			// the metabolish start & end template identifiers
    	        String metabolishStart = "<<";
    	        String metabolishEnd = "/>>";
    			
        		// parse metabolish string, replace with smartnames
    			StringBuffer converted2 = new StringBuffer();
    	        int currentPos = 0, amountPos = 0, endSmartPos = 0;
    	        
    	        // currentPos marks how far the input has been copied and amountPos marks the
    	        // candidate start tag; a start tag with no later end tag stops the loop, and the
    	        // rest is then copied as is.
    	        amountPos = converted.indexOf(metabolishStart, currentPos);
                while (amountPos >= 0){
        			endSmartPos = converted.indexOf(metabolishEnd, amountPos);
        			if(endSmartPos == -1) break;
        			int nextStartPos = converted.indexOf(metabolishStart, amountPos+1);
        			// A later start tag before the end tag becomes the candidate, so only the
        			// innermost tag is replaced: in "a <<x <<y/>>", the text "a <<x " is kept and
        			// "y" is looked up.
        			if ((nextStartPos != -1) && (nextStartPos < endSmartPos)) 	// this is not a correct metabolish end tag
        				amountPos = nextStartPos;
        			else{
        	            if(currentPos < amountPos) converted2.append(converted.substring(currentPos, amountPos));
        	            // parse the smartname 
        				int smartNameEnd = converted.indexOf(' ', amountPos);
        				// The name ends at the first space or at the end tag, whichever comes
        				// first, so parameters are not part of the lookup key.
        				if (smartNameEnd < 0) 	// no parameters
        					smartNameEnd = endSmartPos;
        				else if (smartNameEnd>endSmartPos)
        					smartNameEnd = endSmartPos;
        				// get smartname
        				String unLocSmartName = converted.substring(amountPos+metabolishStart.length(), smartNameEnd);
        				SmartName smartName = iModel.RetrieveSmartName(unLocSmartName);		
        	            // retrieve the value of the smartname
        	            try {
        	            	if (smartName!=null)
        	            		converted2.append(smartName.getGUIString());
        	            	else{
	        	            	// Unknown names are written back as "<<name/>>" without their
	        	            	// parameters.
	        	            	converted2.append(metabolishStart);
	        	            	converted2.append(unLocSmartName);
	        	            	converted2.append(metabolishEnd);
        	            	}
        				} catch (Exception e) {
        					// If retrieval throws, the tag produces no output.
        					e.printStackTrace();
        				}
        	            amountPos = converted.indexOf(metabolishStart, endSmartPos);
        	            currentPos = endSmartPos + metabolishEnd.length();
        			}
        		}
                if(currentPos < converted.length()) converted2.append(converted.substring(currentPos, converted.length()));
    			s.append(converted2.toString());
			}
			else
				s.append((String)obj);
    	}
        return s;
    }
    
    public Object parseObject(String arg1, ParsePosition pos)
    {
        throw new UnsupportedOperationException();
    }

}
