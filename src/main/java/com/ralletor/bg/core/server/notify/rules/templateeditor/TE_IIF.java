/*
 * Holds five parallel string tables of 66 entries each that describe the placeholders a template
 * can use. Index i in every array refers to the same placeholder. sSmartNameKeys gives its
 * lower-case short name and sVelocityKeys the Velocity Template Language text it stands for.
 * sSmartNameLocalizations and sSmartNameDescriptions hold two prefixed strings built from that
 * short name, and sSmartNameCategories names the group it belongs to. There are no methods, so a
 * reader finds an index in one array and reads the same index from the others, which only works
 * while all five keep the same length and order.
 */
package com.ralletor.bg.core.server.notify.rules.templateeditor;

/**
 * Declares constants only: fields in an interface are implicitly public, static and final, so
 * every class that implements or names TE_IIF shares these same arrays. To add a placeholder,
 * insert one entry at the same position in all five arrays; an entry missing from any one shifts
 * every later index out of step.
 */
public interface TE_IIF
{
    /**
     * Most entries are a plain reference such as $TaskID or a call on a context object such as
     * $Job.getName() or $Customer.getCity(). Velocity resolves these when a template is merged.
     * Three entries are multi-line directive blocks with embedded newlines. At index 16
     * ("inputs"), if $Inputs has size 2 the block renders an "Inputs:" line and then two lines,
     * each a space followed by the element's toString(); at size 0 the #if drops everything,
     * heading included. Index 19 does the same for $Outputs. The short name and the Velocity name
     * differ in places: index 5 "ticketnamelong" maps to $TicketNameL, index 9 "created" to
     * $CreatedD and index 20 "username" to $UserName2, so one cannot be derived from the other.
     */
    static String sVelocityKeys[] = {"$TaskID", "$ShortTaskID", "$TaskName", "$TaskNameLoc", "$TicketName", "$TicketNameL",
                                     "$DeviceName",
                                     "$Status", "$ExitValue",
                                     "$CreatedD", "$StartedD", "$EndedD", "$FinishedD",
                                     "$Priority",
                                     "$InputFile_0", "$Input_0.FileName()",
                                     "#if ($Inputs.size() > 0)\nInputs:\n#foreach ($inpf in $Inputs)\n $inpf.toString()\n#end\n#end",
                                     "$OutputFile_0", "$Output_0.FileName()",
                                     "#if ($Outputs.size() > 0)\nOutputs:\n#foreach ($outpf in $Outputs)\n $outpf.toString()\n#end\n#end",
                                     "$UserName2", "$PostMaster",
                                     "$Job.getActor()", "$Job.getActorDate()", "$Job.getArchivedDate()", "$Job.getCategory()",
                                     "$Job.getCategory2()", "$Job.getCategory3()", "$Job.getCategory4()", "$Job.getCategory5()",
                                     "$Job.getCategory6()", "$Job.getCategory7()", "$Job.getProjectId()",
                                     "$Job.getCreatedFrom()", "$Job.getCreationDate()", "$Job.getCSR()", "$Job.getCSREMail()",
                                     "$Job.getCustomerRef()", "$Job.getDescription()", "$Job.getDueDate()", "$Job.getJID()",
                                     "$Job.getName()", "$Job.getOrderId()", "$Job.getScopeMode()",
                                     "$Job.getSubOrderId()", "$Job.getUrl()",
                                     "$Customer.getCity()", "$Customer.getContact1()", "$Customer.getContact2()", "$Customer.getContact3()",
                                     "$Customer.getCountry()", "$Customer.getDescription()", "$Customer.getEMail1()", "$Customer.getEMail2()",
                                     "$Customer.getEMail3()", "$Customer.getId()",
                                     "$Customer.getInfo1()", "$Customer.getInfo2()", "$Customer.getInfo3()", "$Customer.getInfo4()",
                                     "$Customer.getInfo5()", "$Customer.getName()",
                                     "$Customer.getStreet1()", "$Customer.getStreet2()", "$Customer.getZip()",
                                     "#set ($taskMsgs = $Task.GetMessages())\n#if ($taskMsgs.size() > 0)\n#foreach ($msg in $taskMsgs)\n$msg.toString()\n#end\n--------------\n#end"
    };

