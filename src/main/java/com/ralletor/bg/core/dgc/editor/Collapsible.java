/*
 * Contract for components that can be collapsed and expanded on request.
 */
package com.ralletor.bg.core.dgc.editor;

interface Collapsible 
{
    public void collapse();

    public void expand();
}
