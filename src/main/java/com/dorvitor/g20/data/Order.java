/*
 * Holds one order: its store identity, a Cart of products, status flags and a date that Jackson
 * reads with the pattern "yyyy-MM-dd HH:mm". Because store is transient, initWith must run after
 * deserialization to rebuild it from idstore and storename and to prepare the cart. The price,
 * product count and product getters all delegate to the basket, so they need it to be set.
 * getPriceStr takes off the immediate promotion when the session says the user's promotion is
 * valid, and getBarCode fetches a barcode image keyed by store and order ids.
 */
package com.dorvitor.g20.data;

import android.app.Activity;
import android.content.Context;

import com.dorvitor.android.http.ImageDownloader;
import com.dorvitor.android.platform.GetImageCbk;
import com.dorvitor.android.widgets.CrossFadeImageView;
import com.dorvitor.g20.R;
import com.dorvitor.g20.tools.SessionManager;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Unknown JSON keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Order {
	public static final String PENDING_ORDER_FILE = "pending_order.json";
	/**
	 * Pattern for dates in JSON: minutes are kept and seconds are not.
	 */
	public static final String DATE_FORMAT        = "yyyy-MM-dd HH:mm";
	/**
	 * Not serialized; set by the Store constructor and rebuilt by initWith.
	 */
	public transient Store store;
	private String barcode;
    private String name;
    private String storename;
	private String hash;
	private int idhistory;
	private int idorder;
    private int idstore;
    private int recalldelay;
    private Cart basket;
    private Date date;
    private int loc;
    
    @JsonProperty("isWaiting")
    private boolean isWaiting;
    
    @JsonProperty("isCanceled")
    private boolean isCanceled;
    
    @JsonProperty("isExpired")
    private boolean isExpired;
    
    @JsonProperty("isReady")
    private boolean isReady;
    
	/**
	 * These two fields have no annotation and are bound through setIsfav and setRecallable.
	 */
	private boolean isfav;
    private boolean recallable;
    
    static public ObjectMapper getJsonManager()
    {
    	// Builds a new mapper on each call, with the date pattern and unknown keys ignored.
    	return new ObjectMapper().setDateFormat(new SimpleDateFormat(DATE_FORMAT)).configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
    
    public Order()
    {
    }
    
    public Order(Store myStore)
    {
    	// Starts with an empty cart and copies the store's id and name into fields that survive
    	// serialization.
    	setBasket(new Cart());
    	store = myStore;
    	this.setIdstore(store.id);
    	this.setStorename(store.name);
    }
    
    @JsonDeserialize
    public void setIdhistory(int idhistory)
    {
    	this.idhistory = idhistory;
    }
    
    @JsonIgnore
    public boolean isRecallDelayed()
    {
    	// Only the value 1 means the recall is delayed.
    	return this.recalldelay == 1;
    }
    
    @JsonIgnore
    public int getPrice()
    {
    	return this.getBasket().getPrice();
    }
    
    @JsonIgnore
    public int getNbProducts()
    {
    	return this.getBasket().getNbProducts();
    }
    
    public void initWith(boolean isPriceTotal)
    {
    	// The rebuilt Store has only an id and a name. The cart is prepared only when one was
    	// deserialized.
    	store = new Store(this.getIdstore(), this.getStorename());
    	if (this.basket != null) this.basket.initWith(isPriceTotal);
    }    
    
    @JsonIgnore
    public String getPriceStr()
    {
    	// With a valid user promotion, a price of 1000 and an immediate promotion of 200 give
    	// "8.00 €"; otherwise "10.00 €".
    	return SessionManager.isUserPromoValid() ? String.format("%.2f €",  (float) (this.getBasket().getPrice() - getBasket().getImmediatePromoValue()) / 100.0f):
    		     							   String.format("%.2f €",  (float) this.getBasket().getPrice() / 100.0f);
    }
    
    @JsonIgnore
    public MenuNode getProductAt(int position)
    {
    	return this.getBasket().getProductAt(position);
    }
    
    @JsonIgnore
    public void setDateFromStr(String date) throws ParseException
    {
    	// Date-only pattern, so the time becomes midnight in the default time zone; a bad string
    	// throws ParseException.
    	SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
    	
    	this.setDate(formater.parse(date));
    }
    
    @JsonIgnore
    public String getDateStr(Context ctx)
    {
    	// The output pattern comes from a string resource, so it follows the app's localized
    	// resources.
    	SimpleDateFormat formater = new SimpleDateFormat(ctx.getString(R.string.date_short_format));
    	
    	return formater.format(getDate());
    }
    
    @JsonIgnore
	public void getBarCode(Activity act, CrossFadeImageView imgView)
	{
		try {
			// The URL is the barcode prefix, then the store id, a dot and the order id; store 12
			// and order 345 give "<barcode>12.345". The image is cached under "OrderBarCodes"
			// without forcing a new download.
			ImageDownloader.getImage(act, String.format("%s%d.%d", barcode, getIdstore(), getIdorder()), "OrderBarCodes", false, new GetImageCbk(act, imgView));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
    
	@JsonIgnore
    public Cart getCart() {
		return basket;
	}

	@JsonIgnore
	public int getIdhistory() {
		return idhistory;
	}

	public int getIdorder() {
		return idorder;
	}

    @JsonDeserialize
    public void setIdorder(int idorder) {
		this.idorder = idorder;
	}

    

	public Cart getBasket() {
        return basket;
    }

    public void setBasket(Cart basket) {
        this.basket = basket;
    }
    
    @JsonIgnore
    public String getName() {
		return name;
	}

    @JsonDeserialize
	public void setName(String name) {
		this.name = name;
	}
    
	public String getStorename() {
		return storename;
	}

    @JsonDeserialize
	public void setStorename(String storename) {
		this.storename = storename;
	}

	public int getIdstore() {
		return idstore;
	}

	public void setIdstore(int idstore) {
		this.idstore = idstore;
	}
    
    @JsonIgnore
	public int getRecalldelay() {
		return recalldelay;
	}

    @JsonDeserialize
	public void setRecalldelay(int recalldelay) {
		this.recalldelay = recalldelay;
	}

    @JsonIgnore
	public boolean getIsCanceled() {
		return isCanceled;
	}

	@JsonDeserialize
	public void setIsCanceled(boolean canceled) {
		this.isCanceled = canceled;
	}

	@JsonIgnore
	public boolean getIsWaiting() {
		return isWaiting;
	}
	
	@JsonDeserialize
	public void setIsWaiting(boolean isWaiting) {
		this.isWaiting = isWaiting;
	}
	
	@JsonIgnore
	public boolean getIsExpired() {
		return isExpired;
	}
	
	@JsonDeserialize
	public void setIsExpired(boolean isExpired) {
		this.isExpired = isExpired;
	}

	@JsonIgnore
	public Date getDate() {
		return date;
	}

	@JsonDeserialize
	public void setDate(Date date) {
		this.date = date;
	}
	
	@JsonIgnore
	public boolean getIsfav() {
		return isfav;
	}

	@JsonDeserialize
	public void setIsfav(boolean isfav) {
		this.isfav = isfav;
	}

	@JsonIgnore
	public boolean getIsRecallable() {
		return recallable;
	}

	@JsonDeserialize
	public void setRecallable(boolean recallable) {
		this.recallable = recallable;
	}

	
	@JsonIgnore
	public String getBarcode() {
		return barcode;
	}
	
	@JsonDeserialize
	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	/**
	 * Sets every product's quantity to 0 but keeps the products in the cart; basket must not be
	 * null.
	 */
	public void resetCart()
	{
		for(MenuNode pr : this.basket.products)
			pr.setQty(0);
	}
	
	@JsonIgnore
	public boolean getIsReady()
	{
		return isReady;
	}
	
	/**
	 * The JSON key "isReady" reaches the field through the field's annotation.
	 */
	@JsonDeserialize
	public void setReady(boolean isReady)
	{
		this.isReady = isReady;
	}

	public int getLoc() {
		return loc;
	}

	public void setLoc(int loc) {
		this.loc = loc;
	}

}
