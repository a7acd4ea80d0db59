/*
 * Models a workflow node that picks files by rules, and saves those rules to an XML resource or
 * loads them back. Each rule is a Hashtable of string keys such as "files.value", "folder.xpath"
 * or "split", with flags held as "1" or "0". MakeRule builds these tables from text that may carry
 * a prefix. toXML writes them under resource/m2f/xml2f/rules, and fromXML reads them back. The
 * node XML keeps only the resource id, so fromXML needs a manager that can return the resource
 * that toXML registered.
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

public class WFE_TBSSelectFile extends WFE_TWFNode
{
	/**
	 * Rule tables in order. getRules adds a default rule to this vector when it is empty.
	 */
	private Vector<Hashtable<String, String>> iRules;

	public WFE_TBSSelectFile()
	{
		WFE_TOutputChannel ch = new WFE_TOutputChannel();
		ch.setID("Warning");
    	ch.setName("");
    	ch.setType(WFE_TChannel.Type.WARNING);
    	this.addOutputChannel(ch);
    	ch = new WFE_TOutputChannel();
    	ch.setID("Error");
    	ch.setName("");
    	ch.setType(WFE_TChannel.Type.ERROR);
    	this.addOutputChannel(ch);
    	iRules = new Vector<Hashtable<String, String>>(2);
	}

	public String getIDBase()
	{
		return "m2f";
	}

	public String getParamPanelClassName()
	{
		return "com.dorviza.wf.ui.plugin.param.WFE_TBSSelectFilePanel";
	}

	/**
	 * Missing flag keys are written as "0" and missing files text as "". A folder element is
	 * written only when the table has "folder.value", and it comes before files inside the rule.
	 */
	public Element toXML(WFE_IResourceManager pMgr)
	{
		Element root = super.toXML(pMgr);
		Element resource = new Element("resource");
		Element m2f = new Element("m2f");
		Element xml2f = new Element("xml2f");
		Element rules = new Element("rules");
		
		resource.addContent(m2f);
		m2f.addContent(xml2f);
		xml2f.addContent(rules);
		
		// Persist rules
		if (iRules != null)
		{
			for (Hashtable h : iRules)
			{
				Element rule = new Element("rule");
				rule.setAttribute("enabled", (String)h.get("enabled"));
				Element files = new Element("files");
				String fileXP = (String) h.get("files.xpath");
				if (fileXP == null) fileXP = "0";
				files.setAttribute("xpath", fileXP);
				String fileJP = (String) h.get("files.jsonpath");
				if (fileJP == null) fileJP = "0";
				files.setAttribute("jsonpath", fileJP);
				String filesV = (String) h.get("files.value");
				if (filesV == null) filesV = "";
				files.setText(filesV);
				String folderV = (String) h.get("folder.value");
				if (folderV != null)
				{
					Element folder = new Element("folder");
					folder.setText(folderV);
					String folderXP = (String) h.get("folder.xpath");
					if (folderXP == null) folderXP = "0";
					folder.setAttribute("xpath", folderXP);
					String folderJP = (String) h.get("folder.jsonpath");
					if (folderJP == null) folderJP = "0";
					folder.setAttribute("jsonpath", folderJP);
					rule.addContent(folder);
				}
				rule.addContent(files);
				rules.addContent(rule);
				// The four options sit on xml2f, not on each rule, so every pass overwrites them
				// and the last table wins. For example, with two rules whose split is "1" and then
				// "0", the saved xml2f holds split="0".
				String includeinputs = (String) h.get("includeinputs");
				if (includeinputs == null) includeinputs = "0";
				xml2f.setAttribute("includeinputs", includeinputs);
				String split = (String) h.get("split");
				if (split == null) split = "0";
				xml2f.setAttribute("split", split);
				String ignoreunexist = (String) h.get("ignoreunexist");
				if (ignoreunexist == null) ignoreunexist = "0";
				xml2f.setAttribute("ignoreunexist", ignoreunexist);
				String warningwhennosel = (String) h.get("warningwhennosel");
				if (warningwhennosel == null) warningwhennosel = "0";
				xml2f.setAttribute("warningwhennosel", warningwhennosel);
			}
		}
		
		// addResource returns the id under which the tree is stored. Only that id goes into the
		// node XML, inside the superclass's action element, whose class is set to "m2f".
		String id = pMgr.addResource(this, resource);
		Element ac = root.getChild("action");
		ac.setAttribute("class", "m2f"); 
		
		Element ref = new Element("resourceref");
		ref.setText(id);
		ac.addContent(ref);
		return root;
	}

	public void fromXML(Element element, WFE_IResourceManager pMgr)
	{
		super.fromXML(element, pMgr);
		// Clearing first stops a reused node from keeping rules from an earlier load.
		iRules.clear();
		String resID = element.getChild("action").getChildText("resourceref");
		Element resElement = pMgr.getResource(resID).getChild("m2f"); // level or action not yet checked!
		Element ele = resElement.getChild("xml2f");
		// Only the exact text "1" counts as set. A missing attribute or any other value becomes
		// "0" when copied into the rule below.
		boolean includeinputs = "1".equals(ele.getAttributeValue("includeinputs"));
		boolean split = "1".equals(ele.getAttributeValue("split"));
		boolean ignoreunexist = "1".equals(ele.getAttributeValue("ignoreunexist"));
		boolean warningwhennosel = "1".equals(ele.getAttributeValue("warningwhennosel")); 

		// Only the first rule is read back
		Iterator iRules = ele.getChild("rules").getChildren("rule").iterator();
		// The local iterator shadows the field of the same name, which is why the rule is added
		// through this.iRules.
		if (iRules.hasNext())
		{
			Object o = iRules.next();
			Hashtable h = new Hashtable(4);
			String enabled = ((Element)o).getAttributeValue("enabled");
			// A rule with no enabled attribute is read as enabled, "1".
			if (enabled == null) enabled = "1";
			h.put("enabled", enabled);
			Element filesNode = ((Element)o).getChild("files");
			String filesV = ((filesNode != null)?filesNode.getText():"");
			if (filesV == null) filesV = "";
			h.put("files.value", filesV);
			String fileXP = (filesNode != null)?filesNode.getAttributeValue("xpath"):"0";
			if (fileXP == null) fileXP = "0";
			h.put("files.xpath", fileXP);
			String fileJP = (filesNode != null)?filesNode.getAttributeValue("jsonpath"):"0";
			if (fileJP == null) fileJP = "0";
			h.put("files.jsonpath", fileJP);
			Element folderNode = ((Element)o).getChild("folder");
			// Folder keys are put only when a folder element exists, which mirrors toXML. The
			// shared xml2f options are then copied into this one table.
			if (folderNode != null)
			{
				String folderV = folderNode.getText();
				if (folderV == null) folderV = "";
				h.put("folder.value", folderV);
				String folderXP = folderNode.getAttributeValue("xpath");
				if (folderXP == null) folderXP = "0";
				h.put("folder.xpath", folderXP);
				String folderJP = folderNode.getAttributeValue("jsonpath");
				if (folderJP == null) folderJP = "0";
				h.put("folder.jsonpath", folderJP);
			}
			h.put("includeinputs", (includeinputs)?"1":"0");
			h.put("split", (split)?"1":"0");
			h.put("ignoreunexist", (ignoreunexist)?"1":"0");
			h.put("warningwhennosel", (warningwhennosel)?"1":"0");
			this.iRules.add(h);
		}
	}

	/**
	 * Builds an enabled rule and stores null options as "0". If pFolderOrFile is null, pFolder
	 * fills the folder keys and pFiles fills the files keys, each only when non-null. Otherwise
	 * pFolderOrFile alone fills the files keys. An "xpath:" prefix drops 6 characters and must
	 * then pass T_TName.IsFullyResolved, or an Exception carrying a message key is thrown. A
	 * "jsonpath:" prefix drops 9 characters. Example: pFiles "jsonpath:$.doc" gives files.value
	 * "$.doc", files.xpath "0" and files.jsonpath "1".
	 */
	public static Hashtable<String, String> MakeRule(String pFolder, String pFiles, String pFolderOrFile, String pIncludeInputs, String pIgnoreUnexist, String pWarningWhenNoSel, String pSplit)
		throws Exception
	{
		Hashtable<String, String> ht = new Hashtable<String, String>(4);
		ht.put("enabled", "1");
		String ins = (pIncludeInputs == null)?"0":pIncludeInputs;
		ht.put("includeinputs", ins);
		String s = (pSplit == null)?"0":pSplit;
		ht.put("split", s);
		String igun = (pIgnoreUnexist == null)?"0":pIgnoreUnexist;
		ht.put("ignoreunexist", igun);
		String wnsl = (pWarningWhenNoSel == null)?"0":pWarningWhenNoSel;
		ht.put("warningwhennosel", wnsl);
		if (pFolderOrFile == null)
		{
			if (pFolder != null)
			{
				String pt = pFolder;
				boolean jp = pFolder.startsWith("jsonpath:");
				boolean xp = pFolder.startsWith("xpath:");
				if (xp)
				{
					pt = pt.substring(6);
					if (!T_TName.IsFullyResolved(pt))
						throw new Exception("wfui.m2f.fold.exc.xpsn");
				}
				if (jp)
				{
					pt = pt.substring(9);
				}
				ht.put("folder.value", pt);
				s = (xp)?"1":"0";
				ht.put("folder.xpath", s);
				s = (jp)?"1":"0";
				ht.put("folder.jsonpath", s);
			}
			if (pFiles != null)
			{
				String pt = pFiles;
				boolean jp = pFiles.startsWith("jsonpath:");
				boolean xp = pFiles.startsWith("xpath:");
				if (xp)
				{
					pt = pt.substring(6);
					if (!T_TName.IsFullyResolved(pt))
						throw new Exception("wfui.m2f.file.exc.xpsn");
				}
				if (jp)
				{
					pt = pt.substring(9);
				}
				ht.put("files.value", pt);
				s = (xp)?"1":"0";
				ht.put("files.xpath", s);
				s = (jp)?"1":"0";
				ht.put("files.jsonpath", s);
			}
		}
		else
		{
			String pt = pFolderOrFile;
			if (pFolderOrFile != null)
			{
				boolean jp = pFolderOrFile.startsWith("jsonpath:");
				boolean xp = pFolderOrFile.startsWith("xpath:");
				if (xp)
				{
					pt = pt.substring(6);
					if (!T_TName.IsFullyResolved(pt))
						throw new Exception("wfui.m2f.foldorfile.exc.xpsn");
				}
				if (jp)
				{
					pt = pt.substring(9);
				}
				ht.put("files.value", pt);
				s = (xp)?"1":"0";
				ht.put("files.xpath", s);
				s = (jp)?"1":"0";
				ht.put("files.jsonpath", s);
			}
		}
		return ht;
	}
	/**
	 * Empty folder and files text, ignoreunexist "1" and the other options "0". The folder is ""
	 * rather than null, so toXML still writes an empty folder element.
	 */
	private static Hashtable<String, String> MakeDefaultRule()
		throws Exception
	{
		return WFE_TBSSelectFile.MakeRule("", "", null, "0", "1", "0", "0");
	}

	/**
	 * Keeps the caller's vector itself, so later changes on either side are shared.
	 */
	public boolean setRules(Vector<Hashtable<String,String>> pRules)
	{
		iRules = pRules;
		return true;
	}
	/**
	 * Returns the live vector. Any failure, such as a null vector from setRules, is only printed,
	 * and the vector is returned as it stands.
	 */
	public Vector<Hashtable<String, String>> getRules()
	{
		try
		{
			if (iRules.size()<= 0)
				iRules.add(WFE_TBSSelectFile.MakeDefaultRule());
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return iRules;
	}

}
