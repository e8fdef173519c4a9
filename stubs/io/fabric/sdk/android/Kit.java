// Stand-in for Fabric (a crash and analytics service; not served by any registry): a part that
// Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
    public abstract String getIdentifier();
}
