/*
 * A mutable pair of an activity name and its rule. The rule is one of LEAVE, SWITCH_ON or
 * SWITCH_OFF, and these values also index ActivityTabFragment's radio buttons.
 */
package com.tools.netgel.blueway.utils;

/**
 * An activity that can be recognised, with what Bluetooth does when it is.
 */
public class RecognizedActivity {

    public static final int LEAVE = 0, SWITCH_ON = 1, SWITCH_OFF = 2;
    public String name;
    public int bluetooth;

    public RecognizedActivity(String name, int bluetooth) {
        this.name = name;
        this.bluetooth = bluetooth;
    }
}
