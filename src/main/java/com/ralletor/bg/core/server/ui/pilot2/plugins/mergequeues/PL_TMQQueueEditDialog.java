/*
 * Runs the modal dialog that creates, duplicates or edits a merge queue and saves it to the server
 * through PL_TProxy. editQueue builds the dialog and blocks until it closes, then returns the
 * saved queue, or null after cancel. The dialog seeds iMergeSettings from the queue's wrapper or
 * from defaults, fills NamePanel and OptionsPanel, and edits clones of the queue's size wrappers
 * in a table; SizeEditDialog edits one size and NestingPanel edits the shared settings table in a
 * separate dialog. On yes() the settings and table rows are compared with the previous sizes and
 * sent as queue and size create, update and delete calls. Device, plate-type and drum lookups are
 * cached for the dialog's lifetime.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.mergequeues;

import com.ralletor.bg.core.expose.Frip2JDF.fph.MQ_TMQSizeWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.MQ_TMQWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IBooleanConverter;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TAddRemovePane;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBoxCellEditor;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBoxTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TSaveChangesAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TStringComparator;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TTitledContainer;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringBrowser;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITicketProxy;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketMonitor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketPickDialog;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * State for one edit session lives in the fields below, which the inner panels and handlers read
 * and write directly. iQueue is both the input and the result: it holds the queue on entry and the
 * saved queue or null on exit.
 */
