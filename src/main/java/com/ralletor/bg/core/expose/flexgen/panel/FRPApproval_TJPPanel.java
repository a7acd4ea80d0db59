package com.ralletor.bg.core.expose.flexgen.panel;

/**
 * Inherits all behaviour from FRPScrExpose_TJPPanel and adds no members of its own.
 */
public class FRPApproval_TJPPanel extends FRPScrExpose_TJPPanel {
  
  /** Provides serialization for this class.*/
  private static final long serialVersionUID = 1L; // Prevents compiler warning.

}
