package com.dorviza.wf.editor2.model;

/**
 * A transition between an output pin and an input pin.
 */
public interface WFE_IEdge extends WFE_IElement
{
}
