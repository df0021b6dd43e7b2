package com.valmevia.tools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Lector DOM de ficheros XML (imsmanifest.xml de los paquetes)
 */
public class XMLDOMParser {

	/**
	 * Lee el XML entero; los errores de lectura o de formato llegan al que llama
	 */
	public Document getDocument(InputStream inputStream) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
	}//getDocument

	/**
	 * Texto del primer hijo directo del elemento con esa etiqueta, o "" si no lo tiene
	 */
	public String getValue(Element item, String tag) {
		NodeList children = item.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(tag)) {
				return child.getTextContent();
			}
		}
		return "";
	}//getValue
}
