// Stand-in for the Microblink SDK (not served here): a rectangle (x, y, width, height), here relative to the document (0..1).
package com.microblink.geometry;

public class Rectangle {

    public Rectangle(float x, float y, float width, float height) {
    }
}
