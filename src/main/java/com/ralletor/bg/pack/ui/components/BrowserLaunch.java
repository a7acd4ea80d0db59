package com.ralletor.bg.pack.ui.components;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

/**
 * Opens a web address, or a local file given by its path, in the system's browser. Where the
 * system offers no browser, the address is written to standard error.
 */
public class BrowserLaunch {
  private BrowserLaunch() {
  }

  public static void openURL(String url) {
    try {
      URI uri = url.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*") ? new URI(url) : new File(url).toURI();
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(uri);
      } else {
        System.err.println("No browser to open " + uri);
      }
    } catch (Exception e) {
      System.err.println("Cannot open " + url + ": " + e);
    }
  }
}
