package com.dorviza.wf.srv.plugin.bs.task;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.dorviza.wf.eng.WF_ITaskExecuterFactory;
import com.dorviza.wf.eng.WF_TToken;
import com.jayway.jsonpath.JsonPath;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.util.List;
import java.util.Vector;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Runs select-file nodes ("m2f", resource m2f/xml2f as the editor writes it): each enabled rule
 * selects the files its files value names (one a line, relative to the token's file) or, with a
 * folder, the files of the folder its files value matches (a pattern, * and ?); a value marked
 * xpath or jsonpath is read from each of the token's files. The token goes on with the selected
 * files (after its own with includeinputs); a named file that does not exist leaves by Error
 * unless ignoreunexist; nothing selected leaves by Warning with warningwhennosel. One token
 * carries all the files (split is not done).
 */
public class BS_TMeta2FileFactory implements WF_ITaskExecuterFactory
{
	private BS_TServiceProvider iSP;

	public void setBSServiceProvider(BS_TServiceProvider aSP)
	{
		iSP = aSP;
	}

	public String Execute(WF_TToken aToken, Element aAction, Element aResource) throws Exception
	{
		Element m2f = aResource == null ? null : BS_TTaskHandlerFactory.Child(aResource, "m2f");
		Element xml2f = m2f == null ? null : BS_TTaskHandlerFactory.Child(m2f, "xml2f");
		Element rules = xml2f == null ? null : BS_TTaskHandlerFactory.Child(xml2f, "rules");
		if (rules == null)
			return "Error";
		boolean ignore = "1".equals(xml2f.getAttribute("ignoreunexist"));
		Vector<File> inputs = new Vector<File>();
		for (String f : aToken.getFiles())
			inputs.add(new File(new BG_TURL(f).LocalName()));
		if (inputs.isEmpty())
			inputs.add(null);
		Vector<String> selected = new Vector<String>();
		for (Node n = rules.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() != Node.ELEMENT_NODE || !"rule".equals(n.getNodeName()) || "0".equals(((Element) n).getAttribute("enabled")))
				continue;
			Element folder = BS_TTaskHandlerFactory.Child((Element) n, "folder");
			Element files = BS_TTaskHandlerFactory.Child((Element) n, "files");
			for (File input : inputs)
			{
				Vector<File> found = new Vector<File>();
				if (folder == null)
				{
					for (String name : Values(files, input))
						found.add(Resolve(name, input));
				}
				else
				{
					for (String dir : Values(folder, input))
					{
						File[] list = Resolve(dir, input).listFiles();
						if (list == null && !ignore)
							return "Error";
						for (String pattern : Values(files, input))
						{
							PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
							for (int i = 0; list != null && i < list.length; i++)
								if (list[i].isFile() && matcher.matches(list[i].toPath().getFileName()))
									found.add(list[i]);
						}
					}
				}
				for (File f : found)
				{
					if (!f.exists())
					{
						if (ignore)
							continue;
						return "Error";
					}
					String url = BG_TURL.LocalToBG_TURL(f.getAbsolutePath()).toString();
					if (!selected.contains(url))
						selected.add(url);
				}
			}
		}
		if (!"1".equals(xml2f.getAttribute("includeinputs")))
			aToken.getFiles().clear();
		aToken.getFiles().addAll(selected);
		return selected.isEmpty() && "1".equals(xml2f.getAttribute("warningwhennosel")) ? "Warning" : "OK";
	}

	// the values of a rule's folder or files: read from the file by xpath or jsonpath, else its lines
	private static Vector<String> Values(Element aValue, File aInput) throws Exception
	{
		Vector<String> values = new Vector<String>();
		String text = aValue == null ? "" : aValue.getTextContent().trim();
		if ("1".equals(aValue == null ? null : aValue.getAttribute("xpath")))
		{
			if (aInput == null)
				return values;
			NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(text, new InputSource(aInput.toURI().toString()), XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++)
				values.add(nodes.item(i).getTextContent().trim());
		}
		else if ("1".equals(aValue == null ? null : aValue.getAttribute("jsonpath")))
		{
			if (aInput == null)
				return values;
			Object o = JsonPath.read(aInput, text);
			if (o instanceof List)
				for (Object v : (List) o)
					values.add(String.valueOf(v));
			else if (o != null)
				values.add(String.valueOf(o));
		}
		else
		{
			for (String line : text.split("\n"))
				if (line.trim().length() > 0)
					values.add(line.trim());
		}
		return values;
	}

	// a value as a file: a URL, an absolute path, or a path relative to the token's file
	private static File Resolve(String aName, File aInput) throws Exception
	{
		if (aName.indexOf(BG_TURL.sProtocolSeparator) > 0)
			return new File(new BG_TURL(aName).LocalName());
		File f = new File(aName);
		return f.isAbsolute() || aInput == null ? f : new File(aInput.getParentFile(), aName);
	}

	public String Triggered(WF_TToken aToken, Element aAction, String aTrigger)
	{
		return "Error";
	}

	public void Cancel(String aTrigger)
	{
	}
}
