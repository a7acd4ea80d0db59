package com.ralletor.bg.core.server.monitor.application.view;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.monitor.application.debug.TM_TDebug;
import com.ralletor.bg.core.server.todo.utl.TDV_IRedAlertUpdateListener;
import com.ralletor.bg.core.server.todo.utl.TDV_TMiscChecker;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

/**
 * Class <b>TM_TStatusGUI</b> handle the UI behind the status label present in the TaskMonitor
 * <p>
 * It shows the current view, the number of found tasks, the current action, the user
 * and a RedAlert button.
 */
public class TM_TStatusGUI extends JPanel implements TDV_IRedAlertUpdateListener
{
	// Display Constants
	private final static int    sViewMXWidth = 150;
	
	// Default Images
	private final static BG_TImageIcon  sIBusy      = BG_TImageIcon.LoadImageFor("busy");
	private final static BG_TImageIcon  sIRA        = BG_TImageIcon.LoadImageFor("alert_red_2");
	/**
	 * Takes its size from the red-alert icon, so switching between the two icons on the button
	 * does not change the button's size.
	 */
	private final static BG_TImageIcon.EmptyIcon sINoRA      = BG_TImageIcon.GetEmptyIcon(sIRA.getIconHeight(),sIRA.getIconWidth());

	// Status Labels
	JLabel              iLView   ;
	JLabel              iLAction ;
	JLabel              iLCount  ;
	JButton             iLRedAlert;
	JLabel              iLUser   ;

	//-----------------------------------------------------------
	/**
	 * Create a new {@link TM_TStatusGUI} for the given user.
	 *
	 */
	public TM_TStatusGUI ( String user )
	{
		// Let build the UI
		this.Build( user );

		// Add listener to RedAlert
		try
		{
			// A registration failure is only printed; the panel still works, but the red-alert
			// icon then never changes from its initial state.
			TDV_TMiscChecker.getInstance().addRedAlertUpdateListener( this );
		}
		catch ( Exception e)
		{
			e.printStackTrace();
		}
	}

	//-----------------------------------------------------------
	/**
	 * Set the action in the status label
	 *
	 * @param action The new action
	 * @param showBusy If we need to the busy icon too
	 */
	public void SetAction( String action , boolean showBusy)
	{
		TM_TDebug.print("Status",1,"SetAction "+action);
		iLAction.setText(action);
		if (showBusy) iLAction.setIcon(sIBusy);
		else iLAction.setIcon(null);
	}

	/**
	 * Set the number of loaded tasks in the status label
	 *
	 * @param tasksCount The number of loaded tasks.
	 */
	public void SetTaskCount( int tasksCount )
	{
		String count ;

		// Only exactly one task uses the singular key; zero and any other count use the plural
		// key.
		if ( tasksCount == 1 )
		{
			count = Loc.translate("monitor.status.found", String.valueOf(1));
		}
		else
		{
			count = Loc.translate("monitor.status.founds", String.valueOf(tasksCount));
		}
		iLCount.setText( count );
		iLCount.setToolTipText(count);
	}

	/**
	 * Set the associated view to the selection
	 *
	 * @param view The view associated to the selection
	 */
	public void SetView( String view )
	{
		String text = Loc.translate("monitor.status.view", view);
		iLView.setText( text );
		iLView.setToolTipText(text);
	}

	/**
	 * Add an action listener to the RedAlert button.
	 *
	 * @param aListener The action listener for the RedAlert
	 */
	public void AddRedAlertListener( ActionListener aListener )
	{
		iLRedAlert.addActionListener( aListener );
	}

	/**
	 * Remove an action listener from the RedAlert button.
	 *
	 * @param aListener The action listener to remove
	 */
	public void RemoveRedAlertListener( ActionListener aListener )
	{
		iLRedAlert.removeActionListener( aListener );
	}

