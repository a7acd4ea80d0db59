/*
 * Lets the user pick one category of a given type from those held by the job server, and add,
 * delete or bulk-load categories in that type before choosing. Construction registers an
 * event-broker filter for the type, then builds a sorted list model that fetches the categories
 * from the server. The button handler and the server's CatCreated and CatDeleted events both
 * change that model, and the selection handler keeps the text field and the Yes and Delete buttons
 * in step with it. After the modal dialog closes, GetCategoryID gives the chosen id, or null after
 * cancel or when nothing was picked.
 */
package com.ralletor.bg.core.server.ui.pilot2.utl;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TCatWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter_Ext;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TList;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 *
 *  Modal dialog to browse, add, delete and load categories of a given type.
 *
 */

public class PL_TCategoryBrowser extends BG_TOptionDialog implements EB_IHandler
{
 	/**
 	 * Parent of the last XML source loaded through the load button, kept statically so every later
 	 * browser in the same JVM starts its file browser there; stays null until a load succeeds.
 	 */
 	private static BG_TURL sPrevBrowsePath = null;
	static
	{
		// Registers the "utl" localization database when the class loads, so the utl.* keys used
		// by every instance can be translated.
		Loc.addDatabase("utl");
	}

// (()) instance data

	protected String		  iCategoryName;
	protected String          iCatType;
	private	  J_TCatWrapper	  iSelCategory;
	private   JTextField      iTCategory;
	private   BG_TList        iList;
	private   BG_TButton      iBAdd, iBDelete;
	private   ListModel       iListModel;

// (()) constructor

	public PL_TCategoryBrowser(Window intro, String aCatType, String a_Category)
	{
		super(intro);
  	 	setModal(true);

		// Must run before setLocationRelativeTo, because build() calls pack() and the dialog's
		// size is only known afterwards; a null argument centres the dialog on the screen.
		build(aCatType, a_Category);
		setLocationRelativeTo(null);
	}// PL_TCategoryBrowser


	public void dispose()
	{
		// Frees the content pane's components and drops the model before the normal window
		// disposal.
		BG_TFree.BGFree(getContentPane());
	 	iListModel = null;
		super.dispose();
	}// dispose

// (()) methods

  public String GetCategoryID()
  {
    // iSelCategory is set only by yes(), and cancel() clears it, so this is null until a category
    // has been confirmed.
    if(iSelCategory==null)
	{
      return null;
	}
    return iSelCategory.getCatId();
  }// GetCategoryID;

  public Dimension getPreferredSize()
	{
		return(new Dimension(400, 300));
	}// getPreferredSize

  public void HandleEvent(Hashtable<?, ?> aE)
	{
      // Category events carry the category type under "Type", in place of "ElemServer".
      if(aE.containsKey("Type") && aE.containsKey("Operation"))
        {
          String op  = (String)aE.get("Operation");
          String typ = (String)aE.get("Type");
          // Only events for this browser's type matter; both CatDeleted and CatCreated reload the
          // whole list from the server rather than patching single rows, and any other operation
          // is ignored.
          if(iCatType.equals(typ))
            {
              if(op.equals("CatDeleted"))
                {
                  iListModel.refresh();
                }
              else if(op.equals("CatCreated"))
                {
                  iListModel.refresh();
                }
            }
        }
    }// HandleEvent;

  /** takes the selected category, adding it on the server if it is not yet known. */
  public void yes()
  {
    // getWrapperAt returns null for index -1, so no selection takes the error branch below; with
    // several rows selected, only the lowest index is used.
    J_TCatWrapper wr = iListModel.getWrapperAt(iList.getSelectedIndex());
    if(wr!=null)
    {
        try
      		{
        		// Membership is tested by category id, so the server call runs only for an id the
        		// list does not already show.
        		if (!iListModel.contains(wr))
				{
          			Finder.getJobServer().AddCategory(wr);
          			iListModel.add(wr);
				}
        		iSelCategory = wr;
      		}
      	catch (Exception e)
      		{
        		e.printStackTrace();
        		Msg.error(this, Loc.translate("utl.error.couldnotaddcat", wr.getCatId(), e.getMessage()), e);
      		}// try, catch
      }// if
    else
    {
      Msg.error(this, Loc.translate("utl.error.selectacategory", iCategoryName));
    }// else
    // Reached on every path, including after either error message; in that case iSelCategory keeps
    // whatever value it had before.
    super.yes();
  }// yes;

