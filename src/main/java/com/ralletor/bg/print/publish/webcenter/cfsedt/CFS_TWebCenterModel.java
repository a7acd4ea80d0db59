/*
 * An approval model whose getMethod always answers the fixed method name "WebCenter"; everything
 * else is inherited from CFS_TApprovalModel.
 */
package com.ralletor.bg.print.publish.webcenter.cfsedt;

import com.ralletor.bg.print.publish.cfsedt.CFS_TApprovalModel;

public class CFS_TWebCenterModel
	extends CFS_TApprovalModel
{
	// Method to use
	private static final String sWebCenterMethod = "WebCenter";

	public CFS_TWebCenterModel()
	{
	}

	public String getMethod()
	{
		return sWebCenterMethod;
	}
}
