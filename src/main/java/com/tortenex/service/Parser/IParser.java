/*
 * Defines the contract for a protocol parser: parse buffers raw device bytes and hands decoded
 * registers to nodes, genCommand builds outgoing packets, and isAuthSuccessful and reset track the
 * login handshake that travels in the same byte stream.
 */
package com.tortenex.service.Parser;

import com.tortenex.service.SessionId;

/**
 * 通訊協議解釋介面
 *
 * parse 會依協定規則解釋封包結構與其內容，然後交給對應的 Node 進行處理
 */
public interface IParser
{
    void onDestroy();

    /**
     * 將原始資料進行封包拆解,並依據OID(寄存器)去執行相對應數據進行解析
     * @param mac 裝置的基頻位址(Base-band Address)
     * @param data 裝置回復封包資料
     * @param length 資料長度
     */
    void parse(String mac, byte[] data, int length);

    /**
     * 將變更寄存器資訊進行封裝
     * @param sessionId 通訊單位區分
     * @param mac 裝置的基頻位址(Base-band Address)
     * @param nodeId 裝置的節點編號
     * @param oidCode 裝置的寄存器ID
     * @param payload 裝置的寄存器資料
     * @param flags 裝置的控制命令(檢測終端裝置狀態/儲存資訊/控制命令狀態)
     */
    byte[] genCommand(SessionId sessionId, byte flags, String mac, int nodeId, int oidCode, byte[] payload);

    /**
     * 判斷終端裝置是否登入成功
     */
    boolean isAuthSuccessful();

    /**
     * 重置登入狀態
     */
    void reset();
}
