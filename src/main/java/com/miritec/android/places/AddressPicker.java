/*
 * Lets the user pick an address from Google Places suggestions and returns it to the calling
 * activity as a result. Text edits and each client connection call requestPredictions. When the
 * field is empty and location permission is granted, it asks for likely current places; otherwise
 * it asks for autocomplete predictions within bounds. The callbacks keep only the newest response,
 * hand it to AddressAdapter and hold its buffer until a newer one arrives or onPause runs. A list
 * tap or the keyboard action ends in returnAddress, which sets the result code and finishes.
 */
package com.miritec.android.places;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.data.AbstractDataBuffer;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.PlaceLikelihood;
import com.google.android.gms.location.places.PlaceLikelihoodBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.miritec.utils360.PermissionUtils;
import com.miritec.utils360.checks.Preconditions;

public class AddressPicker extends android.support.v7.app.AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {
  /**
   * Marker address returned by the adapter for the manual-entry row; returnAddress maps it to
   * result code 1001 instead of an address extra.
   */
  private static final String MANUAL_ADDRESS_RESULT = "MANUAL_ADDRESS_RESULT";
  private static final String EXTRA_ADDRESS = "EXTRA_ADDRESS";
  private static final String EXTRA_BOUNDS = "EXTRA_BOUNDS";
  private static final String EXTRA_MANUAL_ADDRESS_OPTION = "EXTRA_MANUAL_ADDRESS_OPTION";
  private static final String EXTRA_HOME_ADDRESS = "EXTRA_HOME_ADDRESS";
  private GoogleApiClient apiClient;
  /**
   * Buffer currently shown by the adapter; it is released when a newer one replaces it and in
   * onPause.
   */
  private AbstractDataBuffer buffer;
  private EditText searchField;
  /**
   * Search area for autocomplete, taken from the EXTRA_BOUNDS extra or built in onConnected.
   */
  private LatLngBounds bounds;
  /**
   * Stamp of the latest request; each callback compares its own copy with it, so an older response
   * that arrives late is released instead of displayed.
   */
  private long lastRequestTime;
  private boolean manualAddressOption = false;
  /**
   * Trimmed home address from the intent; it stays null when the extra is absent or empty, which
   * hides the home row.
   */
  private String homeAddress;

  private final TextWatcher textWatcher = new TextWatcher() {
    // Each edit issues a new request, which makes any earlier pending response stale through
    // lastRequestTime.
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      requestPredictions();
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override public void afterTextChanged(Editable s) {

    }
  };
  private ListView listView;

  /**
   * Starts the picker without extras, so the bounds come from location and neither the manual row
   * nor the home row appears.
   */
  public static void start(Activity activity, int requestCode) {
    Intent intent = new Intent(activity, AddressPicker.class);
    activity.startActivityForResult(intent, requestCode);
  }

  /**
   * Reads the address that returnAddress stores for RESULT_OK and 1002; code 1001 carries no
   * address, so for it this reaches Preconditions.fail() and the null return.
   */
  public static String getAddressExtra(Intent intent) {
    if (intent != null && intent.hasExtra(EXTRA_ADDRESS)) {
      return intent.getStringExtra(EXTRA_ADDRESS);
    } else {
      Preconditions.fail();
      return null;
    }
  }

  private static void putAddressExtra(String address, Intent intent) {
    if (!TextUtils.isEmpty(address) && intent != null) {
      intent.putExtra(EXTRA_ADDRESS, address);
    } else {
      Preconditions.fail();
    }
  }

