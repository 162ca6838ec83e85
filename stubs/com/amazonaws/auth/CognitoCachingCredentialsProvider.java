// Stand-in for the AWS SDK's CognitoCachingCredentialsProvider (the cloud face service can't be
// had here; see com.amazonaws.services.rekognition.AmazonRekognitionClient). It holds the
// identity pool and region the app gives it; the stand-in face service needs no credentials.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {

    private final Context context;
    private final String identityPoolId;
    private final Regions region;

    /**
     * Only stores its arguments; the SDK provider also gets and caches credentials.
     */
    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.context = context;
        this.identityPoolId = identityPoolId;
        this.region = region;
    }
}
