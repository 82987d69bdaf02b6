package com.zaldedor.fphiselphidwidgetcore;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import java.util.HashMap;

public class FPhiWidgetPreview extends FPhiWidgetBase implements SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, TextureView.SurfaceTextureListener,FPhiWidgetGraph.IFPhiWidgetGraph {

    private HashMap<String, Float>  substitutionCosts                = null;

    /**
     * Builds the table of substitution costs for pairs of easily confused characters and replaces
     * any table built by an earlier call, so Korean entries from a previous "KR" call do not
     * survive a call with another language. The key is the two characters joined in order. Pairs
     * that are never listed get no entry. Later writes overwrite earlier ones, so the order of the
     * passes below decides the final cost of any pair that appears in more than one set.
     */
    private void initializeSubstitutionCosts(String language) {
        long startTime = System.currentTimeMillis();

        // A new map is created on every call instead of clearing the old one, so a caller still
        // holding the old map keeps seeing its old contents.
        substitutionCosts = new HashMap<String, Float>();

        // Characters within one set are easily confused; every ordered pair of
        // distinct characters of a set gets the set's substitution cost.
        String[] _0_sets = {
                "0Oo\u00dc\u00db\u00fc\u00fb",
                "1lIij|",
                "2Zz",
                "3B8",
                "4A",
                "5Ss",
                "6\u00f3\u00d3b",
                "7/IZ",
                "8BX",
                "9q",
                "aO",
                "bB",
                "cC",
                "d\u00d3",
                "eC",
                "fI",
                "gO",
                "hH",
                "iI",
                "jI",
                "kK",
                "lI",
                "mM",
                "nN",
                "oO",
                "pP",
                "qQ",
                "rT",
                "sS",
                "tT",
                "uU",
                "vV",
                "wW",
                "xX",
                "yY",
                "zZ",
                "\u00e1G",
                "\u00e9E",
                "\u00edI",
                "\u00f3G",
                "\u00faO",
                "\u00cdl",
                "AR",
                "\u00b0\u00aa",
                "\u00ba\u00aa"
        };

        // Both indices run over the whole set, so each pair is stored in both directions. For
        // example, "2Zz" yields six keys: "2Z", "2z", "Z2", "Zz", "z2" and "zZ". A set of n
        // distinct characters yields n*(n-1) keys.
        for (int k = 0; k < _0_sets.length; k++) {
            String set = _0_sets[k];

            for (int i = 0; i < set.length(); i++) {
                for (int j = 0; j < set.length(); j++) {

                    char c1 = set.charAt(i);
                    char c2 = set.charAt(j);

                    // Skipping equal characters keeps identity pairs out of the table. A character
                    // repeated within a set is skipped the same way.
                    if (c1 != c2) {
                        // The leading empty string forces string concatenation; without it, c1 +
                        // c2 would add the two char codes as an int. Keys are built from single
                        // chars, so every set must hold characters that fit in one UTF-16 unit, or
                        // a character would be split into halves.
                        String x = "" + c1 + c2;
                        substitutionCosts.put(x, 0.1f);
                    }
                }
            }
        }

        // This pass runs after the confusion pass and uses a lower cost, 0.01 against 0.1. A pair
        // listed in both passes therefore ends at 0.01; for example, the Ü/Û pair appears in the
        // first set of each list.
        String[] _c_sets = {
                "A\u00c2\u00c4\u00c1\u00c0",
                "a\u00e2\u00e4\u00e1\u00e0",
                "E\u00ca\u00cb\u00c9\u00c8",
                "e\u00ea\u00eb\u00e9\u00e8",
                "I\u00ce\u00cf\u00cd\u00cc",
                "i\u00ee\u00ef\u00ed\u00ec",
                "O\u00d4\u00d6\u00d3\u00d2",
                "o\u00f4\u00f6\u00f3\u00f2",
                "U\u00db\u00dc\u00da\u00d9",
                "u\u00fb\u00fc\u00fa\u00f9",
                "\u00ba\u00b0",
        };

        // Apart from the cost, this is the same all-ordered-pairs expansion as above.
        for (int k = 0; k < _c_sets.length; k++) {
            String set = _c_sets[k];

            for (int i = 0; i < set.length(); i++) {
                for (int j = 0; j < set.length(); j++) {

                    char c1 = set.charAt(i);
                    char c2 = set.charAt(j);

                    if (c1 != c2) {
                        String x = "" + c1 + c2;
                        substitutionCosts.put(x, 0.01f);
                    }
                }
            }
        }

        // The logged time covers only the two passes above, not the Korean block.
        Log.v("<SelphID>", "Initialized substitution costs (" +
                (System.currentTimeMillis() - startTime) + "ms)");

        // equals() is case-sensitive, so only exactly "KR" adds the Korean entries. A null
        // language throws NullPointerException here, after the entries above have already been
        // stored.
        if (language.equals("KR")) {
            // This timer is separate so the Korean time is logged on its own.
            long startTime1 = System.currentTimeMillis();

            String[] korean_all_letters_set = {"\uac00\uac38\uae4c\uae84\uce74\uceac", "\uac15\uac10\uac4d\uae61\uae5c\uce89\uce84\ucec1",
                    "\uac70\uaca8\uaebc\uaef4\ucee4\ucf1c", "\uacbd\uac80\uacb8\uaed1\uaecc\ucef9\ucef4\ucf31\ucf2c",
                    "\uacc4\uaed8\uaf10\ucf00\ucf38", "\uace0\uad50\uaf2c\uaf9c\ucf54\ucfc4", "\uace1\uaf2d\ucf55",
                    "\uacf5\uacf0\uaf41\uaf3c\ucf69\ucf64", "\uacfc\uad18\uad34\uaf48\uaf64\uaf80\ucf70\ucf8c\ucfa8",
                    "\uad00\uad1c\uad38\uaf84\ucf74",
                    "\uad11\uad0c\uad2d\uad49\uad44\uaf5d\uaf79\uaf95\uaf90\ucf85\ucf80\ucfa1",
                    "\uad34\uad18\uaf48\uaf64\uaf80\ucf70\ucf8c\ucfa8", "\uad6c\uaddc\uafb8\ub028\ucfe0\ud050",
                    "\uad70\uade0\uafbc\ucfe4\ud054", "\uadc0\uae14\ub00c\ud034", "\uae08\ub059\ub054\ud081\ud07c",
                    "\uae30\ub07c\ud0a4", "\uae40\ub091\ub08c\ud0b9\ud0b4", "\ub098\ub0d0", "\ub0a8\ub0e5\ub0e0",
                    "\ub155\ub118\ub150", "\ub178\ub1e8", "\ub17c\ub1ec", "\ub2e8\ud0c4\ub780\ub7b8",
                    "\ub2ec\ud0c8\ub784", "\ub2f4\ud0d5\ud0d0\ud10d\ub791\ub78c\ub7c9",
                    "\ub2f9\ub2f4\ud0d5\ud0d0\ud10d\ub791\ub78c\ub7c9", "\ub300\ud0dc\ub798",
                    "\ub355\ub356\ud131\ub7ed\ub825", "\ub3c4\ub434\ud1a0\ud210\ub85c\ub8cc",
                    "\ub3d9\ub3d4\ud1b5\ud1b0\ub871\ub86c\ub8e1", "\ub450\ub4c0\ud22c\ud29c\ub8e8\ub958",
                    "\ub4f1\ub4ec\ud2c8\ub989\ub984", "\ub77c\ub31c\ud0c0\ud0f8\ub7b4",
                    "\ub791\ub2f4\ud0d5\ud0d0\ud10d\ub78c\ub7c9", "\ub798\ud0dc",
                    "\ub839\ub364\ub3a1\ud145\ud140\ub801\ub7fc\ub834", "\ub840\ub3a8\ud14c\ud184\ub808",
                    "\ub85c\ub434\ud1a0\ud210\ub8cc", "\ub8e1\ub3d4\ud1b5\ud1b0\ub871\ub86c",
                    "\ub989\ub4ec\ud2c8\ub984", "\ub9ac\ud2f0", "\ub9c8\uc57c\uba00",
                    "\uba85\uc5c4\uc601\uc5fc\uba4d\uba48", "\ubaa9\uc695", "\ubb34\uc720\ubba4", "\ubb38\uc724\ubba8",
                    "\ubc00\ubbff\ubc11", "\ubc31\ud329", "\ubcc4\ubc8c\ubcd5\ud384\ud3bc", "\ubcf4\ubd64\ud3ec\ud45c",
                    "\ubd09\ubd04\ud401\ud3fc", "\ubd80\ubdf0\ud478\ud4e8", "\ubd81\ud479",
                    "\uc0ac\uc0e4\uc790\uc7c8\ucc28\ucc60", "\uc0b0\uc0e8\uc794\uc7cc\ucc2c\ucc64",
                    "\uc0bc\uc0f9\uc0f4\uc7a5\uc7a0\uc7dd\uc7d8\ucc3d\ucc38\ucc75\ucc70",
                    "\uc0c1\uc0bc\uc0f9\uc0f4\uc7a5\uc7a0\uc7dd\uc7d8\ucc3d\ucc38\ucc75\ucc70",
                    "\uc11c\uc154\uc800\uc838\ucc98\uccd0", "\uc120\uc158\uc804\uc83c\ucc9c\uccd4",
                    "\uc131\uc12c\uc169\uc164\uc815\uc810\uc84d\uc848\uccad\ucca8",
                    "\uc138\uc170\uc81c\uc854\uccb4\uccec", "\uc18d\uc18e\uc1fd\uc871\uc8e1\ucd09",
                    "\uc1a1\uc19c\uc211\uc20c\uc885\uc880\uc8f5\ucd1d\ucd18\ucd88",
                    "\uc218\uc288\uc8fc\uc96c\ucd94\uce04", "\uc21c\uc900\uc970\ucd98\uce08", "\uc2dc\uc9c0\uce58",
                    "\uc2e0\uc9c4\uce5c", "\uc2e4\uc9c7\uc9d9\uc9c8\uce5f\uce60", "\uc544\uc57c\ub9c8\uba00",
                    "\uc545\uc57d\ub9c9\uba01", "\uc548\uc580\ub9cc", "\uc554\uc591\uc58c\ub9dd\ub9d8\uba15",
                    "\uc591\uc554\uc58c\ub9dd\ub9d8\uba15", "\uc5ec\uba38\uba70", "\uc5ed\uc5cc\uc5ee\uba39\uba71",
                    "\uc5f0\uba3c\uba74", "\uc601\uc5c4\uc5fc\uba4d\uba48\uba85", "\uc608\uba54\uba8c",
                    "\uc624\uc694\ubaa8\ubb18", "\uc625\uc695\ubaa9", "\uc639\uc634\uc6a9\uc6a4\ubabd\ubab8",
                    "\uc644\uc660\uc67c\ubac8\ubb00", "\uc655\uc650\uc671\uc66c\uc68d\uc688\ubad9\ubb11",
                    "\uc6a9\uc634\uc6a4\ubabd\ubab8", "\uc6b4\uc724\ubb38\ubba8",
                    "\uc6b8\uc728\ubb3b\ubb4d\ubb3c\ubbac", "\uc6d0\uc6ec\ubb54", "\uc6d4\uc6f0\ubb58",
                    "\uc704\uc758\ubb88", "\uc720\ubb34\ubba4", "\uc740\ubbc4", "\uc74c\ubbd0", "\uc74d\uc756",
                    "\uc758\ubb88", "\uc774\ubbf8", "\uc775\ubbf9", "\uc778\ubbfc", "\uc784\ubc0d\ubc08",
                    "\uc790\uc0e4\uc7c8\ucc28\ucc60", "\uc791\uc0e5\uc7c9\ucc29",
                    "\uc7a5\uc0bc\uc0f9\uc0f4\uc7a0\uc7dd\uc7d8\ucc3d\ucc38\ucc75\ucc70",
                    "\uc804\uc158\uc83c\ucc9c\uccd4", "\uc815\uc12c\uc169\uc164\uc810\uc84d\uc848\uccad\ucca8",
                    "\uc81c\uc170\uc854\uccb4\uccec", "\uc885\uc19c\uc211\uc20c\uc880\uc8f5\ucd1d\ucd18\ucd88",
                    "\uc8fc\uc288\uc96c\ucd94\uce04", "\uc911\uc228\uc29d\uc298\uc90c\uc97c\ucda9\ucda4\uce19\uce14",
                    "\uc99d\uc2b4\uc998\uce35\uce30", "\uc9c4\uce5c",
                    "\ucc3d\uc0bc\uc0f9\uc0f4\uc7a5\uc7a0\uc7dd\uc7d8\ucc38\ucc75\ucc70", "\ucc99\uc11e\uc155\uc801",
                    "\ucc9c\uc158\uc804\uc83c\uccd4", "\ucca0\uc124\uc15c\uc808\uc840",
                    "\uccad\uc12c\uc169\uc164\uc815\uc810\uc84d\uc848\ucca8", "\ucd08\uc1fc\uc870\uc8e0\ucd78",
                    "\ucd94\uc288\uc8fc\uc96c\uce04", "\ucd98\uc900\uc970\uce08",
                    "\ucda9\uc228\uc29d\uc298\uc911\uc90c\uc97c\ucda4\uce19\uce14", "\uce58\uc9c0",
                    "\uce60\uc2e4\uc9c7\uc9d9\uc9c8\uce5f", "\ud0dc\ub798", "\ud0dd\ub799",
                    "\ud1b5\ub3d4\ud1b0\ub871\ub86c\ub8e1", "\ud2b9\ub975", "\ud30c\ubc4c\ud344",
                    "\ud3c9\ubc94\ubcd1\ud391\ud38c\ud3c4", "\ud3ec\ubd64\ud45c", "\ud558\ud590", "\ud568\ud5a5",
                    "\ud56d\ud568\ud5a5", "\ud640\ud6b0", "\ud64d\ud648", "\ud654\ud670\ud68c", "\ud6a1\ud685",
                    "\ud765\ud760"};

            // The bound is a fixed count, not the array length. Entries past the count are never
            // read, and a count above the array length throws ArrayIndexOutOfBoundsException. Keep
            // the count in step with the array when editing it.
            for (int c = 0; c < 136; c++) {
                String set = korean_all_letters_set[c];

                // Korean pairs in this pass get 0.1, the same cost as the first Latin pass. Pairs
                // already stored by that pass keep the same value.
                for (int i = 0; i < set.length(); i++) {
                    for (int j = 0; j < set.length(); j++) {

                        char c1 = set.charAt(i);
                        char c2 = set.charAt(j);

                        if (c1 != c2) {
                            String x = "" + c1 + c2;
                            substitutionCosts.put(x, 0.1f);
                        }
                    }
                }
            }

            // This pass runs after the 0.1 Korean pass, so any pair listed in both ends at 0.02.
            // Entries repeated within this list only write the same value again.
            String[] korean_pair_letter_set = {"\uac00\uac38", "\uae4c\uae84", "\uce74\uceac", "\uac15\uac10\uac4d", "\uae61\uae5c",
                    "\uce89\uce84\ucec1", "\uac70\uaca8", "\uaebc\uaef4", "\ucee4\ucf1c", "\uacbd\uac80\uacb8",
                    "\uaed1\uaecc", "\ucef9\ucef4\ucf31\ucf2c", "\uacc4", "\uaed8\uaf10", "\ucf00\ucf38",
                    "\uace0\uad50", "\uaf2c\uaf9c", "\ucf54\ucfc4", "\uace1\ucf55", "\uacf5\uacf0", "\uaf41\uaf3c",
                    "\ucf69\ucf64", "\uacfc\uad34", "\uaf48\uaf80", "\ucf70\ucfa8", "\uaf64\uad18\ucf8c",
                    "\ucf74\uad00", "\uad00\uad38", "\uad11\uad0c", "\uad49\uad44", "\uaf79\uad2d\ucfa1",
                    "\uaf95\uaf5d\uaf90", "\ucf85\ucf80", "\uad34\uad18", "\uaf48\uaf80", "\ucfa8\ucf70",
                    "\uad18\uaf64", "\uad6c\uafb8", "\uaddc\ub028", "\ucfe0\ud050", "\uad70\uafbc", "\uade0\ud054",
                    "\ud054\ucfe4", "\uadc0\ub00c\ud034", "\uadc0\uae14", "\ub059\ub054", "\ud081\ud07c",
                    "\uae30\ud0a4", "\ub091\ub08c", "\ud0b9\ud0b4", "\ub098\ub0d0", "\ub0a8\ub0e5\ub0e0",
                    "\ub155\ub118\ub150", "\ub178\ub1e8", "\ub17c\ub1ec", "\ub2e8\ud0c4", "\ub780\ub7b8",
                    "\ud0c8\ub784", "\ud0d5\ud0d0\ud10d", "\ub791\ub78c\ub7c9", "\ub2f9\ub2f4", "\ud0d5\ud0d0\ud10d",
                    "\ub791\ub78c\ub7c9", "\ud0dc\ub798", "\ub355\ub356", "\ub7ed\ub825", "\ub3c4\ub434",
                    "\ud1a0\ud210", "\ub85c\ub8cc", "\ub3d9\ub3d4", "\ud1b5\ud1b0", "\ub871\ub86c\ub8e1",
                    "\ud22c\ub8e8", "\ub4c0\ud29c\ub958", "\ub4f1\ub4ec", "\ub989\ub984", "\ub77c\ub7b4",
                    "\ud0c0\ud0f8", "\ub78c\ub7c9\ub791", "\ud0d5\ud0d0\ud10d", "\ub798\ud0dc", "\ub364\ub3a1",
                    "\ud145\ud140", "\ub839\ub801\ub7fc\ub834", "\ub3a8\ud14c\ud184", "\ub808\ub840", "\ud1a0\ud210",
                    "\ub8cc\ub85c", "\ud1b5\ud1b0", "\ub8e1\ub871\ub86c", "\ub989\ud2c8\ub984", "\ub9ac\ud2f0",
                    "\uc57c\uba00", "\ub9c8\uba00", "\uba85\uc601\uc5fc", "\uc5c4\uba4d\uba48", "\ubaa9\uc695",
                    "\uc720\ubba4", "\uc724\ubba8", "\ubc00\ubc11", "\ubc31\ud329", "\ubcc4\ubc8c\ubcd5",
                    "\ubcd5\ud384\ud3bc", "\ubcf4\ubd64", "\ud3ec\ud45c", "\ubd09\ubd04", "\ud401\ud3fc",
                    "\ubd80\ubdf0", "\ud478\ud4e8", "\ubd81\ud479", "\uc0ac\uc0e4", "\uc790\uc7c8", "\ucc28\ucc60",
                    "\uc0b0\uc0e8", "\uc794\uc7cc", "\ucc2c\ucc64", "\uc0bc\uc0f4", "\uc0f4\uc0f9", "\uc7a5\uc7dd",
                    "\uc7a0\uc7d8", "\ucc3d\ucc75", "\ucc38\ucc70", "\uc0c1\uc0f9", "\uc0bc\uc0f4", "\uc7a5\uc7dd",
                    "\uc7a0\uc7d8", "\ucc3d\ucc75", "\ucc38\ucc70", "\uc11c\uc154", "\uc800\uc838", "\ucc98\uccd0",
                    "\uc120\uc158", "\uc804\uc83c", "\ucc9c\uccd4", "\uc131\uc12c", "\uc169\uc164", "\uc815\uc810",
                    "\uc84d\uc848", "\uccad\ucca8", "\uc138\uc170", "\uc81c\uc854", "\uccb4\uccec",
                    "\uc18d\uc18e\uc1fd", "\uc871\uc8e1\ucd09", "\uc1a1\uc19c", "\uc211\uc20c", "\uc885\uc880",
                    "\uc8f5\ucd88", "\ucd1d\ucd18\ucd88", "\uc218\uc288", "\uc8fc\uc96c", "\ucd94\uce04",
                    "\uc21c\uc900", "\uc900\uc970", "\ucd98\uce08", "\uc9c0\uce58", "\uc9c4\uce5c", "\uc9d9\uc9c8",
                    "\uc9c8\uce60", "\uc9c7\uce5f", "\ub9c8\uba00", "\uc544\uc57c", "\uc545\ub9c9", "\uc57d\uba01",
                    "\uc548\ub9cc", "\uc554\ub9dd\ub9d8", "\uc591\uc58c\uba15", "\uc591\uc58c\uba15",
                    "\uc554\ub9dd\ub9d8", "\uc5ec\uba70", "\uc5ed\uba39\uba71", "\uc5f0\uba74", "\uba4d\uba48\uc5c4",
                    "\uc5fc\uc601\uba85", "\uc608\uba8c", "\ubaa8\ubb18", "\uc624\uc694", "\uc625\ubaa9",
                    "\uc639\uc6a9", "\uc634\uc6a4", "\ubabd\uc639", "\ubab8\uc634", "\uc644\uc67c", "\ubac8\ubb00",
                    "\uc68d\uc655", "\uc688\uc650", "\uc671\uc66c", "\ubad9\ubb11", "\uc6b4\uc724", "\ubb38\ubba8",
                    "\uc6b8\uc728", "\ubb4d\ubb3c", "\ubb3c\ubbac", "\uc6d0\ubb54", "\uc6d4\uc6f0", "\uc704\ubb88",
                    "\uc720\ubba4", "\uc740\ubbc4", "\uc74c\ubbd0", "\uc74d\uc756", "\uc774\ubbf8", "\uc775\ubbf9",
                    "\uc778\ubbfc", "\uc784\ubc0d\ubc08", "\uc790\uc7c8", "\ucc28\ucc60", "\uc791\uc7c9",
                    "\uc791\ucc29", "\uc0bc\uc0f4", "\uc7a0\uc7d8", "\uc7a5\uc7dd", "\ucc3d\ucc75", "\ucc38\ucc70",
                    "\uc804\uc83c", "\ucc9c\uccd4", "\uc815\uc84d", "\uc12c\uc164", "\uc810\uc848", "\uccad\ucca8",
                    "\uc81c\uc854", "\uccb4\uccec", "\uc81c\uccb4", "\uc854\uccec", "\uc19c\uc20c\uc211",
                    "\uc885\ucd1d", "\uc880\ucd18", "\uc8f5\ucd88", "\uc8fc\ucd94", "\uc96c\uce04", "\uc911\uc90c",
                    "\uc228\uc298", "\uc298\uc29d", "\uc90c\uc97c", "\ucda4\uce14", "\ucda9\uce19", "\uc99d\uce35",
                    "\uc998\uce30", "\uc9c4\uce5c", "\uc0bc\uc0f4", "\uc7a5\uc7dd", "\uc7a0\uc7d8", "\ucc3d\ucc75",
                    "\ucc38\ucc70", "\ucc99\uc801", "\uc804\ucc9c", "\ucc9c\uccd4", "\uc158\uc83c", "\uc83c\uccd4",
                    "\uc808\ucca0", "\uc124\uc15c", "\uc808\uc840", "\uc810\ucca8", "\uc169\uc84d", "\uc12c\uc164",
                    "\uc815\uc84d", "\uc810\uc848", "\uc1fc\uc8e0", "\uc870\uc8e0", "\ucd08\ucd78", "\ucd78\uc8e0",
                    "\ucd94\uc8fc", "\uc288\uc96c", "\uc8fc\uc96c", "\uc96c\uce04", "\uc900\ucd98", "\ucd98\uce08",
                    "\uc900\uc970", "\uc970\uce08", "\uc228\uc298", "\uc298\uc29d", "\ucda9\uce19", "\ucda4\uce14",
                    "\uc90c\uc97c", "\uce58\uc9c0", "\uce60\uc9c8", "\uc9d9\uc9c8", "\uce5f\uc9c7", "\ud0dc\ub798",
                    "\ud0dd\ub799", "\ud1b0\ub86c", "\ub871\ub8e1", "\ud2b9\ub975", "\ud30c\ud344", "\ud391\ud3c9",
                    "\ud38c\ud3c4", "\ud3ec\ud45c", "\ud558\ud590", "\ud568\ud5a5", "\ud56d\ud568", "\ud56d\ud5a5",
                    "\ud640\ud6b0", "\ud64d\ud648", "\ud68c\ud654", "\ud654\ud670", "\ud6a1\ud685", "\ud765\ud760",
                    "\uc2dc\uc0ac"};

            // The same fixed-count rule applies here as in the loop above: update this count
            // together with the array.
            for (int c = 0; c < 297; c++) {
                String set = korean_pair_letter_set[c];

                for (int i = 0; i < set.length(); i++) {
                    for (int j = 0; j < set.length(); j++) {

                        char c1 = set.charAt(i);
                        char c2 = set.charAt(j);

                        if (c1 != c2) {
                            String x = "" + c1 + c2;
                            // The cost ordering after all passes is 0.01 for the second Latin
                            // pass, 0.02 for this pass and 0.1 for the rest, with the last write
                            // winning for duplicate keys.
                            substitutionCosts.put(x, 0.02f);
                        }
                    }
                }
            }

            // The logged time measures only the two Korean passes.
            Log.v("<SelphID>", "Initialized korean substitution costs (" +
                    (System.currentTimeMillis() - startTime1) + "ms)");
        }
    }

}
