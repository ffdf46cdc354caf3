/*
 * Publishes EMF objects as XML over MQTT, using a Paho client that connects on activation and
 * closes on deactivation. publish copies the payload and uses hold to place the copies in an
 * object whose containment reference has their type; a list's holder is itself placed in a further
 * holder. A single object is then written under its element name, and a list as the holding
 * element with all its members. The XML goes out at QoS 0 without retain, and MQTT and I/O errors
 * are only logged.
 */
package de.beldedor.vdv454.mqtt;

import de.beldedor.vdv454.mqtt.api.MqttService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;

/**
 * Publishes each payload as XML on the broker of its configuration: an EObject as its element, a list
 * as the element that holds such objects, with all of them.
 */
@Component(configurationPid = "de.beldedor.vdv454.mqtt", configurationPolicy = ConfigurationPolicy.REQUIRE)
public class PahoMqttService implements MqttService {

	/**
	 * Named after the interface, not this class.
	 */
	private static final Logger LOGGER = Logger.getLogger(MqttService.class.getName());

	/**
	 * Keys of the required configuration, converted by Declarative Services from the PID's
	 * properties.
	 */
	@interface Config {
		String brokerUrl();

		String clientId();
	}

	/**
	 * Set in activate and used by publish and deactivate.
	 */
	private MqttClient client;

	@Activate
	void activate(Config config) throws MqttException {
		// Memory persistence keeps no in-flight state on disk.
		client = new MqttClient(config.brokerUrl(), config.clientId(), new MemoryPersistence());
		// Connects synchronously; if the broker cannot be reached, the MqttException fails
		// activation.
		client.connect();
	}

	@Deactivate
	void deactivate() throws MqttException {
		// Disconnects before closing, as Paho requires for a connected client.
		client.disconnect();
		client.close();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void publish(String topic, Object payload) {
		try {
			// Copies the payload because adding objects to a holder's containment would move them
			// out of the caller's tree; each element must be an EObject or the cast fails.
			List<EObject> objects = (List<EObject>) EcoreUtil.copyAll(payload instanceof List ? (List<EObject>) payload : List.of((EObject) payload));
			// Two IstFahrt objects go into the IstFahrt list of a new AUSNachricht, the first
			// class in the package whose containments take IstFahrtType.
			EObject holder = hold(objects);
			if (payload instanceof List) {
				// The result is dropped; only the side effect matters. The AUSNachricht holder now
				// sits in the first class that contains AUSNachricht, so it too is written under
				// its element name.
				hold(List.of(holder));
			}
			XMLResource resource = new XMLResourceImpl();
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			// Root objects are the holder for a list and the single copy otherwise; extended
			// metadata writes unqualified attributes and elements as defined by the package.
			resource.save(xml, Map.of(XMLResource.OPTION_EXTENDED_META_DATA, true, XMLResource.OPTION_ENCODING, "UTF-8",
					XMLResource.OPTION_ROOT_OBJECTS, payload instanceof List ? List.of(holder) : objects));
			// QoS 0 and not retained: a subscriber that is not connected at this moment never
			// receives the message.
			client.publish(topic, xml.toByteArray(), 0, false);
		} catch (MqttException | IOException e) {
			// Failures are logged and not thrown, so the caller is not told.
			LOGGER.log(Level.WARNING, "Could not publish on " + topic, e);
		}
	}

	/** Puts the objects into a new holder of its model's class that holds such objects, so that they have their element's name. */
	@SuppressWarnings("unchecked")
	private static EObject hold(List<EObject> objects) {
		// An empty list fails here with IndexOutOfBoundsException, which publish does not catch.
		EClass eClass = objects.get(0).eClass();
		// Classifiers are searched in package order and the first containment whose type matches
		// exactly wins; the enum offers no containments.
		for (EClassifier type : eClass.getEPackage().getEClassifiers()) {
			for (EReference reference : type instanceof EClass ? ((EClass) type).getEAllContainments() : List.<EReference>of()) {
				if (reference.getEType() == eClass) {
					// Created through the package's factory, as an instance of the model class
					// where one exists.
					EObject holder = EcoreUtil.create((EClass) type);
					if (reference.isMany()) {
						((List<EObject>) holder.eGet(reference)).addAll(objects);
					} else {
						// A single-valued reference takes only the first object.
						holder.eSet(reference, objects.get(0));
					}
					return holder;
				}
			}
		}
		// Null when no class of the package contains this type.
		return null;
	}
}
