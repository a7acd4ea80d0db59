package com.dorviza.wf.editor2;

public abstract class WFE_TWorkflowHandler extends WFE_TScene
{
  public WFE_TWorkflowHandler(WFE_TDefaultWidgetFactory f) {}
  public static class DeleteTransitionEdit extends javax.swing.undo.AbstractUndoableEdit {}
}
