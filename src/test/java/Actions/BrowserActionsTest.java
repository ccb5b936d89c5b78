/*
 * Exercises ActionsHandler on the shared Chromium against Browser's index page: typing, clicks,
 * drag and drop, cookies and navigation, every selector kind, frame and window switching,
 * variables, functions, conditions, shell commands, action blocks with labels, onError handling,
 * element iteration, forcepageload and error messages. Each test starts from a handler made by
 * Browser.handler, which reloads the index page, and checks what the page wrote to #out, what was
 * printed, or the driver's state.
 */
package Actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.applitools.eyes.selenium.Eyes;
import com.applitools.eyes.selenium.StitchMode;

import org.junit.Test;
import org.openqa.selenium.Cookie;

public class BrowserActionsTest
{
    /**
     * A fresh handler on a freshly loaded page, so earlier tests leave no state behind.
     */
    private static String failureOf(String actions) throws Exception
    {
        return Browser.failureOf(Browser.handler(), actions);
    }

    @Test
    public void pageActionsChangeThePage() throws Exception
    {
        ActionsHandler handler = Browser.handler();
        // clearBefore empties "old" before typing and clickReturn presses Enter, firing onkeydown,
        // so #out reads "enter new" and not "enter oldnew".
        Browser.run(handler, "<action type=\"sendkeys\" by=\"id\" selector=\"q\">old</action>"
                + "<action type=\"sendkeys\" by=\"id\" selector=\"q\" clearBefore=\"true\" clickReturn=\"true\">new</action>");
        assertEquals("enter new", Browser.out());
        // The button reads the field's current value, still "new" from the typing above.
        Browser.run(handler, "<action type=\"click\" by=\"id\" selector=\"go\"/>");
        assertEquals("clicked new", Browser.out());
        Browser.run(handler, "<action type=\"mouseover\" by=\"id\" selector=\"hover\"/>");
        assertEquals("hovered", Browser.out());
        // Only a mousedown on #src followed by a mouseup on #dst writes "dropped".
        Browser.run(handler, "<action type=\"draganddrop\"><source by=\"id\" selector=\"src\"/><target by=\"id\" selector=\"dst\"/></action>");
        assertEquals("dropped", Browser.out());
        Browser.run(handler, "<action type=\"addcookie\" cookieName=\"c\" cookieValue=\"v\"/><action type=\"sleep\">10</action>");
        assertEquals(new Cookie("c", "v").getValue(), Browser.driver().manage().getCookieNamed("c").getValue());
        // back returns to the index page; forward and then refresh stay on page two.
        Browser.run(handler, "<action type=\"navigate\">{{base}}/two.html</action><action type=\"navigate\">back</action>");
        assertTrue(Browser.driver().getCurrentUrl().endsWith("/index.html"));
        Browser.run(handler, "<action type=\"navigate\">forward</action><action type=\"navigate\">refresh</action>");
        assertTrue(Browser.driver().getCurrentUrl().endsWith("/two.html"));
    }

    @Test
    public void elementsAreFoundByEveryKindOfSelector() throws Exception
    {
        // Each kind fills the same input with clearBefore, so only the last kind's text, "name",
        // is left when the button is clicked.
        String[][] selectors = {{"id", "q"}, {"classname", "field"}, {"xpath", "//input"}, {"css", "input.field"},
            {"tagname", "input"}, {"name", "query"}};
        ActionsHandler handler = Browser.handler();
        for (String[] selector : selectors)
            Browser.run(handler, "<action type=\"sendkeys\" by=\"" + selector[0] + "\" selector=\"" + selector[1]
                    + "\" implicit_wait=\"1\" clearBefore=\"true\">" + selector[0] + "</action><action type=\"click\" by=\"id\" selector=\"go\"/>");
        assertEquals("clicked name", Browser.out());
        // OutputVariable keeps the element the script returns, and elementvariable lets click use
        // it in place of by and selector.
        Browser.run(handler, "<action type=\"executejs\" OutputVariable=\"button\">return document.getElementById('go')</action>"
                + "<action type=\"click\" elementvariable=\"button\"/>");
        assertEquals("clicked name", Browser.out());
        // "Next" matches part of the link text "Next page"; navigating back lets the full-text
        // lookup find the link again on the index page.
        Browser.run(handler, "<action type=\"click\" by=\"partiallinktext\" selector=\"Next\"/><action type=\"navigate\">back</action>"
                + "<action type=\"click\" by=\"linktext\" selector=\"Next page\"/>");
        assertTrue(Browser.driver().getCurrentUrl().endsWith("/two.html"));
    }

