/*
 * Shows legal notice text in a modal dialog with a close button, rendered as HTML in a read-only
 * editor pane. The plain text is turned into a small DOM document line by line, styled with CSS
 * taken from the look and feel's label font, serialized to a string and handed to the pane. Any
 * failure while building or serializing puts the exception message in the pane in place of the
 * notices.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BG_TLegalNoticesDialog
    extends BG_TOptionDialog
{
    /**
     * Legal notice lines are separated by line breaks; the dialog is sized and centred on screen
     * before the constructor returns.
     */
    public BG_TLegalNoticesDialog(Window owner, String legalNotices)
    {
        super(owner);

        setModal(true);
        setTitle(Loc.translate("applications.title.LEGAL_NOTICES"));

        JEditorPane editorPane = new JEditorPane();
        editorPane.setEditable(false);
        editorPane.setContentType("text/html");
        editorPane.setText(createLegalNoticesHtmlPage(legalNotices));
        // Starts the view at the top instead of wherever setText left the caret.
        editorPane.setCaretPosition(0);

        BG_TTextAreaScrollPane scrollPane = new BG_TTextAreaScrollPane(editorPane);
        // Wider on macOS; both sizes go through toPixels before use.
        int preferredWidth = BG_TSwingUtilities.toPixels(BG_TSystem.MAC_OS_X ? 650 : 500);
        int preferredHeight = BG_TSwingUtilities.toPixels(1000);
        scrollPane.setPreferredSize(new Dimension(preferredWidth, preferredHeight));

        setContent(scrollPane);
        getYesButton().setText(Loc.translate("applications.caption.CLOSE"));
        getYesButton().setVisible(true);

        // Packing comes after the content and button are set, so the packed size includes them.
        BG_TSwingUtilities.packScrollableWindow(this);

        // The packed size becomes the minimum, but its height is capped at 300, so the window can
        // be shrunk vertically down to 300 and no further horizontally than its packed width.
        Dimension size = getSize();
        size.height = Math.min(size.height, 300);
        setMinimumSize(size);

        setLocationRelativeTo(null);
    }

    /**
     * Serializes as XML without a declaration so the result starts straight at the html element;
     * text set through the DOM is escaped on output, so characters such as "<" in a notice show up
     * as text.
     */
    private String createLegalNoticesHtmlPage(String legalNotices)
    {
        try
        {
            Document document = createLegalNoticesDocument(legalNotices);

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

            DOMSource domSource = new DOMSource(document);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            StreamResult streamResult = new StreamResult(byteArrayOutputStream);
            transformer.transform(domSource, streamResult);

            return byteArrayOutputStream.toString(StandardCharsets.UTF_8.name());
        }
        catch(Exception e)
        {
            // The stack trace goes to standard error and the message becomes the page content, so
            // the dialog still opens.
            e.printStackTrace();
            return e.getLocalizedMessage();
        }
    }

    /**
     * Builds html, head with a style element, and body; the CSS uses the label font's size in
     * points and its name.
     */
    private static Document createLegalNoticesDocument(String legalNotices)
        throws Exception
    {
        Document document = (DocumentBuilderFactory.newInstance().newDocumentBuilder()).newDocument();

        Element htmlElement = document.createElement("html");
        document.appendChild(htmlElement);

        Element head = document.createElement("head");
        htmlElement.appendChild(head);

        Element style = document.createElement("style");
        head.appendChild(style);

        Font uiFont = UIManager.getFont("Label.font");
        // Ordinary lines are indented 20 pixels and spaced 2 pixels from the line above; headings
        // keep the same font but bold.
        String css1 = "p {font-size: " + uiFont.getSize() + "pt; font-family:" + uiFont.getName() + "; margin-left: 20px; margin-top: 2px}";
        String css2 = "span {font-size: " + uiFont.getSize() + "pt; font-family:" + uiFont.getName() + "; font-weight: bold}";
        style.setTextContent(css1 + "\n" + css2);

        Element body = document.createElement("body");
        htmlElement.appendChild(body);

        // readLine splits on any line terminator and drops it, so each source line becomes exactly
        // one element.
        BufferedReader bufferedReader = new BufferedReader(new StringReader(legalNotices));
        while(true)
        {
            String line = bufferedReader.readLine();
            if(line == null)
            {
                break;
            }

            // A line beginning with this phrase is treated as a heading and set in bold.
            if(line.startsWith("This product includes"))
            {
                Element span = document.createElement("span");
                body.appendChild(span);

                span.setTextContent(line);
            }
            else if(line.isEmpty())
            {
                // An empty line becomes a line break, keeping the gaps between notice blocks.
                body.appendChild(document.createElement("br"));
            }
            else
            {
                // Every other line becomes its own paragraph.
                Element paragraph = document.createElement("p");
                body.appendChild(paragraph);

                paragraph.setTextContent(line);
            }
        }

        return document;
    }
}
