@file:JvmName("MainActivityKt")

package ru.galvitra.rf.mvp.view

/**
 * Distinct request codes let permission results be told apart.
 */
private const val REQUEST_PERMISSION: Int = 200

private const val REQUEST_VOICE_PERMISSION: Int = 201
