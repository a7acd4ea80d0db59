/*
 * Shows a combo for picking the category id of one of six category slots, three for products and
 * three for product parts, with an optional button that opens a category browser. The constructor
 * stores the slot type, builds the combo and button, then fills the combo from the job server. The
 * first entry is always a single blank, which getCategory reports as an empty string and
 * setCategory selects for null or empty input. An id missing from the server list is kept in
 * iUserCategory and put back at index 1 on every refill. getCategoryName resolves the slot's
 * display name once, from the custom field definition or else a localized default, and sets
 * iCustomName.
 */
package com.ralletor.bg.core.server.products.bs.ui;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TCatWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.products.base.ProductLog;
import com.ralletor.bg.core.server.products.bs.base.CustomFields;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TListCellRenderer;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TCategoryBrowser;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicComboBoxEditor;

public class ProductCategoryPane extends BG_TParameterBox
{
	/**
	 * Registers the localization databases that the Loc.translate keys in this class are looked up
	 * in.
	 */
	static
	{
		Loc.addDatabase("products_cfsedt");
		Loc.addDatabase("bsproducts");
	}
	
	
	/**
	 * toString returns the short code, which serves as the job server category type, the custom
	 * field id, the suffix of the default-name localization key and the browser's category type.
	 */
	public enum ECategoryType
	{
		 PRODUCT_CATEGORY_1("PrC1"),
		 PRODUCT_CATEGORY_2("PrC2"),
		 PRODUCT_CATEGORY_3("PrC3"),
		 PRODUCTPART_CATEGORY_1("PaC1"),
		 PRODUCTPART_CATEGORY_2("PaC2"),
		 PRODUCTPART_CATEGORY_3("PaC3");
		 
		private String iDescription;
		private ECategoryType(String inDescription)
		{
			iDescription = inDescription;
		}
		
		public String toString()
		{
			return iDescription;
		}
	}
	
	public final static ECategoryType[] PRODUCT_CATEGORIES =
		new ECategoryType[]{
			ECategoryType.PRODUCT_CATEGORY_1,
			ECategoryType.PRODUCT_CATEGORY_2, 
			ECategoryType.PRODUCT_CATEGORY_3,
	};
	
	public final static ECategoryType[] PRODUCTPART_CATEGORIES =
		new ECategoryType[]{
			ECategoryType.PRODUCTPART_CATEGORY_1,
			ECategoryType.PRODUCTPART_CATEGORY_2, 
			ECategoryType.PRODUCTPART_CATEGORY_3,
	};
		
	 
	/**
	 * The strut is added once, at construction, so a later setHGap changes only the grid-bag
	 * insets and not the strut.
	 */
	protected int iHGap = 5;
	private JLabel iTitle;
	private SN_TModel iSNModel;
	private BG_TComboBox<String> iCategories;
	private BG_TButton iManage;
	private ECategoryType iCategoryType;
	private String iCategoryName;
	private boolean iCustomName = false; //true when iCategoryName comes from the custom field definition
	private ManageListener iManageListener;
	/**
	 * Category id set through setCategory on a non-editable combo although the server list lacks
	 * it; it stays in the list across refills.
	 */
	private String iUserCategory;
	
	
	public ProductCategoryPane(Object inTitle, ECategoryType inCategoryType)
	{
		this(inTitle, inCategoryType, false, false, true);
	}
	
	
	public ProductCategoryPane(Object inTitle, ECategoryType inCategoryType,
			boolean inEditable, boolean inWithRenderer, boolean inWithManage)
	{
		super();
		setOpaque(false);
		
		iCategoryType = inCategoryType;
		initialize(inTitle != null, inEditable, inWithRenderer, inWithManage);
		initValues(inTitle);
	}
	
	
	private void initialize(boolean inWithTitle, boolean inEditable, boolean inWithRenderer, boolean inWithManage)
	{
        // With inWithRenderer, the renderer shares the lazily created SN_TModel with the editor,
        // so setTemplates affects both.
        iCategories = new BG_TComboBox<String>();
        
        if(inWithRenderer)
        {
   			iCategories.setRenderer(new SN_TListCellRenderer(getSNModel()));        
        }

        ComboBoxEditor editor = null;
        if(inEditable)
        {
			editor = new SNComboBoxEditor(getSNModel());
			iCategories.setEditor(editor);
        }
        
        iCategories.setEditable(inEditable);
        add(iCategories);
       

		// Without a manage button iManage stays null, so the preferred-button-width methods can
		// only be used on panes built with one.
		if(inWithManage)
		{
			iManage = new BG_TButton();
			iManage.setText(Loc.translate("BSProducts.Dialog.Category.Browse"));
	        iManage.addActionListener(getManageListener());
	        
	        add(Box.createHorizontalStrut(iHGap));
	        add(iManage);
		}
	}


