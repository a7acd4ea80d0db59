package com.ralletor.bg.print.impose.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.tgc.TGC_TPlugInDoesNotKnowException;

import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.MutableComboBoxModel;

/**
 * <code>IMP_TTemplateComboBoxModel</code> is a ComboBoxModel for the
 * Imposition template files.<br/> The
 * <code>IMP_TTemplateMgr</code> is used to get the list of all available
 * template files and a ResourceFilter is used to restrict this list to only the
 * desired template types.
 */
public class IMP_TTemplateComboBoxModel extends AbstractListModel implements
		MutableComboBoxModel {
	/**
	 * Specials first, then filtered templates; refresh() replaces this Vector, it does not clear
	 * it.
	 */
	protected Vector iTemplates; // template files
	protected Object iSelectedObject; // currently selected template file
	protected IMP_ITemplateMgr iTemplateMgr; // gives access to the list of
												// available template files
	protected IMP_TTemplateFilter iFilter; // template filtering
	protected IMP_TSpecialResource[] iSpecials; // additional resources on top
												// of the others

	/**
	 * Constructor.
	 * 
	 * @param mgr
	 *            The template manager
	 * @param filter
	 *            The template filter
	 */
	public IMP_TTemplateComboBoxModel(IMP_ITemplateMgr mgr,
			IMP_TTemplateFilter filter) {
		this(mgr, filter, new IMP_TSpecialResource[0]);
	}

	/**
	 * Constructor.
	 * 
	 * @param iTemplateMgr
	 *            The template manager
	 * @param iFilter
	 *            The template filter
	 * @param iSpecials
	 *            An array with the additional special resources on top
	 */
	public IMP_TTemplateComboBoxModel(IMP_ITemplateMgr iTemplateMgr,
			IMP_TTemplateFilter iFilter, IMP_TSpecialResource[] iSpecials) {
		this.iTemplateMgr = iTemplateMgr;
		this.iFilter = iFilter;
		this.iTemplates = new Vector();
		// A null array becomes empty, so refresh() can read its length without a check.
		if (iSpecials == null) {
			this.iSpecials = new IMP_TSpecialResource[0];
		} else {
			this.iSpecials = iSpecials;
		}
		iSelectedObject = null;
	}

	/**
	 * Gets the used template manager
	 */
	public IMP_ITemplateMgr getTemplateMgr() {
		return iTemplateMgr;
	}

	/**
	 * Gets the used resource filter
	 */
	public IMP_TTemplateFilter getResourceFilter() {
		return iFilter;
	}

	/**
	 * Refreshes the ComboBoxModel by getting all available template files via
	 * the Template Manager and putting them through the filter.
	 */
	public void refresh() {
		int oldSize = iTemplates.size();
		IResource[] templates;

		// If the manager fails, the list still holds the specials; the error is only printed.
		try {
			templates = iTemplateMgr.getCentralTemplates();
		} catch (Exception ex) {
			ex.printStackTrace();
			templates = new IResource[0];
		}

		// One slot more than specials plus templates, e.g. for a selection that setSelectedItem
		// appends.
		iTemplates = new Vector(templates.length + iSpecials.length + 1);
		// Specials always take indices 0 to iSpecials.length - 1, ahead of the filtered templates.
		for (int i = 0; i < iSpecials.length; ++i) {
			iTemplates.addElement(iSpecials[i]);
		}
		for (int i = 0; i < templates.length; ++i) {
			if (iFilter.accept(templates[i])) {
				iTemplates.addElement(templates[i]);
			}
		}
		// Drop the selection if it is no longer in the list
		if (getIndexOf(getSelectedItem()) < 0) {
			iSelectedObject = null;
			// A first index of -1 tells listeners the selection changed as well as the rows.
			fireContentsChanged(this, -1, iTemplates.size() - 1);
		} else {
			// Covers the larger of old and new size so removed rows are repainted too, e.g. old 5,
			// new 3 gives 0..4.
			fireContentsChanged(this, 0, Math.max(oldSize, iTemplates.size()) - 1);
		}
	}

	// implementation of ComboBoxModel:

	public void setSelectedItem(Object anObject) {
		// Acts only when the selection really changes by equals(); null to null or an equal object
		// fires nothing.
		if (((iSelectedObject != null) && (!(iSelectedObject.equals(anObject))))
				|| ((iSelectedObject == null) && (anObject != null))) {
			iSelectedObject = anObject;
			// A selection missing from the list is appended, so a non-null selection is always in
			// the list.
			if ((getIndexOf(anObject) < 0) && (anObject != null)) {
				addElement(anObject);
			}
			// (-1, -1) is the Swing signal for a pure selection change.
			fireContentsChanged(this, -1, -1);
		}
	}
	
	
	/**
	 * Update the ComboBox selection. A non-special resource is retrieved again
	 * from the template manager before it is selected.
	 */
	public void setSelectedTemplate(IResource resource)
	{
		System.out.println("setSelectedTemplate "+resource);
		IResource template = null;
		if (resource != null) {
			if (resource instanceof IMP_TSpecialResource) {
				template = resource;
			} else {
				// A non-special resource must be a FileResource; this cast is outside the try, so
				// a ClassCastException escapes.
				BG_TURL url = ((FileResource) resource).getURL();
				try {
					// The manager must be an IMP_TTemplateMgr; a failed cast is caught below and
					// leaves the selection cleared.
					template = ((IMP_TTemplateMgr) iTemplateMgr).getTemplateResource(
									url,
									getResourceFilter().getType(),
									getResourceFilter().getMinVersion());
					System.out.println("ret="+template);
				}
				catch (TGC_TPlugInDoesNotKnowException ex) {
					// On these exceptions template was never assigned and stays null.
					ex.printStackTrace();
				}	
				catch (BG_EException ex) {
					ex.printStackTrace();
				}
				catch (Exception ex) {
					ex.printStackTrace();
					template = null;
				}
			}
		}
		// A null template clears the selection.
		setSelectedItem(template);
	}

	
	public Object getSelectedItem() {
		return iSelectedObject;
	}

	// implementation of ListModel:

	public int getSize() {
		return iTemplates.size();
	}

	public Object getElementAt(int index) {
		// An out-of-range index gives null instead of throwing.
		if ((index < 0) || (index >= iTemplates.size()))
			return null;
		else
			return iTemplates.elementAt(index);
	}

	// implementation of MutableComboBoxModel:

	public int getIndexOf(Object object) {
		return (object == null) ? -1 : iTemplates.indexOf(object);
	}

	public void addElement(Object object) {
		if (object != null) {
			iTemplates.addElement(object);
			fireIntervalAdded(this, iTemplates.size() - 1, iTemplates.size() - 1);
		}
	}

	public void insertElementAt(Object object, int index) {
		iTemplates.insertElementAt(object, index);
		fireIntervalAdded(this, index, index);
	}

	public void removeElementAt(int index) {
		// Compared by identity, not equals().
		if (getElementAt(index) == iSelectedObject)
			iSelectedObject = null;

		iTemplates.removeElementAt(index);
		fireIntervalRemoved(this, index, index);
	}

	public void removeElement(Object object) {
		int index = iTemplates.indexOf(object);
		if (index != -1)
			removeElementAt(index);
	}

	public void removeAllElements() {
		// On an empty list nothing is fired and the selection is kept.
		if (iTemplates.size() > 0) {
			int firstIndex = 0;
			int lastIndex = iTemplates.size() - 1;
			iTemplates.removeAllElements();
			iSelectedObject = null;
			fireIntervalRemoved(this, firstIndex, lastIndex);
		}
	}
}
