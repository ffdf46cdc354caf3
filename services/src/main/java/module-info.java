/**
 * Declares the services module open to reflection, lists the model, handler, EMF, Jakarta REST,
 * OSGi and MQTT modules it needs, and exports the annotation package.
 */
open module de.beldedor.vdv454.services {
	requires de.beldedor.vdv454.model;
	requires de.beldedor.vdv454.serviceHandler;
	requires java.logging;
	requires osgi.cmpn;
	requires org.eclipse.emf.ecore;
	requires org.eclipse.emf.common;
	requires jakarta.ws.rs;
	requires java.xml;
	requires org.gecko.emf.util.annotations;
	requires org.osgi.util.promise;
	requires org.osgi.util.function;
	requires de.beldedor.vdv454.mqtt;
	requires org.osgi.service.event;
	requires java.base;
	exports de.beldedor.vdv454.service.handler.api.annotation;
}
