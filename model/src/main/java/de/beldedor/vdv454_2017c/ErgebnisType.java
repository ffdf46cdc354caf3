/*
 * Maps the XML values ok and notok onto Java constants for EMF.
 */
package de.beldedor.vdv454_2017c;

import org.eclipse.emf.common.util.Enumerator;

/**
 * The result of a VDV 453 request: ok or notok.
 */
public enum ErgebnisType implements Enumerator {
	OK("ok"), NOTOK("notok");

	private final String literal;

	ErgebnisType(String literal) {
		this.literal = literal;
	}

	public static ErgebnisType get(String literal) {
		// "ok" is upper-cased to OK; any other text makes valueOf throw IllegalArgumentException,
		// and null throws NullPointerException.
		return valueOf(literal.toUpperCase());
	}

	@Override
	public int getValue() {
		// The package copies this value into its EEnum literals, so OK is 0 and NOTOK is 1;
		// reordering the constants changes them.
		return ordinal();
	}

	@Override
	public String getName() {
		return name();
	}

	@Override
	public String getLiteral() {
		return literal;
	}

	@Override
	public String toString() {
		return literal;
	}
}
