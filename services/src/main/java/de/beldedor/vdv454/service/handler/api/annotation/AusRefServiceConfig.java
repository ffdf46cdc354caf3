package de.beldedor.vdv454.service.handler.api.annotation;

/**
 * Configuration of the AUSRef service, PID de.beldedor.vdv454.services.ausref.
 */
public @interface AusRefServiceConfig {

	String protocol();

	String host();

	int port();

	String operatorId();

	String aboId();

	String[] linienFilter();

	int subscriptionIntervallInHours();

	String mqttSubtopic();
}
