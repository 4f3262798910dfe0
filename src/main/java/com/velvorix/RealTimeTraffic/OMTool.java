package com.velvorix.RealTimeTraffic;

import java.util.Iterator;

import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;

public class OMTool {
	/**
	 * Only prints to the console; the count returned by the helpers is not passed back.
	 */
	public void dumpToConsole(OMDocument doc, String elementTypeName, String childTypeName) {

		OMElement documentElement = doc.getOMDocumentElement();

		// If child is not null the search will be for whether the top level element has a child with
		// that name
		// otherwise the search will be for the top level element name
		if (childTypeName != null) {
			countElementWithChild(documentElement, 0, elementTypeName, childTypeName);
		} else {
			countElements(documentElement, 0, elementTypeName);
		}

	}

	/**
	 * A matching element is counted but not searched further, so matches nested inside a match are
	 * not counted. Only the call at level 0 prints the total.
	 */
	private int countElements(OMElement element, int level, String elementTypeName) {
		Iterator<?> iter = element.getChildren();
		OMNode node;
		OMElement child;
		int count = 0;
		while (iter.hasNext()) {
			node = (OMNode) iter.next();

			if (node.getType() == OMNode.ELEMENT_NODE) {
				child = (OMElement) node;

				if (child.getLocalName().equals(elementTypeName)) {
					count++;
					System.out.println("Found element : " + child.getLocalName() + " ---- " + child);
				} else
					count += countElements(child, level + 1, elementTypeName);

			}

		}

		if (level == 0)
			System.out.println(elementTypeName + " elements found " + count + " times.");
		return count;
	}

	private int countElementWithChild(OMElement element, int level, String elementTypeName,
			String childTypeName) {
		Iterator<?> iter = element.getChildren();
		OMNode node;
		OMElement child;
		int count = 0;
		while (iter.hasNext()) {
			node = (OMNode) iter.next();
			if (node.getType() == OMNode.ELEMENT_NODE) {
				child = (OMElement) node;

				if (child.getLocalName().equals(elementTypeName)) {
					OMElement child2 = null;
					// Deep search, so the named child counts at any depth below the matching
					// element.
					if ((child2 = getFirstChild(child, childTypeName, true)) != null) {
						count++;
						System.out.println("Found element : " + child.getLocalName() + " ---- " + child);
						System.out.println("Child : " + child.getLocalName() + " ---- " + child2);
					}
				} else
					count += countElementWithChild(child, level + 1, elementTypeName, childTypeName);

			}

		}

		if (level == 0)
			System.out.println(elementTypeName + " elements with child " + childTypeName + " found " + count
					+ " times.");
		return count;
	}

	/**
	 * This utility method retrieves the first child matching the localname passed in
	 * 
	 * @param element -
	 *            on which this method needs to get called
	 * @param childTypeName -
	 *            local name of the child required
	 * @param deep -
	 *            If a matching child is not found an recursive search for a child in all the children of
	 *            this element till a matching local name is found
	 * @return a matching child of this element
	 */
	public static OMElement getFirstChild(OMElement element, String childTypeName, boolean deep) {
		// A null element yields null rather than an exception.
		if (element == null)
			return null;
		OMElement child = null;
		Iterator<?> iter = element.getChildren();
		OMNode node;
		// Depth-first: a match deep in an earlier sibling wins over a direct child that comes
		// later.
		while (iter.hasNext()) {
			node = (OMNode) iter.next();
			if (node.getType() == OMNode.ELEMENT_NODE) {
				child = (OMElement) node;

				if (child.getLocalName().equals(childTypeName))
					return child;
				else if (deep) {
					OMElement found = getFirstChild(child, childTypeName, deep);
					if (found != null)
						return found;
				}
			}

		}
		return null;
	}

	/**
	 * Collects text from descendants only; the element's own direct text is not included. Empty
	 * parts are skipped, so no doubled separators appear. A null element yields "".
	 */
	public static String getAllTextIncludingChildren(OMElement elm, String separator) {
		if (elm == null)
			return "";
		
		StringBuilder result = new StringBuilder();
		String elmCont;
		OMElement child;

		Iterator<?> iter = elm.getChildElements();
		while (iter.hasNext()) {

			child = (OMElement) iter.next();
			
			// handle text
			elmCont = child.getText().trim();
			if (elmCont.length() != 0) {
				if (result.length() != 0)
					result.append(separator);
				result.append(elmCont);
			}
				
			// is there child
			elmCont = getAllTextIncludingChildren(child, separator);
			if (elmCont.length() != 0) {
				if (result.length() != 0)
					result.append(separator);
				result.append(elmCont);
			}
			
		}

		return result.toString().trim();
	}

}
