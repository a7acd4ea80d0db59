/*
 * Modal Swing dialog that edits an FTP session stored as a Hashtable with string keys. GetSession
 * loads the given table, or defaults when it is null, into the fields through setOptions. It then
 * shows the dialog, which blocks until the AL listener hides it, and returns iSession. On OK, AL
 * builds a new table into iSession; on Cancel it sets iSession to null. Two radio buttons choose
 * between a plain password field and a smartname template field, and RBL keeps exactly one of them
 * enabled. The folder, user and template-password inputs are FTPTemplateText panels whose
 * smartname model is loaded for the given job ID.
 */
package com.ralletor.bg.core.ftp.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TButton;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

class FTP_TSessionDlg extends JDialog {
	/**
	 * These constants are selected combo-box indices, so they must match the order of the caption
	 * arrays below.
	 */
	public final static int ASCII 	= 0;
	public final static int BINARY 	= 1;
	
	public final static int OVERWRITEANDWARN 	= 0;
	public final static int OVERWRITE 			= 1;
	public final static int GENERATEUNIQUE 		= 2;
	public final static int GENERATEERROR		= 3;

	public final static int ACTIVE 				= 0;
	public final static int PASSIVE 			= 1;
	
	/**
	 * AL and setOptions map indices to STORE codes, so the order here must follow OVERWRITEANDWARN
	 * through GENERATEERROR.
	 */
	private static String[] sFileExistsStrings;
	static {
		// Static initializers run in textual order, so the "ftp" database is added before any
		// translate call, including the two blocks below.
		Loc.addDatabase( "ftp" );
		sFileExistsStrings = new String[] { Loc.translate( "ftp.caption.overwriteandwarn" ),
				Loc.translate( "ftp.caption.overwrite" ), 
				Loc.translate( "ftp.caption.generateunique" ), 
				Loc.translate( "ftp.caption.generateerror" ) };
	}
	
	private static String[] sFileTransferStrings;
	static {
		sFileTransferStrings = new String[] { Loc.translate( "ftp.caption.ascii" ), Loc.translate( "ftp.caption.binary" ) };	
	}
	
	private static String[] sConnectionModeStrings;
	static {
		sConnectionModeStrings = new String[] { Loc.translate( "ftp.caption.active"), Loc.translate( "ftp.caption.passive") };	
	}
	
	/**
	 * Holds the result returned by GetSession. A valid OK sets it to a new table; Cancel, or OK
	 * with host or username empty, sets it to null.
	 */
	private Hashtable iSession;

	private JTextField iTHost;
	private FTPTemplateText iTFolder;
	private BG_TNumericTextField iTTimeout;
	private JToggleButton iSecureFtp;

	private FTPTemplateText iTUser;
	private FTPTemplateText iTTemplatePassword;
	private JPasswordField iTPassword;
	private JRadioButton iRadioEncrypted;
	private JRadioButton iRadioSmartnames;

	private JComboBox iFileTransfer;
	private JComboBox iFileExists;
	private JComboBox iConnectionMode;
	
	/**
	 * Field initializers run before the constructor body, so both listeners exist when Build
	 * registers them.
	 */
	private RBL iRBL = new RBL();
	private AL iAL = new AL();
	
	/**
	 * Build must run before the dialog is shown; being modal makes setVisible(true) in GetSession
	 * block until the dialog is hidden.
	 */
	FTP_TSessionDlg( Frame aParent, String aJobID ) {
		super( aParent );
		setTitle( Loc.translate( "ftp.title.editftp" ) );
		Build( aJobID );
		setModal( true );
		setResizable( true );
		setDefaultCloseOperation( HIDE_ON_CLOSE );
	}
	
	FTP_TSessionDlg( Dialog aParent, String aJobID ) {
		super( aParent );
		setTitle( Loc.translate( "ftp.title.editftp" ) );
		Build( aJobID );
		setModal( true );
		setResizable( true );
		setDefaultCloseOperation( HIDE_ON_CLOSE );
	}
	
