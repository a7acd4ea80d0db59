/*
 * A modal dialog for choosing a customer from the job server's customer list, with Add and Delete
 * buttons that create or remove customers on that server. The list model loads every customer
 * through a query and keeps the entries sorted by id. Selecting a row copies its id into the text
 * field and enables OK and Delete. OK stores the selected wrapper for the caller to read after the
 * modal call returns, and Cancel clears it. Customer created or deleted events from the event
 * broker reload the whole list while the dialog is registered.
 */
package com.ralletor.bg.core.server.ui.pilot2.utl;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.utl.Compare;
import com.ralletor.bg.core.server.utl.SortVector;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PL_TCustomerBrowser extends JDialog implements EB_IHandler
{
   /**
    * Runs once, when the class is loaded, so the "utl" translations exist before any constructor
    * calls Loc.translate.
    */
   static
   {
      Loc.addDatabase("utl");
   }

   JButton iBOk;
   /**
    * Set only by the OK path and cleared by Cancel, so it stays null if the dialog is closed
    * without choosing.
    */
   J_TCustomerWrapper iSelCustomer;
   JList iList;
   JButton iBAdd, iBDelete;
	JTextField iTCustomer;
	LM iListModel;
   
	/**
	 * Registers for events before Build creates the list model, and centers on the owner only
	 * after pack has fixed the size.
	 */
	public PL_TCustomerBrowser(Dialog owner)
	{
	   super(owner,Loc.translate("utl.title.customers"));
	   setModal(true);

	   ListenForEvents();
	   
	   Build();

	   BGUtilities.setLocationCentered(owner,this);
	}

   public PL_TCustomerBrowser(Frame owner)
   {
      super(owner,Loc.translate("utl.title.customers"));
      setModal(true);
      
      ListenForEvents();
      
      Build();
      
      BGUtilities.setLocationCentered(owner,this);
   }
   
   /**
    * Unregisters from the event broker first, so no refresh reaches a list that is being freed;
    * any Throwable is printed, not thrown.
    */
   public void dispose()
   {
      try
      {
         Finder.getEBListener().RemoveEBListener(this);

         BG_TFree.BGFree(getContentPane());
         
         iList = null;
         iListModel = null;
         
         super.dispose();
      }
      catch(Throwable t)
      {
         t.printStackTrace();
      }
   }

   /**
    * The filter keeps only events whose "Type" is "ElemServer", the one type that HandleEvent acts
    * on.
    */
   void ListenForEvents()
	{
	   try
	   {
	      EB_TListener listener = Finder.getEBListener();
         
	      Hashtable filter = new Hashtable(1);
		   filter.put("Type","ElemServer");
		   listener.AddFilter(filter);
		   listener.SetHandler(this);
	   }
	   catch(Exception ex)
	   {
         ex.printStackTrace();
	   }	   
	}

	void Build()
	{
		iListModel = new LM();
		iList = new JList(iListModel);
		iList.setCellRenderer(new CR());
		iList.addListSelectionListener(new LSL());
		
		AL al = new AL();
		
		iBOk = new JButton(Loc.translate("utl.button.ok"));
		iBOk.setActionCommand("Ok");
		iBOk.addActionListener(al);
		// Disabled until the list has a selection, which LSL handles; being the default button,
		// Enter does nothing before that.
		iBOk.setEnabled(false);
		
		JButton cancel = new JButton(Loc.translate("utl.button.cancel"));
		cancel.addActionListener(al);
		cancel.setActionCommand("Cancel");

		JPanel p = new JPanel(new GridLayout(1,2,5,5));
		p.add(iBOk);
		p.add(cancel);

		iBDelete = new JButton(Loc.translate("utl.button.delete"));
		iBDelete.setEnabled(false);
		iBDelete.setActionCommand("Del");
		iBDelete.addActionListener(al);

		iBAdd = new JButton(Loc.translate("utl.button.add"));
		iBAdd.setActionCommand("Add");
		iBAdd.addActionListener(al);

		getRootPane().setDefaultButton(iBOk);
		
		JPanel listBut = new JPanel(new GridLayout(2,1,5,5));
		listBut.add(iBAdd);
		listBut.add(iBDelete);

		iTCustomer = new JTextField();
		JLabel label = new JLabel(Loc.translate("utl.label.newcust"));

		// Label on row 0, the text field on row 1 and the list on row 2, which takes the extra
		// space; the Add/Delete column sits at x=1 over rows 1 and 2, and OK/Cancel spans both
		// columns on row 3.
		JPanel ip = new JPanel(new GridBagLayout());
		GridBagConstraints con = new GridBagConstraints();
		con.insets = new Insets(2,2,2,2);
		con.anchor = GridBagConstraints.WEST;
		ip.add(label,con);
		con.gridy = 1;
		con.weightx = 1.0;
		con.fill = GridBagConstraints.HORIZONTAL;
		ip.add(iTCustomer,con);
		con.gridy = 2;
		con.weighty = 1.0;
		con.fill = GridBagConstraints.BOTH;
		ip.add(new JScrollPane(iList),con);
		con.weightx=0.0;
		con.weighty=0.0;
		con.fill=GridBagConstraints.NONE;
		con.gridheight = 2;
		con.gridx=1;
		con.gridy=1;
		con.anchor = GridBagConstraints.NORTH;
		ip.add(listBut,con);
		
		con.gridheight = 1;
		con.gridwidth = 2;
		con.anchor=GridBagConstraints.EAST;
		con.insets = new Insets(5,2,2,2);
		con.gridy=3;
		con.gridx=0;
		ip.add(p,con);
		
		ip.setBorder(new EmptyBorder(5,5,5,5));
		
		
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(ip,"Center");
		
		// pack uses the fixed preferred size below, so the dialog opens at 400 by 300.
		pack();
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(400,300);
	}
	
	public String GetCustomerID()
	{
	   if ( iSelCustomer == null )
	      return null;
	   return iSelCustomer.getId();
	}
	
	public J_TCustomerWrapper GetSelectedCustomer()
	{
	   return iSelCustomer;
	}
	
	/**
	 * The outer class can call the private AsArray because Java lets an enclosing class reach the
	 * private members of its inner classes.
	 */
	public J_TCustomerWrapper[] GetUsedCustomerModel()
	{
	   return ((LM)iList.getModel()).AsArray();
	}
	
	/**
	 * Both operations reload the entire list from the server; it is not patched with the single
	 * changed entry.
	 */
	public void HandleEvent(Hashtable aEvent)
	{
	   if (aEvent.containsKey("Type"))
	   {
	      String type = (String)aEvent.get("Type");
	      if (type.equals("ElemServer"))
	      {
	         String operation = (String)aEvent.get("Operation");
	         if ( operation.equals("CustomerDeleted"))
	         {
	            iListModel.refresh();
	         }
	         else if ( operation.equals("CustomerCreated"))
	         {
	            iListModel.refresh();
	         }
	      }
	   }
	}
	
	class CR extends DefaultListCellRenderer
	{
		/**
		 * Shows only the customer id; a null value gives a row with no text.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			String name = null;
			if ( value!=null )
			{
				J_TCustomerWrapper w = (J_TCustomerWrapper )value;
				name = w.getId();
			}
			JLabel l = (JLabel)super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
			l.setBorder(new EmptyBorder(2,2,2,2));
			return l;
		}
	}

	/**
	 * Holds the customers in a SortVector ordered by CustomerWrapperCompare; the constructor loads
	 * them at once from the server.
	 */
	class LM extends AbstractListModel
	{
	   SortVector iElements;
		
		LM()
		{
		   iElements = new SortVector(new CustomerWrapperCompare());
			refresh();
		}
		
		private J_TCustomerWrapper[] AsArray()
		{
		    J_TCustomerWrapper[] result = new J_TCustomerWrapper[iElements.size()];
		    iElements.toArray(result);
		    return result;
		}
		
		/**
		 * Opens a customer query, fetches it with QueryCustomers(1, queryId), and closes it in a
		 * finally block, so the close runs even if the fetch throws.
		 */
		public void refresh()
		{
		   iElements.clear();
			J_TProxy p = Finder.getJobServer();

			try
			{
			   // A one-element array set to zero is passed to the open call; its content is not
			   // read afterwards.
			   short[] totalSize = new short[1];
			   totalSize[0] = 0;
			   int queryId = p.QueryCustomersOpen(null,totalSize);
			   
			   J_TCustomerWrapper[] dst = null;

			   try
			   {
			      // A query id of zero skips the fetch, so dst stays null and the list is left
			      // empty.
			      if(queryId!=0)
			         dst = p.QueryCustomers(1,queryId);
			   }
			   finally
			   {
			      p.QueryCustomersClose();
			   }
			   if (dst!=null)
			   {
			      for (int i=0;i<dst.length;i++)
			      {
			         iElements.add(dst[i]);
			      }
			   }

			   fireContentsChanged(this,0,iElements.size());
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				// On failure the list is replaced by an empty sorted vector and the error is shown
				// to the user.
				iElements = new SortVector(new CustomerWrapperCompare());
				Msg.error(PL_TCustomerBrowser.this,Loc.translate("utl.error.couldnotretrievecustomers",ex.getMessage()),ex);
			}
		}
		
		/**
		 * Sorts explicitly after appending, so a customer added from the dialog lands in id order.
		 */
		public void add(J_TCustomerWrapper wra)
		{
		   iElements.add(wra);
		   iElements.Sort();
			fireContentsChanged(this,0,iElements.size());
		}

		/**
		 * Matches by id, not by object identity, so a freshly built wrapper with a listed id
		 * counts as present.
		 */
		public boolean contains(J_TCustomerWrapper wra)
		{
		   Iterator it = iElements.iterator();
		   while ( it.hasNext() )
		   {
		      J_TCustomerWrapper t = (J_TCustomerWrapper)it.next();
		      if ( t.getId().equals(wra.getId()) )
		         return true;
		   }
		   return false;
		}

		public void remove(J_TCustomerWrapper wra)
		{
		   iElements.remove(wra);
			fireContentsChanged(this,0,iElements.size());
		}

		public int getSize()
		{
			return iElements.size();
		}

		public Object getElementAt(int index)
		{
		   return iElements.get(index);
		}
		
		/**
		 * Returns null for an out-of-range index, including -1 when nothing is selected, so
		 * callers can pass getSelectedIndex directly.
		 */
		public J_TCustomerWrapper getWrapperAt(int index)
		{
		   if ( index < 0 || index >= iElements.size() )
			{
				return null;
			}
		   return (J_TCustomerWrapper)iElements.get(index);
		}
	}

	/**
	 * Orders by id with String.compareTo, which compares character codes: "Acme" comes before
	 * "acme" because 'A' (65) is less than 'a' (97).
	 */
	class CustomerWrapperCompare implements Compare
	{
	   public boolean lessThanOrEqual(Object h1, Object h2)
		{
		   J_TCustomerWrapper sh1 = (J_TCustomerWrapper)h1;
		   J_TCustomerWrapper sh2 = (J_TCustomerWrapper)h2;
		   int res = sh1.getId().compareTo(sh2.getId());
		   return ( res <= 0 );
		}
		public boolean lessThan(Object h1, Object h2) 
		{
		   J_TCustomerWrapper sh1 = (J_TCustomerWrapper)h1;
		   J_TCustomerWrapper sh2 = (J_TCustomerWrapper)h2;
		   int res = sh1.getId().compareTo(sh2.getId());
		   return ( res < 0 );
		}
	}
	
	class LSL implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent e)
		{
			// With no selection the index is -1, which yields null and resets the field and both
			// buttons.
			J_TCustomerWrapper o = iListModel.getWrapperAt(iList.getSelectedIndex());
			if ( o==null )
			{
				iTCustomer.setText("");
				iBOk.setEnabled(false);
				iBDelete.setEnabled(false);
			}
			else
			{
			   iTCustomer.setText(o.getId());
				iBOk.setEnabled(true);
				iBDelete.setEnabled(true);
			}
		}
	}

	class AL implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			String cmd = e.getActionCommand();
			
			if ( cmd.equals("Ok") )
			{
				// On success the customer is kept in iSelCustomer; the dialog is hidden in every
				// case, even after an error message.
				J_TCustomerWrapper o = iListModel.getWrapperAt(iList.getSelectedIndex());
				if ( o!=null )
				{
					try
					{
						if ( !iListModel.contains(o) )
						{
	                  Finder.getJobServer().CreateCustomer(o);
	      				iListModel.add(o);
						}
						iSelCustomer = o;
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
                  Msg.error(PL_TCustomerBrowser.this,Loc.translate("utl.error.couldnotadd",o.getId(),ex.getMessage()),ex);
					}
				}
				else
				{
					Msg.error(PL_TCustomerBrowser.this,Loc.translate("utl.error.selectacustomer"));
				}
				// Hiding a modal dialog returns control to the code that showed it, which can then
				// call GetSelectedCustomer.
				setVisible(false);
			}
			else if ( cmd.equals("Cancel") )
			{
			   iSelCustomer=null;
				setVisible(false);
			}
			else if ( cmd.equals("Del") )
			{
				// The wrappers are collected first because each removal shifts later rows: with
				// rows 1 and 3 selected, after row 1 goes the old row 3 would be at index 2.
				int sA[] = iList.getSelectedIndices();
				if ( sA.length!=0 )
				{
					ArrayList tD = new ArrayList(sA.length);
					for (int i=0;i<sA.length;i++)
					{
						int sel = sA[i];
						J_TCustomerWrapper o = iListModel.getWrapperAt(sel);
						tD.add(o);
					}

					Iterator it = tD.iterator();
					while( it.hasNext() )
					{
						J_TCustomerWrapper o = (J_TCustomerWrapper)it.next();
						if ( o==null ) continue;
						try
						{
	                  // The model drops a customer only when the server returns true, while the
	                  // clearSelection below runs after each attempt either way.
	                  if ( Finder.getJobServer().DeleteCustomer(o.getId()) )
	 						iListModel.remove(o);
							iList.clearSelection();
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
	                  Msg.error(PL_TCustomerBrowser.this,Loc.translate("utl.error.couldnotdelete",o.getId(),ex.getMessage()),ex);
						}
					}
				}
				else
				{
					Msg.error(PL_TCustomerBrowser.this,Loc.translate("utl.error.selectacustomer"));
				}
			}
			else
			{
				if ( e.getActionCommand().equals("Add") )
				{
					String name = iTCustomer.getText();
					if ( name==null || name.equals("") )
					{
						Msg.error(PL_TCustomerBrowser.this,Loc.translate("utl.error.givecustomer"));
						iTCustomer.grabFocus();
						return;
					}
					
					// The typed text becomes id, name and description alike.
					J_TCustomerWrapper custwrap = new J_TCustomerWrapper();
					custwrap.setId(name);
					custwrap.setName(name);
					custwrap.setDescription(name);
					
					// An id already in the list creates nothing on the server; the field is
					// cleared and the list is asked to select the wrapper.
					if ( iListModel.contains(custwrap) )
					{
						iTCustomer.setText("");
						iList.setSelectedValue(custwrap,true);
						return;
					}

					J_TProxy p = Finder.getJobServer();
					try
					{
						// The server call comes first, so the customer reaches the list only if
						// creating it did not throw.
						p.CreateCustomer(custwrap);
						iListModel.add(custwrap);
						iList.setSelectedValue(custwrap,true);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						Msg.error(PL_TCustomerBrowser.this,Loc.translate("utl.error.couldnotadd",name,ex.getMessage()),ex);
					}
				}
			}
		}
	}
}
