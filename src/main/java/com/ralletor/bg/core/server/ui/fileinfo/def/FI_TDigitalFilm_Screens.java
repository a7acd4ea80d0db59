/*
 * Shows the screen entries of a digital film file as a tree in a tab, and can also export them as
 * XML elements. SetData stores the file data and calls Fill. Fill queries the file for its Screens
 * list, wraps each entry in a Screen through DataModel, and installs that model in the tree that
 * the constructor built once. The hidden root is the Vector of Screen objects, and each Screen's
 * leaf children are localized label strings that getChild computes on demand. getInfoAsElement
 * walks the same model, so it needs a successful Fill first.
 */
package com.ralletor.bg.core.server.ui.fileinfo.def;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IData;
import com.ralletor.bg.core.server.ui.fileinfo.FI_ITab;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The panel and tree are created once and reused; each SetData call that succeeds only replaces
 * the tree model.
 */
public class FI_TDigitalFilm_Screens extends FI_ITab
{	
	/**
	 * Model from the last successful Fill; it stays null until then, and getInfoAsElement requires
	 * it to be set.
	 */
	DataModel iModel;
	JTree iTree;
	/**
	 * File data passed to SetData; Fill reads the URL and DFVersion entries from its info table.
	 */
	FI_IData iData;
	JPanel iPanel;
	
   	/**
   	 * Constructor
   	 */
	public FI_TDigitalFilm_Screens()
	{
	   	// Builds the panel before any data arrives, so getPanel returns a usable panel even when
	   	// SetData is never called or Fill fails.
	   	Build();
	}
	    		
    /**
    * called to fill the tab
    * @param aData data of the file to show
    */
    public boolean SetData(FI_IData aData)
	{
		// The data must be stored before Fill runs because Fill reads it; the result is Fill's
		// success flag.
		iData = aData;
		return Fill();
	}
    
    /**
    * Name to be used in the GUI
    * @return name of tab
    */
     public String getName()
     {
     	// Also used as the title text in getInfoAsElement.
     	return Loc.translate("fi.name.DF_Screens");
     }
     
    /**
    * Panel to be added to the GUI
    * @return panel to be added
    */
    public JPanel getPanel()
    {
    	return iPanel;
    }

    /**
     * Ignores the unit; the labels are built from the raw values.
     */
    public void SetUnit(int aUnit) {}
     
    /**
    * build and configure the GUI's non volatile elements
    */
    private void Build()
    {
		iPanel = new JPanel();
		iTree = new JTree();
		// The root is the Vector of all screens and has no label of its own, so it is hidden and
		// each Screen shows as a top-level row with its own expand handle.
		iTree.setRootVisible(false);
		iTree.setShowsRootHandles(true);
		iTree.setCellRenderer(new MyRenderer());
		JScrollPane scrollpane = new JScrollPane(iTree);
		// Gives the viewport the tree's background so the empty area below the last row matches
		// the rows.
		scrollpane.getViewport().setBackground(iTree.getBackground());
		
		iPanel.setLayout(new GridBagLayout());
		GridBagConstraints consts = new GridBagConstraints();
    	consts.anchor = GridBagConstraints.NORTHWEST;
		consts.insets = new Insets( 0, 0, 0, 0 );
		consts.gridx = 0; consts.gridy = 0;
		// Weights of 1.0 with fill BOTH let the scroll pane, the panel's only component, take all
		// the space the panel gets.
		consts.weightx = 1.0;
		consts.weighty = 1.0;
		consts.fill = GridBagConstraints.BOTH;
		iPanel.add(scrollpane, consts);
	}
    
    
    /**
    * Fill the Tree with Appropriate data
    * @return success
    */
    private boolean Fill()
    {   
    	Hashtable table;
    	Hashtable values;
    	Hashtable query;
    	Object val;
    	BG_TURL url;
    	// The URL entry must be a BG_TURL or null, otherwise this cast throws ClassCastException.
    	values = (Hashtable) iData.getInfo();
    	url = (BG_TURL) values.get("URL");
    	
    	// Every early return below leaves the tree and iModel on their previous values: no URL,
    	// DFVersion missing or of another type, a failed query, or no Vector under Screens.
    	if (url != null)
		{
			//chck version
			val = values.get("DFVersion");
			// Only the presence and type of DFVersion are checked, never its value.
			if (values.containsKey("DFVersion") && val instanceof BG_TUInt32)
			{
				// Query table that names only the Screens key; the result table is then read for
				// that same key.
				query = new Hashtable(1);
				query.put("Screens", BG_TAnyNull.sInstance);
				try {
					table = iDataProvider.queryFile(url.ToURI(), query);
				}
				catch (Throwable t) { // get rid of exception
					t.printStackTrace();
					return false;
				}
				val = table.get("Screens");
				if (!(val instanceof Vector))
					return false;
				// DataModel turns every element into a Screen; an element that is not a Hashtable
				// makes the cast in its constructor throw.
				iModel = new DataModel((Vector) val);
				iTree.setModel(iModel);
				
				// Expands from the bottom up, because expanding a row inserts its children below
				// it, which would shift the indices of rows still waiting below. With 2 screens,
				// row 2 is tried first and has no effect since it is out of range, then rows 1 and
				// 0 are expanded.
				int row = iTree.getRowCount();
				while (row >= 0)
				{
					iTree.expandRow(row--);
				}
				return true;
			}
		}
    	return false;
	}
    
