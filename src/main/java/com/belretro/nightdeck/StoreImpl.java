/*
 * Store with no backend: empty name, and buy always reports "unavailable" through StoreBase's
 * default.
 */
package com.belretro.nightdeck;

import android.app.Activity;

/** Store without a backend. */
final class StoreImpl extends StoreBase {
    StoreImpl(Activity activity, StoreBase.Emitter emitter) { super(activity, emitter); }

    @Override
    String name() { return ""; }
}
