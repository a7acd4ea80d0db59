/*
 * Parses a plain-text trigger file into a separation count and a list of separation names. A
 * constructor or setTriggerFilePath opens the reader. read() then consumes the whole stream, scans
 * each newline-terminated line and fills the public fields num_seps and inputs, which callers read
 * afterwards.
 */
package com.ralletor.bg.core.proof.flexproof.flexprooftask;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class TriggerFileReader
{
  /**
   * Stays 0 until read() finds a count line, and is reset to 0 when that line's value does not
   * parse as an integer.
   */
  public int num_seps = 0;
  public Vector<String> inputs = new Vector<String>();
  
  private FileReader stream = null;
  
  public TriggerFileReader() { this.stream = null; }
  
  public TriggerFileReader(File f)
      throws FileNotFoundException
  {
    this.stream = new FileReader(f);
  }
  
  public TriggerFileReader(FileDescriptor f) throws FileNotFoundException {
    this.stream = new FileReader(f);
  }
  
  public TriggerFileReader(String f) throws FileNotFoundException {
    this.stream = new FileReader(f);
  }
  
  public TriggerFileReader(BG_TURL filename) throws FileNotFoundException, Exception
  {
    this.stream = new FileReader(filename.LocalName());
  }
  
  public void setTriggerFilePath(BG_TURL filename) throws FileNotFoundException, Exception
  {
    this.stream = new FileReader(filename.LocalName());
  }
  
  /**
   * Returns 0 and leaves both fields untouched when no reader was opened, otherwise 1. Only text
   * followed by a newline is examined, so a final line without one is ignored.
   */
  public int read() throws IOException
  {
    char[] cb = new char[4096];
    if (this.stream == null) return 0;
    StringBuffer data = new StringBuffer();
    for (int n; (n = this.stream.read(cb)) > 0; ) data.append(cb, 0, n);
    
    StringBuffer tmp = new StringBuffer();
    int index = data.toString().indexOf("\n");
    while (index >= 0) {
      tmp.delete(0, tmp.length());
      // Slices from just after the previous newline up to this one and drops carriage returns. For
      // the first line, lastIndexOf returns -1, so the slice starts at 0.
      tmp.append(data.substring(data.lastIndexOf("\n", index - 1) + 1, index).replace("\r", ""));
      if (tmp.toString().indexOf("number_of_separations") > -1) {
        int begin = tmp.toString().indexOf(":");
        // Steps past the colon and any spaces after it. For example, "number_of_separations:  4"
        // leaves begin at the 4.
        do begin++; while (begin < tmp.length() && tmp.charAt(begin) == ' ');
        try
        {
          this.num_seps = new Integer(tmp.substring(begin)).intValue();
        } catch (Exception e) {
          this.num_seps = 0;
        }
      } else if (tmp.toString().indexOf("sepname") > -1) {
        int begin = tmp.toString().indexOf(":");
        do begin++; while (begin < tmp.length() && tmp.charAt(begin) == ' ');
        // Each sepname line appends one name, in file order, with no check for duplicates.
        this.inputs.add(tmp.substring(begin));
      }
      index = data.toString().indexOf("\n", index + 1);
    }
    return 1;
  }
}