    /**
    * nothing to free here
    */
    public void BGFree()
    {
   }
   
   /**
    * Keeps the default renderer's colors and selection, then removes the icon and replaces the
    * text: a Hashtable value shows its Type entry, and any other value its toString, which for a
    * Screen is its summary name and for a child is the label string itself.
    */
   class MyRenderer extends DefaultTreeCellRenderer
	{
		public Component getTreeCellRendererComponent(
			JTree tree,                
			Object value,
			boolean isSelected,
			boolean expanded,
			boolean leaf,
			int row,
			boolean hasFocus)
		{
			super.getTreeCellRendererComponent(
				tree, value, isSelected, expanded,
				leaf, row, hasFocus);
			
			super.setIcon(null);
			if (value instanceof Hashtable)
				
				super.setText((String) ((Hashtable) value).get("Type"));
			else
				super.setText(value.toString());
			return this;
		}
	}
	
	/**
	 * Read-only tree model with two levels: the root Vector holds Screen nodes, and each Screen's
	 * children are label strings that have no children of their own.
	 */
	public class DataModel implements TreeModel
	{
			/**
			 * Root of the tree: the Screen objects in the order of the queried Vector.
			 */
			Vector iData;	

			public DataModel(Vector data)
			{
				Hashtable table;
				Iterator it = data.iterator();
				// Only the Screen wrappers are kept, not the input Vector.
				iData = new Vector(data.size());
				while (it.hasNext())
				{
					table = (Hashtable) it.next();
					iData.add(new Screen(table));
				}
			}
			
			private Vector treeModelListeners = new Vector();

			/** Add a listener for the TreeModelEvent posted after the tree changes. */
			public void addTreeModelListener( TreeModelListener theListener )
			{
				treeModelListeners.addElement( theListener );
			}

			/** Get the child of the node at index i. */
			public Object getChild( Object parent, int index )
			{
				// A root index selects a Screen and a Screen index selects one of its labels; the
				// label may be null when the index goes past the Screen's non-null labels.
				if (parent instanceof Vector)
					return (Screen) ((Vector) parent).get(index);
				else if (parent instanceof Screen)
					return ((Screen)parent).getChild(index);
				else
					return null;
				
			}

			/** Get the root of the tree */
			public Object getRoot()
			{
				return iData;
			}

			/** Get the number of children of the node. */
			public int getChildCount( Object parent )
			{
				// Must agree with getChild and isLeaf: a string parent reports 0 children.
				if (parent instanceof Vector)
					return ((Vector) parent).size();
				else if (parent instanceof Screen)
						return ((Screen) parent).getChildCount();
				else
					return 0;
			}

			/** 
			 * Get the index of the child in the parent. For the root
			 * vector -1 is returned if the child cannot be found,
			 * otherwise 0.
			 */
			public int getIndexOfChild( Object parent, Object child )
			{
				if (parent instanceof Vector)
					return ((Vector) parent).indexOf(child);
				if (parent instanceof Screen)
				{
				}
				return 0;
			}

			/** Returns true if node is a leaf */
			public boolean isLeaf( Object node )
			{
				// Only label strings, or anything else that is neither a Vector nor a Screen,
				// count as leaves; a Screen is a branch even though its children are computed
				// lazily.
				boolean isLeaf = true;
				if (node instanceof Vector)
				{
					isLeaf = false;
				}
				else if (node instanceof Screen)
				{
					isLeaf = false;
				}
				return isLeaf;
			}

