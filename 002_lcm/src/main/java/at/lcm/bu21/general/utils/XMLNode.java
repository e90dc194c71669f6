/*
 * Holds one XML element as a mutable tree: a name, an ordered list of attribute name/value pairs,
 * child nodes and text. The reader constructor builds a whole subtree recursively from a StAX
 * reader, and writeXML writes it back through an XMLStreamWriter. The attribute and child lists
 * stay null while empty. They are created on first add and set back to null when a removal empties
 * them, so every accessor checks for null. Text is kept only for elements without child elements,
 * both when parsing and when writing.
 */
package at.lcm.bu21.general.utils;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class XMLNode {

	private String name = null;

	private ArrayList<Pair<String, String>> attributes = null;
	private ArrayList<XMLNode> nodes = null;

	private String text = null;


	public XMLNode(String name) {
		this.name = name;
	}

	/**
	 * The reader must be on a START_ELEMENT. Only local names are kept, so namespace prefixes are
	 * dropped. On return the reader sits on the event after this element's END_ELEMENT.
	 */
	public XMLNode(XMLStreamReader xmlReader) throws XMLStreamException {
		name = xmlReader.getLocalName();

		for (int i = 0; i < xmlReader.getAttributeCount(); i++) {
			if (attributes == null) {
				attributes = new ArrayList<Pair<String, String>>(xmlReader.getAttributeCount());
			}

			attributes.add(new Pair<String, String>(xmlReader.getAttributeLocalName(i), xmlReader.getAttributeValue(i)));
		}

		// Moves to the first content event, so an empty element such as <a/> skips straight to the
		// final next().
		xmlReader.next();

		if (xmlReader.getEventType() != XMLStreamConstants.END_ELEMENT) {
			switch (xmlReader.getEventType()) {
				case XMLStreamConstants.CHARACTERS:
					// A StAX parser may split one text run into several CHARACTERS events, so they
					// are concatenated until another event type appears.
					text = new String();
					while (xmlReader.getEventType() == XMLStreamConstants.CHARACTERS) {
						text += xmlReader.getText();
						xmlReader.next();
					}

					// When the text is followed by a child element, there is no break here, so
					// control falls through into the START_ELEMENT case with the reader already on
					// the child.
					if (xmlReader.getEventType() != XMLStreamConstants.START_ELEMENT) {
						break;
					}
					// Text before the first child element is treated as indentation.
					text = null;
				case XMLStreamConstants.START_ELEMENT:
					nodes = new ArrayList<XMLNode>(1);
					// Each child constructor consumes its own subtree, so the loop ends on this
					// element's END_ELEMENT. Whitespace between child elements, such as
					// indentation, is skipped; other content throws.
					while (xmlReader.getEventType() != XMLStreamConstants.END_ELEMENT) {
						if (xmlReader.getEventType() == XMLStreamConstants.START_ELEMENT) {
							nodes.add(new XMLNode(xmlReader));
						} else if (xmlReader.isWhiteSpace()) {
							xmlReader.next();
						} else {
							throw new XMLStreamException("Invalid tag by reading File");
						}
					}
					break;
				default:
					// Any other first event, such as a comment, is rejected.
					throw new XMLStreamException("Invalid tag by reading File");
			}
		}

		// Steps past this element's END_ELEMENT, so a parent's child loop sees the next sibling
		// event.
		xmlReader.next();
	}

	@Override
	public XMLNode clone() {
		XMLNode clone = new XMLNode(getName());

		clone.text = this.text;

		if (attributes != null) {
			clone.attributes = new ArrayList<>(attributes.size());
			for (Pair<String, String> p : attributes) {
				clone.attributes.add(new Pair<>(p.getFirst(), p.getSecond()));
			}
		}

		return clone;
	}

	public XMLNode deepClone() {
		XMLNode clone = clone();

		if (nodes != null) {
			clone.nodes = new ArrayList<>(nodes.size());
			for (XMLNode n : nodes) {
				clone.nodes.add(n.deepClone());
			}
		}

		return clone;
	}

	/**
	 * Children are written before the end tag, and text is written only when the node has no
	 * children.
	 */
	public void writeXML(XMLStreamWriter xmlWriter) throws XMLStreamException {
		xmlWriter.writeStartElement(name);
		if (attributes != null) {
			for (Pair<String, String> attr : attributes) {
				xmlWriter.writeAttribute(attr.getFirst(), attr.getSecond());
			}
		}

		if (nodes != null) {
			for (int i = 0; i < nodes.size(); i++) {
				nodes.get(i).writeXML(xmlWriter);
			}
			if (text != null) {
				// wann gibt es das?
			}
		} else if (text != null) {
			xmlWriter.writeCharacters(text);
		}
		xmlWriter.writeEndElement();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Returns a fresh array of {name, value} rows, or an empty array when there are no attributes,
	 * never null.
	 */
	public String[][] getAttributes() {
		String[][] attr;

		if (attributes != null) {
			attr = new String[attributes.size()][];

			for (int k = 0; k < attr.length; k++) {
				Pair<String, String> a = attributes.get(k);
				attr[k] = new String[] {a.getFirst(), a.getSecond()};
			}
		} else {
			attr = new String[0][];
		}

		return attr;
	}

	/**
	 * Scans the whole list, so with duplicate names the last match wins.
	 */
	private Pair<String, String> getAttr(String key) {
		Pair<String, String> attr = null;

		if (attributes != null) {
			for (Pair<String, String> a : attributes) {
				if (a.getFirst().compareTo(key) == 0) {
					attr = a;
				}
			}
		}

		return attr;
	}

	public String getAttribute(String key) {
		String val = null;
		Pair<String, String> attr = null;

		attr = getAttr(key);

		if (attr != null) {
			val = attr.getSecond();
		}

		return val;
	}

	/**
	 * Updates the matching pair in place, keeping its position, or appends a new pair at the end.
	 */
	public void setAttribute(String key, String value) {
		Pair<String, String> attr = null;

		attr = getAttr(key);

		if (attr != null) {
			attr.setSecond(value);
		} else {
			if (attributes == null) {
				attributes = new ArrayList<Pair<String, String>>(1);
			}

			attributes.add(new Pair<String, String>(key, value));
		}
	}

	/**
	 * Removes the first match only. The break is needed because continuing a for-each after remove
	 * would throw ConcurrentModificationException.
	 */
	public String rmAttribute(String key) {
		String val = null;

		if (attributes != null) {
			for (Pair<String, String> a : attributes) {
				if (a.getFirst().compareTo(key) == 0) {
					attributes.remove(a);
					val = a.getSecond();
					break;
				}
			}

			// Resetting to null keeps an emptied node equal to a fresh one, since equals treats
			// null and a non-null list as different.
			if (attributes.size() == 0) {
				attributes = null;
			}
		}

		return val;
	}

	public void clearAttributes() {
		attributes = null;
	}

	public int getNodeSize() {
		int size = 0;

		if (nodes != null) {
			size = nodes.size();
		}

		return size;
	}

	public XMLNode[] getNodes() {
		XMLNode[] n = new XMLNode[0];

		if (nodes != null) {
			n = nodes.toArray(n);
		}

		return n;
	}

	/**
	 * Returns null only when there are no children; a bad index on a non-empty list throws
	 * IndexOutOfBoundsException.
	 */
	public XMLNode getNode(int index) {
		XMLNode node = null;

		if (nodes != null) {
			node = nodes.get(index);
		}

		return node;
	}

	public void addNode(XMLNode node) {
		if (nodes == null) {
			nodes = new ArrayList<XMLNode>(1);
		}

		nodes.add(node);
	}

	public void addNode(int index, XMLNode node) {
		if (nodes == null) {
			nodes = new ArrayList<XMLNode>(1);
		}

		nodes.add(index, node);
	}

	/**
	 * Needs an existing child at index, because ArrayList.set cannot grow the list.
	 */
	public void setNode(int index, XMLNode node) {
		if (nodes == null) {
			nodes = new ArrayList<XMLNode>(1);
		}

		nodes.set(index, node);
	}

	public XMLNode rmNode(int index) {
		XMLNode node = null;

		if (nodes != null) {
			node = nodes.remove(index);

			if (nodes.size() == 0) {
				nodes = null;
			}
		}

		return node;
	}

	public void clearNodes() {
		nodes = null;
	}

	/**
	 * Attribute order is ignored: sizes must match and each pair must be contained, via Pair's
	 * equals. Children are compared in order by List.equals, which recurses into this method.
	 */
	@Override
	public boolean equals(Object obj) {

		if(this == obj) return true;
		if(obj == null) return false;
		if(getClass() != obj.getClass()) return false;

		XMLNode other = (XMLNode) obj;

		// name
		if(name == null) {
			if(other.name != null) return false;
		} else if(!name.equals(other.name)) return false;

		// text
		if(text == null) {
			if(other.text != null) return false;
		} else if(!text.equals(other.text)) {
			// Differing texts make the nodes unequal.
			return false;
		}

		// attributes
		if(attributes == null) {
			if(other.attributes != null) return false;
		} else {
			if(other.attributes == null || attributes.size() != other.attributes.size()) return false;
			for(Pair<String, String> p : attributes) {
				if(!other.attributes.contains(p)) return false;
			}
		}

		// nodes
		if(nodes == null) {
			if(other.nodes != null) return false;
		} else if(!nodes.equals(other.nodes)) return false;

		return true;
	}
}
