/*
 * Maps the three control item kinds to display names and numeric indexes; fromIndex turns any
 * unknown index, such as 7 or -1, into Rule.
 */
package com.tortenex.service.controlrule;

public enum ControlItemType {
	Schedule("Schedule", 0),
	Rule("Rule", 1),
	Scene("Scene", 2);

	private final String name;
	private final int index;

	ControlItemType(String name, int index) {
		this.name = name;
		this.index = index;
	}

	public static ControlItemType fromIndex(int val) {
		switch (val) {
			case 0:
				return Schedule;
			case 1:
				return Rule;
			case 2:
				return Scene;
			default:
				return Rule;
		}
	}

	@Override
	public String toString() {
		return this.name;
	}

	public int val() {
		return index;
	}
}
