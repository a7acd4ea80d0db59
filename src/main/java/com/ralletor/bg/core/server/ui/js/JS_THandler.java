/*
 * Connects as a client to localhost on the given port and, on its own non-daemon thread, answers
 * requests: each command string is looked up among the registered actions, run, and its
 * LONG_DESCRIPTION sent back. Actions must be registered before Start, and WaitUntilFinished joins
 * the thread. Every message is framed as a 4-byte big-endian byte count followed by UTF-8 bytes;
 * the static read and write helpers are shared with JS_TClient.
 */
package com.ralletor.bg.core.server.ui.js;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;

import javax.swing.Action;

class JS_THandler implements Runnable {
    private Thread iThread = null;
    private int iPort;
    /**
     * Keys are ACTION_COMMAND_KEY values; registering the same command again replaces the earlier
     * action.
     */
    private Hashtable iActions = new Hashtable(5);

    JS_THandler(int aPort) {
        iPort = aPort;
    }

    void RegisterAction(Action aAction) {
        iActions.put(aAction.getValue(Action.ACTION_COMMAND_KEY), aAction);
    }

    void Start() {
        // A second Start while running is ignored; run clears iThread at the end, so a later Start
        // creates a new thread.
        if (iThread == null) {
            iThread = new Thread(this, this.getClass().getName());
            // Non-daemon, so the JVM stays up while the session runs.
            iThread.setDaemon(false);
            iThread.start();
        }
    }

    void Stop() {
    }

    void WaitUntilFinished() {
        if (iThread != null) {
            try {
                // Returns at once if no thread exists; interruption is swallowed.
                iThread.join();
            } catch (Throwable e) {
            }
        }
    }

    public void run() {
        boolean tGo = true;
        String tResp = null;

        System.out.println("JS_THandler:run started");
        Socket tSocket = null;
        try {
            Action tA = null;
            tSocket = new Socket("localhost", iPort);
            while (tGo) {
                try {
                    // Any failure in one request, including the peer closing the socket, stops the
                    // loop.
                    String tCmd = ReadString(tSocket);
                    System.out.println(tCmd);
                    tA = (Action) iActions.get(tCmd);
                    if (tA != null) {
                        // The event is null, and the action must set LONG_DESCRIPTION before
                        // returning.
                        tA.actionPerformed(null);
                        tResp = (String) tA.getValue(Action.LONG_DESCRIPTION);
                    } else {
                        tResp = "QUE?";
                    }
                    WriteString(tSocket, tResp);
                } catch (Throwable e) {
                    e.printStackTrace();
                    tGo = false;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        System.out.println("JS_THandler:run finished");
        iThread = null;
    }

    static void WriteString(Socket aSocket, String aStr) throws Exception {
        // The length prefix counts bytes, not characters: "é" is one character but two bytes.
        byte[] data = aStr.getBytes("UTF-8");
        WriteBytes(aSocket, data);
    }

    static String ReadString(Socket aSocket) throws IOException {
        byte[] tBuffer = ReadBlock(aSocket);
        return new String(tBuffer, "UTF-8");
    }

    private static byte[] ReadBlock(Socket aSocket) throws IOException {
        final int tN = ReadLength(aSocket);
        // A first length byte with its high bit set yields a negative int, which is rejected.
        if (tN < 0) {
            throw new IOException("Invalid block length: " + tN);
        }
        // Reads at most 8192 bytes per step and grows the output as data arrives; 20000 bytes are
        // read as 8192, 8192 and 3616.
        byte[] tChunk = new byte[Math.min(tN, 8192)];
        ByteArrayOutputStream tOut = new ByteArrayOutputStream(tChunk.length);
        int tRemaining = tN;
        while (tRemaining > 0) {
            int tPart = Math.min(tRemaining, tChunk.length);
            ReadBytes(aSocket, tChunk, tPart);
            tOut.write(tChunk, 0, tPart);
            tRemaining -= tPart;
        }
        return tOut.toByteArray();
    }

    // Each block is prefixed by its length as a 4-byte big-endian integer.
    private static final int ReadLength(Socket aSocket) throws IOException {
        byte[] lenBytes = new byte[4];
        ReadBytes(aSocket, lenBytes, 4);
        // Masking with 0xff prevents sign extension; bytes 00 00 01 02 give 258.
        return ((lenBytes[0] & 0xff) << 24) |
                ((lenBytes[1] & 0xff) << 16) |
                ((lenBytes[2] & 0xff) << 8) |
                (lenBytes[3] & 0xff);
    }

    private static void ReadBytes(Socket aSocket, byte[] aBuffer, int aN) throws IOException {
        int tCount = 0, tRead = 0;
        while (tCount < aN) {
            // A read may return fewer bytes than asked, so it loops until aN are in; -1 means the
            // stream ended.
            tRead = aSocket.getInputStream().read(aBuffer, tCount, aN - tCount);
            if (tRead < 0) throw new IOException();
            tCount += tRead;
        }
    }

    private static void WriteBytes(Socket aSocket, byte[] aData) throws IOException {
        final int tN = aData.length;
        byte[] bytes = new byte[4];
        // Same layout ReadLength decodes: 258 is written as 00 00 01 02.
        bytes[0] = (byte) ((tN >> 24) & 0xff);
        bytes[1] = (byte) ((tN >> 16) & 0xff);
        bytes[2] = (byte) ((tN >> 8) & 0xff);
        bytes[3] = (byte) (tN & 0xff);

        aSocket.getOutputStream().write(bytes, 0, bytes.length);
        aSocket.getOutputStream().write(aData, 0, aData.length);
        aSocket.getOutputStream().flush();
    }

}
