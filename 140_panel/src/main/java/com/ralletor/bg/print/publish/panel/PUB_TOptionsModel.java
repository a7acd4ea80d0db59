package com.ralletor.bg.print.publish.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ELaunchException;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModelAdapter;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;
import com.ralletor.bg.print.publish.utils.ConfigClass;
import com.ralletor.bg.print.publish.utils.ConfigInstance;
import com.ralletor.bg.print.publish.utils.PUB_TConstants;
import com.ralletor.bg.print.publish.utils.PUB_TUtils;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * This class defines the options used by the publish task.
 * <p>
 * Options data is kept in an Hashtable containing the
 * same keys as the ticket parameters (and others when needed).
 * <p>
 * Data relative to the delivery contact is saved in the Hashtable using
 * the Key "DeliveryContact". The value associated to this key is
 * itself a hashtable containing the Engine, Workspace, Project,
 * Folder and ProjectTemplate values.
 * <p>
 * Pyramid related values are kept in the parameters of the
 * ticket stored under the key "Pyrout".
 * <p>
 * ApprovalPersons is a Vector of Hashtables, one per person.
 * An older boolean Obligated entry is converted into a Role entry
 * ("Obligated" or "Informative").
 */

public class PUB_TOptionsModel extends TGF_TAbstractOptionsModel
{

	// The following static constants define the roots used
	// to access localized values of messages, prompts,
	// item label, tooltips and button labels.
	static final String		sLocPrefix1 = "pub." + "caption.";

	// The following static constants define the names of this task.
	static final String	sTaskName = "publish";

	static final String	sPageListTaskName = "PublishPagelist";

	// Precached values. To avoid the need to initialize them
	// that often, they are kept in variables and updated
	// when needed.
	/** The name of the site currently set as target in
	 * the options' delivery contact table.
	 */
	private String iSiteName = "";

	/** The name of the site class associated to the site
	 * currently set as target in
	 * the options' delivery contact table.
	 */
	private String iSiteClass = "";

	/** The cached value of the class configuration for
	 * the cache value SiteClass.
	 */
	private ConfigClass iSiteClassConfig = null;

	/** The cached value of the site configuration for
	 * the cache value SiteName.
	 */
	private ConfigInstance iSiteConfig = null;

	public PUB_TOptionsModel()
	{}

	public void	installPublicParametersModel(TGFS_TPublicParametersModel model)
	{
		if (model == null)
		{
			super.installPublicParametersModel(model);
		}
		else
		{
			// Wrapping redirects delivery and pyrout keys to their nested storage. A null model is
			// passed on unwrapped.
			super.installPublicParametersModel(new PublicParametersModel(model));
		}
	}

	public boolean	getAllowPublicParameters()
	{
		return true;
	}

	private static class PublicParametersModel
			extends TGFS_TPublicParametersModelAdapter
	{
		public PublicParametersModel(TGFS_TPublicParametersModel pModel)
		{
			super(pModel, "");
		}

		/**
		 * Keeps public parameter paths in step with the routing in getOption and setOption. For
		 * example, "Project" becomes "DeliveryContact/Project" and "OutputMode" becomes
		 * "Pyrout[AT_TTicket]/OutputMode". A key added there must be added here too.
		 */
		protected String	getPrefixedOptionName(String pKey)
		{
			if (	"Engine".equals(pKey)			||
					"Workspace".equals(pKey)		||
					"Project".equals(pKey)			||
					"Folder".equals(pKey)			||
					"ProjectTemplate".equals(pKey)
				)
			{
				return "DeliveryContact/"+pKey;
			}
			else if (	"CreatePyramid".equals(pKey)			||
						"AutoPyrResolution".equals(pKey)		||
						"PyrResolution".equals(pKey)			||
						"PyrResolutionunit".equals(pKey)		||
						"PyrAntiAlias".equals(pKey)				||
						"PDFOutTicketName".equals(pKey)			||
						"OutputMode".equals(pKey)				||
						"DownloadEnabled".equals(pKey)			||
						"AutoFilmSet".equals(pKey)
					)
			{
				return "Pyrout[AT_TTicket]/"+pKey;
			}
			return super.getPrefixedOptionName(pKey);
		}
	}

	/**
	 * Adds a component to a container using a GridBagLayout,
	 * with the given constraint values.
	 */
	void 			addItem(Container pContainer,
							JComponent pComp,
							GridBagConstraints pConstraint,
							Insets pInsets,
							int pGridX,
							int pGridY
						)
	{
		// A grid width of 0 equals GridBagConstraints.RELATIVE, so by default the component is the
		// next to last in its row.
		addItem(pContainer, pComp, pConstraint, pInsets,
				pGridX, pGridY, 0
			);
	}

