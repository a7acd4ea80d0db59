/*
 * Estimates how many processor cores the licensed view and nesting servers and task processing
 * need on the master and its assistant hosts, and warns with localized explanations when a host or
 * the whole installation falls short. execute walks every host the helper knows. It skips
 * assistants it cannot compare and adds up per-host core demand, reported cores and spare task
 * capacity. It then adds a reserve for the task manager and applies one rule for a single-host
 * setup and another for several hosts. createLocalizedString chains all messages into one compound
 * string.
 */
package com.dorviza.server.diagnostics.servertests;

import com.dorviza.server.diagnostics.DI_IResult;
import com.dorviza.server.diagnostics.DI_TLocalizedString;
import com.dorviza.server.diagnostics.DI_TResultBuilder;
import com.dorviza.server.serveradminreact.server.ServerInfo;
import com.dorviza.server.serveradminreact.server.TaskCapabilities;

/**
 * Checks if the number of processor cores is sufficient to run all (required)
 * server tasks and external processes.
 */
public class DI_THealthProcessorCoresTest extends DI_TServerTest {

	/**
	 * Floor that every host must reach; it is also the base of the task-manager reserve tmSpace.
	 */
	private static final int	MINIMUM_CORES_PER_HOST = 2;

	/** @see DI_ITest#execute() */
	public DI_IResult execute() {
		DI_TResultBuilder resultBuilder = new DI_TResultBuilder();

		// Index 0 gates nesting licences and index 1 gates view licences through flexInfo below.
		final String networkFlex[] = new String[] {
			"aesubmitgangrunlight", 		//gang runner
			"flbstviewer",				    //viewer
		};

		try {
			// The test's own host is treated as the master; without its server info nothing can be
			// compared, so the result carries only a connection message.
			ServerInfo host = getHelper().getServerInfo(getHost());
			if (host == null) {
				resultBuilder.setDetails(new DI_TLocalizedString("servertests.health.COULD_NOT_CONNECT", getHost()));
				return resultBuilder.toResult();
			}

			String hostVersionNumber = host.getVersion();
			String hostBuildNumber = host.getBuildNumber();

			int receiveTasks = 0;
			int nbOfProcessors = 0;
			int throughputCores = 0; // nr of cores required for VIEW & BST servers
			int nbOfViewServerLicences = 0;
			int nbOfNestingServerLicences = 0;
			boolean masterProcessesTasks = false;
			// Stays null while no shortfall is found; a null value at the end selects the OK
			// status.
			DI_TLocalizedString errors = null;
			String[] allHosts = getHelper().getHosts();
			for(String currentHostName:allHosts){
				// The master is never skipped, because its version and build are the reference for
				// the others.
				boolean isMaster = currentHostName.equals(getHost());
				if (!isMaster){
					ServerInfo currentHost = getHelper().getServerInfo(currentHostName);
					// An assistant is left out of every total when it is unreachable, is flagged
					// to use the master's version and build, or reports a different version or
					// build; each case adds its own message.
					if (currentHost == null || getHelper().isUseMasterVersionAndBuildNumber(currentHostName) || !hostVersionNumber.equals(currentHost.getVersion()) || !hostBuildNumber.equals(currentHost.getBuildNumber()))
					{
						resultBuilder.addMessage("Skipping assistant " + currentHostName + " for the health processor cores check");
						if (currentHost == null){
							resultBuilder.addMessage("Could not connect to " + currentHostName);
							continue;
						} else if (getHelper().isUseMasterVersionAndBuildNumber(currentHostName)) {
							resultBuilder.addMessage(currentHostName + " is using the master's version and build number");
							continue;
						} else {
							resultBuilder.addMessage("Version/build number of " + currentHostName + " does not match with master");
							continue;
						}
					}
				}
				TaskCapabilities taskCapabilities = getHelper().getServerTasks(currentHostName).getTaskCapabilities();
				int nbOfViewLicencesForHost = 0;
				int nbOfNestingLicencesForHost = 0;
				int nbOfCores = 0;

				if (flexInfo(networkFlex[1])&& taskCapabilities.isViewServerEnabled()) {
					nbOfViewLicencesForHost = taskCapabilities.getMaxViewServers();
					// Each view server counts as half a core, rounded up: 5 licences give 5/2 +
					// 5%2 = 2 + 1 = 3 cores.
					nbOfCores += (nbOfViewLicencesForHost / 2) + (nbOfViewLicencesForHost % 2);
				}
				if (flexInfo(networkFlex[0]) && taskCapabilities.isNestingServerEnabled()) {
					nbOfNestingLicencesForHost = taskCapabilities.getMaxNestingServers();
					// Each nesting server needs a full core.
					nbOfCores+= nbOfNestingLicencesForHost;
				}

				int coreCount = getHelper().getProcessorCoreCount(currentHostName);
				nbOfProcessors += coreCount;
				throughputCores += nbOfCores;
				nbOfViewServerLicences += nbOfViewLicencesForHost;
				nbOfNestingServerLicences += nbOfNestingLicencesForHost;

				// A host is flagged when its licensed servers need more cores than it has, or when
				// it has fewer than two; for example, 3 view licences (2 cores) on a 1-core host.
				if (nbOfCores > coreCount || MINIMUM_CORES_PER_HOST > coreCount) {
					if (isMaster) {
						errors = createLocalizedString(errors, "servertests.health.cores.INSUFFICIENT_MASTER", currentHostName, coreCount);
					} else {
						errors = createLocalizedString(errors, "servertests.health.cores.INSUFFICIENT_ASSISTANT", currentHostName, coreCount);
					}

					// The per-licence requirement is shown only when demand exceeds the minimum;
					// otherwise the message states just the minimum of two cores.
					if (nbOfCores > MINIMUM_CORES_PER_HOST) {
						if (nbOfViewLicencesForHost > 0 && nbOfNestingLicencesForHost > 0) {
							errors = createLocalizedString(errors, "servertests.health.cores.REQUIRED_VN", nbOfViewLicencesForHost, nbOfNestingLicencesForHost, nbOfCores);
						} else if (nbOfViewLicencesForHost > 0) {
							errors = createLocalizedString(errors, "servertests.health.cores.REQUIRED_V", nbOfViewLicencesForHost, nbOfCores);
						} else if (nbOfNestingLicencesForHost > 0) {
							errors = createLocalizedString(errors, "servertests.health.cores.REQUIRED_N", nbOfNestingLicencesForHost, nbOfCores);
						}
					} else {
						errors = createLocalizedString(errors, "servertests.health.cores.REQUIRED_MIN", MINIMUM_CORES_PER_HOST);
					}
				}

				//Calculate capacity for tasks
				if (taskCapabilities.isCanRunTasks()) {
					// Any task-running host, master or assistant, sets this flag; the cores it has
					// left after its throughput servers count as task capacity, floored at zero,
					// e.g. 8 cores minus 3 needed gives 5.
					masterProcessesTasks = true;
					int tasksCapacity = coreCount - nbOfCores;
					receiveTasks += Math.max(0, tasksCapacity);
				}
			}

			// Task-manager reserve: 2 cores, plus the master's processing channels when some host
			// runs tasks and more than one channel is set, e.g. 4 channels give 6.
			int tmSpace = MINIMUM_CORES_PER_HOST;
			int channels = getHelper().getServerTasks(getHost()).getProcessingChannels();
			if (masterProcessesTasks && channels > 1) {
				tmSpace+=channels;
			}
			int totalCoresNeeded = throughputCores + tmSpace;

			// With one host, throughput demand plus the reserve must fit in its cores: 3 + 2 = 5
			// needed on a 4-core host gives a warning.
			if(allHosts.length == 1){
				if (totalCoresNeeded > nbOfProcessors || MINIMUM_CORES_PER_HOST > nbOfProcessors) {
					DI_TLocalizedString total = new DI_TLocalizedString("servertests.health.cores.INSUFFICIENT_ONE_HOST", allHosts[0], nbOfProcessors);
					if (totalCoresNeeded > MINIMUM_CORES_PER_HOST) {
						total = createLocalizedString(total, "servertests.health.cores.REQUIRED", totalCoresNeeded);
						// Upgrade advice is chosen when no view or nesting licences were counted
						// at all.
						if (nbOfViewServerLicences<=0 && nbOfNestingServerLicences<=0) {
							total = createLocalizedString(total, "servertests.health.CONSIDER_UPGRADE");
						} else {
							total = createLocalizedString(total, "servertests.health.CONSIDER");
						}
					} else {
						total = createLocalizedString(total, "servertests.health.cores.REQUIRED_MIN", MINIMUM_CORES_PER_HOST);
					}
					errors = total;
				}
			} else {
				// With several hosts, only the reserve is checked, against the spare task capacity
				// summed over all hosts; the shortfall tmSpace - receiveTasks is reported, e.g. 6
				// - 4 = 2.
				if(tmSpace > receiveTasks){
					errors = createLocalizedString(errors, "servertests.health.cores.INSUFFICIENT_TASKS");
					errors = createLocalizedString(errors, "servertests.health.cores.REQUIRED_TASKS", (tmSpace - receiveTasks));
					if (nbOfViewServerLicences <=0 && nbOfNestingServerLicences<=0) {
						errors = createLocalizedString(errors, "servertests.health.CONSIDER_UPGRADE");
					} else {
						errors = createLocalizedString(errors, "servertests.health.CONSIDER");
					}
				}
			}

			if (errors == null) {
				resultBuilder.setStatus(DI_IResult.Status.OK);
				resultBuilder.setDetails(new DI_TLocalizedString("servertests.health.cores.OK"));
			} else {
				resultBuilder.setStatus(DI_IResult.Status.WARNING);
				resultBuilder.setDetails(errors);
			}

		} catch (Throwable e) {
			// Any failure, such as a missing task record for a host, ends the test with the
			// exception attached and no status set here.
			resultBuilder.setException(e);
		}

		return resultBuilder.toResult();
	}

	/**
	 * Starts a new message when nothing is pending, otherwise wraps the pending message and the
	 * new one in a compound string, so messages read in the order they were added.
	 */
	private static DI_TLocalizedString createLocalizedString(DI_TLocalizedString outerString, String localizedStringId, Object... parameters) {
		if (outerString == null) {
			return new DI_TLocalizedString(localizedStringId, parameters);
		}
		return new DI_TLocalizedString("servertests.db.COMPOUND", outerString, new DI_TLocalizedString(localizedStringId, parameters));
	}
}
