/*
 * Holds the AUS service's settings: how to reach the partner, the operator and subscription IDs,
 * the lines to request, the subscription interval, the MQTT subtopic, the hysteresis and the
 * preview time.
 */
package de.beldedor.vdv454.service.handler.api.annotation;

/**
 * Configuration of the AUS service, PID de.beldedor.vdv454.services.aus.
 */
public @interface AusServiceConfig {

	String protocol();

	String host();

	int port();

	String operatorId();

	String aboId();

	String[] linienFilter();

	int subscriptionIntervallInHours();

	String mqttSubtopic();

	int hystereseInSecounds();

	int previewTimeInMinutes();
}
