/*
 * Turns the answer to a menu request into app state and a built menu. onSuccess runs three
 * independent stages, each with its own try/catch: image base URLs go into
 * SessionManager.imgBaseUrls, the "menu" array becomes a MenuNode tree held in mRoot, and mentions
 * text goes into SessionManager.mentions. After the three stages it stops the activity's progress
 * bar. onError also stops the progress bar. It shows a popup only for two store errors and returns
 * false for any other status.
 */
package com.dorvitor.g20.network;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.platform.Errno;
import com.dorvitor.android.platform.JacksonAnswer;
import com.dorvitor.android.platform.JacksonRequestCallback;
import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.Popup;
import com.dorvitor.android.widgets.ProgressBarManager;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.home.HomeActivity;
import com.dorvitor.g20.data.MenuNode;
import com.dorvitor.g20.tools.SessionManager;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPromoCbk extends JacksonRequestCallback
{
    /**
     * Synthetic root whose children are the top-level entries of the "menu" array; it is set to
     * null when the answer has no "menu" entry and left unchanged when the array is empty.
     */
    protected MenuNode mRoot;

    public GetPromoCbk(Activity ctx, int idstore, GetPromo request)
    {
        super(ctx);
    }

    @Override
    protected void onSuccess(AnswerObject<JacksonAnswer> answer)
    {
        JacksonAnswer data = answer.mData;
        ALog.d(this, "data menu is " + data.toString());

        ObjectMapper mapper = new ObjectMapper();
        // With this feature off, JSON fields that the target class lacks are skipped instead of
        // making readValue throw.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // Base URLs are cached in a static session field and read only while that field is still
        // null, so later answers never replace a list that is already cached.
        if (SessionManager.imgBaseUrls == null) {
            try
            {
                String txt = data.rawData.get("imgurl");

                if (txt != null) {
                    // A raw ArrayList gets Jackson's default element types, so JSON strings arrive
                    // as String values.
                    SessionManager.imgBaseUrls = mapper.readValue(txt, ArrayList.class);
                }
            }
            catch (JsonParseException e)
            {
                ALog.d(this, "JsonParseException " + e);
                e.printStackTrace();
            }
            catch (JsonMappingException e)
            {
                ALog.d(this, "JsonMappingException " + e);
                e.printStackTrace();
            }
            catch (IOException e)
            {
                ALog.d(this, "IOException " + e);
                e.printStackTrace();
            }
        }

        try
        {

            String tree = data.rawData.get("menu");

            ALog.d(this, "value of tree is : " + tree);

            if (tree != null)
            {
                ALog.d(this, "tree isnot null");
                long time = System.nanoTime();

                JSONArray jsonTree = new JSONArray(tree);

                // An empty array builds no root, so mRoot keeps whatever an earlier answer left in
                // it.
                if (jsonTree.length() > 0)
                {
                    mRoot = new MenuNode();
                    mRoot.setChildren(new ArrayList<MenuNode>());

                    for (int i = 0; i < jsonTree.length(); i++)
                    {
                        ALog.d(this, "ADD SUB NODE : " + i + "/"
								+ jsonTree.length());
                        // The outer array is walked with org.json, and each element is turned back
                        // into text so that Jackson can map it to MenuNode.
                        MenuNode n = mapper.readValue(jsonTree
                                .getJSONObject(i).toString(), MenuNode.class);
                        mRoot.addSubNode(n);
                    }
                    // The division is done on longs before the float conversion, so 2,750,000 ns
                    // is logged as 2.0 ms, not 2.75.
                    float delayInms = (System.nanoTime() - time) / 1000000L;
                    ALog.d(this, "create mRoot took : " + delayInms + "ms");
                }
            }
            else
            {
                mRoot = null;
            }
        }
        catch (Exception e)
        {
            // Any failure in this stage, including one malformed node, shows the corrupted-data
            // popup; mRoot may still hold the nodes added before the failure.
            e.printStackTrace();
            Popup.popError(mCtx,
                    mCtx.getString(R.string.err_corrupted_data),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing
                            // HomeActivity in the task and brings it forward, rather than stacking
                            // a new one.
                            Intent i = new Intent(mCtx, HomeActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mCtx.startActivity(i);
                        }
                    });
        }

        // MENTIONS

        if (SessionManager.mentions.equals("")) {
            // Mentions are read only while the session value is the empty string, and the text
            // used is the value under key "1".
            String promoMentions = data.rawData.get("mentions");
            try
            {
                JSONObject objectMentions = new JSONObject(promoMentions);
                // If key "1" is missing, getString throws JSONException; mentions then stays
                // empty, so a later answer can fill it.
                SessionManager.mentions = objectMentions.getString("1");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // END MENTIONS

        if (mCtx instanceof ProgressBarManager)
        {
            ((ProgressBarManager) mCtx).stopProgressBar();
        }
    }

    @Override
    protected boolean onError(AnswerObject<JacksonAnswer> answer)
    {
        boolean processed = false;

        if (mCtx instanceof ProgressBarManager)
        {
            ((ProgressBarManager) mCtx).stopProgressBar();
        }

        String msg = null;
        // Only these two statuses are handled here.
        if (answer.mStatus == Errno.ERR_GETMENU_STORE_NOT_OPEN)
        { // store closed
            msg = mCtx.getString(R.string.err_store_not_opened);
        }
        else if (answer.mStatus == Errno.ERR_GETMENU_UNKNOWN_STORE)
        { // unknown store
            msg = mCtx.getString(R.string.err_unknown_store);
        }

        if (msg != null)
        {
            // Returning true tells the caller that the error has already been shown.
            processed = true;

            Popup.popError(mCtx, msg,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent i = new Intent(mCtx, HomeActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mCtx.startActivity(i);
                        }
                    });
        }

        return processed;
    }
}
