package Utils;

import Core.ApplitoolsSeleniumTestRunner;

import com.applitools.eyes.selenium.Eyes;

import org.openqa.selenium.WebDriver;

/** What the actions of one handler work with: its Eyes, the run's driver and the run itself. */
public class TestUtils
{
    private final Eyes eyes;
    private final WebDriver driver;
    private final ApplitoolsSeleniumTestRunner applitoolsSeleniumTestRunner;

    /**
     * Stores the three as given, without checks; each getter hands back the same object it
     * received, including null if null was passed.
     */
    public TestUtils(Eyes eyes, WebDriver driver, ApplitoolsSeleniumTestRunner applitoolsSeleniumTestRunner)
    {
        this.eyes = eyes;
        this.driver = driver;
        this.applitoolsSeleniumTestRunner = applitoolsSeleniumTestRunner;
    }

    public ApplitoolsSeleniumTestRunner getApplitoolsSeleniumTestRunner()
    {
        return applitoolsSeleniumTestRunner;
    }

    public WebDriver getActiveDriver()
    {
        return driver;
    }

    public Eyes getActiveEyes()
    {
        return eyes;
    }
}
