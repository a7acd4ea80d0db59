/*
 * Client-side proxy for the WEB element. Each public method packs a command name and its arguments
 * with MakeRPC, tags them with the element type from W_IIF, sends them through the inherited iSrv
 * with the same 50000 argument, and then casts or converts the result. TCfg is a Hashtable of
 * configuration entries keyed by W_IIF constants, with typed accessors. A configuration round trip
 * is getElemDefaultConfiguration, then the setters, then setElemDefaultConfiguration.
 */
package com.ralletor.bg.core.server.elm.web;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.elm.ELM_TProxy;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public final class W_TProxy extends ELM_TProxy {

    public W_TProxy(BGM_TClient s) {
        super(s);
    }

    // === accesspoint methods ==========================================

    public List<String> listCertificates(String sWSRef, String sKSPw)  throws Exception {
        // The result is cast unchecked, so the element type of the list is whatever the remote
        // side returns.
        return (List<String>)this.iSrv.RPC(50000,
                                   this.MakeRPC(W_IIF.sElemTyp, W_IIF.sListCertificates, sWSRef, sKSPw, null)
                                                );
    }

    public String createViewerUrl(List<String> sJobTicketALoIDs, String sVisParams, String sWebshuttleURL, Map<String,Object>  mOptions) throws Exception {
        // A null result stays null; any other result is converted with toString.
        Object sR = this.iSrv.RPC(50000,
                                                this.MakeRPC(W_IIF.sElemTyp, W_IIF.sCreateViewerUrl, sJobTicketALoIDs, sVisParams, sWebshuttleURL, mOptions)
                                  );
        return (sR==null)?null:sR.toString();
    }

    // === accesspoint configuration Methods
    public TCfg getElemDefaultConfiguration() throws Exception {
    	// Entries from the returned table are copied into a new TCfg so callers get the typed
    	// accessors.
    	TCfg cfg = new TCfg();
        Hashtable hCfg = (Hashtable)this.iSrv.RPC(50000,
                                           this.MakeRPC(W_IIF.sElemTyp, W_IIF.sElemDefGetCfg, null, null, null)
                                    );

        cfg.putAll(hCfg);
        return cfg;
    }

    public void setElemDefaultConfiguration(TCfg hCfg) throws Exception {
        // The RPC result is ignored; failures reach the caller only as exceptions.
        this.iSrv.RPC(50000,
                      this.MakeRPC(W_IIF.sElemTyp, W_IIF.sElemDefSetCfg, hCfg, null, null)
               );
    }

    //== TCfg ====================================
    public static class TCfg extends Hashtable<String, Object> {
        public TCfg() {
            super();
        }

        /**
         * False when the key is absent or holds something other than Boolean.TRUE, so a stored
         * string "true" reads as false.
         */
        public boolean isHttpEnabled() {
        	return Boolean.TRUE.equals(this.get(W_IIF.sHTTPEnabled)) ;
        }

        public void setHttpEnabled(boolean bVal) {
        	this.put(W_IIF.sHTTPEnabled, (bVal?Boolean.TRUE:Boolean.FALSE) );
        }

        /**
         * Accepts any Number stored under the key, such as Integer or Long; an absent key gives
         * null and intValue then throws NullPointerException.
         */
        public int getHttpPort() {
        	return ( (Number)this.get(W_IIF.sHTTPPort) ).intValue() ;
        }

        public void setHttpPort(int iPort) {
        	// Autoboxed to Integer.
        	this.put(W_IIF.sHTTPPort, iPort ) ;
        }
        
        public boolean isHttpsEnabled() {
        	return Boolean.TRUE.equals(this.get(W_IIF.sHTTPSEnabled)) ;
        }

        public void setHttpsEnabled(boolean bVal) {
        	this.put(W_IIF.sHTTPSEnabled, (bVal?Boolean.TRUE:Boolean.FALSE) );
            
        }

        public int getHttpsPort() {
        	return ( (Number)this.get(W_IIF.sHTTPSPort) ).intValue() ;
        }
        

        public void setHttpsPort(int iPort) {
        	this.put(W_IIF.sHTTPSPort, iPort ) ;
        }


        public String getKeyStoreAlias() {
        	return (String) this.get(W_IIF.sKSAlias) ;
        }

        public void setKeyStoreAlias(String s) {
        	// Goes through setKV, so passing null clears the alias.
        	setKV(W_IIF.sKSAlias, s) ;
        }

        public String getKeyStoreRef() {
        	return (String) this.get(W_IIF.sKSRef) ;
        }

        public void setKeyStoreRef(String s) {
        	setKV(W_IIF.sKSRef, s) ;
        }
        
        public String getKeyStorePath() {
        	return (String) this.get(W_IIF.sKSPath) ;
        }

        public void setKeyStorePath(String s) {
        	setKV(W_IIF.sKSPath, s) ;
        }

        /**
         * There is no matching getter here, so the password can be set but not read back through
         * TCfg.
         */
        public void setKeyStorePassword(String s) {
        	setKV(W_IIF.sKSPassword, s) ;
        }
        
        public String getAPLoginService() {
        	return (String) this.get(W_IIF.sAccessPointsLoginService) ; 
        }
        
        public void setAPLoginService(String s) {
        	setKV(W_IIF.sAccessPointsLoginService, s) ;
        }
        
        public String getAPAuthMeth() {
        	return (String) this.get(W_IIF.sAccessPointsAuthMeth) ; 
        }
        
        public void setAPAuthMeth(String s) {
        	setKV(W_IIF.sAccessPointsAuthMeth, s) ;
        }
        
        /**
         * Hashtable rejects null values, so a null removes the entry instead, and the matching
         * getter then returns null.
         */
        private void setKV(String sK, String sV) {
        	if (sV==null) {
        	   this.remove(sK) ;	
        	}	else {
        		this.put(sK, sV) ;
        	}
        }
    }
} // end of class
