package com.ralletor.bg.core.server.elm.ev;

import com.ralletor.bg.core.server.elm.ELM_EException;

/** Exception object that is thrown if someone is using a non-existing queue */
public class EV_EQueNotFoundException extends ELM_EException
{
   /** Class constructor */
   public 
   EV_EQueNotFoundException() {
   }

   /** Class constructor */
   public 
   EV_EQueNotFoundException(String pMessage) {
      // Passes the message to ELM_EException unchanged; the no-argument constructor passes none.
      super(pMessage);
   }

}
