/*
 * Copies files between the local disk and server folders through one upload link that a
 * notification proxy for the given host supplies. Upload and Download turn path strings into
 * BG_TURL values with TicketLauncher, take the shared link from GetTransferLink, then push or pull
 * each file and add up the per-file counts. All three methods are synchronized on the instance, so
 * transfers through one FileTransferer run one at a time and reuse the cached link.
 */
package belronix;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.notify.server.NTF_IUploadLink;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;

import java.io.File;

// ************************************************************************
// ********************* FileTransferer **********************************
// ************************************************************************
// helper class

public final class FileTransferer {
    private String iHost;

    // vars/buffers to transfer directly from a barcoserver
    private NTF_TProxy iNTFProxy;
    private NTF_IUploadLink iUploadLink;

    public FileTransferer(String pHost) throws Exception {
        iHost = pHost;
        // The proxy is built here, so a host that cannot be reached makes the constructor throw.
        iNTFProxy = new NTF_TProxy(iHost);
    }

    public synchronized int Upload(File[] pFiles, String pPathDir) throws Exception {
        int tCount = 0;

        BG_TURL tPathURL = TicketLauncher.UNC2BG_TURL(pPathDir);
        NTF_IUploadLink tLink = GetTransferLink();
        for (int i = 0; i < pFiles.length; i++) {
            // An exception from any push ends the loop and is thrown, so files already pushed are
            // not reported in a count.
            tCount += tLink.PushFile(pFiles[i], tPathURL);
        }
        return tCount;
    }

    public synchronized int Download(String[] pPathFiles, File pDir) throws Exception {
        //
        // Convert to bg_turl
        BG_TURL[] tPath = new BG_TURL[pPathFiles.length];
        // Every path is converted before any pull starts, so a bad path throws before a file is
        // fetched.
        for (int i = 0; i < pPathFiles.length; i++) {
            tPath[i] = TicketLauncher.UNC2BG_TURL(pPathFiles[i]);
        }

        //
        // get the binaries to file
        int tCount = 0;
        NTF_IUploadLink tLink = GetTransferLink();
        for (int i = 0; i < pPathFiles.length; i++) {
            tCount += tLink.PullFile(tPath[i], pDir);
        }
        return tCount;
    }

    //
    //Loading utilities
    private synchronized NTF_IUploadLink GetTransferLink() throws Exception {
        // The link is fetched on first use and kept; a null reply is fetched again on the next
        // call.
        if (iUploadLink == null) iUploadLink = iNTFProxy.GetUploadLink(null);
        return iUploadLink;
    }
}
