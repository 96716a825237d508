/*
 * Wraps a DOM Element so XML can be read and edited through one small type. Navigation methods
 * turn DOM node lists into lists of new facades and drop every node that is not an element. Edit
 * methods change the wrapped element in place, creating new nodes through its owner document. Each
 * facade holds only its element, so two facades for the same node see each other's changes. The
 * main method parses a file, reads a few values, then builds small element trees and prints names.
 */
package nl.cyrofen.util;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.AttributeNode;
import org.apache.crimson.tree.ElementNode;
import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 
 * Facade for XML document merge actions
 *
 * 
 */
public class DocumentFacade
{
  protected Element element;
  
  public Document getDocument()
  {
    return element.getOwnerDocument();
  }
  
  /**
   * Wraps the root element, which is null for a document without one; getChilds() is the only
   * method that checks for a null element.
   */
  public DocumentFacade(Document doc)
  {
    element = doc.getDocumentElement();
  }
  
  
  public DocumentFacade(Element element)
  {
    this.element = element;
  }
  
  
  public String getName()
  {
    return element.getTagName();
  }
  
  public String getAttribute(String name)
  {
    return element.getAttribute(name);
  }
  
  
  /**
   * Returns list of childs
   * @param name - child's name
   * @return List<DocumentFacade>
   */
  public List getChilds(String name)
  {
    // getElementsByTagName searches all descendants in document order, not only direct children,
    // so getChild(name) can return a match at any depth.
    NodeList list = element.getElementsByTagName(name);
    return convertNodeList2DocumentFacadeList(list);
  }
  
  public List getChilds()
  {
    if (element == null)
      return new LinkedList();
    // Unlike the named variant, this lists only direct children, including text and comment nodes,
    // which the conversion then drops.
    NodeList list = element.getChildNodes();
    return convertNodeList2DocumentFacadeList(list);
  }
  
  public DocumentFacade getChild(String name)
  {
    List list = getChilds(name);
    return getSingle(list);
  }
  
  public DocumentFacade getChild()
  {
    List list = getChilds();
    return getSingle(list);
  }
  
  /**
   * Returns the first facade, or null when the list is empty.
   */
  protected static DocumentFacade getSingle(List list)
  {
    if (list.size()>0)
      return  (DocumentFacade) list.get(0);
    return null;    
  }
  
  
  protected static DocumentFacade convertElement2DocumentFacade(Element element)
  {
    return new DocumentFacade(element);
  }
  
  protected static List convertNodeList2ElementList(NodeList nodeList)
  {
    List elementList = new LinkedList();
    for (int i = 0; i < nodeList.getLength(); i++)
    {
      Node node = nodeList.item(i);
      // Keeps only elements, so text, comment and processing-instruction nodes never become
      // facades.
      if (node instanceof Element)
      {
        elementList.add(node);
      }
    }
    return elementList;
    
  }
  
  protected static List convertElementList2DocumentFacadeList(List elementList)
  {
    List documentFacadeList = new LinkedList();
    for (int i = 0; i < elementList.size(); i++)
    {
      Element element = (Element) elementList.get(i);
      documentFacadeList.add(convertElement2DocumentFacade(element));
    }
    return documentFacadeList;
    
  }
  
  protected static List convertNodeList2DocumentFacadeList(NodeList list)
  {
    return convertElementList2DocumentFacadeList(convertNodeList2ElementList(list));
  }
  
  /**
   * Adds attribute
   * @param name - atribute's name
   */
  public void addAttribute(String name)
  {
    // Sets the attribute with an empty value on the element.
    element.setAttribute(name, "");
  }
  
  public void setAttribute(String name, String value)
  {
    // A null value leaves any existing attribute untouched; it neither removes it nor sets it to
    // empty.
    if (value != null)
      element.setAttribute(name, value);
  }
  
  public void removeAttribute(String name)
  {
    element.removeAttribute(name);

  }
  
  public DocumentFacade addChild(String name)
  {
    // The child must be created by the same owner document before it can be appended; it becomes
    // the last child.
    Element child = element.getOwnerDocument().createElement(name); 
    element.appendChild(child);
    return new DocumentFacade(child);
    
  }
  
  public DocumentFacade getParent()
  {
    Node node = element.getParentNode();
    // The root element's parent is the Document node, not an Element, so the root gets null here.
    if (node  instanceof Element)
      return convertElement2DocumentFacade((Element)node); 
    return null;
    
  }
  
  public String getValue()
  {
    // Joins only direct text and CDATA children; for <a>x<b>y</b>z</a> the result is "xz", since
    // "y" sits in a nested element.
    StringBuffer text = new StringBuffer();
    NodeList children = element.getChildNodes();
    for (int i = 0; i < children.getLength(); i++)
    {
      Node child = children.item(i);
      if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
        text.append(child.getNodeValue());
    }
    return text.toString();
  }
  
  public static void main(String[] args)
  {
    String fileName = "c:\\web.xml";
    File file = new File(fileName);

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    Document doc = null;
    // If parsing fails, doc stays null and the reading block below is skipped.
    try
    {
      DocumentBuilder builder = factory.newDocumentBuilder();
      doc = builder.parse(file); 
    } 
    catch (SAXException e)
    {
      e.printStackTrace();
    } 
    catch (IOException e)
    {
      e.printStackTrace();
    } catch (ParserConfigurationException e)
    {
      e.printStackTrace();
    }

    if (doc != null)
    {
      DocumentFacade df = new DocumentFacade(doc);
      System.out.println(df.getAttribute("xmlns"));
      DocumentFacade filter = df.getChild("filter");
      System.out.println(filter.getAttribute("test"));
      DocumentFacade filterName = filter.getChild("filter-name");
      System.out.println(filterName.getAttribute("test"));
      System.out.println(filterName.getValue());
      df.setAttribute("xxx", "ccc");
     
    }
    
    System.out.println("////////////////");
    
    Document docs = new XmlDocument();
    
    // The root is an ElementNode built without a tag name, then wrapped as the document element.
    docs.appendChild(new ElementNode());
    System.out.println(docs.getDocumentElement());
    DocumentFacade fac = new DocumentFacade(docs);
    
   
    // addChild returns the new child's facade, so its attribute can be set in the same expression.
    fac.addChild("test0").setAttribute("test0A", "value");
    fac.addChild("test1").setAttribute("test1A", "value");
    
    // Lists the two direct children just added, test0 and test1, whose names are printed below.
    List list = fac.getChilds();
    DocumentFacade df;
    
    Document d = new XmlDocument();
    Element elem = new ElementNode();
    for (int i=0; i<list.size(); i++)
    {
      df = (DocumentFacade) list.get(i);
      System.out.println(df.getName());
    }
    df = new DocumentFacade(elem);
    DocumentFacade facade = df.addChild("test");
    facade.setAttribute("testAttr", "attribute");
    
    // Builds the nested tree test > qwerty > test, with sd as a second child of test.
    DocumentFacade ddf = facade.addChild("qwerty");
    ddf.addChild("test");
    facade.addChild("sd");
    StringBuffer buf = new StringBuffer();
    System.out.println(doc);
    
    
    doc.setNodeValue("  ");
  }

}
