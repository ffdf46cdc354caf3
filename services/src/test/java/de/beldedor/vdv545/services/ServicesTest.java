/*
 * Runs AusServiceImpl and AusRefServiceImpl against a JDK HttpServer that plays the partner. The
 * server records each request body by path and replies with the canned answer for that path:
 * ACCEPTED for aboverwalten and sample files for datenabrufen. Components get a client builder,
 * the EMF body reader/writer, the package and an MqttService lambda, then are activated with one
 * config map shared by both services. await checks asynchronous outcomes by polling the captured
 * log messages, the recorded requests or the published map.
 */
package de.beldedor.vdv545.services;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import de.beldedor.vdv454.mqtt.api.MqttService;
import de.beldedor.vdv454.service.handler.VDVServiceHandler;
import de.beldedor.vdv454.service.handler.api.VDVService;
import de.beldedor.vdv454.service.handler.api.annotation.AusRefServiceConfig;
import de.beldedor.vdv454.service.handler.api.annotation.AusServiceConfig;
import de.beldedor.vdv454_2017c.VDV453Incl454V2017cPackage;

import jakarta.ws.rs.client.ClientBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.emf.ecore.EObject;
import org.gecko.emf.rest.provider.EMFEObjectMessagebodyReaderWriter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.util.converter.Converters;

/**
 * The jobs of both services against a partner on localhost that answers with the sample data.
 */
class ServicesTest {

	/**
	 * The partner's note that data is ready, parsed by read before it is handed to a service.
	 */
	private static final String DATA_READY = "<DatenBereitAnfrage Sender=\"partner\"/>";

	/**
	 * refusedSubscriptionIsLogged rewrites this answer into notok with a Fehlertext.
	 */
	private static final String ACCEPTED = "<AboAntwort><Bestaetigung Zst=\"2026-12-17T08:00:00Z\" Ergebnis=\"ok\"/></AboAntwort>";

	/**
	 * One instance serves the read and write helpers and is also injected as the components'
	 * bodyreader.
	 */
	final EMFEObjectMessagebodyReaderWriter emf = new EMFEObjectMessagebodyReaderWriter();

	/**
	 * Keyed by path: "op" from operatorId is the first segment, e.g. /op/aus/aboverwalten.xml.
	 * requests keeps the last body per path.
	 */
	final Map<String, String> requests = new ConcurrentHashMap<>(), answers = new ConcurrentHashMap<>();

	/**
	 * The MqttService lambda puts each publish here; later payloads on the same topic replace
	 * earlier ones, so size counts distinct topics.
	 */
	final Map<String, Object> published = new ConcurrentHashMap<>();

	/**
	 * The logger filter writes from the services' threads while the test thread reads, hence a
	 * concurrent list.
	 */
	final List<String> log = new CopyOnWriteArrayList<>();

	/**
	 * Every activated component, so that stop can deactivate it.
	 */
	final List<VDVService> components = new ArrayList<>();

	HttpServer partner;

	@BeforeEach
	void startPartner() throws IOException {
		// List.add returns true, so the filter lets every record through and only captures its
		// message; the tests for both services read this log.
		AusServiceImpl.LOGGER.setFilter(record -> log.add(record.getMessage()));
		for (String service : List.of("aus", "ausref")) {
			answers.put("/op/" + service + "/aboverwalten.xml", ACCEPTED);
			// Sample answers are read relative to the working directory.
			answers.put("/op/" + service + "/datenabrufen.xml", Files.readString(Path.of("../stubs/partner/" + service + ".xml")));
		}
		// Port 0 lets the system choose a free port on loopback; activate reads it back for the
		// config.
		partner = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		partner.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The body is recorded before the answer is sent, so it is already there once the
			// component has its answer; whitespace between tags is removed.
			requests.put(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replaceAll(">\\s+<", "><"));
			byte[] answer = answers.get(path).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml");
			// The exact byte count is sent as the content length.
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		partner.start();
	}

	@AfterEach
	void stop() throws Exception {
		for (VDVService component : components) {
			// deactivate is not on VDVService, so it is found by reflection.
			component.getClass().getMethod("deactivate").invoke(component);
		}
		partner.stop(0);
		// The logger is static; clearing the filter stops this test's list from collecting records
		// from later tests.
		AusServiceImpl.LOGGER.setFilter(null);
	}

