// Stand-in for the Windows look and feel's combo box UI, which only a Windows JDK holds:
// off Windows it is the basic combo box UI.
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.basic.BasicComboBoxUI;

public class WindowsComboBoxUI extends BasicComboBoxUI
{
}
