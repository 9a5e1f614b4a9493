/*
 * Shows one product's detail page: its name, a composed description, prices, quantity controls, a
 * promo badge and a web view that switches between two remote pages for the product. onCreateView
 * inflates the layout and hands it to instantiateItem. instantiateItem binds the views, configures
 * the web view and listeners, loads the first page through changePhotoProductMode and then calls
 * fillData. mode_info is shared by these calls: it decides which page the next load uses and flips
 * after each load. Quantity changes go through the cart of SessionManager.curOrder and the badge
 * of the hosting OrderingActivity.
 */
package com.dorvitor.g20.activities.order;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.Tools;
import com.dorvitor.android.widgets.CrossFadeImageView;
import com.dorvitor.android.widgets.FontTextView;
import com.dorvitor.android.widgets.FragmentNavigatored;
import com.dorvitor.android.widgets.ImageButtonOnTouchTinter;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.BaseFragmentActivity;
import com.dorvitor.g20.data.MenuNode;
import com.dorvitor.g20.tools.SessionManager;
import com.dorvitor.g20.tools.TouchyWebView;

public class ProductPortraitDetailsFragment extends NodeFragment {

    /**
     * Path segments placed in the web view URL: MODE_ALL is used when mode_info is false, and
     * MODE_BACK when it is true.
     */
    public static final String MODE_ALL = "f";
    public static final String MODE_BACK = "b";
    /**
     * Display types that addUnit matches to pick a unit suffix.
     */
    public static final int UNIT_TYPE_KILO = 0;
    public static final int UNIT_TYPE_LITRE = 1;
    public static final int UNIT_TYPE_UNIT = 2;
    /**
     * Decides which page the next changePhotoProductMode call loads; it flips after every load.
     */
    private boolean mode_info = false;
    private TouchyWebView mWebView;
    private MenuNode mNode;
    private FontTextView infoBt;
    /**
     * Must be assigned in instantiateItem before fillData runs, and before the add or delete
     * handlers use it.
     */
    private FontTextView mQty;
    private CrossFadeImageView img;
    private RelativeLayout mLayout;

