/*
 * Reads the child elements of one Alert-C XML element into public fields and renders a short
 * one-line summary of them. parse walks the children once. It picks a branch by the first letter
 * of each element's local name, then matches the full name case-insensitively against the tag
 * constants at the bottom, storing the text as is or converting it to int or long. Names that
 * match no constant are logged and skipped, so parsing continues past them. getContentAsText reads
 * the fields that parse filled, so parse is meant to run first; fields it never saw keep their
 * Java defaults of 0 or null.
 */
package com.velvorix.RealTimeTraffic;

import com.velvorix.RDF_Viewer.util.ResultTextitem;

import java.util.Iterator;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;

public class AlertC implements ResultTextitem {
	protected void parse(OMElement parent) {
		// Only direct children are visited; elements nested below them are not read here.
		Iterator<OMElement> acItr = parent.getChildElements();
		OMElement acElm = null;
		while (acItr.hasNext()) {
			acElm = acItr.next();
			if (acElm == null) {
				continue;
			}
			// Switching on the first character narrows each element to a few candidate names; for
			// example "urgency" lands in case 'u' and then matches URGENCY ignoring case.
			switch(acElm.getLocalName().charAt(0)) {
			case 'a': case 'A':
				if (acElm.getLocalName().equalsIgnoreCase(ALERTC_Q)) {
					alertcQ = acElm.getText();

				} else if (acElm.getLocalName().equalsIgnoreCase(ALERTC_Q_BINARY)) {
					alertcQBinary = acElm.getText();

				} else if (acElm.getLocalName().equalsIgnoreCase(ALERTC_DURATION)) {
					alertcDuration = acElm.getText();

				} else if (acElm.getLocalName().equalsIgnoreCase(ALERTC_DIRECTION)) {
					try {
						// On a non-numeric value the exception is logged and the field keeps its
						// previous value, 0 if it was never set; the same holds for the other
						// numeric fields below.
						alertcDirection = Integer.parseInt(acElm.getText());
					} catch (NumberFormatException e) {
						Logger.getLogger(getClass()).error("Cannot parse Alert-C direction as number. \"" + acElm.getText() + "\"", e);
					}

				} else {
					printError(acElm);
				}
				break;


				case 'd': case 'D':
					if (acElm.getLocalName().equalsIgnoreCase(DESCRIPTION)) {
						description = acElm.getText();

					} else if (acElm.getLocalName().equalsIgnoreCase(DURATION)) {
						try {
							duration = Integer.parseInt(acElm.getText());
						} catch (NumberFormatException e) {
							Logger.getLogger(getClass()).error("Cannot parse duration as number. \"" + acElm.getText() + "\"", e);
						}

					} else {
						printError(acElm);
					}
					break;

				case 'e': case 'E':
					if (acElm.getLocalName().equalsIgnoreCase(EXTENT)) {
						extent = acElm.getText();

					} else {
						printError(acElm);
					}
					break;

				case 'n': case 'N':
					if (acElm.getLocalName().equalsIgnoreCase(NATURE)) {
						nature = acElm.getText();

					} else {
						printError(acElm);
					}
					break;

				case 'p': case 'P':
					if (acElm.getLocalName().equalsIgnoreCase(PHRASE_CODE)) {
						phraseCode = acElm.getText();

					} else {
						printError(acElm);
					}
					break;

				case 'q': case 'Q':
					if (acElm.getLocalName().equalsIgnoreCase(QUANTIFIERS)) {
						try {
							quantifiers = Integer.parseInt(acElm.getText());
						} catch (NumberFormatException e) {
							Logger.getLogger(getClass()).error("Cannot parse quantifiers as number. \"" + acElm.getText() + "\"", e);
						}

					} else {
						printError(acElm);
					}
					break;


				case 't': case 'T':
					if (acElm.getLocalName().equalsIgnoreCase(TRAFFIC_CODE)) {
						try {
							trafficCode = Long.parseLong(acElm.getText());
						} catch (NumberFormatException e) {
							Logger.getLogger(getClass()).error("Cannot parse traffic code as number. \"" + acElm.getText() + "\"", e);
						}

					} else {
						printError(acElm);
					}
					break;

				case 'u': case 'U':
					if (acElm.getLocalName().equalsIgnoreCase(URGENCY)) {
						urgency = acElm.getText();

					} else if (acElm.getLocalName().equalsIgnoreCase(UPDATE_CLASS)) {
						try {
							updateClass = Integer.parseInt(acElm.getText());	
						} catch (NumberFormatException e) {
							Logger.getLogger(getClass()).error("Cannot parse update class as number. \"" + acElm.getText() + "\"", e);
						}

					} else {
						printError(acElm);
					}
					break;

				default:
					printError(acElm);
					break;
			}
		}
	}

	private void printError(OMElement acElm) {
		// Wrapping the message in an Exception makes the logger print a stack trace along with the
		// element's name and its source line number.
		Logger.getLogger(getClass()).error(new Exception("Unknown attribute in " + getClass().getName() + " at line " + acElm.getLineNumber() + " Name:" + acElm.getLocalName()));
	}

	@Override
	public String getContentAsText(String lineFeed) {
		// SBUF is one static buffer shared by every instance, so it is emptied first and its
		// contents are copied out by toString before returning.
		SBUF.setLength(0);
		// lineFeed is not used, and all four fields go on one line separated by spaces; an
		// instance that parsed nothing prints "TRAFFIC_CODE: 0 URGENCY:null DURATION:0 Phrase:
		// null".
		SBUF.append(TRAFFIC_CODE).append(':').append(' ').append(trafficCode);
		SBUF.append(' ').append(URGENCY).append(':').append(urgency);
		SBUF.append(' ').append(DURATION).append(':').append(duration);
		SBUF.append(" Phrase: ").append(phraseCode);
		return SBUF.toString();
	}

	@Override
	public boolean hasGeometry() {
		return false;
	}
	
	private static final StringBuilder SBUF = new StringBuilder();
	
	/**
	 * Each constant is both the XML tag name matched in parse and, for the four summary fields,
	 * the label printed by getContentAsText; each one sits next to the field it fills.
	 */
	private static final String UPDATE_CLASS = "UPDATE_CLASS";
	public int updateClass;
	private static final String URGENCY = "URGENCY";
	public String urgency;
	private static final String TRAFFIC_CODE = "TRAFFIC_CODE";
	public long trafficCode;
	private static final String QUANTIFIERS = "QUANTIFIERS";
	public int quantifiers;
	private static final String PHRASE_CODE = "PHRASE_CODE";
	public String phraseCode;
	private static final String NATURE = "NATURE";
	public String nature;
	private static final String EXTENT = "EXTENT";
	public String extent;
	private static final String DURATION = "DURATION";
	public int duration;
	private static final String DESCRIPTION = "DESCRIPTION";
	public String description;
	private static final String ALERTC_DIRECTION = "ALERTC_DIRECTION";
	public int alertcDirection;
	private static final String ALERTC_DURATION = "ALERTC_DURATION";
	public String alertcDuration;
	private static final String ALERTC_Q_BINARY = "ALERTC_Q_BINARY";
	public String alertcQBinary;
	private static final String ALERTC_Q = "ALERTC_Q";
	public String alertcQ;
}
