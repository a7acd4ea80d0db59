/*
 * Gives simple UI code a proxy provider, a per-thread XML DocumentBuilder and the task template
 * names. Template names are loaded from the configuration server on first request under the object
 * lock, and their localization databases are registered with Loc at that time. Each thread gets
 * its own DocumentBuilder on first use, with external entities, external DTD loading and XInclude
 * turned off.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.templatenames.T_TNameUtilities;
import com.ralletor.bg.core.server.templatenames.monitor.T_TSmartNameMonitor;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

class SimpleUIServiceProvider implements TGFS_ISimpleUIServiceProvider
{
    private final PL_TProxyProvider iProxyProvider;
    private T_TName iTemplateNames = null;
    /**
     * A ThreadLocal because a DocumentBuilder is not guaranteed to be thread-safe; each thread
     * builds and reuses its own.
     */
    private final ThreadLocal<DocumentBuilder> iDocumentBuilder;

    public SimpleUIServiceProvider(PL_TProxyProvider aProxyProvider)
    {
        this.iProxyProvider = aProxyProvider;
        this.iDocumentBuilder = new ThreadLocal<DocumentBuilder>() {
            protected DocumentBuilder initialValue() {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Do not resolve external entities or DTDs
                try {
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                }
                factory.setXIncludeAware(false);
                DocumentBuilder builder = null;
                try {
                    // If creation fails, null becomes this thread's value and stays so, so callers
                    // must handle a null builder.
                    builder = factory.newDocumentBuilder();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                }
                return builder;
            }
        };
    }

    /**
     * The three name lists are merged into one T_TName in this order. The cache is set only after
     * all three loads succeed, so an exception there leaves it empty and the next call retries. An
     * exception while registering localization databases comes after the cache is set.
     */
    public synchronized T_TName getTemplateNames() throws Exception
    {
        if (this.iTemplateNames == null)
        {
            T_TName templates = new T_TName();
            CFS_TProxy configServerProxy = this.iProxyProvider.GetConfigServerProxy();
            // The server tree name is lower-cased before being passed to each of the three loads.
            String name = configServerProxy.GetServerTreeName().toLowerCase();
            T_TNameUtilities.addAll(templates, this.getSmartNameMonitor(), configServerProxy, name, "TaskTemplateNames", null, null);
            T_TNameUtilities.addAll(templates, this.getSmartNameMonitor(), configServerProxy, name, "TaskUserTemplateNames", null, null);
            T_TNameUtilities.addAll(templates, this.getSmartNameMonitor(), configServerProxy, name, "TemplateNames", null, null);
            this.iTemplateNames = templates;

            String[] databases = templates.GetLocalizationFiles();
            for(String database : databases)
                Loc.addDatabase(database);
        }
        return this.iTemplateNames;
    }

    public PL_TProxyProvider getProxyProvider() {
        return this.iProxyProvider;
    }

    public synchronized ThreadLocal<DocumentBuilder> getDocumentBuilder() {
        return this.iDocumentBuilder;
    }

    private T_TSmartNameMonitor getSmartNameMonitor() throws Exception {
        return this.iProxyProvider.getResource(T_TSmartNameMonitor.class);
    }
}
