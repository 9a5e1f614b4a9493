/*
 * Holds one node of a nested tree of items (root, tabs, categories, products) that Jackson reads
 * from JSON with short keys, each node owning an optional list of child nodes. Prices are integer
 * cents and are turned into euro strings with two decimals by the formatting getters. The static
 * helpers build image URLs from the node's ean13, id or discount fields and hand them to the image
 * loaders, which fill the given views. getJson goes the other way and writes only id, qty and the
 * nested children into an org.json object.
 */
package com.dorvitor.g20.data;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvitor.android.dbpreferences.DBSharedPreferences;
import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.http.HttpRequestCallback;
import com.dorvitor.android.http.ImageDownloader;
import com.dorvitor.android.platform.Errno;
import com.dorvitor.android.platform.GetImageWithCidCbk;
import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.DrawableManager;
import com.dorvitor.android.widgets.CrossFadeImageView;
import com.dorvitor.g20.tools.Helpers;
import com.dorvitor.g20.tools.SessionManager;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unknown JSON keys are skipped instead of making deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MenuNode {
	
	/**
	 * Image size codes; getNodeImage also uses FORMAT_FULL and FORMAT_LIST as indexes into
	 * SessionManager.imgBaseUrls.
	 */
	public static final int FORMAT_LIST   = 0;
	public static final int FORMAT_MOSAIC = 2;
	public static final int FORMAT_360    = 4;
	public static final int FORMAT_FULL   = 3;
	
	/**
	 * Values stored in type; the JSONArray constructor sets NODE_TYPE_CATEGORY.
	 */
	public static final int NODE_TYPE_PRODUCT  = 3;
	public static final int NODE_TYPE_CATEGORY = 4;
	public static final int NODE_TYPE_TAB      = 10;
	public static final int NODE_TYPE_ROOT     = 9;
	
	/**
	 * These flags share values in pairs, so a flag of 1 matches both FLAG_LIST and FLAG_ADULT, and
	 * 2 matches both FLAG_MOSAIC and FLAG_MANGERBOUGER.
	 */
	public static final int FLAG_LIST      = 1;
	public static final int FLAG_ADULT     = 1;
	public static final int FLAG_MOSAIC    = 2;
	public static final int FLAG_MANGERBOUGER = 2;
	
	/**
	 * Shared comparator that orders nodes by ascending id; its constructor is private, so this is
	 * the one instance.
	 */
	public static final NodeIdSorter nodeIdSorter = new NodeIdSorter();
	
	/**
	 * Jackson does not map transient fields, so this view reference is not read from or written to
	 * JSON.
	 */
	public  transient CrossFadeImageView    mImgView;
	
	@JsonProperty("i")
	private int id;
	@JsonProperty("np")
	private int nb_pas;
	@JsonProperty("pr")
	private int porteur;
	@JsonProperty("n")
	private String name;
	/**
	 * Price in cents; addSubNode and removeLastSubnode keep a parent's price equal to its start
	 * value plus the prices of the children added through them.
	 */
	@JsonProperty("p")
	private int price;
	@JsonProperty("pu")
	private int pricePerUnit;
	@JsonProperty("rf")
	private int referencePrice;
	@JsonProperty("dt")
	private int discountType;
	@JsonProperty("dp")
	private int discountPrice;
	/**
	 * Cleared to 0 by setDiscountPrice when the discount price becomes 0.
	 */
	@JsonProperty("isp")
	private int is_promo=0;
	@JsonProperty("dd")
	private int discountDisplay;
	/**
	 * Stays null unless JSON or a setter fills it; getNbChildren copes with null, but getMenuNode,
	 * addSubNode and removeLastSubnode do not.
	 */
	@JsonProperty("c")
	private ArrayList<MenuNode> children = null;
	@JsonProperty("d")
	private String info;
	@JsonProperty("qty")
	private int qty;
	/**
	 * Image version number, compared with the stored value in getCategoryImage to decide whether
	 * to download again.
	 */
	@JsonProperty("cid")
	private int cid;
	@JsonProperty("f")
	private int flag;
	@JsonProperty("b")
	private String brand;
	@JsonProperty("u")
	private int dispType;
	/**
	 * Also overwritten by setT when the key "t" is present.
	 */
	@JsonProperty("ty")
	private int type;
	@JsonProperty("e")
	private String ean13;
	@JsonProperty("l")
	private int legal;
	@JsonProperty("a")
	private int alcohol;
	@JsonProperty("ig")
	private String ingr;
	@JsonProperty("o")
	private String origin;
	@JsonProperty("pa")
	private String packaging;
	@JsonProperty("an")
	private int anim; 
	@JsonProperty("iv")
	private int iv; 
	@JsonProperty("ic")
	private String indic;
	@JsonProperty("ta")
	private String tags;
	
	@JsonProperty("uid")
	private int uid;
	
	/**
	 * Has no field annotation; the key "mentions" reaches it through setMention.
	 */
	private String mentions;
	
	@JsonProperty("ca")
	private int card;
	@JsonProperty("pl")
	private String plig;
	
	@JsonProperty("t")
	private int t;
	
	/**
	 * 1 means missing; filled from the key "r" through setRem.
	 */
	private int isMissing;
	
	// Variable weight
	@JsonProperty("vw")
	public int variableWeight = 0;
	
	@JsonProperty("mw")
	public int maximumWeight = 0;
	
	/**
	 * Set by callers at runtime; transient, so Jackson leaves it out.
	 */
	public transient String mCategoryName = null;
	
	/**
	 * Builds a new mapper on each call; FAIL_ON_UNKNOWN_PROPERTIES is turned off as in the class
	 * annotation.
	 */
	static public ObjectMapper getJsonManager()
	{
		return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}
	
	@JsonIgnore
	public MenuNode getMenuNode(int idx)
	{
		// Throws IndexOutOfBoundsException for a bad index and NullPointerException when children
		// is null.
		return this.getChildren().get(idx); 
	}
	
	@JsonProperty("mentions")
	public void setMention(String m)
	{
		this.mentions = m;
	}
	
	@JsonIgnore
	public String getMention()
	{
		return this.mentions;
	}
	
	@JsonProperty("r")
	public void setRem(int r)
	{
		this.isMissing = r;
	}
	
	@JsonIgnore
	public boolean getIsMissing()
	{
		// Any stored value other than 1, including 0, reads as not missing.
		return (this.isMissing == 1);
	}
	
	@JsonProperty("t")
	public void setT(int t)
	{
		// Keeps type in step with t. When both "t" and "ty" are in the JSON, whichever is
		// processed last decides type.
		this.t = t;
		this.type = this.t;
	}
	
	public MenuNode() {
	}
	
	/**
	 * Copies only type, id, name, price and brand; qty, image version and the other fields keep
	 * their defaults. The fresh empty child list lets addSubNode be called at once, adding to the
	 * copied price.
	 */
	public MenuNode(MenuNode mn) {
		this.setType(mn.getType());
		this.setId(mn.getId());
		this.setName(mn.getName());
		this.setPrice(mn.getPrice());
		this.setBrand(mn.getBrand());
		this.setChildren(new ArrayList<MenuNode>());
	}
	
	public MenuNode(JSONArray jsarray)
	{
		// Type is set first, so it stays CATEGORY even when parsing fails; parse errors are
		// printed and not thrown.
		this.setType(MenuNode.NODE_TYPE_CATEGORY);
		
		try {
			JSONArray jsa = getJsonManager().readValue(jsarray.toString(), jsarray.getClass());
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@JsonIgnore
	public int getNbChildren()
	{
		return this.getChildren() == null ? 0 : this.getChildren().size();
	}
	
	@JsonIgnore
	public ArrayList<MenuNode> getChildrenList()
	{
		return this.getChildren();
	}
	
	@JsonIgnore
	public String getUnitPriceStr()
	{ 
		// Unit price only, e.g. 1234 gives "12.34 €"; the decimal separator follows the default
		// locale, so a French locale gives "12,34 €".
		return String.format(Locale.getDefault(), "%.2f €",  (float) this.getPrice() / 100.0f);
	}
	
	@JsonIgnore
	public String getPriceStr()
	{
		// A quantity of 0 counts as 1, so a product not yet ordered still shows its unit price;
		// with price 250 and qty 3 the result is "7.50 €".
		int qty = this.getQty() == 0 ? 1 : this.getQty();

		return String.format(Locale.getDefault(), "%.2f €",  (float) (this.getPrice() * qty) / 100.0f);
	}	
	
	@JsonIgnore
	public String getPricePerUnitStr()
	{
		return String.format(Locale.getDefault(), "%.2f €",  (float) pricePerUnit / 100.0f);
	}	
	
	@JsonIgnore
	public String getIndic() {
		return indic;
	}
	
	@JsonIgnore
	public String getIngredients() {
		return ingr;
	}

	@JsonIgnore
	public String getOrigin() {
		return origin;
	}

	/**
	 * Callback for a bitmap download: on success it puts the bitmap into the view, and on most
	 * errors it shows the placeholder drawable instead.
	 */
	public static class GetImageListCbk extends HttpRequestCallback<Bitmap>
    {
    	private ImageView 	mImgView;
    	private int         mPlaceHolderId;
    	
    	public GetImageListCbk(Activity activity, ImageView imgView, int placeholderId) {
			super(activity);
			mImgView = imgView;
			mPlaceHolderId = placeholderId;
		}
    	
    	@Override
		protected void onSuccess(final AnswerObject<Bitmap> answer) {
			mImgView.setImageBitmap(answer.mData);
		}
    	
    	@Override
    	protected boolean onError(final AnswerObject<Bitmap> answer) {
    		// Returns true only for the two statuses that keep the current image, and false after
    		// the placeholder has been set.
    		boolean result = true;
    		
    		// statuses -2 and 502 keep the current image
    		if (answer.mStatus != Errno.ERR_NO_CONNECTIVITY && answer.mStatus != 502) {
    			mImgView.setImageDrawable(mCtx.getResources().getDrawable(mPlaceHolderId));
    			result = false;
    		} 
    		
			return result;
    	}
    }


	/**
	 * Only FORMAT_FULL and FORMAT_LIST fetch anything; any other size falls through to the empty
	 * default. The URL is the base for that size followed by ean13, "/", ean13 and "_001.jpg";
	 * with ean13 "123" it is "<base>123/123_001.jpg". Nothing is fetched while imgBaseUrls is
	 * null.
	 */
	static public void getNodeImage(Activity  act, MenuNode node, int img_size, CrossFadeImageView imgView, int placeHolderId)
	{
		switch (img_size)
		{
		case MenuNode.FORMAT_FULL:
		case MenuNode.FORMAT_LIST:
			try {
				if (SessionManager.imgBaseUrls != null)
					DrawableManager.getInstance(act).fetchBitmapOnThread(SessionManager.imgBaseUrls.get(img_size)+node.getEan13() +"/"+node.getEan13()+"_001.jpg", imgView);
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			}
			break;
		default:
		}						
	}
	
    /**
     * A positive discountDisplay names the image directly (5 gives "<base>5.png") and hides the
     * price label. Otherwise discountType 0 picks "standard", any other value "immediate", and the
     * label shows discountPrice in euros, e.g. 150 gives "1.50 €". Any exception is printed and
     * swallowed.
     */
    static public void getDiscountImage(Activity  act, MenuNode node, ImageView imgPromo, TextView discountProductPrice)
	{
        try
        {
            String discountFileName;

            if (node.getDiscountDisplay() > 0) {
                discountFileName = String.valueOf(node.getDiscountDisplay());
                discountProductPrice.setVisibility(View.GONE);
            } else {
                discountFileName =  node.getDiscountType() == 0 ? "standard" : "immediate";
                discountProductPrice.setVisibility(View.VISIBLE);
                discountProductPrice.setText(String.format("%.2f €", (float)node.getDiscountPrice() / 100.0f));
            }

            DrawableManager.getInstance(act).fetchBitmapOnThread(String.format("%s%s.png", Helpers.getDiscountBaseURL(), discountFileName), imgPromo);

        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	static public void getCategoryImage(Activity  act, MenuNode node, int img_size, CrossFadeImageView imgView, int placeHolderId)
	{
		// Preference key per node and size, e.g. id 42 and size 2 give "imgv_42_2". A missing
		// entry reads as 0, so a node whose image version is 0 is not forced to download again.
		String imgvkey = String.format("imgv_%s_%d", node.getId(), img_size);
		ALog.d("G20", "this node id"+node.getId());
		int storedCid = DBSharedPreferences.getInstance(act).getInt(imgvkey, 0);
		boolean forceDownload = false;
		if( storedCid != node.getImgCid()){
			forceDownload = true;
		}

		// The URL base always comes from getImgUrl(2); img_size only chooses the cache folder name
		// "NodesImage_" plus the size.
		String tmp = SessionManager.categories.getUrls().getImgUrl(2);
		ALog.d("g20", "getCategories size: " + SessionManager.categories.getCategories().size());
		// Categories are looked up by the id as a string; when no entry exists, no download
		// starts.
		CategoryInfo ctg_info = SessionManager.categories.getCategories().get(String.valueOf(node.getId()));
		if( ctg_info != null){
			String fname = ctg_info.getImagename();
			ALog.d("g20", "downloading image : "+tmp+fname);	
			
			try {
				if (SessionManager.imgBaseUrls != null)
					ImageDownloader.getImage(act, tmp+fname, "NodesImage_"+img_size, forceDownload, new GetImageWithCidCbk(act, imgView, node.getImgCid(), imgvkey));
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	
	
	/**
	 * Compares type and id, then the children pairwise and in order when both lists are non-null;
	 * lists of different sizes give false, and a null list on either side skips the child check.
	 * Children [A,B] against [B,A] give false. Quantity is compared last unless ignoreQty is set,
	 * and the same flag is passed down to each child.
	 */
	public boolean isEquals(MenuNode mn, boolean ignoreQty)
	{
		boolean res = true;
		if (res && this.getType() == mn.getType()) res = true; else res = false;
		if (res && this.getId() == mn.getId()) res = true; else res = false;
		if (this.getChildren() != null && mn.getChildren() != null)
		{
			int nb = this.getChildren().size();
			if (nb == mn.getChildren().size())
			{
				for (int idx = 0 ; res && idx < nb ; idx++)
					if (res && this.getChildren().get(idx).isEquals(mn.getChildren().get(idx), ignoreQty) ) res = true; else res = false;
			}
			else
				res = false;
		}
		
		if (!ignoreQty)
		{
			if (res && this.getQty()== mn.getQty()) res = true; else res = false;
		}
		
		return res;
	}

	/**
	 * Adds the child's price to the parent's, e.g. 500 plus a 150 child gives 650.
	 */
	public void addSubNode(MenuNode subNode) {
		this.getChildren().add(subNode);
		this.setPrice(this.getPrice()+subNode.getPrice());
	}

	public void addSubNode(int pos, MenuNode subNode) {
		this.getChildren().add(pos, subNode);
		this.setPrice(this.getPrice()+subNode.getPrice());
	}

	/**
	 * Does nothing on an empty list; otherwise removes the last child and takes its price off the
	 * parent's.
	 */
	public void removeLastSubnode() {
		int idx = getChildren().size() - 1;
		if( idx >= 0){
			MenuNode mto = this.getChildren().get(idx);
			this.getChildren().remove(mto);
			this.setPrice(this.getPrice()-mto.getPrice());
		}
	}
	
	/**
	 * Adult status comes from alcohol == 1, not from flag.
	 */
	public boolean forAdult()
	{
		return  alcohol == 1 ;
	}
	
	@JsonIgnore
	public void setIsMissing(boolean missing)
	{
		isMissing = missing == true ? 1 : 0;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@JsonIgnore 
	public int getImgCid() {
		return cid;
	}
	
	@JsonDeserialize
	public void setImgCid(int cid) {
		this.cid = cid;
	}
	
	public ArrayList<MenuNode> getChildren() {
		return children;
	}

	public void setChildren(ArrayList<MenuNode> children) {
		this.children = children;
	}

	@JsonIgnore
	public int getDispType() {
		return dispType;
	}

	@JsonDeserialize
	public void setDispType(int dispType) {
		this.dispType = dispType;
	}

	@JsonIgnore
	public int getType() {
		return type;
	}

	@JsonDeserialize
	public void setType(int type) {
		this.type = type;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	@JsonIgnore
	public String getInfo() {
		return info;
	}

	@JsonDeserialize
	public void setInfo(String info) {
		this.info = info;
	}

	public int getQty() {
		return qty;
	}

	public void setQty(int qty) {
		this.qty = qty;

	}

	@JsonIgnore
	public int getFlag() {
		return flag;
	}

	@JsonDeserialize
	public void setFlag(int flag) {
		this.flag = flag;
	}

	@JsonIgnore
	public String getBrand() {
		return brand;
	}

	@JsonDeserialize
	public void setBrand(String brand) {
		this.brand = brand;
	}
	
	/**
	 * Writes id and qty, and adds "child" only when there are children, recursing into each one,
	 * e.g. {"id":5,"qty":2,"child":[{"id":7,"qty":1}]}. A JSONException is swallowed, so the
	 * object returned may be partly filled.
	 */
	@JsonIgnore
	public JSONObject getJson()
	{
		JSONObject r = new JSONObject();
		try {
			r.put("id", 	id);
			r.put("qty", 	qty);
			
			if (children != null && children.size() > 0)
			{
				JSONArray ch = new JSONArray();
				
				for (MenuNode p : children)
					ch.put(p.getJson());
				
				r.put("child", ch);
			}
			
		} catch (JSONException e) {
		}
		
		return r;
	}

	@JsonIgnore
	public String getEan13() {
		return ean13;
	}
	
	
	@JsonDeserialize
	public void setEan13(String ean13) {
		this.ean13 = ean13;
	}

	@JsonIgnore
	public String getPackaging() {
		return packaging;
	}

	@JsonDeserialize
	public void setPackaging(String pckng) {
		this.packaging = pckng;
	}

	public int getAnim() {
		return anim;
	}

	public void setAnim(int anim) {
		this.anim = anim;
	}
	
	public int getPorteur() {
		return porteur;
	}
	public int getNb_pas() {
		return nb_pas;
	}
	public int getReferencePrice() {
		return referencePrice;
	}

	public int getDiscountPrice() {
		return discountPrice;
	}

	public void setDiscountPrice(int discountPrice) {
		this.discountPrice = discountPrice;
		// Setting the discount price to 0 also clears is_promo; a non-zero value leaves is_promo
		// as it was.
		this.is_promo = discountPrice==0?0:this.is_promo;
	}

	public int getDiscountType() {
		return discountType;
	}

	public int getDiscountDisplay() { return discountDisplay; }

	public int isPromo() {
		return is_promo;
	}

	static class NodeIdSorter implements Comparator<MenuNode>
	{
		private NodeIdSorter() {
		}

		@Override
		public int compare(MenuNode s1, MenuNode s2) {
			Integer i1 = s1.getId();
			Integer i2 = s2.getId();
			// Integer.compareTo avoids the overflow that subtracting two ids could cause.
			return i1.compareTo(i2);
		}
	}
}
