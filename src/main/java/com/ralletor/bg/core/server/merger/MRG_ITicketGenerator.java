package com.ralletor.bg.core.server.merger;

import com.ralletor.bg.core.server.ticket.AT_TTicket;

public interface MRG_ITicketGenerator
{
   /**
    * Keys accepted by Info, one for each part of a generated ticket.
    */
   static public final String sMasters= "Masters";
   static public final String sOrder= "Order";
   static public final String sJobs= "Jobs";
   static public final String sOptions= "Options";	
   static public final String sInfo= "Info";  

   /**
    * Only read-only lookups are available through pDb here.
    */
   public AT_TTicket MakeTicket(MRG_TRipRequest pPool,
                                MRG_IMergeDB pDb);

   /**
    * Provide additional information for each key that is part
    * of the list above.
    * eg. info for sJobs will the mapping between a simple
    *     identification and a filespec.
    */
   public String [] Info (AT_TTicket pRipTicket,
                          String pKey);
}
