package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Locale;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * @class BG_TListHTML
 * List implementation with HTML-support: opens an HTTP/URL when the user
 * clicks on a HTML link.
 *
 * @see BGUtilities.OpenURL
 */
public class BG_TListHTML<E> extends JList<E>
{
  public BG_TListHTML(ListModel<E> aModel)
  {
    super(aModel);
    // One handler serves both click and motion events, so the lazily built editor kit and the
    // cached cursors are shared between them.
    final MouseHandler mouseHandler = new MouseHandler();
    addMouseListener(mouseHandler);
    addMouseMotionListener(mouseHandler);
  }
  /**
   *
   * This method is called when a clicked anchor is detected: it opens an
   * HTTP/URL link in a system-dependent web browser.
   *
   * @param url the URL of the anchor
   */
  private static void whenAnchorClicked(String url)
  {
    if ((url != null) && (!url.isEmpty()))
    {
      try
      {
        int i = url.indexOf("://");
        if (i > 0)
        {
          String protocol = url.substring(0, i);
          // File and aeresource URLs are resolved through BG_TURL against the file server from
          // Finder. Every other protocol is handed to the system handler.
          if ("file".equalsIgnoreCase(protocol) || "aeresource".equalsIgnoreCase(protocol))
          {
            BGUtilities.OpenURL(new BG_TURL(url), Finder.getFileServer());
            return;
          }
          else
          {
            BGUtilities.OpenURL(url); // Opens using system handler: typically a Web browser.
          }
        }
        else
        {
          throw new Exception("No protocol specified in " + url);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
	}

  /**
   *
   * This mouse handler detects clicks and mouse motion over the list. When a
   * HTML fragment is detected, it looks for an anchor tag.
   *
   */
  private static class MouseHandler extends MouseAdapter
  { 
  private HTMLEditorKit iKit;
  private Cursor iHandCursor;
  private Cursor iDefaultCursor;

    @Override
	  public void mouseClicked(MouseEvent e)
    {
      String html = lookForHtml(e);

      if (html != null)
      {
        String url = lookForHref(html);
        whenAnchorClicked(url);
      }
    }							

    @Override
    public void mouseMoved(MouseEvent e)
    {
      Cursor cursor = null;
      JList list = (JList)e.getSource();
      
      try
      {
        // If the mouse pointer is located over a HTML anchor, display the
        // hand cursor, and display the default cursor otherwise.
        String html = lookForHtml(e);

        if (html != null)
        {
          if (lookForHref(html) != null)
          {
            // The list's own cursor is captured once, the first time an anchor is hovered and
            // before the hand cursor replaces it, so it can be restored later.
            if (iHandCursor == null)
            {
              iHandCursor = new Cursor(Cursor.HAND_CURSOR);
              iDefaultCursor = list.getCursor();
            }
            cursor = iHandCursor;
          }
        }
        // Until an anchor has been hovered once, cursor stays null and the list cursor is never
        // changed.
        if ((iHandCursor != null) && (cursor == null))
        {
          cursor = iDefaultCursor;
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      if (cursor != null)
      {
        list.setCursor(cursor);
      }							
    }
    
    /**
     * Returns the HTML fragment located on the list item identified by the
     * mouse pointer (if the list element is HTML).
     * 
     * @param e mouse event
     * @return a String if HTML fragment or {@code null} otherwise
     */
    private String lookForHtml(MouseEvent e)
    {
      String html = null;
      
			JList list = (JList)e.getSource();
      ListModel model = list.getModel();
      int index = list.locationToIndex(e.getPoint());
			// locationToIndex returns -1 for an empty list, and the bounds check also guards the
			// model lookup.
			if ((index >= 0) && (index < model.getSize()))
			{
				String text =  model.getElementAt(index).toString();
        
				final String HTML = "<HTML>";
				final int hLen = HTML.length();
				// The tag test uses an upper-cased copy with Locale.ROOT, so it ignores case and
				// the default locale. Substrings are still cut from the original text.
				String uText = text.toUpperCase(Locale.ROOT);
				if (uText.startsWith(HTML))
				{
					final String HTML2 = "</HTML";
					final int end = uText.indexOf(HTML2);
					// The closing tag is optional
					html = (end >= 0) ? text.substring(hLen, end) : text.substring(hLen);
				}
			}
      return html;
    }
    
    /**
     * Returns the URL of a HTML fragment link (typically an HTML anchor
     * element.)
     * 
     * @param html a HTML fragment
     * @return the URL of the HTML anchor or {@code null} if no such anchor was detected.
     */
    private String lookForHref(String html)
    {
      String href = null;
      if (iKit == null)
      {
        iKit = new HTMLEditorKit();
      }
  
      try
      {
        // Each call parses into a fresh document, so nothing from an earlier item is left over.
        HTMLDocument doc = (HTMLDocument)iKit.createDefaultDocument();
        doc.setInnerHTML(doc.getDefaultRootElement(), html);

        // Only the first anchor's href is returned. The result is null when there is no anchor,
        // the anchor has no href, or parsing fails.
        HTMLDocument.Iterator it = doc.getIterator(HTML.Tag.A);
        if (it.isValid())
        {
          href = (String)it.getAttributes().getAttribute(HTML.Attribute.HREF);
        }
      }
      catch (Exception exception)
      {
        exception.printStackTrace();
      }
      return href;
    }
    
  }

}
