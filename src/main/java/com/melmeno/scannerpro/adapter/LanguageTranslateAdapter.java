/*
 * Shows languages in a RecyclerView, one name per row, and reports the tapped row's name and value
 * to a registered listener. setDataList replaces the whole list and redraws every row. Each bind
 * attaches a fresh click handler that captures that row's bean.
 */
package com.melmeno.scannerpro.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.translate.data.LanguageBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 翻译页的语种列表
 */
public class LanguageTranslateAdapter extends RecyclerView.Adapter<LanguageTranslateAdapter.VH> {

    private List<LanguageBean> dataList = new ArrayList<>();
    private OnItemClickListener listener;

    /**
     * Keeps the caller's list object, not a copy. A null list shows zero rows because getItemCount
     * returns 0, so binding never runs.
     */
    public void setDataList(List<LanguageBean> list) {
        dataList = list;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        listener = l;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_language_translate, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        final LanguageBean bean = dataList.get(position);
        holder.tvLanguageName.setText(bean.getLanguageName());
        // The listener is read at tap time, so it can be set before or after binding; taps are
        // ignored while none is set.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(bean.getLanguageName(), bean.getLanguageValue());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    /**
     * Looks up the name view once per holder so that binding only sets its text.
     */
    class VH extends RecyclerView.ViewHolder {
        TextView tvLanguageName;

        VH(View itemView) {
            super(itemView);
            tvLanguageName = (TextView) itemView.findViewById(R.id.tv_language_name);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(String languageName, String languageValue);
    }
}
