/*
 * Starts an in-process Moquette broker and a Paho subscriber on vdv/#, then publishes one object
 * and one list through the service. It checks that each message arrives on its topic as XML named
 * after the object's element or the holding element. The broker, subscriber and service are all
 * shut down in finally.
 */
package de.beldedor.vdv454.mqtt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.beldedor.vdv454_2017c.VDV453Incl454V2017cPackage;

import io.moquette.broker.Server;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;
import org.osgi.util.converter.Converters;

/**
 * Needs local port 18830 free, since the broker and both clients use it fixed.
 */
class PahoMqttServiceTest {

	@Test
	void publishesAnObjectAndAListAsXml() throws Exception {
		Properties properties = new Properties();
		// Persistence disabled, so the broker keeps nothing between runs.
		properties.putAll(Map.of("host", "127.0.0.1", "port", "18830", "persistence_enabled", "false"));
		Server broker = new Server();
		broker.startServer(properties);
		// Subscribes before publishing, because QoS 0 messages without retain are not stored for
		// later subscribers.
		MqttClient subscriber = new MqttClient("tcp://127.0.0.1:18830", "test", new MemoryPersistence());
		subscriber.connect();
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		// Each message is queued as topic, a space and the payload, with line breaks and their
		// indentation removed, so it can be compared as one line.
		subscriber.subscribe("vdv/#", (topic, message) -> received.add(topic + " " + new String(message.getPayload(), StandardCharsets.UTF_8).replaceAll("\\s*\n\\s*", "")));
		PahoMqttService mqtt = new PahoMqttService();
		// The standard converter turns the map into a Config proxy, standing in for Declarative
		// Services.
		mqtt.activate(Converters.standardConverter().convert(Map.of("brokerUrl", "tcp://127.0.0.1:18830", "clientId", "vdv454")).to(PahoMqttService.Config.class));
		try {
			// A lone IstUmlauf is published under its own element name, IstUmlauf.
			mqtt.publish("vdv/umlauf/U1", create("IstUmlaufType", "UmlaufID", "U1"));
			// Two IstFahrt objects are expected as one AUSNachricht holding both.
			mqtt.publish("vdv/fahrt/1/1", List.of(create("IstFahrtType", "LinienID", "1"), create("IstFahrtType", "LinienID", "2")));
			String declaration = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
			// poll returns null after five seconds, which fails the comparison; the test expects
			// the messages in publish order.
			assertEquals("vdv/umlauf/U1 " + declaration + "<IstUmlauf><UmlaufID>U1</UmlaufID></IstUmlauf>", received.poll(5, TimeUnit.SECONDS));
			assertEquals("vdv/fahrt/1/1 " + declaration + "<AUSNachricht><IstFahrt><LinienID>1</LinienID></IstFahrt><IstFahrt><LinienID>2</LinienID></IstFahrt></AUSNachricht>",
					received.poll(5, TimeUnit.SECONDS));
		} finally {
			// The service is shut down first, while its broker is still running.
			mqtt.deactivate();
			subscriber.disconnect();
			broker.stopServer();
		}
	}

	/**
	 * Goes through the package's factory, so an IstUmlaufType instance is built and its feature is
	 * set by name.
	 */
	private static EObject create(String type, String feature, String value) {
		EObject object = EcoreUtil.create((EClass) VDV453Incl454V2017cPackage.eINSTANCE.getEClassifier(type));
		object.eSet(object.eClass().getEStructuralFeature(feature), value);
		return object;
	}
}