			/** Remove a listener previously added with addTreeModelListener( */
			public void removeTreeModelListener( TreeModelListener theListener )
			{
			  treeModelListeners.removeElement( theListener );
			}

			/**
			 * Alters the value for the node identified by path to newValue. 
			 * Not used by this model.
			 */
			public void valueForPathChanged( TreePath path, Object aNewValue )
			{
			}
	}
			 
	/**
	 * Reads one screen entry's values from its Hashtable and formats them into the localized
	 * strings that form its children. Each field with a Req suffix pairs with the field of the
	 * same stem; when the Req value is set and differs, the label key without noreq is used and
	 * both values are passed.
	 */
	class Screen
	{
		String iName = null;
		Double iFrequency = null;
		Double iFrequencyReq = null;
		Double iAngle = null;
		Double iAngleReq = null;
		String iAngleDir = null;
		String iDotShape = null;
		String iDotName = null;
		String iDotShapeReq = null;
		String iSinglePressDGC = null;
		String iAutoPlateDGCCT = null;
		String iAutoPlateDGCLW = null;
		String iAutoPlateDGCReq = null;
		String iAutoPressDGCCT = null;
		String iAutoPressDGCLW = null;
		String iAutoPressDGCReq = null;
		String iAutoCorrectionDGCCT = null;
		String iAutoCorrectionDGCLW = null;
		String iAutoCorrectionDGCReq = null;
		String iAutoCorrectionDGCOrder = null;
		String iTotalDGCCT = null;
		String iTotalDGCLW = null;

