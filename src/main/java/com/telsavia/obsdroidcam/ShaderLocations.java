/*
 * Holds shader locations and a location group, copying each location from its holder class once at
 * class initialization.
 */
package com.telsavia.obsdroidcam;

public final class ShaderLocations {

    public static final ShaderLocations INSTANCE = new ShaderLocations();

    public static final ShaderLocation PRIMARY_LOCATION = PrimaryLocations.LOCATION;

    public static final ShaderLocation SECONDARY_LOCATION = SecondaryLocations.LOCATION;
    public static final ShaderLocation TERTIARY_LOCATION = TertiaryLocations.LOCATION;

    /**
     * Reads the group from LocationGroups on each call instead of caching it in a field.
     */
    public static final ShaderLocationGroup getLocationGroup() {
        return LocationGroups.GROUP;
    }

    public static final ShaderLocation getPrimaryLocation() {
        return PRIMARY_LOCATION;
    }

    public static final ShaderLocation getTertiaryLocation() {
        return TERTIARY_LOCATION;
    }
}
