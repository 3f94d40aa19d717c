/*
 * Exercises XmlUtils in three areas. Reading from a classpath resource, a file, a stream and an
 * InputSource must give equal DOMs. Writing must use the requested encoding and leave the file
 * closed. The navigation and path-naming helpers are checked on small inline documents. The
 * sample.xml resource is read once through the helper and once as raw bytes, so the file, stream
 * and string cases all get the same content.
 */
package de.braravel.bmu.rule.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.braravel.bmu.rule.error.BMUException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

class XmlUtilsTest {

  /**
   * The string reaches the parser through a StringReader, so it is read as characters and no byte
   * encoding applies.
   */
  private static Document parse(String xml) throws BMUException {
    return XmlUtils.readFromSource(new InputSource(new StringReader(xml)));
  } // parse

  @Test
  void readsFromFileResourceStreamAndSource(@TempDir Path dir) throws Exception {
    Document fromResource = XmlUtils.readFromResource("/sample.xml", null);
    assertEquals("item", XmlUtils.getFirstChildElement(fromResource.getDocumentElement()).getLocalName());
    byte[] bytes = XmlUtils.class.getResourceAsStream("/sample.xml").readAllBytes();
    Path file = Files.write(dir.resolve("sample.xml"), bytes);

    assertTrue(fromResource.isEqualNode(XmlUtils.readFromFile(file.toString())));
    assertTrue(fromResource.isEqualNode(XmlUtils.readFromStream(new ByteArrayInputStream(bytes))));
    assertTrue(fromResource.isEqualNode(parse(new String(bytes, StandardCharsets.UTF_8))));

    // For a missing file the message must begin with "File not found".
    BMUException e = assertThrows(BMUException.class, () -> XmlUtils.readFromFile(dir.resolve("no.xml").toString()));
    assertTrue(e.getMessage().startsWith("File not found"), e.getMessage());
    assertThrows(BMUException.class, () -> XmlUtils.readFromResource("/no.xml", null));
  }

  @Test
  void writesAndSerializesInTheGivenEncoding(@TempDir Path dir) throws Exception {
    Document doc = XmlUtils.newDocument(true);
    // The element has no namespace. Its text is a character outside ASCII, so it comes out as one
    // byte in ISO-8859-1 and two in UTF-8, which makes the encoding visible.
    doc.appendChild(doc.createElementNS(null, "name")).setTextContent("\u00e4");
    String file = dir.resolve("out.xml").toString();
    XmlUtils.writeToFile(doc, file, "UTF-8");
    // On Linux /proc/self/fd lists the open files; the written file must not be among them.
    for (File fd : new File("/proc/self/fd").listFiles()) {
      assertNotEquals(new File(file).getCanonicalPath(), fd.getCanonicalPath());
    }
    assertTrue(doc.isEqualNode(XmlUtils.readFromFile(file)));

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    XmlUtils.writeToStream(doc, out, "ISO-8859-1");
    String latin1 = out.toString(StandardCharsets.ISO_8859_1);
    // The declaration must name the requested encoding, and the output must end with the element
    // itself, with nothing after it.
    assertTrue(latin1.contains("encoding=\"ISO-8859-1\"") && latin1.endsWith("<name>\u00e4</name>"), latin1);

    // serialize takes no encoding, and the test expects UTF-8.
    String utf8 = new String(XmlUtils.serialize(doc), StandardCharsets.UTF_8);
    assertTrue(utf8.contains("encoding=\"UTF-8\"") && utf8.endsWith("<name>\u00e4</name>"), utf8);
    // An unknown charset name must be reported as BMUException.
    assertThrows(BMUException.class, () -> XmlUtils.writeToStream(doc, new ByteArrayOutputStream(), "NO-SUCH"));
  }

  @Test
  void walksTheDom() throws Exception {
    // The comment, the text and the whitespace between elements are skipped, so only a and c count
    // as child elements.
    Element root = parse("<r xmlns:p='urn:p'><!-- c -->text<a p:k='1'/> <c k='2'><p:b/></c></r>")
        .getDocumentElement();
    Element a = XmlUtils.getFirstChildElement(root);
    assertEquals("a", a.getNodeName());
    Element c = XmlUtils.getNextSiblingElement(a);
    assertEquals("c", c.getNodeName());
    assertNull(XmlUtils.getNextSiblingElement(c));

    // p:b is a child of c, not of root, yet it is found. The assertion therefore requires the
    // search to reach below direct children.
    assertEquals("p:b", XmlUtils.getChildElement(root, "urn:p", "b").getNodeName());
    // No element in urn:p is named c; the only c has no namespace.
    assertNull(XmlUtils.getChildElement(root, "urn:p", "c"));
    // The only attribute on a is the namespaced p:k, so looking up the plain name k finds nothing.
    assertNull(XmlUtils.getAttributeValue(a, "k"));
    assertEquals("2", XmlUtils.getAttributeValue(c, "k"));
  }

  @Test
  void namesNodes() throws Exception {
    // In the traced paths, root gives r[1]; x carries an id, so it is written as x[@id='k']
    // instead of by position. The first i has a name, so it is written as i[@name='n']. The third
    // i has no attributes and is written by its position, i[3].
    Element root = parse("<r><i/><x id='k'><i name='n'/><i/><i/></x></r>").getDocumentElement();
    Element x = XmlUtils.getNextSiblingElement(XmlUtils.getFirstChildElement(root));
    Element named = XmlUtils.getFirstChildElement(x);
    Element third = XmlUtils.getNextSiblingElement(XmlUtils.getNextSiblingElement(named));

    assertEquals("../x/i", XmlUtils.getNodePathShort(third));
    assertEquals("r[1]/x[@id='k']/i[3]", XmlUtils.getFullXPath(third));
    assertEquals("r[1]/x[@id='k']/i[@name='n']", XmlUtils.getFullXPath(named));
    assertEquals("r[1]/x[@id='k']/@id", XmlUtils.getFullXPath(x.getAttributeNode("id")));
    // With root as the context node, the path starts below root and leaves out r[1].
    assertEquals("x[@id='k']/i[3]", XmlUtils.getFullXPath(root, third));

    assertThrows(IllegalArgumentException.class, () -> XmlUtils.getFullXPath(null));
    // A text node must fail with IllegalStateException, and a null node with
    // IllegalArgumentException.
    assertThrows(IllegalStateException.class, () -> XmlUtils.getFullXPath(root.getOwnerDocument().createTextNode("t")));
  }
}
