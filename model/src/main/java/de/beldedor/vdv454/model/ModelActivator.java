package de.beldedor.vdv454.model;

import de.beldedor.vdv454_2017c.VDV453Incl454V2017cPackage;

import org.eclipse.emf.ecore.EPackage;
import org.osgi.annotation.bundle.Header;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * Registers the model's package as a service on start; the framework unregisters it when the bundle stops.
 */
@Header(name = Constants.BUNDLE_ACTIVATOR, value = "${@class}")
public class ModelActivator implements BundleActivator {

	@Override
	public void start(BundleContext context) {
		context.registerService(new String[] { VDV453Incl454V2017cPackage.class.getName(), EPackage.class.getName() },
				VDV453Incl454V2017cPackage.eINSTANCE, null);
	}

	@Override
	public void stop(BundleContext context) {
	}
}