		Screen(Hashtable aData)
		{
			// Stays false when Screened is missing or not a Boolean, which gives the fixed
			// placeholder name and leaves Angle, Frequency, DotShape and DotName null.
			boolean Screened = false;
			if (aData.containsKey("Screened") && aData.get("Screened") instanceof Boolean)
				Screened = ((Boolean) aData.get("Screened")).booleanValue();
			if (Screened)
			{
				// Each value is taken only when it is present with the expected type; otherwise
				// the field stays null.
				if (aData.containsKey("Angle") && aData.get("Angle") instanceof Double)
					iAngle = (Double) aData.get("Angle");
				if (aData.containsKey("Frequency") && aData.get("Frequency") instanceof Double)
					iFrequency = (Double) aData.get("Frequency");
				if (aData.containsKey("DotShape") && aData.get("DotShape") instanceof String)
					iDotShape =  (String) aData.get("DotShape");
				if (aData.containsKey("DotName") && aData.get("DotName") instanceof String)
					iDotName =  (String) aData.get("DotName");

				// Frequency and Angle are formatted with NumberFormat for the default locale.
				// Example: Frequency 150.0, Angle 45.0 and DotShape Round give "150 Lpi, 45", then
				// character 176, then ", Round" under an English locale. Both must be present as
				// Doubles when Screened is true, since their values are read directly.
				StringBuffer buffer = new StringBuffer(100);
				buffer.append(NumberFormat.getInstance().format(iFrequency.doubleValue()));
				buffer.append(" Lpi, ");
				buffer.append(NumberFormat.getInstance().format(iAngle.doubleValue()));
				buffer.append(""); buffer.append((char)176);  buffer.append(", ");
				buffer.append(iDotShape);
				
				iName = buffer.toString();
			}
			else
			{
				iName = "No meaningfull screen info";
			}

			// These entries are read whether or not the screen is Screened, so Req and DGC rows
			// can also appear under the placeholder name.
			if (aData.containsKey("AngleReq") && aData.get("AngleReq") instanceof Double)
				iAngleReq = (Double) aData.get("AngleReq");
			if (aData.containsKey("FrequencyReq") && aData.get("FrequencyReq") instanceof Double)
				iFrequencyReq = (Double) aData.get("FrequencyReq");
			if (aData.containsKey("DotShapeReq") && aData.get("DotShapeReq") instanceof String)
				iDotShapeReq =  (String) aData.get("DotShapeReq");
			if (aData.containsKey("SinglePressDGC") && aData.get("SinglePressDGC") instanceof String)
				iSinglePressDGC =  (String) aData.get("SinglePressDGC");
			if (aData.containsKey("AutoPlateDGCLW") && aData.get("AutoPlateDGCLW") instanceof String)
				iAutoPlateDGCLW =  (String) aData.get("AutoPlateDGCLW");
			if (aData.containsKey("AutoPlateDGCCT") && aData.get("AutoPlateDGCCT") instanceof String)
				iAutoPlateDGCCT =  (String) aData.get("AutoPlateDGCCT");
			if (aData.containsKey("AutoPlateDGCReq") && aData.get("AutoPlateDGCReq") instanceof String)
			{
				iAutoPlateDGCReq =  (String) aData.get("AutoPlateDGCReq");
				// An empty Req is turned into null so that the label methods treat it as absent,
				// instead of as a value that differs from the actual one.
				if (iAutoPlateDGCReq.equals(""))
					iAutoPlateDGCReq = null;
			}
			if (aData.containsKey("AutoPressDGCLW") && aData.get("AutoPressDGCLW") instanceof String)
				iAutoPressDGCLW =  (String) aData.get("AutoPressDGCLW");
			if (aData.containsKey("AutoPressDGCCT") && aData.get("AutoPressDGCCT") instanceof String)
				iAutoPressDGCCT =  (String) aData.get("AutoPressDGCCT");
			if (aData.containsKey("AutoPressDGCReq") && aData.get("AutoPressDGCReq") instanceof String)
			{
				iAutoPressDGCReq =  (String) aData.get("AutoPressDGCReq");
				if (iAutoPressDGCReq.equals(""))
					iAutoPressDGCReq = null;
			}
			if (aData.containsKey("AutoCorrectionDGCLW") && aData.get("AutoCorrectionDGCLW") instanceof String)
				iAutoCorrectionDGCLW =  (String) aData.get("AutoCorrectionDGCLW");
			if (aData.containsKey("AutoCorrectionDGCCT") && aData.get("AutoCorrectionDGCCT") instanceof String)
				iAutoCorrectionDGCCT =  (String) aData.get("AutoCorrectionDGCCT");
			if (aData.containsKey("AutoCorrectionDGCReq") && aData.get("AutoCorrectionDGCReq") instanceof String)
			{
				iAutoCorrectionDGCReq =  (String) aData.get("AutoCorrectionDGCReq");
				if (iAutoCorrectionDGCReq.equals(""))
					iAutoCorrectionDGCReq = null;
			}
			if (aData.containsKey("AutoCorrectionDGCOrder") && aData.get("AutoCorrectionDGCOrder") instanceof String)
			{
				iAutoCorrectionDGCOrder = (String) aData.get("AutoCorrectionDGCOrder");
				if (iAutoCorrectionDGCOrder.equals(""))
					iAutoCorrectionDGCOrder = null;
			}
			if (aData.containsKey("TotalDGCLW") && aData.get("TotalDGCLW") instanceof String)
				iTotalDGCLW =  (String) aData.get("TotalDGCLW");
			if (aData.containsKey("TotalDGCCT") && aData.get("TotalDGCCT") instanceof String)
				iTotalDGCCT =  (String) aData.get("TotalDGCCT");

			// AngleDir is cast without a type check, so a non-String value throws
			// ClassCastException; a missing value becomes the empty string that is passed to the
			// angle labels.
			iAngleDir = (String) aData.get("AngleDir");
			if (iAngleDir == null)
				iAngleDir = "";
				
		}

			public String toString()
			{
				return iName;
			}

