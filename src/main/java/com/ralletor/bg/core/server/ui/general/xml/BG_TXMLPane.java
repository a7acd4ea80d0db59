/*
 * Shows XML in a styled text pane and maps text positions to the DOM nodes that produced them. The
 * constructor attaches BG_TXMLColorizer as a document listener. setXMLDocument walks the DOM tree
 * in document order, searches the current text for each node's markup, and appends every span it
 * finds to two parallel lists, one of ranges and one of nodes. getXMLNodeForPosition and
 * getRangesForXMLNode read those lists in either direction, so the text must be set before the
 * model. A main method builds a two-pane demo around the pane, and a nested string class lets the
 * walk take many substrings without copying.
 */
package com.ralletor.bg.core.server.ui.general.xml;

import com.dorviza.utl.xml.XMLUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public class BG_TXMLPane extends JTextPane {
	/**
	 * Entry i of mRanges is the inclusive text span for entry i of mNodes. Both lists grow only
	 * together in processNode and are cleared together in setXMLDocument, so their sizes stay
	 * equal. One node can appear more than once, for example an element with both a start tag and
	 * an end tag.
	 */
	private ArrayList<Range> mRanges = new ArrayList<>();
	private ArrayList<Node> mNodes = new ArrayList<>();
	/**
	 * The DOM model whose nodes the recorded spans refer to; null until setXMLDocument is given
	 * one.
	 */
	private Document mXMLDocument = null;

	/**
	 * Kept so that a later setTextToXMLDocumentHandler call can unregister it from the document
	 * before the replacement is added.
	 */
	private BG_TAbstractTextToXMLDocumentHandler mTextToXMLDocumentHandler = null;
	
	private BG_TXMLColorizer mColorizer; // colors & marks velocity tokens unmodifiable etc....
	/**
	 * Both ends are inclusive: Range(5, 9) contains 5, 9 and every position between them.
	 */
	private static class Range {
		private int mStart;
		private int mEnd;

		public Range(int start, int end) {
			mStart = start;
			mEnd = end;
		}

		public boolean contains(int loc) {
			return (loc >= mStart && loc <= mEnd);
		}
	}
	
	public BG_TXMLPane() {
		setTabWidth(4); // nice tabwidth
				
		mColorizer = new BG_TXMLColorizer(this);
		getDocument().addDocumentListener(mColorizer);
	}
	
	// sets both the text & the DOM model, which is useful for setting a correct model
	public void setXML(String xml, Document xmlDocument) {
		// Order matters here, because setXMLDocument scans the pane text for each node's markup,
		// so the text has to be in place first.
		setText(xml);
		setXMLDocument(xmlDocument);
	}
	
	// sets the document as the current DOM model
	// needs the text to have been set before!
	public synchronized void setXMLDocument(Document xmlDocument) {
		// Replaces the model and rebuilds both lists from scratch. With a null model, or text that
		// is empty or only whitespace, the lists stay empty. If the scan throws, the error is
		// printed and the spans found before the failure are kept.
		mXMLDocument = xmlDocument;
		// clear the old node ranges
		mRanges.clear();
		mNodes.clear();
		
		// convert the complete DOM text to the node ranges
		if (mXMLDocument != null && getText() != null && !getText().trim().isEmpty()) {
			try {
				// The text is read straight from the pane's document and wrapped once in
				// BG_TString, so every per-node substring in processNode shares that one array;
				// position 0 starts the walk at the Document node.
				processNode(xmlDocument, new BG_TString(getDocument().getText(0, getDocument().getLength())), 0);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	// gets the current DOM document model of the XML edited text
	public synchronized Document getXMLDocument() {
		return mXMLDocument;
	}
	
	public void setTextToXMLDocumentHandler(BG_TAbstractTextToXMLDocumentHandler textToXMLDocumentHandler) {
		// The old handler is unhooked in both directions, listener and back-reference, before the
		// new one is wired in. Passing null only detaches the current handler.
		if (mTextToXMLDocumentHandler != null) {
			getDocument().removeDocumentListener(mTextToXMLDocumentHandler);
			mTextToXMLDocumentHandler.setXMLPane(null);
		}
		mTextToXMLDocumentHandler = textToXMLDocumentHandler;
		if (mTextToXMLDocumentHandler != null) {
			mTextToXMLDocumentHandler.setXMLPane(this);
			getDocument().addDocumentListener(mTextToXMLDocumentHandler);
		}
	}

	public Node getXMLNodeForPosition(int position) {
		// Searches from the last entry down, so the most recently recorded span wins. The Document
		// span covers everything and is recorded first. Attribute spans lie inside their element's
		// start-tag span but are recorded after it, so a position inside id="1" of <item id="1">
		// returns the Attr rather than the Element. A position in no span, such as whitespace-only
		// text between tags, gives null.
		for (int i = mRanges.size() - 1; i >= 0; i--) {
			if (mRanges.get(i).contains(position))
				return mNodes.get(i);
		}
		return null;
	}

	/**
	 * Collects every span recorded for the node, compared with equals, each as {start, end}
	 * inclusive. An element with an end tag gives two arrays, and a node with no spans gives an
	 * empty list.
	 */
	public List<int[]> getRangesForXMLNode(Node node) {
		List<int[]> arr = new ArrayList<>();
		for (int i = 0; i < mNodes.size(); i++) {
			if (node.equals(mNodes.get(i))) {
				arr.add(new int[] { mRanges.get(i).mStart, mRanges.get(i).mEnd });
			}
		}
		return arr;
	}

	public void setTabWidth(int charactersPerTab) {
		FontMetrics fm = getFontMetrics(getFont());
		// Tab stops are measured in pixels from the width of a space in the current font: with a
		// 7-pixel space and 4 characters, the stops fall at 28, 56, 84 and so on.
		int charWidth = fm.charWidth(' ');
		int tabWidth = charWidth * charactersPerTab;
		TabSet tabs = createFixedTabSet(tabWidth);
		SimpleAttributeSet attributeSet = new SimpleAttributeSet();
		StyleConstants.setTabSet(attributeSet, tabs);
		StyledDocument styledDocument = getStyledDocument();
		styledDocument.setParagraphAttributes(0, styledDocument.getLength(), attributeSet, false);
	}

	public BG_TXMLColorizer getXMLColorizer() {
		return mColorizer;
	}
	public void addNodeAsVelocityIteration(Node node, int insertPos) throws BadLocationException 
	{
		// Inserts at insertPos one #foreach( $child in $parent ) ... #end block for each distinct
		// child element tag name, in the order the names first appear. For
		// <sheet><item/><item/><note/></sheet> this gives one block for item and one for note,
		// both iterating over $sheet. A non-element or childless node inserts nothing, and an
		// element with only text children inserts an empty string.
		if (node.getNodeType() != Node.ELEMENT_NODE || !node.hasChildNodes())
			return; // only elements containing nodes matter	
		
		Element ele = (Element) node; 
		NodeList nodeList = node.getChildNodes();
		
		// add a foreach directive for every distinct child element tag name on the insertion position
		// for the $ the tagName of the current node is used.
		StringBuilder sb = new StringBuilder();
		HashSet<String> uniqueTagNames = new HashSet<>();
		
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node n = nodeList.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE) // only elements matter
				continue;
			Element e = (Element) n;
			if (uniqueTagNames.contains(e.getTagName())) {
				continue;
			}
			sb.append("#foreach( $");
			sb.append(e.getTagName());
			sb.append(" in $");
			sb.append(ele.getTagName());
			sb.append(" )\n");
			sb.append("\n");
			sb.append("#end\n");
			sb.append("\n");
			uniqueTagNames.add(e.getTagName());
		}
		getDocument().insertString(insertPos, sb.toString(), new SimpleAttributeSet());
	}
	// records the text ranges of the node and its children, starting from pos; returns the position after the node.
	private int processNode(Node node, BG_TString text, int pos) throws BadLocationException {
		// the text from pos onwards
		BG_TString nodeText = text.substring(pos);

		// Each branch looks for the node's markup in nodeText, which is the text from pos on, and
		// turns the offset it finds back into an absolute one by adding pos. Each call returns the
		// position after its own markup, and that value is handed to the next node, so a search
		// never goes back. As a result, two elements with the same name map to successive
		// occurrences rather than both to the first. expectEndNode records whether a start tag was
		// not self-closing, so the end tag is looked for after the children.
		boolean expectEndNode = false;
		// The Document span runs from the first child's markup to the last character of the text.
		// It is recorded only for a call at position 0, and only when the first child is a
		// processing instruction, an element or a comment. pos stays unchanged, so the children
		// are searched from the start.
		if (Node.DOCUMENT_NODE == node.getNodeType()) {
			// the Document node ranges from its first child until the end of the text
			Document doc = (Document) node;
			String pieToFind = null;
			Node n = doc.getFirstChild();
			if (Node.PROCESSING_INSTRUCTION_NODE == n.getNodeType()) {
				//detect processing instructions (prolog)
				pieToFind = "<?" + n.getNodeName();
			} else if (Node.ELEMENT_NODE == n.getNodeType()) {
				pieToFind = "<" + n.getNodeName();
			} else if (Node.COMMENT_NODE == n.getNodeType()) {
				pieToFind = "<!--";
			}
			if (pieToFind != null) {
				if (pos == 0) {
					int nodeStart = nodeText.indexOf(pieToFind);
					int nodeEnd = nodeText.length() - 1;
					mRanges.add(new Range(nodeStart, nodeEnd)); // from start of the first node until end of document
					mNodes.add(node);
				}
			}
		}
		else if (Node.PROCESSING_INSTRUCTION_NODE == node.getNodeType()) {
			// find the occurence of the tag-name, which is where the node start. The end node start at the closing of the tag
			int relativeStart = nodeText.indexOf("<?" + ((ProcessingInstruction) node).getTarget());
			int start = pos + relativeStart;
			// end points at the '>' of the closing ?>, one past the '?' that was found. For <?xml
			// version="1.0"?> at position 0, ?> is found at 19, so the span is 0 to 20 and the
			// next search begins at 21.
			int end = pos + nodeText.indexOf("?>", relativeStart) + 1;
			
			mRanges.add(new Range(start, end));
			mNodes.add(node);
			pos = end + 1;
		} else if (Node.ELEMENT_NODE == node.getNodeType()) {
			// find the occurence of the tag-name, which is where the ranges start. The end node start at the closing of the tag (/> or >)
			Element ele = (Element) node;
			String tagName = ele.getTagName();
			int relativeStart = nodeText.indexOf("<" + tagName);
			int start = pos + relativeStart;
			// The span covers the start tag from its '<' to the first '>' after it. If the
			// character before that '>' is '/', as in <br/>, no end tag is expected.
			int relativeEnd = nodeText.indexOf(">", relativeStart);
			
			// check expecting end-node
			expectEndNode = nodeText.charAt(relativeEnd - 1) != '/';

			int end = pos + relativeEnd;
			
			mRanges.add(new Range(start, end));
			mNodes.add(node);
			
			// search the attributes only in the part of the start tag after the tag-name
			BG_TString currentPart = text.substring(start + tagName.length() + 1, end);
			NamedNodeMap atts = ele.getAttributes();
			for (int i = 0; i < atts.getLength(); i++) {
				Node att = atts.item(i);
				// The attribute name is quoted so that characters such as '.' or ':' are taken
				// literally. It must follow whitespace and be followed by '=' and a quoted value,
				// so the tail of a longer attribute name does not match.
				Matcher match = Pattern.compile("\\s+(" + Pattern.quote(att.getNodeName()) + "\\s*=\\s*((\"[^\"]*\")|('[^']*')))").matcher(currentPart);
				if (match.find()) {
					// Offsets in currentPart start just past the tag name. For <item id="1"> at 0,
					// currentPart is the text from 5 to 11, ' id="1"'. Group 1 starts at 1 and the
					// match ends at 7, which gives the Attr the span 6 to 11, from the i of id to
					// the closing quote. An attribute whose text does not match gets no span.
					int startPos = start + tagName.length() + 1 + match.start(1);
					int endPos = start + tagName.length() + 1 + match.end() - 1;
					mRanges.add(new Range(startPos, endPos));
					mNodes.add(att);
				}
			}

			// Set the new pos
			pos = end + 1;
		} else if (Node.TEXT_NODE == node.getNodeType()) {
			Text txt = (Text) node;
			// Text that is empty or only whitespace gets no span and leaves pos unchanged.
			// Otherwise the span is the first run of characters without '<' from pos on, which
			// includes any whitespace before the text and runs up to the next tag.
			if (!txt.getData().trim().isEmpty()) {
				// search in our text!
				Matcher match = Pattern.compile("[^<]+").matcher(nodeText); // match until the next '<'
				if (match.find()) {
					int start = pos + match.start();
					int end = pos + match.end() - 1;
					mRanges.add(new Range(start, end));
					mNodes.add(node);
					
					// Set the new pos
					pos = end + 1;					
				}
			}
		} else if (Node.COMMENT_NODE == node.getNodeType()) {
			// The comment data is matched literally between <!-- and -->; if it is not found, the
			// comment gets no span and pos does not move.
			Matcher match = Pattern.compile("<!--" + Pattern.quote(((Comment) node).getData()) + "-->").matcher(nodeText);
			if (match.find()) {
				int start = pos + match.start();
				int end = pos + match.end() - 1;
				mRanges.add(new Range(start, end));
				mNodes.add(node);
				// Set the new pos
				pos = end + 1;					
			}
		} else if (Node.CDATA_SECTION_NODE == node.getNodeType()) {
			// find CDATA
			Matcher match = Pattern.compile("<!\\[CDATA\\[" + Pattern.quote(((CDATASection) node).getData()) + "\\]\\]>").matcher(nodeText);
			// A CDATA section is handled the same way as a comment, with its content matched
			// literally between the section delimiters.
			if (match.find()) {
				int start = pos + match.start();
				int end = pos + match.end() - 1;
				mRanges.add(new Range(start, end));
				mNodes.add(node);
				// Set the new pos
				pos = end + 1;					
			}
		}
		
		// Children are walked after the node's own markup, and each one starts where the previous
		// one stopped.
		NodeList nodeList = node.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			pos = processNode(nodeList.item(i), text, pos);
		}
		
		// After the children, an element whose start tag was not self-closing looks for its exact
		// end tag </name> from the current pos. A missing end tag adds nothing.
		if (Node.ELEMENT_NODE == node.getNodeType() && expectEndNode) {
			String tagName = ((Element) node).getTagName();
			// Expect end node
			nodeText = text.substring(pos);

			int relativeStart = nodeText.indexOf("</" + tagName + ">");
			if (relativeStart >= 0) {
				int start = pos + relativeStart;
				// end is the closing '>': for </item> starting at 20, 20 + 4 + 2 gives 26.
				int end = start + tagName.length() + 2;
				mRanges.add(new Range(start, end));
				mNodes.add(node);
			
				pos = end + 1;
			}
		}
		return pos;
	}
	/**
	 * Builds 60 evenly spaced stops at tabWidth, 2 * tabWidth, and so on up to 60 * tabWidth.
	 */
	private static TabSet createFixedTabSet(float tabWidth) {
		// set 60 tabs
		TabStop[] tabs = new TabStop[60];
		float pos = tabWidth;
		for (int i = 0; i < tabs.length; i++) {
			tabs[i] = new TabStop(pos);
			pos += tabWidth;
		}
		return new TabSet(tabs);
	}
	
	/**
	 * Demo entry point: applies the system look and feel, keeping the default if that fails, then
	 * builds the window on the event dispatch thread.
	 */
	public static void main(String[] args) {
	    try {
	        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	    } catch (Exception e) { 
	    	e.printStackTrace();
	    }
	    
	    SwingUtilities.invokeLater(new Runnable() {
	        public void run() {
	            createAndShowGUI();
	        }
	    });
	}

	private static void createAndShowGUI() {
	    // Create and set up the window.
	    JFrame frame = new JFrame("BG_TXMLPane Demo");
	    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	    
	    // xmlf1 is the output pane, shown on the right. xmlf2 is the input pane on the left, and
	    // it is the only one with the Velocity adapter and the popup menu.
	    final BG_TXMLPane xmlf1 = new BG_TXMLPane();
	    
	    xmlf1.setTextToXMLDocumentHandler(new BG_TDefaultTextToXMLDocumentHandler());
	    JScrollPane xml1P = new JScrollPane(xmlf1);
	    xml1P.setPreferredSize(new Dimension(480, 640));

	    final BG_TXMLPane xmlf2 = new BG_TXMLPane();
	    
	    xmlf2.setTextToXMLDocumentHandler(new BG_TDefaultTextToXMLDocumentHandler());
	    JScrollPane xml2P = new JScrollPane(xmlf2);
	    xml2P.setPreferredSize(new Dimension(480, 640));

	    BG_TVelocityTextPaneAdapter adapter = new BG_TVelocityTextPaneAdapter();
	    adapter.install(xmlf2);
	    adapter.registerVariable("piet");
	    adapter.registerVariable("piraat");
	    adapter.registerRepeatingContent("item", "xmlf1.find(\"/sheet/item\")");
	    
	    adapter.addTokenListener(new BG_IVelocityTokenListener() {
			
			@Override
			public void tokenRemoved(BG_TVelocityTokenEvent event) {
				System.out.println(event.getType() + " Removed:");
				System.out.println(event.getData().toString());
			}
			
			@Override
			public void tokenAdded(BG_TVelocityTokenEvent event) {
				System.out.println(event.getType() + " Added:");
				System.out.println(event.getData().toString());
			}
	    }); 
	    
	    // The input pane's colorizer takes its unmodifiable regions from the adapter's current
	    // token offsets and lengths.
	    xmlf2.getXMLColorizer().setUnmodifiable(new BG_TTextColorizer.Unmodifiable() {
			
			@Override
			public Collection<int[]> getUnmodifiableParts() {
				return adapter.getTokenOffsetsAndLengths(); // ask the adapter where the virtual tokens are!
			}
		});
	    
		JPopupMenu popup = new JPopupMenu();
		
		Action addToOutputAction = new AbstractAction() {					
			@Override
			public void actionPerformed(ActionEvent ev) {
				// The lower selection bound picks a node in the input pane. That node's
				// child-element blocks are then inserted at the output pane's caret.
				int loc = Math.min(xmlf2.getSelectionStart(), xmlf2.getSelectionEnd());
				Node currentNode = xmlf2.getXMLNodeForPosition(loc);
				try {
					xmlf1.addNodeAsVelocityIteration(currentNode, xmlf1.getCaretPosition());
				} catch (BadLocationException e) {
					e.printStackTrace();
				}
			}
		};
		addToOutputAction.putValue(AbstractAction.NAME, "Add Selection to Output as Velocity Iteration");
		popup.add(addToOutputAction);
		
		Action insertVelocityVariable = new AbstractAction() {	
			private int mVarCount = 0;
			@Override
			public void actionPerformed(ActionEvent ev) {
				int loc = xmlf2.getCaretPosition();
				try {
					// Pre-increment makes the first inserted name var1. The counter belongs to
					// this action instance and is never reset.
					adapter.addVariable("var" + ++mVarCount, loc);
				} catch (BadLocationException e) {
					e.printStackTrace();
				}
			}
		};
		insertVelocityVariable.putValue(AbstractAction.NAME, "Insert Velocity Variable");
		popup.add(insertVelocityVariable);
		
		
		Action insertVelocityRepeating = new AbstractAction() {	
			@Override
			public void actionPerformed(ActionEvent ev) {
				int loc = xmlf2.getCaretPosition();
				try {
					adapter.addRepeatingContent("book", "xmlf1.find(\"/bookstore/book\")", loc);
				} catch (BadLocationException e) {
					e.printStackTrace();
				}
			}
		};
		insertVelocityRepeating.putValue(AbstractAction.NAME, "Insert Repeating Content");
		popup.add(insertVelocityRepeating);

		xmlf2.setComponentPopupMenu(popup);
		
		
	    JToolBar xml1TB = new JToolBar();
	    final JFileChooser fc = new JFileChooser();	    
	    Action selectXMLAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ev) {
		        // This one action serves both toolbars; a cancelled dialog does nothing.
		        int returnVal = fc.showOpenDialog((Component) ev.getSource());
		        if (returnVal == JFileChooser.APPROVE_OPTION) {
		        	File selectedFile = fc.getSelectedFile();
	
		        	//Get the document builder
		        	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		        	dbFactory.setNamespaceAware(true);
		        	try {
		        		String text = readFile(selectedFile);
		        		// The pressing button's name selects the pane: OutputXML means xmlf1, and
		        		// any other name means xmlf2. Only the text is replaced here.
		        		BG_TXMLPane xmlPane = "OutputXML".equals(((JComponent) ev.getSource()).getName()) ? xmlf1 : xmlf2;

		        		xmlPane.setText(text);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
		        }
			}
		};
		selectXMLAction.putValue(AbstractAction.NAME, "Select XML");	

	    Action formatXMLAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// Uses the same button-name rule. With no DOM model the pane is left unchanged;
				// otherwise its text is replaced by the pretty-printed model.
				BG_TXMLPane xmlPane = "OutputXML".equals(((JComponent) ev.getSource()).getName()) ? xmlf1 : xmlf2;
				Document doc = xmlPane.getXMLDocument();
				if (doc != null) {
					try {
						xmlPane.setText(XMLUtilities.getPrettyText(doc));		 
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		formatXMLAction.putValue(AbstractAction.NAME, "Auto Format");	
		JButton button = xml1TB.add(selectXMLAction);
		// The names must be set on the buttons, because both shared actions read getName from the
		// event source.
		button.setName("OutputXML");
		button.setText("Select Output XML");

		JButton formatButton = xml1TB.add(formatXMLAction);
		formatButton.setName("OutputXML");

	    JToolBar xml2TB = new JToolBar();
	    JButton button2 = xml2TB.add(selectXMLAction);
		button2.setName("InputXML");
		button2.setText("Select Input XML");

	    JButton formatButton2 = xml2TB.add(formatXMLAction);
		formatButton2.setName("InputXML");

		//Create a caret listener to listen the caret events
		final JLabel nodeInfoLabel = new JLabel();
		xmlf1.addCaretListener(new CaretListener() {					
			@Override
			public void caretUpdate(CaretEvent e) {
				// The lookup is deferred with invokeLater, so it runs after the current caret
				// event has been handled. It shows the node followed by its chain of ancestors up
				// to the root.
				SwingUtilities.invokeLater(new Runnable() {							
					@Override
					public void run() {
						Node caretNode = xmlf1.getXMLNodeForPosition(e.getDot());
						if (caretNode != null) {
							if (Node.ATTRIBUTE_NODE == caretNode.getNodeType()) {
								Attr att = (Attr) caretNode;
						        String str = "Attribute: " + att.toString() + " of element " + att.getOwnerElement().toString();
						        // An Attr has no parent node in DOM, so the chain starts from the
						        // owner element's parent instead.
						        Node parentElement = att.getOwnerElement().getParentNode();
						        while (parentElement != null) {
						        	str += " -> " + parentElement.toString();
						        	parentElement = parentElement.getParentNode();
						        }
								nodeInfoLabel.setText(str);
							} else {
								String str = "Node: " + caretNode.toString();
						        Node parentElement = caretNode.getParentNode(); 
						        while (parentElement != null) {
						        	str += " -> " + parentElement.toString();
						        	parentElement = parentElement.getParentNode();
						        }							
								nodeInfoLabel.setText(str);
							}
						} else {
							nodeInfoLabel.setText("");
						}
					}
				});
			}
		});

	    JPanel panel1 = new JPanel(new BorderLayout());
	    panel1.add(xml1TB, BorderLayout.PAGE_START);
	    panel1.add(xml1P, BorderLayout.CENTER);
	    panel1.add(nodeInfoLabel, BorderLayout.PAGE_END);

	    JPanel panel2 = new JPanel(new BorderLayout());
	    panel2.add(xml2TB, BorderLayout.PAGE_START);
	    panel2.add(xml2P, BorderLayout.CENTER);
	    
	    // Input panel on the left, output panel with the node label on the right.
	    JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true,
	                                           panel2, panel1);		

	    frame.getContentPane().add(splitPane, BorderLayout.CENTER);
	    
	    //Display the window.
	    frame.pack();
	    frame.setLocationRelativeTo(null);
	    frame.setVisible(true);
	}	
	
    // reads the whole file through a memory mapped buffer
    private static String readFile(File file) throws IOException {
    	// Maps the whole file read-only and decodes it with the platform default charset. The
    	// stream is closed in finally whether decoding succeeds or throws.
    	FileInputStream stream = new FileInputStream(file);
    	try {
    	  FileChannel fc = stream.getChannel();
    	  MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
    	  return Charset.defaultCharset().decode(bb).toString();
    	}
    	finally {
    	  stream.close();
    	}
    }
	
	// provide own plain simple string class, whose substrings share the character array
	private static class BG_TString implements CharSequence {
		/**
		 * All instances made by substring share value and differ only in offset and count, so each
		 * substring costs constant time. Only the public constructor copies characters.
		 */
		private final char value[];
		private final int offset;
		private final int count;
		
		public BG_TString(String s) {
			value = s.toCharArray();
			offset = 0;
			count = s.length();
		}
	    public int length() {
	        return count;
	    }

	    public char charAt(int index) {
	        if ((index < 0) || (index >= count)) {
	            throw new IndexOutOfBoundsException(String.valueOf(index));
	        }
	        // Indices are relative to this window and are shifted by offset into the shared array.
	        return value[index + offset];
	    }

	    public CharSequence subSequence(int beginIndex, int endIndex) {
	        return substring(beginIndex, endIndex);
	    }

		public BG_TString substring(int pos) {
			return substring(pos, count);
		}
	    public BG_TString substring(int beginIndex, int endIndex) {
	        if (beginIndex < 0) {
	            throw new IndexOutOfBoundsException(String.valueOf(beginIndex));
	        }
	        if (endIndex > count) {
	            throw new IndexOutOfBoundsException(String.valueOf(endIndex));
	        }
	        if (beginIndex > endIndex) {
	            throw new IndexOutOfBoundsException(String.valueOf(endIndex - beginIndex));
	        }
			// A request for the whole window returns this object instead of a new one.
			return ((beginIndex == 0) && (endIndex == count)) ? this
					: new BG_TString(offset + beginIndex, endIndex - beginIndex, value);
		}

	    public int indexOf(String str) {
	        return indexOf(str, 0);
	    }
	    
	    public int indexOf(String str, int fromIndex) {
			// Both the start index and the result are relative to this window, and -1 means not
			// found.
			return indexOf(value, offset, count, str.toCharArray(), 0, str.length(), fromIndex);
	    }
	    
		/**
		 * Searches the target characters in the source characters.
		 *
		 * @param   source       the characters being searched.
		 * @param   sourceOffset offset of the source string.
		 * @param   sourceCount  count of the source string.
		 * @param   target       the characters being searched for.
		 * @param   targetOffset offset of the target string.
		 * @param   targetCount  count of the target string.
		 * @param   fromIndex    the index to begin searching from.
		 */
		private static int indexOf(char[] source, int sourceOffset, int sourceCount,
				char[] target, int targetOffset, int targetCount,
				int fromIndex) {
			// Keeps String.indexOf semantics: a start past the end finds only an empty target,
			// reported at the end; a negative start counts as 0; and an empty target is found at
			// the start index.
			if (fromIndex >= sourceCount) {
				return (targetCount == 0 ? sourceCount : -1);
			}
			if (fromIndex < 0) {
				fromIndex = 0;
			}
			if (targetCount == 0) {
				return fromIndex;
			}

			char first  = target[targetOffset];
			// max is the last array index where a full match can still begin. For a window at
			// offset 10 with 8 characters and a 3-character target, max is 15, so candidates 10 to
			// 15 are tried.
			int max = sourceOffset + (sourceCount - targetCount);

			for (int i = sourceOffset + fromIndex; i <= max; i++) {
				/* Look for first character. */
				if (source[i] != first) {
					while (++i <= max && source[i] != first);
				}

				/* Found first character, now look at the rest of the target */
				if (i <= max) {
					int j = i + 1;
					int end = j + targetCount - 1;
					for (int k = targetOffset + 1; j < end && source[j]
							== target[k]; j++, k++);

					// j reaches end only when every character after the first has matched.
					// Subtracting sourceOffset makes the result relative to the window.
					if (j == end) {
						/* Found whole string. */
						return i - sourceOffset;
					}
				}
			}
			return -1;
		}
		
	    /**
	     * Private constructor which shares the value array.
	     */
	    private BG_TString(int offset, int count, char[] value) {
	        // Used only by substring, so the new window points into the same array.
	        this.offset = offset;
	        this.count = count;
	        this.value = value;
	    }
	}
}
