/*
 * Holds one store purchase receipt in a single shape for three marketplaces: Google (signed JSON
 * plus signature), Amazon (SDK receipt plus user id) and Samsung (a Bundle). Each constructor
 * records its marketplace, fills that store's fields and sets the other stores' fields to null or
 * false. toString writes back only the fields of the recorded marketplace: plain JSON for Google
 * and Amazon, and Base64 of a JSON object for Samsung.
 */
package com.ey.performance.android.purchasing;

import android.os.Bundle;
import android.util.Base64;

import com.amazon.inapp.purchasing.Item;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.library.model.Marketplace;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Receipt
{
	public final String googleOriginalJson;
	public final String googleSignature;
	public final String productId;
	public final String purchaseToken;
	public final String userId;
	public final String googleOrderId;
	public final String googlePackageName;
	public final Date subscriptionStartDate;
	public final Date subscriptionEndDate;
	public final Date googlePurchaseTime;
	public final State googlePurchaseState;
	public final String googlePayload;
	public final Product.Type type;
	public final Marketplace marketplace;
	
	public final String samsungDeviceId;
	public final boolean samsungIsTest;
	public final String samsungPublisherId;
	public final String samsungProductId;
	
	/**
	 * The opt getters yield an empty string or 0 for missing keys, so only malformed JSON throws
	 * JSONException here. A purchaseState outside 0 to 2 makes State.fromInt throw
	 * IllegalArgumentException instead.
	 */
	public Receipt(String originalJson, String signature) throws JSONException
	{
		marketplace = Marketplace.GOOGLE;
		
		googleOriginalJson = originalJson;
		googleSignature = signature;
		
		JSONObject jsonObject = new JSONObject(googleOriginalJson);
		productId = jsonObject.optString("productId");
		purchaseToken = jsonObject.optString("purchaseToken");
		googleOrderId = jsonObject.optString("orderId");
		googlePackageName = jsonObject.optString("packageName");
		// A missing purchaseTime reads as 0, giving a Date at the epoch rather than null.
		googlePurchaseTime = new Date(jsonObject.optLong("purchaseTime"));
		googlePurchaseState = State.fromInt(jsonObject.optInt("purchaseState"));
		googlePayload = jsonObject.optString("developerPayload");
		userId = null;
		// Google receipts are recorded as SINGLE whatever the product is, and their subscription
		// dates stay null.
		type = Product.Type.SINGLE;
		
		subscriptionStartDate = null;
		subscriptionEndDate = null;
		
		samsungDeviceId = null;
		samsungPublisherId = null;
		samsungProductId = null;
		samsungIsTest = false;
		
	}
	
	/**
	 * Rejects a null receipt up front; userId is stored as passed, including null.
	 */
	public Receipt(com.amazon.inapp.purchasing.Receipt receipt, String userId) throws IllegalArgumentException
	{
		if (receipt == null)
			throw new IllegalArgumentException("receipt should not be null");
		
		marketplace = Marketplace.AMAZON;
		
		this.userId = userId;
		purchaseToken = receipt.getPurchaseToken();
		productId = receipt.getSku();
		
		// Only subscription items take start and end dates, both read from the receipt's
		// subscription period.
		if (receipt.getItemType() == Item.ItemType.SUBSCRIPTION)
		{
			type = Product.Type.SUBSCRIPTION;
			subscriptionStartDate = receipt.getSubscriptionPeriod().getStartDate();
			subscriptionEndDate = receipt.getSubscriptionPeriod().getEndDate();
		}
		else {
			type = Product.Type.SINGLE;
			
			subscriptionStartDate = null;
			subscriptionEndDate = null;
		}
		
		googleOrderId = null;
		googleSignature = null;
		googlePackageName = null;
		googlePurchaseTime = null;
		googlePurchaseState = null;
		googlePayload = null;
		googleOriginalJson = null;
		
		samsungDeviceId = null;
		samsungPublisherId = null;
		samsungProductId = null;
		samsungIsTest = false;
	}
	
	/**
	 * Missing string keys read as null and a missing isTest reads as false.
	 */
	public Receipt(Bundle receipt)
	{
		if (receipt == null)
			throw new IllegalArgumentException("receipt should not be null");
				
		marketplace = Marketplace.SAMSUNG;
		
		productId = receipt.getString("adobeProductId");
		purchaseToken = receipt.getString("purchaseId");
		userId = receipt.getString("userId");
        samsungDeviceId = receipt.getString("deviceId");
        samsungIsTest = receipt.getBoolean("isTest");
		samsungPublisherId = receipt.getString("publisherId");
		samsungProductId = receipt.getString("samsungProductId");
        
        // A missing orderType reads as 0, so it falls to SINGLE like any value other than 4.
        if (receipt.getInt("orderType") == 4)
        {
        	type = Product.Type.SUBSCRIPTION;
        }
        else {
        	type = Product.Type.SINGLE;
        }
		
		subscriptionStartDate = null;
		subscriptionEndDate = null;
        
		googleOrderId = null;
		googleSignature = null;
		googlePackageName = null;
		googlePurchaseTime = null;
		googlePurchaseState = null;
		googlePayload = null;
		googleOriginalJson = null;
        
	}
	
	/**
	 * Maps the integer purchase states found in Google receipt JSON to named values.
	 */
	public enum State {
		PURCHASED(0),
		CANCELLED(1),
		REFUNDED(2);
		
		private State(final int state)
		{
			_state = state;
		}
		
		private final int _state;
		
		public int toInt()
		{
			return _state;
		}
		
		/**
		 * Linear search over the three values, e.g. 2 returns REFUNDED, while 3 or -1 throws
		 * IllegalArgumentException.
		 */
		public static State fromInt(int receiptState)
		{
			for (State state : values())
			{
				if (state.toInt() == receiptState)
					return state;
			}
			
			throw new IllegalArgumentException("Unknown purchase state");
		}
	}
	

	/**
	 * If JSON building or UTF-8 encoding fails, the error is logged and an empty string is
	 * returned. A marketplace other than the three handled ones also yields an empty string.
	 */
	@Override
	public String toString() {
		
		JSONObject json = new JSONObject();
		
		try {
			if (marketplace == Marketplace.GOOGLE)
			{
				json.put("signedData", googleOriginalJson);
				json.put("signature", googleSignature);
				
				return json.toString();
			}
			else if (marketplace == Marketplace.AMAZON)
			{
				json.put("purchaseToken", purchaseToken);
				json.put("userId", userId);
				
				return json.toString();
			}
			else if (marketplace == Marketplace.SAMSUNG)
			{
				json.put("adobeProductId", productId);
				json.put("purchaseId", purchaseToken);
				json.put("userId", userId);
				// 1 == item, 4 == subscription
				json.put("orderType", (type == Product.Type.SUBSCRIPTION) ? 4 : 1);						
				json.put("deviceId", samsungDeviceId);
				json.put("publisherId", samsungPublisherId);
				json.put("samsungProductId", samsungProductId);
				json.put("isTest", samsungIsTest);
				
				// Base64.DEFAULT wraps the output into lines and ends it with a newline.
				String base64privateKey = Base64.encodeToString(json.toString().getBytes("UTF-8"), Base64.DEFAULT);
						
				return base64privateKey;			
			}
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to JSON encode Receipt", e);
		} catch (UnsupportedEncodingException e) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to Base64 encode Receipt", e);
		}
		
		return "";
	}
	
}
