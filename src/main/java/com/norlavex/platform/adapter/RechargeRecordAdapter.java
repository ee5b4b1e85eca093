/*
 * Binds a list of string-keyed maps into rows of four texts, one map per row, for a list widget. A
 * null list counts as empty.
 */
package com.norlavex.platform.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlavex.agp.R;

import java.util.HashMap;
import java.util.List;

/**
 * The pay records of the user center: order, date, cost and status of each record.
 */
public class RechargeRecordAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Each map is read under the keys purchaseOrder, purchaseDate, purchaseCost and
     * purchaseStatus.
     */
    private final List<HashMap<String, Object>> records;

    public RechargeRecordAdapter(Context context, List<HashMap<String, Object>> records) {
        this.context = context;
        this.records = records;
    }

    @Override
    public int getCount() {
        return records == null ? 0 : records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Reused rows skip inflation, and every field is set again below, so no text from the
            // row's previous record remains.
            convertView = LayoutInflater.from(context).inflate(R.layout.egls_agp_rechargerecord_item_layout, parent, false);
        }
        HashMap<String, Object> record = records.get(position);
        ((TextView) convertView.findViewById(R.id.tv_rechargerecord_order)).setText(String.valueOf(record.get("purchaseOrder")));
        ((TextView) convertView.findViewById(R.id.tv_rechargerecord_date)).setText(String.valueOf(record.get("purchaseDate")));
        ((TextView) convertView.findViewById(R.id.tv_rechargerecord_cost)).setText(String.valueOf(record.get("purchaseCost")));
        ((TextView) convertView.findViewById(R.id.tv_rechargerecord_status)).setText(String.valueOf(record.get("purchaseStatus")));
        return convertView;
    }
}