	/**
	 * Lays out three titled panels (connection, credentials, file options) stacked above a button
	 * row, then equalizes label widths and packs.
	 */
	private void Build( String aJobID ) {
		iTHost = new JTextField();
		iTFolder = new FTPTemplateText( aJobID );
		iTTimeout = new BG_TNumericTextField( 12 );
		iSecureFtp = new JCheckBox( Loc.translate( "ftp.lab.secure" ) );
		
		JLabel pane_host = new JLabel( Loc.translate( "ftp.label.host" ) ); 
		JLabel pane_folder = new JLabel( Loc.translate( "ftp.label.directory" ) );
		JLabel pane_timeout = new JLabel( Loc.translate( "ftp.label.timeout" ) );
		JLabel pane_milliseconds = new JLabel( Loc.translate( "ftp.label.milliseconds" ) );
		
		// Sets the upper bound to the largest long, matching the Long stored under TIMEOUT.
		iTTimeout.SetMax( new Long( Long.MAX_VALUE ) );
		
		GridBagConstraints gbc = new GridBagConstraints();
		JPanel pane = new JPanel( new GridBagLayout());
		gbc.insets = new Insets( 0, 0, 0, 0 );
		gbc.gridx = 0; gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		pane.add( pane_host, gbc );
		// GridBagLayout copies the constraints on each add, so the same gbc and its insets can be
		// changed in place for the next component.
		gbc.insets.top = 6; gbc.gridy = 1;
		pane.add( pane_folder, gbc );
		gbc.gridy = 2;
		pane.add( pane_timeout, gbc );
		gbc.anchor = GridBagConstraints.NORTHWEST;

		// Host and folder span columns 1–2 and stretch; the timeout field keeps its own width,
		// with the milliseconds label beside it in column 2.
		gbc.gridy = 0; gbc.gridx = 1;
		gbc.insets.top = 0; gbc.insets.left = 6; gbc.gridwidth = 2;
		gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
		pane.add( iTHost, gbc );
		gbc.insets.top = 6; gbc.gridy = 1;
		pane.add( iTFolder, gbc );
		gbc.gridwidth = 1; gbc.fill = GridBagConstraints.NONE; gbc.gridy = 2; gbc.weightx = 0.0;
		pane.add( iTTimeout, gbc );
		gbc.gridx = 2; gbc.anchor = GridBagConstraints.WEST;
		pane.add( pane_milliseconds, gbc );

		gbc.gridy = 3; gbc.gridwidth = 3; gbc.gridx = 0;
		pane.add( iSecureFtp, gbc );
		
		pane.setBorder( new CompoundBorder( new TitledBorder( Loc.translate( "ftp.title.connection" ) ), new EmptyBorder(11,11,11,11) ) );
		
		iTUser = new FTPTemplateText( aJobID );
		iTTemplatePassword = new FTPTemplateText( aJobID );
		// Starts disabled because the encrypted radio is selected by default, so the plain
		// password field is the active one.
		iTTemplatePassword.setEnabled( false );
		
		iTPassword = new JPasswordField(); 
		
		JLabel pane_username = new JLabel( Loc.translate( "ftp.label.username" ) ); 
		JLabel pane_password = new JLabel( Loc.translate( "ftp.label.password" ) );
		// The radio buttons have empty text, so these labels act as their captions; clicking a
		// label calls doClick, which fires RBL as a real click would.
		JLabel pane_decrypted = new JLabel( Loc.translate( "ftp.radio.encrypted" ) );
		
		// The handler reads iRadioEncrypted at click time, so it works even though the button is
		// assigned further down.
		pane_decrypted.addMouseListener( new MouseAdapter()
			{
				public void mouseClicked(MouseEvent aEv) 
				{
					iRadioEncrypted.doClick();
				}
			});
		JLabel pane_smartnames = new JLabel( Loc.translate( "ftp.radio.smartnames" ) );

		pane_smartnames.addMouseListener( new MouseAdapter()
			{
				public void mouseClicked(MouseEvent aEv) 
				{
					iRadioSmartnames.doClick();
				}
			});
				
		iRadioEncrypted = new JRadioButton( "" );
		iRadioEncrypted.addActionListener( iRBL );
		iRadioEncrypted.setSelected( true );
		
		iRadioSmartnames = new JRadioButton( "" );
		iRadioSmartnames.addActionListener( iRBL );
		
		// The group makes the two password modes mutually exclusive.
		ButtonGroup tmp = new ButtonGroup();		
		tmp.add( iRadioEncrypted );
		tmp.add( iRadioSmartnames );
		
		// Grid: row 0 holds the username label (cols 0–1) and user field (col 2). Rows 1/2 hold
		// the password label, encrypted radio and caption, then the password field. Rows 3/4 hold
		// the smartname radio and caption, then the template field.
		JPanel pane_1 = new JPanel( new GridBagLayout());

		gbc = new GridBagConstraints();
		gbc.insets = new Insets( 0, 0, 0, 0 );
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = 2;

		pane_1.add( pane_username, gbc );
		gbc.gridwidth = 1;
		gbc.gridy = 1; gbc.insets.top = 6;
		pane_1.add( pane_password, gbc );
		gbc.insets.top = 0; gbc.gridx = 2; gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0; gbc.anchor = GridBagConstraints.NORTHWEST;

		pane_1.add( iTUser, gbc );
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.0;
		gbc.gridy = 1; gbc.gridx = 1;
		gbc.insets.top = 6; gbc.insets.left = 6; gbc.anchor = GridBagConstraints.CENTER;
		pane_1.add( iRadioEncrypted, gbc );
		gbc.anchor = GridBagConstraints.WEST; gbc.gridx = 2; gbc.insets.left = 0;
		pane_1.add( pane_decrypted, gbc );
		gbc.insets.left = 6; gbc.gridx = 1; gbc.gridy = 3; gbc.anchor = GridBagConstraints.CENTER;
		pane_1.add( iRadioSmartnames, gbc );
		gbc.anchor = GridBagConstraints.WEST; gbc.insets.left = 0; gbc.gridx = 2;
		pane_1.add( pane_smartnames, gbc );
		
		gbc.insets.top = 2; gbc.gridy = 2; gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		pane_1.add( iTPassword, gbc );
		gbc.gridy = 4;
		pane_1.add( iTTemplatePassword, gbc );
		
		pane_1.setBorder( new CompoundBorder( new TitledBorder( Loc.translate( "ftp.title.usernameandpassword" ) ), new EmptyBorder(11,11,11,11)) );
		
		iFileExists = new JComboBox( sFileExistsStrings );
		// The prototype sets the combo width from a fixed string, so it does not depend on the
		// length of the translated captions.
		iFileExists.setPrototypeDisplayValue( "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX" );
		
		iFileTransfer = new JComboBox( sFileTransferStrings );
		iFileTransfer.setPrototypeDisplayValue( "XXXXXXXXXX" );
		
		iConnectionMode = new JComboBox( sConnectionModeStrings );
		iConnectionMode.setPrototypeDisplayValue( "XXXXXXXXXX" );
		
		JLabel pane_filetransfer = new JLabel( Loc.translate( "ftp.label.filetransfer" ) ); 
		JLabel pane_fileexists = new JLabel( Loc.translate( "ftp.label.fileexists" ) );
		JLabel pane_connmode = new JLabel( Loc.translate( "ftp.label.transfermode" ) );
		
		JPanel pane_2 = new JPanel( new GridBagLayout());

		gbc = new GridBagConstraints();
		gbc.insets = new Insets( 0, 0, 0, 0 );
		gbc.anchor = GridBagConstraints.WEST;

		pane_2.add( pane_filetransfer, gbc );
		gbc.insets.top = 6; gbc.gridy = 1;
		pane_2.add( pane_fileexists, gbc );
		gbc.gridy = 2;
		pane_2.add( pane_connmode, gbc );
		gbc.anchor = GridBagConstraints.NORTHWEST;

		gbc.insets.top = 0; gbc.insets.left = 6; 
		gbc.gridx = 1; gbc.gridy = 0;

		gbc.weightx = 1.0;
		pane_2.add( iFileTransfer, gbc );
		gbc.gridy = 1;
		gbc.insets.top = 6;
		pane_2.add( iFileExists, gbc );
		gbc.gridy = 2;
		pane_2.add( iConnectionMode, gbc );

		pane_2.setBorder( new TitledBorder( Loc.translate( "ftp.title.file" ) ) );
		pane_2.setBorder( new CompoundBorder( new TitledBorder( Loc.translate( "ftp.title.file" ) ), new EmptyBorder(11,11,11,11)) );
		
		JButton ok = new JButton( Loc.translate( "ftp.button.OK" ) );
		ok.setActionCommand( "ok" );		
		JButton cancel = new JButton( Loc.translate( "ftp.button.cancel" ) );
		cancel.setActionCommand( "cancel" );

		// A one-row GridLayout gives OK and Cancel equal widths.
		JPanel pane_buttons = new JPanel( new GridLayout( 1, 2, 5, 10 ) );
		pane_buttons.add( ok );
		pane_buttons.add( cancel );
		
		ok.addActionListener( iAL );
		cancel.addActionListener( iAL );
		
		JPanel pane_content = new JPanel( new GridBagLayout() );

		gbc = new GridBagConstraints();
		gbc.insets = new Insets( 0, 0, 0, 0 );
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.gridx = 0; gbc.gridy = 0;
		pane_content.add( pane, gbc );

		gbc.insets.top = 6; gbc.gridy = 1;
		pane_content.add( pane_1, gbc );
		gbc.gridy = 2; 
		pane_content.add( pane_2, gbc );

		gbc.weightx = 0.0; gbc.gridx = 0; gbc.gridy = 3;
		// The weighty of 1.0 on the button row takes the spare vertical space, so the buttons sit
		// at the bottom left.
		gbc.weighty = 1.0; gbc.fill = GridBagConstraints.NONE; gbc.anchor = GridBagConstraints.SOUTHWEST ;
		pane_content.add( pane_buttons, gbc );

		pane_content.setBorder( new EmptyBorder(11,11,11,11) );
		
		setContentPane( pane_content );

		// Give all labels the width of the widest one so the columns line up
		int max = pane_username.getPreferredSize().width;
		// The password label shares its row with the radio button, so it competes with both widths
		// added. For example, a 60 px label and a 20 px radio count as 80, and the label is later
		// set to max minus 20, so label plus radio lines up with the other labels.
		int passwordWidth = pane_password.getPreferredSize().width + iRadioEncrypted.getPreferredSize().width;
		max = ( passwordWidth > max ? passwordWidth : max );
		max = ( max < pane_filetransfer.getPreferredSize().width ? pane_filetransfer.getPreferredSize().width : max );
		max = ( max < pane_fileexists.getPreferredSize().width ? pane_fileexists.getPreferredSize().width : max );
		max = ( max < pane_connmode.getPreferredSize().width ? pane_connmode.getPreferredSize().width : max );
		max = ( max < pane_host.getPreferredSize().width ? pane_host.getPreferredSize().width : max );
		max = ( max < pane_folder.getPreferredSize().width ? pane_folder.getPreferredSize().width : max );
		max = ( max < pane_timeout.getPreferredSize().width ? pane_timeout.getPreferredSize().width : max );
		
		pane_username.setPreferredSize( new Dimension( max, pane_username.getPreferredSize().height ) );
		pane_password.setPreferredSize( new Dimension( max - iRadioEncrypted.getPreferredSize().width, pane_password.getPreferredSize().height ) );
		pane_filetransfer.setPreferredSize( new Dimension( max, pane_filetransfer.getPreferredSize().height ) );
		pane_fileexists.setPreferredSize( new Dimension( max, pane_fileexists.getPreferredSize().height ) );
		pane_connmode.setPreferredSize( new Dimension( max, pane_connmode.getPreferredSize().height) );
		pane_host.setPreferredSize( new Dimension( max, pane_host.getPreferredSize().height) );
		pane_folder.setPreferredSize( new Dimension( max, pane_folder.getPreferredSize().height) );
		pane_timeout.setPreferredSize( new Dimension( max, pane_timeout.getPreferredSize().height) );
		
		// Keeps the password field's width but gives it the host field's height.
		iTPassword.setPreferredSize( new Dimension( iTPassword.getPreferredSize().width, iTHost.getPreferredSize().height ) );

		// pack sizes the window from getPreferredSize, which is overridden below, so the dialog
		// opens at 450×600.
		pack();
	}
	