	void 			addItem(Container pContainer,
							JComponent pComp,
							GridBagConstraints pConstraint,
							Insets pInsets,
							int pGridX,
							int pGridY,
							int pGridWidth
						)
	{
		addItem(pContainer, pComp, pConstraint, pInsets,
				pGridX, pGridY, pGridWidth, GridBagConstraints.WEST
			);
	}

	void 			addItem(Container pContainer,
							JComponent pComp,
							GridBagConstraints pConstraint,
							Insets pInsets,
							int pGridX,
							int pGridY,
							int pGridWidth,
							int pAnchor
						)
	{
		addItem(pContainer, pComp, pConstraint, pInsets,
				pGridX, pGridY, pGridWidth, pAnchor,
				GridBagConstraints.NONE
			);
	}

	void 			addItem(Container pContainer,
							JComponent pComp,
							GridBagConstraints pConstraint,
							Insets pInsets,
							int pGridX,
							int pGridY,
							int pGridWidth,
							int pAnchor,
							int pFill
						)
	{
		// The shared constraint object is overwritten on each call. GridBagLayout.setConstraints
		// keeps its own copy, so reuse is allowed. The container must use a GridBagLayout.
		pConstraint.insets = pInsets;
		pConstraint.gridx = pGridX;
		pConstraint.gridy = pGridY;
		pConstraint.gridwidth = pGridWidth;
		pConstraint.anchor = pAnchor;
		pConstraint.fill = pFill;
		((GridBagLayout)pContainer.getLayout()).setConstraints(pComp, pConstraint);
		pContainer.add(pComp);
	}

	/**
	 * Makes sure the options contain all necessary entries,
	 * adding default values where they are missing.
	 */
	private void	makeValidTicket1()
	{
		Hashtable	lOptions = getOptions();
		Hashtable	lContact = (Hashtable)lOptions.get("DeliveryContact");
		if (lContact == null)
		{
			lContact = new Hashtable();
		}
		lOptions.put("DeliveryContact", lContact);
		Vector		lEmails = (Vector)(lOptions.get("ApprovalPersons"));
		if (lEmails == null)
		{
			lEmails = new Vector();
		}
		// Converts the older boolean Obligated entry to a Role string. Obligated is removed
		// afterwards, so running this again changes nothing.
		for (int i= 0; i < lEmails.size(); i++)
		{
			Hashtable	lTicket = (Hashtable)lEmails.elementAt(i);
			Boolean		lObligated = (Boolean)lTicket.get("Obligated");
			if (lObligated != null)
			{
				String	lRole = "";
				if (lObligated.booleanValue())
				{
					lRole = "Obligated";
				}
				else
				{
					lRole = "Informative";
				}
				lTicket.put("Role", lRole);
				lTicket.remove("Obligated");
			}
		}
		lOptions.put("ApprovalPersons", lEmails);
		String	lEmpty = "";
		// Missing text fields default to an empty string so later trim and equals calls see a
		// value.
		if (getOption("UserName") == null)
		{
			setOption("UserName", lEmpty);
		}
		if (getOption("Password") == null)
		{
			setOption("Password", lEmpty);
		}
		if (getOption("SmartPassword") == null)
		{
			setOption("SmartPassword", lEmpty);
		}
		// These setOption calls route into the DeliveryContact table, which must already be in the
		// options (done above).
		if (getOption("Workspace") == null)
		{
			setOption("Workspace", lEmpty);
		}
		if (getOption("Project") == null)
		{
			setOption("Project", lEmpty);
		}
		if (getOption("Folder") == null)
		{
			setOption("Folder", lEmpty);
		}
		if (getOption("DocumentName") == null)
		{
			setOption("DocumentName", lEmpty);
		}
		if (getOption("DocumentDescription") == null)
		{
			setOption("DocumentDescription", lEmpty);
		}
		if (getOption("ProjectTemplate") == null)
		{
			setOption("ProjectTemplate", lEmpty);
		}
		if ( getOption(     "OutputType" ) == null )
		{
			setOption( "OutputType",  "AllApproved" );
		}

		if ( getOption(     "RequestDueDate" ) == null )
		{
			setOption( "RequestDueDate",  Boolean.TRUE );
		}

	}

