/*
 * Builds a template-name set for location selection from the configuration server and the shared
 * smart-name monitor. GetTName adds the global date and misc names, the user names and four global
 * file-info groups (file, filefolder, filelocationname, file1stfolder) for the server's
 * lower-cased tree name, removes "jobid" and then defines the smart names of the upload-center
 * section. Any failure is printed and the names added up to that point are returned. The instance
 * getTName ignores its flag and delegates to the static method.
 */
package com.ralletor.bg.core.server.ui.locationselector;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_ISmartNameProvider;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.templatenames.T_TNameUtilities;
import com.ralletor.bg.core.server.templatenames.monitor.T_TSmartNameMonitor;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SFL_TLocationSelector extends SL_TLocationSelector
{
        /**
         * bWithPageField is not used; the result is the same either way.
         */
        public static T_TName GetTName(boolean bWithPageField)
        {
            CFS_TProxy configServer = null;
            T_TName tn = new T_TName();
            try 
            {
                configServer = Finder.getConfigServer();
                // Lower-cased before use, so the tree name is passed in one case whatever the
                // server reports.
                String treeName = configServer.GetServerTreeName().toLowerCase();
                T_TSmartNameMonitor monitor = getSmartNameMonitor();
                T_TNameUtilities.addAll(tn, monitor, configServer, treeName, "TemplateNames", "global", null, "date,misc");
                T_TNameUtilities.addAll(tn, monitor, configServer, treeName, "TemplateNames", "user", null);
                T_TNameUtilities.addAll(tn, monitor, configServer, treeName, "TemplateNames", "global", "file", "fileinfo");
                T_TNameUtilities.addAll(tn, monitor, configServer, treeName, "TemplateNames", "global", "filefolder", "fileinfo");
                T_TNameUtilities.addAll(tn, monitor, configServer, treeName, "TemplateNames", "global", "filelocationname", "fileinfo");
                T_TNameUtilities.addAll(tn, monitor, configServer, treeName, "TemplateNames", "global", "file1stfolder", "fileinfo");
                // Runs after every group has been added, so "jobid" is left out even if one of
                // them defined it.
                tn.UnDefine("jobid");

                List<String> sections = Arrays.asList("tname_uploadcenter_v010", "tname_uploadcenter_v010");
                addAll(tn, monitor, sections);

            } catch (Throwable t) {
                // Catches Throwable, so even errors end here and the caller gets the partly filled
                // name instead of an exception.
                t.printStackTrace();
            }
            return tn;
        }
        
        protected T_TName getTName(boolean bWithPageField)
        {
            return GetTName(bWithPageField);
        }
        
        private static void addAll(T_TName aName, T_ISmartNameProvider aSmartNameProvider, List<String> aSections)
        {
            // Define the smart names of every requested section
            for ( List thisSectionsNames : (Collection<List>) (Collection) aSmartNameProvider.getSmartNames( aSections ).values() )
            {
                aName.Define(thisSectionsNames);
            }
        }
        
        private static T_TSmartNameMonitor getSmartNameMonitor() throws Exception
        {
            // Fetched from the shared resource container, so every caller uses the same monitor
            // instance.
            return BG_TResourceContainer.getInstance().getResource(T_TSmartNameMonitor.class);
        }
    
}
