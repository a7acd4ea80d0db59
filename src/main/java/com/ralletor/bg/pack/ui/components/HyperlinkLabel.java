package com.ralletor.bg.pack.ui.components;

import java.awt.Insets;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

// A hyperlink label builds off the editor pane (because the JLabel of java won't show
// as hyperlinks) allowing us to insert classic 'hypertext' into a UI

public class HyperlinkLabel extends JEditorPane {
  private class BrowserListener implements HyperlinkListener {
    public void hyperlinkUpdate(HyperlinkEvent e) {
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        // Only a click (ACTIVATED) opens the browser; hover events are ignored.
        BrowserLaunch.openURL(e.getURL().toString());
      }
    }
  }
  
  public HyperlinkLabel(String text) {
    super("text/html", text);
    
    // Makes the pane use its own font and foreground, as a label would.
    putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
    setEditable(false);
    addHyperlinkListener(new BrowserListener());
    // Background taken from a fresh JLabel so the pane blends in with labels.
    setBackground(new JLabel().getBackground());
    setMargin(new Insets(0, 0, 0, 0));
  }
}