	/**
	 * Resolves the name first when needed, because iCustomName is only set while getCategoryName
	 * computes the name.
	 */
	public boolean isCustomName()
	{
		if(iCategoryName == null)
		{
			getCategoryName();
		}

		return iCustomName;
	}


	protected ECategoryType getCategoryType()
	{
		return iCategoryType;
	}
	
	
	private void initValues(Object inTitle)
	{
		if(iTitle != null)
		{
			if(inTitle instanceof Icon)
			{
				iTitle.setIcon((Icon)inTitle);
			}
			else if(inTitle instanceof JLabel)
			{
				iTitle.setIcon(((JLabel)inTitle).getIcon());
				iTitle.setText(((JLabel)inTitle).getText());
				iTitle.setHorizontalTextPosition(((JLabel)inTitle).getHorizontalTextPosition());
			}
			else
			{
				iTitle.setText(inTitle.toString());
			}
		}

		setComboItems(getCategories(iCategoryType));
	}


	/**
	 * removeAllItems drops the previous user category too, so it is inserted again right after the
	 * blank; getCategories always supplies the blank, so index 1 exists.
	 */
	private void setComboItems(Vector<String> inItems)
	{
		iCategories.removeAllItems();
		Iterator<String> it = inItems.iterator();
		while(it.hasNext())
		{
			iCategories.addItem(it.next());
		}

		if(iUserCategory != null && !containCategory(iUserCategory))
		{
			iCategories.insertItemAt(iUserCategory, 1);
		}
	}


	protected SN_TModel getSNModel()
	{
		if(iSNModel == null)
		{
			iSNModel = new SN_TModel();
		}

		return iSNModel;
	}
	
	
	public void setTemplates(T_TName inTemplateName)
	{
		getSNModel().SetTName(inTemplateName);
	}
	
	
	public int getHGap()
	{
		return iHGap;
	}
	
	
	public void setHGap(int inHGap)
	{
		iHGap = inHGap;
		
		// Assumes the layout is a GridBagLayout; the cast throws otherwise.
		GridBagLayout gbag = (GridBagLayout)getLayout();
		
		if(iTitle != null)
		{
			GridBagConstraints gbc = gbag.getConstraints(iTitle);
			gbc.insets.right = iHGap;
			gbag.setConstraints(iTitle, gbc);
		}
		
		GridBagConstraints gbc = gbag.getConstraints(iCategories);
		gbc.insets.right = iHGap;
		gbag.setConstraints(iCategories, gbc);
	}
	
	
	public String getCategory()
	{
		String category = (String)iCategories.getSelectedItem();
		
		return " ".equals(category) ? "" : category;
	}
	
	
	public JComboBox<String> getCategoriesComboBox()
	{
		return iCategories;
	}


	/**
	 * Linear scan over the current model, comparing each entry with equals.
	 */
	private boolean containCategory(String inCategory)
	{
		//compares the model entries by equals()
		ComboBoxModel cbm=iCategories.getModel();
		for(int i=0;i<cbm.getSize();i++)
		{
			if(cbm.getElementAt(i).equals(inCategory))
			{
				return true;
			}
		}

		return false;
	}


