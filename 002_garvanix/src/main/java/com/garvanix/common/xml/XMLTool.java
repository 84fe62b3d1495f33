package com.garvanix.common.xml;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class XMLTool {

	/**
	 * Serializes a DOM node and its subtree.
	 * @param node the node
	 * @param omitDeclaration true to leave the XML declaration out
	 * @param indent true to indent the output
	 */
	public static String Node2String(Node node, boolean omitDeclaration, boolean indent) {
		try {
			Transformer tf = TransformerFactory.newInstance().newTransformer();
			tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
			tf.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
			tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			StringWriter w = new StringWriter();
			tf.transform(new DOMSource(node), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