  /** clears the selection so that no category is returned. */
  public void cancel()
  {
    iSelCategory = null;
    super.cancel();
  }// cancel;

// (()) private methods

  private void ListenForEvents()
  {
    try
    {
      // The filter restricts delivery to events whose "Type" equals iCatType, so iCatType has to
      // be assigned before this call. A failure is only printed, and the dialog then works without
      // live updates.
      EB_TListener lis = (EB_TListener)Finder.getEBListener();
      Hashtable aE = new Hashtable(1);
      aE.put("Type",iCatType);
      lis.AddFilter(aE);
      lis.SetHandler(this);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }// try, catch
  }// ListenForEvents;

	private void build(String akindofCategory, String aCategoryName)
	{
        // Both fields are set first because ListenForEvents, the list model and the labels built
        // below all read them.
        iCatType = akindofCategory;
  	    iCategoryName = aCategoryName;
	    setTitle(iCategoryName);

        ListenForEvents();
		build();

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}// build


	private void build()
	{
		 // Creating the model already queries the server for the categories of iCatType.
		 iListModel = new ListModel();
  		 iList = new BG_TList(iListModel);
		 iList.setCellRenderer(new Renderer());

		 iBDelete = new BG_TButton(Loc.translate("utl.button.delete"));
		 // Delete and Yes stay disabled until ListSelectionHandler sees a selected row.
		 iBDelete.setEnabled(false);
		 // These action commands are the strings ActionHandler compares to decide which action to
		 // run.
		 iBDelete.setActionCommand("Del");

		 iBAdd = new BG_TButton(Loc.translate("utl.button.add"));
		 iBAdd.setActionCommand("Add");

		 BG_TButton ldbtn = new BG_TButton(Loc.translate("plp.but.LD"));
		 ldbtn.setActionCommand("xml");
		 JPanel but = new JPanel(new GridLayout(3,1,5,5));
		 but.add(iBAdd);
		 but.add(iBDelete);
		 but.add(ldbtn);

		 iTCategory = new JTextField();
		 JLabel lab = new JLabel(Loc.translate("utl.label.newcat", iCategoryName));

		 JPanel middle = new JPanel(new GridBagLayout());
		 // A single constraints object is reused, so each setting carries over to later add()
		 // calls until it is changed: label, text field and list share column 0 in rows 0 to 2,
		 // and only the list grows in both directions.
		 GridBagConstraints con = new GridBagConstraints();
		 con.insets = new Insets(2,2,2,2);
		 con.anchor = GridBagConstraints.WEST;
		 middle.add(lab, con);
		 con.gridy = 1;
  		 con.weightx = 1.0;
		 con.fill = GridBagConstraints.HORIZONTAL;
		 middle.add(iTCategory, con);
		 con.gridy = 2;
  		 con.weighty = 1.0;
		 con.fill = GridBagConstraints.BOTH;
		 middle.add(new BG_TScrollPane(iList), con);
		 // The weights and fill are reset before the button panel is placed in column 1, spanning
		 // rows 1 and 2 and anchored at the top, so the buttons keep their natural size.
		 con.weightx = 0.0;
		 con.weighty = 0.0;
		 con.fill = GridBagConstraints.NONE;
		 con.gridheight = 2;
		 con.gridx = 1;
		 con.gridy = 1;
		 con.anchor = GridBagConstraints.NORTH;
		 middle.add(but, con);

		 setContent(middle);

  		 getYesButton().setEnabled(false);
	 	 getYesButton().setVisible(true);
		 getCancelButton().setVisible(true);

		 ListSelectionHandler lish = new ListSelectionHandler();
		 ActionHandler anah = new ActionHandler();
		 // One handler object serves both roles: selection changes update the controls, and
		 // double-clicks confirm.
		 iList.addListSelectionListener(lish);
		 iList.addMouseListener(lish);

		 iBAdd.addActionListener(anah);
		 iBDelete.addActionListener(anah);
		 ldbtn.addActionListener(anah);

		pack();
	}// build


// (()) private classes

