/*
 * A modal sign-in dialog that first asks for a server, then asks that server which authentication
 * methods it offers, and shows the matching sign-in controls. The constructor builds a server page
 * and a sign-in page, overlays them, and opens whichever fits the preselected server. Confirming
 * the server calls showSignInPage with no methods, which starts
 * RetrieveAuthenticationMethodsWorker; its done() either passes the list back to showSignInPage or
 * reports the connection error and returns to the server page. Signing in goes through logon: a
 * clicked SSO link runs ValidateSsoWorker in the background, while username and password are
 * checked behind a progress dialog. The dialog hides on success, or when an update must be
 * installed. The fields iSelectedServer and iConnectionType, and the JVM properties bgm.usetunnel
 * and bgm.trustall set by the retrieval worker, carry state between these steps.
 */
package com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.Context.IContext;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TComboBoxCompleter;
import com.ralletor.bg.core.server.ui.general.BG_TFocusGrabber;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_THyperlinkButton;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TInsetablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TLocalizedValue;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TPasswordField;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSwingWorkerProgressDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.EG_TApplication;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TOverlayLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.dorviza.server.auth.clt.A_TProxy;

import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLHandshakeException;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Keeps the values it was given ("previous") apart from the ones the user changes ("current"), so
 * handleAuthenticationError can hand both sets to BGUtilities.SetCurrLogonData when an update is
 * to be installed.
 */
class LoginWindow extends BG_TAlertDialog
{
	/**
	 * These connection-type keys are stored in iConnectionType and offered in
	 * AdvancedOptionsDialog. RetrieveAuthenticationMethodsWorker turns them into the tunnel
	 * setting and treats any value other than https or tcpip, including null, like auto.
	 */
	private static final String CONNECTION_AUTO_DETECT = "auto";
	private static final String CONNECTION_TCP_IP      = "tcpip";
	private static final String CONNECTION_HTTPS       = "https";

	/**
	 * The previous values are set only in the constructor and never changed afterwards;
	 * iPreviousServer stays null when the host model is null or empty.
	 */
	private ComboBoxModel<String>                                    iHosts;
	private String                                                   iPreviousConnectionType;
	private String                                                   iPreviousLook;
	private String                                                   iPreviousServer;
	private String                                                   iPreviousUser;
	
	/**
	 * The current values start as copies of the previous ones. iConnectionType changes through the
	 * advanced options dialog, iCurrentLook is filled in by showServerSelection when it is null,
	 * and iSelectedServer is set when the server page is confirmed.
	 */
	private String                                                   iConnectionType;
	private String                                                   iCurrentLook;
	private String                                                   iSelectedServer;
	
	private BG_TTextField                                            iUserName;
	private BG_TPasswordField                                        iPassword;
	private BG_THyperlinkButton                                      iForgotPassword;
	/**
	 * Each link's client property "ssoName" holds the provider name it currently shows, or null
	 * while its row is hidden; SignInWithSso reads that property to know which provider to use.
	 */
	private List<BG_THyperlinkButton>                                iSignInWithSsoHyperlinks;
	private BG_TButton                                               iShowServerButton;

	/**
	 * showSignInPage toggles these wrappers rather than the input widgets, so each label hides
	 * together with its field.
	 */
	private JComponent                                               iUserNameContainer;
	private JComponent                                               iPasswordContainer;
	private JComponent                                               iForgotPasswordContainer;
	private JComponent                                               iSignInWithSsoContainer;
	private JComponent                                               iSeparator;
	
	private BG_TComboBox<String>                                     iServer;
	private BG_TButton                                               iAdvancedOptionsButton;
	
	private BG_TPageBox                                              iSignInOptionsPanel;
	private JPanel                                                   iSignInPanel;
	
	private BG_TPageBox                                              iChooseServerPanel;
	
	private UpdateHandler                                            iUpdateHandler;
	private DiagnosticsHandler                                       iDiagnosticsHandler;
	
	/**
	 * Holds the last result of handleAuthenticationError; when it is true the dialog is hidden
	 * even though sign-in failed, and callers read it through getInstallUpdateNow.
	 */
	private boolean                                                  iInstallUpdateNow = false;
	
	/**
	 * Only the latest worker of each kind is tracked. showServerSelection cancels both, and logon
	 * cancels a running SSO validation before it starts another.
	 */
	private ValidateSsoWorker                                        iValidateSsoWorker;
	private RetrieveAuthenticationMethodsWorker                      iRetrieveAuthenticationMethodsWorker;

