/*
 * Connects the application's registered frames to desktop application events (preferences, about,
 * quit, reopen and per-window full-screen changes) using only reflection and dynamic proxies, so
 * no platform-specific class is named at compile time. One lazily created shared instance installs
 * the application and reopen listeners once. It uses the com.apple.eawt API when BG_TSystem.JRE6,
 * JRE7 or JRE8 is set, and the java.awt.desktop API otherwise. Register keeps frames in an ordered
 * list and attaches one shared full-screen proxy to each. Proxy handlers call back into private
 * methods that find and invoke public no-argument Preferences, About or OnQuit methods on those
 * frames.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Desktop;
import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import javax.swing.JFrame;

/**
 * Instances come only from GetInstance, because the constructor is private and installs
 * process-wide listeners.
 */
class BG_TMacApplLink {
    // Shared
    private static BG_TMacApplLink sInstance;

    /**
     * Returns the single shared instance of BG_TMacApplLink, creating it on first use.
     *
     * @return BG_TMacApplLink the BG_TMacApplLink object to be used
     */
    public static BG_TMacApplLink GetInstance(){
        // The outer null check skips the lock once the instance exists. The inner check, made
        // under the class lock, stops two threads that both saw null from each building an
        // instance and installing the listeners twice.
        if(sInstance == null){
            synchronized(BG_TMacApplLink.class){
                if(sInstance == null){
                    sInstance = new BG_TMacApplLink();
                }
            }
        }
        return sInstance;
    }

    public void Register(Frame aFrame){
        // Adding does not check for duplicates, so registering a frame twice stores it twice and
        // calls addFullScreenListenerTo again. The first frame registered becomes the target of
        // Preferences and About.
        iFrames.add(aFrame);
        installFullScreenListener(aFrame);
    }

    public void UnRegister(Frame aFrame){
        // The listener is detached before the frame leaves the list. ArrayList.remove drops only
        // the first matching entry, and does nothing if the frame was never registered.
        uninstallFullScreenListener(aFrame);
        iFrames.remove(aFrame);
    }

    //Privates
    private BG_TMacApplLink(){
        // Because the constructor runs only once, these application-wide listeners are installed
        // once per process.
        installApplicationListener();
        installAppReOpenedListener();
    }

    private void installApplicationListener(){
        if(BG_TSystem.JRE6 || BG_TSystem.JRE7 || BG_TSystem.JRE8){
            try{
                Class lApplication = Class.forName("com.apple.eawt.Application");
                Method lMethod = lApplication.getMethod("getApplication");

                // getApplication is static, so Method.invoke ignores the Class object passed as
                // the receiver.
                Object lInstance = lMethod.invoke(lApplication);
                lMethod = lInstance.getClass().getMethod("setEnabledPreferencesMenu", boolean.class);

                lMethod.invoke(lInstance, true);

                Class lAppl = Class.forName("com.apple.eawt.ApplicationListener");
                lMethod = lInstance.getClass().getMethod("addApplicationListener", new Class[] { lAppl });

                // The proxy implements ApplicationListener, and every listener call is routed to
                // ApplicationInvocationHandler.invoke.
                Object lProxy = Proxy.newProxyInstance(lAppl.getClassLoader(), new Class[] { lAppl },
                    new ApplicationInvocationHandler());

                lMethod.invoke(lInstance, new Object[] { lProxy });
            }catch(Throwable t){
                t.printStackTrace();
            }
        }else{
            try{
                // Later JREs: java.awt.desktop API
                Desktop lClass = Desktop.getDesktop();

                // Each of the three handlers follows the same steps: load the interface by name,
                // look up its setter on Desktop's runtime class, wrap a dedicated handler in a
                // proxy, and invoke the setter. A failure at any step skips the handlers that come
                // after it.
                Class lPreferencesHandler = Class.forName("java.awt.desktop.PreferencesHandler");
                Method lSetPreferencesHandler = lClass.getClass().getMethod("setPreferencesHandler",
                    new Class[] { lPreferencesHandler });
                Object lProxy = Proxy.newProxyInstance(lPreferencesHandler.getClassLoader(),
                    new Class[] { lPreferencesHandler }, new PreferencesInvocationHandler());
                lSetPreferencesHandler.invoke(lClass, new Object[] { lProxy });

                Class lQuitHandler = Class.forName("java.awt.desktop.QuitHandler");
                Method lSetQuitHandler = lClass.getClass().getMethod("setQuitHandler", new Class[] { lQuitHandler });
                lProxy = Proxy.newProxyInstance(lQuitHandler.getClassLoader(), new Class[] { lQuitHandler },
                    new QuitInvocationHandler());
                // The quit proxy must call performQuit itself; see QuitInvocationHandler.
                lSetQuitHandler.invoke(lClass, new Object[] { lProxy });

                Class lAboutHandler = Class.forName("java.awt.desktop.AboutHandler");
                Method lSetAboutHandler = lClass.getClass().getMethod("setAboutHandler", new Class[] { lAboutHandler });
                lProxy = Proxy.newProxyInstance(lAboutHandler.getClassLoader(), new Class[] { lAboutHandler },
                    new AboutInvocationHandler());
                lSetAboutHandler.invoke(lClass, new Object[] { lProxy });
            }catch(Exception x){
                x.printStackTrace();
            }
        }
    }

