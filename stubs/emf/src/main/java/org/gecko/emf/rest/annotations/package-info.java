@Export
@Version("1.0.0")
package org.gecko.emf.rest.annotations;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
