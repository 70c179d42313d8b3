/*
 * Turns a server reply into Java maps in three ways. jParsing and jParsing2 need a top-level
 * "responseCode" of "200" and a "keys" field holding an array of objects, and copy only the
 * caller's listed field names out of each element as strings: jParsing keeps one map per element,
 * while jParsing2 merges all elements into one map. jParsingMap converts any JSON object into
 * nested maps and lists. JSON errors are logged and never thrown to the caller.
 */
package com.cylarel.goAdfun.network.parser;

import com.cylarel.goAdfun.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 파서
 */

public class JSon {

	public List<?> jParsing(String jObject, List<?> jList) {
		
		// Index-to-name table built from the toString of each jList entry; its size drives the
		// inner loops below.
		Map<Integer, Object> key = new HashMap<Integer, Object>();
		Map<String, Object> dValue = new HashMap<String, Object>();
		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();

		for (int i = 0; i < jList.size(); i++) {
			key.put(i, jList.get(i).toString());
		}

		JSONObject json;
		try {
			json = new JSONObject(jObject);
			LogUtil.i("Key::::" + key.get(2));
			LogUtil.i("내려온 JSon::" + json.getString("keys"));

			String responseCode = json.getString("responseCode");
			if (responseCode.equals("200")) {
				// The "keys" field is read as text and parsed again as an array; a responseCode
				// other than "200" leaves dataList empty.
				JSONArray jsonArray = new JSONArray(json.getString("keys"));

				for (int j = 0; j < jsonArray.length(); j++) {
					JSONObject childJSONObject = jsonArray
							.getJSONObject(j);
					dValue = new HashMap<String, Object>();
					// Each listed name must be present in every element: a missing one throws
					// JSONException, which ends parsing and returns only the rows already added.
					for (int i = 0; i < key.size(); i++) {
						dValue.put(key.get(i).toString(),
								childJSONObject.getString(key.get(i)
										.toString()));
					}
					dataList.add(dValue);
				}
			}
			LogUtil.i("파싱데이터::::" + dValue.get(key.get(3)));
		} catch (JSONException e) {
			LogUtil.e("data -" + e);
		}

		return dataList;
	}
	
	public Map<String, Object> jParsing2(String jObject, List<?> jList) {
		
		Map<Integer, Object> key = new HashMap<Integer, Object>();
		Map<String, Object> dValue = new HashMap<String, Object>();

		for (int i = 0; i < jList.size(); i++) {
			key.put(i, jList.get(i).toString());
		}

		JSONObject json;
		try {
			json = new JSONObject(jObject);
			LogUtil.e("Key::::" + key.get(2));
			LogUtil.e("내려온 JSon::" + json.getString("keys"));

			String responseCode = json.getString("responseCode");
			if (responseCode.equals("200")) {
				JSONArray jsonArray = new JSONArray(json.getString("keys"));

				// Keys loop outside and elements inside, all writing one shared map, so for each
				// key the last array element wins; e.g. two elements with name "a" then "b" give
				// name=b.
				for (int i = 0; i < key.size(); i++) {
					for (int j = 0; j < jsonArray.length(); j++) {
						JSONObject childJSONObject = jsonArray
								.getJSONObject(j);
						dValue.put(key.get(i).toString(),
								childJSONObject.getString(key.get(i)
										.toString()));
					}
				}
			}
			LogUtil.i("파싱데이터::::" + dValue.get(key.get(3)));
		} catch (JSONException e) {
			LogUtil.e("data -" + e);
		} catch (Exception e) {
			LogUtil.w("data -" + e);
		}

		return dValue;
	}
	
	public Map<String, Object> jParsingMap(String jObject) {

		Map<String, Object> dValue = new HashMap<String, Object>();

		JSONObject rootObj;
		try {
			rootObj				= new JSONObject(jObject);
			Iterator<?> iters 	= rootObj.keys();

			while ( iters.hasNext() ) {
				String key = (String) iters.next();
				// Arrays become lists whose object elements are converted recursively; other
				// element values, including nested arrays, are stored as org.json returns them.
				if(rootObj.get(key) instanceof JSONArray){
					List<Object> list = new ArrayList<Object>();
					JSONArray jo = rootObj.getJSONArray(key);
					
					for ( int i = 0 ; i < jo.length() ; i++ ) {
						list.add(jo.get(i) instanceof JSONObject ? jParsingMap(jo.getString(i)) : jo.get(i));
					}
					dValue.put(key, list);
				} else if(rootObj.get(key) instanceof JSONObject){
					dValue.put(key, jParsingMap(rootObj.getString(key)));
				} else {
					dValue.put(key,rootObj.get(key));
				}
			}
			
		} catch (NoSuchElementException nse) {
			LogUtil.e("NoSuchElementException -" + nse.toString());
			// On failure the map keeps any entries added before the error, and responseCode is set
			// to "-1", replacing any value already stored under that key.
			dValue.put("responseCode", "-1");
		} catch (JSONException e) {
			dValue.put("responseCode", "-1");
			LogUtil.e("data -" + e);
		}

		return dValue;
	}

}
