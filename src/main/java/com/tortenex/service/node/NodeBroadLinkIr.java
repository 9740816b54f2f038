/*
 * Node type with eight string properties, each empty at creation, and no OIDs or parsers of its
 * own. It reports a special product id, while its raw id is the base id.
 */
package com.tortenex.service.node;

import com.tortenex.ehomeTEK.R;
import com.tortenex.service.CoreService;
import com.tortenex.service.node.property.Property;

public class NodeBroadLinkIr extends NormalNode {
    public Property			PARAM_RM2_MAC			= new Property(this, "PARAM_RM2_MAC",		"");
    public Property			PARAM_RM2_SERIAL		= new Property(this, "PARAM_RM2_SERIAL",	"");
    public Property			PARAM_RM2_PASSWORD		= new Property(this, "PARAM_RM2_PASSWORD",	"");
    public Property			PARAM_RM2_ALIAS			= new Property(this, "PARAM_RM2_ALIAS",	    "");
    public Property			PARAM_RM2_DEV_ID		= new Property(this, "PARAM_RM2_DEV_ID",	"");
    public Property			PARAM_RM2_SUB_DEVICE	= new Property(this, "PARAM_RM2_SUB_DEVICE","");
    /**
     * Registered under the name PARAM_RM_REG_JSON rather than the field's name, so lookups by
     * property name must use that string.
     */
    public Property			PARAM_RM2_KEY			= new Property(this, "PARAM_RM_REG_JSON",   "");
    public Property			PARAM_RM2_CODE			= new Property(this, "PARAM_RM2_CODE",	    "");

    public NodeBroadLinkIr(CoreService service, Gateway parent, String id) { super(service, parent, id); }

    @Override public String getName()                               { return _service.helper.str.get(R.string.node_ir); }
    @Override public int getIconResId()                             { return R.drawable.ehome_v2_icon_ir; }
    @Override public void destroyInstance()                         {}
    /**
     * Takes the service from CoreService.getInstance() instead of from the gateway passed in.
     */
    @Override public Node createInstance(Gateway p, String id)		{ return new NodeBroadLinkIr(CoreService.getInstance(), p, id); }
    @Override public int getProductId()                             { return SPEC_PID_BROADLINK_IR; }
    @Override public int getRawProductId()                          { return SPEC_PID_BASE; }
}
