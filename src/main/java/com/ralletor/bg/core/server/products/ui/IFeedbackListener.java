/*
 * Callback interface with one no-argument method for implementers to provide.
 */
package com.ralletor.bg.core.server.products.ui;

public interface IFeedbackListener
{
	void onFeedback();
}
