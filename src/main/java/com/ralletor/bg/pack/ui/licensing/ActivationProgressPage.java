/*
 * Runs activation or deactivation as the task of a progress page. Each task reads values that
 * earlier pages recorded on the wizard page, then calls the Activator or Deactivator. It records
 * "result" as "success" or "failure", plus either "productnames" or "failurereason", and returns
 * whether it succeeded. The constructor chosen decides which task runs. init fills the shared
 * label and the page text.
 */
package com.ralletor.bg.pack.ui.licensing;

import com.ralletor.bg.pack.ui.components.PlatformUtils;
import com.ralletor.bg.pack.ui.wizard.WizardPage;

public class ActivationProgressPage extends TaskProgressPage
{
    
    
    /**
     * This field is static, so all instances share it. Each init overwrites it, and both task
     * types return whatever was written last.
     */
    private static String label;

    private static class ActivationTask implements TaskProgressPage.Task
    {
        private Activator activator;


        public ActivationTask(Activator activator)
        {
            this.activator = activator;
        }


        public String getLabel()
        {
            return label;
        }


        /**
         * Depends on the account and product-key pages having recorded "username", "password" and
         * "productkey". "proxysettings" is passed through unchecked and may be null.
         */
        public boolean run(WizardPage wizardPanel)
        {
            String username = (String) wizardPanel.getUserInput("username");
            String password = (String) wizardPanel.getUserInput("password");
            ProductKey productKey = (ProductKey) wizardPanel.getUserInput("productkey");
            HTTPProxySettings httpProxySettings =
                    (HTTPProxySettings) wizardPanel.getUserInput("proxysettings");
            ActivationResult result;

            // These checks run only when JVM assertions are enabled. Otherwise null values reach
            // activate unchanged.
            assert(username != null);
            assert(password != null);
            assert(productKey != null);

            result = activator.activate(username, password, productKey, httpProxySettings);
            // "result" is always written. Then exactly one of "productnames" or "failurereason" is
            // written, so later pages should branch on "result" first.
            wizardPanel.recordUserInput("result", result.successful ? "success" : "failure");
            
            if (result.successful)
            {
                // ActivationResult replaces a null list with an empty one, so this value is never
                // null.
                wizardPanel.recordUserInput("productnames", result.productNames);
            }
            else
            {
                wizardPanel.recordUserInput("failurereason", result.failure);
            }

            return result.successful;
        }
    }

    private static class DeactivationTask implements TaskProgressPage.Task
    {
        private Deactivator deactivator;


        public DeactivationTask(Deactivator deactivator)
        {
            this.deactivator = deactivator;
        }


        public String getLabel()
        {
            return label;
        }


        /**
         * Needs only "productkey" and "proxysettings"; account details are not read.
         */
        public boolean run(WizardPage wizardPanel)
        {
            ProductKey productKey = (ProductKey) wizardPanel.getUserInput("productkey");
            HTTPProxySettings httpProxySettings =
                    (HTTPProxySettings) wizardPanel.getUserInput("proxysettings");
            ActivationResult result;

            assert(productKey != null);
            result = deactivator.deactivate(productKey, httpProxySettings);
            wizardPanel.recordUserInput("result", result.successful ? "success" : "failure");

            if (result.successful)
            {
                wizardPanel.recordUserInput("productnames", result.productNames);
            }
            else
            {
                wizardPanel.recordUserInput("failurereason", result.failure);
            }

            return result.successful;
        }
    }

    public ActivationProgressPage(Activator activator)
    {
        super(new ActivationTask(activator), true, true);
        init();
    }


    public ActivationProgressPage(Deactivator deactivator)
    {
        super(new DeactivationTask(deactivator), true, false);
        init();
    }


    private void init()
    {
        // On a Mac the task label is the empty string. Elsewhere it is the translated
        // progresspage.label text.
        label = PlatformUtils.isMac ? "" : translate("progresspage.label");
        setTitle(translate("progresspage.title"));
        setExplanation(translate("progresspage.explanation"));
    }
}
