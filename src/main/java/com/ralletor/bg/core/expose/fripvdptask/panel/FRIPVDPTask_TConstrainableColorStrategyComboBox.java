package com.ralletor.bg.core.expose.fripvdptask.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_TColorStrategyComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TConstrainableColorStrategyComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

/**
 * The TColorStrategyComboBox operates as a combo box, displaying possible
 * color strategies in the implemented color management server.
 *
 */
public class FRIPVDPTask_TConstrainableColorStrategyComboBox extends TGC_TConstrainableColorStrategyComboBox
{
	public FRIPVDPTask_TConstrainableColorStrategyComboBox( TGF_IOptions options )
	{
		super( options );
	}

	public FRIPVDPTask_TConstrainableColorStrategyComboBox( TGF_IOptions options, String key )
	{
		super( options, key );
	}

	public void setNumberOfOutputInks( int NumberOfInks)
	{
        // Rebuilds the combo model at once, so the list follows the new ink count.
        iNrOutputInks = new BG_TUInt32(NumberOfInks);
        setModel( new DefaultComboBoxModel( GetContents() ) );
    }

	protected synchronized Vector GetContents()
	{
		// Locks on the base class, so list building is serialized across all instances, not just
		// this one.
		synchronized (TGC_TColorStrategyComboBox.class)
		{
			super.GetContents();
			try
			{
				int NumberOfInks = iNrOutputInks.intValue();

				Vector lstrats = new Vector();

				// For 7 inks this may also insert the 7 color strategies into iColorStrategies
				// itself.
				constructStrategyLists( NumberOfInks, iColorStrategies, lstrats);

				// NOCMS always gets the ink-filtered list, CMYK gets it only above 4 inks, and any
				// other key keeps the full list.
				if( iConstraintKey.equals("NOCMS") )
				   iColorStrategies = lstrats;
				// constrain the CMYK list when there are more than 4 inks
				else if( iConstraintKey.equals("CMYK") && (NumberOfInks > 4) )
					iColorStrategies = lstrats;

				// Next line insures that the default strategy shows up
				// at the top of the list.
				int	index      = iColorStrategies.indexOf(sDefaultStrategy);
				// An absent default is not added, and a present one moves to index 0.
				if (index >= 0)
				{
					iColorStrategies.removeElementAt( index );
					iColorStrategies.insertElementAt( sDefaultStrategy, 0 );
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				// On failure the list is returned as it stood when the error occurred.
				Msg.error(this, "tgc.message.CMS_EXCEPTION", e.toString());
			}
			return iColorStrategies;
		}
	}

    /**
     *     Fills out_strategies with the strategies of the CMS server that fit the number of inks.
     *     For 7 inks, the 7 color strategies offered by the CMS server are also added to inp_strategies.
     */
    static void constructStrategyLists( int inp_ninks, Vector inp_strategies, Vector out_strategies ) throws Exception
    {
        Vector     CMS_strats = Finder.getCMSServer().ColorStrategies();

        if( inp_ninks == 4 && CMS_strats.contains( "HPI-CMYKW" ) )
            out_strategies.add( "HPI-CMYKW" );
        if( inp_ninks == 4 && CMS_strats.contains( "HPI-CMYKW_v2" ) )
            out_strategies.add( "HPI-CMYKW_v2" );
        if( inp_ninks == 6 && CMS_strats.contains( "HPI-CMYKOVW" ) )
           out_strategies.add("HPI-CMYKOVW");
         if( inp_ninks == 6 && CMS_strats.contains( "HPI-CMYKOVW_v2" ) )
            out_strategies.add("HPI-CMYKOVW_v2");
        if( inp_ninks == 7 && CMS_strats.contains( "HPI-CMYKOVG" ) )
           out_strategies.add("HPI-CMYKOVG");
        if( inp_ninks == 7 && CMS_strats.contains( "HPI-CMYKOVG_v2" ) )
           out_strategies.add("HPI-CMYKOVG_v2");
        if( inp_ninks == 7 && CMS_strats.contains( "HPI-7COLORS" ) )
           out_strategies.add("HPI-7COLORS");
        if( inp_ninks == 7 && CMS_strats.contains( "HPI-7COLORS_v2" ) )
		             out_strategies.add("HPI-7COLORS_v2");
		// linear and preview are always added, whatever the server offers. Example: 6 inks gives
		// the CMYKOVW entries the server lists, then linear and preview.
		out_strategies.add("linear");
		out_strategies.add("preview");

		if (inp_ninks == 7) {
			// For 7 ink systems display "HPI-7COLORS" & "HPI-7COLORS_v2" after "HPI-CMYKOVG" when the CMS server offers them

			int indexBasedOn6Color = inp_strategies.indexOf("HPI-CMYKOVG");

			// The index is bumped before each insert, so both entries land right after HPI-CMYKOVG
			// in order. For example, [A, HPI-CMYKOVG, B] becomes [A, HPI-CMYKOVG, HPI-7COLORS,
			// HPI-7COLORS_v2, B]. Entries already present are not added again.
			if (!inp_strategies.contains("HPI-7COLORS") && CMS_strats.contains( "HPI-7COLORS" ))
				if (indexBasedOn6Color >= 0)
					inp_strategies.insertElementAt("HPI-7COLORS", ++indexBasedOn6Color);
				else
					inp_strategies.add( "HPI-7COLORS");
			if (!inp_strategies.contains("HPI-7COLORS_v2") && CMS_strats.contains( "HPI-7COLORS_v2" ))
				if (indexBasedOn6Color >= 0)
					inp_strategies.insertElementAt("HPI-7COLORS_v2", ++indexBasedOn6Color);
				else
					inp_strategies.add( "HPI-7COLORS_v2");
		}
    }
}
