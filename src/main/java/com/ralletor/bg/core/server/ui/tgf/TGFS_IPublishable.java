package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * An option that can be published as a public parameter of a ticket: a ticket editor component
 * (through TGFS_TAbstractPublishable) or a workflow parameter. The public parameters model keeps
 * the registered publishables; its tables edit and render their values with the publishable's
 * own editor and renderer.
 */
public interface TGFS_IPublishable
{
	/**
	 * @return the name of the option this publishable stands for
	 */
	public String getOptionName();

	/**
	 * @return the name shown for the public parameter, or null when none was set
	 */
	public String getDisplayName();

	public void setDisplayName(String aDisplayName);

	/**
	 * @return the public parameters model this publishable registers with, or null
	 */
	public TGFS_TPublicParametersModel getPublicParametersModel();

	/**
	 * Creates the public parameter for this option in the public parameters model.
	 * 
	 * @return the new parameter, or null when there is no model
	 */
	public AT_TPublicParameter createPublicParameter();

	/**
	 * @return whether this option may be shared as a public parameter
	 */
	public boolean getAllowPublicParameterSupport();

	public void setAllowPublicParameterSupport(boolean aAllowPublicParameterSupport);

	/**
	 * @return the cell editor for the public parameter's value
	 */
	public TableCellEditor getPublicParamEditor();

	/**
	 * @return the cell renderer for the public parameter's value
	 */
	public TableCellRenderer getPublicParamRenderer();

	/**
	 * @return the type information describing the option's values
	 */
	public AT_ITypeInfo getTypeInfo();
}
