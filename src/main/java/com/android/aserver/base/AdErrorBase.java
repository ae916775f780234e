/*
 * Lets listeners read a failure's numeric code and text without knowing its concrete type.
 */
package com.android.aserver.base;

/**
 * Why a load of ads failed: what AdsManagerListenerBase.onAdError gets.
 */
public interface AdErrorBase {

	int getErrorCode();

	String getErrorMessage();
}
