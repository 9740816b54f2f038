/*
 * Connection states of the service, each with an id and the name that toString returns.
 */
package com.tortenex.service;

public enum ServiceStatus {
    Idle(0, "Idle"),
    Connecting(1, "Connecting"),
    Connected(2, "Connected"),
    Disconnect_LinkBroken(3, "Disconnect_LinkBroken"),
    Disconnect_AccessError(3, "Disconnect_AccessError"),
    Disconnect_NoNetwork(3, "Disconnect_NoNetwork");

    public int id;
    public String name;
    ServiceStatus(int Id, String Name)
    {
        id = Id;
        name = Name;
    }

    /**
     * The three disconnect states share id 3, so a lookup by 3 returns Disconnect_LinkBroken, the
     * first declared; unknown ids give Idle.
     */
    public static ServiceStatus findById(int id) {
        for (ServiceStatus itr : ServiceStatus.values()) {
            if (itr.id == id) return itr;
        }
        return ServiceStatus.Idle;
    }

    @Override
    public String toString() {
        return name;
    }
}
