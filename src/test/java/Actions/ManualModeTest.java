/*
 * Runs a gomanual action with recordTo="console" on a background thread, feeding its standard
 * input through a pipe, while the test drives the shared browser directly. A typed line is
 * expected to trigger a window check named by it, and an empty line to end manual mode. The
 * printed actions must repeat what was done, and replaying them on a fresh page must give the same
 * result.
 */
package Actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.openqa.selenium.By;

public class ManualModeTest
{
    @Test
    public void recordsWhatIsDoneInTheBrowserAsActionsThatRepeatIt() throws Exception
    {
        ActionsHandler handler = Browser.handler(Browser.runner("Manual"), Browser.runner("Manual").generateSeleniumEyesInstance());
        InputStream in = System.in;
        PipedOutputStream typed = new PipedOutputStream();
        System.setIn(new PipedInputStream(typed));
        // On another thread because gomanual blocks reading standard input until the empty line
        // arrives.
        CompletableFuture<String> manual = CompletableFuture.supplyAsync(() -> {
            try
            {
                return Browser.run(handler, "<action type=\"gomanual\" recordTo=\"console\"/>");
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        });
        try
        {
            // The pause lets manual mode act on the line before the browser is driven.
            typed.write("a step\n".getBytes());
            Thread.sleep(1000);
            Browser.driver().findElement(By.id("q")).sendKeys("typed");
            // The list item has no id, so it is expected to be recorded by a CSS path from html
            // down.
            Browser.driver().findElement(By.cssSelector("#list li:nth-of-type(2)")).click();
            Browser.driver().findElement(By.id("go")).click();
            Browser.driver().get(Browser.base() + "/two.html");
            Thread.sleep(1000);
            // The empty line ends manual mode and lets the future complete with what was printed.
            typed.write("\n".getBytes());
            String printed = manual.get();
            assertTrue(printed, printed.contains("Performing a window check: a step"));
            String recorded = printed.substring(printed.indexOf("<action"));
            // The > of the CSS path is escaped as &gt; inside the attribute.
            assertEquals("<action type=\"sendkeys\" by=\"id\" selector=\"q\" clearBefore=\"true\">typed</action>\n"
                    + "<action type=\"click\" by=\"css\" selector=\"html &gt; body:nth-of-type(1) &gt; ul:nth-of-type(1) &gt; li:nth-of-type(2)\"/>\n"
                    + "<action type=\"click\" by=\"id\" selector=\"go\"/>\n"
                    + "<action type=\"navigate\">" + Browser.base() + "/two.html</action>\n", recorded.trim() + "\n");
            // Everything before the navigate action is replayed on a fresh page: typing then
            // clicking go writes "clicked typed".
            Browser.run(Browser.handler(), recorded.substring(0, recorded.indexOf("<action type=\"navigate\"")));
            assertEquals("clicked typed", Browser.out());
        }
        finally
        {
            System.setIn(in);
        }
    }
}
