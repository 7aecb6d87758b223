/*
 * Base for billing backends that reads item configuration out of a property map once, at
 * construction. A first pass collects aliases under the map prefix, a second builds the ItemData
 * table keyed by the identifier each item value resolves to; subclasses then translate ids with
 * mapItemId and unmapItemId and print them with appendItemSummary.
 */
package com.hg.framework.manager.billing;

import com.hg.framework.FrameworkWrapper;

import java.util.HashMap;

public abstract class AbstractBillingBackend implements BillingBackend {

	protected final String backendId;
	protected final HashMap<String, ItemData> items;
	
	/**
	 * Filled before items so item values can be translated; keys are the text after the prefix and
	 * its dot, e.g. billingmanager.map.items.coins with value gold maps coins to gold.
	 */
	protected HashMap<String, String> itemMappings = new HashMap<String, String>();
	
	protected AbstractBillingBackend(String backendId, HashMap<String, String> properties) {
		this.backendId = backendId;
		
		// read the mapping first
		for (String key : properties.keySet()) {
			if (key.startsWith("billingmanager.map.items")) {
				String value = FrameworkWrapper.getStringProperty(key, properties, null);
				if (value != null) {
					// + 1 for the dot
					String skuKey = key.substring("billingmanager.map.items".length() + 1);
					itemMappings.put(skuKey, value);
				}
			}
		}

		items = new HashMap<String, ItemData>();
		// An item value that has an alias is stored under the alias; two keys resolving to the
		// same identifier leave only the one visited last in HashMap order.
		for (String key : properties.keySet()) {
			// always map from backend specific name
			String itemIdentifier = mapItemId(properties.get(key));
			if (key.startsWith("billingmanager.consumable.item")) {
				items.put(itemIdentifier, new ItemData(itemIdentifier, true));
			} else if (key.startsWith("billingmanager.managed.item")) {
				items.put(itemIdentifier, new ItemData(itemIdentifier, false));
			}
		}
	}

	/** maps the given item id from the API to whatever is internally used */
	protected String mapItemId(String tag) {
		String result = itemMappings.get(tag);
		if (result != null) {
			return result;
		}
		return tag;
	}
	
	protected void appendItemSummary(StringBuilder buf) {
		buf.append("    Managed Items:\n");
		boolean hasManagedItems = false;
		for (ItemData data : items.values()) {
			if (!data.getIsConsumable()) {
				buf.append("        ").append(data.getItemIdentifier()).append("\n");
				hasManagedItems = true;
			}
		}
		if (!hasManagedItems) {
			buf.append("        none\n");
		}
		buf.append("    Consumable Items:\n");
		boolean hasConsumableItems = false;
		for (ItemData data : items.values()) {
			if (data.getIsConsumable()) {
				buf.append("        ").append(data.getItemIdentifier()).append("\n");
				hasConsumableItems = true;
			}
		}
		if (!hasConsumableItems) {
			buf.append("        none\n");
		}
		buf.append("    Item Mappings:\n");
		for (String key : itemMappings.keySet()) {
			buf.append("        ").append(key).append(" -> ").append(itemMappings.get(key)).append("\n");
		}
	}
	
	/**
	 * Reverse lookup by linear scan; if several keys share the value, which one returns depends on
	 * HashMap iteration order, and an unknown value comes back unchanged.
	 */
	protected String unmapItemId(String mappedTag) {
		for (String key : itemMappings.keySet()) {
			if (itemMappings.get(key).equals(mappedTag)) {
				return key;
			}
		}
		return mappedTag;
	}
	
}