	/**
	 * The fixed size is also the size pack applies, whatever the content needs.
	 */
	public Dimension getPreferredSize() {
		return new Dimension( 450, 600 );
	}
	
	/**
	 * Loads the fields, centers the window and blocks in setVisible until OK or Cancel hides it.
	 * An OK with missing data keeps the dialog open, so the only results are a new table or null.
	 */
	Hashtable GetSession( Hashtable aSession ) {
		setOptions( aSession );
		
		BGUtilities.centerWindow( this );

		iTHost.grabFocus();
		setVisible( true );
		return iSession;	
	}

	/**
	 * Enables the input for the selected password mode and disables the other, switching the
	 * password field's background to the look-and-feel's inactive color. It ignores its event
	 * argument, so setOptions can call it with null.
	 */
	private class RBL implements ActionListener {
		public void actionPerformed( ActionEvent aEv ) {
			if ( iRadioEncrypted.isSelected() ) {
				iTPassword.setEnabled( true );
				iTPassword.setBackground( UIManager.getColor( "TextField.background" ) );
				iTTemplatePassword.setEnabled( false );
			} else {
				iTPassword.setEnabled( false );
				iTPassword.setBackground( UIManager.getColor( "TextField.inactiveBackground" ) );
				iTTemplatePassword.setEnabled( true );
			}		
		}
	}
	
