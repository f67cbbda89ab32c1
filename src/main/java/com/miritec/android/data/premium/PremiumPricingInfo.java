package com.miritec.android.data.premium;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class PremiumPricingInfo implements Parcelable {

	// This should be an int representing the number of months per year.
	private static Integer MONTHS_PER_YEAR = 12;

	public float monthlyPrice = 4.99f;
	public float yearlyPrice = 50f;

	public PremiumPricingInfo() {

	}

	public PremiumPricingInfo(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public BigDecimal getMonthlyPrice() {
		// Through the float's shortest decimal text, so 2.99f comes back as exactly 2.99 (its
		// binary value is a little above, which rounding up for display would show as 3.00).
		return new BigDecimal(Float.toString(monthlyPrice));
	}

	public void setMonthlyPrice(float monthlyPrice) {
		this.monthlyPrice = monthlyPrice;
	}

	public BigDecimal getYearlyPrice() {
		return new BigDecimal(Float.toString(yearlyPrice));
	}

	public void setYearlyPrice(float yearlyPrice) {
		this.yearlyPrice = yearlyPrice;
	}

	public void readFromParcel(Parcel in) {
		monthlyPrice = in.readFloat();
		yearlyPrice = in.readFloat();
	}

	public static final Parcelable.Creator CREATOR = new PremiumPricingInfoCreator();

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(monthlyPrice);
		dest.writeFloat(yearlyPrice);
	}

	/**
	 * Percent saved by the yearly price over twelve monthly payments, rounded to a whole number.
	 * With 4.99 and 50: 59.88 - 50 = 9.88, times 100 is 988, divided by 59.88 is 16.499...,
	 * returned as "16". A monthly price of 0 makes the divisor zero and divide throws
	 * ArithmeticException.
	 */
	public String getSavingsPercent() {
		BigDecimal _100 = new BigDecimal(100);

		BigDecimal monthlyBigDecimal = new BigDecimal(monthlyPrice);
		BigDecimal yearlyBigDecimal = new BigDecimal(yearlyPrice);
		BigDecimal monthsPerYear = new BigDecimal(MONTHS_PER_YEAR);

		// First get the cost per year assuming 12
		BigDecimal cost = monthlyBigDecimal.multiply(monthsPerYear);

		// Then subtract the yearly price
		BigDecimal cost2 = cost.subtract(yearlyBigDecimal);

		// Then multiple by 100 before the division to prevent decimals
		BigDecimal cost3 = cost2.multiply(_100);

		// Then divide and round in the same operation
		BigDecimal cost4 = cost3.divide(cost, 0, RoundingMode.HALF_UP);

		return cost4.toString();
	}
}
