/*
 * Binds a spinner to one named option of an options model, pushing the spinner's value into the
 * model on every change, on Enter and when focus is lost. update() pulls the stored value back in,
 * and a null stored value leaves the spinner unchanged.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.general.BG_TSpinner;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TGC_TSpinner extends BG_TSpinner
{
	private final TGF_IOptions iModel;
	private final String iOption;
	
	public TGC_TSpinner(
		TGF_IOptions aModel,
		String aOption)
	{
		super();
		iModel = aModel;
		iOption = aOption;
		
		addChangeListener(new ChangeHandler());
		addFocusListener(new FocusHandler());
	}
	
	public void update()
	{
		Object vValue = iModel.getOption(iOption);
		if (vValue != null)
			this.setValue(vValue);
	}
	
	protected void processKeyEvent(KeyEvent e)
	{
		try
		{
			switch (e.getKeyCode())
			{
			case KeyEvent.VK_ENTER:
				commit();
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		super.processKeyEvent(e);
	}

	/**
	 * Writes the current value, then shows whatever the model returns for the option, so the
	 * spinner displays the stored value rather than what was typed.
	 */
	private void commit()
	{
		Object vValue = getValue();
		iModel.setOption(iOption, vValue);
		
		setValue(iModel.getOption(iOption));
	}
	
	private class ChangeHandler implements ChangeListener
	{
		public void stateChanged(ChangeEvent aE)
		{
			commit();
		}
	}
	
	private class FocusHandler extends FocusAdapter
	{
		public void focusLost(FocusEvent aE)
		{
			try
			{
				commit();
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

}
