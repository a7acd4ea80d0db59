/*
 * Judges whether a stored ticket can be migrated by walking it and collecting the features that
 * block or complicate migration. The main constructor reads the ticket's name, task and creation
 * time, loads template names from the configuration proxy, reads workflow parameters for workflow
 * tickets, and then traverses the ticket. The traversal runs every parameter check on each ticket
 * whose task class is expose. Each check appends to one of two shared lists. getStatus,
 * getGUIStatus and getDetails turn those lists into a verdict and a readable report, so they give
 * meaningful results only after construction has finished the traversal.
 */
package com.ralletor.bg.core.lotus.Tools.FlexRipMigrationTool;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_ITicketVisitor;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterGroup;
import com.ralletor.bg.core.server.ticket.AT_TRestrictedValue;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ticket.AT_TTicketTraverser;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class FRMT_Ticket
{
	
	private String							iName 					= null;
	private String							iTask 					= null;
	private boolean 						iContainsExposeTicket 	= false;
	private boolean 						iIsWorkflowTicket		= false;
	private Date 							iCreationDate		 	= null;
	
	/**
	 * Filled during traversal and by addFeature. The list a feature sits in decides getStatus, not
	 * the feature's own status field: any entry here makes the ticket unsupported.
	 */
	Vector<FRMT_Feature>					iUnsupportedFeatures	= null;
	/**
	 * Any entry here makes the ticket needsAction, but only when iUnsupportedFeatures is empty.
	 */
	Vector<FRMT_Feature>					iFeaturesToCheck		= null;
	
	/**
	 * Used for task-class lookups and template resources; stays null when the second constructor
	 * is used.
	 */
	private CFS_TProxy						iCfs					= null;

	/**
	 * Filled by createTemplateNames and consulted by resolve to expand template symbols in curve
	 * parameters.
	 */
	protected T_TName						iSNTemplate;
	/**
	 * Set only for workflow ("swft") tickets, before the traversal, so resolve can look up
	 * "<<wfp." links while the checks run.
	 */
	protected Hashtable<String, Object>		iWorkflowfParams		= null;
	
	/**
	 * The steps run in order: the template names and both feature lists must exist before the
	 * traverser starts, because the visitor's checks call resolve and append to the lists.
	 */
	public FRMT_Ticket(	AT_TTicket iTicket, CFS_TProxy iCfs)
	{
		// Store cfs link
		this.iCfs = iCfs;
		
		// Extract basic information from TTicket
		Hashtable<String, Object> iTicketInfo = iTicket.TicketInfo();
		this.iName		= (String)iTicketInfo.get("Name");
		// The ticket name is stored with its task prefix. For example, task "cdi1" and stored name
		// "cdi1_Job" keep the right 8-4-1=3 characters, giving "Job". The cut counts characters
		// only and does not verify the prefix.
		this.iTask		= iTicket.TaskName();
		// Remove the task name prefix and its separator from the ticket name
		this.iName		= StringUtils.right(this.iName, this.iName.length() - this.iTask.length() - 1);
		// Cast directly, so the ticket info must hold a Date or null under this key.
		this.iCreationDate = (Date)iTicketInfo.get("CreationTime");
		
		// Create template names
		iSNTemplate = createTemplateNames();
		
		// Init
		iUnsupportedFeatures = new Vector<FRMT_Feature>();
		iFeaturesToCheck = new Vector<FRMT_Feature>();
		
		// Base on the task name we can decide if the ticket contains an Expose ticket
		try
		{
			// Any exception from the lookup, such as a missing path, also skips the swft test
			// below, so both flags stay false.
			Object tTaskClass = iCfs.Get("Tasks/Instances/"+iTask+"/TaskClass");
			if ((tTaskClass instanceof String) && ((String)tTaskClass).equals("expose"))
				iContainsExposeTicket = true;
			
			// worfklow tickets are handled in a special way
			if (iTask.equals("swft"))
				iIsWorkflowTicket = true;
		}
		catch (Exception e)
		{		
		}
		
		// Handle workflow tickets
		if (isWorkflowTicket())
		{
			// Read before the traversal below so that workflow-parameter links can be resolved
			// during the checks.
			iWorkflowfParams = iTicket.WorkflowParameters();
			checkWorkflowParameters( iWorkflowfParams );
					
		}
		
		// Check expose ticket by looking for specific parameters
		AT_ITicketVisitor iExposedTicketVisitor = new ExposeTicketVisitor();
		AT_TTicketTraverser scanner = new AT_TTicketTraverser();
		// The traverser calls the visitor for each ticket it reaches. Beyond this task-based test,
		// the visitor may also set iContainsExposeTicket when a visited ticket has an expose task
		// class.
		scanner.accept(iTicket, iExposedTicketVisitor);

	}
	
	/**
	 * Rebuilds a ticket from already known values without any checks. iCfs and iSNTemplate stay
	 * null, and features arrive only through addFeature, so the status is supported until one is
	 * added.
	 */
	public FRMT_Ticket(	String iName,
						String iTask,
						boolean iContainsExposeTicket,
						boolean iIsWorkflowTicket,
						Date iCreationDate)
	{
		// Store basic information
		this.iName				= iName;
		this.iTask				= iTask;
		this.iContainsExposeTicket	= iContainsExposeTicket;
		this.iIsWorkflowTicket	= iIsWorkflowTicket;
		this.iCreationDate		= iCreationDate;

		// Init
		iUnsupportedFeatures = new Vector<FRMT_Feature>();
		iFeaturesToCheck = new Vector<FRMT_Feature>();
	}
	
	/**
	 * Routes a feature by its own status. Any status other than unsupported or needsAction is
	 * silently dropped.
	 */
	public void addFeature(FRMT_Feature iFeature)
	{
		switch(iFeature.status)
		{
		case unsupported:	// add to the unsupported features
			iUnsupportedFeatures.add(iFeature);
			break;
		case needsAction:
			iFeaturesToCheck.add(iFeature);
			break;
		}
	}

	/**
	 * Defines the flexrip tree first and the v010 tree second. If a lookup or cast fails, the
	 * trace is printed and the names defined so far are returned, so a failure on the first tree
	 * skips the second.
	 */
	private T_TName createTemplateNames()
	{
		T_TName tNames = new T_TName();
		try 
		{
			tNames.Define( ((BG_TTree)this.iCfs.Get("Resources/tname_user_flexrip/")) );
			tNames.Define( ((BG_TTree)this.iCfs.Get("Resources/tname_user_v010/")) );
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
		
		return tNames;
	}
	
	/**
	 * Runs every check on one expose ticket. The call order fixes the order of entries in the
	 * feature lists, and therefore in getDetails.
	 */
	private void checkParameters(AT_TTicket iTicket)
	{
		checkCip3(iTicket);
		checkCurves(iTicket);
		checkPixelClock(iTicket);
		checkScreens(iTicket);
		checkInkselection(iTicket);
		checkDistortion(iTicket);
		checkAntialias(iTicket);
		checkProofing(iTicket);
	}

	/**
	 * Only parameters with restricted values are examined. For each restricted value, every option
	 * name is paired with every value in that restriction. For example, 2 option names and a
	 * restriction holding 3 values give 6 calls to CheckPublicParameter.
	 */
	private void checkPublicParameters(AT_TTicket iTicket)
	{
		// Check relevant public parameters
		Vector<AT_TPublicParameterGroup> pParameterGroups = iTicket.PublicParameters();
		Iterator<AT_TPublicParameterGroup> itpParameterGroups = pParameterGroups.iterator();
		while(itpParameterGroups.hasNext())
		{
			AT_TPublicParameterGroup iPublicParameterGroup = itpParameterGroups.next();
			Vector <AT_TPublicParameter> iPublicParameters = iPublicParameterGroup.getChildren();
			Iterator<AT_TPublicParameter> itPublicParameters = iPublicParameters.iterator();
			while(itPublicParameters.hasNext())
			{
				AT_TPublicParameter iPublicParameter = itPublicParameters.next();
				Vector<AT_TRestrictedValue> iRestrictedValueTable = iPublicParameter.getRestrictedValues();
				// Only check value if there are restrictions
				if (iRestrictedValueTable.size()!=0)
				{
					Iterator<AT_TRestrictedValue> it = iRestrictedValueTable.iterator();
					while(it.hasNext())
					{
						AT_TRestrictedValue iRestrictedValue = it.next();
						Vector<String> iOptionNames = iPublicParameter.getOptionNames();
						Iterator<String> iti = iOptionNames.iterator();
						while(iti.hasNext())
						{
							String iOptionName = iti.next();
							Vector<Object> iPublicParameterValues = iRestrictedValue.getValues();
							Iterator<Object> itValue = iPublicParameterValues.iterator();
							while(itValue.hasNext())
							{
								Object iOptionValue = itValue.next();
								CheckPublicParameter(iOptionName, iOptionValue);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Option names are matched by substring. The screening value is matched by case-insensitive
	 * substring, so "Dynacell 2" is reported here although checkScreens, which needs an exact
	 * match, would ignore it.
	 */
	private void CheckPublicParameter(String iOptionName, Object iOptionValue) 
	{
		if (iOptionName.contains("ScreeningClass") && iOptionValue instanceof String)
		{
			String iValue = (String)iOptionValue;
			if ( StringUtils.contains( iValue.toLowerCase(), "dynacell" ) ||
				 StringUtils.contains( iValue.toLowerCase(), "seamless" ) )
			{
				iUnsupportedFeatures.add( new FRMT_Feature("ScreeningClass",
														   iValue,
														   FRMT_Feature.supportStatus.unsupported ,
														   iValue + " Screening"));
			}
		}
		if (iOptionName.contains("ScrDGC") && iOptionValue instanceof String)
		{
			String iScrDGC = (String)iOptionValue;
			if (!StringUtils.isEmpty(iScrDGC))
			{
				// if the curve ends with ".ICPro" it can be a Object Based curve (needs checking)
				int index = iScrDGC.lastIndexOf('.');
				// index > 0 requires text before the dot: "Press.ICPro" is reported, but ".icpro"
				// and names without a dot are not.
				if ( ( index > 0) && iScrDGC.substring(index+1).equalsIgnoreCase("icpro"))
				{
					iFeaturesToCheck.add( new FRMT_Feature("ScrDGC", 
														   iOptionValue,
														   FRMT_Feature.supportStatus.unsupported ,
														   "Please check curve " + iScrDGC + " on Object Based strategies."));						
				}
			}
		}
	}
	
	
	// Walks the workflow parameters; no checks are done on them yet
	private void checkWorkflowParameters(Hashtable<String, Object> iParameters)
	{

		// Non-workflow tickets and tickets without workflow parameters end here.
		if (iParameters==null)
			return;
		
		Enumeration<String> eParameters = iParameters.keys();
		while (eParameters.hasMoreElements())
		{
			String iParamatername = eParameters.nextElement();
			Object iParameterValue = iParameters.get(iParamatername);
		}
		
	}
	
	// *************************************************************************
	private class ExposeTicketVisitor implements AT_ITicketVisitor
	// *************************************************************************
	{
		
		/**
		 * Holds no state of its own; every result goes into the enclosing ticket's flag and
		 * feature lists.
		 */
		public ExposeTicketVisitor()
		{
		}

		/////////////////////////////////////////////////////////////////////////
		// AT_ITicketVisitor implementation
		/////////////////////////////////////////////////////////////////////////
		
		@Override
		public void visitTicket(Element iXmlElement, AT_TTicket iTicket)
		{
			// Only tickets whose configured task class is "expose" are checked. An exception is
			// printed and ends the checks for this ticket only, and features already added stay in
			// the lists.
			try
			{
				// See if ticket is an expose ticket
				String sTaskName;
				sTaskName = iTicket.TaskName();
				Object tTaskClass = iCfs.Get("Tasks/Instances/"+sTaskName+"/TaskClass");
				if ((tTaskClass instanceof String) && ((String)tTaskClass).equals("expose"))
				{
					iContainsExposeTicket = true;
					// Check parameters of expose ticket
					checkParameters(iTicket);
					checkPublicParameters(iTicket);
				}				
			}
			catch (Exception ex)
			{
				System.out.println(ex.toString());
			}
		}

		/**
		 * Referenced tickets arrive by name only and are not inspected.
		 */
		@Override
		public void visitReferencedTicket(Element iXmlElement, String iTicketName)
		{
			
		}

		/**
		 * Workflow control elements carry no parameters that are checked, so they are ignored.
		 */
		@Override
		public void visitWorkflowControl( Element iXmlElement, Element iXmlElementWorkflowScript)
		{
			
		}

	}
	
	public String getName()
	{
		return this.iName;
	}
	
	public String getTask()
	{
		return this.iTask;
	}
	
	public Date getCreationDate()
	{
		return this.iCreationDate;
	}
	
	public boolean containsExposeTicket()
	{
		return iContainsExposeTicket;
	}

	/**
	 * Compared case-insensitively on the name after the task prefix has been removed.
	 */
	public boolean isDefaultTicket()
	{
		return iName.equalsIgnoreCase("Default");
	}
	
	public boolean isWorkflowTicket()
	{
		return iIsWorkflowTicket;
	}
	
	/**
	 * Returns the live list, so anything a caller adds changes getStatus and getDetails.
	 */
	public Vector<FRMT_Feature> getUnsupportedFeatures()
	{
		return iUnsupportedFeatures;
	}
	
	/**
	 * Also the live list; the same caution as getUnsupportedFeatures applies.
	 */
	public Vector<FRMT_Feature> getFeaturesToCheck()
	{
		return iFeaturesToCheck;
	}
	
	/**
	 * Unsupported wins over needsAction. For example, one unsupported feature plus two to check
	 * gives unsupported. Every branch assigns a value, so unknown is never returned.
	 */
	public FRMT_Feature.supportStatus getStatus()
	{
		FRMT_Feature.supportStatus tStatus = FRMT_Feature.supportStatus.unknown;
		
		if (iUnsupportedFeatures.isEmpty() == false)
			tStatus = FRMT_Feature.supportStatus.unsupported;
		else if (iFeaturesToCheck.isEmpty() == false)
			tStatus = FRMT_Feature.supportStatus.needsAction;
		else
			tStatus = FRMT_Feature.supportStatus.supported;

		return tStatus;
	}
	
	
	/**
	 * getStatus returns only the three cases handled here, so the result is never the empty
	 * default.
	 */
	public String getGUIStatus()
	{
		String tStatus = "";
		
		switch (getStatus())
		{
			case unsupported	: 	tStatus = "Ticket can't be migrated.";
									break;
			case needsAction	: 	tStatus = "Ticket can't be automatically migrated.";
									break;
			case supported		: 	tStatus = "Ticket can be migrated";
									break;
		}
		
		return tStatus;
	}

	/**
	 * Builds one section per non-empty list. For example, unsupported A and B plus check C give
	 * "The ticket has following unsupported feature(s):\n\tA\n\tB\nThe ticket has following
	 * feature(s) that can't be migrated automatically:\n\tC". Two empty lists give "".
	 */
	public String getDetails()
	{
		String tDetails = "";

		// Get the unsupported features
		{
			Vector<FRMT_Feature> tFeatures = getUnsupportedFeatures();		
			if (tFeatures.isEmpty()==false) 
			{
				tDetails += "The ticket has following unsupported feature(s):";
				for (FRMT_Feature tFeature : tFeatures)
					tDetails += "\n\t" + tFeature.description;
				tDetails += "\n";
			}
		}
		{
			Vector<FRMT_Feature> tFeatures = getFeaturesToCheck();		
			if (tFeatures.isEmpty()==false) 
			{
				tDetails += "The ticket has following feature(s) that can't be migrated automatically:";
				for (FRMT_Feature tFeature : tFeatures)
					tDetails += "\n\t" + tFeature.description;
			}
		}

		return tDetails;
	}

	/**
	 * ScrDGC is resolved first. A resolved ".icpro" curve needs checking, and DGC is examined only
	 * when ScrDGC resolves to text. A ScrDGC that does not resolve is reported by its raw text.
	 * Exceptions from resolve are printed and end the check, keeping any feature already added.
	 */
	private void checkCurves(AT_TTicket iTicket)
	{
		Hashtable<String, Object> pParameters = iTicket.Parameters();
		Object rParam = null;
		
		try
		{
			rParam = pParameters.get("ScrDGC");
			if (rParam != null)
			{
				String iCurve = resolve(rParam);
				if (!StringUtils.isEmpty(iCurve))
				{
					// if the curve ends with ".ICPro" it can be a Object Based curve (needs checking)
					int index = iCurve.lastIndexOf('.');
					if ( ( index > 0) && iCurve.substring(index+1).equalsIgnoreCase("icpro"))
					{
						iFeaturesToCheck.add( new FRMT_Feature("ScrDGC", 
																 iCurve,
																 FRMT_Feature.supportStatus.unsupported ,
																 "Please check curve " + iCurve + " on Object Based strategies."));						
					}

					// A DGC that resolves to text together with a non-empty PressDGC string means
					// three curves are in use.
					rParam = pParameters.get("DGC");
					if (rParam != null)
					{
						if (!StringUtils.isEmpty( resolve( rParam)))
						{
							rParam = pParameters.get("PressDGC");
							if ( (rParam!=null) && (rParam instanceof String))
							{
								String iPressDGC = (String)rParam;
								if (!StringUtils.isEmpty(iPressDGC))
								{
									iUnsupportedFeatures.add( new FRMT_Feature("3 curves", 
											 iPressDGC,
											 FRMT_Feature.supportStatus.unsupported ,
											 "3 curves are used"));
								}
							}
							
						}
						else
						{
							// Reached when DGC resolves to null or empty, such as an undefined
							// template symbol, so its raw text is offered for checking.
							if (!rParam.toString().isEmpty())
								iFeaturesToCheck.add( new FRMT_Feature("DGC", 
																	   rParam.toString(),
																	   FRMT_Feature.supportStatus.unsupported ,
																	   "Please check value " + rParam.toString()));
						}
					}
				}
				else
				{
					// ScrDGC did not resolve to text, so its raw value is reported unless it
					// prints as empty.
					if (!rParam.toString().isEmpty())
						iFeaturesToCheck.add( new FRMT_Feature("ScrDGC", 
															   rParam.toString(),
															   FRMT_Feature.supportStatus.unsupported ,
															   "Please check value " + rParam.toString()));
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies only to tasks whose name contains "cdi" in any case. Both values must be Doubles. A
	 * gap above 0.1 is reported: 2540 against 2540.05 passes, while 2540 against 2400 is flagged.
	 */
	private void checkPixelClock(AT_TTicket iTicket)
	{
		// Only check pixel clock for CDI strategies
		if ( iTask.toLowerCase().contains("cdi") == false)
			return;

		Hashtable<String, Object> pParameters = iTicket.Parameters();
		Object rParam = pParameters.get("ActualResolution");
		if ( (rParam!=null) && (rParam instanceof Double))
		{
			double iActualResolution = ((Double)rParam).doubleValue();
			rParam = pParameters.get("Resolution");
			if ( (rParam!=null) && (rParam instanceof Double))
			{
				
				double iResolution = ((Double)rParam).doubleValue();
				if (Math.abs(iActualResolution - iResolution) > 0.1)
					iUnsupportedFeatures.add( new FRMT_Feature("ActualResolution", 
																 "", 
																 FRMT_Feature.supportStatus.unsupported, 
																 "Pixel Clock"));
			}
		}
		return;
	}
	
	/**
	 * Adds one CIP3 feature for each chain entry whose task is exactly "ipltask", so two such
	 * entries give two features.
	 */
	private void checkCip3(AT_TTicket iTicket)
	{
		Hashtable<String, AT_TTicket> pChain = iTicket.TicketChain();
		if ( pChain != null)
		{
			Enumeration<String> e = pChain.keys();
			while(e.hasMoreElements())
			{
				String id = e.nextElement();
				if ("ipltask".equals(pChain.get(id).TaskName()))
				{
					iUnsupportedFeatures.add(new FRMT_Feature("CIP3", "", FRMT_Feature.supportStatus.unsupported , "CIP3"));
				}
			}
		}
	}
	
	/**
	 * Needs an exact, case-insensitive match, unlike the substring test in CheckPublicParameter.
	 */
	private void checkScreens( AT_TTicket iTicket )
	{
		Hashtable<String, Object> pParameters = iTicket.Parameters();
		Object rParam = pParameters.get("ScreeningClass");
		if ( (rParam!=null) && (rParam instanceof String))
		{
			String iScreeningClass = (String)rParam;
			if ( !StringUtils.isEmpty(iScreeningClass) )
			{
				if ( StringUtils.equalsIgnoreCase(iScreeningClass, "dynacell") || 
					 StringUtils.equalsIgnoreCase(iScreeningClass, "seamless"))
				{
					iUnsupportedFeatures.add( new FRMT_Feature("ScreeningClass",
																  iScreeningClass,
																  FRMT_Feature.supportStatus.unsupported ,
																  iScreeningClass + " Screening"));
				}
			}
		}
	}
	
	/**
	 * A String selection of "*" means all inks and adds nothing, and any other String needs
	 * checking. A Vector selection is a list of films, each a list of ink tables. It always needs
	 * checking, and each film is then examined further.
	 */
	private void checkInkselection( AT_TTicket iTicket )
	{
		boolean iMultiFilmsDetected = false;
		Hashtable<String, Object> pParameters = iTicket.Parameters();
		Object rParam = pParameters.get("InkSelection");
		if ( rParam != null )
		{
			// single film is easy to check and is supported
			if ( rParam instanceof String )
			{
				// Support for all inks
				String iInkSelection = (String)rParam;
				if ( "*".equalsIgnoreCase(iInkSelection) == false )
				{
					iFeaturesToCheck.add( new FRMT_Feature("InkSelection" ,
															 iInkSelection,
															 FRMT_Feature.supportStatus.unsupported ,
															 "Inkselection should be done with Exceptions."));
				}
			}
			else if ( rParam instanceof Vector)
			{
				// inform user that inkselection should be done with exceptions
				iFeaturesToCheck.add( new FRMT_Feature("InkSelection" , 
						 								rParam.toString(),
														FRMT_Feature.supportStatus.unsupported , 
														"Inkselection should be done with Exceptions."));				
			
				// check each combination
				Vector<Vector<Hashtable<String, Object>>> iFilms = (Vector<Vector<Hashtable<String, Object>>>)rParam;
				Iterator<Vector<Hashtable<String, Object>>> itFilms = iFilms.iterator();
				while(itFilms.hasNext())
				{
					// create subset of ticket according to selection
					Vector<Hashtable<String, Object>> iInkSelections = itFilms.next();
					// check if the same ink is used on separate films
					Hashtable<String, Object> iInk = iInkSelections.get(0);
					// Only the first ink of each film is searched for across all films.
					checkInkOnSeperatedFilms( iInk, iFilms );
					// A film with more than one ink also arms the InksOnSeparateFilms test below.
					if ( iInkSelections.size() > 1)
					{
						// Multiple inks on a same film detected
						iMultiFilmsDetected = true;
						checkMergedInks(iInkSelections);
					}
				}
			}
		}
		// check use of Separate films
		rParam = pParameters.get("InksOnSeparateFilms");
		// Reported only when separate films are requested and at least one film holds several
		// inks.
		if ( (rParam != null) && (rParam instanceof Boolean))
		{
			Boolean iOnSeparateFilms = (Boolean)rParam;
			if ( (iOnSeparateFilms) && (iMultiFilmsDetected) )
			{
				iUnsupportedFeatures.add(new FRMT_Feature("InksOnSeparateFilms" ,
															iOnSeparateFilms,
															FRMT_Feature.supportStatus.unsupported , 
															"Identical inks on seperated films."));
			}
		}
	}
	

	/**
	 * Inks match when GUIInkName, Color and InkBook are equal ignoring case, with missing or
	 * non-String fields treated as "". The first match, normally the ink's own film, only sets the
	 * flag. Each later film that matches adds a feature.
	 */
	private void checkInkOnSeperatedFilms( Hashtable<String, Object> iInk, Vector<Vector<Hashtable<String, Object>>> iFilms ) 
	{
		boolean iSameInkReused = false;
		String iGUIInkName	= "";
		String iColor		= "";
		String iInkBook		= "";

		// compare current element
		Object rParam = iInk.get("GUIInkName");
		if ( ( rParam != null) && (rParam instanceof String))
			iGUIInkName = (String)rParam;
		rParam = iInk.get("Color");
		if ( ( rParam != null) && (rParam instanceof String))
			iColor = (String)rParam;
		rParam = iInk.get("InkBook");
		if ( ( rParam != null) && (rParam instanceof String))
			iInkBook = (String)rParam;
		
		// Check one by one against all elements
		Iterator<Vector<Hashtable<String, Object>>> itf = iFilms.iterator(); 
		while(itf.hasNext())
		{
			Vector<Hashtable<String, Object>> iInkSelections = itf.next();
			Iterator<Hashtable<String, Object>> itt = iInkSelections.iterator();
			while(itt.hasNext())
			{
				// compare each element
				String iInkBook2	= "";
				String iGUIInkName2	= "";
				String iColor2		= "";
				
				
				Hashtable iInk2 = itt.next();
				Object rParam2 = iInk2.get("GUIInkName");
				if ( ( rParam2 != null) && (rParam2 instanceof String))
					iGUIInkName2 = (String)rParam2;
				rParam2 = iInk2.get("Color");
				if ( ( rParam2 != null) && (rParam2 instanceof String))
					iColor2 = (String)rParam2;
				rParam2 = iInk2.get("InkBook");
				if ( ( rParam2 != null) && (rParam2 instanceof String))
					iInkBook2 = (String)rParam2;
				
				// Do actual comparison
				if (	iGUIInkName2.equalsIgnoreCase(iGUIInkName) &&
						iColor2.equalsIgnoreCase(iColor) &&
						iInkBook2.equalsIgnoreCase(iInkBook))
				{
					// Second ink detected: feature not supported
					if ( iSameInkReused == true )
					{
						iUnsupportedFeatures.add(new FRMT_Feature("InksOnSeparateFilms" ,
								iGUIInkName,
								FRMT_Feature.supportStatus.unsupported , 
								"Identical inks on seperated films."));
						// Ends the scan of the current film after a repeat match.
						break;
					}
					else
						// First time
						iSameInkReused = true;
						// Runs after either branch because the else has no braces, so each film
						// counts at most once. For example, an ink that opens films 1 and 3 is
						// reported once from each film's call, giving two features.
						break;
				}
			}
		}
	}

	/**
	 * Checks one film holding several inks. Once an ink with Selected "1" has been seen, every
	 * later ink not marked "1" adds a feature: "1","0","0" gives two features, while "0","1" gives
	 * none. The flag is never reset.
	 */
	private void checkMergedInks( Vector<Hashtable<String, Object>> iInkSelections ) 
	{
		boolean iColorMergePossible		= true;
		boolean iInkBookMergePossible	= true;
		
		String iColor	= null;
		String iInkBook	= null;

		boolean iPreviousInkSelected = false;
		
		Iterator<Hashtable<String, Object>> ito = iInkSelections.iterator();
		
		while(ito.hasNext())
		{
			String iGUIInkName = null;
			String iColorTemp = null;
			String iInkBookTemp =null;
			String iSelected = null;
			
			Hashtable<String, Object> iInk = ito.next();

			// Obtain ink specifics
			Object rParam = iInk.get("GUIInkName");
			if ( ( rParam != null) && (rParam instanceof String))
				iGUIInkName = (String)rParam;
			rParam = iInk.get("Selected");
			if ( ( rParam != null) && (rParam instanceof String))
			{
				iSelected = (String)rParam;
				// All identical inks must be selected together
				if ( iSelected.equalsIgnoreCase("1"))
				{
					// ink is selected
					iPreviousInkSelected = true;
				}
				else
				{
					if ( iPreviousInkSelected == true) 
					{
						iUnsupportedFeatures.add( new FRMT_Feature("InkSelection" ,
								iGUIInkName,
								FRMT_Feature.supportStatus.unsupported ,
								"All identical inks should be selected."));
					}
				}
			}
			rParam = iInk.get("Color");
			if ( ( rParam != null) && (rParam instanceof String))
			{
				iColorTemp = (String)rParam;
				// The first color seen is the reference; later colors are compared with it
				// ignoring case.
				if (iColor==null)
				{
					// first time: store ink color
					iColor = iColorTemp;
				}
				else
				{
					// different ink colors on the same film
					if (iColor.equalsIgnoreCase(iColorTemp) == false)
					{
						iColorMergePossible = false;
						// Leaves the loop at once, so later inks on this film skip the selection
						// test.
						break;
					}
				}
			}
			rParam = iInk.get("InkBook");
			if ( ( rParam != null) && (rParam instanceof String))
			{
				iInkBookTemp = (String)rParam;
				// The first ink book seen is the reference, handled the same way as the color.
				if (iInkBook==null)
				{
					// first time: store ink book id
					iInkBook = iInkBookTemp;
				}
				else if (iInkBook.equalsIgnoreCase(iInkBookTemp) == false)
				{
					// different ink books on the same film
					iInkBookMergePossible = false;
					break;
				}
			}
		}
		
		// All inks are checked for one specific film
		if ( (iInkBookMergePossible==false) || (iColorMergePossible == false) )
		{
			// different inks are merged on the same film
			iUnsupportedFeatures.add(new FRMT_Feature("InkSelection" ,
														iColor,
														FRMT_Feature.supportStatus.unsupported , 
														"Different inks on same film."));
		}
	}
	
	/**
	 * instanceof also rejects null. A factor more than 0.0001 from 1.0 is reported: 1.00005
	 * passes, while 0.998 is flagged.
	 */
	private void checkDistortion( AT_TTicket iTicket )
	{
		Hashtable<String, Object> pParameters = iTicket.Parameters();
		
		Object rParam = pParameters.get("HTopDistortion");
		if ( rParam instanceof Double)
		{
			double iHTopDistortion = ((Double)rParam).doubleValue();
			if (Math.abs(iHTopDistortion - 1.0) > 0.0001)
			{
				iUnsupportedFeatures.add(new FRMT_Feature(
												"HTopDistortion",
												Double.toString(iHTopDistortion),
												FRMT_Feature.supportStatus.unsupported ,
												"Trapezoidal Distortion"));
			}
		}
	}
	
	/**
	 * Any positive Integer counts as anti-aliasing in use; zero, negative values and non-Integers
	 * are ignored.
	 */
	private void checkAntialias( AT_TTicket iTicket )
	{
		Hashtable<String, Object> pParameters = iTicket.Parameters();
		Object rParam = pParameters.get("AntiAliasing");
		if ( (rParam != null) && (rParam instanceof Integer))
		{
			int iAntiAliasing = ((Integer)rParam).intValue();
			if ( iAntiAliasing > 0 )
			{
				iUnsupportedFeatures.add(new FRMT_Feature("AntiAliasing",
															Integer.toString(iAntiAliasing),
															FRMT_Feature.supportStatus.unsupported , 
															"Anti Aliasing"));
			}
		}
	}
	
	/**
	 * Each proofing option adds its own feature. The profiles are reported only when
	 * ColorManagement is non-empty and not "Strategy" in any case, and then each non-empty profile
	 * adds one feature.
	 */
	private void checkProofing( AT_TTicket iTicket )
	{
		Hashtable<String, Object> pParameters = iTicket.Parameters();
		
		Object rParam = pParameters.get("BlackAndWhite");
		if ( (rParam != null) && (rParam instanceof Boolean))
		{
			boolean iBlackAndWhite = ((Boolean)rParam).booleanValue();
			if ( iBlackAndWhite == true )
			{
				iUnsupportedFeatures.add(new FRMT_Feature("BlackAndWhite",
															Boolean.toString(iBlackAndWhite),
															FRMT_Feature.supportStatus.unsupported , 
															"Black and White Proof"));
			}
		}
		
		rParam = pParameters.get("ColorManagement");
		if ( (rParam != null) && (rParam instanceof String))
		{
			String iColorManagement = (String)rParam;
			if ( StringUtils.isEmpty(iColorManagement) == false )
			{
				if ( StringUtils.equalsIgnoreCase(iColorManagement, "Strategy") == false )
				{
					rParam = pParameters.get("SourceProfile");
					if ( (rParam != null) && (rParam instanceof String))
					{
						String iSourceProfile = (String)rParam;
						if ( StringUtils.isEmpty(iSourceProfile) == false )
						{
							iUnsupportedFeatures.add(new FRMT_Feature("SourceProfile",
																		iSourceProfile,
																		FRMT_Feature.supportStatus.unsupported , 
																		"Source Profile"));
						}
					}
					rParam = pParameters.get("DestinationProfile");
					if ( (rParam != null) && (rParam instanceof String))
					{
						String iDestinationProfile = (String)rParam;
						if ( StringUtils.isEmpty(iDestinationProfile) == false )
						{
							iUnsupportedFeatures.add(new FRMT_Feature("DestinationProfile",
																		iDestinationProfile,
																		FRMT_Feature.supportStatus.unsupported , 
																		"Destination Profile"));
						}
					}
				}
					
			}
		}
		
		rParam = pParameters.get("UseSimulation");
		if ( (rParam != null) && (rParam instanceof Boolean))
		{
			boolean iUseSimulation = ((Boolean)rParam).booleanValue();
			if ( iUseSimulation == true )
			{
				iUnsupportedFeatures.add(new FRMT_Feature("UseSimulation",
															Boolean.toString(iUseSimulation),
															FRMT_Feature.supportStatus.unsupported , 
															"Simulation Proof"));
			}
		}
		
		
		rParam = pParameters.get("VerificationGUI");
		if ( (rParam != null) && (rParam instanceof Boolean))
		{
			boolean iVerificationGUI = ((Boolean)rParam).booleanValue();
			if ( iVerificationGUI == true )
			{
				iUnsupportedFeatures.add(new FRMT_Feature("VerificationGUI",
															iVerificationGUI,
															FRMT_Feature.supportStatus.unsupported , 
															"Verification Strip"));
			}
		}
		
	}
	
	/**
	 * Returns null for non-Strings, for symbols that are neither defined templates nor wfp links,
	 * and for wfp keys not found. Exceptions from the template calls reach the caller, which in
	 * checkCurves prints them.
	 */
	protected String resolve(Object iObject) throws Exception
	{
		String iValue = null;
		
		if (iObject instanceof String)
		{
			String iSymbol = (String)iObject;
			if (T_TName.IsFullyResolved(iSymbol))
			{
				iValue = (String)iObject; // no need for expansion
			}
			else
			{
				// First strip "<<" and "/>>" from the name
				iSymbol = iSymbol.replaceAll("<<", "");
				// "/>>" must go before "/>", otherwise "<<X/>>" would keep a trailing ">". None of
				// these characters is special in a regular expression.
				iSymbol = iSymbol.replaceAll("/>>", "");
				iSymbol = iSymbol.replaceAll("<", "");
				iSymbol = iSymbol.replaceAll("/>", "");
				// template names are resolved by the defined template names
		        if ( iSNTemplate.IsDefined( iSymbol ) )
		        {
		            // The original marked-up string is passed to Resolve, not the stripped symbol.
		            iValue = iSNTemplate.Resolve((String)iObject);
		        }
		        // check for links to public parameters (wfp)
		        else if ( ((String)iObject).contains( "<<wfp." ) )
		        {
		            // get public parameter ... wfp
		        	iValue = (String)iWorkflowfParams.get(iSymbol.substring(4));
		        }
			}
		}
		return iValue;
	}
	
}
