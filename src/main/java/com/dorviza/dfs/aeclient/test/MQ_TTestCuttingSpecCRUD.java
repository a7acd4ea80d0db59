/*
 * Interactive console tool for listing, viewing, editing and deleting cutting specifications on
 * one merge queue. main takes the queue name and an action (list, get, update or delete, matched
 * ignoring case), gets a service from MQ_TServiceFactory and closes it in finally. Choices are
 * read from standard input as 1-based numbers matching the numbers that print shows. doGetFunction
 * does the shared list, choose and fetch step for get and update.
 */
package com.dorviza.dfs.aeclient.test;

import com.dorviza.dfs.aeclient.MQ_IService;
import com.dorviza.dfs.aeclient.MQ_TServiceFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Vector;

public class MQ_TTestCuttingSpecCRUD
{
    public static void main(String[] args)
    {
        System.out.println();

        String mergeQueue = args[0];
        String action = args[1];

        try
        {
            MQ_TServiceFactory factory = MQ_TServiceFactory.getInstance();
            MQ_IService service = null;

            try
            {
                // An unknown action matches no branch and does nothing beyond getting and closing
                // the service.
                service = factory.getMergeQueueService(mergeQueue);

                if ("list".equalsIgnoreCase(action)) //$NON-NLS-1$
                {
                    Vector<String> cuttingSpecifications = service.listCuttingSpecifications();

                    System.out.println("Cutting specifications on \'" + mergeQueue + "\'"); //$NON-NLS-1$ //$NON-NLS-2$
                    print(cuttingSpecifications);
                }
                else if ("get".equalsIgnoreCase(action)) //$NON-NLS-1$
                {
                    doGetFunction(service, mergeQueue, new Scanner(System.in));
                }
                else if ("update".equalsIgnoreCase(action)) //$NON-NLS-1$
                {
                    Scanner in = new Scanner(System.in);
                    // With the line separator as delimiter, next() below returns the whole typed
                    // line, spaces included, instead of one word.
                    in.useDelimiter(System.getProperty("line.separator")); //$NON-NLS-1$
                    Map<String, Object> cuttingSpec = doGetFunction(service, mergeQueue, in);

                    // doGetFunction returns null when the queue has no cutting specifications, and
                    // this return still runs the finally that closes the service.
                    if (null == cuttingSpec)
                    {
                        return;
                    }

                    System.out.print("Which line do you want to change? "); //$NON-NLS-1$
                    int lineNumberToChange = in.nextInt();

                    System.out.println("Replace this line with?"); //$NON-NLS-1$
                    String replacementLine = in.next();

                    String cuttingSpecName = (String) cuttingSpec.get("CuttingSpecName"); //$NON-NLS-1$
                    Vector<String> cuttingSpecLines = (Vector<String>) cuttingSpec.get("CuttingSpecLines"); //$NON-NLS-1$
                    // Line numbers are 1-based as print shows them, so entering 3 replaces index
                    // 2. The change is made in the fetched Vector, which is then saved under the
                    // same name.
                    cuttingSpecLines.set(lineNumberToChange - 1, replacementLine);

                    System.out.println();
                    System.out.println("Saving the changes ..."); //$NON-NLS-1$
                    System.out.println();

                    if (service.saveCuttingSpecification(cuttingSpecName, cuttingSpecLines))
                    {
                        System.out.println("\'" + cuttingSpecName + "\' is saved"); //$NON-NLS-1$ //$NON-NLS-2$
                        System.out.println();
                    }

                    // The specification is fetched again whether or not the save returned true, so
                    // the printout shows what the server holds now.
                    System.out.println("Retrieving cutting specification \'" + cuttingSpecName + "\' from the server again ..."); //$NON-NLS-1$ //$NON-NLS-2$
                    cuttingSpecLines = service.getCuttingSpecification(cuttingSpecName);
                    print(cuttingSpecLines);
                }
                else if ("delete".equalsIgnoreCase(action)) //$NON-NLS-1$
                {
                    Vector<String> cuttingSpecifications = service.listCuttingSpecifications();

                    System.out.println("Cutting specifications on \'" + mergeQueue + "\'"); //$NON-NLS-1$ //$NON-NLS-2$
                    print(cuttingSpecifications);

                    if (!cuttingSpecifications.isEmpty())
                    {
                        System.out.print("Please choose a cutting specification to delete (number between 1 and " //$NON-NLS-1$
                            + cuttingSpecifications.size() + "): "); //$NON-NLS-1$
                        // The typed number is 1-based, so choosing 1 deletes the first name
                        // printed.
                        String toBeDeleted = cuttingSpecifications.get(new Scanner(System.in).nextInt() - 1);

                        if (service.deleteCuttingSpecification(toBeDeleted))
                        {
                            System.out.println();
                            System.out.println("\'" + toBeDeleted + "\' is deleted"); //$NON-NLS-1$ //$NON-NLS-2$
                            System.out.println();
                        }
                    }
                }
            }
            finally
            {
                if (null != service)
                    service.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }



    private static void print(final Vector<String> cuttingSpecifications)
    {
        System.out.println("============================================================"); //$NON-NLS-1$

        for (int i = 0; i < cuttingSpecifications.size(); ++i)
        {
            // Pads numbers with zeros to the digit count of the list size: with 12 entries the
            // format is %02d and the first line reads 01) followed by the entry.
            String format = "%0" + String.valueOf(cuttingSpecifications.size()).length() + "d"; //$NON-NLS-1$ //$NON-NLS-2$
            System.out.print(String.format(format, i + 1) + ") "); //$NON-NLS-1$
            System.out.println(cuttingSpecifications.get(i));
        }

        System.out.println("============================================================"); //$NON-NLS-1$
        System.out.println();
    }



    private static Map<String, Object> doGetFunction(final MQ_IService service, final String mergeQueue,
        final Scanner in)
        throws Exception
    {
        // Lists the specifications, lets the user pick one by number and fetches its lines.
        // Returns a map with CuttingSpecName and CuttingSpecLines, or null when the list is empty
        // and no choice is asked for.
        Vector<String> cuttingSpecifications = service.listCuttingSpecifications();

        System.out.println("Cutting specifications on \'" + mergeQueue + "\'"); //$NON-NLS-1$ //$NON-NLS-2$
        print(cuttingSpecifications);

        if (!cuttingSpecifications.isEmpty())
        {
            System.out.print("Please choose a cutting specification (number between 1 and " //$NON-NLS-1$
                + cuttingSpecifications.size() + "): "); //$NON-NLS-1$
            // Reads from the Scanner passed in, so update can use its line-delimited Scanner for
            // all later input too.
            String cuttingSpecName = cuttingSpecifications.get(in.nextInt() - 1);
            Vector<String> cuttingSpecLines = service.getCuttingSpecification(cuttingSpecName);
            System.out.println();
            System.out.println("Content of \'" + cuttingSpecName + "\'"); //$NON-NLS-1$ //$NON-NLS-2$
            print(cuttingSpecLines);

            Map<String, Object> result = new HashMap<String, Object>();
            result.put("CuttingSpecName", cuttingSpecName); //$NON-NLS-1$
            result.put("CuttingSpecLines", cuttingSpecLines); //$NON-NLS-1$
            return result;
        }

        return null;
    }
}