	/**
	 * Builds both pages once and overlays them in the optional content area. With no preselected
	 * server it opens on the server page; otherwise it goes straight to the sign-in page, which
	 * begins fetching that server's methods. hosts may be null or empty.
	 */
	LoginWindow( Frame owner, ComboBoxModel< String > hosts, String user, String connectionType, String look )
	{
		super( owner );
		setModal( true );
		setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
		setTitle( Loc.translate( "applications.logon.title.signin" ) );
		// The message column width is set only off macOS.
		if ( !BG_TSystem.MAC_OS_X )
			setMessageColumns( 38 );

		// Only the exact look "FFE" selects the FFE message; null or any other value gives the AE
		// text.
		if ( look != null && look.equals( "FFE" ) )
			setMessage( Loc.translate( "applications.logon.message.signintoffe" ) );
		else
			setMessage( Loc.translate( "applications.logon.message.signintoae" ) );

		if ( owner == null && BG_TSystem.WINDOWS )
			setIconImages( BGUtilities.GetIconsForOrphanWindows() );

		// The loop takes the first window icon whose width lies strictly between 32 and 64. From
		// widths 16, 32, 48 and 64 only 48 qualifies, and if none does, the "logon" image is used.
		if ( !BG_TSystem.MAC_OS_X )
		{
			ImageIcon icon = null;
			List< Image > icons = BGUtilities.GetIconsForOrphanWindows();
			if ( icons != null )
			{
				for ( Image i : icons )
				{
					int dim = i.getWidth( null );
					if ( dim > 32 && dim < 64 )
					{
						icon = new ImageIcon( i );
						break;
					}
				}
			}
			
			if ( icon == null )
				icon = new BG_TImageIcon( "logon" );
			
			setIcon( icon );
		}

		iHosts                  = hosts;
		iPreviousConnectionType = connectionType;
		iPreviousLook           = look;
		iPreviousUser           = user;
		// The preselected server is the model's selected item, and only when the model has
		// entries; a null here later sends the dialog to the server page.
		if ( hosts != null && hosts.getSize() > 0 )
			iPreviousServer = ( String ) hosts.getSelectedItem();
		
		iConnectionType         = iPreviousConnectionType;
		iCurrentLook            = iPreviousLook;
		iSelectedServer         = iPreviousServer;
		
		if ( iChooseServerPanel == null )
		{
			// The combo box is editable so a server not in the list can be typed, and the
			// completer helps match typed text against the list entries.
			iServer = new BG_TComboBox< String >( iHosts );
			iServer.setEditable( true );
			
			iAdvancedOptionsButton = new BG_TButton( new AdvancedOptionsAction() );
			addActionButton( iAdvancedOptionsButton );
			
			new BG_TComboBoxCompleter<>( iServer );
			
			BG_TParameterGroup group = new BG_TParameterGroup( true );
			BG_TParameterContainer serverC = new BG_TParameterContainer( group, iServer, new JLabel( Loc.translate( "applications.logon.server" ) ), 1 );
			serverC.setLabelAlignment( 2 );
			
			BG_TPageBox chooseServerPanel = new BG_TPageBox();
			chooseServerPanel.add( serverC );
			// A document listener on the combo's text editor, added next, enables Continue only
			// while the typed server text is non-empty.
			iChooseServerPanel = chooseServerPanel;
			
			( ( JTextComponent ) iServer.getEditor().getEditorComponent() ).getDocument().addDocumentListener( new ServerNameDocumentHandler() );
		}
		
		if ( iSignInPanel == null )
		{
			iUserName        = new BG_TTextField( 18 );
			iPassword        = new BG_TPasswordField( 10 );
			iForgotPassword  = new BG_THyperlinkButton( Loc.translate( "applications.button.FORGOT_PASSWORD" ) );
			// On macOS the hyperlink font is scaled by 11/13, so for example 13 pt becomes 11 pt
			// and 12 pt becomes about 11.08 pt.
			if ( BG_TSystem.MAC_OS_X )
			{
				Font font = iForgotPassword.getFont();
				float currentSize = font.getSize2D();
				float newSize = currentSize * 11.0f / 13.0f;
				iForgotPassword.setFont( font.deriveFont( newSize ) );
			}

			// Three SSO types (s2, okta, azure) can be offered, hence three hyperlink buttons.
			iSignInWithSsoHyperlinks = new ArrayList<BG_THyperlinkButton>( 3 );
			// These captions are replaced in showSignInPage with each provider's name once the
			// methods are known, and links without a provider are hidden.
			iSignInWithSsoHyperlinks.add( new BG_THyperlinkButton( Loc.translate( "applications.logon.button.signinwithsso", "Azure AD" ) )   );
			iSignInWithSsoHyperlinks.add( new BG_THyperlinkButton( Loc.translate( "applications.logon.button.signinwithsso", "Azure AD" ) ) );
			iSignInWithSsoHyperlinks.add( new BG_THyperlinkButton( Loc.translate( "applications.logon.button.signinwithsso", "Azure AD" ) )  );
			
			iShowServerButton = new BG_TButton( new ShowServerSelectionAction() );
			
			BG_TParameterGroup group = new BG_TParameterGroup( true );
			BG_TParameterContainer userNameC       = new BG_TParameterContainer( group, iUserName,       new JLabel( Loc.translate( "applications.logon.username" ) ), 1 );
			userNameC.setLabelAlignment( 2 );
			BG_TParameterContainer passwordC       = new BG_TParameterContainer( group, iPassword,       new JLabel( Loc.translate( "applications.logon.password" ) ), 1 );
			passwordC.setLabelAlignment( 2 );
			// Horizontal glue ahead of the link pushes it to the right edge of its row.
			BG_TLineBox forgotPasswordC = new BG_TLineBox();
			forgotPasswordC.add( Box.createHorizontalGlue() );
			forgotPasswordC.add( iForgotPassword );
			if ( !BG_TSystem.MAC_OS_X )
				forgotPasswordC.setBorder( new EmptyBorder( 3, 0, 0, 0 ) );

			// Build "Sign in with SSO" panel
			BG_TPageBox signInWithSsoContainer = new BG_TPageBox(BG_TSwingUtilities.toPixels(8));
			// Each link gets its own line box, because showSignInPage hides a link by hiding its
			// parent; that relies on exactly one link per box.
			for (BG_THyperlinkButton link : iSignInWithSsoHyperlinks)
			{
				BG_TLineBox linebox = new BG_TLineBox();
				linebox.add( link );
				linebox.add( Box.createHorizontalGlue(), "Horizontal" );
				signInWithSsoContainer.add( linebox );
			}

			if ( BG_TSystem.MAC_OS_X )
			{
				userNameC.setBorder(BG_TParameterContainer.SMALL_BORDER);
				passwordC.setBorder(BG_TParameterContainer.SMALL_BORDER);
			}

			BG_TParameterSeparator separator = BG_TParameterSeparator.createGradientSeparator();

			// From top to bottom the sign-in options are: SSO links, separator, user name,
			// password, forgot-password link.
			BG_TPageBox signInOptionsPanel = new BG_TPageBox();
			signInOptionsPanel.add( signInWithSsoContainer, "Horizontal" );
			signInOptionsPanel.add( separator );
			signInOptionsPanel.add( userNameC );
			signInOptionsPanel.add( passwordC );
			signInOptionsPanel.add( forgotPasswordC );
			
			iSignInOptionsPanel    = signInOptionsPanel;
			iSignInWithSsoContainer = signInWithSsoContainer;
			iSeparator             = separator;
			iUserNameContainer     = userNameC;
			iPasswordContainer     = passwordC;
			iForgotPasswordContainer = forgotPasswordC;
			
			JPanel signInPanel = new BG_TInsetablePanel();
			// Both here and in the outer panel, the overlay layout stacks the pages in the same
			// area; the show methods keep exactly one page visible at a time.
			signInPanel.setLayout( new BG_TOverlayLayout() );
			signInPanel.add( iSignInOptionsPanel );
			iSignInPanel = signInPanel;

			addActionButton( iShowServerButton );

			// The last user name is prefilled, so the focus logic in setAuthenticationMethods will
			// move to the password field instead.
			if ( iPreviousUser != null )
				iUserName.setText( iPreviousUser );

			// All links share one listener type that works out the provider from the event
			// source's client property.
			for (BG_THyperlinkButton link : iSignInWithSsoHyperlinks)
			{
				link.addActionListener( new SignInWithSso() );
			}
			iForgotPassword.addActionListener( new ForgotPasswordAction() );
			iUserName.getDocument().addDocumentListener( new UserNameDocumentHandler() );
		}
		
		JPanel p = new JPanel();
		p.setLayout( new BG_TOverlayLayout() );
		p.add( iChooseServerPanel );
		p.add( iSignInPanel );
		setOptionalContent( p );

		// The info text is set to long sample names before pack(), so the packed dialog is large
		// enough for a long message; the page shown next replaces the text.
		setInfo( Loc.translate( "applications.logon.info.basicorssoauth", "averyveryveryveryveryverylongservername.averyverylongdomainname.com", "averylongidentityprovidername" ) );
		pack();
		
		if ( iSelectedServer == null || iSelectedServer.isEmpty() )
			showServerSelection();
		else
			showSignInPage( iSelectedServer, null );
		
		// The cancel listener is added last, after the first page has been chosen.
		getCancelButton().addActionListener( new CancelAction() );
	}