	private void	makeValidTicket2()
	{
		// Add any missing, default values to the set of options.

		if (!hasApproval())
		{
			getOptions().put("RequestApproval", Boolean.FALSE);
		}

		// Retrieve the pyrout paramters (if any).
		AT_TTicket	lTicket = (AT_TTicket)getOptions().get("Pyrout");
		if (lTicket == null)
		{
			Hashtable lOptions = getOptions();
			try
			{
				lTicket = Finder.getTicketServer().Load("/pyrout/Default");
				lOptions.put("Pyrout", lTicket);
			}
			catch (Exception exc)
			{
				exc.printStackTrace();
			}
			if (lTicket == null)
			{
				return;
			}
		}

		Hashtable	lParameters = lTicket.Parameters();
		Boolean		lCreatePyramid = (Boolean)lParameters.get("CreatePyramid");
		if (lCreatePyramid == null)
		{
			lParameters.put("CreatePyramid", Boolean.TRUE);
		}
		Boolean		lDownloadEnabled = (Boolean)lParameters.get("DownloadEnabled");
		if (lDownloadEnabled == null)
		{
			lParameters.put("DownloadEnabled", Boolean.TRUE);
		}

		Boolean		lAutoFilmSet = (Boolean)lParameters.get("AutoFilmSet");
		if (lAutoFilmSet == null)
		{
			lParameters.put("AutoFilmSet", Boolean.TRUE);
		}

		// The override is skipped when no site is configured, because isRemoteEngine answers true
		// for a missing site config. Otherwise an unknown engine would force pyramid creation off.
		if (iSiteConfig != null)
		{
			if (isRemoteEngine())
			{
				lParameters.put("CreatePyramid", Boolean.FALSE);
				lParameters.put("DownloadEnabled", Boolean.TRUE);
			}
		}
	}

	/**
	 * Verifies the options before launching the publish operation.
	 */
	public boolean OKToLaunch() throws Exception
	{
		// check if required fields are set
		boolean lOK = true;
		Object lValue = getOption("Workspace");
		lOK = lOK && (!hasWorkSpace() || ((lValue != null) && (((String) lValue).trim().length() > 0) ));

		if (!lOK)
		{
			throw new TGFS_ELaunchException(
				Loc.translate("pub.error.WorkSpaceMustNotEmpty")
			);
		}
		lValue = getOption("Project");
		lOK = lOK && (!hasProject() || ((lValue != null) && (((String) lValue).trim().length() > 0) ));
		if (!lOK)
		{
			throw new TGFS_ELaunchException(
				Loc.translate("pub.error.ProjectMustNotEmpty")
			);
		}
		Object	lProjectTemplate = getOption("ProjectTemplate");
		// lValue still holds the Project value here, so this rejects a project equal to its
		// template.
		lOK = lOK && (!hasProjectTemplate() || ((lValue != null) && !(lValue).equals(lProjectTemplate)));
		if (!lOK)
		{
			throw new TGFS_ELaunchException(
				Loc.translate("pub.error.ProjectMustNotBeSameAsProjectTemplate")
			);
		}

		lValue = getOption("DocumentName");
		if (lValue != null)
		{
			// Only checked for several inputs, and the file type is taken from the first input
			// alone. A non-empty, fully resolved name cannot differ per input, so it is refused.
			BG_TFileInfo[]	lInputs = getInputs();
			if (	(lInputs != null) &&
					(lInputs.length > 1)
				)
			{
				String	lIOFType = lInputs[0].GetFileType();
				if (!"CDI_bitmap".equals(lIOFType) && !"TIFF".equals(lIOFType))
				{
					String	lDocumentName = (String)lValue;
					if (	(lDocumentName.trim().length() > 0) &&
							T_TName.IsFullyResolved(lDocumentName)
						)
					{
						throw new TGFS_ELaunchException(
								Loc.translate("pub.error.NoUniqueDocumentName")
							);
					}
				}
			}
		}

		return(super.OKToLaunch());
	}

	/**
	 * Order matters. makeValidTicket1 creates the DeliveryContact table that buildCache reads, and
	 * buildCache leaves iSiteClassConfig non-null, which hasApproval in makeValidTicket2 and
	 * forceOutputContexts rely on.
	 */
	public void		update()
	{
		makeValidTicket1();

		buildCache();

		makeValidTicket2();

		forceOutputContexts();
	}

	public boolean IsOutputSectionDisabled()
	{
		return true;
	}

