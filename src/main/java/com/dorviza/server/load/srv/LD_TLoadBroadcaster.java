/*
 * Samples this host's CPU and memory through Sigar on a daemon thread and turns them into a load
 * figure. The figure is a base coefficient plus a current term from CPU use and free memory. The
 * base coefficient is derived once from the CPU count, RAM per CPU, the master role and
 * system-property tuning. Each loop tick in run feeds the load to the queue puller, and every
 * second tick sends load, CPU and time as a master event through the event manager. The event
 * manager, config observer and queue puller must be set before Start, because the loop calls them
 * without null checks.
 */
package com.dorviza.server.load.srv;

import java.util.Date;
import java.util.Hashtable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hyperic.sigar.CpuInfo;
import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.Swap;
import org.hyperic.sigar.SysInfo;
import org.hyperic.sigar.Uptime;

class LD_TLoadBroadcaster implements Runnable
{
	private static Logger sLogger = Logger.getLogger(LD_TLoadBroadcaster.class);
	private static long s1MB = 1024L*1024;
	private static long s1GB = 1024*s1MB;
	private static Double sRefLoad = new Double(20);
	private static double sCurrLoadTooHigh = 200.00;
	private static int sRefNumberOfCPUs = 8;
	private static double sPenaltyPerCPULessThan = 4.0;
	private static double sUnPenaltyPerCPUMoreThan = 2.0;
	private static long sRefRamPerCPU = 2*s1GB;
	private static double sPenaltyRamPerCPU = 1;
	private static double sUnPenaltyRamPerCPU = 2;
	private static double sPenaltyMaster = 3;
	private static double sMinLoadMaster = 10;
	private static double sLoadCorrection = 0.0;
	private static Double sBaseLoad;
	
	
	/**
	 * Runs after the field initializers above, so each system property (or the default given here)
	 * replaces the initial field value; for example the master penalty ends up 4 and the master
	 * minimum 8 unless set.
	 */
	static
	{
		sBaseLoad = null;
		
		Integer i = Integer.getInteger("ld.refld", 20);
		sRefLoad = new Double(i.doubleValue());

		sRefNumberOfCPUs = Integer.getInteger("ld.refnrcpu", 8);
		sRefRamPerCPU = Integer.getInteger("ld.refmempercpu.gb", 2).intValue() * s1GB;
		sPenaltyPerCPULessThan = Double.parseDouble(System.getProperty("ld.penalty.cpuless", "4"));
		sUnPenaltyPerCPUMoreThan = Double.parseDouble(System.getProperty("ld.penalty.cpumore", "2"));
		sPenaltyRamPerCPU = Double.parseDouble(System.getProperty("ld.penalty.memless", "1"));
		sUnPenaltyRamPerCPU = Double.parseDouble(System.getProperty("ld.penalty.memmore", "2"));
		sPenaltyMaster = Double.parseDouble(System.getProperty("ld.penalty.master", "4"));
		sMinLoadMaster = Double.parseDouble(System.getProperty("ld.min.master", "8"));
		sLoadCorrection = Double.parseDouble(System.getProperty("ld.correction", "0"));
		
		// A negative ld.baseload, including the default -1, leaves sBaseLoad null so the computed
		// base load is used; zero or more fixes the base load for every calculator.
		double d = Double.parseDouble(System.getProperty("ld.baseload", "-1"));
		if (d >= 0)
		{
			sBaseLoad = new Double(d);
		}
	}

	private boolean iIsMaster;
	private String iName;
	private String iLHost;
	
	private Thread iThread;
	private boolean iActualLoad; // do we need to calculate at certain times the actual load
	private boolean iContinue;
	
	private LD_TEventMgr iEventMgr;
	private LD_TConfigObserver iConfigObserver;
	private LD_TDQPuller iDQPuller;
	
	private TLoadCalculator iLoadCalculator;
	
	LD_TLoadBroadcaster(boolean isMaster, String host, String name)
	{
		iIsMaster = isMaster;
		iName = name;
		iLHost = host;
		iActualLoad = true;
	}
	
	void setEventMgr(LD_TEventMgr mgr)
	{
		iEventMgr = mgr;
	}
	
	void setConfigObserver(LD_TConfigObserver co)
	{
		iConfigObserver = co;
	}
	
