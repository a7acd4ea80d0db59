package com.dorviza.wf.editor2.model;

/**
 * An element of a workflow that the scene shows: a node, a pin, an edge or an output.
 */
public interface WFE_IElement
{
}
