/*
 * Loads the backup/restore XML configuration and reports each finding to an Observer as
 * update(null, args) with a two-element array of tag and payload. ParseForElement reads
 * backuprestore1.xml from the classpath under /dat/br, or from the config folder if it is not on
 * the classpath, then every other file in the config folder. Parse failures are logged per file
 * and never thrown. For each top-level element with the requested name, every Plugin element under
 * its Plugins children gives one {"Plugin", element} call, and each top-level Resources element
 * gives one {"Resources", map} call. The observer must be set before ParseForElement; the config
 * folder is optional.
 */
package com.dorviza.server.br;

import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Observer;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * caller sets config folder and observer, then calls ParseForElement
 */
class BR_TConfigParser
{
    private static Logger sLogger = Logger.getLogger(BR_TConfigParser.class);

    private File iConfigFolder;
    private Observer iObserver;

    void setConfigFolder(File aConfigFolder) {
		this.iConfigFolder = aConfigFolder;
	}

	void setObserver(Observer aObserver) {
		this.iObserver = aObserver;
	}

	void ParseForElement(String aElementName) throws Exception {
		DocumentBuilder parser = BR_TUtl.GetXMLParser();
		
        Document doc = null;
        String cfgName = "backuprestore1.xml";
        try {
        	String clpath = "/dat/br/" +cfgName;
        	InputStream istream = getClass().getResourceAsStream(clpath);
        	// The classpath copy wins; the folder copy of the same name is then never read,
        	// because the loop below skips that name.
        	if (null != istream) {
        		// found config in classpath!
                sLogger.info("Parsing stream " +clpath );
            	doc = null;
                synchronized (parser)
                {
                    doc = parser.parse(istream);
                }
                
                
        	} else if (null != iConfigFolder) {
                File cfgFile = new File(iConfigFolder,cfgName);
                sLogger.info("Parsing file " +cfgFile );
                doc = null;
                synchronized (parser)
                {
                    doc = parser.parse(cfgFile);
                }
            }
            // note should find another way to determine if doc.parse() did a good job...
        	ParseConfigDocument(doc, aElementName);
            
        } catch (Throwable t) {
            sLogger.error("Problem getting resource "+cfgName, t);
        }
        if (null != iConfigFolder) {
            // listFiles returns null when the folder is not a directory or cannot be read, which
            // leads to the error branch.
            java.io.File cfgFiles[] = iConfigFolder.listFiles();
            if (null != cfgFiles) {
                for (int i=0;i<cfgFiles.length;i++) {
                    // Skips the main file so it is not parsed twice; every other entry, XML or
                    // not, is tried, and failures are only logged.
                    if (!cfgName.equals(cfgFiles[i].getName())) {
                        try {
                            sLogger.info("Parsing file " +cfgFiles[i] );
                            doc = parser.parse(cfgFiles[i]);
                            ParseConfigDocument(doc, aElementName);
                       } catch (Throwable t) {
                            sLogger.error("Problem parsing file:"+cfgFiles[i], t);
                        }
                    }
                }
            } else {
                sLogger.error("Problem parsing configuration. No files found in " + iConfigFolder);
            }
        }
	}
	
	private void ParseConfigDocument(Document aDoc, String aElementName) throws Exception {
		Element elm = aDoc.getDocumentElement();
		
        // Only direct children of the root are examined here; deeper elements are reached only
        // through ExtractElementInfo.
        Node n = elm.getFirstChild();

        while (n!=null)
        {
            if (n.getNodeType()==Node.ELEMENT_NODE)
            {
            	ExtractElementInfo((Element)n, aElementName);
            }
            n = n.getNextSibling();
        }
	}

	private void ExtractElementInfo(Element aElem, String aElementName) {
		String elmtName = aElem.getNodeName();
		if (elmtName.equals(aElementName)) {
			for (Node n = aElem.getFirstChild();n!=null;n=n.getNextSibling())
				if (n.getNodeType()==Node.ELEMENT_NODE
				&& ((Element)n).getNodeName().equals("Plugins"))
					ExtractPlugins((Element)n, "Plugin");
		 } else if (elmtName.equals("Resources")) {
	            // Keyed by child element name, so a repeated name keeps only the last element;
	            // each Resources element produces its own map and its own observer call.
	            Hashtable<String,Element> configResources = new Hashtable<String,Element>(5);
	        	for (Node n = aElem.getFirstChild();n!=null;n=n.getNextSibling()) {
	        		if (n.getNodeType()==Node.ELEMENT_NODE)
	        		{
	        			Element subElem = (Element)n;
	        			configResources.put(subElem.getNodeName(),subElem);
	        		}
	        	}
	            // is this the only valid resources element?
	            
	        	Object[] args = new Object[2];
	        	args[0] = "Resources";
	        	args[1] = configResources;

	            iObserver.update(null,args);
		 } 
	}

	private void ExtractPlugins(Element aElem, String aPluginName) {
		for (Node n = aElem.getFirstChild();n!=null;n=n.getNextSibling())
			if (n.getNodeType()==Node.ELEMENT_NODE
			&& ((Element)n).getNodeName().equals(aPluginName))
			{
            	Object[] args = new Object[2];
            	args[0] = aPluginName;
            	args[1] = (Element)n;

                iObserver.update(null,args);
			}
	}
	
}
