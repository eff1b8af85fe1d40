/*
 * Holds pending SDK requests in one synchronized list; add drops the head once 25 entries are
 * reached. The constructor calls loadFailedRequests, which rebuilds stored failed requests on
 * ViralityManager's thread pool through createRequest. Each rebuilt request carries its stored id,
 * so its handlers treat it as a replay. Callers read the head with getFirst or getRequest and test
 * for pending work with containsType or containsRequest. prioritize moves a request of a given
 * class to the front.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import com.cyveria.SdkTypes.RequestType;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class RequestQueue {
    /**
     * Created once under the class lock; later calls get it whatever context they pass.
     */
    private static RequestQueue instance;
    List<BaseRequest> requests;
    private UserPreferences prefs;

    private RequestQueue(Context context) {
        prefs = UserPreferences.getInstance(context);
        // The wrapper guards single calls; the loops below hold synchronized (requests) because
        // iteration is not covered by the wrapper.
        requests = Collections.synchronizedList(new LinkedList<BaseRequest>());

        loadFailedRequests(context);
    }

    protected static RequestQueue getInstance(Context context) {
        synchronized (RequestQueue.class) {
            if (instance == null) instance = new RequestQueue(context);
        }
        return instance;
    }

    /**
     * Returns null instead of throwing for an index outside the list.
     */
    protected final BaseRequest getRequest(int index) {
        BaseRequest request = null;
        try {
            request = requests.get(index);
        } catch (IndexOutOfBoundsException ignored) {
        }
        return request;
    }

    /**
     * params must hold id, request_type naming a RequestType constant, and post_data. A missing
     * field or an unknown name throws, the trace is printed and null is returned.
     */
    protected final BaseRequest createRequest(Context context, JSONObject params) {
        BaseRequest request = null;
        try {
            int id = params.getInt("id");
            String requestType = params.getString("request_type");
            JSONObject postData = params.getJSONObject("post_data");

            RequestType type = RequestType.valueOf(requestType);
            // A body saved before a user key was known is sent with the current key.
            if (!postData.has("userkey") || TextUtils.isEmpty(postData.optString("userkey"))) {
                postData.put("userkey", prefs.getUserKey());
            }

            switch (type) {
                case SaveConversionEvent:
                    request = new ConversionRequest(context, postData);
                    break;
                case SetReferrerCode:
                    request = new ReferrerCodeRequest(context, null, postData);
                    break;
                case UpdateAppUserInfo:
                    request = new UserInfoRequest(context, postData);
                    break;
                case SetClickId:
                    request = new ClickIdRequest(context, postData);
                    break;
                case RecordSocialActions:
                    request = new SocialActionRequest(context, postData);
                    break;
                case RecordImpressionsClicks:
                    request = new ImpressionRequest(context, postData);
                    break;
                case RecordProductShares:
                    request = new ProductShareRequest(context, postData);
                    break;
                case RecordProductAttribution:
                    // Product attribution is rebuilt only once a non-empty user key exists.
                    if (!TextUtils.isEmpty(prefs.getUserKey())) {
                        request = new ProductAttributionRequest(context, postData);
                    }
                    break;
                default:
                    request = null;
                    break;
            }

            // Setting the stored id marks the request as a replay, so it is not
            // stored again when it fails.
            request.setStoredId(id);

        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return request;
    }

    protected final void clear() {
        try {
            requests.clear();
        } catch (UnsupportedOperationException ignored) {
        }
    }

    protected final void add(BaseRequest request) {
        if (request != null) {
            try {
                // Example: with 25 pending, adding one removes index 0 first, leaving 25.
                if (this.size() >= 25) {
                    this.requests.remove(0);
                }

                this.requests.add(request);
            } catch (IndexOutOfBoundsException ignored) {
            }
        }
    }

    protected final boolean containsType(Class className) {
        boolean hasType = false;

        synchronized (requests) {
            for (BaseRequest request : requests) {
                if (request != null && className.isInstance(request)) {
                    hasType = true;
                    break;
                }
            }
        }
        return hasType;
    }

    /**
     * A null toStringValue matches by class alone; otherwise request.toString must equal it, as
     * the keyFor methods produce.
     */
    protected final boolean containsRequest(Class className, String toStringValue) {
        boolean hasType = false;

        synchronized (requests) {
            for (BaseRequest request : requests) {
                if (request != null && className.isInstance(request) && (toStringValue == null || toStringValue.equals(request.toString()))) {
                    hasType = true;
                    break;
                }
            }
        }
        return hasType;
    }

    protected final BaseRequest getFirst() {
        BaseRequest request = null;

        try {
            request = this.requests.get(0);
        } catch (IndexOutOfBoundsException ignored) {
        }
        return request;
    }

    /**
     * Parsing runs on a pool thread after the lock is released, so the list may still be empty
     * right after construction. At most the first 25 stored entries are read. They go straight
     * into requests, without the head removal done by add.
     */
    protected final void loadFailedRequests(final Context context) {
        synchronized (requests) {
            final String FAILED_REQUESTS = prefs.getFailedRequests();

            // Both a missing value and the text "[]" mean there is nothing to replay.
            if (!TextUtils.isEmpty(FAILED_REQUESTS) && !FAILED_REQUESTS.equalsIgnoreCase("[]")) {
                ViralityManager.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray failedRequests = new JSONArray(FAILED_REQUESTS);
                            for (int i = 0; i < Math.min(failedRequests.length(), 25); i++) {
                                JSONObject params = failedRequests.getJSONObject(i);
                                BaseRequest request = createRequest(context, params);
                                if (request != null) {
                                    requests.add(request);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        }
    }

    /**
     * The break right after the remove and insert keeps the for-each iterator from advancing over
     * the changed list.
     */
    protected final void prioritize(Class type) {
        synchronized (requests) {
            for (BaseRequest request : requests) {
                if (request != null && type.isInstance(request)) {
                    int priorityIndex = 0;

                    requests.remove(request);

                    if (this.size() < 0) {
                        priorityIndex = this.size();
                    }

                    try {
                        if (this.size() >= 25) {
                            this.requests.remove(0);
                        }
                        this.requests.add(priorityIndex, request);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }

                    break;
                }
            }
        }
    }

    protected final int size() {
        return requests.size();
    }
}
