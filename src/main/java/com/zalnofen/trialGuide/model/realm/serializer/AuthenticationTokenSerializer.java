/*
 * Gson serializer that writes an AuthenticationToken as a JSON object holding only its
 * refreshToken property, so the token's other fields are left out of the output.
 */
package com.zalnofen.trialGuide.model.realm.serializer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.zalnofen.trialGuide.model.realm.AuthenticationToken;

import java.lang.reflect.Type;

public class AuthenticationTokenSerializer implements JsonSerializer<AuthenticationToken> {

	@Override
	public JsonElement serialize(AuthenticationToken src, Type typeOfSrc,
			JsonSerializationContext context) {
		JsonObject result = new JsonObject();
		result.addProperty("refreshToken", src.getRefreshToken());

		return result;
	}
}
