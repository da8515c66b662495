/*
 * Builds a GET request for one stop, parses the JSON array that answers it into Prediction
 * objects, and hands the list to the caller's listener, or a ParseError to the error listener. All
 * instances share one static Volley queue, made on the first fetch, so every fetch uses the same
 * worker threads and cache. Parsing runs on a Volley worker thread, while deliverResponse runs on
 * the main thread, so answers arrive only when the main looper runs.
 */
package api;

import android.content.Context;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.mellavio.transitprediction.Database.Model.Stop;
import com.mellavio.transitprediction.Model.Prediction;
import com.themesbunch.dctransit.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a stop's predictions: GET prediction_url?stop=stop id answers a JSON array of them.
 */
public class PredictionFetcher {
    private static RequestQueue requestQueue;
    private final Context context;

    public PredictionFetcher(Context context) {
        // The application context is kept because it also builds the static queue, which outlives
        // any Activity that makes a fetcher.
        this.context = context.getApplicationContext();
    }

    /**
     * synchronized so that two first fetches on different threads cannot each create a queue.
     */
    private static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    /**
     * @param forceRefresh true to ask the server afresh rather than take a cached answer
     */
    public void fetchPredictions(Stop stop, boolean forceRefresh, Response.Listener<List<Prediction>> listener,
                                 Response.ErrorListener errorListener) {
        // Example: stop id 1001 gives prediction_url with ?stop=1001 appended.
        // appendQueryParameter encodes the id, so a space or & in it stays inside the one
        // parameter.
        String url = Uri.parse(context.getString(R.string.prediction_url)).buildUpon()
                .appendQueryParameter("stop", stop.getStopId()).build().toString();
        Request<List<Prediction>> request = new Request<List<Prediction>>(Request.Method.GET, url, errorListener) {
            @Override
            protected Response<List<Prediction>> parseNetworkResponse(NetworkResponse response) {
                try {
                    // Decodes with the charset named in Content-Type, or UTF-8 when none is named.
                    // A body that is not a JSON array, such as empty text, throws JSONException.
                    JSONArray array = new JSONArray(new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
                    List<Prediction> predictions = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        predictions.add(toPrediction(array.getJSONObject(i)));
                    }
                    // The response's cache headers decide how long Volley may later serve this
                    // answer from its cache when caching is on.
                    return Response.success(predictions, HttpHeaderParser.parseCacheHeaders(response));
                } catch (JSONException | UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected void deliverResponse(List<Prediction> response) {
                listener.onResponse(response);
            }
        };
        // With forceRefresh true the request neither reads nor writes Volley's cache, so the
        // answer always comes from the server.
        request.setShouldCache(!forceRefresh);
        getRequestQueue(context).add(request);
    }

    /**
     * A missing minutes or trips array gives a null list, not an empty one, and a missing text
     * field gives null through optString's fallback. A minute that is not a number throws
     * JSONException, which becomes a ParseError.
     */
    private static Prediction toPrediction(JSONObject json) throws JSONException {
        JSONArray minutesJson = json.optJSONArray("minutes");
        JSONArray tripsJson = json.optJSONArray("trips");
        List<Integer> minutes = minutesJson == null ? null : new ArrayList<>();
        List<String> trips = tripsJson == null ? null : new ArrayList<>();
        // The null check also guards minutesJson, since minutes is null exactly when minutesJson
        // is; the trips loop works the same way.
        for (int i = 0; minutes != null && i < minutesJson.length(); i++) {
            minutes.add(minutesJson.getInt(i));
        }
        for (int i = 0; trips != null && i < tripsJson.length(); i++) {
            trips.add(tripsJson.getString(i));
        }
        return new Prediction(json.optString("route", null), json.optString("towards", null),
                json.optString("fancyTowards", null), json.optString("branch", null), minutes, trips);
    }
}
