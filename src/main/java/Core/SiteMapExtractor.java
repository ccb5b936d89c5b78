/*
 * Collects the text of every loc element anywhere in the document, in document order.
 */
package Core;

import Utils.XMLHandler;

import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/** The {@code <loc>} entries of a sitemap file or URL, in order. */
public class SiteMapExtractor extends XMLHandler
{
    private LinkedList<String> urls;

    public SiteMapExtractor(String path) throws Exception
    {
        super(path);
    }

    @Override
    protected void extractData(Document doc)
    {
        // A new list is built on each extraction, so getURLs returns null until extractData has
        // run.
        urls = new LinkedList<String>();
        NodeList locs = doc.getElementsByTagName("loc");
        for (int i = 0; i < locs.getLength(); i++)
            urls.add(XMLHandler.getTextContent(locs.item(i), null));
    }

    public LinkedList<String> getURLs()
    {
        return urls;
    }
}
