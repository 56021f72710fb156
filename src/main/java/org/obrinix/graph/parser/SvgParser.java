/*
 * Round-trips stored SVG text through a DOM and, for an instance, marks the elements of the steps
 * it is at. The instance form asks ProcessInfo for the current task names and adds the class to
 * every element, at any depth, whose id equals one of them. Each call parses the text anew, so the
 * stored text never changes.
 */
package org.obrinix.graph.parser;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.obrinix.workflow.api.jbpm.ProcessInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The SVG diagram of a process, and of a process instance with the elements of the steps that it
 * is at marked: class "current-step" is added to the element whose id is the step's task name.
 */
public class SvgParser {
	public static final String CURRENT_STEP_CLASS = "current-step";

	/**
	 * Zero when built by the process-only constructor; only createProcessInstanceSvgString reads
	 * it.
	 */
	private long processInstanceId;
	private String svg;
	private ProcessInfo processInfo;

	public SvgParser(long processId, String svg, ProcessInfo processInfo) {
		this(processId, 0, svg, processInfo);
	}

	public SvgParser(long processId, long processInstanceId, String svg, ProcessInfo processInfo) {
		this.processInstanceId = processInstanceId;
		this.svg = svg;
		this.processInfo = processInfo;
	}

	/**
	 * The diagram as SVG text; malformed SVG throws.
	 */
	public String createProcessSvgString() throws Exception {
		return toText(parse());
	}

	/**
	 * The diagram with the instance's current steps marked; malformed SVG throws.
	 */
	public String createProcessInstanceSvgString() throws Exception {
		Document document = parse();
		// Every element of the document, root included, in document order; the list is scanned
		// once per task name.
		NodeList elements = document.getElementsByTagName("*");
		for (String taskName : processInfo.getCurrentTaskNames(processInstanceId)) {
			for (int i = 0; i < elements.getLength(); i++) {
				Element element = (Element) elements.item(i);
				if (taskName.equals(element.getAttribute("id"))) {
					// getAttribute gives "" for a missing class, so trim leaves just current-step;
					// class "box" becomes "box current-step". A task name listed twice adds the
					// class twice.
					element.setAttribute("class",
							(element.getAttribute("class") + " " + CURRENT_STEP_CLASS).trim());
				}
			}
		}
		return toText(document);
	}

	private Document parse() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(svg)));
	}

	private static String toText(Document document) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// The output starts at the root element, with no XML declaration.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}
}
