/*
 * Shows a single shared window with the product name, the version string, a fixed web address and
 * a read-only field that says where the license came from. The static go() builds the window once
 * and then reuses it. Each time the window is shown, setVisible refreshes the license field from
 * the licensing context. The text therefore follows the current acquisition mode, product key or
 * network server result.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import com.ralletor.bg.pack.flexibles.JNI.LicensingContext;
import com.ralletor.bg.pack.flexibles.JNI.Preferences;
import com.ralletor.bg.pack.ui.components.FontUtils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** displays the About dialog with Product Name, Version String and license source */
public class AboutDialog extends JFrame
{
    public static void go()
    {
		// The window is created on the first call only; later calls just show it again, and
		// setVisible(true) refreshes the license text each time.
		if ( sInstance == null )
			sInstance = new AboutDialog();
		sInstance.setVisible( true );
    }

	private static AboutDialog sInstance = null;

	
	/**
	 * Assigned in buildContent before updateLicenseSourceLabel first writes to it.
	 */
	private JTextField licenseSource;
	
    AboutDialog()
    {
		super( "" );
		setResizable( false );

		buildContent();
		
		pack();
		setSize( getPreferredSize() );
		setResizable( false );
		
        // center dialog on screen
		Dimension d = getToolkit().getScreenSize();
		Rectangle r = getBounds();
		// Centers the window on the screen, e.g. a 1920-wide screen and a 400-wide window give x =
		// (1920-400)/2 = 760.
		setLocation( (d.width-r.width)/2, (d.height-r.height)/2 );
    }   

	void buildContent()
	{
		JPanel panel = new JPanel();
		panel.setLayout( new GridBagLayout() );		
		panel.setBorder( BorderFactory.createEmptyBorder(15,15,15,15) ); // top,left,bottom,right

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.CENTER;
		// Every component goes in column 0 with the default relative gridy, so each add stacks a
		// new centered row below the previous one.
		c.gridx = 0;        

        JLabel productName = new JLabel( Preferences.getProductName() );

		Font f = productName.getFont();
		// Makes the product name bold at 1.5 times the default size, cut to an int, e.g. 12
		// becomes 18 and 13 becomes 19.
		productName.setFont( new Font(f.getName(), Font.BOLD, (int)(1.5*f.getSize()) ) );
		
		licenseSource = new JTextField();
        licenseSource.setEditable( false );
        // With no border and no opacity, the non-editable field looks like a label, but its text
        // can still be selected.
        licenseSource.setBorder( null );
        licenseSource.setOpaque( false );
        licenseSource.setHorizontalAlignment( JTextField.CENTER );
        
        FontUtils.reduceFontMac( licenseSource );
         
        panel.add( productName, c );
		panel.add( new JLabel( Preferences.getVersionString() ), c );
        panel.add( new JLabel( "www.vendor.example" ), c );
		panel.add( Box.createVerticalStrut( 15 ), c );
		panel.add( licenseSource, c );
		// Must run after licenseSource is assigned above, or the field would still be null.
		updateLicenseSourceLabel();
		
        getContentPane().add( panel );
	}

	
	void updateLicenseSourceLabel()
	{
		LicensingContext lc = LicensingContext.getLicensingContext(); 
		assert( lc != null );
		
		int acquisitionMode = lc.getAcquisitionMode();
				
		// In mode 0 the field shows the best product key padded with spaces, or nothing when there
		// is no key. Any other mode tries to obtain a license and reports success or failure along
		// with the network server name.
		if ( acquisitionMode == 0 )
		{
			LicensingContext.ProductKey pk = lc.getBestProductKey();
			if ( pk != null )
				licenseSource.setText( " " + pk.asFormattedString() + " " );
			else
				licenseSource.setText( "" );
		}
		else if ( lc.obtainProductLicense() ) 
		{
			String text = Localization.translate( "flexcad.license.summary.AcquiredFromServer", 
			                                      lc.getNetworkLicenseServer() );
			licenseSource.setText( text );
		}
		else
		{
			String text = Localization.translate( "flexcad.license.summary.CantAcquireFromServer",
			                                      lc.getNetworkLicenseServer() );
			licenseSource.setText( text );
		}
	}
	

	public void setVisible( boolean visible )
	{
		// Refreshing before showing means reopening the window picks up license changes made since
		// it was built.
		if ( visible )
			updateLicenseSourceLabel();
		super.setVisible( visible );
	}

	
}