	/**
	 * The handlers may stay null: then handleConnectError offers no diagnostics button, and
	 * CancelAction and SignInWithSso skip setting the ignore-updates flag.
	 */
	public void setUpdateHandler( UpdateHandler updateHandler )
	{
		iUpdateHandler = updateHandler;
	}
	
	public void setDiagnosticsHandler( DiagnosticsHandler diagnosticsHandler )
	{
		iDiagnosticsHandler = diagnosticsHandler;
	}
	
	/**
	 * These getters expose the outcome: whether an update should be installed, the connection type
	 * chosen in advanced options, and the look resolved by showServerSelection.
	 */
	public boolean getInstallUpdateNow()
	{
		return iInstallUpdateNow;
	}
	
	public String getConnectionType()
	{
		return iConnectionType;
	}
	
	public String getLook()
	{
		return iCurrentLook;
	}
	
	/**
	 * The yes button has two roles. On the server page it stores the chosen server and shows the
	 * sign-in page with no methods, which starts the fetch. On the sign-in page it starts a
	 * username and password sign-in.
	 */
	@Override
	public void yes()
	{
		if ( iChooseServerPanel != null && iChooseServerPanel.isVisible() )
		{
			// The window is committed before the combo's selected item is read, so the stored
			// server reflects the editor after that commit.
			BG_TSwingUtilities.commitWindow( this );
			iSelectedServer = ( String ) iServer.getSelectedItem();
			showSignInPage( iSelectedServer, null );
		}
		else
		{
			logon( this, false, false, null );
		}
	}
	
	/**
	 * Left empty, so this override does nothing; the cancel button's effect comes from the
	 * CancelAction listener added in the constructor.
	 */
	@Override
	public void cancel()
	{
	}

	@Override
	public void dispose()
	{
		// Resources under the content pane are released through BG_TFree before the base class
		// disposes the window.
		BG_TFree.BGFree( getContentPane() );
		super.dispose();
	}

	/**
	 * Called from the retrieval worker's done() with the fetched list. Focus goes to the user name
	 * field when it is empty and otherwise to the password field, and invokeLater runs the focus
	 * request after the current event has finished.
	 */
	private void setAuthenticationMethods( List< Map< String, Object > > authMeths )
	{
		showSignInPage( iSelectedServer, authMeths );
		
		if ( iUserName.isDisplayable() && iUserName.getText().isEmpty() )
			SwingUtilities.invokeLater( new BG_TFocusGrabber( iUserName ) );
		else if ( iPassword.isDisplayable() )
			SwingUtilities.invokeLater( new BG_TFocusGrabber( iPassword ) );
	}
	
	/**
	 * Cancelling with true may interrupt the running workers; a cancelled retrieval then reaches
	 * the CancellationException branch in done() and shows nothing.
	 */
	private void showServerSelection()
	{
		if ( iValidateSsoWorker != null )
		{
			iValidateSsoWorker.cancel( true );
			iValidateSsoWorker = null;
		}
		
		if ( iRetrieveAuthenticationMethodsWorker != null )
		{
			iRetrieveAuthenticationMethodsWorker.cancel( true );
			iRetrieveAuthenticationMethodsWorker = null;
		}

		// A null look is settled here from UserInfo.UseAELook(true), so after this method
		// iCurrentLook is always "AE" or "FFE".
		if ( iCurrentLook == null )
		{
			if ( UserInfo.UseAELook( true ) )
				iCurrentLook = "AE";
			else
				iCurrentLook = "FFE";
		}
		
		if ( iCurrentLook != null && iCurrentLook.equals( "FFE" ) )
			setInfo( Loc.translate( "applications.logon.info.enterffeservername" ) );
		else
			setInfo( Loc.translate( "applications.logon.info.enteraeservername" ) );

		// The pages are swapped, and the yes button is relabelled Continue.
		iSignInPanel.setVisible( false );
		iChooseServerPanel.setVisible( true );

		getYesButton().setText( Loc.translate( "applications.caption.CONTINUE" ) );
		// Continue starts enabled only if the combo already has a selected item; after that,
		// ServerNameDocumentHandler updates it as the user types.
		getYesButton().setEnabled( iServer.getSelectedItem() != null );
		getYesButton().setVisible( true );
		
		getCancelButton().setVisible( true );
		
		if ( iShowServerButton != null )
			iShowServerButton.setVisible( false );
		iAdvancedOptionsButton.setVisible( true );
		
		UserInfo.ResetAELook();

		// The whole server text is selected, so typing replaces it.
		iServer.getEditor().selectAll();
		iServer.requestFocusInWindow();
	}
	
