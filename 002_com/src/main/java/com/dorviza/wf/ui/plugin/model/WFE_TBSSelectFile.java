/*
 * Holds the settings of a workflow node as a vector of rule maps with string keys, and saves them
 * to and loads them from a resource element. toXML turns each rule map into a rule element under
 * resource/m2f/xml2f/rules, registers that resource with the manager, and stores the returned id
 * in the action element. fromXML follows that id back and rebuilds a single rule map. MakeRule
 * builds a rule map from raw strings, moving an xpath: or jsonpath: prefix into a 0/1 flag.
 * getRules puts in a default rule when the list is empty, and the same vector is shared by
 * reference between setRules, getRules and both XML methods.
 */
package com.dorviza.wf.ui.plugin.model;

import com.ralletor.bg.core.server.templatenames.T_TName;
import com.dorviza.wf.editor2.model.WFE_IResourceManager;
import com.dorviza.wf.editor2.model.WFE_TChannel;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;
import com.dorviza.wf.editor2.model.WFE_TWFNode;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.jdom.Element;

public class WFE_TBSSelectFile extends WFE_TWFNode {

	/**
	 * Each entry maps keys such as enabled, files.value, files.xpath, files.jsonpath, folder.value
	 * and the four general flags to string values, with flags held as "1" or "0"; setRules
	 * replaces the vector by reference and fromXML clears it in place.
	 */
	private Vector<Hashtable<String,String>> iRules;
	
	/**
	 * Adds a Warning and an Error output channel, both with empty names, and starts with an empty
	 * rule vector of initial capacity 2, so the first getRules call puts in the default rule.
	 */
	public WFE_TBSSelectFile(){
		super();
		
		WFE_TOutputChannel channel = new WFE_TOutputChannel();		
		channel.setID("Warning");
		channel.setName("");
		channel.setType(WFE_TChannel.Type.WARNING);
		addOutputChannel(channel);
		
		channel = new WFE_TOutputChannel();		
		channel.setID("Error");
		channel.setName("");
		channel.setType(WFE_TChannel.Type.ERROR);
		addOutputChannel(channel);
		
		iRules=new Vector<Hashtable<String,String>>(2);
		
	}

	/**
	 * Returns the same text that toXML uses as the action class and as the element name under
	 * resource.
	 */
	public String getIDBase() {
		return "m2f";
	}

	public String getParamPanelClassName() {
		return "com.dorviza.wf.ui.plugin.param.WFE_TBSSelectFilePanel";
	}
	
	/**
	 * Extends the base element by building resource/m2f/xml2f/rules with one rule element per rule
	 * map, handing the resource to the manager, and linking the returned id through a resourceref
	 * child of the base action element, which therefore has to exist.
	 */
	public Element toXML(WFE_IResourceManager manager) {
		Element el = super.toXML(manager);

		Element resources = new Element("resource");
		Element m2f = new Element("m2f");
		Element xml2f = new Element("xml2f");
		resources.addContent(m2f);
		m2f.addContent(xml2f);
		
		Element rules = new Element("rules");
		xml2f.addContent(rules);
		
        // A null rule vector just leaves the rules element empty; the resource is still registered
        // and referenced.
        if(iRules != null)
            for(Iterator it=iRules.iterator(); it.hasNext();){
            	Hashtable<String, String> toSerialize=(Hashtable<String, String>) it.next();
            	Element ruleEl = new Element("rule");
            	
            	//Enabled flag ...
            	String value=(String) toSerialize.get("enabled");
                ruleEl.setAttribute("enabled", value);
                
                //Files ...
                Element filesEl= new Element("files");
                value=(String) toSerialize.get("files.xpath");
                // A missing path flag defaults to "0" and a missing file value to empty text, so a
                // files element is written even for a rule map without file data.
                String val = value == null ? "0" : value;
                filesEl.setAttribute("xpath",val);
                value=(String) toSerialize.get("files.jsonpath");
                val = value == null ? "0" : value;
                filesEl.setAttribute("jsonpath",val);
                value=(String) toSerialize.get("files.value");
                val = value == null ? "" : value;
                filesEl.setText(val);
                
                //Folder ...
                value=(String) toSerialize.get("folder.value");
                // The folder element is written only when the map has folder.value; rule maps
                // built from the combined iFoldersOrFiles argument of MakeRule have none, so their
                // rule holds only files.
                if(value!=null){
	                Element folderEl = new Element("folder");
	                folderEl.setText(value);
	                value=(String) toSerialize.get("folder.xpath");
	                val = value == null ? "0" : value;
	                folderEl.setAttribute("xpath",val);                
	                value=(String) toSerialize.get("folder.jsonpath");
	                val = value == null ? "0" : value;
	                folderEl.setAttribute("jsonpath",val); 
	                ruleEl.addContent(folderEl);
                }
                
                //Always add file AFTER folder ...
                ruleEl.addContent(filesEl);
                
                //Add to rules ...
                rules.addContent(ruleEl);
                
                //General flags ...
                value=(String) toSerialize.get("includeinputs");
                // These attributes sit on xml2f, not on the rule, so each pass overwrites them and
                // the last rule map in the vector decides their values; with an empty vector they
                // are never set.
                val = value == null ? "0" : value;
                xml2f.setAttribute("includeinputs", val);
                value=(String) toSerialize.get("split");
                val = value == null ? "0" : value;
                xml2f.setAttribute("split", val);
                value=(String) toSerialize.get("ignoreunexist");
                val = value == null ? "0" : value;
                xml2f.setAttribute("ignoreunexist", val);
                value=(String) toSerialize.get("warningwhennosel");
                val = value == null ? "0" : value;
                xml2f.setAttribute("warningwhennosel", val);
            	
            	
            }//for each rule ...
		
		// addResource returns the id that fromXML later passes to getResource to find this same
		// resource.
		String id = manager.addResource(this, resources);

		Element action = el.getChild("action");
		action.setAttribute("class", "m2f");
		Element ref = new Element("resourceref");
		ref.setText(id);
		action.addContent(ref);
		
		return el;
	}

