/*
 * Keeps the public parameters of workflow task nodes in step with a TGFS_TPublicParametersModel
 * and its ticket public-parameter tree. registerPublishables turns every option of every node
 * ticket's public parameters, plus the workflow parameters, into publishables and registers them.
 * It remembers them in iPublishables so the next call can unregister them first. The add, update
 * and remove methods edit the tree directly: node parameters go under a top-level group named
 * after the node, their tree option names start with the prefix SWFTResource[<node
 * id>][AT_TTicket], and a group emptied of its last parameter is removed too. Each tree removal
 * ends with a pass that rewrites visibility and enablement predicates through a cleanup converter,
 * and updates pair each option across the old ticket, the new ticket and the tree before merging
 * or recreating tree parameters.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.templatenames.T_TNameUtilities;
import com.ralletor.bg.core.server.templatenames.monitor.T_TSmartNameMonitor;
import com.ralletor.bg.core.server.ticket.AT_ISWFTPPHelperFactory;
import com.ralletor.bg.core.server.ticket.AT_TParameterNotFoundException;
import com.ralletor.bg.core.server.ticket.AT_TParameterPathParser;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterGroup;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterHelper;
import com.ralletor.bg.core.server.ticket.AT_TRestrictedValue;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TPredicateConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.xml.parsers.DocumentBuilder;

class TGFS_TSWFTPublicParamHandler {

	private PL_TProxyProvider iProxyProvider;
	private TGFS_TPublicParameterHelper iPublicParameterHelper;
	/**
	 * Input file infos handed unchanged to every TGFS_TSWFTPublishable this handler creates.
	 */
	private BG_TFileInfo[] iInputs;
	/**
	 * Null until getSimpleUIServiceProvider first creates it.
	 */
	private TGFS_ISimpleUIServiceProvider iSimpleUIServiceProvider;
	/**
	 * Null until getSWFTPPHelperFactory first creates it; only applyParameterValues needs it.
	 */
	private AT_ISWFTPPHelperFactory iSwftPPHelperFactory;
	
	/**
	 * Publishables registered by the last registerPublishables call, kept so the next call can
	 * unregister exactly these before building a new set; no other method changes it.
	 */
	private Vector<TGFS_IPublishable> iPublishables = new Vector<>();
	
	public TGFS_TSWFTPublicParamHandler(PL_TProxyProvider aProxyProvider, TGFS_TPublicParameterHelper aPublicParameterHelper, BG_TFileInfo[] aInputs) {
		iProxyProvider = aProxyProvider;
		iPublicParameterHelper = aPublicParameterHelper;
		iInputs = aInputs;
	}
	
	public void applyParameterValues(AT_TTicket aTicket, Map<String, Object> aParameters) throws AT_TParameterPathParser.ParameterPathSyntaxException, AT_TParameterNotFoundException {
	    // Null or empty maps return early, so the helper factory is not created when there is
	    // nothing to write.
	    if (aParameters == null || aParameters.isEmpty()) {
	        return;
	    }
	    AT_TPublicParameterHelper.putParameterValues(aTicket, aParameters, getSWFTPPHelperFactory());
    }
	
	/**
	 * Replaces the model's registered publishables with a fresh set: one publishable per option of
	 * every node ticket's public parameters, then one per workflow parameter.
	 */
	public void registerPublishables(TGFS_TPublicParametersModel aPublicParametersModel, Set<TGFS_TBSTaskNode> aNodes, Collection<TGFS_TSWFTParameter> aParameters) {
	    //remove any previous publishables
		for (TGFS_IPublishable p : iPublishables) {
			aPublicParametersModel.unregisterPublishable(p);
		}
		iPublishables.clear();
		
		// A null node set returns after the old publishables are unregistered, so the model is
		// left with none and the workflow parameters in aParameters are not registered either.
		if (aNodes == null) {
			return; //nothing to add
		}
		
		// The chain status of the model's own ticket decides whether group names get the default
		// group name appended; each node's own ticket is checked separately below for step-name
		// decoration.
		boolean isChain = TGFS_TTicket.IsChainTicket(aPublicParametersModel.getTicketPublicParametersModel().getTicket());
		
		for (TGFS_TBSTaskNode bsTaskNode : aNodes) {
			if (bsTaskNode == null) {
				continue;
			}
			
			// Nodes whose ticket spec context is 2 get no publishables.
			if (2 == bsTaskNode.getTicketSpecContext()) {
				continue;
			}
			
			AT_TTicket ticket = bsTaskNode.getTicket();
			
			String optionPrefix = getOptionPrefix(bsTaskNode.getID());
			String groupId = bsTaskNode.getID();
			String groupName = bsTaskNode.getName();
			Icon groupIcon = getDefaultGroupIcon(ticket);
			// Example: node name Scan with default group name Main gives the group name Scan@Main.
			if (isChain) {
				groupName += '@'+aPublicParametersModel.getDefaultGroupName();
			}
			
			TGFS_TPublicParametersModelAdapter ticketAdapter = new TGFS_TPublicParametersModelAdapter(aPublicParametersModel,
					optionPrefix, groupName, groupIcon, groupId);
			
			Vector parameterGroups = ticket.PublicParameters();
			if (parameterGroups == null) {
				continue; //nothing to add for this node
			}
			
			boolean isChainTicket = TGFS_TTicket.IsChainTicket(ticket);
			
			for (int iGroup = 0; iGroup < parameterGroups.size(); ++iGroup) {
				AT_TPublicParameterGroup parameterGroup = (AT_TPublicParameterGroup)parameterGroups.elementAt(iGroup);
				if (parameterGroup == null) {
					continue;
				}
				
				for (int iParam = 0; iParam < parameterGroup.getChildren().size(); ++iParam) {
					AT_TPublicParameter parameter = (AT_TPublicParameter)parameterGroup.getChildren().elementAt(iParam);
					if (parameter == null) {
						continue;
					}
					
					Vector optionNames = parameter.getOptionNames();
					if (optionNames == null) {
						continue;
					}
					
					List displayNames = null;
					
					// For a chain ticket each option's display name gets its step label appended,
					// e.g. Width and Resize (2) give Width@Resize (2); a null step label leaves
					// that slot null. The list is built once per parameter and shared by all of
					// its per-option publishables.
					if (isChainTicket) {
						List stepNames = getStepNames(parameter.getOptionNames(), ticket);
						displayNames = new Vector(stepNames.size());
						for (int iStep = 0; iStep < stepNames.size(); ++iStep) {
							if (stepNames.get(iStep) == null) {
								displayNames.add(null);//don't decorate anything
							} else {
								displayNames.add(parameter.getDisplayNames().get(iStep)+"@"+(String)stepNames.get(iStep));
							}
						}
					}
					
					// One publishable per option index, so a parameter with three options yields
					// three publishables, all sharing ticketAdapter.
					for (int iOption = 0; iOption < optionNames.size(); ++iOption) {
						TGFS_TSWFTPublishable pp = new TGFS_TSWFTPublishable(parameter, ticketAdapter, iOption, getSimpleUIServiceProvider(), iPublicParameterHelper, ticket.DeviceName(), iInputs);
						if (isChainTicket) {
							pp.setDisplayNames(displayNames);
						}
						iPublishables.add(pp);
					}
				}
			}
		}
		
		// Workflow parameters come after all node publishables; aParameters must not be null once
		// the node set is non-null.
		for (TGFS_TSWFTParameter swftParameter : aParameters) {
			TGFS_TSWFTParameterPublishable p = new TGFS_TSWFTParameterPublishable(swftParameter, aPublicParametersModel);
			iPublishables.add(p);
		}
		
		// Registration waits until the full list is built, in node order followed by the workflow
		// parameters.
		for (TGFS_IPublishable publishable : iPublishables) {
			aPublicParametersModel.registerPublishable(publishable);
		}

	}

	public void onWorkflowParameterAdded(TGFS_TPublicParametersModel aModel,
			TGFS_TSWFTParameter aParameter) {
		// A non-public workflow parameter builds this publishable and then drops it, so nothing
		// reaches the tree; a public one is inserted under the group named sDefaultGroupID, which
		// is created if missing.
		TGFS_TSWFTParameterPublishable p = new TGFS_TSWFTParameterPublishable(aParameter, aModel);
		
		if (aParameter.isPublic()) {
			//must create the public parameters now
			createSWFTPublicParameter(p, TGFS_TSWFTParameterPublishable.sDefaultGroupID, aModel.getTicketPublicParametersModel());
		}
	}

	public void onWorkflowParameterRemoved(TGFS_TPublicParametersModel aModel,
			TGFS_TSWFTParameter aParameter) {
		boolean removed = false;
		
		// The adapter scoped to the WorkFlowParameters prefix finds the tree parameter by the
		// workflow parameter's name.
		TGFS_TPublicParametersModelAdapter modelAdapter = new TGFS_TPublicParametersModelAdapter(aModel, "WorkFlowParameters");
		
		AT_TPublicParameter publicParameter = modelAdapter.getPublicParameter(aParameter.getName());
		if (publicParameter != null) {
			TGFS_TTicketPublicParametersModel model = aModel.getTicketPublicParametersModel();
			
			Object parent = model.getParent(publicParameter);
			// With no parent there is nothing to detach, removed stays false and no predicate pass
			// follows.
			if (parent != null) {
				model.removeNodeFromParent(publicParameter);
				removed = true;
				//in case we emptied the "Workflow Parameters" group...
				if (model.getChildCount(parent) <= 0) {
					model.removeNodeFromParent(parent);
				}
			}
		}
		
		// The predicate pass over the remaining groups lets the cleanup converter rewrite
		// predicates that referred to the removed parameter.
		if (removed) {
			Vector groups = aModel.getTicketPublicParametersModel().getPublicParameters();
			updatePredicates(groups, TGFS_TPredicateUtilities.getTemplates(groups));
		}
	}
	
	/**
	 * Adds one tree parameter per public parameter of the node's ticket, not one per option as
	 * registerPublishables does, each under the group named after the node; a null node, ticket or
	 * parameter list adds nothing.
	 */
	public void addPublicParametersForNode(TGFS_TPublicParametersModel aPublicParametersModel, TGFS_TBSTaskNode aBSTaskNode) {
		if (aBSTaskNode == null) {
			return; //nothing to add
		}
		
		AT_TTicket ticket = aBSTaskNode.getTicket();
		if (ticket == null) {
			return; //nothing to add
		}
		
		Vector parameterGroups = ticket.PublicParameters();
		if (parameterGroups == null) {
			return; //nothing to add
		}		
		
		String optionPrefix = getOptionPrefix(aBSTaskNode.getID());
		
		// The adapter carries only the option prefix; group name and icon stay null because
		// createSWFTPublicParameter picks the group by node name.
		TGFS_TPublicParametersModelAdapter ticketAdapter = new TGFS_TPublicParametersModelAdapter(aPublicParametersModel, optionPrefix, null, null);
		
		boolean isChainTicket = TGFS_TTicket.IsChainTicket(ticket);
		
		for (int iGroup = 0; iGroup < parameterGroups.size(); ++iGroup) {
			AT_TPublicParameterGroup parameterGroup = (AT_TPublicParameterGroup)parameterGroups.elementAt(iGroup);
			if (parameterGroup == null) {
				continue;
			}

			for (int iParam = 0; iParam < parameterGroup.getChildren().size(); ++iParam) {
				AT_TPublicParameter parameter = (AT_TPublicParameter)parameterGroup.getChildren().elementAt(iParam);
				if (parameter == null) {
					continue;
				}
				
				List displayNames = null;
				
				if (isChainTicket) {
					List stepNames = getStepNames(parameter.getOptionNames(), ticket);
					displayNames = new Vector(stepNames.size());
					for (int iStep = 0; iStep < stepNames.size(); ++iStep) {
						if (stepNames.get(iStep) == null) {
							displayNames.add(null);//don't decorate anything
						} else {
							displayNames.add(parameter.getDisplayNames().get(iStep)+"@"+(String)stepNames.get(iStep));
						}
					}
				}
				
				// Option index -1 is the value the update path uses when it marks every option of
				// a parameter handled, so here each publishable spans its whole parameter.
				TGFS_TSWFTPublishable pp = new TGFS_TSWFTPublishable(parameter, ticketAdapter, -1, getSimpleUIServiceProvider(), iPublicParameterHelper, ticket.DeviceName(), iInputs);
				if (isChainTicket) {
					pp.setDisplayNames(displayNames);
				}
				
				createSWFTPublicParameter(pp, aBSTaskNode.getName(), aPublicParametersModel.getTicketPublicParametersModel());
			}
		}
	}
	
	/**
	 * Reconciles the tree after a node's ticket is replaced. Each option is classified by which of
	 * the old ticket, the new ticket and the tree hold it, and handled once: options not in the
	 * old ticket are recreated from the new one, options dropped from the new ticket or found only
	 * in the tree lose their tree parameter, and options in all three with unequal old and new
	 * parameters are merged. Options in the old ticket but not in the tree get nothing.
	 */
	public void updatePublicParametersForNode(TGFS_TPublicParametersModel aPublicParametersModel, String aNodeId, String aNodeName, AT_TTicket aOldTicket, AT_TTicket aNewTicket) {
		String optionPrefix = getOptionPrefix(aNodeId);
		
		TGFS_TPublicParametersModelAdapter ticketAdapter = new TGFS_TPublicParametersModelAdapter(aPublicParametersModel, optionPrefix, null, null);
		
		Vector publicParameterGroups = aPublicParametersModel.getTicketPublicParametersModel().getPublicParameters();
		
		Map<String, ParameterInfo> paramMap = buildParameterInfo(aOldTicket.PublicParameters(), aNewTicket.PublicParameters(), publicParameterGroups, optionPrefix);
		// Options present in all three sources come first in this list, so merges run before
		// creations and can mark options handled ahead of them.
		List<ParameterInfo> paramList = buildParameterInfoList(paramMap);
		
		boolean removedSWFTParameter = false;
		
		//Optimized handling: join together publicParameter instances representing multiple options (only) if all relevant options'
		//			      changed
		//					    old 	SWFTP
		//			option      none	none        (no action)
		//             	    unmapped	none		new
		//                  none        new			delete
		//					single      single		(new.options all changed)? add options to SWFTP, a new with same options : old+new
		//					multi       none        combine old into one
		//
		Set<String> handledOptions = new HashSet<String>();
		
		for (ParameterInfo paramInfo : paramList) {
			// The option name is recovered by an identity scan of the map, which is linear in the
			// option count for each entry.
			String optionName = getEntry(paramMap, paramInfo).getKey();
			
			if (handledOptions.contains(optionName)) {
				continue;
			}
			
			if (paramInfo.getOldParameter() == null) {
				if (paramInfo.getNewParameter() != null) {
					//add new SWFT parameter from the old SWFT parameter, if available, again from
					//the new ticket's parameter
				    
					//first, destroy the previous version, if any
					if (paramInfo.getSWFTParameter() != null) {
						TGFS_TTicketPublicParametersModel model = aPublicParametersModel.getTicketPublicParametersModel();
						Object parent = model.getParent(paramInfo.getSWFTParameter());
						if (parent != null) {
							model.removeNodeFromParent(paramInfo.getSWFTParameter());
							removedSWFTParameter = true; 
							//in case we emptied the "<node> Parameters" group...
							if (model.getChildCount(parent) <= 0) {
								model.removeNodeFromParent(parent);
							}
						}
					}
				    
					//now, decide whether we need to create a public parameter for just this one option
					//or if it's possible to add more options to this public parameter
					
					boolean optionSetUnchanged = true;
					for (String option : paramInfo.getNewParameter().getOptionNames()) {
						// paramMap has an entry for every new option, because buildParameterInfo
						// visits the new ticket first.
						if (paramMap.get(option).getOldParameter() != null) {
							optionSetUnchanged = false;
							break;
						}
					}
					TGFS_TSWFTPublishable pp;
					if (optionSetUnchanged) {
						//mark all options as handled
						handledOptions.addAll(paramInfo.getNewParameter().getOptionNames());
						
						pp = new TGFS_TSWFTPublishable(paramInfo.getNewParameter(), ticketAdapter, -1, getSimpleUIServiceProvider(), iPublicParameterHelper, aNewTicket.DeviceName(), iInputs);
					} else {
						// The option's index within the new parameter, so the publishable covers
						// just this option.
						pp = new TGFS_TSWFTPublishable(paramInfo.getNewParameter(), ticketAdapter, paramInfo.getNewParameter().getOptionNames().indexOf(optionName), getSimpleUIServiceProvider(), iPublicParameterHelper, aNewTicket.DeviceName(), iInputs);
					}
					
					createSWFTPublicParameter(pp, aNodeName, aPublicParametersModel.getTicketPublicParametersModel());
				} else {
					// The option exists only in the tree, so its tree parameter is removed.
					if (paramInfo.getSWFTParameter() != null) {
						//remove SWFT parameter for the single, old option name
						TGFS_TTicketPublicParametersModel model = aPublicParametersModel.getTicketPublicParametersModel();
						Object parent = model.getParent(paramInfo.getSWFTParameter());
						if (parent != null) {
							model.removeNodeFromParent(paramInfo.getSWFTParameter());
							removedSWFTParameter = true; 
							//in case we emptied the "<node> Parameters" group...
							if (model.getChildCount(parent) <= 0) {
								model.removeNodeFromParent(parent);
							}
						}
					}
				}
			} else {
				// Removing the tree parameter takes away every option it held, not only this one.
				if (paramInfo.getNewParameter() == null && paramInfo.getSWFTParameter() != null) {
					//remove the single option previously in there. 
					TGFS_TTicketPublicParametersModel model = aPublicParametersModel.getTicketPublicParametersModel();
					Object parent = model.getParent(paramInfo.getSWFTParameter());
					if (parent != null) {
						model.removeNodeFromParent(paramInfo.getSWFTParameter());
						removedSWFTParameter = true; 
						//in case we emptied the "<node> Parameters" group...
						if (model.getChildCount(parent) <= 0) {
							model.removeNodeFromParent(parent);
						}
					}
				} else if (paramInfo.getSWFTParameter() != null) {
					// Both tickets have the option; the tree parameter is touched only when the
					// ticket parameter changed according to equals.
					if (!paramInfo.getOldParameter().equals(paramInfo.getNewParameter())) {
						// Boolean.getBoolean reads JVM system properties, so
						// -Dswft.OldUpdatePublicParametersMode=true selects useOldUpdateMethod and
						// wins over the second property; with neither set, useUpdateMethod3 runs.
						if (Boolean.getBoolean("swft.OldUpdatePublicParametersMode")) {
						    useOldUpdateMethod(aPublicParametersModel, aNodeName, aNewTicket, optionPrefix, ticketAdapter, paramMap, handledOptions, paramInfo, optionName);
						} else if (Boolean.getBoolean("swft.OldUpdatePublicParametersMode2")) {
						    useOldUpdateMethod2(aPublicParametersModel, aNodeName, aNewTicket, optionPrefix, ticketAdapter, paramMap, handledOptions, paramInfo, optionName);
						} else {
						    useUpdateMethod3(aPublicParametersModel, aNodeName, aNewTicket, optionPrefix, ticketAdapter, paramMap, handledOptions, paramInfo, optionName);
						}
					}
				}
			}
		}
		
		// Predicates are cleaned once after all entries, and only if at least one tree parameter
		// was removed.
		if (removedSWFTParameter) {
			updatePredicates(publicParameterGroups, TGFS_TPredicateUtilities.getTemplates(publicParameterGroups));
		}
	}

	/**
	 * Removes, for every option of the node's ticket parameters, the tree parameter the prefixed
	 * adapter finds for it, plus any group that this leaves empty.
	 */
	public void removePublicParametersForNode(TGFS_TPublicParametersModel aPublicParametersModel, TGFS_TBSTaskNode aBSTaskNode) {
		if (aBSTaskNode == null) {
			return; //nothing to remove
		}
		
		AT_TTicket ticket = aBSTaskNode.getTicket();
		if (ticket == null) {
			return; //nothing to remove
		}
		
		Vector parameterGroups = ticket.PublicParameters();
		if (parameterGroups == null) {
			return; //nothing to remove
		}
		
		String optionPrefix = getOptionPrefix(aBSTaskNode.getID());
		
		TGFS_TTicketPublicParametersModel publicParametersModel = aPublicParametersModel.getTicketPublicParametersModel();
		TGFS_TPublicParametersModelAdapter ticketAdapter = new TGFS_TPublicParametersModelAdapter(aPublicParametersModel, optionPrefix, null, null);

		boolean removed = false;
		
		for (int iGroup = 0; iGroup < parameterGroups.size(); ++iGroup) {
			AT_TPublicParameterGroup parameterGroup = (AT_TPublicParameterGroup)parameterGroups.elementAt(iGroup);
			if (parameterGroup == null) {
				continue;
			}
			
			for (int iParam = 0; iParam < parameterGroup.getChildren().size(); ++iParam) {
				AT_TPublicParameter parameter = (AT_TPublicParameter)parameterGroup.getChildren().elementAt(iParam);
				if (parameter == null) {
					continue;
				}
				
				Vector optionNames = parameter.getOptionNames();
				if (optionNames == null) {
					continue;
				}

				//search all top level parameter groups' child parameters for options that match the prefix
				for (Object o : optionNames) {
					String optionName = (String)o;
					
					AT_TPublicParameter publicParameter = ticketAdapter.getPublicParameter(optionName);
					if (publicParameter != null) {
						Object parent = publicParametersModel.getParent(publicParameter);
						// Several options can lead to the same tree parameter, so each removal is
						// guarded by the parent check.
						if (parent != null) {
							publicParametersModel.removeNodeFromParent(publicParameter);
							removed = true;
							//in case we emptied the "<node> Parameters" group...
							if (publicParametersModel.getChildCount(parent) <= 0) {
								publicParametersModel.removeNodeFromParent(parent);
							}
						}
					}
				}
			}
		}	
		
		//update any predicates that might reference the removed parameters
		if (removed) {
			Vector groups = aPublicParametersModel.getTicketPublicParametersModel().getPublicParameters();
			updatePredicates(groups, TGFS_TPredicateUtilities.getTemplates(groups));
		}
	}
	
	/**
	 * Renames every top-level group whose name equals aOldName by setting the name on the group
	 * object itself; no tree model call is made.
	 */
	public void renamePublicParameterGroups(TGFS_TPublicParametersModel aPublicParamModel, String aOldName, String aNewName) {
        Vector topGroups = aPublicParamModel.getTicketPublicParametersModel().getPublicParameters();
        for(Object o : topGroups) {
            AT_TPublicParameterGroup topGroup = (AT_TPublicParameterGroup)o;
            if (aOldName.equals(topGroup.getName())) {
                topGroup.setName(aNewName);
            }
        }
	}

    /**
     * Selected by swft.OldUpdatePublicParametersMode2. Builds a parameter from the whole new
     * ticket parameter and merges into the existing tree parameter, through mergeInto, the options
     * that have no tree parameter of their own or already belong to this one.
     */
    private void useOldUpdateMethod2(TGFS_TPublicParametersModel aPublicParametersModel, String aNodeName, AT_TTicket aNewTicket,
                String optionPrefix, TGFS_TPublicParametersModelAdapter ticketAdapter, Map<String, ParameterInfo> paramMap,
                Set<String> handledOptions, ParameterInfo paramInfo, String optionName) {
        AT_TPublicParameter firstNewParameter =
                      new TGFS_TSWFTPublishable(paramInfo.getNewParameter(), ticketAdapter, -1, getSimpleUIServiceProvider(), iPublicParameterHelper, aNewTicket.DeviceName(), iInputs)
                        .createPublicParameter();
        
        try {
            List newHandledOptions = new ArrayList();
        
            //add new options to existing publicParameter instance
            //i.e. set only the missing options (for the given prefix) of the existing
            //publicParameter instance from the first new publicParameter, or merge the possibly differing
            //option lists
            for (int iOption = 0; iOption < paramInfo.getNewParameter().getOptionNames().size(); ++iOption) {
                String newOptionName = paramInfo.getNewParameter().getOptionNames().get(iOption);
                // Options owned by a different tree parameter are left to that parameter's own
                // entry.
                ParameterInfo paramInfo2 = paramMap.get(newOptionName);
                if (paramInfo2.getSWFTParameter() == null || paramInfo2.getSWFTParameter() == paramInfo.getSWFTParameter()) {
                    // The name at the same index in the built parameter is the form mergeInto
                    // compares against the existing tree parameter's option names.
                    newHandledOptions.add(firstNewParameter.getOptionNames().get(iOption));
                    handledOptions.add(newOptionName);
                }
            }
            mergeInto(paramInfo.getSWFTParameter(), firstNewParameter, newHandledOptions);
        } catch (Exception e) {
            // A failure is printed and swallowed; options already added to handledOptions stay
            // handled and the tree parameter may hold only part of the merge.
            e.printStackTrace();
        }
    }

    /**
     * Default strategy. It selects options like useOldUpdateMethod2 but also builds the old ticket
     * parameter, so mergeInto2 can tell whether the tree parameter's restricted values and user
     * display name still match the old ticket before overwriting them.
     */
    private void useUpdateMethod3(TGFS_TPublicParametersModel aPublicParametersModel, String aNodeName, AT_TTicket aNewTicket,
                String optionPrefix, TGFS_TPublicParametersModelAdapter ticketAdapter, Map<String, ParameterInfo> paramMap,
                Set<String> handledOptions, ParameterInfo paramInfo, String optionName) {
        AT_TPublicParameter firstOldParameter =
                      new TGFS_TSWFTPublishable(paramInfo.getOldParameter(), ticketAdapter, -1, getSimpleUIServiceProvider(), iPublicParameterHelper, aNewTicket.DeviceName(), iInputs)
                        .createPublicParameter();
        AT_TPublicParameter firstNewParameter =
            new TGFS_TSWFTPublishable(paramInfo.getNewParameter(), ticketAdapter, -1, getSimpleUIServiceProvider(), iPublicParameterHelper, aNewTicket.DeviceName(), iInputs)
              .createPublicParameter();
            
        try {
            //add new options to existing publicParameter instance
            //i.e. merge the possibly differing option lists
            List newHandledOptions = new ArrayList();
            for (int iOption = 0; iOption < paramInfo.getNewParameter().getOptionNames().size(); ++iOption) {
                String newOptionName = paramInfo.getNewParameter().getOptionNames().get(iOption);
                ParameterInfo paramInfo2 = paramMap.get(newOptionName);
                if (paramInfo2.getSWFTParameter() == null || paramInfo2.getSWFTParameter() == paramInfo.getSWFTParameter()) {
                    newHandledOptions.add(firstNewParameter.getOptionNames().get(iOption));
                    handledOptions.add(newOptionName);
                }
            }
            mergeInto2(paramInfo.getSWFTParameter(), firstNewParameter, firstOldParameter, newHandledOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }           
    }

    /**
     * Selected by swft.OldUpdatePublicParametersMode. Decides whether the whole new parameter may
     * stand in for the tree parameter, then either assigns a freshly built parameter onto the
     * existing tree parameter or inserts a new one under the node group.
     */
    private void useOldUpdateMethod(TGFS_TPublicParametersModel aPublicParametersModel, String aNodeName, AT_TTicket aNewTicket,
                String optionPrefix, TGFS_TPublicParametersModelAdapter ticketAdapter, Map<String, ParameterInfo> paramMap,
                Set<String> handledOptions, ParameterInfo paramInfo, String optionName) {
        //if we have a Multiselect SWFTParameter before, having some of its
        //shared options changed, and the current option set is a subset of the new options 
        //then we can merge that with the new SWFTParameter
        
        List newOptions = paramInfo.getNewParameter().getOptionNames();
        List oldOptions = paramInfo.getOldParameter().getOptionNames();
        
    	boolean mergeOptions = false;
    	// Merging needs the new options to include all old ones, each added option to be absent
    	// from the old ticket, and every tree option to remain in the new parameter. Example: old
    	// A,B and new A,B,C with tree options prefix/A and prefix/B merge; an old parameter for C
    	// or a tree option prefix/D prevents it.
    	if (newOptions.containsAll(oldOptions)) {
    		mergeOptions = true;
    		for (Object next : newOptions) {
    			String nextOption = (String)next;
    			if (oldOptions.contains(nextOption)) {
    				continue;
    			} else if (paramMap.get(nextOption).getOldParameter() != null) {
    				//not intended to be merged
    				mergeOptions = false;
    				break;
    			}
    		}
    		//don't merge if any old parameters' option is not also in the current parameter
    		//as it would need to be removed otherwise
    		if (mergeOptions) {
        		for (Object next : paramInfo.getSWFTParameter().getOptionNames()) {
        			String nextOption = (String)next;
        			// Tree option names are the prefix, one separator and the bare name; substring
        			// of prefix length plus 1 strips both, e.g. SWFTResource[7][AT_TTicket]/Width
        			// becomes Width.
        			if (paramInfo.getNewParameter().getOptionNames().contains(nextOption.substring(optionPrefix.length()+1))) {
        			} else {
	    				mergeOptions = false;
	    				break;
	    			}
        		}
    		}
    	}
        
        if (mergeOptions) {
        	handledOptions.addAll(paramInfo.getNewParameter().getOptionNames());
        }
        
        // -1 builds the whole new parameter when merging; otherwise only this option's index is
        // used.
        TGFS_TSWFTPublishable pp = new TGFS_TSWFTPublishable(paramInfo.getNewParameter(), ticketAdapter, mergeOptions ? -1 : paramInfo.getNewParameter().getOptionNames().indexOf(optionName), getSimpleUIServiceProvider(), iPublicParameterHelper, aNewTicket.DeviceName(), iInputs);
        
        // When the tree parameter holds this option it is overwritten in place by assign;
        // otherwise a new tree parameter is appended to the node group and the existing one stays.
        if (paramInfo.getSWFTParameter().getOptionNames().contains(optionPrefix+'/'+optionName)) {
            AT_TPublicParameter publicParameter = pp.createPublicParameter();
            
            paramInfo.getSWFTParameter().assign(publicParameter);
        } else {
            createSWFTPublicParameter(pp, aNodeName, aPublicParametersModel.getTicketPublicParametersModel());
        }
    }
	
	/**
	 * Returns one option's value for one restricted value. With restricted values,
	 * aRestrictedValueIndex is used when in range, else the entry at the parameter's default
	 * index, and that entry's value at aValueIndex is returned; e.g. two restricted values and
	 * index 3 fall back to getDefault(). Without restricted values the helper's current value for
	 * the option name is returned.
	 */
	private Object getParameterValue(AT_TPublicParameter aOldParameter, String aOptionName, int aRestrictedValueIndex, int aValueIndex) throws AT_TParameterPathParser.ParameterPathSyntaxException, AT_TParameterNotFoundException {
		Object publicParameterValue = null;
		
		//first check if the parameter's default value is restricted. If so, use the corresponding restricted value
		//corresponding to the parameter INDEX.
		//If the parameter's default value is not restricted, get the value from the reference swift resource.
		
		List restrictedValues = aOldParameter.getRestrictedValues();
		
		if (restrictedValues.size() > 0) {
			AT_TRestrictedValue restrictedValue;
			int maxIndex = restrictedValues.size();
			if (aRestrictedValueIndex < maxIndex) {
				restrictedValue = (AT_TRestrictedValue)restrictedValues.get(aRestrictedValueIndex);
			} else {
				restrictedValue = (AT_TRestrictedValue)restrictedValues.get(aOldParameter.getDefault());
			}
			publicParameterValue = restrictedValue.getValues().get(aValueIndex);
		} else {
			publicParameterValue = iPublicParameterHelper.getParameterValue(aOptionName);
		}
		
		return publicParameterValue;
	}
	
	/**
	 * Patches aExistingParameter from aNewParameter, only for options in aHandledOptionSet,
	 * keeping its option names, display names, type infos and each restricted value's values list
	 * parallel by index.
	 */
	private void mergeInto(AT_TPublicParameter aExistingParameter, AT_TPublicParameter aNewParameter, List<String> aHandledOptionSet) throws AT_TParameterPathParser.ParameterPathSyntaxException, AT_TParameterNotFoundException {
		//copy the visibility predicates. Because we know these parameters are not mapped to any other parameter than previously
		aExistingParameter.setVisibleIfPredicate(aNewParameter.getVisibleIfPredicate());
		//copy the enabled state predicates. Because we know these parameters are not mapped to any other parameter than previously
		aExistingParameter.setEnabledIfPredicate(aNewParameter.getEnabledIfPredicate());
		
		for (int iOption = 0; iOption < aNewParameter.getOptionNames().size(); ++iOption) {
			String optionName = aNewParameter.getOptionNames().elementAt(iOption);
			
			if (!aHandledOptionSet.contains(optionName)) {
				continue;
			}
			
			int index = aExistingParameter.getOptionNames().indexOf(optionName);
			
			// A missing option is appended to every parallel list, and each restricted value gains
			// one value from getParameterValue, so N options become N+1 values per restricted
			// value.
			if (index < 0) {
				aExistingParameter.getOptionNames().add(optionName);
				aExistingParameter.getDisplayNames().add(aNewParameter.getDisplayNames().get(iOption));
				Vector restrictedValues = aExistingParameter.getRestrictedValues();
				if (restrictedValues != null && !restrictedValues.isEmpty()) {
					for (int iRestrictedValue = 0; iRestrictedValue < restrictedValues.size(); ++iRestrictedValue) {
						AT_TRestrictedValue restrictedValue = (AT_TRestrictedValue)restrictedValues.get(iRestrictedValue);
						restrictedValue.getValues().add(getParameterValue(aNewParameter, optionName, iRestrictedValue, iOption));
					}
				}
				
				aExistingParameter.getTypeInfos().add(aNewParameter.getTypeInfos().get(iOption));
				continue;
			}
			
			// A known option's display name is replaced at its existing index, which can differ
			// from iOption in the new parameter.
			aExistingParameter.getDisplayNames().set(index, aNewParameter.getDisplayNames().get(iOption));
			
			Vector newRestrictedValues = aNewParameter.getRestrictedValues();
			Vector restrictedValues = aExistingParameter.getRestrictedValues();
			int maxIndex = restrictedValues == null ? 0 : restrictedValues.size();
			int maxNewIndex = newRestrictedValues == null ? 0 : newRestrictedValues.size();
			// Restricted value counts are reconciled first. If the new parameter has none, the
			// existing ones are cleared only when a single option remains; otherwise the counts
			// stay unequal and nothing is patched. If it has some, setSize truncates or pads with
			// nulls: 3 existing and 2 new truncate to 2, while 0 existing and 3 new give three
			// nulls filled in below.
			if (maxIndex != maxNewIndex) {
				if (maxNewIndex == 0) {
					if (aExistingParameter.getOptionNames().size() == 1) {
						//option count changed from multiple to one, no need for restricted values now
						restrictedValues = new Vector();
						aExistingParameter.setRestrictedValues(restrictedValues);
						maxIndex = 0;
					}
				} else {
					if (restrictedValues == null) {
						restrictedValues = new Vector();
						aExistingParameter.setRestrictedValues(restrictedValues);
					}
					restrictedValues.setSize(maxNewIndex);
					maxIndex = maxNewIndex;
				}
			}
			if (maxIndex == maxNewIndex) {
				aExistingParameter.setDefault(aNewParameter.getDefault());
				if (restrictedValues != null) {
					for (int iRestrictedValue = 0; iRestrictedValue < restrictedValues.size(); ++iRestrictedValue) {
						AT_TRestrictedValue newRestrictedValue = (AT_TRestrictedValue)newRestrictedValues.elementAt(iRestrictedValue);
						AT_TRestrictedValue restrictedValue = (AT_TRestrictedValue)restrictedValues.elementAt(iRestrictedValue);
						// A padded null entry is built from scratch with the helper's value for
						// every existing option, before this option's slot is overwritten from the
						// new parameter.
						if (restrictedValue == null) {
							restrictedValue = new AT_TRestrictedValue();
							restrictedValues.set(iRestrictedValue, restrictedValue);
							Vector values = new Vector();
							values.setSize(aExistingParameter.getOptionNames().size());
							restrictedValue.setValues(values);
							restrictedValue.setName(newRestrictedValue.getName());
							for (int i = 0; i < values.size(); ++i) {
								//set all the default values of all options of the parameter
								values.set(i, iPublicParameterHelper.getParameterValue(aExistingParameter.getOptionNames().get(i)));
							}
						}
						// The new value is read at iOption, its index in the new parameter, and
						// written at index, its position in the existing parameter.
						restrictedValue.getValues().set(index, newRestrictedValue.getValues().get(iOption));
						restrictedValue.setName(newRestrictedValue.getName());
					}
				}
			} else {
				//intentionally empty: there are too many or too few restricted values to patch the parameter now
			}
			aExistingParameter.getTypeInfos().set(index, aNewParameter.getTypeInfos().get(iOption));
			
			//finally, if we have a multi-select widget and only one option again 
			//restore the user display name
			if (aExistingParameter.getOptionNames().size() == 1) {
				aExistingParameter.setUserDisplayName(aNewParameter.getUserDisplayName());
			}
		}
	}
	
	/**
	 * Handles options the existing parameter lacks as mergeInto does. For options it already has,
	 * the new display names, restricted values and default are taken over wholesale, but only
	 * while the existing restricted values equal the old ticket's, so values changed in the tree
	 * since then are kept.
	 */
	private void mergeInto2(AT_TPublicParameter aExistingParameter, AT_TPublicParameter aNewParameter, AT_TPublicParameter aOldParameter, List<String> aHandledOptionSet) throws AT_TParameterPathParser.ParameterPathSyntaxException, AT_TParameterNotFoundException {
	    //copy the visibility predicates. Because we know these parameters are not mapped to any other parameter than previously
	    aExistingParameter.setVisibleIfPredicate(aNewParameter.getVisibleIfPredicate());
	    //copy the enabled state predicates. Because we know these parameters are not mapped to any other parameter than previously
	    aExistingParameter.setEnabledIfPredicate(aNewParameter.getEnabledIfPredicate());
	    
	    for (int iOption = 0; iOption < aNewParameter.getOptionNames().size(); ++iOption) {
	        String optionName = aNewParameter.getOptionNames().elementAt(iOption);
	        
	        if (!aHandledOptionSet.contains(optionName)) {
	            continue;
	        }
	        
	        int index = aExistingParameter.getOptionNames().indexOf(optionName);
	        
	        if (index < 0) {
	            aExistingParameter.getOptionNames().add(optionName);
	            aExistingParameter.getDisplayNames().add(aNewParameter.getDisplayNames().get(iOption));
	            List restrictedValues = aExistingParameter.getRestrictedValues();
	            if (restrictedValues != null && !restrictedValues.isEmpty()) {
	                for (int iRestrictedValue = 0; iRestrictedValue < restrictedValues.size(); ++iRestrictedValue) {
	                    AT_TRestrictedValue restrictedValue = (AT_TRestrictedValue)restrictedValues.get(iRestrictedValue);
	                    restrictedValue.getValues().add(getParameterValue(aNewParameter, optionName, iRestrictedValue, iOption));
	                }
	            }
	            
	            aExistingParameter.getTypeInfos().add(aNewParameter.getTypeInfos().get(iOption));
	            continue;
	        }
	        
	        //when the existing restricted values are the same as in the old parameter, take over the new parameter's values
	        if (Objects.equals(aExistingParameter.getRestrictedValues(), aOldParameter.getRestrictedValues())) {
	            aExistingParameter.setDisplayNames(aNewParameter.getDisplayNames());
	            aExistingParameter.setRestrictedValues(aNewParameter.getRestrictedValues());
	            aExistingParameter.setDefault(aNewParameter.getDefault());
	        }
	        
	        aExistingParameter.getTypeInfos().set(index, aNewParameter.getTypeInfos().get(iOption));
	        
	        //finally, if we have a multi-select widget check if we can
	        //restore the user display name
	        if (aExistingParameter.getOptionNames().size() == 1 && Objects.equals(aExistingParameter.getUserDisplayName(), aOldParameter.getUserDisplayName())) {
	            aExistingParameter.setUserDisplayName(aNewParameter.getUserDisplayName());
	        }
	    }
	}
	
	/**
	 * Created once per handler on first use; synchronized so two concurrent first calls still
	 * leave one instance.
	 */
	private synchronized TGFS_ISimpleUIServiceProvider getSimpleUIServiceProvider() {
		if (iSimpleUIServiceProvider == null) {
			iSimpleUIServiceProvider = new SimpleUIServiceProvider(iProxyProvider);
		}
		return iSimpleUIServiceProvider;
	}
	
	/**
	 * Same lazy, synchronized creation as the service provider.
	 */
	private synchronized AT_ISWFTPPHelperFactory getSWFTPPHelperFactory() {
		if (iSwftPPHelperFactory == null) {
			iSwftPPHelperFactory  = new TGFS_TSWFTHelperFactory(iProxyProvider);
		}
		return iSwftPPHelperFactory;
	}
	
    /**
     * Builds one ParameterInfo per option name. The LinkedHashMap keeps first-insertion order:
     * new-ticket options, then options only in the old ticket, then options only in the tree. A
     * parameter with several options is stored in each of their entries, and if two parameters
     * share an option the last one visited wins.
     */
    private static Map<String, ParameterInfo> buildParameterInfo(
            Vector<AT_TPublicParameterGroup> aOldPublicParameters,
            Vector<AT_TPublicParameterGroup> aNewPublicParameters,
            Vector<AT_TPublicParameterGroup> aSWFTPublicParameters,
            String aOptionPrefix) {
        
        final Map<String, ParameterInfo> retval = new LinkedHashMap<String, ParameterInfo>();
        
        // trim skips the prefix and the one separator character that follows it in tree option
        // names.
        final int trim = 1 + aOptionPrefix.length();
        final String prefix = aOptionPrefix;
        
        iteratePublicParameterOptions(aNewPublicParameters, new OptionVisitor() {
            @Override
            public void visitOption(String aOptionName, AT_TPublicParameter aParameter) {
                ParameterInfo info = retval.get(aOptionName);
                if (info == null) {
                    info = new ParameterInfo();
                    retval.put(aOptionName, info);
                }
                info.setNewParameter(aParameter);
            }
        });

        iteratePublicParameterOptions(aOldPublicParameters, new OptionVisitor() {
            @Override
            public void visitOption(String aOptionName, AT_TPublicParameter aParameter) {
                ParameterInfo info = retval.get(aOptionName);
                if (info == null) {
                    info = new ParameterInfo();
                    retval.put(aOptionName, info);
                }
                info.setOldParameter(aParameter);
            }
        });
        
        // Only tree options under this node's prefix count; the closing bracket after the node id
        // keeps node 1 from matching the options of node 12.
        iteratePublicParameterOptions(aSWFTPublicParameters, new OptionVisitor() {
            @Override
            public void visitOption(String aOptionName, AT_TPublicParameter aParameter) {
                String fullName = aOptionName;
                if (fullName.startsWith(prefix)) {
                    String shortName = fullName.substring(trim);
                    ParameterInfo info = retval.get(shortName);
                    if (info == null) {
                        info = new ParameterInfo();
                        retval.put(shortName, info);
                    }
                    info.setSWFTParameter(aParameter);
                }
            }
        });
        
        return retval;
    }

	
    /**
     * Entries present in old, new and tree are pushed to the front with addFirst, so they end up
     * in reverse map order ahead of the rest, which keep map order; e.g. A (all three), B (new
     * only), C (all three) give C, A, B.
     */
    private static List<ParameterInfo> buildParameterInfoList(
                    Map<String, ParameterInfo> aParameterMap)
    {
        LinkedList<ParameterInfo> retval = new LinkedList<ParameterInfo>();
        
        for (Map.Entry<String, ParameterInfo> entry : aParameterMap.entrySet()) {
            ParameterInfo paramInfo = entry.getValue();
            if (paramInfo.getOldParameter() != null && paramInfo.getNewParameter() != null && paramInfo.getSWFTParameter() != null) {
                retval.addFirst(paramInfo);
            } else {
                retval.add(paramInfo);
            }
        }
        
        return retval;
    }
	
	/**
	 * Appends a parameter built by createPublicParameter at the end of the first top-level group
	 * named aNodeName, first creating and appending that group when none exists.
	 */
	private static void createSWFTPublicParameter(TGFS_IPublishable aSWFTParameter, String aNodeName, TGFS_TTicketPublicParametersModel aPublicParametersModel) {
		AT_TPublicParameterGroup topGroup = aPublicParametersModel.getRoot();
		
		int index = -1;
		// The index < 0 condition ends the scan at the first match, so among groups with the same
		// name the earliest is used.
		for (int i = 0; index < 0 && i < aPublicParametersModel.getChildCount(topGroup); ++i) {
			AT_TPublicParameterGroup child = (AT_TPublicParameterGroup)aPublicParametersModel.getChild(topGroup, i);
			if (child.getName().equals(aNodeName)) {
				index = i;
			}
		}
		
		Object parentGroup;
		if (index < 0) {
			parentGroup = new AT_TPublicParameterGroup(aNodeName);
			aPublicParametersModel.insertNodeInto(parentGroup, topGroup, aPublicParametersModel.getChildCount(topGroup));
		} else {
			parentGroup = aPublicParametersModel.getChild(topGroup, index);
		}
		
		aPublicParametersModel.insertNodeInto(aSWFTParameter.createPublicParameter(), parentGroup, aPublicParametersModel.getChildCount(parentGroup));
	}
	
	/**
	 * Calls the visitor once per option name of each parameter in each group, skipping null
	 * groups, child lists, parameters and option lists; a null group vector visits nothing.
	 */
	private static void iteratePublicParameterOptions(Vector<AT_TPublicParameterGroup> aGroups, OptionVisitor aVisitor) {
		if (aGroups == null) {
			return;
		}
		
		for (AT_TPublicParameterGroup group : aGroups) {
			if (group == null) {
				continue;
			}
			Vector parameters = group.getChildren();
			
			if (parameters == null) {
				continue;
			}
			
			for (AT_TPublicParameter parameter : (Vector<AT_TPublicParameter>)parameters) {
				if (parameter == null) {
					continue;
				}
				
				Vector optionNames = parameter.getOptionNames();
				
				if (optionNames == null) {
					continue;
				}
				
				for (String optionName : (Vector<String>)optionNames) {
					aVisitor.visitOption(optionName, parameter);
				}
			}
		}
	}

	
	/**
	 * Finds a value's entry by reference comparison; returns null if the value is not in the map.
	 */
	private static Map.Entry<String, ParameterInfo> getEntry(Map<String, ParameterInfo> aMap, ParameterInfo aValue) {
		for (Map.Entry<String, ParameterInfo> entry : aMap.entrySet()) {
			if (entry.getValue() == aValue) {
				return entry;
			}
		}
		
		return null;
	}
	
    /**
     * Returns one entry per option name: a translated step label with an occurrence number when
     * the step's task appears more than once in the chain, else null.
     */
    private static List<String> getStepNames(List<String> aOptionNames, AT_TTicket ticket) {
        List stepNames = new ArrayList(aOptionNames.size());
        Pattern p = Pattern.compile("^TicketChain\\[(\\d+)\\]/(.+)");
        List chains = TGFS_TTicket.ParseChainTicket(ticket);  

        for (String optionName : aOptionNames) {
            int stepId = 0;//defaults: no ticket, match on first ticket if there wouldn't be any
            Matcher m = p.matcher(optionName);
            // An option named TicketChain[n]/... reads chain entry n+1 and any other option reads
            // entry 0; e.g. TicketChain[2]/Width reads entry 3.
            if (m.matches()) {
                stepId = 1+Integer.parseInt(m.group(1));
            }

            String taskName = (String)chains.get(stepId);
            String realName = TGFS_TTicketStepModel.RealTaskName(taskName);

            // A positive occurrence number already marks a repeated task, so it is bumped above 1;
            // otherwise the chain entries with the same real task name are counted.
            int occur = TGFS_TTicketStepModel.OccurTaskName(taskName);
            if (occur > 0) {
                ++occur;
            } else {
                occur = 0;
                for (Object o : chains) {
                    String stepName = (String)o;
                    if (realName.equals(TGFS_TTicketStepModel.RealTaskName(stepName))) {
                        ++occur;
                    }
                }
            }

            // The label shows OccurTaskName plus 1, so a repeated task at occurrence 0 is labelled
            // (1) and one at occurrence 1 is labelled (2).
            if (occur > 1) {
                stepNames.add(TGFS_TTicket.translateTaskName(realName)+" ("+(1+TGFS_TTicketStepModel.OccurTaskName(taskName))+")");
            } else {
                stepNames.add(null);
            }
        }
        
        return stepNames;
    }
    
    /**
     * Example: node id 7 gives SWFTResource[7][AT_TTicket], the start of every tree option name
     * belonging to that node.
     */
    private static String getOptionPrefix(String aNodeID) {
        return "SWFTResource["+aNodeID+"][AT_TTicket]";
    }
    
    /**
     * Null when no application matches the ticket's task name or its icon lookup throws; the
     * exception is only printed.
     */
    private static Icon getDefaultGroupIcon(AT_TTicket aTicket) {
        TGF_TApplication app = TGFS_TActions.GetApplication(aTicket.TaskName());
        
        BG_TImageIcon groupIcon = null; 
        try {
            groupIcon = app == null ? null : app.GetSmallIcon();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupIcon;
    }

    /**
     * Rewrites the visibility and enablement predicates of every parameter directly under each
     * given group, converting their BG_IRule parts with a cleanup converter built from the
     * templates. A setter is called only when the converter returns a different instance, so
     * unchanged predicates stay untouched.
     */
    private static void updatePredicates(List<AT_TPublicParameterGroup> aPublicParameterGroups, BG_TTemplate[] templates) {
        BG_TPredicateConverter converter = new BG_TPredicateConverter();
        TGFS_TCleanupPredicateConverter ppconverter = new TGFS_TCleanupPredicateConverter(templates);
        
        converter.setConverter(BG_IRule.class, ppconverter);

        for (Iterator i = aPublicParameterGroups.iterator(); i.hasNext(); ) {
            for (AT_TPublicParameter p : (Vector<AT_TPublicParameter>)((AT_TPublicParameterGroup)i.next()).getChildren()) {
                BG_IPredicate predicate = p.getVisibleIfPredicate();
                
                if (predicate != null) {
                    BG_IPredicate newPredicate = converter.convert(predicate);
                    
                    if (newPredicate != predicate) {
                        //NB: a predicate changed, we'll need to update it in the parameter
                        p.setVisibleIfPredicate(newPredicate);
                    }
                }
                
                predicate = p.getEnabledIfPredicate();
                
                if (predicate != null) {
                    BG_IPredicate newPredicate = converter.convert(predicate);
                    
                    if (newPredicate != predicate) {
                        //NB: a predicate changed, we'll need to update it in the parameter
                        p.setEnabledIfPredicate(newPredicate);
                    }
                }
            }
        }        
    }

    
    /**
     * The old-ticket, new-ticket and tree parameters for one option name; any of the three may be
     * null.
     */
    private static class ParameterInfo {
        private AT_TPublicParameter iOldParameter;
        private AT_TPublicParameter iNewParameter;
        private AT_TPublicParameter iSwftParameter;
        
        private AT_TPublicParameter getOldParameter() {
            return iOldParameter;
        }
        
        private void setOldParameter(AT_TPublicParameter aParameter) {
            iOldParameter = aParameter;
        }
        
        private AT_TPublicParameter getNewParameter() {
            return iNewParameter;
        }
        
        private void setNewParameter(AT_TPublicParameter aParameter) {
            iNewParameter = aParameter;
        }
        
        private AT_TPublicParameter getSWFTParameter() {
            return iSwftParameter;
        }
        
        private void setSWFTParameter(AT_TPublicParameter aSWFTParameter) {
            iSwftParameter = aSWFTParameter;
        }
    }
    
    /**
     * Service provider handed to each publishable; template names are loaded on first request.
     */
    private static class SimpleUIServiceProvider implements TGFS_ISimpleUIServiceProvider {

        private PL_TProxyProvider iProxyProvider;
        private T_TName iTemplateNames;
        
        private SimpleUIServiceProvider(PL_TProxyProvider aProxyProvider) {
            iProxyProvider = aProxyProvider;
        }
        
        /**
         * Template names are built once from the smart name monitor, the config server proxy and
         * its lowercased server tree name, but localization files are added to Loc on every call.
         */
        public synchronized T_TName getTemplateNames() throws Exception {
            if (iTemplateNames == null) {
                T_TSmartNameMonitor sM = getSmartNameMonitor();
                CFS_TProxy proxy = iProxyProvider.GetConfigServerProxy();
                String serverTree = proxy.GetServerTreeName().toLowerCase();
                
                //initialize template names
                T_TName tn = new T_TName();
                T_TNameUtilities.addAll(tn, sM, proxy, serverTree, null,
                    null, null);
                iTemplateNames = tn;
                
            }
            
            String[] localizationFiles = iTemplateNames.GetLocalizationFiles();
            for (String localizationFile : localizationFiles)
            {
                Loc.addDatabase(localizationFile);
            }

            return iTemplateNames;
        }
        
        public PL_TProxyProvider getProxyProvider() {
            return iProxyProvider;
        }

        public ThreadLocal<DocumentBuilder> getDocumentBuilder() {
            return null;
        }

        private T_TSmartNameMonitor getSmartNameMonitor() throws Exception {
            return iProxyProvider.getResource(T_TSmartNameMonitor.class);
        }

    }
    
    /**
     * Callback for iteratePublicParameterOptions, receiving each option name together with the
     * parameter that owns it.
     */
    private interface OptionVisitor {
        void visitOption(String aOption, AT_TPublicParameter aParameterInfo);
    }
}
