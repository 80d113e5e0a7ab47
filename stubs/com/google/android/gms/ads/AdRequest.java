// Stand-in for Google's ad SDK, which no reachable registry serves: a request that carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        /**
         * Always empty, whereas the SDK's Builder also takes keywords.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
