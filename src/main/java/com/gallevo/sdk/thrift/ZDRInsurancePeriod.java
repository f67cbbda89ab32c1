/*
 * Three constants in period order, Period1 through Period3, with no data of their own.
 */
package com.gallevo.sdk.thrift;

/**
 * Insurance periods: 1 while the driver waits for a ride request, 2 on the way to a passenger,
 * 3 with the passenger on board.
 */
public enum ZDRInsurancePeriod {
    Period1,
    Period2,
    Period3
}
