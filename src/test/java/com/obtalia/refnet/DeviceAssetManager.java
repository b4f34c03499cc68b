package com.obtalia.refnet;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * The host lists every file below an asset folder ("refnet/slot.png"); Android lists the folder's
 * own entries ("refnet"). This lists them as Android does. Named in robolectric.properties.
 */
@Implements(value = AssetManager.class, isInAndroidSdk = false)
public class DeviceAssetManager extends ShadowArscAssetManager14 {
    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        // The listing from the older shadow gives paths of every file below the folder.
        String[] below = ShadowArscAssetManager10.nativeList(ptr, path);
        // A folder that does not exist stays null.
        if (below == null) {
            return null;
        }
        // Keeps first-seen order and drops repeats: refnet/a.png and refnet/b.png both give
        // refnet.
        Set<String> entries = new LinkedHashSet<>();
        for (String file : below) {
            entries.add(file.contains("/") ? file.substring(0, file.indexOf('/')) : file);
        }
        return entries.toArray(new String[0]);
    }
}
