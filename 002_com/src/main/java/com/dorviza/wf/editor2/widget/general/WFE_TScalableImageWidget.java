package com.dorviza.wf.editor2.widget.general;

public class WFE_TScalableImageWidget extends org.netbeans.api.visual.widget.Widget
{
}
