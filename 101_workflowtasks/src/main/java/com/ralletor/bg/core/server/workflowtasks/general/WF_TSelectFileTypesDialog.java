/*
 * A modal dialog that lets the user split the file types reported by a file-server proxy into an
 * available list and a used list. Build fills the available model from the proxy and wires both
 * lists, the arrow buttons and OK/Cancel to one shared action listener. That listener's add and
 * remove commands move the selected strings between the two sorted models. SetFileTypes preselects
 * types before the dialog is shown, ShowDialog blocks until OK or Cancel hides it, and
 * GetFileTypes then reads the used model.
 */
package com.ralletor.bg.core.server.workflowtasks.general;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.core.server.utl.StringCompareCaseInsensitive;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog for modifying the FileType setting: file types are moved between
 * the list of available types and the list of used types.
 **/
public class WF_TSelectFileTypesDialog extends JDialog implements BG_IFreeable {
	/**
	 * Returned by getPreferredSize, so pack() at the end of Build sizes the dialog to 450 by 350
	 * pixels whatever the list contents are.
	 */
	private final static Dimension	sSize			= new Dimension( 450, 350 );

	/**
	 * Button icons: the right arrow moves the selected types into the used list, and the left
	 * arrow moves them back.
	 */
	private final static BG_TImageIcon	sLeft			= BG_TImageIcon.LoadImageFor( "arrow2left" );	//$NON-NLS-1$
	private final static BG_TImageIcon	sRight			= BG_TImageIcon.LoadImageFor( "arrow2right" );	//$NON-NLS-1$

	private JList					iAvailableFileTypesList;
	private JList					iUsedFileTypesList;
	private FileTypesListModel		iAvailableFileTypesModel;
	private FileTypesListModel		iUsedFileTypesModel;
	private JButton					iBAdd;
	private JButton					iBRemove;
	/**
	 * Only the OK and Cancel handlers set this, just before they hide the dialog; it starts false,
	 * so ShowDialog reports a dialog closed by other means as accepted.
	 */
	private boolean					iCanceled		= false;
	private WF_TSelectFileTypesDialog.AL	iAL;
	private Renderer				iRenderer;

