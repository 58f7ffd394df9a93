/*
 * Plain holder for token values that Gson maps to and from JSON, one snake_case key per field.
 */
package com.evrolin.api.dom;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AccessToken implements Serializable {
		private static final long serialVersionUID = -6913539913584524857L;
		
		@SerializedName("access_token")
		public String access_token = "";
		@SerializedName("refresh_token")
		public String refresh_token = "";
		/**
		 * Keeps -1 when the JSON lacks expires_in.
		 */
		@SerializedName("expires_in")
		public int expires_in = -1;
		@SerializedName("token_type")
		public String token_type = "";
	}