    private void installAppReOpenedListener(){
        if(BG_TSystem.JRE6 || BG_TSystem.JRE7 || BG_TSystem.JRE8){
            try{
                Class lApplication = Class.forName("com.apple.eawt.Application");
                Method lMethod = lApplication.getMethod("getApplication");

                Object lInstance = lMethod.invoke(lApplication);

                Class leventListener = Class.forName("com.apple.eawt.AppEventListener");
                Class lappReopenedListener = Class.forName("com.apple.eawt.AppReOpenedListener");
                Method setEventListener = lInstance.getClass().getMethod("addAppEventListener",
                    new Class[] { leventListener });

                // The proxy implements AppEventListener, so addAppEventListener accepts it, and
                // also AppReOpenedListener, so reopen callbacks reach the handler.
                Object lProxy = Proxy.newProxyInstance(leventListener.getClassLoader(), new Class[] {
                                leventListener, lappReopenedListener },
                    new AppReOpenedInvocationHandler());

                setEventListener.invoke(lInstance, new Object[] { lProxy });
            }catch(Exception x){
                x.printStackTrace();
            }
        }else{
            try{
                // Later JREs: java.awt.desktop API
                Desktop lDesktop = Desktop.getDesktop();

                Class lSystemEventListener = Class.forName("java.awt.desktop.SystemEventListener");
                // This interface spells its method appReopened, with a lowercase o;
                // AppReOpenedInvocationHandler accepts both spellings.
                Class lAppReordeListener = Class.forName("java.awt.desktop.AppReopenedListener");
                Method lSetEventListener = lDesktop.getClass().getMethod("addAppEventListener",
                    new Class[] { lSystemEventListener });
                Object lEventHandler = Proxy.newProxyInstance(lSystemEventListener.getClassLoader(),
                    new Class[] { lSystemEventListener, lAppReordeListener }, new AppReOpenedInvocationHandler());
                lSetEventListener.invoke(lDesktop, new Object[] { lEventHandler });
            }catch(Exception x){
                x.printStackTrace();
            }
        }
    }

    private void installFullScreenListener(Frame aFrame){
        try{
            // The proxy is built once and shared by all frames. It holds no frame reference,
            // because each event names its own window.
            if(iFullScreenHandlerProxy == null){
                Class lFullScreenListener = Class.forName("com.apple.eawt.FullScreenListener");
                iFullScreenHandlerProxy = Proxy.newProxyInstance(lFullScreenListener.getClassLoader(),
                    new Class[] { lFullScreenListener }, new FullScreenInvocationHandler());
            }

            // The interface is loaded again because the variable declared inside the if block is
            // out of scope here.
            Class lFullScreenListener = Class.forName("com.apple.eawt.FullScreenListener");
            Class lParamTypes[] = new Class[] { Window.class, lFullScreenListener };

            Class lUtilities = Class.forName("com.apple.eawt.FullScreenUtilities");
            Method lMethod = lUtilities.getMethod("addFullScreenListenerTo", lParamTypes);
            // addFullScreenListenerTo is static, so the receiver is null.
            lMethod.invoke(null, new Object[] { aFrame, iFullScreenHandlerProxy });
        }catch(Exception x){
            x.printStackTrace();
        }
    }