	@Test
	void ausSubscribesAtActivation() throws Exception {
		activate(new AusServiceImpl(), AusServiceConfig.class);
		await(() -> log.contains("Subscription accepted"));
		assertContains(requests.get("/op/aus/aboverwalten.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><AboAnfrage Sender=\"op\" Zst=",
				"<AboAUS AboID=\"7\" VerfallZst=\"" + LocalDate.now().plusDays(1) + "T", "<LinienFilter><LinienID>1</LinienID></LinienFilter>"
						+ "<LinienFilter><LinienID>2</LinienID></LinienFilter><Hysterese>30</Hysterese><Vorschauzeit>60</Vorschauzeit></AboAUS>");
	}

	@Test
	void ausRefSubscribesForToday() throws Exception {
		activate(new AusRefServiceImpl(), AusRefServiceConfig.class);
		await(() -> log.contains("Subscription accepted"));
		// The window runs from today at midnight to tomorrow at midnight, which is also the
		// expiry.
		String tomorrow = LocalDate.now().plusDays(1) + "T00:00:00.000";
		assertContains(requests.get("/op/ausref/aboverwalten.xml"), "<AboAUSRef AboID=\"7\" VerfallZst=\"" + tomorrow,
				"<Zeitfenster><GueltigVon>" + LocalDate.now() + "T00:00:00.000", "<GueltigBis>" + tomorrow,
				"</Zeitfenster><LinienFilter><LinienID>1</LinienID></LinienFilter><LinienFilter><LinienID>2</LinienID>");
	}

	@Test
	void refusedSubscriptionIsLogged() throws Exception {
		// The self-closing confirmation becomes notok with a Fehlertext child.
		answers.put("/op/aus/aboverwalten.xml", ACCEPTED.replace("\"ok\"/>", "\"notok\"><Fehlertext>Abo 7 unknown</Fehlertext></Bestaetigung>"));
		activate(new AusServiceImpl(), AusServiceConfig.class);
		await(() -> log.contains("Abo 7 unknown"));
		assertTrue(log.contains("Subscription failed"));
	}

	@Test
	void ausPublishesTheTripsAndCachesTheAnswerWhenDataIsReady() throws Exception {
		VDVService aus = activate(new AusServiceImpl(), AusServiceConfig.class);
		// The data-ready answer comes back at once, while the fetch and the publishing happen
		// later, hence the await below.
		assertContains(write(aus.request("datenbereit.xml", read(DATA_READY))), "<DatenBereitAntwort><Bestaetigung Zst=", "Ergebnis=\"ok\"/></DatenBereitAntwort>");
		await(() -> published.size() == 3);
		assertContains(requests.get("/op/aus/datenabrufen.xml"), "<DatenAbrufenAnfrage Sender=\"op\" Zst=");
		// Topics are the subtopic "vdv" plus line and direction, or plus the Umlauf ID.
		assertEquals(Set.of("vdv/fahrt/1/1", "vdv/fahrt/2/2", "vdv/umlauf/U1"), published.keySet());
		List<?> trips = (List<?>) published.get("vdv/fahrt/1/1");
		assertEquals(2, trips.size());
		// Betriebstag is not named in the type table and is kept through the wildcard of the +
		// types.
		assertContains(write((EObject) trips.get(1)), "<FahrtBezeichner>1-1-2</FahrtBezeichner><Betriebstag>2026-12-17</Betriebstag>");
		assertContains(write((EObject) published.get("vdv/umlauf/U1")), "<UmlaufID>U1</UmlaufID><Komplettumlauf>true");
		// A fetch by the partner carries no message and is answered from the cached data.
		String data = write(aus.request("datenabrufen.xml", null));
		assertContains(data, "<DatenAbrufenAntwort><Bestaetigung Zst=", "<AUSNachricht AboID=\"1\"><IstFahrt>");
		// Asked again, with or without ".xml", the same text comes back, so writing the answer did
		// not move it away.
		assertEquals(data, write(aus.request("datenabrufen", null)), "the cached answer stays where it is held");
	}

	@Test
	void ausRefPublishesThePlansAndCachesTheAnswerWhenDataIsReady() throws Exception {
		VDVService ausRef = activate(new AusRefServiceImpl(), AusRefServiceConfig.class);
		ausRef.request("datenbereit.xml", read(DATA_READY));
		// Five topics: two plans, their two trip lists and one planned Umlauf.
		await(() -> published.size() == 5);
		assertEquals(Set.of("vdv/plan/1/1", "vdv/plan/2/2", "vdv/plan/1/1/fahrt", "vdv/plan/2/2/fahrt", "vdv/sollumlauf/S1"), published.keySet());
		String plan = write((EObject) published.get("vdv/plan/1/1"));
		assertContains(plan, "<LinienText>1</LinienText>");
		// The plan is published without its SollFahrt children, which go to the /fahrt topic.
		assertFalse(plan.contains("SollFahrt"), plan);
		List<?> trips = (List<?>) published.get("vdv/plan/1/1/fahrt");
		assertEquals(2, trips.size());
		assertContains(write((EObject) trips.get(0)), "<FahrtBezeichner>1-1-1</FahrtBezeichner>");
		assertContains(write(ausRef.request("datenabrufen.xml", null)), "<AUSNachricht AboID=\"2\"><Linienfahrplan>");
	}

	@Test
	void ausRefWithoutMessagesKeepsNoData() throws Exception {
		// A confirmation without any AUSNachricht.
		answers.put("/op/ausref/datenabrufen.xml", "<DatenAbrufenAntwort><Bestaetigung Ergebnis=\"ok\"/></DatenAbrufenAntwort>");
		VDVService ausRef = activate(new AusRefServiceImpl(), AusRefServiceConfig.class);
		ausRef.request("datenbereit.xml", read(DATA_READY));
		await(() -> log.contains("Got no Aus Message"));
		// Nothing was cached, so the partner's fetch gets null.
		assertNull(ausRef.request("datenabrufen.xml", null));
		assertTrue(published.isEmpty());
	}

	@Test
	void bothServicesAnswerTheirStatus() throws Exception {
		for (VDVService service : activateBoth()) {
			// Zst must start with today's date and Ergebnis must be ok.
			assertContains(write(service.request("clientstatus.xml", read("<StatusAnfrage Sender=\"partner\"/>"))),
					"<StatusAntwort><Status Zst=\"" + LocalDate.now(), "Ergebnis=\"ok\"/></StatusAntwort>");
		}
	}

	@Test
	void requestsWithoutAnswer() throws Exception {
		for (VDVService service : activateBoth()) {
			assertNull(service.request("datenabrufen.xml", null), "nothing fetched yet");
			// The same action with a message that is not a StatusAnfrage gives null.
			assertNull(service.request("clientstatus.xml", read(DATA_READY)));
			assertNull(service.request("unknown.xml", read(DATA_READY)));
			// An unknown service name is refused, even with a known action.
			assertFalse(service.canHandle("xyz", "clientstatus.xml"));
		}
	}

	@Test
	void theHandlerHandsEachRequestToItsService() throws Exception {
		VDVServiceHandler handler = new VDVServiceHandler();
		// Sets the private list that the framework would inject, bypassing Declarative Services.
		Field services = VDVServiceHandler.class.getDeclaredField("services");
		services.setAccessible(true);
		services.set(handler, activateBoth());
		for (String service : List.of("aus", "ausref")) {
			// The handler returns 200 for each service's data-ready note; the await then confirms
			// that the right service went on to fetch its data.
			assertEquals(200, handler.handle(service, "datenbereit.xml", read(DATA_READY)).getStatus());
			await(() -> requests.containsKey("/op/" + service + "/datenabrufen.xml"));
		}
		// No service accepts "xyz", so the handler answers 404.
		assertEquals(404, handler.handle("xyz", "clientstatus.xml", read(DATA_READY)).getStatus());
	}

	List<VDVService> activateBoth() throws Exception {
		return List.of(activate(new AusServiceImpl(), AusServiceConfig.class), activate(new AusRefServiceImpl(), AusRefServiceConfig.class));
	}

	/** Joins the component to what the framework hands it and activates it. */
	VDVService activate(VDVService component, Class<?> configType) throws Exception {
		// Keys must match the components' field names; the method reference works because
		// MqttService has a single method.
		Map<String, Object> references = Map.of("clientBuilder", ClientBuilder.newBuilder(), "bodyreader", emf, "ePackage",
				VDV453Incl454V2017cPackage.eINSTANCE, "mqtt", (MqttService) published::put);
		for (Map.Entry<String, Object> reference : references.entrySet()) {
			component.getClass().getDeclaredField(reference.getKey()).set(component, reference.getValue());
		}
		// One map serves both config types; the AUSRef annotation simply has no methods for
		// hystereseInSecounds and previewTimeInMinutes.
		Map<String, Object> config = Map.of("protocol", "http", "host", "localhost", "port", partner.getAddress().getPort(), "operatorId", "op",
				"aboId", "7", "linienFilter", new String[] { "1", "2" }, "subscriptionIntervallInHours", 24, "mqttSubtopic", "vdv",
				"hystereseInSecounds", 30, "previewTimeInMinutes", 60);
		// activate takes the component's own config annotation, so it is looked up by that type.
		component.getClass().getMethod("activate", configType).invoke(component, Converters.standardConverter().convert(config).to(configType));
		// Added only after a successful activation, so stop deactivates only active components.
		components.add(component);
		return component;
	}

	EObject read(String xml) throws IOException {
		// Only the stream is needed; the JAX-RS type, annotation, media type and header arguments
		// are null.
		return emf.readFrom(EObject.class, null, null, null, null, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	String write(EObject object) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		emf.writeTo(object, null, null, null, null, null, out);
		// Removes whitespace between tags, so expected fragments can be compared without
		// indentation.
		return out.toString(StandardCharsets.UTF_8).replaceAll(">\\s+<", "><");
	}

	static void assertContains(String text, String... parts) {
		for (String part : parts) {
			assertTrue(text.contains(part), text);
		}
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Checks up to 100 times, 50 ms apart, about five seconds in all.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		// The final check fails the test if the condition never held.
		assertTrue(condition.getAsBoolean());
	}
}
