/*
 * Stand-in for the AdMarvel SDK's AdMarvelXMLReader (ad mediation SDK, not served): parses the ad
 * server's XML answer (JDK DOM) and gives its root element with the root's attributes.
 */
package com.admarvel.android.ads;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

public class AdMarvelXMLReader {
	private final AdMarvelXMLElement root = new AdMarvelXMLElement();

	public AdMarvelXMLReader(String xml) throws Exception {
		Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			root.getAttributes().put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
	}

	public AdMarvelXMLElement getParsedXMLData() {
		return root;
	}
}
