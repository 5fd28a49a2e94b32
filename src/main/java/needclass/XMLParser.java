package needclass;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Fetches an XML document over HTTP and reads values from it; failures are logged here, since
 * the callers catch nothing.
 */
public class XMLParser {
	private static final String LOG_TAG = "XMLParser";

	public XMLParser(Context context) {
	}

	/**
	 * Returns the body at url, or "" when it cannot be fetched.
	 */
	public String getXmlFromUrl(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads 1 KB at a time until read returns -1. The body is decoded as UTF-8 whatever
			// the response says.
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			conn.disconnect();
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.e(LOG_TAG, "getXmlFromUrl: " + e);
			// "" then fails to parse in getDomElement, which returns its empty Document.
			return "";
		}
	}

	/**
	 * Parses xml into a Document; xml that cannot be parsed gives an empty Document.
	 */
	public Document getDomElement(String xml) {
		Document doc = null;
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// If parse throws, this empty Document is returned. Only a failure to build the parser
			// gives null.
			doc = db.newDocument();
			doc = db.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			Log.e(LOG_TAG, "getDomElement: " + e);
		}
		return doc;
	}

	/**
	 * Returns the text of the first element named str under item, or "" where there is none.
	 */
	public String getValue(Element item, String str) {
		NodeList n = item.getElementsByTagName(str);
		// getElementsByTagName searches all descendants, not just direct children.
		if (n.getLength() == 0) {
			return "";
		}
		return n.item(0).getTextContent();
	}
}