	/**
	 * Dispatches on the action command strings set on the OK and Cancel buttons in Build.
	 */
	private class AL implements ActionListener {
		public void actionPerformed( ActionEvent aEv ) {
			String command = aEv.getActionCommand();
		
			if ( command.equals( "ok" ) ) {
				String host = iTHost.getText();
				String username = iTUser.Get();
				String folder = iTFolder.Get();
				// Only the input of the selected mode is read; the other one's content is not
				// stored.
				String password = null;
				if ( iRadioEncrypted.isSelected() ) {
					password = new String( iTPassword.getPassword() );
				} else {
					password = iTTemplatePassword.Get();
				}
				// An empty timeout field gives a null value and falls back to 30000 ms. For
				// example, entering 5000 stores Long 5000.
				Number number = (Number) iTTimeout.getValue();
				Long timeout = new Long( 30000 );
				if ( number != null ) {
					timeout =  new Long( number.longValue() );
				}
				
				// Host and username are required. Otherwise a warning is shown and the dialog
				// stays open for correction.
				if ( !host.equals( "" ) && !username.equals( "" ) ) {
					iSession = new Hashtable();
					iSession.put( "HOST", host );
					iSession.put( "USERNAME", username );
					iSession.put( "PASSWORD", password );
					iSession.put( "DIR", folder );
					iSession.put( "TIMEOUT", timeout );
					iSession.put( "SECURE", ( iSecureFtp.isSelected() ? Boolean.TRUE : Boolean.FALSE ) );
					
					// ASCII and binary are stored as the FTP representation-type letters A and I.
					switch ( iFileTransfer.getSelectedIndex() ) {
						case ASCII:
							iSession.put( "TYPE", "A" ); break;
						case BINARY:
							iSession.put( "TYPE", "I" ); break;
					}
					
					// The index of the file-exists choice selects one of four STORE codes, which
					// setOptions maps back the same way.
					switch ( iFileExists.getSelectedIndex() ) {
						case OVERWRITEANDWARN:
							iSession.put( "STORE", "SW" ); break;
						case OVERWRITE:
							iSession.put( "STORE", "S" ); break;
						case GENERATEUNIQUE:
							iSession.put( "STORE", "SU" ); break;
						case GENERATEERROR:
							iSession.put( "STORE", "E" ); break;
					}
					
					switch ( iConnectionMode.getSelectedIndex() ) {
						case ACTIVE:
							iSession.put( "MODE", "ACTIVE" ); break;
						case PASSIVE:
							iSession.put( "MODE", "PASSIVE" ); break;
					}
					
					// Hiding the modal dialog lets GetSession return the table built above.
					setVisible( false );
				} else {
					Msg.warning( FTP_TSessionDlg.this, Loc.translate( "ftp.message.warning" ) );
					iSession = null;
				}
			} else if ( command.equals( "cancel" ) ) {
				iSession = null;
				setVisible( false );
			}
		}
	}
	
