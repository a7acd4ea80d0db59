/*
 * Runs a DFE task and routes its messages, logs, progress and stage to the task wrapper, or to
 * standard output once the task is canceled. Execute clears an executed flag and calls execute,
 * which sets the log level from the ticket and runs the subclass's doExecute. Failures become
 * messages, and the status built up by error and warn is the result. getDevice and
 * getTaskRootLocation find resources and throw FatalUnitException on failure, which execute only
 * logs. waitUntilExecuted lets another thread block until Execute has returned.
 */
package com.ralletor.bg.core.dpc.bstask.task;

import com.ralletor.bg.core.dpc.bstask.validation.MessageLogger;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IPrintProgressEvent;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskCanceled;
import com.ralletor.bg.core.server.taskwrapper.TW_ETicketNotDefined;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

abstract class DFE_TTaskBase extends TW_TTask implements MessageLogger {

    protected     static String sDFEParamPrefix = "dfetask.parametername.";
    private         DFE_TManager iManager = null;
    // 0 = ok, 1 = warning, 2 = error
    private         int iStatus = 0;
    /**
     * Threshold for log calls: a call is written only when its level is at or below this value, so
     * before calcFlagsFromTicket runs only level 0 passes.
     */
    private         int iLogLevel = 0;
    /**
     * Guarded by iExecutedLock in waitUntilExecuted and setExecuted; Execute clears it without
     * taking the lock.
     */
    private         boolean iExecuted;
    private         Object iExecutedLock = new Object();
    private         DFE_IPrintProgressEvent iLastPrintProgressEvent = null;
    private         DFE_IPrintProgressEvent iActualPrintProgressEvent = null;

    protected DFE_TTaskBase(
      final AT_TTicket Ticket) {
      super(Ticket);
      // A task built from a ticket starts as not executed, so waitUntilExecuted blocks until
      // Execute finishes.
      this.iExecuted = false;
    }

    protected DFE_TTaskBase(
      final String JobID) {
      // Starts as executed, so a waiter does not block before Execute has begun.
      this(JobID, true);
    }


    /**
     * The boolean becomes the initial executed flag: true lets waitUntilExecuted return at once
     * until Execute clears it.
     */
    protected DFE_TTaskBase(
      final String JobID, boolean iMultiTicketSupported) {
      super (JobID);
      this.iExecuted = iMultiTicketSupported;
    }

    void setManager(final DFE_TManager iManager) {
      this.iManager = iManager;
    }

    protected DFE_TManager getManager() {
      return this.iManager;
    }

    protected DFE_IPrintProgressEvent getActualPrintProgressEvent() {
      return iActualPrintProgressEvent;
    }

    protected void setActualPrintProgressEvent(
      final DFE_IPrintProgressEvent iActualPrintProgressEvent) {
      this.iActualPrintProgressEvent = iActualPrintProgressEvent;
    }

    protected DFE_IPrintProgressEvent getLastPrintProgressEvent() {
      return iLastPrintProgressEvent;
    }

    protected void setLastPrintProgressEvent(
      final DFE_IPrintProgressEvent iLastPrintProgressEvent) {
      this.iLastPrintProgressEvent = iLastPrintProgressEvent;
    }

    protected int getStatus() {
      return iStatus;
    }

    protected void setStatus(
      final int iStatus) {
      this.iStatus = iStatus;
    }


    /**
     * Uses the ticket's debug level when debug flag 0 is set, otherwise 0; the task.dbglevel
     * system property can only raise it. Example: ticket level 2 with property 3 gives 3, while
     * property 1 leaves 2.
     */
    protected void calcFlagsFromTicket() {
      try {
        if (this.GetDebugFlag((byte) 0)) {
          this.iLogLevel = (int) this.GetDebugLevel();
        } else {
          this.iLogLevel = 0;
        }
      } catch (final TW_ETicketNotDefined ex) {
        throw new RuntimeException("Failed to retrieve DebugLevel from ticket", ex);
      }
      //JVM parameter can overrule the ticket Debug Level
      final int propLevel = Integer.getInteger("task.dbglevel", 0);
      if (propLevel > this.iLogLevel) {
        this.iLogLevel = propLevel;
      }
    }

    /**
     * After cancellation the percentage is only printed; a wrapper failure is rethrown unchecked
     * with the percentage in its text.
     */
    protected void setProgress(int i_percent) {
      if (Canceled()) System.out.println("Progress:" + i_percent);
      else try {
        SetProgress(i_percent);
      } catch (final Exception e) {
        throw new RuntimeException("Progress failed:" + i_percent, e);
      }
    }



    @Override
    public void error(String key, Object... args) {
      // Status 2 is final, because warn never lowers it and nothing else here resets it.
      iStatus = 2;
      msg("ERROR", key, args);
    }


    @Override
    public void warn(String key, Object... args) {
      // Keeps an earlier error, so warn after error leaves the status at 2.
      if (iStatus != 2)
        iStatus = 1;
      msg("WARNING", key, args);
    }

