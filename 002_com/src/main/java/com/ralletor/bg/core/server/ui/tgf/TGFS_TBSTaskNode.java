/*
 * Wraps a task ticket as a workflow-editor node and keeps it in one of three forms: a copy
 * embedded in the saved workflow, a reference by ticket name with public and workflow parameters,
 * or a smart spec formatted through a smart-name model. setTicket is the hub: it redraws the icon,
 * sets tooltip, outdated alert and name, rebuilds the output channels and fires a "ticket"
 * property change. toXML writes an action element plus a resource registered with the resource
 * manager, and fromXML reads the same layout back, choosing the form from the resource's child
 * elements before calling setTicket. If a ticket cannot be read or resolved, the node is marked
 * broken and gets its task's "Default" ticket, while saving keeps the unread data.
 * iRestoringFromXML is true only inside fromXML, so channel rebuilding leaves the loaded warning
 * policy and Inputs pin alone.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TByteArrayOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.templatenames.T_TNameUtilities;
import com.ralletor.bg.core.server.templatenames.monitor.T_TSmartNameMonitor;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextFormat;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.utl.mime.Base64;
import com.dorviza.wf.editor2.model.WFE_IResourceManager;
import com.dorviza.wf.editor2.model.WFE_TChannel;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.ui.plugin.model.WFE_ITicketSpec;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import org.jdom.Element;

public class TGFS_TBSTaskNode extends WFE_TWFNode implements WFE_ITicketSpec
{
	/**
	 * Property names for the PropertyChangeEvents fired by setTicketSpecContext, setTicketSpec and
	 * setTicket.
	 */
	public static final String PROPNAME_TICKET_SPEC_CONTEXT = "ticketSpecContext";
	public static final String PROPNAME_TICKET_SPEC = "ticketSpec";
	public static final String PROPNAME_TICKET = "ticket";

	/**
	 * Values of iTicketSpecContext. In the saved resource, AT_TTICKET marks a copy, AT_TTICKETREF
	 * without ticketinit a reference, and AT_TTICKETREF with ticketinit a smart spec.
	 */
	public static final int TSC_COPY = 0;
	public static final int TSC_REFERENCE = 1;
	public static final int TSC_SMART = 2;

	/**
	 * Set only through setTicket; getIDBase, toXML, getFixedTaskName and the outdated and icon
	 * queries read its task name, so a ticket must be set before they are called.
	 */
	private AT_TTicket iTicket;
	/**
	 * Smart spec text, written in smart mode as AT_TTICKETREF; null is written as empty text, and
	 * fromXML turns empty text back into null.
	 */
	private String iTicketSpec;

	/**
	 * Cached SN_TTextFormat output for the short name of iTicketSpec; refreshed only while the
	 * context is smart, by setTicketSpec and fromXML.
	 */
	private String iFormattedSmartTicketSpec;

	/**
	 * A new node starts as a copy until fromXML or setTicketSpecContext changes it.
	 */
	private int iTicketSpecContext = TSC_COPY;
	/**
	 * Created once in the constructor and inserted into every rebuilt channel list; its visibility
	 * follows iInputsAtOutput.
	 */
	private WFE_TOutputChannel iInputsOutputChannel;
	/**
	 * Exists only while the task's application is a report generator; each channel rebuild for
	 * another task sets it to null.
	 */
	private WFE_TOutputChannel iReportsOutputChannel;
	private boolean iInputsAtOutput = false;
	private boolean iReportsAtOutput = false;

	/**
	 * Ticket name that could not be loaded; toXML writes it instead of the fallback ticket's name,
	 * so saving a broken node keeps what was read.
	 */
	private String iBrokenReferenceSpec;
	/** The copied ticket resource that could not be read; toXML writes it back unchanged. */
	private Element iBrokenCopy;

	/**
	 * Checked by updateOutputChannels so restoring does not switch the warning policy or turn the
	 * Inputs pin on over saved values.
	 */
	private boolean iRestoringFromXML = false;

	/**
	 * Keys are pin ids; values are objects written with BG_THumanReadableOutputStream and read
	 * back with the matching input stream. Saved only in reference mode.
	 */
	private Hashtable<String, Object> iPublicParams;
	/**
	 * A HashSet, so equality of TGFS_TSWFTParameter decides what counts as a duplicate. Saved only
	 * in reference mode.
	 */
	private HashSet<TGFS_TSWFTParameter> iWorkflowParameters;

	/**
	 * Task icon before the chain and notification overlays, set by getTaskImageIcon; switching to
	 * smart mode shows this plain icon.
	 */
	private ImageIcon iUndecoratedTaskIcon;

	// ------ update ticket ------

	private BG_TJFRef iJobContext = new BG_TJFRef();
	/**
	 * Needed by getSmartNameModel and updateTicketBeforeLaunch; while it is null no smart-name
	 * model is built and the launch update does nothing.
	 */
	private PL_TProxyProvider iProxyProvider;
	/**
	 * Supplies the job id for createTName and the inputs and persistence flag for
	 * updateTicketBeforeLaunch.
	 */
	private TGF_TAbstractOptionsModel iSWFTModel;
	/**
	 * Built lazily by getSmartNameModel and then reused.
	 */
	private SN_TModel iSmartNameModel;

	// ---------------------------

	public TGFS_TBSTaskNode(AT_TTicket aTicket)
	{
		// this() runs first so the Inputs channel exists before setTicket rebuilds the channel
		// list around it.
		this();
		setTicket(aTicket);
	}

 	/**
 	 * Sets type and warning policy and creates the hidden Inputs channel; no ticket is set, so
 	 * callers must call setTicket before anything that reads the ticket.
 	 */
 	public TGFS_TBSTaskNode()
	{
		setType("bstask");
		setWarningPolicy("okonwarning");
		iInputsOutputChannel = new WFE_TOutputChannel();
		iInputsOutputChannel.setID("Inputs");
		iInputsOutputChannel.setName(Loc.translate("tgf.bswfedit.oc.inputs"));
		iInputsOutputChannel.setVisible(iInputsAtOutput);
		iWorkflowParameters = new HashSet<TGFS_TSWFTParameter>();
	}

	/**
	 * Uses the ticket's task name, so nodes for the same task share one id base whatever ticket
	 * they hold.
	 */
	public String getIDBase()
	{
		return iTicket.TaskName();
	}

	/**
	 * Adds to the base element's action child the taskname, resourceref, label and extrapins
	 * elements, then builds a resource whose content depends on the spec context and registers it
	 * with aResourceManager. The id that addResource returns becomes the resourceref text, which
	 * fromXML passes to getResource.
	 */
	public Element toXML(WFE_IResourceManager aResourceManager)
	{
		Element lElement = super.toXML(aResourceManager);
		Element lAction = lElement.getChild("action");
		lAction.setAttribute("class", "bstask");
		Element lElem;
		lElem = new Element("taskname");
		lElem.setText(iTicket.TaskName());
		lAction.addContent(lElem);
		// Added empty now; its text is set at the end, once the resource is built and registered.
		Element lResourceRef = new Element("resourceref");
		lAction.addContent(lResourceRef);
		lElem = new Element("label");
		lElem.setText(getName());
		lAction.addContent(lElem);

		Element lExtraPinsElement = new Element("extrapins");
		Element lExtraPinElem = null;

		// The Inputs pin is always written, enabled or not; a Reports pin is written only while
		// the Reports channel exists.
		lExtraPinElem = new Element("extrapin");
		lExtraPinElem.setAttribute("name", iInputsOutputChannel.getID());
		lExtraPinElem.setAttribute("enabled", iInputsAtOutput ? "1" : "0");
		lExtraPinElem.setAttribute("typ", "inputs");
		lExtraPinElem.setAttribute("exitstate", "0,1");
		lExtraPinsElement.addContent(lExtraPinElem);
		if (iReportsOutputChannel != null)
		{
			lExtraPinElem = new Element("extrapin");
			lExtraPinElem.setAttribute("name", iReportsOutputChannel.getID());
			lExtraPinElem.setAttribute("enabled", iReportsAtOutput ? "1" : "0");
			lExtraPinElem.setAttribute("typ", "reports");
			lExtraPinsElement.addContent(lExtraPinElem);
		}

		lAction.addContent(lExtraPinsElement);

		Element lResource = new Element("resource");

		// Smart mode saves the spec plus the concrete ticket name; the presence of ticketinit is
		// what fromXML uses to tell smart from referenced.
		if (hasSmartTicketSpec())
		{
			Element lTicketRef = new Element("AT_TTICKETREF");
			lTicketRef.setText(iTicketSpec == null ? "" : iTicketSpec);
			lResource.addContent(lTicketRef);

			Element lInitTicket = new Element("ticketinit");
			lInitTicket.setText(iTicket.Name());
			lResource.addContent(lInitTicket);
		}
		else if (hasReferencedTicketSpec())
		{
			Element lTicketRef = new Element("AT_TTICKETREF");
			// A broken reference writes the name that failed to load, not the name of the Default
			// ticket used in its place.
			if (isBroken())
			{
				lTicketRef.setText(iBrokenReferenceSpec);
			}
			else
			{
				lTicketRef.setText(iTicket.Name());
			}
			lResource.addContent(lTicketRef);

			// Each value is written as human-readable text under its key as the id attribute.
			if (iPublicParams != null && iPublicParams.size() > 0)
			{
				Element lPublicParams = new Element("publicparams");
				Iterator lIt = iPublicParams.entrySet().iterator();
				Map.Entry lEntry = null;
				while(lIt.hasNext())
				{
					lEntry = (Map.Entry) lIt.next();
					Element lPublicParam = new Element("pp");
					String lKey = (String) lEntry.getKey();
					lPublicParam.setAttribute("id", lKey);
					lPublicParam.setText(BG_THumanReadableOutputStream.AsString(lEntry.getValue()));
					lPublicParams.addContent(lPublicParam);
				}
				lResource.addContent(lPublicParams);
			}
			// Each parameter becomes one wfp element with four attributes; fromXML rebuilds it
			// using the value attribute for both of the last two constructor arguments.
			if (iWorkflowParameters != null && iWorkflowParameters.size() > 0)
			{
				Element lWorkflowParameters = new Element("workflowparameters");
				Iterator<TGFS_TSWFTParameter> lIt = iWorkflowParameters.iterator();
				TGFS_TSWFTParameter lParameter;
				while (lIt.hasNext())
				{
					lParameter = lIt.next();
					Element lWorkflowParameter = new Element("wfp");
					lWorkflowParameter.setAttribute("workflowpath", lParameter.getWorkflowPath());
					lWorkflowParameter.setAttribute("workflowname", lParameter.getWorkflowName());
					lWorkflowParameter.setAttribute("name", lParameter.getName());
					lWorkflowParameter.setAttribute("value", lParameter.getValue());
					lWorkflowParameters.addContent(lWorkflowParameter);
				}
				lResource.addContent(lWorkflowParameters);
			}
		}
		else if (isBroken() && iBrokenCopy != null)
		{
			// A broken copy writes back the ticket it could not read, not the fallback ticket.
			lResource.addContent((Element) iBrokenCopy.clone());
		}
		else
		{
			String lTicketStr = null;
			// The encoded form is used only when the setting "swft.tics.gzip" is 1 (default 0); if
			// writing or encoding throws, lTicketStr stays null and the plain form below is used.
			if (BGUtilities.GetInteger("swft.tics.gzip",0)==1) // GZIPPED TICKETS
			{
				BGM_TByteArrayOutputStream lBuffer = new BGM_TByteArrayOutputStream(8192);
				BG_THumanReadableOutputStream lHROS = new BG_THumanReadableOutputStream(lBuffer);
				try
				{
					lHROS.WriteObject(iTicket);
					lTicketStr = Base64.encodeBytes(lBuffer.GetBuf(), 0, lBuffer.size(), 2);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			Element lTicket = new Element("AT_TTICKET");
			// Null here means the setting is off or encoding failed, so the ticket is stored as
			// plain human-readable text without an enc attribute.
			if (lTicketStr == null)
			{
				lTicketStr = BG_THumanReadableOutputStream.AsString(iTicket);
			}
			else
			{
				lTicket.setAttribute("enc", "GZIP");
			}
			lTicket.setText(lTicketStr);
			lResource.addContent(lTicket);
		}
		lResourceRef.setText(aResourceManager.addResource(this, lResource));
		return lElement;
	}

	/**
	 * Reads what toXML wrote: pin flags first, then the resource, whose AT_TTICKET, AT_TTICKETREF
	 * and ticketinit children decide the spec context. The context is set before setTicket, so the
	 * right channel rebuild runs. Read errors are printed rather than thrown; a failed ticket load
	 * marks the node broken and falls back to the task's Default ticket.
	 */
	public void fromXML(Element aElement, WFE_IResourceManager aResourceManager)
	{
		// Set before super.fromXML so every setTicket and channel rebuild during restoring sees
		// it.
		iRestoringFromXML = true;
		super.fromXML(aElement, aResourceManager);
		Element lAction = aElement.getChild("action");

		// extrapins
		Element lExtraPinsElement = lAction.getChild("extrapins");
		// Pins are matched by their name attribute; names other than "Inputs" and "Reports" are
		// ignored.
		if (lExtraPinsElement != null)
		{
			List lList = lExtraPinsElement.getChildren("extrapin");
			Iterator lIt = lList.iterator();
			Object lObject = null;
			while (lIt.hasNext())
			{
				lObject = lIt.next();
				if (lObject instanceof Element)
				{
					Element lElement = (Element) lObject;
					String lId = lElement.getAttributeValue("name");
					String lEnabled = lElement.getAttributeValue("enabled");
					if ("Inputs".equals(lId))
					{
						setInputsAtOutput(lEnabled.equals("1"));
					}
					else if ("Reports".equals(lId))
					{
						setReportsAtOutput(lEnabled.equals("1"));
					}
				}
			}
		}

		Element lResource =
			aResourceManager.getResource(lAction.getChildText("resourceref"));
		// An embedded AT_TTICKET means the node holds a copy.
		if (lResource.getChild("AT_TTICKET") != null)
		{
			iTicketSpecContext = TSC_COPY;

			String lTicketSpecStr = null;
			Element lTicketSpecElement = lResource.getChild("AT_TTICKET");
			String lTicketStr = lTicketSpecElement.getText();
			String lEncoding = lTicketSpecElement.getAttributeValue("enc");
			// With enc="GZIP" the text is Base64-decoded and the bytes turned into a String using
			// the platform default charset; without it the text is parsed as is.
			if (lEncoding != null && lEncoding.equals("GZIP"))
			{
				lTicketSpecStr = new String(Base64.decode(lTicketStr));
			}
			else
			{
				lTicketSpecStr = lTicketStr;
			}
			try
			{
				// string2Ticket throws when the text is not a ticket, including a parse that
				// yields another type, which leads into the broken-copy path below.
				setTicket(string2Ticket(lTicketSpecStr));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// The copied ticket could not be read: the node is marked broken and gets the
				// task's "Default" ticket; saving writes the unread copy back.
				setBroken(true);
				// The element is cloned so toXML can write it back exactly, with its enc
				// attribute.
				iBrokenCopy = (Element) lTicketSpecElement.clone();
				// Fallback name built from the saved taskname element with "Default" as the ticket
				// name.
				iBrokenReferenceSpec = TGFS_TTicket.MakeFullTicketName(null, lAction.getChildText("taskname"), "Default");
				try
				{
					AT_TTicket lDefault = TGFS_TTicket.LoadTicket(iBrokenReferenceSpec);
					if (lDefault != null)
						setTicket(lDefault);
				}
				catch (Exception e2)
				{
					e2.printStackTrace();
				}
			}
		}
		else
		{
			// In both remaining forms the ticket spec string comes from AT_TTICKETREF.
			String lTicketSpecStr =
				lResource.getChildText("AT_TTICKETREF");

			AT_TTicket lTicket = null;
			String lInitTicketStr = null;

			// Without ticketinit the node is a reference, and the spec string itself is the ticket
			// name to load.
			if( lResource.getChild("ticketinit") == null ) // "Referenced"
			{
				iTicketSpecContext = TSC_REFERENCE;
				lInitTicketStr = lTicketSpecStr;

				Element lPublicParamsElement = lResource.getChild("publicparams");
				if (lPublicParamsElement != null)
				{
					List lList = lPublicParamsElement.getChildren("pp");
					// The table is replaced rather than merged. Each pp is parsed on its own, so a
					// value that fails to parse is printed and skipped while the rest are kept.
					iPublicParams = new Hashtable<String, Object>(lList.size());
					Iterator lIt = lList.iterator();
					Object lObject = null;
					while (lIt.hasNext())
					{
						lObject = lIt.next();
						if (lObject != null && lObject instanceof Element)
						{
							try
							{
								Element lElement = (Element) lObject;
								String lId = lElement.getAttributeValue("id");
								String lValue = lElement.getText();
								Object lO = new BG_THumanReadableInputStream(new StringReader(lValue)).ReadObject();
								iPublicParams.put(lId, lO);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				}

				Element lWorkflowParametersElement = lResource.getChild("workflowparameters");
				if (lWorkflowParametersElement != null)
				{
					List lList = lWorkflowParametersElement.getChildren("wfp");
					// Replaces the constructor's empty set; if there is no workflowparameters
					// element the existing set is kept.
					iWorkflowParameters = new HashSet<TGFS_TSWFTParameter>(lList.size());
					Iterator lIt = lList.iterator();
					Object lObject = null;
					while (lIt.hasNext())
					{
						lObject = lIt.next();
						if (lObject != null && lObject instanceof Element)
						{
							try
							{
								Element lElement = (Element) lObject;
								String lWorkflowPath = lElement.getAttributeValue("workflowpath");
								String lWorkflowName = lElement.getAttributeValue("workflowname");
								String lName = lElement.getAttributeValue("name");
								String lValue = lElement.getAttributeValue("value");
								TGFS_TSWFTParameter lParameter = new TGFS_TSWFTParameter(lWorkflowPath, lWorkflowName, lName, lValue, lValue);
								iWorkflowParameters.add(lParameter);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			}
			else // smart ticket
			{
				// In smart mode iTicketSpec keeps the spec, and the concrete ticket to load comes
				// from ticketinit.
				iTicketSpecContext = TSC_SMART;
				iTicketSpec = lTicketSpecStr;
				// Empty spec text, which toXML writes for a null spec, is mapped back to null so
				// no formatting is tried.
				if (iTicketSpec != null && iTicketSpec.equals(""))
				{
					iTicketSpec = null;
				}
				if (iTicketSpec != null)
				{
					try
					{
						// Formatting needs the smart-name model, which getSmartNameModel builds
						// only when a proxy provider is set; any failure is printed and the
						// formatted text is left as it was.
						SN_TTextFormat f = new SN_TTextFormat(getSmartNameModel());
						String s = f.format(TGFS_TTicket.ShortTicketName(iTicketSpec));
						iFormattedSmartTicketSpec = s;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				lInitTicketStr = lResource.getChildText("ticketinit");
			}

			try
			{
				// Tries the name as given, then a variant under the job folder from iJobContext;
				// see loadTicket.
				lTicket = loadTicket(lInitTicketStr, iJobContext.GetJID());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Reached when loading threw or found nothing. The node is marked broken, the
			// unresolved name is kept for saving, and the Default ticket of the same task is tried
			// instead.
			if (lTicket == null) // reference could not be resolved
			{
				setBroken(true);
				iBrokenReferenceSpec = lInitTicketStr;

				String lFullTicketName = TGFS_TTicket.MakeFullTicketName(null,
					TGFS_TTicket.TaskNameFromTicketName(lInitTicketStr), "Default");

				try
				{
					lTicket = TGFS_TTicket.LoadTicket(lFullTicketName);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// If the fallback fails too, setTicket is not called and the node keeps whatever
			// ticket it already had.
			if (lTicket != null)
			{
				setTicket(lTicket);
			}
		}
		// Reset only on normal completion; exceptions thrown outside the inner try blocks skip
		// this line.
		iRestoringFromXML = false;
	}

	/**
	 * Only smart specs have a parameter panel; null means none is shown.
	 */
	public String getParamPanelClassName()
	{
		if (hasSmartTicketSpec())
		{
			return "com.dorviza.wf.ui.plugin.param.WFE_TSmartTicketParamPanel";
		}
		else
		{
			return null;
		}
	}

	public String getWidgetClassName()
	{
		return "com.ralletor.bg.core.server.ui.tgf.TGFS_TBSTaskNodeWidget";
	}

	public AT_TTicket getTicket()
	{
		return iTicket;
	}

	/**
	 * Convenience overload that updates both the name and the output channels.
	 */
	public void setTicket(AT_TTicket aTicket)
	{
		setTicket(aTicket, true);
	}

	public void setTicket(AT_TTicket aTicket, boolean aUpdateName)
	{
		setTicket(aTicket, aUpdateName, true);
	}

	/**
	 * Stores the ticket, then looks up the task's application to set the image, tooltip and
	 * outdated alert, optionally renames the node and rebuilds the channels, and fires the
	 * "ticket" change last so listeners see the final state. aTicket must not be null, since its
	 * task name is read right away.
	 */
	public void setTicket(AT_TTicket aTicket, boolean aUpdateName, boolean aUpdateOutputChannels)
	{
		AT_TTicket lOldTicket = iTicket;
		iTicket = aTicket;
		// A null application leaves the tooltip, alert and name untouched, but the icon is still
		// replaced by the plain fallback tile.
		TGF_TApplication lApp = TGFS_TActions.GetApplication(aTicket.TaskName());
		ImageIcon lIcon = getTaskImageIcon(lApp, aTicket);
		if (lIcon != null)
		{
			setImage(lIcon.getImage());
		}
		if (lApp != null)
		{
			setToolTipText(lApp.getLocalizedTaskName());

			// An outdated task gets an error alert and the node is disabled; a soon-outdated task
			// gets only a warning and stays enabled.
			if (lApp.IsOutdated())
			{
				setAlertMessage(Loc.translate("tgf.node.alert.msg.OUTDATED"));
				setAlertType(WFE_TWFNode.AlertType.ERROR);
				setEnabled(false);
			}
			else if (lApp.IsSoonOutdated())
			{
				setAlertMessage(Loc.translate("tgf.node.alert.msg.SOON_OUTDATED"));
				setAlertType(WFE_TWFNode.AlertType.WARNING);
			}
		}
		if (lApp != null && aUpdateName)
		{
			// A default ticket name shows the localized task name; any other ticket shows its
			// short ticket name.
			setName(TGFS_TTicket.IsDefaultTicketName(aTicket.Name())?lApp.getLocalizedTaskName():TGFS_TTicket.ShortTicketName(aTicket.Name()));
		}
		if (aUpdateOutputChannels)
		{
			// Smart mode uses the fixed OK, Warning and Error channels; the other modes build
			// channels from the new ticket's definitions, compared with the old ticket for warning
			// changes.
			if (iTicketSpecContext == TSC_SMART) updateOutputChannelsForSmartTicket();
			else updateOutputChannels(lOldTicket, aTicket);
		}
		firePropertyChangeEvent(new PropertyChangeEvent(this, PROPNAME_TICKET, lOldTicket, aTicket));
	}

	/**
	 * Switching to smart shows the undecorated icon and installs the fixed channels at once;
	 * switching to another context leaves the channels as they are until the next setTicket.
	 */
	public void setTicketSpecContext(int aTicketSpecContext)
	{
		Integer lOldTicketSpecContext = iTicketSpecContext;
		iTicketSpecContext = aTicketSpecContext;
		if (iTicketSpecContext == TSC_SMART)
		{
			if (iUndecoratedTaskIcon != null) setImage(iUndecoratedTaskIcon.getImage());
			updateOutputChannelsForSmartTicket();
		}
		firePropertyChangeEvent(new PropertyChangeEvent(this, PROPNAME_TICKET_SPEC_CONTEXT, lOldTicketSpecContext, aTicketSpecContext));
	}

	/**
	 * Builds OK, Warning and Error, inserts Inputs after the leading OK-type channels and Reports
	 * right after Inputs. Example: for a report-generating task the list becomes OK, Inputs,
	 * Reports, Warning, Error. iTicket must be set, since its task name is read.
	 */
	private void updateOutputChannelsForSmartTicket()
	{
		String[] lDefOCs = new String[]{"OK", "Warning", "Error"};
		List<WFE_TOutputChannel> lOutputChannels = new ArrayList<WFE_TOutputChannel>(lDefOCs.length);
		for (int lcv = 0; lcv < lDefOCs.length; lcv++)
		{
			String lName = Loc.translate("bswfedit.oc." + lDefOCs[lcv]);
			// Upper-casing the ids gives the enum names OK, WARNING and ERROR.
			WFE_TChannel.Type lType = WFE_TChannel.Type.valueOf(lDefOCs[lcv].toUpperCase());
			WFE_TOutputChannel lOutputChannel = new WFE_TOutputChannel();
			lOutputChannel.setID(lDefOCs[lcv]);
			lOutputChannel.setName(lName);
			lOutputChannel.setType(lType);
			lOutputChannels.add(lOutputChannel);
		}

		int i = 0;
		// Counts the leading channels of type OK; that count is where Inputs goes.
		while (i < lOutputChannels.size() && WFE_TChannel.Type.OK.equals(lOutputChannels.get(i).getType()))
		{
			i++;
		}
		lOutputChannels.add(i, iInputsOutputChannel);
		TGF_TApplication lApp = TGFS_TActions.GetApplication(iTicket.TaskName());

		if (lApp != null && lApp.IsReportGenerator())
		{
			if (iReportsOutputChannel == null)
			{
				iReportsOutputChannel = new WFE_TOutputChannel();
				iReportsOutputChannel.setID("Reports");
				iReportsOutputChannel.setName(Loc.translate("tgf.bswfedit.oc.reports"));
				iReportsOutputChannel.setVisible(iReportsAtOutput);
			}
			// Moving one past Inputs puts Reports directly after it.
			i++;
			lOutputChannels.add(i, iReportsOutputChannel);
		}
		else
		{
			// Dropping the channel also clears its flag, so toXML writes no Reports pin for this
			// task.
			iReportsOutputChannel = null;
			iReportsAtOutput = false;
		}
		setOutputChannels(lOutputChannels);
	}

	public int getTicketSpecContext()
	{
		return iTicketSpecContext;
	}

	public boolean hasSmartTicketSpec()
	{
		return iTicketSpecContext == TSC_SMART;
	}

	public boolean hasReferencedTicketSpec()
	{
		return iTicketSpecContext == TSC_REFERENCE;
	}

	public boolean hasCopiedTicketSpec()
	{
		return iTicketSpecContext == TSC_COPY;
	}

	public String getBrokenReferenceSpec()
	{
		return iBrokenReferenceSpec;
	}

	public void setBrokenReferenceSpec(String aBrokenReferenceSpec)
	{
		iBrokenReferenceSpec = aBrokenReferenceSpec;
	}

	public boolean isInputsAtOutput()
	{
		return iInputsAtOutput;
	}

	/**
	 * Passing the current list back to setOutputChannels pushes the visibility change through the
	 * node's normal channel update.
	 */
	public void setInputsAtOutput(boolean aInputsAtOutput)
	{
		iInputsAtOutput = aInputsAtOutput;
		iInputsOutputChannel.setVisible(aInputsAtOutput);
		setOutputChannels(getOutputChannels());
	}

	public WFE_TOutputChannel getReportsOutputChannel()
	{
		return iReportsOutputChannel;
	}

	public boolean isReportsAtOutput()
	{
		return iReportsAtOutput;
	}

	/**
	 * Without a Reports channel only the flag is stored; the next rebuild for a task that is not a
	 * report generator resets it to false.
	 */
	public void setReportsAtOutput(boolean aReportsAtOutput)
	{
		iReportsAtOutput = aReportsAtOutput;
		if (iReportsOutputChannel != null)
		{
			iReportsOutputChannel.setVisible(aReportsAtOutput);
			setOutputChannels(getOutputChannels());
		}
	}

	// ---------------------------------------------------
	//
	// WFE_ITicketSpec Methods
	//
	// ---------------------------------------------------

	public String getFixedTaskName()
	{
		return iTicket.TaskName();
	}

	public String getTicketSpec()
	{
		return iTicketSpec;
	}

	public boolean hasFixedTaskName()
	{
		// Always true; the task name comes from the held ticket, as getFixedTaskName shows.
		return true;
	}

	/**
	 * The event is fired with the old and new spec in every context, but the formatted text is
	 * refreshed only in smart mode.
	 */
	public void setTicketSpec(String aTicketSpec)
	{
		String lOldTicketSpec = iTicketSpec;
		iTicketSpec = aTicketSpec;
		if (hasSmartTicketSpec())
		{
			try
			{
				SN_TTextFormat f = new SN_TTextFormat(getSmartNameModel());
				String s = f.format(TGFS_TTicket.ShortTicketName(iTicketSpec));
				iFormattedSmartTicketSpec = s;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		firePropertyChangeEvent(new PropertyChangeEvent(this, PROPNAME_TICKET_SPEC, lOldTicketSpec, aTicketSpec));
	}

	//--------------------------------------------------

	public String getFormattedSmartTicketSpec()
	{
		return iFormattedSmartTicketSpec;
	}

	public ImageIcon getSmallImage()
	{
		ImageIcon lIcon = null;
		TGF_TApplication lApp = TGFS_TActions.GetApplication(iTicket.TaskName());
		if (lApp != null)
		{
			try
			{
				lIcon = lApp.GetSmallIcon();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return lIcon;
	}

	public boolean isRestoringFromXML()
	{
		return iRestoringFromXML;
	}

	public boolean isSWFTExcluded()
	{
		// A node without a ticket is reported as not excluded instead of reading a task name.
		if (iTicket == null)
		{
			return false;
		}
		else
		{
			return TGFS_TActions.isSWFTExcluded(iTicket.TaskName());
		}
	}

	public boolean isOutdated()
	{
		TGF_TApplication lApp = TGFS_TActions.GetApplication(iTicket.TaskName());
		if (lApp == null)
		{
			return false;
		}
		else
		{
			return lApp.IsOutdated();
		}
	}

	public boolean isSoonOutdated()
	{
		// Returns false for an outdated task, so isOutdated and isSoonOutdated are never both
		// true.
		TGF_TApplication lApp = TGFS_TActions.GetApplication(iTicket.TaskName());
		if (lApp == null)
		{
			return false;
		}
		else
		{
			if (lApp.IsOutdated())
			{
				return false;
			}
			else
			{
				return lApp.IsSoonOutdated();
			}
		}
	}

	public void setPublicParams(Hashtable<String, Object> aPublicParams)
	{
		// Stores the caller's table itself, so later changes by the caller show up in what toXML
		// writes.
		iPublicParams =  aPublicParams;
	}

	public Hashtable<String, Object> getPublicParams()
	{
		return iPublicParams;
	}

	public void addWorkflowParameter(TGFS_TSWFTParameter aParameter)
	{
		// HashSet.add keeps an equal element that is already present, so without the remove the
		// old object and its value would stay in the set.
		iWorkflowParameters.remove(aParameter); // we need to remove the old one so the set notices the newly added one as a change ...
		iWorkflowParameters.add(aParameter);
	}

	public void removeWorkflowParameter(TGFS_TSWFTParameter aParameter)
	{
		iWorkflowParameters.remove(aParameter);
	}

	public Collection<TGFS_TSWFTParameter> getWorkflowParameters()
	{
		// Read-only view of the live set; changes go through the add, remove and clear methods.
		return Collections.unmodifiableCollection(iWorkflowParameters);
	}

	public void clearWorkflowParameters()
	{
		iWorkflowParameters.clear();
	}

	public BG_TJFRef getJobContext()
	{
		return iJobContext;
	}

	public void setJobContext(BG_TJFRef aJobContext)
	{
		iJobContext = aJobContext;
	}

	public PL_TProxyProvider getProxyProvider()
	{
		return iProxyProvider;
	}

	public void setProxyProvider(PL_TProxyProvider aProxyProvider)
	{
		iProxyProvider = aProxyProvider;
	}

	public TGF_TAbstractOptionsModel getSWFTModel()
	{
		return iSWFTModel;
	}

	public void setSWFTModel(TGF_TAbstractOptionsModel aSWFTModel)
	{
		iSWFTModel = aSWFTModel;
	}

	/**
	 * Loads aName first. If that returns null, a context is given and the name carries a job
	 * folder, the name is rebuilt with aContext as the job folder, the same task name and the same
	 * short name, and loaded again. A ticket that loads is renamed to the name that worked, so
	 * toXML later writes that name; null means neither name loaded.
	 */
	public static AT_TTicket loadTicket(String aName, String aContext) throws Exception
	{
		AT_TTicket lTicket = null;
		String lFullTicketName = aName;

		lTicket = TGFS_TTicket.LoadTicket(lFullTicketName);
		if (lTicket == null && aContext != null && TGFS_TTicket.JobFolderFromTicketName(aName)!= null)
		{
			lFullTicketName = TGFS_TTicket.MakeFullTicketName(aContext, TGFS_TTicket.TaskNameFromTicketName(aName),
				TGFS_TTicket.ShortTicketName(aName));
			lTicket = TGFS_TTicket.LoadTicket(lFullTicketName);
		}

	    if (lTicket != null)
		{
		    lTicket.SetName(lFullTicketName);
		}
		return lTicket;	
	}

	/**
	 * Lets the options model process the ticket before launch.
	 * @throws Exception
	 */
	/*package*/ void updateTicketBeforeLaunch() throws Exception
	{
		// Does nothing unless both a proxy provider and an options model were set. Otherwise it
		// builds a TGFS_TMain over them and the job context, hands it the ticket, asks the current
		// flow options model for launch options, and frees the panel and main object afterwards.
		if (iProxyProvider != null && iSWFTModel != null)
		{
			TGFS_TMain iMain = new TGFS_TMain(true);
			iMain.SetProxyProvider(iProxyProvider);
			iMain.setSWFTModel(iSWFTModel);
			iMain.SetJobFolder(iJobContext);

			// Persisted only when the model says so and the "ticketEdited" client property is not
			// TRUE: property absent gives true, TRUE gives false, FALSE gives true.
			boolean lPersisted = false;
			if (iSWFTModel.isPersistedTicket())
			{
				lPersisted = true;
				Boolean lTicketEdited = (Boolean) getClientProperty("ticketEdited");
				if (lTicketEdited != null)
				{
					lPersisted = !lTicketEdited.booleanValue();
				}
			}

			TGFS_TViewOptionsModel lViewOptionsModel = new TGFS_TViewOptionsModel();
			lViewOptionsModel.setPersistedTicket(lPersisted);
			lViewOptionsModel.setReferencedTicket(hasReferencedTicketSpec());

			iMain.setViewOptionsModel(lViewOptionsModel);

			TGFS_TTicketOptionsPanel2 lTicketOptionsPanel = new TGFS_TTicketOptionsPanel2(iMain);
			// Only the "swft" task passes the options model's inputs; every other task passes
			// null.
			if ("swft".equals(iTicket.TaskName()))
			{
				iMain.HandleTicket(iTicket, iTicket.Name(), iSWFTModel.getInputs());
			}
			else
			{
				iMain.HandleTicket(iTicket, iTicket.Name(), null);
			}

			iMain.getOptionsModel().getCurrentFlowOptionsModel().$getLaunchOptions(false);

			BG_TFree.BGFree(lTicketOptionsPanel);
			iMain.BGFree();
		}
	}

	// ---------------------------------------------------

	private void updateOutputChannels(AT_TTicket aOldTicket, AT_TTicket aTicket)
	{
		// Builds one channel per definition in the ticket, except "Inputs", which becomes the
		// Inputs pin, then inserts the Inputs and Reports channels as
		// updateOutputChannelsForSmartTicket does. Example: definitions OK, Warning, Inputs, Error
		// give OK, Inputs, Warning, Error, plus Reports after Inputs for a report generator.
		String[] lDefOCs = aTicket.GetOutputContextDefinitions();
		List<WFE_TOutputChannel> lOutputChannels = new ArrayList<WFE_TOutputChannel>(lDefOCs.length);

		// Computed once before the loop, because the loop may change the warning policy.
		boolean lWarningTypeDetected = warningChannelsChanged(aOldTicket, aTicket);

		for (int lcv = 0; lcv < lDefOCs.length; lcv++)
		{
			String lName = Loc.translate("bswfedit.oc." + lDefOCs[lcv]);
			// Defaults used when the info map gives no name or type; a type lookup that throws is
			// printed, and the channel keeps the type resolved so far.
			WFE_TChannel.Type lType = WFE_TChannel.Type.OK;
			try
			{
				Map lOCInfo = (Map) aTicket.GetOutputContextDefinitionInfo(lDefOCs[lcv]);
				if (lOCInfo != null)
				{
					if (lOCInfo.containsKey("Name"))
					{
						lName = Loc.translate((String) lOCInfo.get("Name"));
					}
					if (lOCInfo.containsKey("Type"))
					{
						lType = WFE_TChannel.Type.valueOf(((String) lOCInfo.get("Type")).toUpperCase());
					}

					// A WARNING channel switches the policy to "dedicatedhandling" only outside
					// restoring and only when the set of warning channels changed, so a loaded
					// policy is left as saved.
					if (WFE_TChannel.Type.WARNING.equals(lType))
					{
						if (!iRestoringFromXML && lWarningTypeDetected)
						{
							setWarningPolicy("dedicatedhandling");
						}
					}
				}
				else
				{
					// Without an info map the definition id itself, upper-cased, names the type,
					// so an id such as "Warning" maps to WARNING.
					lType = WFE_TChannel.Type.valueOf(lDefOCs[lcv].toUpperCase());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if ("Inputs".equals(lDefOCs[lcv]))
			{
				if (!iRestoringFromXML)
				{
					// A ticket that defines "Inputs" turns the Inputs pin on, except while
					// restoring, where the saved pin value wins.
					setInputsAtOutput(true);
				}
			}
			else
			{
				WFE_TOutputChannel lOutputChannel = new WFE_TOutputChannel();
				lOutputChannel.setID(lDefOCs[lcv]);
				lOutputChannel.setName(lName);
				lOutputChannel.setType(lType);
				lOutputChannels.add(lOutputChannel);
			}
		}

		// The Inputs channel goes after the leading run of OK-type channels.
		int i = 0;
		while (i < lOutputChannels.size() && WFE_TChannel.Type.OK.equals(lOutputChannels.get(i).getType()))
		{
			i++;
		}
		lOutputChannels.add(i, iInputsOutputChannel);

		TGF_TApplication lApp = TGFS_TActions.GetApplication(aTicket.TaskName());
		if (lApp != null && lApp.IsReportGenerator())
		{
			if (iReportsOutputChannel == null)
			{
				iReportsOutputChannel = new WFE_TOutputChannel();
				iReportsOutputChannel.setID("Reports");
				iReportsOutputChannel.setName(Loc.translate("tgf.bswfedit.oc.reports"));
				iReportsOutputChannel.setVisible(iReportsAtOutput);
			}
			i++;
			lOutputChannels.add(i, iReportsOutputChannel);
		}
		else
		{
			iReportsOutputChannel = null;
			iReportsAtOutput = false;
		}

		setOutputChannels(lOutputChannels);
	}

	/**
	 * Treats the warning-channel ids as sets. With no old ticket, any warning channel counts as a
	 * change; otherwise different sizes, or an old id absent from the new list, mean a change.
	 * Example: old {W1} and new {W1, W2} differ in size, so the result is true.
	 */
	private boolean warningChannelsChanged(AT_TTicket aOldTicket, AT_TTicket aNewTicket)
	{
		Collection<String> lNewWarningChannels = getWarningChannelIds(aNewTicket);

		if (aOldTicket == null)
		{
			if (lNewWarningChannels.size() > 0)
			{
				return true;
			}
			return false;
		}

		Collection<String> lOldWarningChannels = getWarningChannelIds(aOldTicket);
		if (lOldWarningChannels.size() != lNewWarningChannels.size())
		{
			return true;
		}

		Iterator<String> lIt = lOldWarningChannels.iterator();
		while (lIt.hasNext())
		{
			String lString = lIt.next();
			if (!lNewWarningChannels.contains(lString))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Return the ids of the output channels which have Warning type.
	 */
	private Collection<String> getWarningChannelIds(AT_TTicket aTicket)
	{
		// Resolves each channel's type the same way updateOutputChannels does, so both agree on
		// which channels count as warnings.
		String[] lDefOCs = aTicket.GetOutputContextDefinitions();
		List<String> lWarningOutputChannels = new ArrayList<String>(lDefOCs.length);

		for (int lcv = 0; lcv < lDefOCs.length; lcv++)
		{
			WFE_TChannel.Type lType = WFE_TChannel.Type.OK;
			try
			{
				Map lOCInfo = (Map) aTicket.GetOutputContextDefinitionInfo(lDefOCs[lcv]);
				if (lOCInfo != null)
				{
					if (lOCInfo.containsKey("Type"))
					{
						lType = WFE_TChannel.Type.valueOf(((String) lOCInfo.get("Type")).toUpperCase());
					}
				}
				else
				{
					lType = WFE_TChannel.Type.valueOf(lDefOCs[lcv].toUpperCase());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (WFE_TChannel.Type.WARNING.equals(lType))
			{
				lWarningOutputChannels.add(lDefOCs[lcv]);
			}
		}
		return lWarningOutputChannels;
	}

	/**
	 * Returns the task icon, replaced by a plain 40x40 tile when missing or
	 * smaller than that, with the chain sticker and the notification overlay
	 * added when they apply. The undecorated icon is kept in iUndecoratedTaskIcon.
	 */
	private ImageIcon getTaskImageIcon(
		TGF_TApplication aApplication, AT_TTicket aTicket)
	{
		// Task icons smaller than 40 pixels in either dimension are not used; the tile replaces
		// them.
		ImageIcon lImageIcon = null;;

		try
		{
			if (aApplication != null) lImageIcon = aApplication.GetIcon();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (lImageIcon == null || lImageIcon.getIconWidth() < 40 || lImageIcon.getIconHeight() < 40)
		{
			// Fallback tile: a transparent 40x40 image with a white rounded rectangle at (4,4),
			// 32x32 with corner arc 6, outlined in black.
			int i = 40;

			BufferedImage lBaseImage = new BufferedImage(i, i, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = lBaseImage.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRoundRect(4, 4, i - 8, i - 8, 6, 6);
			g.setColor(Color.BLACK);
			g.drawRoundRect(4, 4, i - 8, i - 8, 6, 6);
			g.dispose();

			lImageIcon = new ImageIcon(lBaseImage);
		}

		// Stored before any overlay, so switching to smart mode shows the plain icon.
		iUndecoratedTaskIcon = lImageIcon;

		// Chain tickets get the "task_workflow" sticker in the bottom-right corner, placed at the
		// image size minus the sticker size.
		if (TGFS_TTicket.IsChainTicket(aTicket))
		{
			Image lImage = lImageIcon.getImage();
			int lWidth = lImage.getWidth(null);
			int lHeight = lImage.getHeight(null);

			BufferedImage lBaseImage = new BufferedImage(lWidth, lHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = lBaseImage.createGraphics();
			g.drawImage(lImage, 0, 0, null);
			Image
				lChainImage = BG_TImageIcon.LoadImageFor("task_workflow").getImage();

			g.drawImage(lChainImage,
				lWidth - lChainImage.getWidth(null),
				lHeight - lChainImage.getHeight(null), null);
			g.dispose();
			lImageIcon = new ImageIcon(lBaseImage);
		}
		// The notification overlay is drawn from the top-left corner onto a copy that already
		// carries any chain sticker.
		if (TGFS_TTicket.hasNotifications(aTicket))
		{
			Image lImage = lImageIcon.getImage();
			int lWidth = lImage.getWidth(null);
			int lHeight = lImage.getHeight(null);
			BufferedImage lBaseImage = new BufferedImage(lWidth, lHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = lBaseImage.createGraphics();
			g.drawImage(lImage, 0, 0, null);
			Image
				lNotificationImage = BG_TImageIcon.LoadImageFor("notification_task_overlay").getImage();
			g.drawImage(lNotificationImage, 0, 0, null);
			g.dispose();
			lImageIcon = new ImageIcon(lBaseImage);
		}
		return lImageIcon;
	}

	/**
	 * Parses one object from the human-readable text; the cast throws when the parsed object is
	 * not a ticket.
	 */
	private AT_TTicket string2Ticket(String aTicketStr) throws Exception
	{
		BG_THumanReadableInputStream lHRIS = new BG_THumanReadableInputStream(new StringReader(aTicketStr));
		Object lTicket = lHRIS.ReadObject();
		return (AT_TTicket) lTicket;
	}

	/**
	 * Built on first use from createTName; while no proxy provider is set it stays null and is
	 * tried again on the next call.
	 */
	private SN_TModel getSmartNameModel() throws Exception
	{
		if (iSmartNameModel == null)
		{
			if (iProxyProvider != null)
			{
				iSmartNameModel = new SN_TModel(createTName());
			}
		}
		return iSmartNameModel;
	}

	/**
	 * Gathers the "global" and "user" TemplateNames entries for the lower-cased server tree name,
	 * then adds the job parameters of the options model's job id. Needs both the proxy provider
	 * and the options model to be set.
	 */
	private T_TName createTName() throws Exception
	{
		CFS_TProxy lConfigProxy = null;
		String lTemplateNames = "TemplateNames";

		T_TName lName = new T_TName();
		lConfigProxy = iProxyProvider.GetConfigServerProxy();

		String lServerName = lConfigProxy.GetServerTreeName().toLowerCase();
		T_TSmartNameMonitor lMon = getSmartNameMonitor();

		T_TNameUtilities.addAll(lName, lMon, lConfigProxy, lServerName, lTemplateNames, "global", null);
		T_TNameUtilities.addAll(lName, lMon, lConfigProxy, lServerName, lTemplateNames, "user", null);
		J_TProxy.JP2TName(iProxyProvider.GetJobProxy().GetJobParameters(getSWFTModel().GetJID()), lName);

		return lName;
	}

	/**
	 * The smart-name monitor is fetched from the proxy provider's resources by its class.
	 */
	private T_TSmartNameMonitor getSmartNameMonitor() throws Exception
	{
		return (T_TSmartNameMonitor) iProxyProvider.getResource(T_TSmartNameMonitor.class);
	}


}
