package com.ralletor.bg.pack.ui.licensing;

import com.ralletor.bg.pack.ui.wizard.Wizard;
import com.ralletor.bg.pack.ui.wizard.WizardPage;
import com.ralletor.bg.pack.ui.wizard.transitions.BranchOnUserInputTransition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * A factory for creating the licensing wizards.
 *  
 */
public class WizardFactory {

    /**
     * The welcome page. Used when a parameter of type {@code int} is required
     * to indicate that the wizard should start at the welcome page.
     *  
     */
    public static final int WELCOME_PAGE = 0;

    /**
     * The second page of the manual activation branch. Used when a parameter of
     * type {@code int} is required to indicate that the wizard should start at
     * the second page of the manual activation branch.
     *  
     */
    public static final int MANUAL_PAGE_STEP2 = 1;

    /**
     * Creates, initializes, and returns a new activation wizard for a single
     * application. If the parameter {@code startStep} is {@code WELCOME_PAGE},
     * the wizard will begin with the welcome page, otherwise if
     * {@code startSTep} is {@code MANUAL_PAGE_STEP2}, the wizard will begin at
     * the second step of the manual activation branch.
     * 
     * @param connectionTest
     *            The connection test used to check the internet connection
     * @param offlineActivationRequestFileSaver
     *            The request file saver used in saving the offline activation
     *            request to file.
     * @param locale
     *            The locale in which text will be displayed.
     * @param startStep
     *            The step in which the wizard will start. Must be
     *            {@code WELCOME_PAGE} or {@code MANUAL_PAGE_STEP2}
     * @return A {@code Wizard} object representing the created wizard.
     */
    public static Wizard createSingleApplicationActivationWizard(
            String applicationHomePageHTTPURL,
            String applicationDisplayName,
            String applicationDisplayNameAndJavaVersion,
            ConnectionTest connectionTest,
            ActivationRequestFileSaver offlineActivationRequestFileSaver,
            FileActivator fileActivator, Activator onlineActivator,
            Locale locale, int startStep) {
        // The same key goes to OnlineOfflinePage and to the transition that branches on its
        // choice, so the two must stay equal or the transition never finds the choice.
        final String userInputKey = "method";

        // Set the locale.
        ActivationPage.setLocale(locale);

        // Create activation wizard pages.
        ActivationPage welcome = new ActivationStartPage(true);
        // The boolean is true for every page of the activation wizard and false for every page of
        // the deactivation wizard below.
        WizardPage chooseMethod = new OnlineOfflinePage(userInputKey, true,
                connectionTest);

        // Each branch is built complete and only its first page is returned, so the links inside a
        // branch are already set and only its entry and back links are made here.
        WizardPage onlineBranch = createOnlineActivationBranch(
                applicationHomePageHTTPURL, applicationDisplayName, onlineActivator);

        // Typed as OfflineChoicePage, not WizardPage, because setSelected is called on it when the
        // wizard starts at MANUAL_PAGE_STEP2.
        OfflineChoicePage offlineBranch = createOfflineActivationBranch(
                applicationHomePageHTTPURL,
                applicationDisplayNameAndJavaVersion,
                offlineActivationRequestFileSaver, fileActivator);
        // The page after this one is chosen by the "connectiontest" input that the transition set
        // below reads.
        WizardPage manualProxy = new ProxyPage(true, connectionTest);

        WizardPage proxyCheckFailed = new ConnectionFailedPage(true);

        // **************************************************************************
        // *
        // * Join the pages together.
        // *
        // **************************************************************************

        // Join the welcome page to the choose method page.
        WizardPage.join(welcome, chooseMethod);

        /*
         * Setup the transition from the choose method page to either the online
         * activation branch, the offline activation branch, or the manual page.
         */
        BranchOnUserInputTransition methodTransition = new BranchOnUserInputTransition(
                userInputKey);
        // These values must match what chooseMethod records under "method"; "proxy" sends the user
        // to the manual proxy page instead of a branch.
        methodTransition.map("online",
                onlineBranch).map("offline",
                offlineBranch).map("proxy",
                manualProxy);
        // A branching page gets a forward transition instead of a join, since its next page is not
        // fixed.
        chooseMethod.setForwardTransition(methodTransition);

        // Set the previous pages
        onlineBranch.setPreviousPage(chooseMethod);
        // When the online branch is reached through the proxy page, its back step still leads to
        // chooseMethod, not to manualProxy.
        offlineBranch.setPreviousPage(chooseMethod);
        manualProxy.setPreviousPage(chooseMethod);

        // Set the connection test transition.
        BranchOnUserInputTransition connectionTestTransition = new BranchOnUserInputTransition(
                "connectiontest");
        // A passing connection test joins the online branch; a failing one goes to
        // proxyCheckFailed, which then offers the offline branch.
        connectionTestTransition.map("success", onlineBranch).map(
                "failure", proxyCheckFailed);
        manualProxy.setForwardTransition(connectionTestTransition);

        // Set the previous/next pages for the proxy failed page.
        proxyCheckFailed.setPreviousPage(manualProxy);
        // Only the forward link is set, so offlineBranch keeps chooseMethod as its previous page
        // even when reached from here.
        proxyCheckFailed.setNextPage(offlineBranch);

        // **************************************************************************
        // *
        // * Create the wizard.
        // *
        // **************************************************************************

        String title = welcome.translate("wizard.title");

        // These pages may not appear in the wizard if the start step is 1.
        WizardPage[] leadInPages = null;

        // Both possible first pages are ActivationPage instances, so OfflineChoicePage must be one
        // as well.
        ActivationPage firstPage;

        // Starting at MANUAL_PAGE_STEP2 skips the welcome and choose-method pages and opens the
        // offline choice page with choice 1 preselected.
        if (startStep == MANUAL_PAGE_STEP2) {
            offlineBranch.setSelected(1);
            firstPage = offlineBranch;
        } else {
            // Any other value throws AssertionError with assertions enabled; without them it
            // silently starts at the welcome page.
            assert startStep == WELCOME_PAGE;
            firstPage = welcome;
        }

        // The wizard gets only the first page; every later page is reached through the links set
        // above.
        return new Wizard(firstPage, title, locale);
    }

