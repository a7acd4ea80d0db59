package com.dorviza.wf.editor2.animator;

public class WFE_TImageFader
{
}
