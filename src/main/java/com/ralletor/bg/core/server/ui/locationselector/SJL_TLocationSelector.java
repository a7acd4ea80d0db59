/*
 * Builds the template-name set for job location selection from the global date, misc and job names
 * and the user names of the server's lower-cased tree name, then removes "jobid". GetTName looks
 * up the configuration server and the shared smart-name monitor and returns an empty set if either
 * lookup fails. The public getTName overload lets callers pass their own server proxy and name
 * provider. The static block registers the "jobs" localization database and prints any failure
 * without stopping class loading.
 */
package com.ralletor.bg.core.server.ui.locationselector;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_ISmartNameProvider;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.templatenames.T_TNameUtilities;
import com.ralletor.bg.core.server.templatenames.monitor.T_TSmartNameMonitor;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;

public class SJL_TLocationSelector extends SL_TLocationSelector
{
    static {
        try {
            Loc.addDatabase("jobs");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
        public static T_TName GetTName(boolean bWithPageField)
        {
            try 
            {
                // Failures while looking up the server or monitor land in this method's own catch;
                // failures while reading names are handled inside getTName.
                return getTName(Finder.getConfigServer(), getSmartNameMonitor());
                
            } catch (Exception e) {
                e.printStackTrace();
                return new T_TName();
            }
        }
        
        public static T_TName getTName(CFS_TProxy configServer, T_ISmartNameProvider smartNames)
        {
            T_TName tn = new T_TName();
            try 
            {
                String treeName = configServer.GetServerTreeName().toLowerCase();
            	// Adds the "job" group next to date and misc in the global names.
            	T_TNameUtilities.addAll(tn, smartNames, configServer, treeName, "TemplateNames", "global", null, "date,misc,job");
            	T_TNameUtilities.addAll(tn, smartNames, configServer, treeName, "TemplateNames", "user", null, null);
            	// Applied after both groups are added, so "jobid" is left out whichever group
            	// defined it.
            	tn.UnDefine("jobid");
            } catch (Throwable e) {
                // Catches Throwable and returns whatever was defined before the failure.
                e.printStackTrace();
            }
            return tn;
        }
        
        private static T_TSmartNameMonitor getSmartNameMonitor() throws Exception
        {
            return BG_TResourceContainer.getInstance().getResource(T_TSmartNameMonitor.class);
        }
    
        /**
         * The flag is not used; this delegates to the static GetTName.
         */
        protected T_TName getTName(boolean bWithPageField)
        {
            return GetTName(bWithPageField);
        }

}
