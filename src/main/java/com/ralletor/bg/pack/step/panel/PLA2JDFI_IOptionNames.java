/*
 * Option key constants; interface fields are implicitly public, static and final.
 */
package com.ralletor.bg.pack.step.panel;

public interface PLA2JDFI_IOptionNames {
	public String sVERSION = "JDFVersion";
	public String sMIME = "MIME";
}
