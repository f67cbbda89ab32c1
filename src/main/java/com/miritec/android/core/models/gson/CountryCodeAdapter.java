/*
 * Supplies a list view with countries and their telephone calling codes, and reports the row the
 * user taps. The constructor starts a background task that pairs localized country names from a
 * JSON asset with calling codes from an XML asset. The task sorts the pairs by name and finds the
 * row of the device's region. When it finishes, its list replaces the empty one and the view
 * refreshes. Rows are recycled through a ViewHolder whose click listener is re-pointed at the
 * current row on every getView, and a click passes that row to the listener and records its
 * position.
 */
package com.miritec.android.core.models.gson;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.miritec.android.shared.utils.CountryCodeUtils;
import com.miritec.android.shared.utils.Logger;
import com.miritec.utils360.error.ErrorReporter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CountryCodeAdapter extends BaseAdapter {
    private static final String LOG_TAG = "CountryCodeAdapter";
    private static final String TELE_PATH = "telephone-code-data.xml";
    private static final String ASSET_PATH = "json/%s/territories.json";
    private static final String DEFAULT_LOCALE = "en";

    private final LayoutInflater mInflater;
    private final CountryCodeSelectedListener mCountryCodeListener;
    /**
     * Stays empty until the loading task returns at least one entry.
     */
    private List<CountryCodeSet> mPairList = new ArrayList<CountryCodeSet>();
    /**
     * Starts at 0. The loading task sets it to the device region's row, and each click then
     * overwrites it.
     */
    private int mSelectedPosition = 0;

    public CountryCodeAdapter(Context activityContext, CountryCodeSelectedListener listener)
    {
        // With a null context nothing is inflated or loaded, so the count stays 0.
        if (activityContext != null) {
            mInflater = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            new LoadCountryCodeList(activityContext).execute();
        }
        else {
            mInflater = null;
        }
        mCountryCodeListener = listener;
    }

    public static class CountryCodeSet implements Comparable {
        public final String mCountryName;
        public final int mCountryPhoneCode;
        public final String mRegionCode;

        public CountryCodeSet(String countryName, String regionCode, int countryPhoneCode) {
            mCountryName = countryName;
            mRegionCode = regionCode;
            mCountryPhoneCode = countryPhoneCode;
        }

        @Override
        public int compareTo(Object another) {
            // Orders by country name only. A null or non-CountryCodeSet argument makes this entry
            // compare as smaller.
            return (another != null && another instanceof CountryCodeSet) ?
                    this.mCountryName.compareTo(((CountryCodeSet)another).mCountryName) :
                        -1;
        }
    }

    public interface CountryCodeSelectedListener {
        public void onCountryCodeSelected(CountryCodeSet pair);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getCount() {
        return (mPairList == null) ? 0 : mPairList.size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position gives null instead of throwing.
        return ((position < mPairList.size()) && (position >= 0)) ? mPairList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are simply the positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null)
        {
            // A row is inflated only when no recycled view is supplied. Its holder and click
            // listener are attached once and then reused.
            convertView = mInflater.inflate(R.layout.countrycodelayout, null);

            holder = new ViewHolder();
            holder.vCountryName = (TextView) convertView.findViewById(R.id.country_code_name);
            holder.vCountryNumber = (TextView) convertView.findViewById(R.id.country_code_number);
            holder.vRegionOnClickListener = new RegionOnClickListener();

            convertView.setTag(holder);
            convertView.setOnClickListener(holder.vRegionOnClickListener);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        final CountryCodeSet pair = mPairList.get(position);

        holder.vCountryName.setText(pair.mCountryName);
        holder.vCountryNumber.setText("+" + pair.mCountryPhoneCode);
        // Points the reused listener at the row now shown, so a click reports this pair and
        // position, not those of the row the view first showed.
        holder.vRegionOnClickListener.setOnClickValues(pair, position);

        return convertView;
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    private static List<CountryCodeSet> getTerritories(Context activity) {
        final List<CountryCodeSet> pairList = new ArrayList<CountryCodeSet>(253);
        InputStreamReader phone = null;
        XmlPullParser xml = null;

        // Each failure below reports and logs the problem and returns the list built so far, which
        // is empty before parsing starts.
        final JsonObject territories = getTerritoriesJson(activity);
        if (territories == null) {
            ErrorReporter.report(new ErrorReporter("Error opening json!", null));
            Logger.warn(LOG_TAG, "Could not load territories json - can't load country codes");
            return pairList;
        }

        try {
            phone = new InputStreamReader(activity.getAssets().open(TELE_PATH));
        }
        catch (IOException e) {
            ErrorReporter.report(e);
            e.printStackTrace();
            return pairList;
        }

        xml = getPhoneXml(activity, phone);
        if (xml == null) {
            ErrorReporter.report(new ErrorReporter("Error opening xml!", null));
            Logger.warn(LOG_TAG, "Could not load xmlPullParser - can't load country codes");
            return pairList;
        }

        try {
            // The parser moves forward through one pass only. i carries the current event type
            // across all the keys.
            xml.next();
            int i = xml.getEventType();

            // JSON keys and XML territories are walked together in a single pass, so codes are
            // only collected while the keys come in the same order as the codesByTerritory tags.
            // Example: key FR meets a codesByTerritory tag with territory fr (case is ignored).
            // The telephoneCountryCode code 33 that follows adds (name for FR, FR, 33), and the
            // next territory's tag ends the inner loop.
            for (Map.Entry<String, JsonElement> entry : territories.entrySet()) {
                String key = entry.getKey();
                char charAt = key.charAt(0);

                // Only two-character keys that don't start with a digit count as territories.
                // Other keys are skipped without moving the parser.
                if (key.length() != 2 || (charAt >= '0' && charAt <= '9'))
                    continue;

                String country = entry.getValue().getAsString();

                // Once END_DOCUMENT is reached, later keys skip this loop and get no codes.
                while (i != XmlPullParser.END_DOCUMENT) {
                    i = xml.getEventType();
                    String name = xml.getName();
                    name = name != null ? name : "";

                    if (i == XmlPullParser.START_TAG) {
                        if (name != null && name.equals("codesByTerritory")) {
                            String region = xml.getAttributeValue(null, "territory");
                            // A key whose territory is not at the parser's current tag breaks here
                            // straight away and adds no codes.
                            if (!region.equalsIgnoreCase(key)) {
                                // Another territory starts here; the next key resumes at this tag
                                break;
                            }
                        } else if (name != null && name.equals("telephoneCountryCode")) {
                            // A territory can have several code tags, and each one adds its own
                            // entry with the same name and region.
                            String code = xml.getAttributeValue(null, "code");
                            try {
                                // A code that isn't a plain integer is skipped, and the scan goes
                                // on.
                                int phoneCode = Integer.parseInt(code);
                                pairList.add(new CountryCodeSet(country, key, phoneCode));
                            }
                            catch (NumberFormatException e) {
                                /* Unknown code */
                            }
                        }
                    }

                    // The parser advances only after the current event is handled, so a break
                    // above leaves it on the tag for the next key.
                    xml.next();
                }
            }
        }
        catch (XmlPullParserException e) {
            ErrorReporter.report(e);
            Logger.error(LOG_TAG, "XmlPullParserException - could not load country codes", e);
        }
        catch (IOException e) {
            ErrorReporter.report(e);
            Logger.error(LOG_TAG, "IOException - could not load country codes", e);
        }

        // Reached both on success and after a parse error, so the reader is closed in both cases.
        // The list may hold entries found before an error.
        try {
            phone.close();
        } catch (IOException e) {
            /* Error closing file */
        }

        return pairList;
    }

    private static JsonObject getTerritoriesJson(Context activityContext) {
        // The language code of the default locale picks the asset folder; for example, fr gives
        // json/fr/territories.json.
        String currentLocale = Locale.getDefault().getLanguage();

        InputStreamReader jsonFile = null;
        JsonObject territories = null;

        try {
            jsonFile = new InputStreamReader(activityContext.getAssets().open(
                    String.format(ASSET_PATH, currentLocale)));
        } catch (IOException e) {
            Logger.error(LOG_TAG, "Error opening json file", e);
        }

        if (jsonFile == null) {
            // We couldn't open the one for the current locale . . . try opening en one to get english names
            currentLocale = DEFAULT_LOCALE;
            try {
                jsonFile = new InputStreamReader(activityContext.getAssets().open(
                        String.format(ASSET_PATH, currentLocale)));
            } catch (IOException ee) {
                Logger.error(LOG_TAG, "Error opening default json file!", ee);
                return territories;
            }
        }

        JsonParser parser = new JsonParser();
        JsonObject root = null;
        try {
            root = parser.parse(jsonFile).getAsJsonObject();
        } catch (JsonIOException jioe) {
            ErrorReporter.report(jioe);
            Logger.error(LOG_TAG, "error json io", jioe);
        } catch (JsonSyntaxException jse) {
            ErrorReporter.report(jse);
            Logger.error(LOG_TAG, "error parsing json syntax", jse);
        } catch (IllegalStateException jese) {
            ErrorReporter.report(jese);
            Logger.error(LOG_TAG, "error getting jsonelement as jsonobject", jese);
        }

        // Walks main, then the locale, then localeDisplayNames, then territories. A missing level
        // leaves territories null, and the later steps are skipped.
        if (root != null) { territories = root.getAsJsonObject("main"); }
        if (territories != null) {territories = territories.getAsJsonObject(currentLocale);}
        if (territories != null) {territories = territories.getAsJsonObject("localeDisplayNames");}
        if (territories != null) {territories = territories.getAsJsonObject("territories");}

        if (territories == null) {
            ErrorReporter.report(new ErrorReporter("Error parsing json!", null));
            Logger.warn(LOG_TAG, "Error parsing country name json");
        }

        try {
            // jsonFile is non-null here, because a failed fallback open has already returned. It
            // is closed even when parsing failed.
            jsonFile.close();
        } catch (IOException e) {
            Logger.warn(LOG_TAG, "error closing file.");
        }

        return territories;
    }

    private static XmlPullParser getPhoneXml(Context activityContext, InputStreamReader phone) {
        // Returns null when a parser can't be created or given the reader. The caller then stops
        // and returns its empty list.
        XmlPullParser xml = null;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            xml = factory.newPullParser();
            xml.setInput(phone);
        }
        catch (XmlPullParserException e) {
            ErrorReporter.report(e);
            e.printStackTrace();
        }

        return xml;
    }

    private class ViewHolder {
        public TextView vCountryName;
        public TextView vCountryNumber;
        public RegionOnClickListener vRegionOnClickListener;
    }

    private class RegionOnClickListener implements View.OnClickListener {
        /**
         * Holds the row last bound by getView, and is updated each time the view is reused.
         */
        private int cSelectedPosition;
        private CountryCodeSet cCountryCodeSet;

        public void setOnClickValues(CountryCodeSet pair, int selectedPosition) {
            cCountryCodeSet = pair;
            cSelectedPosition = selectedPosition;
        }

        @Override
        public void onClick(View v) {
            // Without a listener, a click neither notifies anyone nor changes the selected
            // position.
            if (mCountryCodeListener != null) {
                mCountryCodeListener.onCountryCodeSelected(cCountryCodeSet);
                mSelectedPosition = cSelectedPosition;
            }
        }
    }

    private class LoadCountryCodeList extends AsyncTask<Void, Void, List<CountryCodeSet>> {
        final Context aContext;

        private LoadCountryCodeList(Context activityContext) {
            if (activityContext != null) {
                // The task keeps the application context rather than the context that was passed
                // in.
                aContext = activityContext.getApplicationContext();
            }
            else {
                aContext = null;
            }
        }

        @Override
        protected List<CountryCodeSet> doInBackground(Void... voids) {
            int i=0;
            List<CountryCodeSet> list = getTerritories(aContext);
            if (list != null) {
                // Sorts by country name through CountryCodeSet.compareTo before the search below,
                // so mSelectedPosition matches the sorted order.
                Collections.sort(list);
            }

            String currentRegion = CountryCodeUtils.getRegionCode(aContext);
            // Finds the first entry whose region matches the device region, ignoring case. With no
            // match, mSelectedPosition keeps its value.
            for (CountryCodeSet entry : list) {
                if (entry.mRegionCode.equalsIgnoreCase(currentRegion)) {
                    mSelectedPosition = i;
                    break;
                }

                ++i;
            }

            return list;
        }

        @Override
        protected void onPostExecute(List<CountryCodeSet> list) {
            // An empty result leaves mPairList unchanged and skips the refresh.
            if ((list != null) && (list.size() > 0)) {
                mPairList = list;
                notifyDataSetChanged();
            }
        }
    }
}
