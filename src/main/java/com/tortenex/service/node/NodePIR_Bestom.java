/*
 * A PIR node that behaves as NodePIR but reports its product id with the PID_FLAG_BESTOM bits ORed
 * in, and creates instances of its own type.
 */
package com.tortenex.service.node;

import com.tortenex.service.CoreService;

public class NodePIR_Bestom extends NodePIR {
	public NodePIR_Bestom(CoreService s, Gateway gw, String addr) {
		super(s, gw, addr);
	}

	public int getProductId() {
		return super.getProductId() | PID_FLAG_BESTOM;
	}

	@Override
	public Node createInstance(Gateway gw, String addr) {
		return new NodePIR_Bestom(gw.getService(), gw, addr);
	}
}
