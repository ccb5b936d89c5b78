package Core;

import Logs.ApplitoolsSimpleTestRunnerLogger;

import Utils.ASTRConsts;
import Utils.ATTRIBUTE;
import Utils.AssertionsHandler;
import Utils.BatchConfiguration;
import Utils.BatchesHandler;
import Utils.Holders;
import Utils.ParallelRunsHandler;
import Utils.ViewPort;
import Utils.XMLHandler;

import com.applitools.eyes.RectangleSize;
import com.applitools.eyes.selenium.BrowserType;
import com.applitools.eyes.selenium.Configuration;
import com.applitools.eyes.visualgrid.model.DeviceName;
import com.applitools.eyes.visualgrid.model.IosDeviceInfo;
import com.applitools.eyes.visualgrid.model.IosDeviceName;
import com.applitools.eyes.visualgrid.model.ScreenOrientation;

import java.rmi.UnexpectedException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Vector;

import javax.activation.UnsupportedDataTypeException;

import org.openqa.selenium.UnsupportedCommandException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JobExecutor extends XMLHandler
{
    private Node JobFirstNode;
    private Queue<Runnable> applitoolsSeleniumTests = new LinkedList<Runnable>();
    private static final int DEFAULT_NUMBER_OF_CONCURRENT_RUNS = 1;
    
    public JobExecutor(String filePath) throws Exception
    {
        super(filePath);
    }
    
    
    @Override
    protected void extractData(Document doc)
    {
        JobFirstNode = doc.getFirstChild();
    }

    /**
     * Processes the loaded job and runs the tests defined in it
     * @throws Exception 
     */
    public void execute() throws Exception 
    {
        // Only a root element named "job" (any letter case) is accepted. Its direct children are
        // processed in document order, so a 'load' node must come before any batch whose tests
        // refer to the configurations it loads.
        if(JobFirstNode.getNodeName().toLowerCase().equals("job"))
        {
        	//Job node contains:
        	// - load nodes, that load configurations and configuration groups (this is the order, first 'load' node is processed first)
        	// - batch nodes that define Applitools batches
        	String consequentScript = XMLHandler.getAttributeValue(JobFirstNode, "consequentScript", null);
        	if(consequentScript != null) {
        		// Do not close the APIs processes in case that we run a post-processing script...
        		ASTRConsts.KEEP_ENVS = true;
        	}
        	// A missing 'concurrent_runs' attribute means one run at a time. A value that is not
        	// an integer makes Integer.parseInt throw before any test is queued.
        	String concurrentRuns = XMLHandler.getAttributeValue(JobFirstNode, "concurrent_runs", null);
        	int numberOfConcurrentRuns = concurrentRuns!=null ? Integer.parseInt(concurrentRuns) : DEFAULT_NUMBER_OF_CONCURRENT_RUNS;
            NodeList children = JobFirstNode.getChildNodes();
            for (int temp = 0; temp < children.getLength(); temp++)
            {   
                Node nNode = children.item(temp);
                switch(nNode.getNodeName().toLowerCase())
                {
                    case "batch"    : handleBatch(nNode); 	break;
					case "load" 	: handleLoad(nNode);	break;
                }
            }
            // Only here are the tests run. Everything before this point only fills the queue of
            // runnables.
            boolean runsPassed = false;
            try {
	            ParallelRunsHandler parallelRunsHandler = new ParallelRunsHandler(applitoolsSeleniumTests);
	            parallelRunsHandler.run(numberOfConcurrentRuns);
	            runsPassed = true;
            }
            finally {
            	// This runs even if a run throws, so batches are closed and the assertions report
            	// is printed in every case.
            	BatchesHandler.getInstance().closeAllBatches();
		        
	            /**
	             * Print Assertions report
	             */
	            String assertionsReport = AssertionsHandler.getInstance().getAssertionsReport();
	            
	            System.out.println(assertionsReport);
	            
            	// The consequentScript runs to its end, its output shown, before the exit.
            	if(consequentScript != null) {
            		new ProcessBuilder(consequentScript.trim().split("\\s+")).inheritIO().start().waitFor();
            	}
            	// System.exit ends the JVM with status 1 if a run above failed, else 0.
            	System.exit(runsPassed ? 0 : 1);
            }
        }
        else
        {
            // This is thrown when the document's first child is not a 'job' element.
            throw new UnexpectedException("A 'Job' block is expected to be the first block");
        }
    }

	/**
	 * The file path is the text content of the 'load' node. The extractor does its work in its
	 * constructor, so the instance is not kept.
	 */
	private void handleLoad(Node nNode) throws Exception 
	{
		String pathToLoadFile = XMLHandler.getTextContent(nNode, null);
		new ExternalLoadFilesExtractor(pathToLoadFile);
		// The configurations and configuration groups are now stored in the test session level holders
		// They are now ready to be used when tests are defined
	}

    /**
     * processes a 'Batch' node contents
     * @param batchNode - the 'Batch' node to be processed
     * @throws Exception
     */
    private void handleBatch(Node batchNode) throws Exception 
    {
        // Non-element children such as whitespace text are ignored.
        if (batchNode.getNodeType() == Node.ELEMENT_NODE) 
        {
            Element eElement = (Element) batchNode;
            NamedNodeMap attributes = eElement.getAttributes();

            String batchName=null;
            String batchId=null;
            String notifyoOnCompletion=null;
            String dontClose=null;
            
            for(int i=0; i < attributes.getLength(); i++) 
            {
            	// Batch attribute names are matched without regard to letter case. Test attribute
            	// names below are not.
            	switch(attributes.item(i).getNodeName().toLowerCase()) 
            	{
            		case "name":
            			batchName = XMLHandler.getAttributeValue(batchNode, attributes.item(i).getNodeName(), null);
            			break;
            		case "id": 
            			batchId = XMLHandler.getAttributeValue(batchNode, attributes.item(i).getNodeName(), null);
            			break;
            		case "notifyoncompletion":
            			notifyoOnCompletion = XMLHandler.getAttributeValue(batchNode, attributes.item(i).getNodeName(), null);
            			break;
            		case "dontclose":
            			dontClose = XMLHandler.getAttributeValue(batchNode, attributes.item(i).getNodeName(), null);
            			break;
            	}
            }
            BatchConfiguration batchConfiguration = new BatchConfiguration(batchName, batchId);
            // Boolean.valueOf is true only for "true" in any letter case. Any other value leaves
            // the default.
            if(notifyoOnCompletion != null && Boolean.valueOf(notifyoOnCompletion))
            	batchConfiguration.setIsNotifyOnCompletion(true);
            if(dontClose != null && Boolean.valueOf(dontClose))
            	batchConfiguration.setIsDontClose(true);
            
            //iterate the batch parameter
            NodeList children = batchNode.getChildNodes();
            // Only 'test' children are handled. Any other child of a batch is skipped.
            for (int temp = 0; temp < children.getLength(); temp++) 
            {
                Node nNode = children.item(temp);
                switch(nNode.getNodeName().toLowerCase())
                {
                    case "test": handleTest(nNode,batchConfiguration);
                }   
            }
        }
    }
    
    /**
     * processes a test block under a batch node
     * @param testNode - the 'Test' node
     * @throws Exception
     */
    private void handleTest(Node testNode, BatchConfiguration batchConfiguration) throws Exception
    {
    	// The smart split node must appear before an 'execute' node to affect it. It is passed
    	// along at the moment that 'execute' is reached.
    	Node smartSplitNode=null;
    	HashMap<String, String> testProperties = new HashMap<String, String>();
        if (testNode.getNodeType() == Node.ELEMENT_NODE) 
        {
            Element eElement = (Element) testNode;
            NamedNodeMap attributes = eElement.getAttributes();

            String appName = null;
            String testName = null;
            String testTags = null;
            for(int i=0; i < attributes.getLength(); i++)
            {
                // These names are compared exactly, so "AppName" is not read as "appname".
                switch(attributes.item(i).getNodeName())
                {
                    case "appname": appName = XMLHandler.getAttributeValue(testNode, attributes.item(i).getNodeName(), null); break;
                    case "testname": testName = XMLHandler.getAttributeValue(testNode, attributes.item(i).getNodeName(), null);break;
                    case "tags": testTags = XMLHandler.getAttributeValue(testNode, attributes.item(i).getNodeName(), null);break;
                }
            }
            
            // Check if test tag was pre-defined by the user on the command line
            if(Holders.getExecutionTagsHolder() != null && !Holders.getExecutionTagsHolder().isEmpty()) {
            	// When execution tags are given, a test is kept only if at least one of its tags
            	// matches one of them. Tags are split on single spaces, so "a  b" also yields an
            	// empty tag.
            	boolean matchFound=false;
            	String[] tags = testTags != null ? testTags.split(" ") : new String[0];
            	List<String> tagsList = Arrays.asList(tags);
            	for(String tag : Holders.getExecutionTagsHolder()) {
            		if(tagsList.contains(tag)) {
            			matchFound = true;
            			break;
            		}
            	}
            	
            	// No need to continue here, no possibility test will run
            	if(!matchFound)
            		return; 
            }
            
            // An empty test name is allowed. A missing app name is an error, thrown below.
            if(appName != null) // App name must always be defined
            {
            	if(testName == null)
                    testName = "";
                
                //validate that all the Configurations are legit
                NodeList children = testNode.getChildNodes();
                // Once any 'execute' node is seen, later configuration, configurations or property
                // nodes throw. Each 'execute' uses the configurations gathered up to that point.
                boolean isExecutionStarted = false;
                Vector<TestRunConfiguration> testRunsConfigurations = new Vector<>();
            	
                for (int temp = 0; temp < children.getLength(); temp++)
                {   
                    Node nNode = children.item(temp);
                    String errorMsg="Configurations cannot be made after test execution block";
                    switch(nNode.getNodeName().toLowerCase())
                    {
                        case "configuration": 	if(!isExecutionStarted)handleSingleAtomicRunConfiguration(nNode, testRunsConfigurations); else throw new UnexpectedException(errorMsg); 
                        						break;
                        case "configurations": 	if(!isExecutionStarted)handleRunConfigurations(nNode, testRunsConfigurations); else throw new UnexpectedException(errorMsg); 
                        						break;                    	
                        // Several 'execute' blocks may follow. Each one queues runs for every
                        // configuration collected so far.
                        case "execute": 		isExecutionStarted = true;
                        						handleExecute(nNode, batchConfiguration, appName, testName, testRunsConfigurations, testProperties,smartSplitNode); 
                        						break;
                        case "property":    	if(!isExecutionStarted){
                        									String propName = XMLHandler.getAttributeValue(nNode, "name", null);
                        									String propValue = XMLHandler.getAttributeValue(nNode, "value", null);
                        									// A property without a name is stored under a null
                        									// key. A repeated name keeps the last value.
                        									testProperties.put(propName, propValue);
                        								}
                        								else
                        									throw new UnexpectedException(errorMsg); 
                                                        break;
                        					
                        // A second 'smartsplit' node in the same test throws.
                        case "smartsplit": if(smartSplitNode==null){
	        									smartSplitNode = nNode; 
                        							}else
                        							{
                        								throw new UnexpectedException("A test can only have a single Smart Split.");
                        							} break;
                    }
                }
            }
            else
            {
                throw new Exception(" 'appname' parameter needs to be set when opening a Test block");
            }
        }
    }
    
    /**
     * For each configuration under the 'Configurations' block, a new Test Run is created, with the same Applitools and Driver parameters
     * @param nNode - the 'Configurations' node
     * @param testRunsConfigurations - the vector that holds the configurations being created
     * @throws Exception - if an unexpected data is found
     */
    private void handleRunConfigurations(Node nNode, Vector<TestRunConfiguration> testRunsConfigurations) throws Exception 
    {
    	// A set is used, so a configuration named both directly and through a group is run only
    	// once. The set's iteration order is not the document order.
    	HashSet<Node> realConfigurationNodes = getRealConfigurationNodes(nNode);
        for(Node configuratoinNode : realConfigurationNodes)
        {
        	handleSingleAtomicRunConfiguration(configuratoinNode, testRunsConfigurations);
        }
    }
    
    private void handleExecute(Node executeNode, BatchConfiguration batchConfiguration, String appName, String testName, Vector<TestRunConfiguration> testRunsConfigurations, HashMap<String, String> testProperties,Node smartSplitNode) throws Exception
    {
    	// For each of the configurations, execute the Applitools test with those configurations
        for(TestRunConfiguration runConfiguration : testRunsConfigurations)
        {
        	// Without smart split, one runner is queued for each configuration.
        	if(smartSplitNode==null) {
	        	ApplitoolsSeleniumTestRunner testRun = new ApplitoolsSeleniumTestRunner(runConfiguration, batchConfiguration, appName, testName, executeNode, testProperties);
	        	applitoolsSeleniumTests.add(testRun);
        	}else
        	{
        		String to = XMLHandler.getAttributeValue(smartSplitNode, "to", null);
        		if(to==null)
        			throw new UnexpectedException("Smart split criteria (attribute 'to') is not defined");
        		String max = XMLHandler.getAttributeValue(smartSplitNode, "max", null);
        		// 'max' and 'path' are only required when 'to' is "sitemap url groups".
        		// Integer.valueOf(max) below still needs a numeric max.
        		if(to.toLowerCase().equals("sitemap url groups") && (max == null))
        			throw new UnexpectedException("Smart split maximum criteria (attribute 'max') is not defined");
        		String path = XMLHandler.getAttributeValue(smartSplitNode, "path", null);
        		if(to.toLowerCase().equals("sitemap url groups") && (path == null))
        			throw new UnexpectedException("Smart split criteria (attribute 'path') is not defined");
        		
        		String maxAttemptsAsString = XMLHandler.getAttributeValue(smartSplitNode, "maxAttempts", null);
        		
        		
        		//build sitemap
        		SiteMapExtractor sitemapExtractor = new SiteMapExtractor(path);
        		//build groups
        		int low=1, high=Math.min(Integer.valueOf(max), sitemapExtractor.getURLs().size());
        		// Each runner gets a range of sitemap indices, starting at 1. For example, with
        		// max=10 and 25 URLs the groups are 1-10, 11-20 and 21-25. The loop stops when low
        		// becomes 31. If the sitemap has no URLs, no runner is queued.
        		int numberOfUrls = sitemapExtractor.getURLs().size();
        		while(low<=numberOfUrls) {
        			ApplitoolsSeleniumTestRunner testRun = new ApplitoolsSeleniumTestRunner(runConfiguration, batchConfiguration, appName, testName, executeNode, testProperties);
        			String group = low+"-"+high;
        			System.out.println("Group:" + group + " was created.");
        			for(int i=low; i <= high; i++)
        				testRun.addSmartSplitIndex(i);
        			
        			if(maxAttemptsAsString != null) {
        				// Sets the maximum attempts this group will consume
        				testRun.setMaxAttempts(Integer.valueOf(maxAttemptsAsString));
        			}
        			// These local variables let the runner's steps know which slice of the sitemap
        			// to cover.
        			testRun.addLocalVariable("SmartSplitGroup", group);
        			testRun.addLocalVariable("SmartSplitSitemapPath", path);
        			
        			applitoolsSeleniumTests.add(testRun);
        			low+=Integer.valueOf(max);
        			// The upper bound grows by at most the number of URLs left, so the last group
        			// ends at numberOfUrls.
        			high+=Math.min(Integer.valueOf(max), ((numberOfUrls-low)+1));
        		}	
        	}
        }
    }
    /**
     * processes a single atomic configuration
     * @param configurationsNode - a single configuration block to handle
     * @param testRunsConfigurations - in case that multiple viewport sizes are defined, then for each new viewport size a run configuration is added to this list
     * @throws Exception
     */
    private void handleSingleAtomicRunConfiguration(Node configurationsNode, Vector<TestRunConfiguration> testRunsConfigurations) throws Exception
    {
        boolean isApplitoolsConfigured = false;
        boolean isDriverConfigured = false;
        // This base configuration is cloned once per viewport. Labels and settings added to it
        // before cloning are shared by every clone.
        TestRunConfiguration runConfiguration = new TestRunConfiguration();//a base config, cloned for each viewport size
        LinkedList <ViewPort> viewportSizes = new LinkedList<>();
        // labels
        runConfiguration.addLables(XMLHandler.getMultipleValuesOfAttribute(configurationsNode, ATTRIBUTE.LABELS));
        //copy the elements from the configuration block
        NodeList children = configurationsNode.getChildNodes();
        boolean visualGridRenderingUsed=false;
        for (int temp = 0; temp < children.getLength(); temp++)//iterate all children of the Configuration block and gather the data
        {   
            Node nNode = children.item(temp);
            switch(nNode.getNodeName().toLowerCase())
            {
                case "applitools":      
                	// A second 'applitools' block in the same configuration throws.
                	isApplitoolsConfigured = handleApplitoolsConfiguration(isApplitoolsConfigured, runConfiguration, nNode);
                    break;
                    
                // A second 'driver' block in the same configuration throws.
                case "driver": isDriverConfigured = handleDriverConfiguration(isDriverConfigured, runConfiguration, nNode);
                    break;
                    
                // Each 'viewport' adds one more run, and repeats are not removed.
                case "viewport":
                	handleViewportSizeConfiguration(viewportSizes, nNode);
                	break;
                
                case "visualgrid":
                	visualGridRenderingUsed=true;
                	handleVisualGrid(runConfiguration,nNode);
                	break;
                	                				
				case "download":
					handleDownload(runConfiguration, nNode);				
					break;
            }
        }
        if(!viewportSizes.isEmpty()) // we need to replicate the configuration for each of the viewport sizes defined
        {

            // This check runs after all children are read, so the rule applies no matter where
            // 'visualgrid' appears.
            if(viewportSizes.size() > 1 && visualGridRenderingUsed) // Number of Viewport sizes over 1 and Visual-Grid usage is not allowed
            	throw new UnsupportedCommandException("When Visual Grid rendering is used, only a single viewport size is allowed.");
            
        	for (ViewPort viewport : viewportSizes)
            {
                // Every viewport gets its own copy, so setting the size on one does not change the
                // others.
                TestRunConfiguration tmpRunConfiguration = runConfiguration.clone();
                tmpRunConfiguration.setViewportSize(viewport);
                testRunsConfigurations.add(tmpRunConfiguration);
            }
        }
        else // single
        {
            // With no viewport, the base configuration itself is used as a single run.
            testRunsConfigurations.add(runConfiguration);
        }
    	
    }

	/**
	 * All browser and device children go into one grid Configuration, which is then attached to
	 * the run configuration.
	 */
	private void handleVisualGrid(TestRunConfiguration runConfiguration,
			Node configNode) throws Exception {
		
		Configuration eyesGridConfiguration = new Configuration();
		
		NodeList children = configNode.getChildNodes();
        for (int temp = 0; temp < children.getLength(); temp++)
        {   
            Node nNode = children.item(temp);
            switch(nNode.getNodeName().toLowerCase())
            {			
				case "browser":
					addGridBrowser(nNode, eyesGridConfiguration);
					break;

				// Both element names are handled as Chrome device emulation.
				case "chromedeviceemulation":
				case "device":
					addGridChromeEmulationDevice(nNode, eyesGridConfiguration);
					break;
					
				case "iosdevice":
					addGridIOSDevice(nNode, eyesGridConfiguration);
					break;
            }
        }
        
        // Add the Eyes Grid configuration to the defined run configuration
        runConfiguration.addGridConfiguration(eyesGridConfiguration);
		
	}
	
	/**
	 * Adds and configures an iOS device
	 * 
	 * @param nNode - IosDeviceName and ScreenOrientation configuration types
	 * @param eyesGridConfiguration
	 * @throws UnsupportedDataTypeException 
	 */
	private void addGridIOSDevice(Node nNode, Configuration eyesGridConfiguration) throws UnsupportedDataTypeException 
	{
		String name = XMLHandler.getAttributeValue(nNode, "name", null);
		String orientation = XMLHandler.getAttributeValue(nNode, "orientation", null);
		// Any failure, including a missing name, is reported as one UnsupportedDataTypeException.
		// The device and orientation names must match the enum constants exactly, letter case
		// included.
		try {
			
			IosDeviceName deviceName = IosDeviceName.valueOf(name);
			// The orientation defaults to PORTRAIT when it is not given.
			ScreenOrientation screenOrientation=null;
			if(orientation != null)
				screenOrientation = ScreenOrientation.valueOf(orientation);
			else
				screenOrientation = ScreenOrientation.PORTRAIT;
			
			eyesGridConfiguration.addBrowser(new IosDeviceInfo(deviceName, screenOrientation));
				
		} catch (Exception e) {
			throw new UnsupportedDataTypeException("'name' or 'orientation' attributes either don't exist or are assigned an invalid value.");
		}
	}

	/**
	 * Adds and configures Chrome emulated devices
	 * 
	 * @param nNode
	 * @param eyesGridConfiguration
	 * @throws UnsupportedDataTypeException 
	 */
	private void addGridChromeEmulationDevice(Node nNode, Configuration eyesGridConfiguration) throws UnsupportedDataTypeException
	{
		String name = XMLHandler.getAttributeValue(nNode, "name", null);
		String orientation = XMLHandler.getAttributeValue(nNode, "orientation", null);
		// A missing or unknown device name or orientation ends up in this catch.
		try {
			
			DeviceName deviceName = DeviceName.valueOf(name);
			ScreenOrientation screenOrientation=null;
			if(orientation != null)
				screenOrientation = ScreenOrientation.valueOf(orientation);
			else
				screenOrientation = ScreenOrientation.PORTRAIT;
			eyesGridConfiguration.addDeviceEmulation(deviceName, screenOrientation);
				
		} catch (Exception e) {
			throw new UnsupportedDataTypeException("'name' attribute either doesn't exist or is assigned an invalid value.");
		}		
	}
	
	/**
	 * Adds and configures desktop browsers
	 * 
	 * @param nNode
	 * @param eyesGridConfiguration 
	 * @throws UnsupportedDataTypeException 
	 */
	private void addGridBrowser(Node nNode, Configuration eyesGridConfiguration) throws UnsupportedDataTypeException
	{
		String type = XMLHandler.getAttributeValue(nNode, "type", null);
		String width = XMLHandler.getAttributeValue(nNode, "width", null);
		String height = XMLHandler.getAttributeValue(nNode, "height", null);
		int vpWidth;
		try {
			// A missing width makes parseInt throw, so it is reported like a non-numeric value.
			vpWidth = Integer.parseInt(width);
		}
		catch(Exception e) {
			throw new UnsupportedDataTypeException("The 'width' attribute doesn't exist or assigned an invalid value.");
		}
		int vpHeight;
		try {
			vpHeight = Integer.parseInt(height);
		}
		catch(Exception e) {
			throw new UnsupportedDataTypeException("The 'height' attribute doesn't exist or assigned an invalid value.");
		}
		BrowserType browserType;
		try {
			// The type is upper-cased before the enum lookup, so "chrome" and "CHROME" match the
			// same constant.
			browserType = BrowserType.valueOf(type.toUpperCase());
		}
		catch(Exception e) {
			throw new UnsupportedDataTypeException("The 'type' attribute doesn't exist or assigned an invalid value.");
		}
		eyesGridConfiguration.addBrowser(vpWidth,vpHeight , browserType);
	}

	/**
     * Takes a configuration/configurations node and return the proper configuration/s
     * @param configurationsNode - the configuration/configurations node to handle
     * @return the configuration nodes pointed by the configurations/configuration node attributes or the given configuratino node if no configuration is defined in attributes
     * @throws Exception 
     */
    private HashSet<Node> getRealConfigurationNodes(Node configurationsNode) throws Exception
    {
    	HashSet<Node> configurationsSet = new HashSet<Node>();
    	
    	String names = XMLHandler.getAttributeValue(configurationsNode, "names", null);
    	String groups = XMLHandler.getAttributeValue(configurationsNode, "groups", null);
    	// With neither 'names' nor 'groups', the node itself is the configuration.
    	if(names == null && groups==null)
    	{
    		configurationsSet.add(configurationsNode);
    		return configurationsSet;
    	}
    	else if(configurationsNode.getChildNodes().getLength() != 0) //names or groups are defined + child blocks (both are not allowed) 
    	{
    		throw new Exception("Configuration block is not properly defined (if names or groups are defined, no child blocks are allowed)");
    	}
    	else
    	{
    		HashSet<String> allConfigurationNames = extractConfigurationNames(names,groups);
    		for(String name : allConfigurationNames)
    		{
    			// Each name is looked up in the holder filled by earlier 'load' nodes.
    			configurationsSet.add((Node)Holders.getConfigurationNodesHolderInstance().getVariableValue(name));
    		}
    	}
        
        return configurationsSet;
    }
    /**
     * 
     * @param names - the definition of configuration names
     * @param groups - the definition of configurations groups
     * @return A set of strings representing all configuration names
     */
    private HashSet<String> extractConfigurationNames(String names, String groups)
    {
    	HashSet<String> configurationNames = new HashSet<String>();
    	if(names != null)
    	{
    		// All spaces are removed before splitting on commas. For example, "a, b,a" gives {a,
    		// b}.
    		configurationNames.addAll(Arrays.asList(names.replace(" ", "").split(",")));
    	}
    	if(groups != null)
    	{
    		String[] groupsArray = groups.replace(" ", "").split(",");
    		for(int i=0; i < groupsArray.length; i++)
    		{
    			// A group's stored value is itself a comma-separated list of configuration names,
    			// cleaned in the same way.
    			String groupConfigurationsNames = (String) Holders.getConfigurationGroupsHolder().getVariableValue(groupsArray[i]);
    			configurationNames.addAll(Arrays.asList(groupConfigurationsNames.replace(" ", "").split(",")));
    		}
    	}
    	
    	return configurationNames;
    }

	/**
	 * Handles downloadable items
	 * @param runConfiguration - the run configuration to which the downloadable item should be added to
	 * @param nNode - the node that holds the downloads definition for the run  
	 */
	private void handleDownload(TestRunConfiguration runConfiguration, Node nNode) 
	{
		// A missing 'type' makes toLowerCase throw. Unknown types are ignored.
		String type = XMLHandler.getAttributeValue(nNode, "type", null);
		
        switch(type.toLowerCase())
        {
            case "diffs": runConfiguration.addDownlaodDiffsLocation(XMLHandler.getTextContent(nNode, null)); break;
            case "currents": runConfiguration.addDownlaodCurrentsLocation(XMLHandler.getTextContent(nNode, null)); break;
            case "baselines": runConfiguration.addDownlaodBaselinesLocation(XMLHandler.getTextContent(nNode, null)); break;
            // The JSON report also takes an optional 'name' attribute next to its location.
            case "json report": runConfiguration.addJsonReportLocation(XMLHandler.getTextContent(nNode, null),XMLHandler.getAttributeValue(nNode, "name", null)); break;
        }
	}

	private void handleViewportSizeConfiguration(LinkedList <ViewPort> viewportSizes, Node viewportNode) throws UnexpectedException
	{
        String width = XMLHandler.getAttributeValue(viewportNode, "width", null);
        String height = XMLHandler.getAttributeValue(viewportNode, "height", null);

        // Both width and height are required. Non-numeric values make parseInt throw.
        if((width != null) && (height != null))
        {
        	RectangleSize rectSize = new RectangleSize(Integer.parseInt(width), Integer.parseInt(height));
        	ViewPort viewport = new ViewPort(rectSize);
        	viewport.addLables(XMLHandler.getMultipleValuesOfAttribute(viewportNode, ATTRIBUTE.LABELS));
        	ApplitoolsSimpleTestRunnerLogger.getInstance().log("Viewport added: "+rectSize.toString());
        	viewportSizes.add(viewport);
        }
        else // width or height is missing
        {
            throw new UnexpectedException("There is a Driver configuration conflict");
        }
	}
	
    private boolean handleDriverConfiguration(boolean isDriverConfigured, TestRunConfiguration runConfiguration, Node driverConfNode) throws Exception
    {
        // The flag returned by this method is what detects a second driver block in the same
        // configuration.
        if(!isDriverConfigured)
        {
            configureDriver(runConfiguration, driverConfNode);
            // labels  
            runConfiguration.addLables(XMLHandler.getMultipleValuesOfAttribute(driverConfNode, ATTRIBUTE.LABELS));
            return true;
        }
        else //admin misconfiguration
        {
            throw new UnexpectedException("There is a Driver configuration conflict");
        }
    }
    
    private boolean handleApplitoolsConfiguration(boolean isApplitoolsConfigured, TestRunConfiguration runConfiguration, Node applitoolsConfNode) throws UnexpectedException
    {
        if(!isApplitoolsConfigured)
        {
        	// The text content of the node is taken as the path of the Applitools config file.
        	String applitoolsConfigFile = XMLHandler.getTextContent(applitoolsConfNode, null);
        	ApplitoolsSimpleTestRunnerLogger.getInstance().log("Applitools Config File: " + applitoolsConfigFile);
            runConfiguration.setApplitoolsConfigFile(applitoolsConfigFile);
            // labels
            runConfiguration.addLables(XMLHandler.getMultipleValuesOfAttribute(applitoolsConfNode, ATTRIBUTE.LABELS));
            
            return true;
        }
        else //admin misconfiguration
        {
            throw new UnexpectedException("There is an Applitools configuration conflict");
        }
    }
    
    private void configureDriver(TestRunConfiguration runConfiguration, Node nNode) throws Exception
    {
        runConfiguration.setDriverConfigurator(nNode);
    }
}
