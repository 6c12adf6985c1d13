/*
 * Implements DeviceTime by calling g_2.Y() afresh on every read of now.
 */
package com.melvinia.beacon.internal.core.util

import aw.g_2

internal class AndroidDeviceTime : DeviceTime {
    override val now: g_2
        get() = g_2.Y()
}