    /**
     * Used to run the{@code BranchOnUserInputTransition} and set the product
     * names that the user successfully activated if the action succeeded.
     *  
     */
    private static class BranchAndSetProductTransition extends
            BranchOnUserInputTransition {
        /**
         * The departed page must record "success" or "failure" under "result"; each picks the
         * matching page.
         */
        public BranchAndSetProductTransition(final WizardPage success,
                final WizardPage failure) {
            super("result");
            map("success", success);
            map("failure", failure);
        }

        /**
         * Product names are copied only when the chosen page is a SuccessPage, so a failure adds
         * nothing and a missing list is skipped.
         */
        public WizardPage nextPage(WizardPage pageJustDepartedFrom) {
            WizardPage nextPage = super.nextPage(pageJustDepartedFrom);

            // The list is raw, so any element that is not a String throws ClassCastException when
            // cast below.
            ArrayList productNames = (ArrayList) pageJustDepartedFrom
                    .getUserInput("productnames");

            if (productNames != null && nextPage instanceof SuccessPage) {
                Iterator it = productNames.iterator();
                while (it.hasNext()) {
                    ((SuccessPage) nextPage).addProduct(((String) it.next()));
                }
            }

            return nextPage;
        }
    }

    /**
     * Creates (but does not join) the pages in the online activation branch of
     * the wizard.
     * 
     * @param applicationHomePageHTTPURL
     *            The home page of the application/product home page in HTTP. Is
     *            used for http post
     * @param applicationDisplayName
     *            The application product name.
     * @return A{@link WizardPage} representing the first page in the online
     *         activation branch.
     */
    private static WizardPage createOnlineActivationBranch(
            String applicationHomePageHTTPURL,
            String applicationDisplayName, Activator onlineActivator) {
        // Create the pages.
        ProductKeyPage enterProductKey = new ProductKeyPage();
        ActivationAccountPage enterUsernameAndPassword = new ActivationAccountPage(
                applicationHomePageHTTPURL, applicationDisplayName);
        WizardPage activationProgress = new ActivationProgressPage(
                onlineActivator);
        SuccessPage successPage = new SuccessPage(true);
        FailurePage failurePage = new FailurePage(true);

        // Join enterProductKey and enterUsernameAndPassword together.
        WizardPage.join(enterProductKey, enterUsernameAndPassword);

        // Join enterUsernameAndPassword and activationProgress together.
        WizardPage.join(enterUsernameAndPassword, activationProgress);

        // Setup the transition from activation progress to either successPage or
        // failurePage
        BranchAndSetProductTransition transition = new BranchAndSetProductTransition(
                successPage, failurePage);
        // The progress page has no fixed next page; the "result" it records chooses success or
        // failure.
        activationProgress.setForwardTransition(transition);

        // The success and failure pages are reachable only through the transition, not by a direct
        // link.
        return enterProductKey;
    }

