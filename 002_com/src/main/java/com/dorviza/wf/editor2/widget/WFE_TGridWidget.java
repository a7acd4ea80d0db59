package com.dorviza.wf.editor2.widget;

public class WFE_TGridWidget extends org.netbeans.api.visual.widget.Widget
{
}