	/**
	 * Because the dialog is created modal, setVisible blocks until a button handler hides it; the
	 * result is then true for OK and false for Cancel.
	 */
	public boolean  ShowDialog () {
		setVisible( true );
		return !iCanceled;
	}
	public WF_TSelectFileTypesDialog(Frame parent, FS_TProxy fs) {
		super(parent, Loc.translate( "wf.title.selectfiletypes" ), true );	//$NON-NLS-1$
        
		BGUtilities.setLocationCentered(parent,this);
		Build( fs );
	}
	public WF_TSelectFileTypesDialog(Dialog parent, FS_TProxy fs ) {
		super(parent, Loc.translate( "wf.title.selectfiletypes" ), true );	//$NON-NLS-1$
        
		BGUtilities.setLocationCentered(parent,this);
		Build( fs );
	}
	public Dimension getPreferredSize() {
		return sSize;
	}
	private void Build( FS_TProxy fs ) {
		BG_TList	fileTypes = null;

		try {
			// If the proxy call throws, the stack trace is printed and fileTypes stays null, so
			// the dialog still opens, with an empty available list.
			fileTypes = fs.SupportedFileTypes();

		} catch (Throwable e) {
			e.printStackTrace();
		}

		iRenderer = new Renderer();
		iAvailableFileTypesModel = new FileTypesListModel();
		iAvailableFileTypesList = new JList( iAvailableFileTypesModel );
		// With a prototype value the list takes its cell size from this one string instead of
		// measuring every entry.
		iAvailableFileTypesList.setPrototypeCellValue( "XXXXXXXXXXXXX" ); //$NON-NLS-1$
		iAvailableFileTypesList.setCellRenderer( iRenderer );
		iAvailableFileTypesList.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
        
		// The Add button is enabled only while at least one available type is selected; the
		// listener reads iBAdd, which is assigned further down in Build, so no selection change
		// may occur before then.
		iAvailableFileTypesList.getSelectionModel().addListSelectionListener( new ListSelectionListener () {
			public void  valueChanged (ListSelectionEvent ev) {
				if (iAvailableFileTypesList.getSelectedValues().length == 0) {
					iBAdd.setEnabled( false );
				} else {
					iBAdd.setEnabled( true );
				}
			}
		});
        
		iUsedFileTypesModel = new FileTypesListModel();
		iUsedFileTypesList = new JList( iUsedFileTypesModel );
		iUsedFileTypesList.setPrototypeCellValue( "XXXXXXXXXXXXX" ); //$NON-NLS-1$
		iUsedFileTypesList.setCellRenderer( iRenderer );
		iUsedFileTypesList.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
		iUsedFileTypesList.getSelectionModel().addListSelectionListener( new ListSelectionListener () {
			public void  valueChanged (ListSelectionEvent ev) {
				if (iUsedFileTypesList.getSelectedValues().length == 0) {
					iBRemove.setEnabled( false );
				} else {
					iBRemove.setEnabled( true );
				}
			}
		});
        
		// Each supported type goes through addItem, which re-sorts after every insert, so the list
		// ends up sorted whatever order the proxy returns.
		if (fileTypes != null) { 
			for (Enumeration en = fileTypes.elements(); en.hasMoreElements();) {
				iAvailableFileTypesModel.addItem( (String)en.nextElement() );
			}
		}

		iAL = new AL();

		JButton	cancel = new JButton( Loc.translate( "applications.caption.CANCEL") ); //$NON-NLS-1$
		cancel.setActionCommand( "cancel"); //$NON-NLS-1$
		cancel.addActionListener( iAL );

		JButton	Ok = new JButton( Loc.translate( "applications.caption.OK") ); //$NON-NLS-1$
		Ok.setActionCommand( "ok"); //$NON-NLS-1$
		Ok.addActionListener( iAL );

		JPanel	okcancel = new JPanel(new GridLayout( 1, 2, 5, 5 ));
		okcancel.add( Ok );
		okcancel.add( cancel );

		iBAdd = new JButton( sRight );
		iBAdd.setActionCommand( "add" );	//$NON-NLS-1$
		iBAdd.addActionListener( iAL );
		// Both arrow buttons start disabled because neither list has a selection yet; the
		// selection listeners turn them on.
		iBAdd.setEnabled( false );
        
		iBRemove = new JButton( sLeft );
		iBRemove.setActionCommand( "remove" );	//$NON-NLS-1$
		iBRemove.addActionListener( iAL );
		iBRemove.setEnabled( false );
        
		JPanel	addremove = new JPanel(new GridLayout( 2,1,5,5 ));
        
		addremove.add( iBAdd );
		addremove.add( iBRemove );
        
		JLabel labAv = new JLabel( Loc.translate( "wf.lab.AVFILETYPES" ) ); //$NON-NLS-1$
		JLabel labUs = new JLabel( Loc.translate( "wf.lab.USEDFILETYPES" ) ); //$NON-NLS-1$

		JScrollPane scrollLeft = new JScrollPane( iAvailableFileTypesList ); 
		JScrollPane scrollRight = new JScrollPane( iUsedFileTypesList ); 

		// Column 0 holds the available list, column 1 the arrow buttons and column 2 the used
		// list; row 0 has the captions, row 1 the lists, row 2 a separator across all three
		// columns and row 3 the OK/Cancel pair aligned right.
		JPanel center = new JPanel( new GridBagLayout() );
		GridBagConstraints c = new GridBagConstraints();

		c.insets = new Insets( 0, 0, 0, 0 );

		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.NORTHWEST;
		// Both list columns get weight 0.5 and the button column gets 0, so extra width is split
		// evenly between the two lists.
		c.weightx = .5;
		c.fill = GridBagConstraints.HORIZONTAL;
        
		center.add( labAv, c );

		c.gridx = 2;
		// The six-pixel left inset applies only to the right-hand column and is reset afterwards,
		// which leaves a gap between the two list columns.
		c.insets.left = 6;
		center.add( labUs, c );
		c.insets.left = 0;
		c.insets.top = 2;
		c.gridy++;

		c.gridx = 0;
		// Weight 1 on the list row gives it all extra height, while the caption, separator and
		// button rows keep their preferred heights.
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
        
		center.add( scrollLeft, c );
		c.insets.left = 6;
		c.gridx = 2;
		center.add( scrollRight, c );

		c.gridx = 1;
		c.weightx = .0;
		c.weighty = .0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		center.add( addremove, c );

		c.insets.left = 0;
		c.insets.top = 8;
		c.gridwidth = 3;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.gridy++;
		c.gridx = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		center.add( new JSeparator(), c );

		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.gridy++;
		center.add( okcancel, c );
		center.setBorder( new EmptyBorder( 11, 11, 11, 11 ));

		getContentPane().setLayout( new BorderLayout() );
		getContentPane().add( center, BorderLayout.CENTER );

		pack();
	}

