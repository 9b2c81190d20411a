/*
 * Counts up from 1001 with an AtomicInteger, so codes stay distinct even when several threads ask
 * at once.
 */
package com.soltevo.hamid_kasri;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one on each call, so two pending intents made for
 * one request never replace each other.
 */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
