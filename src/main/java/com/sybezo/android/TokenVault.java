package com.sybezo.android;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the sign-in token across launches in the app's private storage. */
final class TokenVault {
    private final SharedPreferences store;
    TokenVault(Context context) { store = context.getSharedPreferences("token-vault", Context.MODE_PRIVATE); }
    /** The kept token, or null when none is kept. */
    String load() { return store.getString("token", null); }
    /** Throws when the token could not be written, so the caller can clear the vault. */
    void save(String token) { if (!store.edit().putString("token", token).commit()) throw new IllegalStateException("token not saved"); }
    void clear() { store.edit().remove("token").commit(); }
}
