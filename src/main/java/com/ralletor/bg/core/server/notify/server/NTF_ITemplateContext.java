/*
 * A name-to-value map of template variables, read and filled by name.
 */
package com.ralletor.bg.core.server.notify.server;

interface NTF_ITemplateContext {
    public abstract Object get(String aName);

    public abstract Object put(String aName, Object aValue);
}