    /**
     * Creates (but does not join) the pages in the offline activation branch of
     * the wizard.
     * 
     * @param applicationHomePageHTTPURL
     *            The home page of the application/product home page in HTTP. Is
     *            used for http post
     * @param applicationDisplayNameAndJavaVersion
     *            The application display name and Java version.
     * @return A{@link WizardPage} representing the first page in the offline
     *         activation branch.
     */
    private static OfflineChoicePage createOfflineActivationBranch(
            String applicationHomePageHTTPURL,
            String applicationDisplayNameAndJavaVersion,
            ActivationRequestFileSaver offlineActivationRequestFileSaver,
            FileActivator fileActivator) {
        // OfflineChoicePage is not given this key, so it must match the key under which that page
        // records its save or load choice.
        String userInputKey = "action";

        OfflineChoicePage chooseSaveOrLoad = new OfflineChoicePage(true);

        WizardPage saveRequest = createOfflineActivationRequestSaveBranch(
                applicationHomePageHTTPURL,
                applicationDisplayNameAndJavaVersion,
                offlineActivationRequestFileSaver);

        WizardPage confirmRequest = createOfflineActivationConfirmationLoadBranch(fileActivator);

        BranchOnUserInputTransition transition = new BranchOnUserInputTransition(
                userInputKey);
        // "save" leads to writing a request file and "load" to reading the server response.
        transition.map("save", saveRequest).map(
                "load", confirmRequest);
        chooseSaveOrLoad.setForwardTransition(transition);

        // Back from the first page of either sub-branch returns to the choice page.
        saveRequest.setPreviousPage(chooseSaveOrLoad);
        confirmRequest.setPreviousPage(chooseSaveOrLoad);

        return chooseSaveOrLoad;
    }

    /**
     * Creates (but does not join) the pages in the branch in which the user
     * saves the offline activation request to file.
     * 
     * @param applicationHomePageHTTPURL
     *            The home page of the application/product home page in HTTP. Is
     *            used for http post
     * @param applicationDisplayNameAndJavaVersion
     *            The application display name and Java version.
     * @return A {@code ProductKeyPage} object representing the first page in
     *         the branch.
     */
    private static WizardPage createOfflineActivationRequestSaveBranch(
            String applicationHomePageHTTPURL,
            String applicationDisplayNameAndJavaVersion,
            ActivationRequestFileSaver offlineRequestFileSaver) {
        ProductKeyPage productkey = new ProductKeyPage();
        ActivationUsernamePage username = new ActivationUsernamePage(
                applicationHomePageHTTPURL);

        WizardPage saveRequestFile = new RequestFileSavePage(
                offlineRequestFileSaver, applicationDisplayNameAndJavaVersion);

        OfflineRequestSuccessPage success = new OfflineRequestSuccessPage(
                applicationDisplayNameAndJavaVersion, true);

        WizardPage.join(productkey, username);
        WizardPage.join(username, saveRequestFile);

        // Only the forward link is set; success gets no previous page here.
        saveRequestFile.setNextPage(success);

        return productkey;
    }

    /**
     * Used to run the{@code BranchOnUserInputTransition} and set the product
     * names that the user successfully activated.
     *  
     */
    private static class FileActivationTransition implements
            WizardPage.Transition {
        private SuccessPage success = null;

        private WizardPage failure = null;

        private FileActivator activator = null;

        public FileActivationTransition(final SuccessPage success,
                final WizardPage failure, final FileActivator activator) {
            this.success = success;
            this.failure = failure;
            this.activator = activator;
        }

        /**
         * Activation runs inside the transition, when the user moves forward from the response
         * file page, and its result picks the next page.
         */
        public WizardPage nextPage(WizardPage pageJustDepartedFrom) {
            // Get the path of the request file from the user input.
            String requestFilePath = (String) pageJustDepartedFrom
                    .getUserInput("path");
            // The departed page must have recorded "path"; with assertions disabled a null path
            // reaches activate.
            assert requestFilePath != null;

            // Activate using this file.
            ActivationResult result = activator.activate(requestFilePath);

            // Products are added only on success; a null product list on success adds nothing but
            // still leads to the success page.
            if (result.successful && result.productNames != null) {
                for (String productName : result.productNames) {
                    success.addProduct(productName);
                }
            }

            return result.successful ? success : failure;
        }
    }

