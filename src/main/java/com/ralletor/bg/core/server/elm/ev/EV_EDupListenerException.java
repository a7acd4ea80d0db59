package com.ralletor.bg.core.server.elm.ev;

import com.ralletor.bg.core.server.elm.ELM_EException;

/**
 *  Exception object that is thrown if someone is trying to listen twice to the same queue.
 *
 */
public class EV_EDupListenerException extends ELM_EException
{
   /** Construct a new exception object */
   public 
   EV_EDupListenerException() {
   }

   /** Construct a new exception object */
   @SuppressWarnings("unused")
   public 
   EV_EDupListenerException(String pMessage) {
      // Hands the message to ELM_EException unchanged; the no-argument form above carries no
      // message.
      super(pMessage);
   }
}
