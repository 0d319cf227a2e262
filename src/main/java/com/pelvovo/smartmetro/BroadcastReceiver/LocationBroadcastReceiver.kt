/*
 * Takes the ParcelData carried under the "location" extra, such as the one NearestService
 * broadcasts, and caches its map in ACache under "location" for 180 seconds; intents without that
 * extra are ignored.
 */
package com.pelvovo.smartmetro.BroadcastReceiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.pelvovo.smartmetro.parcel.ParcelData


import org.afinal.simplecache.ACache

class LocationBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val location = intent.getParcelableExtra<ParcelData>("location") ?: return
        val locationMap = location.getData()
        ACache.get(context).put("location", locationMap, 180)
    }
}
