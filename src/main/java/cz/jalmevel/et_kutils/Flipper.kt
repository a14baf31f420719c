/*
 * Stand-in for the Flipper network plugin: Flipper is a desktop debugging host that is not part
 * of this app, so the builder is handed back unchanged.
 */
package cz.jalmevel.et_kutils

import okhttp3.OkHttpClient

/**
 * An extension that returns its receiver fits anywhere in a builder chain.
 */
fun OkHttpClient.Builder.addFlipperInterceptor(): OkHttpClient.Builder = this
