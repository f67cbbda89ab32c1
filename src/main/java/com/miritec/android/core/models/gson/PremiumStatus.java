package com.miritec.android.core.models.gson;

import android.content.Context;
import android.os.AsyncTask;

import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.shared.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class PremiumStatus {
	
	public static final String LOG_TAG = "PremiumStatus";
	
	public static final String PARAM_IS_FINDER_APP = "isFinderApp";
	
	/**
	 * Callback invoked when the premium status API call has completed.
	 */
	public interface Listener {
		/**
		 * The PremiumStatus object is null if the API call failed.
		 */
		
		void premiumStatusReceived(PremiumStatus premiumStatus);
	}

	private ArrayList<Owned> owned;
	private ArrayList<Package> packages;
	/**
	 * Set while a request is running. It is cleared only in onPostExecute, which runs on the main
	 * thread after the task finishes.
	 */
	private boolean apiCallInProgress = false;

	/**
	 * A call made while a request is still running is dropped. Its callback is never invoked.
	 */
	public void getFromApi(Context context, Listener callback) {
		if (!apiCallInProgress) {
			apiCallInProgress = true;
			(new GetPremiumStatusTask(context, callback)).execute();
		}
	}

	/**
	 * Non-static so that it can clear the outer instance's apiCallInProgress flag when it
	 * completes.
	 */
	private class GetPremiumStatusTask extends AsyncTask<Void, Void, JSONObject> {

		private Context context;
		private Listener listener;

		public GetPremiumStatusTask(Context context, Listener listener) {
			this.context = context;
			this.listener = listener;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			Logger.log(LOG_TAG, "Premium Status URL: " + "https://android.service.example/v3/users/premium");
			try {
				final Response<PremiumStatus> result = Life360Platform.getInterface(context).getPremiumStatus().execute();
				// Any status other than OK falls through to return null. The listener therefore
				// gets null, exactly as it does for an IO or JSON failure.
				if (result.isSuccessful())
					return new JSONObject(Life360Platform.getGson().toJson(result.body()));
			} catch (IOException e) {
				Logger.log(LOG_TAG, "IOException", e);
			} catch (JSONException e) {
				Logger.log(LOG_TAG, "JSONException", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(final JSONObject premiumStatusJson) {
			Logger.log(LOG_TAG, "Premium Status JSON: " + premiumStatusJson);
			if (premiumStatusJson != null) {
				// The listener receives a new PremiumStatus parsed from the response. The owned
				// and packages fields of this instance are not updated.
				listener.premiumStatusReceived(Life360Platform.getGson().fromJson(premiumStatusJson.toString(),PremiumStatus.class));
			} else {
				listener.premiumStatusReceived(null);
			}
			apiCallInProgress = false;
		}

	}

	public ArrayList<Owned> getOwned() {
		return owned;
	}

	public void setOwned(ArrayList<Owned> owned) {
		this.owned = owned;
	}

	public ArrayList<Package> getPackages() {
		return packages;
	}

	public void setPackages(ArrayList<Package> packages) {
		this.packages = packages;
	}

	public static class Owned {
		private String circleId;
		private String skuId;

		public String getCircleId() {
			return circleId;
		}

		public void setCircleId(String circleId) {
			this.circleId = circleId;
		}

		public String getSkuId() {
			return skuId;
		}

		public void setSkuId(String skuId) {
			this.skuId = skuId;
		}
	}
	
	public static class Package {
		private ArrayList<String> features;
		private ArrayList<String> productIdsMonthly;
		private ArrayList<String> productIdsYearly;
		private String skuId;
		private String skuName;

		public ArrayList<String> getFeatures() {
			return features;
		}

		public void setFeatures(ArrayList<String> features) {
			this.features = features;
		}

		public ArrayList<String> getProductIdsMonthly() {
			return productIdsMonthly;
		}

		public void setProductIdsMonthly(ArrayList<String> productIdsMonthly) {
			this.productIdsMonthly = productIdsMonthly;
		}

		public ArrayList<String> getProductIdsYearly() {
			return productIdsYearly;
		}

		public void setProductIdsYearly(ArrayList<String> productIdsYearly) {
			this.productIdsYearly = productIdsYearly;
		}

		public String getSkuId() {
			return skuId;
		}

		public void setSkuId(String sku_id) {
			this.skuId = sku_id;
		}

		public String getSkuName() {
			return skuName;
		}

		public void setSkuName(String sku_name) {
			this.skuName = sku_name;
		}
	}
}
