/*
 * Shows status definitions in a sortable table and lets the user add, edit and remove them through
 * a modal SD_TDialog, with each change written through SD_TTableModel. Every constructor runs init
 * and then build: init creates the model, table, actions and listeners, and build lays them out.
 * setVisible(true) reloads the data, hides columns according to the usage and license flags, and
 * packs the dialog. When given a BG_TEBListener, the dialog also receives "ElemServer"/"ms" broker
 * events and replays them on the Swing thread, keeping the current selection. dispose detaches
 * every listener and frees the table and model, leaving those fields null.
 */
package com.ralletor.bg.core.server.ui.statusdef;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TAddRemovePane;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Overview dialog listing the status definitions.
 * 
 */
public class SD_TOverviewDlg extends BG_TOptionDialog implements EB_IHandler {

	/**
	 * Created from the proxy in init; every database read and write goes through it, and dispose
	 * frees and clears it.
	 */
	private SD_TTableModel iModel;
	private SD_TTable iTable;
	
	private Action iAcAdd;
	private Action iAcEdit;
	private Action iAcRemove;
	
	/**
	 * Name waiting to be selected, stored by setSelectedValue while the dialog is hidden and
	 * applied by WL when the window opens.
	 */
	private String iSelectedValue = null;
    /**
     * Starts true and is only cleared by noBSProductsLic; when false, column 6 is hidden and each
     * editor dialog is told the same.
     */
    private boolean iHasBSProductsLic = true;
	/**
	 * Null means no usage restriction; 1 hides column 5 and uses the "ms" title, 2 hides column 6
	 * and uses the "prd" title.
	 */
	private Short iUsage = null;
	
	/**
	 * Set only when listenForEvents succeeds, so dispose removes the handler only if it was
	 * actually registered.
	 */
	private BG_TEBListener iEBListener = null;
    
	/**
	 * The listener instances are kept so dispose can remove exactly the ones init added.
	 */
	private ListSelectionListener iLSL = null;
	private MouseListener iML = null;
    private WindowListener iWL = null;

    static
    {
    	try
    	{
    		// Registers the "statusdef" localization database once, when the class loads; a
    		// failure is printed and class loading goes on.
    		Loc.addDatabase( "statusdef" );
    	}
    	catch( Throwable e )
    	{
    		e.printStackTrace();
    	}
    }

    /**
     * Create a new Status Definition overview dialog.
     *
     * @param owner the parent
     * @param modal is the dialog modal
     */

    public SD_TOverviewDlg( Dialog owner, boolean modal, MS_TProxy aProxy )
    {
        this( owner, Loc.translate( "sd.over.tit" ), modal, aProxy );
    }

    /**
     * Create a new Status Definition overview dialog.
     *
     * @param owner the parent
     * @param modal is the dialog modal
     */

    public SD_TOverviewDlg( Frame owner, boolean modal, MS_TProxy aProxy )
    {
        this( owner, Loc.translate( "sd.over.tit" ), modal, aProxy );
    }
    
      /**
     * Create a new Status Definition overview dialog.
     *
     * @param owner the parent
     * @param modal is the dialog modal
     */

    public SD_TOverviewDlg( Dialog owner, boolean modal, MS_TProxy aProxy, BG_TEBListener aEBListener )
    {
    	// The dialog is fully built before the event filter and handler are registered.
    	this ( owner, modal, aProxy );
        listenForEvents( aEBListener );
    }    
	
    /**
     * Create a new Status Definition overview dialog.
     *
     * @param owner the parent
     * @param modal is the dialog modal
     */

    public SD_TOverviewDlg( Frame owner, boolean modal, MS_TProxy aProxy, BG_TEBListener aEBListener )
    {
    	this ( owner, modal, aProxy );
        listenForEvents( aEBListener );
    }    

    /**
     * Create a new Status Definition overview dialog.
     *
     * @param owner the parent
     * @param title the title
     * @param modal is the dialog modal
     */