    /**
     * Short names are lower case, carry no leading $ and contain no spaces. All 66 are distinct,
     * so a name picks out exactly one index. For example, "jobname" sits at index 41, so its
     * Velocity text is $Job.getName(), its localization string is "te.sn.jobname" and its category
     * is "job". Renaming a short name here does not update the other arrays; the two prefixed
     * arrays repeat it inside their strings.
     */
    static String sSmartNameKeys[] = {"taskid", "shorttaskid", "taskname", "tasknameloc", "ticketname", "ticketnamelong",
                                      "devicename",
                                      "status", "exitvalue",
                                      "created", "started", "ended", "finished",
                                      "priority",
                                      "inputfile", "inputfilename",
                                      "inputs",
                                      "outputfile", "outputfilename",
                                      "outputs",
                                      "username", "postmaster",
                                      "jobactor", "jobactordate", "jobarchivedate", "jobcategory",
                                      "jobcategory2", "jobcategory3", "jobcategory4", "jobcategory5",
                                      "jobcategory6", "jobcategory7", "jobprojectid",
                                      "jobcreatedfrom", "jobcreationdate", "jobcsr", "jobcsremail",
                                      "jobcustomerref", "jobdescription", "jobduedate", "jobjid",
                                      "jobname", "joborderid", "jobscopemode",
                                      "jobsuborderid", "joburl",
                                      "customercity", "customercontact1", "customercontact2", "customercontact3",
                                      "customercountry", "customerdescription", "customeremail1", "customeremail2",
                                      "customeremail3", "customerid",
                                      "customerinfo1", "customerinfo2", "customerinfo3", "customerinfo4",
                                      "customerinfo5", "customername",
                                      "customerstreet1", "customerstreet2", "customerzip",
                                      "taskmessages"
    };


    /**
     * Each entry is "te.sn." followed by the short name at the same index, so index 0 is
     * "te.sn.taskid" and index 65 is "te.sn.taskmessages". The strings are identifiers that mirror
     * sSmartNameKeys, not the text itself, so they have to be kept in step with any change to a
     * short name.
     */
    static String sSmartNameLocalizations[] = {"te.sn.taskid", "te.sn.shorttaskid", "te.sn.taskname", "te.sn.tasknameloc", "te.sn.ticketname", "te.sn.ticketnamelong",
                                               "te.sn.devicename",
                                               "te.sn.status", "te.sn.exitvalue",
                                               "te.sn.created", "te.sn.started", "te.sn.ended", "te.sn.finished",
                                               "te.sn.priority",
                                               "te.sn.inputfile", "te.sn.inputfilename",
                                               "te.sn.inputs",
                                               "te.sn.outputfile", "te.sn.outputfilename",
                                               "te.sn.outputs",
                                               "te.sn.username", "te.sn.postmaster",
                                               "te.sn.jobactor", "te.sn.jobactordate", "te.sn.jobarchivedate", "te.sn.jobcategory",
                                               "te.sn.jobcategory2", "te.sn.jobcategory3", "te.sn.jobcategory4", "te.sn.jobcategory5",
                                               "te.sn.jobcategory6", "te.sn.jobcategory7", "te.sn.jobprojectid",
                                               "te.sn.jobcreatedfrom", "te.sn.jobcreationdate", "te.sn.jobcsr", "te.sn.jobcsremail",
                                               "te.sn.jobcustomerref", "te.sn.jobdescription", "te.sn.jobduedate", "te.sn.jobjid",
                                               "te.sn.jobname", "te.sn.joborderid", "te.sn.jobscopemode",
                                               "te.sn.jobsuborderid", "te.sn.joburl",
                                               "te.sn.customercity", "te.sn.customercontact1", "te.sn.customercontact2", "te.sn.customercontact3",
                                               "te.sn.customercountry", "te.sn.customerdescription", "te.sn.customeremail1", "te.sn.customeremail2",
                                               "te.sn.customeremail3", "te.sn.customerid",
                                               "te.sn.customerinfo1", "te.sn.customerinfo2", "te.sn.customerinfo3", "te.sn.customerinfo4",
                                               "te.sn.customerinfo5", "te.sn.customername",
                                               "te.sn.customerstreet1", "te.sn.customerstreet2", "te.sn.customerzip",
                                               "te.sn.taskmessages"
    };

