/*
 * One condition or action of a ControlRule: a property OID, an Operator and a string value, plus
 * the combining algorithm and the match state. Copies keep these data fields but take a new owner.
 */
package com.tortenex.service.controlrule;

import com.tortenex.service.node.property.OID;

import java.util.ArrayList;
import java.util.List;

/**
 * Rule or Scene behavior.
 */
public class RuleBehavior {
	public ControlRule owner;
	public int index;
	public OID oid;
	public Operator op;
	public String val;
	public int algorithm;
	public Boolean isMatch;
	public List<ControlRule> relationRuleList;

	/**
	 * Constructor of Rule or Scene behavior.
	 * @param owner       - Owner - Scene or Rule
	 */
	public RuleBehavior(ControlRule owner) {
		init(owner);
	}

	/**
	 * Constructor of Rule or Scene behavior, by copying another RuleBehavior
	 * @param owner       - Owner - Scene or Rule
	 * @param original    - Copy from.
	 */
	public RuleBehavior(ControlRule owner, RuleBehavior original) {
		init(owner);
		copy(original);
	}

	private void init(ControlRule owner) {
		this.owner = owner;
		this.index = -1;
		this.oid = null;
		this.algorithm = ControlRule.ALGORITHM_LAST;
		this.relationRuleList = new ArrayList<ControlRule>();
	}

	/**
	 * Copies only oid, op, val, algorithm and isMatch; owner, index and relationRuleList stay as
	 * init set them, and the oid reference is shared.
	 */
	public void copy(RuleBehavior original) {
		this.oid = original.oid;
		this.op = original.op;
		this.val = original.val;
		this.algorithm = original.algorithm;
		this.isMatch = original.isMatch;
	}

	public boolean isSame(RuleBehavior comparedBehavior) {
		// oid and op are compared by reference, so two distinct but equal-looking OID objects
		// count as different; val is compared by text.
		if (this.oid != comparedBehavior.oid) {
			return false;
		}
		if (this.op != comparedBehavior.op) {
			return false;
		}
		return this.val.compareTo(comparedBehavior.val) == 0;
	}
}
