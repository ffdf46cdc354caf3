/*
 * Stand-in for the partner, a VDV 453/454 data supplier, on localhost: accepts subscriptions
 * (aboverwalten.xml) and answers data requests (datenabrufen.xml) with the data file of the service,
 * keeping the lines of the last accepted LinienFilter.
 * Start: java -cp stubs/partner/target/classes de.beldedor.vdv454.partner.VDVPartner <port> <aus data file> <ausref data file>
 */
package de.beldedor.vdv454.partner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VDVPartner {

	private final Map<String, File> dataFiles;

	private final Map<String, Set<String>> lines = new ConcurrentHashMap<>();

	VDVPartner(Map<String, File> dataFiles) {
		this.dataFiles = dataFiles;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", new VDVPartner(Map.of("aus", new File(args[1]), "ausref", new File(args[2])))::handle);
		server.start();
	}

	/** Answers POST /{id}/{service}/aboverwalten.xml and datenabrufen.xml; anything else gets 404. */
	public void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			// Only the path decides the answer here, and the body of a datenabrufen.xml request is
			// never read; a VDV 453 server reads that request for the sender whose subscriptions
			// it serves.
			Document answer = path.length != 4 || !dataFiles.containsKey(path[2]) ? null
					: path[3].equals("aboverwalten.xml") ? subscribe(path[2], DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody()))
					: path[3].equals("datenabrufen.xml") ? data(path[2]) : null;
			if (answer != null) {
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(answer), new StreamResult(body));
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(body.size() > 0 ? 200 : 404, body.size() > 0 ? body.size() : -1);
		exchange.getResponseBody().write(body.toByteArray());
		exchange.close();
	}

	/** Accepts the request when each of its Abo has an AboID and a VerfallZst later than now. */
	private Document subscribe(String service, Document request) throws Exception {
		String error = null;
		Set<String> lineIds = new TreeSet<>();
		for (Element abo : children(request.getDocumentElement(), null)) {
			String id = abo.getAttribute("AboID"), expiry = abo.getAttribute("VerfallZst");
			if (id.isEmpty() || expiry.isEmpty()) {
				error = "AboID or VerfallZst missing";
			} else if (DatatypeFactory.newInstance().newXMLGregorianCalendar(expiry).toGregorianCalendar().before(new GregorianCalendar())) {
				error = "VerfallZst of Abo " + id + " expired";
			}
			for (Element filter : children(abo, "LinienFilter")) {
				lineIds.add(filter.getTextContent().trim());
			}
		}
		if (error == null) {
			// Each accepted request replaces the service's whole line set. A VDV 453 server
			// instead keeps each subscription under its sender and AboID until it is deleted or
			// expires.
			lines.put(service, lineIds);
		}
		Document answer = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element confirmation = confirm(answer.appendChild(answer.createElement("AboAntwort")), error == null ? "ok" : "notok");
		if (error != null) {
			confirmation.appendChild(answer.createElement("Fehlertext")).setTextContent(error);
		}
		return answer;
	}

	/** The service's data file with a fresh Bestaetigung and the lines last subscribed (all when none). */
	private Document data(String service) throws Exception {
		// Every fetch returns the whole file again, whereas a VDV 453 server sends only the data
		// that changed since that client's previous fetch.
		Document answer = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFiles.get(service));
		Set<String> lineIds = lines.getOrDefault(service, Set.of());
		for (Element message : children(answer.getDocumentElement(), "AUSNachricht")) {
			for (Element trip : children(message, null)) {
				List<Element> line = children(trip, "LinienID");
				if (!lineIds.isEmpty() && !line.isEmpty() && !lineIds.contains(line.get(0).getTextContent())) {
					message.removeChild(trip);
				}
			}
		}
		for (Element old : children(answer.getDocumentElement(), "Bestaetigung")) {
			old.getParentNode().removeChild(old);
		}
		confirm(answer.getDocumentElement(), "ok");
		return answer;
	}

	private static Element confirm(Node parent, String result) throws Exception {
		Element confirmation = parent.getOwnerDocument().createElement("Bestaetigung");
		confirmation.setAttribute("Zst", DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()).toXMLFormat());
		confirmation.setAttribute("Ergebnis", result);
		return (Element) parent.insertBefore(confirmation, parent.getFirstChild());
	}

	/** The child elements of parent, all or those with the given name. */
	private static List<Element> children(Node parent, String name) {
		List<Element> children = new ArrayList<>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && (name == null || child.getNodeName().equals(name))) {
				children.add((Element) child);
			}
		}
		return children;
	}
}
