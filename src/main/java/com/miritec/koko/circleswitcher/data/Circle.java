/*
 * An immutable id and name pair; selectCircle passes the id to CircleManager.
 */
package com.miritec.koko.circleswitcher.data;

/**
 * A circle as the switcher lists it.
 */
public class Circle {
    public final String id;
    public final String name;

    public Circle(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
