package Utils;

import java.util.LinkedHashSet;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/** The links found in elements, in page order and without repeats. */
public class LinksContainer
{
    private final LinkedHashSet<String> links = new LinkedHashSet<String>();

    public void addLinksIn(WebElement element)
    {
        // descendant-or-self, so the element itself counts when it is a link. A repeated href
        // keeps its first place.
        for (WebElement link : element.findElements(By.xpath("descendant-or-self::a[@href]")))
            links.add(link.getAttribute("href"));
    }

    public LinkedHashSet<String> getLinksList()
    {
        return links;
    }
}
