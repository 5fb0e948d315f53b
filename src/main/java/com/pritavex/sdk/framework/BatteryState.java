/*
 * Lists the SDK's battery states, each carrying a distinct code from 1 to 5 that getValue returns.
 */
package com.pritavex.sdk.framework;

enum BatteryState {
    TUDeviceBatteryStateUnknown(1),
    TUDeviceBatteryStateCharging(4),
    TUDeviceBatteryStateDischarging(2),
    TUDeviceBatteryStateNotCharging(3),
    TUDeviceBatteryStateFull(5);

    private int value;

    BatteryState(int value) {
        this.value = value;
    }

    protected int getValue() {
        return value;
    }
}
