/*
 * Decides the tab order among measured text fields in one of two modes, chosen by the constructor
 * used. With a list of controllers, container order is kept, and accept lets a field in only if
 * some controller owns it and it is a paper or solid field or that section is valid. With one
 * controller and an explicit component list, the after and before methods walk the list with
 * wrap-around and apply the same paper or solid test to each candidate.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;

import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Container order focus traversal policy that only lets measured fields into
 * the focus cycle when they belong to the paper or solid section or when that
 * section is valid.
 */
@SuppressWarnings("serial")
class PS_FocusTraversalMeasuredFields extends ContainerOrderFocusTraversalPolicy {

	private Vector<PS_IMeasuredFieldsController>	mControllers		= null;
	private PS_IMeasuredFieldsController			mController			= null;
	private ArrayList<Component>					mComponents			= null;

	public PS_FocusTraversalMeasuredFields(Vector<PS_IMeasuredFieldsController> controllers) {
		mControllers = controllers;
		mComponents = null;
		mController = null;
	}

	public PS_FocusTraversalMeasuredFields(PS_IMeasuredFieldsController controller, ArrayList<Component> components) {
		mControllers = null;
		mController = controller;
		mComponents = components;
	}

	/**
	 * Returns the first controller in the vector that contains the component, so the order of the
	 * vector decides which controller owns a component.
	 */
	private PS_IMeasuredFieldsController getController(Component c) {
		if (mControllers == null)
			return null;
		for (PS_IMeasuredFieldsController controller : mControllers)
			if (controller.isAncestorOf(c))
				return controller;
		return null;
	}

	@Override
	protected boolean accept(Component aComponent) {
		if (!(aComponent instanceof BG_TFormattedTextField))
			return false;

		// Components of paper section must not be in focus cycle when paper section mode is not active
		PS_IMeasuredFieldsController controller = getController(aComponent);
		if (controller == null || (!controller.isPaperOrSolidComponent(aComponent) && !controller.isPaperOrSolidValid()))
			return false;

		return super.accept(aComponent);
	}

	public Component getComponentAfter(Container aContainer, Component aComponent) {
		if (mComponents == null)
			return super.getComponentAfter(aContainer, aComponent);

		int idx = mComponents.indexOf(aComponent);
		if (idx < 0)
			return null;

		// The walk is cyclic. With 4 components and idx 3, it tries positions 0, 1, 2 and finally
		// 3, the current one. It returns null when mController is null or when no position passes
		// the test.
		for (int i = 0; i < mComponents.size(); i++) {
			int pos = (idx + i + 1) % mComponents.size();
			Component c = mComponents.get(pos);
			if (mController != null && (mController.isPaperOrSolidComponent(c) || mController.isPaperOrSolidValid()))
				return c;
		}
		return null;
	}

	public Component getComponentBefore(Container aContainer, Component aComponent) {
		if (mComponents == null)
			return super.getComponentBefore(aContainer, aComponent);

		int idx = mComponents.indexOf(aComponent);
		if (idx < 0)
			return null;

		for (int i = 0; i < mComponents.size(); i++) {
			// This mirrors the forward walk. With idx 0 and 4 components, it tries positions 3, 2,
			// 1 and then 0.
			int pos = idx - i - 1;
			if (pos < 0)
				pos += mComponents.size();
			Component c = mComponents.get(pos);
			if (mController != null && (mController.isPaperOrSolidComponent(c) || mController.isPaperOrSolidValid()))
				return c;
		}
		return null;
	}

	public Component getFirstComponent(Container aContainer) {
		if (mComponents == null)
			return super.getFirstComponent(aContainer);

		// The list must be non-empty. The first and last components are returned without the paper
		// or solid test.
		return mComponents.get(0);
	}

	public Component getLastComponent(Container aContainer) {
		if (mComponents == null)
			return super.getLastComponent(aContainer);
		
		return mComponents.get(mComponents.size() - 1);
	}
}
