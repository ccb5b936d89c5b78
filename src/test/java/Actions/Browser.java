/*
 * Shared fixture for the action tests: on first use it starts a JDK HttpServer serving fixed pages
 * on a random local port and one Chromium from Jobs.CHROME, both kept for the life of the JVM. It
 * also holds one runner for the app "Tests", makes handlers that start from a freshly loaded index
 * page, and runs action XML the way an execute block is run while capturing what is printed. Tests
 * read results back from the page's #out paragraph through out(), or from the driver. The static
 * block points eyes.store at a new temporary directory for each JVM.
 */
package Actions;

import Core.ApplitoolsSeleniumTestRunner;
import Core.DriverConfigurator;
import Core.Jobs;
import Core.TestRunConfiguration;

import Utils.BatchConfiguration;
import Utils.TestUtils;

import com.applitools.eyes.selenium.Eyes;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One headless Chromium for the action tests, and the pages they use, served on 127.0.0.1.
 * Handlers are joined to a real runner as the runner joins them.
 */
public class Browser
{
    /**
     * The out(t) function writes into #out, which out() reads back; the .big div makes the page
     * 3000px tall so it can scroll, and maxScroll keeps the largest scrollY seen. Dropping only
     * reports after a mousedown on #src has set window.dragging.
     */
    public static final String INDEX = "<html><head><style>.big{height:3000px}</style></head>"
            + "<body style=\"margin:0\"><input id=\"q\" name=\"query\" class=\"field\" onkeydown=\"if(event.key=='Enter')out('enter '+this.value)\">"
            + "<button id=\"go\" onclick=\"out('clicked '+q.value)\">Go</button>"
            + "<a href=\"/two.html\">Next page</a><div id=\"hover\" onmouseover=\"out('hovered')\">hover me</div>"
            + "<div id=\"src\" style=\"width:40px;height:40px;background:red\" onmousedown=\"window.dragging=1\"></div>"
            + "<div id=\"dst\" style=\"width:40px;height:40px;background:blue\" onmouseup=\"if(window.dragging)out('dropped')\"></div>"
            + "<iframe id=\"frame\" name=\"frame\" src=\"/frame.html\" width=\"200\" height=\"60\"></iframe>"
            + "<ul id=\"list\"><li data-k=\"a1\">one</li><li data-k=\"b\">two</li><li data-k=\"a2\">three</li><li>four</li></ul>"
            + "<p id=\"out\"></p><div class=\"big\"></div>"
            + "<script>var maxScroll=0;onscroll=function(){maxScroll=Math.max(maxScroll,scrollY)};"
            + "function out(t){document.getElementById('out').textContent=t}</script></body></html>";

    /**
     * Set together with base on the first call of driver(); base stays null until then.
     */
    private static WebDriver driver;
    private static String base;
    /**
     * Static initialisers run in textual order, so this runner is built before the static block
     * below sets eyes.store.
     */
    private static final ApplitoolsSeleniumTestRunner runner = runner("Actions");

    static
    {
        try
        {
            System.setProperty("eyes.store", Files.createTempDirectory("eyes-store").toString());
        }
        catch (IOException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Synchronized so two first calls at once cannot start two servers and two browsers.
     */
    public static synchronized WebDriver driver() throws Exception
    {
        if (driver == null)
        {
            // Port 0 picks a free port; a backlog of 0 lets the system choose its default.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // Concurrent because the server's threads read the pages while the sitemap is added
            // after start.
            Map<String, String> pages = new ConcurrentHashMap<String, String>();
            pages.put("/index.html", INDEX);
            pages.put("/two.html", "<html><body><h1 id=\"two\">Page two</h1></body></html>");
            pages.put("/frame.html", "<html><body><p id=\"inner\">inside</p></body></html>");
            server.createContext("/", exchange -> {
                // An unknown path answers 200 with an empty body rather than an error; the query
                // string is not part of getPath, so /two.html?3 serves page two.
                byte[] page = pages.getOrDefault(exchange.getRequestURI().getPath(), "").getBytes();
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            });
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Built after start because the URLs need the port; its four entries are index, two,
            // frame and two?3, in that order, so index 3 is the frame page.
            pages.put("/sitemap.xml", "<urlset><url><loc>" + base + "/index.html</loc></url><url><loc>" + base + "/two.html</loc></url>"
                    + "<url><loc>" + base + "/frame.html</loc></url><url><loc>" + base + "/two.html?3</loc></url></urlset>");
            driver = DriverConfigurator.createDriver(parse(Jobs.CHROME));
            // No test quits the shared browser, so it is quit when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(driver::quit));
        }
        return driver;
    }

    public static String base()
    {
        return base;
    }

    public static Object js(String script) throws Exception
    {
        return ((JavascriptExecutor) driver()).executeScript(script);
    }

    /**
     * Gives the root element, not the Document, which is what DriverConfigurator and the handler
     * take.
     */
    public static Node parse(String xml) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement();
    }

    public static ApplitoolsSeleniumTestRunner runner()
    {
        return runner;
    }

    /** A runner of the test of that name, in the app "Tests". */
    public static ApplitoolsSeleniumTestRunner runner(String testName)
    {
        // Each call builds a separate runner; a test that needs its own test results or smart
        // split state uses this instead of the shared one.
        return new ApplitoolsSeleniumTestRunner(new TestRunConfiguration(), new BatchConfiguration("tests", null),
                "Tests", testName, null, new HashMap<String, String>());
    }

    /** A handler of the runner with the labels, on the index page freshly loaded. */
    public static ActionsHandler handler(ApplitoolsSeleniumTestRunner runner, Eyes eyes, String... labels) throws Exception
    {
        // The driver is shared by all tests, so reloading resets #out, scroll position and page
        // variables before each new handler.
        driver().get(base + "/index.html");
        return new ActionsHandler(new TestUtils(eyes, driver(), runner), new HashSet<String>(Arrays.asList(labels)));
    }

    public static ActionsHandler handler(String... labels) throws Exception
    {
        // Each handler gets a new Eyes from the shared runner.
        return handler(runner, runner.generateSeleniumEyesInstance(), labels);
    }

    /** Runs the actions ({{base}} is the pages' address) as the runner runs an execute block, and gives what they printed. */
    public static String run(ActionsHandler handler, String actions) throws Exception
    {
        // {{base}} is replaced as plain text before parsing. Every child node, whitespace text
        // included, is handed to handle in document order.
        NodeList nodes = parse("<execute>" + actions.replace("{{base}}", String.valueOf(base)) + "</execute>").getChildNodes();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush so output is in the buffer even if an action throws mid-line.
        System.setOut(new PrintStream(printed, true));
        try
        {
            for (int i = 0; i < nodes.getLength(); i++)
                handler.handle(nodes.item(i));
        }
        finally
        {
            // Restoring and then echoing in finally keeps the actions' output in the test log even
            // when an action fails.
            System.setOut(out);
            System.out.print(printed);
        }
        return printed.toString();
    }

    /** The error that the actions end with, or "no error". */
    public static String failureOf(ActionsHandler handler, String actions)
    {
        try
        {
            run(handler, actions);
            return "no error";
        }
        catch (Exception e)
        {
            // toString gives the exception class and message, which tests compare as exact
            // strings.
            return e.toString();
        }
    }

    public static String out() throws Exception
    {
        return (String) js("return document.getElementById('out').textContent");
    }
}
