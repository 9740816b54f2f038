/*
 * Mutable holder for a support flag, a bridge id, a byte array and a separately stored length.
 */
package com.tortenex.service.node;

public class BigFileInfo {
    public boolean support = false;
    public int bridgeId = 0;
    public int fullBytesLength = 0;
    public byte[] fullBytes = new byte[]{};
}
