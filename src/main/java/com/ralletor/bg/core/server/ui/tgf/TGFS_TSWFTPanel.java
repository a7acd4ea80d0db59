package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import java.awt.BorderLayout;
import java.util.EventListener;
import java.util.EventObject;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.event.EventListenerList;

/**
 * Options panel of a workflow ticket (SWFT): shows the workflow of the ticket in the graph view of
 * a TGFS_TSWFTHandler and edits it there. The model (SWFT_TOptionsModel) keeps the workflow as
 * the "WorkFlowDefinition" option: update() loads it into the handler, launch() writes the edited
 * workflow back. The workflow frames listen for launch requests made from the panel.
 */
public class TGFS_TSWFTPanel extends TGF_TAbstractOptionsPanel implements BG_IFreeable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Told when a launch of the workflow is requested from the panel.
	 */
	public static interface LaunchListener extends EventListener
	{
		public void launchPerformed(LaunchEvent aEvent);
	}

	/**
	 * A launch request; the source is the panel.
	 */
	public static class LaunchEvent extends EventObject
	{
		private static final long serialVersionUID = 1L;

		public LaunchEvent(TGFS_TSWFTPanel aSource)
		{
			super(aSource);
		}
	}

	/** The main the handler works for; made here when the panel came from the options pile */
	private TGFS_TMain iMain;

	/** Created with the panel when a main is given, else when the panel is prepared */
	private TGFS_TSWFTHandler iHandler;

	private JScrollPane iScrollPane;

	private final EventListenerList iLaunchListeners = new EventListenerList();

	/**
	 * The panel as the options pile creates it (for the workflow task): its handler is made in
	 * PrepareForAction, once the model knows the proxy provider.
	 */
	public TGFS_TSWFTPanel()
	{
		this(null);
	}

	/**
	 * The panel of a workflow frame, working for the frame's main.
	 */
	public TGFS_TSWFTPanel(TGFS_TMain aMain)
	{
		super(new SWFT_TOptionsModel());
		setLayout(new BorderLayout());
		iScrollPane = new JScrollPane();
		iScrollPane.setBorder(null);
		add(iScrollPane, BorderLayout.CENTER);
		iMain = aMain;
		if (aMain != null)
		{
			createHandler();
		}
	}

	/**
	 * Makes the handler, with a main of its own when the panel has none, and shows its view.
	 */
	private void createHandler()
	{
		if (iMain == null)
		{
			iMain = new TGFS_TMain(true);
			iMain.SetProxyProvider(getModel().GetProxyProvider());
			iMain.setSWFTModel(getModel().getSWFTModel());
		}
		iHandler = new TGFS_TSWFTHandler(iMain);
		iHandler.setSWFTModel(getModel());
		JComponent view = iHandler.getView();
		if (view == null)
		{
			view = iHandler.createView();
		}
		iScrollPane.setViewportView(view);
	}

	/**
	 * @see TGF_TAbstractOptionsPanel#PrepareForAction()
	 */
	@Override
	public void PrepareForAction()
	{
		super.PrepareForAction();
		if (iHandler == null)
		{
			createHandler();
		}
	}

	/**
	 * The handler of the workflow shown; null for a panel from the options pile before it is
	 * prepared.
	 */
	public TGFS_TSWFTHandler getHandler()
	{
		return iHandler;
	}

	/**
	 * Loads the workflow of the ticket into the handler.
	 */
	@Override
	public void update()
	{
		if (iHandler == null)
		{
			createHandler();
		}
		iHandler.update();
		revalidate();
		repaint();
	}

	/**
	 * Writes the edited workflow back to the ticket.
	 */
	@Override
	public void launch()
	{
		if (iHandler != null)
		{
			iHandler.launch();
		}
	}

	/**
	 * With the file-to-job linker on, all inputs are launched in one grouped workflow ticket,
	 * without splitting them per job (see SWFT_TOptionsModel.TicketsToLaunch).
	 */
	public void setFile2JobLinkerEnabled(boolean aEnabled)
	{
		((SWFT_TOptionsModel) getModel()).setFile2JobLinkerEnabled(aEnabled);
	}

	public void addLaunchListener(LaunchListener aListener)
	{
		iLaunchListeners.add(LaunchListener.class, aListener);
	}

	public void removeLaunchListener(LaunchListener aListener)
	{
		iLaunchListeners.remove(LaunchListener.class, aListener);
	}

	/**
	 * Asks the listeners (the workflow frame) to launch the workflow.
	 */
	protected void fireLaunchPerformed()
	{
		LaunchEvent event = new LaunchEvent(this);
		for (LaunchListener listener : iLaunchListeners.getListeners(LaunchListener.class))
		{
			listener.launchPerformed(event);
		}
	}

	public void BGFree()
	{
		if (iHandler != null)
		{
			iHandler.BGFree();
			iHandler = null;
		}
		iScrollPane.setViewportView(null);
	}
}
