/*
 * Parses server JSON into lists of LockScreenAd or LockStoreItem entities. Both methods expect a
 * top-level object with a "hits" array and append one entity per element to the caller's list, or
 * to a new one. Any JSON or cast failure is turned into InvalidDataFail. The class has only static
 * methods.
 */
package com.code.lockscreen.net;

import com.code.common.InvalidDataFail;
import com.code.lockscreen.app.Consts;
import com.code.lockscreen.entity.LockScreenAd;
import com.code.lockscreen.entity.LockStoreItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ParserUtils {

    /**
     * Returns target with one ad appended per hit, or a new list when target is null; for example,
     * two hits and a target of size 3 give that same list at size 5.
     */
    public static ArrayList<LockScreenAd> parseLockScreenAdOrThrow(
            final ArrayList<LockScreenAd> target, String json) throws InvalidDataFail {
        ArrayList<LockScreenAd> ret = target;
        if (ret == null) {
            ret = new ArrayList<LockScreenAd>();
        }

        try {
            JSONTokener jsonParser = new JSONTokener(json);
            // A top-level array or other non-object value raises ClassCastException, which is
            // caught below.
            JSONObject results = (JSONObject) jsonParser.nextValue();

            JSONArray hitsArray = results.getJSONArray("hits");
            final int len = hitsArray.length();

            for (int i = 0; i < len; i++) {
                JSONObject commonInfo = hitsArray.getJSONObject(i);

                final LockScreenAd lockScreenAd = new LockScreenAd();
                // Each entity is added before its fields are read, so after a failure the caller's
                // list keeps the entries appended so far, including a partly filled one.
                ret.add(lockScreenAd);

                //================================================= start_common_info
                lockScreenAd.m_id = commonInfo.getString("id");

                final JSONArray picListArray = commonInfo.getJSONArray("picList");
                // Only the first picture is used, and an empty picList leaves m_imgUrl unset.
                if (picListArray.length() > 0) {
                    lockScreenAd.m_imgUrl = picListArray.getString(0);
                }
                // Missing "download" or "apkHash" keys throw JSONException and abort the whole
                // parse.
                lockScreenAd.m_apkUrl = commonInfo.getString("download");
                lockScreenAd.m_apkHash = commonInfo.getString("apkHash");
            }

            return ret;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new InvalidDataFail();
        } catch (ClassCastException e) {
            e.printStackTrace();
            throw new InvalidDataFail();
        }
    }


    /**
     * Same shape as the ad parser, but it reads "name" and "thumbnailList", and it stores
     * "apkHash" as the item's file hash.
     */
    public static ArrayList<LockStoreItem> parseLockStoreListOrThrow(
            final ArrayList<LockStoreItem> target, String json) throws InvalidDataFail {

        ArrayList<LockStoreItem> ret = target;
        if (ret == null) {
            ret = new ArrayList<LockStoreItem>();
        }

        try {
            JSONTokener jsonParser = new JSONTokener(json);
            JSONObject results = (JSONObject) jsonParser.nextValue();

            JSONArray hitsArray = results.getJSONArray("hits");
            final int len = hitsArray.length();

            for (int i = 0; i < len; i++) {
                JSONObject commonInfo = hitsArray.getJSONObject(i);

                final LockStoreItem item = new LockStoreItem();
                ret.add(item);

                //================================================= start_common_info
                item.m_resType = Consts.RES_TYPE_SD_INTERNAL;
                item.m_id = commonInfo.getString("id");
                item.m_name = commonInfo.getString("name");

                final JSONArray picListArray = commonInfo.getJSONArray("thumbnailList");
                if (picListArray.length() > 0) {
                    item.m_thumbUrl = picListArray.getString(0);
                }
                item.m_fileUrl = commonInfo.getString("download");
                item.m_fileHash = commonInfo.getString("apkHash");
            }

            return ret;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new InvalidDataFail();
        } catch (ClassCastException e) {
            e.printStackTrace();
            throw new InvalidDataFail();
        }
    }

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private ParserUtils() {
    }
}
