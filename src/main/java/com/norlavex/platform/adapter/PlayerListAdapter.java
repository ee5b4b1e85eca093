/*
 * Adapts a list of AccountInfo into rows that each hold a single name text for a list widget,
 * reusing recycled row views. A null list counts as empty in getCount.
 */
package com.norlavex.platform.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlavex.agp.R;
import com.norlavex.platform.model.AccountInfo;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.FormatUtil;

import java.util.List;

/**
 * The saved EGLS accounts on the sign-in screen, one name a row: the display name, or the decoded
 * login when there is none, with mails and mobile numbers masked.
 */
public class PlayerListAdapter extends BaseAdapter {
    private final Context context;
    private final List<AccountInfo> players;

    public PlayerListAdapter(Context context, List<AccountInfo> players) {
        this.context = context;
        this.players = players;
    }

    @Override
    public int getCount() {
        return players == null ? 0 : players.size();
    }

    @Override
    public Object getItem(int position) {
        return players.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with the parent but attachToRoot false gives the row the list's layout
            // params while leaving it to the list to add the row.
            convertView = LayoutInflater.from(context).inflate(R.layout.egls_agp_playerlist_item_layout, parent, false);
        }
        AccountInfo player = players.get(position);
        // A non-empty display name is used as it stands; only the fallback account name goes
        // through AppUtil.deCode.
        String name = FormatUtil.isEmpty(player.getDisplayName()) ? AppUtil.deCode(player.getAccountName()) : player.getDisplayName();
        // Mail is tested before phone, so a name that would pass both tests is masked as a mail; a
        // name that passes neither is shown unmasked.
        if (FormatUtil.isEmail(name)) {
            name = FormatUtil.hideEmail(name);
        } else if (FormatUtil.isPhoneNumber(name)) {
            name = FormatUtil.hidePhoneNumber(name);
        }
        ((TextView) convertView.findViewById(R.id.tv_playerlist_item_name)).setText(name);
        return convertView;
    }
}
