package com.ralletor.bg.core.server.ui.fileinfo;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *
 * Superclass of the general Tab-panel classes.
 *
 */

public abstract class FI_ITab {


  /**
   * Both stay null until the setters run. Tabs are created through a no-argument constructor in
   * FI_TClassLoader, so they cannot receive these at construction.
   */
  protected FI_IDataProvider iDataProvider;
  protected FI_IDelegate iDelegate;

  public void setDelegate (FI_IDelegate inDelegate) {
    iDelegate = inDelegate;
  }


  public void setDataProvider (FI_IDataProvider theDataProvider) {
    iDataProvider = theDataProvider;
  }


  /**
   * This must return a name. It's the name of the panel. Mostly, this might be
   * a ResourceString.
   */
  public abstract String getName ();


  /**
   * This sets all the data of the tab (or reset if the data is not applicable
   * or empty). Note that the Tab may must make a reference to the data
   * (attribute), because the user later presses buttons (handled by GUI
   * thread!) on which the tab must recalculate the data.
   *
   * @return Any validity of the data was set. The data is discarded when this
   *         returns <code>false</code>, for example no PDF version of a
   *         PostScript file.
   */
  public abstract boolean SetData (FI_IData data);


  /**
   * SetUnit is called every time the Unit has been changed (and before the
   * SetData method is called after the SetUnit method). A Tab may already save
   * its information in the currently chosen inUnit, which speeds up the tab
   * enormously (as long as the user uses one in single unit like inch or mm).
   * Most of the tabs however, will do nothing...
   */
  public void SetUnit (int inUnit) {
  }


  /**
   * SetResolution is called every time the Resolution has been changed (and
   * before the SetData method is called after the SetResolution method). This
   * can be used when the result of the tab depends on the chosen resolution.
   * For images in TImage-plugin object this is important.
   */
  public void SetResolution (int inResolution) {
    // Nothing is done by default.
  }


  /**
   * Set the maximum fraction digits.
   *
   * @param inFractionDigits  The maximum amount of fraction digits to set by
   *                          number formats in this tab.
   */
  public void setDistanceFractionDigits (int inFractionDigits) {
    // Nothing is done by default.
  }


  /**
   * Gets the JPanel to be added as-is.
   *
   * @return <code>null</code> may be returned to hide the tab
   */
  public abstract JPanel getPanel ();


  /**
   * Returns the content of the Tab/Attribute as XML Element (simple, quick, non-XMP markup).
   *
   * @return The XML Element, containing information pertaining to this Tab.
   */
  public Element getInfoAsElement (Document inDocument) {
    return null;  // Default implementation: Ignore a tabs info
  }



  // ------------------------------------------------------------------------------


  public static final class CursorController {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private CursorController () {
    }


    /**
     * Wraps the listener so the window shows a wait cursor for the whole synchronous call. The
     * original listener runs on the same thread that fired the event.
     */
    public static ActionListener createGlobalBusyActionListener (final Component inComponent, final ActionListener inOriginalActionListener) {
      return new ActionListener() {

        @Override
        public void actionPerformed (ActionEvent inActionEvent) {
          // Null when the component is not yet inside a window.
          Component theAncestorComponent = SwingUtilities.getWindowAncestor (inComponent);
          if (theAncestorComponent == null) {
            theAncestorComponent = inComponent; // Just toggle the cursor of the component, since we don't have a parent window.
          }

          try {
            theAncestorComponent.setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
            inOriginalActionListener.actionPerformed (inActionEvent);
          } finally {
            // Restores the default cursor, not whatever was set before, even when the wrapped
            // listener throws.
            theAncestorComponent.setCursor (Cursor.getDefaultCursor ());
          }
        }

      };
    }

  }


  // ------------------------------------------------------------------------------


}
