package com.dorviza.wf.editor2;

public class WFE_TPopupMenu extends javax.swing.JPopupMenu
{
}
