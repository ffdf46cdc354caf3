package de.beldedor.vdv454.mqtt.api;

/**
 * Publishes a payload, an EObject or a List of EObjects, on an MQTT topic.
 */
public interface MqttService {

	void publish(String topic, Object payload);
}
