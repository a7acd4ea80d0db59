/*
 * Extends the pages model with a book selection object, an integer set and one named string
 * constant.
 */
package com.ralletor.bg.core.server.ui.tgc;

public interface TGC_IBookPagesModel extends TGC_IPagesModel {

  public final static String sSelectOpposite = "SelectOpposite";

  public Object getBookSelection();
  public Object setBookSelection( Object aBookSelection );

  public int getSet();
  public void setSet(int aInt);
 
}
