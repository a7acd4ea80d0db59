package com.dorviza.wf.editor2;

public class WFE_TDefaultWidgetFactory
{
}
