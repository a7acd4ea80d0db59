/*
 * Shows the Marks names fetched from the Marks server in a combo box and keeps its selection in
 * step with one entry of an options model, found under the option key. The name list is cached in
 * a static vector shared by every instance, with a leading empty entry that stands for none; F5 or
 * Refresh() drops the cache, fetches again and reselects. update() moves the stored option into
 * the selection, and selectedItemChanged() writes the selection back to the model. A nested
 * Publishable ties the box to public-parameter support and builds, as its editor, a separate copy
 * of the box backed by a private MarksModel.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.marks.server.MARKS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TRPCType;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.utl.SortArray;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class TGC_TMarksBasicComboBox extends BG_TComboBox implements BG_IFreeable 
{
	// a list with all known Marks
	static private Vector<String> sList = null; 
	
	/**
	 * Key under which the selected Mark is read from and written to the options model; the
	 * one-argument constructor uses "GMF".
	 */
	private String iOptionsKey;
	private TGC_IMarksOptionsModel iOptionsModel;
	
	/**
	 * Set in the constructor and cleared by BGFree(), so the public-parameter getters and setters
	 * below expect a box that has not been freed.
	 */
	private Publishable iPublishable;
	
	
	public TGC_TMarksBasicComboBox(TGC_IMarksOptionsModel pOptionsModel) 
	{
		this("GMF", pOptionsModel);
	}
	
	public TGC_TMarksBasicComboBox(String pOptionsKey, TGC_IMarksOptionsModel pOptionsModel) 
	{
		// set up
		super();
		setOpaque(false);
		iOptionsKey = pOptionsKey;
		iOptionsModel = pOptionsModel;
		setRenderer(new TGC_TNoneCBRenderer(getRenderer()));
		// add action listener and start to populate
		registerKeyboardAction(new MarksAL1(), KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), JComponent.WHEN_FOCUSED);
		// The model is filled before the size is fixed, so the preferred height used by
		// updateSizeComboBox() reflects the real content.
		Recall();
		updateSizeComboBox();
		iPublishable = new Publishable(this);
	}


	@Override
	public void BGFree() 
	{
		if (iPublishable != null)
		{
			// Nulling the field after deactivation makes a second BGFree() call do nothing.
			iPublishable.deactivate(false);
			iPublishable = null;
		}
	}
	
	protected TGC_TMarksBasicComboBox createEditorComponent(TGC_IMarksOptionsModel pOptionsModel, String pOptionsKey)
	{
		// A subclass that does not override this would get a plain base-class box as its editor,
		// so the exact class is checked and anything else fails at once.
		if (!getClass().equals(TGC_TMarksBasicComboBox.class))
		{
			throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". Please override createEditorComponent() for " + getClass().getSimpleName());
		}
		return new TGC_TMarksBasicComboBox(pOptionsKey, pOptionsModel);
	}

	public String getOptionName() 
	{
		return iOptionsKey;
	}

	public TGC_IMarksOptionsModel getMarksOptionsModel() 
	{
		return iOptionsModel;
	}

	public boolean getAllowPublicParameterSupport()
	{
		return iPublishable.getAllowPublicParameterSupport();
	}

	public String getDisplayName()
	{
		return iPublishable.getDisplayName();
	}

	public void setAllowPublicParameterSupport(boolean pAllowPublicParameterSupport)
	{
		iPublishable.setAllowPublicParameterSupport(pAllowPublicParameterSupport);
	}

	public void setDisplayName(String pDisplayName)
	{
		iPublishable.setDisplayName(pDisplayName);
	}
	
	public Dimension getMinimumSize() 
	{
		// Keeps the preferred height but allows layouts to shrink the box to 40 pixels, below the
		// 150-pixel preferred width set by updateSizeComboBox().
		Dimension d = super.getPreferredSize();
		d.width = 40;
		return d;
	}

	// fill the model with all known Marks
	//----------------------------------------------------------------------
	
	void Recall()
	{
		// Each call installs a new model built from the cached list, so the previous selection is
		// gone until update() runs again.
		setModel(new DefaultComboBoxModel<String>(GetContents()));
	}
	
	
	private void updateSizeComboBox()
	{
		// On macOS the look-and-feel's preferred size is kept; elsewhere the width is fixed at 150
		// and only the height is taken over.
		if (BG_TUtils.RunningOnMacX())
		{
			return;
		}
		double height = getPreferredSize().height;
		setPreferredSize(new Dimension(150, (int) height));
	}
	
	
	// select the Mark stored in the options model
	//----------------------------------------------------------------------
	
	public void update()
	{
		// Examples: a BG_TURL whose file part "a" is in the list selects "a"; a String "x" not in
		// the list selects "x" only if the box is editable, otherwise ""; null or any other type
		// selects "".
		String selectedItem = "";			// choose 'nothing' ;-)
		Object itemInFile = iOptionsModel.getMarksOption(iOptionsKey);
		
		// URL values are matched by their file part only, and an unknown one falls back to "" even
		// in an editable box.
		if ( itemInFile != null && itemInFile instanceof BG_TURL ) {
			String aFileName = ((BG_TURL)itemInFile).FilePart();
			if (((DefaultComboBoxModel<?>)getModel()).getIndexOf(aFileName) >= 0) {
				selectedItem = aFileName;
			} else {
				selectedItem = ""; // unknown item
			}
		} else if (itemInFile != null && itemInFile instanceof String) {
			String aFileName = (String)itemInFile;
			if (((DefaultComboBoxModel<?>)getModel()).getIndexOf(aFileName) >= 0) {
				selectedItem = aFileName;
			} else {
				selectedItem = isEditable() ? aFileName : ""; // unknown item
			}
		}
		getModel().setSelectedItem(selectedItem);
		updateSizeComboBox();
	}
	
	// new selection item has been set
	//-----------------------------------------------------------------------------
	
	protected void selectedItemChanged() 
	{
		if (getModel().getSelectedItem() != null)
		{
			String filename = (String) getModel().getSelectedItem();
			// An empty selection is stored as the BG_TAnyNull singleton, not as "" or null; a
			// non-empty name is stored as a plain String, so a BG_TURL shown by update() becomes
			// its file part once the selection is written back.
			Object iope = BG_TAnyNull.sInstance;

			if (filename != null && filename.length() > 0)
			{
				try
				{
					iope = filename;
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
			}
			// The model is written only when something is selected; the base class is notified in
			// every case.
			iOptionsModel.setMarksOption(iOptionsKey, iope);
		}
		super.selectedItemChanged();
	}
	
	
	// F5 has been hit, so reload all known Marks and resize 
	//----------------------------------------------------------------------
	
	private class MarksAL1 implements ActionListener 
	{
		public void actionPerformed(ActionEvent e) 
		{
			// Same order as Refresh(): drop the shared cache, rebuild this box's model, then
			// reselect the stored option.
			ClearContents();
			Recall();
			update();
		}
	}

	public static String CaptionForLabel()
	{
		// Static so the caption is available without an instance, as TGC_TMarksComboBox uses it.
		return Loc.translate("tgc.cap.Marks");
	}

	// drop the cached list of Marks
	//-----------------------------------------------------------------------

	private synchronized static void ClearContents() 
	{
		// Uses the same class lock as GetContents(), so a clear cannot fall in the middle of a
		// fetch; other boxes keep their current model until they call Recall().
		sList = null;
	}

	// get all known Marks from the Marks server and cache them
	//-----------------------------------------------------------------------

	private synchronized static Vector<String> GetContents() 
	{
		// The list is fetched once and shared by every box until ClearContents(); for example
		// server names [b, a] are sorted and become ["", a, b].
		if (sList == null) 
		{
			synchronized (TGC_TMarksBasicComboBox.class)
			{
				if (sList == null) 
				{
					MARKS_TProxy mt = null;
					try 
					{
						mt = new MARKS_TProxy(Finder.getHost());
						String[] tempsList = mt.List();
						SortArray.SortArrayAscending(tempsList);
						// The finally block cancels the connection after a successful List as well.
						// The +1 capacity is for the leading "" entry.
						sList = new Vector<String>(tempsList.length + 1);
						sList.addElement("");
						for (int i=0; i<tempsList.length; i++)
							sList.addElement(tempsList[i]);
					}
					catch (Throwable th) 
					{
						// On any failure the error is shown and a list holding only "" is cached,
						// so no further fetch is tried until the cache is cleared.
						th.printStackTrace();
						Msg.error((Component) null, "tgc.msg.MARKS_EXCEPTION", new Object[] { th.toString() });
						sList = new Vector<String>(1);
						sList.addElement("");
					}
					finally
					{
						if (mt != null) mt.CancelConnection();
					}
				}
			}
		}
		return sList;
	}
	
	
	public boolean containsObject(Object aCGM) 
	{
		// Checks the shared cached list with equals(), not this box's own model.
		if (sList.contains(aCGM)) return true;
		else return false;
	}
	
	
    /**
     * purges internal state and rebuilds entire MarksList
     */

    public void Refresh () 
    {
    	ClearContents();
    	Recall();
		update();
    }
    
    /**
     * Links the box to public-parameter support; its type info names the MarksServer List call
     * with a none entry, matching the leading "" in the list.
     */
    private static class Publishable extends TGFS_TAbstractPublishable
    {
    	public Publishable(TGC_TMarksBasicComboBox pComponent)
    	{
    		super(pComponent);
    	}

		@Override
		protected AT_ITypeInfo createTypeInfo()
		{
    		AT_TRPCType type = new AT_TRPCType("MarksServer", "List");
    		type.setAddNone(true);		
    		return type;
		}

		@Override
		public String getOptionName()
		{
			return ((TGC_TMarksBasicComboBox) getComponent()).iOptionsKey;
		}
		
		@Override
		public TGFS_TPublicParametersModel getPublicParametersModel()
		{
			TGC_TMarksBasicComboBox lPublishableComponent = (TGC_TMarksBasicComboBox) getComponent();
			
			// Without an options model there is no public-parameter model either.
			if (lPublishableComponent.iOptionsModel == null) return null;
			else return lPublishableComponent.iOptionsModel.getPublicParametersModel();
		}
		
		@Override
		protected void addPublicParameterMouseListener(MouseListener pMouseListener)
		{
			// Mouse events go to the child under the pointer, such as the arrow button or editor,
			// so the listener is also added to every direct child.
			super.addPublicParameterMouseListener(pMouseListener);
			// add listener to all child components
			for (Component lComponent: getComponent().getComponents())
			{
				lComponent.addMouseListener(pMouseListener);				
			}
		}
		
		@Override
		protected void removePublicParameterMouseListener(MouseListener pMouseListener)
		{
			// remove listener from all components
			for (Component lComponent: getComponent().getComponents())
			{
				lComponent.removeMouseListener(pMouseListener);				
			}
			// Undoes addPublicParameterMouseListener() in reverse order: children first, then the
			// base class registration.
			super.removePublicParameterMouseListener(pMouseListener);
		}
		
		@Override
		protected TGFS_TAbstractPublishableEditor getPublishableEditor()
		{
			final TGC_TMarksBasicComboBox lPublishableEditorComponent = (TGC_TMarksBasicComboBox) getComponent();
			// The editor works on a separate MarksModel seeded with the current option, so changes
			// made in it go into that copy and not into this box's options model.
			MarksModel lOptionsModel = new MarksModel(lPublishableEditorComponent.getMarksOptionsModel().getMarksTemplates());
			lOptionsModel.setMarksOption(getOptionName(), lPublishableEditorComponent.iOptionsModel.getMarksOption(getOptionName()));
			TGC_TMarksBasicComboBox editorComponent = lPublishableEditorComponent.createEditorComponent(lOptionsModel, lPublishableEditorComponent.iOptionsKey);
			// The editor copy takes over this box's editability, which decides whether unknown
			// names survive update().
			editorComponent.setEditable(lPublishableEditorComponent.isEditable); // keep editability
			// Shows the copied value in the new editor before it is returned.
			editorComponent.update();		
			return new Editor(editorComponent);
		}
    }
    
	/**
	 * Minimal options model holding values in a Hashtable and the templates given at construction;
	 * it offers no public-parameter model.
	 */
	static class MarksModel implements TGC_IMarksOptionsModel
	{
		private Hashtable<String,Object> iOptions = new Hashtable<String,Object>();
		private T_TName iMarksTemplates;
		
		MarksModel(T_TName pMarksTemplates)
		{
			iMarksTemplates = pMarksTemplates;
		}
		
		@Override
		public Object getMarksOption(String pProperty)
		{
			return iOptions.get(pProperty);
		}

		@Override
		public TGFS_TPublicParametersModel getPublicParametersModel()
		{
			return null;
		}

		@Override
		public Object setMarksOption(String pProperty, Object pValue)
		{
			// Hashtable rejects null values, so a null removes the option, and the previous value
			// is returned in both cases.
			if (pValue == null) return iOptions.remove(pProperty);
			else return iOptions.put(pProperty, pValue);
		}

		@Override
		public T_TName getMarksTemplates()
		{
			return iMarksTemplates;
		}
		
	}
	
	private static class Editor extends TGFS_TAbstractPublishableEditor
	{
		private static final long serialVersionUID = 1L;

		public Editor(final TGC_TMarksBasicComboBox pMarksComboBox)
		{
			super(pMarksComboBox);
		}

		@Override
		protected Object launch()
		{
			TGC_TMarksBasicComboBox lPublishableComponent = (TGC_TMarksBasicComboBox) getEditorComponent();
			// Reads the current value from the editor copy's own options model.
			return lPublishableComponent.iOptionsModel.getMarksOption(lPublishableComponent.iOptionsKey);
		}

		@Override
		protected void update(Object pValue)
		{
			TGC_TMarksBasicComboBox lPublishableComponent = (TGC_TMarksBasicComboBox) getEditorComponent();
			// Stores the value in the copy's model, then reselects so the combo shows it.
			lPublishableComponent.iOptionsModel.setMarksOption(lPublishableComponent.iOptionsKey, pValue);
			lPublishableComponent.update();
		}
	}
}
