/*
 * Online model that reports the output section disabled and always allows public parameters.
 */
package com.ralletor.bg.core.expose.Frip2JDF.panel;

class IS_TOnlineOptionsModel extends IS_TBaseOptionsModel
{
	public boolean IsOutputSectionDisabled(){return true;}

	public boolean getAllowPublicParameters()
	{
		return true;
	}

}