	private void forceOutputContexts()
	{
		AT_TTicket  lPublishTicket = (AT_TTicket) M1();

		// Output contexts are forced only when the site class supports approval and
		// RequestApproval is TRUE. In every other case they are cleared.
		if ( hasApproval() )
		{
		  Boolean  lRequestApproval = (Boolean) getOption( "RequestApproval" );

		  if (( null != lRequestApproval ) && lRequestApproval.booleanValue() )
		    PUB_TUtils.forceOutputContexts( lPublishTicket );
		  else
		    PUB_TUtils.clearOutputContexts( lPublishTicket );
		}
		else
		{
		  PUB_TUtils.clearOutputContexts( lPublishTicket );
		}
	}

	public void		launch()
	{
		// Runs again at launch so the contexts match the latest RequestApproval value.
		forceOutputContexts();
	}

	private Object	getDeliveryOption(String pName)
	{
		return (((Hashtable)((Hashtable)getOptions().get("DeliveryContact"))).get(pName));
	}

	Vector	getApprovalPersons()
	{
		return ((Vector)((Vector)getOptions().get("ApprovalPersons")));
	}


	/**
	 * This method sets the load level in the ticket, depending
	 * on whether pyrout is required.
	 */
	private void guessLoadLevel(AT_TTicket pTicket)
	{
		// 0 is used when pyrout will run, and -60 otherwise.
		int	lLoadLevel = -60;	// Default when pyrout is not needed
		if (isPyroutRequired(pTicket))
		{
			lLoadLevel = 0;		// value used by pyrout
		}
		pTicket.SetLoadLevel(lLoadLevel);
	}

