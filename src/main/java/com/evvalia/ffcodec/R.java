package com.evvalia.ffcodec;

public final class R {
    private R() {
    }
}
