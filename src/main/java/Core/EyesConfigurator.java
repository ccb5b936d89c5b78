/*
 * Holds the API key, server URL and stitch mode read by extractData from the root's optional
 * children. configure applies only the values that were present, so settings left out keep the
 * Eyes' own values.
 */
package Core;

import Utils.XMLHandler;

import com.applitools.eyes.EyesBase;
import com.applitools.eyes.selenium.Eyes;
import com.applitools.eyes.selenium.StitchMode;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads an Applitools config file, {@code <applitools><apikey/><serverurl/><stitchmode/></applitools>}
 * (each element optional), and applies it to each Eyes of a run.
 */
public class EyesConfigurator extends XMLHandler
{
    private String apiKey;
    private String serverUrl;
    private String stitchMode;

    public EyesConfigurator(String configFilePath) throws Exception
    {
        super(configFilePath);
    }

    @Override
    protected void extractData(Document doc)
    {
        Node root = doc.getDocumentElement();
        apiKey = getChildText(root, "apikey");
        serverUrl = getChildText(root, "serverurl");
        stitchMode = getChildText(root, "stitchmode");
    }

    private static String getChildText(Node root, String name)
    {
        Node child = XMLHandler.getChildNode(root, name);
        // A missing element gives null, and configure then leaves that setting unchanged.
        return child != null ? XMLHandler.getTextContent(child, null) : null;
    }

    public void configure(EyesBase eyes)
    {
        if (apiKey != null)
            eyes.setApiKey(apiKey);
        if (serverUrl != null)
            eyes.setServerUrl(serverUrl);
        // The stitch mode applies only to Selenium Eyes; other EyesBase kinds ignore it.
        if (stitchMode != null && eyes instanceof Eyes)
            ((Eyes) eyes).setStitchMode(getStitchMode(stitchMode));
    }

    /** "css" or "scroll", in any letter case. */
    public static StitchMode getStitchMode(String stitchMode)
    {
        // " Css " becomes CSS. A name that is not a StitchMode constant throws
        // IllegalArgumentException.
        return StitchMode.valueOf(stitchMode.trim().toUpperCase());
    }
}