	/**
	 * Example: with [" ", "A", "B"] on a non-editable combo, setCategory("C") stores C as user
	 * category, makes the list [" ", "C", "A", "B"] and selects C. On an editable combo, or when
	 * the id is already listed, the user category is cleared and the id is only selected; an
	 * earlier inserted id stays until the next refill.
	 */
	public void setCategory(String inCategory)
	{
		if(inCategory == null || inCategory.length() == 0)
		{
			iCategories.setSelectedItem(" ");
		}
		else
		{
			if(!iCategories.isEditable() && !containCategory(inCategory))
			{
				//Adds the new category id to the list if cat is non-editable and not in the list
				iUserCategory = inCategory;
				iCategories.insertItemAt(inCategory, 1);
			}
			else
			{
				iUserCategory = null;
			}
			
			
			iCategories.setSelectedItem(inCategory);
		}
	}
	
	
	/**
	 * Always starts with the blank entry; if the job server call fails, the error is logged and
	 * only the entries added so far are returned.
	 */
	protected Vector<String> getCategories(ECategoryType inCategoryType)
	{
		Vector<String> categories = new Vector<String>();
		categories.add(" ");
		
        J_TProxy jobServer = Finder.getJobServer();
        
        try
		{
			J_TCatWrapper[] wrappers = jobServer.GetCategories(inCategoryType.toString());
			if(wrappers != null)
			{
				for(int i = 0; i < wrappers.length; i++)
				{
					categories.add(wrappers[i].getCatId());
				}
			}
		}
		catch (Exception e)
		{
			ProductLog.error(e);
		}
       
		return categories;
	}
	
	
	/**
	 * Computed once and cached. For example, a blank or failing custom field lookup for
	 * PRODUCT_CATEGORY_1 falls back to translating BSProducts.CFSEdit.Setup.CustField.PrC1 and
	 * leaves iCustomName false.
	 */
	public String getCategoryName()
	{
		if(iCategoryName == null)
		{
			try
			{
				iCategoryName = CustomFields.getInstance().getCustomFieldName(iCategoryType.toString());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if(iCategoryName == null || iCategoryName.trim().isEmpty())
			{
				iCustomName = false;
				iCategoryName = Loc.translate("BSProducts.CFSEdit.Setup.CustField." + iCategoryType.toString());
			}
			else
			{
				iCustomName = true;
			}
		}
			
		return iCategoryName;
	}
		
	
	/**
	 * Also sets the minimum size, so the grid-bag layout keeps the width when space is short; the
	 * height stays as preferred.
	 */
	public void setPreferredComboWidth(int inWidth)
	{
		Dimension d = iCategories.getPreferredSize();
		Dimension newDim = new Dimension(inWidth, d.height);

		iCategories.setPreferredSize(newDim);
		iCategories.setMinimumSize(newDim);
	}


	public int getPreferredComboWidth()
	{
		return iCategories.getPreferredSize().width;
	}


	public void setPreferredButtonWidth(int inWidth)
	{
		Dimension d = iManage.getPreferredSize();
		
        iManage.setPreferredSize(new Dimension(inWidth, d.height));
	}

	
	public int getPreferredButtonWidth()
	{
		return iManage.getPreferredSize().width;
	}


	public void setSelectedItem(Object inObject)
	{
		iCategories.setSelectedItem(inObject);
	}

	
	public void addActionListener(ActionListener l) 
	{
		iCategories.addActionListener(l);
	}


	public void removeActionListener(ActionListener l) 
	{
        iCategories.removeActionListener(l);
	}


    /**
     * Focus listeners go to the combo, not to the pane itself.
     */
    public synchronized void addFocusListener(FocusListener inL)   
    {
    	iCategories.addFocusListener(inL);
    }
    
    
    public synchronized void removeFocusListener(FocusListener inL) 
    {
    	iCategories.removeFocusListener(inL);		
    }
    
    
    protected ManageListener getManageListener()
    {
    
    	if(iManageListener == null)
    	{
    		iManageListener = new ManageListener();
    	}
    	
    	return iManageListener;
    }
    
    
    /**
     * Only an editable combo has editor text to take over; the combo's actionPerformed is called
     * with no event.
     */
    protected void commit()
    {
    	if(iCategories.isEditable())
    	{
    		iCategories.actionPerformed(null);
    	}
    }
    
	
	/**
	 * Opens the category browser for this slot, then refills the combo from the server and selects
	 * the browser's choice or, failing that, the previous selection.
	 */
	private class ManageListener implements ActionListener
	{
		public void actionPerformed(ActionEvent inAe)
		{
			// The dialog owner is the component's WOA or, if none, its enclosing Frame; the cast
			// assumes the event source is a JButton.
			Component woa = BGUtilities.WOAForComponent((Component)inAe.getSource());
			if(woa == null)
			{
				woa = SwingUtilities.getAncestorOfClass(Frame.class, (JButton)inAe.getSource());
			}
			
			BGUtilities.setGlobalBusyOn(getParent());
			PL_TCategoryBrowser catBrowser = new PL_TCategoryBrowser((Window)woa, iCategoryType.toString(), getCategoryName());
			String oldCat = (String)iCategories.getSelectedItem();
			// The browser's result is read right after setVisible returns.
			catBrowser.setVisible(true);
			
			String categoryID = catBrowser.GetCategoryID();
			setComboItems(getCategories(iCategoryType));
			if (categoryID != null)
			{
				iCategories.setSelectedItem(categoryID);
			}
			else
			{
				// If the old id is no longer in the refilled list, selecting it leaves some other
				// entry selected; that mismatch is detected and the blank is selected instead.
				iCategories.setSelectedItem(oldCat);
				String newCat = (String) iCategories.getSelectedItem();
				if (newCat != null && !newCat.equals(oldCat))
				{
					iCategories.setSelectedItem(" ");
				}
			}
			
			BGUtilities.setGlobalBusyOff(getParent());
		}
	}


	/**
	 * Smart-name text field serving as combo editor; the combo shows its scroll pane, and outside
	 * Mac OS X it uses no button gap and a border from the text field margin.
	 */
	private class SNComboBoxEditor extends SN_TTextField implements ComboBoxEditor
	{
		private int iHeight = -1;
		private Object iOldValue;


		public SNComboBoxEditor(SN_TModel inModel)
		{
			super(inModel, true);
			
			if(!BG_TSystem.MAC_OS_X)
			{
				getScrollPane().setButtonGap(0);
				setBorder(new EmptyBorder((Insets)UIManager.get("TextField.margin")));
			}
		}


		public Component getEditorComponent()
		{
			return getScrollPane();
		}


		/**
		 * Remembers the last non-null item so getItem can return a value of the same type; null
		 * clears the text but keeps that item.
		 */
		public void setItem(Object item)
		{
			if(item != null)
			{
				setText(item.toString());
				iOldValue = item;
			}
			else
			{
				setText("");
			}
		}


		/**
		 * Plain text is returned unless the last item was a non-String. Then the same object comes
		 * back when the text still equals its toString, otherwise a static valueOf(String) on its
		 * class is tried reflectively. Example: last item Integer 5, text 7 gives
		 * Integer.valueOf("7"); if no such method exists or it fails, the text is returned.
		 */
		public Object getItem()
		{
			Object newValue = getModelString();

			if(iOldValue != null && !(iOldValue instanceof String))
			{
				if(newValue.equals(iOldValue.toString()))
				{
					return iOldValue;
				}
				else
				{
					Class cls = iOldValue.getClass();
					try
					{
						Method m = cls.getMethod("valueOf", new Class[]{String.class});
						newValue = m.invoke(iOldValue, new Object[]{getModelString()});
					}
					catch(Exception e)
					{			
					}
				}

			}

			return newValue;
		}


		/**
		 * Registrations are ignored, so this editor never sends action events to the combo.
		 */
		public void addActionListener(ActionListener l)
		{
		}


		public void removeActionListener(ActionListener l)
		{
		}


		public void setText(String inText)
		{
			//skip the update when the text is unchanged
			if(getText().equals(inText))
			{
				return;
			}

			super.setText(inText);
		}


		/**
		 * Overriddes this method to ignore border from L&F.
		 */
		public void setBorder(Border inBorder)
		{
			if(!(inBorder instanceof BasicComboBoxEditor.UIResource))
			{
				super.setBorder(inBorder);
				// Clears the cached height so getPreferredSize measures again with the new border.
				iHeight = -1;
			}
		}


		/**
		 * Width comes from the smart-name field; the height is that of a plain JTextField with the
		 * same border, measured once and cached.
		 */
		public Dimension getPreferredSize()
		{
			Dimension d = super.getPreferredSize();
			
			if(iHeight == -1)
			{ 
				JTextField tf = new JTextField("test");
				tf.setBorder(getBorder());
				iHeight = tf.getPreferredSize().height;
			}
			
			d.height = iHeight;
			return d;
		}
	}
}
