/*
 * Shows a list of VIP offers, with one TextView per row and a ViewHolder stored in the row's tag
 * for reuse. Each bind rebuilds the whole text: the title, a gap of four spaces, the currency
 * symbol and the amount. The symbol is coloured orange, and the amount is coloured orange and set
 * in bold.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalritec.model.VIPInfoEntity;
import com.jalritec.ychmusic.R;

import java.util.List;

public class VIPInfoAdapter extends BaseAdapter {
    private Context context;
    /**
     * Kept as passed in; count, item and bind all read it, so an empty list gives no rows.
     */
    private List<VIPInfoEntity> vipInfoEntities;

    public VIPInfoAdapter(Context context, List<VIPInfoEntity> vipInfoEntities) {
        this.context = context;
        this.vipInfoEntities = vipInfoEntities;
    }

    @Override
    public int getCount() {
        return vipInfoEntities.size();
    }

    @Override
    public Object getItem(int position) {
        return vipInfoEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_vip_info, parent, false);
            holder = new ViewHolder(convertView);
        } else {
            // The holder constructor set this tag when the row was first inflated.
            holder = (ViewHolder) convertView.getTag();
        }
        holder.bindData(vipInfoEntities.get(position));
        return convertView;
    }

    private class ViewHolder {
        private TextView tvVIPInfo;

        private ViewHolder(View convertView) {
            tvVIPInfo = (TextView) convertView.findViewById(R.id.tv_vip_info);
            // getView recovers the holder from this tag when a row is recycled.
            convertView.setTag(this);
        }

        private void bindData(VIPInfoEntity vipInfoEntity) {
            fixVIPInfo(vipInfoEntity);
        }

        private void fixVIPInfo(VIPInfoEntity vipInfoEntity) {
            // Clears the text first because everything after this line appends, and a recycled row
            // would otherwise keep its old text.
            tvVIPInfo.setText("");
            tvVIPInfo.append(String.format("%s    ", vipInfoEntity.getTitle()));
            String symbol = "¥";
            SpannableString symbolSpan = new SpannableString(symbol);
            symbolSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.orange_price)), 0, symbol.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            tvVIPInfo.append(symbolSpan);
            // A null or empty amount becomes "", which leaves only the symbol; for title "Month"
            // and amount "30" the text reads "Month    ¥30".
            String s = TextUtils.isEmpty(vipInfoEntity.getRmb()) ? "" : vipInfoEntity.getRmb();
            SpannableString priceSpan = new SpannableString(s);
            priceSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.orange_price)), 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            priceSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            tvVIPInfo.append(priceSpan);
        }
    }
}
