/*
 * Builds VK API requests from the data AirCommand receives and runs them asynchronously, and the
 * listeners send each outcome through AirLinker. A single call reports under its method name. A
 * batch reports one event per response, named by that request's method, while parse and batch
 * failures go out as "batchError".
 */
package com.brirador.vk;

import com.vk.sdk.api.VKBatchRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.util.VKUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class VKRequestHandler {

	public static void api(String method, ArrayList<String> params) {
		// The flat list is read as key and value pairs, so ["user_ids","1","fields","photo"] gives
		// two parameters.
		VKRequest api_request = new VKRequest(method, VKUtil.paramsFrom(params.toArray()));
		sendRequest(api_request, method);
	}
	
	/**
	 * Expects a JSON array of objects, each with "method" and "params", such as
	 * [{"method":"users.get","params":{"user_ids":"1"}}].
	 */
	public static void batch(String requests) {
			JSONParser parser=new JSONParser();
		  ContainerFactory containerFactory = new ContainerFactory(){
		    public List creatArrayContainer() {
		      return new LinkedList();
		    }

		    public Map createObjectContainer() {
		      return new LinkedHashMap();
		    }        
		  };
		String jsonString = requests.toString();
		
		JSONArray array = (JSONArray) JSONValue.parse(jsonString);
		List<VKRequest> vkRequests=new ArrayList<VKRequest>();
		for (int i=0;i<array.size();i++) {
			JSONObject requestObj=(JSONObject) array.get(i);
			Iterator iter2;
			try {
				// The params value is serialized again and then parsed with the factory, so its
				// keys keep their order.
				iter2 = (((Map)parser.parse(requestObj.get("params").toString(), containerFactory)).entrySet()).iterator();
				Map.Entry entry2;
				Map<Object, Object>maped = new LinkedHashMap<Object, Object>(2);
				while(iter2.hasNext()){
		            entry2 = (Map.Entry)iter2.next();
		            // Keys become strings, and values keep their parsed JSON types.
		            maped.put(entry2.getKey().toString(), entry2.getValue());
		          }
				vkRequests.add(new VKRequest(requestObj.get("method").toString(), new VKParameters(maped)));
			} catch (ParseException e) {
				// Sends a batchError event and moves on to the next entry. The entry is left out, and
				// the batch is sent with the others.
				AirLinker.sendMessage("batchError", "{\"error\":\""+JSONObject.escape(e.toString())+"\"}");
			}
		}
		// Only entries that parsed are included, so the batch is empty if every entry failed.
		VKBatchRequest batch = new VKBatchRequest(vkRequests.toArray(new VKRequest[0]));
		sendBatchRequest(batch);
	}
	

	private static void sendBatchRequest(VKBatchRequest vkBatchRequest) {
		vkBatchRequest.executeWithListener(new VKBatchRequest.VKBatchRequestListener() {
			@Override
			public void onComplete (VKResponse[] vkResponses) {
				AirLinker.sendBatchResponse(vkResponses);
			}

			@Override
			public void onError (VKError vkError) {
				AirLinker.sendMessage("batchError", "{\"error\":\""+JSONObject.escape(vkError.toString())+"\"}");
			}
		});
	}

	/**
	 * For api calls, responseName is the method name, which becomes the event name for both
	 * success and error.
	 */
	private static void sendRequest(VKRequest vkRequest, final String responseName) {
		vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse vkResponse) {
				AirLinker.sendResponse(responseName, vkResponse);
			}

			@Override
			public void onError (VKError vkError) {
				AirLinker.sendMessage(responseName, "{\"error\":\""+JSONObject.escape(vkError.toString())+"\"}");
			}
		});
	}

}
