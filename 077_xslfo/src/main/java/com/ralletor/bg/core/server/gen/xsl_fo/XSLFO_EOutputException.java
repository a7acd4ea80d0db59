/*
 * Exception holding a message and an optional cause; toString returns the message alone, or joins
 * it with the cause's message.
 */
package com.ralletor.bg.core.server.gen.xsl_fo;

public class XSLFO_EOutputException extends Exception {

    Throwable iThrowable;

    String iMsg;

    public XSLFO_EOutputException(String msg, Throwable throwable) {
        iMsg = msg;
        iThrowable = throwable;
    }

    @Override
    public String  toString() {
        if (iThrowable == null) {
            return iMsg;
        }
        // A message "A" with a cause whose message is "B" yields "A -- B".
        return iMsg + " -- " + iThrowable.getMessage();
    }
}