    @Test
    public void contextsSwitchToFramesAndWindows() throws Exception
    {
        ActionsHandler handler = Browser.handler();
        // The frame's text is stored in {{text}}, written into #out from the default content, and
        // window index 1 is the window opened by the script.
        Browser.run(handler, "<action type=\"switchcontext\" destination=\"iframe\" by=\"id\" selector=\"frame\"/>"
                + "<action type=\"executejs\" OutputVariable=\"text\">return document.getElementById('inner').textContent</action>"
                + "<action type=\"switchcontext\" destination=\"default\"/>"
                + "<action type=\"executejs\">out('{{text}}'); window.open('/two.html')</action>"
                + "<action type=\"switchcontext\" destination=\"window\" index=\"1\"/>");
        assertTrue(Browser.driver().getCurrentUrl().endsWith("/two.html"));
        // Closing the second window leaves the driver on a closed handle until the next switch.
        Browser.driver().close();
        // Index 0 is the original window, whose #out still holds the frame's text.
        Browser.run(handler, "<action type=\"switchcontext\" destination=\"window\" index=\"0\"/>");
        assertEquals("inside", Browser.out());
    }

    @Test
    public void variablesFunctionsConditionsAndCommands() throws Exception
    {
        // addqueryparams appends b=2 to the existing query, giving ?a=1&b=2; the view-source
        // prefix makes the first condition true, "x" equals "y" is false so 'equal' is never
        // written, and echo's output is printed on its own line.
        String printed = Browser.run(Browser.handler(), "<action type=\"function-addqueryparams\" to=\"{{base}}/index.html?a=1\" OutputVariable=\"url\">"
                + "<param key=\"b\" value=\"2\"/></action>"
                + "<action type=\"function-addprefix\" to=\"{{url}}\" prefix=\"view-source:\" OutputVariable=\"source\"/>"
                + "<action type=\"navigate\">{{url}}</action>"
                + "<if value=\"{{source}}\" contains=\"view-source:http\"><action type=\"executejs\">out(location.search)</action></if>"
                + "<if value=\"x\" equals=\"y\"><action type=\"executejs\">out('equal')</action></if>"
                + "<action type=\"executecommand\" executor=\"echo\" command=\"from the shell\"/>");
        assertEquals("?a=1&b=2", Browser.out());
        assertTrue(printed, printed.contains("\nfrom the shell\n"));
        // not_equals runs its body when the two values differ.
        Browser.run(Browser.handler(), "<if value=\"x\" not_equals=\"y\"><action type=\"executejs\">out('differs')</action></if>");
        assertEquals("differs", Browser.out());
    }

    @Test
    public void actionBlocksTakeTheCallersAttributesAndLabelsChooseActions() throws Exception
    {
        // The block is registered under "greet" in the shared holder; its own attributes act as
        // defaults for {{who}} and {{how}}.
        Utils.Holders.getActionBlocksHolder().addVariable("greet", Browser.parse("<greet who=\"nobody\" how=\"hello\">"
                + "<action type=\"executejs\">out('{{how}} {{who}}')</action></greet>"));
        // The caller overrides who and keeps how, writing "hello you"; the handler's only label is
        // "desktop", so the mobile action is skipped and the desktop one appends "!".
        Browser.run(Browser.handler("desktop"), "<greet who=\"you\"/>"
                + "<action type=\"executejs\" ifLabeled=\"mobile\">out('mobile')</action>"
                + "<action type=\"executejs\" ifLabeled=\"desktop\" ifNotLabeled=\"mobile\">out(document.getElementById('out').textContent + '!')</action>");
        assertEquals("hello you!", Browser.out());
    }