	void setDQPuller(LD_TDQPuller puller)
	{
		iDQPuller = puller;
	}

	void setSendActualLoad(boolean b)
	{
		iActualLoad = b;
	}
	
	void RegisterLoadCalculator(TLoadCalculator c)
	{
		iLoadCalculator = c;
	}
	
	void UnRegisterLoadCalculator(TLoadCalculator c)
	{
		iLoadCalculator = null;
	}
	
	/**
	 * Copies the field to a local so an unregister from the loop thread between the null check and
	 * the call cannot cause a null dereference. Returns -1.0 while no calculator is registered.
	 * Otherwise it recomputes with INFO logging instead of returning the cached value, so a
	 * configured ld.baseload is not reflected here.
	 */
	double getBaseLoad()
	{
		TLoadCalculator lc = iLoadCalculator;
		return lc != null ? lc.CalcBaseLoad(true) : -1.0;
	}

	/**
	 * Opens its own Sigar instance and reports the value of Mem.getRam and the number of CPU
	 * entries under the keys Mem.RAM and Cpu.length.
	 */
	Hashtable<String,Object> SysInfo() throws Exception
	{
		Hashtable<String,Object> h = new Hashtable<String,Object>(10);
		Sigar iSigar = new Sigar();
		CpuInfo []cpu = iSigar.getCpuInfoList();
		Mem m = iSigar.getMem();
		h.put("Mem.RAM", new Long(m.getRam()));
		h.put("Cpu.length", new Integer(cpu.length));
		
		return h;
	}
	
	/**
	 * Only clears the flag; the loop notices it after its current sleep and sample, then closes
	 * the calculator and clears iThread.
	 */
	void Stop()
	{
		sLogger.info("Stop request received");
		iContinue = false;
	}
	
	/**
	 * A thread is created only when none exists, so a Start between Stop and the loop's exit just
	 * keeps the existing loop running; once run has ended and cleared iThread, Start launches a
	 * new thread.
	 */
	void Start()
	{
		iContinue = true;
		
		if (iThread == null)
		{
			iThread = new Thread(this, iName);
			iThread.setDaemon(true);
			iThread.start();
		}
	}
	
	public void run()
	{
		sLogger.info("started");
		
		// A ring of ten reusable event tables, each prefilled with Host and Type; a table is
		// refilled only after nine other broadcasts, so a sent table stays unchanged for that
		// long.
		Hashtable []ht = new Hashtable[10];
		int index = 0;
		// Only ring slot 3 also carries BaseLoad and ld.task.max, so those go out once every ten
		// broadcasts.
		int ti = 3;
		for (int i = 0; i < ht.length; i++)
		{
			Hashtable h = new Hashtable(4);
			ht[i] = h;
			
			h.put("Host", iLHost);
			h.put("Type", "SystemLoad");
		}
		
		TLoadCalculator lc = null;
		// One TLoad is reused across ticks, so a failed calculation can fall back to the previous
		// tick's load.
		TLoad t = new TLoad();
		boolean firstTrial = true;
		int count = 0;
		while (iContinue)
		{
			try
			{
				Hashtable ph;
				// Each tick sleeps half the configured interval: with an interval of 10 a tick is
				// 5000 ms, and since only every second tick broadcasts, events go out every 10000
				// ms.
				try { Thread.sleep(500 * iConfigObserver.getLoadInterval()); } catch (Throwable ex) {}
				
				count++;
				if (iActualLoad)
				{
					if (lc == null)
					{
						lc = new TLoadCalculator();
						RegisterLoadCalculator(lc);
						firstTrial = false;
					}
					
					// Cleared so a CPU value that getLoad did not set, for example when it failed
					// before CalcActualLoad, is filled in by a direct CPU sample.
					t.iCPU = null;
					lc.getLoad(t);
					
					if (t.iCPU == null)
					{
						double d = lc.CalcCPULoad(true);
						t.iCPU = new Double(d);
						
					}
					
					if (!firstTrial)
					{
						// Once the calculator exists, this passes its base load and the reference
						// load to the puller on every tick.
						iDQPuller.setBaseLoad(lc.iBaseLoad, sRefLoad);
					}
				}
				else
				{
					// With actual load turned off, the reported load is the reference load and
					// only the CPU figure is sampled; this branch needs a calculator created by an
					// earlier tick.
					t.iLoad = sRefLoad;
					double d = lc.CalcCPULoad(true);
					t.iCPU = new Double(d);
				}
				
				// The puller sees every tick's load, including ticks that are not broadcast.
				iDQPuller.whenNewLoadSample(t.iLoad);

				// count alternates 1, 0, 1, ...: the first tick (count 1) broadcasts and the next
				// (count 0) skips.
				count = count % 2;
				if (count <= 0)
					continue;

				t.iTime = new Long(System.currentTimeMillis());
				
				// The index is advanced before use, so the first broadcast uses slot 1 and slot 0
				// is used tenth.
				index++;
				index = index % ht.length;
				
				if (sLogger.isDebugEnabled())
					sLogger.debug("Broadcasting load information: " + t.iLoad);
				
				ph = ht[index];
				ph.put("Load", t.iLoad);
				ph.put("CPU", t.iCPU);
				ph.put("Time", t.iTime);
				if (index == ti)
				{
					ph.put("BaseLoad", lc.iBaseLoad);
					ph.put("ld.task.max", iDQPuller.iTasksMax);
				}
				iEventMgr.SendMasterEvent(ph);
			}
			catch (Throwable th)
			{
				// A failure in any tick is logged and the loop carries on with the next tick.
				sLogger.error("Problem broadcasting load information.", th);
			}
		}//while
		
		// Closing releases the Sigar handle; unregistering makes getBaseLoad return -1.0
		// afterwards.
		if (lc != null)
		{
			lc.Close();
		}
		UnRegisterLoadCalculator(lc);
		
		sLogger.info("stopped");
		iThread = null;
	}
	
