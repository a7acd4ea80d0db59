package com.ralletor.bg.core.server.ui.pilot2.simulator;

import com.ralletor.bg.core.server.bgmware.BGM_IInvocationListener;
import com.ralletor.bg.core.server.bgmware.BGM_TAsyncClient;
import com.ralletor.bg.core.server.bgmware.BGM_TAuthenticator;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_THttpException;
import com.ralletor.bg.core.server.bgmware.BGM_TInvocationEvent;
import com.ralletor.bg.core.server.bgmware.BGM_TWebSocketContainerProvider;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.eventbroker.EB_IFailureListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TFailureEvent;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.notify.server.NTF_IUploadLink;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;
import com.dorviza.server.auth.clt.A_TProxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.apache.logging.log4j.ThreadContext;

/**
 * <p>
 * Simulator implementation.
 * </p>
 * 
 */
public class S_TSimulator implements Runnable
{
  /**
   * The custom filename prefix used for the CSV files.
   */
  private String mOutputFilePrefix = "PSRec_";

  /**
   * The client identification to use.
   */
  private String mClientIdentification;

  /**
   * The virtual pilot script to execute.
   */
  private Vector<Hashtable<String, Object>> mScript;

  /**
   * Cache for the {@link EB_TListener EventBroker} instances by client identification.
   */
  private Hashtable<String, ThrottledEventBroker> mEventBrokers;

  /**
   * Cache of clients by server name (or server port) and clientId.
   */
  private Hashtable<String, BGM_TClient> mClients;

  /**
   * Cache of async clients by server name and clientId.
   */
  private Hashtable<String, BGM_TAsyncClient> mAsyncClients;

  /**
   * The instance used for invocation recording.
   */
  private S_TInvocationRecorder mInvocationRecorder;

  /**
   * The instance used to listen for events and log them.
   */
  private S_TEventBrokerRecorder mEventBrokerRecorder;

  /**
   * The thread started listening to the EventBroker and process events.
   */
  private ThrottledEventBroker mEventBrokerListener;

  /**
   * Lock object used to prevent simultaneous access to shared objects used by multiple-threads (ex: for BGM_TClient, etc.)
   */
  private static Object mClientLock = new Object();

  /**
   * Null when no credentials were supplied. A relogon replaces it.
   */
  private A_TProxy mLogonProxy;
  /**
   * Recreated on every logon, and shut down by logoff.
   */
  private ScheduledExecutorService mKeepSessionAliveService;
  /**
   * True only while requestAuthentication is performing its logon.
   */
  private boolean mAuthenticating = false;

  /**
   * The default server host used to connect to if the script does not specify a host.
   */
  private String mHost;

  /**
   * Observes the lifecycle of the simulator instance.
   */
  private com.ralletor.bg.core.server.ui.pilot2.simulator.S_ISimulatorObserver mObserver;

  /**
   * The username used for logon purposes (if null or isEmpty logon will NOT be called for this simulation instance).
   */
  private String mUserName;

  /**
   * The password used for login purposes.
   */
  private String mPassword;

  /**
   * The RPC authenticator retrieved from the A_TProxy instance after logon.
   */
  private BGM_TAuthenticator mAuthenticator;

  /**
   * The number of iterations the script will be performed.<br>
   * By default a initial value of -1 is set indicating an infinite number of iterations.
   */
  private int mIterationsCount;

  /**
   * The throughput to emulate for incoming events (bytes per ms).<br>
   */
  private int mThroughput;

  /**
   * The latency to use on the server side of the connection (ms)<br>
   */
  private int mLatency;

  /**
   * The jitter to use on the server side of the connection (ms)<br>
   * <b>Note:</b> The jitter is used in conjunction with the latency to get an actualLatency value as follows:<br>
   * actualLatency = latency + nextGaussianRandom(jitter)
   */
  private int mJitter;

  /**
   * Specifies if the event broker handler should be installed.<br>
   * With this option enabled event broker connection failures are handled.
   */
  private boolean mInstallEventBrokerHandler;

  /**
   * The recordings file to use for recording the simulation.
   */
  private File mInvocationRecordingsFile;

  /**
   * The recordings file to use for recording the received events.
   */
  private File mEventBrokerRecordingsFile;

  /**
   * The context currently associated with this simulator instance.
   */
  private Hashtable<String, Object> mContext;

  /**
   * Override rules installed by this implementation.
   */
  private Hashtable<String, OverrideRule> mOverrideRules;

  /**
   * Exception rules installed by this implementation.
   */
  private Hashtable<String, ExceptionRule> mExceptionRules;

  /**
   * Extraction rules installed by this implementation.
   */
  private Hashtable<String, ExtractionRule> mExtractionRules;

  /**
   * Set of transactional methods.
   */
  private HashSet<String> mTransactionalMethods;

  /**
   * Flag used to notify execution was interrupted.
   */
  private boolean mInterrupted = false;

  /**
   * Entry point, creates a new instance from the system properties and runs it on the current thread.
   * 
   * @param args not used
   */
  @SuppressWarnings("unchecked")
  public static void main(String[] args)
  {
    try
    {
      // Set diagnostic context
      ThreadContext.put("clientId", System.getProperty("clientId"));
      S_TLogger.initialize(System.getProperty("userName"));

      System.out.println("Starting Virtual Pilot");
      System.out.println("Pilot Simulator Version: " + BG_TBuildInfo.GetMajorVersion() + " " + BG_TBuildInfo.GetBuildNumber());
      System.out.println("Running Process as: " + System.getProperty("user.name"));
      System.out.println("Running on os: " + System.getProperty("os.name")
          + " version:" + System.getProperty("os.version") + " arch:" + System.getProperty("os.arch"));
      System.out.println("Running on java version: " + System.getProperty("java.version") + " vm version:" 
          + System.getProperty("java.vm.version"));
      System.out.println("Maximum Heap Size: " + Runtime.getRuntime().maxMemory() + " bytes");

      // Overridden user agent by application
      BGM_TClient.SetUserAgent(getSimulatorUserAgent());

      // Enable exception logging when retrying calls.
      // For the simulator we need to log these kind of errors to know when retries are done.
      //
      BGM_TClient.SetRPCRetriesExceptionLogging(true);

      String server = System.getProperty("server");
      String clientId = System.getProperty("clientId");

      // Only properties that are present are copied. A non-numeric integer property throws
      // NumberFormatException here, and the simulator never runs.
      Hashtable settings = new Hashtable();

      String[] stringKeys = new String[] { "server", "userName", "password", "recordingsFile", "eventBrokerRecordingsFile" };
      for (String key : stringKeys)
      {
        String value = System.getProperty(key);
        if (value != null)
          settings.put(key, value);
      }
      String[] intKeys = new String[] { "iterationsCount", "throughput", "latency", "jitter" };
      for (String key : intKeys)
      {
        String value = System.getProperty(key);
        if (value != null)
          settings.put(key, Integer.valueOf(value));
      }
      // Install the event broker listener
      settings.put("eventBrokerListener", Boolean.TRUE);

      // Any https communication done will be done using websocket tunnel
      //
      boolean tunnelEnabled = "1".equals(System.getProperty("tunnel"));
      // The property must be set before any ThrottledEventBroker is constructed, because the
      // broker reads it once in its constructor.
      if (tunnelEnabled)
        System.setProperty("bgm.usetunnel", "1");

      System.out.println("Tunneling over https enabled: " + tunnelEnabled);

      Vector<Hashtable<String, Object>> script = null;
      String scenarioFile = System.getProperty("scenarioFile");
      // A scenario file takes precedence over scenarioName. Otherwise the script is loaded from
      // the server with an RPC, and the client is cancelled afterwards.
      if (scenarioFile != null)
      {
        FileInputStream stream = new FileInputStream(new File(scenarioFile));
        try
        {
          script = (Vector<Hashtable<String, Object>>) new BG_TInputStream(stream).ReadObject();
          System.out.println("Executing scenario file: " + scenarioFile);
        }
        finally
        {
          stream.close();
        }
      }
      else
      {
        String scenarioName = System.getProperty("scenarioName");
        BGM_TClient client = null;
        try
        {
          client = new BGM_TClient(server, "JNotify");

          Hashtable params = new Hashtable(4);
          params.put("M", "RSCLoad");
          params.put("P1", "SIM");
          params.put("P2", scenarioName);
          params.put("PZIPPED", Boolean.TRUE);

          BG_TDataBlock block = (BG_TDataBlock) client.RPC(25000, params);

          script = (Vector<Hashtable<String, Object>>) new BG_TInputStream(new ByteArrayInputStream(block.GetData())).ReadObject();

          System.out.println("Executing scenario: " + scenarioName);
        }
        finally
        {
          if (client != null)
            client.CancelConnection();
        }
      }

      // run executes on the main thread, so a ShutDownVirtualPilots event interrupts this thread.
      new S_TSimulator(clientId, script, settings).run();
    }
    catch (InterruptedException e)
    {
      // Interrupted, stopping is reported in finally
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        // The websocket container is disposed even after a failed run, and a failure here is only
        // printed.
        BGM_TWebSocketContainerProvider.disposeWebSocketContainer();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      System.out.println("Stopping Virtual Pilot");
    }
  }

