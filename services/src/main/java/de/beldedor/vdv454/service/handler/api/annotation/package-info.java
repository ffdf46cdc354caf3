/**
 * Exports the annotation package to other OSGi bundles as version 1.0.0.
 */
@Export
@Version("1.0.0")
package de.beldedor.vdv454.service.handler.api.annotation;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
