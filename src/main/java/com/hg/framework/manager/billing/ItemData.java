/*
 * Holds one billing item: its configured identifier and consumable flag, fixed at construction,
 * plus title, price and currency filled later from a product JSON object by updateFromJsonObject;
 * until then those getters return null or 0.
 */
package com.hg.framework.manager.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemData
{
	private double price;
	private String name;
	private String currency;
	private String priceString;
	// the product id as defined in the config
	private final String identifier;

	private final boolean consumable;

	public ItemData(String identifier, boolean consumable)
	{
		super();
		this.identifier = identifier;
		this.consumable = consumable;
	}

	public boolean getIsConsumable()
	{
		return consumable;
	}

	public String getItemCurrency()
	{
		return currency;
	}

	public String getItemIdentifier()
	{
		return identifier;
	}

	public String getItemName()
	{
		return name;
	}

	public double getItemPrice()
	{
		return price;
	}

	public String getItemPriceString()
	{
		return priceString;
	}

	public void updateFromJsonObject(JSONObject json) throws JSONException
	{
		// A missing key throws JSONException, leaving any fields already assigned updated.
		name = json.getString("title");
		// Micro-units to units, e.g. 1990000 becomes 1.99.
		price = json.getLong("price_amount_micros") / 1000000.0;
		currency = json.getString("price_currency_code");
		priceString = json.getString("price");
	}
}
