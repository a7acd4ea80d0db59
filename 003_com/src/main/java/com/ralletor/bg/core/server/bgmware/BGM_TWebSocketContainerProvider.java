package com.ralletor.bg.core.server.bgmware;

import jakarta.websocket.WebSocketContainer;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.ee11.websocket.jakarta.client.JakartaWebSocketClientContainer;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class BGM_TWebSocketContainerProvider {
  private static JakartaWebSocketClientContainer sWebSocketContainer;

  private BGM_TWebSocketContainerProvider() {
  }

  /**
   * Created lazily on first use and started before it is returned. synchronized ensures only one
   * container is built.
   */
  public static synchronized WebSocketContainer getWebSocketContainer() {
    if (sWebSocketContainer == null) {
      // trusting all certificates has to be enabled explicitly
      boolean trustall = "1".equals(System.getProperty("bgm.trustall", "0"));
      SslContextFactory.Client sslContextFactory = new SslContextFactory.Client(trustall);
      HttpClient httpClient = new HttpClient();
      httpClient.setSslContextFactory(sslContextFactory);
      // Defaults to 15000 ms when the property is missing or not a number.
      int connectTimeout = Integer.getInteger("bgm.ws.connect.timeout", 15000);
      httpClient.setConnectTimeout(connectTimeout);
      sWebSocketContainer = new JakartaWebSocketClientContainer(httpClient);
      LifeCycle.start(sWebSocketContainer);
    }
    return sWebSocketContainer;
  }

  /**
   * Clearing the field lets the next getWebSocketContainer build and start a new container. Stop
   * failures are printed, not thrown.
   */
  public static synchronized void disposeWebSocketContainer() {
    try {
      if (sWebSocketContainer != null) {
        LifeCycle.stop(sWebSocketContainer);
        sWebSocketContainer = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
