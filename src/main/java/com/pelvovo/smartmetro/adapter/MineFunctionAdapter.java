/*
 * Lists "mine" menu entries, putting consecutive entries with equal order under one index label
 * and showing a badge on entries with a positive level. A click first logs an analytics event,
 * then goes to login, starts the "电子月票" flow, or opens the entry's own intent, which is swapped
 * for an authorization intent when the entry is visible. The ticket flow requests a secret over
 * HTTP, hands it through a new thread to the Handler, and the Handler opens a web page with the
 * secret in its URL. The context comes from createHolder and is reused by clicks and by the
 * Handler.
 */
package com.pelvovo.smartmetro.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.AnalyticsHelper;
import com.pelvovo.smartmetro.activity.LoginActivity;
import com.pelvovo.smartmetro.activity.WebViewActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.common.ChannelType;
import com.pelvovo.smartmetro.fragment.MineFragment;
import com.pelvovo.smartmetro.http.HttpRequest;
import com.pelvovo.smartmetro.model.MenuEntry;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MineFunctionAdapter extends RecyclerView.Adapter {
    private List<MenuEntry> items;
    private Context context;


    public MineFunctionAdapter(List<MenuEntry> items) {
        this.items = items;
    }

    public MineHolder createHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mine, parent, false);
        MineFunctionAdapter.MineHolder holder = new MineFunctionAdapter.MineHolder(view);
        return holder;
    }

    public void bindHolder(MineHolder holder, int position) {
        MenuEntry entry = items.get(position);
        // If this entry has the same order as the entry just before it in the list, the index is
        // hidden and the divider shown. The result does not depend on bind order.
        boolean sameGroup = position > 0 && items.get(position - 1).getOrder() == entry.getOrder();
        if (sameGroup) {
            holder.index.setVisibility(View.GONE);
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.index.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(View.GONE);
        }
        holder.icon.setImageResource(entry.getIconRes());
        // Level 0 or below hides the badge, so a recycled holder never keeps an earlier entry's
        // badge.
        holder.badge.setVisibility( entry.getLevel() > 0 ? View.VISIBLE: View.GONE );
        holder.name.setText(entry.getName());
        holder.description.setText(entry.getTitle());
        // The lambda captures this bind's entry, so the click acts on the row as last bound.
        holder.container.setOnClickListener((view) -> onItemClick(entry, view) );
    }

    /**
     * The order of checks matters. An enabled entry with an empty "token" preference sends the
     * user to login for result with request code 422, which the hosting Activity receives, so the
     * context must be an Activity. The ticket name check comes before the visible check, so that
     * entry never starts an intent directly.
     */
    private void onItemClick(MenuEntry entry, View view) {
        AnalyticsHelper.onCountEvent(context, "mine_menu_item_click_event", "mine_menu_channel", entry.getTag());
        //判断是否需要登录？？？
        if (entry.isEnabled() && MyApplication.preferences.getString("token", "").equals("")) {
            Intent intent = new Intent(context, LoginActivity.class);
            ((Activity) context).startActivityForResult(intent, 422);
            return;
        }
        Intent intent = entry.getIntent();
        if (TextUtils.equals(entry.getName(), "电子月票")) {
            // Without a ticket token the application is asked for one and this click ends there;
            // only with a token does fetchSecret run.
            if (TextUtils.isEmpty(MyApplication.ticketToken)) {
                MyApplication.requestTicketToken(context);
            } else {
                fetchSecret();
            }
            return;
        }
        if( entry.isVisible()) {
            // Visible entries replace their own intent with the authorization intent for
            // ChannelType.上海地铁.
            intent = MineFragment.createEmpowerIntent(context, ChannelType.上海地铁);
        }
        context.startActivity(intent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((MineFunctionAdapter.MineHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class MineHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public ImageView badge;
        public TextView index;
        public TextView name;
        public TextView description;
        public RelativeLayout container;
        public View divider;

        public MineHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.view_divider);
            icon = itemView.findViewById(R.id.img_mine_function);
            index = itemView.findViewById(R.id.tv_mine_index);
            name = itemView.findViewById(R.id.tv_mine_name);
            badge = itemView.findViewById(R.id.iv_dot_red);
            description = itemView.findViewById(R.id.tv_mine_des);
            container = itemView.findViewById(R.id.rl_mine_function);
        }
    }


    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the adapter. Messages are told apart by arg1, not what, and an empty secret opens nothing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.arg1) {
                case MineFunctionAdapter.CODE_FETCH_SECRET:
                    Bundle data = msg.getData();
                    String value = data.getString("secretValue");
                    if (!TextUtils.isEmpty(value)) {
                        Intent intent = new Intent(context, WebViewActivity.class);
                        intent.putExtra("URL", "https://tickets.example/eleTicket/firstPage?sign=" + value);
                        intent.putExtra("hideMenu", true);
                        intent.putExtra("needLogin", true);
                        context.startActivity(intent);
                    }
                    break;

            }
        }

    };

    /**
     * Tag placed in arg1 so handleMessage can recognise the secret result.
     */
    private static final int CODE_FETCH_SECRET = 0xD3;

    /**
     * Posts with the user token; errors are ignored. On success the result goes to a new thread,
     * which sends it to the Handler, so the activity is started on the Handler's thread.
     */
    private void fetchSecret() {
        new HttpRequest(context).setUrl("https://users.example/ucity/user/get/Secret").addUserToken().postAsync(
                new HttpRequest.RequestCallback() {
                    @Override
                    public void onSuccess(final Object jo) {
                        new Thread(()->sendSecretMessage(jo) ).start();
                    }

                    private void sendSecretMessage(Object jo) {
                        JSONObject object = (JSONObject) jo;
                        try {
                            Message message = handler.obtainMessage();
                            // getString throws when SecretValue is absent; the exception is
                            // printed and no message is sent.
                            final String secretValue = object.getString("SecretValue");
                            Bundle bundle = new Bundle();
                            bundle.putString("secretValue", secretValue);
                            message.setData(bundle);
                            message.arg1 = CODE_FETCH_SECRET;
                            handler.sendMessage(message);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {

                    }
                });
    }
}
