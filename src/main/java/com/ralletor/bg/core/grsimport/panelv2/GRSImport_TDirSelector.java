/*
 * Shows a modal dialog in which the user browses file-server folders as an expandable tree and
 * picks one; on OK its URL is stored in the options model under the given option key. The
 * top-level entries come from configuration keys and are offered both in the list and in a combo
 * box. Choosing a combo entry or pressing Up rebuilds the tree from that node through setRoot.
 * Each node is a seven-element Vector (level, URL, expanded flag, display type, URL, two
 * integers); iNodes keeps every node loaded so far and iDisplayNodes holds the visible rows in
 * order. opendirectory toggles a node: explode fetches children from the file server and splices
 * them in after it, and implode removes the deeper rows that follow it.
 */
package com.ralletor.bg.core.grsimport.panelv2;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.utl.Compare;
import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
    An independent FileChooser.
*/

class GRSImport_TDirSelector extends javax.swing.JDialog
{
	// variables
	protected TGF_TAbstractOptionsModel iModel;
	/**
	 * URL of the last row whose text was clicked; written to the model under iOption when OK is
	 * pressed, and null until a row is clicked.
	 */
	protected BG_TURL iCurSelection;
	/**
	 * Start level that Up moves one path segment higher through upLevel; init only loads the
	 * top-level entries while this is null.
	 */
	private BG_TURL iCurLevel;
	private int iLevel;
	/**
	 * Option key under which the chosen URL is stored in iModel.
	 */
	protected String iOption;
	// stores nodes and corresponding information connected with the nodes 
	protected Vector iNodes;
	// stores nodes that are displayed
	protected Vector iDisplayNodes;
	private Vector iRootNodes;
	private Vector iNames;
	/**
	 * Node currently selected in the combo, refreshed by ComboRenderer on every paint; null when
	 * the selection is not a node vector.
	 */
	protected Vector prev = null;
	/**
	 * Checked by ComboListener before it falls back to reloading the top-level entries.
	 */
	protected boolean action = true;
	
	// additional components
	// flag for root config nodes or import config nodes
	protected boolean iRootnode;
	// component which allows the user to pick a root node
    private JComboBox iCombo;
	private ComboListener combolist;
    /**
     * Shows iDisplayNodes, one row per node, drawn by cellrenderer.
     */
    protected JList iList;
    private JScrollPane iScroll;
    private JLabel iPathLabel;
	/**
	 * Read-only; shows the local name of the last clicked row.
	 */
	protected JTextField iPathField;
	private JButton iUp;
	private JButton iOK;
	private JButton iCancel;
	/**
	 * Draws the list rows; tableListener uses its getx to tell a click on a row's text from a
	 * click to the left of it.
	 */
	private GRSImport_TCellRenderer cellrenderer;
    
     public GRSImport_TDirSelector( TGF_TAbstractOptionsModel model , String option, BG_TURL startlevel,String title, Frame parent, boolean rootconfig )
    {
    
    	
    	this( model, option, startlevel, title, parent );
    	// The other constructor has already run init with iRootnode true, so the list is rebuilt
    	// here: true reads the RootNodes keys, false the ImportNodes keys. init fills the lists
    	// only while iCurLevel is null; otherwise both node lists stay empty.
    	iRootnode = rootconfig;
        init();
        iList.setListData( iDisplayNodes );	
     
    }
    /**
     * Builds the widgets, loads the top-level entries and lays out the dialog. When a start level
     * is given, it opens the tree at the parent of that level.
     */
    public GRSImport_TDirSelector( TGF_TAbstractOptionsModel model , String option, BG_TURL startlevel,String title, Frame parent )
    {
    
    	
        super( parent , title );
        // Registers the grsimport text database before the OK and Cancel captions are translated
        // below.
        Loc.addDatabase("grsimport");
        iRootnode = true;
        iOption = option;
        iModel = model;
		iNodes = new Vector();
		iDisplayNodes = new Vector();
		iRootNodes = new Vector();
		
		
		// initialize components
		iCombo = new JComboBox();
        iNames = new Vector();
        iNames.addElement("Name");

		// The list starts with an empty DefaultListModel; each setListData call later replaces
		// that model with one over iDisplayNodes.
		iList = new JList( new DefaultListModel() );
		iList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION );
		iScroll = new JScrollPane( iList );
		iScroll.setPreferredSize(new Dimension(360,200));
		iScroll.getViewport().setBackground( Color.white );
		iPathLabel = new JLabel( "Path" );
		iPathField = new JTextField( 30 );
        iPathField.setEditable(false);
		iUp = new JButton( UIManager.getIcon( "FileChooser.upFolderIcon" ) );
		Dimension size = iUp.getPreferredSize();
        size.width -= 26;
        size.height -= 8;
		iUp.setPreferredSize( size );
		
		iOK = new JButton(Loc.translate("grsimport.dirselector.caption.OK"));
 		iCancel = new JButton(Loc.translate("grsimport.dirselector.caption.Cancel"));

		
		// set listeners
		ButtonListener listener = new ButtonListener();
		iUp.addActionListener( listener );
		iOK.addActionListener( listener );
		iCancel.addActionListener( listener );
		iList.addMouseListener(new tableListener());