    @Test
    public void onErrorContinuesSkipsOrEndsTheIteration() throws Exception
    {
        // implicit_wait 0 makes the missing element fail at once; %s is filled with each onError
        // value.
        String missing = "<action type=\"click\" by=\"id\" selector=\"missing\" implicit_wait=\"0\" onError=\"%s\"/>";
        ActionsHandler handler = Browser.handler();
        // continue lets out('a') run, "Skip: 1" drops out('b'), and the third action appends "c",
        // giving "ac".
        Browser.run(handler, String.format(missing, "continue") + "<action type=\"executejs\">out('a')</action>"
                + String.format(missing, "Skip: 1") + "<action type=\"executejs\">out('b')</action>"
                + "<action type=\"executejs\">out(document.getElementById('out').textContent + 'c')</action>");
        assertEquals("ac", Browser.out());
        // Inside the if, the whitespace text between the two actions does not count as the skipped
        // item, so out('e') is the one dropped.
        Browser.run(handler, "<if value=\"a\" equals=\"a\">" + String.format(missing, "skip:1") + " <action type=\"executejs\">out('e')</action></if>");
        assertEquals("skip:1 in an if drops the next action, not the text before it", "ac", Browser.out());
        // skipIteration drops the rest of the block, so 'd' is never written.
        Browser.run(handler, String.format(missing, "skipIteration") + "<action type=\"executejs\">out('d')</action>");
        assertEquals("ac", Browser.out());
        // A count that is not a number is expected to fail with a message quoting it.
        assertTrue(failureOf(String.format(missing, "skip:x")).contains("\"x\""));
        // With no onError the expected failure is a NullPointerException.
        assertTrue(failureOf("<action type=\"click\" by=\"id\" selector=\"missing\" implicit_wait=\"0\"/>").startsWith("java.lang.NullPointerException"));
    }

    @Test
    public void iteratesOverTheChosenElements() throws Exception
    {
        // The first loop takes li elements in #list whose data-k contains "a", appending "one"
        // then "three". The second takes all li except data-k "b" (one, three, four) with step 2,
        // so positions 0 and 2, one and four; arguments[0] is the current element.
        Browser.run(Browser.handler(), "<action type=\"iterateelements\" tag=\"li\" step=\"1\"><withincontainer by=\"id\" selector=\"list\"/>"
                + "<with><attribute type=\"data-k\" contains=\"a\"/></with>"
                + "<foreach><action type=\"executejs\">out(document.getElementById('out').textContent + arguments[0].textContent)</action></foreach></action>"
                + "<action type=\"iterateelements\" by=\"tagname\" selector=\"li\" step=\"2\"><without><attribute type=\"data-k\" is=\"b\"/></without>"
                + "<foreach><action type=\"click\"/><action type=\"executejs\">out(document.getElementById('out').textContent + '|' + arguments[0].textContent)</action></foreach></action>");
        assertEquals("onethree|one|four", Browser.out());
    }

    @Test
    public void forcePageLoadScrollsOnlyInCssStitchMode() throws Exception
    {
        // A new Eyes starts in its default stitch mode, in which the page is expected not to
        // scroll.
        Eyes eyes = Browser.runner().generateSeleniumEyesInstance();
        String forcePageLoad = "<action type=\"forcepageload\" suspension_time=\"10\"/>";
        Browser.run(Browser.handler(Browser.runner(), eyes), forcePageLoad);
        assertEquals(0L, Browser.js("return maxScroll"));
        eyes.setStitchMode(StitchMode.CSS);
        Browser.run(Browser.handler(Browser.runner(), eyes), forcePageLoad);
        // In CSS mode the page is expected to scroll down and end back at the top.
        assertTrue(((Long) Browser.js("return maxScroll")) > 0 && (Long) Browser.js("return scrollY") == 0);
    }

    @Test
    public void reportsUnsupportedActionsMissingBlocksAndBadDurations() throws Exception
    {
        // The messages are compared in full, class name included.
        assertEquals("java.lang.NullPointerException: An unsupported action was specified", failureOf("<action type=\"fly\"/>"));
        assertEquals("java.rmi.UnexpectedException: Action Block 'nothere' does not exist.", failureOf("<nothere/>"));
        assertEquals("java.lang.Exception: Sleep duration must be a numeric value.", failureOf("<action type=\"sleep\">soon</action>"));
    }
}
