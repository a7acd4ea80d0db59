/*
 * Reads a whole text file from a BG_TURL into a String. A proxy's upload link pulls the bytes into
 * memory, and a byte-order mark, if found, is skipped and its charset used; otherwise the given
 * encoding, UTF-8 by default, decodes them.
 */
package com.ralletor.bg.core.server.notify.server;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.dorviza.utl.bom.BOM;
import com.dorviza.utl.bom.BOMInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class NTF_TTextFileReader 
{
	public static String readTextFile(String doctype, BG_TURL url) throws Exception
	{
		return readTextFile(doctype, url, "UTF-8");
	}
    
	public static String readTextFile(String doctype, BG_TURL url, String encoding) throws Exception
	{
		NTF_TProxy proxy = null;
		try
		{
			proxy = new NTF_TProxy(doctype);
			NTF_IUploadLink ulink = proxy.GetUploadLink(null);
			try
			{				
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ulink.PullFile(url, out);
				byte[] content = out.toByteArray();
				
			    ByteArrayInputStream bis = new ByteArrayInputStream(content);
			    BOMInputStream in = new BOMInputStream(bis);
			    try
			    {
			    	// A UTF-8 mark is three bytes, so for 10 bytes of content start becomes 3 and
			    	// len 7, leaving the mark out of the text.
			    	int start = 0, len = content.length;
			    	String charset = encoding;
			        BOM bom = in.getBOM();
			        if (bom != null)
			        {
			        	start += bom.getByteCount();
			        	len -= bom.getByteCount();
			        	charset = bom.getCharsetName();
			        }
			        return new String(content, start, len, charset);
			    }
			    finally
			    {
			    	if (in != null)
			    		in.close();
			    }
			}
			finally
			{
				// Cleanup runs innermost first: the BOM stream, then the link, then the proxy
				// connection, each even when an earlier step throws.
				if (ulink != null)
					ulink.Close();
			}
		}
		finally
		{
			if (proxy != null)
				proxy.CancelConnection();
		}
	}
}