public class PL_TMQQueueEditDialog
extends BG_TOptionDialog
{
	/**
	 * Source of every server resource used here: the plates proxy, the devices proxy and the
	 * ticket monitor registered for this provider.
	 */
	private PL_TProxyProvider iProxyProvider;
	
	/**
	 * Optional job context; its name, url and JID fill the job reference handed to the workflow
	 * picker. When it is null the reference is built from a null array.
	 */
	private PL_TJobElement iJobContext;

	/**
	 * Only consulted in yes(), to see whether the chosen name is already taken, which triggers the
	 * replace prompt.
	 */
	private PL_TMQQueueListModel iQueuesListModel;

	/**
	 * True when aQueue is only a template for a new copy: the dialog then acts as creation, size
	 * ids are cleared, and the name and plate type stay editable.
	 */
	private boolean iDuplicate;

	/**
	 * Queue being edited on entry, or null for a new queue; after a successful yes() it is
	 * replaced by the saved queue, and cancel() sets it to null, so it is what editQueue returns.
	 */
	private PL_TMQQueue iQueue;

	/**
	 * Merge settings by key, filled once by getMergeSettings, overwritten by NestingSettingsAction
	 * on YES and copied into the wrapper in yes(). Values keep boxed types that the casts in yes()
	 * depend on, e.g. Double for minFill and Integer for dueDateAlarm.
	 */
	private Hashtable< String, Object > iMergeSettings;

	/**
	 * Lazy cache of the CDI and TIFF device lists merged into one vector, built by getDevices on
	 * first use and kept until the dialog is gone.
	 */
	private Vector< DEV_TDevice > iDevices;

	/**
	 * Drum cache shared by the renderers and SizeEditDialog; callers set its device list with
	 * setDevices before each lookup, since it has none of its own.
	 */
	private DrumInfoProvider iDrumInfoProvider;

	private NamePanel iNamePanel;

	private OptionsPanel iOptionsPanel;
	
	// Default and minimum values for the i-mask border (mm) and resolution (ppi)
	private static final double sMinimumIMaskBorder = 1.0;
	/**
	 * Used as the fallback in getMergeSettings when a stored value is not positive, and as the
	 * lower bound of the matching field formats in NestingPanel.build.
	 */
	private static final double sMinimumIMaskResolution = 100.0;
	

	/**
	 * The dialog is modal, so setVisible returns only after yes() or cancel() has closed it, and
	 * getQueue then holds the result. With aDuplicate and a non-null aQueue the result is a new
	 * queue pre-filled from aQueue.
	 */
	public static PL_TMQQueue editQueue(Window aParent, PL_TProxyProvider aProxyProvider, PL_TJobElement aJobContext, PL_TMQQueueListModel aQueuesListModel, PL_TMQQueue aQueue, boolean aDuplicate)
	{
		PL_TMQQueueEditDialog lDialog = new PL_TMQQueueEditDialog(aParent, aProxyProvider, aJobContext, aQueuesListModel, aQueue, aDuplicate );
		lDialog.setVisible( true );
		return lDialog.getQueue();
	}

	/**
	 * Saves in four stages: validate, decide between create, update and replace, compare the table
	 * rows with the previous sizes, then run the server calls. Any early return leaves the dialog
	 * open with nothing closed.
	 */
	@Override
	public void yes()
	{
		// validateQueue may show its own prompts and may even call cancel(); on false nothing is
		// saved.
		if (! validateQueue() )
		{
			return;
		}

		// An empty name falls back to the plate type, the same text PlateTypeDocumentHandler shows
		// as placeholder; e.g. an empty name with plate type A3 saves a queue named A3.
		String lQueueName = iNamePanel.getQueueName();
		if ((lQueueName == null) || lQueueName.isEmpty())
		{
			lQueueName = iOptionsPanel.getPlateType();
		}

		// New and duplicated queues are created; an edited one is updated, unless the replace
		// branch below changes the choice.
		boolean lCreateQueue = (iQueue == null) || iDuplicate;
		boolean lDeleteAllSizes = false;
		// The clash check runs only when the name could differ from the edited queue's own name,
		// so keeping the same name never asks to replace.
		if ((iQueue == null) || (iDuplicate) || (! iQueue.getName().equals( lQueueName )))
		{
			if (iQueuesListModel.contains( lQueueName ))
			{
				// Cancel in the replace prompt aborts the whole save and keeps the dialog open for
				// another name.
				if (Msg.yesc( this, Loc.translate( "mergequeues.message.REPLACE_QUEUE", lQueueName ), Loc.translate( "mergequeues.info.REPLACE_QUEUE" ), Loc.translate( "mergequeues.button.REPLACE" )) == Msg.CANCEL)
				{
					return;
				}

				// Replacing turns the call into an update of the queue with that name, and
				// DeleteAllMQSizesOfMQ then clears that queue's sizes before the per-size calls
				// run.
				lCreateQueue = false;
				lDeleteAllSizes = true;
			}
		}

		// Editing reuses the queue's wrapper, so fields not set below keep their existing values;
		// only a freshly built wrapper gets a creation date.
		MQ_TMQWrapper lWrapper = null;
		if (iQueue != null)
		{
			lWrapper = iQueue.getQueueWrapper();
		}
		if (lWrapper == null)
		{
			lWrapper = new MQ_TMQWrapper();
			lWrapper.setCreationDate( new Date() );
		}
		lWrapper.setName( lQueueName );
		lWrapper.setPlateType( iOptionsPanel.getPlateType() );
		lWrapper.setOutputTicket( iOptionsPanel.getOutputTicket() );
		// Each setting is taken from iMergeSettings by key; a missing key or a value of another
		// boxed type would throw here, so keys and types must match getMergeSettings and
		// NestingSettingsAction.
		lWrapper.setRotation( (String) iMergeSettings.get( "rotation" ) );
		lWrapper.setAutoplaceMode( (String) iMergeSettings.get( "autoplaceMode" ) );
		// timeout is read through Number, so any numeric box stored under that key works.
		lWrapper.setTimeout1( ((Number) iMergeSettings.get( "timeout" )).intValue() );
		lWrapper.setMinFill( (Double) iMergeSettings.get( "minFill" ) );
		lWrapper.setDueDateAlarm( (Integer) iMergeSettings.get( "dueDateAlarm" ) );
		lWrapper.setCutMarkMode( (String) iMergeSettings.get( "cutMarkMode" ) );
		lWrapper.setImgFrameTop( (Double) iMergeSettings.get( "imgFrameTop" ) );
		lWrapper.setImgFrameLeft( (Double) iMergeSettings.get( "imgFrameLeft" ) );
		lWrapper.setImgFrameBottom( (Double) iMergeSettings.get( "imgFrameBottom" ) );
		lWrapper.setImgFrameRight( (Double) iMergeSettings.get( "imgFrameRight" ) );
		lWrapper.setPidFrame( (Double) iMergeSettings.get( "pidFrame" ) );
		lWrapper.setPidClipTxt( (Boolean) iMergeSettings.get( "pidClipTxt" ) );
		lWrapper.setPidExtendImg( (Boolean) iMergeSettings.get( "pidExtendImg" ) );
		lWrapper.setSolventSaver( (String) iMergeSettings.get( "solventSaver" ) );
		lWrapper.setSolSavMargin( (Double) iMergeSettings.get( "solventSaverMargin" ) );
		lWrapper.setSolSavFill( (String) iMergeSettings.get( "solventSaverFill" ) );
		lWrapper.setSolSavCellWidth( (Double) iMergeSettings.get( "solventSaverCellWidth" ) );
		lWrapper.setSolSavCellHeight( (Double) iMergeSettings.get( "solventSaverCellHeight" ) );
		lWrapper.setSolSavCellGap( (Double) iMergeSettings.get( "solventSaverCellGap" ) );
		lWrapper.setKeepTogether( (Boolean) iMergeSettings.get( "keepTogether" ) );
		lWrapper.setIMask( (String) iMergeSettings.get( "imask" ) );
		lWrapper.setIMaskBorder( (Double) iMergeSettings.get( "imaskBorder" ) );
		lWrapper.setIMaskResolution( (Double) iMergeSettings.get( "imaskResolution" ) );
		lWrapper.setIMaskTiffOutput( (Boolean) iMergeSettings.get( "imaskOutputTiff" ) );
		lWrapper.setIMaskMirrored( (Boolean) iMergeSettings.get( "imaskMirrored" ) );
		lWrapper.setIMaskApplyToWhite((Boolean) iMergeSettings.get("imaskApplyToWhite"));
		lWrapper.setIMaskCompression( (String) iMergeSettings.get( "imaskCompression" ));
		lWrapper.setIMaskNegative((Boolean) iMergeSettings.get("imaskNegative"));

		// Sizes before the edit; an empty vector for a new queue, so in the comparison below every
		// table row then counts as new.
		Vector< MQ_TMQSizeWrapper > lPreviousSizes = null;
		if (iQueue != null)
		{
			lPreviousSizes = iQueue.getSizeWrappers();
		}
		if (lPreviousSizes == null)
		{
			lPreviousSizes = new Vector<MQ_TMQSizeWrapper>();
		}
		// The table model's live vector, not a copy; each wrapper gets the final queue name
		// stamped before any server call.
		Vector< MQ_TMQSizeWrapper > lNewSizes = iOptionsPanel.getSizeWrappers();
		for (MQ_TMQSizeWrapper lWrap : lNewSizes)
		{
			lWrap.setMQName(lQueueName);
		}

		// Figure out what to delete, what to create and what to update...
		Vector< MQ_TMQSizeWrapper > lDeleteSizes = new Vector<MQ_TMQSizeWrapper>();
		Vector< MQ_TMQSizeWrapper > lCreateSizes = new Vector<MQ_TMQSizeWrapper>();
		Vector< MQ_TMQSizeWrapper > lUpdateSizes = new Vector<MQ_TMQSizeWrapper>();
		if (lCreateQueue)
		{
			// If we create a new queue, we know everything is new...
			for (MQ_TMQSizeWrapper lWrap : lNewSizes)
			{
				lCreateSizes.add( lWrap );
			}
		}
		else
		{
			// This queue already exists...
			for (MQ_TMQSizeWrapper lWrap : lPreviousSizes)
			{
				// Vector.indexOf matches through MQ_TMQSizeWrapper.equals, not by list position,
				// so reordering rows in the table does not change what counts as kept.
				int lIndex = lNewSizes.indexOf( lWrap );
				if (lIndex == -1)
				{
					// The size wrapper was present in the original queue,
					// but was removed. We will delete this size.
					lDeleteSizes.add( lWrap );
				}
				else
				{
					// This size wrapper existed before, and still exists.
					// Copy all public stuff from the new wrapper, apart
					// from its id. This will ensure that we can make an update
					// call later.
					MQ_TMQSizeWrapper lNewWrap = lNewSizes.get( lIndex );
					// Fields not copied here keep the previous wrapper's values, including its id.
					lWrap.setCDI(lNewWrap.getCDI());
					lWrap.setDrum(lNewWrap.getDrum());
					lWrap.setEnabled(lNewWrap.isEnabled());
					lWrap.setHeight(lNewWrap.getHeight());
					lWrap.setName(lNewWrap.getName());
					lWrap.setWidth(lNewWrap.getWidth());
					lUpdateSizes.add(lWrap);
				}
			}
			for (MQ_TMQSizeWrapper lWrap : lNewSizes)
			{
				if (lPreviousSizes.indexOf( lWrap ) == -1)
				{
					// This size wasn't in the original list, so we'll create it
					lCreateSizes.add( lWrap );
				}
			}
		}

		// Let's go and perform the actual work on the server
		try
		{
			// Calls run in a fixed order: the queue first, then the delete-all for a replaced
			// name, then deletes, updates and creates. Creations come after DeleteAllMQSizesOfMQ
			// so they are not removed by it.
			PL_TProxy lPlates = getPlatesProxy();
			if (lCreateQueue)
			{
				lPlates.CreateMQ( lWrapper );
			}
			else
			{
				lPlates.UpdateMQ( lWrapper );
			}
			if (lDeleteAllSizes)
			{
				// An existing queue with this name is being replaced:
				// first delete all sizes of the queue with this name.
				lPlates.DeleteAllMQSizesOfMQ(lQueueName);
			}
			for (MQ_TMQSizeWrapper lWrap : lDeleteSizes)
			{
				// Deletes are addressed by id, so they rely on the previous wrapper carrying its
				// server id.
				lPlates.DeleteMQSize( lWrap.getId() );
			}
			for (MQ_TMQSizeWrapper lWrap : lUpdateSizes)
			{
				lPlates.UpdateMQSize( lWrap );
			}
			for (MQ_TMQSizeWrapper lWrap : lCreateSizes)
			{
				lPlates.CreateMQSize( lWrap );
			}
		}
		catch (Exception e)
		{
			// The first failing call stops the rest; the message names a create or an update
			// depending on the original mode, and the return keeps the dialog open so the user can
			// try again or cancel.
			e.printStackTrace();
			if ((iQueue == null) || (iDuplicate))
			{
				Msg.error( this, Loc.translate( "mergequeues.message.CREATE_QUEUE_FAILED", lQueueName ), e );
			}
			else
			{
				Msg.error( this, Loc.translate( "mergequeues.message.UPDATE_QUEUE_FAILED", lQueueName ), e );
			}
			return;
		}

		// Reached only when every server call succeeded; this is the object getQueue, and so
		// editQueue, returns.
		iQueue = new PL_TMQQueue(lQueueName, lWrapper, lPreviousSizes);

		// Closing comes last so the dialog only closes after a save that went through.
		super.yes();
	}

	@Override
	public void cancel()
	{
		// A null iQueue makes editQueue report cancellation; validateQueue also ends here when the
		// user declines to save without a workflow.
		iQueue = null;
		super.cancel();
	}

	/**
	 * Private, so dialogs are made only through editQueue. iProxyProvider must be set before
	 * initialize, because OptionsPanel.update uses it to look up the output ticket.
	 */
	private PL_TMQQueueEditDialog(Window aParent, PL_TProxyProvider aProxyProvider, PL_TJobElement aJobContext, PL_TMQQueueListModel aQueueListModel, PL_TMQQueue aQueue, boolean aDuplicate)
	{
		super( aParent );
		this.iProxyProvider = aProxyProvider;
		this.iJobContext = aJobContext;
		iDrumInfoProvider = new DrumInfoProvider(aProxyProvider);

		initialize(aQueueListModel, aQueue, aDuplicate);
	}

	private void initialize(PL_TMQQueueListModel aQueuesListModel, PL_TMQQueue aQueue, boolean aDuplicate)
	{
		iQueuesListModel = aQueuesListModel;

		iQueue = aQueue;
		iDuplicate = aDuplicate;

		// Settings come from the source queue even when duplicating, so a copy starts with the
		// original's merge settings.
		iMergeSettings = getMergeSettings( (iQueue != null) ? iQueue.getQueueWrapper() : null );

		if ((iQueue == null) || iDuplicate)
		{
			setTitle( Loc.translate( "mergequeues.title.NEW_QUEUE" ) );
		}
		else
		{
			setTitle( Loc.translate( "mergequeues.title.EDIT_QUEUE" ) );
		}

		// Modal so that editQueue's setVisible blocks until the user closes the dialog.
		setModal( true );

		iNamePanel = new NamePanel();
		iOptionsPanel = new OptionsPanel();

		JPanel lContent = new JPanel( new BorderLayout( 0, 10 ) );
		lContent.setOpaque( false );
		lContent.setBorder( BorderFactory.createEmptyBorder() );
		lContent.add( iNamePanel, BorderLayout.NORTH );
		lContent.add( iOptionsPanel, BorderLayout.CENTER );

		// Must run after both panels exist: setting the plate type fires PlateTypeDocumentHandler,
		// which writes the name placeholder into iNamePanel.
		update();

		getYesButton().setVisible( true );
		getCancelButton().setVisible( true );
		setContent( lContent );

		pack();
		// Minimum width is the packed width plus 20 pixels, height as packed; e.g. a 500 by 400
		// pack gives a 520 by 400 minimum.
		setMinimumSize( new Dimension( getPreferredSize().width + 20, getPreferredSize().height ) );
		// A null reference centres the dialog on the screen rather than over aParent.
		setLocationRelativeTo( null );
	}

	private void update()
	{
		iNamePanel.update();
		iOptionsPanel.update();
	}

	/**
	 * Returns true only when a plate type is set, it has no leading or trailing whitespace, and
	 * either a workflow is set or the user agrees to go on without one.
	 */
	private boolean validateQueue()
	{
		String lPlateType = iOptionsPanel.getPlateType();
		if ((lPlateType == null) || lPlateType.isEmpty())
		{
			Msg.warning( this, "mergequeues.message.PLATE_TYPE_NOT_FILLED_IN" );
			return false;
		}
		
		// Whitespace at either end is refused; e.g. "A3 " differs from its trimmed form and shows
		// the whitespace warning.
		if (! lPlateType.equals( lPlateType.trim() ))
		{
			Msg.warn( this, Loc.translate( "mergequeues.message.PLATE_TYPE_WHITESPACE"), Loc.translate( "mergequeues.info.PLATE_TYPE_WHITESPACE", lPlateType), null );
			return false;
		}
		
		String lWorkflow = iOptionsPanel.getOutputTicket();
		// An empty workflow is allowed only after the user confirms in the alert dialog.
		if ((lWorkflow == null) || lWorkflow.isEmpty())
		{
			BG_TSaveChangesAlertDialog mSaveDialog = new BG_TSaveChangesAlertDialog(this);
			mSaveDialog.setMessage( Loc.translate( "mergequeues.message.WORKFLOW_NOT_FILLED_IN" ));
			mSaveDialog.setInfo( Loc.translate( "mergequeues.info.WORKFLOW_NOT_FILLED_IN" ));
			mSaveDialog.setDefaultButton( mSaveDialog.getCancelButton() );
			mSaveDialog.pack();
			mSaveDialog.setLocationRelativeTo( null );
			mSaveDialog.setVisible( true );
			// NO drops the whole edit: cancel() closes this dialog with a null result.
			if (mSaveDialog.getOption().equals( BG_TOptionPane.Option.NO ))
			{
				cancel();
				return false;
			}
			// CANCEL returns to the dialog for editing; any other option lets the save go on with
			// no workflow.
			if (mSaveDialog.getOption().equals( BG_TOptionPane.Option.CANCEL ))
			{
				return false;
			}

		}
		
		return true;
	}

	private PL_TProxy getPlatesProxy() throws Exception
	{
		// Looked up again on each call; a failure propagates to the catch in yes().
		return iProxyProvider.getResource( PL_TProxy.class );
	}

	private PL_TMQQueue getQueue()
	{
		return iQueue;
	}

	/**
	 * Builds the editable settings table from a queue wrapper, or entirely from defaults when
	 * aMergeSettings is null. Every key always gets a value, so NestingPanel.setMergeSettings and
	 * yes() can read all keys without checks.
	 */
	private Hashtable< String, Object > getMergeSettings( MQ_TMQWrapper aMergeSettings )
	{
		Hashtable< String, Object > lSettings = new Hashtable<String, Object>();

		// Without a wrapper each setting takes the literal fallback shown; e.g. minFill becomes
		// 75.0 and timeout 30.
		lSettings.put( "rotation", (aMergeSettings != null) ? aMergeSettings.getRotation() : "A90" );
		// dueDateAlarm is a count of seconds; NestingPanel splits it into hours and minutes.
		lSettings.put( "dueDateAlarm", (aMergeSettings != null) ? (Integer) aMergeSettings.getDueDateAlarm() : 0 );
		lSettings.put( "minFill", (aMergeSettings != null) ? aMergeSettings.getMinFill() : 75.0 );
		// For string settings a null stored value also falls back, not only a missing wrapper.
		lSettings.put( "autoplaceMode", ((aMergeSettings != null) && (aMergeSettings.getAutoplaceMode() != null)) ? aMergeSettings.getAutoplaceMode() : "1" );
		lSettings.put( "timeout", (aMergeSettings != null) ? (Integer) aMergeSettings.getTimeout1() : 30 );
		lSettings.put( "cutMarkMode", ((aMergeSettings != null) && (aMergeSettings.getCutMarkMode() != null)) ? aMergeSettings.getCutMarkMode() : "" );
		lSettings.put( "imgFrameTop", (aMergeSettings != null) ? aMergeSettings.getImgFrameTop() : 0.0 );
		lSettings.put( "imgFrameLeft", (aMergeSettings != null) ? aMergeSettings.getImgFrameLeft() : 0.0 );
		lSettings.put( "imgFrameBottom", (aMergeSettings != null) ? aMergeSettings.getImgFrameBottom() : 0.0 );
		lSettings.put( "imgFrameRight", (aMergeSettings != null) ? aMergeSettings.getImgFrameRight() : 0.0 );
		lSettings.put( "pidFrame", (aMergeSettings != null) ? aMergeSettings.getPidFrame() : 0.0 );
		lSettings.put( "pidClipTxt", (aMergeSettings != null) ? aMergeSettings.isPidClipTxt() : Boolean.TRUE );
		lSettings.put( "pidExtendImg", ((aMergeSettings != null) ? aMergeSettings.isPidExtendImg() : Boolean.TRUE) );
		lSettings.put( "solventSaver", ((aMergeSettings != null) && (aMergeSettings.getSolventSaver() != null)) ? aMergeSettings.getSolventSaver() : "N" );
		// Stored margins below 4 are raised; e.g. 2.5 loads as 4.0, which matches the minimum of
		// the margin field in NestingPanel.build.
		lSettings.put( "solventSaverMargin", (aMergeSettings != null) ? Math.max(aMergeSettings.getSolSavMargin(), 4.0) : 4.0); // minimum margin = 4mm
		lSettings.put( "solventSaverFill", ((aMergeSettings != null) && (aMergeSettings.getSolSavFill() != null)) ? aMergeSettings.getSolSavFill() : "S" );
		// Cell sizes below 1 count as unset; e.g. a stored width of 0 loads as 50.0, while 1.0 or
		// more is kept as stored.
		lSettings.put( "solventSaverCellWidth", ((aMergeSettings != null) && (aMergeSettings.getSolSavCellWidth() >= 1)) ? aMergeSettings.getSolSavCellWidth() : 50.0 );
		lSettings.put( "solventSaverCellHeight", ((aMergeSettings != null) && (aMergeSettings.getSolSavCellHeight() >= 1)) ? aMergeSettings.getSolSavCellHeight() : 50.0 );
		lSettings.put( "solventSaverCellGap", ((aMergeSettings != null) && (aMergeSettings.getSolSavCellGap() >= 1)) ? aMergeSettings.getSolSavCellGap() : 5.0 );
		lSettings.put( "keepTogether", ((aMergeSettings != null) ? (Boolean)aMergeSettings.isKeepTogether() : Boolean.FALSE ));
		lSettings.put( "imask", ((aMergeSettings != null) && (aMergeSettings.getIMask() != null)) ? aMergeSettings.getIMask() : "N" );
		// Non-positive border or resolution values load as the class minimums; e.g. a stored
		// border of 0.0 becomes 1.0 and a resolution of 0.0 becomes 100.0.
		lSettings.put( "imaskBorder", ((aMergeSettings != null) && (aMergeSettings.getIMaskBorder() > 0.0)) ? aMergeSettings.getIMaskBorder() : sMinimumIMaskBorder ); // minimum margin = 1mm
		lSettings.put( "imaskResolution", ((aMergeSettings != null) && (aMergeSettings.getIMaskResolution() > 0.0)) ? aMergeSettings.getIMaskResolution() : sMinimumIMaskResolution ); // minimum resolution = 100ppi
		lSettings.put( "imaskOutputTiff", (aMergeSettings != null) ? (Boolean)aMergeSettings.getIMaskTiffOutput() : Boolean.FALSE );
		lSettings.put( "imaskMirrored", (aMergeSettings != null) ? (Boolean)aMergeSettings.getIMaskMirrored() : Boolean.FALSE );
		lSettings.put( "imaskApplyToWhite", (aMergeSettings != null) ? (Boolean)aMergeSettings.getIMaskApplyToWhite() : Boolean.FALSE);
		lSettings.put( "imaskNegative", (aMergeSettings != null) ? (Boolean)aMergeSettings.getIMaskNegative() : Boolean.FALSE);
		// An empty compression string falls back to LZW.
		lSettings.put( "imaskCompression", (aMergeSettings != null && (!aMergeSettings.getIMaskCompression().isEmpty())) ? aMergeSettings.getIMaskCompression() : "LZW");
		return lSettings;
	}

	/**
	 * Built once and then returned from iDevices on every later call, so devices added on the
	 * server while the dialog is open are not seen.
	 */
	private Vector<DEV_TDevice> getDevices() throws Exception
	{
		if (iDevices == null)
		{
			DEV_TProxy lProxy = getDevicesProxy( iProxyProvider );
			// If the CDI list is null the TIFF list is used as it is; otherwise TIFF devices are
			// appended to the CDI vector.
			iDevices = lProxy.listDevices( "CDI", true );
			Vector<DEV_TDevice> lTIFFDevices = lProxy.listDevices("TIFF", true);
			if (iDevices == null)
			{
				iDevices = lTIFFDevices;
			}
			else 
			{
				if (lTIFFDevices != null)
				{
					iDevices.addAll(lTIFFDevices);
				}
			}
		}
		// The same vector comes back on every call; SizeEditDialog sorts it in place, so its order
		// can change after a size dialog opens.
		return iDevices;
	}

	private static DEV_TProxy getDevicesProxy(PL_TProxyProvider aProxyProvider) throws Exception
	{
		return aProxyProvider.getResource(DEV_TProxy.class);
	}

	/**
	 * A null device, missing properties, or any State other than ONLINE all count as offline.
	 */
	private static boolean isDeviceOnline(DEV_TDevice aDevice)
	{
		return ((aDevice != null) &&
				(aDevice.getPropertiesEx() != null) &&
				"ONLINE".equals(aDevice.getPropertiesEx().get("State")));
	}

	/**
	 * Name row at the top of the dialog; its text is what yes() saves, or the plate type when left
	 * empty.
	 */
	private class NamePanel
	extends JPanel
	{
		private BG_TTextField iName;

		public NamePanel()
		{
			build();
		}

		public void update()
		{
			// Only an edited queue shows its name, and the field is then disabled so it cannot
			// change; new and duplicated queues start empty with the plate type as placeholder.
			if ((iQueue != null) && ! iDuplicate)
			{
				iName.setText( iQueue.getName() );
			}
			if ((iQueue != null) && !iDuplicate)
			{
				iName.setEnabled(false);
			}
		}

		public String getQueueName()
		{
			return iName.getText();
		}

		private void build()
		{
			JPanel lNamePanel = new JPanel( new GridBagLayout() );

			iName = new BG_TTextField( 20 );

			// Label cell: aligned to the line end with a 5 pixel top gap.
			GridBagConstraints lUgly = new GridBagConstraints();
			lUgly.anchor = GridBagConstraints.LINE_END;
			lUgly.insets.top = 5;

			// Field cell: ends the row and stretches horizontally to take the spare width.
			GridBagConstraints lCon = new GridBagConstraints();
			lCon.anchor = GridBagConstraints.LINE_START;
			lCon.gridwidth = GridBagConstraints.REMAINDER;
			lCon.insets.top = 5;
			lCon.insets.left = 5;
			lCon.weightx = 1;
			lCon.fill = GridBagConstraints.HORIZONTAL;

			lNamePanel.add( new JLabel( Loc.translate( "mergequeues.label.NAME" ) ), lUgly );
			lNamePanel.add( iName, lCon );
			lNamePanel.setBorder( new EmptyBorder( 0, 24, 0, 23 ) );

			setOpaque( false );
			setBorder( BorderFactory.createEmptyBorder() );
			setLayout( new BorderLayout() );
			add( lNamePanel, BorderLayout.CENTER );
		}
	}

	/**
	 * Table model whose single column returns the whole size wrapper for any column index, so each
	 * view column's renderer, formatter and comparator works on the wrapper itself. It keeps the
	 * vector it is given rather than a copy, so changes through it alter that vector.
	 */
	private class SizesTableModel
	extends AbstractTableModel
	{
		private Vector< MQ_TMQSizeWrapper > mSizeWrappers;

		public SizesTableModel()
		{
			this(new Vector<MQ_TMQSizeWrapper>());
		}

		public SizesTableModel(Vector< MQ_TMQSizeWrapper > aSizes)
		{
			mSizeWrappers = aSizes;
		}

		@Override
		public int getRowCount()
		{
			return mSizeWrappers.size();
		}

		@Override
		public int getColumnCount()
		{
			return 1;
		}

		@Override
		public Object getValueAt(int aRowIndex, int aColumnIndex)
		{
			// The column index is ignored; the view decides what to show from the wrapper.
			return mSizeWrappers.get(aRowIndex);
		}

		public void setSizeWrappers(Vector< MQ_TMQSizeWrapper > aWrappers)
		{
			// Replaces the reference and tells the table that every row changed.
			mSizeWrappers = aWrappers;
			fireTableDataChanged();
		}

		public Vector< MQ_TMQSizeWrapper > getSizeWrappers()
		{
			return mSizeWrappers;
		}

		/**
		 * Callers removing several rows must go from the highest index down, as
		 * RemoveSizeActionHandler does, or later indexes shift.
		 */
		public void removeSizeWrapperAt(int aIndex)
		{
			mSizeWrappers.remove(aIndex);
			fireTableRowsDeleted(aIndex, aIndex);
		}

		public void updateSizeWrapper(int aIndex, MQ_TMQSizeWrapper aWrapper)
		{
			mSizeWrappers.set( aIndex, aWrapper );
			fireTableRowsUpdated( aIndex, aIndex );
		}

		public void addSizeWrapper(MQ_TMQSizeWrapper aWrapper)
		{
			mSizeWrappers.add( aWrapper );
			// An added row is always last in model order; the view may show it elsewhere when
			// sorted.
			int lIndex = mSizeWrappers.size() - 1;
			fireTableRowsInserted( lIndex, lIndex );
		}
	}

	/**
	 * Plate type, size table and output workflow section of the dialog. It keeps the size rows in
	 * iSizesTableModel and warns, through icons and tooltips, about chosen devices that lack the
	 * plate type or have an unsupported drum, using the per-dialog device and plate-type caches.
	 */
	private class OptionsPanel
	extends BG_TPageBox
	{
		private SizesTableModel iSizesTableModel;

		private BG_TTextField iPlateType;
		private JButton iPlateTypeSelectButton;

		private BG_TListTable< MQ_TMQSizeWrapper > iSizesTable;
		private BG_TAddRemovePane iAddRemovePane;

		private JLabel iOutputTicketLabel;
		private BG_TTextField iOutputTicket;

		/**
		 * Plate type names per device id, filled on demand by getPlateTypeNames; the empty id
		 * holds the union over all devices.
		 */
		private Hashtable< String, Set< String > > iDeviceToPlateTypeNames;

		public OptionsPanel()
		{
			setOpaque( false );
			iDeviceToPlateTypeNames = new Hashtable<String, Set<String>>();

			iPlateType = new BG_TTextField(20);
			iPlateType.setEditable( false );
			iPlateTypeSelectButton = new JButton( Loc.translate( "applications.caption.SELECT" ) );

			iPlateTypeSelectButton.setUI( new BG_TTextFieldButtonUI() );
			iPlateTypeSelectButton.addActionListener( new SelectPlateTypeActionHandler() );

			BG_TTextFieldPane lPlateType = new BG_TTextFieldPane(iPlateType);
			// The select button is attached only for new or duplicated queues, and the field is
			// not editable by typing, so an edited queue's plate type cannot change.
			if ((iQueue == null) || iDuplicate)
			{
				lPlateType.addButton( iPlateTypeSelectButton );
			}

			iSizesTableModel = new SizesTableModel();
			// Delete is mapped to RemoveSizeAction, which presses the Remove button, so the key
			// obeys the same enabled state as the button.
			iSizesTable = new BG_TListTable<MQ_TMQSizeWrapper>( iSizesTableModel );
			iSizesTable.putClientProperty( "paintInactiveSelectionBackground", Boolean.TRUE );
			iSizesTable.setVisibleRowCount( 15 );
			// The view shows four columns over the one-column model, each fed the whole wrapper.
			iSizesTable.setColumnCount( 4 );
			iSizesTable.getActionMap().put( "removeSizes", new RemoveSizeAction());
			iSizesTable.getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0), "removeSizes" );

			TableColumn lACol =  iSizesTable.getColumnModel().getColumn( 0 );
			lACol.setHeaderValue( Loc.translate( "mergequeues.header.ACTIVE" ) );
			lACol.setCellRenderer( new BG_TCheckBoxTableCellRenderer( new ActiveConverter() ) );
			lACol.setCellEditor( new BG_TCheckBoxCellEditor( new ActiveConverter() ) );

			TableColumn lDCol =  iSizesTable.getColumnModel().getColumn( 1 );
			lDCol.setHeaderValue( Loc.translate( "mergequeues.header.DEVICE" ) );
			lDCol.setCellRenderer( new DeviceRenderer(new DeviceFormatter(), new DeviceIconProvider()));

			TableColumn lDrumCol =  iSizesTable.getColumnModel().getColumn( 2 );
			lDrumCol.setHeaderValue( Loc.translate( "mergequeues.header.DRUM" ) );
			lDrumCol.setCellRenderer( new BG_TTextTableRenderer<MQ_TMQSizeWrapper>( new DrumNameFormatter() ) );

			TableColumn lCol =  iSizesTable.getColumnModel().getColumn( 3 );
			lCol.setHeaderValue( Loc.translate( "mergequeues.header.SIZE" ) );
			lCol.setCellRenderer( new BG_TTextTableRenderer<MQ_TMQSizeWrapper>( new SizeFormatter() ) );

			// The Active column is locked to the width of its content so it never stretches.
			int lWidth = BG_TSwingUtilities.getPreferredColumnWidth( iSizesTable, 0 );
			lACol.setMinWidth( lWidth );
			lACol.setPreferredWidth( lWidth );
			lACol.setMaxWidth( lWidth );

			// Columns sort by the same text their renderers show, and the Active column sorts
			// inactive rows before active ones.
			iSizesTable.setComparator( 0, new ActiveComparator() );
			iSizesTable.setComparator( 1, new BG_TTextComparator<MQ_TMQSizeWrapper>( new DeviceFormatter() ) );
			iSizesTable.setComparator( 2, new BG_TTextComparator<MQ_TMQSizeWrapper>( new DrumNameFormatter() ) );
			iSizesTable.setComparator( 3, new BG_TTextComparator<MQ_TMQSizeWrapper>( new SizeFormatter(), BG_TStringComparator.NATURAL_ORDER ) );
			iSizesTable.selectColumnHeader( 1 );

			BG_TScrollPane lPane = new BG_TScrollPane( iSizesTable );
			iAddRemovePane = new BG_TAddRemovePane( lPane );
			iAddRemovePane.getAddButton().setVisible( true );
			iAddRemovePane.getRemoveButton().setVisible( true );
			iAddRemovePane.getEditButton().setVisible( true );
			iAddRemovePane.addActionButton( new BG_TButton( new NestingSettingsAction() ) );

			BG_TTitledContainer lSizesPanel = new BG_TTitledContainer( Loc.translate( "mergequeues.title.MERGE_FOR" ), iAddRemovePane );

			iOutputTicketLabel = new JLabel( Loc.translate("mergequeues.label.WORKFLOW"));
			iOutputTicketLabel.setIconTextGap(6);
			
			iOutputTicket = new BG_TTextField();
			iOutputTicket.setEditable( false );
			JButton lOutputTicketSelectButton = new JButton( Loc.translate( "applications.caption.SELECT" ) );
			lOutputTicketSelectButton.setUI( new BG_TTextFieldButtonUI() );
			lOutputTicketSelectButton.addActionListener(new OutputTicketActionHandler());
			BG_TTextFieldPane lOutputTicket = new BG_TTextFieldPane(iOutputTicket);
			lOutputTicket.addButton(lOutputTicketSelectButton);

			setBorder( BG_TBorderFactory.createDefaultTitledBorder( null ) );

			BG_TParameterGroup lHorizontalGroup = new BG_TParameterGroup( true );

			BG_TParameterGroup lOutputTicketHorizontalGroup = new BG_TParameterGroup( true );
			
			add( new BG_TParameterContainer( lHorizontalGroup, lPlateType, new JLabel( Loc.translate( "mergequeues.label.PLATE_TYPE" ) ), 1 ) );
			add( Box.createVerticalStrut(9));
			add( lSizesPanel );
			add( BG_TParameterSeparator.createGradientSeparator() );
			add( new BG_TParameterContainer( lOutputTicketHorizontalGroup, lOutputTicket, iOutputTicketLabel, 1));

			// Remove and Edit start disabled until a row is selected.
			updateEnabledState();

			iSizesTable.addMouseListener( new ListDoubleClickHandler() );
			iSizesTable.getSelectionModel().addListSelectionListener( new ListSelectionHandler() );
			iAddRemovePane.getAddButton().addActionListener( new AddSizeActionHandler() );
			iAddRemovePane.getEditButton().addActionListener( new EditSizeActionHandler() );
			iAddRemovePane.getRemoveButton().addActionListener( new RemoveSizeActionHandler() );
			// Every change to the plate type, including the setText in update(), refreshes the
			// name placeholder.
			iPlateType.getDocument().addDocumentListener(new PlateTypeDocumentHandler());
		}
		
		/**
		 * Loads the queue into the panel: plate type, a table of cloned sizes, and the output
		 * ticket with a warning when its ticket cannot be found.
		 */
		public void update()
		{
			if (iQueue != null)
			{
				if (iQueue.getQueueWrapper() != null)
				{
					iPlateType.setText(iQueue.getQueueWrapper().getPlateType());
				}
			}
			
			// Edited queues keep their plate type fixed; duplicates can pick a new one.
			if ((iQueue != null) && !iDuplicate)
			{
				iPlateType.setEnabled( false );
				iPlateTypeSelectButton.setEnabled( false );
			}
			
			Vector< MQ_TMQSizeWrapper > lWrappers = new Vector<MQ_TMQSizeWrapper>();
			if ((iQueue != null) && (iQueue.getSizeWrappers() != null))
			{
				// Rows are clones, so table edits leave iQueue's wrappers alone until yes() saves;
				// duplicates drop their ids so the server treats them as new. A wrapper whose
				// clone fails is left out of the table.
				for (MQ_TMQSizeWrapper lOriginalWrapper : iQueue.getSizeWrappers())
				{
					try
					{
						MQ_TMQSizeWrapper lWap = (MQ_TMQSizeWrapper) lOriginalWrapper.clone();
						lWrappers.add( lWap );
						if (iDuplicate)
						{
							lWap.setId(null);
						}
					} 
					catch (CloneNotSupportedException e)
					{
						e.printStackTrace();
					}
				}
			}
			else
			{
				// A new queue starts with one enabled size row in its default state.
				MQ_TMQSizeWrapper lDefSize = new MQ_TMQSizeWrapper();
				lDefSize.setEnabled(true);
				lWrappers.add(lDefSize);
			}
			
			iSizesTableModel.setSizeWrappers( lWrappers );
			
			if ((iQueue != null) && (iQueue.getQueueWrapper() != null))
			{
				MQ_TMQWrapper lWrapper = iQueue.getQueueWrapper();
				iOutputTicket.setText(lWrapper.getOutputTicket() );
				
				try
				{
					// The stored ticket name is expanded to a full ticket path and looked up; no
					// ticket proxy means the label gets a warning icon and tooltip.
					String lWFPath = TGFS_TTicket.MakeFullTicketName(null, "swft", lWrapper.getOutputTicket() );
					TGFS_ITicketProxy lJF = TGFS_TTicketMonitor.getRegisteredInstance(iProxyProvider).getTicketProxy(lWFPath);
					if (lJF == null)
					{
						// The ticket doesn't exist
						iOutputTicketLabel.setIcon(BG_TImageIcon.LoadImageFor("rule-warning"));
						iOutputTicketLabel.setToolTipText(Loc.translate("mergequeues.tooltip.WORKFLOW_NOT_AVAILABLE"));
					}
					else
					{
						iOutputTicketLabel.setIcon(null);
						iOutputTicketLabel.setToolTipText(null);
					}
				} 
				catch (Exception e)
				{
					// A lookup failure clears the warning rather than showing it.
					e.printStackTrace();
					iOutputTicketLabel.setIcon(null);
					iOutputTicketLabel.setToolTipText(null);
				}
			}
			else
			{
				// Clear the field
				iOutputTicket.setText(null);
				iOutputTicketLabel.setIcon(null);
				iOutputTicketLabel.setToolTipText(null);
			}
		}

		public String getOutputTicket()
		{
			return iOutputTicket.getText();
		}
		
		public String getPlateType()
		{
			return iPlateType.getText();
		}

		private Vector< MQ_TMQSizeWrapper > getSizeWrappers()
		{
			return iSizesTableModel.getSizeWrappers();
		}

		/**
		 * Remove and Edit are enabled when any row is selected and disabled otherwise.
		 */
		private void updateEnabledState()
		{
			int lIndex = iSizesTable.getSelectedRow();
			iAddRemovePane.getRemoveButton().setEnabled( lIndex != -1 );
			iAddRemovePane.getEditButton().setEnabled( lIndex != -1 );
		}
		
		/**
		 * Computed once per id and cached, empty results included. The empty id means all devices
		 * and is built by recursing per device, skipping devices whose listing throws. An unknown
		 * or offline device gives an empty set, which stays cached for the dialog's life.
		 */
		private Set< String > getPlateTypeNames(String aDeviceId) throws Exception
		{
			Set< String > lPlateTypeNames = iDeviceToPlateTypeNames.get( aDeviceId );
			if (lPlateTypeNames == null)
			{
				lPlateTypeNames = new HashSet<String>();
				if ("".equals(aDeviceId))
				{
					// Automatic device: collect the plate types of all devices
					for (DEV_TDevice lDevice : getDevices())
					{
						try
						{
							lPlateTypeNames.addAll(getPlateTypeNames(lDevice.getId()));
						}
						catch (Exception e)
						{
							// Skip devices whose plate types cannot be listed
							e.printStackTrace();
						}
					}
				}
				else
				{
					DEV_TDevice lDevice = getDevice(aDeviceId);
					if (isDeviceOnline(lDevice))
					{
						// The raw result is cast to a vector of string maps; entries without a
						// NAME key are skipped.
						Vector< Hashtable< String, String > > lPlateTypes = (Vector< Hashtable< String, String > >) (Vector) getDevicesProxy( iProxyProvider ).listPlateTypesCDI( lDevice.getId2() );
						for (Hashtable< String, String > lInfo : lPlateTypes)
						{
							String lName = lInfo.get( "NAME" );
							if (lName != null)
							{
								lPlateTypeNames.add( lName );
							}
						}
					}
				}
				iDeviceToPlateTypeNames.put( aDeviceId, lPlateTypeNames );
			}
			return lPlateTypeNames;
		}
		
		/**
		 * Linear search by id over the cached device list; returns null when no device matches.
		 */
		private DEV_TDevice getDevice(String aId) throws Exception
		{
			for (DEV_TDevice lDevice : getDevices())
			{
				if (aId.equals(lDevice.getId()))
				{
					return lDevice;
				}
			}
			return null;
		}

		/**
		 * Maps the Active checkbox to the wrapper's enabled flag; a null wrapper reads as active.
		 */
		private class ActiveConverter
		implements BG_IBooleanConverter< MQ_TMQSizeWrapper >
		{
			@Override
			public Boolean getBoolean(MQ_TMQSizeWrapper aOptions)
			{
				if (aOptions == null)
				{
					return Boolean.TRUE;
				}
				return aOptions.isEnabled();
			}

			@Override
			public void setBoolean(MQ_TMQSizeWrapper aOptions, Boolean aValue)
			{
				aOptions.setEnabled( aValue );
			}
		}

		/**
		 * Formats a size as width x height in the user's distance unit, with DIST_PREC as the
		 * maximum number of decimals.
		 */
		private class SizeFormatter
		implements BG_IFormatter< MQ_TMQSizeWrapper >
		{
			private BG_TMeasureFormatAdapter iDistanceFormat;

			public SizeFormatter()
			{
				String lMeasurementUnit = (String) PL_TPreferenceModel.getInstance().GetPreference( UserInfo.Who(), "DIST_UNIT" );
				int lPrecision = (Integer) PL_TPreferenceModel.getInstance().GetPreference( UserInfo.Who(), "DIST_PREC" );

				iDistanceFormat = new BG_TMeasureFormatAdapter( "mm", lMeasurementUnit );
				iDistanceFormat.setMinimumValue( 0.0 );
				iDistanceFormat.setMinimumFractionDigits( 0 );
				iDistanceFormat.setMaximumFractionDigits( lPrecision );
			}

			@Override
			public String getString(MQ_TMQSizeWrapper aOptions)
			{
				// A value of 0 or less shows a placeholder; e.g. width 320 with height -1, as
				// SizeEditDialog stores for an empty field, shows the formatted 320, then " x ",
				// then the drum-height placeholder.
				String lWidth = (aOptions.getWidth() <= 0.0) ? Loc.translate( "mergequeues.placeh.DRUM_LENGTH" ) : iDistanceFormat.format( aOptions.getWidth() );
				String lHeight = (aOptions.getHeight() <= 0.0) ? Loc.translate( "mergequeues.placeh.DRUM_HEIGHT" ) : iDistanceFormat.format( aOptions.getHeight() );
				return lWidth + " x " + lHeight;
			}
		}

		/**
		 * Boolean.compareTo orders false before true, so ascending order lists inactive rows
		 * first.
		 */
		private class ActiveComparator
		implements Comparator< MQ_TMQSizeWrapper >
		{
			private ActiveConverter mConverter;

			private ActiveComparator()
			{
				mConverter = new ActiveConverter();
			}

			@Override
			public int compare(MQ_TMQSizeWrapper aFirst, MQ_TMQSizeWrapper aSecond)
			{
				Boolean lFirst = mConverter.getBoolean( aFirst );
				Boolean lSecond = mConverter.getBoolean( aSecond );

				return lFirst.compareTo( lSecond );
			}
		}

		/**
		 * Shows the device name for the row's id, the automatic placeholder for an empty or null
		 * id, and the raw id when the device is unknown or the lookup throws.
		 */
		private class DeviceFormatter
		implements BG_IFormatter< MQ_TMQSizeWrapper >
		{
			public String getString(MQ_TMQSizeWrapper aSizeWrapper)
			{
				String lDeviceId = aSizeWrapper.getCDI();
				if ((lDeviceId == null) || lDeviceId.isEmpty())
				{
					return Loc.translate( "mergequeues.placeholdertext.AUTOMATIC" );
				}
				else
				{
					try
					{
						DEV_TDevice lDevice = getDevice(lDeviceId);
						return (lDevice == null) ? lDeviceId : lDevice.getName();
					}
					catch (Exception e)
					{
						e.printStackTrace();
						return lDeviceId;
					}
				}
			}
		}

		/**
		 * Returns a warning icon for a row whose chosen device is online and either has an
		 * unsupported current drum, checked only when the row names no drum, or does not list the
		 * panel's plate type. Automatic rows, offline devices and lookup failures get no icon.
		 */
		private class DeviceIconProvider
		implements BG_IIconProvider<MQ_TMQSizeWrapper>
		{
			public Icon getPrototypeIcon()
			{
				return null;
			}

			public Icon getIcon(MQ_TMQSizeWrapper aSizeWrapper)
			{
				String lCDI = aSizeWrapper.getCDI();
				if ((lCDI == null) || lCDI.isEmpty())
				{
					return null;
				}

				String lDrum = aSizeWrapper.getDrum();

				try
				{
					DEV_TDevice lDevice = getDevice(lCDI);
					if (! isDeviceOnline(lDevice))
					{
						return null;
					}

					if (lDrum == null || lDrum.isEmpty())
					{
						// The drum provider gets the current device list before each lookup,
						// because it searches only the list it was last given.
						iDrumInfoProvider.setDevices(getDevices());
						Hashtable<String, String> lFetchedDrum = iDrumInfoProvider.getDrum(lCDI);
						if (lFetchedDrum != null)
						{
							if (DrumInfoProvider.isUnsupportedDrum( lFetchedDrum ))
							{
								return BG_TImageIcon.LoadImageFor( "rule-warning-list" );
							}
						}
					}

					Set<String> lPlateTypeNames = getPlateTypeNames( lCDI );
					if (! lPlateTypeNames.contains( iPlateType.getText() ))
					{
						return BG_TImageIcon.LoadImageFor( "rule-warning-list" );
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				return null;
			}
		}

		/**
		 * Adds a tooltip for online devices that lack the plate type or, when the row names no
		 * drum, whose current drum is unsupported. The drum message is set last, so it replaces
		 * the plate type message when both apply.
		 */
		private class DeviceRenderer
		extends BG_TTextTableRenderer< MQ_TMQSizeWrapper >
		{
			public DeviceRenderer(BG_IFormatter<? super MQ_TMQSizeWrapper> aFormatter, BG_IIconProvider<? super MQ_TMQSizeWrapper> aIconProvider)
			{
				// Raw casts adapt the wildcard-typed arguments to the superclass constructor's
				// parameter types.
				super((BG_IFormatter) aFormatter, (BG_IIconProvider) aIconProvider);
			}

			@Override
			public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aSelected, boolean aHasFocus, int aRow, int aColumn)
			{
				Component lComp = super.getTableCellRendererComponent(aTable, aValue, aSelected, aHasFocus, aRow, aColumn);
				// Values that are not size wrappers, and components that cannot hold a tooltip,
				// are returned as rendered.
				if ((! (aValue instanceof MQ_TMQSizeWrapper)) || (! (lComp instanceof JComponent)))
				{
					return lComp;
				}

				MQ_TMQSizeWrapper lWrap = (MQ_TMQSizeWrapper) aValue;
				JComponent lComponent = (JComponent) lComp;
				String lCDI = lWrap.getCDI();
				if ((lCDI == null) || lCDI.isEmpty())
				{
					return lComp; // Only need to show tooltip for specifically selected devices
				}

				String lDrum = lWrap.getDrum();
				
				try
				{
					DEV_TDevice lDevice = getDevice(lCDI);
					if (! isDeviceOnline(lDevice))
					{
						return lComp;
					}

					Set< String > lPlateTypeNames = getPlateTypeNames(lWrap.getCDI());
					if (! lPlateTypeNames.contains( iPlateType.getText() ))
					{
						lComponent.setToolTipText( Loc.translate( "mergequeues.warn.PLATE_TYPE_UNAVAILABLE", lDevice.getName()) );
					}

					if (lDrum == null || lDrum.isEmpty())
					{
						iDrumInfoProvider.setDevices(getDevices());
						Hashtable<String, String> lFetchedDrum = iDrumInfoProvider.getDrum(lCDI);
						if (lFetchedDrum != null)
						{
							if (DrumInfoProvider.isUnsupportedDrum( lFetchedDrum ))
							{
								lComponent.setToolTipText( Loc.translate( "mergequeues.warn.SLEEVE_DRUM_NOT_SUPPORTED", lDevice.getName()) );
							}
						}
					}

					return lComp;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				return lComp;
			}
		}

		/**
		 * An empty or null drum shows the from-device placeholder instead of a name.
		 */
		private class DrumNameFormatter
		implements BG_IFormatter< MQ_TMQSizeWrapper >
		{
			public String getString(MQ_TMQSizeWrapper aSizeWrapper)
			{
				String lDrum = aSizeWrapper.getDrum();
				if ((lDrum == null) || lDrum.isEmpty())
				{
					return Loc.translate( "mergequeues.placeholdertext.FROM_DEVICE" );
				}
				return lDrum;
			}
		}

		/**
		 * Opens SizeEditDialog for a new size and appends the result, then selects the new row.
		 */
		private class AddSizeActionHandler
		implements ActionListener
		{
			@Override
			public void actionPerformed(ActionEvent aEvent)
			{
				Window lParent = SwingUtilities.getWindowAncestor( OptionsPanel.this );
				Vector< DEV_TDevice > lDevices;
				try
				{
					// A device listing failure still opens the size dialog, with an empty list so
					// only the automatic choice is offered.
					lDevices = getDevices();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					lDevices = new Vector<DEV_TDevice>();
				}
				iDrumInfoProvider.setDevices(lDevices);
				// A null wrapper makes SizeEditDialog create a new enabled one; a null result
				// means the user cancelled.
				MQ_TMQSizeWrapper lSize = SizeEditDialog.editSize( lParent, null, iSizesTableModel, lDevices, iDrumInfoProvider );
				if (lSize != null)
				{
					iSizesTableModel.addSizeWrapper( lSize );
					// The new row is last in the model; converting to a view index finds it under
					// the current sort, and it is selected and scrolled into view only when the
					// view shows it.
					int lSelectRow = iSizesTableModel.getRowCount() - 1;
					lSelectRow = iSizesTable.convertToView( lSelectRow );
					if (lSelectRow >= 0)
					{
						iSizesTable.getSelectionModel().setSelectionInterval( lSelectRow, lSelectRow );
						iSizesTable.ensureRowIsVisible( lSelectRow );
					}
				}
			}
		}

		/**
		 * Removes every selected row, working in model indexes so sorting does not matter.
		 */
		private class RemoveSizeActionHandler
		implements ActionListener
		{
			@Override
			public void actionPerformed(ActionEvent aEvent)
			{
				int[] lSelectedRows = iSizesTable.getSelectedRows();
				if (lSelectedRows.length == 0)
				{
					return;
				}

				// Rows are converted and sorted, then removed from the highest down; e.g. selected
				// model rows 4 and 1 become 1, 4 and are removed as 4 then 1, so index 1 still
				// names the right row.
				int[] lSelectedModelRows = new int[lSelectedRows.length];
				for (int i = 0; i < lSelectedRows.length; i++)
				{
					lSelectedModelRows[i] = iSizesTable.convertToModel( lSelectedRows[i] );
				}
				Arrays.sort( lSelectedModelRows );

				for (int i = lSelectedModelRows.length - 1; i >= 0; i--)
				{
					iSizesTableModel.removeSizeWrapperAt( lSelectedModelRows[i] );
				}
			}
		}

		/**
		 * Opens SizeEditDialog for the selected row and replaces that row with the result.
		 */
		private class EditSizeActionHandler
		implements ActionListener
		{
			@Override
			public void actionPerformed(ActionEvent aEvent)
			{
				int lSelectedRow = iSizesTable.getSelectedRow();
				if (lSelectedRow < 0)
				{
					return;
				}

				// The model index is computed up front because the view may be sorted differently
				// from the model.
				int lSelectedModelRow = iSizesTable.convertToModel(lSelectedRow);

				MQ_TMQSizeWrapper lSize = (MQ_TMQSizeWrapper) iSizesTable.getModel().getValueAt(lSelectedRow, 0);

				Window lParent = SwingUtilities.getWindowAncestor( OptionsPanel.this );
				Vector< DEV_TDevice > lDevices;
				try
				{
					lDevices = getDevices();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					lDevices = new Vector<DEV_TDevice>();
				}
				iDrumInfoProvider.setDevices(lDevices);
				// The dialog edits a clone, so Cancel leaves the row's wrapper untouched and Save
				// replaces it at the model index.
				MQ_TMQSizeWrapper lNewSize = SizeEditDialog.editSize( lParent, lSize, iSizesTableModel, lDevices, iDrumInfoProvider );
				if (lNewSize != null)
				{
					iSizesTableModel.updateSizeWrapper( lSelectedModelRow, lNewSize );
				}
			}
		}

		/**
		 * Keeps Remove and Edit in step with the selection.
		 */
		private class ListSelectionHandler
		implements ListSelectionListener
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				updateEnabledState();
			}
		}

		/**
		 * A left double click presses Edit, which only acts when a row is selected.
		 */
		private class ListDoubleClickHandler
		extends MouseAdapter
		{
			public void mouseClicked(MouseEvent aEvent)
			{
				if (aEvent.getButton() != MouseEvent.BUTTON1)
				{
					return;
				}
				if (aEvent.getClickCount() != 2)
				{
					return;
				}

				if (iAddRemovePane.getEditButton().isEnabled())
				{
					iAddRemovePane.getEditButton().doClick();
				}
			}
		}

		/**
		 * Bound to the Delete key; pressing the button keeps keyboard and mouse removal on one
		 * path.
		 */
		private class RemoveSizeAction
		extends AbstractAction
		{
			public void actionPerformed(ActionEvent aEvent)
			{
				if (iAddRemovePane.getRemoveButton().isVisible() && iAddRemovePane.getRemoveButton().isEnabled())
				{
					iAddRemovePane.getRemoveButton().doClick();
				}
			}
		}

		/**
		 * Collects plate types from every device, sorts them and lets the user pick one for the
		 * plate type field.
		 */
		private class SelectPlateTypeActionHandler
		implements ActionListener
		{
			@Override
			public void actionPerformed(ActionEvent aEvent)
			{
				Component lSource = (Component) aEvent.getSource();
				Window lParent = SwingUtilities.getWindowAncestor( lSource );

				List< String > lAllPlateTypeNames = new ArrayList<String>();
				try
				{
					// The busy state is cleared in finally even if a device lookup throws.
					BGUtilities.setGlobalBusyOn( lSource );
					// The empty id gathers plate types across all devices; the list is sorted with
					// the default locale's collator, and a failure leaves it empty or partial
					// while the browser still opens.
					lAllPlateTypeNames.addAll(getPlateTypeNames(""));
					Collections.sort( lAllPlateTypeNames, Collator.getInstance() );
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					BGUtilities.setGlobalBusyOff( lSource );
				}

				BG_TStringBrowser lBrowser = new BG_TStringBrowser( lParent, Loc.translate( "mergequeues.title.SELECT_A_PLATE_TYPE" ), Loc.translate( "mergequeues.header.PLATE_TYPE" ), lAllPlateTypeNames.toArray(new String[ lAllPlateTypeNames.size() ]) );
				lBrowser.setTitle( Loc.translate( "applications.caption.SELECT" ) );
				lBrowser.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
				lBrowser.setVisible( true );
				String[] lSelection = lBrowser.getStrings();
				// Only a single chosen name is applied; closing the browser without one keeps the
				// current plate type.
				if ((lSelection != null) && (lSelection.length == 1))
				{
					iPlateType.setText(lSelection[0]);
				}
			}
		}
		
		/**
		 * Lets the user pick an output workflow ticket and stores the ticket's name in the field.
		 */
		private class OutputTicketActionHandler
		implements ActionListener
		{
			@Override
			public void actionPerformed(ActionEvent aEvent)
			{
				// One-entry list of ticket kinds handed to the picker; the same kind string is
				// used in update() to expand the stored ticket name.
				Vector< String > jttv = new Vector<String>();
				jttv.add("swft");
				
				Object[] lJobRef = null;
				if (iJobContext != null)
				{
					// Slots filled are 0 name, 1 url, 2 type marker and 3 JID; slot 4 stays null.
					lJobRef = new Object[5];
					lJobRef[0] = iJobContext.GetWrapper().getName();
					lJobRef[2] = BG_TJFRef.sTypeJF;
					lJobRef[3] = iJobContext.GetWrapper().getJID();
					lJobRef[1] = iJobContext.GetWrapper().getUrl();
				}
				BG_TJFRef lJobReference = new BG_TJFRef(lJobRef);
				String lTicket = TGFS_TTicketPickDialog.PickTicket(PL_TMQQueueEditDialog.this, Loc.translate( "mergequeues.title.SELECT_WORKFLOW" ), lJobReference, null, jttv, true, false, false, false);
				if (lTicket != null)
				{
					// The picked ticket is resolved through the ticket monitor; if that gives a
					// proxy, its name goes into the field and any warning from update() is
					// cleared, otherwise the field is left unchanged.
					TGFS_ITicketProxy lJF = TGFS_TTicketMonitor.getRegisteredInstance(iProxyProvider).getTicketProxy(lTicket);
					if (lJF != null)
					{
						iOutputTicket.setText(lJF.getName());
						iOutputTicketLabel.setIcon(null);
						iOutputTicketLabel.setToolTipText(null);
					}
				}
			}
		}
		
		/**
		 * Keeps the name field's placeholder equal to the plate type, because yes() uses the plate
		 * type as the name when the name is empty.
		 */
		private class PlateTypeDocumentHandler
		implements DocumentListener
		{
			@Override
			public void insertUpdate(DocumentEvent aEvent)
			{
				update( aEvent );
			}
			
			@Override
			public void removeUpdate(DocumentEvent aEvent)
			{
				update( aEvent );
			}
			
			@Override
			public void changedUpdate(DocumentEvent aEvent)
			{
				update( aEvent );
			}
			
			private void update(DocumentEvent aEvent)
			{
				iNamePanel.iName.setPlaceholderText( iPlateType.getText() );
			}
		}
	}

	/**
	 * Tabbed editor for one copy of the merge settings: setMergeSettings loads a settings table
	 * into the fields, and the getters turn field states back into stored values. Licence flags
	 * decide which fields are shown or enabled and can force some loaded values back to their off
	 * state.
	 */
	private class NestingPanel
	extends JPanel
	{
		/**
		 * Each choices vector lists stored codes in the same order as the labels added to its
		 * combo box in build(), so a combo index maps to a code by position.
		 */
		private Vector< String > iRotationChoices;
		private Vector< String > iAutoplaceModes;
		private Vector< String > iCutMarkModes;
		private Vector< String > iSolventSaverChoices;
		private Vector< String > iSolventSaverFillChoices;
		private Vector< String > iIMaskChoices;
		private Vector< String > iIMaskCompressionChoices;
		
		private BG_TComboBox< String > iRotation;
		private BG_TFormattedTextField iMinimumFill;
		private BG_TNumericTextField iDueDateAlarmHours;
		private BG_TNumericTextField iDueDateAlarmMinutes;
		private BG_TComboBox< String > iAutoPlaceMode;
		private BG_TNumericTextField iTimeout;
		private BG_TCheckBox iKeepTogether;
		private BG_TComboBox< String > iCutMarkMode;
		private BG_TFormattedTextField iImgFrameSize;
		private BG_TFormattedTextField iPidFrameSize;
		private BG_TCheckBox iPidClipTxt;
		private BG_TCheckBox iPidExtendImg;
		private BG_TComboBox< String > iSolventSaver;
		private BG_TFormattedTextField iSolventSaverMargin;
		private BG_TComboBox< String > iSolventSaverFill;
		private BG_TFormattedTextField iSolventSaverCellWidth;
		private BG_TFormattedTextField iSolventSaverCellHeight;
		private BG_TFormattedTextField iSolventSaverCellGap;
		private BG_TComboBox< String > iIMask;
		private BG_TFormattedTextField iIMaskBorder;
		private BG_TFormattedTextField iIMaskResolution;
		private BG_TCheckBox iIMaskTiffOutput;
		private BG_TCheckBox iIMaskMirrored;
		private BG_TCheckBox iIMaskApplyToWhite;
		private BG_TCheckBox iIMaskNegative;
		private BG_TComboBox< String > iIMaskCompression;
		
		private BG_TParameterContainer iSolventSaverContainer;
		private BG_TParameterContainer iSolSavMarginContainer;
		private BG_TParameterContainer iSolSavFillContainer;
		private BG_TParameterContainer iSolSavCellWidthContainer;
		private BG_TParameterContainer iSolSavCellHeightContainer;
		private BG_TParameterContainer iSolSavCellGapContainer;
		
		private BG_TParameterContainer iIMaskContainer;
		private BG_TParameterContainer iIMaskBorderContainer;
		private BG_TParameterContainer iIMaskResolutionContainer;
		private BG_TParameterContainer iIMaskCompressionContainer;

		/**
		 * The choice vectors must be filled before build(), since the listeners it attaches index
		 * into them.
		 */
		public NestingPanel()
		{
			iRotationChoices = new Vector<String>();
			iRotationChoices.add( "A90" );
			iRotationChoices.add( "N" );

			iAutoplaceModes = new Vector<String>();
			iAutoplaceModes.add( "1" ); // AutoplaceMode 1 = Area optimized
			iAutoplaceModes.add( "3" ); // AutoplaceMode 3 = Area optimized with nesting
			iAutoplaceModes.add( "2" ); // AutoplaceMode 2 = Cut optimized
			
			iCutMarkModes = new Vector<String>();
			iCutMarkModes.add( "" );  // None
			iCutMarkModes.add( "0" ); // Cutting marks
			iCutMarkModes.add( "1" ); // Solid cutting lines
			iCutMarkModes.add( "2" ); // Dotted cutting lines

			iSolventSaverChoices = new Vector<String>();
			iSolventSaverChoices.add( "N" );
			iSolventSaverChoices.add( "A" );

			iSolventSaverFillChoices = new Vector<String>();
			iSolventSaverFillChoices.add( "S" );
			iSolventSaverFillChoices.add( "G" );
			
			iIMaskChoices = new Vector<String>();
			iIMaskChoices.add("N");
			iIMaskChoices.add("Y");
			
			iIMaskCompressionChoices = new Vector<String>();
			iIMaskCompressionChoices.add("NONE");
			iIMaskCompressionChoices.add("PACKBITS");
			iIMaskCompressionChoices.add("LZW");
			iIMaskCompressionChoices.add("DEFLATE");
			iIMaskCompressionChoices.add("G4");
			iIMaskCompressionChoices.add("G3");

			build();
		}

		/**
		 * Loads every setting into its field, then applies the cut mark minimum and the enabled
		 * states, which depend on the loaded values.
		 */
		public void setMergeSettings(Hashtable< String, Object > aSettings)
		{
			// Stored codes become combo indexes through their position in the choices vectors.
			iRotation.setSelectedIndex( iRotationChoices.indexOf( aSettings.get( "rotation" ) ) );
			iMinimumFill.setValue( aSettings.get( "minFill" ) );
			// Without the nesting flag a stored mode 3 loads as mode 1.
			if (aSettings.get( "autoplaceMode" ).equals("3") && (! hasAreaOptimizedWithNestingLicense()))
			{
				iAutoPlaceMode.setSelectedIndex( iAutoplaceModes.indexOf("1"));
			}
			else
			{
				iAutoPlaceMode.setSelectedIndex( iAutoplaceModes.indexOf( aSettings.get( "autoplaceMode" ) ) );
			}
			iTimeout.setValue( aSettings.get( "timeout" ) );
			iKeepTogether.setSelected( (Boolean) aSettings.get("keepTogether") );
			iCutMarkMode.setSelectedIndex( iCutMarkModes.indexOf( aSettings.get( "cutMarkMode" ) ) );
			// Only the top frame value is loaded; the one field stands for every side, and all
			// four frame getters read it back.
			iImgFrameSize.setValue( aSettings.get( "imgFrameTop" ) );
			iPidFrameSize.setValue( aSettings.get( "pidFrame" ) );
			iPidClipTxt.setSelected( (Boolean) aSettings.get( "pidClipTxt" ) );
			iPidExtendImg.setSelected( (Boolean) aSettings.get( "pidExtendImg" ) );
			// Without the solvent saver licence the combo is forced to N whatever was stored; the
			// i-mask combo below works the same way.
			if (hasSolventSaverLicense())
			{
				iSolventSaver.setSelectedIndex( iSolventSaverChoices.indexOf( aSettings.get( "solventSaver" ) ) );
			}
			else
			{
				iSolventSaver.setSelectedIndex( iSolventSaverChoices.indexOf( "N" ) );
			}
			iSolventSaverMargin.setValue( aSettings.get( "solventSaverMargin" ) );
			iSolventSaverFill.setSelectedIndex( iSolventSaverFillChoices.indexOf( aSettings.get( "solventSaverFill" ) ) );
			iSolventSaverCellWidth.setValue( aSettings.get( "solventSaverCellWidth" ) );
			iSolventSaverCellHeight.setValue( aSettings.get( "solventSaverCellHeight" ) );
			iSolventSaverCellGap.setValue( aSettings.get( "solventSaverCellGap" ) );
			iKeepTogether.setSelected( (Boolean) aSettings.get("keepTogether") );
			if (hasIMaskLicense())
			{
				iIMask.setSelectedIndex( iIMaskChoices.indexOf( aSettings.get( "imask" ) ) );
			}
			else
			{
				iIMask.setSelectedIndex( iIMaskChoices.indexOf( "N" ) );
			}
			iIMaskBorder.setValue( aSettings.get( "imaskBorder" ) );
			iIMaskResolution.setValue( aSettings.get( "imaskResolution" ) );
			iIMaskApplyToWhite.setSelected( (Boolean) aSettings.get( "imaskApplyToWhite" ) );
			iIMaskMirrored.setSelected( (Boolean) aSettings.get( "imaskMirrored" ) );
			iIMaskNegative.setSelected( (Boolean) aSettings.get( "imaskNegative" ) );
			iIMaskTiffOutput.setSelected(  (Boolean) aSettings.get( "imaskOutputTiff" ) );
			iIMaskCompression.setSelectedIndex( iIMaskCompressionChoices.indexOf( aSettings.get( "imaskCompression" ) ) );
			
			// Seconds are split into whole hours and remaining minutes; e.g. 5400 gives 1 hour and
			// 30 minutes, and leftover seconds are dropped, so 5430 also shows 1 and 30.
			int lDueDateAlarm = (Integer)aSettings.get( "dueDateAlarm" );
			int lDueDateAlarmHours = lDueDateAlarm / 3600;
			int lDueDateAlarmMinutes = (lDueDateAlarm % 3600) / 60;
			iDueDateAlarmHours.setValue((long) lDueDateAlarmHours );
			iDueDateAlarmMinutes.setValue( (long) lDueDateAlarmMinutes );
			
			
			// These run after every value is loaded: the cut mark check may raise the frame size,
			// and the enabled states read the combos just set.
			enforceMinimumCutMarkMargin();
			updateSolventSaverComponentsEnabled();
			updateIMaskComponentsEnabled();
		}

		public String getRotation()
		{
			return iRotationChoices.get( iRotation.getSelectedIndex() );
		}

		public String getAutoplaceMode()
		{
			return iAutoplaceModes.get( iAutoPlaceMode.getSelectedIndex() );
		}

		public int getTimeout()
		{
			return ((Number) iTimeout.getValue()).intValue();
		}

		public String getCutMarkMode()
		{
			return iCutMarkModes.get( iCutMarkMode.getSelectedIndex() );
		}

		/**
		 * Top, left, bottom and right all return the same field value.
		 */
		public double getImgFrameTop()
		{
			return ((Number) iImgFrameSize.getValue()).doubleValue();
		}

		public double getImgFrameLeft()
		{
			return ((Number) iImgFrameSize.getValue()).doubleValue();
		}

		public double getImgFrameBottom()
		{
			return ((Number) iImgFrameSize.getValue()).doubleValue();
		}

		public double getImgFrameRight()
		{
			return ((Number) iImgFrameSize.getValue()).doubleValue();
		}

		public double getPidFrame()
		{
			return ((Number) iPidFrameSize.getValue()).doubleValue();
		}

		public boolean isPidClipTxt()
		{
			return iPidClipTxt.isSelected();
		}
		
		public boolean isKeepTogether() 
		{
			return iKeepTogether.isSelected();
		}

		public boolean isPidExtendImg()
		{
			return iPidExtendImg.isSelected();
		}

		public double getMinFill()
		{
			return ((Number) iMinimumFill.getValue()).doubleValue();
		}

		public String getSolventSaver()
		{
			return iSolventSaverChoices.get( iSolventSaver.getSelectedIndex() );
		}

		public String getSolventSaverFill()
		{
			return iSolventSaverFillChoices.get( iSolventSaverFill.getSelectedIndex() );
		}

		public double getSolventSaverMargin()
		{
			return ((Number) iSolventSaverMargin.getValue()).doubleValue();
		}

		public double getSolventSaverCellWidth()
		{
			return ((Number) iSolventSaverCellWidth.getValue()).doubleValue();
		}

		public double getSolventSaverCellHeight()
		{
			return ((Number) iSolventSaverCellHeight.getValue()).doubleValue();
		}

		public double getSolventSaverCellGap()
		{
			return ((Number) iSolventSaverCellGap.getValue()).doubleValue();
		}
		
		public int getDueDataAlarm()
		{
			// Reverses the split in setMergeSettings; e.g. 1 hour and 30 minutes gives 3600 + 1800
			// = 5400 seconds. The fields hold Long values, as setMergeSettings puts them.
			return ((Long)iDueDateAlarmHours.getValue()).intValue() * 3600 + ((Long)iDueDateAlarmMinutes.getValue()).intValue() * 60;
		}
		
		public String getIMask()
		{
			return iIMaskChoices.get( iIMask.getSelectedIndex() );
		}
		
		public double getIMaskBorder()
		{
			return ((Number) iIMaskBorder.getValue()).doubleValue();
		}
		
		
		public double getIMaskResolution()
		{
			return ((Number) iIMaskResolution.getValue()).doubleValue();
		}
		
		public boolean getIMaskOutputTiff()
		{
			return iIMaskTiffOutput.isSelected();
		}
		
		public boolean getIMaskMirrored()
		{
			return iIMaskMirrored.isSelected();
		}
		
		public boolean getIMaskApplyToWhite()
		{
			return iIMaskApplyToWhite.isSelected();
		}
		
		public boolean getIMaskNegative()
		{
			return iIMaskNegative.isSelected();
		}
		
		public String getIMaskCompression()
		{
			return iIMaskCompressionChoices.get(iIMaskCompression.getSelectedIndex());
		}

		private boolean hasAreaOptimizedWithNestingLicense()
		{
			// Either flag enables the nesting autoplace mode.
			return BG_TPerm.FlexInfo("aeautonestedmerging") || BG_TPerm.FlexInfo("flqa");
		}
		
		/**
		 * Creates every field, lays out the General, Solvent saver and i-mask tabs, and attaches
		 * the listeners that keep enabled states and the cut mark minimum current.
		 */
		private void build()
		{
			// Unit and precision come from the current user's preferences; lengths are stored in
			// mm and shown in the user's unit.
			String lMeasurementUnit = (String) PL_TPreferenceModel.getInstance().GetPreference( UserInfo.Who(), "DIST_UNIT" );
			String lResolutionUnit  = (String) PL_TPreferenceModel.getInstance().GetPreference( UserInfo.Who(), "RESOLUTION_UNIT" );
			int lDistPrecision = (Integer) PL_TPreferenceModel.getInstance().GetPreference( UserInfo.Who(), "DIST_PREC" );

			BG_TMeasureFormatAdapter lDistFormat = new BG_TMeasureFormatAdapter( "mm", lMeasurementUnit );
			lDistFormat.setMinimumValue( 0.0 );
			lDistFormat.setMinimumFractionDigits( 0 );
			lDistFormat.setMaximumFractionDigits( lDistPrecision );

			// Minimum fill accepts 0 to 100 with exactly one decimal.
			BG_TMeasureFormatAdapter lPercentFormat = new BG_TMeasureFormatAdapter("percent", "percent");
			lPercentFormat.setMinimumValue( 0 );
			lPercentFormat.setMaximumValue( 100 );
			lPercentFormat.setMinimumFractionDigits( 1 );
			lPercentFormat.setMaximumFractionDigits( 1 );
			
			BG_TMeasureFormatAdapter lPercentFormat2 = new BG_TMeasureFormatAdapter("percent", "percent");
			lPercentFormat2.setMinimumValue( 0 );
			lPercentFormat2.setMinimumFractionDigits( 1 );
			lPercentFormat2.setMaximumFractionDigits( 1 );
			
			BG_TMeasureFormatAdapter lSolventSaverMargin = new BG_TMeasureFormatAdapter("mm", lMeasurementUnit);
			lSolventSaverMargin.setMinimumValue( 4.0 ); // minimum margin is 4mm
			lSolventSaverMargin.setMinimumFractionDigits( 0 );
			lSolventSaverMargin.setMaximumFractionDigits( lDistPrecision );
			
			// Grid cell width, height and gap share one format with a minimum of 1, matching the
			// below-1 fallback in getMergeSettings.
			BG_TMeasureFormatAdapter lSolventSaverGridFormat = new BG_TMeasureFormatAdapter("mm", lMeasurementUnit);
			lSolventSaverGridFormat.setMinimumValue( 1 );
			lSolventSaverGridFormat.setMinimumFractionDigits( 0 );
			lSolventSaverGridFormat.setMaximumFractionDigits( lDistPrecision );
			
			BG_TMeasureFormatAdapter lIMaskBorderFormat = new BG_TMeasureFormatAdapter("mm", lMeasurementUnit);
			lIMaskBorderFormat.setMinimumValue( sMinimumIMaskBorder );  // minimum margin is 1mm
			lIMaskBorderFormat.setMinimumFractionDigits( 0 );
			lIMaskBorderFormat.setMaximumFractionDigits( lDistPrecision );
			
			// Resolution is stored in ppi and shown in the preferred resolution unit.
			BG_TMeasureFormatAdapter lIMaskResolutionFormat = new BG_TMeasureFormatAdapter("ppi", lResolutionUnit);
			lIMaskResolutionFormat.setMinimumValue( sMinimumIMaskResolution ); // minimum resolution is 100ppi
			lIMaskResolutionFormat.setMinimumFractionDigits( 0 );
			lIMaskResolutionFormat.setMaximumFractionDigits( lDistPrecision );
			

			// Label order must stay aligned with iRotationChoices, since getRotation maps the
			// selected index by position.
			iRotation = new BG_TComboBox<String>();
			iRotation.addItem( Loc.translate( "mergequeues.rotation.90" ) );
			iRotation.addItem( Loc.translate( "mergequeues.rotation.NONE" ) );

			// The nesting label is added only with its licence flag, so the combo holds two or
			// three items.
			iAutoPlaceMode = new BG_TComboBox<String>();
			iAutoPlaceMode.addItem( Loc.translate( "mergequeues.autoplacemode.AREA_OPTIMIZED" ));
			if (hasAreaOptimizedWithNestingLicense())
			{
				iAutoPlaceMode.addItem( Loc.translate( "mergequeues.autoplacemode.AREA_OPTIMIZED_WITH_NESTING" ));
			}
			iAutoPlaceMode.addItem( Loc.translate( "mergequeues.autoplacemode.CUT_OPTIMIZED" ) );
			// Timeout accepts whole numbers from 5 upward; the label beside it names the unit as
			// seconds.
			iTimeout = new BG_TNumericTextField(7);
			iTimeout.SetParseIntegerOnly( true );
			iTimeout.SetMin( 5 );
			iTimeout.SetMax( Integer.MAX_VALUE );
			
			iMinimumFill = new BG_TFormattedTextField();
			iMinimumFill.setFormat( lPercentFormat );

			iDueDateAlarmHours = new BG_TNumericTextField(4);
			iDueDateAlarmHours.SetParseIntegerOnly( true );
			iDueDateAlarmHours.SetMin( 0 );
			iDueDateAlarmHours.SetMax( Integer.MAX_VALUE );
			iDueDateAlarmMinutes  = new BG_TNumericTextField(4);
			iDueDateAlarmMinutes.SetParseIntegerOnly( true );
			iDueDateAlarmMinutes.SetMin( 0 );
			iDueDateAlarmMinutes.SetMax( Integer.MAX_VALUE );
			
			iKeepTogether = new BG_TCheckBox(Loc.translate("mergequeues.checkbox.KEEP_PRESS_PLATE_SETS_TOGETHER" ));
			iKeepTogether.setOpaque( false );

			iCutMarkMode = new BG_TComboBox<String>();
			iCutMarkMode.addItem( Loc.translate( "mergequeues.cutmarkmode.NONE" ) );
			iCutMarkMode.addItem( Loc.translate( "mergequeues.cutmarkmode.CUTTING_MARKS" ) );
			iCutMarkMode.addItem( Loc.translate( "mergequeues.cutmarkmode.SOLID_CUTTING_LINES" ) );
			iCutMarkMode.addItem( Loc.translate( "mergequeues.cutmarkmode.DOTTED_CUTTING_LINES" ) );

			iImgFrameSize = new BG_TFormattedTextField();
			iImgFrameSize.setFormat( lDistFormat );
			iImgFrameSize.setColumns( 32 );

			iPidFrameSize = new BG_TFormattedTextField();
			iPidFrameSize.setFormat( lDistFormat );

			iPidClipTxt = new BG_TCheckBox(Loc.translate( "mergequeues.checkbox.PID_CLIP_TXT" ));
			iPidExtendImg = new BG_TCheckBox(Loc.translate( "mergequeues.checkbox.PID_EXTEND_PP" ));

			iSolventSaver = new BG_TComboBox<String>();
			iSolventSaver.addItem( Loc.translate( "mergequeues.solventsaver.NO" ) );
			iSolventSaver.addItem( Loc.translate( "mergequeues.solventsaver.YES" ) );

			iSolventSaverMargin = new BG_TFormattedTextField();
			iSolventSaverMargin.setFormat( lSolventSaverMargin );

			iSolventSaverFill = new BG_TComboBox<String>();
			iSolventSaverFill.addItem( Loc.translate( "mergequeues.solventsaver.SOLID" ) );
			iSolventSaverFill.addItem( Loc.translate( "mergequeues.solventsaver.GRID" ) );
			
			iSolventSaverCellWidth = new BG_TFormattedTextField(7);
			iSolventSaverCellWidth.setFormat(lSolventSaverGridFormat);
			
			iSolventSaverCellHeight = new BG_TFormattedTextField(7);
			iSolventSaverCellHeight.setFormat(lSolventSaverGridFormat);
			
			iSolventSaverCellGap = new BG_TFormattedTextField(7);
			iSolventSaverCellGap.setFormat(lSolventSaverGridFormat);
			
			iIMask = new BG_TComboBox<String>();
			iIMask.addItem( Loc.translate( "mergequeues.imask.NO" ) );
			iIMask.addItem( Loc.translate( "mergequeues.imask.YES" ) );
			
			iIMaskBorder = new BG_TFormattedTextField();
			iIMaskBorder.setFormat( lIMaskBorderFormat );
			
			iIMaskResolution = new BG_TFormattedTextField();
			iIMaskResolution.setFormat( lIMaskResolutionFormat );
			
			iIMaskApplyToWhite = new BG_TCheckBox(Loc.translate( "mergequeues.checkbox.IMASK_WHITE" ));
			iIMaskMirrored = new BG_TCheckBox(Loc.translate( "mergequeues.checkbox.IMASK_MIRRORED" ));
			iIMaskNegative = new BG_TCheckBox(Loc.translate( "mergequeues.checkbox.IMASK_NEGATIVE" ));
			iIMaskTiffOutput = new BG_TCheckBox(Loc.translate( "mergequeues.checkbox.IMASK_TIFFOUTPUT" ));
			
			iIMaskApplyToWhite.setOpaque( false );
			iIMaskMirrored.setOpaque( false );
			iIMaskNegative.setOpaque( false );
			iIMaskTiffOutput.setOpaque( false );
			

			iIMaskCompression = new BG_TComboBox<String>();
			iIMaskCompression.addItem( Loc.translate( "mergequeues.imask.COMPRESSIONNONE" ));
			iIMaskCompression.addItem( Loc.translate( "mergequeues.imask.COMPRESSIONPACKBITS" ));
			iIMaskCompression.addItem( Loc.translate( "mergequeues.imask.COMPRESSIONLZW" ));
			iIMaskCompression.addItem( Loc.translate( "mergequeues.imask.COMPRESSIONDEFLATE" ));
			iIMaskCompression.addItem( Loc.translate( "mergequeues.imask.COMPRESSIONG4" ));
			iIMaskCompression.addItem( Loc.translate( "mergequeues.imask.COMPRESSIONG3" ));

	
			BG_TInfoTextArea lImageFrameInfo = new BG_TInfoTextArea( Loc.translate( "mergequeues.margins.INFO" ) );
			BG_TInfoTextArea lPIDImageFrameInfo = new BG_TInfoTextArea( Loc.translate( "mergequeues.pidmargins.INFO" ) );
			BG_TInfoTextArea lMergeAutomaticallyInfo = new BG_TInfoTextArea( Loc.translate( "mergequeues.mergeautomatically.INFO" ));

			BG_TParameterBox lDueDateBox = new BG_TParameterBox();
			lDueDateBox.add(iDueDateAlarmHours);
			// On Windows an extra 4 pixel strut separates each number field from its label.
			if (BG_TSystem.WINDOWS)
			{
				lDueDateBox.add(Box.createHorizontalStrut(4));
			}
			lDueDateBox.add( new JLabel( Loc.translate( "mergequeues.sentence.HOURS" ) ) );
			lDueDateBox.add( Box.createHorizontalStrut(4) );
			lDueDateBox.add(iDueDateAlarmMinutes);
			if (BG_TSystem.WINDOWS)
			{
				lDueDateBox.add(Box.createHorizontalStrut(4));
			}
			lDueDateBox.add( new JLabel( Loc.translate( "mergequeues.sentence.MINUTES_BEFORE_DUE_DATE" ) ) );

			BG_TParameterBox lTimeoutBox = new BG_TParameterBox();
			lTimeoutBox.add(iTimeout);
			if (BG_TSystem.WINDOWS)
			{
				lTimeoutBox.add(Box.createHorizontalStrut(4));
			}
			lTimeoutBox.add( new JLabel( Loc.translate( "mergequeues.sentence.SECONDS" ) ) );

			BG_TParameterGroup lHorizontalGroup = new BG_TParameterGroup( true );

			BG_TPerm.FlexInfos( new Vector<String>(Arrays.asList("aeautomerging", "aeautonestedmerging", "aesolventsaver", "aeimask", "flqa")) );

			boolean lPrintPlateIDGroupVisible = false;
			
			/***************************************
			 * 
			 * Tab General
			 *  
			 ***************************************/
			BG_TPageBox lGeneral = new BG_TPageBox();
			
			// Minimum fill and automatic due-date merging are only shown with this flag; their
			// values are still loaded and saved without it.
			if (BG_TPerm.FlexInfo( "aeautomerging" ))
			{
				lGeneral.add( new BG_TParameterContainer( lHorizontalGroup, iMinimumFill, new JLabel( Loc.translate( "mergequeues.label.MINIMUM_FILL" ) ), 1 ) );
			
				lGeneral.add( new BG_TParameterContainer( lHorizontalGroup, lDueDateBox, new JLabel( Loc.translate( "mergequeues.label.MERGE_AUTOMATICALLY" ))));
			
				lGeneral.add( new BG_TParameterContainer( lHorizontalGroup, lMergeAutomaticallyInfo, null, 1));
			
				lGeneral.add( BG_TParameterSeparator.createGradientSeparator() );
			}
			
			lGeneral.add( new BG_TParameterContainer( lHorizontalGroup, iRotation, new JLabel( Loc.translate( "mergequeues.label.ROTATION" ) ), 1 ) );
	
			lGeneral.add( new BG_TParameterContainer( lHorizontalGroup, iAutoPlaceMode, new JLabel( Loc.translate( "mergequeues.label.AUTOPLACE_MODE" ) ), 1 ) );

			lGeneral.add( new BG_TParameterContainer(lHorizontalGroup, iKeepTogether) );

			lGeneral.add( new BG_TParameterContainer( lHorizontalGroup, lTimeoutBox, new JLabel( Loc.translate( "mergequeues.label.TIMEOUT" ) ) ) );

			lGeneral.add( BG_TParameterSeparator.createGradientSeparator() );
			
			lGeneral.add( new BG_TParameterContainer( lHorizontalGroup, iCutMarkMode, new JLabel( Loc.translate( "mergequeues.label.CUT_MARKS" ) ) ) );

			lGeneral.add( new BG_TParameterContainer( lHorizontalGroup, iImgFrameSize, new JLabel( Loc.translate( "mergequeues.label.PRESS_PLATE_MARGIN" ) ), 1 ) );

			lGeneral.add( new BG_TParameterContainer( lHorizontalGroup, lImageFrameInfo, null, 1 ) );

			if (lPrintPlateIDGroupVisible)
			{
				lGeneral.add( BG_TParameterSeparator.createGradientSeparator() );
				
				lGeneral.add( new BG_TParameterContainer( lHorizontalGroup, iPidFrameSize, new JLabel( Loc.translate( "mergequeues.label.PLATE_ID_MARGIN" ) ), 1 ) );

				lGeneral.add( new BG_TParameterContainer( lHorizontalGroup, lPIDImageFrameInfo, null, 1 ) );

				lGeneral.add( new BG_TParameterContainer( lHorizontalGroup, iPidClipTxt, new JLabel( Loc.translate( "mergequeues.label.PLATE_ID_RULES" ) ) ) );				
				lGeneral.add( new BG_TParameterContainer( lHorizontalGroup, iPidExtendImg ) );
			}
			
			Border lInnerBorder = BorderFactory.createEmptyBorder(10,10,10,10);
			lGeneral.setBorder(lInnerBorder);	
			
			/***************************************
			 * 
			 * Tab Solvent saver
			 *  
			 ***************************************/
			BG_TPageBox lSolventSaver = new BG_TPageBox();
			
			// Without the licence an info note sits above the fields, which
			// updateSolventSaverComponentsEnabled then keeps disabled.
			if (! hasSolventSaverLicense() )
			{
				BG_TInfoTextArea lNoLicenseInfo = new BG_TInfoTextArea( Loc.translate( "mergequeues.info.NO_SOLVENT_SAVER_LIC" ));
				lSolventSaver.add(new BG_TParameterContainer(new BG_TParameterGroup(true), lNoLicenseInfo, new JLabel( BG_TImageIcon.LoadImageFor( "info_14x14" ) ), 1));
				lSolventSaver.add(BG_TParameterSeparator.createGradientSeparator());
			}
			
			
			iSolventSaverContainer = new BG_TParameterContainer( lHorizontalGroup, iSolventSaver, new JLabel( Loc.translate( "mergequeues.label.SOLVENT_SAVER" ) ) );
			lSolventSaver.add(iSolventSaverContainer);
			
			iSolSavMarginContainer = new BG_TParameterContainer( lHorizontalGroup, iSolventSaverMargin, new JLabel( Loc.translate( "mergequeues.label.SOLVENT_SAVER_MARGIN" ) ), 1 );
			lSolventSaver.add(iSolSavMarginContainer);
			
			iSolSavFillContainer = new BG_TParameterContainer( lHorizontalGroup, iSolventSaverFill, new JLabel( Loc.translate( "mergequeues.label.SOLVENT_SAVER_FILL" ) ) );
			lSolventSaver.add(iSolSavFillContainer);
			
			iSolSavCellWidthContainer = new BG_TParameterContainer( lHorizontalGroup, iSolventSaverCellWidth, new JLabel( Loc.translate( "mergequeues.label.GRID_CELL_WIDTH" ) ), 1 );
			lSolventSaver.add(iSolSavCellWidthContainer);
			
			iSolSavCellHeightContainer = new BG_TParameterContainer( lHorizontalGroup, iSolventSaverCellHeight, new JLabel( Loc.translate( "mergequeues.label.GRID_CELL_HEIGHT" ) ), 1 );
			lSolventSaver.add(iSolSavCellHeightContainer);
			
			iSolSavCellGapContainer = new BG_TParameterContainer( lHorizontalGroup, iSolventSaverCellGap, new JLabel( Loc.translate( "mergequeues.label.GRID_CELL_GAP" ) ), 1 );
			lSolventSaver.add(iSolSavCellGapContainer);
			lSolventSaver.setBorder(lInnerBorder);	
			
			/***************************************
			 * 
			 * Tab IMask
			 *  
			 ***************************************/
			BG_TPageBox lIMask = new BG_TPageBox();
			
			if (! hasIMaskLicense())
			{
				BG_TInfoTextArea lNoLicenseInfo = new BG_TInfoTextArea( Loc.translate( "mergequeues.info.NO_IMASK_LIC" ));
				lIMask.add(new BG_TParameterContainer(new BG_TParameterGroup(true), lNoLicenseInfo, new JLabel( BG_TImageIcon.LoadImageFor( "info_14x14" ) ), 1));
				lIMask.add(BG_TParameterSeparator.createGradientSeparator());
			}
			
			iIMaskContainer = new BG_TParameterContainer( lHorizontalGroup, iIMask, new JLabel( Loc.translate( "mergequeues.label.IMASK" ) ) );
			lIMask.add(iIMaskContainer);
			
			iIMaskBorderContainer = new BG_TParameterContainer( lHorizontalGroup, iIMaskBorder, new JLabel( Loc.translate( "mergequeues.label.IMASKBORDER" ) ), 1 );
			lIMask.add(iIMaskBorderContainer);
			
			iIMaskResolutionContainer = new BG_TParameterContainer( lHorizontalGroup, iIMaskResolution, new JLabel( Loc.translate( "mergequeues.label.IMASKRESOLUTION" ) ), 1 );
			lIMask.add(iIMaskResolutionContainer);
			
			lIMask.add(new BG_TParameterContainer( lHorizontalGroup, iIMaskApplyToWhite));
			lIMask.add(new BG_TParameterContainer( lHorizontalGroup, iIMaskNegative));
			lIMask.add(new BG_TParameterContainer( lHorizontalGroup, iIMaskMirrored));
			lIMask.add(new BG_TParameterContainer( lHorizontalGroup, iIMaskTiffOutput));
			
			iIMaskCompressionContainer = new BG_TParameterContainer( lHorizontalGroup, iIMaskCompression, new JLabel( Loc.translate( "mergequeues.label.IMASKCOMPRESSION" ) ) );
			lIMask.add(iIMaskCompressionContainer);
			lIMask.setBorder(lInnerBorder);	
			
			/***************************************
			 * 
			 * Layout Tab Panel
			 *  
			 ***************************************/
			BG_TTabbedPane lTabPanel = new BG_TTabbedPane();
			lTabPanel.addTab(Loc.translate( "mergequeues.tabname.GENERAL" ), lGeneral );
			lTabPanel.addTab(Loc.translate( "mergequeues.tabname.SOLVENTSAVER" ) , lSolventSaver);
			lTabPanel.addTab(Loc.translate( "mergequeues.tabname.IMASK" ) , lIMask);
			setLayout(new BorderLayout());
			add(lTabPanel, BorderLayout.CENTER);
			
			// Changing the cut mark mode, or leaving that combo, applies the minimum frame size
			// again.
			iCutMarkMode.addActionListener( new ActionHandler() );
			iCutMarkMode.addFocusListener( new FocusHandler() );
			
			iSolventSaver.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent aEvent)
				{
					updateSolventSaverComponentsEnabled();
				}
			});
			
			iSolventSaverFill.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent aEvent)
				{
					updateSolventSaverComponentsEnabled();
				}
			});
			
			iIMask.addActionListener(new ActionListener() 
			{
				public void actionPerformed(ActionEvent aEvent)
				{
					updateIMaskComponentsEnabled();
				}
			});
			
			
			
			iIMaskTiffOutput.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent aEvent)
				{
					updateIMaskComponentsEnabled();
				}
			});
		}
		
		/**
		 * Margin and fill follow the solvent saver choice, and the grid fields also need grid
		 * fill; e.g. saver on with fill G enables everything, while fill S disables width, height
		 * and gap. Without the licence all of them, the main combo included, are disabled.
		 */
		private void updateSolventSaverComponentsEnabled()
		{
			boolean lSolventSaver = false;
			
			if (!hasSolventSaverLicense())
			{
				lSolventSaver = false;
				iSolventSaverContainer.setEnabled(false);
			}
			else
			{
				String lSolventSaverValue = iSolventSaverChoices.get( iSolventSaver.getSelectedIndex());
				lSolventSaver = !"N".equals(lSolventSaverValue);
			}
			
			boolean lGridFill = "G".equals(iSolventSaverFillChoices.get(iSolventSaverFill.getSelectedIndex()));
			
			iSolSavMarginContainer.setEnabled(lSolventSaver);
			iSolSavFillContainer.setEnabled(lSolventSaver);
			iSolSavCellWidthContainer.setEnabled(lSolventSaver && lGridFill);
			iSolSavCellHeightContainer.setEnabled(lSolventSaver && lGridFill);
			iSolSavCellGapContainer.setEnabled(lSolventSaver && lGridFill);
		}
		
		/**
		 * Border, resolution and the checkboxes follow the i-mask choice, and compression also
		 * needs TIFF output checked; without the licence the main combo is disabled as well.
		 */
		private void updateIMaskComponentsEnabled()
		{
			boolean lIMask = false;
			
			if (!hasIMaskLicense())
			{
				lIMask = false;
				iIMaskContainer.setEnabled(false);
			}
			else
			{
				String lIMaskValue = iIMaskChoices.get( iIMask.getSelectedIndex());
				lIMask = !"N".equals(lIMaskValue);
			}
			
			boolean lTifOutput = iIMaskTiffOutput.isSelected();
						
			iIMaskBorderContainer.setEnabled(lIMask);
			iIMaskResolutionContainer.setEnabled(lIMask);
			iIMaskTiffOutput.setEnabled(lIMask);
			iIMaskMirrored.setEnabled(lIMask);
			iIMaskApplyToWhite.setEnabled(lIMask);
			iIMaskNegative.setEnabled(lIMask);
			
			iIMaskCompressionContainer.setEnabled(lIMask && lTifOutput);
		}
		
		/**
		 * Rebuilds the frame size format each time: a minimum of 0 when no cut marks are chosen, 1
		 * otherwise.
		 */
		private void enforceMinimumCutMarkMargin()
		{
			String lMeasurementUnit = (String) PL_TPreferenceModel.getInstance().GetPreference( UserInfo.Who(), "DIST_UNIT" );
			int lDistPrecision = (Integer) PL_TPreferenceModel.getInstance().GetPreference( UserInfo.Who(), "DIST_PREC" );

			BG_TMeasureFormatAdapter lDistFormat = new BG_TMeasureFormatAdapter( "mm", lMeasurementUnit );
			lDistFormat.setMinimumValue( 0 );
			lDistFormat.setMinimumFractionDigits( 0 );
			lDistFormat.setMaximumFractionDigits( lDistPrecision );
			
			String lCutMarkMode = iCutMarkModes.get(iCutMarkMode.getSelectedIndex());
			if (! "".equals(lCutMarkMode))
			{
				// If any cut marks need to be output, make sure the frame size has a lower bound
				lDistFormat.setMinimumValue( 1 );
				// When cut marks are on, a smaller value is raised; e.g. 0.5 becomes 1.0, while
				// 2.0 is kept.
				Number lValue = (Number) iImgFrameSize.getValue();
				if ((lValue != null) && (lValue.doubleValue() < 1))
				{
					iImgFrameSize.setValue( 1.0 );
				}
			}
			// Since the format is rebuilt on every call, switching back to no cut marks lowers the
			// minimum to 0 again.
			iImgFrameSize.setFormat( lDistFormat );
		}

		private class ActionHandler
		implements ActionListener
		{
			@Override
			public void actionPerformed(ActionEvent aEvent)
			{
				enforceMinimumCutMarkMargin();
			}
		}

		private class FocusHandler
		extends FocusAdapter
		{
			public void focusLost(FocusEvent aEvent)
			{
				try
				{
					enforceMinimumCutMarkMargin();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Either flag counts as the solvent saver licence.
		 */
		private static boolean hasSolventSaverLicense()
		{
			return (BG_TPerm.FlexInfo("aesolventsaver") || BG_TPerm.FlexInfo("aeautomerging"));
		}
		
		/**
		 * Either flag counts as the i-mask licence.
		 */
		private static boolean hasIMaskLicense()
		{
			return (BG_TPerm.FlexInfo("aeimask") || BG_TPerm.FlexInfo("flqa"));
		}
	}

	/**
	 * Edits iMergeSettings in a modal dialog and writes the results back only when the user
	 * confirms with YES.
	 */
	private class NestingSettingsAction
	extends AbstractAction
	{
		public NestingSettingsAction()
		{
			putValue( NAME, Loc.translate( "mergequeues.button.MERGE_SETTINGS" ) );
		}

		@Override
		public void actionPerformed(ActionEvent aEvent)
		{
			// A fresh panel is built on each click and loaded from iMergeSettings, so nothing from
			// an earlier cancelled edit carries over.
			NestingPanel lNestPanel = new NestingPanel();
			lNestPanel.setMergeSettings( iMergeSettings );

			BG_TOptionDialog lDialog = new BG_TOptionDialog( PL_TMQQueueEditDialog.this );
			lDialog.setModal(true);
			lDialog.setTitle( Loc.translate( "mergequeues.title.MERGE_SETTINGS" ) );
			lDialog.setContent( lNestPanel );

			lDialog.getYesButton().setVisible( true );
			lDialog.getCancelButton().setVisible( true );

			// The dialog is packed again after the panel revalidates, and that preferred size
			// becomes its minimum.
			lDialog.pack();
			lNestPanel.revalidate();
			lDialog.pack();
			lDialog.setMinimumSize( lDialog.getPreferredSize() );
			lDialog.setLocationRelativeTo(null);
			lDialog.setVisible( true );

			// Only YES copies the values, and they reach the server only when the outer dialog is
			// saved.
			if (lDialog.getOption().equals( BG_TOptionPane.Option.YES ))
			{
				// Called before the getters read the fields.
				BG_TSwingUtilities.commitWindow( lDialog );
				iMergeSettings.put("dueDateAlarm", lNestPanel.getDueDataAlarm());
				iMergeSettings.put( "minFill", lNestPanel.getMinFill() );
				iMergeSettings.put( "rotation", lNestPanel.getRotation() );
				iMergeSettings.put( "autoplaceMode", lNestPanel.getAutoplaceMode() );
				iMergeSettings.put( "timeout", lNestPanel.getTimeout() );
				iMergeSettings.put( "cutMarkMode", lNestPanel.getCutMarkMode() );
				iMergeSettings.put( "imgFrameTop", lNestPanel.getImgFrameTop() );
				iMergeSettings.put( "imgFrameLeft", lNestPanel.getImgFrameLeft() );
				iMergeSettings.put( "imgFrameBottom", lNestPanel.getImgFrameBottom() );
				iMergeSettings.put( "imgFrameRight", lNestPanel.getImgFrameRight() );
				iMergeSettings.put( "pidFrame", lNestPanel.getPidFrame() );
				iMergeSettings.put( "pidClipTxt", lNestPanel.isPidClipTxt() );
				iMergeSettings.put( "pidExtendImg", lNestPanel.isPidExtendImg() );
				iMergeSettings.put( "solventSaver", lNestPanel.getSolventSaver() );
				iMergeSettings.put( "solventSaverMargin", lNestPanel.getSolventSaverMargin() );
				iMergeSettings.put( "solventSaverFill", lNestPanel.getSolventSaverFill() );
				iMergeSettings.put( "solventSaverCellWidth", lNestPanel.getSolventSaverCellWidth() );
				iMergeSettings.put( "solventSaverCellHeight", lNestPanel.getSolventSaverCellHeight() );
				iMergeSettings.put( "solventSaverCellGap", lNestPanel.getSolventSaverCellGap() );
				iMergeSettings.put( "keepTogether", lNestPanel.isKeepTogether() );
				iMergeSettings.put( "imask", lNestPanel.getIMask());
				iMergeSettings.put( "imaskBorder", lNestPanel.getIMaskBorder());
				iMergeSettings.put( "imaskResolution", lNestPanel.getIMaskResolution());
				iMergeSettings.put( "imaskOutputTiff", lNestPanel.getIMaskOutputTiff());
				iMergeSettings.put( "imaskMirrored", lNestPanel.getIMaskMirrored());
				iMergeSettings.put( "imaskApplyToWhite", lNestPanel.getIMaskApplyToWhite());
				iMergeSettings.put( "imaskCompression", lNestPanel.getIMaskCompression());
				iMergeSettings.put( "imaskNegative", lNestPanel.getIMaskNegative());
			}
		}
	}
	
	/**
	 * Drum lookup for devices, with per-id caching of the drum lists from listDrumsCDI. It
	 * searches only the device list last passed to setDevices, so callers set that list before
	 * use.
	 */
	private static class DrumInfoProvider
	{
		private Vector< DEV_TDevice > mDevices;
		
		private PL_TProxyProvider mProxyProvider;

		/**
		 * Drum lists by device id, cached even when empty; the empty id holds the union over the
		 * devices known at its first request.
		 */
		private Hashtable< String, Vector< Hashtable< String, String > > > mDeviceToDrums;

		public DrumInfoProvider(PL_TProxyProvider aProxyProvider)
		{
			mProxyProvider = aProxyProvider;
			mDeviceToDrums = new Hashtable<String, Vector< Hashtable< String, String > >>();
		}

		/**
		 * Must be called before getDrum or getSupportedDrumNames, since device lookups search this
		 * list.
		 */
		public void setDevices(Vector<DEV_TDevice> aDevices)
		{
			mDevices = aDevices;
		}

		/**
		 * Names of drums that isUnsupportedDrum accepts; the empty id yields supported drums
		 * across all devices.
		 */
		public Set<String> getSupportedDrumNames(String aDeviceId) throws Exception
		{
			Vector<Hashtable<String, String>> lDrums = getDrums(aDeviceId);

			Set<String> lResult = new HashSet<String>(lDrums.size());
			for (Hashtable<String, String> lDrum : lDrums)
			{
				if (! isUnsupportedDrum(lDrum))
				{
					lResult.add( lDrum.get( "NAME" ) );
				}
			}
			return lResult;
		}

		/**
		 * Returns the drum whose ID equals the device's DRUMID property, or null when the device
		 * has no properties, no DRUMID, or no listed drum matches.
		 */
		public Hashtable<String, String> getDrum(String aDeviceId) throws Exception
		{
			if ((aDeviceId == null) || aDeviceId.isEmpty())
			{
				throw new IllegalArgumentException( "Argument deviceId cannot be null or empty" );
			}

			DEV_TDevice lDevice = getDevice( aDeviceId );
			if (lDevice.getPropertiesEx() == null)
			{
				return null;
			}
			if (lDevice.getPropertiesEx().get("DRUMID") == null)
			{
				return null;
			}

			for (Hashtable<String, String> lDrum : getDrums( aDeviceId ))
			{
				if (lDevice.getPropertiesEx().get("DRUMID").equals(lDrum.get("ID")))
				{
					return lDrum;
				}
			}

			return null;
		}

		private Vector< Hashtable< String, String > > getDrums(String aDeviceId) throws Exception
		{
			Vector< Hashtable< String, String > > lDrums = mDeviceToDrums.get( aDeviceId );
			if (lDrums == null)
			{
				lDrums = new Vector< Hashtable< String, String > >();
				// The recursion also fills and caches each device's own entry.
				if ("".equals(aDeviceId))
				{
					// Automatic device: collect the drums of all devices
					for (DEV_TDevice lDevice : mDevices)
					{
						lDrums.addAll( getDrums(lDevice.getId()) );
					}
				}
				else
				{
					DEV_TDevice lDevice = getDevice(aDeviceId);
					// Offline devices contribute no drums, and their empty list stays cached.
					if (isDeviceOnline(lDevice))
					{
						lDrums.addAll( getDevicesProxy(mProxyProvider).listDrumsCDI( lDevice.getId2() ));
					}
				}

				mDeviceToDrums.put( aDeviceId, lDrums );
			}
			return lDrums;
		}

		private DEV_TDevice getDevice(String aDeviceId)
		{
			for (DEV_TDevice lDevice : mDevices)
			{
				if (aDeviceId.equals( lDevice.getId() ))
				{
					return lDevice;
				}
			}
			return null;
		}
		
		/**
		 * Integer.decode accepts decimal, 0x hex, # hex and leading-zero octal; e.g. "0x44"
		 * decodes to 68, and 68 & 0x4 = 4, so it is unsupported, while "0x10" = 16 passes both
		 * tests. A drum without FLAGS makes decode throw, which the callers' catch blocks absorb.
		 */
		private static boolean isUnsupportedDrum(Hashtable< String, String > aDrum)
		{
			int lFlags = Integer.decode( aDrum.get("FLAGS") );
			if (((lFlags & 0x4) > 0) || ((lFlags & 0x40) > 0))
			{
				// Drums flagged with 0x4 or 0x40 are not supported
				return true;
			}

			return false;
		}
	}

	/**
	 * Modal editor for one size row: device, drum name, width and height. It works on a clone of
	 * the given wrapper and returns that clone, or a new wrapper, on Save, and null on Cancel.
	 */
	private static class SizeEditDialog
	extends BG_TOptionDialog
	{
		private MQ_TMQSizeWrapper mSizeWrapper;

		private BG_TComboBox< String > mDevice;
		
		private BG_TTextField mDrumName;
		private JButton mSelectDrumNameButton;

		private BG_TFormattedTextField mWidth;
		private BG_TFormattedTextField mHeight;
		
		private BG_TParameterContainer mDrumNameContainer;

		private Vector< DEV_TDevice > mDevices;
		
		private DrumInfoProvider mDrumInfoProvider;

		/**
		 * Blocks until the dialog closes, then returns the edited wrapper or null.
		 */
		public static MQ_TMQSizeWrapper editSize(Window aParent, MQ_TMQSizeWrapper aSizeWrapper, SizesTableModel aSizesTableModel, Vector<DEV_TDevice> aDevices, DrumInfoProvider aDrumInfoProvider)
		{
			SizeEditDialog lDialog = new SizeEditDialog( aParent, aSizeWrapper, aSizesTableModel, aDevices, aDrumInfoProvider );
			lDialog.pack();
			// The packed size becomes the minimum size.
			lDialog.setMinimumSize( lDialog.getSize() );
			lDialog.setLocationRelativeTo( null );
			lDialog.setVisible( true );
			return lDialog.getSizeWrapper();
		}
		
		/**
		 * Refuses to save when a specific device is chosen with no drum typed in and that device's
		 * current drum is unsupported; otherwise it stores the field values in mSizeWrapper and
		 * closes.
		 */
		@Override
		public void yes()
		{
			BG_TSwingUtilities.commitWindow( this );
			
			
			String lSelectedDeviceCDI = (String) mDevice.getSelectedItem();
			String lDrumName = mDrumName.getText();
			
			// The empty string is the automatic entry; the drum check applies only to a named
			// device with the drum name left empty.
			if (!"".equals(lSelectedDeviceCDI) && "".equals(lDrumName))
			{
				try
				{
					Hashtable<String,String> lFetchedDrum = mDrumInfoProvider.getDrum(lSelectedDeviceCDI);
					if (lFetchedDrum != null)
					{
						if ( DrumInfoProvider.isUnsupportedDrum( lFetchedDrum ))
						{
							// An unsupported drum was selected. Inform user and abort...
							String lDeviceName = getDevice(lSelectedDeviceCDI).getName();
							// Returning keeps the dialog open and mSizeWrapper unchanged.
							Msg.err(this, Loc.translate( "mergequeues.message.SLEEVE_DRUM_NOT_SUPPORTED", lDeviceName), Loc.translate( "mergequeues.info.SLEEVE_DRUM_NOT_SUPPORTED", lDeviceName));
							return;
						}
					}
				}
				catch (Exception e)
				{
					// A lookup failure does not block saving.
					e.printStackTrace();
				}
			}
			
			// A new size starts enabled; an existing one is the clone made in the constructor.
			if (mSizeWrapper == null)
			{
				mSizeWrapper = new MQ_TMQSizeWrapper();
				mSizeWrapper.setEnabled( true );
			}

			mSizeWrapper.setCDI(lSelectedDeviceCDI);
			mSizeWrapper.setDrum(lDrumName);

			// An empty width or height is stored as -1, which SizeFormatter shows as the drum
			// placeholder.
			Number lWidth = (Number) mWidth.getValue();
			if (lWidth == null)
			{
				mSizeWrapper.setWidth( -1 );
			}
			else
			{
				mSizeWrapper.setWidth( lWidth.doubleValue() );
			}

			Number lHeight = (Number) mHeight.getValue();
			if (lHeight == null)
			{
				mSizeWrapper.setHeight( -1 );
			}
			else
			{
				mSizeWrapper.setHeight( lHeight.doubleValue() );
			}

			super.yes();
		}

		@Override
		public void cancel()
		{
			// A null result tells the caller the edit was cancelled.
			mSizeWrapper = null;
			super.cancel();
		}

		private SizeEditDialog(Window aParent, MQ_TMQSizeWrapper aSizeWrapper, SizesTableModel aSizesTableModel, Vector< DEV_TDevice > aDevices, DrumInfoProvider aDrumProvider)
		{
			super( aParent );

			setModal( true );
			setTitle( Loc.translate( "mergequeues.title.EDIT_SIZE" ) );
			
			mDevices = aDevices;
			// Sorts the caller's vector in place by device name with the default locale's
			// collator.
			Collections.sort( mDevices, new DeviceComparator() );
			
			mDrumInfoProvider = aDrumProvider;
			
			mSizeWrapper = null;
			// Edits go to a clone, so the table's wrapper is untouched until the caller stores the
			// result; if cloning fails the dialog starts as for a new size.
			try
			{
				if (aSizeWrapper != null)
				{
					mSizeWrapper = (MQ_TMQSizeWrapper) aSizeWrapper.clone();
				}
			} catch (CloneNotSupportedException e)
			{
				e.printStackTrace();
			}

			String lMeasurementUnit = (String) PL_TPreferenceModel.getInstance().GetPreference( UserInfo.Who(), "DIST_UNIT" );
			int lPrecision = (Integer) PL_TPreferenceModel.getInstance().GetPreference( UserInfo.Who(), "DIST_PREC" );

			BG_TMeasureFormatAdapter lMeasurementFormat = new BG_TMeasureFormatAdapter( "mm", lMeasurementUnit );
			lMeasurementFormat.setMinimumValue( 0.0 );
			lMeasurementFormat.setMinimumFractionDigits( 0 );
			lMeasurementFormat.setMaximumFractionDigits( lPrecision );
			
			JLabel lSizeLabel = new JLabel( Loc.translate( "mergequeues.label.SIZE" ), new BG_TImageIcon("size-horizontal"), JLabel.RIGHT );
			lSizeLabel.setHorizontalTextPosition( JLabel.LEFT );

			// Prepare for filling the device dropdown, make sure "automatic" is an option
			Vector< String > lDeviceChoices = new Vector<String>();
			lDeviceChoices.add("");
			for (DEV_TDevice lDevice : mDevices)
			{
				lDeviceChoices.add( lDevice.getId() );
			}
			// The combo holds device ids, the empty automatic entry first; DeviceRenderer turns
			// them into names.
			mDevice = new BG_TComboBox<String>( lDeviceChoices );
			// Make sure we keep the existing renderer to ensure things look pretty
			ListCellRenderer< Object > lOldRenderer = (ListCellRenderer<Object>)mDevice.getRenderer();
			mDevice.setRenderer( new DeviceRenderer( lOldRenderer ));

			mWidth = new BG_TFormattedTextField();
			mWidth.setFormat( lMeasurementFormat );
			mWidth.setPlaceholderText( Loc.translate( "mergequeues.placeh.DRUM_LENGTH" ) );

			mHeight = new BG_TFormattedTextField();
			mHeight.setFormat( lMeasurementFormat );
			mHeight.setPlaceholderText( Loc.translate( "mergequeues.placeh.DRUM_HEIGHT" ) );
			
			mDrumName = new BG_TTextField( 20);
			mDrumName.setPlaceholderText(Loc.translate( "mergequeues.placeholdertext.FROM_DEVICE" ));
			mSelectDrumNameButton = new JButton(BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button"));
			mSelectDrumNameButton.setBorderPainted(false);
			mSelectDrumNameButton.setBorder(BorderFactory.createEmptyBorder());
			mSelectDrumNameButton.setContentAreaFilled(false);
			mSelectDrumNameButton.setFocusable(false);
			mSelectDrumNameButton.addActionListener(new SelectDrumNameActionHandler());
			
			BG_TTextFieldPane lDrumNameField = new BG_TTextFieldPane(mDrumName);
			lDrumNameField.addButton(mSelectDrumNameButton);

			
			BG_TParameterGroup lGroup = new BG_TParameterGroup( true );
			
			mDrumNameContainer = new BG_TParameterContainer( lGroup, lDrumNameField, new JLabel(Loc.translate( "mergequeues.label.DRUM_NAME" )), 1);

			BG_TPageBox lContent = new BG_TPageBox();
			lContent.add( new BG_TParameterContainer( lGroup, mDevice, new JLabel( Loc.translate( "mergequeues.label.DEVICE" ) ), 1 ) );
			lContent.add( mDrumNameContainer );
			lContent.add( BG_TParameterSeparator.createGradientSeparator() );
			lContent.add( new BG_TParameterContainer( lGroup, mWidth, lSizeLabel, 1 ) );
			lContent.add( new BG_TParameterContainer( lGroup, mHeight, new JLabel( new BG_TImageIcon("size-vertical") ), 1 ) );
			lContent.add( Box.createVerticalGlue() );

			setContent( lContent );

			getYesButton().setVisible( true );
			getCancelButton().setVisible( true );

			if (mSizeWrapper != null)
			{
				String lDevice = mSizeWrapper.getCDI();
				// A null id selects the automatic entry.
				if (lDevice == null)
				{
					lDevice = "";
				}
				mDevice.setSelectedItem( lDevice );
				mDrumName.setText( mSizeWrapper.getDrum() );
				// Only positive sizes are shown, so -1 leaves the field empty with its
				// placeholder.
				double lWidth = mSizeWrapper.getWidth();
				if (lWidth > 0.0)
				{
					mWidth.setValue( lWidth );
				}
				double lHeight = mSizeWrapper.getHeight();
				if (lHeight > 0.0)
				{
					mHeight.setValue( lHeight );
				}
			}

			// The enabled state is set once before the listener is attached, then again on every
			// device change.
			updateEnabledState();
			
			mDevice.addActionListener(new DeviceChangedHandler());
		}
		
		/**
		 * A TIFF device disables and clears the drum name; any other device, including automatic
		 * or unknown ids, leaves it enabled.
		 */
		private void updateEnabledState()
		{
			DEV_TDevice lDevice = getDevice( (String) mDevice.getSelectedItem());
			if (lDevice != null)
			{
				if ("TIFF".equals(lDevice.getCategory()))
				{
					// The selected device is a TIFF device, so disable drum name
					mDrumNameContainer.setEnabled(false);
					mDrumName.setEnabled(false);
					mSelectDrumNameButton.setEnabled(false);
					// Clearing the text means a TIFF size is saved with an empty drum name.
					mDrumName.setText("");
				}
				else
				{
					mDrumNameContainer.setEnabled(true);
					mDrumName.setEnabled(true);
					mSelectDrumNameButton.setEnabled(true);
				}
			}
			else
			{
				mDrumNameContainer.setEnabled(true);
				mDrumName.setEnabled(true);
				mSelectDrumNameButton.setEnabled(true);
			}
		}

		private MQ_TMQSizeWrapper getSizeWrapper()
		{
			return mSizeWrapper;
		}

		/**
		 * Linear search by id; returns null when no device matches, which includes the automatic
		 * entry unless a device has an empty id.
		 */
		private DEV_TDevice getDevice(String aId)
		{
			for (DEV_TDevice lDevice : mDevices)
			{
				if (aId.equals(lDevice.getId()))
				{
					return lDevice;
				}
			}
			return null;
		}

		private class DeviceComparator
		implements Comparator< DEV_TDevice >
		{
			@Override
			public int compare(DEV_TDevice aDevice1, DEV_TDevice aDevice2)
			{
				// Sorting is by display name using the default locale's rules, not by id.
				return Collator.getInstance().compare( aDevice1.getName(), aDevice2.getName() );
			}
		}

		/**
		 * Wraps the combo's original renderer and hands it display text instead of the id: the
		 * automatic placeholder for the empty id, the device name when known, else the raw id.
		 * Values that are not strings are passed on as null.
		 */
		private class DeviceRenderer
		implements ListCellRenderer< Object >
		{
			private ListCellRenderer< Object > mDelegate;

			public DeviceRenderer(ListCellRenderer<Object> aDelegate)
			{
				mDelegate = aDelegate;
			}

			@Override
			public Component getListCellRendererComponent(JList<? extends Object> aList, Object aValue, int aIndex, boolean aIsSelected, boolean aCellHasFocus)
			{
				String lCDI = null;
				if ("".equals( aValue ))
				{
					lCDI = Loc.translate( "mergequeues.placeholdertext.AUTOMATIC" );
				}
				else if (aValue instanceof String)
				{
					DEV_TDevice lDevice = getDevice( (String) aValue );
					if (lDevice != null)
					{
						lCDI = lDevice.getName();
					}
					else
					{
						lCDI = (String) aValue;
					}
				}
				return mDelegate.getListCellRendererComponent( aList, lCDI, aIndex, aIsSelected, aCellHasFocus );
			}
		}
		
		private class DeviceChangedHandler
		implements ActionListener
		{
			@Override
			public void actionPerformed(ActionEvent aEvent)
			{
				updateEnabledState();
			}
		}
		
		/**
		 * Lists the supported drums for the selected device, with the automatic entry giving drums
		 * across all devices, and puts the picked name in the drum field. A failure leaves the
		 * list empty or partial, and the browser still opens.
		 */
		private class SelectDrumNameActionHandler
		implements ActionListener
		{
			@Override
			public void actionPerformed(ActionEvent aEvent)
			{
				Component lSource = (Component) aEvent.getSource();
				Window lParent = SwingUtilities.getWindowAncestor( lSource );
				
				String lDeviceCDI = (String) mDevice.getSelectedItem();

				List< String > lDrumNames = new ArrayList<String>();
				try
				{
					BGUtilities.setGlobalBusyOn( lSource );

					// The provider's device list was set by the caller of editSize before this
					// dialog opened.
					lDrumNames.addAll(mDrumInfoProvider.getSupportedDrumNames(lDeviceCDI));

					Collections.sort( lDrumNames, Collator.getInstance() );
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					BGUtilities.setGlobalBusyOff( lSource );
				}

				BG_TStringBrowser lBrowser = new BG_TStringBrowser( lParent, Loc.translate( "mergequeues.title.SELECT_A_DRUM" ), Loc.translate( "mergequeues.header.DRUM" ), lDrumNames.toArray(new String[ lDrumNames.size() ]) );
				lBrowser.setTitle( Loc.translate( "applications.caption.SELECT" ) );
				lBrowser.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
				lBrowser.setVisible( true );
				String[] lSelection = lBrowser.getStrings();
				// Only a single chosen name is applied; otherwise the drum field keeps its text.
				if ((lSelection != null) && (lSelection.length == 1))
				{
					mDrumName.setText(lSelection[0]);
				}
			}
		}
	}
}
