package com.ralletor.bg.core.server.workflowtasks.folderwatcher;

import java.io.File;
import java.util.Date;

/** small helper class to store a found file and when it was found */
    public class WF_TFileInfo {
        
        private File iFoundFile;
        private Date iWhenFound;
        
        
        /**
         * References are stored as given, so a later change to the passed Date shows through
         * getFoundDate.
         */
        WF_TFileInfo (File aFoundFile, Date aWhenFound) {
            iFoundFile = aFoundFile;
            iWhenFound = aWhenFound;
        }
        
        
        public File getFile () {
            return iFoundFile;
        }
        
        public Date getFoundDate() {
            return iWhenFound;
        }
        
    }
