/*
 * Holds one schedule, rule or scene: its conditions and actions as RuleBehavior lists, its
 * scenario flags, repeat cycle and keys, and the RuleManager it belongs to. Both constructors run
 * init first for defaults. The copying constructor then overwrites those defaults from a source
 * rule and rebuilds each behavior so that it points back at the new rule.
 */
package com.tortenex.service.controlrule;

import com.tortenex.service.Scenario;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ControlRule implements Serializable {
	public static final int CYCLE_TYPE_NO_REPEAT = 0;
	public static final int CYCLE_TYPE_EVERY_DAY = 1;
	public static final int CYCLE_TYPE_WEEKLY    = 2;
	
	public static final int ALGORITHM_LAST       = 0;
	public static final int ALGORITHM_AND        = 1;
	public static final int ALGORITHM_OR         = 2;
	public static final int ALGORITHM_GROUP_AND  = 3;
	public static final int ALGORITHM_GROUP_OR   = 4;

	public int index;
	public String name;
	/**
	 * One flag per scenario, sized by Scenario.MAX.id; init sets them all to true, so a fresh rule
	 * applies in every scenario.
	 */
	public boolean[] isScenario = new boolean[Scenario.MAX.id];
	public List<RuleBehavior> conditionList;
	public List<RuleBehavior> actionList;
	public ControlItemType type = ControlItemType.Rule;
	public long timeStamp;
	public int cycleType;
	public boolean mIsNew;
	public int seqKey = 0;
	public String mergeKey = "";
	public RuleManager mRuleMgr;
	/**
	 * Each instance, copies included, gets its own 32-character dashless UUID here; the copying
	 * constructor never takes it from the source.
	 */
	public String tmpUuid = UUID.randomUUID().toString().replace("-", "");
	public boolean isAlarmRule;
	public int delayTime;
	public int continuePushMsg = 0;
	
	public ControlRule(RuleManager ruleMgr, boolean isNew) throws Exception {
		init(ruleMgr, isNew);
	}

	/**
	 * Fields not assigned below keep their defaults, so a copy has mIsNew false, its own tmpUuid,
	 * and behaviors whose index is -1 and whose relation lists are empty.
	 */
	public ControlRule(RuleManager ruleMgr, ControlRule source) {
		try {
			init(ruleMgr, false);
		} catch (Exception ex) {
		}
		this.mergeKey = source.mergeKey;
		this.seqKey = source.seqKey;
		this.index = source.index;
		this.name = source.name;
		this.isAlarmRule = source.isAlarmRule;
		
		for (int i = 0; i < this.isScenario.length; ++i) {
			this.isScenario[i] = source.isScenario[i];
		}
		for (RuleBehavior srcRule:source.conditionList) {
			RuleBehavior dstRule = new RuleBehavior(this, srcRule);
			this.conditionList.add(dstRule);
		}
		for (RuleBehavior srcRule:source.actionList) {
			RuleBehavior dstRule = new RuleBehavior(this, srcRule);
			this.actionList.add(dstRule);
		}
		
		this.type = source.type;
		this.cycleType = source.cycleType;
		this.timeStamp = source.timeStamp;         
		this.delayTime = source.delayTime;
		this.continuePushMsg = source.continuePushMsg;
	}
	
	/**
	 * Initializes this rule with default values.
	 * @param ruleMgr - Rule manager that this rule belongs to.
	 * @param isNew   - First created this Rule
	 * @throws Exception
	 */
	private void init(RuleManager ruleMgr, boolean isNew) throws Exception  {
		this.mergeKey = "";
		this.seqKey = 0;

		this.mRuleMgr = ruleMgr;
		// The default name is the first five characters of an uppercase dashless UUID, so it is
		// never empty unless replaced later.
		this.name = UUID.randomUUID().toString().toUpperCase().replace("-", "").substring(0, 5);

		this.index = 0;
		mIsNew = isNew;
		this.isAlarmRule = true;
		for (int i = 0; i < isScenario.length; i++) {
			isScenario[i] = true;
		}
		conditionList = new ArrayList<RuleBehavior>();
		actionList = new ArrayList<RuleBehavior>();
		type = ControlItemType.Rule;
		timeStamp = 0;
		cycleType = CYCLE_TYPE_NO_REPEAT;
		this.continuePushMsg = 0;

		this.mRuleMgr.getGateway().getService();

		if (isNew) {
			this.index = 0;
		}
	}

	@Override
	public String toString() {
		// An empty name with index 4 yields "Rule 4"; index 4 with name "ABCDE" gives "4. ABCDE".
		if (this.name.length() == 0)
			return "Rule " + String.valueOf(index);
		else
			return  String.valueOf(index) + ". " + name;
	}
}