		cellrenderer = new GRSImport_TCellRenderer( this );
		
		// init runs before the combo listener is attached, so filling the combo here triggers no
		// setRoot call.
		init();
		
		
		combolist = new ComboListener();
		iCombo.addActionListener(combolist);
		
        
        if( startlevel != null )
		{
			iCurLevel = startlevel;
			iCurSelection = null;
			iLevel = findLevel(iCurLevel);
		}
		else
		{
		   
			iCurLevel = null;
			iCurSelection = null;
			iLevel = 0;
		}	
		
		
		iList.setCellRenderer(cellrenderer);
		
		setSize( new Dimension( 410, 360 ) );
		// Modal, so showing the dialog blocks the caller until OK or Cancel disposes it.
		setModal( true );
        setResizable( false );
		
		layoutcomponents();
		iList.setListData( iDisplayNodes );
		
		if( startlevel == null )
		{
		// Selects the trailing empty entry. If this fires ComboListener, its cast to Vector fails
		// and the catch reloads the top-level entries.
		iCombo.setSelectedIndex(iCombo.getItemCount()-1);
	
		
		}
		if (startlevel!= null)
        {
			
			
        	// upLevel moves iCurLevel one segment up before setRoot, so the tree opens at the
        	// parent of startlevel. Both branches call setRoot with the new iCurLevel and differ
        	// only in catching its exceptions. When the last '/' of startlevel is at index 6,
        	// upLevel returns "" and leaves iCurLevel unchanged.
        	if(!upLevel().equals(""))
        	{
        		try
        		{
        			setRoot(iCurLevel);
        		}
        		
        		catch(Exception ex)
        		{
        			ex.printStackTrace();
        		}
        	}
        	else
        	{
				setRoot(iCurLevel);
        	}
        	
			
        }
    }
    
    
    /**
     * Lays the content pane out as a four-row GridBag: the combo and Up button, the scrolling
     * list, the path label and field, then OK and Cancel in the left half of a two-column grid
     * whose right half is an empty label.
     */
    private void layoutcomponents()
    {
	    	JPanel top = new JPanel();
			JPanel middle = new JPanel();
			JPanel bottom = new JPanel();
			JPanel fileselect = new JPanel();
			GridBagLayout layout = new GridBagLayout();
			
			

			getContentPane().setLayout(layout);
			GridBagConstraints c = new GridBagConstraints();
			/*
			 * Fileselection layout
			 * 
			 */
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.NORTHWEST;
			c.insets = new Insets( 4, 4, 4, 4 );
			layout.addLayoutComponent(fileselect,c);
			getContentPane().add(fileselect);
			
			GridBagLayout svLay = new GridBagLayout();
			fileselect.setLayout(svLay);
			GridBagConstraints svCons = new GridBagConstraints();
			

			svCons.gridx = 0;
			svCons.gridy = 0;
			
			
			svCons.fill = GridBagConstraints.HORIZONTAL;
			svCons.anchor = GridBagConstraints.NORTHWEST;
			svCons.insets = new Insets( 4, 4, 4, 4 );
			
			svLay.addLayoutComponent(iCombo,svCons);
			
			fileselect.add(iCombo);
			// Only the width is fixed at 175; the height keeps the combo's own preferred height.
			iCombo.setPreferredSize(new Dimension(175,iCombo.getPreferredSize().height));
			
			svCons.gridx = 1;
			svCons.weightx = 0;
			svCons.fill = GridBagConstraints.NONE;
			svLay.addLayoutComponent(iUp,svCons);
			fileselect.add(iUp);
			
			/*
			 * 
			 * middle layout
			 */
			c.gridy = 1;
			// Row weights end up 0, 3, 1 and 1, because the button row keeps the 1 set for the
			// path row. The list row therefore takes three fifths of any extra height.
			c.weighty = 3.0;
			c.fill = GridBagConstraints.BOTH;
			layout.addLayoutComponent(middle,c);
			getContentPane().add(middle);
			JPanel panel = new JPanel( new BorderLayout() );
			panel.add( "Center", iScroll );
			panel.setBackground( Color.white );
			middle.add( panel );
			
			
			/*
			 * 
			 * path layout
			 */
			
			c.gridy = 2;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			layout.addLayoutComponent( bottom, c);
			getContentPane().add( bottom);
			GridBagLayout bottomlayout = new GridBagLayout();
			bottom.setLayout(bottomlayout);
			GridBagConstraints bottomcon = new GridBagConstraints();

			bottomcon.gridx = 0;
			bottomcon.gridy = 0;
			
			bottomcon.fill = GridBagConstraints.NONE;
			bottomcon.anchor =  GridBagConstraints.NORTHWEST;
			bottomcon.insets = new Insets( 4, 4, 4, 4 );
			bottomlayout.addLayoutComponent( iPathLabel , bottomcon);
			bottom.add( iPathLabel);
			
			bottomcon.gridx = 1;
			bottomcon.fill = GridBagConstraints.HORIZONTAL;
			bottomlayout.addLayoutComponent( iPathField , bottomcon);
			bottom.add(iPathField);

			
			/*
			 * 
			 * buttonlayout
			 */
			c.gridy = 3;
			// c still carries weighty 1 and HORIZONTAL fill from the path row.
			layout.addLayoutComponent( top, c);
			getContentPane().add(top);
			JPanel topPanel = new JPanel();
			JLabel bottomPanel = new JLabel();
			
			
			top.setLayout(new GridLayout(1,2));
			top.add(topPanel);
			top.add(bottomPanel);
			GridLayout buttonLayout = new GridLayout(1,2);
			topPanel.setLayout(buttonLayout);
			buttonLayout.setHgap(5);
			
			topPanel.add(iOK);
			topPanel.add(iCancel);
		
    }
    
    
	/**
	 * Rebuilds iNodes and iDisplayNodes from the configuration keys under the RootNodes or
	 * ImportNodes path, sorted by name. It then refills the combo with those same node vectors
	 * plus a trailing empty string, which is left selected. An exception while reading keys leaves
	 * both lists empty, since nodes are copied into them only after all keys are read and sorted.
	 */
	private void init()
	{
		try
		{
			// sort Vector
			SortVector v = new SortVector( new TreeElementCompare() );
			
			String path; 
						
			if( iRootnode )
			{
				path = new String( "Servers/FileServer/RootNodes/" );
			}
			else
			{
				path = new String( "Servers/FileServer/ImportNodes/" );
			}
			// Both lists are cleared even when no configuration lookup follows.
			iNodes.removeAllElements();
			iDisplayNodes.removeAllElements();		
			// set data
			if( iCurLevel == null )
			{
				CFS_TProxy configp = iModel.GetProxyProvider().GetConfigServerProxy();
                Enumeration keyenum = configp.KeysAt( path ).elements();
				
				while (keyenum.hasMoreElements())
				{
					String key = keyenum.nextElement().toString();
					// Element 4 gets a suffix of '%40' (the percent-encoded '@') followed by a
					// host: the text after '@' in the key, or else the proxy provider's host. For
					// example, key 'data@srv1' gives '%40srv1', and key 'data' with host 'hostA'
					// gives '%40hostA'.
					StringBuffer extracet;
					// test if there is an @ sign
					if( key.indexOf( '@' ) != -1 )
					{
						extracet = new StringBuffer("%40".concat( key.substring( key.indexOf('@')+1 ) ) );
					}
					else
					{
						// use default extracet
						extracet = new StringBuffer( "%40".concat( iModel.GetProxyProvider().GetHost() ) );
					}
										
					// Node layout used throughout: 0 level, 1 URL, 2 expanded flag, 3 display
					// type, 4 URL used for sorting, 5 and 6 integers. Level 0 marks a top-level
					// entry, and tableListener reads element 5 as the x position where the expand
					// cross starts.
					Vector item = new Vector();
					// level
					item.addElement( new Integer( 0 ) );
					// Element 1 holds the configured value without the host suffix; every lookup
					// by URL compares this element.
					item.addElement( new BG_TURL(configp.Get(path.concat(key)).toString()) );
					System.out.println(extracet);
					System.out.println(configp.Get(path.concat(key)).toString().concat( extracet.toString() ));
					// not expanded
					item.addElement( new Boolean(false) );
					// display type
					item.addElement( "jobcontainer" );
					// add turl
					item.addElement( new BG_TURL(configp.Get(path.concat(key)).toString().concat(extracet.toString() ) ) );
					// place holder
					item.addElement( new Integer( 0 ) );
					item.addElement( new Integer( 0 ) );
					v.addElement(item);
				}		
			}
			// Sorts case-insensitively by the last segment of element 4, using TreeElementCompare.
			v.Sort();
			for( int i = 0; i < v.size(); i++ )
			{
				// The same vector objects go into both lists and the combo, so an expanded flag
				// set through one of them is seen through all three.
				iNodes.addElement( v.elementAt(i) );
				iDisplayNodes.addElement( v.elementAt(i) );
			}	
			
			
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		iList.setListData( iDisplayNodes);	
	
		iCombo.removeAllItems();
		for(int i = 0; i < iNodes.size();i++)
		{
			iCombo.addItem(iNodes.elementAt(i));
		}
		// The empty string is not a node vector. Selecting it makes ComboListener fall back to
		// reloading and makes ComboRenderer show a blank.
		iCombo.addItem(new String(""));

		iCombo.setSelectedIndex(iCombo.getItemCount()-1);
		
		iCombo.setRenderer(new ComboRenderer());
	}
	
	/**
 * Return the parent of this node
 * @param t BG_TURL 
 */

	
	private BG_TURL getParent( BG_TURL t )
	{
	
		
		  // Returns the URL with its last segment removed, or null when the last '/' is at index 7
		  // or earlier or the new URL cannot be built. The second check reuses the last '/'
		  // position of the full string, since temp itself is never shortened.
		  String temp =t.toString();
		  String temp2 = new String();
		  int testpos = temp.lastIndexOf("/");
		  if (!(testpos==7))
		  {
			  temp2=  temp.substring(0,testpos);
			  testpos = temp.lastIndexOf("/");
		  }
		  if (!(testpos <=7))
		  {
		  	try
		  	{
			  BG_TURL parent = new BG_TURL(temp2);
		
			  return parent;
		  	}
		  	catch(Exception e)
		  	{
			  
		  	}
	   	  }
		
		return null;
	}
	
	/**
	 * Returns the folder nodes below the given node, including the children of nodes that are expanded.
	 * @param t BG_TURL 
	 */
	
	
		
	private Vector explode( BG_TURL t )
	{
	
	
		// If the file server proxy cannot be obtained, null is returned, as it also is when
		// listing the children fails.
		FS_TProxy fileprox;
		try{fileprox = iModel.GetProxyProvider().GetFileServerProxy();}
		catch(Exception e){ e.printStackTrace(); fileprox=null;}

		if( fileprox != null )
		{
			try
		  	{
		  		
                Enumeration en = fileprox.Children( t ).elements();
                Vector items = new Vector();
				
				while( en.hasMoreElements())
				{
				
					BG_TFileInfo temp1 = (BG_TFileInfo)en.nextElement();
					Vector children2 = new Vector();
					
					// Only entries whose GetType() is 0 become nodes, one level below t. t's level
					// is read from iNodes, so the children of a t that is not loaded get level 0.
					if( temp1.GetType() == 0 )
					{
						Vector item = new Vector();
						// level
						item.addElement( new Integer(getLevel(t)+1) );
						// BG_TURL
						item.addElement(temp1.GetURL());
						// expanded
						int h = findIndexOfPath( temp1.GetURL(), iNodes );
						// An entry already in iNodes keeps its expanded flag, so reopening a
						// parent restores the subfolders that were expanded before.
						if( h != -1 )
						{
							item.addElement( new Boolean(((Boolean)((Vector)iNodes.elementAt( h )).elementAt(2)).booleanValue()) );
						}
						else
						{
							item.addElement( new Boolean(false) );
						}
						// icon
                          item.addElement( temp1.GetFileType() );
						// add turl
						item.addElement( temp1.GetURL() );

						// place holder
						item.addElement( new Integer( 0 ) );
						item.addElement( new Integer( 0 ) );
						// Entries whose file type is "hidden" are dropped.
						if (!item.elementAt(3).toString().equals("hidden"))
						{
							items.addElement(item);
						}
					}
				}
				// Expanded children are exploded recursively and their rows spliced in right after
				// them. Inserting at index+1 in reverse keeps their order, and h then skips the
				// inserted rows. Example: items [A (expanded), B] with explode(A) = [A1, A2]
				// become [A, A1, A2, B], and h goes from 0 to 2, then to B at 3.
				for (int h = 0; h < items.size(); h++)
				{
					if ( (Boolean) ((Vector)items.elementAt( h )).elementAt(2) )
					{
						Vector expandit = explode( (BG_TURL) ((Vector)items.elementAt( h )).elementAt(1) );
						int index = findIndexOfPath((BG_TURL) ((Vector)items.elementAt( h )).elementAt(1),items);
						for (int h3 = expandit.size()-1; h3 >= 0 ;h3-- )
						{
							items.insertElementAt(expandit.elementAt(h3),(index+1));
						}
						h = h + expandit.size();
					}
				}
				
				return items;
		  	}
			catch( Exception e )
			{
				e.printStackTrace();
			}
			
		}
		
		return null;
	}
	
	/**
	 * Removes the displaynodes that belong to this node from the displaynode vector.
	 * @param t BG_TURL of the node to collapse
	 */
	
	private void implode(BG_TURL t )
	{
		// get index of node in nodes
		int pos = findIndexOfPath(t,iNodes);
		System.out.println(pos);
		try
		{

			// Only nodes found in iNodes are collapsed. t must also be displayed, or the display
			// lookup throws and the outer catch ends the method silently.
			if( pos != -1 )
			{
				// set expanded to false
				((Vector)iNodes.elementAt( pos )).setElementAt( new Boolean(false), 2 );
				((Vector)iDisplayNodes.elementAt( findIndexOfPath( t, iDisplayNodes ) )).setElementAt( new Boolean(false), 2 );
				
				System.out.print("closed: ");
				System.out.println( ((Vector)iNodes.elementAt( pos )).elementAt(2) );
				
				// Removes the rows after t while their level is deeper than t's. Example: display
				// [R 0, A 1, A1 2, A2 2, B 1] with t = A removes A1 and A2 and stops at B. The
				// removed rows stay in iNodes, which opendirectory relies on so it does not add
				// them twice.
				pos = findIndexOfPath( t ,iDisplayNodes);
				// get next node
				int iteration = pos + 1;
				int currentlevel = (Integer) ((Vector)iDisplayNodes.elementAt( pos )).elementAt(0);
				// If t is the last displayed row, this lookup throws; the flags are already
				// cleared and nothing is removed.
				int nextlevel = (Integer) ((Vector)iDisplayNodes.elementAt( iteration )).elementAt(0); 
				while( currentlevel < nextlevel && iteration < iDisplayNodes.size() )
				{
					iDisplayNodes.removeElementAt( iteration );
					try
					{
						nextlevel = (Integer) ((Vector)iDisplayNodes.elementAt( iteration )).elementAt(0);
					}
					catch( Exception e )
					{
						// Running past the end sets -1 so the loop stops.
						nextlevel = -1;
					}
				}
			}
		}
		catch(Exception e){}


	}
	
	/**
	 * Returns "Folder" for any URL; setRoot stores the result as the display type.
	 */
	private String getType(BG_TURL t)
	{
		return "Folder";
	}
		
	/**
	 * Sets the selected root node to the root node of the first level
	 * the selected node is linked to the newly set node with a +-icon
	 * this function is used by the combo box when clicked
	 * @param t BG_TURL of the root node which is used to set the new root node
	 */
    
	private void setRoot(BG_TURL t)
	{

		Vector savedisplaynodes;
		Vector temp = new Vector();
		// A null t only refreshes the list. Otherwise the tree is rebuilt with t as its single
		// displayed root and then opened. After that, the previous tree is reattached below its
		// own entry if that entry is among t's listed children.
		if (t != null)
		{
			
			// The previous display list is kept, so its first row (the previous root) and the rows
			// below it can be reattached after the lists are rebuilt.
			savedisplaynodes = (Vector)UTL_TObjectCopier.Copy(iDisplayNodes);
			
			// level of the new root node
			int level = findLevel(t);
			Vector root = new Vector();
		    // level
		    root.addElement( new Integer( level ) );
			// BG_TURL
			root.addElement( t);
			// expanded
			root.addElement(new Boolean(false)  );
			// icon
			try{
				root.addElement(getType((BG_TURL)root.elementAt(1)));
			}
			catch (Exception e){
				
				e.printStackTrace();
			}
			
			// add turl
			root.addElement( t );
			// place holder
			root.addElement( new Integer( 0 ) );
			root.addElement( new Integer( 0 ) );
			
			
			// iNodes is reset to this single root only when t is not loaded yet; otherwise the
			// existing nodes stay, including t's stored expanded flag.
			if (findIndexOfPath(t,iNodes)==-1)
			{
				iNodes.removeAllElements();
				iNodes.addElement(root);
				
			}
			iDisplayNodes.removeAllElements();
			iDisplayNodes.addElement(root);
				
			// opendirectory toggles the node. A fresh root is not expanded, so it is expanded
			// here; a t already marked expanded in iNodes would be collapsed instead.
			opendirectory(t);
		
			
			// Looks up the previous root in iNodes; it is found when it is one of t's children, as
			// after Up.
			int index = findIndexOfPath( (BG_TURL)((Vector)savedisplaynodes.elementAt( 0 )).elementAt(1) ,iNodes);
			
			
			System.out.println("index of cpontainer: " + index);
			
				if ((iNodes.size()>1)&&((index != -1)))
				{
					((Vector)iNodes.elementAt( index )).setElementAt( new Boolean(true), 2);
				
					// Previous rows 1 onward are inserted after the previous root in reverse,
					// which keeps their order. This happens only when the previous root's level is
					// not 0, so top-level entries from init are not reattached. Example: with a
					// previous display of [C 2, C1 3] and Up to parent P, C is among P's children,
					// so C is marked expanded and C1 is inserted after it.
					for (int h = savedisplaynodes.size()-1; h>0; h--)
					{
					
							
						if(getLevel((BG_TURL)((Vector)savedisplaynodes.elementAt( 0 )).elementAt(1))!=0)
						{
		
							iNodes.insertElementAt(savedisplaynodes.elementAt(h),(index+1));
							iDisplayNodes.insertElementAt(savedisplaynodes.elementAt(h),(index+1));
			
						}
					}
					
				}
				else
				{
					// Otherwise the tree is reset to the top-level entries from init.
					Vector old = (Vector)UTL_TObjectCopier.Copy(iDisplayNodes);
					iNodes.removeAllElements();
					iDisplayNodes.removeAllElements();
					init();
					
					
				}
		}
		iList.setListData(iDisplayNodes);
		
	}
	
	/**
	 * gets the index  of a node in a vector of nodes, or -1 if it is not there 
	 * @param t BG_TURl
	 * @param iItemVector the vector which stores the nodes 
	 */
	
	private int findIndexOfPath( BG_TURL t, Vector iItemVector )
	{
		// Linear scan that compares the string form of element 1 with t's and returns the first
		// match. Element 4 is not compared, so the host suffix on top-level entries plays no part.
		boolean found = false;
		int iteration = 0;
		
		while( !found && iteration < iItemVector.size() )
		{
			if( ((BG_TURL)((Vector)iItemVector.elementAt(iteration)).elementAt(1)).toString().equals(t.toString()) )
			{
				found = true;
			}
			else
			{
				iteration++;
			}
		}
		if( found )
		{
			return iteration;
		}
		return -1;
	}
	
	/**
	 * Reads the expanded flag from iNodes, not from the display list; returns false for nodes
	 * never loaded.
	 */
	private boolean getExpand( BG_TURL t )
	{
		int pos = findIndexOfPath( t, iNodes );
		if (pos > -1)
		{
			return ((Boolean)(((Vector)iNodes.elementAt( pos )).elementAt(2))).booleanValue();
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Returns the level stored in iNodes, or -1 if t is not loaded. explode adds one to this
	 * value, so children of an unloaded node get level 0.
	 */
	private int getLevel( BG_TURL t )
	{
		int pos = findIndexOfPath( t, iNodes );
		if( pos > -1 )
		{
			return ((Integer)(((Vector)iNodes.elementAt( pos )).elementAt(0))).intValue();
		}
		return -1;
	}
	
	/**
	 * Counts how many path levels the given BG_TURL has below the part that ends at position 6.
	 * @param t BG_TURL of the component used as a rootnode
	 */
	
	private int findLevel( BG_TURL t )
    {
        int returnlevel = -1;
		String temp =t.toString();
		String temp2 = new String();
		int testpos = temp.lastIndexOf("/");
		while (!(testpos ==6))
		{
			returnlevel++;
			temp2=  temp.substring(0,testpos);
			temp = temp2;
			testpos = temp.lastIndexOf("/");
		}
		
		return returnlevel;
	
        		
	}
    
     private String upLevel()
	{
		if(iCurLevel != null)
		{	
			String temp =iCurLevel.toString();
		  	
		  	int testpos = temp.lastIndexOf("/");
		  	if (testpos!=6)
		  	{
			 	temp =  temp.substring(0,testpos);
				testpos = temp.lastIndexOf("/");
			  	try
			  	{
		
				  	if (testpos > 6)
				  	{
				  		iCurLevel = new BG_TURL(temp);
				  	}
				  	else
				  	{
				  		iCurLevel = null;
				  	}
		   	  	}
				
		   	  	catch(Exception e)
		   	  	{
				  e.printStackTrace();
		   	  	}
		  	}
			else
			{
				temp = "";
			}
	   	  	
	        return temp;
		}
		else
		{
			return "";
		} 
	}
	
	/**
	 * Toggles a node: collapses it if iNodes marks it expanded, otherwise fetches its children
	 * with explode and inserts them after it. where must be in iNodes, since its expanded flag is
	 * written at its iNodes index.
	 */
	protected void opendirectory( BG_TURL where )
	{
	
		// get index of where in iNodes
		int whereIndex = findIndexOfPath( where, iNodes );
		
		
		// collapse the node if it is expanded, otherwise expand it
		
		if( getExpand( where ) )
		{
			implode( where );
		}
		else
		{

			// explode node where
			
			Vector items = explode( where );
			Integer temp = new Integer(0);
			try
			{
				temp = (Integer) ((Vector)iNodes.elementAt( whereIndex+1 )).elementAt(0);
			}
			catch( Exception e )
			{
				temp = new Integer(0);
			}

			// A deeper next node in iNodes means the children are already loaded from an earlier
			// expansion, so they are not added to iNodes again; a missing next node counts as
			// level 0. Example: with iNodes [R 0, A 1, A1 2, B 1] and A collapsed, reopening A
			// finds A1 at level 2 > 1, so only the display list gets the children.
			if( temp.intValue() <= getLevel( where ) )
			{
				// add items to big vector
				int pos = whereIndex+1;
				for( int h = 0; h < items.size(); h++ )
				{
					iNodes.insertElementAt(items.elementAt(h),pos);
					pos = pos + 1;
				}
			}
			// set expanded of current node to true
			((Vector)iNodes.elementAt( whereIndex )).setElementAt( new Boolean(true), 2 );
			
			// If where is not in the display list, the lookup throws and the flag is set on the
			// first displayed row instead.
			try
			{
				((Vector)iDisplayNodes.elementAt( findIndexOfPath( where, iDisplayNodes ) )).setElementAt( new Boolean(true), 2 );
			}
			catch( Exception e )
			{
			
				((Vector)iDisplayNodes.elementAt(0)).setElementAt( new Boolean(true), 2 );
	
			}
			// add items to displayvector
			
			int pos = findIndexOfPath( where, iDisplayNodes );
			pos = pos + 1;
			for( int h = 0; h < items.size(); h++ )
			{
				iDisplayNodes.insertElementAt(items.elementAt(h),pos);
				pos = pos + 1;
			}
			
		}
		iList.setListData( iDisplayNodes );
	   	
	}
	
	/**
	 * Listener which calls the setRoot function when the combobox is clicked
	 *
	 */
	
	
	
	class ComboListener implements ActionListener
	{
		/**
		 * Rebuilds the tree around the chosen combo entry. Choosing the trailing empty string
		 * fails the cast to Vector. The catch then clears the current level and selection and
		 * reloads the top-level entries with init; upLevel then returns "" without changing
		 * anything, since iCurLevel is null.
		 */
		public void actionPerformed( ActionEvent ev )
        {
        	try
        	{
        		action = true;
        		Vector iteminfo = (Vector)iCombo.getSelectedItem();
            	setRoot( (BG_TURL) iteminfo.elementAt(1) );
         	
            	String temp = ((BG_TURL) iteminfo.elementAt(1)).toString();
            	temp = temp.substring(temp.lastIndexOf("/")+1,temp.length());
        	}
		  	catch(Exception e)
		  	{
				if(action)
				{
					iCurLevel = null;
					iCurSelection = null;
					iLevel = 0;
				
					init();
					iList.setListData( iDisplayNodes );
					upLevel();
				}
			}
		}	

	}
	
	
	/**
	 * Shows each combo entry as the last segment of its element-1 URL with the hard-drive icon. It
	 * shows a blank for the empty-string entry or for any value that is not a node.
	 */
	class ComboRenderer extends JLabel implements ListCellRenderer
   {
	    public ComboRenderer()
			{
		       
	    }
	    public Component getListCellRendererComponent(
				JList list,
				Object value,
		        int index,
		        boolean isSelected,
		        boolean cellHasFocus)
		{
		 
		  
		  removeAll();
			
				String filename = new String ();
				String label = new String("");
				setIconTextGap(4);
			try
			{	
				// Records the current combo selection in the outer prev field; a non-Vector
				// selection such as the empty entry leaves prev null.
				prev = ((Vector)iCombo.getSelectedItem()); 
           
		    			System.out.print("prev: ");
		    			System.out.println(prev);
                               
			}
			catch( Exception e ){prev = null;}
				
			// if -1, Selected Item Display
			
			if( index == -1 )
			{       
					// Index -1 is the closed combo's own display, which shows the selected node
					// rather than value.
					if (prev != null)
					{
		    			String temp = ((BG_TURL) prev.elementAt(1)).toString();
		    			// Keeps the text after the last '/', so a URL ending in '/Docs' shows
		    			// 'Docs'.
		    			temp = temp.substring(temp.lastIndexOf("/")+1,temp.length());
			    			System.out.print("name: ");
		    				System.out.println(temp);
		    				setText(temp);
		    				setIcon(UIManager.getIcon( "FileView.hardDriveIcon" ));
					}
					else
					{
						
						setText(" ");
						setIcon(UIManager.getIcon( "FileView.hardDriveIcon" ));
					}
				
				setOpaque(true);
				
		    }
		    else
		    {
		    	try
		    	{
		    		String temp = ((BG_TURL) ((Vector)value).elementAt(1)).toString();
		    			temp = temp.substring(temp.lastIndexOf("/")+1,temp.length());
			    			System.out.print("name: ");
		    				System.out.println(temp);
		    				setText(temp);
		    				setIcon(UIManager.getIcon( "FileView.hardDriveIcon" ));
		    	}
		    	catch(Exception e )
		    	{
		    					label = " ";                             
		    					setText(label);
		    					setIcon(UIManager.getIcon( "FileView.hardDriveIcon" ));
		    	
		    	}
		    		setOpaque(true);
		    }
		  
				
		   
		    // Set background and foreground colors as approproate
		   
		 if (!cellHasFocus && index == -1)
		 {   
		    	System.out.println();
			setBackground( UIManager.getColor("ComboBox.background") );
			setForeground( UIManager.getColor("ComboBox.foreground") );
		        
		    } 
		    else if ( isSelected && index != -1 )
		    {
			setBackground( UIManager.getColor("ComboBox.selectionBackground"));
		        setForeground( UIManager.getColor("ComboBox.selectionForeground"));
		    }
		    else
		    {
			setBackground( UIManager.getColor("ComboBox.background") );
			setForeground( UIManager.getColor("ComboBox.foreground") );
		    }
		   
			// Focus is passed on from the combo each time an entry is painted.
			iCombo.transferFocus();
			setBorder( new EmptyBorder( new Insets( 1,3,1,3 ) ) );
		   
	          
		    return( this );

		}
	    
    }
    
	/**
	 * Listener which determines what was clicked on
	 * ok, cancel or up button
	 * after clicking up, the path of the current level will be split up
	 *
	 */
	
    class ButtonListener implements ActionListener
    {
    	/**
    	 * Up moves iCurLevel one segment up and rebuilds the tree there; both branches call
    	 * setRoot and differ only in catching its exceptions. OK stores iCurSelection under
    	 * iOption and then closes; the stored value is null if no row text was clicked. Cancel
    	 * closes without storing.
    	 */
    	public void actionPerformed( ActionEvent ev )
    	{
    		
    		
    		if( (ev.getSource() == iUp ))
    		{
				String temp = upLevel();
				if( !temp.equals(""))
				{
				 	try
					{
						setRoot(iCurLevel);
					}
			
					catch(Exception e)
					{
					
					e.printStackTrace();
					}
				}
				else
				{
					setRoot(iCurLevel);
				}
			}		
					
				
			else if( ev.getSource() == iOK )
    		{
           		iModel.setOption(iOption, iCurSelection);
    			dispose();
    		}
    		else if( ev.getSource() == iCancel )
    		{
    			dispose();
    		}
    	}
    }

	/**
	 * Listener which checks if there was clicked on a cross( +-icon) or on a description
	 * a single click on the cross opens or closes the node, a single click on the description
	 * puts it into the text component and selects it
	 * a double click left of the text opens or closes the node
	 *
	 */
	
	
    class tableListener implements MouseListener
    {
    	public void mousePressed( MouseEvent evt ){}
    	
    	public void mouseClicked( MouseEvent evt ){}
    	
    	/**
    	 * Works on mouse release, when the pressed row is already the list selection. With no row
    	 * selected the index is -1, so the lookup throws, and the exception is caught and printed
    	 * below.
    	 */
    	public void mouseReleased( MouseEvent evt )
    	{

    		try
    		{
    			int open = iList.getSelectedIndex();
    			Vector nodeInfo = (Vector) iDisplayNodes.elementAt( open );
    			
    			if( evt.getClickCount() == 1 )
    			{
    				// A single click right of cellrenderer.getx(open) selects the row. A click
    				// from begincross to begincross+8 inclusive toggles it; element 5 is 0 as
    				// built in this class. Any other click also selects the row. Example: with
    				// begincross 20, clicks at x from 20 to 28 toggle.
    				int xcomponent = cellrenderer.getx(open);
    				int begincross = (Integer)((Vector)iDisplayNodes.elementAt( open )).elementAt(5);
    				int endcross = begincross+8;
    				System.out.print("xcomponent: ");
    				System.out.println(xcomponent);
    				System.out.print("begincross: ");
    				System.out.println(begincross);
    				System.out.print("endcross: ");
    				System.out.println(endcross);
    				System.out.print("place clicked: ");
    				System.out.println(evt.getPoint().x );
    				if( xcomponent< evt.getPoint().x)
    				{
    					System.out.println("clicked on text");
    					iPathField.setText((((BG_TURL)nodeInfo.elementAt(1)).LocalName()));
    					iCurSelection = ((BG_TURL)nodeInfo.elementAt(1));
    				}
    				else
	    			if( begincross <= evt.getPoint().x&& evt.getPoint().x <= endcross )
	    			{
    					// The busy cursor is reset in finally even when opening fails.
    					Cursor oldcursor = BGUtilities.setGlobalBusyOn(iList);	
	    				try
	    				{
	    				System.out.println("clicked on cross");
	    				BG_TURL opendirectory = (BG_TURL) ((Vector)iDisplayNodes.elementAt( open )).elementAt(1);
	    				opendirectory( opendirectory );
	    				}
	    				finally
	    				{
					BGUtilities.setGlobalBusyOff(iList, oldcursor);
	    				}
	    				
	    			}
	    			else
	    			{
	    				System.out.println("clicked on text");
	    				iPathField.setText((((BG_TURL)nodeInfo.elementAt(1)).LocalName()));
    					iCurSelection = ((BG_TURL)nodeInfo.elementAt(1));
	    			}
	    		}
	    		else
	    		if( evt.getClickCount() == 2 )
	    		{
    				// A double click at or left of getx toggles the row; a double click on the
    				// text only prints.
    				Cursor oldcursor = BGUtilities.setGlobalBusyOn(iList);
	    			try
	    			{
	    			if( cellrenderer.getx(open)< evt.getPoint().x)
	    			{
	    				System.out.println("clicked on text");
	    			}
	    			else
	    			{
	    				System.out.println("clicked on icon");
	    				BG_TURL turl = (BG_TURL) ((Vector)iDisplayNodes.elementAt( open )).elementAt(1);
	    				opendirectory(turl);
	    			}
		    		// When the row is more than 10 rows below the first visible one, scrolls so
		    		// the next 10 rows are shown, or up to the last row if fewer remain. Example:
		    		// with open 30, first visible 15 and 50 rows, 20 rows remain, so row 40 is
		    		// made visible; with 35 rows it is row 34.
		    		if( open != -1 && (open - iList.getFirstVisibleIndex()) > 10 )
		    		{
		    			if( (iList.getModel().getSize() - open ) >= 10 )
		    			{
		    				iList.ensureIndexIsVisible( (open + 10)  );
		    			}
		    			else
		    			{
		    				iList.ensureIndexIsVisible( (open + (iList.getModel().getSize() - open ) - 1 ) );
		    			}
		    		}
	    			}
	    			finally
	    			{
    				BGUtilities.setGlobalBusyOff(iList, oldcursor);
	    			}
	    		}
    		}
    		catch( Exception e )
    		{
				e.printStackTrace();
    		}
    	}
    	
    	public void mouseEntered( MouseEvent evt ){}
    	
    	public void mouseExited( MouseEvent evt ){}
    }
    
    /**
     * Orders nodes by the last '/' segment of element 4's toString2(), ignoring case, so 'alpha'
     * sorts before 'Beta'. lessThanOrEqual differs only in also returning true for equal names.
     */
    class TreeElementCompare implements Compare
    {
    	public boolean lessThan( Object o1 , Object o2 )
    	{
    		String temp1 = ((BG_TURL) ((Vector)o1).elementAt(4)).toString2();
    			temp1 = temp1.substring(temp1.lastIndexOf("/")+1,temp1.length());
    		String temp2 = ((BG_TURL) ((Vector)o2).elementAt(4)).toString2();
    			temp2 = temp2.substring(temp2.lastIndexOf("/")+1,temp2.length());
    		return( temp1.toLowerCase().compareTo(temp2.toLowerCase()) < 0 );
    	}
    	
    	public boolean lessThanOrEqual( Object o1 , Object o2 )
    	{
    		String temp1 = ((BG_TURL) ((Vector)o1).elementAt(4)).toString2();
    			temp1 = temp1.substring(temp1.lastIndexOf("/")+1,temp1.length());
    		String temp2 = ((BG_TURL) ((Vector)o2).elementAt(4)).toString2();
    			temp2 = temp2.substring(temp2.lastIndexOf("/")+1,temp2.length());
    		return( temp1.toLowerCase().compareTo(temp2.toLowerCase()) <= 0 );
    	}
    }
	
	
	
	
}
