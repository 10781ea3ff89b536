/*
 * Stand-in for the support library's PreferenceViewHolder (preference-v7 is not served by the
 * registries): only the member that the app calls, looking views up in the framework preference's
 * bound row.
 */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {
    public final View itemView;

    public PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    /**
     * Unlike the library's, it looks the view up on every call.
     */
    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
