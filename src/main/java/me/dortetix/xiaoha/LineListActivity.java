/*
 * Shows a selectable list of VPN lines, loaded from a Base64 cache in SharedPreferences when it is
 * under an hour old and otherwise fetched through a chain of endpoints. onCreate picks the
 * language and base URL, then loadDataLocal either renders the cache or starts checkLines. Each
 * network step that fails or returns unusable data hands off to the next, and every successful
 * parse goes through parseAndCacheLines, which refreshes the cache and calls iniLineViews.
 * iniLineViews builds one item per line and starts pingAllLines, whose background thread posts
 * per-line latencies back to pingHandler. Tapping a line saves it to preferences, broadcasts
 * refreshLine and closes the screen.
 */
package me.dortetix.xiaoha;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import okhttp3.Call;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import me.dortetix.xiaoha.net.ApiClient;
import me.dortetix.xiaoha.net.callback.HttpCallback;
import me.dortetix.xiaoha.core.XiaoHaVpnService;
import me.dortetix.xiaoha.stream.AdConfig;
import me.dortetix.xiaoha.stream.CryptoUtil;
import me.dortetix.xiaoha.model.VpnServiceJson;
import me.dortetix.xiaoha.model.VpnServiceModel;

public class LineListActivity extends AppCompatActivity {
    private QMUITopBar qmMainTopBar;
    private QMUIGroupListView qmGroupListView;
    private SharedPreferences sharedPreferences;
    /**
     * Lines from the latest parse. The click listener and the ping thread both read it, so it must
     * be assigned before iniLineViews runs.
     */
    private List<VpnServiceModel> result;
    /**
     * Preference key of the cached line response, which is stored Base64-encoded alongside its
     * fetch time under syn_time.
     */
    private String lineJsonKey = "lineJson";
    /**
     * Loading dialog shown by loadDataLocal and dismissed by the checkLines callbacks; the other
     * request methods show their own local dialog instead.
     */
    private QMUITipDialog tipDialog;
    /**
     * Locale language code set in onCreate; any value other than zh selects the English nicknames.
     */
    private String language;

