/*
 * Merges the nodes that an XPath selects from each task input XML file into one new document and
 * writes it as a single XML output file. Execute reads the "root" and "xpath" parameters, resolves
 * smartnames in them, and builds an empty DOM with the same builder that later parses every input.
 * For each input it evaluates the XPath against the parsed document and deep-copies the matches
 * under one shared root element. The output file name gets the first input's extension or ".xml",
 * and the file is registered as an "XML" task output. Cancellation is checked between the stages,
 * so a cancel request stops the work before the next file or the output is written.
 */
package com.ralletor.bg.core.server.workflowtasks.joinxml.task;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskCanceled;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.workflowtasks.task.WF_TTask;
import com.dorviza.utl.xml.NamespaceContextSimpleProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WF_TJoinXML extends WF_TTask
  {
  public static final String sTaskName = "joinxml";

  /**
   * <p>Main method for joinxml.</p>
   *
   * @param iTicket - in-coming ticket
   * @return a response-code
   * @throws Exception exception occurred
   */
  public int Execute(AT_TTicket iTicket) throws Exception
    {
    int status = 0;

    // 1. preliminary
    BeginTask(iTicket, "aemergexml");

    // 2. open uri or get inputfile
    if (NumberTaskInputs() > 0)
      GetTaskInputContext(0);

    // 3. processing
    if (Canceled())
      {
      throw new TW_ETaskCanceled(sTaskName);
      }

    Hashtable parmTab = iTicket.Parameters();
    String root = (String) parmTab.get("root");
    // An empty root parameter counts as missing, so the root element is later named after the
    // first input that yields matches.
    if (root == null || root.length() <= 0)
      root = null;

    String xpath = (String) parmTab.get("xpath");
    if (xpath == null || xpath.length() <= 0)
      xpath = "/*/*";
    if (xpath.startsWith("xpath:"))
      xpath = xpath.substring("xpath:".length());

    // B. resolve smartnames (if necessary)
    String lRoot = root;
    String lXPath = xpath;
    // Resolution runs only while the value still holds unresolved smartnames, and a partial
    // resolution aborts the task with the raw value in the message.
    if (!(root == null || T_TName.IsFullyResolved(root)))
      {
      lRoot = ResolveSmartNames(root);
      if (!WasFullyResolved(lRoot, root))
        throw new Exception("Problem resolving smartnames for " + root);
      }
    if (!T_TName.IsFullyResolved(xpath))
      {
      lXPath = ResolveSmartNames(xpath);
      if (!WasFullyResolved(lXPath, xpath))
        throw new Exception("Problem resolving smartnames for " + xpath);
      }

    if (Canceled())
      throw new TW_ETaskCanceled(sTaskName);

    // C. open root xml-element
    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    // The builder made here both creates the output document and parses every input, so these
    // settings apply to all of them.
    docFactory.setValidating(false);
    // non-validating
    docFactory.setNamespaceAware(true);
    docFactory.setIgnoringElementContentWhitespace(true);
    // yes, ignore spaces, etc.
    // no external entities or DTDs
    docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    // External entities and external DTD loading are switched off for every parsed input.
    docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
    Document doc = docBuilder.newDocument();
    Element rootElt = null;
    if (lRoot != null)
      try
        {
        rootElt = doc.createElement(lRoot);
        doc.appendChild(rootElt);
        }
      catch (Throwable e)
        {
        // An invalid element name, such as one with a space, makes createElement fail, and that
        // error is rethrown here with the name.
        throw new Exception("Problem creating root XML-element " + lRoot, e);
        }

    XPath xPath = XPathFactory.newInstance().newXPath();
    // One namespace context serves the XPath across all loop iterations, and each parsed input
    // passes its namespace declarations to it before evaluation.
    NamespaceContextSimpleProvider nsc = new NamespaceContextSimpleProvider();
    xPath.setNamespaceContext(nsc);
    // D. for all inputfiles...
    for (int i = 0; i < NumberTaskInputs(); i++)
      {
      if (Canceled())
        throw new TW_ETaskCanceled();
      BG_TURL inf = GetTaskInputContext(i).InputFile();
      SetStage(inf.FileName());
      File f = new File(inf.LocalName());

      BufferedInputStream ist = null;
      try
        {
        FileInputStream fin = new FileInputStream(f);
        ist = new BufferedInputStream(fin, 8192);
        // A malformed input ends the whole task; the finally block still closes its stream.
        Document parsedDoc = docBuilder.parse(ist);
        // register the namespaces of the parsed document (default namespace as prefix "d")
        nsc.ExtractNamespaceInfo(parsedDoc.getDocumentElement(), "d", true);

        NodeList nodes = (NodeList) xPath.evaluate(lXPath, parsedDoc.getDocumentElement(), XPathConstants.NODESET);
        // An input without matches is only logged and adds nothing, so the task does not fail for
        // it.
        if (nodes == null || nodes.getLength() <= 0)
          {
          Log2(0, true, "No nodes found for xpath " + lXPath + " in " + f);
          }
        else
          {
          if (rootElt == null)
            {
            // Without a root parameter, the first matching input's top tag is reused, so input
            // <orders> gives output <orders>, and later inputs with other top tags still append
            // under it.
            rootElt = doc.createElement(parsedDoc.getDocumentElement().getTagName());
            doc.appendChild(rootElt);
            }
          for (int j = 0; j < nodes.getLength(); j++)
            {
            Node nd = nodes.item(j);
            // importNode is needed because the matched nodes belong to the parsed document, and
            // DOM refuses to append nodes owned by another document.
            rootElt.appendChild(doc.importNode(nd, true));
            // deep copy nodes
            }
          }
        }
      finally
        {
        if (ist != null)
          ist.close();
        }
      }

    if (Canceled())
      throw new TW_ETaskCanceled(sTaskName);
    doc.normalizeDocument();
    // clean-up document

    // E. create Outputfile
    String ext = null;
    if (NumberTaskInputs() > 0)
      ext = GetTaskInputContext(0).InputFile().Extension();
    // A missing extension or one without a dot falls back to ".xml".
    if (ext == null || ext.indexOf('.') < 0)
      ext = ".xml"; // default

    BG_TURL of = PrepareOutputDirectory();
    File outdir = new File(of.LocalName());
    String ofname = OutputName();
    if (ofname == null)
      throw new Exception("Problem constructing the name for the output file (possibly smartname-resolving related).");
    // A name without a dot gets the extension, so "merged" with a first input "a.xml" becomes
    // "merged.xml"; a name that already has a dot is used as is.
    if (ofname.indexOf('.') < 0)
      ofname += ext;

    File outFile = new File(outdir, ofname);
    FileOutputStream ostr = new FileOutputStream(outFile);
    OutputStream ost = new BufferedOutputStream(ostr, 8192);

    Transformer softTransformer = TransformerFactory.newInstance().newTransformer();
    softTransformer.setOutputProperty(OutputKeys.INDENT, "no");
    softTransformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    try
      {
      // Only the document element is serialized, unindented and UTF-8 encoded; closing the
      // buffered stream also closes the file stream under it.
      softTransformer.transform(new DOMSource(doc.getDocumentElement()), new StreamResult(ost));
      ost.flush();
      }
    finally
      {
      if (ost != null)
        ost.close();
      }

    // The output URL combines the prepared output directory with the written file name and is
    // published as an "XML" output with a matching file-type pattern.
    BG_TURL ofURL = new BG_TURL(of, outFile.getName());
    if (ofURL != null)
      {
      TW_TTask.TW_TTaskOutput out = new TW_TTask.TW_TTaskOutput("XML");
      AddTaskOutputContext(out);
      out.AddOutputFile(ofURL);
      AddOutputFileTypePattern(ofURL.FileNameAsPattern(), "XML");
      }

    // 4. cleanup
    EndTask(iTicket);

    // 5. return response (default == 0)
    return status;
    }
  }