    private void uninstallFullScreenListener(Frame aFrame){
        try{
            // If the proxy was never built, no listener can be attached, so there is nothing to
            // remove.
            if(iFullScreenHandlerProxy != null){
                Class lFullScreenListener = Class.forName("com.apple.eawt.FullScreenListener");
                Class lParamTypes[] = new Class[] { Window.class, lFullScreenListener };
                Class lUtilities = Class.forName("com.apple.eawt.FullScreenUtilities");
                Method lMethod = lUtilities.getMethod("removeFullScreenListenerFrom", lParamTypes);
                lMethod.invoke(null, new Object[] { aFrame, iFullScreenHandlerProxy });
            }
        }catch(Exception x){
            x.printStackTrace();
        }
    }

    private void preferences(){
        // Only the frame at index 0 is asked; an empty list makes this a no-op. getMethod finds
        // only public methods, and a missing method or an exception thrown by it is printed.
        if(iFrames.size() > 0){
            Object lFrame = iFrames.get(0);
            Class[] lArgsType = new Class[0];
            Object[] lArgs = new Object[0];
            Method lMethod = null;
            try{
                lMethod = lFrame.getClass().getMethod("Preferences", lArgsType);
                lMethod.invoke(lFrame, lArgs);
            }catch(Throwable t){
                t.printStackTrace();
            }
        }
    }

    private void about(){
        if(iFrames.size() > 0){
            // Follows the same lookup as preferences, on the first registered frame only.
            Object lFrame = iFrames.get(0);
            Class[] lArgsType = new Class[0];
            Object[] lArgs = new Object[0];
            Method lMethod = null;
            try{
                lMethod = lFrame.getClass().getMethod("About", lArgsType);
                lMethod.invoke(lFrame, lArgs);
            }catch(Throwable t){
                t.printStackTrace();
            }
        }
    }

    private void quit(){
        if(iFrames.size() > 0){
            Class[] lArgsType = new Class[0];
            Object[] lArgs = new Object[0];
            Method lMethod = null;
            // Iterating over a copy lets an OnQuit that unregisters frames leave the loop intact.
            // Every frame is called in registration order; with three frames where the second
            // lacks OnQuit, the first and third still run.
            Object[] lArray = iFrames.toArray();
            for(int i = 0; i < lArray.length; i++){
                try{
                    lMethod = lArray[i].getClass().getMethod("OnQuit", lArgsType);
                    lMethod.invoke(lArray[i], lArgs);
                }catch(Throwable t){
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Answers the Object methods called on a proxy (equals, hashCode, toString) with this
     * handler's own versions, and returns null for every other method.
     */
    private class AbstractInvocationHandler implements InvocationHandler{
        @Override
        public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) throws Throwable{
            String lMethodName = aMethod.getName();
            // Proxies pass null instead of an empty array for no-argument methods
            int lArgCount = aArgs == null ? 0 : aArgs.length;
            if("equals".equals(lMethodName) && lArgCount == 1){
                try{
                    // Two proxies compare equal when they share a handler. A null or non-proxy
                    // argument makes getInvocationHandler throw, which yields false.
                    return this.equals(Proxy.getInvocationHandler(aArgs[0]));
                }catch(Exception e){
                    return Boolean.FALSE;
                }
            }
            if("hashCode".equals(lMethodName) && lArgCount == 0){
                return this.hashCode();
            }
            if("toString".equals(lMethodName) && lArgCount == 0){
                return this.toString();
            }
            return null;
        }
    }

    private class FullScreenInvocationHandler extends AbstractInvocationHandler{
        @Override
        public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) throws Throwable{
            String lMethodName = aMethod.getName();
            if("windowEnteredFullScreen".equals(lMethodName)){
                // The single argument is the full-screen event; its window is fetched
                // reflectively. Only a JFrame receives the fullScreen root-pane client property,
                // and other windows are ignored.
                Object lEvent = aArgs[0];
                Method lMethod = lEvent.getClass().getMethod("getWindow");
                Object lObject = lMethod.invoke(lEvent);
                if(lObject instanceof JFrame){
                    JFrame lFrame = (JFrame)lObject;
                    lFrame.getRootPane().putClientProperty("fullScreen", Boolean.TRUE);
                }
                return null;
            }else if("windowExitedFullScreen".equals(lMethodName)){
                Object lEvent = aArgs[0];
                Method lMethod = lEvent.getClass().getMethod("getWindow");
                Object lObject = lMethod.invoke(lEvent);
                if(lObject instanceof JFrame){
                    JFrame lFrame = (JFrame)lObject;
                    lFrame.getRootPane().putClientProperty("fullScreen", Boolean.FALSE);
                }
                return null;
            }
            return super.invoke(aProxy, aMethod, aArgs);
        }
    }

    private class AppReOpenedInvocationHandler extends AbstractInvocationHandler{
        @Override
        public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) throws Throwable{
            String lMethodName = aMethod.getName();
            // Both spellings are accepted so one handler serves both the eawt and the
            // java.awt.desktop interfaces.
            if("appReOpened".equals(lMethodName) || "appReopened".equals(lMethodName)){
                // The frame is reshown only when exactly one frame is registered; with none, or
                // with two or more, a reopen does nothing.
                if(iFrames.size() == 1){
                    JFrame lFrame = (JFrame)iFrames.get(0);
                    if(!lFrame.isVisible()){
                        lFrame.setVisible(true);
                    }
                }
                return null;
            }
            return super.invoke(aProxy, aMethod, aArgs);
        }
    }

    private class PreferencesInvocationHandler extends AbstractInvocationHandler{
        @Override
        public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) throws Throwable{
            String lMethodName = aMethod.getName();
            if("handlePreferences".equals(lMethodName)){
                preferences();

                return null;
            }
            return super.invoke(aProxy, aMethod, aArgs);
        }
    }