	/**
	 * Runs in two modes. With null methods it shows an empty "connecting" page, turns sign-in off
	 * and starts the fetch. With a list it shows only the options the server offers. The list is
	 * indexed by "type"; when two entries share a type, the later one wins in the map, but the SSO
	 * names still come from the full list.
	 */
	private void showSignInPage( String hostname, List< Map< String, Object > > authMeths )
	{
		Map< String, Map< String, Object > > authTypes = null;
		if ( authMeths != null )
		{
			authTypes = new HashMap<>();
			for ( Map< String, Object > authMeth : authMeths )
			{
				String type = ( String ) authMeth.get( "type" );
				authTypes.put( type, authMeth );
			}
		}
		
		if ( authTypes == null )
		{
			setInfo( Loc.translate( "applications.logon.info.connectingtoserver", hostname ) );
		}
		else
		{
			// The info text is chosen by counts. For example, types okta (with a name) and usr-pw
			// give one SSO name plus basic auth, so "basicorssoauth" is used with that name. A
			// list with neither kind gets a single space.
			List< String > ssoNames = getSsoNamesFromAuthenticationFlavors( authMeths );
			boolean basicAuthAvailable = authTypes.containsKey( "usr-pw" );
			
			if ( ssoNames.size() > 1 && basicAuthAvailable )
				setInfo( Loc.translate( "applications.logon.info.basicorssoauths", hostname ) );
			else if ( ssoNames.size() > 1 )
				setInfo( Loc.translate( "applications.logon.info.ssoauths", hostname ) );
 			else if ( ssoNames.size() == 1 && basicAuthAvailable )
				setInfo( Loc.translate( "applications.logon.info.basicorssoauth", hostname, ssoNames.get( 0 ) ) );
			else if ( ssoNames.size() == 1 )
				setInfo( Loc.translate( "applications.logon.info.ssoauth", hostname, ssoNames.get( 0 ) ) );
			else if ( basicAuthAvailable )
				setInfo( Loc.translate( "applications.logon.info.basicauth",  hostname ) );
			else
				setInfo( " " );
		}

		if ( authTypes != null )
		{
			List< String > ssoNames = getSsoNamesFromAuthenticationFlavors( authMeths );
			boolean basicAuthAvailable = authTypes.containsKey( "usr-pw" );

			// The links are filled in list order. With two SSO names, links 0 and 1 show them and
			// link 2's row is hidden; names beyond the third get no link.
			for ( int i = 0; i < iSignInWithSsoHyperlinks.size(); i++ )
			{
				BG_THyperlinkButton hyperlink = iSignInWithSsoHyperlinks.get( i );
				if ( ssoNames.size() > i )
				{
					String ssoName = ssoNames.get( i );
					hyperlink.setText( Loc.translate( "applications.logon.button.signinwithsso", ssoName ) );
					hyperlink.getParent().setVisible( true );
					hyperlink.putClientProperty( "ssoName", ssoName );
				}
				else
				{
					hyperlink.getParent().setVisible( false );
					hyperlink.putClientProperty( "ssoName", null );
				}
			}

			// Show the separator only if both BASIC auth and SSO are available
			iSeparator.setVisible( basicAuthAvailable && !ssoNames.isEmpty() );
			iUserNameContainer.setVisible( basicAuthAvailable );
			iPasswordContainer.setVisible( basicAuthAvailable );
			iForgotPasswordContainer.setVisible( basicAuthAvailable );
			iSignInOptionsPanel.setVisible( true );
			// Sign-in is enabled only when username and password login is offered and a user name
			// is already filled in.
			getYesButton().setEnabled( basicAuthAvailable && !iUserName.getText().isEmpty() );
		}
		else
		{
			// This panel is "invisible" aka zero size as long
			// as we are looking for supported authentication methods.
			iSignInOptionsPanel.setVisible( false );
			// Every section is reset to visible while loading, so the next call with a list starts
			// from a known state.
			iSignInWithSsoContainer.setVisible( true );
			iSeparator.setVisible( true );
			iUserNameContainer.setVisible( true );
			iPasswordContainer.setVisible( true );
			iForgotPasswordContainer.setVisible( true );
			getYesButton().setEnabled( false );
		}
		
		iSignInPanel.setVisible( true );
		iChooseServerPanel.setVisible( false );

		getYesButton().setText( Loc.translate( "applications.logon.button.signin" ) );
		getYesButton().setVisible( true );

		getCancelButton().setVisible( true );

		// The sign-in page offers "change server" in place of the advanced options button.
		iShowServerButton.setVisible( true );
		if ( iAdvancedOptionsButton != null )
			iAdvancedOptionsButton.setVisible( false );

		// The throbber stays on until the retrieval's done() hides it. Each call without methods
		// starts a new worker, and the field keeps only the latest one.
		if ( authTypes == null )
		{
			getThrobber().setVisible( true );
			iRetrieveAuthenticationMethodsWorker = new RetrieveAuthenticationMethodsWorker();
			iRetrieveAuthenticationMethodsWorker.execute();
		}
	}