  /**
   * Creates a new instance that executes the specified script. Optionally multiple executions of the script can be
   * specified in the settings (if iterationsCount is > 0).<br>
   * <b>Note:</b> The <i>script</i> vector is a vector with table entries that contain the serverName and clientId to
   * use, and the request hashtable to be executed.
   * 
   * @param clientIdentification The client identification to pass in the RPC to identify this simulator instance.
   * @param script The script to execute.
   * @param settings optional simulator settings.
   */
  public S_TSimulator(String clientIdentification, Vector<Hashtable<String, Object>> script, Map<String, Object> settings)
  {
    mClientIdentification = clientIdentification;
    mScript = script;

    if (settings != null)
    {
      // With no settings at all, mHost stays null and the iteration count keeps its default of 0,
      // which means the script repeats until interrupted.
      mHost = (String) settings.get("server");
      if (mHost == null)
        mHost = Finder.getHost();

      mUserName = (String) settings.get("userName");
      mPassword = (String) settings.get("password");

      Integer iterationsCount = (Integer) settings.get("iterationsCount");
      if (iterationsCount != null)
        mIterationsCount = iterationsCount.intValue();
      else
        mIterationsCount = -1;

      Integer throughput = (Integer) settings.get("throughput");
      if (throughput != null)
        mThroughput = throughput.intValue();
      else
        mThroughput = -1;

      Integer latency = (Integer) settings.get("latency");
      if (latency != null)
        mLatency = latency.intValue();
      else
        Integer.valueOf(-1);

      Integer jitter = (Integer) settings.get("jitter");
      if (jitter != null)
        mJitter = jitter.intValue();
      else
        mJitter = -1;

      Boolean eventBrokerListener = (Boolean) settings.get("eventBrokerListener");
      mInstallEventBrokerHandler = Boolean.TRUE.equals(eventBrokerListener);

      String recordingsFile = (String) settings.get("recordingsFile");
      try
      {
        // An explicit recordingsFile takes precedence over recordingsFolder.
        if (recordingsFile != null)
          mInvocationRecordingsFile = new File(recordingsFile);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      if (mInvocationRecordingsFile == null)
      {
        String recordingsFolder = (String) settings.get("recordingsFolder");
        if (recordingsFolder != null)
        {
          // For example, folder "rec" and client "c1" give "rec/PSRec__c1/invocations.csv", where
          // the prefix and the separator add two underscores.
          String outputClientFolderPath = recordingsFolder + File.separatorChar
              + mOutputFilePrefix + "_" + mClientIdentification;
          String recordingsPath = outputClientFolderPath + File.separatorChar + "invocations.csv";

          mInvocationRecordingsFile = new File(recordingsPath);
        }
      }

      if (mInvocationRecordingsFile != null)
      {
        File parentFolder = mInvocationRecordingsFile.getParentFile();
        // The recorder's parent folders are created up front. The result of mkdirs is not checked.
        if (parentFolder != null)
          parentFolder.mkdirs();
      }

      String eventBrokerRecordingsFile = (String) settings.get("eventBrokerRecordingsFile");
      try
      {
        if (eventBrokerRecordingsFile != null)
        {
          mEventBrokerRecordingsFile = new File(eventBrokerRecordingsFile);
          File parentFolder = mEventBrokerRecordingsFile.getParentFile();
          if (parentFolder != null)
            parentFolder.mkdirs();
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    mEventBrokers = new Hashtable<String, ThrottledEventBroker>();
    mClients = new Hashtable<String, BGM_TClient>();
    mAsyncClients = new Hashtable<String, BGM_TAsyncClient>();

    mContext = new Hashtable<String, Object>();

    // Rules Repositories
    mOverrideRules = new Hashtable<String, OverrideRule>();
    mExtractionRules = new Hashtable<String, ExtractionRule>();
    mExceptionRules = new Hashtable<String, ExceptionRule>();

    // Transactional methods repository.
    mTransactionalMethods = new HashSet<String>();

    // The rule tables must exist before these calls fill them.
    installRules();
    installTransactionalMethods();
  }

  /**
   * Sets the simulator observer for this simulation instance.
   * 
   * @param observer the observer.
   */
  public void setSimulatorObserver(S_ISimulatorObserver observer)
  {
    mObserver = observer;
  }

  /**
   * Runs the simulation with the configuration passed in the constructor.<br>
   * 
   * <h3>Automation Engine specifics</h3>
   * <ul>
   * <li>This method will install the event broker listener if the mInstallEventBrokerHandler flag is on.</li>
   * <li>Whenever connectionFailed event is received due to a 401 error, the logon will be performed again.</li>
   * </ul>
   */
  @Override
  public void run()
  {
    try
    {
      if (mInvocationRecordingsFile != null)
      {
        // Recorders are created before logon so logon-time activity can be recorded, and they are
        // stopped last in finally.
        mInvocationRecorder = new S_TInvocationRecorder(mClientIdentification);
        mInvocationRecorder.setOutputFile(mInvocationRecordingsFile);
        mInvocationRecorder.startRecording();
      }
      if (mEventBrokerRecordingsFile != null)
      {
        mEventBrokerRecorder = new S_TEventBrokerRecorder();
        mEventBrokerRecorder.setOutputFile(mEventBrokerRecordingsFile);
      }

      // Add invocation listener re-logging on authentication failures.
      //
      BGM_TClient.addInvocationListener(new AuthenticationFailureHandler());

      // Logon if credentials are specified
      try
      {
        logon();
      }
      catch (Exception e)
      {
        e.printStackTrace();
        System.out.println("Logon failed. Exiting virtual pilot.");
        // A logon failure ends the whole JVM with status 0. The finally block below does not run
        // its cleanup in that case.
        System.exit(0);
      }

      // The listener is installed after logon because the broker is built with mAuthenticator,
      // which logon sets.
      ThrottledEventBroker eventBrokerListener = installEventBrokerListener();
      if (eventBrokerListener != null && mEventBrokerRecorder != null)
      {
        mEventBrokerRecorder.setEventBroker(eventBrokerListener);
        mEventBrokerRecorder.startRecording();
      }

      int iteration = 0;
      while (!mInterrupted)
      {
        // Values extracted in one iteration never carry over to the next, so every iteration
        // reopens its own sessions.
        mContext.clear();

        // A count of zero or less, including the -1 default, repeats the script until interrupted.
        // A count of 3 runs iterations 0, 1 and 2 and stops when iteration reaches 3.
        if (mIterationsCount > 0 && iteration >= mIterationsCount)
          break; // Exit loop

        if (mObserver != null)
          mObserver.simulationIndexChanged(this, iteration);

        iteration++;

        // Give virtual pilots time to go in stable state.
        //
        try
        {
          // The 500 ms pause also runs before the first iteration, and an interrupt during it ends
          // the simulation at once.
          Thread.sleep(500);
        }
        catch (InterruptedException e)
        {
          break; // Interrupted because of ShutDownVirtualPilots event
        }

        // Execute script
        for (int i = 0, count = mScript.size(); i < count; i++)
        {
          Hashtable params = (Hashtable) mScript.get(i);

          String type = (String) params.get("cmd");
          if ("rpc".equals(type))
          {
            String serverName = (String) params.get("serverName");
            Integer serverPort = (Integer) params.get("serverPort");
            String clientId = (String) params.get("clientId");
            BGM_TClient client = getClient(serverName, serverPort, clientId);
            int timeout = ((Integer) params.get("timeout")).intValue();
            Hashtable request = (Hashtable) params.get("request");
            // This key selects the rules and the transactional check. For example, serverName
            // "TaskManager" with M "QTO" gives "TaskManager-QTO". A port-only entry has a null
            // serverName and gets a key such as "null-QTO", which matches no rule.
            String methodLookupKey = serverName + "-" + ((String) request.get("M"));
            try
            {
              // Adds simulation sequence number to request
              request = new Hashtable(request);
              request.put("PSimulationSequenceNumber", Integer.valueOf(i));

              // If interrupted do not execute non transactional methods.
              if (mInterrupted && !mTransactionalMethods.contains(methodLookupKey))
                continue;

              // Apply any override rules
              OverrideRule overrideRule = mOverrideRules.get(methodLookupKey);
              if (overrideRule != null)
              {
                try
                {
                  overrideRule.override(serverName, clientId, request, mContext);
                }
                catch (Exception e)
                {
                  // Notify problem and skip call
                  System.out.println("Skipping RPC call as override failed (" + methodLookupKey + ")");
                  continue;
                }
              }

              // Execute invocation
              Object response = client.RPC(timeout, request);

              // Apply any extraction rules
              ExtractionRule extractionRule = mExtractionRules.get(methodLookupKey);
              if (extractionRule != null)
              {
                try
                {
                  extractionRule.extract(serverName, clientId, request, response, mContext);
                }
                catch (Exception e)
                {
                  e.printStackTrace();
                }
              }
            }
            catch (InterruptedException e)
            {
              // The remaining script entries still run, limited to transactional ones, and the
              // while loop then ends on its next check.
              mInterrupted = true;
              continue;
            }
            catch (Exception e)
            {
              e.printStackTrace();

              // Apply any exception extraction rules
              ExceptionRule exceptionRule = mExceptionRules.get(methodLookupKey);
              if (exceptionRule != null)
              {
                try
                {
                  exceptionRule.handle(e, serverName, clientId, request, mContext);
                }
                catch (Exception ignore)
                {
                  e.printStackTrace();
                }
              }
            }
          }
          else if ("arpc".equals(type))
          {
            String serverName = (String) params.get("serverName");
            String clientId = (String) params.get("clientId");
            BGM_TAsyncClient asyncClient = getAsyncClient(serverName, clientId);
            int timeout = ((Integer) params.get("timeout")).intValue();
            Hashtable request = (Hashtable) params.get("request");

            // Adds simulation sequence number to request
            request = new Hashtable(request);
            request.put("PSimulationSequenceNumber", Integer.valueOf(i));

            try
            {
              if (!mInterrupted)
                asyncClient.ARPC(timeout, request);
            }
            catch (InterruptedException e)
            {
              mInterrupted = true;
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
          }
          else if ("delay".equals(type))
          {
            if (mInterrupted)
              continue;

            long duration = ((Long) params.get("duration")).longValue();
            try
            {
              Thread.sleep(duration);
            }
            catch (InterruptedException e)
            {
              mInterrupted = true;
            }
          }
          else if ("download".equals(type))
          {
            // Downloads the file referenced by the uri extracted from a previous call
            //
            String clientId = (String) params.get("clientId");
            String uriKey = clientId + "-uri";
            // The uri is stored under this key by the ExtractFromStringRule installed for
            // WFMgr-GetWFReport.
            String uri = (String) mContext.get(uriKey);
            if (uri == null)
            {
              System.out.println("Skipping download as uri is not set");
              continue;
            }

            NTF_TProxy uploadCenter = new NTF_TProxy(mHost);
            try
            {
              uploadCenter.setAuthenticator(mAuthenticator);
              try
              {
                NTF_IUploadLink uploadLink = uploadCenter.GetUploadLink(null);
                try
                {
                  // The file content is pulled and discarded. Only the transfer matters.
                  uploadLink.PullFile(new BG_TURL(uri), new NullOutputStream());
                }
                finally
                {
                  if (uploadLink != null)
                    uploadLink.Close();
                }
              }
              catch (Exception e)
              {
                e.printStackTrace();
              }
            }
            finally
            {
              uploadCenter.CancelConnection();
            }
          }
        }
      }
    }
    catch (InterruptedException e)
    {
      mInterrupted = true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      // Logoff stops the keep-alive executor before the session is logged out, so no touch runs
      // against a closed session.
      logoff();
      
      if (mLogonProxy != null)
        mLogonProxy.CancelConnection();

      if (mEventBrokerListener != null)
        mEventBrokerListener.Stop();

      for (BGM_TClient connection : mClients.values())
        connection.CancelConnection();
      mClients.clear();

      for (BGM_TAsyncClient connection : mAsyncClients.values())
        connection.CancelConnection();
      mAsyncClients.clear();

      if (mInvocationRecorder != null)
        mInvocationRecorder.stopRecording();
      if (mEventBrokerRecorder != null)
        mEventBrokerRecorder.stopRecording();

      if (mObserver != null)
        mObserver.stateChanged(this, "done");
    }
  }

  /**
   * Installs rules used to customize auxiliary execution and support execution of parallel scenarios.
   */
  private void installRules()
  {
    // Extraction rules to retrieve query handlers by service name
    mExtractionRules.put("TaskManager-QTO", new ExtractSessionRule("QT-sessionID", "QT-opened"));
    mOverrideRules.put("TaskManager-QTG", new DefaultOverrideRule("QT-sessionID", "P1")
        .and(new IgnoreIllegalQueryExceptionsRule("QT-opened")));
    mOverrideRules.put("TaskManager-QTC", new DefaultOverrideRule("QT-sessionID", "P1")
        .and(new IgnoreIllegalQueryExceptionsRule("QT-opened")));
    mOverrideRules.put("TaskManager-QTF", new DefaultOverrideRule("QT-sessionID", "P1")
        .and(new IgnoreIllegalQueryExceptionsRule("QT-opened")));

    // The task extracted from the query result is used to override the task related calls.
    mExtractionRules.put("TaskManager-QTG", new ExtractFromVectorRule("task", 1));
    mOverrideRules.put("TaskManager-GetMessages", new OverrideFromVectorRule("task", 0, "P1"));
    mOverrideRules.put("TaskManager-GetTaskTicket", new OverrideFromVectorRule("task", 0, "P1"));
    mOverrideRules.put("TaskManager-GetAnnotation", new OverrideFromVectorRule("task", 0, "P1"));
    mOverrideRules.put("TaskManager-GetTaskInfo", new OverrideFromVectorRule("task", 0, "P1"));

    mOverrideRules.put("WFMgr-GetWFReport", new OverrideFromVectorRule("task", 0, "P1"));

    mExceptionRules.put("TaskManager-QTG", new IllegalQueryExceptionRule("QT-sessionID"));

    mExtractionRules.put("WFMgr-GetWFReport", new ExtractFromStringRule("uri"));

    // Element server queries
    mExtractionRules.put("ElemServer-jqs", new ExtractSessionRule("JQ-sessionID"));
    mOverrideRules.put("ElemServer-jqg", new DefaultOverrideRule("JQ-sessionID", "P1"));
    mOverrideRules.put("ElemServer-jqc", new DefaultOverrideRule("JQ-sessionID", "P1"));
    mExceptionRules.put("ElemServer-jqg", new IllegalQueryExceptionRule("JQ-sessionID"));

    mExtractionRules.put("ElemServer-cqs", new ExtractSessionRule("CQ-sessionID"));
    mOverrideRules.put("ElemServer-cqg", new DefaultOverrideRule("CQ-sessionID", "P1"));
    mOverrideRules.put("ElemServer-cqc", new DefaultOverrideRule("CQ-sessionID", "P1"));
    mExceptionRules.put("ElemServer-cqg", new IllegalQueryExceptionRule("CQ-sessionID"));

    // Upload Center pqs
    mExtractionRules.put("UploadCenter-pqo", new ExtractSessionRule("PQ-sessionID"));
    mOverrideRules.put("UploadCenter-pqg", new DefaultOverrideRule("PQ-sessionID", "P1"));
    mOverrideRules.put("UploadCenter-pqc", new DefaultOverrideRule("PQ-sessionID", "P1"));
    mExceptionRules.put("UploadCenter-pqg", new IllegalQueryExceptionRule("PQ-sessionID"));

    // FRIP2JDF queries
    mExtractionRules.put("Frip2JDF-fph-plsepqo", new ExtractSessionRule("PLSEPQ-sessionID"));
    mOverrideRules.put("Frip2JDF-fph-plsepqc", new DefaultOverrideRule("PLSEPQ-sessionID", "P1"));
    mOverrideRules.put("Frip2JDF-fph-plsepqg", new DefaultOverrideRule("PLSEPQ-sessionID", "P1"));
    mExceptionRules.put("Frip2JDF-fph-plsepqg", new IllegalQueryExceptionRule("PLSEPQ-sessionID"));

    // Element server beans
    mExtractionRules.put("ElemServer-$createBean", new ExtractFromStringRule("beanID"));
    mOverrideRules.put("ElemServer-execute", new DefaultOverrideRule("beanID", "BeanID"));
    mOverrideRules.put("ElemServer-size", new DefaultOverrideRule("beanID", "BeanID"));
    mOverrideRules.put("ElemServer-list", new DefaultOverrideRule("beanID", "BeanID"));
    mOverrideRules.put("ElemServer-remove", new DefaultOverrideRule("beanID", "BeanID"));
    mOverrideRules.put("ElemServer-$removeBean", new DefaultOverrideRule("beanID", "BeanID"));
  }

  /**
   * Installs transactional methods.
   */
  private void installTransactionalMethods()
  {
    // These methods are transactional and are executed even
    // if the simulator was interrupted so the scenario can be closed.
    mTransactionalMethods.add("TaskManager-QTO");
    mTransactionalMethods.add("TaskManager-QTC");
    mTransactionalMethods.add("ElemServer-jqs");
    mTransactionalMethods.add("ElemServer-jqc");
    mTransactionalMethods.add("UploadCenter-pqo");
    mTransactionalMethods.add("UploadCenter-pqc");
    mTransactionalMethods.add("Frip2JDF-fph-plsepqo");
    mTransactionalMethods.add("Frip2JDF-fph-plsepqc");
    mTransactionalMethods.add("ElemServer-$createBean");
    mTransactionalMethods.add("ElemServer-$removeBean");
  }

  /**
   * Logon with the provided user credentials and set the application name.
   * 
   * @throws Exception if something goes wrong with the logon process.
   */
  private void logon() throws Exception
  {
    // When either credential is missing or empty, no logon takes place. mLogonProxy and
    // mAuthenticator stay null, and clients are created without an authenticator.
    if (mUserName == null || mUserName.isEmpty() ||
        mPassword == null || mPassword.isEmpty())
    {
      // Nothing to do
      return;
    }

    String localUserName = mUserName;
    // The client identification is a global BGM_TClient setting. The static lock keeps simulators
    // on other threads from swapping it while the proxy is created, and finally restores the
    // earlier value even if construction fails.
    synchronized (mClientLock)
    {
      String currentClientIdentification = (String) System.getProperties().get("bgmware.clientidf");
      try
      {
        BGM_TClient.SetClientIdentification(mClientIdentification);
        mLogonProxy = new A_TProxy(mHost);
      }
      finally
      {
        BGM_TClient.SetClientIdentification(currentClientIdentification);
      }
    }
    mLogonProxy.login(localUserName, mPassword.toCharArray());

    // Retrieve authenticator from proxy.
    // BGM_TClient and BGM_TAsyncClient will have this instance set as authenticator.
    //
    mAuthenticator = mLogonProxy.getAuthenticator();
    // The application name is set only after login succeeds. A login failure propagates to the
    // caller with the authenticator unchanged.
    mLogonProxy.setApplicationName("Automation Engine Virtual Pilot");

    // A relogon reaches this point as well, restarting the keep-alive schedule for the new
    // session.
    scheduleSessionAliveService();
  }

  /**
   * Logoff from the server
   */
  private void logoff()
  {
    try
    {
      shutdownSessionAliveService();
      if (mLogonProxy != null)
        mLogonProxy.logout();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Installs the EventBroker listener for stop events.
   * 
   * <ul>
   * <li><b>Note:</b> The listener is only installed if the eventBrokerListener setting is enabled.</li>
   * </ul>
   * 
   * @return the throttled event broker instance.
   */
  private ThrottledEventBroker installEventBrokerListener()
  {
    if (!mInstallEventBrokerHandler)
      return null;
    try
    {
      mEventBrokerListener = getEventBroker(mClientIdentification);
      mEventBrokerListener.setThroughput(mThroughput);
      mEventBrokerListener.setLatency(mLatency);
      mEventBrokerListener.setJitter(mJitter);
      mEventBrokerListener.SetHandler(new EventBrokerHandler(Thread.currentThread()));
      mEventBrokerListener.addFailureListener(new ConnectionFailureHandler());

      for (String type : Arrays.asList("QA", "Alert_GUI", "Heartbeat", "Pilot_EC", "BGMD", "ElemServer",
          "QueueSystem", "TaskManager", "ContainerServer", "Hotfolders", "SN", "Dispatcher", "CFS",
          "TicketServer", "FlexRipControl", "Containerserver", "DEV", "SnD",
          "PlPlugIn", "FastTrack", "BSProducts", "BUC", "MQPlugIn", "CloudEvent"))
      {
        Hashtable triggerFilter = new Hashtable();
        triggerFilter.put("Type", type);
        mEventBrokerListener.AddFilter(triggerFilter);
      }

      // Listen to favourite ticket changes.
      //
      Hashtable favTicketsChangedFilter = new Hashtable();
      favTicketsChangedFilter.put("Operation", "FavTicketsChanged");
      mEventBrokerListener.AddFilter(favTicketsChangedFilter);

      // Filter file events
      //
      Hashtable fileEventFilter = new Hashtable();
      fileEventFilter.put("FILEEVENT", Boolean.TRUE);
      mEventBrokerListener.AddFilter(fileEventFilter);
      
      // Filter TTQ events
      //
      Hashtable ttqFilter = new Hashtable();
      ttqFilter.put("TTQ", Boolean.TRUE);
      mEventBrokerListener.AddFilter(ttqFilter);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
    return mEventBrokerListener;
  }

  /**
   * Creates and returns the event broker instance used to install the listeners for alerts.
   * 
   * @param clientId the clientId to assign to the event broker.
   * @return the event broker instance.
   * @throws Exception if something goes wrong while creating the event broker instance.
   */
  private ThrottledEventBroker getEventBroker(String clientId) throws Exception
  {
    synchronized (mClientLock)
    {
      String currentClientIdentification = (String) System.getProperties().get("bgmware.clientidf");
      // Both the global authenticator and the client identification are switched while the broker
      // is built, and both are restored in finally.
      BGM_TAuthenticator oldAuthenticator = BGM_TAuthenticator.getInstance();
      try
      {
        BGM_TAuthenticator.setInstance(mAuthenticator);
        BGM_TClient.SetClientIdentification(mClientIdentification);

        String clientIdentification = clientId;
        // There is one broker per client identification. run passes this simulator's own
        // identification, so each instance reuses its single broker.
        ThrottledEventBroker eventBroker = mEventBrokers.get(clientIdentification);
        if (eventBroker == null)
        {
          eventBroker = new ThrottledEventBroker(mHost);
          eventBroker.setAuthenticator(mAuthenticator);
          eventBroker.setConnectionMonitoringEnabled(true);

          mEventBrokers.put(clientIdentification, eventBroker);
        }
        return eventBroker;
      }
      finally
      {
        BGM_TClient.SetClientIdentification(currentClientIdentification);
        BGM_TAuthenticator.setInstance(oldAuthenticator);
      }
    }
  }

  /**
   * Returns the async proxy used for the specified serverName and clientId.
   * 
   * @param serverName the serverName to connect to.
   * @param clientId the clientId to assign to the connection.
   * @return the proxy.
   */
  private BGM_TAsyncClient getAsyncClient(String serverName, String clientId)
  {
    synchronized (mClientLock)
    {
      String currentClientIdentification = (String) System.getProperties().get("bgmware.clientidf");
      try
      {
        BGM_TClient.SetClientIdentification(mClientIdentification);

        if (serverName == null)
          return null;

        // Cache keys combine server and clientId, for example "ElemServer-c1". A null serverName
        // returns null with nothing cached.
        String key = serverName + "-" + clientId;
        BGM_TAsyncClient invoker = mAsyncClients.get(key);
        if (invoker == null)
        {
          invoker = new BGM_TAsyncClient(mHost, serverName);
          invoker.setAuthenticator(mAuthenticator);
          mAsyncClients.put(key, invoker);
        }
        return invoker;
      }
      finally
      {
        BGM_TClient.SetClientIdentification(currentClientIdentification);
      }
    }
  }

  /**
   * Returns the proxy used for the specified serverName or serverPort and clientId.<br>
   * <b>Note:</b> This method is thread safe.
   * 
   * @param serverName the serverName (if not null) to connect to using proxy resolver.
   * @param serverPort the server port to connect to (if not null) by directly connecting to the host.
   * @param clientId the clientId to assign to the connection.
   * @return the proxy.
   * @throws Exception if something goes wrong while retrieving the proxy instance.
   */
  private BGM_TClient getClient(String serverName, Integer serverPort, String clientId) throws Exception
  {
    synchronized (mClientLock)
    {
      String currentClientIdentification = (String) System.getProperties().get("bgmware.clientidf");
      try
      {
        BGM_TClient.SetClientIdentification(mClientIdentification);

        BGM_TClient client = null;
        // A serverName takes precedence over serverPort. Port clients connect directly to mHost
        // and get no authenticator. When both are null, this returns null.
        if (serverName != null)
        {
          String key = serverName + "-" + clientId;
          client = mClients.get(key);
          if (client == null)
          {
            client = new BGM_TClient(mHost, serverName);
            client.setAuthenticator(mAuthenticator);
            mClients.put(key, client);
          }
        }
        else if (serverPort != null)
        {
          String key = serverPort + "-" + clientId;
          client = mClients.get(key);
          if (client == null)
          {
            client = new BGM_TClient(mHost, serverPort.intValue());
            mClients.put(key, client);
          }
        }
        return client;
      }
      finally
      {
        BGM_TClient.SetClientIdentification(currentClientIdentification);
      }
    }
  }

  /**
   * Schedules executor for session keep alive request to server.
   */
  private void scheduleSessionAliveService()
  {
    // Each logon, including a relogon, replaces the previous keep-alive executor rather than
    // adding another.
    if (mKeepSessionAliveService != null)
    {
      mKeepSessionAliveService.shutdownNow();
      mKeepSessionAliveService = null;
    }

    mKeepSessionAliveService = Executors
        .newScheduledThreadPool(1, new KeepSessionAliveThreadFactory());
    // The first touch happens 5 minutes after logon, and then one every 5 minutes on a single
    // daemon thread.
    mKeepSessionAliveService.scheduleAtFixedRate(new KeepSessionAliveWorker(),
        5, 5, TimeUnit.MINUTES);
  }

  /**
   * Shutdown executor for session keep alive request to server.
   */
  private void shutdownSessionAliveService()
  {
    try
    {
      if (mKeepSessionAliveService != null)
      {
        mKeepSessionAliveService.shutdownNow();
        mKeepSessionAliveService = null;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Tries to relogon
   */
  private void requestAuthentication()
  {
    try
    {
      // A failure reported while logon is running returns here without starting a second close and
      // relogon cycle.
      if (mAuthenticating)
        return;

      // a) Close previous connections
      //
      if (mEventBrokerListener != null)
        mEventBrokerListener.Stop();

      // Cached clients are cancelled and dropped, so getClient and getAsyncClient build new ones
      // carrying the authenticator from the new logon.
      for (BGM_TClient connection : mClients.values())
        connection.CancelConnection();
      mClients.clear();

      for (BGM_TAsyncClient connection : mAsyncClients.values())
        connection.CancelConnection();
      mAsyncClients.clear();

      // b) Re-Logon
      //
      mAuthenticating = true;
      try
      {
        logon();
      }
      finally
      {
        mAuthenticating = false;
      }

      // c) Reconnect event broker connection
      //
      if (mEventBrokerListener != null)
      {
        // The event broker is kept rather than recreated. It gets the new authenticator before
        // reconnecting.
        mEventBrokerListener.setAuthenticator(mAuthenticator);
        mEventBrokerListener.Reconnect();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      System.out.println("Re-logon failed. Exiting virtual pilot.");
      // A failed relogon ends the whole JVM, including any other simulator running in it.
      System.exit(0);
    }

  }

  /**
   * Returns the simulator user agent.
   * 
   * @return the simulator user agent suggesting the simulator information and the system information he is running on.
   */
  private static String getSimulatorUserAgent()
  {
    String javaVersion = System.getProperty("java.version");
    String operatingSystem = System.getProperty("os.name") + " " + System.getProperty("os.version");

    String buildVersion = BG_TBuildInfo.GetMajorVersion() + "_" + BG_TBuildInfo.GetBuildNumber();
    // The agent has the form VirtualPilot/major_build Java/version (os-name os-version).
    return "VirtualPilot/" + buildVersion + " Java/" + javaVersion + " (" + operatingSystem + ")";
  }

  // Listeners
  // =========

  /**
   * <p>
   * Thread factory for the thread keeping the logon session alive.
   * </p>
   */
  private static class KeepSessionAliveThreadFactory implements ThreadFactory
  {
    @Override
    public Thread newThread(Runnable r)
    {
      Thread t = new Thread(r, "LogonSession-KeepAlive");
      t.setDaemon(true); // to let simulator exit normally
      return t;
    }
  }

  /**
   * <p>
   * Keep session alive worker for logon session.
   * </p>
   */
  private class KeepSessionAliveWorker implements Runnable
  {
    @Override
    public void run()
    {
      try
      {
        // This touches the session held by the current logon proxy. Failures are printed and the
        // schedule continues.
        mLogonProxy.touch();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Listener for event broker updates and performs appropriate action.<br>
   * -> Processes ShutDownVirtualPilots events.
   */
  private class EventBrokerHandler implements EB_IHandler
  {
    private Thread mThread;

    /**
     * Creates a new instance that interrupts the specified Thread if a ShutDownVirtualPilots event is received.
     * 
     * @param thread the thread to interrupt in order to stop execution of the Simulator instance.
     */
    public EventBrokerHandler(Thread thread)
    {
      mThread = thread;
    }

    /**
     * Called when an event is received.
     * 
     * <ul>
     * <li>If a ShutDownVirtualPilots event is received, the simulator will be requested to stop.</li>
     * </ul>
     */
    public void HandleEvent(Hashtable<?, ?> data)
    {
      try
      {
        Object type = data.get("Type");
        if ("QA".equals(type))
        {
          Object operation = data.get("Operation");
          if ("ShutDownVirtualPilots".equals(operation))
          {
            System.out.println("ShutDownVirtualPilots received");

            // This flag makes the simulator instance skip the non transactional calls of the script
            mInterrupted = true;

            // Interrupt the simulator thread to abort pending waits
            mThread.interrupt();
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Event broker listener that emulates a throughput, latency and jitter.
   */
  private static class ThrottledEventBroker extends EB_TListener
  {
    /**
     * The random generator used to generate gaussian delays for the jitter.
     */
    private Random mRandom;

    /**
     * The throughput set for the simulator.
     */
    private long mThroughput;

    /**
     * The latency set for the simulator.
     */
    private long mLatency;

    /**
     * The jitter set for the simulator.
     */
    private long mJitter;

    /**
     * Flag indicating if the throttled event broker is zipped.
     */
    private boolean mZipped = false;

    /**
     * Creates a new instance with default configuration.
     * 
     * @param host the primary host.
     * @throws Exception if something goes wrong while constructing the ThrottledEventBroker instance.
     */
    public ThrottledEventBroker(String host) throws Exception
    {
      super(host);

      mRandom = new Random();
      // Read once, so a later change to the property does not affect this broker.
      mZipped = "1".equals(System.getProperty("bgm.usetunnel"));
    }

    /**
     * Sets the throughput to emulate for the event broker handler.
     * 
     * @param throughput the throughput to emulate for incoming connection to the event broker listener.
     */
    public void setThroughput(long throughput)
    {
      mThroughput = throughput;
    }

    /**
     * Sets the latency(ms) to emulate for the event broker handler.
     * 
     * @param latency the latency (ms) to emulate for incoming connection to the event broker listener.
     */
    public void setLatency(long latency)
    {
      mLatency = latency;
    }

    /**
     * Sets the jitter to emulate for the event broker handler.
     * 
     * @param jitter the jitter to emulate for incoming connection to the event broker handler.
     */
    public void setJitter(long jitter)
    {
      mJitter = jitter;
    }

    /**
     * Implements the throughput to emulate for the event broker handler.
     */
    @Override
    protected void AddEvent(Hashtable<?, ?> object)
    {
      // A zero or negative value, as with the -1 default, disables throughput throttling.
      if (mThroughput > 0)
      {
        try
        {
          ByteArrayOutputStream os = new ByteArrayOutputStream();
          OutputStream stream = os;

          // The tunnel setting comes from the system property that main sets before any broker is
          // built, so the measured size follows the stream used on the wire.
          if (mZipped)
            stream = new GZIPOutputStream(os);

          new BG_TOutputStream(stream).WriteObject(object);
          stream.close();

          int length = os.toByteArray().length;
          // The throughput is in bytes per ms. For example, a 50,000 byte event at a throughput of
          // 100 gives a sleep of 500 ms, and the fraction is truncated by the cast to long.
          double timeToSleep = length / (double) mThroughput;
          Thread.sleep((long) timeToSleep);
        }
        catch (InterruptedException e)
        {
          // Ignore interruption exception here, will return at next activity on the thread
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }

      if (mLatency > 0)
      {
        try
        {
          long latencyValue = mLatency;
          if (mJitter > 0)
          {
            // The jitter is a Gaussian offset with a standard deviation of mJitter. For example, a
            // latency of 200, a jitter of 50 and a draw of -1.2 give 200 - 60 = 140 ms.
            double jitter = mRandom.nextGaussian() * mJitter;
            latencyValue = (long) (latencyValue + jitter);
          }
          // A large negative jitter can push the value to zero or below. In that case the event is
          // delivered without delay.
          if (latencyValue > 0)
            Thread.sleep(latencyValue);
        }
        catch (InterruptedException e)
        {
          // Ignore interrupted in next activity on the thread.
        }
      }

      // Delivery always happens, even after an interrupted sleep or a serialization error.
      super.AddEvent(object);
    }
  }

  /**
   * Invocation listener.<br>
   * <ul>
   * <li><b>Note:</b> This listener re-authenticates the session if connection with the server gets a 401
   * unauthenticated error.</li>
   * </ul>
   */
  private class AuthenticationFailureHandler implements BGM_IInvocationListener
  {
    /**
     * Method called when an invocation request triggered by this simulator instance.
     * 
     * <ul>
     * <li><b>Note:</b> Whenever invocation failures happen due to authentication errors this implementation
     * will re-logon and reconnect to the server.</li>
     * </ul>
     * 
     * @param event the event that specifies the details of the method invocation performed from the simulator.
     */
    @Override
    public void methodInvoked(BGM_TInvocationEvent event)
    {
      if (isAuthenticationFailure(event))
      {
        System.out.println("Request Failed. Trying to re-logon and reconnnect.");
        requestAuthentication();
      }
    }

    /**
     * Returns true if the specified invocation returned an error caused by the authentication failure..
     * 
     * @param event the event to check.
     * @return true if the event indicates a failure because of an authentication error reported by the server.
     */
    private boolean isAuthenticationFailure(BGM_TInvocationEvent event)
    {
      Object response = event.getResponse();
      // An HTTP 401, or a BG_EException whose data is "EXC-NOSESSION", counts as an authentication
      // failure. Every other response leaves the session alone.
      if (response instanceof BGM_THttpException)
      {
        int statusCode = ((BGM_THttpException) response).getStatusCode();
        if (statusCode == 401)
          return true;
      }
      else if (response instanceof BG_EException)
      {
        // The session is not valid anymore
        Object data = ((BG_EException) response).GetData();
        return "EXC-NOSESSION".equals(data);
      }

      return false;
    }
  }

  /**
   * Listener for channel connection failure events.<br>
   * <ul>
   * <li><b>Note:</b> This listener MUST be installed into the mEventBrokerListener in order for this to function.</li>
   * </ul>
   */
  private class ConnectionFailureHandler implements EB_IFailureListener
  {
    /**
     * Method invoked when a event broker connection fails.
     * 
     * <ul>
     * <li>In case of an authentication error (http 401), the connection will be re-logonned and reinitiated.</li>
     * </ul>
     * 
     * @param event the event that provides details of the connection failure.
     */
    @Override
    public void connectionFailed(EB_TFailureEvent event)
    {
      if (isAuthenticationFailure(event))
      {
        System.out.println("Event Broker Connection Failed. Trying to re-logon and reconnnect.");
        requestAuthentication();
      }
    }

    /**
     * Returns true if the specified invocation returned an error caused by an authentication failure.
     * 
     * @param event the event to check.
     * @return true if the event indicates a failure because of an authentication error reported by the server.
     */
    private boolean isAuthenticationFailure(EB_TFailureEvent event)
    {
      Throwable cause = event.getCause();
      // Only an HTTP 401 cause triggers relogon for broker connection failures. Other failures are
      // left to the broker.
      if (cause instanceof BGM_THttpException)
      {
        int statusCode = ((BGM_THttpException) cause).getStatusCode();
        if (statusCode == 401)
          return true;
      }
      return false;
    }
  }

  /**
   * Output stream that discards all content and counts the written bytes.
   */
  private static class NullOutputStream extends OutputStream
  {
    private int mContentLength = 0;

    @Override
    public void write(int b) throws IOException
    {
      mContentLength++;
    }

    public int getContentLength()
    {
      return mContentLength;
    }
  }

  // Rules
  // =====

  /**
   * Used to customize invocations payload.
   */
  private interface OverrideRule
  {
    /**
     * Overrides the specified request with preserved customizations stored in the context's Hashtable.
     * 
     * @param serverName the serverName the request is sent to.
     * @param clientId the clientId used to scope the values stored in the context.
     * @param request the request to be modified.
     * @param context the context from where to retrieve the values used to execute the override operation on the
     *          request.
     */
    void override(String serverName, String clientId, Hashtable<String, Object> request,
        Hashtable<String, Object> context);

    /**
     * Creates an override rule that executes both operations.
     * 
     * @param operation the operation to execute (after this rule) to customize request.
     * @return the combined override rule.
     */
    default OverrideRule and(final OverrideRule operation)
    {
      Objects.requireNonNull(operation);
      // The combined rule runs this rule first and then the given one, on the same request and
      // context. A null operation is rejected when the rule is built in installRules, not when the
      // rule runs.
      return (String serverName, String clientId, Hashtable<String, Object> request, Hashtable<String, Object> context) ->
      {
        override(serverName, clientId, request, context);
        operation.override(serverName, clientId, request, context);
      };
    }
  }

  /**
   * Used to preserve customizations
   */
  private interface ExtractionRule
  {
    /**
     * Extract customizations and store in context's Hashtable.
     * 
     * @param serverName the serverName the request was sent to.
     * @param clientId the clientId used to scope the values stored in the context.
     * @param request the request customized.
     * @param response the response.
     * @param context the context where to put the extracted values.
     */
    void extract(String serverName, String clientId, Hashtable<String, Object> request, Object response,
        Hashtable<String, Object> context);
  }

  /**
   * Used to process exceptions caught by the Simulator (ex: adjust context).
   */
  private interface ExceptionRule
  {
    /**
     * Handles failures by applying appropriate fixes to problems.
     * 
     * @param exception the exception caught by the simulator.
     * @param serverName the serverName the request was sent to.
     * @param clientId the clientId used to scope the values stored in the context.
     * @param request the request that triggered the exception.
     * @param context the context where exception extraction can be specified.
     */
    void handle(Exception exception, String serverName, String clientId, Hashtable<String, Object> request,
        Hashtable<String, Object> context);
  }

  /**
   * Extracts response from rule attribute form a Vector on the specified index.
   */
  private static class ExtractFromVectorRule implements ExtractionRule
  {
    private String mAttribute;
    private int mIndex;

    public ExtractFromVectorRule(String attribute, int index)
    {
      mAttribute = attribute;
      mIndex = index;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public void extract(String serverName, String clientId, Hashtable<String, Object> request, Object response,
        Hashtable<String, Object> context)
    {
      String key = clientId + "-" + mAttribute;
      try
      {
        Object value = null;

        // A non-Vector response, an index past the end or a null element removes the key, so a
        // stale value from an earlier call is not reused.
        if (response instanceof Vector)
        {
          Vector v = (Vector) response;
          if (mIndex < v.size())
            value = v.get(mIndex);
        }

        if (value != null)
          context.put(key, value);
        else
          context.remove(key);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        context.remove(key);
      }
    }
  }

  /**
   * Extracts session id from the first element of the response vector.<br>
   * This implementation also allows specification of a boolean flag to support queries with
   * 'illegal query handler' exceptions from being ignored (implemented in IgnoreIllegalQueryExceptionsRule)
   */
  private static class ExtractSessionRule implements ExtractionRule
  {
    private String mAttribute;
    private String mQueryOpenedAttribute;

    public ExtractSessionRule(String attribute)
    {
      this(attribute, null);
    }

    public ExtractSessionRule(String attribute, String queryOpenedAttribute)
    {
      mAttribute = attribute;
      mQueryOpenedAttribute = queryOpenedAttribute;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void extract(String serverName, String clientId, Hashtable<String, Object> request, Object response,
        Hashtable<String, Object> context)
    {
      String key = clientId + "-" + mAttribute;
      String oKey = mQueryOpenedAttribute != null ? clientId + "-" + mQueryOpenedAttribute : null;

      try
      {
        Number sessionId = null;
        if (response instanceof Vector)
        {
          Vector v = (Vector) response;
          if (!v.isEmpty())
            sessionId = (Number) v.get(0);
        }

        // An empty or non-Vector response leaves sessionId null, so this line throws and the catch
        // below clears the key. A negative id also clears the key and leaves the opened flag
        // untouched.
        if (sessionId.intValue() >= 0)
        {
          context.put(key, sessionId);

          if (oKey != null)
            context.put(oKey, Boolean.TRUE);
        }
        else
          context.remove(key);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        context.remove(key);
      }
    }
  }

  /**
   * Extract a response that is a string directly (does not check for a number).
   */
  private static class ExtractFromStringRule implements ExtractionRule
  {
    private String mAttribute;

    public ExtractFromStringRule(String attribute)
    {
      mAttribute = attribute;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void extract(String serverName, String clientId, Hashtable<String, Object> request, Object response,
        Hashtable<String, Object> context)
    {
      String key = clientId + "-" + mAttribute;
      try
      {
        // A non-String response throws ClassCastException, and the catch clears the key. A null
        // response clears it too.
        String result = (String) response;
        if (result != null)
          context.put(key, result);
        else
          context.remove(key);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        context.remove(key);
      }
    }
  }

  /**
   * Provides default override of preserved attributes.<br>
   * <b>Note: </b>In case of ambiguities in how override behaves please create multiple rules.
   */
  private static class DefaultOverrideRule implements OverrideRule
  {
    private String mAttribute;
    private String mRequestKey;

    public DefaultOverrideRule(String attribute, String requesKey)
    {
      mAttribute = attribute;
      mRequestKey = requesKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void override(String serverName, String clientId, Hashtable<String, Object> request,
        Hashtable<String, Object> context)
    {
      Object value = context.get(clientId + "-" + mAttribute);
      // Hashtable rejects null values, so when no value was extracted for this client this put
      // throws, and the script loop skips the RPC with an "override failed" message instead of
      // sending it.
      request.put(mRequestKey, value);
    }
  }

  /**
   * Ignores illegal query exceptions on the request if the specified attribute is not true in the context.
   * <ul>
   * <li><b>Note:</b> If the queryOpenAttribute is true in the context then
   * the attribute<br> will be removed from the context!</li>
   * </ul>
   */
  private static class IgnoreIllegalQueryExceptionsRule implements OverrideRule
  {
    private String mQueryOpenedAttribute;
    private List<String> mIgnoreExceptions;

    public IgnoreIllegalQueryExceptionsRule(String queryOpenedAttribute)
    {
      mQueryOpenedAttribute = queryOpenedAttribute;
      // The same single-entry list is placed into every request that ignores the exception.
      mIgnoreExceptions = Collections.singletonList("DB_EIllegalQueryException");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void override(String serverName, String clientId, Hashtable<String, Object> request,
        Hashtable<String, Object> context)
    {
      String key = clientId + "-" + mQueryOpenedAttribute;
      Boolean queryOpened = (Boolean) context.get(key);
      // The first QTG, QTC or QTF after a successful QTO consumes the opened flag and is sent
      // without PIgnoreExceptions. Every later call carries the ignore list until the next QTO
      // sets the flag again.
      if (Boolean.TRUE.equals(queryOpened))
      {
        // If true remove and expect exceptions
        context.remove(key);
      }
      else
      {
        // If false ignore exceptions!
        request.put("PIgnoreExceptions", mIgnoreExceptions);
      }
    }
  }

  /**
   * Remove queryID from context if an illegal query handler exception occurs.
   */
  private static class IllegalQueryExceptionRule implements ExceptionRule
  {
    private String mAttribute;

    public IllegalQueryExceptionRule(String attribute)
    {
      mAttribute = attribute;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handle(Exception e, String serverName, String clientId, Hashtable<String, Object> request,
        Hashtable<String, Object> context)
    {
      if (e instanceof BG_EException)
      {
        BG_EException exc = (BG_EException) e;
        // Only DB_EIllegalQueryException clears the stored session id, so later calls that depend
        // on it are skipped by their override rules.
        if ("DB_EIllegalQueryException".equals(exc.GetSubClassName()))
          context.remove(clientId + "-" + mAttribute);
      }
    }
  }

  /**
   * Used to override a payload attribute in request by extracting the value to use from an attribute that is a Vector.
   */
  private static class OverrideFromVectorRule implements OverrideRule
  {
    private String mAttribute;
    private String mRequestKey;

    private int mIndex;

    public OverrideFromVectorRule(String attribute, int index, String requestKey)
    {
      mAttribute = attribute;
      mRequestKey = requestKey;

      mIndex = index;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public void override(String serverName, String clientId, Hashtable<String, Object> request,
        Hashtable<String, Object> context)
    {
      Vector view = (Vector) context.get(clientId + "-" + mAttribute);
      // When no task vector was stored for this client, the lookup yields null and the resulting
      // exception makes the script loop skip this RPC. An index past the vector's end fails the
      // same way.
      Object value = view.get(mIndex);
      request.put(mRequestKey, value);
    }
  }
}
