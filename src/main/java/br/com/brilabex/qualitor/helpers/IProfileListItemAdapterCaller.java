/*
 * Click and long-click callbacks for profile list items by profile id, plus a Context.
 */
package br.com.brilabex.qualitor.helpers;

import android.content.Context;
import android.view.View;

public interface IProfileListItemAdapterCaller {
    void onProfileListItemClick(String profileId);
    void onProfileListItemLongClick(String profileId, View profileListItem);
    Context getContext();
}
