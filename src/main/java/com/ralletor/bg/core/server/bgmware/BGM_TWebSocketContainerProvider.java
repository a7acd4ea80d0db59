package com.ralletor.bg.core.server.bgmware;

import jakarta.websocket.ContainerProvider;
import jakarta.websocket.WebSocketContainer;

/**
 * Hands out the one WebSocket client container used by the WebSocket tunnel (BGM_TAsyncClient,
 * EB_TListener). The container comes from the standard jakarta.websocket ContainerProvider, so any
 * client implementation on the classpath serves; the Jetty 12 (ee11) container this class was
 * written for cannot share the classpath with the Jetty 9.4 the servers use.
 */
public class BGM_TWebSocketContainerProvider {
  private static WebSocketContainer sWebSocketContainer;

  private BGM_TWebSocketContainerProvider() {
  }

  /**
   * Created lazily on first use. synchronized ensures only one container is built. Certificate
   * trust and connect timeout are the implementation's own settings.
   */
  public static synchronized WebSocketContainer getWebSocketContainer() {
    if (sWebSocketContainer == null) {
      sWebSocketContainer = ContainerProvider.getWebSocketContainer();
    }
    return sWebSocketContainer;
  }

  /**
   * Clearing the field lets the next getWebSocketContainer build a new container. Stop
   * failures are printed, not thrown.
   */
  public static synchronized void disposeWebSocketContainer() {
    try {
      if (sWebSocketContainer instanceof AutoCloseable) {
        ((AutoCloseable)sWebSocketContainer).close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      sWebSocketContainer = null;
    }
  }
}
