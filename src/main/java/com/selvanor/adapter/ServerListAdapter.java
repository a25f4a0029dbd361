/*
 * Shows Server objects as rows with a name and a check box, and reports each check or uncheck by
 * the user to one listener, with the row's position at that moment. The list is held by reference;
 * setData swaps it and redraws every row.
 */
package com.selvanor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selvanor.model.Server;
import com.selvanor.pro.R;

import java.util.ArrayList;

public class ServerListAdapter extends RecyclerView.Adapter<ServerListAdapter.ViewHolder> {

    public interface ServerCheckedChangedListener {
        void onServerChanged(boolean isChecked, int position);
    }

    private final Context context;
    private ArrayList<Server> servers;
    private final ServerCheckedChangedListener listener;

    public ServerListAdapter(Context context, ArrayList<Server> servers, ServerCheckedChangedListener listener) {
        this.context = context;
        this.servers = servers;
        this.listener = listener;
    }

    public void setData(ArrayList<Server> servers) {
        this.servers = servers;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // the layout params.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_server, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Server server = servers.get(position);
        holder.tvServerName.setText(server.ipName);
        // The listener is detached while binding, so only a user's check reaches it.
        holder.cbConnected.setOnCheckedChangeListener(null);
        holder.cbConnected.setChecked(server.isConnected);
        // The position is read at click time, so a row moved since binding reports where it is
        // now; right after a data reset it can be RecyclerView.NO_POSITION, which is -1.
        holder.cbConnected.setOnCheckedChangeListener((buttonView, isChecked) ->
                listener.onServerChanged(isChecked, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        // Reads the current list on each call, so a swap through setData changes the count at
        // once.
        return servers.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvServerName;
        final CheckBox cbConnected;

        ViewHolder(View itemView) {
            super(itemView);
            tvServerName = itemView.findViewById(R.id.tv_server_name);
            cbConnected = itemView.findViewById(R.id.cb_connected);
        }
    }
}
