package Core;

import Utils.Holders;
import Utils.XMLHandler;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a load file into the holders: {@code <configuration name="N">} nodes by name,
 * {@code <group name="G" configurations="A, B"/>} as the string of names, and the children of
 * {@code <actionblocks>} by their element names.
 */
public class ExternalLoadFilesExtractor extends XMLHandler
{
    public ExternalLoadFilesExtractor(String path) throws Exception
    {
        super(path);
    }

    @Override
    protected void extractData(Document doc)
    {
        // Only the root's direct children are read; text and comment nodes match no case.
        NodeList children = doc.getDocumentElement().getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node node = children.item(i);
            String name = XMLHandler.getAttributeValue(node, "name", null);
            // Lowercased, so <Configuration> and <GROUP> match too.
            switch (node.getNodeName().toLowerCase())
            {
                case "configuration":
                    Holders.getConfigurationNodesHolderInstance().addVariable(name, node);
                    break;
                case "group":
                    Holders.getConfigurationGroupsHolder().addVariable(name,
                            XMLHandler.getAttributeValue(node, "configurations", null));
                    break;
                case "actionblocks":
                    NodeList blocks = node.getChildNodes();
                    for (int j = 0; j < blocks.getLength(); j++)
                        if (!XMLHandler.isNodeSpecialNode(blocks.item(j).getNodeName()))
                            Holders.getActionBlocksHolder().addVariable(blocks.item(j).getNodeName(), blocks.item(j));
                    break;
            }
        }
    }
}
