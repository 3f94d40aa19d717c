package de.braravel.bmu.rule.util;

import de.braravel.bmu.rule.error.BMUException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Stack;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XML helper methods
 */
public final class XmlUtils {

  /**
   * logging Instance
   */
  private static final Log LOGGER = LogFactory.getLog(XmlUtils.class);
  
  /**
   * Konstruktor zum Verhindern der Instanzierung.
   */
  private XmlUtils() {
    ;
  }

  /**
   * write the {@link Document} doc to the file with the file name filename
   * 
   * @param doc the {@link Document} to write
   * @param filename the name of the file
   * 
   * @throws BMUException
   */
  public static void writeToFile(Document doc, String filename) throws BMUException {
    writeToFile(doc, filename, null);
  } // writeToFile
  
  /**
   * write the {@link Document} doc to the file with the file name filename 
   * with the given encoding
   * 
   * @param doc the {@link Document} to write
   * @param filename the name of the file
   * @param encoding the encoding to use
   * 
   * @throws BMUException
   */
  public static void writeToFile(Document doc, String filename, String encoding) throws BMUException {
    File f = new File(filename);

    // A null encoding leaves the choice of output encoding to the transformer.
    try (FileOutputStream fos = new FileOutputStream(f)) {
      writeToStream(doc, fos, encoding);
    } catch (Exception ex) {
      LOGGER.error("error writing to file: " + f.getAbsolutePath(), ex); //$NON-NLS-1$
      throw new BMUException("error writing to file: " + f.getAbsolutePath(), ex); //$NON-NLS-1$            
    }
  } // writeToFile

  /**
   * write the {@link Document} to the OutputStream
   * 
   * @param doc the document to write
   * @param outStream the OutputStream to write the document to
   * @param encoding the character encoding to use
   * 
   * @throws BMUException in case of an error
   */
  public static void writeToStream(Document doc, OutputStream outStream, String encoding) throws BMUException {
    TransformerFactory tFactory = TransformerFactory.newInstance();

    try {
      DOMSource source = new DOMSource(doc);
      Transformer transformer = tFactory.newTransformer();

      StreamResult result = null;
      if (encoding != null) {
        // The declared encoding and the writer's charset are set together so that the XML
        // declaration matches the bytes. An unknown encoding name throws here and is wrapped
        // below.
        transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
        result = new StreamResult(new OutputStreamWriter(outStream, encoding));
      } else {
        // use default character encoding
        result = new StreamResult(outStream);
      }

      transformer.transform(source, result);

    } catch (Exception ex) {
      LOGGER.error("error writing to stream", ex);
      throw new BMUException("error writing to stream", ex); //$NON-NLS-1$            
    }
  }

