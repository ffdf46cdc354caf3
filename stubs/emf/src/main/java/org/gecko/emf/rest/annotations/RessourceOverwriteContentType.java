/*
 * Stand-in for the annotation of Gecko's EMF REST bundle, which no package registry serves:
 * names the content type a resource is written with.
 */
package org.gecko.emf.rest.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface RessourceOverwriteContentType {

	String value();
}
