/*
 * Exposes an ink ticket's "ALLINKS" option. SetTicket takes the ticket's parameter table and makes
 * sure an ALLINKS entry exists. GetParam and SetParam return null until that table is held. Both
 * accept the key "AsXML" to convert between the ink table and InkSettings XML through
 * AT_TInkXMLTicketTransl. Other keys read the table directly or, for "ALLINKS", replace the inks.
 */
package com.ralletor.bg.core.server.ui.jpink;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.ticket.AT_ITicketContext;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Enumeration;
import java.util.Hashtable;

public class Ink_TTicketContext implements AT_ITicketContext
{
	/**
	 * Filled once in the static block and returned as the same array by GetKnownParams, so every
	 * instance shares it.
	 */
	private static String[]	sOptionNames			= new String[1];
	/**
	 * Holds the table returned by atticket.Parameters(). It stays null until SetTicket receives a
	 * ticket with parameters.
	 */
	private Hashtable			iOptions;

	private void RegisterOptions()
	{
    RegisterOption(Ink_IOptionNames.sAllInks, BG_TAnyNull.sInstance);

	}

	private void RegisterOption(String aName, Object aV)
	{
			if(aName == null)
					return;
			SetDefaultOption(aName, aV);
	}

	/**
	 * Never overwrites. An existing value is kept and returned. A missing key gets the default,
	 * and put returns null because the key was absent.
	 */
	private Object SetDefaultOption(String aName, Object aV)
	{
			Object v = null;
			if(aName == null || aV == null || iOptions == null)
					return v;
			if(iOptions.containsKey(aName))
					v = iOptions.get(aName);
			else
					v = iOptions.put(aName, aV);
			return v;
	}

	static
	{
			sOptionNames[0] = Ink_IOptionNames.sAllInks;
	}

	public String[]	GetKnownParams()
	{
			return sOptionNames;
	}

	public String		TaskName()
	{
			return "batchbrix.psin";
	}

	public void SetTicket(AT_TTicket atticket)
	{
			// A null ticket only prints a message and keeps any table from an earlier call.
			if (atticket == null)
			{
				System.out.println("An error occurred while loading PSIn-ticket");
				return;
			}

			iOptions = atticket.Parameters();
			if(iOptions == null)
					return;

			RegisterOptions();
	}

	public Object GetParam(String k)
	{
			if (iOptions != null)
			{
					 // A null key throws NullPointerException here.
					 if (k.equals("AsXML"))
					 {
							Hashtable h;
							try
							{
								h = new Hashtable();
								// the ticket's inks (ALLINKS holds BG_TAnyNull when it has none)
								if (iOptions.get("ALLINKS") instanceof Hashtable)
									h.put("ALLINKS", iOptions.get("ALLINKS"));

								AT_TInkXMLTicketTransl  trans= new AT_TInkXMLTicketTransl(false);
								trans.NewDocument("INKPARAMS");
								if (!trans.LoadOptionsDict(h))
									return null;
								byte[] xml = trans.GetXML(); //UTF-8
								String s = new String(xml, 0, xml.length, "UTF-8");
								return s;
							}
							catch(Exception e)
							{
								// Any failure, including a null result from GetXML, yields null.
								return null;
							}
					 }
					 else
							 return iOptions.get(k);
			}
			return null;
	}

	public Hashtable SetParam(String k, Object o)
	{
			if (iOptions != null)
			{
					 if (k.equals("AsXML"))
					 {
					 		try
					 		{
								AT_TInkXMLTicketTransl  xml_trans= new AT_TInkXMLTicketTransl(false);
								byte[] bytes;
								try
								{
									// The value must be a String of XML, or the cast throws and
									// the outer catch returns null.
									bytes = ((String)o).getBytes("UTF-8");
								}
								catch (Exception e)
								{
									return null;
								}
								xml_trans.LoadXML(bytes);
								Hashtable t = xml_trans.GetOptionsDict();
								Hashtable h = (Hashtable)t.get("ALLINKS");
								// Replaces the ticket's inks with the table rebuilt from the XML,
								// which may be empty.
								iOptions.put("ALLINKS", h);
								return h;
							}
							catch(Exception e)
							{
								return null;
							}
					 }
					 else
					 		if (k.equals("ALLINKS") && (o.getClass()== Hashtable.class))
					 		{
								Hashtable h = (Hashtable)o;
								Hashtable values = (Hashtable)h.get("ALLINKS");
								if (values == null)
									return null;
								iOptions.put("ALLINKS", values);
								return values;
							}
			}
			return null;
	}
	/**
	 * Prints each ink and its parameters. lineature and angle must be Double and inknr must be
	 * Integer, or the casts throw ClassCastException.
	 */
	public void printInks(Hashtable inks)
	{
		String inkName = null;
		Hashtable aV = null;
		Hashtable hTmp = new Hashtable();

		if (inks == null)
			return;

		if (inks.size() > 0)
		{
			Enumeration keys = inks.keys();
			while (keys.hasMoreElements())
			{
				inkName = (String)keys.nextElement();
				// Copies the keys into a separate table, and the loop below enumerates that copy
				// while reading values from inks.
				hTmp.put(inkName,(Hashtable)inks.get(inkName));
			}
		}

		if (hTmp.size() > 0)
		{
			Enumeration keys = hTmp.keys();
			while (keys.hasMoreElements())
			{
				inkName = (String)keys.nextElement();
				System.out.println("printInks  " + inkName);
				aV = (Hashtable)inks.get(inkName);
				if ( aV != null)
				{
					if (aV.containsKey("group"))
					{
						String group = (String)aV.get("group");
						System.out.println("group = " + group);
					}
					if (aV.containsKey("lineature"))
					{
						Double lineature = (Double)aV.get("lineature");
						System.out.println("lineature = " + lineature);

					}
					if (aV.containsKey("angle"))
					{
						Double angle = (Double)aV.get("angle");
						System.out.println("angle = " + angle);
					}

					if (aV.containsKey("dotshape"))
					{
						String dotshape = (String)aV.get("dotshape");
						System.out.println("dotshape = " + dotshape);
					}

					if (aV.containsKey("type"))
					{
						String type = (String)aV.get("type");
						System.out.println("type = " + type);
					}

					if (aV.containsKey("inknr"))
					{
						Integer inknr = (Integer)aV.get("inknr");
						System.out.println("inknr = " + inknr.intValue());
					}
				}
			}
		}
	}
}
