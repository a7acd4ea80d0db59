package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TAuthenticator;
import com.ralletor.bg.core.server.bgmware.BGM_TBasicHeader;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.channels.ClosedByInterruptException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

/**
 * A downloader used to download files asynchronously.
 * The downloader shows a progress bar in activity panel.
 */
public class BG_TURLDownloader
{
    /**
     * Creates a new downloader.
     *
     * @param owner the owner window of the download activity and error messages.
     */
    public BG_TURLDownloader(Window owner)
    {
        iOwner = owner;
    }

    /**
     * Sets the {@code File} of a folder to download the files in.
     *
     * @param downloadFolder a folder to download the files in.
     */
    public void setDestinationFolder(File downloadFolder)
    {
        iDestinationFolder = downloadFolder;
    }

    /**
     * Downloads the URL asynchronously and returns a {@link Future} containing the list of downloaded URL.
     *
     * @param urlToDownload the URL to download.
     * @return a {@code Future}.
     */
    public Future<List<URL>> downloadUrlAsync(URL urlToDownload)
    {
        // -1 marks the total size as unknown; the worker then uses the Content-Length of the first
        // file.
        return downloadUrlsAsync(Collections.singletonList(urlToDownload), -1);
    }

    /**
     * Downloads the URLs asynchronously and returns a {@link Future} containing
     * the list of downloaded URLs.
     *
     * @param urlsToDownload the URLs to download.
     * @param totalContentLength the content length of all URLs.
     * @return a {@code Future}.
     */
    public Future<List<URL>> downloadUrlsAsync(final List<URL> urlsToDownload, final long totalContentLength)
    {
        // A destination folder must be set first. Otherwise this fails before any worker starts.
        Objects.requireNonNull(iDestinationFolder);

        final int urlCount = urlsToDownload.size();

        String msg;
        if (urlCount == 1)
        {
            msg = Loc.translate("applications.download.downloadingxfile", urlCount);
        }
        else
        {
            msg = Loc.translate("applications.download.downloadingxfiles", urlCount);
        }
        SwingWorker<List<URL>, ?> worker = new DownloadUrlsWorker(iOwner, urlsToDownload, iDestinationFolder, totalContentLength);
        BG_TSwingWorkerActivityPanel activityPanel = new BG_TSwingWorkerActivityPanel<>();
        activityPanel.setProgressDoubleSupported(true);
        // A maximum of 1000 gives the bar finer steps than the 0..100 of setProgress, used
        // together with the double progress.
        activityPanel.getProgressBar().setMaximum(1000);
        activityPanel.setMessage(msg);
        // The list must not be empty: the first URL names the first stage.
        activityPanel.setStage(Loc.translate("applications.download.downloadingfile", getFileName(urlsToDownload.get(0))));
        activityPanel.setProgressInfo(" ");
        activityPanel.setSwingWorker(worker);
        worker.execute();
        activityPanel.requestAddActivity(iOwner);
        // SwingWorker is itself a Future, so cancelling the returned value stops the download
        // loop.
        return (Future<List<URL>>)worker;
    }

    /**
     * Gets the filename from the last slash until the end of URL path.
     * In case of no slashes in path, the whole path is returned.
     *
     * @param url the URL to get filename of
     * @return filename
     */
    private static String getFileName(URL url)
    {
        String path = url.getPath();
        int pos = path.lastIndexOf('/');
        if (pos == -1)
        {
            // A path without '/' is returned undecoded.
            return path;
        }
        try
        {
            // "/f/My%20File+1.zip" gives "My File+1.zip"; without the escaping, '+' would decode
            // to a space.
            String title = path.substring(pos + 1).replace("+", "%2B"); // '+' sign must be URL escaped to get it be parsed correctly.
            return URLDecoder.decode(title, StandardCharsets.UTF_8.name());
        }
        catch (UnsupportedEncodingException ex)
        {
            // UTF-8 is always supported, so this is not expected to happen.
            throw new RuntimeException(ex);
        }
    }

    private Window iOwner;
    private File iDestinationFolder;

    /**
     * Worker to download URLs.
     */
    private static class DownloadUrlsWorker extends SwingWorker<List<URL>, Void>
    {
        private Window iOwner;
        private List<URL> iUrls;
        private File iDestinationFolder;
        private long iTotalContentLength;

        private List<URL> iUrlsDownloaded;
        private long iTotalDownloadedContentLength;