	/**
	 * Holds the Sigar handle, the limits and the base load computed on the first getLoad; a null
	 * iBaseLoad means that first-time setup has not run yet.
	 */
	private class TLoadCalculator
	{
		// iLimits[] : 0: cpu limit, 1: mem limit
		private double []iLimits = new double [3];
		private Double iBaseLoad;
		
		private Sigar iSigar = new Sigar();
		private Mem iMem;
		private Swap iSwap;
		
		TLoadCalculator()
		{
			
		}

		private void Close()
		{
			if (iSigar != null)
			{
				iSigar.close();
			}
			iSigar = null;
		}
		
		/**
		 * Refreshes the limits from the config observer on every call, runs the one-time setup
		 * while no base load exists, and sets t.iLoad to base load plus actual load. Example: base
		 * 38, 25% CPU and free memory between one and two times the limit give 38 + 25 + 5 = 68.
		 */
		private void getLoad(TLoad t)
		{
			try
			{
				iConfigObserver.getLimits(iLimits);
				
				if (iBaseLoad == null)
				{
					sLogger.info("Configured Limit CPU: " + iLimits[0] + " %");
					sLogger.info("Configured Limit Memory: " + iLimits[1] + " MB");
					
					ToLogSysInfo();
					
					iMem = iSigar.getMem();
					iSwap = iSigar.getSwap();
					
					ToLog(iMem, iSwap);
					
					iBaseLoad = new Double(CalcBaseLoad(false));
					sLogger.info("Base Load coefficient calculated: " + iBaseLoad);
					
					// A configured ld.baseload replaces the computed value, which is still
					// computed and logged.
					if (sBaseLoad != null)
					{
						sLogger.info("Using configured Base Load: " + sBaseLoad);
						iBaseLoad = sBaseLoad;
					}
				}

				double actLoad = CalcActualLoad(t);
				t.iLoad = new Double(iBaseLoad.doubleValue() + actLoad);
			}
			catch (Throwable th)
			{
				sLogger.error("Problem in load calculation:", th);
				
				// On failure t keeps the previous tick's load if it has one, otherwise takes the
				// base load, and if that is missing too, the reference load.
				if (t.iLoad == null)
				{
					t.iLoad = iBaseLoad;
				}
				
				if (t.iLoad == null)
				{
					t.iLoad = sRefLoad;
				}
			}
		}
		
