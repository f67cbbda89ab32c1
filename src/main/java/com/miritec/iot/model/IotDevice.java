/*
 * Holds a device's id and name, both fixed once made; IotSites.Site builds one from each object in
 * a site's devices array.
 */
package com.miritec.iot.model;

/**
 * A device of a connected-home site, e.g. its security panel.
 */
public class IotDevice {
    private final String id;
    private final String name;

    public IotDevice(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