    /**
     * First network step, which posts an empty form to the primary endpoint. A body containing a
     * "code" key is parsed as plain JSON, any other body goes to the encrypted backup list, and a
     * transport failure goes to the secondary host through requestLinesFallback.
     */
    private void checkLines(){

        Map<String, String> paramsMap = new HashMap<>();

        ApiClient.post(AdConfig.baseUrl+"/v2/xhLine", paramsMap, new HttpCallback() {
            @Override
            public void onSuccess(final String resp) {
                // Dismisses the dialog opened by loadDataLocal before any follow-up step opens its
                // own.
                if (tipDialog!=null && tipDialog.isShowing() ) {
                    tipDialog.dismiss();
                }

                if (resp.contains("\"code\"")) {
                    try {
                        parseAndCacheLines(resp.trim());
                    } catch (Exception e) {
                        Toast.makeText(LineListActivity.this, getResources().getString(R.string.text_result_parse_error), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    requestLinesFromBackup();
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {
                if (tipDialog!=null && tipDialog.isShowing() ) {
                    tipDialog.dismiss();
                }

                requestLinesFallback();
            }
        });
    }

    /**
     * Last step of the chain: it fetches the encoded list, decrypts it with CryptoUtil and parses
     * the plain JSON. Nothing follows it, so a decryption or parse error and a network failure
     * each end with a toast.
     */
    private void requestLinesEncoded() {
        QMUITipDialog.Builder dialog = new QMUITipDialog.Builder(this);
        dialog.setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING);
        dialog.setTipWord(getResources().getString(R.string.text_check_ing));
        final QMUITipDialog tipDialog = dialog.create();
        tipDialog.show();

        ApiClient.get(AdConfig.encodedLinesUrl, new HttpCallback() {
            @Override
            public void onSuccess(final String resp) {
                if (tipDialog!=null && tipDialog.isShowing() ) {
                    tipDialog.dismiss();
                }

                try {
                    String decrypted = CryptoUtil.decrypt(resp.trim());
                    parseAndCacheLines(decrypted);
                } catch (Exception e) {
                    Toast.makeText(LineListActivity.this, getResources().getString(R.string.text_result_parse_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {
                if (tipDialog!=null && tipDialog.isShowing() ) {
                    tipDialog.dismiss();
                }

                Toast.makeText(LineListActivity.this, getResources().getString(R.string.text_check_fail), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches the encrypted backup list. A failed request and a body that cannot be decrypted or
     * parsed both fall through to requestLinesEncoded, so both backup sources are tried before the
     * user sees a failure.
     */
    private void requestLinesFromBackup() {
        QMUITipDialog.Builder dialog = new QMUITipDialog.Builder(this);
        dialog.setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING);
        dialog.setTipWord(getResources().getString(R.string.text_check_ing));
        // This local dialog shadows the tipDialog field, so each step dismisses only the dialog it
        // opened.
        final QMUITipDialog tipDialog = dialog.create();
        tipDialog.show();

        ApiClient.get(AdConfig.backupLinesUrl, new HttpCallback() {
            @Override
            public void onSuccess(final String resp) {
                if (tipDialog != null && tipDialog.isShowing()) {
                    tipDialog.dismiss();
                }

                try {
                    String decrypted = CryptoUtil.decrypt(resp.trim());
                    parseAndCacheLines(decrypted);
                } catch (Exception e) {
                    Toast.makeText(LineListActivity.this, getResources().getString(R.string.text_result_parse_error), Toast.LENGTH_SHORT).show();
                    requestLinesEncoded();
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {
                if (tipDialog != null && tipDialog.isShowing()) {
                    tipDialog.dismiss();
                }

                requestLinesEncoded();
            }
        });
    }

    /**
     * Sets the localized title and a back button that closes the screen without changing the
     * stored line.
     */
    private void initTopBar(){
        // 初始化 QMUITopBar
        qmMainTopBar.setTitle(getResources().getString(R.string.text_choose_line));
        qmMainTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    /**
     * Each item's tag holds its line id, set in iniLineViews, so the tapped view is matched back
     * to its model in result by that id.
     */
    View.OnClickListener onLineClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            QMUICommonListItemView lineListItemView = (QMUICommonListItemView) v;

            // Resets the service's static pendingStop flag before a new line is chosen.
            if (XiaoHaVpnService.pendingStop) {
                XiaoHaVpnService.pendingStop = false;
            }

            VpnServiceModel currentLine = new VpnServiceModel();
            for(VpnServiceModel rmLine : result) {
                if (rmLine.getId() ==  Integer.valueOf(lineListItemView.getTag().toString())) {
                    currentLine = rmLine;
                    break;
                }
            }

            if (currentLine == null) {
                Toast.makeText(LineListActivity.this, getResources().getString(R.string.text_line_empty), Toast.LENGTH_SHORT).show();
                return;
            }

            // VIP lines are listed but cannot be chosen here; the tap only shows a toast and the
            // stored line stays unchanged.
            if (currentLine.getIs_vip() == 1) {
                Toast.makeText(LineListActivity.this, getResources().getString(R.string.text_vip_line), Toast.LENGTH_SHORT).show();
                return;
            }

            String chooseLineNickName = currentLine.getNickname().trim();
            if (!"zh".equals(language)) {
                chooseLineNickName =  currentLine.getNickname_en().trim();
            }

            // commit() writes synchronously, so the preferences already hold the new line when the
            // refreshLine broadcast below is delivered.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("now_line_name", chooseLineNickName);
            editor.putString("now_line_url", currentLine.getVpn_addr());
            editor.putInt("now_is_ban", currentLine.getIs_ban());
            editor.putInt("now_is_vip", currentLine.getIs_vip());
            editor.putString("now_line_ip", currentLine.getVpn_ip());
            editor.commit();

            Intent intentBroadcast=new Intent();
            intentBroadcast.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentBroadcast.setAction("refreshLine");
            sendBroadcast(intentBroadcast);

            // 结束当前页面
            finish();
        }
    };

    /**
     * Created with the activity on the main thread, so item views are updated here rather than on
     * the ping thread. Message 0 carries one line's result map: its tag picks the row from
     * pingViews, and the latency is prepended to the existing detail text. For example, a ping of
     * 23 ahead of the remark gives "23ms " followed by that remark.
     */
    Handler pingHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what){
                case 0 :

                    Map<Object, Object> pingIpResult =  (Map<Object, Object>) msg.obj;

                    // The tag holds an id turned into a string, which matches the String.valueOf
                    // keys used when pingViews was filled.
                    QMUICommonListItemView lineListItemView = pingViews.get(pingIpResult.get("tag").toString());

                    lineListItemView.setDetailText(pingIpResult.get("ping").toString()+"ms "+lineListItemView.getDetailText());

                    break;
                default:
                    break;
            }
        }

    };


    /**
     * Maps each line id, as a string, to its list item so ping results can find their row; it is
     * rebuilt on every iniLineViews call.
     */
    private Map<String, QMUICommonListItemView> pingViews;
    /**
     * Builds one section with an item per line, adds it to the group list, then starts pinging.
     * Icons are picked at random from four ping drawables, except that VIP lines always get the
     * VIP icon.
     */
    private void iniLineViews(List<VpnServiceModel> vpnServiceModels) {
        Integer[] lineIcons = new Integer[]{R.drawable.ping_e, R.drawable.ping_g, R.drawable.ping_q, R.drawable.ping_z};
        pingViews = new HashMap<String, QMUICommonListItemView>();
        int size = QMUIDisplayHelper.dp2px(LineListActivity.this, 30);
        QMUIGroupListView.Section section = QMUIGroupListView.newSection(LineListActivity.this);

        for(VpnServiceModel vpnServiceModel: vpnServiceModels) {
            Random random = new Random();

            Drawable lineIcon = ContextCompat.getDrawable(this, lineIcons[random.nextInt(4)]);
            if (vpnServiceModel.getIs_vip() == 1){
                lineIcon = ContextCompat.getDrawable(this, R.drawable.ping_vip);
            }

            String lineName = vpnServiceModel.getNickname().trim();

            if (!"zh".equals(language)) {
                lineName = vpnServiceModel.getNickname_en().trim();
            }

            // The item is created horizontal and then switched to vertical, so the remark shows
            // under the name, with a chevron accessory.
            QMUICommonListItemView item = qmGroupListView.createItemView(
                    lineIcon,
                    lineName,
                    vpnServiceModel.getVpn_remark().trim(),
                    QMUICommonListItemView.HORIZONTAL,
                    QMUICommonListItemView.ACCESSORY_TYPE_NONE);
            // onLineClickListener uses this id tag to find the chosen line.
            item.setTag(vpnServiceModel.getId());
            item.setOrientation(QMUICommonListItemView.VERTICAL);
            item.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);

            section.addItemView(item, onLineClickListener);

            pingViews.put(String.valueOf(vpnServiceModel.getId()), item);
        }

        section.setLeftIconSize(size, ViewGroup.LayoutParams.WRAP_CONTENT);
        section.addTo(qmGroupListView);

        // Pinging starts only after the items exist, because pingHandler looks rows up in
        // pingViews.
        pingAllLines();

    }


    /**
     * Opens the loading dialog, then uses the cache when it exists and is fresh. Otherwise
     * checkLines fetches from the network, and its callbacks dismiss the dialog.
     */
    private void loadDataLocal() {
        QMUITipDialog.Builder dialog = new QMUITipDialog.Builder(this);
        dialog.setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING);
        dialog.setTipWord(getResources().getString(R.string.text_check_ing));
        tipDialog = dialog.create();
        tipDialog.show();

        if ("".equals(sharedPreferences.getString(lineJsonKey,""))) {
            checkLines();
        } else {
            Long preSynTime = sharedPreferences.getLong("syn_time", 0);
            long currentTime = System.currentTimeMillis();
            // Age in whole minutes. A sync 75 minutes ago gives 75 and forces a refetch, while 30
            // minutes keeps the cache. With no stored syn_time the default 0 makes the age huge,
            // so a refetch happens as well.
            Long diffTime = (currentTime - preSynTime) / (1000 * 60);

            // >= 60 分钟就强制重新获取线路
            if (diffTime >= 60) {
                checkLines();
            } else {
                // The cached value is the Base64 form written by parseAndCacheLines. Decoded text
                // without a "code" key is not parsed, which leaves the list empty.
                String lineJson = new String(Base64.decode(sharedPreferences.getString(lineJsonKey,"").getBytes(), Base64.DEFAULT));
                if (lineJson.contains("\"code\"")) {
                    try {
                        Gson gson = new Gson();
                        Type type = new TypeToken<VpnServiceJson>(){}.getType();
                        VpnServiceJson vpnServiceJson = gson.fromJson(lineJson, type);
                        // A nonzero code leaves the list empty, and this path does not refetch in
                        // that case.
                        if (vpnServiceJson.getCode() == 0) {
                            result = vpnServiceJson.getData();
                            iniLineViews(result);
                        }
                    } catch (Exception e) {
                        // Handle parsing errors
                        Toast.makeText(LineListActivity.this, getResources().getString(R.string.text_result_parse_error), Toast.LENGTH_SHORT).show();
                    }
                }

                // Only this cached branch dismisses the dialog here; both refetch branches leave
                // that to checkLines.
                if (tipDialog!=null && tipDialog.isShowing() ) {
                    tipDialog.dismiss();
                }
            }
        }
    }

    /**
     * Pings every line in result one after another on a single background thread, which keeps exec
     * and the blocking reads off the main thread. Each outcome is posted to pingHandler as soon as
     * it is known, so rows update one by one.
     */
    private void pingAllLines(){
        new Thread(new Runnable() {
            public void run() {
                Runtime run = Runtime.getRuntime();
                Process proc = null;

                for(VpnServiceModel vpnServiceModel: result) {
                    // Each message gets its own map, since the handler reads it after this loop
                    // has moved on.
                    Map<Object, Object> pingIpAllResult = new HashMap<Object, Object>();
                    try {
                        // w 超时时间 -W 等待时间 -i 间隔时间 -c 次数
                        String host = vpnServiceModel.getVpn_ip().trim();
                        // A host starting with a dash would be read by ping as an option, so it is
                        // rejected and reported as a failed ping.
                        if (host.startsWith("-")) {
                            throw new IllegalArgumentException(host);
                        }
                        String[] ping = {"/system/bin/ping", "-W", "100", "-w", "1", "-c", "1", "-i", "0.5", host};
                        proc = run.exec(ping);
                        BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                        String s = "";
                        String line;
                        // Takes the integer part of the average from the summary line. For "rtt
                        // min/avg/max/mdev = 12.345/23.456/34.567/1.234 ms", the first slash at or
                        // after index 20 comes just before 23.456, and cutting at the next dot
                        // gives "23". With no avg line, s stays empty and the row shows only "ms".
                        while ((line = in.readLine()) != null) {
                            if (line.contains("avg")) {
                                int i = line.indexOf("/",20);
                                s = line.substring(i + 1, line.indexOf(".", i));
                            }
                        }
                        Log.d("TAG", "PING: "+s+" ms");
                        pingIpAllResult.put(vpnServiceModel.getId(), s);
                        pingIpAllResult.put("tag", vpnServiceModel.getId());
                        pingIpAllResult.put("ping", s);
                    } catch (Exception e) {
                        e.printStackTrace();
                        pingIpAllResult.put(vpnServiceModel.getId(), "- ms");
                        pingIpAllResult.put("tag", vpnServiceModel.getId());
                        // The handler adds "ms ", so the line shows "- ms".
                        pingIpAllResult.put("ping", "- ");
                    } finally {
                        // Destroying the process also closes its pipes.
                        if (proc != null) {
                            proc.destroy();
                        }
                    }

                    new Gson().toJson(pingIpAllResult);
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = pingIpAllResult;
                    pingHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Parse plain JSON, cache result in SharedPreferences, and populate line list.
     */
    void parseAndCacheLines(String json) {
        // Malformed JSON or missing data throws to the caller, which decides whether to show a
        // toast or try another source.
        Gson gson = new Gson();
        Type type = new TypeToken<VpnServiceJson>(){}.getType();
        VpnServiceJson vpnServiceJson = gson.fromJson(json, type);

        // Only a zero code is cached and shown; any other code leaves the old cache, its timestamp
        // and the list as they were.
        if (vpnServiceJson.getCode() == 0) {
            List<VpnServiceModel> data = vpnServiceJson.getData();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The trimmed JSON is stored Base64-encoded with the current time, which loadDataLocal
            // uses for its one-hour freshness check.
            String value = Base64.encodeToString(json.trim().getBytes(), Base64.DEFAULT);
            editor.putString(lineJsonKey, value);
            editor.putLong("syn_time", System.currentTimeMillis());
            editor.apply();
            editor.commit();
            // result is set before iniLineViews because the ping thread it starts iterates result.
            result = data;
            iniLineViews(data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_line_list);

        qmMainTopBar = findViewById(R.id.qor_top_bar);
        qmGroupListView = findViewById(R.id.list_line_group);
        // This preferences file holds both the line cache and the chosen line written by the click
        // listener.
        sharedPreferences = getSharedPreferences("alf0T2nIVerdDPOu", Context.MODE_PRIVATE);

        Locale locale;
        // Android N added a locale list, whose first entry is the primary locale; older versions
        // expose a single locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = getResources().getConfiguration().locale;
        }

        language = locale.getLanguage();
        // Non-Chinese locales switch the shared static base URL to the alternate host for the
        // whole process. This must happen before loadDataLocal, because checkLines builds its URL
        // from it.
        if (!"zh".equals(language)) {
            AdConfig.baseUrl = AdConfig.altUrl;
        }

        initTopBar();
        loadDataLocal();

    }

    /**
     * Retries the line request against the secondary host after the primary one fails. As in
     * checkLines, a plain JSON body is parsed directly, while an unrecognized body or a network
     * error continues to requestLinesFromBackup.
     */
    void requestLinesFallback() {
        final QMUITipDialog.Builder dialog = new QMUITipDialog.Builder(this);
        dialog.setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING);
        dialog.setTipWord(getResources().getString(R.string.text_check_ing));
        final QMUITipDialog tipDialog = dialog.create();
        tipDialog.show();

        ApiClient.post(AdConfig.backupUrl+"/v2/xhLine", new HashMap<String, String>(), new HttpCallback() {
            @Override
            public void onSuccess(final String resp) {
                if (tipDialog != null && tipDialog.isShowing()) {
                    tipDialog.dismiss();
                }

                if (resp.contains("\"code\"")) {
                    try {
                        parseAndCacheLines(resp.trim());
                    } catch (Exception e) {
                        Toast.makeText(LineListActivity.this, getResources().getString(R.string.text_result_parse_error), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    requestLinesFromBackup();
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {
                if (tipDialog != null && tipDialog.isShowing()) {
                    tipDialog.dismiss();
                }

                requestLinesFromBackup();
            }
        });
    }
}