	/**
	 * A non-null ssoAuthType starts the SSO worker and returns at once. Otherwise the password is
	 * checked synchronously behind a progress dialog, and the result decides whether this dialog
	 * hides.
	 */
	private void logon( Component parent, boolean ignoreUpdates, boolean connNeedRestart, String ssoAuthType )
	{
		// Handle overlapping sign-in operations (e.g. user mistake)
		if ( iValidateSsoWorker != null )
		{
			iValidateSsoWorker.cancel( true );
			iValidateSsoWorker = null;
		}
		
		String hostname = iSelectedServer;
		// Only the value "1" counts as tunnelling. RetrieveAuthenticationMethodsWorker sets this
		// property, and the value is passed on as validatePassword's connNeedRestart argument.
		boolean useTunnel = "1".equals( System.getProperty( "bgm.usetunnel" ) );

		if ( ssoAuthType != null )
		{
			iValidateSsoWorker = new ValidateSsoWorker( hostname, ignoreUpdates, ssoAuthType );
			iValidateSsoWorker.execute();
		}
		else
		{
			boolean valid = validatePassword( hostname, iUserName.getText(), iPassword.getPassword(), ignoreUpdates, useTunnel );
			// The dialog also hides after a failed sign-in if handleAuthenticationError decided an
			// update must be installed.
			if ( valid || iInstallUpdateNow )
				setVisible( false );
		}
	}
	
	/**
	 * Runs on the SSO worker's thread and hands the host, the ignore-updates flag and the provider
	 * name to UserInfo.validateSso.
	 */
	private boolean validateSso( String hostname, boolean ignoreUpdates, String ssoAuthType, boolean connNeedRestart ) throws Exception
	{
		return UserInfo.validateSso( hostname, null, ignoreUpdates, ssoAuthType );
	}
	
	/**
	 * Host and user are trimmed, but the password is passed unchanged. A worker does the check
	 * while the progress dialog is shown, then get() collects the outcome. A UserInfoException
	 * cause is rethrown as is and any other cause is wrapped; both reach the outer catch and
	 * handleAuthenticationError. Cancelling or interruption just returns false.
	 */
	private boolean validatePassword( String hostname, String username, char[] password, boolean ignoreUpdates, boolean connNeedRestart )
	{
		try
		{
			String trimmedHost = hostname.trim();
			String trimmedUser = username.trim();

			ValidatePasswordWorker worker = new ValidatePasswordWorker( trimmedHost, trimmedUser, password, ignoreUpdates );
			
			BG_TSwingWorkerProgressDialog< Boolean, Void > progressDialog = new BG_TSwingWorkerProgressDialog<>( this );
			progressDialog.setTitle( Loc.translate( "applications.title.AUTHENTICATING" ) );
			progressDialog.setMessage( Loc.translate( "applications.message.AUTHENTICATING_WITH", trimmedHost ) );
			progressDialog.setInfo( Loc.translate( "applications.info.PLEASE_WAIT" ) );
			progressDialog.setSwingWorker( worker );
			progressDialog.getProgressBar().setIndeterminate( true );
			progressDialog.getCancelButton().setVisible( true );
			progressDialog.pack();
			progressDialog.setLocationRelativeTo( null );
			
			worker.execute();
			progressDialog.requestVisible();
			
			try
			{
				return worker.get().booleanValue();
			}
			catch ( ExecutionException ee )
			{
				Throwable cause = ee.getCause();
				if ( cause instanceof UserInfoException )
					throw ( UserInfoException ) cause;
				else
					throw new RuntimeException( ee.getCause() );
			}
			catch ( CancellationException ce )
			{
				return false;
			}
			catch ( InterruptedException ie )
			{
				// Do nothing.
			}
			return false;
		}
		catch ( Exception ex )
		{
			// The untrimmed host and user name are passed here, not the trimmed copies.
			handleAuthenticationError( hostname, connNeedRestart, false, username, ex );
		}
		
		return false;
	}
	
	private void handleAuthenticationError( String hostname, boolean connNeedRestart, boolean restartImmediately, String username, Exception ex )
	{
		boolean installUpdateNow = UserInfo.handleAuthenticationError( this, hostname, iDiagnosticsHandler, iUpdateHandler, connNeedRestart, restartImmediately, username, ex );
		if ( installUpdateNow )
		{
			String usernameOnly;
			if ( username == null )
			{
				usernameOnly = iPreviousUser;
			}
			else
			{
				usernameOnly = username;
				if ( usernameOnly.toLowerCase().endsWith( "@" + hostname ) )
					usernameOnly = usernameOnly.substring( 0, usernameOnly.toLowerCase().lastIndexOf( "@" + hostname ) );
			}
			
			BGUtilities.SetCurrLogonData( iPreviousServer, hostname, iPreviousUser, usernameOnly, iPreviousConnectionType, iConnectionType, iPreviousLook, iCurrentLook );
		}
		
		iInstallUpdateNow = installUpdateNow;
	}

	/**
	 * Shows an error alert with the given message and info, plus a Diagnostics button for the host
	 * when a handler is set.
	 */
	private void handleConnectError( Window parent, String hostname, String msg, String info )
	{
		BG_TAlertDialog d = new BG_TAlertDialog( parent );
		d.setIcon( UIManager.getIcon( "OptionPane.errorIcon" ) );
		d.setMessage( msg );
		d.setInfo( info );
		d.getYesButton().setVisible( true );
		
		if ( iDiagnosticsHandler != null )
			d.addActionButton( new BG_TButton( new DiagnosticsAction( d, hostname, iDiagnosticsHandler ) ) );
		
		d.pack();
		d.setLocationRelativeTo( null );
		d.setVisible( true );
	}
	