		/**
		 * Starts from the reference load, adds the correction and master penalty, then adjusts per
		 * CPU and per RAM per CPU; isUsed only picks INFO or DEBUG logging and whether CPU details
		 * are logged. Example with defaults for a non-master with 4 CPUs and 4 GB: 20 + 4*4 for
		 * four CPUs short + 4*1*0.5 for 1 GB per CPU short of 2 GB = 38.
		 */
		private double CalcBaseLoad(boolean isUsed)
		{
			// The -10000 sentinel is caught by the finally block, which replaces any value below
			// -100 with the reference load.
			double l = -10000.0;
			
			try
			{
				l = sRefLoad;
				sLogger.log(isUsed ? Level.INFO : Level.DEBUG, "Base Load start point:" + sRefLoad);

				// Corrections within ±0.001 are treated as zero.
				if (sLoadCorrection > 0.001 || sLoadCorrection < -0.001)
				{
					l += sLoadCorrection;
					sLogger.log(isUsed ? Level.INFO : Level.DEBUG, "Base Load corretion:" + sLoadCorrection);
				}
				
				if (iIsMaster)
				{
					l += sPenaltyMaster;
					sLogger.log(isUsed ? Level.INFO : Level.DEBUG, "Base Load extra: master :" + sPenaltyMaster);
				}
				
				CpuInfo []cpu = iSigar.getCpuInfoList();
				if (!isUsed)
					ToLog(cpu);
				
				if (cpu.length < sRefNumberOfCPUs)
				{
					double diff = sRefNumberOfCPUs - cpu.length;
					double pen = diff * sPenaltyPerCPULessThan;
					l += pen;
					sLogger.log(isUsed ? Level.INFO : Level.DEBUG, "Base Load extra: less cpus than ref :" + pen);
				}
				else if (cpu.length > sRefNumberOfCPUs)
				{
					double diff = cpu.length - sRefNumberOfCPUs;
					double pen = diff * sUnPenaltyPerCPUMoreThan;
					l -= pen;
					sLogger.log(isUsed ? Level.INFO : Level.DEBUG, "Base Load minus: more cpus than ref :" + pen);
				}
				
				// iMem must already hold a gathered Mem, which getLoad sets before calling here; a
				// null iMem throws, the error is logged, and the terms added so far are kept.
				long ramPerCPU = iMem.getTotal() / cpu.length;
				long diff = sRefRamPerCPU - ramPerCPU;
				long limit = 64*s1MB;
				// Per-CPU RAM more than 64 MB below the reference adds a penalty; any other gap
				// except exactly 64 MB subtracts a bonus scaled by its size. Example: 16 CPUs with
				// 64 GB give 4 GB per CPU, diff -2 GB, percentDiff 1.0, bonus 16*2*1 = 32.
				if (diff > limit)
				{
					double percentDiff = (double)diff / sRefRamPerCPU;
					double pen = cpu.length * sPenaltyRamPerCPU * percentDiff;
					l += pen;
					sLogger.log(isUsed ? Level.INFO : Level.DEBUG, "Base Load extra: less ram than ref :" + pen);
				}
				else if (diff < limit)
				{
					double percentDiff = Math.abs((double)diff) / sRefRamPerCPU;
					double pen = cpu.length * sUnPenaltyRamPerCPU * percentDiff;
					l -= pen;
					sLogger.log(isUsed ? Level.INFO : Level.DEBUG, "Base Load minus: more ram than ref :" + pen);
				}
			}
			catch (Throwable th)
			{
				sLogger.error("Problem determining base Load coefficient.", th);
			}
			finally
			{
				if (l < -100)
				{
					sLogger.info("Base Load adaption setting(1) from " + l + " to " + sRefLoad);
					
					l = sRefLoad;
				}
			}

			// A master never gets a base load below sMinLoadMaster (default 8); for example a
			// master computed at -24 is raised to 8.
			if (iIsMaster && l < sMinLoadMaster)
			{
				if (isUsed)
				{
					sLogger.info("Base Load adaption setting(2) from " + l + " to " + sMinLoadMaster);
				}
				
				l = sMinLoadMaster;
			}
			return l;
		}
		
