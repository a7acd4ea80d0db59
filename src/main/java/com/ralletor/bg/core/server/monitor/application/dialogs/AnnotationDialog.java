/*
 * Provides one shared annotation editor: getInstance builds the dialog once and then reuses it,
 * and showDialog loads the text, clears the last result and makes the dialog visible. The Save
 * (yes) and cancel buttons set iNewAnnotation before the base dialog handles the button. Callers
 * read getAnnotation once the dialog is dismissed, and null means nothing was saved. The text
 * area, scroll pane and viewport are transparent, so the gradient NoteBorder painted behind the
 * viewport acts as a note-like background.
 */
package com.ralletor.bg.core.server.monitor.application.dialogs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;

public class AnnotationDialog extends BG_TOptionDialog
{
  static
  { Loc.addDatabase("dialogs");
  }

  /**
   * Shared instance, created on the first getInstance call and kept for every later call.
   */
  private static AnnotationDialog sInstance = null;
  private String iNewAnnotation = null;
  private JTextArea iAnnotationTextArea;
  /**
   * Fixed size returned by getPreferredSize, so pack always sizes the dialog to 500x250 whatever
   * the content.
   */
  private static Dimension sStartUpsize = new Dimension(500, 250);

  /**
   *  Singleton-pattern, only one instance of the dialog
   *
   * @return AnnotationDialog
   * @throws Exception
   */
  public static AnnotationDialog getInstance(Component pParent, String pTitle) throws Exception
  { Window parent = DialogUtil.getWindowForComponent(pParent);
    // Only the first call's parent and title are used; later calls reuse the existing dialog as it
    // is.
    if (sInstance == null)
    { sInstance = new AnnotationDialog((Frame)parent, pTitle);
    }

    // Passing null centers the dialog on the screen each time it is fetched.
    sInstance.setLocationRelativeTo(null);
    return sInstance;
  }

  /**
   * set the annotation TextArea
   */
  public void showDialog(String pAnnotation)
  { iAnnotationTextArea.setText(pAnnotation);
    // Reset before showing, because closing the window only hides it without calling cancel; the
    // annotation from a previous session is then not returned.
    iNewAnnotation = null;
    setVisible(true);
  }

  /**
   * return the text in the TextArea
   */
  public String getAnnotation()
  { return iNewAnnotation;
  }

  /** give prefered size */
  public Dimension getPreferredSize()
  { return sStartUpsize;
  }

  /**
   * Constructor
   * @param pParent
   * @param pTitle
   * @throws Exception
   */
  private AnnotationDialog(Frame pParent, String pTitle) throws Exception
  { super( pParent, pTitle, true);
    build();
    setDefaultCloseOperation(HIDE_ON_CLOSE);
  }

  /**
   * build the GUI
   */
  private void build()
  { iAnnotationTextArea = new JTextArea();
    iAnnotationTextArea.setLineWrap(true);
    iAnnotationTextArea.setWrapStyleWord(true);
    // This and the two calls below turn off opaqueness so the gradient painted by NoteBorder stays
    // visible behind the text.
    iAnnotationTextArea.setOpaque(false);

    JScrollPane pane = new JScrollPane(iAnnotationTextArea);
    pane.setOpaque(false);
    pane.getViewport().setOpaque(false);
    // Reads getContentInsets before they are zeroed below, so the dialog's usual padding becomes
    // padding inside the note area instead of around it.
    pane.setViewportBorder(new NoteBorder(getContentInsets()));
    pane.setBorder(new MatteBorder(0, 0, 1, 0, BG_TZeroWidthSplitPaneUI.DEFAULT_COLOR));

    setContent(pane);
    setContentInsets(new Insets(0, 0, 0, 0));

    getYesButton().setText(Loc.translate("dialogs.button.save"));
    getYesButton().setVisible(true);
    getCancelButton().setVisible(true);
    // pack takes the size from the overridden getPreferredSize.
    pack();
    setLocationRelativeTo(null);
  }

  /** keep the entered annotation */
  public void yes()
  { iNewAnnotation = iAnnotationTextArea.getText();
    super.yes();
  }

  /** discard the annotation */
  public void cancel()
  { iNewAnnotation = null;
    super.cancel();
  }

  /**
   * Fills the whole component rectangle, not just its edges, which is why isBorderOpaque returns
   * true.
   */
  private class NoteBorder implements Border
  { private Insets mInsets;

    public NoteBorder(Insets pInsets)
    { mInsets = pInsets;
    }

    public void paintBorder(Component pC, Graphics pG, int pX, int pY, int pW, int pH)
    { GradientPaint gradient = new GradientPaint(0, 0, new Color(252, 252, 204), 0, pH, new Color(242, 237, 171));
      // Paints on a copy so the gradient paint does not carry over to the caller's Graphics; the
      // copy is released by dispose.
      Graphics2D g = (Graphics2D) pG.create();
      g.setPaint(gradient);
      g.fillRect(pX, pY, pW, pH);
      g.dispose();
    }


    /**
     * Returns the insets of the border.
     * @param c the component for which this border insets value applies
     */
    public Insets getBorderInsets(Component c)
    { return mInsets;
    }

    /**
     * Returns whether or not the border is opaque.
     */
    public boolean isBorderOpaque() { return true; }
  }
}
