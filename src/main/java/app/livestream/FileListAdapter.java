/*
 * Shows a list of strings in a RecyclerView, with each row a TextView built in code rather than
 * inflated from a layout. The adapter reads the list it was given on every count and bind.
 * setFiles swaps in another list and redraws every row.
 */
package app.livestream;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Lists file names, one row each.
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {
    private final Context context;
    /**
     * Holds the caller's list itself, not a copy, so changes made to it elsewhere appear only
     * after the next notify call.
     */
    private ArrayList<String> files;

    public FileListAdapter(Context context, ArrayList<String> files) {
        this.context = context;
        this.files = files;
    }

    public void setFiles(ArrayList<String> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Padding is in pixels and text size in sp, so the padding stays fixed while the text
        // scales with the user's font setting.
        row.setPadding(24, 24, 24, 24);
        row.setTextSize(16);
        return new FileViewHolder(row);
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(files.get(position));
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    static class FileViewHolder extends RecyclerView.ViewHolder {
        FileViewHolder(TextView view) {
            super(view);
        }
    }
}
