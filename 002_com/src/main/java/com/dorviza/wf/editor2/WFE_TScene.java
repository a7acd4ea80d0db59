package com.dorviza.wf.editor2;

public abstract class WFE_TScene extends org.netbeans.api.visual.graph.GraphPinScene<com.dorviza.wf.editor2.model.WFE_INode, com.dorviza.wf.editor2.model.WFE_IEdge, com.dorviza.wf.editor2.model.WFE_IPin> implements com.dorviza.wf.editor2.graph.WFE_IGraphPinScene
{
}
