package com.ralletor.bg.core.grsimport.panelv2;

import javax.swing.JCheckBox;

	/**
	 * Notifies your checkbox if it was checked/unchecked.
	 * 
	 */
	public class GRSImport_TCheckBox extends JCheckBox { //begin class
		//instance variables
		protected GRSImport_TModel iModel;
		private String iOption;
		/**
		 * When true, the box shows the inverse of the Boolean option. Such a box should write back
		 * through reverse(), which stores the inverse again.
		 */
		private boolean iReverse;

		/**
		 * Constructor for GRSImport_TCheckBox.
		 * 
		 * @param aModel
		 * @param aOptionName
		 * @param aBoxTitle
		 */
		public GRSImport_TCheckBox(GRSImport_TModel aModel, String aOptionName,
				String aBoxTitle) { //begin Constructor GRSImport_TCheckBox
			//call super
			super(aBoxTitle);
			//get model
			iModel = aModel;
			//get optionname
			iOption = new String(aOptionName);
			//reverse is false
			iReverse = false;
		} //end Constructor GRSImport_TCheckBox
		
		/**
		 * Constructor GRSImport_TCheckBox.
		 * 
		 * @param aModel
		 * @param aOptionName
		 * @param aBoxTitle
		 * @param revert
		 */
		public GRSImport_TCheckBox(GRSImport_TModel aModel, String aOptionName,
				String aBoxTitle, boolean revert) { //begin Constructor GRSImport_TCheckBox
			//call super
			super(aBoxTitle);
			//get model
			iModel = aModel;
			//get optionname
			iOption = new String(aOptionName);
			//set reverse
			iReverse = revert;
		} //end Constructor GRSImport_TCheckBox
		
		/**
		 * Method updates checkbox.
		 */
		public void update() { //begin method update
			try {
				// The option must be a Boolean. Any other type throws ClassCastException, which is
				// not caught here.
				if (((Boolean) iModel.getOption(iOption)).equals(Boolean.TRUE)) {
					if (iReverse)
						this.setSelected(false);
					else
						this.setSelected(true);
				} else {
					if (iReverse)
						setSelected(true);
					else
						setSelected(false);
				}
			} catch (NullPointerException e) {
				// A null option leaves the box selected, whether or not iReverse is set.
				setSelected(true);
			}
		} //end void update()
		
		/**
		 * Method implements reverse-checker.
		 */
		public void reverse() { //begin method reverse
			//sets actual checkbox selection
			iModel.setOption(iOption, !this.isSelected());
		} //end void reverse()
		
		/**
		 * Method adds specific selection to model option.
		 */
		public void select() { //begin method select
			//sets actual checkbox selection
			iModel.setOption(iOption, this.isSelected());
		} //end void select()
	} //end class GRSImport_TCheckBox