	/**
	 * Keeps the list order and collects only okta, azure and s2 entries that have a "name". For
	 * example, types usr-pw, okta named "Okta", and s2 without a name give just ["Okta"]; a null
	 * list gives an empty list.
	 */
	private static List< String > getSsoNamesFromAuthenticationFlavors( List< Map< String, Object > > authMeths )
	{
		List< String > ssoAuthTypes = new ArrayList<>();
		if ( authMeths != null )
		{
			for ( Map< String, Object > authMeth : authMeths )
			{
				String authType = ( String ) authMeth.get( "type" );
				if ( "okta".equals( authType ) || "azure".equals( authType ) || "s2".equals( authType ) )
				{
					String realname = ( String ) authMeth.get( "name" );
					if ( realname != null )
						ssoAuthTypes.add( realname );
				}
			}
		}
		return ssoAuthTypes;
	}

//-------------------------------------------------------- Private Classes ---

	private class RetrieveAuthenticationMethodsWorker extends SwingWorker< List< Map< String, Object > >, Void >
	{
		@Override
		protected List< Map< String, Object > > doInBackground() throws Exception
		{
			// Decide whether to tunnel over https
			boolean useTunnel;
			if ( CONNECTION_HTTPS.equals( iConnectionType ) )
			{
				useTunnel = true;
			}
			else if ( CONNECTION_TCP_IP.equals( iConnectionType ) )
			{
				useTunnel = false;
			}
			else
			{
				useTunnel = ! BGUtilities.isSiteLocalHost( iSelectedServer );
			}
			
			// The trust-all flag is on only when the stored "trustall" setting is "1"; its default
			// is "0".
			boolean trustAll = "1".equals( BGUtilities.GetString( "trustall", "0" ) );
			
			// These are JVM-wide properties set before the proxy is created, and logon later reads
			// bgm.usetunnel from them.
			System.setProperty( "bgm.usetunnel", useTunnel == true ? "1" : "0" );
			System.setProperty( "bgm.trustall",  trustAll == true  ? "1" : "0" );
			
			System.out.println( "Tunneling over https enabled: " + useTunnel );
			System.out.println( "SSL trust all: " + trustAll );
			
			System.out.println( "Requesting authentication methods for " + iSelectedServer );
			A_TProxy serverProxy = new A_TProxy( iSelectedServer );
			try
			{
				// A null reply is turned into a UserInfoException whose message is a localization
				// key, which done() translates.
				List< Map< String, Object > > authMeths = serverProxy.listAuthenticationMethods();
				if ( authMeths == null )
					throw new UserInfoException( "appl.logon.msg.LOGON_REFUSED" );
				return authMeths;
			}
			finally
			{
				// The proxy connection is cancelled whether the call succeeds or throws.
				serverProxy.CancelConnection();
			}
		}
		
		/**
		 * Runs on the event thread. The throbber is hidden before get(), so it goes away on
		 * failure too. Every error branch shows a dialog and then returns to the server page.
		 */
		@Override
		protected void done()
		{
			try
			{
				getThrobber().setVisible( false );
				List< Map< String, Object > > authMeths = get();
				LoginWindow.this.setAuthenticationMethods( authMeths );
			}
			catch ( CancellationException ce )
			{
				// No code needed: no message needed
			}
			catch ( ExecutionException ee )
			{
				ee.printStackTrace();
				
				Throwable cause = ee.getCause();
				// For a tunnel failure, the nested cause decides the text: an SSL handshake whose
				// message names a missing certification path gives the untrusted-certificate info,
				// any other handshake failure gives handshake-failed, and anything else gives the
				// generic connect failure.
				if ( cause instanceof A_TProxy.ENoTunnel )
				{
					String msg2 = null;
					
					Throwable pc = cause.getCause(); // proxy cause
					if ( pc instanceof SSLHandshakeException )
					{
						if ( pc.getMessage().contains( "unable to find valid certification path to requested target" ) )
							msg2 = Loc.translate( "applications.logon.info.untrustedcertificate", iSelectedServer );
						else
							msg2 = Loc.translate( "applications.logon.info.handshakefailed", iSelectedServer );
					}
					else
					{
						msg2 = Loc.translate( "applications.logon.info.connectingfailed", iSelectedServer );
					}
					
					LoginWindow.this.handleConnectError( LoginWindow.this, iSelectedServer, Loc.translate( "applications.logon.message.connectingfailed" ), msg2 );
				}
				else if ( cause instanceof IOException )
				{
					LoginWindow.this.handleConnectError( LoginWindow.this, iSelectedServer, Loc.translate( "applications.logon.message.connectingfailed" ), Loc.translate( "applications.logon.info.connectingfailed", iSelectedServer ) );
				}
				else if ( cause instanceof BG_EException )
				{
					BG_EException be = ( BG_EException ) cause;
					String beNameShort = be.GetSubClassName();
					if ( "BGM_ENoServerImplementation".equals( beNameShort ) )
						LoginWindow.this.handleConnectError( LoginWindow.this, iSelectedServer, Loc.translate( "applications.logon.message.listauthmethodsfailed" ), Loc.translate( "appl.logon.msg.LOGON_WRONG_VERSION" ) );
					else if ( "BGM_EServerCouldNotStart".equals( beNameShort ) || "BGM_EShutdownInProgress".equals( beNameShort ) )
						LoginWindow.this.handleConnectError( LoginWindow.this, iSelectedServer, Loc.translate( "applications.logon.message.listauthmethodsfailed" ), Loc.translate( "appl.logon.msg.LOGON_REFUSED" ) );
					else
						LoginWindow.this.handleConnectError( LoginWindow.this, iSelectedServer, Loc.translate( "applications.logon.message.listauthmethodsfailed" ), ee.getLocalizedMessage() );
				}
				else if ( cause instanceof UserInfoException )
				{
					String errMsg = Loc.translate( ( ( UserInfoException ) cause ).getMessage() );
					LoginWindow.this.handleConnectError( LoginWindow.this, iSelectedServer, Loc.translate( "applications.logon.message.listauthmethodsfailed" ), errMsg );
				}
				else
				{
					LoginWindow.this.handleConnectError( LoginWindow.this, iSelectedServer, Loc.translate( "applications.logon.message.listauthmethodsfailed" ), ee.getLocalizedMessage() );
				}
				
				LoginWindow.this.showServerSelection();
			}
			catch ( Exception e )
			{
				e.printStackTrace();
				
				LoginWindow.this.handleConnectError( LoginWindow.this, iSelectedServer, Loc.translate( "applications.logon.message.listauthmethodsfailed" ), e.getLocalizedMessage() );
				LoginWindow.this.showServerSelection();
			}
		}
		
	}