    /**
     * Creates (but does not join) the pages in the branch file confirmation
     * activation branch.
     * 
     * @param fileActivator
     *            Helper class used in activation
     * 
     * @return A {@code SelectResponseFilePage} object representing the first
     *         page in the branch.
     */
    private static WizardPage createOfflineActivationConfirmationLoadBranch(
            FileActivator fileActivator) {
        WizardPage selectResponseFile = new SelectResponseFilePage(true);
        SuccessPage successPage = new SuccessPage(true);
        FailurePage failedPage = new FailurePage(true);

        // The selection page has no fixed next page; the outcome of the file activation decides
        // it.
        selectResponseFile.setForwardTransition(new FileActivationTransition(
                successPage, failedPage, fileActivator));

        return selectResponseFile;
    }

    /**
     * Used to run the {@code BranchOnUserInputTransition} and add the product
     * names that the user successfully activated or deactivated.
     *  
     */
    private static class BranchAndAddProductsTransition implements
            WizardPage.Transition {
        private WizardPage success = null;

        private WizardPage failure = null;

        private SuccessPage success2 = null;

        /**
         * The page shown on success differs from the page that receives the products: success2 is
         * shown later, after the product key page.
         */
        public BranchAndAddProductsTransition(WizardPage nextForSuccess,
                WizardPage nextForFailure, SuccessPage success2) {
            this.success = nextForSuccess;
            this.failure = nextForFailure;
            this.success2 = success2;
        }

        public WizardPage nextPage(WizardPage pageJustDepartedFrom) {
            Object result = pageJustDepartedFrom
                    .getUserInput("result");
            assert result != null;

            // Any value other than "success", including "failure", leads to the failure page; a
            // null result throws NullPointerException here when assertions are off.
            if (result.equals("success")) {
                ArrayList productNames = (ArrayList) pageJustDepartedFrom
                        .getUserInput("productnames");
                if (productNames != null) {
                    Iterator it = productNames.iterator();
                    while (it.hasNext()) {
                        success2.addProduct((String) it.next());
                    }
                }

                return this.success;
            }

            else
                return this.failure;
        }
    }

    /**
     * Creates (but does not join) the pages in the deactivate online branch of
     * the wizard.
     * 
     * @param onlineDeactivator
     *            Helper class used in online deactivation
     * 
     * @return A{@link WizardPage} representing the first page in the online
     *         deactivation branch.
     */
    private static WizardPage createOnlineDeactivationBranch(
            Deactivator onlineDeactivator) {
        // Create the pages.
        WizardPage deactivationProgress = new ActivationProgressPage(
                onlineDeactivator);
        // On success the user passes the product key save page before seeing the success page that
        // lists the deactivated products.
        ProductKeySavePage saveProductKey = new ProductKeySavePage();
        SuccessPage successPage = new SuccessPage(false);
        FailurePage failurePage = new FailurePage(false);

        // Setup the transition from deactivation progress to failurePage if
        // failed
        // and saveProductKey if succesful
        BranchAndAddProductsTransition transition = new BranchAndAddProductsTransition(
                saveProductKey, failurePage, successPage);
        deactivationProgress.setForwardTransition(transition);

        saveProductKey.setPreviousPage(deactivationProgress);
        // Only the forward link is set, so successPage has no previous page here.
        saveProductKey.setNextPage(successPage);

        return deactivationProgress;
    }

    /**
     * Creates (but does not join) the pages in the branch in which the user
     * saves the offline deactivation request to file.
     * 
     * @param applicationDisplayNameAndJavaVersion
     *            The application display name and Java version.
     * @return A{@link WizardPage} representing the first page in the branch.
     */
    private static WizardPage createOfflineDeactivationRequestSaveBranch(
            DeactivationRequestFileSaver deactivationRequestFileSaver,
            String applicationDisplayNameAndJavaVersion) {
        // Unlike the activation save branch, this one has no product key or username pages and
        // starts straight at the request file page.
        WizardPage saveRequestFile = new RequestFileSavePage(
                deactivationRequestFileSaver,
                applicationDisplayNameAndJavaVersion);
        OfflineRequestSuccessPage success = new OfflineRequestSuccessPage(
                applicationDisplayNameAndJavaVersion, false);

        saveRequestFile.setNextPage(success);

        return saveRequestFile;
    }

