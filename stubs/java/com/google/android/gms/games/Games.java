/*
 * Stand-in for Play Games, a sign-in service and a game's server, which is not served here. It
 * keeps one player's achievements and saved games in memory for the process, shared by every
 * client, each a device of that player; an achievement's popup is a Toast.
 */
package com.google.android.gms.games;

import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final Snapshots Snapshots = new Snapshots();

    private static final Map<GoogleApiClient, Integer> sPopupGravity = new WeakHashMap<>();

    private Games() {}

    public static synchronized void setGravityForPopups(GoogleApiClient client, int gravity) {
        sPopupGravity.put(client, gravity);
    }

    public static final class Achievements {
        private static final Set<String> sUnlocked = new HashSet<>();

        private Achievements() {}

        /** The popup shows only when the achievement was still locked. */
        public static void unlock(GoogleApiClient client, String id) {
            Integer gravity;
            synchronized (Games.class) {
                if (!sUnlocked.add(id))
                    return;
                gravity = sPopupGravity.get(client);
            }
            Toast popup = Toast.makeText(client.getContext(), "Achievement unlocked: " + id, Toast.LENGTH_LONG);
            popup.setGravity(gravity != null ? gravity : Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            popup.show();
        }
    }
}