        public DownloadUrlsWorker(Window owner, List<URL> urls, File destinationFolder, long totalContentLength)
        {
            iOwner = owner;
            iUrls = urls;
            iDestinationFolder = destinationFolder;
            iTotalContentLength = totalContentLength;

            iUrlsDownloaded = new ArrayList<>();
        }

        @Override
        protected List<URL> doInBackground() throws Exception
        {
            long startTime = System.currentTimeMillis();
            String userAgent = System.getProperty("bgmware.useragent");
            // Cancellation is checked before each file and between reads.
            for (int i = 0; i < iUrls.size() && !isCancelled(); ++i)
            {
                URL url = iUrls.get(i);
                System.out.println("Downloading " + url);
                String fileName = getFileName(url);
                try
                {
                    // Reports progress at the start of each file, with 0 bytes of that file
                    // counted.
                    downloading(url, iTotalDownloadedContentLength, iTotalContentLength);
                    final BGM_TBasicHeader basicHeader;
                    BGM_TAuthenticator authService = BGM_TAuthenticator.getInstance();
                    if (authService != null)
                    {
                        // The authorization header is chosen by the URL's host.
                        basicHeader = authService.getAuthorizationHeader(url.getHost());
                    }
                    else
                    {
                        basicHeader = null;
                    }

                    URLConnection conn = url.openConnection();
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    if (userAgent != null)
                        conn.setRequestProperty("User-Agent", userAgent);
                    if (basicHeader != null)
                        conn.setRequestProperty(basicHeader.getName(), basicHeader.getValue());
                    if (conn instanceof HttpURLConnection)
                    {
                        HttpURLConnection httpConn = (HttpURLConnection) conn;
                        // Any status other than 200 fails, including other 2xx codes.
                        int respCode = httpConn.getResponseCode();
                        final int HTTP_OK = 200;
                        if (respCode != HTTP_OK)
                        {
                            StringBuilder msg = new StringBuilder();
                            msg.append("Http status code: " + respCode + " " + httpConn.getResponseMessage());
                            InputStream istream = httpConn.getErrorStream();
                            if (istream == null)
                            {
                                // Without an error body this falls back to the input stream. For
                                // 4xx and 5xx that throws an IOException, which is wrapped below
                                // as a download failure.
                                istream = conn.getInputStream();
                            }
                            try (BufferedReader reader = new BufferedReader(new InputStreamReader(istream, StandardCharsets.UTF_8)))
                            {
                                String line;
                                while ((line = reader.readLine()) != null)
                                {
                                    msg.append('\n');
                                    msg.append(line);
                                }
                            }
                            throw new RuntimeException(msg.toString());
                        }
                    }
                    // A missing Content-Length gives -1, which leaves the size unknown.
                    long fileSize = conn.getContentLengthLong();
                    // Only when the caller gave no total: the size of the first file becomes the
                    // total.
                    if (iTotalContentLength == -1)
                    {
                        iTotalContentLength = fileSize;
                    }

                    // This method will create the destination folder if it does not exist, it
                    // may fail and that's the reason to test right after that.
                    if (!iDestinationFolder.exists())
                    {
                        iDestinationFolder.mkdirs();
                    }

                    // Checked again because mkdirs can fail without throwing.
                    if (!iDestinationFolder.exists())
                    {
                        throw new Exception("Problem with writing on folder:" + iDestinationFolder);
                    }
                    File downloadFile = new File(iDestinationFolder, fileName);
                    Path destinationPath = iDestinationFolder.toPath().toAbsolutePath().normalize();
                    Path downloadPath = downloadFile.toPath().toAbsolutePath().normalize();
                    // The name is decoded, so "..%2Fx" becomes "../x" and resolves outside the
                    // folder. A URL ending in '/' gives an empty name that resolves to the folder
                    // itself. Both are rejected.
                    if (!downloadPath.startsWith(destinationPath) || downloadPath.equals(destinationPath))
                    {
                        throw new Exception("Invalid file name: " + fileName);
                    }
                    Files.deleteIfExists(downloadFile.toPath());
                    try
                    {
                        download(conn, downloadFile, url);
                    }
                    catch (Exception e)
                    {
                        try
                        {
                            // The partial file is removed. A failed delete is only printed, so the
                            // original exception still propagates.
                            Files.deleteIfExists(downloadFile.toPath());
                        }
                        catch (Exception ed)
                        {
                            ed.printStackTrace();
                        }
                        throw e;
                    }
                    // The total grows by the header size, or by the file length when no size was
                    // given.
                    downloaded(url, fileSize >= 0 ? fileSize : downloadFile.length());
                }
                // If an exception occurs while downloading, we propagate it and the worker
                // finishes abruptly.
                catch (ClosedByInterruptException e)
                {
                    throw e;
                }
                catch (InterruptedException e)
                {
                    throw e;
                }
                catch (CancellationException e)
                {
                    throw e;
                }
                catch (Exception e)
                {
                    // The translated message names the file. done() shows it as the error text.
                    throw new RuntimeException(Loc.translate("applications.download.downloadfailed.info", fileName), e);
                }
            }
            System.out.println("Downloading files completed.");
            long downloadTime = System.currentTimeMillis() - startTime;
            // Bytes per millisecond is about kB/s: 5,000,000 bytes in 2000 ms gives 2500.
            long downloadSpeedKbPerSecond = downloadTime > 0 ? iTotalDownloadedContentLength / downloadTime : 0;
            System.out.println("Downloading files took " + downloadTime + " ms (" + downloadSpeedKbPerSecond + "kB/s)");
            return iUrlsDownloaded;
        }

