/*
 * Wraps a Velocity engine that renders templates into a Writer; the engine is built from a
 * property tree and rebuilt whenever a "veloprops" change arrives. Callers get a context from
 * CreateContext, fill it, and pass it to GenerateContent, which casts it back to unwrap the
 * VelocityContext inside. Any other context type fails that cast. Template names get a ".tmpl"
 * suffix when missing and are loaded with the engine's input encoding, or UTF-8 when that is
 * unset.
 */
package com.ralletor.bg.core.server.notify.server;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Writer;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * This class serves as a link between the application and the velocity engine that applies velocity templates
 */
final class NTF_TVelocityHandler implements NTF_IContentGenerator, PropertyChangeListener
{
    private static Logger sLogger = Logger.getLogger(NTF_TVelocityHandler.class);
    
    private static final String sDefMailTemplate = "default_mail.tmpl";
    private static final String sDefTextTemplate = "default_text.tmpl";
    
    private VelocityEngine iVE;
    
    NTF_TVelocityHandler(BG_TTree inVeloProps)
    {
        iVE = CreateVelocityEngine(inVeloProps);
    }
    
    /**
     * Creates and initializes a velocity engine from the given properties
     */
    private VelocityEngine CreateVelocityEngine(BG_TTree inVeloProps)
    {
        VelocityEngine lVE = new VelocityEngine();
        
        try
        {
            // Each child of the tree becomes one engine property, and URL values are turned into
            // local file paths first.
            String[] lKids = inVeloProps.GetChildrenList();
            for (int i = 0; i < lKids.length; i++)
            {
                Object lVal = inVeloProps.GetDataOfChild(lKids[i], '/');
                if (lVal instanceof BG_TURL)
                    lVal = ((BG_TURL)lVal).LocalName();
                lVE.setProperty(lKids[i], lVal);
                sLogger.info("using property:" + lKids[i] + " : " + lVal);
            }
        } catch (Exception e)  { sLogger.error(this, e); }
        
        // init runs even if reading the properties failed, so a partly configured engine can be
        // returned; both kinds of error are only logged.
        try
        {
            lVE.init();
        }
        catch (Exception e) { sLogger.error(this, e);}
        
        return lVE;
    }
    
    /* (non-Javadoc)
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    public void propertyChange(PropertyChangeEvent inEv)
    {
        String lProp = inEv.getPropertyName();
        
        if (lProp.equals("veloprops"))
        {
            // The new tree replaces the whole engine, so properties absent from it are not carried
            // over from the previous engine.
            iVE = CreateVelocityEngine((BG_TTree)inEv.getNewValue());
        } else if (lProp.equals("td")) {
            // nothing for now
	        
        }
        else if (lProp.equals("ta") || lProp.equals("tm"))
        {
            // a template was added or modified
            Object[]	lInfos = (Object[])inEv.getNewValue();
            // The event value is an array whose first slot holds the template name. A load failure
            // is stored in its second slot, where the sender of the event can read it.
            String		lName  = (String)lInfos[0];
            sLogger.info("Template change:" + lName);
            
	        try
	        {
		    	// Loading the template at once surfaces parse errors when the change happens
		    	// instead of at the next rendering.
		    	GetTemplate(lName);
            } catch (Exception e) {
                lInfos[1] = e;
                sLogger.error(this, e);
            }
        }
    }
    
    /**
     * TVelocityContext
     */
    private final class TVelocityContext implements NTF_ITemplateContext 
    {

    	private VelocityContext iVCtx;
    	
    	TVelocityContext()
    	{
    		iVCtx = new VelocityContext();
    	}
    	
    	public Object get(String inName)
    	{
    		return iVCtx.get(inName);
    	}
    	
        VelocityContext getCtx() {return iVCtx;}

        /* (non-Javadoc)
         * @see com.ralletor.bg.core.server.notify.server.NTF_ITemplateContext#put(java.lang.String, java.lang.Object)
         */
        public Object put(String inName, Object inValue)
        {
            return iVCtx.put(inName, inValue);
        }
    }
    
    /**
     * Velocity handled templates
     */
    public NTF_ITemplateContext CreateContext()
    {
    	return new TVelocityContext();
    }
    
    /**
     * @see com.ralletor.bg.core.server.notify.server.NTF_IContentGenerator#GenerateContent(java.io.Writer, com.ralletor.bg.core.server.notify.server.NTF_ITemplateContext, java.lang.String)
     */
    public void GenerateContent(Writer inWriter, NTF_ITemplateContext inCtx, String inTemplate) throws Exception
    {
    	// we do the recast in order to get the underlying VelocityContext, we could consider adding a public variable to the VC context and uing that instead 
    	VelocityContext lVCtx = ((TVelocityContext)inCtx).getCtx();
    	Template lTempl = GetTemplate(inTemplate);
    	lTempl.merge(lVCtx, inWriter);
    }
    
    private Template GetTemplate(String inName) throws Exception
    {
        String lTemplName = inName;
        // Example: "alert" loads "alert.tmpl", while "alert.tmpl" is used as given.
        if (!lTemplName.endsWith(".tmpl"))
            lTemplName = lTemplName + ".tmpl";
        String lEncoding = (String)iVE.getProperty("input.encoding");
        if (lEncoding == null)
            lEncoding = "UTF-8";
        return iVE.getTemplate(lTemplName, lEncoding);
    }
    
    public Object GetTemplateLocation()
    {
        // Returns the raw property value, which is a local path string when the tree supplied it
        // as a URL.
        return iVE.getProperty("file.resource.loader.path");
    }

}