		/**
		 * Returns the fixed 200 when CPU is above the CPU limit or free memory in MB is below the
		 * memory limit. Otherwise it returns average CPU percent, plus 5 when free memory is under
		 * twice the limit. The CPU figure is also stored in t.
		 */
		private double CalcActualLoad(TLoad t)
		{
			double cpu = CalcCPULoad(true);

			if (t != null)
				t.iCPU = new Double(cpu);
			
			if (cpu > iLimits[0])
			{
				sLogger.debug("Load-Limit reached: CPU : " + cpu + "/" + iLimits[0]);
				return sCurrLoadTooHigh;
			}

			double  pLoad = 0.0;
			double  mem = CalcPhysicalMemoryAvailable();
			if (mem < iLimits[1])
			{
				sLogger.debug("Load-Limit reached: MEM : " + mem + "/" + iLimits[1]);
				return sCurrLoadTooHigh;
			}
			else if (mem < 2.0 * iLimits[1])
			{
				pLoad = 5.0;
			}

			double l = cpu + pLoad + 0.0;
			return l;
		}
		
		/**
		 * Sums user plus system fractions over all CPUs and scales to percent; with isUsable the
		 * sum is divided by the CPU count. For example, fractions 0.5, 0.3, 0.1 and 0.1 give 100
		 * in total and 25 per CPU. If the Sigar call fails, the divisor stays 1.
		 */
		private double CalcCPULoad(boolean isUsable)
		{
			double l = 0.0;
			double per = 1;
			
			try
			{
				CpuPerc cpu[] = iSigar.getCpuPercList();
				for (int i = 0; i < cpu.length; i++)
				{
					l += (cpu[i].getUser() + cpu[i].getSys());
				}
				l *= 100;
				per = cpu.length;
			}
			catch (Throwable th)
			{
				sLogger.warn("Failed fetching CPU load per CPU");
				if (sLogger.isDebugEnabled())
				{
					sLogger.debug("", th);
				}
			}
			return (isUsable) ? l / per : l;
		}

		// returnvalue in MB
		private double CalcPhysicalMemoryAvailable()
		{
			// Stays 0.0 when no Mem was gathered or gathering fails, which CalcActualLoad reads as
			// below any positive memory limit.
			double l = 0.0;
			
			if (iMem != null)
			{
				try
				{
					// Refreshes the stored Mem in place before free memory is read.
					iMem.gather(iSigar);
					l = (double)iMem.getActualFree() / s1MB;
				}
				catch (Throwable th)
				{
					sLogger.warn("Failed fetching Memory Free");
					if (sLogger.isDebugEnabled())
					{
						sLogger.debug("", th);
					}
				}
			}
			
			return l;
		}
		
		private void ToLogSysInfo()
		{
			try
			{
    			SysInfo si = new SysInfo();
    			si.gather(iSigar);
    			sLogger.info("OS Description: " + si.getDescription());
    			sLogger.info("OS Arch       : " + si.getArch());
    			sLogger.info("OS Patch Level: " + si.getPatchLevel());
    			
    			Uptime u = new Uptime();
    			u.gather(iSigar);
    			// Uptime comes in seconds; now minus uptime in ms gives the boot time that is
    			// logged, and any failure in this logging is ignored.
    			long milli = (long)(1000*u.getUptime());
    			long current = System.currentTimeMillis();
    			Date start = new Date(current - milli);
    			sLogger.info("OS UpTime: " + start);
			}
			catch (Throwable th)
			{}
		}
		
		private void ToLog(CpuInfo []cpu)
		{
			sLogger.info("CPU Model           : " + cpu[0].getModel());
			sLogger.info("CPU Vendor          : " + cpu[0].getVendor());
			sLogger.info("CPU Mhz             : " + cpu[0].getMhz());
			sLogger.info("CPU                 : " + cpu.length);
			sLogger.debug("CPU Cache Size      : " + cpu[0].getCacheSize());
			sLogger.debug("CPU Sockets         : " + cpu[0].getTotalSockets());
			sLogger.debug("CPU Cores           : " + cpu[0].getTotalCores());
			sLogger.debug("CPU Cores per Socket: " + cpu[0].getCoresPerSocket());
		}
		
		private void ToLog(Mem mem, Swap swap)
		{
			sLogger.info("Mem total(MB) : " + mem.getTotal() / s1MB);
			sLogger.info("Mem RAM(MB)   : " + mem.getRam());
			sLogger.info("Swap total(MB): " + swap.getTotal() / s1MB);
		}
	}//TLoadCalculator
	
	/**
	 * Mutable sample holder for load, CPU percent and broadcast time in ms.
	 */
	private static class TLoad
	{
		Double iLoad;
		Double iCPU;
		Long iTime;
	}//TLoad
}
