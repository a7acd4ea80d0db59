/*
 * Offers a labelled combo box for choosing among three result views and reports each choice as a
 * property change named kPropertyChangeViewMode, carrying the old and the new view. The combo
 * index, the enum ordinal and the position in kViews are used interchangeably, so all three must
 * stay in the same order.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class is used to change the view for results dialogs
 */
public class PS_TMRViewChanger extends JComponent
{
	/**
	 * Ordinals double as combo box indices, so the constants must stay in the same order as
	 * kViews.
	 */
	enum EProcColorsView
	{
		EProcColorsView_Adjustment,
		EProcColorsVieww_Measurement,
		EProcColorsView_Both,
	}
	
	public PS_TMRViewChanger(EProcColorsView pDefault)
	{
		mDefaultView = pDefault;
		
		mSelectViewLbl = new JLabel( Loc.translate("dgceditor.results.SelectView") );
		
		mSelectView = new JComboBox<String>();
		mSelectView.setModel(new DefaultComboBoxModel<String>(kViews));
		
		// The default is selected before the listener is attached, so this initial selection fires
		// no property change.
		mSelectView.setSelectedIndex(mDefaultView.ordinal());
		mCurrentView = mDefaultView;

		mSelectView.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent pE)
			{
				int lSelectedIndex = mSelectView.getSelectedIndex();
	
				// Maps the combo index back to a view through the enum's ordinal order.
				updateView( EProcColorsView.values()[lSelectedIndex]);
			}
		});
	}

	public EProcColorsView getDefaultView()
	{
		return mDefaultView;
	}
	
	/**
	 * Each call builds a new wrapper around the same label and combo box; Swing moves a component
	 * to its newest parent, so only the latest wrapper shows them.
	 */
	public JComponent getViewModeComponent()
	{
		JPanel lComponent = new JPanel();
		lComponent.setOpaque(false);
		lComponent.setLayout(new BoxLayout(lComponent , BoxLayout.LINE_AXIS));
		lComponent.add(mSelectViewLbl);
		lComponent.add(Box.createHorizontalStrut(5));
		lComponent.add(mSelectView);
		
		return lComponent;
	}
	
	public EProcColorsView getViewMode()
	{
		return mCurrentView;
	}
	
	/**
	 * Changes the view through the combo box, so the action listener above fires the property
	 * change.
	 */
	public void setView(EProcColorsView pView)
	{
		mSelectView.setSelectedIndex(pView.ordinal());
	}
	
	/**
	 * The event carries the previous view as the old value, and PropertyChangeSupport drops it
	 * when old and new are equal; mCurrentView is updated only afterward.
	 */
	private void updateView(EProcColorsView pView)
	{
		// fire event to change the view
		firePropertyChange(kPropertyChangeViewMode, mCurrentView, pView);
		mCurrentView = pView;
	}
	
	private JLabel		mSelectViewLbl;
	private JComboBox<String> mSelectView;	

	private EProcColorsView mCurrentView;
	private EProcColorsView mDefaultView;
	
	
	/**
	 * Property name that listeners must register for to hear view changes.
	 */
	public static String kPropertyChangeViewMode = "CHANGE VIEW MODE";
	/**
	 * Translated labels, in the same order as the enum constants.
	 */
	static String[] kViews = {Loc.translate("dgceditor.results.SelectView.Adjustments"), Loc.translate("dgceditor.results.SelectView.Measurements"), Loc.translate("dgceditor.results.SelectView.Both")};						

}