    /**
     * Each entry is "te.sn.desc." followed by the short name at the same index, so index 16 is
     * "te.sn.desc.inputs". The pattern is the one used in sSmartNameLocalizations with a longer
     * prefix, so the two arrays stay distinct from each other while sharing the same order.
     */
    static String sSmartNameDescriptions[] = {"te.sn.desc.taskid", "te.sn.desc.shorttaskid", "te.sn.desc.taskname", "te.sn.desc.tasknameloc", "te.sn.desc.ticketname", "te.sn.desc.ticketnamelong",
                                              "te.sn.desc.devicename",
                                              "te.sn.desc.status", "te.sn.desc.exitvalue",
                                              "te.sn.desc.created", "te.sn.desc.started", "te.sn.desc.ended", "te.sn.desc.finished",
                                              "te.sn.desc.priority",
                                              "te.sn.desc.inputfile", "te.sn.desc.inputfilename",
                                              "te.sn.desc.inputs",
                                              "te.sn.desc.outputfile", "te.sn.desc.outputfilename",
                                              "te.sn.desc.outputs",
                                              "te.sn.desc.username", "te.sn.desc.postmaster",
                                              "te.sn.desc.jobactor", "te.sn.desc.jobactordate", "te.sn.desc.jobarchivedate", "te.sn.desc.jobcategory",
                                              "te.sn.desc.jobcategory2", "te.sn.desc.jobcategory3", "te.sn.desc.jobcategory4", "te.sn.desc.jobcategory5",
                                              "te.sn.desc.jobcategory6", "te.sn.desc.jobcategory7", "te.sn.desc.jobprojectid",
                                              "te.sn.desc.jobcreatedfrom", "te.sn.desc.jobcreationdate", "te.sn.desc.jobcsr", "te.sn.desc.jobcsremail",
                                              "te.sn.desc.jobcustomerref", "te.sn.desc.jobdescription", "te.sn.desc.jobduedate", "te.sn.desc.jobjid",
                                              "te.sn.desc.jobname", "te.sn.desc.joborderid", "te.sn.desc.jobscopemode",
                                              "te.sn.desc.jobsuborderid", "te.sn.desc.joburl",
                                              "te.sn.desc.customercity", "te.sn.desc.customercontact1", "te.sn.desc.customercontact2", "te.sn.desc.customercontact3",
                                              "te.sn.desc.customercountry", "te.sn.desc.customerdescription", "te.sn.desc.customeremail1", "te.sn.desc.customeremail2",
                                              "te.sn.desc.customeremail3", "te.sn.desc.customerid",
                                              "te.sn.desc.customerinfo1", "te.sn.desc.customerinfo2", "te.sn.desc.customerinfo3", "te.sn.desc.customerinfo4",
                                              "te.sn.desc.customerinfo5", "te.sn.desc.customername",
                                              "te.sn.desc.customerstreet1", "te.sn.desc.customerstreet2", "te.sn.desc.customerzip",
                                              "te.sn.desc.taskmessages"
    };

    /**
     * Only three values occur. "taskinfo" covers indices 0 to 21 and index 65 (23 entries), "job"
     * covers 22 to 45 (24 entries) and "customer" covers 46 to 64 (19 entries). Because
     * "taskmessages" sits at the end, after the customer block, the "taskinfo" entries do not form
     * one contiguous run. Grouping placeholders by category therefore has to check each entry
     * rather than assume one block per group. Any entry appended at the end also needs its
     * category added here at the same position.
     */
    static String sSmartNameCategories[] = {"taskinfo", "taskinfo", "taskinfo", "taskinfo", "taskinfo", "taskinfo",
                                            "taskinfo",
                                            "taskinfo", "taskinfo",
                                            "taskinfo", "taskinfo", "taskinfo", "taskinfo",
                                            "taskinfo",
                                            "taskinfo", "taskinfo",
                                            "taskinfo",
                                            "taskinfo", "taskinfo",
                                            "taskinfo",
                                            "taskinfo", "taskinfo", // user
                                            "job", "job", "job", "job",
                                            "job", "job", "job", "job",
                                            "job", "job", "job",
                                            "job", "job", "job", "job",
                                            "job", "job", "job", "job",
                                            "job", "job", "job",
                                            "job", "job",
                                            "customer", "customer", "customer", "customer",
                                            "customer", "customer", "customer", "customer",
                                            "customer", "customer",
                                            "customer", "customer", "customer", "customer",
                                            "customer", "customer",
                                            "customer", "customer", "customer",
                                            "taskinfo" // last
    };
}
