/*
 * Supplies T_TName template names, which may throw, a PL_TProxyProvider, and a ThreadLocal
 * DocumentBuilder, so each thread can parse XML with its own builder.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import javax.xml.parsers.DocumentBuilder;

public interface TGFS_ISimpleUIServiceProvider {

    public T_TName getTemplateNames()
    throws Exception;

    public PL_TProxyProvider getProxyProvider();

    public ThreadLocal<DocumentBuilder> getDocumentBuilder();
}
