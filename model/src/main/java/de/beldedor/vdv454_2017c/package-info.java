/**
 * Exports the model package at version 1.0.0 so other bundles can import it.
 */
@Export
@Version("1.0.0")
package de.beldedor.vdv454_2017c;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
