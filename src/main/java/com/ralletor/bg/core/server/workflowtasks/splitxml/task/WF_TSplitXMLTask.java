package com.ralletor.bg.core.server.workflowtasks.splitxml.task;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskCanceled;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.workflowtasks.task.WF_TTask;
import com.dorviza.utl.xml.NamespaceHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Splits each input XML file into one output file per node matched by the SPLIT_XPATH option. With
 * KEEP_CONTEXT, the document around each match is kept.
 */
public final class WF_TSplitXMLTask extends WF_TTask {

	/** The task name 
	 *
	 */
	public static final String sTaskName = "SplitXML"; //$NON-NLS-1$

    // option keys
    private static final String PARAMETER_KEY_SPLIT_XPATH = "SPLIT_XPATH"; //$NON-NLS-1$
    private static final String PARAMETER_KEY_KEEP_CONTEXT = "KEEP_CONTEXT"; //$NON-NLS-1$
    
    private static final String EXTENSION = "xml"; //$NON-NLS-1$

    /**Called to run the task of splitting XML
     * 
	 * @param pTicket The ticket for the task
	 * @see com.ralletor.bg.core.server.taskwrapper.TW_ETaskCanceled
	 */
    @Override
    @SuppressWarnings("rawtypes") //$NON-NLS-1$
	public int Execute(AT_TTicket pTicket) throws Exception {
    	int taskResult = 0;

        // BeginTask is paired with EndTask in the finally block, so EndTask runs on success, on
        // failure and on cancel.
        BeginTask(pTicket, "aecreatexml"); //$NON-NLS-1$
        try {
        	// options
            Hashtable lOptions = pTicket.Parameters();
            String lSplitXPath = (String) lOptions.get(PARAMETER_KEY_SPLIT_XPATH);
            // KEEP_CONTEXT counts only when the option holds Boolean.TRUE. A missing key or any
            // other value, including the string "true", gives false.
            boolean lKeepContext = Boolean.TRUE.equals(lOptions.get(PARAMETER_KEY_KEEP_CONTEXT));

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace-aware parsing keeps namespace URIs on the nodes that are copied into the
            // output documents.
            factory.setNamespaceAware(true);
            // do not resolve external entities or DTDs of the input files
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
            DocumentBuilder builder = factory.newDocumentBuilder();
            XPathFactory xPathFactory = XPathFactory.newInstance();
            XPath xPath = xPathFactory.newXPath();

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // One transformer is reused for every output file, and its encoding and indent are set
            // again before each transform.
            Transformer transformer = transformerFactory.newTransformer();
                        

            // output lists for the OK, warning and error results
            TW_TTask.TW_TTaskOutput OkList = new TW_TTask.TW_TTaskOutput("OK"); //$NON-NLS-1$
            TW_TTask.TW_TTaskOutput WarningList = new TW_TTask.TW_TTaskOutput("Warning"); //$NON-NLS-1$
            TW_TTask.TW_TTaskOutput ErrorList = new TW_TTask.TW_TTaskOutput("Error"); //$NON-NLS-1$
            // for all the inputfiles
            for (int i = 0; i < NumberTaskInputs(); i++) {
            	// With several inputs, progress advances per input file, e.g. 4 inputs at i = 2
            	// gives 50. With a single input it advances per output file in the save loop
            	// instead.
            	if (NumberTaskInputs() != 1) {
            		SetProgress((i * 100) / NumberTaskInputs());
            	}
                BG_TURL lInputURL = GetTaskInputContext(i).InputFile();
                				
            	// an input file to split
                File lFileToSplit = new File(lInputURL.LocalName());

                Info("Processing file {0}", lFileToSplit.getPath()); //$NON-NLS-1$
                // any failure puts the input file in the error list
                try {
	                // parse the xpath expression
	            	SetStage("splitxml.stage.parsexpath"); //$NON-NLS-1$
	            	XPathExpression xPathExpr = null; 
	            	String lSplitXPathResolved = null;
	            	try {
	            		// The resolved text is kept because it is checked for '[' later, when
	            		// deciding whether a context template can be built.
	            		lSplitXPathResolved = ResolveSmartNames(lSplitXPath);
	            		xPathExpr = xPath.compile(lSplitXPathResolved);
	            	} catch (XPathExpressionException xpee) {
	            		Error("splitxml.error.xpath_evaluation"); //$NON-NLS-1$
	                    System.out.println(xpee.toString());
	                    // Parse and XPath failures are rethrown so the per-file catch below adds
	                    // this input to the error list.
	                    throw xpee;
	            	}
	                // parse the xml document
	            	SetStage("splitxml.stage.parsexml"); //$NON-NLS-1$
	                Document oldDoc = null;
	                try {
	                	oldDoc = builder.parse(lFileToSplit);
	                } catch (SAXException se) {
	                	Error("splitxml.error.parse_inputfile"); //$NON-NLS-1$
	                    System.out.println(se.toString());
	                    throw se;
	                } catch (IOException ioe) {
	                	Error("splitxml.error.parse_inputfile"); //$NON-NLS-1$
	                    System.out.println(ioe.toString());
	                    throw ioe;
	                }
	                // SPLIT XML
	                // execute the xpath expression
	                SetStage("splitxml.stage.splitxml"); //$NON-NLS-1$
	                NodeList nodes; // Node list containing the nodes that match the xpath expression
	                try {
		                nodes = (NodeList) xPathExpr.evaluate(oldDoc, XPathConstants.NODESET);
	                } catch (XPathExpressionException xpee) {
	                	Error("splitxml.error.xpath_evaluation"); //$NON-NLS-1$
	                    System.out.println(xpee.toString());
	                    throw xpee;
	                }
	                //check if the inputfile is processed correctly
	                if (nodes.getLength() <= 0) {
		            	Error("splitxml.error.input_not_multiple_node"); //$NON-NLS-1$
		            	ErrorList.AddOutputFile(lInputURL);
		            }
		            else {
	                // SAVE SPLITTED XML FILES IN THE OUTPUT LOCATION
	                SetStage("splitxml.stage.savingxml"); //$NON-NLS-1$
	                int NumberOfFiles = nodes.getLength();
	                // This is the width for zero padding the file numbers, e.g. 250 matches give
	                // 3, so file 7 becomes "007".
	                int lLengthNumberOfFiles = String.valueOf(NumberOfFiles).length();
	                Document contextXmlDoc = null; 
	                if (lKeepContext) {
	                	// check if the nodes that are requested are all siblings
	                	boolean lSiblings = true;
	                	// The matches count as siblings only when every one has the very same
	                	// parent node object as the first.
	                	Node parentNode = nodes.item(0).getParentNode();
	                	for (int t = 1; t < nodes.getLength(); t++) {
	                		if (nodes.item(t).getParentNode()!= parentNode) {
	                			lSiblings = false;
	                			break;
	                		}
	                	}
	                	// a context document is only built for siblings and an xpath without predicate
	                	if (lSiblings && !lSplitXPathResolved.contains("[")) {
	                		// The template is a deep copy of the input in which only the first
	                		// match is kept. Every output file is made from it.
	                		contextXmlDoc = builder.newDocument();
	                		contextXmlDoc.appendChild(contextXmlDoc.importNode(oldDoc.getDocumentElement(), true));
	                		NodeList contextNodes = (NodeList)xPathExpr.evaluate(contextXmlDoc, XPathConstants.NODESET);
	                		Node parentContextNode = contextNodes.item(0).getParentNode();
	                		// check if the old document only contains the  first element of the contextNodes list
	                		for (int t = 1; t < contextNodes.getLength(); ++t) {
	                			Node curContextNode = contextNodes.item(t);
	                			// we need to remove the previous WHITESPACE as well
	                			Node previousNode = curContextNode.getPreviousSibling();
	                			// previous siblings of type Node.TEXT_NODE must be exclude from this test ifs ignorable whitespace
	                			if (previousNode.getNodeType() == Node.TEXT_NODE) {
	                				// we are on the whitespace
	                				// here as well we need to check it is whitespace and that it is the first node. 
	                				if (StringUtils.isWhitespace(((Text)previousNode).getWholeText())){
		                				if (previousNode.getPreviousSibling() == contextNodes.item(0)) {
		                					// it is whitespace and the sibling is the contextNode
		                					parentContextNode.removeChild(previousNode);
		                				} else contextXmlDoc = null;
		                			} else contextXmlDoc = null;
	                			} else {
	                				// if not text node and not first element sibling -> extract context
	                				if (previousNode!= contextNodes.item(0)) contextXmlDoc = null;
	                			}
	                			if (contextXmlDoc == null) break;
	                			// Removing each match as soon as it is checked makes the next
	                			// match adjacent to the first. For example, "first, ws, second,
	                			// ws, third" passes: once second and its whitespace go, third
	                			// follows first with one whitespace node between.
	                			parentContextNode.removeChild(curContextNode);
	                		}
	                	}
	                }
	                for (int NumberOfFilesIterator = 0; NumberOfFilesIterator < NumberOfFiles; NumberOfFilesIterator ++) {
	                	// Single input: 10 output files at iterator 3 gives progress 30.
	                	if (NumberTaskInputs() == 1) {
	                		SetProgress((NumberOfFilesIterator * 100) / NumberOfFiles);
	                	}
	                	Document xmlDoc = builder.newDocument();
	                	if (contextXmlDoc != null) {
	                		// we have a context docoment, we can import the expected node that must be replaced by a node from the nodes list
	                		xmlDoc.appendChild(xmlDoc.importNode(contextXmlDoc.getDocumentElement(), true));
	                		// The template holds exactly one match, the first. Its copy in xmlDoc
	                		// is replaced, so the template itself stays unchanged for the next
	                		// file.
	                		NodeList contextNode = (NodeList)xPathExpr.evaluate(xmlDoc, XPathConstants.NODESET);
	                		// there should only be one, replace it
	                		Node old = contextNode.item(0);
	                				
	                		Node node = nodes.item(NumberOfFilesIterator);
	                		// The match has to be imported into xmlDoc before it can be inserted;
	                		// DOM rejects a node owned by another document.
	                		Node nu = old.getOwnerDocument().importNode(node, true);
	                		old.getParentNode().replaceChild(nu, old);
	                			                			
	                	} else if (lKeepContext) {
	                		// keep all siblings of the node that matches the xpath
	                		xmlDoc.appendChild(xmlDoc.importNode(oldDoc.getDocumentElement(), true));
	                		NodeList lToBeDeletedNodes = (NodeList)xPathExpr.evaluate(xmlDoc, XPathConstants.NODESET);
	                		Vector<Node> lSiblingNodes = new Vector<Node>();
	                		// we will not delete the requested index
	                		Node lRequestedNode = lToBeDeletedNodes.item(NumberOfFilesIterator);
	                		// loop all nodes that will be deleted and save the siblings in the vector
	                		for (int g = 0; g < lToBeDeletedNodes.getLength(); g ++) {
	                			Node node = lToBeDeletedNodes.item(g); 
	                			// loop all his sibling nodes and check if the sibling should be deleted.
	                			NodeList lSiblings = node.getParentNode().getChildNodes();
								for (int o = 0; o < lSiblings.getLength(); o++) {
									// check if the node in the sibling list is a sibling of the node in the  lToDeleteNodes list
									Node sibling = lSiblings.item(o);
									// check if the sibling matches the instance of the requested node
									if (!(sibling instanceof Element)) continue;
									if (lRequestedNode == sibling) continue;
									
									// if the sibling is a node an the node is also a node, then both node names should be the same or the node can be deleted.
									if ((sibling instanceof Element) && (node instanceof Element)) {
										// Siblings whose name differs from the match are kept.
										if (((Element)sibling).getNodeName() != node.getNodeName()) continue;
									}
									// Matches under one parent share one sibling list, so
									// duplicates are skipped. Removal is deferred because the
									// child NodeList is live and would shift while being iterated.
									if (!lSiblingNodes.contains(sibling)) lSiblingNodes.add(sibling);
								}
	                		}
	                		// we have collected all the nodes that need to be deleted, delete them from the xmlDoc
	                		for (Node sibling : lSiblingNodes) {
	                			if (sibling.getParentNode() != null) {
	                				sibling.getParentNode().removeChild(sibling);
	                			}
	                		}
	                	} else {
			                // Without context, each match becomes the root of its own document.
			                // The cast fails for a match that is not an element, and the input
			                // then goes to the error list.
			                Element ele = (Element)nodes.item(NumberOfFilesIterator);
			                
		                	xmlDoc.appendChild(xmlDoc.importNode(nodes.item(NumberOfFilesIterator),true));
		                	Element docRoot = xmlDoc.getDocumentElement();
		                	
		                	// Skipped when the match is the document element, whose parent is the
		                	// Document node.
		                	if (ele.getParentNode() != null && ele.getParentNode().getNodeType() == Node.ELEMENT_NODE) {
		                		NamespaceHandler.AddAncestorNamespacesToNode(docRoot, (Element)ele.getParentNode());
		                	}
	                	}
	                	
	                    // "filenumber" is 1-based and not padded. With 12 files the first output
	                    // gets "1", and "01" as "paddedfilenumber".
	                    String StringNumberOfFilesIterator = String.valueOf(1 + NumberOfFilesIterator);
	                    GetTName().SetValue("filenumber", StringNumberOfFilesIterator); //$NON-NLS-1$ //$NON-NLS-2$
	                    
	                    while (StringNumberOfFilesIterator.length() < lLengthNumberOfFiles) {
	                            StringNumberOfFilesIterator = "0" + StringNumberOfFilesIterator; //$NON-NLS-1$
	                    }
	                    
	                    GetTName().SetValue("paddedfilenumber", StringNumberOfFilesIterator); //$NON-NLS-1$ //$NON-NLS-2$
	                    
	                    // THIS NEEDS TO HAPPEN PER OUTPUTFILE TO BE CREATED BECAUSE OF $xyz()$ OUTPUTNAME VARIABLES!!!!!!!!!!!!!!!
	                    BG_TURL lOutputURL = PrepareOutputDirectory();
	                    
	                    // The name is resolved only after "filenumber" and "paddedfilenumber" are
	                    // set for this file, so smart names in it get this file's values.
	                    String out = ResolveSmartNames(OutputName());
	                    if (out == null) {
	                    	Error("splitxml.error.invalidfilename", OutputNameRaw()); //$NON-NLS-1$
	                    	throw new Exception("TW_TTask.OutputName() returned null"); //$NON-NLS-1$
	                    }
	                    
	                    // add an extension only if the name does not have one
	                    if (!FilenameUtils.isExtension(out, EXTENSION)) {
	                    	out += "." + EXTENSION; //$NON-NLS-1$
	                    }

	                    BG_TURL lFileURL = lOutputURL.Child(out);
	                    String lOutputName;
	                    // Create a local file
	                    try {
	                    	lOutputName = lFileURL.LocalName();
	                    } catch (Exception e) {
	                    	Error("splitxml.error.invalidoutputfile", lFileURL.toString2()); //$NON-NLS-1$
	                    	throw e;
	                    }
	                    File lLocalFile = new File(lOutputName);
	                    // Check if a file with this name already exists
	                    if (lLocalFile.exists()) {
	                    	// The existing file is overwritten after the warning. Matches whose
	                    	// names resolve to the same file overwrite each other.
	                    	Warning("splitxml.warning.overwriteoutputfile", lFileURL.toString2()); //$NON-NLS-1$
	                    }
	                    
	                    try {
	                        // Save the output to a local file with the original encoding if it exists
	                        DOMSource source = new DOMSource(xmlDoc);
	                        FileOutputStream fos = new FileOutputStream(lLocalFile);
	                        StreamResult result = new StreamResult(fos);
	                        // The input's declared encoding is reused. getXmlEncoding is null when
	                        // the input declares none, and UTF-8 is used then.
	                        transformer.setOutputProperty(OutputKeys.ENCODING, (oldDoc.getXmlEncoding() == null) ? "UTF-8" :  oldDoc.getXmlEncoding());  //$NON-NLS-1$ // if not supplied, then use UTF-8
	                        transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
	                        transformer.transform(source, result);
	                        fos.close();
	                    } catch (TransformerException te) {
	                        Error("splitxml.error.couldnotsavetofile", lLocalFile.toString()); //$NON-NLS-1$
	                        throw te;
	                    }
	                    
	                    Info("splitxml.info.xmlfilesaved", lLocalFile.getName()); //$NON-NLS-1$
	                    // Type the resultfile

	                    AddOutputFileTypePattern(lLocalFile.getName(), "XML"); //$NON-NLS-1$
	                    
	                    // A file enters the OK list only after it has been saved.
	                    OkList.AddOutputFile(lFileURL);
	                }
		            }
                } catch(Throwable t) {
                	// Rethrowing leaves the input loop: later inputs are not processed, no output
                	// lists are added, and the outer catch sets result 3.
                	ErrorList.AddOutputFile(lInputURL);
            		throw t;
            	}
            }            
            
            AddTaskOutputContext(OkList);
            AddTaskOutputContext(WarningList);
            AddTaskOutputContext(ErrorList);
            
            // Result codes are 3 for error, 1 for warning and 0 for OK. A run with no outputs at
            // all also gives 3.
            if (ErrorList.NumberOfOutputs() > 0) {
				// Error
				taskResult = 3;
            } else if (WarningList.NumberOfOutputs() > 0) {
            	// Warning
				taskResult = 1;
			} else if (OkList.NumberOfOutputs() > 0) {
				// No error no warning
            	taskResult = 0;
			} else {
				// no outputs at all
				taskResult = 3;
			}
        } catch (TW_ETaskCanceled tce) {
        	Info("splitxml.info.taskcanceled"); //$NON-NLS-1$
        	// Cancellation is rethrown instead of becoming result 3.
        	throw tce;
        } catch (Throwable pT) {
            // pass whatever exception occurred to the log mechanism
        	Log(pT);
            taskResult = 3;
        } finally {
        	// end the task
             EndTask(pTicket);
        }
        
        return taskResult;

	}
}
