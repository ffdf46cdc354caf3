package de.beldedor.vdv454_2017c;

/**
 * A planned trip.
 */
public class SollFahrtType extends EObjectBase {
}
