/*
 * Builds a scrollable list with one PS_TTCToneEntry per tone-setup channel of the measurement's
 * setup, showing either the process channels or the spot channels depending on the constructor
 * flag. The same entries are handed, as controllers, to a focus traversal policy so that focus
 * moves through their fields, and Enter is added as a forward focus key. When the setup or a
 * channel cannot be read at error level, the component is left empty.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ISetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.AWTKeyStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

/**
 * Panel to define the colors of the reference ControlStrip. There is a row of input fields for any
 * tone-setup channel.
 *
 */
class PS_TTCColorsPanel extends JComponent
{

	/**
	 * Which kind of channel this page shows; set from colorPage and compared against each
	 * channel's classification.
	 */
	private boolean								mProcessColors		= true;

	/**
	 * Field width passed to every tone entry.
	 */
	private static int					kFieldWith				= 55;

	/**
	 * @param measurement	measurement used for initializing this object
	 * @param colorPage		true if channels with ProcessInks, not if spot inks
	 */
	public PS_TTCColorsPanel( PSC_IMeasurement measurement, boolean colorPage, PS_TCMSProxy cmsProxy )
	{
		super();

		this.mProcessColors				= colorPage;

		// On an error-level exception the message is shown and the component stays empty. A
		// warning is shown too, and the component stays empty if no setup was obtained.
		PSC_ISetup setup	= null;
		try {
			setup	= measurement.getSetup();
		}
        catch( PSC_TCurveSet.CPressSyncCalc_Exception e )
        {
            if( e.isError() )
            {
                Msg.error(this, e.getLocalizedMessage());
                return;		
            }
            Msg.warning(this, e.getLocalizedMessage());	
        }

		if( setup == null )
			return;

		String toneChannels[]			= setup.getToneSetupChannelNames();
		
		setBorder( new EmptyBorder(20, 20, 20, 20) );

		// Init components
		JLabel topText		= new JLabel( Loc.translate("dgceditor.testchart.colors.infotext") );
		
		JPanel content		= new JPanel();		
		content.setOpaque( true );
		content.setBackground( Color.WHITE );
		content.setLayout(new BoxLayout( content, BoxLayout.Y_AXIS));
		
		Dimension entryPreferredHeight	= null;
		Vector<PS_IMeasuredFieldsController> controler	= new Vector<PS_IMeasuredFieldsController>();
		for (String channelName : toneChannels)
		{
			PSC_IToneSetupChannel toneChannel = null;
				
			try {
				toneChannel	= setup.getToneSetupChannel( channelName );
			} 
            catch (PSC_TCurveSet.CPressSyncCalc_Exception e) 
            {
                if( e.isError() )
                {
                    Msg.error(this, e.getLocalizedMessage());
                    // Returning here leaves the component empty, because content is attached only
                    // at the end of the constructor.
                    return;             
                }
                Msg.warning(this, e.getLocalizedMessage());  
			}
			
			// A channel that could not be read after a warning is skipped, and the remaining
			// channels still appear.
			if( toneChannel == null )
				continue;

			PSC_TInk inks[]	= toneChannel.getInks();
			boolean isProcessChannel	= false;
			// A channel counts as process unless it has exactly one ink and that ink is not a
			// process ink: a two-ink channel or a single process ink is process, a single spot ink
			// is not. The length test also keeps inks[0] from being read on an empty array.
			if( ( inks.length != 1 ) || ( cmsProxy.getCMSInk(inks[0]).isProcessInk() ) )
			{
				isProcessChannel		= true;
			}

			if( isProcessChannel != this.mProcessColors )
				continue;
			
			PS_TTCToneEntry channelField	= new PS_TTCToneEntry( measurement, channelName, inks, cmsProxy, kFieldWith );
			
			// The same entries feed the focus policy, in the order they are shown.
			controler.add( (PS_IMeasuredFieldsController) channelField );
			
			content.add( channelField );
			content.add( new PS_TEntrySeparator() );
			// Preferred size shows about three entries
			if (entryPreferredHeight == null)
			{
				entryPreferredHeight	= content.getPreferredSize();
				// Measured after the first entry and its separator, so the height is three entries
				// plus one, e.g. 40 becomes 121.
				entryPreferredHeight.height	= ((entryPreferredHeight.height * 3) + 1); 
			}
		}
		
		this.setFocusCycleRoot( false );
		this.setFocusTraversalPolicyProvider( true );
		this.setFocusTraversalPolicy( new PS_FocusTraversalMeasuredFields( controler ) );
		// The forward key set is copied because the returned set cannot be modified. Enter is then
		// added so it advances focus like Tab.
		Set<AWTKeyStroke> forward	= this.getFocusTraversalKeys( KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS );
		Set<AWTKeyStroke> newForward	= new HashSet<AWTKeyStroke>( forward );
		newForward.add( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ) );
		this.setFocusTraversalKeys( KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForward );
		
		// Add all components
		JScrollPane scrollPane	= new JScrollPane( content , ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
		scrollPane.setBackground( content.getBackground() );
		scrollPane.getVerticalScrollBar().setUnitIncrement( 10 );
		// With no matching channel, a fixed fallback size is used.
		if (entryPreferredHeight == null)
			entryPreferredHeight	= new Dimension(765, 667);		
		// Adds room for the vertical scroll bar so it does not cover part of the entries.
		entryPreferredHeight.width	+= scrollPane.getVerticalScrollBar().getPreferredSize().width;
		scrollPane.setPreferredSize(entryPreferredHeight);

		setLayout(new BorderLayout( 0, 10 ) );
		add(topText, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER );
	}
}
