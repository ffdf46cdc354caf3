/**
 * Exports the service API package at version 1.0.0 for the service bundles.
 */
@Export
@Version("1.0.0")
package de.beldedor.vdv454.service.handler.api;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
