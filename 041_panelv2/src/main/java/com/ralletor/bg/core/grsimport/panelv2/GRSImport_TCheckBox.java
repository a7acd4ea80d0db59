/*
 * Binds a check box to one Boolean option in GRSImport_TModel, optionally inverted: update copies
 * the option into the selection state, while reverse and select write the current state back,
 * negated or as is. A missing option reads as checked.
 */
package com.ralletor.bg.core.grsimport.panelv2;

import javax.swing.JCheckBox;

public class GRSImport_TCheckBox extends JCheckBox{

     protected GRSImport_TModel iModel;
     private String iOption;
     private boolean iReverse;


        public GRSImport_TCheckBox(GRSImport_TModel model, String option, String name){
                super(name);
                iModel = model;
                iOption = new String(option);
                iReverse = false;
        }

        public GRSImport_TCheckBox(GRSImport_TModel model, String option, String name, boolean reverse){
                super(name);
                iModel = model;
                iOption = new String(option);
                iReverse = reverse;
        }

        public void update(){
                try{
                    // With iReverse set, a TRUE option unchecks the box and any other value checks
                    // it.
                    if (((Boolean)iModel.getOption(iOption)).equals(Boolean.TRUE)){
                        if (iReverse) setSelected(false);
                        else setSelected(true);
                    }
                    else{
                        if (iReverse) setSelected(true);
                        else setSelected(false);
                    }
                }
                catch (NullPointerException e)
                {
                    // A null option value lands here and checks the box, whatever iReverse is.
                    setSelected(true);
                }
        }

        public void reverse(){
                // Stores the negation of the check state, the write-side counterpart of the
                // iReverse reading in update.
                iModel.setOption(iOption, new Boolean(!isSelected()));
        }

        public void select(){
                iModel.setOption(iOption, new Boolean(isSelected()));
        }


}
