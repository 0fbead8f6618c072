// Part of the MaterialShowcaseView stand-in (see uk.co.deanwild.materialshowcaseview): the shape
// that is cut out of the mask.
package uk.co.deanwild.materialshowcaseview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

import uk.co.deanwild.materialshowcaseview.target.Target;

public interface Shape {
    void draw(Canvas canvas, Paint paint, int x, int y, int radius);

    void updateTarget(Target target);

    int getHeight();
}
