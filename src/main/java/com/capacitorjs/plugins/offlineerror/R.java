package com.capacitorjs.plugins.offlineerror;

public final class R {
    private R() {
    }
}