	/**
	 * A null table gives defaults: empty texts, a 30000 ms timeout, overwrite-and-warn, binary and
	 * active. Otherwise each field is loaded from its key.
	 */
	private void setOptions( Hashtable aSession ) {
		if ( aSession == null ) {
			iTHost.setText( null );
			iTUser.Set( null );
			iTPassword.setText( null );
			iTTemplatePassword.Set( null );
			iTFolder.Set( null );
			iTTimeout.setValue( new Long( 30000 ) );
			iFileExists.setSelectedIndex( 0 );
			iFileTransfer.setSelectedIndex( 1 );
			iConnectionMode.setSelectedIndex( 0 );
		} else {
			iTHost.setText( (String) aSession.get( "HOST" ) );
			iTUser.Set( (String) aSession.get( "USERNAME" ) );
			iTFolder.Set( (String) aSession.get( "DIR" ) );
			// Boolean.TRUE.equals leaves the box unchecked when SECURE is missing or not TRUE.
			iSecureFtp.setSelected( Boolean.TRUE.equals( aSession.get( "SECURE" ) ) );

			String password = (String) aSession.get( "PASSWORD" );

			// A missing password selects the encrypted mode with both inputs empty. A value
			// starting with "<" goes to the template field in smartname mode, and any other value
			// goes to the password field; for example, "abc" selects encrypted.
			if (password == null)
			{
				iTTemplatePassword.Set(null);
				iTPassword.setText(null);
				iRadioEncrypted.setSelected( true );
			} else if (password.startsWith("<"))
			{
				iRadioSmartnames.setSelected( true );
				iTTemplatePassword.Set(password);	
			} else {
				iRadioEncrypted.setSelected( true );
				iTPassword.setText(password);
			}

			// setSelected does not fire action events, so RBL is called directly to sync the
			// enabled states with the chosen radio.
			iRBL.actionPerformed( null );

			iTTimeout.setValue( aSession.get( "TIMEOUT" ) );
			
			String type = (String) aSession.get( "TYPE" );
			// TYPE must be present; any value other than "A" selects binary.
			iFileTransfer.setSelectedIndex( type.equals( "A" ) ? 0 : 1 );
			
			String mode = (String) aSession.get( "MODE" );
			// A missing MODE is treated as active, and any value other than "PASSIVE" also selects
			// active.
			if ( mode == null ) {
				mode = "ACTIVE";
			}
			iConnectionMode.setSelectedIndex( mode.equals( "PASSIVE" ) ? 1 : 0 );
			
			// STORE must be present; an unknown code leaves the combo's current selection
			// unchanged.
			String store = (String) aSession.get( "STORE" );
			if ( store.equals( "SW" ) ) {
				iFileExists.setSelectedIndex( 0 );
			} else if ( store.equals( "S" ) ) {
				iFileExists.setSelectedIndex( 1 );
			} else if ( store.equals( "SU" ) ) {
				iFileExists.setSelectedIndex( 2 );
			} else if ( store.equals( "E" ) ) {
				iFileExists.setSelectedIndex( 3 );
			}
		}
	}

