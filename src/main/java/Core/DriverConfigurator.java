/*
 * Builds a WebDriver from a driver node. The type attribute, in any letter case, chooses Chrome or
 * Appium. Child argument or capability elements supply the options, and other children are
 * ignored.
 */
package Core;

import Utils.XMLHandler;

import io.appium.java_client.AppiumDriver;

import java.net.URL;
import java.rmi.UnexpectedException;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Makes the WebDriver of a configuration's driver node:
 * {@code <driver type="chrome"><argument>--headless</argument></driver>} or
 * {@code <driver type="appium" url="..."><capability name="..." value="..."/></driver>}.
 */
public class DriverConfigurator
{
    public static WebDriver createDriver(Node driverNode) throws Exception
    {
        String type = XMLHandler.getAttributeValue(driverNode, "type", null);
        NodeList children = driverNode.getChildNodes();
        // String.valueOf turns a missing type into "null", so it reaches the default branch
        // instead of throwing a NullPointerException.
        switch (String.valueOf(type).toLowerCase())
        {
            case "chrome":
                ChromeOptions options = new ChromeOptions();
                // The text of each argument element becomes one Chrome argument, such as
                // --headless.
                for (int i = 0; i < children.getLength(); i++)
                    if (children.item(i).getNodeName().equalsIgnoreCase("argument"))
                        options.addArguments(XMLHandler.getTextContent(children.item(i), null));
                // The service is created here, not by ChromeDriver, so it can be stopped when the
                // session fails to start.
                ChromeDriverService service = ChromeDriverService.createDefaultService();
                try
                {
                    return new ChromeDriver(service, options);
                }
                catch (RuntimeException e)
                {
                    // a session that fails to start leaves its chromedriver running
                    service.stop();
                    throw e;
                }
            case "appium":
                DesiredCapabilities capabilities = new DesiredCapabilities();
                // Each capability's name and value are set as strings.
                for (int i = 0; i < children.getLength(); i++)
                    if (children.item(i).getNodeName().equalsIgnoreCase("capability"))
                        capabilities.setCapability(XMLHandler.getAttributeValue(children.item(i), "name", null),
                                XMLHandler.getAttributeValue(children.item(i), "value", null));
                return new AppiumDriver<>(new URL(XMLHandler.getAttributeValue(driverNode, "url", null)), capabilities);
            default:
                // The unsupported type is reported with a checked exception from java.rmi.
                throw new UnexpectedException("Unsupported driver type: " + type);
        }
    }
}
