/*
 * Holds the user's account data for JSON exchange through Jackson, and unknown incoming properties
 * are ignored. getJsonManager builds a mapper that uses yyyy-MM-dd for dates and leaves out null
 * or empty values. FavStoreSerializer writes the favourite stores as a bare array of ids, and the
 * first store in the list counts as the favourite. updateWith copies the editable fields from
 * another profile and always clears the password, and the copy constructor adds the loyalty store
 * and request fields on top; init prepares every favourite store's map point.
 */
package com.dorvitor.g20.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfile {
	public final static String BIRTHDAY_FORMAT = "yyyy-MM-dd";

	/**
	 * Defaults to M, which getGenderInt maps to spinner position 0.
	 */
	public String gender = "M";
	public String lastname;
	public String firstname;
	public Date birthday;
	public String login;
	public String mobile_phone;
	public String zip;
	public String city;
	public String address;
	/**
	 * Opt-in flags are stored as ints, and isOptInMail and isOptInSMS count only 1 as opted in.
	 */
	public int optin_mobile_sms = 0;
	public int optin_email = 0;
	public String loyalty_card;
	/**
	 * Written out as store ids only, so two stores with ids 3 and 8 become [3,8].
	 */
	@JsonSerialize(using = FavStoreSerializer.class)
	public ArrayList<Store> favorites_stores = new ArrayList<Store>();
	// md5 password
	private String password = null;
	public int loyalty_store_id = 0;
	public int requested_loyalty = 0;

	
	public UserProfile() {
		super();
	}

	/**
	 * The favourites list ends up shared with prof rather than copied, and prof.login must not be
	 * null because updateWith lowercases it.
	 */
	public UserProfile(UserProfile prof) {
		super();
		updateWith(prof);
		loyalty_store_id = prof.loyalty_store_id;
		requested_loyalty = prof.requested_loyalty;
	}

	/**
	 * Mapper Getter This instance is pre-configured
	 */
	public static ObjectMapper getJsonManager() {
		// Each call builds a new mapper, so configuring one caller's mapper never changes
		// another's; a birthday is written like 1990-05-17.
		ObjectMapper res = new ObjectMapper();
		res.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		res.setDateFormat(new SimpleDateFormat(BIRTHDAY_FORMAT));
		res.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		// This call replaces the NON_NULL setting above; NON_EMPTY still omits nulls and also
		// omits empty strings and collections, such as an empty favourites list.
		res.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);

		return res;
	}

	public boolean isOptInMail() {
		return optin_email == 1;
	}

	public boolean isOptInSMS() {
		return optin_mobile_sms == 1;
	}

	@JsonIgnore
	public void setOptInMail(boolean newVal) {
		this.optin_email = newVal ? 1 : 0;
	}

	@JsonIgnore
	public void setOptInSMS(boolean newVal) {
		this.optin_mobile_sms = newVal ? 1 : 0;
	}

	@JsonIgnore
	public void setPassword(String md5Password) {
		password = md5Password;
	}

	/**
	 * The password is written only when it is non-null, and updateWith clears it, so it is sent
	 * only after setPassword.
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	public String getPassword() {
		return password;
	}

	@JsonIgnore
	public Store getFavStore() {
		Store res = null;
		// Returns null when there are no favourites, so callers must check for null.
		if (favorites_stores.size() > 0) {
			res = favorites_stores.get(0);
		}
		return res;
	}

	/**
	 * Helper for view binding
	 */
	@JsonIgnore
	public void setGenderFromInt(int spinnerPos) {
		String res = null;

		// Positions 0, 1 and 2 give M, Mme and Mlle, and any other position sets gender to null.
		switch (spinnerPos) {
		case 0:
			res = "M";
			break;
		case 1:
			res = "Mme";
			break;
		case 2:
			res = "Mlle";
			break;
		default:
		}

		gender = res;
	}

	/**
	 * Helper for view binding
	 */
	@JsonIgnore
	public int getGenderInt() {
		// Reverses setGenderFromInt, ignoring case, so mme gives 1 and an unknown value gives -1;
		// gender must not be null here.
		return gender.equalsIgnoreCase("M") ? 0 : (gender
				.equalsIgnoreCase("Mme") ? 1 : (gender.equalsIgnoreCase("Mlle") ? 2 : -1));
	}

	public void updateWith(UserProfile prof) {
		gender = prof.gender;
		lastname = prof.lastname;
		firstname = prof.firstname;
		birthday = prof.birthday;
		login = prof.login.toLowerCase();
		mobile_phone = prof.mobile_phone;
		zip = prof.zip;
		city = prof.city;
		address = prof.address;
		// Assigns prof's list object itself, so later changes to either profile's favourites show
		// in both.
		favorites_stores = prof.favorites_stores;
		optin_email = prof.optin_email;
		optin_mobile_sms = prof.optin_mobile_sms;
		loyalty_card = prof.loyalty_card;
		// The password is never carried over, so a copied profile sends none until setPassword is
		// called.
		password = null;
	}

	@JsonIgnore
	public String getFavStoreName() {
		String res = "";
		if (favorites_stores.size() > 0) {
			res = favorites_stores.get(0).name;
		}
		return res;
	}

	public void init() {
		for (Store s : favorites_stores) {
			s.init();
		}
	}

	/**
	 * Helper for business logic
	 */
	public boolean isLoyaltyOK() {
		// Loyalty counts as set when there is a non-empty card number, a loyalty store id or a
		// pending request; with the card null, store id 0 and request 1 the result is true.
		return (loyalty_card != null && !"".equals(loyalty_card)) || 
				loyalty_store_id != 0 || requested_loyalty != 0;
	}

	private static class FavStoreSerializer extends
			JsonSerializer<ArrayList<Store>> {

		@Override
		public void serialize(ArrayList<Store> arr, JsonGenerator gen,
				SerializerProvider ser) throws IOException,
				JsonProcessingException {
			// Only each store's id is written, so the other store fields never reach the JSON.
			gen.writeStartArray();
			for (Store s : arr) {
				gen.writeNumber(s.id);
			}
			gen.writeEndArray();

		}
	}
}
