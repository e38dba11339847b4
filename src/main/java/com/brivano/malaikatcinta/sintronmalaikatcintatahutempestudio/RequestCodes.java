package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for pending intents, each one new, so no pending intent replaces another. */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
