package com.ralletor.bg.print.impose.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_TRestrictedValue;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * ComboBox to choose a Template. All Resource managed by the manager and accepted by the filter will be displayed 
 * in the combobox.
 *
 */
public class IMP_TTemplateComboBox extends BG_TComboBox {
	

	//////////////////////////// CONSTRUCTION //////////////////////////////////////

	public IMP_TTemplateComboBox(IMP_ITemplateMgr mgr, IMP_TTemplateFilter filter, IMP_TSpecialResource[] specialResources)
	{
		// The getters below cast getModel to this model type, so replacing the model with another
		// type makes them throw ClassCastException.
		super(new IMP_TTemplateComboBoxModel(mgr,filter,specialResources));


		// Create a CellRenderer
		ListCellRenderer lRenderer = getRenderer();
		// Wrapping the default renderer, rather than replacing it, leaves the drawing of each cell
		// to the delegate and changes only the value it receives.
		CR1 lTemplateComboRenderer = new CR1(lRenderer);
		setRenderer( lTemplateComboRenderer );
	}

	public IMP_TTemplateComboBox(IMP_ITemplateMgr mgr, IMP_TTemplateFilter filter)
	{
		// No special entries.
		this(mgr, filter, new IMP_TSpecialResource[0]);
	}


	/////////////////////////// PUBLIC INTERFACE ////////////////////////////////////

	public IMP_ITemplateMgr getTemplateMgr()
	{
		 return ((IMP_TTemplateComboBoxModel)getModel()).getTemplateMgr();
	}

	public IMP_TTemplateFilter getResourceFilter()
	{
		 return ((IMP_TTemplateComboBoxModel)getModel()).getResourceFilter();
	}

	public void update()
	{
		 ((IMP_TTemplateComboBoxModel)getModel()).refresh();
	}

	public IResource getSelectedTemplate()
	{

		// A selected item that is not an IResource throws ClassCastException here; with no
		// selection the result is null.
		IResource selectedResource = (IResource)getSelectedItem();
		if (selectedResource != null)
			return selectedResource;
		else
			return null;
	}

	protected Vector<AT_TRestrictedValue> getRestrictedValues()
	{
		// Builds one value per model entry, in model order.
		Vector<AT_TRestrictedValue> lRestrictedValues = new Vector<AT_TRestrictedValue>();
		IMP_TTemplateComboBoxModel lModel = (IMP_TTemplateComboBoxModel)getModel();
		for ( int i = 0; i < lModel.getSize(); i++ )
		{
                    IResource lValue = (IResource)lModel.getElementAt(i);
                    AT_TRestrictedValue lItem = null;

                    // A file template pairs its name without extension with its URL; any other
                    // entry pairs its localized name with its plain name.
                    if (lValue instanceof FileResource)
                    {
                        FileResource lRes = ((FileResource)lValue);
                        String sDisplay = lRes.getName();

                        // Trim the extension when displaying
                        int lDotIndex = sDisplay.lastIndexOf('.');
                        String lDisplay = null;
                        try
                        {
                                // lastIndexOf gives -1 when there is no dot, and substring(0, -1)
                                // throws, so the catch falls back to the full name. Example:
                                // Booklet.imp gives Booklet, Booklet gives Booklet, and .imp gives
                                // an empty string.
                                lDisplay = sDisplay.substring( 0, lDotIndex);
                        }
                         catch (Exception e)
                        {
                            // template without extension. Go for the full name then.
                             lDisplay = sDisplay;
                        }

                        lItem = new AT_TRestrictedValue(lDisplay, lRes.getURL());

                    }
                    else
                        lItem = new AT_TRestrictedValue( lValue.getLocalizedName(), lValue.getName());

                       lRestrictedValues.add( lItem );
		}
		return lRestrictedValues;

	}

	public void setSelectedTemplate(IResource template)
	{
		((IMP_TTemplateComboBoxModel)getModel()).setSelectedTemplate(template);
	}



	/**
	 * Combobox is designed to be resized.
	 *
	 * @return The minimum size of this component by taking the preferred
	 *	size and changing the width.
	 */
	public Dimension getMinimumSize() {
		Dimension lDim ;
		// Takes the preferred size so the height stays natural, then sets the width to 40 pixels
		// so layouts can shrink the combo well below the width of its content.
		lDim = super.getPreferredSize();
		lDim.width = 40;
		return(lDim);
	}
 ////////////////////////////// HELPER CLASS /////////////////////////////

    private class CR1 extends JLabel implements ListCellRenderer
    {
        private ListCellRenderer iDelegate;

        public CR1(ListCellRenderer pDelegate)
        {
            iDelegate = pDelegate;
        }

        public Component getListCellRendererComponent(JList pList,  Object pValue,  int pIndex, boolean pIsSelected,  boolean pCellHasFocus)

        {
            // Preprocess Value
            String lText = getText( pValue );

            // The delegate receives the computed string instead of the resource, so it renders
            // plain text.
            return iDelegate.getListCellRendererComponent(pList, lText, pIndex, pIsSelected, pCellHasFocus );


        }

        private String getText(Object pValue)
        {
            // A null value, such as no selection, is shown as empty text.
            if (pValue == null)
                return "";

            IResource lResource = (IResource)pValue;

             if (lResource instanceof  IMP_TSpecialResource)
             {
                   return lResource.getLocalizedName();
             }
             else
             {
                IMP_ITemplateMgr lMgr =  getTemplateMgr();

                 // Every item that is not a special entry is cast to FileResource; any other
                 // IResource type throws ClassCastException here.
                 FileResource lFileResource = (FileResource)lResource;

                 // displaying the full path when the template is not a central template
                 if (!lMgr.isCentralTemplate(lFileResource.getURL()))
                    return URL2GUI( lFileResource.getURL() );
                 else
                 {
                     String sDisplay = lResource.getName();

                    // Trim the extension when displaying
                    int lDotIndex = sDisplay.lastIndexOf('.');
                    String lDisplay = null;
                    try
                    {
                            // Same extension trimming as in getRestrictedValues: a name without a
                            // dot is shown in full.
                            lDisplay = sDisplay.substring( 0, lDotIndex);
                    }
                     catch (Exception e)
                    {
                        // template without extension. Go for the full name then.
                         lDisplay = sDisplay;
                    }


                     return lDisplay;
                 }
            }

        }
   }

   private static String URL2GUI(BG_TURL pURL)
     {
        StringBuffer lTmp = new StringBuffer(80);
        lTmp.append(pURL.GetProtocol());
        lTmp.append("://");
        lTmp.append(pURL.GetHost());
        lTmp.append("/");
        lTmp.append(pURL.GetPath());

        return lTmp.toString();
   }

}