    public SD_TOverviewDlg( Dialog owner, String title, boolean modal, MS_TProxy aProxy )
    {
        super( owner, title, modal );
        
        // init must run before build, because build uses the table and actions that init creates.
        init( aProxy );
        build();
        
        // A modal dialog shows the yes button; a non-modal one instead binds menu-shortcut+W and
        // Escape to CloseWindowAction, which closes it like the window's own close control.
        if ( modal )
        	getYesButton().setVisible( true );
        else
        {
            (getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "close");
            (getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");    
            (getRootPane().getActionMap()).put("close", new CloseWindowAction());
        }
    }

    /**
     * Create a new Status Definition overview dialog.
     *
     * @param owner the parent
     * @param title the title
     * @param modal is the dialog modal
     */

    public SD_TOverviewDlg( Frame owner, String title, boolean modal, MS_TProxy aProxy )
    {
        super( owner, title, modal );
        
        init( aProxy );
        build();
        
        // Same setup as the Dialog-owner constructor.
        if ( modal )
        	getYesButton().setVisible( true );
        else
        {
            (getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "close");
            (getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");    
            (getRootPane().getActionMap()).put("close", new CloseWindowAction());
        }
        
    }

	//EB_IHandler implementation
	public void HandleEvent( Hashtable aEBEvent )
	{
		// handle event
		if ( aEBEvent.containsKey( "Type" ) &&
			 aEBEvent.containsKey( "ElemType" ) &&
			 aEBEvent.containsKey( "Operation" ) &&
			 aEBEvent.containsKey( "ID" ) )
		{
			String type = (String )aEBEvent.get( "Type" );
			String elemType = (String )aEBEvent.get( "ElemType" );

			String operation = (String )aEBEvent.get( "Operation" );
			Object ID = aEBEvent.get( "ID" );

			// Only element-server milestone events are handled; the work is queued with
			// invokeLater so the table and model are only touched on the Swing event dispatch
			// thread.
			if ( type.equals( "ElemServer" ) &&
				 elemType.equals( "ms" ) )
			{
				SwingUtilities.invokeLater( new MSDefEventHandler( operation, ID ) );
			}
		}
	}

	public void setVisible( boolean visible )
    {
        try
        {
        	if ( visible )
        	{
        		// Data is reloaded on every show, not only the first one, and the model is
        		// reinstalled only if the table holds another one.
        		iModel.retrieveData();
        		if ( iModel != iTable.getModel() )
        			iTable.setModel( iModel );

                // Example: usage 1 without the license hides column 5 here and column 6 below;
                // usage null without the license also hides both, with the "ms" title.
                if (iUsage != null)
                {
                    if (iUsage.shortValue() == 1)
                    {
                        iTable.hideColumn(5);
                        this.setTitle(Loc.translate("sd.over.tit.ms"));
                    }
                    else if (iUsage.shortValue() == 2)
                    {
                        iTable.hideColumn(6);
                        this.setTitle(Loc.translate("sd.over.tit.prd"));
                    }
                }
                else if (!iHasBSProductsLic)
                {
                    iTable.hideColumn(5);
                    this.setTitle(Loc.translate("sd.over.tit.ms"));
                }
                        
                if (!iHasBSProductsLic)
                {
                    iTable.hideColumn(6);
                }
                        
                iTable.initColumnSizes();
                // Column 0 is registered with true and columns 1 to 6 with false, including any
                // column just hidden.
                iTable.addSortableColumn( 0, true );
                iTable.addSortableColumn( 1, false );
                iTable.addSortableColumn( 2, false );
                iTable.addSortableColumn( 3, false );
                iTable.addSortableColumn( 4, false );
                iTable.addSortableColumn( 5, false );
                iTable.addSortableColumn( 6, false );
                                        
                pack();
                
                // A null argument centres the dialog on the screen.
                setLocationRelativeTo( null );
        	}

        	// Runs only if loading and layout succeeded; an exception from either is reported as a
        	// database read error and the dialog is not shown.
        	super.setVisible( visible );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        	Msg.error( getOwner(), Loc.translate( "sd.over.err.getfromdb" ), e );
        }
    }

    public void setSelectedValue( String aName )
    {
    	if ( isVisible() )
    	{
    		// When visible, the table selects the row now and scrolls to it only if the returned
    		// index lies within the model's rows and is off screen.
    		int selrow = iTable.setSelectedValue( aName );
    		if ( ( selrow >= 0 ) &&
    			 ( selrow < iModel.getRowCount() ) &&
				 ( ! iTable.isRowVisible( selrow ) ) )
    		{
    			    iTable.scrollRowToVisible( selrow );
    		}
    	}
    	else
    		iSelectedValue = aName;
    }

    /**
     * Closing the window also ends here, through DISPOSE_ON_CLOSE set in init.
     */
    public void dispose()
	{
        super.dispose();

    	// Each cleanup step checks for null and clears its field, so a second call only repeats
    	// super.dispose.
    	if ( iEBListener != null )
    	{
    		//get rid of the listening
    		iEBListener.RemoveEBListener( this );
    		iEBListener = null;
    	}

    	if ( iTable != null )
    	{
    		if ( iLSL != null )
    		{
    			iTable.getSelectionModel().removeListSelectionListener( iLSL );
    			iLSL = null;
    		}

    		if ( iML != null )
    		{
    			iTable.removeMouseListener( iML );
    			iML = null;
    		}

    		iTable.BGFree();
    		iTable = null;
    	}

    	if ( iModel != null )
    	{
    		iModel.BGFree();
    		iModel = null;
    	}
        
        if ( iWL != null )
        {
            removeWindowListener( iWL );
            iWL = null;
        }
    }

    public void noBSProductsLic()
	{
        // The flag is read in setVisible(true), so it affects columns and title only if set before
        // the dialog is shown.
        iHasBSProductsLic = false;
        iModel.noBSProductsLic();
    }
    
    public void setUsage( Short aUsage )
    {
    	// Like noBSProductsLic, this must be set before showing for setVisible to hide the
    	// matching column and set the title.
    	iUsage = aUsage;
        iModel.setUsage( aUsage );
    }

    private void init( MS_TProxy aProxy )
    {
        iModel = new SD_TTableModel( aProxy );
        iTable = new SD_TTable();
        
        iAcAdd = new AcAdd();
        iAcEdit = new AcEdit();
        iAcRemove = new AcRemove();                
        
        //No rows selected
        iAcEdit.setEnabled( false );
        iAcRemove.setEnabled( false );
        
        iLSL = new LSL();
        iML = new ML();
        iTable.getSelectionModel().addListSelectionListener( iLSL );
		iTable.addMouseListener( iML );

        // DISPOSE_ON_CLOSE makes every close run dispose and its listener cleanup.
        setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
        iWL = new WL();
		addWindowListener( iWL );
    }

    private void build()
    {
    	iTable.setVisibleRowCount( 25 );

        BG_TScrollPane sp = new BG_TScrollPane( iTable );
        sp.setPreferredWidth( 800 );
        // The viewport takes the table's background so the empty area below the last row matches
        // the rows.
        sp.getViewport().setBackground( iTable.getBackground() );
        
        BG_TAddRemovePane content = new BG_TAddRemovePane( sp );
        
        content.getAddButton().setAction( iAcAdd );
        content.getRemoveButton().setAction( iAcRemove );
        content.getEditButton().setAction( iAcEdit );
        content.getAddButton().setVisible( true );
        content.getRemoveButton().setVisible( true );
        content.getEditButton().setVisible( true );
    	
        setContent( content );
        
		pack();
    }

	private void listenForEvents( BG_TEBListener aEBListener )
	{
		// The filter uses the same two keys and values that HandleEvent checks again.
		Hashtable ht = new Hashtable( 2 );
		ht.put( "Type", "ElemServer" );
		ht.put( "ElemType", "ms" );

		try
		{
			// If AddFilter or SetHandler throws, iEBListener stays null and dispose does not try
			// to remove the handler.
			aEBListener.AddFilter( ht );
			aEBListener.SetHandler( this );

			//keep a reference to the listener to be able to removehandler when the dialog is closed
			iEBListener = aEBListener;
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

    private class AcAdd extends AbstractAction
    {
        public AcAdd()
        {
            putValue( Action.NAME, Loc.translate( "sd.over.act.add" ) );
        }
        public void actionPerformed( ActionEvent aAE )
        {
			SD_TDialog msdlg = new SD_TDialog( SD_TOverviewDlg.this, Loc.translate( "sd.over.adddlgtit" ), true );
			if ( msdlg != null )
			{
				msdlg.setUsage( iUsage );

                if (!iHasBSProductsLic)
                    msdlg.noBSProductsLic();

				showMSDefDialog( msdlg );
			}
        }
		/**
		 * Only a result of 1 from showDialog saves the entered definition.
		 */
		private void showMSDefDialog( SD_TDialog aMSDlg )
		{
			if ( aMSDlg.showDialog() == 1 )
			{
				try
				{
					MS_TNameWrapper msdef = aMSDlg.getMilestoneDefinition();

					//add it to the db
					iModel.addMilestoneDefinition( msdef );
					
					///just to be sure resort
					iModel.resortMilestoneDefinitions();
					iModel.fireTableDataChanged();

					//select the added one
					setSelectedValue( msdef.getName() );
				}
				catch ( SD_TTableModel.MSDefException e )
				{
					// type 1: a definition with this name already exists, let the user retry
					if ( e.getType() == 1 )
					{						
						Msg.error( SD_TOverviewDlg.this, "sd.over.err.alreadyexists" );
						showMSDefDialog( aMSDlg );
					}
				}
				catch ( Exception e )
				{
					e.printStackTrace();	
					Msg.error( SD_TOverviewDlg.this, Loc.translate( "sd.over.err.addtodb" ), e );					
				}
			}
		}
    }

    private class AcEdit extends AbstractAction
    {
        public AcEdit()
        {
            putValue( Action.NAME, Loc.translate( "sd.over.act.edt" ) );
        }
        public void actionPerformed( ActionEvent aAE )
        {
			// Edit is enabled only when exactly one row is selected, so this is that row; the
			// double-click path in ML also calls here.
			int rowtoedit = iTable.getSelectedRow();
			MS_TNameWrapper msdef = iModel.getMilestoneDefinition( rowtoedit );

			SD_TDialog msdlg = new SD_TDialog( SD_TOverviewDlg.this, Loc.translate( "sd.over.edtdlgtit" ), true );

			if ( msdlg != null )
			{
                try
                {
				    msdlg.setMilestoneDefinition( msdef );
				    msdlg.setUsage( iUsage );

				    if ( !iHasBSProductsLic )
					    msdlg.noBSProductsLic();

				    // The model is only updated when the editor returns 1.
				    if ( msdlg.showDialog() == 1 )
				    {
					    try
					    {
						    MS_TNameWrapper newmsdef = msdlg.getMilestoneDefinition();

							//update the db
						    iModel.updateMilestoneDefinition( newmsdef );
						
							///just to be sure resort
							iModel.resortMilestoneDefinitions();
							iModel.fireTableDataChanged();
							
							//make sure the edited one will be visible
							setSelectedValue( newmsdef.getName() );
					    }
					    catch ( Exception e )
					    {
						    e.printStackTrace();							
						    Msg.error( SD_TOverviewDlg.this, Loc.translate( "sd.over.err.updindb" ), e );
					    }
				    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
			}
        }
    }

    private class AcRemove extends AbstractAction
    {
        public AcRemove()
        {
            putValue( Action.NAME, Loc.translate( "sd.over.act.rem" ) );
        }

        public void actionPerformed( ActionEvent aAE )
        {
            // A result of 0 from the yes/no prompt is treated as confirmation; anything else
            // leaves the data unchanged.
            if ( Msg.yesno( SD_TOverviewDlg.this, "sd.over.yn.remfromdb" ) == 0 )
            {				
				int[] selrows = iTable.getSelectedRows();

				Vector names = null;

				try
				{
					//remove it from the db
					names = iModel.removeMilestoneDefinitions( selrows );

					// The model returns the names to report. Examples: 1 selected, 1 returned
					// gives remsys; 3 selected, 3 returned gives remsysall; 3 selected, 2
					// returned, or 1 selected, 2 returned, gives remsyssome. A null or empty
					// result shows nothing and leaves the selection as it was.
					if ( ( names != null ) &&
						 ( names.size() > 0 ) )
					{
						//give the user a report
						
						if ( selrows.length == 1 &&
							 names.size() == 1)
						{
							//one definition requested, one definition reported
							Msg.info( SD_TOverviewDlg.this, "sd.over.inf.remsys" );
						}
						else if ( ( selrows.length > 1 &&
					            ( selrows.length == names.size() ) ) )						
						{
							//several definitions requested, all of them reported
							Msg.info( SD_TOverviewDlg.this, "sd.over.inf.remsysall" );
						}
						else							
						{
						   //several definitions requested, only some of them reported
							Msg.info( SD_TOverviewDlg.this, "sd.over.inf.remsyssome" );
						}
						
						//keep the reported ones selected
						iTable.setSelectedValues( names );
					}						
				}
				catch ( Exception e )
				{
					e.printStackTrace();			
					Msg.error( SD_TOverviewDlg.this, Loc.translate( "sd.over.err.remfromdb" ), e );
				}              
            }
        }
    }

	private class LSL implements ListSelectionListener
	{
		public void valueChanged( ListSelectionEvent aLE )
		{
			// Example: 0 selected disables both actions, 1 enables both, and 2 enables only
			// remove.
			int selrcount = iTable.getSelectedRowCount();
			if ( selrcount > 0 )
			{
				if ( selrcount == 1 )
					iAcEdit.setEnabled( true );
				else
					iAcEdit.setEnabled( false );

				iAcRemove.setEnabled( true );
			}
			else
			{
				iAcEdit.setEnabled( false );
				iAcRemove.setEnabled( false );
			}

	   	}
	}

    private class WL extends WindowAdapter
    {
        public void windowOpened( WindowEvent aWE )
        {
            // This is the deferred half of setSelectedValue: a name stored while hidden is
            // selected and scrolled into view once the window opens.
            if ( iSelectedValue != null )
    		{
    			int selrow = iTable.setSelectedValue( iSelectedValue );
    			if ( ( selrow >= 0 ) &&
    				 ( selrow < iModel.getRowCount() ) &&
					 ( ! iTable.isRowVisible( selrow ) ) )
    			{
    				    iTable.scrollRowToVisible( selrow );
    			}
    		}
        }
    }

    private class ML extends MouseAdapter
    {
        public void mouseClicked( MouseEvent aME )
        {
            // A double-click counts only on this table and only when the pointer is over a row.
            if ( ( aME.getSource() == iTable ) &&
				 ( aME.getClickCount() == 2 ) &&
				 ( iTable.rowAtPoint( aME.getPoint() ) != -1 ) )
			{
				iAcEdit.actionPerformed( new ActionEvent( iTable, ActionEvent.ACTION_PERFORMED, "" ) );
			}
        }
    }

    private class MSDefEventHandler implements Runnable
	{
		private String iOp;
		private Object iID;

		public MSDefEventHandler( String aOp, Object aID )
		{
			iOp = aOp;
			iID = aID;
		}

		public void run()
		{

			try
			{
				// The selected definitions themselves are captured before the model changes, so
				// they can be reselected at their new row positions afterwards.
				int[] selrows = iTable.getSelectedRows();
				Vector names = new Vector( selrows.length );
				for ( int i = 0; i < selrows.length; i++ )
					names.addElement( iModel.getMilestoneDefinition( selrows[ i ] ) );

				// Created and updated events carry a MS_TNameWrapper as ID, and deleted events
				// carry the name as a String; any other combination is ignored.
				if ( iOp.equals( "MSNameCreated" ) &&
					 iID instanceof MS_TNameWrapper )
				{		
					// The selection is restored only when the model reports that the event changed
					// its contents.
					if ( iModel.addMSDefFromEvent( (MS_TNameWrapper )iID ) )
					{
						//keep the selection, the added definition may have shifted the rows
						if ( names.size() > 0 )
						    iTable.setSelectedValues( names );
					}
				}
				else if ( iOp.equals( "MSNameDeleted" ) &&
						  iID instanceof String )
				{
					if ( iModel.removeMSDefFromEvent( (String )iID ) )
					{
					    //keep the selection, the deleted definition may have shifted the rows
						if ( names.size() > 0 )
						    iTable.setSelectedValues( names );				
					}
				}
				else if ( iOp.equals( "MSNameUpdated" ) &&
						  iID instanceof MS_TNameWrapper )
				{
					if ( iModel.updateMSDefFromEvent( (MS_TNameWrapper )iID ) )
					{
					    //keep the selection
						if ( names.size() > 0 )
							iTable.setSelectedValues( names );						
					}
				}
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}
	}

    private class CloseWindowAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent ae)
        {
            // A WINDOW_CLOSING event makes the key-bound close follow the same path as the
            // window's close control: DISPOSE_ON_CLOSE, and from there dispose.
            dispatchEvent(new WindowEvent(SD_TOverviewDlg.this, WindowEvent.WINDOW_CLOSING));
        }
    }	
}
