package com.mellelia.jackpot;

/**
 * The battery states that UnityBridge.getBatteryStatus reports, as the ints Unity receives.
 */
public enum BatteryStatusKind {
    Unknown(0),
    Charging(1),
    Discharging(2),
    Full(3);

    private final int mKindInt;

    BatteryStatusKind(int kindInt) {
        this.mKindInt = kindInt;
    }

    public int getKindInt() {
        return this.mKindInt;
    }
}
