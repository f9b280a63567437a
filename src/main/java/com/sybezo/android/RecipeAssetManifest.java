package com.sybezo.android;

import java.io.IOException;
import java.util.Map;

/**
 * Maps each recipe asset name to its expected SHA-256 as 64 lowercase hex characters, matching
 * ApiClient.digest. A new asset needs an entry here and a name that fits ApiClient's pattern.
 */
final class RecipeAssetManifest {
    private static final Map<String,String> HASHES=Map.ofEntries(
        Map.entry("wedges-source-display.jpg","521516062281db6255e472a62a1f802c5a66f1f798c5b5180a9d7fbfb1fc62e4"),
        Map.entry("finished-display.jpg","6e07123b1b5b469994f0ce8067021c7274196a435947de1bea95deb5ed40281b"),
        Map.entry("diced-display.jpg","40e50e4a409b1b3c7b696583cd5d152d271bfa651614684bd0ba805da1734a92"),
        Map.entry("wok-display.jpg","f5085f3bcff1504f5e14fa624297e2617668f3fe15155add3e1da81eb0ba9206"),
        Map.entry("beaten.jpg","9470321a9a373d41b548eef909c8fdcbf99cf8c69791a3206cd165933a6d6a6d"),
        Map.entry("cut.jpg","5dff19b93a1b83d9efdb0a4989ea53926d5105a34cdecf856c602bfb819db156"),
        Map.entry("scramble.jpg","046fc0302561f3e8e5cdba127f562cbd1c3984e32ad49c729ee1b83a9c2d7a18"),
        Map.entry("combine.jpg","9eb807b4c5ef2ebf3e87c22a03b684f09fbd84dc8115beb9101533f055579b3e"),
        Map.entry("cut.mp4","ccdacdf0d4da37c14f9e53c2ec64862801c7e9fcf9e2af6f51cb17e487169866"),
        Map.entry("beat.mp4","9df1f509203e7dc22776c334c10a99bccfda2d1e7f99d16508aa8d7afce8582d"),
        Map.entry("scramble.mp4","9f90f32acfb7e93f12bf8c8988491bf321735062c23860a6e99f55bb562d0afc"),
        Map.entry("combine.mp4","504687b0acda54ec11ccb82848568faf96574d83d92e6be0a6b075b961864bb9"));
    /**
     * Unknown names throw IOException instead of returning null. Because Map.ofEntries builds an
     * immutable map, a null name throws NullPointerException.
     */
    static String hash(String file) throws IOException {
        String hash=HASHES.get(file); if(hash==null) throw new IOException("未知菜谱素材"); return hash;
    }
}