	// Smartname text field with its edit button
	private class FTPTemplateText extends JPanel implements BG_IFreeable
	{
		private SN_TTextField iSNField;
		/**
		 * Each instance has its own model, loaded in the constructor for the given job ID.
		 */
		private FTP_TSNModel  iSNModel = new FTP_TSNModel();
		private SN_TButton iSNButton;
		private MA iMA;
		/** Scrollpane for textfield */
		private JScrollPane iScroll;
		
		/**
		 * The smartname button goes in column 1, anchored north; the field's scroll pane fills
		 * column 0 and takes the extra width.
		 */
		FTPTemplateText(String anId)
		{
			iSNModel.update(anId);
			iSNField = new SN_TTextField(iSNModel, true);
			iMA = new MA();
			iSNField.addMouseListener( iMA );
			iSNButton = new SN_TButton(iSNModel, false);
			// Registering the field connects the button to this text field.
			iSNButton.RegisterTextField(iSNField);
			iScroll = iSNField.GetScrollPane();

			setLayout(new GridBagLayout());
			GridBagConstraints con = new GridBagConstraints();
			con.insets = new Insets  ( 0, 2, 0, 0 );
			con.gridx   = 1;
			con.fill    = GridBagConstraints.NONE;
			con.anchor  = GridBagConstraints.NORTH;
			add(iSNButton,con);
	
			con.gridx   = 0;
			con.weightx = 1.;
		
			con.gridy = 0;
			con.anchor  = GridBagConstraints.WEST;
			con.fill    = GridBagConstraints.HORIZONTAL;
		
			con.insets = new Insets  ( 0, 0, 0, 2 );
			add(iScroll,con);
		}
		
