package com.mellelia.jackpot;

/**
 * Why a refused permission needs explaining: Normal when it can be asked for again, OpenSettings
 * when only the system settings screen can grant it.
 */
public enum PermissionExplainType {
    Normal,
    OpenSettings
}