    @Override
    public void info(String key, Object... args) {
      msg("INFO", key, args);
    }


    /**
     * Shared by error, warn and info; kind is the severity text passed to AddMessage.
     */
    private void msg(String kind, String key, Object... args) {
      if (Canceled()) {
        System.out.println(kind + "-" + key);
      } else {
        try {
          AddMessage(kind, key, args);

        } catch (final Exception e) {
          throw new RuntimeException("msg " +key + " failed", e);
        }
      }
    }

    protected void addXMLMessage(String type, String category, String[] strings, Object[] objects) {
      if (Canceled()) {
        System.out.println("addXMLMessage " + type);
      } else {
        try {
          AddXMLMessage(type, category, strings, objects);
        } catch (final Exception exception) {
          throw new RuntimeException(exception);
        }
      }
    }


    @Override
    public void log(final int i_level, final String i_key, final Throwable e) {
      if (i_level <= iLogLevel) {
        if (Canceled()) {
          System.out.printf(i_key);
        } else {
          // Example: key "x.fail" with an IOException gives "x.fail:(java.io.IOException: ...)"
          // followed by "Caused by:" on a new line, and then the throwable itself is logged.
          final String msg = String.format("%s:(%s)\nCaused by:", i_key, String.valueOf(e));
          try {
            // Line layout is date, time, the concrete subclass's simple name, level and message,
            // such as "2000-01-01 12:00:00 MyTask-0-...".
            Log(String.format("%1$tF %1$tT %2$s-%3$d-%4$s", new Date(), this.getClass().getSimpleName(), i_level, msg));
            Log(e);
          } catch (final Exception ex) {
            throw new RuntimeException(ex);
          }
        }
      }
    }

    @Override
    public void log(final int i_level, String i_key, Object... i_args) {
      if (i_level <= iLogLevel) {
        if (Canceled()) {
          if (i_args.length > 0) {
            System.out.printf(i_key, i_args);
          } else {
            System.out.print(i_key);
          }
        } else {
          String msg;
          // The key serves as a format pattern only when arguments are given, so a key with a
          // literal percent sign and no arguments passes through unchanged.
          if (i_args.length > 0) {
            msg = String.format(i_key, i_args);
          } else {
            msg = i_key;
          }
          try {
            Log(String.format("%1$tF %1$tT %2$s-%3$d-%4$s", new Date(), this.getClass().getSimpleName(), i_level, msg));
          } catch (final Exception e) {
            throw new RuntimeException(e);
          }
        }
      }
    }

    @Override
    public void log(final Throwable t) {
      if (Canceled()) {
        System.out.println(t);
      } else {
        try {
          Log(t);
        } catch (final Exception e) {
          throw new RuntimeException(e);
        }
      }
    }


    /**
     * Each of the three calls sets the status to error.
     */
    protected void msg_FatalError() {
      error("dfetask.base.fatal.error1");
      error("dfetask.base.fatal.error2");
      error("dfetask.base.fatal.error3");
    }

    protected void msg_TaskCanceled() {
      info("dfetask.base.info.TaskIsCanceled");
    }