  private class Renderer extends DefaultListCellRenderer
  {
    public Renderer()
    {
    }// Renderer

    public Component getListCellRendererComponent(JList list, Object val, int idx, boolean isSelected, boolean hasFocus)
    {
      JLabel rv = (JLabel)super.getListCellRendererComponent(list, val, idx, isSelected, hasFocus);
      // Adds a two-pixel margin around each row; the text shown is the category id string that
      // getElementAt supplies.
      rv.setBorder(new EmptyBorder(2,2,2,2));
      return rv;
    }// getListCellRendererComponent;

  }// Renderer

  /**
   * Holds the categories sorted by id through CatWrapperCompare, and shows each row as its id
   * string so that setSelectedValue can find rows by id.
   */
  private class ListModel extends AbstractListModel
  {
	  Vector<J_TCatWrapper> iElements;

    ListModel()
    {
      J_TCatWrapper[] elements;
      J_TProxy job = Finder.getJobServer();

      try
      {
        elements = job.GetCategories(iCatType);
		iElements = new Vector<J_TCatWrapper>(elements.length);
        for (int i = 0; i<elements.length; i++)
          iElements.add(elements[i]);
        Collections.sort(iElements, new CatWrapperCompare());
      }
      catch (Exception e)
      {
        e.printStackTrace();
        iElements = new Vector<J_TCatWrapper>();
        Msg.error(PL_TCategoryBrowser.this, Loc.translate("utl.error.couldnotretrievecategories", e.getMessage()), e);
      }// try, catch
    }// ListModel;

    public void refresh()
    {
      J_TCatWrapper[] elements;
      J_TProxy job = Finder.getJobServer();

      try
	  {
        elements = job.GetCategories(iCatType);
        // The list is cleared only after GetCategories has returned, so a failed refresh leaves
        // the previous rows on screen.
        iElements.clear();
        for (int i = 0; i<elements.length; i++)
		{
          iElements.add(elements[i]);
		}
        Collections.sort(iElements, new CatWrapperCompare());
        fireContentsChanged(this, 0, iElements.size() );
      }// try
      catch (Exception e)
      {
        e.printStackTrace();
        Msg.error(PL_TCategoryBrowser.this, Loc.translate("utl.error.couldnotretrievecategories", e.getMessage()), e);
      }// try, catch
    }// refresh;

    public void add(J_TCatWrapper wr)
    {
      iElements.add(wr);
      // The list is sorted again after every append, so row positions always follow id order and a
      // new item can land anywhere in it.
      Collections.sort(iElements, new CatWrapperCompare());
      fireContentsChanged(this, 0, iElements.size() );
    }// add

    public boolean contains(J_TCatWrapper wr)
    {
      Iterator<J_TCatWrapper> it = iElements.iterator();
      while (it.hasNext())
      {
        J_TCatWrapper wrapper = it.next();
        // Matching is by id, not identity, so a freshly built wrapper with the same id as a listed
        // one counts as present.
        if (wrapper.getCatId().equals(wr.getCatId()))
		{
          return true;
		}
      }// while
      return false;
    }// contains;

    public void remove(J_TCatWrapper wr)
    {
      iElements.remove(wr);
      fireContentsChanged(this, 0, iElements.size() );
    }// remove;

