/*
 * SAX exception for PPML structure and consumer failures that puts "PPML: " in front of every
 * message, so a SAX parser can pass it on.
 */
package com.ralletor.bg.core.frip.vardata.ppmllibj;

import org.xml.sax.SAXException;

public class PPML_Exception extends SAXException {
        public PPML_Exception(String msg) {
                super("PPML: " + msg);
        }

        public PPML_Exception(Exception e) {
                super("PPML: " + e.toString(), e);
                // Copies the cause's stack trace so the report points to where the wrapped
                // exception was thrown.
                this.setStackTrace(e.getStackTrace());
        }

        public PPML_Exception(String msg, Exception e) {
                super("PPML: " + msg, e);
                this.setStackTrace(e.getStackTrace());
        }
}
