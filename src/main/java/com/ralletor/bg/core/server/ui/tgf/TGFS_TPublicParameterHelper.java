/*
 * Resolves a parameter reference string against one ticket by parsing it into a parameter path,
 * then passing that path, the ticket and the helper factory it was built with to the static lookup
 * in AT_TPublicParameterHelper.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ticket.AT_ISWFTPPHelperFactory;
import com.ralletor.bg.core.server.ticket.AT_TParameterNotFoundException;
import com.ralletor.bg.core.server.ticket.AT_TParameterPath;
import com.ralletor.bg.core.server.ticket.AT_TParameterPathParser;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterHelper;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

class TGFS_TPublicParameterHelper
{
  private AT_TTicket iTicket;

  private AT_ISWFTPPHelperFactory iSWFTFactory;

  TGFS_TPublicParameterHelper(AT_TTicket ticket, AT_ISWFTPPHelperFactory factory)
  {
    iTicket = ticket;
    iSWFTFactory = factory;
  }

  Object getParameterValue(String param) throws AT_TParameterPathParser.ParameterPathSyntaxException, AT_TParameterNotFoundException
  {
    // A new parser is made on every call, so no parse state carries over between references.
    AT_TParameterPathParser parser = new AT_TParameterPathParser();
    // The reference is set before parse() runs, since parse() reads it.
    parser.setParameterRef(param);
    AT_TParameterPath parameterPath = parser.parse();
    return AT_TPublicParameterHelper.getParameterValue(iTicket, parameterPath, iSWFTFactory);
  }

}
