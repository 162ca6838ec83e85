// Stand-in for the AWS SDK's Region (the cloud face service can't be had here): a region looked
// up by its name.
package com.amazonaws.regions;

public class Region {

    private final Regions region;

    private Region(Regions region) {
        this.region = region;
    }

    /**
     * The region with that name ("us-west-2"), or null for a name no region has.
     */
    public static Region getRegion(String name) {
        // Only us-west-2 resolves here; the SDK knows many regions.
        for (Regions r : Regions.values()) {
            if (r.name.equals(name)) {
                return new Region(r);
            }
        }
        return null;
    }
}
