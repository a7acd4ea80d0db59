package com.ralletor.bg.core.server.workflowtasks.folderwatcher;

import com.ralletor.bg.core.server.taskwrapper.TW_ITaskShutDownHandler;

/** Handles shutdowns for folderwatcher
 *
*/

    class FolderWatcherTaskShutDownHandler implements TW_ITaskShutDownHandler {
        private WF_TServerWorker iServerWorker = null;
        
        public FolderWatcherTaskShutDownHandler () {            
            super();
        }

        public void setServerWorker(WF_TServerWorker aServerWorker) {
            this.iServerWorker = aServerWorker;
        }
        
        /**
         * Notification for the taskwrapper library:
         * The server is shutting down,
         * what do you want to do ?
         */
        public boolean ShutDown () {
            boolean result = true;
            return result;
        }
    }
