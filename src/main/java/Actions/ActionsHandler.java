/*
 * Reads XML test-script nodes and runs them as browser actions and visual checks. handle routes
 * each node: "action" nodes go to handleAction, which builds one ActionPerformer subclass from the
 * type attribute, runs perform and then finalize, and passes any exception to handleError. "if"
 * nodes run their children only when a comparison holds, "foreach" nodes are left to their owning
 * action, and any other name is looked up as a stored action block. The inner action classes share
 * the handler's state: the driver and Eyes from TestUtils, the string and element local variables
 * used to resolve attributes, a default element, and the skip counters. Crawl, iterate and compare
 * actions create child handlers that copy these variables and run nested nodes with their own Eyes
 * or default element.
 */
package Actions;

import Core.EyesConfigurator;
import Core.SiteMapExtractor;

import Utils.ASTRAssertion;
import Utils.ASTRConsts;
import Utils.ATTRIBUTE;
import Utils.AssertionsHandler;
import Utils.BatchConfiguration;
import Utils.BatchesHandler;
import Utils.Holders;
import Utils.LinksContainer;
import Utils.TestUtils;
import Utils.XMLHandler;

import com.applitools.ICheckSettings;
import com.applitools.eyes.MatchLevel;
import com.applitools.eyes.RectangleSize;
import com.applitools.eyes.Region;
import com.applitools.eyes.TestResults;
import com.applitools.eyes.selenium.Eyes;
import com.applitools.eyes.selenium.StitchMode;
import com.applitools.eyes.selenium.fluent.SeleniumCheckSettings;
import com.applitools.eyes.selenium.fluent.Target;
import com.applitools.eyes.visualgrid.model.VisualGridOption;

import io.appium.java_client.AppiumDriver;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.UnexpectedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingFormatArgumentException;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each handler owns its own variable maps and skip state. Only the labels set and the TestUtils
 * are passed on to the child handlers it creates, so variables a child sets never reach the
 * parent.
 */
public class ActionsHandler {
	
	/**
	 * Timeout in seconds for WebDriverWait when an action has no implicit_wait attribute. It is
	 * also passed as the timeout argument of the coordinate-based checkRegion call.
	 */
	private static final int DEFAULT_WAIT_TIME_OUT = 5;
	/**
	 * Holds only the batch name. handleCheck compares that name to pick the baseline side and
	 * resolves the configuration through BatchesHandler to the Eyes batch it sets.
	 */
	private static final BatchConfiguration COMPARE_BASELINES_BATCH = new BatchConfiguration("COMPARE BASELINES", null);
	private TestUtils testUtils;
	/**
	 * The run's labels. An action runs only if none of its IF_NOT_LABELED values and all of its
	 * IF_LABELED values are in this set. Child handlers receive the same set object.
	 */
	private HashSet<String> labels;
	/**
	 * Name-to-value map given to every XMLHandler attribute and text lookup. It is filled by
	 * imports, by block and block-call attributes, and by OutputVariable and function actions.
	 * Values persist after the block that set them has finished.
	 */
	private HashMap<String, String> localVariables;
	/**
	 * WebElements returned by executejs under an OutputVariable name. getElements reads them back
	 * when an action names them in an elementvariable attribute.
	 */
	private HashMap<String, WebElement> localElementVariables;
	/**
	 * Element used by getElements when an action gives no by/selector pair, and passed as
	 * arguments[0] to executed JavaScript. iterateelements sets it on each per-element child
	 * handler.
	 */
	private WebElement defaultElement = null;
	/**
	 * Set by onError="skipIteration". After that, shouldBePerformed rejects every later action on
	 * this handler. Iterations run on fresh child handlers, so this ends only the current
	 * element's remaining steps.
	 */
	private boolean isDisabled = false;
	/**
	 * Number of upcoming typed actions to drop, set by onError="skip:N" and counted down in
	 * shouldBePerformed.
	 */
	private int stepsToSkip = 0;

	/**
	 * Starts from a new map and copies the runner's variables into it, so puts made by this
	 * handler do not go into the map the runner returned. Child handlers then import their
	 * parent's variables on top of these.
	 */
	public ActionsHandler(TestUtils testUtils, HashSet<String> labels) {
		this.testUtils = testUtils;
		this.labels = labels;
		HashMap<String, String> inheritedLocalVars = this.testUtils
				.getApplitoolsSeleniumTestRunner().getLocalVariables();
		this.localVariables = new HashMap<String, String>();
		this.localElementVariables = new HashMap<String, WebElement>();
		importLocalVariables(inheritedLocalVars);
	}

	/**
	 * Goes through addToLocalVariables entry by entry, so an imported key overwrites an existing
	 * one. This lets a child handler's import of its parent's values replace the runner's
	 * defaults.
	 */
	private void importLocalVariables(HashMap<String, String> inheritedLocalVars) {
		for (Map.Entry<String, String> localVar : inheritedLocalVars.entrySet()) {
			addToLocalVariables(localVar.getKey(), localVar.getValue());
		}
	}

	/**
	 * Entry point for one script node. Synchronized on this handler, so two threads cannot
	 * interleave actions on the same handler state.
	 */
	public synchronized void handle(Node node) throws JSONException, Exception {
		String nodeName = node.getNodeName();
		
		// Nodes that XMLHandler classifies as special are ignored here entirely.
		if (XMLHandler.isNodeSpecialNode(nodeName)) {
			return;
		}
		
		switch(nodeName.toLowerCase()) {
		case "action":
			handleAction(node);
			break;
		// The children of a foreach are read directly by the crawl and iterateelements actions,
		// which run them per URL or per element. Meeting one at this level does nothing.
		case "foreach":
			break;
		case "if":
			handleActionIf(node);
			break;
		// Any other element name is treated as a call to an action block stored under that name in
		// the action blocks holder.
		default:
			handleActionBlock(node);
		}
	}

	/**
	 * Runs the children when any supplied comparison holds, because the tests are OR-ed. For
	 * example, value="a" with equals="b" and contains="a" runs the children. value must be present
	 * whenever a comparison attribute is given, since it is dereferenced.
	 */
	private void handleActionIf(Node node) throws InterruptedException, Exception {
		String value = XMLHandler.getAttributeValue(node, "value", this.localVariables);
		String equals = XMLHandler.getAttributeValue(node, "equals", this.localVariables);
		String not_equals = XMLHandler.getAttributeValue(node, "not_equals", this.localVariables);
		String contains = XMLHandler.getAttributeValue(node, "contains", this.localVariables);
		
		boolean shouldDo = false;
		if ((equals != null) && (value.equals(equals))) {
			shouldDo = true;
		}
		if ((not_equals != null) && (!value.equals(not_equals))) {
			shouldDo = true;
		}
		
		if ((contains != null) && (value.contains(contains))) {
			shouldDo = true;
		}
		if (!shouldDo) {
			return;
		}
		
		// Children go straight to handleAction rather than handle, so each child is treated as a
		// typed action and the label and skip rules apply to it.
		NodeList blockActionNodes = node.getChildNodes();
		for (int i = 0; i < blockActionNodes.getLength(); i++) {
			handleAction(blockActionNodes.item(i));
		}
		
	}

	/**
	 * Runs a stored block as if its body were inlined. The block's children see the merged
	 * attributes as variables. An unknown block name throws UnexpectedException.
	 */
	private void handleActionBlock(Node blockCall) throws InterruptedException, Exception {
		String nodeName = blockCall.getNodeName();
		Node block = (Node) Holders.getActionBlocksHolder().getVariableValue(nodeName);
		if (block == null) {
			throw new UnexpectedException("Action Block '" + nodeName + "' does not exist.");
		}
		
		// Order matters here. The block's own attributes are stored first as defaults, then the
		// call's attributes overwrite any with the same name. For example, block x="1" and call
		// x="2" leave x at "2".
		addAttributesAsLocalVariables(block);
		addAttributesAsLocalVariables(blockCall);
	
		NodeList blockActionNodes = block.getChildNodes();
		for (int i = 0; i < blockActionNodes.getLength(); i++) {
			handleAction(blockActionNodes.item(i));
		}
	}

	/**
	 * Each value is resolved by extractTrueTextValue against the current variables before it is
	 * stored. The block's attributes are stored before the call's, so a call attribute can use
	 * values just set by the block.
	 */
	private void addAttributesAsLocalVariables(Node node) {
		NamedNodeMap blockAttributes = node.getAttributes();
		for (int i = 0; i < blockAttributes.getLength(); i++) {
			Node attribute = blockAttributes.item(i);
			String key = attribute.getNodeName();
			String value = XMLHandler.extractTrueTextValue(attribute.getNodeValue(), this.localVariables);
			this.localVariables.put(key, value);
		}
	}

	/**
	 * Builds, filters and runs one action. The action object is constructed before the try, so
	 * errors thrown by a constructor (such as an element lookup in ActionClick or ActionSendKeys)
	 * are not routed through onError.
	 */
	private void handleAction(Node actionNode) throws Exception, InterruptedException {
		String type = XMLHandler.getAttributeValue(actionNode, "type", this.localVariables);
		ActionPerformer action = null;

		// A node without a type attribute is ignored. It does not use up a skip count, because
		// shouldBePerformed is only reached after this check.
		if (type == null) {
			return;
		}
		if (!shouldBePerformed(actionNode)) {
			return;
		}
		
		switch(type.toLowerCase()) {
		case "navigate":
			action = new ActionNavigate(actionNode);
			break;
		case "click":
			action = new ActionClick(actionNode);
			break;
		case "check":
			action = new ActionCheck(actionNode);
			break;
		case "sendkeys":
			action = new ActionSendKeys(actionNode);
			break;
		case "mouseover":
			action = new ActionMouseOver(actionNode);
			break;
		case "forcepageload":
			action = new ActionForcePageLoad(actionNode);
			break;
		case "compare":
			action = new ActionCompare(actionNode);
			break;
		case "crawl":
			action = new ActionCrawl(actionNode);
			break;
		case "sleep":
			action = new ActionSleep(actionNode);
			break;
		case "checkimage":
			action = new ActionCheckImage(actionNode);
			break;
		case "checkregion":
			action = new ActionCheckRegion(actionNode);
			break;
		case "assertion":
			action = new ActionAssertion(actionNode);
			break;
		case "executejs":
			action = new ActionExecuteJavaScript(actionNode);
			break;
		case "iterateelements":
			action = new ActionIterateElements(actionNode);
			break;
		case "addcookie":
			action = new ActionAddCookie(actionNode);
			break;
		case "gomanual":
			action = new ActionGoManual(actionNode);
			break;
		case "switchcontext":
			action = new ActionSwitchContext(actionNode);
			break;
		case "checkwindow":
			action = new ActionCheckWindow(actionNode);
			break;
		case "checkframe":
			action = new ActionCheckFrame(actionNode);
			break;
		case "draganddrop":
			action = new ActionDragAndDrop(actionNode);
			break;
		case "executecommand":
			action = new ActionExecuteCommand(actionNode);
			break;
		case "function-addqueryparams":
			action = new FunctionActionAddQueryParams(actionNode);
			break;
		case "function-addprefix":
			action = new FunctionActionAddPrefix(actionNode);
			break;
		default:
			break;
		}
		
		// Reached when the lower-cased type matched none of the cases above.
		if (action == null) {
			throw new NullPointerException("An unsupported action was specified");
		}
		// finalize runs only after perform succeeds, and closes a separate test's Eyes. An
		// exception from either call is passed to handleError.
		try {
			action.perform();
			action.finalize();
		} catch (Exception e) {
			handleError(actionNode, e);
		}
	}

