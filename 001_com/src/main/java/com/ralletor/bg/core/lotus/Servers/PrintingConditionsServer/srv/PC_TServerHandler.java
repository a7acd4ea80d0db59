/*
 * Handles request messages for printing conditions. Process reads the command name from "M" and
 * positional arguments from "P1" to "P4", checks their types, and checks each requested or
 * supplied key against the key arrays of PC_IServer. It then forwards the call to the PC_IData
 * store given at construction. Queries and add return the store's result, while modify, remove,
 * lock, unlock and export return true once the store call returns without throwing. Any
 * unrecognised command gets a help text vector instead of an error.
 */
package com.ralletor.bg.core.lotus.Servers.PrintingConditionsServer.srv;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

public class PC_TServerHandler implements BGM_IHandler
{
	/**
	 * Every command except the help fallback calls this store, including Shutdown.
	 */
	private PC_IData iPCDB = null;
	/**
	 * Stays null until setServer is called, and then Shutdown stops only the store and reports
	 * false.
	 */
	private PC_TServer iServer = null;

	public PC_TServerHandler(PC_IData iPCDB)
	{
		super();
		this.iPCDB = iPCDB;
	}
	
	public void setServer(PC_TServer server)
	{
		iServer = server;
	}
	
	@Override
	public Object Process(BGM_TServer srv, Hashtable h_message) throws Exception
	{
		try
		{
			// A missing "M" yields null, which matches no branch and falls through to the help
			// list; a non-String value throws ClassCastException, which the catch below rethrows.
			String command = (String) h_message.get("M");
			
			
			if ("GetPrintingConditions".equals(command))
			{
				Object p1 = h_message.get("P1");
				if(p1 instanceof Vector<?>)
				{
					@SuppressWarnings("unchecked")
					Vector<String> keys = (Vector<String>)p1;
					// All keys are checked before the store is called, so one invalid key rejects
					// the whole request with no partial work; an empty vector passes.
					for(String key :keys)
					{
						// The list query accepts "Printing_Condition_ID" and printing condition
						// keys but not printing unit keys, unlike GetPrintingCondition.
						if(!key.equals("Printing_Condition_ID") && !Arrays.asList(PC_IServer.sPrintingConditionKeys).contains(key))
							throw new Exception("Invalid Key");
					}
				}
				else
				{
					throw new Exception("Invalid Type of parameter 1");
				}
				int start = 0;
				int number = -1;
				
				Object start_obj = h_message.get("P2");
				// Paging applies only when P2 is present. For example, P2=10 with P3 and P4 absent
				// calls the store with start 10, number -1 and order "". A non-Integer P2 leaves
				// start at 0.
				if(start_obj == null)
				{
					return iPCDB.getPrintingConditions((Vector<String>)p1);
				}
				else
				{
					if(start_obj instanceof Integer)
						start = ((Integer)start_obj).intValue();
					Object number_obj = h_message.get("P3");
					if(number_obj instanceof Integer)
						number = ((Integer)number_obj).intValue();
					
					String order = "";
					Object order_obj = h_message.get("P4");
					if(order_obj instanceof String)
						order = (String)order_obj;
					
					return iPCDB.getPrintingConditions((Vector<String>)p1, start, number, order);
				}

			}
			else if ("GetPrintingCondition".equals(command))
			{
				Object p1 = h_message.get("P1");
				Object p2 = h_message.get("P2");
				if(p1 instanceof String && p2 instanceof Vector<?>)
				{
					String id = (String)p1;
					@SuppressWarnings("unchecked")
					Vector<String> keys = (Vector<String>)p2;
					for(String key :keys)
					{
						// The single-record lookup also accepts printing unit keys, because one
						// condition can return its unit values as well.
						if(!key.equals("Printing_Condition_ID") && !Arrays.asList(PC_IServer.sPrintingConditionKeys).contains(key) && !Arrays.asList(PC_IServer.sPrintingUnitKeys).contains(key))
							throw new Exception("Invalid Key");
					}
					return iPCDB.getPrintingCondition(id, keys);
				}
				else
				{
					throw new Exception("Invalid Type of parameter");
				}

			}
			else if ("IsValidPrintingConditionName".equals(command))
			{
				Object p1 = h_message.get("P1");
				if(p1 instanceof String)
				{
					String name = (String)p1;
					return iPCDB.isValidPrintingConditionName(name);
				}
				else
				{
					throw new Exception("Invalid Type of parameter 1");
				}

			}
			else if ("AddPrintingCondition".equals(command))
			{
				Object p1 = h_message.get("P1");
				if(p1 instanceof Hashtable<?, ?>)
				{
					
					@SuppressWarnings("unchecked")
					Hashtable<String,Object> printingconditionentry = (Hashtable<String,Object>)p1;
					for(String key :printingconditionentry.keySet())
					{
						// Unlike the getters, "Printing_Condition_ID" is rejected here, so a
						// caller cannot supply the id of a new entry.
						if(!Arrays.asList(PC_IServer.sPrintingConditionKeys).contains(key) && !Arrays.asList(PC_IServer.sPrintingUnitKeys).contains(key))
						{
							throw new Exception("Invalid Key");
						}
					}
					
					// Whatever addPrintingCondition returns is sent back as the reply.
					return iPCDB.addPrintingCondition(printingconditionentry);
				}
				else
				{
					throw new Exception("Invalid Type of parameter");
				}

			}
			else if ("ModifyPrintingCondition".equals(command))
			{
				Object p1 = h_message.get("P1");
				Object p2 = h_message.get("P2");
				if(p1 instanceof String && p2 instanceof Hashtable<?, ?>)
				{
					String id = (String)p1;
					@SuppressWarnings("unchecked")
					Hashtable<String,Object> printingconditionentry = (Hashtable<String,Object>)p2;
					for(String key :printingconditionentry.keySet())
					{
						if(!Arrays.asList(PC_IServer.sPrintingConditionKeys).contains(key) && !Arrays.asList(PC_IServer.sPrintingUnitKeys).contains(key))
							throw new Exception("Invalid Key");
					}
					iPCDB.modifyPrintingCondition(id, printingconditionentry);
					// Reached only if modifyPrintingCondition returned without throwing, so true
					// means the store accepted the change.
					return true;
				}
				else
				{
					throw new Exception("Invalid Type of parameter");
				}

			}
			else if ("RemovePrintingCondition".equals(command))
			{
				Object p1 = h_message.get("P1");
				if(p1 instanceof String)
				{
					String id = (String)p1;
					iPCDB.removePrintingCondition(id);
					return true;
				}
				else
				{
					throw new Exception("Invalid Type of parameter");
				}

			}

			else if ("GetKeyValues".equals(command))
			{
				Object p1 = h_message.get("P1");
				if(p1 instanceof String)
				{
					String key = (String)p1;
					// This key check and the one for GetKeyProperties accept condition and unit
					// keys, but not "Printing_Condition_ID".
					if(!Arrays.asList(PC_IServer.sPrintingConditionKeys).contains(key) && !Arrays.asList(PC_IServer.sPrintingUnitKeys).contains(key))
						throw new Exception("Invalid Key");
					return iPCDB.getKeyValues(key);
				}
				else
				{
					throw new Exception("Invalid Type of parameter 1");
				}

			}
			else if ("GetKeyProperties".equals(command))
			{
				Object p1 = h_message.get("P1");
				if(p1 instanceof String)
				{
					String key = (String)p1;
					if(!Arrays.asList(PC_IServer.sPrintingConditionKeys).contains(key) && !Arrays.asList(PC_IServer.sPrintingUnitKeys).contains(key))
						throw new Exception("Invalid Key");
					return iPCDB.getKeyProperties(key);
				}
				else
				{
					throw new Exception("Invalid Type of parameter 1");
				}

			}			
			else if ("LockPrintingCondition".equals(command))
			{
				Object p1 = h_message.get("P1");
				if(p1 instanceof String)
				{
					String id = (String)p1;
					iPCDB.lockPrintingCondition(id);
					return true;
				}
				else
				{
					throw new Exception("Invalid Type of parameter");
				}

			}
			else if ("UnlockPrintingCondition".equals(command))
			{
				Object p1 = h_message.get("P1");
				if(p1 instanceof String)
				{
					String id = (String)p1;
					iPCDB.unlockPrintingCondition(id);
					return true;
				}
				else
				{
					throw new Exception("Invalid Type of parameter");
				}

			}
			else if ("IsLockedPrintingCondition".equals(command))
			{
				Object p1 = h_message.get("P1");
				if(p1 instanceof String)
				{
					String id = (String)p1;
					return iPCDB.isLockedPrintingCondition(id);
				}
				else
				{
					throw new Exception("Invalid Type of parameter 1");
				}

			}
			else if ("Shutdown".equals(command))
			{
				// The store is shut down first, whether or not a server was registered, and the
				// return value tells the caller whether the server itself was stopped too.
				iPCDB.shutDown();
				boolean b = false;
				if(iServer != null)
				{
					iServer.Shutdown();
					b=true;
				}
				return b;
			}
			else if ("Export".equals(command))
			{
				Object p1 = h_message.get("P1");
				if(p1 instanceof String)
				{
					String file = (String)p1;
					iPCDB.export(file, false);
					return true;
				}
				else
				{
					throw new Exception("Invalid Type of parameter");
				}

			}
			else
			{
				// Unknown command: return the list of supported commands
				Vector<String> help = new Vector<String>();

				// The help text is returned as a normal result, not thrown, so a misspelled
				// command does not raise an error.
				help.addElement("GetKeyProperties <key>");
				help.addElement("  Get following properties for a key: Type, Mandatory, Fixed");
				help.addElement("GetKeyValues <key>");
				help.addElement("  Get values for a key");
				help.addElement("GetPrintingConditions [<key>] (<start> <number> <order>)");
				help.addElement("  Get an array of Printing Conditions with values for the keys");
				help.addElement("GetPrintingCondition <id> [<key>]");
				help.addElement("  Get the values for the keys of a Printing Condition");
				help.addElement("IsValidPrintingConditionName <name>");
				help.addElement("  Check if the name is unique");
				help.addElement("AddPrintingCondition [<key>,<value>]");
				help.addElement("  Add a new Printing Condition with the values for the keys, returns the id");
				help.addElement("LockPrintingCondition <id>");
				help.addElement("  Lock the Printing Condition");
				help.addElement("UnlockPrintingCondition <id>");
				help.addElement("  Unlock the Printing Condition");
				help.addElement("IslockedPrintingCondition <id>");
				help.addElement("  Check if the Printing Condition is locked");
				help.addElement("ModifyPrintingCondition <id> [<key>,<value>]");
				help.addElement("  Modify the Printing Condition with the values for the keys");
				help.addElement("RemovePrintingCondition <id>");
				help.addElement("  Remove the Printing Condition");
				help.addElement("Export < file>");
				help.addElement("  Export Database tables to file containing SQL-script");
				help.addElement("Shutdown");

				return help;
			}
		}
		catch(Exception e)
		{
			// Every failure, including the "Invalid Key" and parameter type checks above, is
			// passed through ThrowExc, and its result is what leaves Process.
			throw BG_EException.ThrowExc(e);
		}
	}
}
