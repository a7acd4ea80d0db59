package com.ralletor.bg.pack.trapkernel.panel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class T2K_TTrapOptionsPanel extends T2K_TScanOptionsPanel
{
	private T2K_TTrapOptionsModel	iTrapOptionsModel;
	private T2K_TOutputPanel		iOutputPanel;

	/**
	 * Constructor for the T2K_TTrapOptionsPanel object
	 */
	public T2K_TTrapOptionsPanel() throws Exception
	{
		this( new T2K_TTrapOptionsModel() );
	}

	/**
	 * Constructor for the T2K_TTrapOptionsPanel object
	 */
	public T2K_TTrapOptionsPanel(T2K_TTrapOptionsModel model) throws Exception
	{
		super(model);
		// The cast relies on getModel returning the model given to the superclass.
		iTrapOptionsModel = (T2K_TTrapOptionsModel)getModel();
		iTrapOptionsModel.addPropertyChangeListener(new ModelListener());
		addOutputTab();
	}

	/**
	 * Exceptions are printed and swallowed. If the superclass update throws, the output panel is
	 * not updated.
	 */
	public void update()
	{
		try
		{
			super.update();
			iOutputPanel.update();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Passes the launch request on to the scan options panel.
	 */
	public void launch()
	{
		try
		{
			super.launch();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void addOutputTab() throws Exception
	{
		iOutputPanel = new T2K_TOutputPanel(iTrapOptionsModel);

		// wrap the output panel in a bordered panel
		JPanel envolopingPainel = new JPanel(new BorderLayout());
		// The border is 8 pixels on top and 4 on the other sides.
		envolopingPainel.setBorder(new EmptyBorder(8, 4, 4, 4));
		envolopingPainel.add(iOutputPanel, BorderLayout.CENTER);
		// addTab appends, so this tab comes after any tabs the superclass constructor added.
		iTabGroup.addTab( T2K_TOutputPanel.TabCaption(), envolopingPainel);
	}

	/**
	 * Receives property change events from the data model
	 */
	public class ModelListener implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent e)
		{
			e.getPropertyName();
		}
	}
}
