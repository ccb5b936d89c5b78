package Utils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of every XML reader: the constructor parses the file (or URL) and hands the document to
 * extractData. Subclass fields are initialised after this constructor, so readers set their
 * fields in extractData and declare them without initialisers.
 */
public abstract class XMLHandler
{
    /**
     * Non-greedy, so "{{a}}-{{b}}" yields the two names a and b, not one name spanning both.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\{\\{(.+?)\\}\\}");

    public XMLHandler(String filePath) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Nodes are read by several run threads at once: expand the whole tree now.
        factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Anything containing "://" is parsed as a URI, and everything else as a local file path.
        Document doc = filePath.contains("://") ? builder.parse(filePath) : builder.parse(new File(filePath));
        extractData(doc);
    }

    protected abstract void extractData(Document doc) throws Exception;

    /** Text, comment and CDATA nodes have names starting with '#'. */
    public static boolean isNodeSpecialNode(String nodeName)
    {
        return nodeName.startsWith("#");
    }

    /** The attribute's value, its name matched ignoring case, with {{variables}} replaced; null if absent. */
    public static String getAttributeValue(Node node, String attributeName, HashMap<String, String> variables)
    {
        NamedNodeMap attributes = node == null ? null : node.getAttributes();
        if (attributes == null)
            return null;
        for (int i = 0; i < attributes.getLength(); i++)
        {
            Node attribute = attributes.item(i);
            if (attribute.getNodeName().equalsIgnoreCase(attributeName))
                return extractTrueTextValue(attribute.getNodeValue(), variables);
        }
        return null;
    }

    /** Replaces each {{name}} by the variable's value; unknown names stay as written. */
    public static String extractTrueTextValue(String text, HashMap<String, String> variables)
    {
        // With a null map the text comes back unchanged, {{...}} included.
        if (text == null || variables == null)
            return text;
        Matcher matcher = VARIABLE.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find())
        {
            String value = variables.get(matcher.group(1));
            // quoteReplacement keeps '$' and '\' in values literal. An unknown name puts the whole
            // {{name}} back: with a=1, "{{a}}/{{b}}" becomes "1/{{b}}".
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /** The comma separated items of the attribute, trimmed, without empty ones. */
    public static HashSet<String> getMultipleValuesOfAttribute(Node node, ATTRIBUTE attribute)
    {
        HashSet<String> values = new HashSet<String>();
        // Read without variables, so {{...}} in the list stays literal. For example, " x, ,y,x"
        // gives {x, y}.
        String value = getAttributeValue(node, attribute.getName(), null);
        if (value != null)
            for (String item : value.split(","))
                if (!item.trim().isEmpty())
                    values.add(item.trim());
        return values;
    }

    public static String getTextContent(Node node, HashMap<String, String> variables)
    {
        // Trimmed before substitution, so whitespace at the ends of a substituted value is kept.
        return extractTrueTextValue(node.getTextContent().trim(), variables);
    }

    public static Node getChildNode(Node node, String childName)
    {
        NodeList children = node.getChildNodes();
        // Searches only direct children and returns the first whose name matches, ignoring case.
        for (int i = 0; i < children.getLength(); i++)
            if (children.item(i).getNodeName().equalsIgnoreCase(childName))
                return children.item(i);
        return null;
    }
}
