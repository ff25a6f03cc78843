package de.syrero.android.core.provider;

import android.content.Context;
import android.database.Cursor;

import com.crashlytics.android.Crashlytics;

import de.syrero.android.core.util.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class Attributions {

    /**
     * One provider row: top and bottom come from the y (index 1) coordinates, left and right from
     * the x (index 0) ones.
     */
    public static class Copyright {

        public float   top;
        public float   left;
        public float   bottom;
        public float   right;
        public String  copyright;

        public Copyright(float top, float left, float bottom, float right, String copyright) {
            this.top = top;
            this.left = left;
            this.bottom = bottom;
            this.right = right;
            this.copyright = copyright;
        }

    }

    /**
     * Shared cache and lock object; loadProviders returns this very list, so callers that walk it
     * should hold the lock as findProviderNames does.
     */
    private static ArrayList<Copyright> entries = new ArrayList<>();

    /**
     * Puts conjunction before every element, the first included: [A, B] with " / " gives " / A /
     * B", and an empty list gives an empty string.
     */
    public static String join(List<String> list, String conjunction) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            sb.append(conjunction).append(list.get(i));
        }
        return sb.toString();
    }

    public static
    ArrayList<Copyright> loadProviders(Context context, boolean reload, int jsonResource) {
        synchronized(entries) {
            if (reload) {
                entries.clear();
            }
        	
            // An empty list means nothing is loaded yet or a reload was asked for; a table without
            // rows leaves it empty, so the next call queries again.
            if (entries.size() == 0) {
                ProviderDatabase db = new ProviderDatabase(context);
                db.open();
                
                try {
                    Cursor providers = null;
                    try {
                    	providers = db.queryProviders();

                    	while (providers.moveToNext()) {
                    		entries.add(new Copyright(providers.getFloat(0),
                    				providers.getFloat(1),
                    				providers.getFloat(2),
                    				providers.getFloat(3),
                    				providers.getString(4)));
                    	}
                    } finally {
                    	if (providers != null) providers.close();
                    }
                    
                    // importJson ends with loadProviders(reload true, resource 0), which refills
                    // entries without importing again. A JSONException is only logged, and the
                    // list stays empty.
                    if (entries.size() == 0 && jsonResource != 0) {
                        try {
                            db.importJson(DeviceInfo.readRawText(context, jsonResource), 0);
                        } catch (JSONException e) {
                            Crashlytics.logException(e);
                        }
                        
                    }
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }
            }
            return entries;

        }
    }

    public static
    ArrayList<String> findProviderNames(Context context,
                                        double[] geoBottomRight, double[] geoTopLeft,
                                        int jsonResource) {
        final ArrayList<String> copyrights = new ArrayList<>(1);

        synchronized(entries) {
            ArrayList<Copyright> c = Attributions.loadProviders(context, false, jsonResource);

            String lastCopyright = null;
            for (Copyright entry: c) {
                // Matches entries whose top is above the view's top and whose bottom is below its
                // bottom. Horizontally the entry must reach past both view edges, or past at least
                // one edge while overlapping the view when the view's right x is greater than its left x.
                if ((entry.left < geoTopLeft[0] && entry.top > geoTopLeft[1]
                		&& entry.right > geoBottomRight[0] && entry.bottom < geoBottomRight[1])
                        || (geoBottomRight[0] > geoTopLeft[0] && entry.left < geoBottomRight[0]
                        && entry.top > geoTopLeft[1] && entry.right > geoBottomRight[0] && entry.bottom < geoBottomRight[1])
                        || (geoBottomRight[0] > geoTopLeft[0]
                                && entry.left < geoTopLeft[0] && entry.right > geoTopLeft[0]
                                && entry.top > geoTopLeft[1] && entry.bottom < geoBottomRight[1])) {

                    if (copyrights.size() == 0 || !lastCopyright.equals(entry.copyright)) {
                        copyrights.add(entry.copyright);
                        lastCopyright = entry.copyright;
                    }
                }

            }
        }
        return copyrights;
    }

}