	/**
	 * With no onError attribute the original exception is rethrown. Otherwise the value has its
	 * spaces removed and is lower-cased, so "Skip: 2" becomes "skip:2". The exception is then
	 * swallowed whatever the value is, including unrecognized ones.
	 */
	private void handleError(Node actionNode, Exception e) throws Exception {
		String onError = XMLHandler.getAttributeValue(actionNode, "onError", this.localVariables);
		
		if (onError == null) {
			throw e;
		}
		
		onError = onError.replace(" ", "").toLowerCase();
		
		if (onError.equals("continue")) {
			if (ASTRConsts.NARRATE) {
				System.out.println("Continuing despite error.");
			}
		}
		
		String onErrorSkipPrefix = "skip:";
		if (onError.startsWith(onErrorSkipPrefix)) {
			// The text after "skip:" must parse as an int. For example, "skip:3" drops the next
			// three typed actions, while "skip:" alone throws NumberFormatException from inside
			// the error handler.
			this.stepsToSkip = Integer.parseInt(onError.substring(onErrorSkipPrefix.length(), onError.length()));
			if (ASTRConsts.NARRATE) {
				System.out.println("Skipping " + this.stepsToSkip + " steps.");
			}
		}
		
		// Only flags this handler; see isDisabled.
		if (onError.equals("skipiteration")) {
			this.isDisabled = true;
			if (ASTRConsts.NARRATE) {
				System.out.println("Skipping iteration due to error.");
			}
		}
	}

	/**
	 * Creates the map lazily if it is missing. Existing keys are overwritten.
	 */
	public void addToLocalVariables(String key, String value) {
		if (this.localVariables == null) {
			this.localVariables = new HashMap<String, String>();
		}

		this.localVariables.put(key, value);
	}
	
	private void setDefaultElement(WebElement webElement) {
		this.defaultElement = webElement;
	}

	/**
	 * Decides whether a typed action runs. The disabled flag and the skip counter are checked
	 * before labels, so a skipped action uses up a count even if its labels would have excluded
	 * it. For example, with stepsToSkip at 2, the next two typed actions are dropped and the third
	 * is judged by its labels.
	 */
	private boolean shouldBePerformed(Node actionNode) {
		if (this.isDisabled) {
			return false;
		}
		
		if (this.stepsToSkip > 0) {
			this.stepsToSkip--;
			return false;
		}
		
		// Each attribute may hold several labels. An action with no IF_LABELED values passes the
		// containsAll test, because an empty set is contained in any set.
		HashSet<String> wantedLabels = XMLHandler.getMultipleValuesOfAttribute(actionNode, ATTRIBUTE.IF_LABELED);
		HashSet<String> unwantedLabels = XMLHandler.getMultipleValuesOfAttribute(actionNode, ATTRIBUTE.IF_NOT_LABELED);
	
		for (String label : unwantedLabels) {
			if (this.labels.contains(label)) {
				return false;
			}
		}

		if (this.labels.containsAll(wantedLabels)) {
			return true;
		}

		return false;
	}

	/**
	 * Expands "a-b" into every integer from a to b inclusive. For example, "3-5" gives {3, 4, 5},
	 * and "5-3" gives an empty set because the loop never runs.
	 */
	private Set<Integer> getRangeNumbersList(String range) {
		if (isValidRange(range)) {
			Set<Integer> rangeNumbersList = new HashSet<Integer>();
			int indexOfDash = range.indexOf("-");
			int firstNumber = Integer.parseInt(range.substring(0, indexOfDash));
			int secondNumber = Integer.parseInt(range.substring(indexOfDash + 1, range.length()));
			for (int i = firstNumber; i <= secondNumber; i++) {
				rangeNumbersList.add(i);
			}
			return rangeNumbersList;
		}
		throw new IllegalArgumentException("Wrong range syntax detected.");
	}