    private class QuitInvocationHandler extends AbstractInvocationHandler{
        @Override
        public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) throws Throwable{
            String lMethodName = aMethod.getName();
            // The frames' OnQuit calls run first. quit() catches their failures, so performQuit on
            // the response object (argument 1) still lets the quit go ahead afterwards.
            if("handleQuitRequestWith".equals(lMethodName)){
                quit();

                Object lQuitHandler = aArgs[1];
                lMethodName = "performQuit";
                // A failure here is not caught and propagates out of the proxy call.
                Method lMethod = lQuitHandler.getClass().getMethod(lMethodName);
                lMethod.invoke(lQuitHandler);

                return null;
            }
            return super.invoke(aProxy, aMethod, aArgs);
        }
    }

    private class AboutInvocationHandler extends AbstractInvocationHandler{
        @Override
        public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) throws Throwable{
            String lMethodName = aMethod.getName();
            if("handleAbout".equals(lMethodName)){
                about();

                return null;
            }
            return super.invoke(aProxy, aMethod, aArgs);
        }
    }

    private class ApplicationInvocationHandler extends AbstractInvocationHandler{
        @Override
        public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) throws Throwable{
            String lMethodName = aMethod.getName();
            if("handlePreferences".equals(lMethodName)){
                // The event is marked handled before the frame's Preferences runs.
                Object lAppEvent = aArgs[0];
                lMethodName = "setHandled";
                Method lMethod = lAppEvent.getClass().getMethod(lMethodName, boolean.class);
                lMethod.invoke(lAppEvent, true);

                preferences();

                return null;
            }else if("handleAbout".equals(lMethodName)){
                Object lAppEvent = aArgs[0];
                lMethodName = "setHandled";
                Method lMethod = lAppEvent.getClass().getMethod(lMethodName, boolean.class);
                lMethod.invoke(lAppEvent, true);

                about();

                return null;
            }else if("handleQuit".equals(lMethodName)){
                // handleQuit runs the frames' OnQuit without calling setHandled on the event.
                quit();

                return null;
            }
            return super.invoke(aProxy, aMethod, aArgs);
        }
    }

    /**
     * Registered frames in registration order; index 0 receives Preferences and About. The
     * capacity of 10 is only an initial size, not a limit.
     */
    private ArrayList<Frame> iFrames = new ArrayList<Frame>(10);
    /**
     * Null until the first Register; from then on one shared proxy serves every frame.
     */
    private Object iFullScreenHandlerProxy;
}
