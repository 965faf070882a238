/*
 * Maps a category number to its name in the category_names array; with ten names, 3 gives
 * names[3], while 42 or -1 gives "42" or "-1".
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import jp.co.obranix.consumer.ifilter.mb.R;

import app.core.AppState;

public class CategoryNames {

    /** The category's name, or its number when the app knows no name for it. */
    public static String getName(int id) {
        String[] names = AppState.context.getResources().getStringArray(R.array.category_names);
        return id >= 0 && id < names.length ? names[id] : String.valueOf(id);
    }
}
