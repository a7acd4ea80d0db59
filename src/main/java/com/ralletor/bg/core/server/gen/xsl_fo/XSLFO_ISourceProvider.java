package com.ralletor.bg.core.server.gen.xsl_fo;

import javax.xml.transform.Source;

/**
 * Used by <code>XSLFO_TPreviewDialog</code> to get the XSL Source file
 *
 */
public interface XSLFO_ISourceProvider
{
    /**
     * Returns XSL Source file.
     *
     * @return  source
     */
    public Source getSource();
}
