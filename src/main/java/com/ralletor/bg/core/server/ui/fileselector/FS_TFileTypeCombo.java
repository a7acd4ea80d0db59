/*
 * Builds a non-editable combo box of localized file type names, plus a map from each shown name
 * back to its type code. The list is read once in the constructor. Types the file server proxy
 * reports are translated and sorted, and types named in a configuration list are moved to the
 * front in that list's order. An All entry mapped to the empty string goes first.
 */
package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.Component;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

public class FS_TFileTypeCombo extends BG_TComboBox 
{

	private static final String sPrivFileTypes = "Resources/FileSelector/PrivFileTypes";
	
	private Hashtable<String, String> iTypeMapping;
	
	public FS_TFileTypeCombo(PL_TProxyProvider theProxyProvider)
	{
		super();
		
		iTypeMapping = new Hashtable<String, String>(15);
		setModel(
				new DefaultComboBoxModel<String>(
						CalcFileTypeList(iTypeMapping, theProxyProvider)
					)
		);
		setRenderer(new FS_TFTCR());
		setEditable(false);
	}

	/**
	 * Returns the live map filled by the constructor, keyed by the translated names shown in the
	 * list.
	 */
	public Hashtable<String, String> GetTypeMapping()
		{
			return iTypeMapping;
		}
	
	// ****************************************
	// private methods:
	
	private static Vector<String> CalcFileTypeList(Hashtable<String, String> theTypeNameMapping, PL_TProxyProvider theProxyProvider)
	{
		Vector<String> typeVec = new Vector<String>(01+24);

		// A failure while querying the server is printed and keeps whatever names were collected
		// so far, so the list may end up holding only the All entry.
		try 
		{
			FS_TNode.initialize(theProxyProvider.GetHost());
			Enumeration types = theProxyProvider.GetFileServerProxy().SupportedFileTypes().elements();
			while (types.hasMoreElements()) 
			{
				String type = (String) types.nextElement();
				String typeName = Loc.translate("applications.filetypes."+type);
				theTypeNameMapping.put(typeName, type);
				typeVec.addElement(typeName);
			}
		} 
		catch(Throwable e)
		{
			e.printStackTrace();
		}

		Collections.sort(typeVec);
		
		// read privileged FileTypes entry from config server and make this type(s) leading the list
		Vector<String> privTypeVec = null;
		try 
			{
			BG_TList privFileTypes = (BG_TList) theProxyProvider.GetConfigServerProxy().Get(sPrivFileTypes);
			if (privFileTypes != null) 
			{
				if(privFileTypes.size() > 0)
				{
					privTypeVec = new Vector<String>(privFileTypes.size());
					Enumeration types = privFileTypes.elements();
					while(types.hasMoreElements())
					{
						String type = (String) types.nextElement();
						String typeName = Loc.translate("applications.filetypes."+type);
						// Only privileged types the server reported are moved; removing them first
						// keeps each name listed once.
						if(typeVec.removeElement(typeName))
						{
							privTypeVec.addElement(typeName);
						}
					}
					// Inserting in reverse at index 0 keeps configuration order: sorted [A, B, C]
					// with privileged [C, A] becomes [C, A, B], and then [All, C, A, B] once All
					// is added.
					for(int i = privTypeVec.size()-1; i >= 0; i--)
						{
						typeVec.insertElementAt(privTypeVec.elementAt(i), 0);
						}									
				}
			}
		}	catch (Throwable e) 
		{
		}
		String typeName = Loc.translate("applications.filetypes.All");
		typeVec.insertElementAt(typeName, 0);
		theTypeNameMapping.put(typeName, "");
		
		return typeVec;
	}

	private class FS_TFTCR extends DefaultListCellRenderer 
	{
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) 
		{
			JLabel c = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// Pads each entry by one pixel above and below, five on the left and two on the right.
			c.setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 2));
			return c;
		}
	}
}
