package com.miritec.android.core.models.gson;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.premium.PremiumInAppBillingManager;
import com.miritec.android.premium.PremiumInAppBillingManager.PremiumTier;
import com.miritec.android.shared.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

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

	/** The kinds of Play products; the billing service takes them in lower case. */
	public enum ProductType {
		SUBS;

		@Override
		public String toString() {
			return name().toLowerCase(Locale.US);
		}
	}

	private ArrayList<Owned> owned;
	private ArrayList<Package> packages;
	/** Products the user bought before; they come with no free trial. */
	private ArrayList<Previous> previous;
	/**
	 * Filled by the billing manager, per tier name: the products to offer and each product's
	 * price. Kept in the cached JSON with the rest.
	 */
	private HashMap<String, String> monthlyProductIds;
	private HashMap<String, String> yearlyProductIds;
	private HashMap<String, String> prices;
	/** True when the prices are the store's, formatted by it; false for the API's plain prices. */
	private boolean playPrices;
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

	/** The intent that binds the Play billing service. */
	public static Intent getServiceIntent() {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		return intent;
	}

	public ArrayList<Previous> getPrevious() {
		return previous;
	}

	public boolean isPlayPrices() {
		return playPrices;
	}

	public void setPlayPrices(boolean playPrices) {
		this.playPrices = playPrices;
	}

	public void initMonthlyProductId(PremiumTier tier, String productId, String price) {
		if (monthlyProductIds == null) {
			monthlyProductIds = new HashMap<>();
		}
		monthlyProductIds.put(tier.name(), productId);
		setPrice(productId, price);
	}

	public void initYearlyProductId(PremiumTier tier, String productId, String price) {
		if (yearlyProductIds == null) {
			yearlyProductIds = new HashMap<>();
		}
		yearlyProductIds.put(tier.name(), productId);
		setPrice(productId, price);
	}

	private void setPrice(String productId, String price) {
		if (prices == null) {
			prices = new HashMap<>();
		}
		prices.put(productId, price);
	}

	public String getMonthlyProductId(PremiumTier tier) {
		return monthlyProductIds == null || tier == null ? null : monthlyProductIds.get(tier.name());
	}

	public String getYearlyProductId(PremiumTier tier) {
		return yearlyProductIds == null || tier == null ? null : yearlyProductIds.get(tier.name());
	}

	/** The price of a product; null when unknown. */
	public String getPrice(String productId) {
		return prices == null || productId == null ? null : prices.get(productId);
	}

	public String getMonthPriceForPremiumTier(PremiumTier tier) {
		return getPrice(getMonthlyProductId(tier));
	}

	public String getYearPriceForPremiumTier(PremiumTier tier) {
		return getPrice(getYearlyProductId(tier));
	}

	public String getSkuIdForPremiumTier(PremiumTier tier) {
		Package p = getPackage(tier);
		return p == null ? null : p.getSkuId();
	}

	/** The package's free trial; FREE_TRIAL_DAYS when the API gives none. */
	public int getMonthTrialDaysForPremiumTier(PremiumTier tier) {
		Package p = getPackage(tier);
		return p == null || p.trialDaysMonthly == null ? PremiumInAppBillingManager.FREE_TRIAL_DAYS : p.trialDaysMonthly;
	}

	public int getYearTrialDaysForPremiumTier(PremiumTier tier) {
		Package p = getPackage(tier);
		return p == null || p.trialDaysYearly == null ? PremiumInAppBillingManager.FREE_TRIAL_DAYS : p.trialDaysYearly;
	}

	/** The country the package's API prices are in; DEFAULT_LOCALE when the API gives none. */
	public String getLocaleForPremiumTier(PremiumTier tier) {
		Package p = getPackage(tier);
		return p == null || p.locale == null ? PremiumInAppBillingManager.DEFAULT_LOCALE : p.locale;
	}

	/**
	 * The package of a tier. As in the billing manager, a package without a tier is TIER_1 for the
	 * plus SKUs and TIER_2 otherwise.
	 */
	private Package getPackage(PremiumTier tier) {
		if (packages != null) {
			for (Package p : packages) {
				if (p == null) {
					continue;
				}
				PremiumTier packageTier = PremiumInAppBillingManager.tierFromString(p.getTier());
				if (packageTier == null) {
					packageTier = PremiumInAppBillingManager.PLUS_SKU_ID.equals(p.getSkuId())
							|| PremiumInAppBillingManager.PLUS2_SKU_ID.equals(p.getSkuId()) ? PremiumTier.TIER_1 : PremiumTier.TIER_2;
				}
				if (packageTier == tier) {
					return p;
				}
			}
		}
		return null;
	}

	/** A product bought before. */
	public static class Previous {
		private String productId;

		public String getProductId() {
			return productId;
		}
	}

	/** A circle's current purchase: who bought which product, where and for what period. */
	public static class Owned {
		private String circleId;
		private String skuId;
		private String ownerId;
		private String productId;
		/** Where it was bought: "google", "apple" or the API's own (credit card) purchase. */
		private String type;
		/** "month" or "year". */
		private String period;

		public String getOwnerId() {
			return ownerId;
		}

		public String getProductId() {
			return productId;
		}

		public String getType() {
			return type;
		}

		public String getPeriod() {
			return period;
		}

		public boolean isMonthly() {
			return "month".equals(period);
		}

		public boolean isYearly() {
			return "year".equals(period);
		}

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
		private String tier;
		private String priceMonthly;
		private String priceYearly;
		private Integer trialDaysMonthly;
		private Integer trialDaysYearly;
		private String locale;

		public String getTier() {
			return tier;
		}

		public String getPriceMonthly() {
			return priceMonthly;
		}

		public String getPriceYearly() {
			return priceYearly;
		}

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