  private final TextView.OnEditorActionListener editorActionListener =
      new TextView.OnEditorActionListener() {
        // Any editor action, such as the keyboard's done key, returns the raw typed text rather
        // than a suggestion.
        @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          returnAddress(v.getText().toString());
          return true;
        }
      };

  private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // A null address, e.g. from a prediction without full text, makes returnAddress finish
      // without setting a result.
      String address = adapter.getAddressAt(position);
      returnAddress(address);
    }
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Intent intent = getIntent();
    if (intent != null) {
      // Bounds supplied by the caller are kept, and onConnected then skips computing them.
      final Parcelable extra = intent.getParcelableExtra(EXTRA_BOUNDS);
      if (extra != null) {
        bounds = (LatLngBounds) extra;
      }
      manualAddressOption = intent.getBooleanExtra(EXTRA_MANUAL_ADDRESS_OPTION, false);

      String home = intent.getStringExtra(EXTRA_HOME_ADDRESS);
      if (!TextUtils.isEmpty(home)) {
        // Trimmed here so that returnAddress can recognise the home row by plain equality.
        homeAddress = home.trim();
      }
    }

    setContentView(R.layout.activity_address_picker);
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

    searchField = (EditText) findViewById(R.id.edittext);
    searchField.addTextChangedListener(textWatcher);
    searchField.setOnEditorActionListener(editorActionListener);

    // The adapter must exist before the list is bound and before any request callback calls
    // setData on it.
    adapter = new AddressAdapter(this, manualAddressOption, homeAddress);

    listView = (ListView) findViewById(android.R.id.list);
    listView.setOnItemClickListener(itemClickListener);
    listView.setAdapter(adapter);

    android.support.v7.app.ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    } else {
      Preconditions.fail();
    }

    // The client connects in onResume and disconnects in onPause; onConnected issues the first
    // request.
    apiClient = new GoogleApiClient.Builder(this)
        .addApi(LocationServices.API)
        .addApi(Places.GEO_DATA_API)
        .addApi(Places.PLACE_DETECTION_API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .build();
  }

  @Override protected void onResume() {
    super.onResume();
    apiClient.connect();
  }

  @Override protected void onPause() {
    super.onPause();
    apiClient.disconnect();
    // Clearing the adapter before releasing the buffer keeps the list from reading a released
    // buffer.
    adapter.setData(null);
    if (buffer != null) {
      buffer.release();
    }
  }

  @Override public void onConnected(Bundle connectionHint) {
    // The bounds are computed only while none exist, either from the intent extra or from an
    // earlier connection.
    if (bounds == null) {
      Location lastLocation = null;
      // getLastLocation is called only with fine-location permission. Without the permission, or
      // without a last known location, the bounds fall back to the whole globe.
      if (PermissionUtils.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION")) {
        lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
      }

      LatLngBounds.Builder builder = new LatLngBounds.Builder();
      if (lastLocation != null) {
        LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

        // Corners offset by +20000.0 and -20000.0 on both axes through LocationOffsets.offset give
        // a box centred on the last location.
        LatLng topRight = LocationOffsets.offset(latLng, 20000.0, 20000.0);
        LatLng bottomLeft = LocationOffsets.offset(latLng, -20000.0, -20000.0);

        builder.include(topRight);
        builder.include(bottomLeft);
      } else {
        // Whole-world bounds, so autocomplete is not limited to an area.
        builder.include(new LatLng(-90.0, -180.0));
        builder.include(new LatLng( 90.0,  180.0));
      }

      this.bounds = builder.build();
    }
    // Runs on every connection, so returning to the activity refreshes the suggestions for the
    // current text.
    requestPredictions();
  }

  @Override public void onConnectionSuspended(int cause) {
  }

  @Override public void onConnectionFailed(ConnectionResult result) {
  }

  /**
   * Rows are an optional manual row, an optional home row, the data rows, and one attribution row
   * when data is present. E.g. with both optional rows and three predictions, getCount is 6:
   * positions 2 to 4 map to buffer indexes 0 to 2, and position 5 is the attribution.
   */
  private static class AddressAdapter extends BaseAdapter {
    private Context context;
    private AbstractDataBuffer data;
    private boolean showManualOption = false;
    private String homeAddress;

    @Override public Object getItem(int position) {
      return getAddressAt(position);
    }

    public AddressAdapter(Context context, boolean showManualOption, String homeAddress) {
      this.context = context;
      this.showManualOption = showManualOption;
      this.homeAddress = homeAddress;
    }

    public void setData(AbstractDataBuffer data){
      this.data = data;
      this.notifyDataSetInvalidated();
    }

    private int getDataCount() {
      final int count = data != null ? data.getCount() : 0;
      // The extra row is the attribution footer, counted only when there is at least one result.
      return count > 0 ? count + 1 : 0;
    }

    @Override public int getCount() {
      int count = getDataCount();
      if (showManualOption) {
        count++;
      }
      if (homeAddress != null) {
        count++;
      }
      return count;
    }

    /**
     * Subtracts the leading manual and home rows to turn a list position into a buffer index.
     */
    private int getDataPosition(int position) {
      if (showManualOption) {
        position--;
      }
      if (homeAddress != null) {
        position--;
      }
      return position;
    }

    @Override public boolean areAllItemsEnabled() {
      return false;
    }

    @Override public boolean isEnabled(int position) {
      // Only type 0 rows are clickable, so the attribution footer cannot be selected.
      return getItemViewType(position) == 0;
    }

    public String getAddressAt(int position) {
      String address = null;
      // The attribution row yields null.
      if (getItemViewType(position) == 0) {
        if (position == 0 && showManualOption) {
          address = MANUAL_ADDRESS_RESULT;
        } else if (homeAddress != null && ((position == 0 && !showManualOption) || (position == 1 && showManualOption))) {
          address = homeAddress;
        } else {
          final int index = getDataPosition(position);

          if (data instanceof PlaceLikelihoodBuffer) {
            PlaceLikelihood placeLikelihood = (PlaceLikelihood) data.get(index);
            address = placeLikelihood.getPlace().getAddress().toString();
          } else if (data instanceof AutocompletePredictionBuffer) {
            AutocompletePrediction prediction = (AutocompletePrediction) data.get(index);
            // A null style gives plain text, unlike getView, which bolds the matched parts.
            CharSequence fullText = prediction.getFullText(null);
            address = fullText != null ? fullText.toString() : null;
          }
        }
      }
      return address;
    }

    @Override public long getItemId(int position) {
      return 0;
    }

    @Override public int getViewTypeCount() {
      return 2;
    }

    @Override public int getItemViewType(int position) {
      // Only the last row is type 1, and only while data exists; with no data every row, including
      // the manual and home rows, is type 0.
      return (getDataCount() == 0 || position < getCount() - 1) ? 0 : 1;
    }

    @Override public View getView(int position, View view, ViewGroup parent) {
      View result = null;
      // With two view types, ListView passes back only a recycled view of the same type, so the
      // casts to TextView and ImageView below hold.
      switch (getItemViewType(position)) {
        case 0: {
          SpannableString text = null;

          // manual option entry
          if (position == 0 && showManualOption) {
            text = new SpannableString(context.getResources().getString(R.string.enter_address_manually));
          }

          // home address entry, shown with the home icon
          boolean homePlace = false;
          if (homeAddress != null && ((position == 0 && !showManualOption) || (position == 1 && showManualOption))) {
            text = new SpannableString(" " + homeAddress);
            homePlace = true;
          }

          // standard address prediction
          if (text == null) {
            final int index = getDataPosition(position);
            if (data instanceof PlaceLikelihoodBuffer) {
              PlaceLikelihood placeLikelihood = (PlaceLikelihood) data.get(index);
              text = new SpannableString(placeLikelihood.getPlace().getAddress().toString());
            } else if (data instanceof AutocompletePredictionBuffer) {
              AutocompletePrediction prediction = (AutocompletePrediction) data.get(index);
              text = new SpannableString(prediction.getFullText(new StyleSpan(Typeface.BOLD)));
            } else {
              Preconditions.fail();
            }
          }

          if (view == null) {
            view = (TextView) LayoutInflater.from(context).inflate(R.layout.item_address_prediction, parent, false);
          }
          final TextView textView = (TextView) view;

          // The icon is cleared on other rows because a recycled view may still carry it from a
          // home row.
          if (homePlace) {
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.home_icon, 0, 0, 0);
          } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
          }

          textView.setText(text);
          result = textView;
          break;
        }
        case 1: {
          final ImageView imageView;
          if (view == null) {
            imageView = (ImageView) LayoutInflater.from(context).inflate(R.layout.item_google_attribution, parent, false);
          } else {
            imageView = (ImageView) view;
          }
          result = imageView;
          break;
        }
      }
      return result;
    }
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Up navigation cancels without returning an address.
        setResult(RESULT_CANCELED);
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void requestPredictions() {
    // Requests made before the connection are skipped; onConnected issues one once it connects.
    if (apiClient.isConnected())  {
      lastRequestTime = System.currentTimeMillis();

      String searchString = searchField.getText().toString();
      // Empty text with location permission asks for likely current places; every other case,
      // including empty text without permission, runs autocomplete.
      if (TextUtils.isEmpty(searchString) && PermissionUtils.hasPermission(AddressPicker.this, "android.permission.ACCESS_FINE_LOCATION")) {
        PendingResult<PlaceLikelihoodBuffer> result =
            Places.PlaceDetectionApi.getCurrentPlace(apiClient, null);
        result.setResultCallback(new PlaceLikelihoodCallback(lastRequestTime));
      } else {
        PendingResult<AutocompletePredictionBuffer> result =
            Places.GeoDataApi.getAutocompletePredictions(apiClient, searchString, bounds, null);
        result.setResultCallback(new AutocompleteCallback(lastRequestTime));
      }
    }
  }

  private class PlaceLikelihoodCallback implements ResultCallback<PlaceLikelihoodBuffer> {
    private long requestTime;

    public PlaceLikelihoodCallback(long requestTime) {
      this.requestTime = requestTime;
    }

    @Override public void onResult(PlaceLikelihoodBuffer result) {
      deliverBuffer(result);
    }

    public void deliverBuffer(PlaceLikelihoodBuffer result) {
      // The new buffer goes to the adapter before the old one is released, so the list never holds
      // a released buffer; a stale result is released at once because nothing else keeps it.
      if (requestTime == lastRequestTime) {
        adapter.setData(result);
        if (buffer != null) {
          buffer.release();
        }
        buffer = result;
      } else {
        result.release();
      }
    }
  }

  private class AutocompleteCallback implements ResultCallback<AutocompletePredictionBuffer> {
    private long requestTime;

    public AutocompleteCallback(long requestTime) {
      this.requestTime = requestTime;
    }

    @Override public void onResult(AutocompletePredictionBuffer result) {
      deliverBuffer(result);
    }

    public void deliverBuffer(AutocompletePredictionBuffer result) {
      // Same ownership rule as PlaceLikelihoodCallback: the newest result replaces and releases
      // the current buffer, and a stale one is released.
      if (requestTime == lastRequestTime) {
        adapter.setData(result);
        if (buffer != null) {
          buffer.release();
        }
        buffer = result;
      } else {
        result.release();
      }
    }
  }

  /**
   * Created in onCreate and also used by the item click listener and by both result callbacks.
   */
  private AddressAdapter adapter;

  private void returnAddress(String address) {
    // Result codes: 1001 for manual entry with no address, 1002 for the home address, and
    // RESULT_OK for any other address. An empty address finishes without a result being set here.
    if (MANUAL_ADDRESS_RESULT.equals(address)) {
      setResult(1001, new Intent());
    } else if (!TextUtils.isEmpty(address)) {
      Intent intent = new Intent();
      putAddressExtra(address, intent);
      if (address.equals(homeAddress)) {
        setResult(1002, intent);
      } else {
        setResult(RESULT_OK, intent);
      }
    }
    finish();
  }

}
