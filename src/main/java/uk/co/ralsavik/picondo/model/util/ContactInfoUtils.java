/*
 * Converts a contact between three forms: the QSO entity, the ContactInfo object and a flat XML
 * document. fromQSO copies only fields that hold a usable value and always builds the timestamp
 * from the QSO's date and start time. The XML methods map child element names to ContactInfo field
 * names by reflection in both directions, so renaming a field also renames its XML tag. A fixed
 * table maps band names to frequency strings.
 */
package uk.co.ralsavik.picondo.model.util;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import uk.co.ralsavik.picondo.App;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.pojo.ContactInfo;

public class ContactInfoUtils {

	/**
	 * Keys are exact, case-sensitive band names such as "20m"; an unknown band returns null from
	 * getFrequencyBand.
	 */
	private static final Map<String, String> BAND_FREQUENCIES = new HashMap<>();

	static {
		BAND_FREQUENCIES.put("160m", "1.8");
		BAND_FREQUENCIES.put("80m", "3.5");
		BAND_FREQUENCIES.put("60m", "5.3");
		BAND_FREQUENCIES.put("40m", "7.0");
		BAND_FREQUENCIES.put("30m", "10.1");
		BAND_FREQUENCIES.put("20m", "14.0");
		BAND_FREQUENCIES.put("17m", "18.1");
		BAND_FREQUENCIES.put("15m", "21.0");
		BAND_FREQUENCIES.put("12m", "24.9");
		BAND_FREQUENCIES.put("10m", "28.0");
		BAND_FREQUENCIES.put("6m", "50.0");
		BAND_FREQUENCIES.put("2m", "144");
		BAND_FREQUENCIES.put("70cm", "432");
	}

	public static String getFrequencyBand(String band) {
		return BAND_FREQUENCIES.get(band);
	}

	/**
	 * Text fields rejected by ValidUtils.getIfPresent stay unset on the result rather than being
	 * copied as blank.
	 */
	public static ContactInfo fromQSO(QSO qso) {
		ContactInfo c = new ContactInfo();
		c.setApp(App.APP_NAME);
		if (ValidUtils.getIfPresent(qso.getBand()) != null) {
			c.setBand(qso.getBand());
		}
		if (ValidUtils.getIfPresent(qso.getCall()) != null) {
			c.setCall(qso.getCall());
		}
		if (ValidUtils.getIfPresent(qso.getComment()) != null) {
			c.setComment(qso.getComment());
		}
		if (ValidUtils.getIfPresent(qso.getGridsquare()) != null) {
			c.setGridsquare(qso.getGridsquare());
		}
		if (ValidUtils.getIfPresent(qso.getMode()) != null) {
			c.setMode(qso.getMode());
		}
		if (ValidUtils.getIfPresent(qso.getStationCallsign()) != null) {
			c.setMycall(qso.getStationCallsign());
		}
		if (ValidUtils.getIfPresent(qso.getName()) != null) {
			c.setName(qso.getName());
		}
		if (ValidUtils.getIfPresent(qso.getOperator()) != null) {
			c.setOperator(qso.getOperator());
		}
		if (ValidUtils.getIfPresent(qso.getQth()) != null) {
			c.setQth(qso.getQth());
		}
		if (ValidUtils.getIfPresent(qso.getRstRcvd()) != null) {
			c.setRcv(qso.getRstRcvd());
		}
		// Serial numbers are copied only when present and not negative, so -1 counts as no serial.
		if (qso.getSrx() != null && qso.getSrx() > -1) {
			c.setRcvnr(String.valueOf(qso.getSrx()));
		}
		if (qso.getStx() != null && qso.getStx() > -1) {
			c.setSntnr(String.valueOf(qso.getStx()));
		}
		if (ValidUtils.getIfPresent(qso.getRstSent()) != null) {
			c.setSnt(qso.getRstSent());
		}
		// The single QSO frequency fills both the transmit and the receive frequency.
		if (ValidUtils.getIfPresent(qso.getFreq()) != null) {
			c.setTxfreq(qso.getFreq());
			c.setRxfreq(qso.getFreq());
		}
		// Always set, so a QSO with a null date or start time makes this line throw
		// NullPointerException.
		c.setTimestamp(TimeUtils.fullDateTimeFormatter.format(qso.getQsoDate().atTime(qso.getTimeOn())));
		return c;
	}

	/**
	 * Reads the root's direct child elements and stores each one's trimmed text in the ContactInfo
	 * field of the same name, with blank text stored as null.
	 */
	public static ContactInfo fromXml(String xml) throws Exception {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// reject DOCTYPE declarations so no external entities are resolved
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(new InputSource(new StringReader(xml)));
		doc.getDocumentElement().normalize();

		ContactInfo info = new ContactInfo();

		Node root = doc.getDocumentElement();
		NodeList nodes = root.getChildNodes();

		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			// getTextContent joins the text of all descendants, so a nested element still yields
			// one string, and a repeated tag ends with its last value.
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				String value = n.getTextContent();
				if (value != null) {
					value = value.trim();
				}
				if (value == null || value.isEmpty()) {
					value = null;
				}
				String field = n.getNodeName();
				try {
					Field f = ContactInfo.class.getDeclaredField(field);
					f.setAccessible(true);
					// The value is always a String or null, so a field of any other type makes set
					// throw IllegalArgumentException, which is not caught here.
					f.set(info, value);
				} catch (NoSuchFieldException ignored) {
					// ignoring unknown tags
				}
			}
		}
		return info;
	}

	/**
	 * Writes one child element per declared ContactInfo field whose value is non-null and not
	 * blank after trimming, in the order getDeclaredFields returns, which Java does not guarantee.
	 */
	public static String toXml(ContactInfo info) throws Exception {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.newDocument();

		Element root = doc.createElement("contactinfo");
		doc.appendChild(root);

		for (Field f : ContactInfo.class.getDeclaredFields()) {
			f.setAccessible(true);
			Object value = f.get(info);

			if (value != null) {
				String s = value.toString().trim();
				if (!s.isEmpty()) {
					Element child = doc.createElement(f.getName());
					child.appendChild(doc.createTextNode(s));
					root.appendChild(child);
				}
			}
		}

		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();

		// The transformer's own declaration is suppressed and a fixed header is prepended below,
		// so the output carries exactly one declaration.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(writer));

		// Add standard XML header manually
		String body = writer.toString();
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body;
	}
}
