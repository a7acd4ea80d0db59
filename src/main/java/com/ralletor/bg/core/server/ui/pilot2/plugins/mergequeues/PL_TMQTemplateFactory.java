package com.ralletor.bg.core.server.ui.pilot2.plugins.mergequeues;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.templatenames.T_TNameUtilities;
import com.ralletor.bg.core.server.templatenames.monitor.T_ISmartNameListener;
import com.ralletor.bg.core.server.templatenames.monitor.T_TSmartNameEvent;
import com.ralletor.bg.core.server.templatenames.monitor.T_TSmartNameMonitor;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;

/**
 * Factory for a smart name template.
 */
public class PL_TMQTemplateFactory
{
	/** The template. */
	private T_TName iTemplate;

	/** Resource container. */
	private BG_IResourceContainer iResourceContainer;

	/** TName handler. */
	private SmartNameHandler iSmartNameHandler;

	//-------------------------------------------------------------------------

	/**
	 * Constructor.
	 */
	public PL_TMQTemplateFactory()
	{
	}

	//-------------------------------------------------------------------------

	/** Sets the resource container. */
	public void setResourceContainer(BG_IResourceContainer resourceContainer)
	{
		iResourceContainer = resourceContainer;
	}

	//-------------------------------------------------------------------------

	/**
	 * Creates a smart named template and returns it.
	 * If a template has already been created it is returned.
	 */
	public T_TName createTemplate()
	{
		if ( iTemplate == null )
		{
			T_TName template = new T_TName();

			try
			{
				T_TSmartNameMonitor monitor = getSmartNameMonitor();

				CFS_TProxy cfsProxy = getConfigServerProxy();

				String treeRoot = cfsProxy.GetServerTreeName().toLowerCase();

				String path = "TemplateNames";

				String[] scopes = { "global", "user" };

				for (String scope : scopes)
				{
					T_TNameUtilities.addAll(template, monitor, cfsProxy, treeRoot, path, scope, null);
				}

				iSmartNameHandler = new SmartNameHandler();

				// The listener is added only after both scopes are loaded, so these events only
				// change the finished template.
				monitor.addSmartNameListener(iSmartNameHandler);

			} catch (Throwable e) {
				e.printStackTrace();
			}

			// The template is cached even when loading failed partway, for example when no
			// resource container was set. Later calls then return that partial template without
			// retrying.
			iTemplate = template;
		}

		return iTemplate;
	}

	/**
	 * Disposes the template factory.
	 */
	public void dispose()
	{
		if (iSmartNameHandler != null)
		{
			try {
				getSmartNameMonitor().removeSmartNameListener(iSmartNameHandler);
				// The handler is cleared only when removal succeeds, so dispose can be called
				// again after a failure.
				iSmartNameHandler = null;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the configuration server proxy.
	 * @return configuration server proxy.
	 * @throws Exception if unable to get the configuration server proxy.
	 */
	private CFS_TProxy getConfigServerProxy() throws Exception
	{
		return iResourceContainer.getResource(CFS_TProxy.class);
	}

	/**
	 * Returns the smart name monitor.
	 * @return smart name monitor.
	 * @throws Exception if unable to get the smart name monitor.
	 */
	private T_TSmartNameMonitor getSmartNameMonitor() throws Exception
	{
		return iResourceContainer.getResource(T_TSmartNameMonitor.class);
	}

	//-------------------------------------------------------------------------

	/**
	 * Listener for TName events.
	 */
	private class SmartNameHandler implements T_ISmartNameListener
	{
		/**
		 * @see T_ISmartNameListener#smartNameAdded(T_TSmartNameEvent)
		 */
		public void smartNameAdded(T_TSmartNameEvent e)
		{
			// check if TName is already defined
			if ( iTemplate.IsDefined(e.getSmartName().getID()) )
			{
				return;
			}

			// Only user-scope names are added at run time. Names whose ID is already defined are
			// skipped.
			if ( "tname_user_v010".equals(e.getSmartName().getScope()) )
			{
				iTemplate.Define(e.getSmartName());
			}
		}

		/**
		 * @see T_ISmartNameListener#smartNameUpdated(T_TSmartNameEvent)
		 */
		public void smartNameUpdated(T_TSmartNameEvent e)
		{
			// check if TName is already defined
			if ( !iTemplate.IsDefined(e.getSmartName().getID()) )
			{
				return;
			}

			// redefine
			iTemplate.UnDefine(e.getSmartName().getID());
			iTemplate.Define(e.getSmartName());
		}

		/**
		 * @see T_ISmartNameListener#smartNameRemoved(T_TSmartNameEvent)
		 */
		public void smartNameRemoved(T_TSmartNameEvent e)
		{
			// remove
			iTemplate.UnDefine(e.getSmartName().getID());
		}
	}

}