    /**
     * Used to run the {@code BranchOnUserInputTransition} and deactivate the
     * server response file the user selected with setting the product names
     * that the user successfully deactivated if the action succeeded.
     *  
     */
    private static class FileDeactivationTransition implements
            WizardPage.Transition {
        private WizardPage success = null;

        private WizardPage failure = null;

        private SuccessPage finalPage = null;

        private FileDeactivator fileDeactivator = null;

        public FileDeactivationTransition(final WizardPage success,
                final WizardPage failure, final SuccessPage finalPage,
                final FileDeactivator fileDeactivator) {
            this.success = success;
            this.failure = failure;
            this.finalPage = finalPage;
            this.fileDeactivator = fileDeactivator;
        }

        /**
         * On success the user goes to the product key page first; the products are added to
         * finalPage, which follows it.
         */
        public WizardPage nextPage(WizardPage pageJustDepartedFrom) {
            // Get the path of the request file from the user input.
            String path = (String) pageJustDepartedFrom.getUserInput("path");
            assert path != null;

            ActivationResult result = fileDeactivator.deactivate(path);

            // Products are added only on success; a null product list adds nothing but the success
            // path is still taken.
            if (result.successful && result.productNames != null) {
                for (String productName : result.productNames) {
                    finalPage.addProduct(productName);
                }
            }

            return result.successful ? success : failure;
        }
    }

    /**
     * Creates (but does not join) the pages in the branch in which the server
     * response is loaded to confirm a deactivation.
     * 
     * @param fileDeactivator
     *            Helper class used in deactivation
     * @return A{@link WizardPage} representing the first page in the branch.
     */
    private static WizardPage createOfflineDeactivationConfirmationLoadBranch(
            FileDeactivator fileDeactivator) {
        SelectResponseFilePage selectResponseFile = new SelectResponseFilePage(
                false);
        ProductKeySavePage enterProductKey = new ProductKeySavePage();
        SuccessPage successPage = new SuccessPage(false);
        FailurePage failurePage = new FailurePage(false);

        // Setup the transition from selectResponseFilePage to failurePage if failed
        // and productKeySavePage if succesful
        FileDeactivationTransition transition = new FileDeactivationTransition(
                enterProductKey, failurePage, successPage, fileDeactivator);
        // The selection page has no fixed next page; the result of the file deactivation decides
        // it.
        selectResponseFile.setForwardTransition(transition);

        enterProductKey.setPreviousPage(selectResponseFile);
        enterProductKey.setNextPage(successPage);

        return selectResponseFile;
    }

    /**
     * Creates (but does not join) the pages in the offline deactivation branch
     * of the wizard.
     * 
     * @param applicationDisplayNameAndJavaVersion
     *            The application display name and Java version.
     * @return A{@link WizardPage} representing the first page in the offline
     *         deactivation branch.
     */
    private static OfflineChoicePage createOfflineDeactivationBranch(
            DeactivationRequestFileSaver deactivationRequestFileSaver,
            FileDeactivator fileDeactivator,
            String applicationDisplayNameAndJavaVersion) {
        String userInputKey = "action";

        // Same save and load layout as the activation offline branch, with deactivation pages
        // behind it.
        OfflineChoicePage chooseSaveOrLoad = new OfflineChoicePage(false);

        WizardPage saveRequestBranch = createOfflineDeactivationRequestSaveBranch(
                deactivationRequestFileSaver,
                applicationDisplayNameAndJavaVersion);

        WizardPage confirmationLoadBranch = createOfflineDeactivationConfirmationLoadBranch(fileDeactivator);

        BranchOnUserInputTransition transition = new BranchOnUserInputTransition(
                userInputKey);
        transition.map("save", saveRequestBranch).map(
                "load", confirmationLoadBranch);
        chooseSaveOrLoad.setForwardTransition(transition);

        saveRequestBranch.setPreviousPage(chooseSaveOrLoad);
        confirmationLoadBranch.setPreviousPage(chooseSaveOrLoad);

        return chooseSaveOrLoad;
    }

