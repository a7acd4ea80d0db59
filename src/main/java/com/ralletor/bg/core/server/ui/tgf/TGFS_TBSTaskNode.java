/*
 * A workflow-editor node that holds one task ticket and keeps it in one of three modes: copied
 * into the workflow, referenced by name, or given as a smart spec. toXML writes the node settings
 * under "action" and the ticket into a separate resource registered with the resource manager,
 * storing the returned key in "resourceref". fromXML reads them back and resolves the ticket
 * through the ticket provider. setTicket is the hub: from the ticket's application it derives the
 * icon, tooltip, alert, name and output channels, then fires a property change. When a ticket
 * cannot be read or loaded, the node is marked broken and the task's "Default" ticket is loaded in
 * its place, while the unresolved name or copy is kept so saving writes it back.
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
import java.util.Map.Entry;
import java.util.Set;

import javax.swing.ImageIcon;

import org.jdom.Element;

public class TGFS_TBSTaskNode extends WFE_TWFNode implements WFE_ITicketSpec
{
	public static final String PROPNAME_TICKET_SPEC_CONTEXT = "ticketSpecContext";
	public static final String PROPNAME_TICKET_SPEC = "ticketSpec";
	public static final String PROPNAME_TICKET = "ticket";
	/**
	 * Values of iTicketSpecContext. They select what toXML writes and what fromXML restores: COPY
	 * embeds the serialized ticket, REFERENCE stores the ticket name, and SMART stores the spec
	 * plus a "ticketinit" ticket name.
	 */
	public static final int TSC_COPY = 0;
	public static final int TSC_REFERENCE = 1;
	public static final int TSC_SMART = 2;

	private AT_TTicket iTicket;
	private String iTicketSpec;
	/**
	 * Holds the short name of iTicketSpec rendered through SN_TTextFormat. It is refreshed only in
	 * the smart context, and it keeps its previous value when formatting throws.
	 */
	private String iFormattedSmartTicketSpec;
	private int iTicketSpecContext = TSC_COPY;
	private WFE_TOutputChannel iInputsOutputChannel;
	private WFE_TOutputChannel iReportsOutputChannel;
	private boolean iInputsAtOutput = false;
	private boolean iReportsAtOutput = false;
	private boolean iCancelAutomatically = false;
	/**
	 * toXML writes this as the "time" attribute as it is, so -1 round-trips. fromXML parses it
	 * with Integer.parseInt, so a non-numeric value throws out of fromXML.
	 */
	private int iCancelTimeout = -1;
	/**
	 * For a broken reference this is the name that failed to load, and toXML writes it back. For a
	 * broken copy it is the "Default" fallback name.
	 */
	private String iBrokenReferenceSpec;
	/** The copied ticket resource that could not be read; toXML writes it back unchanged. */
	private Element iBrokenCopy;
	/**
	 * Is true only while fromXML runs. updateOutputChannels reads it so that restoring neither
	 * changes the warning policy nor forces the Inputs channel visible.
	 */
	private boolean iRestoringFromXML = false;
	/**
	 * Used only in reference mode. It stays null until set by the caller or read from a
	 * "publicparams" element.
	 */
	private Hashtable<String, Object> iPublicParams;
	/**
	 * addWorkflowParameter removes an equal entry before adding, because HashSet.add would
	 * otherwise keep the old instance.
	 */
	private HashSet<TGFS_TSWFTParameter> iWorkflowParameters;
	/**
	 * Holds the task icon before the chain and notification overlays.
	 * setTicketSpecContext(TSC_SMART) shows this plain version.
	 */
	private ImageIcon iUndecoratedTaskIcon;
	private BG_TJFRef iJobContext = new BG_TJFRef();
	private PL_TProxyProvider iProxyProvider;
	/**
	 * fromXML loads tickets through this without a null check. Without a provider, each load
	 * attempt is caught, no ticket is set, and the node ends up broken.
	 */
	private TGFS_TTicketProvider iTicketProvider;
	private SN_TModel iSmartNameModel;
	private TGF_TAbstractOptionsModel iSWFTModel;

	public TGFS_TBSTaskNode(AT_TTicket aT)
	{
		// this() must run first so the Inputs channel and parameter set exist before setTicket
		// rebuilds the channels.
		this();
		setTicket(aT);
	}

	public TGFS_TBSTaskNode()
	{
		setType("bstask");
		setWarningPolicy("okonwarning");
		// This single Inputs channel instance is reused by every channel rebuild. Its visibility
		// follows iInputsAtOutput.
		iInputsOutputChannel = new WFE_TOutputChannel();
		iInputsOutputChannel.setID("Inputs");
		iInputsOutputChannel.setName(Loc.translate("tgf.bswfedit.oc.inputs"));
		iInputsOutputChannel.setVisible(iInputsAtOutput);
		// Created here so add, remove and get work before any fromXML. fromXML replaces the set
		// only when saved parameters exist.
		iWorkflowParameters = new HashSet<TGFS_TSWFTParameter>();
	}

	@Override
	public String getIDBase()
	{
		// Needs a ticket to be set, since it reads the ticket's task name.
		return iTicket.TaskName();
	}

	@Override
	public Element toXML(WFE_IResourceManager rm)
	{
		// The superclass element is expected to contain an "action" child. All node-specific
		// settings are added under it.
		Element elem = super.toXML(rm);
		Element act = elem.getChild("action");
		Element child;
		act.setAttribute("class", "bstask");
		child = new Element("taskname");
		child.setText(iTicket.TaskName());
		act.addContent(child);

		// Added empty here and filled at the end with the key from rm.addResource, once the
		// resource element is complete.
		Element resourceRef = new Element("resourceref");
		act.addContent(resourceRef);

		child = new Element("label");
		child.setText(getName());
		act.addContent(child);
		Element epins = new Element("extrapins");

		// The Inputs pin is always written, and it is the only pin given an exitstate.
		child = new Element("extrapin");
		child.setAttribute("name", iInputsOutputChannel.getID());
		child.setAttribute("enabled", iInputsAtOutput ? "1" : "0");
		child.setAttribute("typ", "inputs");
		child.setAttribute("exitstate", "0,1");
		epins.addContent(child);

		// The Reports pin exists only for report-generator tasks. The channel rebuilds set
		// iReportsOutputChannel to null for other tasks.
		if (iReportsOutputChannel != null)
		{
			child = new Element("extrapin");
			child.setAttribute("name", iReportsOutputChannel.getID());
			child.setAttribute("enabled", iReportsAtOutput ? "1" : "0");
			child.setAttribute("typ", "reports");
			epins.addContent(child);
		}
		act.addContent(epins);
		child = new Element("autocancel");
		child.setAttribute("enabled", iCancelAutomatically ? "1" : "0");
		child.setAttribute("time", String.valueOf(iCancelTimeout));
		act.addContent(child);

		Element res = new Element("resource");
		// fromXML detects smart mode by the presence of "ticketinit". A null spec is written as ""
		// and read back as null.
		if (hasSmartTicketSpec())
		{
			child = new Element("AT_TTICKETREF");
			child.setText(iTicketSpec == null ? "" : iTicketSpec);
			res.addContent(child);

			child = new Element("ticketinit");
			child.setText(iTicket.Name());
			res.addContent(child);
		}
		else if (hasReferencedTicketSpec())
		{
			child = new Element("AT_TTICKETREF");
			// A broken reference keeps the unresolved name instead of the fallback ticket's name,
			// so saving does not replace the reference with "Default".
			if (isBroken())
				child.setText(iBrokenReferenceSpec);
			else
				child.setText(iTicket.Name());
			res.addContent(child);

			// Each value is written as human-readable text under its key. fromXML parses it back
			// with BG_THumanReadableInputStream.
			if (iPublicParams != null && iPublicParams.size() > 0)
			{
				child = new Element("publicparams");
				Set<Entry<String, Object>> set = iPublicParams.entrySet();
				Iterator<Entry<String, Object>> iter = set.iterator();
				while (iter.hasNext())
				{
					Entry<String, Object> entry = iter.next();
					Element pp = new Element("pp");
					pp.setAttribute("id", entry.getKey());
					pp.setText(BG_THumanReadableOutputStream.AsString(entry.getValue()));
					child.addContent(pp);
				}
				res.addContent(child);
			}
			// Only path, workflow name, name and value are stored. fromXML passes the value for
			// both of the last two constructor arguments.
			if (iWorkflowParameters != null && iWorkflowParameters.size() > 0)
			{
				child = new Element("workflowparameters");
				Iterator<TGFS_TSWFTParameter> iter = iWorkflowParameters.iterator();
				while (iter.hasNext())
				{
					TGFS_TSWFTParameter parameter = iter.next();
					Element wfp = new Element("wfp");
					wfp.setAttribute("workflowpath", parameter.getWorkflowPath());
					wfp.setAttribute("workflowname", parameter.getWorkflowName());
					wfp.setAttribute("name", parameter.getName());
					wfp.setAttribute("value", parameter.getValue());
					child.addContent(wfp);
				}
				res.addContent(child);
			}
		}
		else if (isBroken() && iBrokenCopy != null)
		{
			// A broken copy writes back the ticket it could not read, not the fallback ticket.
			res.addContent((Element) iBrokenCopy.clone());
		}
		else
		{
			String asXML = null;
			// When the "swft.tics.gzip" setting is 1, the ticket is written to a byte buffer and
			// Base64-encoded, and enc="GZIP" is set. If writing throws, asXML stays null and the
			// plain string form is written without the attribute.
			if (BGUtilities.GetInteger("swft.tics.gzip", 0) == 1)
			{
				BGM_TByteArrayOutputStream bais = new BGM_TByteArrayOutputStream(8 * 1024);
				BG_THumanReadableOutputStream hro = new BG_THumanReadableOutputStream(bais);
				try
				{
					hro.WriteObject(iTicket);
					asXML = Base64.encodeBytes(bais.GetBuf(), 0, bais.size(), 2);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			child = new Element("AT_TTICKET");
			if (asXML == null)
				asXML = BG_THumanReadableOutputStream.AsString(iTicket);
			else
				child.setAttribute("enc", "GZIP");
			child.setText(asXML);
			res.addContent(child);
		}
		// The resource manager keeps the resource and returns the key that fromXML later passes to
		// rm.getResource.
		resourceRef.setText(rm.addResource(this, res));
		return elem;
	}

	@Override
	public void fromXML(Element elem, WFE_IResourceManager rm)
	{
		// The flag stays set for the whole restore, including the setTicket calls below, and is
		// cleared at the end.
		iRestoringFromXML = true;
		super.fromXML(elem, rm);
		Element child;
		Element act = elem.getChild("action");
		Element epins = act.getChild("extrapins");
		if (epins != null)
		{
			Iterator<Object> it = epins.getChildren("extrapin").iterator();
			while (it.hasNext())
			{
				Object e = it.next();
				if (e instanceof Element)
				{
					Element epin = (Element) e;
					String name = epin.getAttributeValue("name");
					String enabled = epin.getAttributeValue("enabled");
					// Pins are matched by name, and "enabled" must be present. The Reports flag
					// may be stored before its channel exists; the channel takes it up when
					// updateOutputChannels creates it.
					if ("Inputs".equals(name))
					{
						setInputsAtOutput(enabled.equals("1"));
					}
					else if ("Reports".equals(name))
					{
						setReportsAtOutput(enabled.equals("1"));
					}
				}
			}
		}
		// Both attributes must be present when the element exists. A missing one makes equals or
		// parseInt throw.
		Element acel = act.getChild("autocancel");
		if (acel != null)
		{
			String enabled = acel.getAttributeValue("enabled");
			String time = acel.getAttributeValue("time");
			setCancelAutomatically(enabled.equals("1"));
			setCancelTimeout(Integer.parseInt(time));
		}
		String resName = act.getChildText("resourceref");
		Element res = rm.getResource(resName);
		String ti = null;
		AT_TTicket ti1 = null;

		// The mode is chosen by content: an AT_TTICKET element means copy, otherwise a ticketinit
		// element means smart, otherwise the resource is a reference.
		if (res.getChild("AT_TTICKET") != null)
		{
			// The context is set before setTicket so the channel rebuild takes the non-smart
			// branch.
			iTicketSpecContext = TSC_COPY;

			child = res.getChild("AT_TTICKET");
			String text = child.getText();
			String enc = child.getAttributeValue("enc");
			if (enc != null && enc.equals("GZIP"))
				text = new String(Base64.decode(text));
			try
			{
				ti1 = string2Ticket(text);
				setTicket(ti1);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// The copied ticket could not be read. The node is marked broken and the task's
				// "Default" ticket is loaded instead so the node still has a ticket; saving writes
				// the unread copy back, and the broken-node warning names the fallback.
				setBroken(true);
				iBrokenCopy = (Element) child.clone();
				String name = TGFS_TTicket.MakeFullTicketName(null, act.getChildText("taskname"), "Default");
				iBrokenReferenceSpec = name;
				try
				{
					ti1 = iTicketProvider.loadTicket(name, null);
					if (ti1 != null)
						setTicket(ti1);
				}
				catch (Exception e2)
				{
					e2.printStackTrace();
				}
			}
		}
		else
		{
			// Holds the referenced name in reference mode. In smart mode it is replaced by the
			// ticketinit name, which is the ticket actually loaded.
			ti = res.getChildText("AT_TTICKETREF");
			if (res.getChild("ticketinit") != null)
			{
				// Smart context is set before the final setTicket so that setTicket builds the
				// fixed OK, Warning and Error channels.
				iTicketSpecContext = TSC_SMART;
				iTicketSpec = ti;
				if (iTicketSpec != null && iTicketSpec.equals(""))
					iTicketSpec = null;

				if (iTicketSpec != null)
				{
					try
					{
						SN_TTextFormat format = new SN_TTextFormat(getSmartNameModel());
						iFormattedSmartTicketSpec = format.format(TGFS_TTicket.ShortTicketName(iTicketSpec));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				ti = res.getChildText("ticketinit");
			}
			else
			{
				iTicketSpecContext = TSC_REFERENCE;
				child = res.getChild("publicparams");
				if (child != null)
				{
					List pp = child.getChildren("pp");
					// The map is replaced only when "publicparams" exists. Each entry is parsed on
					// its own, so one that fails is logged and skipped while the rest are kept.
					iPublicParams = new Hashtable<String, Object>(pp.size());
					Iterator<Object> it = pp.iterator();
					while (it.hasNext())
					{
						Object one = it.next();
						if (one != null && one instanceof Element)
						{
							try
							{
								Element ppe = (Element) one;
								String id = ppe.getAttributeValue("id");
								String text = ppe.getText();
								Object value = new BG_THumanReadableInputStream(new StringReader(text)).ReadObject();
								iPublicParams.put(id, value);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				}
				child = res.getChild("workflowparameters");
				if (child != null)
				{
					List wfp = child.getChildren("wfp");
					// Replaces the set built by the constructor, sized to the saved entries. A
					// failing entry is skipped.
					iWorkflowParameters = new HashSet<TGFS_TSWFTParameter>(wfp.size());
					Iterator<Object> it = wfp.iterator();
					while (it.hasNext())
					{
						Object one = it.next();
						if (one != null && one instanceof Element)
						{
							try
							{
								Element wfpe = (Element) one;
								String workflowpath = wfpe.getAttributeValue("workflowpath");
								String workflowname = wfpe.getAttributeValue("workflowname");
								String name = wfpe.getAttributeValue("name");
								String value = wfpe.getAttributeValue("value");
								TGFS_TSWFTParameter parameter = new TGFS_TSWFTParameter(workflowpath, workflowname,
										name, value, value);
								iWorkflowParameters.add(parameter);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			}
			try
			{
				// The job ID of the current job context is passed along with the name.
				ti1 = iTicketProvider.loadTicket(ti, iJobContext.GetJID());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// On a failed load, the failed name is kept for toXML and the task's "Default" ticket
			// is loaded with no job ID, using the task name taken from the failed spec.
			if (ti1 == null)
			{
				setBroken(true);
				iBrokenReferenceSpec = ti;
				String taskName = TGFS_TTicket.TaskNameFromTicketName(ti);
				String name = TGFS_TTicket.MakeFullTicketName(null, taskName, "Default");
				try
				{
					ti1 = iTicketProvider.loadTicket(name, null);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// When both loads fail, no ticket is set and the node keeps its previous ticket, which
			// is null on a freshly built node.
			if (ti1 != null)
				setTicket(ti1);
		}
		iRestoringFromXML = false;
	}

	@Override
	public String getParamPanelClassName()
	{
		// Only the smart context gets a parameter panel; for the others this returns null.
		if (hasSmartTicketSpec())
			return "com.dorviza.wf.ui.plugin.param.WFE_TSmartTicketParamPanel";
		return null;
	}

	public String getWidgetClassName()
	{
		return "com.ralletor.bg.core.server.ui.tgf.TGFS_TBSTaskNodeWidget";
	}

	public AT_TTicket getTicket()
	{
		return iTicket;
	}

	public void setTicket(AT_TTicket aT)
	{
		setTicket(aT, true);
	}

	public void setTicket(AT_TTicket aT, boolean updateName)
	{
		setTicket(aT, updateName, true);
	}

	public void setTicket(AT_TTicket aT, boolean updateName, boolean updateChannels)
	{
		// The previous ticket is kept for the warning-channel comparison and for the property
		// event. aT must not be null, since its task name is read at once.
		AT_TTicket ti2 = iTicket;
		iTicket = aT;
		TGF_TApplication app = TGFS_TActions.GetApplication(aT.TaskName());

		ImageIcon tii = getTaskImageIcon(app, aT);
		if (tii != null)
			setImage(tii.getImage());

		// Without an application there is no tooltip, alert or name update, and the icon is the
		// drawn placeholder.
		if (app != null)
		{
			setToolTipText(app.getLocalizedTaskName());
			// At most one alert is set, checked in this order, and only the outdated case disables
			// the node. No alert is set when none applies.
			if (app.IsOutdated())
			{
				setAlertMessage(Loc.translate("tgf.node.alert.msg.OUTDATED"));
				setAlertType(AlertType.ERROR);
				setEnabled(false);
			}
			else if (app.IsSoonOutdated())
			{
				setAlertMessage(Loc.translate("tgf.node.alert.msg.SOON_OUTDATED"));
				setAlertType(AlertType.WARNING);
			}
			else if (app.IsClassic())
			{
				setAlertMessage(Loc.translate("tgf.node.alert.msg.CLASSIC"));
				setAlertType(AlertType.INFO);
			}
		}

		if (app != null && updateName)
		{
			// A default ticket is shown by the localized task name, any other ticket by its short
			// ticket name.
			boolean ds = TGFS_TTicket.IsDefaultTicketName(iTicket.Name());
			String name = ds ? app.getLocalizedTaskName() : TGFS_TTicket.ShortTicketName(iTicket.Name());
			setName(name);
		}
		if (updateChannels)
		{
			// The smart context uses fixed channels; otherwise the channels come from the ticket's
			// output context definitions.
			if (iTicketSpecContext == TSC_SMART)
				updateOutputChannelsForSmartTicket();
			else
				updateOutputChannels(ti2, iTicket);
		}
		firePropertyChangeEvent(new PropertyChangeEvent(this, PROPNAME_TICKET, ti2, iTicket));
	}

	public void setTicketSpecContext(int ctx)
	{
		Integer oldVal = Integer.valueOf(iTicketSpecContext);
		iTicketSpecContext = ctx;
		// Switching to smart shows the plain icon without overlays and the fixed channels.
		// Switching away rebuilds nothing until the next setTicket.
		if (ctx == TSC_SMART)
		{
			if (iUndecoratedTaskIcon != null)
				setImage(iUndecoratedTaskIcon.getImage());
			updateOutputChannelsForSmartTicket();
		}
		firePropertyChangeEvent(new PropertyChangeEvent(this, PROPNAME_TICKET_SPEC_CONTEXT, oldVal, Integer
				.valueOf(ctx)));
	}

	private void updateOutputChannelsForSmartTicket()
	{
		String[] ids = new String[] { "OK", "Warning", "Error" };
		List<WFE_TOutputChannel> chans = new ArrayList<WFE_TOutputChannel>(ids.length);
		for (int i = 0; i < ids.length; i++)
		{
			String name = ids[i];
			String displayName = Loc.translate("bswfedit.oc." + name);
			// Each id upper-cased must name a WFE_TChannel.Type constant.
			WFE_TChannel.Type type = WFE_TChannel.Type.valueOf(name.toUpperCase());
			WFE_TOutputChannel oc = new WFE_TOutputChannel();
			oc.setID(name);
			oc.setName(displayName);
			oc.setType(type);
			chans.add(oc);
		}
		// n counts the leading OK channels, and Inputs goes right after them. Here that gives OK,
		// Inputs, Warning, Error; Reports then goes at ++n = 2, giving OK, Inputs, Reports,
		// Warning, Error.
		int n = 0;
		for (; n < chans.size() && WFE_TChannel.Type.OK.equals(chans.get(n).getType()); n++)
			;
		chans.add(n, iInputsOutputChannel);

		TGF_TApplication app = TGFS_TActions.GetApplication(iTicket.TaskName());
		if (app != null && app.IsReportGenerator())
		{
			if (iReportsOutputChannel == null)
			{
				iReportsOutputChannel = new WFE_TOutputChannel();
				iReportsOutputChannel.setID("Reports");
				iReportsOutputChannel.setName(Loc.translate("tgf.bswfedit.oc.reports"));
				iReportsOutputChannel.setVisible(iReportsAtOutput);
			}
			chans.add(++n, iReportsOutputChannel);
		}
		else
		{
			// Non-report tasks drop the channel and its flag, so toXML writes no Reports pin.
			iReportsOutputChannel = null;
			iReportsAtOutput = false;
		}
		setOutputChannels(chans);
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

	public void setBrokenReferenceSpec(String s)
	{
		iBrokenReferenceSpec = s;
	}

	public boolean isInputsAtOutput()
	{
		return iInputsAtOutput;
	}

	public boolean isCancelAutomatically()
	{
		return iCancelAutomatically;
	}

	public void setCancelAutomatically(boolean b)
	{
		this.iCancelAutomatically = b;
	}

	public int getCancelTimeout()
	{
		return iCancelTimeout;
	}

	public void setCancelTimeout(int i)
	{
		iCancelTimeout = i;
	}

	public void setInputsAtOutput(boolean b)
	{
		iInputsAtOutput = b;
		iInputsOutputChannel.setVisible(b);
		// After the visibility change, the current channel list is passed through
		// setOutputChannels again.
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

	public void setReportsAtOutput(boolean b)
	{
		iReportsAtOutput = b;
		// Before the Reports channel exists only the flag is stored. It is applied when the
		// channel is created.
		if (iReportsOutputChannel != null)
		{
			iReportsOutputChannel.setVisible(b);
			setOutputChannels(getOutputChannels());
		}
	}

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
		// Always true, because the task name always comes from the held ticket.
		return true;
	}

	public void setTicketSpec(String spec)
	{
		String oldSpec = iTicketSpec;
		iTicketSpec = spec;
		// Formatting happens only in the smart context, so the context must be set before the spec
		// for the formatted text to be filled.
		if (hasSmartTicketSpec())
		{
			try
			{
				SN_TTextFormat format = new SN_TTextFormat(getSmartNameModel());
				iFormattedSmartTicketSpec = format.format(TGFS_TTicket.ShortTicketName(iTicketSpec));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		firePropertyChangeEvent(new PropertyChangeEvent(this, PROPNAME_TICKET_SPEC, oldSpec, spec));
	}

	public String getFormattedSmartTicketSpec()
	{
		return iFormattedSmartTicketSpec;
	}

	/**
	 * Returns null when the task has no application or when loading its icon throws.
	 */
	public ImageIcon getSmallImage()
	{
		BG_TImageIcon ret = null;
		TGF_TApplication app = TGFS_TActions.GetApplication(iTicket.TaskName());
		if (app != null)
		{
			try
			{
				ret = app.GetSmallIcon();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return ret;
	}

	public boolean isRestoringFromXML()
	{
		return iRestoringFromXML;
	}

	public boolean isSWFTExcluded()
	{
		// A null ticket gives false here, while the other isX checks require a ticket.
		if (iTicket == null)
			return false;
		return TGFS_TActions.isSWFTExcluded(iTicket.TaskName());
	}

	public boolean isOutdated()
	{
		TGF_TApplication app = TGFS_TActions.GetApplication(iTicket.TaskName());
		if (app == null)
			return false;
		return app.IsOutdated();
	}

	public boolean isSoonOutdated()
	{
		boolean ret = false;
		TGF_TApplication app = TGFS_TActions.GetApplication(iTicket.TaskName());
		// A soon-outdated state is reported only when the task is not already outdated, matching
		// the alert order in setTicket.
		if (app != null && !app.IsOutdated())
		{
			ret = app.IsSoonOutdated();
		}
		return ret;
	}

	public boolean isClassic()
	{
		TGF_TApplication app = TGFS_TActions.GetApplication(iTicket.TaskName());
		if (app == null)
			return false;
		return app.IsClassic();
	}

	public void setPublicParams(Hashtable<String, Object> iPublicParams)
	{
		// Keeps the caller's map itself, so the caller's later changes show up in toXML.
		this.iPublicParams = iPublicParams;
	}

	public Hashtable<String, Object> getPublicParams()
	{
		return iPublicParams;
	}

	public void addWorkflowParameter(TGFS_TSWFTParameter workflowParameter)
	{
		iWorkflowParameters.remove(workflowParameter);
		iWorkflowParameters.add(workflowParameter);
	}

	public void removeWorkflowParameter(TGFS_TSWFTParameter workflowParameter)
	{
		iWorkflowParameters.remove(workflowParameter);
	}
	
	public Collection<TGFS_TSWFTParameter> getWorkflowParameters()
	{
		// Returns a read-only view of the live set, so it reflects later adds and removes.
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

	public void setJobContext(BG_TJFRef context)
	{
		iJobContext = context;
	}

	public PL_TProxyProvider getProxyProvider()
	{
		return iProxyProvider;
	}

	public void setProxyProvider(PL_TProxyProvider pp)
	{
		iProxyProvider = pp;
	}

	public void setTicketProvider(TGFS_TTicketProvider itp)
	{
		iTicketProvider = itp;
	}

	public TGF_TAbstractOptionsModel getSWFTModel()
	{
		return iSWFTModel;
	}

	public void setSWFTModel(TGF_TAbstractOptionsModel iSWFTModel)
	{
		this.iSWFTModel = iSWFTModel;
	}

	public static AT_TTicket loadTicket(String spec, String defaultJobFolder) throws Exception
	{
		// The spec is tried as given first. Only when that fails, a default folder is given and
		// the spec names a job folder, it is retried with the same task and short name under
		// defaultJobFolder. The ticket is renamed to whichever name loaded.
		AT_TTicket ret = TGFS_TTicket.LoadTicket(spec);
		String name = spec;
		if (ret == null && defaultJobFolder != null)
		{
			String jf = TGFS_TTicket.JobFolderFromTicketName(spec);
			if (jf != null)
			{
				name = TGFS_TTicket.MakeFullTicketName(defaultJobFolder, TGFS_TTicket.TaskNameFromTicketName(spec),
						TGFS_TTicket.ShortTicketName(spec));
				ret = TGFS_TTicket.LoadTicket(name);
			}
		}
		if (ret != null)
			ret.SetName(name);
		return ret;
	}

	private void updateOutputChannels(AT_TTicket before, AT_TTicket after)
	{

		// Each output context definition becomes a channel. Its info map can override the display
		// name and type, and without a map the type comes from the id. If anything throws, the
		// channel keeps type OK and the name reached so far.
		String[] ds = after.GetOutputContextDefinitions();
		List<WFE_TOutputChannel> chans = new ArrayList<WFE_TOutputChannel>(ds.length);
		Map<String, Object> map;
		boolean warningChannelsChanged = warningChannelsChanged(before, after);
		for (int i = 0; i < ds.length; i++)
		{
			String name = ds[i];
			String displayName = Loc.translate("bswfedit.oc." + name);
			WFE_TChannel.Type type = WFE_TChannel.Type.OK;
			try
			{
				map = (Map) after.GetOutputContextDefinitionInfo(name);
				if (map != null)
				{
					if (map.containsKey("Name"))
						displayName = Loc.translate((String) map.get("Name"));
					if (map.containsKey("Type"))
						type = WFE_TChannel.Type.valueOf(((String) map.get("Type")).toUpperCase());
					// Switches to dedicated warning handling only for a WARNING channel, outside a
					// restore, and when the set of warning ids differs from the previous ticket's,
					// so a reload keeps the saved policy.
					if (WFE_TChannel.Type.WARNING.equals(type) && !iRestoringFromXML && warningChannelsChanged)
					{
						setWarningPolicy("dedicatedhandling");
					}
				}
				else
				{
					type = WFE_TChannel.Type.valueOf(name.toUpperCase());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// An "Inputs" definition does not become a channel of its own. Outside a restore it
			// makes the shared Inputs channel visible.
			if ("Inputs".equals(name))
			{
				if (!iRestoringFromXML)
					setInputsAtOutput(true);
			}
			else
			{
				WFE_TOutputChannel oc = new WFE_TOutputChannel();
				oc.setID(name);
				oc.setName(displayName);
				oc.setType(type);
				chans.add(oc);
			}
		}
		// Uses the same ordering as the smart case: OK channels, then Inputs, then Reports when
		// present, then the rest.
		int n = 0;
		for (; n < chans.size() && WFE_TChannel.Type.OK.equals(chans.get(n).getType()); n++)
			;
		chans.add(n, iInputsOutputChannel);

		TGF_TApplication app = TGFS_TActions.GetApplication(after.TaskName());
		if (app != null && app.IsReportGenerator())
		{
			if (iReportsOutputChannel == null)
			{
				iReportsOutputChannel = new WFE_TOutputChannel();
				iReportsOutputChannel.setID("Reports");
				iReportsOutputChannel.setName(Loc.translate("tgf.bswfedit.oc.reports"));
				iReportsOutputChannel.setVisible(iReportsAtOutput);
			}
			chans.add(++n, iReportsOutputChannel);
		}
		else
		{
			iReportsOutputChannel = null;
			iReportsAtOutput = false;
		}
		setOutputChannels(chans);
	}

	private boolean warningChannelsChanged(AT_TTicket before, AT_TTicket after)
	{
		// With no previous ticket, any warning channel counts as a change. Otherwise, for example,
		// {W1} against {W1, W2} differ in size and give true, while equal sizes are checked by
		// containment.
		Collection<String> warningAfter = getWarningChannelIds(after);
		Collection<String> warningBefore;
		if (before == null)
		{
			if (warningAfter.size() > 0)
				return true;
			return false;
		}
		else
			warningBefore = getWarningChannelIds(before);

		if (warningBefore.size() != warningAfter.size())
		{
			return true;
		}
		for (Iterator<String> iter = warningBefore.iterator(); iter.hasNext();)
		{
			if (!warningAfter.contains(iter.next()))
				return true;
		}
		return false;
	}

	private Collection<String> getWarningChannelIds(AT_TTicket aT)
	{
		// Uses the same type rules as updateOutputChannels, so both agree on which channels are
		// warnings.
		String[] ds = aT.GetOutputContextDefinitions();
		ArrayList<String> warningIDs = new ArrayList<String>(ds.length);
		Map<String, Object> map;
		for (int i = 0; i < ds.length; i++)
		{
			String name = ds[i];
			WFE_TChannel.Type type = WFE_TChannel.Type.OK;
			try
			{
				map = (Map) aT.GetOutputContextDefinitionInfo(name);
				if (map != null)
				{
					if (map.containsKey("Type"))
						type = WFE_TChannel.Type.valueOf(((String) map.get("Type")).toUpperCase());
				}
				else
				{
					type = WFE_TChannel.Type.valueOf(name.toUpperCase());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if (WFE_TChannel.Type.WARNING.equals(type))
			{
				warningIDs.add(name);
			}
		}
		return warningIDs;
	}

	private ImageIcon getTaskImageIcon(TGF_TApplication app, AT_TTicket aT)
	{
		ImageIcon tii = null;
		try
		{
			if (app != null)
			{
				tii = app.GetIcon();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// An icon smaller than 40x40 on either side, or a missing one, is replaced by a 40x40
		// white rounded square with a black border, drawn at 4,4 with size 32.
		if (tii == null || tii.getIconWidth() < 40 || tii.getIconHeight() < 40)
		{
			BufferedImage bi = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = bi.createGraphics();
			g2d.setColor(Color.WHITE);
			g2d.fillRoundRect(4, 4, 32, 32, 6, 6);
			g2d.setColor(Color.BLACK);
			g2d.drawRoundRect(4, 4, 32, 32, 6, 6);
			g2d.dispose();
			tii = new ImageIcon(bi);
		}
		// Stored before any overlay so the smart context can show the plain icon.
		iUndecoratedTaskIcon = tii;

		if (TGFS_TTicket.IsChainTicket(aT))
		{
			Image i1 = tii.getImage();
			int w1 = i1.getWidth(null), h1 = i1.getHeight(null);
			BufferedImage bi = new BufferedImage(w1, h1, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = bi.createGraphics();
			g2d.drawImage(i1, 0, 0, null);
			BG_TImageIcon i2 = BG_TImageIcon.LoadImageFor("task_workflow");
			Image img2 = i2.getImage();
			// The badge is drawn in the bottom-right corner. A 48-wide icon with a 16-wide badge
			// puts it at x = 32.
			g2d.drawImage(img2, w1 - img2.getWidth(null), h1 - img2.getHeight(null), null);
			g2d.dispose();
			tii = new ImageIcon(bi);
		}
		// The notification overlay is drawn at the top-left, on top of any chain badge already
		// added.
		if (TGFS_TTicket.hasNotifications(aT))
		{
			Image i1 = tii.getImage();
			int w1 = i1.getWidth(null), h1 = i1.getHeight(null);
			BufferedImage bi = new BufferedImage(w1, h1, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = bi.createGraphics();
			g2d.drawImage(i1, 0, 0, null);
			BG_TImageIcon i2 = BG_TImageIcon.LoadImageFor("notification_task_overlay");
			Image img2 = i2.getImage();
			g2d.drawImage(img2, 0, 0, null);
			g2d.dispose();
			tii = new ImageIcon(bi);
		}
		return tii;
	}

	private AT_TTicket string2Ticket(String asXML) throws Exception
	{
		BG_THumanReadableInputStream his = new BG_THumanReadableInputStream(new StringReader(asXML));
		// A stream holding an object that is not a ticket throws ClassCastException. fromXML
		// catches it and falls back.
		AT_TTicket ret = (AT_TTicket) his.ReadObject();
		return ret;
	}

	private SN_TModel getSmartNameModel() throws Exception
	{
		// Built lazily and only with a proxy provider, otherwise null is returned. If createTName
		// throws, the field stays null and the next call tries again.
		if (iSmartNameModel == null && iProxyProvider != null)
		{
			iSmartNameModel = new SN_TModel(createTName());
		}
		return iSmartNameModel;
	}

	private T_TName createTName() throws Exception
	{
		T_TName ret = new T_TName();
		CFS_TProxy cps = iProxyProvider.GetConfigServerProxy();
		String serverTreeName = cps.GetServerTreeName().toLowerCase();
		T_TSmartNameMonitor smnm = getSmartNameMonitor();
		// Global template names are added first, then user names, both under the lower-cased
		// server tree name. The job parameters of the SWFT model's job follow, so iSWFTModel must
		// be set.
		T_TNameUtilities.addAll(ret, smnm, cps, serverTreeName, "TemplateNames", "global", null);
		T_TNameUtilities.addAll(ret, smnm, cps, serverTreeName, "TemplateNames", "user", null);
		J_TProxy.JP2TName(iProxyProvider.GetJobProxy().GetJobParameters(getSWFTModel().GetJID()), ret);
		return ret;
	}

	private T_TSmartNameMonitor getSmartNameMonitor() throws Exception
	{
		return iProxyProvider.getResource(T_TSmartNameMonitor.class);
	}

	void updateTicketBeforeLaunch() throws Exception
	{
		// Does nothing unless both the proxy provider and the SWFT model are set.
		if (iProxyProvider == null || iSWFTModel == null)
			return;
		TGFS_TMain iMain = new TGFS_TMain(true);
		iMain.SetProxyProvider(iProxyProvider);
		iMain.setSWFTModel(iSWFTModel);
		iMain.SetJobFolder(iJobContext);
		boolean hpt = false;
		// The ticket counts as persisted only when the model says so and the "ticketEdited" client
		// property is not true. A missing property counts as not edited.
		if (iSWFTModel.isPersistedTicket())
		{
			Boolean edited = (Boolean) getClientProperty("ticketEdited");
			if (edited != null)
				hpt = !edited;
			else
				hpt = true;
		}
		TGFS_TViewOptionsModel viewOptionsModel = new TGFS_TViewOptionsModel();
		viewOptionsModel.setPersistedTicket(hpt);
		viewOptionsModel.setReferencedTicket(hasReferencedTicketSpec());
		iMain.setViewOptionsModel(viewOptionsModel);

		TGFS_TTicketOptionsPanel2 panel = new TGFS_TTicketOptionsPanel2(iMain);
		// Only the "swft" task receives the model's inputs along with the ticket.
		if ("swft".equals(iTicket.TaskName()))
		{
			iMain.HandleTicket(iTicket, iTicket.Name(), iSWFTModel.getInputs());
		}
		else
			iMain.HandleTicket(iTicket, iTicket.Name(), null);
		iMain.getOptionsModel().getCurrentFlowOptionsModel().$getLaunchOptions(false);
		// The panel is freed only after the launch options have been read, and the temporary main
		// object after it.
		BG_TFree.BGFree(panel);
		iMain.BGFree();

	}
}
