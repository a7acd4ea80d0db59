package com.ralletor.bg.pack.flexibles.flexcad;

import com.ralletor.bg.pack.flexibles.JNI.Tool;

import java.util.ArrayList;

/**
 * ToolDispatcher manages the current tool and notifies any objects
 * which have registered for the changed tool messages.
 */
public class ToolDispatcher  {
	
	public ToolDispatcher() {
	}
	
	public static void addToolListener(ToolListener l) {
		iToolListeners.add(l);
	}
	
	public static void removeToolListener(ToolListener l) {
		iToolListeners.remove(l);
	}
	
	/**
	 * Setting the same tool again is ignored, so listeners hear only real changes. They are called
	 * in registration order, on the caller's thread.
	 */
	public static void setCurrentTool(Tool aTool) {
		if(sCurrentTool == aTool)
			return;
		sCurrentTool = aTool;
		for(int i = 0; i < iToolListeners.size(); i++)
			iToolListeners.get(i).currentToolChanged(sCurrentTool);
	}
	
	public static Tool getCurrentTool() {
		return sCurrentTool;
	}

	private static Tool sCurrentTool = null;
	/**
	 * Static, so the whole application shares one current tool and one listener list.
	 */
	private static ArrayList<ToolListener> iToolListeners = new ArrayList<ToolListener>(3);
}
