/*
 * Contract for objects that supply a name to show in a user interface.
 */
package com.valtevex.sdk.internal;

public interface RenderableInUI {

    String getDisplayName();
}
