/*
 * Reads XML Schema text with a namespace-aware DOM parser and keeps every element declaration in
 * the XML Schema namespace, nested ones included, as a name-to-type entry in document order.
 */
package org.obrinix.metadata;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The data schema of a form: the elements that its XML Schema declares, by name, with their type.
 */
public class SchemaDefinition {
	private String name = null;
	/**
	 * A LinkedHashMap keeps declaration order; a second declaration with the same name replaces
	 * the type but keeps the first position.
	 */
	private Map<String, String> fields = new LinkedHashMap<String, String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The declared elements, name to type ("" for an element with no type attribute).
	 */
	public Map<String, String> getFields() {
		return fields;
	}

	/**
	 * Reads the XML Schema text; malformed text throws.
	 */
	public static SchemaDefinition parseSchema(String dataSchema) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		NodeList elements = factory.newDocumentBuilder()
				.parse(new InputSource(new StringReader(dataSchema)))
				.getElementsByTagNameNS(XMLConstants.W3C_XML_SCHEMA_NS_URI, "element");
		// The name stays null here; callers set it.
		SchemaDefinition schemaDefinition = new SchemaDefinition();
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			// Types keep their prefix as written, for example amount maps to "xs:decimal"; an
			// element without a name attribute is stored under "".
			schemaDefinition.fields.put(element.getAttribute("name"), element.getAttribute("type"));
		}
		return schemaDefinition;
	}
}