    protected void setStage(String i_stage) {
      if (Canceled()) System.out.println("Stage:" + i_stage);
      else try {
        SetStage(i_stage);
      } catch (final Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * The loop guards against spurious wakeups; interrupts are swallowed, so it returns only once
     * the flag is true.
     */
    void waitUntilExecuted() {
      synchronized (iExecutedLock) {
        while (!this.iExecuted) {
          try {
            iExecutedLock.wait();
          } catch (final InterruptedException e) {
            //ignore;
          }
        }
      }
    }

    /**
     * The flag becomes true whatever value is passed, and every thread waiting in
     * waitUntilExecuted is woken.
     */
    void setExecuted(final boolean executed) {
      synchronized (iExecutedLock) {
        this.iExecuted = true;
        iExecutedLock.notifyAll();
      }
    }


    /**
     * Unchecked; execute logs it without adding the generic fatal-error messages, so the code that
     * throws it reports its own errors first, as getDevice does.
     */
    protected static class FatalUnitException extends RuntimeException {

      public FatalUnitException(String message, Throwable cause) {
        super(message, cause);
      }

      public FatalUnitException(String message) {
        super(message);
      }

      public FatalUnitException(Throwable cause) {
        super(cause);
      }
    }


    /**
     * The subclass's work; status set through error and warn here becomes the value returned by
     * Execute.
     */
    protected abstract void doExecute(
      final AT_TTicket ticket)
      throws TW_ETaskCanceled;

    /**
     * Checks in order that a name is given, that the manager knows the device and that its DFE
     * server is connected; each failure adds error messages and throws. Under AE deployment a
     * missing device gets a CFS-specific error plus a hint to pick another ticket.
     */
    protected DFE_TManager.CFSDevice getDevice(final String deviceName) throws FatalUnitException {
      if (deviceName == null || deviceName.length() == 0) {
        error("dfetask.no_device_in_ticket");
        error("dfetask.configure_and_select_press");

        throw new FatalUnitException("No device in ticket");
      }
      final DFE_TManager.CFSDevice device = iManager.getDevice(deviceName);
      if (device == null) {
        if (DFE_TManager.Deployment.AE == iManager.getDeployment()) {
          error("dfetask.error.DeviceDoesNotExistInCFS", deviceName);
          info("dfetask.SelectAnotherTicket");
        } else {
          error("dfetask.error.DeviceDoesNotExist", deviceName);
        }
        throw new FatalUnitException("Device does not exist");
      }
      final DFE_TDFEServer dfeServer = device.getDFEServer();
      if (!dfeServer.isConnected()) {
        error("dfetask.connection_not_ok", dfeServer.getInfo().getHost());
        if (dfeServer.getConnectionFailure() != null) {
          log(dfeServer.getConnectionFailure());
        }
        throw new FatalUnitException("Not connected");
      }
      final DFE_TPress dfePress = device.getDFEPress();
      info("dfetask.connection_ok", dfeServer.getInfo().getHost(), dfeServer.getInfo().getDFEType(), dfePress.getInfo().getName(), dfePress.getInfo().getPressType());
      // A "ready" or "printing" status is reported as info and any other status as a warning, with
      // the status text as the key suffix; a null status reports nothing.
      final Object state = dfePress.getPressHandler().getPressInfo().get("pressStatus");
      if (state != null) {
        if (!"ready".equals(state) && !"printing".equals(state)) {
          warn("dfetask.warn.PressStatus." + state);
        } else {
          info("dfetask.info.PressStatus." + state);
        }
      }
      return device;
    }

    /**
     * Tries the job's URL first, then the parent of the first input file, drops a location whose
     * local path does not exist, and finally falls back to the URL of the first job container with
     * status "ACC". The result can still be null; any throwable is wrapped in FatalUnitException.
     */
    BG_TURL getTaskRootLocation() throws FatalUnitException {
      BG_TURL location = null;
      TW_TTaskInput input = null;
      AT_TTicket ticket = null;
      try {

        String jId = null;
        try {
          jId = JID();
        } catch (final TW_ETicketNotDefined ex) {
          // With no ticket bound, the ticket is fetched by task ID; a non-null ticket later
          // selects its input list instead of the input context.
          ticket = GetTaskticket(TaskID());
          jId = ticket.JID();
        }
        if (jId != null && jId.length() > 0) {
          final J_TJobWrapper job = TW_TTask.GetJProxy().GetJob(jId);
          if (job != null) {
            location = job.getUrl();
          }
        }
        if (location == null) {
          if (ticket == null) {
            input = GetTaskInputContext(0);
            if (input != null) {
              location = input.InputFile();
              if (location != null) {
                location = location.Parent();
              }
            }
          } else {
            final List inputs = ticket.Inputs();
            if (inputs != null && inputs.size() > 0) {
              location = ((BG_TURL) inputs.get(0)).Parent();
            }
          }
        }
        if (location != null) {
          final File f = new File(location.LocalName());
          if (!f.exists()) {
            location = null;
          }
        }
        if (location == null) {
          Iterator itJobDataContainer = GetCWProxy().GetJobContainers().values().iterator();
          Hashtable container = null;
          while (itJobDataContainer.hasNext()) {
            container = (Hashtable) itJobDataContainer.next();
            if ("ACC".equals(container.get("status"))) {
              location = (BG_TURL) container.get("URL");

              break;
            }
          }
        }
      } catch (final Throwable e) {
        throw new FatalUnitException(e);
      }
      return location;
    }


    private int execute(final AT_TTicket Ticket) throws Exception {
      try {
        calcFlagsFromTicket();
        // Logged at level 1, so it appears only when the ticket or property level is at least 1.
        log(1, "Starting %s\n", Ticket.TaskName());
        doExecute(Ticket);
      } catch (final TW_ETaskCanceled e) {
        msg_TaskCanceled();
        // Cancellation is reported and rethrown, so Execute propagates it instead of returning a
        // status.
        throw e;
      } catch (final FatalUnitException c) {
        // A fatal unit error yields status 2 only if error was called before it was thrown.
        log(c);
      } catch (final Throwable t) {
        msg_FatalError();
        log(0, "Error while executing the task " + TaskID(), t);
      } finally {
        // Runs on every path, cancellation included.
        log(1, "Stopping %s\n", Ticket.TaskName());
      }
      return getStatus();

    }

    @Override
    public int Execute(final AT_TTicket Ticket) throws Exception {
      try {
        // Cleared so waiters block while the task runs; the finally block marks it executed even
        // when execute throws.
        this.iExecuted = false;
        return execute(Ticket);
      } finally {
        setExecuted(true);
      }
    }

}
