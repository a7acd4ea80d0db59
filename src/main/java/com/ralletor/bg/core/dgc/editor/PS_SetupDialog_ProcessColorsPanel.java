/*
 * Declares a package-private JPanel subclass that has no members of its own.
 */
package com.ralletor.bg.core.dgc.editor;

import javax.swing.JPanel;

class PS_SetupDialog_ProcessColorsPanel extends JPanel
{
}
