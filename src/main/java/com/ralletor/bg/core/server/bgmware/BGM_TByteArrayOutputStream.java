package com.ralletor.bg.core.server.bgmware;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Extension of ByteArrayOutputStream for access to internal buffer
 * 
 */
public final class BGM_TByteArrayOutputStream extends ByteArrayOutputStream {
  /**
   * Constructor
   * 
   * @param size
   *        size of internal buffer
   */
  public BGM_TByteArrayOutputStream(int size) {
    super(size);
  }

  /**
   * Return internal buffer
   * 
   * @return buffer
   */
  public byte[] GetBuf() {
    // The array may be longer than size(); only the first size() bytes are valid.
    return buf;
  }

  /**
   * Prepare must have been called first, because the first 4 bytes are overwritten with the
   * payload length, big-endian. For example, 14 bytes written give length 10, sent as 00 00 00 0A.
   */
  final void ToSocket(Socket aSocket) throws IOException {
    int len = size() - 4;
    byte[] buf = GetBuf();
    buf[0] = (byte) ((len >> 24) & 0xff);
    buf[1] = (byte) ((len >> 16) & 0xff);
    buf[2] = (byte) ((len >> 8) & 0xff);
    buf[3] = (byte) (len & 0xff);
    aSocket.getOutputStream().write(buf, 0, size());
    aSocket.getOutputStream().flush();
  }

  final void ToSocketChannel(SocketChannel aChannel) throws IOException {
    int len = size() - 4;
    byte[] buf = GetBuf();
    buf[0] = (byte) ((len >> 24) & 0xff);
    buf[1] = (byte) ((len >> 16) & 0xff);
    buf[2] = (byte) ((len >> 8) & 0xff);
    buf[3] = (byte) (len & 0xff);
    aChannel.write(ByteBuffer.wrap(buf, 0, size()));
  }

  final void Prepare() {
    reset();
    write(0); // garbage as place holder for lengths indiator
    write(0);
    write(0);
    write(0);
  }
}
