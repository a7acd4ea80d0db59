package com.ralletor.bg.core.dgc.editor;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.SortingFocusTraversalPolicy;

/**
 * The PS_TArrayListFocusPolicy class represent a <b>SortingFocusTraversalPolicy</b> implementation for a <b>ArrayList</b>.<br> 
 * This class implement both forward as backwards traversal order based on the given <b>ArrayList</b>. If the given <b>ArrayList</b> 
 * does not contain the queried component, that component is rejected by accept, and thus gets ignored <br>
 * in the traversal policy. Note: as long as the solid/paper values are not valid, only the solid/paper components <br>
 * accept the focus.<br>
 * 
 */
class PS_TArrayListFocusPolicy extends SortingFocusTraversalPolicy {
	
	/** The Arraylist used to look up the order. Cannot be null, has to be filled. */
	private ArrayList<Component> mArray;
	
	/** The controller to query for paper or solid field existance. */
	private PS_IMeasuredFieldsController mController;
	
	/**
	 * The constructor.
	 * 
	 * @param pArray - The Arraylist holding the order. This has to be non-null.
	 * @param pInController - The Controller interface to query for existance of solid or paper parts.
	 */
	public PS_TArrayListFocusPolicy(ArrayList<Component> pArray, PS_IMeasuredFieldsController pInController) {
		// The comparator and the accept check use the same list, so they always agree on which
		// components take part.
		mArray = pArray;
		// Queried on every accept call, so focus eligibility follows the current paper/solid state
		// without rebuilding the policy.
		mController = pInController;
		// set the comparator for this sorting focus policy 
		setComparator(new PS_TArrayListComparator<Component>(pArray));
		// do not implicitly descend into focus cycle roots
		setImplicitDownCycleTraversal(false);
	}
	
	/*
	 * @see javax.swing.SortingFocusTraversalPolicy#accept(java.awt.Component)
	 */
	@Override
	protected boolean accept(Component pComponent) {
		// Unlisted components are rejected here, before the controller is asked.
		if( mArray.indexOf(pComponent)==-1 ){
			// component was not component of the focus order list model, ignore
			return false;
		}
		
		if ((mController.isPaperOrSolidComponent(pComponent))||	(mController.isPaperOrSolidValid())) {
			// either component is a solid or paper component, or the solid or paper values are valid,
			// thus the other components are enabled too.
			return super.accept(pComponent);
		}
		else {
			// The solid or paper values are not valid and it is not a solid or paper component. Thus, it has no
			// focus to be set.
			return false;
		}
	}
}