		Dimension GetSmartnameTextFieldSize()
		{
			// Returns the preferred size of the scroll pane wrapping the field, not of the whole
			// panel.
			return iScroll.getPreferredSize();
		}
		
		/**
		 * Reads the value through the field's getModelString rather than getText.
		 */
		String Get() {return iSNField.getModelString();}
	
		void Set(String aString)
		{
			// Null is turned into an empty string, so clearing and setting go through the same
			// setText call.
			if(aString==null)aString="";
			iSNField.setText(aString);
		}
		
		/**
		 * Forwards the state to the field and button only; the panel's own enabled flag is not
		 * changed.
		 */
		public void setEnabled(boolean anEnabled)
		{
			iSNField.setEnabled(anEnabled);
			iSNButton.setEnabled(anEnabled);
		}
		
		/**
		 * Detaches the double-click listener, removes the children and drops the references. After
		 * this, Get, Set and setEnabled must not be called.
		 */
		public void BGFree()
		{
			iSNField.removeMouseListener( iMA );
			iMA = null;
			this.removeAll();
			iSNModel = null;
			iSNButton = null;
			iSNField = null;
		}
		
		private class MA extends MouseAdapter
		{
			public void mouseClicked(MouseEvent e)
			{
				// A double-click in the field acts as a press of the smartname button.
				if (e.getClickCount() == 2)
					iSNButton.doClick();
			}
		}
	}
}