	/**
	 * Show or hide the RedAlert icon
	 *
	 * @param hasRedAlers If the current user has RedAlerts
	 */
	public void SetRedAlerts (boolean hasRedAlers)
	{
		TM_TDebug.print("Status",1,"SetRedAlerts: "+hasRedAlers);
		// Uses the empty icon instead of null, so the button keeps its icon area when there is no
		// alert.
		iLRedAlert.setIcon( hasRedAlers ? sIRA : sINoRA );
	}

	/**
	 * Build the status UI
	 */
	private void Build(String user)
	{
		iLView = new JLabel( Loc.translate("monitor.status.view") );
		iLView.setVerticalAlignment( SwingConstants.CENTER );
		iLView.setBorder (BorderFactory.createCompoundBorder( new BevelBorder (BevelBorder.LOWERED) , new EmptyBorder (2 , 5 , 4 , 5)) );
		iLView.setMinimumSize(new Dimension( 120 , 20 ));
		iLView.setPreferredSize(new Dimension( 120 , 20 ));

		iLCount = new JLabel( "Count" );
		iLCount.setVerticalAlignment( SwingConstants.CENTER );
		iLCount.setBorder (BorderFactory.createCompoundBorder( new BevelBorder (BevelBorder.LOWERED) , new EmptyBorder (2 , 5 , 4 , 5)) );
		iLCount.setMinimumSize(new Dimension( 75 , 20 ));
		iLCount.setPreferredSize(new Dimension( 75 , 20 ));

		iLAction = new JLabel( "Action" );
		iLAction.setVerticalAlignment( SwingConstants.CENTER );
		iLAction.setBorder (BorderFactory.createCompoundBorder( new BevelBorder (BevelBorder.LOWERED) , new EmptyBorder (2 , 5 , 4 , 5)) );
		iLAction.setMinimumSize(new Dimension( 75 , 20 ));
		iLAction.setPreferredSize(new Dimension( 75 , 20 ));

		iLUser = new JLabel( Loc.translate("monitor.userlab.user", user)  );
		iLUser.setVerticalAlignment( SwingConstants.CENTER );
		iLUser.setBorder (BorderFactory.createCompoundBorder( new BevelBorder (BevelBorder.LOWERED) , new EmptyBorder (2 , 5 , 4 , 5)) );
		// The width comes from the label's text, so it must be read after the text is set; only
		// the height is forced to 20.
		Dimension usersize = iLUser.getPreferredSize();
		usersize.setSize( usersize.width, 20 );
		iLUser.setMinimumSize( usersize );
		iLUser.setPreferredSize( usersize );

		// Starts without an alert until the first update arrives.
		iLRedAlert = new JButton(sINoRA);
		iLRedAlert.setContentAreaFilled(false);
		iLRedAlert.setBorder (BorderFactory.createCompoundBorder( new BevelBorder (BevelBorder.LOWERED) , new EmptyBorder (2 , 5 , 4 , 5)) );
		iLRedAlert.setMinimumSize( new Dimension( 30 , 20 ) );
		iLRedAlert.setPreferredSize( new Dimension( 30 , 20 ) );

		// Lay out the status fields in one row; the action field takes the extra width
		GridBagConstraints gbc = new GridBagConstraints();
		setLayout( new GridBagLayout () );
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridy = 0;
		gbc.gridx = 0;
		add( iLView , gbc );
		// Count, action and user fill their cells, while view and red alert keep their fixed
		// sizes.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 1;
		add( iLCount , gbc );
		gbc.gridx = 2;
		gbc.weightx = 1;
		add( iLAction , gbc );
		// Reset so that only the action field takes the extra width.
		gbc.weightx = 0;
		gbc.gridx = 3;
		add( iLUser , gbc );
		gbc.gridx = 4;
		gbc.fill = GridBagConstraints.NONE;
		add( iLRedAlert , gbc );
	}

	/**
	 * Unregisters from the checker and clears the fields, so the setters must not be called after
	 * dispose.
	 */
	public void dispose()
	{
		System.out.println("TM_TStatusGUI - dispose");
		TDV_TMiscChecker.getInstance().removeRedAlertUpdateListener( this );
		iLView = null;
		iLAction = null;
		iLUser = null;
		iLRedAlert = null;
		removeAll();
	}
}
