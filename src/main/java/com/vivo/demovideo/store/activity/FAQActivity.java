/*
 * Loads the frequently asked questions with a type-11 post on RequestHelper key 4000 and lists
 * them. onSuccess stores the "data" array in items and notifies FAQAdapter, which reads question
 * and answer text from that shared array for each row. Until a successful reply arrives, items is
 * null and the list is empty. The key is registered in onCreate and unregistered in onDestroy.
 */
package com.vivo.demovideo.store.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.vivo.demovideo.store.R;
import com.vivo.demovideo.store.util.JsonUtils;
import com.vivo.demovideo.store.util.StoreLogger;
import com.vivo.demovideo.store.widget.CustomTextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FAQActivity extends BaseActivity {

    private ListView listView;
    private FAQAdapter adapter;

    // 常见问题项目
    private JSONArray items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StoreLogger.logDebug("FAQActivity", "===onCreate===");
        setContentView(R.layout.activity_faq);

        // 设置关闭交互
        findViewById(R.id.button_close).setOnClickListener(this::onCloseClicked);

        // 设置适配器
        listView = findViewById(R.id.list_faq);
        adapter = new FAQAdapter(getApplicationContext());
        listView.setAdapter(adapter);

        RequestHelper.register(4000, this);
        // The FAQ request takes no parameters, so an empty map is sent.
        RequestHelper.post(4000, 11, new HashMap<>());
    }

    private void onCloseClicked(View v) {
        finish();
    }

    @Override
    public void onWait(int postType) {
        super.onWait(postType);
        StoreLogger.logDebug("FAQActivity", "===onWaiting===");
        showLoading();
    }

    @Override
    public void onError(int postType, int errorType) {
        super.onError(postType, errorType);
        StoreLogger.logDebug("FAQActivity", "===onError===" + errorType);
        // The list keeps whatever it showed before; an error only clears the loading view once
        // isFinished(4000) is true.
        if (RequestHelper.isFinished(4000)) hideLoading();
    }

    @Override
    public void onSuccess(int postType, JSONObject jsonObject) {
        super.onSuccess(postType, jsonObject);
        StoreLogger.logDebug("FAQActivity", "===onCallback=== postType = " + postType + ", jsonObject = " + jsonObject.toString());
        if (RequestHelper.isFinished(4000)) hideLoading();

        // 返回码错误时 则进行Toast提示
        if (JsonUtils.getIntOrDefault(jsonObject, "code", -1) != 0) {
            showToast(getString(R.string.toast_error_request_error));
            return;
        }

        if (postType == 11) {
            // The array replaces items in place, and notifyDataSetChanged makes the adapter
            // re-read it.
            items = JsonUtils.getJSONArray(jsonObject, "data");
            adapter.notifyDataSetChanged();
            // 将ListView的选择置顶
            listView.setSelection(0);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RequestHelper.unregister(4000);    // 退出界面时取消请求
    }

    /**
     * Reads the outer items array directly, so it always reflects the latest reply without needing
     * its own copy.
     */
    private class FAQAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public FAQAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Null items, before any successful reply, gives zero rows.
            return items == null ? 0 : items.length();
        }

        @Override
        public Object getItem(int position) {
            return JsonUtils.getJSONObjectAt(items, position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are identified by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder stored in the view's tag instead of looking up
            // the two text views again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_faq, parent, false);
                holder = new ViewHolder();
                holder.questionView = convertView.findViewById(R.id.text_question);
                holder.answerView = convertView.findViewById(R.id.text_answer);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 位置过滤
            if (position < 0 || position >= items.length()) return null;

            // 设置问题和答案文本
            holder.questionView.setTextString(JsonUtils.getString(JsonUtils.getJSONObjectAt(items, position), "question"));
            holder.answerView.setTextString(JsonUtils.getString(JsonUtils.getJSONObjectAt(items, position), "answer"));
            // Both texts come from the JSONObject at the same position, so question and answer
            // always stay paired.
            return convertView;
        }

        private final class ViewHolder {
            CustomTextView questionView;
            CustomTextView answerView;
        }
    }
}
