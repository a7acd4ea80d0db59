package com.ralletor.bg.print.impose.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_TRestrictedValue;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;

import java.awt.Component;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

public class IMP_TTemplateComboBox
	extends JComboBox 
	{
	
	public IMP_TTemplateComboBox(
		IMP_ITemplateMgr pTemplateMgr,
		IMP_TTemplateFilter pFilter,
		IMP_TSpecialResource[] pSpecialResources)
		{
		super(
			new IMP_TTemplateComboBoxModel(
				pTemplateMgr, 
				pFilter, 
				pSpecialResources));
		setRenderer(
			new TemplateCellRenderer());
		}
		
	/**
	 * With this constructor the model receives an empty array of special resources.
	 */
	public IMP_TTemplateComboBox(
		IMP_ITemplateMgr pTemplateMgr,
		IMP_TTemplateFilter pFilter)
		{
		this(
			pTemplateMgr, 
			pFilter, 
			new IMP_TSpecialResource[]{});
		}
	
	public IMP_ITemplateMgr getTemplateMgr()
		{
		return 
			((IMP_TTemplateComboBoxModel)
				getModel()).getTemplateMgr();	
		}
	
	public IMP_TTemplateFilter getResourceFilter()
		{
		return 
			((IMP_TTemplateComboBoxModel)
				getModel()).getResourceFilter();	
		}
	public void update()
		{
		((IMP_TTemplateComboBoxModel)
			getModel()).refresh();
		}
	
	public IResource getSelectedTemplate()	
		{
		// Items are expected to be IResource. Any other item type makes this cast throw.
		IResource file = 
				(IResource) getSelectedItem();
	
		if(file == null)
			{ 
			return null;
			}
			
		return file;
		}
	
	protected Vector<AT_TRestrictedValue> 
		getRestrictedValues()
		{
		Vector<AT_TRestrictedValue> resValues = 
			new Vector<AT_TRestrictedValue>();		
		IMP_TTemplateComboBoxModel model = 
			(IMP_TTemplateComboBoxModel)getModel();
		// Items are read in model order, so the result lists values in the same order as the
		// drop-down.
		for(int i=0; i < model.getSize(); i++)
			{
			IResource res 
				= (IResource)model.getElementAt(i);
			AT_TRestrictedValue resValue =
				null;
			if(res instanceof FileResource)
				{				
				FileResource tmplRes =
					(FileResource)res;
				String resName = tmplRes.getName();
				// When there is no dot, lastIndexOf gives -1, substring throws, and the catch
				// keeps the whole name. For example, "A4.tpl" becomes "A4" and "Booklet" stays
				// "Booklet".
				int idx = resName.lastIndexOf('.');
				String txt;
				try
					{
					txt = resName.substring(0, idx);
					}
				catch (Exception e)
					{
					txt = resName;
					}
				resValue
					= new AT_TRestrictedValue(
							txt,
							tmplRes.getURL());
				}
			else
				{
				// Special entries pair the localized label with the raw name, for example the
				// display text for Auto together with "Auto".
				resValue = 
					new AT_TRestrictedValue(
						res.getLocalizedName(),
						res.getName());
				}
			resValues.add(resValue);
			}
		
		return resValues;
		}
		
	public void setSelectedTemplate(
		IResource file)	{
		((IMP_TTemplateComboBoxModel) 
			getModel())
				.setSelectedTemplate(file);
	}
	
	private static String URL2GUI(
		BG_TURL pURL)
		{
		StringBuffer name = new StringBuffer(80);
	
		name.append(pURL.GetProtocol());
		name.append("://");
 		name.append(pURL.GetHost());
		name.append("/");
		name.append(pURL.GetPath());
		
		return name.toString();
		}
	
	
	/**
	 * As a non-static inner class, the renderer can call the enclosing box's getTemplateMgr for
	 * each cell.
	 */
	class TemplateCellRenderer 
		extends JLabel 
		implements ListCellRenderer 
		{
		public TemplateCellRenderer()
			{
			setOpaque(true);
			setBorder(
				new EmptyBorder(1, 1, 1, 1));
			}
	    	
	  	public Component 
			getListCellRendererComponent(
				JList list, 
				Object value, 
				int index, 
				boolean isSelected, 
				boolean cellHasFocus) 
					{
					if (isSelected) 
						{
						setBackground(
							list.getSelectionBackground());
						setForeground(
							list.getSelectionForeground());
						}
					else 
						{
						setBackground(
							list.getBackground());
						setForeground(
							list.getForeground());
						}
						
					// The renderer is one shared label, so colours and font are set again for
					// every cell to avoid keeping another cell's state.
					setFont(list.getFont());  
					
					if	(value == null)
						{
						setText("");
						}
					else
						{
						IResource template = 
							(IResource) value;
							
						if(template instanceof IMP_TSpecialResource)
							{
							setText(
								template.getLocalizedName());
							}
						else			
							{
							IMP_ITemplateMgr mgr 
								= getTemplateMgr();
							// Any item that is not special is cast to FileResource, so other
							// IResource types would throw here.
							FileResource fResource =
								(FileResource)template;
							// Only templates directly inside the central folder get the short
							// name. Files anywhere else show their full location.
							if(mgr.isCentralTemplate(fResource.getURL()))
								{
								String resName = template.getName();
								int idx = resName.lastIndexOf('.');
								String txt;
								try
									{
									txt = resName.substring(0, idx);
									}
								catch (Exception e)
									{
									txt = resName;
									}
								setText(txt);
								}
							else
								{
								setText(
									URL2GUI(fResource.getURL()));		
								}
							}
					
						}
						
					return this;
					}
		}
}
