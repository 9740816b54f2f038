/*
 * Narrows the base adapter's node set to nodes that pass its base check and also report themselves
 * as outputs.
 */
package com.tortenex.ehomeV2.adapter;

import android.content.Context;

import com.tortenex.service.CoreService;
import com.tortenex.service.node.Node;

public class OutputNodeAdapter extends SimpleNodeAdapter
{
	public OutputNodeAdapter(Context context, CoreService service) {
		super(context, service);
	}
	
	@Override
	protected boolean isMatchNode(Node node)
	{
		if (!super.isMatchNode(node))
			return false;

		return node.isOutput();
	}
}
