// Stand-in for the Tencent IM SDK (com.tencent.imsdk.TIMManager); the served imsdk has a native core that cannot
// run on the JVM. It carries C2C text messages through the app's server (base: string resource server_url of
// the context given to init): sending POSTs {"from","to","text"} to im/send for each text element; after login
// a background thread polls im/fetch?user=<userId> every second and hands the rows to the message listeners
// on the main thread as TIMMessages (sender = "from", one TIMTextElem). logout stops the polling.
// Error code -1 is used for every failure.
package com.tencent.imsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Messages come from polling the app's own server once a second rather than from Tencent's
 * service, so a message can arrive up to a second late and nothing is delivered while no user is
 * logged in.
 */
public class TIMManager {
    private static final String TAG = "TIMManager";
    private static final TIMManager INSTANCE = new TIMManager();
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient client = new OkHttpClient();
    private final List<TIMMessageListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, TIMConversation> conversations = new HashMap<>();
    private String baseUrl;
    private TIMUserConfig userConfig;
    private volatile String loginUser;
    private volatile Thread poller;

    public static TIMManager getInstance() {
        return INSTANCE;
    }

    /**
     * The TIMSdkConfig argument is ignored, unlike the SDK, which initialises with the app id it
     * carries, and here init fails only when the app has no server_url string resource.
     */
    public boolean init(Context context, TIMSdkConfig config) {
        int id = context.getResources().getIdentifier("server_url", "string", context.getPackageName());
        if (id == 0) return false;
        baseUrl = context.getResources().getString(id);
        return true;
    }

    public void setUserConfig(TIMUserConfig config) {
        userConfig = config;
    }

    public String getLoginUser() {
        return loginUser;
    }

    public void addMessageListener(TIMMessageListener listener) {
        listeners.add(listener);
    }

    public void removeMessageListener(TIMMessageListener listener) {
        listeners.remove(listener);
    }

    public void login(String identifier, String userSig, final TIMCallBack callback) {
        // The userSig is only checked for being non-empty and is never verified, whereas the SDK
        // authenticates it with Tencent's service before login succeeds.
        if (baseUrl == null || identifier == null || identifier.isEmpty() || userSig == null || userSig.isEmpty()) {
            final String why = baseUrl == null ? "sdk not initialised" : "identifier or userSig is empty";
            onMain(new Runnable() {
                @Override
                public void run() {
                    callback.onError(-1, why);
                }
            });
            return;
        }
        stopPolling();
        loginUser = identifier;
        final String user = identifier;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (poller == Thread.currentThread()) {
                    fetch(user);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "TIM-poll-" + identifier);
        t.setDaemon(true);
        poller = t;
        // queued before any fetched message, so listeners added in onSuccess see every message
        onMain(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
        t.start();
    }

    public void logout(final TIMCallBack callback) {
        final boolean wasLoggedIn = loginUser != null;
        stopPolling();
        loginUser = null;
        onMain(new Runnable() {
            @Override
            public void run() {
                if (wasLoggedIn) callback.onSuccess();
                else callback.onError(-1, "not logged in");
            }
        });
    }

    public synchronized TIMConversation getConversation(TIMConversationType type, String peer) {
        String key = type + "/" + peer;
        TIMConversation c = conversations.get(key);
        if (c == null) {
            c = new TIMConversation(type, peer);
            conversations.put(key, c);
        }
        return c;
    }

    /** No messages are stored locally; this forgets the conversation. */
    public synchronized boolean deleteConversationAndLocalMsgs(TIMConversationType type, String peer) {
        return conversations.remove(type + "/" + peer) != null;
    }

    void send(final String peer, final TIMMessage msg, final TIMValueCallBack<TIMMessage> callback) {
        final String from = loginUser;
        if (from == null) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    callback.onError(-1, "not logged in");
                }
            });
            return;
        }
        msg.sender = from;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    for (int i = 0; i < msg.getElementCount() && error == null; i++) {
                        if (!(msg.getElement(i) instanceof TIMTextElem)) continue;
                        JSONObject body = new JSONObject();
                        body.put("from", from);
                        body.put("to", peer);
                        body.put("text", ((TIMTextElem) msg.getElement(i)).getText());
                        Request request = new Request.Builder().url(baseUrl + "im/send")
                                .post(RequestBody.create(JSON_TYPE, body.toJSONString())).build();
                        Response response = client.newCall(request).execute();
                        String answer = response.body().string();
                        if (!response.isSuccessful() || !JSONObject.parseObject(answer).getBooleanValue("isSucceed")) {
                            error = "send failed: HTTP " + response.code() + " " + answer;
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    error = "send failed: " + e;
                }
                final String failure = error;
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) callback.onSuccess(msg);
                        else callback.onError(-1, failure);
                    }
                });
            }
        }, "TIM-send").start();
    }

    private void fetch(String user) {
        try {
            Request request = new Request.Builder()
                    .url(baseUrl + "im/fetch?user=" + URLEncoder.encode(user, "UTF-8")).build();
            Response response = client.newCall(request).execute();
            String answer = response.body().string();
            if (!response.isSuccessful()) return;
            JSONObject json = JSONObject.parseObject(answer);
            JSONArray rows = json.getJSONArray("rows");
            if (!json.getBooleanValue("isSucceed") || rows == null || rows.isEmpty()) return;
            final List<TIMMessage> msgs = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                JSONObject row = rows.getJSONObject(i);
                TIMMessage m = new TIMMessage();
                m.sender = row.getString("from");
                TIMTextElem elem = new TIMTextElem();
                elem.setText(row.getString("text"));
                m.addElement(elem);
                msgs.add(m);
            }
            onMain(new Runnable() {
                @Override
                public void run() {
                    for (TIMMessageListener l : listeners) {
                        if (l.onNewMessages(msgs)) break;
                    }
                }
            });
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "fetch failed: " + e);
        }
    }

    private void stopPolling() {
        Thread t = poller;
        poller = null;
        if (t != null) t.interrupt();
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