    public ProductPortraitDetailsFragment(MenuNode mNode, BaseFragmentActivity ctx) {
        super(ctx);
        this.mNode = mNode;
        SparseArray<MenuNode> products = new SparseArray<MenuNode>();

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reset each time the view is created, so the first load in instantiateItem always shows
        // the MODE_ALL page.
        mode_info = false;
        mLayout = (RelativeLayout) inflater.inflate(R.layout.node_product_portrait_fragment, container, false);
        instantiateItem(mLayout, mNode);

        return mLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void fillData(View layout, final MenuNode product) {
        TextView productNameView = (TextView) layout.findViewById(R.id.product_name);
        productNameView.setText(product.getName() + " - " + product.getBrand() +
                " - " + product.getPackaging());

        TextView productInfoView = (TextView) layout.findViewById(R.id.product_info);
        // product.getInfo() must not be null, since StringBuilder's String constructor throws on
        // null. Info, indications, adult warning, ingredients and origin are appended in that
        // order, with a blank line between info and indications only when both are present.
        StringBuilder sb = new StringBuilder(product.getInfo());
        String tmp = product.getIndic();
        if ((tmp != null) && (tmp.length() > 0)) {
            if (sb.length() > 0) {
                sb.append("\n\n");
            }
            sb.append(tmp);
        }

        if (product.forAdult()) {
            sb.append(mCtx.getString(R.string.alcool_is_bad));
        }
        tmp = product.getIngredients();
        if ((tmp != null) && (tmp.length() > 0)) {
            sb.append(mCtx.getString(R.string.lbl_ingr)).append(tmp);
        }
        tmp = product.getOrigin();
        if ((tmp != null) && (tmp.length() > 0)) {
            sb.append(mCtx.getString(R.string.lbl_origin)).append(tmp);
        }
        // A trailing blank line separates the product text from SessionManager.mentions, which is
        // appended after it.
        sb.append("\n\n");
        productInfoView.setText(sb.toString() + SessionManager.mentions);

        TextView productPriceView = (TextView) layout.findViewById(R.id.product_price);
        productPriceView.setText(product.getUnitPriceStr());

        TextView productUnitPriceView = (FontTextView) layout.findViewById(R.id.product_unitprice);
        // For example, a per-unit price "3.20" with display type UNIT_TYPE_KILO shows as
        // "3.20/kg".
        productUnitPriceView.setText(addUnit(product.getPricePerUnitStr(), product.getDispType()));

        mQty.setText(String.valueOf(product.getQty()));
        ImageView promoIcon = (ImageView) layout.findViewById(R.id.promo_icon);
        TextView promoValue = (TextView) layout.findViewById(R.id.promo_value);
        promoIcon.setVisibility(product.isPromo() == 1 ? View.VISIBLE : View.GONE);
        if (product.isPromo() == 1) {
            MenuNode.getDiscountImage(getActivity(), product, promoIcon, promoValue);

            promoIcon.setOnTouchListener(new ImageButtonOnTouchTinter());
            promoIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Tapping the promo icon pushes a promo legend page onto this fragment's
                    // navigator, first handing that page the same navigator if it accepts one.
                    Fragment dst = new PromoLegendFragment(mCtx);
                    if (dst instanceof FragmentNavigatored) {
                        ((FragmentNavigatored) dst).setNavigator(mNavigator);
                    }
                    mNavigator.pushFragment(dst);

                }
            });
        }
    }

    public void instantiateItem(View layout, final MenuNode product) {
        // The header background takes the current category's color, in the same way as the list
        // rows.
        final String color =
                "#" + SessionManager.categories.getCategories().get(String.valueOf(
                        SessionManager.currentId)).getRgbcolor();
        mWebView = (TouchyWebView) layout.findViewById(R.id.product_web);
        infoBt = (FontTextView) layout.findViewById(R.id.info_button);
        mQty = (FontTextView) layout.findViewById(R.id.product_qty);
        img = (CrossFadeImageView) layout.findViewById(R.id.product_img);
        final ProgressBar progess = (ProgressBar) layout.findViewById(R.id.progress_bar);
        MenuNode.getNodeImage(mCtx, product, 0, img, R.drawable.no_product);

        RelativeLayout nameLayout = (RelativeLayout) layout.findViewById(R.id.prod_main_info_cont);
        nameLayout.setBackgroundColor(Color.parseColor(color));

        DisplayMetrics m = Tools.getScreenResolution(mCtx);
        // The web view is sized from the screen width: 1080 px gives 1080 / 0.8 = 1350 px wide and
        // 1350 / 1.5 = 900 px tall.
        int width = (int) (m.widthPixels / 0.8);
        int height = (int) (width / 1.5);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
        params.width = width;
        params.height = height;
        mWebView.setLayoutParams(params);
        mWebView.setFocusableInTouchMode(false);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // With the cache off, each switch fetches the page again.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progess.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progess.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                // After a load error the web view stays hidden.
                super.onReceivedError(view, errorCode, description, failingUrl);
                mWebView.setVisibility(View.INVISIBLE);
            }

        });
        mWebView.setWebChromeClient(new WebChromeClient());

        // The info button is hidden only when getAnim() is 0 and the info text is non-empty; in
        // every other case it is shown.
        if ((product.getAnim() == 0) && (!"".equals(product.getInfo()))) {
            infoBt.setVisibility(View.GONE);
        } else {
            infoBt.setVisibility(View.VISIBLE);
        }
        infoBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePhotoProductMode(product);
            }
        });

        ImageButton addBtn = (ImageButton) layout.findViewById(R.id.product_add);
        // isDetail is set before the base onClick runs, and onAddClicked then reads the quantity
        // after that call.
        addBtn.setOnClickListener(new OrderingActivity.OnAddToCartListener((OrderingActivity) mCtx, product, img) {
            @Override
            public void onClick(View v) {
                isDetail = true;
                super.onClick(v);
                onAddClicked(product);
            }
        });

        ImageButton delBtn = (ImageButton) layout.findViewById(R.id.product_del);
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDelClicked(product);
            }
        });
        // Order matters here: the first page load needs mWebView and infoBt assigned above, and
        // fillData needs mQty.
        changePhotoProductMode(product);
        fillData(layout, product);

    }

    protected void changePhotoProductMode(MenuNode product) {
        String webViewURL;
        // Builds the URL as base URL + mode + "/" + store id + "/" + product id. The first call
        // (mode_info false) loads the MODE_ALL page and labels the button to show info. The next
        // call loads MODE_BACK and labels it to show the photo, and the two alternate from then
        // on.
        if (mode_info) {
            webViewURL = SessionManager.imgBaseUrls.get(4) + MODE_BACK + "/" +
                    SessionManager.curOrder.getIdstore() + "/" + product.getId();
            infoBt.setText(mCtx.getResources().getString(R.string.show_product_photo));
        } else {
            webViewURL = SessionManager.imgBaseUrls.get(4) + MODE_ALL + "/" +
                    SessionManager.curOrder.getIdstore() + "/" + product.getId();
            infoBt.setText(mCtx.getResources().getString(R.string.show_product_info));
        }
        ALog.i(this, "webView" + webViewURL);
        mWebView.loadUrl(webViewURL);
        mode_info = !mode_info;
    }

    /**
     * Appends the suffix for the given display type; any other type returns base unchanged.
     */
    public String addUnit(String base, int type) {
        String unit;
        switch (type) {
            case UNIT_TYPE_KILO:
                unit = "/kg";
                break;
            case UNIT_TYPE_LITRE:
                unit = "/l";
                break;
            case UNIT_TYPE_UNIT:
                unit = "/unite";
                break;
            default:
                unit = "";
                break;
        }
        return base + unit;
    }

    /**
     * Does nothing at zero quantity. After a removal the label is rewritten, and its text size
     * drops from 12 to 9 dip once the count is above 99, for example at 100.
     */
    protected void onDelClicked(MenuNode product) {
        if (product.getQty() > 0) {
            SessionManager.curOrder.getCart().removeFromCart(product);
            ((OrderingActivity) mCtx).updateBadge();

            mQty.setText(String.valueOf(product.getQty()));
            if (product.getQty() > 99)
                mQty.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
            else
                mQty.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        }
    }

    /**
     * Only refreshes the label; the add listener's base onClick changes the cart before this runs.
     */
    protected void onAddClicked(MenuNode product) {
        mQty.setText(String.valueOf(product.getQty()));
        if (product.getQty() > 99)
            mQty.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
        else
            mQty.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
    }
}
