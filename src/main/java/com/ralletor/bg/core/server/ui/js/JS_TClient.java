/*
 * Console test driver for the other end of the handler link: it listens on the first free port
 * from 8100 to 8999, prints it for use as JS_TApplet's "-s" value, and accepts one connection. It
 * then reads commands from standard input; "cj" sends "CJ" with JS_THandler's length-prefixed
 * framing and prints the reply, while "stop" or end of input closes the connection.
 */
package com.ralletor.bg.core.server.ui.js;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class JS_TClient {
    private JS_TClient() {
    }

    public static void main(String[] args) {
        try {
            int tPort = 0;
            ServerSocketChannel tServerSocketChannel = ServerSocketChannel.open();
            tPort = 0;
            // A failed bind just moves to the next port; 5 is the connection backlog.
            for (int i = 8100; i <= 8999; i++) {
                try {
                    tServerSocketChannel.socket().bind(new InetSocketAddress(i), 5);
                    tPort = i;
                    break;
                } catch (Exception e) {
                }
            }
            // Still 0 here means none of the 900 ports could be bound.
            if (tPort == 0) {
                throw new IOException("No free socketport:");
            }
            System.out.println("Listening on port " + tPort);
            SocketChannel tSocketChannel = tServerSocketChannel.accept();
            // The listener is closed right after the first accept, so only one handler is ever
            // served.
            tServerSocketChannel.socket().close();
            System.out.println("Connection accepted.");

            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

            boolean tGo = true;
            while (tGo) {
                // Help is printed before every prompt, not only on "help".
                ShowHelp();
                System.out.print(">>>");
                String tLine = in.readLine();
                if (tLine == null) {
                    tSocketChannel.close();
                    break;
                }
                if (tLine.compareTo("help") == 0) {
                    ShowHelp();
                } else if (tLine.compareTo("stop") == 0) {
                    tSocketChannel.close();
                    tGo = false;
                } else if (tLine.compareTo("cj") == 0) {
                    // The reply is "JID|url", "" when nothing was chosen, or "QUE?" for an unknown
                    // command.
                    JS_THandler.WriteString(tSocketChannel.socket(), "CJ");
                    String tResp = JS_THandler.ReadString(tSocketChannel.socket());
                    System.out.println("choosen job:" + tResp);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void ShowHelp() {
        System.out.println("Supported commands:");
        System.out.println("cj");
        System.out.println("help");
        System.out.println("stop");
        System.out.println("----");
    }
}
