// Stand-in for Fabric's Kit: the marker type of a component handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
