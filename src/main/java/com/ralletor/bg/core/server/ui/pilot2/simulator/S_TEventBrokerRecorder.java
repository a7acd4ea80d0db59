/*
 * Records each connection-lost and connection-restored event of an event broker as a CSV line
 * holding a millisecond timestamp and the event name. setOutputFile and setEventBroker must be
 * called before startRecording, which creates a one-thread executor and registers a handler with
 * the broker. Each broker callback only queues a task, and that task appends the line through a
 * single streamer shared by all tasks. The streamer opens the file on the first event, so no file
 * is created when no event arrives. stopRecording must follow startRecording: it unregisters the
 * handler, queues the close behind pending writes, then shuts the executor down.
 */
package com.ralletor.bg.core.server.ui.pilot2.simulator;

import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * This class adds a listener to an Event Broker to record any
 * connection lost / connection restored events. <br>
 * <br>
 * Events are recorded in separate thread and written in a CSV file. This is so
 * that the actual execution of the commands is as little as possible
 * influenced.
 */
public class S_TEventBrokerRecorder
{
    private File mOutputFile;

    private EB_TListener mEventBroker;

    private ExecutorService mRecordExecutor;

    private ConnectionHandler mConnectionHandler;

    public void setOutputFile(File aFile)
    {
        mOutputFile = aFile;
    }

    public void setEventBroker(EB_TListener eventBroker)
    {
        mEventBroker = eventBroker;
    }

    public void startRecording()
    {
        // A single thread runs the queued writes one at a time in submission order, so the
        // streamer's builder, buffer and writer are only ever used by that one thread.
        mRecordExecutor = Executors.newFixedThreadPool(1);
        mConnectionHandler = new ConnectionHandler();
        mEventBroker.addConnectionListener(mConnectionHandler);
    }

    public void stopRecording()
    {
        // Unregistering first means no callback submits to the executor after shutdown, where the
        // submit would be rejected with an exception.
        mEventBroker.removeConnectionListener(mConnectionHandler);
        // The writer is closed on the record thread after the lines already queued, so a slow
        // write cannot reopen (and truncate) the file after it was closed.
        final ConnectionHandler l_Handler = mConnectionHandler;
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
            // Waits at most 2000 ms for queued events to be written and the file to be closed.
            mRecordExecutor.awaitTermination(2000, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            // Restore interrupted state...
            Thread.currentThread().interrupt();
        }

        // Drops the handler and its streamer; a later startRecording builds new ones.
        mConnectionHandler = null;
    }

    private class ConnectionHandler implements EB_IConnectionListener
    {
        private EventStreamer mStreamer;

        public ConnectionHandler()
        {
            mStreamer = new EventStreamer();
        }

        public void close()
        {
            mStreamer.close();
        }

        @Override
        public void connectionLost(EB_TConnectionEvent aConnectionEvent)
        {
            // Runs on the broker's thread: it only queues the write and returns.
            mRecordExecutor.submit(new StreamEventTask(mStreamer, aConnectionEvent));
        }

        @Override
        public void connectionRestored(EB_TConnectionEvent aConnectionEvent)
        {
            mRecordExecutor.submit(new StreamEventTask(mStreamer, aConnectionEvent));
        }
    }

    private class StreamEventTask implements Runnable
    {
        private EventStreamer mStreamer;
        private EB_TConnectionEvent mConnectionEvent;

        public StreamEventTask(EventStreamer aStreamer, EB_TConnectionEvent aConnectionEvent)
        {
            mStreamer = aStreamer;
            mConnectionEvent = aConnectionEvent;
        }

        @Override
        public void run()
        {
            try
            {
                mStreamer.stream(mConnectionEvent);
            }
            catch (Exception e)
            {
                // A failed write, for example a file that cannot be opened, is printed and the
                // worker thread keeps running; the writer stays null, so the next event tries to
                // open the file again.
                e.printStackTrace();
            }
        }
    }

    private class EventStreamer
    {
        private String iFieldSep = ",";
        private String iLineSep = "\r\n";

        // Data keeping, used to prevent garbage creation
        private StringBuilder iStringBuilder;
        private char[] iBuffer;
        private BufferedWriter iWriter;

        public EventStreamer()
        {
            iStringBuilder = new StringBuilder(1024);
            iBuffer = new char[4096];
        }

        public void stream(EB_TConnectionEvent aConnectionEvent) throws IOException
        {
            if (iWriter == null)
            {
                // FileOutputStream is opened without append, so an existing file at that path is
                // truncated when the first event is written.
                iWriter = createOutStream();
            }

            iStringBuilder.setLength(0);
            iStringBuilder.append(System.currentTimeMillis());
            iStringBuilder.append(iFieldSep);
            // An ID of 0 is written as connectionLost and any other ID as connectionRestored, so a
            // line reads like 1234567,connectionLost followed by CR LF.
            iStringBuilder.append(0 == aConnectionEvent.getID() ? "connectionLost" : "connectionRestored");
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
            // Lines here are a few dozen chars, so the 4096-char buffer normally never grows; a
            // 5000-char line would replace it with a 10000-char array.
            if (l_StringLength > iBuffer.length)
            {
                // Grow the buffer with room to spare
                iBuffer = new char[2 * l_StringLength];
            }
            iStringBuilder.getChars(0, l_StringLength, iBuffer, 0);
            aWriter.write(iBuffer, 0, l_StringLength);
            // Flushing after every line keeps the file current even if stopRecording never runs or
            // its wait times out.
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
                    // writer afterwards.
                    System.out.println("Problem closing stream " + ex);
                }
            }
        }
    }
}
