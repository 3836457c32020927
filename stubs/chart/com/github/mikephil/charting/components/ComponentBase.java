/*
 * The enabled flag is stored and never read here, so turning a component off changes nothing,
 * whereas the library then leaves it undrawn.
 */
package com.github.mikephil.charting.components;

/**
 * Stand-in for the chart library's components (description, legend, axes): each can be turned
 * off.
 */
public class ComponentBase {

    boolean enabled = true;

    /** Turns the component on or off. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
