/*
 * Keeps one product's params in the order they were put and writes them as a query fragment with
 * each key numbered. Several products can then share one order hit without their keys clashing.
 */
package com.atinternet.tag;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @class ATProductElement
 * @see One product of an order, keyed by {@link ATParams.KEY} (PDT, QTE, MT...), added with
 * {@link ATParams#xt_addProduct(ATProductElement)}
 */
public class ATProductElement extends LinkedHashMap<String, String> {

	/**
	 * @see The product's params numbered with index, as "&pdt1=...&qte1=...", encoded as
	 * {@link ATParams#toString()} encodes; empty values are left out
	 */
	public String toString(int index) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : entrySet()) {
			String val = entry.getValue();
			if (val != null && val.length() > 0) {
				try {
					// The index is appended to the key itself, so PDT with index 2 gives
					// "&pdt2=hat". Spaces become %20, not the + that URLEncoder gives.
					sb.append("&").append(entry.getKey()).append(index).append("=")
							.append(URLEncoder.encode(val, "UTF-8").replace("+", "%20"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}
}
