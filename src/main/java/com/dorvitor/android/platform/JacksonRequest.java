package com.dorvitor.android.platform;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.http.HttpRequest;
import com.dorvitor.android.http.NetworkManager;
import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.Configuration;
import com.dorvitor.android.widgets.ProgressBarManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;

public abstract class JacksonRequest extends HttpRequest<JacksonAnswer>
{

    /**
     * GLOBAL
     * The current language is determined here.
     */
    protected static String lang = Locale.getDefault().getLanguage();

    protected Context mCtx;
	protected ALog log = null;

    protected Map<String, Object> mParams = new HashMap<String, Object>();

    /**
     * Constructor.
     * The result will be processed by processSuccess or processError.
     *
     * @param ctx The context of the request (you want it to be an activity).
     * @param ws  The ws name of the request
     */
    public JacksonRequest(Context ctx, String ws) throws Exception
    {
        // The ws name is appended directly to the configured base URL.
        super(Configuration.getBaseUrl() + ws);
        mCtx = ctx;
		this.log = new ALog(this);
    }

    /**
     * The implementer sets the parameters needed by this method
     *
     * @param params the map to put the params in
     */
    public abstract void buildParams(Map<String, Object> params);

    /**
     * Puts the parameters sent with every request
     */
    protected void buildDefaultParams()
    {
        mParams.put("lang", lang);
    }

    protected AnswerObject<JacksonAnswer> processCorrupted()
    {
        return new AnswerObject<JacksonAnswer>(Errno.ERR_CORRUPTED_DATA, null);
    }

    protected AnswerObject<JacksonAnswer> processError(int errno, JacksonAnswer res)
    {
        return new AnswerObject<JacksonAnswer>(errno, res);
    }

    protected AnswerObject<JacksonAnswer> processSuccess(JacksonAnswer res)
    {
        return new AnswerObject<JacksonAnswer>(Errno.OK, res);
    }

    protected void initHeaders(HttpPost req) throws PackageManager.NameNotFoundException
    {
        // Looking up the app's own package info can throw NameNotFoundException, which propagates
        // out of initRequest.
        PackageInfo info = mCtx.getPackageManager().getPackageInfo(mCtx.getPackageName(), 0);
        String versionName = info.versionName;
        req.setHeader("app-version", versionName);
        req.setHeader("User-Agent", NetworkManager.getUserAgent(mCtx));
    }

    @Override
    protected void initRequest(HttpPost req) throws Exception
    {
        super.initRequest(req);
        // Defaults go in first so a subclass's buildParams can overwrite them. mParams is never
        // cleared, so a resubmitted request posts earlier keys again unless they are overwritten.
        initHeaders(req);
        buildDefaultParams();
        buildParams(mParams);

        JSONObject jsonParams = new JSONObject(mParams);
        log.d("JSON to post : " + jsonParams.toString());
        // The body is the parameter map as a single JSON object, encoded as UTF-8.
        req.setEntity(new ByteArrayEntity(jsonParams.toString().getBytes("UTF8")));
    }

    @Override
    protected AnswerObject<JacksonAnswer> onHttpSuccess(HttpResponse httpResponse) throws Exception
    {
        BufferedReader is = null;
        String json_content;
        AnswerObject<JacksonAnswer> answer = null;
        JacksonAnswer jsonAnswer = null;
		int status;

        // create a string out of the server response
        is = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
        // Only the first line is read, so the response must be single-line JSON; anything after a
        // newline is dropped and may parse as corrupted.
        json_content = is.readLine();
        httpResponse.getEntity().consumeContent();

        try
        {
			long start = System.nanoTime();
            jsonAnswer = new JacksonAnswer(json_content);
			float felapsed = (System.nanoTime()-start)/1000000L;
			ALog.d(this, "create jsonAnswer took : " + felapsed +"ms");
        }
        catch (Exception e)
        {
            // On a parse failure the progress bar is stopped if the context provides one. The
            // answer then becomes ERR_CORRUPTED_DATA with null data.
            if (mCtx instanceof ProgressBarManager)
                ((ProgressBarManager) mCtx).stopProgressBar();
            ALog.d(this, "corrupted answer : " + e.getClass().getName());

            answer = processCorrupted();
        }

        if (jsonAnswer != null)
        {
            status = jsonAnswer.errno;
            if (status == Errno.OK)
            {
                answer = processSuccess(jsonAnswer);
            }
            else
            {
                answer = processError(status, jsonAnswer);
            }
        }
        return answer;
    }

    /**
     * Change the current language in place of the current locale
     *
     * @param lang a two characters lowercase language
     */
    public static void setLang(String lang)
    {
        JacksonRequest.lang = lang;
    }

}