	/**
	 * Splits at the first dash and requires both sides to be digits only (StringUtils.isNumeric).
	 * For example, "2-7" is valid, while "1--2" is not because the right side is "-2".
	 */
	private boolean isValidRange(String range) {
		int indexOfDash = range.indexOf("-");
		
		String firstNumber = range.substring(0, indexOfDash);
		String secondNumber = range.substring(indexOfDash + 1, range.length());
		if (StringUtils.isNumeric(firstNumber) && StringUtils.isNumeric(secondNumber)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Strips spaces, commas and dashes and accepts the string if only digits remain. "1, 3-5"
	 * becomes "135" and is valid. Where the dashes sit is checked later, by isValidRange, for each
	 * token.
	 */
	private boolean isIndexesStringValid(String indexesString) {
		indexesString = indexesString.replaceAll(" ", "");
		indexesString = indexesString.replaceAll(",", "");
		indexesString = indexesString.replaceAll("-", "");
		if (StringUtils.isNumeric(indexesString)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Waits until the locator is visible or the timeout passes. Every failure, including a timeout
	 * or a non-numeric timeout string, returns false instead of throwing.
	 */
	private Boolean waitForIsDisplayed(By locator, WebDriver driver, String timeout) {
		try {
			int timeoutValue;
			if (timeout != null) {
				timeoutValue = Integer.parseInt(timeout);
			} else {
				timeoutValue = DEFAULT_WAIT_TIME_OUT;
			}
			// The value is taken as seconds by this WebDriverWait constructor. For example,
			// implicit_wait="10" waits up to ten seconds.
			WebDriverWait wait = new WebDriverWait(driver, timeoutValue);
			wait.until(ExpectedConditions.visibilityOfElementLocated(locator));
		} catch(Exception exception) {
			return false;
		}
		return true;
	}

	/**
	 * Base of every action. It captures the handler's active driver and Eyes when it is built, so
	 * an action built on a child handler uses that child's Eyes. Subclasses override perform and
	 * usually call super.perform first to narrate.
	 */
	public abstract class ActionPerformer {
		protected Node node;
		protected WebDriver actionDriver;
		protected Eyes actionEyes;

		/**
		 * The no-node form leaves node null. It is used by actions created in code with a plain
		 * string, such as crawl's navigate and window check.
		 */
		public ActionPerformer() throws URISyntaxException {
			this.actionDriver = ActionsHandler.this.testUtils.getActiveDriver();
			this.actionEyes = ActionsHandler.this.testUtils.getActiveEyes();
		}

		public ActionPerformer(Node node) throws URISyntaxException {
			this();
			this.node = node;
		}
		
		/**
		 * Called explicitly by handleAction after a successful perform. It also overrides
		 * Object.finalize, so the JVM may call it when the object is garbage-collected.
		 */
		@Override
		public void finalize() throws IOException, InterruptedException, JSONException, Exception {
			// A separate test's Eyes are closed after its single action; the handler's own Eyes
			// never are. The results are deleted only when deleteOn is "finish" and results came back.
			if (!actionEyes.getIsOpen() || !getIsSeparateTest(node) || actionEyes == ActionsHandler.this.testUtils.getActiveEyes()) {
				return;
			}
			
			LinkedList<TestResults> testResults = ActionsHandler.this.testUtils.getApplitoolsSeleniumTestRunner().closeEyes(this.actionEyes);
			
			String deleteCriteria = XMLHandler.getAttributeValue(this.node, "deleteOn", ActionsHandler.this.localVariables);
			if ((deleteCriteria == null) || (!deleteCriteria.toLowerCase().equals("finish")) || (testResults == null)) {
				return;
			} else {
				for (int i = 0; i < testResults.size(); i++) {
					testResults.get(i).delete();
				}
			}
		}

		/**
		 * Prints the narration text only when NARRATE is on. ActionCompare and the function
		 * actions do not call it, so they never narrate.
		 */
		public void perform() throws Exception {
			if (ASTRConsts.NARRATE) {
				System.out.println(getNarrationText());
			}
		}

		public abstract String getNarrationText();

		/**
		 * Case-sensitive prefix test on the raw type: "checkwindow" passes, "CheckWindow" does
		 * not. Unlike handleAction, the type is not lower-cased here.
		 */
		protected boolean isAVisualValidation(String actionType) {
			return (actionType.startsWith("check"));
		}

		/**
		 * Builds a readable element name from the driver's toString. Null gives "UNKNOWN".
		 */
		protected String getElementName(WebElement element) {
			if (element == null) {
				return "UNKNOWN";
			}
			
			// When an arrow is present, the text runs from the arrow up to but excluding the last
			// character. For example, "[[driver] -> id: q]" gives "-> id: q". Without an arrow,
			// the whole string is returned.
			int index = element.toString().indexOf("->");
			if (index > -1) {
				return element.toString().substring(index, element.toString().length() - 1);
			} else {
				return element.toString();
			}
		}

		/**
		 * Returns the first match, or null when nothing matched. Callers that use the element then
		 * receive null.
		 */
		protected WebElement getElement(Node actionNode) throws Exception {
			List<WebElement> elements = getElements(actionNode);
			if (elements.isEmpty()) {
				return null;
			}
			return elements.get(0);
		}

		/**
		 * Resolves the action's target elements in a fixed priority: a named element variable,
		 * then a by/selector lookup, then the handler's default element.
		 */
		protected List<WebElement> getElements(Node actionNode) throws Exception {
			List<WebElement> returnElementsList = new LinkedList<WebElement>();
			
			String selector = XMLHandler.getAttributeValue(actionNode, "selector", ActionsHandler.this.localVariables);
			String by = XMLHandler.getAttributeValue(actionNode, "by", ActionsHandler.this.localVariables);
			String timeout = XMLHandler.getAttributeValue(
					actionNode, "implicit_wait", ActionsHandler.this.localVariables);
			String elementVariable = XMLHandler.getAttributeValue(
					actionNode, "elementvariable", ActionsHandler.this.localVariables);
			
			// The name is looked up in the element map without a presence check. An unknown name
			// yields a one-item list holding null.
			if (elementVariable != null) {
				returnElementsList.add(ActionsHandler.this.localElementVariables.get(elementVariable));
				return returnElementsList;
			}
			
			// If either attribute is missing, the default element set by iterateelements is used.
			// With no default element, MissingFormatArgumentException is thrown.
			if ((selector == null) || (by == null)) {
				if (ActionsHandler.this.defaultElement != null) {
					returnElementsList.add(ActionsHandler.this.defaultElement);
					return returnElementsList;
				} else {
					throw new MissingFormatArgumentException(
							"Both 'by' and 'selector' attributes must be specified to find an element.");
				}
			}
			
			List<WebElement> elements = returnElementsList;
			// An unrecognized by value makes getBySelector return null.
			By bySelector = getBySelector(actionNode);
			
			// The wait's result is ignored. A timeout only delays the lookup, and findElements
			// then runs anyway and may return an empty list.
			ActionsHandler.this.waitForIsDisplayed(bySelector, this.actionDriver, timeout);
			
			try {
				elements = this.actionDriver.findElements(bySelector);
			} catch (Exception e) {
				// When the error is swallowed by onError, the empty list is returned.
				handleError(actionNode, e);
			}
			
			return elements;
		}
		
		/**
		 * Looks only at this node's own createSeparateTests or createSeparateTest attribute.
		 */
		protected boolean getIsSeparateTest(Node node) {
			return getIsSeparateTest(node, false);
		}

		
		/**
		 * A node is separate if either attribute is "true", compared without case. In recursive
		 * mode it is also separate when every child is: a check action without the flag counts as
		 * not separate, and a childless non-check node counts as separate. For example, a crawl
		 * whose children are navigate and an unflagged checkWindow is not separate.
		 */
		protected boolean getIsSeparateTest(Node node, boolean recursive) {
			if (node == null) {
				return false;
			}
			
			String isSeparateTest = XMLHandler.getAttributeValue(node, "createSeparateTests", ActionsHandler.this.localVariables);
			if ((isSeparateTest != null) && (isSeparateTest.toLowerCase().equals("true"))) {
				return true;
			}
			
			isSeparateTest = XMLHandler.getAttributeValue(node, "createSeparateTest", ActionsHandler.this.localVariables);
			if ((isSeparateTest != null) && (isSeparateTest.toLowerCase().equals("true"))) {
				return true;
			}
			
			if (!recursive) {
				return false;
			}
			
			// A check action without its own flag ends the search: its subtree is not searched.
			if (isApplitoolsCheckAction(node)) {
				return false;
			}
			
			// Every child is visited, even after one is found not separate, because each result
			// only sets a flag that is tested after the loop.
			NodeList children = node.getChildNodes();
			boolean foundCheckNotSeperated = false;
			for (int temp = 0; temp < children.getLength(); temp++) {
				Node childNode = children.item(temp);
				boolean isChildSeparate = getIsSeparateTest(childNode, recursive);
				if (!isChildSeparate) {
					foundCheckNotSeperated = true;
				}
			}
			
			if (foundCheckNotSeperated) {
				return false;
			} else {
				return true;
			}
			
		}

		/**
		 * Matches any type containing "check" without case, so check, checkwindow, checkregion,
		 * checkframe and checkimage all count.
		 */
		private boolean isApplitoolsCheckAction(Node node) {
			String type = XMLHandler.getAttributeValue(node, "type", ActionsHandler.this.localVariables);
			
			if ((type != null) && (type.toLowerCase().contains("check"))) {
				return true;
			} else {
				return false;
			}
		}

		protected String getTestName() {
				return ActionsHandler.this.testUtils.getApplitoolsSeleniumTestRunner().getTestName();
		}

		/**
		 * Maps the by attribute, without case, to a Selenium locator built from selector. An
		 * unknown by value returns null. by must be present, since it is lower-cased.
		 */
		protected By getBySelector(Node actionNode) {
			String selector = XMLHandler.getAttributeValue(actionNode, "selector", ActionsHandler.this.localVariables);
			String by = XMLHandler.getAttributeValue(actionNode, "by", ActionsHandler.this.localVariables);
			
			By bySelector = null;
			
			switch(by.toLowerCase()) {
			case "id":
				bySelector = By.id(selector);
				break;
			case "classname":
				bySelector = By.className(selector);
				break;
			case "xpath":
				bySelector = By.xpath(selector);
				break;
			case "css":
				bySelector = By.cssSelector(selector);
				break;
			case "tagname":
				bySelector = By.tagName(selector);
				break;
			case "linktext":
				bySelector = By.linkText(selector);
				break;
			case "partiallinktext":
				bySelector = By.partialLinkText(selector);
				break;
			case "name":
				bySelector = By.name(selector);
				break;
			default:
				break;
			}
			
			return bySelector;
		}
	}

	/**
	 * Base for checks that can run as their own test. For a separate test it swaps the inherited
	 * active Eyes for a new instance from the runner. Because that instance differs from the
	 * active Eyes, finalize closes it after the action.
	 */
	public abstract class EyesActionPerformer extends ActionPerformer {

		public EyesActionPerformer(Node node) throws URISyntaxException {
			super(node);
			
			// Decided from this node's own attributes only (non-recursive).
			if (getIsSeparateTest(node)) {
				this.actionEyes = ActionsHandler.this.testUtils.
						getApplitoolsSeleniumTestRunner().generateSeleniumEyesInstance();
				// "true" makes this Eyes instance save failed results through setSaveFailedTests.
				String overrideBaseline = XMLHandler.getAttributeValue(this.node, "overridebaseline", ActionsHandler.this.localVariables);
				if ((overrideBaseline != null) && (overrideBaseline.toLowerCase().equals("true"))) {
					this.actionEyes.setSaveFailedTests(true);
				}
				
				// Only exact, strict, layout and content (without case) set a level. Any other
				// value keeps the instance's default.
				String matchLevel = XMLHandler.getAttributeValue(this.node, "matchlevel", ActionsHandler.this.localVariables);
				if (matchLevel != null) {
					switch(matchLevel.toLowerCase()) {
					case "exact":
						this.actionEyes.setMatchLevel(MatchLevel.EXACT);
						break;
					case "strict":
						this.actionEyes.setMatchLevel(MatchLevel.STRICT);
						break;
					case "layout":
						this.actionEyes.setMatchLevel(MatchLevel.LAYOUT);
						break;
					case "content":
						this.actionEyes.setMatchLevel(MatchLevel.CONTENT);
						break;
					default:
						break;
					}
				}
			}
		}

		/**
		 * Here node is still null, so getIsSeparateTest returns false and the active Eyes are
		 * always kept.
		 */
		public EyesActionPerformer() throws URISyntaxException {
			super();
			if (getIsSeparateTest(this.node)) {
				this.actionEyes = ActionsHandler.this.testUtils.
						getApplitoolsSeleniumTestRunner().generateSeleniumEyesInstance();
			}
		}
		
		/**
		 * A separate test needs its own testname attribute and throws
		 * MissingFormatArgumentException without one. Otherwise the runner's test name is used.
		 */
		@Override
		protected String getTestName() {
			if (getIsSeparateTest(this.node)) {
				String subTestName = XMLHandler.getAttributeValue(this.node, "testname", ActionsHandler.this.localVariables);
				if (subTestName != null) {
					return subTestName;
				}
				throw new MissingFormatArgumentException("A seperate test requires a \"testName\" attribute");
			} else {
				return super.getTestName();
			}
		}
	}

	/**
	 * The destination comes from the node's resolved text content, or is given directly by the
	 * string constructor.
	 */
	public class ActionNavigate extends ActionPerformer {
		private String destination;

		public ActionNavigate(Node node) throws URISyntaxException {
			super(node);
			this.destination = XMLHandler.getTextContent(this.node, ActionsHandler.this.localVariables);
		}

		public ActionNavigate(String destination) throws URISyntaxException {
			super();
			this.destination = destination;
		}
		
		@Override
		public void perform() throws Exception {
			super.perform();
			// "back", "forward" and "refresh", compared without case, are browser history
			// commands. Any other text is loaded as a URL with get.
			if (destination.toLowerCase().equals("back")) {
				this.actionDriver.navigate().back();
				return;
			}
			
			if (destination.toLowerCase().equals("forward")) {
				this.actionDriver.navigate().forward();
				return;
			}
			
			if (destination.toLowerCase().equals("refresh")) {
				this.actionDriver.navigate().refresh();
				return;
			}
			
			this.actionDriver.get(this.destination);
		}

		@Override
		public String getNarrationText() {
			return "Navigating to " + this.destination;
		}
	}

	/**
	 * Types the node's resolved text into one element.
	 */
	public class ActionSendKeys extends ActionPerformer {
		private WebElement element;
		private String value;

		/**
		 * The element is looked up here, at construction, so the page state before perform decides
		 * which element is used.
		 */
		public ActionSendKeys(Node node) throws Exception {
			super(node);
			this.element = getElement(this.node);
			this.value = XMLHandler.getTextContent(this.node, ActionsHandler.this.localVariables);
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			
			// clearBefore must be exactly "true" (case-sensitive). clickReturn below is compared
			// without case.
			String clearBefore = XMLHandler.getAttributeValue(this.node, "clearBefore", ActionsHandler.this.localVariables);
			if ((clearBefore != null) && (clearBefore.equals("true"))) {
				this.element.clear();
			}
			this.element.sendKeys(this.value);
			
			String clickReturn = 
					XMLHandler.getAttributeValue(this.node, "clickReturn", ActionsHandler.this.localVariables);
			// Sends a RETURN key after the text, which typically submits a form field.
			if ((clickReturn != null) && (clickReturn.toLowerCase().equals("true"))) {
				this.element.sendKeys(Keys.RETURN);
			}

		}

		@Override
		public String getNarrationText() {
			return "Sending keys \"" + this.value + "\" to element: " + this.getElementName(this.element);
		}
	}

	/**
	 * Hovers the pointer over the element found at construction, using a Selenium Actions chain.
	 */
	public class ActionMouseOver extends ActionPerformer {
		private WebElement element;
		
		public ActionMouseOver(Node node) throws Exception {
			super(node);
			this.element = getElement(this.node);
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			Actions builder = new Actions(this.actionDriver);
			builder.moveToElement(this.element).perform();
		}

		@Override
		public String getNarrationText() {
			return "MouseOver element: " + this.getElementName(this.element);
		}
	}

	/**
	 * Adds a name/value cookie through the driver's manage() API, for the page currently loaded.
	 */
	public class ActionAddCookie extends ActionPerformer {
		private String cookieName;
		private String cookieValue;
		
		public ActionAddCookie(Node node) throws Exception {
			super(node);
			this.cookieName = XMLHandler.getAttributeValue(this.node, "cookieName", ActionsHandler.this.localVariables);
			this.cookieValue = XMLHandler.getAttributeValue(this.node, "cookieValue", ActionsHandler.this.localVariables);
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			Cookie cookie = new Cookie(cookieName, cookieValue);
			this.actionDriver.manage().addCookie(cookie);
		}

		@Override
		public String getNarrationText() {
			return "Adding Cookie with name:" + cookieName;
		}
	}

	/**
	 * Runs a local OS process. The optional executor is prepended with a space, so
	 * executor="python" and command="run.py" give "python run.py".
	 */
	public class ActionExecuteCommand extends ActionPerformer {
		private String command;
		private String executor;

		public ActionExecuteCommand(Node node) throws Exception {
			super(node);
			this.command = XMLHandler.getAttributeValue(this.node, "command", ActionsHandler.this.localVariables);
			this.executor = XMLHandler.getAttributeValue(this.node, "executor", ActionsHandler.this.localVariables);
			// An empty executor is ignored, leaving the command unchanged.
			if (executor != null && !executor.isEmpty())
				this.command = executor + " " + this.command;
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			if (command == null || command.isEmpty())
				return;

			runCommand(command);
		}

		/**
		 * Runtime.exec with a single string splits it on whitespace. Each argument therefore
		 * cannot itself contain spaces.
		 */
		public void runCommand(String command) throws IOException {

			try {
				// Output is only read until end of stream and is not waited on afterwards. An
				// IOException is printed and rethrown.
				Process process = Runtime.getRuntime().exec(command);
				// Only standard output is echoed; the error stream is not read here.
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line;
				while ((line = reader.readLine()) != null) {
					System.out.println(line);
				}
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}

		}

		@Override
		public String getNarrationText() {
			return "Executing Command:" + command;
		}
	}

	/**
	 * Clicks the element found when the action was constructed.
	 */
	public class ActionClick extends ActionPerformer {
		private WebElement element;

		public ActionClick(Node node) throws Exception {
			super(node);
			this.element = getElement(this.node);
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			this.element.click();
		}

		@Override
		public String getNarrationText() {
			return "Clicking element " + this.getElementName(this.element);
		}
	}

	/**
	 * Drags one element onto another. Each element comes from a "source" or "target" child node
	 * that has its own by/selector attributes.
	 */
	public class ActionDragAndDrop extends ActionPerformer {
		private WebElement source;
		private WebElement target;

		public ActionDragAndDrop(Node node) throws Exception {
			super(node);
			this.source = null;
			this.target = null;
			
			// A later child with the same name overwrites an earlier one's element.
			NodeList children = this.node.getChildNodes();
			for (int temp = 0; temp < children.getLength(); temp++) {
				Node elementNode = children.item(temp);
				String nodeName = elementNode.getNodeName();
				
				switch(nodeName.toLowerCase()) {
				case "source":
					this.source = getElement(elementNode);
					break;
				case "target":
					this.target = getElement(elementNode);
					break;
				default:
					break;
				}				
			}
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			// If either side is missing or unresolved, nothing happens, but narration is still
			// printed.
			if ((this.source != null) && (this.target != null)) {
				new Actions(this.actionDriver).dragAndDrop(this.source, this.target).perform();
			}
		}

		@Override
		public String getNarrationText() {
			return "Draging element " + this.getElementName(this.source) + " to element " + this.getElementName(this.target);
		}
	}

	/**
	 * Records an assertion result with the AssertionsHandler singleton instead of throwing. The
	 * outcome is collected there.
	 */
	public class ActionAssertion extends ActionPerformer {
		private ASTRAssertion assertion;
		
		public ActionAssertion(Node node) throws Exception {
			super(node);
			// Boolean.valueOf is true only for "true" in any case. A missing value or any other
			// text gives false.
			Boolean assertionValue = Boolean.valueOf(
					XMLHandler.getAttributeValue(this.node, "value", ActionsHandler.this.localVariables));
			String messageIfTrue = XMLHandler.getAttributeValue(this.node, "messageOnTrue", ActionsHandler.this.localVariables);
			String messageIfFalse = XMLHandler.getAttributeValue(this.node, "messageOnFalse", ActionsHandler.this.localVariables);
			this.assertion = new ASTRAssertion(assertionValue, messageIfTrue, messageIfFalse);
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			AssertionsHandler.getInstance().addAssertion(assertion);
		}

		@Override
		public String getNarrationText() {
			return "Assertion Result - " + assertion.getMessage();
		}
	}

	/**
	 * Runs a full-window check under the step name taken from the node's text. The string
	 * constructor serves crawl and goManual.
	 */
	public class ActionCheckWindow extends EyesActionPerformer {
		private String stepName;

		public ActionCheckWindow(Node node) throws URISyntaxException {
			super(node);
			this.stepName = XMLHandler.getTextContent(this.node, ActionsHandler.this.localVariables);
		}

		/**
		 * Built without a node, so the active Eyes of the handler it belongs to are always used.
		 */
		public ActionCheckWindow(String stepName) throws Exception {
			super();
			this.stepName = stepName;
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			// Eyes are opened lazily with the runner's app name and getTestName, so the first
			// check of a test opens it and later ones reuse it.
			if (!this.actionEyes.getIsOpen()) {
				this.actionEyes.open(
						this.actionDriver, 
						ActionsHandler.this.testUtils.getApplitoolsSeleniumTestRunner().getAppName(),
						getTestName());
			}
			this.actionEyes.checkWindow(this.stepName);
		}

		@Override
		public String getNarrationText() {
			return "Performing a window check: " + this.stepName;
		}
	}

	/**
	 * Builds a fluent check from the node's attributes and its "add" children, then runs it under
	 * stepname. target must be window, frame or region (without case), because the settings built
	 * here are used right away.
	 */
	public class ActionCheck extends EyesActionPerformer {
		private String target;
		private String stepName;

		public ActionCheck(Node node) throws URISyntaxException {
			super(node);
			this.stepName = XMLHandler.getAttributeValue(this.node, "stepname", ActionsHandler.this.localVariables);
			this.target = XMLHandler.getAttributeValue(this.node, "target", ActionsHandler.this.localVariables);
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			if (!this.actionEyes.getIsOpen()) {
				this.actionEyes.open(
						this.actionDriver, 
						ActionsHandler.this.testUtils.getApplitoolsSeleniumTestRunner().getAppName(),
						getTestName());
			}
			SeleniumCheckSettings checkSettings = null;
			// frame and region locate their element through the node's own by/selector attributes.
			switch(this.target.toLowerCase()) {
			case "window":
				checkSettings = Target.window();
				break;
			case "frame":
				checkSettings = Target.frame(getElement(this.node));
				break;
			case "region":
				checkSettings = Target.region(getElement(this.node));
				break;
			default:
				break;
			}

			// These two flags are true only for "true" in any case. A missing attribute turns the
			// option off explicitly.
			boolean ignoreDisplacementDiffsConfig = false;
			String ignoreDisplacementDiffs = 
					XMLHandler.getAttributeValue(this.node, "ignoreDisplacementDiffs", ActionsHandler.this.localVariables);
			if ((ignoreDisplacementDiffs != null) && (ignoreDisplacementDiffs.toLowerCase().equals("true"))) {
				ignoreDisplacementDiffsConfig = true;
			}
			
			String fully = XMLHandler.getAttributeValue(this.node, "fullpage", ActionsHandler.this.localVariables);

			boolean fullyConfig = false;
			if ((fully != null) && (fully.toLowerCase().equals("true"))) {
				fullyConfig = true;
			}
			checkSettings = checkSettings.ignoreDisplacements(ignoreDisplacementDiffsConfig)
					.fully(fullyConfig);
			
			// Content is stitched only when the named mode maps to CSS stitching in
			// EyesConfigurator. Any other mode turns it off.
			String stitchMode = XMLHandler.getAttributeValue(this.node, "stitchmode", ActionsHandler.this.localVariables);
			if (stitchMode != null) {
				checkSettings.setStitchContent((EyesConfigurator.getStitchMode(stitchMode).equals(StitchMode.CSS)));
			}
			
			// Unknown level names are ignored, and the settings keep their current level.
			String matchLevel = XMLHandler.getAttributeValue(this.node, "matchlevel", ActionsHandler.this.localVariables);
			if (matchLevel != null) {
				MatchLevel matchLevelEnum = null;
				switch(matchLevel.toLowerCase()) {
				case "exact":
					matchLevelEnum = MatchLevel.EXACT;
					break;
				case "strict":
					matchLevelEnum = MatchLevel.STRICT;
					break;
				case "layout":
					matchLevelEnum = MatchLevel.LAYOUT;
					break;
				case "content":
					matchLevelEnum = MatchLevel.CONTENT;
					break;
				default:
					break;
				}
				
				if (matchLevelEnum != null) {
					checkSettings = checkSettings.matchLevel(matchLevelEnum);
				}
			}
			
			// Each "add" child adds one option, read in document order. Its type chooses the
			// option, and for region types it locates elements with its own by/selector
			// attributes.
			NodeList childNodes = this.node.getChildNodes();
			boolean useAllLayoutBreakpoints = false;
			TreeSet<Integer> layoutBreakpoints = new TreeSet<Integer>();
			LinkedList<VisualGridOption> ufgOptions = new LinkedList<VisualGridOption>();
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node childNode = childNodes.item(i);
				if (childNode.getNodeName().toLowerCase().equals("add")) {
					String type = XMLHandler.getAttributeValue(childNode, "type", ActionsHandler.this.localVariables);
					switch(type.toLowerCase()) {
					case "ignoreregion":
						WebElement elementToIgnore = getElement(childNode);
						checkSettings = checkSettings.ignore(elementToIgnore);
						
						break;
					case "ignoreregions":
						WebElement[] elementsToIgnore = getElements(childNode).toArray(new WebElement[0]);
						checkSettings = checkSettings.ignore(elementsToIgnore);
						break;
					case "layoutregion":
						WebElement elementToLayout = getElement(childNode);
						checkSettings = checkSettings.layout(elementToLayout);
						break;
					case "layoutregions":
						WebElement[] elementsToLayout = getElements(childNode).toArray(new WebElement[0]);
						checkSettings = checkSettings.layout(elementsToLayout);
						break;
					// "all" turns on every layout breakpoint. Numbers are collected in a TreeSet,
					// which sorts and removes duplicates, so 1024, 500, 500 become [500, 1024].
					case "gridlayoutbreakpoints":
					String vpWidthValue = XMLHandler.getAttributeValue(childNode, "viewportWidthValue", ActionsHandler.this.localVariables);
						if (vpWidthValue != null) {
							if (vpWidthValue.toLowerCase().equals("all")) {
								useAllLayoutBreakpoints = true;
								break;
							}
							int layoutWidthBrakepoint = Integer.parseInt(vpWidthValue);
							layoutBreakpoints.add(layoutWidthBrakepoint);
						}
						break;
					// Both key and value are required, or MissingFormatArgumentException is
					// thrown.
					case "visualgridoption":
						String ufgOptionKey = XMLHandler.getAttributeValue(childNode, "key", ActionsHandler.this.localVariables);
						String ufgOptionValue = XMLHandler.getAttributeValue(childNode, "value", ActionsHandler.this.localVariables);
						if ((ufgOptionKey != null) && (ufgOptionValue != null)) {
							ufgOptions.add(new VisualGridOption(ufgOptionKey, ufgOptionValue));
						} else {
							throw new MissingFormatArgumentException(
									"Visual Grid Option must include both a key and a value attributes.");
						}
					default:
						break;
					}
				}
				
				// This runs after every child node, so the breakpoints are set again with the set
				// collected so far. After the loop the settings carry the full set.
				if (useAllLayoutBreakpoints) {
					checkSettings = checkSettings.layoutBreakpoints(true);
				} else if (!layoutBreakpoints.isEmpty()) {
					checkSettings = checkSettings.layoutBreakpoints(layoutBreakpoints.toArray(new Integer[layoutBreakpoints.size()]));
				}
			}
			
			// enablePatterns also switches on useDom, so either attribute alone sets useDom.
			String useDom = XMLHandler.getAttributeValue(this.node, "useDom", ActionsHandler.this.localVariables);
			String enablePatterns = XMLHandler.getAttributeValue(this.node, "enablePatterns", ActionsHandler.this.localVariables);
			ICheckSettings icheckSettings = checkSettings;
			if ((useDom != null) && (useDom.toLowerCase().equals("true"))) {
				icheckSettings = icheckSettings.useDom(true);
			}
			// The result is reassigned at every step because each fluent call returns the settings
			// to use next.
			if ((enablePatterns != null) && (enablePatterns.toLowerCase().equals("true"))) {
				icheckSettings = icheckSettings.useDom(true).enablePatterns();
			}
			String beforeRenderScreenshotHook = 
					XMLHandler.getAttributeValue(this.node, "beforeRenderScreenshotHook", ActionsHandler.this.localVariables);
			if (beforeRenderScreenshotHook != null) {
				icheckSettings = icheckSettings.beforeRenderScreenshotHook(beforeRenderScreenshotHook);
			}
			
			if (!ufgOptions.isEmpty()) {
				icheckSettings = icheckSettings.visualGridOptions(ufgOptions.toArray(new VisualGridOption[ufgOptions.size()]));
			}
			// With layout breakpoints the step name is not passed and only the settings are used.
			// Otherwise the check is named with stepname.
			if ((useAllLayoutBreakpoints) || ((layoutBreakpoints != null) && (!layoutBreakpoints.isEmpty()))) {
				this.actionEyes.check(icheckSettings);
			} else {
				this.actionEyes.check(this.stepName, icheckSettings);
			}
		}

		@Override
		public String getNarrationText() {
			return "Performing a " + this.target.toLowerCase() + " check: " + this.stepName;
		}
	}

	/**
	 * Checks a single image with a separate images Eyes instance. The instance is opened under
	 * testname with the runner's viewport size, used for one checkImage, and closed right away.
	 * The image is read from the path attribute or cut from a screenshot of the element.
	 */
	public class ActionCheckImage extends ActionPerformer {
		private String stepName;
		private String subTestName;

		public ActionCheckImage(Node node) throws URISyntaxException {
			super(node);
			this.stepName = XMLHandler.getTextContent(this.node, ActionsHandler.this.localVariables);
			this.subTestName = XMLHandler.getAttributeValue(this.node, "testname", ActionsHandler.this.localVariables);
		}

		public ActionCheckImage(String stepName) throws URISyntaxException {
			super();
			this.stepName = stepName;
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			// Only the attribute's presence is tested, so createSeparateTest="false" also passes.
			String isSeparateTest = 
					XMLHandler.getAttributeValue(this.node, "createSeparateTest", ActionsHandler.this.localVariables);
			if (isSeparateTest == null) {
				throw new UnsupportedOperationException("An image check within the global test is currently not supported. "
						+ "Please add attribute 'createSeparateTest=\"true\"'");
			}
			
			if (this.subTestName == null) {
				throw new UnsupportedOperationException("An image check requires a 'testname' attribute.");
			}
			
			com.applitools.eyes.images.Eyes eyes = 
					ActionsHandler.this.testUtils.getApplitoolsSeleniumTestRunner().generateImagesEyesInstance();
			BufferedImage img = null;
			
			String path = XMLHandler.getAttributeValue(this.node, "path", ActionsHandler.this.localVariables);
			// Without a path, the node's by/selector attributes locate the element to capture.
			if (path != null) {
				img = ImageIO.read(new File(path));
			} else {
				img = getElementScreenshot(getBySelector(this.node));			
			}
			
			RectangleSize viewportSize = 
					ActionsHandler.this.testUtils.getApplitoolsSeleniumTestRunner().getViewportSize();
			
			if (!eyes.getIsOpen()) {
				eyes.open(
						ActionsHandler.this.testUtils.getApplitoolsSeleniumTestRunner().getAppName(), 
						this.subTestName, viewportSize);
			}
			
			String shouldScaleToVPWidth = 
					XMLHandler.getAttributeValue(this.node, "scaleToViewportWidth", ActionsHandler.this.localVariables);
			// Scales only when the attribute is "true" in any case and the runner reports a
			// viewport size.
			if ((Boolean.valueOf(shouldScaleToVPWidth)) && (viewportSize != null)) {
				int width = viewportSize.getWidth();
				img = scale(img, width);
			}
			
			eyes.checkImage(img);
			
			// Closed through the runner right after the single image, so each image action is its
			// own test.
			ActionsHandler.this.testUtils.getApplitoolsSeleniumTestRunner().closeEyes(eyes);
		}
		
		/**
		 * Scrolls the element to the top of the viewport, reads the scroll offset, takes a full
		 * screenshot, and crops the element out of it.
		 */
		private BufferedImage getElementScreenshot(By by) throws IOException, InterruptedException {
			WebElement element = this.actionDriver.findElement(by);
			((JavascriptExecutor) this.actionDriver).executeScript(
	                "arguments[0].scrollIntoView(true);", element);
		    Thread.sleep(500);
		    Long scrollPos = (Long) ((JavascriptExecutor) this.actionDriver).executeScript("return window.scrollY");
		    Thread.sleep(10000);
		    File screenshot = ((TakesScreenshot)this.actionDriver).getScreenshotAs(OutputType.FILE);
		    BufferedImage fullImg = ImageIO.read(screenshot);
		   
		    Point point = element.getLocation();
		    int eleWidth = element.getSize().getWidth();
		    int eleHeight = element.getSize().getHeight();
		    System.out.println("pointy: " + point.getY());  
		    // The element's rectangle, Y shifted by the scroll position, all scaled by the screenshot's
		    // ratio to the viewport. For example, an element at (100, 900) of size 50x20 with scrollY
		    // 800 and ratio 2 is cut at (200, 200) with size 100x40.
		    double ratio = fullImg.getWidth() / (double) (Long) ((JavascriptExecutor) this.actionDriver).executeScript("return window.innerWidth");
		    BufferedImage eleScreenshot= fullImg.getSubimage((int)(point.getX()*ratio), 
		    		(int)((point.getY()-scrollPos)*ratio), (int)(eleWidth*ratio), (int)(eleHeight*ratio));
		    return eleScreenshot;

		} 

		@Override
		public String getNarrationText() {
			return "Performing an image check: " + this.stepName;
		}
		
		/**
		 * Keeps the aspect ratio, and the height is truncated to an int. For example, 2000x1000
		 * scaled to width 1000 becomes 1000x500.
		 */
		private BufferedImage scale(BufferedImage img, int width) {
			int originalWidth = img.getWidth();
			int originalHeight = img.getHeight();
			double destinationHeight = ((double)width / originalWidth) * originalHeight;
			
			return toBufferedImage(img.getScaledInstance(width, (int)destinationHeight, Image.SCALE_SMOOTH));
		}
		
		/**
		 * getScaledInstance returns a plain Image, so it is drawn into a new ARGB BufferedImage.
		 * An image that is already a BufferedImage is returned unchanged.
		 */
		private BufferedImage toBufferedImage(Image img) {
		    if (img instanceof BufferedImage) {
		        return (BufferedImage) img;
		    }

		    // Create a buffered image with transparency
		    BufferedImage bimage = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);

		    // Draw the image on to the buffered image
		    Graphics2D bGr = bimage.createGraphics();
		    bGr.drawImage(img, 0, 0, null);
		    bGr.dispose();

		    // Return the buffered image
		    return bimage;
		}
	}

	/**
	 * Checks a region under the step name taken from the node's text. by="region" takes a
	 * rectangle from coordinates; any other by value locates an element.
	 */
	public class ActionCheckRegion extends EyesActionPerformer {
		private String stepName;

		public ActionCheckRegion(Node node) throws URISyntaxException {
			super(node);
			this.stepName = XMLHandler.getTextContent(this.node, ActionsHandler.this.localVariables);
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			if (!this.actionEyes.getIsOpen()) {
				this.actionEyes.open(
						this.actionDriver, 
						ActionsHandler.this.testUtils.getApplitoolsSeleniumTestRunner().getAppName(),
						getTestName());
			}
			
			String by = XMLHandler.getAttributeValue(this.node, "by", ActionsHandler.this.localVariables);
			// by is required here, since it is lower-cased. The four coordinates must be integer
			// strings. For example, left 10, top 20, width 300 and height 100 check that
			// rectangle.
			if (by.toLowerCase().equals("region")) {
				int left = Integer.valueOf(XMLHandler.getAttributeValue(this.node, "left", ActionsHandler.this.localVariables));
				int top = Integer.valueOf(XMLHandler.getAttributeValue(this.node, "top", ActionsHandler.this.localVariables));
				int width = Integer.valueOf(XMLHandler.getAttributeValue(this.node, "width", ActionsHandler.this.localVariables));
				int height = Integer.valueOf(XMLHandler.getAttributeValue(this.node, "height", ActionsHandler.this.localVariables));
				this.actionEyes.checkRegion(new Region(left, top, width, height), 
						ActionsHandler.DEFAULT_WAIT_TIME_OUT, this.stepName);
			} else {
				WebElement element = getElement(this.node);
				// Stitching defaults to on, giving a full-region fluent check.
				// stitchContent="false" uses the plain element checkRegion.
				boolean shouldStitchContent = true;
				String stitchContent = XMLHandler.getAttributeValue(this.node, "stitchContent", ActionsHandler.this.localVariables);
				if (stitchContent != null) {
					shouldStitchContent = Boolean.valueOf(stitchContent);
				}
				if (!shouldStitchContent) {
					this.actionEyes.checkRegion(element, this.stepName);
				} else {
					this.actionEyes.check(this.stepName, Target.region(element).fully());
				}
			}
		}

		@Override
		public String getNarrationText() {
			return "Performing a region check: " + this.stepName;
		}
	}

	/**
	 * Runs the node's resolved text as JavaScript in the page.
	 */
	public class ActionExecuteJavaScript extends ActionPerformer {
		private String command;
		
		public ActionExecuteJavaScript(Node node) throws URISyntaxException {
			super(node);
			this.command = XMLHandler.getTextContent(this.node, ActionsHandler.this.localVariables);
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			// The handler's default element is passed as arguments[0], so scripts inside
			// iterateelements can use the current element.
			Object returnedValue = ((JavascriptExecutor) this.actionDriver).executeScript(
					this.command, ActionsHandler.this.defaultElement);
			
			String outputVariable = XMLHandler.getAttributeValue(
					this.node, "OutputVariable", ActionsHandler.this.localVariables);
			
			// Stores the result's toString under OutputVariable, so the script must return a
			// value. A returned WebElement is also stored in the element map for later
			// elementvariable lookups.
			if (outputVariable != null) {
				String returnedString = returnedValue.toString();
				ActionsHandler.this.localVariables.put(outputVariable, returnedString);
				if (returnedValue instanceof WebElement) {
					ActionsHandler.this.localElementVariables.put(outputVariable, (WebElement) returnedValue);
				}
			}
		}

		@Override
		public String getNarrationText() {
			return "Executing JavaScript command: " + this.command;
		}
	}

	/**
	 * Visits a list of URLs from a sitemap file or from links inside page elements. It can filter
	 * them by index, by domain or by the runner's smart-split list, and for each one runs either
	 * the foreach children or a navigate plus window check on a child handler.
	 */
	public class ActionCrawl extends ActionPerformer {
		private String from;
		/**
		 * Recursive flag: true when the crawl or all its nested checks create separate tests.
		 * Smart split requires it.
		 */
		private boolean isSeparateTest;
		/**
		 * Collected in the constructor, so links in elements are read from the page as it is when
		 * the action is built.
		 */
		private LinkedList<String> urls;
		/**
		 * First foreach child, or null to use the default navigate-and-check sequence.
		 */
		private Node forEachOverride = null;
		/**
		 * Flag on the crawl node itself. When set, each URL gets its own Eyes and test.
		 */
		private boolean isCrawlLevelSeperateTest;

		/**
		 * from must be read before getUrls, which switches on it.
		 */
		public ActionCrawl(Node node) throws Exception {
			super(node);
			from = XMLHandler.getAttributeValue(this.node, "from", ActionsHandler.this.localVariables);
			this.isSeparateTest = getIsSeparateTest(node, true);
			this.isCrawlLevelSeperateTest = getIsSeparateTest(node, false);
			urls = getUrls();
			forEachOverride = getForEachOverrideBlock(node);
		}

		/**
		 * Only the first foreach child is used.
		 */
		private Node getForEachOverrideBlock(Node node) {
			NodeList childNodes = node.getChildNodes();
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node childNode = childNodes.item(i);
				if (childNode.getNodeName().toLowerCase().equals("foreach")) {
					return childNode;
				}
			}
			return null;
		}

		@Override
		public void perform() throws JSONException, Exception {
			super.perform();
			String select = XMLHandler.getAttributeValue(this.node, "select", ActionsHandler.this.localVariables);
			crawlBySelectValue(select);
			if (ASTRConsts.NARRATE) {
				LinkedList<Integer> smartSplitIndexes = ActionsHandler.this.testUtils.getApplitoolsSeleniumTestRunner().getSmartSplitIndexes();
				String sitemapPath = ActionsHandler.this.localVariables.get("SmartSplitSitemapPath");
				String sitemapFileLocation = XMLHandler.getAttributeValue(this.node, "path", ActionsHandler.this.localVariables);
				if ((smartSplitIndexes == null) || (sitemapPath == null) || ((sitemapFileLocation != null) && (!sitemapPath.equals(sitemapFileLocation)))) {
					urls.size();
				} else {
					smartSplitIndexes.size();
				}
			}
		}

		/**
		 * from must be "sitemap.xml file" or "links in elements" (without case). Any other value
		 * leaves the list null. The sitemap location comes from the path attribute and otherwise
		 * from the node's text.
		 */
		private LinkedList<String> getUrls() throws Exception {
			LinkedList<String> urls = null;
			switch(from.toLowerCase()) {
			case "sitemap.xml file":
				String sitemapFileLocation = XMLHandler.getAttributeValue(this.node, "path", ActionsHandler.this.localVariables);
				if (sitemapFileLocation == null) {
					sitemapFileLocation = XMLHandler.getTextContent(this.node, ActionsHandler.this.localVariables);
				}
				urls = new SiteMapExtractor(sitemapFileLocation).getURLs();
				break;
			case "links in elements":
				urls = extractLinksFromSpecifiedElements(node);
				break;
			default:
				break;
			}
			
			return urls;
		}

		/**
		 * Each "element" child is located with its own by/selector attributes, and LinksContainer
		 * gathers the links inside it. Other children, such as foreach, are skipped.
		 */
		private LinkedList<String> extractLinksFromSpecifiedElements(Node actionNode) throws Exception {
			NodeList children = actionNode.getChildNodes();
			LinksContainer linksContainer = new LinksContainer();
			for (int temp = 0; temp < children.getLength(); temp++) {
				Node elementNode = children.item(temp);
				String nodeName = elementNode.getNodeName();
				
				switch(nodeName.toLowerCase()) {
				case "element":
					WebElement element = getElement(elementNode);
					linksContainer.addLinksIn(element);
					break;
				default:
					break;
				}				
			}
			
			return new LinkedList<String>(linksContainer.getLinksList());
		}

		/**
		 * With no select attribute, every URL is visited. "indexes:1,3-5" picks 1-based positions,
		 * and "domains:a.com, b.com" picks URLs containing any listed text. Prefixes are
		 * case-sensitive, and any other value visits nothing.
		 */
		private void crawlBySelectValue(String select) throws JSONException, Exception {
			if (select == null) {
				crawlAllUrls(urls);
			} else {
				if (select.startsWith("indexes:")) {
					crawlSelectedIndexes(extractIndexes(select.substring("indexes:".length())));
				}
				if (select.startsWith("domains:")) {
					crawlSelectedDomains(extractDomains(select.substring("domains:".length())));
				}
			}
		}

		/**
		 * Returns true unless smart split applies. It applies to sitemap crawls when the runner
		 * has indexes and a SmartSplitSitemapPath variable that equals this crawl's path (or the
		 * crawl has no path). Then only URLs whose 1-based position is listed pass; for example,
		 * with [2, 5] the loop index 1 passes.
		 */
		private boolean isAccordingToSmartSplitLogic(int i) throws UnexpectedException {
			// smart split indexes are 1-based
			i++;
			// Crawls of links in elements are never split.
			if (!isSitemapCrawl()) {
				return true;
			}
			
			LinkedList<Integer> smartSplitIndexes = ActionsHandler.this.testUtils.getApplitoolsSeleniumTestRunner().getSmartSplitIndexes();
			String sitemapPath = ActionsHandler.this.localVariables.get("SmartSplitSitemapPath");
			
			if ((smartSplitIndexes == null) || (sitemapPath == null)) {
				return true;
			}
			
			String sitemapFileLocation = XMLHandler.getAttributeValue(this.node, "path", ActionsHandler.this.localVariables);
			if ((sitemapFileLocation != null) && (!sitemapPath.equals(sitemapFileLocation))) {
				return true;
			}
			
			// Splitting without separate tests throws UnexpectedException, because URLs from
			// different groups would otherwise go into the same test.
			if (!isSeparateTest) {
				throw new UnexpectedException("Smart split requires the flag 'createSeparateTests' "
						+ "to be set to true either for all Applitools checks separately, or for the entire iterative operation");
			}
			
			return smartSplitIndexes.contains(i);
		}

		private boolean isSitemapCrawl() {
			return (from.toLowerCase().equals("sitemap.xml file"));
		}

		/**
		 * Turns "1, 3-5" into {1, 3, 4, 5}. Each comma token is either a number or a range
		 * expanded by getRangeNumbersList. A string that fails isIndexesStringValid throws
		 * IllegalArgumentException.
		 */
		private Set<Integer> extractIndexes(String indexesString) {
			Set<Integer> indexesSet = new HashSet<Integer>();
			if (ActionsHandler.this.isIndexesStringValid(indexesString)) {
				indexesString = indexesString.replaceAll(" ", "");
				String[] tempIndexesArray = indexesString.split(",");
				for (int i = 0; i < tempIndexesArray.length; i++) {
					if (StringUtils.isNumeric(tempIndexesArray[i])) {
						indexesSet.add(Integer.parseInt(tempIndexesArray[i]));
					} else {
						indexesSet.addAll(ActionsHandler.this.getRangeNumbersList(tempIndexesArray[i]));
					}
				}
				return indexesSet;
			}
			throw new IllegalArgumentException("Wrong indexes syntax detected.");
		}

		/**
		 * Removes every space, then splits on commas.
		 */
		private String[] extractDomains(String domainsString) {
			domainsString = domainsString.replaceAll(" ", "");
			return domainsString.split(",");
		}

		private void crawlAllUrls(LinkedList<String> urls) throws JSONException, Exception {
			for (int i = 0; i < urls.size(); i++) {
				if (isAccordingToSmartSplitLogic(i)) {
					performInnerCrawlSequence(urls.get(i), i);
				}
			}
		}

		/**
		 * The loop index is 0-based and the selected indexes are 1-based, hence i + 1.
		 */
		private void crawlSelectedIndexes(Set<Integer> selectedIndexes) throws JSONException, Exception {
			for (int i = 0; i < urls.size(); i++) {
				if (isAccordingToSmartSplitLogic(i)) {
					if (selectedIndexes.contains(i + 1)) {
						performInnerCrawlSequence(urls.get(i), i);
					}
				}
			}
		}

		/**
		 * Domains are plain substring tests on the whole URL. The break makes each URL run at most
		 * once, even if several domains match.
		 */
		private void crawlSelectedDomains(String[] domains) throws JSONException, Exception {
			for (int i = 0; i < urls.size(); i++) {
				if (isAccordingToSmartSplitLogic(i)) {
					boolean isFromDomain = false;
					for (int j = 0; j < domains.length; j++) {
						if (urls.get(i).contains(domains[j])) {
							performInnerCrawlSequence(urls.get(i), i);
							isFromDomain = true;
							break;
						}
					}
					if ((!isFromDomain) && (ASTRConsts.NARRATE)) {
						System.out.println("URL " + urls.get(i) + " was skipped");
					}
				}
			}
		}

		/**
		 * Runs one URL on a new child handler that shares the driver, runner and labels. It
		 * receives the parent's variables plus "url", so foreach children can use the current URL.
		 */
		private void performInnerCrawlSequence(String url, int index) throws JSONException, Exception {
			Eyes crawlingEyes = ActionsHandler.this.testUtils.getActiveEyes();
			// A crawl-level separate test opens its own Eyes for each URL and names the test after
			// it. Only those eyes are closed below; the shared active Eyes stay open.
			if (this.isCrawlLevelSeperateTest) {
				crawlingEyes = ActionsHandler.this.testUtils
						.getApplitoolsSeleniumTestRunner().generateSeleniumEyesInstance();
				String appName = ActionsHandler.this.testUtils.getApplitoolsSeleniumTestRunner().getAppName();
				String testName = this.getTestName() + " (" + url + ")";
				if (!crawlingEyes.getIsOpen()) {
					crawlingEyes.open(this.actionDriver, appName, testName);
				}
				
			}
			// The child's active Eyes are crawlingEyes, so checks run inside it go to the per-URL
			// test when one was opened.
			TestUtils tmpTestUtils = new TestUtils(
					crawlingEyes, this.actionDriver, ActionsHandler.this.testUtils.getApplitoolsSeleniumTestRunner());
			ActionsHandler tmpActionHandler = new ActionsHandler(tmpTestUtils, ActionsHandler.this.labels);
			tmpActionHandler.importLocalVariables(ActionsHandler.this.localVariables);
			tmpActionHandler.addToLocalVariables("url", url);
			// foreach children go through handle, so blocks, if nodes and actions all work.
			// Without a foreach, each URL is navigated and checked under its own URL as step name.
			if (this.forEachOverride != null) {
				NodeList childNodes = this.forEachOverride.getChildNodes();
				for (int i = 0; i < childNodes.getLength(); i++) {
					tmpActionHandler.handle(childNodes.item(i));
				}
			} else {
				tmpActionHandler.new ActionNavigate(url).perform();
				tmpActionHandler.new ActionCheckWindow(url).perform();
			}
			// Only the per-URL Eyes are closed here; the shared active Eyes stay open.
			if (this.isCrawlLevelSeperateTest) {
				ActionsHandler.this.testUtils.getApplitoolsSeleniumTestRunner().closeEyes(crawlingEyes);
			}
			if (isSitemapCrawl()) {
				LinkedList<Integer> indexes = ActionsHandler.this.testUtils.getApplitoolsSeleniumTestRunner().getSmartSplitIndexes();
				if (indexes != null) {
					// Integer.valueOf makes this call remove(Object) rather than remove(int
					// index). This removes the finished 1-based position from the runner's shared
					// smart-split list; for example, loop index 0 removes the value 1.
					indexes.remove(Integer.valueOf(index + 1));
				}
			}
		}

		@Override
		public String getNarrationText() {
			return "Crawling " + this.from;
		}
	}

	/**
	 * Pauses the thread for a number of milliseconds taken from the node's text.
	 */
	public class ActionSleep extends ActionPerformer {
		private int sleepDuration;

		public ActionSleep(Node node) throws Exception {
			super(node);
			this.sleepDuration = getSleepTime();
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			Thread.sleep(this.sleepDuration);
		}
		
		private int getSleepTime() throws Exception {
			// Raw text content, not resolved against variables. It must be digits only, so
			// surrounding whitespace, a sign or a decimal point throws. For example, "1500" sleeps
			// 1.5 seconds.
			String sleepDurationString = this.node.getTextContent();
			if (StringUtils.isNumeric(sleepDurationString)) {
				return Integer.parseInt(sleepDurationString);
			}
			throw new Exception("Sleep duration must be a numeric value.");
		}
		
		@Override
		public String getNarrationText() {
			return "Currently asleep. Will wake up in " + this.sleepDuration + " milliseconds";
		}
	}

	/**
	 * Scrolls through the whole page step by step, pausing at each position, then returns to the
	 * top. It does nothing unless the Eyes stitch mode is CSS.
	 */
	public class ActionForcePageLoad extends ActionPerformer {
		/**
		 * Pause in milliseconds at each scroll position when suspension_time is missing or not
		 * numeric.
		 */
		private static final int DEFAULT_SUSPENSION_DURATION = 1000;

		public ActionForcePageLoad(Node node) throws URISyntaxException {
			super(node);
		}

		private void loadPage(int heightSize, int suspensionDuration) throws InterruptedException {
			RectangleSize viewport = Eyes.getViewportSize(this.actionDriver);
			// Steps by the viewport height minus 20 pixels. For example, a 3000-pixel page with an
			// 800-pixel viewport scrolls to 0, 780, 1560 and 2340.
			for (int j = 0; j < heightSize; j = j + viewport.getHeight() - 20) {
				((JavascriptExecutor) this.actionDriver).executeScript("window.scrollTo(0," + j + ")");
				Thread.sleep(suspensionDuration);
			}
			((JavascriptExecutor) this.actionDriver).executeScript("window.scrollTo(0,0)");
		}

		/**
		 * Takes the largest of the document element's and the body's client and scroll heights.
		 */
		private int getEntireHeight() throws Exception {
			int clientHeight = getDocumentArgumentValue("document.documentElement.clientHeight");
			int bodyClientHeight = getDocumentArgumentValue("document.body.clientHeight");
			int scrollHeight = getDocumentArgumentValue("document.documentElement.scrollHeight");
			int bodyScrollHeight = getDocumentArgumentValue("document.body.scrollHeight");
			
			int maxDocElementHeight = Math.max(clientHeight, scrollHeight);
			int maxBodyHeight = Math.max(bodyClientHeight, bodyScrollHeight);
			return Math.max(maxDocElementHeight, maxBodyHeight);
		}
		
		/**
		 * Evaluates "return " plus the expression and parses the result. Decimal or negative
		 * results fail isNumeric and throw.
		 */
		private int getDocumentArgumentValue(String documentArgumentValue) throws Exception {
			JavascriptExecutor javascriptExecutor = (JavascriptExecutor) this.actionDriver;
			String documentValue = javascriptExecutor.executeScript("return " + documentArgumentValue).toString();
			if (StringUtils.isNumeric(documentValue)) {
				return Integer.parseInt(documentValue);
			} else {
				throw new Exception("Value should be a numeric one.");
			}
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			// Returns right away for any stitch mode other than CSS.
			if (!actionEyes.getStitchMode().equals(StitchMode.CSS)) {
				return;
			}
			
			int suspensionDuration = DEFAULT_SUSPENSION_DURATION;
			String suspensionTime = XMLHandler.getAttributeValue(this.node, "suspension_time", ActionsHandler.this.localVariables);
			if ((suspensionTime != null) && (StringUtils.isNumeric(suspensionTime))) {
				suspensionDuration = Integer.parseInt(suspensionTime);
			}
				
			int entireHeight = getEntireHeight();
			loadPage(entireHeight, suspensionDuration);
		}

		@Override
		public String getNarrationText() {
			return "Forcing current page to load...";
		}
	}

	/**
	 * Pauses the automated run and reads commands from standard input, optionally recording the
	 * user's browser actions.
	 */
	public class ActionGoManual extends ActionPerformer {
		/**
		 * A new Scanner on System.in is created for each goManual action.
		 */
		private Scanner scanner = new Scanner(System.in);
		
		public ActionGoManual(Node node) throws URISyntaxException {
			super(node);
		}

		/**
		 * An empty line resumes the test. "-info" prints debug info. Any other line runs a window
		 * check named after it, using this handler's active Eyes.
		 */
		@Override
		public void perform() throws Exception {
			super.perform();
			
			String recordTo = XMLHandler.getAttributeValue(node, "recordTo", ActionsHandler.this.localVariables);
			ASTRActionsRecorder recorder = null;
			if (recordTo != null) {
				recorder = new ASTRActionsRecorder(this.actionDriver);
				recorder.start();
			}
			
			String message = "Enter a step name to take a screenshot, "
					+ "print \"-info\" for a debug menu or press the RETURN key to continue with your automated test.";
			System.out.println(message);
			String choice = scanner.nextLine();
			
			// The loop ends only on an empty line. Each pass reads exactly one new line.
			while (!choice.equals("")) {
				if (choice.toLowerCase().equals("-info")) {
					printAvailableInfo();
					System.out.println(message);
					choice = scanner.nextLine();
					continue;
				}
					
				new ActionCheckWindow(choice).perform();
				
				System.out.println(message);
				choice = scanner.nextLine();
			}
			
			// The recorder is stopped and joined before its code is read. Only recordTo="console"
			// (case-sensitive) prints it; any other value records but prints nothing.
			if (recorder != null) {
				recorder.stopRecording();
				recorder.join();
				String code = recorder.getASTRCode();
				switch(recordTo) {
				case "console":
					System.out.println(code);
				}
			}
		}

		/**
		 * For drivers that are not Appium drivers, the cast throws, the exception is swallowed,
		 * and the context section is skipped.
		 */
		private void printAvailableInfo() {
			boolean hasInfo = false;
			try {
				AppiumDriver appiumDriver = (AppiumDriver) this.actionDriver;
				System.out.println("Available Context Handles:");
				System.out.println(appiumDriver.getContextHandles());
				System.out.println("Current Context:");
				System.out.println(appiumDriver.getContext());	
				hasInfo = true;
			} catch (Exception e) {}
			
			if (ActionsHandler.this.localVariables.containsKey("SmartSplitGroup")) {
				System.out.println("Current Smart Split Group: " + ActionsHandler.this.localVariables.get("SmartSplitGroup"));
				hasInfo = true;
			}
			
			if (!hasInfo) {
				System.out.println("No info available.");
			}
		}

		@Override
		public String getNarrationText() {
			return "Switching to Manual Gear - it's on you now!";
		}
	}

	/**
	 * Checks a frame, found by its name attribute or, failing that, its id, under the step name
	 * taken from the node's text.
	 */
	public class ActionCheckFrame extends EyesActionPerformer {
		private String stepName;
		private String frameNameOrId;

		public ActionCheckFrame(Node node) throws URISyntaxException {
			super(node);
			
			this.stepName = XMLHandler.getTextContent(this.node, ActionsHandler.this.localVariables);
			// name takes precedence; id is read only when name is missing.
			this.frameNameOrId = XMLHandler.getAttributeValue(this.node, "name", ActionsHandler.this.localVariables);
			if (this.frameNameOrId == null) {
				this.frameNameOrId = XMLHandler.getAttributeValue(this.node, "id", ActionsHandler.this.localVariables);
			}
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			if (!this.actionEyes.getIsOpen()) {
				this.actionEyes.open(
						this.actionDriver, 
						ActionsHandler.this.testUtils.getApplitoolsSeleniumTestRunner().getAppName(), 
						getTestName());
			}
			this.actionEyes.checkFrame(this.frameNameOrId, this.stepName);
		}

		@Override
		public String getNarrationText() {
			return "Performing a frame check: " + this.stepName;
		}
	}

	/**
	 * Runs the foreach children once for each matching element. Each run happens on a fresh child
	 * handler whose default element is that element.
	 */
	public class ActionIterateElements extends ActionPerformer {
		/**
		 * Position in the current element list; it advances by the step size after each run.
		 */
		private int counter = 0;

		public ActionIterateElements(Node node) throws URISyntaxException {
			super(node);
		}

		/**
		 * Finds elements by the tag attribute or, without one, by by/selector, searching inside a
		 * withincontainer element when one is given. They are then filtered by the with/without
		 * rules.
		 */
		private List<WebElement> getElementsList(Node node) throws Exception {
			String tagName = XMLHandler.getAttributeValue(node, "tag", ActionsHandler.this.localVariables);
			SearchContext container = getContainerElement(node);
			
			List<WebElement> elements;
			// tag takes precedence over by/selector.
			if (tagName != null) {
				// With no "withincontainer" child, the whole page is searched.
				elements = container.findElements(By.tagName(tagName));
			} else {
				elements = container.findElements(getBySelector(node));
			}

			// With neither rule node, the unfiltered list is returned.
			Node withNode = XMLHandler.getChildNode(node, "with");
			Node withoutNode = XMLHandler.getChildNode(node, "without");
			if ((withNode == null) && (withoutNode == null)) {
				return elements;
			}
			
			Iterator<WebElement> iterator = elements.iterator();
			while (iterator.hasNext()) {
				WebElement element = iterator.next();
				// An element is kept only when it passes every "with" rule and, when a "without"
				// is given, fails at least one "without" rule.
				if (!getShouldElementBeRemoved(withNode, element)) {
					if ((withoutNode == null) || getShouldElementBeRemoved(withoutNode, element)) {
						continue;
					}
				}
				iterator.remove();
			}
			
			return elements;
		}

		/**
		 * Returns true when the element breaks any "attribute" rule under the node. A rule is
		 * broken when the named attribute is missing, differs from "is", or lacks the "contains"
		 * text. For example, the rule type="class" contains="item" against class "menu item" is
		 * kept. A null node gives false.
		 */
		private boolean getShouldElementBeRemoved(Node withNode, WebElement element) {
			if (withNode != null) {
				NodeList withChildren = withNode.getChildNodes();
				
				for (int i = 0; i < withChildren.getLength(); i++) {
					String nodeName = withChildren.item(i).getNodeName().toLowerCase();
					switch(nodeName) {
					case "attribute":
						String type = XMLHandler.getAttributeValue(withChildren.item(i), "type", ActionsHandler.this.localVariables);
						String is = XMLHandler.getAttributeValue(withChildren.item(i), "is", ActionsHandler.this.localVariables);
						String contains = XMLHandler.getAttributeValue(withChildren.item(i), "contains", ActionsHandler.this.localVariables);
					
						String elementAttributeValue = element.getAttribute(type);
						if ((elementAttributeValue != null) && (is != null) && (!elementAttributeValue.equals(is))) {
							return true;
						}
						if ((elementAttributeValue != null) && (contains != null) && (!elementAttributeValue.contains(contains))) {
							return true;
						}
						if (elementAttributeValue == null) {
							return true;
						}
					}
				}
			} else {
				return false;
			}
			return false;
		}

		/**
		 * A withincontainer child, located by its own by/selector attributes, limits the search;
		 * otherwise the whole page is searched.
		 */
		private SearchContext getContainerElement(Node node) throws Exception {
			Node containerNode = XMLHandler.getChildNode(node, "withincontainer");
			if (containerNode != null) {
				return getElement(containerNode);
			} else {
				return this.actionDriver;
			}
		}

		/**
		 * step controls how far the index advances; for example, step="2" visits elements 0, 2, 4
		 * and so on. A foreach child is required, since its children are read directly.
		 */
		@Override
		public void perform() throws Exception {
			super.perform();
			String stepSizeAsString = XMLHandler.getAttributeValue(node, "step", ActionsHandler.this.localVariables);
			int stepSize = 1;
			if (stepSizeAsString != null) {
				stepSize = Integer.parseInt(stepSizeAsString);
			}
			
			Node foreachNode = XMLHandler.getChildNode(node, "foreach");
			NodeList foreachChildrenNodes = foreachNode.getChildNodes();
			
			// A NoSuchElementException from any iteration ends the whole action quietly, after
			// optional narration.
			try {
				counter = 0;
				// the element list is fetched again after every iteration, since the actions may change the page
				for (List<WebElement> webElements = this.getElementsList(this.node); counter < webElements.size(); webElements = this.getElementsList(this.node)) {
					// The child handler has its own variables and skip state.
					// onError="skipIteration" therefore stops only this element's steps, and the
					// next element starts fresh.
					ActionsHandler tmpActionHandler = new ActionsHandler(
							ActionsHandler.this.testUtils, ActionsHandler.this.labels);
					tmpActionHandler.importLocalVariables(ActionsHandler.this.localVariables);
					tmpActionHandler.setDefaultElement(webElements.get(counter));
					for (int i = 0; i < foreachChildrenNodes.getLength(); i++) {
						tmpActionHandler.handle(foreachChildrenNodes.item(i));
					}

					counter += stepSize;
				}
			} catch (NoSuchElementException e) {
				if (ASTRConsts.NARRATE) {
					System.out.println("Action was aborted because element was not found.");
				}
				return;
			}
		}

		@Override
		public String getNarrationText() {
			return "Iterating over elements:";
		}
	}
		
	/**
	 * Switches the driver's target: default content, an iframe located by by/selector, a window by
	 * index, or an Appium mobile context. Each destination is compared without case.
	 */
	public class ActionSwitchContext extends ActionPerformer {
		private String destination;

		public ActionSwitchContext(Node node) throws URISyntaxException {
			super(node);
			
			this.destination = XMLHandler.getAttributeValue(this.node, "destination", ActionsHandler.this.localVariables);
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			// The tests are separate ifs, so at most the one matching destination acts. Any other
			// value does nothing.
			if (this.destination.toLowerCase().equals("default")) {
				this.actionDriver.switchTo().defaultContent();
			}
			
			if (this.destination.toLowerCase().equals("iframe")) {
				this.actionDriver.switchTo().frame(getElement(this.node));
			}
			
			if (this.destination.toLowerCase().equals("window")) {
				// index is a 0-based position in the list copied from the window handle set, in
				// that set's iteration order.
				ArrayList<String> tabs = new ArrayList<String>(this.actionDriver.getWindowHandles());
				int index = Integer.parseInt(XMLHandler.getAttributeValue(this.node, "index", ActionsHandler.this.localVariables));
				this.actionDriver.switchTo().window(tabs.get(index));
			}
			
			if (this.destination.toLowerCase().equals("mobilecontext")) {
				String errorMessage = "A problem occurred while switching to the specified mobile context. "
						+ "Please make sure it's available.\n";
				errorMessage += "Use the \"goManual\" action to stop here and check the \"-info\" flag.";
				try {
					String appiumContext = XMLHandler.getAttributeValue(this.node, "context", ActionsHandler.this.localVariables);		
					AppiumDriver appiumDriver = (AppiumDriver) this.actionDriver;
					Set contextHandles = appiumDriver.getContextHandles();
					// Switches to the first context whose name contains the requested text,
					// without case. When none matches, or anything throws, the message is printed
					// and the action returns without an error.
					for (Object context : contextHandles) {
						if (context.toString().toLowerCase().contains(appiumContext.toLowerCase())) {
							appiumDriver.context(context.toString());
							return;
						}
					}
					System.out.println(errorMessage);
				} catch (Exception e) {
					System.out.println(errorMessage);
					return;
				}
			}
		}

		@Override
		public String getNarrationText() {
			return "Switching context to: " + this.destination;
		}
	}

	/**
	 * Runs "baseline" and "current" children in document order. Each side navigates to its url and
	 * runs one visual check under the same testName, using a separate Eyes instance.
	 */
	public class ActionCompare extends ActionPerformer {
		private String testName;

		public ActionCompare(Node node) throws URISyntaxException {
			super(node);
		}

		@Override
		public void perform() throws Exception {
			// Read in perform rather than the constructor, so a missing testName fails while
			// performing, where onError can handle it.
			this.testName = XMLHandler.getAttributeValue(this.node, "testName", ActionsHandler.this.localVariables);
			
			if (this.testName == null) {
				throw new UnexpectedException("Local Test Name (attribure 'testName') must be specified.");
			}
			
			NodeList children = this.node.getChildNodes();
			for (int temp = 0; temp < children.getLength(); temp++) {
				Node elementNode = children.item(temp);
				String nodeName = elementNode.getNodeName();
				
				switch(nodeName.toLowerCase()) {
				case "baseline":
					handleBaselineCheck(elementNode);
					break;
				case "current":
					handleCurrentCheck(elementNode);
					break;
				default:
					break;
				}				
			}
		}

		/**
		 * The current side uses the runner's own batch name, so the current run's checks land in
		 * its regular batch.
		 */
		private void handleCurrentCheck(Node elementNode) throws UnexpectedException, URISyntaxException,
				JSONException, IOException, InterruptedException, Exception {
			handleCheck(elementNode, false, 
				ActionsHandler.this.testUtils.getApplitoolsSeleniumTestRunner().getBatchConfiguration().getBatchName());
		}

		/**
		 * The baseline side saves failed results, so the check it records becomes the baseline for
		 * the current side.
		 */
		private void handleBaselineCheck(Node elementNode) throws Exception {
			handleCheck(elementNode, true, COMPARE_BASELINES_BATCH.getBatchName());
		}

		/**
		 * Each side runs in its own Eyes under this test name. The baseline side saves failed
		 * results, so a second run compares the current side against it. The eyes are always
		 * closed, even when the check fails. The baseline side goes to the job's one
		 * "COMPARE BASELINES" batch, the current side to the run's batch.
		 */
		private void handleCheck(
				Node elementNode, boolean saveFailedTests, String batchName) throws URISyntaxException, Exception,
				UnexpectedException, JSONException, IOException, InterruptedException {
			// Each side gets its own Eyes from the runner, separate from the handler's active
			// Eyes.
			Eyes tmpEyes = ActionsHandler.this.testUtils.getApplitoolsSeleniumTestRunner().generateSeleniumEyesInstance();
			if (saveFailedTests) {
				tmpEyes.setSaveFailedTests(saveFailedTests);
			}
			// The batch is set only for the baseline side; the current side keeps whatever batch
			// the new instance already has.
			if (batchName.equals(COMPARE_BASELINES_BATCH.getBatchName())) {
				tmpEyes.setBatch(BatchesHandler.getInstance().getBatch(COMPARE_BASELINES_BATCH));
			}
			TestUtils tmpTestUtils = new TestUtils(
					tmpEyes, this.actionDriver, ActionsHandler.this.testUtils.getApplitoolsSeleniumTestRunner());
			ActionsHandler tmpActionHandler = new ActionsHandler(tmpTestUtils, ActionsHandler.this.labels);
			tmpActionHandler.importLocalVariables(ActionsHandler.this.localVariables);
			// Navigation runs on the child handler before Eyes is opened.
			String url = XMLHandler.getAttributeValue(elementNode, "url", ActionsHandler.this.localVariables);
			tmpActionHandler.new ActionNavigate(url).perform();
			// The check must be the first action child.
			Node actionNode = XMLHandler.getChildNode(elementNode, "action");
			
			// The action's type must start with "check", or UnexpectedException is thrown before
			// Eyes is opened.
			String actionType = XMLHandler.getAttributeValue(actionNode, "type", ActionsHandler.this.localVariables);
			if (!isAVisualValidation(actionType)) {
				throw new UnexpectedException("A visual check point is expected.");
			}
			
			// Eyes is opened here with the parent's driver and testName. The child handler's check
			// then finds it already open and checks into it, because tmpEyes is the child's active
			// Eyes.
			try {
				if (!tmpEyes.getIsOpen()) {
					tmpEyes.open(
							ActionsHandler.this.testUtils.getActiveDriver(),
							ActionsHandler.this.testUtils.getApplitoolsSeleniumTestRunner().getAppName(),
							this.testName);
				}
				tmpActionHandler.handle(actionNode);
			} finally {
				ActionsHandler.this.testUtils.getApplitoolsSeleniumTestRunner().closeEyes(tmpEyes);	
			}
			
		}

		/**
		 * Empty, and perform does not call super.perform, so this action prints no narration.
		 */
		@Override
		public String getNarrationText() {
			return "";
		}
	}

	/**
	 * Base for actions that compute a value into a local variable instead of driving the browser.
	 * Its subclasses override perform without calling super, so they do not narrate.
	 */
	public abstract class FunctionAction extends ActionPerformer {

		public FunctionAction(Node node) throws URISyntaxException {
			super(node);
		}
	}

	/**
	 * Appends key=value pairs from "param" children to the URL in the "to" attribute and stores
	 * the result under OutputVariable in this handler's variables. For example, "/p?a=1" with
	 * params b=2 and c=3 gives "/p?a=1&b=2&c=3".
	 */
	public class FunctionActionAddQueryParams extends FunctionAction {
		private String url;
		private String outputVariable;

		public FunctionActionAddQueryParams(Node node) throws URISyntaxException {
			super(node);
			this.url = XMLHandler.getAttributeValue(this.node, "to", ActionsHandler.this.localVariables);
			this.outputVariable = XMLHandler.getAttributeValue(this.node, "OutputVariable", ActionsHandler.this.localVariables);
		}

		@Override
		public String getNarrationText() {
			return "Adding query params to " + this.url;
		}

		@Override
		public void perform() throws Exception {
			String tmpURL = this.url;
			NodeList childNodes = this.node.getChildNodes();
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node childNode = childNodes.item(i);
				// Only children named exactly "param" (case-sensitive) are used.
				if (childNode.getNodeName().equals("param")) {
					String key = XMLHandler.getAttributeValue(childNode, "key", ActionsHandler.this.localVariables);
					String value = XMLHandler.getAttributeValue(childNode, "value", ActionsHandler.this.localVariables);
					tmpURL = appendUri(tmpURL, key + "=" + value);
				}
			}
			
			ActionsHandler.this.addToLocalVariables(this.outputVariable, tmpURL);
		}
		
		/**
		 * Adds the pair to any existing query with "&", then rebuilds the URI from its five parts,
		 * where the URI constructor quotes any characters that are illegal in a query. Scheme,
		 * authority, path and fragment are kept.
		 */
		private String appendUri(String uri, String appendQuery) throws URISyntaxException {
		    URI oldUri = new URI(uri);

		    String newQuery = oldUri.getQuery();
		    if (newQuery == null) {
		        newQuery = appendQuery;
		    } else {
		        newQuery += "&" + appendQuery;
		    }

		    URI newUri = new URI(oldUri.getScheme(), oldUri.getAuthority(),
		            oldUri.getPath(), newQuery, oldUri.getFragment());

		    return newUri.toString();
		}
	}

	/**
	 * Stores prefix + to under OutputVariable. For example, prefix "v_" and to "1" give "v_1".
	 */
	public class FunctionActionAddPrefix extends FunctionAction {
		private String value;
		private String outputVariable;
		private String prefix;

		public FunctionActionAddPrefix(Node node) throws URISyntaxException {
			super(node);
			this.value = XMLHandler.getAttributeValue(this.node, "to", ActionsHandler.this.localVariables);
			this.prefix = XMLHandler.getAttributeValue(this.node, "prefix", ActionsHandler.this.localVariables);
			this.outputVariable = XMLHandler.getAttributeValue(this.node, "OutputVariable", ActionsHandler.this.localVariables);
		}

		@Override
		public String getNarrationText() {
			return "Adding prefix to " + this.value;
		}

		@Override
		public void perform() throws Exception {
			// String concatenation turns a missing prefix or value into the text "null".
			ActionsHandler.this.addToLocalVariables(this.outputVariable, this.prefix + this.value);
		}
		
	}

}