	/**
	 * Returns the used model's own backing vector rather than a copy, so changes made through it
	 * fire no list events.
	 */
	public Vector GetFileTypes () {
		return iUsedFileTypesModel.getItems();
	}
	/**
	 * First moves whatever is currently selected in the used list back to the available list, then
	 * moves each given type to the used list in iteration order. A type that is not among the
	 * available ones is still added to the used list, because the available model's removeItem
	 * ignores it.
	 */
	public void SetFileTypes( Vector fileTypes ) {
		Object[]	presel = null;
		RemoveUsedFileTypes(iUsedFileTypesList.getSelectedValues());
		if (fileTypes != null) {
			Object[] sel = new Object[fileTypes.size()];
			int cnt = 0;
			for (Iterator it = fileTypes.iterator(); it.hasNext();) {
				sel[cnt++] = it.next();
			}
			AddUsedFileTypes(sel);
		}
	}

	/**
	 * A list model over a vector that is re-sorted with its comparator; each change fires the
	 * matching interval event so that the JList updates only the affected rows.
	 */
	class FileTypesListModel extends AbstractListModel {
		SortVector		iFileTypes = new SortVector( new StringCompareCaseInsensitive() );

		/**
		 * The index is looked up after sorting, so the insert event names the item's sorted
		 * position rather than the end of the list; with duplicate names indexOf reports the first
		 * equal entry.
		 */
		void addItem( Object o ) {
			iFileTypes.add( (String)o );
			iFileTypes.Sort();
			int idx = iFileTypes.indexOf( o );
			fireIntervalAdded( this, idx, idx );
		}

		/**
		 * Absent items are ignored; otherwise the index is taken before removal so the
		 * removed-interval event names the row the item occupied.
		 */
		void removeItem( Object o ) {
			int idx = iFileTypes.indexOf( o );
			if ( idx < 0 )
				return;
			iFileTypes.remove( o );
			fireIntervalRemoved( this, idx, idx );
		}
		public Object getElementAt( int i ) {
			return (String)iFileTypes.get( i );
		}
		/**
		 * Reports the whole former range from 0 to size-1 in one event; an empty model fires
		 * nothing, which avoids an interval ending at -1.
		 */
		public void removeAll() {
			if (!iFileTypes.isEmpty()) {
				int max = iFileTypes.size();
				iFileTypes.clear();
				fireIntervalRemoved( this, 0, max - 1 );
			}
		}
		public int getSize() {
			return iFileTypes.size();
		}
		public Vector getItems() {
			return iFileTypes;
		}
	};

	/**
	 * Each entry is added to the used model before it is removed from the available one; a name
	 * missing from the available list is only added.
	 */
	private void AddUsedFileTypes( Object[]	data ) {
		for (int i = 0; i < data.length; i++ ) {
			iUsedFileTypesModel.addItem( data[i] );
			iAvailableFileTypesModel.removeItem( data[i] );
		}
	}
	private void RemoveUsedFileTypes( Object[]	data ) {
		for (int i = 0; i < data.length; i++ ) {
			iAvailableFileTypesModel.addItem( data[i] );
			iUsedFileTypesModel.removeItem( data[i] );
		}
	}


	/**
	 * One listener serves all four buttons and branches on the action command strings set in
	 * Build; OK and Cancel record the outcome before hiding the dialog, which releases the blocked
	 * ShowDialog call.
	 */
	class AL implements ActionListener {
		public void actionPerformed(ActionEvent ev) {
			String	cmd = ev.getActionCommand();
			if ( cmd.equals("cancel")) {			//$NON-NLS-1$
				iCanceled = true;
				setVisible( false );
			} else if ( cmd.equals("ok")) {			//$NON-NLS-1$
				iCanceled = false;
				setVisible( false );
			} else if ( cmd.equals("add") ) {		//$NON-NLS-1$
				Object[] o = iAvailableFileTypesList.getSelectedValues();
				AddUsedFileTypes( o );
			} else if ( cmd.equals("remove") ) {	//$NON-NLS-1$
				Object[] o = iUsedFileTypesList.getSelectedValues();
				RemoveUsedFileTypes( o );
			}
		}
	}

	/**
	 * A single instance serves both lists; each call reconfigures it for the cell, then wraps the
	 * default border with two pixels of empty space on the left.
	 */
	class Renderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected,
					cellHasFocus);
			setBorder( BorderFactory.createCompoundBorder( super.getBorder(),
					BorderFactory.createEmptyBorder( 0, 2, 0, 0 )) );
			return this;
		}
	}

	/**
	 * Drops the references to the models, lists, renderer and listener, after which GetFileTypes
	 * and SetFileTypes can no longer be used.
	 */
	public void  BGFree() {
		iAvailableFileTypesModel = null;
		iAvailableFileTypesList = null;
		iUsedFileTypesModel = null;
		iUsedFileTypesList = null;

		iRenderer = null;
		iAL = null;
	}

}
