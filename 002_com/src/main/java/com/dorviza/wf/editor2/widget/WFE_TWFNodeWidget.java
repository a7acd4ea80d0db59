package com.dorviza.wf.editor2.widget;

public class WFE_TWFNodeWidget extends org.netbeans.api.visual.widget.Widget implements java.beans.PropertyChangeListener
{
}