	/**
	 * Reverses toXML by following the action's resourceref through the manager to the xml2f
	 * element, reading the four general flags from it and rebuilding one rule map, which replaces
	 * whatever the vector held before.
	 */
	public void fromXML(Element e, WFE_IResourceManager manager) {
		super.fromXML(e, manager);
		
		//Clear the rules ...
		iRules.clear();
		
		//get m2f rules ...
		Element action = e.getChild("action");
		String ref = action.getChildText("resourceref");
		Element resources = manager.getResource(ref);
		Element m2f = resources.getChild("m2f");
		Element xml2f = m2f.getChild("xml2f");

        // Only the exact text "1" counts as set; a missing or other value becomes "0" when copied
        // into the rule map below.
        boolean v = "1".equals(xml2f.getAttributeValue("includeinputs"));
        boolean split = "1".equals(xml2f.getAttributeValue("split"));
        boolean ignore = "1".equals(xml2f.getAttributeValue("ignoreunexist"));
        boolean warningwhennosel = "1".equals(xml2f.getAttributeValue("warningwhennosel"));
        
        Element rules = xml2f.getChild("rules");
        //Only the first rule is read ...
        Iterator it=rules.getChildren("rule").iterator();
        if(it.hasNext()){
        	Object oneRule=it.next();
        	Hashtable<String, String> ruleData = new Hashtable<String,String>(4);
        	Element rule=(Element) oneRule;
        	String value=rule.getAttributeValue("enabled");
            // A rule without an enabled attribute is treated as enabled.
            ruleData.put("enabled", value == null ? "1" : value);
            
            //Get files ...
            Element files = rule.getChild("files");
            //Files may be null!!!
            value = files!=null?files.getText():"";
            // With no files element, the value, xpath and jsonpath entries fall back to empty, "0"
            // and "0", the same defaults toXML applies.
            ruleData.put("files.value", value == null ? "" : value);
            value = files!=null?files.getAttributeValue("xpath"):"0";
            ruleData.put("files.xpath", value == null ? "0" : value);
            value = files!=null?files.getAttributeValue("jsonpath"):"0";
            ruleData.put("files.jsonpath", value == null ? "0" : value);
            
            //Get folder if any ...
            Element folder = rule.getChild("folder");
            // Folder keys are added only when a folder element exists, so a rule saved without a
            // folder reloads without folder keys and is written back the same way.
            if(folder!=null){
	            ruleData.put("folder.value", ((value = folder.getText()) == null ? "" : value));
	            ruleData.put("folder.xpath", ((value = folder.getAttributeValue("xpath")) == null ? "0" : value));
	            ruleData.put("folder.jsonpath", ((value = folder.getAttributeValue("jsonpath")) == null ? "0" : value));
            }
            
            //Add the flags ...
            ruleData.put("includeinputs",v?"1":"0");
            ruleData.put("split",split?"1":"0");
            ruleData.put("ignoreunexist",ignore?"1":"0");
            ruleData.put("warningwhennosel",warningwhennosel?"1":"0");
            
            //Add the rule ...
            iRules.add(ruleData);
        }

        
	}
	
