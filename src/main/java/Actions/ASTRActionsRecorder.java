/*
 * Records browser activity as XML action lines by polling the page. Each call to collect runs a
 * script that installs capturing click and input listeners once per page (guarded by
 * window.astrRecording), logs events into the tab's session storage, and returns and empties that
 * log. run makes a first pass that resets the log, then polls until stopRecording clears
 * isRecording or the thread is interrupted, then makes one last pass. Each collected event becomes
 * one line in code, which getASTRCode returns.
 */
package Actions;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;

/**
 * Records what is done in the browser while the job is in manual mode: clicks, typing into fields
 * and moves to another page, as job XML actions. A script on each page logs the events into the
 * tab's session storage (so that a click that leaves the page is not lost); this thread collects
 * them every POLL_INTERVAL milliseconds.
 */
@SuppressWarnings("deprecation")
public class ASTRActionsRecorder extends Thread
{
    private static final int POLL_INTERVAL = 200;
    /**
     * arguments[0] is the reset flag. An element with an id is identified by that id; any other
     * element gets a CSS path from html down, such as 'html > body:nth-of-type(1) >
     * div:nth-of-type(2)'. An input event on the same selector as the last logged sendkeys
     * overwrites its value, so typing "abc" logs one sendkeys with "abc", not three. When a
     * listener is installed on a page whose URL differs from astrUrl, a navigate event is logged.
     */
    private static final String RECORDING_SCRIPT =
            "var s = window.sessionStorage, reset = arguments[0];"
            + "if (reset) { s.setItem('astrLog', '[]'); s.setItem('astrUrl', location.href); }"
            + "var load = function() { return JSON.parse(s.getItem('astrLog') || '[]'); };"
            + "var push = function(e) { var l = load(); l.push(e); s.setItem('astrLog', JSON.stringify(l)); };"
            + "if (!window.astrRecording) {"
            + "  window.astrRecording = true;"
            + "  if (s.getItem('astrUrl') !== location.href) { push({t: 'navigate', v: location.href}); s.setItem('astrUrl', location.href); }"
            + "  var selector = function(el) {"
            + "    if (el.id) return ['id', el.id];"
            + "    var path = [];"
            + "    for (; el && el !== document.documentElement; el = el.parentElement) {"
            + "      var i = 1; for (var sib = el.previousElementSibling; sib; sib = sib.previousElementSibling) if (sib.tagName === el.tagName) i++;"
            + "      path.unshift(el.tagName.toLowerCase() + ':nth-of-type(' + i + ')');"
            + "    }"
            + "    return ['css', 'html > ' + path.join(' > ')];"
            + "  };"
            + "  document.addEventListener('click', function(e) { push({t: 'click', s: selector(e.target)}); }, true);"
            + "  document.addEventListener('input', function(e) {"
            + "    var l = load(), last = l[l.length - 1], sel = selector(e.target);"
            + "    if (last && last.t === 'sendkeys' && last.s[1] === sel[1]) last.v = e.target.value;"
            + "    else l.push({t: 'sendkeys', s: sel, v: e.target.value});"
            + "    s.setItem('astrLog', JSON.stringify(l));"
            + "  }, true);"
            + "}"
            + "var log = s.getItem('astrLog') || '[]'; s.setItem('astrLog', '[]'); return log;";

    private final WebDriver driver;
    /**
     * Holds one line per event, in the order the passes collected them; it is appended to only by
     * collect.
     */
    private final StringBuilder code = new StringBuilder();
    /**
     * Volatile so that a stop set from another thread is seen by the polling loop.
     */
    private volatile boolean isRecording = true;

    public ASTRActionsRecorder(WebDriver driver)
    {
        this.driver = driver;
    }

    @Override
    public void run()
    {
        // The reset empties any log left in the tab and stores the current URL, so the starting
        // page is not recorded as a navigation.
        collect(true);
        while (isRecording)
        {
            try
            {
                Thread.sleep(POLL_INTERVAL);
            }
            catch (InterruptedException e)
            {
                // An interrupt ends polling like a stop, and the final pass below still runs.
                break;
            }
            collect(false);
        }
        // Drains events logged after the last poll, so actions taken just before the stop are
        // kept.
        collect(false);
    }

    public void stopRecording()
    {
        isRecording = false;
    }

    /** The recorded actions, one XML action a line. */
    public String getASTRCode()
    {
        return code.toString();
    }

    private void collect(boolean reset)
    {
        JSONArray events;
        try
        {
            events = new JSONArray((String) ((JavascriptExecutor) driver).executeScript(RECORDING_SCRIPT, reset));
        }
        catch (Exception e)
        {
            // the page is loading or has no session storage: its events are collected on the next pass
            return;
        }
        for (int i = 0; i < events.length(); i++)
        {
            JSONObject event = events.getJSONObject(i);
            // An event type not matched below adds no line.
            switch (event.getString("t"))
            {
                case "navigate":
                    // escapeXml10 makes the URL safe as element text, for example & becomes &amp;.
                    code.append("<action type=\"navigate\">").append(StringEscapeUtils.escapeXml10(event.getString("v"))).append("</action>\n");
                    break;
                case "click":
                    code.append("<action type=\"click\"").append(selectorAttributes(event)).append("/>\n");
                    break;
                case "sendkeys":
                    // clearBefore is true because v holds the field's whole current value, not
                    // only the keys typed since the last event.
                    code.append("<action type=\"sendkeys\"").append(selectorAttributes(event)).append(" clearBefore=\"true\">")
                            .append(StringEscapeUtils.escapeXml10(event.getString("v"))).append("</action>\n");
                    break;
            }
        }
    }

    private static String selectorAttributes(JSONObject event)
    {
        JSONArray selector = event.getJSONArray("s");
        // by comes from the script as "id" or "css" and is written as is; the selector is escaped
        // because CSS paths contain '>', giving selector="html &gt; body:nth-of-type(1)".
        return " by=\"" + selector.getString(0) + "\" selector=\"" + StringEscapeUtils.escapeXml10(selector.getString(1)) + "\"";
    }
}
