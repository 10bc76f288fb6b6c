/*
 * Binds the info screen's Poi_Info list to a RecyclerView: each item inflates row_hydrant_info and
 * shows the row's title and value in two TextViews. The list is held by reference, so its owner
 * adds rows to it and calls notifyDataSetChanged rather than passing in a new list.
 */
package at.jst.fireyak.ofm_info_window;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.jst.fireyak.R;

import java.util.List;

public class Poi_Info_Adapter extends RecyclerView.Adapter<Poi_Info_Adapter.MyViewHolder> {

    private List<Poi_Info> poi_infoList;


    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, info;

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.hydrant_info_name);
            info = (TextView) view.findViewById(R.id.hydrant_info);
        }
    }


    public Poi_Info_Adapter(List<Poi_Info> poi_infoList) {
        this.poi_infoList = poi_infoList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches row views itself; parent is still
        // passed so the row's layout params are resolved against it.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_hydrant_info, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Poi_Info poi_info = poi_infoList.get(position);
        holder.title.setText(poi_info.getTitle());
        holder.info.setText(poi_info.getInfo());
    }

    @Override
    public int getItemCount() {
        // Counts the shared list directly, so newly added rows count as soon as the adapter is
        // notified.
        return poi_infoList.size();
    }

}