		/**
		 * Three rows always exist (indexes 0 to 2). Each further test holds exactly when the
		 * matching Get...Val method returns non-null, so the count is 3 plus the non-null entries
		 * that getChild collects. An LW or CT row counts when either its own value or its group's
		 * Req is non-empty.
		 */
		int getChildCount() 
		{
			int temp = 3;
			if (iDotName != null && !iDotName.equals(""))
				temp++;
			if (iSinglePressDGC != null && !iSinglePressDGC.equals(""))
				temp++;
			if ((iAutoPressDGCLW != null && !iAutoPressDGCLW.equals("")) || (this.iAutoPressDGCReq != null && !iAutoPressDGCReq.equals("")))
				temp++;
			if ((iAutoPressDGCCT != null && !iAutoPressDGCCT.equals("")) || (this.iAutoPressDGCReq != null && !iAutoPressDGCReq.equals("")))
				temp++;
			if ((iAutoPlateDGCLW != null && !iAutoPlateDGCLW.equals("")) || (this.iAutoPlateDGCReq != null && !iAutoPlateDGCReq.equals("")))
				temp++;
			if ((iAutoPlateDGCCT != null && !iAutoPlateDGCCT.equals("")) || (this.iAutoPlateDGCReq != null && !iAutoPlateDGCReq.equals("")))
				temp++;
			if ((iAutoCorrectionDGCLW != null && !iAutoCorrectionDGCLW.equals("")) || (this.iAutoCorrectionDGCReq != null && !iAutoCorrectionDGCReq.equals("")))
				temp++;
			if ((iAutoCorrectionDGCCT != null && !iAutoCorrectionDGCCT.equals("")) || (this.iAutoCorrectionDGCReq != null && !iAutoCorrectionDGCReq.equals("")))
				temp++;
			if (iAutoCorrectionDGCOrder != null && !iAutoCorrectionDGCOrder.equals(""))
				temp++;
			if (iTotalDGCLW != null && !iTotalDGCLW.equals(""))
				temp++;
			if (iTotalDGCCT != null && !iTotalDGCCT.equals(""))
				temp++;

			return temp;
		}

		/**
		 * Indexes 0 to 2 give the frequency, angle and dot shape labels; each shows one value when
		 * its Req counterpart is null or equal to it, and both values otherwise.
		 */
		Object getChild(int aInd) 
		{
			Object res;
			if (aInd == 0)
			{
				if (iFrequencyReq == null || iFrequencyReq.equals(iFrequency))
					res = Loc.translate("df.lab.rulingnoreq", iFrequency);
				else
					res =  Loc.translate("df.lab.ruling", iFrequency, iFrequencyReq);
			}
			else if (aInd == 1)
			{
				if (iAngleReq == null || iAngleReq.equals(iAngle))
					res = Loc.translate("df.lab.anglenoreq", iAngle, iAngleDir);
				else
					res =  Loc.translate("df.lab.angle", new Object[] {iAngle, iAngleReq, iAngleDir});
			}
			else if (aInd == 2)
			{
				if (iDotShapeReq == null || iDotShapeReq.equals(iDotShape))
					res = Loc.translate("df.lab.dotshapenoreq", iDotShape);	
				else
					res = Loc.translate("df.lab.dotshape", iDotShape, iDotShapeReq);
			}
			else
			{
				// The order of this array sets the display order of the optional rows, and it must
				// cover the same 11 conditions that getChildCount tests.
				String [] strarray = new String[11];
				strarray[0] = GetDotNameVal();
				strarray[1] = GetSinglePressDGCVal();
				strarray[2] = GetAutoPlateDGCLWVal();
				strarray[3] = GetAutoPlateDGCCTVal();
				strarray[4] = GetAutoPressDGCLWVal();
				strarray[5] = GetAutoPressDGCCTVal();
				strarray[6] = GetAutoCorrectionDGCLWVal();
				strarray[7] = GetAutoCorrectionDGCCTVal();
				strarray[8] = GetAutoCorrectionDGCOrderVal();
				strarray[9] = GetTotalDGCLWVal();
				strarray[10] = GetTotalDGCCTVal();
				
				// Subtracting 2 maps index 3 to position 1, the first non-null entry, because
				// GetVal counts from 1. Example: with only SinglePressDGC and TotalDGCCT set,
				// indexes 3 and 4 become positions 1 and 2 and return those two labels.
				aInd = aInd -2;
				res = GetVal(aInd, strarray);
			}
			return res;
		}

		/**
		 * For aPos of 1 or more, returns the aPos-th non-null element, counting from 1, or null
		 * when fewer than aPos elements are non-null. The match is checked right after each
		 * increment, so the element returned is the one that raised the count to aPos.
		 */
		private String GetVal(int aPos, String [] aArray)
		{
			String temp;
			String res = null;
			int count = 0;
			for (int index = 0; index < aArray.length; index++)
			{
				temp = aArray[index];
				if (temp != null)
					count++;
				if (count == aPos)
				{
					res = temp;
					break;
				}
			}
			return res;
		}

		private String GetSinglePressDGCVal()
		{
			if (iSinglePressDGC != null && !iSinglePressDGC.equals(""))
				return Loc.translate("df.lab.singlepressdgc", this.iSinglePressDGC);
			else
				return null;
		}