	private class ShowServerSelectionAction extends AbstractAction
	{
		public ShowServerSelectionAction()
		{
			putValue( NAME, Loc.translate( "applications.logon.button.changeserver" ) );
		}
		
		@Override
		public void actionPerformed( ActionEvent e )
		{
			showServerSelection();
		}
	}

	/**
	 * The owner is the error alert, so the diagnostics dialog opens over it for the host that
	 * failed.
	 */
	private static class DiagnosticsAction extends AbstractAction
	{
		private Window iOwner;
		private String iHost;
		private DiagnosticsHandler iDiagnosticsHandler;

		public DiagnosticsAction( Window owner, String hostname, DiagnosticsHandler dh )
		{
			iOwner = owner;
			iHost = hostname;
			iDiagnosticsHandler = dh;
			putValue( NAME,  Loc.translate( "applications.button.diagnostics" ) );
		}

		@Override
		public void actionPerformed( ActionEvent e )
		{
			if ( iDiagnosticsHandler != null )
				iDiagnosticsHandler.showDialog( iOwner, iHost );
		}
	}

	/**
	 * Holding Alt while cancelling does not close the dialog; it turns on ignore-updates when a
	 * handler exists and then signs in with username and password.
	 */
	private class CancelAction implements ActionListener
	{
		@Override
		public void actionPerformed( ActionEvent e )
		{
			int modifiers = e.getModifiers();
			boolean ignoreUpdates = false;
			// ALT_MASK is a single positive bit, so a test greater than zero is the same as a test
			// for non-zero.
			if ( ( modifiers & ActionEvent.ALT_MASK ) > 0 )
				ignoreUpdates = true;
			
			if ( ignoreUpdates )
			{
				if ( iUpdateHandler != null )
					iUpdateHandler.setIgnoreUpdates( true );
				
				// With Alt held, Cancel signs in while ignoring updates.
				LoginWindow.this.logon( LoginWindow.this, ignoreUpdates, false, null );
			}
			else
			{
				LoginWindow.this.setVisible( false );
			}
		}
	}

	/**
	 * Alt works here the same way as on Cancel. The provider name comes from the clicked link's
	 * "ssoName" property set in showSignInPage.
	 */
	private class SignInWithSso implements ActionListener
	{
		@Override
		public void actionPerformed( ActionEvent e )
		{
			int modifiers = e.getModifiers();
			boolean ignoreUpdates = false;
			if ( ( modifiers & ActionEvent.ALT_MASK ) > 0 )
				ignoreUpdates = true;
			
			if ( ignoreUpdates && iUpdateHandler != null )
				iUpdateHandler.setIgnoreUpdates( true );
			
			BG_THyperlinkButton button = (BG_THyperlinkButton) e.getSource();
			String ssoName = (String) button.getClientProperty( "ssoName" );
			logon( LoginWindow.this, ignoreUpdates, false, ssoName );
		}
	}
	
	private class ForgotPasswordAction implements ActionListener
	{
		@Override
		public void actionPerformed( ActionEvent e )
		{
			ForgotPasswordDialog.resetPassword( LoginWindow.this, iSelectedServer );
		}
	}

	/**
	 * Only insert and remove events change the text; attribute changes are ignored.
	 */
	private class UserNameDocumentHandler implements DocumentListener
	{
		@Override
		public void insertUpdate( DocumentEvent e )
		{
			update( e );
		}
		
		@Override
		public void removeUpdate( DocumentEvent e )
		{
			update( e );
		}
		
		@Override
		public void changedUpdate( DocumentEvent e )
		{
		}
		
		private void update( DocumentEvent e )
		{
			boolean enabled = !iUserName.getText().isEmpty();
			getYesButton().setEnabled( enabled );
		}
	}

	/**
	 * Keeps Continue in step with the editor's text. A non-text editor leaves the button always
	 * enabled.
	 */
	private class ServerNameDocumentHandler implements DocumentListener
	{
		@Override
		public void insertUpdate( DocumentEvent e )
		{
			update( e );
		}
		
		@Override
		public void removeUpdate( DocumentEvent e )
		{
			update( e );
		}
		
		@Override
		public void changedUpdate( DocumentEvent e )
		{
		}
		
		private void update( DocumentEvent e )
		{
			Component editor = iServer.getEditor().getEditorComponent();
			if ( editor instanceof JTextComponent )
			{
				JTextComponent editorField = (JTextComponent) editor;
				boolean enabled = editorField.getText().isEmpty() == false;
				LoginWindow.this.getYesButton().setEnabled( enabled );
			}
			else
			{
				LoginWindow.this.getYesButton().setEnabled( true );
			}
		}
	}

	/**
	 * A null result from the dialog, meaning it was closed without OK, keeps the current
	 * connection type.
	 */
	private class AdvancedOptionsAction extends AbstractAction
	{
		public AdvancedOptionsAction()
		{
			putValue( NAME, Loc.translate( "applications.caption.ADVANCED" ) );
		}
		
		@Override
		public void actionPerformed( ActionEvent e )
		{
			String newConnectionType = AdvancedOptionsDialog.editConnectionType( LoginWindow.this, iConnectionType );
			if ( newConnectionType != null )
				iConnectionType = newConnectionType;
		}
	}
	
