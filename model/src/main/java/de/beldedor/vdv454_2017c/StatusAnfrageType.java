package de.beldedor.vdv454_2017c;

/**
 * A status request.
 */
public class StatusAnfrageType extends EObjectBase {
}