		/**
		 * Returns null when both the LW value and the group's Req are empty. With no Req, or a Req
		 * equal to LW, only LW is shown; otherwise LW and Req are shown together, with the
		 * nodgcapplied text standing in for an empty LW. Example: LW empty and Req X give the
		 * autoplatedgclw label with the nodgcapplied text and X.
		 */
		private String GetAutoPlateDGCLWVal()
		{
			if ((this.iAutoPlateDGCLW != null && !this.iAutoPlateDGCLW.equals("")) || (this.iAutoPlateDGCReq != null && !this.iAutoPlateDGCReq.equals("")))
			{
				String val;			
				if (this.iAutoPlateDGCReq == null || this.iAutoPlateDGCReq.equals(iAutoPlateDGCLW))
					return Loc.translate("df.lab.autoplatedgclwnoreq", iAutoPlateDGCLW);
				else
				{
					val = this.iAutoPlateDGCLW;
					if (val == null || val.equals(""))
						val = Loc.translate("df.lab.nodgcapplied");
					return Loc.translate("df.lab.autoplatedgclw", val, iAutoPlateDGCReq);
				}
			}
			return null;
		}

		/**
		 * Same rules as GetAutoPlateDGCLWVal, applied to the CT value against the same AutoPlate
		 * Req.
		 */
		private String GetAutoPlateDGCCTVal()
		{
			if ((this.iAutoPlateDGCCT != null && !this.iAutoPlateDGCCT.equals("")) || (this.iAutoPlateDGCReq != null && !this.iAutoPlateDGCReq.equals("")))
			{
				String val;			
				if (this.iAutoPlateDGCReq == null || this.iAutoPlateDGCReq.equals(iAutoPlateDGCCT))
					return Loc.translate("df.lab.autoplatedgcctnoreq", iAutoPlateDGCCT);
				else
				{
					val = this.iAutoPlateDGCCT;
					if (val == null || val.equals(""))
						val = Loc.translate("df.lab.nodgcapplied");
					return Loc.translate("df.lab.autoplatedgcct", val, iAutoPlateDGCReq);
				}
			}
			return null;
		}
		
		/**
		 * Same rules as GetAutoPlateDGCLWVal, using the AutoPress LW value and AutoPress Req.
		 */
		private String GetAutoPressDGCLWVal()
		{
			if ((this.iAutoPressDGCLW != null && !this.iAutoPressDGCLW.equals("")) || (this.iAutoPressDGCReq != null && !this.iAutoPressDGCReq.equals("")))
			{
				String val;			
				if (this.iAutoPressDGCReq == null || this.iAutoPressDGCReq.equals(iAutoPressDGCLW))
					return Loc.translate("df.lab.autopressdgclwnoreq", iAutoPressDGCLW);
				else
				{
					val = this.iAutoPressDGCLW;
					if (val == null || val.equals(""))
						val = Loc.translate("df.lab.nodgcapplied");
					return Loc.translate("df.lab.autopressdgclw", val, iAutoPressDGCReq);
				}
			}
			return null;
		}

		/**
		 * Same rules as GetAutoPlateDGCLWVal, using the AutoPress CT value and AutoPress Req.
		 */
		private String GetAutoPressDGCCTVal()
		{
			if ((this.iAutoPressDGCCT != null && !this.iAutoPressDGCCT.equals("")) || (this.iAutoPressDGCReq != null && !this.iAutoPressDGCReq.equals("")))
			{
				String val;			
				if (this.iAutoPressDGCReq == null || this.iAutoPressDGCReq.equals(iAutoPressDGCCT))
					return Loc.translate("df.lab.autopressdgcctnoreq", iAutoPressDGCCT);
				else
				{
					val = this.iAutoPressDGCCT;
					if (val == null || val.equals(""))
						val = Loc.translate("df.lab.nodgcapplied");
					return Loc.translate("df.lab.autopressdgcct", val, iAutoPressDGCReq);
				}
			}
			return null;
		}

