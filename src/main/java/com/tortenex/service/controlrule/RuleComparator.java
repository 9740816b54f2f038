/*
 * Sorts control items as all Schedules, then Rules, then Scenes, and by ascending index within a
 * kind; a Rule with index 9 precedes a Scene with index 1.
 */
package com.tortenex.service.controlrule;

import java.util.Comparator;

public class RuleComparator implements Comparator<ControlRule> {
	@Override
	public int compare(ControlRule item1, ControlRule item2) {
		if (item1.type == ControlItemType.Schedule && item2.type != ControlItemType.Schedule) {
			return -1;
		}
		if (item1.type == ControlItemType.Rule) {
			if (item2.type == ControlItemType.Schedule) {
				return 1;
			} else if (item2.type == ControlItemType.Scene) {
				return -1;
			}
		}
		if (item1.type == ControlItemType.Scene && item2.type != ControlItemType.Scene) {
			return 1;
		}

		if (item1.index < item2.index) {
			return -1;
		} else if (item1.index > item2.index) {
			return 1;
		}
		return 0;
	}
}
