/*
 * Abstract component whose subclasses report whether paper or solid entries are valid and which
 * component holds them.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.Component;

import javax.swing.JComponent;

abstract class PS_IMeasuredFieldsController extends JComponent
{
	public abstract boolean isPaperOrSolidValid();
	public abstract boolean isPaperOrSolidComponent(Component inComponent);
};
