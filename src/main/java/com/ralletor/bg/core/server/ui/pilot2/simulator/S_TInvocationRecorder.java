/*
 * Records, for one client identification, each invocation made through BGM_TClient or
 * BGM_TAsyncClient as a CSV line written on a single record thread. startRecording registers one
 * handler with both client classes, so invocations from every client instance reach it. The
 * handler drops events from other clients and events whose exception is listed in the request's
 * PIgnoreExceptions, and it queues the rest. All queued tasks share one streamer, which opens the
 * output file on the first recorded event and writes eight fields per line. setOutputFile must be
 * called before the first event, and stopRecording must follow startRecording: it unregisters the
 * handler, queues the close behind pending writes and waits for the executor.
 */
package com.ralletor.bg.core.server.ui.pilot2.simulator;

import com.ralletor.bg.core.server.bgmware.BGM_IInvocationListener;
import com.ralletor.bg.core.server.bgmware.BGM_TAsyncClient;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TInvocationEvent;
import com.ralletor.bg.core.server.bgtypes.BG_EException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * This class adds a listener to both the BGM_TClient and the BGM_TAsyncClient
 * and records the invocations of the client with the given id. <br>
 * <br>
 * Events are recorded in separate thread and written in a CSV file. This is so
 * that the actual execution of the commands is as little as possible
 * influenced.
 */
public class S_TInvocationRecorder
{
    private String mClientId;
    private File mOutputFile;
    private ExecutorService mRecordExecutor;

    private InvocationHandler mInvocationHandler;

    /**
     * The id is compared with equals in methodInvoked, so it must not be null.
     */
    public S_TInvocationRecorder(String aClientId)
    {
        mClientId = aClientId;
    }

    public void setOutputFile(File aFile)
    {
        mOutputFile = aFile;
    }

    public void startRecording()
    {
        // One worker thread serialises all writes, so the streamer's builder, buffer and writer
        // are never shared between threads.
        mRecordExecutor = Executors.newFixedThreadPool(1);
        mInvocationHandler = new InvocationHandler();
        // The listeners are registered on the classes rather than on an instance, so each
        // invocation of any client is delivered and the client id filter does the selecting.
        BGM_TClient.addInvocationListener(mInvocationHandler);
        BGM_TAsyncClient.addInvocationListener(mInvocationHandler);
    }

