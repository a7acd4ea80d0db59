package com.ralletor.bg.core.server.ui.GenChooser;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * UI delegate for GenChooser under the Windows, Metal and Aqua look and feels (GenChooser's table
 * of UI classes). It lays the chooser out as MacGenChooserUI does.
 */
public class WindowsGenChooserUI extends MacGenChooserUI {

  public static ComponentUI createUI(JComponent aC) {
    return new WindowsGenChooserUI((GenChooser)aC);
  }

  public WindowsGenChooserUI(GenChooser filechooser) {
    super(filechooser);
  }
}