        @Override
        protected void done()
        {
            try
            {
                get();
            }
            // In these cases the download was cancelled or interrupted and nothing is reported.
            catch (CancellationException | InterruptedException ce)
            {
                return;
            }
            catch (ExecutionException ee)
            {
                // Only Exception causes are shown to the user; Errors are only printed.
                ee.printStackTrace();
                Throwable cause = ee.getCause();
                if (cause instanceof Exception)
                {
                    Msg.err(iOwner, Loc.translate("applications.download.downloadfailed.message"), cause.getLocalizedMessage());
                }
            }
        }

        /**
         * Downloads a file to the disk.
         * Used to download a single file out of the list of files to be downloaded from initial urls list.
         *
         * @param conn the URL connection
         * @param downloadFile the File to download into.
         * @param url the URL to download
         * @throws Exception in case of an error during downloading
         */
        private void download(URLConnection conn, File downloadFile, URL url) throws Exception
        {
            try (BufferedInputStream in = new BufferedInputStream(conn.getInputStream()))
            {
                try (FileOutputStream fout = new FileOutputStream(downloadFile))
                {
                    long fileDownloaded = 0;
                    String fileName = getFileName(url);
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = in.read(buffer)) > 0)
                    {
                        // We consider canceling the process only between each read-write operation.
                        if (isCancelled())
                        {
                            // The catch in doInBackground deletes the partial file and rethrows
                            // this, so done() reports nothing.
                            throw new CancellationException();
                        }

                        fout.write(buffer, 0, bytesRead);
                        fileDownloaded += bytesRead;
                        // Progress counts all earlier files plus the bytes of this file so far.
                        downloading(url, iTotalDownloadedContentLength + fileDownloaded, iTotalContentLength);
                    }
                    System.out.println("Downloading file " + fileName + " completed.");
                }
            }
        }

        /**
         * Reports the download progress.
         */
        private void downloading(URL url, long downloaded, long total)
        {
            // Without a known total no progress can be reported.
            if (total <= 0)
                return;

            try
            {
                // 3 MB of 12 MB gives 0.25 and setProgress(25). If the bytes exceed the given
                // total, setProgress throws, and the catch below only prints it.
                double progress = ((double)downloaded) / total;
                DecimalFormat df = new DecimalFormat("0.0");
                String info = Loc.translate("applications.download.downloadprogress",
                        df.format(downloaded / Math.pow(1024, 2)),
                        df.format(total / Math.pow(1024, 2)));
                String stage = Loc.translate("applications.download.downloadingfile", getFileName(url));
                setProgress((int) (progress * 100));
                // The fixed old values suppress the event when the new value equals them, as with
                // progress 0.0 at the very start.
                firePropertyChange("progressDouble", 0.0, progress);
                firePropertyChange("stage", "", stage);
                firePropertyChange("progressInfo", "", info);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        private void downloaded(URL url, long contentLength)
        {
            iUrlsDownloaded.add(url);
            iTotalDownloadedContentLength += contentLength;
            // The message counts the files still to download, with singular and plural keys.
            int remaining = iUrls.size() - iUrlsDownloaded.size();
            String msg;
            if (remaining == 1)
            {
                msg = Loc.translate("applications.download.downloadingxfile", remaining);
            }
            else
            {
                msg = Loc.translate("applications.download.downloadingxfiles", remaining);
            }
            firePropertyChange("message", "", msg);
        }
    }
}
