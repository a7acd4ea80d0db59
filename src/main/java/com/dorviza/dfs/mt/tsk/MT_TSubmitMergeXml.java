/*
 * Collects the image files for the merge from XML lists. Each ticket input is parsed, and the File
 * attribute of every Image element becomes one image URL, in input order and then document order.
 * The base task then queues them.
 */
package com.dorviza.dfs.mt.tsk;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * imgset.merge.xml: each input is an XML file whose Image elements name an image file (attribute
 * File, relative to the XML file's folder).
 */
public class MT_TSubmitMergeXml extends MT_TBaseTask
{
	public MT_TSubmitMergeXml(AT_TTicket pTicket)
	{ super(pTicket); }

	protected Vector<BG_TURL> ImageFiles(AT_TTicket pTicket) throws Exception
	{
		Vector<BG_TURL> r=new Vector<BG_TURL>();
		for(BG_TURL in:pTicket.Inputs())
		{
			File xml=new File(in.LocalName());
			DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
			// External entities, external DTD loading and XInclude are turned off, so parsing
			// reads only the input file itself.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities",false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
			dbf.setXIncludeAware(false);
			Document doc=dbf.newDocumentBuilder().parse(xml);
			NodeList images=doc.getElementsByTagName("Image");
			for(int i=0;i<images.getLength();++i)
			{
				File f=new File(((Element)images.item(i)).getAttribute("File"));
				// A relative path is resolved against the XML file's folder, e.g. img/a.tif in
				// /in/job.xml gives /in/img/a.tif. Absolute paths stay as they are.
				if(!f.isAbsolute()) f=new File(xml.getParentFile(),f.getPath());
				r.add(BG_TURL.LocalToBG_TURL(f.getPath()));
			}
		}
		return r;
	}
}
