/*
 * Runs containerclt XML commands against the container server on a given host. Process logs echo
 * children and dispatches cmd children to ProcessCmd, which throws on a missing or unknown name.
 * The only command, addexamplejobcontainer, opens a CW_TProxy and calls CreateDefaultContainer.
 * The connection is always cancelled afterwards.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;

import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AE_TContainerClt {
	private static final Logger sLogger = Logger.getLogger(AE_TContainerClt.class);
	
	private AE_TEnvHandler	iEnvHandler;
 	private String iHost;
 	
	public AE_TContainerClt(AE_TEnvHandler aEnvHandler, String aHost) {
		iEnvHandler = aEnvHandler;
		iHost = aHost;
	 	}
	
	int Process(Element aCmd) throws Exception {
		int lResult = 0;
		Node lNode = aCmd.getFirstChild();
		while (lNode != null) {
			if(lNode.getNodeType() == Node.ELEMENT_NODE) {
				Element lEl = (Element)lNode;
				String lElNam = lEl.getNodeName();
				if("echo".equals(lElNam))
					sLogger.info(AE_TUtl.GetElText(lEl));
				else if("cmd".equals(lElNam))
					lResult = this.ProcessCmd(lEl);
				}//if
			lNode = lNode.getNextSibling();
			}//while
		return lResult;
		}//Process

	private int ProcessCmd(Element aCmd) throws Exception {
		int lResult = 0;
		String lCmdNam = aCmd.getAttribute("nam");
		if(lCmdNam == null || lCmdNam.length() <= 0)
			throw new Exception("Problem in containerclt element: no cmd specified.");
		if("addexamplejobcontainer".equals(lCmdNam))
			lResult = DoAddExampleJobContainer();
		else throw new Exception("Not implemented: " + lCmdNam);
		return lResult;
		}//ProcessCmd

	int DoAddExampleJobContainer() throws Exception {
		int lResult = 0;
		CW_TProxy lProxy = null;

		try {
		 	lProxy = new CW_TProxy(iHost);
		 	Hashtable lResultObj = lProxy.CreateDefaultContainer();
			// Only a Result of 24 is inspected further; any other Result value passes without
			// error. A missing Result entry makes intValue throw NullPointerException.
			if( ((BG_TUInt32)lResultObj.get("Result")).intValue() == 24 )
			{
				BG_TUInt32 lAddInfo = ((BG_TUInt32)lResultObj.get("AddInfo"));
				// Under Result 24, AddInfo 14 or 2 is tolerated, and every other AddInfo value
				// throws.
				if( lAddInfo.intValue() == 14 ||
					lAddInfo.intValue() == 2
					)
				{
					
					//these add-info codes are not treated as a failure
				}
				else
				{
					//in ALL other cases it is an error
					throw new Exception("Failed to create ExampleJobContainer: " + lAddInfo +" (" +  lResultObj.get("AddInfo") + ")");	
				}
			}
		}
		finally {
		 	// The connection is cancelled even when creation throws. If the proxy constructor
		 	// itself fails, lProxy stays null and there is nothing to cancel.
		 	if(lProxy != null)
		 		lProxy.CancelConnection();
			}
		return lResult;
		}//DoAddExampleJobContainer
	}