	/**
	 * Runs the SSO sign-in in the background. On success it brings the application to the
	 * foreground when the context is an EG_TApplication, and then hides this dialog. A plain false
	 * result leaves the dialog open with no message.
	 */
	private class ValidateSsoWorker extends SwingWorker< Boolean, Void >
	{
		private String iHost;
		private boolean iIgnoreUpdates;
		private String iSsoName;
		
		public ValidateSsoWorker( String hostname, boolean ignoreUpdates, String ssoName )
		{
			iHost = hostname;
			iIgnoreUpdates = ignoreUpdates;
			iSsoName = ssoName;
		}

		@Override
		protected Boolean doInBackground() throws Exception
		{
			return LoginWindow.this.validateSso( iHost, iIgnoreUpdates, iSsoName, true );
		}
		
		@Override
		protected void done()
		{
			// A cancelled run, whether from logon starting another or from showServerSelection,
			// ends silently.
			if ( isCancelled() )
				return;
			
			try
			{
				boolean valid = get().booleanValue();
				if ( valid )
				{
					IContext context = Context.getContext();
					if ( context instanceof EG_TApplication )
					{
						EG_TApplication app = ( EG_TApplication ) context;
						app.requestForeground( true );
					}
				}
				
				if ( valid )
					LoginWindow.this.setVisible( false );
			}
			catch ( InterruptedException ie )
			{
				// Operation interrupted: no need to show a dialog.
			}
			catch ( ExecutionException ee )
			{
				ee.printStackTrace();
				
				Throwable cause = ee.getCause();
				if ( cause instanceof UserInfoException )
				{
					// The arguments ask for an immediate restart, and with no user name the
					// previous user is recorded if an update follows.
					LoginWindow.this.handleAuthenticationError( iHost, true, true, null, ( UserInfoException ) cause );
					
					if ( iInstallUpdateNow )
						LoginWindow.this.setVisible( false );
					
					return;
				}
				else
				{
					// Show an error dialog.
					Msg.err( LoginWindow.this, Loc.translate("applications.logon.message.signinwithssofailed"), Loc.translate("applications.logon.info.signinwithssofailed") );
				}
			}
		}
	}

	/**
	 * Static, so it holds only what it was given, including the same password array the dialog
	 * read.
	 */
	private static class ValidatePasswordWorker extends SwingWorker< Boolean, Void >
	{
		private String iHost;
		private String iUser;
		private char[] iPassword;
		private boolean iIgnoreUpdates;

		public ValidatePasswordWorker( String host, String user, char[] password, boolean ignoreUpdates )
		{
			iHost = host;
			iUser = user;
			iPassword = password;
			iIgnoreUpdates = ignoreUpdates;
		}
		
		@Override
		protected Boolean doInBackground() throws Exception
		{
			return UserInfo.validatePassword( iHost, iUser, iPassword, iIgnoreUpdates );
		}
		
	}
	
	/**
	 * mConnectionType is set only in yes(), so it stays null when the dialog is cancelled or
	 * closed.
	 */
	private static class AdvancedOptionsDialog extends BG_TOptionDialog
	{
		private String                                               mConnectionType;
		private BG_TComboBox< BG_TLocalizedValue< String > >         mConnection;
		
		/**
		 * The dialog is modal, so setVisible blocks until it closes; the result is then the chosen
		 * key or null.
		 */
		public static String editConnectionType( Window owner, String connectionType )
		{
			AdvancedOptionsDialog d = new AdvancedOptionsDialog( owner, connectionType );
			d.setVisible( true );
			return d.getConnectionType();
		}
		
		public AdvancedOptionsDialog( Window owner, String connectionType )
		{
			super( owner );
			setModal( true );
			setTitle( Loc.translate( "applications.logon.title.advancedoptions" ) );
			setHeightForWidth( true );
			setResizable( false );

			BG_TLocalizedValue< String > options[] = new BG_TLocalizedValue[] { new BG_TLocalizedValue<>( CONNECTION_AUTO_DETECT, Loc.translate( "applications.logon.connection.autodetect" ) ),
		             new BG_TLocalizedValue<>( CONNECTION_TCP_IP, Loc.translate( "applications.logon.connection.tcpip" ) ),
		             new BG_TLocalizedValue<>( CONNECTION_HTTPS,  Loc.translate( "applications.logon.connection.https" ) ) };
			
			mConnection = new BG_TComboBox<>( options );
			// The current type is preselected through a new value with an empty label, so the
			// match depends on how BG_TLocalizedValue compares values.
			mConnection.setSelectedItem( new BG_TLocalizedValue<>( connectionType, "" ) );

			BG_TParameterGroup group = new BG_TParameterGroup( true );
			BG_TInfoTextArea infoTextField = new BG_TInfoTextArea( Loc.translate( "applications.logon.info.chooseconnection" ) );
			infoTextField.setColumns( 38 );

			BG_TPageBox contentPanel = new BG_TPageBox();
			contentPanel.add( infoTextField );
			contentPanel.add( Box.createVerticalStrut( 13 ) );
			contentPanel.add( new BG_TParameterContainer( group, mConnection, new JLabel( Loc.translate( "applications.logon.lable.connection" ) ) ) );
			contentPanel.add( Box.createVerticalStrut( 23 ) );
			
			setContent( contentPanel );
			
			getYesButton().setVisible( true );
			getCancelButton().setVisible( true );
			pack();
			setLocationRelativeTo( null );
		}

		@Override
		public void yes()
		{
			// The selected option's key is saved before the base class closes the dialog.
			mConnectionType = ( ( BG_TLocalizedValue< String > ) mConnection.getSelectedItem() ).get();
			super.yes();
		}
		
		public String getConnectionType()
		{
			return mConnectionType;
		}

	}

}
