/*
 * Fills a combo box from a process-wide list of DGC names fetched from the DGC proxy on the finder
 * host, sorted ascending and led by an empty entry. The list is built once and shared by every
 * instance until the F5 refresh action clears it, and Recall then rebuilds the box model from it.
 * When a press-sync list is present, its entries are placed between the empty entry and the DGC
 * names. Membership checks look in both lists.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.dgc.server.DGC_TBGMProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.utl.SortArray;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;

/**
 * DGC-only box whose entries carry the ".dgc" extension. It caches them in its own sSDGCFiles,
 * which hides the field the base class uses for screen DGCs.
 */
public class TGC_TDgcExtComboBox extends TGC_TDgcComboBox
{
  protected static Vector sSDGCFiles = null;
  protected static Vector sSPressSyncFiles = null;
  
  public TGC_TDgcExtComboBox(TGF_IOptions aOptionsModel)
  {
    this(aOptionsModel, false);
  }
  
  public TGC_TDgcExtComboBox(TGF_IOptions aOptionsModel, boolean aDoingSPSync)
  {
    super("DGC", aOptionsModel, TGC_TDgcComboBox.sDGC);
    // Resets the shared press-sync list, so creating any instance drops press-sync entries from
    // later merged lists until the list is set again.
    sSPressSyncFiles = null;
    // The base class refresh clears only the base caches, so F5 must also clear this class's own.
    getActionMap().put("refresh", new AbstractAction()
    {
      public void actionPerformed(ActionEvent ae)
      {
        sSDGCFiles = null;
        Recall();
        update();
      }
    });
  }

  protected TGC_TDgcComboBox createEditorComponent(String aOptionsKey, TGF_IOptions aOptionsModel, short aResourceType)
  {
    final Class cls = this.getClass();
    // The exact-class check makes a subclass that lacks its own override fail at once rather than
    // produce a box of this type.
    if (!cls.equals(TGC_TDgcExtComboBox.class))
    {
      throw new RuntimeException("Wrong editor component for " + this.getClass().getSimpleName()
          + ". Please override createEditorComponent() for " + this.getClass().getSimpleName());
    }

    return new TGC_TDgcExtComboBox(aOptionsModel, sSPressSyncFiles != null);
  }
  
  protected void Recall()
  {
    setModel(new DefaultComboBoxModel(GetContents(iResourceType)));
  }
  
  /**
   * The method holds this class's lock for the whole call and the base class's lock while
   * building, so concurrent callers build the list only once.
   */
  private static synchronized Vector GetContents(short aResourceType)
  {
    if(sSDGCFiles==null)
    {
      synchronized (TGC_TDgcComboBox.class)
      {
        if (sSDGCFiles == null)
        {
          try
          {
            DGC_TBGMProxy dgc = DGC_TBGMProxy.GetDGCProxy(Finder.getHost());
            String[] temp = dgc.List((short) 1);
            SortArray.SortArrayAscending(temp);
            // The suffix is added after sorting, so the order follows the bare names; for example
            // ["b","a"] becomes ["a.dgc","b.dgc"].
            for(int i=0; i<temp.length; i++)
              temp[i] = temp[i] + ".dgc";
            String[] spSync = null;
            sSDGCFiles = new Vector(temp.length+1);
            // Start with an empty item and then add the rest.
            sSDGCFiles.addElement("");
            for(int i=0; i<temp.length; i++)
              sSDGCFiles.addElement(temp[i]);
          }
          catch(Throwable _e)
          {
            // Any Throwable is printed and reported, then cached as a list holding only the empty
            // entry, so later calls do not retry until a refresh clears it.
            _e.printStackTrace();
            Msg.error((Component)null, "tgc.message.DGC_EXCEPTION", new Object[]{_e.toString()});
            sSDGCFiles = new Vector(1);
            sSDGCFiles.addElement("");
          }
        }
      }
    }

    if(sSPressSyncFiles==null)
      return sSDGCFiles;
    else
    {
      Vector sum = new Vector(sSDGCFiles.size()+sSPressSyncFiles.size());
      Enumeration ead = sSDGCFiles.elements();
      Enumeration spsyncEnum = sSPressSyncFiles.elements();
      // The first DGC entry is the empty item, which both build paths add, so this call cannot run
      // out; DGC ["","a.dgc"] with press-sync ["p"] gives ["","p","a.dgc"].
      sum.addElement(ead.nextElement());
      spsyncEnum.hasMoreElements();
      while(spsyncEnum.hasMoreElements())
        sum.addElement(spsyncEnum.nextElement());
      ead.hasMoreElements();
      while(ead.hasMoreElements())
        sum.addElement(ead.nextElement());
      return sum;
    }
  }
  
  public boolean containsObject(Object aObject)
  {
    // The DGC cache must have been built since it was last cleared; a null cache here throws
    // NullPointerException.
    if(sSDGCFiles.contains(aObject))
      return true;
    if((sSPressSyncFiles!=null) && sSPressSyncFiles.contains(aObject))
      return true;
    
    return false;
  }
  
}