    /**
     * Creates, initializes, and returns a deactivation wizard for a single
     * application.
     * 
     * @param applicationHomePageHTTPURL
     *            Passed on to the offline deactivation request pages.
     * 
     * @param productKey
     *            The product key that has possibly been installed by user in
     *            installation and will be passed on to url:s
     */
    public static Wizard createSingleApplicationDeactivationWizard(
            String applicationHomePageHTTPURL,
            ConnectionTest connectionTest,
            DeactivationRequestFileSaver offlineDeactivationRequestFileSaver,
            FileDeactivator fileDeactivator, Deactivator onlineDeactivator,
            ProductKey productKey, Locale locale, int startStep) {
        // Shared between OnlineOfflinePage and the branching transition below; both must use the
        // same key.
        String userInputKey = "method";

        // Set the locale.
        ActivationPage.setLocale(locale);

        // Create deactivation wizard pages.
        ActivationPage welcome = new ActivationStartPage(false);
        WizardPage chooseMethod = new OnlineOfflinePage(userInputKey, false,
                connectionTest);

        // We have productkey found earlier in installation.. Do not let him
        // enter another one :-)
        chooseMethod.recordUserInput("productkey",
                productKey);

        WizardPage onlineBranch = createOnlineDeactivationBranch(onlineDeactivator);
        // offlineBranch also records the product key because with MANUAL_PAGE_STEP2 the wizard
        // opens there and chooseMethod is never shown.
        OfflineChoicePage offlineBranch = createOfflineDeactivationBranch(
                offlineDeactivationRequestFileSaver, fileDeactivator,
                applicationHomePageHTTPURL);
        // We have productkey found earlier in installation.. Do not let him
        // enter another one :-)
        offlineBranch.recordUserInput("productkey",
                productKey);

        // reuse the proxy pages from activation wizard
        WizardPage manualProxy = new ProxyPage(false, connectionTest);

        WizardPage proxyCheckFailed = new ConnectionFailedPage(false);

        // **************************************************************************
        // *
        // * Join the pages together.
        // *
        // **************************************************************************

        // Join the welcome page to the choose method page.
        WizardPage.join(welcome, chooseMethod);

        /*
         * Setup the transition from the choose method page to either the online
         * deactivation branch, the offline deactivation branch, or the manual
         * page.
         */
        BranchOnUserInputTransition methodTransition = new BranchOnUserInputTransition(
                userInputKey);
        // These values must match what chooseMethod records under "method".
        methodTransition.map("online",
                onlineBranch).map("offline",
                offlineBranch).map("proxy",
                manualProxy);
        chooseMethod.setForwardTransition(methodTransition);

        // Set the previous pages
        onlineBranch.setPreviousPage(chooseMethod);
        offlineBranch.setPreviousPage(chooseMethod);
        manualProxy.setPreviousPage(chooseMethod);

        // Set the connection test transition.
        BranchOnUserInputTransition connectionTestTransition = new BranchOnUserInputTransition(
                "connectiontest");
        // A passing test joins the online deactivation branch; a failing one goes to
        // proxyCheckFailed and from there to the offline branch.
        connectionTestTransition.map("success", onlineBranch).map(
                "failure", proxyCheckFailed);
        manualProxy.setForwardTransition(connectionTestTransition);

        // Set the previous/next pages for the proxy failed page.
        proxyCheckFailed.setPreviousPage(manualProxy);
        proxyCheckFailed.setNextPage(offlineBranch);

        // **************************************************************************
        // *
        // * Create the wizard.
        // *
        // **************************************************************************

        String title = welcome.translate("wizard.title");

        // These pages may not appear in the wizard if the start step is 1.
        WizardPage[] leadInPages = null;

        ActivationPage firstPage;

        // MANUAL_PAGE_STEP2 skips the welcome and choose-method pages and preselects choice 1 on
        // the offline choice page.
        if (startStep == MANUAL_PAGE_STEP2) {
            offlineBranch.setSelected(1);
            firstPage = offlineBranch;
        } else {
            // Any other value fails the assertion when enabled and otherwise starts at the welcome
            // page.
            assert startStep == WELCOME_PAGE;
            firstPage = welcome;
        }

        return new Wizard(firstPage, title, locale);
    }
}
