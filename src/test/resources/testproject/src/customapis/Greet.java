/*
 * A custom test API from the test project that logs the selected browser and returns "Hello "
 * followed by the Name parameter. The runner fills the annotated fields before calling the
 * executor.
 */
package customapis;

import com.elridor.core.model.base.api.ISelectedBrowserConfiguration;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.TestApi;
import com.elridor.core.testapi.annotations.TestApiExecutor;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestLogger;

import java.util.logging.Logger;

@TestApi(title = "Greet", summary = "Returns a greeting for the name.")
public class Greet {

    @TestApiParameter(seq = 1, title = "Name")
    public String name;

    @TestExecutionContext
    public ITestExecutionContext testExecutionContext;

    @TestLogger
    public Logger testLogger;

    @TestApiExecutor
    public String execute() {
        // The browser that the run selected, which page objects are opened in.
        ISelectedBrowserConfiguration browser = testExecutionContext.getSelectedBrowserConfiguration();
        // When no browser is selected the log reads "Selected browser: null"; otherwise it shows
        // provider, device and browser type separated by "/".
        testLogger.info("Selected browser: " + (browser == null ? null
                : browser.getBrowserProviderName() + "/" + browser.getBrowserProviderDeviceName() + "/" + browser.getWebBrowserType()));
        // If no Name was given, name is null and the result is "Hello null".
        return "Hello " + name;
    }
}
