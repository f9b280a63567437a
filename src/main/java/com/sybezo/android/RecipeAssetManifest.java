/*
 * Holds the expected SHA-256 hex digest for each recipe media file name; ApiClient.recipeAsset
 * calls hash both to refuse unknown names and to check cached and downloaded files.
 */
package com.sybezo.android;

import java.io.IOException;
import java.util.Map;

final class RecipeAssetManifest {
    /**
     * Map.ofEntries gives an immutable map and fails at class load on a duplicate name; a new
     * media file needs an entry here before it can be fetched.
     */
    private static final Map<String,String> HASHES=Map.ofEntries(
        Map.entry("wedges-source-display.jpg","184f8290dd48b73162a7b6de15d90864ea3194786713714cd6f2b268891dc957"),
        Map.entry("finished-display.jpg","17fe20ab72cea98f57cf78c2eef6f8e58549034fb10cd8f61c7573a7b72329e4"),
        Map.entry("diced-display.jpg","0e31a1b55885519da1666d7093ea42c3353ceaf46240b46dadbc6d917f9b303f"),
        Map.entry("wok-display.jpg","204fe673e6d967cfcdd0bd5b04a391979721dc6f934943f02d123a6e5737ae7f"),
        Map.entry("beaten.jpg","8ffb445c59cd28696ba5c83897720331d6ebd21a641b6e51766ecb633424f4cd"),
        Map.entry("cut.jpg","4962991334c7d1a469484cbdfdd0e9e71a173a1092a9415045236e5a5cedfe6a"),
        Map.entry("scramble.jpg","05d3cefbc462ad16b3eec387e777271b739814a5b00ed96648c8d876b8bf3580"),
        Map.entry("combine.jpg","3ac272aead86fa35e3bb48b610af41b36062fa7ef0e0a4bd03769bffa85dbf4c"),
        Map.entry("cut.mp4","6b9f8865644eaeffdb8573f33c0dc0621f4353766a0f712f913e730ed9d11fdc"),
        Map.entry("beat.mp4","2a7ea11fbc43c90f00be72d62b6aa87b44b19e70d28a5143651d370510dfb5a5"),
        Map.entry("scramble.mp4","47ba0e135938c650d110064a8683aa18741ec8f322799cfc4b5c8d1a208edc69"),
        Map.entry("combine.mp4","ad102f9eefa1fb4a9db814d8886b6b210359632eac3ee0fd50e88a12e7baa7d4"));
    /**
     * Lookup is exact, so "cut.mp4" is found but "Cut.mp4" throws.
     */
    static String hash(String file) throws IOException {
        String hash=HASHES.get(file); if(hash==null) throw new IOException("未知菜谱素材"); return hash;
    }
}