	/**
	 * Builds one rule map from raw strings: enabled is always "1" and a null flag argument becomes
	 * "0". When iFoldersOrFiles is null, the folder and files arguments each go to their own keys;
	 * otherwise only iFoldersOrFiles is used, stored under the files keys. Each path value loses a
	 * leading xpath: (6 chars) or jsonpath: (9 chars) prefix, recorded as a "1" flag; for example
	 * "jsonpath:$.name" gives value "$.name", xpath "0", jsonpath "1". An xpath value that
	 * T_TName.IsFullyResolved rejects raises an Exception whose message differs for the folder,
	 * files and combined argument.
	 */
	public static Hashtable<String, String> MakeRule(String iFolder, String iFiles, 
			String iFoldersOrFiles, String iIgnoreUnexistingFiles, 
			String iWarnWhenNoFilesSelected, String iUseInputNames, 
			String iExportAsSeparateDocuments ) throws Exception {
		Hashtable<String, String> res=new Hashtable<String, String>(4);
		//Default enable and most values ...
		res.put("enabled", "1");
		res.put("includeinputs", iUseInputNames != null ? iUseInputNames : "0");
		res.put("split", iExportAsSeparateDocuments != null ? iExportAsSeparateDocuments : "0");
		res.put("ignoreunexist", iIgnoreUnexistingFiles != null ? iIgnoreUnexistingFiles : "0");
		res.put("warningwhennosel", iWarnWhenNoFilesSelected != null ? 
				iWarnWhenNoFilesSelected : "0");
		//Now set the folder or file infos ...
		if (iFoldersOrFiles==null){
			//Legacy version: separate folder and files
			if (iFolder!=null)
			{
				// Reached only for a non-null iFolder; otherwise no folder keys are set and toXML
				// writes no folder element.
				String folder=iFolder;
				boolean xpath=iFolder.startsWith("xpath:");
		        if(xpath){
	                folder = folder.substring(6);
	                if(!T_TName.IsFullyResolved(folder))
	                    throw new Exception("wfui.m2f.fold.exc.xpsn");
		        }	
		        // This tests the original argument, not the stripped one, so at most one of the
		        // two prefixes is removed.
		        boolean jsonpath=iFolder.startsWith("jsonpath:");
		        if(jsonpath){
		        	folder = folder.substring(9);
		        }
		        res.put("folder.value",folder);
		        res.put("folder.xpath",xpath?"1":"0");
		        res.put("folder.jsonpath",jsonpath?"1":"0");
			}	        
	        if(iFiles != null){
                String files = iFiles;
                boolean xpath=iFiles.startsWith("xpath:");
                if(xpath){
                    files = files.substring(6);
                    if(!T_TName.IsFullyResolved(files))
                        throw new Exception("wfui.m2f.file.exc.xpsn");
                }
                boolean jsonpath=iFiles.startsWith("jsonpath:");
		        if(jsonpath){
		        	files = files.substring(9);
		        }
    	        res.put("files.value",files);
    	        res.put("files.xpath",xpath?"1":"0");
    	        res.put("files.jsonpath",jsonpath?"1":"0");
	        }
		}else{
			//"New" version
			if(iFoldersOrFiles!=null){
                // The combined value goes under the files keys only, and no folder keys are set.
                String files = iFoldersOrFiles;
                boolean xpath=iFoldersOrFiles.startsWith("xpath:");
                if(xpath){
                    files = files.substring(6);
                    if(!T_TName.IsFullyResolved(files))
                        throw new Exception("wfui.m2f.foldorfile.exc.xpsn");
                }	
                boolean jsonpath=iFoldersOrFiles.startsWith("jsonpath:");
		        if(jsonpath){
		        	files = files.substring(9);
		        }
		        res.put("files.value",files);
    	        res.put("files.xpath",xpath?"1":"0");
    	        res.put("files.jsonpath",jsonpath?"1":"0");
	        }
		}
		return res;
	}//MakeRule()
	
	/**
	 * With folder and files both empty strings, the rule gets folder.value and files.value of ""
	 * and every path flag "0", so toXML still writes an empty folder element ahead of the files
	 * element.
	 */
	private static Hashtable<String, String> MakeDefaultRule() throws Exception {
		//Default rule: empty folder and files, warn when nothing is selected
		return MakeRule("", "",	null, "0",
				"1", "0", "0"); 
	}

	
	/**
	 * Stores the caller's vector itself, so later changes on either side are shared; the result is
	 * always true.
	 */
	public boolean setRules(Vector<Hashtable<String, String>> iRules) {
		this.iRules = iRules;
		return true;
	}
	
	/**
	 * When the stored vector is empty this adds the default rule to it in place, so the first call
	 * changes the node's state; an exception from MakeDefaultRule is printed and the vector is
	 * returned anyway, possibly still empty.
	 */
	public Vector<Hashtable<String, String>> getRules() 
	{
		try{
			//Fall back to the default rule when none is set
			if(iRules.size() <= 0)
 				iRules.add(MakeDefaultRule());
		}catch(Throwable e){
			e.printStackTrace();
		}		
		
		return iRules;
	}//getRules()
}
