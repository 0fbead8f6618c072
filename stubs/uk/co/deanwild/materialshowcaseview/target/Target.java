// Part of the MaterialShowcaseView stand-in (see uk.co.deanwild.materialshowcaseview): the target
// of a showcase.
package uk.co.deanwild.materialshowcaseview.target;

import android.view.View;

public final class Target {
    public final View view;

    public Target(View view) {
        this.view = view;
    }
}
