/*
 * Lists ID photo sizes by name in a RecyclerView and reports the tapped item's size value and name
 * to a listener. setDataList swaps the whole list and redraws every row. Each bind attaches a
 * handler bound to that row's bean.
 */
package com.melmeno.scannerpro.idphoto.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.idphoto.model.IDPhotoSizeBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 证件照尺寸列表，点击一项回调其宽高比和名称
 */
public class IDPhotoSizeAdapter extends RecyclerView.Adapter<IDPhotoSizeAdapter.VH> {

    /**
     * Starts empty so that getItemCount works before any data is set.
     */
    private List<IDPhotoSizeBean> dataList = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(float idPhotoSize, String sizeName);
    }

    /**
     * Stores the caller's list itself. It must not be null, since getItemCount calls size() on it
     * with no check.
     */
    public void setDataList(List<IDPhotoSizeBean> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_id_photo_size, parent, false);
        return new VH(inflate);
    }

    @Override
    public void onBindViewHolder(VH vh, int position) {
        final IDPhotoSizeBean bean = dataList.get(position);
        vh.tvSizeName.setText(bean.getName());
        // The handler captures this bind's bean, so a recycled holder reports its newest item.
        // Taps are ignored while no listener is set.
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(bean.getSize(), bean.getName());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class VH extends RecyclerView.ViewHolder {
        public TextView tvSizeName;

        public VH(View itemView) {
            super(itemView);
            tvSizeName = (TextView) itemView.findViewById(R.id.tv_size_name);
        }
    }
}
