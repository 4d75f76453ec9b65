/*
 * Lists the paid packs that can be unlocked by watching an ad. Each row shows either a view-ad
 * button or a rewarded mark, depending on a preference key for that pack. Pressing the button asks
 * MainActivity to show an ad for the pack's id.
 */
package com.belsania.screensprofree.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsania.screensprofree.R;
import com.belsania.screensprofree.SVApplication;
import com.belsania.screensprofree.activity.MainActivity;
import com.belsania.screensprofree.model.Pack;

import java.util.ArrayList;
import java.util.Locale;

public class PackAdAdapter extends BaseAdapter {
    ArrayList<Pack> packs;
    MainActivity activity;

    /**
     * The constructor copies references to non-free packs into a new list, so packs added to the
     * application list later do not appear here. An application list with no paid packs gives an
     * empty adapter.
     */
    public PackAdAdapter(MainActivity activity) {
        this.activity = activity;
        packs = new ArrayList<Pack>();
        SVApplication svApplication = ((SVApplication) activity.getApplication());
        for (Pack pack: svApplication.packs) {
            if (!pack.isFree()) {
                packs.add(pack);
            }
        }
    }

    @Override
    public int getCount() {
        return packs.size();
    }

    @Override
    public Object getItem(int position) {
        return packs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.item_view_ad, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.textPackTitle = (TextView) convertView.findViewById(R.id.textPackTitle);
            viewHolder.buttonViewAd = (Button) convertView.findViewById(R.id.buttonViewAd);
            viewHolder.imageRewarded = (ImageView) convertView.findViewById(R.id.imageRewarded);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        try {
            final Pack pack = (Pack) getItem(position);

            viewHolder.textPackTitle.setText(pack.getTitle());

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // Only the presence of the key matters, not its value; for pack id 7 the key is
            // AD_PACK_7. When the key is found, the button is hidden and the rewarded image shown.
            if (sharedPrefs.contains(String.format(Locale.getDefault(), "AD_PACK_%d", pack.getId()))) {
                viewHolder.buttonViewAd.setVisibility(View.GONE);
                viewHolder.imageRewarded.setVisibility(View.VISIBLE);
            } else {
                viewHolder.buttonViewAd.setVisibility(View.VISIBLE);
                viewHolder.imageRewarded.setVisibility(View.GONE);
            }

            // The listener is reset on every bind, so a recycled row always refers to the pack it
            // currently shows.
            viewHolder.buttonViewAd.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.showAd(pack.getId());
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return convertView;
    }

    private class ViewHolder {
        TextView textPackTitle;
        Button buttonViewAd;
        ImageView imageRewarded;
    }
}