    public void stopRecording()
    {
        // Both listeners are removed before shutdown so that no new task is submitted to a
        // shut-down executor, which would reject it.
        BGM_TAsyncClient.removeInvocationListener(mInvocationHandler);
        BGM_TClient.removeInvocationListener(mInvocationHandler);

        final InvocationHandler l_Handler = mInvocationHandler;
        // The close is queued behind the write tasks already waiting, so those lines reach the
        // file before the writer closes.
        mRecordExecutor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                l_Handler.close();
            }
        });
        mRecordExecutor.shutdown();
        try
        {
            // Waits up to 2000 ms for queued invocations to be written and the file to be closed.
            mRecordExecutor.awaitTermination(2000, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            // Restore interrupted state...
            Thread.currentThread().interrupt();
        }

        // Drops the handler and its streamer; a later startRecording creates new ones.
        mInvocationHandler = null;
    }

    /**
     * Any source that is not a BGM_TClient is cast to BGM_TAsyncClient.
     */
    private String getClientIdentification(BGM_TInvocationEvent aInvocationEvent)
    {
        Object l_Source = aInvocationEvent.getSource();
        if (l_Source instanceof BGM_TClient)
        {
            return ((BGM_TClient) l_Source).GetIdentification();
        }
        else
        {
            return ((BGM_TAsyncClient) l_Source).GetIdentification();
        }
    }

    /*-----< Nested Classes >-----*/

    private class InvocationHandler implements BGM_IInvocationListener
    {
        private InvocationStreamer mStreamer;

        public InvocationHandler()
        {
            mStreamer = new InvocationStreamer();
        }

        @Override
        public void methodInvoked(BGM_TInvocationEvent aInvocationEvent)
        {
            String l_ClientId = getClientIdentification(aInvocationEvent);
            // The filter runs on the invoking thread before anything is queued, so invocations of
            // other clients cost only this comparison.
            if (!mClientId.equals(l_ClientId))
            {
                return;
            }

            if (shouldDiscardEvent(aInvocationEvent))
            {
                return;
            }

            // Only the queueing happens on the invoking thread; formatting and file I/O run on the
            // record thread.
            mRecordExecutor.submit(new StreamInvocationTask(mStreamer, aInvocationEvent));
        }

        public void close()
        {
            mStreamer.close();
        }

        private boolean shouldDiscardEvent(BGM_TInvocationEvent aInvocationEvent)
        {
            // PIgnoreExceptions holds exception subclass names. With the list ["X"], a
            // BG_EException response whose GetSubClassName is "X" is dropped, while a success
            // response or any other exception is recorded. Without the list, nothing is dropped.
            @SuppressWarnings("unchecked")
            List<String> l_IgnoredServerExceptions = (List<String>) aInvocationEvent.getRequest().get("PIgnoreExceptions");

            if (l_IgnoredServerExceptions != null)
            {
                Object l_Response = aInvocationEvent.getResponse();
                if (l_Response instanceof BG_EException)
                {
                    BG_EException l_Exception = (BG_EException) l_Response;
                    if (l_IgnoredServerExceptions.contains(l_Exception.GetSubClassName()))
                    {
                        // No need to record the exception, nor the time it took
                        // to drop this event!
                        return true;
                    }
                }
            }
            return false;
        }
    }

    private class StreamInvocationTask implements Runnable
    {
        private InvocationStreamer mStreamer;
        private BGM_TInvocationEvent mInvocationEvent;

        public StreamInvocationTask(InvocationStreamer aStreamer, BGM_TInvocationEvent aInvocationEvent)
        {
            mStreamer = aStreamer;
            mInvocationEvent = aInvocationEvent;
        }

        @Override
        public void run()
        {
            try
            {
                // A failed write is printed and the worker thread continues; because the writer
                // stays null, the next event tries to open the file again.
                mStreamer.stream(mInvocationEvent);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private class InvocationStreamer
    {
        private String iFieldSep = ",";
        private String iLineSep = "\r\n";

        // Data keeping, used to prevent garbage creation
        private StringBuilder iStringBuilder;
        private char[] iBuffer;
        private BufferedWriter iWriter;

        public InvocationStreamer()
        {
            iStringBuilder = new StringBuilder(1024);
            iBuffer = new char[4096];
        }

        public void stream(BGM_TInvocationEvent aInvocationEvent) throws Exception
        {
            if (iWriter == null)
            {
                // FileOutputStream without append truncates an existing file at that path on the
                // first recorded invocation.
                iWriter = createOutStream();
            }

            // The fields are: timestamp in ms, sequence number, server name, total time, response
            // size, the request's M value, rpc or arpc, and exception or success. A line reads
            // like 1234567,3,srv,12,256,Get,rpc,success followed by CR LF.
            iStringBuilder.setLength(0);
            iStringBuilder.append(System.currentTimeMillis());
            iStringBuilder.append(iFieldSep);
            iStringBuilder.append(getSequenceNumber(aInvocationEvent));
            iStringBuilder.append(iFieldSep);
            iStringBuilder.append(getServerName(aInvocationEvent));
            iStringBuilder.append(iFieldSep);
            iStringBuilder.append(aInvocationEvent.getTotalTime());
            iStringBuilder.append(iFieldSep);
            iStringBuilder.append(aInvocationEvent.getResponseSize());
            iStringBuilder.append(iFieldSep);
            // String.valueOf writes a null M value as the text null.
            iStringBuilder.append(String.valueOf(aInvocationEvent.getRequest().get("M")));
            iStringBuilder.append(iFieldSep);
            // Any source that is not a BGM_TClient is labelled arpc.
            iStringBuilder.append(aInvocationEvent.getSource() instanceof BGM_TClient ? "rpc" : "arpc");
            iStringBuilder.append(iFieldSep);
            // Any Throwable response is labelled exception; ignored exceptions never get here
            // because they were dropped in the handler.
            iStringBuilder.append(aInvocationEvent.getResponse() instanceof Throwable ? "exception" : "success");
            iStringBuilder.append(iLineSep);
            dumpInto(iWriter);
        }

        public void close()
        {
            closeStream(iWriter);
            iWriter = null;
        }

        private void dumpInto(BufferedWriter aWriter) throws IOException
        {
            int l_StringLength = iStringBuilder.length();
            // The 4096-char buffer normally holds a whole line; a 5000-char line would replace it
            // with a 10000-char array.
            if (l_StringLength > iBuffer.length)
            {
                // Grow the buffer with room to spare
                iBuffer = new char[2 * l_StringLength];
            }
            iStringBuilder.getChars(0, l_StringLength, iBuffer, 0);
            aWriter.write(iBuffer, 0, l_StringLength);
            // Flushing after each line keeps the file up to date even if the stop wait times out.
            aWriter.flush();
        }

        private BufferedWriter createOutStream() throws IOException
        {
            FileOutputStream l_FOS = new FileOutputStream(mOutputFile);
            OutputStreamWriter l_OSW = new OutputStreamWriter(l_FOS, StandardCharsets.UTF_8);
            return new BufferedWriter(l_OSW);
        }

        private void closeStream(BufferedWriter aWriter)
        {
            if (aWriter != null)
            {
                try
                {
                    aWriter.flush();
                    aWriter.close();
                }
                catch (Exception ex)
                {
                    // A close failure is printed, not rethrown, and close() still clears the
                    // writer.
                    System.out.println("Problem closing stream " + ex);
                }
            }
        }

        /**
         * A missing or non-numeric PSimulationSequenceNumber gives -1. Numbers are narrowed with
         * intValue, so a Long 7 gives 7 and a Double 7.9 gives 7.
         */
        private int getSequenceNumber(BGM_TInvocationEvent aInvocationEvent)
        {
            Object l_SequenceNumber = aInvocationEvent.getRequest().get("PSimulationSequenceNumber");

            if (l_SequenceNumber instanceof Number)
            {
                return ((Number) l_SequenceNumber).intValue();
            }
            else
            {
                return -1;
            }
        }

        /**
         * A sync client with a null server name is written as # plus its port, for example #1234.
         * An async client's name is used as it is, and StringBuilder writes a null name as null.
         */
        private String getServerName(BGM_TInvocationEvent aInvocationEvent)
        {
            Object l_Source = aInvocationEvent.getSource();

            if (l_Source instanceof BGM_TClient)
            {
                String l_Result = ((BGM_TClient) l_Source).GetServerName();
                if (l_Result != null)
                {
                    return l_Result;
                }
                else
                {
                    return "#" + ((BGM_TClient) l_Source).getPort();
                }
            }
            else
            {
                return ((BGM_TAsyncClient) l_Source).GetServerName();
            }
        }
    }
}
