/*
 * Narrows the base adapter's node set to input nodes. When no target gateway is set, it also drops
 * nodes whose bridge already holds the maximum number of rules.
 */
package com.tortenex.ehomeV2.adapter;

import android.content.Context;

import com.tortenex.service.CoreService;
import com.tortenex.service.controlrule.ControlRule;
import com.tortenex.service.controlrule.RuleManager;
import com.tortenex.service.node.BigFileInfo;
import com.tortenex.service.node.Gateway;
import com.tortenex.service.node.Node;

public class InputNodeAdapter extends SimpleNodeAdapter
{

	public InputNodeAdapter(Context context, CoreService service) {
		super(context, service);
	}
	
	@Override
	protected boolean isMatchNode(Node node)
	{
		if (!super.isMatchNode(node))
			return false;

		if (!node.isInput())
			return false;
		
		if (mTargetGateway == null)
		{
			Gateway gw = node.getGateway();
			RuleManager manager = gw.getRuleManager(node.bridgeId);
			BigFileInfo bigFileInfo = gw.getBigFileInfo(node.bridgeId);
			// The cap is 15 rules, or 50 when the bridge's big file info reports support; for
			// example, a bridge with 15 rules and no support excludes its nodes.
			int maxRule = 15;
			if (bigFileInfo != null && bigFileInfo.support)
				maxRule = 50;
			
			int currentRuleCount = manager.getRules().size();
			if (currentRuleCount >= maxRule)
				return false;
		}
		
		return true;
	}

	@Override
	protected int getNodeRuleCount(Node node)
	{
		// Without a gateway the count is 0.
		Gateway gw = node.getGateway();
		if (gw == null)
			return 0;
		
		RuleManager manager = gw.getRuleManager(node.bridgeId);
		int nodeRuleCount = 0;
		// A rule counts for this node only if the node owns the rule's first condition; rules with
		// no conditions are skipped.
		for (ControlRule rule : manager.getRules())
		{
			
			if (rule.conditionList.size() <= 0)
				continue;
			
			if (rule.conditionList.get(0).oid.getOwner() == node)
				nodeRuleCount += 1;
		}
		
		return nodeRuleCount;
	}
}
