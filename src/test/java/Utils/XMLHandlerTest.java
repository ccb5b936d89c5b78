/*
 * Checks how XMLHandler reads attributes and text with variables, and how it splits label lists.
 */
package Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Node;

public class XMLHandlerTest
{
    private static Node parse(String xml) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement();
    }

    @Test
    public void attributeNamesIgnoreCaseAndVariablesAreReplaced() throws Exception
    {
        // The attribute is written testName but read as testname; every {{app}} is replaced, and
        // an unknown variable stays as written.
        Node node = parse("<action testName=\"{{app}} - {{missing}} {{app}}\"> {{app}} </action>");
        HashMap<String, String> variables = new HashMap<String, String>();
        variables.put("app", "Shop");
        assertEquals("Shop - {{missing}} Shop", XMLHandler.getAttributeValue(node, "testname", variables));
        assertNull(XMLHandler.getAttributeValue(node, "stepname", variables));
        // A text node has no attributes, which gives null rather than an error.
        assertNull(XMLHandler.getAttributeValue(node.getFirstChild(), "testname", variables));
        // Text content comes back trimmed, with its variables replaced.
        assertEquals("Shop", XMLHandler.getTextContent(node, variables));
    }

    @Test
    public void labelListsAreTrimmedWithoutEmptyItems() throws Exception
    {
        Node node = parse("<configuration labels=\" a, b ,,c \"/>");
        // Items are trimmed, and empty ones between commas are dropped.
        assertEquals(new HashSet<String>(Arrays.asList("a", "b", "c")), XMLHandler.getMultipleValuesOfAttribute(node, ATTRIBUTE.LABELS));
        // An absent attribute gives an empty set, not null.
        assertEquals(new HashSet<String>(), XMLHandler.getMultipleValuesOfAttribute(node, ATTRIBUTE.IF_LABELED));
    }
}
