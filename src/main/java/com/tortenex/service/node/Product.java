/*
 * Lists the known products, each with a product id and a raw id; the one-argument constructor
 * makes the two equal. Several products share a raw id, such as Thz_Battery, Thz_Battery_V2 and
 * Thz at 0x84, but every product id is distinct.
 */
package com.tortenex.service.node;

public enum Product {
    Thz_Battery(0x0484, 0x84),
    Thz_Battery_V2(0x0684, 0x84),
    Thz(0x84),
    DI(0x87),
    DO(0x8A),
    Meter(0x95),
    Meter_220V(0x96, 0x95),
    PIR(0x4A1, 0xA1),
    PIR_V2(0x6A1, 0xA1),
    Smoke(0x4A2, 0xA2),
    Smoke_V2(0x6A2, 0xA2),
    CO(0x4A8, 0xA8),
    CO_V2(0x6A8, 0xA8),
    Siren(0xAA),
    Siren_V2(0x2AA, 0xAA),
    Door(0x4A0, 0xA0),
    Door_V2(0x6A0, 0xA0),
    CO2(0xA5),
    CO2_V2(0x2A5, 0xA5),
    Gateway(0xCA),
    LightSensor(0x06D2, 0xD2),
    RemoteController(0x04D4, 0xD4),
    Door_V2_Tamper(0x06D5, 0xD5),
    PM25(0x2D6, 0xD6),
    CH2O(0x2D7, 0xD7),
    LightController(0x2D8, 0xD8),
    WallSwitch(0x2D9, 0xD9),
    UkMeter(0xDA, 0x95),
    LightFan(0xDB),
    GAS(0xDC),
    IpCamera(0x08F1),
    Unknown(0x00);

    private int _id;
    private int _rawId;


    /**
     * Matches only on the product id and never consults rawId. It returns the first match in
     * declaration order, or Unknown when nothing matches.
     */
    public static Product findById(int id, int rawId) {
        for (Product p : values()) {
            if (p._id == id)
                return p;
        }

        return Product.Unknown;
    }

    Product(int id, int rawId) {
        _id = id;
        _rawId = rawId;
    }

    Product(int id) {
        _id = id;
        _rawId = id;
    }

    public int getId() {
        return _id;
    }

    public int getRawId() {
        return _rawId;
    }

}
