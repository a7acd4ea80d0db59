/*
 * Shows step-and-repeat layout data as a read-only Swing tree inside a tab panel, and can export
 * the same tree as DOM elements. The constructor builds the panel and an empty tree. SetData reads
 * the "SARS" vector from the data's info table, wraps it in a DataModel and expands every row.
 * DataModel turns each attribute table into a grid-based or die-based node, merging die entries
 * that share a name into one node with several stations, and then reverses the order. Nodes hold
 * their lines as two-JLabel vectors, which the renderer draws side by side and getInfoAsElement
 * writes as "info" elements. getInfoAsElement needs a SetData call that returned true first,
 * because only then is iModel set.
 */
package com.ralletor.bg.core.server.ui.fileinfo.def;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IData;
import com.ralletor.bg.core.server.ui.fileinfo.FI_ITab;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class FI_TStepAndRepeat 
	extends FI_ITab
{

	// members
	// ------------------------------------------------------------------------

	private JPanel iPanel;
	/**
	 * Its model is replaced on each successful fill; until then it shows the default model JTree
	 * creates.
	 */
	private JTree iTree;
	
	private FI_IData iData;

	/**
	 * Set only by fill when "SARS" holds a Vector; a later failing fill leaves the previous model
	 * in place here and in the tree.
	 */
	private DataModel iModel;
	
	// constructor
	// ------------------------------------------------------------------------

	public FI_TStepAndRepeat () 
	{
		super();
		// Runs in the constructor so getPanel returns a built panel even before any SetData call.
		build ();
	}
	
	// interface definition functions
	// ------------------------------------------------------------------------

	public boolean SetData (FI_IData aData) 
	{  	    	
		iData = aData;
		
		// False when "SARS" is missing or is not a Vector; the tree then keeps whatever model it
		// had.
		return fill ();
	}

	public String getName () 
	{
		return Loc.translate("fi.name.STEPANDREPEAT");
	}

	/* (non-Javadoc)
	 * @see FI_ITab#getPanel()
	 */
	public JPanel getPanel() 
	{
		return iPanel;
	}
	
	// private functions
	// ------------------------------------------------------------------------
	
	private void build ()
	{
		iPanel = new JPanel();

		iTree = new JTree ();
		
		// The root is the bare Vector of top-level nodes with no useful text, so it is hidden, and
		// root handles let the top-level nodes still be expanded.
		iTree.setRootVisible(false);
		iTree.setShowsRootHandles(true);
		iTree.setCellRenderer(new MyTreeCellRenderer());
		
		JScrollPane treeView = new JScrollPane (iTree);
		// Matches the viewport to the tree so the empty area below the last row has the same
		// background.
		treeView.getViewport().setBackground(iTree.getBackground());

		iPanel.setLayout(new GridBagLayout());
		
		GridBagConstraints gc = new GridBagConstraints ();
		gc.anchor = GridBagConstraints.NORTHWEST;
		gc.insets = new Insets (0, 0, 0, 0);
		gc.gridx = 0;
		gc.gridy = 0;
		gc.weightx = 1.0;
		gc.weighty = 1.0;
		gc.fill = GridBagConstraints.BOTH;

		iPanel.add (treeView, gc);
	}
	
	private boolean fill ()
	{
		boolean result = false;
		
		// getInfo must return a Hashtable here, or the cast throws ClassCastException.
		Hashtable data = (Hashtable) iData.getInfo(); // WARNING: parser must use hashtable to fill ke data description
		Object o = data.get("SARS");
		if(o!=null) {
			if(o instanceof Vector) {
				iModel = new DataModel((Vector) o);
				
				iTree.setModel(iModel);
				// getRowCount is re-read on every pass, and expanding row i inserts its children
				// right after it, so all levels get expanded; e.g. rows 0,1, expanding row 0 with
				// 3 children gives rows 0..4 and the loop goes on through them.
				for(int i=0; i<iTree.getRowCount(); i++) {
					iTree.expandRow(i);
				}
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Tree model whose root is its own Vector; ContainerTreeNode objects are inner nodes and every
	 * other object, such as a label row, is a leaf. Listeners are stored, but no events are fired
	 * since the data is never changed after construction.
	 */
	private class DataModel 
	implements TreeModel
	{
		private Vector iData;
		private Vector iTreeModelListeners = new Vector ();
		
		public DataModel (Vector aData)
		{
			super ();
			
			//create tree model
			iData = new Vector (aData.size());
			
			// Maps a die name to that node's index in iData; indexes refer to the order before the
			// reversal below.
			Hashtable htDieIdx = new Hashtable ();
			for(Iterator it=aData.iterator(); it.hasNext(); ) {
				Hashtable htSAR = (Hashtable) it.next();
				// Entries without "Type", with any other type, or die entries without "Name" are
				// skipped.
				if(htSAR.containsKey("Type")) {
					String type = (String) htSAR.get("Type"); 
					if(type.equals(StepAndRepeat.sTypeGrid)) {
						iData.addElement(new GridBasedStepAndRepeat (htSAR));
					}
					else if(type.equals(StepAndRepeat.sTypeDie) && htSAR.containsKey("Name")) {
						String dieName = (String) htSAR.get("Name");
						
						// Example: die entries named A, B, A give node A at 0 and B at 1, and the
						// third entry becomes a second station of node 0.
						if(htDieIdx.containsKey(dieName)) {
							int iSarIdx = ((Integer) htDieIdx.get(dieName)).intValue();
							((DieBasedStepAndRepeat) iData.elementAt(iSarIdx)).addStation(htSAR);
						}
						else { // create new die based step and repeat
							iData.addElement(new DieBasedStepAndRepeat (htSAR));
							htDieIdx.put(dieName, new Integer(iData.size()-1));
						}
					}
				}
			}
					
			// invert order
			Vector newData = new Vector ();
			// Reversal happens only after all entries are read so the indexes in htDieIdx stay
			// valid while merging; e.g. [A, B] becomes [B, A].
			for( int i=iData.size()-1; i>=0; i--) {
				newData.addElement(iData.elementAt(i));
			}
			
			iData = newData;				
			
		}
		
		// TreeModel interface definition
		
		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeModel#addTreeModelListener(javax.swing.event.TreeModelListener)
		 */
		public void addTreeModelListener(TreeModelListener aListener) {
			iTreeModelListeners.addElement (aListener);			
		}

		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeModel#getChild(java.lang.Object, int)
		 */
		public Object getChild(Object aParent, int aIndex) {
			Object o = null;
			
			// Only the root Vector is answered directly; label-row Vectors fall through and get
			// null, just as isLeaf reports them as leaves.
			if((aParent instanceof Vector) && (aParent.equals(iData)))
			{
				o = ((Vector) aParent).elementAt(aIndex);
			}
			else if(aParent instanceof ContainerTreeNode)
			{
				o = ((ContainerTreeNode) aParent).getChildAt(aIndex);
			}
			return o;
		}

		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeModel#getChildCount(java.lang.Object)
		 */
		public int getChildCount(Object aParent) {
			// Label rows and unknown objects report 0 children.
			int result = 0;
			
			if((aParent instanceof Vector) && (aParent.equals(iData)))
			{
				result = ((Vector) aParent).size();
			}
			else if(aParent instanceof ContainerTreeNode){
				result = ((ContainerTreeNode) aParent).getChildCount();
			}
			
			return result;
		}

		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeModel#getIndexOfChild(java.lang.Object, java.lang.Object)
		 */
		public int getIndexOfChild(Object aParent, Object aChild) {
			// Stays -1 when the parent is a leaf or the child is not found, which is what
			// TreeModel expects.
			int index = -1;
			
			if((aParent instanceof Vector) && (aParent.equals(iData)))
			{
				index = ((Vector) aParent).indexOf(aChild);
			}
			else if(aParent instanceof ContainerTreeNode) {
				index = ((ContainerTreeNode) aParent).getIndexOfChild(aChild);			
			}
			return index;
		}

		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeModel#getRoot()
		 */
		public Object getRoot() {
			
			return iData;
		}

		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeModel#isLeaf(java.lang.Object)
		 */
		public boolean isLeaf(Object aElement) {
			// This test makes every label row a leaf, which is the case the renderer checks for
			// before drawing a row as two labels.
			boolean b = true;
			
			if(((aElement instanceof Vector) && (aElement.equals(iData))) || (aElement instanceof ContainerTreeNode)) {
				b = false;
			}
			
			return b ;
		}

		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeModel#removeTreeModelListener(javax.swing.event.TreeModelListener)
		 */
		public void removeTreeModelListener(TreeModelListener aListener) {
			iTreeModelListeners.removeElement (aListener);			
		}

		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeModel#valueForPathChanged(javax.swing.tree.TreePath, java.lang.Object)
		 */
		public void valueForPathChanged(TreePath arg0, Object arg1) {
		}
	}
	
	/**
	 * Base for nodes that keep ordered children: either label rows (a Vector of two JLabels) or
	 * nested nodes such as Station.
	 */
	private abstract class ContainerTreeNode
	{
		protected Vector iChildren;
		
		protected ContainerTreeNode ()
		{
			super();
			iChildren = new Vector ();
		}
		
		public Object getChildAt (int aIndex)
		{
			return iChildren.elementAt(aIndex);
		}
		
		public int getChildCount ()
		{
			int size = iChildren.size();
			
			return size;
		}
		
		public int getIndexOfChild (Object aObject)
		{
			
			return iChildren.indexOf(aObject);
		}

		/**
		 * Returns the live vector, not a copy; GridBasedStepAndRepeat copies a Station's rows into
		 * its own list through it.
		 */
		public Vector getChildren () 
		{
			return iChildren;			
		}
		
	}
	
	
	/**
	 * Shared base storing the node type and name, used for the tree text through toString.
	 */
	private class StepAndRepeat 
	extends ContainerTreeNode
	{

		public static final String sAttributeKeyType = "Type";
		public static final String sAttributeKeyName = "Name";

		public static final String sTypeGrid = "grid";
		public static final String sTypeDie  = "die";

		private String iType;
		/**
		 * Protected so DieBasedStepAndRepeat can replace it with its converted form after this
		 * constructor has run.
		 */
		protected String iName = "";
		
		protected StepAndRepeat (String aType, Hashtable aAttributes)
		{
			super();
			iType = aType;
			if (aAttributes.containsKey(sAttributeKeyName)) {
				iName = (String) aAttributes.get(sAttributeKeyName);
			}
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			// Stays empty for any type other than grid or die.
			String sResult = "";
			
			if(iType.equals(StepAndRepeat.sTypeGrid)) {
				sResult = Loc.translate("fi.sr.gridbased", iName);
			}
			else if(iType.equals(StepAndRepeat.sTypeDie)) {
				sResult = Loc.translate("fi.sr.diebased", iName);
			}					
			
			return sResult;
		}
	}
	
	private class GridBasedStepAndRepeat 
	extends StepAndRepeat
	{
		private static final String sAttributeKeyHNr = "HNr";
		private static final String sAttributeKeyVNr = "VNr";
		
		private Integer iHNr = null;
		private Integer iVNr = null;
		
		private Station iGraphics;
				
		/**
		 * Rows are added in the order VNr, HNr, then the station's front, back and count rows, all
		 * directly under this node, so a grid node shows a flat list with no station level.
		 */
		public GridBasedStepAndRepeat (Hashtable aAttributes) {
			super(StepAndRepeat.sTypeGrid, aAttributes);
			
			if(aAttributes.containsKey(GridBasedStepAndRepeat.sAttributeKeyVNr)) {
				iVNr = (Integer) aAttributes.get(GridBasedStepAndRepeat.sAttributeKeyVNr);

				Vector vRow = new Vector (2);
				vRow.addElement (new JLabel (Loc.translate("fi.sr.vnr.lbl")));
				vRow.addElement (new JLabel (Loc.translate("fi.sr.vnr.info", iVNr)));
				iChildren.addElement (vRow);
			}
			if(aAttributes.containsKey(GridBasedStepAndRepeat.sAttributeKeyHNr)) {
				iHNr = (Integer) aAttributes.get(GridBasedStepAndRepeat.sAttributeKeyHNr);

				Vector vRow = new Vector (2);
				vRow.addElement (new JLabel (Loc.translate("fi.sr.hnr.lbl")));
				vRow.addElement (new JLabel (Loc.translate("fi.sr.hnr.info", iHNr)));
				iChildren.addElement (vRow);
			}

			iGraphics = new Station (aAttributes);
			// The Station object is not added as a child; only its rows are copied, so its own
			// toString never appears for grid nodes.
			iChildren.addAll (iGraphics.getChildren());
			
			
			// Station already padded its labels to its own maximum plus 5, so those widths count
			// here: e.g. a VNr label 30 wide and station labels padded to 55 gives a maximum of
			// 55, and all labels become 60.
			alignStartingLabels(iChildren);
		}
	}
	
	private class DieBasedStepAndRepeat 
	extends StepAndRepeat
	{
		
		public DieBasedStepAndRepeat (Hashtable aAttributes) {
			super(StepAndRepeat.sTypeDie, aAttributes);
			
			try {
				// If the conversion throws, the raw name is kept; grouping in DataModel always
				// uses the raw "Name" value, not this converted one.
				iName = (new BG_TURL (iName)).toString2();
			}
			catch (Exception e) {
			}
			
			
			// The table that creates the node also supplies its first station.
			addStation (aAttributes);
		}
		
		public void addStation (Hashtable aAttributes) {
			// Each call adds one Station child, so a die node has one child per entry that shares
			// its name.
			iChildren.addElement(new Station (aAttributes));
		}
	}
	
	/**
	 * Builds the label rows for one station: front, back, and count only when the station has a
	 * name.
	 */
	private class Station 
	extends ContainerTreeNode
	{

		// attributes
		private static final String sAttributeKeyName = "Station";
		private static final String sAttributeKeyFront = "Front";
		private static final String sAttributeKeyFrontPage = "FrontPage";
		private static final String sAttributeKeyBack = "Back";
		private static final String sAttributeKeyBackPage = "BackPage";
		private static final String sAttributeKeyCount = "Count";
		
		private String iName = "";
		private BG_TURL iFront = null;
		/**
		 * Stays "-" when "Front" is missing or its text form is ":///".
		 */
		private String iSFront = "-";
		private Integer iFrontPage = null;
		private BG_TURL iBack = null;
		private String iSBack = "-";
		private Integer iBackPage = null;
		private Integer iCount = null;
		
		public Station (Hashtable aAttributes)
		{
			super();
			
			if(aAttributes.containsKey(Station.sAttributeKeyName)) {
				iName = (String) aAttributes.get(Station.sAttributeKeyName);
			}
			
			if(aAttributes.containsKey(Station.sAttributeKeyFront)) {
				iFront = (BG_TURL) aAttributes.get(Station.sAttributeKeyFront);
				String sFront = iFront.toString2();
				// A ":///" text form is treated like a missing entry and leaves the "-" shown.
				if(!sFront.equals(":///")) {
					iSFront = sFront;
				}
			}
			
			if(aAttributes.containsKey(Station.sAttributeKeyFrontPage)) {
				iFrontPage = (Integer) aAttributes.get(Station.sAttributeKeyFrontPage);
			}
			
			if(aAttributes.containsKey(Station.sAttributeKeyBack)) {
				iBack = (BG_TURL) aAttributes.get(Station.sAttributeKeyBack);
				String sBack = iBack.toString2();
				if(!sBack.equals(":///")) {
					iSBack = sBack;
				}
			}
			
			if(aAttributes.containsKey(Station.sAttributeKeyBackPage)) {
				iBackPage = (Integer) aAttributes.get(Station.sAttributeKeyBackPage);
			}
			
			{
			Vector vRow = new Vector (2);
			vRow.addElement (new JLabel (Loc.translate("fi.sr.front.lbl")));
			// The page number is shown only when both a front name and a page are known; otherwise
			// the plain name or "-" appears.
			if(iSFront.equals("-") || (iFrontPage == null)) {
				vRow.addElement (new JLabel (iSFront));
			}
			else {
				vRow.addElement (new JLabel (Loc.translate("fi.sr.front.info", iSFront, iFrontPage)));
			}
			iChildren.addElement (vRow);
			}
			
			{
			Vector vRow = new Vector (2);
			vRow.addElement (new JLabel (Loc.translate("fi.sr.back.lbl")));
			// Same rule as the front row: the page is shown only with a known back name.
			if(iSBack.equals("-") || (iBackPage == null)) {
				vRow.addElement (new JLabel (iSBack));
			}
			else {
				vRow.addElement (new JLabel (Loc.translate("fi.sr.back.info", iSBack, iBackPage)));
			}
			iChildren.addElement (vRow);
			}
			
			// An unnamed station gets no count row even when "Count" is present.
			if((!iName.equals("")) && aAttributes.containsKey(Station.sAttributeKeyCount)) {
				iCount = (Integer) aAttributes.get(Station.sAttributeKeyCount);

				Vector vRow = new Vector (2);
				vRow.addElement (new JLabel (Loc.translate("fi.sr.count.lbl")));
				vRow.addElement (new JLabel (Loc.translate("fi.sr.count.info", iCount)));
				iChildren.addElement (vRow);
			}
			
			alignStartingLabels(iChildren);
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			// Used both as the tree text and as the "name" element in the export.
			return Loc.translate("fi.sr.station", iName);
		}
		
	}
	

	// ------------------------------------------------------------------------	
	// Renderer
	// ------------------------------------------------------------------------	
	
	class MyTreeCellRenderer  
	extends DefaultTreeCellRenderer
	{
	   	/**
	   	 * Draws container nodes as their toString text with no icon, and label-row leaves as a
	   	 * panel holding the row's two labels.
	   	 */
	   	public Component getTreeCellRendererComponent ( 
				   			JTree tree, 
				   			Object value, 
				   			boolean sel,
				   			boolean expanded,
				   			boolean leaf, 
				   			int row,
				   			boolean hasFocus) 
	   	{
	   	
	   		super.getTreeCellRendererComponent (
	   				tree, 
	   				value, 
	   				sel,
	   				expanded,
	   				leaf, 
	   				row,
	   				hasFocus);
	   		
			setIcon(null);
	   		// A Vector that is not a two-JLabel row would show as the Vector's own toString text.
	   		setText (value.toString());
	   		
	   		JComponent c = this;
	   		if(value instanceof Vector) {
	   			if(leaf) {
					Vector vRow = (Vector) value;
					// The same JLabel instances stored in the model are placed into a fresh panel
					// each time a row is painted; returning the panel instead of this renderer
					// means selection colours are not shown on these rows.
					if((vRow.size()==2) && (vRow.elementAt(0) instanceof JLabel) && (vRow.elementAt(1) instanceof JLabel))
					{
						JPanel p = new JPanel ();
						p.setBackground(tree.getBackground());
						p.setLayout(new GridBagLayout());
						
						JLabel l = (JLabel) vRow.elementAt(0);
						JLabel o = (JLabel) vRow.elementAt(1);
						
						l.setBackground(tree.getBackground());
						o.setBackground(tree.getBackground());
						
						GridBagConstraints gc = new GridBagConstraints ();
						
						gc.gridx = 0;
						gc.gridy = 0;
						// Default constraints do not stretch the label, so it keeps the preferred
						// width set by alignStartingLabels and the value labels line up in one
						// column.
						p.add (l, gc);
						
						gc.gridx = 1;
						gc.gridy = 0;
						p.add (o, gc);
						
						c = p;
					}
	   			}
	   		}
	   		
	   		return c;
	   	}
	}
	
	/**
	 * Two passes: find the widest first label, then set every first label's preferred width to
	 * that width plus 5, keeping its height; e.g. widths 40 and 62 both become 67. Every element
	 * must be a Vector whose first element is a JLabel, or a cast fails.
	 */
	private void alignStartingLabels (Vector aChildren)
	{
		Vector vChildren = aChildren;
		
		int maxWidth = 0;
		for(Iterator it=vChildren.iterator(); it.hasNext();) {
			Vector vRow = (Vector) it.next();
			JLabel jlChild = (JLabel) vRow.elementAt(0);
			Dimension dd = jlChild.getPreferredSize();
			if(dd.width>maxWidth) {
				maxWidth = dd.width;
			}
		}
		for(Iterator it=vChildren.iterator(); it.hasNext();) {
			Vector vRow = (Vector) it.next();
			JLabel jlChild = (JLabel) vRow.elementAt(0);
			Dimension dd = jlChild.getPreferredSize ();
			jlChild.setPreferredSize (new Dimension (maxWidth+5, dd.height));
		}
	}

	/**
	 * Produces stepandrepeat > tree2 with a title and one tree2_container per top-level node, in
	 * the same reversed order the tree shows.
	 */
	public Element getInfoAsElement(Document document) {
		Element stepAndRepeat = document.createElement ("stepandrepeat");
		Element tree = document.createElement ("tree2");
		appendTextElement (document, tree, "title", getName());
		
		// Throws NullPointerException if no SetData call has built a model yet.
		Vector vData = (Vector) iModel.getRoot(); 
		for( int i=0; i<vData.size(); i++) {
			ContainerTreeNode rsar = (ContainerTreeNode) vData.elementAt(i);
			appendContainerTreeNode (document, tree, rsar);
		}
		
		stepAndRepeat.appendChild (tree);
		
		return stepAndRepeat;
	}
	
	/**
	 * Wraps a text value in a new element and appends it to the parent.
	 */
	private void appendTextElement (Document document, Element parent, String tagname, String textcontent) {
    	Element e = document.createElement (tagname);
    	Text content = document.createTextNode (textcontent);
    	e.appendChild (content);
    	parent.appendChild (e);
	}	

	/**
	 * Recurses into nested nodes such as die stations; each label row becomes info > val holding
	 * the label text and value text joined by one space.
	 */
	private void appendContainerTreeNode(Document document, Element parent, ContainerTreeNode node) {
		Element ctn = document.createElement ("tree2_container");
		appendTextElement (document, ctn, "name", node.toString());

		Vector vChildren = node.getChildren();
		for( int i=0; i<vChildren.size(); i++) {
			Object child = vChildren.elementAt(i);
			if(child instanceof ContainerTreeNode) {
				appendContainerTreeNode (document, ctn, (ContainerTreeNode) child);
			}
			else if(child instanceof Vector) {
				Vector vRow = (Vector) child;
				Element info = document.createElement ("info");
				JLabel jlName = (JLabel) vRow.elementAt(0);
				JLabel jlVal = (JLabel) vRow.elementAt(1);
				
				appendTextElement (document, info, "val", jlName.getText()+" "+jlVal.getText());
				ctn.appendChild(info);
			}
		}
		
		parent.appendChild (ctn);		
	}
	
}
