/*
 * Session ids written into the session byte of the command packet; unknown ids map to
 * ToMiddleGatewayDaemon.
 */
package com.tortenex.service;

public enum SessionId {
    ToMiddleGatewayDaemon(0),
    ToControlRuleDaemon(4);

    public int id;
    SessionId(int id){
        this.id = id;
    }

    public static SessionId findById(int id) {
        for (SessionId itr : SessionId.values()) {
            if (itr.id == id) return itr;
        }
        return SessionId.ToMiddleGatewayDaemon;
    }
}
