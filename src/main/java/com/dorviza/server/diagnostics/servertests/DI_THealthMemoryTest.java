/*
 * Estimates whether the master and its matching assistant servers have enough memory for their
 * configured view servers, nesting servers and task processing, and reports OK or a warning
 * listing the shortfalls. For each host the helper supplies task capabilities and memory, and
 * flexInfo together with the capabilities decides whether view and nesting servers count. The
 * host's required amount is then compared with its memory and a fixed minimum. Task needs are
 * added afterwards: a single kept host is checked as a whole, while several hosts are checked by
 * the free memory left on those that can run tasks. All sizes are megabytes compared after
 * rounding to the unit shown to the user, and warning texts are chained with
 * createLocalizedString.
 */
package com.dorviza.server.diagnostics.servertests;

import com.dorviza.server.diagnostics.DI_IResult;
import com.dorviza.server.diagnostics.DI_TLocalizedString;
import com.dorviza.server.diagnostics.DI_TResultBuilder;
import com.dorviza.server.serveradminreact.server.ServerInfo;
import com.dorviza.server.serveradminreact.server.TaskCapabilities;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class DI_THealthMemoryTest extends DI_TServerTest {

    /**
     * Sizes in megabytes: 3072 per started pair of view servers, 1536 per nesting server, 3072 per
     * processing channel, 12288 minimum per host and 10240 base overhead per host.
     */
    private static final long MEMORY_PER_VIEW_2_SERVERS = 3 * 1024;
    private static final long MEMORY_PER_NESTING_SERVER = 3 * 1024 / 2;
    private static final long MEMORY_PER_EXTRA_CORE = 3 * 1024;
    private static final long MINIMUM_MEMORY_PER_HOST = 12 * 1024;
    private static final long MEMORY_OFFSET_PER_HOST = 10 * 1024;

    /**
     * Executes the test and returns the result.
     * @return the test result to report to the caller.
     */
    @Override
    public DI_IResult execute() {
        DI_TResultBuilder resultBuilder = new DI_TResultBuilder();

        try {
            ServerInfo masterInfo = getHelper().getServerInfo(getHost());
            // When the master cannot be queried, only the details are set and no status, and the
            // per-host loop is skipped.
            if (masterInfo == null) {
                resultBuilder.setDetails(new DI_TLocalizedString("servertests.health.COULD_NOT_CONNECT", getHost()));
                return resultBuilder.toResult();
            }
            String masterVersion = masterInfo.getVersion();
            String masterBuild = masterInfo.getBuildNumber();

            String[] hostNames = getHelper().getHosts();
            ArrayList<String> okHosts = new ArrayList<String>(hostNames.length);

            boolean canRunTasks = false;
            long freeMemoryForTasks = 0;
            long totalMemory = 0;
            long requiredMemory = 0;
            int viewServers = 0;
            int nestingServers = 0;
            DI_TLocalizedString warningString = null;

            for (String host : hostNames) {

                boolean isMaster = host.equals(getHost());
                if (!isMaster) {
                    ServerInfo assistantInfo = getHelper().getServerInfo(host);
                    // An assistant is counted only when reachable, not flagged by the helper as
                    // using the master's version and build number, and on the same version and
                    // build as the master; the master is never skipped by this check.
                    if ((assistantInfo == null) || getHelper().isUseMasterVersionAndBuildNumber(host) || !masterVersion.equals(assistantInfo.getVersion()) || !masterBuild.equals(assistantInfo.getBuildNumber())) {
                        resultBuilder.addMessage("Skipping assistant " + host + " for the health memory check");
                        if (assistantInfo == null) {
                            resultBuilder.addMessage("Could not connect to " + host);
                        }
                        else if (getHelper().isUseMasterVersionAndBuildNumber(host)) {
                            resultBuilder.addMessage(host + " is using the master's version and build number");
                        }
                        else {
                            resultBuilder.addMessage("Version/build number of " + host + " does not match with master");
                        }
                        continue;
                    }
                }

                TaskCapabilities taskCapabilities = getHelper().getServerTasks(host).getTaskCapabilities();
                // Base amount of memory for overhead, plus some more in order to prevent going into swap too easily
                long requiredMemoryForHost = MEMORY_OFFSET_PER_HOST;
                // View servers
                int viewServersForHost = 0;
                // Example: 3 view servers and 2 nesting servers give 10240 + 2 × 3072 + 2 × 1536 =
                // 19456 MB for the host; without both the flexInfo result and the enabled
                // capability a server type adds nothing.
                if (flexInfo("flbstviewer") && taskCapabilities.isViewServerEnabled()) {
                    viewServersForHost = taskCapabilities.getMaxViewServers();
                    // Memory is counted per started pair of view servers
                    requiredMemoryForHost += (viewServersForHost / 2 + viewServersForHost % 2) * MEMORY_PER_VIEW_2_SERVERS;
                }
                // Nesting servers
                int nestingServersForHost = 0;
                if (flexInfo("aesubmitgangrunlight") && taskCapabilities.isNestingServerEnabled()) {
                    nestingServersForHost = taskCapabilities.getMaxNestingServers();
                    requiredMemoryForHost += nestingServersForHost * MEMORY_PER_NESTING_SERVER;
                }

                long assetMemory = getHelper().getMemory(host);

                totalMemory += assetMemory;
                requiredMemory += requiredMemoryForHost;
                viewServers += viewServersForHost;
                nestingServers += nestingServersForHost;

                // A host is flagged when it has less than its own requirement or less than the
                // 12288 MB minimum, using the rounded comparison of compareSizes.
                if (compareSizes(requiredMemoryForHost, assetMemory) > 0 || (compareSizes(MINIMUM_MEMORY_PER_HOST, assetMemory) > 0)) {
                    // There is not enough memory available on this host for the configured number of servers
                    if (isMaster) {
                        warningString = createLocalizedString(warningString, "servertests.health.mem.INSUFFICIENT_MASTER", host, toSizeString(assetMemory));
                    }
                    else {
                        warningString = createLocalizedString(warningString, "servertests.health.mem.INSUFFICIENT_ASSISTANT", host, toSizeString(assetMemory));
                    }
                    // Without view or nesting servers the requirement is 10240 MB, and one nesting
                    // server makes 11776 MB, both at or below the minimum, so these get the
                    // minimum-memory text; one view server already makes 13312 MB.
                    if (requiredMemoryForHost > MINIMUM_MEMORY_PER_HOST) {
                        if ((viewServersForHost > 0) && (nestingServersForHost > 0)) {
                            warningString = createLocalizedString(warningString, "servertests.health.mem.REQUIRED_VN", viewServersForHost, nestingServersForHost, toSizeString(requiredMemoryForHost));
                        }
                        else if (viewServersForHost > 0) {
                            warningString = createLocalizedString(warningString, "servertests.health.mem.REQUIRED_V", viewServersForHost, toSizeString(requiredMemoryForHost));
                        }
                        else if (nestingServersForHost > 0) {
                            warningString = createLocalizedString(warningString, "servertests.health.mem.REQUIRED_N", nestingServersForHost, toSizeString(requiredMemoryForHost));
                        }
                    }
                    else {
                        warningString = createLocalizedString(warningString, "servertests.health.mem.REQUIRED_MIN", toSizeString(MINIMUM_MEMORY_PER_HOST));
                    }
                }

                // Only task-capable hosts add free memory, each clamped at zero, so a host short
                // of memory contributes nothing rather than lowering the total.
                if (taskCapabilities.isCanRunTasks()) {
                    canRunTasks = true;
                    freeMemoryForTasks += Math.max(0, assetMemory - requiredMemoryForHost);
                }

                okHosts.add(host);
            }

            // The channel count is read from the master only and applies to the whole set of
            // hosts.
            int processingChannels = getHelper().getServerTasks(getHost()).getProcessingChannels();
            // Task MemoryNeeds calculation
            long freeMemoryTasksNeeded = 2;
            if (canRunTasks && (processingChannels > 1)) {
                freeMemoryTasksNeeded = processingChannels * MEMORY_PER_EXTRA_CORE;
            }

            requiredMemory += freeMemoryTasksNeeded;

            // The text built in this branch replaces rather than extends any warning produced in
            // the loop.
            if (okHosts.size() == 1) {
                // Only one host: compare the combined requirement with the memory of that host
                if ((compareSizes(requiredMemory, totalMemory) > 0) || (compareSizes(MINIMUM_MEMORY_PER_HOST, totalMemory) > 0)) {
                    // There is not enough memory available for the configured number of servers and tasks
                    DI_TLocalizedString memString = new DI_TLocalizedString("servertests.health.mem.INSUFFICIENT_ONE_HOST", okHosts.get(0), toSizeString(totalMemory));
                    if (requiredMemory > MINIMUM_MEMORY_PER_HOST) {
                        memString = createLocalizedString(memString, "servertests.health.mem.REQUIRED", toSizeString(requiredMemory));
                        // The advice differs by whether any view or nesting servers were counted
                        // across the kept hosts.
                        if ((viewServers > 0) || (nestingServers > 0)) {
                            warningString = createLocalizedString(memString, "servertests.health.CONSIDER");
                        }
                        else {
                            warningString = createLocalizedString(memString, "servertests.health.CONSIDER_UPGRADE");
                        }
                    }
                    else {
                        warningString = createLocalizedString(memString, "servertests.health.mem.REQUIRED_MIN", toSizeString(MINIMUM_MEMORY_PER_HOST));
                    }
                }
            }
            else {
                // With several hosts only the task need is checked against the summed free memory,
                // and the shortfall is appended to any per-host warnings: 12288 MB needed with
                // 8192 MB free reports 4096 MB.
                if (compareSizes(freeMemoryTasksNeeded, freeMemoryForTasks) > 0) {
                    DI_TLocalizedString taskMan = createLocalizedString(warningString, "servertests.health.mem.INSUFFICIENT_TASKS");
                    taskMan = createLocalizedString(taskMan, "servertests.health.mem.REQUIRED_TASKS", toSizeString(freeMemoryTasksNeeded - freeMemoryForTasks));
                    if ((viewServers > 0) || (nestingServers > 0)) {
                        warningString = createLocalizedString(taskMan, "servertests.health.CONSIDER");
                    }
                    else {
                        warningString = createLocalizedString(taskMan, "servertests.health.CONSIDER_UPGRADE");
                    }

                }
            }

            // Show test results
            if (warningString == null) {
                resultBuilder.setStatus(DI_IResult.Status.OK);
                resultBuilder.setDetails(new DI_TLocalizedString("servertests.health.mem.OK"));
            }
            else {
                resultBuilder.setStatus(DI_IResult.Status.WARNING);
                resultBuilder.setDetails(warningString);
            }

        }
        catch (Throwable e) {
            // Any failure, including errors, only attaches the throwable; no status or details are
            // set here.
            resultBuilder.setException(e);
        }
        return resultBuilder.toResult();
    }

    /**
     * Creates a compound string with another string appended.
     * @param baseString the base string to start from
     * @param resourceString the id of the string to append
     * @param parameters the string parameters
     * @return a new compound string if baseString had a value, a new localized string if baseString was null.
     */
    private static DI_TLocalizedString createLocalizedString(final DI_TLocalizedString baseString, final String resourceString, final Object... parameters) {
        // Without a base the new text stands alone; otherwise both are wrapped in a compound
        // string, so repeated calls build a left-nested chain in call order.
        if (baseString == null) {
            return new DI_TLocalizedString(resourceString, parameters);
        }
        else {
            return new DI_TLocalizedString("servertests.db.COMPOUND", baseString, new DI_TLocalizedString(resourceString, parameters));
        }
    }

    /**
     * Converts megabytes to bytes and picks the largest 1024-based unit not above the value: 19456
     * MB is about 2.04e10 bytes, exponent 3, shown as "19" gigabytes in the default locale with at
     * most one decimal.
     */
    private static DI_TLocalizedString toSizeString(final long megabytes) {
        long value = megabytes * 1024 * 1024;

        int pow = calculateExponent(value);

        String[] quantifiers = {"bytes", "kilobytes", "megabytes", "gigabytes", "terabytes"};

        NumberFormat nf = DecimalFormat.getNumberInstance();
        nf.setMaximumFractionDigits(value < 1024 ? 0 : 1);
        return new DI_TLocalizedString("servertests.diskspace_size_" + quantifiers[pow], nf.format(value / Math.pow(1024, pow)));
    }

    /**
     * Compares two megabyte sizes as the user would read them: each is scaled to its own unit,
     * rounded half-up to one decimal (none below 1024 bytes) and scaled back, so 12250 MB (11.96
     * GB, rounded to 12.0) compares equal to the 12288 MB minimum.
     */
    private static int compareSizes(final long firstMegaBytes, final long secondMegaBytes) {
        long firstValue = firstMegaBytes * 1024 * 1024;
        long secondValue = secondMegaBytes * 1024 * 1024;

        int firstPow = calculateExponent(firstValue);
        int secondPow = calculateExponent(secondValue);

        // rounding scales
        int firstScale = firstValue < 1024 ? 0 : 1;
        int secondScale = secondValue < 1024 ? 0 : 1;

        double firstPowerOfDividing = Math.pow(1024, firstPow);
        double secondPowerOfDividing = Math.pow(1024, secondPow);

        BigDecimal firstBigDecimal = new BigDecimal(firstValue / firstPowerOfDividing);
        BigDecimal secondBigDecimal = new BigDecimal(secondValue / secondPowerOfDividing);

        firstBigDecimal = firstBigDecimal.setScale(firstScale, RoundingMode.HALF_UP);
        secondBigDecimal = secondBigDecimal.setScale(secondScale, RoundingMode.HALF_UP);

        return firstBigDecimal.multiply(new BigDecimal(firstPowerOfDividing)).compareTo(secondBigDecimal.multiply(new BigDecimal(secondPowerOfDividing)));
    }

    /**
     * Returns the floor of the base-1024 logarithm of a byte count; zero and negative sizes fall
     * back to 3, the gigabyte slot.
     */
    private static int calculateExponent(final long size) {
        int exponent = 3;
        if (size > 0) {
            exponent = (int)(Math.log10(size) / Math.log10(1024));
        }
        return exponent;
    }
}
