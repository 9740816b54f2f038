/*
 * Comparison operators exist as fixed singleton instances with numeric ids. findById maps ids 0 to
 * 4 back to them and falls back to Equal, and check compares two floats using the chosen operator.
 */
package com.tortenex.service.controlrule;

public class Operator {
	public static final Operator Greater = new Operator(0, ">");
	public static final Operator GreaterOrEqual = new Operator(1, ">=");
	public static final Operator Equal = new Operator(2, "=");
	public static final Operator Less = new Operator(3, "<");
	public static final Operator LessOrEqual = new Operator(4, "<=");

	private int id;
	private String name;

	public static Operator findById(int id) {
		switch (id) {
			case 0:
				return Greater;
			case 1:
				return GreaterOrEqual;
			case 2:
				return Equal;
			case 3:
				return Less;
			case 4:
				return LessOrEqual;
		}
		return Equal;
	}

	public Operator(int id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public String toString() {
		return this.name;
	}

	public int getId() {
		return this.id;
	}

	public boolean check(float val1, float val2) {
		// The operator is chosen by identity, so only the five constants compare; any other
		// instance made with the public constructor always returns false. Example:
		// Less.check(1.5f, 2f) is true.
		if (this == Greater) {
			return val1 > val2;
		} else if (this == GreaterOrEqual) {
			return val1 >= val2;
		} else if (this == Equal) {
			return val1 == val2;
		} else if (this == Less) {
			return val1 < val2;
		} else if (this == LessOrEqual) {
			return val1 <= val2;
		}
		return false;
	}
}
