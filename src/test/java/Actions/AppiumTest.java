/*
 * Starts a local Appium server as a child process on a free port, waits until its status endpoint
 * answers, then builds one Appium driver through DriverConfigurator from driver XML with fake
 * platform and automation capabilities. The server and driver are static, shared by every test,
 * and torn down once in stopServer. Each test feeds action XML to Browser.run through a new
 * ActionsHandler bound to this driver and Browser's shared runner, after first resetting the
 * context to NATIVE_APP, so no test depends on the context another one left behind.
 */
package Actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Utils.TestUtils;

import io.appium.java_client.AppiumDriver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import Core.DriverConfigurator;

/** Runs against the Appium server of appium/ with its fake driver standing in for the device. */
public class AppiumTest
{
    private static Process server;
    private static AppiumDriver<?> driver;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Binding port 0 makes the system pick a free port; the socket closes on leaving the try
        // block, so the port is free again for Appium to bind.
        int port;
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        // Absolute because the folder is both the server's working directory and part of the app
        // capability path the server reads.
        File folder = new File("appium").getAbsoluteFile();
        // Output and errors both go to target/appium.log, the file the startup failure message
        // points to.
        server = new ProcessBuilder("node", "node_modules/.bin/appium", "server", "--address", "127.0.0.1", "--port", "" + port)
                .directory(folder).redirectOutput(new File("target/appium.log")).redirectErrorStream(true).start();
        // Polls every 500 ms: the first failure with waited above 60000 (the 122nd attempt, at
        // 60500) or any failure after the process has exited ends the wait with an exception.
        for (int waited = 0; ; waited += 500)
        {
            try
            {
                // Any answer that opens a stream means the server is up; a refused connection or
                // an HTTP error throws and leads to another try.
                new URL("http://127.0.0.1:" + port + "/status").openStream().close();
                break;
            }
            catch (Exception e)
            {
                if (waited > 60000 || !server.isAlive())
                    throw new IllegalStateException("The Appium server did not start, see target/appium.log", e);
                Thread.sleep(500);
            }
        }
        // The cast needs DriverConfigurator to return an AppiumDriver for type "appium"; the app
        // capability points at an XML app fixture inside the fake driver package.
        driver = (AppiumDriver<?>) DriverConfigurator.createDriver(Browser.parse("<driver type=\"appium\" url=\"http://127.0.0.1:" + port + "\">"
                + "<capability name=\"platformName\" value=\"Fake\"/><capability name=\"automationName\" value=\"Fake\"/>"
                + "<capability name=\"app\" value=\"" + folder + "/node_modules/@appium/fake-driver/test/fixtures/app.xml\"/></driver>"));
    }

    @AfterClass
    public static void stopServer()
    {
        // Null when startup threw before the driver was created.
        if (driver != null)
            driver.quit();
        server.destroy();
    }

    private static String run(String actions) throws Exception
    {
        // Without this reset a test would start in whatever context the previous test switched to.
        driver.context("NATIVE_APP");
        // The handler gets no labels, so only actions without label conditions apply.
        return Browser.run(new ActionsHandler(new TestUtils(Browser.runner().generateSeleniumEyesInstance(), driver, Browser.runner()),
                new HashSet<String>()), actions);
    }

    @Test
    public void switchesToTheContextNamedInPart() throws Exception
    {
        // The action names "WebView" while the driver reports "WEBVIEW_1", so the test expects the
        // context to be chosen by a part of its name, ignoring case.
        String printed = run("<action type=\"switchcontext\" destination=\"mobilecontext\" context=\"WebView\"/>");
        assertEquals("WEBVIEW_1", driver.getContext());
        // An unknown context is expected to print the message rather than throw, and to leave the
        // context as it was.
        assertTrue(run("<action type=\"switchcontext\" destination=\"mobilecontext\" context=\"nothere\"/>")
                .contains("A problem occurred while switching to the specified mobile context."));
        assertEquals(printed, "NATIVE_APP", driver.getContext());
    }

    @Test
    public void windowChecksTakeTheScreenInEveryContext() throws Exception
    {
        // createSeparateTest gives the check its own test, reported as "Tests / Screen" with the
        // fake device's 400x400 size.
        String check = "<action type=\"checkwindow\" createSeparateTest=\"true\" testname=\"Screen\">screen</action>";
        assertTrue(run(check).contains("New: Tests / Screen [Fake 400x400] steps 1"));
        // The second check is expected to pass against the baseline the first one just made, which
        // shows the window check captures the same screen from the webview context.
        String webview = run("<action type=\"switchcontext\" destination=\"mobilecontext\" context=\"webview\"/>" + check);
        assertTrue(webview, webview.contains("Passed: Tests / Screen [Fake 400x400] steps 1, matches 1"));
    }

    @Test
    public void manualModeInfoShowsTheContexts() throws Exception
    {
        InputStream in = System.in;
        // "-info" asks manual mode to print the contexts, and the empty line after it ends manual
        // mode so the assertion action can run.
        System.setIn(new ByteArrayInputStream("-info\n\n".getBytes()));
        try
        {
            String printed = run("<action type=\"gomanual\"/><action type=\"assertion\" value=\"true\" messageOnTrue=\"on\"/>");
            assertTrue(printed, printed.contains("Available Context Handles:\n[NATIVE_APP, ") && printed.contains("Current Context:\nNATIVE_APP\n"));
            // The printed output ending with the assertion's message shows that action ran after
            // manual mode returned.
            assertTrue(printed, printed.endsWith("Assertion Result - on\n"));
        }
        finally
        {
            // Restored in finally so later tests read the real standard input.
            System.setIn(in);
        }
    }
}
