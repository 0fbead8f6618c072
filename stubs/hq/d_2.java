// Part of the MaterialShowcaseView stand-in (see uk.co.deanwild.materialshowcaseview): the shape
// that is cut out of the mask, under the minified names the app uses (Shape: a = draw,
// b = updateTarget).
package hq;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface d_2 {
    void a(Canvas canvas, Paint paint, int x, int y, int radius);

    void b(iq.a_2 target);

    int getHeight();
}
