package Core;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Writes job files into a new folder and runs the start on them in a JVM of its own. */
public class Jobs
{
    public static final String CHROME = "<driver type=\"chrome\"><argument>--headless</argument><argument>--no-sandbox</argument>"
            + "<argument>--disable-gpu</argument><argument>--disable-dev-shm-usage</argument><argument>--no-first-run</argument>"
            + "<argument>--disable-background-networking</argument><argument>--disable-component-update</argument>"
            + "<argument>--disable-sync</argument></driver>";

    public static final String PAGE = "<html><body style=\"margin:0\"><h1 id=\"title\">Hello</h1>"
            + "<input id=\"name\"><button id=\"go\" onclick=\"document.getElementById('out').textContent="
            + "'Hi ' + document.getElementById('name').value\">Go</button><p id=\"out\"></p></body></html>";

    /** A new folder holding the files given as name, content pairs; "{{dir}}" in a content is the folder. */
    public static Path folder(String... namesAndContents) throws Exception
    {
        Path dir = Files.createTempDirectory("astr");
        // The arguments come in name, content pairs; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndContents.length; i += 2)
            Files.writeString(dir.resolve(namesAndContents[i]), namesAndContents[i + 1].replace("{{dir}}", dir.toString()));
        return dir;
    }

    /** Runs the start in the folder and gives what it printed, then "exit " and its exit status. */
    public static String start(Path dir, String... args) throws Exception
    {
        // The start runs in its own JVM on the same classpath, so its output and exit status can
        // be captured. The test JVM is left untouched.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "Core.ApplitoolsSimpleTestRunner"));
        command.addAll(Arrays.asList(args));
        // The job folder is the working directory, so eyes-store and downloads land there. Errors
        // are merged into the same output.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // All output is read before waiting, so the child never blocks on a full pipe. If it is
        // still running after 60 seconds, exitValue throws.
        byte[] output = process.getInputStream().readAllBytes();
        process.waitFor(60, TimeUnit.SECONDS);
        return new String(output) + "exit " + process.exitValue();
    }

    public static int count(String text, String part)
    {
        // The part is taken literally, and -1 keeps trailing empty pieces so a match at the end
        // counts. For example "abab" split on "ab" gives 3 pieces, so 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