		/**
		 * Same rules as GetAutoPlateDGCLWVal, using the AutoCorrection LW value and AutoCorrection
		 * Req.
		 */
		private String GetAutoCorrectionDGCLWVal()
		{
			if ((this.iAutoCorrectionDGCLW != null && !this.iAutoCorrectionDGCLW.equals("")) || (this.iAutoCorrectionDGCReq != null && !this.iAutoCorrectionDGCReq.equals("")))
			{
				String val;			
				if (this.iAutoCorrectionDGCReq == null || this.iAutoCorrectionDGCReq.equals(iAutoCorrectionDGCLW))
					return Loc.translate("df.lab.autocorrectiondgclwnoreq", iAutoCorrectionDGCLW);
				else
				{
					val = this.iAutoCorrectionDGCLW;
					if (val == null || val.equals(""))
						val = Loc.translate("df.lab.nodgcapplied");
					return Loc.translate("df.lab.autocorrectiondgclw", val, iAutoCorrectionDGCReq);
				}
			}
			return null;
		}

		/**
		 * Same rules as GetAutoPlateDGCLWVal, using the AutoCorrection CT value and AutoCorrection
		 * Req.
		 */
		private String GetAutoCorrectionDGCCTVal()
		{
			if ((this.iAutoCorrectionDGCCT != null && !this.iAutoCorrectionDGCCT.equals("")) || (this.iAutoCorrectionDGCReq != null && !this.iAutoCorrectionDGCReq.equals("")))
			{
				String val;			
				if (this.iAutoCorrectionDGCReq == null || this.iAutoCorrectionDGCReq.equals(iAutoCorrectionDGCCT))
					return Loc.translate("df.lab.autocorrectiondgcctnoreq", iAutoCorrectionDGCCT);
				else
				{
					val = this.iAutoCorrectionDGCCT;
					if (val == null || val.equals(""))
						val = Loc.translate("df.lab.nodgcapplied");
					return Loc.translate("df.lab.autocorrectiondgcct", val, iAutoCorrectionDGCReq);
				}
			}
			return null;
		}

		/**
		 * Like the single-value getters below, this gives a label only for a non-empty value, and
		 * null otherwise so that GetVal skips the slot.
		 */
		private String GetAutoCorrectionDGCOrderVal()
		{
			if (iAutoCorrectionDGCOrder != null && !iAutoCorrectionDGCOrder.equals(""))
				return Loc.translate("df.lab.autocorrectiondgcorder", iAutoCorrectionDGCOrder);
			else
				return null;
		}

		private String GetTotalDGCCTVal()
		{
			if (iTotalDGCCT != null && !iTotalDGCCT.equals(""))
				return Loc.translate("df.lab.totaldgcct", iTotalDGCCT);
			else
				return null;
		}

		private String GetTotalDGCLWVal()
		{
			if (iTotalDGCLW != null && !iTotalDGCLW.equals(""))
				return Loc.translate("df.lab.totaldgclw", iTotalDGCLW);
			else
				return null;
		}

		private String GetDotNameVal()
		{
			if (iDotName != null && !iDotName.equals(""))
				return Loc.translate("df.lab.dotname", iDotName);
			else 
				return null;
		}
	}

	/**
	 * Builds a screens element holding one tree element: a title with the tab name, then one
	 * tree_element per Screen with its name and one info/val pair per non-null child label, in the
	 * same order as the tree.
	 */
	public Element getInfoAsElement(Document doc)
	{
		Element tree = doc.createElement("screens");
		Element treeElement = doc.createElement("tree");
		appendTextElement(doc, treeElement, "title", getName());
		Vector root = (Vector)iModel.getRoot();
		int rootCount = root.size();		
		for (int i = 0; i < rootCount; i++) {
			Element treeElementElement = doc.createElement("tree_element");
			Screen scr = (Screen)root.elementAt(i);
									
			appendTextElement(doc,treeElementElement,"name",scr.toString());
			// getChildCount is evaluated on each pass but stays constant, since a Screen's fields
			// never change after construction; null labels are left out of the output.
			for (int j = 0; j < scr.getChildCount(); j++) {
				
				String str = (String)scr.getChild(j);
				if (str != null) {
					Element info = doc.createElement("info");
					appendTextElement(doc,info,"val",str);
					treeElementElement.appendChild(info);
				}
			}
			treeElement.appendChild(treeElementElement);
		}
		tree.appendChild(treeElement);
		return tree;
	}
	
	/**
	 * Adds a child element with the given name whose content is the text as a single text node.
	 */
	private void appendTextElement(Document doc, Element parent, String name, String text) {
		Element textElement = doc.createElement(name);
		textElement.appendChild(doc.createTextNode(text));
		parent.appendChild(textElement);
	}
}
