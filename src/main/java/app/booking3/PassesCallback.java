/*
 * Receives loaded passes together with a refresh flag and current pass index.
 */
package app.booking3;

import com.obretor.commuter.models.GetMyPasses;

import java.util.ArrayList;

public interface PassesCallback {
	void onPassesLoaded(ArrayList<GetMyPasses> arrayListPasses,boolean refresh,int currentPassIndex);
}