	public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] pInputs,
										AT_TTicket pBaseTicket,
										TGFS_ITaskLaunchOptionsModel pUserOptions
									)
	{
		// Returns null, not an empty array, when there is nothing to publish.
		if ((pInputs == null) || (pInputs.length < 1))
		{
			return null;
		}

		// Use only a single ticket, which means
		// all the input files should be managed the same way.
		int			lNumberOfOutputTickets = 1;
		AT_TTicket	lOutputTickets[] = new AT_TTicket[lNumberOfOutputTickets];

		// Now create the output ticket, holding all the input files.
		int			lFirst = 0;
		int			lLast = pInputs.length;
		// The base ticket is copied so the caller's ticket keeps its inputs and load level. The
		// load level is decided from the copy's own Pyrout parameters.
		lOutputTickets[0] =
				(AT_TTicket)UTL_TObjectCopier.Copy(pBaseTicket);
		guessLoadLevel(lOutputTickets[0]);
		Vector	lOutputTicketInputs = lOutputTickets[0].Inputs();
		lOutputTicketInputs.removeAllElements();
		lOutputTicketInputs.ensureCapacity(lLast - lFirst);
		for (int j = lFirst; j < lLast; j++)
		{
			lOutputTicketInputs.addElement(pInputs[j].GetURL());
		}

		return lOutputTickets;
	}

	private Object	setEngine(String pServer)
	{
		Object	lOldValue = setDeliveryOption("Engine", pServer);
		// The cache is rebuilt only when the engine really changes. For example, setting "siteA"
		// twice reads the configuration once.
		if ((lOldValue == null) || !(lOldValue.equals(pServer)))
		{
			buildCache();
		}
		return lOldValue;
	}

	private Object	setDeliveryOption(String pName, Object pValue)
	{
		return (((Hashtable)((Hashtable)getOptions().get("DeliveryContact"))).put(pName, pValue));
	}

	private Hashtable getPyroutOptions()
	{
		AT_TTicket	lTicket = (AT_TTicket)getOptions().get("Pyrout");
		// With no Pyrout ticket a fresh table is returned, so reads give null and writes are not
		// kept.
		return (lTicket == null) ? new Hashtable() : lTicket.Parameters();
	}

	public Object	getOption(String pName)
	{
		if (pName.equals("Engine"))
		{
			return getDeliveryOption(pName);
		}
		else if (pName.equals("Workspace"))
		{
			return getDeliveryOption(pName);
		}
		else if (pName.equals("Project"))
		{
			return getDeliveryOption(pName);
		}
		else if (pName.equals("Folder"))
		{
			return getDeliveryOption(pName);
		}
		else if (pName.equals("ProjectTemplate"))
		{
			return getDeliveryOption(pName);
		}
		else if (pName.equals("CreatePyramid"))
		{
			return getPyroutOptions().get(pName);
		}
		else if (pName.equals("AutoPyrResolution"))
		{
			return getPyroutOptions().get(pName);
		}
		else if (pName.equals("PyrResolution"))
		{
			return getPyroutOptions().get(pName);
		}
		else if (pName.equals("PyrResolutionunit"))
		{
			return getPyroutOptions().get(pName);
		}
		else if (pName.equals("PyrAntiAlias"))
		{
			return getPyroutOptions().get(pName);
		}
		else if (pName.equals("PDFOutTicketName"))
		{
			return getPyroutOptions().get(pName);
		}
		else if (pName.equals("OutputMode"))
		{
			return getPyroutOptions().get(pName);
		}
		else if (pName.equals("DownloadEnabled"))
		{
			return getPyroutOptions().get(pName);
		}
		else if (pName.equals("AutoFilmSet"))
		{
			return getPyroutOptions().get(pName);
		}
		return getOptions().get(pName);
	}

	public Object	setOption(String pName, Object pValue)
	{
		// Starting with the new value means no change event fires if no table receives it. Events
		// compare by identity, so an equal but distinct object still fires.
		Object	lOldValue = pValue;
		boolean	lManaged = false;

		if (pName.equals("Engine"))
		{
			// Set first, because setEngine rebuilds the cache and isRemoteEngine must see the new
			// site. The two nested setOption calls fire their own change events.
			lOldValue = setEngine((String)pValue);
			lManaged = true;
			// Specific action if engine is remote.
			if (isRemoteEngine())
			{
				setOption("CreatePyramid", Boolean.FALSE);
				setOption("DownloadEnabled", Boolean.TRUE);
			}
		}

		if (pName.equals("Workspace") ||
			pName.equals("Project") ||
			pName.equals("Folder") ||
			pName.equals("ProjectTemplate")
			)
		{
			lOldValue = setDeliveryOption(pName, pValue);
			lManaged = true;
		}

		if (pName.equals("CreatePyramid") ||
			pName.equals("AutoPyrResolution") ||
			pName.equals("PyrResolution") ||
			pName.equals("PyrResolutionunit") ||
			pName.equals("PyrAntiAlias") ||
			pName.equals("AutoFilmSet")
			)
		{
			lOldValue = getPyroutOptions().put(pName, pValue);
			lManaged = true;
		}

		if (pName.equals("PDFOutTicketName") ||
			pName.equals("OutputMode") ||
			pName.equals("DownloadEnabled")
			)
		{
			lOldValue = getPyroutOptions().put(pName, pValue);
			lManaged = true;
		}

		if (!lManaged)
		{
			Map lOptions = getOptions();

			if (lOptions != null)
			{
				lOldValue = lOptions.put(pName, pValue);
			}
		}

		if (lOldValue != pValue)
		{
			firePropertyChange(pName, lOldValue, pValue);
		}

		return(lOldValue);
	}

	boolean	hasStatusFeedBack()
	{
		return !iSiteClassConfig.hasProcessGroupOnly();
	}

	boolean	hasPrepareForViewing()
	{
		return iSiteClassConfig.hasPrepareForViewing();
	}

	boolean	hasInviteReviewers()
	{
		return iSiteClassConfig.hasInviteReviewers();
	}

	boolean	hasApprovalDueDate()
	{
		return iSiteClassConfig.hasApprovalDueDate();
	}

	boolean	hasWorkSpace()
	{
		return iSiteClassConfig.hasWorkSpace();
	}

	boolean	hasProject()
	{
		return iSiteClassConfig.hasProject();
	}

	boolean	hasFolder()
	{
		return iSiteClassConfig.hasFolder();
	}

	boolean	hasDocName()
	{
		return iSiteClassConfig.hasDocName();
	}

	boolean	hasDocDescription()
	{
		return iSiteClassConfig.hasDocDescription();
	}

	boolean	hasProjectTemplate()
	{
		return iSiteClassConfig.hasProjectTemplate();
	}

	boolean	hasLocator()
	{
		return iSiteClassConfig.hasLocator();
	}

	boolean	hasApproval()
	{
		return iSiteClassConfig.hasApproval();
	}

	boolean	hasAuthentication()
	{
		return iSiteClassConfig.hasAuthentication();
	}

	boolean	hasStore()
	{
		return iSiteClassConfig.hasStore();
	}

	boolean	isPyroutRequired(AT_TTicket pTicket)
	{
		// With no prepare-for-viewing support at the site class, pyrout is never required,
		// whatever the Pyrout parameters say.
		if (!hasPrepareForViewing())
		{
			return false;
		}

		Hashtable	lParameters = pTicket.Parameters();
		AT_TTicket	lPyroutTicket = (AT_TTicket)lParameters.get("Pyrout");

		if (lPyroutTicket == null)
		{
			return false;
		}

		lParameters = lPyroutTicket.Parameters();
		Boolean		lPyramidRequired = (Boolean)(lParameters.get("CreatePyramid"));

		if (lPyramidRequired == null)
		{
			lPyramidRequired = Boolean.TRUE;
		}

		Boolean		lDownloadRequested = (Boolean)(lParameters.get("DownloadEnabled"));
		Integer		lOutputMode = (Integer)(lParameters.get("OutputMode"));
		if (lOutputMode == null)
		{
			lOutputMode = PUB_TConstants.sOutputPDF;
		}

		// CreatePyramid defaults to TRUE and OutputMode to PDF. For example, CreatePyramid FALSE
		// with DownloadEnabled TRUE and OutputMode PDF still requires pyrout.
		return (	lPyramidRequired.booleanValue() ||
					(	lDownloadRequested.booleanValue() &&
						lOutputMode.equals(PUB_TConstants.sOutputPDF)
					)
				);
	}

	/**
	 * Check if the cached values must be updated, and update them if needed.
	 */
	private void	buildCache()
	{
		try
		{
			String	lServerTest = (String)getDeliveryOption("Engine");
			if ((lServerTest == null) || (lServerTest.length() <= 0))
			{
				lServerTest = "";
				iSiteName = "";
				iSiteConfig = null;
				iSiteClass = "";
				iSiteClassConfig = null;
			}
			// The configurations are reread only when the site name changes. When Engine is empty
			// the class cache is reset above.
			if (!lServerTest.equals(iSiteName))
			{
				// The site name have changed. Recompute data.
				iSiteName = lServerTest;
				iSiteConfig = readSiteConfig(iSiteName);

				String	lTest = null;
				if (iSiteConfig != null)
				{
					lTest = iSiteConfig.getSiteClass();
				}
				// An empty class name resets the class cache so the default ConfigClass is
				// installed below.
				if ((lTest == null) || (lTest.length() <= 0))
				{
					lTest = "";
					iSiteClass = lTest;
					iSiteClassConfig = null;
				}
				if (!lTest.equals(iSiteClass))
				{
					// The class name changed too. Read the
					// class configuration.
					iSiteClass = lTest;
					iSiteClassConfig = readSiteClassConfig(iSiteClass);
				}
			}
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}
		// This guarantees a non-null class configuration after every buildCache, so the has*
		// methods below can dereference it without checks.
		if (iSiteClassConfig == null)
		{
			// Fall back to a default class configuration.
			iSiteClassConfig = new ConfigClass(null);
		}
	}

	boolean	isRemoteEngine()
	{
		// A missing site configuration counts as remote, so an empty or unreadable Engine gets the
		// remote defaults when setOption("Engine") is called.
		if (iSiteConfig == null)
		{
			return true;
		}
		return (iSiteConfig.getConnectorURL() != null);
	}

	private Vector	getDefaultRoles()
	{
		Vector	lRoles = new Vector(2);
		lRoles.addElement("Obligated");
		lRoles.addElement("Informative");
		return lRoles;
	}

	Vector	getConfigApprovalRoles()
	{
		Vector	lRoles = new Vector();
		// With no site configuration no roles are offered, otherwise Obligated and Informative.
		if (iSiteConfig == null)
		{
			return lRoles;
		}

		// Always return the default roles when a site is configured.
		return getDefaultRoles();
	}

	/**
	 * Read the configuration data for the site given as input.
	 * As a convention, any error is ignored. All errors lead to
	 * a null return value.
	 */
	private ConfigInstance	readSiteConfig(String pSite)
	{
		// Any read failure yields null, which callers treat as no site configuration.
		ConfigInstance	lConfig = null;
		try
		{
			lConfig = ConfigInstance.readFromCFS(Finder.getConfigServer(),
													pSite
												);
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}
		return lConfig;
	}

	/**
	 * Read the configuration data for the site class given as input.
	 * As a convention, any error is ignored. All errors lead to
	 * a null return value.
	 */
	private ConfigClass	readSiteClassConfig(String pSiteClass)
	{
		// Any read failure yields null, so buildCache falls back to the default class
		// configuration.
		ConfigClass	lConfig = null;
		try
		{
			lConfig = ConfigClass.readFromCFS(Finder.getConfigServer(),
													pSiteClass
												);
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}
		return lConfig;
	}
}
