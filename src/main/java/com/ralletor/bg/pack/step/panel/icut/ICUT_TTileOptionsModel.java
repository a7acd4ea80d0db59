package com.ralletor.bg.pack.step.panel.icut;

import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps iOutputs as a copy of the ticket's output context names and writes the whole list back
 * after every change.
 */
public class ICUT_TTileOptionsModel extends TGF_TDefaultOptionsModel 
{
	private Vector <String> iOutputs = new Vector<String>();
	
	public boolean getAllowPublicParameters()
	{
		return true;
	}
	/**
	 * Rebuilds iOutputs from the ticket on every call, so local edits never outlive an update.
	 */
	public void update()
	{
		String[] items = getOutputContextDefinitions();
		iOutputs.clear();
		for (int i=0; i<items.length; i++)
		{
			iOutputs.add(items[i]);
		}
		// Defaults must exist before the parent's update runs.
		registerOptions(); //registers all the options (defaults) in the model 
		super.update();
	}//end of update()         

  /**
	 * ensures that the output context with name aName exists.
	 * The output is appended to the list, or inserted in front of the last entry if that entry is "Error".
	 * @param aName name of the output context
	 * @param pageName stored as "Name" in the definition info
	 * @param relPath stored as "Description" in the definition info
	 * @param aVariable stored as "Type" in the definition info
	 */
	public void ensureOutputContext(String aName,String pageName,String relPath,String aVariable)
	{
		// A name already present is left alone, including its definition info.
		if(iOutputs.contains(aName))
			return;
		boolean inFront = true;
		if(iOutputs.size()>0) //an empty list is always appended to
		{
			String	hs = iOutputs.lastElement();
			if(hs.equals("Error"))
				inFront = false;//"Error" stays the last entry
		}		
		if(inFront) 
			iOutputs.add(aName);
		else
			iOutputs.insertElementAt(aName,iOutputs.size()-1);
		updateOutputContext();
		//update the definition info of the output context
		Hashtable h = new Hashtable();
		h.put("Name",pageName);
		h.put("Description",relPath);
		h.put("Type",aVariable);
		SetOutputContextDefinitionInfo(aName, h);

	}
	
	
	/**
	 * removes the output context with name aName if it exists.
	 * @param aName name of the output context
	 */
	public void removeOutputContext(String aName)
	{
		// Unknown names are ignored, so the ticket is not touched.
		if(iOutputs.contains(aName))
		{
			iOutputs.removeElement(aName);
			updateOutputContext();
			SetOutputContextDefinitionInfo(aName,null);
		}
	}

    /**
     * stores defaultValue under key unless the key is already present.
     * @return the existing value, or the previous value returned by put
     */
    private Object setDefaultOption(Hashtable options,String key, Object defaultValue)
    {
    	// A null key, value or table stores nothing and returns null.
    	if(key == null || defaultValue == null ||  options == null)
    		return null;
        // Existing values survive repeated update() calls; defaults only fill gaps.
        if(options.containsKey(key))//keep the existing value
            return options.get(key);

        return options.put(key, defaultValue);
    }
    
    //register all the default values in the model here:
    private void registerOptions()
    {
        Hashtable opt = getOptions();
        setDefaultOption(opt, "Mode", new Integer(1));
        setDefaultOption(opt, "OverlapDistance", new Double(5));
        setDefaultOption(opt, "TileVCount", "2");
        setDefaultOption(opt, "TileHCount", "2");
        setDefaultOption(opt, "TileHeight", "500");
        setDefaultOption(opt, "TileWidth", "500");
        setDefaultOption(opt, "Scale", "100");
        setDefaultOption(opt, "AutoRotate", Boolean.TRUE);
        setDefaultOption(opt, "WriteTilePDFReport", Boolean.FALSE);
        setDefaultOption(opt, "ResizeGraphic", Boolean.FALSE);
        
        setDefaultOption(opt, "Template", "");
		setDefaultOption(opt, "TileKey1", "tl");
        setDefaultOption(opt, "TileKey2", "v");
        setDefaultOption(opt, "TileKey3", "alternate");
        setDefaultOption(opt, "OverlapOnBothSides", "0");
        setDefaultOption(opt, "GlueArea", "0.0");
        setDefaultOption(opt, "AllTilesEqualSize", Boolean.FALSE);
        
        //make sure these options are stored as strings:
        Object obj = opt.get("TileVCount");
        // A value stored as a number is rewritten as text, for example Integer 2 becomes "2".
        if(!(obj instanceof String))
        	setOption("TileVCount", obj.toString());
        
        obj = opt.get("TileHCount");
        if(!(obj instanceof String))
        	setOption("TileHCount", obj.toString());
        
        obj = opt.get("TileHeight");
        if(!(obj instanceof String))
        	setOption("TileHeight", obj.toString());
        
        obj = opt.get("TileWidth");
        if(!(obj instanceof String))
        	setOption("TileWidth", obj.toString());
        
        obj = opt.get("Scale");
        if(!(obj instanceof String))
        	setOption("Scale", obj.toString());
        
        
        // The Double(5) default becomes "5.0" here on the first update.
        obj = opt.get("OverlapDistance");
        if(!(obj instanceof String))
        	setOption("OverlapDistance", obj.toString());

        // Bleed gets no default, so it may be absent.
        obj = opt.get("Bleed");
        if(obj != null && !(obj instanceof String))
        	setOption("Bleed", obj.toString());
        

    }
	
	 private String[] getOutputContextDefinitions()
	{
		AT_TTicket ticket = (AT_TTicket)M1();
		return ticket.GetOutputContextDefinitions();
	}
	 private void updateOutputContext()
	{
		int count = iOutputs.size();
		String[] names = new String[count];
		// The array keeps the list order, so "Error" stays last.
		for (int i=0; i<count; i++)
		{
			names[i] = iOutputs.get(i);
		}
		SetOutputContextDefinitions(names);
	}
}
