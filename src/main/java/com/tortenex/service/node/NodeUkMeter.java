/*
 * A variant of NodeMeter for the UK meter product. After the parent builds its OIDs, the
 * constructor marks six of them non-optional and removes control from voltage, current and
 * temperature. It also adds power state to the sensor data. The product id changes, while the raw
 * id is the parent's.
 */
package com.tortenex.service.node;

import com.tortenex.service.CoreService;

public class NodeUkMeter extends NodeMeter {
    public NodeUkMeter(CoreService service, Gateway gateway, String nodeId) {
        super(service, gateway, nodeId);

        // These calls run after super returns, so they adjust OIDs that NodeMeter has already set
        // up.
        OID_DEV_INFO_POWER_VOLTAGE.setOptional(false, false);
        OID_DEV_INFO_POWER_CURRENT.setOptional(false, false);
        OID_DEV_INFO_POWER_FACTOR.setOptional(false, false);
        OID_DEV_INFO_POWER.setOptional(false, false);
        OID_DEV_INFO_ACCU_ENERGY.setOptional(false, false);
        OID_DEV_INFO_TEMPERATURE.setOptional(false, false);
        
        OID_DEV_INFO_POWER_VOLTAGE.unsetToControllable();
        OID_DEV_INFO_POWER_CURRENT.unsetToControllable();
        OID_DEV_INFO_TEMPERATURE.unsetToControllable();
        
        addSensorDataOID(OID_DEV_INFO_POWER_STATE);
    }

    @Override
    public int getRawProductId() {
        return super.getRawProductId();
    }

    @Override
    public int getProductId() {
        return Product.UkMeter.getId();
    }

    @Override
    public Node createInstance(Gateway gateway, String nodeId) {
        return new NodeUkMeter(gateway.getService(), gateway, nodeId);
    }

    @Override
    public void destroyInstance() {

    }
}