    public int getSize()
    {
      return iElements.size();
    }// getSize;

    public Object getElementAt(int idx)
    {
      return iElements.get(idx).getCatId();
    }// getElementAt;

    public J_TCatWrapper getWrapperAt(int idx)
    {
      // Out-of-range indices, including -1 when nothing is selected, yield null instead of an
      // exception.
      if (idx<0||idx>=iElements.size())
	  {
        return null;
	  }
      return iElements.get(idx);
    }// getWrapperAt;

  }// ListModel

	private static class CatWrapperCompare implements Comparator<J_TCatWrapper>
	{
		public int compare(J_TCatWrapper a_1, J_TCatWrapper a_2)
		{
			// A null wrapper sorts as an empty id, ahead of all others. String.compareTo orders by
			// character code, so "Zeta" comes before "alpha".
			String s1 = (a_1==null ? "" : a_1.getCatId());
			String s2 = (a_2==null ? "" : a_2.getCatId());
			return s1.compareTo(s2);
		}// compare
	}// CatWrapperCompare

  private class ActionHandler implements ActionListener
  {
    ActionHandler()
    {
    }

    public void actionPerformed(ActionEvent a_AE)
    {

      String txt = a_AE.getActionCommand();
 	  // The owning window is looked up for every command, but only the load branch uses it.
 	  Window wi = BGUtilities.WindowForComponent((Component)a_AE.getSource());
      if (txt.equals("Del"))
      {
        int[] idx = iList.getSelectedIndices();
        if(idx.length==0)// if nothing selected, raise an error
        {
          Msg.error(PL_TCategoryBrowser.this, Loc.translate("utl.error.selectacategory", iCategoryName));
        }//if
        else
        {
          // The wrappers are collected before any deletion because each remove() shifts the later
          // rows: with rows 1 and 3 selected, row 3 becomes row 2 once row 1 is gone.
          ArrayList<J_TCatWrapper> al = new ArrayList<J_TCatWrapper>(idx.length);
          for (int i = 0; i<idx.length; i++)
            al.add(iListModel.getWrapperAt(idx[i]));
          Iterator<J_TCatWrapper> ai = al.iterator();
          while (ai.hasNext())
          {
            J_TCatWrapper wr = ai.next();
            if (wr!=null)
            {
              // Each category is deleted in its own try, so one failed server call reports an
              // error and the loop continues with the rest.
              try
              {
                Finder.getJobServer().DelCategory(wr);
                iListModel.remove(wr);
                // Clearing the selection makes valueChanged empty the text field and disable Yes
                // and Delete.
                iList.clearSelection();
              }
              catch (Exception e)
              {
                e.printStackTrace();
                Msg.error(PL_TCategoryBrowser.this, Loc.translate("utl.error.couldnotdeletecat", wr.getCatId(), e.getMessage()), e);
              }// try, catch
            } // if
          }// while
        }//else
      }// if Del
      else if(txt.equals("Add"))
      {
        String name = iTCategory.getText();
        if(name==null || name.equals("")) // if nothing entered, raise an error
        {
          Msg.error(PL_TCategoryBrowser.this, Loc.translate("utl.error.givecat", iCategoryName));
          return ;
        } //if
        name = name.trim();
        J_TCatWrapper wr = new J_TCatWrapper();
        wr.setType(iCatType);
        wr.setCatId(name);

        // An id already in the list makes no server call; the existing row is simply selected.
        if(iListModel.contains(wr))
        {
          iTCategory.setText("");
          iList.setSelectedValue(wr.getCatId(), true);
          return ;
        }//if
        else
        {
          J_TProxy job = Finder.getJobServer();
          boolean showError = true;
          try
          {
            job.AddCategory(wr);
            iListModel.add(wr);
            // Selecting the new row fires valueChanged, which writes the id back into the text
            // field.
            iList.setSelectedValue(wr.getCatId(), true);
          }// try
          catch(Exception iOE)
          {
            // the category may already exist on the server; select it instead of reporting an error
            try
            {
              // The server is asked for the category by name. The error is suppressed only when it
              // exists there and the list already shows its id, for instance after a CatCreated
              // event has refreshed the list. Any failure of this lookup is ignored, and the
              // original error is shown.
              wr = job.GetCategory(iCatType, name);
              if (wr!=null && iListModel.contains(wr))
              {
                iTCategory.setText("");
                iList.setSelectedValue(wr.getCatId(), true);
                showError = false;
              }// if
            }
            catch (Throwable e)
            {}// try, catch, ignore
            if (showError)
              Msg.error(PL_TCategoryBrowser.this, Loc.translate("utl.error.couldnotaddcat", name, iOE.getMessage()), iOE);
          }// catch
        }// else
      }//else if
 	    else if (txt.equals("xml"))
 	    {
 	        String cmdName = Loc.translate("dlg.ldcat.lab1");

     		// The dialog is read right after setVisible returns, and a null URL means nothing was
     		// chosen, so no load happens.
     		PL_TAskURLDlg aud = new PL_TAskURLDlg(wi, cmdName);

      		aud.setTitle(Loc.translate("dlg.ldcat.tit", iCategoryName));

      		BG_TBG_TURL urlf = aud.GetURLField();
      		urlf.AddFilter(new ResourceFilter_Ext("xml"));
      		// The file browser starts from the folder of the previous successful load, or from its
      		// default while sPrevBrowsePath is null.
      		urlf.SetBrowseStartPoint(sPrevBrowsePath, null);

  			aud.setLocationRelativeTo(null);
      		aud.setVisible(true);

      		BG_TURL r = aud.GetURL();
      		aud.dispose();

      		if (r!=null)
      		{

        		try
        		{
          			// If the parent cannot be worked out, the previous start folder stays.
          			sPrevBrowsePath = r.Parent();
        		}
        		catch (Throwable tw)
        		{}// try, catch

        		J_TProxy job2 = Finder.getJobServer();
        		try
        		{
        		    job2.LoadCategories(iCatType, r);
        		    // The list is refreshed explicitly after the load and does not wait for broker
        		    // events.
        		    iListModel.refresh();
        		}
        		catch (Exception e)
        		{
        		    e.printStackTrace();
        		    Msg.error(PL_TCategoryBrowser.this, Loc.translate("utl.err.couldnotloadcats", r.toString2(), e.getMessage()), e);
        		}// try, catch

      		}// if
 	    }// if xml
    }// actionPerformed

  }// ActionHandler


  private class ListSelectionHandler extends MouseAdapter implements ListSelectionListener
  {
    public ListSelectionHandler()
    {
    }// ListSelectionHandler;

    public void mouseClicked(MouseEvent a_ME)
    {
      // A left double-click confirms, like Yes, but only while some row is selected; a
      // double-click on empty space does nothing.
      if (a_ME.getButton()==MouseEvent.BUTTON1&&a_ME.getClickCount()==2                 &&iListModel.getWrapperAt(iList.getSelectedIndex())!=null)
        yes();
    }// mouseClicked

    public void valueChanged(ListSelectionEvent lse)
    {
      // Mirrors the lowest selected row's id into the text field and enables Yes and Delete. With
      // no selection, the field is cleared and both buttons are disabled.
      J_TCatWrapper wr = iListModel.getWrapperAt(iList.getSelectedIndex());
      if (wr==null)
      {
        iTCategory.setText("");
        getYesButton().setEnabled(false);
        iBDelete.setEnabled(false);
      }// if
      else
	  {
        iTCategory.setText(wr.getCatId());
        getYesButton().setEnabled(true);
        iBDelete.setEnabled(true);
      }// else
    }// valueChanged

  }// ListSelectionHandler

}// class PL_TCategoryBrowser
