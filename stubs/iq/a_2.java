// Part of the MaterialShowcaseView stand-in (see uk.co.deanwild.materialshowcaseview): the target
// of a showcase, under the minified name the app uses (Target).
package iq;

import android.view.View;

public final class a_2 {
    public final View view;

    public a_2(View view) {
        this.view = view;
    }
}
