/*
 * Declares the template engine contract: create a context, render a named template into a writer,
 * and report the template location.
 */
package com.ralletor.bg.core.server.notify.server;

import java.io.Writer;

interface NTF_IContentGenerator {

    public NTF_ITemplateContext CreateContext();

    public void GenerateContent(Writer aWriter, NTF_ITemplateContext aCtx, String templateName)throws Exception ;

    public Object GetTemplateLocation();
}