  /**
   * serializes the DOM tree of the {@link Document} to a byte array.
   * 
   * @param doc the  {@link Document} to serialize
   * 
   * @return the array containing the byte data representing the doc
   * 
   * @throws BMUException
   */
  public static byte[] serialize(Document doc) throws BMUException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // UTF-8 is fixed so that the returned bytes match the encoding declared in the output.
    writeToStream(doc, bos, "UTF-8");
    return bos.toByteArray();
  }

  /**
   * read a {@link Document} from a file with default encoding
   * 
   * @param filename the name of the file to read from
   * 
   * @return the {@link Document} 
   * 
   * @throws BMUException
   */
  public static Document readFromFile(String filename) throws BMUException {
    return readFromFile(filename, null);
  } 
  
  /**
   * read a {@link Document} from a classpath resource
   * 
   * @param name the name of the resource to read from
   * @param encoding not used
   * 
   * @return the {@link Document} 
   * 
   * @throws BMUException
   */
  public static Document readFromResource(String name, String encoding) throws BMUException {
    //bei getResourceAsStream ist der zweite Parameter egal, da die Datei nicht über einen Reader geladen wird
    InputStream is = XmlUtils.class.getResourceAsStream(name);
    if (is == null) {
      LOGGER.error("error loading resource: " + name); //$NON-NLS-1$
      throw new BMUException("error loading resource: " + name); //$NON-NLS-1$
    }
    return readFromStream(is);
  }

  /**
   * read a {@link Document} from a file
   * 
   * @param filename the name of the file to read from
   * @param encoding the encoding used in the file
   * 
   * @return the {@link Document} 
   * 
   * @throws BMUException
   */
  public static Document readFromFile(String filename, String encoding) throws BMUException {
    Document doc = null;
    
    File f = new File(filename);
    // A missing file gets its own message instead of a parser error.
    if (f.exists()) {
      try {
        doc = readFromStream(new FileInputStream(f));
      } catch (Exception ex) {
        LOGGER.error("error reading Document from file: " + f.getAbsolutePath()); //$NON-NLS-1$
        throw new BMUException("error reading Document from file: " + f.getAbsolutePath(), ex); //$NON-NLS-1$
      }
    } else {
      LOGGER.error("File not found: " + f.getAbsolutePath()); //$NON-NLS-1$
      throw new BMUException("File not found: " + f.getAbsolutePath()); //$NON-NLS-1$
    }
    
    return doc;
  } // readFromFile
  
  /**
   * read a {@link Document} from input stream in with the given encoding
   * 
   * @param in the InputStream to read the Document from
   * @param encoding the encoding in the stream
   * 
   * @return the {@link Document} 
   * 
   * @throws BMUException
   */
  @Deprecated
  public static Document readFromStream(InputStream in, String encoding) throws BMUException {
    return readFromStream(in);
  }
  
  /**
   * read a {@link Document} from input stream in. The character encoding
   * used is the platform standard.
   * 
   * @param in the InputStream to read the Document from
   * 
   * @return the {@link Document} 
   * 
   * @throws BMUException
   */
  public static Document readFromStream(InputStream in) throws BMUException {
    // read and parse the xml document
    return XercesUtils.parse(in);
  }
  
  /**
   * read a {@link Document} from the SAX InputSource
   * 
   * @param in the InputSource to read the Document from
   * 
   * @return the {@link Document} 
   * 
   * @throws BMUException
   */
  public static Document readFromSource(InputSource in) throws BMUException {
    // read and parse the xml document
    return XercesUtils.parse(in);
  }
  
  /**
   * create a new empty {@link Document}
   * 
   * @param nsAware namespace aware document (not used)
   *  
   * @return the new document object
   * 
   * @throws BMUException 
   */
  public static Document newDocument(boolean nsAware) throws BMUException {
    // nsAware has no effect, because the builder is always namespace aware.
    return XercesUtils.newDocument();
  } // newDocument
  
  /**
   * get a pretty printed path of the {@link Node} with 2 ancestors, e.g.
   * ../bmuVerificationResult/SignedObjectInformation
   * @param node the Node
   * 
   * @return the path to the Node 
   * 
   * @throws BMUException 
   */
  public static String getNodePathShort(Node node) throws BMUException {
    // At most two names are collected, from the node upward. For example, SignedObjectInformation
    // below bmuVerificationResult gives "../bmuVerificationResult/SignedObjectInformation". A root
    // element gives "../#document/root", and a null node gives "..".
    String path = "";
    int depth = 2;
    
    while (node != null && depth > 0) {
      depth--;
      path = "/" + node.getNodeName() + path;
      node = node.getParentNode();
    }
    
    path = ".." + path;
    
    return path;
  }
  
  /**
   * Get first child of parent which is of type Element.
   * 
   * @param parent
   * @return the first child element or null if there is none
   */
  public static Element getFirstChildElement(Element parent) {
      Element retVal = null;
      Node childNode = parent.getFirstChild();
      
      // Text, comment and processing-instruction nodes before the first element are skipped.
      while (childNode != null && ! (childNode instanceof Element)) {
          childNode = childNode.getNextSibling();
      }
      
      // check if it's really an Element
      if (childNode instanceof Element) {
          retVal = (Element)childNode;
      }
        
      return retVal;
  } // getFirstChildElement
  
  /**
   * get the first descendant {@link Element} of parent with the given namespace and local name
   * 
   * @return the element or null if not found
   */
  public static Element getChildElement(Element parent, String namespace, String localName) {
    // The search covers all descendants in document order, not only direct children. A null
    // namespace matches only elements that have no namespace.
    NodeList namedElements = parent.getElementsByTagNameNS(namespace, localName);
    if (namedElements.getLength() < 1) {
      return null;
    }
    return (Element)namedElements.item(0);
  } // getChildElement
  
  /**
   * Gets the value of an attribute without namespace.
   *
   * @param elem
   *            the element in which the attribute is sought
   * @param name
   *            the name of the attribute whose value is wanted
   * @return the value of the requested attribute or null if no such attribute is
   *         found
   */
  public static String getAttributeValue(Element elem, String name) {
    // Only an attribute without a namespace matches, so a prefixed attribute with the same local
    // name is not found.
    Attr attr = elem.getAttributeNodeNS(null, name);

    return attr == null ? null : attr.getValue();
  } // getAttributeValue
  
  /**
   * Liefert den nächsten Nachbar des übergebenen Knotens, vom Typ Element, falls
   * so einer vorhanden ist.
   *
   * @param node
   * @return the Element, wenn vohanden, sonst null
   */
  public static Element getNextSiblingElement(Node node) {
    Node sibling = node.getNextSibling();
    
    while (sibling != null && sibling.getNodeType() != Node.ELEMENT_NODE) {
      sibling = sibling.getNextSibling();
    }
    
    // The loop stops only at null or at an element, so this cast cannot fail.
    return (Element)sibling;
  } // getNextSiblingElement

  /**
   * creates a xPath expression to find an endNode within a Document. The
   * xPath expression is returned as a String. The xPath always starts with
   * the root element.
   * 
   * @param endNode
   *          the Node to create a xPath expression for
   * @return an String representing a xPath expression to the endNode
   */
  public static String getFullXPath(Node endNode) {
    return getFullXPath(null, endNode);
  }

  /**
   * creates a xPath expression to find an endNode within a Document. The
   * xPath expression is returned as a String. The xPath expression can start
   * at the given startNode.
   * 
   * @param startNode
   *          the Node to start the xPath expression from
   * @param endNode
   *          the Node to create a xPath expression for
   * @return an String representing a xPath expression from the startNode to
   *         the endNode
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public static String getFullXPath(Node startNode, Node endNode) {
    if (endNode == null) {
      throw new IllegalArgumentException("Node must not be null");
    }
    
    Node parent = null;
    // These will be in reverse order, so we use a stack to get them in the
    // correct order.
    // This will also allow us to find Elements with an id attribute and
    // change them to xyz[@id='abc']
    // type format.
    Stack hierarchy = new Stack();
    StringBuffer buffer = new StringBuffer();

    // Only attribute, element and document nodes are accepted. Any other type throws
    // IllegalStateException. An attribute's parent is taken from its owner element, because an
    // attribute's getParentNode returns null.
    hierarchy.push(endNode);
    switch (endNode.getNodeType()) {
    case Node.ATTRIBUTE_NODE:
        parent = ((Attr) endNode).getOwnerElement();
        break;
        
    case Node.ELEMENT_NODE:
        parent = endNode.getParentNode();
        break;
        
    case Node.DOCUMENT_NODE:
        parent = endNode.getParentNode();
        break;
        
    default:
        throw new IllegalStateException("Unexpected Node type" + endNode.getNodeType());
    }

    // The climb stops below the document node and before startNode, so neither of them appears in
    // the path. If startNode is not an ancestor, the path runs up to the root element.
    while (parent != null && parent.getNodeType() != Node.DOCUMENT_NODE && !parent.equals(startNode)) {
        hierarchy.push(parent);
        parent = parent.getParentNode();
    }

    Object obj = null;
    // Popping reverses the climb, so steps come out from the top down. For example, b inside a
    // inside root, with root as start, gives "a[1]/b[1]".
    while (!hierarchy.isEmpty() && null != (obj = hierarchy.pop())) {
        Node node = (Node) obj;
        boolean handled = false;

        if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element e = (Element) node;
            
          // The path never starts with "/", so a root element alone gives "root[1]". For a
          // document node nothing is appended and the result is "".
          if (buffer.length() > 0) {
            buffer.append("/");
          }

          // Add the node name.
            buffer.append(node.getNodeName());

          // See if the node has an attribute "id" or "name", and if so,
          // use that
          // instead.
          if (node.hasAttributes()) {
            // When present, id takes precedence over name, and either one replaces the position
            // index.
            if (e.hasAttribute("id")) {
              buffer.append("[@id='" + e.getAttribute("id") + "']");
              handled = true;
            } else if (e.hasAttribute("name")) {
              buffer.append("[@name='" + e.getAttribute("name") + "']");
              handled = true;
            }
          }

          if (!handled) {
            // The position counts earlier element siblings with the same name and starts at 1.
            // For example, the third item element gets "item[3]".
            int prev_siblings = 1;
            Node prev_sibling = node.getPreviousSibling();
            while (null != prev_sibling) {
              if (prev_sibling.getNodeType() == node.getNodeType()) {
                if (prev_sibling.getNodeName().equals(node.getNodeName())) {
                  prev_siblings++;
                }
              }
              prev_sibling = prev_sibling.getPreviousSibling();
            }
            
            buffer.append("[" + prev_siblings + "]");
          }
        } else if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
          // An attribute is added as a final "/@name" step after its owner element.
          buffer.append("/@");
          buffer.append(node.getNodeName());
        }
    }
    
    return buffer.toString();
  }  
}
