/*
 * Names the '#'-prefixed section keywords of a rule file; toString returns the keyword, so
 * Condition prints as "#Condition".
 */
package com.tortenex.service.controlrule;

public enum FileSection {
	SirenDuration("#SirenDuration"),
	Scenario("#Scenario"),
	Condition("#Condition"),

	Action("#Action"),
	Schedule("#Schedule"),
	Rule("#Rule"),
	Node("#Node"),
	Scene("#Scene"),
	Ir("#Ir"),
	IrAction("#Ir");

	private final String keyword;
	FileSection(String section) {
		this.keyword = section;
	}

	@Override
	public String toString() {
		return this.keyword;
	}
}
