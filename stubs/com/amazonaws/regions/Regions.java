// Stand-in for the AWS SDK's Regions enum (the cloud face service can't be had here): the
// regions the app names, with their names.
package com.amazonaws.regions;

public enum Regions {
    /**
     * Only this region; the SDK enum has many more.
     */
    US_WEST_2("us-west-2");

    final String name;

    Regions(String name) {
        this.name = name;
    }
}
